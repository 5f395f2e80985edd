/*
 * Common response extended with a live schedule's team and opponent names, type, name, current
 * score, chat messages and follower flag.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class LiveScheduleDetailResponse extends CommonResponse {

    public String teamName;
    public String opponentName;
    public String scheduleType;
    public String scheduleName;
    public LiveChatScore score;
    public ArrayList<LiveMessage> messages;
    public boolean follower;
}
