/*
 * A message thread: blocked flag, team id, posted and scheduled entries, etag and mtag longs, id
 * and subject.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class MessageDetail {
    public boolean blocked;
    public String teamId;
    public ArrayList<MessageConversation> conversations;
    public ArrayList<MessageConversation> scheduled;
    public long etag;
    public long mtag;
    public String messageId;
    public String subject;
}
