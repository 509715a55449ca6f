package com.norvilin.twilio_voice.sync_contacts;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class ContactsSyncAdapterService extends Service {

    /**
     * Static so every service instance reuses one adapter across repeated onCreate calls.
     */
    private static SyncAdapter syncAdapter;

    /**
     * Guards creation of syncAdapter.
     */
    private static final Object lock = new Object();


    @Override
    public IBinder onBind(Intent intent) {
        SyncAdapter adapter = syncAdapter;
        IBinder binder = adapter == null ? null : adapter.getSyncAdapterBinder();
        if (binder != null) {
            return binder;
        }
        // Reached only when onBind runs before onCreate has built the adapter.
        throw new IllegalStateException();
    }

    @Override
    public void onCreate() {
        // Creates the adapter at most once, even if onCreate runs on several instances.
        synchronized (lock) {
            SyncAdapter adapter = syncAdapter;
            if (adapter == null) {
                Context applicationContext = getApplicationContext();
                adapter = new SyncAdapter(applicationContext, true, false);
            }
            syncAdapter = adapter;
        }
    }


    public static final class SyncAdapter extends AbstractThreadedSyncAdapter {
        public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
            super(context, autoInitialize, allowParallelSyncs);
        }


        /**
         * Hands the sync to SyncAccountWorker, which rebuilds the app's raw contacts.
         */
        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            WorkManager.getInstance(getContext()).enqueue(OneTimeWorkRequest.from(SyncAccountWorker.class));
        }
    }
}
