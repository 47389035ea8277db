/*
 * Keeps one timestamp per job name in a private store and uses it to place that job's next firing.
 */
package com.talvato.android.quinoa.lib;

import android.content.SharedPreferences;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.util.Calendar;

/**
 * Remembers when each scheduled job last ran and computes when it should fire next.
 */
public class ScheduledServiceManager {

    static final String STORE = "ScheduledServiceManager";

    private final SharedPreferences preferences;
    private final TimeHelper timeHelper;

    public ScheduledServiceManager(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        this.preferences = quinoaContext.getSharedPreferences(STORE);
        this.timeHelper = timeHelper;
    }

    public void saveLastExecutionTime(String name) {
        // commit() writes at once, and a later call for the same name overwrites the stamp.
        preferences.edit().putLong(name, timeHelper.currentTimeMillis()).commit();
    }

    private long getLastExecutionTime(String name) {
        // A name never saved reads as 0, which makes the next computation start from now.
        return preferences.getLong(name, 0);
    }

    /**
     * One interval after the last run, and not before now; a time inside the restricted hours
     * moves to the end of that window.
     */
    public long computeFirstFireTimeInMillis(String name, long intervalMillis, int restrictedStartHour, int restrictedEndHour) {
        // Taking the later of now and one interval after the last run means a late job fires at
        // once rather than at a time already past.
        long fireTime = Math.max(timeHelper.currentTimeMillis(), getLastExecutionTime(name) + intervalMillis);
        // Calendar.getInstance uses the default zone, so the restricted hours are local wall-clock
        // hours.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fireTime);
        if (timeHelper.isWithinRestrictedTimeWindow(calendar, restrictedStartHour, restrictedEndHour)) {
            calendar.set(Calendar.HOUR_OF_DAY, restrictedEndHour);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Example, with hours 22 and 7 reported restricted: a fireTime of 23:30 becomes 07:00
            // the same day, which is earlier, so a day is added; a fireTime of 03:00 becomes 07:00
            // the same day and stays.
            if (calendar.getTimeInMillis() < fireTime) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            fireTime = calendar.getTimeInMillis();
        }
        return fireTime;
    }
}
