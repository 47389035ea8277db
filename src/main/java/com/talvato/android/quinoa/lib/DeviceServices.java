/*
 * Answers two device questions from fresh system lookups on each call, caching nothing.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the device offers the SDK: the network it is on and whether Google Play services are
 * installed.
 */
public class DeviceServices {

    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private final QuinoaContext quinoaContext;

    public DeviceServices(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
    }

    public boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) quinoaContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, a network not yet connected, or a non-Wi-Fi type each give false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isPlayServicesInstalled() {
        try {
            // Only the package's presence is checked; its version is not compared.
            quinoaContext.getContext().getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is how an absent package shows up, so it becomes the
            // not-installed answer.
            return false;
        }
    }
}
