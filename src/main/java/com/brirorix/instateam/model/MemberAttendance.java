/*
 * Attendance entry for one member: status, an optional attendance code, notes and volunteer hours.
 */
package com.brirorix.instateam.model;

public class MemberAttendance {
    String id;
    Integer status;
    Integer attendance; //only present if attendance is set
    String notes;
    int volunteerHours;

    public MemberAttendance() {
    }

    /**
     * A null attendance leaves both attendance and status null; otherwise the same code fills both
     * fields.
     */
    public MemberAttendance(String id, Integer attendance, String notes, int volunteerHours) {
        this.id = id;
        this.notes = notes;
        this.volunteerHours = volunteerHours;
        if (attendance != null) {
            this.attendance = attendance;
            this.status = attendance;
        }
    }
}
