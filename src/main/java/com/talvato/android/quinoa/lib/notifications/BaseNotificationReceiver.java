/*
 * Gives every notification receiver one way to run its handling on a background thread, with
 * goAsync keeping the broadcast open until receiveAsync returns or throws. Subclasses record the
 * user's response with saveAndLogEventAction. It overwrites the single last-action record in its
 * own preferences store and logs a NOTIFICATION_ACTION event carrying the id and the action code.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.talvato.android.quinoa.lib.GeneralEventLogger;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorEventType;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the notification receivers: the work runs off the main thread while the broadcast is
 * kept alive, and each action on a notification is saved and logged by its code.
 */
public abstract class BaseNotificationReceiver extends BroadcastReceiver {

    static final String ACTIONS_STORE = "QuinoaNotificationActions";
    static final String KEY_LAST_NOTIFICATION_ID = "last_notification_id";
    static final String KEY_LAST_ACTION = "last_action";
    static final String KEY_LAST_ACTION_TIME = "last_action_time";

    private final Tracer tracer;

    public BaseNotificationReceiver(String tag) {
        tracer = new Tracer(tag);
    }

    public abstract void receiveAsync(Context context, @NonNull Intent intent);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync has to be called before onReceive returns; after that, the process may be
        // reclaimed unless the pending result is finished.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    receiveAsync(context, intent);
                } catch (Exception e) {
                    tracer.traceError(e);
                } finally {
                    // Finishing releases the broadcast; if it were skipped, the broadcast would
                    // stay held until the system timed it out.
                    if (pendingResult != null) {
                        pendingResult.finish();
                    }
                }
            }
        }).start();
    }

    void saveAndLogEventAction(QuinoaContext quinoaContext, String notificationId, int action) {
        // Only the latest action is kept: a second response replaces the id, code and time of the
        // first.
        quinoaContext.getSharedPreferences(ACTIONS_STORE).edit()
                .putString(KEY_LAST_NOTIFICATION_ID, notificationId)
                .putInt(KEY_LAST_ACTION, action)
                .putLong(KEY_LAST_ACTION_TIME, System.currentTimeMillis())
                .commit();
        Map<String, String> values = new HashMap<>();
        values.put("notification_id", notificationId);
        values.put("action", String.valueOf(action));
        GeneralEventLogger.INSTANCE.logNoLoc(SensorEventType.NOTIFICATION_ACTION, getClass(), "saveAndLogEventAction", values);
    }

    TimeHelper getTimeHelper() {
        return new TimeHelper();
    }

    void notifyClients(Context context, String action) {
        context.sendBroadcast(new Intent(action));
    }
}
