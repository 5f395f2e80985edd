/*
 * Shows an event's sale items as a list where the user ticks items, sets quantities and sees a
 * running payable total, then sends the chosen items on to a payment review screen. ItemLoader
 * fetches the list over the network with Retrofit. On a status 200 body it posts message 1 to
 * UiHandler, which merges the quantities held in saleItemModel into the fetched items and hands
 * both to SaleItemAdapter. The adapter edits quantity directly on the SaleItem objects and keeps
 * ticked ids in a list, while the activity field selectedCount mirrors the tick count for the
 * action bar title. Results from the review screen (request 1) and the manage screen (request 2)
 * only set flags, which onResume acts on by re-rendering or by resetting and reloading. The loader
 * is detached in onPause, so callbacks that land while paused defer to a reload on the next
 * resume.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.SaleItem;
import com.brirorix.instateam.model.SaleItemListResponse;
import com.brirorix.instateam.model.SaleItemModel;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
 Page displayed with list of sale items and current quantity assigned to given event
 This page allows user to increase/decrease the quantity assigned to existing event
 */
public class AssignSaleItemsActivity extends BaseActivity {
    private static final String TAG = "AssignSaleItemsActivity";

    // sale item model with latest changes
    private SaleItemModel saleItemModel;

    /**
     * Copied from the application's pageNumber on first creation, and otherwise only carried
     * across saved instance state.
     */
    private int role;

    // data variables
    private String eventId;
    /**
     * Mirrors saleItemModel.mCurrencySymbol, so a reset in onResume can seed the new, empty model
     * with the last known symbol.
     */
    private String currencySymbol;
    /**
     * Set by onActivityResult when the review screen returns an updated model; onResume clears it
     * and re-renders the current list against that model.
     */
    private boolean itemsUpdated;
    /**
     * Set when the review screen returns without a model or the manage screen closes. onResume
     * clears it, drops all selections and reloads, and it takes precedence over itemsUpdated
     * there.
     */
    private boolean resetPending;
    /**
     * Set by a network callback that arrives while the loader is detached; onResume then starts
     * loadSaleItems again.
     */
    private boolean reloadPending;
    /**
     * Count of ticked items shown in the action bar title; the handler recomputes it on each
     * render, and checkbox clicks step it by one.
     */
    private int selectedCount;

    // services and utils
    private SaleItemAdapter adapter;
    /**
     * Guards loadSaleItems against overlapping requests; the paths that end a load clear it again,
     * and while it stays true, later calls return at once.
     */
    private boolean loadingItems = false;
    private SearchView searchView;
    private CustomRecyclerView recyclerView;
    /**
     * Attached to this activity while resumed; whether it currently holds an activity tells its
     * callbacks whether they may render.
     */
    private ItemLoader loader;
    /**
     * A UiHandler instance; the loader callbacks and onResume send it message 1 carrying a
     * SaleItemListResponse to render the list.
     */
    private Handler handler;
    private int privilege;
    /**
     * Read from the launching intent (default -1 there) or from saved state (default 0 there), and
     * forwarded unchanged to the review screen.
     */
    private int paymentGateway;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()");

        setContentView(R.layout.activity_assign_sale_items);

        // The loader must be attached before loadSaleItems below, since a detached loader returns
        // without requesting anything.
        loader = new ItemLoader();
        loader.attachActivity(AssignSaleItemsActivity.this);
        handler = new UiHandler(AssignSaleItemsActivity.this);
        // A fresh launch reads the event id and gateway from the intent and starts with an empty
        // model; a re-creation restores the model from its JSON plus the scalars written in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            // get arguments here
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                eventId = intent.getStringExtra("AssignSaleItemsActivity#EVENT_ID");
                paymentGateway = intent.getIntExtra("AssignSaleItemsActivity#PAYMENT_GATEWAY", -1);
            }
            // role and privilege come from fields of the application object on first launch only;
            // after re-creation they come from the bundle.
            role = ((MainApplication) getApplication()).pageNumber;
            privilege = ((MainApplication) getApplication()).getItemCount();

            saleItemModel = new SaleItemModel();

        } else {
            // get saved states here
            String savedJson = savedInstanceState.getString("AssignSaleItemsActivity#JSON_EXTRA_SELECTED_SALE_ITEM_MODEL");
            if (!TextUtils.isEmpty(savedJson)) {
                saleItemModel = new Gson().fromJson(savedJson, SaleItemModel.class);
            }
            eventId = savedInstanceState.getString("AssignSaleItemsActivity#EVENT_ID");
            paymentGateway = savedInstanceState.getInt("AssignSaleItemsActivity#PAYMENT_GATEWAY");
            // The saved JSON may be absent or empty, so an empty model is created before the
            // currency symbol is written into it.
            if (saleItemModel == null) saleItemModel = new SaleItemModel();
            saleItemModel.mCurrencySymbol = savedInstanceState.getString("AssignSaleItemsActivity#CURRENCY_SYMBOL");
            currencySymbol = saleItemModel.mCurrencySymbol;
            role = savedInstanceState.getInt("AssignSaleItemsActivity#INT_EXTRA_ROLE");
            privilege = savedInstanceState.getInt("AssignSaleItemsActivity#PRIVILEGE");
        }

        // bindViews must run first: the render step later sets the adapter on recyclerView, and
        // hideKeyboard below uses it too.
        bindViews();

        // load sale items
        getItemLoader().loadSaleItems();

        // action bar items
        initActionbarItems();

        UiUtils.hideKeyboard(AssignSaleItemsActivity.this, recyclerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");

        // Clearing first keeps the rebuild that follows each render from stacking duplicate menu
        // items.
        menu.clear();

        getMenuInflater().inflate(R.menu.icon_menu, menu);
        // This item opens the sale item management screen, as handled in onOptionsItemSelected.
        MenuItem horizontalItem = menu.findItem(R.id.menu_icon);
        horizontalItem.setTitle(R.string.add_remove_sale_items);
        horizontalItem.setIcon(getResources().getDrawable(R.drawable.ic_action_setting));


        // Search is offered only when there is something to filter. The listener filters the
        // adapter from onQueryTextSubmit, while onQueryTextChange only shows the full list again when the query is cleared.
        if (adapter != null && adapter.getItemCount() > 0) {

            getMenuInflater().inflate(R.menu.search_menu, menu);
            MenuItem item = menu.findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            // The variable names are swapped relative to the ids: search_button gets the search
            // icon, and search_close_btn gets the remove icon.
            ImageView closeIcon = ((ImageView) searchView.findViewById(R.id.search_button));
            closeIcon.setImageResource(R.drawable.ic_wrapper_search);

            ImageView searchIcon = ((ImageView) searchView.findViewById(R.id.search_close_btn));
            searchIcon.setImageResource(R.drawable.ic_action_remove_dark);

            if (searchView != null) {
                UiUtils.setWhiteText(searchView);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String text) {
                        if (TextUtils.isEmpty(text)) adapter.filterItems(text);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String text) {
                        adapter.filterItems(text);
                        return false;
                    }
                });
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Resets the sale item service held by RequestManager; loadSaleItems obtains one again
        // through getSaleItemService when it next runs.
        Logger.logMessage(TAG, "onDestroy()");

        // clear network service
        RequestManager.getInstance().resetSaleItemService();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // swallow the search key and a long press on the menu key
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        // Back first collapses an expanded search field. Only when nothing was collapsed does it
        // fall through to the default handling, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (collapseSearchView()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");

        // Handle item selection
        switch (item.getItemId()) {
            // Up behaves like back: it collapses search if that is open, otherwise it closes the
            // screen with RESULT_CANCELED.
            case android.R.id.home: {
                if (!collapseSearchView()) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            }
            case R.id.menu_icon: {
                // open new SaleItemListActivity
                Intent intent = new Intent(AssignSaleItemsActivity.this, SaleItemListActivity.class);
                intent.putExtra("SaleItemListActivity#EVENT_ID", eventId);
                // Request code 2 marks the manage screen; whatever that screen returns,
                // onActivityResult then flags a full reset.
                startActivityForResult(intent, 2);
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");

        // Detaching makes loadSaleItems a no-op and makes in-flight callbacks return without
        // rendering. The dismiss stops the dialog from outliving the paused screen.
        getItemLoader().attachActivity(null);
        if (alertDialog != null) alertDialog.dismiss();
        // close search view if opened
        if (searchView != null) {
            searchView.clearFocus();
            searchView.setIconified(true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(TAG, "onResume()");

        // Re-attaching here re-enables loading and rendering after onPause, and it must precede
        // the loadSaleItems calls below.
        getItemLoader().attachActivity(AssignSaleItemsActivity.this);

        // onActivityResult runs before onResume, so the flags it sets are acted on here.
        if (resetPending) {
            Logger.logMessage(TAG, "onResume(): Reset all for next sell");

            resetPending = false;

            // A reset empties both the selection and the displayed list, hides the footer and
            // zeroes the total, then fetches the list afresh.
            selectedCount = 0;
            getSupportActionBar().setTitle(getString(R.string.sale_items));

            saleItemModel = new SaleItemModel();
            // The new model keeps the last known currency symbol, so row prices and the zero total
            // still show it before the reload arrives.
            saleItemModel.mCurrencySymbol = currencySymbol;

            if (adapter == null) {
                adapter = new SaleItemAdapter(new ArrayList<SaleItem>(), new ArrayList<String>());
                recyclerView.setAdapter(adapter);
            } else {
                // Fresh empty lists also replace the adapter's selectedIds, so no stale ticks
                // survive the reset.
                adapter.updateItems(new ArrayList<SaleItem>(), new ArrayList<String>());
            }

            findViewById(R.id.TextView_assign_action).setVisibility(View.GONE);
            findViewById(R.id.TextView_payable_amount).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.TextView_payable_amount)).setText(saleItemModel.mCurrencySymbol + "0.00");

            getItemLoader().loadSaleItems();
        } else if (itemsUpdated) {
            Logger.logMessage(TAG, "onResume(): Sale item updated, notify data");

            itemsUpdated = false;

            if (adapter != null) {
                SaleItemListResponse successResponse = new SaleItemListResponse();
                successResponse.eventId = eventId;
                successResponse.currencySymbol = currencySymbol;
                successResponse.items = adapter.saleItems;
                handler.sendMessage(handler.obtainMessage(1, successResponse));
            }
        }

        // This is a reload deferred by a callback that arrived while paused. If the reset branch
        // above already started a load, loadingItems makes this call return at once.
        if (reloadPending) {
            reloadPending = false;
            getItemLoader().loadSaleItems();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG, "onSaveInstanceState ");

        // json
        if (saleItemModel != null) {
            // The whole model, including its selected items and their quantities, travels as JSON;
            // onCreate turns it back into a SaleItemModel.
            String json = new Gson().toJson(saleItemModel, SaleItemModel.class);
            outState.putString("AssignSaleItemsActivity#JSON_EXTRA_SELECTED_SALE_ITEM_MODEL", json);
        }

        // others
        outState.putString("AssignSaleItemsActivity#EVENT_ID", eventId);
        outState.putString("AssignSaleItemsActivity#CURRENCY_SYMBOL", currencySymbol);

        // These key names match the ones read back in onCreate; changing one side alone loses the
        // value on re-creation.
        outState.putInt("AssignSaleItemsActivity#INT_EXTRA_ROLE", role);
        outState.putInt("AssignSaleItemsActivity#PRIVILEGE", privilege);

        outState.putInt("AssignSaleItemsActivity#PAYMENT_GATEWAY", paymentGateway);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Logger.logMessage(TAG, "onActivityResult()");

        // Request 1 is the review and payment screen started by assignSelectedItems. Only
        // RESULT_OK is handled, so a cancelled review leaves the current selection untouched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_REVIEW_AND_PAY");
            // get intent result and create sale item model object
            String json = null;
            if (data != null) {
                json = data.getStringExtra("CommonConstants#SALE_ITEM_MODEL");
            }
            // A returned model replaces the local one and is re-applied in onResume; no model
            // leads to a full reset for the next sale, as onResume logs.
            if (!TextUtils.isEmpty(json)) {
                saleItemModel = new Gson().fromJson(json, SaleItemModel.class);
                currencySymbol = saleItemModel.mCurrencySymbol;
                itemsUpdated = true;
            } else {
                resetPending = true;
            }
        } else if (requestCode == 2) {
            Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_MANAGE_SALE_ITEMS");
            resetPending = true;
        }
    }

    //=======================================================
    // Class Methods
    //=======================================================

    private void bindViews() {
        Logger.logMessage(TAG, "bindViews()");

        // get list and create adapter
        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(AssignSaleItemsActivity.this));
        // Tells RecyclerView that adapter changes do not alter the list view's own size, which
        // spares extra layout passes.
        recyclerView.setHasFixedSize(true);

        // other views
        findViewById(R.id.TextView_assign_action).setVisibility(View.GONE);
        findViewById(R.id.TextView_payable_amount).setVisibility(View.GONE);

        // recycler view event
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (searchView != null) {
                    searchView.clearFocus();
                }
                UiUtils.hideKeyboard(AssignSaleItemsActivity.this, recyclerView);
                return false;
            }
        });

    }

    /**
     * Recreates the loader lazily if it is null. A loader made here starts detached and stays a
     * no-op until onResume attaches it.
     */
    private ItemLoader getItemLoader() {
        if (loader == null) {
            loader = new ItemLoader();
        }
        return loader;
    }

    //=======================================================
    // Utility Methods
    //=======================================================

    private void initActionbarItems() {
        Logger.logMessage(TAG, "initActionbarItems()");

        // Shows the up arrow, whose clicks reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Moves on to review only when at least one item is ticked and every ticked item has a
     * quantity above zero. For example, three ticked items with quantities 2, 0 and 5 give
     * filledCount 2, which differs from 3, so the empty quantity toast shows instead.
     */
    private void assignSelectedItems() {
        Logger.logMessage(TAG, "assignSelectedItems()");

        ArrayList<SaleItem> selectedItems = new ArrayList<SaleItem>();
        int filledCount = 0;
        if (adapter != null) {
            selectedItems = adapter.getSelectedItems();
            for (SaleItem item : selectedItems) {
                if (item.quantity > 0) {
                    filledCount++;
                }
            }
        }

        if (selectedItems.isEmpty()) {
            ToastUtils.showToast(R.string.no_item_selected, AssignSaleItemsActivity.this, true);
        } else if (filledCount > 0 && filledCount == selectedItems.size()) {
            // open sales payment review and payment acceptance activity for selected items
            saleItemModel.items = selectedItems;
            // The chosen items were put into saleItemModel, which is serialised to JSON for the
            // review screen and comes back through onActivityResult with request code 1.
            Intent intent = new Intent(AssignSaleItemsActivity.this, SalesPaymentReviewActivity.class);
            intent.putExtra("SalesPaymentReviewActivity#EVENT_ID", eventId);
            intent.putExtra("SalesPaymentReviewActivity#PAYMENT_GATEWAY", paymentGateway);
            if (saleItemModel != null) {
                String json = new Gson().toJson(saleItemModel);
                intent.putExtra("SalesPaymentReviewActivity#SALE_ITEM_MODEL", json);
            }
            startActivityForResult(intent, 1);
        } else {
            ToastUtils.showToast(R.string.empty_quantity_error, AssignSaleItemsActivity.this, false);
        }
    }


    /**
     * Returns true only when it actually collapsed an expanded search field, which lets back and
     * up consume the event in that case.
     */
    public boolean collapseSearchView() {
        Logger.logMessage(TAG, "handleBackKeyPress()");
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            return true;
        } else {
            return false;
        }
    }

    //=======================================================
    // Private Class
    //=======================================================

    private class SaleItemAdapter extends RecyclerView.Adapter<SaleItemAdapter.SaleItemViewHolder> {

        /**
         * The full list from the last render; rows change quantity on these objects directly, and
         * onResume reads the list back to re-render.
         */
        public ArrayList<SaleItem> saleItems;
        /**
         * The rows actually displayed: a separate list holding the same SaleItem objects, narrowed
         * by filterItems, so edits made through a filtered row change the object in saleItems too.
         */
        private ArrayList<SaleItem> filteredItems;
        /**
         * Ids of ticked items in tick order; the list passed to the constructor or updateItems is
         * stored as is, not copied.
         */
        private ArrayList<String> selectedIds = new ArrayList<String>();

        //=======================================================
        // Constructor
        //=======================================================

        public SaleItemAdapter(ArrayList<SaleItem> saleItems, ArrayList<String> selectedIds) {
            this.saleItems = saleItems;
            // A new list is built, so filtering never changes saleItems itself.
            this.filteredItems = new ArrayList<SaleItem>(saleItems);
            this.selectedIds = selectedIds;
        }

        //=======================================================
        // Overridden Methods
        //=======================================================

        @Override
        public int getItemCount() {
            return filteredItems == null ? 0 : filteredItems.size();
        }

        @Override
        public SaleItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // set view for list item
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_sale_item, parent, false);

            return new SaleItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SaleItemViewHolder holder, int position) {
            // bind item data to view
            final SaleItem saleItem = filteredItems.get(position);

            // Each bind rebuilds the row from selectedIds and the item's quantity, since recycled
            // holders keep the previous row's state.
            if (saleItem != null) {
                holder.nameView.setText(saleItem.name);
                // Prices take their symbol from saleItemModel, which the handler updates from each
                // response.
                holder.priceView.setText(saleItemModel.mCurrencySymbol + UiUtils.formatMoney(saleItem.price));

                // A ticked row shows its quantity, its controls and a line amount of quantity
                // times price; for example, 3 at 2.50 passes 7.5 to formatMoney. An unticked row
                // hides the controls and reads 0.
                if (selectedIds.contains(saleItem.id)) {
                    // checkbox
                    holder.checkBox.setChecked(true);

                    // quantity
                    holder.quantityView.setText("" + saleItem.quantity);

                    // payable amount
                    holder.payablePriceView.setText(saleItemModel.mCurrencySymbol + UiUtils.formatMoney(saleItem.quantity * saleItem.price));

                    // show ui
                    holder.quantityView.setVisibility(View.VISIBLE);
                    holder.plusButton.setVisibility(View.VISIBLE);
                    holder.minusButton.setVisibility(View.VISIBLE);
                } else {
                    // checkbox
                    holder.checkBox.setChecked(false);

                    // quantity
                    holder.quantityView.setText("0");

                    // hide ui
                    holder.quantityView.setVisibility(View.INVISIBLE);
                    holder.plusButton.setVisibility(View.INVISIBLE);
                    holder.minusButton.setVisibility(View.INVISIBLE);

                    // payable amount
                    holder.payablePriceView.setText(null);
                }

                // listeners
                holder.checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Ticking adds the id and starts the quantity at 1. Unticking removes the
                        // id and zeroes the quantity, which also drops the item from
                        // getTotalPrice.
                        if (!selectedIds.contains(saleItem.id)) {
                            selectedIds.add(saleItem.id);
                            selectedCount++;
                            saleItem.quantity = 1;
                        } else {
                            selectedIds.remove(saleItem.id);
                            selectedCount--;
                            saleItem.quantity = 0;
                        }
                        // A full rebind shows or hides this row's controls according to the new
                        // state.
                        notifyDataSetChanged();

                        // The title reads Selected with the count while anything is ticked, for
                        // example (2) after ticking two items; otherwise it shows the plain sale
                        // items title.
                        if (selectedCount > 0) {
                            getSupportActionBar().setTitle(AssignSaleItemsActivity.this.getString(R.string.selected)
                                    + " (" + selectedCount + ")");
                        } else {
                            getSupportActionBar().setTitle(AssignSaleItemsActivity.this.getString(R.string.sale_items));
                        }

                        // payable total
                        ((TextView) findViewById(R.id.TextView_payable_amount)).setText(getTotalPrice());
                    }
                });

                // listeners
                holder.plusButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Plus stops at 9999, so a click at that value does nothing. Only this row
                        // and the footer total are refreshed, not the whole list.
                        if (saleItem.quantity < 9999) {
                            saleItem.quantity += 1;

                            // quantity
                            holder.quantityView.setText("" + saleItem.quantity);

                            // payable amount
                            holder.payablePriceView.setText(saleItemModel.mCurrencySymbol + UiUtils.formatMoney(saleItem.quantity * saleItem.price));

                            // payable total
                            ((TextView) findViewById(R.id.TextView_payable_amount)).setText(getTotalPrice());
                        }
                    }
                });
                holder.minusButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Minus stops at 0 but leaves the item ticked, so a ticked zero quantity
                        // is possible, and assignSelectedItems then refuses to proceed.
                        if (saleItem.quantity > 0) {
                            saleItem.quantity -= 1;
                        }
                        // quantity
                        holder.quantityView.setText("" + saleItem.quantity);

                        // payable amount
                        holder.payablePriceView.setText(saleItemModel.mCurrencySymbol + UiUtils.formatMoney(saleItem.quantity * saleItem.price));

                        // payable total
                        ((TextView) findViewById(R.id.TextView_payable_amount)).setText(getTotalPrice());
                    }
                });
                // Tapping the quantity opens a dialog for typing it. The dialog is kept in the
                // shared alertDialog field, so onPause and the dialog buttons can dismiss it.
                holder.quantityView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AssignSaleItemsActivity.this);

                        // set layout for dialog
                        final View view = LayoutInflater.from(AssignSaleItemsActivity.this).inflate(R.layout.dialog_enter_item_quantity, null);
                        UiUtils.setDialogTitle(R.string.item_quantity, view.findViewById(R.id.RelativeLayout_title_container_ref));
                        alertDialogBuilder.setView(view);
                        final EditText text = (EditText) view.findViewById(R.id.EditText_quantity);
                        text.setText("" + saleItem.quantity);
                        // Touches on the dialog's layout hide the keyboard through
                        // hideKeyboardOnly.
                        view.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                UiUtils.hideKeyboardOnly(AssignSaleItemsActivity.this, text);
                                return false;
                            }
                        });

                        // set dialog message
                        alertDialogBuilder
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Blank input, or text Integer.parseInt rejects
                                                // (such as letters or a number past the int range),
                                                // shows a toast and keeps the old quantity.
                                                if (alertDialog != null) alertDialog.dismiss();

                                                // validate, show toast if entered null
                                                String value = text.getText().toString().trim();
                                                if (TextUtils.isEmpty(value)) {
                                                    ToastUtils.showToast(R.string.enter_item_quantity, AssignSaleItemsActivity.this, true);
                                                    return;
                                                }

                                                // set value into variable
                                                try {
                                                    saleItem.quantity = Integer.parseInt(value);
                                                } catch (Exception e) {
                                                    ToastUtils.showToast(R.string.enter_item_quantity, AssignSaleItemsActivity.this, true);
                                                    return;
                                                }

                                                // quantity
                                                holder.quantityView.setText("" + saleItem.quantity);

                                                // payable amount
                                                holder.payablePriceView.setText(saleItemModel.mCurrencySymbol + UiUtils.formatMoney(saleItem.quantity * saleItem.price));

                                                // Rebinds all rows from their items; the direct text
                                                // updates above already cover this holder at once.
                                                if (adapter != null) adapter.notifyDataSetChanged();

                                                // payable total
                                                ((TextView) findViewById(R.id.TextView_payable_amount)).setText(getTotalPrice());
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                if (alertDialog != null) alertDialog.dismiss();
                                                UiUtils.hideKeyboard(AssignSaleItemsActivity.this, view);
                                            }
                                        });

                        // show it
                        if (alertDialog != null) alertDialog.dismiss();
                        alertDialog = alertDialogBuilder.create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();

                        // set focus on editbox inside dialog
                        text.requestFocus();
                        text.setSelection(text.getText().length());
                    }
                });
            }
        }

        //=======================================================
        // Class Methods
        //=======================================================

        public void updateItems(ArrayList<SaleItem> saleItems, ArrayList<String> selectedIds) {
            // Replaces all three lists wholesale, which also clears any active filter, then
            // rebinds every row.
            this.saleItems = saleItems;
            this.filteredItems = new ArrayList<SaleItem>(saleItems);
            this.selectedIds = selectedIds;
            notifyDataSetChanged();
        }

        /**
         * Looks up each ticked id in saleItems, so the result follows tick order and holds the
         * same objects; an id with no matching item is skipped.
         */
        public ArrayList<SaleItem> getSelectedItems() {
            ArrayList<SaleItem> selectedItems = new ArrayList<SaleItem>();
            for (String id : selectedIds) {
                for (SaleItem item : saleItems) {
                    if (id.equals(item.id)) {
                        selectedItems.add(item);
                        break;
                    }
                }
            }

            return selectedItems;
        }

        /**
         * Sums quantity times price over the full saleItems list rather than only the visible
         * rows, skipping quantities of 0 or below. For example, 2 at 4.25 and 3 at 1.00 give 11.5,
         * which is shown after the currency symbol.
         */
        private String getTotalPrice() {
            String totalPrice = "";

            double total = 0;
            if (saleItems != null) {
                for (SaleItem item : saleItems) {
                    if (item.quantity > 0) {
                        total += (item.quantity * item.price);
                    }
                }
            }
            totalPrice = saleItemModel.mCurrencySymbol + UiUtils.formatMoney(total);

            return totalPrice;
        }

        /**
         * Matches a case-insensitive substring of the name using the default locale; for example,
         * the query Cof keeps an item named Iced coffee. A null, blank or whitespace-only query
         * restores the full list. filteredItems is refilled in place, then every row rebinds.
         */
        public void filterItems(String query) {
            if (query != null && !query.trim().isEmpty() && saleItems != null) {
                query = query.trim().toLowerCase(Locale.getDefault());

                ArrayList<SaleItem> filteredGroups = new ArrayList<SaleItem>();
                for (SaleItem item : saleItems) {
                    String name = item.name.toLowerCase(Locale.getDefault());
                    if (name.contains(query)) {
                        filteredGroups.add(item);
                    }
                }
                filteredItems.clear();
                filteredItems.addAll(filteredGroups);
            } else {
                filteredItems.clear();
                if (saleItems != null) filteredItems.addAll(saleItems);
            }

            notifyDataSetChanged();
        }

        //=======================================================
        // View Holder Class
        //=======================================================
        class SaleItemViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            TextView priceView;
            TextView quantityView;
            TextView payablePriceView;
            ImageView minusButton;
            ImageView plusButton;
            CheckBox checkBox;

            //=======================================================
            // View Holder Constructor
            //=======================================================

            public SaleItemViewHolder(View itemView) {
                super(itemView);

                nameView = (TextView) itemView.findViewById(R.id.TextView_name);
                priceView = (TextView) itemView.findViewById(R.id.TextView_price);
                quantityView = (TextView) itemView.findViewById(R.id.TextView_quantity);
                payablePriceView = (TextView) itemView.findViewById(R.id.TextView_payable_price);

                minusButton = (ImageView) itemView.findViewById(R.id.ImageView_quantity_minus);
                plusButton = (ImageView) itemView.findViewById(R.id.ImageView_quantity_plus);

                checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_item);

                // hide intially
                quantityView.setVisibility(View.INVISIBLE);
                plusButton.setVisibility(View.INVISIBLE);
                minusButton.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * 	Inner class workers
     */
    private class UiHandler extends Handler {

        /**
         * Held weakly so that a queued message does not keep a destroyed activity reachable
         * through this reference; handleMessage still reads outer-class members directly.
         */
        private WeakReference<Activity> activityRef;

        public UiHandler(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Logger.logLine(TAG, "CustomHandler: handleMessage()");

            if (msg != null) { // handle message only while the activity is alive
                // Messages that arrive once the activity is finishing or gone are dropped without
                // rendering.
                if (isFinishing() || activityRef.get() == null) {
                    Logger.logLine(TAG, "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
                    return;
                }

                // render item list
                if (msg.what == 1) {
                    Logger.logLine(TAG, "CustomHandler: handleMessage(): RENDER_ITEM_LIST");

                    // get success response
                    SaleItemListResponse successResponse = null;
                    if (msg.obj != null) {
                        successResponse = (SaleItemListResponse) msg.obj;
                    }
                    // set data
                    if (successResponse != null && saleItemModel != null) {
                        // The currency from the response overrides the model's, and currencySymbol
                        // tracks it for later resets.
                        saleItemModel.mCurrencySymbol = successResponse.currencySymbol;
                        currencySymbol = saleItemModel.mCurrencySymbol;
                    }
                    findViewById(R.id.TextView_no_item_found).setVisibility(View.GONE);

                    // set data to adapter
                    double initialTotal = 0;
                    // Selection state is rebuilt from scratch on each render; the ticks come only
                    // from saleItemModel.items, not from any earlier adapter state.
                    selectedCount = 0;
                    ArrayList<SaleItem> allItems = new ArrayList<SaleItem>();
                    final ArrayList<String> selectedIds = new ArrayList<String>();
                    // A non-null items list, even an empty one, shows the footer and wires the
                    // assign action; a null list or missing response shows the no items text
                    // instead.
                    if (successResponse != null && successResponse.items != null) {
                        findViewById(R.id.TextView_no_item_found).setVisibility(View.GONE);
                        findViewById(R.id.TextView_payable_amount).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_assign_action).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_assign_action).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                assignSelectedItems();
                            }
                        });

                        allItems = successResponse.items;
                    } else {
                        findViewById(R.id.TextView_no_item_found).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_assign_action).setVisibility(View.GONE);
                        findViewById(R.id.TextView_payable_amount).setVisibility(View.GONE);
                    }

                    // selected items
                    if (saleItemModel != null && saleItemModel.items != null && !allItems.isEmpty()) {
                        for (SaleItem selectedItem : saleItemModel.items) {
                            selectedIds.add(selectedItem.id);
                            selectedCount++;

                            // assign quantity to selected one
                            for (SaleItem item : allItems) {
                                if (item.id.equals(selectedItem.id)) {
                                    item.quantity = selectedItem.quantity;
                                    break;
                                }
                            }

                            // initial total
                            initialTotal += (selectedItem.quantity * selectedItem.price);
                        }
                    }

                    // adapter
                    if (adapter == null) {
                        adapter = new SaleItemAdapter(allItems, selectedIds);
                        recyclerView.setAdapter(adapter);
                    } else {
                        adapter.updateItems(allItems, selectedIds);
                    }

                    // main header
                    if (selectedCount > 0) {
                        getSupportActionBar().setTitle(AssignSaleItemsActivity.this.getString(R.string.selected)
                                + " (" + selectedCount + ")");
                    } else {
                        getSupportActionBar().setTitle(AssignSaleItemsActivity.this.getString(R.string.sale_items));
                    }

                    // payable total
                    ((TextView) findViewById(R.id.TextView_payable_amount)).setText(saleItemModel.mCurrencySymbol + UiUtils.formatMoney(initialTotal));

                    hideProgressIndicator();

                    // The menu is rebuilt last because onCreateOptionsMenu adds search only once
                    // the adapter holds items.
                    refreshOptionsMenu();
                }
            }
        }

    }

    /**
     * Runs the list request. activity is null while paused or before attach, and both the start of
     * a load and its callbacks treat null as a signal not to render now.
     */
    class ItemLoader {

        private Activity activity;

        public void attachActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false without any dialog when detached. When offline, it hides progress, clears
         * loadingItems, shows a network dialog and returns false.
         */
        private boolean checkNetworkOrWarn() {
            if (activity == null) return false;

            boolean retVal = false;

            if (!NetworkUtils.isOnline(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                loadingItems = false;

                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        }));
            } else {
                retVal = true;
            }

            return retVal;
        }

        void loadSaleItems() {
            Logger.logLine(TAG, "loadSaleItems()");
            // loadingItems is set before the checks, so a second call during this one returns at
            // once; each early exit below clears it again.
            if (loadingItems) return;
            loadingItems = true;

            if (activity == null) {
                loadingItems = false;
                return;
            }

            // 1. check network
            if (!checkNetworkOrWarn()) {
                loadingItems = false;
                return;
            }

            // 2. show progress
            showProgressIndicator();

            // 3. async request
            Call<SaleItemListResponse> call = RequestManager.getInstance().getSaleItemService(activity)
                    .getSaleItems(eventId, true);
            // The call is kept in networkCalls while in flight, and both callbacks remove it.
            networkCalls.add(call);
            // Retrofit delivers these callbacks asynchronously, and on Android they arrive on the
            // main thread, so views can be touched directly.
            call.enqueue(new Callback<SaleItemListResponse>() {

                @Override
                public void onFailure(Call<SaleItemListResponse> call, Throwable t) {
                    // A result that lands while paused is not shown: the request is marked for a
                    // reload on the next resume, the load state is cleared, and the callback then
                    // returns.
                    if (activity == null && !isFinishing()) {
                        reloadPending = true;
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        loadingItems = false;
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    loadingItems = false;

                    hideProgressIndicator();
                    Logger.logMessage(TAG, "loadSaleItems(): ERROR Case");

                    // A cancelled call fails silently; any other failure shows an error dialog
                    // whose OK button also closes the screen.
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                        finish();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(Call<SaleItemListResponse> call, Response<SaleItemListResponse> response) {
                    if (activity == null && !isFinishing()) {
                        reloadPending = true;
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        loadingItems = false;
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);
                    loadingItems = false;
                    Logger.logMessage(TAG, "loadSaleItems(): Success Case");

                    // A body with status 200 goes to the handler, which treats it as a
                    // SaleItemListResponse; any other status shows the body's error message when
                    // present. On this path progress is hidden only for errors, because the
                    // handler hides it after rendering.
                    if (response != null && response.isSuccessful()) {
                        CommonResponse successResponse = response.body();
                        if (successResponse != null) {
                            if (successResponse.status == 200) {
                                Logger.logMessage(TAG, "loadSaleItems : success 200");
                                handler.sendMessage(handler.obtainMessage(1, successResponse));
                            } else {
                                Logger.logMessage(TAG, "loadSaleItems(): Success Case: error case");
                                if (successResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + successResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + successResponse.error.msg);

                                    // show message
                                    showMessageText(successResponse.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            // empty response body
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "loadSaleItems(): Un-success Case: " + response.message());
                            // An HTTP error shows the message parsed from the error body, or the
                            // generic network error when none can be read.
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);

                                // show message
                                showMessageText(errorResponse.error.msg);
                            } else {
                                // no error details in the response
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadSaleItems(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }

                }
            });

        }
    }

}
