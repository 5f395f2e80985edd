/*
 * Shows the payment cards of one member and team and how each card is used, fetched from the
 * payment service. The member and team ids come from the launching intent on first creation and
 * from the saved state afterwards. PaymentCardLoader keeps a reference to the activity, which is
 * set on resume and by reloadData and cleared on pause. It runs one request at a time, guarded by
 * the outer loading flag. Its callback drives the progress indicator, the empty state, error
 * messages and the adapter, which copies the card list and binds each card to a three-line row.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PaymentCard;
import com.brirorix.instateam.model.PaymentCardsResponse;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Response;

public class CardUsageInfoActivity extends BaseListActivity {

    /**
     * Both ids are passed unchanged to getPaymentCards; if the intent is null on first creation
     * they stay null.
     */
    private String memberId, teamId;
    private PaymentCardLoader cardLoader;
    private PaymentCardAdapter cardAdapter;
    /**
     * True while a request is in flight; loadPaymentCards does nothing while it is set, every
     * early return clears it, and the callbacks clear it unless the activity is finishing.
     */
    private boolean loading;

    /**
     * Created lazily and then reused, so onResume, reloadData and onPause all set and clear the
     * activity on the same loader instance.
     */
    private PaymentCardLoader getCardLoader(){
        if (cardLoader == null){
            cardLoader = new PaymentCardLoader();
        }
        return cardLoader;
    }

    @Override
    SearchableAdapter createAdapter() {
        // Keeps a typed reference so the load callback can call setCards on it without a cast.
        cardAdapter = new PaymentCardAdapter();
        return cardAdapter;
    }

    @Override
    void reloadData() {
        // The activity is attached first because loadPaymentCards returns at once when the loader
        // has no activity.
        getCardLoader().setActivity(this);
        getCardLoader().loadPaymentCards();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine("CardUsageInfoActivity","onCreate()");
        initialize(savedInstanceState);
        // The bundle keys match the ones written in onSaveInstanceState, so ids survive
        // recreation; on first creation they are read from intent extras under the same keys.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                // The key is the simple class name plus "#MEMBER_ID", so a caller must build the
                // extra key the same way.
                this.memberId = intent.getStringExtra(CardUsageInfoActivity.class.getSimpleName() + "#MEMBER_ID");
                this.teamId = intent.getStringExtra(CardUsageInfoActivity.class.getSimpleName() + "#TEAM_ID");
            }
        } else {
            this.memberId = savedInstanceState.getString(CardUsageInfoActivity.class.getSimpleName() + "#MEMBER_ID");
            this.teamId = savedInstanceState.getString(CardUsageInfoActivity.class.getSimpleName() + "#TEAM_ID");
        }

        setRefreshEnabled(true);
        setSearchEnabled(false);
    }

    @Override
    protected void onPause() {
        Logger.logLine("CardUsageInfoActivity","onPause()");
        super.onPause();
        // With the activity cleared, a callback that arrives later takes the activity == null
        // branch: it only hides progress, clears loading and untracks the call, and shows no
        // messages or data.
        getCardLoader().setActivity(null);
    }

    @Override
    public void onResume(){
        super.onResume();
        Logger.logLine("CardUsageInfoActivity","onResume()");
        getCardLoader().setActivity(this);
        // Reloads on every resume; if an earlier request is still pending, loading is still true
        // and this call is skipped.
        getCardLoader().loadPaymentCards();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        Logger.logMessage("CardUsageInfoActivity","onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        outState.putString(CardUsageInfoActivity.class.getSimpleName() + "#MEMBER_ID",this.memberId);
        outState.putString(CardUsageInfoActivity.class.getSimpleName() + "#TEAM_ID",this.teamId);
    }

    @Override
    int getEmptyMessageResId() {
        return R.string.empty_card_usage_info;
    }

    /**
     * Issues the card request and handles its result on behalf of the outer activity; its own
     * activity field is the gate that says whether results may still be shown.
     */
    public class PaymentCardLoader{

        private Activity activity;

        public PaymentCardLoader(){
        }

        /**
         * With no activity it returns false and does nothing else; with no network it also hides
         * progress, clears loading and shows the titled no-network message.
         */
        private boolean checkNetwork(){
            if(this.activity == null){
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("CardUsageInfoActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                loading = false;
                showTitledMessageRes(R.string.network_not_available_title, R.string.network_not_available_msg);
                return false;
            }
            return true;
        }

        public void setActivity(Activity activity){
            this.activity = activity;
        }

        public void loadPaymentCards(){
            Logger.logMessage("CardUsageInfoActivity","loadPaymentCards()");
            // loading is set before the checks so a repeated call is ignored, and each early
            // return resets it so a later call can try again.
            if(!loading){
                loading = true;
                if(this.activity == null){
                    loading = false;
                    return;
                }
                if(!checkNetwork()){
                    loading = false;
                    return;
                }
                showProgressIndicator();
                final retrofit2.Call<PaymentCardsResponse> call = RequestManager.getInstance().getPaymentService(this.activity).getPaymentCards(memberId, teamId, true);
                // The call is kept in networkCalls while pending, and each callback branch that
                // runs removes it again.
                networkCalls.add(call);
                call.enqueue(new Callback<PaymentCardsResponse>() {
                    @Override
                    public void onFailure(retrofit2.Call<PaymentCardsResponse> call, Throwable throwable) {
                        // The payment service is reset first, on every outcome. The no-network
                        // message is shown only when call.isCanceled() is false.
                        RequestManager.getInstance().resetPaymentService();
                        // activity here is the loader's field, read when the callback runs rather
                        // than when the call was queued, so it reflects any onPause that happened
                        // meanwhile.
                        if(activity == null && !isFinishing()){
                            hideProgressIndicator();
                            loading = false;
                            networkCalls.remove(call);
                        }
                        if(activity != null && !isFinishing()) {
                            networkCalls.remove(call);
                            loading = false;
                            Logger.logMessage("CardUsageInfoActivity", "loadPaymentCards(): ERROR Case");
                            if(!call.isCanceled()) {
                                showTitledMessageRes(R.string.network_not_available_title, R.string.network_not_available_msg);
                            }
                            hideProgressIndicator();
                        }
                    }

                    @Override
                    public void onResponse(retrofit2.Call<PaymentCardsResponse> call, Response<PaymentCardsResponse> response) {
                        // As in onFailure, the payment service is reset before anything else; the
                        // same two activity branches then decide between silent cleanup and full
                        // handling.
                        RequestManager.getInstance().resetPaymentService();
                        if(activity == null && !isFinishing()){
                            hideProgressIndicator();
                            loading = false;
                            networkCalls.remove(call);
                        }
                        if(activity != null && !isFinishing()) {
                            networkCalls.remove(call);
                            loading = false;
                            Logger.logMessage("CardUsageInfoActivity", "loadPaymentCards(): Success Case");
                            // Four outcomes: HTTP success with status 200 binds the cards, HTTP
                            // success with another status shows error.msg if present, HTTP success
                            // with no body only hides progress, and an HTTP failure shows the
                            // parsed error message or the generic network error.
                            if (response != null && response.isSuccessful()) {
                                PaymentCardsResponse responseData = response.body();
                                if (responseData != null) {
                                    // This status field is read from the body and is separate from
                                    // the HTTP code; for example, an HTTP 200 whose body has
                                    // status 401 goes to the error branch.
                                    if (responseData.status == 200) {
                                        Logger.logMessage("CardUsageInfoActivity", "User Cards downloaded");
                                        hideProgressIndicator();
                                        List<PaymentCard> cards = responseData.cards;
                                        // The empty state is shown for a null or empty list, and
                                        // setCards still runs, so a null list leaves the adapter
                                        // with zero items.
                                        if(cards != null && !cards.isEmpty()){
                                            showNoResults(false);
                                        }else{
                                            showNoResults(true);
                                        }
                                        // setUpAdapter runs only when no adapter exists yet,
                                        // before setCards is called on it.
                                        if (cardAdapter == null) {
                                            setUpAdapter();
                                        }
                                        cardAdapter.setCards(responseData.cards);
                                    } else {
                                        Logger.logMessage("CardUsageInfoActivity", "loadPaymentCards(): Success Case: error case");
                                        if (responseData.error != null) {
                                            Logger.logMessage("CardUsageInfoActivity", "code = " + responseData.error.code);
                                            Logger.logMessage("CardUsageInfoActivity", "msg = " + responseData.error.msg);
                                            showMessageText(responseData.error.msg);
                                        }
                                        hideProgressIndicator();
                                    }
                                } else {
                                    hideProgressIndicator();
                                }
                            } else {
                                hideProgressIndicator();
                                if (response != null) {
                                    Logger.logMessage("CardUsageInfoActivity", "loadPaymentCards(): Un-success Case: " + response.message());
                                    // The error body is parsed into a CommonResponse; when parsing
                                    // yields null or no error object, the generic network_error
                                    // string is shown instead.
                                    CommonResponse responseData = ResponseParser.parseCommonResponse(response.errorBody());
                                    if (responseData != null && responseData.error != null) {
                                        Logger.logMessage("CardUsageInfoActivity", "code = " + responseData.error.code);
                                        Logger.logMessage("CardUsageInfoActivity", "msg = " + responseData.error.msg);
                                        showMessageText(responseData.error.msg);
                                    } else {
                                        showMessageRes(R.string.network_error);
                                    }
                                } else {
                                    Logger.logMessage("CardUsageInfoActivity", "loadPaymentCards(): Un-success Case");
                                    showMessageRes(R.string.network_error);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows one row per card; search filtering is not used, since filter always returns false and
     * onCreate turns search off.
     */
    private class PaymentCardAdapter extends SearchableAdapter<CardViewHolder>{

        /**
         * The adapter's own copy of the cards; null means no data and gives an item count of 0.
         */
        private ArrayList<PaymentCard> cards;

        PaymentCardAdapter(){
        }

        @Override
        public void onBindViewHolder(final CardViewHolder holder, int position) {
            if(cards != null){
                final PaymentCard card = cards.get(position);
                if(card != null) {
                    // The row text is the localized card label, then the brand, "xxxx" and the
                    // stored number, then month and year in parentheses, for example "<label>:
                    // Visa - xxxx4242   (3/27)".
                    holder.cardInfoView.setText(getString(R.string.card) + ": " + card.brand + " - xxxx" + card.number + "   (" + card.month + "/" + card.year + ")");
                    // Visibility is set in both branches because rows are recycled, so a row
                    // without a team code must not keep the team text of an earlier card.
                    if(!TextUtils.isEmpty(card.usageDetails.teamCode)) {
                        holder.teamInfoView.setVisibility(View.VISIBLE);
                        holder.teamInfoView.setText(card.usageDetails.teamCode + " - " + card.usageDetails.teamName);
                    }else{
                        holder.teamInfoView.setVisibility(View.GONE);
                    }
                    holder.usageInfoView.setText(getResources().getString(R.string.usage) + ":  " + card.usageDetails.remarks);
                }
            }
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_card_usage_list, parent, false));
        }

        @Override
        public int getItemCount() {
            return cards == null ? 0 : cards.size();
        }

        @Override
        boolean filter(String constraint) {
            return false;
        }

        void setCards(List<PaymentCard> cardList){
            // The list is copied so later changes to the caller's list do not reach the adapter
            // without a refresh; a null list clears the rows, and the whole list is then redrawn.
            this.cards = cardList != null ? new ArrayList<>(cardList) : null;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the three text views of row_for_card_usage_list once, so binding does not search
     * the view tree again.
     */
    class CardViewHolder extends RecyclerView.ViewHolder {
        private TextView cardInfoView;
        private TextView teamInfoView;
        private TextView usageInfoView;
        CardViewHolder(View itemView) {
            super(itemView);
            cardInfoView = (TextView) itemView.findViewById(R.id.TextView_card_info);
            teamInfoView = (TextView) itemView.findViewById(R.id.TextView_team_info);
            usageInfoView = (TextView) itemView.findViewById(R.id.TextView_card_usage_info);
        }
    }
}
