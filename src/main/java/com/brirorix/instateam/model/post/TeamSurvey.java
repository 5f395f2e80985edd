/*
 * Request body for a team survey: the target teams, the question, options keyed by string, and a
 * respond date. Flags choose whether members, followers and parents are included.
 */
package com.brirorix.instateam.model.post;

import java.util.ArrayList;
import java.util.Map;

public class TeamSurvey {

	@SuppressWarnings("unused")
	public ArrayList<String> teamIds;
	@SuppressWarnings("unused")
	public String question;
	@SuppressWarnings("unused")
	public Map<String, String> options;
	@SuppressWarnings("unused")
	public boolean includeMembers;
	@SuppressWarnings("unused")
	public boolean includeFollowers;
	@SuppressWarnings("unused")
	public String respondDate;
	@SuppressWarnings("unused")
	public boolean includeParents;

}
