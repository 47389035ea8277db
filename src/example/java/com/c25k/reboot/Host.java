/*
 * Plays the Android system's part for the SDKs under Robolectric. The constructor clears SDK
 * singletons by reflection and starts a StubServer whose URLs go into the system properties the
 * SDKs read. Services run only when runServices drains the intents recorded by the shadow
 * application: an IntentService runs once and is destroyed, other services keep one controller per
 * class in running until a stop intent arrives. runTask, lastBroadcast, service and await build on
 * that, Answer turns a RockerCallback into a blocking call, and stop tears down services, download
 * threads and the server in that order.
 */
package com.c25k.reboot;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.quamevio.sdk.api.ApiServiceGenerator;
import com.quamevio.sdk.api.RockerCallback;
import com.quamevio.sdk.playback.DownloadService;
import com.quamevio.sdk.playback.RMRPlayer;
import com.quamevio.sdk.provider.RMWDatabaseHelper;
import com.talvato.android.quinoa.lib.QuinoaSettingsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around the SDKs under Robolectric: it starts the stub server, points the SDK
 * settings at it, and runs the services the SDKs start as Android would.
 */
public class Host {

    /**
     * The current test's Robolectric application; every intent and broadcast is read from its
     * shadow.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServer server;
    /**
     * One controller per service class, so a second start intent reaches the same instance, as
     * with a real started service.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared across all services so every start command gets a new id, the first being 1.
     */
    private int startId;

    public Host() throws Exception {
        // Each host is a fresh app process: no database helper, player state or scheduled task is
        // left from an earlier one.
        Field database = RMWDatabaseHelper.class.getDeclaredField("sInstance");
        database.setAccessible(true);
        database.set(null, null);
        // The player comes from its static instance method; it is stopped and its localMixFile
        // cleared so no playback or stored file carries into this run.
        Method player = RMRPlayer.class.getDeclaredMethod("instance");
        player.setAccessible(true);
        ((RMRPlayer) player.invoke(null)).stop();
        Field localFile = RMRPlayer.class.getDeclaredField("localMixFile");
        localFile.setAccessible(true);
        localFile.set(player.invoke(null), null);
        // Nulling GcmNetworkManager's static instance drops the tasks an earlier host scheduled.
        Field scheduler = GcmNetworkManager.class.getDeclaredField("instance");
        scheduler.setAccessible(true);
        scheduler.set(null, null);
        server = new StubServer();
        // The properties are set only once the server is running, since they carry its URLs; a
        // service built before this keeps the URL it was built with.
        System.setProperty(ApiServiceGenerator.BASE_URL_PROPERTY, server.apiUrl());
        System.setProperty(QuinoaSettingsManager.CONFIG_ENDPOINT_PROPERTY, server.configUrl());
    }

    /**
     * Delivers every intent the app started or stopped since the last call, as the system would:
     * an IntentService handles its intent, a started service stays running for the next one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void runServices() throws Exception {
        ShadowApplication shadow = shadowOf(app);
        // Pops started intents in order; a service started while another is being handled is
        // picked up by the same loop.
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            // Only explicit intents are handled: the class comes from the intent's component.
            Class cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService is created, handles its one intent on this thread and is
                // destroyed; no controller is kept.
                Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
            } else {
                ServiceController controller = running.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    running.put(cls, controller);
                }
                // Every start, first or not, goes through startCommand with flags 0 and the next
                // id.
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
        // Stops are handled after all starts, so a service started and stopped in the same window
        // still runs its start command before it is destroyed.
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller =
                    running.remove(Class.forName(intent.getComponent().getClassName()));
            // A stop for a service not running here is ignored.
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** Runs a scheduled task of the service as the job scheduler does, and gives its result. */
    public int runTask(Class<? extends GcmTaskService> service, String tag, Bundle extras) throws Exception {
        // The tag and extras go where GcmTaskService reads them, and the service then runs through
        // runServices like any started service.
        app.startService(new Intent(app, service).putExtra(GcmTaskService.EXTRA_TAG, tag)
                .putExtra(GcmTaskService.EXTRA_EXTRAS, extras));
        runServices();
        // The result is read from the instance kept in running; service() gives null for a class
        // with no kept controller.
        return service(service).getLastResult();
    }

    /** The last broadcast sent with this action, after the main looper ran for the given time. */
    public Intent lastBroadcast(String action, long idleMillis) {
        // idleFor runs main looper tasks due within the window, and idle then runs whatever is now
        // due; with 0 ms only pending work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        // Scans every broadcast sent so far and keeps the last match; a null action matches
        // broadcasts that carry no action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            last = Objects.equals(action, intent.getAction()) ? intent : last;
        }
        return last;
    }

    /** Waits up to 10 s for a condition that another thread makes true. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 100 checks 100 ms apart, about 10 s in all; the loop ends as soon as the
        // condition holds.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        // A final check after the last sleep, so a condition met during it still passes.
        if (!condition.call()) {
            throw new AssertionError("condition not met within 10 s");
        }
    }

    /**
     * Null when the class has no kept controller, which is always the case for an IntentService.
     */
    public <T extends Service> T service(Class<T> cls) {
        return running.containsKey(cls) ? cls.cast(running.get(cls).get()) : null;
    }

    public void stop() throws Exception {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // Ends the downloads: each progress thread finds its request gone, sends its last
        // broadcast and ends here, not in the next test.
        ShadowDownloadManager.reset();
        // Threads are found by the DownloadRunnable frame on their stacks, and each join waits for
        // one to send its last broadcast and end.
        for (Thread thread : downloadThreads()) {
            thread.join();
        }
        server.stop();
    }

    /** The threads polling the progress of a download. */
    public static List<Thread> downloadThreads() {
        List<Thread> threads = new ArrayList<>();
        // Matches every thread with a DownloadService$DownloadRunnable frame on its stack at this
        // moment; the break adds each thread once.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(DownloadService.class.getName() + "$DownloadRunnable")) {
                    threads.add(thread.getKey());
                    break;
                }
            }
        }
        return threads;
    }

    /**
     * A callback the host waits on.
     */
    public static class Answer<T> implements RockerCallback<T> {
        /**
         * Counts down on success or error; get and error wait on it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written before the countdown and read after await, which orders the write before the
         * read across threads.
         */
        private T data;
        private Throwable error;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void onError(Throwable throwable) {
            this.error = throwable;
            done.countDown();
        }

        /** The data, or an AssertionError carrying the SDK's error. */
        public T get() throws InterruptedException {
            // error() waits first, so get also blocks up to 10 s; a success with null data returns
            // null.
            if (error() != null) {
                throw new AssertionError("onError: " + error.getMessage(), error);
            }
            return data;
        }

        /** Waits for the answer; the error, or null after a success. */
        public Throwable error() throws InterruptedException {
            // Ten seconds without a callback throws AssertionError rather than returning null.
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("no answer within 10 s");
            }
            return error;
        }
    }
}
