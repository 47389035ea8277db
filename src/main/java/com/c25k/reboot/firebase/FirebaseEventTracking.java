/*
 * Sends analytics to Firebase Analytics, with each public entry point first passing the stored
 * "terms_firebase_analytics" preference to SDKTermsSetupManager.canSDKBeInitialized and returning
 * silently when that check fails. trackEvent logs a Firebase event named by the category, carrying
 * a single parameter whose key is the action and whose value is the label. trackWorkoutEvent
 * builds a per-workout action name from an Exercise's week and day and routes it through
 * trackEvent, so the consent check runs twice on that path. addFirebaseAnalyticsUserProperty sets
 * a user property on an analytics instance the caller supplies.
 */
package com.c25k.reboot.firebase;

import android.content.Context;
import android.os.Bundle;

import com.c25k.reboot.R;
import com.c25k.reboot.consentmanagement.SDKTermsSetupManager;
import com.c25k.reboot.database.models.Exercise;
import com.c25k.reboot.utils.LogService;
import com.c25k.reboot.utils.SharedPreferencesUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEventTracking {

    public static final String EVENT_UPGRADE_PRO_VERSION = "upgrade_pro_version";

    public static final String EVENT_SHARE_FACEBOOK = "facebook_share";
    public static final String EVENT_SHARE_TWITTER = "twitter_share";
    public static final String EVENT_SHARE_INSTAGRAM = "instagram_share";
    public static final String EVENT_SHARE_MFP = "mfp_share";

    public static final String EVENT_RATE_LIKE = "like";
    public static final String EVENT_RATE_DISLIKE = "dislike";

    public static String TAG = "FirebaseEventTracking";
    public static final String CATEGORY_DOWNLOAD_APP = "category_download_running_app";
    public static final String EVENT_DOWNLOAD_10K_APP = "download_10K_app";
    public static final String EVENT_DOWNLOAD_13K_APP = "download_13K_app";
    public static final String EVENT_DOWNLOAD_26K_APP = "download_26K_app";
    /**
     * Placeholders inside EVENT_WORKOUT_FINISHED that trackWorkoutEvent replaces literally with
     * numbers.
     */
    private static final String WEEK_VALUE = "{week_value}";
    private static final String DAY_VALUE = "{day_value}";
    private static final String CATEGORY_WORKOUT_FINISHED = "category_workout_finished";
    /**
     * For week 2, day 3 this becomes "workout_end_week_2_day_3".
     */
    private static final String EVENT_WORKOUT_FINISHED = "workout_end_week_{week_value}_day_{day_value}";
    public static final String CATEGORY_RATE_DIALOG = "category_rate_dialog";
    public static final String CATEGORY_SHARE = "category_share";
    public static final String CATEGORY_SIGN_UP_FOR_EMAIL = "category_sign_up_for_email";
    public static final String EVENT_GPS_TRACK_ENABLED = "enabled";
    public static final String EVENT_GPS_TRACK_DISABLED = "disabled";
    public static final String EVENT_SENSE360_IS_TURNED_ON = "sense360_is_turned_on";
    public static final String EVENT_XMODE_IS_TURNED_ON = "x_mode_is_turned_on";
    /**
     * This week and day pair matches the action name EVENT_FINISH_WK_1_D_3 below.
     */
    public static final int FINISH_WORKOUT_WEEK = 1;
    public static final int FINISH_WORKOUT_DAY = 3;
    public static final String CATEGORY_GPS_TRACK = "gps_track_enable";
    public static final String EVENT_FINISH_WK_1_D_3 = "finish_week_1_day_3";

    public static final String EVENT_GOOGLE_REWARDABLE_VIDEO_AD_PRESENTED = "GoogleRewardableVideoAd_Presented";
    public static final String EVENT_GOOGLE_REWARDABLE_VIDEO_AD_REWARD_RECEIVED = "GoogleRewardableVideoAd_Reward_Received";
    public static final String EVENT_GOOGLE_REWARDABLE_VIDEO_AD_ALERT_SHOWN = "GoogleRewardableVideoAd_Alert_Shown";
    public static final String EVENT_GOOGLE_REWARDABLE_VIDEO_AD_ALERT_YES = "GoogleRewardableVideoAd_Alert_Yes";
    public static final String EVENT_GOOGLE_REWARDABLE_VIDEO_AD_ALERT_NO = "GoogleRewardableVideoAd_Alert_No";
    public static final String EVENT_GOOGLE_REWARDABLE_VIDEO_AD_UPGRADE_PUSHED = "GoogleRewardableVideoAd_Upgrade_Pushed";
    public static final String EVENT_GOOGLE_REWARDABLE_VIDEO_AD_SUBSCRIBE_PUSHED = "GoogleRewardableVideoAd_Subscribe_Pushed";
    public static final String EVENT_PRO_BUTTON_CLICKED = "pro_button_clicked";
    public static final String EVENT_MUSIC_SUBSCRIPTION_PURCHASED = "music_subscription_purchased";

    public static void trackEvent(Context context, String category, String action, String label) {
        // A null context returns before the preference is read; otherwise the stored value, or -1
        // when none is stored, decides whether anything is sent.
        if (context == null || !SDKTermsSetupManager.canSDKBeInitialized(context,
                SharedPreferencesUtils.getInstance().get("terms_firebase_analytics", -1))) {
            return;
        }

        LogService.log(TAG, "trackEvent() called with: context = [" + context + "], category = [" + category + "], action = [" + action + "], label = [" + label + "]");

        Bundle params = new Bundle();
        // The action becomes the parameter key and the label its value, so trackEvent(ctx,
        // CATEGORY_SHARE, EVENT_SHARE_FACEBOOK, "x") logs event "category_share" with
        // facebook_share = "x".
        params.putString(action, label);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(category,params);
        LogService.log(TAG, action + "-" + label + " : " + category);
    }

    /**
     * The caller supplies the analytics instance; only that instance, not the context, is
     * null-checked before the consent test.
     */
    public static void addFirebaseAnalyticsUserProperty(Context context, FirebaseAnalytics firebaseAnalytics, String key, String value) {
        if (firebaseAnalytics == null || !SDKTermsSetupManager.canSDKBeInitialized(context,
                SharedPreferencesUtils.getInstance().get("terms_firebase_analytics", -1))) {
            return;
        }
        firebaseAnalytics.setUserProperty(key, value);
        LogService.log(TAG, key + " - " + value);
    }

    /**
     * Returns true only for one of the two exact package names; a null context gives false.
     */
    private static boolean isC25KOrC10KApp(Context context) {
        return context != null && (context.getPackageName().equals("com.c25k2") || context.getPackageName().equals("com.c10kforpink2"));
    }

    /**
     * Unlike trackEvent, this does not null-check the context before the consent test, and it
     * later reads a string resource from it.
     */
    public static void trackWorkoutEvent(Exercise exercise, Context mContext) {

        if (!SDKTermsSetupManager.canSDKBeInitialized(mContext,
                SharedPreferencesUtils.getInstance().get("terms_firebase_analytics", -1))) {
            return;
        }

        String eventName = EVENT_WORKOUT_FINISHED;
        // Literal replace, not regex, so the braces in the placeholders need no escaping; week 3
        // and day 2 give "workout_end_week_3_day_2".
        eventName = eventName.replace(WEEK_VALUE, String.valueOf(exercise.getWeek()));
        eventName = eventName.replace(DAY_VALUE, String.valueOf(exercise.getDay()));
        // The label joins the text_duration string resource, a space and the duration double, so a
        // duration of 25 appears as "25.0".
        FirebaseEventTracking.trackEvent(mContext,
                CATEGORY_WORKOUT_FINISHED,
                eventName,
                mContext.getString(R.string.text_duration) + " " + exercise.getDuration());
    }
}
