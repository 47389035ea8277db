/*
 * Base for the library's intent services. It initialises the SDK each time the service is created,
 * then for each intent runs the subclass's handleIntent only if the SDK is in the started state.
 * Failures at both stages are traced through a Tracer named by the constructor tag instead of
 * being thrown, so a failing init or handler does not crash the service.
 */
package com.talvato.android.quinoa.lib;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

/**
 * Base implementation of IntentService which provides a tracer for logging and
 * initializes the Sense360 SDK.
 */
public abstract class BaseIntentService extends IntentService {

    protected final Tracer tracer;

    public BaseIntentService(String tracerTag) {
        super(tracerTag);
        tracer = new Tracer(tracerTag);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A failed init is only traced. onHandleIntent still runs later and relies on its own
        // started check.
        try {
            initSense360();
        } catch (Exception ex) {
            tracer.traceError(ex);
        }
    }

    /**
     * Method where we initialize the SDK
     *
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    void initSense360() {
        Sense360Internal.init(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) {
                tracer.traceWarning("Intent is null. Skipping execution...");
            } else {

                // A fresh context and SdkManager are built for each intent, so the started state
                // is read anew every time. getSdkManager is a seam that tests can override.
                QuinoaContext quinoaContext = getQuinoaContext();
                SdkManager sdkManager = getSdkManager(quinoaContext);

                if (sdkManager.isSdkStarted()) {
                    handleIntent(intent);
                } else {
                    tracer.traceWarning("SDK is in stopped state but service was started. Skipping execution...");
                }
            }
        } catch (Exception ex) {
            tracer.traceError(ex);
        } catch (IncompatibleClassChangeError ex) {
            tracer.traceError(new Exception(ex));
        }
    }

    /**
     * Method invoked after checks have been performed on Sense360 SDK state.
     *
     * @param intent The intent that was passed to service.
     */
    protected abstract void handleIntent(@NonNull Intent intent);

    public QuinoaContext getQuinoaContext() {
        return new QuinoaContext(getApplicationContext());
    }

    @VisibleForTesting
    protected SdkManager getSdkManager(QuinoaContext quinoaContext) {
        return new SdkManager(quinoaContext);
    }
}
