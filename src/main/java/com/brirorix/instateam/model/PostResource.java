/*
 * Describes one post's media item, with its counters and flags, and classifies it by the numeric
 * mediaType and videoSource codes.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class PostResource {
    public String id;
    public String bigImage;
    public String thumbnail;
    public int mediaType;
    public String caption;
    public String videoThumbnailUrl;
    public int likesCount;
    public int commentsCount;
    public boolean liked;
    public boolean commented;
    public boolean abuse;
    public boolean membersOnly;
    public ArrayList<PostComment> comments;
    public String videoUrl;
    public String videoId;
    public int videoSource;
    public long videoSize;
    public String youtubePrivacy;

    public boolean isPhoto() {
        return mediaType == 1;
    }

    public boolean isVideo() {
        return mediaType == 2;
    }

    /**
     * True whenever videoUrl is non-empty, whatever mediaType holds.
     */
    public boolean isVideoUrlOnly() {
        return !TextUtils.isEmpty(videoUrl);
    }

    public boolean isYoutubeVideo() {
        return videoSource == 2;
    }

    /**
     * Broader than isYoutubeVideo: it is also true for any video (mediaType 2) that has a
     * non-empty videoId, even when videoSource is not 2.
     */
    public boolean isYouTubeVideo() {
        return videoSource == 2 || (isVideo() && !TextUtils.isEmpty(videoId));
    }

    public boolean isVimeoVideo() {
        return videoSource == 1;
    }
}
