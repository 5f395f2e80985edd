package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.view.View;

import com.brirorix.instateam.R;

/**
 * Handle storage click icon.
 *
 */
class StorageAttachmentClickListener implements View.OnClickListener {

	/**
	 * Kept so the permission callback can reach the hosting activity and the clicked item.
	 */
	final TeamItemListActivity.TeamItemAdapter owner;

	final TeamItemListActivity.ListRow row;

	StorageAttachmentClickListener(TeamItemListActivity.TeamItemAdapter owner, TeamItemListActivity.ListRow row) {
		this.owner = owner;
		this.row = row;
	}

	@Override
	public void onClick(View v) {
		// Asks for write storage permission with rationale and toast strings. Once granted, the
		// callback opens or downloads this row's attachment.
		owner.activity.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new StorageAttachmentCallback(this));
	}
}
