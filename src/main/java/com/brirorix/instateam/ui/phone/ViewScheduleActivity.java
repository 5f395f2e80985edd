package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.location.LocationHandler;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.util.LicenceManager;
import java.util.List;
import android.Manifest;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.PersonRecord;
import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.util.FileSystemHelper;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import okhttp3.ResponseBody;
import retrofit2.Response;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.model.RefreshmentVolunteer;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.ShareUtil;
import java.io.File;
import java.text.ParseException;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import com.brirorix.instateam.model.SponsoredOffersResponse;
import com.brirorix.instateam.model.Team;
import java.lang.ref.WeakReference;
import java.util.Collections;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import retrofit2.Call;
import retrofit2.Callback;
import com.brirorix.instateam.model.ErrorResponse;
import com.brirorix.instateam.model.UserLocationResponse;
import com.brirorix.instateam.util.RequestUtils;
import java.util.HashMap;
import com.brirorix.instateam.model.ScheduleDetailsResponse;

/**
 * Screen for one schedule. Attendance is coded as 1 for going, 0 for maybe and 2 for not going,
 * matching the values passed to markAttend and the IS_GOING checks.
 * Shows a single schedule and builds the calendar entry and the recipient lists for messages and
 * SMS from it.
 * Shows one event: a header row with the event's details and actions, section headers, the member
 * roster, and extra rows with sponsor offers.
 * Detail screen for one schedule. Its network actions run through ScheduleActions, and every
 * callback checks whether the screen is still attached before it touches the UI.
 */
public class ViewScheduleActivity extends BaseActivity {

    /**
     * The adapter and helper calls use this static reference as their Context.
     * Read by the cancel callbacks to tell whether a screen instance still exists.
     * Read by the callbacks. Non-null together with a null ScheduleActions.activity marks a screen
     * that still exists but is detached, so only state and cache bookkeeping is done.
     */
    static ViewScheduleActivity instance;

    private static final String TAG = "ViewScheduleActivity";

    private static final String START_TIME_KEY = "startTime";
    private static final String END_TIME_KEY = "endTime";
    private static final String DATE_IN_STRING_KEY = "dateInString";
    private static final String EVENT_TITLE_KEY = "title";
    private static final String EVENT_DESCRIPTION_KEY = "description";
    private static final String EVENT_LOCATION_KEY = "location";

    private CustomHandler handler;
    private LocationHandler activityHelper;
    private LocationObserver observer;
    private ScheduleActions presenter;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions , pictureImageOptions,attachmentOptions;

    // adapter that holds the data to be displayed
    private ScheduleAdapter adapter;
    private CountDownTimer countDownTimer;

    PersonWrapper personWrapper;
    ArrayList<String> names;
    Schedule schedule;
    Person person;

    private String scheduleId;
    private boolean hasLoaded;

    /**
     * True while a cancel request is pending.
     * Lets only one location check or check-in run at a time. Every exit path must clear it, or
     * both actions stay locked until the screen is rebuilt.
     */
    private boolean busy;
    private boolean hasMore;
    private boolean checkInPending;
    private int guestCount;

    private CustomRecyclerView recyclerView;
    private ImageView editButton;
    private GeneralSwipeRefreshLayout swipeRefresh;
    private NpaLinearLayoutManager layoutManager;
    private EditText searchEdit;
    AlertDialog alertDialog;

    private boolean hasSignupChanged = false;
    private int signupItemCount = 0;

    // One row of the schedule list: a header text, a member, the schedule itself or sponsor offers.
    // Row model. Each constructor fills only one payload (text, person, schedule or sponsor
    // offers) and leaves the other fields null.
    // ================================================================================================
    // MISC
    // ================================================================================================
    // Each constructor makes one kind of row and leaves the other fields at their defaults.
    // actionType and selectedPosition start at -1.
    // One list row. Each constructor fills exactly one of person, text, schedule or sponsorOffers,
    // and which one is set determines the kind of row.
    // One entry of the schedule list. Each constructor fills one payload (text, person, sponsor
    // offers or schedule) and leaves the others null, so code that binds a row must null-check the
    // field that row uses.
    // One row of the list. Each constructor sets a single payload. actionType and selectedPosition
    // stay -1 unless the section-linking pass in the handler sets them.
    private class ListItem {

        String text;
        Person person;
        boolean highlighted;
        Schedule schedule;
        ArrayList<SponsorOffer> sponsorOffers;

        /**
         * Both stay at -1 until a row's action or position is set.
         * -1 means no action type or selection has been assigned yet.
         * -1 marks "not set" for both actionType and selectedPosition until something assigns
         * them.
         */
        int actionType = -1;
        int selectedPosition = -1;

        ListItem(Schedule schedule){
            this.schedule = schedule;
        }

        ListItem(Person person){
            this.person = person;
        }

        ListItem(String text){
            this.text = text;
        }

        /**
         * Only text rows can be created highlighted. Every other constructor leaves highlighted
         * false.
         */
        ListItem(String text, boolean highlighted){
            this.highlighted = highlighted;
            this.text = text;
        }

        ListItem(ArrayList<SponsorOffer> sponsorOffers){
            this.sponsorOffers = sponsorOffers;
        }
    }

    private void bindViews()
    {
        Logger.logLine(TAG, "bindViews()");

        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView = findViewById(R.id.recycler_view_schedule_list);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                if (schedule != null) {
                    // The two flags exclude each other through isMatchType: match schedules check
                    // privilege 32768, all others check 256.
                    boolean hasMatchPrivilege = schedule.isMatchType(instance) && Person.hasPrivilege(schedule.privilege, 32768);
                    boolean hasSignUpPrivilege = !schedule.isMatchType(instance) && Person.hasPrivilege(schedule.privilege, 256);

                    // The loading indicator flashes only when scrolling comes to rest and the user
                    // holds the privilege for this schedule type.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && (hasMatchPrivilege || hasSignUpPrivilege))
                        flashLoadingIndicator();
                }
            }
        });

        swipeRefresh = findViewById(R.id.swipe_refresh_layout_view_event);
        swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener()
        {
            @Override
            public boolean canScrollUp() {
                int itemCount = adapter != null ? adapter.getItemCount() : 0;
                // Returns whether the list can still scroll up, so the swipe-to-refresh gesture
                // starts only at the very top. That means the first row is fully visible and its
                // top is not pushed down.
                return (itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) ||
                        (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) ||
                        (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage(TAG, "onRefresh()");
                getPresenter().loadViewSchedule(false);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accent_color);

        editButton = findViewById(R.id.ImageView_floating_edit_event);
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Schedules marked read-only only get an explanation dialog and never open the
                // editor.
                if(schedule.readOnly)
                {
                    Bundle bundle = new Bundle(2);
                    bundle.putString("ViewScheduleActivity#DIALOG_TITLE",getResources().getString(R.string.app_name));
                    bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE",getResources().getString(R.string.cannot_edited_imported_from_external_source));
                    instance.showCustomDialog(1,bundle);
                }
                else
                {
                    Intent intent = new Intent(ViewScheduleActivity.this, CreateScheduleActivity.class);
                    intent.putExtra("CreateScheduleActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
                    intent.putExtra("CreateScheduleActivity#STRING_EXTRA_ADMIN_TEAM_ID", schedule.teamId);
                    intent.putExtra("CreateScheduleActivity#STRING_EXTRA_ADMIN_TEAM_NAME", schedule.teamName);
                    intent.putExtra("CreateScheduleActivity#STRING_EXTRA_SCHEDULE_DATE", schedule.date);
                    intent.putExtra("CreateScheduleActivity#BOOLEAN_EXTRA_IS_EDIT_MODE", true);
                    intent.putExtra("CreateScheduleActivity#BOOLEAN_EXTRA_IS_MATCH_TYPE", schedule.isMatchType(instance));
                    intent.putExtra("CreateScheduleActivity#SIGNUP_ITEM_COUNT", signupItemCount);

                    // Request code 1 opens the editor in edit mode, seeded with this schedule and
                    // the current sign-up item count.
                    startActivityForResult(intent, 1);
                }
            }
        });

        final ImageView resetFilterButton = findViewById(R.id.ImageView_reset_filter_view_event);

        searchEdit = findViewById(R.id.EditText_search_member_view_event);
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                String text = s.toString().trim();

                // Input is trimmed, so whitespace alone counts as empty. The whole schedule then
                // goes back to the handler as message 0 instead of being filtered.
                if (TextUtils.isEmpty(text)) {
                    resetFilterButton.setVisibility(View.GONE);

                    if (schedule != null && handler != null)
                        handler.sendMessage(handler.obtainMessage(0, schedule));
                } else {
                    resetFilterButton.setVisibility(View.VISIBLE);

                    if (adapter != null)
                        adapter.filter(text);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int keyId, KeyEvent event) {

                // Soft keyboards often send a null event, and an unspecified action can also mean
                // the Enter key. Every such case hides the keyboard and consumes the action.
                if (keyId == EditorInfo.IME_ACTION_SEARCH
                        || keyId == EditorInfo.IME_ACTION_DONE
                        || keyId == EditorInfo.IME_ACTION_UNSPECIFIED
                        || event == null
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    UiUtils.hideKeyboardAndRestore(instance , searchEdit);
                    return true;
                }
                return false;
            }
        });

        resetFilterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Clearing the text also fires the watcher above with an empty string.
                searchEdit.setText(null);

                if (schedule != null && handler != null)
                    handler.sendMessage(handler.obtainMessage(0, schedule));
            }
        });

        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                UiUtils.hideKeyboardAndRestore(instance , searchEdit);
                // Returning false lets the touch go on to the list after the keyboard is hidden,
                // so scrolling and taps still work.
                return false;
            }
        });

        // Hides the keyboard once binding is done, even before any touch on the list.
        UiUtils.hideKeyboardAndRestore(instance, searchEdit);
    }

    /**
     * Builds the list as header and members blocks, in this order: organizers, members, parents,
     * others. Each header reads as the singular or plural title plus the count; for example, three
     * players in a "Sport" team give the players string followed by " (3)".
     */
    private ArrayList<ListItem> buildFilteredList(ArrayList<ListItem> categorizedOrganizerList,
                                                  ArrayList<ListItem> categorizedMemberList,
                                                  ArrayList<ListItem> categorizedParentList,
                                                  ArrayList<ListItem> categorizedOthersList)
    {
        Logger.logLine(TAG, "addTitleInFilteredList()");

        // Returns null without a schedule, and an empty list when every group is null or empty.
        if (schedule == null)
            return null;

        Resources resources = getResources();
        ArrayList<ListItem> filteredList = new ArrayList<ListItem>();

        if (categorizedOrganizerList != null && !categorizedOrganizerList.isEmpty()) {

            String title;

            // The team category is compared case-insensitively. "Sport" and "School" get their own
            // titles, and anything else, or no category, uses the organizer and member wording.
            if(!TextUtils.isEmpty(schedule.teamCategory)) {

                if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {

                    title = categorizedOrganizerList.size() == 1 ? resources.getString(R.string.coach) : resources.getString(R.string.coaches);
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {

                    title = categorizedOrganizerList.size() == 1 ? resources.getString(R.string.teacher) : resources.getString(R.string.teachers);
                } else {

                    title = categorizedOrganizerList.size() == 1 ? resources.getString(R.string.organizer) : resources.getString(R.string.organizers);
                }
            } else {

                title = categorizedOrganizerList.size() == 1 ? resources.getString(R.string.organizer) : resources.getString(R.string.organizers);
            }

            int size = categorizedOrganizerList.size();
            title = title + " (" + size + ")";

            filteredList.add(new ListItem(title));
            filteredList.addAll(categorizedOrganizerList);
        }

        if (categorizedMemberList != null && !categorizedMemberList.isEmpty()) {

            String title;

            if(!TextUtils.isEmpty(schedule.teamCategory)) {

                if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {

                    title = categorizedMemberList.size() == 1 ? resources.getString(R.string.player) : resources.getString(R.string.players);
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {

                    title = categorizedMemberList.size() == 1 ? resources.getString(R.string.student) : resources.getString(R.string.students);
                } else {

                    title = categorizedMemberList.size() == 1 ? resources.getString(R.string.member) : resources.getString(R.string.members);
                }
            } else {

                title = categorizedMemberList.size() == 1 ? resources.getString(R.string.member) : resources.getString(R.string.members);
            }

            int size = categorizedMemberList.size();
            title = title + " (" + size + ")";

            filteredList.add(new ListItem(title));
            filteredList.addAll(categorizedMemberList);
        }

        // Parents are left out entirely once the schedule is past.
        if (!schedule.past && categorizedParentList != null && !categorizedParentList.isEmpty()) {

            String title  = categorizedParentList.size() == 1 ? resources.getString(R.string.parent) : resources.getString(R.string.parents);
            int size = categorizedParentList.size();
            title = title + " (" + size + ")";

            filteredList.add(new ListItem(title));
            filteredList.addAll(categorizedParentList);
        }

        if (categorizedOthersList != null && !categorizedOthersList.isEmpty()) {

            String title  = categorizedOthersList.size() == 1 ? resources.getString(R.string.other) : resources.getString(R.string.others);
            int size = categorizedOthersList.size();
            title = title + " (" + size + ")";

            filteredList.add(new ListItem(title));
            filteredList.addAll(categorizedOthersList);
        }

        return filteredList;
    }

    private void addToCalendar(Bundle bundle)
    {
        Logger.logLine(TAG, "addToCalendar()");

        String dateInString = bundle.getString(DATE_IN_STRING_KEY);
        String startTime = bundle.getString(START_TIME_KEY);
        String endTime = bundle.getString(END_TIME_KEY);
        String title = bundle.getString(EVENT_TITLE_KEY);
        String description = bundle.getString(EVENT_DESCRIPTION_KEY);
        String location = bundle.getString(EVENT_LOCATION_KEY);

        Resources resources = getResources();

        try {

            Intent intent = new Intent(Intent.ACTION_EDIT);

            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("allDay", false);

            if (title != null)
                intent.putExtra("title", title);

            if (dateInString != null) {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date date = sdf.parse(dateInString);

                if (startTime != null) {

                    // Start and end times are minutes after midnight: 570 gives hour 570 / 60 = 9
                    // and minute 570 % 60 = 30, so 9:30 on the parsed date. The date parses to
                    // midnight, so seconds and milliseconds stay zero.
                    int minutes = UiUtils.parseIntSafe(startTime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
                    calendar.set(Calendar.MINUTE, minutes % 60);

                    intent.putExtra("beginTime", calendar.getTimeInMillis());
                }

                if (endTime != null) {

                    int minutes = UiUtils.parseIntSafe(endTime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
                    calendar.set(Calendar.MINUTE, minutes % 60);

                    intent.putExtra("endTime", calendar.getTimeInMillis());
                }

                // An event is all-day only when a date is given and both times are missing. With
                // no date, no begin or end time is set and allDay stays false.
                if (startTime == null && endTime == null)
                    intent.putExtra("allDay", true);
            }

            if (!TextUtils.isEmpty(description))
                intent.putExtra("description", description);

            if (!TextUtils.isEmpty(location))
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);

            startActivity(Intent.createChooser(intent, resources.getString(R.string.title_calendar_event)));

        } catch (Exception e) {

            Bundle locBundle = new Bundle(2);
            locBundle.putString("ViewScheduleActivity#DIALOG_TITLE",resources.getString(R.string.app_name));
            locBundle.putString("ViewScheduleActivity#DIALOG_MESSAGE",resources.getString(R.string.error_loading_calendar));

            showCustomDialog(1, locBundle);
        }
    }

    /**
     * Asks before blocking. Only the positive button calls the presenter, with true for the given
     * member id and name.
     */
    final void showBlockDialog(final String personId, final String personName) {

        showAlertDialog(createAlertDialogBuilder()

                .setTitle(R.string.block_messaging)

                .setMessage(R.string.block_member_messaging_text)

                .setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();

                        getPresenter().blockMemberMessaging(true, personId, personName);
                    }
                })

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                }));
    }

    private void checkGpsForEventCheckIn()
    {
        Logger.logMessage(TAG, "checkGpsForEventCheckIn()");

        // Does nothing once the activity is finishing or no instance is set.
        if (instance != null && !isFinishing())
        {
            if (!UiUtils.hasGps(instance))
                ToastUtils.showToast(R.string.gps_feature_not_supported, instance, false);
            else
            {
                // Marks a check-in as waiting on the location updates requested next. Devices
                // without GPS only get a toast and never set the flag.
                checkInPending = true;
                requestLocationUpdates();
            }
        }
    }

    /**
     * Resolves the shared loader once and keeps it in this activity.
     */
    final ImageLoader getImageLoader()
    {
        if (imageLoader == null)
            imageLoader = ImageLoader.getInstance();

        return imageLoader;
    }

    // Lazily builds the image options for profile pictures, pictures or attachments.
    final DisplayImageOptions getDisplayOptions(boolean isProfilePlace, boolean isPicturePlace,boolean isAttachment)
    {
        if(isProfilePlace)
        {
            if (imageOptions == null)
            {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                // Only profile pictures get this extra display setting, with a light gray color
                // and width 1.0.
                builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f));

                imageOptions = builder.build();
            }
            return imageOptions;
        }
        else if(isPicturePlace)
        {
            if(pictureImageOptions == null)
            {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

                builder.showImageOnLoading(R.drawable.ic_action_picture);
                builder.showImageForEmptyUri(R.drawable.ic_action_picture);
                builder.showImageOnFail(R.drawable.ic_action_picture);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);

                pictureImageOptions = builder.build();
            }
            return  pictureImageOptions;
        }
        else if(isAttachment)
        {
            if(attachmentOptions == null)
            {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

                builder.showImageOnLoading(R.drawable.ic_load_img);
                builder.showImageForEmptyUri(R.drawable.ic_load_img);
                builder.showImageOnFail(R.drawable.ic_load_img);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);

                attachmentOptions = builder.build();
            }

            return  attachmentOptions;
        }
        else
            return null;
    }

    /**
     * Created on first use, so every caller in this activity shares one presenter.
     */
    final ScheduleActions getPresenter()
    {
        if (presenter == null)
            presenter = new ScheduleActions();

        return presenter;
    }

    /**
     * Returns the actions for one member's row, or null for a null person. The actions are added
     * in a fixed order and "view image" always comes last.
     */
    private ArrayList<String> getMemberActions(Person person) {

        if (person == null)
            return null;

        Resources resources = getResources();
        ArrayList<String> actions = new ArrayList<String>();

        // On a schedule that is not past, your own entry offers only adding a guest and skips
        // everything below.
        if (person.isMemberIsYou() && !schedule.past) {
            actions.add(resources.getString(R.string.add_guest));
            return actions;
        }

        // Messaging actions need a member id and either a registered member or privilege 4096. A
        // blocked member gets only the unblock entry.
        if (!TextUtils.isEmpty(person.id) && (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096)))
        {
            if (person.blocked)
                actions.add(resources.getString(R.string.unblock_messaging));
            else {
                actions.add(resources.getString(R.string.send_msg));
                actions.add(resources.getString(R.string.block_messaging));
            }
        }

        boolean hasMatchPrivilege = schedule.isMatchType(instance) && Person.hasPrivilege(schedule.privilege, 32768);
        boolean hasSignUpPrivilege = !schedule.isMatchType(instance) && Person.hasPrivilege(schedule.privilege, 256);

        // Adding a guest needs the same type-dependent privilege as the scroll indicator, and only
        // on a schedule that is not past.
        if (!schedule.past && (hasMatchPrivilege || hasSignUpPrivilege))
            actions.add(resources.getString(R.string.add_guest));

        // Calling needs at least one phone number; text messages also need privilege 8192.
        if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
            actions.add(resources.getString(R.string.call_member));
            if (Person.hasPrivilege(schedule.privilege, 8192))
                actions.add(resources.getString(R.string.send_sms));
        }

        // The guardian call appears when either emergency number is set.
        if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber))
            actions.add(resources.getString(R.string.call_guardian));

        actions.add(resources.getString(R.string.view_image));

        return actions;
    }
    /**
     * Bundle keys for the title and message handed to showCustomDialog.
     */
    private static final String STRING_DIALOG_TITLE = "ViewScheduleActivity#DIALOG_TITLE";
    private static final String STRING_DIALOG_MESSAGE = "ViewScheduleActivity#DIALOG_MESSAGE";
    /**
     * Dialog ids passed to showCustomDialog to tell the confirmation dialogs apart.
     */
    private static final int DIALOG_CONFIRM_NOT_GOING = 87;
    private static final int DIALOG_CONFIRM_MAYBE = 112;
    private static final int REQUEST_CODE_CARPOOL = 1;
    private static final int REQUEST_CODE_TRANSPORTATION = 1;
    private static final int DIALOG_LOCKED_EVENT_FEATURE_BLOCKED = 1;
    private static final int DIALOG_NEED_SIGN_UP_ATTENDANCE = 86;

    ArrayList<String> pendingItems;
    AlertDialog dialog;

    /* ActionBar Functions */

    /**
     * Initializes all action bar items
     */
    private void setupActionBar() {
        Logger.logMessage(TAG, "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returns true as soon as either the GPS or the network provider is enabled. Other providers
     * are ignored, and if neither provider exists the result is false.
     */
    private boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabled = false;
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) || provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                locationEnabled = locationManager.isProviderEnabled(provider);
                if (locationEnabled) {
                    break;
                }
            }
        }
        return locationEnabled;
    }

    /**
     * Opens the carpool list, or starts a location check if the server has no address for the
     * user. The guards run in order: licence, then locked attendance, then volunteer-only. Each
     * guard stops the launch, and the last two also show a dialog.
     */
    private void launchCarpoolScreen() {
        Logger.logLine(TAG, "launchCarpoolScreen() ");
        if (!LicenceManager.checkFeatureAvailable(instance, "teamEventCarpool", schedule.teamId)) {
            return;
        }

        // Locked events block carpooling unless the user holds privilege bit 8192 or is already
        // marked going (attendance 1).
        if (schedule.attendanceLocked && !Person.hasPrivilege(schedule.privilege, 8192) && schedule.attendance != 1) {
            Bundle arguments = new Bundle(2);
            arguments.putString(STRING_DIALOG_TITLE, getResources().getString(R.string.app_name));
            arguments.putString(STRING_DIALOG_MESSAGE, getResources().getString(R.string.event_locked_feature_blocked_msg));
            showCustomDialog(DIALOG_LOCKED_EVENT_FEATURE_BLOCKED, arguments);
            return;
        }

        // Volunteer-only events need a sign-up first. The same exemptions apply as for locked
        // events.
        if (schedule.volunteerOnly && !Person.hasPrivilege(schedule.privilege, 8192) && schedule.attendance != 1) {
            Bundle arguments = new Bundle(2);
            arguments.putString(STRING_DIALOG_TITLE, getResources().getString(R.string.app_name));
            arguments.putString(STRING_DIALOG_MESSAGE, getResources().getString(R.string.need_signup_message));
            showCustomDialog(DIALOG_NEED_SIGN_UP_ATTENDANCE, arguments);
            return;
        }

        // Without a stored address the carpool list cannot be shown, so the presenter checks the
        // user's location instead.
        if (PreferenceStore.isUserAddressFoundOnServer()) {
            Logger.logMessage(TAG, "Carpool Address found: Show carpool list");
            Intent intent = new Intent(this, CarPoolListActivity.class);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_NAME", schedule.teamName);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
            intent.putExtra("CarPoolListActivity#PRIVILEGE", schedule.privilege);
            intent.putExtra("CarPoolListActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
            intent.putExtra("CarPoolListActivity#IS_GOING", schedule.attendance == 1);
            // Admins, or holders of privilege bit 8192, get the privileged view even if they are
            // not going.
            intent.putExtra("CarPoolListActivity#HAS_PRIVILEGE", schedule.admin || Person.hasPrivilege(schedule.privilege, 8192));
            startActivityForResult(intent, REQUEST_CODE_CARPOOL);
        } else {
            Logger.logMessage(TAG, "Carpool Address Not found: check user location");
            getPresenter().checkUserLocation(schedule);
        }
    }

    /**
     * Opens score editing for the given schedule, not the field. The score extras are sent only
     * when a score exists, so a new score opens with just the match details.
     */
    private void launchScoreEditScreen(Schedule schedule) {
        Logger.logLine(TAG, "launchScoreEditScreen()");
        Intent intent = new Intent(this, EditMatchScoresActivity.class);
        if (schedule.score != null) {
            intent.putExtra("EditMatchScoresActivity#MATCH_NOTES", schedule.score.notes);
            intent.putExtra("EditMatchScoresActivity#POINTS_LOST", schedule.score.pointsLost);
            intent.putExtra("EditMatchScoresActivity#POINTS_SCORED", schedule.score.pointsScored);
            intent.putExtra("EditMatchScoresActivity#GAME_RESULT", schedule.score.gameResult);
            intent.putExtra("EditMatchScoresActivity#SCORE_ID", schedule.score.scoreId);
            // Only the first attachment is passed on. A null or empty list sends no image extra.
            if (schedule.score.attachments != null && !schedule.score.attachments.isEmpty()) {
                intent.putExtra("EditMatchScoresActivity#ATTACHED_IMAGE_URL", schedule.score.attachments.get(0));
            }
            intent.putExtra("EditMatchScoresActivity#OVERTIME", schedule.score.overtime);
        }
        intent.putExtra("EditMatchScoresActivity#HOME_TEAM_NAME", schedule.teamName);
        intent.putExtra("EditMatchScoresActivity#MATCH_DATE", schedule.date);
        intent.putExtra("EditMatchScoresActivity#OPPONENT_TEAM_NAME", schedule.opponentTeamName);
        intent.putExtra("EditMatchScoresActivity#SCHEDULE_ID", schedule.scheduleId);
        intent.putExtra("EditMatchScoresActivity#TEAM_ID", schedule.teamId);
        intent.putExtra("EditMatchScoresActivity#SCHEDULE_TYPE", schedule.type);
        intent.putExtra("EditMatchScoresActivity#PRIVILEGE", schedule.privilege);
        startActivity(intent);
    }

    /**
     * Same guards as the carpool screen, but it always opens the transportation list with no
     * address lookup.
     */
    private void launchTransportationScreen() {
        Logger.logLine(TAG, "launchTransportationScreen() ");
        if (!LicenceManager.checkFeatureAvailable(instance, "teamEventCarpool", schedule.teamId)) {
            return;
        }

        if (schedule.attendanceLocked && !Person.hasPrivilege(schedule.privilege, 8192) && schedule.attendance != 1) {
            Bundle arguments = new Bundle(2);
            arguments.putString(STRING_DIALOG_TITLE, getResources().getString(R.string.app_name));
            arguments.putString(STRING_DIALOG_MESSAGE, getResources().getString(R.string.event_locked_feature_blocked_msg));
            showCustomDialog(DIALOG_LOCKED_EVENT_FEATURE_BLOCKED, arguments);
            return;
        }

        if (schedule.volunteerOnly && !Person.hasPrivilege(schedule.privilege, 8192) && schedule.attendance != 1) {
            Bundle arguments = new Bundle(2);
            arguments.putString(STRING_DIALOG_TITLE, getResources().getString(R.string.app_name));
            arguments.putString(STRING_DIALOG_MESSAGE, getResources().getString(R.string.need_signup_message));
            showCustomDialog(DIALOG_NEED_SIGN_UP_ATTENDANCE, arguments);
            return;
        }
        Intent intent = new Intent(this, TransportationListActivity.class);
        intent.putExtra("TransportationListActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
        intent.putExtra("TransportationListActivity#STRING_EXTRA_TEAM_NAME", schedule.teamName);
        intent.putExtra("TransportationListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
        intent.putExtra("TransportationListActivity#PRIVILEGE", schedule.privilege);
        intent.putExtra("TransportationListActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
        intent.putExtra("TransportationListActivity#IS_GOING", schedule.attendance == 1);
        intent.putExtra("TransportationListActivity#HAS_PRIVILEGE", schedule.admin || Person.hasPrivilege(schedule.privilege, 8192));
        startActivityForResult(intent, REQUEST_CODE_TRANSPORTATION);
    }


    /**
     * Clears the pending check-in flag first. The check-in request is skipped if the screen is
     * finishing or the schedule has not loaded.
     */
    private void onLocationUpdated() {
        Logger.logLine(TAG, "locationUpdated()");
        checkInPending = false;
        if (instance != null && !isFinishing() && schedule != null) {
            getPresenter().eventCheckInFor(scheduleId, schedule.teamId, schedule.teamName);
        }
    }

    /**
     * Shows the going / maybe / not going picker. A non-empty person means the status is set for
     * that person, and their choice is sent straight away with no confirmation.
     * mCurrentAttendanceStatus must be non-null, because it is compared against the chosen label.
     */
    private void showAttendanceDialog(final int additionalSignupItems, final boolean mNeedSignup, final boolean mNeedNoMaybe,
                                      final String mCurrentAttendanceStatus, final String person) {
        Logger.logLine(TAG, "markAttendanceForFutureEvents()");
        final Resources res = this.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        // The title changes depending on whether the status is for another person or for the user.
        if (!TextUtils.isEmpty(person)) {
            builder.setTitle(R.string.set_going_status_colon);
        } else {
            builder.setTitle(res.getString(R.string.i_am_going) + "?");
        }
        final ArrayList<String> attendacnceOptionsArrayList = new ArrayList<>();
        attendacnceOptionsArrayList.add(res.getString(R.string.going));
        // "Maybe" is left out when sign-up is required or maybe is not allowed. Item positions
        // therefore shift, so the click handler matches labels rather than indexes.
        if (!mNeedSignup && !mNeedNoMaybe) {
            attendacnceOptionsArrayList.add(res.getString(R.string.maybe));
        }
        attendacnceOptionsArrayList.add(res.getString(R.string.not_going));
        final String[] options = attendacnceOptionsArrayList.toArray(new String[attendacnceOptionsArrayList.size()]);

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Choosing the current status just closes the dialog and sends nothing.
                if (mCurrentAttendanceStatus.equalsIgnoreCase(options[which])) {
                    ViewScheduleActivity.this.dialog.dismiss();
                    return;
                }
                if (options[which].equalsIgnoreCase(res.getString(R.string.going))) {
                    if (!TextUtils.isEmpty(person)) {
                        getPresenter().markAttend(schedule.scheduleId, person, 1, schedule.teamName, null, -1, false);
                        return;
                    }
                    // Followers bypass the sign-up requirement.
                    if (schedule.follower) {
                        getPresenter().markAttend(schedule.scheduleId, person, 1, schedule.teamName, null, -1, false);
                    } else if (mNeedSignup && !Person.hasPrivilege(schedule.privilege, 8192)) {
                        Bundle arguments = new Bundle(2);
                        arguments.putString(STRING_DIALOG_TITLE, getResources().getString(R.string.app_name));
                        arguments.putString(STRING_DIALOG_MESSAGE, getResources().getString(R.string.need_signup_message));
                        showCustomDialog(DIALOG_NEED_SIGN_UP_ATTENDANCE, arguments);
                    } else {
                        getPresenter().markAttend(schedule.scheduleId, person, 1, schedule.teamName, null, -1, false);
                    }
                } else if (options[which].equalsIgnoreCase(res.getString(R.string.maybe))) {
                    if (!TextUtils.isEmpty(person)) {
                        getPresenter().markAttend(schedule.scheduleId, person, 0, schedule.teamName, null, -1, false);
                        return;
                    }
                    if (schedule.follower) {
                        getPresenter().markAttend(schedule.scheduleId, person, 0, schedule.teamName, null, -1, false);
                    } else {
                        // Each flag is 0 or 1 and only selects which warning sentences go into the
                        // confirmation. Carpool counts only for events that are not past and have
                        // pooling.
                        int additionalItems = additionalSignupItems > 0 ? 1 : 0;
                        int carpoolItem = (schedule.pooling && !schedule.past) ? 1 : 0;
                        int guestsCount = guestCount > 0 ? 1 : 0;

                        // With no carpool, no additional sign-up items and no guests, nothing is
                        // lost, so maybe is sent without asking.
                        if (carpoolItem == 0 && additionalItems == 0 && guestsCount == 0) {
                            getPresenter().markAttend(schedule.scheduleId, person, 0, schedule.teamName, null, -1, false);
                        } else {
                            // Builds the warning in a fixed order: carpool, then sign-up items,
                            // then guests. For example, carpool plus sign-up items gives two
                            // sentences followed by the continue question.
                            StringBuilder message = new StringBuilder();
                            if (carpoolItem != 0 && additionalItems != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0 && additionalItems != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                            } else if (additionalItems != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                            } else if (additionalItems != 0) {
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                            } else {
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            }
                            message.append(res.getString(R.string.do_you_want_to_continue));
                            // The combined sentences are inserted into the "by selecting maybe"
                            // template for the confirmation dialog.
                            final String messageStr = String.format(res.getString(R.string.by_selecting_maybe_x), message.toString());
                            Bundle arguments = new Bundle(2);
                            arguments.putString(STRING_DIALOG_TITLE, res.getString(R.string.app_name));
                            arguments.putString(STRING_DIALOG_MESSAGE, messageStr);
                            // Attendance is not sent here. It waits for the user to confirm dialog
                            // DIALOG_CONFIRM_MAYBE.
                            showCustomDialog(DIALOG_CONFIRM_MAYBE, arguments);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(person)) {
                        getPresenter().markAttend(schedule.scheduleId, person, 2, schedule.teamName, null, -1, false);
                        return;
                    }
                    if (schedule.follower) {
                        getPresenter().markAttend(schedule.scheduleId, person, 2, schedule.teamName, null, -1, false);
                    } else {
                        int additionalItems = additionalSignupItems > 0 ? 1 : 0;
                        int carpoolItem = (schedule.pooling && !schedule.past) ? 1 : 0;
                        // The guest flag here comes from the schedule's own guestsCount.
                        int guestsCount = schedule.guestsCount > 0 ? 1 : 0;
                        // Same rule as for maybe: not going is sent directly unless a carpool,
                        // sign-up items or guests would be affected.
                        if (carpoolItem == 0 && additionalItems == 0 && guestsCount == 0) {
                            getPresenter().markAttend(schedule.scheduleId, person, 2, schedule.teamName, null, -1, false);
                        } else {
                            StringBuilder message = new StringBuilder();
                            if (carpoolItem != 0 && additionalItems != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0 && additionalItems != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                            } else if (additionalItems != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                            } else if (additionalItems != 0) {
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                            } else {
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            }
                            message.append(res.getString(R.string.do_you_want_to_continue));
                            final String messageStr = String.format(res.getString(R.string.by_selecting_not_going_x), message.toString());
                            Bundle arguments = new Bundle(2);
                            arguments.putString(STRING_DIALOG_TITLE, res.getString(R.string.app_name));
                            arguments.putString(STRING_DIALOG_MESSAGE, messageStr);
                            // Attendance is not sent here. It waits for the user to confirm dialog
                            // DIALOG_CONFIRM_NOT_GOING.
                            showCustomDialog(DIALOG_CONFIRM_NOT_GOING, arguments);
                        }
                    }
                }
            }
        });

        // The earlier dialog is dismissed before this one replaces it, so only one picker is on
        // screen. The click handler closes it through this field.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key so it has no effect while the picker
                // is open. Repeats and other keys are passed on.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }

        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    ArrayList<String> selectedIds;

    private void onAddToCalendarMenuClicked() {
        Logger.logLine("ViewScheduleActivity", "onAddToCalendarMenuClicked()");
        // Until both the adapter and the schedule are loaded, the tap only triggers a refresh and
        // no calendar entry is made; the user has to tap again.
        if (adapter == null || schedule == null) {
            getPresenter().loadViewSchedule(true);
            return;
        }

        Bundle params = new Bundle();
        params.putString("dateInString", schedule.date);
        // With a custom start only the date is passed. Without it the start time is sent, and the
        // end time only when the duration is positive.
        if (!schedule.customStart) {
            params.putString("startTime", schedule.startTime);
            if (schedule.duration > 0) {
                params.putString("endTime", schedule.endTime);
            }
        }

        // The title is the team name, followed by ": " and the schedule name or, failing that, the
        // type. Example: team "Falcons" with type "Practice" gives "Falcons: Practice". With all
        // three empty the title is an empty string.
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(schedule.teamName)) {
            builder.append(schedule.teamName);
            if (!TextUtils.isEmpty(schedule.scheduleName)) {
                builder.append(": " + schedule.scheduleName);
            } else if (!TextUtils.isEmpty(schedule.type)) {
                builder.append(": " + schedule.type);
            }
        } else if (!TextUtils.isEmpty(schedule.scheduleName)) {
            builder.append(schedule.scheduleName);
        } else if (!TextUtils.isEmpty(schedule.type)){
            builder.append(schedule.type);
        }
        params.putString("title", builder.toString());

        // The location is set only when a venue exists. Its address is passed as is.
        if (schedule.venue != null) {
            params.putString("location", schedule.venue.address);
        }

        // The description is the notes followed by a newline, then the attachment URL prefixed
        // with "#". Either part is left out when empty, so the result can be empty.
        builder = new StringBuilder();
        if (!TextUtils.isEmpty(schedule.notes)) {
            builder.append(schedule.notes + "\n");
        }
        if (!TextUtils.isEmpty(schedule.notesAttachmentUrl)) {
            builder.append("#" + schedule.notesAttachmentUrl);
        }
        params.putString("description", builder.toString());

        addToCalendar(params);
    }

    private void removeLocationUpdates() {
        Logger.logLine("ViewScheduleActivity", "removeLocationUpdate()");

        // Any pending request is cancelled first. The observer is then detached before the helper
        // unregisters, so it gets no further callbacks.
        cancelLocationRequest();

        if (activityHelper != null) {
            activityHelper.deleteObserver(observer);
            activityHelper.unregister();
        }
    }

    /**
     * The pending location request is the helper's timeout; it is stopped here.
     */
    private void cancelLocationRequest() {
        if (activityHelper != null) {
            activityHelper.stopTimeout();
        }
    }

    private void requestLocationUpdates() {
        Logger.logLine("ViewScheduleActivity", "requestLocationUpdate()");

        // Location updates start only after fine-location permission is granted and the location
        // settings request returns. A denial is only logged.
        checkPermissionAndRun(R.string.permission_for_location, R.string.need_to_allow_access_to_location, R.string.permission_toast_for_location,
                Manifest.permission.ACCESS_FINE_LOCATION, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        requestLocationSettings(new LocationCallback() {
                            @Override
                            public void onLocationResult(boolean yes) {
                                // Updates also start when the settings request was declined but
                                // location is already on. The static instance is the context for
                                // that check.
                                if (yes || isLocationEnabled(instance)) {
                                    requestLocationUpdate();
                                }
                            }
                        }, 100);
                    }

                    @Override
                    public void onDenied() {
                        Logger.logLine("ViewScheduleActivity", "requestLocationUpdate() : Location denied by user.");
                    }
                });
    }

    final void sendMessageToMembers(String receiverId) {
        Resources resources = getResources();
        ArrayList<PersonRecord> notificationItems = new ArrayList<>();

        // Groups are appended in a fixed order: coaches, players, parents, others. With no
        // schedule the list stays empty but is still published and the screen still opens.
        if (schedule != null) {
            List<Person> coaches = schedule.coaches;

            if (coaches != null && !coaches.isEmpty()) {
                int resId = R.string.organizer;
                if (!TextUtils.isEmpty(schedule.teamCategory)) {
                    // Both sides are lowercased in the device locale and then compared ignoring
                    // case, so "SPORT" or "sport" also selects the coach labels. Any other
                    // non-empty category keeps the generic organizer labels.
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        // Singular or plural follows the size of the whole coaches list, including
                        // people filtered out below. Example: three coaches with one eligible
                        // still gives the plural label.
                        resId = coaches.size() == 1 ? R.string.coach : R.string.coaches;

                    } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        resId = coaches.size() == 1 ? R.string.teacher : R.string.teachers;

                    } else if (coaches.size() != 1){
                        resId = R.string.organizers;
                    }
                } else if (coaches.size() != 1){
                    resId = R.string.organizers;
                }

                ArrayList<String> ids = new ArrayList<>();

                // The list holds one group entry carrying every eligible id, then one entry per
                // eligible person, in the list's order. The group entry is added only when at
                // least one person passes.
                for (Person person : coaches) {
                    // A person is eligible when the entry is non-null, has an id, is not the
                    // current user, and is either registered or the schedule privilege has bit
                    // 4096 set. The same test repeats for every group and in both loops, so change
                    // all copies together.
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        ids.add(person.id);
                    }
                }
                if (ids.size() > 0) {
                    notificationItems.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : coaches) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        notificationItems.add(new PersonRecord(person));
                    }
                }
            }

            List<Person> players = schedule.players;
            if (players != null && !players.isEmpty()) {
                int resId = R.string.member;
                if (!TextUtils.isEmpty(schedule.teamCategory)) {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        resId = players.size() == 1 ? R.string.player : R.string.players;
                    } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        resId = players.size() == 1 ? R.string.student : R.string.students;
                    } else if (players.size() != 1){
                        resId = R.string.members;
                    }
                } else if (players.size() != 1){
                    resId = R.string.members;
                }

                ArrayList<String> ids = new ArrayList<>();

                for (Person person : players) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        ids.add(person.id);
                    }
                }
                if (ids.size() > 0) {
                    notificationItems.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : players) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        notificationItems.add(new PersonRecord(person));
                    }
                }
            }

            List<Person> parents = schedule.parents;
            if (parents != null && !parents.isEmpty()) {
                // Parents and others have no category-based wording, only singular or plural by
                // list size.
                int resId = parents.size() == 1 ? R.string.parent : R.string.parents;

                ArrayList<String> ids = new ArrayList<>();

                for (Person person : parents) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        ids.add(person.id);
                    }
                }
                if (ids.size() > 0) {
                    notificationItems.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : parents) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        notificationItems.add(new PersonRecord(person));
                    }
                }
            }

            List<Person> teamOthers = schedule.others;
            if (teamOthers != null && !teamOthers.isEmpty()) {
                int resId = teamOthers.size() == 1 ? R.string.other : R.string.others;

                ArrayList<String> ids = new ArrayList<>();

                for (Person person : teamOthers) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        ids.add(person.id);
                    }
                }
                if (ids.size() > 0) {
                    notificationItems.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : teamOthers) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        notificationItems.add(new PersonRecord(person));
                    }
                }
            }
        }

        ((MainApplication) getApplication()).notificationItems = notificationItems;

        Intent intent = new Intent(this, SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#RECEIVER_ID ", receiverId);
        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        intent.putExtra("SendMessageActivity#TEAM_ID", schedule.teamId);

        startActivity(intent);
    }

    final void sendSmsToMembers(String memberId) {
        Resources resources = getResources();
        ArrayList<PersonRecord> notificationItems = new ArrayList<>();

        if (schedule != null) {
            List<Person> coaches = schedule.coaches;

            if (coaches != null && !coaches.isEmpty()) {
                int resId = R.string.organizer;
                if (!TextUtils.isEmpty(schedule.teamCategory)) {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        resId = coaches.size() == 1 ? R.string.coach : R.string.coaches;

                    } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        resId = coaches.size() == 1 ? R.string.teacher : R.string.teachers;

                    } else if (coaches.size() != 1){
                        resId = R.string.organizers;
                    }
                } else if (coaches.size() != 1){
                    resId = R.string.organizers;
                }

                ArrayList<String> ids = new ArrayList<>();

                for (Person person : coaches) {
                    // In the SMS list a person qualifies when not the current user and at least
                    // one of the two phone numbers is non-empty. Group entries collect memberId
                    // here, not id as in the message list.
                    if (person != null && !person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        ids.add(person.memberId);
                    }
                }
                if (ids.size() > 0) {
                    notificationItems.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : coaches) {
                    if (person != null && !person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        notificationItems.add(new PersonRecord(person));
                    }
                }
            }

            List<Person> players = schedule.players;
            if (players != null && !players.isEmpty()) {
                int resId = R.string.member;
                if (!TextUtils.isEmpty(schedule.teamCategory)) {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        resId = players.size() == 1 ? R.string.player : R.string.players;
                    } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        resId = players.size() == 1 ? R.string.student : R.string.students;
                    } else if (players.size() != 1){
                        resId = R.string.members;
                    }
                } else if (players.size() != 1){
                    resId = R.string.members;
                }

                ArrayList<String> ids = new ArrayList<>();

                for (Person person : players) {
                    if (person != null && !person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        ids.add(person.memberId);
                    }
                }
                if (ids.size() > 0) {
                    notificationItems.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : players) {
                    if (person != null && !person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        notificationItems.add(new PersonRecord(person));
                    }
                }
            }

            List<Person> parents = schedule.parents;
            if (parents != null && !parents.isEmpty()) {
                int resId = parents.size() == 1 ? R.string.parent : R.string.parents;

                ArrayList<String> ids = new ArrayList<>();

                for (Person person : parents) {
                    if (person != null && !person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        ids.add(person.memberId);
                    }
                }
                if (ids.size() > 0) {
                    notificationItems.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : parents) {
                    if (person != null && !person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        notificationItems.add(new PersonRecord(person));
                    }
                }
            }

            List<Person> teamOthers = schedule.others;
            if (teamOthers != null && !teamOthers.isEmpty()) {
                int resId = teamOthers.size() == 1 ? R.string.other : R.string.others;

                ArrayList<String> ids = new ArrayList<>();

                for (Person person : teamOthers) {
                    if (person != null && !person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        ids.add(person.memberId);
                    }
                }
                if (ids.size() > 0) {
                    notificationItems.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : teamOthers) {
                    if (person != null && !person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        notificationItems.add(new PersonRecord(person));
                    }
                }
            }
        }

        ((MainApplication) getApplication()).notificationItems = notificationItems;

        Intent intent = new Intent(this, SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", memberId);

        startActivity(intent);
    }
	ArrayList<String> selectedItems;

	/**
	 * Shows one confirmation dialog chosen by id. The bundle must carry both a title and a
	 * message, or nothing is shown. Only one dialog is kept in the dialog field, and the button
	 * handlers dismiss that field.
	 */
	final void showCustomDialog(int id, final Bundle bundle) {
		if (instance != null && !isFinishing()) {
			// A missing bundle and a bundle lacking either key take the same path: the call is
			// logged and returns without showing anything.
			if (bundle == null
					|| !bundle.containsKey("ViewScheduleActivity#DIALOG_TITLE")
					|| !bundle.containsKey("ViewScheduleActivity"
							+ "#DIALOG_MESSAGE")) {
				Logger.logMessage("ViewScheduleActivity",
						"showCustomDialog(): bundle is null");
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Swallow the search key while the dialog is shown
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			builder.setTitle(bundle.getString("ViewScheduleActivity"
					+ "#DIALOG_TITLE"));
			builder.setMessage(bundle.getString("ViewScheduleActivity"
					+ "#DIALOG_MESSAGE"));

			switch (id) {
			case 112:
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
								// Ids 112 and 87 make the same markAttendance call and differ only
								// in the third argument, 0 versus 2.
								getPresenter().markAttend(schedule.scheduleId, null,
										0,
										schedule.teamName, null, -1, false);
							}
						});

				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
							}
						});

				break;
			case 87:
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
								getPresenter().markAttend(schedule.scheduleId, null,
										2,
										schedule.teamName, null, -1, false);
							}
						});

				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
							}
						});
				break;
			case 86:
				builder.setPositiveButton(R.string.sign_up,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
								// The dialog is already dismissed, so a failed feature check ends
								// the flow with no screen opened.
								if (!LicenceManager
										.checkFeatureAvailable(instance,
												"teamEventSignupItems",
												schedule.teamId)) {
									return;
								}
								Intent intent = new Intent(instance,
										RegisterSignupItemsActivity.class);
								// The popup flag is true for every attendance value except 1.
								intent.putExtra(
										"RegisterSignupItemsActivity#IS_SHOW"
												+ "_POPUP_BEFORE_SIGNUP",
										(schedule.attendance != 1));
								intent.putExtra(
										"RegisterSignupItemsActivity#PRIVILEGE",
										schedule.privilege);
								intent.putExtra(
										"RegisterSignupItemsActivity#STRING_"
												+ "EXTRA_SCHEDULE_ID",
										schedule.scheduleId);
								intent.putExtra(
										"RegisterSignupItemsActivity#STRING_"
												+ "EXTRA_TEAM_ID_WITH_COMMA",
										schedule.teamId);
								intent.putExtra(
										"RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT",
										schedule.signupItemsCount);
								// A null invitee list is sent as an empty list, so the extra is
								// never null.
								intent.putExtra(
										"RegisterSignupItemsActivity#STRING_"
												+ "EXTRA_SELECTED_IDS",
										schedule.invitees != null ? schedule.invitees
												: new ArrayList<String>());

								// Start and end times are sent only for schedules without a custom
								// start. Otherwise the extras are absent.
								if (!schedule.customStart) {
									intent.putExtra(
											"RegisterSignupItemsActivity"
													+ "#START_TIME",
											schedule.startTime);
									intent.putExtra(
											"RegisterSignupItemsActivity"
													+ "#END_TIME",
											schedule.endTime);
								}
								// Request code 2 gets no branch of its own in onActivityResult. It
								// only gets the shared progress-indicator reset.
								startActivityForResult(intent, 2);
							}
						});

				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
							}
						});
				break;
			case 127:
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
								getPresenter().cancelSchedule(schedule.scheduleId);
							}
						});

				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ViewScheduleActivity.this.dialog.dismiss();
							}
						});
				break;
			case 1:
			// Add Guest for Self
				if (bundle
						.getBoolean("ViewScheduleActivity#DIALOG_ADD_GUEST_CONFIRMATION")) {
					builder.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
									Intent intent = new Intent(
											ViewScheduleActivity.this,
											GuestListActivity.class);
									// The self-guest path takes the team id from the bundle and
									// the schedule id from the activity field, not from schedule.
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
											bundle.getString("ViewScheduleActivity#DIALOG_TEAM_ID"));
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_SCHEDULE_ID",
											scheduleId);
									intent.putExtra("GuestListActivity#BOOLEAN_EXTRA_IS_ME",
											true);
									intent.putExtra("GuestListActivity#IS_PAST_EVENT", schedule.past);
									startActivity(intent);
								}
							});

					builder.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
								}
							});
				} else if (bundle
						.getBoolean("ViewScheduleActivity#DIALOG_ADD_GUEST_CONFIRMATION_FOR_MEMBERS")) {
					builder.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
									Intent intent = new Intent(
											ViewScheduleActivity.this,
											GuestListActivity.class);
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
											schedule.teamId);
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_SCHEDULE_ID",
											schedule.scheduleId);
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_MEMBER_ID",
											person.memberId);
									intent.putExtra(
											"GuestListActivity#STRING_EXTRA_MEMBER_NAME",
											person
													.getFullNameWithYouIndicator(getResources()
															.getString(
																	R.string.you)));
									intent.putExtra("GuestListActivity#BOOLEAN_EXTRA_IS_ME",
											person.isMemberIsYou());
									// This is the same privilege rule that controls the edit menu
									// item. The flag checked depends on whether the schedule is a
									// match type.
									boolean hasAdminPrivilege = (schedule
											.isMatchType(instance) && Person
											.hasPrivilege(
													schedule.privilege,
													32768))
											|| (!schedule
													.isMatchType(instance) && Person
													.hasPrivilege(
															schedule.privilege,
															256));
									intent.putExtra("GuestListActivity#BOOLEAN_EXTRA_HAS_ADMIN_PRIVILEGE",
											hasAdminPrivilege);
									intent.putExtra("GuestListActivity#IS_PAST_EVENT", schedule.past);
									startActivity(intent);
								}
							});

					builder.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
								}
							});
				} else if (bundle
						.getBoolean("ViewScheduleActivity#DIALOG_CONFIRM_EVENT_REMINDER")) {
					builder.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
									Intent intent = new Intent(instance,
											EventReminderListActivity.class);
									intent.putExtra(
											"EventReminderListActivity#SCHEDULE_ID",
											scheduleId);
									startActivity(intent);
								}
							});

					builder.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
								}
							});
				} else {
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ViewScheduleActivity.this.dialog.dismiss();
								}
							});
				}

				break;
			default:
				break;
			}
			// Any earlier dialog is dismissed before the field is replaced. Otherwise its window
			// would stay open without a reference.
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	private void flashLoadingIndicator() {
		// A non-null timer means a flash is already running, so calls that overlap it are ignored.
		if (countDownTimer != null || instance == null || isFinishing()) {
			return;
		}
		UiUtils.toggleSlideBottom(this, editButton, true, true);

		// The edit button slides in now and slides out after 2000 ms. Ticks every 1000 ms do
		// nothing.
		countDownTimer = new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// If the activity is finishing, the timer field is left set. Later calls then
				// never flash again.
				if (instance == null || isFinishing()) {
					return;
				}

				UiUtils.toggleSlideBottom(ViewScheduleActivity.this, editButton, false,
						true);
				countDownTimer.cancel();
				// Clearing the field is what allows the next flash to start.
				countDownTimer = null;
			}
		}.start();
	}

	final void reloadSchedule(String senderId, String scheduleId) {
		getPresenter().blockMemberMessaging(false, senderId, scheduleId);
	}

	private void requestLocationUpdate() {
		// The helper and observer are created lazily, once, and are reused on later calls.
		if (activityHelper == null) {
			activityHelper = new LocationHandler();
		}
		if (observer == null) {
			observer = new LocationObserver();
		}
		// Registration happens only while no observer is attached. A second request is logged and
		// dropped.
		if (activityHelper.countObservers() == 0) {

			activityHelper.addObserver(observer);
			int errorCode = activityHelper.registerWithPriority(
					getApplicationContext(), 0);

			if (errorCode != ConnectionResult.SUCCESS) {
				Logger.logMessage("ViewScheduleActivity",
						"Location update() : Provider Disabled");

				// On failure the pending check-in is dropped and the observer is removed. A later
				// request can then register again.
				checkInPending = false;
				removeLocationUpdates();
				if (GooglePlayServicesUtil
						.isUserRecoverableError(errorCode)) {

					// Request code 9000 comes back through onActivityResult, where RESULT_OK sets
					// hasSignupChanged. Cancelling the dialog clears it instead.
					Dialog errorDialog = GooglePlayServicesUtil
							.getErrorDialog(errorCode, instance,
									9000,
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											Logger.logLine(
													"ViewScheduleActivity",
													"GooglePlay Dialog Cancel clicked");
											hasSignupChanged = false;
										}
									});

					errorDialog.show();
				} else {
					Logger.logLine(
							"ViewScheduleActivity",
							"This device is not supported for GooglePlayServices");
				}
			} else
				showProgressIndicator();
		} else
			Logger.logLine("ViewScheduleActivity",
					"requestLocationUpdate() : cannot make another request"
							+ " : an observer is already added");
	}

	// ================================================================================================
	// LIFECYCLE
	// ================================================================================================
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("ViewScheduleActivity", "onActivityResult()");
		// onPause detaches the presenter, so it is attached again here before any result handling.
		getPresenter().setActivity(this);
		instance = this;
		if (!isFinishing()) {
			// The progress indicator is hidden for every result code, not only the handled ones.
			hideProgressIndicator();
			if (requestCode == 1) {
				Logger.logMessage("ViewScheduleActivity",
						"onActivityResult(): REQUEST_CODE_RELOAD_SCHEDULE");
				if (resultCode == 4) {
					Logger.logMessage("ViewScheduleActivity",
							"onActivityResult(): RESULT_CODE_SCHEDULE_DELETED");
					// A deleted schedule passes its pivotDate back to the caller and closes this
					// screen. data must be non-null for result 4.
					setResult(4, new Intent().putExtra("pivotDate",
							data.getStringExtra("pivotDate")));
					finish();
				}
			} else if (requestCode == 9000 && resultCode == RESULT_OK) {
				hasSignupChanged = true;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine("ViewScheduleActivity", "onCreate()");
		setContentView(R.layout.activity_view_schedule);

		instance = this;

		handler = new CustomHandler(this);
		presenter = new ScheduleActions();
		selectedItems = new ArrayList<String>();

		// On first launch the id comes from the intent extras. After recreation it comes from the
		// saved state under the same key.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			if (intent != null && intent.getExtras() != null) {
				scheduleId = intent.getStringExtra("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID");
			}
		} else {
			scheduleId = savedInstanceState
					.getString("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID");
		}

		// The schedule object is read from the application, not from the intent.
		schedule = ((MainApplication) getApplication()).getSchedule();

		bindViews();

		setupActionBar();

		// The presenter must have the activity before the load starts.
		getPresenter().setActivity(this);
		getPresenter().loadViewSchedule(false);

		initInterstitialAds();
		AdView mAdView = (AdView) findViewById(R.id.ad_view);
		loadBannerAd(mAdView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage("ViewScheduleActivity", "onCreateOptionsMenu()");
		// Clearing first keeps items from being duplicated when the menu is rebuilt.
		menu.clear();
		getMenuInflater().inflate(R.menu.view_schedule_menu, menu);
		// While no schedule is loaded, the edit item keeps the visibility set in the inflated menu
		// resource.
		if (schedule != null) {
			MenuItem menuItem = menu.findItem(R.id.menu_edit_schedule);
			boolean showEdit = (schedule.isMatchType(instance) && Person
					.hasPrivilege(schedule.privilege,
							32768))
					|| (!schedule.isMatchType(instance) && Person
							.hasPrivilege(schedule.privilege,
									256));
			if (showEdit) {
				menuItem.setVisible(true);
			} else {
				menuItem.setVisible(false);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logLine("ViewScheduleActivity", "onDestroy()");
		removeLocationUpdates();
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		if (instance == this) {
			instance = null;
		}

		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine("ViewScheduleActivity", "onKeyDown()");
		// The search key is consumed here as well as in the dialog key listener.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			// Eat the long press event so the keyboard doesn't come up.
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			// The first back press with search text clears the search and reposts the schedule to
			// the handler as message 0. Only a back press with an empty field leaves the screen.
			if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
				UiUtils.hideKeyboardAndRestore(this, searchEdit);
				searchEdit.setText(null);

				// The schedule is copied to a local before the null check, so the posted message
				// gets the object that was checked.
				Schedule checkedSchedule = schedule;
				if (checkedSchedule != null && handler != null) {
					handler.sendMessage(handler.obtainMessage(
							0, checkedSchedule));
				}
			} else {
				// A loaded interstitial takes this back press in place of finishing.
				if (showAdmobInterstitialAdsIfLoaded())
					return true;
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Logger.logMessage("ViewScheduleActivity", "onOptionsItemSelected()");

		switch (menuItem.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
				UiUtils.hideKeyboardAndRestore(this, searchEdit);
				searchEdit.setText(null);

				Schedule checkedSchedule = schedule;
				if (checkedSchedule != null && handler != null) {
					handler.sendMessage(handler.obtainMessage(
							0, checkedSchedule));
				}
			} else {
				if (!showAdmobInterstitialAdsIfLoaded())
					finish();
			}
			break;
		case R.id.menu_refresh_view_schedule:
			getPresenter().loadViewSchedule(false);
			break;
		case R.id.menu_edit_schedule:
			// Edit from the menu goes through the edit button's click handler, so both paths share
			// one action.
			editButton.performClick();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		Logger.logLine("ViewScheduleActivity", "onPause()");
		// The dialog is dismissed so no window outlives the paused activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		// Both callback targets are detached while paused. onActivityResult attaches the presenter
		// again.
		getPresenter().setActivity(null);
		AttachmentDownloadTask.setActivity(null);

		super.onPause();
	}


    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("ViewScheduleActivity", "onResume()");
        getPresenter().setActivity(this);
        AttachmentDownloadTask.setActivity(this);
        // While hasSignupChanged is set, one resume skips the reload and clears the flag, so only
        // the next resume reloads the schedule.
        if (hasSignupChanged) {
            hasSignupChanged = false;
        } else {
            // The reload is requested before the null check, so a resume that has no schedule yet
            // still asks for one; only the loading flash waits for a schedule.
            getPresenter().loadViewSchedule(false);
            if (schedule == null) {
                return;
            }
            // Match schedules test privilege flag 32768 and all other schedules test flag 256;
            // isMatchType splits the cases, so at most one of the two can be true.
            boolean hasViewRosterForMatch = schedule.isMatchType(instance) && Person.hasPrivilege(schedule.privilege, 32768);
            boolean hasViewRosterForEvent = !schedule.isMatchType(instance) && Person.hasPrivilege(schedule.privilege, 256);
            if (hasViewRosterForMatch || hasViewRosterForEvent) {
                flashLoadingIndicator();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("ViewScheduleActivity", "onSaveInstanceState()");

        // Only the schedule id goes into the bundle; schedule, personWrapper and downloadingUrls
        // are not saved here.
        outState.putString("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Receives one result per request: updates are removed first, then UI work is posted to the
     * handler. A Location counts as success, and a String counts as failure.
     */
    private class LocationObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            removeLocationUpdates();
            if (data instanceof Location) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.logMessage("ViewScheduleActivity", "Location update() : Success");
                        onLocationUpdated();
                    }
                });

            } else if (data instanceof String) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.logMessage("ViewScheduleActivity", "Location update() : Fails");
                        // A failure that arrives after the activity is gone or finishing shows
                        // nothing.
                        if (instance == null || isFinishing()) {
                            return;
                        }
                        // While checkInPending is set, a failure clears it and asks for a location
                        // once more; the failure after that shows the dialog.
                        if (checkInPending) {
                            checkInPending = false;
                            Logger.logMessage("ViewScheduleActivity", "Location update() : Fails: retry for location");
                            requestLocationUpdates();
                        } else {
                            Resources res = getResources();

                            hideProgressIndicator();
                            // The dialog names the organizer by default, or the coach for "Sport"
                            // and the teacher for "School" categories, compared without case; a
                            // null category keeps the default.
                            int titleId = R.string.organizer;
                            if (schedule != null && schedule.teamCategory != null) {
                                if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                                        .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                    titleId = R.string.coach;
                                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                                        .equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                    titleId = R.string.teacher;
                                }
                            }
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ViewScheduleActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                            bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE", String.format(res.getString(R.string.checkin_location_not_found_msg),
                                    res.getString(titleId)));
                            showCustomDialog(1, bundle);

                        }

                    }
                });

                // The failure reason is only logged; reasons other than "invalid" and "timeout"
                // are not logged.
                String result = (String) data;
                if (result.equalsIgnoreCase("invalid")) {

                    Logger.logLine("ViewScheduleActivity: LocationUpdateListener", "  location update(): invalid");
                } else if (result.equalsIgnoreCase("timeout")) {
                    Logger.logLine("ViewScheduleActivity: LocationUpdateListener", "  location update(): timeout");
                }
            }
        }// update()

    }

    /**
     * items holds every row and filteredItems holds the rows on screen; filter() rebuilds
     * filteredItems from items.
     * Binds filteredItems into the event header, section headers, person rows and extra rows. The
     * going and total counts it holds feed the header badges.
     * Holds the list entries to show and the inflater used by every view holder. Each view type
     * maps to its own layout and holder class.
     */
    class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Enclosing activity, used by the row listeners
        final ViewScheduleActivity activity = ViewScheduleActivity.this;

        private LayoutInflater inflater;
        private ArrayList<ListItem> items;
        private ArrayList<ListItem> filteredItems;

        private AlphaAnimation pulseAnimation;

        public ScheduleAdapter(Activity context,
                               ArrayList<ListItem> items,
                               int coachGoingCount,
                               int coachCount,
                               int playerGoingCount,
                               int playerCount,
                               int parentGoingCount,
                               int parentCount,
                               int otherGoingCount,
                               int otherCount,
                               int guestCount) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            // items must not be null, or copying it throws NullPointerException.
            filteredItems = new ArrayList<>(items);
            this.coachGoingCount = coachGoingCount;
            this.coachCount = coachCount;
            this.playerGoingCount = playerGoingCount;
            this.playerCount = playerCount;
            this.parentGoingCount = parentGoingCount;
            this.parentCount = parentCount;
            this.otherGoingCount = otherGoingCount;
            this.otherCount = otherCount;
            this.guestCount = guestCount;

            // Alpha goes from 1.0 to 0.5 over 1200 ms, then reverses, forever, so one
            // bright-dim-bright cycle takes 2400 ms.
            pulseAnimation = new AlphaAnimation(1.0f, 0.5f);
            pulseAnimation.setDuration(1200);
            pulseAnimation.setInterpolator(new LinearInterpolator());
            pulseAnimation.setRepeatCount(Animation.INFINITE);
            pulseAnimation.setRepeatMode(Animation.REVERSE);
        }

        /**
         * Only rows with a person survive; schedule, text and offer rows are dropped, and
         * buildFilteredList produces the final list from the four role groups. An empty or null
         * keyword keeps every person. Otherwise a person is kept only if a name part starts with
         * the keyword, ignoring case. People who are none of the four roles are always dropped.
         */
        public void filter(String keyword) {
            ArrayList<ListItem> coaches, players, parents, others;
            coaches = new ArrayList<>();
            players = new ArrayList<>();
            parents = new ArrayList<>();
            others = new ArrayList<>();

            if (TextUtils.isEmpty(keyword) && (items != null)) {
                for (ListItem item : items) {
                    if (item == null || item.person == null) {
                        continue;
                    }
                    // Roles are checked coach, player, parent, other, so a person with several
                    // roles lands only in the first matching group.
                    if (item.person.isCoach()) {
                        coaches.add(item);
                    } else if (item.person.isPlayer()) {
                        players.add(item);
                    } else if (item.person.isParent()) {
                        parents.add(item);
                    } else if (item.person.isOtherMember()) {
                        others.add(item);
                    }
                }
            } else if (items != null) {
                for (ListItem item : items) {
                    if (item == null || item.person == null) {
                        continue;
                    }
                    final boolean hasNoName = TextUtils.isEmpty(item.person.getFullName());
                    if (hasNoName) {
                        continue;
                    }

                    // the keyword is matched against the start of each of these name parts
                    final ArrayList<String> nameSuffixes = UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(item.person.getFullName().split(" "))));

                    for (String suffix : nameSuffixes) {
                        if (suffix.toUpperCase(Locale.getDefault()).startsWith(keyword.toUpperCase(Locale.getDefault()))) {
                            if (item.person.isCoach()) {
                                coaches.add(item);
                            } else if (item.person.isPlayer()) {
                                players.add(item);
                            } else if (item.person.isParent()) {
                                parents.add(item);
                            } else if (item.person.isOtherMember()) {
                                others.add(item);
                            }
                            // Stops at the first matching name part so a person is added only
                            // once.
                            break;
                        }
                    }

                }
            }
            filteredItems = buildFilteredList(coaches, players, parents, others);
            notifyDataSetChanged();
        }


        /**
         * Resets the filter to the full list but does not call notifyDataSetChanged; the caller
         * must refresh the view. items must not be null.
         */
        public void updateItems(ArrayList<ListItem> items,
                                int coachGoingCount,
                                int coachCount,
                                int playerGoingCount,
                                int playerCount,
                                int parentGoingCount,
                                int parentCount,
                                int otherGoingCount,
                                int otherCount,
                                int guestCount) {
            this.items = items;
            filteredItems = new ArrayList<>(items);
            this.coachGoingCount = coachGoingCount;
            this.coachCount = coachCount;
            this.playerGoingCount = playerGoingCount;
            this.playerCount = playerCount;
            this.parentGoingCount = parentGoingCount;
            this.parentCount = parentCount;
            this.otherGoingCount = otherGoingCount;
            this.otherCount = otherCount;
            this.guestCount = guestCount;
        }

        @Override
        public int getItemCount() {
            if (filteredItems == null) {
                return 0;
            }
            return filteredItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Row types are 0 for schedule, 2 for non-empty text, 3 for sponsor offers, and 1
            // otherwise. The order decides the type when several fields are set.
            ListItem item = filteredItems.get(position);
            if (item.schedule != null) {
                return 0;
            }
            if (!TextUtils.isEmpty(item.text)) {
                return 2;
            }
            if (item.sponsorOffers != null) {
                return 3;
            }
            return 1;
        }
        private int coachGoingCount;
        private int coachCount;
        private int playerGoingCount;
        private int playerCount;
        private int parentGoingCount;
        private int parentCount;
        private int otherGoingCount;
        private int otherCount;
        private int guestCount;

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            ImageView upArrow, downArrow;

            HeaderViewHolder(final View itemView) {

                super(itemView);
                this.titleText = (TextView) itemView.findViewById(R.id.TextView_header_title);
                this.upArrow = (ImageView) itemView.findViewById(R.id.ImageView_up_arrow);
                this.downArrow = (ImageView) itemView.findViewById(R.id.ImageView_down_arrow);
            }
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            final ListItem list = this.filteredItems.get(position);
            final Resources res = getResources();
            if (holder instanceof EventHeaderViewHolder) {
                final Schedule event = list.schedule;
                // Other click handlers in this activity read the schedule field rather than their
                // own event, so it is reassigned on every bind of the event header row. Until the
                // header is bound again, the field points at the event last shown.
                schedule = event;
                if (event != null) {
                    final EventHeaderViewHolder eventHolder = (EventHeaderViewHolder) holder;
                    // Child rows are appended further down on each bind. Without clearing here
                    // first, a recycled header holder would show the children once per earlier
                    // bind.
                    eventHolder.unregChildInfoLayout.removeAllViews();
                    Calendar cal = Calendar.getInstance();
                    // If date is empty or doesn't parse as yyyy-MM-dd, cal keeps the current time,
                    // so today's day, month and year are shown. The ParseException is deliberately
                    // swallowed.
                    try {
                        if (!TextUtils.isEmpty(event.date)) {
                            cal.setTime(new SimpleDateFormat
                                    ("yyyy-MM-dd", Locale.getDefault()).parse(event.date));
                        }
                    } catch (ParseException e) {
                    }
                    String month = new SimpleDateFormat("MMM").format(cal.getTime());
                    eventHolder.eventWhenText.setVisibility(View.GONE);
                    // The relation code picks the label: 0 shows today, 1 yesterday, 3 tomorrow,
                    // and 2 or any other value shows the weekday name. -1 leaves the label hidden.
                    int diff = DateHelper.getDayRelation(event.date, "yyyy-MM-dd",
                            ViewScheduleActivity.instance);
                    if (diff != -1) {
                        if (diff == 2) {
                            String dayName = DateHelper.formatDate(
                                    event.date, "yyyy-MM-dd", "EEEE");
                            eventHolder.eventWhenText.setVisibility(View.VISIBLE);
                            eventHolder.eventWhenText.setText(dayName);
                        } else if (diff == 1) {
                            String str = res.getString(R.string.yesterday);
                            eventHolder.eventWhenText.setVisibility(View.VISIBLE);
                            eventHolder.eventWhenText.setText(str);
                        } else if (diff == 0) {
                            String str = res.getString(R.string.today);
                            eventHolder.eventWhenText.setVisibility(View.VISIBLE);
                            eventHolder.eventWhenText.setText(str);
                        } else if (diff == 3) {
                            String str = res.getString(R.string.tomorrow);
                            eventHolder.eventWhenText.setVisibility(View.VISIBLE);
                            eventHolder.eventWhenText.setText(str);
                        } else {
                            String dayName = DateHelper.formatDate(
                                    event.date, "yyyy-MM-dd", "EEEE");
                            eventHolder.eventWhenText.setVisibility(View.VISIBLE);
                            eventHolder.eventWhenText.setText(dayName);
                        }
                    }
                    eventHolder.eventDateText.setText(cal.get(Calendar.DAY_OF_MONTH) + "");
                    eventHolder.eventMonthText.setText(month);
                    eventHolder.eventYearText.setText(cal.get(Calendar.YEAR) + "");

                    // allTimeStr and headerStr are kept for the share action in the options menu.
                    // They hold the text built during this bind, not the text at click time.
                    final StringBuilder allTimeStr = new StringBuilder();
                    eventHolder.startTimeText.setVisibility(View.GONE);
                    eventHolder.endTimeText.setVisibility(View.GONE);
                    // With customStart, the free text in startType replaces the clock time, for
                    // example the cancelled marker. It turns red only when it equals the cancelled
                    // string, ignoring case and surrounding spaces.
                    if (event.customStart) {
                        allTimeStr.append(event.startType);
                        if (!TextUtils.isEmpty(event.startType)
                                && event.startType.trim().equalsIgnoreCase(res.getString(R.string.cancelled))) {
                            eventHolder.startTimeText.setTextColor(res.getColor(R.color.red_cross_color));
                        } else {
                            eventHolder.startTimeText.setTextColor(res.getColor(R.color.secondary_text));
                        }
                        eventHolder.startTimeText.setVisibility(View.VISIBLE);
                        eventHolder.startTimeText.setText(event.startType);
                    } else {
                        eventHolder.startTimeText.setTextColor(res.getColor(R.color.secondary_text));
                        if (!TextUtils.isEmpty(event.startTime)) {
                            // startTime and endTime are minutes since midnight. Example: 570
                            // becomes hour 9, minute 30. parseIntSafe is used so a malformed value
                            // doesn't throw here.
                            int start = UiUtils.parseIntSafe(event.startTime);
                            String hourMin = UiUtils.formatTime12Hour(start / 60, start % 60, true);
                            eventHolder.startTimeText.setText(hourMin);
                            eventHolder.startTimeText.setVisibility(View.VISIBLE);
                            allTimeStr.append(hourMin);
                            if (!TextUtils.isEmpty(event.endTime)) {
                                // The end time is shown only when endTime is set and duration is
                                // positive. Otherwise the time line is the start alone, with no "
                                // - " part.
                                if (event.duration > 0) {
                                    int end = UiUtils.parseIntSafe(event.endTime);
                                    String endMin = UiUtils.formatTime12Hour(end / 60, end % 60, true);
                                    allTimeStr.append(" - ");
                                    allTimeStr.append(endMin);
                                    eventHolder.endTimeText.setText(endMin);
                                    eventHolder.endTimeText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    // Name and type combine as "Name (Type)". With no name the type stands alone
                    // without parentheses, and with no type only the name is used.
                    final StringBuilder headerStr = new StringBuilder();
                    if (!TextUtils.isEmpty(event.scheduleName)) {
                        headerStr.append(event.scheduleName);
                    }
                    if (!TextUtils.isEmpty(event.type)) {
                        if (!TextUtils.isEmpty(event.scheduleName)) {
                            headerStr.append(" (");
                        }
                        headerStr.append(event.type);
                        if (!TextUtils.isEmpty(event.scheduleName)) {
                            headerStr.append(")");
                        }
                    }

                    eventHolder.eventText.setText(headerStr);
                    // The title color follows the type, compared case-insensitively with the
                    // localized meeting, away game, home game and tournament strings. Any other
                    // type uses the primary text color.
                    if (res.getString(R.string.meeting).equalsIgnoreCase(event.type)) {
                        eventHolder.eventText.setTextColor(res.getColor(R.color.green));
                    } else if (res.getString(R.string.away_game).equalsIgnoreCase(event.type)) {
                        eventHolder.eventText.setTextColor(res.getColor(R.color.red_cross_color));
                    } else if (res.getString(R.string.home_game).equalsIgnoreCase(event.type)) {
                        eventHolder.eventText.setTextColor(res.getColor(R.color.primary_color));
                    } else if (res.getString(R.string.tournament).equalsIgnoreCase(event.type)) {
                        eventHolder.eventText.setTextColor(res.getColor(android.R.color.black));
                    } else {
                        eventHolder.eventText.setTextColor(res.getColor(R.color.primary_text));
                    }

                    eventHolder.opponentTeamsText.setVisibility(View.GONE);
                    StringBuilder event_headerStr = new StringBuilder();
                    StringBuilder opponentTeamBuilder = new StringBuilder();
                    if (!TextUtils.isEmpty(event.teamName)) {
                        event_headerStr.append("\"");
                        event_headerStr.append(event.teamName);
                        event_headerStr.append("\"");
                        if (!TextUtils.isEmpty(event.sport)) {
                            event_headerStr.append(" (");
                            event_headerStr.append(event.sport);
                            event_headerStr.append(")");
                        }

                        // Opponents are listed only when the own team has a name. Each non-empty
                        // opponent gets its own quoted line after the "vs" line, and empty entries
                        // are skipped.
                        if (event.opponentTeams != null && !event.opponentTeams.isEmpty()) {
                            opponentTeamBuilder.append(ViewScheduleActivity.this.getResources().getString(R.string.vs));
                            opponentTeamBuilder.append("\n");
                            opponentTeamBuilder.append("\"");
                            int i = 0;
                            for (String opponentTeam : event.opponentTeams) {
                                if (!TextUtils.isEmpty(opponentTeam)) {
                                    // The flag i becomes 1 after the first printed name, so each
                                    // later name starts a new quoted line. Example: ["A", "", "B"]
                                    // gives vs, then "A", then "B" on separate lines.
                                    if (i == 1) {
                                        opponentTeamBuilder.append("\n");
                                        opponentTeamBuilder.append("\"");
                                    }
                                    opponentTeamBuilder.append(opponentTeam);
                                    opponentTeamBuilder.append("\"");
                                    i = 1;
                                }
                            }

                            eventHolder.opponentTeamsText.setVisibility(View.VISIBLE);
                        }
                    }
                    eventHolder.teamText.setText(event_headerStr);
                    eventHolder.opponentTeamsText.setText(opponentTeamBuilder);

                    // The flags are joined with " | " in a fixed order: public, signup, selected
                    // participants. Example: a public event that is volunteer-only shows both
                    // labels separated by " | ".
                    StringBuilder scheduleinfoStr = new StringBuilder();
                    if (event.publicEvent) {
                        scheduleinfoStr.append(res.getString(R.string.public_event));
                    }
                    if (event.volunteerOnly) {
                        if (!scheduleinfoStr.toString().isEmpty()) {
                            scheduleinfoStr.append(" | ");
                        }
                        scheduleinfoStr.append(res.getString(R.string.signup_event));
                    }
                    if (event.memberOnly) {
                        if (!scheduleinfoStr.toString().isEmpty()) {
                            scheduleinfoStr.append(" | ");
                        }
                        scheduleinfoStr.append(res.getString(R.string.selected_participants));
                    }

                    if (!scheduleinfoStr.toString().isEmpty()) {
                        eventHolder.scheduleInfoText.setText(scheduleinfoStr);
                        eventHolder.scheduleInfoText.setVisibility(View.VISIBLE);
                    } else {
                        eventHolder.scheduleInfoText.setVisibility(View.GONE);
                    }

                    // The default reminder shows only for events that are not past, live or
                    // current, and only to admins or holders of privilege 8192. remindBeforeDays
                    // is used directly as an index, so it must fall within default_reminder_list.
                    if ((!event.past && !event.live && !event.current)
                            && (event.admin || Person.hasPrivilege(event.privilege, 8192))) {
                        eventHolder.defaultReminderText.setVisibility(View.VISIBLE);
                        eventHolder.defaultReminderText.setText(res.getString(R.string.default_reminder) + ": " +
                                ViewScheduleActivity.this.getResources().getStringArray(R.array.default_reminder_list)[event.remindBeforeDays]);
                    } else {
                        eventHolder.defaultReminderText.setVisibility(View.GONE);
                    }

                    // attendanceTimeRemaining is in minutes. Example: 125 becomes "2 h 5 m", 60
                    // becomes "1 h", 45 becomes "45 m", and 0 leaves the text empty.
                    int timeLeft = event.attendanceTimeRemaining;
                    int hours = timeLeft / 60;
                    int mins = timeLeft % 60;
                    StringBuilder timeStr = new StringBuilder();
                    if (hours != 0) {
                        timeStr.append(hours + " " + res.getString(R.string.short_text_hour_small));
                        if (mins != 0) {
                            timeStr.append(" " + mins + " " + res.getString(R.string.short_text_minute_small));
                        }
                    } else if (mins != 0) {
                        timeStr.append(mins + " " + res.getString(R.string.short_text_minute_small));
                    }

                    // Exactly one of the two lock texts can appear. Members without privilege 8192
                    // get attendanceLockedText, while holders of 8192 get attendanceLockTimeText
                    // below with the same rules.
                    if (Person.hasPrivilege(event.privilege, 8192)) {
                        eventHolder.attendanceLockedText.setVisibility(View.GONE);
                    } else if (TextUtils.isEmpty(timeStr.toString())) {
                        if (!event.attendanceLocked) {
                            eventHolder.attendanceLockedText.setVisibility(View.GONE);
                        } else {
                            eventHolder.attendanceLockedText.setVisibility(View.VISIBLE);
                            eventHolder.attendanceLockedText.setText(R.string.attendance_locked);
                        }
                    } else {
                        eventHolder.attendanceLockedText.setVisibility(View.VISIBLE);
                        eventHolder.attendanceLockedText.setText(String.format(ViewScheduleActivity.this.getResources().getString
                                (R.string.time_remaining_to_set_attendance), timeStr));
                    }

                    if (!Person.hasPrivilege(event.privilege, 8192)) {
                        eventHolder.attendanceLockTimeText.setVisibility(View.GONE);
                    } else if (TextUtils.isEmpty(timeStr.toString())) {
                        if (!event.attendanceLocked) {
                            eventHolder.attendanceLockTimeText.setVisibility(View.GONE);
                        } else {
                            eventHolder.attendanceLockTimeText.setVisibility(View.VISIBLE);
                            eventHolder.attendanceLockTimeText.setText(R.string.attendance_locked);
                        }
                    } else {
                        eventHolder.attendanceLockTimeText.setVisibility(View.VISIBLE);
                        eventHolder.attendanceLockTimeText.setText(res.getString
                                (R.string.attendance_time_remaining) + " : " + timeStr);
                    }

                    // Arrival is computed only for events with a numeric start. Custom starts, or
                    // a missing start or arrival, hide it.
                    if (event.customStart || TextUtils.isEmpty(event.startTime)
                            || TextUtils.isEmpty(event.arrivalTime)) {
                        eventHolder.arriveTimeText.setVisibility(View.GONE);
                    } else {
                        int start = UiUtils.parseIntSafe(event.startTime);
                        int arrive = UiUtils.parseIntSafe(event.arrivalTime);
                        // An arrival of 0 minutes is treated as not set, which also covers a value
                        // that parseIntSafe could not read.
                        if (arrive > 0) {
                            int arriveDiff = start - arrive;
                            // the arrival falls on the previous day
                            if (arriveDiff < 0) {
                                // arrivalTime counts minutes before the start, so start minus
                                // arrival is the clock time to arrive. A negative result means
                                // arriving before midnight of the previous day, and 1440 (minutes
                                // per day) wraps it. Example: start 30 (00:30), arrival 45 gives
                                // -15, then 1425, shown as hour 23, minute 45.
                                arriveDiff = 1440 + arriveDiff;
                            }
                            String hourMin = UiUtils.formatTime12Hour(arriveDiff / 60, arriveDiff % 60, true);
                            eventHolder.arriveTimeText.setText
                                    (String.format(res.getString(R.string.arrive_time_with_param), hourMin));
                            eventHolder.arriveTimeText.setVisibility(View.VISIBLE);
                        } else {
                            eventHolder.arriveTimeText.setVisibility(View.GONE);
                        }
                    }

                    // Dismissal and departure are shown as stored, without the minute-to-clock
                    // conversion used for start and end.
                    if (TextUtils.isEmpty(event.dismissalTime)) {
                        eventHolder.dismissibleTimeText.setVisibility(View.GONE);
                    } else {
                        eventHolder.dismissibleTimeText.setVisibility(View.VISIBLE);
                        eventHolder.dismissibleTimeText.setText(String.format(
                                res.getString(R.string.early_release_with_param), event.dismissalTime));
                    }

                    if (TextUtils.isEmpty(event.departureTime)) {
                        eventHolder.departTimeText.setVisibility(View.GONE);
                    } else {
                        eventHolder.departTimeText.setVisibility(View.VISIBLE);
                        eventHolder.departTimeText.setText(String.format(
                                res.getString(R.string.depart_time_with_param), event.departureTime));
                    }

                    // Carpool is offered only to non-followers of upcoming events.
                    if (event.follower || event.past) {
                        eventHolder.carpoolText.setVisibility(View.GONE);
                    } else {
                        eventHolder.carpoolText.setVisibility(View.VISIBLE);
                        eventHolder.carpoolText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                launchCarpoolScreen();
                            }
                        });
                    }

                    // Add to calendar is offered only for events that are not past.
                    if (!event.past) {
                        eventHolder.addToCalendarText.setVisibility(View.VISIBLE);
                        eventHolder.addToCalendarText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                onAddToCalendarMenuClicked();
                            }
                        });
                    } else {
                        eventHolder.addToCalendarText.setVisibility(View.GONE);
                    }

                    // Editing rights depend on the event kind. Match-type events need privilege
                    // 32768, all others need 256. The same split appears again in the options
                    // menu, the attachment section and the guest list.
                    boolean edit = false;
                    if (event.isMatchType(ViewScheduleActivity.instance)) {
                        if (Person.hasPrivilege(event.privilege, 32768)) {
                            edit = true;
                        }
                    } else {
                        if (Person.hasPrivilege(event.privilege, 256)) {
                            edit = true;
                        }
                    }
                    boolean cancelled = false;
                    if ((!TextUtils.isEmpty(event.startType)) && event.startType.trim()
                            .equalsIgnoreCase(res.getString(R.string.cancelled))) {
                        cancelled = true;
                    }

                    // Cancel is offered only to editors and only while the event isn't already
                    // marked cancelled. Otherwise the listener is also removed, so a recycled
                    // holder doesn't keep the old one.
                    if (edit && !cancelled) {
                        eventHolder.cancelEventText.setVisibility(View.VISIBLE);
                        eventHolder.cancelEventText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                // Read-only events only get an informational dialog, id 1. All
                                // others get the confirmation dialog, id 127.
                                if (schedule.readOnly) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            ViewScheduleActivity.this.getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            ViewScheduleActivity.this.getResources().getString(R.string.cannot_canceled_imported_from_external_source));
                                    showCustomDialog(1, b);
                                } else {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE", res.getString(R.string.want_to_cancel_event));
                                    showCustomDialog(127, b);
                                }
                            }
                        });
                    } else {
                        eventHolder.cancelEventText.setVisibility(View.GONE);
                        eventHolder.cancelEventText.setOnClickListener(null);
                    }

                    eventHolder.mediaText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ViewScheduleActivity.this, SocialMediaActivity.class);
                            intent.putExtra("SocialMediaActivity#SCHEDULE_ID", event.scheduleId);
                            // The social media screen gets the name, or the type when there is no
                            // name. When both are empty the extra is left out.
                            if (!TextUtils.isEmpty(event.scheduleName)) {
                                intent.putExtra("SocialMediaActivity#SCHEDULE_NAME", event.scheduleName);
                            } else if (!TextUtils.isEmpty(event.type)) {
                                intent.putExtra("SocialMediaActivity#SCHEDULE_NAME", "" + event.type);
                            }
                            startActivity(intent);
                        }
                    });
                    eventHolder.grayBackground.setVisibility(event.past ? View.VISIBLE : View.GONE);

                    eventHolder.optionsText.setVisibility(View.VISIBLE);
                    eventHolder.optionsText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(ViewScheduleActivity.this);
                            // The menu is rebuilt on each tap from the event's current flags, so
                            // it reflects the event object as it is at tap time.
                            final ArrayList<String> optionItems = new ArrayList<String>();
                            if (event.isMatchType(ViewScheduleActivity.this)) {
                                if (Person.hasPrivilege(event.privilege, 32768)) {
                                    optionItems.add(res.getString(R.string.edit_event));
                                }
                            } else {
                                if (Person.hasPrivilege(event.privilege, 256)) {
                                    optionItems.add(res.getString(R.string.edit_event));
                                }
                            }

                            // The public URL can be copied whenever one exists, past or not. Only
                            // the reminder entry depends on the event not being past.
                            if (!event.past) {
                                if (Person.hasPrivilege(event.privilege, 131072)) {
                                    optionItems.add(res.getString(R.string.send_event_reminder));
                                }
                                if (!TextUtils.isEmpty(event.publicUrl)) {
                                    optionItems.add(res.getString(R.string.copy_public_url));
                                }
                            } else {
                                if (!TextUtils.isEmpty(event.publicUrl)) {
                                    optionItems.add(res.getString(R.string.copy_public_url));
                                }
                            }

                            // Transport is offered to non-followers of upcoming events, and live
                            // coverage only for past or live events. Share is always present, and
                            // blocked members is offered only to non-followers.
                            if (!event.follower && !event.past) {
                                optionItems.add(res.getString(R.string.transport));
                            }
                            if (event.past || event.live) {
                                optionItems.add(res.getString(R.string.live_coverage));
                            }
                            optionItems.add(res.getString(R.string.label_share));
                            if (!event.follower) {
                                optionItems.add(res.getString(R.string.blocked_members));
                            }
                            final String[] items = optionItems.toArray(new String[optionItems.size()]);
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The entries are matched by their text, not by index, because
                                    // which entries exist depends on the event's flags and
                                    // privileges. Any new entry needs both an add above and a
                                    // matching branch here.
                                    if (res.getString(R.string.edit_event).equals(items[which])) {
                                        // Editing and reminders work by clicking the real buttons,
                                        // so their behaviour stays in one place. The reminder
                                        // entry is only added when the event isn't past and has
                                        // privilege 131072, the same condition under which
                                        // reminderButton gets its listener.
                                        ViewScheduleActivity.this.editButton.performClick();
                                    } else if (res.getString(R.string.send_event_reminder).equals(items[which])) {
                                        eventHolder.reminderButton.performClick();
                                    } else if (res.getString(R.string.transport).equals(items[which])) {
                                        launchTransportationScreen();
                                    } else if (res.getString(R.string.live_coverage).equals(items[which])) {
                                        Intent intent = new Intent(ViewScheduleActivity.this, LiveEventDetailActivity.class);
                                        intent.putExtra("LiveEventDetailActivity#SCHEDULE_ID", event.scheduleId);
                                        intent.putExtra("LiveEventDetailActivity#SCHEDULE_TYPE", event.type);
                                        intent.putExtra("LiveEventDetailActivity#IS_FOLLOWER", event.follower);
                                        intent.putExtra("LiveEventDetailActivity#PRIVILAGE", event.privilege);
                                        intent.putExtra("LiveEventDetailActivity#LIVE_UPDATE", event.liveUpdates);
                                        // The past flag is passed only for events that aren't
                                        // live, so a live event never arrives marked as past.
                                        if (!event.live) {
                                            intent.putExtra("LiveEventDetailActivity#IS_PAST_EVENT", event.past);
                                        }
                                        StringBuilder scheduleNameStr = new StringBuilder();
                                        if (!TextUtils.isEmpty(event.scheduleName)) {
                                            scheduleNameStr.append(event.scheduleName);
                                        }
                                        if (!TextUtils.isEmpty(event.type)) {
                                            scheduleNameStr.append(" (" + event.type + ")");
                                        }
                                        intent.putExtra("LiveEventDetailActivity#SCHEDULE_NAME", scheduleNameStr.toString());
                                        startActivity(intent);
                                    } else if (res.getString(R.string.label_share).equals(items[which])) {
                                        // The shared text has one "label: value" line per
                                        // available part, in the order team, event, date, time,
                                        // venue. The public URL comes last and only for public
                                        // events.
                                        StringBuilder shareText = new StringBuilder();
                                        StringBuilder teamsStr = new StringBuilder();
                                        if (!TextUtils.isEmpty(event.teamName)) {
                                            teamsStr.append(event.teamName);
                                            if (!TextUtils.isEmpty(event.opponentTeamName)) {
                                                teamsStr.append(" " + res.getString(R.string.vs) + " " + event.opponentTeamName);
                                            }
                                        }
                                        if (!TextUtils.isEmpty(teamsStr.toString())) {
                                            shareText.append(res.getString(R.string.label_team_msg_with_count_part1) + ": " + teamsStr.toString() + "\n");
                                        }

                                        if (!TextUtils.isEmpty(headerStr.toString())) {
                                            shareText.append(res.getString(R.string.title_event) + ": " + headerStr.toString() + "\n");
                                        }
                                        String date = DateHelper.formatFriendlyDate
                                                (event.date, "yyyy-MM-dd", instance, false);
                                        if (!TextUtils.isEmpty(date)) {
                                            shareText.append(res.getString(R.string.hint_date) + ": " + date + "\n");
                                        }
                                        if (!TextUtils.isEmpty(allTimeStr.toString())) {
                                            shareText.append(res.getString(R.string.time) + ": " + allTimeStr.toString() + "\n");
                                        }
                                        if (event.venue != null && !TextUtils.isEmpty(event.venue.name)) {
                                            shareText.append(res.getString(R.string.venue) + ": " + event.venue.name + "\n");
                                        }
                                        if (event.publicEvent && !TextUtils.isEmpty(event.publicUrl)) {
                                            shareText.append(event.publicUrl);
                                        }

                                        ShareUtil.shareContent((byte) -1, null,
                                                shareText.toString(), null, ViewScheduleActivity.instance);
                                    } else if (res.getString(R.string.copy_public_url).equals(items[which])) {
                                        // Before Honeycomb only the older text-only
                                        // ClipboardManager exists. ClipData and setPrimaryClip
                                        // need API 11.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                            android.text.ClipboardManager clipboard =
                                                    (android.text.ClipboardManager)
                                                            getSystemService(CLIPBOARD_SERVICE);
                                            clipboard.setText(event.publicUrl);
                                        } else {
                                            android.content.ClipboardManager clipboard =
                                                    (android.content.ClipboardManager)
                                                            getSystemService(CLIPBOARD_SERVICE);
                                            android.content.ClipData clip =
                                                    android.content.ClipData.newPlainText(
                                                            getString(R.string.copied_text),
                                                            event.publicUrl);
                                            clipboard.setPrimaryClip(clip);
                                        }

                                        ToastUtils.showToast(R.string.url_copied, instance, false);
                                    } else if (items[which].equalsIgnoreCase(res.getString(R.string.blocked_members))) {
                                        startActivity(new Intent(
                                                ViewScheduleActivity.this, BlockedMembersListActivity.class));
                                    }
                                }
                            });
                            // The activity keeps one dialog reference. The previous dialog is
                            // dismissed before the field is replaced, so it isn't left open
                            // without a handle.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            dialog = builder.create();
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

                                    boolean processed = false;
                                    // The first press of the search key (repeat count 0) is
                                    // consumed so the dialog ignores it. Every other key goes
                                    // through the default handling.
                                    if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                                            event.getRepeatCount() == 0) {
                                        processed = true;
                                    }
                                    return processed;
                                }
                            });
                            // A touch outside closes the menu, the same as choosing nothing.
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        }
                    });

                    // The attendance button is shown only to non-followers of upcoming events.
                    // schedule and event are the same object at this point.
                    if (!schedule.past && !schedule.follower) {
                        eventHolder.addGuestText.setVisibility(View.VISIBLE);
                        eventHolder.addGuestText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The checks run in order. A locked event blocks members without
                                // privilege 8192 unless they are already going (attendance 1).
                                // Next, a volunteer-only event asks those members to sign up
                                // first. Going members open their guest list, and everyone else is
                                // asked to confirm before guests are added.
                                if (event.attendanceLocked
                                        && (!Person.hasPrivilege(event.privilege, 8192))
                                        && event.attendance != 1) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.event_locked_feature_blocked_msg));
                                    showCustomDialog(1, b);
                                } else if (event.volunteerOnly &&
                                        (!Person.hasPrivilege(event.privilege, 8192))
                                        && event.attendance != 1) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.need_signup_message));
                                    showCustomDialog(86, b);
                                } else if (schedule.attendance == 1) {
                                    Intent guestList = new Intent(ViewScheduleActivity.this, GuestListActivity.class);
                                    guestList.putExtra("GuestListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", event.teamId);
                                    guestList.putExtra("GuestListActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);
                                    guestList.putExtra("GuestListActivity#BOOLEAN_EXTRA_IS_ME", true);
                                    guestList.putExtra("GuestListActivity#IS_PAST_EVENT", schedule.past);
                                    startActivity(guestList);
                                } else {
                                    Bundle addGuestArgs = new Bundle(2);
                                    addGuestArgs.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    addGuestArgs.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.add_guest_going_status_change_confirm_msg));
                                    // The flag and team id let the shared dialog handler tell this
                                    // confirmation apart from the plain message dialogs that also
                                    // use id 1.
                                    addGuestArgs.putBoolean("ViewScheduleActivity#DIALOG_ADD_GUEST_CONFIRMATION", true);
                                    addGuestArgs.putString("ViewScheduleActivity#DIALOG_TEAM_ID", event.teamId);
                                    showCustomDialog(1, addGuestArgs);
                                }
                            }
                        });
                    } else {
                        eventHolder.addGuestText.setVisibility(View.GONE);
                    }
                    eventHolder.attendanceContainer.setVisibility(View.VISIBLE);
                    eventHolder.goingLayout.setVisibility(View.VISIBLE);
                    // Privilege 8388608 opens team-wide attendance. Past or current events go to
                    // the past-event tab screen, and upcoming ones to the future-event screen.
                    if (Person.hasPrivilege(schedule.privilege, 8388608)) {
                        eventHolder.setTeamAttendanceText.setVisibility(View.VISIBLE);
                        eventHolder.setTeamAttendanceText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                if (schedule.past || schedule.current) {
                                    intent.setClass(ViewScheduleActivity.this, SetAttendanceForPastEventTabActivity.class);
                                    intent.putExtra("SetAttendanceForPastEventTabActivity#TeamId", event.teamId);
                                    intent.putExtra("SetAttendanceForPastEventTabActivity#PRIVILEGE", event.privilege);
                                } else {
                                    intent.setClass(ViewScheduleActivity.this, SetAttendanceForFutureEventTabActivity.class);
                                    intent.putExtra("SetAttendanceForFutureEventTabActivity#TeamId", event.teamId);
                                    intent.putExtra("SetAttendanceForFutureEventTabActivity#PRIVILEGE", event.privilege);
                                }
                                startActivity(intent);
                            }
                        });
                    } else {
                        eventHolder.setTeamAttendanceText.setVisibility(View.GONE);
                    }
                    // Past events show the recorded attendanceStatus, while upcoming events show
                    // the member's attendance reply.
                    eventHolder.goingStatusText.setText(res.getString
                            (schedule.getAttendanceNameResId(schedule.past ? schedule.attendanceStatus : schedule.attendance)));
                    // Followers cannot change attendance on past or current events, so the whole
                    // block is hidden. For upcoming events they get the attendance dialog.
                    if (schedule.follower) {
                        if (schedule.past || schedule.current) {
                            eventHolder.attendanceContainer.setVisibility(View.GONE);
                        } else {
                            // These values are captured at bind time, so the dialog opens with the
                            // state the row was drawn with.
                            final boolean volunteerOnly = event.volunteerOnly;
                            final int signupItemsVolunteered = event.signupItemsVolunteered;
                            final EventHeaderViewHolder capturedHolder = eventHolder;
                            eventHolder.goingStatusText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ViewScheduleActivity.this.showAttendanceDialog(
                                            signupItemsVolunteered, volunteerOnly,
                                            event.follower, capturedHolder.goingStatusText.getText().toString(), null);
                                }
                            });
                        }
                    } else {
                        eventHolder.goingStatusText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ViewScheduleActivity.this, event.past ?
                                        SetAttendanceByMemberForPastEventActivity.class :
                                        SetAttendanceByMemberForFutureEventActivity.class);
                                ((MainApplication) getApplication()).setSelectedSchedule(event);
                                startActivity(intent);
                            }
                        });
                        // The logged-in user counts as a parent when a registered entry in
                        // event.parents is marked as them. The first such entry is used, and their
                        // children each get a status row below.
                        if (event.parents != null && !event.parents.isEmpty()) {
                            Person parent = null;
                            boolean isParentAdmin = false;
                            for (Person p : event.parents) {
                                if (p != null && p.isRegistered() && p.isMemberIsYou()) {
                                    isParentAdmin = true;
                                    parent = p;
                                    break;
                                }
                            }
                            if (isParentAdmin) {
                                Logger.logLine("ViewScheduleActivity", "Logged-in user is Parent");
                                ArrayList<Person> childs = null;
                                // Without personWrapper no children can be looked up, so no child
                                // rows are added.
                                if (ViewScheduleActivity.instance != null && personWrapper != null) {
                                    childs = personWrapper.getChilds(parent.memberId);
                                }
                                if (childs != null && !childs.isEmpty()) {
                                    Logger.logLine("ViewScheduleActivity", "Logged-in user is Parent and has some childs: " + childs.size());
                                    for (Person p : childs) {
                                        // Each child row is inflated fresh and added to
                                        // unregChildInfoLayout, which was cleared at the top of
                                        // this bind.
                                        View child = LayoutInflater.from(ViewScheduleActivity.this)
                                                .inflate(R.layout.row_for_unregistered_child_going_status, null);
                                        TextView name = (TextView) child.findViewById(R.id.TextView_unreg_child_name);
                                        name.setText(p.getFullName());
                                        TextView status = (TextView) child.findViewById(R.id.TextView_unreg_child_status);
                                        // Like the header status, a child shows attendanceStatus
                                        // for past events and attendance otherwise.
                                        status.setText(res.getString
                                                (schedule.getAttendanceNameResId(schedule.past ? p.attendanceStatus : p.attendance)));
                                        status.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(ViewScheduleActivity.this, event.past ?
                                                        SetAttendanceByMemberForPastEventActivity.class :
                                                        SetAttendanceByMemberForFutureEventActivity.class);
                                                ((MainApplication) getApplication()).setSelectedSchedule(event);
                                                startActivity(intent);
                                            }
                                        });
                                        eventHolder.unregChildInfoLayout.addView(child);
                                    }
                                }
                            }
                        }

                    }

                    // The venue block needs a venue with a name. Otherwise it shows "to be
                    // determined" and hides check-in and the map link.
                    if (event.venue != null && !TextUtils.isEmpty(event.venue.name)) {
                        eventHolder.venueDetailText.setText(event.venue.name);
                        eventHolder.venueContainer.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Coordinates are used only when both are non-zero, so a latitude
                                // or longitude of exactly 0.0 counts as missing. The venue is then
                                // looked up as a web map search instead.
                                if (event.venue.lat != 0.0 && event.venue.lon != 0.0) {
                                    LatLng latlon = new LatLng(event.venue.lat, event.venue.lon);
                                    Intent intent = new Intent(ViewScheduleActivity.this, MapActivity.class);
                                    intent.putExtra("MapActivity#LAT", latlon.latitude);
                                    intent.putExtra("MapActivity#LON", latlon.longitude);
                                    intent.putExtra("MapActivity#TITLE", event.venue.name);
                                    startActivity(intent);
                                } else {
                                    String mapSearch;
                                    // The address is preferred over the name for the search. If
                                    // both are empty, nothing opens.
                                    if (!TextUtils.isEmpty(event.venue.address)) {
                                        mapSearch = event.venue.address;
                                    } else {
                                        mapSearch = event.venue.name;
                                    }
                                    if (!TextUtils.isEmpty(mapSearch)) {
                                        Intent intent = new Intent(ViewScheduleActivity.this, CustomWebViewActivity.class);
                                        intent.putExtra("CustomWebviewFragment#web_url", "https://www.google.co.in/maps?z=15&q=" + Uri.encode(mapSearch));
                                        intent.putExtra("CustomWebviewFragment#title", mapSearch);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                        eventHolder.venueContainer.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                // A long press offers copying the venue. The listener returns true
                                // so the press doesn't also fire the click that opens the map.
                                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                final String[] venueItems = {res.getString(R.string.copy_venue)};
                                builder.setItems(venueItems, new DialogInterface.OnClickListener() {

                                    @SuppressLint("NewApi")
                                    @SuppressWarnings("deprecation")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (res.getString(R.string.copy_venue).equals(venueItems[which])) {
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                                android.text.ClipboardManager clipboard =
                                                        (android.text.ClipboardManager)
                                                                getSystemService(CLIPBOARD_SERVICE);
                                                clipboard.setText(event.publicUrl);
                                            } else {
                                                android.content.ClipboardManager clipboard =
                                                        (android.content.ClipboardManager)
                                                                getSystemService(CLIPBOARD_SERVICE);
                                                android.content.ClipData clip =
                                                        android.content.ClipData.newPlainText(
                                                                getString(R.string.copied_text),
                                                                event.venue.name);
                                                clipboard.setPrimaryClip(clip);
                                            }
                                            ToastUtils.showToast(R.string.venue_copied, instance, false);
                                        }
                                    }
                                });
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                dialog = builder.create();
                                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                    @Override
                                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

                                        boolean processed = false;
                                        if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                                                event.getRepeatCount() == 0) {
                                            processed = true;
                                        }
                                        return processed;
                                    }
                                });
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                return true;
                            }
                        });

                        // checkedIn is a string. Only "true" and "false", in any case, set the
                        // text and icon, and an empty value hides the check-in entry.
                        if (!TextUtils.isEmpty(event.checkedIn)) {
                            if (event.checkedIn.toLowerCase(Locale.getDefault()).equals("true")) {
                                eventHolder.checkinText.setText(R.string.checkedin);
                                Drawable drawable = res.getDrawable(R.drawable.checkedin);
                                eventHolder.checkinText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                                eventHolder.checkinText.setVisibility(View.VISIBLE);
                            } else if (event.checkedIn.toLowerCase(Locale.getDefault()).equals("false")) {
                                eventHolder.checkinText.setText(R.string.checkin);
                                Drawable drawable = res.getDrawable(R.drawable.checkin);
                                eventHolder.checkinText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                                eventHolder.checkinText.setVisibility(View.VISIBLE);
                            }

                            eventHolder.checkinText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The check is repeated at click time on the event captured at
                                    // bind.
                                    if (event.checkedIn.toLowerCase(Locale.getDefault()).equals("true")) {
                                        Bundle b = new Bundle(2);
                                        b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                                getResources().getString(R.string.app_name));
                                        b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                                getResources().getString(R.string.checkin_already_done));
                                        showCustomDialog(1, b);
                                    } else if (event.checkedIn.toLowerCase(Locale.getDefault()).equals("false")) {
                                        // The field is pointed at this event before starting
                                        // check-in, so the flow works on the event that was
                                        // tapped.
                                        ViewScheduleActivity.this.schedule = event;
                                        checkGpsForEventCheckIn();
                                    }
                                }
                            });
                        } else {
                            eventHolder.checkinText.setVisibility(View.GONE);
                        }
                        eventHolder.viewMapText.setVisibility(View.VISIBLE);
                    } else {
                        eventHolder.venueDetailText.setText(R.string.to_be_determine);
                        eventHolder.checkinText.setVisibility(View.GONE);
                        eventHolder.viewMapText.setVisibility(View.GONE);
                    }

                    // The signup block is hidden for followers, and also when the user has
                    // volunteered for nothing, the event has no items to sign up for, and the user
                    // lacks privilege 1024.
                    if (schedule.follower || (event.signupItemsVolunteered == 0 &&
                            !event.hasItemsToSignup && !Person.hasPrivilege(event.privilege, 1024))) {
                        eventHolder.signUpStatusText.setVisibility(View.GONE);
                        eventHolder.signupItemContainer.setVisibility(View.GONE);
                    } else {
                        eventHolder.signUpStatusText.setVisibility(View.VISIBLE);
                        eventHolder.signupItemContainer.setVisibility(View.VISIBLE);
                        // With no items yet, holders of privilege 1024 see "add". Everyone else
                        // sees "view".
                        if (schedule.signupItemsCount <= 0 &&
                                Person.hasPrivilege(event.privilege, 1024)) {
                            eventHolder.actionSignupItemsText.setText(R.string.add);
                        } else {
                            eventHolder.actionSignupItemsText.setText(R.string.view);
                        }
                        if (schedule.signupItemsCount <= 0) {
                            eventHolder.signupItemLabelText.setText(R.string.signup_items);
                        } else {
                            // Example: 3 items gives the label "signup items (3)".
                            eventHolder.signupItemLabelText.setText(res.getString(R.string.signup_items) +
                                    " (" + schedule.signupItemsCount + ")");
                        }
                        if (schedule.signupItemsCount <= 0) {
                            if (Person.hasPrivilege(event.privilege, 1024)) {
                                eventHolder.signUpStatusText.setText(R.string.add_signup_item_here);
                            } else {
                                eventHolder.signUpStatusText.setText(R.string.no_signup_item_created);
                            }
                        } else {
                            // One volunteered item uses the singular "item", and any larger count
                            // uses "items" with the number.
                            if (event.signupItemsVolunteered == 0) {
                                eventHolder.signUpStatusText.setText(R.string.not_signed_up_for_items);
                            } else if (event.signupItemsVolunteered == 1) {
                                eventHolder.signUpStatusText.setText(String.format
                                        (res.getString(R.string.signed_up_for_items), "1", res.getString(R.string.item)));
                            } else {
                                eventHolder.signUpStatusText.setText(String.format
                                        (res.getString(R.string.signed_up_for_items), "" + event.signupItemsVolunteered, res.getString(R.string.items)));
                            }
                        }

                        eventHolder.signupItemContainer.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // If the licence doesn't allow signup items for this team, the tap
                                // stops here.
                                if (!LicenceManager.checkFeatureAvailable(instance, "teamEventSignupItems", schedule.teamId)) {
                                    return;
                                }

                                // The same lock rule as the attendance button: a locked event
                                // blocks members without privilege 8192 unless they are going.
                                if (event.attendanceLocked
                                        && (!Person.hasPrivilege(event.privilege, 8192))
                                        && (event.attendance != 1)) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.event_locked_feature_blocked_msg));
                                    showCustomDialog(1, b);
                                } else {
                                    // With existing items the register screen opens. With none,
                                    // only holders of privilege 1024 go to the item detail screen
                                    // to create one, and others get nothing.
                                    if (schedule.signupItemsCount > 0) {
                                        Intent signupItemIntent = new Intent(ViewScheduleActivity.this, RegisterSignupItemsActivity.class);
                                        // Members who aren't going (attendance other than 1) get a
                                        // popup before signing up.
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#IS_SHOW_POPUP_BEFORE_SIGNUP", schedule.attendance == 1 ? false : true);
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#PRIVILEGE", schedule.privilege);
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#SIGNUP_ITEM_COUNT", schedule.signupItemsCount);
                                        // An empty list is sent when there are no invitees, so the
                                        // receiver always gets a list.
                                        signupItemIntent.putExtra("RegisterSignupItemsActivity#STRING_EXTRA_SELECTED_IDS", schedule.invitees != null ? schedule.invitees : new ArrayList<String>());
                                        // Custom starts have no numeric times, so start and end
                                        // are sent only for timed events.
                                        if (!schedule.customStart) {
                                            signupItemIntent.putExtra("RegisterSignupItemsActivity#START_TIME", schedule.startTime);
                                            signupItemIntent.putExtra("RegisterSignupItemsActivity#END_TIME", schedule.endTime);
                                        }
                                        // Request code 2 identifies the result of this screen.
                                        startActivityForResult(signupItemIntent, 2);
                                    } else if (Person.hasPrivilege(event.privilege, 1024)) {
                                        Intent intent = new Intent();
                                        intent.setClass(ViewScheduleActivity.this, SignupItemDetailActivity.class);
                                        intent.putExtra("SignupItemDetailActivity#SCHEDULE_ID", schedule.scheduleId);
                                        intent.putExtra("SignupItemDetailActivity#TEAM_ID", schedule.teamId);
                                        if (!schedule.customStart) {
                                            intent.putExtra("SignupItemDetailActivity#START_TIME", schedule.startTime);
                                            intent.putExtra("SignupItemDetailActivity#END_TIME", schedule.endTime);
                                        }
                                        intent.putExtra("SignupItemDetailActivity#OPEN_SIGNUP_LIST_ON_CLOSE", true);
                                        // This privilege comes from the application, not from the
                                        // event.
                                        intent.putExtra("SignupItemDetailActivity#INT_EXTRA_PRIVILEGE", ((MainApplication) getApplication()).getItemCount());
                                        intent.putExtra("SignupItemDetailActivity#STRING_EXTRA_SELECTED_IDS", schedule.invitees);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                    }

                    // Followers don't see refreshments.
                    if (event.follower) {
                        eventHolder.bringingContainer.setVisibility(View.GONE);
                    } else {
                        eventHolder.bringingContainer.setVisibility(View.VISIBLE);
                        eventHolder.myBringingStatusText.setText(R.string.no_items_bringing);
                        Linkify.addLinks(eventHolder.myBringingStatusText, Linkify.ALL);
                        boolean bringing = false;
                        // The first volunteer whose memberId matches the event's memberId supplies
                        // the text. Without a match the row keeps "no items bringing" and offers
                        // "add".
                        if (event.refreshmentVolunteers != null) {
                            for (RefreshmentVolunteer volunteer : event.refreshmentVolunteers) {
                                if (volunteer.memberId.equals(event.memberId)) {
                                    eventHolder.myBringingStatusText.setText(volunteer.items);
                                    bringing = true;
                                    break;
                                }
                            }
                        }
                        if (bringing) {
                            eventHolder.iAmBringingText.setText(R.string.edit);
                        } else {
                            eventHolder.iAmBringingText.setText(R.string.add);
                        }
                        eventHolder.bringingContainer.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // The same checks, in the same order, as the attendance button.
                                // Lock first, then signup.
                                if (event.attendanceLocked
                                        && (!Person.hasPrivilege(event.privilege, 8192))
                                        && (event.attendance != 1)) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.event_locked_feature_blocked_msg));
                                    showCustomDialog(1, b);
                                } else if (event.volunteerOnly && (!Person.hasPrivilege(event.privilege, 8192))
                                        && (event.attendance != 1)) {
                                    Bundle b = new Bundle(2);
                                    b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                            getResources().getString(R.string.app_name));
                                    b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                            getResources().getString(R.string.need_signup_message));
                                    showCustomDialog(86, b);
                                } else {
                                    Intent intent = new Intent(ViewScheduleActivity.this, RefreshmentsActivity.class);
                                    intent.putExtra("RefreshmentsActivity#STRING_EXTRA_MEMBER_ID", event.memberId);
                                    intent.putExtra("RefreshmentsActivity#STRING_EXTRA_SCHEDULE_ID", event.scheduleId);
                                    intent.putExtra("RefreshmentsActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", event.teamId);
                                    intent.putExtra("RefreshmentsActivity#PRIVILEGE", event.privilege);
                                    intent.putExtra("RefreshmentsActivity#BYTE_EXTRA_ATTENDANCE", event.attendance);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                    // The roster title waits until the roster has loaded. Past events show "event
                    // attendance", upcoming ones "who is going".
                    if (hasLoaded) {
                        eventHolder.rosterTitleText.setVisibility(View.VISIBLE);
                        if (schedule.past) {
                            eventHolder.rosterTitleText.setText(R.string.event_attendance);
                        } else {
                            eventHolder.rosterTitleText.setText(R.string.who_is_going);
                        }
                    } else {
                        eventHolder.rosterTitleText.setVisibility(View.GONE);
                    }

                    // Badges with a zero or negative count are hidden, the guest badge included.
                    if (guestCount <= 0) {
                        eventHolder.guestsCountContainer.setVisibility(View.GONE);
                    } else {
                        eventHolder.guestsCountContainer.setVisibility(View.VISIBLE);
                        eventHolder.guestsCountText.setText("" + guestCount);
                    }

                    if (coachCount <= 0) {
                        eventHolder.coachesCountContainer.setVisibility(View.GONE);
                    } else {
                        // The count badge background must be a layer list with a GradientDrawable
                        // layer Shape_half_circle, or these casts fail. Each badge tints that
                        // layer with its own color.
                        LayerDrawable rapp = (LayerDrawable) eventHolder.coachesCountText.getBackground();
                        GradientDrawable circle = (GradientDrawable) rapp.findDrawableByLayerId(R.id.Shape_half_circle);
                        circle.setColor(getResources().getColor(R.color.blue_grey_600));
                        eventHolder.coachesCountContainer.setVisibility(View.VISIBLE);
                        int text = R.string.organizers;
                        // The team category picks the wording. "Sport" gives coaches and players,
                        // "School" gives teachers and students, and anything else gives organizers
                        // and members.
                        if (!TextUtils.isEmpty(event.teamCategory)) {
                            if (event.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                text = R.string.coaches;
                            } else if (event.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                text = R.string.teachers;
                            }
                        }
                        eventHolder.coachCountLabelText.setText(text);
                        // Each badge shows going over total on two lines. Example: 3 going of 12
                        // gives "3\n12".
                        eventHolder.coachesCountText.setText(coachGoingCount + "\n" + coachCount);
                    }

                    if (this.playerCount <= 0) {
                        eventHolder.playersCountContainer.setVisibility(View.GONE);
                    } else {
                        LayerDrawable rapp = (LayerDrawable) eventHolder.playersCountText.getBackground();
                        GradientDrawable circle = (GradientDrawable) rapp.findDrawableByLayerId(R.id.Shape_half_circle);
                        circle.setColor(getResources().getColor(R.color.green_dark));
                        eventHolder.playersCountContainer.setVisibility(View.VISIBLE);
                        int text = R.string.members;
                        if (!TextUtils.isEmpty(event.teamCategory)) {
                            if (event.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                text = R.string.players;
                            } else if (event.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                text = R.string.students;
                            }
                        }
                        eventHolder.playersCountLabelText.setText(text);
                        eventHolder.playersCountText.setText(playerGoingCount + "\n" + this.playerCount);
                    }

                    if (parentCount <= 0) {
                        eventHolder.parentsCountContainer.setVisibility(View.GONE);
                    } else {
                        LayerDrawable rapp = (LayerDrawable) eventHolder.parentsCountText.getBackground();
                        GradientDrawable circle = (GradientDrawable) rapp.findDrawableByLayerId(R.id.Shape_half_circle);
                        circle.setColor(getResources().getColor(R.color.primary_darkest_color));
                        eventHolder.parentsCountContainer.setVisibility(View.VISIBLE);
                        eventHolder.parentsCountText.setText(parentGoingCount + "\n" + parentCount);
                    }

                    if (otherCount <= 0) {
                        eventHolder.othersCountContainer.setVisibility(View.GONE);
                    } else {
                        LayerDrawable rapp = (LayerDrawable) eventHolder.othersCountText.getBackground();
                        GradientDrawable circle = (GradientDrawable) rapp.findDrawableByLayerId(R.id.Shape_half_circle);
                        circle.setColor(getResources().getColor(R.color.google_button));
                        eventHolder.othersCountContainer.setVisibility(View.VISIBLE);
                        eventHolder.othersCountText.setText(otherGoingCount + "\n" + otherCount);
                    }

                    if (event.follower) {
                        eventHolder.attachmentContainer.setVisibility(View.GONE);
                        eventHolder.adminAttachmentContainer.setVisibility(View.GONE);
                    } else {
                        // At most one of match_admin and admin can be true, since each applies to
                        // one kind of event only.
                        boolean match_admin = false;
                        if (schedule.isMatchType(instance)) {
                            if (Person.hasPrivilege(schedule.privilege, 32768)) {
                                match_admin = true;
                            }
                        }
                        boolean admin = false;
                        if (!schedule.isMatchType(instance)) {
                            if (Person.hasPrivilege(schedule.privilege, 256)) {
                                admin = true;
                            }
                        }
                        // A file type of -1 is treated as no attachment throughout this block.
                        byte type = FileSystemHelper.getFileTypeCode(event.notesAttachmentUrl);
                        // The notes block is hidden only when the user can't edit and there is
                        // nothing to show: no attachment, no notes and no weblink.
                        if ((!admin) && !match_admin && (type == -1) && TextUtils.isEmpty(event.notes) && event.notesWeblink == null) {
                            eventHolder.attachmentContainer.setVisibility(View.GONE);
                        } else {
                            eventHolder.attachmentContainer.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(event.notes)) {
                                // The read link just forwards the tap to the notes text, which
                                // opens the full notes dialog.
                                eventHolder.readNotesText.setVisibility(View.VISIBLE);
                                final EventHeaderViewHolder capturedHolder = eventHolder;
                                eventHolder.readNotesText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        capturedHolder.noteDetailText.performClick();
                                    }
                                });
                                eventHolder.noteDetailText.setVisibility(View.VISIBLE);
                                eventHolder.noteDetailText.setText(event.notes);
                                eventHolder.noteDetailText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                        // The edit-box layout is reused read-only. The input is
                                        // hidden and the message scrolls and has links made
                                        // clickable.
                                        final View dialogView = LayoutInflater.from(instance).inflate(R.layout.dialog_edit_box, null);
                                        UiUtils.setDialogTitle(R.string.event_notes, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
                                        builder.setView(dialogView);
                                        dialogView.findViewById(R.id.EditText_box).setVisibility(View.GONE);
                                        TextView messageEditText = (TextView) dialogView.findViewById(R.id.TextView_message);
                                        messageEditText.setText(event.notes);
                                        messageEditText.setVisibility(View.VISIBLE);
                                        messageEditText.setMovementMethod(new ScrollingMovementMethod());
                                        Linkify.addLinks(messageEditText, Linkify.ALL);
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The field holds this dialog, since it is assigned
                                                // below before show().
                                                ViewScheduleActivity.this.dialog.dismiss();
                                                UiUtils.hideKeyboard(instance, dialogView);
                                            }
                                        });
                                        dialog = builder.create();
                                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                            @Override
                                            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

                                                boolean processed = false;
                                                if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                                                        event.getRepeatCount() == 0) {
                                                    processed = true;
                                                }
                                                return processed;
                                            }
                                        });
                                        dialog.setCanceledOnTouchOutside(true);
                                        dialog.show();
                                    }
                                });
                            } else {
                                eventHolder.noteDetailText.setVisibility(View.GONE);
                                eventHolder.readNotesText.setVisibility(View.GONE);
                            }
                            // isAdd means nothing exists yet. Editors then see "add", and the
                            // whole container forwards taps to the add action.
                            boolean isAdd = (type == -1) && TextUtils.isEmpty(event.notes)
                                    && event.notesWeblink == null;

                            if (!(admin || match_admin)) {
                                // For non-editors the label follows what exists. Notes alone give
                                // "notes", an attachment or weblink without notes gives
                                // "attachment", and both give the combined label.
                                if ((event.notesWeblink == null && type == -1) || TextUtils.isEmpty(event.notes)) {
                                    if (event.notesWeblink == null && type == -1) {
                                        if (!TextUtils.isEmpty(event.notes)) {
                                            eventHolder.attachedImageLabelText.setText(R.string.title_notes);
                                        }
                                    } else {
                                        eventHolder.attachedImageLabelText.setText(R.string.attachment);
                                    }
                                } else {
                                    eventHolder.attachedImageLabelText.setText(R.string.event_detail_and_attachment);
                                }
                                eventHolder.viewAttachmentText.setVisibility(View.GONE);
                                eventHolder.addNotesText.setVisibility(View.GONE);
                            } else {
                                eventHolder.attachedImageLabelText.setText(R.string.event_detail_and_attachment);
                                if (isAdd) {
                                    eventHolder.viewAttachmentText.setText(R.string.add);
                                    eventHolder.addNotesText.setVisibility(View.VISIBLE);
                                    final EventHeaderViewHolder capturedHolder = eventHolder;
                                    eventHolder.attachmentContainer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            capturedHolder.viewAttachmentText.performClick();
                                        }
                                    });
                                } else {
                                    eventHolder.viewAttachmentText.setText(R.string.edit);
                                    eventHolder.addNotesText.setVisibility(View.GONE);
                                }
                                final boolean addingNotes = isAdd;
                                eventHolder.viewAttachmentText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ViewScheduleActivity.this, AddNotesAndAttachment.class);
                                        intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_TEAM_ID_WITH_COMMA", event.teamId);
                                        intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_NOTES", event.notes);
                                        intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_ATTACHMENTS", event.notesAttachmentUrl);
                                        intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_SCHEDULE_ID", event.scheduleId);
                                        intent.putExtra("AddNotesAndAttachment#BOOLEAN_EXTRA_IS_EDIT_MODE", !addingNotes);
                                        intent.putExtra("AddNotesAndAttachment#IS_ADMIN_NOTES", false);
                                        if (event.notesWeblink != null) {
                                            intent.putExtra("AddNotesAndAttachment#WEBLINK_URL", event.notesWeblink.url);
                                            intent.putExtra("AddNotesAndAttachment#WEBLINK_TITLE", event.notesWeblink.title);
                                        }
                                        startActivity(intent);
                                    }
                                });
                            }

                            eventHolder.addNotesText.setText(R.string.add_notes_or_attachments_here);
                            // A weblink takes precedence over a file attachment. Its title
                            // replaces the add-notes hint, and the icon opens the link.
                            if (event.notesWeblink != null) {
                                eventHolder.attachedImage.setVisibility(View.VISIBLE);
                                eventHolder.attachedImage.setImageResource(R.drawable.ic_weblink);
                                eventHolder.attachedImage.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(ViewScheduleActivity.this, CustomWebViewActivity.class);
                                        intent.putExtra("CustomWebviewFragment#web_url", event.notesWeblink.url);
                                        intent.putExtra("CustomWebviewFragment#title", event.notesWeblink.title);
                                        intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                                        startActivity(intent);
                                    }
                                });
                                eventHolder.addNotesText.setVisibility(View.VISIBLE);
                                eventHolder.addNotesText.setText(event.notesWeblink.title);
                            } else if (type != -1) {
                                eventHolder.attachedImage.setImageResource(R.drawable.ic_action_picture);
                                eventHolder.attachedImage.setVisibility(View.VISIBLE);
                                ImageViewAware attachmentAware = new ImageViewAware(eventHolder.attachedImage, false);
                                final ProgressBar progress = eventHolder.imageLoadProgress;
                                // Type 8 is loaded straight from the URL through the image loader
                                // and opens full screen on tap. Every other type first needs a
                                // local file.
                                if (type == 8) {
                                    getImageLoader().displayImage(event.notesAttachmentUrl,
                                            attachmentAware, getDisplayOptions(false, true, false),
                                            new ImageFailListener(instance, attachmentAware) {

                                                @Override
                                                public void onLoadingComplete(String imageUri, View view,
                                                                              Bitmap loadedImage) {
                                                    // The spinner captured at bind is hidden only while
                                                    // the view still has a context.
                                                    if (view != null && view.getContext() != null) {
                                                        if (progress != null) {
                                                            progress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onLoadingFailed(String imageUri, View view,
                                                                            FailReason failReason) {
                                                    super.onLoadingFailed(imageUri, view, failReason);
                                                    if (view != null && view.getContext() != null) {
                                                        if (progress != null) {
                                                            progress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onLoadingCancelled(String imageUri, View view) {
                                                    super.onLoadingCancelled(imageUri, view);
                                                    if (view != null && view.getContext() != null) {
                                                        if (progress != null) {
                                                            progress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            });
                                    eventHolder.attachedImage.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            UiUtils.showFullImageScreen(ViewScheduleActivity.this, event.notesAttachmentUrl);
                                        }
                                    });
                                } else {
                                    // The local file path is derived from the URL and its file
                                    // name, so the same URL always maps to the same file.
                                    File noteFile = FileSystemHelper.getDownloadFile(
                                            instance, event.notesAttachmentUrl, FileSystemHelper.getFileName(event.notesAttachmentUrl));
                                    if (noteFile != null && !TextUtils.isEmpty(event.notesAttachmentUrl)) {
                                        // A download starts only when the local copy is missing or
                                        // empty and the URL isn't already in downloadingUrls.
                                        // Rebinding the same row while a download runs therefore
                                        // never starts a second task for the same attachment.
                                        if ((!noteFile.exists() || (noteFile.length() <= 0))
                                                && (!downloadingUrls.contains(event.notesAttachmentUrl))) {
                                            downloadingUrls.add(event.notesAttachmentUrl);
                                            // The URL goes on the view's tag before the task
                                            // starts, so a recycled view can be told apart from
                                            // the one the download was started for.
                                            eventHolder.attachedImage.setTag(event.notesAttachmentUrl);
                                            new AttachmentDownloadTask(eventHolder.attachedImage,
                                                    progress, type, false, noteFile.getAbsolutePath()
                                            ).execute(new String[]{event.notesAttachmentUrl});
                                        }
                                    }
                                    // While the URL is still listed as downloading, the row shows
                                    // only the spinner and no stale image from a previous bind.
                                    // Otherwise the file is loaded through loadImage.
                                    if ((event.notesAttachmentUrl != null) && downloadingUrls.contains(event.notesAttachmentUrl)) {
                                        progress.setVisibility(View.VISIBLE);
                                        eventHolder.attachedImage.setImageDrawable(null);
                                    } else {
                                        ViewScheduleActivity.this.loadImage(
                                                instance, eventHolder.attachedImage, getImageLoader(),
                                                progress, getDisplayOptions(false, true, false), event.notesAttachmentUrl, false);
                                    }
                                    eventHolder.attachedImage.setOnClickListener(
                                            new AttachmentClickListener(
                                                    this, noteFile, event, eventHolder.attachedImage, progress, type));
                                }
                            } else {
                                eventHolder.attachedImage.setVisibility(View.GONE);
                            }
                        }

                        // The admin block follows the same rules as the event notes, but uses the
                        // admin fields and is shown only to editors.
                        byte adminFileType = FileSystemHelper.getFileTypeCode(event.adminNotesAttachmentUrl);
                        if (event.follower || !(match_admin || admin)) {
                            eventHolder.adminAttachmentContainer.setVisibility(View.GONE);
                        } else {
                            eventHolder.adminAttachmentContainer.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(event.adminNotes)) {
                                eventHolder.readAdminNotesText.setVisibility(View.VISIBLE);
                                final EventHeaderViewHolder capturedHolder = eventHolder;
                                eventHolder.readAdminNotesText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        capturedHolder.adminNoteDetailText.performClick();
                                    }
                                });

                                eventHolder.adminNoteDetailText.setVisibility(View.VISIBLE);
                                eventHolder.adminNoteDetailText.setText(event.adminNotes);
                                eventHolder.adminNoteDetailText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                        final View dialogView = LayoutInflater.from(instance).inflate(R.layout.dialog_edit_box, null);
                                        UiUtils.setDialogTitle(R.string.admin_notes, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
                                        builder.setView(dialogView);
                                        dialogView.findViewById(R.id.EditText_box).setVisibility(View.GONE);
                                        TextView messageEditText = (TextView) dialogView.findViewById(R.id.TextView_message);
                                        messageEditText.setText(event.adminNotes);
                                        messageEditText.setVisibility(View.VISIBLE);
                                        messageEditText.setMovementMethod(new ScrollingMovementMethod());

                                        Linkify.addLinks(messageEditText, Linkify.ALL);
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ViewScheduleActivity.this.dialog.dismiss();
                                                UiUtils.hideKeyboard(instance, dialogView);
                                            }
                                        });
                                        dialog = builder.create();
                                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                            @Override
                                            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

                                                boolean processed = false;
                                                if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                                                        event.getRepeatCount() == 0) {
                                                    processed = true;
                                                }
                                                return processed;
                                            }
                                        });
                                        dialog.setCanceledOnTouchOutside(true);
                                        dialog.show();
                                    }
                                });
                            } else {
                                eventHolder.adminNoteDetailText.setVisibility(View.GONE);
                                eventHolder.readAdminNotesText.setVisibility(View.GONE);
                            }
                            boolean isAdd = (adminFileType == -1) && TextUtils.isEmpty(event.adminNotes)
                                    && event.adminNotesWeblink == null;
                            eventHolder.adminAttachedImageLabelText.setText(R.string.admin_notes_and_attachment);
                            if (isAdd) {
                                eventHolder.editAttachmentText.setText(R.string.add);
                                eventHolder.adminAddNotesText.setVisibility(View.VISIBLE);
                                final EventHeaderViewHolder capturedHolder = eventHolder;
                                eventHolder.adminAttachmentContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        capturedHolder.editAttachmentText.performClick();
                                    }
                                });
                            } else {
                                eventHolder.editAttachmentText.setText(R.string.edit);
                                eventHolder.adminAddNotesText.setVisibility(View.GONE);
                            }
                            final boolean addingAdminNotes = isAdd;
                            eventHolder.editAttachmentText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // If the licence doesn't allow admin notes for this team, the
                                    // tap stops here.
                                    if (!LicenceManager.checkFeatureAvailable(
                                            instance, "teamAdminNotes", event.teamId)) {
                                        return;
                                    }
                                    Intent intent = new Intent(ViewScheduleActivity.this, AddNotesAndAttachment.class);
                                    intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_TEAM_ID_WITH_COMMA", event.teamId);
                                    intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_NOTES", event.adminNotes);
                                    intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_ATTACHMENTS", event.adminNotesAttachmentUrl);
                                    intent.putExtra("AddNotesAndAttachment#STRING_EXTRA_SCHEDULE_ID", event.scheduleId);
                                    intent.putExtra("AddNotesAndAttachment#BOOLEAN_EXTRA_IS_EDIT_MODE", !addingAdminNotes);
                                    intent.putExtra("AddNotesAndAttachment#IS_ADMIN_NOTES", true);
                                    if (event.adminNotesWeblink != null) {
                                        intent.putExtra("AddNotesAndAttachment#WEBLINK_URL", event.adminNotesWeblink.url);
                                        intent.putExtra("AddNotesAndAttachment#WEBLINK_TITLE", event.adminNotesWeblink.title);
                                    }
                                    startActivity(intent);
                                }
                            });
                            eventHolder.adminAddNotesText.setText(R.string.add_notes_or_attachments_here);

                            if (event.adminNotesWeblink != null) {
                                eventHolder.adminAttachedImage.setVisibility(View.VISIBLE);
                                eventHolder.adminAttachedImage.setImageResource(R.drawable.ic_weblink);
                                eventHolder.adminAttachedImage.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(ViewScheduleActivity.this, CustomWebViewActivity.class);
                                        intent.putExtra("CustomWebviewFragment#web_url", event.adminNotesWeblink.url);
                                        intent.putExtra("CustomWebviewFragment#title", event.adminNotesWeblink.title);
                                        intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                                        startActivity(intent);
                                    }
                                });
                                eventHolder.adminAddNotesText.setVisibility(View.VISIBLE);
                                // As with event notes, the weblink title replaces the add-notes
                                // hint.
                                eventHolder.adminAddNotesText.setText(event.adminNotesWeblink.title);
                            } else if (adminFileType != -1) {
                                eventHolder.adminAttachedImage.setVisibility(View.VISIBLE);
                                ImageViewAware attachmentAware = new ImageViewAware(eventHolder.adminAttachedImage, false);
                                final ProgressBar adminProgress = eventHolder.adminImageLoadProgress;
                                if (adminFileType == 8) {
                                    getImageLoader().displayImage(event.adminNotesAttachmentUrl,
                                            attachmentAware, getDisplayOptions(false, true, false),
                                            new ImageFailListener(instance, attachmentAware) {

                                                @Override
                                                public void onLoadingComplete(String imageUri, View view,
                                                                              Bitmap loadedImage) {
                                                    if (view != null && view.getContext() != null) {
                                                        if (adminProgress != null) {
                                                            adminProgress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onLoadingFailed(String imageUri, View view,
                                                                            FailReason failReason) {
                                                    super.onLoadingFailed(imageUri, view, failReason);
                                                    if (view != null && view.getContext() != null) {
                                                        if (adminProgress != null) {
                                                            adminProgress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onLoadingCancelled(String imageUri, View view) {
                                                    super.onLoadingCancelled(imageUri, view);
                                                    if (view != null && view.getContext() != null) {
                                                        if (adminProgress != null) {
                                                            adminProgress.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            });
                                    eventHolder.adminAttachedImage.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            UiUtils.showFullImageScreen(ViewScheduleActivity.this, event.adminNotesAttachmentUrl);
                                        }
                                    });
                                } else {
                                    File noteFile = FileSystemHelper.getDownloadFile(
                                            instance, event.adminNotesAttachmentUrl, FileSystemHelper.getFileName(event.adminNotesAttachmentUrl));
                                    if (noteFile != null && !TextUtils.isEmpty(event.adminNotesAttachmentUrl)) {
                                        if ((!noteFile.exists() || (noteFile.length() <= 0))
                                                && (!downloadingUrls.contains(event.adminNotesAttachmentUrl))) {
                                            downloadingUrls.add(event.adminNotesAttachmentUrl);
                                            eventHolder.adminAttachedImage.setTag(event.adminNotesAttachmentUrl);
                                            new AttachmentDownloadTask(eventHolder.adminAttachedImage,
                                                    adminProgress, adminFileType, false, noteFile.getAbsolutePath()
                                            ).execute(new String[]{event.adminNotesAttachmentUrl});
                                        }
                                    }
                                    if ((event.adminNotesAttachmentUrl != null) &&
                                            downloadingUrls.contains(event.adminNotesAttachmentUrl)) {
                                        adminProgress.setVisibility(View.VISIBLE);
                                        eventHolder.adminAttachedImage.setImageDrawable(null);
                                    } else {
                                        ViewScheduleActivity.this.loadImage(
                                                instance, eventHolder.adminAttachedImage, getImageLoader(),
                                                adminProgress, getDisplayOptions(false, true, false),
                                                event.adminNotesAttachmentUrl, false);
                                    }
                                    eventHolder.adminAttachedImage.setOnClickListener(
                                            new AttachmentClickListener(
                                                    this, noteFile, event, eventHolder.adminAttachedImage, adminProgress, adminFileType));
                                }
                            } else {
                                eventHolder.adminAttachedImage.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Scores appear only for past or current events that allow scores.
                    if ((!event.past && !event.current) || !event.addScore) {
                        eventHolder.scoreContainer.setVisibility(View.GONE);
                    } else {
                        eventHolder.scoreNotesTickImage.setVisibility(View.GONE);
                        eventHolder.scoreNotesImage.setVisibility(View.GONE);
                        eventHolder.scoreAttachedImage.setVisibility(View.GONE);

                        // A score counts as entered when it has a scoreId. Without one, holders of
                        // privilege 2097152 see "awaiting" and a manage link, and everyone else
                        // sees nothing.
                        if (event.score != null && !TextUtils.isEmpty(event.score.scoreId)) {
                            eventHolder.scoreContainer.setVisibility(View.VISIBLE);
                            eventHolder.scoreDetailText.setVisibility(View.VISIBLE);

                            if (Person.hasPrivilege(event.privilege, 2097152)) {
                                eventHolder.manageScoreText.setVisibility(View.VISIBLE);
                                eventHolder.manageScoreText.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // The privilege is checked again at click time against the
                                        // event the listener holds.
                                        if (!Person.hasPrivilege(event.privilege, 2097152)) {
                                            return;
                                        }
                                        ViewScheduleActivity.this.launchScoreEditScreen(event);
                                    }
                                });
                            } else {
                                eventHolder.manageScoreText.setVisibility(View.GONE);
                            }

                            eventHolder.scoreDetailText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.win, 0, 0, 0);
                            String end;
                            // gameResult 0 shows awaiting, 1 win, 3 draw, and any other value
                            // loss. The color follows the same split.
                            if (event.score.gameResult == 0) {
                                eventHolder.scoreDetailText.setTextColor(res.getColor(R.color.dark_gray));
                                // Points of -1 mean no numbers were entered, so the text without
                                // numbers is used. Example: 3 scored and 1 lost fill the two slots
                                // with "3" and "1".
                                if (event.score.pointsScored != -1 && event.score.pointsLost != -1) {
                                    end = String.format(res.getString(R.string.match_await_status),
                                            "" + event.score.pointsScored, "" + event.score.pointsLost);
                                } else {
                                    end = res.getString(R.string.match_await_status_with_attachment);
                                }
                            } else if (event.score.gameResult == 1) {
                                eventHolder.scoreDetailText.setTextColor(res.getColor(R.color.primary_color));
                                if (event.score.pointsScored != -1 && event.score.pointsLost != -1) {
                                    end = String.format(res.getString(R.string.match_win_status),
                                            "" + event.score.pointsScored, "" + event.score.pointsLost);
                                } else {
                                    end = res.getString(R.string.match_win_status_with_attachment);
                                }
                            } else if (event.score.gameResult == 3) {
                                eventHolder.scoreDetailText.setTextColor(res.getColor(R.color.dark_gray));
                                if (event.score.pointsScored != -1 && event.score.pointsLost != -1) {
                                    end = String.format(res.getString(R.string.match_draw_status),
                                            "" + event.score.pointsScored, "" + event.score.pointsLost);
                                } else {
                                    end = res.getString(R.string.match_draw_status_with_attachment);
                                }
                            } else {
                                eventHolder.scoreDetailText.setTextColor(res.getColor(R.color.red_cross_color));
                                if (event.score.pointsScored != -1 && event.score.pointsLost != -1) {
                                    end = String.format(res.getString(R.string.match_lose_status),
                                            "" + event.score.pointsScored, "" + event.score.pointsLost);
                                } else {
                                    end = res.getString(R.string.match_lose_status_with_attachment);
                                }
                            }
                            // Overtime adds the suffix after whichever result text was chosen.
                            if (event.score.overtime) {
                                end += "  'OT'";
                            }
                            eventHolder.scoreDetailText.setText(end);

                            if (!TextUtils.isEmpty(event.score.notes)) {
                                eventHolder.scoreNotesTickImage.setVisibility(View.VISIBLE);
                                eventHolder.scoreNotesImage.setVisibility(View.VISIBLE);
                                eventHolder.scoreNotesImage.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                            @Override
                                            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {

                                                boolean processed = false;
                                                if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                                                        event.getRepeatCount() == 0) {
                                                    processed = true;
                                                }
                                                return processed;
                                            }
                                        });
                                        builder.setTitle(ViewScheduleActivity.this.getString(R.string.score_notes));
                                        builder.setMessage(event.score.notes);
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ViewScheduleActivity.this.dialog.dismiss();
                                            }
                                        });
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                        dialog = builder.create();
                                        dialog.setCanceledOnTouchOutside(true);
                                        dialog.show();
                                    }
                                });
                            } else {
                                eventHolder.scoreNotesTickImage.setVisibility(View.GONE);
                                eventHolder.scoreNotesImage.setVisibility(View.GONE);
                            }

                            // Only the first attachment is shown, and only when it is a non-empty
                            // URL.
                            if (event.score.attachments == null ||
                                    event.score.attachments.isEmpty() ||
                                    TextUtils.isEmpty(event.score.attachments.get(0))) {
                                eventHolder.scoreAttachedImage.setVisibility(View.GONE);
                            } else {
                                eventHolder.scoreAttachedImage.setVisibility(View.VISIBLE);
                                ImageViewAware attachmentAware = new ImageViewAware(eventHolder.scoreAttachedImage, false);
                                getImageLoader().displayImage(event.score.attachments.get(0),
                                        attachmentAware, getDisplayOptions(false, true, false),
                                        new ImageFailListener(instance, attachmentAware));
                                eventHolder.scoreAttachedImage.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        UiUtils.showFullImageScreen(instance, event.score.attachments.get(0));
                                    }
                                });
                            }
                        } else if (Person.hasPrivilege(event.privilege, 2097152)) {
                            // no score has been entered yet
                            eventHolder.scoreContainer.setVisibility(View.VISIBLE);
                            eventHolder.scoreDetailText.setVisibility(View.VISIBLE);
                            eventHolder.scoreDetailText.setText(R.string.score_awaiting);
                            // The win icon set for entered scores is cleared here, because a
                            // recycled holder may still carry it.
                            eventHolder.scoreDetailText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            eventHolder.scoreDetailText.setTextColor(res.getColor(R.color.secondary_text));

                            eventHolder.manageScoreText.setVisibility(View.VISIBLE);
                            eventHolder.manageScoreText.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (!Person.hasPrivilege(event.privilege, 2097152)) {
                                        return;
                                    }
                                    ViewScheduleActivity.this.launchScoreEditScreen(event);
                                }
                            });
                        } else {
                            eventHolder.scoreContainer.setVisibility(View.GONE);
                        }
                    }

                    // The volunteer hours row appears only on the day of the event and only for
                    // non-followers.
                    if (DateHelper.isToday(event.date, "yyyy-MM-dd", instance) && !event.follower) {
                        boolean hasHourAdded = false;
                        if (event.volunteerHours > 0) {
                            hasHourAdded = true;
                        }
                        (eventHolder.rootView.findViewById(R.id.RelativeLayout_volunteer_hours)).setVisibility(View.VISIBLE);
                        StringBuilder statusBuilder = new StringBuilder();
                        int hour = event.volunteerHours;
                        // More than one hour uses the plural. Example: 2 gives the hours string,
                        // and 1 or 0 the single one.
                        statusBuilder.append(res.getString(R.string.my_volunteer_hours_short) + " : " + event.volunteerHours +
                                " " + res.getString(hour > 1 ? R.string.short_text_hours : R.string.short_text_hour));
                        if (!(event.parents == null || event.parents.isEmpty())) {
                            Person parent = null;
                            boolean isParentAdmin = false;
                            for (Person p : event.parents) {
                                if (p != null && p.isRegistered() && p.isMemberIsYou()) {
                                    isParentAdmin = true;
                                    parent = p;
                                    break;
                                }
                            }
                            if (isParentAdmin) {
                                ArrayList<Person> childs = null;
                                if (ViewScheduleActivity.instance != null && personWrapper != null) {
                                    childs = personWrapper.getChilds(parent.memberId);
                                }
                                if (childs != null && !childs.isEmpty()) {
                                    // Children with hours are appended after a blank line, with a
                                    // comma before each later child. Example: own 2, then Ann 1
                                    // and Bob 3 give "...2 hrs", a blank line, "Ann : 1 hr,", then
                                    // "Bob : 3 hrs".
                                    boolean first = true;
                                    for (Person p : childs) {
                                        if (p != null && p.volunteerHours > 0) {
                                            if (first) {
                                                statusBuilder.append("\n");
                                            } else {
                                                statusBuilder.append(",");
                                            }
                                            statusBuilder.append("\n" + p.getFullName() + " : " + p.volunteerHours + " " +
                                                    res.getString(p.volunteerHours > 1 ? R.string.short_text_hours : R.string.short_text_hour));
                                            // Hours on any child also switch the action to "edit",
                                            // even when the user's own hours are 0.
                                            hasHourAdded = true;
                                            first = false;
                                        }
                                    }
                                }
                            }
                        }

                        ((TextView) (eventHolder.rootView.findViewById(R.id.TextView_vol_status_status)))
                                .setText(statusBuilder);
                        ((TextView) (eventHolder.rootView.findViewById(R.id.TextView_action_vol_hr)))
                                .setText(hasHourAdded ? R.string.edit : R.string.add);
                        (eventHolder.rootView.findViewById(R.id.RelativeLayout_volunteer_hours)).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {

                                Intent i = new Intent(ViewScheduleActivity.this, SetVolunteerHourActivity.class);
                                ((MainApplication) getApplication()).setSelectedSchedule(event);
                                startActivity(i);
                            }
                        });
                    } else {
                        (eventHolder.rootView.findViewById(R.id.RelativeLayout_volunteer_hours)).setVisibility(View.GONE);
                    }

                    // send reminder button
                    if (schedule.past || !Person.hasPrivilege(schedule.privilege, 131072)) {
                        eventHolder.reminderButton.setVisibility(View.GONE);
                    } else {
                        eventHolder.reminderButton.setVisibility(View.VISIBLE);
                        eventHolder.reminderButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Bundle b = new Bundle(3);
                                b.putString("ViewScheduleActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                                b.putString("ViewScheduleActivity#DIALOG_MESSAGE", res.getString(R.string.confirm_send_event_reminder_msg));
                                b.putBoolean("ViewScheduleActivity#DIALOG_CONFIRM_EVENT_REMINDER", true);
                                showCustomDialog(1, b);
                            }
                        });
                    }

                    if (event.live) {
                        eventHolder.liveCoverageContainer.setVisibility(View.VISIBLE);
                        // The pulse animation is one shared instance. It is removed in the other
                        // branch so recycled holders of non-live events stop pulsing.
                        eventHolder.liveCoverageText.setAnimation(this.pulseAnimation);
                        eventHolder.liveCoverageContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ViewScheduleActivity.this, LiveEventDetailActivity.class);
                                intent.putExtra("LiveEventDetailActivity#SCHEDULE_ID", event.scheduleId);
                                intent.putExtra("LiveEventDetailActivity#SCHEDULE_TYPE", event.type);
                                intent.putExtra("LiveEventDetailActivity#IS_FOLLOWER", event.follower);
                                intent.putExtra("LiveEventDetailActivity#PRIVILAGE", event.privilege);
                                intent.putExtra("LiveEventDetailActivity#LIVE_UPDATE", event.liveUpdates);
                                StringBuilder scheduleNameStr = new StringBuilder();
                                if (!TextUtils.isEmpty(event.scheduleName)) {
                                    scheduleNameStr.append(event.scheduleName);
                                }
                                if (!TextUtils.isEmpty(event.type)) {
                                    scheduleNameStr.append(" (" + event.type + ")");
                                }
                                intent.putExtra("LiveEventDetailActivity#SCHEDULE_NAME", scheduleNameStr.toString());
                                startActivity(intent);
                            }
                        });
                    } else {
                        eventHolder.liveCoverageContainer.setVisibility(View.GONE);
                        // The listener is cleared as well, so a recycled holder can't open live
                        // coverage for an event that isn't live.
                        eventHolder.liveCoverageText.setAnimation(null);
                        eventHolder.liveCoverageContainer.setOnClickListener(null);
                    }
                    if (event.follower) {
                        eventHolder.blankSeparator.setVisibility(View.GONE);
                    } else {
                        eventHolder.blankSeparator.setVisibility(View.VISIBLE);
                    }
                }

            } else if (holder instanceof SectionTitleViewHolder) {
                SectionTitleViewHolder sectionHolder = (SectionTitleViewHolder) holder;
                sectionHolder.titleText.setText(list.text);
                // A highlighted header hides both arrows and removes their listeners.
                if (list.highlighted) {
                    sectionHolder.upArrow.setVisibility(View.INVISIBLE);
                    sectionHolder.upArrow.setOnClickListener(null);
                    sectionHolder.downArrow.setVisibility(View.INVISIBLE);
                    sectionHolder.downArrow.setOnClickListener(null);
                } else {
                    // -1 means there is no header in that direction, so the arrow is hidden and
                    // its listener removed.
                    if (list.actionType != -1) {
                        sectionHolder.upArrow.setVisibility(View.VISIBLE);
                        sectionHolder.upArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (layoutManager != null) {
                                    // An offset of 0 puts the target header at the top of the
                                    // list.
                                    layoutManager.scrollToPositionWithOffset(list.actionType, 0);
                                }
                            }
                        });
                    } else {
                        sectionHolder.upArrow.setVisibility(View.INVISIBLE);
                        sectionHolder.upArrow.setOnClickListener(null);
                    }
                    if (list.selectedPosition != -1) {
                        sectionHolder.downArrow.setVisibility(View.VISIBLE);
                        sectionHolder.downArrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (layoutManager != null) {
                                    layoutManager.scrollToPositionWithOffset(list.selectedPosition, 0);
                                }
                            }
                        });
                    } else {
                        sectionHolder.downArrow.setVisibility(View.INVISIBLE);
                        sectionHolder.downArrow.setOnClickListener(null);
                    }
                }
            } else if (holder instanceof PersonViewHolder) {
                final PersonViewHolder personHolder = (PersonViewHolder) holder;
                final Person person = list.person;
                // Rows without a person are left as they are.
                if (person == null) {
                    return;
                }
                personHolder.nameText.setText(person.getFullNameWithYouIndicator
                        (ViewScheduleActivity.this.getResources().getString(R.string.you)));
                personHolder.goingStatusText.setVisibility(View.VISIBLE);
                personHolder.goingStatusText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Holders of privilege 8388608 open team attendance scrolled to this
                        // member. Other non-followers open their own attendance screen, and
                        // followers get no action.
                        if (Person.hasPrivilege(schedule.privilege, 8388608)) {
                            Intent intent = new Intent();
                            if (schedule.past || schedule.current) {
                                intent.setClass(ViewScheduleActivity.this, SetAttendanceForPastEventTabActivity.class);
                                intent.putExtra("SetAttendanceForPastEventTabActivity#TeamId", schedule.teamId);
                                intent.putExtra("SetAttendanceForPastEventTabActivity#SCROLL_ID", person.memberId);
                                intent.putExtra("SetAttendanceForPastEventTabActivity#PRIVILEGE", schedule.privilege);
                            } else {
                                intent.setClass(ViewScheduleActivity.this, SetAttendanceForFutureEventTabActivity.class);
                                intent.putExtra("SetAttendanceForFutureEventTabActivity#TeamId", schedule.teamId);
                                intent.putExtra("SetAttendanceForFutureEventTabActivity#SCROLL_ID", person.memberId);
                                intent.putExtra("SetAttendanceForFutureEventTabActivity#PRIVILEGE", schedule.privilege);
                            }
                            startActivity(intent);
                        } else if (!schedule.follower) {
                            Intent intent = new Intent(ViewScheduleActivity.this, schedule.past ?
                                    SetAttendanceByMemberForPastEventActivity.class :
                                    SetAttendanceByMemberForFutureEventActivity.class);
                            ((MainApplication) getApplication()).setSelectedSchedule(schedule);
                            startActivity(intent);
                        }
                    }
                });
                // Past events use attendanceStatus, where 1 is present and 2 is absent. Upcoming
                // events use attendance, where 1 is going, 0 maybe and 2 not going. Any other
                // value shows "not set".
                if (schedule.past) {
                    if (person.attendanceStatus == 1) {
                        personHolder.goingStatusText.setText(R.string.present_caps);
                        personHolder.goingStatusText.setTextColor(res.getColor(android.R.color.holo_green_dark));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));
                    } else if (person.attendanceStatus == 2) {
                        personHolder.goingStatusText.setText(R.string.absent_caps);
                        personHolder.goingStatusText.setTextColor(res.getColor(R.color.orange));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_orange));
                    } else {
                        personHolder.goingStatusText.setText(R.string.not_set);
                        personHolder.goingStatusText.setTextColor(res.getColor(R.color.color_disable));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding));
                    }
                    personHolder.guestCountText.setVisibility(View.GONE);
                } else {
                    if (person.attendance == 1) {
                        personHolder.goingStatusText.setText(R.string.going);
                        personHolder.goingStatusText.setTextColor(res.getColor(android.R.color.holo_green_dark));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_green));
                    } else if (person.attendance == 0) {
                        personHolder.goingStatusText.setText(R.string.maybe);
                        personHolder.goingStatusText.setTextColor(res.getColor(R.color.orange));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_orange));
                    } else if (person.attendance == 2) {
                        personHolder.goingStatusText.setText(R.string.not_going);
                        personHolder.goingStatusText.setTextColor(res.getColor(R.color.red_cross_color));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding_red));
                    } else {
                        personHolder.goingStatusText.setText(R.string.not_set);
                        personHolder.goingStatusText.setTextColor(res.getColor(R.color.color_disable));
                        personHolder.goingStatusText.setBackgroundDrawable
                                (res.getDrawable(R.drawable.layer_list_round_rect_borders_more_padding));
                    }
                }

                personHolder.messagingBlockedIcon.setVisibility(person.blocked ? View.VISIBLE : View.GONE);

                // Zero or negative hours hide the entry.
                if (person.volunteerHours <= 0) {
                    personHolder.volunteerHoursText.setVisibility(View.GONE);
                } else {
                    personHolder.volunteerHoursText.setVisibility(View.VISIBLE);
                    personHolder.volunteerHoursText
                            .setText(ViewScheduleActivity.this.getResources().getString(R.string.volunteer_hours_short) + " : " + person.volunteerHours);
                    personHolder.volunteerHoursText.setOnClickListener(new VolunteerHoursClickListener(this, person));
                }
                // The comment icon and its tick appear only when attendance notes exist.
                if (TextUtils.isEmpty(person.attendanceNotes)) {
                    personHolder.commentsIcon.setVisibility(View.GONE);
                    personHolder.commentsTickIcon.setVisibility(View.GONE);
                } else {
                    personHolder.commentsIcon.setVisibility(View.VISIBLE);
                    personHolder.commentsTickIcon.setVisibility(View.VISIBLE);
                    personHolder.commentsIcon.setOnClickListener(new CommentClickListener(this, person));
                }
                if (person.guestsCount > 0) {
                    personHolder.guestCountText.setVisibility(View.VISIBLE);
                    personHolder.guestCountText.setText(String.format(res.getString(R.string.guest_count), "" + person.guestsCount));
                    personHolder.guestCountText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The same lock and signup rules as the header, checked against the
                            // schedule field at click time.
                            if (schedule.attendanceLocked
                                    && (!Person.hasPrivilege(schedule.privilege, 8192))
                                    && (schedule.attendance != 1)) {
                                Bundle b = new Bundle(2);
                                b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                        getResources().getString(R.string.app_name));
                                b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                        getResources().getString(R.string.event_locked_feature_blocked_msg));
                                showCustomDialog(1, b);
                            } else if (schedule.volunteerOnly &&
                                    (!Person.hasPrivilege(schedule.privilege, 8192))
                                    && (schedule.attendance != 1)) {
                                Bundle b = new Bundle(2);
                                b.putString("ViewScheduleActivity#DIALOG_TITLE",
                                        getResources().getString(R.string.app_name));
                                b.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                        getResources().getString(R.string.need_signup_message));
                                showCustomDialog(86, b);
                            } else {
                                Intent intent = new Intent(ViewScheduleActivity.this, GuestListActivity.class);
                                intent.putExtra("GuestListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                                intent.putExtra("GuestListActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
                                intent.putExtra("GuestListActivity#STRING_EXTRA_MEMBER_ID", person.memberId);
                                intent.putExtra("GuestListActivity#STRING_EXTRA_MEMBER_NAME",
                                        person.getFullNameWithYouIndicator(ViewScheduleActivity.this.getResources()
                                                .getString(R.string.you)));
                                intent.putExtra("GuestListActivity#BOOLEAN_EXTRA_IS_ME", person.isMemberIsYou());
                                // The guest list gets a single admin flag, using the same split by
                                // event kind as elsewhere.
                                boolean admin = false;
                                boolean match_admin = false;
                                if (schedule.isMatchType(instance)) {
                                    if (Person.hasPrivilege(schedule.privilege, 32768)) {
                                        match_admin = true;
                                    }
                                } else {
                                    if (Person.hasPrivilege(schedule.privilege, 256)) {
                                        admin = true;
                                    }
                                }
                                intent.putExtra("GuestListActivity#BOOLEAN_EXTRA_HAS_ADMIN_PRIVILEGE", admin || match_admin);
                                intent.putExtra("GuestListActivity#IS_PAST_EVENT", schedule.past);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    personHolder.guestCountText.setVisibility(View.GONE);
                }

                final ProgressBar progress = personHolder.imageLoadProgress;

                personHolder.initialsText.setVisibility(View.GONE);
                // Members without a picture get a 48 dp initials drawable, colored from their
                // first and last name. No image load is started, so the spinner is hidden
                // directly.
                if (person.noImage) {
                    getImageLoader().cancelDisplayTask(personHolder.personImage);
                    personHolder.initialsText.setVisibility(View.VISIBLE);
                    personHolder.initialsText.setText(person.getInitialNameLetters());
                    int pixel = UiUtils.dpToPixels(48.0F);
                    InitialsDrawable initial = new InitialsDrawable
                            (pixel, pixel, AvatarColors.getColorForNames
                                    (person.firstName, person.lastName), 0xffcccccc, 1.0F);
                    personHolder.personImage.setImageDrawable(initial);
                    progress.setVisibility(View.GONE);
                } else {
                    // Thumbnails load through the image loader, and every outcome hides the
                    // spinner captured for this row.
                    ImageViewAware thumbAware = new ImageViewAware(personHolder.personImage, false);
                    getImageLoader().displayImage(person.thumbnail,
                            thumbAware, getDisplayOptions(true, false, false),
                            new ImageFailListener(instance, thumbAware) {

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    if (view != null && view.getContext() != null) {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                                            FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    if (view != null && view.getContext() != null) {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    super.onLoadingCancelled(imageUri, view);
                                    if (view != null && view.getContext() != null) {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                }

                ArrayList<String> actions = getMemberActions(person);
                // Without actions, taps on the row do nothing.
                if (actions == null || actions.isEmpty()) {
                    personHolder.rootView.setOnClickListener(null);
                } else {
                    personHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long press does the same as a tap and opens the member menu.
                            // Returning true keeps the press from also counting as a click.
                            personHolder.rootView.performClick();
                            return true;
                        }
                    });
                    personHolder.rootView.setOnClickListener(new MemberMenuClickListener(this, actions, person));
                }
                // The check-in mark follows the member's checkedIn flag on every bind, so recycled
                // rows don't keep an old mark.
                if (person.checkedIn) {
                    personHolder.checkedInText.setVisibility(View.VISIBLE);
                } else {
                    personHolder.checkedInText.setVisibility(View.GONE);
                }
            } else if (holder instanceof ExtraRowViewHolder) {
                ((ExtraRowViewHolder) holder).bindOffers(list, this.inflater);
            }
        }

        // view types: 0 event header, 1 person row, 2 section title, 3 sponsor row
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only view types 0 to 3 are accepted. Any other value throws a RuntimeException whose
            // message ends with the rejected type, so the adapter's item view type must never
            // return anything outside this range.
            if (viewType == 1)
                return new PersonViewHolder(inflater.inflate(R.layout.row_for_view_schedule, parent, false));
            else if (viewType == 2)
                return new SectionTitleViewHolder(inflater.inflate(R.layout.list_section_title_with_arrows, parent, false));
            else if (viewType == 0)
                return new EventHeaderViewHolder(inflater.inflate(R.layout.layout_event_detail_header_view, parent, false));
            else if (viewType == 3)
                return new ExtraRowViewHolder(inflater.inflate(R.layout.row_for_sponsor, parent, false));
            else
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
        }

        /**
         * The up and down arrows and the title are looked up once, when the holder is created.
         * They are not looked up again on each bind.
         */
        private class SectionTitleViewHolder extends RecyclerView.ViewHolder {
            ImageView downArrow;
            ImageView upArrow;
            TextView titleText;

            SectionTitleViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.TextView_header_title);
                upArrow = view.findViewById(R.id.ImageView_up_arrow);
                downArrow = view.findViewById(R.id.ImageView_down_arrow);
            }
        }

        /**
         * Caches every control of the event header so that binding never repeats a view lookup. An
         * id that is absent from layout_event_detail_header_view leaves its field null, and a bind
         * that touches that field would then throw.
         */
        private class EventHeaderViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView checkinText;
            TextView liveCoverageText;
            LinearLayout liveCoverageContainer;
            TextView teamText;
            TextView opponentTeamsText;
            TextView eventText;
            TextView scheduleInfoText;
            TextView defaultReminderText;
            TextView eventWhenText;
            TextView eventDateText;
            TextView eventMonthText;
            TextView eventYearText;
            TextView startTimeText;
            TextView endTimeText;
            TextView arriveTimeText;
            TextView attendanceLockTimeText;
            TextView departTimeText;
            TextView dismissibleTimeText;
            TextView carpoolText;
            TextView addToCalendarText;
            TextView optionsText ;
            TextView mediaText ;
            RelativeLayout venueContainer;
            TextView venueDetailText;
            TextView viewMapText;
            RelativeLayout signupItemContainer;
            TextView signUpStatusText;
            TextView actionSignupItemsText;
            TextView signupItemLabelText;
            RelativeLayout attachmentContainer;
            ImageView attachedImage;
            ProgressBar imageLoadProgress;
            TextView viewAttachmentText;
            TextView addNotesText;
            TextView noteDetailText;
            TextView readNotesText;
            TextView attachedImageLabelText;
            RelativeLayout adminAttachmentContainer;
            ImageView adminAttachedImage;
            ProgressBar adminImageLoadProgress;
            TextView editAttachmentText;
            TextView adminAddNotesText;
            TextView adminNoteDetailText;
            TextView readAdminNotesText;
            TextView adminAttachedImageLabelText;
            RelativeLayout scoreContainer;
            TextView scoreDetailText;
            ImageView scoreAttachedImage;
            ImageView scoreNotesImage;
            ImageView scoreNotesTickImage;
            TextView manageScoreText;
            Button reminderButton;
            TextView rosterTitleText;
            LinearLayout coachesCountContainer;
            LinearLayout playersCountContainer;
            LinearLayout parentsCountContainer;
            LinearLayout othersCountContainer;
            LinearLayout guestsCountContainer;
            TextView coachesCountText;
            TextView coachCountLabelText;
            TextView playersCountText;
            TextView playersCountLabelText;
            TextView parentsCountText;
            TextView othersCountText;
            TextView guestsCountText;
            TextView addGuestText;
            TextView setTeamAttendanceText;
            TextView goingStatusText;
            RelativeLayout attendanceContainer;
            LinearLayout goingLayout;
            LinearLayout unregChildInfoLayout;
            ImageView downArrow;
            RelativeLayout bringingContainer;
            TextView myBringingStatusText;
            TextView iAmBringingText;
            TextView attendanceLockedText;
            View blankSeparator;
            TextView cancelEventText;
            View grayBackground;

            EventHeaderViewHolder(View view) {
                super(view);
                rootView = view;
                checkinText = view.findViewById(R.id.TextView_checkin);
                liveCoverageText = view.findViewById(R.id.TextView_live_coverage);
                liveCoverageContainer = view.findViewById(R.id.LinearLayout_live_coverage);
                teamText = view.findViewById(R.id.TextView_view_schedule_team);
                opponentTeamsText = view.findViewById(R.id.TextView_view_opponent_teams);
                eventText = view.findViewById(R.id.TextView_view_schedule_event);
                scheduleInfoText = view.findViewById(R.id.TextView_schedule_info);
                defaultReminderText = view.findViewById(R.id.TextView_default_remainder);
                eventWhenText = view.findViewById(R.id.TextView_event_when);
                eventDateText = view.findViewById(R.id.TextView_event_date_part);
                eventMonthText = view.findViewById(R.id.TextView_event_month_part);
                eventYearText = view.findViewById(R.id.TextView_event_year_part);
                startTimeText = view.findViewById(R.id.TextView_view_start_time);
                endTimeText = view.findViewById(R.id.TextView_view_end_time);
                arriveTimeText = view.findViewById(R.id.TextView_view_schedule_arrive_time);
                attendanceLockTimeText = view.findViewById(R.id.TextView_attendance_lock_time);
                departTimeText = view.findViewById(R.id.TextView_view_school_depart_time);
                dismissibleTimeText = view.findViewById(R.id.TextView_view_school_dismissible_time);
                carpoolText = view.findViewById(R.id.TextView_option_carpool);
                addToCalendarText = view.findViewById(R.id.TextView_add_to_calendar);
                optionsText = view.findViewById(R.id.TextView_options);
                mediaText = view.findViewById(R.id.TextView_media);
                venueContainer = view.findViewById(R.id.RelativeLayout_venue_container);
                venueDetailText = view.findViewById(R.id.TextView_venue_detail);
                viewMapText = view.findViewById(R.id.TextView_view_map);
                signupItemContainer = view.findViewById(R.id.RelativeLayout_signup_item_container);
                signUpStatusText = view.findViewById(R.id.TextView_sign_up_status);
                actionSignupItemsText = view.findViewById(R.id.TextView_action_signup_items);
                signupItemLabelText = view.findViewById(R.id.TextView_signup_item_label);
                attachmentContainer = view.findViewById(R.id.RelativeLayout_event_attachment_container);
                attachedImage = view.findViewById(R.id.ImageView_attached_image);
                imageLoadProgress = view.findViewById(R.id.ProgressBar_image_load);
                viewAttachmentText = view.findViewById(R.id.TextView_view_attachment);
                addNotesText = view.findViewById(R.id.TextView_add_notes_or_attachment);
                noteDetailText = view.findViewById(R.id.TextView_note_detail);
                readNotesText = view.findViewById(R.id.TextView_read_event_notes);
                attachedImageLabelText = view.findViewById(R.id.TextView_attached_image_label);
                adminAttachmentContainer = view.findViewById(R.id.RelativeLayout_admin_notes_attachment_container);
                adminAttachedImage = view.findViewById(R.id.ImageView_admin_attached_image);
                adminImageLoadProgress = view.findViewById(R.id.ProgressBar_admin_image_load);
                editAttachmentText = view.findViewById(R.id.TextView_edit_attachment);
                adminAddNotesText = view.findViewById(R.id.TextView_add_admin_notes_or_attachment);
                adminNoteDetailText = view.findViewById(R.id.TextView_admin_note_detail);
                readAdminNotesText = view.findViewById(R.id.TextView_read_admin_notes);
                adminAttachedImageLabelText = view.findViewById(R.id.TextView_admin_attached_image_label);
                scoreContainer = view.findViewById(R.id.RelativeLayout_score_container);
                scoreDetailText = view.findViewById(R.id.TextView_score_detail);
                scoreAttachedImage = view.findViewById(R.id.ImageView_score_attached_image);
                scoreNotesImage = view.findViewById(R.id.ImageView_score_notes);
                scoreNotesTickImage = view.findViewById(R.id.ImageView_score_notes_tick);
                manageScoreText = view.findViewById(R.id.TextView_action_manage_score);
                reminderButton = view.findViewById(R.id.Button_event_reminder);
                rosterTitleText = view.findViewById(R.id.TextView_roster_list_title);
                coachesCountContainer = view.findViewById(R.id.LinearLayout_coaches_count_container);
                playersCountContainer = view.findViewById(R.id.LinearLayout_players_count_container);
                parentsCountContainer = view.findViewById(R.id.LinearLayout_parents_count_container);
                othersCountContainer = view.findViewById(R.id.LinearLayout_others_count_container);
                guestsCountContainer = view.findViewById(R.id.LinearLayout_guests_count_container);
                coachesCountText = view.findViewById(R.id.TextView_coaches_count);
                coachCountLabelText = view.findViewById(R.id.TextView_coach_count_label);
                playersCountText = view.findViewById(R.id.TextView_players_count);
                playersCountLabelText = view.findViewById(R.id.TextView_players_count_label);
                parentsCountText = view.findViewById(R.id.TextView_parents_count);
                othersCountText = view.findViewById(R.id.TextView_others_count);
                guestsCountText = view.findViewById(R.id.TextView_guests_count);
                // The id names a Button but the field is typed as TextView. This works because
                // Button extends TextView. Code that needs button-only behavior must cast it.
                addGuestText = view.findViewById(R.id.Button_action_add_guest);
                setTeamAttendanceText = view.findViewById(R.id.TextView_action_set_team_attendance);
                goingStatusText = view.findViewById(R.id.TextView_I_am_going_status);
                attendanceContainer = view.findViewById(R.id.RelativeLayout_attendance_container);
                goingLayout = view.findViewById(R.id.LinearLayout_I_am_going);
                unregChildInfoLayout = view.findViewById(R.id.LinearLayout_unreg_child_info);
                // This header arrow uses the same id as the section title's down arrow. The two
                // are different views because they are looked up in different layouts.
                downArrow = view.findViewById(R.id.ImageView_down_arrow);
                bringingContainer = view.findViewById(R.id.RelativeLayout_bringing_container);
                myBringingStatusText = view.findViewById(R.id.TextView_my_bringing_status);
                iAmBringingText = view.findViewById(R.id.TextView_action_i_am_bringing);
                attendanceLockedText = view.findViewById(R.id.TextView_attendance_locked_message);
                blankSeparator = view.findViewById(R.id.View_blank_separator7);
                cancelEventText = view.findViewById(R.id.TextView_cancel_event);
                grayBackground = view.findViewById(R.id.View_grayBG_past_event);
            }
        }

        /**
         * Caches the controls of one person row, including the initials text and the image with
         * its load progress bar. The image and the initials occupy the same row.
         */
        private class PersonViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            ProgressBar imageLoadProgress;
            TextView guestCountText;
            ImageView commentsIcon;
            ImageView messagingBlockedIcon;
            ImageView commentsTickIcon;
            TextView volunteerHoursText;
            TextView checkedInText;
            ImageView personImage;
            TextView nameText;
            TextView goingStatusText;
            TextView initialsText;

            PersonViewHolder(View view) {
                super(view);
                rootView = view;
                nameText = view.findViewById(R.id.text_view_person_name);
                personImage = view.findViewById(R.id.image_view_person_image);
                commentsIcon = view.findViewById(R.id.ImageView_attendance_comments);
                commentsTickIcon = view.findViewById(R.id.ImageView_comments_tick);
                imageLoadProgress = view.findViewById(R.id.progressBar_image_load);
                guestCountText = view.findViewById(R.id.TextView_guest_count);
                goingStatusText = view.findViewById(R.id.TextView_going_status);
                initialsText = view.findViewById(R.id.TextView_member_name_initials);
                checkedInText = view.findViewById(R.id.TextView_checked_in);
                volunteerHoursText = view.findViewById(R.id.TextView_volunteer_hours);
                messagingBlockedIcon = view.findViewById(R.id.ImageView_messaging_blocked);
            }
        }

        /**
         * Holds one horizontally scrolling strip of sponsor cards. The strip is rebuilt from
         * scratch on every bind by bindOffers.
         */
        private class ExtraRowViewHolder extends RecyclerView.ViewHolder {
            HorizontalScrollView sponsorScroll;
            LinearLayout sponsorContainer;

            ExtraRowViewHolder(View view) {
                super(view);
                sponsorScroll = view.findViewById(R.id.HorizontalScrollView_sponsored_container);
                sponsorContainer = view.findViewById(R.id.LinearLayout_sponsored_container);
            }

            /**
             * Rebuilds the sponsor strip for one row. The strip is cleared first because view
             * holders are recycled, so without it the cards of a previously bound row would stay
             * in front of the new ones. A null or empty offer list leaves the strip empty, and the
             * scroll reset at the end still runs.
             */
            void bindOffers(ListItem listItem, LayoutInflater inflater) {
                sponsorContainer.removeAllViews();
                if (listItem.sponsorOffers != null && !listItem.sponsorOffers.isEmpty()) {
                    for (final SponsorOffer offer : listItem.sponsorOffers) {
                        // The card is inflated without a parent and is attached only by the
                        // addView call below. Each offer therefore adds exactly one card.
                        final View card = inflater.inflate(R.layout.sponsor_item,null);
                        // The tag is what the click listener below reads, so it must be set before
                        // the card can be tapped.
                        card.setTag(offer);
                        ImageView badgeImage = card.findViewById(R.id.ImageView_new_offer);
                        // The "new offer" badge is always hidden in this strip, whatever the
                        // offer's state.
                        badgeImage.setVisibility(View.GONE);
                        final ImageView sponsorImage = card.findViewById(R.id.ImageView_sponsored_offer);
                        // The false argument tells the image loader not to measure the view's
                        // actual size when it decodes the image. Load failures are reported to
                        // ImageFailListener with this same wrapper.
                        ImageViewAware image = new ImageViewAware(sponsorImage, false);
                        getImageLoader().displayImage(offer.imageUrl, image,
                                getDisplayOptions(false, false, true), new ImageFailListener(ViewScheduleActivity.this, image));
                        card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The offer is read back from the card's tag, not from the loop
                                // variable. The null check covers a card whose tag has been
                                // cleared, in which case a tap does nothing.
                                SponsorOffer offer = (SponsorOffer) card.getTag();
                                if (offer != null) {
                                    // An offer whose type is "all", in any letter case, opens the
                                    // full offer list instead of one offer's detail screen. Every
                                    // other type goes to the detail screen with the offer's fields
                                    // as extras.
                                    if (offer.type.equalsIgnoreCase("all")) {
                                        startActivity(new Intent(ViewScheduleActivity.this, SponsorsOfferActivity.class));
                                    }
                                    else {
                                        final Intent intent = new Intent(ViewScheduleActivity.this, SponsoredOfferDetailActivity.class);

                                        // The extra keys are plain string literals.
                                        // SponsoredOfferDetailActivity must read exactly the same
                                        // literals, so renaming a key here without changing it
                                        // there drops that value on the detail screen.
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_ID", offer.offerId);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_SPONSOR_ID", offer.sponsorId);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_TYPE", offer.type);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_URL", offer.url);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_RULES_URL", offer.rulesUrl);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_EMAIL", offer.email);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_WEBSITE", offer.website);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_PHONE", offer.phone);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_NAME", offer.name);
                                        intent.putExtra("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LAT", offer.lat);
                                        intent.putExtra("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LON", offer.lon);
                                        intent.putExtra("SponsoredOfferDetailActivity#REGISTERED_FOR_OFFER", offer.registered);
                                        intent.putExtra("SponsoredOfferDetailActivity#INT_EXTRA_AWARD_STATE", offer.awardState);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_CERTIFICATE_URL", offer.awardUrl);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_NAME", offer.title);

                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                        // Cards are added in list order, so the first offer is the leftmost card.
                        // The scroll to the left edge that follows makes a recycled row start at
                        // that card instead of keeping the previous row's offset.
                        sponsorContainer.addView(card);
                    }
                }
                // scroll back to the first item
                sponsorScroll.fullScroll(View.FOCUS_LEFT);
            }
        }


    }

    /**
     * url[0] is the file name to download, and the file is saved under the checksum. The result is
     * false when the activity instance is null, the checksum or name is empty, the response fails
     * or has no body, or an IOException occurs.
     */
    static class AttachmentDownloadTask extends AsyncTask<String, Void, Boolean> {

        private ImageView imageView;

        private Byte fileType = -1;
        private String fileName;
        private ProgressBar progressBar;
        private boolean openAfterLoad;
        private String checksum;

        /**
         * Static, so every task sees the activity last passed to setActivity from onResume.
         */
        private static Activity activity;

        AttachmentDownloadTask(ImageView imageView, ProgressBar progressBar, byte fileType, boolean openAfterLoad, String checksum) {
            this.imageView = imageView;
            this.fileType = fileType;
            this.progressBar = progressBar;
            this.openAfterLoad = openAfterLoad;
            this.checksum = checksum;
        }

        public static void setActivity(Activity activity) {
            AttachmentDownloadTask.activity = activity;
        }

        @Override
        protected Boolean doInBackground(String... url) {
            if (instance == null) {
                Logger.logLine("ViewScheduleActivity", "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
                return false;
            }
            fileName = url[0];
            if (TextUtils.isEmpty(checksum) || TextUtils.isEmpty(fileName)) {
                return false;
            }

            Boolean result = false;
            InputStream is = null;
            try {
                // execute() blocks until the response arrives, which is allowed because
                // doInBackground runs off the main thread.
                Response<ResponseBody> response = RequestManager.getInstance().getFileService(instance).downloadFile(fileName).execute();

                if (!response.isSuccessful()) {
                    Logger.recordMessage("ViewScheduleActivity", "FileLoaderAsyncTask : RetrofitError");
                    result = false;
                } else {
                    if (response.body() == null) {
                        result = false;
                    } else {
                        is = response.body().byteStream();
                        boolean saveFile = FileSystemHelper.copyStreamToFile(is, checksum);
                        result = saveFile;
                    }
                }
            } catch (IOException e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	if ( (instance != null) && (activity == null) ) {
        		instance.downloadingUrls.remove(fileName);
                String id = (String) imageView.getTag();
                if ((id == null) || (!id.equalsIgnoreCase(fileName))) {
                    return;
                }
                instance.loadImage(instance, imageView, instance.getImageLoader(), progressBar, instance.getDisplayOptions(false, true, false), fileName, false);
        	}
        	
            if (activity == null) {
                return;
            }
            instance.downloadingUrls.remove(fileName);
            // The image view may have been rebound to another file during the download; it is only
            // reloaded while its tag still equals this file name, ignoring case.
            String id = (String) imageView.getTag();
            if ((id == null) || (!id.equalsIgnoreCase(fileName))) {
                return;
            }
            instance.loadImage(instance, imageView, instance.getImageLoader(), progressBar, instance.getDisplayOptions(false, true, false), fileName, false);
            // loadImage runs whether or not the download worked. A failure then shows the dialog,
            // and a success opens the file only when openAfterLoad was requested.
            if (!result) {
                // unable to download the file
                Resources res = instance.getResources();
                Bundle bundle = new Bundle(2);
                bundle.putString("ViewScheduleActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE", res.getString(R.string.unable_to_load_file));
                instance.showCustomDialog(1, bundle);
            } else if (openAfterLoad) {
                FileSystemHelper.openFile(checksum, fileType, instance);
            }

        }

        @Override
        protected void onPreExecute() {
            if (instance == null) {
                Logger.logLine("ViewScheduleActivity", "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
                return;
            }

            // Shows progress and clears the old image before the download starts; this is skipped
            // when there is no activity instance.
            progressBar.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(null);

            super.onPreExecute();
        }

    }
    /**
     * URLs of attachments whose download is running. The adapter checks it so it never starts two
     * downloads of the same URL and shows a spinner in the meantime.
     */
    ArrayList<String> downloadingUrls = new ArrayList<>();

    /**
     * firstIndex and lastIndex start at -1, meaning not yet set.
     * Both indices start at -1, which means no index has been recorded yet. Only firstPosition is
     * supplied at construction, and the other two must be assigned before they are read as real
     * indices.
     * Section header link. firstPosition is the header's index, firstIndex is the previous
     * header's index and lastIndex is the next header's index, each -1 when there is none.
     */
    private class PositionLink {
        int firstPosition, firstIndex, lastIndex;

        PositionLink(int position) {
            this.firstPosition = position;
            this.firstIndex = -1;
            this.lastIndex = -1;
        }
    }

    ArrayList<String> stringList;

    /**
     * A static class holding only a weak reference, so messages still queued do not keep a
     * finished activity alive.
     */
    private static class CustomHandler extends Handler {
        private WeakReference<Activity> activityRef;

        public CustomHandler(Activity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Logger.logLine("ViewScheduleActivity", "CustomHandler: handleMessage()");

            // A null message is ignored.
            if (msg != null) {
                // Work goes through the static instance, so both the weak reference and instance
                // must still be set. Otherwise the message is only logged.
                if (activityRef.get() != null
                    && instance != null) {
                    switch (msg.what) {
                        case 0: {
                            Logger.logLine("ViewScheduleActivity", "CustomHandler: handleMessage(): UPDATE_VIEW_SCHEDULE");
                            Schedule schedule = (Schedule) msg.obj;

                            Resources resources = activityRef.get().getResources();
                            // A missing schedule shows a message and is replaced by an empty
                            // Schedule, so the rest of the rendering runs on defaults instead of
                            // null.
                            if (schedule == null) {
                                Bundle bundle = new Bundle(2);
                                bundle.putString("ViewScheduleActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                                bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE", resources.getString(R.string.no_schedule_found));
                                instance.showCustomDialog(1, bundle);
                                schedule = new Schedule();
                            }

                            if (schedule.follower) {
                                instance.findViewById(R.id.RelativeLayout_search_panel).setVisibility(View.GONE);
                            } else {
                                instance.findViewById(R.id.RelativeLayout_search_panel).setVisibility(View.VISIBLE);
                            }

                            int coachAttendCount = 0;
                            int coachTotalCount = 0;

                            int playerAttendCount = 0;
                            int playerTotalCount = 0;

                            int parentAttendCount = 0;
                            int parentTotalCount = 0;

                            int otherAttendCount = 0;
                            int otherTotalCount = 0;
                            int guestTotal = 0;

                            List<PositionLink> positionLinkList = new ArrayList<>();
                            ArrayList<ListItem> items = new ArrayList<>();

                            // Carries repeats and favourite over from the schedule already shown,
                            // overwriting what the new object holds. This keeps those two values
                            // across reloads.
                            if (instance.schedule != null) {
                                schedule.repeats = instance.schedule.repeats;
                                schedule.favourite = instance.schedule.favourite;
                            }
                            // The incoming schedule is stamped with the id this activity was
                            // opened for.
                            schedule.scheduleId = instance.scheduleId;
                            instance.schedule = schedule;
                            ((MainApplication) instance.getApplication()).setSelectedSchedule(schedule);
                            ((MainApplication) instance.getApplication()).setItemCount(schedule.privilege);

                            // 0, 1 and 3 map to today, yesterday and tomorrow. 2 and any other
                            // value use the formatted date, and -1 leaves displayDate as it came.
                            int relation = DateHelper.getDayRelation(instance.schedule.date, "yyyy-MM-dd", activityRef.get());
                            switch (relation) {
                                case -1:
                                    break;
                                case 0:
                                    schedule.displayDate = resources.getString(R.string.today);
                                    break;
                                case 1:
                                    schedule.displayDate = resources.getString(R.string.yesterday);
                                    break;
                                case 2:
                                    schedule.displayDate = DateHelper.formatFriendlyDate(instance.schedule.date, "yyyy-MM-dd", activityRef.get(), false);
                                    break;
                                case 3:
                                    schedule.displayDate = resources.getString(R.string.tomorrow);
                                    break;
                                default:
                                    schedule.displayDate = DateHelper.formatFriendlyDate(instance.schedule.date, "yyyy-MM-dd", activityRef.get(), false);
                                    break;
                            }

                            // hasLoaded is set before the dialog is shown, so later reloads on the
                            // same instance do not show the volunteer prompt again.
                            if (schedule.volunteerOnly
                                    && schedule.signupItemsVolunteered == 0
                                    && !schedule.past
                                    && !instance.hasLoaded) {
                                instance.hasLoaded = true;

                                Bundle bundle = new Bundle(2);
                                bundle.putString("ViewScheduleActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                                bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE", resources.getString(R.string.view_event_signup_message));
                                instance.showCustomDialog(1, bundle);
                            }

                            instance.hasLoaded = true;
                            instance.signupItemCount = schedule.signupItemsCount;

                            SponsoredOffersResponse response = null;
                            // Sponsor rows appear only when the preference is on and the stored
                            // response has at least one sponsor. They add three rows ahead of the
                            // schedule row.
                            if (PreferenceStore.isSponsorListingsDisplayOn()) {
                                response = ((MainApplication) instance.getApplication()).sponsoredOffers;
                            }

                            if (response != null
                                    && response.sponsors != null && !response.sponsors.isEmpty()) {
                                // Shuffles the list held by the application object in place, so
                                // the new order persists and changes on every render.
                                Collections.shuffle(response.sponsors);
                                items.add(instance.new ListItem(instance.getResources().getString(R.string.team_sponsors_offers), true));
                                items.add(instance.new ListItem(response.sponsors));
                                items.add(instance.new ListItem(instance.getResources().getString(R.string.event_detail), true));
                            }

                            items.add(instance.new ListItem(schedule));

                            if (schedule.coaches != null && !schedule.coaches.isEmpty()) {
                                coachTotalCount = schedule.coaches.size();

                                int titleResource;

                                if (!TextUtils.isEmpty(schedule.teamCategory)) {
                                    // Both sides are lowercased and then compared ignoring case,
                                    // so any capitalisation of the category matches. Any other
                                    // non-empty category falls through to the generic titles.
                                    if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                        titleResource = schedule.coaches.size() == 1 ? R.string.coach : R.string.coaches;
                                    } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                        titleResource = schedule.coaches.size() == 1 ? R.string.teacher : R.string.teachers;
                                    } else {
                                        titleResource = schedule.coaches.size() == 1 ? R.string.organizer : R.string.organizers;
                                    }
                                } else {
                                    titleResource = schedule.coaches.size() == 1 ? R.string.organizer : R.string.organizers;
                                }

                                int size = schedule.coaches.size();

                                // Records items.size() before the header is added, so the stored
                                // position is the header's own index. The count of rows added
                                // earlier, such as the three sponsor rows, is included
                                // automatically.
                                positionLinkList.add(instance.new PositionLink(items.size()));

                                items.add(instance.new ListItem(instance.getResources().getString(titleResource) + " (" + size + ")"));
                                // Null entries still become rows and are included in the section
                                // total. They are only left out of the attendance and guest
                                // counts.
                                for (Person member : schedule.coaches) {
                                    if (member != null) {
                                        // Past events count attendanceStatus and upcoming events
                                        // count attendance. Guests and the user's own guest count
                                        // are read only for upcoming events.
                                        if (schedule.past) {
                                            if (member.attendanceStatus == 1) {
                                                coachAttendCount++;
                                            }
                                        } else {
                                            if (member.attendance == 1) {
                                                coachAttendCount++;
                                            }

                                            // Coaches who have a child do not add their guests to
                                            // the total. Players, parents and others always add
                                            // theirs.
                                            if (!member.hasAnyChild()) {
                                                guestTotal += member.guestsCount;
                                            }
                                            // If several sections contain the user, the last match
                                            // wins. If none does, guestCount keeps its earlier
                                            // value.
                                            if (member.isMemberIsYou()) {
                                                instance.guestCount = member.guestsCount;
                                            }
                                        }
                                    }
                                    items.add(instance.new ListItem(member));
                                }
                            }

                            if (schedule.players != null && !schedule.players.isEmpty()) {
                                playerTotalCount = schedule.players.size();

                                int titleResource;

                                if (!TextUtils.isEmpty(schedule.teamCategory)) {
                                    if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                        titleResource = schedule.players.size() == 1 ? R.string.player : R.string.players;
                                    } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                        titleResource = schedule.players.size() == 1 ? R.string.student : R.string.students;
                                    } else {
                                        titleResource = schedule.players.size() == 1 ? R.string.member : R.string.members;
                                    }
                                } else {
                                    titleResource = schedule.players.size() == 1 ? R.string.member : R.string.members;
                                }

                                int size = schedule.players.size();

                                positionLinkList.add(instance.new PositionLink(items.size()));

                                items.add(instance.new ListItem(instance.getResources().getString(titleResource) + " (" + size + ")"));
                                for (Person member : schedule.players) {
                                    if (member != null) {
                                        if (schedule.past) {
                                            if (member.attendanceStatus == 1) {
                                                playerAttendCount++;
                                            }
                                        } else {
                                            if (member.attendance == 1) {
                                                playerAttendCount++;
                                            }

                                            guestTotal += member.guestsCount;
                                            if (member.isMemberIsYou()) {
                                                instance.guestCount = member.guestsCount;
                                            }
                                        }
                                    }
                                    items.add(instance.new ListItem(member));
                                }
                            }

                            if (schedule.parents != null && !schedule.parents.isEmpty()) {
                                parentTotalCount = schedule.parents.size();

                                int titleResource = schedule.parents.size() == 1 ? R.string.parent : R.string.parents;

                                int size = schedule.parents.size();

                                positionLinkList.add(instance.new PositionLink(items.size()));

                                items.add(instance.new ListItem(instance.getResources().getString(titleResource) + " (" + size + ")"));
                                for (Person member : schedule.parents) {
                                    if (member != null) {
                                        // Parents always count attendance and guests, whether the
                                        // event is past or not, unlike the other sections.
                                        if (member.attendance == 1) {
                                            parentAttendCount++;
                                        }

                                        guestTotal += member.guestsCount;
                                        if (member.isMemberIsYou()) {
                                            instance.guestCount = member.guestsCount;
                                        }
                                    }
                                    items.add(instance.new ListItem(member));
                                }
                            }

                            if (schedule.others != null && !schedule.others.isEmpty()) {
                                otherTotalCount = schedule.others.size();

                                int titleResource = schedule.others.size() == 1 ? R.string.other : R.string.others;

                                int size = schedule.others.size();

                                positionLinkList.add(instance.new PositionLink(items.size()));

                                items.add(instance.new ListItem(instance.getResources().getString(titleResource) + " (" + size + ")"));
                                for (Person member : schedule.others) {
                                    if (member != null) {
                                        if (schedule.past) {
                                            if (member.attendanceStatus == 1) {
                                                otherAttendCount++;
                                            }
                                        } else {
                                            if (member.attendance == 1) {
                                                otherAttendCount++;
                                            }

                                            guestTotal += member.guestsCount;
                                            if (member.isMemberIsYou()) {
                                                instance.guestCount = member.guestsCount;
                                            }
                                        }
                                    }
                                    items.add(instance.new ListItem(member));
                                }
                            }


                            PositionLink[] positionLinks = positionLinkList.toArray(new PositionLink[positionLinkList.size()]);

                            // With no sections, every row keeps -1 in both link fields.
                            if (positionLinks.length > 0) {
                                SparseArray<PositionLink> linkSparseArray = new SparseArray<>();

                                // Link each section header to the previous and next header positions
                                int linksCount = 0;
                                // Fills in each link's neighbours. The first link has no previous
                                // header and the last has no next one, so both get -1, and a
                                // single link gets -1 on both sides. The length-1 case is tested
                                // first, so the last-link branch always has a previous entry to
                                // read.
                                for (PositionLink link : positionLinks) {
                                    if (positionLinks.length == 1) {
                                        positionLinks[linksCount].firstIndex = -1;
                                        positionLinks[linksCount].lastIndex = -1;
                                    } else if (positionLinks.length > 1 && positionLinks.length - 1 != linksCount) {
                                        if (linksCount == 0) {
                                            positionLinks[linksCount].firstIndex = -1;
                                            positionLinks[linksCount].lastIndex = positionLinks[linksCount + 1].firstPosition;
                                        } else {
                                            positionLinks[linksCount].firstIndex = positionLinks[linksCount - 1].firstPosition;
                                            positionLinks[linksCount].lastIndex = positionLinks[linksCount + 1].firstPosition;
                                        }
                                    } else if ((positionLinks.length - 1) == linksCount) {
                                        positionLinks[linksCount].firstIndex = positionLinks[linksCount - 1].firstPosition;
                                        positionLinks[linksCount].lastIndex = -1;
                                    }

                                    linkSparseArray.append(link.firstPosition, link);
                                    Logger.logMessage("ViewScheduleActivity", "RenderList(): firstPosition = " + link.firstPosition + ", nextPosition = " + link.lastIndex + ", previousPosition = " + link.firstIndex);
                                    linksCount++;
                                }

                                linksCount = 0;

                                // Gives every row the header positions around the section it sits
                                // in: selectedPosition is the next header and actionType is the
                                // previous header. For example, with headers at 1, 4 and 8, rows 0
                                // to 3 get 4 and -1, rows 4 to 7 get 8 and 1, and rows 8 onward
                                // get -1 and 4. Rows above the first header, such as the schedule
                                // row and the sponsor rows, take the first section's values.
                                for (int i = 0; i < items.size(); i++) {
                                    // Only the last link has lastIndex -1, so linksCount stops
                                    // advancing there and never runs past the array.
                                    if (positionLinks[linksCount].lastIndex == -1) {
                                        items.get(i).selectedPosition = -1;
                                        items.get(i).actionType = positionLinks[linksCount].firstIndex;
                                    } else {
                                        if (i < positionLinks[linksCount].lastIndex) {
                                            items.get(i).selectedPosition = positionLinks[linksCount].lastIndex;
                                            items.get(i).actionType = positionLinks[linksCount].firstIndex;
                                        } else {
                                            // When a row reaches the next header, the index is
                                            // stepped back and the link advanced, so the same row
                                            // is handled again against the following section.
                                            --i;
                                            ++linksCount;
                                        }
                                    }
                                }
                            }

                            instance.personWrapper = new PersonWrapper(new Team(schedule.coaches, schedule.players, schedule.parents, schedule.others));

                            // Followers never get hasMore. Otherwise it is true when there are
                            // coaches, players or others, or when the event is not past. A past
                            // event with only parents gives false.
                            if (!schedule.follower) {
                                if ((schedule.coaches != null && !schedule.coaches.isEmpty())) {
                                    instance.hasMore = true;
                                } else if ((schedule.players != null && !schedule.players.isEmpty())) {
                                    instance.hasMore = true;
                                } else if ((schedule.others != null && !schedule.others.isEmpty()) || !schedule.past) {
                                    instance.hasMore = true;
                                } else {
                                    instance.hasMore = false;
                                }
                            } else {
                                instance.hasMore = false;
                            }

                            // The first render creates and attaches the adapter, and later renders
                            // replace its rows in place.
                            if (instance.adapter != null) {
                                instance.adapter.updateItems(items, coachAttendCount, coachTotalCount, playerAttendCount, playerTotalCount, parentAttendCount, parentTotalCount, otherAttendCount, otherTotalCount, guestTotal);
                                instance.adapter.notifyDataSetChanged();
                            } else {
                                instance.adapter = instance.new ScheduleAdapter(activityRef.get(), items, coachAttendCount, coachTotalCount, playerAttendCount, playerTotalCount, parentAttendCount, parentTotalCount, otherAttendCount, otherTotalCount, guestTotal);
                                instance.recyclerView.setAdapter(instance.adapter);
                            }

                            // Reapplies the text already in the search box, because the new rows
                            // are otherwise shown unfiltered.
                            String search = instance.searchEdit.getText().toString().trim();
                            if (!TextUtils.isEmpty(search))
                                instance.adapter.filter(search);

                            UiUtils.hideKeyboardAndRestore(instance, instance.searchEdit);

                            instance.refreshOptionsMenu();

                            // arg1 of 1 asks for a calendar entry built from the schedule just
                            // rendered.
                            if (msg.arg1 == 1) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dateInString", schedule.date);
                                // A custom start leaves out both times. The end time is sent only
                                // when duration is positive.
                                if (!schedule.customStart) {
                                    bundle.putString("startTime", schedule.startTime);
                                    if (schedule.duration > 0) {
                                        bundle.putString("endTime", schedule.endTime);
                                    }
                                }

                                // For example, team "A" with schedule name "B" gives "A: B". The
                                // type is used only when there is no schedule name, and an empty
                                // title is sent when all three are empty.
                                StringBuilder title = new StringBuilder();
                                if (!TextUtils.isEmpty(schedule.teamName)) {
                                    title.append(schedule.teamName);
                                    if (!TextUtils.isEmpty(schedule.scheduleName)) {
                                        title.append(": " + schedule.scheduleName);
                                    } else if (!TextUtils.isEmpty(schedule.type)) {
                                        title.append(": " + schedule.type);
                                    }
                                } else if (!TextUtils.isEmpty(schedule.scheduleName)) {
                                    title.append(schedule.scheduleName);
                                } else if (!TextUtils.isEmpty(schedule.type)) {
                                    title.append(schedule.type);
                                }
                                bundle.putString("title", title.toString());

                                if (schedule.venue != null) {
                                    bundle.putString("location", schedule.venue.address);
                                }

                                // Notes are followed by a newline, then the attachment URL
                                // prefixed with "#". Either part is left out when empty.
                                StringBuilder descriptionBuilder = new StringBuilder();

                                if (!TextUtils.isEmpty(schedule.notes)) {
                                    descriptionBuilder.append(schedule.notes + "\n");
                                }

                                if (!TextUtils.isEmpty(schedule.notesAttachmentUrl)) {
                                    descriptionBuilder.append("#" + schedule.notesAttachmentUrl);
                                }

                                bundle.putString("description", descriptionBuilder.toString());

                                instance.addToCalendar(bundle);
                            }

                            instance.hideProgressIndicator();

                            // Every render ends by queuing message 1, which stops the
                            // pull-to-refresh spinner.
                            instance.handler.sendEmptyMessage(1);
                            break;
                        }
                        case 1: {
                            Logger.logLine("ViewScheduleActivity", "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
                            if (instance.swipeRefresh != null)
                                instance.swipeRefresh.setRefreshing(false);
                            break;
                        }
                    }
                } else {
                    Logger.logLine("ViewScheduleActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                }
            }
        }
    }

    class ActivityHolder {
        private Activity activity;

        private ActivityHolder() {}
    }

    /*
        Other ends (presenter tie in)
     */
    // Runs the schedule's network actions. When activity is null, callbacks skip dialogs and
    // navigation and return early.
    // Runs the schedule's network actions for the screen set through setActivity. Every callback
    // treats a null activity as "detached": it releases what it can and never touches the UI.
    class ScheduleActions {
        private Activity activity;

        // ---------------------
        private boolean isNetworkAvailable() {
            Activity a = activity;
            if (a == null) return false;
            if ( ! NetworkUtils.isNetworkConnected(a) ) {
                Logger.logMessage("ViewScheduleActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                busy = false;

                handler.sendEmptyMessage(1);

                // Sized for the two strings read back under the ViewScheduleActivity# title and
                // message keys.
                Bundle data = new Bundle(2);
                data.putString("ViewScheduleActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                data.putString("ViewScheduleActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));

                showCustomDialog(1, data);

                return false;
            }

            return true;
        }

        /**
         * Blocks the member when block is true and unblocks them otherwise. The request carries a
         * one-element accountIds list. memberName is used only in the success toast.
         */
        void blockMemberMessaging(final boolean block, final String accountId, final String memberName) {
            Logger.logLine("ViewScheduleActivity", "blockMemberMessaging()");
            if (activity == null) return;

            if ( ! isNetworkAvailable() ) return;

            showProgressIndicator();
            MessagingBlockRequest messagingBlockRequest = new MessagingBlockRequest();
            messagingBlockRequest.accountIds = new ArrayList<>();
            messagingBlockRequest.accountIds.add(accountId);
            Call<CommonResponse> call = null;
            RequestManager.MessageBlockService service = RequestManager.getInstance().getMemberMessagingBlockService(this.activity);
            if (block) {
                call = service.blockMember(messagingBlockRequest);
            }
            else {
                call = service.unblockMember(messagingBlockRequest);
            }
            // Tracked so it can be found while pending. Every callback path removes it again.
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetMemberMessagingBlockService();
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                    }
                    if (activity == null) return;

                    removeNetworkCall(call);
                    hideProgressIndicator();

                    Logger.logMessage("ViewScheduleActivity", "blockMemberMessaging(): ERROR Case");
                    if ( ! call.isCanceled() ) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed)
                                .setPositiveButton(
                                        R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }
                                )
                        );
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // The service is reset on every outcome, before the activity check, so the
                    // next request starts from a fresh service even when this screen is gone.
                    RequestManager.getInstance().resetMemberMessagingBlockService();
                    // With no activity attached, the indicator and the tracked call are still
                    // cleared while the screen is not finishing. The return below then skips the
                    // user feedback.
                    if (!isFinishing() && activity == null) {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                    }
                    if (activity == null) return;

                    removeNetworkCall(call);
                    Logger.logMessage("ViewScheduleActivity", "blockMemberMessaging(): Success Case");
                    // Success needs three things: an HTTP success, a non-null body and a body
                    // status of exactly 200. A body with any other status shows error.msg only
                    // when error is present. Otherwise just the indicator goes away.
                    if ( response != null && response.isSuccessful() ) {
                        CommonResponse commonResponseObj = response.body();
                        if (commonResponseObj != null) {
                            if (commonResponseObj.status == 200) {
                                Logger.logMessage("ViewScheduleActivity", block ? "Member messaging blocked" : "Member messaging unblocked");
                                ToastUtils.showToast(
                                        String.format(
                                                getResources().getString(block ? R.string.member_messaging_blocked_for_x : R.string.member_messaging_unblocked_for_x),
                                                memberName
                                        ),
                                        activity,
                                        false
                                );
                                hideProgressIndicator();

                                // Reload only after the server confirmed the change with status
                                // 200.
                                loadViewSchedule(false);
                            }
                            else {
                                Logger.logMessage("ViewScheduleActivity", "blockMemberMessaging(): Success Case: error case");
                                if (commonResponseObj.error != null) {
                                    Logger.logMessage("ViewScheduleActivity", "code = " + commonResponseObj.error.code);
                                    Logger.logMessage("ViewScheduleActivity", "msg = " + commonResponseObj.error.msg);
                                    showMessageText(commonResponseObj.error.msg);
                                }

                                hideProgressIndicator();
                            }
                        }
                        else {
                            hideProgressIndicator();
                        }
                    }
                    else {
                        hideProgressIndicator();

                        // On a non-success HTTP response, the error body is parsed for a server
                        // message. If that yields no error, the generic block or unblock failure
                        // text is shown.
                        if ( response != null ) {
                            Logger.logMessage("ViewScheduleActivity", "blockMemberMessaging(): Un-success Case: " + response.message());
                            CommonResponse serviceErrorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (serviceErrorResponse != null && serviceErrorResponse.error != null) {
                                Logger.logMessage("ViewScheduleActivity", "code = " + serviceErrorResponse.error.code);
                                Logger.logMessage("ViewScheduleActivity", "msg = " + serviceErrorResponse.error.msg);
                                showMessageText(serviceErrorResponse.error.msg);
                            }
                            else {
                                showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                            }
                        }
                        else {
                            Logger.logMessage("ViewScheduleActivity", "blockMemberMessaging(): Un-success Case");
                            showMessageRes(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed);
                        }
                    }
                }
            });
        }

        /*
         Network call done in background
         */
        void cancelSchedule(final String scheduleId) {
            Logger.logLine("ViewScheduleActivity", "cancelSchedule()");
            // Only one cancel may be pending at a time. Because busy is set before the checks
            // below, every early return has to clear it again, or later cancels would be ignored.
            if (busy) return;
            busy = true;

            if (activity == null) {
                busy = false;
                return;
            }
            if ( ! isNetworkAvailable() ) {
                busy = false;
                return;
            }
            showProgressIndicator();
            // Read now so the failure callback can build its dialog strings.
            final Resources res = getResources();
            Call<CommonResponse> call = RequestManager.getInstance().getCancelScheduleService(this.activity).cancelSchedule(scheduleId);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetCancelScheduleService();
                    // These callbacks test the static instance, where the block callbacks test
                    // isFinishing(). Both then return when no activity is attached.
                    if (instance != null && activity == null) {
                        hideProgressIndicator();
                        busy = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;

                    networkCalls.remove(call);
                    busy = false;

                    hideProgressIndicator();

                    Logger.logMessage("ViewScheduleActivity", "cancelSchedule(): ERROR Case");
                    if ( ! call.isCanceled() ) {
                        Bundle data = new Bundle(2);
                        data.putString("ViewScheduleActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                        data.putString("ViewScheduleActivity#DIALOG_MESSAGE", res.getString(R.string.network_error_event_cancel_failed));

                        showCustomDialog(1, data);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetCancelScheduleService();
                    if (instance != null && activity == null) {
                        hideProgressIndicator();
                        busy = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) return;

                    networkCalls.remove(call);
                    busy = false;
                    Logger.logMessage("ViewScheduleActivity", "cancelSchedule(): Success Case");
                    if ( response != null && response.isSuccessful() ) {
                        CommonResponse commonResponseObj = response.body();
                        if (commonResponseObj != null) {
                            if (commonResponseObj.status == 200) {
                                Logger.logMessage("ViewScheduleActivity", "cancelSchedule : success 200");

                                // This branch does not hide the indicator itself. It goes straight
                                // to the reload through getPresenter() and logs the cancel with
                                // the schedule id.
                                getPresenter().loadViewSchedule(false);
                                AnalyticsEvents.logScheduleEvent(activity, "event_cancelled", null, scheduleId, null);
                            }
                            else {
                                Logger.logMessage("ViewScheduleActivity", "cancelSchedule(): Success Case: error case");
                                hideProgressIndicator();
                                if (commonResponseObj.error != null) {
                                    Logger.logMessage("ViewScheduleActivity", "code = " + commonResponseObj.error.code);
                                    Logger.logMessage("ViewScheduleActivity", "msg = " + commonResponseObj.error.msg);
                                    showMessageText(commonResponseObj.error.msg);
                                }
                            }
                        }
                        else {
                            hideProgressIndicator();
                        }
                    }
                    else {
                        hideProgressIndicator();
                        if ( response != null ) {
                            Logger.logMessage("ViewScheduleActivity", "cancelSchedule(): Un-success Case: " + response.message());
                            CommonResponse serviceErrorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (serviceErrorResponse != null && serviceErrorResponse.error != null) {
                                Logger.logMessage("ViewScheduleActivity", "code = " + serviceErrorResponse.error.code);
                                Logger.logMessage("ViewScheduleActivity", "msg = " + serviceErrorResponse.error.msg);
                                showMessageText(serviceErrorResponse.error.msg);
                            }
                            else {
                                showMessageRes(R.string.network_error_event_cancel_failed);
                            }
                        }
                        else {
                            Logger.logMessage("ViewScheduleActivity", "cancelSchedule(): Un-success Case");
                            showMessageRes(R.string.network_error_event_cancel_failed);
                        }
                    }
                }
            });
        } // cancelSchedule

        /**
         * Needs a non-null schedule, because its fields fill the address screen extras. If both
         * coordinates are non-zero, onUserLocationFound runs. Otherwise, or on error 2005,
         * CarpoolAddressActivity opens.
         */
        void checkUserLocation(Schedule schedule) {
            Logger.info("ViewScheduleActivity", "checkUserLocation()");
            // A call made while another request is in flight is dropped silently, with no queueing
            // and no message.
            if (!ViewScheduleActivity.this.busy) {
                ViewScheduleActivity.this.busy = true;
                // Each early return resets busy itself, because no callback exists yet to clear
                // it.
                if (this.activity == null) {
                    ViewScheduleActivity.this.busy = false;
                    return;
                }
                if (!isNetworkAvailable()) {
                    ViewScheduleActivity.this.busy = false;
                    return;
                }
                ViewScheduleActivity.this.showProgressIndicator();
                Call<UserLocationResponse> locationCall =
                        RequestManager.getInstance().getUserLocationService(this.activity).getLocation();
                // Tracked while in flight. Every callback path below removes it again.
                ViewScheduleActivity.this.networkCalls.add(locationCall);
                locationCall.enqueue(new Callback<UserLocationResponse>() {

                    // Only code 2005 sends the user to the address screen. Any other code shows
                    // the server message unchanged.
                    private void handleError(int code, String message) {
                        // 2005: the user has no saved location yet
                        if (code == 2005) {
                            Logger.debug("ViewScheduleActivity", "User location Not exist");
                            Intent intent = new Intent(ViewScheduleActivity.this, CarpoolAddressActivity.class);
                            intent.putExtra("CarpoolAddressActivity#SCHEDULE_ID", schedule.scheduleId);
                            intent.putExtra("CarpoolAddressActivity#SCHEDULE_DATE", schedule.date);
                            intent.putExtra("CarpoolAddressActivity#TEAM_NAME", schedule.teamName);
                            intent.putExtra("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
                            intent.putExtra("CarpoolAddressActivity#PRIVILEGE", schedule.privilege);
                            intent.putExtra("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
                            intent.putExtra("CarpoolAddressActivity#IS_ATTENDANCE_GOING", schedule.attendance == 1);
                            // Manage rights come from either the admin flag or Person.hasPrivilege
                            // with 8192. Either one is enough.
                            intent.putExtra("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE",
                                    schedule.admin || Person.hasPrivilege(schedule.privilege, 8192));
                            ViewScheduleActivity.this.startActivity(intent);
                        } else {
                            ViewScheduleActivity.this.showMessageText(message);
                        }
                    }

                    @Override
                    public void onFailure(Call<UserLocationResponse> call, Throwable t) {
                        // The user service is reset on every outcome, before the attached check,
                        // so the next request gets a fresh service even when the screen is
                        // detached.
                        RequestManager.getInstance().resetUserLocationService();
                        // Detached but alive: clear progress, busy and the pending entry so the
                        // screen is not stuck when it returns. The next check then stops further
                        // UI work.
                        if (ViewScheduleActivity.instance != null && ScheduleActions.this.activity == null) {
                            ViewScheduleActivity.this.hideProgressIndicator();
                            ViewScheduleActivity.this.busy = false;
                            ViewScheduleActivity.this.networkCalls.remove(call);
                        }
                        if (ScheduleActions.this.activity == null) {
                            return;
                        }
                        ViewScheduleActivity.this.networkCalls.remove(call);
                        ViewScheduleActivity.this.busy = false;
                        ViewScheduleActivity.this.hideProgressIndicator();
                        Logger.debug("ViewScheduleActivity", "checkUserLocation(): ERROR Case");
                        if (!call.isCanceled()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ViewScheduleActivity#DIALOG_TITLE",
                                    ViewScheduleActivity.this.getResources()
                                    .getString(com.brirorix.instateam.R.string.app_name));
                            bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                    ViewScheduleActivity.this.getResources()
                                    .getString(com.brirorix.instateam.R.string.network_error));
                            ViewScheduleActivity.this.showCustomDialog(1, bundle);
                        }
                    }

                    @Override
                    public void onResponse(Call<UserLocationResponse> call, Response<UserLocationResponse> result) {
                        RequestManager.getInstance().resetUserLocationService();
                        if (ViewScheduleActivity.instance != null && ScheduleActions.this.activity == null) {
                            ViewScheduleActivity.this.hideProgressIndicator();
                            ViewScheduleActivity.this.busy = false;
                            ViewScheduleActivity.this.networkCalls.remove(call);
                        }
                        if (ScheduleActions.this.activity == null) {
                            return;
                        }
                        ViewScheduleActivity.this.networkCalls.remove(call);
                        ViewScheduleActivity.this.busy = false;
                        Logger.debug("ViewScheduleActivity", "checkUserLocation()(): Success Case");
                        if (result != null && result.isSuccessful()) {
                            UserLocationResponse response = result.body();
                            if (response != null) {
                                if (response.status == 200) {
                                    Logger.debug("ViewScheduleActivity", "User locatiom check done");
                                    com.brirorix.instateam.model.Location userLocation = response.location;
                                    // A location counts only if both coordinates are non-zero. For
                                    // example, lat 0.0 with lon 12.5 is treated as missing and
                                    // leads to the address screen.
                                    if (userLocation != null && userLocation.lat != 0.0 && userLocation.lon != 0.0) {
                                        // Records the result in application state and preferences
                                        // before onUserLocationFound runs.
                                        MainApplication.flagT = true;
                                        MainApplication.flagU = true;
                                        ViewScheduleActivity.this.hideProgressIndicator();
                                        Logger.debug("ViewScheduleActivity", "User locatiom Found");
                                        PreferenceStore.setUserLocationSaved(true);
                                        ViewScheduleActivity.this.launchCarpoolScreen();
                                    } else {
                                        Logger.debug("ViewScheduleActivity", "User locatiom Not exist");
                                        ViewScheduleActivity.this.hideProgressIndicator();
                                        Intent intent = new Intent(ViewScheduleActivity.this,
                                                CarpoolAddressActivity.class);
                                        intent.putExtra("CarpoolAddressActivity#SCHEDULE_ID", schedule.scheduleId);
                                        intent.putExtra("CarpoolAddressActivity#SCHEDULE_DATE", schedule.date);
                                        intent.putExtra("CarpoolAddressActivity#TEAM_NAME", schedule.teamName);
                                        intent.putExtra("CarpoolAddressActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA",
                                                schedule.teamId);
                                        intent.putExtra("CarpoolAddressActivity#PRIVILEGE", schedule.privilege);
                                        intent.putExtra("CarpoolAddressActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
                                        intent.putExtra("CarpoolAddressActivity#IS_ATTENDANCE_GOING", schedule.attendance == 1);
                                        intent.putExtra("CarpoolAddressActivity#HAS_TEAM_MANAGE_PRIVILEGE",
                                                schedule.admin || Person.hasPrivilege(schedule.privilege, 8192));
                                        ViewScheduleActivity.this.startActivity(intent);
                                    }
                                } else {
                                    Logger.debug("ViewScheduleActivity",
                                            "checkUserLocation(): Success Case: error case");
                                    ViewScheduleActivity.this.hideProgressIndicator();
                                    // A non-200 status with no error object only hides progress.
                                    // The user sees nothing.
                                    if (response.error != null) {
                                        Logger.debug("ViewScheduleActivity",
                                                "code = " + response.error.code);
                                        Logger.debug("ViewScheduleActivity", "msg = " + response.error.msg);
                                        ErrorResponse error = response.error;
                                        handleError(error.code, error.msg);
                                    }
                                }
                            } else {
                                // An empty body on a successful HTTP response is ignored apart
                                // from hiding progress.
                                ViewScheduleActivity.this.hideProgressIndicator();
                            }
                        } else {
                            ViewScheduleActivity.this.hideProgressIndicator();
                            if (result != null) {
                                Logger.debug("ViewScheduleActivity",
                                        "checkUserLocation(): Un-success Case: " + result.message());
                                // HTTP failures go through the same handleError routing as in-body
                                // errors, so a 2005 here also opens the address screen.
                                CommonResponse response = ResponseParser.parseCommonResponse(result.errorBody());
                                if (response != null && response.error != null) {
                                    Logger.debug("ViewScheduleActivity", "code = " + response.error.code);
                                    Logger.debug("ViewScheduleActivity", "msg = " + response.error.msg);
                                    ErrorResponse error = response.error;
                                    handleError(error.code, error.msg);
                                } else {
                                    // If the error body cannot be parsed or has no error object,
                                    // the generic network message is shown.
                                    ViewScheduleActivity.this.showMessageRes(com.brirorix.instateam.R.string.network_error);
                                }
                            } else {
                                Logger.debug("ViewScheduleActivity",
                                        "checkUserLocation(): Un-success Case");
                                ViewScheduleActivity.this.showMessageRes(com.brirorix.instateam.R.string.network_error);
                            }
                        }
                    }
                });
            }
        }

        /**
         * scheduleId must be non-empty. teamId and teamName are used only in the analytics label
         * after a successful check-in.
         */
        void eventCheckInFor(String scheduleId, String teamId, String teamName) {
            Logger.info("ViewScheduleActivity", "eventCheckInFor()");
            if (!ViewScheduleActivity.this.busy) {
                ViewScheduleActivity.this.busy = true;
                // A detached screen or an empty scheduleId falls through to the reset of busy
                // below without sending anything.
                if (this.activity != null && !TextUtils.isEmpty(scheduleId)) {
                    if (!isNetworkAvailable()) {
                        ViewScheduleActivity.this.busy = false;
                        return;
                    }
                    ViewScheduleActivity.this.showProgressIndicator();
                    HashMap map = new HashMap<>();
                    map.put("scheduleId", scheduleId);
                    Location location = PreferenceStore.getGpsLocation();
                    // Concatenating a double with "" gives its Double.toString form. For example,
                    // 51.5 becomes "51.5" and 0.0001 becomes "1.0E-4".
                    map.put("lat", "" + location.getLatitude());
                    map.put("lon", "" + location.getLongitude());
                    Call<CommonResponse> checkInCall =
                            RequestManager.getInstance().getScheduleService(this.activity)
                                    .checkIn(RequestUtils.toRequestBody(map));
                    ViewScheduleActivity.this.networkCalls.add(checkInCall);
                    checkInCall.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            if (ViewScheduleActivity.instance != null && ScheduleActions.this.activity == null) {
                                ViewScheduleActivity.this.hideProgressIndicator();
                                ViewScheduleActivity.this.busy = false;
                                ViewScheduleActivity.this.networkCalls.remove(call);
                            }
                            if (ScheduleActions.this.activity == null) {
                                return;
                            }
                            ViewScheduleActivity.this.networkCalls.remove(call);
                            ViewScheduleActivity.this.busy = false;
                            ViewScheduleActivity.this.hideProgressIndicator();
                            Logger.debug("ViewScheduleActivity", "eventCheckInFor(): ERROR Case");
                            if (!call.isCanceled()) {
                                Bundle bundle = new Bundle(2);
                                bundle.putString("ViewScheduleActivity#DIALOG_TITLE",
                                        ViewScheduleActivity.this.getResources()
                                        .getString(com.brirorix.instateam.R.string.app_name));
                                bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE",
                                        ViewScheduleActivity.this.getResources()
                                        .getString(com.brirorix.instateam.R.string.network_error_event_checkin_failed));
                                ViewScheduleActivity.this.showCustomDialog(1, bundle);
                            }
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> result) {
                            // Same detached handling as the location check, but the check-in
                            // service is not reset here.
                            if (ViewScheduleActivity.instance != null && ScheduleActions.this.activity == null) {
                                ViewScheduleActivity.this.hideProgressIndicator();
                                ViewScheduleActivity.this.busy = false;
                                ViewScheduleActivity.this.networkCalls.remove(call);
                            }
                            if (ScheduleActions.this.activity == null) {
                                return;
                            }
                            ViewScheduleActivity.this.networkCalls.remove(call);
                            ViewScheduleActivity.this.busy = false;
                            Logger.debug("ViewScheduleActivity", "eventCheckInFor(): Success Case");
                            if (result != null && result.isSuccessful()) {
                                CommonResponse response = result.body();
                                if (response != null) {
                                    if (response.status == 200) {
                                        Logger.debug("ViewScheduleActivity",
                                                "eventCheckInFor(): Success Case : 200");
                                        // checkedIn is stored as the string "true", not a boolean.
                                        // The adapter refresh then redraws the check-in state.
                                        ViewScheduleActivity.this.schedule.checkedIn = "true";
                                        if (ViewScheduleActivity.this.adapter != null) {
                                            ViewScheduleActivity.this.adapter.notifyDataSetChanged();
                                        }
                                        ViewScheduleActivity.this.hideProgressIndicator();
                                        // Logged only on a 200 status, with a label such as
                                        // "TeamId: 42, TeamName: Hawks".
                                        AnalyticsEvents.logItemClick(ScheduleActions.this.activity, "event", "event_check_in",
                                                "TeamId: " + teamId + ", TeamName: " + teamName);
                                    } else {
                                        Logger.debug("ViewScheduleActivity",
                                                "eventCheckInFor(): Success Case: error case");
                                        ViewScheduleActivity.this.hideProgressIndicator();
                                        if (response.error != null) {
                                            Logger.debug("ViewScheduleActivity",
                                                    "code = " + response.error.code);
                                            Logger.debug("ViewScheduleActivity",
                                                    "msg = " + response.error.msg);
                                            ViewScheduleActivity.this.showMessageText(response.error.msg);
                                        }
                                    }
                                } else {
                                    ViewScheduleActivity.this.hideProgressIndicator();
                                }
                            } else {
                                ViewScheduleActivity.this.hideProgressIndicator();
                                if (result != null) {
                                    Logger.debug("ViewScheduleActivity",
                                            "eventCheckInFor(): Un-success Case: " + result.message());
                                    CommonResponse response = ResponseParser.parseCommonResponse(result.errorBody());
                                    if (response != null && response.error != null) {
                                        Logger.debug("ViewScheduleActivity",
                                                "code = " + response.error.code);
                                        Logger.debug("ViewScheduleActivity", "msg = " + response.error.msg);
                                        ViewScheduleActivity.this.showMessageText(response.error.msg);
                                    } else {
                                        ViewScheduleActivity.this.showMessageRes(com.brirorix.instateam.R.string.network_error_event_checkin_failed);
                                    }
                                } else {
                                    Logger.debug("ViewScheduleActivity",
                                            "eventCheckInFor(): Un-success Case");
                                    ViewScheduleActivity.this.showMessageRes(com.brirorix.instateam.R.string.network_error_event_checkin_failed);
                                }
                            }
                        }
                    });
                    // Returns past the reset below. From here busy is cleared only by the
                    // callbacks.
                    return;
                }
                // Reached only when the screen is detached or scheduleId is empty.
                ViewScheduleActivity.this.busy = false;
            }
        }

        /**
         * Does not use busy, so it can run alongside the other two actions. When listings are off,
         * the cached offers are cleared and no request is made.
         */
        void loadSponsored() {
            Logger.info("ViewScheduleActivity", "loadSponsored()");
            if (!PreferenceStore.isSponsorListingsDisplayOn()) {
                // The cache is cleared only while a screen instance exists.
                if (ViewScheduleActivity.instance != null) {
                    ((MainApplication) ViewScheduleActivity.this.getApplication()).sponsoredOffers = null;
                }
                return;
            }
            if (activity != null && ViewScheduleActivity.instance != null) {
                // A cached response is reused while the cache has not expired. A null cache forces
                // a fetch even when it has not expired.
                if (!PreferenceStore.isSponsorsRefreshDue()
                        && ((MainApplication) activity.getApplication()).sponsoredOffers != null) {
                    Logger.info("ViewScheduleActivity", "loadSponsored(): Sponsored cache is valid");
                    return;
                }
                if (!isNetworkAvailable()) {
                    return;
                }
                // Builds a new Location from the stored GPS location before reading its
                // coordinates.
                Location location = new Location(PreferenceStore.getGpsLocation());
                String longitude = String.valueOf(location.getLongitude());
                String latitude = String.valueOf(location.getLatitude());
                Call<SponsoredOffersResponse> sponsoredCall =
                        RequestManager.getInstance().getSponsoredOffersApi(activity).getSponsoredOffers(longitude, latitude);
                ViewScheduleActivity.this.networkCalls.add(sponsoredCall);
                sponsoredCall.enqueue(new Callback<SponsoredOffersResponse>() {
                    @Override
                    public void onFailure(Call<SponsoredOffersResponse> call, Throwable t) {
                        Logger.debug("ViewScheduleActivity", "loadSponsored(): ERROR Case");
                        // No UI is touched on failure. The cached offers keep their previous
                        // value.
                        RequestManager.getInstance().resetSponsoredOffersApi();
                        ViewScheduleActivity.this.networkCalls.remove(call);
                    }

                    @Override
                    public void onResponse(Call<SponsoredOffersResponse> call, Response<SponsoredOffersResponse> result) {
                        // Reset before any branch, as in the location check, so it also happens
                        // while detached.
                        RequestManager.getInstance().resetSponsoredOffersApi();
                        // Screen is paused: only refresh the cached offers
                        if (ViewScheduleActivity.instance != null && ScheduleActions.this.activity == null) {
                            Logger.debug("ViewScheduleActivity",
                                    "loadSponsored()(): Success Case: screen paused.");
                            if (result != null) {
                                SponsoredOffersResponse response = result.body();
                                if (response != null && response.status == 200) {
                                    Logger.debug("ViewScheduleActivity",
                                            "screen paused: Sponsored list loaded");
                                    // The display setting is read again at response time. If
                                    // listings were switched off while the request was in flight,
                                    // null is stored instead of the response.
                                    if (PreferenceStore.isSponsorListingsDisplayOn()) {
                                        ((MainApplication) ViewScheduleActivity.this.getApplication()).sponsoredOffers = response;
                                    } else {
                                        ((MainApplication) ViewScheduleActivity.this.getApplication()).sponsoredOffers = null;
                                    }
                                    ArrayList<SponsorOffer> sponsors = response.sponsors;
                                    // The load time is stamped only for a non-empty list. An empty
                                    // or missing list leaves the previous load time unchanged.
                                    if (sponsors != null && !sponsors.isEmpty()) {
                                        PreferenceStore.setSponsorOffersTimestamp(System.currentTimeMillis());
                                    }
                                }
                            }
                            // After this the detached check below returns, so no redraw is posted
                            // while paused.
                            ViewScheduleActivity.this.networkCalls.remove(call);
                        }
                        if (ScheduleActions.this.activity == null) {
                            return;
                        }
                        ViewScheduleActivity.this.networkCalls.remove(call);
                        Logger.debug("ViewScheduleActivity", "loadSponsored()(): Success Case");
                        // Unlike the other actions, failures here are only logged. No dialog is
                        // shown.
                        if (result != null && result.isSuccessful()) {
                            SponsoredOffersResponse response = result.body();
                            if (response != null) {
                                if (response.status == 200) {
                                    Logger.debug("ViewScheduleActivity", "Sponsored list loaded");
                                    if (PreferenceStore.isSponsorListingsDisplayOn()) {
                                        ((MainApplication) ViewScheduleActivity.this.getApplication()).sponsoredOffers = response;
                                    } else {
                                        ((MainApplication) ViewScheduleActivity.this.getApplication()).sponsoredOffers = null;
                                    }
                                    ArrayList<SponsorOffer> sponsors = response.sponsors;
                                    if (sponsors != null && !sponsors.isEmpty()) {
                                        PreferenceStore.setSponsorOffersTimestamp(System.currentTimeMillis());
                                    }
                                    // The redraw is posted through the handler with what 0, obj
                                    // set to the schedule and arg1 0. It needs both an adapter and
                                    // a schedule.
                                    if (ViewScheduleActivity.this.adapter != null && ViewScheduleActivity.this.schedule != null) {
                                        Message message = ViewScheduleActivity.this.handler.obtainMessage(0,
                                                ViewScheduleActivity.this.schedule);
                                        message.arg1 = 0;
                                        ViewScheduleActivity.this.handler.sendMessage(message);
                                    }
                                } else {
                                    Logger.debug("ViewScheduleActivity",
                                            "loadSponsored(): Success Case: error case");
                                    if (response.error != null) {
                                        Logger.debug("ViewScheduleActivity",
                                                "code = " + response.error.code);
                                        Logger.debug("ViewScheduleActivity", "msg = " + response.error.msg);
                                    }
                                }
                            }
                        } else if (result != null) {
                            Logger.info("ViewScheduleActivity",
                                    "loadSponsored() : retrofit error: " + result.message());
                        } else {
                            Logger.info("ViewScheduleActivity", "loadSponsored() : retrofit error");
                        }
                    }
                });
            }
        }

		/**
		 * Records attendance on a past schedule. Without an activity or a scheduleId, or with no
		 * network, it returns before the progress indicator is shown, so nothing needs undoing.
		 */
		void markPastAttend(String scheduleId, String memberId, int status, String platform, String notes, int hours) {
			Logger.logLine("ViewScheduleActivity", "markPastAttend()");
			if (activity == null)
				return;
			if (TextUtils.isEmpty(scheduleId))
				return;
			if (!isNetworkAvailable())
				return;
			showProgressIndicator();
			RequestManager.AttendStatusApi service = RequestManager.getInstance().getMarkScheduleAttendanceStatusService(instance);
			HashMap<String, String> map = new HashMap<>();
			map.put("scheduleId", scheduleId);
			// Numbers go as decimal strings, so status 2 is sent as "2" and hours 0 as "0".
			map.put("status", "" + status);
			map.put("notes", notes);
			map.put("volunteerHours", "" + hours);
			// An empty or null memberId leaves the key out of the request.
			if (!TextUtils.isEmpty(memberId)) {
				map.put("memberId", memberId);
			}
			Call<CommonResponse> call = service.markAttendanceStatus(UiUtils.removeNullValues(map));
			networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable throwable) {
					// The shared service is reset before any other check, so it happens even when
					// the activity is gone.
					RequestManager.getInstance().resetMarkScheduleAttendanceStatusService();
					// Detached from its activity: only release the progress indicator and the call
					if (instance != null && activity == null) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(call);
					hideProgressIndicator();
					Logger.logMessage("ViewScheduleActivity", "markPastAttend(): ERROR Case");
					// When this check fails, the error dialog is skipped but the indicator and the
					// call are still released above.
					if (!call.isCanceled()) {
						Bundle args = new Bundle(2);
						args.putString("ViewScheduleActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
						args.putString("ViewScheduleActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
						showCustomDialog(1, args);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
					RequestManager.getInstance().resetMarkScheduleAttendanceStatusService();
					// When detached, cleanup only happens while the static instance still exists;
					// either way nothing after the null check runs.
					if (instance != null && activity == null) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					networkCalls.remove(call);
					Logger.logMessage("ViewScheduleActivity", "markPastAttend(): Success Case");
					boolean isSuccess = false;
					CommonResponse respObj = null;
					if (apiResponse != null) {
						isSuccess = apiResponse.isSuccessful();
					}
					// A successful HTTP response still counts only when its body status is 200;
					// any other body status is shown as an error.
					if (isSuccess) {
						respObj = apiResponse.body();
					}
					if (isSuccess) {
						if (respObj != null) {
							if (respObj.status == 200) {
								Logger.logMessage("ViewScheduleActivity", "markPastAttend(): Success Case : 200");
								MainApplication.flagT = true;
								MainApplication.flagU = true;
								// Past attendance updates attendanceStatus, not the attendance
								// field that markAttend sets.
								schedule.attendanceStatus = status;
								// No hideProgressIndicator on this path, because the reload is
								// started here instead.
								getPresenter().loadViewSchedule(false);
								AnalyticsEvents.logGoingClick(activity, status, platform);
							} else {
								Logger.logMessage("ViewScheduleActivity", "markPastAttend(): Success Case: error case");
								hideProgressIndicator();
								if (respObj.error != null) {
									Logger.logMessage("ViewScheduleActivity", "code = " + respObj.error.code);
									Logger.logMessage("ViewScheduleActivity", "msg = " + respObj.error.msg);
									showMessageText(respObj.error.msg);
								}
							}
						} else {
							hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();
						if (apiResponse != null) {
							Logger.logMessage("ViewScheduleActivity", "markPastAttend(): Un-success Case: " + apiResponse.message());
							// On a non-successful response, the error body is read as a
							// CommonResponse. Without a readable error, a generic message is
							// shown.
							respObj = ResponseParser.parseCommonResponse(apiResponse.errorBody());
							if (respObj != null && respObj.error != null) {
								Logger.logMessage("ViewScheduleActivity", "code = " + respObj.error.code);
								Logger.logMessage("ViewScheduleActivity", "msg = " + respObj.error.msg);
								showMessageText(respObj.error.msg);
							} else {
								showMessageRes(R.string.network_error_going_update_failed);
							}

						} else {
							Logger.logMessage("ViewScheduleActivity", "markPastAttend(): Un-success Case");
							showMessageRes(R.string.network_error_going_update_failed);
						}
					}
				}
			});
		}

		/**
		 * Records attendance on a current schedule. Notes and volunteer hours are sent only when
		 * withVolunteerHours is true, so a plain going/not-going update carries just scheduleId,
		 * attend and an optional memberId.
		 */
		void markAttend(String scheduleId, String memberId, int status, String platform, String notes, int hours, boolean withVolunteerHours) {
			Logger.logLine("ViewScheduleActivity", "markAttend()");
			if (activity == null)
				return;
			if (TextUtils.isEmpty(scheduleId))
				return;
			if (!isNetworkAvailable())
				return;
			showProgressIndicator();
			// Unlike markPastAttend, the service is built from the attached activity.
			RequestManager.AttendApi service = RequestManager.getInstance().getMarkScheduleAttendanceService(activity);
			HashMap<String, String> map = new HashMap<>();
			map.put("scheduleId", scheduleId);
			map.put("attend", "" + status);
			if (!TextUtils.isEmpty(memberId)) {
				map.put("memberId", memberId);
			}
			if (withVolunteerHours) {
				map.put("notes", notes);
				map.put("volunteerHours", "" + hours);
			}
			Call<CommonResponse> call = service.attend(UiUtils.removeNullValues(map));
			networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable throwable) {
					RequestManager.getInstance().resetMarkScheduleAttendanceService();
					if (instance != null && activity == null) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(call);
					hideProgressIndicator();
					Logger.logMessage("ViewScheduleActivity", "markAttend(): ERROR Case");
					if (!call.isCanceled()) {
						Bundle args = new Bundle(2);
						args.putString("ViewScheduleActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
						args.putString("ViewScheduleActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error_going_update_failed));
						showCustomDialog(1, args);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
					RequestManager.getInstance().resetMarkScheduleAttendanceService();
					if (instance != null && activity == null) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					networkCalls.remove(call);
					Logger.logMessage("ViewScheduleActivity", "markAttend(): Success Case");
					boolean isSuccess = false;
					CommonResponse respObj = null;
					if (apiResponse != null) {
						isSuccess = apiResponse.isSuccessful();
					}
					if (isSuccess) {
						respObj = apiResponse.body();
					}
					if (isSuccess) {
						if (respObj != null) {
							if (respObj.status == 200) {
								Logger.logMessage("ViewScheduleActivity", "markAttend(): Success Case : 200");
								MainApplication.flagT = true;
								MainApplication.flagU = true;
								// This sets the attendance field, which the past-schedule path
								// leaves alone.
								schedule.attendance = status;
								getPresenter().loadViewSchedule(false);
								AnalyticsEvents.logGoingClick(activity, status, platform);
							} else {
								Logger.logMessage("ViewScheduleActivity", "markAttend(): Success Case: error case");
								hideProgressIndicator();
								if (respObj.error != null) {
									Logger.logMessage("ViewScheduleActivity", "code = " + respObj.error.code);
									Logger.logMessage("ViewScheduleActivity", "msg = " + respObj.error.msg);
									showMessageText(respObj.error.msg);
								}
							}
						} else {
							hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();
						if (apiResponse != null) {
							Logger.logMessage("ViewScheduleActivity", "markAttend(): Un-success Case: " + apiResponse.message());
							respObj = ResponseParser.parseCommonResponse(apiResponse.errorBody());
							if (respObj != null && respObj.error != null) {
								Logger.logMessage("ViewScheduleActivity", "code = " + respObj.error.code);
								Logger.logMessage("ViewScheduleActivity", "msg = " + respObj.error.msg);
								showMessageText(respObj.error.msg);
							} else {
								showMessageRes(R.string.network_error_going_update_failed);
							}

						} else {
							Logger.logMessage("ViewScheduleActivity", "markAttend(): Un-success Case");
							showMessageRes(R.string.network_error_going_update_failed);
						}
					}
				}
			});
		}

		/**
		 * Reloads the schedule for scheduleId. loadSponsored runs before every guard, so it runs
		 * even when offline, detached or busy. The busy flag stops a second load from overlapping
		 * the first. Every callback path must clear it, or later loads are silently dropped.
		 */
		void loadViewSchedule(boolean clearImageCache) {
			Logger.logLine("ViewScheduleActivity", "loadViewSchedule()");
			loadSponsored();
			if (activity == null)
				return;
			if (busy)
				return;
			if (!isNetworkAvailable())
				return;
			if (swipeRefresh != null)
				swipeRefresh.setRefreshing(true);
			busy = true;
			showProgressIndicator();
			RequestManager.ViewScheduleService service = RequestManager.getInstance().getViewScheduleService(activity);
			Call<ScheduleDetailsResponse> call = service.getScheduleDetails(scheduleId);
			networkCalls.add(call);
			call.enqueue(new Callback<ScheduleDetailsResponse>() {
				@Override
				public void onFailure(Call<ScheduleDetailsResponse> call, Throwable throwable) {
					RequestManager.getInstance().resetViewScheduleService();
					if (instance != null && activity == null) {
						hideProgressIndicator();
						busy = false;
						// Every path that delivers no schedule sends what=1 to the handler. A
						// successful load sends what=0 instead, so each load ends with exactly one
						// of the two.
						handler.sendEmptyMessage(1);
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					networkCalls.remove(call);
					// busy is cleared before the dialog is shown, so a retry from the dialog is
					// not dropped.
					busy = false;
					hideProgressIndicator();
					handler.sendEmptyMessage(1);
					Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): ERROR Case");
					if (!call.isCanceled()) {
						Bundle args = new Bundle(2);
						args.putString("ViewScheduleActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
						args.putString("ViewScheduleActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
						showCustomDialog(1, args);
					}
				}

				@Override
				public void onResponse(Call<ScheduleDetailsResponse> call, Response<ScheduleDetailsResponse> apiResponse) {
					RequestManager.getInstance().resetViewScheduleService();
					if (instance != null && activity == null) {
						hideProgressIndicator();
						busy = false;
						handler.sendEmptyMessage(1);
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					networkCalls.remove(call);
					busy = false;
					Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): Success Case");
					boolean isSuccess = false;
					ScheduleDetailsResponse respObj = null;
					if (apiResponse != null) {
						isSuccess = apiResponse.isSuccessful();
					}
					if (isSuccess) {
						respObj = apiResponse.body();
					}
					if (isSuccess) {
						if (respObj != null) {
							if (respObj.status == 200) {
								Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): Success Case : 200");
								// The schedule travels as the message object, and arg1 carries the
								// cache flag: true gives 1, false gives 0.
								Message msg = handler.obtainMessage(0, respObj.schedule);
								msg.arg1 = clearImageCache ? 1 : 0;
								handler.sendMessage(msg);
							} else {
								Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): Success Case: error case");
								if (respObj.error != null) {
									Logger.logMessage("ViewScheduleActivity", "code = " + respObj.error.code);
									Logger.logMessage("ViewScheduleActivity", "msg = " + respObj.error.msg);
									showMessageText(respObj.error.msg);
								}
								hideProgressIndicator();
								handler.sendEmptyMessage(1);
							}
						} else {
							hideProgressIndicator();
							handler.sendEmptyMessage(1);
						}
					} else {
						hideProgressIndicator();
						handler.sendEmptyMessage(1);
						if (apiResponse != null) {
							Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): Un-success Case: " + apiResponse.message());
							// The error body is parsed as a CommonResponse even though the success
							// type here is ScheduleDetailsResponse.
							CommonResponse errorResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage("ViewScheduleActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("ViewScheduleActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}

						} else {
							Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Passing null detaches the actions. Callbacks still in flight then only release the
		 * indicator, the busy flag and their call.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
    }
}
