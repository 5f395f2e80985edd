/*
 * Holds one invoice's amount, card details and payments, and maps the integer paymentStatus onto
 * display resources and checks; every helper reads only paymentStatus.
 */
package com.brirorix.instateam.model;

import com.brirorix.instateam.R;

import java.util.ArrayList;

public class Invoice {

    public interface InvoiceStatus {
        int PAID = 1;
        int UNPAID = 2;
        int UNCOLLECTABLE = 3;
    }

    public String id;
    public String date;
    public String remarks;
    public Double amount = 0.0;
    public int paymentStatus;
    public int paymentMethod;
    public String cardBrand;
    public String cardLast4;
    public ArrayList<InvoicePayment> payments;
    public String displayName;

    /**
     * Returns a color resource id, not a resolved color. Any status other than PAID gets red,
     * including UNCOLLECTABLE and the unset default 0.
     */
    public int getPaymentStatusColorCode() {
        return paymentStatus == InvoiceStatus.PAID ? R.color.green : R.color.red;
    }

    public int getPaymentStatusResId() {
        return paymentStatus == InvoiceStatus.PAID ? R.string.paid : R.string.unpaid;
    }

    public boolean isPaid() {
        return paymentStatus == InvoiceStatus.PAID;
    }

    public boolean isUnpaid() {
        return paymentStatus == InvoiceStatus.UNPAID;
    }

    public boolean isUnCollectible() {
        return paymentStatus == InvoiceStatus.UNCOLLECTABLE;
    }
}
