/*
 * Defines media type codes and checks that compare a given code against them.
 */
package com.brirorix.instateam.model;

public final class SocialMediaType {

    /**
     * Values 1 and 2 match the codes that PostResource.isPhoto and isVideo test directly.
     */
    public static int PHOTO = 1;
    public static int VIDEO = 2;
    public static int POST = 3;

    public static boolean isPhoto(int mediaType) {
        return mediaType == PHOTO;
    }

    public static boolean isVideo(int mediaType) {
        return mediaType == VIDEO;
    }

    public static boolean isPost(int mediaType) {
        return mediaType == POST;
    }
}
