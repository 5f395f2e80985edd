/*
 * Extends CommonResponse with the list of pending join requests.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class PendingJoinRequestResponse extends CommonResponse {

    public List<PendingJoinRequest> requests;
}
