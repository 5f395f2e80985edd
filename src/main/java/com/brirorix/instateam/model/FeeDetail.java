/*
 * Fee breakdown for one payment method: base, gateway, application and convenience fees, discount,
 * net and total amounts, with currency code and symbol.
 */
package com.brirorix.instateam.model;

public class FeeDetail {
    public int paymentMethod;
    public double baseFee;
    public double gatewayFee;
    public double netFee;
    public double totalFee;
    public double applicationFee;
    public double convenienceFee;
    public double discount;
    public String currencyCode;
    public String currencySymbol;
}
