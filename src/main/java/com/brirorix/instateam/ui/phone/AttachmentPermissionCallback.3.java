package com.brirorix.instateam.ui.phone;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;

/**
 * Storage permission callback. Denial does nothing.
 */
class AttachmentPermissionCallback implements BaseActivity.PermissionCallback {
	
	AttachmentPermissionCallback(AttachmentClickListener listener) {
		this.listener = listener;
	}
	
	final AttachmentClickListener listener;

	@Override
	public void onGranted2() {
		// A missing or zero-length file counts as not yet downloaded.
		if (!listener.file.exists() || listener.file.length() <= 0) {
			// pendingAttachmentUrls allows one download per URL, so repeated taps while it runs
			// are ignored.
			if (listener.adapter.activity.pendingAttachmentUrls.contains(listener.schedule.notesAttachmentUrl)) {
				// already running for same URL
				return;
			}
			listener.adapter.activity.pendingAttachmentUrls.add(listener.schedule.notesAttachmentUrl);
			listener.imageView.setTag(listener.schedule.notesAttachmentUrl);
			new ViewScheduleActivity.AttachmentDownloadTask(listener.imageView, listener.progressBar, listener.fileType, true, listener.file.getAbsolutePath()).execute(listener.schedule.notesAttachmentUrl);
		}
		else {
			// The file is already present, so the image is loaded and the file is opened directly
			// without downloading.
			listener.adapter.activity.loadImage(ViewScheduleActivity.instance, listener.imageView, listener.adapter.activity.getImageLoader(), listener.progressBar, listener.adapter.activity.getDisplayOptions(false, true, false), listener.schedule.notesAttachmentUrl, false);
			FileSystemHelper.openFile2(listener.file.getAbsolutePath(), listener.fileType, ViewScheduleActivity.instance);
		}
	}

	@Override
	public void onDenied2() {
	}
}
