/*
 * Runs after storage permission is granted for a file page: if the file is already on disk it is
 * shown and opened, otherwise one download is started unless that url is already loading.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;

class StoragePermissionCallback implements BaseActivity.PermissionCallback {
    final PreviewClickListener clickListener;
    final byte mediaType;
    StoragePermissionCallback(PreviewClickListener clickListener, byte mediaType) {
        this.clickListener = clickListener;
        this.mediaType= mediaType;
    }

    @Override
    public void onGranted() {
        MemberMediaPreviewActivity activity = clickListener.adapter.activity;
        File file = FileSystemHelper.getDocFile(activity, clickListener.preview.url,
                FileSystemHelper.getFileExtension(clickListener.preview.url));
        if (file != null && !TextUtils.isEmpty(clickListener.preview.url)) {
            // Only a file that exists and is not empty counts as downloaded; an empty file is
            // downloaded again.
            if (file.exists() && file.length() > 0) {
                activity.loadImage(activity, clickListener.imageView, activity.getImageLoader(), null,
                        activity.getDisplayOptions(), clickListener.preview.url, false);
                FileSystemHelper.openFile(file.getAbsolutePath(), mediaType, activity);
            } else {
                // loadingUrls prevents a second download of the same url while one is running.
                if (activity.loadingUrls.contains(clickListener.preview.url)) {
                    // already downloading this file
                    return;
                } else {
                    activity.loadingUrls.add(clickListener.preview.url);
                }
                // The tag must equal the url, or FileLoaderTask's onPostExecute will not update
                // the view or open the file.
                clickListener.imageView.setTag(clickListener.preview.url);
                activity.new FileLoaderTask(clickListener.imageView, mediaType, true, file.getAbsolutePath()).execute(clickListener.preview.url);
            }
        }
    }

    @Override
    public void onDenied() {
    }
}
