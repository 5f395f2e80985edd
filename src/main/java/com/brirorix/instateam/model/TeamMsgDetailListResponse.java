/*
 * Response wrapping the details of a single team message.
 */
package com.brirorix.instateam.model;

public class TeamMsgDetailListResponse extends CommonResponse {
    public MessageDetail details;
}
