/*
 * Holds one team message with its heading, schedule time, audience flags and web links, and can be
 * duplicated through its copy constructor. The copy shares every field value with the source
 * except the web link list, which gets a list of its own.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class TeamMessageModel {

    public String message;
    public String heading;
    public String scheduleAt;
    public String throughTeamId;
    public String messageId;
    public String receiverId;
    public String teamId;
    public boolean includeParents;
    public boolean includeMembers;
    public boolean includeFollowers;
    public boolean sendSms;
    public String groupId;
    public int sequence;
    public int total;
    public String caption;
    public boolean urgent;
    public String mcId;

    public ArrayList<WebLinkInfo> weblinks;

    public TeamMessageModel() {

    }

    /**
     * Copies field by field. The source must not be null, since its fields are read without a
     * check.
     */
    public TeamMessageModel(TeamMessageModel model) {
        message = model.message;
        heading = model.heading;
        scheduleAt = model.scheduleAt;
        throughTeamId = model.throughTeamId;
        messageId = model.messageId;
        receiverId = model.receiverId;
        teamId = model.teamId;
        includeParents = model.includeParents;
        includeMembers = model.includeMembers;
        includeFollowers = model.includeFollowers;
        sendSms = model.sendSms;
        groupId = model.groupId;
        sequence = model.sequence;
        total = model.total;
        caption = model.caption;
        urgent = model.urgent;
        mcId = model.mcId;
        // A new ArrayList holds the same WebLinkInfo objects. Adding or removing links on the copy
        // leaves the source list unchanged, but edits to a shared link show in both.
        weblinks = (null != model.weblinks) ? new ArrayList<>(model.weblinks) : null;
    }
}
