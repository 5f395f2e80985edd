/*
 * Runs after a FileTypeClickListener's storage permission request is granted, resolving the local
 * document file for the row's signup notes URL from that URL and its extension. If the file exists
 * and is not empty, it is opened with the listener's file type; otherwise a FileLoaderAsyncTask
 * downloads the URL to the file's path. Nothing happens when the URL is empty, when no file is
 * resolved, or when permission is denied.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;

class NotesFileCallback implements BaseActivity.PermissionCallback {

    final FileTypeClickListener listener;

    NotesFileCallback(final FileTypeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGranted() {

        final File docFile = FileSystemHelper.getDocFile(listener.adapter.activity, listener.row.signupItem.notesUrl, FileSystemHelper.getFileExtension(listener.row.signupItem.notesUrl));
        if (docFile != null && !TextUtils.isEmpty(listener.row.signupItem.notesUrl)) {
            if (docFile.exists() && docFile.length() > 0) {
                FileSystemHelper.openFile(docFile.getAbsolutePath(), listener.fileType, listener.adapter.activity);
            } else {
                listener.adapter.activity.new FileLoaderAsyncTask(listener.fileType).execute(listener.row.signupItem.notesUrl, docFile.getAbsolutePath());
            }
        }
    }

    @Override
    public void onDenied() {

    }


}
