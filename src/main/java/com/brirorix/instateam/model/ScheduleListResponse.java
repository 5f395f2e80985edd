/*
 * Response holding schedules both as a flat list and grouped by date, along with the teams
 * involved. It also carries the start and end page ids and flags for more past or future events.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class ScheduleListResponse extends CommonResponse {
    public ArrayList<SchedulesByDate> schedulesByDate;
    public ArrayList<Schedule> schedules;
    public ArrayList<Team> teams;
    public String scheduleId;
    public String startPageId;
    public String endPageId;
    public boolean morePastEvents;
    public boolean moreFutureEvents;
}
