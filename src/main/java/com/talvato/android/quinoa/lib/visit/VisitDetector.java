/*
 * Stores the visit detector's tuning values and started flag in the "VisitDetector" preferences
 * file. Each value is read with a default when absent and written with a synchronous commit. start
 * records the flag and then schedules a repeating wake-up alarm that broadcasts
 * ACTION_LOCATION_UPDATE to this app's package, first after one stationary interval and then at
 * that period. Getters return the stored value, or else the DEFAULT constant or literal written
 * beside them.
 */
package com.talvato.android.quinoa.lib.visit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;

/**
 * Detects visits from periodic location updates. Its sixteen settings and whether it is started
 * are kept in the SDK's preferences, so a later process finds it as it was left. Starting it sets
 * the location-updates alarm at the stationary interval.
 */
public class VisitDetector {

    /**
     * 15 × 60 × 1000 = 900,000 ms, the period of the location-updates alarm unless a stationary
     * interval is stored.
     */
    public static final long DEFAULT_INTERVAL_STATIONARY = 15 * 60 * 1000L;
    /**
     * 2 × 60 × 1000 = 120,000 ms, read through getIntervalMoving.
     */
    public static final long DEFAULT_INTERVAL_MOVING = 2 * 60 * 1000L;
    /**
     * The rest work out to 30,000, 5,000, 3,600,000, 60,000, 60,000, 120,000 and 30,000 ms, in the
     * order declared.
     */
    public static final long DEFAULT_LOC_REQUEST_EXPIRATION_MS = 30 * 1000L;
    public static final long DEFAULT_LOC_REQUEST_INTERVAL_MS = 5 * 1000L;
    public static final long DEFAULT_NO_LOCATION_RESET_TIME_MS = 60 * 60 * 1000L;
    public static final long DEFAULT_MIN_LOC_UPDATE_INTERVAL_MS = 60 * 1000L;
    public static final long DEFAULT_WIFI_RECONNECT_WAIT_TIME_MS = 60 * 1000L;
    public static final long DEFAULT_WIFI_DISCONNECT_WAIT_TIME_MS = 2 * 60 * 1000L;
    public static final long DEFAULT_ATTACH_LOCATION_TO_WIFI_WAIT_TIME_MS = 30 * 1000L;

    /**
     * setPackage makes the alarm broadcast explicit, so only receivers in this app's own package
     * get it.
     */
    public static final String ACTION_LOCATION_UPDATE = "com.talvato.android.quinoa.lib.action.LOCATION_UPDATE";
    static final String STORE = "VisitDetector";

    private final QuinoaContext quinoaContext;
    private final SharedPreferences preferences;

    /**
     * Package-private, so only classes in this package create it; every instance shares the same
     * preferences file.
     */
    VisitDetector(QuinoaContext quinoaContext) {
        this.quinoaContext = quinoaContext;
        this.preferences = quinoaContext.getSharedPreferences(STORE);
    }

    public boolean isStarted() {
        // Reads false until start is called; nothing in this class sets it back to false.
        return preferences.getBoolean("started", false);
    }

    public void start() {
        // The flag is committed before the alarm is set, so it is recorded even if scheduling
        // throws.
        preferences.edit().putBoolean("started", true).commit();
        setLocationUpdatesAlarm();
    }

    /**
     * Request code 0, an explicit package and FLAG_UPDATE_CURRENT make every call yield an equal
     * PendingIntent, so calling again replaces the repeating alarm rather than adding a second
     * one; a new stationary interval takes effect only when this runs again.
     */
    public void setLocationUpdatesAlarm() {
        long interval = getIntervalStationary();
        PendingIntent intent = PendingIntent.getBroadcast(quinoaContext.getContext(), 0,
                new Intent(ACTION_LOCATION_UPDATE).setPackage(quinoaContext.getContext().getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // With the default, the first alarm fires 900,000 ms from now and then repeats at that
        // period; RTC_WAKEUP wakes the device.
        quinoaContext.getAlarmManager().setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
                interval, intent);
    }

    /**
     * Every long setting passes through these two; getLong throws ClassCastException if the key
     * was stored under another type.
     */
    private long get(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * commit writes synchronously, so a get that follows sees the new value.
     */
    private void set(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public long getIntervalStationary() {
        return get("intervalStationary", DEFAULT_INTERVAL_STATIONARY);
    }

    public void setIntervalStationary(long value) {
        set("intervalStationary", value);
    }

    public long getIntervalMoving() {
        return get("intervalMoving", DEFAULT_INTERVAL_MOVING);
    }

    public void setIntervalMoving(long value) {
        set("intervalMoving", value);
    }

    /**
     * Stored as a long and widened to float on return, so the setter accepts only whole numbers;
     * the default is 500.
     */
    public float getMovingThreshold() {
        return get("movingThreshold", 500);
    }

    public void setMovingThreshold(long value) {
        set("movingThreshold", value);
    }

    /**
     * The same long-to-float widening applies here, with a default of 200.
     */
    public float getStoppedMovingThreshold() {
        return get("stoppedMovingThreshold", 200);
    }

    public void setStoppedMovingThreshold(long value) {
        set("stoppedMovingThreshold", value);
    }

    public long getLocRequestExpirationMs() {
        return get("locRequestExpirationMs", DEFAULT_LOC_REQUEST_EXPIRATION_MS);
    }

    public void setLocRequestExpirationMs(long value) {
        set("locRequestExpirationMs", value);
    }

    public long getLocRequestIntervalMs() {
        return get("locRequestIntervalMs", DEFAULT_LOC_REQUEST_INTERVAL_MS);
    }

    public void setLocRequestIntervalMs(long value) {
        set("locRequestIntervalMs", value);
    }

    public long getMaxAccuracyTravelM() {
        return get("maxAccuracyTravelM", 200);
    }

    public void setMaxAccuracyTravelM(long value) {
        set("maxAccuracyTravelM", value);
    }

    public long getMaxAccuracyStationaryM() {
        return get("maxAccuracyStationaryM", 200);
    }

    public void setMaxAccuracyStationaryM(long value) {
        set("maxAccuracyStationaryM", value);
    }

    /**
     * Defaults to 3000; like the other metre values, it is stored as a whole number.
     */
    public long getMinDepartureRadiusForBadAccuracyM() {
        return get("minDepartureRadiusForBadAccuracyM", 3000);
    }

    public void setMinDepartureRadiusForBadAccuracyM(long value) {
        set("minDepartureRadiusForBadAccuracyM", value);
    }

    public long getNoLocationResetTimeMs() {
        return get("noLocationResetTimeMs", DEFAULT_NO_LOCATION_RESET_TIME_MS);
    }

    public void setNoLocationResetTimeMs(long value) {
        set("noLocationResetTimeMs", value);
    }

    public long getMinLocUpdateIntervalMs() {
        return get("minLocUpdateIntervalMs", DEFAULT_MIN_LOC_UPDATE_INTERVAL_MS);
    }

    public void setMinLocUpdateIntervalMs(long value) {
        set("minLocUpdateIntervalMs", value);
    }

    /**
     * Both Wi-Fi flags read false until they are set.
     */
    public boolean isWifiDepartureEnabled() {
        return preferences.getBoolean("wifiDepartureEnabled", false);
    }

    public void setWifiDepartureEnabled(boolean value) {
        preferences.edit().putBoolean("wifiDepartureEnabled", value).commit();
    }

    public boolean isWifiArrivalEnabled() {
        return preferences.getBoolean("wifiArrivalEnabled", false);
    }

    public void setWifiArrivalEnabled(boolean value) {
        preferences.edit().putBoolean("wifiArrivalEnabled", value).commit();
    }

    public long getWifiReconnectWaitTimeMs() {
        return get("wifiReconnectWaitTimeMs", DEFAULT_WIFI_RECONNECT_WAIT_TIME_MS);
    }

    public void setWifiReconnectWaitTimeMs(long value) {
        set("wifiReconnectWaitTimeMs", value);
    }

    public long getWifiDisconnectWaitTimeMs() {
        return get("wifiDisconnectWaitTimeMs", DEFAULT_WIFI_DISCONNECT_WAIT_TIME_MS);
    }

    public void setWifiDisconnectWaitTimeMs(long value) {
        set("wifiDisconnectWaitTimeMs", value);
    }

    public long getAttachLocationToWifiWaitTimeMs() {
        return get("attachLocationToWifiWaitTimeMs", DEFAULT_ATTACH_LOCATION_TO_WIFI_WAIT_TIME_MS);
    }

    public void setAttachLocationToWifiWaitTimeMs(long value) {
        set("attachLocationToWifiWaitTimeMs", value);
    }
}
