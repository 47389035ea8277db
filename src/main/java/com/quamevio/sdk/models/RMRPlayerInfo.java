/*
 * Carries a snapshot of the player between Android components as a Parcelable: position, maximum
 * length, mix id, buffer progress, state code and the current MixTrack. A new instance has every
 * number at 0 except playerState, which is -1, and no track; isEmpty tests for exactly that state.
 * The Parcel constructor reads the six values in the order writeToParcel writes them.
 */
package com.quamevio.sdk.models;

import android.os.Parcel;
import android.os.Parcelable;

public class RMRPlayerInfo implements Parcelable{
	
	private int currentPosition;
	private int maxLength;

	private int mixId;
	private int bufferProgress;
	/**
	 * Starts at -1 rather than 0, and isEmpty depends on this default.
	 */
	private int playerState = -1;
	private MixTrack currentTrack;
	
	public RMRPlayerInfo(){}
	
	protected RMRPlayerInfo(Parcel in){
		setCurrentPosition(in.readInt());
		setMaxLength(in.readInt());
		setMixId(in.readInt());
		setBufferProgress(in.readInt());
		setPlayerState(in.readInt());
		setCurrentTrack(in.readParcelable(MixTrack.class.getClassLoader()));
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public MixTrack getCurrentTrack() {
		return currentTrack;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public int getMixId() {
		return mixId;
	}

	public int getBufferProgress() {
		return bufferProgress;
	}
	
	public int getPlayerState() {
		return playerState;
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
	}
	
	public void setCurrentTrack(MixTrack track) {
		this.currentTrack = track;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setMixId(int mixId) {
		this.mixId = mixId;
	}

	public void setBufferProgress(int progress) {
		this.bufferProgress = progress;
	}
	
	public void setPlayerState(int playerState){
		this.playerState = playerState;
	}
	
	public boolean isEmpty(){
		// True only when all five numbers and the track equal those of a new instance, as for a
		// snapshot nobody has filled in.
		return equals(new RMRPlayerInfo());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof RMRPlayerInfo){
			RMRPlayerInfo rp  = (RMRPlayerInfo) o;
			// The track is compared through MixTrack.equals, and two null tracks count as equal.
			return (this.getMixId() == rp.getMixId() &&
					this.getMaxLength() == rp.getMaxLength() &&
					this.getPlayerState() == rp.getPlayerState() &&
					this.getCurrentPosition() == rp.getCurrentPosition() &&
					this.getBufferProgress() == rp.getBufferProgress() &&
					(this.getCurrentTrack() == null ? rp.getCurrentTrack() == null
							: this.getCurrentTrack().equals(rp.getCurrentTrack())));
		}
		return false;
	}

	@Override
    public int describeContents() {
        return 0;
    }
 
    public static final Parcelable.Creator<RMRPlayerInfo> CREATOR = new Parcelable.Creator<RMRPlayerInfo>() {
         
        @Override
        public RMRPlayerInfo createFromParcel(Parcel in) {
            return new RMRPlayerInfo(in);
        }
 
        @Override
        public RMRPlayerInfo[] newArray(int size) {
            return new RMRPlayerInfo[size];
        }
    };
    
    @Override
    public void writeToParcel(Parcel parcel, int i) {
    	parcel.writeInt(getCurrentPosition());
    	parcel.writeInt(getMaxLength());
    	parcel.writeInt(getMixId());
    	parcel.writeInt(getBufferProgress());
    	parcel.writeInt(getPlayerState());
    	// A null track is recorded so that readParcelable returns null, and a non-null track is
    	// written by MixTrack.writeToParcel.
    	parcel.writeParcelable(getCurrentTrack(), i);
    }
}
