/*
 * Member profile fields: the member's contact details, contact details for up to two parents, team
 * and player ids, jersey number, privacy strings, child details and a map of custom string
 * parameters.
 */
package com.brirorix.instateam.model;

import java.util.Map;

public class MemberDetail {

    public String firstName;
    public String lastName;
    public String email;
    public String phone;
    public String emergencyNumber;
    public String emailNotification;
    public String notes;
    public String parentFirstName;
    public String parentLastName;
    public String parentEmail;
    public String parentEmailNotification;
    public String parent2FirstName;
    public String parent2LastName;
    public String parent2Email;
    public String parent2EmailNotification;
    public String parentPhone;
    public String parentEmergencyNumber;
    public String parent2Phone;
    public String parent2EmergencyNumber;
    public String teamId;
    public String playerId;
    public String jerseyNumber;
    public Map<String, String> customParams;
    public String removePlayerImage;
    public boolean hide;
    /**
     * Boxed, so it can stay null as well as hold an explicit true or false, unlike the primitive
     * hide flag.
     */
    public Boolean assignAdmin;
    public String privateProfile;
    public String parentPrivateProfile;
    public String parent2PrivateProfile;
    public String childId;
    public String childFirstName;
    public String childLastName;
    public String role;
    public String type;
}
