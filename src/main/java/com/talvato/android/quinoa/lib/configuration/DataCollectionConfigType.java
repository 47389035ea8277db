/*
 * Resolves a section name by an exact, case-sensitive match on name(); since no constants are
 * declared, getByName returns null for every input.
 */
package com.talvato.android.quinoa.lib.configuration;

/**
 * Data collection config sections this SDK build knows; getByName gives null for any other name.
 */
public enum DataCollectionConfigType {
    ;

    public static DataCollectionConfigType getByName(String name) {
        for (DataCollectionConfigType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
