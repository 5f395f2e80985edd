/*
 * One ticket record with code, ticket count, checked count, owning member and two selection flags.
 */
package com.brirorix.instateam.model;

public class Ticket {
    public String id;
    public String date;
    public String code;
    public int ticketCount;
    public int checkedTickets;
    public PaidEventMember member;
    public boolean isSelected;
    public boolean checked;
}
