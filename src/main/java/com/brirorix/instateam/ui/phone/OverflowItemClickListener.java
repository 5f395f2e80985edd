/*
 * Runs the action behind a tapped overflow menu entry for one person. The tapped label's text, not
 * its position, is matched against the localized action strings. It then opens messaging, the full
 * image, a phone call or SMS selection on the owning activity. Member and guardian calls use the
 * primary number and fall back to the secondary one; when both are empty, nothing is called.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

/**
 * Overflow Menu's inner class listener
 */
class OverflowItemClickListener implements DialogInterface.OnClickListener {
    final OverflowMenuClickListener listener;
    /**
     * The same array that was passed to setItems, so which indexes it directly.
     */
    final String[] labels;
    final Resources resources;

    OverflowItemClickListener(OverflowMenuClickListener listener, String[] labels, Resources resources) {
        this.listener = listener;
        this.labels = labels;
        this.resources = resources;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The menu closes for every choice, including a label that matches no action.
        dialog.dismiss();

        // The comparison ignores case against freshly loaded strings, so the order that
        // getPersonOptions built does not affect which action runs.
        if (labels[which].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            listener.adapter.activity.openSendMessage(listener.person.id);
        } else if (labels[which].equalsIgnoreCase(resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(listener.adapter.activity, listener.person.bigImage);
        } else if (labels[which].equalsIgnoreCase(resources.getString(R.string.call_member))) {
            if (!TextUtils.isEmpty(listener.person.phone)) {
                CallHelper.requestCall(listener.person.phone, listener.adapter.activity);
            } else if (!TextUtils.isEmpty(listener.person.secondaryPhone)) {
                CallHelper.requestCall(listener.person.secondaryPhone, listener.adapter.activity);
            }
        } else if (labels[which].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
            if (!TextUtils.isEmpty(listener.person.primaryEmgncyNmbr)) {
                CallHelper.requestCall(listener.person.primaryEmgncyNmbr, listener.adapter.activity);
            } else if (!TextUtils.isEmpty(listener.person.emergencyNumber)) {
                CallHelper.requestCall(listener.person.emergencyNumber, listener.adapter.activity);
            }
        } else if (labels[which].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
            // SMS selection opens only when LicenceManager reports teamSendSms available for the
            // schedule's team; otherwise the tap does nothing further here.
            if (LicenceManager.checkFeatureAvailable(listener.adapter.activity, "teamSendSms", listener.adapter.activity.schedule.teamId)) {
                listener.adapter.activity.openSmsSelection(listener.person.memberId);
            }
        }
    }
}
