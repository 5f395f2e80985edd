/*
 * Create-chat-group reply: common status and error plus the new groupId.
 */
package com.brirorix.instateam.model;

public class CreateChatGroupResponse extends CommonResponse {
    public String groupId;
}
