/*
 * Response that adds a list of sponsor offers to the common response fields.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class AllSponsorOfferResponse extends CommonResponse {

    public ArrayList<SponsorOffer> allSponsors;
}
