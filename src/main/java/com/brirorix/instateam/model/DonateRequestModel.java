/*
 * Donation request: amount as a double, payment method with a token or saved card id, donor name
 * and email, an anonymity flag, a comment and a currency symbol.
 */
package com.brirorix.instateam.model;

public class DonateRequestModel {
    public double amount;
    public String paymentMethod;
    public String email;
    public String firstName;
    public String lastName;
    public String paymentToken;
    public boolean saveCard;
    public String cardId;
    public boolean anonymous;
    public String comment;
    public String mCurrencySymbol;
}
