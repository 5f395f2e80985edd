/*
 * Response wrapping the user's Profile.
 */
package com.brirorix.instateam.model;

public class ProfileResponse extends CommonResponse {
    public Profile profile;
}
