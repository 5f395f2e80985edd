/*
 * Mutable snapshot of a paid event's payment setup: the payee account, currency symbol and code,
 * and ticket limits with counts sold and checked in. It also carries regular, special and
 * effective prices, the discount terms and the processing-fee flag.
 */
package com.brirorix.instateam.model;

public class PaidEventPaymentAccount {
    public PayeeAccount payeeInfo;
    public String currencySymbol;
    public String currencyCode;
    public int discountTicketCount;
    public double discountPercentage;
    public int ticketPerMember;
    public int ticketsSold;
    public int ticketCount;
    public int membersCheckedIn;
    public double ticketSpecialPrice;
    public int ticketSpecialPriceDays;
    public String ticketSpecialPriceDate;
    public double ticketPrice;
    public double ticketEffectivePrice;
    public boolean processingFee;
}
