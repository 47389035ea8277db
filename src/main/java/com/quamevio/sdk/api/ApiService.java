/*
 * Declares the Retrofit endpoints, each path taken relative to the base URL ApiServiceGenerator
 * sets. GET calls send ids or a parameter map as query parameters; POST calls are form-encoded,
 * except the play log batch, which is sent as a body. Services built through createService add
 * Basic authorization to every one of these calls. Answers are parsed by Gson into the models, or
 * kept as a raw ResponseBody where the caller reads the text itself.
 */
package com.quamevio.sdk.api;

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
import com.quamevio.sdk.models.PlayLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The REST API behind ApiHelper: one method per call it makes.
 */
public interface ApiService {

    @GET("mix_checksums")
    Call<MixChecksum> getMixChecksums(@QueryMap Map<String, String> params);

    /**
     * Gson fills a map keyed by string, one entry per member of the JSON answer.
     */
    @GET("mix_info")
    Call<HashMap<String, MixInternal>> getMix(@QueryMap Map<String, String> params);

    /**
     * Several ids travel as one string in the dj_id parameter.
     */
    @GET("dj_info")
    Call<HashMap<String, DjInfoResponse>> getDjInfo(@Query("dj_id") String djIds);

    @GET("existing_djs")
    Call<ExistingDjsResponse> getAllDjIds();

    @GET("existing_mix_ids")
    Call<ExistingMixIdsResponse> getAllMixIds(@QueryMap Map<String, String> params);

    @GET("user_info")
    Call<UserInfoResponse> getUserInfo(@Query("user_id") int userId);

    @GET("recommendations")
    Call<Recommendations> getRecommendations(@QueryMap Map<String, String> params);

    /**
     * Like dj_info, several mix ids go in one mix_id string and the answer is a map of tag lists.
     */
    @GET("mix_tags")
    Call<HashMap<String, List<MixTagInternal>>> getMixTags(@Query("mix_id") String mixIds);

    @GET("mix_stats")
    Call<HashMap<String, MixStats>> getMixStats(@QueryMap Map<String, String> params);

    /**
     * username, reg_source and external_user_id are always sent; extraParams adds further form
     * fields by key.
     */
    @FormUrlEncoded
    @POST("user_registration")
    Call<UserInfoResponse> postUserRegistration(@Field("username") String username,
            @Field("reg_source") String regSource, @Field("external_user_id") String externalUserId,
            @FieldMap Map<String, String> extraParams);

    @FormUrlEncoded
    @POST("mix_comment")
    Call<ResponseBody> postNewMixComment(@Field("mix_id") int mixId, @Field("comment_title") String title,
            @Field("comment_text") String comment, @Field("user_id") int userId);

    /**
     * The rating goes with an ip field and no user id.
     */
    @FormUrlEncoded
    @POST("mix_rating")
    Call<ResponseBody> postNewMixRating(@Field("mix_id") int mixId, @Field("rating") int rating,
            @Field("ip") String ip);

    @FormUrlEncoded
    @POST("user_login")
    Call<PostUserLogin> postUserLogin(@Field("username") String username,
            @Field("external_user_id") String externalId, @Field("login_source") String source);

    @FormUrlEncoded
    @POST("upgrade_user")
    Call<UpgradeUserResponse> postUpgradeUser(@Field("user_id") int userId, @Field("pay_source") String paySource,
            @Field("subscription_id") String subLevel, @FieldMap Map<String, String> extraParams);

    @FormUrlEncoded
    @POST("downgrade_user")
    Call<RMRResponse> postDowngradeUser(@Field("user_id") int userId, @Field("pay_source") String paySource,
            @Field("subscription_id") String subLevel, @FieldMap Map<String, String> extraParams);

    @FormUrlEncoded
    @POST("mix_access")
    Call<ResponseBody> postToggleMixAccess(@FieldMap Map<String, String> params);

    /**
     * The Response<ResponseBody> answer type is built by the converter in ApiServiceGenerator,
     * which copies the body into a new one.
     */
    @FormUrlEncoded
    @POST("play_log")
    Call<Response<ResponseBody>> postPlayLog(@FieldMap Map<String, String> params);

    /**
     * Without FormUrlEncoded the list is the request body, and the Gson converter writes it as
     * JSON.
     */
    @POST("play_log_batch")
    Call<Response<ResponseBody>> postPlayLogBatch(@Body ArrayList<PlayLog> playLogs);
}
