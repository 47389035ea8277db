/*
 * Only logs, at info level and whatever the intent holds; it neither stops collection nor changes
 * stored state.
 */
package com.talvato.android.quinoa.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears that a permission the SDK needs was revoked.
 */
public class PermissionRevokedReceiver extends BroadcastReceiver {

    private static final Tracer TRACER = new Tracer("PermissionRevokedReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        TRACER.traceProductionDebugLog("A permission the SDK needs was revoked; data collection is not running");
    }
}
