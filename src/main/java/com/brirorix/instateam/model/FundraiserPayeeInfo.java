/*
 * Payee details for a fundraiser. getPaymentGatewayName maps paymentGateway 1 to Stripe and 2 to
 * PayPal, and returns null for any other value, including the default 0.
 */
package com.brirorix.instateam.model;

public class FundraiserPayeeInfo {
    public String userId;
    public String firstName, lastName, displayName;
    public String accountId;
    public String thumbnail;
    public String msg;
    public boolean noImage;
    public String payeeAccountId;
    public int paymentGateway;// {"1": "Stripe", "2": "PayPal"}

    public String getPaymentGatewayName() {
        if (paymentGateway == 1) {
            return "Stripe";
        } else if (paymentGateway == 2) {
            return "PayPal";
        }
        return null;
    }

    public String email;

}
