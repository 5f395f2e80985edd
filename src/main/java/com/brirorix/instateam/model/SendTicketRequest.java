/*
 * Request body naming a schedule and the ticket codes to send for it.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SendTicketRequest {
    public String scheduleId;
    public ArrayList<SendTicket> tickets;
}
