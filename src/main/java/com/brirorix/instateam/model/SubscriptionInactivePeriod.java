/*
 * Start and end dates, kept as strings, of a period in which a subscription is inactive.
 */
package com.brirorix.instateam.model;

public class SubscriptionInactivePeriod {

    public String startDate;
    public String endDate;

}
