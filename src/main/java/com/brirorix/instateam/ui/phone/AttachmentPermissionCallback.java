/*
 * Opens an attachment that is already on disk, or starts downloading it, once storage permission
 * has been granted. onGranted picks one of three paths from which constructor built the callback,
 * and, for the click-listener path, from whether that listener holds a schedule adapter. Each path
 * turns the attachment URL into a local file. A file that exists with a length above zero is
 * opened, and anything else is downloaded to that file's path. The live message and schedule paths
 * share a per-activity set of URLs that are currently downloading.
 */
package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;

/**
 * Runs after storage permission is granted. It opens an attachment already on disk or starts its
 * download.
 *
 * Serves three callers: a live event message and a schedule's notes attachment (both through
 * AttachmentClickListener, told apart by which adapter it holds) and a purchased item's
 * attachment (AttachmentDownloadClickListener, in downloadListener). Denial does nothing.
 */
class AttachmentPermissionCallback implements BaseActivity.PermissionCallback {
    /**
     * Exactly one of listener and downloadListener is non-null, depending on the constructor used;
     * onGranted tests downloadListener first.
     */
    final AttachmentClickListener listener;
    final AttachmentDownloadClickListener downloadListener;

    AttachmentPermissionCallback(AttachmentClickListener attachmentClickListener) {
        this.listener = attachmentClickListener;
        this.downloadListener = null;
    }

    AttachmentPermissionCallback(AttachmentDownloadClickListener listener) {
        this.listener = null;
        this.downloadListener = listener;
    }

    /**
     * The branch order matters, because listener is null whenever downloadListener is set. A
     * listener without a schedule adapter is treated as a live event message.
     */
    @Override
    public void onGranted() {
        if (downloadListener != null) {
            onPurchasedItemGranted();
        } else if (listener.scheduleAdapter != null) {
            onScheduleGranted();
        } else {
            onLiveEventMessageGranted();
        }
    }

    public void onLiveEventMessageGranted() {
        LiveEventDetailActivity instance = LiveEventDetailActivity.sInstance;
        // Reads the activity from the static LiveEventDetailActivity.sInstance. The local file is
        // resolved before the URL is checked for emptiness, so getDocFile also receives empty
        // URLs.
        File docFile = FileSystemHelper.getDocFile(instance, listener.message.attachment.url, FileSystemHelper.getFileExtension(listener.message.attachment.url));
        if (docFile != null && !TextUtils.isEmpty(listener.message.attachment.url)) {
            // An existing file of zero length counts as not downloaded and goes to the download
            // branch.
            if (docFile.exists() && docFile.length() > 0) {
                LiveEventDetailActivity.sInstance.loadImage(LiveEventDetailActivity.sInstance, listener.imageView, LiveEventDetailActivity.sInstance.getImageLoader(), null, LiveEventDetailActivity.sInstance.getDisplayOptions(false), listener.message.attachment.url, false);
                // The type code comes from the one captured by the click listener, not from the
                // URL.
                FileSystemHelper.openFile(docFile.getAbsolutePath(), listener.typeCode, LiveEventDetailActivity.sInstance);
            } else if (!listener.liveAdapter.activity.mDownloadingUrls.contains(listener.message.attachment.url)) {
                // The URL is added to mDownloadingUrls before the task starts. A second tap on the
                // same attachment then finds it in the set and starts no second task.
                listener.liveAdapter.activity.mDownloadingUrls.add(listener.message.attachment.url);
                listener.imageView.setTag(listener.message.attachment.url);
                new LiveEventDetailActivity.FileLoaderTask(listener.imageView, listener.progressBar, listener.typeCode).execute(new String[]{listener.message.attachment.url, docFile.getAbsolutePath()});
            }
        }
    }

    private void onPurchasedItemGranted() {
        // Unlike the live message path, the type code here is derived from the attachment URL
        // itself.
        byte type = FileSystemHelper.getFileTypeCode(this.downloadListener.row.teamItem.attachment.url);
        File url = FileSystemHelper.getDocFile(this.downloadListener.adapter.activity,this.downloadListener.row.teamItem.attachment.url,FileSystemHelper.getFileExtension(this.downloadListener.row.teamItem.attachment.url));
        if(url != null && !TextUtils.isEmpty(this.downloadListener.row.teamItem.attachment.url)) {
            if(url.exists() && url.length() > 0L) {
                FileSystemHelper.openFile(url.getAbsolutePath(),type,this.downloadListener.adapter.activity);
            } else {
                // No in-progress URL set is checked on this path before the FileLoaderTask is
                // created on the adapter's activity.
                this.downloadListener.adapter.activity.new FileLoaderTask(type).execute(new String[]{this.downloadListener.row.teamItem.attachment.url,url.getAbsolutePath()});
            }
        }

    }

	private void onScheduleGranted() {
		// Downloads when the file is absent or empty. Otherwise the else branch loads the preview
		// image and opens the local file.
		if (!listener.file.exists() || listener.file.length() <= 0) {
			// downloadingUrls allows one download per URL, so repeated taps while it runs
			// are ignored.
			if (listener.scheduleAdapter.activity.downloadingUrls.contains(listener.schedule.notesAttachmentUrl)) {
				// already running for same URL
				return;
			}
			// The URL is recorded before the task is created, so the contains check above stops a
			// parallel download for the same URL.
			listener.scheduleAdapter.activity.downloadingUrls.add(listener.schedule.notesAttachmentUrl);
			listener.imageView.setTag(listener.schedule.notesAttachmentUrl);
			new ViewScheduleActivity.AttachmentDownloadTask(listener.imageView, listener.progressBar, listener.fileType, true, listener.file.getAbsolutePath()).execute(listener.schedule.notesAttachmentUrl);
		}
		else {
			// The preview is loaded with ViewScheduleActivity.instance as context, and the same
			// static instance is passed to openFile.
			listener.scheduleAdapter.activity.loadImage(ViewScheduleActivity.instance, listener.imageView, listener.scheduleAdapter.activity.getImageLoader(), listener.progressBar, listener.scheduleAdapter.activity.getDisplayOptions(false, true, false), listener.schedule.notesAttachmentUrl, false);
			FileSystemHelper.openFile(listener.file.getAbsolutePath(), listener.fileType, ViewScheduleActivity.instance);
		}
	}

	@Override
	public void onDenied() {
	}
}
