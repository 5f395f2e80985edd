/*
 * Shows an event's sale items in a searchable list and lets the user add items, delete them, or
 * switch them on and off through server requests. The inner controller sends each request through
 * RequestManager's sale item service. One shared loading flag lets only one request run at a time.
 * A successful load is posted to the handler as message 1, which fills or refreshes the adapter
 * and asks for the options menu again. The controller is attached in onCreate and onResume and
 * detached in onPause; while it is detached, callbacks skip dialogs and list updates.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.SaleItem;
import com.brirorix.instateam.model.SaleItemListResponse;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SaleItemListActivity extends BaseActivity
{

    /**
     * Created and attached in onCreate. getController creates one lazily only if this is still
     * null, and such a controller has no activity until attach is called, so its requests would
     * return at once.
     */
    private SaleItemController controller;
    private SaleItemAdapter adapter;
    private CustomRecyclerView recyclerView;
    /**
     * Shared by loadSaleItems, deleteItem and toggleItem: each returns at once while it is true,
     * so a request started during another is dropped, not queued. Every early exit and every
     * callback that handles a result sets it back to false.
     */
    private boolean loading = false;
    /**
     * Taken from the intent or the saved state; sent with every request and passed to the add
     * screen and the report URL.
     */
    private String eventId;
    /**
     * On a fresh start, role comes from the application's pageNumber and privilege from its
     * getItemCount; otherwise both come from saved state. Together they decide whether the
     * transactions item is shown.
     */
    private int role, privilege;
    /**
     * Set from each load response; it stays null until the first response arrives. It is used as
     * the prefix of every price and passed to the add screen.
     */
    private String currencySymbol;
    /**
     * Set when the add screen returns RESULT_OK; onResume clears it and reloads, because the
     * controller is still detached when onActivityResult runs.
     */
    private boolean refreshPending;
    /**
     * Holds the search action view only after a menu build that included search; onPause and the
     * back handling collapse it.
     */
    private SearchView searchView;
    /**
     * CustomHandler created in onCreate; the load callback posts message 1 to it.
     */
    private Handler uiHandler;

    /**
     * Sets up the list with a vertical linear layout and hides the no-items text until a load
     * result says otherwise. onCreate runs it before the first load, since the handler later sets
     * the adapter on recyclerView.
     */
    private void bindViews()
    {
        Logger.logMessage("SaleItemListActivity", "bindViews()");
        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        findViewById(R.id.TextView_no_item_found).setVisibility(View.GONE);
        // Any touch on the list drops search focus and hides the keyboard; returning false leaves
        // the touch to the list, so scrolling and row clicks still work.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(searchView != null){
                    searchView.clearFocus();
                }
                UiUtils.hideKeyboard(SaleItemListActivity.this, recyclerView);
                return false;
            }
        });
    }

    /**
     * Returns the activity's single controller, creating it on first use; the adapter, the handler
     * paths and the delete dialog listener reach the controller through this.
     */
    final SaleItemController getController(){
        if(controller == null){
            controller = new SaleItemController();
        }
        return controller;
    }

    private void initActionBar()
    {
        Logger.logMessage("SaleItemListActivity", "initActionbarItems()");
        // Shows the up arrow; its press arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Collapses an expanded search view and returns true so the caller stops there. It returns
     * false when there is nothing to collapse, letting the caller go back normally.
     */
    public boolean handleBackKeyPress()
    {
        Logger.logMessage("SaleItemListActivity", "handleBackKeyPress()");
        if(searchView != null && !searchView.isIconified()){
            searchView.setIconified(true);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logMessage("SaleItemListActivity", "onActivityResult()");
        // Request code 1 is the one used when starting the add screen from the menu. The reload is
        // only flagged here: the controller was detached in onPause and is attached again in
        // onResume, which runs after this.
        if(requestCode == 1 && resultCode == RESULT_OK){
            Logger.logMessage("SaleItemListActivity", "onActivityResult(): ADD_ITEM");
            refreshPending = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logMessage("SaleItemListActivity", "onCreate()");
        setContentView(R.layout.activity_sale_item_list);
        // The controller must be attached before the first load below, or loadSaleItems would
        // return without sending a request.
        controller = new SaleItemController();
        controller.attach(this);
        // Created before the load, since the response callback posts to it.
        uiHandler = new CustomHandler(this);
        // A fresh start reads the intent and the application; a re-creation reads back the keys
        // written in onSaveInstanceState.
        if(savedInstanceState == null){
            Intent intent = getIntent();
            if(intent != null && intent.getExtras() != null){
                eventId = intent.getStringExtra("SaleItemListActivity#EVENT_ID");
                privilege = intent.getIntExtra("SaleItemListActivity#PRIVILEGE", 0);
            }
            role = ((MainApplication) getApplication()).pageNumber;
            // This overwrites the privilege just read from the intent extra, so on a fresh start
            // the application value is the one used.
            privilege = ((MainApplication) getApplication()).getItemCount();
        }else {
            eventId = savedInstanceState.getString("SaleItemListActivity#EVENT_ID");
            role = savedInstanceState.getInt("SaleItemListActivity#INT_EXTRA_ROLE");
            privilege = savedInstanceState.getInt("SaleItemListActivity#PRIVILEGE");
        }
        // Order matters: views first, then the load, whose result is drawn into recyclerView; the
        // keyboard call uses recyclerView too.
        bindViews();
        getController().loadSaleItems();
        initActionBar();
        UiUtils.hideKeyboard(SaleItemListActivity.this, recyclerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.logMessage("SaleItemListActivity", "onCreateOptionsMenu()");
        // Clearing first keeps items from piling up when the menu is built again. Items are then
        // inflated in this order: transactions, fees, search, add and refresh.
        menu.clear();
        // The transactions item appears for admin roles, or when Person.hasPrivilege accepts
        // privilege with the given flag value; its title is replaced with the transactions string.
        if(Schedule.isAdmin(role) || Person.hasPrivilege(privilege, 67108864)){
            getMenuInflater().inflate(R.menu.info_menu_item, menu);
            MenuItem item = menu.findItem(R.id.menu_info);
            if(item != null){
                item.setTitle(R.string.transactions);
            }
        }
        getMenuInflater().inflate(R.menu.ok_menu_item, menu);
        MenuItem item = menu.findItem(R.id.menu_ok);
        View view = MenuItemCompat.getActionView(item);
        TextView textView = (TextView) view.findViewById(R.id.TextView_menu_title);
        textView.setText(getString(R.string.fees));
        // The fees item uses a custom action view, whose clicks do not reach onOptionsItemSelected
        // on their own. The click is therefore forwarded as a menu_ok action, which opens the
        // terms page.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                menu.performIdentifierAction(R.id.menu_ok, 0);
            }
        });
        // Search is offered only when the adapter exists and has rows. Before the first load the
        // adapter is null, so the first menu has no search until it is built again. getItemCount
        // counts filtered rows, so a search with no matches also leaves it out of the next build.
        if(adapter != null && adapter.getItemCount() > 0){
            getMenuInflater().inflate(R.menu.search_menu, menu);
            item = menu.findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(item);
            ImageView magImage = (ImageView) searchView.findViewById(R.id.search_button);
            magImage.setImageResource(R.drawable.ic_wrapper_search);
            ImageView close = (ImageView) searchView.findViewById(R.id.search_close_btn);
            close.setImageResource(R.drawable.ic_action_remove_dark);
            if(searchView != null){
                UiUtils.setWhiteText(searchView);
                // Filtering runs only on submit, and typing alone changes nothing. Returning false
                // lets the search view carry out its default submit handling.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query)
                    {
                        adapter.filter(query);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText)
                    {
                        return false;
                    }
                });
            }
        }
        // The add item gets its icon here; selecting it opens the add screen for a result.
        getMenuInflater().inflate(R.menu.icon_menu, menu);
        item = menu.findItem(R.id.menu_icon);
        if(item != null){
            item.setIcon(R.drawable.ic_wrapper_add);
        }
        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        Logger.logMessage("SaleItemListActivity", "onDestroy()");
        // Resets the sale item service in the RequestManager singleton, from which each request
        // obtained its service using this activity.
        RequestManager.getInstance().resetSaleItemService();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A first press of the search key and a long press of the menu key are consumed and do
        // nothing. A first back press collapses an open search view instead of leaving; otherwise
        // the key goes to the base class.
        if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
            return true;
        }
        if(keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()){
            return true;
        }
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            if(handleBackKeyPress()){
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.logMessage("SaleItemListActivity", "onOptionsItemSelected()");
        // Each case starts its action, and then every selection, handled or not, is still passed
        // to the base class, whose result is returned.
        switch(item.getItemId()){
            // Opens the add screen with request code 1, which onActivityResult checks;
            // currencySymbol is null if no load has finished yet.
            case R.id.menu_icon:
                Intent addIntent = new Intent(SaleItemListActivity.this, AddSaleItemActivity.class);
                addIntent.putExtra("AddSaleItemActivity#EVENT_ID", eventId);
                addIntent.putExtra("AddSaleItemActivity#CURRENCY_SYMBOL", currencySymbol);
                startActivityForResult(addIntent, 1);
                break;
            // The up arrow closes an open search first; only otherwise does it finish the screen
            // with RESULT_CANCELED.
            case android.R.id.home:
                if(!handleBackKeyPress()){
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            // Opens the event's transaction report in the web view screen, with the
            // interstitial-ads extra set to true.
            case R.id.menu_info:
                Intent webViewActivity = new Intent(this, CustomWebViewActivity.class);
                webViewActivity.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.sellItemReportUrl(eventId));
                webViewActivity.putExtra("CustomWebviewFragment#title", getResources().getString(R.string.transactions));
                webViewActivity.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                startActivity(webViewActivity);
                break;
            // Manual reload; it is ignored while any request is in flight because of the loading
            // flag.
            case R.id.menu_refresh:
                getController().loadSaleItems();
                break;
            // Reached from the fees action view's forwarded click; opens the terms page.
            case R.id.menu_ok:
                Intent terms = new Intent(this, CustomWebViewActivity.class);
                terms.putExtra("CustomWebviewFragment#title", getString(R.string.title_terms_and_conditions));
                terms.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.stripeTermsUrl());
                startActivity(terms);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        Logger.logMessage("SaleItemListActivity", "onPause()");
        // Detaching first means any response arriving while paused takes the detached branch in
        // the callbacks: no dialog and no list update. That result is lost, and onResume reloads
        // only when refreshPending is set.
        getController().attach(null);
        // The dialog and the search view are closed so that neither is left open while the screen
        // is in the background.
        if(alertDialog != null){
            alertDialog.dismiss();
        }
        if(searchView != null){
            searchView.clearFocus();
            searchView.setIconified(true);
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logMessage("SaleItemListActivity", "onResume()");
        // Attach before the pending reload, since loadSaleItems returns at once when no activity
        // is attached.
        getController().attach(this);
        if(refreshPending){
            refreshPending = false;
            getController().loadSaleItems();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.logMessage("SaleItemListActivity", "onSaveInstanceState ");
        // These keys are the ones read back in onCreate's restore branch; changing one side alone
        // loses the value after re-creation.
        outState.putString("SaleItemListActivity#EVENT_ID", eventId);
        outState.putInt("SaleItemListActivity#INT_EXTRA_ROLE", role);
        outState.putInt("SaleItemListActivity#PRIVILEGE", privilege);
        super.onSaveInstanceState(outState);
    }

    /*
    ------------------------------------------------------------------------------------------------
                                            Handler Methods
    ------------------------------------------------------------------------------------------------
    */

    private class CustomHandler extends Handler
    {
        /**
         * Weak reference checked on each message, so handling stops once the activity is gone.
         */
        private WeakReference<Activity> activityRef;

        CustomHandler(Activity activity){
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Logger.logLine("SaleItemListActivity","CustomHandler: handleMessage()");
            // Messages are dropped when null, when the screen is finishing, or when the referenced
            // activity is gone.
            if(msg == null){
                return;
            }
            if (isFinishing() || activityRef.get() == null) {
                Logger.logLine("SaleItemListActivity", "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
                return;
            }
            // 1: render the loaded item list
            if(msg.what == 1){
                Logger.logLine("SaleItemListActivity","CustomHandler: handleMessage(): RENDER_ITEM_LIST");
                SaleItemListResponse response = null;
                // The payload is the body posted by loadSaleItems on status 200, a
                // SaleItemListResponse passed as CommonResponse.
                if(msg.obj != null){
                    response = (SaleItemListResponse) msg.obj;
                }
                if(response != null){
                    // currencySymbol is refreshed on every render before rows are bound, so prices
                    // use the newest symbol.
                    currencySymbol = response.currencySymbol;
                }
                ArrayList<SaleItem> items = new ArrayList<>();
                // Only a null response or a null list shows the no-items text; a present but empty
                // list leaves it hidden and simply shows no rows.
                if(response != null && response.items != null){
                    items = response.items;
                    findViewById(R.id.TextView_no_item_found).setVisibility(View.GONE);
                }else {
                    findViewById(R.id.TextView_no_item_found).setVisibility(View.VISIBLE);
                }
                // The first render creates the adapter and attaches it. Later renders swap the
                // list in place, which resets any search filter to every item.
                if(adapter == null){
                    adapter = new SaleItemAdapter(items);
                    recyclerView.setAdapter(adapter);
                }else {
                    adapter.replaceItems(items);
                }
                // The progress indicator is hidden here rather than in the callback.
                // refreshOptionsMenu is called so that the menu, whose search item depends on the
                // adapter's row count, can be built again.
                hideProgressIndicator();
                refreshOptionsMenu();
            }
        }
    }

    /*
    ------------------------------------------------------------------------------------------------
                                            Controller Class
    ------------------------------------------------------------------------------------------------
    */

    class SaleItemController{

        /**
         * The attached activity, or null while detached. Each request checks it before sending,
         * and each callback checks it before touching the screen.
         */
        private Activity activity;

        /**
         * Fetches the event's items. The loading flag is taken first, then released again if no
         * activity is attached or the network check fails, so a dropped request never leaves the
         * flag stuck.
         */
        void loadSaleItems(){
            Logger.logLine("SaleItemListActivity", "loadSaleItems()");
            if(loading){
                return;
            }
            loading = true;
            if (activity == null) {
                loading = false;
                return;
            }
            if (!isNetworkAvailable()) {
                loading = false;
                return;
            }
            getResources();
            showProgressIndicator();
            // The service is obtained with the attached activity. The call is recorded in
            // networkCalls before enqueue, and the callbacks remove it when they handle the
            // result. Retrofit runs these callbacks on the main thread on Android, so they can
            // touch views directly.
            Call<SaleItemListResponse> call = RequestManager.getInstance().getSaleItemService(activity).getSaleItems(eventId, false);
            networkCalls.add(call);
            call.enqueue(new Callback<SaleItemListResponse>() {

                @Override
                public void onFailure(Call<SaleItemListResponse> call, Throwable t) {
                    // While detached, the result is discarded. If the screen is not finishing,
                    // bookkeeping is still undone (call removed, spinner hidden, flag cleared), so
                    // later requests are not blocked.
                    if (activity == null && !isFinishing()) {
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        loading = false;
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();
                    Logger.logMessage("SaleItemListActivity", "loadSaleItems(): ERROR Case");
                    // A canceled call shows nothing; any other failure shows a network error whose
                    // OK button closes the screen.
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        alertDialog.dismiss();
                                        finish();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(Call<SaleItemListResponse> call, Response<SaleItemListResponse> response) {
                    if (activity == null && !isFinishing()) {
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        loading = false;
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    loading = false;
                    Logger.logMessage("SaleItemListActivity", "loadSaleItems(): Success Case");
                    CommonResponse commonResponse;
                    // HTTP success with body status 200 goes to the handler as message 1, which
                    // also hides the spinner. Any other status shows the body's error message, if
                    // one is present, with an OK button that closes the screen; a null body only
                    // hides the spinner. Example: HTTP 200 with body status 403 and an error
                    // message gives that dialog.
                    if (response != null && response.isSuccessful()){
                        commonResponse = response.body();
                        if (commonResponse != null) {
                            if (commonResponse.status == 200) {
                                Logger.logMessage("SaleItemListActivity", "loadSaleItems : success 200");
                                uiHandler.sendMessage(uiHandler.obtainMessage(1, commonResponse));
                            } else {
                                Logger.logMessage("SaleItemListActivity", "loadSaleItems(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage("SaleItemListActivity", "code = " + commonResponse.error.code);
                                    Logger.logMessage("SaleItemListActivity", "msg = " + commonResponse.error.msg);
                                    showAlertDialog(createAlertDialogBuilder()
                                            .setTitle(R.string.app_name).setMessage(commonResponse.error.msg)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    alertDialog.dismiss();
                                                    finish();
                                                }
                                            }));
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    }else {
                        // For an HTTP error the error body is parsed. A parsed message is shown,
                        // otherwise the generic network error, and either OK button closes the
                        // screen. A missing response also shows the generic error.
                        hideProgressIndicator();
                        if(response != null){
                            Logger.logMessage("SaleItemListActivity", "loadSaleItems(): Un-success Case: " + response.message());
                            commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if(commonResponse != null && commonResponse.error != null){
                                Logger.logMessage("SaleItemListActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("SaleItemListActivity", "msg = " + commonResponse.error.msg);
                                showOkDialog(commonResponse.error.msg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                            }else {
                                showMessageResWithListener(R.string.network_error, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                            }
                        }else {
                            Logger.logMessage("SaleItemListActivity", "loadSaleItems(): Un-success Case");
                            showMessageResWithListener(R.string.network_error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Deletes one item on the server. On status 200 it removes the item from the adapter at
         * its current position. Every other path mirrors loadSaleItems, including dialogs that close
         * the screen.
         */
        void deleteItem(final SaleItem item, final int position){
            Logger.logLine("SaleItemListActivity", "deleteItem()");
            // A delete requested while another request is in flight is dropped silently; the
            // confirmation dialog has already closed by then.
            if(loading){
                return;
            }
            loading = true;
            if (activity == null) {
                loading = false;
                return;
            }
            if (!isNetworkAvailable()) {
                loading = false;
                return;
            }
            getResources();
            showProgressIndicator();
            // The server is addressed by event and item id, so item must be non-null.
            Call<CommonResponse> call = RequestManager.getInstance().getSaleItemService(activity).deleteSaleItem(eventId, item.id);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        loading = false;
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();
                    Logger.logMessage("SaleItemListActivity", "deleteItem(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        alertDialog.dismiss();
                                        finish();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (activity == null && !isFinishing()) {
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        loading = false;
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    loading = false;
                    Logger.logMessage("SaleItemListActivity", "deleteItem(): Success Case");
                    CommonResponse commonResponse;
                    if (response != null && response.isSuccessful()){
                        commonResponse = response.body();
                        if (commonResponse != null) {
                            // On status 200 the row is removed locally without a reload; if the
                            // adapter does not exist yet, nothing changes on screen.
                            if (commonResponse.status == 200) {
                                Logger.logMessage("SaleItemListActivity", "deleteItem : success 200");
                                hideProgressIndicator();
                                if(adapter != null){
                                    // If the item was filtered out of view, it is still removed
                                    // from the full list, but no row removal is announced.
                                    adapter.removeItem(item, position);
                                }
                            } else {
                                Logger.logMessage("SaleItemListActivity", "deleteItem(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage("SaleItemListActivity", "code = " + commonResponse.error.code);
                                    Logger.logMessage("SaleItemListActivity", "msg = " + commonResponse.error.msg);
                                    showAlertDialog(createAlertDialogBuilder()
                                            .setTitle(R.string.app_name)
                                            .setMessage(commonResponse.error.msg)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    alertDialog.dismiss();
                                                    finish();
                                                }
                                            }));
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    }else {
                        hideProgressIndicator();
                        if(response != null){
                            Logger.logMessage("SaleItemListActivity", "deleteItem(): Un-success Case: " + response.message());
                            commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if(commonResponse != null && commonResponse.error != null){
                                Logger.logMessage("SaleItemListActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("SaleItemListActivity", "msg = " + commonResponse.error.msg);
                                showOkDialog(commonResponse.error.msg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                            }else {
                                showMessageResWithListener(R.string.network_error, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                            }
                        }else {
                            Logger.logMessage("SaleItemListActivity", "deleteItem(): Un-success Case");
                            showMessageResWithListener(R.string.network_error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Switches one item on or off on the server by id, then reloads the whole list on status
         * 200 so the rows show the server's state. Failure handling matches loadSaleItems.
         */
        void toggleItem(String itemId){
            Logger.logLine("SaleItemListActivity", "toggleItem()");
            if(loading){
                return;
            }
            loading = true;
            if (activity == null) {
                loading = false;
                return;
            }
            if (!isNetworkAvailable()) {
                loading = false;
                return;
            }
            getResources();
            showProgressIndicator();
            // Unlike deleteItem, only the id is sent, and the adapter is not touched directly.
            Call<CommonResponse> call = RequestManager.getInstance().getSaleItemService(activity).toggleSaleItem(eventId, itemId);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        loading = false;
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();
                    Logger.logMessage("SaleItemListActivity", "toggleItem(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        alertDialog.dismiss();
                                        finish();
                                    }
                                }));
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (activity == null && !isFinishing()) {
                        networkCalls.remove(call);
                        hideProgressIndicator();
                        loading = false;
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    // The flag must be cleared before the status-200 branch below; otherwise the
                    // loadSaleItems call there would see loading still set and return without
                    // reloading.
                    loading = false;
                    Logger.logMessage("SaleItemListActivity", "toggleItem(): Success Case");
                    CommonResponse commonResponse;
                    if (response != null && response.isSuccessful()){
                        commonResponse = response.body();
                        if (commonResponse != null) {
                            if (commonResponse.status == 200) {
                                Logger.logMessage("SaleItemListActivity", "toggleItem : success 200");
                                hideProgressIndicator();
                                // Example: tapping Yes on an active item's dialog sends the
                                // toggle. A status-200 body leads here: the spinner is hidden,
                                // then shown again by the reload, and the handler redraws the rows
                                // from the server's list.
                                getController().loadSaleItems();
                            } else {
                                Logger.logMessage("SaleItemListActivity", "toggleItem(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage("SaleItemListActivity", "code = " + commonResponse.error.code);
                                    Logger.logMessage("SaleItemListActivity", "msg = " + commonResponse.error.msg);
                                    showAlertDialog(createAlertDialogBuilder()
                                            .setTitle(R.string.app_name)
                                            .setMessage(commonResponse.error.msg)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    alertDialog.dismiss();
                                                    finish();
                                                }
                                            }));
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    }else {
                        hideProgressIndicator();
                        if(response != null){
                            Logger.logMessage("SaleItemListActivity", "toggleItem(): Un-success Case: " + response.message());
                            commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if(commonResponse != null && commonResponse.error != null){
                                Logger.logMessage("SaleItemListActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("SaleItemListActivity", "msg = " + commonResponse.error.msg);
                                showOkDialog(commonResponse.error.msg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                            }else {
                                showMessageResWithListener(R.string.network_error, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                            }
                        }else {
                            Logger.logMessage("SaleItemListActivity", "toggleItem(): Un-success Case");
                            showMessageResWithListener(R.string.network_error, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                        }
                    }
                }
            });
        }

        /**
         * Returns false when detached. With no network it also hides the spinner, clears the
         * loading flag and shows a dialog whose OK button only dismisses it, so the screen stays
         * open, unlike with the request error dialogs.
         */
        private boolean isNetworkAvailable()
        {
            if(activity == null){
                return false;
            }
            if(!NetworkUtils.isNetworkAvailable(activity)){
                Logger.logMessage("SaleItemListActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                loading = false;
                AlertDialog.Builder alert = createAlertDialogBuilder()
                        .setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                alertDialog.dismiss();
                            }
                        });
                showAlertDialog(alert);
                return false;
            }
            return true;
        }

        /**
         * Passing null detaches; onPause does this, and onCreate and onResume attach the activity
         * again.
         */
        public void attach(Activity activity) {
            this.activity = activity;
        }
    }

    /*
    ------------------------------------------------------------------------------------------------
                                        Adapter Class
    ------------------------------------------------------------------------------------------------
    */

    class SaleItemAdapter extends RecyclerView.Adapter<SaleItemAdapter.ItemViewHolder>
    {
        // Owning activity, used by the delete dialog listeners
        final SaleItemListActivity activity = SaleItemListActivity.this;
        /**
         * The full list for the current load. It is the same list object passed in, not a copy, so
         * removals change it.
         */
        private ArrayList<SaleItem> allItems;
        /**
         * The rows on screen, a copy narrowed by filter; adapter positions index this list.
         */
        private ArrayList<SaleItem> filteredItems;

        public SaleItemAdapter(ArrayList<SaleItem> items){
            allItems = items;
            filteredItems = new ArrayList<>(items);
        }

        /**
         * Matches by case-insensitive substring of the name, using the default locale, after
         * trimming the query. Example: the query ' Cap ' becomes 'cap' and keeps an item named
         * 'Baseball CAP'; a null or blank query restores every item. The list is refilled in place
         * and fully redrawn.
         */
        public void filter(String text) {
            if(text != null && !text.trim().isEmpty() && allItems != null){
                text = text.trim().toLowerCase(Locale.getDefault());
                ArrayList<SaleItem> allList = new ArrayList<>();
                for(SaleItem item : allItems){
                    if(item.name.toLowerCase(Locale.getDefault()).contains(text)){
                        allList.add(item);
                    }
                }
                filteredItems.clear();
                filteredItems.addAll(allList);
            }else {
                filteredItems.clear();
                if(allItems != null){
                    filteredItems.addAll(allItems);
                }
            }
            notifyDataSetChanged();
        }


        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // The position indexes filteredItems, so binding always follows the current filter.
            final SaleItem item = filteredItems.get(position);
            if(item != null){
                holder.nameText.setText(item.name);
                holder.priceText.setText(currencySymbol + UiUtils.formatMoney(item.price));
                // Active items get the on icon, black text and a white row; inactive ones get the
                // off icon, light gray text and a ghost white row.
                holder.toggleButton.setImageDrawable(getResources().getDrawable(item.active ? R.drawable.on : R.drawable.off));
                holder.nameText.setTextColor(getResources().getColor(item.active ? R.color.black : R.color.gray_light));
                holder.priceText.setTextColor(getResources().getColor(item.active ? R.color.black : R.color.gray_light));
                holder.rowView.setBackgroundResource(item.active ? R.color.white : R.color.ghost_white);
                holder.deleteButton.setVisibility(View.VISIBLE);
                // The position is captured at bind time and passed to removeItem, which looks up
                // the current position for the removal animation.
                holder.deleteButton.setOnClickListener(new DeleteClickListener(this, item, position));
                // The toggle asks for confirmation first; the message depends on whether the item
                // is active now.
                holder.toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SaleItemListActivity.this);
                        builder.setMessage(item.active ? R.string.deactivate_item_confirm_msg : R.string.activate_item_confirm_msg);
                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                            {
                                // The search key is consumed while the dialog is open; other keys
                                // keep their default handling.
                                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
                                    return true;
                                }
                                return false;
                            }
                        });
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The dialog is dismissed before the request is made, and the
                                // controller ignores the request while another one is in flight.
                                if(alertDialog != null){
                                    alertDialog.dismiss();
                                }
                                getController().toggleItem(item.id);
                            }
                        });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                if(alertDialog != null){
                                    alertDialog.dismiss();
                                }
                            }
                        });
                        // Any dialog already tracked in alertDialog is closed before the new one
                        // replaces it, so the activity tracks one dialog at a time.
                        if(alertDialog != null){
                            alertDialog.dismiss();
                        }
                        alertDialog = builder.create();
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    }
                });
            }
        }

        /**
         * Holds the row's views, looked up once per row from the sale item row layout.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder{
            View rowView;
            TextView nameText;
            TextView priceText;
            ImageView deleteButton;
            ImageView toggleButton;

            public ItemViewHolder(View itemView) {
                super(itemView);
                rowView = itemView;
                nameText = (TextView) itemView.findViewById(R.id.TextView_name);
                priceText = (TextView) itemView.findViewById(R.id.TextView_price);
                deleteButton = (ImageView) itemView.findViewById(R.id.ImageView_delete_item);
                toggleButton = (ImageView) itemView.findViewById(R.id.ImageView_toggle);
            }
        }

        /**
         * Inflates without attaching to the parent, because the RecyclerView adds the row itself.
         */
        @Override
        public SaleItemAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent,
                                                                       int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View itemView = inflater.inflate(R.layout.row_for_sale_item_list, parent, false);

            // Return a new holder instance
            SaleItemAdapter.ItemViewHolder viewHolder = new SaleItemAdapter.ItemViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // Counts the filtered rows, so the options menu's search check sees the filtered
            // count.
            if(filteredItems == null){
                return 0;
            }
            return filteredItems.size();
        }

        /**
         * Removes the item from both lists using equals. The removal is announced only if the item
         * was in allItems, at its current position in the shown list.
         */
        void removeItem(SaleItem item, int position){
            // Example: the full list [A, B, C] is shown filtered as [B, C]; removing C removes it
            // from both lists and announces index 1. If C had been filtered out, its index is -1
            // and nothing is announced.
            boolean removed = allItems.remove(item);
            int index = filteredItems.indexOf(item);
            filteredItems.remove(item);
            if(removed && index >= 0){
                notifyItemRemoved(index);
            }
        }

        /**
         * Used for every render after the first; the filter is reset to all items, and the whole
         * list is redrawn.
         */
        public void replaceItems(ArrayList<SaleItem> items)
        {
            allItems = items;
            filteredItems = new ArrayList<>(items);
            notifyDataSetChanged();
        }
    }
}
