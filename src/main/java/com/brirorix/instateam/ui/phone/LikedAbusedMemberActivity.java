/*
 * Shows the people who liked, or the people who abused, one entity. The liked flag picks which
 * list, and the entity's type and id come from the launching intent or from saved state.
 * MembersLoader runs one Retrofit call at a time, guarded by the shared loading flag. Its
 * callbacks fill PersonAdapter with a flat list: title rows first, then members grouped by type,
 * then followers. The loader's attached activity gates every load: onCreate and onResume attach it
 * and onPause detaches it. A response that lands while detached sets reloadOnResume, so the list
 * is fetched again on resume, and the action bar title shows the count of members plus followers.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonStatusResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LikedAbusedMemberActivity extends BaseActivity {
    /**
     * These keys serve both as the launching intent's extras and as the saved instance state, so
     * onCreate reads the same three values from either source.
     */
    private static final String STRING_EXTRA_ID = "LikedAbusedMemberActivity#STRING_EXTRA_ID";
    private static final String ENTITY_TYPE = "LikedAbusedMemberActivity#ENTITY_TYPE";
    private static final String IS_LIKED = "LikedAbusedMemberActivity#IS_LIKED";
    private String personId;
    private String entityType;
    /**
     * Sent to the service together with entityType and personId: true calls getLikeMembers, false
     * calls getAbuseMembers.
     */
    private boolean liked;
    private MembersLoader membersLoader;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    private PersonAdapter adapter;
    /**
     * True from the moment a request is enqueued until one of its callbacks runs. getMembers
     * returns early while it is set, so a pull-to-refresh during a load starts no second call.
     */
    private boolean loading;
    /**
     * Set only by onResponse when it arrives while detached; onResume clears it and loads again.
     */
    private boolean reloadOnResume;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("LikedAbusedMemberActivity", "onCreate()");
        setContentView(R.layout.activity_liked_abused_member);

        // Attached before the first load, because getMembers returns at once while no activity is
        // attached.
        membersLoader = new MembersLoader();
        membersLoader.attachActivity(this);
        // A fresh start reads the intent, and a recreated activity reads the values written by
        // onSaveInstanceState. With no extras, personId and entityType stay null and liked stays
        // false.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                personId = intent.getStringExtra(STRING_EXTRA_ID);
                entityType = intent.getStringExtra(ENTITY_TYPE);
                liked = intent.getBooleanExtra(IS_LIKED, false);
            }
        } else {
            personId = savedInstanceState.getString(STRING_EXTRA_ID);
            entityType = savedInstanceState.getString(ENTITY_TYPE);
            liked = savedInstanceState.getBoolean(IS_LIKED);
        }

        // Views must be bound before the first getMembers, because that call uses
        // swipeRefreshLayout and the adapter.
        bindViews();
        initActionbarItems();
        getMembersLoader().getMembers();

        loadBannerAd((AdView) findViewById(R.id.ad_view));
    }

    private void bindViews() {
        Logger.logMessage("LikedAbusedMemberActivity", "bindViews()");

        final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
        final CustomRecyclerView recyclerViewMembers = this.findViewById(R.id.RecyclerView_list);
        recyclerViewMembers.setLayoutManager(layoutManager);
        // Starts with an empty list, so getItemCount is 0 until the first successful response
        // replaces it.
        adapter = new PersonAdapter(new ArrayList<PersonRecord>());
        recyclerViewMembers.setAdapter(adapter);

        swipeRefreshLayout = this.findViewById(R.id.swipe_refresh_layout);
        // Lets pull-to-refresh start only when the list is scrolled to its top
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                // Returning true means the list can still scroll up, which blocks the refresh
                // gesture. Example: with 10 items and first fully visible position 3, the first
                // branch returns true. At position 0 with the first child's top at 0, all three
                // checks fail and a refresh may start.
                int itemCount = adapter != null ? adapter.getItemCount() : 0;

                if (itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
                    return true;
                } else if (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                    return true;
                } else if (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0) {
                    return true;
                }
                return false;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh while a load is running returns at once, and the spinner the gesture
                // started is cleared when that load's callback runs.
                getMembersLoader().getMembers();
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
    }

    /**
     * Buckets persons by type and emits each non-empty bucket after a title row, in coach, player,
     * parent, other order, keeping the server's order inside each bucket. Returns null for null or
     * empty input. Null entries and types outside 1 to 4 are dropped, so a list holding only those
     * yields an empty list. Example: types [2, 1, 2] give [coach title, coach, player title,
     * player, player]. The coach title is looked up with teamCategory and a flag that is true
     * because that bucket holds exactly one person.
     */
    private ArrayList<PersonRecord> getArrangedPersonList(
            @Nullable final ArrayList<Person> personList,
            final String teamCategory
    ) {
        Logger.logLine("LikedAbusedMemberActivity", "getArrangedPersonList()");

        if (personList == null || personList.isEmpty()) return null;

        final ArrayList<PersonRecord> arrangedList = new ArrayList<>();

        final ArrayList<PersonRecord> coachList = new ArrayList<>();
        final ArrayList<PersonRecord> playerList = new ArrayList<>();
        final ArrayList<PersonRecord> parentList = new ArrayList<>();
        final ArrayList<PersonRecord> otherList = new ArrayList<>();

        // Person types: 1 coach, 2 player, 3 parent, 4 other
        for (final Person person : personList) {
            if (person == null) {
                continue;
            } else if (person.type == 1) {
                coachList.add(new PersonRecord(person));
            } else if (person.type == 2) {
                playerList.add(new PersonRecord(person));
            } else if (person.type == 3) {
                parentList.add(new PersonRecord(person));
            } else if (person.type == 4) {
                otherList.add(new PersonRecord(person));
            }
        }

        if (!coachList.isEmpty()) {
            arrangedList.add(new PersonRecord(getResources().getString(Person.getCoachTitle(teamCategory, coachList.size() == 1))));
            arrangedList.addAll(coachList);
        }

        if (!playerList.isEmpty()) {
            arrangedList.add(new PersonRecord(getResources().getString(Person.getPlayerTitle(teamCategory, playerList.size() == 1))));
            arrangedList.addAll(playerList);
        }

        if (!parentList.isEmpty()) {
            arrangedList.add(new PersonRecord(getResources().getString(parentList.size() == 1 ? R.string.parent : R.string.parents)));
            arrangedList.addAll(parentList);
        }

        if (!otherList.isEmpty()) {
            arrangedList.add(new PersonRecord(getResources().getString(otherList.size() == 1 ? R.string.other : R.string.others)));
            arrangedList.addAll(otherList);
        }

        return arrangedList;
    }

    /**
     * A loader created here has no activity attached, so its getMembers returns without loading
     * until attachActivity is called.
     */
    private MembersLoader getMembersLoader() {
        if (membersLoader == null) {
            membersLoader = new MembersLoader();
        }
        return membersLoader;
    }

    /**
     * Fetched once and reused by every person row that loads a thumbnail.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and shared by all rows. The person icon shows while loading, for an empty URI and
     * on failure. Bitmaps are cached in memory and on disk and drawn as circles with a light gray
     * border of width 1.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1f));

            displayOptions = builder.build();
        }

        return displayOptions;
    }

    private void initActionbarItems() {
        Logger.logMessage("LikedAbusedMemberActivity", "initActionbarItems()");

        // The up arrow's tap arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.logMessage("LikedAbusedMemberActivity", "onCreateOptionsMenu()");

        // Clears the menu before delegating to the base class; this class inflates no items of its
        // own.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.logMessage("LikedAbusedMemberActivity", "onOptionsItemSelected()");

        // After finish, the home case falls into default, so the base class still handles the item
        // and its return value is used.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        Logger.logLine("LikedAbusedMemberActivity", "onPause()");

        // While detached, a callback that arrives only clears the loading state and drops the
        // call. The list is not touched and no message is shown. A discarded response is
        // requested again when onResume attaches.
        getMembersLoader().attachActivity(null);
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("LikedAbusedMemberActivity", "onResume()");

        // Reattaches before the reload check so that getMembers passes its activity guard.
        getMembersLoader().attachActivity(this);
        if (reloadOnResume) {
            reloadOnResume = false;
            getMembersLoader().getMembers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("LikedAbusedMemberActivity", "onSaveInstanceState()");

        // Written under the same keys as the intent extras, which onCreate reads back when
        // savedInstanceState is non-null.
        outState.putString(STRING_EXTRA_ID, personId);
        outState.putString(ENTITY_TYPE, entityType);
        outState.putBoolean(IS_LIKED, liked);

        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the activity reference that gates both loading and callbacks. It reads and writes the
     * outer activity's loading, reloadOnResume, swipeRefreshLayout and networkCalls, so it works
     * only as an inner instance of this activity.
     */
    public class MembersLoader {
        private Activity activity;

        void attachActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * The guards run in this order: no attached activity, a load already running, then no
         * network, and only the last one also clears the indicators and shows an alert. Only after
         * all three pass are loading and both progress indicators set, before the call is
         * enqueued.
         */
        void getMembers() {
            Logger.logLine("LikedAbusedMemberActivity", "getMembers()");
            if (activity == null) return;

            if (loading) return;

            if (!isNetworkAvailable()) return;

            loading = true;
            showProgressIndicator();
            swipeRefreshLayout.setRefreshing(true);

            // The service is built with the attached activity. Each callback first calls
            // resetSurveyService on the same manager.
            final RequestManager.AdsService surveyService = RequestManager
                    .getInstance()
                    .getTeamListService(activity);

            Call<PersonStatusResponse> call;
            if (liked) {
                call = surveyService.getLikeMembers(entityType, personId);
            } else {
                call = surveyService.getAbuseMembers(entityType, personId);
            }

            // The call stays in networkCalls from enqueue until one of its callbacks removes it.
            networkCalls.add(call);
            call.enqueue(new Callback<PersonStatusResponse>() {
                @Override
                public void onResponse(Call<PersonStatusResponse> call, Response<PersonStatusResponse> response) {
                    RequestManager
                            .getInstance()
                            .resetSurveyService();

                    // Paused meanwhile: clear the in-flight state so a later load is not blocked,
                    // but discard the result and request it again on resume.
                    if (activity == null) {
                        reloadOnResume = true;
                        loading = false;
                        hideProgressIndicator();
                        swipeRefreshLayout.setRefreshing(false);
                        networkCalls.remove(call);
                        return;
                    }

                    // Loading, networkCalls, the progress indicator and the spinner are all
                    // cleared before the result is handled, so even an error leaves the screen
                    // ready for another refresh.
                    loading = false;
                    networkCalls.remove(call);
                    hideProgressIndicator();
                    swipeRefreshLayout.setRefreshing(false);

                    Logger.logMessage("LikedAbusedMemberActivity", "getMembers(): Success Case");
                    PersonStatusResponse statusResponse;
                    // A successful HTTP response whose body has status 200 fills the list. A body
                    // with another status shows its error message only if one is present. A
                    // non-success response shows the error body's message or a generic network
                    // error, and a null response shows the generic error. A successful response
                    // with a null body changes nothing.
                    if (response != null && response.isSuccessful()) {
                        if ((statusResponse = response.body()) != null) {
                            if (statusResponse.status == 200) {
                                Logger.logMessage("LikedAbusedMemberActivity", "getMembers(): Success Case : 200");

                                // Members come first through getArrangedPersonList, then a
                                // followers title and each follower in response order; followers
                                // are not grouped by type. A response with neither members nor
                                // followers clears the list.
                                final ArrayList<PersonRecord> itemList = new ArrayList<PersonRecord>();

                                final ArrayList<PersonRecord> arrangedList = getArrangedPersonList(statusResponse.members, statusResponse.teamCategory);
                                if (arrangedList != null && !arrangedList.isEmpty()) {
                                    itemList.addAll(arrangedList);
                                }

                                final ArrayList<Person> followerList = statusResponse.followers;
                                if (followerList != null && !followerList.isEmpty()) {
                                    itemList.add(new PersonRecord(getResources().getString(statusResponse.followers.size() == 1 ? R.string.follower : R.string.followers)));
                                    for (final Person person : statusResponse.followers) {
                                        itemList.add(new PersonRecord(person));
                                    }
                                }

                                adapter.setItems(itemList);
                                adapter.notifyDataSetChanged();

                                final ArrayList<Person> personList = statusResponse.members;
                                final ArrayList<Person> followers = statusResponse.followers;

                                // Counts raw list sizes, so null entries and members whose type is
                                // outside 1 to 4 still count even though they get no row. Example:
                                // 3 members and 2 followers give 5, and a liked list then formats
                                // x_no_likes with 5.
                                int totalCount = 0;
                                if (personList != null) {
                                    totalCount = personList.size();
                                }

                                if (followers != null) {
                                    totalCount += followers.size();
                                }

                                // Liked lists choose the string by count, with 0 and 1 using
                                // x_no_like; abuse lists use x_no_abuse for every count.
                                if (liked) {
                                    if (totalCount > 1) {
                                        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.x_no_likes), totalCount));
                                    } else {
                                        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.x_no_like), totalCount));
                                    }
                                } else {
                                    getSupportActionBar().setTitle(String.format(getResources().getString(R.string.x_no_abuse), totalCount));
                                }

                                refreshOptionsMenu();
                            } else {
                                Logger.logMessage("LikedAbusedMemberActivity", "getMembers(): Success Case: error case");
                                if (statusResponse.error != null) {
                                    Logger.logMessage("LikedAbusedMemberActivity", "code = " + statusResponse.error.code);
                                    Logger.logMessage("LikedAbusedMemberActivity", "msg = " + statusResponse.error.msg);
                                    showMessageText(statusResponse.error.msg);
                                }
                            }
                        }
                    } else {
                        if (response != null) {
                            Logger.logMessage("LikedAbusedMemberActivity", "getMembers(): Un-success Case: " + response.message());

                            // Parses the error body as a CommonResponse. When that yields no error
                            // object, the generic network error string is shown instead.
                            final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("LikedAbusedMemberActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("LikedAbusedMemberActivity", "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("LikedAbusedMemberActivity", "getMembers(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<PersonStatusResponse> call, Throwable t) {
                    RequestManager
                            .getInstance()
                            .resetSurveyService();

                    // Unlike onResponse, this path does not set reloadOnResume, so a failure while
                    // paused leaves the list as it was when the activity resumes.
                    if (activity == null) {
                        loading = false;
                        hideProgressIndicator();
                        swipeRefreshLayout.setRefreshing(false);
                        networkCalls.remove(call);
                        return;
                    }

                    loading = false;
                    networkCalls.remove(call);
                    hideProgressIndicator();
                    swipeRefreshLayout.setRefreshing(false);

                    Logger.logMessage("LikedAbusedMemberActivity", "getMembers(): ERROR Case");
                    // A canceled call gets only the cleanup above and no dialog.
                    if (!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        );
                    }
                }
            });
        }

        /**
         * Returns false with no side effects when detached. When offline, it clears loading and
         * both indicators, which getMembers has not yet set for this attempt, and shows an alert.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) return false;

            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("LikedAbusedMemberActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                swipeRefreshLayout.setRefreshing(false);
                loading = false;
                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                );
                return false;
            }
            return true;
        }
    }

    /**
     * Renders the flat list built in getMembers: a record with a person becomes a person row, and
     * any other record becomes a title row showing its name.
     */
    private class PersonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_PERSON = 0;
        private static final int VIEW_TYPE_TITLE = 1;
        private ArrayList<PersonRecord> items;

        PersonAdapter(ArrayList<PersonRecord> items) {
            this.items = items;
        }

        /**
         * Replaces the backing list reference and redraws every row; no diff against the old list
         * is made.
         */
        public void setItems(ArrayList<PersonRecord> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        private class PersonViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public ImageView photoView;
            public TextView initialsView;

            PersonViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.TextView_team_member_name);
                photoView = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                initialsView = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
            }
        }

        private class TitleViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            TitleViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.text_view_title);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so no position exists for which getItemViewType or
            // onBindViewHolder would be called.
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            final PersonRecord record = items.get(position);
            if (record.person != null) {
                return VIEW_TYPE_PERSON;
            } else {
                return VIEW_TYPE_TITLE;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PersonRecord record = items.get(position);
            if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).titleView.setText(record.name);
            } else if (holder instanceof PersonViewHolder) {
                final Person person = record.person;
                if (person == null) return;

                PersonViewHolder viewHolder = (PersonViewHolder) holder;
                viewHolder.nameView.setText(person.getFullNameWithYouIndicator(getResources().getString(R.string.you)));

                // Rows are recycled, so the initials view is hidden on every bind and shown again
                // only for a person without an image.
                viewHolder.initialsView.setVisibility(View.GONE);
                if (person.noImage) {
                    viewHolder.initialsView.setVisibility(View.VISIBLE);
                    viewHolder.initialsView.setText(person.getInitialNameLetters());
                    // The 48 dp size is converted to pixels for both drawable dimensions, and the
                    // fill color is chosen from the first and last name.
                    final int size = com.brirorix.instateam.util.UiUtils.dpToPixels(48f);
                    InitialsDrawable initialsDrawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(person.firstName, person.lastName),
                            Color.LTGRAY, 1f);
                    // Cancels any image load still bound to this recycled view, so a late bitmap
                    // for an earlier person cannot replace the initials.
                    getImageLoader().cancelDisplayTask(viewHolder.photoView);
                    viewHolder.photoView.setImageDrawable(initialsDrawable);
                } else {
                    // The false argument tells the library not to check the view's actual size
                    // when loading the thumbnail.
                    final ImageViewAware imageAware = new ImageViewAware(viewHolder.photoView, false);
                    getImageLoader().displayImage(person.thumbnail, imageAware, getDisplayOptions(),
                            new ImageFailListener(LikedAbusedMemberActivity.this, imageAware));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the two types from getItemViewType are expected. Any other value throws with
            // the exception_no_view_type text followed by the type.
            if (viewType == VIEW_TYPE_TITLE) {
                final View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_title, parent, false);
                return new TitleViewHolder(view);
            } else if (viewType == VIEW_TYPE_PERSON) {
                final View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.row_for_person, parent, false);
                return new PersonViewHolder(view);
            } else {
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }
    }
}
