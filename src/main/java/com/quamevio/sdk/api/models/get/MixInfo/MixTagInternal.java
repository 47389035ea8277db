/*
 * Holds one tag of a mix as three raw strings; weight stays text, so callers parse it and handle
 * null or bad values.
 */
package com.quamevio.sdk.api.models.get.MixInfo;

/**
 * A tag of a mix as the API sends it.
 */
public class MixTagInternal {

    private String tag;
    private String tag_type;
    private String weight;

    public String getTag() {
        return tag;
    }

    public String getTag_type() {
        return tag_type;
    }

    public String getWeight() {
        return weight;
    }
}
