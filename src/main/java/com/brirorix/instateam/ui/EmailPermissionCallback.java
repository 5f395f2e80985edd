/*
 * Finishes the email branch of the team-invite share once BaseActivity reports the permission
 * result. When granted, it builds the admin invite text and subject from the ShareOptionListener's
 * captured fields. It then opens an email share through ShareUtil, keeps the returned dialog as
 * the fragment's mainDialog, and logs an analytics invite event. When denied, it only logs.
 */
package com.brirorix.instateam.ui;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.ShareUtil;

class EmailPermissionCallback implements BaseActivity.PermissionCallback {
    final ShareOptionListener shareOptionListener;

    EmailPermissionCallback(ShareOptionListener shareOptionListener) {
        this.shareOptionListener = shareOptionListener;
    }

    @Override
    public void onGranted() {
        Logger.logLine("TeamListFragment", "onGranted()");

        // The arguments go in this order: sender name, app download URL, team name, team code.
        // They must line up with the placeholders of the share_team_code_msg_email_by_admin
        // string.
        String msg = String.format(
                this.shareOptionListener.resources.getString(R.string.share_team_code_msg_email_by_admin),
                this.shareOptionListener.senderName, AppConfig.Urls.appDownloadUrl(),
                this.shareOptionListener.teamName, this.shareOptionListener.teamCode);
        msg += "\n\n" + this.shareOptionListener.resources.getString(R.string.text_sent_from_android);

        String subject = this.shareOptionListener.resources.getString(R.string.share_team_code_email_subject);
        // Any dialog the fragment still holds is dismissed before mainDialog is replaced by the
        // email share dialog.
        if (this.shareOptionListener.teamListFragment.mainDialog != null) {
            this.shareOptionListener.teamListFragment.mainDialog.dismiss();
        }
        this.shareOptionListener.teamListFragment.mainDialog = ShareUtil.shareViaEmail(
                this.shareOptionListener.teamListFragment.getActivity(), subject, msg);

        AnalyticsEvents.logTeamJoinInvite(this.shareOptionListener.teamListFragment.getActivity(),
                "invited_via_email", this.shareOptionListener.teamName, this.shareOptionListener.teamCode);
    }

    @Override
    public void onDenied() {
        Logger.logLine("TeamListFragment", "onDenied()");
    }
};
