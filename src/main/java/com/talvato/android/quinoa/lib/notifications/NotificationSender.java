/*
 * Turns a QuinoaNotification into an Android notification and posts it under one fixed id, so each
 * send replaces the notification this class posted before. A tap fires a one-shot broadcast to
 * ClickNotificationReceiver carrying the notification id, survey URL and redirect handler. A
 * dismissal fires one to CancelNotificationReceiver carrying the id. The alert defaults passed to
 * setDefaults come from the alertTypeStr entry in the notification config.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.NotificationCompat;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigLoader;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

/**
 * Create and sends the Sense360 notifications
 */
class NotificationSender {

    /**
     * Used by every send and every refresh, so at most one notification from this class is on
     * screen at a time.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    static final int NOTIFICATION_ID = 999;
    /**
     * ClickNotificationReceiver reads these keys, and compares the handler value against the
     * constants below to decide whether a tap opens the browser itself.
     */
    static final String EXTRA_SURVEY_URL = "extra_survey_url";
    static final String EXTRA_NOTIFICATION_ID = "extra_notification_id";
    static final String EXTRA_REDIRECT_HANDLER = "extra_redirect_handler";
    static final String SENSE360_REDIRECT_HANDLER = "sense360";
    static final String APP_REDIRECT_HANDLER = "app";

    private QuinoaContext quinoaContext;
    private ConfigLoader configLoader;

    NotificationSender(QuinoaContext quinoaContext, ConfigLoader configLoader) {
        this.quinoaContext = quinoaContext;
        this.configLoader = configLoader;
    }

    /**
     * Build and send the notification through the Android framework
     * @param quinoaNotification notification to display
     */
    void send(QuinoaNotification quinoaNotification) {
        Notification notification = buildNotification(quinoaNotification);
        NotificationManager notificationManager = (NotificationManager) quinoaContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling notify with an id that is already shown updates that notification in place.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Build the notification
     * @param quinoaNotification notification to display
     */
    private Notification buildNotification(QuinoaNotification quinoaNotification) {
        NotificationCompat.Builder builder = quinoaContext.createNotificationBuilder();
        // The host application's icon from ApplicationInfo serves as the small icon.
        builder.setSmallIcon(quinoaContext.getApplicationInfo().icon);
        builder.setTicker(quinoaNotification.getTicker());
        builder.setContentTitle(quinoaNotification.getTitle());
        builder.setContentText(quinoaNotification.getText());
        // Auto-cancel removes the notification from the shade once it is tapped.
        builder.setAutoCancel(true);
        builder.setDefaults(getNotificationDefaults());

        Context context = quinoaContext.getContext();
        PendingIntent clickIntent = buildClickIntent(context, quinoaNotification);
        builder.setContentIntent(clickIntent);

        PendingIntent cancelIntent = buildCancelIntent(context, quinoaNotification);
        builder.setDeleteIntent(cancelIntent);

        Notification notification = builder.build();

        return notification;
    }

    /**
     * Build the click action on the notification
     * @param context app context
     * @param quinoaNotification notification to display
     */
    private PendingIntent buildClickIntent(Context context, QuinoaNotification quinoaNotification) {
        // The click and cancel intents both use request code 0, but they target different receiver
        // classes, so Android keeps them as separate PendingIntents. FLAG_ONE_SHOT lets each be
        // sent only once.
        Intent clickIntent = new Intent(context, ClickNotificationReceiver.class)
                .putExtra(EXTRA_NOTIFICATION_ID, quinoaNotification.getId())
                .putExtra(EXTRA_SURVEY_URL, quinoaNotification.getUrl())
                .putExtra(EXTRA_REDIRECT_HANDLER, quinoaNotification.getRedirectHandler());

        //PendingIntent.FLAG_UPDATE_CURRENT needed to update the intent extras
        return PendingIntent.getBroadcast(context, 0, clickIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Build the dismiss action on the notification
     * @param context app context
     * @param quinoaNotification notification to display
     */
    private PendingIntent buildCancelIntent(Context context, QuinoaNotification quinoaNotification) {
        // Carries only the notification id, and is one-shot like the click intent.
        Intent cancelIntent = new Intent(context, CancelNotificationReceiver.class)
                .putExtra(EXTRA_NOTIFICATION_ID, quinoaNotification.getId());

        //PendingIntent.FLAG_UPDATE_CURRENT needed to update the intent extras
        return PendingIntent.getBroadcast(context, 0, cancelIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Reads the android notification defaults from the configuration.
     */
    int getNotificationDefaults() {
        // A missing alertTypeStr arrives as an empty string; NotificationAlertType.fromName turns
        // the name into a type whose getDefaults gives the flag set passed to setDefaults.
        String alertTypeName = configLoader.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "alertTypeStr", "");
        NotificationAlertType alertType = NotificationAlertType.fromName(alertTypeName);
        return alertType.getDefaults();
    }
}
