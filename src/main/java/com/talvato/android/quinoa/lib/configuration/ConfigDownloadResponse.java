/*
 * Nothing in this class assigns the fields, so each getter returns null until a deserializer fills
 * them from the answer.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;

/**
 * The config endpoint's answer.
 */
public class ConfigDownloadResponse {

    /**
     * Boxed so that an answer without the flag stays null, which is kept apart from false.
     */
    private Boolean isSdkActive;
    private QuinoaNotification notification;
    private SensorConfigDownloadResponse sensorConfig;

    public Boolean getIsSdkActive() {
        return isSdkActive;
    }

    public QuinoaNotification getNotification() {
        return notification;
    }

    public SensorConfigDownloadResponse getSensorConfigDownloadResponse() {
        return sensorConfig;
    }
}
