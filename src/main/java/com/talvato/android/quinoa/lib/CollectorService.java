/*
 * A one-shot service that decides whether data collection may run and, if so, turns it on. Each
 * start command logs a SERVICE_START event and asks a ServiceController whether the service may
 * start. On success it enables periodic scheduling, the visit detector and the continuous events
 * service, then stops itself. Extras on the start intent mark a forced restart or a config update,
 * and the forced-restart flag is passed to each component started. The package-private factory
 * methods build every collaborator so tests can replace them, and the memory callbacks only log
 * events with memory figures.
 */
package com.talvato.android.quinoa.lib;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.components.SensorEventType;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.configuration.ConfigLoader;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;
import com.talvato.android.quinoa.lib.visit.VisitDetectorController;

import java.util.HashMap;
import java.util.Map;

public class CollectorService extends BaseService {

    /**
     * Intent extra that will tell us if the client app config updated.
     */
    public static final String EXTRA_CONFIG_UPDATED = "extra_config_updated";

    /**
     * Intent extra that will tell us if the client app has force restarted its services.
     */
    public static final String EXTRA_FORCE_RESTART = "extra_force_restart";

    @Override
    public void create() {
        // Do nothing
    }

    @Override
    public void startCommand(Intent intent, int flags, int startId) {
        // A null intent counts as neither a forced restart nor a config update. Only the presence
        // of each extra matters, not its value.
        final boolean isForceRestart = intent != null && intent.hasExtra(EXTRA_FORCE_RESTART);
        final boolean isConfigUpdated = intent != null && intent.hasExtra(EXTRA_CONFIG_UPDATED);

        // When both extras are present, only the forced restart is traced here, but both flags are
        // still logged below.
        if (isForceRestart) {
            tracer.trace("Received FORCE_RESTART");
        } else if (isConfigUpdated) {
            tracer.trace("Received CONFIG_UPDATED");
        }

        Map<String, String> values = new HashMap<>();
        values.put("force_restart", Boolean.toString(isForceRestart));
        values.put("update_components", Boolean.toString(isConfigUpdated));
        GeneralEventLogger.INSTANCE.logNoLoc(SensorEventType.SERVICE_START,
                getClass(), "startCommand", values);

        enableGathering(isForceRestart);

        // The service stops after every command, so work continues only through the components it
        // started or scheduled.
        stopSelf();
    }

    @Override
    public void destroy() {
        GeneralEventLogger.INSTANCE.logNoLoc(SensorEventType.SERVICE_DESTROY,
                getClass(), "destroy");
    }

    @Override
    public void lowMemory() {
        logLowMemoryEvent(SensorEventType.LOW_MEMORY, new HashMap<String, String>());
    }

    @Override
    public void trimMemory(int level) {
        Map<String, String> values = new HashMap<>();
        values.put("memory_level", String.valueOf(level));
        logLowMemoryEvent(SensorEventType.TRIM_MEMORY, values);
    }

    private void enableGathering(boolean forceRestart) {
        UserDataManager userDataManager = getUserDataManager();
        ServiceController serviceController = createServiceController(userDataManager);

        // Each result code below is paired with the reason its trace message gives. A code not
        // listed falls through the switch with no action or log.
        int resultCode = serviceController.canStartService();

        switch (resultCode) {
            case 0:
                tracer.traceProductionDebugLog("Enabling collector service for Quinoa SDK for user " +
                        userDataManager.getUserId());
                PeriodicServiceScheduler periodicServiceScheduler = createPeriodicServiceScheduler();
                // Start-up order on success: schedule the periodic services, then start the visit
                // detector with the loaded config, then start the continuous events service.
                periodicServiceScheduler.enableAll();
                startVisitDetector(forceRestart);
                startContinuousEventsDataCollection(forceRestart);
                break;

            case 2:
                tracer.trace("Failed to enable collector service: Attempt to run on an old Android version. Minimum supported version is " + BuildConfig.MIN_SUPPORTED_ANDROID_VERSION);
                break;


            case 8:
                tracer.trace("No Email. NOT starting service.");
                break;

            case 5:
                tracer.traceProductionDebugLog("Failed to enable collector service: Google Place Services not available");
                break;

            case 6:
            case 7: {
                // Only a forced restart broadcasts to PermissionRevokedReceiver. During a normal
                // start, a missing permission is logged and nothing else happens.
                if (forceRestart) {
                    tracer.trace("Permission with code " + resultCode + " was rejected. NOT starting service.");
                    // notify that a permission has been revoked
                    quinoaContext.getContext().sendBroadcast(quinoaContext.createIntent(PermissionRevokedReceiver.class));
                } else {
                    tracer.traceProductionDebugLog("Permission with code " + resultCode + " is not granted. NOT starting service.");
                }
                break;
            }
        }

    }

    private void startVisitDetector(boolean forceRestart) {
        VisitDetectorController visitDetectorController = createVisitDetectorController();
        // loadConfig returns null when the config file gives no result, and that null is passed
        // straight to the controller.
        visitDetectorController.startVisitDetector(loadConfig(), forceRestart);

    }

    private void startContinuousEventsDataCollection(boolean forceRestart) {
        Intent continuousEventsIntent = quinoaContext.createIntent(ContinuousEventsService.class);
        // Without this action the started service receives a plain intent that carries no sign of
        // the forced restart.
        if (forceRestart && continuousEventsIntent != null) {
            //set the intent action to force restart in order to have the service restarted
            continuousEventsIntent.setAction("com.talvato.android.quinoa.lib.action.FORCE_RESTART");
        }
        quinoaContext.startService(continuousEventsIntent);
    }

    private void logLowMemoryEvent(SensorEventType eventType, Map<String, String> values) {
        // Adds to the caller's map the maximum heap in bytes and the memory class in megabytes.
        // lowMemory passes an empty map, and trimMemory passes one already holding the trim level.
        values.put("max_memory", String.valueOf(Runtime.getRuntime().maxMemory()));

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        values.put("memory_class", String.valueOf(activityManager.getMemoryClass()));

        // Goes through getGeneralEventLogger so a test can swap the logger.
        getGeneralEventLogger().logNoLoc(eventType, getClass(), "logLowMemoryEvent", values);
    }

    @VisibleForTesting
    VisitDetectorController createVisitDetectorController() {
        VisitDetector visitDetector = buildVisitDetector();
        return new VisitDetectorController(visitDetector);
    }

    @VisibleForTesting
    GeneralEventLogger getGeneralEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    @VisibleForTesting
    VisitDetector buildVisitDetector() {
        return VisitDetectorBuilder.build(quinoaContext);
    }

    @Nullable
    @VisibleForTesting
    SensorConfigSettings loadConfig() {
        ConfigFileReader configFileReader = new ConfigFileReader();
        ConfigSettingsStatusResult configSettingsStatusResult = configFileReader.loadFromJson(ConfigDownloadService.getConfigFilePath(quinoaContext));
        return configSettingsStatusResult != null ? configSettingsStatusResult.getSensorConfigSettings() : null;
    }

    @VisibleForTesting
    UserDataManager getUserDataManager() {
        return new UserDataManager(quinoaContext);
    }

    @VisibleForTesting
    ServiceController createServiceController(UserDataManager userDataManager) {
        DeviceServices deviceServices = new DeviceServices(quinoaContext);
        // The permission checker receives BuildConfig.DEBUG, which is false in this build.
        PermissionChecker permissionChecker = new PermissionChecker(new PermissionUtils(), BuildConfig.DEBUG);
        return new ServiceController(quinoaContext, userDataManager, deviceServices, permissionChecker);
    }

    @VisibleForTesting
    protected PeriodicServiceScheduler createPeriodicServiceScheduler() {
        AlarmManager alarmManager = quinoaContext.getAlarmManager();
        GcmNetworkManager gcmNetworkManager = quinoaContext.getGcmNetworkManager();
        ConfigFileReader configFileReader = new ConfigFileReader();
        ConfigLoader configLoader = new ConfigLoader(quinoaContext, configFileReader);
        TimeHelper timeHelper = new TimeHelper();
        ScheduledServiceManager scheduledServiceManager = new ScheduledServiceManager(quinoaContext, timeHelper);
        QuinoaNotificationManager notificationManager = new QuinoaNotificationManager(quinoaContext,
                new QuinoaNotificationValidator()
        );

        // A new scheduler and all its collaborators are built on each call, so nothing is shared
        // between start commands.
        return new PeriodicServiceScheduler(quinoaContext, alarmManager, gcmNetworkManager, configLoader, scheduledServiceManager, notificationManager);
    }
}
