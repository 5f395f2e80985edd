/*
 * Member id, status and notes for a tracked item, all strings, set together by the only
 * constructor.
 */
package com.brirorix.instateam.model;

public class TrackItemMemberStatus {

    public String memberId;
    public String status;
    public String notes;

    public TrackItemMemberStatus(String _memberId, String _status, String _notes) {
        memberId = _memberId;
        status = _status;
        notes = _notes;
    }
}
