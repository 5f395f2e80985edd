package com.brirorix.instateam.model;

import java.util.ArrayList;

/**
 * Fundraiser supporters, added to the common response fields.
 */
public class SupportersListResponse extends CommonResponse {
    public ArrayList<FundraiserSupporter> supporters;
}
