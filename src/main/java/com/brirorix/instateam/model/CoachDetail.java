/*
 * Form data for adding or editing a coach, with contact details, notification and image-removal
 * flags kept as strings, an optional child, and extra custom parameters as a string map.
 */
package com.brirorix.instateam.model;

import java.util.Map;

public class CoachDetail {
	public String coachId;
	public String role;
	public String firstName;
	public String lastName;
	public String email;
	public String emergencyNumber;
	public String notes;
	public String emailNotification;
	public String removeCoachImage;
	public String phone;
	public String childFirstName;
	public String childLastName;
	public String childId;
	public String type;
	public String teamId;
	public Map<String, String> customParams;

}
