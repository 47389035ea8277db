/*
 * Keeps one anonymous user id in the "UserDataManager" preferences file, so every later call, in
 * this process or a later one, returns that same id.
 */
package com.talvato.android.quinoa.lib;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's user: an anonymous id, created and stored on the first getUserId().
 */
public class UserDataManager {

    static final String STORE = "UserDataManager";
    static final String KEY_USER_ID = "user_id";

    private final SharedPreferences preferences;

    public UserDataManager(QuinoaContext quinoaContext) {
        preferences = quinoaContext.getSharedPreferences(STORE);
    }

    public boolean hasUserId() {
        return preferences.contains(KEY_USER_ID);
    }

    /**
     * The new random UUID is committed synchronously, so the read below finds it; later calls
     * return the same 36-character string.
     */
    public String getUserId() {
        if (!hasUserId()) {
            preferences.edit().putString(KEY_USER_ID, UUID.randomUUID().toString()).commit();
        }
        return preferences.getString(KEY_USER_ID, null);
    }
}
