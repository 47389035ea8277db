/*
 * Testing feature that drives data collection by hand. proceed starts an instant configuration
 * download through ConfigDownloadService, tagged as a data-collection test, and shows a progress
 * notification. triggerLocationPulling starts location pulling at once, using the current visit
 * detector's request expiration and interval, marked as verification and fake. triggerFakeVisit
 * broadcasts a visit generated for the current time. Every status message goes to one notification
 * id, so each message replaces the one before.
 */
package com.talvato.android.quinoa.lib.testing;

import android.content.Intent;
import android.support.annotation.VisibleForTesting;

import com.talvato.android.quinoa.lib.GlobalGson;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.events.EventIdGenerator;
import com.talvato.android.quinoa.lib.helpers.AlarmManagerCompat;
import com.talvato.android.quinoa.lib.helpers.NotificationHelper;
import com.talvato.android.quinoa.lib.testing.constraints.TestingConstraint;
import com.talvato.android.quinoa.lib.visit.DetectType;
import com.talvato.android.quinoa.lib.visit.LocationByAlarmIntervalPuller;
import com.talvato.android.quinoa.lib.visit.Visit;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;
import com.talvato.android.quinoa.lib.visit.VisitDetectorConfigurator;
import com.talvato.android.quinoa.lib.visit.VisitType;

public class DataCollectionVerification extends TestingFeature {

    private static final Tracer TRACER = new Tracer("DataCollectionVerification");

    public static final String EXTRA_TESTING = "data_collection_verification_extra";
    /**
     * A fixed id, so showNotification updates the same notification instead of stacking new ones.
     */
    private static final int NOTIFICATION_ID = 888;

    private final QuinoaContext quinoaContext;

    public DataCollectionVerification(QuinoaContext quinoaContext, TestingConstraint... constraints) {
        super(constraints);
        this.quinoaContext = quinoaContext;
    }

    @Override
    protected void proceed() {
        triggerInstantConfigurationDownload();
        // The notification is shown only after the download service has been asked to start.
        showNotification("Configuration downloading...", true);
    }

    public void triggerLocationPulling() {
        showNotification("Pulling location...", true);
        LocationByAlarmIntervalPuller locationByAlarmIntervalPuller = getLocationByAlarmIntervalPuller();
        // A detector built fresh from current configuration supplies the location request timings.
        VisitDetector visitDetector = getVisitDetector();
        locationByAlarmIntervalPuller.startImmediately(
                quinoaContext,
                visitDetector.getLocRequestExpirationMs(),
                visitDetector.getLocRequestIntervalMs(),
                DetectType.VERIFICATION, VisitType.FAKE, null);
    }

    public void triggerFakeVisit() {
        Intent intent = new Intent();
        intent.setAction("com.talvato.intent.action.VISIT");
        // The fake visit is generated for the current wall-clock time.
        Visit visit = getFakeVisitGenerator().generate(System.currentTimeMillis());
        intent.putExtra("visit", visit);
        // Sent as an implicit broadcast with the custom VISIT action; the visit travels under the
        // extra key "visit".
        quinoaContext.sendBroadcast(intent);
    }

    public void showNotification(String text, boolean isProgress) {
        // Each status text is also written to the production debug log.
        TRACER.traceProductionDebugLog(text);
        NotificationHelper.showNotification(quinoaContext, NOTIFICATION_ID, "Data collection verification", text, isProgress);
    }

    private void triggerInstantConfigurationDownload() {
        // An explicit intent to ConfigDownloadService; the action and testing-feature extra tell
        // it to download at once for this test.
        Intent intent = new Intent(quinoaContext.getContext(), ConfigDownloadService.class);
        intent.setAction("action_instant_run");
        intent.putExtra("extra_testing_feature", TestingFeatureType.DATA_COLLECTION);
        quinoaContext.startService(intent);
    }

    @VisibleForTesting
    FakeVisitGenerator getFakeVisitGenerator() {
        // Builds a new generator on each call; package-visible so tests can replace it.
        return new FakeVisitGenerator(new EventIdGenerator(),
                new VisitDetectorConfigurator(quinoaContext, GlobalGson.INSTANCE));
    }

    @VisibleForTesting
    LocationByAlarmIntervalPuller getLocationByAlarmIntervalPuller() {
        // Wraps the context's AlarmManager in the compat helper the puller schedules through.
        return new LocationByAlarmIntervalPuller(new AlarmManagerCompat(quinoaContext.getAlarmManager()));
    }

    @VisibleForTesting
    VisitDetector getVisitDetector() {
        // Built anew on each call, so changed configuration is picked up.
        return VisitDetectorBuilder.build(quinoaContext);
    }
}
