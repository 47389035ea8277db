/*
 * Wraps an Android Context and passes every call straight through, so the SDK's classes reach
 * package info, files, preferences, system services, intents and notifications through one object.
 * It keeps only the Context it was given, and callers shown here pass the application context.
 * Nothing is cached: each getter asks the Context again.
 */
package com.talvato.android.quinoa.lib;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmNetworkManager;

/**
 * The host app as the SDK sees it: its identity, storage and the system services the SDK uses.
 */
public class QuinoaContext {

    private final Context context;

    public QuinoaContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The host app's id with the SDK's backend: its package name.
     */
    public String getAppId() {
        return context.getPackageName();
    }

    public int getAppVersionCode() {
        try {
            // Flag 0 is enough to read versionCode; if looking up the app's own package fails, 0
            // comes back instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getFilesDirectoryPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    public SharedPreferences getSharedPreferences(String name) {
        // MODE_PRIVATE limits each named store to this app, and the same name always opens the
        // same store.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public GcmNetworkManager getGcmNetworkManager() {
        return GcmNetworkManager.getInstance(context);
    }

    public Object getSystemService(String name) {
        // Returns Object, so callers cast, as DeviceServices does for the connectivity service.
        return context.getSystemService(name);
    }

    public ApplicationInfo getApplicationInfo() {
        return context.getApplicationInfo();
    }

    public Intent createIntent(Class<?> component) {
        // Builds an explicit intent aimed at a component class of this app.
        return new Intent(context, component);
    }

    public void startService(Intent intent) {
        context.startService(intent);
    }

    public void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    public NotificationCompat.Builder createNotificationBuilder() {
        return new NotificationCompat.Builder(context);
    }

    public NotificationManagerCompat getNotificationManagerCompat() {
        return NotificationManagerCompat.from(context);
    }
}
