/*
 * Extends CommonResponse with transactions grouped by date.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class PaymentHistoryResponse extends CommonResponse {

    public ArrayList<PaymentHistoryByDate> transactionsByDate;
}
