/*
 * OkHttp interceptor that adds three boolean query parameters to each outgoing request's URL and
 * then passes the request down the chain. The Play services state and the SDK-started state are
 * read anew for each request. The permanent-stop flag is fixed when the interceptor is built.
 */
package com.talvato.android.quinoa.lib.helpers;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.SdkManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Appends the device's SDK state as query parameters: whether Google Play services are installed,
 * whether the SDK is started, and whether the user opted out for good.
 */
public class DeviceInfoParamsInterceptor implements Interceptor {

    private final DeviceServices deviceServices;
    private final SdkManager sdkManager;
    private final boolean isPermanentlyStopped;

    public DeviceInfoParamsInterceptor(DeviceServices deviceServices, SdkManager sdkManager, boolean isPermanentlyStopped) {
        this.deviceServices = deviceServices;
        this.sdkManager = sdkManager;
        this.isPermanentlyStopped = isPermanentlyStopped;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The parameters go after any existing ones, so a query of ?v=2 becomes
        // ?v=2&gps=true&started=false&stopped=false.
        HttpUrl url = chain.request().url().newBuilder()
                .addQueryParameter("gps", String.valueOf(deviceServices.isPlayServicesInstalled()))
                .addQueryParameter("started", String.valueOf(sdkManager.isSdkStarted()))
                .addQueryParameter("stopped", String.valueOf(isPermanentlyStopped))
                .build();
        // The rebuilt request keeps the original method, headers and body; only the URL changes.
        return chain.proceed(chain.request().newBuilder().url(url).build());
    }
}
