/*
 * Runs all work with a Google Play services GoogleApiClient on a dedicated HandlerThread started
 * by create. send turns each request into a message, and handleMessage queues it in
 * pendingRequests. It then processes at once if the client is connected, waits if it is
 * connecting, or builds and connects a new client. Connection callbacks are reposted as messages,
 * so draining, reconnecting and teardown all run on the handler thread. Each drain hands every
 * queued request to every registered callback with the live client, then schedules a cleanup two
 * minutes later that disconnects and drops the client. A suspension schedules a reconnect one
 * second later; a failure tears down the client and discards pending requests.
 */
package com.talvato.android.quinoa.lib.playservices;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.talvato.android.quinoa.lib.GeneralEventLogger;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.TimeConstants;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorEventType;
import com.talvato.android.quinoa.lib.events.GenericEventItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

public class SenseGoogleApiClient<Request> extends Handler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Delay between a suspension and the reconnect attempt.
     */
    static final long RECONNECT_TIMEOUT_MS = TimeConstants.SECOND.numMs(1L);
    /**
     * Idle time after the last drain or reconnect before the client is torn down; each drain
     * removes and reschedules it, so the timer restarts.
     */
    static final long CLEANUP_TIMEOUT_MS = TimeConstants.MINUTE.numMs(2L);
    /**
     * Any other what value falls through to processMessage, including the 0 that send's bare
     * Message carries.
     */
    static final int MSG_ON_CONNECTED = 1001;
    static final int MSG_RECONNECT = 1002;
    static final int MSG_ON_CONNECTION_FAILED = 1003;
    static final int MSG_CLEANUP = 2000;
    private final QuinoaContext quinoaContext;
    private final Tracer tracer;
    private final Api[] apis;
    private final List<SenseGoogleApiClientCallback<Request>> callbacks = new ArrayList<>();
    // Thread-safe: the connection callbacks read it on their delivery thread.
    private final Deque<Request> pendingRequests = new LinkedBlockingDeque<>();
    /**
     * Null whenever no client is live; cleanup always resets it.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Private so instances come only from create; binding to the thread's looper makes every
     * handleMessage call run on that thread.
     */
    private SenseGoogleApiClient(QuinoaContext context, HandlerThread thread, String tag, Api... apis) {
        super(thread.getLooper());
        this.quinoaContext = context;
        this.apis = apis;
        tracer = new Tracer("SenseGoogleApiClient " + tag);
    }

    /**
     * Rejects an empty apis list. Any exception is traced and rethrown as a RuntimeException
     * carrying only its text. The thread is started before construction because the constructor
     * needs its looper.
     */
    protected static <Request> SenseGoogleApiClient<Request> create(@NonNull QuinoaContext context, String tag, Api... apis){
        try {
            if (apis.length == 0) {
                throw new IllegalArgumentException("APIs must not be empty");
            }

            HandlerThread handlerThread = new HandlerThread(tag);
            handlerThread.start();

            return new SenseGoogleApiClient<>(context, handlerThread, tag, apis);
        } catch (Exception e) {
            new Tracer("SenseGoogleApiClient").traceError(e);

            throw new RuntimeException(e.toString());
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ON_CONNECTED:
                processOnConnected();
                break;
            case MSG_RECONNECT:
                processReconnect();
                break;
            case MSG_ON_CONNECTION_FAILED:
                processOnConnectionFailed();
                break;
            case MSG_CLEANUP:
                tracer.trace("Processing cleanup");
                // A scheduled cleanup also discards any requests still queued.
                cleanup(true);
                break;
            default:
                processMessage(msg);
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        tracer.trace("GoogleApiClient: Connection suspended. cause: " + i);
        Map<String, String> values = new HashMap<>();
        values.put("cause", String.valueOf(i));
        logError(SensorEventType.GOOGLE_CLIENT_CONNECTION_SUSPENDED, values);
        // Only schedules the reconnect; processReconnect does the work on the handler thread.
        sendEmptyMessageDelayed(MSG_RECONNECT, RECONNECT_TIMEOUT_MS);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        tracer.trace("GoogleApiClient: Connection failed. ConnectionResult: " + result.toString());
        Map<String, String> values = new HashMap<>();
        values.put("error_message", result.getErrorMessage());
        logError(SensorEventType.GOOGLE_CLIENT_CONNECTION_FAILED, values);
        // Cancels the idle cleanup so the failure message handles teardown, and that teardown
        // clears pending requests.
        removeMessages(MSG_CLEANUP);
        sendEmptyMessage(MSG_ON_CONNECTION_FAILED);
    }

    /**
     * Can be called from any thread; the request travels in msg.obj. A null request makes the
     * deque's add throw, and processMessage's catch then drops every queued request.
     */
    public void send(Request request) {
        Message message = new Message();
        message.obj = request;
        sendMessage(message);
    }

    public void addCallback(SenseGoogleApiClientCallback<Request> callback) {
        callbacks.add(callback);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        tracer.trace("GoogleApiClient onConnected");
        // Posted rather than handled here so draining happens on the handler thread.
        sendEmptyMessage(MSG_ON_CONNECTED);
    }

    @SuppressWarnings("unchecked")
    private void processMessage(Message msg) {
        try {
            Request request = (Request) msg.obj;
            tracer.trace("Adding request to pending: " + request);
            // Queued before the state check, so whichever path follows (immediate drain or a later
            // onConnected) finds it.
            pendingRequests.add(request);
            if (googleApiClient != null) {
                if (googleApiClient.isConnected()) {
                    tracer.trace("GoogleApiClient is connected. Processing...");
                    // Drains now, so an already-queued connected message is removed rather than
                    // left to run on an empty queue.
                    removeMessages(MSG_ON_CONNECTED);
                    processOnConnected();
                    return;
                } else if (googleApiClient.isConnecting()) {
                    tracer.trace("GoogleApiClient is connecting. Waiting for onConnect...");
                    return;
                } else {
                    // don't reuse GoogleApiClient that is neither connected nor connecting
                    cleanup(false);
                }
            }

            // Clears timers left by a previous client so they cannot reconnect, clean up or fail
            // the new one.
            removeMessages(MSG_RECONNECT);
            removeMessages(MSG_CLEANUP);
            removeMessages(MSG_ON_CONNECTION_FAILED);
            tracer.trace("Building and connecting GoogleApiClient");
            googleApiClient = quinoaContext.buildGoogleApiClient(apis);
            googleApiClient.registerConnectionCallbacks(this);
            googleApiClient.registerConnectionFailedListener(this);
            // Connecting is asynchronous; the outcome arrives through onConnected or
            // onConnectionFailed.
            googleApiClient.connect();
        } catch (Exception e) {
            tracer.traceError(e);
            // Any error here drops the client and every queued request.
            cleanup(true);
        }
    }

    private void processOnConnected() {
        try {
            removeMessages(MSG_RECONNECT);
            removeMessages(MSG_CLEANUP);
            tracer.trace("Processing GoogleApiClient onConnected");
            tracer.trace("Requests to be processed: " + pendingRequests.size());

            while (!pendingRequests.isEmpty()) {
                Request request = pendingRequests.pollFirst();
                tracer.trace("Processing: " + request);

                // Each request goes to every callback in the order they were added. With no
                // callbacks, requests are still removed. If a callback throws, that request is
                // already gone and the rest wait for the next drain or cleanup.
                for (SenseGoogleApiClientCallback<Request> callback : callbacks) {
                    callback.connected(quinoaContext, googleApiClient, request);
                }
            }
        } catch (Exception e) {
            tracer.traceError(e);
        } finally {
            // Runs even after an error, so the client always gets an idle teardown after a drain.
            sendEmptyMessageDelayed(MSG_CLEANUP, CLEANUP_TIMEOUT_MS);
        }
    }

    private void processReconnect() {
        try {
            tracer.trace("Processing reconnect from GoogleApiClient onConnectionSuspended");
            if (googleApiClient != null) {
                tracer.trace("Trying to reconnect...");
                googleApiClient.reconnect();
            }
        } catch (Exception e) {
            tracer.traceError(e);
        } finally {
            // Scheduled even when there is no client to reconnect.
            sendEmptyMessageDelayed(MSG_CLEANUP, CLEANUP_TIMEOUT_MS);
        }
    }

    private void processOnConnectionFailed() {
        tracer.trace("Processing GoogleApiClient onConnectionFailed");
        cleanup(true);
    }

    /**
     * Unregisters first so a discarded client cannot post further messages here, and disconnects
     * only if connected. The finally block always nulls the client, and with false keeps queued
     * requests for the next client.
     */
    private void cleanup(boolean removePendingRequests) {
        try {
            tracer.trace("Cleaning up");
            int unprocessedRequestsCount = pendingRequests.size();
            if (unprocessedRequestsCount > 0) {
                tracer.traceWarning("Unprocessed requests: " + unprocessedRequestsCount);
            }
            if (googleApiClient != null) {
                googleApiClient.unregisterConnectionCallbacks(this);
                googleApiClient.unregisterConnectionFailedListener(this);
                if (googleApiClient.isConnected()) {
                    tracer.trace("Disconnecting GoogleApiClient");
                    googleApiClient.disconnect();
                }
            }
        } catch (Exception e) {
            tracer.traceError(e);
        } finally {
            if(removePendingRequests) {
                pendingRequests.clear();
            }
            googleApiClient = null;
        }
    }

    private void logError(SensorEventType sensorEventType, Map<String, String> values) {
        try {
            // Tags the event with the newest queued request's text; the tag is left out when the
            // queue is empty or that text is empty.
            Request lastRequest = pendingRequests.peekLast();
            String askedBy = (lastRequest != null) ? lastRequest.toString() : "";
            if (!TextUtils.isEmpty(askedBy)) {
                values.put("asked_by", askedBy);
            }
            getGeneralEventLogger().log(new GenericEventItem(new Date(), sensorEventType, values), false);
        } catch (Exception e) {
            tracer.traceError(e);
        }
    }

    @VisibleForTesting
    GeneralEventLogger getGeneralEventLogger() {
        return GeneralEventLogger.INSTANCE;
    }

    @VisibleForTesting
    Deque<Request> getPendingRequests() {
        return pendingRequests;
    }

    @VisibleForTesting
    void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    @VisibleForTesting
    GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }
}
