/*
 * Starts the notes-file flow for a sign-up row by asking the adapter's owner activity for external
 * storage write access. NotesStoragePermissionCallback then does the file work, using the file
 * type stored here.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.view.View;

import com.brirorix.instateam.R;

class NotesStorageClickListener implements View.OnClickListener {

    final TeamSignupItemListActivity.SignupAdapter adapter;
    final TeamSignupItemListActivity.SignupRow row;
    /**
     * Type code chosen by whoever builds the listener; the callback passes it to the download task
     * or to the file opener.
     */
    final byte fileType;

    NotesStorageClickListener(TeamSignupItemListActivity.SignupAdapter adapter, TeamSignupItemListActivity.SignupRow row, byte fileType) {
        this.adapter = adapter;
        this.row = row;
        this.fileType = fileType;
    }

    @Override
    public void onClick(View v) {
        // All file work lives in the callback's onGranted. This click itself only asks for the
        // permission.
        adapter.owner.checkPermissionAndRun(R.string.permission_for_storage,
                R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new NotesStoragePermissionCallback(NotesStorageClickListener.this));
    }
}
