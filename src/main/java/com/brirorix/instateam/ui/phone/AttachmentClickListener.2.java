package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.SignupItem;

/**
 * Click handler for an item's attachment. It acts only after WRITE_EXTERNAL_STORAGE is granted,
 * through AttachmentFileCallback.
 */
class AttachmentClickListener implements View.OnClickListener {

    final RegisterSignupItemsActivity.SignupItemsAdapter adapter;
    final SignupItem item;

    AttachmentClickListener(RegisterSignupItemsActivity.SignupItemsAdapter adapter, SignupItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.activity.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new AttachmentFileCallback(this));
    }
}
