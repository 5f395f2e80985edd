/*
 * Carries out the action picked from a sign-up row's member menu, which MemberMenuClickListener
 * builds on its sign-up path. The picked label is compared case-insensitively with string
 * resources, and the person is read from the menu's row. Calls, the image view and the SMS check
 * use the static TeamSignupItemListActivity.currentActivity as their context.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

class MemberActionClickListener implements DialogInterface.OnClickListener {

    final MemberMenuClickListener menu;
    /**
     * The labels given to the dialog; items[which] must match the position the user tapped.
     */
    final String[] items;
    final Resources resources;

    MemberActionClickListener(MemberMenuClickListener menu, String[] items, Resources resources) {
        this.menu = menu;
        this.items = items;
        this.resources = resources;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if(items[which].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            // Messages are addressed by the person's accountId, while SMS below uses memberId.
            menu.adapter.fragment.openSendMessage(menu.row.person.accountId);
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.view_image))) {
            // The static currentActivity serves as the context here, not the adapter's owner.
            UiUtils.showFullImageScreen(TeamSignupItemListActivity.currentActivity, menu.row.person.bigImage);
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.call_member))) {
            // The member's own phone wins; the secondary phone is tried only when it is empty, and
            // with neither set nothing is called.
            if(!TextUtils.isEmpty(menu.row.person.phone)) {
                CallHelper.requestCall(menu.row.person.phone, TeamSignupItemListActivity.currentActivity);
            } else if(!TextUtils.isEmpty(menu.row.person.secondaryPhone)) {
                CallHelper.requestCall(menu.row.person.secondaryPhone, TeamSignupItemListActivity.currentActivity);
            }
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
            // The guardian branch uses the same fallback: primaryEmgncyNmbr first, then
            // emergencyNumber.
            if(!TextUtils.isEmpty(menu.row.person.primaryEmgncyNmbr)) {
                CallHelper.requestCall(menu.row.person.primaryEmgncyNmbr, TeamSignupItemListActivity.currentActivity);
            } else if(!TextUtils.isEmpty(menu.row.person.emergencyNumber)) {
                CallHelper.requestCall(menu.row.person.emergencyNumber, TeamSignupItemListActivity.currentActivity);
            }
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
            // SMS runs only when "teamSendSms" is available for currentActivity's team.
            if(LicenceManager.checkFeatureAvailable(TeamSignupItemListActivity.currentActivity, "teamSendSms", TeamSignupItemListActivity.currentActivity.teamId)) {
                menu.adapter.fragment.openSmsSelection(menu.row.person.memberId);
            }
        }
    }
}
