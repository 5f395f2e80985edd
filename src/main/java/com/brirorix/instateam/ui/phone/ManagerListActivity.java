/*
 * Lists the managers of one event, lets the user delete a manager, and lets the user pick managers
 * to pass to the email screen. The event id comes from the launch intent or from saved state.
 * ManagerService fetches and deletes managers over the network, and its results flow into
 * ManagerAdapter, which keeps a full list and a search-filtered copy. Loads run on every resume
 * and on refresh, and a successful delete triggers a reload. A shared requestInFlight flag allows
 * only one request at a time. The service's activity reference is set on resume and refresh and
 * cleared on pause, and its callbacks branch on that reference.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ManagerListResponse;
import com.brirorix.instateam.model.PaidEventMember;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ManagerListActivity extends BaseActivity {

    /**
     * Event whose managers are shown. It is read from KEY_EVENT_ID in the intent or in saved
     * state, and it goes into every list and delete request and into the add-manager screen.
     */
    private String eventId;
    private CustomRecyclerView recyclerView;
    private ManagerAdapter adapter;
    private SearchView searchView;
    private static final String TAG = "ManagerListActivity";
    /**
     * Used both as the intent extra key and as the saved-state key, so the two lookups in onCreate
     * read the same name.
     */
    private static final String KEY_EVENT_ID = "ManagerListActivity#EVENT_ID";
    private TextView sendMessageButton;
    /**
     * True while the list shows checkboxes for choosing recipients. Only renderSendMessageUI sets
     * it, and onCreateOptionsMenu and row binding read it.
     */
    private boolean selectionMode;
    /**
     * Last menu built by onCreateOptionsMenu. It stays null until that first runs, which is why
     * renderSendMessageUI and the select-all handler check it before use.
     */
    private Menu optionsMenu;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shared by loadManagers, deleteManager and isNetworkAvailable. It is set before any checks
     * and cleared on every early exit and in the callbacks, so a second load or delete started
     * while one is pending returns at once and does nothing.
     */
    private boolean requestInFlight = false;
    private LinearLayoutManager layoutManager;
    /**
     * Created in onCreate and again lazily by getManagerService if still null, so callers always
     * get an instance.
     */
    private ManagerService managerService;

    /**
     * Creates the service on first use so callers never get null, even before onCreate has
     * assigned it.
     */
    private ManagerService getManagerService() {
        if (managerService == null) {
            managerService = new ManagerService();
        }
        return managerService;
    }

    /**
     * Pull-to-refresh and the refresh menu item both land here.
     */
    private void refreshManagers() {
        Logger.logMessage(TAG, "onRefreshEvents()");
        // Turns the swipe spinner off at once. loadManagers then shows its own progress indicator,
        // and the callbacks reset the spinner again in any case.
        swipeRefreshLayout.setRefreshing(false);
        // Reattaches the activity first, because loadManagers returns at once when the service has
        // no activity.
        getManagerService().setActivity(this);
        getManagerService().loadManagers();
    }

    /**
     * Switches selection mode on or off and brings the send button, the row checkboxes and the
     * menu items into line with it.
     */
    private void renderSendMessageUI(boolean visible) {
        Logger.logLine(TAG, "renderSendMessageUI()");

        selectionMode = visible;

        sendMessageButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Leaving selection mode clears every member's isSelected flag, so the next selection
        // starts empty.
        if (!visible) {
            adapter.deselectAllMembers();
        }

        adapter.notifyDataSetChanged();

        if (optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.menu_icon);
            MenuItem addItem = optionsMenu.findItem(R.id.menu_add);

            if (menuItem != null) {
                menuItem.setVisible(!visible);
            }

            if (addItem != null) {
                addItem.setVisible(!visible);
            }

            // Not null-checked like the others. It relies on refresh_menu_items being inflated
            // every time onCreateOptionsMenu builds optionsMenu.
            optionsMenu.findItem(R.id.menu_refresh).setVisible(!visible);

            MenuItem menuItemSelect = optionsMenu.findItem(R.id.menu_item_select);

            if (menuItemSelect != null) {
                // The select-all item is shown only in selection mode and only while the filtered
                // list has rows. Its icon shows whether every member in the full list is selected.
                menuItemSelect.setVisible(visible && adapter.getItemCount() > 0);
                if (adapter.isAllMemberSelected()) {
                    menuItemSelect.setIcon(getResources().getDrawable(R.drawable.ic_radio_checked));
                } else {
                    menuItemSelect.setIcon(getResources().getDrawable(R.drawable.ic_wrapper_select_all));
                }
            }
        }

        // Applied after the visibility changes above so the menu on screen picks up the new state.
        refreshOptionsMenu();
    }

    /**
     * Reads the event id, builds the list and its adapter, and wires the touch, pull-to-refresh
     * and send-button listeners. No data is loaded here, because onResume starts the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage(TAG, "onCreate()");

        setContentView(R.layout.activity_managers);

        // On a fresh start the id comes from the intent extra, and it stays null if the intent has
        // no extras. On recreation it comes from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getExtras() != null) {
                    this.eventId = intent.getStringExtra(KEY_EVENT_ID);
                }
            }
        } else {
            // Restore the event id from saved state
            this.eventId = savedInstanceState.getString(KEY_EVENT_ID);
        }

        // A new service has no activity, so nothing can load until onResume or a refresh calls
        // setActivity.
        managerService = new ManagerService();

        // Code for AppCompat Toolbar :
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView);
        sendMessageButton = (TextView) findViewById(R.id.TextView_send_message);
        TextView msgView = (TextView) findViewById(R.id.TextView_empty_list_msg);
        msgView.setText(R.string.empty_manager_list);

        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts with an empty list, and a successful load replaces it through
        // setMembers.
        adapter = new ManagerAdapter(new ArrayList<PaidEventMember>());
        recyclerView.setAdapter(adapter);
        // Any touch on the list drops search focus and hides the keyboard. Returning false lets
        // the touch still scroll the list and reach the rows.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchView != null) {
                    searchView.clearFocus();
                }
                UiUtils.hideKeyboard(ManagerListActivity.this, recyclerView);
                return false;
            }
        });

        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout);
        // Tells the refresh layout whether the list can still scroll up, so a pull only counts as
        // refresh at the top.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {

            @Override
            public boolean canScrollUp() {
                int itemCount = 0;
                if (adapter != null) {
                    itemCount = adapter.getItemCount();
                }
                // Because && binds tighter than ||, this is (items and first fully visible row is
                // not 0) or (no items and that row is above 0) or (first child's top is below the
                // list's top). For example, with 5 items and row 2 as the first fully visible row,
                // it returns true. With no items, the position is -1 and there is no child, so it
                // returns false.
                return itemCount != 0 && (layoutManager.findFirstCompletelyVisibleItemPosition() != 0) || (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) || (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshManagers();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        sendMessageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does nothing on an empty list. With members present, it goes to the email screen
                // if at least one is selected, and otherwise shows a prompt to pick a recipient.
                if (adapter.getMembers() != null && !adapter.getMembers().isEmpty()) {
                    if (adapter.isAnyMemberSelected()) {
                        Intent intent = new Intent(ManagerListActivity.this, SendMessageViaEmailActivity.class);
                        // Serializes the whole list from getMembers as JSON, including unselected
                        // entries and any hidden by the search filter. The TypeToken keeps the
                        // element type PaidEventMember in the serialized form.
                        intent.putExtra("SendMessageViaEmailActivity#MEMBER_LIST",
                                new Gson().toJson(adapter.getMembers(), new TypeToken<ArrayList<PaidEventMember>>() {
                                }.getType()));
                        ManagerListActivity.this.startActivity(intent);
                    } else {

                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name).setMessage(R.string.select_any_recipient)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));

                    }
                }
            }
        });
    }

    /**
     * Rebuilds the menu from scratch each time, based on the row count and the mode. Search
     * appears only when rows exist, and add is always present. Send appears only with rows and
     * outside selection mode, and refresh and select-all are always inflated. renderSendMessageUI
     * then sets the final visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem;
        // Clearing first stops items from piling up, since this is called again whenever the menu
        // is rebuilt.
        menu.clear();

        // getItemCount counts the filtered list. A search that matches nothing therefore removes
        // the search item on the next rebuild.
        if (adapter != null && adapter.getItemCount() > 0) {
            getMenuInflater().inflate(R.menu.search_menu, menu);
            searchItem = menu.findItem(R.id.action_search);

            // Gets the SearchView from the search MenuItem
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            ImageView v = (ImageView) searchView.findViewById(R.id.search_button);
            v.setImageResource(R.drawable.ic_wrapper_search);

            v = (ImageView) searchView.findViewById(R.id.search_close_btn);
            v.setImageResource(R.drawable.ic_action_remove_dark);

            if (searchView != null) {
                UiUtils.setWhiteText(searchView);
                // Filtering happens only in onQueryTextSubmit. onQueryTextChange leaves the list as it is.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Replaces the visible rows with the members matching the submitted text.
                        // Returning false leaves the SearchView's default submit handling in
                        // place.
                        adapter.filterMembers(query);
                        return false;
                    }
                });
            }
        }

        getMenuInflater().inflate(R.menu.add_menu, menu);

        // The send icon opens selection mode. It is left out once selection mode is on, and
        // renderSendMessageUI also hides it then.
        if (adapter != null && adapter.getItemCount() > 0 && !selectionMode) {
            getMenuInflater().inflate(R.menu.icon_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_icon);
            if (menuItem != null) {
                menuItem.setIcon(R.drawable.ic_send);
                menuItem.setTitle(R.string.send_message);
            }
        }

        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        getMenuInflater().inflate(R.menu.select_item_menu, menu);
        // Kept so renderSendMessageUI and the select-all handler can change these items later
        // without waiting for a rebuild.
        optionsMenu = menu;

        // Reapplies the current mode to the new menu, so a rebuild in selection mode keeps the
        // send, add and refresh items hidden.
        renderSendMessageUI(selectionMode);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Resets the shared manager API in RequestManager before the base class tears down the
     * activity.
     */
    @Override
    public void onDestroy() {

        RequestManager.getInstance().resetManagerApi();
        super.onDestroy();
    }

    /**
     * Handles the search key, a long press on the menu key, and the back key in this screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The search key's first press is swallowed so it doesn't open a search of its own.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }

        // Back goes to handleBackKeyPress first. Only when that declines does the base class
        // handle it, which normally finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && handleBackKeyPress()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dispatches the menu items below and then always returns the base class result, even for
     * items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The up arrow behaves like back: it first collapses the search or leaves selection
            // mode, and only closes the screen when neither applies.
            if (!handleBackKeyPress()) {
                finish();
            }
            break;
        // The send icon enters selection mode, but only when there are rows to pick.
        case R.id.menu_icon:
            if (adapter != null && adapter.getItemCount() > 0) {
                renderSendMessageUI(true);
            }
            break;
        case R.id.menu_item_select:
            // Toggles between all and none. If every member is selected, all are cleared and the
            // icon becomes select-all. Otherwise all are selected and the icon becomes checked.
            // Both act on the full list, including members hidden by a search.
            if (adapter != null && adapter.getItemCount() > 0 && selectionMode) {
                if (adapter.isAllMemberSelected()) {
                    adapter.deselectAllMembers();

                    if (optionsMenu != null) {
                        optionsMenu.findItem(R.id.menu_item_select).setIcon(
                                getResources().getDrawable(R.drawable.ic_wrapper_select_all));
                    }
                } else {
                    adapter.selectAllMembers();
                    if (optionsMenu != null) {
                        optionsMenu.findItem(R.id.menu_item_select).setIcon(
                                getResources().getDrawable(R.drawable.ic_radio_checked));
                    }
                }
            }
            break;
        case R.id.menu_refresh:
            refreshManagers();
            break;
        case R.id.menu_add:
            Intent intent = new Intent(ManagerListActivity.this, AddManagerActivity.class);
            // The add screen gets the same event id. Because onResume reloads, the list picks up a
            // new manager when that screen closes.
            intent.putExtra("AddManagerActivity#EVENT_ID", eventId);
            startActivity(intent);
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes any open dialog, collapses the search and detaches the service from the activity.
     * Callbacks that arrive while paused therefore only reset state and show nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Logger.logMessage(TAG, "onPause()");

        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        // Collapsing the search here means the next resume starts with the search box closed.
        if (searchView != null) {
            searchView.clearFocus();
            searchView.setIconified(true);
        }

        getManagerService().setActivity(null);
    }

    /**
     * Reattaches the service and reloads on every resume, including the first after onCreate. If a
     * request is still pending, the in-flight flag makes this load do nothing.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.logMessage(TAG, "onResume()");

        getManagerService().setActivity(this);
        getManagerService().loadManagers();
    }

    /**
     * Stores the event id so a recreated activity can restore it in onCreate without the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.logMessage(TAG, "onSaveInstanceState()");

        // Save the event id
        savedInstanceState.putString(KEY_EVENT_ID, eventId);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Undoes one level of UI state per back press: first an expanded search, then selection mode.
     * It returns false when neither applies, so the caller can close the screen.
     */
    public boolean handleBackKeyPress() {
        Logger.logMessage(TAG, "handleBackKeyPress()");

        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            return true;
        } else if (selectionMode) {
            renderSendMessageUI(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows one row per member from a filtered copy of the full list. Selection and select-all
     * work on the full list, so the full list holds the isSelected state.
     */
    private class ManagerAdapter extends RecyclerView.Adapter<ManagerAdapter.ManagerViewHolder> {

        /**
         * Rows are drawn from this list, and getItemCount counts it.
         */
        private ArrayList<PaidEventMember> filteredMembers;
        /**
         * The unfiltered list, which holds the selection flags and is what getMembers returns.
         */
        private ArrayList<PaidEventMember> members;

        /**
         * The filtered list starts as a copy of the given list, so nothing is filtered out until a
         * search is submitted.
         */
        ManagerAdapter(ArrayList<PaidEventMember> members) {
            this.members = members;
            this.filteredMembers = new ArrayList<PaidEventMember>(this.members);
        }

        class ManagerViewHolder extends RecyclerView.ViewHolder {
            View rowView;
            TextView nameText;
            TextView emailText;
            CheckBox selectCheckBox;
            RelativeLayout rootView;
            ImageView avatarImage;
            TextView initialsText;
            ImageView deleteButton;

            ManagerViewHolder(View itemView) {
                super(itemView);

                rowView = itemView;
                nameText = (TextView) itemView.findViewById(R.id.TextView_player_name);
                rootView = (RelativeLayout) itemView.findViewById(R.id.root_view_add_existing_member);
                emailText = (TextView) itemView.findViewById(R.id.TextView_member_email);
                selectCheckBox = (CheckBox) itemView.findViewById(R.id.CheckBox_member);
                avatarImage = (ImageView) rowView.findViewById(R.id.ImageView_member_img);
                initialsText = (TextView) rowView.findViewById(R.id.TextView_member_name_initials);

                // This row layout is shared with other screens. Here the arrow is hidden and the
                // delete button shown.
                ImageView rightImage = (ImageView) itemView.findViewById(R.id.ImageView_right_arrow);
                rightImage.setVisibility(View.GONE);

                deleteButton = (ImageView) itemView.findViewById(R.id.ImageView_delete_manager);
                deleteButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Clears the flag on every member in the full list, null entries skipped, and redraws the
         * rows.
         */
        void deselectAllMembers() {
            Logger.logLine(TAG, "deselectAllMembers()");
            if (members != null) {
                for (PaidEventMember member : members) {
                    if (member != null) {
                        member.isSelected = false;
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Rebuilds the filtered list from the full list. An empty or null query keeps every entry,
         * null ones included. Otherwise a member is kept when any string that
         * UiUtils.buildSuffixes makes from the words of the full name starts with the query,
         * ignoring case. For example, the query "jo" is compared as "JO" against each built string
         * upper-cased in the default locale.
         */
        public void filterMembers(String s) {
            ArrayList<PaidEventMember> filteredMembers = new ArrayList<PaidEventMember>();

            // With no full list, the filter becomes empty and the view is still told to redraw.
            if (members == null) {
                this.filteredMembers = filteredMembers;
                notifyDataSetChanged();
                return;
            }

            if (TextUtils.isEmpty(s)) {
                for (PaidEventMember member : members) {
                    filteredMembers.add(member);
                }
            } else {
                // Null members and members with an empty full name can never match a non-empty
                // query.
                for (PaidEventMember member : members) {
                    if (member != null) {
                        String fullName = member.getFullName();

                        if (!TextUtils.isEmpty(fullName)) {
                            ArrayList<String> strings = new ArrayList<String>(Arrays.asList(fullName.split(" ")));
                            ArrayList<String> suffixes = UiUtils.buildSuffixes(strings);

                            for (String str : suffixes) {
                                if (str.toUpperCase(Locale.getDefault()).startsWith(
                                        s.toUpperCase(Locale.getDefault()))) {
                                    filteredMembers.add(member);
                                    // Stops at the first matching string, so each member is added
                                    // at most once.
                                    break;
                                }
                            }

                        }
                    }
                }
            }

            this.filteredMembers = filteredMembers;
            notifyDataSetChanged();
        }

        public ArrayList<PaidEventMember> getMembers() {
            return members;
        }

        /**
         * Counts the filtered rows. A null filtered list gives 0.
         */
        @Override
        public int getItemCount() {
            return (filteredMembers == null) ? 0 : filteredMembers.size();
        }

        /**
         * True only when the full list has entries and every non-null one is selected. Null
         * entries are ignored and an empty list gives false. For example, [selected, null,
         * selected] gives true, and [selected, unselected] gives false.
         */
        boolean isAllMemberSelected() {
            Logger.logLine(TAG, "isAllMemberSelected()");
            if (members != null && members.size() > 0) {
                for (PaidEventMember member : members) {
                    if (member != null && !member.isSelected) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * True as soon as any non-null member in the full list is selected. A null or empty list
         * gives false.
         */
        boolean isAnyMemberSelected() {
            Logger.logLine(TAG, "isAnyMemberSelected()");
            if (members != null) {
                for (PaidEventMember member : members) {
                    if (member != null && member.isSelected) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Fills a row from the filtered member at this position and wires its row tap and delete
         * button. A null entry leaves the row's views as they were.
         */
        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(ManagerViewHolder holder, int position) {
            final PaidEventMember member = filteredMembers.get(position);

            if (member != null) {
                holder.nameText.setText(member.getFullName());
                holder.emailText.setText(member.email);
                holder.emailText.setVisibility(TextUtils.isEmpty(member.email) ? View.GONE : View.VISIBLE);
                // Checkboxes are shown only in selection mode, but they always reflect the
                // member's stored flag.
                holder.selectCheckBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

                if (member.isSelected) {
                    holder.selectCheckBox.setChecked(true);
                } else {
                    holder.selectCheckBox.setChecked(false);
                }

                holder.rootView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (selectionMode) {
                            // Tapping the row in selection mode flips the member's flag to the
                            // opposite of the box's current state. The full redraw then updates
                            // the box, and the menu refresh lets the select-all icon follow.
                            member.isSelected = !holder.selectCheckBox.isChecked();
                            notifyDataSetChanged();
                            refreshOptionsMenu();
                        }
                    }
                });

                holder.initialsText.setVisibility(View.VISIBLE);
                holder.initialsText.setText(member.getInitialNameLetters());

                // Expects the avatar background to be a LayerDrawable whose item_circle layer is a
                // GradientDrawable. Any other background makes these casts fail.
                LayerDrawable layerDrawable = (LayerDrawable) holder.avatarImage.getBackground();
                GradientDrawable shape = (GradientDrawable) layerDrawable
                        .findDrawableByLayerId(R.id.item_circle);
                // The circle color is derived from the first and last name, so a given name pair
                // gets the same color.
                shape.setColor(AvatarColors.getColorForNames(member.firstName, member.lastName));

                // Delete asks for confirmation first. Only the positive button sends the request,
                // and "no" just closes the dialog.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name).setMessage(R.string.want_to_delete_manager)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                        // Uses the member captured when this row was bound. A
                                        // pending request makes this call do nothing.
                                        getManagerService().deleteManager(member.id);
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));
                    }
                });
            }
        }

        @Override
        public ManagerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated against the parent for correct layout params but not attached, because
            // RecyclerView attaches rows itself.
            View itemView = inflater.inflate(R.layout.row_for_checkedin_members, parent, false);
            return new ManagerViewHolder(itemView);
        }

        /**
         * Sets the flag on every non-null member in the full list, including members hidden by the
         * search, and redraws.
         */
        void selectAllMembers() {
            Logger.logLine(TAG, "selectAllMembers()");

            if (members != null) {
                for (PaidEventMember member : members) {
                    if (member != null) {
                        member.isSelected = true;
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Replaces the full list and resets the filtered list to a copy of it, so a search active
         * before a reload no longer applies. The given list must not be null, because the copy
         * constructor needs one.
         */
        public void setMembers(ArrayList<PaidEventMember> members) {
            this.members = members;
            this.filteredMembers = new ArrayList<PaidEventMember>(this.members);

            notifyDataSetChanged();
        }

    }

    /**
     * Runs the list and delete requests for this screen. The activity reference decides whether a
     * request starts and how its callbacks react.
     */
    class ManagerService {
        /**
         * Set to this screen on resume and refresh, and set to null on pause. Null means detached.
         */
        private Activity activity;

        /**
         * Fetches the managers for eventId and puts them into the adapter. It returns without a
         * request when another is pending, when detached, or when there is no connection.
         */
        void loadManagers() {
            Logger.logMessage(TAG, "loadManagers()");

            // Claims the in-flight flag before the other checks. Each exit below must clear it
            // again, or later loads and deletes would be blocked.
            if (requestInFlight) {
                return;
            } else {
                ManagerListActivity.this.requestInFlight = true;
            }

            if (activity == null) {
                ManagerListActivity.this.requestInFlight = false;
                return;
            }

            // When offline, isNetworkAvailable has already cleared the flag and shown a dialog.
            // Clearing it again here is harmless.
            if (!isNetworkAvailable()) {
                ManagerListActivity.this.requestInFlight = false;
                return;
            }

            showProgressIndicator();

            Call<ManagerListResponse> requestCall = RequestManager.getInstance()
                    .getManagerService(activity).getManagers(eventId);
            // The call is tracked in networkCalls until a callback removes it.
            ManagerListActivity.this.networkCalls.add(requestCall);
            requestCall.enqueue(new Callback<ManagerListResponse>() {

                @Override
                public void onFailure(Call<ManagerListResponse> call, Throwable t) {
                    // Detached but not finishing, meaning paused: the flag, spinner, progress and
                    // tracking are reset, and no dialog is shown. Detached and finishing returns
                    // next without touching any state.
                    if (activity == null && !isFinishing()) {
                        ManagerListActivity.this.hideProgressIndicator();
                        ManagerListActivity.this.requestInFlight = false;

                        if (ManagerListActivity.this.swipeRefreshLayout != null) {
                            ManagerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                        }

                        ManagerListActivity.this.networkCalls.remove(call);
                        return;
                    }

                    if (activity == null) {
                        return;
                    }

                    // From here the activity is attached. Clearing the flag first lets a reload or
                    // delete start from within this callback.
                    ManagerListActivity.this.networkCalls.remove(call);
                    ManagerListActivity.this.requestInFlight = false;

                    if (ManagerListActivity.this.swipeRefreshLayout != null) {
                        ManagerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                    }

                    Logger.logMessage(TAG, "loadManagers(): ERROR Case");

                    // The error dialog is shown only when call.isCanceled() is false.
                    if (!call.isCanceled()) {

                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(com.brirorix.instateam.R.string.app_name).setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));

                    }

                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<ManagerListResponse> call, Response<ManagerListResponse> response) {
                    // Same detached handling as in onFailure, so a response that arrives while
                    // paused is dropped and the next onResume loads again.
                    if (activity == null && !isFinishing()) {
                        ManagerListActivity.this.hideProgressIndicator();
                        ManagerListActivity.this.requestInFlight = false;

                        if (ManagerListActivity.this.swipeRefreshLayout != null) {
                            ManagerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                        }

                        ManagerListActivity.this.networkCalls.remove(call);
                        return;
                    }

                    if (activity == null) {
                        return;
                    }

                    ManagerListActivity.this.networkCalls.remove(call);
                    ManagerListActivity.this.requestInFlight = false;

                    if (ManagerListActivity.this.swipeRefreshLayout != null) {
                        ManagerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                    }

                    Logger.logMessage(TAG, "loadManagers(): Success Case");

                    // Success is checked in two layers: response.isSuccessful() here, then status 200 inside
                    // the body. A body with another status shows its error.msg. An unsuccessful
                    // response has its error body parsed by ResponseParser, falling back to the
                    // network_error string.
                    if (response != null && response.isSuccessful()) {
                        ManagerListResponse managerListResponse = response.body();

                        if (managerListResponse != null) {
                            if (managerListResponse.status == 200) {
                                Logger.logMessage(TAG, "loadManagers() : success : 200");

                                // The empty-list message follows the server result, not the search
                                // filter.
                                if (
                                        managerListResponse.managers == null || managerListResponse.managers.isEmpty()) {
                                    findViewById(R.id.TextView_empty_list_msg).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.TextView_empty_list_msg).setVisibility(View.GONE);
                                }

                                // A null managers field becomes an empty list, so setMembers
                                // always gets a non-null list.
                                ArrayList<PaidEventMember> managers = managerListResponse.managers != null ? managerListResponse.managers
                                        : new ArrayList<PaidEventMember>();

                                // Updates the existing adapter when there is one. Otherwise it
                                // creates a new one with this list and attaches it.
                                if (adapter != null) {
                                    adapter.setMembers(managers);
                                } else {
                                    adapter = new ManagerAdapter(managers);
                                    recyclerView.setAdapter(adapter);
                                }

                                // Rebuilds the menu so the search, send and select-all items
                                // follow the new row count.
                                refreshOptionsMenu();
                                hideProgressIndicator();
                            } else {
                                Logger.logMessage(TAG, "loadManagers(): Success Case: error case");

                                // A non-200 status without an error object only hides the progress
                                // indicator and shows no message.
                                if (managerListResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + managerListResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + managerListResponse.error.msg);

                                    showMessageText(managerListResponse.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            // A successful response with no body leaves the list as it is and
                            // shows nothing.
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage(TAG,
                                    "loadManagers(): Un-success Case: " + response.message());

                            // The error body is parsed as a CommonResponse. If parsing yields no
                            // error object, the generic network error string is shown instead.
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadManagers(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Deletes one manager of eventId and reloads the list on success. It uses the same
         * in-flight, attachment and connection checks as loadManagers, so it is ignored while a
         * load is pending.
         */
        void deleteManager(String managerId) {
            Logger.logMessage(TAG, "deleteManager()");

            if (requestInFlight) {
                return;
            } else {
                ManagerListActivity.this.requestInFlight = true;
            }

            if (activity == null) {
                ManagerListActivity.this.requestInFlight = false;
                return;
            }

            if (!isNetworkAvailable()) {
                ManagerListActivity.this.requestInFlight = false;
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> requestCall = RequestManager.getInstance()
                    .getManagerService(activity).deleteManager(eventId, managerId);
            // Tracked in networkCalls like a list request until a callback removes it.
            ManagerListActivity.this.networkCalls.add(requestCall);
            requestCall.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (activity == null && !isFinishing()) {
                        ManagerListActivity.this.hideProgressIndicator();
                        ManagerListActivity.this.requestInFlight = false;

                        if (ManagerListActivity.this.swipeRefreshLayout != null) {
                            ManagerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                        }

                        ManagerListActivity.this.networkCalls.remove(call);
                        return;
                    }

                    if (activity == null) {
                        return;
                    }

                    ManagerListActivity.this.networkCalls.remove(call);
                    ManagerListActivity.this.requestInFlight = false;

                    if (ManagerListActivity.this.swipeRefreshLayout != null) {
                        ManagerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                    }

                    Logger.logMessage(TAG, "deleteManager(): ERROR Case");

                    // A canceled delete ends without a dialog. Only a real network failure shows
                    // the error.
                    if (!call.isCanceled()) {

                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(com.brirorix.instateam.R.string.app_name).setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));

                    }

                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // While paused, a delete result only resets state. The success toast and the
                    // reload are skipped, and the next onResume loads again.
                    if (activity == null && !isFinishing()) {
                        ManagerListActivity.this.hideProgressIndicator();
                        ManagerListActivity.this.requestInFlight = false;

                        if (ManagerListActivity.this.swipeRefreshLayout != null) {
                            ManagerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                        }

                        ManagerListActivity.this.networkCalls.remove(call);
                        return;
                    }

                    if (activity == null) {
                        return;
                    }

                    ManagerListActivity.this.networkCalls.remove(call);
                    // The flag must be cleared before the success branch calls loadManagers, or
                    // that reload would see a pending request and return.
                    ManagerListActivity.this.requestInFlight = false;

                    if (ManagerListActivity.this.swipeRefreshLayout != null) {
                        ManagerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                    }

                    Logger.logMessage(TAG, "deleteManager(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();

                        if (commonResponse != null) {
                            if (commonResponse.status == 200) {
                                Logger.logMessage(TAG, "deleteManager() : success : 200");
                                ToastUtils.showToast(R.string.manager_deleted_successfully, ManagerListActivity.this, false);
                                refreshOptionsMenu();
                                hideProgressIndicator();
                                // Reloads so the deleted manager leaves the list. The list is not
                                // edited locally.
                                loadManagers();
                            } else {
                                Logger.logMessage(TAG, "deleteManager(): Success Case: error case");

                                if (commonResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                    // A non-200 status shows the server's message when it has one,
                                    // and otherwise only hides the progress indicator.
                                    showMessageText(commonResponse.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage(TAG,
                                    "deleteManager(): Un-success Case: " + response.message());

                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                showMessageText(commonResponse.error.msg);
                            } else {
                                // The fallback text here is the delete-specific string, not the
                                // generic network error used for loads.
                                showMessageRes(R.string.network_error_delete_manager_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "deleteManager(): Un-success Case");
                            showMessageRes(R.string.network_error_delete_manager_failed);
                        }
                    }
                }
            });
        }

        /**
         * Returns false when detached, with no dialog. When offline, it also clears the in-flight
         * flag, stops the spinner and progress, and shows a no-connection dialog before returning
         * false.
         */
        private boolean isNetworkAvailable() {

            if (activity == null) {
                return false;
            }

            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");

                // Resets state itself so a failed check leaves no spinner running and no request
                // marked as pending.
                hideProgressIndicator();
                ManagerListActivity.this.requestInFlight = false;

                if (ManagerListActivity.this.swipeRefreshLayout != null) {
                    ManagerListActivity.this.swipeRefreshLayout.setRefreshing(false);
                }

                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        }));
                return false;
            } else {
                return true;
            }

        }

        /**
         * Pass this screen to allow requests and full callback handling. Pass null to detach,
         * which makes new requests return at once and limits callbacks to resetting state.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }
}
