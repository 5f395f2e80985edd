package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Schedule;

import java.io.File;

/**
 * Tapping an attachment opens it, downloading it first if needed, after the storage permission
 * check.
 */
class AttachmentClickListener implements View.OnClickListener {
	
	AttachmentClickListener(ViewScheduleActivity.ScheduleAdapter adapter, File file, Schedule sch, ImageView imageView, ProgressBar progressBar, byte fileType) {
		this.adapter = adapter;
		this.file = file;
		this.schedule = sch;
		this.imageView = imageView;
		this.progressBar = progressBar;
		this.fileType = fileType;
	}
	
	final ViewScheduleActivity.ScheduleAdapter adapter;
	final File file;
	final Schedule schedule;
	final ImageView imageView;
	final ProgressBar progressBar;
	final byte fileType;

	@Override
	public void onClick(View v) {
		// Needs both a target file and a non-empty notesAttachmentUrl; otherwise the tap does
		// nothing.
		boolean fileAvailable = file != null && !TextUtils.isEmpty(this.schedule.notesAttachmentUrl);
		if (fileAvailable) {
			// The download or open happens in AttachmentPermissionCallback.onGranted2.
			adapter.activity.checkPermissionAndRun(
					R.string.permission_for_storage,
					R.string.need_to_allow_access_to_storage,
					R.string.permission_toast_for_storage,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					new AttachmentPermissionCallback(this));
		}
	}
}
