/*
 * Collects buyer details, amount, currency symbol, payment token and items for a sale payment.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SaleItemModel {
   public String firstName;
   public String lastName;
   public String email;
   public int paymentMethod;
   public String mCurrencySymbol;
   public double amount;
   public String paymentToken;
   public ArrayList<SaleItem> items;

    /**
     * Method code 1 means credit card and 6 means PayPal. Any other code matches neither check.
     */
    public boolean isCreditCardAsPayMethod() {
        return paymentMethod == 1;
    }

    public boolean isPayPalAsPayMethod() {
        return paymentMethod == 6;
    }
}
