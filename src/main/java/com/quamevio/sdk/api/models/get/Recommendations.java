/*
 * Holds the ids as one string that callers must split themselves; it is null when absent.
 */
package com.quamevio.sdk.api.models.get;

/**
 * Recommended mix ids, comma separated.
 */
public class Recommendations {

    private String mix_id;

    public String getMix_id() {
        return mix_id;
    }
}
