/*
 * Lists the signed-in parent and their players for one past event, loaded from the server, and
 * lets a privileged user mark each one present or absent and edit notes and volunteer hours. The
 * schedule comes from MainApplication. The inner AttendanceController runs every network call,
 * guarded by isLoading and by its attached activity, which onPause clears and onResume restores.
 * AttendanceAdapter binds each Person row and wires the row listeners, and every edit goes through
 * markPastAttendance; a successful write sets shared flags and reloads the list. The single dialog
 * field holds whatever dialog is showing, so it can be replaced or dismissed in one place.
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
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Lists the parent and players of a past event and lets attendance, comments and volunteer hours be set.
 */
public class SetAttendanceByMemberForPastEventActivity extends BaseActivity {
    ////////////////////////////////////////////////////// Data Member Starts///////////////////////////////////////////////////////////////////////////
    private ImageLoader imageLoader;
    /**
     * Pull-to-refresh container; bindViews sets its scroll-up check and its refresh handler.
     */
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private NpaLinearLayoutManager layoutManager;
    /**
     * Set while a list request is in flight; loadParentWithChildren starts no second request while
     * it is true. It is cleared when a reply or failure arrives and when the network check fails.
     */
    private boolean isLoading;
    /**
     * Created on the first successful load and reused afterwards, so the RecyclerView adapter is
     * set only once.
     */
    private AttendanceAdapter adapter;
    private DisplayImageOptions displayOptions;
    /**
     * The one dialog currently shown by this screen or its row listeners. It is package-visible so
     * the comments, overflow and volunteer-hours listeners can store and dismiss their dialogs
     * here. onPause dismisses it.
     */
    AlertDialog dialog;
    /**
     * Created lazily by getAttendanceController and kept for the life of the activity.
     */
    private AttendanceController attendanceController;

    /**
     * Event whose attendance is shown, read from MainApplication in onCreate; it is non-null once
     * onCreate gets past its check.
     */
    Schedule schedule;

    private CustomRecyclerView recyclerView;
    ////////////////////////////////////////////////////// Data Member Ends/////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////// Activity life cycle Starts /////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "onCreate()");
        setContentView(R.layout.activity_set_attendance_by_parent);

        // Without a schedule there is nothing to load, so the activity finishes before any view is
        // bound.
        schedule = ((MainApplication) getApplication()).getSchedule();
        if (schedule == null) {
            finish();
            return;
        }

        bindViews();
        initActionBarItems();

        // The controller must be attached before loading, because loadParentWithChildren returns
        // at once while its activity is null.
        getAttendanceController().setActivity(this);
        getAttendanceController().loadParentWithChildren();

        loadBannerAd((AdView) findViewById(R.id.ad_view));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attach after onPause detached the controller. The list reloads only when the shared
        // flagT flag is set, and a successful save on this screen sets it. On first
        // start this runs right after onCreate's load, and the isLoading guard stops a second
        // request.
        getAttendanceController().setActivity(this);
        if (MainApplication.flagT) {
            getAttendanceController().loadParentWithChildren();
        }
        Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "onSaveInstanceState()");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "onPause()");
        // Any open dialog is closed before the controller is detached.
        if (dialog != null) {
            dialog.dismiss();
        }
        // With the controller detached, replies that arrive while paused skip the list update and
        // all message dialogs, and new loads or writes return early.
        getAttendanceController().setActivity(null);
        super.onPause();
    }

    ////////////////////////////////////////////////// View Life cycle Ends /////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////// App bar button code Start ////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logLine("SetAttendanceByMemberForPastEventActivity", "onCreateOptionsMenu()");
        // Cleared first so that repeated calls do not add the refresh item twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the first search-key press and a long press of the menu key; every other key
        // gets default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
           return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // If a load is already running, the isLoading guard turns this tap into a no-op
                // apart from hiding the indicator.
                getAttendanceController().loadParentWithChildren();

                break;

			case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    ////////////////////////////////////////////////// App bar button code Ends ///////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////// UI methods Start ////////////////////////////////////////////////////////////////////
    private void bindViews() {
        Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "bindViews()");

        // The same layout manager is queried by the swipe scroll-up check below.
        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView = (CustomRecyclerView) findViewById(R.id.CustomRecyclerView);
        recyclerView.setLayoutManager(layoutManager);

        //////////////////////////////// Swipe refresh Start //////////////////////////////////////
        swipeRefreshLayout = (GeneralSwipeRefreshLayout)findViewById(R.id.SwipeRefreshLayout);
        // Reports whether the list can still scroll up, so a pull starts a refresh only when the
        // list is at its very top.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                int adapterCount = (adapter != null ? adapter.getItemCount() : 0);
                // It is true with rows when the first fully visible position is not 0, true with
                // no rows when that position is above 0, and true when the first child's top is
                // greater than 0. Example: five rows with row 2 as the first fully visible returns
                // true, so pulling scrolls instead of refreshing; row 0 at top 0 returns false.
                return (adapterCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) ||
                        (adapterCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) ||
                        (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "onRefresh()");

                // The swipe spinner is stopped at once, and the load shows the activity's own
                // progress indicator instead.
                swipeRefreshLayout.setRefreshing(false);
                getAttendanceController().loadParentWithChildren();
            }
        });

        // Scheme colors for animation
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
        /////////////////////////////// Swipe refresh Ends ///////////////////////////////////////

        findViewById(R.id.TextView_attendance_lock_messgae).setVisibility(View.GONE);
        // Together with the line above, hides the layout's lock message and separator, which this
        // screen never shows.
        findViewById(R.id.seperator).setVisibility(View.GONE);
    }

    /**
     * Colors a present or absent toggle. Selected is white text on a primary-color fill, and
     * unselected is primary-color text on white. Only a LayerDrawable background with an
     * item_background GradientDrawable layer is changed; any other background leaves the view as
     * it is.
     */
    private void setAttendanceButtonStyle(TextView textView, boolean isGoing){
        Drawable backgroundDrawable = textView.getBackground();
        if(backgroundDrawable instanceof LayerDrawable){
            // mutate() confines the color change to this view's drawable instead of every view
            // sharing the same resource state.
            LayerDrawable layerDrawable = (LayerDrawable) backgroundDrawable.mutate();
            GradientDrawable itemDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.item_background);
            itemDrawable.setColor(getResources().getColor(isGoing ? R.color.primary_color : R.color.white));
            textView.setTextColor(getResources().getColor(isGoing ? R.color.white : R.color.primary_color));
        }
    }
    ////////////////////////////////////////////////// UI methods Ends //////////////////////////////////////////////////////////////////////

    private ImageLoader getImageLoader(){
        // Fetched from the library singleton on first use and then reused.
        if (imageLoader == null){
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Built once: a person placeholder for loading, an empty URI and failure, memory and disk
     * caching, and a circular crop with a light gray stroke of width 1.
     */
    private DisplayImageOptions getDisplayOptions(){
        if (displayOptions == null){
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptions = builder.build();
        }

        return displayOptions;
    }

    /**
     * Lazily creates the one controller. The lifecycle methods and every row listener go through
     * this accessor, so they all share the same attached activity.
     */
    final AttendanceController getAttendanceController() {
        if (attendanceController == null) {
            attendanceController = new AttendanceController();
        }

        return attendanceController;
    }

    // main logic to show overflow menu
    private ArrayList<String> getPersonOptions(Person person) {
        // A null person gets null, which onBindViewHolder treats like an empty list and hides the
        // overflow button.
        if (person == null) {
            return null;
        }
        ArrayList<String> strings = new ArrayList<>();

        Resources resources = getResources();

        // Messaging needs a non-empty id and either a registered person or privilege 4096 on the
        // schedule. openSendMessage applies the same rule to recipients.
        if (!TextUtils.isEmpty(person.id) && (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
            strings.add(resources.getString(R.string.send_msg));
        }
        // Call is offered when either phone number is set, and SMS only when a phone is set and
        // privilege 8192 is held.
        if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
            strings.add(resources.getString(R.string.call_member));

            if (Person.hasPrivilege(schedule.privilege, 8192)) {
                strings.add(resources.getString(R.string.send_sms));
            }
        }
        if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
            strings.add(resources.getString(R.string.call_guardian));
        }
        // View image is always added, so any non-null person gets at least one option, and the
        // overflow button shows for everyone except yourself.
        strings.add(resources.getString(R.string.view_image));

        return strings;
    }

    private void initActionBarItems() {
        Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds the recipient list for SendMessageActivity and opens it for receiverId. For coaches,
     * players and others in turn, one group record holding every eligible id under a heading comes
     * first, then one record per eligible person; a group with no eligible person adds nothing.
     * Eligible means a non-empty id, not yourself, and either registered or privilege 4096 on the
     * schedule.
     */
    final void openSendMessage(String receiverId) {
        Resources resources = getResources();
        ArrayList<PersonRecord> records = new ArrayList<>();
        if (schedule != null) {
            List<Person> coaches = schedule.coaches;
            ArrayList<String> compulsaryMemberIds;
            int headingRes;
            // A null or empty coach list is skipped entirely, heading included.
            if (coaches != null && ! coaches.isEmpty()) {
                compulsaryMemberIds = new ArrayList<>();

                for (Person coach : coaches) {
                    if (!TextUtils.isEmpty(coach.id) && ! coach.isMemberIsYou() &&
                            (coach.isRegistered() ||
                                    Person.hasPrivilege(schedule.privilege, 4096))) {
                        compulsaryMemberIds.add(coach.id);
                    }
                }

                // The heading depends on the team category, compared ignoring case: Sport gives
                // coach or coaches, School gives teacher or teachers, and empty or anything else
                // gives organizer or organizers. Singular versus plural follows the size of the
                // whole list, not the eligible count. Example: three coaches with one eligible
                // still get the plural heading.
                if (TextUtils.isEmpty(schedule.teamCategory)) {
                    headingRes = coaches.size() == 1 ? R.string.organizer : R.string.organizers;
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    headingRes = coaches.size() == 1 ? R.string.coach : R.string.coaches;
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    headingRes = coaches.size() == 1 ? R.string.teacher : R.string.teachers;
                } else {
                    headingRes = coaches.size() == 1 ? R.string.organizer : R.string.organizers;
                }

                if (compulsaryMemberIds.size() > 0) {
                    records.add(new PersonRecord(resources.getString(headingRes), compulsaryMemberIds));
                }

                for (Person person : coaches) {
                    if (!TextUtils.isEmpty(person.id) && ! person.isMemberIsYou() &&
                            (person.isRegistered() ||
                                    Person.hasPrivilege(schedule.privilege, 4096))) {
                        records.add(new PersonRecord(person));
                    }
                }
            }
            List<Person> players = schedule.players;
            if (players != null && ! players.isEmpty()) {
                compulsaryMemberIds = new ArrayList<>();

                for (Person player : players) {
                    if (!TextUtils.isEmpty(player.id) && ! player.isMemberIsYou() &&
                            (player.isRegistered() ||
                                    Person.hasPrivilege(schedule.privilege, 4096))) {
                        compulsaryMemberIds.add(player.id);
                    }
                }

                // Same category choice for players: player or players, student or students,
                // otherwise member or members.
                if (TextUtils.isEmpty(schedule.teamCategory)) {
                    headingRes = players.size() == 1 ? R.string.member : R.string.members;
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    headingRes = players.size() == 1 ? R.string.player : R.string.players;
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    headingRes = players.size() == 1 ? R.string.student : R.string.students;
                } else {
                    headingRes = players.size() == 1 ? R.string.member : R.string.members;
                }

                if (compulsaryMemberIds.size() > 0) {
                    records.add(new PersonRecord(resources.getString(headingRes), compulsaryMemberIds));
                }

                for (Person player : players) {
                    if (!TextUtils.isEmpty(player.id) && ! player.isMemberIsYou() &&
                            (player.isRegistered() ||
                                    Person.hasPrivilege(schedule.privilege, 4096))) {
                        records.add(new PersonRecord(player));
                    }
                }
            }
            List<Person> others = schedule.others;
            if (others != null && !others.isEmpty()) {
                compulsaryMemberIds = new ArrayList<>();

                for (Person other : others) {
                    if (!TextUtils.isEmpty(other.id) && ! other.isMemberIsYou() &&
                            (other.isRegistered() ||
                                    Person.hasPrivilege(schedule.privilege, 4096))) {
                        compulsaryMemberIds.add(other.id);
                    }
                }

                // Others use one fixed heading pair regardless of team category.
                headingRes = others.size() == 1 ? R.string.other : R.string.others;

                if (compulsaryMemberIds.size() > 0) {
                    records.add(new PersonRecord(resources.getString(headingRes), compulsaryMemberIds));
                }

                for (Person other : others) {
                    if (!TextUtils.isEmpty(other.id) && ! other.isMemberIsYou() &&
                            (other.isRegistered() ||
                                    Person.hasPrivilege(schedule.privilege, 4096))) {
                        records.add(new PersonRecord(other));
                    }
                }
            }
        }
        (( MainApplication)getApplication()).notificationItems = records;

        // Recipients travel through MainApplication.notificationItems, set just above. Only the
        // receiver id, a member-message flag and the team id go in the intent.
        Intent intent = new Intent(this, SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#RECEIVER_ID ", receiverId);
        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        intent.putExtra("SendMessageActivity#TEAM_ID", schedule.teamId);
        startActivity(intent);
    }

    /**
     * Same grouping and headings as openSendMessage, but for SMS. A person is eligible when not
     * yourself and holding either phone number, with no id, registration or privilege check. Group
     * records and the per-person records collect memberId rather than id.
     */
    final void openSmsSelection(String receiverMemberId) {
        Resources resources = getResources();
        ArrayList<PersonRecord> records = new ArrayList<>();
        if (schedule != null) {
            List<Person> coaches = schedule.coaches;
            ArrayList<String> compulsaryMemberIds;
            int headingRes;
            if (coaches != null && ! coaches.isEmpty()) {
                compulsaryMemberIds = new ArrayList<>();

                for (Person coach : coaches) {
                    if (! coach.isMemberIsYou() &&
                            (! TextUtils.isEmpty(coach.phone) || ! TextUtils.isEmpty(coach.secondaryPhone))) {
                        compulsaryMemberIds.add(coach.memberId);
                    }
                }

                if (TextUtils.isEmpty(schedule.teamCategory)) {
                    headingRes = coaches.size() == 1 ? R.string.organizer : R.string.organizers;
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    headingRes = coaches.size() == 1 ? R.string.coach : R.string.coaches;
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    headingRes = coaches.size() == 1 ? R.string.teacher : R.string.teachers;
                } else {
                    headingRes = coaches.size() == 1 ? R.string.organizer : R.string.organizers;
                }

                if (compulsaryMemberIds.size() > 0) {
                    records.add(new PersonRecord(resources.getString(headingRes), compulsaryMemberIds));
                }

                for (Person person : coaches) {
                    if (! person.isMemberIsYou() &&
                            (! TextUtils.isEmpty(person.phone) || ! TextUtils.isEmpty(person.secondaryPhone))) {
                        records.add(new PersonRecord(person));
                    }
                }
            }
            List<Person> players = schedule.players;
            if (players != null && ! players.isEmpty()) {
                compulsaryMemberIds = new ArrayList<>();

                for (Person player : players) {
                    if (! player.isMemberIsYou() &&
                            (! TextUtils.isEmpty(player.phone) || ! TextUtils.isEmpty(player.secondaryPhone))) {
                        compulsaryMemberIds.add(player.memberId);
                    }
                }

                if (TextUtils.isEmpty(schedule.teamCategory)) {
                    headingRes = players.size() == 1 ? R.string.member : R.string.members;
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    headingRes = players.size() == 1 ? R.string.player : R.string.players;
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    headingRes = players.size() == 1 ? R.string.student : R.string.students;
                } else {
                    headingRes = players.size() == 1 ? R.string.member : R.string.members;
                }

                if (compulsaryMemberIds.size() > 0) {
                    records.add(new PersonRecord(resources.getString(headingRes), compulsaryMemberIds));
                }

                for (Person player : players) {
                    if (! player.isMemberIsYou() &&
                            (! TextUtils.isEmpty(player.phone) || ! TextUtils.isEmpty(player.secondaryPhone))) {
                        records.add(new PersonRecord(player));
                    }
                }
            }
            List<Person> others = schedule.others;
            if (others != null && !others.isEmpty()) {
                compulsaryMemberIds = new ArrayList<>();

                for (Person other : others) {
                    if (! other.isMemberIsYou() &&
                            (! TextUtils.isEmpty(other.phone) || ! TextUtils.isEmpty(other.secondaryPhone))) {
                        compulsaryMemberIds.add(other.memberId);
                    }
                }

                headingRes = others.size() == 1 ? R.string.other : R.string.others;

                if (compulsaryMemberIds.size() > 0) {
                    records.add(new PersonRecord(resources.getString(headingRes), compulsaryMemberIds));
                }

                for (Person other : others) {
                    if (! other.isMemberIsYou() &&
                            (! TextUtils.isEmpty(other.phone) || ! TextUtils.isEmpty(other.secondaryPhone))) {
                        records.add(new PersonRecord(other));
                    }
                }
            }
        }
        (( MainApplication)getApplication()).notificationItems = records;

        // Only the receiver's memberId is passed as an extra; the record list goes through
        // MainApplication as for messaging.
        Intent intent = new Intent(this, SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", receiverMemberId);
        startActivity(intent);
    }

    /**
     * Shows a title-and-message dialog read from the two bundle keys; a null bundle or a missing
     * key only logs. Type 1 adds an OK button that dismisses. Any other type shows no button, so
     * that dialog closes only by back or an outside tap.
     */
    final void showMessageDialog(int type, Bundle bundle) {
        if (null == bundle || !bundle.containsKey("SetAttendanceByMemberForPastEventActivity#DIALOG_TITLE") ||
                !bundle.containsKey("SetAttendanceByMemberForPastEventActivity#DIALOG_MESSAGE")) {
            Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
            }
        });

        builder.setTitle(bundle.getString("SetAttendanceByMemberForPastEventActivity#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("SetAttendanceByMemberForPastEventActivity#DIALOG_MESSAGE"));
        if (type == 1) {
            builder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The field holds this dialog by the time the button can be pressed, because
                    // it is assigned before show.
                    SetAttendanceByMemberForPastEventActivity.this.dialog.dismiss();
                }
            });
        }

        // only one dialog is shown at a time
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    /////////////////////////////////// Private inner classes Starts /////////////////////////////////////////////

    ////////////////////////////////////////////////// View Holder Starts //////////////////////////////////////////////////////////
    class AttendanceViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView photoView;
        ImageView overflowButton;
        ImageView commentsButton;
        ImageView commentsTick;
        ProgressBar imageProgress;
        TextView presentView;
        TextView absentView;
        TextView initialsView;
        TextView volunteerHoursView;

        /**
         * Looks up every row widget once per holder; recycled rows reuse these references on each
         * bind.
         */
        AttendanceViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView)itemView.findViewById(R.id.TextView_set_attendance_person_name);
            this.photoView = (ImageView)itemView.findViewById(R.id.image_view_person_image);
            this.overflowButton = (ImageView)itemView.findViewById(R.id.ImageView_list_overflow);
            this.commentsButton = (ImageView)itemView.findViewById(R.id.ImageView_attendance_comments);
            this.commentsTick = (ImageView)itemView.findViewById(R.id.ImageView_comments_tick);
            this.imageProgress = (ProgressBar)itemView.findViewById(R.id.progressBar_image_load);

            this.presentView = (TextView) itemView.findViewById(R.id.TextView_present);
            this.absentView = (TextView) itemView.findViewById(R.id.TextView_absent);
            this.initialsView = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
            this.volunteerHoursView = (TextView) itemView.findViewById(R.id.TextView_volunteer_hours);
        }
    }
    ////////////////////////////////////////////////// View Holder Ends //////////////////////////////////////////////////////////

    class AttendanceAdapter extends RecyclerView.Adapter<AttendanceViewHolder> {
        // owning activity, used by the row click listeners
        final SetAttendanceByMemberForPastEventActivity activity = SetAttendanceByMemberForPastEventActivity.this;

        /**
         * Rows in display order, replaced as a whole after each load; null counts as zero rows.
         */
        private ArrayList<Person> persons;

        AttendanceAdapter(ArrayList<Person> persons) {
            this.persons = persons;
        }

        //////////////////////////////////// Adapter required methods starts ///////////////////////////////////////////
        public void setPersons(ArrayList<Person> persons) {
            // Only swaps the reference, so callers must call notifyDataSetChanged afterwards, as
            // the load reply does.
            this.persons = persons;
        }

        @Override
        public int getItemCount() {
            return persons == null ? 0 : persons.size();
        }
        //////////////////////////////////// Adapter required methods ends ///////////////////////////////////////////

        //////////////////////////////////// View Holder methods starts ///////////////////////////////////////////
        @Override
        public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached, because RecyclerView
            // attaches rows itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_set_attendance_for_past_event, parent, false);
            return new AttendanceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AttendanceViewHolder holder, int position) {
            // A null entry binds nothing.
            final Person person = persons.get(position);
            if (person != null) {

                // The localized you marker is appended when this row is the signed-in member.
                holder.nameView.setText(person.getFullNameWithYouIndicator(SetAttendanceByMemberForPastEventActivity.this.getResources().getString(R.string.you)));
                // Your own row never gets an overflow menu. Listeners are cleared in both hidden
                // cases because holders are recycled.
                if (person.isMemberIsYou()) {
                    holder.overflowButton.setVisibility(View.GONE);
                    holder.overflowButton.setOnClickListener(null);
                } else {
                    final ArrayList<String> options = getPersonOptions(person);

                    if (options != null && !options.isEmpty()) {
                        holder.overflowButton.setVisibility(View.VISIBLE);
                        holder.overflowButton.setOnClickListener(new OverflowMenuClickListener(this, options, person));
                    } else {
                        holder.overflowButton.setVisibility(View.GONE);
                        holder.overflowButton.setOnClickListener(null);
                    }
                }

                final ImageViewAware imageViewAware;
                ProgressBar imageProgress = holder.imageProgress;
                // Initials start hidden and are shown only in the no-image branch, since a
                // recycled holder may carry either state.
                holder.initialsView.setVisibility(View.GONE);
                if (person.noImage) {
                    // Cancels any load still pending on this recycled ImageView, so a late
                    // thumbnail cannot overwrite the initials.
                    getImageLoader().cancelDisplayTask(holder.photoView);
                    holder.initialsView.setVisibility(View.VISIBLE);
                    holder.initialsView.setText(person.getInitialNameLetters());
                    // A 48dp square drawable whose color AvatarColors picks from the first and
                    // last name.
                    int size = UiUtils.dpToPixels(48.0f);
                    InitialsDrawable initialsDrawable = new InitialsDrawable(size, size,
                            AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1.0f);
                    holder.photoView.setImageDrawable(initialsDrawable);
                    imageProgress.setVisibility(View.GONE);
                } else {
                    // The loader writes into this wrapper, and the callbacks below hide the
                    // progress bar on completion, failure or cancellation.
                    imageViewAware = new ImageViewAware(holder.photoView, false);
                    getImageLoader().displayImage(person.thumbnail, imageViewAware, getDisplayOptions(), new ImageFailListener(SetAttendanceByMemberForPastEventActivity.this, imageViewAware) {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Skips UI work once the view is gone or has no context.
                            if (view == null || view.getContext() == null) {
                                return;
                            }
                            if (imageProgress != null) {
                                imageProgress.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (view == null || view.getContext() == null) {
                                return;
                            }
                            if (imageProgress != null) {
                                imageProgress.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            if (view == null || view.getContext() == null) {
                                return;
                            }
                            if (imageProgress != null) {
                                imageProgress.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                // Status 0 leaves both toggles unselected, 1 selects present and 2 selects absent.
                // Any other value leaves both styles unchanged.
                switch (person.attendanceStatus){
                    case 0: {
                        setAttendanceButtonStyle(holder.presentView, false);
                        setAttendanceButtonStyle(holder.absentView, false);
                        break;
                    }
                    case 1: {
                        setAttendanceButtonStyle(holder.presentView, true);
                        setAttendanceButtonStyle(holder.absentView, false);
                        break;
                    }
                    case 2: {
                        setAttendanceButtonStyle(holder.presentView, false);
                        setAttendanceButtonStyle(holder.absentView, true);
                        break;
                    }
                }

                holder.presentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the already-selected state sends nothing, and without privilege
                        // 8192 the tap is ignored. Otherwise status 1 is sent with the person's
                        // notes and hours unchanged.
                        if (person.attendanceStatus == 1) {
                            return;
                        }

                        if (!Person.hasPrivilege(schedule.privilege, 8192)) {
                            return;
                        }
                        getAttendanceController().markPastAttendance(schedule.scheduleId, person.memberId, 1, schedule.teamName, person.attendanceNotes, person.volunteerHours);
                    }
                });

                holder.absentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Mirror of present: status 2 is sent only when it differs and privilege
                        // 8192 is held.
                        if (person.attendanceStatus == 2) {
                            return;
                        }

                        if (!Person.hasPrivilege(schedule.privilege, 8192)) {
                            return;
                        }
                        getAttendanceController().markPastAttendance(schedule.scheduleId, person.memberId, 2, schedule.teamName, person.attendanceNotes, person.volunteerHours);
                    }
                });

                // Privileged users always see the hours label, and others only when the hours are
                // above 0. Example: no privilege and 0 hours hides it, while 3 hours shows the
                // short label followed by " : 3".
                boolean visibleFlag = Person.hasPrivilege(schedule.privilege, 8192) || person.volunteerHours > 0;

                holder.volunteerHoursView.setVisibility(visibleFlag ? View.VISIBLE : View.GONE);
                if (person.volunteerHours <= 0) {
                    holder.volunteerHoursView.setText(R.string.volunteer_hours_short);
                } else {
                    holder.volunteerHoursView.setText(getResources().getString(R.string.volunteer_hours_short) + " : " + person.volunteerHours);
                }
                // Set on every bound row, whether or not the label is visible.
                holder.volunteerHoursView.setOnClickListener(new VolunteerHoursClickListener(this, person));

                // The tick shows whenever the person has any saved notes.
                if (TextUtils.isEmpty(person.attendanceNotes)) {
                    holder.commentsTick.setVisibility(View.GONE);
                } else {
                    holder.commentsTick.setVisibility(View.VISIBLE);
                }
                holder.commentsButton.setOnClickListener(new CommentsClickListener(this, person));
            }
        }
        //////////////////////////////////// View Holder methods ends ///////////////////////////////////////////
    }

    /**
     * Runs the screen's list load and attendance write. activity acts as the attach flag: null
     * after onPause, so replies arriving then skip list updates and dialogs. It reads and writes
     * the outer screen's isLoading, adapter, schedule, swipeRefreshLayout and networkCalls
     * directly.
     */
    class AttendanceController {
        private Activity activity;

        /**
         * Private, so instances come only from getAttendanceController.
         */
        private AttendanceController() {
        }

        /**
         * Called with the screen in onCreate and onResume and with null in onPause.
         */
        void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false quietly when detached. When offline it also stops both progress
         * indicators, clears isLoading and shows the no-network dialog before returning false.
         */
        private boolean checkNetwork() {
            if (activity == null) {
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // Cleared so that a later refresh can start after this failed check.
                isLoading = false;
                Bundle bundle = new Bundle(2);
                bundle.putString("SetAttendanceByMemberForPastEventActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString("SetAttendanceByMemberForPastEventActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showMessageDialog(1, bundle);
                return false;
            }

            return true;
        }

        /**
         * Fetches the parent-with-players attendance for the schedule and fills the list. Only one
         * load runs at a time. Every early exit, whether still loading, detached or offline, hides
         * the progress indicator so a refresh never leaves it spinning.
         */
        void loadParentWithChildren() {
            Logger.logLine("SetAttendanceByMemberForPastEventActivity", "getParentWithChildren()");
            if (isLoading) {
                hideProgressIndicator();
                return;
            }

            if (activity == null) {
                hideProgressIndicator();
                return;
            }

            if (!checkNetwork()) {
                hideProgressIndicator();
                return;
            }

            // Both the indicator and the flag are undone on every reply path that reaches an
            // attached activity.
            showProgressIndicator();
            isLoading = true;
            // The call is tracked in networkCalls, and the callbacks remove it when they handle
            // it.
            Call<ParentAttendanceResponse> call = RequestManager.getInstance().getParentAttendanceService(activity).getParentAttendance(schedule.scheduleId);
            networkCalls.add(call);
            call.enqueue(new Callback<ParentAttendanceResponse>() {
                @Override
                public void onResponse(retrofit2.Call<ParentAttendanceResponse> call, retrofit2.Response<ParentAttendanceResponse> response) {
                    // The attendance service is reset after every reply, as in onFailure.
                    RequestManager.getInstance().resetParentAttendanceService();

                    // Detached but not finishing: only the indicators and the loading flag are
                    // cleared before returning.
                    if (activity == null && !SetAttendanceByMemberForPastEventActivity.this.isFinishing()) {
                        isLoading = false;
                        hideProgressIndicator();

                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        networkCalls.remove(call);
                    }

                    // A detached reply never updates the list or shows a message.
                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    isLoading = false;

                    Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "getParentWithChildren(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        ParentAttendanceResponse parentAttendanceResponse = response.body();
                        if (parentAttendanceResponse != null) {
                            // Only a body status of 200 fills the list. Any other status stops the
                            // indicators and shows the body's error message if it has one.
                            if (parentAttendanceResponse.status == 200) {
                                Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "getParentWithChildren(): Success Case : 200");
                                // Rows are the players in reply order, with the parent appended
                                // last.
                                ArrayList<Person> persons = new ArrayList<>();
                                if (parentAttendanceResponse.players != null && !parentAttendanceResponse.players.isEmpty()) {
                                    for (Person player : parentAttendanceResponse.players) {
                                        persons.add(player);
                                    }
                                }
                                if (parentAttendanceResponse.parent != null) {
                                    // The parent's id is replaced with the signed-in member's id
                                    // from PreferenceStore; getPersonOptions and openSendMessage
                                    // read this id.
                                    parentAttendanceResponse.parent.id = PreferenceStore.getUserMemberId();
                                    persons.add(parentAttendanceResponse.parent);
                                }

                                // The first load creates and sets the adapter, and later loads
                                // replace its list and redraw every row.
                                if (adapter != null) {
                                    adapter.setPersons(persons);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = new AttendanceAdapter(persons);
                                    recyclerView.setAdapter(adapter);
                                }

                                SetAttendanceByMemberForPastEventActivity.this.hideProgressIndicator();

                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            } else {
                                Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "getParentWithChildren(): Success Case: error case");
                                SetAttendanceByMemberForPastEventActivity.this.hideProgressIndicator();

                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }

                                if (parentAttendanceResponse.error != null) {
                                    Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "code = " + parentAttendanceResponse.error.code);
                                    Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "msg = " + parentAttendanceResponse.error.msg);
                                    SetAttendanceByMemberForPastEventActivity.this.showMessageText((parentAttendanceResponse.error.msg));
                                }
                            }
                        } else {
                            // A successful reply with no body stops the indicators and shows no
                            // message.
                            SetAttendanceByMemberForPastEventActivity.this.hideProgressIndicator();

                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    } else {
                        SetAttendanceByMemberForPastEventActivity.this.hideProgressIndicator();

                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        if (response != null) {
                            Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "getParentWithChildren(): Un-success Case: " + response.message());
                            // For an HTTP error, the error body is parsed for a server message.
                            // Without one, the generic attendance-update failure text is shown.
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "msg = " + commonResponse.error.msg);
                                SetAttendanceByMemberForPastEventActivity.this.showMessageText((commonResponse.error.msg));
                            } else {
                                SetAttendanceByMemberForPastEventActivity.this.showMessageRes(R.string.network_error_attendance_update_failed);
                            }
                        } else {
                            Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "getParentWithChildren(): Un-success Case");
                            showMessageRes(R.string.network_error_attendance_update_failed);
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ParentAttendanceResponse> call, Throwable t) {
                    RequestManager.getInstance().resetParentAttendanceService();

                    // Same detached handling as in onResponse.
                    if (activity == null && !SetAttendanceByMemberForPastEventActivity.this.isFinishing()) {
                        isLoading = false;
                        hideProgressIndicator();

                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    isLoading = false;

                    hideProgressIndicator();

                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "getParentWithChildren(): ERROR Case");
                    // A cancelled call ends quietly, and any other failure shows the network error
                    // dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SetAttendanceByMemberForPastEventActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("SetAttendanceByMemberForPastEventActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error_attendance_update_failed));
                        showMessageDialog(1, bundle);
                    }
                }
            });
        }

        /**
         * Sends one member's status, notes and volunteer hours for the schedule in a single
         * request. Every row toggle and dialog save calls this and resends the fields it does not
         * change. Nothing is sent while detached, for an empty schedule id, or when checkNetwork
         * fails.
         */
        void markPastAttendance(String scheduleId, final String memberId, final int status, final String teamName, final String notes, final int volunteerHours) {
            Logger.logLine("SetAttendanceByMemberForPastEventActivity", "markPastAttend()");
            if (activity == null) {
                return;
            }

            if (TextUtils.isEmpty(scheduleId)) {
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            showProgressIndicator();

            // The write service is built with this activity as context and reset in both
            // callbacks.
            RequestManager.AttendStatusApi attendStatusApi = RequestManager.getInstance().getMarkScheduleAttendanceStatusService(SetAttendanceByMemberForPastEventActivity.this);
            HashMap<String, String> params = new HashMap<>();
            params.put("scheduleId", scheduleId);

            // Numbers are sent as decimal strings, for example status 2 becomes "2" and 0 hours
            // becomes "0".
            params.put("status", "" + status);
            // notes may be null, and the map goes through UiUtils.removeNullValues before the
            // request is made.
            params.put("notes", notes);
            params.put("volunteerHours", "" + volunteerHours);
            params.put("memberId", memberId);
            Logger.logLine("devuser", "memberId "+memberId);

            Call<CommonResponse> call = attendStatusApi.markAttendanceStatus(UiUtils.removeNullValues(params));
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(retrofit2.Call<CommonResponse> call, retrofit2.Response<CommonResponse> response) {
                    RequestManager.getInstance().resetMarkScheduleAttendanceStatusService();

                    if (activity == null && !SetAttendanceByMemberForPastEventActivity.this.isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }

                    // A detached reply ends here without showing anything.
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "markPastAttend(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            // Only a body status of 200 counts as saved.
                            if (commonResponse.status == 200) {
                                Logger.logMessage("SetAttendanceByMemberForPastEventActivity","markPastAttend(): Success Case : 200");

                                // Sets the shared change flags; onResume on this screen checks
                                // flagT. The progress indicator is not hidden here.
                                // The reload below shows and later hides it, or hides it when it
                                // returns early.
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;

                                // reload the list so the new attendance is shown
                                getAttendanceController().loadParentWithChildren();

                                // Logged after the reload starts, with the status that was sent.
                                AnalyticsEvents.logAttendanceClick(activity, status, teamName);
                            } else {
                                Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "markPastAttend(): Success Case: error case");
                                hideProgressIndicator();

                                if (commonResponse.error != null) {
                                    Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "code = " + commonResponse.error.code);
                                    Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "msg = " + commonResponse.error.msg);
                                    showMessageText((commonResponse.error.msg));
                                }
                            }
                        } else {
                            // A successful reply with no body only hides the indicator.
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "markPastAttend(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "msg = " + commonResponse.error.msg);
                                showMessageText((commonResponse.error.msg));
                            } else {
                                // Write failures use the going-update message, while load failures
                                // use the attendance-update one.
                                showMessageRes(R.string.network_error_going_update_failed);
                            }
                        } else {
                            Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "markPastAttend(): Un-success Case");
                            showMessageRes(R.string.network_error_going_update_failed);
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetMarkScheduleAttendanceStatusService();

                    if (activity == null && !SetAttendanceByMemberForPastEventActivity.this.isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    networkCalls.remove(call);

                    hideProgressIndicator();

                    Logger.logMessage("SetAttendanceByMemberForPastEventActivity", "markPastAttend(): ERROR Case");

                    // A cancelled call shows nothing, and any other failure shows the generic
                    // network error dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("SetAttendanceByMemberForPastEventActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("SetAttendanceByMemberForPastEventActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
                        showMessageDialog(1, bundle);
                    }
                }
            });
        }
    }
}
