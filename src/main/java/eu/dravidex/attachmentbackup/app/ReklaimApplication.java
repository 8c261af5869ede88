/*
 * Prepares the process at startup and the on-disk tree for attachments. onCreate initializes
 * ActiveAndroid and registers SyncJobCreator with the job manager, so Account queries and sync
 * jobs work from then on. initAppDir builds one folder per account domain on external storage,
 * then a user folder inside it, then five category folders inside that. MainActivity calls
 * initAppDir only once write permission to external storage is granted.
 */
package eu.dravidex.attachmentbackup.app;

import android.os.Environment;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;
import com.evernote.android.job.JobManager;

import eu.dravidex.attachmentbackup.app.models.Account;
import eu.dravidex.attachmentbackup.app.services.SyncJobCreator;
import eu.dravidex.attachmentbackup.app.utils.Constants;

import java.io.File;
import java.util.List;

public class ReklaimApplication extends Application {

    private static final String TAG = ReklaimApplication.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any Account query, including the one in initAppDir.
        ActiveAndroid.initialize(this);
        JobManager.create(this).addJobCreator(new SyncJobCreator());
    }

    public void initAppDir() {
        File appDir = new File(Environment.getExternalStorageDirectory() + File.separator + Constants.APP_DIRECTORY);
        appDir.mkdirs();
        Log.d(TAG, "Created app directory");

        //create local folders for every account
        List<Account> accounts = Account.getAll();
        for (Account account : accounts) {
            String domain = account.getAddress().substring(account.getAddress().indexOf("@") + 1, account.getAddress().length());
            String user = account.getAddress().substring(0, account.getAddress().indexOf("@"));
            Log.d(TAG, domain);
            File domainDir = new File(appDir.getAbsolutePath() + File.separator + domain);
            if(!domainDir.exists())
                domainDir.mkdirs();
            // Checked again because mkdirs can fail; in that case no user or category folders are
            // attempted for this account.
            if(domainDir.exists()) {
                File userDir = new File(domainDir.getAbsolutePath() + File.separator + user);
                if(!userDir.exists())
                    userDir.mkdirs();

                File pdf = new File(userDir.getAbsolutePath() + File.separator + Constants.FOLDER_DOCUMENTS);
                File image = new File(userDir.getAbsolutePath() + File.separator + Constants.FOLDER_PICTURES);
                File other = new File(userDir.getAbsolutePath() + File.separator + Constants.FOLDER_OTHER);
                File archive = new File(userDir.getAbsolutePath() + File.separator + Constants.FOLDER_ARCHIVES);
                File code = new File(userDir.getAbsolutePath() + File.separator + Constants.FOLDER_CODE);

                // Existing folders are left alone, so calling initAppDir again only fills in what
                // is missing.
                if(!pdf.exists())
                    pdf.mkdirs();
                if(!image.exists())
                    image.mkdirs();
                if(!other.exists())
                    other.mkdirs();
                if(!archive.exists())
                    archive.mkdirs();
                if(!code.exists())
                    code.mkdirs();
            }
        }
    }

}
