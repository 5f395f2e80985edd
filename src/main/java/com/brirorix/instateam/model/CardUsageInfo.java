/*
 * Where a payment card is used: team id, name, code and remarks.
 */
package com.brirorix.instateam.model;

public class CardUsageInfo {
    public String remarks;
    public String teamId;
    public String teamName;
    public String teamCode;

}
