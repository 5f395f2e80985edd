/*
 * Describes a payee: user names and email, display name and images, account ids, a message, a
 * selection flag and an int gateway code. The gateway checks and name lookups map code 1 to Stripe
 * and code 2 to PayPal. toJson and fromJson round-trip the public fields through Gson.
 */
package com.brirorix.instateam.model;

import com.google.gson.Gson;

public class PayeeAccount {

    public String userId;
    public String firstName;
    public String lastName;
    public String email;
    public int paymentGateway;
    public String msg;
    public String displayName;
    public String thumbnail;
    public String bigImage;
    public boolean noImage;
    public String accountId;
    public String payeeAccountId;
    public boolean isSelected;

    public PayeeAccount(){

    }

    public PayeeAccount(String payeeAccountId){

        this.payeeAccountId = payeeAccountId;
    }

    /**
     * Ignores the receiver and returns a newly parsed instance, so account.fromJson(s) leaves
     * account itself unchanged.
     */
    public PayeeAccount fromJson(String json){

        return new Gson().fromJson(json,PayeeAccount.class);
    }

    public boolean isPaymentGatewayIsStripe(){
        return paymentGateway == PaymentGateway.STRIPE;
    }

    public boolean isPaymentGatewayIsPayPal(){
        return paymentGateway == PaymentGateway.PAYPAL;
    }

    /**
     * Returns null for NONE (-1), the unset value 0 or any other code, so callers must handle
     * null.
     */
    public String getPaymentGatewayName(){
        if(paymentGateway == PaymentGateway.STRIPE){
            return PaymentGateway.TYPE_STRIPE;
        }else if(paymentGateway == PaymentGateway.PAYPAL){
            return PaymentGateway.TYPE_PAYPAL;
        }else{
            return null;
        }
    }

    public static String getPaymentGatewayName(int gateway){
        if(gateway == PaymentGateway.STRIPE){
            return PaymentGateway.TYPE_STRIPE;
        }else if(gateway == PaymentGateway.PAYPAL){
            return PaymentGateway.TYPE_PAYPAL;
        }else{
            return null;
        }
    }

    /**
     * Gson writes every non-transient field, so the output includes isSelected and msg as well as
     * the account data.
     */
    public String toJson(){
        return new Gson().toJson(this);
    }
}
