/*
 * Response with signup items grouped by date and a flag for events.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamSignupItemListResponse extends CommonResponse {
    public ArrayList<SignupItemWithDate> signupItemsByDate;
    public boolean hasEvents;
}
