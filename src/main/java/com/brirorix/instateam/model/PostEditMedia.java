/*
 * Media part of a post edit: the media id, a video URL and a privacy value.
 */
package com.brirorix.instateam.model;

public class PostEditMedia {
    public String id;
    public String videoUrl;
    public String youtubePrivacy;
}
