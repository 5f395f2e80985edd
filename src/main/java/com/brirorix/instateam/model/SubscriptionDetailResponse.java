/*
 * Response that carries one subscription item together with a currency code and symbol.
 */
package com.brirorix.instateam.model;

public class SubscriptionDetailResponse extends CommonResponse {
    public Subscription subscriptionItem;
    public String currencyCode;
    public String currencySymbol;
}
