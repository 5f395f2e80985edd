/*
 * Handles a tap on an attachment row by asking the adapter's activity to check storage write
 * permission before it runs a callback.
 */
package com.brirorix.instateam.ui.phone;

import android.view.View;

import com.brirorix.instateam.R;

class AttachmentDownloadClickListener implements View.OnClickListener {
    final PurchasedItemDetailActivity.PaymentAdapter adapter;
    final PurchasedItemDetailActivity.ListRow row;

    AttachmentDownloadClickListener(PurchasedItemDetailActivity.PaymentAdapter adapter,PurchasedItemDetailActivity.ListRow row) {
        this.adapter = adapter;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        // The callback is built with this listener, so it can reach both the adapter and the row.
        this.adapter.activity.checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, "android.permission.WRITE_EXTERNAL_STORAGE", new AttachmentPermissionCallback(this));
    }
}
