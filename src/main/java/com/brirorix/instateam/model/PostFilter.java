/*
 * Filter for post lists by teams, members, date range, schedule and media type, turned into JSON
 * by toJson with Gson. isJsonEmpty is true only when neither list has entries, both dates and
 * scheduleId are empty, and mediaType is null. A null mediaType also means all media.
 */
package com.brirorix.instateam.model;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;

public class PostFilter {
    public List<String> teamIds;
    public List<String> memberIds;
    public String startDate;
    public String endDate;
    public String scheduleId;
    public Integer mediaType;

    public boolean isJsonEmpty() {
        if (teamIds != null && !teamIds.isEmpty())
            return false;

        if (memberIds != null && !memberIds.isEmpty())
            return false;

        if (!TextUtils.isEmpty(startDate) || !TextUtils.isEmpty(endDate))
            return false;

        if (!TextUtils.isEmpty(scheduleId))
            return false;

        // Reaching this line means no other criterion is set, so mediaType alone decides the
        // result.
        return mediaType == null;
    }

    public boolean isPost() {
        // The null check comes first, so an unset mediaType simply gives false.
        return mediaType != null && mediaType == SocialMediaType.POST;
    }

    public boolean isVideo() {
        return mediaType != null && mediaType == SocialMediaType.VIDEO;
    }

    public boolean isPhoto() {
        return mediaType != null && mediaType == SocialMediaType.PHOTO;
    }

    public boolean isAllMediaMode() {
        return  mediaType == null;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
