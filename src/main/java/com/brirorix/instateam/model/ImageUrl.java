package com.brirorix.instateam.model;

/**
 * Used as a holder for parsing JSON. Can also be used to clone/deep-copy
 */
public class ImageUrl {
    public int height;
    public int width;
    public String url;

    public ImageUrl() {

    }

    /**
     * A null source leaves url null and width and height at 0.
     */
    public ImageUrl(ImageUrl urlToCopy) {
        if (urlToCopy == null) {
            return;
        }

        url = urlToCopy.url;
        width = urlToCopy.width;
        height = urlToCopy.height;
    }
}
