/*
 * Response with event details, the ticket holder and their list of tickets.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TicketDetailResponse extends CommonResponse {
    public PaidEventCommon eventDetails;
    public PaidEventMember member;
    public ArrayList<Ticket> tickets;
}
