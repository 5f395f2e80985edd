/*
 * Shows, for one group message picked by a message id and an mc id, which recipients have viewed
 * it and which have only been sent it, and re-fetches that status every 10 seconds while the
 * screen is resumed. onResume attaches the presenter and starts a Timer; each tick posts to the
 * main-thread handler, which checks connectivity and calls loadMessageStatus. onPause detaches the
 * presenter, stops the timer and dismisses any dialog. The presenter fetches the status through
 * Retrofit, splits recipients by viewedTime into a viewed section and a sent section, each with a
 * header and a footer row, and hands the rows to StatusAdapter. Error dialogs stop the timer and
 * dismissing one restarts it, while the shared isLoading flag keeps only one request in flight.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberMessageStatusResponse;
import com.brirorix.instateam.model.PersonWithMessageStatus;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupMessageStatusActivity extends BaseActivity {

    private static final String LOG_TAG = "GroupMessageStatusActivity";

    /**
     * Keys used both for the launching intent's extras and for the saved instance state, so a
     * restored screen asks for the same message.
     */
    private static final String MESSAGE_ID_EXTRA = "GroupMessageStatusActivity#MESSAGE_ID";
    private static final String MC_ID_EXTRA = "GroupMessageStatusActivity#MC_ID";

    /**
     * Both keys must be in the bundle given to showCustomDialog; if either is missing it logs and
     * returns without showing anything.
     */
    private static final String DIALOG_TITLE_KEY = "GroupMessageStatusActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE_KEY = "GroupMessageStatusActivity#DIALOG_MESSAGE";
    /**
     * Created lazily by getPresenter; it is attached to this activity only between onResume and
     * onPause, so callbacks arriving outside that window find it detached.
     */
    private MessageStatusPresenter presenter;
    /**
     * Set true just before a request is enqueued and reset in both Retrofit callbacks; while it is
     * true, timer ticks leave loadMessageStatus without sending another request.
     */
    private boolean isLoading;
    /**
     * At most one dialog is kept; a replaced or paused dialog has its dismiss listener cleared
     * first so that closing it does not restart polling.
     */
    private AlertDialog dialog;

    private CustomRecyclerView recyclerView;
    private StatusAdapter adapter;

    /**
     * Passed unchanged to getMemberMessageStatus; both stay null when the intent lacks
     * MESSAGE_ID_EXTRA.
     */
    private String messageId;
    private String mcId;
    /**
     * Created in onCreate on the main thread, so runnables posted from the Timer's background
     * thread run on the UI thread.
     */
    private Handler handler;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;

    /**
     * A cancelled Timer cannot be scheduled again, so startTimer builds a new Timer and task each
     * time.
     */
    private Timer timer;
    private StatusRefreshTask refreshTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(LOG_TAG, "onCreate()");
        setContentView(R.layout.activity_group_message_status_screen);

        // Saved state wins over the intent, restoring the ids written in onSaveInstanceState.
        if (savedInstanceState != null) {
            messageId = savedInstanceState.getString(MESSAGE_ID_EXTRA);
            mcId = savedInstanceState.getString(MC_ID_EXTRA);

        } else {
            Intent intent = getIntent();
            Bundle bundle = null;
            if (intent != null && intent.getExtras() != null) {
                bundle = intent.getExtras();
            }
            // mcId is read only when the message id key is present; a missing mcId comes back as
            // null.
            if (bundle != null && bundle.containsKey(MESSAGE_ID_EXTRA)) {
                messageId = bundle.getString(MESSAGE_ID_EXTRA);
                mcId = bundle.getString(MC_ID_EXTRA);

            }
        }

        // The handler must exist before onResume calls startTimer, because every tick posts to it.
        handler = new Handler();
        initActionbarItems();
        bindViews();
        loadBannerAd((AdView) findViewById(R.id.ad_view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home (up) action closes the screen, and the item is still passed on to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the layout manager is set here; the adapter is attached after the first successful
     * response.
     */
    private void bindViews() {
        Logger.logLine(LOG_TAG, "bindViews()");
        this.recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_group_msg_status);

        NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onPause() {
        Logger.logLine(LOG_TAG, "onPause()");
        // Drops any posted refresh still queued, so no load or dialog runs after the screen
        // pauses.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        stopTimer();
        // Detaching makes loadMessageStatus return at once and makes in-flight callbacks skip UI
        // updates.
        getPresenter().attach(null);

        // The listener is cleared before dismissing because otherwise the dismissal would call
        // startTimer and undo the stopTimer above.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine(LOG_TAG, "onResume()");
        // The presenter is attached before startTimer, whose first tick has no delay and would
        // otherwise find the presenter detached.
        getPresenter().attach(this);
        startTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.logMessage(LOG_TAG, "onSaveInstanceState() ");
        savedInstanceState.putString(MESSAGE_ID_EXTRA, messageId);
        savedInstanceState.putString(MC_ID_EXTRA, mcId);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void initActionbarItems() {
        Logger.logMessage(LOG_TAG, "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Only type 1 adds an OK button and stops the timer; every caller in this file passes 1.
     */
    private void showCustomDialog(int type, Bundle bundle) {
        if (bundle == null) {
            Logger.logMessage(LOG_TAG, "showCustomDialog(): bundle is null");
            return;
        }
        if (!bundle.containsKey(DIALOG_TITLE_KEY) || !bundle.containsKey(DIALOG_MESSAGE_KEY)) {
            Logger.logMessage(LOG_TAG, "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(bundle.getString(DIALOG_TITLE_KEY));
        builder.setMessage(bundle.getString(DIALOG_MESSAGE_KEY));

        // Consumes the first press of the search key while the dialog is up; every other key is
        // handled normally.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    //if search key clicked
                    return true;
                }
                return false; // pass on to be processed as normal
            }
        });

        if (type == 1) {
            stopTimer();
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            GroupMessageStatusActivity.this.dialog.dismiss();

                        }
                    });
        }
        // The old dialog is closed with its listener cleared, so only the new dialog's dismissal
        // restarts the timer.
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        dialog = builder.create();
        // Any dismissal, whether by the OK button, the back key or a touch outside, resumes
        // polling; startTimer stops any running timer first, so timers never pile up.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                startTimer();
            }
        });
        dialog.show();
    }

    /**
     * Schedules StatusRefreshTask with delay 0 and period 10000 ms, so the first refresh is
     * immediate and the next ones come every 10 seconds.
     */
    private void startTimer() {
        Logger.logLine(LOG_TAG, "startTimer()");
        stopTimer();
        timer = new Timer();
        refreshTask = new StatusRefreshTask();
        timer.schedule(refreshTask, 0, 10000);
    }

    /**
     * cancel() stops future ticks but leaves the field set; calling it again on a cancelled Timer
     * has no effect.
     */
    private void stopTimer() {
        Logger.logLine(LOG_TAG, "stopTimer()");
        if (timer != null) {
            timer.cancel();
        }
    }

    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and reused: the person icon is shown while loading, for an empty URI and on
     * failure, images are cached in memory and on disk, and CircleBitmapDisplayer draws them as
     * circles with a light gray 1.0 stroke.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        if (displayImageOptions == null) {

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));

            displayImageOptions = builder.build();

        }
        return displayImageOptions;
    }

    private MessageStatusPresenter getPresenter() {
        if (presenter == null) {
            presenter = new MessageStatusPresenter();
        }
        return presenter;
    }

    /**
     * run() executes on the Timer's own thread, so it only posts work to the handler; the
     * presenter and views are then used on the main thread.
     */
    private class StatusRefreshTask extends TimerTask {
        @Override
        public void run() {
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        // Connectivity is checked here with the application context, before the
                        // presenter repeats the check with the attached activity.
                        if (NetworkUtils.isConnected(MainApplication.appContext)) {
                            getPresenter().loadMessageStatus();
                        } else if (!isFinishing()) {
                            Logger.logMessage(LOG_TAG, "CustomTimerTask: No N/w Available");
                            hideProgressIndicator();
                            Resources resources = MainApplication.appContext.getResources();
                            //NOTE Bundle capacity is two as we have only two elements
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE_KEY,
                                    resources.getString(R.string.network_not_available_title));
                            bundle.putString(DIALOG_MESSAGE_KEY,
                                    resources.getString(R.string.network_not_available_msg));
                            // Type 1 stops the timer, so polling pauses until the user dismisses
                            // this dialog.
                            showCustomDialog(1, bundle);
                        }
                        // Clears everything queued on the handler after each tick, so backed-up
                        // ticks do not run loads one after another.
                        handler.removeCallbacksAndMessages(null);

                    }
                });
            }
        }
    }

    /**
     * One list row, which is a section header, a section footer or a person row; isHeader is
     * checked before isFooter when choosing the view type.
     */
    private class StatusRow {
        boolean isHeader;
        boolean isFooter;
        PersonWithMessageStatus person;
        /**
         * Only header rows use this; person and footer rows are built with -1.
         */
        int headerType;// 0-viewed,  readByText;    1-not viewed , readyByText;

        StatusRow(boolean isHeader, boolean isFooter, int headerType, PersonWithMessageStatus person) {
            this.isHeader = isHeader;
            this.isFooter = isFooter;
            this.person = person;
            this.headerType = headerType;

        }
    }

    /**
     * View types are 0 for a header, 1 for a footer and 2 for a person, and the same mapping is
     * used in onCreateViewHolder.
     */
    private class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        private ArrayList<StatusRow> items;

        StatusAdapter(ArrayList<StatusRow> items) {
            this.items = items;
        }

        /**
         * Copies the list so the adapter holds its own snapshot, then redraws every row.
         */
        void setItems(ArrayList<StatusRow> items) {
            this.items = new ArrayList<>(items);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {


            // -1 has no layout, so onCreateViewHolder would throw for it.
            if (position >= items.size()) {
                return -1;// There is no item like that
            }
            StatusRow row = items.get(position);

            if (row.isHeader) {
                return 0;
            } else if (row.isFooter) {
                return 1;
            } else {
                return 2;
            }

        }

        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The row is read before the holder type is checked; footer holders match neither
            // branch and get nothing bound.
            StatusRow row = items.get(position);

            if (holder instanceof PersonViewHolder) {
                PersonViewHolder viewHolder = ((PersonViewHolder) holder);
                // A person holder without a person is hidden rather than removed; the else branch
                // sets it visible again when the view is recycled for a real person.
                if (row == null || row.person == null) {
                    viewHolder.itemView.setVisibility(View.GONE);
                } else {
                    viewHolder.itemView.setVisibility(View.VISIBLE);
                    viewHolder.memberName.setText(row.person.getFullName());

                    // A viewedTime of 0 marks a recipient who has not viewed the message, so no
                    // "time ago" label is shown.
                    if (row.person.viewedTime != 0) {
                        viewHolder.timeView.setVisibility(View.VISIBLE);
                        viewHolder.timeView.setText(DateHelper.getTimeAgo(GroupMessageStatusActivity.this, row.person.viewedTime));
                    } else {
                        viewHolder.timeView.setVisibility(View.GONE);
                    }

                    // Hidden first so a recycled holder never keeps initials from a person who has
                    // a photo.
                    viewHolder.initialsView.setVisibility(View.GONE);
                    if (row.person.noImage) {
                        // Cancels any pending download for this ImageView so a late image cannot
                        // overwrite the initials drawn below.
                        getImageLoader().cancelDisplayTask(viewHolder.personImage);
                        viewHolder.initialsView.setVisibility(View.VISIBLE);
                        viewHolder.initialsView.setText(row.person.getInitialNameLetters());

                        // 48 dp is converted to pixels and used as both width and height; the fill
                        // color comes from the first and last name and the border is light gray,
                        // 1.0 wide.
                        int dim = UiUtils.dpToPixels(48.0F);
                        InitialsDrawable icon = new InitialsDrawable(dim, dim,
                                AvatarColors.getColorForNames(row.person.firstName, row.person.lastName), Color.LTGRAY, 1.0F);

                        viewHolder.personImage.setImageDrawable(icon);

                    } else {

                        // Wraps the ImageView so the loader links this load to the view; a later
                        // load for the same view replaces it when the holder is recycled.
                        com.nostra13.universalimageloader.core.imageaware.ImageViewAware aware =
                                new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(viewHolder.personImage, false);

                        getImageLoader().displayImage(
                                row.person.thumbnail,
                                aware,
                                getDisplayImageOptions(),
                                new ImageFailListener(GroupMessageStatusActivity.this, aware)
                        );

                    }

                }
            } else if (holder instanceof HeadViewHolder) {
                // Header type 0 shows the viewed_by text with a blue tick on the right; any other
                // type shows sent_to with a plain tick. getDrawable(int) is deprecated, hence the
                // suppression above.
                if (row.headerType == 0) {
                    HeadViewHolder viewHolder = ((HeadViewHolder) holder);
                    viewHolder.readyByText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_msg_tick_blue), null);
                    viewHolder.readyByText.setText(getResources().getString(R.string.viewed_by));
                } else {
                    HeadViewHolder viewHolder = ((HeadViewHolder) holder);
                    viewHolder.readyByText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_msg_tick), null);
                    viewHolder.readyByText.setText(getResources().getString(R.string.sent_to));
                }
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Any view type other than 0, 1 or 2, including the -1 from getItemViewType, throws
            // instead of building a row.
            if (viewType == 2) {

                return new PersonViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_group_msg_status_person, parent, false));
            } else if (viewType == 0) {
                return new HeadViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_group_msg_status_head, parent, false));

            } else if (viewType == 1) {
                return new BottomViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_group_msg_status_bottom, parent, false));
            } else {
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        class PersonViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            ImageView personImage;
            TextView memberName;
            TextView timeView;
            TextView initialsView;

            public PersonViewHolder(View view) {
                super(view);
                // This field hides the base ViewHolder's itemView and holds the same view.
                this.itemView = view;

                personImage = (ImageView) view.findViewById(R.id.Image_view_person_image);
                memberName = (TextView) view.findViewById(R.id.TextView_member_name);
                timeView = (TextView) view.findViewById(R.id.TextView_time);
                initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
            }
        }

        class HeadViewHolder extends RecyclerView.ViewHolder {

            TextView readyByText;

            HeadViewHolder(View view) {
                super(view);

                readyByText = view.findViewById(R.id.text_view_ready_by);
            }
        }


        /**
         * The footer only inflates its layout; nothing is bound to it.
         */
        class BottomViewHolder extends RecyclerView.ViewHolder {

            BottomViewHolder(View view) {
                super(view);
            }
        }
    }

    /**
     * An inner class that uses the activity's own fields (isLoading, messageId, mcId, adapter,
     * recyclerView); its activity field serves as the attached flag and as the context for network
     * checks.
     */
    public class MessageStatusPresenter {

        private Activity activity;

        public void attach(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false without any UI when detached. When attached but offline, it hides progress
         * and shows the type 1 error dialog, which stops polling, then returns false.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage(LOG_TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                Resources resources = activity.getResources();
                //NOTE Bundle capacity is two as we have only two elements
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE_KEY, resources.getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE_KEY, resources.getString(R.string.network_not_available_msg));
                showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * The guards run in a fixed order (detached, offline, already loading), so an offline tick
         * still shows its dialog while a request is pending.
         */
        public void loadMessageStatus() {
            Logger.logLine(LOG_TAG, "loadMessageStatus()");
            if (activity == null) {
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }

            if (isLoading) {
                return;
            }
            isLoading = true;

            // Captured as final so onFailure can still build its dialog text.
            final Resources resources = getResources();
            showProgressIndicator();

            Call<MemberMessageStatusResponse> call = RequestManager
                    .getInstance()
                    .getMemberMessageStatusService(activity)
                    .getMemberMessageStatus(messageId, mcId);

            // onResponse removes the call from this list, but onFailure does not.
            networkCalls.add(call);

            call.enqueue(new Callback<MemberMessageStatusResponse>() {

                @Override
                public void onFailure(Call<MemberMessageStatusResponse> call, Throwable t) {

                    isLoading = false;
                    // Both callbacks reset the service and clear isLoading first, so the next tick
                    // can send a request whatever happens below.
                    RequestManager.getInstance().resetMemberMessageStatusService();

                    if (activity == null) {
                        hideProgressIndicator();
                        return;
                    }

                    Logger.logMessage(LOG_TAG, "loadMessageStatus(): ERROR Case");
                    hideProgressIndicator();

                    // A cancelled call only hides progress and shows no dialog.
                    if (call.isCanceled()) {
                        return;
                    }

                    //NOTE Bundle capacity is two as we have only two elements
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE_KEY, resources.getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE_KEY, resources.getString(R.string.network_error));
                    showCustomDialog(1, bundle);
                }

                @Override
                public void onResponse(Call<MemberMessageStatusResponse> call, Response<MemberMessageStatusResponse> response) {

                    isLoading = false;
                    RequestManager.getInstance().resetMemberMessageStatusService();

                    // A callback that arrives after onPause hides progress, forgets the call and
                    // leaves the list as it is.
                    if (activity == null) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);

                    Logger.logMessage(LOG_TAG, "loadMessageStatus(): Success Case");

                    // For a null or non-2xx response, the server's error message is shown when the
                    // error body parses with an error, otherwise the generic network_error string.
                    // No dialog is shown here, so the timer keeps running.
                    if (response == null || !response.isSuccessful()) {

                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage(LOG_TAG, "loadMessageStatus(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage(LOG_TAG, "code = " + errorResponse.error.code);
                                Logger.logMessage(LOG_TAG, "msg = " + errorResponse.error.msg);
                                showMessageText(errorResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }

                        } else {
                            Logger.logMessage(LOG_TAG, "loadMessageStatus(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }

                        return;
                    }

                    MemberMessageStatusResponse statusResponse = response.body();


                    if (statusResponse != null) {
                        // The status field in the body is separate from the HTTP code; a body with
                        // any other status shows its error message, if it has one.
                        if (statusResponse.status == 200) {
                            Logger.logMessage(LOG_TAG, "loadMessageStatus : success 200");

                            if (statusResponse.info != null) {

                                // Recipients are split by viewedTime, nonzero meaning viewed. For
                                // example, A viewed while B and C were not gives seven rows:
                                // header 0, A, footer, header 1, B, C, footer.
                                ArrayList<PersonWithMessageStatus> sentPeople = new ArrayList<>(1);
                                ArrayList<PersonWithMessageStatus> viewedPeople = new ArrayList<>(1);

                                ArrayList<StatusRow> statusRows = new ArrayList<>(1);

                                // With null or empty recipients the row list stays empty and still
                                // replaces the adapter's items, which clears the list shown.
                                if (statusResponse.info.recipients != null && !statusResponse.info.recipients.isEmpty()) {

                                    for (PersonWithMessageStatus personWithMessageStatus : statusResponse.info.recipients) {
                                        if (personWithMessageStatus.viewedTime != 0) {
                                            viewedPeople.add(personWithMessageStatus);
                                        } else {
                                            sentPeople.add(personWithMessageStatus);
                                        }
                                    }


                                    if (!viewedPeople.isEmpty()) {
                                        statusRows.add(new StatusRow(true, false, 0, null));//0-viewed;   1-not viewed
                                        for (PersonWithMessageStatus viewedPerson : viewedPeople) {
                                            statusRows.add(new StatusRow(false, false, -1, viewedPerson));
                                        }
                                        statusRows.add(new StatusRow(false, true, -1, null));
                                    }

                                    if (!sentPeople.isEmpty()) {
                                        statusRows.add(new StatusRow(true, false, 1, null));//0-viewed;   1-not viewed
                                        for (PersonWithMessageStatus notViewedPerson : sentPeople) {
                                            statusRows.add(new StatusRow(false, false, -1, notViewedPerson));
                                        }
                                        statusRows.add(new StatusRow(false, true, -1, null));
                                    }
                                }

                                // The first successful response creates the adapter and attaches
                                // it; later ones replace its items in place.
                                if (adapter != null) {
                                    adapter.setItems(statusRows);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = new StatusAdapter(statusRows);
                                    recyclerView.setAdapter(adapter);
                                }
                            }
                            // Reached for every status-200 body, even one with null info, which
                            // leaves the list unchanged.
                            hideProgressIndicator();


                        } else {

                            Logger.logMessage(LOG_TAG, "loadMessageStatus(): Success Case: error case");

                            if (statusResponse.error != null) {
                                Logger.logMessage(LOG_TAG, "code = " + statusResponse.error.code);
                                Logger.logMessage(LOG_TAG, "msg = " + statusResponse.error.msg);
                                showMessageText(statusResponse.error.msg);
                            }

                            hideProgressIndicator();
                        }
                    } else {
                        // A successful HTTP response with an empty body only hides progress and
                        // shows no message.
                        hideProgressIndicator();
                    }


                }
            });
        }
    }
}
