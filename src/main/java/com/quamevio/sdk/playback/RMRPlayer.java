package com.quamevio.sdk.playback;

import android.support.v4.util.Pair;

import com.quamevio.sdk.models.Mix;
import com.quamevio.sdk.models.MixTrack;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_AAC;
import com.un4seen.bass.BASS_FX;

import java.util.List;

/**
 * Singleton wrapper around one BASS output channel. playerState decides which calls take effect; a
 * channel handle of 0 means no stream was created.
 */
public class RMRPlayer implements Player {

    private static final String TAG = RMRPlayer.class.getSimpleName();
    public static final int STATE_IDLE = -1,
                            STATE_PREPARED = 0,
                            STATE_PLAYING = 1,
                            STATE_BUFFERING = 2,
                            STATE_ENDED = 3,
                            STATE_PAUSED = 4;

    // Volatile: BASS's end sync sets the state from its own thread.
    private volatile int playerState = STATE_IDLE, channel, maxLength, currentPosition;
    private boolean loopingEnabled;
    private Mix currentMix;
    private List<MixTrack> tracks;
    private Pair<Integer, String> localMixFile;

    /**
     * Called by BASS when the channel reaches its end. With looping on, it seeks to the start
     * instead of marking the player ended.
     */
    private BASS.SYNCPROC endSync = new BASS.SYNCPROC()
    {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user)
        {
            if (isLoopingEnabled()) {
                restart();
            } else {
                playerState = STATE_ENDED;
            }
        }
    };

    /**
     * Create a new RMRPlayer instance
     */
    private RMRPlayer() {
        prepare();
    }

    /**
     * Retrieve a reference to the player singleton instance
     * @return A reference to the RMRPlayer class
     */
    protected static RMRPlayer instance() {
        return RMRPlayerHolder.INSTANCE;
    }

    /**
     * Prepares the player for playback. Updates the playerState
     * field according to the success or failure of BASS initialization
     */
    private void prepare() {
        playerState = STATE_IDLE;
        // On init failure the state stays STATE_IDLE, so a later play or loadMix runs prepare
        // again.
        if (BASS.BASS_Init(-1, 44100, 0)) {
            playerState = STATE_PREPARED;
        }

        if (playerState == STATE_PREPARED) {
            BASS.BASS_SetConfig(21, 1);
            BASS.BASS_SetConfig(15, 0);
        }
    }

    protected boolean isPlaying() {
        return playerState == STATE_PLAYING;
    }

    protected void setVolume(float volume) {
        BASS.BASS_SetVolume(volume);
    }

    protected float getVolume() {
        return BASS.BASS_GetVolume();
    }

    /**
     * Start or resume playback.
     * @return true if playback was started, false if the player is buffering, has ended or has no mix
     */
    @Override
    public boolean play() {
        boolean result = true;
        // Playback is refused while buffering or after the end; after stop() a new loadMix is
        // needed.
        if (playerState != STATE_BUFFERING && playerState != STATE_ENDED) {
            if (playerState != STATE_IDLE) {
                BASS.BASS_ChannelPlay(channel, false);
                playerState = STATE_PLAYING;
            } else if (currentMix != null && !currentMix.getAacFile().equals("")) {
                // From idle this only loads the mix and leaves it STATE_PREPARED; a second play()
                // call starts it.
                return loadMix(currentMix);
            }
        } else {
            result = false;
        }
        if (currentMix == null) {
            result = false;
        }
        return result;
    }

    /**
     * Pause playback
     * @return true if playback was paused successfully, false if the player is buffering, has ended or has no mix
     */
    @Override
    public boolean pause() {
        boolean result = false;
        // BASS is told to pause in every state, but the state changes only when the player is
        // playing.
        BASS.BASS_ChannelPause(channel);
        if (playerState != STATE_BUFFERING && playerState != STATE_ENDED) {
            if (isPlaying()) {
                playerState = STATE_PAUSED;
            }
            result = currentMix != null;
        }
        return result;
    }

    /**
     * Stop playback and release the BASS resources.
     */
    @Override
    public void stop() {
        // BASS_Free releases the whole device. The resulting STATE_ENDED makes the next loadMix
        // re-run prepare.
        BASS.BASS_Free();
        BASS_FX.BASS_FX_BPM_Free(channel);
        playerState = STATE_ENDED;
        currentMix = null;
    }

    /**
     * Restart the current mix from the beginning
     */
    @Override
    public void restart() {
        if (playerState != STATE_IDLE && playerState != STATE_BUFFERING) {
            BASS.BASS_ChannelSetPosition(channel, BASS.BASS_ChannelSeconds2Bytes(channel, 0),/* Reposition to the start */0);
        }
    }

    /**
     * Set the current playback position for the Player in seconds
     * @param seconds the new location for playback
     */
    @Override
    public void seekTo(double seconds){
        if (playerState != STATE_BUFFERING
                && playerState != STATE_IDLE
                && seconds < maxLength) {
            BASS.BASS_ChannelSetPosition(channel,
                    BASS.BASS_ChannelSeconds2Bytes(channel, seconds), /* Seconds */
                    0);
        }
    }

    /**
     * Skip the current track or interval, advancing the Player 150 seconds ahead.
     */
    @Override
    public boolean skip() {
        boolean result = false;
        // Only a playing or paused player skips; the target is not clamped to the mix length.
        if (playerState == STATE_PLAYING || playerState == STATE_PAUSED) {
            double skipPosition =
                    BASS.BASS_ChannelBytes2Seconds(channel, BASS.BASS_ChannelGetPosition(channel, 0))
                            + 150; // Skip 2 minutes and 30 seconds
            BASS.BASS_ChannelSetPosition(channel, BASS.BASS_ChannelSeconds2Bytes(channel, skipPosition), 0);
            result = true;
        }
        return result;
    }

    /**
     * Sets the tempo attribute of the current channel
     * @param percentage the tempo change in percent
     */
    @Override
    public void updateTempo(int percentage) {
        if (playerState != STATE_IDLE) {
            BASS.BASS_ChannelSetAttribute(channel,
                    65536, /* Tempo attribute */
                    (float) percentage);
        }
    }

    @Override
    public void changeVolume(float vol) {
        BASS.BASS_SetVolume(vol);
    }


    /**
     * Loads the given mix from its local file if available, otherwise streams it from its URL.
     * @param mix the mix to load
     * @return true if a playable channel was created
     */
    protected boolean loadMix(Mix mix) {
        if (mix == null) {
            return false;
        }

        currentMix = mix;
        tracks = mix.getTrackListing();

       // The old channel is paused before it is freed below.
       if (isPlaying()) {
            pause();
            maxLength = (int) mix.getTechnicalLength();
            currentPosition = 0;
        }

        if (playerState == STATE_IDLE || playerState == STATE_ENDED) {
            prepare();
        }

        BASS_FX.BASS_FX_BPM_Free(channel);
        BASS.BASS_StreamFree(channel);
        // While the new stream is built, play, seek and restart calls are refused.
        playerState = STATE_BUFFERING;

        // Determine location (local or online)
        if (getLocalMixFile().first == mix.getId()) {

            // A local file is used only when its stored id matches this mix. Decode-only streams
            // are needed so BASS_FX can wrap them in the tempo stream below.
            channel = BASS_AAC.BASS_AAC_StreamCreateFile(
                    getLocalMixFile().second, /* Full path to mix's local AAC file */
                    0, /* File offset */
                    0, /* Use all data up to the end of the file */
                    BASS.BASS_STREAM_DECODE);

            if (channel == 0) {

                channel = BASS.BASS_MusicLoad(
                        getLocalMixFile().second, /* Full path to mix's local file */
                        0, /* File offset */
                        0, /* Load entire file */
                        1075839488,
                        1);

                // Both loaders failed, so the local file is forgotten. Later loads then stream
                // from the URL, and buffer progress is no longer reported as 100.
                if (channel == 0) {
                    localMixFile = null;
                }

            }

        } else {

            channel = BASS_AAC.BASS_AAC_StreamCreateURL(
                    mix.getAacFile(), /* Full URL */
                    0, /* File offset */
                    BASS.BASS_STREAM_DECODE,
                    null, /* no download callback */
                    null);

        }

        // Prepare the sync and handle failures

        BASS.BASS_ChannelSetSync(
                channel,
                BASS.BASS_SYNC_END, /*
                 * Mix
                 * ends
                 */0, /*
                 * Synchronization parameter
                 * not used
                 */endSync, /*
                 * Interface object to receive
                 * callbacks
                 */0 /*
                 * Synchronization parameter not used
                 */);

        // The end sync is set on the source before wrapping. BASS_FX_FREESOURCE frees that source
        // together with the tempo stream, so only the tempo handle is kept. If wrapping fails, the
        // source is freed on its own.
        int source = channel;
        channel = BASS_FX.BASS_FX_TempoCreate(channel, BASS_FX.BASS_FX_FREESOURCE);
        if (channel == 0) {

            BASS.BASS_StreamFree(source);
            playerState = STATE_IDLE;
            return false;

        } else {

            // The mix is loaded but silent; play() must be called to hear it.
            playerState = STATE_PREPARED;
            maxLength = (int) mix.getTechnicalLength();
            currentPosition = 0;
            return true;

        }
    }

    protected int getLength() {
        // Requires a current mix; there is no null check.
        maxLength = (int) currentMix.getTechnicalLength();
        return maxLength;
    }

    protected Mix getCurrentMix() {
        return currentMix;
    }

    protected int getCurrentState() {
        return playerState;
    }

    protected int getCurrentPosition() {
        // Caches the position that getCurrentTrack reads, so call this first for an up-to-date
        // track.
        currentPosition = (int) BASS.BASS_ChannelBytes2Seconds(channel, BASS.BASS_ChannelGetPosition(channel, 0));
        return currentPosition;
    }

    protected int getBufferProgress() {
        if (getLocalMixFile().first == getCurrentMix().getId()) {
            return 100;
        } else {
            // Buffered bytes as a percentage of the file, e.g. 2,000,000 of 8,000,000 gives 25.
            return (int) ((BASS.BASS_StreamGetFilePosition(channel, BASS.BASS_FILEPOS_BUFFER) * 100) / BASS.BASS_StreamGetFilePosition(
                    channel, BASS.BASS_FILEPOS_END));
        }
    }

    protected MixTrack getCurrentTrack() {
        try {
            MixTrack track;
            if (tracks != null && !tracks.isEmpty()) {
                // Walks back from the last track to the last one starting at or before the
                // position. Tracks must be sorted by start. With starts 0, 180 and 400 and a
                // position of 250, index 1 is chosen; a position before the first start gives
                // null.
                int index = tracks.size() - 1;
                while ((index > -1) && (currentPosition < tracks.get(index).getTrackStart())) {
                    index--;
                }

                if ((index <= tracks.size() - 1) && (index > -1)) {
                    track = tracks.get(index);
                } else {
                    track = null;
                }

            } else {
                track = null;
            }
            return track;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Retrieve the locally available mix file
     * @return A Pair (MixId, file path) representing the locally available content
     */
    protected Pair<Integer, String> getLocalMixFile() {
        // With no local file the pair is (0, "").
        return localMixFile == null ? new Pair<Integer, String>(0, "") : localMixFile;
    }

    /**
     * Update the local mix file member
     */
    protected void setAvailableMixFile(Mix mix, String filePath) {
        localMixFile = new Pair<Integer, String>(mix.getId(), filePath);
    }

    protected void setCurrentState(int state) {
        playerState = state;
    }

    protected void setLoopingEnabled(boolean isLoopingEnabled) {
        loopingEnabled = isLoopingEnabled;
    }

    protected boolean isLoopingEnabled() {
        return loopingEnabled;
    }

    /**
     * Implementation of the initialization-on-demand holder pattern (Lazy initialization)
     */
    private static class RMRPlayerHolder {
        /**
         * Built on the first instance() call; JVM class initialisation makes this happen once, and
         * BASS_Init runs at that point.
         */
        private final static RMRPlayer INSTANCE = new RMRPlayer();
    }
}
