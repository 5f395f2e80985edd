/*
 * Common response extended with one media item's full details.
 */
package com.brirorix.instateam.model;

public class MediaDetailResponse extends CommonResponse {

    public MediaResources details;
}
