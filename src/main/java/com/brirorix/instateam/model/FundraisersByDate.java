/*
 * Groups fundraisers under one date string.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class FundraisersByDate {
    public String date;
    public ArrayList<Fundraiser> fundraisers;
}
