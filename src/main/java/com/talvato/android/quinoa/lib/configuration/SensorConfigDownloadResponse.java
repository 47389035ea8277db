/*
 * Raw sensor config taken from the answer: settings maps each section name to its unparsed value,
 * and every field stays null until deserialization fills it.
 */
package com.talvato.android.quinoa.lib.configuration;

import java.util.Map;

/**
 * The sensor config in the endpoint's answer: its id, name and sections by name.
 */
public class SensorConfigDownloadResponse {

    private Integer id;
    private String name;
    private Map<String, Object> settings;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }
}
