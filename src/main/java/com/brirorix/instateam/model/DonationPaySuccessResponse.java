/*
 * Payment reply whose isSuccess, isFailed and isPending compare paymentStatus against 2, 3 and 1.
 * Any other value, including the default 0, makes all three false.
 */
package com.brirorix.instateam.model;

public class DonationPaySuccessResponse extends CommonResponse {
    public String redirectUrl;
    public String paymentMethod;
    public DonationPaymentDetails paymentDetails;
    public String transactionId;

    public int paymentStatus;
    /**
     * Non-final instance fields rather than static constants, so each object holds its own copy
     * and each copy could be reassigned.
     */
    public int STATUS_FAILED = 3;
    public int STATUS_SUCCESS = 2;
    public int STATUS_PENDING = 1;

    public boolean isSuccess() {
        return paymentStatus == STATUS_SUCCESS;
    }

    public boolean isFailed() {
        return paymentStatus == STATUS_FAILED;
    }

    public boolean isPending() {
        return paymentStatus == STATUS_PENDING;
    }
}
