/*
 * Calls SyncJob.scheduleJobAndStart whenever any broadcast reaches this receiver, ignoring both
 * the context and the intent it is given.
 */
package eu.dravidex.attachmentbackup.app.broadcastreceivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import eu.dravidex.attachmentbackup.app.services.SyncJob;

/**
 * Boot receiver to start scheduler
 */
public class BootBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SyncJob.scheduleJobAndStart();
    }
}
