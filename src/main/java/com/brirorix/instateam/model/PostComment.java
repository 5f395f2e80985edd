/*
 * Holds one comment on a post: sender, time, text, images, flags and like count. getPrettyTime
 * turns postedTime into a relative label through DateHelper, using the application context.
 * isMemberIsYou reports whether the stored user member id matches senderId, ignoring case, and
 * returns false when either is empty.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.DateHelper;

public class PostComment {

    public String id;
    public String senderId;
    public String senderName;
    public long postedTime;
    public String postedDate;
    public String comment;
    public String bigImage;
    public String thumbnail;
    public boolean noImage;
    public boolean abuse;
    public boolean liked;
    public int likesCount;

    public String getPrettyTime() {
        return DateHelper.getTimeAgo(MainApplication.appContext, this.postedTime);
    }

    public boolean isMemberIsYou() {
        if (TextUtils.isEmpty(senderId))
            return false;

        String userMemberId = PreferenceStore.getUserMemberId();

        if (!TextUtils.isEmpty(userMemberId)) {
            return userMemberId.equalsIgnoreCase(senderId);
        }

        return false;
    }
}
