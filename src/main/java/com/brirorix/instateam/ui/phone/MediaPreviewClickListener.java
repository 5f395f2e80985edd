/*
 * Handles a tap on one thumbnail row built by PersonActivity.renderHorizontalView.
 * loadMemberDetails sets type 1 on image entries and type 3 on file entries. Type 3 goes through
 * the storage permission check and then MediaPreviewCallback. Type 1 opens the full-size image
 * from preview.big, and any other type does nothing.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.MemberMediaPreview;
import com.brirorix.instateam.util.UiUtils;

class MediaPreviewClickListener implements View.OnClickListener
{

    final PersonActivity activity;
    final MemberMediaPreview preview;

    MediaPreviewClickListener(PersonActivity activity, MemberMediaPreview preview)
    {
        this.activity = activity;
        this.preview = preview;
    }

    @Override
    public void onClick(View v)
    {
        if(preview.type == 3) {
            activity.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new MediaPreviewCallback(this));

        } else
        if(preview.type == 1) {
            UiUtils.showFullImageScreen(activity, preview.big);
        }

    }
}
