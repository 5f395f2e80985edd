/*
 * Opens a file attachment once storage permission is granted. It resolves a local file for the
 * preview's URL and opens that file if it exists and is non-empty. Otherwise it starts a
 * FileLoaderTask download, unless the URL is already in the activity's pendingDownloads list. That
 * list is shared with the task, whose onPostExecute normally removes the URL.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;

class MediaPreviewCallback implements BaseActivity.PermissionCallback
{

    final MediaPreviewClickListener listener;

    MediaPreviewCallback(MediaPreviewClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onGranted()
    {
        File destinationFile = FileSystemHelper.getDocFile(listener.activity, listener.preview.url, FileSystemHelper.getFileExtension(listener.preview.url));

        if (destinationFile != null && !TextUtils.isEmpty(listener.preview.url)) {

            if (destinationFile.exists() && destinationFile.length() > 0) {
                FileSystemHelper.openFile(destinationFile.getAbsolutePath(), FileSystemHelper.getFileTypeCode(destinationFile.getAbsolutePath()), listener.activity);
            } else {
                if (listener.activity.pendingDownloads.contains(listener.preview.url)) {
                    return ;
                } else {

                    // The URL is added before execute so that a second tap sees it. The task
                    // receives the URL as params[0] and the target path as params[1].
                    listener.activity.pendingDownloads.add(listener.preview.url);
                    listener.activity.new FileLoaderTask().execute(listener.preview.url, destinationFile.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public  void onDenied() {

    }
}
