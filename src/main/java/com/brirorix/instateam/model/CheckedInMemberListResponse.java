/*
 * Response listing checked-in members of one paid event.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class CheckedInMemberListResponse extends CommonResponse {

    public String eventId;
    public ArrayList<PaidEventMember> members;
}
