/*
 * Holds one DJ profile and moves it between three forms: an API info response, a database row read
 * through a Cursor, and ContentValues for writing a row. The Cursor constructor and
 * getContentValues use the same six column names, so a row written by one can be read back by the
 * other.
 */
package com.quamevio.sdk.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.quamevio.sdk.api.models.get.DjInfoResponse.DjInfoResponse;

public class Dj {

    private int id;
    private String name;
    private String image;
    private String bio;
    private String twitter;
    private String facebook;

    public Dj(int id, String name, String image, String bio, String twitter, String facebook) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.bio = bio;
        this.twitter = twitter;
        this.facebook = facebook;
    }

    /**
     * Each getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks that
     * column, so the query must select all six dj_ columns.
     */
    public Dj(Cursor cursor) {
        setId(cursor.getInt(cursor.getColumnIndexOrThrow("dj_id")));
        setName(cursor.getString(cursor.getColumnIndexOrThrow("dj_name")));
        setImage(cursor.getString(cursor.getColumnIndexOrThrow("dj_image")));
        setBio(cursor.getString(cursor.getColumnIndexOrThrow("dj_bio")));
        setTwitter(cursor.getString(cursor.getColumnIndexOrThrow("dj_twitter")));
        setFacebook(cursor.getString(cursor.getColumnIndexOrThrow("dj_facebook")));
    }

    public Dj(DjInfoResponse response) {
        // The response id is text; a value that Integer.parseInt cannot read throws
        // NumberFormatException here, and no object is built.
        setId(Integer.parseInt(response.getDjId()));
        // The response gives only an image path, so the CDN host is prepended here; the stored
        // image is then a full URL, which the Cursor constructor reads back unchanged.
        setImage("https://cdn.example/" + response.getDjImage());
        setBio(response.getDjBio());
        setFacebook(response.getDjFacebook());
        setTwitter(response.getDjTwitter());
        setName(response.getDjName());
    }

    /**
     * Keys match the columns read by the Cursor constructor; a null string is stored as SQL NULL.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("dj_id", getId());
        values.put("dj_name", getName());
        values.put("dj_image", getImage());
        values.put("dj_bio", getBio());
        values.put("dj_twitter", getTwitter());
        values.put("dj_facebook", getFacebook());

        return values;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

}
