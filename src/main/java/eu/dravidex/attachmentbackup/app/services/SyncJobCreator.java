/*
 * Maps the SyncJob tag to a new SyncJob for the job library; any other tag gets null.
 */
package eu.dravidex.attachmentbackup.app.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class SyncJobCreator implements JobCreator {

    @Nullable
    @Override
    public Job create(@NonNull String tag) {
        // Each call builds a fresh instance, so flags set on one run's job stay with that
        // instance.
        switch (tag) {
            case SyncJob.TAG:
                return new SyncJob();
            default:
                return null;
        }
    }
}
