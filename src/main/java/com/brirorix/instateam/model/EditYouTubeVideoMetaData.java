/*
 * Edit request combining a map of media updates, a post edit and the target post id.
 */
package com.brirorix.instateam.model;

import java.util.HashMap;

public class EditYouTubeVideoMetaData {
    public HashMap<String, String> updateMediaOfTeam;
    public PostEditRequest updatePostOfTeam;
    public String postId;
}
