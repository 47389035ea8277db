/*
 * Formats the current time and parses text times with Joda-Time, falling back to a 24-hour pattern
 * precise to the second. Both use the device's default time zone, so the same text yields
 * different millis on devices in different zones.
 */
package com.quamevio.sdk.utils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Date helpers for the API's text dates. A null format means {@link #DEFAULT_DATE_FORMAT}.
 */
public class RMRUtils {

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentDateString(String format) {
        return DateTime.now().toString(format != null ? format : DEFAULT_DATE_FORMAT);
    }

    /**
     * @throws IllegalArgumentException when the text does not match the format
     */
    public static long parseDateStringToMillis(String text, String format) {
        return DateTimeFormat.forPattern(format != null ? format : DEFAULT_DATE_FORMAT).parseMillis(text);
    }
}
