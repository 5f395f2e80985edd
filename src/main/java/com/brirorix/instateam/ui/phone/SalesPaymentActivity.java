/*
 * Supplies the sale-specific hooks of the payment flow in CardEntryPaymentActivity: whether card
 * entry is needed, the purchase request, and how the reference number is read from its response.
 * The sale model is parsed from the launch intent before the superclass onCreate runs, so any hook
 * called from there already sees it.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.SaleItemModel;
import com.brirorix.instateam.model.SalesPaymentSuccessResponse;

import retrofit2.Call;

/**
 * Records a point-of-sale purchase at a paid event (POST /schedule/{id}/sale/item/buy) for the
 * items SalesPaymentReviewActivity summed up: a card payment goes through card entry, cash and
 * other methods are recorded at once.
 */
public class SalesPaymentActivity extends CardEntryPaymentActivity {
    private static final String TAG = "SalesPaymentActivity";
    public static final String EVENT_ID = TAG + "#EVENT_ID";
    public static final String JSON_EXTRA_PAY_NOW_MODEL = TAG + "#JSON_EXTRA_PAY_NOW_MODEL";

    private SaleItemModel saleItemModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        String json = getIntent().getStringExtra(JSON_EXTRA_PAY_NOW_MODEL);
        // Missing or empty JSON gives a default SaleItemModel instead of leaving the field null.
        saleItemModel = TextUtils.isEmpty(json) ? new SaleItemModel() : new Gson().fromJson(json, SaleItemModel.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    boolean needsCardEntry() {
        // Only a credit-card pay method goes through card entry; other methods buy straight away.
        return saleItemModel.isCreditCardAsPayMethod();
    }

    @Override
    Call<? extends CommonResponse> buy(String paymentToken, boolean saveCard) {
        // With no token (no card entry), the model is sent unchanged and any token it already
        // holds stays.
        if (paymentToken != null) {
            saleItemModel.paymentToken = paymentToken;
        }
        return RequestManager.getInstance().getSalesPaymentService(this)
                .buySaleItem(getIntent().getStringExtra(EVENT_ID), saleItemModel);
    }

    @Override
    String referenceNumber(CommonResponse response) {
        SalesPaymentSuccessResponse success = (SalesPaymentSuccessResponse) response;
        // Null when the response has no payment details.
        return success.paymentDetails != null ? success.paymentDetails.referenceNumber : null;
    }
}
