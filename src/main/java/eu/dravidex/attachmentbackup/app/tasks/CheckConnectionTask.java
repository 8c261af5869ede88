/*
 * Checks whether an IMAP-over-SSL login works for the server, port and credentials entered in
 * AddAccountActivity, off the UI thread. doInBackground builds session properties, connects a
 * store and closes it at once, recording any failure text in errorMessage. onPostExecute then
 * reads that field on the UI thread and calls the activity's success or failure callback.
 */
package eu.dravidex.attachmentbackup.app.tasks;

import android.os.AsyncTask;

import com.sun.mail.util.MailSSLSocketFactory;

import eu.dravidex.attachmentbackup.app.activities.AddAccountActivity;

import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;

public class CheckConnectionTask extends AsyncTask<Void,Void,Boolean> {

    private final String email;
    private final String username;
    private final String password;
    private final AddAccountActivity addAccountActivity;
    private final String imapServer;
    private final String imapPort;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs the latter only after
     * the former returns, so the text shown is from this attempt. It stays empty on success.
     */
    private String errorMessage;

    public CheckConnectionTask(AddAccountActivity addAccountActivity, String imapServer, String imapPort, String email, String username, String password) {
        this.addAccountActivity = addAccountActivity;
        this.imapServer = imapServer;
        this.imapPort = imapPort;
        this.email = email;
        this.username = username;
        this.password = password;

        this.errorMessage = "";
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean result;
        try {
            Properties props = new Properties();
            props.setProperty("mail.transport.protocol", "imaps");
            props.setProperty("mail.imaps.host", imapServer);
            props.put("mail.imaps.auth", "true");
            props.put("mail.imaps.port", imapPort);

            // Its constructor can throw GeneralSecurityException, which the first catch handles;
            // the factory reaches the imaps provider only through the property below.
            MailSSLSocketFactory socketFactory= new MailSSLSocketFactory();

            props.put("mail.imaps.ssl.socketFactory", socketFactory);
            props.put("mail.imaps.ssl.socketFactory.port", imapPort);
            // A new session each time, so that a corrected port or another server is the one tested.
            Session session = Session.getInstance(props);
            Store store = session.getStore("imaps");
            // No port is passed here, so the store takes it from mail.imaps.port; the store is
            // closed straight away because only the login is being tested.
            store.connect(imapServer, username, password);
            store.close();
            errorMessage = "";
            result = true;
        } catch (GeneralSecurityException e) {
            errorMessage = e.getLocalizedMessage();
            result = false;
        } catch (NoSuchProviderException e) {
            errorMessage = e.getLocalizedMessage();
            result = false;
        } catch (MessagingException e) {
            errorMessage = e.getLocalizedMessage();
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {
            addAccountActivity.onConnectionOK();
        } else {
            addAccountActivity.onConnectionFailed(errorMessage);
        }
    }
}
