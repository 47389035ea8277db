/*
 * Holds the one string a login answer carries; nothing parses it, so compare it as text.
 */
package com.quamevio.sdk.api.models.post;

/**
 * Answer of a login: the user id, "0" when the login was refused.
 */
public class PostUserLogin {

    private String user_id;

    public String getUser_id() {
        return user_id;
    }
}
