/*
 * One pending request to join a team: the request id and int type, and the team's id, name,
 * category and code. It also holds image and name fields for both the requestor and a player, each
 * with its own no-image flag.
 */
package com.brirorix.instateam.model;

public class PendingJoinRequest {

    public String requestId;
    public int type;
    public String teamId;
    public String teamName;
    public String teamCategory;
    public String teamCode;
    public String requestorThumbnail;
    public String requestorFirstName;
    public String requestorLastName;
    public String requestorBigImage;
    public boolean requestorNoImage;
    public String playerThumbnail;
    public String playerFirstName;
    public String playerLastName;
    public String playerBigImage;
    public boolean playerNoImage;
}
