/*
 * Fee breakdown for a ticket purchase: base, application, gateway and convenience fees, discount,
 * total and net fee, payment method and currency.
 */
package com.brirorix.instateam.model;

public class TicketBuyFeeDetails {

    public String date;
    public String ticketCode;
    public String referenceNumber;
    public int paymentMethod;
    public String currencySymbol;
    public String currencyCode;
    public double baseFee;
    public double applicationFee;
    public double gatewayFee;
    public double convenienceFee;
    public double discount;
    public double totalFee;
    public double netFee;
}
