/*
 * Like the team link request, but it links the payee account to schedules instead of teams.
 */
package com.brirorix.instateam.model.post;

import java.util.ArrayList;

public class RequestStripeLinkWithEvent {

	public String payeeAccountId;
	public ArrayList<String> scheduleIds;
	public String authorizationCode;

}
