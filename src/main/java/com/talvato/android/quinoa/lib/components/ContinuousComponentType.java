/*
 * Resolves a section name by an exact, case-sensitive match on name(); since no constants are
 * declared, every input, null included, gives null.
 */
package com.talvato.android.quinoa.lib.components;

/**
 * Config sections this SDK build knows; getByName gives null for any other name.
 */
public enum ContinuousComponentType {
    ;

    public static ContinuousComponentType getByName(String name) {
        for (ContinuousComponentType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
