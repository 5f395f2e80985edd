/*
 * Response returning the user's message flags after an update.
 */
package com.brirorix.instateam.model;

public class UpdateUserMsgFlagResponse extends CommonResponse {

    public MessageFlags flags;
}
