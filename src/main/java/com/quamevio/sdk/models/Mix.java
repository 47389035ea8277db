/*
 * Models one mix and carries it between an API item, a database Cursor row, a Parcel, JSON and
 * ContentValues. The API constructor parses numeric fields that arrive as strings and builds the
 * tag and track lists, stamping each child with this mix's id. The database path writes through
 * getContentValues and reads back through the Cursor constructor, with genres kept as one
 * comma-joined string; tags and tracks are not part of that row. The Parcel path writes and reads
 * every field, lists included, in one fixed order. String and list getters turn null into empty
 * values, so callers need no null checks.
 */
package com.quamevio.sdk.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.quamevio.sdk.api.models.get.MixInfo.MixInternal;
import com.quamevio.sdk.api.models.get.MixInfo.MixTagInternal;
import com.quamevio.sdk.api.models.get.MixInfo.MixTrackInternal;
import com.quamevio.sdk.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mix implements Parcelable {

    private int id;
    private String title;
    private String mp3File;
    private String aacFile;
    private String art;
    private int djId;
    private String bpm;
    private String bpmClass;
    private int length;
    private String description;
    private boolean explicit;
    private double rating;
    private int downloads;
    private int numVotes;
    private long technicalLength;
    /**
     * Left null when the Cursor row has no genres, and getGenre then returns an empty list; when
     * built by splitting it is a fixed-size Arrays.asList list, so adding to it throws
     * UnsupportedOperationException.
     */
    private List<String> genre;
    private ArrayList<MixTag> tagList = new ArrayList<MixTag>();
    private ArrayList<MixTrack> trackListing = new ArrayList<MixTrack>();

    /**
     * API strings are parsed only when StringUtil.isNumeric accepts them; otherwise id and djId
     * stay 0, and length, votes, rating and downloads are set to 0.
     */
    public Mix(MixInternal item) {

        // The id is set before the tag and track loops because each child copies it through
        // getId(); if it is not numeric the children get 0.
        if (StringUtil.isNumeric(item.getMix_id()))
            setId(Integer.parseInt(item.getMix_id()));

        setTitle(item.getMix_title());
        setMp3File(item.getMix_file());
        setAacFile(item.getMix_stream_file());
        // The API gives only a path for the large art, so the CDN host is prepended; the full URL
        // is what getContentValues stores and the Cursor constructor reads back.
        setArt("https://cdn.example/" + item.getLargeMixArt());

        if (StringUtil.isNumeric(item.getMix_dj_id()))
            setDjId(Integer.parseInt(item.getMix_dj_id()));

        setBpm(item.getMix_bpm());
        setBpmClass(item.getMix_bpm_class());
        setLength(StringUtil.isNumeric(item.getMix_length()) ? Integer.parseInt(item.getMix_length()) : 0);
        setDescription(item.getMix_description());
        // Only the exact text "False" means not explicit; "false", "0" or an empty string all set
        // explicit to true.
        setExplicit(!item.getExplicitlyrics().equals("False"));
        setNumVotes(StringUtil.isNumeric(item.getNumber_votes()) ? Integer.parseInt(item.getNumber_votes()) : 0);
        setRating(StringUtil.isNumeric(item.getMix_rating()) ? Double.parseDouble(item.getMix_rating()) : 0);
        // Goes to the String overload, which turns "h:m:s" text into seconds.
        setTechnicalLength(item.getTechnical_mix_length());
        setDownloads(StringUtil.isNumeric(item.getMix_downloads()) ? Integer.parseInt(item.getMix_downloads()) : 0);
        // Splits on commas and drops the whitespace around them, so "House , Deep House" gives
        // ["House", "Deep House"].
        genre = Arrays.asList(item.getMix_genres().split("\\s*,\\s*"));

        tagList = new ArrayList<MixTag>();

        // MixTag's API constructor does not set a mix id, so each tag gets this mix's id here;
        // tracks get the same treatment below.
        List<MixTagInternal> mixTags = item.getUser_tags();
        for (MixTagInternal mixTagInternal : mixTags) {
            MixTag mixTag = new MixTag(mixTagInternal);
            mixTag.setMixId(getId());
            tagList.add(mixTag);
        }

        trackListing = new ArrayList<MixTrack>();
        List<MixTrackInternal> mixTracks = item.getMix_tracklisting();
        for (MixTrackInternal mixTrackInternal : mixTracks) {
            MixTrack mixTrack = new MixTrack(mixTrackInternal);
            mixTrack.setMixId(getId());
            trackListing.add(mixTrack);
        }
    }

    /**
     * The lists are created before reading because readStringList and readTypedList fill the list
     * they are given instead of returning a new one.
     */
    public Mix(Parcel in) {
        tagList = new ArrayList<MixTag>();
        trackListing = new ArrayList<MixTrack>();
        genre = new ArrayList<String>();
        readFromParcel(in);
    }

    /**
     * Only CursorIndexOutOfBoundsException, thrown when the cursor is not on a row, is caught;
     * fields from the failing read onward keep their defaults. A missing column still throws
     * IllegalArgumentException to the caller.
     */
    public Mix(Cursor cursor) {
        try {
            setId(cursor.getInt(cursor.getColumnIndexOrThrow("mix_id")));
            // Collapses doubled single quotes, so a stored "DJ''s Mix" reads as "DJ's Mix"; the
            // description gets the same treatment.
            setTitle(cursor.getString(cursor.getColumnIndexOrThrow("mix_title")).replace("''", "'"));
            setMp3File(cursor.getString(cursor.getColumnIndexOrThrow("mix_file")));
            setAacFile(cursor.getString(cursor.getColumnIndexOrThrow("mix_stream_file")));
            setArt(cursor.getString(cursor.getColumnIndexOrThrow("mix_art")));
            String genre_string = cursor.getString(cursor.getColumnIndexOrThrow("mix_genres"));
            // A null, empty or blank genres column leaves genre null instead of a one-element list
            // holding an empty string.
            if (genre_string != null && !genre_string.trim().equals("")) {
                genre = Arrays.asList(genre_string.split("\\s*,\\s*"));
            }
            setDjId(cursor.getInt(cursor.getColumnIndexOrThrow("mix_dj_id")));
            // Lowercases "TO" in the stored bpm text, so "120 TO 128" reads as "120 to 128".
            setBpm(cursor.getString(cursor.getColumnIndexOrThrow("mix_bpm")).replace("TO", "to"));
            setBpmClass(cursor.getString(cursor.getColumnIndexOrThrow("mix_bpm_class")));
            setLength(cursor.getInt(cursor.getColumnIndexOrThrow("mix_length")));
            setTechnicalLength(cursor.getLong(cursor.getColumnIndexOrThrow("technical_mix_length")));
            setDescription(cursor.getString(cursor.getColumnIndexOrThrow("mix_description")).replace("''", "'"));
            // getContentValues stores the flag as 1 or 0; only 1 reads back as explicit.
            setExplicit(cursor.getInt(cursor.getColumnIndexOrThrow("explicitlyrics")) == 1);
            setDownloads(cursor.getInt(cursor.getColumnIndexOrThrow("mix_downloads")));
            setRating(cursor.getDouble(cursor.getColumnIndexOrThrow("mix_rating")));
            setNumVotes(cursor.getInt(cursor.getColumnIndexOrThrow("number_votes")));
        } catch (CursorIndexOutOfBoundsException ce) {
            ce.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        // String getters return "" instead of null, so toJSON and getContentValues always write a
        // value for these fields.
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMp3File() {
        return mp3File != null ? mp3File : "";
    }

    public void setMp3File(String mp3File) {
        this.mp3File = mp3File;
    }

    public String getAacFile() {
        return aacFile != null ? aacFile : "";
    }

    public void setAacFile(String aacFile) {
        this.aacFile = aacFile;
    }

    public String getArt() {
        return art != null ? art : "";
    }

    public void setArt(String art) {
        this.art = art;
    }

    public int getDjId() {
        return djId;
    }

    public void setDjId(int djId) {
        this.djId = djId;
    }

    public String getBpm() {
        return bpm != null ? bpm : "";
    }

    public void setBpm(String bpm) {
        this.bpm = bpm;
    }

    public String getBpmClass() {
        return bpmClass != null ? bpmClass : "";
    }

    public void setBpmClass(String bpmClass) {
        this.bpmClass = bpmClass;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public void setExplicit(boolean explicit) {
        this.explicit = explicit;
    }

    public int getNumVotes() {
        return numVotes;
    }

    public void setNumVotes(int numVotes) {
        this.numVotes = numVotes;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public List<String> getGenre() {
        return genre != null ? genre : new ArrayList<String>();
    }

    public void setGenre(List<String> genre) {
        this.genre = genre;
    }

    public long getTechnicalLength() {
        return technicalLength;
    }

    /**
     * The expected format is hours:minutes:seconds, so "1:02:03" gives 3723 seconds. Missing
     * leading parts count as 0, so "30:00" gives 1800. A null or empty string leaves the value
     * unchanged, and a non-numeric part throws NumberFormatException.
     */
    public void setTechnicalLength(String timeString) {
        if (timeString != null && !timeString.isEmpty()) {
            // The "0:0:" prefix guarantees at least three parts, and h points at the last three:
            // "30:00" becomes [0, 0, 30, 00] with h = 1, giving 0 h, 30 min and 0 s. Any parts
            // before the last three are ignored.
            String[] timeUnits = ("0:0:" + timeString).split(":");
            int h = timeUnits.length - 3;

            long out = 0;
            out += Long.parseLong(timeUnits[h]) * 60 * 60;
            out += Long.parseLong(timeUnits[h + 1]) * 60;
            out += Long.parseLong(timeUnits[h + 2]);

            technicalLength = out;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Mixes are equal when their ids match, whatever the other fields hold; two mixes whose
        // API ids were not numeric both have id 0 and compare equal.
        if (o instanceof Mix) {
            Mix m = (Mix) o;
            result = getId() == m.getId();
        }
        return result;
    }

    /**
     * Equal mixes share an id, so the id is the hash.
     */
    @Override
    public int hashCode() {
        return getId();
    }

    public void setTechnicalLength(long technicalLength) {
        this.technicalLength = technicalLength;
    }

    /**
     * Keeps the given list itself, not a copy; after a null here, getMixTags returns a new empty
     * list on each call.
     */
    public void setMixTags(ArrayList<MixTag> mixTags) {
        tagList = mixTags;
    }

    public ArrayList<MixTag> getMixTags() {
        return tagList != null ? tagList : new ArrayList<MixTag>();
    }

    public void setTrackListing(ArrayList<MixTrack> trackListing) {
        this.trackListing = trackListing;
    }

    public ArrayList<MixTrack> getTrackListing() {
        return trackListing != null ? trackListing : new ArrayList<MixTrack>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel field for field; a new field has to go in at the
     * same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(mp3File);
        dest.writeString(aacFile);
        dest.writeString(art);
        dest.writeInt(djId);
        dest.writeString(bpm);
        dest.writeString(bpmClass);
        dest.writeInt(length);
        dest.writeString(description);
        // explicit is sent as one byte, 1 for true and 0 for false; readFromParcel treats any
        // non-zero byte as true.
        dest.writeByte((byte) (explicit ? 1 : 0));
        dest.writeDouble(rating);
        dest.writeInt(downloads);
        dest.writeInt(numVotes);
        dest.writeLong(technicalLength);
        // Lists are written through their getters, so a null field goes out as an empty list.
        dest.writeStringList(new ArrayList<String>(getGenre()));
        dest.writeTypedList(getMixTags());
        dest.writeTypedList(getTrackListing());
    }

    public void readFromParcel(Parcel in) {
        id = in.readInt();
        title = in.readString();
        mp3File = in.readString();
        aacFile = in.readString();
        art = in.readString();
        djId = in.readInt();
        bpm = in.readString();
        bpmClass = in.readString();
        length = in.readInt();
        description = in.readString();
        explicit = (in.readByte() != 0);
        rating = in.readDouble();
        downloads = in.readInt();
        numVotes = in.readInt();
        technicalLength = in.readLong();
        // Precondition: genre, tagList and trackListing must be non-null, resizable lists, as the
        // Parcel constructor provides, because these calls fill the existing lists.
        in.readStringList(genre);
        in.readTypedList(tagList, MixTag.CREATOR);
        in.readTypedList(trackListing, MixTrack.CREATOR);
    }

    public static final Parcelable.Creator<Mix> CREATOR = new Parcelable.Creator<Mix>() {
        public Mix createFromParcel(Parcel in) {
            return new Mix(in);
        }

        public Mix[] newArray(int size) {
            return new Mix[size];
        }
    };

    /**
     * Keys differ from the database columns: the audio files go out as mix_mp3_file and
     * mix_aac_file and the description as description. If a put throws JSONException, the object
     * built so far is returned.
     */
    public JSONObject toJSON() {
        JSONObject jMix = new JSONObject();

        try {
            jMix.put("mix_id", getId());
            jMix.put("mix_title", getTitle());
            jMix.put("mix_mp3_file", getMp3File());
            jMix.put("mix_aac_file", getAacFile());
            jMix.put("mix_art", getArt());
            jMix.put("mix_dj_id", getDjId());
            jMix.put("mix_bpm", getBpm());
            jMix.put("mix_bpm_class", getBpmClass());
            jMix.put("mix_length", getLength());
            jMix.put("description", getDescription());
            jMix.put("explicit", isExplicit());
            jMix.put("rating", getRating());
            jMix.put("downloads", getDownloads());
            jMix.put("numVotes", getNumVotes());
            jMix.put("technical_length", getTechnicalLength());
            // The lists go out as JSON arrays: genre strings, and tags and tracks with their fields.
            Gson gson = new Gson();
            jMix.putOpt("genres", new JSONArray(getGenre()));
            jMix.putOpt("tags", new JSONArray(gson.toJson(getMixTags())));
            jMix.putOpt("tracks", new JSONArray(gson.toJson(getTrackListing())));
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return jMix;
    }

    /**
     * Builds one row for the mix table only; tags and tracks are left out, and MixTag has its own
     * getContentValues for its rows.
     */
    public ContentValues getContentValues() {

        ContentValues values = new ContentValues();

        values.put("mix_id", getId());
        values.put("mix_title", getTitle());
        values.put("mix_art", getArt());
        values.put("mix_file", getMp3File());
        values.put("mix_stream_file", getAacFile());
        values.put("mix_dj_id", getDjId());
        values.put("mix_bpm", getBpm());
        values.put("mix_bpm_class", getBpmClass());
        values.put("mix_length", getLength());
        values.put("mix_description", getDescription());
        values.put("explicitlyrics", isExplicit() ? 1 : 0);
        values.put("mix_rating", getRating());
        values.put("mix_downloads", getDownloads());
        values.put("number_votes", getNumVotes());
        values.put("technical_mix_length", getTechnicalLength());
        // Genres are joined with a bare comma, so ["House", "Techno"] becomes "House,Techno",
        // which the Cursor constructor splits back into the same two entries.
        values.put("mix_genres", TextUtils.join(",", getGenre()));

        return values;
    }

}
