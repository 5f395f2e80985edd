/*
 * Request carrying the tickets to check in or out, given in the constructor.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class CheckInRequest {

    public CheckInRequest(ArrayList<TicketCheckInOut> tickets) {
        this.tickets = tickets;
    }

    public ArrayList<TicketCheckInOut> tickets;
}
