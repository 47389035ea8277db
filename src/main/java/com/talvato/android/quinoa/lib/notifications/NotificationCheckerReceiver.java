/*
 * Runs when a broadcast arrives and decides whether the stored survey notification should be
 * shown. A plain intent goes to processRegularNotificationSending. That method loads the
 * notification and checks, in this order, that it is valid, that the SDK allows survey
 * notifications and that the system allows notifications. It then either postpones the work past
 * the configured restricted hours or sends the notification and starts refreshing. An
 * ACTION_REFRESH intent goes to processNotificationRefreshing, which runs the same checks except
 * the system one and posts the notification again. Every collaborator is created fresh per call
 * through package-private factory methods that tests can override.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.talvato.android.quinoa.lib.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.configuration.ConfigLoader;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.Calendar;

/**
 * Checks if notification shows should be send or refreshed
 */
public class NotificationCheckerReceiver extends BaseNotificationReceiver {

    /**
     * Also the key under which ScheduledServiceManager saves this receiver's last execution time.
     */
    public static final String TAG = "NotificationCheckerReceiver";
    private static final Tracer TRACER = new Tracer("NotificationCheckerReceiver");

    /**
     * Action used to refresh the shown notification instead of checking for a new one
     */
    static final String ACTION_REFRESH = "com.talvato.android.quinoa.lib.intent.action.REFRESH_NOTIFICATION";

    public NotificationCheckerReceiver() {
        super(TAG);
    }

    @Override
    public void receiveAsync(Context context, @NonNull Intent intent) {
        String action = intent.getAction();
        // Any other action, including null, counts as a regular check; calling equals on the
        // constant means a null action causes no exception here.
        boolean isRefreshing = ACTION_REFRESH.equals(action);
        TRACER.trace((isRefreshing ? "Refreshing" : "Checking for") + " notification");
        QuinoaContext quinoaContext = getQuinoaContext(context);
        if (isRefreshing) {
            processNotificationRefreshing(quinoaContext);
        } else {
            processRegularNotificationSending(quinoaContext);
        }
    }

    /**
     * Checks if a regular notification show should be executed
     * @param quinoaContext quinoa context
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    void processRegularNotificationSending(QuinoaContext quinoaContext) {
        // The same TimeHelper goes to the service manager, the restricted-window check and, on the
        // send branch, the refresher.
        TimeHelper timeHelper = getTimeHelper();

        ScheduledServiceManager scheduledServiceManager = getScheduledServiceManager(quinoaContext, timeHelper);
        QuinoaNotificationManager notificationManager = getQuinoaNotificationManager(quinoaContext);
        QuinoaNotification quinoaNotification = notificationManager.loadNotification();

        QuinoaNotificationValidator notificationValidator = getQuinoaNotificationValidator();
        // Each failed check logs its own action code (5, 6, then 7) and saves the execution time
        // under TAG before returning.
        if (!notificationValidator.isValidToShow(quinoaNotification)) {
            TRACER.trace("No valid notification found. Skipping execution...");
            saveAndLogEventAction(quinoaContext, quinoaNotification.getId(), 5);
            scheduledServiceManager.saveLastExecutionTime(TAG);
        } else {
            SdkManager sdkManager = getSdkManager(quinoaContext);
            if (!sdkManager.canShowSurveyNotifications()) {
                TRACER.trace("Showing survey notifications is disabled. Skipping execution...");
                saveAndLogEventAction(quinoaContext, quinoaNotification.getId(), 6);
                scheduledServiceManager.saveLastExecutionTime(TAG);
            } else if (!areNotificationsEnabled(quinoaContext)) {
                TRACER.trace("Permission denied on notifications. Skipping execution...");
                saveAndLogEventAction(quinoaContext, quinoaNotification.getId(), 7);
                scheduledServiceManager.saveLastExecutionTime(TAG);
            } else {
                ConfigLoader configLoader = getConfigLoader(quinoaContext);
                Calendar calendar = Calendar.getInstance();
                // The current time and both bounds are read on every run, so a config change takes
                // effect at the next check.
                int restrictedStartTimeHour = getRestrictedTimeHour(configLoader, "restrictedStartTimeHour");
                int restrictedEndTimeHour = getRestrictedTimeHour(configLoader, "restrictedEndTimeHour");
                // Inside the window nothing is shown and no execution time is saved; instead the
                // checker is rescheduled to fire outside the window.
                if (timeHelper.isWithinRestrictedTimeWindow(calendar, restrictedStartTimeHour, restrictedEndTimeHour)) {
                    TRACER.trace("Rescheduling notification showing because current time is within restricted time window...");
                    PeriodicServiceScheduler serviceScheduler = getPeriodicServiceScheduler(quinoaContext, configLoader, scheduledServiceManager);
                    serviceScheduler.rescheduleNotificationCheckerOutsideRestrictedTimeWindow();
                } else {
                    TRACER.trace("Sending notification");
                    NotificationSender notificationSender = getNotificationSender(quinoaContext, configLoader);
                    // Order on the send branch: post, start refreshing, broadcast
                    // NOTIFICATION_SENT, log code 1, save the execution time. The refresher starts
                    // only after a notification has actually been posted.
                    notificationSender.send(quinoaNotification);
                    NotificationRefresherController refresherController = getNotificationRefresherController(quinoaContext, configLoader, timeHelper);
                    refresherController.attemptToStartRefreshing();
                    notifyClients(quinoaContext.getContext(), "com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_SENT");
                    saveAndLogEventAction(quinoaContext, quinoaNotification.getId(), 1);
                    scheduledServiceManager.saveLastExecutionTime(TAG);
                }
            }
        }
    }

    /**
     * Checks if notifications need to be refreshed
     * @param quinoaContext quinoa context
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    void processNotificationRefreshing(QuinoaContext quinoaContext) {
        // Unlike the regular path, the skips here log no event and save no execution time, and the
        // system notification setting is not checked.
        QuinoaNotificationManager notificationManager = getQuinoaNotificationManager(quinoaContext);
        QuinoaNotification notification = notificationManager.loadNotification();

        QuinoaNotificationValidator notificationValidator = getQuinoaNotificationValidator();
        if (!notificationValidator.isValidToShow(notification)) {
            TRACER.trace("No valid notification found. Skipping execution...");
        } else {
            SdkManager sdkManager = getSdkManager(quinoaContext);
            if (!sdkManager.canShowSurveyNotifications()) {
                TRACER.trace("Refreshing survey notifications is disabled. Skipping execution...");
            } else {
                TimeHelper timeHelper = getTimeHelper();
                ConfigLoader configLoader = getConfigLoader(quinoaContext);
                NotificationRefresherController notificationRefresherController =
                        getNotificationRefresherController(quinoaContext, configLoader, timeHelper);
                Calendar calendar = Calendar.getInstance();
                int restrictedStartTimeHour = getRestrictedTimeHour(configLoader, "restrictedStartTimeHour");
                int restrictedEndTimeHour = getRestrictedTimeHour(configLoader, "restrictedEndTimeHour");
                if (timeHelper.isWithinRestrictedTimeWindow(calendar, restrictedStartTimeHour, restrictedEndTimeHour)) {
                    TRACER.trace("Rescheduling notification refreshing because current time is within restricted time window...");
                    // Asks the service manager for the next allowed fire time for the refresher's
                    // key, using the same restricted bounds, and schedules the refresh for that
                    // instant instead of posting now.
                    ScheduledServiceManager serviceScheduler = getScheduledServiceManager(quinoaContext, timeHelper);

                    long firstTriggerTimeMillis = serviceScheduler.computeFirstFireTimeInMillis(
                            "NotificationRefresherController", 0, restrictedStartTimeHour, restrictedEndTimeHour);
                    notificationRefresherController.scheduleRefreshingAtTime(firstTriggerTimeMillis);
                } else {
                    TRACER.trace("Sending notification");
                    NotificationSender notificationSender = getNotificationSender(quinoaContext, configLoader);
                    // The post reuses NotificationSender's fixed id, so it replaces the
                    // notification already shown instead of adding a second one; the refresher
                    // then decides whether another refresh follows.
                    notificationSender.send(notification);
                    notificationRefresherController.attemptToContinueRefreshing();
                    // Logged with code 4, while the first send in
                    // processRegularNotificationSending logs code 1.
                    saveAndLogEventAction(quinoaContext, notification.getId(), 4);
                }
            }
        }
    }

    /**
     * Reads one hour bound from the NOTIFICATION section of the general config, passing -1 as the
     * fallback when the key is absent.
     */
    private int getRestrictedTimeHour(ConfigLoader configLoader, String restrictedType) {
        return configLoader.getGeneralConfigValue(GeneralConfigType.NOTIFICATION, restrictedType, -1);
    }

    @VisibleForTesting
    QuinoaContext getQuinoaContext(Context context) {
        return new QuinoaContext(context);
    }

    @VisibleForTesting
    ScheduledServiceManager getScheduledServiceManager(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        return new ScheduledServiceManager(quinoaContext, timeHelper);
    }

    @VisibleForTesting
    SdkManager getSdkManager(QuinoaContext quinoaContext) {
        return new SdkManager(quinoaContext);
    }

    @VisibleForTesting
    QuinoaNotificationManager getQuinoaNotificationManager(QuinoaContext quinoaContext) {
        // Each manager gets its own new validator, separate from the one the process methods use
        // for their check.
        return new QuinoaNotificationManager(quinoaContext, getQuinoaNotificationValidator());
    }

    @VisibleForTesting
    QuinoaNotificationValidator getQuinoaNotificationValidator() {
        return new QuinoaNotificationValidator();
    }

    @VisibleForTesting
    ConfigLoader getConfigLoader(QuinoaContext quinoaContext) {
        ConfigFileReader configFileReader = new ConfigFileReader();
        return new ConfigLoader(quinoaContext, configFileReader);
    }

    @VisibleForTesting
    PeriodicServiceScheduler getPeriodicServiceScheduler(QuinoaContext quinoaContext,
                                                         ConfigLoader configLoader,
                                                         ScheduledServiceManager scheduledServiceManager) {
        // Builds the scheduler from the context's alarm and GCM network managers, the caller's
        // config loader and service manager, and a new notification manager.
        AlarmManager alarmManager = quinoaContext.getAlarmManager();
        GcmNetworkManager gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        QuinoaNotificationManager notificationManager = new QuinoaNotificationManager(quinoaContext, getQuinoaNotificationValidator());
        PeriodicServiceScheduler periodicServiceScheduler = new PeriodicServiceScheduler(
                quinoaContext, alarmManager, gcmNetworkManager, configLoader, scheduledServiceManager, notificationManager);
        return periodicServiceScheduler;
    }

    @VisibleForTesting
    NotificationSender getNotificationSender(QuinoaContext quinoaContext, ConfigLoader configLoader) {
        return new NotificationSender(quinoaContext, configLoader);
    }

    @VisibleForTesting
    NotificationRefresherController getNotificationRefresherController(QuinoaContext quinoaContext,
                                                                       ConfigLoader configLoader, TimeHelper timeHelper) {
        return new NotificationRefresherController(quinoaContext, configLoader, timeHelper);
    }

    @VisibleForTesting
    boolean areNotificationsEnabled(QuinoaContext quinoaContext) {
        // Reports the user's system-level setting for this app's notifications; the support
        // library also answers on API levels where the platform method does not exist.
        NotificationManagerCompat compat = quinoaContext.getNotificationManagerCompat();
        return compat.areNotificationsEnabled();
    }
}
