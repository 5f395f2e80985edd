/*
 * Carries out the action picked from a member's options menu in TeamDetailFragment. It dismisses
 * the menu, then compares the chosen label, ignoring case, against each action string in turn and
 * runs the first match; a label that matches none does nothing. Most actions hand the member to a
 * fragment method, while calling, contacts, invites, images, volunteer hours and adding a parent
 * are handled here directly. Adding a parent checks privilege 8192 and admin status, and other
 * viewers get a notice whose button goes through AddParentConfirmListener to the same screen.
 */
package com.brirorix.instateam.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.ui.phone.MemberVolunteerHoursActivity;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.UiUtils;

class MemberOptionsListener implements DialogInterface.OnClickListener {
    final TeamDetailFragment fragment;
    /**
     * items must be the array shown in the menu, so the clicked index gives the label. Member and
     * position are the row the menu was opened for.
     */
    final String[] items;
    final Resources resources;
    final Person member;
    final int position;

    MemberOptionsListener(TeamDetailFragment fragment, String[] items, Resources resources, Person member, int position) {
        this.fragment = fragment;
        this.items = items;
        this.resources = resources;
        this.member = member;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        dialog.dismiss();
        // Because matching is by text, two resource strings with equal text would always resolve
        // to the earlier branch.
        if (items[item].equalsIgnoreCase(resources.getString(R.string.delete_member))) {
            fragment.showDeleteDialog(member);
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.delete_multiple_member))) {
            fragment.showMemberListForDeletion(member.memberId);
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.members_details))) {
            // Coach is checked before other member, and anyone matching neither goes to the
            // general member details.
            if (member.isCoach()) {
                Logger.logMessage("TeamDetailFragment", "showMemberOptions()(): Coach");
                fragment.fragment.openCoachDetail(member, position);
            } else if (member.isOtherMember()) {
                Logger.logMessage("TeamDetailFragment", "showMemberOptions()(): Other member");
                fragment.fragment.openOtherMemberDetails(member, position);
            } else {
                Logger.logMessage("TeamDetailFragment", "showMemberOptions()(): View member details");
                fragment.fragment.openMemberDetails(member, position);
            }
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.block_messaging))) {
            fragment.showBlockMemberDialog(member.accountId, member.getFullName());
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.unblock_messaging))) {
            fragment.refreshTeamData(member.accountId, member.getFullName());
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.send_msg))) {
            fragment.sendMemberMessage(member);
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.call_member))) {
            Logger.logMessage("TeamDetailFragment", "call member icon clicked");
            // Calls the primary phone if it has text, otherwise the secondary; with both empty,
            // nothing happens. Example: an empty phone and a set secondaryPhone dials
            // secondaryPhone.
            if (!TextUtils.isEmpty(member.phone)) {
                CallHelper.requestCall(member.phone, fragment.getActivity());
            } else if (!TextUtils.isEmpty(member.secondaryPhone)) {
                CallHelper.requestCall(member.secondaryPhone, fragment.getActivity());
            }
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.call_guardian))) {
            // Same fallback for the guardian: primaryEmgncyNmbr first, then emergencyNumber, and
            // nothing if both are empty.
            if (!TextUtils.isEmpty(member.primaryEmgncyNmbr)) {
                CallHelper.requestCall(member.primaryEmgncyNmbr, fragment.getActivity());
            } else if (!TextUtils.isEmpty(member.emergencyNumber)) {
                CallHelper.requestCall(member.emergencyNumber, fragment.getActivity());
            }
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.view_parent_info))) {
            fragment.viewParentInformation(member);
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.add_to_contact))) {
            // Only the two phone numbers and two emails are put in the bundle, each under a fixed
            // string key.
            Bundle bundle = new Bundle();
            bundle.putString("phone", member.phone);
            bundle.putString("secondaryPhone", member.secondaryPhone);
            bundle.putString("primaryEmail", member.primaryEmail);
            bundle.putString("secondaryEmail", member.secondaryEmail);
            UiUtils.insertContact(bundle, fragment.getActivity());
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.invite_member))) {
            Logger.logMessage("TeamDetailFragment", "invite member icon clicked");
            String email;
            // Falls back to the secondary email whenever EmailUtils reports the primary as empty,
            // even if the secondary is empty too.
            if (!EmailUtils.isEmpty(member.primaryEmail)) {
                email = member.primaryEmail;
            } else {
                email = member.secondaryEmail;
            }
            // The fragment's shared dialog is dismissed first, then replaced. The null check after
            // creation covers createInviteDialog returning null, which leaves the field null and
            // nothing shown.
            if (fragment.dialog != null) {
                fragment.dialog.dismiss();
            }
            fragment.dialog = ShareUtil.createInviteDialog(fragment.getActivity(),
                    fragment.teamName, fragment.teamCode, fragment.teamId, fragment.teamDescription, email);
            if (fragment.dialog != null) {
                fragment.dialog.setCanceledOnTouchOutside(true);
                fragment.dialog.show();
            }
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.view_image))) {
            UiUtils.showFullImageScreen(fragment.getActivity(), member.bigImage);
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.add_child))) {
            fragment.openUnLinkedPlayerList(member);
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.view_dues_and_payments))) {
            fragment.showDuesAndPayments(member);
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.activate_member))) {
            fragment.showActivateMemberDialog(member);
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.team_track_items))) {
            fragment.showTrackItems(member);
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.leave_team))) {
            fragment.leaveTeam();
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
            // Member SMS is sent only when the licence check allows the teamSendSms feature for
            // the team id held by fragment.fragment.
            if (LicenceManager.checkFeatureAvailable(fragment.getActivity(),
                    "teamSendSms", fragment.fragment.teamId)) {
                fragment.sendMemberSMS(member.memberId);
            }
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.volunteer_hours))) {
            Logger.logMessage("TeamDetailFragment", "volunteer hours clicked");
            Intent intent = new Intent(fragment.getActivity(), MemberVolunteerHoursActivity.class);
            intent.putExtra("MemberVolunteerHoursActivity#TEAM_ID", fragment.teamId);
            intent.putExtra("MemberVolunteerHoursActivity#MEMBER_ID", member.memberId);
            // CAN_EDIT is true only with privilege 8192; admin status alone does not set it here.
            intent.putExtra("MemberVolunteerHoursActivity#CAN_EDIT", Person.hasPrivilege(fragment.privileges, 8192));
            fragment.startActivity(intent);
        } else if (items[item].equalsIgnoreCase(resources.getString(R.string.add_parent))) {
            Logger.logMessage("TeamDetailFragment", "showMemberOptions()(): Add parent");
            // Only viewers with neither privilege 8192 nor admin rights see the notice first.
            // Everyone else opens the non-registered parent screen at once.
            if (!Person.hasPrivilege(fragment.privileges, 8192)
                    && !fragment.isAdmin) {
                ((BaseActivity) fragment.getActivity()).showAlertDialog(((BaseActivity) fragment.getActivity()).createAlertDialogBuilder()
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.add_parent_click_msg_for_non_admin_parent)
                        .setPositiveButton(R.string.ok, new AddParentConfirmListener(this))
                );
            } else {
                fragment.openNonRegParentDetails(member);
            }
        }
    }
}
