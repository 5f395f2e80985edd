package com.brirorix.instateam.ui.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Invoice;
import com.brirorix.instateam.model.MemberSubscriptionDetailResponse;
import com.brirorix.instateam.model.PayNowEntity;
import com.brirorix.instateam.model.PayNowMember;
import com.brirorix.instateam.model.PayNowModel;
import com.brirorix.instateam.model.Subscription;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One member's subscription (MEMBER_SUBSCRIPTION_ID): its amount, frequency and status and its
 * invoices. An unpaid invoice is paid in SubscriptionPaymentReviewActivity, a paid one shows its
 * payments in InvoiceInfoActivity; an active subscription can be ended (unsubscribe).
 */
public class MemberSubscriptionDetailActivity extends BaseActivity {
    private static final String TAG = "MemberSubscriptionDetailActivity";
    public static final String MEMBER_SUBSCRIPTION_ID = TAG + "#MEMBER_SUBSCRIPTION_ID";
    public static final String CAN_MANAGE_STRIPE_AND_CARD = TAG + "#CAN_MANAGE_STRIPE_AND_CARD";
    public static final String CAN_MANAGE_MANAGE_PAYMENTS = TAG + "#CAN_MANAGE_MANAGE_PAYMENTS";
    public static final String IS_GET_SELF_CARD = TAG + "#IS_GET_SELF_CARD";
    private static final int REQUEST_CODE_PAY = 1;
    private static final int MENU_UNSUBSCRIBE = 1;
    private static final int STATUS_SUCCESS = 200;

    private String memberSubscriptionId;
    private boolean canManagePayment;
    private boolean isGetSelfCard;
    private Subscription subscription;
    private String currencySymbol = "";
    private GeneralSwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    private final ArrayList<Invoice> invoices = new ArrayList<Invoice>();
    private InvoiceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_reminder_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        memberSubscriptionId = getIntent().getStringExtra(MEMBER_SUBSCRIPTION_ID);
        canManagePayment = getIntent().getBooleanExtra(CAN_MANAGE_MANAGE_PAYMENTS, false);
        isGetSelfCard = getIntent().getBooleanExtra(IS_GET_SELF_CARD, false);

        emptyView = (TextView) findViewById(R.id.TextView_empty_list);
        emptyView.setText(R.string.no_invoices);
        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSubscription();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new InvoiceAdapter();
        recyclerView.setAdapter(adapter);
        findViewById(R.id.ad_view).setVisibility(View.GONE);
        loadSubscription();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (subscription != null && subscription.isSubscriptionActive() && (canManagePayment || isGetSelfCard)) {
            menu.add(Menu.NONE, MENU_UNSUBSCRIBE, Menu.NONE, R.string.unsubscribe);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_UNSUBSCRIBE) {
            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
                    .setMessage(R.string.want_to_unsubscribe)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unsubscribe();
                        }
                    }));
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PAY && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            loadSubscription();
        }
    }

    private void loadSubscription() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            swipeRefresh.setRefreshing(false);
            showMessageRes(R.string.network_error);
            return;
        }
        swipeRefresh.setRefreshing(true);
        Call<MemberSubscriptionDetailResponse> call = RequestManager.getInstance().getSubscriptionService(this)
                .getMemberSubscriptionItem(memberSubscriptionId);
        networkCalls.add(call);
        call.enqueue(new Callback<MemberSubscriptionDetailResponse>() {
            @Override
            public void onResponse(Call<MemberSubscriptionDetailResponse> call, Response<MemberSubscriptionDetailResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                MemberSubscriptionDetailResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS && body.subscriptionItem != null) {
                    subscription = body.subscriptionItem;
                    if (body.currencySymbol != null) {
                        currencySymbol = body.currencySymbol;
                    }
                    setTitle(subscription.name);
                    getSupportActionBar().setSubtitle(currencySymbol + UiUtils.formatMoney(subscription.amount)
                            + " - " + subscription.getFrequencyName() + " - " + subscription.getSubscriptionStatus(getResources()));
                    invoices.clear();
                    if (subscription.invoices != null) {
                        invoices.addAll(subscription.invoices);
                    }
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(invoices.isEmpty() ? View.VISIBLE : View.GONE);
                    refreshOptionsMenu();
                } else {
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<MemberSubscriptionDetailResponse> call, Throwable t) {
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    private void unsubscribe() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        showProgressIndicator();
        Call<CommonResponse> call = RequestManager.getInstance().getSubscriptionService(this)
                .unsubscribeMember(memberSubscriptionId);
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if (!finishCall(call)) {
                    return;
                }
                CommonResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS) {
                    setResult(RESULT_OK);
                    loadSubscription();
                } else {
                    showError(body);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if (finishCall(call) && !call.isCanceled()) {
                    showMessageRes(R.string.network_error);
                }
            }
        });
    }

    private void payInvoice(Invoice invoice) {
        PayNowModel payNowModel = new PayNowModel();
        payNowModel.teamId = subscription.teamId;
        payNowModel.memberId = subscription.memberId;
        payNowModel.amount = invoice.amount != null ? invoice.amount : 0;
        payNowModel.currencySymbol = currencySymbol;
        PayNowMember member = new PayNowMember();
        member.id = subscription.memberId;
        member.entities = new ArrayList<PayNowEntity>();
        member.entities.add(new PayNowEntity(invoice.id, payNowModel.amount));
        payNowModel.members = new ArrayList<PayNowMember>();
        payNowModel.members.add(member);
        SubscriptionPaymentReviewActivity.SelectedItems selected = new SubscriptionPaymentReviewActivity.SelectedItems();
        selected.invoices = new ArrayList<Invoice>();
        selected.invoices.add(invoice);

        Intent intent = new Intent(this, SubscriptionPaymentReviewActivity.class);
        intent.putExtra("SubscriptionPaymentReviewActivity#JSON_EXTRA_PAY_NOW_MODEL", new Gson().toJson(payNowModel));
        intent.putExtra("SubscriptionPaymentReviewActivity#JSON_EXTRA_SELECTED_ITEMS_MODEL", new Gson().toJson(selected));
        intent.putExtra("SubscriptionPaymentReviewActivity#CAN_MANAGE_PAYMENT", canManagePayment);
        intent.putExtra("SubscriptionPaymentReviewActivity#IS_GET_SELF_CARD", isGetSelfCard);
        startActivityForResult(intent, REQUEST_CODE_PAY);
    }

    private void showInvoice(Invoice invoice) {
        Intent intent = new Intent(this, InvoiceInfoActivity.class);
        if (invoice.payments != null && !invoice.payments.isEmpty()) {
            intent.putExtra("InvoiceInfoActivity#JSON_EXTRA_INVOICE_PAYMENTS_MODEL", new Gson().toJson(invoice.payments));
        }
        intent.putExtra("InvoiceInfoActivity#PAID_INVOICE", invoice.isPaid());
        intent.putExtra("InvoiceInfoActivity#CURRENCY_SYMOBOL", currencySymbol);
        intent.putExtra("InvoiceInfoActivity#INVOICE_AMOUNT", currencySymbol + " "
                + UiUtils.formatMoney(invoice.amount != null ? invoice.amount : 0));
        startActivity(intent);
    }

    private boolean finishCall(Call<?> call) {
        networkCalls.remove(call);
        if (isFinishing()) {
            return false;
        }
        swipeRefresh.setRefreshing(false);
        hideProgressIndicator();
        return true;
    }

    private void showError(CommonResponse body) {
        if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
            showMessageText(body.error.msg);
        } else {
            showMessageRes(R.string.network_error);
        }
    }

    private class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {

        class InvoiceViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;
            final TextView statusView;

            InvoiceViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(android.R.id.text1);
                statusView = (TextView) itemView.findViewById(android.R.id.text2);
            }
        }

        @Override
        public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new InvoiceViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public int getItemCount() {
            return invoices.size();
        }

        @Override
        public void onBindViewHolder(InvoiceViewHolder holder, int position) {
            final Invoice invoice = invoices.get(position);
            holder.titleView.setText((invoice.date != null ? invoice.date + "  " : "") + currencySymbol
                    + UiUtils.formatMoney(invoice.amount != null ? invoice.amount : 0));
            holder.statusView.setText(invoice.getPaymentStatusResId());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (invoice.isUnpaid() && (canManagePayment || isGetSelfCard)) {
                        payInvoice(invoice);
                    } else {
                        showInvoice(invoice);
                    }
                }
            });
        }
    }
}
