/*
 * Response listing Venue results for a venue search.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class SearchVenueResponse extends CommonResponse {
    public List<Venue> venues;
}
