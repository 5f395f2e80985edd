/*
 * Wraps one RequestMember with a notify flag, which both constructors leave false.
 */
package com.brirorix.instateam.model;

public class RequestMemberHolder {
    public RequestMember member;
    public boolean notify;

    public RequestMemberHolder() {
    }

    public RequestMemberHolder(RequestMember member) {
        this.member = member;
    }
}
