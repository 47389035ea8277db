/*
 * Stamps the current time under an event's name in a private preference store; a later stamp for
 * the same name replaces the earlier one.
 */
package com.talvato.android.quinoa.lib;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Records when an interval-triggered event last fired.
 */
public class EventTriggerByIntervalController {

    static final String STORE = "EventTriggerByIntervalController";

    private final QuinoaContext quinoaContext;
    private final TimeHelper timeHelper;

    public EventTriggerByIntervalController(QuinoaContext quinoaContext, TimeHelper timeHelper) {
        this.quinoaContext = quinoaContext;
        this.timeHelper = timeHelper;
    }

    public void setTriggered(String event) {
        // commit() writes synchronously, so the stamp is stored before setTriggered returns; the
        // clock comes from TimeHelper, not the system directly.
        quinoaContext.getSharedPreferences(STORE).edit().putLong(event, timeHelper.currentTimeMillis()).commit();
    }
}
