/*
 * Stand-in for the BASS_FX add-on (native, not served): a tempo stream is a new handle over its
 * source, which it frees along with itself when asked to. See BASS.
 */
package com.un4seen.bass;

public class BASS_FX {

    public static final int BASS_FX_FREESOURCE = 0x10000;

    public static int BASS_FX_TempoCreate(int chan, int flags) {
        BASS.Channel source = BASS.channels.get(chan);
        if (source == null) {
            return 0;
        }
        return BASS.open(source.fileSize, source.buffered, (flags & BASS_FX_FREESOURCE) != 0 ? source : null);
    }

    public static boolean BASS_FX_BPM_Free(int handle) {
        // This only reports whether the handle exists, while BASS_FX frees its BPM resources.
        return BASS.channels.containsKey(handle);
    }
}
