/*
 * One inbox entry as parsed from the server: message and question ids, sender details and images,
 * team info, date strings and a long receivedTime, type and chooser codes, content, unread state
 * and count, and permission flags.
 */
package com.brirorix.instateam.model;

public class InboxItems {
    public String messageId, question, sender, receivedDate;
    public boolean noreply;
    public boolean hasUnread;
    public long receivedTime;
    public int type;
    public String teamName, teamId, bigImage, respondDate, heading, date, questionId;
    public int chooser;
    public String content;
    public boolean postedMessage;
    public boolean isNoContentNoMedia;
    public int unreadCount;

    public int privilege;
    public boolean follower;
    public String thumbnail;
    public boolean admin;
    public String senderImageUrl;
    public String senderBigImageUrl;
    public boolean senderNoImage;
}
