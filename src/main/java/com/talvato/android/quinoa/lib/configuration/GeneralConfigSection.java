/*
 * Wraps one section's raw map with typed readers; getValue returns whatever was stored, leaving
 * ConfigLoader to convert it.
 */
package com.talvato.android.quinoa.lib.configuration;

import java.util.Map;

/**
 * One general config section: its values by key. Numbers may arrive as any Number (Gson gives
 * Doubles).
 */
public class GeneralConfigSection {

    private final GeneralConfigType type;
    private final Map<String, Object> values;

    public GeneralConfigSection(GeneralConfigType type, Map<String, Object> values) {
        this.type = type;
        this.values = values;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * Any Number is truncated toward zero, so 600.7 gives 600; a missing key or a value that is
     * not a number gives null.
     */
    public Long getLongValue(String key) {
        Object value = values.get(key);
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }

    /**
     * Only a real Boolean passes; the string "true" gives null.
     */
    public Boolean getBooleanValue(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }
}
