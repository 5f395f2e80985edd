/*
 * Send time and ids of one message, plus each recipient's message status.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class MemberMessageStatus {

    public String sentTime;
    public String sentTimeString;
    public String mcId;
    public String messageId;
    public ArrayList<PersonWithMessageStatus> recipients;
}
