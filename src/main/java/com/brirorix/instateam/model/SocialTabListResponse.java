/*
 * Response that carries a list of social posts alongside the CommonResponse fields.
 */
package com.brirorix.instateam.model;

import java.util.ArrayList;

public class SocialTabListResponse extends CommonResponse {
    public ArrayList<SocialPost> posts;
}
