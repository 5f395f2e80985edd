/*
 * A Subscription plus the currency code and symbol to show it with.
 */
package com.brirorix.instateam.model;

public class MySubscription extends Subscription {

    public String currencyCode;
    public String currencySymbol;
}
