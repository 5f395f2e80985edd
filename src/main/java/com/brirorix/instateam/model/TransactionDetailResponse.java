/*
 * Response carrying a single transaction as a payment history entry.
 */
package com.brirorix.instateam.model;

public class TransactionDetailResponse extends CommonResponse {
    public PaymentHistoryByDate transaction;
}
