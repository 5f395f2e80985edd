/*
 * Common response with one subscription item and its currency code and symbol.
 */
package com.brirorix.instateam.model;

public class MemberSubscriptionDetailResponse extends CommonResponse {
    public String currencyCode;
    public String currencySymbol;
    public Subscription subscriptionItem;
}
