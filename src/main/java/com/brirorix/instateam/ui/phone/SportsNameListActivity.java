/*
 * Shows a pull-to-refresh list of team types fetched from the server, grouped under category title
 * rows, and returns the tapped type to the caller as an activity result. The static nested loader
 * sends a Retrofit request and, on success, posts the response to the handler, which flattens it
 * into title and value rows and installs a new adapter. The loader, handler and view holders all
 * reach the activity through the static instance field, which onCreate sets and onDestroy clears.
 * The loader's own activity field is detached in onPause and reattached in onResume. A loading
 * flag keeps at most one request in flight.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamType;
import com.brirorix.instateam.model.TeamTypeResponse;
import com.brirorix.instateam.model.TeamTypeValue;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SportsNameListActivity extends BaseActivity {

    /**
     * Static handle through which the nested static classes and callbacks reach this activity. It
     * is set in onCreate and cleared in onDestroy only if it still points to this instance.
     */
    private static SportsNameListActivity instance = null;
    private CustomRecyclerView recyclerView;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Last successfully downloaded response. The handler renders it, and it is serialized into the
     * result when a row is tapped.
     */
    private TeamTypeResponse teamTypeResponse;
    private TeamTypeLoader teamTypeLoader;
    private Handler handler;
    private TeamTypeAdapter adapter;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * True while a team type request is being prepared or is in flight. loadTeamTypes returns
     * early while it is set, and each exit path of the loader and its callbacks clears it again.
     */
    private boolean loading = false;
    /**
     * Only dialog kept by the activity. showCustomDialog replaces it and onPause dismisses it.
     */
    private AlertDialog dialog;

    private NpaLinearLayoutManager layoutManager;

    /**
     * Runs on the looper that was current at construction, the main thread from onCreate. It
     * handles two codes: 2 renders a TeamTypeResponse into the list, and 1 stops the
     * pull-to-refresh spinner.
     */
    private static class TeamTypeHandler extends Handler {

        /**
         * Held weakly so a queued message does not keep a finished activity alive. It only gates
         * handling; all work goes through the static instance.
         */
        private WeakReference<Activity> activityRef;

        public TeamTypeHandler(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Logger.logLine("SportsNameListActivity", "CustomHandler: handleMessage()");

            if (msg != null) {
                // Both the weak reference and the static instance must be present. After onDestroy
                // clears instance, late messages are only logged.
                if (activityRef.get() != null && instance != null) {
                    switch (msg.what) {
                        case 2: {
                            Logger.logLine("SportsNameListActivity", "CustomHandler: handleMessage(): RENDER_Country_NAME_LIST");
                            // Stored so a later row tap can serialize the whole list into the
                            // result.
                            instance.teamTypeResponse = (TeamTypeResponse) msg.obj;
                            ArrayList<ListItem> items = new ArrayList<ListItem>();
                            if (instance.teamTypeResponse != null && instance.teamTypeResponse.types != null && !instance.teamTypeResponse.types.isEmpty()) {
                                TeamType type;
                                String category = null;
                                int size = instance.teamTypeResponse.types.size();
                                // Group code carried into each value row. It is reassigned
                                // whenever a new section starts.
                                int teamTypeGroup = 3;
                                // Flattens types into rows. For types Sport(2 values), Sport(1
                                // value), School(1 value), the list becomes: title Sport, three
                                // value rows with group 1, title School, one value row with group
                                // 2. Categories are compared ignoring case. An empty category
                                // never matches, so the type after it always opens a new title.
                                for (int i = 0; i < size; i++) {
                                    type = instance.teamTypeResponse.types.get(i);
                                    // A new category starts a new section with its own title row
                                    if (TextUtils.isEmpty(category) || (!TextUtils.isEmpty(category) && !category.equalsIgnoreCase(type.category))) {
                                        category = type.category;
                                        items.add(new ListItem(category));
                                        // Maps the category name, ignoring case, to a group code:
                                        // Sport gives 1, School gives 2, and Other or any unknown
                                        // name gives 3.
                                        if ("Other".equalsIgnoreCase(category)) {
                                            teamTypeGroup = 3;
                                        } else if ("School".equalsIgnoreCase(category)) {
                                            teamTypeGroup = 2;
                                        } else if ("Sport".equalsIgnoreCase(category)) {
                                            teamTypeGroup = 1;
                                        } else {
                                            teamTypeGroup = 3;
                                        }
                                    }

                                    // Every value of the type becomes one row, tagged with the
                                    // current section's group.
                                    int valueSize = type.values.size();
                                    for (int j = 0; j < valueSize; j++) {
                                        items.add(new ListItem(type.values.get(j), teamTypeGroup));
                                    }
                                }
                            }
                            // A fresh adapter replaces the old one on every render. An empty or
                            // missing response yields an empty list.
                            instance.adapter = new TeamTypeAdapter(items);
                            instance.recyclerView.setAdapter(instance.adapter);
                            instance.hideProgressIndicator();
                            break;
                        }
                        // The loader sends this when a request completes or fails and when no
                        // network is found, so the refresh spinner stops.
                        case 1: {
                            Logger.logLine("SportsNameListActivity", "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
                            if (instance.swipeRefreshLayout != null) {
                                instance.swipeRefreshLayout.setRefreshing(false);
                            }
                            break;
                        }
                    }
                } else {
                    Logger.logLine("SportsNameListActivity", "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
                }
            }
        }
    }

    /**
     * Adapter over the flattened rows built by the handler. A row with a value is a value row
     * (type 1), and a row without one is a title row (type 2).
     */
    private static class TeamTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<ListItem> items;

        public TeamTypeAdapter(ArrayList<ListItem> items) {
            this.items = items;
        }

        /**
         * Returns null for a title row, whose value is never set.
         */
        public TeamTypeValue getTeamTypeValue(int position) {
            if (items != null && items.get(position) != null) {
                return items.get(position).value;
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the value field decides the type, so any row built from a category is a title
            // row.
            if (items.get(position).value != null) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ListItem item = items.get(position);

            // The holder class, not the view type, picks which bind runs.
            if (holder instanceof TitleViewHolder) {
                TitleViewHolder vh = (TitleViewHolder) holder;
                vh.bind(item.category, position);
            } else if (holder instanceof ValueViewHolder) {
                ValueViewHolder vh = (ValueViewHolder) holder;
                vh.bind(item.value, position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v;

            if (viewType == 1) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_team_type_list, parent, false);
                return new ValueViewHolder(v);
            } else if (viewType == 2) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_title_without_border, parent, false);
                return new TitleViewHolder(v);
            } else {
                // getItemViewType only returns types 1 and 2. Any other code is reported with a
                // resource message looked up through the static instance.
                throw new RuntimeException(instance.getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        private class TitleViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;

            public TitleViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.text_view_title);
            }

            public void bind(String title, final int position) {
                titleView.setText(title);
            }
        }

        private class ValueViewHolder extends RecyclerView.ViewHolder {

            public View itemView;
            public ProgressBar progressBar;
            public ImageView logoView;
            public TextView typeTextView;

            public ValueViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.typeTextView = (TextView) itemView.findViewById(R.id.TextView_team_type);
                this.logoView = (ImageView) itemView.findViewById(R.id.ImageView_team_type_logo);
                this.progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_team_type_logo_load);
            }

            /**
             * Sets the label, starts the thumbnail load and installs the click handler. Nothing is
             * bound when value is null.
             */
            public void bind(final TeamTypeValue value, final int position) {

                if (value != null) {

                    this.typeTextView.setText(value.type);

                    // Captured for the listener callbacks, which hide the spinner once the image
                    // load ends in success, failure or cancellation.
                    final ProgressBar progress = this.progressBar;

                    String imgUri = value.thumbnail;
                    ImageViewAware imageResource = new ImageViewAware(this.logoView, false);
                    // Uses the shared loader and the lazily built options from the activity. The
                    // options supply a placeholder for loading, empty URIs and failures.
                    instance.getImageLoader().displayImage(imgUri, imageResource,
                            instance.getDisplayOptions(), new ImageFailListener(instance, imageResource) {

                                @Override
                                public void onLoadingComplete(String imageUri, android.view.View view, android.graphics.Bitmap loadedImage) {
                                    // The spinner is hidden only when the callback's view and its
                                    // context are present.
                                    if (view != null && view.getContext() != null) {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {
                                    // The base listener's handling runs first, then the spinner is
                                    // hidden as on success.
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    if (view != null && view.getContext() != null) {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, android.view.View view) {
                                    super.onLoadingCancelled(imageUri, view);
                                    if (view != null && view.getContext() != null) {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });

                    this.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Does nothing while the static instance has no adapter.
                            if (v != null && v.getContext() != null && instance.adapter != null) {
                                Logger.logMessage("SportsNameListActivity", "onListItemClick(): position = " + position);
                                Intent intent = new Intent();
                                // The position captured at bind time is looked up again in the
                                // current adapter, so the extras come from whatever value row that
                                // adapter holds at that position.
                                intent.putExtra("CommonConstants#KEY_SELECTED_TEAM_TYPE_NAME", instance.adapter.getTeamTypeValue(position).type);
                                intent.putExtra("CommonConstants#KEY_SELECTED_TEAM_TYPE_GROUP_NAME", instance.adapter.getTeamTypeValue(position).teamTypeGroup);
                                intent.putExtra("CommonConstants#KEY_SELECTED_TEAM_THUMBNAIL", instance.adapter.getTeamTypeValue(position).thumbnail);
                                // The full response is sent back serialized, so the caller
                                // receives the complete list along with the selection.
                                intent.putExtra("CommonConstants#KEY_TEAM_TYPE_NAME_LIST", instance.teamTypeResponse.serialize());
                                // Returns RESULT_OK to the starting activity and closes this
                                // screen.
                                instance.setResult(Activity.RESULT_OK, intent);
                                instance.finish();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends the team type request and routes its outcome to the static instance's handler and
     * progress views. Its activity field acts as an attachment flag: while it is null, loads are
     * refused and callbacks only reset state.
     */
    public static class TeamTypeLoader {

        private Activity activity;

        /**
         * Returns false without side effects when detached. When attached but offline, it resets
         * progress and the loading flag, stops the refresh spinner and shows the network dialog
         * before returning false.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            } else if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("SportsNameListActivity", "isNetworkAvailable(): No N/w Available");
                instance.hideProgressIndicator();
                instance.loading = false;
                instance.handler.sendEmptyMessage(1);
                Bundle dialogArgs = new Bundle(2);
                dialogArgs.putString("SportsNameListActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                dialogArgs.putString("SportsNameListActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                instance.showCustomDialog(1, dialogArgs);
                return false;
            } else {
                return true;
            }
        }

        public void loadTeamTypes() {
            Logger.logMessage("SportsNameListActivity", "loadTeamTypeNameList()");

            // While a load is already running, this call, including one from pull-to-refresh, does
            // nothing.
            if (instance.loading) {
                return;
            }

            // Set before the checks below, so each early return must clear it again.
            instance.loading = true;

            if (activity == null) {
                instance.loading = false;
                return;
            }

            if (!isNetworkAvailable()) {
                instance.loading = false;
                return;
            }

            instance.showProgressIndicator();

            Call<TeamTypeResponse> call =
                    RequestManager.getInstance().getTeamListService(activity).getTeamTypes();
            // Registered in the inherited call list and removed again in both callbacks.
            instance.networkCalls.add(call);
            call.enqueue(new Callback<TeamTypeResponse>() {

                @Override
                public void onFailure(Call<TeamTypeResponse> call, Throwable t) {

                    // If the loader was detached while the request ran (activity set to null by
                    // onPause), state is reset here and the callback then returns without showing
                    // anything.
                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.loading = false;
                        instance.handler.sendEmptyMessage(1);
                        instance.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.loading = false;
                    instance.handler.sendEmptyMessage(1);
                    Logger.logMessage("SportsNameListActivity", "loadTeamTypeNameList(): ERROR Case");
                    // No toast is shown for a call that was cancelled.
                    if (!call.isCanceled()) {
                        ToastUtils.showToast(R.string.network_error, activity, false);
                    }
                    instance.hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<TeamTypeResponse> call, Response<TeamTypeResponse> response) {

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.loading = false;
                        instance.handler.sendEmptyMessage(1);
                        instance.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    CommonResponse teamTypeResponse;
                    instance.networkCalls.remove(call);
                    instance.loading = false;
                    // The spinner is stopped before the body is checked, so it stops for every
                    // response outcome.
                    instance.handler.sendEmptyMessage(1);
                    Logger.logMessage("SportsNameListActivity", "loadTeamTypeNameList(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        teamTypeResponse = response.body();
                        if (teamTypeResponse != null) {
                            // A body status of 200 is the only case that renders. The body is
                            // declared as CommonResponse here but is the call's TeamTypeResponse,
                            // which the handler casts back from the message object.
                            if (teamTypeResponse.status == 200) {
                                Logger.logMessage("SportsNameListActivity", "Team type Names downloaded");
                                Message message = instance.handler.obtainMessage(2, teamTypeResponse);
                                instance.handler.sendMessage(message);
                            } else {
                                // A successful HTTP reply carrying another status shows the body's
                                // error message, if there is one.
                                Logger.logMessage("SportsNameListActivity", "loadTeamTypeNameList(): Success Case: error case");
                                instance.handler.sendEmptyMessage(1);
                                if (teamTypeResponse.error != null) {
                                    Logger.logMessage("SportsNameListActivity", "code = " + teamTypeResponse.error.code);
                                    Logger.logMessage("SportsNameListActivity", "msg = " + teamTypeResponse.error.msg);
                                    instance.showMessageText(teamTypeResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        } else {
                            instance.hideProgressIndicator();
                        }
                    } else {
                        // For an unsuccessful HTTP reply, the error body is parsed for a message.
                        // When none is found, the generic network error is shown.
                        instance.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("SportsNameListActivity", "loadTeamTypeNameList(): Un-success Case: " + response.message());
                            teamTypeResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (teamTypeResponse != null && teamTypeResponse.error != null) {
                                Logger.logMessage("SportsNameListActivity", "code = " + teamTypeResponse.error.code);
                                Logger.logMessage("SportsNameListActivity", "msg = " + teamTypeResponse.error.msg);
                                instance.showMessageText(teamTypeResponse.error.msg);
                            } else {
                                instance.showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("SportsNameListActivity", "loadTeamTypeNameList(): Un-success Case");
                            instance.showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Called with this activity in onCreate and onResume, and with null in onPause.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * One row of the list: either a category title or a team type value, never both.
     */
    static class ListItem {
        public String category;
        public TeamTypeValue value;

        ListItem(String category) {
            this.category = category;
        }

        ListItem(TeamTypeValue value, int teamTypeGroup) {
            this.value = value;
            // Writes the group into the value object itself, so the tapped value's group can be
            // read back when building the result.
            this.value.teamTypeGroup = teamTypeGroup;
        }
    }

    /**
     * Fetches the library's singleton loader once and keeps it.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built on first use and reused. One placeholder drawable covers loading, empty URI and
     * failure. Images are cached in memory and on disk, decoded as ARGB_8888, and drawn as circles
     * with a light gray border of width 1.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_group);
            builder.showImageForEmptyUri(R.drawable.ic_action_group);
            builder.showImageOnFail(R.drawable.ic_action_group);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    /**
     * Creates a loader on demand. onCreate normally sets one first; a loader created here has no
     * activity, and so refuses loads, until setActivity is called.
     */
    private TeamTypeLoader getTeamTypeLoader() {
        if (teamTypeLoader == null) {
            teamTypeLoader = new TeamTypeLoader();
        }
        return teamTypeLoader;
    }

    /**
     * Wires the list and pull-to-refresh, then starts the first load.
     */
    private void bindViews() {

        Logger.logMessage("SportsNameListActivity", "bindViews()");

        recyclerView = (CustomRecyclerView)
                findViewById(R.id.RecyclerView_team_type_list);
        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_sports_name_list);
        // Tells the refresh layout whether the list can still scroll up, so a pull starts a
        // refresh only at the top.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {

                int itemCount;

                if (adapter != null) {
                    itemCount = adapter.getItemCount();
                } else {
                    itemCount = 0;
                }
                // With items, any first fully visible position other than 0 counts as scrolled,
                // for example position 3. With no items, only a positive position counts. In
                // either case, a first child whose top sits below the list's top also counts.
                return (itemCount != 0 && (layoutManager.findFirstCompletelyVisibleItemPosition() != 0)) ||
                        (itemCount == 0 && (layoutManager.findFirstCompletelyVisibleItemPosition() > 0)) ||
                        (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage("SportsNameListActivity", "onRefresh()");
                // While a load is running this returns at once, and that load's own message stops
                // the spinner.
                getTeamTypeLoader().loadTeamTypes();
            }
        });

        //Fetch a color from color resource and set to progress indicator
        swipeRefreshLayout.setColorSchemeResources(
                R.color.accent_color);

        // Runs after onCreate has set the handler, the loader and the static instance, all of
        // which this load needs.
        getTeamTypeLoader().loadTeamTypes();
    }

    private void initActionBar() {
        Logger.logMessage("SportsNameListActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Shows a dialog with the bundle's title and message. Both keys must be present, or nothing is
     * shown.
     */
    private void showCustomDialog(int dialogId, Bundle dialogArgs) {

        if (dialogArgs == null ||
                (dialogArgs != null && (!dialogArgs.containsKey("SportsNameListActivity#DIALOG_TITLE") || !dialogArgs.containsKey("SportsNameListActivity#DIALOG_MESSAGE")))) {
            Logger.logMessage("SportsNameListActivity", "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallows the first press of the search key while the dialog is up.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        // Only id 1 receives the title, the message and an OK button that dismisses the stored
        // dialog.
        if (dialogId == 1) {
            builder.setTitle(dialogArgs.getString("SportsNameListActivity#DIALOG_TITLE"));
            builder.setMessage(dialogArgs.getString("SportsNameListActivity#DIALOG_MESSAGE"));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SportsNameListActivity.this.dialog.dismiss();
                }
            });
        }

        // An earlier dialog is dismissed before its reference is overwritten, so at most one stays
        // on screen.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = builder.create();
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage("SportsNameListActivity", "onCreate()");

        setContentView(R.layout.activity_sports_list);

        // Must be set before bindViews, whose first load reaches the activity through this field.
        instance = this;

        this.teamTypeLoader = new TeamTypeLoader();
        this.teamTypeLoader.setActivity(this);
        // Created before bindViews because the loader posts to it.
        handler = new TeamTypeHandler(this);

        bindViews();
        initActionBar();
        initInterstitialAds();
        loadBannerAd((AdView) findViewById(R.id.ad_view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clearing the menu leaves the action bar with no option items.
        menu.clear();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("SportsNameListActivity", "onDestroy()");
        // Drops queued render and refresh messages so none runs after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Cleared only when it still refers to this activity, leaving a newer instance in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Logger.logLine("SportsNameListActivity", "onKeyDown()");
        // The search key and a long-pressed menu key are swallowed.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // An interstitial ad shown on back consumes the key
            if (showAdmobInterstitialAdsIfLoaded()) {
                return true;
            }
            // With no ad to show, back closes the screen without setting a result here.
            finish();

            return true;
        }

        // Repeated key events and all other keys fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.logMessage("SportsNameListActivity", "onOptionsItemSelected()");

        switch (item.getItemId()) {
            // Up navigation closes the screen like back, but without the ad check.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("SportsNameListActivity", "onPause()");

        // Detaching makes new loads return early and in-flight callbacks only reset state.
        getTeamTypeLoader().setActivity(null);

        if (dialog != null) {
            dialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("SportsNameListActivity", "onResume()");
        // Reattaches the loader so later loads and callbacks act again.
        getTeamTypeLoader().setActivity(this);
    }
}
