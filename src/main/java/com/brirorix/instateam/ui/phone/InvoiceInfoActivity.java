/*
 * Shows a read-only list of the payments made against one invoice, with the invoice amount as the
 * title and paid or unpaid as the subtitle. All of it comes from intent extras: the amount string,
 * the paid flag, a currency symbol, and the payments as JSON. onCreate decodes the JSON once into
 * the list the adapter reads. Nothing is fetched or changed on this screen.
 */
package com.brirorix.instateam.ui.phone;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.InvoicePayment;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;

/**
 * An invoice's amount, paid state and the payments made against it, as the caller hands them in.
 */
public class InvoiceInfoActivity extends BaseActivity {
    private static final String TAG = "InvoiceInfoActivity";
    public static final String JSON_EXTRA_INVOICE_PAYMENTS_MODEL = TAG + "#JSON_EXTRA_INVOICE_PAYMENTS_MODEL";
    public static final String PAID_INVOICE = TAG + "#PAID_INVOICE";
    public static final String CURRENCY_SYMOBOL = TAG + "#CURRENCY_SYMOBOL";
    public static final String INVOICE_AMOUNT = TAG + "#INVOICE_AMOUNT";

    private final ArrayList<InvoicePayment> payments = new ArrayList<InvoicePayment>();
    private String currencySymbol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_reminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is the amount string exactly as the caller formatted it; nothing is computed
        // here.
        setTitle(getIntent().getStringExtra(INVOICE_AMOUNT));
        // A missing paid flag shows as unpaid.
        getSupportActionBar().setSubtitle(getIntent().getBooleanExtra(PAID_INVOICE, false) ? R.string.paid : R.string.unpaid);
        currencySymbol = getIntent().getStringExtra(CURRENCY_SYMOBOL);
        // Defaults to an empty string because string concatenation of a null would put "null" in
        // front of every amount.
        if (currencySymbol == null) {
            currencySymbol = "";
        }
        String json = getIntent().getStringExtra(JSON_EXTRA_INVOICE_PAYMENTS_MODEL);
        // An absent or empty extra, or JSON that decodes to null, leaves the list empty and the
        // empty text visible.
        if (!TextUtils.isEmpty(json)) {
            ArrayList<InvoicePayment> given = new Gson().fromJson(json, new TypeToken<ArrayList<InvoicePayment>>() {
            }.getType());
            if (given != null) {
                payments.addAll(given);
            }
        }
        // Pull to refresh and the ad from the shared layout are unused, since the data is fixed
        // for this screen.
        findViewById(R.id.SwipeRefreshLayout).setEnabled(false);
        findViewById(R.id.ad_view).setVisibility(View.GONE);
        TextView emptyView = (TextView) findViewById(R.id.TextView_empty_list);
        emptyView.setText(R.string.no_payments);
        emptyView.setVisibility(payments.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PaymentAdapter());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.PaymentViewHolder> {

        class PaymentViewHolder extends RecyclerView.ViewHolder {
            final TextView amountView;
            final TextView detailView;

            PaymentViewHolder(View itemView) {
                super(itemView);
                amountView = (TextView) itemView.findViewById(android.R.id.text1);
                detailView = (TextView) itemView.findViewById(android.R.id.text2);
            }
        }

        @Override
        public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PaymentViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public int getItemCount() {
            return payments.size();
        }

        @Override
        public void onBindViewHolder(PaymentViewHolder holder, int position) {
            InvoicePayment payment = payments.get(position);
            // The first line holds the symbol and the formatted amount, with 0 when amount is
            // null. Only when cardLast4 is set do two spaces, the card brand, " ****" and the last
            // four follow; e.g. brand B and last four 1234 end the line in "  B ****1234".
            holder.amountView.setText(currencySymbol + UiUtils.formatMoney(payment.amount != null ? payment.amount : 0)
                    + (TextUtils.isEmpty(payment.cardLast4) ? "" : "  " + payment.cardBrand + " ****" + payment.cardLast4));
            // When remarks are present, they follow the payment time after two spaces.
            holder.detailView.setText(payment.getPaymentTime()
                    + (TextUtils.isEmpty(payment.remarks) ? "" : "  " + payment.remarks));
            // The status color is set on every bind, so a recycled row never keeps a previous
            // row's color.
            holder.detailView.setTextColor(payment.getPaymentStatusColorCode(getResources()));
        }
    }
}
