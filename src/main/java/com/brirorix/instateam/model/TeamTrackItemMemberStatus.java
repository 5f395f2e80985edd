/*
 * Member id with an integer status and notes for a tracked item.
 */
package com.brirorix.instateam.model;

public class TeamTrackItemMemberStatus {

    public String memberId;
    public int status;
    public String notes;
}
