/*
 * Holds one tracklist entry as raw strings. Neither track_number nor track_begin is parsed here,
 * so turning a begin time into a seek position, or ordering entries by number, is left to the
 * caller.
 */
package com.quamevio.sdk.api.models.get.MixInfo;

/**
 * A track of a mix as the API sends it; track_begin is hours:minutes:seconds.
 */
public class MixTrackInternal {

    private String track_number;
    private String trackartist;
    private String track_title;
    private String track_begin;

    public String getTrack_number() {
        return track_number;
    }

    public String getTrackartist() {
        return trackartist;
    }

    public String getTrack_title() {
        return track_title;
    }

    public String getTrack_begin() {
        return track_begin;
    }
}
