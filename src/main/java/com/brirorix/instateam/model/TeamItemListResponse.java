/*
 * Response with the team items, per-member item entries, overall credit, due, received and
 * remaining totals, and the currency code and symbol.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamItemListResponse extends CommonResponse {
    public ArrayList<TeamItem> items;
    public ArrayList<TeamItemMember> members;
    public double totalCredit;
    public double totalDue;
    public double totalReceived;
    public double totalRemaining;
    public String currencyCode;
    public String currencySymbol;
}
