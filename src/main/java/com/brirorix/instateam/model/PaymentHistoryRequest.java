/*
 * Wraps a list of PaymentRequest entries and converts the wrapper to and from JSON with Gson.
 */
package com.brirorix.instateam.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class PaymentHistoryRequest {

    public ArrayList<PaymentRequest> payments;

    /**
     * This is a static factory, unlike PayeeAccount.fromJson, so no instance is needed to parse.
     */
    public static PaymentHistoryRequest create(String json){

        final Gson gson = new Gson();

        return gson.fromJson(json,PaymentHistoryRequest.class);
    }

    public String serialize() {
        final Gson gson = new Gson();

        return gson.toJson(this);
    }
}
