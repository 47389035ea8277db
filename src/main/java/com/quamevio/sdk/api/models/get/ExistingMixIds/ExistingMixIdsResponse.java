/*
 * Answer of existing_mix_ids: mix_id holds every mix id in one string.
 */
package com.quamevio.sdk.api.models.get.ExistingMixIds;

/**
 * All mix ids, comma separated.
 */
public class ExistingMixIdsResponse {

    private String mix_id;

    public String getMix_id() {
        return mix_id;
    }
}
