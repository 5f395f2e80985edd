/*
 * Response that carries a list of MySubscription items and a list of AdsFreeSubscription entries.
 */
package com.brirorix.instateam.model;

import java.util.List;

/**
 * Response that carries the list of fundraiser supporters alongside the CommonResponse fields.
 */
public class SubscriptionResponse extends CommonResponse {
    public List<MySubscription> subscriptionItems;
    public List<AdsFreeSubscription> subscriptions;

}
