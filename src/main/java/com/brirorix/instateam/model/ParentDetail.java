/*
 * Mutable holder that pairs a parent's profile with a player's: ids, names, contact and emergency
 * data, and privacy and notification settings as strings. It also holds image-removal and hide
 * flags, notes and a string-to-string map of custom parameters.
 */
package com.brirorix.instateam.model;

import java.util.Map;

public class  ParentDetail {

    public Map<String,String> customParams;
    public String type;
    public String teamId;
    public String role;
    public String parentId;
    public String parentFirstName;
    public String parentLastName;
    public String parentEmail;
    public String parentPhone;
    public String parentPrivateProfile;
    public String parentEmailNotification;
    public String playerId;
    public String emergencyNumber;
    public String playerFirstName;
    public String playerLastName;
    public boolean hide;
    public String removeParentImage;
    public String playerEmailNotification;
    public String playerPrivateProfile;
    /**
     * This is a boxed Boolean, so null stays distinct from an explicit false.
     */
    public Boolean assignAdmin;
    public String notes;
}
