/*
 * Response carrying scores both as a flat list and grouped by date.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class TeamScoreResponse extends CommonResponse {
    public List<TeamScore> scores;

    public List<ScoresByDate> scoresByDate;
}
