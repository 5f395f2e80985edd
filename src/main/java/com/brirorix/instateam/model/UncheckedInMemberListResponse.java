/*
 * Response listing members not yet checked in, with total member count and event id.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class UncheckedInMemberListResponse extends CommonResponse {
    public ArrayList<PaidEventMember> members;
    public int totalMemberCount;
    public String eventId;
}
