package com.brirorix.instateam.ui.phone;

import android.text.TextUtils;

import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.FileSystemHelper;

import java.io.File;

class AttachmentPermissionCallback implements BaseActivity.PermissionCallback {
    final AttachmentDownloadClickListener listener;

    AttachmentPermissionCallback(AttachmentDownloadClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGranted2() {
        byte type = FileSystemHelper.getFileTypeCode(this.listener.row.teamItem.attachment.url);
        File url = FileSystemHelper.getDocFile2(this.listener.adapter.activity,this.listener.row.teamItem.attachment.url,FileSystemHelper.getFileExtension(this.listener.row.teamItem.attachment.url));
        if(url != null && !TextUtils.isEmpty(this.listener.row.teamItem.attachment.url)) {
            // A missing or zero-length local copy is fetched again to the same path; an existing
            // non-empty copy is opened directly.
            if(url.exists() && url.length() > 0L) {
                FileSystemHelper.openFile2(url.getAbsolutePath(),type,this.listener.adapter.activity);
            } else {
                this.listener.adapter.activity.new DownloadFileTask(type).execute(new String[]{this.listener.row.teamItem.attachment.url,url.getAbsolutePath()});
            }
        }

    }

    @Override
    public void onDenied2() {
    }
}
