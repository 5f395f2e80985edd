/*
 * Wraps a list of team ids; the constructor keeps a reference to the caller's list, not a copy.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class PaymentAccountsRequest {

    public List<String> teamIds;

    public PaymentAccountsRequest(){

    }

    public PaymentAccountsRequest(List<String> teamIds){

        this.teamIds = teamIds;
    }
}
