/*
 * Request body for creating or editing a scheduled event, serialized with Gson so every public
 * field, including the nested payment, signup and attendance-default objects, becomes a JSON key.
 * Most values are kept as strings, while lists carry multiple event dates, opponent teams and
 * invitees.
 */
package com.brirorix.instateam.model;

import com.google.gson.Gson;
import com.brirorix.instateam.model.post.ScheduleAttendanceDefault;

import java.util.List;

public class CreateEvent {
    public String teamId, description, type, startDate, duration, repeat, repeatDays, endDate,
            dontNotify, confirmOverlap, customType, endTime, startTime;
    public String departureTime, arrivalTime, dismissalTime, venueId, volunteerOnly, notes, notesWeblinkUrl;
    public String notesWeblinkTitle, startType, heading1, heading2;
    public String editType, scheduleId, scheduleName;
    public String date;
    public List<String> eventDates;
    public List<String> opponentTeams;
    public List<String> invitees;
    public int remindBeforeDays, attendanceLockDuration;

    public boolean paidEvent;
    public PaidEventPaymentAccount paymentInfo;
    public boolean fortnightly;
    public boolean applyRule;

    public List<SignupItem> signupItems;
    public ScheduleAttendanceDefault scheduleAttendanceDefaults;
    public boolean removeAttachment;
    public boolean publicEvent;

    /**
     * Static factory that builds a fresh CreateEvent from JSON with a new Gson instance, so no
     * existing object is needed.
     */
    public static CreateEvent fromJson(String json) {
        return new Gson().fromJson(json, CreateEvent.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Declared after the methods but still a public field that is serialized like the others.
     */
    public boolean customStart;
}
