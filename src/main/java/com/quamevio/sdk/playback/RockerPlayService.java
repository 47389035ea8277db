/*
 * Android service that drives the shared RMRPlayer from intent actions, media-session callbacks,
 * headset and noisy-audio receivers, and audio-focus changes, and keeps a play log per mix in
 * QuameVioDb in step with each transport change. handleIntent sends each action to a public
 * method; that method calls the player and then updateLog with the same action string. updateLog
 * edits the current PlayLog and, on pause or finish, flushes the logs through a lazily built
 * ApiHelper. One Handler runs a one-second poll that copies player state into an RMRPlayerInfo and
 * broadcasts it, and the same Handler runs the 50 ms volume fade steps. onCreate sets up the
 * session, receivers and focus request, and onDestroy undoes them.
 */
package com.quamevio.sdk.playback;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.CallSuper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.quamevio.sdk.ApiHelper;
import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.MixDownload;
import com.quamevio.sdk.models.PlayLog;
import com.quamevio.sdk.models.RMRPlayerInfo;
import com.quamevio.sdk.models.QuameVioDb;
import com.quamevio.sdk.preferences.RMRPreferences;
import com.quamevio.sdk.utils.RMRUtils;
import com.quamevio.sdk.utils.RockerPlayUtils;
import com.quamevio.sdk.utils.RockerUtils;
import com.un4seen.bass.BASS;

import java.util.ArrayList;

public class RockerPlayService extends Service {

    /**
     * Action of the broadcast sent on each poll tick; the RMRPlayerInfo travels in the
     * "player_info" extra.
     */
    public static final String BROADCAST_PLAYER_INFO = "com.quamevio.sdk.BROADCAST_PLAYER_INFO";
    /**
     * These strings are both the intent actions handleIntent accepts and the keys updateLog
     * switches on.
     */
    public static final String ACTION_PLAY = "com.quamevio.sdk.PLAY";
    public static final String ACTION_PAUSE = "com.quamevio.sdk.PAUSE";
    public static final String ACTION_FINISH = "com.quamevio.sdk.FINISH";
    public static final String ACTION_SKIP = "com.quamevio.sdk.SKIP";

    /**
     * NEW_MIX_STREAM reads a Parcelable Mix from "extra_mix", UPDATE_BPM an int "extra_percentage"
     * (default 0), UPDATE_VOLUME a float "extra_volume" (default 1), SEEK_TO a double
     * "extra_seconds" (default 0) and UPDATE_LOOPING a boolean "extra_looping" (default false).
     */
    public static final String ACTION_NEW_MIX_STREAM = "com.quamevio.sdk.NEW_MIX_STREAM";
    public static final String ACTION_UPDATE_BPM = "com.quamevio.sdk.UPDATE_BPM";
	public static final String ACTION_UPDATE_VOLUME = "com.quamevio.sdk.UPDATE_VOLUME";
	public static final String ACTION_RESTART = "com.quamevio.sdk.RESTART";
    public static final String ACTION_SEEK_TO = "com.quamevio.sdk.SEEK_TO";
    public static final String ACTION_UPDATE_LOOPING = "com.quamevio.sdk.UPDATE_LOOPING";

	private RMRPlayer mPlayer;

    private String TAG = RockerPlayService.class.getSimpleName();

    private Handler updatePlayerHandler;
    /**
     * Snapshot that updatePlayer reuses and mutates on every tick, so its fields persist between
     * ticks and getPlayerInfo returns the same object.
     */
    private RMRPlayerInfo mPlayerInfo;
    private MediaSessionCompat mMediaSession;
	private RockerPlayUtils mPlayUtils;
	private ApiHelper apiHelper;

	private AudioManagerHelper mAudioManagerHelper;
	private AudioManager.OnAudioFocusChangeListener mFocusListener;

	/**
	 * Re-posts itself every 1000 ms, so the poll keeps running until onDestroy clears the
	 * handler's queue.
	 */
	private Runnable updatePlayerRunnable = new Runnable() {
		@Override
		public void run() {
			updatePlayer();
            updatePlayerHandler.postDelayed(this, 1000);

		}
	};

	/**
	 * One fade-down step: it lowers the player volume by the step-down increment and repeats every
	 * 50 ms while the current volume is above the target. It reads the current volume back from
	 * the player, so the loop stops even if the player clamps the value. For example, from 1.0
	 * toward 0.2 in steps of 0.1 it takes about eight steps, roughly 400 ms.
	 */
	private Runnable fadeDownVolumeRunnable = new Runnable() {
		@Override
		public void run() {

			if(mAudioManagerHelper.getCurrentVolume() > mAudioManagerHelper.getTargetVolume()){
				mPlayer.setVolume(mPlayer.getVolume() - mAudioManagerHelper.getStepDownIncrement());
				mAudioManagerHelper.setCurrentVolume(mPlayer.getVolume());
				updatePlayerHandler.postDelayed(this, 50);
			}
		}
	};

	/**
	 * Mirror of the fade-down step: it raises the volume by the step-up increment every 50 ms
	 * until the current volume reaches the target.
	 */
	private Runnable fadeUpVolumeRunnable = new Runnable() {
		@Override
		public void run() {
			if(mAudioManagerHelper.getCurrentVolume() < mAudioManagerHelper.getTargetVolume() ){
				mPlayer.setVolume(mPlayer.getVolume() + mAudioManagerHelper.getStepUpIncrement());
				mAudioManagerHelper.setCurrentVolume(mPlayer.getVolume());
				updatePlayerHandler.postDelayed(this, 50);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	private void handleIntent(Intent intent) {

		// A null intent or an intent without an action is ignored.
		if (intent == null || intent.getAction() == null) {
			return;
		}

        final String action = intent.getAction();

		switch (action) {
			case ACTION_PLAY:
				// Play and pause are passed on only when a mix is loaded and the playing state
				// would change, so repeated requests write no extra log entries.
				if (mPlayer.getCurrentMix() != null && !mPlayer.isPlaying()) {
					play();
				}
				break;

			case ACTION_PAUSE:
                if (mPlayer.getCurrentMix() != null && mPlayer.isPlaying()) {
					pause();
				}
				break;

			case ACTION_FINISH:
				stop();
				break;

            case ACTION_SKIP:
                skip();
                break;

			case ACTION_NEW_MIX_STREAM:
				Mix mix = intent.getParcelableExtra("extra_mix");
				loadMix(mix);
				break;

			case ACTION_UPDATE_BPM:
				int percentage = intent.getIntExtra("extra_percentage", 0);
				updateTempo(percentage);
				break;

			case ACTION_UPDATE_VOLUME:
				float volumePercentage = intent.getFloatExtra("extra_volume", 1f);
				changeVolume(volumePercentage);
				break;
			case ACTION_RESTART:
				restart();
				break;
			case ACTION_SEEK_TO:
				double seconds = intent.getDoubleExtra("extra_seconds", 0);
				seekTo(seconds);
				break;

			case ACTION_UPDATE_LOOPING:
				boolean isLoopingEnabled = intent.getBooleanExtra("extra_looping", false);
				// Looping is set on the player directly and is not logged; updatePlayer reads it
				// when a mix reaches its end.
				mPlayer.setLoopingEnabled(isLoopingEnabled);
				break;

            default:
                Log.d(TAG, "Action not supported");
                break;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayer = RMRPlayer.instance();
		updatePlayerHandler = new Handler();
		// The poll starts before the media session and receivers exist, so its first tick can
		// broadcast before setup finishes.
		updatePlayerHandler.post(updatePlayerRunnable);
		mAudioManagerHelper = new AudioManagerHelper();
        // The session claims media buttons and transport controls; its play and pause callbacks go
        // through the same logged methods as the intents.
        mMediaSession = new MediaSessionCompat(this, "mediasessioncompat");
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onPause() {
                super.onPause();
                pause();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                play();
            }
        });

        PlaybackStateCompat mMediaPlaybackState = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0 ,SystemClock.elapsedRealtime())
                .build();
        mMediaSession.setPlaybackState(mMediaPlaybackState);
        mMediaSession.setActive(true);

        mPlayUtils = new RockerPlayUtils(this);

        // The headset, media-button and noisy-audio receivers all come from mPlayUtils, and
        // onDestroy must unregister each of them.
        this.registerReceiver(mPlayUtils.getHeadsetPlugEventReceiver(),
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));


        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mFocusListener = new AudioManager.OnAudioFocusChangeListener() {

			@Override
			public void onAudioFocusChange(int focusChange) {

				// A transient or permanent loss pauses and clears the focus flag. Ducking fades to
				// 0.2 in 0.1 steps after remembering the original volume. A gain after ducking
				// fades back to that original volume; any other gain only sets the flag and does
				// not resume playback.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					pause();
					mAudioManagerHelper.setHasAudioFocus(false);
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					mAudioManagerHelper.setAudioDucked(true);
					mAudioManagerHelper.setTargetVolume(0.2f);
					mAudioManagerHelper.setStepDownIncrement(0.1f);
					mAudioManagerHelper.setCurrentVolume(mPlayer.getVolume());
					mAudioManagerHelper.setOriginalVolume(mPlayer.getVolume());
					updatePlayerHandler.post(fadeDownVolumeRunnable);
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					// Resume playback
					if (mAudioManagerHelper.isAudioDucked()) {
						mAudioManagerHelper.setTargetVolume(mAudioManagerHelper.getOriginalVolume());
						mAudioManagerHelper.setStepUpIncrement(0.1f);
						// The fade-up start value is read from BASS.BASS_GetVolume, not from
						// mPlayer.getVolume as the fade-down does.
						mAudioManagerHelper.setCurrentVolume(BASS.BASS_GetVolume());
						updatePlayerHandler.post(fadeUpVolumeRunnable);
						mAudioManagerHelper.setAudioDucked(false);
					} else {
						mAudioManagerHelper.setHasAudioFocus(true);
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					// Lost focus for an unbounded amount of time: pause playback
					pause();
					mAudioManagerHelper.setHasAudioFocus(false);
				}
			}
		};

		mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);

        IntentFilter mediaButtonFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        this.registerReceiver(mPlayUtils.getRemoteControlReceiver(), mediaButtonFilter);

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.registerReceiver(mPlayUtils.getNoisyReceiver(), filter);
	}

    /**
     * Plugging in a headset resumes playback and unplugging pauses it, through the same logged
     * play and pause paths.
     */
    public void onHeadsetPluggedIn() {
        play();
    }

    public void onHeadsetUnplugged() {
        pause();
    }

    public boolean isPlaying() {
        return mPlayer.getCurrentState() == RMRPlayer.STATE_PLAYING;
    }

	@Override
	public void onDestroy() {
		// The player is stopped directly rather than through stop(), so no FINISH log entry is
		// written and nothing is flushed.
		mPlayer.stop();
        mMediaSession.setActive(false);
        mMediaSession.release();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(mFocusListener);

        if (updatePlayerHandler != null) {
			// Clearing the queue stops the poll and any fade that is still running.
			updatePlayerHandler.removeCallbacksAndMessages(null);
		}

        this.unregisterReceiver(mPlayUtils.getNoisyReceiver());
        this.unregisterReceiver(mPlayUtils.getRemoteControlReceiver());
        this.unregisterReceiver(mPlayUtils.getHeadsetPlugEventReceiver());
	}

    @CallSuper
    public boolean play() {
		// The player's result is returned, and a log entry is written only when playback actually
		// started.
		boolean state = mPlayer.play();
		if (state) {
			updateLog(ACTION_PLAY);
		}
		return state;
	}

    @CallSuper
    public void pause() {
		if (mPlayer.pause()) {
			updateLog(ACTION_PAUSE);
		}
	}

    @CallSuper
    public void stop() {
		// The log is updated before stopping, so the end time is taken while the player still
		// holds its position.
		updateLog(ACTION_FINISH);
		mPlayer.stop();
	}

    @CallSuper
    public void restart() {
		mPlayer.restart();
		// updateLog has no case for RESTART, UPDATE_BPM, UPDATE_VOLUME or SEEK_TO, so these calls
		// leave the logs unchanged.
		updateLog(ACTION_RESTART);
	}

    @CallSuper
    public void skip() {
		if (mPlayer.skip()) {
			updateLog(ACTION_SKIP);
		}
	}

    @CallSuper
    public void updateTempo(int percentage) {
		mPlayer.updateTempo(percentage);
		updateLog(ACTION_UPDATE_BPM);
	}

    @CallSuper
    public void changeVolume(float vol) {
		mPlayer.changeVolume(vol);
		updateLog(ACTION_UPDATE_VOLUME);
	}

    @CallSuper
    public void loadMix(Mix mix) {
		// When a completed download matches the mix id and its file exists, the player is given
		// the local path before the mix is loaded.
		ArrayList<MixDownload> completedDownloads = QuameVioDb.getInstance().getCompletedDownloads(this);
		for (MixDownload download : completedDownloads) {
			if (download.getMixId() ==  mix.getId() && RockerUtils.getMixFile(this, mix) != null) {
				mPlayer.setAvailableMixFile(mix, RockerUtils.getMixFilePath(this, mix));
			}
		}
		// The current log ends at the position the previous mix reached, read before the new mix
		// replaces it. A new play log is created only when the load succeeds.
		PlayLog previousLog = QuameVioDb.getInstance().getCurrentMixLog(this);
		if (previousLog != null) {
			previousLog.setEndTime(mPlayer.getCurrentPosition());
			QuameVioDb.getInstance().updateMixLog(this, previousLog);
		}
		if (mPlayer.loadMix(mix)) {
			updateLog(ACTION_NEW_MIX_STREAM);
		}
    }

    @CallSuper
    public void seekTo(double seconds) {
		updateLog(ACTION_SEEK_TO);
		// The SEEK_TO log call comes before the seek; updateLog has no case for it.
		mPlayer.seekTo(seconds);
	}

	/**
	 * Keeps the current mix log in step with playback. Pause and finish store the end position and
	 * flush logs to the API. Skip only increments the skip count. Play sets the start point, or
	 * creates a log if none exists. A new mix creates a fresh log starting at 0; loadMix has
	 * already ended the previous one. Other actions change nothing.
	 */
	protected void updateLog(String action) {
		QuameVioDb dbHelper = QuameVioDb.getInstance();
		// A null current log means no mix log is open; pause, skip and finish then do nothing.
		PlayLog currentLog = dbHelper.getCurrentMixLog(this);
		switch (action) {
			case ACTION_PAUSE: {

                if (currentLog != null) {
					currentLog.setEndTime(mPlayer.getCurrentPosition());
					dbHelper.updateMixLog(this, currentLog);
                    getApiHelper(this).flushPlayLogs();
				}
			}
			break;

			case ACTION_SKIP: {

                if (currentLog != null) {
					currentLog.countSkip();
					dbHelper.updateMixLog(this, currentLog);
				}
			}
			break;

			case ACTION_NEW_MIX_STREAM: {

				currentLog = new PlayLog();
				// Runs only after mPlayer.loadMix succeeded, so getCurrentMix is the newly loaded
				// mix.
				currentLog.setMixId(mPlayer.getCurrentMix().getId());
				currentLog.setStartPoint(0);
				currentLog.setPlayDate(RMRUtils.getCurrentDateString(null));
				currentLog.setEndTime(0);
				currentLog.setSkipCount(0);
				currentLog.setWasPosted(false);
				dbHelper.addMixLog(this, currentLog);

			}
			break;

			case ACTION_PLAY: {
				currentLog = dbHelper.getCurrentMixLog(this);
                if (currentLog != null) {
					// Example: play at position 30 on an existing log sets its start point to 30;
					// a later pause at 95 sets its end time to 95 and flushes.
					currentLog.setStartPoint(mPlayer.getCurrentPosition());
					dbHelper.updateMixLog(this, currentLog);
				} else {
					currentLog = new PlayLog();
					// When no log exists, a new one starts at the current position; this needs
					// getCurrentMix to be non-null.
					currentLog.setMixId(mPlayer.getCurrentMix().getId());
					currentLog.setStartPoint(mPlayer.getCurrentPosition());
					currentLog.setPlayDate(RMRUtils.getCurrentDateString(null));
					currentLog.setEndTime(0);
					currentLog.setSkipCount(0);
					currentLog.setWasPosted(false);
					dbHelper.addMixLog(this, currentLog);
				}

			}
			break;


			case ACTION_FINISH: {

                if (currentLog != null) {
					currentLog.setEndTime(mPlayer.getCurrentPosition());
					dbHelper.updateMixLog(this, currentLog);
                    getApiHelper(this).flushPlayLogs();
                }

			}
			break;
		}
	}

	private void updatePlayer() {

		mPlayerInfo = getPlayerInfo();

        // Once the state is ENDED, each tick rebroadcasts the same snapshot with only the state
        // set.
        if(mPlayer.getCurrentState() == RMRPlayer.STATE_ENDED){

            mPlayerInfo.setPlayerState(RMRPlayer.STATE_ENDED);
            broadcastPlayerInfo(mPlayerInfo);
        }
        else {

            if (mPlayer.getCurrentMix() != null) {
                mPlayerInfo.setMixId(mPlayer.getCurrentMix().getId());

                mPlayerInfo.setCurrentPosition(mPlayer.getCurrentPosition());
                mPlayerInfo.setPlayerState(mPlayer.getCurrentState());
                mPlayerInfo.setCurrentTrack(mPlayer.getCurrentTrack());
                mPlayerInfo.setMaxLength(mPlayer.getLength());
                mPlayerInfo.setBufferProgress(mPlayer.getBufferProgress());

                // Workaround to stop when player consumed all source
                if (mPlayerInfo.getCurrentPosition() >= mPlayerInfo.getMaxLength() - 1) {
                    if (mPlayer.isLoopingEnabled()) {
                        restart();
                    } else {
                        mPlayer.setCurrentState(RMRPlayer.STATE_ENDED);
                    }
                }
            }

            broadcastPlayerInfo(mPlayerInfo);
        }
    }

	public RMRPlayerInfo getPlayerInfo() {
		// Before the first tick this returns a new empty object and does not keep it.
		return mPlayerInfo != null ? mPlayerInfo : new RMRPlayerInfo();
	}

	private void broadcastPlayerInfo(RMRPlayerInfo playerInfo){
		final Intent resultIntent = new Intent(BROADCAST_PLAYER_INFO);
		resultIntent.putExtra("player_info", playerInfo);
		sendBroadcast(resultIntent);
	}

	private ApiHelper getApiHelper ( Context context ) {
		// Built on first use with credentials read from preferences once; later changes to the
		// preferences do not reach this instance.
		if (apiHelper == null) {
			apiHelper = new ApiHelper(RMRPreferences.getApiUserName(context),
					RMRPreferences.getApiPassword(context), context);
		}
		return apiHelper;
	}

}
