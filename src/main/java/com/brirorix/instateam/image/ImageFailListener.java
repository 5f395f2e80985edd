package com.brirorix.instateam.image;

import android.content.Context;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brirorix.instateam.R;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;

/**
 * Adds a fallback image on top of the parent's failure handling.
 */
public class ImageFailListener extends SimpleImageLoadingListener {

    private ImageAware callback;
    private Context context;

    public ImageFailListener(Context context, ImageAware callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Runs the parent handling first. The callback gets the no-image drawable only when
     * failReason.getCause() is a FileNotFoundException or SocketTimeoutException. Any other result, or a
     * null callback, context or failReason, does nothing more.
     */
    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        super.onLoadingFailed(imageUri, view, failReason);
        if (callback != null) {
            if(context != null && failReason != null){
                if(failReason.getCause() != null){
                    if(failReason.getCause() instanceof FileNotFoundException || failReason.getCause() instanceof SocketTimeoutException){
                        callback.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_noimage));
                    }
                }
            }
        }
    }
}
