package com.quamevio.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.quamevio.sdk.api.ApiService;
import com.quamevio.sdk.api.ApiServiceGenerator;
import com.quamevio.sdk.api.RockerCallback;
import com.quamevio.sdk.api.models.RMRResponse;
import com.quamevio.sdk.api.models.UpgradeUserResponse;
import com.quamevio.sdk.api.models.get.DjInfoResponse.DjInfoResponse;
import com.quamevio.sdk.api.models.get.ExisitingDjsResponse.ExistingDjsResponse;
import com.quamevio.sdk.api.models.get.ExistingMixIds.ExistingMixIdsResponse;
import com.quamevio.sdk.api.models.get.MixChecksum;
import com.quamevio.sdk.api.models.get.MixInfo.MixInternal;
import com.quamevio.sdk.api.models.get.MixInfo.MixTagInternal;
import com.quamevio.sdk.api.models.get.MixStats;
import com.quamevio.sdk.api.models.get.Recommendations;
import com.quamevio.sdk.api.models.get.UserInfo.UserInfoResponse;
import com.quamevio.sdk.api.models.post.PostUserLogin;
import com.quamevio.sdk.models.Dj;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.MixTag;
import com.quamevio.sdk.models.PlayLog;
import com.quamevio.sdk.models.QuameVioDb;
import com.quamevio.sdk.models.User;
import com.quamevio.sdk.preferences.RMRPreferences;
import com.quamevio.sdk.utils.RMRUtils;
import com.quamevio.sdk.utils.RockerUtils;
import com.quamevio.sdk.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.Days;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wraps ApiService calls and keeps the QuameVioDb cache in step with their results. Apart from
 * mixChecksum, every call is asynchronous and reports through a RockerCallback. Database writes
 * happen in the response handler before onSuccess runs, so the data is stored by the time the
 * caller hears of success.
 */
public class ApiHelper {
    public static final String TAG = ApiHelper.class.getSimpleName();

    private Context context;

    private ApiService api;
    private QuameVioDb mDbHelper;


    /**
     * The credentials are used once to build the service, so a different user or password needs a
     * new ApiHelper. The context is kept for every database and preference call made later from
     * the response handlers.
     */
    public ApiHelper(String username, String password, Context context) {
        mDbHelper = QuameVioDb.getInstance();
        api = getApi(username, password);
        this.context = context;
    }

    public ApiService getApi(String username, String password) {
        return ApiServiceGenerator.createService(ApiService.class, username, password);
    }

    /**
     * NON-ASYNCHRONOUS OPERATION
     * <p>
     * Making this call on the Main thread could cause ANR. Make sure to do this
     * call in async block if need be
     * <p>
     * GET the mix checksums updated between --modified_date parameter and the
     * current date
     *
     * @param getParams put some arbitrary parameters here. The only one really used by
     *                  our API is "modified_date" parameter
     */
    protected Response<MixChecksum> mixChecksum(Map<String, String> getParams) throws IOException {
        // execute() blocks the calling thread. Network failures are thrown as IOException, while
        // non-2xx replies come back as a Response whose isSuccessful() is false, so callers must
        // check it.
        Call<MixChecksum> call = api.getMixChecksums(getParams);
        return call.execute();
    }

    /**
     * A very convenient method call. Grabs ALL of the NEW or UPDATED mixes from
     * the database, gets them from our API's and updates your local database
     * with the mixes. This will ensure that your QuameVio application is up to
     * date with our latest mixes that you may need. This also DOES NOT download
     * any songs onto the SDCard, this is only updating the database of mix
     * information. We suggest calling this method every 24 hours to ensure you
     * have all the latest QuameVio mixes.
     *
     * @param timeStamp this timestamp will be used to call our API and tell it how far
     *                  back we want to grab checksums
     */
    public void preload(long timeStamp, final RockerCallback<RMRResponse> rockerCallback) {
        Map<String, String> getParams = new HashMap<>();
        DateTime dt = new DateTime(timeStamp);
        getParams.put("modified_date", dt.toString("yyyy-MM-dd"));

        // if the time difference between the time stamp and the current time is
        // really quick, then don't even bother with the query
        if (Days.daysBetween(dt.toLocalDate(), DateTime.now().toLocalDate()).getDays() < 1) {
            rockerCallback.onSuccess(new RMRResponse());
        } else {
            Call<MixChecksum> call = api.getMixChecksums(getParams);
            call.enqueue(new Callback<MixChecksum>() {
                @Override
                public void onResponse(Call<MixChecksum> call, Response<MixChecksum> response) {
                    if (response.isSuccessful()) {
                        MixChecksum checksum = response.body();
                        List<String> mixChecksumIds = checksum.getUpdatedMixes();
                        if (mixChecksumIds.size() > 0) {
                            // The changed ids are requested in groups of at most 60, each group
                            // joined with pipes into one mix_id value. For example, 130 ids become
                            // chunks of 60, 60 and 10, which makes three getMix calls running at
                            // the same time.
                            final List<List<String>> mixChunks = RockerUtils.chopped(
                                    mixChecksumIds, 60);
                            final AtomicInteger pendingChunks = new AtomicInteger(mixChunks.size());
                            for (int i = 0; i < mixChunks.size(); i++) {
                                List<String> mixChunk = mixChunks.get(i);
                                HashMap<String, String> params = new HashMap<>();
                                params.put("mix_id", TextUtils.join("|", mixChunk));

                                Call<HashMap<String, MixInternal>> callMixInfo = api
                                        .getMix(params);
                                callMixInfo.enqueue(new Callback<HashMap<String, MixInternal>>() {
                                    @Override
                                    public void onResponse(
                                            Call<HashMap<String, MixInternal>> call,
                                            Response<HashMap<String, MixInternal>> response) {
                                        if (response.isSuccessful()) {
                                            HashMap<String, MixInternal> mixMap = response.body();
                                            // Every mix returned by the server is written with
                                            // addMix. The map keys are ignored here; only the
                                            // values are stored.
                                            for (MixInternal m : mixMap.values()) {
                                                Mix newMix = new Mix(m);
                                                mDbHelper.addMix(context, newMix);
                                            }

                                            // Only the last chunk to be stored, once every chunk
                                            // has succeeded, stores the update time and reports
                                            // success. A failed chunk never counts down, so after
                                            // a failure success is not reported and the date is
                                            // kept. Every chunk that fails reports its own error,
                                            // so the callback can receive onError more than once.
                                            if (pendingChunks.decrementAndGet() == 0) {
                                                RMRResponse data = new RMRResponse();
                                                data.setCode("200");
                                                data.setError(null);
                                                // The stored value is the time of this completion,
                                                // not the timestamp passed in, so it is saved only
                                                // after every chunk's mixes are written.
                                                RMRPreferences.setLastUpdateDate(context,
                                                        DateTime.now().getMillis());
                                                rockerCallback.onSuccess(data);
                                            }
                                        } else {
                                            rockerCallback.onError(new Exception(RockerUtils
                                                    .parseError(response).getError()));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<HashMap<String, MixInternal>> call,
                                            Throwable t) {
                                        rockerCallback.onError(t);
                                    }
                                });
                            }
                        } else {
                            rockerCallback.onSuccess(new RMRResponse());
                        }
                    } else {
                        rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                                .getError()));
                    }
                }

                @Override
                public void onFailure(Call<MixChecksum> call, Throwable t) {
                    rockerCallback.onError(t);
                }
            });
        }
    }

    /**
     * Join all the DJ ids with a pipe '|'. 111|222|333
     *
     * @param ids any amount of DJ ids
     */
    public void getDjInfo(final int[] ids, final RockerCallback<List<Dj>> rockerCallback) {
        // The ids go out as one pipe-joined value. The Dj list follows HashMap iteration over the
        // response, not the order of ids.
        Call<HashMap<String, DjInfoResponse>> call = api.getDjInfo(StringUtil
                .joinWithPipes(ids));
        call.enqueue(new Callback<HashMap<String, DjInfoResponse>>() {
            @Override
            public void onResponse(Call<HashMap<String, DjInfoResponse>> call,
                    Response<HashMap<String, DjInfoResponse>> response) {
                if (response.isSuccessful()) {
                    List<Dj> listOfDjs = new ArrayList<>();
                    HashMap<String, DjInfoResponse> allDjs = response.body();
                    for (DjInfoResponse res : allDjs.values()) {
                        Dj dj = new Dj(res);
                        listOfDjs.add(dj);
                    }
                    rockerCallback.onSuccess(listOfDjs);
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, DjInfoResponse>> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    /**
     * Retrieves all of the current DJ ID's from the QuameVio database.
     */
    public void getAllDjIds(final RockerCallback<int[]> rockerCallback) {
        Call<ExistingDjsResponse> call = api.getAllDjIds();
        call.enqueue(new Callback<ExistingDjsResponse>() {
            @Override
            public void onResponse(Call<ExistingDjsResponse> call,
                    Response<ExistingDjsResponse> response) {
                if (response.isSuccessful()) {
                    ExistingDjsResponse existingDjsResponse = response.body();
                    // need to split all of the ids apart in the array
                    // as they are a comma delimited string
                    String[] ids = existingDjsResponse.getDjId().split("\\s*,\\s*");
                    rockerCallback.onSuccess(StringUtil.stringArrayToIntArray(ids));
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<ExistingDjsResponse> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    /**
     * Retrieves all of the current mix ID's from the QuameVio database.
     *
     * @param sortBy "popularity", "most_downloads", "pub_date", "alpha"
     */
    public void getAllMixIds(@Nullable Integer djId, @Nullable String sortBy,
            final RockerCallback<int[]> rockCallback) {
        Map<String, String> optionalParams = new HashMap<>();
        // Both filters are optional. A null djId is not sent, and a null or empty sortBy is left
        // out as well, so the server applies its own defaults.
        if (djId != null) {
            optionalParams.put("mix_dj_id", String.valueOf(djId));
        }
        if (sortBy != null && !sortBy.isEmpty()) {
            optionalParams.put("sortby", sortBy);
        }
        Call<ExistingMixIdsResponse> call = api.getAllMixIds(optionalParams);
        call.enqueue(new Callback<ExistingMixIdsResponse>() {
            @Override
            public void onResponse(Call<ExistingMixIdsResponse> call,
                    Response<ExistingMixIdsResponse> response) {
                if (response.isSuccessful()) {
                    ExistingMixIdsResponse idHolder = response.body();
                    // need to parse this string into their own
                    // collection of IDs
                    String[] idParts = StringUtil.parseStringIntoArray(idHolder.getMix_id());
                    rockCallback.onSuccess(StringUtil.stringArrayToIntArray(idParts));
                } else {
                    rockCallback.onError(new Exception(RockerUtils.parseError(response).getError()));
                }
            }

            @Override
            public void onFailure(Call<ExistingMixIdsResponse> call, Throwable t) {
                rockCallback.onError(t);
            }
        });
    }

    /**
     * Retrieves mix data by a particular ID. The mix is returned from the
     * database if it is already stored there, otherwise it is fetched and
     * stored in your database.
     */
    public void getMix(final int mixId, final RockerCallback<Mix> rockerCallback) {
        // check to see if the database contains the mix already
        if (mDbHelper.containsMix(context, mixId)) {
            rockerCallback.onSuccess(mDbHelper.getMix(context, mixId));
        } else {
            Map<String, String> getParams = new HashMap<>();
            getParams.put("mix_id", String.valueOf(mixId));
            Call<HashMap<String, MixInternal>> call = api.getMix(getParams);
            call.enqueue(new Callback<HashMap<String, MixInternal>>() {
                @Override
                public void onResponse(Call<HashMap<String, MixInternal>> call,
                        Response<HashMap<String, MixInternal>> response) {
                    if (response.isSuccessful()) {
                        HashMap<String, MixInternal> mixMap = response.body();
                        // The response map is keyed by the mix id as a decimal string, so the id
                        // passed in is used to pick this mix out of it. A map without it is an
                        // unknown mix.
                        MixInternal mixInternal = mixMap.get(String.valueOf(mixId));
                        if (mixInternal == null) {
                            rockerCallback.onError(new Exception("Unknown mix"));
                            return;
                        }
                        Mix mix = new Mix(mixInternal);
                        mDbHelper.addMix(context, mix);
                        rockerCallback.onSuccess(mix);
                    } else {
                        rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                                .getError()));
                    }
                }

                @Override
                public void onFailure(Call<HashMap<String, MixInternal>> call, Throwable t) {
                    rockerCallback.onError(t);
                }
            });
        }
    }

    public void getMix(@Nullable final int[] mixIds, final RockerCallback<List<Mix>> rockerCallback) {
        // The cache is used only when every requested id is already stored. If even one is
        // missing, the request below asks for all of the requested ids. Every mix that comes back
        // is written again and returned, not just the missing ones.
        ArrayList<Integer> missingMixes = mDbHelper.getMissingMixList(context, mixIds);

        // if the database does not contain all of the mixes we are requesting,
        // then query our APIs
        if (missingMixes.size() == 0) {
            rockerCallback.onSuccess(mDbHelper.getMixesIn(context, mixIds));
            Log.d(TAG, "Returning mixes from the database cache");
        } else {
            Map<String, String> getParams = new HashMap<>();
            // When mixIds is null, no mix_id parameter is sent, and what the server returns
            // decides which mixes are stored and returned.
            if (mixIds != null) {
                String ids = StringUtil.joinWithPipes(mixIds);
                getParams.put("mix_id", ids);
            }
            Call<HashMap<String, MixInternal>> call = api.getMix(getParams);
            call.enqueue(new Callback<HashMap<String, MixInternal>>() {
                @Override
                public void onResponse(Call<HashMap<String, MixInternal>> call,
                        Response<HashMap<String, MixInternal>> response) {
                    if (response.isSuccessful()) {
                        HashMap<String, MixInternal> mixInternals = response.body();
                        List<Mix> mixes = new ArrayList<>();
                        for (MixInternal mixInternal : mixInternals.values()) {
                            Mix newMix = new Mix(mixInternal);
                            mixes.add(newMix);
                            mDbHelper.addMix(context, newMix);
                        }

                        // The order of the list follows HashMap iteration over the response, not
                        // the order of mixIds.
                        rockerCallback.onSuccess(mixes);
                    } else {
                        rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                                .getError()));
                    }
                }

                @Override
                public void onFailure(Call<HashMap<String, MixInternal>> call, Throwable t) {
                    rockerCallback.onError(t);

                }
            });
        }
    }

    /**
     * Make a GET call on our API an retrieve user data
     */
    public void getUserInfo(int userId, final RockerCallback<User> rockerCallback) {
        Call<UserInfoResponse> call = api.getUserInfo(userId);
        call.enqueue(new Callback<UserInfoResponse>() {
            @Override
            public void onResponse(Call<UserInfoResponse> call,
                    Response<UserInfoResponse> response) {
                if (response.isSuccessful()) {
                    User user = new User(response.body());
                    // When the helper was built with a null context, the user is returned but not
                    // cached.
                    if (context != null) {
                        mDbHelper.addUser(context, user);
                    }
                    rockerCallback.onSuccess(user);
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<UserInfoResponse> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    /**
     * Make a GET call on our API and retrieve personlized mix recommendations
     */
    public void getRecommendations(@Nullable Integer userId, @Nullable Integer numMixes,
            @Nullable Integer mixId, final RockerCallback<int[]> rockerCallback) {
        Map<String, String> getParams = new HashMap<>();
        // Each filter is sent only when it is non-null. With none set, the request carries no
        // parameters.
        if (userId != null) {
            getParams.put("user_id", String.valueOf(userId));
        }
        if (numMixes != null) {
            getParams.put("num_mixes", String.valueOf(numMixes));
        }
        if (mixId != null) {
            getParams.put("mix_id", String.valueOf(mixId));
        }
        Call<Recommendations> call = api.getRecommendations(getParams);
        call.enqueue(new Callback<Recommendations>() {
            @Override
            public void onResponse(Call<Recommendations> call,
                    Response<Recommendations> response) {
                if (response.isSuccessful()) {
                    Recommendations recommendations = response.body();
                    // The ids come back as one comma-separated string. Spaces around the commas
                    // are removed before parsing, as in getAllDjIds.
                    String[] mixIds = recommendations.getMix_id()
                            .split("\\s*,\\s*");
                    rockerCallback.onSuccess(StringUtil.stringArrayToIntArray(mixIds));
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<Recommendations> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    /**
     * GET Mix tag information for a corresponding mix ID or ID's
     */
    public void getMixTags(@Nullable int[] mixIds,
            final RockerCallback<List<List<MixTag>>> rockerCallback) {
        // This stays empty when mixIds is null, so the tag request is sent with an empty id string
        // instead of an omitted one.
        String ids = "";
        if (mixIds != null) {
            // first check to see if the database contains these mixes, if it
            // does not then
            // query our API
            ArrayList<Integer> missingMixes = mDbHelper.getMissingMixList(context, mixIds);
            // Tags are read from the database only when every requested mix is stored there.
            // Otherwise the server is asked for the tags of all requested ids.
            if (missingMixes.size() == 0) {
                List<List<MixTag>> mixTags = mDbHelper.getMixTags(context, mixIds);
                rockerCallback.onSuccess(mixTags);
                Log.d(TAG, "Returning tags from the database cache");
                return;
            } else {
                // need to create a \\| delimited range of numbers
                ids = StringUtil.joinWithPipes(mixIds);
            }
        }
        Call<HashMap<String, List<MixTagInternal>>> call = api.getMixTags(ids);
        call.enqueue(new Callback<HashMap<String, List<MixTagInternal>>>() {
            @Override
            public void onResponse(Call<HashMap<String, List<MixTagInternal>>> call,
                    Response<HashMap<String, List<MixTagInternal>>> response) {
                if (response.isSuccessful()) {
                    List<List<MixTag>> allMixTags = new ArrayList<>();
                    HashMap<String, List<MixTagInternal>> mixTagMap = response.body();
                    for (String key : mixTagMap.keySet()) {
                        List<MixTag> currentMixTags = new ArrayList<>();
                        // Keys that are not numeric are skipped completely. Their tags are neither
                        // stored nor returned, so the outer list can be shorter than the response
                        // map.
                        if (StringUtil.isNumeric(key)) { // need to make sure
                                                         // the ids are
                                                         // numeric
                            int mixId = Integer.parseInt(key);
                            for (MixTagInternal mixTagInternal : mixTagMap.get(key)) {
                                MixTag tag = new MixTag(mixTagInternal);
                                // The server key is the only source of the mix id for each tag, so
                                // it is written onto every tag before the tags are stored.
                                tag.setMixId(mixId);
                                currentMixTags.add(tag);
                            }
                            mDbHelper.addMixTags(context, currentMixTags);
                            // Each inner list holds the tags of one mix, in HashMap key order. The
                            // tags do not carry their mix id in list position, only in the mixId
                            // field set above.
                            allMixTags.add(currentMixTags);
                        }
                    }
                    rockerCallback.onSuccess(allMixTags);
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, List<MixTagInternal>>> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    /**
     * Retrieves mix stats, either for a single mix ID or sorted by a sorting
     * type. You can sort by rating or number downloads to get the most popular
     * mixes.
     * <p>
     * The call will most likely return ALL of the QuameVio mixes.
     *
     * @param sortBy rating | downloads | number_votes | weekly_plays
     */
    public void getMixStats(@Nullable Integer mixId, @Nullable String sortBy,
            final RockerCallback<List<MixStats>> rockerCallback) {
        Map<String, String> getParams = new HashMap<>();

        // both parameters are optional
        if (sortBy != null
                && sortBy.toLowerCase()
                        .matches("rating|downloads|number_votes|weekly_plays")) {
            getParams.put("sortby", sortBy.toLowerCase());
        }
        if (mixId != null) {
            getParams.put("mix_id", String.valueOf(mixId));
        }

        Call<HashMap<String, MixStats>> call = api.getMixStats(getParams);
        call.enqueue(new Callback<HashMap<String, MixStats>>() {
            @Override
            public void onResponse(Call<HashMap<String, MixStats>> call,
                                   Response<HashMap<String, MixStats>> response) {
                if (response.isSuccessful()) {
                    // Every returned stat is written with updateStats before the callback runs, so
                    // the database is up to date when onSuccess fires.
                    List<MixStats> statList = new ArrayList<>(response.body().values());
                    for (MixStats stat : statList) {
                        mDbHelper.updateStats(context, stat);
                    }
                    rockerCallback.onSuccess(statList);
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response).getError()));
                }
            }

            @Override
            public void onFailure(Call<HashMap<String, MixStats>> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    /**
     * Create a new QuameVio user. A premium user is registered with
     * subscription level 2, otherwise the user starts off as a basic user.
     *
     * @param extraParams field is optional, it is a great place to store your information about your user.
     * Some of the parameters suggested are "first_name", "birthday", "gender", "primary_marketing_interest", "user_location"
     */
    public void createNewUser(String username, String regSource, String externalUserId, final boolean isPremium, Map<String, String> extraParams,
                              final RockerCallback<User> rockerCallback) {
        // Subscription levels are sent as strings: "2" for premium and "1" for basic. upgradeUser
        // and downgradeUser send the same two values.
        String isPremiumS = (isPremium) ? "2" : "1";
        if (extraParams == null) {
            extraParams = new HashMap<>();
        }

        //Add user Subscription Level
        extraParams.put("subscription_id", isPremiumS);
        Call<UserInfoResponse> call = api.postUserRegistration(username, regSource, externalUserId,
                extraParams);
        call.enqueue(new Callback<UserInfoResponse>() {
            @Override
            public void onResponse(Call<UserInfoResponse> call,
                                   Response<UserInfoResponse> response) {
                if (response.isSuccessful()) {
                    User newUser = new User(response.body());
                    mDbHelper.addUser(context, newUser);
                    rockerCallback.onSuccess(newUser);
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<UserInfoResponse> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    // POST a comment to a mix
    // need to allow people to edit their comments if they made them under the
    // same user id
    public void postNewMixComment(int mixId, String comment, int userId,
            final RockerCallback<ResponseBody> rockerCallback) {
        Call<ResponseBody> call = api.postNewMixComment(mixId, "", comment, userId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    rockerCallback.onSuccess(response.body());
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    public void postNewMixRating(int mixId, int rating,
            final RockerCallback<ResponseBody> rockerCallback) {
        // The rating is always sent with the loopback address, not the device's own address.
        String ip = "127.0.0.1";
        Call<ResponseBody> call = api.postNewMixRating(mixId, rating, ip);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    rockerCallback.onSuccess(response.body());
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    public void postUserLogin(String username, String externalId, String source,
            final RockerCallback<Integer> rockerCallback) {
        Call<PostUserLogin> call = api.postUserLogin(username, externalId, source);
        call.enqueue(new Callback<PostUserLogin>() {
            @Override
            public void onResponse(Call<PostUserLogin> call, Response<PostUserLogin> response) {
                if (response.isSuccessful()) {
                    PostUserLogin postUserLogin = response.body();
                    String sUserId = postUserLogin.getUser_id();
                    // The server reports a failed login as user id "0" or as a value that is not
                    // numeric, not as an HTTP error. That case reaches onSuccess with null, so
                    // callers must check for null rather than wait for onError.
                    if (StringUtil.isNumeric(sUserId) && !sUserId.trim().equals("0")) {
                        // if the user ID is not 0 then the user was able
                        // to successfully login
                        int userId = Integer.parseInt(sUserId);
                        // The active user in the database changes only after a login the server
                        // accepted.
                        mDbHelper.setActiveUser(context, userId);
                        rockerCallback.onSuccess(userId);
                    } else {
                        // if the user was not able to login, return a value
                        // of null
                        rockerCallback.onSuccess(null);
                    }
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<PostUserLogin> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    /**
     * Take a QuameVio user from a basic level to a premium level subscription
     * it will also add X months onto their subscription date.
     *
     * @param upgradeLength the number of months you want to increase their subscription
     */
    public void upgradeUser(int userId, int upgradeLength, String paySource,
            final RockerCallback<UpgradeUserResponse> rockerCallback) {
        String subLevel = "2";
        Map<String, String> extraParams = new HashMap<>();
        // pay_date is the current date with a two-digit month, day and year, separated by dashes.
        extraParams.put("pay_date", RMRUtils.getCurrentDateString("MM-dd-yy"));
        // months is passed as given. No range check is made here, so zero or a negative value
        // reaches the server unchanged.
        extraParams.put("months", String.valueOf(upgradeLength));
        Call<UpgradeUserResponse> call = api.postUpgradeUser(userId, paySource, subLevel, extraParams);
        call.enqueue(new Callback<UpgradeUserResponse>() {
            @Override
            public void onResponse(Call<UpgradeUserResponse> call,
                    Response<UpgradeUserResponse> response) {
                if (response.isSuccessful()) {
                    // The local subscription level is changed only after the server accepts the
                    // upgrade. A failed call leaves the database as it was.
                    ContentValues actVals = new ContentValues();
                    actVals.put("subscription_id", 2);
                    mDbHelper.setUserProperties(context, actVals);
                    rockerCallback.onSuccess(response.body());
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }
            @Override
            public void onFailure(Call<UpgradeUserResponse> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    /**
     * Take a QuameVio user from a premium user to a basic user
     *
     * @param userId id the user's account id
     */
    public void downgradeUser(int userId, String paySource, final RockerCallback<RMRResponse> rockerCallback) {
        String subLevel = "1";
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("pay_date", RMRUtils.getCurrentDateString("MM-dd-yy"));
        Call<RMRResponse> call = api.postDowngradeUser(userId, paySource, subLevel, extraParams);
        call.enqueue(new Callback<RMRResponse>() {
            @Override
            public void onResponse(Call<RMRResponse> call, Response<RMRResponse> response) {
                if (response.isSuccessful()) {
                    // Like upgradeUser, the local level drops to 1 only once the server has
                    // accepted the downgrade.
                    ContentValues actVals = new ContentValues();
                    actVals.put("subscription_id", 1);
                    mDbHelper.setUserProperties(context, actVals);
                    rockerCallback.onSuccess(response.body());
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response).getError()));
                }
            }

            @Override
            public void onFailure(Call<RMRResponse> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }
    /**
     * Make a POST call to QuameVio and add access to the mix, marking it as a
     * favorite in the SDK database.
     *
     * @param userId in USER_INFO
     * @param mixId the mix ID you are adding for the user
     */
    public void addMixAccess(int userId, int mixId, String downloadSource,
            final RockerCallback<ResponseBody> rockerCallback) {
        // Passing false for remove sends no action key, which the server treats as an add.
        toggleMixAccess(userId, mixId, downloadSource, false, rockerCallback);
    }

    /**
     * Revokes access for the user to the mix.
     *
     * @see com.quamevio.sdk.ApiHelper#addMixAccess(int, int, String,
     *      RockerCallback)
     */
    public void removeMixAccess(int userId, int mixId, String downloadSource,
            final RockerCallback<ResponseBody> rockerCallback) {
        // Passing true sends action=remove.
        toggleMixAccess(userId, mixId, downloadSource, true, rockerCallback);
    }

    public void toggleMixAccess(int userId, int mixId, String downloadSource, boolean remove,
            final RockerCallback<ResponseBody> rockerCallback) {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("user_id", String.valueOf(userId));
        extraParams.put("mix_id", String.valueOf(mixId));
        extraParams.put("download_source", downloadSource);
        // The server tells add from remove only by the presence of action=remove. An add request
        // carries no action key at all.
        if (remove) {
            extraParams.put("action", "remove");
        }
        Call<ResponseBody> call = api.postToggleMixAccess(extraParams);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The local favorites list follows the server. It changes only on a successful
                    // response, so a failed call leaves favorites as they were.
                    if (remove) {
                        mDbHelper.removeMixFromFavorites(context, mixId);
                    } else {
                        mDbHelper.addMixToFavorites(context, mixId);
                    }
                    rockerCallback.onSuccess(response.body());
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    /**
     * Posts each PlayLog to our API server individually.
     * <p>
     * This also deletes each posted log from the SDK database
     */
    protected void postPlayLog(final ArrayList<PlayLog> mixLogs,
            final RockerCallback<Response<ResponseBody>> rockerCallback) {
        // Each log is posted as its own request, and all requests run at the same time. An empty
        // list sends nothing and calls neither callback method.
        final AtomicInteger pendingLogs = new AtomicInteger(mixLogs.size());
        for (int i = 0; i < mixLogs.size(); i++) {
            final PlayLog log = mixLogs.get(i);
            Call<Response<ResponseBody>> call = api.postPlayLog(log.getHttpEntity(context));
            call.enqueue(new Callback<Response<ResponseBody>>() {
                @Override
                public void onResponse(Call<Response<ResponseBody>> call,
                        Response<Response<ResponseBody>> response) {
                    if (response.isSuccessful()) {
                        // Each log is removed from the database as soon as its own post succeeds.
                        // Logs whose post fails stay stored and are picked up by the next batch
                        // read.
                        mDbHelper.removeMixLog(context, log);

                        // Success is reported only once every post has succeeded, from the last
                        // response. Each failed post reports its own error, so onError can be
                        // called several times.
                        if (pendingLogs.decrementAndGet() == 0) {
                            rockerCallback.onSuccess(response.body());
                        }
                    } else {
                        rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                                .getError()));
                    }
                }

                @Override
                public void onFailure(Call<Response<ResponseBody>> call, Throwable t) {
                    rockerCallback.onError(t);
                }
            });
        }
    }

    /**
     * Uploads a list of multiple play logs
     */
    protected void postPlayLogBatch(final ArrayList<PlayLog> playLogs,
            final RockerCallback<Response<ResponseBody>> rockerCallback) {
        String apiSample = RMRPreferences.getApiSampleId(context);

        // The stored sample id must be a decimal integer string. Otherwise parseInt throws
        // NumberFormatException here, before any request is made.
        int sendSample = Integer.parseInt(apiSample);

        // Without an active user, the id and subscription level remain 0.
        User user = QuameVioDb.getInstance().getActiveUser(context);
        int userId = 0;
        int userSub = 0;
        if (user != null) {
            userId = user.getUserId();
            userSub = user.getSubscriptionLevel();
        }

        // The whole list goes out in one request.
        Call<Response<ResponseBody>> call = api.postPlayLogBatch(playLogs);
        call.enqueue(new Callback<Response<ResponseBody>>() {
            @Override
            public void onResponse(Call<Response<ResponseBody>> call,
                    Response<Response<ResponseBody>> response) {
                if (response.isSuccessful()) {
                    // once we have successfully added the play logs to our API
                    // server,
                    // we can delete all of the logs from the SDK cache
                    for (PlayLog log : playLogs) {
                        mDbHelper.removeMixLog(context, log);
                    }
                    rockerCallback.onSuccess(response.body());
                } else {
                    rockerCallback.onError(new Exception(RockerUtils.parseError(response)
                            .getError()));
                }
            }

            @Override
            public void onFailure(Call<Response<ResponseBody>> call, Throwable t) {
                rockerCallback.onError(t);
            }
        });
    }

    /**
     * To save on resources, this flushes all of the logged mix play data from
     * our SDK database and logs it to the QuameVio API.
     */
    public void flushPlayLogs() {
        // The flush uses postPlayLog, which makes one request per log, not the batch endpoint.
        ArrayList<PlayLog> logs = mDbHelper.getMixLogBatch(context);

        // The results are discarded. Logs that fail to post are not removed, so they remain in the
        // database until a later flush succeeds.
        postPlayLog(logs, new RockerCallback<Response<ResponseBody>>() {
            @Override
            public void onSuccess(Response<ResponseBody> data) {

            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }
}
