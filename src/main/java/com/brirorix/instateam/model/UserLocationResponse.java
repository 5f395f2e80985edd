/*
 * Response carrying a single user location.
 */
package com.brirorix.instateam.model;

public class UserLocationResponse extends CommonResponse {
    public Location location;
}
