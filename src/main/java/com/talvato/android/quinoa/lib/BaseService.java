/*
 * Turns the Service lifecycle into abstract hooks. Because onCreate sets quinoaContext before
 * calling create(), every hook may use it; before onCreate it is null.
 */
package com.talvato.android.quinoa.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the SDK's started services: a tracer and the QuinoaContext, and the lifecycle handed on
 * to create, startCommand, destroy, lowMemory and trimMemory.
 */
public abstract class BaseService extends Service {

    protected final Tracer tracer = new Tracer(getClass().getSimpleName());
    protected QuinoaContext quinoaContext;

    public abstract void create();

    public abstract void startCommand(Intent intent, int flags, int startId);

    public abstract void destroy();

    public abstract void lowMemory();

    public abstract void trimMemory(int level);

    @Override
    public void onCreate() {
        super.onCreate();
        // Must stay ahead of create(), which may read quinoaContext.
        quinoaContext = new QuinoaContext(getApplicationContext());
        create();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startCommand(intent, flags, startId);
        // Whatever startCommand does, the system is told not to recreate the service after killing
        // it unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // destroy() runs before super.onDestroy(), while the service is still fully alive.
        destroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        trimMemory(level);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only through start intents.
        return null;
    }
}
