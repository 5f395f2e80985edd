/*
 * Groups the transactions that share one date string.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class PaymentHistoryByDate {

    public String date;

    public ArrayList<PaymentHistory> transactions;
}
