/*
 * Shows one upcoming event, taken from the application's cached Schedule, with the signed-in user
 * and the players returned alongside them, and lets the user set Going, Not going or Maybe for
 * each row, add notes, and on the event day enter volunteer hours. onCreate binds the views and
 * asks the inner AttendanceController to fetch the list. The Retrofit callback fills
 * AttendanceAdapter, whose row buttons call markAttendance, and each successful change starts a
 * new fetch. The controller reaches the screen through the static instance field and its own
 * activity reference, which onPause clears and onResume restores. Every AlertDialog is kept in the
 * single dialog field, and the confirmation dialogs read the pending fields that are stored just
 * before they are shown.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ParentAttendanceResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.ClickableLinkMovement;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for setting attendance per member on an event that is still ahead. It depends on
 * MainApplication.getSchedule() returning a non-null Schedule. Without one it finishes at once and
 * builds no views.
 */
public class SetAttendanceByMemberForFutureEventActivity extends BaseActivity {

    /**
     * Log tag passed to every Logger call in this class, including the calls made from the inner
     * controller.
     */
    private final static String TAG = "SetAttendanceByMemberForFutureEventActivity";

    //For showing dialog
    final static private String DIALOG_TITLE = "SetAttendanceByMemberForFutureEventActivity#DIALOG_TITLE";

    /**
     * DIALOG_TITLE and DIALOG_MESSAGE are the Bundle keys read by showCustomDialog. A bundle
     * missing either key produces no dialog, only a log line.
     */
    final static private String DIALOG_MESSAGE = "SetAttendanceByMemberForFutureEventActivity#DIALOG_MESSAGE";

    //dialog types
    final static private int DIALOG_ALT = 1;
    /**
     * Type codes for showCustomDialog. Each one picks a different button set in its switch, so the
     * values only need to differ from one another and from DIALOG_ALT.
     */
    final static private int DIALOG_MARK_ATTENDANCE_NEED_SIGNUP = 86;
    final static private int DIALOG_MARK_ATTENDANCE_CONFIRMATION = 87;
    final static private int DIALOG_MARK_ATTENDANCE_OVERWRITE_MAYBE = 112;

    //static variable to get instance of activity in inner classes.
    static SetAttendanceByMemberForFutureEventActivity instance = null;

    //views
    private CustomRecyclerView recyclerView;
    /**
     * Kept as a field because the swipe-to-refresh scroll check asks it for the first fully
     * visible row and for the top of its first child.
     */
    private NpaLinearLayoutManager layoutManager;
    /**
     * Checked for null before every setRefreshing call in the controller, because those callbacks
     * can run before bindViews has assigned it.
     */
    private GeneralSwipeRefreshLayout swipeRefreshLayout;

    //Request flag
    private boolean requestInProgress = false;
    /**
     * Holds the one AlertDialog currently on screen, whether it came from showCustomDialog or from
     * the comment or hours editors. Each new dialog dismisses the old one or replaces it, and
     * onPause dismisses whatever is left. The button handlers close their dialog through this
     * field rather than through the DialogInterface they receive.
     */
    AlertDialog dialog;

    /**
     * Null until the first successful list fetch. After that the same adapter is kept and given
     * new lists, so the RecyclerView is attached to an adapter only once.
     */
    private AttendanceAdapter adapter;
    /**
     * Built lazily by getImageLoader() and getDisplayOptions(). Row binding uses those getters,
     * never these fields directly.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    //attendance dialog params
    private String pendingTeamName;
    /**
     * The pending team name, notes and volunteer hours are copied from the tapped row when a Not
     * going or Maybe confirmation is shown. They are read back when Yes is pressed, because that
     * handler has no reference to the row's Person.
     */
    private String pendingAttendanceNotes;
    private int pendingVolunteerHours;

    //Controller
    private AttendanceController attendanceController;
    /**
     * Shared by every row and every request. markAttendance changes its pooling,
     * signupItemsVolunteered and guestsCount after a successful self-update, so later taps see the
     * new values.
     */
    Schedule schedule;

    /**
     * Order matters here. instance and schedule must be set before bindViews, which reads schedule
     * and the controller. The controller also needs an activity before loadParentWithChildren,
     * because that method returns early when its activity is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()");
        setContentView(R.layout.activity_set_attendance_by_parent);
        // Inner classes, the adapter's listeners and the controller's callbacks all reach this
        // screen through this static field rather than through an outer reference.
        instance = SetAttendanceByMemberForFutureEventActivity.this;

        //Get schedule from application.
        schedule = ((MainApplication) SetAttendanceByMemberForFutureEventActivity.this.getApplication()).getSchedule();
        // With no cached schedule nothing is bound. The activity closes, and the remaining
        // lifecycle calls still go through getAttendanceController(), which creates the controller
        // on demand.
        if (schedule == null) {
            SetAttendanceByMemberForFutureEventActivity.this.finish();
        } else {
            bindViews();
            initActionBar();
            // Attaching the activity is what lets the controller pass its activity null checks.
            // onResume repeats this after each onPause clears it.
            getAttendanceController().setActivity(instance);
            getAttendanceController().loadParentWithChildren();

            // Look up the AdView as a resource and load a request.
            AdView mAdView = findViewById(R.id.ad_view);
            loadBannerAd(mAdView);
        }
    }

    /**
     * Clearing the menu first keeps the refresh item from being added twice if the menu is built
     * again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logLine(TAG, "onCreateOptionsMenu()");
        menu.clear();
        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Swallows the first press of the search key and long presses of the menu key, so neither
     * reaches the default handling. Every other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Home closes the screen and refresh starts a new fetch. In every case the result still comes
     * from the superclass, so this method does not report the item as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case android.R.id.home:
                SetAttendanceByMemberForFutureEventActivity.this.finish();
                break;
            case R.id.menu_refresh:
                getAttendanceController().loadParentWithChildren();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismisses any open dialog, then detaches the controller. Responses that arrive while paused
     * then find activity null, only release the progress state, and return without updating the
     * list or showing dialogs.
     */
    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");
        if (dialog != null) {
            dialog.dismiss();
        }
        getAttendanceController().setActivity(null);
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller is reattached before the optional reload, because loadParentWithChildren
        // returns early while its activity is null.
        getAttendanceController().setActivity(SetAttendanceByMemberForFutureEventActivity.this);

        // When MainApplication.flagT is set, the list is fetched again on every resume.
        // markAttendance sets this flag after a successful update.
        if (MainApplication.flagT) {
            getAttendanceController().loadParentWithChildren();
        }
        Logger.logMessage(TAG, "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        Logger.logMessage(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(savedInstance);
    }

    /**
     * Sets up the list, pull-to-refresh and the banner about the attendance deadline. It reads
     * schedule, so it runs only after onCreate has confirmed schedule is non-null.
     */
    private void bindViews() {
        Logger.logMessage(TAG, "bindViews()");

        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView = findViewById(R.id.CustomRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        swipeRefreshLayout = findViewById(R.id.SwipeRefreshLayout);
        // Tells the refresh layout whether the list can still scroll up, which blocks the
        // pull-to-refresh gesture. With rows present it can scroll when row 0 is not fully
        // visible. With no rows it can scroll when the first fully visible position is above 0. In
        // both cases it can also scroll when the first child's top sits below 0 px. For example, 5
        // rows with row 2 first fully visible gives true, so a pull scrolls the list instead of
        // refreshing.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                int itemCount = adapter != null ? adapter.getItemCount() : 0;
                boolean canScrollUp = (itemCount != 0 && (layoutManager.findFirstCompletelyVisibleItemPosition() != 0)) ||
                        (itemCount == 0 && (layoutManager.findFirstCompletelyVisibleItemPosition() > 0)) ||
                        (layoutManager.getChildAt(0) != null && (layoutManager.getChildAt(0).getTop() > 0));
                return canScrollUp;
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                Logger.logMessage(TAG, "onRefresh()");
                // The swipe spinner is stopped at once, and the fetch shows the activity's own
                // progress indicator instead. The spinner is therefore not left running if the
                // fetch returns early.
                swipeRefreshLayout.setRefreshing(false);
                getAttendanceController().loadParentWithChildren();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

        // attendanceTimeRemaining is read as minutes. Integer division splits it: 135 gives 2
        // hours and 15 minutes, shown as "2 <hour> 15 <minute>". A value of 60 gives "1 <hour>"
        // with no minutes, and 0 leaves the builder empty.
        int timeRemaining = schedule.attendanceTimeRemaining;
        int hours = timeRemaining / 60; //since both are ints, you get an int
        int minutes = timeRemaining % 60;
        StringBuilder builder = new StringBuilder();
        if (hours != 0) {
            builder.append(hours + " " + getResources().getString(R.string.short_text_hour_small));
            if (minutes != 0) {
                builder.append(" " + minutes + " " + getResources().getString(R.string.short_text_minute_small));
            }
        } else if (minutes != 0) {
            builder.append(minutes + " " + getResources().getString(R.string.short_text_minute_small));
        }

        // Shows the time left when there is any. Otherwise it shows the locked notice if
        // attendance is locked, and otherwise it hides both the message and the separator.
        if (!TextUtils.isEmpty(builder)) {
            findViewById(R.id.TextView_attendance_lock_messgae).setVisibility(View.VISIBLE);
            findViewById(R.id.seperator).setVisibility(View.VISIBLE);
            TextView messageView = findViewById(R.id.TextView_attendance_lock_messgae);
            messageView.setText(String.format(getResources().getString(R.string.time_remaining_to_set_attendance), builder));
        } else if (schedule.attendanceLocked) {
            findViewById(R.id.TextView_attendance_lock_messgae).setVisibility(View.VISIBLE);
            findViewById(R.id.seperator).setVisibility(View.VISIBLE);
            TextView messageView = findViewById(R.id.TextView_attendance_lock_messgae);
            messageView.setText(R.string.attendance_locked_cannot_set);
        } else {
            findViewById(R.id.TextView_attendance_lock_messgae).setVisibility(View.GONE);
            findViewById(R.id.seperator).setVisibility(View.GONE);
        }
    }

    /**
     * Recolours one of the three choice buttons. mutate() gives this view its own copy of the
     * drawable state, so recolouring one row does not change the other rows that share the same
     * background resource. A background that is not a LayerDrawable is left untouched, and the
     * layer with id item_background is cast to GradientDrawable.
     */
    private void highlightAttendanceButton(TextView textView, boolean isSelected) {
        Drawable backgroundDrawable = textView.getBackground();
        if (backgroundDrawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) backgroundDrawable.mutate();
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.item_background);
            // A selected button gets a primary-coloured fill with white text. An unselected one
            // gets a white fill with primary-coloured text.
            gradientDrawable.setColor(getResources().getColor(isSelected ? R.color.primary_color : R.color.white));
            // Set the text color based on the background color
            textView.setTextColor(getResources().getColor(isSelected ? R.color.white : R.color.primary_color));
        }
    }

    /**
     * Caches the ImageLoader singleton on first use, so every row shares one loader.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and reused for every row. The person icon is shown while loading, for an empty
     * URI and on failure. Images are cached in memory and on disk.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);

            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            // Draws each photo as a circle with a light grey border of width 1.0, to match the
            // InitialsDrawable used for people without a thumbnail.
            builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    /**
     * Binds the fetched people to rows. The list reference is replaced wholesale by setPeople and
     * never edited in place.
     */
    class AttendanceAdapter extends RecyclerView.Adapter<AttendanceViewHolder> {

        private ArrayList<Person> people;

        AttendanceAdapter(ArrayList<Person> persons) {
            this.people = persons;
        }

        /**
         * Only swaps the list. The caller has to call notifyDataSetChanged afterwards, as the
         * controller does.
         */
        public void setPeople(ArrayList<Person> people) {
            this.people = people;
        }

        @Override
        public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_set_attendance_for_future_event, parent, false);
            return new AttendanceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AttendanceViewHolder holder, int position) {
            final Person person = people.get(position);
            // A null entry skips all binding, so the recycled holder keeps whatever the last row
            // bound into it showed.
            if (person != null) {
                holder.nameView.setText(person.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
                final ProgressBar progressBar = holder.progressBar;

                // The initials view is hidden by default and shown again only when the person has
                // no thumbnail, so a recycled row does not keep stale initials.
                holder.initialsView.setVisibility(View.GONE);
                if (TextUtils.isEmpty(person.thumbnail)) {
                    // Cancels any image load still pending for this recycled ImageView. Otherwise
                    // a photo requested for an earlier row could finish later and replace the
                    // initials drawable.
                    getImageLoader().cancelDisplayTask(holder.photoView);
                    holder.initialsView.setVisibility(View.VISIBLE);
                    holder.initialsView.setText(person.getInitialNameLetters());
                    // The initials circle is 48 dp across, converted to pixels. Its colour comes
                    // from AvatarColors for the first and last name, with the same light grey
                    // border and width 1.0 as the photo displayer.
                    int diameter = UiUtils.dpToPixels(48.0f);
                    InitialsDrawable drawable = new InitialsDrawable(diameter,
                            diameter,
                            AvatarColors.getColorForNames(person.firstName, person.lastName),
                            Color.LTGRAY, 1.0f);
                    holder.photoView.setImageDrawable(drawable);
                    progressBar.setVisibility(View.GONE);
                } else {
                    // The second argument (false) tells the ImageViewAware not to check the view's
                    // real size when it works out how big to decode the image.
                    ImageViewAware imageViewAware = new ImageViewAware(holder.photoView, false);
                    getImageLoader().displayImage(person.thumbnail, imageViewAware, getDisplayOptions(), new ImageFailListener(instance, imageViewAware) {
                        @Override
                        public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                            // The progress bar is hidden once loading ends, whether it succeeded,
                            // failed or was cancelled. The null and context checks keep the
                            // callback from touching a row whose view is gone.
                            if ((view != null && view.getContext() != null) && (progressBar != null)) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if ((view != null && view.getContext() != null) && (progressBar != null)) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            if ((view != null && view.getContext() != null) && (progressBar != null)) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                // Codes 1, 2 and 0 highlight exactly one button, and code 3 clears all three. Any
                // other value leaves the buttons as the recycled row last had them.
                switch (person.attendance) {
                    case 1: //going
                        highlightAttendanceButton(holder.goingView, true);
                        highlightAttendanceButton(holder.notGoingView, false);
                        highlightAttendanceButton(holder.maybeView, false);
                        break;
                    case 2: //not going
                        highlightAttendanceButton(holder.goingView, false);
                        highlightAttendanceButton(holder.notGoingView, true);
                        highlightAttendanceButton(holder.maybeView, false);
                        break;
                    case 0: //maybe
                        highlightAttendanceButton(holder.goingView, false);
                        highlightAttendanceButton(holder.notGoingView, false);
                        highlightAttendanceButton(holder.maybeView, true);
                        break;
                    case 3://Did not respond
                        highlightAttendanceButton(holder.goingView, false);
                        highlightAttendanceButton(holder.notGoingView, false);
                        highlightAttendanceButton(holder.maybeView, false);
                        break;
                }

                // The checks run in a fixed order. First a locked schedule only shows the
                // time-over dialog. Then a tap on the value already chosen does nothing. Then
                // another member's row is marked Going at once. The user's own row is checked last
                // against the volunteer-only rule.
                holder.goingView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (schedule.attendanceLocked) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.time_over_for_attendance));
                            showCustomDialog(DIALOG_ALT, bundle);
                            return;
                        }

                        if (person.attendance == 1) {
                            return;
                        } else if (!person.isMemberIsYou()) {
                            // In this branch the person is not the signed-in user, so the ternary
                            // always yields the row's memberId and the request targets that
                            // member.
                            getAttendanceController().markAttendance(schedule.scheduleId, person.isMemberIsYou() ? null : person.memberId, 1, schedule.teamName, person.attendanceNotes, person.volunteerHours);
                            return;
                        } else if (schedule.volunteerOnly && !Person.hasPrivilege(schedule.privilege, 8192)) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.need_signup_message));
                            showCustomDialog(DIALOG_MARK_ATTENDANCE_NEED_SIGNUP, bundle);
                        } else {
                            // This is the user's own row, so the memberId passed is null and
                            // markAttendance sends the request without one.
                            getAttendanceController().markAttendance(schedule.scheduleId, person.isMemberIsYou() ? null : person.memberId, 1, schedule.teamName, person.attendanceNotes, person.volunteerHours);
                        }

                    }
                });
                // Same lock and no-change checks as Going. Another member's row is set to Not
                // going at once. The user's own row may need confirmation first, because the
                // change affects the event's carpool, signup items and guests.
                holder.notGoingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (schedule.attendanceLocked) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.time_over_for_attendance));
                            showCustomDialog(DIALOG_ALT, bundle);
                            return;
                        }

                        if (person.attendance == 2) {
                            return;
                        } else if (!person.isMemberIsYou()) {
                            getAttendanceController().markAttendance(schedule.scheduleId, person.isMemberIsYou() ? null : person.memberId, 2, schedule.teamName, person.attendanceNotes, person.volunteerHours);
                            return;
                        } else {
                            Resources resources = getResources();
                            boolean isCarpoolRequired = false;
                            boolean isSignupRequired = false;
                            boolean isGuestRequired = false;

                            // A carpool counts only while the event is not past. Signup items and
                            // guests count whenever their totals are positive.
                            if (schedule.pooling && !schedule.past) {
                                isCarpoolRequired = true;
                            }

                            if (schedule.signupItemsVolunteered > 0) {
                                isSignupRequired = true;
                            }

                            if (schedule.guestsCount > 0) {
                                isGuestRequired = true;
                            }

                            // Not going asks for confirmation when a carpool, signup items or
                            // guests are involved, as Maybe does.
                            if (!isCarpoolRequired && !isSignupRequired && !isGuestRequired) {
                                getAttendanceController().markAttendance(schedule.scheduleId, person.isMemberIsYou() ? null : person.memberId, 2, schedule.teamName, person.attendanceNotes, person.volunteerHours);
                                return;
                            } else {
                                // Joins one warning per affected item, always in the order
                                // carpool, signup, guest, and then adds the continue question. For
                                // example, with a carpool and guests but no signup items, the
                                // message is the carpool text, then the guest text, then the
                                // question. The chain of branches covers all seven non-empty
                                // combinations.
                                StringBuilder stringBuilder = new StringBuilder();
                                if (isCarpoolRequired && isSignupRequired && isGuestRequired) {

                                    stringBuilder.append(resources.getString(R.string.your_carpool_will_cancel));
                                    stringBuilder.append(resources.getString(R.string.you_will_signout_from_signup_item));
                                    stringBuilder.append(resources.getString(R.string.your_guest_will_deleted));

                                } else if (isCarpoolRequired && isSignupRequired) {

                                    stringBuilder.append(resources.getString(R.string.your_carpool_will_cancel));
                                    stringBuilder.append(resources.getString(R.string.you_will_signout_from_signup_item));
                                } else if (isSignupRequired && isGuestRequired) {
                                    stringBuilder.append(resources.getString(R.string.you_will_signout_from_signup_item));
                                    stringBuilder.append(resources.getString(R.string.your_guest_will_deleted));
                                } else if (isCarpoolRequired && isGuestRequired) {
                                    stringBuilder.append(resources.getString(R.string.your_carpool_will_cancel));
                                    stringBuilder.append(resources.getString(R.string.your_guest_will_deleted));
                                } else if (isCarpoolRequired) {
                                    stringBuilder.append(resources.getString(R.string.your_carpool_will_cancel));
                                } else if (isSignupRequired) {
                                    stringBuilder.append(resources.getString(R.string.you_will_signout_from_signup_item));
                                } else {
                                    stringBuilder.append(resources.getString(R.string.your_guest_will_deleted));
                                }
                                stringBuilder.append(resources.getString(R.string.do_you_want_to_continue));

                                // The joined warnings are placed into the by_selecting_not_going_x
                                // template. The result becomes the dialog message.
                                final String dialogMessage = String.format(resources.getString(R.string.by_selecting_not_going_x), stringBuilder.toString());
                                // Stored here for the Yes button of
                                // DIALOG_MARK_ATTENDANCE_CONFIRMATION, which always sends status 2
                                // with a null memberId, that is, for the user's own row.
                                pendingTeamName = schedule.teamName;
                                pendingAttendanceNotes = person.attendanceNotes;
                                pendingVolunteerHours = person.volunteerHours;

                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, dialogMessage);
                                // No request is sent here. markAttendance runs only if the user
                                // confirms in the dialog.
                                instance.showCustomDialog(DIALOG_MARK_ATTENDANCE_CONFIRMATION, bundle);
                            }

                        }

                    }
                });

                // Mirrors Not going with status 0. Other members are changed at once, and the
                // user's own row goes through DIALOG_MARK_ATTENDANCE_OVERWRITE_MAYBE when a
                // carpool, signup items or guests are involved.
                holder.maybeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (schedule.attendanceLocked) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.time_over_for_attendance));
                            showCustomDialog(DIALOG_ALT, bundle);
                            return;
                        }

                        if (person.attendance == 0) {
                            return;
                        } else if (!person.isMemberIsYou()) {

                            instance.getAttendanceController().markAttendance(schedule.scheduleId, person.isMemberIsYou() ? null : person.memberId, 0, schedule.teamName, person.attendanceNotes, person.volunteerHours);
                            return;
                        } else {

                            Resources resources = getResources();
                            boolean isCarpoolRequired = false;
                            boolean isSignupRequired = false;
                            boolean isGuestRequired = false;

                            if (schedule.pooling && !schedule.past) {
                                isCarpoolRequired = true;
                            }

                            if (schedule.signupItemsVolunteered > 0) {
                                isSignupRequired = true;
                            }

                            if (schedule.guestsCount > 0) {
                                isGuestRequired = true;
                            }

                            // If none of the three are involved, the else branch marks Maybe
                            // directly and shows no dialog.
                            if (isCarpoolRequired || isSignupRequired || isGuestRequired) {

                                StringBuilder stringBuilder = new StringBuilder();
                                if (isCarpoolRequired && isSignupRequired && isGuestRequired) {

                                    stringBuilder.append(resources.getString(R.string.your_carpool_will_cancel));
                                    stringBuilder.append(resources.getString(R.string.you_will_signout_from_signup_item));
                                    stringBuilder.append(resources.getString(R.string.your_guest_will_deleted));

                                } else if (isCarpoolRequired && isSignupRequired) {

                                    stringBuilder.append(resources.getString(R.string.your_carpool_will_cancel));
                                    stringBuilder.append(resources.getString(R.string.you_will_signout_from_signup_item));
                                } else if (isSignupRequired && isGuestRequired) {
                                    stringBuilder.append(resources.getString(R.string.you_will_signout_from_signup_item));
                                    stringBuilder.append(resources.getString(R.string.your_guest_will_deleted));
                                } else if (isCarpoolRequired && isGuestRequired) {
                                    stringBuilder.append(resources.getString(R.string.your_carpool_will_cancel));
                                    stringBuilder.append(resources.getString(R.string.your_guest_will_deleted));
                                } else if (isCarpoolRequired) {
                                    stringBuilder.append(resources.getString(R.string.your_carpool_will_cancel));
                                } else if (isSignupRequired) {
                                    stringBuilder.append(resources.getString(R.string.you_will_signout_from_signup_item));
                                } else {
                                    stringBuilder.append(resources.getString(R.string.your_guest_will_deleted));
                                }
                                stringBuilder.append(resources.getString(R.string.do_you_want_to_continue));
                                // Uses the by_selecting_maybe_x template with the same warnings
                                // built for Not going.
                                final String dialogMessage = String.format(resources.getString(R.string.by_selecting_maybe_x), stringBuilder.toString());
                                // Read back by the Yes button of
                                // DIALOG_MARK_ATTENDANCE_OVERWRITE_MAYBE, which sends status 0
                                // with a null memberId.
                                pendingTeamName = schedule.teamName;
                                pendingAttendanceNotes = person.attendanceNotes;
                                pendingVolunteerHours = person.volunteerHours;

                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, dialogMessage);
                                instance.showCustomDialog(DIALOG_MARK_ATTENDANCE_OVERWRITE_MAYBE, bundle);
                            } else {
                                instance.getAttendanceController().markAttendance(schedule.scheduleId, person.isMemberIsYou() ? null : person.memberId, 0, schedule.teamName, person.attendanceNotes, person.volunteerHours);
                                return;
                            }
                        }
                    }
                });

                // The tick marks rows that already have notes. Its visibility is set on every
                // bind, so recycled rows do not keep a stale tick.
                if (TextUtils.isEmpty(person.attendanceNotes)) {
                    holder.commentsTick.setVisibility(View.GONE);
                } else {
                    holder.commentsTick.setVisibility(View.VISIBLE);
                }
                // A row still at code 3 (did not respond) only gets a dialog asking for comments.
                // Any other status opens an editor filled with the current notes.
                holder.commentsIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (person.attendance == 3) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.please_add_comments));
                            instance.showCustomDialog(DIALOG_ALT, bundle);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                            final View dialogView = LayoutInflater.from(instance).inflate(R.layout.dialog_edit_box, null);
                            View titleContainer = dialogView.findViewById(R.id.RelativeLayout_title_container_ref);
                            UiUtils.setDialogTitle(R.string.add_comments, titleContainer);
                            builder.setView(dialogView);
                            final EditText textBox = dialogView.findViewById(R.id.EditText_box);
                            textBox.setLinksClickable(true);
                            // Turns on link detection for every kind Linkify knows, with
                            // ClickableLinkMovement so links in the box can be tapped. The box is
                            // linkified once before any text is set.
                            textBox.setAutoLinkMask(Linkify.ALL);
                            textBox.setMovementMethod(ClickableLinkMovement.getInstance());
                            Linkify.addLinks(textBox, Linkify.ALL);
                            textBox.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                                          int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                                              int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Links are found again after every edit, so URLs, numbers or
                                    // addresses typed in become clickable as they are entered.
                                    Linkify.addLinks(s, Linkify.ALL);
                                }
                            });
                            textBox.setText(person.attendanceNotes);
                            // OK trims the text and sends it with the row's current status and
                            // hours. If the trimmed text is empty, nothing is sent and the stored
                            // notes stay as they were.
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                                    UiUtils.hideKeyboard(instance, dialogView);
                                    final String comments = textBox.getText().toString().trim();
                                    if (!TextUtils.isEmpty(comments)) {
                                        getAttendanceController().markAttendance(schedule.scheduleId, person.isMemberIsYou() ? null : person.memberId, person.attendance, schedule.teamName, comments, person.volunteerHours);
                                    }
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                                    UiUtils.hideKeyboard(instance, dialogView);
                                }
                            });

                            // Stored in the shared field so that the OK and Cancel handlers,
                            // onPause and the next showCustomDialog can all dismiss it. The key
                            // listener below swallows the first press of the search key.
                            SetAttendanceByMemberForFutureEventActivity.instance.dialog = builder.create();
                            SetAttendanceByMemberForFutureEventActivity.instance.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode,
                                                     KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                                        return true;
                                    }
                                    return false;
                                }
                            });

                            SetAttendanceByMemberForFutureEventActivity.instance.dialog.setCanceledOnTouchOutside(true);
                            SetAttendanceByMemberForFutureEventActivity.instance.dialog.show();
                        }
                    }
                });

                // The volunteer hours control appears only when the schedule date, in yyyy-MM-dd
                // form, is today. On other days it is hidden and has no click listener.
                if (!DateHelper.isToday(schedule.date, "yyyy-MM-dd", instance)) {
                    holder.volunteerHoursView.setVisibility(View.GONE);
                } else {
                    holder.volunteerHoursView.setVisibility(View.VISIBLE);
                    // Zero or negative hours show only the label. Positive hours show "label : n",
                    // for example "label : 3".
                    if (person.volunteerHours <= 0) {
                        holder.volunteerHoursView.setText(R.string.volunteer_hours_short);
                    } else {
                        holder.volunteerHoursView.setText(getResources().getString(R.string.volunteer_hours_short) + " : " + person.volunteerHours);
                    }
                    holder.volunteerHoursView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                            final View dialogView = LayoutInflater.from(instance).inflate(R.layout.dialog_volunteer_hours, null);
                            View titleContainer = dialogView.findViewById(R.id.RelativeLayout_title_container_ref);
                            UiUtils.setDialogTitle(R.string.add_volunteer_hours, titleContainer);
                            builder.setView(dialogView);
                            final EditText hoursView = dialogView.findViewById(R.id.EditText_volunteer_hours);
                            // Filled with the stored hours, so the box shows "0" for someone with
                            // none recorded.
                            hoursView.setText("" + person.volunteerHours);
                            hoursView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Moving the cursor to the end is posted to run later. This
                                    // way it happens after the click has placed the cursor, rather
                                    // than being overridden by it.
                                    hoursView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hoursView.setSelection(hoursView.getText().toString().trim().length());
                                        }
                                    });
                                }
                            });
                            hoursView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        hoursView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                hoursView.setSelection(hoursView.getText().toString().trim().length());
                                            }
                                        });
                                    } else {
                                        // When focus leaves the box, the text is passed through
                                        // UiUtils.zeroPadSingleDigit and written back before the
                                        // value is read on OK.
                                        String volunteerHours = hoursView.getText().toString();
                                        volunteerHours = UiUtils.zeroPadSingleDigit(volunteerHours);
                                        hoursView.setText(volunteerHours);
                                    }
                                }
                            });

                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                                    UiUtils.hideKeyboard(instance, dialogView);
                                    // An empty box shows a toast and sends nothing. A number is
                                    // accepted only from 0 to 99: "100" or "-1" show the toast,
                                    // while "05" parses to 5 and is sent with the row's current
                                    // status and notes.
                                    final String hoursStr = hoursView.getText().toString().trim();
                                    if (TextUtils.isEmpty(hoursStr)) {
                                        ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, instance, false);
                                    } else {
                                        final int hours = Integer.parseInt(hoursStr);
                                        if (hours < 0 || hours > 99) {
                                            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, instance, false);
                                        } else {
                                            getAttendanceController().markAttendance(schedule.scheduleId, person.isMemberIsYou() ? null : person.memberId, person.attendance, schedule.teamName, person.attendanceNotes, hours);
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                                    UiUtils.hideKeyboard(instance, dialogView);
                                }
                            });

                            SetAttendanceByMemberForFutureEventActivity.instance.dialog = builder.create();
                            SetAttendanceByMemberForFutureEventActivity.instance.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode,
                                                     KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                                        return true;
                                    }
                                    return false;
                                }
                            });

                            SetAttendanceByMemberForFutureEventActivity.instance.dialog.setCanceledOnTouchOutside(true);
                            SetAttendanceByMemberForFutureEventActivity.instance.dialog.show();
                        }
                    });
                }

            }
        }

        /**
         * A null list counts as zero rows. The scroll-up check above relies on this before the
         * first fetch.
         */
        @Override
        public int getItemCount() {
            return people == null ? 0 : people.size();
        }

    }

    /**
     * Caches the row's child views once per inflated row. It reads instance.schedule while being
     * built, so a schedule must already be set.
     */
    class AttendanceViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView goingView;
        TextView notGoingView;
        TextView maybeView;
        TextView volunteerHoursView;
        ImageView photoView;
        ProgressBar progressBar;
        TextView initialsView;
        ImageView commentsTick;
        ImageView commentsIcon;

        AttendanceViewHolder(View root) {
            super(root);
            nameView = root.findViewById(R.id.TextView_set_attendance_person_name);
            volunteerHoursView = root.findViewById(R.id.TextView_volunteer_hours);
            initialsView = root.findViewById(R.id.TextView_member_name_initials);
            photoView = root.findViewById(R.id.image_view_person_image);
            commentsIcon = root.findViewById(R.id.ImageView_attendance_comments);
            commentsTick = root.findViewById(R.id.ImageView_comments_tick);
            progressBar = root.findViewById(R.id.progressBar_image_load);
            goingView = root.findViewById(R.id.TextView_going);
            notGoingView = root.findViewById(R.id.TextView_not_going);
            maybeView = root.findViewById(R.id.TextView_maybe);
            // Volunteer-only events have no Maybe choice. The button is hidden, and Not going gets
            // the right-corner background so it now closes the end of the button row.
            if (instance.schedule.volunteerOnly) {
                maybeView.setVisibility(View.GONE);
                Drawable notGoingDrawable = getResources().getDrawable(R.drawable.layer_list_right_corner_blue);
                notGoingView.setBackground(notGoingDrawable);

            }

            // The overflow icon in the shared row layout is hidden on every row of this screen.
            root.findViewById(R.id.ImageView_list_overflow).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the up arrow. Tapping it reaches onOptionsItemSelected as android.R.id.home, which
     * finishes the screen.
     */
    private void initActionBar() {
        Logger.logMessage(TAG, "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Runs the two network requests for this screen. Its activity reference is null while the
     * screen is paused, and every entry point and callback checks that reference before touching
     * the UI. Shared state such as requestInProgress, the progress indicator and networkCalls
     * lives on instance.
     */
    public class AttendanceController {

        private Activity activity;

        /**
         * Returns false with no side effects when detached. When connected returns true. When
         * offline it first resets the progress indicator, the swipe spinner and requestInProgress,
         * and shows the network-unavailable dialog, so callers only need to return.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                instance.hideProgressIndicator();
                if (instance.swipeRefreshLayout != null) {
                    instance.swipeRefreshLayout.setRefreshing(false);
                }
                instance.requestInProgress = false;
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
                instance.showCustomDialog(DIALOG_ALT, bundle);
                return false;
            } else {
                return true;
            }
        }

        /**
         * Fetches the people for schedule.scheduleId. It does nothing but hide the indicator while
         * a fetch is in flight, while detached, or while offline, so repeated refresh taps start
         * at most one request at a time.
         */
        void loadParentWithChildren() {
            Logger.logLine(TAG, "getParentWithChildren()");
            if (instance.requestInProgress) {
                instance.hideProgressIndicator();
                return;
            }
            if (activity == null) {
                instance.hideProgressIndicator();
                return;
            }
            if (!isNetworkAvailable()) {
                instance.hideProgressIndicator();
                return;
            }

            instance.showProgressIndicator();
            // Set before enqueueing and cleared in every callback path that runs with an activity,
            // including the detached cleanup. Without this reset, later refreshes would always
            // return early.
            instance.requestInProgress = true;
            final Call<ParentAttendanceResponse> call = RequestManager.getInstance().getParentAttendanceService(activity).getParentAttendance(instance.schedule.scheduleId);
            // Each call is registered in networkCalls and removed again when it returns, on both
            // the attached and the detached paths.
            instance.networkCalls.add(call);

            call.enqueue(new Callback<ParentAttendanceResponse>() {

                @Override
                public void onFailure(Call<ParentAttendanceResponse> call, Throwable t) {
                    // The service is reset after every response, successful or not, so the next
                    // call asks RequestManager for a fresh one.
                    RequestManager.getInstance().resetParentAttendanceService();

                    // Late response after the activity was detached
                    if ((instance != null) && (activity == null)) {
                        // This cleanup resets the shared flags even while the screen is paused, so
                        // a resumed screen can fetch again. The guard below then stops any UI
                        // update.
                        instance.requestInProgress = false;
                        instance.hideProgressIndicator();
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.networkCalls.remove(call);
                    }

                    // activity is detached
                    if (activity == null) {
                        return;
                    }

                    // if call is returned to current instance.
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                    if (instance.swipeRefreshLayout != null) {
                        instance.swipeRefreshLayout.setRefreshing(false);
                    }
                    Logger.logMessage(TAG, "getParentWithChildren(): ERROR Case");

                    // A cancelled call has already had its state reset above and returns without
                    // an error dialog.
                    if (call.isCanceled()) {
                        return;
                    }

                    //Show error message
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.network_error_attendance_update_failed));
                    instance.showCustomDialog(DIALOG_ALT, bundle);
                }

                @Override
                public void onResponse(Call<ParentAttendanceResponse> call, Response<ParentAttendanceResponse> httpResponse) {
                    RequestManager.getInstance().resetParentAttendanceService();

                    // Late response after the activity was detached
                    if ((instance != null) && (activity == null)) {
                        instance.requestInProgress = false;
                        instance.hideProgressIndicator();
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        instance.networkCalls.remove(call);
                    }

                    // activity is detached
                    if (activity == null) {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    Logger.logMessage(TAG, "getParentWithChildren(): Success Case");
                    // A non-2xx HTTP response goes to the else branch, which parses errorBody(). A
                    // 2xx response is then branched on the status field in its body.
                    if ((httpResponse != null) && (httpResponse.isSuccessful())) {
                        final ParentAttendanceResponse response = httpResponse.body();
                        if (response != null) {
                            switch (response.status) {
                                case 200:
                                    Logger.logMessage(TAG, "getParentWithChildren(): Success Case : 200");
                                    // Builds a fresh list each time with the players first and the
                                    // parent last. An empty or null players list still shows the
                                    // parent's row.
                                    final ArrayList<Person> people = new ArrayList<Person>();
                                    if (response.players != null && !response.players.isEmpty()) {
                                        for (Person person : response.players) {
                                            people.add(person);
                                        }
                                    }
                                    if (response.parent != null) {
                                        // The parent's id is overwritten with the stored member id
                                        // of the signed-in user before the row is added.
                                        response.parent.id = PreferenceStore.getUserMemberId();
                                        people.add(response.parent);
                                    }
                                    // Later fetches reuse the adapter and refresh the whole list.
                                    // The first successful fetch creates the adapter and attaches
                                    // it.
                                    if (instance.adapter != null) {
                                        instance.adapter.setPeople(people);
                                        instance.adapter.notifyDataSetChanged();
                                    } else {
                                        instance.adapter = instance.new AttendanceAdapter(people);
                                        instance.recyclerView.setAdapter(instance.adapter);
                                    }
                                    instance.hideProgressIndicator();
                                    if (instance.swipeRefreshLayout != null) {
                                        instance.swipeRefreshLayout.setRefreshing(false);
                                    }
                                    break;
                                // A 2xx reply whose status is not 200 hides the progress and shows
                                // the server's error message when one is present. If none is
                                // present, it shows nothing.
                                default:
                                    Logger.logMessage(TAG, "getParentWithChildren(): Success Case: error case");
                                    instance.hideProgressIndicator();
                                    if (instance.swipeRefreshLayout != null) {
                                        instance.swipeRefreshLayout.setRefreshing(false);
                                    }
                                    if (response.error != null) {
                                        Logger.logMessage(TAG, "code = " + response.error.code);
                                        Logger.logMessage(TAG, "msg = " + response.error.msg);
                                        showMessageText(response.error.msg);
                                    }
                                    break;

                            }
                        } else {
                            instance.hideProgressIndicator();
                            if (instance.swipeRefreshLayout != null) {
                                instance.swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    } else {
                        instance.hideProgressIndicator();
                        if (instance.swipeRefreshLayout != null) {
                            instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        if ((httpResponse != null)) {
                            Logger.logMessage(TAG, "getParentWithChildren(): Un-success Case: " + httpResponse.message());
                            // A parsed error body with a message shows that message. Otherwise the
                            // generic attendance-update failure text is shown.
                            final CommonResponse response = ResponseParser.parseCommonResponse(httpResponse.errorBody());
                            if ((response != null && response.error != null)) {
                                Logger.logMessage(TAG, "code = " + response.error.code);
                                Logger.logMessage(TAG, "msg = " + response.error.msg);
                                showMessageText(response.error.msg);
                            } else { // an error occurred
                                showMessageRes(R.string.network_error_attendance_update_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "getParentWithChildren(): Un-success Case");
                            showMessageRes(R.string.network_error_attendance_update_failed);
                        }
                    }
                }
            });
        }

        /**
         * Sends one attendance change. attend is 1, 2 or 0 from the buttons, or the row's current
         * code when only notes or hours change. It returns without a request when detached, when
         * scheduleId is empty, or when offline. This request does not use requestInProgress, so it
         * can run alongside a list fetch.
         */
        void markAttendance(final String scheduleId, final String memberId, final int attend, final String teamName, final String comments, final int hours) {
            Logger.logLine(TAG, "markAttend()");
            if (activity == null) {
                return;
            } else if (TextUtils.isEmpty(scheduleId)) {
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }

            instance.showProgressIndicator();

            RequestManager.AttendApi attendingService = RequestManager.getInstance().getMarkScheduleAttendanceService(activity);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("scheduleId", scheduleId);
            // Numbers are sent as strings: attend 2 becomes "2", and 5 hours becomes "5".
            params.put("attend", "" + attend);
            params.put("notes", comments);
            params.put("volunteerHours", "" + hours);
            // The user's own row passes a null memberId, so its request carries no memberId. Every
            // other row sends its member's id.
            if (!TextUtils.isEmpty(memberId)) {
                params.put("memberId", memberId);
            }
            // The map passes through UiUtils.removeNullValues before the call, because notes can
            // be null for a person without any.
            final Call<CommonResponse> call = attendingService.attend(UiUtils.removeNullValues(params));
            instance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call,
                                      Throwable t) {
                    RequestManager.getInstance().resetMarkScheduleAttendanceService();

                    // Late response after the activity was detached
                    if ((instance != null) && (activity == null)) {
                        // Only the progress indicator and networkCalls are reset here. The failure
                        // dialog is shown only when the screen is attached and the call was not
                        // cancelled.
                        instance.hideProgressIndicator();
                        instance.networkCalls.remove(call);
                    }

                    // activity is detached
                    if (activity == null) {
                        return;
                    }
                    // if call is returned to current instance.
                    instance.networkCalls.remove(call);
                    instance.hideProgressIndicator();
                    Logger.logMessage(TAG, "markAttend(): ERROR Case");
                    //Show error message
                    if (call.isCanceled()) {
                        return;
                    }
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.network_error_going_update_failed));
                    instance.showCustomDialog(DIALOG_ALT, bundle);
                }

                @Override
                public void onResponse(Call<CommonResponse> call,
                                       Response<CommonResponse> httpResponse) {
                    RequestManager.getInstance().resetMarkScheduleAttendanceService();
                    // Late response after the activity was detached
                    if ((instance != null) && (activity == null)) {
                        instance.hideProgressIndicator();
                        instance.networkCalls.remove(call);
                    }

                    // activity is detached
                    if (activity == null) {
                        return;
                    }
                    // if call is returned to current instance.
                    instance.networkCalls.remove(call);
                    Logger.logMessage(TAG, "markAttend(): Success Case");

                    if ((httpResponse != null) && (httpResponse.isSuccessful())) {
                        final CommonResponse response = httpResponse.body();
                        if (response != null) {
                            switch (response.status) {
                                case 200:
                                    Logger.logMessage(TAG, "markAttend(): Success Case : 200");
                                    // Both MainApplication flags are set before the reload.
                                    // onResume reloads this screen while flagT is set.
                                    MainApplication.flagT = true;
                                    MainApplication.flagU = true;
                                    // The progress indicator shown by markAttendance is not hidden
                                    // on success. The reload hides it when it ends, or at once if
                                    // it returns early.
                                    instance.getAttendanceController().loadParentWithChildren();
                                    // After a successful change of the signed-in user's own
                                    // attendance away from Going (1), the cached schedule's
                                    // carpool, signup-item and guest state is cleared.
                                    // The next Not going or Maybe tap on the signed-in user's row
                                    // then skips the confirmation dialog, which warned that these
                                    // would be dropped.
                                    if (attend != 1 && TextUtils.isEmpty(memberId)) {
                                        schedule.pooling = false;
                                        schedule.signupItemsVolunteered = 0;
                                        schedule.guestsCount = 0;
                                    }
                                    // Logged only after the server returns 200, with the status
                                    // code that was sent and the team name.
                                    AnalyticsEvents.logGoingClick(activity, attend, teamName);
                                    break;
                                default:
                                    Logger.logMessage(TAG, "markAttend(): Success Case: error case");
                                    // Unlike a success, a non-200 status hides the progress
                                    // indicator here, because no reload follows.
                                    instance.hideProgressIndicator();
                                    if (response.error != null) {
                                        Logger.logMessage(TAG, "code = " + response.error.code);
                                        Logger.logMessage(TAG, "msg = " + response.error.msg);
                                        showMessageText(response.error.msg);
                                    }
                                    break;

                            }
                        } else {
                            instance.hideProgressIndicator();
                        }
                    } else {
                        instance.hideProgressIndicator();
                        if ((httpResponse != null)) {
                            Logger.logMessage(TAG, "markAttend(): Un-success Case: " + httpResponse.message());
                            final CommonResponse response = ResponseParser.parseCommonResponse(httpResponse.errorBody());
                            if ((response != null && response.error != null)) {
                                Logger.logMessage(TAG, "code = " + response.error.code);
                                Logger.logMessage(TAG, "msg = " + response.error.msg);
                                showMessageText(response.error.msg);
                            } else { // an error occurred
                                showMessageRes(R.string.network_error_going_update_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "markAttend(): Un-success Case");
                            showMessageRes(R.string.network_error_going_update_failed);
                        }
                    }
                }
            });
        }

        /**
         * Passing null detaches the controller. Pending callbacks then take their detached paths,
         * and new requests are refused until an activity is set again.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

    }

    /**
     * Creates one controller per activity on first use. The adapter's listeners, the dialogs and
     * the lifecycle methods all share it.
     */
    final AttendanceController getAttendanceController() {
        if (attendanceController == null)
            attendanceController = new AttendanceController();
        return attendanceController;
    }

    /**
     * Builds and shows an AlertDialog titled and worded from the bundle, with buttons chosen by
     * type. An unknown type gets no buttons and can only be closed by touching outside it.
     */
    final void showCustomDialog(int type, Bundle bundle) {

        // Needs a bundle holding both keys. Otherwise it only logs and leaves any current dialog
        // open.
        if (bundle != null && bundle.containsKey(DIALOG_TITLE) && bundle.containsKey(DIALOG_MESSAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });
            builder.setTitle(bundle.getString(DIALOG_TITLE));
            builder.setMessage(bundle.getString(DIALOG_MESSAGE));
            switch (type) {
                case DIALOG_ALT:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                        }
                    });
                    break;

                // Yes sends Not going for the signed-in user, using the values saved in the
                // pending fields when the confirmation was built.
                case DIALOG_MARK_ATTENDANCE_CONFIRMATION:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                            getAttendanceController().markAttendance(schedule.scheduleId, null, 2, pendingTeamName, pendingAttendanceNotes, pendingVolunteerHours);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                        }
                    });

                    break;
                // Yes sends Maybe for the signed-in user, with the same saved team name, notes and
                // hours.
                case DIALOG_MARK_ATTENDANCE_OVERWRITE_MAYBE:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                            getAttendanceController().markAttendance(schedule.scheduleId, null, 0, pendingTeamName, pendingAttendanceNotes, pendingVolunteerHours);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                        }
                    });

                    break;
                // The sign-up button dismisses this dialog first. It then opens the signup items
                // screen only if LicenceManager allows teamEventSignupItems for the schedule's
                // team.
                case DIALOG_MARK_ATTENDANCE_NEED_SIGNUP:
                    builder.setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                            if (!LicenceManager.checkFeatureAvailable(instance, "teamEventSignupItems", schedule.teamId)) {
                                return;
                            }
                            ((MainApplication) instance.getApplication()).setItemCount(instance.schedule.privilege);
                            Intent intent = new Intent(instance, RegisterSignupItemsActivity.class);
                            // The signup screen is asked to show its popup whenever the schedule's
                            // own attendance is not 1.
                            intent.putExtra("RegisterSignupItemsActivity#IS_SHOW_POPUP_BEFORE_SIGNUP", (instance.schedule.attendance != 1));
                            intent.putExtra("RegisterSignupItemsActivity#PRIVILEGE", instance.schedule.privilege);
                            intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SCHEDULE_ID", instance.schedule.scheduleId);
                            intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", instance.schedule.teamId);
                            intent.putExtra("RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT", instance.schedule.signupItemsCount);
                            // A null invitees list is sent as an empty list, so the extra is
                            // always present.
                            ArrayList<String> membersList = instance.schedule.invitees != null ? instance.schedule.invitees : new ArrayList<String>();
                            intent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SELECTED_IDS", membersList);
                            // Start and end times are sent only for schedules without a custom
                            // start.
                            if (!instance.schedule.customStart) {
                                intent.putExtra("RegisterSignupItemsActivity#START_TIME", instance.schedule.startTime);
                                intent.putExtra("RegisterSignupItemsActivity#END_TIME", instance.schedule.endTime);
                            }
                            instance.startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This handler checks the field for null before dismissing, unlike the
                            // other handlers.
                            if (SetAttendanceByMemberForFutureEventActivity.this.dialog != null) {
                                SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
                            }
                        }
                    });

                    break;

                default:
                    break;
            }
            // Closes any dialog already showing before the field is overwritten. The field holds
            // one dialog, so the old one could not be dismissed later.
            if (SetAttendanceByMemberForFutureEventActivity.this.dialog != null) {
                SetAttendanceByMemberForFutureEventActivity.this.dialog.dismiss();
            }
            SetAttendanceByMemberForFutureEventActivity.this.dialog = builder.create();
            SetAttendanceByMemberForFutureEventActivity.this.dialog.setCanceledOnTouchOutside(true);
            SetAttendanceByMemberForFutureEventActivity.this.dialog.show();
        } else
            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
    }
}
