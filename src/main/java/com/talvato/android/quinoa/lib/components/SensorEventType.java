/*
 * Event kinds passed to the event logger; notification receivers log NOTIFICATION_ACTION.
 */
package com.talvato.android.quinoa.lib.components;

/**
 * Kinds of events the SDK logs.
 */
public enum SensorEventType {
    SERVICE_START,
    SERVICE_DESTROY,
    LOW_MEMORY,
    TRIM_MEMORY,
    NOTIFICATION_ACTION
}
