/*
 * Gateway codes and their display names: Stripe is 1, PayPal is 2 and NONE is -1.
 */
package com.brirorix.instateam.model;

public interface PaymentGateway {

    String TYPE_STRIPE = "Stripe";
    String TYPE_PAYPAL = "PayPal";
    int STRIPE = 1;
    int PAYPAL = 2;
    int NONE = -1;
}
