/*
 * Common response extended with the list of live schedules.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class LiveScheduleListResponse extends CommonResponse {
    public ArrayList<LiveSchedule> schedules;
}
