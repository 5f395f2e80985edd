/*
 * Response that carries a list of sponsor offers alongside the CommonResponse fields.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SponsoredOffersResponse extends CommonResponse {
    public ArrayList<SponsorOffer> sponsors;
}
