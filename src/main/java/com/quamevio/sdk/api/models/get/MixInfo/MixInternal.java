/*
 * Carries one mix exactly as decoded from the API, with no parsing or checking of its own. Every
 * field stays null until something fills it, and each getter hands back the stored value, so
 * callers turn the numeric strings into numbers themselves and must cope with null or malformed
 * text. The two list getters return the stored lists themselves, so a change made through them
 * shows in this object.
 */
package com.quamevio.sdk.api.models.get.MixInfo;

import java.util.List;

/**
 * A mix as the API sends it. Numbers come as strings.
 */
public class MixInternal {

    private String mix_id;
    private String mix_title;
    private String mix_file;
    private String mix_stream_file;
    private String largeMixArt;
    private String mix_dj_id;
    private String mix_bpm;
    private String mix_bpm_class;
    private String mix_length;
    private String mix_description;
    private String explicitlyrics;
    private String number_votes;
    private String mix_rating;
    private String technical_mix_length;
    private String mix_downloads;
    private String mix_genres;
    /**
     * Each entry is a MixTagInternal, whose values are also all strings, weight included.
     */
    private List<MixTagInternal> user_tags;
    /**
     * Entries keep the order the payload gave; nothing here sorts them by track number.
     */
    private List<MixTrackInternal> mix_tracklisting;

    public String getMix_id() {
        return mix_id;
    }

    public String getMix_title() {
        return mix_title;
    }

    public String getMix_file() {
        return mix_file;
    }

    public String getMix_stream_file() {
        return mix_stream_file;
    }

    public String getLargeMixArt() {
        return largeMixArt;
    }

    public String getMix_dj_id() {
        return mix_dj_id;
    }

    public String getMix_bpm() {
        return mix_bpm;
    }

    public String getMix_bpm_class() {
        return mix_bpm_class;
    }

    public String getMix_length() {
        return mix_length;
    }

    public String getMix_description() {
        return mix_description;
    }

    public String getExplicitlyrics() {
        return explicitlyrics;
    }

    public String getNumber_votes() {
        return number_votes;
    }

    public String getMix_rating() {
        return mix_rating;
    }

    public String getTechnical_mix_length() {
        return technical_mix_length;
    }

    public String getMix_downloads() {
        return mix_downloads;
    }

    public String getMix_genres() {
        return mix_genres;
    }

    public List<MixTagInternal> getUser_tags() {
        return user_tags;
    }

    public List<MixTrackInternal> getMix_tracklisting() {
        return mix_tracklisting;
    }
}
