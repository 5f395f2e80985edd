/*
 * Common response with subscribed members and subscription items, sharing a single currency code
 * and symbol.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class MemberSubscriptionListResponse extends CommonResponse {

    public String currencyCode;
    public String currencySymbol;
    public ArrayList<SubscriptionMember> members;
    public ArrayList<Subscription> subscriptionItems;
}
