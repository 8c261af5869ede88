/*
 * Collects IMAP settings for a new account, checks them on the form, then tests the login in a
 * CheckConnectionTask that is handed this activity. The two outcomes come back through
 * onConnectionOK and onConnectionFailed. onConnectionOK stores the account, creates its folders
 * and closes the screen. onConnectionFailed shows the error and lets the user try again. The test
 * button stays disabled from the start of a test until a failure re-enables it, so only one test
 * runs at a time.
 */
package eu.dravidex.attachmentbackup.app.activities;

import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import eu.dravidex.attachmentbackup.app.R;
import eu.dravidex.attachmentbackup.app.models.Account;
import eu.dravidex.attachmentbackup.app.tasks.CheckConnectionTask;
import eu.dravidex.attachmentbackup.app.utils.Constants;

import java.io.File;

public class AddAccountActivity extends AppCompatActivity {

    private EditText imapServer;
    private EditText imapPort;
    private EditText email;
    private EditText username;
    private EditText password;
    private Button testConnection;
    private ProgressBar progressBar2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_acount);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imapServer = findViewById(R.id.editTextImapServer);
        email = findViewById(R.id.editTextEmail);
        imapPort = findViewById(R.id.editTextImapPort);
        username = findViewById(R.id.editTextUsername);
        password = findViewById(R.id.editTextPassword);
        testConnection = findViewById(R.id.buttonTestConnection);
        progressBar2 = findViewById(R.id.progressBar2);

        testConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every check runs on each click and all errors are shown together, rather than
                // stopping at the first empty field.
                boolean imapServerError = imapServer.getText().toString().isEmpty();
                boolean imapPortError = imapPort.getText().toString().isEmpty();
                boolean emailError = email.getText().toString().isEmpty();
                boolean usernameError = username.getText().toString().isEmpty();
                boolean passwordError = password.getText().toString().isEmpty();
                // The download location is built from the text before and after the @.
                boolean emailInvalid = !emailError && !email.getText().toString().contains("@");
                boolean emailExists = false;

                if(!emailError) {
                    // Looked up only for a non-empty address; an empty one is already reported as
                    // empty.
                    emailExists = Account.emailExists(email.getText().toString());
                }

                if(imapServerError) {
                    imapServer.setError(getString(R.string.lbl_imap_server_empty));
                }
                if(imapPortError) {
                    imapPort.setError(getString(R.string.lbl_imap_port_empty));
                }
                if(emailError) {
                    email.setError(getString(R.string.lbl_email_empty));
                }
                if(emailInvalid) {
                    email.setError(getString(R.string.lbl_email_invalid));
                }
                // When several checks fail on the email field, the last setError wins, so an
                // existing address is reported over an invalid one.
                if(emailExists) {
                    email.setError(getString(R.string.lbl_email_exists));
                }
                if(usernameError) {
                    // An empty username is filled with the email, but usernameError stays true, so
                    // this click still stops at the check below; a second click then passes with
                    // the copied value.
                    if(!emailError) {
                        username.setText(email.getText().toString());
                    } else {
                        username.setError(getString(R.string.lbl_username_empty));
                    }
                }
                if(passwordError) {
                    password.setError(getString(R.string.lbl_password_empty));
                }

                // Values are read from the views here and again in onConnectionOK, so edits made
                // while the test runs are what gets saved.
                if(!imapServerError && !imapPortError && !emailError && !usernameError && !emailInvalid && !emailExists && !passwordError) {
                    //check connection
                    testConnection.setEnabled(false);
                    progressBar2.setVisibility(View.VISIBLE);
                    CheckConnectionTask checkConnectionTask = new CheckConnectionTask(AddAccountActivity.this, imapServer.getText().toString(), imapPort.getText().toString(), email.getText().toString(), username.getText().toString(), password.getText().toString());
                    checkConnectionTask.execute();
                }

            }
        });
    }

    public void onConnectionOK() {
        Account account = new Account();
        account.setStatus("");
        account.setSyncEnabled(true);
        account.setSyncOngoing(false);
        account.setAddress(email.getText().toString());
        account.setImapPort(imapPort.getText().toString());
        account.setImapServer(imapServer.getText().toString());
        account.setImapUserName(username.getText().toString());
        account.setImportContacts(false);
        account.setPassword(password.getText().toString());
        // New accounts go to the end of the queue: with two accounts stored, this one gets order
        // 2.
        account.setQueueOrder(Account.getAll().size());
        account.setDownloadLocation(Environment.getExternalStorageDirectory() + File.separator + Constants.APP_DIRECTORY + File.separator + email.getText().toString().substring(0, email.getText().toString().indexOf("@")) + File.separator + email.getText().toString().substring(email.getText().toString().indexOf("@") + 1, email.getText().toString().length()) + File.separator);
        account.setArchiveCount(0);
        account.setPdfCount(0);
        account.setDocumentCount(0);
        account.setImageCount(0);
        // Saved first, then its folders are created; the Toast and finish follow, and
        // MainActivity's onResume refreshes the list on return.
        account.save();
        account.createFolders();
        Toast.makeText(AddAccountActivity.this, R.string.account_added, Toast.LENGTH_LONG).show();
        finish();
    }

    public void onConnectionFailed(String error) {
        Snackbar.make(email, getString(R.string.lbl_imap_connection_failed) + "\n" + error, Snackbar.LENGTH_LONG).show();
        // Hiding the progress bar and re-enabling the button is what allows another attempt after
        // a failure.
        progressBar2.setVisibility(View.GONE);
        testConnection.setEnabled(true);
    }
}
