/*
 * Holds one track of a mix: its mix id, position number, title, artist and start offset in
 * seconds. Instances are built from an API MixTrackInternal, from a database Cursor row or from a
 * Parcel, and go back out through getContentValues and writeToParcel. The Cursor constructor reads
 * the same column names that getContentValues writes. readFromParcel reads the fields in the exact
 * order writeToParcel writes them, so each pair must change together.
 */
package com.quamevio.sdk.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.quamevio.sdk.api.models.get.MixInfo.MixTrackInternal;
import com.quamevio.sdk.utils.StringUtil;

public class MixTrack implements Parcelable{
	
	/**
	 * int
	 */
	private int mixId;
	
	/**
	 * String
	 * This is gotten from the API
	 */
	private String trackTitle;
	
	/**
	 * String
	 * This is gotten from the API
	 */
	private String trackArtist;
	
	/**
	 * int
	 * This is gotten from the API
	 */
	private int trackNumber;
	
	/**
	 * long
	 * This is gotten from the API
	 */
	private long trackBegin;
	
	
	/**
	 * Leaves mixId at 0. When the track number text is not numeric, trackNumber also stays at 0.
	 * The start goes through the string parser, so "03:15" is stored as 195 seconds.
	 */
	public MixTrack(MixTrackInternal mixTrackInternal){
		if (StringUtil.isNumeric(mixTrackInternal.getTrack_number())){
			this.setTrackNumber(Integer.parseInt(mixTrackInternal.getTrack_number()));
		}
		this.setTrackArtist(mixTrackInternal.getTrackartist());
		this.setTrackTitle(mixTrackInternal.getTrack_title());
		this.setTrackStart(mixTrackInternal.getTrack_begin());
	}
	
	public MixTrack(){
	}
	
	// Parcelling part
    protected MixTrack(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    	// This order is the parcel layout: readFromParcel reads int, int, String, String, long in
    	// the same sequence, and any mismatch shifts values into the wrong fields.
    	parcel.writeInt(mixId);
    	parcel.writeInt(trackNumber);
    	parcel.writeString(trackTitle);
    	parcel.writeString(trackArtist);
    	parcel.writeLong(trackBegin);
    }

    
    private void readFromParcel(Parcel in){     
        mixId = in.readInt();
        trackNumber = in.readInt();
        trackTitle = in.readString();
        trackArtist = in.readString();
        trackBegin = in.readLong();
    }
    
    /**
     * Android uses this to rebuild tracks from a Parcel, and RMRPlayerInfo reaches it through
     * readParcelable with this class's loader.
     */
    public static final Parcelable.Creator<MixTrack> CREATOR = new Parcelable.Creator<MixTrack>() {
         
        @Override
        public MixTrack createFromParcel(Parcel in) {
            return new MixTrack(in);
        }
 
        @Override
        public MixTrack[] newArray(int size) {
            return new MixTrack[size];
        }
    };

    /**
     * Reads one row whose column names match the keys of getContentValues, and
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent. The stored
     * start is already in seconds, so it goes to the long setter.
     */
    public MixTrack(Cursor c){
		this.setMixId(c.getInt(c.getColumnIndexOrThrow("mix_id")));
		this.setTrackNumber(c.getInt(c.getColumnIndexOrThrow("track_number")));
		// Collapses doubled single quotes ('') back to one apostrophe. A null artist or title stays
		// null.
		String artist = c.getString(c.getColumnIndexOrThrow("trackartist"));
		String title = c.getString(c.getColumnIndexOrThrow("track_title"));
		this.setTrackArtist(artist != null ? artist.replace("''", "'") : null);
		this.setTrackTitle(title != null ? title.replace("''", "'") : null);
		this.setTrackStart(c.getLong(c.getColumnIndexOrThrow("track_start_time")));
	}
	
	public int getMixId() {
		return mixId;
	}


	public void setMixId(int mixId) {
		this.mixId = mixId;
	}


	public int getTrackNumber() {
		return trackNumber;
	}


	public void setTrackNumber(int track_number) {
		this.trackNumber = track_number;
	}


	public String getTrackTitle() {
		return trackTitle;
	}


	public void setTrackTitle(String track_title) {
		this.trackTitle = track_title;
	}


	public String getTrackArtist() {
		return trackArtist;
	}


	public void setTrackArtist(String trackartist) {
		this.trackArtist = trackartist;
	}


	public long getTrackStart() {
		return trackBegin;
	}

	/**
	 * Reads the string as hours:minutes:seconds and stores the total in seconds. For example,
	 * "01:02:03" gives 3600 + 120 + 3 = 3723. Missing leading parts count as 0, so "02:03" gives
	 * 123. A part that is not numeric adds 0. A null or empty string gives 0.
	 */
	public void setTrackStart(String track_begin) {
		long trackStart = 0;
		
		if (track_begin != null && !track_begin.isEmpty()){
			
			// Prefixing two zero parts gives at least three entries, so h is never negative and
			// points at the third part from the end. For "1:2:3:4" the array is 0,0,1,2,3,4 and h
			// is 3, so only 2, 3 and 4 count. Because split drops trailing empty strings, "5:"
			// becomes 0,0,5 and gives 5.
			String[] timeUnits = ("0:0:" + track_begin).split(":");
			int h = timeUnits.length - 3;
			
			if (StringUtil.isNumeric(timeUnits[h])){
				trackStart += Long.parseLong(timeUnits[h]) * 3600;
			}
			if (StringUtil.isNumeric(timeUnits[h + 1])){
				trackStart += Long.parseLong(timeUnits[h + 1]) * 60;
			}
			
			if (StringUtil.isNumeric(timeUnits[h + 2])){
				trackStart += Long.parseLong(timeUnits[h + 2]);
			}
			
		}
		
		this.trackBegin = trackStart;
	}
	
	public void setTrackStart(long trackStart) {
		this.trackBegin = trackStart;
	}

	@Override
	public boolean equals(Object o) {	
		// Mix id, start and number must match exactly, while artist and title are compared
		// ignoring case.
		if (o instanceof MixTrack){
			MixTrack mt = (MixTrack) o;
			return (this.getMixId() == mt.getMixId() &&
				this.getTrackStart() == mt.getTrackStart() &&
				this.getTrackNumber() == mt.getTrackNumber() &&
				this.getTrackArtist().equalsIgnoreCase(mt.getTrackArtist()) &&
				this.getTrackTitle().equalsIgnoreCase(mt.getTrackTitle()));
		}
		return false;
	}

	/**
	 * The start is written as the seconds count, under the column name the Cursor constructor
	 * reads back.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		values.put("mix_id", this.getMixId());
		values.put("track_number", this.getTrackNumber());
		values.put("trackartist", this.getTrackArtist());
		values.put("track_title", this.getTrackTitle());
		values.put("track_start_time", this.getTrackStart());
		
		
		return values;
	}
}
