/*
 * Common response extended with the list of opponent teams.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class OpponentTeamNameResponse extends CommonResponse {
    public ArrayList<OpponentTeam> opponents;
}
