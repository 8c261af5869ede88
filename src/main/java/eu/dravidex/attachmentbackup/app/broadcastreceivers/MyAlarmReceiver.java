/*
 * Reacts to every received broadcast the same way, by calling SyncJob.scheduleJobAndStart, with
 * context and intent unused.
 */
package eu.dravidex.attachmentbackup.app.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.dravidex.attachmentbackup.app.services.SyncJob;

public class MyAlarmReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 1337;

    @Override
    public void onReceive(Context context, Intent intent) {
        SyncJob.scheduleJobAndStart();
    }
}
