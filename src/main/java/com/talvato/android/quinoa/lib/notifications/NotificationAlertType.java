/*
 * Maps the config's alert name, ignoring case, to a value for Notification.defaults: "Sound" gives
 * SOUND with DEFAULT_SOUND, while null or an unknown name gives NONE, whose 0 applies no defaults.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;

/**
 * How a notification alerts, named by the config's alertTypeStr; an unknown name alerts silently.
 */
public enum NotificationAlertType {
    NONE(0),
    SOUND(Notification.DEFAULT_SOUND),
    VIBRATE(Notification.DEFAULT_VIBRATE),
    ALL(Notification.DEFAULT_ALL);

    private final int defaults;

    NotificationAlertType(int defaults) {
        this.defaults = defaults;
    }

    public int getDefaults() {
        return defaults;
    }

    public static NotificationAlertType fromName(String name) {
        for (NotificationAlertType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return NONE;
    }
}
