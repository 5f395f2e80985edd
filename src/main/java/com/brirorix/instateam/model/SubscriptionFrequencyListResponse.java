/*
 * Response that carries the list of subscription frequencies alongside the CommonResponse fields.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SubscriptionFrequencyListResponse extends CommonResponse {
    public ArrayList<SubscriptionFrequency> frequencies;
}
