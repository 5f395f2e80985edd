/*
 * A selectable payment method with a display name, numeric code, electronic flag and optional
 * boxed fees, plus byte code constants and static helpers over lists of methods. Identity is the
 * code alone: equals and hashCode ignore name, flag and fees, so two methods with code 1 count as
 * one in a HashSet.
 */
package com.brirorix.instateam.model;

import com.brirorix.instateam.R;

import java.util.ArrayList;

public class PaymentMethod {

    public String name;
    public int code;
    public boolean electronic;
    public Double convenienceFee;
    public Double applicationFee;
    public Double gatewayFee;

    public static final byte NONE = 0;
    public static final byte CARD = 1;
    public static final byte BANK = 2;
    public static final byte CASH = 3;
    public static final byte CHECK = 4;
    public static final byte OTHER = 5;
    public static final byte PAYPAL = 6;
    public static final byte WAIVED = 8;

    public boolean isBank() {
        return code == PaymentMethod.BANK;
    }

    public boolean isCreditCard(){
        return code == PaymentMethod.CARD;
    }

    public boolean isPayPal(){
        return code == PaymentMethod.PAYPAL;
    }

    /**
     * Reads the electronic flag, not the code, so its answer need not agree with isBank,
     * isCreditCard or isPayPal.
     */
    public boolean isElectronicPaymentMethod(){
        return electronic;
    }

    /**
     * Code 7 has no constant, so it falls through to the none string, like NONE and any unknown
     * code.
     */
    public static int getPaymentMethodStringResId(int paymentMethodId){
        switch (paymentMethodId){

            case CARD:
                return R.string.credit_card;
            case BANK:
                return R.string.bank;
            case CASH:
                return R.string.cash;
            case CHECK:
                return R.string.check;
            case OTHER:
                return R.string.other;
            case PAYPAL:
                return R.string.method_paypal;
            case WAIVED:
                return R.string.method_waived;
            case NONE:
            default:
                return R.string.none;
        }
    }

    /**
     * Returns null, not an empty list, when methods is null or empty. Otherwise it returns the
     * codes in input order, with duplicates kept.
     */
    public static ArrayList<Integer> getPaymentMethodConstantArray(ArrayList<PaymentMethod> methods){

        if(methods == null || methods.isEmpty()) return null;

        ArrayList<Integer> result = new ArrayList<>();

        for(PaymentMethod method : methods){
            result.add(method.code);
        }

        return result;
    }

    /**
     * Follows the same null rule and returns the names in input order.
     */
    public static ArrayList<String> getPaymentMethodsInStringArray(ArrayList<PaymentMethod> methods){

        if(methods == null || methods.isEmpty()) return null;

        ArrayList<String> result = new ArrayList<>();

        for(PaymentMethod method : methods){
            result.add(method.name);
        }

        return result;
    }

    /**
     * Returns false for a null or empty list and true as soon as any method has its electronic
     * flag set.
     */
    public static boolean isContainElectronicPaymentOption(ArrayList<PaymentMethod> methods){

        if(methods == null || methods.isEmpty()) return false;

        for (PaymentMethod method : methods){
            if(method.electronic) return true;
        }

        return false;
    }

    /**
     * Uses the code as the hash, which stays consistent with equals comparing only codes.
     */
    @Override
    public int hashCode() {

        return code;
    }

    /**
     * Requires the exact class, so a subclass instance never equals a PaymentMethod, even with the
     * same code.
     */
    @Override
    public boolean equals(Object obj) {

        if(this == obj) return true;
        else if (obj == null) return false;
        else if (obj.getClass() != PaymentMethod.class) return false;
        else return ((PaymentMethod) obj).code == this.code;
    }
}
