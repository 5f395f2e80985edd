/*
 * Response listing teams and followed teams, with string-keyed boolean maps for user features and
 * ad settings, and a fundraiser flag.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;
import java.util.HashMap;

public class TeamListResponse extends CommonResponse {
    public ArrayList<Team> teams;
    public ArrayList<Team> followTeams;
    public HashMap<String, Boolean> userFeatures;
    public HashMap<String, Boolean> adSettings;
    public boolean hasFundraisers;
}
