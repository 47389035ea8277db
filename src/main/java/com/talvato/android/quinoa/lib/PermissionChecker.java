/*
 * Tests the location permissions in a fixed order and returns the code of the first one missing.
 */
package com.talvato.android.quinoa.lib;

import android.Manifest;
import android.content.Context;

/**
 * Checks the permissions the SDK needs: 6 when fine location is not granted, 7 when coarse
 * location is not, 0 when both are.
 */
public class PermissionChecker {

    private static final Tracer TRACER = new Tracer("PermissionChecker");

    private final PermissionUtils permissionUtils;
    private final boolean debug;

    public PermissionChecker(PermissionUtils permissionUtils, boolean debug) {
        this.permissionUtils = permissionUtils;
        this.debug = debug;
    }

    public int check(Context context) {
        int code = 0;
        // Fine location is tested first, so with both missing the result is 6; coarse is checked
        // only once fine is granted.
        if (!permissionUtils.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            code = 6;
        } else if (!permissionUtils.isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            code = 7;
        }
        // Logged only when built with debug true and Tracer tracing enabled, since trace() checks
        // its own flag too.
        if (debug) {
            TRACER.trace("Permission check result " + code);
        }
        return code;
    }
}
