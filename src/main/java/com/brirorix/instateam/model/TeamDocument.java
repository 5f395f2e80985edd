/*
 * One team document with its date, title, attachment, images, a member-inclusion flag and a web
 * link.
 */
package com.brirorix.instateam.model;

public class TeamDocument {

    public String id;
    public String date;
    public String title;
    public Attachment attachment;
    public Image images;
    public boolean includeMembers;
    public String weblink;
}
