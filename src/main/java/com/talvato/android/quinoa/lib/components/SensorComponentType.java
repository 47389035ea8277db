/*
 * Matches a section name exactly and case-sensitively against the constants; none are declared, so
 * getByName always returns null.
 */
package com.talvato.android.quinoa.lib.components;

/**
 * Config sections this SDK build knows; getByName gives null for any other name.
 */
public enum SensorComponentType {
    ;

    public static SensorComponentType getByName(String name) {
        for (SensorComponentType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
