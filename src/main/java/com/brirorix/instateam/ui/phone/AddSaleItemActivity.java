/*
 * Validates a name and a positive price typed into the shared item form, then posts them as a
 * one-item list to the sale-item service for the EVENT_ID extra. It closes with RESULT_OK once the
 * response body reports status 200. The requestPending flag is set just before the call is
 * enqueued and cleared in both callbacks, so repeated Save taps send one request. Each call sits
 * in networkCalls until its callback runs, and a callback that arrives after the activity began
 * finishing changes no UI.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.AddSaleItem;
import com.brirorix.instateam.model.AddSaleItemRequest;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adds an item (name and price) that can be sold at a paid event (POST /schedule/{id}/sale/item).
 * Uses the payment item form without its date and notes.
 */
public class AddSaleItemActivity extends BaseActivity {
    /**
     * Extra keys are built from TAG, so EVENT_ID is "AddSaleItemActivity#EVENT_ID"; callers must
     * use these constants rather than their own strings.
     */
    private static final String TAG = "AddSaleItemActivity";
    public static final String EVENT_ID = TAG + "#EVENT_ID";
    public static final String CURRENCY_SYMBOL = TAG + "#CURRENCY_SYMBOL";
    /**
     * Compared with the status field inside the response body, not with the HTTP code.
     */
    private static final int STATUS_SUCCESS = 200;

    private EditText nameText;
    private EditText priceText;
    /**
     * True from enqueue until either callback runs; save() returns at once while it is set.
     */
    private boolean requestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_team_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.add_item);
        nameText = (EditText) findViewById(R.id.EditText_item_name);
        priceText = (EditText) findViewById(R.id.EditText_item_price);
        // The layout is the payment item form, whose due-date and notes fields have no place in
        // this request and are hidden.
        findViewById(R.id.TextView_due_date).setVisibility(View.GONE);
        findViewById(R.id.EditText_item_notes).setVisibility(View.GONE);
        String currencySymbol = getIntent().getStringExtra(CURRENCY_SYMBOL);
        // A symbol such as "$" gives the hint "$ 0.0"; a missing or empty extra gives plain "0.0".
        priceText.setHint(TextUtils.isEmpty(currencySymbol) ? "0.0" : currencySymbol + " 0.0");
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
            // Up finishes without calling setResult, so the caller gets the default
            // RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // Drops the tap while a request is pending.
        if (requestPending) {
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
            // Unparseable text such as "" or "abc" becomes -1, so it fails the same check as zero
            // or a negative price; "12.50" parses to 12.5 and passes.
            price = -1;
        }
        if (price <= 0) {
            showMessageRes(R.string.enter_price);
            return;
        }
        // The network is checked only after the input passes, so input errors are reported first
        // even offline.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        AddSaleItemRequest request = new AddSaleItemRequest();
        request.items = new ArrayList<AddSaleItem>();
        request.items.add(new AddSaleItem(name, price));
        requestPending = true;
        showProgressIndicator();
        Call<CommonResponse> call = RequestManager.getInstance().getSaleItemService(this)
                .addSaleItem(getIntent().getStringExtra(EVENT_ID), request);
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // Cleared before the finishing check so the flag never stays set.
                requestPending = false;
                networkCalls.remove(call);
                if (isFinishing()) {
                    return;
                }
                hideProgressIndicator();
                CommonResponse body = response.body();
                // Retrofit leaves body() null for a non-2xx reply, so such replies fall through to
                // the generic network error message.
                if (body != null && body.status == STATUS_SUCCESS) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
                    showMessageText(body.error.msg);
                } else {
                    showMessageRes(R.string.network_error);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                requestPending = false;
                networkCalls.remove(call);
                if (!isFinishing()) {
                    hideProgressIndicator();
                    // A canceled call also reports through onFailure; no message is shown for it.
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            }
        });
    }
}
