/*
 * Holds one saved card's details, its usage info and a default flag, plus brand name constants in
 * TYPE.
 */
package com.brirorix.instateam.model;

import com.google.gson.annotations.SerializedName;

public class PaymentCard {
    public int cvv;
    public String id;
    public int year;
    public int month;
    public String name;
    public String brand;
    public String number;
    public boolean isLastCard;


    public CardUsageInfo usageDetails;

    /**
     * Maps the JSON key "default" to isDefault, since default is a reserved word in Java and
     * cannot be used as a field name.
     */
    @SerializedName("default")
    public boolean isDefault;

    public interface TYPE{
        String VISA = "Visa";
        String DINERS_CLUB = "Diners Club";
        String DISCOVER = "Discover";
        String JCB = "JCB";
        String MASTERCARD = "MasterCard";
        String AMERICAN_EXPRESS = "American Express";
    }
}
