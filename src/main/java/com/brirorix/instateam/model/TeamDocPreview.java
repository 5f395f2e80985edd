/*
 * Preview of a team document: a byte type code, two image URLs, a caption and a video id.
 */
package com.brirorix.instateam.model;

public class TeamDocPreview {

    public byte type;
    public String url;
    public String bigUrl;
    public String caption;
    public String videoId;
}
