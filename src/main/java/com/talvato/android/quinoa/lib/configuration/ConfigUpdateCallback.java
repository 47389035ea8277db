/*
 * Listener that receives the ConfigUpdate of each finished config download.
 */
package com.talvato.android.quinoa.lib.configuration;

/**
 * Hears each finished config download.
 */
public interface ConfigUpdateCallback {

    void statusChanged(ConfigUpdate update);
}
