/*
 * Create-venue reply: common status plus the created Venue object.
 */
package com.brirorix.instateam.model;

public class CreateVenueResponse extends CommonResponse {
    public Venue venue;

}
