/*
 * Checked exception that carries only a message saying what in a configuration cannot be used.
 */
package com.talvato.android.quinoa.lib.components;

/**
 * A configuration, or part of one, that the SDK cannot use.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
