/*
 * Request body for creating a subscription item for one or more teams and members. frequency is a
 * raw int that, per its note, takes the same 1 to 5 codes as SubscriptionFrequency.Frequency.
 */
package com.brirorix.instateam.model;

import com.brirorix.instateam.model.post.PaymentInfo;

import java.util.List;

public class SubscriptionCreate {

    public String startDate;
    public String endDate;
    public int frequency; // - 1,2,3,4,5
    public double amount;
    public List<SubscriptionCreateMember> members;
    public String itemName;
    public String category;
    public String customCategory;
    public String description;
    public PaymentInfo paymentInfo;
    public String[] teamIds;
    public SubscriptionInactivePeriod inactivePeriod;
}
