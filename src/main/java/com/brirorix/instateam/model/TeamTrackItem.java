/*
 * A tracked team item with its due date, status, images, attachments, yes and no counts and
 * per-member entries. The copy constructor rebuilds the images and attachments through their own
 * copy constructors and gives the member list its own ArrayList. Strings and member objects stay
 * shared with the source. A null source leaves all fields at their defaults.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;
import java.util.List;

public class TeamTrackItem {

    public String id;
    public String name;
    public String category;
    public String dueDate;
    public String status;
    public String notes;
    public ImageUrl bigImage;
    public ImageUrl smallImage;
    public int yeses;
    public int noes;
    public Attachment attachment;
    public String details;
    public List<TeamTrackItemMember> members;
    public Attachment memberAttachment;
    public Long validUntil;
    public String userStatus;
    /**
     * transient keeps this selection flag out of Java serialization and, by default, out of Gson
     * output.
     */
    public transient boolean isSelected;
    public String memberIds;
    public String reminderStartDate;

    public TeamTrackItem() {

    }

    public TeamTrackItem(TeamTrackItem teamTrackItem) {

        // A null source returns early, leaving every field null, zero or false.
        if (null == teamTrackItem)
            return;

        id = teamTrackItem.id;
        name = teamTrackItem.name;
        category = teamTrackItem.category;
        dueDate = teamTrackItem.dueDate;
        status = teamTrackItem.status;
        notes = teamTrackItem.notes;
        details = teamTrackItem.details;
        // bigImage, smallImage, attachment and memberAttachment always get new objects from their
        // copy constructors, even when the source value is null, so this constructor never leaves
        // these four fields null.
        bigImage = new ImageUrl(teamTrackItem.bigImage);
        smallImage = new ImageUrl(teamTrackItem.smallImage);
        yeses = teamTrackItem.yeses;
        noes = teamTrackItem.noes;
        attachment = new Attachment(teamTrackItem.attachment);
        userStatus = teamTrackItem.userStatus;
        validUntil = teamTrackItem.validUntil;
        memberAttachment = new Attachment(teamTrackItem.memberAttachment);
        isSelected = teamTrackItem.isSelected;
        // A new list holds the same member objects, so list edits stay local while edits to a
        // member show in both.
        members = (null != teamTrackItem.members) ? new ArrayList<>(teamTrackItem.members) : null;
        memberIds = teamTrackItem.memberIds;
        reminderStartDate = teamTrackItem.reminderStartDate;

    }

}
