/*
 * Unchecked signal that the API reported youtubeSignupRequired.
 */
package com.brirorix.instateam.youtube;

public class YouTubeSignupRequiredException extends RuntimeException {
    public YouTubeSignupRequiredException(String message) {
        super(message);
    }
}
