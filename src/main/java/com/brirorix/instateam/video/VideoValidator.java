/*
 * Accepts a video path only if VideoInfo can parse it and its estimated size is under the limit;
 * an empty path or any exception gives false.
 */
package com.brirorix.instateam.video;

import android.text.TextUtils;

public class VideoValidator {
    public static boolean isValidVideo(String videoPath) {
        boolean validVideo;
        if (TextUtils.isEmpty(videoPath)) return false;
        // Catches every Exception, so the RuntimeExceptions thrown while parsing become a false
        // result instead of a crash.
        try {
            VideoInfo videoInfo = new VideoInfo(videoPath);
            validVideo = videoInfo.isUnderSizeLimit();
        } catch (Exception ex) {
            validVideo = false;
        }
        return validVideo;
    }

    /**
     * Empty Thread subclass that AttachmentInfo keeps a reference to.
     */
    public static class CompressVideoThread extends Thread {
    }
}
