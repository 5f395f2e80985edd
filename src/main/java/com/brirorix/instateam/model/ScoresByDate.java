/*
 * Groups TeamScore entries under one date string.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class ScoresByDate {
    public List<TeamScore> scores;
    public String date;
}
