/*
 * Shows the supporters of one fundraiser in a pull-to-refresh list, fetches them from the server
 * each time the screen resumes, and lets the user pick recipients to message. The activity reads
 * the fundraiser id, currency symbol and privilege from the starting intent or from saved state.
 * The inner loader fetches supporters with Retrofit and hands them to the adapter, which keeps the
 * full list and a name-filtered copy for display. Message mode is entered from the send menu icon
 * and left with back or Up; renderSendMessageUi keeps the send bar, rows and menu items in step
 * with it. Selections live on each supporter's isSelected flag, and the full list is serialized to
 * JSON for the email screen.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.blogc.android.views.ExpandableTextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.FundraiserSupporter;
import com.brirorix.instateam.model.PaidEventMember;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.SupportersListResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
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

/**
 * The dialog helpers, alertDialog, the progress indicator, networkCalls and refreshOptionsMenu
 * used below are not declared here, so they come from BaseActivity or its ancestors.
 */
public class DonorsActivity extends BaseActivity
{
    /**
     * While true, the next entry into message mode preselects every supporter not yet messaged. It
     * is set in onCreate and when message mode is left with back, and cleared once that
     * preselection has run.
     */
    private boolean pendingAutoSelect;
    private TextView sendMessageView;
    private CustomRecyclerView recyclerView;
    private FundraiserSupporterAdapter adapter;
    private GeneralSwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager layoutManager;
    private Menu optionsMenu;
    /**
     * Lets loadDonors keep a single supporters request in flight; every early return and callback
     * path that reaches UI work sets it back to false.
     */
    private boolean loading = false;
    private SearchView searchView;
    /**
     * True while the user is choosing recipients; the adapter reads it during binding to show
     * checkboxes and the messaged label in place of comments.
     */
    private boolean messageMode;
    private String fundraiserId;
    private String currencySymbol;
    /**
     * Value passed in by the caller; onCreateOptionsMenu tests it with Person.hasPrivilege before
     * offering the send icon.
     */
    private int privilege;
    private DonorsLoader donorsLoader;

    /**
     * Creates the loader lazily. onCreate already assigns one, so this only creates a new loader
     * if the field is still null.
     */
    private DonorsLoader getLoader() {
        if (donorsLoader == null) {
            donorsLoader = new DonorsLoader();
        }
        return donorsLoader;
    }

    /**
     * Stops the swipe spinner at once, since loadDonors shows its own progress indicator. It then
     * reattaches this activity to the loader, which undoes the detach done in onPause, and starts
     * a load. The call is ignored while a load is already running.
     */
    private void refreshMemberList() {

        Logger.logMessage("DonorsActivity", "onRefreshMemberList()");
        swipeRefresh.setRefreshing(false);

        getLoader().setActivity(this);
        getLoader().loadDonors();
    }

    /**
     * Position-based methods read the filtered list, while the select helpers and getSupporters
     * work on the full list. Selections made before a search therefore survive filtering and still
     * reach the email screen.
     */
    private class FundraiserSupporterAdapter extends RecyclerView.Adapter<FundraiserSupporterAdapter.SupporterViewHolder>
    {
        private ArrayList<FundraiserSupporter> supporters;
        private ArrayList<FundraiserSupporter> filteredSupporters;

        /**
         * Copies the incoming list into the filtered list, so later clearing of the filtered list
         * never empties the source list.
         */
        FundraiserSupporterAdapter(ArrayList<FundraiserSupporter> supporterList)
        {
            this.supporters = supporterList;
            this.filteredSupporters = new ArrayList<>(this.supporters);
        }

        @Override
        public SupporterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_fundraiser_supporters, parent, false);
            return new SupporterViewHolder(v);
        }

        /**
         * Runs only while pendingAutoSelect is set and data is present. For example, supporters
         * whose messaged flags are true, false, false become unselected, selected, selected. The
         * flag is then cleared, so re-entering message mode keeps manual choices. With an empty
         * list the flag stays set for a later try.
         */
        void selectUnmessagedMembers() {
            if (pendingAutoSelect && supporters != null && !supporters.isEmpty()) {
                for (FundraiserSupporter supporter : supporters) {
                    supporter.isSelected = !supporter.messaged;
                }
                pendingAutoSelect = false;
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(final SupporterViewHolder holder, int position) {
            // Positions index the filtered list, not the full list.
            final FundraiserSupporter supporter = filteredSupporters.get(position);
            if (supporter != null) {
                holder.playerNameView.setText(supporter.getFullName(getResources().getString(R.string.you)));
                // The date string is parsed as yyyy-MM-dd; when it is empty the date view is
                // hidden.
                holder.paymentDateView.setText(DateHelper.formatFriendlyDate(supporter.date, "yyyy-MM-dd", DonorsActivity.this, false));
                holder.paymentDateView.setVisibility(TextUtils.isEmpty(supporter.date) ? View.GONE: View.VISIBLE);
                holder.amountView.setText(currencySymbol + UiUtils.formatMoney(supporter.amount));

                // Comments appear only outside message mode and only when non-empty; in message
                // mode the messaged label takes their place.
                if (!messageMode && !TextUtils.isEmpty(supporter.comment)) {
                    holder.commentView.setVisibility(View.VISIBLE);
                } else {
                    holder.commentView.setVisibility(View.GONE);
                }


                holder.messagedStatusView.setVisibility(messageMode && supporter.messaged ? View.VISIBLE : View.GONE);
                // Rows are recycled, so padding is reset to the collapsed style on every bind
                // before the click listener can add it back.
                holder.commentView.setPadding(0, 0, 0, 0);
                holder.commentView.setText(supporter.comment);
                holder.commentView.setInterpolator(new OvershootInterpolator());
                // Each tap flips the comment. Expanding adds 12 pixels of padding on every side
                // and a whitish background; collapsing removes both.
                holder.commentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // toggle the comment between its collapsed and expanded state
                        if (holder.commentView.isExpanded()) {
                            holder.commentView.collapse();
                            holder.commentView.setBackground(null);
                            holder.commentView.setPadding(0, 0, 0, 0);
                        } else {
                            holder.commentView.expand();
                            holder.commentView.setPadding(12, 12, 12, 12);
                            holder.commentView.setBackground(getResources().getDrawable(R.color.dialog_background_whitish));
                        }
                    }
                });

                // The checkbox is shown only in message mode, and its checked state mirrors the
                // supporter's isSelected flag.
                holder.checkBox.setVisibility(messageMode ? View.VISIBLE : View.GONE);
                if (messageMode) {
                    if (supporter.isSelected) {
                        holder.checkBox.setChecked(true);
                    }
                    else {
                        holder.checkBox.setChecked(false);
                    }
                }

                // Outside message mode a row tap does nothing. In message mode it sets the flag to
                // the opposite of the checkbox's current state, rebinds every row so the checkbox
                // follows, and calls refreshOptionsMenu so the menu reflects the new selection.
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (messageMode) {
                            supporter.isSelected = !holder.checkBox.isChecked();
                            notifyDataSetChanged();
                            
                            refreshOptionsMenu();
                        }
                    }
                });

                // Supporters without a picture show initials over a colored circle. Any pending
                // image load for this recycled view is cancelled first, so a late photo from an
                // earlier row cannot cover the initials.
                if (supporter.noImage) { // show text
                    getImageLoader().cancelDisplayTask(holder.memberImage);
                    holder.memberImage.setImageDrawable(null);
                    holder.initialsView.setVisibility(View.VISIBLE);
                    holder.initialsView.setText(supporter.getInitialNameLetters());
                    // Assumes the image view's background is a LayerDrawable holding a
                    // GradientDrawable with id item_circle; any other background makes these casts
                    // throw.
                    LayerDrawable layerDrawable = (LayerDrawable) holder.memberImage.getBackground();
                    GradientDrawable circleDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.item_circle);
                    // The circle color is picked from the supporter's first and last name.
                    circleDrawable.setColor(AvatarColors.getColorForNames(supporter.firstName, supporter.lastName));
                }
                else {
                    holder.initialsView.setVisibility(View.GONE);
                    // The false argument tells Universal Image Loader not to check the view's
                    // actual size when decoding.
                    ImageViewAware imageAware = new ImageViewAware(holder.memberImage, false);
                    getImageLoader().displayImage(supporter.thumbnail, imageAware, buildImageOptions());
                }
            } // end if
        } // end method onBindViewHolder

        /**
         * Shared image loader instance, looked up once and then reused for every bind.
         */
        private ImageLoader imageLoader;
        private ImageLoader getImageLoader() {
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
            }

            return imageLoader;
        }

        private DisplayImageOptions displayOptions;

        /**
         * Builds the display options once and reuses them. The person icon shows while loading,
         * for an empty URI and on failure. Images are cached in memory and on disk and drawn as
         * circles with a light grey border of width 1.
         */
        private DisplayImageOptions buildImageOptions() {
            if (displayOptions != null) {
                return displayOptions;
            }

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));

            displayOptions = builder.build();
            return displayOptions;
        }

        @Override
        public int getItemCount() {
            // Counts the filtered list, so a search with no matches reports zero even when
            // supporters exist.
            return filteredSupporters == null ? 0 : filteredSupporters.size();
        }

        /**
         * Holds the row views looked up once per inflated row, so binding does no further
         * findViewById calls.
         */
        class SupporterViewHolder extends RecyclerView.ViewHolder
        {
            View rowView;
            TextView playerNameView;
            TextView paymentDateView;
            TextView amountView;
            ImageView memberImage;
            TextView initialsView;
            CheckBox checkBox;
            ExpandableTextView commentView;
            TextView messagedStatusView;

            SupporterViewHolder(View v)
            {
                super(v);

                rowView = v;
                playerNameView = (TextView) v.findViewById(R.id.TextView_player_name);
                paymentDateView = (TextView) v.findViewById(R.id.TextView_payment_date);
                checkBox = (CheckBox) v.findViewById(R.id.CheckBox_member);
                memberImage = (ImageView) v.findViewById(R.id.ImageView_member_img);
                initialsView = (TextView) v.findViewById(R.id.TextView_member_name_initials);
                commentView = (ExpandableTextView) v.findViewById(R.id.TextView_comments);
                amountView = (TextView) v.findViewById(R.id.TextView_amount);
                messagedStatusView = (TextView) v.findViewById(R.id.TextView_messaged_status);
            }
        }

        /**
         * Utility method to deSelect all members
         */
        void deselectAllMembers() {
            Logger.logLine("DonorsActivity", "deselectAllMembers()");
            if (supporters != null) {
                for (FundraiserSupporter member : supporters) {
                    if (member != null) {
                        member.isSelected = false;
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Utility method to select all members
         */
        void selectAllMembers() {
            Logger.logLine("DonorsActivity", "selectAllMembers()");

            if (supporters != null) {
                for (FundraiserSupporter member : supporters) {
                    if (member != null) {
                        member.isSelected = true;
                    }
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Utility method to check whether components of this list
         * are all selected
         *
         * @return
         *      <code>true</code> if all the components of this List
         *      have their field isSelected set to true,
         *      <code>false</code> otherwise
         */
        boolean isAllMemberSelected() {
            Logger.logLine("DonorsActivity", "isAllMemberSelected()");
            boolean allMemberSelected = false;

            if (supporters != null) {
                if (supporters.size() > 0) {
                    allMemberSelected = true;

                    for (FundraiserSupporter member : supporters) {
                        if (member != null) {
                            if (!member.isSelected) {
                                allMemberSelected = false;
                                break;
                            }
                        }
                    }
                }
            }

            return allMemberSelected;
        }

        /**
         * Utility method to check whether at least one component
         * of this list is selected and <code>False</code> if all
         * the components of this List are not selected
         *
         * @return
         *      <code>true</code> if at least one component of this List
         *      has its field isSelected set to true, <code>false</code>
         *      otherwise
         */
        boolean isAnyMemberSelected() {
            Logger.logLine("DonorsActivity", "isAnyMemberSelected()");
            boolean anyMemberSelected = false;
            if (supporters != null) {
                for (FundraiserSupporter member : supporters) {
                    if (member != null) {
                        if (member.isSelected) {
                            anyMemberSelected = true;
                            break;
                        }
                    }
                }
            } // end if

            return anyMemberSelected;
        } // end method isAnyMemberSelected

        /**
         * Returns the full list itself, not the filtered view; the send button serializes it with
         * every entry's selection flag.
         */
        public ArrayList<FundraiserSupporter> getSupporters() {
            return supporters;
        }

        /**
         * Each full name is split on spaces and expanded with UiUtils.buildSuffixes. A supporter
         * is kept when any resulting token starts with the query, ignoring case under the default
         * locale.
         */
        public void filterMembers(String queryText) {
            // Without a source list, the display falls back to an empty list.
            if (supporters == null) {
                filteredSupporters = new ArrayList<>();
                notifyDataSetChanged();
                return;
            }

            // The filtered list is always a separate list from supporters, since the constructor
            // and setSupporters copy it and results are freshly built, so clearing it in place
            // leaves the full list intact.
            filteredSupporters.clear();
            // An empty query shows every supporter again.
            if (TextUtils.isEmpty(queryText)) {
                filteredSupporters.addAll(supporters);
                notifyDataSetChanged();
                return;
            }

            ArrayList<FundraiserSupporter> results = new ArrayList<>();

            for (FundraiserSupporter m : supporters) {
                if (m != null) {
                    String fullname = m.getFullName(null);
                    // Supporters whose full name comes back empty can never match a query.
                    if (TextUtils.isEmpty(fullname)) {
                        continue;
                    }

                    ArrayList<String> nameTokens = new ArrayList<>(Arrays.asList(fullname.split(" ")));
                    nameTokens = UiUtils.buildSuffixes(nameTokens);
                    for (String token : nameTokens) {
                        if (token.toUpperCase(Locale.getDefault()).startsWith(queryText.toUpperCase(Locale.getDefault()))) {
                            results.add(m);
                            break;
                        }
                    }
                }
            }

            // Matches replace the filtered list rather than being added to the one cleared above.
            filteredSupporters = results;
            notifyDataSetChanged();
        }

        /**
         * Replaces both lists and rebinds. Any active search text is not reapplied, so after a
         * reload every supporter is shown.
         */
        public void setSupporters(ArrayList<FundraiserSupporter> supporters) {
            this.supporters = supporters;
            this.filteredSupporters = new ArrayList<>(this.supporters);
            notifyDataSetChanged();
        }
    }

    /**
     * Applies message mode in one place. It sets the field and shows the send bar, then clears all
     * selections when leaving or runs the one-time preselection when entering. If a menu exists,
     * it hides the send, add and refresh items in message mode and shows the select item only when
     * rows exist. The select icon shows whether all supporters are selected. Because
     * onCreateOptionsMenu calls this too, every menu rebuild reapplies the current mode.
     */
    private void renderSendMessageUi(boolean mode) {
        Logger.logLine("DonorsActivity", "renderSendMessageUI()");

        this.messageMode = mode;

        sendMessageView.setVisibility(mode ? View.VISIBLE : View.GONE);
        if (!mode) {
            adapter.deselectAllMembers();
        }
        else {
            adapter.selectUnmessagedMembers();
        }

        if (this.optionsMenu != null) {
            MenuItem iconItem = optionsMenu.findItem(R.id.menu_icon);
            MenuItem addNewMemberItem = this.optionsMenu.findItem(R.id.menu_add);

            if (iconItem != null) {
                optionsMenu.findItem(R.id.menu_icon).setVisible(!mode);
            }

            if (addNewMemberItem != null) {
                optionsMenu.findItem(R.id.menu_add).setVisible(!mode);
            }

            optionsMenu.findItem(R.id.menu_refresh).setVisible(!mode);
            MenuItem selectItem = optionsMenu.findItem(R.id.menu_item_select);
            if (selectItem != null) {
                optionsMenu.findItem(R.id.menu_item_select).setVisible(mode && adapter.getItemCount() > 0);

                if (this.adapter.isAllMemberSelected()) {
                    selectItem.setIcon(getResources().getDrawable(R.drawable.ic_wrapper_radio_checked));
                }
                else {
                    selectItem.setIcon(getResources().getDrawable(R.drawable.ic_wrapper_select_all));
                }
            } // end if
        }

        // Rebinds all rows so checkboxes, comments and messaged labels switch with the mode.
        this.adapter.notifyDataSetChanged();
    } // end method

    /**
     * Undoes one layer per press: an expanded search view closes first, otherwise message mode is
     * left. Leaving message mode rearms pendingAutoSelect, so the next entry preselects unmessaged
     * supporters again. Returns true when the press was consumed, and false so the caller can
     * close the screen.
     */
    public boolean handleBackKeyPress() {
        Logger.logMessage("DonorsActivity", "handleBackKeyPress()");

        if (this.searchView != null) {
            if (!this.searchView.isIconified()) {
                this.searchView.setIconified(true);
                return true;
            }
        }

        if (this.messageMode) {
            this.pendingAutoSelect = true;
            refreshOptionsMenu();
            renderSendMessageUi(false);
            return true;
        }

        return false;
    } // end method handleBackKeyPress

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logMessage("DonorsActivity", "onActivityResult()");
    } // end method onActivityResult

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage("DonorsActivity", "onCreate()");

        setContentView(R.layout.activity_donors);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A fresh start reads the extras from the intent, where a missing privilege defaults to 0.
        // A recreated activity reads the same keys that onSaveInstanceState writes.
        if (savedInstanceState == null) {
            Intent starterIntent = this.getIntent();
            if (starterIntent != null && starterIntent.getExtras() != null) {
                fundraiserId = starterIntent.getStringExtra("DonorsActivity#FUNDRAISER_ID");

                currencySymbol = starterIntent.getStringExtra("DonorsActivity#CURRENCY_SYMBOL");

                privilege = starterIntent.getIntExtra("DonorsActivity#PRIVILEGE", 0);
            }
        }
        else {
            fundraiserId = savedInstanceState.getString("DonorsActivity#FUNDRAISER_ID");

            currencySymbol = savedInstanceState.getString("DonorsActivity#CURRENCY_SYMBOL");
            
            privilege = savedInstanceState.getInt("DonorsActivity#PRIVILEGE");
        }

        // Arms the preselection so the first entry into message mode selects unmessaged
        // supporters.
        donorsLoader = new DonorsLoader();
        pendingAutoSelect = true;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView);
        sendMessageView = (TextView) findViewById(R.id.TextView_send_message);

        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts empty; the first load, started from onResume, fills it.
        adapter = new FundraiserSupporterAdapter(new ArrayList<FundraiserSupporter>());
        recyclerView.setAdapter(adapter);
        // Any touch on the list drops search focus and hides the keyboard. Returning false lets
        // scrolling and row clicks go on as usual.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // clear focus of search view if it has focus
                if (DonorsActivity.this.searchView != null) {
                    DonorsActivity.this.searchView.clearFocus();
                }

                // hide keyboard now
                UiUtils.hideKeyboard(DonorsActivity.this, recyclerView);

                return false;
            }
        });

        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout);

            // Reports whether the list can still scroll up, which blocks pull-to-refresh. Example:
            // with item 0 partly hidden, findFirstCompletelyVisibleItemPosition returns 1, so the
            // pull scrolls the list instead of refreshing. The last clause also blocks the pull
            // while the first child sits below the top edge.
            swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
                @Override
                public boolean canScrollUp() {
        
                    int count = adapter != null ? adapter.getItemCount() : 0;
                    return (count != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) ||
                            (count == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) ||
                            (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);

                }
            });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMemberList();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accent_color);

        // An empty list gives a toast and a list with nothing selected gives a dialog. Only
        // otherwise does the email screen open.
        sendMessageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (adapter.getSupporters() == null || adapter.getSupporters().isEmpty()) {

                    ToastUtils.showToast(R.string.empty_donors_list, DonorsActivity.this, false);

                    return;
                }

                if (!adapter.isAnyMemberSelected()) {

                    showAlertDialog(createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.select_any_recipient)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    DonorsActivity.this.alertDialog.dismiss();
                                }
                            }));

                    return;

                } // end if

                // Passes the fundraiser id, the entity type fundraiser, and the whole supporter
                // list as JSON. Selected and unselected entries both go, each carrying its own
                // isSelected flag.
                Intent intent = new Intent(DonorsActivity.this, SendMessageViaEmailActivity.class);
                intent.putExtra("SendMessageViaEmailActivity#ENTITY_ID", fundraiserId);
                intent.putExtra("SendMessageViaEmailActivity#ENTITY_TYPE", "fundraiser");
                intent.putExtra("SendMessageViaEmailActivity#MEMBER_LIST", (new Gson()).toJson(adapter.getSupporters(),
                        new TypeToken<ArrayList<PaidEventMember>>(){}.getType()));

                startActivity(intent);

            } // end method onClick
        });
    } // end method onCreate

    /**
     * Rebuilds the menu from scratch each time. Search is added only when rows exist. The send
     * icon needs rows, no message mode and a passing Person.hasPrivilege check for 8192. Refresh
     * and select are always inflated, and renderSendMessageUi then sets visibility for the current
     * mode. Because these tests use getItemCount, the refreshOptionsMenu call after a load is what
     * makes search and send appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.clear();

        // Search menu item
        if (adapter != null && adapter.getItemCount() > 0) {
            getMenuInflater().inflate(R.menu.search_menu, menu);

            MenuItem searchItem = menu.findItem(R.id.action_search);

            // searchView is replaced on each rebuild with rows present; handleBackKeyPress,
            // onPause and the list's touch listener act on whichever instance was stored last.
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            ImageView searchButton = (ImageView)searchView.findViewById(R.id.search_button);
            searchButton.setImageResource(R.drawable.ic_wrapper_search);

            ImageView searchCloseButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
            searchCloseButton.setImageResource(R.drawable.ic_action_remove_dark);

            if (searchView != null) {
                UiUtils.setWhiteText(searchView);
                // Filtering runs only when a query is submitted; text changes while typing do not
                // filter.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        adapter.filterMembers(query);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
            }

        }
        if (adapter != null && adapter.getItemCount() > 0 && !this.messageMode && Person.hasPrivilege(privilege, 8192)) { // add send icon

            getMenuInflater().inflate(R.menu.icon_menu, menu);
            
            MenuItem iconItem = menu.findItem(R.id.menu_icon);
            if (iconItem != null) {

                iconItem.setIcon(R.drawable.ic_send);
                iconItem.setTitle(R.string.send_message);
            }
        } // end if

        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);

        getMenuInflater().inflate(R.menu.select_item_menu, menu);

        this.optionsMenu = menu;

        // update drawable
        if (adapter != null) {
            renderSendMessageUi(this.messageMode);
        }

        return super.onCreateOptionsMenu(menu);
    } // end method onCreateOptionsMenu

    /**
     * Resets the paid member service on the shared RequestManager before the activity is torn
     * down.
     */
    @Override
    public void onDestroy() {
        RequestManager.getInstance().resetPaidMemberService();
        super.onDestroy();
    }

    /**
     * Swallows the first search key press and a long menu press. Back goes through
     * handleBackKeyPress and reaches the default handling only when that returns false. The
     * repeat-count checks leave held-key repeats to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                && (event.getRepeatCount() == 0))
        {
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_MENU)
                && (event.isLongPress()))
        {
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)
                && this.handleBackKeyPress()) {

            return true;

        }

        return super.onKeyDown(keyCode, event);

    } // end method onKeyDown

    /**
     * The Up button acts like back: it closes search or message mode first, and finishes only when
     * neither was open.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:

                if (!this.handleBackKeyPress()) {
                    finish();
                }
                break;

            case R.id.menu_refresh:

                refreshMemberList();
                break;

            case R.id.menu_icon: // send message

                if (adapter != null && adapter.getItemCount() > 0) {
                    this.messageMode = true;
                    renderSendMessageUi(this.messageMode);
                }
                break;

            // In message mode this toggles between select-all and select-none based on the current
            // state, and swaps the icon directly rather than waiting for a menu rebuild.
            case R.id.menu_item_select:

                if (adapter != null && adapter.getItemCount() > 0) {
                    if (this.messageMode) {
                        if (this.adapter.isAllMemberSelected()) { // select none
                            this.adapter.deselectAllMembers();
                            
                            if (optionsMenu != null) {
                                optionsMenu.findItem(R.id.menu_item_select).setIcon(getResources().getDrawable(R.drawable.ic_wrapper_select_all));
                            }
                        }
                        else {
                            this.adapter.selectAllMembers();
                            if (optionsMenu != null) {
                                optionsMenu.findItem(R.id.menu_item_select).setIcon(getResources().getDrawable(R.drawable.ic_wrapper_radio_checked));
                            }
                        }
                    }
                }

                break;
        } // end switch

        return super.onOptionsItemSelected(item);

    } // end method onOptionsItemSelected

    /**
     * Dismisses any dialog, collapses the search view and detaches the loader. Callbacks that
     * arrive while paused then skip all list updates, and onResume reattaches through
     * refreshMemberList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.logMessage("DonorsActivity", "onPause()");

        if (alertDialog != null)alertDialog.dismiss();

        if (this.searchView != null) {
            this.searchView.clearFocus();
            this.searchView.setIconified(true);
        }

        getLoader().setActivity(null);
    }

    /**
     * Fetches the supporters again every time the screen returns to the front, including after
     * coming back from the email screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.logMessage("DonorsActivity", "onResume()");

        this.refreshMemberList();
    } // end method onResume

    /**
     * Writes the same three keys that onCreate reads back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("DonorsActivity", "onSaveInstanceState()");

        outState.putString("DonorsActivity#FUNDRAISER_ID", fundraiserId);

        outState.putString("DonorsActivity#CURRENCY_SYMBOL", currencySymbol);

        outState.putInt("DonorsActivity#PRIVILEGE", privilege);

        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the supporters request for the activity it is attached to. The activity is null between
     * onPause and the next refresh, which makes loadDonors return early and lets callbacks skip UI
     * work.
     */
    private class DonorsLoader {
        private Activity activity;

        /**
         * Returns false while detached. When offline, it resets loading and the spinners and shows
         * a dialog before returning false, so the caller only needs to stop.
         */
        private boolean ensureNetwork() {
            if (activity == null) {
                return false;
            }

            if (!NetworkUtils.isOnline(activity)) {
                Logger.logMessage("DonorsActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                loading = false;
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }

                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                DonorsActivity.this.alertDialog.dismiss();
                            }
                        })
                );

                return false;
            }

            return true;
        }

        /**
         * loading is set before the checks and reset in each early return, so a failed check never
         * leaves later loads blocked.
         */
        void loadDonors() {
            Logger.logMessage("DonorsActivity", "loadDonors()");

            if (!loading) {
                loading = true;

                if (activity == null) {
                    loading = false;
                    return;
                }

                if (!ensureNetwork()) {
                    loading = false;
                    return;
                }

                showProgressIndicator();

                Call<SupportersListResponse> supportersCall = RequestManager.getInstance().getFundraiserService(activity).getSupporters(fundraiserId);
                // The call stays in networkCalls while in flight; callbacks remove it before
                // touching the UI.
                networkCalls.add(supportersCall);
                supportersCall.enqueue(new Callback<SupportersListResponse>() {
                    @Override
                    public void onFailure(Call<SupportersListResponse> call, Throwable t) {
                        // When detached and not finishing, the loading state and spinners are
                        // reset so the load started by the next onResume is not blocked. The
                        // callback then returns without showing anything.
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            loading = false;
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }

                            networkCalls.remove(call);
                        }

                        if (activity == null) {
                            return;
                        }

                        networkCalls.remove(call);

                        loading = false;
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }

                        Logger.logMessage("DonorsActivity", "loadDonors(): ERROR Case");
                        // A cancelled call ends quietly; only other failures show the network
                        // error dialog.
                        if (!call.isCanceled()) {
                            showAlertDialog(createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.network_error)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            DonorsActivity.this.alertDialog.dismiss();
                                        }
                                    }));
                        }

                        hideProgressIndicator();
                    }

                    @Override
                    public void onResponse(Call<SupportersListResponse> call, Response<SupportersListResponse> response) {
                        // As in onFailure, a detached but live activity only resets the loading
                        // state and spinners and then stops.
                        if (activity == null && !isFinishing()) {
                            hideProgressIndicator();
                            loading = false;
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }

                            networkCalls.remove(call);
                        }

                        if (activity == null) {
                            return;
                        }

                        networkCalls.remove(call);

                        loading = false;
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }

                        Logger.logMessage("DonorsActivity", "loadDonors(): Success Case");

                        if (response != null && response.isSuccessful()) {
                            SupportersListResponse fundraiserSupportersResponse = response.body();

                            if (fundraiserSupportersResponse != null) {

                                // The body carries its own status, so a successful HTTP response
                                // counts as success only when that status is 200. Otherwise the
                                // body's error message is shown, when it has one.
                                if (fundraiserSupportersResponse.status == 200) {

                                    Logger.logMessage("DonorsActivity", "loadDonors() : success : 200");

                                    // The empty-list message shows when the server returns no
                                    // supporters or a null list.
                                    if (fundraiserSupportersResponse.supporters != null && !fundraiserSupportersResponse.supporters.isEmpty()) {

                                        findViewById(R.id.TextView_empty_list_msg).setVisibility(View.GONE);
                                    }
                                    else {

                                        findViewById(R.id.TextView_empty_list_msg).setVisibility(View.VISIBLE);
                                    } // end if

                                    // A null list becomes empty so the adapter never holds null.
                                    // Each fetched supporter starts selected unless already
                                    // messaged, matching what selectUnmessagedMembers does on
                                    // entering message mode.
                                    ArrayList<FundraiserSupporter> data =  fundraiserSupportersResponse.supporters;
                                    if (data == null) {
                                        data = new ArrayList<>();
                                    }
                                    else {
                                        for (FundraiserSupporter supporter : data) {
                                            supporter.isSelected = !supporter.messaged;
                                        }
                                    }
                                    if (adapter != null) {
                                        adapter.setSupporters(data);
                                        adapter.notifyDataSetChanged();
                                    }
                                    else {
                                        // Fallback for the case where no adapter exists yet; it
                                        // binds a new one holding the fetched data.
                                        adapter = new FundraiserSupporterAdapter(data);
                                        recyclerView.setAdapter(adapter);
                                    }

                                    // Rebuilds the menu so the search and send items follow the
                                    // new row count.
                                    refreshOptionsMenu();

                                    hideProgressIndicator();
                                }
                                else {
                                    Logger.logMessage("DonorsActivity", "loadDonors(): Success Case: error case");

                                    if (fundraiserSupportersResponse.error != null) {
                                        Logger.logMessage("DonorsActivity", "code = " + fundraiserSupportersResponse.error.code);
                                        Logger.logMessage("DonorsActivity", "msg = " + fundraiserSupportersResponse.error.msg);

                                        showMessageText(fundraiserSupportersResponse.error.msg);
                                    }
                                    hideProgressIndicator();
                                } // end if
                            }
                            else {
                                hideProgressIndicator();
                            }
                        }
                        else {
                            // For a non-2xx response the error body is parsed as a CommonResponse.
                            // Its message is shown when present, and the generic network error
                            // otherwise.
                            hideProgressIndicator();

                            if (response != null) {
                                Logger.logMessage("DonorsActivity", "loadDonors(): Un-success Case: " + response.message());

                                CommonResponse errorRes = ResponseParser.parseCommonResponse(response.errorBody());

                                if (errorRes != null && errorRes.error != null) {
                                    Logger.logMessage("DonorsActivity", "code = " + errorRes.error.code);
                                    Logger.logMessage("DonorsActivity", "msg = " + errorRes.error.msg);

                                    showMessageText(errorRes.error.msg);
                                }
                                else {
                                    showMessageRes(R.string.network_error);
                                }
                            }
                            else {
                                Logger.logMessage("DonorsActivity", "loadDonors(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        } // end if
                    } // end method onResponse
                }); // end callback
            }
        } // end method loadDonors

        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }
} // end class DonorsActivity
