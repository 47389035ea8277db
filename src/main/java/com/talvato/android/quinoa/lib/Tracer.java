/*
 * Wraps android.util.Log with one tag per instance, using debug, warning, error and info levels.
 */
package com.talvato.android.quinoa.lib;

import android.util.Log;

/**
 * Logs the SDK's traces under a tag. Plain traces go out only while tracing is enabled; warnings,
 * errors and production debug lines always do.
 */
public class Tracer {

    /**
     * Being static, one switch governs every Tracer; volatile makes a change visible to all
     * threads, and it is false until set.
     */
    private static volatile boolean enabled;

    private final String tag;

    public Tracer(String tag) {
        this.tag = tag;
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public void trace(String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public void traceWarning(String message) {
        Log.w(tag, message);
    }

    public void traceError(Throwable error) {
        // String.valueOf turns a null message into "null", but a null error still throws on
        // getMessage.
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }

    public void traceProductionDebugLog(String message) {
        Log.i(tag, message);
    }
}
