/*
 * Wraps the system clock and an hour-of-day range check; instances hold no state.
 */
package com.talvato.android.quinoa.lib.helpers;

import java.util.Calendar;

/**
 * The clock, and the restricted hours during which no notification is shown.
 */
public class TimeHelper {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Whether the hour of the time lies in [startHour, endHour), a window that may cross midnight.
     * A negative hour, or equal hours, means no window.
     */
    public boolean isWithinRestrictedTimeWindow(Calendar calendar, int startHour, int endHour) {
        if (startHour < 0 || endHour < 0 || startHour == endHour) {
            return false;
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // For a window of 9 to 17, hour 17 gives false; for 22 to 6 the window wraps past
        // midnight, so hours 23 and 5 give true while 12 gives false.
        return startHour < endHour ? hour >= startHour && hour < endHour : hour >= startHour || hour < endHour;
    }
}
