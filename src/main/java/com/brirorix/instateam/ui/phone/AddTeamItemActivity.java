/*
 * One form serves two modes, chosen by whether STRING_EXTRA_TEAM_ITEM_ID is non-empty. In edit
 * mode, onCreate starts loadItem(), which fetches the item and fills the fields, and save() then
 * sends updatePaymentItem built from that loaded item. Otherwise save() sends addPaymentItem for
 * the team id string. The due date is held in dueDateText's tag as yyyy-MM-dd while the view shows
 * a formatted copy, and setDueDate keeps the two in step. Both network paths share finishCall and
 * showError, and requestPending blocks a second save while one is in flight.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamItem;
import com.brirorix.instateam.model.TeamItemRequest;
import com.brirorix.instateam.model.TeamItemResponse;
import com.brirorix.instateam.model.post.PaymentInfo;
import com.brirorix.instateam.model.post.PaymentInfoRequest;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates a payment item (dues) for the selected teams, or edits STRING_EXTRA_TEAM_ITEM_ID: name,
 * price, due date and notes. Online payment uses the payee account and methods TeamItemListActivity
 * chose (STRING_EXTRA_PAYMENT_INFO_JSON) when IS_PAYMENT_SUPPORTED.
 */
public class AddTeamItemActivity extends BaseActivity {
    private static final String TAG = "AddTeamItemActivity";
    /**
     * Its string value is sent unchanged as the request's teamId when a new item is added.
     */
    public static final String STRING_EXTRA_TEAM_ID_WITH_COMMA = TAG + "#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    public static final String STRING_EXTRA_TEAM_NAME = TAG + "#STRING_EXTRA_TEAM_NAME";
    public static final String STRING_EXTRA_CURRENCY_SYMBOL = TAG + "#STRING_EXTRA_CURRENCY_SYMBOL";
    public static final String STRING_EXTRA_PAYMENT_INFO_JSON = TAG + "#STRING_EXTRA_PAYMENT_INFO_JSON";
    public static final String STRING_EXTRA_TEAM_ITEM_ID = TAG + "#STRING_EXTRA_TEAM_ITEM_ID";
    /**
     * Read together with STRING_EXTRA_PAYMENT_INFO_JSON; payment info is attached only when this
     * is true and the JSON is non-empty.
     */
    public static final String IS_PAYMENT_SUPPORTED = TAG + "#IS_PAYMENT_SUPPORTED";
    private static final int STATUS_SUCCESS = 200;

    private EditText nameText;
    private EditText priceText;
    private TextView dueDateText;
    private EditText notesText;

    /**
     * Used only for new items; an edited item keeps its own teamId.
     */
    private String teamIds;
    private String itemId;
    /**
     * Null until loadItem succeeds; a non-null value switches save() to the update endpoint.
     */
    private TeamItem item;
    private boolean requestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_team_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        teamIds = getIntent().getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
        itemId = getIntent().getStringExtra(STRING_EXTRA_TEAM_ITEM_ID);
        setTitle(TextUtils.isEmpty(itemId) ? R.string.add_item : R.string.edit_item);

        nameText = (EditText) findViewById(R.id.EditText_item_name);
        priceText = (EditText) findViewById(R.id.EditText_item_price);
        dueDateText = (TextView) findViewById(R.id.TextView_due_date);
        notesText = (EditText) findViewById(R.id.EditText_item_notes);
        nameText.setHint(R.string.item_name);
        dueDateText.setHint(R.string.due_date);
        notesText.setHint(R.string.notes);
        String currencySymbol = getIntent().getStringExtra(STRING_EXTRA_CURRENCY_SYMBOL);
        priceText.setHint(TextUtils.isEmpty(currencySymbol) ? "0.0" : currencySymbol + " 0.0");
        dueDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDueDate();
            }
        });
        // Fields stay empty until the loaded item fills them in onResponse.
        if (!TextUtils.isEmpty(itemId)) {
            loadItem();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        UiUtils.forwardActionView(menu, R.id.menu_save, R.string.save);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_save) {
            save();
            return true;
        } else if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void pickDueDate() {
        // The picker opens on today's date, not on any due date already set.
        Calendar now = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, so month index 0 is written as "01"; %04d and
                // %02d zero-pad, so day 5 becomes "05".
                setDueDate(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setDueDate(String date) {
        // save() reads this tag, not the shown text, so the tag must always hold the raw
        // yyyy-MM-dd value or null.
        dueDateText.setTag(date);
        // A null or empty date clears the text so the due-date hint shows again.
        dueDateText.setText(TextUtils.isEmpty(date) ? null
                : DateHelper.parseDate(date, "yyyy-MM-dd", "MM-dd-yy (EEE)", this));
    }

    private void loadItem() {
        // On failure here item stays null, and save() then refuses to run in edit mode.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        showProgressIndicator();
        Call<TeamItemResponse> call = RequestManager.getInstance().getPaymentService(this).getPaymentItemDetails(itemId);
        networkCalls.add(call);
        call.enqueue(new Callback<TeamItemResponse>() {
            @Override
            public void onResponse(Call<TeamItemResponse> call, Response<TeamItemResponse> response) {
                // finishCall returns false once the activity is finishing, and the callback then
                // leaves the views alone.
                if (!finishCall(call)) {
                    return;
                }
                TeamItemResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS && body.item != null) {
                    item = body.item;
                    nameText.setText(item.name);
                    // A price of 0 is left blank so the currency hint shows instead of a zero
                    // amount.
                    priceText.setText(item.price == 0.0d ? "" : UiUtils.formatMoney(item.price));
                    setDueDate(item.dueDate);
                    notesText.setText(item.notes);
                } else {
                    // TeamItemResponse can be passed here because it is a CommonResponse subtype.
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<TeamItemResponse> call, Throwable t) {
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    private void save() {
        if (requestPending) {
            return;
        }
        // With an item id but no loaded item (load failed or still running), saving would fall
        // through to addPaymentItem and create a new item, so it is blocked.
        if (item == null && !TextUtils.isEmpty(itemId)) {
            showMessageRes(R.string.network_error);
            return;
        }
        String name = nameText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showMessageRes(R.string.enter_item_name);
            return;
        }
        double price;
        try {
            price = Double.parseDouble(priceText.getText().toString().trim());
        } catch (NumberFormatException e) {
            price = -1;
        }
        if (price <= 0) {
            showMessageRes(R.string.enter_price);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        // When editing, the request starts from the loaded item, and the fields below overwrite
        // the values the form edits.
        TeamItemRequest request = item != null ? new TeamItemRequest(item) : new TeamItemRequest();
        request.teamId = item != null ? item.teamId : teamIds;
        request.name = name;
        request.price = price;
        // Null when no date was picked and the loaded item had none.
        request.dueDate = (String) dueDateText.getTag();
        request.notes = notesText.getText().toString().trim();
        String paymentInfoJson = getIntent().getStringExtra(STRING_EXTRA_PAYMENT_INFO_JSON);
        // Payment info is attached only when creating an item; its JSON is parsed with Gson into
        // PaymentInfo.
        if (item == null && getIntent().getBooleanExtra(IS_PAYMENT_SUPPORTED, false) && !TextUtils.isEmpty(paymentInfoJson)) {
            request.paymentInfo = new PaymentInfoRequest(new Gson().fromJson(paymentInfoJson, PaymentInfo.class));
        }
        requestPending = true;
        showProgressIndicator();
        RequestManager.PaymentService service = RequestManager.getInstance().getPaymentService(this);
        Call<CommonResponse> call = item != null ? service.updatePaymentItem(request) : service.addPaymentItem(request);
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // Cleared before finishCall so a finishing activity does not keep the flag set.
                requestPending = false;
                if (!finishCall(call)) {
                    return;
                }
                CommonResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                requestPending = false;
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    /**
     * Removes the call from networkCalls in every case, then returns false if the activity is
     * finishing; otherwise it hides the progress indicator and returns true so the caller may
     * update the UI.
     */
    private boolean finishCall(Call<?> call) {
        networkCalls.remove(call);
        if (isFinishing()) {
            return false;
        }
        hideProgressIndicator();
        return true;
    }

    /**
     * Shows the server's error text when the body carries one; a null body, as from an HTTP error,
     * gives the generic network message.
     */
    private void showError(CommonResponse body) {
        if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
            showMessageText(body.error.msg);
        } else {
            showMessageRes(R.string.network_error);
        }
    }
}
