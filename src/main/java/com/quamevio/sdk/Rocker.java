package com.quamevio.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.ResultReceiver;

import com.quamevio.sdk.api.RockerCallback;
import com.quamevio.sdk.api.models.RMRResponse;
import com.quamevio.sdk.api.models.UpgradeUserResponse;
import com.quamevio.sdk.api.models.get.MixStats;
import com.quamevio.sdk.models.Dj;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.MixDownload;
import com.quamevio.sdk.models.MixTag;
import com.quamevio.sdk.models.PlayLog;
import com.quamevio.sdk.models.QuameVioDb;
import com.quamevio.sdk.models.User;
import com.quamevio.sdk.playback.DownloadService;
import com.quamevio.sdk.playback.RockerPlayService;
import com.quamevio.sdk.preferences.RMRPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Facade for playback, downloads and API calls. Every instance method except preload() uses
 * mContext, so one of the setup() overloads must run first.
 */
public class Rocker {

  private static final String TAG = Rocker.class.getSimpleName();

  public static final String SORT_BY_RATING    = "rating";
  public static final String SORT_BY_VOTES     = "number_votes";
  public static final String SORT_BY_DOWNLOADS = "downloads";
  public static final String SORT_BY_PLAYS     = "weekly_plays";

  public static final String TAG_TYPE_MOOD       = "mood";
  public static final String TAG_TYPE_ACTIVITY   = "activity";
  public static final String TAG_TYPE_ADJECTIVE  = "adjective";
  public static final String TAG_TYPE_LENGTH     = "length";
  public static final String TAG_TYPE_GENRE      = "genre";
  public static final String TAG_TYPE_DJ         = "DJ";
  public static final String TAG_TYPE_MISC       = "misc";

  public static final int PRELOAD_RESULT_FAILED = 4332;
  public static final int PRELOAD_RESULT_OK = 4004;

  public static final String EXTRA_LOOPING  = "extra_looping";
  public static final String EXTRA_VOLUME   = "extra_volume";
  public static final String EXTRA_PERCENTAGE  = "extra_percentage";
  public static final String EXTRA_SECONDS  = "extra_seconds";
  public static final String EXTRA_DOWNLOADS  = "downloads";
  public static final String EXTRA_MIX  = "extra_mix";
  public static final String EXTRA_ERROR = "update_error";
  public static final String EXTRA_MIX_COUNT  = "updated_mix_count";
  public static final String BROADCAST_DOWNLOAD_PROGRESS  = "com.quamevio.sdk.DOWNLOAD_PROGRESS";

  /**
   * Hold the singleton instance
   */
  private static class RockerHolder {
    /**
     * Holder idiom: the JVM builds INSTANCE the first time getInstance() touches RockerHolder, so
     * creation is lazy and happens only once without explicit locking.
     */
    private static final Rocker INSTANCE = new Rocker();
  }

  /**
   * Default constructor is invisible so no other clients can call it
   */
  private Rocker() {}

  private Context mContext;

  private ApiHelper mApiHelper;
  /**
   * Lazily builds the helper from the stored credentials. Once built, it is reused even if the
   * stored credentials change later; only setup() replaces it.
   */
  private ApiHelper apiHelper(Context context) {
    if (mApiHelper == null) {
      mApiHelper = new ApiHelper(RMRPreferences.getApiUserName(context), RMRPreferences.getApiPassword(context), context);
    }
    return mApiHelper;
  }

  /**
   * Get the singleton instance of this class
   * This should prevent weird instantiation and keep only one instance active
   * at a time.
   *
   * @return Rocker
   */
  public static Rocker getInstance() {
    return RockerHolder.INSTANCE;
  }

  /**
   * Copies the manifest meta-data keys rmw_api_id and rmw_api_secret into preferences. The secret
   * is stored only when an id is present. Missing meta-data or an unknown package leaves the
   * stored values unchanged.
   */
  private void readManifestData(Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      if (app == null || app.metaData == null) {
        return;
      }
      String api_id = (String) app.metaData.get("rmw_api_id");
      if (api_id != null) {
        RMRPreferences.setApiUserName(context, api_id);
        String api_secret = (String) app.metaData.get("rmw_api_secret");
        if (api_secret != null) {
          RMRPreferences.setApiPassword(context, api_secret);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      return;
    }
  }

  /**
   * Performs a synchronization job in the PreloadService. Make sure to add PreloadService to your manifest:
   *
   *   <service android:name="com.quamevio.sdk.PreloadService"/>
   *
   * The receiver will receive a callback with either PRELOAD_RESULT_OK or PRELOAD_RESULT_FAILED.
   * If an error occurs, the bundle may include EXTRA_ERROR
   *
   *
   * @param context
   * @param receiver
     */
  public void preload(Context context, ResultReceiver receiver) {
    Intent preload_intent = new Intent(context, PreloadService.class);
    // The manifest is read only when either stored credential is empty, so credentials already in
    // preferences take precedence here. setup(Context) does the opposite.
    if (RMRPreferences.getApiUserName(context).equals("") || RMRPreferences.getApiPassword(context).equals("")) {
      readManifestData(context);
    }
    // Credentials travel in the intent, so the service does not depend on setup() having run.
    preload_intent.putExtra("username", RMRPreferences.getApiUserName(context));
    preload_intent.putExtra("password", RMRPreferences.getApiPassword(context));
    preload_intent.putExtra("receiver", receiver);
    preload_intent.setAction("action_update_cache");
    context.startService(preload_intent);
  }

  /**
   * Sets up the player
   *
   */
  public void setup(Context context) {
    // Manifest values, when present, overwrite stored credentials before they are passed on to the
    // other overload.
    readManifestData(context);
    setup(
        RMRPreferences.getApiUserName(context), RMRPreferences.getApiPassword(context), context
    );
  }

  /**
   * Sets up the player
   *
   * @param apiUsername   API Username
   * @param apiPassword   API Password
   * @param context       Context
   */
  public void setup(String apiUsername, String apiPassword, Context context) {
    // Always replaces the helper, so new credentials take effect even if apiHelper() built one
    // earlier. The Context passed here is kept for the lifetime of the singleton.
    mApiHelper = new ApiHelper(apiUsername, apiPassword, context);
    mContext = context;
    RMRPreferences.setApiUserName(mContext, apiUsername);
    RMRPreferences.setApiPassword(mContext, apiPassword);
  }


  /**
   * Uses mContext, so this needs setup() first.
   */
  public void setDefaultPlaybackId(String sample_id) {
    RMRPreferences.setApiSampleId(mContext, sample_id);
  }

  public void play() {
    Intent playIntent = new Intent(mContext, RockerPlayService.class);
    playIntent.setAction("com.quamevio.sdk.PLAY");
    mContext.startService(playIntent);
  }

  public void pause() {
    Intent playIntent = new Intent(mContext, RockerPlayService.class);
    playIntent.setAction("com.quamevio.sdk.PAUSE");
    mContext.startService(playIntent);
  }

  public void restart() {
    Intent playIntent = new Intent(mContext, RockerPlayService.class);
    playIntent.setAction("com.quamevio.sdk.RESTART");
    mContext.startService(playIntent);
  }

  /**
   * Changes the BPM by multiplying by a percentage
   *
   * @param percentage
   */
  public void changeTempo(float percentage) {
    Intent playIntent = new Intent(mContext, RockerPlayService.class);
    playIntent.setAction("com.quamevio.sdk.UPDATE_BPM");
    // The cast truncates toward zero, so 102.7 is sent as 102.
    int current_tempo = (int) percentage;
    playIntent.putExtra(EXTRA_PERCENTAGE, current_tempo);
    mContext.startService(playIntent);
  }

  /**
   * Skips to the next sample
   */
  public void skip() {
    Intent playIntent = new Intent(mContext, RockerPlayService.class);
    playIntent.setAction("com.quamevio.sdk.SKIP");
    mContext.startService(playIntent);
  }

  public void changeVolume(float percentage) {
    // Values outside 0 to 100 inclusive are dropped silently. Valid values are sent as a fraction,
    // so 75 becomes 0.75.
    if (percentage > 100.0F || percentage < 0.0F) {
      return;
    }
    percentage /= 100.0F;
    Intent playIntent = new Intent(mContext, RockerPlayService.class);
    playIntent.setAction("com.quamevio.sdk.UPDATE_VOLUME");
    playIntent.putExtra(EXTRA_VOLUME, percentage);
    mContext.startService(playIntent);
  }

  /**
   * Sends a finish action to the running service. killService() stops the service outright
   * instead.
   */
  public void stop() {
    Intent playIntent = new Intent(mContext, RockerPlayService.class);
    playIntent.setAction("com.quamevio.sdk.FINISH");
    mContext.startService(playIntent);
  }

  /**
   * Stops the service that handles playback
   */
  public void killService() {
    Intent playIntent = new Intent(mContext, RockerPlayService.class);
    mContext.stopService(playIntent);
  }

  /**
   * Loads a mix into the SDK
   *
   * @param mix An actual Mix object
   */
  public void loadMix(Mix mix) {
    Intent playIntent = new Intent(mContext, RockerPlayService.class);
    playIntent.setAction("com.quamevio.sdk.NEW_MIX_STREAM");
    playIntent.putExtra(EXTRA_MIX, mix);
    mContext.startService(playIntent);
  }

  public void setLooping(boolean loop) {
    Intent playIntent = new Intent(mContext, RockerPlayService.class);
    playIntent.setAction("com.quamevio.sdk.UPDATE_LOOPING");
    playIntent.putExtra(EXTRA_LOOPING, loop);
    mContext.startService(playIntent);
  }

  /**
   * Returns a user by their id
   *
   * @param user_id The unique ID of the user
   * @param callback  A callback to retrieve responses
   */
  public void getUserInfo(int user_id, RockerCallback<User> callback) {
    apiHelper(mContext).getUserInfo(user_id, callback);
  }

  /**
   * Post a new user log in request
   *
   * @param username
   * @param externalId
   * @param callback
     */
  public void postUserLogin(String username, String externalId, RockerCallback<Integer> callback) {
    // The stored API username is sent with each user call alongside the caller's arguments.
    apiHelper(mContext).postUserLogin(username, externalId, RMRPreferences.getApiUserName(mContext), callback);
  }

  /**
   * Create a new user based on an external id
   *
   * @param username
   * @param externalUserId
   * @param callback
   */
  public void createNewUser(@NonNull String username, @NonNull String externalUserId, boolean isPremium, @Nullable Map<String, String> options, RockerCallback<User> callback) {
    apiHelper(mContext).createNewUser(username, RMRPreferences.getApiUserName(mContext), externalUserId, isPremium, options, callback);
  }

  /**
   * Upgrades given user to premium
   *
   * @param callback
     */
  public void upgradeUser(int userId, int daysToUpgrade, RockerCallback<UpgradeUserResponse> callback) {
    apiHelper(mContext).upgradeUser(userId, daysToUpgrade, RMRPreferences.getApiUserName(mContext), callback);
  }

  public void downgradeUser(int userId, RockerCallback<RMRResponse> callback) {
    apiHelper(mContext).downgradeUser(userId, RMRPreferences.getApiUserName(mContext), callback);
  }

  /**
   * Logs a user out (clean up user info/favorites from cache)
    */
  public void logout() {
    // Local cached user data is cleared first, then playback is stopped.
    QuameVioDb.getInstance().logout(mContext);
    Intent serviceIntent = new Intent(mContext, RockerPlayService.class);
    mContext.stopService(serviceIntent);
  }


  /**
   * Adds a mix to a given user's favorites list
   *
   * @param user_id
   * @param mix_id
     */
  public void addMixToFavorites(int user_id, int mix_id, RockerCallback<ResponseBody> callback) {
    // The last flag selects the direction: false adds the mix, and removeMixFromFavorites passes
    // true.
    apiHelper(mContext).toggleMixAccess(user_id, mix_id, RMRPreferences.getApiUserName(mContext), false, callback);
  }

  /**
   * Removes a mix from a given user's favorites list
   *
   * @param user_id
   * @param mix_id
    */
  public void removeMixFromFavorites(int user_id, int mix_id, RockerCallback<ResponseBody> callback) {
    apiHelper(mContext).toggleMixAccess(user_id, mix_id, RMRPreferences.getApiUserName(mContext), true, callback);
  }

  /**
   * Downloads a mix
   *
   * @param mix The mix we're downloading
     */
  public void downloadMix(Mix mix) {
    Intent downloadIntent = new Intent(mContext, DownloadService.class);
    downloadIntent.setAction("com.quamevio.sdk.START_DOWNLOAD");
    downloadIntent.putExtra(EXTRA_MIX, mix);
    mContext.startService(downloadIntent);
  }

  public void cancelDownload(Mix mix) {
    Intent downloadIntent = new Intent(mContext, DownloadService.class);
    downloadIntent.setAction("com.quamevio.sdk.CANCEL_DOWNLOAD");
    downloadIntent.putExtra(EXTRA_MIX, mix);
    mContext.startService(downloadIntent);
  }


  /**
   * Returns a list of mixIds that have been downloaded to the device.
   *
   * @return
     */
  public ArrayList<Integer> getDownloadedMixes() {
    // Only completed downloads are counted. No completed downloads gives an empty list.
    ArrayList<MixDownload> downloads = QuameVioDb.getInstance().getCompletedDownloads(mContext);
    ArrayList<Integer> availables = new ArrayList<>(downloads.size());
    for (MixDownload mix : downloads) {
      availables.add(mix.getMixId());
    }
    return availables;
  }


  /**
   * Retrieves a list of recommended mixes for a given user. Callback will only return mixIds.
   *
   * @param user_id         The unique id of the user for whom we want to get recommendations
   * @param count           Max number of recommendations to receive
   * @param callback        A callback to retrieve responses
   */
  public void getUserRecommendedMixes(int user_id, @Nullable Integer count, RockerCallback<int[]> callback) {
    // The shared recommendation call takes a user id or a mix id. Here the user id is set and the
    // mix id is null; getSimilarMixes does the reverse.
    apiHelper(mContext).getRecommendations(user_id, count, null, callback);
  }

  /**
   * Gets the logged in user as per the local database.
   *
   * @return User
     */
  public User getActiveUser() {
    return QuameVioDb.getInstance().getActiveUser(mContext);
  }

  /**
   * Returns the list of favorites for the given (logged in) user
   *
   * //TODO We should get the user and attempt to bring down favorites rather than rely on locally saved..
   *
   * @return List<Mix>
     */
  public List<Mix> getUserFavorites() {
    return QuameVioDb.getInstance().getFavorites(mContext);
  }

  /**
   * Returns DJs with given ids
   *
   * @param djIds
   * @param callback
   */
  public void getDjInfo(int[] djIds, RockerCallback<List<Dj>> callback) {
    apiHelper(mContext).getDjInfo(djIds, callback);
  }

  /**
   * Returns the ids of all the available DJs
   *
   * @param callback
     */
  public void getAllDjIds(RockerCallback<int[]> callback) {
    apiHelper(mContext).getAllDjIds(callback);
  }


  /**
   * Returns all the mixIds available
   *
   *
   * @param callback
    */
  public void getAllMixIds(@Nullable String sortBy, RockerCallback<int[]> callback) {
    // The first argument is always null from this entry point.
    apiHelper(mContext).getAllMixIds(null, sortBy, callback);
  }


  /**
   * Returns mix info for given mixIds
   *
   * @param mixIds
   * @param callback
     */
  public void getMix(@Nullable Collection<Integer> mixIds, RockerCallback<List<Mix>> callback) {
    // A null collection is forwarded as null, not as an empty array. A null element inside the
    // collection throws NullPointerException on unboxing.
    if (mixIds != null) {
      int[] mixIdsArray = new int[mixIds.size()];
      int i = 0;
      for (Integer id : mixIds) {
        mixIdsArray[i++] = id;
      }
      apiHelper(mContext).getMix(mixIdsArray, callback);
    } else {
      apiHelper(mContext).getMix(null, callback);
    }
  }

  /**
   * Returns mix info for given mixIds
   *
   * @param mixIds
   * @param callback
     */
  public void getMix(@Nullable int[] mixIds, RockerCallback<List<Mix>> callback) {
    apiHelper(mContext).getMix(mixIds, callback);
  }


  /**
   * Returns a mix with the provided id
   *
   * @param id
   * @param callback
     */
  public void getMix(int id, RockerCallback<Mix> callback) {
    apiHelper(mContext).getMix(id, callback);
  }

  /**
   * Returns mixes with any of the tags provided
   *
   * @param tags
   * @return
     */
  public ArrayList<Integer> getMixIdWithTags(List<MixTag> tags) {
    List<String> tagNames = new ArrayList<>();
    for (MixTag tag : tags) {
      tagNames.add(tag.getTag());
    }
    return QuameVioDb.getInstance().getMixIdWithTags(mContext, tagNames);
  }

  /**
   * Returns mixes having a provided tag above a given weight
   * @param tag
   * @param weight
   * @return
     */
  public ArrayList<Integer> getMixIdsWithTag(MixTag tag, @Nullable Integer weight) {
    return getMixIdsWithTag(tag.getTag(), weight);
  }

  /**
   * Returns mixes having a provided tag above a given weight
   * @param tag
   * @param weight
   * @return
     */
  public ArrayList<Integer> getMixIdsWithTag(String tag, @Nullable Integer weight) {
    // A missing weight is treated as 0.
    if (weight == null) {
      weight = 0;
    }
    return QuameVioDb.getInstance().getMixIdWithTag(mContext, tag, weight);
  }

  /**
   * Returns mixes having a provided tag
   * @param tag
   * @return
     */
  public ArrayList<Integer> getMixIdsWithTag(String tag) {
    return getMixIdsWithTag(tag, 0);
  }

  /**
   * Returns mixes with any of a given set of tags
   *
   * @param tags
   * @return
     */
  public ArrayList<Mix> getMixesWithTags(List<MixTag> tags) {
    List<String> tagNames = new ArrayList<>();
    for (MixTag tag : tags) {
      tagNames.add(tag.getTag());
    }
    return QuameVioDb.getInstance().getMixesWithTags(mContext, tagNames);
  }

  /**
   * Returns mixes with a  a given tag above a certain weight
   *
   * @param tag
   * @param weight
   * @return
     */
  public ArrayList<Mix> getMixesWithTag(MixTag tag, @Nullable Integer weight) {
    return getMixesWithTag(tag.getTag(), weight);
  }

  /**
   * Returns mixes with a given tag above a certain weight
   *
   * @param tag
   * @param weight
   * @return
   */
  public ArrayList<Mix> getMixesWithTag(String tag, @Nullable Integer weight) {
    // A missing weight is treated as 0, the same as in getMixIdsWithTag.
    if (weight == null) {
      weight = 0;
    }
    return QuameVioDb.getInstance().getMixesWithTag(mContext, tag, weight);
  }

  /**
   * Returns mixes with a given tag
   *
   * @param tag
   * @return
    */
  public ArrayList<Mix> getMixesWithTag(String tag) {
    return getMixesWithTag(tag, 0);
  }

  /**
   * Retrieves a list of mixIds similar to a given mix
   *
   * @param mixId
   * @param count
   * @param callback
     */
  public void getSimilarMixes(int mixId, @Nullable Integer count, RockerCallback<int[]> callback) {
    // Same call as getUserRecommendedMixes, with the user id null and the mix id set.
    apiHelper(mContext).getRecommendations(null, count, mixId, callback);
  }


  /**
   * Returns tags for given mixes
   *
   * @param mixIds
   * @param callback
     */
  public void getMixTags(@Nullable int[] mixIds, RockerCallback<List<List<MixTag>>> callback) {
    apiHelper(mContext).getMixTags(mixIds, callback);
  }
  /**
   * Returns tags for given mixes
   *
   * @param mixId
   * @return
     */
  public ArrayList<MixTag> getMixTags(int mixId) {
    // Read from the local database, unlike the array overload above, which goes through the API
    // helper.
    return QuameVioDb.getInstance().getMixTags(mContext, mixId);
  }


  /**
   * Gets all the tags
   * @return
     */
  public ArrayList<MixTag> getAllTags() {
    // No where or order is set, so every row of the tags table is returned.
    RockerQuery query = new RockerQuery.Builder(mContext, RockerQuery.TABLE_TAGS).build();
    return query.execute();
  }

  /**
   * Get all the tag names
   *
   * @return
     */
  public ArrayList<String> getExistingTagNames() {
    return getExistingTagNames(null);
  }

  /**
   * Get all the tag names for the given tag type
   *
   * @param type
   * @return
     */
  public ArrayList<String> getExistingTagNames(@Nullable String type) {
    return QuameVioDb.getInstance().getAllTagNames(mContext, type);
  }

  /**
   *
   * @param mixId
   * @param sortBy
   * @param callback
     */
  public void getMixStats(@Nullable Integer mixId, @Nullable String sortBy, RockerCallback<List<MixStats>> callback) {
    apiHelper(mContext).getMixStats(mixId, sortBy, callback);
  }

  /**
   *
   * @param mixId
   * @param text
   * @param userId
   * @param callback
     */
  public void postNewMixComment(int mixId, String text, int userId, RockerCallback<ResponseBody> callback) {
    apiHelper(mContext).postNewMixComment(mixId, text, userId, callback);
  }

  /**
   *
   * @param mixId
   * @param score
   * @param callback
     */
  public void postNewMixRating(int mixId, int score, RockerCallback<ResponseBody> callback) {
    apiHelper(mContext).postNewMixRating(mixId, score, callback);
  }


  /**
   * Posts data related to a tracks play length
   *
   */
  protected void postPlayLog(ArrayList<PlayLog> logs, RockerCallback<Response<ResponseBody>> callback) {
    apiHelper(mContext).postPlayLog(logs, callback);
  }
}
