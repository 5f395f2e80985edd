/*
 * Request body for a new message: subject, participants, text and a linked entity's id and type.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class MessageRequest {
    public String subject;
    public ArrayList<String> participants;
    public String message;
    public String entityId;
    public String entityType;
}
