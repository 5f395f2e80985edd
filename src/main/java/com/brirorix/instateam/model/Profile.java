/*
 * Plain holder for a user's profile: names, phone numbers, email state, images, the tfaEnabled
 * flag, location and timezone.
 */
package com.brirorix.instateam.model;

public class Profile {
    public String firstName;
    public String lastName;
    public String phone;
    public String emergencyNumber;
    public boolean validEmail;
    public String secondaryEmail;
    public String thumbnail;
    public String bigImage;
    public boolean noImage;
    public boolean tfaEnabled;
    public Location location;
    public String timezone;
}
