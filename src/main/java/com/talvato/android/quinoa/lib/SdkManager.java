/*
 * Keeps the SDK's flags as booleans in one private store, each write committed synchronously, and
 * chooses a default per key when it is unset.
 */
package com.talvato.android.quinoa.lib;

import android.content.SharedPreferences;

/**
 * The SDK's state: the backend's isSdkActive answer, whether the SDK is started (RestartReceiver
 * sets it; started until a stop), and the debug and survey-notification flags.
 */
public class SdkManager {

    static final String STORE = "SdkManager";
    static final String KEY_SDK_ACTIVE = "sdk_active";
    static final String KEY_SDK_STARTED = "sdk_started";
    static final String KEY_DEBUG_MODE = "debug_mode";
    static final String KEY_SURVEY_NOTIFICATIONS = "survey_notifications";

    private final SharedPreferences preferences;

    public SdkManager(QuinoaContext quinoaContext) {
        preferences = quinoaContext.getSharedPreferences(STORE);
    }

    /**
     * A null answer forgets the stored one.
     */
    public void setSdkActive(Boolean isSdkActive) {
        if (isSdkActive == null) {
            // Removing the key makes later reads fall back to their default, which storing false
            // would not.
            preferences.edit().remove(KEY_SDK_ACTIVE).commit();
        } else {
            preferences.edit().putBoolean(KEY_SDK_ACTIVE, isSdkActive).commit();
        }
    }

    public boolean isSdkStarted() {
        // Unset reads as true, so a fresh install counts as started.
        return preferences.getBoolean(KEY_SDK_STARTED, true);
    }

    public void setSdkStarted(boolean started) {
        preferences.edit().putBoolean(KEY_SDK_STARTED, started).commit();
    }

    public boolean isInDebugMode() {
        // Unset reads as false, and no setter here writes this key.
        return preferences.getBoolean(KEY_DEBUG_MODE, false);
    }

    public boolean canShowSurveyNotifications() {
        // Unset reads as true until something stores false.
        return preferences.getBoolean(KEY_SURVEY_NOTIFICATIONS, true);
    }
}
