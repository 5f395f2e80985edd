/*
 * Response listing subscription items together with a currency symbol and code.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamSubscriptionListResponse extends CommonResponse {

    public ArrayList<Subscription> subscriptionItems;
    public String currencySymbol;
    public String currencyCode;
}
