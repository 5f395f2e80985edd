/*
 * Common response with total volunteer hours and schedules grouped by date.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class MemberVolunteerHoursResponse extends CommonResponse {
    public int volunteerHours;
    public ArrayList<SchedulesByDate> schedulesByDate;
}
