/*
 * Server reply with a user's session, token and profile fields plus validity and account flags, on
 * top of what CommonResponse holds.
 */
package com.brirorix.instateam.model;

public class UserProfileResponse extends CommonResponse {
	public String session;
	public String firstName;
	public String lastName;
	public String email;
	public String profileThumbnailUrl;
	public String profileBigUrl;
	public boolean noImage;
	public String token;
	public boolean test;
	public String id;
	public boolean valid;
	public boolean managerOrPaidUser;
}
