/*
 * Status answer with a code and an error message; it has setters only, so this class never reads
 * its values back.
 */
package com.quamevio.sdk.api.models;

/**
 * Generic API answer: a status code and an error message, if any.
 */
public class RMRResponse {

    private String code;
    private String error;

    public void setCode(String code) {
        this.code = code;
    }

    public void setError(String error) {
        this.error = error;
    }
}
