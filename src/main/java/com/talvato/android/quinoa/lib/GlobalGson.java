/*
 * Shares one Gson instance, which is thread-safe, across the SDK; the private constructor prevents
 * others.
 */
package com.talvato.android.quinoa.lib;

import com.google.gson.Gson;

/**
 * The SDK's one Gson instance.
 */
public final class GlobalGson {

    public static final Gson INSTANCE = new Gson();

    private GlobalGson() {
    }
}
