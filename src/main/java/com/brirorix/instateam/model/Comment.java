/*
 * Holds one comment as parsed from the server, with sender, image, like and member fields.
 * isMemberIsYou compares senderId, ignoring case, with the stored member id of the signed-in user,
 * and returns false when either id is empty.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;

import java.util.ArrayList;

public class Comment {
    public String comment, senderName, senderId, id, postedDate, thumbnail, bigImage;
    public boolean noImage, abuse, liked;
    public int likesCount;
    public ArrayList<MemberAttendance> members;
    public String scheduleId;

    public boolean isMemberIsYou() {
        if (!TextUtils.isEmpty(senderId)) {
            String memberId = PreferenceStore.getUserMemberId();
            return !TextUtils.isEmpty(memberId) && memberId.equalsIgnoreCase(senderId);

        }
        return false;
    }
}
