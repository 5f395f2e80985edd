/*
 * Fee quote reply: common status plus a DonationPaymentDetails breakdown.
 */
package com.brirorix.instateam.model;

public class DonationFeeResponse extends CommonResponse {
    public DonationPaymentDetails paymentDetails;
}
