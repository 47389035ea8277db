/*
 * Runs as a GCM network task that downloads the backend config, or, when the task tag contains the
 * device-info tag, only logs device info and refreshes the SDK-active state. runTask reads an
 * optional testing feature from the task extras and assigns the quinoaContext field before any
 * factory method that reads it is called. It then requires a stored user id and hands a
 * ConfigDownloader to a ConfigSettingsLoader. Afterwards it either broadcasts the outcome to
 * ConfigDownloadedReceiver for testing runs or marks the device-info interval trigger. The
 * package-private factory methods build fresh collaborators on every call, so tests can replace
 * them.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.VisibleForTesting;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.ConfigDownloadedReceiver;
import com.talvato.android.quinoa.lib.EventTriggerByIntervalController;
import com.talvato.android.quinoa.lib.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.ScheduledServiceManager;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.UserDataManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;

import java.io.File;
import java.util.Collections;

/**
 * Service to handle downloading and storing the config settings from the backend
 */
public class ConfigDownloadService extends BaseGcmTaskService
{
    public static final String TAG = "ConfigDownloadService";
    public static final String LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG = "LogDeviceInfoAndCheckSdkState";

    private QuinoaContext quinoaContext;

    public static File getConfigFilePath(final QuinoaContext quinoaContext)
    {
        // This file name must match the one passed to ConfigSettingsLoader in getLoader, or
        // readers of this path will miss the downloaded file.
        return new File(quinoaContext.getFilesDirectoryPath(), "sense-config.json");
    }

    @Override
    public void initializeTask(final QuinoaContext quinoaContext)
    {
        // initializeTask does not assign the quinoaContext field, so the scheduler is built from
        // the parameter rather than through the field-based factories.
        tracer.trace("Google Play Services or app is updated: rescheduling all services");

        // enable all PeriodicServiceTasks for further reinitialization
        PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler(quinoaContext);
        periodicServiceScheduler.enableAll();
    }

    @Override
    public int runTask(TaskParams taskParams)
    {
        TestingFeatureType testingFeature = null;
        Bundle bundle = taskParams.getExtras();
        if (bundle != null)
        {
            // A missing extra leaves testingFeature null, which selects the ordinary periodic or
            // device-info path below.
            testingFeature = (TestingFeatureType) bundle.get("extra_testing_feature");
        }

        // Tracing is switched on only for testing runs and off for all others.
        Tracer.setEnabled(testingFeature != null);
        // A substring match, so any tag that embeds the constant, such as a prefixed or suffixed
        // variant, runs in device-info mode.
        final boolean logDeviceInfoAndCheckSdkState = taskParams.getTag().contains(LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG);
        tracer.trace(logDeviceInfoAndCheckSdkState ? "Starting Logging Device Info" : "Starting Downloading Config");

        quinoaContext = getQuinoaContext();
        UserDataManager userDataManager = getUserDataManager();
        // Without a user id nothing is downloaded and the run is reported as a failure.
        if (!userDataManager.hasUserId())
        {
            tracer.traceWarning("Missing user id - skipping execution");
            return GcmNetworkManager.RESULT_FAILURE;
        }

        // Only the plain periodic config download records its last execution time; testing and
        // device-info runs leave it untouched.
        if (testingFeature == null && !logDeviceInfoAndCheckSdkState)
        {
            // should save time of last execution only during PeriodicServiceTask
            getScheduledServiceManager(getTimeHelper()).saveLastExecutionTime(TAG);
        }

        ConfigSettingsLoader configSettingsLoader = getLoader();
        ConfigDownloader configDownloader = getDownloader(logDeviceInfoAndCheckSdkState);

        // A run with no testing feature passes 0 as the testing feature id.
        boolean isSuccessful = configSettingsLoader.download(userDataManager.getUserId(), testingFeature != null ? testingFeature.getId() : 0, configDownloader);
        if (testingFeature != null)
        {
            // Testing runs always broadcast the outcome, whether the download succeeded or failed.
            notifyDownloadCompleted(testingFeature, isSuccessful);
        }
        else if (logDeviceInfoAndCheckSdkState && isSuccessful)
        {
            // trigger is set to true after successful http request
            getEventTriggerController(quinoaContext, getTimeHelper()).setTriggered(ConfigDownloadService.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG);
        }

        // Maps the download outcome onto the GcmNetworkManager result code that the task returns.
        return isSuccessful ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_FAILURE;
    }

    private void notifyDownloadCompleted(final TestingFeatureType testingFeature, boolean isSuccessful)
    {
        Intent intent = new Intent(getApplicationContext(), ConfigDownloadedReceiver.class);
        // The extra keys must match what ConfigDownloadedReceiver reads; the testing feature is
        // sent back so the receiver knows which test finished.
        intent.putExtra("extra_success", isSuccessful);
        intent.putExtra("extra_testing_feature", testingFeature);
        quinoaContext.getContext().sendBroadcast(intent);
    }

    @VisibleForTesting
    ConfigDownloader getDownloader(final boolean logDeviceInfoAndCheckSdkState)
    {
        // An empty callback list is passed, so the downloader's own result handling is the only
        // reaction to the update.
        return new ConfigDownloader(Collections.<ConfigUpdateCallback>emptyList(), quinoaContext,
                new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator()), new SdkManager(quinoaContext),
                logDeviceInfoAndCheckSdkState);
    }

    @VisibleForTesting
    ConfigSettingsLoader getLoader()
    {
        // The directory and the file name are passed separately to ConfigSettingsLoader; the name
        // must stay in step with getConfigFilePath.
        File file = new File(quinoaContext.getFilesDirectoryPath());
        AlarmManager alarmManager = quinoaContext.getAlarmManager();
        GcmNetworkManager gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        ConfigFileReader configFileReader = new ConfigFileReader();
        TimeHelper timeHelper = new TimeHelper();
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(
                quinoaContext, new QuinoaNotificationValidator());

        ConfigLoader configLoader = new ConfigLoader(quinoaContext, configFileReader);
        // The same notification manager instance is shared by the scheduler and the settings
        // loader built below.
        PeriodicServiceScheduler periodicServiceScheduler = new PeriodicServiceScheduler(
                quinoaContext, alarmManager, gcmNetworkManager, configLoader,
                new ScheduledServiceManager(quinoaContext, timeHelper), quinoaNotificationManager);

        return new ConfigSettingsLoader(quinoaContext, new ConfigFileWriter(),
                periodicServiceScheduler, quinoaNotificationManager, file, "sense-config.json");
    }

    @VisibleForTesting
    UserDataManager getUserDataManager()
    {
        return new UserDataManager(quinoaContext);
    }

    @VisibleForTesting
    TimeHelper getTimeHelper()
    {
        return new TimeHelper();
    }

    @VisibleForTesting
    ScheduledServiceManager getScheduledServiceManager(TimeHelper timeHelper)
    {
        return new ScheduledServiceManager(quinoaContext, timeHelper);
    }

    @VisibleForTesting
    PeriodicServiceScheduler createPeriodicServiceScheduler(QuinoaContext quinoaContext)
    {
        AlarmManager alarmManager = quinoaContext.getAlarmManager();
        GcmNetworkManager gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        ConfigFileReader configFileReader = new ConfigFileReader();
        ConfigLoader configLoader = new ConfigLoader(quinoaContext, configFileReader);
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        QuinoaNotificationManager quinoaNotificationManager = new QuinoaNotificationManager(
                quinoaContext, new QuinoaNotificationValidator());

        return new PeriodicServiceScheduler(quinoaContext, alarmManager,
                gcmNetworkManager, configLoader, scheduledServiceManager, quinoaNotificationManager);
    }

    @VisibleForTesting
    EventTriggerByIntervalController getEventTriggerController(final QuinoaContext quinoaContext, final TimeHelper timeHelper)
    {
        return new EventTriggerByIntervalController(quinoaContext, timeHelper);
    }
}
