/*
 * Copy of a Team's id, name, images, code, admin flag, privilege, parent and follower flags and
 * SMS details, made by one constructor from a Team.
 */
package com.brirorix.instateam.model;

public class TeamToSendMsg {

    public String teamId;
    public String name;
    public String thumbnail;
    public String bigImage;
    public boolean admin;
    public String code;
    public int privilege;
    public boolean hasParents;
    public boolean isFollower;
    public SmsDetails smsDetails;

    public TeamToSendMsg(){

    }

    /**
     * The team must not be null. Team.follower is stored as isFollower, and smsDetails refers to
     * the same object as the team's.
     */
    public TeamToSendMsg(Team team){
        teamId = team.teamId;
        name = team.name;
        thumbnail = team.thumbnail;
        admin = team.admin;
        code = team.code;
        bigImage = team.bigImage;
        privilege = team.privilege;
        hasParents = team.hasParents;
        isFollower = team.follower;
        smsDetails = team.smsDetails;
    }
}
