/*
 * Response carrying the PaymentDetails of a successful sale payment.
 */
package com.brirorix.instateam.model;

public class SalesPaymentSuccessResponse extends CommonResponse {
    public PaymentDetails paymentDetails;
}
