/*
 * Bundles three broadcast receivers that drive one RockerPlayService: a noisy-audio receiver that
 * pauses, a media-button receiver that toggles playback, and a headset-plug receiver that forwards
 * plug and unplug events. None are registered here. The service fetches them through the getters
 * and registers them itself, and every receiver calls back into the same service instance given to
 * the constructor.
 */
package com.quamevio.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.quamevio.sdk.playback.RockerPlayService;

/**
 * Helper functions
 */
public class RockerPlayUtils {

    /**
     * Values of the "state" extra of ACTION_HEADSET_PLUG, matched in HeadsetPlugEvent.
     */
    public static final int UNPLUGGED = 0, PLUGGED = 1;

    private RockerPlayService mOurService;
    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        // Pauses on every broadcast it receives without checking the action, so it must only be
        // registered for the intent that should pause playback.
        @Override
        public void onReceive(Context context, Intent intent) {
            mOurService.pause();
            Log.d("utils", "onReceive: NOISY ");
        }
    };
    private HeadsetPlugEvent mHeadsetPlugEvent;
    private RemoteControlReceiver mRemoteControlReceiver;

    public RockerPlayUtils(RockerPlayService ourService) {
        mOurService = ourService;
        mHeadsetPlugEvent = new HeadsetPlugEvent();
        mRemoteControlReceiver = new RemoteControlReceiver();
    }

    public BroadcastReceiver getNoisyReceiver() {
        return this.mNoisyReceiver;
    }

    public HeadsetPlugEvent getHeadsetPlugEventReceiver() {
        return mHeadsetPlugEvent;
    }

    public RemoteControlReceiver getRemoteControlReceiver() {
        return mRemoteControlReceiver;
    }

    public class RemoteControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                Log.d("utils", "onReceive: remote control is working.");
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only key-down is acted on, so a press that also delivers a key-up toggles once,
                // not twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()
                            || KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode()
                            || KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()) {
                        // All three key codes act as a toggle: the service's current playing state
                        // decides between pause and play.
                        if (mOurService.isPlaying()) {
                            mOurService.pause();
                        } else {
                            mOurService.play();
                        }
                    }
                }
            }
        }
    }


    public class HeadsetPlugEvent extends BroadcastReceiver {

        /**
         * Private, so only the outer class can create it, and each instance is bound to that
         * class's service.
         */
        private HeadsetPlugEvent() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra yields -1, which matches neither case and is ignored, as is any
                // other value.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case UNPLUGGED:
                        Log.d("headset", "onReceive: unplugged");
                        mOurService.onHeadsetUnplugged();
                        break;
                    case PLUGGED:
                        Log.d("headset", "onReceive: plugged");
                        mOurService.onHeadsetPluggedIn();
                        break;
                }
            }
        }
    }
}
