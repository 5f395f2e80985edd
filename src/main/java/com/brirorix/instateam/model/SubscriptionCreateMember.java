/*
 * One member entry in a subscription create request: an id, notes, and nullable boxed discount
 * values.
 */
package com.brirorix.instateam.model;

public class SubscriptionCreateMember {

    public String id;
    public String memberNotes;
    public Double discount;
    public Double discountPercentage;
}
