/*
 * Response carrying a team's surveys as a list of inbox items.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamSurveyResponse extends CommonResponse {
    public ArrayList<InboxItems> teamSurveys;
}
