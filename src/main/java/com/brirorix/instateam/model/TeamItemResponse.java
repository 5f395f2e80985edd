/*
 * Server response carrying one team item plus a currency symbol.
 */
package com.brirorix.instateam.model;

public class TeamItemResponse extends CommonResponse {

    public TeamItem item;
    public String currencySymbol;
}
