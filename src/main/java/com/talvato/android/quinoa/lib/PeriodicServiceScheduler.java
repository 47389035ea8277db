/*
 * Registers the SDK's recurring work. enableAll hands two periodic tasks to GcmNetworkManager,
 * both run by ConfigDownloadService and told apart by tag, then sets a repeating RTC_WAKEUP alarm
 * that broadcasts to NotificationCheckerReceiver. The alarm's interval comes from the notification
 * manager and its first firing from ScheduledServiceManager, which reads the checker's last run
 * time and shifts the result out of the restricted hours held in the notification config.
 * Scheduling again replaces the earlier alarm, because the same PendingIntent is rebuilt each
 * time.
 */
package com.talvato.android.quinoa.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.configuration.ConfigLoader;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.notifications.NotificationCheckerReceiver;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;

/**
 * Schedules the SDK's periodic work: the config download and the device-info check through the
 * job scheduler, and the notification checker through an alarm at the notification's interval.
 */
public class PeriodicServiceScheduler {

    private static final Tracer TRACER = new Tracer("PeriodicServiceScheduler");

    private final QuinoaContext quinoaContext;
    private final AlarmManager alarmManager;
    private final GcmNetworkManager gcmNetworkManager;
    private final ConfigLoader configLoader;
    private final ScheduledServiceManager scheduledServiceManager;
    private final QuinoaNotificationManager notificationManager;

    public PeriodicServiceScheduler(QuinoaContext quinoaContext, AlarmManager alarmManager,
                                    GcmNetworkManager gcmNetworkManager, ConfigLoader configLoader,
                                    ScheduledServiceManager scheduledServiceManager,
                                    QuinoaNotificationManager notificationManager) {
        this.quinoaContext = quinoaContext;
        this.alarmManager = alarmManager;
        this.gcmNetworkManager = gcmNetworkManager;
        this.configLoader = configLoader;
        this.scheduledServiceManager = scheduledServiceManager;
        this.notificationManager = notificationManager;
    }

    public void enableAll() {
        TRACER.trace("Scheduling periodic tasks");
        // Periods are in seconds, as PeriodicTask expects; the tag is what the service receives to
        // tell this job from the device-info job.
        gcmNetworkManager.schedule(new PeriodicTask.Builder()
                .setService(ConfigDownloadService.class)
                .setTag(ConfigDownloadService.TAG)
                .setPeriod(BuildConfig.DEFAULT_CONFIG_UPDATE_INTERVAL_SECS)
                .build());
        gcmNetworkManager.schedule(new PeriodicTask.Builder()
                .setService(ConfigDownloadService.class)
                .setTag(ConfigDownloadService.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG)
                .setPeriod(BuildConfig.DEFAULT_USER_ID_GUARD_INTERVAL_SECS)
                .build());
        // true makes the first alarm wait one full interval after the checker's last recorded run.
        scheduleNotificationChecker(true);
    }

    /**
     * Moves the checker's next run to the end of the restricted hours, keeping its interval.
     */
    public void rescheduleNotificationCheckerOutsideRestrictedTimeWindow() {
        // With no interval added, the first firing is the later of now and the last run, pushed to
        // the end of the restricted hours if it falls inside them.
        scheduleNotificationChecker(false);
    }

    /**
     * Sets the checker's repeating alarm at the notification's interval, first firing one interval
     * after its last run (or now) and outside the restricted hours.
     */
    private void scheduleNotificationChecker(boolean afterInterval) {
        // The BuildConfig value is passed as the fallback seconds; the long multiplier keeps the
        // product in long, so 3600 seconds become 3,600,000 ms.
        long intervalMillis = notificationManager.getInterval(BuildConfig.NOTIFICATION_CHECKER_INTERVAL_SECS) * 1000L;
        // Example: with a 3,600,000 ms interval and a last run at time T, afterInterval gives
        // max(now, T + 3,600,000); a checker that never ran has last run 0, so the result is now.
        long fireTime = scheduledServiceManager.computeFirstFireTimeInMillis(NotificationCheckerReceiver.TAG,
                afterInterval ? intervalMillis : 0,
                getRestrictedHour("restrictedStartTimeHour"), getRestrictedHour("restrictedEndTimeHour"));
        // Inexact repeating lets the system batch the alarm, so firings may drift from fireTime
        // and the interval; RTC_WAKEUP wakes the device to deliver it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, fireTime, intervalMillis, getNotificationCheckerIntent());
    }

    private int getRestrictedHour(String key) {
        // -1 is passed as the fallback hour for a key the config does not hold.
        return configLoader.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, key, -1);
    }

    private PendingIntent getNotificationCheckerIntent() {
        Intent intent = quinoaContext.createIntent(NotificationCheckerReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // updating its extras, so setInexactRepeating replaces the previous alarm instead of
        // adding a second one.
        return PendingIntent.getBroadcast(quinoaContext.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
