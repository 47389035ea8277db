/*
 * Stand-in for the BASS AAC add-on (native, not served): a file stream gets a handle when the
 * file exists, a URL stream when the address is http(s). See BASS.
 */
package com.un4seen.bass;

public class BASS_AAC {

    /**
     * Offset, length and flags are ignored here, while BASS_AAC honours offset and length.
     */
    public static int BASS_AAC_StreamCreateFile(String file, long offset, long length, int flags) {
        return BASS.openFile(file);
    }

    public static int BASS_AAC_StreamCreateURL(String url, int offset, int flags, Object proc, Object user) {
        return BASS.openUrl(url);
    }
}
