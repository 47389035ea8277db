/*
 * Handles a tap on the survey notification. It builds the survey URL with the user id and app id
 * appended, and opens it in the browser when the redirect handler is absent or is the library's
 * own value. It then broadcasts the URL to the host app, records the click and stops the
 * notification refresher. The extras it reads are the ones NotificationSender puts on the click
 * PendingIntent, under the same constants. Collaborators are created fresh on every call through
 * package-private factory methods, which a test subclass can override.
 */
package com.talvato.android.quinoa.lib.notifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.UserDataManager;
import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.configuration.ConfigLoader;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Handles the click of the survey notification and opens the survey url appended with user data.
 */
public class ClickNotificationReceiver extends BaseNotificationReceiver {

    private static final Tracer TRACER = new Tracer("ClickNotificationReceiver");

    public ClickNotificationReceiver() {
        super("ClickNotificationReceiver");
    }

    @Override
    @TargetApi(11)
    public void receiveAsync(Context context, @NonNull Intent intent) {
        TRACER.trace("Notification clicked");

        QuinoaContext quinoaContext = getQuinoaContext(context);
        String handlerName = intent.getStringExtra(NotificationSender.EXTRA_REDIRECT_HANDLER);
        String url = intent.getStringExtra(NotificationSender.EXTRA_SURVEY_URL);
        url = appendParamsToUrl(quinoaContext, url);

        // When appendParamsToUrl returned null after an encoding failure, none of the steps below
        // run: no browser, no broadcast, no logging.
        if (!TextUtils.isEmpty(url)) {
            // Any other handler value, such as NotificationSender.APP_REDIRECT_HANDLER, skips the
            // browser and leaves opening the URL to whoever receives the broadcast below.
            if (handlerName == null || handlerName.equals(NotificationSender.SENSE360_REDIRECT_HANDLER)) {
                openSurveyUrlInBrowser(context, url);
            }

            // The broadcast goes out for every handler value and carries the URL with the
            // parameters added, under the survey_url key.
            Intent clientIntent = new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CLICKED");
            clientIntent.putExtra("survey_url", url);
            context.sendBroadcast(clientIntent);

            String notificationId = intent.getStringExtra(NotificationSender.EXTRA_NOTIFICATION_ID);
            // Logs action code 2 against the notification id that came with the click intent.
            saveAndLogEventAction(quinoaContext, notificationId, 2);

            NotificationRefresherController refresherController = getNotificationRefresherController(quinoaContext);
            // Ends the refreshing that NotificationCheckerReceiver begins with
            // attemptToStartRefreshing after a send.
            refresherController.stopRefreshing();
        }
    }

    /**
     * Opens the url in the device default browser
     * @param context app context
     * @param url the url
     */
    private void openSurveyUrlInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A broadcast receiver is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to start
        // one. Combined with it, FLAG_ACTIVITY_CLEAR_TASK (added in API 11, hence the TargetApi)
        // clears the target task first.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Appends the user data to the survey url
     *
     * @param quinoaContext
     * @param url
     * @return The url with the appended user data
     */
    private String appendParamsToUrl(QuinoaContext quinoaContext, String url) {
        UserDataManager userDataManager = getUserDataManager(quinoaContext);
        String userId = userDataManager.getUserId();
        String appId = quinoaContext.getAppId();
        try {
            // The parameters are joined after a fixed '?' and URL-encoded as UTF-8. For example,
            // "/s" with user id "a b" and app id "x1" becomes "/s?user_id=a+b&app_id=x1&p=2".
            url = url + "?user_id=" + URLEncoder.encode(userId, "utf-8")
                    + "&app_id=" + URLEncoder.encode(appId, "utf-8")
                    + "&p=2";
        } catch (UnsupportedEncodingException e) {
            TRACER.traceError(e);
            // UTF-8 support is required of every Java platform, so this branch is not expected to
            // run; returning null makes receiveAsync skip all of its work.
            url = null;
        }

        return url;
    }

    @VisibleForTesting
    QuinoaContext getQuinoaContext(Context context) {
        return new QuinoaContext(context);
    }

    @VisibleForTesting
    UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    @VisibleForTesting
    NotificationRefresherController getNotificationRefresherController(QuinoaContext quinoaContext) {
        // Builds the refresher from its own config loader and time helper, in the same way
        // NotificationCheckerReceiver wires it.
        ConfigFileReader configFileReader = new ConfigFileReader();
        ConfigLoader configLoader = new ConfigLoader(quinoaContext, configFileReader);
        TimeHelper timeHelper = new TimeHelper();
        NotificationRefresherController notificationRefresherController =
                new NotificationRefresherController(quinoaContext, configLoader, timeHelper);
        return notificationRefresherController;
    }
}
