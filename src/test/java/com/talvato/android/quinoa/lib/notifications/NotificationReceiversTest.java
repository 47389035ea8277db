/*
 * Tests the notification flow under Robolectric. setUp stores a config whose NOTIFICATION section
 * asks for vibrate alerts, a 600-second refresh interval and a refresh count of 1, and saves one
 * notification, n-1, for the checker to post. Tests fire NotificationCheckerReceiver either as a
 * broadcast or by calling receiveAsync directly. They then read back the posted notification, the
 * alarms set and the last action code the receivers store in BaseNotificationReceiver's
 * preferences. Expected codes are 1 for a post, 2 for a click, 3 for a dismissal, 4 for a refresh
 * repost and 5 to 7 for the three skips.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.c25k.reboot.Host;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.UserDataManager;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.configuration.ConfigFileWriter;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification checker fired as its alarm fires it, and the click and dismiss receivers
 * fired by the posted notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {

    private Host host;
    private QuinoaContext quinoa;
    private NotificationManager notifications;
    /**
     * Kept as a field so that restrictNow can add the restricted hours and write the whole section
     * again through storeConfig.
     */
    private final Map<String, Object> notificationSection = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        quinoa = new QuinoaContext(host.app);
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationSection.put("alertTypeStr", "vibrate");
        notificationSection.put("refreshIntervalSecs", 600.0);
        notificationSection.put("refreshCount", 1.0);
        storeConfig();
        new QuinoaNotificationManager(quinoa, new QuinoaNotificationValidator()).saveNotification(new QuinoaNotification(
                "n-1", "Survey", "Two minutes", "New survey", "https://survey.example/s", 3600L, null));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private void storeConfig() throws Exception {
        SensorConfigSettings settings = new SensorConfigSettings(1, "test");
        settings.addGeneralSection(GeneralConfigType.NOTIFICATION, notificationSection);
        new ConfigFileWriter().write(ConfigDownloadService.getConfigFilePath(quinoa), settings);
    }

    /** Restricted hours from one hour before now to one after. */
    private void restrictNow() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Adding 23 goes back one hour and wraps 0 to 23, and adding 1 wraps 23 to 0; at 23:40,
        // for example, the window is 22 to 0 and crosses midnight, which
        // theRestrictedWindowMayCrossMidnight shows is supported.
        notificationSection.put("restrictedStartTimeHour", (double) ((hour + 23) % 24));
        notificationSection.put("restrictedEndTimeHour", (double) ((hour + 1) % 24));
        storeConfig();
    }

    /**
     * Calls receiveAsync directly, with null for a plain check or ACTION_REFRESH for a refresh;
     * the tests read its effects right after the call, without waiting as the broadcast paths do.
     */
    private void check(String action) {
        new NotificationCheckerReceiver().receiveAsync(host.app, new Intent().setAction(action));
    }

    /**
     * -1 when no receiver has stored an action yet.
     */
    private int lastAction() {
        return quinoa.getSharedPreferences(BaseNotificationReceiver.ACTIONS_STORE).getInt(BaseNotificationReceiver.KEY_LAST_ACTION, -1);
    }

    /**
     * Only alarms aimed at NotificationCheckerReceiver count. They are matched on action with
     * Objects.equals, so null finds the plain check alarm and ACTION_REFRESH the refresh one; null
     * when none matches.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(quinoa.getAlarmManager()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(NotificationCheckerReceiver.class.getName())
                    && java.util.Objects.equals(action, intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private Notification posted() {
        return shadowOf(notifications).getNotification(NotificationSender.NOTIFICATION_ID);
    }

    @Test
    public void theCheckerPostsTheNotificationAndStartsRefreshing() throws Exception {
        host.app.sendBroadcast(new Intent(host.app, NotificationCheckerReceiver.class));
        host.lastBroadcast(null, 0);
        // The checker's work is awaited through its stored action reaching 1, the post code,
        // before the notification is read.
        Host.await(() -> lastAction() == 1);
        Notification notification = posted();
        assertEquals("Survey", shadowOf(notification).getContentTitle());
        assertEquals("Two minutes", shadowOf(notification).getContentText());
        assertEquals("New survey", notification.tickerText);
        // vibrate from the config's alertTypeStr becomes DEFAULT_VIBRATE.
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults);
        assertEquals(host.app.getApplicationInfo().icon, notification.icon);
        // Tapping and dismissing go to ClickNotificationReceiver and CancelNotificationReceiver,
        // which the click and dismissal tests fire through these intents.
        assertEquals(ClickNotificationReceiver.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(CancelNotificationReceiver.class.getName(),
                shadowOf(notification.deleteIntent).getSavedIntent().getComponent().getClassName());
        // Posting also broadcasts NOTIFICATION_SENT, records the checker in
        // ScheduledServiceManager and sets the refresh alarm.
        assertNotNull(host.lastBroadcast("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_SENT", 0));
        assertTrue(quinoa.getSharedPreferences("ScheduledServiceManager").contains(NotificationCheckerReceiver.TAG));
        assertNotNull(alarm(NotificationCheckerReceiver.ACTION_REFRESH));
    }

    @Test
    public void eachSkipLogsItsCode() throws Exception {
        // survey_notifications false in the SdkManager preferences gives 6, and once those
        // preferences are cleared, platform notifications being disabled gives 7. The third call
        // still has notifications disabled but gets 5 for the missing notification, so that check
        // comes first. Nothing is posted in any case.
        quinoa.getSharedPreferences("SdkManager").edit().putBoolean("survey_notifications", false).commit();
        check(null);
        assertEquals(6, lastAction());
        quinoa.getSharedPreferences("SdkManager").edit().clear().commit();
        shadowOf(notifications).setNotificationsEnabled(false);
        check(null);
        assertEquals(7, lastAction());
        new QuinoaNotificationManager(quinoa, new QuinoaNotificationValidator()).saveNotification(null);
        check(null);
        assertEquals(5, lastAction());
        assertNull(posted());
    }

    @Test
    public void insideTheRestrictedHoursTheCheckerWaitsForTheirEnd() throws Exception {
        // Inside the window nothing is posted and no action is stored. Instead the plain check
        // alarm is set for the window's end on the hour: at 14:20 the end hour is 15 and the alarm
        // is set for 15:00.
        restrictNow();
        check(null);
        assertNull(posted());
        assertEquals(-1, lastAction());
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(alarm(null).triggerAtTime);
        assertEquals((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, end.get(Calendar.MINUTE));
    }

    @Test
    public void theRestrictedWindowMayCrossMidnight() {
        TimeHelper timeHelper = new TimeHelper();
        Calendar time = Calendar.getInstance();
        // 22 to 6 crosses midnight: 23 and 3 fall inside while 6 and 12 do not, so the end hour is
        // exclusive. A plain 9 to 17 window holds 12, but a start hour of -1 does not.
        for (int[] hourAndInside : new int[][]{{23, 1}, {3, 1}, {6, 0}, {12, 0}}) {
            time.set(Calendar.HOUR_OF_DAY, hourAndInside[0]);
            assertEquals(hourAndInside[1] == 1, timeHelper.isWithinRestrictedTimeWindow(time, 22, 6));
        }
        time.set(Calendar.HOUR_OF_DAY, 12);
        assertTrue(timeHelper.isWithinRestrictedTimeWindow(time, 9, 17));
        assertFalse(timeHelper.isWithinRestrictedTimeWindow(time, -1, 17));
    }

    @Test
    public void refreshingRepostsUntilItsCountIsReached() throws Exception {
        // The first check posts the notification and sets the refresh alarm. After the
        // notification is cancelled, a refresh posts it again with code 4 and, with refreshCount
        // at 1, sets no further refresh alarm.
        check(null);
        notifications.cancelAll();
        check(NotificationCheckerReceiver.ACTION_REFRESH);
        assertNotNull(posted());
        assertEquals(4, lastAction());
        assertNull(alarm(NotificationCheckerReceiver.ACTION_REFRESH));

        // A refresh inside the restricted hours leaves a refresh alarm set again.
        restrictNow();
        check(NotificationCheckerReceiver.ACTION_REFRESH);
        assertNotNull(alarm(NotificationCheckerReceiver.ACTION_REFRESH));
    }

    @Test
    public void aClickOpensTheSurveyAndStopsRefreshing() throws Exception {
        check(null);
        // Sending the content intent delivers the click, which stores code 2. The opened URL is
        // the saved one with user_id, app_id and p=2 appended, the same URL goes out as survey_url
        // in NOTIFICATION_CLICKED, and the refresh alarm is gone.
        posted().contentIntent.send();
        host.lastBroadcast(null, 0);
        Host.await(() -> lastAction() == 2);
        String userId = new UserDataManager(quinoa).getUserId();
        String url = "https://survey.example/s?user_id=" + userId + "&app_id=com.c25k.reboot&p=2";
        assertEquals(url, shadowOf(host.app).getNextStartedActivity().getDataString());
        assertEquals(url, host.lastBroadcast("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CLICKED", 0)
                .getStringExtra("survey_url"));
        assertNull(alarm(NotificationCheckerReceiver.ACTION_REFRESH));

        // With APP_REDIRECT_HANDLER as the redirect handler, the receiver starts no activity and
        // only broadcasts NOTIFICATION_CLICKED.
        new ClickNotificationReceiver().receiveAsync(host.app, new Intent()
                .putExtra(NotificationSender.EXTRA_SURVEY_URL, "https://survey.example/s")
                .putExtra(NotificationSender.EXTRA_REDIRECT_HANDLER, NotificationSender.APP_REDIRECT_HANDLER));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertNotNull(host.lastBroadcast("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CLICKED", 0));
    }

    @Test
    public void aDismissalIsLoggedAndStopsRefreshing() throws Exception {
        check(null);
        // The delete intent leads to code 3 and stores the dismissed notification's id, n-1; the
        // removal of the refresh alarm is awaited on its own rather than checked at once.
        posted().deleteIntent.send();
        host.lastBroadcast(null, 0);
        Host.await(() -> lastAction() == 3);
        SharedPreferences actions = quinoa.getSharedPreferences(BaseNotificationReceiver.ACTIONS_STORE);
        assertEquals("n-1", actions.getString(BaseNotificationReceiver.KEY_LAST_NOTIFICATION_ID, null));
        Host.await(() -> alarm(NotificationCheckerReceiver.ACTION_REFRESH) == null);
    }
}
