/*
 * Holds one social post, the element type of SocialTabListResponse.posts, plus a transient
 * isHeader flag that the boolean constructor sets. getPrettyTime hands uploadedTime to DateHelper
 * with the static MainApplication.appContext. The media-type checks compare mediaType with 1
 * (photo), 2 (video) and 3 (post). isMemberIsYou compares uploaderId with the member id held by
 * PreferenceStore.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.DateHelper;

import java.util.ArrayList;

public class SocialPost {

    public String id;
    public String teamId;
    public String teamName;
    public String uploadedDate;
    public long uploadedTime;
    public String caption;
    public String description;
    public String youtubePrivacy;
    public String event;
    public String scheduleId;
    public int privilege;
    public boolean abuse;
    public boolean liked;
    public boolean commented;
    public boolean follower;
    public int likesCount;
    public int commentsCount;
    public int mediaType;

    public String uploaderId;
    public String uploaderName;
    public String uploaderThumbnail;
    public boolean uploaderNoImage;

    public boolean membersOnly;
    public boolean isSingleMedia;
    public boolean isMultipleMedia;

    public ArrayList<PostResource> resources;
    public ArrayList<PostComment> comments;

    /**
     * Marked transient, so any serializer that honours the modifier neither writes nor reads it.
     */
    public transient boolean isHeader;


    public SocialPost() {
    }

    public SocialPost(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public String getPrettyTime() {
        // Reads the static MainApplication.appContext, so it relies on that context having been
        // set.
        return DateHelper.getTimeAgo(MainApplication.appContext, uploadedTime);
    }

    public boolean isMediaTypePhoto() {
        return this.mediaType == 1;
    }

    public boolean isMediaTypePost() {
        return this.mediaType == 3;
    }

    public boolean isMediaTypeVideo() {
        return this.mediaType == 2;
    }

    public boolean isMemberIsYou() {
        // A null or empty uploaderId returns false before the preferences are read.
        if (TextUtils.isEmpty(uploaderId)) {
            return false;
        }
        String myMemberId = PreferenceStore.getUserMemberId();
        // The match ignores case, so "AB12" and "ab12" count as the same member. An empty stored
        // id gives false.
        return !TextUtils.isEmpty(myMemberId) && myMemberId.equalsIgnoreCase(uploaderId);
    }

    /**
     * Shallow copy: the comments list is shared with the source, so adding a comment through
     * either post changes both. resources is not copied and stays null, and isHeader stays false.
     */
    public SocialPost(SocialPost post) {
        this.id = post.id;
        this.teamId = post.teamId;
        this.teamName = post.teamName;
        this.uploadedDate = post.uploadedDate;
        this.uploadedTime = post.uploadedTime;
        this.caption = post.caption;
        this.description = post.description;
        this.youtubePrivacy = post.youtubePrivacy;
        this.event = post.event;
        this.scheduleId = post.scheduleId;
        this.privilege = post.privilege;
        this.abuse = post.abuse;
        this.liked = post.liked;
        this.commented = post.commented;
        this.follower = post.follower;
        this.likesCount = post.likesCount;
        this.commentsCount = post.commentsCount;
        this.mediaType = post.mediaType;
        this.uploaderId = post.uploaderId;
        this.uploaderName = post.uploaderName;
        this.uploaderThumbnail = post.uploaderThumbnail;
        this.uploaderNoImage = post.uploaderNoImage;
        this.membersOnly = post.membersOnly;
        this.isSingleMedia = post.isSingleMedia;
        this.isMultipleMedia = post.isMultipleMedia;
        this.comments = post.comments;
    }
}
