/*
 * Groups the schedules for one date with a past flag.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SchedulesByDate {
    public ArrayList<Schedule> schedules;
    public String date;
    public boolean past;

    public SchedulesByDate() {
    }

    /**
     * Builds a new list holding the same Schedule objects, so adding or removing entries stays
     * separate but edits to a Schedule are shared. A null list stays null.
     */
    public SchedulesByDate(SchedulesByDate schedules) {
        this.schedules = schedules.schedules != null ? new ArrayList<Schedule>(schedules.schedules) : null;
        this.date = schedules.date;
        this.past = schedules.past;
    }
}
