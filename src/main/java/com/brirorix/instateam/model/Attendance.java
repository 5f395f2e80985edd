/*
 * Attendance for one schedule entry as a list of per-member records.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class Attendance {

    public Attendance() {
    }

    public String scheduleId;
    public ArrayList<MemberAttendance> members;
}
