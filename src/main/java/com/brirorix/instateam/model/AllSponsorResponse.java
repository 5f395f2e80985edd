/*
 * Response listing all sponsors as SponsorOffer entries, on top of the common fields.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class AllSponsorResponse extends CommonResponse {
    public ArrayList<SponsorOffer> allSponsors;
}
