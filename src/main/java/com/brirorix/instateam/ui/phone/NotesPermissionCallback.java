/*
 * Opens a sign-up item's notes once storage permission is granted. The type code of the notes URL
 * decides whether it is shown as an image straight from the URL or handled as a local file. A
 * missing or empty local copy is fetched with the activity's FileLoaderTask; an existing one is
 * opened with the same type code.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;

class NotesPermissionCallback implements BaseActivity.PermissionCallback {

    final NotesClickListener listener;

    NotesPermissionCallback(NotesClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGranted() {
        byte fileType = FileSystemHelper.getFileTypeCode(listener.signupItem.notesUrl);
        // type 8 is shown directly as an image
        if(fileType == 8) {
            UiUtils.showFullImageScreen(TeamSignupItemListActivity.currentActivity, listener.signupItem.notesUrl);
        } else {
            TeamSignupItemListActivity currentActivity = TeamSignupItemListActivity.currentActivity;
            String notesUrl = listener.signupItem.notesUrl;
            File destFile = FileSystemHelper.getDocFile(currentActivity, notesUrl,
                    FileSystemHelper.getFileExtension(notesUrl));
            // Nothing is done when no local file can be made or the URL is empty.
            if (destFile != null && !TextUtils.isEmpty(listener.signupItem.notesUrl)) {
                // A zero-length file counts as not downloaded, so it is fetched again rather than
                // opened.
                if (!destFile.exists() || destFile.length() <= 0) {
                    TeamSignupItemListActivity.currentActivity.new FileLoaderTask(fileType)
                            .execute(listener.signupItem.notesUrl, destFile.getAbsolutePath());
                } else {
                    FileSystemHelper.openFile(destFile.getAbsolutePath(), fileType, TeamSignupItemListActivity.currentActivity);
                }
            }
        }
    }

    @Override
    public void onDenied() {

    }
}
