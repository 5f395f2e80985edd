/*
 * Handles a choice from the team invite options dialog by matching the picked label,
 * case-insensitively, against string resources, then sends the team code through the chosen
 * channel. The email, SMS, share-chooser and package-targeted send choices each build a message
 * from a string format. The R.string.title_facebook and R.string.print_invite choices open another
 * screen or a URL instead. Each completed send logs an invite event tagged with its channel, team
 * name and code. Email to an unknown address goes through a contacts permission request, handled
 * by EmailInvitePermissionCallback, which reads this listener's fields.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.ShareUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class InviteShareClickListener implements DialogInterface.OnClickListener {

    /**
     * The adapter whose owner activity hosts every dialog, permission request and started screen.
     */
    final TeamRoasterActivity.RosterAdapter adapter;
    /**
     * Labels in dialog order; onClick reads options[which], so this must be the same array the
     * dialog was given.
     */
    final CharSequence[] options;
    final Resources resources;
    final String senderName;
    final String teamName;
    final String teamCode;
    final String email;
    final String teamId;

    InviteShareClickListener(TeamRoasterActivity.RosterAdapter adapter,
                             CharSequence[] options,
                             Resources resources,
                             String senderName,
                             String teamName,
                             String teamCode,
                             String email,
                             String teamId) {
        this.adapter = adapter;
        this.options = options;
        this.resources = resources;
        this.senderName = senderName;
        this.teamName = teamName;
        this.teamCode = teamCode;
        this.email = email;
        this.teamId = teamId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The options dialog closes before any branch runs, so a label that matches no resource
        // closes it and does nothing else.
        dialog.dismiss();

        if (options[which].toString().equalsIgnoreCase(resources.getString(R.string.email))) {
            // Arguments fill the format in order: sender name, app download URL, team name, team
            // code.
            String message = String.format(
                    resources.getString(R.string.share_team_code_msg_email_by_admin),
                    new Object[]{senderName, AppConfig.Urls.appDownloadUrl(), teamName, teamCode});

            message += "\n\n" + resources.getString(R.string.text_sent_from_android);

            String subject = resources.getString(R.string.share_team_code_email_subject);
            // With no known address, the message goes out through the email share dialog after the
            // contacts permission is granted. The event is then logged by the callback's
            // onGranted, and nothing is logged when permission is denied.
            if (TextUtils.isEmpty(email)) {
                // Any open dialog on the owner is closed first, since the callback stores a new
                // one in the same field.
                if (adapter.owner.dialog != null) {
                    adapter.owner.dialog.dismiss();
                }
                adapter.owner.checkPermissionAndRun(R.string.permission_for_contacts,
                        R.string.need_to_allow_access_to_contacts,
                        R.string.permission_toast_for_contacts,
                        Manifest.permission.READ_CONTACTS,
                        new EmailInvitePermissionCallback(InviteShareClickListener.this, subject, message));
            } else {
                // A known address is sent to directly, with no permission step, as the only
                // recipient.
                EmailUtils.sendEmail(adapter.owner, new String[]{email}, null, null, subject, message);
                AnalyticsEvents.logTeamJoinInvite(adapter.owner, "invited_via_email", teamName, teamCode);
            }
        } else if (options[which].toString().equalsIgnoreCase(resources.getString(R.string.sms))) {
            // The SMS text takes only the download URL and the team code, not the sender or team
            // name.
            String message = String.format(resources.getString(R.string.share_team_code_msg_sms),
                    AppConfig.Urls.appDownloadUrl(), teamCode);
            ShareUtil.shareViaSms(adapter.owner, message);
            AnalyticsEvents.logTeamJoinInvite(adapter.owner, "invited_via_sms", teamName, teamCode);
        } else if (options[which].toString().equalsIgnoreCase(resources.getString(R.string.title_facebook))) {
            Intent intent = new Intent(adapter.owner, FBInviteToJoinTeamActivity.class);
            intent.putExtra("FBInviteToJoinTeamActivity#TEAM_CODE", teamCode);
            intent.putExtra("FBInviteToJoinTeamActivity#TEAM_ID", teamId);
            intent.putExtra("FBInviteToJoinTeamActivity#TEAM_NAME", teamName);
            adapter.owner.startActivity(intent);
            AnalyticsEvents.logTeamJoinInvite(adapter.owner.activity, "invited_via_facebook", teamName, teamCode);
        } else if (options[which].toString().equalsIgnoreCase(resources.getString(R.string.whatsapp))) {
            // Same text as the email message, but without the sent-from-Android line.
            String message = String.format(resources.getString(R.string.share_team_code_msg_email_by_admin),
                    senderName, AppConfig.Urls.appDownloadUrl(), teamName, teamCode);
            Intent i = new Intent();
            // Setting the package limits the send intent to one app instead of showing a chooser.
            i.setPackage("com.whatsapp");
            i.setAction(android.content.Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TEXT, message);
            i.setType("text/plain");
            adapter.owner.startActivity(i);
            AnalyticsEvents.logTeamJoinInvite(adapter.owner, "invited_via_whatsapp", teamName, teamCode);
        } else if (options[which].toString().equalsIgnoreCase(resources.getString(R.string.see_all))) {
            String message = String.format(resources.getString(R.string.share_team_code_msg_email_by_admin),
                    senderName, AppConfig.Urls.appDownloadUrl(), teamName, teamCode);
            message += "\n\n" + resources.getString(R.string.text_sent_from_android);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(android.content.Intent.EXTRA_TEXT, message);
            i.setType("text/plain");
            // createChooser lets the user pick any app that handles plain text, with the share-app
            // menu string as its title.
            adapter.owner.startActivity(Intent.createChooser(i, adapter.owner.getResources().getText(R.string.menu_share_app)));
            AnalyticsEvents.logTeamJoinInvite(adapter.owner, "invited_via_others", teamName, teamCode);
        } else if (options[which].toString().equalsIgnoreCase(resources.getString(R.string.print_invite))) {
            // Nothing happens when the team name or code is null.
            if (teamName != null && teamCode != null) {
                Logger.logMessage("TeamRoasterActivity", "print Invite icon clicked");
                try {
                    // Both values are URL-encoded before they go into the instructions URL; for
                    // example, a team name "Blue Jays" becomes "Blue+Jays", because URLEncoder
                    // turns spaces into plus signs.
                    String url = String.format(AppConfig.Urls.signupInstructionsUrl(),
                            URLEncoder.encode(teamName, "UTF-8"),
                            URLEncoder.encode(teamCode, "UTF-8"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    adapter.owner.startActivity(intent);
                    AnalyticsEvents.logTeamJoinInvite(adapter.owner, "invited_via_print", teamName, teamCode);
                } catch (UnsupportedEncodingException e) {
                    // The failure is only logged, and no page opens.
                    Logger.recordMessage("TeamRoasterActivity", e.getMessage());
                }
            }
        }
    }
}
