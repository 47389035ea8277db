/*
 * Turns a visit-detector configuration section into settings on a VisitDetector, then starts the
 * detector or refreshes it. startVisitDetector takes the section from the given
 * SensorConfigSettings, or from buildDefaultVisitDetectorSection when there is none, and reads
 * each value by the key constants declared below. It stops with a traced error as soon as a
 * required value is missing, so the detector is left untouched on bad input. Valid values go
 * through updateConfigValues into the detector. A detector that is not yet started is then
 * started; a started one is only updated, and has its location-updates alarm set again, when
 * haveConfigValuesChanged reports a difference or a restart is forced. The single VisitDetector
 * passed to the constructor is the shared state that all methods read and write.
 */
package com.talvato.android.quinoa.lib.visit;

import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller for starting and maintaining lifecycle of {@link VisitDetector}
 */
public class VisitDetectorController {
    /**
     * Shared tracer for the progress and error messages of every method here.
     */
    private static final Tracer TRACER = new Tracer("VisitDetectorController");

    /**
     * Keys looked up in the visit-detector config section. The same strings name the entries of
     * the default section and appear in trace messages, so renaming one changes what a supplied
     * section must contain to be read.
     */
    static final String INTERVAL_STATIONARY = "intervalStationary";
    static final String INTERVAL_MOVING = "intervalMoving";
    static final String MOVING_THRESHOLD = "movingThreshold";
    static final String STOPPED_MOVING_THRESHOLD = "stoppedMovingThreshold";
    static final String LOC_REQUEST_EXPIRATION_MS = "locRequestExpirationMs";
    static final String LOC_REQUEST_INTERVAL_MS = "locRequestIntervalMs";
    static final String MAX_ACCURACY_TRAVEL_M = "maxAccuracyTravelM";
    static final String MAX_ACCURACY_STATIONARY_M = "maxAccuracyStationaryM";
    static final String MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M = "minDepartureRadiusForBadAccuracyM";
    static final String NO_LOCATION_RESET_TIME_MS = "noLocationResetTimeMs";
    static final String MIN_LOC_UPDATE_INTERVAL_MS = "minLocUpdateIntervalMs";
    /**
     * The two flags are read as booleans and fall back to false when absent. The three wait times
     * after them are required only when the flag that governs them is true.
     */
    static final String WIFI_DEPARTURE_ENABLED = "wifiDepartureEnabled";
	static final String WIFI_ARRIVAL_ENABLED = "wifiArrivalEnabled";
	static final String WIFI_RECONNECT_WAIT_TIME_MS = "wifiReconnectWaitTimeMs";
    static final String WIFI_DISCONNECT_WAIT_TIME_MS = "wifiDisconnectWaitTimeMs";
    /**
     * The key string is attachLocationToWifiWaitTimeMs, singular, whatever the constant's name
     * says; the string is what gets looked up.
     */
    static final String ATTACH_LOCATION_TO_WIFI_WAIT_TIMES_MS = "attachLocationToWifiWaitTimeMs";

    /**
     * The detector that every method reads and writes; it is set once by the constructor and never
     * replaced here.
     */
    private VisitDetector visitDetector;

    public VisitDetectorController(VisitDetector visitDetector) {
        this.visitDetector = visitDetector;
    }

    /**
     * Validates a full visit-detector configuration and applies it. restart forces the values to
     * be re-applied and the location alarm to be re-armed on an already started detector, even
     * when nothing changed. It has no effect on a detector that is not started, since that path
     * always updates and starts. When a required value is missing, the method returns with only a
     * traced error, and nothing is written to the detector.
     */
    public void startVisitDetector(SensorConfigSettings configSettings, boolean restart) {
        // A null configSettings and a settings object without a VISIT_DETECTOR section both end up
        // on the default section below.
        GeneralConfigSection section = null;
        if(configSettings != null) {
            section = configSettings.getGeneralSections().get(GeneralConfigType.VISIT_DETECTOR.toString());
        }

        // The default section includes every one of the eleven required keys. It holds no wifi
        // flags, which therefore fall back to false further down.
        if(section == null) {
            TRACER.trace("Using default config values for Visit Detector");
            section = buildDefaultVisitDetectorSection();
        }

        // Each required value follows the same pattern: it is read as a Long, and if absent, a
        // RuntimeException naming the key is traced and the method returns. The exception is only
        // traced, never thrown, so callers get no signal beyond the log. The checks run in order,
        // so only the first missing key is reported.
        Long intervalStationary = section.getLongValue(INTERVAL_STATIONARY);
        if (intervalStationary == null) {
            TRACER.traceError(new RuntimeException(INTERVAL_STATIONARY +
                    " must be present in order to start Visit Detector"));
            return;
        }

        Long intervalMoving = section.getLongValue(INTERVAL_MOVING);
        if (intervalMoving == null) {
            TRACER.traceError(new RuntimeException(INTERVAL_MOVING +
                    " must be present in order to start Visit Detector"));
            return;
        }

        Long movingThreshold = section.getLongValue(MOVING_THRESHOLD);
        if (movingThreshold == null) {
            TRACER.traceError(new RuntimeException(MOVING_THRESHOLD +
                    " must be present in order to start Visit Detector"));
            return;
        }

        Long stoppedMovingThreshold = section.getLongValue(STOPPED_MOVING_THRESHOLD);
        if (stoppedMovingThreshold == null) {
            TRACER.traceError(new RuntimeException(STOPPED_MOVING_THRESHOLD +
                    " must be present in order to start Visit Detector"));
            return;
        }

        Long locRequestExpirationMs = section.getLongValue(LOC_REQUEST_EXPIRATION_MS);
        if (locRequestExpirationMs == null) {
            TRACER.traceError(new RuntimeException(LOC_REQUEST_EXPIRATION_MS +
                    " must be present in order to start Visit Detector"));
            return;
        }

        Long locRequestIntervalMs = section.getLongValue(LOC_REQUEST_INTERVAL_MS);
        if (locRequestIntervalMs == null) {
            TRACER.traceError(new RuntimeException(LOC_REQUEST_INTERVAL_MS +
                    " must be present in order to start Visit Detector"));
            return;
        }

        Long maxAccuracyTravelM = section.getLongValue(MAX_ACCURACY_TRAVEL_M);

        if (maxAccuracyTravelM == null) {
            TRACER.traceError(new RuntimeException(MAX_ACCURACY_TRAVEL_M +
                    " must be present in order to start Visit Detector"));
            return;
        }

        Long maxAccuracyStationaryM = section.getLongValue(MAX_ACCURACY_STATIONARY_M);
        if (maxAccuracyStationaryM == null) {
            TRACER.traceError(new RuntimeException(MAX_ACCURACY_STATIONARY_M +
                    " must be present in order to start Visit Detector"));
            return;
        }

        Long minDepartureRadius = section.getLongValue(MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M);
        if (minDepartureRadius == null) {
            TRACER.traceError(new RuntimeException(MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M +
                    " must be present in order to start Visit Detector"));
            return;
        }

        Long noLocationResetTimeMs = section.getLongValue(NO_LOCATION_RESET_TIME_MS);
        if (noLocationResetTimeMs == null) {
            TRACER.traceError(new RuntimeException(NO_LOCATION_RESET_TIME_MS +
                    " must be present in order to start Visit Detector"));
            return;
        }

        Long minLocUpdateIntervalMs = section.getLongValue(MIN_LOC_UPDATE_INTERVAL_MS);
        if (minLocUpdateIntervalMs == null) {
            TRACER.traceError(new RuntimeException(MIN_LOC_UPDATE_INTERVAL_MS +
                    " must be present in order to start Visit Detector"));
            return;
        }

        // A missing wifi flag is not an error: it is traced and treated as false. Whatever the
        // local name suggests, this flag is read from WIFI_DEPARTURE_ENABLED.
        Boolean wifiMonitoringEnabled = section.getBooleanValue(WIFI_DEPARTURE_ENABLED);
        if (wifiMonitoringEnabled == null) {
            TRACER.trace(WIFI_DEPARTURE_ENABLED + " is missing in the configuration. Disabling...");
            wifiMonitoringEnabled = false;
        }

        Boolean wifiArrivalMonitoringEnabled = section.getBooleanValue(WIFI_ARRIVAL_ENABLED);
        if (wifiArrivalMonitoringEnabled == null) {
            TRACER.trace(WIFI_ARRIVAL_ENABLED + " is missing in the configuration. Disabling...");
            wifiArrivalMonitoringEnabled = false;
        }

        // The reconnect wait is tied to the departure flag. Example: with departure enabled and
        // the key missing, an error is traced and the method returns. With departure disabled and
        // the key missing, VisitDetector.DEFAULT_WIFI_RECONNECT_WAIT_TIME_MS is used. A present
        // value is used either way.
        Long wifiReconnectWaitTimeMs = section.getLongValue(WIFI_RECONNECT_WAIT_TIME_MS);
        if (wifiMonitoringEnabled && wifiReconnectWaitTimeMs == null) {
            TRACER.traceError(new RuntimeException(WIFI_RECONNECT_WAIT_TIME_MS +
                    " must be present in order to start Visit Detector"));
            return;
        } else if (wifiReconnectWaitTimeMs == null) {
            TRACER.trace(WIFI_DEPARTURE_ENABLED + " is false and " + WIFI_RECONNECT_WAIT_TIME_MS +
                    " is missing. Using default value....");
            wifiReconnectWaitTimeMs = VisitDetector.DEFAULT_WIFI_RECONNECT_WAIT_TIME_MS;
        }

        // The disconnect wait is tied to the arrival flag, not the departure one. It follows the
        // same error-or-default rule as the reconnect wait above.
        Long wifiDisconnectWaitTimeMs = section.getLongValue(WIFI_DISCONNECT_WAIT_TIME_MS);
        if (wifiArrivalMonitoringEnabled && wifiDisconnectWaitTimeMs == null) {
            TRACER.traceError(new RuntimeException(WIFI_DISCONNECT_WAIT_TIME_MS +
                    " must be present in order to start Visit Detector"));
            return;
        } else if (wifiDisconnectWaitTimeMs == null) {
            TRACER.trace(WIFI_ARRIVAL_ENABLED + " is false and " + WIFI_DISCONNECT_WAIT_TIME_MS +
                    " is missing. Using default value....");
            wifiDisconnectWaitTimeMs = VisitDetector.DEFAULT_WIFI_DISCONNECT_WAIT_TIME_MS;
        }

        // Also governed by the arrival flag. After this step all sixteen values are non-null,
        // which the unboxing into the primitive parameters of the two helpers below relies on.
        Long attachLocationToWifiWaitTimeMs = section.getLongValue(ATTACH_LOCATION_TO_WIFI_WAIT_TIMES_MS);
        if (wifiArrivalMonitoringEnabled && attachLocationToWifiWaitTimeMs == null) {
            TRACER.traceError(new RuntimeException(ATTACH_LOCATION_TO_WIFI_WAIT_TIMES_MS +
                    " must be present in order to start Visit Detector"));
            return;
        } else if (attachLocationToWifiWaitTimeMs == null) {
            TRACER.trace(WIFI_ARRIVAL_ENABLED + " is false and " + ATTACH_LOCATION_TO_WIFI_WAIT_TIMES_MS +
                    " is missing. Using default value....");
            attachLocationToWifiWaitTimeMs = VisitDetector.DEFAULT_ATTACH_LOCATION_TO_WIFI_WAIT_TIME_MS;
        }

        // First start: the values are written before start() is called, so the detector already
        // holds them when it starts.
        if (!visitDetector.isStarted()) {
            TRACER.trace("Starting Visit Detector");
            updateConfigValues(intervalStationary, intervalMoving, movingThreshold,
                    stoppedMovingThreshold, locRequestExpirationMs, locRequestIntervalMs, maxAccuracyTravelM,
                    maxAccuracyStationaryM, minDepartureRadius, noLocationResetTimeMs, minLocUpdateIntervalMs, wifiMonitoringEnabled,
                    wifiArrivalMonitoringEnabled, wifiReconnectWaitTimeMs, wifiDisconnectWaitTimeMs, attachLocationToWifiWaitTimeMs);
            visitDetector.start();
        } else {
            // On a started detector, start() is not called again; an update re-arms the
            // location-updates alarm instead. With restart false and all sixteen values equal to
            // the current ones, nothing is written at all.
            TRACER.trace("Attempt to update/restart already started Visit Detector");
            if(haveConfigValuesChanged(intervalStationary, intervalMoving, movingThreshold, stoppedMovingThreshold,
                    locRequestExpirationMs, locRequestIntervalMs, maxAccuracyTravelM, maxAccuracyStationaryM, minDepartureRadius,
                    noLocationResetTimeMs, minLocUpdateIntervalMs, wifiMonitoringEnabled, wifiArrivalMonitoringEnabled,
                    wifiReconnectWaitTimeMs, wifiDisconnectWaitTimeMs, attachLocationToWifiWaitTimeMs) || restart) {
                // When restart is true and values also changed, the force-restart message is the
                // one traced.
                String message = restart ? "Force restarting Visit Detector" : "Updating Visit Detector with new configuration values";
                TRACER.trace(message);
                updateConfigValues(intervalStationary, intervalMoving, movingThreshold, stoppedMovingThreshold,
                        locRequestExpirationMs, locRequestIntervalMs, maxAccuracyTravelM, maxAccuracyStationaryM, minDepartureRadius,
                        noLocationResetTimeMs, minLocUpdateIntervalMs, wifiMonitoringEnabled, wifiArrivalMonitoringEnabled,
                        wifiReconnectWaitTimeMs, wifiDisconnectWaitTimeMs, attachLocationToWifiWaitTimeMs);
                // The alarm is set only after every new value has been written to the detector.
                visitDetector.setLocationUpdatesAlarm();
            }
        }
    }

    /**
     * Returns true when any of the sixteen values differs from what visitDetector currently holds,
     * tracing each difference first. The two thresholds are taken as float: the Long arguments are
     * unboxed and widened, so a threshold of 500 arrives as 500.0f before it is compared with the
     * detector's getter. The caller passes only non-null values, since unboxing a null would
     * throw.
     */
    private boolean haveConfigValuesChanged(long newIntervalStationary, long newIntervalMoving, float newMovingThreshold,
                                  float newStoppedMovingThreshold, long locRequestExpirationMs, long locRequestIntervalMs,
                                  long maxAccuracyTravelM, long maxAccuracyStationaryM, long minDepartureRadiusForBadAccuracyM,
                                  long noLocationResetTimeMs, long locUpdateIntervalMs, boolean wifiDepartureEnabled,
                                  boolean wifiArrivalEnabled, long newWifiReconnectWaitTime, long newWifiDisconnectWaitTime,
                                  long newAttachLocationToWifiWaitTime) {

        // These checks only log. The result is computed separately by the expression at the end,
        // so adding a setting needs both a trace here and a term there.
        if(visitDetector.getIntervalStationary() != newIntervalStationary)
            TRACER.trace(INTERVAL_STATIONARY + " changed from " + visitDetector.getIntervalStationary() + " to " +newIntervalStationary);
        if(visitDetector.getIntervalMoving() != newIntervalMoving)
            TRACER.trace(INTERVAL_MOVING + " changed from " + visitDetector.getIntervalMoving() + " to " +newIntervalMoving);
        if(visitDetector.getMovingThreshold() != newMovingThreshold)
            TRACER.trace(MOVING_THRESHOLD + " changed from " + visitDetector.getMovingThreshold() + " to " +newMovingThreshold);
        if(visitDetector.getStoppedMovingThreshold() != newStoppedMovingThreshold)
            TRACER.trace(STOPPED_MOVING_THRESHOLD + " changed from " + visitDetector.getStoppedMovingThreshold() + " to "
                    +newStoppedMovingThreshold);
        if(visitDetector.getLocRequestExpirationMs() != locRequestExpirationMs)
            TRACER.trace(LOC_REQUEST_EXPIRATION_MS + " changed from " + visitDetector.getLocRequestExpirationMs() + " to "
                    +locRequestExpirationMs);
        if(visitDetector.getLocRequestIntervalMs() != locRequestIntervalMs)
            TRACER.trace(LOC_REQUEST_INTERVAL_MS + " changed from " + visitDetector.getLocRequestIntervalMs() + " to "
                    +locRequestIntervalMs);
        if(visitDetector.getMaxAccuracyTravelM() != maxAccuracyTravelM)
            TRACER.trace("maxAccuracyTravelMs changed from " + visitDetector.getMaxAccuracyTravelM() + " to "
                    +maxAccuracyTravelM);
        if(visitDetector.getMaxAccuracyStationaryM() != maxAccuracyStationaryM)
            TRACER.trace("maxAccuracyStationaryMs changed from " + visitDetector.getMaxAccuracyStationaryM() + " to "
                    +maxAccuracyStationaryM);
        if(visitDetector.getMinDepartureRadiusForBadAccuracyM() != minDepartureRadiusForBadAccuracyM)
            TRACER.trace(MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M + " changed from " +
                    visitDetector.getMinDepartureRadiusForBadAccuracyM() + " to " +minDepartureRadiusForBadAccuracyM);
        if(visitDetector.getNoLocationResetTimeMs() != noLocationResetTimeMs)
            TRACER.trace(NO_LOCATION_RESET_TIME_MS + " changed from " +
                    visitDetector.getNoLocationResetTimeMs() + " to " +noLocationResetTimeMs);
        if(visitDetector.getMinLocUpdateIntervalMs() != locUpdateIntervalMs)
            TRACER.trace(MIN_LOC_UPDATE_INTERVAL_MS + " changed from " +
                    visitDetector.getMinLocUpdateIntervalMs() + " to " +locUpdateIntervalMs);
        if(visitDetector.isWifiDepartureEnabled() != wifiDepartureEnabled)
            TRACER.trace(WIFI_DEPARTURE_ENABLED + " changed from " +
                    visitDetector.isWifiDepartureEnabled() + " to " +wifiDepartureEnabled);
        if(visitDetector.isWifiArrivalEnabled() != wifiArrivalEnabled)
            TRACER.trace(WIFI_ARRIVAL_ENABLED + " changed from " +
                    visitDetector.isWifiArrivalEnabled() + " to " +wifiArrivalEnabled);
        if(visitDetector.getWifiReconnectWaitTimeMs() != newWifiReconnectWaitTime)
            TRACER.trace(WIFI_RECONNECT_WAIT_TIME_MS + " changed from " +
                    visitDetector.getWifiReconnectWaitTimeMs() + " to " +newWifiReconnectWaitTime);
        if(visitDetector.getWifiDisconnectWaitTimeMs() != newWifiDisconnectWaitTime)
            TRACER.trace(WIFI_DISCONNECT_WAIT_TIME_MS + " changed from " +
                    visitDetector.getWifiDisconnectWaitTimeMs() + " to " +newWifiDisconnectWaitTime);
        if(visitDetector.getAttachLocationToWifiWaitTimeMs() != newAttachLocationToWifiWaitTime)
            TRACER.trace(ATTACH_LOCATION_TO_WIFI_WAIT_TIMES_MS + " changed from " +
                    visitDetector.getAttachLocationToWifiWaitTimeMs() + " to " +newAttachLocationToWifiWaitTime);

        // True unless every getter matches its argument. For example, if only wifiArrivalEnabled
        // flips from false to true, that one term is false, the whole conjunction is false, and
        // the method returns true.
        return !(visitDetector.getIntervalStationary() == newIntervalStationary &&
                visitDetector.getIntervalMoving() == newIntervalMoving &&
                visitDetector.getMovingThreshold() == newMovingThreshold &&
                visitDetector.getStoppedMovingThreshold() == newStoppedMovingThreshold &&
                visitDetector.getLocRequestExpirationMs() == locRequestExpirationMs &&
                visitDetector.getLocRequestIntervalMs() == locRequestIntervalMs &&
                visitDetector.getMaxAccuracyTravelM() == maxAccuracyTravelM &&
                visitDetector.getMaxAccuracyStationaryM() == maxAccuracyStationaryM &&
                visitDetector.getMinDepartureRadiusForBadAccuracyM() == minDepartureRadiusForBadAccuracyM &&
                visitDetector.getNoLocationResetTimeMs() == noLocationResetTimeMs &&
                visitDetector.getMinLocUpdateIntervalMs() == locUpdateIntervalMs &&
                visitDetector.isWifiDepartureEnabled() == wifiDepartureEnabled &&
                visitDetector.isWifiArrivalEnabled() == wifiArrivalEnabled &&
                visitDetector.getWifiReconnectWaitTimeMs() == newWifiReconnectWaitTime &&
                visitDetector.getWifiDisconnectWaitTimeMs() == newWifiDisconnectWaitTime &&
                visitDetector.getAttachLocationToWifiWaitTimeMs() == newAttachLocationToWifiWaitTime);
    }

    /**
     * Copies all sixteen values into visitDetector, one setter each, with no checks of its own;
     * the caller has already rejected or defaulted every missing value. The thresholds are passed
     * as long here, unlike the float parameters in haveConfigValuesChanged.
     */
    private void updateConfigValues(long newIntervalStationary, long newIntervalMoving, long newMovingThreshold,
                                    long newStoppedMovingThreshold, long locRequestExpirationMs,
                                    long locRequestIntervalMs, long maxAccuracyTravelM, long maxAccuracyStationaryM,
                                    long minDepartureRadiusForBadAccuracyM, long noLocationResetTimeMs,
                                    long locUpdateInterval, boolean wifiDepartureEnabled,
                                    boolean wifiArrivalEnabled, long newWifiReconnectWaitTimeMs,
                                    long newWifiDisconnectWaitTimeMs, long newAttachLocationToWifiWaitTimeMs) {
        visitDetector.setIntervalStationary(newIntervalStationary);
        visitDetector.setIntervalMoving(newIntervalMoving);
        visitDetector.setMovingThreshold(newMovingThreshold);
        visitDetector.setStoppedMovingThreshold(newStoppedMovingThreshold);
        visitDetector.setLocRequestExpirationMs(locRequestExpirationMs);
        visitDetector.setLocRequestIntervalMs(locRequestIntervalMs);
        visitDetector.setMaxAccuracyTravelM(maxAccuracyTravelM);
        visitDetector.setMaxAccuracyStationaryM(maxAccuracyStationaryM);
        visitDetector.setMinDepartureRadiusForBadAccuracyM(minDepartureRadiusForBadAccuracyM);
        visitDetector.setNoLocationResetTimeMs(noLocationResetTimeMs);
        visitDetector.setMinLocUpdateIntervalMs(locUpdateInterval);
        visitDetector.setWifiDepartureEnabled(wifiDepartureEnabled);
        visitDetector.setWifiArrivalEnabled(wifiArrivalEnabled);
        visitDetector.setWifiReconnectWaitTimeMs(newWifiReconnectWaitTimeMs);
        visitDetector.setWifiDisconnectWaitTimeMs(newWifiDisconnectWaitTimeMs);
        visitDetector.setAttachLocationToWifiWaitTimeMs(newAttachLocationToWifiWaitTimeMs);
    }

    /**
     * Builds the fallback section used when no VISIT_DETECTOR section is supplied. Every numeric
     * value is put as a Double, so the VisitDetector constants are cast to double to match the
     * literal defaults. The wifi flags are left out, which makes startVisitDetector treat both as
     * false while still finding explicit wait times here.
     */
    private GeneralConfigSection buildDefaultVisitDetectorSection() {
        Map<String, Object> defaultConfigValues = new HashMap<String, Object>();

        defaultConfigValues.put(INTERVAL_STATIONARY, (double)VisitDetector.DEFAULT_INTERVAL_STATIONARY);
        defaultConfigValues.put(INTERVAL_MOVING, (double)VisitDetector.DEFAULT_INTERVAL_MOVING);
        // The two thresholds, the two accuracy limits and the departure radius are fixed here as
        // literals. The other entries come from VisitDetector constants, so only those follow
        // changes made there.
        defaultConfigValues.put(MOVING_THRESHOLD, 500.0);
        defaultConfigValues.put(STOPPED_MOVING_THRESHOLD, 200.0);
        defaultConfigValues.put(LOC_REQUEST_EXPIRATION_MS, (double)VisitDetector.DEFAULT_LOC_REQUEST_EXPIRATION_MS);
        defaultConfigValues.put(LOC_REQUEST_INTERVAL_MS, (double)VisitDetector.DEFAULT_LOC_REQUEST_INTERVAL_MS);
        defaultConfigValues.put(MAX_ACCURACY_TRAVEL_M, 200.0);
        defaultConfigValues.put(MAX_ACCURACY_STATIONARY_M, 200.0);
        defaultConfigValues.put(MIN_DEPARTURE_RADIUS_FOR_BAD_ACCURACY_M, 3000.0);
        defaultConfigValues.put(NO_LOCATION_RESET_TIME_MS, (double)VisitDetector.DEFAULT_NO_LOCATION_RESET_TIME_MS);
        defaultConfigValues.put(MIN_LOC_UPDATE_INTERVAL_MS, (double)VisitDetector.DEFAULT_MIN_LOC_UPDATE_INTERVAL_MS);
        defaultConfigValues.put(WIFI_RECONNECT_WAIT_TIME_MS, (double)VisitDetector.DEFAULT_WIFI_RECONNECT_WAIT_TIME_MS);
        defaultConfigValues.put(WIFI_DISCONNECT_WAIT_TIME_MS, (double)VisitDetector.DEFAULT_WIFI_DISCONNECT_WAIT_TIME_MS);
        defaultConfigValues.put(ATTACH_LOCATION_TO_WIFI_WAIT_TIMES_MS, (double)VisitDetector.DEFAULT_ATTACH_LOCATION_TO_WIFI_WAIT_TIME_MS);

        // The section is typed VISIT_DETECTOR, the same type whose name startVisitDetector uses to
        // look up a supplied section.
        return new GeneralConfigSection(GeneralConfigType.VISIT_DETECTOR, defaultConfigValues);
    }
}
