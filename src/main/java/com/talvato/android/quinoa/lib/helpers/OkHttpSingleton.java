/*
 * One eagerly created OkHttpClient with 30-second connect and read timeouts, shared across the
 * process through getInstance.
 */
package com.talvato.android.quinoa.lib.helpers;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The SDK's shared HTTP client; per-request clients derive from it.
 */
public class OkHttpSingleton {

    private static final OkHttpSingleton INSTANCE = new OkHttpSingleton();

    /**
     * Clients derived from this one with newBuilder share its connection pool and dispatcher while
     * overriding settings such as interceptors.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static OkHttpSingleton getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
