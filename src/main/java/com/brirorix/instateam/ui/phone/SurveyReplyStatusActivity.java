/*
 * Shows, for one survey question, each recipient's reply state grouped by role, with the
 * question's answer options and their counts above the list. onCreate reads the survey and
 * question ids from the intent or saved state, takes the question from the application object,
 * builds the option rows and the list, then asks the inner presenter to fetch statuses. The
 * presenter enqueues a Retrofit call whose callbacks group members under role headers, append
 * followers, fill the adapter and set totalCount, which gates the graph menu item. The presenter
 * is attached in onResume and detached in onPause, and a reply that lands while detached sets
 * reloadOnResume so the fetch runs again. The shared isLoading flag stops fetches from
 * overlapping.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonStatusResponse;
import com.brirorix.instateam.model.SurveyAnswer;
import com.brirorix.instateam.model.SurveyQuestion;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity to display survey statics
 * <p>
 * Survey Statics may have 3 states :
 * 1. Pending
 * 2. Delivered
 * 3. Viewed
 **/

public class SurveyReplyStatusActivity extends BaseActivity {
    /**
     * Holds the dialog currently on screen; showCustomDialog dismisses it before replacing it, and
     * onPause dismisses it so it does not outlive the visible activity.
     */
    private AlertDialog customDialog; // to customize dialog

    /**
     * Sum of the members and followers lists from the last reply with status 200. It starts at 0,
     * and onCreateOptionsMenu shows the graph item only when it is above 0.
     */
    private int totalCount; // Total count of category section

    /**
     * Read from the application object once in onCreate; bindViews builds the option rows from it,
     * so later refreshes do not redraw those rows.
     */
    private SurveyQuestion question; // To store Survey Question

    /**
     * Request parameters for the status call, taken from the intent on first creation and from
     * saved state afterwards, under the same keys.
     */
    private String surveyId;
    private String questionId;

    /**
     * Cached by getImageLoader on first use.
     */
    private ImageLoader imageLoader; // to show member img, team img
    /**
     * Built lazily by getDisplayImageOptions and reused for every member row.
     */
    private DisplayImageOptions defaultImageOptions;
    /**
     * Created and attached in onCreate. Its activity reference is cleared in onPause and set again
     * in onResume.
     */
    private SurveyStatusPresenter presenter;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private SurveyStatusAdapter adapter;
    /**
     * Set just before a request is enqueued and cleared in both callbacks and in the no-network
     * path. While true, getSurveyStatus returns at once, so a pull-to-refresh during a fetch
     * starts no second call.
     */
    private boolean isLoading;
    /**
     * True when a status reply was dropped, or its call cancelled, while paused. onResume loads the
     * list again.
     */
    private boolean reloadOnResume;

    /**
     * The presenter is attached before the early finish below, so a fetch can only start after the
     * question check passes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.logMessage("SurveyReplyStatusActivity", "onCreate()");

        setContentView(R.layout.activity_survey_reply_status);

        presenter = new SurveyStatusPresenter();
        presenter.attach(this);

        // Both branches use the same keys that onSaveInstanceState writes, so ids survive
        // recreation. If the intent has no extras, both ids stay null and are still sent to the
        // server.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                surveyId = intent.getStringExtra("SurveyReplyStatusActivity#STRING_EXTRA_SURVEY_ID");
                questionId = intent.getStringExtra("SurveyReplyStatusActivity#STRING_EXTRA_QUESTION_ID");
            }
        } else {
            surveyId = savedInstanceState.getString("SurveyReplyStatusActivity#STRING_EXTRA_SURVEY_ID");
            questionId = savedInstanceState.getString("SurveyReplyStatusActivity#STRING_EXTRA_QUESTION_ID");
        }

        // Without a question there is nothing to show, so the activity finishes before any view is
        // bound. The return keeps bindViews from dereferencing the null question.
        question = ((MainApplication) getApplication()).surveyQuestion;
        if (question == null) {
            finish();
            return;
        }
        // Views must be bound before the fetch below, because getSurveyStatus uses
        // swipeRefreshLayout and the callbacks use adapter.
        bindViews();
        initActionbarItems();

        presenter.getSurveyStatus(); //Get survey Status

        loadBannerAd((AdView) findViewById(R.id.ad_view)); //To Load Google Ad
    }


    /**
     * bind Views to initialise widgets
     **/
    private void bindViews() {

        Logger.logMessage("SurveyReplyStatusActivity", "bindViews()");

        // This manager is also read by the scroll-up check below, so it must be the one set on the
        // list.
        NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);

        CustomRecyclerView rvPersonList = (CustomRecyclerView) findViewById(R.id.RecyclerView_list);
        rvPersonList.setLayoutManager(layoutManager);

        // Starts empty so the list can render at once; the first successful reply replaces the
        // items through setItems.
        adapter = new SurveyStatusAdapter(new ArrayList<PersonRecord>());
        rvPersonList.setAdapter(adapter);

        //"reply" Swipe refresh layout code
        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // if swipe-refresh layout is already scrolled, don't trigger the swipe-refresh.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            // Returns true while the list is not at its very top, which keeps the pull gesture
            // from starting a refresh.
            @Override
            public boolean canScrollUp() {

                int childCount = adapter != null ? adapter.getItemCount() : 0;

                // First clause: with items, any first fully visible position other than 0 counts
                // as scrolled, e.g. position 3, or -1 when no row fits completely. Second clause:
                // with no items, the position is normally -1, so this is false. Third clause: a
                // first child pushed down from the top also blocks the refresh.
                return (childCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)
                        || (childCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
                        || (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
            }
        });

        // Goes through getSurveyStatus, so a pull while a fetch is running or while detached is
        // ignored by its guard.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPresenter().getSurveyStatus();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
        //Swipe refresh layout code over

        //Displaying Question layout
        LinearLayout llSurveyAnswer = (LinearLayout) findViewById(R.id.LinearLayout_survey_answer);

        // One row per option, in list order. A null or empty options list leaves the answer area
        // with no rows.
        if (question.options != null && !question.options.isEmpty()) {
            for (SurveyAnswer option : question.options) {
                View v = getLayoutInflater().inflate(R.layout.row_survey_answer_preview, llSurveyAnswer, false);

                TextView label = (TextView) v.findViewById(R.id.TextView_label);
                // For an option "A" with value "Yes" and count 4, the row reads "A.", "Yes" and
                // "(4)".
                label.setText(option.option + ".");
                TextView answer = (TextView) v.findViewById(R.id.TextView_answer);
                answer.setText(option.value);
                TextView count = (TextView) v.findViewById(R.id.TextView_count);
                count.setText("(" + option.count + ")");

                llSurveyAnswer.addView(v);
            }
        }
    }


    /**
     * Init action bar items
     **/
    private void initActionbarItems() {

        Logger.logMessage("SurveyReplyStatusActivity", "initActionbarItems()");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //showing the back button in action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    /**
     * @param personsArray takes an array list of persons enrolled iun a team
     * @return returns a array list of person records consisting of categories of persons eg: payers, coach
     */
    private ArrayList<PersonRecord> getArrangedPersonList(ArrayList<Person> personsArray, String teamCategoryString) {

        Logger.logLine("SurveyReplyStatusActivity", "getArrangedPersonList()");

        // Null or empty input returns null, not an empty list, so callers must check for null.
        if (personsArray != null && !personsArray.isEmpty()) {

            ArrayList<PersonRecord> arrangedPerson = new ArrayList<>();

            ArrayList<PersonRecord> coachList = new ArrayList<>();
            ArrayList<PersonRecord> playerList = new ArrayList<>();
            ArrayList<PersonRecord> parentList = new ArrayList<>();
            ArrayList<PersonRecord> otherList = new ArrayList<>();

            // Null entries are skipped, and persons whose type is not 1 to 4 fall into no group,
            // so they never appear in the list.
            for (Person person : personsArray) {

                if (person != null) {
                    if (person.type == 1) {
                        coachList.add(new PersonRecord(person));
                    } else if (person.type == 2) {
                        playerList.add(new PersonRecord(person));
                    } else if (person.type == 3) {
                        parentList.add(new PersonRecord(person));
                    } else if (person.type == 4) {
                        otherList.add(new PersonRecord(person));
                    }
                }
            }

            // Each non-empty group gets a header record built from a string, then its persons. The
            // header text is singular when the group has exactly one member. For example, two
            // coaches and one parent give: plural coach header, coach, coach, singular parent
            // header, parent.
            if (!coachList.isEmpty()) {
                arrangedPerson.add(new PersonRecord(
                        getResources().getString(Person.getCoachTitle(teamCategoryString, coachList.size() == 1))));
                arrangedPerson.addAll(coachList);
            }

            if (!playerList.isEmpty()) {
                arrangedPerson.add(new PersonRecord(
                        getResources().getString(Person.getPlayerTitle(teamCategoryString, playerList.size() == 1))));
                arrangedPerson.addAll(playerList);
            }

            if (!parentList.isEmpty()) {
                arrangedPerson.add(new PersonRecord(
                        getResources().getString((parentList.size() == 1) ? R.string.parent : R.string.parents)));
                arrangedPerson.addAll(parentList);
            }

            if (!otherList.isEmpty()) {
                arrangedPerson.add(new PersonRecord(
                        getResources().getString((otherList.size() == 1) ? R.string.other : R.string.others)));
                arrangedPerson.addAll(otherList);
            }

            // Group order is fixed: coaches, players, parents, others.
            return arrangedPerson;
        }
        return null;
    }


    /**
     * @return a instance of imageloader
     **/
    private ImageLoader getImageLoader() {

        // Reuses the library's shared instance once fetched.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }


    /**
     * @return a instance of displayImageOptions which will be used while imageloading
     **/
    private DisplayImageOptions getDisplayImageOptions() {

        // Built once on first use and cached, since every member row binds with the same options.
        if (defaultImageOptions == null) {

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            // The person icon shows while loading, for a missing URI and on failure, so a row is
            // never left without an avatar.
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            // Draws each photo as a circle with a light gray border of width 1.0, the same border
            // the initials drawable uses for members without a photo.
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f));

            defaultImageOptions = builder.build();
        }

        return defaultImageOptions;
    }


    /**
     * Recreates a presenter only if the field is null. A new presenter starts detached, so
     * getSurveyStatus on it returns at once until attach is called.
     */
    private SurveyStatusPresenter getPresenter() {
        if (presenter == null) {
            presenter = new SurveyStatusPresenter();
        }
        return presenter;
    }


    /**
     * Fetch the survey status server from server
     **/
    public class SurveyStatusPresenter {
        /**
         * Null while the screen is paused. Both the fetch guard and the callbacks read this field
         * to decide whether to touch the screen.
         */
        private Activity activity;

        public void getSurveyStatus() {
            Logger.logLine("SurveyReplyStatusActivity", "getSurveyStatus()");

            // Returns when detached or when a fetch is already in flight. In both cases nothing is
            // shown and no request is made.
            if (activity == null || isLoading) {
                return;
            }

            // On no network, checkNetworkAvailable has already shown its dialog and reset the
            // indicators.
            if (!checkNetworkAvailable()) {
                return;
            }

            // Set before the call is enqueued, so a second trigger arriving before the callback is
            // ignored.
            isLoading = true;

            showProgressIndicator();
            swipeRefreshLayout.setRefreshing(true);

            Call<PersonStatusResponse> call = RequestManager
                    .getInstance()
                    .getSurveyService(activity)
                    .getSurveyStatus(surveyId, questionId);

            // The call is tracked in networkCalls until a callback removes it, on each path of
            // both callbacks.
            networkCalls.add(call);

            call.enqueue(new Callback<PersonStatusResponse>() {
                @Override
                public void onResponse(Call<PersonStatusResponse> call, Response<PersonStatusResponse> response) {
                    // Runs on every reply, whether attached or not, before any other handling.
                    RequestManager.getInstance().resetSurveyService();
                    // The presenter is detached in onPause, so a reply that arrives while paused
                    // only clears the loading state and is dropped. The list and any error message
                    // are skipped, and the data is fetched again in onResume.
                    if (activity == null) {
                        isLoading = false;
                        reloadOnResume = true;
                        hideProgressIndicator();
                        swipeRefreshLayout.setRefreshing(false);
                        networkCalls.remove(call);
                        return;
                    }

                    // Clearing the loading state first means a later refresh is allowed even when
                    // the reply below turns out to be an error.
                    isLoading = false;
                    networkCalls.remove(call);
                    hideProgressIndicator();
                    swipeRefreshLayout.setRefreshing(false);
                    Logger.logMessage("SurveyReplyStatusActivity", "getSurveyStatus(): Success Case");

                    // HTTP success and the body's own status are checked separately. A 2xx reply
                    // can still carry a non-200 status, handled in the else branch below.
                    if (response != null && response.isSuccessful()) {
                        PersonStatusResponse personStatusResponse = response.body();

                        if (personStatusResponse != null) {

                            // Only a body status of 200 replaces the list. On other statuses the
                            // previous list stays on screen.
                            if (personStatusResponse.status == 200) {

                                Logger.logMessage("SurveyReplyStatusActivity", "getSurveyStatus(): Success Case : 200");

                                // Members come first, grouped by role, then a follower header and
                                // the followers. Follower entries are added as they come, null
                                // entries included, with no grouping.
                                ArrayList<PersonRecord> personList = new ArrayList<>();

                                ArrayList<PersonRecord> membersWithAnswer = getArrangedPersonList(personStatusResponse.members, personStatusResponse.teamCategory);
                                if (membersWithAnswer != null && !membersWithAnswer.isEmpty()) {
                                    personList.addAll(membersWithAnswer);
                                }

                                if (personStatusResponse.followers != null && !personStatusResponse.followers.isEmpty()) {
                                    personList.add(new PersonRecord(getResources().getString((personStatusResponse.followers.size() == 1) ? R.string.follower : R.string.followers)));
                                    for (Person fol : personStatusResponse.followers) {
                                        personList.add(new PersonRecord(fol));
                                    }
                                }

                                // setItems already calls notifyDataSetChanged on the new list.
                                adapter.setItems(personList);
                                adapter.notifyDataSetChanged();

                                // Counts come from the raw lists, so skipped or ungrouped entries
                                // still count. For example, 5 members and 2 followers give 7,
                                // which is passed to the graph screen.
                                totalCount = 0;
                                if (personStatusResponse.members != null) {
                                    totalCount += personStatusResponse.members.size();
                                }

                                if (personStatusResponse.followers != null) {
                                    totalCount += personStatusResponse.followers.size();
                                }
                            } else {
                                // If the body has no error object, nothing is shown and the list
                                // stays as it was.
                                Logger.logMessage("SurveyReplyStatusActivity", "getSurveyStatus(): Success Case: error case");
                                if (personStatusResponse.error != null) {
                                    Logger.logMessage("SurveyReplyStatusActivity", "code = " + personStatusResponse.error.code);
                                    Logger.logMessage("SurveyReplyStatusActivity", "msg = " + personStatusResponse.error.msg);

                                    showMessageText(personStatusResponse.error.msg);
                                }
                            }
                        }
                    } else {
                        // For a failed HTTP status, the error body is parsed for a server message;
                        // the generic network error text is used when it cannot be parsed or has
                        // no error part.
                        if (response != null) {
                            Logger.logMessage("SurveyReplyStatusActivity", "getSurveyStatus(): Un-success Case: " + response.message());

                            CommonResponse error = ResponseParser.parseCommonResponse(response.errorBody());
                            if (error != null && error.error != null) {
                                Logger.logMessage("SurveyReplyStatusActivity", "code = " + error.error.code);
                                Logger.logMessage("SurveyReplyStatusActivity", "msg = " + error.error.msg);

                                showMessageText(error.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("SurveyReplyStatusActivity", "getSurveyStatus(): Un-success Case");

                            // A null response falls back to the generic network error text.
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<PersonStatusResponse> call, Throwable t) {
                    // Mirrors onResponse: reset the service, then either mark a reload and stop
                    // while detached, or clear the loading state and report.
                    RequestManager.getInstance().resetSurveyService();
                    if (activity == null) {
                        isLoading = false;
                        reloadOnResume = true;
                        hideProgressIndicator();
                        swipeRefreshLayout.setRefreshing(false);
                        networkCalls.remove(call);
                        return;
                    }

                    isLoading = false;
                    networkCalls.remove(call);
                    hideProgressIndicator();
                    swipeRefreshLayout.setRefreshing(false);
                    Logger.logMessage("SurveyReplyStatusActivity", "getSurveyStatus(): ERROR Case");
                    // A cancelled call shows no dialog; only real failures show the network error
                    // dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SurveyReplyStatusActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("SurveyReplyStatusActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }
            });
        }

        /**
         * Returns false, with no side effects, when detached. On no network it resets the
         * indicators and isLoading before showing the dialog, so the screen is not left in a
         * loading state.
         */
        private boolean checkNetworkAvailable() {

            if (activity == null) {
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(activity)) {

                Logger.logMessage("SurveyReplyStatusActivity", "isNetworkAvailable(): No N/w Available");

                hideProgressIndicator();
                swipeRefreshLayout.setRefreshing(false);

                // isLoading has not been set yet on this path, since getSurveyStatus sets it only
                // after this check passes.
                isLoading = false;

                Bundle bundle = new Bundle(2);
                bundle.putString("SurveyReplyStatusActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString("SurveyReplyStatusActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog(1, bundle);

                return false;
            }

            return true;
        }

        /**
         * Passing null detaches the presenter; onPause does this and onResume passes the activity
         * back.
         */
        public void attach(Activity activity) {
            this.activity = activity;
        }
    }


    /**
     * Adapter to show survey status members
     **/
    private class SurveyStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds title records, which have no person, and member records, which do, in display
         * order.
         */
        private ArrayList<PersonRecord> items;

        public SurveyStatusAdapter(ArrayList<PersonRecord> items) {
            this.items = items;
        }

        /**
         * Replaces the list reference rather than copying it, then redraws all rows.
         */
        public void setItems(ArrayList<PersonRecord> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        /**
         * Type 0 is a member row and type 1 a header row, decided by whether the record carries a
         * person. onCreateViewHolder maps the same two values to layouts.
         */
        @Override
        public int getItemViewType(int position) {

            if (items.get(position).person != null) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Views are recycled between rows, so each branch below sets every view it changes,
         * including the status background and the initials visibility.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final PersonRecord personRecord = items.get(position);

            if (holder instanceof TitleViewHolder) {
                TitleViewHolder titleHolder = (TitleViewHolder) holder;
                titleHolder.titleView.setText(personRecord.name);
            } else if (holder instanceof MemberViewHolder) {

                if (personRecord.person != null) {

                    final MemberViewHolder memberHolder = (MemberViewHolder) holder;
                    final Person person = personRecord.person;
                    memberHolder.nameView.setText(person.getFullName());

                    // An empty flag shows the numeric state as text: 0 as pending in the disabled
                    // color, 1 as delivered and 2 as viewed in the primary text color. The
                    // background is cleared because a recycled view may still carry the green flag
                    // background.
                    if (TextUtils.isEmpty(person.flag)) {

                        if (person.surveyStatus == 0) {
                            memberHolder.statusView.setTextColor(getResources().getColor(R.color.color_disable));
                            memberHolder.statusView.setText(R.string.label_pending);
                        } else if (person.surveyStatus == 1) {
                            memberHolder.statusView.setTextColor(getResources().getColor(R.color.primary_text));
                            memberHolder.statusView.setText(R.string.delivered);
                        } else if (person.surveyStatus == 2) {
                            memberHolder.statusView.setTextColor(getResources().getColor(R.color.primary_text));
                            memberHolder.statusView.setText(R.string.viewed);
                        }

                        // setBackground exists only from Jelly Bean on, so older versions use the
                        // deprecated setter.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            memberHolder.statusView.setBackgroundDrawable(null);
                        } else {
                            memberHolder.statusView.setBackground(null);
                        }
                    } else {
                        // A non-empty flag replaces the state text and is drawn white on the
                        // rounded green background.
                        memberHolder.statusView.setText(person.flag);
                        memberHolder.statusView.setTextColor(getResources().getColor(R.color.white));
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            memberHolder.statusView.setBackgroundDrawable(getResources().getDrawable(R.drawable.layer_list_button_round_green));
                        } else {
                            memberHolder.statusView.setBackground(getResources().getDrawable(R.drawable.layer_list_button_round_green));
                        }
                    }

                    final ProgressBar progressBar = memberHolder.progressBar;
                    // Hidden first so a recycled row that showed initials does not keep them over
                    // a photo.
                    memberHolder.initialsView.setVisibility(View.GONE);

                    // Persons marked as having no image get initials on a colored circle instead
                    // of a network load.
                    if (person.noImage) {

                        // Cancels any load still pending for this recycled view, so a late photo
                        // cannot overwrite the initials drawable.
                        getImageLoader().cancelDisplayTask(memberHolder.photoView);
                        memberHolder.initialsView.setVisibility(View.VISIBLE);
                        memberHolder.initialsView.setText(person.getInitialNameLetters());

                        // The drawable is 48dp square. Its fill color comes from the first and
                        // last names, and it has the same light gray border of width 1.0 that the
                        // photo displayer uses.
                        int sizeInPx = UiUtils.dpToPixels(48.0f);
                        InitialsDrawable drawable = new InitialsDrawable(sizeInPx, sizeInPx, AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1.0f);
                        memberHolder.photoView.setImageDrawable(drawable);

                        progressBar.setVisibility(View.GONE);
                    } else {
                        ImageViewAware imageViewAware = new ImageViewAware(memberHolder.photoView, false);

                        // Loads the thumbnail with the shared options. Each of the three outcomes
                        // below hides the row's progress bar.
                        getImageLoader().displayImage(person.thumbnail, imageViewAware, getDisplayImageOptions(),
                                new ImageFailListener(SurveyReplyStatusActivity.this, imageViewAware) {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                        // The view and context checks guard against callbacks for
                                        // views that are gone.
                                        if (view != null && view.getContext() != null) {
                                            if (progressBar != null) {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);

                                        if (view != null && view.getContext() != null) {
                                            if (progressBar != null) {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        super.onLoadingCancelled(imageUri, view);

                                        if (view != null && view.getContext() != null) {
                                            if (progressBar != null) {
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Any view type other than 0 or 1 throws, since getItemViewType only returns those
            // two.
            if (viewType == 1) {
                return new TitleViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_title, parent, false));
            }

            if (viewType == 0) {
                return new MemberViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_team_survey_status, parent, false));
            }

            throw new RuntimeException(SurveyReplyStatusActivity.this.getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
        }

        /**
         * Viewholder for rendering team-member view
         **/
        private class MemberViewHolder extends RecyclerView.ViewHolder {

            /**
             * Looked up once per holder, so binding does not repeat the view lookups.
             */
            public ImageView photoView;
            public TextView nameView;
            public TextView statusView;
            public TextView initialsView;
            public ProgressBar progressBar;


            public MemberViewHolder(View view) {
                super(view);

                nameView = (TextView) view.findViewById(R.id.TextView_team_member_name);
                statusView = (TextView) view.findViewById(R.id.TextView_status);
                photoView = (ImageView) view.findViewById(R.id.ImageView_sender_img);
                progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
                initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
            }
        }

        /**
         * ViewHolder for rendering title header
         **/
        private class TitleViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;

            public TitleViewHolder(View itemView) {
                super(itemView);

                titleView = (TextView) itemView.findViewById(R.id.text_view_title);
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.logMessage("SurveyReplyStatusActivity", "onCreateOptionsMenu()");

        // Cleared first so repeated calls do not add the graph item twice.
        menu.clear();

        // The graph item appears only after a successful reply with at least one member or
        // follower.
        if (totalCount > 0) {
            getMenuInflater().inflate(R.menu.menu_graph, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.logMessage("SurveyReplyStatusActivity", "onOptionsItemSelected()");

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            // Hands totalCount to the graph screen as an extra.
            case R.id.graph:
                Intent intent = new Intent(this, SurveyGraphActivity.class);
                intent.putExtra("SurveyGraphActivity#TOTAl_VALUE", totalCount);
                startActivity(intent);
                break;
        }

        // Every item, including the handled ones, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        Logger.logLine("SurveyReplyStatusActivity", "onPause()");
        // Detaching makes callbacks that arrive while paused skip the screen updates and set
        // reloadOnResume instead.
        getPresenter().attach(null);
        // A dialog left open here would otherwise stay tied to a paused screen.
        if (customDialog != null) {
            customDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logLine("SurveyReplyStatusActivity", "onResume()");
        // Attach must come before the reload below, because getSurveyStatus returns at once while
        // detached.
        getPresenter().attach(this);
        // The flag is cleared before fetching, so a reload refused for lack of network is not
        // retried on the next resume.
        if (reloadOnResume) {
            reloadOnResume = false;
            getPresenter().getSurveyStatus();
        }
    }


    /**
     * Show custom dialog
     *
     * @param type   dialog type
     * @param bundle to send dialog data to dialog builder
     **/
    private void showCustomDialog(int type, Bundle bundle) {

        // Both the title and the message keys must be present; otherwise only a log line is
        // written and no dialog appears.
        if (bundle == null || bundle.containsKey("SurveyReplyStatusActivity#DIALOG_TITLE") == false || bundle.containsKey("SurveyReplyStatusActivity#DIALOG_MESSAGE") == false) {
            Logger.logMessage("SurveyReplyStatusActivity", "showCustomDialog(): bundle is null");

            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Consumes only the first press of the search key; repeats and other keys go to the
        // default handling.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // consume the first press of the search key
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });

        builder.setTitle(bundle.getString("SurveyReplyStatusActivity#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("SurveyReplyStatusActivity#DIALOG_MESSAGE"));

        // Only type 1 gets an OK button, which dismisses the current dialog. Both callers pass 1.
        if (type == 1)
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    customDialog.dismiss();
                }
            });

        // Dismissing the previous dialog keeps at most one on screen.
        if (customDialog != null)
            customDialog.dismiss();

        customDialog = builder.create();

        // A finishing activity cannot show a window, so the dialog is built but not shown in that
        // case.
        if (!SurveyReplyStatusActivity.this.isFinishing()) {
            customDialog.setCanceledOnTouchOutside(true);
            customDialog.show();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("SurveyReplyStatusActivity", "onSaveInstanceState()");

        // Saved under the same keys as the intent extras, which lets onCreate restore them with
        // one set of keys.
        outState.putString("SurveyReplyStatusActivity#STRING_EXTRA_SURVEY_ID", surveyId);
        outState.putString("SurveyReplyStatusActivity#STRING_EXTRA_QUESTION_ID", questionId);

        super.onSaveInstanceState(outState);
    }
}
