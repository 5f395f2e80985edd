/*
 * Lazily creates one shared CustomImageLoader with double-checked locking; the volatile field lets
 * the unlocked first check see a fully built instance.
 */
package com.brirorix.instateam.util;

import com.nostra13.universalimageloader.core.ImageLoader;

public class CustomImageLoader extends ImageLoader {

    private static volatile CustomImageLoader instance;

    public static CustomImageLoader getSharedInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new CustomImageLoader();
                }
            }
        }
        return instance;
    }
}
