/*
 * Names a payee account and PayPal id, with the PayPal holder's first and last names, to link with
 * the listed team ids. payeeAccountType is an int code.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class PayPalTeamConnectRequest {

    public List<String> teamIds;
    public String payeeAccountId;
    public String paypalId;
    public int payeeAccountType;
    public String paypalFirstName;
    public String paypalLastName;
}
