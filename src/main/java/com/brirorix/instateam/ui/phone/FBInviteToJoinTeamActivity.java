/*
 * Shows Facebook's app invite dialog for a team and closes as soon as the dialog reports an
 * outcome. The invite always carries the app download link. The team name and code are added as
 * promotion details only when the code is acceptable. Outcomes reach the dialog's callback through
 * callbackManager, which onActivityResult feeds; a result the manager does not consume closes the
 * screen.
 */
package com.brirorix.instateam.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.ToastUtils;

/**
 * Invites Facebook friends to join a team: Facebook's app invite dialog with the app's link and the
 * team's name and code as the promotion. The screen closes when the dialog does.
 */
public class FBInviteToJoinTeamActivity extends BaseActivity {
    private static final String TAG = "FBInviteToJoinTeamActivity";
    public static final String TEAM_CODE = TAG + "#TEAM_CODE";
    public static final String TEAM_ID = TAG + "#TEAM_ID";
    public static final String TEAM_NAME = TAG + "#TEAM_NAME";
    /** Facebook's limits for the promotion text and code. */
    private static final int MAX_PROMOTION_TEXT = 80;
    private static final int MAX_PROMOTION_CODE = 10;

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // On recreation the dialog is not built again and callbackManager stays null, so the next
        // activity result closes the screen.
        if (savedInstanceState != null) {
            return;
        }
        if (!AppInviteDialog.canShow()) {
            ToastUtils.showToast(R.string.facebook_invite_not_available, this, true);
            finish();
            return;
        }
        String teamName = getIntent().getStringExtra(TEAM_NAME);
        String teamCode = getIntent().getStringExtra(TEAM_CODE);
        AppInviteContent.Builder builder = new AppInviteContent.Builder()
                .setApplinkUrl(AppConfig.Urls.appDownloadUrl());
        // Promotion details are set only when there is a name and the code has 1 to 10 letters or
        // digits. A code "AB12-CD" (it has a hyphen) or one of 11 characters sends the invite
        // without them.
        if (!TextUtils.isEmpty(teamName) && !TextUtils.isEmpty(teamCode)
                && teamCode.length() <= MAX_PROMOTION_CODE && teamCode.matches("[A-Za-z0-9]+")) {
            // The name is cut to its first 80 characters, so a 95-character name loses its last
            // 15.
            builder.setPromotionDetails(teamName.length() > MAX_PROMOTION_TEXT
                    ? teamName.substring(0, MAX_PROMOTION_TEXT) : teamName, teamCode);
        }
        callbackManager = CallbackManager.Factory.create();
        AppInviteDialog dialog = new AppInviteDialog(this);
        // Every outcome finishes the activity; only success and error also show a toast.
        dialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                ToastUtils.showToast(R.string.invitation_sent, FBInviteToJoinTeamActivity.this, false);
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                Logger.logMessage(TAG, "invite error: " + error.getMessage());
                ToastUtils.showToast(R.string.network_error, FBInviteToJoinTeamActivity.this, false);
                finish();
            }
        });
        dialog.show(builder.build());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result the callback manager does not consume, or one that arrives when no manager was
        // created, ends the screen.
        if (callbackManager == null || !callbackManager.onActivityResult(requestCode, resultCode, data)) {
            finish();
        }
    }
}
