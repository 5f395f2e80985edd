/*
 * Request body for one tracked item's statuses, notes and optional validUntil value.
 */
package com.brirorix.instateam.model;

public class MemberTrackItemPostRequest {

    public String itemId;
    public String status;
    public String userStatus;
    public String notes;
    public Long validUntil;
    /**
     * This field is transient, so Gson and Java serialization skip it.
     */
    public transient boolean isSelected;
}
