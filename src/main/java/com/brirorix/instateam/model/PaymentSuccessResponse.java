/*
 * Extends CommonResponse with a transaction id, fee details, a redirect URL and an int payment
 * status code.
 */
package com.brirorix.instateam.model;

public class PaymentSuccessResponse extends CommonResponse {

    public String transactionId;
    public int paymentStatus;
    public TicketBuyFeeDetails paymentDetails;
    public String redirectUrl;
    /**
     * Status codes are 1 for pending, 2 for success and 3 for failed. Any other value, including
     * the unset 0, makes all three checks below return false.
     */
    public int STATUS_PENDING = 1;
    public int STATUS_SUCCESS = 2;
    public int STATUS_FAILED = 3;

    public boolean isFailed() {

        return paymentStatus == STATUS_FAILED;
    }

    public boolean isPending() {

        return paymentStatus == STATUS_PENDING;
    }

    public boolean isSuccess() {

        return paymentStatus == STATUS_SUCCESS;
    }
}
