/*
 * Immutable result of obtaining settings. ConfigFileReader builds one for a stored file, and
 * ConfigUpdate reads one for a download. The settings and isSdkActive may each be null.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.components.SensorConfigSettings;

/**
 * The outcome of getting the config settings: the status, the settings and the isSdkActive answer.
 */
public class ConfigSettingsStatusResult {

    private final ConfigSettingsStatus status;
    private final SensorConfigSettings sensorConfigSettings;
    private final Boolean isSdkActive;

    /**
     * Used where only a status is known, such as a failure: the settings and isSdkActive are both
     * left null.
     */
    public ConfigSettingsStatusResult(ConfigSettingsStatus status) {
        this(status, null, null);
    }

    public ConfigSettingsStatusResult(ConfigSettingsStatus status, SensorConfigSettings sensorConfigSettings, Boolean isSdkActive) {
        this.status = status;
        this.sensorConfigSettings = sensorConfigSettings;
        this.isSdkActive = isSdkActive;
    }

    public ConfigSettingsStatus getStatus() {
        return status;
    }

    public SensorConfigSettings getSensorConfigSettings() {
        return sensorConfigSettings;
    }

    public Boolean getIsSdkActive() {
        return isSdkActive;
    }
}
