/*
 * Holds one mix's figures in numeric types and turns some of them into ContentValues for a row
 * update.
 */
package com.quamevio.sdk.api.models.get;

import android.content.ContentValues;

/**
 * Play and rating figures of one mix.
 */
public class MixStats {

    private String content_id;
    private double rating;
    private int number_votes;
    private int downloads;
    private int weekly_plays;

    public String getContent_id() {
        return content_id;
    }

    /**
     * The stats columns of the mixes table.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The keys are column names of the mixes table, not this class's field names; content_id
        // and weekly_plays are not put in.
        values.put("mix_rating", rating);
        values.put("number_votes", number_votes);
        values.put("mix_downloads", downloads);
        return values;
    }
}
