/*
 * Holds one user tag on a mix: its text, type and weight, plus the id of the mix it belongs to. It
 * is built from an API tag, a database row or a Parcel, and written out through getContentValues
 * and writeToParcel.
 */
package com.quamevio.sdk.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.quamevio.sdk.api.models.get.MixInfo.MixTagInternal;
import com.quamevio.sdk.utils.StringUtil;

public class MixTag implements Parcelable {

    private int mixId;
    private String tag;
    private String tagType;
    private int weight;

    /**
     * The API tag carries no mix id, so mixId stays 0 until the caller sets it, as Mix does; a
     * weight that StringUtil.isNumeric rejects leaves weight at 0.
     */
    public MixTag(MixTagInternal mixTagInternal) {
        setTag(mixTagInternal.getTag());
        setTagType(mixTagInternal.getTag_type());

        if (StringUtil.isNumeric(mixTagInternal.getWeight()))
            setWeight(Integer.parseInt(mixTagInternal.getWeight()));
    }

    /**
     * Reads fields in the same order writeToParcel writes them: mixId, tag, tagType, weight.
     */
    protected MixTag(Parcel in) {
        mixId = in.readInt();
        tag = in.readString();
        tagType = in.readString();
        weight = in.readInt();
    }

    public MixTag(Cursor cursor) {
        setMixId(cursor.getInt(cursor.getColumnIndexOrThrow("mix_id")));
        setTag(cursor.getString(cursor.getColumnIndexOrThrow("tag")));
        setTagType(cursor.getString(cursor.getColumnIndexOrThrow("tag_type")));
        setWeight(cursor.getInt(cursor.getColumnIndexOrThrow("weight")));
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagType) {
        this.tagType = tagType;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mixId);
        parcel.writeString(getTag());
        parcel.writeString(getTagType());
        parcel.writeInt(getWeight());
    }

    public static final Creator<MixTag> CREATOR = new Creator<MixTag>() {
        @Override
        public MixTag createFromParcel(Parcel in) {
            return new MixTag(in);
        }

        @Override
        public MixTag[] newArray(int size) {
            return new MixTag[size];
        }
    };


    /**
     * Keys match the columns the Cursor constructor reads, so a written row reads back into the
     * same four field values.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put("mix_id", getMixId());
        values.put("tag", getTag());
        values.put("tag_type", getTagType());
        values.put("weight", getWeight());

        return values;
    }

    public int getMixId() {
        return mixId;
    }

    public void setMixId(int mixId) {
        this.mixId = mixId;
    }

}
