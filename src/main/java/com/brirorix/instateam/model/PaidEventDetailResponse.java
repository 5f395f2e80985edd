/*
 * Extends CommonResponse with one event's full view and the list of its manager entries, each an
 * id and email.
 */
package com.brirorix.instateam.model;

import java.util.List;

public class PaidEventDetailResponse extends CommonResponse {
    public List<PaidEventManager> managers;
    public PaidEventView event;
}
