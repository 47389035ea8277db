/*
 * Holds one user's profile and subscription fields, built either from the current row of a
 * database cursor or from a UserInfoResponse, and written back by getContentValues under the same
 * column keys the cursor constructor reads. Favorites travel between the two forms as a
 * comma-joined string of ids in "subscription_downloads" and are parsed back into an
 * insertion-ordered set. String getters and getFavorites replace null with an empty value, so
 * stored rows get empty strings rather than null. The user token is set only from the response and
 * is not written by getContentValues.
 */
package com.quamevio.sdk.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.quamevio.sdk.api.models.get.UserInfo.UserInfoResponse;
import com.quamevio.sdk.utils.RMRUtils;
import com.quamevio.sdk.utils.StringUtil;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class User {

    /**
     * Stays -1 when built from a response whose user_id isn't numeric.
     */
    private int userId = -1;
    private String username;
    private String firstName;
    private String lastName;
    private String email;
    private long registerDate;
    private long lastVisitDate;
    /**
     * Defaults to 1, which isPremium treats as not premium; it is kept when the response's
     * subscription_id isn't numeric.
     */
    private int subscriptionLevel = 1;
    private long expireDate;
    /**
     * Stays -1 when the response's sub_months isn't numeric.
     */
    private int subscriptionMonths = -1;
    private long subscriptionStartDate;
    /**
     * Null until a constructor or setFavorites fills it; the cursor constructor leaves it null for
     * a blank column, and getFavorites hides that null.
     */
    private Set<Integer> favorites;
    private String userToken;

    public User(int userId) {
        setUserId(userId);
    }

    public User(Cursor c) {
        // Reads the cursor's current row, so the caller must position the cursor first;
        // getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is missing
        // from the query.
        setUserId(c.getInt(c.getColumnIndexOrThrow("user_id")));
        setUsername(c.getString(c.getColumnIndexOrThrow("username")));
        setFirstName(c.getString(c.getColumnIndexOrThrow("first_name")));
        setLastName(c.getString(c.getColumnIndexOrThrow("last_name")));
        setEmail(c.getString(c.getColumnIndexOrThrow("email")));
        setRegisterDate(c.getLong(c.getColumnIndexOrThrow("register_date")));
        setLastVisitDate(c.getLong(c.getColumnIndexOrThrow("last_visit_date")));
        setSubscriptionLevel(c.getInt(c.getColumnIndexOrThrow("subscription_id")));
        setExpireDate(c.getLong(c.getColumnIndexOrThrow("expire_date")));
        setSubMonths(c.getInt(c.getColumnIndexOrThrow("sub_months")));
        setSubscriptionStartDate(c.getLong(c.getColumnIndexOrThrow("start_date")));

        String subDownloadString = c.getString(c.getColumnIndexOrThrow("subscription_downloads"));
        // A null or whitespace-only column leaves favorites null rather than an empty set.
        if (subDownloadString != null && !subDownloadString.trim().equals("")) {

            String[] sIds = StringUtil.parseStringIntoArray(subDownloadString);
            // Keeps the stored order, drops pieces that StringUtil.isNumeric rejects and collapses
            // repeats, so pieces "12", "x", "12", "7" give [12, 7].
            favorites = new LinkedHashSet<>(sIds.length);
            for (String id  : sIds) {
                if (StringUtil.isNumeric(id)) {
                    favorites.add(Integer.parseInt(id));
                }
            }
        }
    }

    public User(UserInfoResponse response) {
        // Guarded so a non-numeric id keeps the default -1 instead of making parseInt throw.
        if (StringUtil.isNumeric(response.getUser_id())) {
            setUserId(Integer.parseInt(response.getUser_id()));
        }
        setUsername(response.getUsername());
        setFirstName(response.getFirst_name());
        setLastName(response.getLast_name());
        setEmail(response.getEmail());

        String[] favoriteString = StringUtil.parseStringIntoArray(response.getSubscription_downloads());
        // Unlike the cursor path, this always leaves a set, which is empty when no piece is
        // numeric.
        favorites = new LinkedHashSet<>();
        for (String mixId : favoriteString) {
            if (StringUtil.isNumeric(mixId)) {
                favorites.add(Integer.parseInt(mixId));
            }
        }

        // One try covers all four dates: if a parse throws IllegalArgumentException, dates already
        // set keep their values, later ones stay 0, and construction continues with the token and
        // subscription fields.
        try {
            setRegisterDate(RMRUtils.parseDateStringToMillis(response.getRegister_date(), null));
            setLastVisitDate(RMRUtils.parseDateStringToMillis(response.getLast_visit_date(), null));
            setExpireDate(RMRUtils.parseDateStringToMillis(response.getExpire_date(), "yyyy-MM-dd"));
            setSubscriptionStartDate(RMRUtils.parseDateStringToMillis(response.getStart_date(), "yyyy-MM-dd"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        setUserToken(response.getUser_token());
        if (StringUtil.isNumeric(response.getSubscription_id())) {
            setSubscriptionLevel(Integer.parseInt(response.getSubscription_id()));
        }
        if (StringUtil.isNumeric(response.getSub_months())) {
            setSubMonths(Integer.parseInt(response.getSub_months()));
        }
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        // Null becomes "" so callers and getContentValues never see null; the other name and email
        // getters do the same.
        return username != null ? username : "";
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName != null ? firstName : "";
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName != null ? lastName : "";
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email != null ? email : "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getRegisterDate() {
        return registerDate;
    }

    public void setRegisterDate(long registerDate) {
        this.registerDate = registerDate;
    }

    public long getLastVisitDate() {
        return lastVisitDate;
    }

    public void setLastVisitDate(long lastVisitDate) {
        this.lastVisitDate = lastVisitDate;
    }

    public boolean isPremium() {
        // Only level 2 counts; the default level 1 and any other value return false.
        return getSubscriptionLevel() == 2;
    }

    public int getSubscriptionLevel() {
        return subscriptionLevel;
    }

    public void setSubscriptionLevel(int subscriptionId) {
        this.subscriptionLevel = subscriptionId;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public int getSubMonths() {
        return subscriptionMonths;
    }

    public void setSubMonths(int subMonths) {
        this.subscriptionMonths = subMonths;
    }

    public long getSubscriptionStartDate() {
        return subscriptionStartDate;
    }

    public void setSubscriptionStartDate(long startDate) {
        this.subscriptionStartDate = startDate;
    }

    public Set<Integer> getFavorites() {
        // When favorites is null, each call returns a new empty set, so adding to it changes
        // nothing stored; setFavorites must be used to attach a set.
        return favorites != null ? favorites : new HashSet<Integer>();
    }

    public void setFavorites(Set<Integer> favorites) {
        this.favorites = favorites;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("user_id", getUserId());
        values.put("username", getUsername());
        values.put("first_name", getFirstName());
        values.put("last_name", getLastName());
        values.put("email", getEmail());
        values.put("register_date", getRegisterDate());
        values.put("last_visit_date", getLastVisitDate());
        values.put("subscription_id", getSubscriptionLevel());
        values.put("expire_date", getExpireDate());
        values.put("sub_months", getSubMonths());
        values.put("start_date", getSubscriptionStartDate());
        // Joined with commas so the cursor constructor can parse it back; for example, [12, 7]
        // becomes "12,7", and an empty set gives "", which reads back as null favorites.
        values.put("subscription_downloads", TextUtils.join(",", getFavorites()));
        // Every row written from here is marked logged in.
        values.put("is_logged_in", true);
        return values;
    }
}
