/*
 * Outcome of obtaining config settings; ConfigSettingsLoader stores settings only on
 * DOWNLOAD_SUCCESS.
 */
package com.talvato.android.quinoa.lib.configuration;

/**
 * How getting the config settings ended.
 */
public enum ConfigSettingsStatus {
    DOWNLOAD_SUCCESS,
    DOWNLOAD_FAILURE
}
