/*
 * Wraps ContextCompat.checkSelfPermission in an instance method; before Android 6.0 the answer
 * reflects the install-time grant.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Asks Android whether the app holds a permission.
 */
public class PermissionUtils {

    public boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PERMISSION_GRANTED;
    }
}
