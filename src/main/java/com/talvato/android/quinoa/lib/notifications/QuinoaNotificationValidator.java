/*
 * Both checks are pure and null-safe; isValidToShow runs isValid first, so null is rejected before
 * any field is read.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.text.TextUtils;

/**
 * Decides whether a notification can be kept (a title, a text and an http(s) survey url) and
 * whether a stored one can be shown (also an id and a positive interval).
 */
public class QuinoaNotificationValidator {

    public boolean isValid(QuinoaNotification notification) {
        return notification != null
                && !TextUtils.isEmpty(notification.getTitle())
                && !TextUtils.isEmpty(notification.getText())
                && notification.getUrl() != null && notification.getUrl().matches("(?i)https?://.+");
    }

    public boolean isValidToShow(QuinoaNotification notification) {
        return isValid(notification) && !TextUtils.isEmpty(notification.getId())
                && notification.getInterval() != null && notification.getInterval() > 0;
    }
}
