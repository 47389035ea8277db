/*
 * Pairs a ConfigSettingsStatusResult with the notification that came with the download, and reads
 * the result through for callers such as ConfigSettingsLoader. The result must not be null,
 * because every getter except getNotification dereferences it.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;

/**
 * A finished config download: its result and the notification that came with it, if any.
 */
public class ConfigUpdate {

    private final ConfigSettingsStatusResult result;
    private final QuinoaNotification notification;

    public ConfigUpdate(ConfigSettingsStatusResult result) {
        this(result, null);
    }

    public ConfigUpdate(ConfigSettingsStatusResult result, QuinoaNotification notification) {
        this.result = result;
        this.notification = notification;
    }

    public ConfigSettingsStatus getStatus() {
        return result.getStatus();
    }

    public SensorConfigSettings getSensorConfigSettings() {
        return result.getSensorConfigSettings();
    }

    public QuinoaNotification getNotification() {
        return notification;
    }

    /**
     * Null means the answer said nothing about whether the SDK is active; isSdkActive then gives
     * false, so check this first to tell an absent flag from false.
     */
    public boolean hasSdkActiveValue() {
        return result.getIsSdkActive() != null;
    }

    public boolean isSdkActive() {
        return Boolean.TRUE.equals(result.getIsSdkActive());
    }
}
