/*
 * Stand-in for the BASS audio library, a native engine that no registry serves. It keeps the
 * state RMRPlayer and RockerPlayService read back: per stream handle the position, attributes and
 * play/pause state, and the output volume. It decodes and plays no sound, and positions move only
 * when they are set. Seconds and bytes convert at one fixed rate (44.1 kHz, 16-bit stereo).
 */
package com.un4seen.bass;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BASS {

    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_BUFFER = 5;

    static final int BYTES_PER_SECOND = 44100 * 2 * 2;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    static class Channel {
        long position;
        boolean playing;
        /** Bytes of the source, and how many are buffered: all of a file, none of a URL. */
        long fileSize;
        long buffered;
        Channel source;
        final Map<Integer, Float> attributes = new HashMap<>();
    }

    static final Map<Integer, Channel> channels = new HashMap<>();
    private static int nextHandle = 1;
    private static boolean initialized;
    private static float volume = 1f;

    public static boolean BASS_Init(int device, int freq, int flags) {
        // Calling it again still returns true here, unlike BASS, which fails with
        // BASS_ERROR_ALREADY for a device that is already initialized.
        initialized = true;
        return true;
    }

    public static boolean BASS_SetConfig(int option, int value) {
        // The option and value are ignored, so any option succeeds once initialized, unlike BASS,
        // which rejects an unknown option.
        return initialized;
    }

    public static boolean BASS_Free() {
        channels.clear();
        initialized = false;
        return true;
    }

    public static boolean BASS_SetVolume(float value) {
        if (value < 0f || value > 1f) {
            return false;
        }
        volume = value;
        return true;
    }

    public static float BASS_GetVolume() {
        return volume;
    }

    static int open(long fileSize, long buffered, Channel source) {
        if (!initialized) {
            return 0;
        }
        Channel channel = new Channel();
        channel.fileSize = Math.max(fileSize, 1);
        channel.buffered = buffered;
        channel.source = source;
        int handle = nextHandle++;
        channels.put(handle, channel);
        return handle;
    }

    static int openFile(String path) {
        File file = new File(path);
        return file.isFile() ? open(file.length(), file.length(), null) : 0;
    }

    static int openUrl(String url) {
        return url != null && url.matches("(?i)https?://.+") ? open(1, 0, null) : 0;
    }

    public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
        return openFile(file);
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel channel = channels.remove(handle);
        if (channel != null && channel.source != null) {
            channels.values().remove(channel.source);
        }
        return channel != null;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return -1;
        }
        return mode == BASS_FILEPOS_BUFFER ? channel.buffered : channel.fileSize;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return false;
        }
        if (restart) {
            channel.position = 0;
        }
        channel.playing = true;
        return true;
    }

    public static boolean BASS_ChannelPause(int handle) {
        Channel channel = channels.get(handle);
        if (channel == null || !channel.playing) {
            return false;
        }
        channel.playing = false;
        return true;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel channel = channels.get(handle);
        return channel == null ? -1 : channel.position;
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel channel = channels.get(handle);
        // A position past the end of the stream is accepted here, unlike BASS, which fails for it.
        if (channel == null || pos < 0) {
            return false;
        }
        channel.position = pos;
        return true;
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        return channels.containsKey(handle) && pos >= 0 ? (double) pos / BYTES_PER_SECOND : -1;
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        return channels.containsKey(handle) && pos >= 0 ? (long) (pos * BYTES_PER_SECOND) : -1;
    }

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Channel channel = channels.get(handle);
        if (channel == null) {
            return false;
        }
        channel.attributes.put(attrib, value);
        return true;
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        // The channel handle itself comes back as the sync handle, and proc is never called, so an
        // end sync never fires, unlike BASS, which returns a separate sync handle and calls proc
        // when the event occurs.
        return channels.containsKey(handle) ? handle : 0;
    }
}
