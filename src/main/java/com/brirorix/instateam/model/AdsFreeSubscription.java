/*
 * Ad-free subscription record: renewal flag, id, covered team or teams, price, dates, type and
 * currency. Amount and dates are plain strings, parsed nowhere in this class.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class AdsFreeSubscription {
   public boolean autoRenewal;
   public String subscriptionId;
   public Team team;
   public List<Team> teams;
    public String name;
    public String amount;
    public String activationDate;
    public String expirationDate;
    public String key;
    public String purchaseDate;
    public String type;

    public String currencyCode;
    public String currencySymbol;
}
