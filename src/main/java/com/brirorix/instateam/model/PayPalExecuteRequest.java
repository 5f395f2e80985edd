/*
 * Plain holder of a payment token, payer and transaction ids, and an int payment method code.
 */
package com.brirorix.instateam.model;

public class PayPalExecuteRequest {

    public String paymentToken;
    public String payerId;
    public String transactionId;
    public int paymentMethod;
}
