/*
 * Handles a tap on a pager page, choosing the action from the activity's media type: images open
 * full screen, files need storage permission first, video does nothing and any other type opens
 * the url in a web view.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.model.MemberMediaPreview;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;


class PreviewClickListener implements View.OnClickListener {
    final MemberMediaPreviewActivity.PreviewPagerAdapter adapter;
    final MemberMediaPreview preview;
    final ImageView imageView;

    PreviewClickListener(MemberMediaPreviewActivity.PreviewPagerAdapter adapter, MemberMediaPreview preview, ImageView imageView) {
        this.adapter = adapter;
        this.preview = preview;
        this.imageView = imageView;
    }

    @Override
    public void onClick(View v) {
        // Shows the big image, or the thumbnail when big is empty.
        if (adapter.activity.mediaType == 1) {
            UiUtils.showFullImageScreen(adapter.activity, !TextUtils.isEmpty(preview.big) ? preview.big : preview.thumb);
        } else if (adapter.activity.mediaType == 3) {
            final byte mediaType = FileSystemHelper.getFileTypeCode(preview.url);
            adapter.activity.checkPermissionAndRun(R.string.permission_for_storage,
                    R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, new StoragePermissionCallback(PreviewClickListener.this, mediaType));
        } else if (adapter.activity.mediaType != 2) {
            Intent intent = new Intent(adapter.activity, CustomWebViewActivity.class);
            String url = preview.url;
            // The url is passed on as it is; a null url
            // passes through as null.
            intent.putExtra("CustomWebviewFragment#web_url", url);
            intent.putExtra("CustomWebviewFragment#title", adapter.activity.getString(R.string.web_link));
            adapter.activity.startActivity(intent);
        }
    }
}
