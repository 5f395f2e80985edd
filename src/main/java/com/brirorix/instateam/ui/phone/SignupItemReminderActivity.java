/*
 * Lets a user write a reminder for a schedule's signup item and send it to members who signed up,
 * members who did not, or both. onCreate reads the schedule id and default message from the
 * launching intent or from saved state, then binds the views; the send button and the action-bar
 * done item both lead to sendReminder, which checks the input and passes a parameter map to the
 * inner ReminderSender. ReminderSender sends only while an activity is attached, which onResume
 * sets and onPause clears. It shares the activity's sending flag, progress indicator, network call
 * list and dialog. A reply with status 200 shows a toast and closes the screen.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignupItemReminderActivity extends BaseActivity {

    /**
     * Points at this activity, set in onCreate; the inner sender and its Retrofit callbacks read
     * and change the sending flag, progress indicator and networkCalls through it.
     */
    private SignupItemReminderActivity host;

    private EmojiconEditText messageEditText;
    private String defaultMessage;

    private CheckBox signupMemberCheckBox;
    private CheckBox nonSignupMemberCheckBox;
    private String scheduleId;

    /**
     * Stops overlapping requests: it is set before a request starts and cleared on the sender's
     * early exits, in isNetworkAvailable when offline, and when a callback arrives.
     */
    private boolean sending = false;
    /**
     * Holds at most one informative dialog; showCustomDialog dismisses the old one before
     * replacing it, and onPause dismisses it.
     */
    private AlertDialog activeDialog;
    /**
     * Has no activity attached when created; only onResume attaches one, so a send can only go out
     * after the screen has resumed.
     */
    private ReminderSender reminderSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("SignupItemReminderActivity", "onCreate()");

        this.setContentView(R.layout.activity_signup_item_reminder);

        // A fresh launch reads the extras, while a recreated activity reads the values
        // onSaveInstanceState stored under the same keys, so both places must use matching keys.
        if (savedInstanceState == null) {
            // Extracting intent
            Intent intent = this.getIntent();
            if (intent != null && intent.getExtras() != null) {
                // With no extras, scheduleId and defaultMessage stay null, and a null scheduleId
                // is later put into the request parameters as is.
                scheduleId = intent.getExtras().getString("SignupItemReminderActivity#SCHEDULE_ID");
                defaultMessage = intent.getExtras().getString("SignupItemReminderActivity#DEFAULT_MESSAGE");
            }
        } else {
            scheduleId = savedInstanceState.getString("SignupItemReminderActivity#SCHEDULE_ID");
            defaultMessage = savedInstanceState.getString("SignupItemReminderActivity#DEFAULT_MESSAGE");
        }

        host = this;
        this.reminderSender = new ReminderSender();

        // Binding views
        this.bindViews();

        // Initializing actionbar items
        this.initActionbarItems();

        // Advertisement
        AdView mAdView = (AdView) findViewById(R.id.ad_view);
        this.loadBannerAd(mAdView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("SignupItemReminderActivity#SCHEDULE_ID", scheduleId);
        outState.putString("SignupItemReminderActivity#DEFAULT_MESSAGE", defaultMessage);

        super.onSaveInstanceState(outState);
    }

    /**
     * Binding views.
     */
    private void bindViews() {
        Logger.logMessage("SignupItemReminderActivity", "bindViews()");

        signupMemberCheckBox = (CheckBox) findViewById(R.id.CheckBox_signup_member);
        nonSignupMemberCheckBox = (CheckBox) findViewById(R.id.CheckBox_non_signup_member);

        findViewById(R.id.Button_send_reminder).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SignupItemReminderActivity.this.sendReminder();
            }
        });

        messageEditText = (EmojiconEditText) findViewById(R.id.EditText_reminder_message);

        if (!TextUtils.isEmpty(defaultMessage)) {
            messageEditText.setText(defaultMessage);
        }

        ImageView smileyImageView = (ImageView) findViewById(R.id.ImageView_smiley);
        // Connects the emoji popup to the root view, so that tapping the smiley image toggles
        // emoji input for the message field.
        new EmojIconActions(this, findViewById(R.id.root_view),
                messageEditText, smileyImageView).ShowEmojIcon();

        // Any touch on the root view hides the keyboard; returning false leaves the touch
        // unconsumed, so other views still get it.
        findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardAndRestore(SignupItemReminderActivity.this,
                        messageEditText);
                return false;
            }
        });

        // Hide Keyboard
        UiUtils.hideKeyboardAndRestore(this, messageEditText);
    }

    /**
     * Initialize actionbar items.
     */
    private void initActionbarItems() {
        Logger.logMessage("SignupItemReminderActivity", "initActionbarItems()");

        // Shows the up arrow, whose android.R.id.home selection onOptionsItemSelected handles by
        // finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sending reminder.
     */
    private void sendReminder() {
        // Checks two preconditions in order, a non-blank message and then at least one recipient
        // group, and on the first failure shows an OK dialog and returns without sending.
        Logger.logMessage("SignupItemReminderActivity", "sendReminder()");

        // Hiding keyboard
        UiUtils.hideKeyboardAndRestore(host, messageEditText);

        // Validating message text
        if (TextUtils.isEmpty(messageEditText.getText().toString().trim())) {
            Bundle bundle = new Bundle(2);
            bundle.putString("SignupItemReminderActivity#DIALOG_TITLE",
                    getResources().getString(R.string.app_name));
            bundle.putString("SignupItemReminderActivity#DIALOG_MESSAGE", getResources()
                    .getString(R.string.enter_reminder_message));
            this.showCustomDialog(1,
                    bundle);
            return;
        }

        if (!signupMemberCheckBox.isChecked()
                && !nonSignupMemberCheckBox.isChecked()) {
            Bundle bundle = new Bundle(2);
            bundle.putString("SignupItemReminderActivity#DIALOG_TITLE",
                    getResources().getString(R.string.app_name));
            bundle.putString("SignupItemReminderActivity#DIALOG_MESSAGE", getResources()
                    .getString(R.string.please_select_signup_or_non_signup_members));
            this.showCustomDialog(1,
                    bundle);
            return;
        }

        // Booleans go as strings; for example, ticking only the signup box gives includeVolunteers
        // "true" and includeNonVolunteers "false". The message is trimmed the same way it was
        // checked.
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("scheduleId", scheduleId);
        params.put("includeNonVolunteers", nonSignupMemberCheckBox.isChecked() + "");
        params.put("includeVolunteers", signupMemberCheckBox.isChecked() + "");
        params.put("message", messageEditText.getText().toString().trim());

        getReminderSender().sendSignupTeamReminder(params);
    }

    /**
     * This custom dialogs are informative only
     */
    private void showCustomDialog(int dialogRequestType, Bundle bundle) {
        if (bundle == null
                || !bundle.containsKey("SignupItemReminderActivity#DIALOG_TITLE")
                || !bundle.containsKey("SignupItemReminderActivity#DIALOG_MESSAGE")) {
            Logger.logMessage("SignupItemReminderActivity",
                    "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        /**
         * Swallow the search key while the dialog is shown
         */
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consumes only the first press of the search key; repeats and all other keys get
                // the default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0;
            }
        });

        builder.setTitle(bundle.getString("SignupItemReminderActivity#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("SignupItemReminderActivity#DIALOG_MESSAGE"));

        if (dialogRequestType == 1) {
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses whichever dialog the field holds at the time of the click.
                            activeDialog.dismiss();
                        }
                    });
        }

        // Dismissing the old dialog before the field is overwritten keeps a previous dialog from
        // staying on screen with no reference left to close it.
        if (activeDialog != null) {
            activeDialog.dismiss();
        }

        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    /**
     * Dismiss/Close dialog if shown.
     */
    private void dismissActiveDialog() {
        Logger.logLine("SignupItemReminderActivity", "dismissActiveDialog()");

        if (activeDialog != null) {
            activeDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage("SignupItemReminderActivity", "onCreateOptionsMenu()");

        // Clearing first keeps repeated calls from stacking duplicate items.
        menu.clear();

        getMenuInflater().inflate(R.menu.done_menu_item, menu);

        MenuItem item = menu.findItem(R.id.menu_done);

        // The done item uses a custom action view, whose taps do not reach onOptionsItemSelected
        // on their own, so the click listener forwards them through performIdentifierAction with
        // the menu_done id.
        View view = MenuItemCompat.getActionView(item);

        if (view != null) {
            TextView title = (TextView) view
                    .findViewById(R.id.TextView_menu_title);
            title.setText(R.string.send);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(R.id.menu_done, 0);
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.logMessage("SignupItemReminderActivity", "onOptionsItemSelected()");

        // The done item sends and the home arrow finishes; super is called in every case.
        switch (item.getItemId()) {
            case R.id.menu_done:
                sendReminder();
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("SignupItemReminderActivity", "onPause()");
        // Detaching the sender makes callbacks that arrive while paused only clean up and skip the
        // dialog and finish steps; the dialog is dismissed so it does not stay tied to a window
        // that is going away.
        this.getReminderSender().setActivity(null);
        this.dismissActiveDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("SignupItemReminderActivity", "onResume()");
        this.getReminderSender().setActivity(this);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("SignupItemReminderActivity", "onDestroy()");

        RequestManager.getInstance().resetPaymentService();

        super.onDestroy();
    }

    /**
     * Consumes the first search key press and a long press of the menu key; all other keys go to
     * super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Disable Search Button
        if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                && (event.getRepeatCount() == 0)) {
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MENU)
                && (event.isLongPress())) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Rebuilds the sender if the field is null; a new sender has no activity attached until the
     * next onResume.
     */
    private ReminderSender getReminderSender() {
        if (reminderSender == null) {
            reminderSender = new ReminderSender();
        }

        return reminderSender;
    }

    /**
     * Sends the signup team reminder while an activity is attached.
     */
    public class ReminderSender {
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * User sends signup team reminder.
         */
        public void sendSignupTeamReminder(final HashMap<String, String> params) {
            Logger.logLine("SignupItemReminderActivity",
                    "sendSignupTeamReminder()");

            // A request already in flight makes a second tap, for example on both the button and
            // the menu item, do nothing.
            if (host.sending) {
                // Nothing to do
                return;
            }
            host.sending = true;

            // With no attached activity the flag is cleared and nothing is shown to the user.
            if (activity == null) {
                host.sending = false;
                return;
            }

            // Network validation check
            if (!isNetworkAvailable()) {
                host.sending = false;
                return;
            }

            // Show indicator
            host.showProgressIndicator();

            Call<CommonResponse> commonResponseCall = RequestManager.getInstance()
                    .getSignupItemService(activity).sendReminder(params);
            // The call is recorded in the activity's networkCalls list, and each callback path
            // that clears the sending flag also removes it from that list.
            host.networkCalls.add(commonResponseCall);

            commonResponseCall.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable throwable) {

                    // If the screen was paused when the reply came, the callback hides the
                    // indicator, clears the flag, removes the call and then returns at the next
                    // check, showing no dialog.
                    if (host != null && activity == null) {
                        // Hide the progress indicator
                        host.hideProgressIndicator();
                        host.sending = false;
                        host.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    host.networkCalls.remove(call);
                    host.sending = false;

                    // Hide the progress indicator
                    host.hideProgressIndicator();

                    Logger.logMessage("SignupItemReminderActivity",
                            "sendSignupTeamReminder(): ERROR Case");

                    // A cancelled call ends silently; any other failure shows the failure dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SignupItemReminderActivity#DIALOG_TITLE", host.getResources()
                                .getString(R.string.app_name));
                        bundle.putString(
                                "SignupItemReminderActivity#DIALOG_MESSAGE",
                                host.getResources()
                                        .getString(R.string.network_error_signup_item_team_reminder_failed));
                        host.showCustomDialog(1,
                                bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                    // Same paused-screen cleanup as in onFailure: the state is reset and the
                    // method returns before any message or finish.
                    if (host != null && activity == null) {
                        // Hide the progress indicator
                        host.hideProgressIndicator();
                        host.sending = false;
                        host.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    host.networkCalls.remove(call);
                    host.sending = false;

                    CommonResponse commonResponse = null;

                    Logger.logMessage("SignupItemReminderActivity",
                            "sendSignupTeamReminder()(): Success Case");

                    // There are three outcomes: an HTTP success whose body status is 200 shows a
                    // toast and finishes; an HTTP success with another status shows error.msg if
                    // an error is present; an HTTP error parses the error body and shows its msg
                    // or a general failure string.
                    if (response != null && response.isSuccessful()) {
                        commonResponse = response.body();

                        // An empty success body only hides the indicator, so the user sees no
                        // message.
                        if (commonResponse == null) {
                            // Hide the progress indicator
                            host.hideProgressIndicator();
                            return;
                        }

                        // This is the status field inside the body, separate from the HTTP code,
                        // so an HTTP 2xx reply whose body status is, say, 400 goes to the else
                        // branch.
                        if (commonResponse.status == 200) {
                            Logger.logMessage("SignupItemReminderActivity",
                                    "Signup team reminder send.");

                            // Hide the progress indicator
                            host.hideProgressIndicator();
                            ToastUtils.showToast(
                                    R.string.signup_team_reminder_sent, host, false);
                            // Finishes the outer activity, returning the user to the previous
                            // screen after the toast.
                            finish();
                        } else {
                            Logger.logMessage(
                                    "SignupItemReminderActivity",
                                    "sendSignupTeamReminder(): Success Case: error case");
                            if (commonResponse.error != null) {
                                Logger.logMessage("SignupItemReminderActivity",
                                        "code = "
                                                + commonResponse.error.code);
                                Logger.logMessage(
                                        "SignupItemReminderActivity",
                                        "msg = "
                                                + commonResponse.error.msg);
                                SignupItemReminderActivity.this.showMessageText(commonResponse.error.msg);
                            }
                            // Hide the progress indicator
                            host.hideProgressIndicator();
                        }
                    } else {
                        // Hide the progress indicator
                        SignupItemReminderActivity.this.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(
                                    "SignupItemReminderActivity",
                                    "sendSignupTeamReminder(): Un-success Case: "
                                            + response.message());

                            // The error body is read into a CommonResponse; if parsing yields null
                            // or no error object, the general failure string is shown instead.
                            commonResponse = ResponseParser
                                    .parseCommonResponse(response
                                            .errorBody());

                            if (commonResponse != null
                                    && commonResponse.error != null) {
                                Logger.logMessage(
                                        "SignupItemReminderActivity",
                                        "code = "
                                                + commonResponse.error.code);
                                Logger.logMessage(
                                        "SignupItemReminderActivity",
                                        "msg = "
                                                + commonResponse.error.msg);
                                SignupItemReminderActivity.this.showMessageText(commonResponse.error.msg);
                            } else {
                                SignupItemReminderActivity.this.showMessageRes(R.string.network_error_signup_item_team_reminder_failed);
                            }
                        } else {
                            Logger.logMessage("SignupItemReminderActivity",
                                    "sendSignupTeamReminder(): Un-success Case");
                            SignupItemReminderActivity.this.showMessageRes(R.string.network_error_signup_item_team_reminder_failed);
                        }
                    }
                }
            });
        }

        /**
         * Returns false with no dialog when no activity is attached; when the device is not
         * connected it hides the indicator, clears the flag, shows the network-not-available
         * dialog and returns false.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage("SignupItemReminderActivity",
                        "isNetworkAvailable(): No N/w Available");

                // Hide the progress indicator
                host.hideProgressIndicator();

                host.sending = false;

                Bundle bundle = new Bundle(2);
                bundle.putString("SignupItemReminderActivity#DIALOG_TITLE", activity.getResources()
                        .getString(R.string.network_not_available_title));
                bundle.putString("SignupItemReminderActivity#DIALOG_MESSAGE", activity.getResources()
                        .getString(R.string.network_not_available_msg));
                host.showCustomDialog(1,
                        bundle);

                return false;
            }

            return true;
        }
    }
}
