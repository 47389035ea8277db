/*
 * Builds a fresh QuinoaContext and SdkManager for each broadcast, so all lasting state sits in
 * SdkManager's preference store.
 */
package com.talvato.android.quinoa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts or stops the SDK as the backend's isSdkActive answer says: FORCE_START marks it started
 * and starts data collection; FORCE_STOP marks it stopped.
 */
public class RestartReceiver extends BroadcastReceiver {

    public static final String ACTION_FORCE_START = "com.talvato.android.quinoa.lib.intent.action.FORCE_START";
    public static final String ACTION_FORCE_STOP = "com.talvato.android.quinoa.lib.intent.action.FORCE_STOP";
    private static final Tracer TRACER = new Tracer("RestartReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        if (ACTION_FORCE_START.equals(intent.getAction())) {
            TRACER.trace("Starting the SDK");
            // The started flag is committed before the collector is launched, so the service
            // already sees the SDK as started.
            sdkManager.setSdkStarted(true);
            Intent collector = quinoaContext.createIntent(CollectorService.class);
            // The extra tells CollectorService that this start is forced.
            collector.putExtra(CollectorService.EXTRA_FORCE_RESTART, true);
            quinoaContext.startService(collector);
        } else if (ACTION_FORCE_STOP.equals(intent.getAction())) {
            TRACER.trace("Stopping the SDK");
            sdkManager.setSdkStarted(false);
        }
    }
}
