/*
 * Runs once storage permission is granted for an attachment row. It finds the local file for the
 * attachment URL and opens it when a non-empty copy exists; otherwise it starts a download into
 * that path. Denial does nothing.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;

/**
 * Actions taken once the user grants storage permission: open the attachment
 * if it is already downloaded, otherwise download it.
 */
class StorageAttachmentCallback implements BaseActivity.PermissionCallback {

	final StorageAttachmentClickListener listener;

	StorageAttachmentCallback(StorageAttachmentClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onGranted() {
		byte fileType = FileSystemHelper.getFileTypeCode(listener.row.teamItem.attachment.url);
		File file = FileSystemHelper.getDocFile(listener.owner.activity, listener.row.teamItem.attachment.url, FileSystemHelper.getFileExtension(listener.row.teamItem.attachment.url));
		// Stops when no local file could be resolved or the row has no URL.
		if ((file == null) || TextUtils.isEmpty(listener.row.teamItem.attachment.url)) return;
		// A zero-length file counts as not downloaded, so it is fetched again.
		if (file.exists() && file.length() > 0) {
			FileSystemHelper.openFile(file.getAbsolutePath(), fileType, listener.owner.activity);
		} else {
			listener.owner.activity.new FileLoaderTask(fileType).execute(listener.row.teamItem.attachment.url, file.getAbsolutePath());
		}
	}

	@Override
	public void onDenied() {

	}
}
