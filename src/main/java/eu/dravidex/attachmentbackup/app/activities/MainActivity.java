/*
 * Hosts the main screen: a navigation drawer that swaps the account list and the about page, a
 * header label showing whether sync runs, and controls to start, stop and schedule syncing.
 * serviceRunning is seeded in onCreate from any unfinished SyncJob, then kept current by EventBus
 * messages from SyncJob, which arrive only between onStart and onStop. Write permission to
 * external storage gates folder creation and the twice-daily MyAlarmReceiver alarm; a missing
 * permission is requested with code 1 or 3 and answered in onRequestPermissionsResult. Account
 * changes reach the list through refreshList, called only while an AccountFragment is current.
 */
package eu.dravidex.attachmentbackup.app.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;

import eu.dravidex.attachmentbackup.app.R;
import eu.dravidex.attachmentbackup.app.ReklaimApplication;
import eu.dravidex.attachmentbackup.app.broadcastreceivers.MyAlarmReceiver;
import eu.dravidex.attachmentbackup.app.fragments.AboutFragment;
import eu.dravidex.attachmentbackup.app.fragments.AccountFragment;
import eu.dravidex.attachmentbackup.app.listeners.OnListFragmentInteractionListener;
import eu.dravidex.attachmentbackup.app.models.Account;
import eu.dravidex.attachmentbackup.app.services.SyncJob;
import eu.dravidex.attachmentbackup.app.utils.MessageEvent;

import java.util.Calendar;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnListFragmentInteractionListener {

    private static final String TAG = MainActivity.class.getName();
    /**
     * The fragment last placed in the container; list refreshes are skipped unless it is an
     * AccountFragment.
     */
    private Fragment currentFragment;
    private View header;
    private Job currentJob;
    /**
     * The activity's own view of whether sync runs; it is not saved and starts false unless
     * onCreate finds an unfinished job.
     */
    private boolean serviceRunning;
    private TextView serviceSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // An unfinished job left from before this activity counts as running;
        // Account.updateSyncStatus is called only in that case.
        currentJob = getRunningSyncJob();
        if (currentJob != null) {
            Account.updateSyncStatus();
            serviceRunning = true;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        header = navigationView.inflateHeaderView(R.layout.nav_header_main);
        serviceSwitch = header.findViewById(R.id.serviceSwitch);

        serviceSwitch.setText(serviceRunning ? R.string.service_running : R.string.service_not_running);

        //initial fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        currentFragment = new AccountFragment();
        transaction.add(R.id.container, currentFragment);
        transaction.commit();

        // With permission already granted, folders and alarm are set up now; otherwise request
        // code 3 defers both to onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(MainActivity.this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ((ReklaimApplication) this.getApplication()).initAppDir();
            scheduleAlarm();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
    }

    /**
     * Schedules MyAlarmReceiver for the next 03:00 local time, then about every 12 hours. Request
     * code MyAlarmReceiver.REQUEST_CODE with FLAG_UPDATE_CURRENT means a repeated call replaces
     * the alarm instead of adding a second one.
     */
    public void scheduleAlarm()
    {
        // Construct an intent that will execute the AlarmReceiver
        Intent intent = new Intent(getApplicationContext(), MyAlarmReceiver.class);
        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getBroadcast(this, MyAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // First run at 3 am
        final Calendar firingCal= Calendar.getInstance();
        final Calendar currentCal = Calendar.getInstance();
        // At 14:20 this gives today 03:00:00 (milliseconds kept from now), which is earlier, so
        // the check below moves it to tomorrow; at 01:10 it stays today.
        firingCal.set(Calendar.HOUR_OF_DAY, 3);
        firingCal.set(Calendar.MINUTE, 0);
        firingCal.set(Calendar.SECOND, 0);

        // If the trigger time passed, add one day
        if(currentCal.after(firingCal)) {
            Log.d("Hey", "Added a day");
            firingCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // Setup periodic alarm every 12 hours from this point onwards
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firingCal.getTimeInMillis(), AlarmManager.INTERVAL_HALF_DAY, pIntent);
    }

    /**
     * Starts the sync job at once when write permission is granted. When the permission is missing
     * and no rationale is due, it asks with code 1; that answer only builds folders and refreshes
     * the list, so the job starts on a later call.
     */
    public void onStartService() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, WRITE_EXTERNAL_STORAGE)) {
                SyncJob.scheduleJobAndStart();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        } else {
            SyncJob.scheduleJobAndStart();
        }
    }

    /**
     * Rebuilds the same intent and request code as scheduleAlarm so the PendingIntent matches the
     * scheduled one, which is what alarm.cancel needs to remove it.
     */
    public void cancelAlarm()
    {
        // Construct an intent that will execute the AlarmReceiver
        Intent intent = new Intent(getApplicationContext(), MyAlarmReceiver.class);
        // Create a PendingIntent matching the scheduled alarm
        final PendingIntent pIntent = PendingIntent.getBroadcast(this, MyAlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pIntent);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the first job of the sync tag that has not finished, or null when there is none,
     * including when the tag has no jobs.
     */
    private Job getRunningSyncJob() {
        Set<Job> jobs = JobManager.instance().getAllJobsForTag(SyncJob.TAG);
        for (Job j : jobs) {
            if (!j.isFinished()) {
                return j;
            }
        }
        return null;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (id == R.id.nav_about) {
            currentFragment = new AboutFragment();
            getSupportActionBar().setSubtitle(getString(R.string.lbl_about));
        } else if (id == R.id.nav_accounts) {
            currentFragment = new AccountFragment();
            getSupportActionBar().setSubtitle(getString(R.string.lbl_accounts));
        }

        else if (id == R.id.nav_exit) {
            // Ends the process at once; the fragment transaction below is never reached.
            System.exit(0);
        } else if (id == R.id.action_stop_service) {
            if (serviceRunning) {
                JobManager.instance().cancelAllForTag(SyncJob.TAG);
                // A sync job finishes as soon as its thread starts, so the cancel does not reach
                // that thread: each job of the tag is told to stop its sync as well.
                for (Job job : JobManager.instance().getAllJobsForTag(SyncJob.TAG)) {
                    ((SyncJob) job).stopSync();
                }
                // The flag is cleared directly rather than waiting for a SyncJob message. The
                // alarm is cancelled so it stops firing until scheduleAlarm runs again, in
                // onCreate or after permission code 3 is granted.
                serviceRunning = false;
                cancelAlarm();
            }
        }

        // Each switch is added to the back stack, so Back pops the fragment change before it
        // leaves the activity; onBackPressed closes an open drawer first.
        transaction.replace(R.id.container, currentFragment);
        transaction.addToBackStack(null);
        transaction.commit();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onListFragmentInteraction(Account account) {
    }

    @Override
    public void onAccountDeleted() {
        Toast.makeText(this, R.string.account_deleted, Toast.LENGTH_LONG).show();
        // The Toast always shows; the list is refreshed only if it is on screen.
        if(currentFragment instanceof AccountFragment) {
            ((AccountFragment)currentFragment).refreshList();
        }
    }

    @Override
    public void onAccountUpdated() {
        Toast.makeText(this, R.string.account_updated, Toast.LENGTH_LONG).show();
        if(currentFragment instanceof AccountFragment) {
            ((AccountFragment)currentFragment).refreshList();
        }
    }

    /**
     * MAIN delivery keeps the Toasts and the header label on the UI thread. Each check is
     * independent, and the label is reset from serviceRunning after every event, even one that
     * matches none of them. REFRESH and SYNC_MESSAGE also mark sync as running, so the label
     * recovers if a running-state message was missed while stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.message.equals(SyncJob.SERVICE_RUNNING)) {
            Toast.makeText(this, getString(R.string.service_running), Toast.LENGTH_SHORT).show();
            serviceRunning = true;
        }
        if (event.message.equals(SyncJob.SERVICE_NOT_RUNNING)) {
            Toast.makeText(this, getString(R.string.service_not_running), Toast.LENGTH_SHORT).show();
            serviceRunning = false;
        }

        // Errors are only logged with their details and mark the service stopped; no Toast is
        // shown.
        if(event.message.equals(SyncJob.SERVICE_ERROR)) {
            Log.e(TAG, event.message + "\n" + event.details);
            serviceRunning = false;
        }

        if(event.message.equals(SyncJob.NO_ENABLED_ACCOUNTS)) {
            Toast.makeText(this, getString(R.string.no_enabled_accounts), Toast.LENGTH_SHORT).show();
        }

        if (event.message.equals(SyncJob.REFRESH)) {
            if(currentFragment instanceof AccountFragment) {
                ((AccountFragment)currentFragment).refreshList();
            }
            serviceRunning = true;
        }

        if (event.message.equals(SyncJob.SYNC_MESSAGE)) {
            Toast.makeText(this, event.details, Toast.LENGTH_SHORT).show();
            serviceRunning = true;
        }

        serviceSwitch.setText(!serviceRunning ? R.string.service_not_running : R.string.service_running);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop; events posted while the activity is stopped are not
        // delivered, so serviceRunning may be stale until the next one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume picks up accounts saved by AddAccountActivity after it
        // finishes.
        if(currentFragment instanceof AccountFragment) {
            ((AccountFragment)currentFragment).refreshList();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 1 comes from onStartService, 3 from onCreate.
        switch (requestCode) {
            case 1:
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Both codes build the folders on grant; only code 3 also schedules the alarm,
                    // and neither starts the sync job.
                    Toast.makeText(this, R.string.permission_write_sd_card_granted, Toast.LENGTH_SHORT).show();
                    ((ReklaimApplication) this.getApplication()).initAppDir();
                    // onCreate left the alarm to wait for this answer.
                    if (requestCode == 3) {
                        scheduleAlarm();
                    }
                    if(currentFragment instanceof AccountFragment) {
                        ((AccountFragment)currentFragment).refreshList();
                    }

                } else {

                    // On denial nothing is set up; for code 3 the alarm stays unscheduled until a
                    // later onCreate finds the permission granted.
                    Toast.makeText(this, R.string.permission_write_sd_card_denied, Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    public void syncAllAccounts() {

        // Relies on the local flag: while it says running, the user only sees a Toast and no
        // second job is started.
        if(!serviceRunning) {
            onStartService();
        } else {
            Toast.makeText(MainActivity.this, R.string.service_running, Toast.LENGTH_LONG).show();
        }
    }

    public void initiatePurchase() {
        // AddAccountActivity returns here through onResume, which refreshes the list.
        Intent intent = new Intent(this, AddAccountActivity.class);
        startActivity(intent);
    }
}
