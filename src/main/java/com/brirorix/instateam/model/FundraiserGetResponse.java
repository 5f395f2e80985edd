/*
 * Reply wrapping a single Fundraiser with common status.
 */
package com.brirorix.instateam.model;

public class FundraiserGetResponse extends CommonResponse {
    public Fundraiser fundraiser;
}
