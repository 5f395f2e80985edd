/*
 * One uploaded photo or video post with uploader, team, caption, likes and comments. Helpers
 * format its upload time and compare the uploader with the member id kept in PreferenceStore.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.DateHelper;

import java.util.ArrayList;

public class MediaResources {

    public String id;
    public String uploaderId;
    public String uploaderName;
    public String thumbnail;
    public String bigImage;
    public long uploadedTime;
    public String teamId;
    public String teamName;
    public String teamThumbnail;
    public String teamBigImage;
    public boolean uploaderNoImage;
    public String uploaderThumbnail;
    public String caption;
    public String event;
    public String date;
    public boolean liked;
    public int likesCount;
    public int commentsCount;
    public String videoUrl;
    public long videoSize;
    public boolean membersOnly;
    public ArrayList<PostComment> comments;
    public PostComment latestComment;
    public String videoThumbnailUrl;
    public boolean admin;
    public boolean follower;
    public int privilege;
    public String scheduleId;
    public boolean commented;
    public String videoId;
    public boolean abuse;
    public String uploadedDate;

    /**
     * Turns uploadedTime into relative text through DateHelper, using the application context so
     * that callers need no Context.
     */
    public String getPrettyTime() {
        return DateHelper.getTimeAgo(MainApplication.appContext, uploadedTime);
    }

    /**
     * An empty uploaderId or an empty stored member id gives false. Otherwise the ids are compared
     * ignoring case, so A1 matches a1.
     */
    public boolean isMemberIsYou() {
        if (TextUtils.isEmpty(uploaderId))
            return false;
        String currentMemberId = PreferenceStore.getUserMemberId();
        return !TextUtils.isEmpty(currentMemberId)
                && currentMemberId.equalsIgnoreCase(uploaderId);
    }

    /**
     * True whenever videoUrl is non-empty; no other field is checked.
     */
    public boolean isVideoUrlOnly() {
        return !TextUtils.isEmpty(videoUrl);
    }
}
