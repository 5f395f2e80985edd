/*
 * Collects one offline payment for an event and sends it to the server as a new paid member. The
 * form fields, the payment-method picker and the send-ticket box are set up in onCreate; the Save
 * action calls save. save checks the input, builds a RequestMember with today's date, wraps it in
 * a RequestMemberHolder carrying the notify flag and posts it for the event id taken from the
 * intent. requestPending stops a second post while one is in flight, and a status of 200 closes
 * the screen with RESULT_OK.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.RequestMember;
import com.brirorix.instateam.model.RequestMemberHolder;
import com.brirorix.instateam.model.SalesPaymentSuccessResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers a member who paid for a paid event outside the app (cash, check or other): name,
 * e-mail, tickets and amount (POST /schedule/{id}/paid/member); with "send ticket" checked the
 * member gets the ticket by e-mail.
 */
public class AddPaidMemberActivity extends BaseActivity {
    private static final String TAG = "AddPaidMemberActivity";
    public static final String EVENT_ID = TAG + "#EVENT_ID";
    /**
     * Not read anywhere in this class.
     */
    public static final String PAYMENT_GATEWAY = TAG + "#PAYMENT_GATEWAY";
    private static final int STATUS_SUCCESS = 200;

    private EditText firstNameText;
    private EditText lastNameText;
    private EditText emailText;
    private EditText ticketCountText;
    private EditText amountText;
    private TextView paymentMethodText;
    private CheckBox notifyCheckBox;
    /**
     * True from the moment a request is sent until either callback runs; while it is set, save
     * returns at once, so repeated taps cannot post the same member twice.
     */
    private boolean requestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_paid_member);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        firstNameText = (EditText) findViewById(R.id.EditText_first_name);
        lastNameText = (EditText) findViewById(R.id.EditText_last_name);
        emailText = (EditText) findViewById(R.id.EditText_email);
        ticketCountText = (EditText) findViewById(R.id.EditText_ticket_count);
        amountText = (EditText) findViewById(R.id.EditText_amount);
        paymentMethodText = (TextView) findViewById(R.id.TextView_payment_method);
        notifyCheckBox = (CheckBox) findViewById(R.id.CheckBox_send_ticket);
        firstNameText.setHint(R.string.enter_first_name);
        lastNameText.setHint(R.string.last_name);
        emailText.setHint(R.string.email);
        ticketCountText.setHint(R.string.enter_ticket_count);
        amountText.setHint(R.string.amount);
        notifyCheckBox.setText(R.string.send_ticket_via_email);
        // The ticket e-mail is on by default; the box's state is copied into holder.notify when
        // saving.
        notifyCheckBox.setChecked(true);
        paymentMethodText.setText(R.string.cash);
        paymentMethodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] methods = {getString(R.string.cash), getString(R.string.check), getString(R.string.others)};
                showAlertDialog(createAlertDialogBuilder().setItems(methods, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped row, so it maps straight into methods;
                        // the chosen label text itself is what is later sent as the payment
                        // method.
                        paymentMethodText.setText(methods[which]);
                    }
                }));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        UiUtils.forwardActionView(menu, R.id.menu_save, R.string.save);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            save();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        if (requestPending) {
            return;
        }
        String firstName = firstNameText.getText().toString().trim();
        String email = emailText.getText().toString().trim();
        // Checks run in a fixed order and stop at the first failure: first name, then e-mail, then
        // ticket count, then network, so only one message is shown at a time.
        if (TextUtils.isEmpty(firstName)) {
            showMessageRes(R.string.enter_first_name);
            return;
        }
        if (!EmailUtils.isValidEmail(email, false)) {
            showMessageRes(R.string.invalid_email_id);
            return;
        }
        int ticketCount;
        try {
            // Empty or non-numeric text such as "abc" becomes 0 here, and 0 or a negative count
            // such as "-1" is rejected just below with the same hint message.
            ticketCount = Integer.parseInt(ticketCountText.getText().toString().trim());
        } catch (NumberFormatException e) {
            ticketCount = 0;
        }
        if (ticketCount <= 0) {
            showMessageRes(R.string.enter_ticket_count);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        // Last name and amount are optional and sent as trimmed text without checks. The date
        // pattern uses Locale.US so the digits and format stay the same whatever the device
        // language is.
        RequestMember member = new RequestMember(firstName, lastNameText.getText().toString().trim(), email,
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()),
                paymentMethodText.getText().toString(), ticketCount, amountText.getText().toString().trim());
        RequestMemberHolder holder = new RequestMemberHolder(member);
        holder.notify = notifyCheckBox.isChecked();
        // Set before the progress indicator and the request, so a second save is blocked even
        // before the call is enqueued.
        requestPending = true;
        showProgressIndicator();
        Call<SalesPaymentSuccessResponse> call = RequestManager.getInstance().getPaidMemberService(this)
                .addPaidMember(getIntent().getStringExtra(EVENT_ID), holder);
        networkCalls.add(call);
        call.enqueue(new Callback<SalesPaymentSuccessResponse>() {
            @Override
            public void onResponse(Call<SalesPaymentSuccessResponse> call, Response<SalesPaymentSuccessResponse> response) {
                // Cleared before the finishing check so the flag is reset on every path, including
                // when the activity is closing.
                requestPending = false;
                networkCalls.remove(call);
                if (isFinishing()) {
                    return;
                }
                hideProgressIndicator();
                SalesPaymentSuccessResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS) {
                    // No result data is attached; the caller gets only RESULT_OK.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
                    showMessageText(body.error.msg);
                } else {
                    showMessageRes(R.string.network_error);
                }
            }

            @Override
            public void onFailure(Call<SalesPaymentSuccessResponse> call, Throwable t) {
                requestPending = false;
                networkCalls.remove(call);
                if (!isFinishing()) {
                    hideProgressIndicator();
                    // A cancelled call hides the progress indicator but shows no error.
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            }
        });
    }
}
