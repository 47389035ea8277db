/*
 * Tracks the state of one mix download: its download id, the mix it belongs to, progress,
 * remaining time and byte counts. It is read from and written to a database row under matching
 * column names, and it passes between components as a Parcelable whose two Parcel methods use the
 * same field order. Two instances are equal when they belong to the same mix, so a collection
 * lookup finds a download by mix whatever its progress.
 */
package com.quamevio.sdk.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MixDownload implements Parcelable {

    private long downloadId;
    private int mixId;
    private int progress;
    private long remainingTime;
    private int bytesDownloaded;
    private int bytesTotal;

    protected MixDownload(Parcel in) {
        downloadId = in.readLong();
        mixId = in.readInt();
        progress = in.readInt();
        remainingTime = in.readLong();
        bytesDownloaded = in.readInt();
        bytesTotal = in.readInt();
    }

    /**
     * The byte counts stay at 0 here, and getBytesTotal still reports 1.
     */
    public MixDownload(long downloadId, int mixId, int progress, long remainingTime) {
        this.downloadId = downloadId;
        this.mixId = mixId;
        this.progress = progress;
        this.remainingTime = remainingTime;
    }

    public MixDownload(Cursor cursor) {
        downloadId = cursor.getLong(cursor.getColumnIndexOrThrow("download_id"));
        mixId = cursor.getInt(cursor.getColumnIndexOrThrow("mix_id"));
        progress = cursor.getInt(cursor.getColumnIndexOrThrow("progress"));
        remainingTime = cursor.getLong(cursor.getColumnIndexOrThrow("remaining_time"));
        bytesDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow("bytes_downloaded"));
        bytesTotal = cursor.getInt(cursor.getColumnIndexOrThrow("bytes_total"));
    }

    /**
     * A negative stored count reads as 0.
     */
    public int getBytesDownloaded() {
        return Math.max(bytesDownloaded, 0);
    }

    /**
     * Never below 1, so a ratio such as getBytesDownloaded() / getBytesTotal() cannot divide by
     * zero; a total of 0 reads as 1.
     */
    public int getBytesTotal() {
        return Math.max(bytesTotal, 1);
    }

    public long getDownloadId() {
        return downloadId;
    }

    public int getMixId() {
        return mixId;
    }

    public int getProgress() {
        return progress;
    }

    public long getRemainingTime() {
        return remainingTime;
    }

    /**
     * Only mixId is compared, matching hashCode; downloadId, progress and the byte counts are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof MixDownload) {
            MixDownload md = (MixDownload) o;
            result = getMixId() == md.getMixId();
        }
        return result;
    }

    @Override
    public int hashCode() {
        return getMixId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(downloadId);
        parcel.writeInt(mixId);
        parcel.writeInt(progress);
        parcel.writeLong(remainingTime);
        parcel.writeInt(bytesDownloaded);
        parcel.writeInt(bytesTotal);
    }

    public static final Creator<MixDownload> CREATOR = new Creator<MixDownload>() {
        @Override
        public MixDownload createFromParcel(Parcel in) {
            return new MixDownload(in);
        }

        @Override
        public MixDownload[] newArray(int size) {
            return new MixDownload[size];
        }
    };

    @Override
    public String toString() {
        return "{ downloadId : " + downloadId + ", mixId : " + mixId + ", progress : " + progress + ", " +
                "remainingTime : " + remainingTime + ", bytesDownloaded : " + bytesDownloaded + ", " +
                "bytesTotal: " + bytesTotal + " }";
    }

    /**
     * Stores the clamped byte counts from the getters, so a total of 0 is written as 1 and reads
     * back as 1.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("download_id", getDownloadId());
        values.put("mix_id", getMixId());
        values.put("progress", getProgress());
        values.put("remaining_time", getRemainingTime());
        values.put("bytes_downloaded", getBytesDownloaded());
        values.put("bytes_total", getBytesTotal());

        return values;
    }
}
