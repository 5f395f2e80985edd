/*
 * Response that carries a single payee account under user, alongside the CommonResponse fields.
 */
package com.brirorix.instateam.model;

public class TeamAccountConnectResponse extends CommonResponse {
    public PayeeAccount user;
}
