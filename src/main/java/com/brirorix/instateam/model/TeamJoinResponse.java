/*
 * Result of a join request: status code, auto-accept flag and any error.
 */
package com.brirorix.instateam.model;

public class TeamJoinResponse {
    public int status;
    public boolean autoAccept;
    public ErrorResponse error;
}
