/*
 * getByName matches name() exactly, so "visit_detector" gives null; these same names serve as the
 * general-section keys in SensorConfigSettings.
 */
package com.talvato.android.quinoa.lib.configuration;

/**
 * General config sections; getByName gives null for any other name.
 */
public enum GeneralConfigType {
    VISIT_DETECTOR,
    NOTIFICATION;

    public static GeneralConfigType getByName(String name) {
        for (GeneralConfigType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
