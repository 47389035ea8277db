/*
 * Runs when the survey notification is dismissed. On the background thread its base class
 * provides, it records action code 3 against the notification id taken from the intent. It then
 * cancels the refresh alarm and clears the refresh count.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.configuration.ConfigLoader;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Handles the dismissal of the survey notification: logs it (code 3) and stops refreshing.
 */
public class CancelNotificationReceiver extends BaseNotificationReceiver {

    public CancelNotificationReceiver() {
        super("CancelNotificationReceiver");
    }

    @Override
    public void receiveAsync(Context context, @NonNull Intent intent) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        saveAndLogEventAction(quinoaContext, intent.getStringExtra(NotificationSender.EXTRA_NOTIFICATION_ID), 3);
        // Each broadcast builds its own controller, config loader and clock.
        new NotificationRefresherController(quinoaContext, new ConfigLoader(quinoaContext, new ConfigFileReader()),
                new TimeHelper()).stopRefreshing();
    }
}
