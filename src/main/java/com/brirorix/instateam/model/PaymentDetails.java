/*
 * Breakdown of one payment: date, reference number and method name, base, processing and total
 * fees as doubles, the currency symbol and code, and a ticket code.
 */
package com.brirorix.instateam.model;

public class PaymentDetails {

    public String date;
    public String referenceNumber;
    public String paymentMethod;
    public double baseFee;
    public double processingFee;
    public double totalFee;
    public String currencySymbol;
    public String currencyCode;
    public String ticketCode;
}
