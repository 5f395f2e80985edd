/*
 * Click handler for a signup row's notes file: each click asks the adapter's activity for write
 * access to external storage, passing the rationale, settings and toast string resources, and
 * hands over a NotesFileCallback that reads this listener's row, adapter and file type once access
 * is granted.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.view.View;

import com.brirorix.instateam.R;

class FileTypeClickListener implements View.OnClickListener {

    final byte fileType;
    final RegisterSignupItemsActivity.ListRow row;
    final RegisterSignupItemsActivity.SignupDetailAdapter adapter;

    FileTypeClickListener(final RegisterSignupItemsActivity.SignupDetailAdapter adapter, final RegisterSignupItemsActivity.ListRow row, final byte fileType) {
        this.adapter = adapter;
        this.row = row;
        this.fileType = fileType;
    }

    @Override
    public void onClick(View v) {

        adapter.activity.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new NotesFileCallback(this));

    }


}
