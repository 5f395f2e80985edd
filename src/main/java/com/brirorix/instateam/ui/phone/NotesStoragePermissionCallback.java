/*
 * Opens or downloads a sign-up row's notes file after storage permission is granted, using the
 * file type fixed by NotesStorageClickListener instead of reading it from the URL.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;

class NotesStoragePermissionCallback implements BaseActivity.PermissionCallback {

    final NotesStorageClickListener listener;

    NotesStoragePermissionCallback(NotesStorageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGranted() {
        TeamSignupItemListActivity currentActivity = TeamSignupItemListActivity.currentActivity;
        String notesUrl = listener.row.signupItem.notesUrl;
        File destFile = FileSystemHelper.getDocFile(currentActivity, notesUrl,
                FileSystemHelper.getFileExtension(notesUrl));
        if (destFile != null && !TextUtils.isEmpty(listener.row.signupItem.notesUrl)) {
            // An absent or zero-length local copy triggers a download into that path; any other
            // file opens directly.
            if (!destFile.exists() || destFile.length() <= 0) {
                // The task runs on the adapter's owner, while the path lookup and the file opener
                // use the static currentActivity.
                listener.adapter.owner.new FileLoaderTask(listener.fileType)
                        .execute(listener.row.signupItem.notesUrl, destFile.getAbsolutePath());
            } else {
                FileSystemHelper.openFile(destFile.getAbsolutePath(), listener.fileType, TeamSignupItemListActivity.currentActivity);
            }
        }
    }

    @Override
    public void onDenied() {

    }
}
