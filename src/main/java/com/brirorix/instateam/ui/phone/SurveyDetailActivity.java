/*
 * Shows the questions of the requested team surveys in a pull-to-refresh list. The user can pick
 * an answer and submit it, and with the privilege check passed can also delete a question or
 * change its respond-by date. The inner SurveyController sends each request through
 * RequestManager; after any successful change it calls loadSurveyDetails, which flattens every
 * survey's questions into one list for SurveyQuestionAdapter. The controller holds its own
 * activity reference, cleared in onPause and restored in onResume, and while it is null new
 * requests return early and callbacks show no messages. All dialogs share the single dialog field,
 * and each new one dismisses the previous one before taking its place.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Survey;
import com.brirorix.instateam.model.SurveyAnswer;
import com.brirorix.instateam.model.SurveyDetailResponse;
import com.brirorix.instateam.model.SurveyQuestion;
import com.brirorix.instateam.model.post.SurveyDetail;
import com.brirorix.instateam.model.post.SurveyQuestionDelete;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads its team ids, name, privilege and flags from the launching intent, or from saved state
 * after recreation, using the same keys for both.
 */
public class SurveyDetailActivity extends BaseActivity {

    // CONST
    private static final String LOG_TAG = "SurveyDetailActivity";

    /**
     * Each key is prefixed with LOG_TAG. It names both the intent extra read in onCreate and the
     * saved-state entry written in onSaveInstanceState, so both paths must keep using the same
     * constant.
     */
    private static final String EXTRA_STRING_TEAM_ID_WITH_COMMA = LOG_TAG + "#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    private static final String EXTRA_STRING_TEAM_NAME = LOG_TAG + "#STRING_EXTRA_TEAM_NAME";
    private static final String EXTRA_STRING_SCROLL_TO_ID = LOG_TAG + "#SCROLL_TO_SURVEY_ID";
    private static final String EXTRA_STRING_PRIVILEGE = LOG_TAG + "#STRING_EXTRA_PRIVILEGE";
    private static final String EXTRA_BOOLEAN_FOLLOWER = LOG_TAG + "#BOOLEAN_EXTRA_FOLLOWER";
    private static final String EXTRA_BOOLEAN_SHOW_CREATE_TEAM_OPTION = LOG_TAG + "#BOOLEAN_SHOW_CREATE_TEAM_OPTION";

    /**
     * Bundle keys read by showCustomDialog. A bundle missing either the title or the message is ignored
     * and no dialog appears.
     */
    private static final String DIALOG_TITLE = LOG_TAG + "#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = LOG_TAG + "#DIALOG_MESSAGE";
    /**
     * When true in the bundle, tapping OK also finishes the activity; the empty-survey case sets
     * it.
     */
    private static final String DIALOG_CLOSE_ACTIVITY = LOG_TAG + "#DIALOG_CLOSE_ACTIVITY";
    /**
     * The only dialog type that showCustomDialog adds a button for; any other value still shows
     * the title and message but with no OK button.
     */
    private static final int DIALOG_OK = 1;

    /**
     * Request code for the survey-creation screen started from the add menu item; onActivityResult
     * reacts only to this code together with RESULT_OK.
     */
    private static final int DATE_PICKER_REQ_CODE = 1;

    private GeneralSwipeRefreshLayout swipeRefresh;
    private NpaLinearLayoutManager layoutManager;
    private SurveyQuestionAdapter adapter;

    /**
     * Sent unchanged to getSurveyDetails, and passed on to the survey-creation and send-message
     * screens.
     */
    private String teamIdsWithComma;
    private String teamName;
    /**
     * Checked with Person.hasPrivilege; the same check gates the add menu item and each row's
     * delete, edit and reply-status controls.
     */
    private int privilege;
    /**
     * When true, rows hide the reply-to-sender action and the separator line is made invisible.
     */
    private boolean follower;
    private boolean showCreateTeamOption;
    /**
     * Target survey for a one-time scroll after a successful load; it is cleared when used, so
     * later reloads do not jump to it again.
     */
    private String scrollToSurveyId;

    /**
     * Set when a launched screen returns RESULT_OK. onResume consumes it and reloads, because
     * onActivityResult runs before onResume.
     */
    private boolean needsRefresh;

    // Controllers
    private SurveyController controller;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    /**
     * The one dialog the activity tracks. It is package-private because DatePickerClickListener
     * and DateConfirmListener, in this package, dismiss and replace it. Every builder dismisses
     * the previous value before assigning a new one, and onPause dismisses it too.
     */
    AlertDialog dialog;

    /**
     * True while a getSurveyDetails request is in flight; loadSurveyDetails returns early while it
     * is set, so overlapping refreshes are dropped. Every callback path clears it, and so does the
     * offline path in isNetworkAvailable.
     */
    private boolean loading;

    /**
     * Creates a controller lazily if none exists. onCreate normally assigns one first. A lazily
     * made controller has no activity until setActivity is called, so its requests return early
     * until then.
     */
    final SurveyController getController() {
        if (controller == null) {
            controller = new SurveyController();
        }
        return controller;
    }

    private void initActionBar() {
        Logger.logMessage(LOG_TAG, "initActionbarItems()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(teamName);

    }

    /**
     * Uses the image library's shared singleton, looked up once and then reused.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and cached. The person icon stands in while loading, for an empty URI and on
     * failure. Images are cached in memory and on disk, decoded as ARGB_8888, and drawn as a
     * circle with a light gray stroke of width 1.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (imageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
            imageOptions = builder.build();
        }

        return imageOptions;
    }

    /**
     * Must run after setContentView, which provides the views looked up here, and before the first
     * loadSurveyDetails, which uses adapter and swipeRefresh.
     */
    private void bindViews() {
        Logger.logMessage(LOG_TAG, "bindViews()");

        layoutManager = new NpaLinearLayoutManager(this);

        CustomRecyclerView recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_list);
        recyclerView.setLayoutManager(layoutManager);

        // Starts with an empty list; loadSurveyDetails later swaps in the flattened questions
        // through setQuestions.
        adapter = new SurveyQuestionAdapter(new ArrayList<SurveyQuestion>());
        recyclerView.setAdapter(adapter);

        swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Decides whether the list can still scroll up. Returning true keeps the pull gesture from
        // starting a refresh.
        swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                boolean canScroll = false;
                int itemCount = adapter != null ? adapter.getItemCount() : 0;
                // With items, any first completely visible position other than 0 counts as
                // scrolled, including -1 when no item is fully visible. With no items, only a
                // positive position counts. Otherwise the list counts as scrolled when its first
                // child's top is below the container's top, that is, getTop greater than 0.
                if (itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
                    canScroll = true;
                } else if (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                    canScroll = true;

                } else if (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0) {
                    canScroll = true;
                }
                return canScroll;
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh uses the same guarded load, so it does nothing while a load is
                // running or the controller is detached.
                getController().loadSurveyDetails();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accent_color);


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the creation screen counts. The result is passed on to
        // this activity's caller, and a reload is queued for onResume.
        if (requestCode == DATE_PICKER_REQ_CODE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            needsRefresh = true;
        }

    }

    /**
     * Opens a dialog whose DatePicker starts at defaultDate, parsed with format. Its cancel view
     * just dismisses the dialog. Its OK view goes to DatePickerClickListener, which asks for
     * confirmation before the date is sent.
     */
    private void showChangeDateDialog(final String format, final String defaultDate, final String surveyId, final String questionId) {
        Logger.logLine(LOG_TAG, "changeRespondByDate()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Swallows the first Search key press so the dialog does not act on it; other keys such as
        // Back behave normally.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_date, null);
        builder.setView(dialogView);

        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.DatePicker);

        ((TextView) dialogView.findViewById(R.id.TextView_title)).setText(R.string.title_change_survey_date);

        // If defaultDate is null or does not match format, parsing throws, the exception is
        // ignored, and the picker opens on the current date.
        Calendar date = Calendar.getInstance();
        try {
            date.setTime(new SimpleDateFormat(format, Locale.getDefault()).parse(defaultDate));
        } catch (Exception e) {

        }

        // Calendar.MONTH is zero-based, as DatePicker expects, so no adjustment is needed here; no
        // date-change listener is installed.
        datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);

        dialogView.findViewById(R.id.TextView_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refers to the activity's shared dialog field, which holds this picker dialog
                // once it is shown below.
                dialog.dismiss();
            }
        });

        // The listener takes questionId before surveyId; it reads the picked date only when OK is
        // tapped.
        dialogView.findViewById(R.id.TextView_OK).setOnClickListener(new DatePickerClickListener(this, datePicker, questionId, surveyId));

        // Dismisses whatever dialog was showing before this one takes over the shared field.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    /**
     * Shows a title-and-message alert built from bundle. With DIALOG_OK it also gets an OK button
     * that dismisses the dialog and may finish the activity.
     */
    private void showCustomDialog(int dialogType, final Bundle bundle) {

        if (bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
            Logger.logMessage(LOG_TAG, "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });

        alertDialog.setTitle(bundle.getString(DIALOG_TITLE));
        alertDialog.setMessage(bundle.getString(DIALOG_MESSAGE));

        if (dialogType == DIALOG_OK) {
            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialog.dismiss();
                    // getBoolean returns false when the flag is absent, so only bundles that set
                    // it close the activity.
                    if (bundle.getBoolean(DIALOG_CLOSE_ACTIVITY)) {
                        finish();
                    }
                }
            });
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = alertDialog.create();
        // The dialog is stored either way but shown only while the activity is not finishing.
        if (!isFinishing()) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage(LOG_TAG, "onCreate()");

        setContentView(R.layout.activity_survey_details);
        // Attaches a fresh controller to this instance before any request is made, since every
        // controller request returns early without an activity.
        controller = new SurveyController();
        controller.setActivity(this);

        // A fresh start reads the launch extras. A recreated instance reads the same keys back
        // from saved state, so both branches must stay in step with onSaveInstanceState.
        if (savedInstanceState == null) {
            // From Intent or extras
            Intent intent = getIntent();
            Bundle extras;
            if (intent != null) {
                extras = intent.getExtras();
                // With no intent or no extras, every field keeps its default: null strings,
                // privilege 0 and both flags false.
                if (extras != null) {
                    teamIdsWithComma = intent.getStringExtra(EXTRA_STRING_TEAM_ID_WITH_COMMA);
                    teamName = intent.getStringExtra(EXTRA_STRING_TEAM_NAME);
                    scrollToSurveyId = intent.getStringExtra(EXTRA_STRING_SCROLL_TO_ID);
                    privilege = intent.getIntExtra(EXTRA_STRING_PRIVILEGE, 0);
                    follower = intent.getBooleanExtra(EXTRA_BOOLEAN_FOLLOWER, false);
                    showCreateTeamOption = intent.getBooleanExtra(EXTRA_BOOLEAN_SHOW_CREATE_TEAM_OPTION, false);
                }
            }
        } else {
            teamIdsWithComma = savedInstanceState.getString(EXTRA_STRING_TEAM_ID_WITH_COMMA);
            teamName = savedInstanceState.getString(EXTRA_STRING_TEAM_NAME);
            scrollToSurveyId = savedInstanceState.getString(EXTRA_STRING_SCROLL_TO_ID);
            privilege = savedInstanceState.getInt(EXTRA_STRING_PRIVILEGE);
            follower = savedInstanceState.getBoolean(EXTRA_BOOLEAN_FOLLOWER, false);
            showCreateTeamOption = savedInstanceState.getBoolean(EXTRA_BOOLEAN_SHOW_CREATE_TEAM_OPTION, false);
        }

        // Order matters: the views and adapter must exist before the first load touches
        // swipeRefresh and adapter, and the action bar title uses the teamName restored above.
        bindViews();

        initActionBar();

        getController().loadSurveyDetails();

        AdView bannerAdView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(bannerAdView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage(LOG_TAG, "onCreateOptionsMenu()");

        // Cleared first so repeated calls do not stack items. The add item appears only when the
        // create-option flag is set and the privilege check passes.
        menu.clear();

        if (showCreateTeamOption && Person.hasPrivilege(privilege, 8192)) {
            getMenuInflater().inflate(R.menu.add_new_item_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(LOG_TAG, "onOptionsItemSelected()");

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;

            // Started for a result with DATE_PICKER_REQ_CODE, so a successful create reaches
            // onActivityResult and then triggers a reload in onResume.
            case R.id.menu_add_item:
                Intent intent = new Intent(this, CreateTeamSurveyActivity.class);
                intent.putExtra("CreateTeamSurveyActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdsWithComma);
                startActivityForResult(intent, DATE_PICKER_REQ_CODE);
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Logger.logLine(LOG_TAG, "onPause()");
        // Detaching makes new requests return early and in-flight callbacks skip their messages
        // until onResume reattaches.
        getController().setActivity(null);

        // Closes the shared dialog so no window stays open while the activity is paused.
        if (dialog != null) {
            dialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.logLine(LOG_TAG, "onResume()");

        // Reattaches first, because loadSurveyDetails returns early without an activity. It then
        // runs any reload queued by onActivityResult, clearing the flag first so the reload runs
        // once.
        getController().setActivity(this);
        if (needsRefresh) {
            needsRefresh = false;
            getController().loadSurveyDetails();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        Logger.logMessage(LOG_TAG, "onSaveInstanceState()");
        // Writes the keys that onCreate reads back. Once the scroll target has been used, null is
        // saved for it.
        outBundle.putString(EXTRA_STRING_TEAM_ID_WITH_COMMA, teamIdsWithComma);
        outBundle.putString(EXTRA_STRING_TEAM_NAME, teamName);
        outBundle.putString(EXTRA_STRING_SCROLL_TO_ID, scrollToSurveyId);
        outBundle.putInt(EXTRA_STRING_PRIVILEGE, privilege);
        outBundle.putBoolean(EXTRA_BOOLEAN_FOLLOWER, follower);
        outBundle.putBoolean(EXTRA_BOOLEAN_SHOW_CREATE_TEAM_OPTION, showCreateTeamOption);
        super.onSaveInstanceState(outBundle);
    }

    /**
     * Runs the four survey requests and handles their replies. Each request checks for an attached
     * activity and a network, shows progress, and registers its call in networkCalls; whichever
     * callback arrives removes the call again.
     */
    class SurveyController {
        /**
         * Null while paused. Requests return early and callbacks skip their messages while it is
         * null, but they still reset progress state.
         */
        private Activity activity;

        private SurveyController() {

        }

        void setActivity(Activity newActivity) {
            activity = newActivity;
        }

        /**
         * Returns false with no side effects when detached. When offline it also stops both
         * progress indicators, clears loading and shows a network-unavailable dialog, so callers
         * only need to return.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(LOG_TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                swipeRefresh.setRefreshing(false);
                loading = false;

                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));

                showCustomDialog(DIALOG_OK, bundle);
                return false;
            }

            return true;
        }


        /**
         * Deletes the question ids held in object. On a body status of 200 it marks the result as
         * OK and reloads the list.
         */
        void deleteSurveyQuestion(SurveyQuestionDelete object) {
            Logger.logLine(LOG_TAG, "setSurveyStatus()");

            if (activity == null) {
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();

            // The service is obtained with the attached activity for each request.
            Call<CommonResponse> call = RequestManager.getInstance().getSurveyService(activity).deleteSurveyQuestions(object);

            // Every callback path below, attached or not, removes the call from networkCalls
            // again.
            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {


                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {

                    // Every callback calls resetSurveyService first, on every path.
                    RequestManager.getInstance().resetSurveyService();
                    // When detached, only progress state and call tracking are cleaned up, and no
                    // message is shown.
                    if (activity == null) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }

                    networkCalls.remove(call);
                    hideProgressIndicator();

                    Logger.logMessage(LOG_TAG, "setSurveyStatus(): ERROR Case");

                    // A cancelled call also lands in onFailure; its failure is not reported to the
                    // user.
                    if (!call.isCanceled()) {

                        ToastUtils.showToastRes(R.string.network_error, activity, false);
                    }

                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                    RequestManager.getInstance().resetSurveyService();
                    if (activity == null) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }

                    networkCalls.remove(call);
                    hideProgressIndicator();

                    Logger.logMessage(LOG_TAG, "setSurveyStatus(): Success Case");

                    // Three outcomes. A 2xx reply lets the body's status decide. A non-2xx reply
                    // has its error body parsed for a message. A null response falls back to the
                    // generic network error.
                    if (response != null && response.isSuccessful()) {

                        CommonResponse mRes = response.body();

                        if (mRes != null) {

                            // The HTTP status and the body's status field are separate; only a
                            // body status of 200 counts as done. Any other body status shows the
                            // server's message, or nothing when the body has no error object.
                            if (mRes.status == 200) {
                                Logger.logMessage(LOG_TAG, "setSurveyStatus(): Success Case : 200");
                                // Tells the caller that the surveys changed, then reloads so the
                                // deleted question leaves the list.
                                setResult(RESULT_OK);

                                getController().loadSurveyDetails();

                            } else {
                                Logger.logMessage(LOG_TAG, "setSurveyStatus(): Success Case: error case");
                                if (mRes.error != null) {
                                    Logger.logMessage(LOG_TAG, "code = " + mRes.error.code);
                                    Logger.logMessage(LOG_TAG, "msg = " + mRes.error.msg);
                                    showMessageText(mRes.error.msg);
                                }
                            }
                        }

                    } else if (response != null) {

                        Logger.logMessage(LOG_TAG, "setSurveyStatus(): Un-success Case: " + response.message());
                        // The error body is parsed as a CommonResponse; when that yields no error
                        // object, the generic network error is shown instead.
                        CommonResponse mRes = ResponseParser.parseCommonResponse(response.errorBody());

                        if (mRes != null && mRes.error != null) {

                            Logger.logMessage(LOG_TAG, "code = " + mRes.error.code);
                            Logger.logMessage(LOG_TAG, "msg = " + mRes.error.msg);
                            showMessageText(mRes.error.msg);
                        } else {
                            showMessageRes(R.string.network_error);
                        }
                    } else {
                        Logger.logMessage(LOG_TAG, "setSurveyStatus(): Un-success Case");
                        showMessageRes(R.string.network_error);
                    }
                }

            });
        }

        /**
         * Fetches the surveys for teamIdsWithComma and rebuilds the list. It does nothing while
         * detached or while another load is running. Otherwise it sets loading and starts both
         * progress indicators, which every callback path clears again.
         */
        void loadSurveyDetails() {

            Logger.logLine(LOG_TAG, "getSurveyDetails()");

            if (activity == null || loading) {
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            // Set only after the network check, because that check clears loading on its offline
            // path.
            loading = true;

            showProgressIndicator();
            swipeRefresh.setRefreshing(true);

            Call<SurveyDetailResponse> call = RequestManager.getInstance().getSurveyService(activity).getSurveyDetails(teamIdsWithComma);

            networkCalls.add(call);

            call.enqueue(new Callback<SurveyDetailResponse>() {

                @Override
                public void onFailure(Call<SurveyDetailResponse> call, Throwable t) {

                    RequestManager.getInstance().resetSurveyService();
                    // Even when detached, loading must be cleared, or every later load would be
                    // refused.
                    if (activity == null) {
                        loading = false;
                        hideProgressIndicator();
                        swipeRefresh.setRefreshing(false);
                        networkCalls.remove(call);
                        return;
                    }

                    loading = false;
                    networkCalls.remove(call);
                    hideProgressIndicator();
                    swipeRefresh.setRefreshing(false);

                    Logger.logMessage(LOG_TAG, "getSurveyDetails(): ERROR Case");

                    // Failures that were not cancelled get a dialog rather than a toast, titled
                    // with the app name.
                    if (!call.isCanceled()) {

                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error));

                        showCustomDialog(DIALOG_OK, bundle);
                    }

                }

                @Override
                public void onResponse(Call<SurveyDetailResponse> call, Response<SurveyDetailResponse> response) {

                    RequestManager.getInstance().resetSurveyService();
                    if (activity == null) {
                        loading = false;
                        hideProgressIndicator();
                        swipeRefresh.setRefreshing(false);
                        networkCalls.remove(call);
                        return;
                    }

                    loading = false;
                    networkCalls.remove(call);
                    hideProgressIndicator();
                    swipeRefresh.setRefreshing(false);

                    Logger.logMessage(LOG_TAG, "getSurveyDetails(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        SurveyDetailResponse mRes = response.body();

                        if (mRes != null) {

                            // Only a body status of 200 rebuilds the list; any other status leaves
                            // the current rows as they are.
                            if (mRes.status == 200) {
                                Logger.logMessage(LOG_TAG, "getSurveyDetails(): Success Case : 200");

                                ArrayList<SurveyQuestion> items = new ArrayList<>();

                                // A null or empty survey list shows a dialog whose OK closes the
                                // activity. The adapter still receives the empty list below, so
                                // old rows are cleared.
                                if (mRes.surveys == null || mRes.surveys.isEmpty()) {

                                    Bundle bundle = new Bundle(2);
                                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.no_survey));
                                    bundle.putBoolean(DIALOG_CLOSE_ACTIVITY, true);

                                    showCustomDialog(DIALOG_OK, bundle);
                                } else {
                                    // Flattens the surveys into one list in server order. Each
                                    // question is stamped with its survey's id so that later
                                    // submit, edit and delete actions know which survey it belongs
                                    // to. Null surveys, surveys without questions and null
                                    // questions are skipped.
                                    for (Survey survey : mRes.surveys) {

                                        if (survey != null && survey.questions != null && !survey.questions.isEmpty()) {

                                            for (SurveyQuestion question : survey.questions) {
                                                if (question != null) {
                                                    question.surveyId = survey.surveyId;
                                                    items.add(question);
                                                }
                                            }
                                        }
                                    }
                                }

                                adapter.setQuestions(items);
                                adapter.notifyDataSetChanged();

                                // Scroll to that specific item
                                if (!TextUtils.isEmpty(scrollToSurveyId)) {
                                    // Copied and cleared before searching, so the jump is tried
                                    // only once, on the first 200 reply while a target is set.
                                    String targetSurveyId = scrollToSurveyId;
                                    scrollToSurveyId = null;
                                    int scrollTo = -1;
                                    // Counts up to the first question of the target survey; with
                                    // no match, the loop ends at the last index. For surveys A, A,
                                    // B and target B, scrollTo ends at 2 and matches. For target C
                                    // it also ends at 2 but fails the check below.
                                    for (Object item : items) {
                                        if (item instanceof SurveyQuestion) {
                                            scrollTo++;
                                            if (targetSurveyId.equals(((SurveyQuestion) item).surveyId)) {
                                                break;
                                            }
                                        }
                                    }

                                    // Scrolls only on a real match. An empty list leaves scrollTo
                                    // at -1, which short-circuits before items.get.
                                    if (scrollTo != -1 && targetSurveyId.equals(items.get(scrollTo).surveyId)) {
                                        layoutManager.scrollToPosition(scrollTo);
                                    }
                                }
                            } else {
                                Logger.logMessage(LOG_TAG, "getSurveyDetails(): Success Case: error case");
                                if (mRes.error != null) {
                                    Logger.logMessage(LOG_TAG, "code = " + mRes.error.code);
                                    Logger.logMessage(LOG_TAG, "msg = " + mRes.error.msg);
                                    showMessageText(mRes.error.msg);
                                }
                            }
                        }

                    } else if (response != null) {

                        Logger.logMessage(LOG_TAG, "getSurveyDetails(): Un-success Case: " + response.message());
                        CommonResponse mRes = ResponseParser.parseCommonResponse(response.errorBody());

                        if (mRes != null && mRes.error != null) {

                            Logger.logMessage(LOG_TAG, "code = " + mRes.error.code);
                            Logger.logMessage(LOG_TAG, "msg = " + mRes.error.msg);
                            showMessageText(mRes.error.msg);
                        } else {
                            showMessageRes(R.string.network_error);
                        }
                    } else {
                        Logger.logMessage(LOG_TAG, "getSurveyDetails(): Un-success Case");
                        showMessageRes(R.string.network_error);
                    }
                }

            });
        }

        /**
         * Submits the chosen option for one question. On a body status of 200 it marks the result
         * OK and reloads, so the row is rebuilt from the server's data.
         */
        void submitAnswer(SurveyDetail object) {
            Logger.logLine(LOG_TAG, "setSurveyStatus()");

            if (activity == null) {
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> call = RequestManager.getInstance().getSurveyService(activity).submitSurveyAnswer(object);

            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {


                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {

                    RequestManager.getInstance().resetSurveyService();
                    if (activity == null) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }

                    networkCalls.remove(call);
                    hideProgressIndicator();

                    Logger.logMessage(LOG_TAG, "setSurveyStatus(): ERROR Case");

                    if (!call.isCanceled()) {

                        ToastUtils.showToastRes(R.string.network_error, activity, false);
                    }

                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                    RequestManager.getInstance().resetSurveyService();
                    if (activity == null) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }

                    networkCalls.remove(call);
                    hideProgressIndicator();

                    Logger.logMessage(LOG_TAG, "setSurveyStatus(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        CommonResponse mRes = response.body();

                        if (mRes != null) {

                            if (mRes.status == 200) {
                                Logger.logMessage(LOG_TAG, "setSurveyStatus(): Success Case : 200");
                                setResult(RESULT_OK);
                                getController().loadSurveyDetails();
                            } else {
                                Logger.logMessage(LOG_TAG, "setSurveyStatus(): Success Case: error case");
                                if (mRes.error != null) {
                                    Logger.logMessage(LOG_TAG, "code = " + mRes.error.code);
                                    Logger.logMessage(LOG_TAG, "msg = " + mRes.error.msg);
                                    // Unlike the other requests, a non-200 body error here appears
                                    // as a toast.
                                    ToastUtils.showToastText(mRes.error.msg, activity, false);
                                }
                            }
                        }

                    } else if (response != null) {

                        Logger.logMessage(LOG_TAG, "setSurveyStatus(): Un-success Case: " + response.message());
                        CommonResponse mRes = ResponseParser.parseCommonResponse(response.errorBody());

                        if (mRes != null && mRes.error != null) {

                            Logger.logMessage(LOG_TAG, "code = " + mRes.error.code);
                            Logger.logMessage(LOG_TAG, "msg = " + mRes.error.msg);
                            showMessageText(mRes.error.msg);
                        } else {
                            showMessageRes(R.string.network_error);
                        }
                    } else {
                        Logger.logMessage(LOG_TAG, "setSurveyStatus(): Un-success Case");
                        showMessageRes(R.string.network_error);
                    }
                }

            });
        }

        /**
         * Sends the new respond-by date built by DateConfirmListener. On a body status of 200 it
         * marks the result OK, reloads the list and shows a date-changed toast.
         */
        void updateSurvey(SurveyDetail object) {

            Logger.logLine(LOG_TAG, "updateSurvey()");

            if (activity == null) {
                return;
            }

            if (!isNetworkAvailable()) {
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> call = RequestManager.getInstance().getSurveyService(activity).updateSurvey(object);

            networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>() {


                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {

                    RequestManager.getInstance().resetSurveyService();
                    if (activity == null) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }

                    networkCalls.remove(call);
                    hideProgressIndicator();

                    Logger.logMessage(LOG_TAG, "updateSurvey(): ERROR Case");

                    if (!call.isCanceled()) {

                        ToastUtils.showToastRes(R.string.network_error, activity, false);
                    }

                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                    RequestManager.getInstance().resetSurveyService();
                    if (activity == null) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }

                    networkCalls.remove(call);
                    hideProgressIndicator();

                    Logger.logMessage(LOG_TAG, "updateSurvey(): Success Case");

                    if (response != null && response.isSuccessful()) {

                        CommonResponse mRes = response.body();

                        if (mRes != null) {

                            if (mRes.status == 200) {
                                Logger.logMessage(LOG_TAG, "updateSurvey(): Success Case : 200");
                                setResult(RESULT_OK);
                                getController().loadSurveyDetails();
                                // The toast appears right away, while the reload started above is
                                // still in flight.
                                ToastUtils.showToastRes(R.string.survey_date_changed, activity, false);
                            } else {
                                Logger.logMessage(LOG_TAG, "updateSurvey(): Success Case: error case");
                                if (mRes.error != null) {
                                    Logger.logMessage(LOG_TAG, "code = " + mRes.error.code);
                                    Logger.logMessage(LOG_TAG, "msg = " + mRes.error.msg);
                                    showMessageText(mRes.error.msg);
                                }
                            }
                        }

                    } else if (response != null) {

                        Logger.logMessage(LOG_TAG, "updateSurvey(): Un-success Case: " + response.message());
                        CommonResponse mRes = ResponseParser.parseCommonResponse(response.errorBody());

                        if (mRes != null && mRes.error != null) {

                            Logger.logMessage(LOG_TAG, "code = " + mRes.error.code);
                            Logger.logMessage(LOG_TAG, "msg = " + mRes.error.msg);
                            showMessageText(mRes.error.msg);
                        } else {
                            showMessageRes(R.string.network_error);
                        }
                    } else {
                        Logger.logMessage(LOG_TAG, "updateSurvey(): Un-success Case");
                        showMessageRes(R.string.network_error);
                    }
                }

            });
        }
    }

    /**
     * Binds each flattened question to a row. The row shows the sender, the dates, an avatar, the
     * question text and the answer options as checkboxes. Which controls appear depends on lock
     * state, the privilege check, the follower flag and whether the sender is the current user.
     */
    private class SurveyQuestionAdapter extends RecyclerView.Adapter<SurveyViewHolder> {

        /**
         * Replaced as a whole by setQuestions; a null list counts as zero items.
         */
        private ArrayList<SurveyQuestion> questions;

        SurveyQuestionAdapter(ArrayList<SurveyQuestion> questions) {
            this.questions = questions;
        }

        @Override
        public SurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SurveyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_for_survey_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(final SurveyViewHolder holder, int position) {

            // A null entry is skipped and the row is not rebound.
            final SurveyQuestion item = questions.get(position);

            if (item == null) {
                return;
            }

            // The sender is the current user only when both ids are non-empty and equal ignoring
            // case. That adds the localized you marker after the name and hides the reply action
            // further down.
            boolean itsMe = false;
            String my_id = PreferenceStore.getUserMemberId();

            if (!TextUtils.isEmpty(item.senderId) && !TextUtils.isEmpty(my_id)) {
                if (my_id.equalsIgnoreCase(item.senderId)) {
                    itsMe = true;
                }
            }

            holder.senderName.setText(item.sender + (itsMe ? " (" + getResources().getString(R.string.you) + ")" : ""));

            // Both dates are formatted from yyyy-MM-dd strings, and each line is hidden when its
            // date is empty, so a recycled row never shows a stale date.
            if (TextUtils.isEmpty(item.postedDate)) {
                holder.postedDate.setVisibility(View.GONE);
            } else {
                holder.postedDate.setVisibility(View.VISIBLE);
                holder.postedDate.setText(getResources().getString(R.string.posted_on) + ": "
                        + DateHelper.formatFriendlyDate(item.postedDate, "yyyy-MM-dd", SurveyDetailActivity.this, false));
            }

            if (TextUtils.isEmpty(item.respondDate)) {
                holder.respondDate.setVisibility(View.GONE);
            } else {
                holder.respondDate.setVisibility(View.VISIBLE);
                holder.respondDate.setText(getResources()
                        .getString(R.string.respond_by_date) + " " + DateHelper
                        .formatFriendlyDate(item.respondDate, "yyyy-MM-dd", SurveyDetailActivity.this, false));
            }

            ProgressBar loadingBar = holder.loadingBar;
            // Initials are hidden by default and shown only on the no-thumbnail path, so a
            // recycled row never keeps initials over a loaded photo.
            holder.senderInitials.setVisibility(View.GONE);

            if (TextUtils.isEmpty(item.thumbnail)) {

                // Cancels any image load still bound to this recycled view, so a late photo cannot
                // replace the initials drawable.
                getImageLoader().cancelDisplayTask(holder.senderImage);
                holder.senderInitials.setVisibility(View.VISIBLE);
                holder.senderInitials.setText(Person.getInitialNameLetters(item.sender));

                // Draws a 48dp initials circle colored from the sender's first character, with a
                // light gray stroke of width 1.
                int size = UiUtils.dpToPixels(48.0F);
                InitialsDrawable initialsDrawable = new InitialsDrawable(size, size, AvatarColors.getFirstCharColor(item.sender), Color.LTGRAY, 1f);

                holder.senderImage.setImageDrawable(initialsDrawable);
                loadingBar.setVisibility(View.GONE);

            } else {

                // The listeners below hide the row's progress bar when the load completes, fails
                // or is cancelled, but only while the view and its context are non-null. The
                // failure and cancel handlers first run ImageFailListener's own handling.
                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware =
                        new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.senderImage, false);
                getImageLoader().displayImage(item.thumbnail, imageViewAware, getDisplayOptions(),
                        new ImageFailListener(SurveyDetailActivity.this, imageViewAware) {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (view != null && view.getContext() != null) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                if (view != null && view.getContext() != null) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                                if (view != null && view.getContext() != null) {
                                    if (loadingBar != null) {
                                        loadingBar.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });


            }
            holder.question.setText(item.question);

            // Turns web addresses, email addresses, phone numbers and map addresses in the
            // question text into tappable links.
            Linkify.addLinks(holder.question, Linkify.ALL);

            // Unlocked questions show the submit button and hide the fade overlay. Locked ones do
            // the reverse and get no submit listener.
            if (!item.locked) {
                holder.itemView.findViewById(R.id.TextView_submit).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.ImageView_fade).setVisibility(View.GONE);

                holder.itemView.findViewById(R.id.TextView_submit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // item.answer is set by the option checkboxes below. When none is chosen,
                        // an informational dialog appears instead of a request.
                        if (TextUtils.isEmpty(item.answer)) {

                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.multi_option_for_conversation));

                            showCustomDialog(DIALOG_OK, bundle);
                        } else {
                            // Otherwise it asks for confirmation first. Submit sends the survey
                            // id, the question id and the chosen option label, and Cancel only
                            // closes the dialog.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SurveyDetailActivity.this);
                            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                                        return (true);
                                    }
                                    return (false);
                                }
                            });

                            alertDialog.setTitle(R.string.app_name);
                            alertDialog.setMessage(R.string.survey_status_cannot_changed_once_submitted);

                            alertDialog.setPositiveButton(R.string.submit_now, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialog.dismiss();

                                    // The SurveyDetail constructor takes the survey id, then the
                                    // question id, then the answer.
                                    getController().submitAnswer(new SurveyDetail(item.surveyId, item.questionId, item.answer));
                                }
                            });

                            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialog.dismiss();
                                }
                            });

                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            dialog = alertDialog.create();
                            if (!SurveyDetailActivity.this.isFinishing()) {
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                            }

                        }
                    }
                });
            } else {

                holder.itemView.findViewById(R.id.TextView_submit).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.ImageView_fade).setVisibility(View.VISIBLE);
            }

            // Users passing the privilege check get delete and edit controls. Others have both
            // hidden explicitly, so recycled rows never keep them.
            if (Person.hasPrivilege(privilege, 8192)) {
                holder.itemView.findViewById(R.id.Imageview_delete_team_msg).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.Imageview_edit).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.Imageview_delete_team_msg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SurveyDetailActivity.this);
                        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                                    return (true);
                                }
                                return (false);
                            }
                        });

                        alertDialog.setTitle(R.string.app_name);
                        alertDialog.setMessage(R.string.want_to_delete_survey);

                        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog.dismiss();

                                // The delete request takes a list of ids, here holding only this
                                // question's id.
                                ArrayList<String> ids = new ArrayList<>(1);
                                ids.add(item.questionId);
                                getController().deleteSurveyQuestion(new SurveyQuestionDelete(ids));

                            }
                        });

                        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog.dismiss();
                            }
                        });

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        dialog = alertDialog.create();
                        if (!SurveyDetailActivity.this.isFinishing()) {
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        }
                    }
                });

                holder.itemView.findViewById(R.id.Imageview_edit).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The edit control changes only the respond-by date, with the picker
                        // preset from the row's current date.
                        showChangeDateDialog("yyyy-MM-dd", item.respondDate, item.surveyId, item.questionId);
                    }
                });
            } else {
                holder.itemView.findViewById(R.id.Imageview_delete_team_msg).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.Imageview_edit).setVisibility(View.GONE);
            }

            // Followers and the question's own sender get no reply action; everyone else opens a
            // message to the sender within these teams.
            if (follower || itsMe) {
                holder.itemView.findViewById(R.id.TextView_reply_sender).setVisibility(View.GONE);
            } else {
                holder.itemView.findViewById(R.id.TextView_reply_sender).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.TextView_reply_sender).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(SurveyDetailActivity.this, SendMessageActivity.class);
                        intent.putExtra("SendMessageActivity#RECEIVER_ID ", item.senderId);
                        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
                        intent.putExtra("SendMessageActivity#SINGLE_CHIP_NAME", item.sender);
                        intent.putExtra("SendMessageActivity#TEAM_ID", teamIdsWithComma);
                        startActivity(intent);
                    }
                });
            }

            // INVISIBLE rather than GONE keeps the separator's space in the layout for followers.
            holder.itemView.findViewById(R.id.View_line_separator).setVisibility(follower ? View.INVISIBLE : View.VISIBLE);

            if (item.newQuestion) {
                holder.itemView.findViewById(R.id.TextView_new_flag).setVisibility(View.VISIBLE);
            } else {
                holder.itemView.findViewById(R.id.TextView_new_flag).setVisibility(View.GONE);
            }

            // The reply total is the sum of the option counts, with null options skipped, and zero
            // shows no text. Counts 3, 0 and 2 give " (5)".
            if (Person.hasPrivilege(privilege, 8192)) {
                holder.itemView.findViewById(R.id.TextView_check_reply_status).setVisibility(View.VISIBLE);

                int total = 0;
                if (item.options != null) {
                    for (SurveyAnswer survey : item.options) {
                        if (survey != null) {
                            total += survey.count;
                        }
                    }
                }
                ((TextView) holder.itemView.findViewById(R.id.TextView_check_reply_status)).setText((total != 0 ? " (" + String.valueOf(total) + ")" : ""));
                holder.itemView.findViewById(R.id.TextView_check_reply_status).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The whole question object is handed over through the application
                        // instance, and its ids are also sent as extras.
                        MainApplication mainApplication = (MainApplication) getApplication();
                        mainApplication.surveyQuestion = item;

                        Intent intent = new Intent(SurveyDetailActivity.this, SurveyReplyStatusActivity.class);
                        intent.putExtra("SurveyReplyStatusActivity#STRING_EXTRA_QUESTION_ID", item.questionId);
                        intent.putExtra("SurveyReplyStatusActivity#STRING_EXTRA_SURVEY_ID", item.surveyId);
                        startActivity(intent);
                    }
                });
            } else {
                holder.itemView.findViewById(R.id.TextView_check_reply_status).setVisibility(View.GONE);
            }

            // Option rows are rebuilt on every bind, so the rows left from a recycled view are
            // removed first.
            holder.answerLayout.removeAllViews();
            if (item.options != null && !item.options.isEmpty()) {

                for (final SurveyAnswer option : item.options) {
                    View answerView = getLayoutInflater().inflate(R.layout.row_survey_answer, holder.answerLayout, false);

                    ((TextView) answerView.findViewById(R.id.TextView_label)).setText(option.option + ".");
                    ((TextView) answerView.findViewById(R.id.TextView_answer)).setText(option.value);

                    final CheckBox checkBox = ((CheckBox) answerView.findViewById(R.id.CheckBox_survey));
                    // The listener is removed before the state is set, so restoring the checkmark
                    // is not handled as a user change.
                    checkBox.setOnCheckedChangeListener(null);
                    // Only the option whose label equals item.answer is checked, so at most one
                    // box per question is ticked.
                    checkBox.setChecked(!TextUtils.isEmpty(item.answer) && (item.answer).equals(option.option));
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // On an unlocked question, ticking stores this option and unticking
                            // clears the answer, and notifyDataSetChanged rebinds so the other
                            // boxes follow item.answer. On a locked question the box is flipped
                            // back and an already-submitted dialog is shown.
                            if (isChecked) {

                                if (!item.locked) {
                                    item.answer = option.option;
                                    notifyDataSetChanged();
                                } else {
                                    checkBox.setChecked(false);
                                    Bundle bundle = new Bundle(2);
                                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                                    bundle.putString(DIALOG_MESSAGE, getResources()
                                            .getString(R.string.answer_already_submitted));

                                    showCustomDialog(DIALOG_OK, bundle);
                                }
                            } else {
                                if (!item.locked) {
                                    item.answer = null;
                                    notifyDataSetChanged();
                                } else {
                                    checkBox.setChecked(true);
                                    Bundle bundle = new Bundle(2);
                                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                                    bundle.putString(DIALOG_MESSAGE, getResources()
                                            .getString(R.string.answer_already_submitted));

                                    showCustomDialog(DIALOG_OK, bundle);
                                }
                            }
                        }
                    });

                    holder.answerLayout.addView(answerView);
                }
            }
        }

        @Override
        public int getItemCount() {
            return questions == null ? 0 : questions.size();
        }

        /**
         * Keeps the given list as its own and refreshes every row.
         */
        void setQuestions(ArrayList<SurveyQuestion> questions) {
            this.questions = questions;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds a row's views, looked up once when the row is inflated so that binding does not search
     * for them again.
     */
    private class SurveyViewHolder extends RecyclerView.ViewHolder {

        View itemView;

        TextView senderInitials;
        TextView senderName;
        ImageView senderImage;
        TextView postedDate;
        TextView respondDate;
        TextView question;
        LinearLayout answerLayout;
        ProgressBar loadingBar;

        SurveyViewHolder(View view) {
            super(view);
            this.itemView = view;
            senderName = (TextView) view.findViewById(R.id.TextView_sender_name);
            postedDate = (TextView) view.findViewById(R.id.TextView_posted_date);
            respondDate = (TextView) view.findViewById(R.id.TextView_respond_date);
            question = (TextView) view.findViewById(R.id.TextView_question);
            senderImage = (ImageView) view.findViewById(R.id.ImageView_sender_img);
            loadingBar = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
            senderInitials = (TextView) view.findViewById(R.id.TextView_sender_name_initials);
            answerLayout = (LinearLayout) view.findViewById(R.id.LinearLayout_answer);
        }
    }
}
