/*
 * Response carrying one SocialPost in details, alongside the CommonResponse fields.
 */
package com.brirorix.instateam.model;

public class PostDetailResponse extends CommonResponse {

    public SocialPost details;
}
