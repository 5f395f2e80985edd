/*
 * A named place with street address parts and latitude and longitude as doubles.
 */
package com.brirorix.instateam.model;

public class Location {
    public String name;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String country;
    public double lat;
    public double lon;
}
