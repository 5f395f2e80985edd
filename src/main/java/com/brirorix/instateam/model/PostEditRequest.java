/*
 * Fields sent to edit a post, with its media in a PostEditMedia. membersOnly is a boxed Boolean,
 * so it can be null.
 */
package com.brirorix.instateam.model;

public class PostEditRequest {
    public String description;
    public String caption;
    public String eventName;
    public PostEditMedia media;
    public Boolean membersOnly;
    public String scheduleId;
}
