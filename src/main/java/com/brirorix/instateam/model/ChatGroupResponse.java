/*
 * Response wrapping one chat group's details.
 */
package com.brirorix.instateam.model;

public class ChatGroupResponse extends CommonResponse {
    public ChatGroupDetail details;
}
