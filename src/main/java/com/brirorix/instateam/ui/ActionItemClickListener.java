/*
 * Handles a tap on one entry of a member's contact menu. The entry's label is compared with the
 * same resource strings used to build the menu, and each match calls back into the owning
 * TeamMsgFlagFragment: it opens the message screen, shows the full image, places a call or opens
 * SMS selection. The person acted on comes from the ActionMenuClickListener that built the dialog.
 */
package com.brirorix.instateam.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

/**
 * Holds the label array shown in the dialog, so the index passed to onClick selects the tapped
 * label directly.
 */
class ActionItemClickListener implements DialogInterface.OnClickListener {
    final String[] labels;
    final Resources resources;
    final ActionMenuClickListener menuListener;

    ActionItemClickListener(ActionMenuClickListener menuListener, String[] menuTitles, Resources resources) {
        this.menuListener = menuListener;
        this.labels = menuTitles;
        this.resources = resources;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        // The dialog is dismissed before dispatching, so it is already closed when the target
        // screen or the call request opens.
        dialog.dismiss();
        // handle click
        if (labels[item].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            // Each branch matches on text, not position, because the menu's contents vary by
            // member. The comparison ignores case. Send-message passes person.id, while SMS
            // selection later passes person.memberId.
            menuListener.fragment.openSendMessage(menuListener.person.id);

        } else if (labels[item].equalsIgnoreCase(resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(menuListener.fragment.currentFragment.getActivity(), menuListener.person.bigImage);

        } else if (labels[item].equalsIgnoreCase(resources.getString(R.string.call_member))) {
            // The primary phone wins; secondaryPhone is tried only when phone is empty. If both
            // are empty the tap does nothing, though getContactOptions only offers this entry when
            // at least one is set.
            if (!TextUtils.isEmpty(menuListener.person.phone)) {
                CallHelper.requestCall(menuListener.person.phone, menuListener.fragment.getActivity());
            } else if (!TextUtils.isEmpty(menuListener.person.secondaryPhone)) {
                CallHelper.requestCall(menuListener.person.secondaryPhone, menuListener.fragment.getActivity());
            }

        } else if (labels[item].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
            // Same fallback order for the guardian entry: primaryEmgncyNmbr first, then
            // emergencyNumber, otherwise nothing happens.
            if (!TextUtils.isEmpty(menuListener.person.primaryEmgncyNmbr)) {
                CallHelper.requestCall(menuListener.person.primaryEmgncyNmbr, menuListener.fragment.getActivity());
            } else if (!TextUtils.isEmpty(menuListener.person.emergencyNumber)) {
                CallHelper.requestCall(menuListener.person.emergencyNumber, menuListener.fragment.getActivity());
            }
        } else if (labels[item].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
            // SMS selection opens only when LicenceManager reports the "teamSendSms" feature for
            // this fragment's teamId; when it does not, this listener takes no further action.
            if (LicenceManager.checkFeatureAvailable(menuListener.fragment.getActivity(), "teamSendSms", menuListener.fragment.currentFragment.teamId)) {
                // redirect user to SMS sending screen
                menuListener.fragment.openSmsSelection(menuListener.person.memberId);
            }
        }
    }
}
