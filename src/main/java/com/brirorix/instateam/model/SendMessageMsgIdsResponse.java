/*
 * Pairs a messageId with an mcId from a send response.
 */
package com.brirorix.instateam.model;

public class SendMessageMsgIdsResponse {
    public String messageId;
    public String mcId;
}
