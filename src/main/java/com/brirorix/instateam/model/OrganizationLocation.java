/*
 * A named organization location with latitude and longitude.
 */
package com.brirorix.instateam.model;

public class OrganizationLocation {
    public String locName;
    public double lat;
    public double lon;
}
