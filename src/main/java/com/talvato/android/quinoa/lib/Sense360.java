/*
 * Reads the opt-out flag from its own private store; a device where it was never written reads
 * false.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;

/**
 * The SDK's public facade.
 */
public class Sense360 {

    static final String STORE = "Sense360";
    static final String KEY_USER_OPTED_OUT = "user_opted_out";

    /**
     * Whether the user opted out of data collection for good.
     */
    public static boolean isUserOptedOut(Context context) {
        return new QuinoaContext(context).getSharedPreferences(STORE).getBoolean(KEY_USER_OPTED_OUT, false);
    }
}
