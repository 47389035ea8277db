/*
 * Refreshes a mix cache in the background when an update intent arrives, and reports the outcome
 * to the caller's ResultReceiver. onHandleIntent builds an ApiHelper once from the intent's
 * credentials, stores the receiver, then runs updateCache. updateCache uses the stored last-update
 * date to decide whether to fetch the changed mix ids and then those mixes. Each reached outcome
 * is sent as either a success bundle with a count or an error bundle with a message. The receiver
 * field must be set before updateCache runs, since both reporting methods send through it.
 */
package com.quamevio.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import com.quamevio.sdk.api.RockerCallback;
import com.quamevio.sdk.api.models.get.MixChecksum;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.preferences.RMRPreferences;
import com.quamevio.sdk.utils.RockerUtils;
import com.quamevio.sdk.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;

import retrofit2.Response;

public class PreloadService extends IntentService {

    private static final String TAG = PreloadService.class.getSimpleName();
    public static final String ACTION_UPDATE = "action_update_cache";
    /**
     * Replaced on each handled intent, so results go to the receiver of the most recent request.
     */
    private ResultReceiver receiver;
    /**
     * Created lazily on the first handled intent, so later intents' username and password are
     * ignored while this instance lives.
     */
    private ApiHelper mApiHelper;

    public PreloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Intents with another action or without a "receiver" extra are dropped with no reply.
            if (ACTION_UPDATE.equals(action) && intent.hasExtra("receiver")) {
                if (mApiHelper == null) {
                    mApiHelper = new ApiHelper(intent.getStringExtra("username"), intent.getStringExtra("password"), this);
                }
                receiver = intent.getParcelableExtra("receiver");
                updateCache();
            }
        }
    }

    private void sendSuccessfulResponse(int mixes) {
        Bundle bundle = new Bundle();
        bundle.putInt("updated_mix_count", mixes);
        // The receiver tells success from failure by this code versus PRELOAD_RESULT_FAILED.
        receiver.send(Rocker.PRELOAD_RESULT_OK, bundle);
    }

    private void sendError(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("update_error", error);
        receiver.send(Rocker.PRELOAD_RESULT_FAILED, bundle);
    }

    private void updateCache() {
        Map<String, String> options = new HashMap<>();
        // -1 is the value before any update date has been recorded.
        long lastUpdatedDate = RMRPreferences.getLastUpdateDate(this);

        if (lastUpdatedDate == -1) { //lastUpdateDate == -1 -> Means first time app is run.
            // On first run only the date is recorded; nothing is fetched and zero is reported.
            RMRPreferences.setLastUpdateDate(this, DateTime.now().getMillis());
            sendSuccessfulResponse(0);

        } else {
            DateTime dt = new DateTime(lastUpdatedDate);
            //modified_date param should be formatted yyyy-MM-dd
            options.put("modified_date", dt.toString("yyyy-MM-dd"));
            DateTime today = DateTime.now();

            // Counts calendar days, not 24-hour spans: saved at 23:00 yesterday and run at 01:00
            // today gives 1, so the update runs.
            Days days = Days.daysBetween(dt.toLocalDate(), today.toLocalDate());

            if (days.getDays() < 1) { //Only update the cache once a day
                sendSuccessfulResponse(0);

            } else {
                try {
                    Response<MixChecksum> response = mApiHelper.mixChecksum(options);
                    // A non-2xx reply is reported with its parsed error message and leaves the
                    // saved date unchanged, so the next run retries.
                    if (response != null && !response.isSuccessful()) {
                        sendError(RockerUtils.parseError(response).getError());
                        return;
                    }
                    // A missing reply or empty body is treated as nothing to update, and the saved
                    // date is left unchanged.
                    if (response == null || response.body() == null) {
                        sendSuccessfulResponse(0);
                        return;
                    }
                    List<String> returnedMixes = response.body().getUpdatedMixes();
                    String[] mixIds = returnedMixes.toArray(new String[returnedMixes.size()]);
                    int[] mixes = StringUtil.stringArrayToIntArray(mixIds);

                    mApiHelper.getMix(
                            mixes,
                            new RockerCallback<List<Mix>>() {
                                @Override
                                public void onSuccess(List<Mix> data) {
                                    sendSuccessfulResponse(data.size());
                                    // The date advances only after mixes arrive, so a failed fetch
                                    // is retried next run; it is saved after the count is sent.
                                    RMRPreferences.setLastUpdateDate(PreloadService.this, DateTime.now().getMillis());
                                }

                                @Override
                                public void onError(Throwable t) {
                                    sendError(t.getMessage());
                                }
                            });

                } catch (Exception e) {
                    // An exception from the checksum call, id conversion or getMix is reported as
                    // an error instead of escaping the service.
                    sendError(e.getMessage());
                }
            }

        }

    }


}
