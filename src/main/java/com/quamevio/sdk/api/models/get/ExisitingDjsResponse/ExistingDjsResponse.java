/*
 * Answer of existing_djs: djId holds every DJ id in one string.
 */
package com.quamevio.sdk.api.models.get.ExisitingDjsResponse;

/**
 * All DJ ids, comma separated.
 */
public class ExistingDjsResponse {

    private String djId;

    public String getDjId() {
        return djId;
    }
}
