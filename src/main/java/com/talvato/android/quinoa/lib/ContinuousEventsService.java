/*
 * On each start intent, logs a service-start event recording whether the intent carried the
 * force-restart action.
 */
package com.talvato.android.quinoa.lib;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.talvato.android.quinoa.lib.components.SensorEventType;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts continuous data collection; the FORCE_RESTART action marks a forced restart.
 */
public class ContinuousEventsService extends BaseIntentService {

    public static final String ACTION_FORCE_RESTART = "com.talvato.android.quinoa.lib.action.FORCE_RESTART";

    public ContinuousEventsService() {
        super("ContinuousEventsService");
    }

    @Override
    protected void handleIntent(@NonNull Intent intent) {
        Map<String, String> values = new HashMap<>();
        // Calling equals on the constant makes a null action give "false" instead of throwing; the
        // flag is stored as the text "true" or "false".
        values.put("force_restart", Boolean.toString(ACTION_FORCE_RESTART.equals(intent.getAction())));
        GeneralEventLogger.INSTANCE.logNoLoc(SensorEventType.SERVICE_START, getClass(), "handleIntent", values);
    }
}
