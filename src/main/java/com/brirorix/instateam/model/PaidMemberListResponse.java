/*
 * Extends CommonResponse with an event id and the paid-event members listed for it.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class PaidMemberListResponse extends CommonResponse {
    public String eventId;
    public ArrayList<PaidEventMember> members;
}
