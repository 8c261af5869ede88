/*
 * Runs a background job that logs into each enabled mail account over IMAPS, walks the folders
 * that hold messages and copies the attachments of their messages into type subfolders of the
 * account's download location, recording each saved file in the file database. onRunJob prepares
 * the progress notification, checks connectivity and calls syncEnabledAccounts, which starts one
 * worker thread that calls saveAttachments per account; that method picks a target path from the
 * file name, checks it with isInsideFolder and hands it to saveAttachmentFile to copy and record.
 * The notification builder and manager fields are set by showPersistentNotification and used by
 * every later step, so it must run first. Progress, errors and refresh requests are posted as
 * MessageEvent objects on the default EventBus.
 */
package eu.dravidex.attachmentbackup.app.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.google.common.collect.Lists;
import com.sun.mail.util.MailSSLSocketFactory;

import eu.dravidex.attachmentbackup.app.R;
import eu.dravidex.attachmentbackup.app.models.Account;
import eu.dravidex.attachmentbackup.app.utils.Constants;
import eu.dravidex.attachmentbackup.app.utils.MessageEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import org.greenrobot.eventbus.EventBus;

public class SyncJob extends Job {

    /**
     * Tag under which scheduleJobAndStart queues this job and SyncJobCreator maps it back to a
     * SyncJob.
     */
    public static final String TAG = "job_sync_tag";

    /**
     * Channel id given to the per-attachment download notification builder.
     */
    private static final String CHANNEL_ID = "1492";
    /**
     * Written by stopSync() on the caller's thread and read by the worker thread before each
     * account and each folder; volatile makes that write visible across the threads.
     */
    private volatile boolean stopSync;
    /**
     * Set true when the worker thread starts, and false when it ends, stops, or the job fails.
     */
    private boolean mSyncRunning;
    /**
     * Id of the shared sync progress notification; each notify with it replaces that one
     * notification, and cancel removes it.
     */
    private int notification_id = 1001;

    /**
     * Null until showPersistentNotification runs; every later progress update reuses this builder,
     * so earlier texts and progress stay on it until overwritten.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;

    /**
     * Codes carried in posted MessageEvents: REFRESH after account state is saved, SERVICE_RUNNING
     * as each account starts, SERVICE_NOT_RUNNING on a stop, SERVICE_ERROR on failure,
     * SYNC_MESSAGE when an account finishes, NO_ENABLED_ACCOUNTS when none are enabled.
     */
    public static final String REFRESH = "REFRESH";
    public static final String SERVICE_NOT_RUNNING = "SERVICE_NOT_RUNNING";
    public static final String SERVICE_ERROR = "SERVICE_ERROR";
    public static final String SERVICE_RUNNING = "SERVICE_RUNNING";
    public static final String SYNC_MESSAGE = "SYNC_MESSAGE";
    public static final String NO_ENABLED_ACCOUNTS = "NO_ENABLED_ACCOUNTS";

    /**
     * Returns SUCCESS as soon as the worker thread has been started, because syncEnabledAccounts
     * returns right after start(); FAILURE comes from an offline device or an exception thrown
     * while starting that thread.
     */
    @NonNull
    @Override
    protected Result onRunJob(Params params) {
        Log.i(SyncJob.class.getName(), "Service running");
        // Must come before both branches below, since each uses mBuilder and mNotifyManager.
        showPersistentNotification();
        if(isNetworkAvailable()) {
            try {
                syncEnabledAccounts();
            } catch (Exception e) {
                e.printStackTrace();
                mSyncRunning = false;
                EventBus.getDefault().post(new MessageEvent(SERVICE_ERROR, e.getLocalizedMessage()));
                return Result.FAILURE;
            }
            return Result.SUCCESS;
        } else {
            mSyncRunning = false;
            EventBus.getDefault().post(new MessageEvent(SERVICE_ERROR, "No Internet connection"));
            // Reuses the prepared builder, so the offline message appears under the same
            // notification id as sync progress.
            mBuilder.setContentText("Sync failed because no Internet connection was available");
            mNotifyManager.notify(notification_id, mBuilder.build());
            return Result.FAILURE;
        }
    }

    /**
     * Asks a running sync to stop before its next account or folder.
     */
    public void stopSync() {
        stopSync = true;
    }

    /**
     * Queues a one-off request to run as soon as possible under TAG; the job library then asks
     * SyncJobCreator for the instance to run.
     */
    public static void scheduleJobAndStart() {
        new JobRequest.Builder(SyncJob.TAG)
                .startNow()
                .build()
                .schedule();
    }

    /**
     * Counts the device as online only when an active network exists and reports connected; a
     * network still connecting counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Only prepares the builder and manager; nothing appears until a later notify passes a built
     * notification.
     */
    public void showPersistentNotification() {
        mNotifyManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getContext());
        // Tapping does not dismiss it; in this class it is removed by the cancel at the end of the
        // worker thread.
        mBuilder.setAutoCancel(false);
        mBuilder.setContentTitle("Syncing account")
                .setContentText("Extracting attachments from account...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH);
    }

    /**
     * Accounts are handled one after another on a single new thread, in the order
     * Account.getEnabled returns them.
     */
    public void syncEnabledAccounts() throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSyncRunning = true;
                Log.d("Service", "syncing accounts");
                List<Account> mEnabledAccounts = Account.getEnabled();
                Log.d("Service", " -- accounts to sync: " + mEnabledAccounts.size());
                // An empty list only posts this event; the loop then does nothing and the
                // notification is still cancelled below.
                if(mEnabledAccounts.isEmpty()) {
                    EventBus.getDefault().post(new MessageEvent(NO_ENABLED_ACCOUNTS, "No accounts in database"));
                }
                for(Account mAccount : mEnabledAccounts) {
                    // Checked before each account; saveAttachments also checks the flag before
                    // each folder, so a stop takes effect at the next folder or account boundary.
                    if (stopSync) {
                        mSyncRunning = false;
                        EventBus.getDefault().post(new MessageEvent(SERVICE_NOT_RUNNING, "Sync stopped"));
                        break;
                    }
                    mAccount.resetFileCounters();
                    EventBus.getDefault().post(new MessageEvent(SERVICE_RUNNING,""));
                    // saveAttachments catches mail, security and I/O errors itself, so such an
                    // error in one account posts SERVICE_ERROR and the loop goes on to the next
                    // account.
                    SyncJob.this.saveAttachments(mAccount);
                }
                // Reached whether the loop finished or broke on a stop, removing the progress
                // notification.
                mNotifyManager.cancel(notification_id);
                mSyncRunning = false;
            }
        }).start();

        Log.i("Service", "syncEnabledAccounts() called");
    }

    /**
     * Connects with the account's server, port, user name and password, then opens each
     * message-holding folder read-only, updates status and notification, and routes each named
     * attachment to a type folder. It returns early when stopSync is set (checked per folder) or
     * the account's sync is disabled (checked per message); the finally block closes the store and
     * clears the ongoing flag on every exit.
     */
    private void saveAttachments(Account mAccount) {

        Store store = null;
        try {

            mBuilder.build();

            Properties props = new Properties();
            props.setProperty("mail.transport.protocol", "imaps");
            props.setProperty("mail.imaps.host", mAccount.getImapServer());
            props.put("mail.imaps.auth", "true");
            props.put("mail.imaps.port", mAccount.getImapPort());
            MailSSLSocketFactory socketFactory = new MailSSLSocketFactory();
            props.put("mail.imaps.ssl.socketFactory", socketFactory);
            props.put("mail.imaps.ssl.socketFactory.port", mAccount.getImapPort());
            // A new session for each account, so that each account's own port is used.
            Session session = Session.getInstance(props);
            // Root for every type subfolder and the base that isInsideFolder checks each target
            // path against.
            String location = mAccount.getDownloadLocation();
            store = session.getStore("imaps");
            store.connect(mAccount.getImapServer(), mAccount.getImapUserName(), mAccount.getPassword());
            // Marked ongoing and saved only after the connect succeeds; a failed connect goes
            // straight to the catches, and finally still writes false.
            mAccount.setSyncOngoing(true);
            mAccount.save();
            for (Folder mFolder : store.getDefaultFolder().list("*")) { // all subfolders included
                if(stopSync) { mSyncRunning = false; return; }
                // A folder that only holds other folders cannot be opened; its subfolders are
                // listed on their own.
                if ((mFolder.getType() & Folder.HOLDS_MESSAGES) == 0) continue;
                System.out.println(">> " + mFolder.getName());
                mFolder.open(Folder.READ_ONLY);
                List<Message> messages = Lists.newArrayList(mFolder.getMessages());
                String status = "Checking messages in folder " + mFolder.getName();
                mAccount.setStatus(status);
                mBuilder.setContentText(status);
                mNotifyManager.notify(notification_id, mBuilder.build());
                mAccount.setStatus(status);
                mAccount.save();
                // Posted after each save, so listeners reload the account status just written.
                EventBus.getDefault().post(new MessageEvent(REFRESH,""));

                int msgCount = messages.size();
                // Save the attachments of every multipart message in this folder
                if(msgCount > 0) {
                    int messageCounter = 0;
                    for (Message msg : messages) {
                        Log.d("SyncService", "Message: " + msg.getSubject());
                        // Checked before each message; the folder and store are closed here, and
                        // the finally block then tries to close the store again, ignoring any
                        // MessagingException.
                        if(!mAccount.getSyncEnabled()) {
                            mFolder.close(false);
                            store.close();
                            mAccount.setStatus(getContext().getString(R.string.account_sync_stopped));
                            mAccount.setSyncOngoing(false);
                            mAccount.save();
                            EventBus.getDefault().post(new MessageEvent(REFRESH,""));
                            return;
                        }
                        // Only messages whose content type contains "multipart" are searched;
                        // their content is cast to Multipart and each top-level part to
                        // MimeBodyPart, and only parts with an attachment disposition and a file
                        // name are saved.
                        if (msg.getContentType().contains("multipart")) {
                            Multipart multiPart = (Multipart) msg.getContent();
                            int numberOfParts = multiPart.getCount();
                            for (int partCount = 0; partCount < numberOfParts; partCount++) {
                                MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);
                                if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) && part.getFileName() != null) {
                                    String fileName = part.getFileName();
                                    // A name containing "=?" is treated as MIME encoded words and
                                    // decoded by MimeUtility before it is used for matching and
                                    // the path.
                                    if(fileName.contains("=?")) {
                                        fileName = MimeUtility.decodeText(part.getFileName());
                                    }

                                    // PDF files go to the Documents folder
                                    File pdfFolder = null;
                                    File mFile = null;
                                    // These tests use contains, except endsWith for ".c", and run in
                                    // order, so a later match replaces an earlier one. For example,
                                    // "report.pdf.zip" ends up in Archives, "data.csv" goes to
                                    // Other, and "a.docx" goes to Documents.
                                    if (fileName.contains(".pdf")) {
                                        pdfFolder = new File(location + File.separator + Constants.FOLDER_DOCUMENTS);
                                        mFile = new File(pdfFolder.getAbsolutePath()+ File.separator + fileName);
                                    }

                                    // .doc and .txt files go to the Documents folder
                                    File docFolder = null;
                                    if (fileName.contains(".doc") || fileName.contains(".txt")) {
                                        docFolder = new File(location + File.separator + Constants.FOLDER_DOCUMENTS);
                                        mFile = new File(docFolder.getAbsolutePath() + File.separator + fileName);
                                    }

                                    // Images go to the Pictures folder
                                    File imageFolder = null;
                                    // Matching is case sensitive: "photo.PNG" or "a.Jpg" match
                                    // none of these tests and end up in Other.
                                    if (fileName.contains(".JPG") || fileName.contains(".png") || fileName.contains(".jpg")) {
                                        imageFolder = new File(location + File.separator + Constants.FOLDER_PICTURES);
                                        mFile = new File(imageFolder.getAbsolutePath() + File.separator + fileName);
                                    }

                                    // Archives go to the Archives folder
                                    File archiveFolder = null;
                                    if (fileName.contains(".tar") || fileName.contains(".zip")) {
                                        archiveFolder = new File(location + File.separator + Constants.FOLDER_ARCHIVES);
                                        mFile = new File(archiveFolder.getAbsolutePath() + File.separator + fileName);
                                    }

                                    // Source files go to the Code folder
                                    File codeFolder = null;
                                    // Because ".c" uses endsWith, "main.c" goes to Code; ".java"
                                    // also matches inside "x.javascript", which therefore goes to
                                    // Code too.
                                    if (fileName.contains(".php") || fileName.contains(".java") || fileName.endsWith(".c")) {
                                        codeFolder = new File(location + File.separator + Constants.FOLDER_CODE);
                                        mFile = new File(codeFolder + File.separator + fileName);
                                    }

                                    // Repeats every test above negated, so only a name matching
                                    // none of them goes to Other; a new type must be added both
                                    // above and here, or this block would overwrite its target
                                    // with Other.
                                    if (!fileName.contains(".pdf")
                                            && !fileName.contains(".doc")
                                            && !fileName.contains(".txt")
                                            && !fileName.contains(".JPG")
                                            && !fileName.contains(".png")
                                            && !fileName.contains(".jpg")
                                            && !fileName.contains(".tar")
                                            && !fileName.contains(".zip")
                                            && !fileName.contains(".php")
                                            && !fileName.contains(".java")
                                            && !fileName.endsWith(".c")) {
                                        File otherFolder = new File(location + File.separator + Constants.FOLDER_OTHER);
                                        mFile = new File(otherFolder + File.separator + fileName);
                                    }

                                    // Canonical paths resolve "..", so "../../x.pdf" placed under
                                    // Documents resolves outside location and is skipped; continue
                                    // moves on to the next body part.
                                    if (mFile != null && !isInsideFolder(mFile, location)) {
                                        Log.w("SyncService", "Skipping attachment with invalid file name: " + fileName);
                                        continue;
                                    }

                                    // Copy errors are handled inside; a MessagingException from
                                    // reading the part ends the whole account in the catch below.
                                    saveAttachmentFile(mFile, part, fileName, mAccount, mFolder, msg.getSubject());
                                }
                            }
                        }
                        // The counter starts at 0 and rises after this update, so a folder of 3
                        // messages shows "Checking message 0 of 3", then 1 and 2.
                        mBuilder.setContentText("Checking message " + messageCounter + " of " + msgCount + " in " + mFolder.getName());
                        mBuilder.setProgress(msgCount, messageCounter, false);
                        mNotifyManager.notify(notification_id, mBuilder.build());
                        messageCounter++;
                    }
                } else {
                    // setSubText stays on the shared builder, so this note can remain over later
                    // folders until "Sync done." replaces it.
                    mBuilder.setSubText("No messages found in folder: " + mFolder.getFullName());
                    mNotifyManager.notify(notification_id, mBuilder.build());
                }
                // Closed with false, so nothing is expunged; the folder was opened read-only.
                mFolder.close(false);
            }
            // Once every folder is done, the account is marked done and not ongoing.
            mBuilder.setSubText("Sync done.");
            mNotifyManager.notify(notification_id, mBuilder.build());
            mAccount.setStatus(getContext().getString(R.string.account_sync_done));
            mAccount.setSyncOngoing(false);
            mAccount.save();
            // Carries the account address and the done status text saved just above.
            EventBus.getDefault().post(new MessageEvent(SYNC_MESSAGE, mAccount.getAddress() + ": " + mAccount.getStatus()));
            store.close();
        } catch (MessagingException mex) {
            // Each catch only posts the error text; the account status is left unchanged, and
            // finally still clears the ongoing flag.
            EventBus.getDefault().post(new MessageEvent(SERVICE_ERROR, mex.getLocalizedMessage()));
        } catch (GeneralSecurityException gse) {
            EventBus.getDefault().post(new MessageEvent(SERVICE_ERROR, gse.getLocalizedMessage()));
        } catch (UnsupportedEncodingException uee) {
            EventBus.getDefault().post(new MessageEvent(SERVICE_ERROR, uee.getLocalizedMessage()));
        } catch (IOException ioe) {
            EventBus.getDefault().post(new MessageEvent(SERVICE_ERROR, ioe.getLocalizedMessage()));
        } finally {
            // An error or a stop leaves the loop early: the store, with any folder still open, is
            // closed and the account is no longer marked as syncing.
            if (store != null) {
                try {
                    store.close();
                } catch (MessagingException ignored) {
                    // A lost connection has nothing left to close.
                }
            }
            // Runs on every exit, including the returns for a stop and for disabled sync.
            mAccount.setSyncOngoing(false);
            mAccount.save();
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first; the base gets a
     * trailing separator so "/sd/mail2/x" does not count as inside "/sd/mail". An IOException from
     * canonicalising propagates to saveAttachments, where it ends that account's sync.
     */
    private static boolean isInsideFolder(File file, String location) throws IOException {
        String base = new File(location + File.separator).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Creates the file if absent, then copies the part only when the file length differs from the
     * part size, so a later run skips an attachment already saved at that size. The copy streams
     * in 4096-byte chunks with its own progress notification, then finds or creates the database
     * record for the path and fills it.
     */
    private void saveAttachmentFile(File mFile, MimeBodyPart part, String fileName, Account mAccount, Folder mFolder, String emailSubject) throws MessagingException {
        if(mFile != null) {
            if(mFile.exists() == false) {
                try {
                    // A failed create is only reported in status and notification; the method goes
                    // on, and the FileOutputStream below makes its own attempt to open the file.
                    mFile.createNewFile();
                } catch (IOException e) {
                    mAccount.setStatus(getContext().getString(R.string.sync_failed) + "\n" + e.getLocalizedMessage());
                    mBuilder.setContentText(fileName);
                    mBuilder.setSubText(getContext().getString(R.string.sync_failed) + "\n" + e.getLocalizedMessage());
                    mNotifyManager.notify(notification_id, mBuilder.build());
                    mAccount.save();
                }
            }
            Log.d("SyncService", "File: " + fileName + " (" + mFile.getAbsolutePath() + ")");
            // A 2048-byte file with a part reporting 2048 is skipped; if the part reports 3000,
            // the file is rewritten from the start, since the stream below does not append.
            if(mFile.length() != part.getSize()) {
                mAccount.setStatus("Saving attachment: " + fileName);
                mAccount.save();
                try {
                    FileOutputStream mFileOutputStream = new FileOutputStream(mFile.getAbsoluteFile());
                    InputStream mInputStream = part.getInputStream();
                    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(getContext());
                    NotificationCompat.Builder mDownloadBuilder =
                            new NotificationCompat.Builder(getContext(), CHANNEL_ID);
                    mDownloadBuilder.setContentTitle("Downloading attachment")
                            .setContentText(fileName)
                            .setSmallIcon(R.drawable.document)
                            .setPriority(Notification.PRIORITY_LOW);
                    // This local id shadows the field, so download progress shows as a
                    // notification separate from the sync one.
                    final int notification_id = 1661;
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    int maxBytes = part.getSize();
                    int bytesDownloaded = 0;
                    while ((bytesRead = mInputStream.read(buffer)) != -1) {
                        mFileOutputStream.write(buffer, 0, bytesRead);
                        bytesDownloaded += bytesRead;
                        // Progress is bytes copied against part.getSize(); after two full reads of
                        // a 10000-byte part the bar shows 8192 of 10000.
                        mDownloadBuilder.setProgress(maxBytes, bytesDownloaded, false);
                        mNotificationManager.notify(notification_id, mDownloadBuilder.build());
                    }

                    mFileOutputStream.close();
                    mInputStream.close();
                    mDownloadBuilder.setContentText("Download complete").setProgress(0, 0, false);
                    mNotificationManager.notify(notification_id, mDownloadBuilder.build());
                    // Cancelled right after the completion update, so the download notification
                    // goes away once the copy ends.
                    mNotificationManager.cancel(notification_id);

                    eu.dravidex.attachmentbackup.app.models.File mDbFile =
                            eu.dravidex.attachmentbackup.app.models.File.getByAbsolutePath(mFile.getAbsolutePath(), mFile.length(), emailSubject);
                    if(mDbFile == null) {
                        mDbFile = new eu.dravidex.attachmentbackup.app.models.File();
                    }

                    mAccount.incrementMimeTypeCounter(fileName);
                    mAccount.save();

                    mDbFile.setAccount(mAccount);
                    mDbFile.setName(fileName);
                    mDbFile.setLocation(mFile.getAbsolutePath());
                    // Text after the last dot, so "report.final.pdf" gives "pdf"; a name without a
                    // dot gives the whole name, as lastIndexOf returns -1 and the substring starts
                    // at 0.
                    mDbFile.setMimeType(fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()));
                    mDbFile.setSize(String.valueOf(mFile.length()));
                    mDbFile.setMessageSubject(emailSubject);

                    mDbFile.save();
                } catch (IOException e) {
                    // A failed copy posts SERVICE_ERROR and returns to the part loop, which goes
                    // on with the next attachment.
                    EventBus.getDefault().post(new MessageEvent(SERVICE_ERROR, e.getLocalizedMessage()));
                }
            }
        }
    }

}
