package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;

/**
 * Runs after storage permission is granted. It opens an attachment already on disk or starts its
 * download.
 */
class AttachmentPermissionCallback implements BaseActivity.PermissionCallback {
    final AttachmentClickListener listener;

    AttachmentPermissionCallback(AttachmentClickListener attachmentClickListener) {
        this.listener = attachmentClickListener;
    }

    @Override
    public void onGranted() {
        LiveEventDetailActivity instance = LiveEventDetailActivity.sInstance;
        File docFile = FileSystemHelper.getDocFile(instance, listener.message.attachment.url, FileSystemHelper.getFileExtension(listener.message.attachment.url));
        if (docFile != null && !TextUtils.isEmpty(listener.message.attachment.url)) {
            // A missing or zero-length file counts as not downloaded.
            if (docFile.exists() && docFile.length() > 0) {
                LiveEventDetailActivity.sInstance.loadImage(LiveEventDetailActivity.sInstance, listener.imageView, LiveEventDetailActivity.sInstance.getImageLoader(), null, LiveEventDetailActivity.sInstance.getDisplayOptions(false), listener.message.attachment.url, false);
                FileSystemHelper.openFile(docFile.getAbsolutePath(), listener.typeCode, LiveEventDetailActivity.sInstance);
            } else if (!listener.adapter.activity.mDownloadingUrls.contains(listener.message.attachment.url)) {
                listener.adapter.activity.mDownloadingUrls.add(listener.message.attachment.url);
                listener.imageView.setTag(listener.message.attachment.url);
                // The loader task gets the URL and the target file path as its two arguments.
                new LiveEventDetailActivity.FileLoaderTask(listener.imageView, listener.progressBar, listener.typeCode).execute(new String[]{listener.message.attachment.url, docFile.getAbsolutePath()});
            }
        }
    }

    /**
     * A denial is ignored, so nothing is opened or downloaded.
     */
    @Override
    public void onDenied() {
    }
}
