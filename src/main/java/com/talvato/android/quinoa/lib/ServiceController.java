/*
 * Runs three checks in order and returns the code of the first that fails.
 */
package com.talvato.android.quinoa.lib;

import android.os.Build;

/**
 * Decides whether data collection may start: 0 when it may, 2 on an Android older than
 * BuildConfig.MIN_SUPPORTED_ANDROID_VERSION, 5 without Google Play services, and the
 * PermissionChecker's code when a permission is missing.
 */
public class ServiceController {

    private final QuinoaContext quinoaContext;
    private final DeviceServices deviceServices;
    private final PermissionChecker permissionChecker;

    public ServiceController(QuinoaContext quinoaContext, UserDataManager userDataManager,
                             DeviceServices deviceServices, PermissionChecker permissionChecker) {
        this.quinoaContext = quinoaContext;
        this.deviceServices = deviceServices;
        this.permissionChecker = permissionChecker;
    }

    public int canStartService() {
        // The version is checked first, so an old Android without Play services gives 2, not 5.
        if (Build.VERSION.SDK_INT < BuildConfig.MIN_SUPPORTED_ANDROID_VERSION) {
            return 2;
        }
        if (!deviceServices.isPlayServicesInstalled()) {
            return 5;
        }
        // Reached only when both checks pass, so the result is 0, 6 or 7 from PermissionChecker.
        return permissionChecker.check(quinoaContext.getContext());
    }
}
