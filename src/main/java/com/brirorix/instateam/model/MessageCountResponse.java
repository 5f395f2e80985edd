/*
 * Common response with message and conversation counts as plain ints.
 */
package com.brirorix.instateam.model;

public class MessageCountResponse extends CommonResponse {
    public int messages;
    public int conversations;
}
