/*
 * Response wrapping the fee breakdown for a ticket purchase.
 */
package com.brirorix.instateam.model;

public class TicketBuyFeeResponse extends CommonResponse {
    public TicketBuyFeeDetails paymentDetails;
}
