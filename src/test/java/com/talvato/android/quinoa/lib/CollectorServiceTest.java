/*
 * Drives collector start-up end to end under Robolectric. Each test builds a fresh Host and
 * QuinoaContext, optionally makes the device ready, starts CollectorService through the
 * application and lets Host run the queued services. Outcomes are read only from outside effects:
 * ShadowLog messages per tag, alarms in the shadow AlarmManager, tasks in the GcmNetworkManager
 * stub, and the visit detector handed out by VisitDetectorBuilder. The last test checks
 * AppContext's builder defaults and equality on their own.
 */
package com.talvato.android.quinoa.lib;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.c25k.reboot.Host;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.configuration.ConfigFileWriter;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.notifications.NotificationCheckerReceiver;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Data collection start through CollectorService as Android starts it, the continuous events
 * service it starts, and AppContext.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectorServiceTest {

    private Host host;
    private QuinoaContext quinoa;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        quinoa = new QuinoaContext(host.app);
        // Cleared after the constructors above, so the log lists hold only this test's messages;
        // tests rely on that when they index them with get(0).
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Installs a package named com.google.android.gms so the Play services check passes, and
     * grants only the permissions given; the failure test grants coarse location alone to reach
     * the permission check.
     */
    private void deviceReady(String... permissions) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(host.app.getPackageManager()).installPackage(playServices);
        shadowOf(host.app).grantPermissions(permissions);
    }

    /**
     * Goes through Context.startService, as the class doc describes, and has no effect until
     * Host.runServices runs the started service, so assertions after this call see what the start
     * did.
     */
    private void start(boolean forceRestart) throws Exception {
        Intent intent = new Intent(host.app, CollectorService.class);
        if (forceRestart) {
            intent.putExtra(CollectorService.EXTRA_FORCE_RESTART, true);
        }
        host.app.startService(intent);
        host.runServices();
    }

    private List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Maps every scheduled alarm to the intent saved in its PendingIntent, in the order the shadow
     * returns them; the first test relies on that order when it expects
     * NotificationCheckerReceiver at index 0.
     */
    private List<Intent> alarms() {
        List<Intent> intents = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(quinoa.getAlarmManager()).getScheduledAlarms()) {
            intents.add(shadowOf(alarm.operation).getSavedIntent());
        }
        return intents;
    }

    /**
     * Writes a config file holding only a VISIT_DETECTOR general section at the path
     * ConfigDownloadService uses, so the next start reads these values without any download.
     */
    private void storeVisitSection(Map<String, Object> values) throws Exception {
        SensorConfigSettings settings = new SensorConfigSettings(1, "test");
        settings.addGeneralSection(GeneralConfigType.VISIT_DETECTOR, values);
        new ConfigFileWriter().write(ConfigDownloadService.getConfigFilePath(quinoa), settings);
    }

    /**
     * Every listed key gets 100.0 and intervalStationary gets the argument, all as doubles; the
     * config test then removes one key or adds another to see whether the detector takes an
     * incomplete or extended section.
     */
    private static Map<String, Object> visitValues(double intervalStationary) {
        Map<String, Object> values = new HashMap<>();
        for (String key : new String[]{"intervalMoving", "movingThreshold", "stoppedMovingThreshold",
                "locRequestExpirationMs", "locRequestIntervalMs", "maxAccuracyTravelM", "maxAccuracyStationaryM",
                "minDepartureRadiusForBadAccuracyM", "noLocationResetTimeMs", "minLocUpdateIntervalMs"}) {
            values.put(key, 100.0);
        }
        values.put("intervalStationary", intervalStationary);
        return values;
    }

    @Test
    public void aReadyDeviceSchedulesWorkAndStartsCollection() throws Exception {
        deviceReady(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start(false);
        assertNotNull(quinoa.getGcmNetworkManager().getScheduledTask(ConfigDownloadService.TAG, ConfigDownloadService.class));
        // A successful start leaves two alarms; only the first one is identified, as the
        // notification checker.
        assertEquals(2, alarms().size());
        assertEquals(NotificationCheckerReceiver.class.getName(), alarms().get(0).getComponent().getClassName());
        // The detector from VisitDetectorBuilder reflects the service's start, so the test can
        // check it without a handle on the service.
        VisitDetector detector = VisitDetectorBuilder.build(quinoa);
        assertTrue(detector.isStarted());
        // With no stored config the detector keeps its default stationary interval.
        assertEquals(VisitDetector.DEFAULT_INTERVAL_STATIONARY, detector.getIntervalStationary());
        assertTrue(new UserDataManager(quinoa).hasUserId());
        // The first GeneralEventLogger message comes from CollectorService itself;
        // ContinuousEventsService logs its own start after it, with force_restart=false for a
        // plain start.
        assertTrue(logs("GeneralEventLogger").contains(
                "SERVICE_START from ContinuousEventsService.handleIntent {force_restart=false}"));
        assertTrue(logs("GeneralEventLogger").get(0).startsWith("SERVICE_START from CollectorService.startCommand"));
    }

    @Test
    public void eachCheckThatFailsStopsTheStart() throws Exception {
        // Nothing is installed or granted yet, so the first check to fail is the Play services
        // one.
        start(false);
        assertTrue(logs("CollectorService").contains("Failed to enable collector service: Google Place Services not available"));
        // Play services now present but only coarse location granted, so the start stops at the
        // permission check with the code 6 message.
        deviceReady(Manifest.permission.ACCESS_COARSE_LOCATION);
        start(false);
        assertTrue(logs("CollectorService").contains("Permission with code 6 is not granted. NOT starting service."));
        // Coarse location denied and fine granted: this forced start is expected to send a
        // broadcast to PermissionRevokedReceiver.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(true);
        assertNotNull(host.lastBroadcast(null, 0));
        assertEquals(PermissionRevokedReceiver.class.getName(), host.lastBroadcast(null, 0).getComponent().getClassName());
        // The last start runs with SDK_INT set to 15; the finally block sets the static field to
        // 35 again even if start throws, so the lowered level does not leak into later code.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            start(false);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // None of the failed starts got past their checks: no alarm was set, the detector is not
        // started and ContinuousEventsService never logged.
        assertTrue(alarms().isEmpty());
        assertFalse(VisitDetectorBuilder.build(quinoa).isStarted());
        assertFalse(logs("GeneralEventLogger").toString().contains("ContinuousEventsService"));
    }

    @Test
    public void theVisitDetectorFollowsTheStoredConfig() throws Exception {
        deviceReady(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Stored before the first start, so the detector is built from this section: 1000 for
        // intervalStationary and 100 for movingThreshold, while wifiReconnectWaitTimeMs, absent
        // from the section, stays at its default.
        storeVisitSection(visitValues(1000));
        start(false);
        VisitDetector detector = VisitDetectorBuilder.build(quinoa);
        assertEquals(1000, detector.getIntervalStationary());
        assertEquals(100f, detector.getMovingThreshold(), 0f);
        assertEquals(VisitDetector.DEFAULT_WIFI_RECONNECT_WAIT_TIME_MS, detector.getWifiReconnectWaitTimeMs());

        Tracer.setEnabled(true);
        // A second start with an unchanged section must not count as an update, so no update
        // message is logged.
        start(false);
        assertFalse(logs("VisitDetectorController").contains("Updating Visit Detector with new configuration values"));
        // A changed section reconfigures the detector already held in detector, from 1000 to 2000,
        // and logs an update without a second start message.
        storeVisitSection(visitValues(2000));
        start(false);
        assertEquals(2000, detector.getIntervalStationary());
        assertTrue(logs("VisitDetectorController").contains("Updating Visit Detector with new configuration values"));
        assertFalse(logs("VisitDetectorController").contains("Starting Visit Detector"));
        Tracer.setEnabled(false);

        // A section missing intervalMoving is not applied, even on a forced start: the interval
        // stays 2000 rather than becoming 3000.
        Map<String, Object> missing = visitValues(3000);
        missing.remove("intervalMoving");
        storeVisitSection(missing);
        start(true);
        assertEquals(2000, detector.getIntervalStationary());
        // A section carrying the extra wifiArrivalEnabled key is not applied either, so the
        // interval again stays 2000.
        Map<String, Object> wifi = visitValues(3000);
        wifi.put("wifiArrivalEnabled", true);
        storeVisitSection(wifi);
        start(false);
        assertEquals(2000, detector.getIntervalStationary());
    }

    @Test
    public void continuousEventsAreSkippedWhileTheSdkIsStopped() throws Exception {
        // The stopped state is set through SdkManager before the service starts;
        // ContinuousEventsService then logs a skip instead of running.
        new SdkManager(quinoa).setSdkStarted(false);
        host.app.startService(new Intent(host.app, ContinuousEventsService.class)
                .setAction(ContinuousEventsService.ACTION_FORCE_RESTART));
        host.runServices();
        assertTrue(logs("ContinuousEventsService").contains("SDK is in stopped state but service was started. Skipping execution..."));
        // Once the SDK is marked started, the same forced restart runs, and its start is the first
        // GeneralEventLogger message, carrying force_restart=true from ACTION_FORCE_RESTART.
        new SdkManager(quinoa).setSdkStarted(true);
        host.app.startService(new Intent(host.app, ContinuousEventsService.class)
                .setAction(ContinuousEventsService.ACTION_FORCE_RESTART));
        host.runServices();
        assertEquals("SERVICE_START from ContinuousEventsService.handleIntent {force_restart=true}",
                logs("GeneralEventLogger").get(0));
    }

    @Test
    public void memoryEventsAreLogged() throws Exception {
        // The service is built with Robolectric and its memory callbacks are called by hand. Each
        // call adds one GeneralEventLogger message, in call order, and the trim level appears in
        // the second as memory_level=15.
        CollectorService service = org.robolectric.Robolectric.buildService(CollectorService.class).create().get();
        service.onLowMemory();
        service.onTrimMemory(15);
        assertTrue(logs("GeneralEventLogger").get(0).startsWith("LOW_MEMORY from CollectorService.logLowMemoryEvent"));
        assertTrue(logs("GeneralEventLogger").get(1).contains("memory_level=15"));
    }

    @Test
    public void appContextIsBuiltWithItsDefaults() {
        // Builders with the same arguments and visit id give equal objects with equal hash codes,
        // while leaving out setVisitId gives an unequal one, so the visit id takes part in equals.
        // An unset correlation id reads as an empty string and the parent event type as null.
        // After setAdInfo("ad", true), getAdUserIdIfLimitAdTrackingDisabled returns an empty
        // string rather than "ad".
        AppContext context = new AppContext.Builder(7, "app", "1.0", "user", null).setVisitId(3).build();
        assertEquals("", context.getCorrelationId());
        assertEquals(3, context.getVisitId());
        AppContext other = new AppContext.Builder(7, "app", "1.0", "user", null).setVisitId(3).build();
        assertEquals(context, other);
        assertEquals(context.hashCode(), other.hashCode());
        assertNotEquals(context, new AppContext.Builder(7, "app", "1.0", "user", null).build());
        assertNull(context.getParentEventType());
        assertEquals("", new AppContext.Builder(7, "app", "1.0", "user", null).setAdInfo("ad", true).build()
                .getAdUserIdIfLimitAdTrackingDisabled());
    }
}
