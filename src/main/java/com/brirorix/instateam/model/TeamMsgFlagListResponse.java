/*
 * Response grouping people into coaches, players, parents and others, with the team's category
 * alongside.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamMsgFlagListResponse extends CommonResponse {
    public ArrayList<Person> coaches;
    public ArrayList<Person> players;
    public ArrayList<Person> parents;
    public ArrayList<Person> others;
    public String teamCategory;
}
