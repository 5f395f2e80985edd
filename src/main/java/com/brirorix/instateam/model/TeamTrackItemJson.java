/*
 * Extends TeamTrackItem with a team id and image and attachment removal fields, and copies a
 * subset of fields from a source item.
 */
package com.brirorix.instateam.model;

public class TeamTrackItemJson extends TeamTrackItem {

    public TeamTrackItemJson() {

    }

    /**
     * Unlike TeamTrackItem's copy constructor, this one shares the images, attachment and member
     * list with the source. It leaves details, memberAttachment, validUntil, userStatus and
     * isSelected unset, and needs a non-null source.
     */
    public TeamTrackItemJson(TeamTrackItem teamTrackItem) {

        id = teamTrackItem.id;
        name = teamTrackItem.name;
        category = teamTrackItem.category;
        dueDate = teamTrackItem.dueDate;
        status = teamTrackItem.status;
        notes = teamTrackItem.notes;
        bigImage = teamTrackItem.bigImage;
        smallImage = teamTrackItem.smallImage;
        yeses = teamTrackItem.yeses;
        noes = teamTrackItem.noes;
        attachment = teamTrackItem.attachment;
        members = teamTrackItem.members;
        memberIds = teamTrackItem.memberIds;
        reminderStartDate = teamTrackItem.reminderStartDate;

    }

    public String teamId;
    public String removeItemImage;
    public String deleteAttachment;
}
