/*
 * Runs after the storage permission request started by AttachmentClickListener. When permission is
 * granted it maps the attachment name to a local file. If that file exists and is non-empty, it
 * shows the image in the listener's thumbnail and opens the file for its type. Otherwise it starts
 * a DownloadAttachmentTask, first recording the name in the fragment's downloadingFiles collection
 * so that repeated taps don't start a second download. Denial does nothing.
 */
package com.brirorix.instateam.ui;

import android.text.TextUtils;

import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;

class StoragePermissionCallback implements BaseActivity.PermissionCallback {
    final AttachmentClickListener listener;

    StoragePermissionCallback(AttachmentClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGranted() {
        // The local file comes from the attachment name and the extension taken from that name; a
        // null result ends the method with no action.
        File textFile = FileSystemHelper.getDocFile(listener.adapter.fragment.getActivity(), listener.attachmentName, FileSystemHelper.getFileExtension(listener.attachmentName));
        if (textFile != null) {
            if (!TextUtils.isEmpty(listener.attachmentName)) {
                // An existing file of zero length counts as not yet downloaded, so it takes the
                // download branch rather than being opened.
                if (textFile.exists() && textFile.length() > 0) {
                    // The display options and the last argument both use !fullSize, so a reduced
                    // image is requested unless the listener was created for full size.
                    listener.adapter.fragment.loadImage(listener.adapter.fragment.getActivity(), listener.thumbnail, listener.adapter.fragment.getImageLoader(), listener.progressBar, listener.adapter.fragment.getDisplayOptions(false, !listener.fullSize), listener.attachmentName, !listener.fullSize);
                    String absolutePath = textFile.getAbsolutePath();
                    FileSystemHelper.openFile(absolutePath, listener.fileType, listener.adapter.fragment.getActivity());
                } else {
                    // Start a download unless one is already running for this attachment
                    if (!listener.adapter.fragment.downloadingFiles.contains(listener.attachmentName)) {
                        listener.adapter.fragment.downloadingFiles.add(listener.attachmentName);
                        listener.thumbnail.setTag(listener.attachmentName);
                        MessageConversationFragment fragment = listener.adapter.fragment;
                        // The task is an inner class of the fragment, so it is created through the
                        // fragment instance. It receives the attachment name and the absolute path
                        // of the local file.
                        fragment.new DownloadAttachmentTask(listener.thumbnail, listener.progressBar, listener.fileType, listener.fullSize).execute(new String[]{listener.attachmentName, textFile.getAbsolutePath()});
                    }
                }
            }
        }
    }

    @Override
    public void onDenied() {
    }
}
