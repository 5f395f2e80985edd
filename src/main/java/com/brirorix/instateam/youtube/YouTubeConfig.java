package com.brirorix.instateam.youtube;

import com.google.api.services.youtube.YouTubeScopes;

/**
 * YouTube account settings: the OAuth scopes asked for when the user links a channel (upload
 * videos and update their details).
 */
public class YouTubeConfig {

    public static final String[] SCOPES = {YouTubeScopes.YOUTUBE_UPLOAD, YouTubeScopes.YOUTUBE};
}
