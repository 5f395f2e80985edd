package com.brirorix.instateam.image;

import android.content.Context;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.l.c_2;
import com.brirorix.instateam.R;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;

/**
 * Adds a fallback image on top of the parent's failure handling.
 */
public class ImageFailListener extends c_2 {

    private com.nostra13.universalimageloader.core.k.a callback;
    private Context context;

    public ImageFailListener(Context context, com.nostra13.universalimageloader.core.k.a callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Runs the parent handling first. The callback gets the no-image drawable only when
     * failReason.a() is a FileNotFoundException or SocketTimeoutException. Any other result, or a
     * null callback, context or failReason, does nothing more.
     */
    @Override
    public void c(String imageUri, View view, FailReason failReason) {
        super.c(imageUri, view, failReason);
        if (callback != null) {
            if(context != null && failReason != null){
                if(failReason.a() != null){
                    if(failReason.a() instanceof FileNotFoundException || failReason.a() instanceof SocketTimeoutException){
                        callback.a(context.getResources().getDrawable(R.drawable.ic_noimage));
                    }
                }
            }
        }
    }
}
