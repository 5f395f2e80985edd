/*
 * Fills in the CardEntryPaymentActivity hooks for ticket purchases. The request comes from JSON in
 * the intent, needsCardEntry decides whether card entry is skipped, buy sends the purchase for
 * EVENT_ID, and referenceNumber reads the receipt number from the response.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PaymentSuccessResponse;
import com.brirorix.instateam.model.post.BuyTicketRequestModel;

import retrofit2.Call;

/**
 * Buys the tickets BuyTicketActivity prepared (POST /schedule/{id}/ticket/buy): with the saved card
 * it chose (CARD_SELECTED_GO_AND_BUY) at once, otherwise after card entry.
 */
public class TicketPaymentActivity extends CardEntryPaymentActivity {
    private static final String TAG = "TicketPaymentActivity";
    public static final String EVENT_ID = TAG + "#EVENT_ID";
    public static final String JSON_EXTRA_PAY_NOW_MODEL = TAG + "#JSON_EXTRA_PAY_NOW_MODEL";
    public static final String CARD_SELECTED_GO_AND_BUY = TAG + "#CARD_SELECTED_GO_AND_BUY";

    private BuyTicketRequestModel request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        String json = getIntent().getStringExtra(JSON_EXTRA_PAY_NOW_MODEL);
        // Parsed before super.onCreate, so the hooks already see it if the superclass calls them
        // there; missing JSON gives an empty request.
        request = TextUtils.isEmpty(json) ? new BuyTicketRequestModel() : new Gson().fromJson(json, BuyTicketRequestModel.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    boolean needsCardEntry() {
        // Card entry is skipped only when CARD_SELECTED_GO_AND_BUY is true and cardId is
        // non-empty.
        return !(getIntent().getBooleanExtra(CARD_SELECTED_GO_AND_BUY, false) && !TextUtils.isEmpty(request.cardId));
    }

    @Override
    Call<? extends CommonResponse> buy(String paymentToken, boolean saveCard) {
        // A null token means the saved-card path, so the request is sent with its cardId
        // unchanged.
        if (paymentToken != null) {
            request.paymentToken = paymentToken;
            request.saveCard = saveCard;
        }
        return RequestManager.getInstance().getPaidEventService(this).buyTicket(getIntent().getStringExtra(EVENT_ID), request);
    }

    @Override
    String referenceNumber(CommonResponse response) {
        // The response must be a PaymentSuccessResponse or the cast throws; missing paymentDetails
        // gives null.
        PaymentSuccessResponse success = (PaymentSuccessResponse) response;
        return success.paymentDetails != null ? success.paymentDetails.referenceNumber : null;
    }
}
