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

public class ViewScheduleActivity extends BaseActivity {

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

    private ScheduleAdapter adapter;
    private CountDownTimer countDownTimer;

    PersonWrapper personWrapper;
    ArrayList<String> names;
    Schedule schedule;
    Person person;

    private String scheduleId;
    private boolean hasLoaded;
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
    private class ListItem {

        String text;
        Person person;
        boolean highlighted;
        Schedule schedule;
        ArrayList<SponsorOffer> sponsorOffers;

        /**
         * Both stay at -1 until a row's action or position is set.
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
                builder.C(R.drawable.ic_action_person);
                builder.B(R.drawable.ic_action_person);
                builder.A(R.drawable.ic_action_person);
                builder.v(true);
                builder.w(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                // Only profile pictures get this extra display setting, with a light gray color
                // and width 1.0.
                builder.y(new com.nostra13.universalimageloader.core.j.b(Color.LTGRAY, 1.0f));

                imageOptions = builder.build();
            }
            return imageOptions;
        }
        else if(isPicturePlace)
        {
            if(pictureImageOptions == null)
            {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

                builder.C(R.drawable.ic_action_picture);
                builder.B(R.drawable.ic_action_picture);
                builder.A(R.drawable.ic_action_picture);
                builder.v(true);
                builder.w(true);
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

                builder.C(R.drawable.ic_load_img);
                builder.B(R.drawable.ic_load_img);
                builder.A(R.drawable.ic_load_img);
                builder.v(true);
                builder.w(true);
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
}
