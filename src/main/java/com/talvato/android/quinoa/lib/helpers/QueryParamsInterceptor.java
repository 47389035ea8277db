/*
 * Adds the stored user id, app id, app version code, Android API level, device model and SDK
 * version name as query parameters to every outgoing OkHttp request. It then logs the rewritten
 * URL and passes the new request down the chain. All values are read once in the constructor, so a
 * later change to the user id needs a new interceptor.
 */
package com.talvato.android.quinoa.lib.helpers;

import android.os.Build;

import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Appends user, app and device data as query parameters to each request
 */
public class QueryParamsInterceptor implements Interceptor {

    private static final Tracer TRACER = new Tracer("QueryParamsInterceptor");

    private String appId;
    private String userId;
    private int appVersionCode;
    private int androidVersion;
    private String deviceModel;
    private String sdkVersion;

    /**
     * Captures every value at construction: the device fields come from android.os.Build and the
     * SDK version from this library's BuildConfig.
     */
    public QueryParamsInterceptor(QuinoaContext quinoaContext, String userId) {
        this.appId = quinoaContext.getAppId();
        this.userId = userId;
        this.appVersionCode = quinoaContext.getAppVersionCode();
        this.androidVersion = Build.VERSION.SDK_INT;
        this.deviceModel = Build.MODEL;
        this.sdkVersion = BuildConfig.VERSION_NAME;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // addQueryParameter appends rather than replaces, so a request that already carries
        // user_id ends up with two of them; existing parameters are kept.
        HttpUrl httpUrl = chain.request().url().newBuilder()
                .addQueryParameter("user_id", userId)
                .addQueryParameter("app_id", appId)
                .addQueryParameter("v", String.valueOf(appVersionCode))
                .addQueryParameter("a", String.valueOf(androidVersion))
                .addQueryParameter("m", deviceModel)
                .addQueryParameter("sdkv", sdkVersion)
                .build();

        TRACER.trace("Executing request: " + httpUrl);
        Request newRequest = chain.request().newBuilder()
                .url(httpUrl)
                .build();
        return chain.proceed(newRequest);
    }
}
