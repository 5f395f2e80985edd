/*
 * Create-fundraiser reply returning the new fundraiserId with common status.
 */
package com.brirorix.instateam.model;

public class FundraiserCreateResponse extends CommonResponse {
    public String fundraiserId;
}
