/*
 * Holds the error text Gson reads from a failed call; getError gives null when the body has none.
 */
package com.quamevio.sdk.api.models;

/**
 * Error body of a failed API call.
 */
public class RMRError {

    private String error;

    public String getError() {
        return error;
    }
}
