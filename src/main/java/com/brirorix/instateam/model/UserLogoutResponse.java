/*
 * Result of logging out: status, a login token and any error.
 */
package com.brirorix.instateam.model;

public class UserLogoutResponse {
    public int status;
    public String loginToken;
    public ErrorResponse error;
}
