/*
 * Keeps one notification in its own SharedPreferences store and reads it back. saveNotification
 * asks the validator first: a valid notification is written field by field, while an invalid or
 * null one wipes the whole store, so the store holds one notification's keys or none.
 * loadNotification rebuilds a QuinoaNotification from whatever keys are present. Missing strings
 * come back null, and a missing interval falls back to the build-time checker interval.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.BuildConfig;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.InvalidConfigurationException;

public class QuinoaNotificationManager {

    private static final Tracer TRACER = new Tracer("QuinoaNotificationManager");

    static final String NOTIFICATION_STORE = "QuinoaNotification";
    static final String NOTIFICATION_TITLE_KEY = "notification_title";
    static final String NOTIFICATION_TEXT_KEY = "notification_text";
    static final String NOTIFICATION_TICKER_KEY = "notification_ticker";
    static final String NOTIFICATION_URL_KEY = "notification_url";
    static final String NOTIFICATION_ID_KEY = "notification_id";
    static final String NOTIFICATION_INTERVAL_KEY = "notification_interval";
    static final String NOTIFICATION_REDIRECT_HANDLER = "notification_redirect_handler";
    /**
     * Stored in place of a null or empty id, so a saved notification always has a non-empty id.
     */
    private static final String DEFAULT_NOTIFICATION_ID = "SenseNA";
    private SharedPreferences preferences;
    private QuinoaNotificationValidator quinoaNotificationValidator;

    public QuinoaNotificationManager(QuinoaContext context, QuinoaNotificationValidator validator) {
        this.preferences = context.getSharedPreferences(NOTIFICATION_STORE);
        this.quinoaNotificationValidator = validator;
    }

    /**
     * Returns the commit result of whichever branch ran, so true on the invalid path only means
     * the store was cleared, not that anything was saved.
     */
    public boolean saveNotification(QuinoaNotification notification) {
        if (quinoaNotificationValidator.isValid(notification)) {
            return saveToStorage(notification);
        } else {
            // A null notification clears the store without tracing an error; only a non-null
            // invalid one is reported.
            if (notification != null) {
                TRACER.traceError(new InvalidConfigurationException("Notification is invalid"));
            }
            return deleteNotification();
        }
    }

    private boolean deleteNotification() {
        // Clears every key, the interval included, so the next load gets null fields and the
        // default interval.
        return preferences.edit().clear().commit();
    }

    public QuinoaNotification loadNotification() {
        String id = preferences.getString(NOTIFICATION_ID_KEY, null);
        String title = preferences.getString(NOTIFICATION_TITLE_KEY, null);
        String text = preferences.getString(NOTIFICATION_TEXT_KEY, null);
        String ticker = preferences.getString(NOTIFICATION_TICKER_KEY, null);
        String url = preferences.getString(NOTIFICATION_URL_KEY, null);
        // Uses the stored interval if one was saved, otherwise the build-time default.
        long interval = getInterval(BuildConfig.NOTIFICATION_CHECKER_INTERVAL_SECS);
        String redirectHandler = preferences.getString(NOTIFICATION_REDIRECT_HANDLER, null);
        return new QuinoaNotification(id, title, text, ticker, url, interval, redirectHandler);
    }

    /**
     * Lets callers read the interval without building a whole notification; defaultInterval is
     * returned only when no interval was ever saved or the store was cleared.
     */
    public long getInterval(long defaultInterval) {
        return preferences.getLong(NOTIFICATION_INTERVAL_KEY, defaultInterval);
    }

    private boolean saveToStorage(QuinoaNotification notification) {
        // One editor writes all fields, so they land together in a single commit; a null interval
        // is stored as the build-time default.
        SharedPreferences.Editor editor = preferences.edit()
                .putString(NOTIFICATION_ID_KEY, TextUtils.isEmpty(notification.getId()) ? DEFAULT_NOTIFICATION_ID : notification.getId())
                .putString(NOTIFICATION_TITLE_KEY, notification.getTitle())
                .putString(NOTIFICATION_TEXT_KEY, notification.getText())
                .putString(NOTIFICATION_TICKER_KEY, notification.getTicker())
                .putString(NOTIFICATION_URL_KEY, notification.getUrl())
                .putLong(NOTIFICATION_INTERVAL_KEY, notification.getInterval() == null ? BuildConfig.NOTIFICATION_CHECKER_INTERVAL_SECS : notification.getInterval())
                .putString(NOTIFICATION_REDIRECT_HANDLER, notification.getRedirectHandler());
        // commit writes synchronously and reports whether the write succeeded.
        return editor.commit();
    }
}
