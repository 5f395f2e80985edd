package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.LiveMessage;

/**
 * Click on a message attachment. Storage permission is checked first, and the open-or-download
 * work runs in AttachmentPermissionCallback only once it is granted.
 */
class AttachmentClickListener implements View.OnClickListener {
    final LiveEventDetailActivity.MessageAdapter adapter;
    final LiveMessage message;
    final ImageView imageView;
    /**
     * Passed through unchanged to openFile and to the loader task.
     */
    final byte typeCode;
    final ProgressBar progressBar;

    AttachmentClickListener(LiveEventDetailActivity.MessageAdapter messageAdapter, LiveMessage msg, ImageView v, byte code, ProgressBar pb) {
        this.adapter = messageAdapter;
        this.message = msg;
        this.imageView = v;
        this.typeCode = code;
        this.progressBar = pb;
    }

    public void onClick(View view) {
        this.adapter.activity.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, Manifest.permission.WRITE_EXTERNAL_STORAGE, new AttachmentPermissionCallback(this));
    }
}
