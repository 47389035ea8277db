/*
 * An eagerly built singleton holding no state of its own.
 */
package com.talvato.android.quinoa.lib;

/**
 * The SDK's settings. The configuration endpoint comes from the system property
 * {@link #CONFIG_ENDPOINT_PROPERTY}, with a localhost default.
 */
public class QuinoaSettingsManager {

    public static final String CONFIG_ENDPOINT_PROPERTY = "quinoa.config.url";
    private static final String DEFAULT_CONFIG_ENDPOINT = "http://localhost:8080/config";
    private static final QuinoaSettingsManager INSTANCE = new QuinoaSettingsManager();

    public static QuinoaSettingsManager getInstance() {
        return INSTANCE;
    }

    public String getConfigurationEndpoint() {
        // The property is read on every call, so setting it later takes effect at once; an unset
        // property gives the default.
        return System.getProperty(CONFIG_ENDPOINT_PROPERTY, DEFAULT_CONFIG_ENDPOINT);
    }
}
