/*
 * Response carrying the full details of one tracked team item.
 */
package com.brirorix.instateam.model;

public class TeamTrackItemDetailResponse extends CommonResponse {
    public TeamTrackItem details;
}
