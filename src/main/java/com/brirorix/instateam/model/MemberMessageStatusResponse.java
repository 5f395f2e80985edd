/*
 * Common response extended with one message's per-recipient status info.
 */
package com.brirorix.instateam.model;

public class MemberMessageStatusResponse extends CommonResponse {
    
    public MemberMessageStatus info;
}
