/*
 * Mutable record of a ticketed event: timing as integer start and end values plus string dates,
 * ticket totals and per-member limits, and regular, special and discounted pricing. It also holds
 * the place with coordinates, and flags for public, same-day and processing-fee events.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class PaidEvent {

    public String id;
    public String name;
    /**
     * These are boxed Integer, so start and end may be null, unlike the primitive counts and
     * prices, which default to zero.
     */
    public Integer startTime;
    public Integer endTime;
    public int ticketCount;
    public int ticketPerMember;
    public double ticketPrice;
    public double specialPrice;
    public double discountPercentage;
    public int discountTicketCount;
    public String heading1;
    public String heading2;
    public String description;
    public String location;
    public double lat;
    public double lon;
    public boolean today;
    public boolean publicEvent;
    public String ticketPriceDate;
    public List<String> eventDates;
    public boolean processingFee;
    public String locationName;


    public String startDate;
}
