/*
 * getUserId is called only for its effect; the returned id is dropped.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;

/**
 * Initializes the SDK for the host app: the SDK's anonymous user exists from then on.
 */
public class Sense360Internal {

    public static void init(Context context) {
        new UserDataManager(new QuinoaContext(context)).getUserId();
    }
}
