/*
 * Handles the choice made in the team-invite share dialog. Each option is identified by comparing
 * its label, ignoring case, with a string resource. The branches are email (after a contacts
 * permission check), SMS, Facebook invite, WhatsApp, the system share chooser, and a printable
 * invite web page. Each branch that launches something logs an analytics invite event tagged with
 * its channel. The fields hold the share data captured when the dialog was built, and
 * EmailPermissionCallback reads them as well.
 */
package com.brirorix.instateam.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.phone.FBInviteToJoinTeamActivity;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.ShareUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class ShareOptionListener implements DialogInterface.OnClickListener {
    final TeamListFragment teamListFragment;
    /**
     * These are the dialog's labels, in the same order as the item positions passed to onClick.
     */
    final CharSequence[] items;
    final Resources resources;
    final String senderName;
    final String teamName;
    final String teamCode;
    final String teamId;

    ShareOptionListener(TeamListFragment teamListFragment,
                        CharSequence[] items,
                        Resources resources,
                        String senderName,
                        String teamName,
                        String teamCode,
                        String teamId) {
        this.teamListFragment = teamListFragment;
        this.items = items;
        this.resources = resources;
        this.senderName = senderName;
        this.teamName = teamName;
        this.teamCode = teamCode;
        this.teamId = teamId;
    }

    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        // The dialog is closed before the chosen action runs.
        dialog.dismiss();
        // A label that matches none of the branches falls through with no action and no analytics
        // event.
        if (this.items[which].toString().equalsIgnoreCase(
                this.resources.getString(R.string.email))) {
            final BaseActivity activity = (BaseActivity) this.teamListFragment.getActivity();
            // The email share only runs after READ_CONTACTS is granted; EmailPermissionCallback
            // does the sharing and the event logging. A denial ends with just a log line.
            activity.checkPermissionAndRun(R.string.permission_for_contacts, R.string.need_to_allow_access_to_contacts,
                    R.string.permission_toast_for_contacts, Manifest.permission.READ_CONTACTS,
                    new EmailPermissionCallback(this));
        } else if (this.items[which].toString().equalsIgnoreCase(
                this.resources.getString(R.string.sms))) {
            // The SMS text uses only the download URL and the team code, not the sender name or
            // the team name.
            String msg = String.format(this.resources.getString(R.string.share_team_code_msg_sms), AppConfig.Urls.appDownloadUrl(), this.teamCode);
            ShareUtil.shareViaSms(this.teamListFragment.getActivity(), msg);

            AnalyticsEvents.logTeamJoinInvite(this.teamListFragment.getActivity(),
                    "invited_via_sms", this.teamName, this.teamCode);
        } else if (this.items[which].toString().equalsIgnoreCase(
                this.resources.getString(R.string.title_facebook))) {
            // The invite activity gets the team code, id and name as extras.
            Intent i = new Intent(this.teamListFragment.getActivity(), FBInviteToJoinTeamActivity.class);
            i.putExtra("FBInviteToJoinTeamActivity#TEAM_CODE", this.teamCode);
            String id = this.teamId;
            i.putExtra("FBInviteToJoinTeamActivity#TEAM_ID", id);
            i.putExtra("FBInviteToJoinTeamActivity#TEAM_NAME", this.teamName);
            this.teamListFragment.startActivity(i);

            AnalyticsEvents.logTeamJoinInvite(this.teamListFragment.getActivity(),
                    "invited_via_facebook", this.teamName, this.teamCode);
        } else if (this.items[which].toString().equalsIgnoreCase(
                this.resources.getString(R.string.whatsapp))) {
            // WhatsApp reuses the same admin invite text and footer as the email branch.
            String msg = String.format(this.resources.getString(R.string.share_team_code_msg_email_by_admin), this.senderName, AppConfig.Urls.appDownloadUrl(), this.teamName, this.teamCode);
            msg += "\n\n" + this.resources.getString(R.string.text_sent_from_android);
            Intent whatsAppIntent = new Intent();
            // setPackage limits this ACTION_SEND to that one package instead of offering a
            // chooser.
            whatsAppIntent.setPackage("com.whatsapp");
            whatsAppIntent.setAction(Intent.ACTION_SEND);
            whatsAppIntent.putExtra(Intent.EXTRA_TEXT, msg);
            whatsAppIntent.setType("text/plain");
            this.teamListFragment.startActivity(whatsAppIntent);

            AnalyticsEvents.logTeamJoinInvite(this.teamListFragment.getActivity(),
                    "invited_via_whatsapp", this.teamName, this.teamCode);
        } else if (this.items[which].toString().equalsIgnoreCase(
                this.resources.getString(R.string.see_all))) {
            String msg = String.format(this.resources.getString(R.string.share_team_code_msg_email_by_admin), this.senderName, AppConfig.Urls.appDownloadUrl(), this.teamName, this.teamCode);
            msg += "\n\n" + this.resources.getString(R.string.text_sent_from_android);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            shareIntent.setType("text/plain");
            // createChooser lets the user pick any app that handles plain-text ACTION_SEND, with
            // menu_share_app as the chooser title.
            this.teamListFragment.startActivity(Intent.createChooser(
                    shareIntent,
                    this.teamListFragment.getResources().getText(R.string.menu_share_app)));
            AnalyticsEvents.logTeamJoinInvite(this.teamListFragment.getActivity(),
                    "invited_via_others", this.teamName, this.teamCode);
        } else if (this.items[which].toString().equalsIgnoreCase(
                this.resources.getString(R.string.print_invite))) {
            // The print invite needs both the team name and the code. If either is null, nothing
            // opens and no event is logged.
            if (null != this.teamName && null != this.teamCode) {
                Logger.logMessage("TeamListFragment", "print Invite icon clicked");
                try {
                    // Both values are URL-encoded as UTF-8 before they are put into the signup
                    // instructions template, name first and then code. For example, "A & B"
                    // becomes "A+%26+B".
                    String url = String.format(AppConfig.Urls.signupInstructionsUrl(),
                            URLEncoder.encode(this.teamName, "UTF-8"),
                            URLEncoder.encode(this.teamCode, "UTF-8"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    this.teamListFragment.startActivity(intent);
                    AnalyticsEvents.logTeamJoinInvite(this.teamListFragment.getActivity(),
                            "invited_via_print", this.teamName, this.teamCode);
                } catch (UnsupportedEncodingException uee) {
                    // Java requires every platform to support UTF-8, so this catch is not expected
                    // to run; if it did, the message is recorded and nothing opens.
                    Logger.recordMessage("TeamListFragment", uee.getMessage());
                }
            }
        }
    }
};
