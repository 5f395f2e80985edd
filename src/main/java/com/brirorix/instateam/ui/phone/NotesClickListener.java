/*
 * Asks for write access to external storage when a sign-up item's notes control is tapped, then
 * lets NotesPermissionCallback open or download that item's notes file.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.SignupItem;

class NotesClickListener implements View.OnClickListener {

    /**
     * The item whose notesUrl the callback reads after permission is granted.
     */
    final SignupItem signupItem;

    NotesClickListener(TeamSignupItemListActivity.SignupItemAdapter adapter, SignupItem signupItem) {
        this.signupItem = signupItem;
    }

    @Override
    public void onClick(final View v) {
        // The check runs on the static currentActivity, not on the clicked view's context.
        TeamSignupItemListActivity.currentActivity.checkPermissionAndRun(R.string.permission_for_storage,
                R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new NotesPermissionCallback(NotesClickListener.this));
    }
}
