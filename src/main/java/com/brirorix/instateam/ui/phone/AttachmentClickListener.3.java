package com.brirorix.instateam.ui.phone;

import android.view.View;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.TeamTrackItem;

/**
 * Tapping a row's attachment icon asks for storage permission first. The download or open only
 * runs after the permission is granted.
 */
class AttachmentClickListener implements View.OnClickListener {

    final TeamTrackingItemListActivity.TrackItemListAdapter adapter;
    final TeamTrackItem item;

    AttachmentClickListener(TeamTrackingItemListActivity.TrackItemListAdapter adapter
                                    , TeamTrackItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.activity.checkPermissionAndRun(R.string.permission_for_storage
                , R.string.need_to_allow_access_to_storage
                , R.string.permission_toast_for_storage
                , "android.permission.WRITE_EXTERNAL_STORAGE"
                , new AttachmentDownloadCallback(this));
    }
}
