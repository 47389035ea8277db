/*
 * Checked exception with only a message, giving the reason a config answer was rejected.
 */
package com.talvato.android.quinoa.lib.configuration;

/**
 * A config answer the SDK cannot use.
 */
public class ConfigDownloadException extends Exception {

    public ConfigDownloadException(String message) {
        super(message);
    }
}
