/*
 * Price breakdown for an item: currency code and symbol, base, convenience, gateway and
 * application fees, total and payment method code.
 */
package com.brirorix.instateam.model;

public class ItemPriceDetails {

    public String currencyCode;
    public String currencySymbol;
    public double baseFee;
    public double convenienceFee;
    public double gatewayFee;
    public double applicationFee;
    public double totalFee;
    public int paymentMethod;
}
