/*
 * Logs the outcome of a testing config download, read from two intent extras.
 */
package com.talvato.android.quinoa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears how a testing run's config download ended.
 */
public class ConfigDownloadedReceiver extends BroadcastReceiver {

    private static final Tracer TRACER = new Tracer("ConfigDownloadedReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing feature extra prints as "null", and a missing success flag counts as a
        // failure.
        TRACER.traceProductionDebugLog("Config download for " + intent.getSerializableExtra("extra_testing_feature")
                + (intent.getBooleanExtra("extra_success", false) ? " succeeded" : " failed"));
    }
}
