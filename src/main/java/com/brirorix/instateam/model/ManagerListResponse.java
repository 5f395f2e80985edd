/*
 * Common response with an event id and its managers as PaidEventMember entries.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class ManagerListResponse extends CommonResponse {

    public String eventId;
    public ArrayList<PaidEventMember> managers;
}
