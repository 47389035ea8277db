/*
 * Runs ConfigDownloadService's task through Host.runTask with a tag and optional extras, against
 * the config server Host keeps. Each test checks the result code and what the run leaves behind:
 * the query sent, the stored config file, the saved notification, the tasks in the
 * GcmNetworkManager stub, the broadcasts to RestartReceiver and the SDK's started state. Tests
 * change the server's answer by editing its JsonObject before a run.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.content.Intent;
import android.os.Bundle;

import com.c25k.reboot.Host;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.gson.JsonObject;
import com.talvato.android.quinoa.lib.CollectorService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.RestartReceiver;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The config task run as the job scheduler runs it, and the RestartReceiver it broadcasts to.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadServiceTest {

    private Host host;
    private QuinoaContext quinoa;
    /**
     * The JsonObject the test server answers with for this package; editing it in place changes
     * what the next run downloads.
     */
    private JsonObject config;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        quinoa = new QuinoaContext(host.app);
        config = host.server.configs.get("com.c25k.reboot");
        Sense360Internal.init(host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Returns the run's result code: RESULT_SUCCESS, or RESULT_FAILURE in the failing tests.
     */
    private int run(String tag, Bundle extras) throws Exception {
        return host.runTask(ConfigDownloadService.class, tag, extras);
    }

    private File configFile() {
        return ConfigDownloadService.getConfigFilePath(quinoa);
    }

    private boolean scheduled(String tag) {
        return quinoa.getGcmNetworkManager().getScheduledTask(tag, ConfigDownloadService.class) != null;
    }

    @Test
    public void theConfigIsDownloadedStoredAndTheSdkStarted() throws Exception {
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, run(ConfigDownloadService.TAG, null));
        Map<String, String> query = host.server.configRequests.get(0);
        // Every run sends these query parameters; test is added only on a testing run (see
        // aTestingRunBroadcastsItsOutcome).
        for (String param : Arrays.asList("user_id", "app_id", "v", "a", "m", "sdkv", "gps", "started", "stopped", "w")) {
            assertTrue(param, query.containsKey(param));
        }
        assertFalse(query.containsKey("test"));
        // The stored file is read back with ConfigFileReader, and the 600000 it holds for
        // intervalStationary shows the downloaded section reached disk.
        GeneralConfigSection visits = new ConfigFileReader().loadFromJson(configFile()).getSensorConfigSettings()
                .getGeneralSections().get(GeneralConfigType.VISIT_DETECTOR.toString());
        assertEquals(Long.valueOf(600000), visits.getLongValue("intervalStationary"));
        assertEquals("survey-1", new QuinoaNotificationManager(quinoa, new QuinoaNotificationValidator())
                .loadNotification().getId());
        // A successful run schedules both the config task and the device info task, and records
        // the config task in the ScheduledServiceManager preferences.
        assertTrue(scheduled(ConfigDownloadService.TAG) && scheduled(ConfigDownloadService.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG));
        assertTrue(quinoa.getSharedPreferences("ScheduledServiceManager").contains(ConfigDownloadService.TAG));
        // The run then broadcasts ACTION_FORCE_START, and its effects follow: CollectorService is
        // running and the SDK is marked started.
        assertNotNull(host.lastBroadcast(RestartReceiver.ACTION_FORCE_START, 0));
        assertNotNull(host.service(CollectorService.class));
        assertTrue(new SdkManager(quinoa).isSdkStarted());
    }

    @Test
    public void anInactiveAnswerStopsTheSdk() throws Exception {
        // isSdkActive false in the answer still gives success, but the run broadcasts
        // ACTION_FORCE_STOP instead, leaving the SDK stopped and no CollectorService running.
        config.addProperty("isSdkActive", false);
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, run(ConfigDownloadService.TAG, null));
        assertNotNull(host.lastBroadcast(RestartReceiver.ACTION_FORCE_STOP, 0));
        assertFalse(new SdkManager(quinoa).isSdkStarted());
        assertNull(host.service(CollectorService.class));
    }

    @Test
    public void theDeviceInfoRunSetsItsTriggerAndStoresNoSettings() throws Exception {
        // The device info tag writes no config file. It records its tag in the
        // EventTriggerByIntervalController preferences, leaves the config tag out of
        // ScheduledServiceManager and still broadcasts ACTION_FORCE_START.
        String tag = ConfigDownloadService.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG;
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, run(tag, null));
        assertFalse(configFile().exists());
        assertTrue(quinoa.getSharedPreferences("EventTriggerByIntervalController").contains(tag));
        assertFalse(quinoa.getSharedPreferences("ScheduledServiceManager").contains(ConfigDownloadService.TAG));
        assertNotNull(host.lastBroadcast(RestartReceiver.ACTION_FORCE_START, 0));
    }

    @Test
    public void aTestingRunBroadcastsItsOutcome() throws Exception {
        // A TestingFeatureType under extra_testing_feature makes the request carry test=1 and the
        // run broadcast its outcome in extra_success along with the same feature.
        Bundle testing = new Bundle();
        testing.putSerializable("extra_testing_feature", TestingFeatureType.DATA_COLLECTION);
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, run(ConfigDownloadService.TAG, testing));
        assertEquals("1", host.server.configRequests.get(0).get("test"));
        Intent outcome = host.lastBroadcast(null, 0);
        assertTrue(outcome.getBooleanExtra("extra_success", false));
        assertEquals(TestingFeatureType.DATA_COLLECTION, outcome.getSerializableExtra("extra_testing_feature"));
        // With no config on the server the testing run fails, and its broadcast carries
        // extra_success set to false rather than leaving the extra out.
        host.server.configs.clear();
        assertEquals(GcmNetworkManager.RESULT_FAILURE, run(ConfigDownloadService.TAG, testing));
        assertFalse(host.lastBroadcast(null, 0).getBooleanExtra("extra_success", true));
    }

    @Test
    public void aFailedDownloadKeepsTheStoredConfig() throws Exception {
        // A first good run writes the file; every failing run after it must leave these bytes
        // unchanged.
        run(ConfigDownloadService.TAG, null);
        byte[] stored = Files.readAllBytes(configFile().toPath());
        JsonObject settings = config.getAsJsonObject("sensorConfig").getAsJsonObject("settings");
        // Removing any one of the four settings sections makes the run fail; each section is put
        // back before the next is removed, so only one is missing at a time.
        for (String section : Arrays.asList("COMPONENTS", "GENERAL", "CONTINUOUS", "DATA_COLLECTION")) {
            JsonObject removed = settings.remove(section).getAsJsonObject();
            assertEquals(section, GcmNetworkManager.RESULT_FAILURE, run(ConfigDownloadService.TAG, null));
            settings.add(section, removed);
        }
        // After that, a config without its id, no config at all for the package, and a stopped
        // server each fail too.
        config.getAsJsonObject("sensorConfig").remove("id");
        assertEquals(GcmNetworkManager.RESULT_FAILURE, run(ConfigDownloadService.TAG, null));
        host.server.configs.clear();
        assertEquals(GcmNetworkManager.RESULT_FAILURE, run(ConfigDownloadService.TAG, null));
        host.server.stop();
        assertEquals(GcmNetworkManager.RESULT_FAILURE, run(ConfigDownloadService.TAG, null));
        assertTrue(Arrays.equals(stored, Files.readAllBytes(configFile().toPath())));
    }

    @Test
    public void withoutAUserIdNothingIsDownloaded() throws Exception {
        // Clearing the UserDataManager preferences leaves no user id, and the run fails before any
        // request reaches the server.
        quinoa.getSharedPreferences("UserDataManager").edit().clear().commit();
        assertEquals(GcmNetworkManager.RESULT_FAILURE, run(ConfigDownloadService.TAG, null));
        assertTrue(host.server.configRequests.isEmpty());
    }

    @Test
    public void anInvalidNotificationIsDroppedAndTheConfigKept() throws Exception {
        // A notification url that cannot be parsed still lets the run succeed and store the
        // config, but the notification is dropped: loadNotification then gives one whose id is
        // null.
        config.getAsJsonObject("notification").addProperty("url", "not a url");
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, run(ConfigDownloadService.TAG, null));
        assertTrue(configFile().exists());
        assertNull(new QuinoaNotificationManager(quinoa, new QuinoaNotificationValidator()).loadNotification().getId());
    }

    @Test
    public void initializingReschedulesEveryTask() throws Exception {
        // Starting the service with SERVICE_ACTION_INITIALIZE and no task tag is enough to put
        // both tasks back in the scheduler.
        host.app.startService(new Intent(host.app, ConfigDownloadService.class)
                .setAction(GcmTaskService.SERVICE_ACTION_INITIALIZE));
        host.runServices();
        assertTrue(scheduled(ConfigDownloadService.TAG) && scheduled(ConfigDownloadService.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG));
    }
}
