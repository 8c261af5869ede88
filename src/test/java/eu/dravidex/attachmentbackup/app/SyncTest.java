/*
 * Runs the whole sync against GreenMail IMAPS mailboxes through the job library, then checks the
 * files, rows, counts, status, header and notification it leaves. Each test starts the default
 * server and builds MainActivity, then registers a Recorder on the default EventBus. The Recorder
 * counts the messages the sync posts and, through two latches, can hold the sync thread at one
 * message while the test acts. A sync request is scheduled by the button, a receiver or
 * SyncJob.scheduleJobAndStart. runPendingSync then runs it through the exact alarm service, and
 * MailServer.waitFor waits for the expected messages. After each test the recorder is
 * unregistered, the servers are stopped and JobManager is destroyed.
 */
package eu.dravidex.attachmentbackup.app;

import static eu.dravidex.attachmentbackup.app.AppTest.storeAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;

import eu.dravidex.attachmentbackup.app.activities.MainActivity;
import eu.dravidex.attachmentbackup.app.broadcastreceivers.BootBroadcastReceiver;
import eu.dravidex.attachmentbackup.app.broadcastreceivers.MyAlarmReceiver;
import eu.dravidex.attachmentbackup.app.models.Account;
import eu.dravidex.attachmentbackup.app.models.File;
import eu.dravidex.attachmentbackup.app.services.SyncJob;
import eu.dravidex.attachmentbackup.app.utils.MessageEvent;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Sync now through the job library against a real IMAPS server, its stop, the alarm and boot. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncTest {
    /**
     * The Robolectric application, used to grant permissions, reach system services and build the
     * job service's intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    /**
     * A second server that only one test starts, so stopAll checks it for null.
     */
    private GreenMail otherServer;
    /**
     * One recorder per test instance, registered in startMain and unregistered in stopAll.
     */
    private final Recorder recorder = new Recorder();

    /** Records what the sync posts; while gate is set, it holds the sync at the first holdAt message. */
    public static class Recorder {
        /**
         * Written on whichever thread posts the event and read by the test thread, hence a
         * thread-safe list.
         */
        final List<MessageEvent> events = new CopyOnWriteArrayList<>();
        /**
         * With the default hold point, a test that sets only the two latches stops the sync at its
         * first running message.
         */
        volatile String holdAt = SyncJob.SERVICE_RUNNING;
        /**
         * Counted down once the sync thread reaches the hold point, so the test knows the thread
         * is parked.
         */
        volatile CountDownLatch reached;
        /**
         * Null means never hold; once set, the posting thread waits here until the test counts it
         * down.
         */
        volatile CountDownLatch gate;

        @Subscribe
        public void onMessageEvent(MessageEvent event) throws InterruptedException {
            events.add(event);
            // The default @Subscribe mode runs this on the posting thread, so that thread blocks.
            // Later matches pass straight through because the gate is already open.
            if (gate != null && event.message.equals(holdAt)) {
                reached.countDown();
                gate.await();
            }
        }

        /**
         * Counts the events whose message equals the given one exactly.
         */
        int count(String message) {
            int count = 0;
            for (MessageEvent event : events) {
                count += event.message.equals(message) ? 1 : 0;
            }
            return count;
        }
    }

    /** JobManager is one object per process: each test leaves none behind for the next. */
    static void resetJobManager() throws Exception {
        // Cancelling first drops pending requests; destroy is not public, so it is reached through
        // reflection.
        JobManager.instance().cancelAll();
        Method destroy = JobManager.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(JobManager.instance());
    }

    @Before
    public void startServer() {
        greenMail = MailServer.start();
    }

    @After
    public void stopAll() throws Exception {
        EventBus.getDefault().unregister(recorder);
        greenMail.stop();
        if (otherServer != null) {
            otherServer.stop();
        }
        resetJobManager();
    }

    private static MimeBodyPart attachment(String name, String content) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        // Raw UTF-8 bytes under a generic binary type, so the saved file is expected to hold
        // exactly the content string.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(content.getBytes("UTF-8"), "application/octet-stream")));
        part.setDisposition(Part.ATTACHMENT);
        part.setFileName(name);
        // Encoded, the part's size differs from the file's, so each run writes the file again.
        part.setHeader("Content-Transfer-Encoding", "base64");
        return part;
    }

    private static MimeMessage message(String subject, MimeBodyPart... attachments) throws Exception {
        // A plain session is enough because the message is only built here and handed to GreenMail
        // directly.
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress("sender@example.org"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("alice@example.org"));
        message.setSubject(subject);
        // Without attachments the message is a single text part; otherwise a text body comes first
        // and each attachment follows as its own part.
        if (attachments.length == 0) {
            message.setText("No attachment here");
        } else {
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setText("See attached");
            multipart.addBodyPart(body);
            for (MimeBodyPart part : attachments) {
                multipart.addBodyPart(part);
            }
            message.setContent(multipart);
        }
        // Fixes the headers, including the transfer encodings, before the message is delivered.
        message.saveChanges();
        return message;
    }

    /**
     * Gives the address a mailbox on the default server: an inbox with the two-attachment Report
     * and the plain Hello, plus a Work folder whose message has three attachments of other types.
     * The account row and its category folders are created too, enabled or not as asked.
     */
    private Account accountWithMail(String address, boolean syncEnabled) throws Exception {
        GreenMailUser user = greenMail.setUser(address, address, "secret");
        user.deliver(message("Report", attachment("report.pdf", "%PDF-1.4 report"), attachment("photo.jpg", "jpeg bytes")));
        // A message without attachments, which must add no file.
        user.deliver(message("Hello"));
        // "Lists" only holds "Lists.Old" and cannot be opened; it is listed before "Work".
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Lists.Old");
        greenMail.getManagers().getImapHostManager().createMailbox(user, "Work")
                .store(message("Code", attachment("backup.zip", "PK zip"), attachment("Main.java", "class Main {}"),
                        attachment("notes.xyz", "other")));
        Account account = storeAccount(address, syncEnabled);
        // Makes the category folders; the check on the disabled account lists its empty Documents
        // folder, which must therefore exist.
        account.createFolders();
        return account;
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered after the activity, so that the activity's own subscription comes first.
        EventBus.getDefault().register(recorder);
        return main;
    }

    /** Runs the pending sync request the way the job library's exact alarm service runs it. */
    private int runPendingSync() {
        // Takes the first request under the sync tag; with none scheduled, next() throws
        // NoSuchElementException.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).iterator().next();
        Intent intent = PlatformAlarmServiceExact.createIntent(app, request.getJobId(), null);
        // Starting the service runs the job as the alarm would, and the job may go on in the
        // background, so callers wait for its messages.
        Robolectric.buildService(PlatformAlarmServiceExact.class, intent).create().startCommand(0, 1);
        // The id lets the caller look up the job's result.
        return request.getJobId();
    }

    private static String header(MainActivity main) {
        return ((TextView) main.findViewById(R.id.serviceSwitch)).getText().toString();
    }

    @Test
    public void syncNowSavesAttachmentsByTypeAndCountsThem() throws Exception {
        // Without this grant, as the last test shows, the sync button asks for the permission
        // instead of scheduling a sync.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Account alice = accountWithMail("alice@example.org", true);
        // The same mail as the first account but with sync disabled, so it must be left untouched.
        Account dave = accountWithMail("dave@example.org", false);
        // Another enabled account, on another port.
        otherServer = MailServer.start(MailServer.OTHER_PORT);
        otherServer.setUser("erin@example.org", "erin@example.org", "secret").deliver(message("Plan", attachment("plan.pdf", "plan")));
        Account erin = storeAccount("erin@example.org", true);
        // The port changes after storeAccount has saved the default one, so the account is saved
        // again.
        erin.setImapPort(MailServer.OTHER_PORT);
        erin.save();
        erin.createFolders();
        MainActivity main = startMain();

        main.findViewById(R.id.buttonSyncNow).performClick();
        runPendingSync();
        // The run counts as done after two sync messages, one for each enabled account; the
        // disabled account is expected to post none.
        MailServer.waitFor(() -> recorder.count(SyncJob.SYNC_MESSAGE) == 2);

        String location = alice.getDownloadLocation();
        // Folder, name and content for each of the five attachments: pdf goes to Documents, jpg to
        // Pictures, zip to Archives, java to Code and the unknown xyz to Other.
        String[][] saved = {{"Documents", "report.pdf", "%PDF-1.4 report"}, {"Pictures", "photo.jpg", "jpeg bytes"},
                {"Archives", "backup.zip", "PK zip"}, {"Code", "Main.java", "class Main {}"}, {"Other", "notes.xyz", "other"}};
        for (String[] file : saved) {
            java.io.File onDisk = new java.io.File(location + file[0], file[1]);
            assertEquals(file[2], new String(java.nio.file.Files.readAllBytes(onDisk.toPath()), "UTF-8"));
            // The mime type is expected to be the text after the first dot, so report.pdf gives
            // pdf.
            assertEquals(1, new Select().from(File.class).where("location = ? AND name = ? AND mimeType = ?",
                    onDisk.getAbsolutePath(), file[1], file[1].substring(file[1].indexOf('.') + 1)).execute().size());
        }
        // Five files from INBOX and Work: the Lists folder that cannot be opened does not stop
        // Work from being read.
        assertEquals(5, alice.files().size());
        // One each for PDF, image and archive; neither Main.java nor notes.xyz raises the document
        // count, which stays 0.
        assertEquals(Integer.valueOf(1), alice.getPdfCount());
        assertEquals(Integer.valueOf(1), alice.getImageCount());
        assertEquals(Integer.valueOf(1), alice.getArchiveCount());
        assertEquals(Integer.valueOf(0), alice.getDocumentCount());
        assertEquals(app.getString(R.string.account_sync_done), alice.getStatus());
        assertFalse(alice.getSyncOngoing());
        assertEquals("plan", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(erin.getDownloadLocation() + "Documents", "plan.pdf").toPath()), "UTF-8"));
        // The disabled account gets no rows, keeps its empty status and has nothing in its
        // folders.
        assertTrue(dave.files().isEmpty());
        assertEquals("", dave.getStatus());
        assertEquals(0, new java.io.File(dave.getDownloadLocation() + "Documents").list().length);
        // Runs what the sync left for the main thread before the header is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.service_running), header(main));

        // A second run writes the same files again and keeps one row for each.
        recorder.events.clear();
        main.findViewById(R.id.buttonSyncNow).performClick();
        // Here the button answers with the running toast, so the next run is scheduled directly.
        assertEquals(main.getString(R.string.service_running), ShadowToast.getTextOfLatestToast());
        SyncJob.scheduleJobAndStart();
        runPendingSync();
        MailServer.waitFor(() -> recorder.count(SyncJob.SYNC_MESSAGE) == 2);
        // Still five rows and a PDF count of 1: the second run adds no rows and does not raise the
        // counts.
        assertEquals(5, alice.files().size());
        assertEquals(Integer.valueOf(1), alice.getPdfCount());
    }

    @Test
    public void syncReportsOfflineNoEnabledAccountsAndARefusedLogin() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startMain();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the run fails before any login.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SyncJob.scheduleJobAndStart();
        int jobId = runPendingSync();
        // Waits on the job's recorded result, because the FAILURE result is what this step checks.
        MailServer.waitFor(() -> JobManager.instance().getAllJobResults().get(jobId) != null);
        assertEquals(Job.Result.FAILURE, JobManager.instance().getAllJobResults().get(jobId));
        // The first event posted in this run is the error.
        assertEquals(SyncJob.SERVICE_ERROR, recorder.events.get(0).message);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1001);
        assertEquals("Sync failed because no Internet connection was available",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The network is restored for the remaining steps.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        recorder.events.clear();
        SyncJob.scheduleJobAndStart();
        runPendingSync();
        // No account is stored yet, so the run reports that none is enabled and the toast shows
        // it.
        MailServer.waitFor(() -> recorder.count(SyncJob.NO_ENABLED_ACCOUNTS) == 1);
        assertEquals(main.getString(R.string.no_enabled_accounts), ShadowToast.getTextOfLatestToast());

        Account account = storeAccount("alice@example.org", true);
        account.createFolders();
        // The server's password now differs from the stored one, so the login is refused.
        greenMail.setUser("alice@example.org", "alice@example.org", "other password");
        recorder.events.clear();
        SyncJob.scheduleJobAndStart();
        runPendingSync();
        MailServer.waitFor(() -> recorder.count(SyncJob.SERVICE_ERROR) == 1);
        assertTrue(account.files().isEmpty());
        // A refused login saves no files and puts the header back to not running.
        assertEquals(main.getString(R.string.service_not_running), header(main));

        // The connection is lost inside a folder: the account is no longer marked as syncing.
        greenMail.setUser("alice@example.org", "alice@example.org", "secret").deliver(message("Hello"));
        // Holds the sync at its first refresh message; while it is held, the account is expected
        // to be marked as syncing.
        recorder.holdAt = SyncJob.REFRESH;
        recorder.reached = new CountDownLatch(1);
        recorder.gate = new CountDownLatch(1);
        recorder.events.clear();
        SyncJob.scheduleJobAndStart();
        runPendingSync();
        MailServer.waitFor(() -> recorder.reached.getCount() == 0);
        assertTrue(account.getSyncOngoing());
        // The server stops while the sync thread waits, so its next server call fails once it is
        // released.
        greenMail.stop();
        // Releases the held sync thread.
        recorder.gate.countDown();
        MailServer.waitFor(() -> recorder.count(SyncJob.SERVICE_ERROR) == 1);
        assertFalse(account.getSyncOngoing());
    }

    @Test
    public void stopFromTheDrawerStopsARunningSync() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Account alice = accountWithMail("alice@example.org", true);
        // Two enabled accounts, so the stop must also keep the second one from being read.
        Account erin = accountWithMail("erin@example.org", true);
        MainActivity main = startMain();
        // holdAt keeps its default, the running message, so the sync is held as it starts.
        recorder.reached = new CountDownLatch(1);
        recorder.gate = new CountDownLatch(1);

        main.findViewById(R.id.buttonSyncNow).performClick();
        runPendingSync();
        MailServer.waitFor(() -> recorder.reached.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.service_running), header(main));
        // The stop is chosen while the sync thread is held, so it takes effect before any mail is
        // read.
        main.onNavigationItemSelected(new RoboMenuItem(R.id.action_stop_service));
        recorder.gate.countDown();

        MailServer.waitFor(() -> recorder.count(SyncJob.SERVICE_NOT_RUNNING) == 1);
        // The last event carries the stop's details.
        assertEquals("Sync stopped", recorder.events.get(recorder.events.size() - 1).details);
        assertTrue(alice.files().isEmpty());
        assertFalse(alice.getSyncOngoing());
        assertTrue(erin.files().isEmpty());
        // Stopping also removes the scheduled request and the repeating alarm.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).isEmpty());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(main.getString(R.string.service_not_running), header(main));
    }

    @Test
    public void startWithPermissionSetsTheAlarmAndReceiversScheduleTheSync() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm wakes the device and repeats every half day.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
        Calendar firing = Calendar.getInstance();
        firing.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(3, firing.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, firing.get(Calendar.MINUTE));
        // These bounds put the first firing at the next 03:00 after now: at 14:00 it is 03:00 the
        // next day, at 02:00 the same day.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        assertEquals(MyAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(MyAlarmReceiver.REQUEST_CODE, shadowOf(alarm.operation).getRequestCode());
        // Starting with the permission also makes the backup root folder on external storage.
        assertTrue(new java.io.File(Environment.getExternalStorageDirectory(), "attachments-backup").isDirectory());

        // Each receiver on its own schedules exactly one sync request.
        new MyAlarmReceiver().onReceive(app, new Intent());
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).size());
        // Cleared in between so that the boot receiver's request is counted on its own.
        JobManager.instance().cancelAll();
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).size());
    }

    @Test
    public void withoutPermissionTheAppAsksForItAndHandlesTheAnswer() {
        MainActivity main = startMain();
        // Without the permission, start asks for it with request code 3 and sets no alarm.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        main.findViewById(R.id.buttonSyncNow).performClick();
        // The sync button asks again, with code 1, and schedules nothing.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(JobManager.instance().getAllJobRequestsForTag(SyncJob.TAG).isEmpty());

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Answers on code 1 only show a toast and, once granted, make the folder; they set no
        // alarm.
        main.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permission_write_sd_card_denied), ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(main.getString(R.string.permission_write_sd_card_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(new java.io.File(Environment.getExternalStorageDirectory(), "attachments-backup").isDirectory());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // Granted on the request from the start, the alarm is set.
        main.onRequestPermissionsResult(3, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MyAlarmReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
