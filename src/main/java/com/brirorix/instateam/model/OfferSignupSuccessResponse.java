/*
 * Common response with the total and current signup counts for an offer.
 */
package com.brirorix.instateam.model;

public class OfferSignupSuccessResponse extends CommonResponse {

    public int totalSignups;
    public int currentSignups;
}
