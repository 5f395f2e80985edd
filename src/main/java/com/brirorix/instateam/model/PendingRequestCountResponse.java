/*
 * Extends CommonResponse with a single int count of pending requests.
 */
package com.brirorix.instateam.model;

public class PendingRequestCountResponse extends CommonResponse {

    public int count;
}
