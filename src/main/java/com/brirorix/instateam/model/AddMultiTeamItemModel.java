/*
 * One item line in a multi-team add request, with card, discount, payment item and quantity.
 */
package com.brirorix.instateam.model;

public class AddMultiTeamItemModel {
    public String cardId;
    public double discountPercentage;
    public double discount;
    public String paymentItemId;
    public int quantity;
    public AddMultiTeamItemModel(){}
}
