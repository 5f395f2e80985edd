/*
 * Runs after storage permission is granted for a signup item's attached file: it reads a type code
 * from the item's notes URL and either shows that URL in the full image screen or resolves a local
 * document file for it. A non-empty local copy is opened with the type code, and otherwise a
 * FileLoaderAsyncTask on the adapter's activity downloads the URL to that file's path. A denied
 * permission does nothing.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;

class AttachmentFileCallback implements BaseActivity.PermissionCallback {

    final AttachmentClickListener listener;

    AttachmentFileCallback(AttachmentClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGranted() {
        final byte fileType = FileSystemHelper.getFileTypeCode(listener.signupItem.notesUrl);
        // type 8 is opened in the full image screen instead of being downloaded
        if (fileType == 8) {
            UiUtils.showFullImageScreen(listener.signupAdapter.activity, listener.signupItem.notesUrl);
        } else {
            final File docFile = FileSystemHelper.getDocFile(listener.signupAdapter.activity, listener.signupItem.notesUrl, FileSystemHelper.getFileExtension(listener.signupItem.notesUrl));
            // Nothing is opened or downloaded when no local file can be resolved or the notes URL
            // is empty.
            if (docFile != null && !TextUtils.isEmpty(listener.signupItem.notesUrl)) {
                if (docFile.exists() && docFile.length() > 0) {
                    FileSystemHelper.openFile(docFile.getAbsolutePath(), fileType, listener.signupAdapter.activity);
                } else {
                    // The task gets the URL first and the target path second, and carries the same
                    // type code that openFile would have received.
                    listener.signupAdapter.activity.new FileLoaderAsyncTask(fileType).execute(listener.signupItem.notesUrl, docFile.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void onDenied() {

    }
}
