/*
 * Money state of a fundraiser: goal amount, amount raised, beneficiary, payee and currency.
 */
package com.brirorix.instateam.model;

public class FundraiserPaymentInfo {
    public double amount;
    public double amountRaised;
    public String beneficiaryName;
    public FundraiserPayeeInfo payeeInfo;
    public String currencyCode;
    public String currencySymbol;

}
