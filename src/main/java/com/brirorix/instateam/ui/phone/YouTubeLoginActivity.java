/*
 * Lets the user pick a Google account for YouTube through a GoogleAccountCredential, keeps the
 * chosen name in PreferenceStore, and lets them log out again. onCreate reads the mode flags,
 * builds the credential from the stored name and calls bindViews to set up the screen. A login
 * click needs the contacts permission, may show a terms page first, then startSignIn checks Play
 * Services and opens the account picker. onActivityResult only records a flag and the result
 * intent, and onResume acts on that flag later. When opened for a video upload, a picked account
 * ends the screen with RESULT_OK.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.log.AppConfig.Urls;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.youtube.YouTubeConfig;

import java.util.Arrays;

/**
 * An activity that lets the user log in to or out of the YouTube account
 * used by the app.
 */

public class YouTubeLoginActivity extends BaseActivity {

    private static final String TAG = "YouTubeLoginActivity";
    /**
     * Used both as an intent extra key from the caller and as a key in the saved instance state
     * bundle.
     */
    public static final String BOOLEAN_EXTRA_IS_FOR_VIDEO_UPLOAD = "YouTubeLoginActivity#BOOLEAN_EXTRA_IS_FOR_VIDEO_UPLOAD";
    public static final String ENABLE_TERMS_PERMISSION_FOR_LOGIN = "YouTubeLoginActivity#ENABLE_TERMS_PERMISSION_FOR_LOGIN";
    /**
     * These request codes must stay distinct, because onActivityResult tells the returning screens
     * apart only by them.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_CODE_FOR_MEDIA_AGREEMENT = 1003;
    /**
     * This flag and the other pending flags below are set by onActivityResult and cleared by
     * onResume before it acts on them.
     */
    private boolean authorizationPending;
    private Button loginButton;
    private TextView loggedInIdView;
    private GoogleAccountCredential credential;
    private boolean pendingPlayServicesRetry;
    private boolean accountPicked;
    private TextView afterLoginTextView;
    private boolean isForVideoUpload;
    /**
     * Overwritten by every result, cancelled ones included; only the account-picked branch of
     * onResume reads it.
     */
    private Intent lastResultIntent;
    private boolean enableTermsPermission;
    private boolean mediaAgreementAccepted;

    /**
     * Asks for the status again and shows a dialog only for errors the user can resolve; any other
     * error shows nothing.
     */
    private void checkPlayServicesError() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int code = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (googleApiAvailability.isUserResolvableError(code)) {
            showPlayServicesErrorDialog(code);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(TAG, "onResume()");
        // Results from onActivityResult are handled here, once the activity is resumed
        if (pendingPlayServicesRetry) {
            pendingPlayServicesRetry = false;
            startSignIn();
        } else if (accountPicked) {
            accountPicked = false;
            Intent intent = lastResultIntent;
            if (intent != null) {
                // The name may be null; it is still stored and shown, but the logout label and the
                // upload finish need a non-null name.
                String name = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                PreferenceStore.setYoutubeAccountName(name);
                credential.setSelectedAccountName(name);
                loggedInIdView.setText(name);
                // Shown whenever a result intent exists, whether or not it carried a name.
                afterLoginTextView.setVisibility(View.VISIBLE);
                if (name != null) {
                    loginButton.setText(R.string.youTube_logout);
                    if (isForVideoUpload) {
                        // Sends RESULT_OK to the caller so it can go on with the upload.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            }
        } else if (authorizationPending) {
            authorizationPending = false;
            startSignIn();
        } else if (mediaAgreementAccepted) {
            mediaAgreementAccepted = false;
            // Storing the agreement means later logins skip the terms page, because the click
            // handler checks isMediaAgreed.
            PreferenceStore.setMediaAgreed(true);
            startSignIn();
        }
    }

    private void bindViews() {
        Logger.logMessage(TAG, "bindViews()");
        loginButton = findViewById(R.id.Button_youtube_login);
        loggedInIdView = findViewById(R.id.TextView_youtube_logged_in_id);
        afterLoginTextView = findViewById(R.id.TextView_after_login_text);
        // A null account name means logged out, so the button label and texts follow the
        // credential set up in onCreate.
        if (credential.getSelectedAccountName() == null) {
            loginButton.setText(R.string.youTube_login);
            loggedInIdView.setText(null);
            afterLoginTextView.setVisibility(View.GONE);
        } else {
            loginButton.setText(R.string.youTube_logout);
            loggedInIdView.setText(credential.getSelectedAccountName());
            afterLoginTextView.setVisibility(View.VISIBLE);
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Login and logout both run only after READ_CONTACTS is granted; on denial the
                // click just logs and does nothing.
                checkPermissionAndRun(R.string.permission_for_contacts_youtube, R.string.need_to_allow_access_to_contacts, R.string.permission_toast_for_contacts, Manifest.permission.READ_CONTACTS, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Logger.logLine(TAG, "onGranted()");
                        // With no account selected the click starts a login; otherwise it asks the
                        // user to confirm logging out.
                        if (credential.getSelectedAccountName() == null) {

                            // Show the terms first until the user has agreed to them
                            if (enableTermsPermission && !PreferenceStore.isMediaAgreed()) {
                                Intent customWebviewIntent = new Intent(YouTubeLoginActivity.this, CustomWebViewActivity.class);
                                customWebviewIntent.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
                                customWebviewIntent.putExtra("CustomWebviewFragment#web_url", Urls.privacyTermsUrl());
                                customWebviewIntent.putExtra("CustomWebViewActivity#SHOW_AGREE_BUTTON", true);
                                startActivityForResult(customWebviewIntent, REQUEST_CODE_FOR_MEDIA_AGREEMENT);
                            } else {
                                startSignIn();
                            }
                        } else {
                            showAlertDialog(
                                    createAlertDialogBuilder()
                                            .setTitle(R.string.app_name)
                                            .setMessage(R.string.logout_permission)
                                            .setPositiveButton(R.string.label_logout, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Logout clears both the credential and the stored
                                                    // name, so a later onCreate also starts logged out.
                                                    credential.setSelectedAccountName(null);
                                                    PreferenceStore.setYoutubeAccountName(null);
                                                    loginButton.setText(R.string.youTube_login);
                                                    loggedInIdView.setText(null);
                                                    afterLoginTextView.setVisibility(View.GONE);
                                                    ToastUtils.showToast(R.string.logout_success, getApplicationContext(), false);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                            );
                        }
                    }

                    @Override
                    public void onDenied() {
                        Logger.logLine(TAG, "onDenied()");
                    }
                });
            }
        });
        // The policy and terms links open fixed pages in the same web view activity without the
        // agree button, and their results are not waited for.
        findViewById(R.id.TextView_youtube_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(YouTubeLoginActivity.this, CustomWebViewActivity.class);
                intent.putExtra("CustomWebviewFragment#title", getString(R.string.youtube_privacy_policy));
                intent.putExtra("CustomWebviewFragment#web_url", "https://policies.google.com/privacy");
                startActivity(intent);
            }
        });
        findViewById(R.id.TextView_youtube_terms_of_services).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(YouTubeLoginActivity.this, CustomWebViewActivity.class);
                intent.putExtra("CustomWebviewFragment#title", getString(R.string.youtube_terms_of_service));
                intent.putExtra("CustomWebviewFragment#web_url", "https://www.youtube.com/t/terms");
                startActivity(intent);
            }
        });
    }


    /**
     * Starts an activity in Google Play Services so the user can pick an
     * account.
     */
    private void startAccountPicker() {
        // The picker's result returns under REQUEST_ACCOUNT_PICKER, and onResume reads the chosen
        // name from the KEY_ACCOUNT_NAME extra.
        startActivityForResult(
                credential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Opens the account picker if Google Play Services is available;
     * otherwise shows the Play Services error dialog if the error is
     * resolvable by the user.
     */
    private void startSignIn() {
        // When Play Services is missing or out of date, no picker opens; at most a
        // resolvable-error dialog is shown.
        if (!isPlayServicesAvailable()) {
            checkPlayServicesError();
        } else {
            startAccountPicker();
        }
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS counts as unavailable, even one the user could resolve.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    public void showPlayServicesErrorDialog(final int connectionStatusCode) {
        // Passing REQUEST_GOOGLE_PLAY_SERVICES means that a successful fix comes back to
        // onActivityResult and sign-in is retried on resume.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                YouTubeLoginActivity.this,
                connectionStatusCode,
                REQUEST_GOOGLE_PLAY_SERVICES
        );
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.logMessage(TAG, "onActivityResult()");
        // Stored before the isFinishing check, so it is replaced even when no flag is set.
        lastResultIntent = intent;
        // While finishing, the result is passed to the superclass and no follow-up is scheduled.
        if (isFinishing()) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        // Only RESULT_OK sets a flag, so a cancelled picker or dialog leaves login state as it
        // was.
        if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES && resultCode == RESULT_OK) {
            Logger.logMessage(TAG, "onActivityResult(): REQUEST_GOOGLE_PLAY_SERVICES");
            pendingPlayServicesRetry = true;
        } else if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == RESULT_OK) {
            Logger.logMessage(TAG, "onActivityResult(): REQUEST_ACCOUNT_PICKER");
            accountPicked = true;
        } else if (requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_OK) {
            Logger.logMessage(TAG, "onActivityResult(): REQUEST_AUTHORIZATION");
            authorizationPending = true;
        } else if (enableTermsPermission && requestCode == REQUEST_CODE_FOR_MEDIA_AGREEMENT && resultCode == RESULT_OK) {
            Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_FOR_MEDIA_AGREEMENT");
            mediaAgreementAccepted = true;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()");
        setContentView(R.layout.activity_youtube_login);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On first launch the flags come from the intent extras and default to false; after
        // recreation they come from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                isForVideoUpload = intent.getBooleanExtra(BOOLEAN_EXTRA_IS_FOR_VIDEO_UPLOAD, false);
                enableTermsPermission = intent.getBooleanExtra(ENABLE_TERMS_PERMISSION_FOR_LOGIN, false);
            }
        } else {
            isForVideoUpload = savedInstanceState.getBoolean(BOOLEAN_EXTRA_IS_FOR_VIDEO_UPLOAD);
            enableTermsPermission = savedInstanceState.getBoolean(ENABLE_TERMS_PERMISSION_FOR_LOGIN);
        }
        String name = PreferenceStore.getYoutubeAccountName();

        // The credential must exist before bindViews, which reads its selected account name to set
        // the button and texts.
        credential =
                GoogleAccountCredential.usingOAuth(
                        getApplicationContext(),
                        Arrays.asList(YouTubeConfig.SCOPES))
                        .setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(name);
        bindViews();
    }

    @Override
    public boolean onKeyDown(int vKeyCode, KeyEvent event) {
        // Only the first back press, not a key repeat, finishes the screen directly and sets no
        // result, so the caller sees the default cancelled result.
        if (vKeyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(vKeyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up navigation finishes the screen, but the item is still passed to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these two mode flags are saved; the pending flags and the last result intent are
        // not.
        outState.putBoolean(ENABLE_TERMS_PERMISSION_FOR_LOGIN, enableTermsPermission);
        outState.putBoolean(BOOLEAN_EXTRA_IS_FOR_VIDEO_UPLOAD, isForVideoUpload);
    }
}
