/*
 * Acts on the choice made in a member's overflow menu by matching the tapped label,
 * case-insensitively, against the same string resources the fragment used to build the list. It
 * then opens messaging, the full-size image, a phone call or SMS selection for that person.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

class MemberMenuItemClickListener implements DialogInterface.OnClickListener {
    final String[] items;
    final Resources resources;
    final MemberMenuClickListener menuListener;

    MemberMenuItemClickListener(MemberMenuClickListener listener, String[] items, Resources resources) {
        menuListener = listener;
        this.items = items;
        this.resources = resources;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The menu is closed before any action, so a choice that ends up doing nothing still
        // dismisses it.
        dialog.dismiss();
        if (items[which].equalsIgnoreCase(this.resources.getString(R.string.send_msg))) {
            menuListener.adapter.fragment.openSendMessage(menuListener.person.id);
        } else if (items[which].equalsIgnoreCase(this.resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(menuListener.adapter.fragment.fragment.getActivity(), menuListener.person.bigImage);
        } else if (items[which].equalsIgnoreCase(this.resources.getString(R.string.call_member))) {
            // The member's own phone wins over the secondary one; with both empty the tap does
            // nothing.
            if (!TextUtils.isEmpty(menuListener.person.phone)) {
                CallHelper.requestCall(menuListener.person.phone, menuListener.adapter.fragment.fragment.getActivity());
            } else if (!TextUtils.isEmpty(menuListener.person.secondaryPhone)) {
                CallHelper.requestCall(menuListener.person.secondaryPhone, menuListener.adapter.fragment.fragment.getActivity());
            }
        } else if (items[which].equalsIgnoreCase(this.resources.getString(R.string.call_guardian))) {
            // Same preference order for the guardian: primaryEmgncyNmbr first, then
            // emergencyNumber.
            if (!TextUtils.isEmpty(menuListener.person.primaryEmgncyNmbr)) {
                CallHelper.requestCall(menuListener.person.primaryEmgncyNmbr, menuListener.adapter.fragment.fragment.getActivity());
            } else if (!TextUtils.isEmpty(menuListener.person.emergencyNumber)) {
                CallHelper.requestCall(menuListener.person.emergencyNumber, menuListener.adapter.fragment.fragment.getActivity());
            }
        } else if (items[which].equalsIgnoreCase(this.resources.getString(R.string.send_sms)) && LicenceManager.checkFeatureAvailable(menuListener.adapter.fragment.fragment.getActivity(), "teamSendSms", menuListener.adapter.fragment.fragment.teamId)) {
            menuListener.adapter.fragment.openSmsSelection(menuListener.person.memberId);
        }
    }
}
