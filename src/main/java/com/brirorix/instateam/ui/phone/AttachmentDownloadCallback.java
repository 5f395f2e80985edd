/*
 * Handles the answer to a permission request made before opening a track item's attachment. Once
 * access is granted, it looks up the local file for the attachment URL. It opens that file if a
 * non-empty copy exists, and otherwise starts the activity's FileLoaderTask to download it to that
 * path. A denial does nothing.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;

class AttachmentDownloadCallback implements BaseActivity.PermissionCallback {

    private final AttachmentClickListener clickListener;

    AttachmentDownloadCallback(AttachmentClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onGranted() {
        byte type = FileSystemHelper.getFileTypeCode(clickListener.item.attachment.url);
        File docFile = FileSystemHelper.getDocFile(clickListener.adapter.activity, clickListener.item.attachment.url
                , FileSystemHelper.getFileExtension(clickListener.item.attachment.url));

        if (docFile != null && !TextUtils.isEmpty(clickListener.item.attachment.url)) {
            // A zero-length file counts as missing, so an empty leftover file is downloaded again
            // instead of opened.
            if (docFile.exists() && docFile.length() > 0) {
                FileSystemHelper.openFile(docFile.getAbsolutePath(), type, clickListener.adapter.activity);
            } else {
                clickListener.adapter.activity.new FileLoaderTask(type).execute(clickListener.item.attachment.url
                        , docFile.getAbsolutePath());
            }
        }
    }

    @Override
    public void onDenied() {

    }
}
