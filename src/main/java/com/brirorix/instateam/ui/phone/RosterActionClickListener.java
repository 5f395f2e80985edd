/*
 * Performs the action picked from a roster member's menu built by RosterItemClickListener,
 * matching the label case-insensitively against string resources. The person comes from the item
 * listener's entry, and every call, image and SMS step uses the adapter owner's activity as its
 * context. A label that matches none of the five resources only closes the dialog.
 */
package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.UiUtils;

class RosterActionClickListener implements DialogInterface.OnClickListener {

    final RosterItemClickListener itemListener;
    final String[] items;
    final Resources resources;

    RosterActionClickListener(RosterItemClickListener itemListener, String[] items, Resources resources) {
        this.itemListener = itemListener;
        this.items = items;
        this.resources = resources;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if(items[which].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            // Messages address the person by id; SMS below uses memberId.
            itemListener.adapter.owner.sendMessageToMembers(itemListener.entry.person.id);
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
            // SMS also needs the "teamSendSms" feature for the activity's team; if it is not
            // available, the pick does nothing.
            if(LicenceManager.checkFeatureAvailable(itemListener.adapter.owner.activity, "teamSendSms", itemListener.adapter.owner.activity.teamId)) {
                itemListener.adapter.owner.launchSmsToMember(itemListener.entry.person.memberId);
            }
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(itemListener.adapter.owner.activity, itemListener.entry.person.bigImage);
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.call_member))) {
            // The member's own phone is tried first, then the secondary phone; with neither set,
            // nothing is called.
            if(!TextUtils.isEmpty(itemListener.entry.person.phone)) {
                CallHelper.requestCall(itemListener.entry.person.phone, itemListener.adapter.owner.activity);
            } else if(!TextUtils.isEmpty(itemListener.entry.person.secondaryPhone)) {
                CallHelper.requestCall(itemListener.entry.person.secondaryPhone, itemListener.adapter.owner.activity);
            }
        } else if(items[which].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
            // Guardian calls use primaryEmgncyNmbr, falling back to emergencyNumber.
            if(!TextUtils.isEmpty(itemListener.entry.person.primaryEmgncyNmbr)) {
                CallHelper.requestCall(itemListener.entry.person.primaryEmgncyNmbr, itemListener.adapter.owner.activity);
            } else if(!TextUtils.isEmpty(itemListener.entry.person.emergencyNumber)) {
                CallHelper.requestCall(itemListener.entry.person.emergencyNumber, itemListener.adapter.owner.activity);
            }
        }
    }
}
