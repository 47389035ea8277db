/*
 * Stores the SDK's account details, API credentials, subscription level, excluded mix ids and last
 * update time in one private SharedPreferences file, each under a fixed key. Every getter reads
 * through getSettings and returns its own default when the key is absent. Every setter writes one
 * key through a fresh editor and commits it before returning, so a read after a setter returns the
 * new value. The excluded mix ids are the one list value and are kept as a single comma-joined
 * string.
 */
package com.quamevio.sdk.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RMRPreferences {

    public static final String API_PASSWORD = "api_password";
    public static final String API_USER_NAME = "api_user_name";
    public static final String EXCLUDED_MIX_IDS = "excluded_mix_ids";
    public static final String API_SAMPLE_ID = "api_sample_id";
    public static final String SUBSCRIPTION_LEVEL = "subscription_level";
    public static final String USER_NAME = "username";
    public static final String USER_ID = "user_id";
    private static final String LAST_UPDATE_DATE = "last_update_date";

    /**
     * All accessors share this one file name, and MODE_PRIVATE limits the file to the calling app.
     */
    protected static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("rmr_preferences_external",
                Context.MODE_PRIVATE);
    }

    /**
     * Each call starts a new editor, so two setters called in a row are two separate commits and
     * disk writes.
     */
    protected static SharedPreferences.Editor getSettingsEditor(Context context) {
        return getSettings(context).edit();
    }

    public static String getApiPassword(Context context) {
        return getSettings(context).getString(API_PASSWORD, "");
    }

    public static String getApiSampleId(Context context) {
        // Unlike the other string getters, this returns "0" rather than an empty string when no
        // sample id has been stored.
        return getSettings(context).getString(API_SAMPLE_ID, "0");
    }

    public static String getApiUserName(Context context) {
        return getSettings(context).getString(API_USER_NAME, "");
    }

    /**
     * Example: a stored "12,7" splits into ["12", "7"]. An empty or missing value returns a new
     * empty ArrayList rather than splitting.
     */
    public static List<String> getExcludedMixes(Context context) {
        String excludedMixString = getSettings(context).getString(EXCLUDED_MIX_IDS, "");
        if (excludedMixString.equals("")) {
            return new ArrayList<>();
        } else {
            // Arrays.asList gives a fixed-size list backed by the split array, so callers cannot
            // add to or remove from it, unlike the empty-case ArrayList.
            return Arrays.asList(excludedMixString.split(","));
        }
    }

    public static void setLastUpdateDate(Context context, long date) {
        getSettingsEditor(context).putLong(LAST_UPDATE_DATE, date).commit();
    }

    public static long getLastUpdateDate(Context context) {
        // Returns -1 when no update time has ever been stored.
        return getSettings(context).getLong(LAST_UPDATE_DATE, -1);
    }

    public static String getUserId(Context ctx) {
        return getSettings(ctx).getString(USER_ID, "");
    }

    public static String getUserName(Context ctx) {
        return getSettings(ctx).getString(USER_NAME, "");
    }

    public static int getSubscriptionLevel(Context context) {
        // Returns level 1 when none has been stored.
        return getSettings(context).getInt(SUBSCRIPTION_LEVEL, 1);
    }

    public static void setApiPassword(Context context, String apiPassword) {
        getSettingsEditor(context).putString(API_PASSWORD, apiPassword).commit();
    }

    public static void setApiSampleId(Context context, String sampleId) {
        getSettingsEditor(context).putString(API_SAMPLE_ID, sampleId).commit();
    }

    public static void setApiUserName(Context context, String apiUserName) {
        getSettingsEditor(context).putString(API_USER_NAME, apiUserName).commit();
    }

    /**
     * Example: ["12", "7"] is stored as "12,7". An empty list stores an empty string, which
     * getExcludedMixes reads back as an empty list.
     */
    public static void setExcludedMixes(Context context, List<String> excludedMixes) {
        StringBuilder excludeStringBuilder = new StringBuilder();
        for (String mixId : excludedMixes) {
            // A comma goes before every id after the first, so the stored string has no leading or
            // trailing separator.
            if (excludeStringBuilder.toString().length() > 0) {
                excludeStringBuilder.append(",");
            }
            excludeStringBuilder.append(mixId);
        }
        getSettingsEditor(context).putString(EXCLUDED_MIX_IDS,
                excludeStringBuilder.toString()).commit();
    }

    public static void setSubscriptionLevel(Context context, int subId) {
        getSettingsEditor(context).putInt(SUBSCRIPTION_LEVEL, subId).commit();
    }

    public static void setUserId(Context ctx, String userId) {
        getSettingsEditor(ctx).putString(USER_ID, userId).commit();
    }

    public static void setUsername(Context context, String userName) {
        getSettingsEditor(context).putString(USER_NAME, userName).commit();
    }
}
