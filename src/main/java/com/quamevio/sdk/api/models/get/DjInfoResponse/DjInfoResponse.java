/*
 * One DJ as Gson reads it from the dj_info answer: id, name, image, bio and two social links, all
 * strings and read only through getters. Gson fills fields by name, and any member missing from
 * the JSON stays null.
 */
package com.quamevio.sdk.api.models.get.DjInfoResponse;

/**
 * One DJ as the API describes it.
 */
public class DjInfoResponse {

    private String djId;
    private String djName;
    private String djImage;
    private String djBio;
    private String djTwitter;
    private String djFacebook;

    public String getDjId() {
        return djId;
    }

    public String getDjName() {
        return djName;
    }

    public String getDjImage() {
        return djImage;
    }

    public String getDjBio() {
        return djBio;
    }

    public String getDjTwitter() {
        return djTwitter;
    }

    public String getDjFacebook() {
        return djFacebook;
    }
}
