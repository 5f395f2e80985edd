package com.brirorix.instateam.util;

import android.app.Activity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

/**
 * The image loader for profile pictures and message images, with its own disk cache (set up in
 * MainApplication beside the global ImageLoader and CustomImageLoader).
 */
public class AvatarHelper extends ImageLoader {

    private static volatile AvatarHelper instance;

    public static AvatarHelper getInstance() {
        if (instance == null) {
            synchronized (AvatarHelper.class) {
                if (instance == null) {
                    instance = new AvatarHelper();
                }
            }
        }
        return instance;
    }

    /** Loads the image into the view (through this loader's caches). */
    public void loadImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageLoadingListener listener) {
        displayImage(uri, imageAware, options, listener);
    }

    /** Loads an attachment's image into the view, unless the activity showing it is finishing. */
    public void loadAttachmentImage(String uri, ImageAware imageAware, DisplayImageOptions options,
                                    ImageLoadingListener listener, ImageLoadingProgressListener progressListener,
                                    Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        displayImage(uri, imageAware, options, listener, progressListener);
    }
}
