package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.LiveMessage;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.model.TeamTrackItem;

import java.io.File;

/**
 * Click on a message attachment. Storage permission is checked first, and the open-or-download
 * work runs in AttachmentPermissionCallback only once it is granted.
 *
 * One class for the attachment taps of several screens; the constructor used sets only the
 * fields of its screen, and onClick acts for the screen whose adapter is set:
 * - a live event message (liveAdapter, message, typeCode) and a schedule's notes attachment
 *   (scheduleAdapter, file, schedule, fileType) go through AttachmentPermissionCallback;
 * - a signup item (signupAdapter, signupItem) goes through AttachmentFileCallback;
 * - a tracking item (adapter, item) goes through AttachmentDownloadCallback.
 */
class AttachmentClickListener implements View.OnClickListener {
    LiveEventDetailActivity.MessageAdapter liveAdapter;
    LiveMessage message;
    ImageView imageView;
    /**
     * Passed through unchanged to openFile and to the loader task.
     */
    byte typeCode;
    ProgressBar progressBar;

    RegisterSignupItemsActivity.SignupItemsAdapter signupAdapter;
    SignupItem signupItem;

    TeamTrackingItemListActivity.TrackItemListAdapter adapter;
    TeamTrackItem item;

	ViewScheduleActivity.ScheduleAdapter scheduleAdapter;
	File file;
	Schedule schedule;
	byte fileType;

    AttachmentClickListener(LiveEventDetailActivity.MessageAdapter messageAdapter, LiveMessage msg, ImageView v, byte code, ProgressBar pb) {
        this.liveAdapter = messageAdapter;
        this.message = msg;
        this.imageView = v;
        this.typeCode = code;
        this.progressBar = pb;
    }

    /**
     * Click handler for an item's attachment. It acts only after WRITE_EXTERNAL_STORAGE is granted,
     * through AttachmentFileCallback.
     */
    AttachmentClickListener(RegisterSignupItemsActivity.SignupItemsAdapter adapter, SignupItem item) {
        this.signupAdapter = adapter;
        this.signupItem = item;
    }

    /**
     * Tapping a row's attachment icon asks for storage permission first. The download or open only
     * runs after the permission is granted.
     */
    AttachmentClickListener(TeamTrackingItemListActivity.TrackItemListAdapter adapter
                                    , TeamTrackItem item) {
        this.adapter = adapter;
        this.item = item;
    }

	/**
	 * Tapping an attachment opens it, downloading it first if needed, after the storage permission
	 * check.
	 */
	AttachmentClickListener(ViewScheduleActivity.ScheduleAdapter adapter, File file, Schedule sch, ImageView imageView, ProgressBar progressBar, byte fileType) {
		this.scheduleAdapter = adapter;
		this.file = file;
		this.schedule = sch;
		this.imageView = imageView;
		this.progressBar = progressBar;
		this.fileType = fileType;
	}

    public void onClick(View view) {
        if (scheduleAdapter != null) {
            onScheduleAttachmentClick(view);
        } else if (signupAdapter != null) {
            signupAdapter.activity.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new AttachmentFileCallback(this));
        } else if (adapter != null) {
            adapter.activity.checkPermissionAndRun(R.string.permission_for_storage
                    , R.string.need_to_allow_access_to_storage
                    , R.string.permission_toast_for_storage
                    , "android.permission.WRITE_EXTERNAL_STORAGE"
                    , new AttachmentDownloadCallback(this));
        } else {
            this.liveAdapter.activity.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new AttachmentPermissionCallback(this));
        }
    }

	private void onScheduleAttachmentClick(View v) {
		// Needs both a target file and a non-empty notesAttachmentUrl; otherwise the tap does
		// nothing.
		boolean fileAvailable = file != null && !TextUtils.isEmpty(this.schedule.notesAttachmentUrl);
		if (fileAvailable) {
			// The download or open happens in AttachmentPermissionCallback.onGranted.
			scheduleAdapter.activity.checkPermissionAndRun(
					R.string.permission_for_storage,
					R.string.need_to_allow_access_to_storage,
					R.string.permission_toast_for_storage,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					new AttachmentPermissionCallback(this));
		}
	}
}
