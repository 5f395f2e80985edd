/*
 * Ad reply with payload, title, image URL and payload URL strings.
 */
package com.brirorix.instateam.model;

public class InterstitialAdsResponse extends CommonResponse {
    public String payload;
    public String title;
    public String image_url;
    public String payload_url;
}
