/*
 * Carries a user record exactly as decoded, with every field a string that stays null until
 * filled. Nothing is parsed here: dates need RMRUtils.parseDateStringToMillis, which throws
 * IllegalArgumentException when the text does not fit its pattern, and counts such as sub_months
 * and subscription_downloads need integer parsing by the caller.
 */
package com.quamevio.sdk.api.models.get.UserInfo;

/**
 * A user as the API sends it. Dates are text; numbers come as strings.
 */
public class UserInfoResponse {

    private String user_id;
    private String username;
    private String first_name;
    private String last_name;
    private String email;
    private String register_date;
    private String last_visit_date;
    private String subscription_id;
    /**
     * Like the other dates, this is text; compare expiry only after parsing it, never as strings.
     */
    private String expire_date;
    private String sub_months;
    private String start_date;
    private String subscription_downloads;
    private String user_token;

    public String getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getEmail() {
        return email;
    }

    public String getRegister_date() {
        return register_date;
    }

    public String getLast_visit_date() {
        return last_visit_date;
    }

    public String getSubscription_id() {
        return subscription_id;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public String getSub_months() {
        return sub_months;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getSubscription_downloads() {
        return subscription_downloads;
    }

    public String getUser_token() {
        return user_token;
    }
}
