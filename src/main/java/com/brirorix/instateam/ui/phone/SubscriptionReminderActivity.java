/*
 * Lets the user edit and send one subscription payment reminder for a team, an item or an invoice,
 * chosen by an integer reminder type. onCreate reads the type, the team, member, item and invoice
 * ids and the default message from the intent or, after recreation, from the saved state, then
 * binds the message editor and the action bar. The send button and the menu's done item both reach
 * sendReminder, which hands off to the inner ReminderSender to build the request body, enqueue it
 * and handle the reply. onResume and onPause attach and detach the sender's activity reference,
 * and replies that arrive while it is detached return before showing any dialog.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.SubscriptionPaymentReminder;
import com.brirorix.instateam.model.SubscriptionPaymentReminderMember;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionReminderActivity extends BaseActivity {

    /**
     * Created in onCreate and again lazily by getReminderSender; its activity reference is
     * non-null only between onResume and onPause.
     */
    private ReminderSender reminderSender;
    private EmojiconEditText messageEditText;
    /**
     * 1 is a team reminder, 2 an item reminder and 3 an invoice reminder, as tested by the three
     * is...Reminder methods; buildReminder shapes the request body by this value.
     */
    private int reminderType;
    private String teamId;
    private String teamName;
    private String defaultMessage;
    private String memberId;
    private String subscriptionItemId;
    private String invoiceId;
    /**
     * True while a reminder request is in flight, so a second tap on the send button or the done
     * item does not enqueue a duplicate; it is cleared on the early returns and in the callbacks.
     */
    private boolean sending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("SubscriptionReminderActivity", "onCreate()");
        setContentView(R.layout.activity_subscription_payment_reminder);
        // A fresh launch reads the intent extras, and a recreation reads the same keys back from
        // the bundle that onSaveInstanceState wrote. If the intent has no extras, every field
        // keeps its Java default, so reminderType is 0 rather than the extra's fallback of 1.
        if (savedInstanceState == null) {
            Intent i = getIntent();
            if (i != null && i.getExtras() != null) {
                reminderType = i.getIntExtra("SubscriptionReminderActivity#REMINDER_TYPE", 1);
                teamId = i.getExtras().getString("SubscriptionReminderActivity#TEAM_ID");
                teamName = i.getExtras().getString("SubscriptionReminderActivity#TEAM_NAME");
                defaultMessage = i.getExtras().getString("SubscriptionReminderActivity#DEFAULT_MESSAGE");
                memberId = i.getStringExtra("SubscriptionReminderActivity#MEMBER_ID");
                subscriptionItemId = i.getStringExtra("SubscriptionReminderActivity#SUBSCRIPTION_ITEM_ID");
                invoiceId = i.getStringExtra("SubscriptionReminderActivity#INVOICE_ID");
            }
        } else {
            reminderType = savedInstanceState.getInt("SubscriptionReminderActivity#REMINDER_TYPE");
            teamId = savedInstanceState.getString("SubscriptionReminderActivity#TEAM_ID");
            teamName = savedInstanceState.getString("SubscriptionReminderActivity#TEAM_NAME");
            defaultMessage = savedInstanceState.getString("SubscriptionReminderActivity#DEFAULT_MESSAGE");
            memberId = savedInstanceState.getString("SubscriptionReminderActivity#MEMBER_ID");
            subscriptionItemId = savedInstanceState.getString("SubscriptionReminderActivity#SUBSCRIPTION_ITEM_ID");
            invoiceId = savedInstanceState.getString("SubscriptionReminderActivity#INVOICE_ID");
        }
        // Created before bindViews so that sendReminder has a sender, though its activity stays
        // null until onResume attaches it.
        reminderSender = new ReminderSender();
        bindViews();
        initActionbarItems();
        AdView adView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(adView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each value read in onCreate is written back under the key it was read from, so
        // recreation restores the same reminder target and default message.
        outState.putInt("SubscriptionReminderActivity#REMINDER_TYPE", reminderType);
        outState.putString("SubscriptionReminderActivity#TEAM_ID", teamId);
        outState.putString("SubscriptionReminderActivity#TEAM_NAME", teamName);
        outState.putString("SubscriptionReminderActivity#DEFAULT_MESSAGE", defaultMessage);
        outState.putString("SubscriptionReminderActivity#MEMBER_ID", memberId);
        outState.putString("SubscriptionReminderActivity#SUBSCRIPTION_ITEM_ID", subscriptionItemId);
        outState.putString("SubscriptionReminderActivity#INVOICE_ID", invoiceId);
        super.onSaveInstanceState(outState);
    }

    private void bindViews() {
        Logger.logMessage("SubscriptionReminderActivity", "bindViews()");
        findViewById(R.id.Button_send_reminder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReminder();
            }
        });

        messageEditText = (EmojiconEditText) findViewById(R.id.EditText_reminder_message);
        // A supplied default message wins; otherwise the payment_reminder_default_msg resource is
        // formatted with teamName.
        if (!TextUtils.isEmpty(defaultMessage)) {
            messageEditText.setText(defaultMessage);
        } else {
            messageEditText.setText(String.format(getResources().getString(
                    R.string.payment_reminder_default_msg), teamName));
        }

        ImageView emoticonsButton = (ImageView) findViewById(R.id.ImageView_smiley);
        // Makes the smiley image toggle the emoji panel over the root view, with the message field
        // as the place emoji are inserted.
        hani.momanii.supernova_emoji_library.Actions.EmojIconActions smileyController = new hani.momanii.supernova_emoji_library.Actions.EmojIconActions(this, findViewById(R.id.root_view), messageEditText, emoticonsButton);
        smileyController.ShowEmojIcon();
        // Any touch on the root view hides the keyboard; returning false leaves the touch
        // unconsumed, so other handlers still receive it.
        findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UiUtils.hideKeyboardAndRestore(SubscriptionReminderActivity.this, messageEditText);
                return false;
            }
        });
        // Also hides the keyboard once at setup, so the screen opens without it.
        UiUtils.hideKeyboardAndRestore(SubscriptionReminderActivity.this, messageEditText);
    }

    /**
     * A sender created here starts with no activity, so sendPaymentReminders returns at once until
     * setActivity is called.
     */
    private ReminderSender getReminderSender() {
        if (reminderSender == null)
            reminderSender = new ReminderSender();

        return reminderSender;
    }

    private void initActionbarItems() {
        Logger.logMessage("SubscriptionReminderActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("SubscriptionReminderActivity", "onOptionsItemSelected()");
        // menu_done arrives both from a normal tap and from the action view's
        // performIdentifierAction in onCreateOptionsMenu; the Up arrow closes the screen without
        // setting a result.
        switch (item.getItemId()) {
            case R.id.menu_done:
                sendReminder();
                break;

            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendReminder() {
        Logger.logMessage("SubscriptionReminderActivity", "sendReminder()");
        // Hides the keyboard, then hands off; a duplicate tap is filtered inside
        // sendPaymentReminders by the sending flag.
        UiUtils.hideKeyboardAndRestore(SubscriptionReminderActivity.this, messageEditText);
        getReminderSender().sendPaymentReminders();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage("SubscriptionReminderActivity", "onActivityResult()");
        // Android calls onActivityResult before onResume, so attaching here means the sender
        // already has its activity at that point.
        getReminderSender().setActivity(this);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("SubscriptionReminderActivity", "onResume()");
        getReminderSender().setActivity(this);
    }

    @Override
    public void onPause() {
        Logger.logMessage("SubscriptionReminderActivity", "onPause()");
        // Detaching before super.onPause makes callbacks that arrive while the screen is paused
        // skip their dialogs.
        getReminderSender().setActivity(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("SubscriptionReminderActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("SubscriptionReminderActivity", "onCreateOptionsMenu()");
        // Clearing first keeps repeated menu creation from adding the done item twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.done_menu_item, menu);
        MenuItem doneItem = menu.findItem(R.id.menu_done);
        // A custom action view handles its own clicks instead of going through
        // onOptionsItemSelected, so the listener forwards them with performIdentifierAction and
        // both paths send the reminder.
        View itemView = MenuItemCompat.getActionView(doneItem);
        if (itemView != null) {
            TextView titleText = (TextView) itemView.findViewById(R.id.TextView_menu_title);
            titleText.setText(com.brirorix.instateam.R.string.send);

            final Menu optionsMenu = menu;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsMenu.performIdentifierAction(R.id.menu_done, 0);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the first press of the search key and a long press of the menu key; every other
        // key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only 1, 2 and 3 are recognised; any other value matches none of these three checks.
     */
    private boolean isTeamReminder() {
        return (this.reminderType == 1);
    }

    private boolean isItemReminder() {
        return (this.reminderType == 2);
    }

    private boolean isInvoiceReminder() {
        return (this.reminderType == 3);
    }

    /**
     * A non-static inner class, so it reads and writes the outer activity's fields directly
     * (sending, the ids, the message field); its own activity field only decides whether work goes
     * ahead.
     */
    public class ReminderSender {
        private Activity activity;

        public ReminderSender() {
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * API CALL: to send  payment reminders.
         */
        void sendPaymentReminders() {
            Logger.logLine("SubscriptionReminderActivity", "sendPaymentReminders()");
            // sending is set before the activity and network checks, so each early return below
            // has to clear it again.
            if (sending)
                return;
            sending = true;
            if (this.activity == null) {
                sending = false;
                return;
            }

            if (!checkNetworkAvailable()) {
                sending = false;
                return;
            }

            showProgressIndicator();
            SubscriptionPaymentReminder reminder = buildReminder();
            final Call<CommonResponse> networkCall = RequestManager.getInstance()
                    .getSubscriptionService(this.activity).sendPaymentReminder(reminder);
            // The call stays in networkCalls until one of the callbacks removes it.
            networkCalls.add(networkCall);
            networkCall.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // When the screen is detached but not finishing, the request state is still
                    // reset: progress hidden, sending cleared and the call removed. When it is
                    // detached and finishing, nothing is reset and the callback just returns.
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        sending = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    sending = false;
                    hideProgressIndicator();
                    Logger.logMessage("SubscriptionReminderActivity",
                            "sendPaymentReminders(): ERROR Case");

                    // A cancelled call ends without a message; other failures show the generic
                    // request-failed text.
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error_payment_reminder_request_failed);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // Same detached-state reset as in onFailure.
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        sending = false;
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    sending = false;
                    Logger.logMessage("SubscriptionReminderActivity",
                            "sendPaymentReminders()(): Success Case");

                    // Four outcomes: HTTP success with a body status of 200 shows a confirmation;
                    // HTTP success with any other status shows the server's error message if the
                    // body has one; an HTTP error parses the error body for a message and falls
                    // back to the generic text; a null response shows the generic text.
                    if (response != null && response.isSuccessful()) {
                        CommonResponse baseResponse = response.body();
                        if (baseResponse != null) {
                            if (baseResponse.status == 200) {
                                Logger.logMessage("SubscriptionReminderActivity",
                                        "Sent payment reminders.");

                                hideProgressIndicator();
                                AnalyticsEvents.logItemClick(activity,
                                        "sent_payment_reminder",
                                        "payment_reminder_send",
                                        teamName);

                                showMessageResWithListener(R.string.reminder_sent_successfully,
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // RESULT_OK is set only when the user dismisses the
                                                // success dialog, which is reached only with a body
                                                // status of 200.
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        });

                            } else {
                                Logger.logMessage("SubscriptionReminderActivity",
                                        "sendPaymentReminders(): Success Case: error case");

                                if (baseResponse.error != null) {
                                    Logger.logMessage("SubscriptionReminderActivity",
                                            "code = " + baseResponse.error.code);
                                    Logger.logMessage("SubscriptionReminderActivity",
                                            "msg = " + baseResponse.error.msg);
                                    showMessageText(baseResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            // A successful HTTP reply with a null body only hides the progress
                            // indicator; no message is shown.
                            hideProgressIndicator();
                        }

                    } else if (response != null) {
                        hideProgressIndicator();
                        Logger.logMessage("SubscriptionReminderActivity",
                                "sendPaymentReminders(): Un-success Case: " + response.message());
                        //error case
                        CommonResponse baseResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (baseResponse != null && baseResponse.error != null) {
                            Logger.logMessage("SubscriptionReminderActivity",
                                    "code = " + baseResponse.error.code);
                            Logger.logMessage("SubscriptionReminderActivity",
                                    "msg = " + baseResponse.error.msg);
                            showMessageText(baseResponse.error.msg);
                        } else {
                            showMessageRes(R.string.network_error_payment_reminder_request_failed);
                        }
                    } else {
                        hideProgressIndicator();
                        Logger.logMessage("SubscriptionReminderActivity",
                                "sendPaymentReminders(): Un-success Case");
                        showMessageRes(R.string.network_error_payment_reminder_request_failed);
                    }
                }
            });
        }

        /**
         * Returns false with no dialog when detached; when offline it also clears sending and
         * shows the titled no-network dialog itself, so the caller only has to return.
         */
        private boolean checkNetworkAvailable() {
            if (this.activity == null)
                return false;

            if (!NetworkUtils.isNetworkAvailable(this.activity)) {
                // No Network available
                Logger.logMessage("SubscriptionReminderActivity",
                        "isNetworkAvailable(): No N/w Available");

                hideProgressIndicator();
                sending = false;
                showTitledMessageRes(R.string.network_not_available_title,
                        R.string.network_not_available_msg);
                return false;
            }

            return true;
        }

        /**
         * Builds the body from the outer fields: type 3 gives teamId, message and members = [{id:
         * memberId, invoiceIds: [invoiceId]}] with no itemId; type 2 gives itemId plus one member
         * with only its id; type 1 gives one member and no item; any other type, such as the 0
         * default, gives itemId and no members.
         */
        private SubscriptionPaymentReminder buildReminder() {
            SubscriptionPaymentReminder reminder = new SubscriptionPaymentReminder();
            reminder.teamId = teamId;

            // Emptiness is checked on the untrimmed text, so whitespace-only input passes and is
            // sent as an empty string after trim; empty input leaves message unset.
            if (!TextUtils.isEmpty(messageEditText.getText().toString())) {
                reminder.message = messageEditText.getText().toString().trim();
            }

            // True for type 2 and for every value outside 1 to 3.
            if (!isInvoiceReminder() && !isTeamReminder()) {
                reminder.itemId = subscriptionItemId;
            }

            if (isTeamReminder() || isInvoiceReminder() || isItemReminder()) {
                SubscriptionPaymentReminderMember reminderMember = new SubscriptionPaymentReminderMember();
                reminderMember.id = memberId;

                if (isInvoiceReminder()) {
                    reminderMember.invoiceIds = new String[]{
                            invoiceId
                    };
                }

                reminder.members = new ArrayList<SubscriptionPaymentReminderMember>();
                reminder.members.add(reminderMember);
            }

            return reminder;
        }
    }
}
