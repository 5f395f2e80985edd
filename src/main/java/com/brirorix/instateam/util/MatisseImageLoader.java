package com.brirorix.instateam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.brirorix.instateam.R;
import com.zhihu.matisse.k.a;

/**
 * Adapts the shared CustomImageLoader instance to a. Every load uses the same DisplayImageOptions,
 * built once here.
 */
public class MatisseImageLoader implements a {

    CustomImageLoader imageLoader;

    DisplayImageOptions displayOptions;

    public MatisseImageLoader() {
        imageLoader = CustomImageLoader.getSharedInstance();

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        // All three builder calls use the same picture icon.
        builder.C(R.drawable.ic_action_picture);
        builder.B(R.drawable.ic_action_picture);
        builder.A(R.drawable.ic_action_picture);
        builder.v(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);

        displayOptions = builder.build();
    }

    @Override
    public void a(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imageLoader.displayImage(uri.toString(), imageView, displayOptions);
    }

    @Override
    public void b(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        a(context, resizeX, resizeY, imageView, uri);
    }

    @Override
    public void c(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageLoader.displayImage(uri.toString(), imageView, displayOptions);
    }

    @Override
    public void d(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        c(context, resize, placeholder, imageView, uri);
    }
}
