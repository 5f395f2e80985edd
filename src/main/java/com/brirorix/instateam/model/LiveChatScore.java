/*
 * Live match score and clock fields. Both scores default to -1 until set. Because final is a Java
 * keyword, the JSON key final is mapped onto isFinalScore.
 */
package com.brirorix.instateam.model;

import com.google.gson.annotations.SerializedName;

public class LiveChatScore {

    public int homeScore = -1;
    public int opponentScore = -1;
    public String period;

    @SerializedName("final")
    public boolean isFinalScore;
    public long updatedAt;
    public String updatedBy;
    public long matchTime;
    public long matchTimeRemaining;
    public long matchTimeStartedAt;
}
