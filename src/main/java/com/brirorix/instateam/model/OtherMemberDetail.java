/*
 * Plain mutable holder for one member's team-profile details: identity and role, an optional
 * linked child, contact and emergency numbers, notes, and visibility, privacy, notification and
 * image-removal settings, most kept as strings. customParams is a string-to-string map of extra
 * values.
 */
package com.brirorix.instateam.model;

import java.util.Map;

public class OtherMemberDetail {

    public Map<String,String> customParams;
    public String id;
    public String teamId;
    public String role;
    public String firstName;
    public String lastName;
    public String childId;
    public String childFirstName;
    public String childLastName;
    public String email;
    public String phone;
    public String emergencyNumber;
    public boolean hide;
    public String emailNotification;
    public String privateProfile;
    public String removeOtherImage;
    public String type;
    public String notes;
}
