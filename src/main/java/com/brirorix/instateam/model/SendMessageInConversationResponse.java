/*
 * Response after sending a conversation message: message id pairs, attachment strings, a
 * received_date value and an identifier.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SendMessageInConversationResponse extends CommonResponse {
    public ArrayList<SendMessageMsgIdsResponse> msgIds;
    public ArrayList<String> attachments;
    public long received_date;
    public long identifier;
}
