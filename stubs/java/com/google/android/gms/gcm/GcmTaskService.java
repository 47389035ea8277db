/*
 * Stand-in for Google Play services' task service (see GcmNetworkManager). Started with the
 * initialize action it calls onInitializeTasks; started with a task tag (and extras) it runs
 * onRunTask and keeps the result.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_EXTRAS = "extras";

    private int lastResult = -1;

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    /** The result of the last task run, or -1 before any. */
    public int getLastResult() {
        return lastResult;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && SERVICE_ACTION_INITIALIZE.equals(intent.getAction())) {
            onInitializeTasks();
        } else if (intent != null && intent.hasExtra(EXTRA_TAG)) {
            // onRunTask runs here at once on the calling thread, unlike Google Play services,
            // which calls it on a background thread.
            lastResult = onRunTask(new TaskParams(intent.getStringExtra(EXTRA_TAG), intent.getBundleExtra(EXTRA_EXTRAS)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
