/*
 * Holds one survey notification as Gson reads it from JSON, with each field bound to the key in
 * its SerializedName, and exposes it read-only through getters. Two instances are equal when all
 * seven fields match, and a null field equals only null. hashCode mixes the same fields, so equal
 * objects hash alike.
 */
package com.talvato.android.quinoa.lib.notifications;

import com.google.gson.annotations.SerializedName;

/**
 * Sense360 notification
 */
public class QuinoaNotification {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("text")
    private String text;

    @SerializedName("ticker")
    private String ticker;

    @SerializedName("url")
    private String url;

    /**
     * The field is a boxed Long, so a JSON object without an interval key leaves it null rather
     * than 0.
     */
    @SerializedName("interval")
    private Long interval;

    /**
     * ClickNotificationReceiver reads this through the redirect handler extra: null or the
     * library's own value opens the browser, and any other value only broadcasts.
     */
    @SerializedName("redirect_handler")
    private String redirectHandler;

    public QuinoaNotification(String id, String title, String text, String ticker, String url, Long interval, String redirectHandler) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.ticker = ticker;
        this.url = url;
        this.interval = interval;
        this.redirectHandler = redirectHandler;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getTicker() {
        return ticker;
    }

    public String getUrl() {
        return url;
    }

    public Long getInterval() {
        return interval;
    }

    public String getRedirectHandler() { return redirectHandler; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the check uses instanceof rather than comparing classes, a subclass instance can
        // equal a base instance with the same fields.
        if (!(o instanceof QuinoaNotification)) return false;

        QuinoaNotification that = (QuinoaNotification) o;

        // Each field is compared null-safely: two nulls match, while a null and a non-null do not.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        if (ticker != null ? !ticker.equals(that.ticker) : that.ticker != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        if (interval != null ? !interval.equals(that.interval) : that.interval != null) return false;
        return redirectHandler != null ? redirectHandler.equals(that.redirectHandler) : that.redirectHandler == null;

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        // Folds the fields in with the usual multiplier of 31, and a null field adds 0; for
        // example, an instance whose fields are all null hashes to 0.
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (ticker != null ? ticker.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (interval != null ? interval.hashCode() : 0);
        result = 31 * result + (redirectHandler != null ? redirectHandler.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including the URL and the user-facing texts, with string values in
        // single quotes.
        return "QuinoaNotification{"
                + "id='" + id + '\''
                + ", title='" + title + '\''
                + ", text='" + text + '\''
                + ", ticker='" + ticker + '\''
                + ", url='" + url + '\''
                + ", interval=" + interval
                + ", redirectHandler='" + redirectHandler + '\''
                + '}';
    }
}
