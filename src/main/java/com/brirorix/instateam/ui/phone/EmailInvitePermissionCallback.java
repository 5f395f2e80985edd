/*
 * Runs the email invite once the contacts permission is granted: the owning activity's email share
 * dialog opens with the subject and message built by InviteShareClickListener, and the invite is
 * logged. A denial only writes a log line.
 */
package com.brirorix.instateam.ui.phone;

import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.ShareUtil;

class EmailInvitePermissionCallback implements BaseActivity.PermissionCallback {

    final InviteShareClickListener listener;
    final String subject;
    final String message;

    EmailInvitePermissionCallback(InviteShareClickListener listener, String subject, String message) {
        this.listener = listener;
        this.subject = subject;
        this.message = message;
    }

    @Override
    public void onGranted() {
        Logger.logLine("TeamRoasterActivity", "onGranted()");
        // The dialog returned by shareViaEmail is kept in owner.dialog, so a later menu on that
        // activity can dismiss it.
        listener.adapter.owner.dialog = ShareUtil.shareViaEmail(listener.adapter.owner, subject, message);
        AnalyticsEvents.logTeamJoinInvite(listener.adapter.owner, "invited_via_email", listener.teamName, listener.teamCode);
    }

    @Override
    public void onDenied() {
        Logger.logLine("TeamRoasterActivity", "onDenied()");
    }
}
