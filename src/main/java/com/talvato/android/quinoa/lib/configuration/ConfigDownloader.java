/*
 * Fetches the config from the configuration endpoint with a synchronous GET and turns the reply
 * into a ConfigUpdate. Every exception, non-2xx reply or malformed body becomes a DOWNLOAD_FAILURE
 * result. A successful reply always stores the SDK-active flag through SdkManager. In device-info
 * mode it returns straight after that; otherwise it validates the optional notification and
 * converts four required settings sections into SensorConfigSettings. onPostExecute then passes
 * the result to the registered callbacks and may broadcast a forced start or stop to
 * RestartReceiver.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.content.Intent;
import android.support.annotation.VisibleForTesting;

import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.GlobalGson;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;
import com.talvato.android.quinoa.lib.RestartReceiver;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Sense360;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.ContinuousComponentType;
import com.talvato.android.quinoa.lib.components.SensorComponentType;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.errors.HttpExceptionHandler;
import com.talvato.android.quinoa.lib.helpers.DeviceInfoParamsInterceptor;
import com.talvato.android.quinoa.lib.helpers.OkHttpSingleton;
import com.talvato.android.quinoa.lib.helpers.QueryParamsInterceptor;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This class is responsible for downloading the Sense360 config settings from the Sense360 backend.
 */
public class ConfigDownloader
{
    private static final Tracer TRACER = new Tracer(ConfigDownloader.class.getSimpleName());

    /**
     * The constructor copies the given list into this one, so addCallback still works when the
     * caller passes an immutable list such as Collections.emptyList().
     */
    private final List<ConfigUpdateCallback> callbacks = new ArrayList<>(5);
    private final QuinoaContext quinoaContext;
    private final QuinoaNotificationManager quinoaNotificationManager;
    private final SdkManager sdkManager;
    private final boolean logDeviceInfoAndCheckSdkState;

    public ConfigDownloader(final List<ConfigUpdateCallback> callbacks,
                            final QuinoaContext quinoaContext,
                            final QuinoaNotificationManager quinoaNotificationManager,
                            final SdkManager sdkManager,
                            final boolean logDeviceInfoAndCheckSdkState)
    {
        this.callbacks.addAll(callbacks);
        this.quinoaContext = quinoaContext;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.sdkManager = sdkManager;
        this.logDeviceInfoAndCheckSdkState = logDeviceInfoAndCheckSdkState;
    }

    /**
     * Add a callback
     *
     * @param newCallback The new callback to register
     */
    public void addCallback(final ConfigUpdateCallback newCallback)
    {
        this.callbacks.add(newCallback);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    ConfigUpdate doInBackground(final ConfigDownloadRequest... configRequest)
    {
        try
        {
            // Only the first request is used; with no arguments the array access throws, and the
            // catch below turns that into a failure.
            HttpUrl url = buildUrl(configRequest[0]);
            TRACER.trace("Getting configuration from url " + url);

            OkHttpClient client = getOkHttpClient(configRequest[0].getUserId());
            Request request = new Request.Builder().url(url).get().build();
            // execute() blocks the calling thread until the response arrives, so this must not run
            // on the main thread.
            Response response = client.newCall(request).execute();
            return parseResponse(response);
        }
        catch (Exception e)
        {
            // Network and parsing errors are reported through the handler and never propagate; the
            // caller always receives a ConfigUpdate.
            getHttpExceptionHandler().handle(TRACER, e);
            return new ConfigUpdate(new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_FAILURE));
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    void onPostExecute(final ConfigUpdate result)
    {
        // Finish the execution and notify callback
        if (callbacks != null && !logDeviceInfoAndCheckSdkState)
        {
            for (final ConfigUpdateCallback callback : callbacks)
            {
                callback.statusChanged(result);
            }
        }

        // The broadcast is sent only for a successful download that carries an SDK-active value;
        // for example, a value of true sends FORCE_START and false sends FORCE_STOP.
        if (result.getStatus() == ConfigSettingsStatus.DOWNLOAD_SUCCESS && result.hasSdkActiveValue())
        {
            TRACER.trace("Received isSdkActive = " + result.isSdkActive());
            Intent intent = quinoaContext.createIntent(RestartReceiver.class);
            intent.setAction(result.isSdkActive() ? "com.talvato.android.quinoa.lib.intent.action.FORCE_START"
                    : "com.talvato.android.quinoa.lib.intent.action.FORCE_STOP");
            quinoaContext.sendBroadcast(intent);
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    HttpUrl buildUrl(final ConfigDownloadRequest configRequest)
    {
        DeviceServices deviceServices = new DeviceServices(quinoaContext);
        // Sent as the literal text true or false.
        String wifiConnected = Boolean.toString(deviceServices.isWifiConnected());

        // If the endpoint cannot be parsed, HttpUrl.parse returns null and the next line throws;
        // doInBackground's catch turns that into a failure.
        HttpUrl base = HttpUrl.parse(getBaseUrl());
        HttpUrl.Builder builder = base.newBuilder();

        // For example, with Wi-Fi connected, debug mode on and testing feature 7, the query
        // becomes w=true&debug=1&test=7.
        builder.addQueryParameter("w", wifiConnected);

        if (sdkManager.isInDebugMode())
        {
            builder.addQueryParameter("debug", String.valueOf(1));
        }

        if (configRequest.hasTestingFeature())
        {
            builder.addQueryParameter("test", String.valueOf(configRequest.getTestingFeatureId()));
        }

        return builder.build();
    }

    private DeviceInfoParamsInterceptor getDeviceInfoParamsInterceptor()
    {
        final DeviceServices deviceServices = new DeviceServices(quinoaContext);
        final SdkManager sdkManager = new SdkManager(quinoaContext);
        // The opt-out state is read once, when the client is built for this request.
        final boolean isPermanentlyStopped = Sense360.isUserOptedOut(quinoaContext.getContext());

        return new DeviceInfoParamsInterceptor(deviceServices, sdkManager, isPermanentlyStopped);
    }

    private ConfigUpdate parseResponse(final Response response)
    {
        try
        {
            // The prefix only labels trace output for device-info runs.
            final String prefix = logDeviceInfoAndCheckSdkState ? "Log Device Info and Check SDK State " : "";
            TRACER.trace(prefix + "HTTP Code is " + response.code());

            // The body is read before the status check so it can be logged on both branches; a
            // missing body throws and ends as a failure.
            final String json = response.body().string();

            if (response.isSuccessful())
            {
                TRACER.trace("Received response: " + json);
                final ConfigDownloadResponse downloadResponse = GlobalGson.INSTANCE.fromJson(json, ConfigDownloadResponse.class);

                final Boolean isSdkActive = downloadResponse.getIsSdkActive();
                // The flag is stored before any later step can fail, so a response with a broken
                // sensor config still updates the SDK-active state.
                sdkManager.setSdkActive(isSdkActive);

                // Device-info mode returns success with null settings, skipping notification
                // checks and sensor parsing entirely.
                if (logDeviceInfoAndCheckSdkState)
                {
                    ConfigSettingsStatusResult configSettingsStatusResult =
                            new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_SUCCESS, null, isSdkActive);
                    return new ConfigUpdate(configSettingsStatusResult);
                }

                QuinoaNotification notification = downloadResponse.getNotification();
                TRACER.trace("Received notification: " + notification);

                if (notification != null)
                {
                    QuinoaNotificationValidator notificationValidator = new QuinoaNotificationValidator();
                    if (!notificationValidator.isValid(notification))
                    {
                        // An invalid notification is dropped, but the download itself still counts
                        // as a success.
                        notification = null;
                    }
                }

                final SensorConfigSettings sensorConfigSettings =
                        convertToSensorConfigSettings(downloadResponse.getSensorConfigDownloadResponse());

                ConfigSettingsStatusResult configSettingsStatusResult =
                        new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_SUCCESS, sensorConfigSettings, isSdkActive);
                return new ConfigUpdate(configSettingsStatusResult, notification);
            }

            // A non-2xx response falls through to the failure result after logging its code and
            // body.
            TRACER.traceWarning("Received bad response with status code " + response.code() + ": " + json);
        }
        catch (Exception ex)
        {
            TRACER.traceError(ex);
        }
        return new ConfigUpdate(new ConfigSettingsStatusResult(ConfigSettingsStatus.DOWNLOAD_FAILURE));
    }

    private SensorConfigSettings convertToSensorConfigSettings(final SensorConfigDownloadResponse downloadResponse) throws ConfigDownloadException
    {
        // All five checks reject the whole config; any one missing piece means nothing from the
        // sensor config is applied.
        if (downloadResponse == null)
        {
            throw new ConfigDownloadException("Sensor config cannot be null.");
        }

        final Integer id = downloadResponse.getId();
        final String name = downloadResponse.getName();
        if (id == null)
        {
            throw new ConfigDownloadException("Missing config id");
        }

        // The raw cast throws if the value is not a Map; parseResponse catches that and reports a
        // failure.
        Map<String, Object> componentSettings = (Map) downloadResponse.getSettings().get("COMPONENTS");
        if (componentSettings == null)
        {
            throw new ConfigDownloadException("Missing component settings");
        }

        Map<String, Object> generalSettings = (Map) downloadResponse.getSettings().get("GENERAL");
        if (generalSettings == null)
        {
            throw new ConfigDownloadException("Missing general settings");
        }

        Map<String, Object> continuousSettings = (Map) downloadResponse.getSettings().get("CONTINUOUS");
        if (continuousSettings == null)
        {
            throw new ConfigDownloadException("Missing continuous settings");
        }

        Map<String, Object> dataCollectionSettings = (Map) downloadResponse.getSettings().get("DATA_COLLECTION");
        if (dataCollectionSettings == null)
        {
            throw new ConfigDownloadException("Missing data collection settings");
        }

        // Sections are added in the fixed order components, general, continuous, then data
        // collection.
        final SensorConfigSettings sensorConfigSettings = new SensorConfigSettings(id, name);
        addComponents(sensorConfigSettings, componentSettings);
        addGeneralConfigs(sensorConfigSettings, generalSettings);
        addContinuousComponents(sensorConfigSettings, continuousSettings);
        addDataCollectionConfigs(sensorConfigSettings, dataCollectionSettings);

        TRACER.trace("Converted response: " + sensorConfigSettings);
        return sensorConfigSettings;
    }

    private void addComponents(final SensorConfigSettings sensorConfigSettings, final Map<String, Object> componentsResponse)
    {
        for (String key : componentsResponse.keySet())
        {
            // An unknown key is logged and skipped, so a new section name from the backend does
            // not fail the whole download.
            final SensorComponentType sensorType = SensorComponentType.getByName(key);
            if (sensorType != null)
            {
                // The unchecked cast throws if an entry is not a Map, which aborts the conversion
                // and ends as a failure.
                final Map<String, Object> settingsForSensor = (Map) componentsResponse.get(key);
                sensorConfigSettings.addSensorSection(sensorType, settingsForSensor);
            }
            else
            {
                TRACER.traceError(new ConfigDownloadException("Missing SensorComponentType for " + key));
            }
        }
    }

    private void addGeneralConfigs(final SensorConfigSettings sensorConfigSettings, final Map<String, Object> generalConfigsResponse)
    {
        for (String key : generalConfigsResponse.keySet())
        {
            final GeneralConfigType configType = GeneralConfigType.getByName(key);
            if (configType != null)
            {
                // A non-Map entry throws here, which fails the whole download through
                // parseResponse.
                final Map<String, Object> generalConfig = (Map) generalConfigsResponse.get(key);
                sensorConfigSettings.addGeneralSection(configType, generalConfig);
            }
            else
            {
                TRACER.traceError(new ConfigDownloadException("Missing GeneralConfigType for " + key));
            }
        }
    }

    private void addContinuousComponents(final SensorConfigSettings sensorConfigSettings, final Map<String, Object> continuousComponentsResponse)
    {
        for (String key : continuousComponentsResponse.keySet())
        {
            // Unrecognised names are logged and skipped, as in addComponents.
            final ContinuousComponentType componentType = ContinuousComponentType.getByName(key);
            if (componentType != null)
            {
                final Map<String, Object> settings = (Map) continuousComponentsResponse.get(key);
                sensorConfigSettings.addContinuousSection(componentType, settings);
            }
            else
            {
                TRACER.traceError(new ConfigDownloadException("Missing ContinuousComponentType for " + key));
            }
        }
    }

    private void addDataCollectionConfigs(final SensorConfigSettings sensorConfigSettings, final Map<String, Object> dataCollectionConfigsResponse)
    {
        for (String key : dataCollectionConfigsResponse.keySet())
        {
            // Unrecognised names are logged and skipped, as in addComponents.
            final DataCollectionConfigType componentType = DataCollectionConfigType.getByName(key);
            if (componentType != null)
            {
                final Map<String, Object> settings = (Map) dataCollectionConfigsResponse.get(key);
                sensorConfigSettings.addDataCollectionSection(componentType, settings);
            }
            else
            {
                TRACER.traceError(new ConfigDownloadException("Missing DataCollectionConfigType for " + key));
            }
        }
    }

    @VisibleForTesting
    OkHttpClient getOkHttpClient(final String userId)
    {
        // newBuilder keeps the shared client's connection pool and settings; the query-parameter
        // interceptor is added before the device-info one, and a new client is built for each
        // request with the given user id.
        return OkHttpSingleton.getInstance().getOkHttpClient().newBuilder()
                .addInterceptor(new QueryParamsInterceptor(quinoaContext, userId))
                .addInterceptor(getDeviceInfoParamsInterceptor())
                .build();
    }

    @VisibleForTesting
    HttpExceptionHandler getHttpExceptionHandler()
    {
        return new HttpExceptionHandler();
    }

    @VisibleForTesting
    String getBaseUrl()
    {
        // The endpoint is read from the settings singleton at call time, so each request uses
        // whichever endpoint is configured at that moment.
        return QuinoaSettingsManager.getInstance().getConfigurationEndpoint();
    }
}
