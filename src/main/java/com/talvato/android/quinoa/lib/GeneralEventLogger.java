/*
 * An enum with one constant, so one shared logger formats every event line.
 */
package com.talvato.android.quinoa.lib;

import com.talvato.android.quinoa.lib.components.SensorEventType;

import java.util.Collections;
import java.util.Map;

/**
 * Logs the SDK's general events, without a location, through the Tracer.
 */
public enum GeneralEventLogger {
    INSTANCE;

    private static final Tracer TRACER = new Tracer("GeneralEventLogger");

    public void logNoLoc(SensorEventType eventType, Class<?> source, String method) {
        // The empty map prints as "{}" at the end of the line.
        logNoLoc(eventType, source, method, Collections.<String, String>emptyMap());
    }

    public void logNoLoc(SensorEventType eventType, Class<?> source, String method, Map<String, String> values) {
        // source must not be null, since its simple name is read; the map prints through its
        // toString.
        TRACER.traceProductionDebugLog(eventType + " from " + source.getSimpleName() + "." + method + " " + values);
    }
}
