/*
 * Manages one alarm that wakes NotificationCheckerReceiver with ACTION_REFRESH, plus a refresh
 * counter kept in its own preferences store. attemptToStartRefreshing resets the counter to 0, and
 * attemptToContinueRefreshing adds one to it. Both then ask scheduleNextRefresh whether another
 * alarm is allowed. stopRefreshing cancels the alarm and wipes the counter.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigLoader;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Re-posts the shown notification on an alarm, every refreshIntervalSecs of the config's
 * notification section, at most refreshCount times; without both it does not refresh.
 */
public class NotificationRefresherController {

    private static final Tracer TRACER = new Tracer("NotificationRefresherController");
    static final String STORE = "NotificationRefresherController";
    static final String KEY_REFRESH_COUNT = "refresh_count";

    private final QuinoaContext quinoaContext;
    private final ConfigLoader configLoader;
    private final TimeHelper timeHelper;
    private final SharedPreferences preferences;

    public NotificationRefresherController(QuinoaContext quinoaContext, ConfigLoader configLoader, TimeHelper timeHelper) {
        this.quinoaContext = quinoaContext;
        this.configLoader = configLoader;
        this.timeHelper = timeHelper;
        this.preferences = quinoaContext.getSharedPreferences(STORE);
    }

    public void attemptToStartRefreshing() {
        preferences.edit().putInt(KEY_REFRESH_COUNT, 0).commit();
        scheduleNextRefresh(0);
    }

    public void attemptToContinueRefreshing() {
        int count = preferences.getInt(KEY_REFRESH_COUNT, 0) + 1;
        preferences.edit().putInt(KEY_REFRESH_COUNT, count).commit();
        scheduleNextRefresh(count);
    }

    /**
     * set replaces any earlier alarm that has an equal PendingIntent, so at most one refresh is
     * ever pending.
     */
    public void scheduleRefreshingAtTime(long timeMillis) {
        quinoaContext.getAlarmManager().set(AlarmManager.RTC_WAKEUP, timeMillis, getRefreshIntent());
    }

    public void stopRefreshing() {
        quinoaContext.getAlarmManager().cancel(getRefreshIntent());
        preferences.edit().clear().commit();
    }

    private void scheduleNextRefresh(int count) {
        long intervalSecs = configLoader.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "refreshIntervalSecs", 0L);
        int maxCount = configLoader.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, "refreshCount", 0);
        // With refreshIntervalSecs 600 and refreshCount 3, counts 0, 1 and 2 each schedule an
        // alarm ten minutes ahead and count 3 stops, giving three refreshes; a missing or
        // non-positive interval stops at once.
        if (intervalSecs <= 0 || count >= maxCount) {
            TRACER.trace("No further refresh");
            stopRefreshing();
        } else {
            // Seconds are turned into milliseconds with a long factor, so large intervals do not
            // overflow an int.
            scheduleRefreshingAtTime(timeHelper.currentTimeMillis() + intervalSecs * 1000L);
        }
    }

    private PendingIntent getRefreshIntent() {
        Intent intent = quinoaContext.createIntent(NotificationCheckerReceiver.class)
                .setAction(NotificationCheckerReceiver.ACTION_REFRESH);
        // Request code 0 together with the same component and action yields an equal PendingIntent
        // on every call, which lets cancel find the alarm set earlier.
        return PendingIntent.getBroadcast(quinoaContext.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
