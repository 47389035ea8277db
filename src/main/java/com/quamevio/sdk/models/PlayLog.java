/*
 * Records one play of a mix: start and end positions, skip count, date, play type and whether it
 * was posted. The object is saved to and read back from a local table through getContentValues and
 * the Cursor constructor. It goes out to a server either as a JSONObject or as the string map from
 * getHttpEntity. Outgoing values come from the getters, which clamp the start point, fill in a
 * missing date and compute total and listen time.
 */
package com.quamevio.sdk.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.quamevio.sdk.preferences.RMRPreferences;
import com.quamevio.sdk.utils.RMRUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayLog{

	// Fields to be sent to server
	@Expose
	@SerializedName("mix_id")
	private int mixId;

	@Expose
	@SerializedName("start_point")
	private int startPoint;

	@Expose
	@SerializedName("date")
	private String playDate;

	@Expose
	@SerializedName("skips")
	private int skipCount;

	@Expose
	@SerializedName("play_type")
	private int playType;

    /**
     * These three have no Expose mark, so Gson set to serialize only exposed fields leaves them
     * out. They travel only through the local table.
     */
    private int endTime;
	private long _id;
	private boolean wasPosted;

	public PlayLog(){
	}

    /**
     * _id is not written. posted is stored as 1 or 0, and the Cursor constructor treats only 1 as
     * posted. An unset date is stored as today's date through getPlayDate.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("mix_id", this.getMixId());
        values.put("start_position", this.getStartPoint());
        values.put("skip_count", this.getSkipCount());
        values.put("play_date", this.getPlayDate());
        values.put("play_type", playType);
        values.put("end_position", endTime);
        values.put("posted", this.wasPosted() ? 1 : 0);

        return values;
    }
	
	public long getId() {
		return _id;
	}

	public PlayLog(Cursor c){
		this.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
		this.setMixId(c.getInt(c.getColumnIndexOrThrow("mix_id")));
		this.setStartPoint(c.getInt(c.getColumnIndexOrThrow("start_position")));
		this.setSkipCount(c.getInt(c.getColumnIndexOrThrow("skip_count")));
		this.setPlayDate(c.getString(c.getColumnIndexOrThrow("play_date")));
        this.setPlayType(c.getInt(c.getColumnIndexOrThrow("play_type")));
        this.setEndTime(c.getInt(c.getColumnIndexOrThrow("end_position")));
        this.setWasPosted(c.getInt(c.getColumnIndexOrThrow("posted")) == 1);
	}


	public int getMixId() {
		return mixId;
	}

	public void setMixId(int mixId) {
		this.mixId = mixId;
	}

	public void setPlayDate(String date) {
		this.playDate = date;
	}

	public String getPlayDate() {
		// The fallback is recomputed on each call and is never saved into playDate.
		return playDate != null ? playDate : RMRUtils.getCurrentDateString("yy-MM-dd");
	}

	public int getStartPoint() {
		// A negative start such as -5 reads as 0, but getTotalTime still uses the raw value.
		return Math.max(startPoint, 0);
	}

	public void setStartPoint(int startPoint) {
		this.startPoint = startPoint;
	}

	public int getTotalTime() {
		// A start of 30 and an end of 330 give 300. Because of abs, an end before the start also
		// gives a positive length.
		return Math.abs(endTime - startPoint);
	}
	
	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}
	
	public int getSkipCount() {
		return skipCount;
	}
	
	public void setSkipCount(int count) {
        this.skipCount = count;
    }
	
	public void countSkip() {
        this.skipCount++;
    }

	public int getListenTime(){
		// Takes 150 off the total per skip. A total of 300 with one skip gives 150, and with three
		// skips 300 - 450 = -150, which abs turns into 150.
		return Math.abs(this.getTotalTime() - (this.getSkipCount() * 150));
	}

	public String getPlayType(){
        // Returns this constant whatever playType holds. The int field moves only through the
        // table and Gson.
        return "standard";
    }

	public void setPlayType(int playType) {
		this.playType = playType;
	}

	public void setId(long id) {
        this._id = id;
    }

	public boolean wasPosted() {
        return wasPosted;
    }

    public void setWasPosted(boolean wasPosted) {
        this.wasPosted = wasPosted;
    }

	public JSONObject toJSON(){

		JSONObject jLog = new JSONObject();

		// Numbers are put as strings. A JSONException is only printed, so the returned object may
		// hold just the keys put before the failure.
		try {
			jLog.put("mix_id", this.getMixId() + "");
			jLog.put("listen_time", this.getListenTime() + "");
			jLog.put("date", this.getPlayDate());
			jLog.put("skips", this.getSkipCount() + "");
			jLog.put("start_point", this.getStartPoint() + "");
			jLog.put("total_time", this.getTotalTime() + "");
			jLog.put("play_type", this.getPlayType());

		}
		catch (JSONException je) {
			je.printStackTrace();
		}

		return jLog;
	}
	
	public Map<String, String> getHttpEntity(Context c){
		
		Map<String, String> params = new HashMap<String, String>();
		
		// Starts from the sample id in preferences and a sub level of 0, and an active user
		// replaces both.
		int userId = Integer.parseInt(RMRPreferences.getApiSampleId(c));
		int  subLevel = 0;
		
		User u = QuameVioDb.getInstance().getActiveUser(c);
		
		if (u != null){
			userId = u.getUserId();
			subLevel = u.getSubscriptionLevel();
		}
		
		params.put("user_id", String.valueOf(userId));
		params.put("mix_id", String.valueOf(this.getMixId()));
		params.put("start_point", String.valueOf(this.getStartPoint()));
		// Sends the current date from RMRUtils, not the stored playDate.
		params.put("date", RMRUtils.getCurrentDateString(null));
		params.put("total_time", String.valueOf(this.getTotalTime()));
		params.put("play_source", RMRPreferences.getApiUserName(c));
		params.put("skips", String.valueOf(this.getSkipCount()));
		params.put("listen_time", String.valueOf(this.getListenTime()));
		params.put("sub_level", String.valueOf(subLevel));
		params.put("play_type", this.getPlayType());
		
		return params;
	}
}
