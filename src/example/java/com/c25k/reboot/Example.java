/*
 * Runs the host app's side of both SDKs end to end in one Robolectric test, printing each result
 * before the next step. Every asynchronous Rocker call goes through a fresh Host.Answer whose
 * get() blocks until the callback fires, so the steps run strictly in order. State carries forward
 * through the run: the user from createNewUser is the one upgraded, given favourites and logged
 * out, and mix 1 is the one played and downloaded. Services the SDKs start only run when
 * host.runServices() delivers their intents, and broadcasts, alarms and notifications are read
 * back through Robolectric shadows. The data-collection part starts CollectorService, runs the
 * config task by hand and follows the notification alarm to the opened activity; host.stop() ends
 * the run.
 */
package com.c25k.reboot;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import com.c25k.reboot.Host.Answer;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.quamevio.sdk.Rocker;
import com.quamevio.sdk.api.models.RMRResponse;
import com.quamevio.sdk.api.models.UpgradeUserResponse;
import com.quamevio.sdk.api.models.get.MixStats;
import com.quamevio.sdk.models.Dj;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.MixDownload;
import com.quamevio.sdk.models.MixTag;
import com.quamevio.sdk.models.MixTrack;
import com.quamevio.sdk.models.QuameVioDb;
import com.quamevio.sdk.models.RMRPlayerInfo;
import com.quamevio.sdk.models.User;
import com.quamevio.sdk.playback.RockerPlayService;
import com.quamevio.sdk.preferences.RMRPreferences;

import com.talvato.android.quinoa.lib.CollectorService;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.RestartReceiver;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.notifications.NotificationCheckerReceiver;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationValidator;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;
import com.talvato.android.quinoa.lib.visit.VisitDetector;
import com.talvato.android.quinoa.lib.visit.VisitDetectorBuilder;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host app's part, run under Robolectric as Android. It drives each job of the
 * SDKs once against the stub server and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Joins the job label and the result by string concatenation, so a null result prints as
     * "null" and arrays must be turned into text by the caller.
     */
    private static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }

    /**
     * A single test covers every job because later steps depend on earlier ones (the user id, the
     * loaded mix, the download row with id 1), so steps cannot be reordered or split off without
     * carrying that state along.
     */
    @Test
    public void run() throws Exception {
        // The Host has to exist before Rocker issues calls, since its constructor clears SDK
        // singletons and sets the base URL and config endpoint properties that ApiServiceGenerator
        // reads when it builds a service.
        Host host = new Host();
        Rocker rocker = Rocker.getInstance();

        // Credentials from the manifest meta-data.
        rocker.setup(host.app);
        // Printing the stored API user name shows whether setup read the credentials.
        print("setup", RMRPreferences.getApiUserName(host.app));

        // Preload through PreloadService, first run and a run after an earlier sync.
        print("preload, first run", preload(host, rocker));
        // Storing a last update time makes the second preload a run after an earlier sync, so its
        // result line can differ from the first run's.
        RMRPreferences.setLastUpdateDate(host.app, new DateTime(2026, 5, 1, 0, 0).getMillis());
        print("preload, synced last on 2026-05-01", preload(host, rocker));

        // Mixes.
        Answer<int[]> ids = new Answer<>();
        // Each call gets a new Answer: its latch counts down only once, so reusing one would hand
        // back the first result.
        rocker.getAllMixIds(Rocker.SORT_BY_PLAYS, ids);
        print("mix ids by weekly plays", Arrays.toString(ids.get()));
        Answer<Mix> mix = new Answer<>();
        // This mix object is kept and later passed to loadMix and downloadMix, so it must be
        // fetched before the playback part.
        rocker.getMix(1, mix);
        print("mix 1", mix.get().getTitle() + ", tracks " + mix.get().getTrackListing().size()
                + ", tags " + mix.get().getMixTags().size());
        Answer<List<Mix>> mixes = new Answer<>();
        // The array form asks for several mixes in one call; the answer is a list, printed through
        // titles.
        rocker.getMix(new int[]{1, 2, 3}, mixes);
        print("mixes 1-3 from the cache", titles(mixes.get()));
        Answer<List<List<MixTag>>> tags = new Answer<>();
        rocker.getMixTags(new int[]{2, 3}, tags);
        print("tags of mixes 2 and 3", tags.get().size() + " lists");
        Answer<List<MixStats>> stats = new Answer<>();
        rocker.getMixStats(null, Rocker.SORT_BY_RATING, stats);
        print("stats", stats.get().size() + " mixes");
        Answer<int[]> similar = new Answer<>();
        rocker.getSimilarMixes(2, 5, similar);
        print("similar to mix 2", Arrays.toString(similar.get()));

        // DJs.
        Answer<int[]> djIds = new Answer<>();
        rocker.getAllDjIds(djIds);
        Answer<List<Dj>> djs = new Answer<>();
        // djIds.get() blocks until the id answer has arrived, so getDjInfo always receives the
        // full id array.
        rocker.getDjInfo(djIds.get(), djs);
        List<String> names = new ArrayList<>();
        for (Dj dj : djs.get()) {
            names.add(dj.getName());
        }
        print("DJs " + Arrays.toString(djIds.get()), names);

        // Users.
        Answer<User> created = new Answer<>();
        // userId is taken from the created user and reused by every later user, favourite,
        // comment, playback and downgrade call.
        rocker.createNewUser("runner", "ext-42", false, null, created);
        int userId = created.get().getUserId();
        print("registered", created.get().getUsername() + " #" + userId);
        Answer<Integer> login = new Answer<>();
        rocker.postUserLogin("runner", "ext-42", login);
        print("login", login.get());
        Answer<Integer> refused = new Answer<>();
        // A login with a different external id; if the SDK reports it through onError,
        // refused.get() throws AssertionError and ends the test, otherwise the returned value is
        // printed.
        rocker.postUserLogin("runner", "wrong", refused);
        print("login with a wrong id", refused.get());
        Answer<User> info = new Answer<>();
        rocker.getUserInfo(userId, info);
        print("user info", info.get().getUsername() + ", premium " + info.get().isPremium());
        Answer<UpgradeUserResponse> upgraded = new Answer<>();
        rocker.upgradeUser(userId, 3, upgraded);
        // get() is called only to wait for the answer and surface an error; the premium flag is
        // then read from the SDK's active user, not from the response.
        upgraded.get();
        print("upgraded, active user premium", rocker.getActiveUser().isPremium());

        // Favourites.
        Answer<ResponseBody> added = new Answer<>();
        rocker.addMixToFavorites(userId, 3, added);
        // Each add is awaited before the next starts, so getUserFavorites is read only after both
        // have finished.
        added.get();
        Answer<ResponseBody> addedToo = new Answer<>();
        rocker.addMixToFavorites(userId, 1, addedToo);
        addedToo.get();
        print("favourites", titles(rocker.getUserFavorites()));
        Answer<int[]> recommended = new Answer<>();
        rocker.getUserRecommendedMixes(userId, null, recommended);
        print("recommended for the user", Arrays.toString(recommended.get()));

        // Comment and rating.
        Answer<ResponseBody> comment = new Answer<>();
        rocker.postNewMixComment(2, "Great pace", userId, comment);
        // string() reads the raw response body, which OkHttp allows only once.
        print("comment", comment.get().string());
        Answer<ResponseBody> rating = new Answer<>();
        rocker.postNewMixRating(2, 5, rating);
        print("rating", rating.get().string());

        // Cache queries.
        print("active user", rocker.getActiveUser().getUsername());
        // These calls return their values directly, with no Answer, from data the calls above
        // stored.
        print("mixes tagged running, weight 70 and up", rocker.getMixIdsWithTag("running", 70));
        print("mixes tagged happy", titles(rocker.getMixesWithTag("happy")));
        print("tags of mix 3", rocker.getMixTags(3).size());
        print("all tags", rocker.getAllTags().size());
        print("mood tag names", rocker.getExistingTagNames(Rocker.TAG_TYPE_MOOD));
        print("downloaded mixes", rocker.getDownloadedMixes());

        // Playback of a cached mix through RockerPlayService.
        rocker.setDefaultPlaybackId(String.valueOf(userId));
        // The player calls are followed by runServices, which delivers the intents they started to
        // RockerPlayService; the printed state comes from its last player-info broadcast.
        rocker.loadMix(mix.get());
        rocker.play();
        rocker.skip();
        host.runServices();
        print("playing", info(host));
        rocker.changeTempo(105);
        rocker.changeVolume(80);
        rocker.setLooping(true);
        rocker.pause();
        host.runServices();
        // The play log reaches the stub server from another thread after the pause, so the test
        // polls until the server holds exactly one before reading it.
        Host.await(() -> host.server.playLogs.size() == 1);
        print("paused", info(host) + ", posted play log " + host.server.playLogs.get(0));
        rocker.play();
        rocker.stop();
        host.runServices();
        print("finished", info(host));

        // Download a mix; the DownloadManager reports progress as the system would.
        rocker.downloadMix(mix.get());
        host.runServices();
        // The download row links the mix to the DownloadManager request id used to find the
        // request below.
        MixDownload row = QuameVioDb.getInstance().getDownloadById(host.app, 1);
        DownloadManager manager = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Through the shadow request the test plays the system's part: total size, status and
        // bytes written are set by hand.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(row.getDownloadId()));
        request.setTotalSize(1000);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // The progress broadcast is sent from the download's polling thread, so the test waits for
        // it instead of reading it at once.
        Host.await(() -> host.lastBroadcast(Rocker.BROADCAST_DOWNLOAD_PROGRESS, 0) != null);
        print("downloading", host.lastBroadcast(Rocker.BROADCAST_DOWNLOAD_PROGRESS, 0)
                .getParcelableExtra(Rocker.EXTRA_DOWNLOADS));
        // The destination file is created before success is reported, so a file exists at that
        // path when the SDK handles the finished download.
        new File(request.getDestination().getPath()).createNewFile();
        // 1000 of 1000 bytes with STATUS_SUCCESSFUL is what should drive the row's progress to
        // 100, the value the wait polls for.
        request.setBytesSoFar(1000);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Host.await(() -> QuameVioDb.getInstance().getDownloadById(host.app, 1).getProgress() == 100);
        print("downloaded mixes", rocker.getDownloadedMixes() + " into " + request.getDestination());
        // Loading the same mix again after the download lets the printed state show playback from
        // the stored file.
        rocker.loadMix(mix.get());
        rocker.play();
        host.runServices();
        print("playing the local file", info(host));
        rocker.killService();
        // runServices after killService delivers any stop intent, so Host destroys the play
        // service controller before logout.
        host.runServices();

        Answer<RMRResponse> downgraded = new Answer<>();
        rocker.downgradeUser(userId, downgraded);
        downgraded.get();
        print("downgraded, active user premium", rocker.getActiveUser().isPremium());
        rocker.logout();
        host.runServices();
        print("logged out, active user", rocker.getActiveUser());

        // Data collection starts on a device with Google Play services and location granted.
        QuinoaContext quinoa = new QuinoaContext(host.app);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package with the Play services name and granting both location permissions
        // sets up the conditions the section comment names before CollectorService starts.
        shadowOf(host.app.getPackageManager()).installPackage(playServices);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        host.app.startService(new Intent(host.app, CollectorService.class));
        host.runServices();
        print("config task scheduled", quinoa.getGcmNetworkManager().getScheduledTask(ConfigDownloadService.TAG,
                ConfigDownloadService.class) != null);
        AlarmManager alarms = quinoa.getAlarmManager();
        // Each scheduled alarm prints its saved intent and repeat interval in milliseconds.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            print("alarm", shadowOf(alarm.operation).getSavedIntent() + " every " + alarm.interval + " ms");
        }
        // The same detector is read again after the config task, so the two lines show what the
        // downloaded config changed.
        VisitDetector detector = VisitDetectorBuilder.build(quinoa);
        print("visit detector", "started " + detector.isStarted() + ", stationary interval "
                + detector.getIntervalStationary() + " ms");
        // size() - 1 picks the latest message logged under the GeneralEventLogger tag.
        print("continuous events", ShadowLog.getLogsForTag("GeneralEventLogger").get(
                ShadowLog.getLogsForTag("GeneralEventLogger").size() - 1).msg);

        // The config task, run as the job scheduler runs it.
        print("config task", host.runTask(ConfigDownloadService.class, ConfigDownloadService.TAG, null)
                == GcmNetworkManager.RESULT_SUCCESS ? "success" : "failure");
        // runTask returns only after the task ran through runServices on this thread, so the
        // config file it wrote can be read right away.
        print("stored config", new String(Files.readAllBytes(ConfigDownloadService.getConfigFilePath(quinoa).toPath())));
        print("stored notification", new QuinoaNotificationManager(quinoa, new QuinoaNotificationValidator())
                .loadNotification());
        // Reads the scheduler again after the run; true means a task with this tag is still or
        // again scheduled.
        print("config task rescheduled", quinoa.getGcmNetworkManager().getScheduledTask(ConfigDownloadService.TAG,
                ConfigDownloadService.class) != null);
        // An idle time of 0 runs only work already pending on the main looper; null is returned
        // and printed if no FORCE_START broadcast was sent.
        Intent restart = host.lastBroadcast(RestartReceiver.ACTION_FORCE_START, 0);
        print("broadcast to RestartReceiver", restart);
        // Data collection counts as started when Host still holds a running controller for
        // CollectorService.
        print("SDK started", new SdkManager(quinoa).isSdkStarted() + ", data collection started "
                + (host.service(CollectorService.class) != null));
        print("visit detector updated from the config", "stationary interval " + detector.getIntervalStationary()
                + " ms, wifi departure " + detector.isWifiDepartureEnabled());
        // The extra_testing_feature extra turns the same task into a testing run; its result code
        // is ignored and only the last broadcast with no action is printed.
        Bundle testing = new Bundle();
        testing.putSerializable("extra_testing_feature", TestingFeatureType.DATA_COLLECTION);
        host.runTask(ConfigDownloadService.class, ConfigDownloadService.TAG, testing);
        print("testing run broadcast", host.lastBroadcast(null, 0));

        // The notification checker's alarm fires; the user taps the notification.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only alarms whose intent targets NotificationCheckerReceiver are fired; send() delivers
        // the saved intent as if the alarm had gone off.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getComponent() != null
                    && NotificationCheckerReceiver.class.getName().equals(fired.getComponent().getClassName())) {
                alarm.operation.send();
            }
        }
        // Called only to run the main looper so the fired broadcast is handled; the returned
        // intent is dropped.
        host.lastBroadcast(null, 0);
        // The notification appears from another thread, so its id is polled until the shadow
        // manager holds it.
        Host.await(() -> shadowOf(notifications).getNotification(999) != null);
        Notification posted = shadowOf(notifications).getNotification(999);
        print("notification posted", shadowOf(posted).getContentTitle() + " / " + shadowOf(posted).getContentText()
                + ", defaults " + posted.defaults);
        // Sending the content intent acts as the user's tap; after the looper runs, the test waits
        // for the started activity and prints its data URI.
        posted.contentIntent.send();
        host.lastBroadcast(null, 0);
        Host.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        print("survey opened", shadowOf(host.app).getNextStartedActivity().getData());
        // stop must come last: it destroys the services, ends the download threads and shuts down
        // the server.
        host.stop();
    }

    /**
     * Starts a preload whose ResultReceiver hands its outcome through a queue, so the result can
     * arrive from whichever thread sends it; poll waits up to 10 s and gives null, which is then
     * printed, if none came.
     */
    private static String preload(Host host, Rocker rocker) throws Exception {
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(4);
        rocker.preload(host.app, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                // A non-OK code is shown as FAILED with the error extra; an OK bundle without the
                // mix count gives 0 from getInt.
                results.add(resultCode == Rocker.PRELOAD_RESULT_OK
                        ? "OK, " + data.getInt(Rocker.EXTRA_MIX_COUNT) + " mixes"
                        : "FAILED, " + data.getString(Rocker.EXTRA_ERROR));
            }
        });
        // The preload service runs only here, so the poll below waits for the result of this run.
        host.runServices();
        return results.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Lets the main looper run for 1000 ms first, so updates the player posts with a delay are
     * sent before the last player-info broadcast is read; position and length print in seconds,
     * buffering as a percentage.
     */
    private static String info(Host host) {
        RMRPlayerInfo info = host.lastBroadcast(RockerPlayService.BROADCAST_PLAYER_INFO, 1000)
                .getParcelableExtra("player_info");
        // With no current track the track title prints as null.
        MixTrack track = info.getCurrentTrack();
        return "mix " + info.getMixId() + ", state " + info.getPlayerState() + ", at " + info.getCurrentPosition()
                + " of " + info.getMaxLength() + " s, buffered " + info.getBufferProgress() + "%, track "
                + (track != null ? track.getTrackTitle() : null);
    }

    private static List<String> titles(List<Mix> mixes) {
        List<String> titles = new ArrayList<>();
        for (Mix mix : mixes) {
            titles.add(mix.getTitle());
        }
        return titles;
    }
}
