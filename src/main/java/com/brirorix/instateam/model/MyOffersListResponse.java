/*
 * Common response extended with the signedOffers list of sponsor offers.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class MyOffersListResponse extends CommonResponse {
    public ArrayList<SponsorOffer> signedOffers;
}
