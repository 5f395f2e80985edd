/*
 * Request body setting default attendance for one schedule, with a past flag.
 */
package com.brirorix.instateam.model.post;

public class PostBulkAttendance {
	public String scheduleId;
	public boolean past;
	public ScheduleAttendanceDefault scheduleAttendanceDefaults;
}
