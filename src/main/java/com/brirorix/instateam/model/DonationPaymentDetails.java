/*
 * Fee breakdown for a donation: base, gateway, application and convenience fees, discount, net and
 * total amounts as doubles, with a reference number and currency code and symbol.
 */
package com.brirorix.instateam.model;

public class DonationPaymentDetails {
    public int paymentMethod;
    public String date;
    public double baseFee;
    public double gatewayFee;
    public double applicationFee;
    public double netFee;
    public double discount;
    public double totalFee;
    public double convenienceFee;
    public String referenceNumber;
    public String currencyCode;
    public String currencySymbol;
}
