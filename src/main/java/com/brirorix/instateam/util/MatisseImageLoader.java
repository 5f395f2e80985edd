/*
 * Serves the picker library's image requests through the app's shared image loader. Each load
 * switches the ImageView to CENTER_CROP and passes the URI string and the fixed options to
 * displayImage. The resize sizes and the placeholder argument play no part in the result. The GIF
 * variants delegate to the still-image methods with the same arguments.
 */
package com.brirorix.instateam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.brirorix.instateam.R;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * Adapts the shared CustomImageLoader instance to ImageEngine. Every load uses the same DisplayImageOptions,
 * built once here.
 */
public class MatisseImageLoader implements ImageEngine {

    CustomImageLoader imageLoader;

    DisplayImageOptions displayOptions;

    public MatisseImageLoader() {
        imageLoader = CustomImageLoader.getSharedInstance();

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // One drawable serves as the loading, failure and empty-URI image.
        builder.showImageOnLoading(R.drawable.ic_action_picture);
        builder.showImageOnFail(R.drawable.ic_action_picture);
        builder.showImageForEmptyUri(R.drawable.ic_action_picture);
        builder.cacheInMemory(true);
        // ARGB_8888 keeps full colour at four bytes per pixel.
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);

        displayOptions = builder.build();
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // uri must be non-null, because its string form is what goes to the loader.
        imageLoader.displayImage(uri.toString(), imageView, displayOptions);
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        loadImage(context, resizeX, resizeY, imageView, uri);
    }

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageLoader.displayImage(uri.toString(), imageView, displayOptions);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        loadThumbnail(context, resize, placeholder, imageView, uri);
    }
}
