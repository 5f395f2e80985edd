/*
 * Shows an editable attendance list for one schedule, taken from the application object, and saves
 * it to the server in one request. Members are grouped into up to four sections: coaches, players,
 * parents and others. Each section gets a header whose label depends on the team category and
 * whose arrows jump between sections. Each member row has going, not going and maybe toggles, a
 * notes dialog and, on the event day only, a volunteer hours dialog, and these write straight into
 * the schedule's Person objects. Edits set the shared changed flag, which back navigation checks,
 * and AttendanceSubmitter sends every member row and tracks an in-flight save with the saving
 * flag. The dialog field holds at most one open dialog; onPause dismisses it and detaches the
 * submitter's activity, and onResume attaches it again.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Attendance;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberAttendance;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.BaseFragment;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.ClickableLinkMovement;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter, the submitter and the dialog click handlers are inner classes, so they read and
 * write these fields directly. Keep that in mind when moving state into them.
 */
public class SetAttendanceFragment extends BaseFragment
{
    /**
     * Read from saved state or from the launching intent, where it defaults to 0. It is only
     * consulted through Person.hasPrivilege with the bits 4096 and 8192, which add message and SMS
     * options.
     */
    private int privilege;
    /**
     * Passed on to SendMessageActivity and to the licence check for the SMS feature. It is not
     * used to build the list.
     */
    String teamId;
    /**
     * The application's current schedule. Its coaches, players, parents and others lists supply
     * the rows, and each Person in them is mutated in place by the toggles and dialogs. scheduleId
     * identifies the event when saving.
     */
    private Schedule schedule;
    private NpaLinearLayoutManager layoutManager;
    private CustomRecyclerView recyclerView;
    private AttendanceAdapter adapter;

    /**
     * Single slot for the dialog on screen. Each new dialog replaces it, button handlers dismiss
     * through it, and onPause dismisses it so no window outlives the paused screen.
     */
    AlertDialog dialog;
    private SearchView searchView;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    private AttendanceSubmitter submitter;

    /**
     * memberId of the row to bring to the top once the list is built. It comes from saved state or
     * the intent, and null or empty means no scroll target, so position 0 is used.
     */
    private String scrollMemberId;
    /**
     * Set by any toggle change, saved note or OK in the volunteer hours dialog. When true,
     * handleBackPress offers to save instead of finishing straight away.
     */
    boolean changed;
    /**
     * True from the moment a request is sent until a callback or the no-network path clears it.
     * submitAttendance returns early while it is set.
     */
    private boolean saving;

    /**
     * Self reference assigned in onCreate. The submitter and the dialog handlers reach fragment
     * methods and fields through it.
     */
    SetAttendanceFragment fragment;

    /**
     * Restores arguments and schedules the first list build. If the schedule is missing, the
     * activity finishes and nothing is posted, so no other method here runs with a null schedule
     * from this path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logMessage("SetAttendanceForFutureEventFragment", "onCreate()");
        fragment = this;

        // The schedule is read from MainApplication, not from the intent. The previous screen must
        // have stored it there before launching this one.
        schedule = ((MainApplication) getActivity().getApplication()).getSchedule();
        if (schedule == null)
        {
            getActivity().finish();
            return;
        }

        // Saved state wins over the intent so a recreated fragment keeps the same team, scroll
        // target and privilege. Both sources use the same three keys that onSaveInstanceState
        // writes.
        if (savedInstanceState != null)
        {
            teamId = savedInstanceState.getString("SetAttendanceForFutureEventTabActivity#TeamId");
            scrollMemberId = savedInstanceState.getString("SetAttendanceForFutureEventTabActivity#SCROLL_ID");
            privilege = savedInstanceState.getInt("SetAttendanceForFutureEventTabActivity#PRIVILEGE");
        } else
        {
            Intent intent = getActivity().getIntent();
            if (intent != null)
            {
                teamId = intent.getStringExtra("SetAttendanceForFutureEventTabActivity#TeamId");
                scrollMemberId = intent.getStringExtra("SetAttendanceForFutureEventTabActivity#SCROLL_ID");
                privilege = intent.getIntExtra("SetAttendanceForFutureEventTabActivity#PRIVILEGE", 0);
            }
        }

        // The list is built on a later main-thread pass, 300 ms on. loadAttendanceList needs
        // recyclerView and layoutManager, which onCreateView assigns.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadAttendanceList();
            }
        }, 300);
    }

    /**
     * Paints one attendance toggle as selected or not. Selected means primary colour fill with
     * white text, and unselected is the reverse. Backgrounds that are not a LayerDrawable with an
     * R.id.item_background layer are left unchanged.
     */
    private void styleToggle(TextView textView, boolean selected)
    {
        if (textView.getBackground() instanceof LayerDrawable)
        {
            // mutate() gives this view its own drawable state, so recolouring one toggle does not
            // recolour others that share the same background resource.
            final LayerDrawable selectableLayerDrawable = (LayerDrawable) textView.getBackground().mutate();
            final GradientDrawable itemDrawable = (GradientDrawable) selectableLayerDrawable.findDrawableByLayerId(R.id.item_background);
            itemDrawable.setColor(getResources().getColor(selected ? R.color.primary_color : R.color.white));
            textView.setTextColor(getResources().getColor(selected ? R.color.white : R.color.primary_color));
        }
    }

    /**
     * Inflates the list layout and wires the layout manager. The same layoutManager instance is
     * later used for the initial scroll and for the section arrow jumps.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.logMessage("SetAttendanceForFutureEventFragment", "onCreateView()");
        // Without this, onCreateOptionsMenu would not be called and the save and search actions
        // would not appear.
        setHasOptionsMenu(true);
        final View root = inflater.inflate(R.layout.fragment_set_attendance, container, false);
        layoutManager = new NpaLinearLayoutManager(getActivity());
        recyclerView = (CustomRecyclerView) root.findViewById(R.id.RecyclerView_set_attendace_member_list);
        recyclerView.setLayoutManager(layoutManager);
        // Any touch on the list drops search focus and hides the keyboard. Returning false leaves
        // the event to the RecyclerView, so scrolling and row clicks still work.
        recyclerView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (searchView != null)
                    searchView.clearFocus();
                UiUtils.hideKeyboard(getActivity(), root);
                return false;
            }
        });
        return root;
    }

    /**
     * Lazily fetches the image loader's shared instance and caches it in the field for later
     * binds.
     */
    private ImageLoader getImageLoader()
    {
        if (imageLoader == null)
            imageLoader = ImageLoader.getInstance();
        return imageLoader;
    }

    /**
     * Builds the avatar options once and reuses them for every row. The person icon covers
     * loading, empty URI and failure. Images are cached in memory and on disk and drawn as a
     * circle.
     */
    private DisplayImageOptions getDisplayOptions()
    {
        if (displayOptions == null)
        {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            // Draws the loaded bitmap as a circle with a light grey border one unit wide.
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1f));
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    /**
     * One submitter per fragment instance, created on first use. The activity that onResume gives
     * it stays in place until onPause clears it.
     */
    private AttendanceSubmitter getSubmitter()
    {
        if (submitter == null)
            submitter = new AttendanceSubmitter();
        return submitter;
    }

    /**
     * Handles the save action and the home button. The save action view's own click listener
     * reaches this method through performIdentifierAction.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.logMessage("SetAttendanceForFutureEventFragment", "onOptionsItemSelected()");
        switch (item.getItemId())
        {
            case R.id.menu_set_attendance:
                getSubmitter().submitAttendance();
                break;

            case android.R.id.home:
                handleBackPress();
                break;
        }
        // Whatever branch ran, the base implementation's result is returned, so the home item is
        // not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the action bar each time. It shows a search view that filters the adapter, and a
     * save action with a custom view, which is hidden while search is expanded.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        Logger.logLine("SetAttendanceForFutureEventFragment", "onCreateOptionsMenu()");
        // Clearing first stops items from the activity or an earlier call from being duplicated
        // when both menus are inflated.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        inflater.inflate(R.menu.set_attendance_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_set_attendance);
        final View view = MenuItemCompat.getActionView(item);
        ((TextView) view.findViewById(R.id.TextView_menu_title)).setText(getString(R.string.save));
        // A custom action view does not trigger onOptionsItemSelected by itself. Forwarding the
        // click through performIdentifierAction sends taps down the same save path as a normal
        // menu item.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                menu.performIdentifierAction(R.id.menu_set_attendance, 0);
            }
        });

        MenuItem searchItem = menu.findItem(R.id.action_search);

        // May be null if the search item has no SearchView action view. The rest of the wiring is
        // skipped in that case, and the touch and back handlers check for null.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null)
        {
            ImageView v = (ImageView) searchView.findViewById(R.id.search_button);
            v.setImageResource(R.drawable.ic_wrapper_search);
            ImageView searchClose = (ImageView) searchView.findViewById(R.id.search_close_btn);
            searchClose.setImageResource(R.drawable.ic_action_remove_dark);

            UiUtils.setWhiteText(searchView);

            // Hides the save button while the search field is open, so the expanded field has the
            // action bar space. The close listener shows it again.
            searchView.setOnSearchClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    view.setVisibility(View.GONE);
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener()
            {
                @Override
                public boolean onClose()
                {
                    view.setVisibility(View.VISIBLE);
                    return false;
                }
            });

            // Both submit and every keystroke re-filter the adapter, so the list follows the text
            // live. Returning false leaves the SearchView's default handling in place.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    if (adapter != null)
                        adapter.filter(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    if (adapter != null)
                        adapter.filter(newText);
                    return false;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The dialog is dismissed and the submitter's activity cleared before super.onPause. A request
     * that finishes while paused then takes the callbacks' null-activity branch and shows no
     * dialog or message.
     */
    @Override
    public void onPause()
    {
        Logger.logMessage("SetAttendanceForFutureEventFragment", "onPause()");

        if (dialog != null)
            dialog.dismiss();
        getSubmitter().setActivity(null);
        super.onPause();
    }

    /**
     * Gives the submitter the current activity again. Until this runs after a pause,
     * submitAttendance returns without sending.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        getSubmitter().setActivity(getActivity());
        Logger.logMessage("SetAttendanceForFutureEventFragment", "onResume()");
    }

    /**
     * Stores the three arguments under the same keys onCreate reads. Attendance edits themselves
     * live in the schedule's Person objects, not in this bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.logMessage("SetAttendanceForFutureEventFragment", "onSaveInstanceState()");
        outState.putString("SetAttendanceForFutureEventTabActivity#TeamId", teamId);
        outState.putString("SetAttendanceForFutureEventTabActivity#SCROLL_ID", scrollMemberId);
        outState.putInt("SetAttendanceForFutureEventTabActivity#PRIVILEGE", privilege);
        super.onSaveInstanceState(outState);
    }

    /**
     * Flattens the schedule into header and member rows, links sections for the arrow buttons,
     * then installs the rows and scrolls. Example: 2 coaches, 3 players, no parents and 1 other
     * give headers at 0, 3 and 7, with members at 1-2, 4-6 and 8.
     */
    private void loadAttendanceList()
    {
        Logger.logLine("SetAttendanceForFutureEventFragment", "initAdapter()");
        List<SectionPositions> sectionPositions = new ArrayList<SectionPositions>();
        ArrayList<ListRow> list = new ArrayList<SetAttendanceFragment.ListRow>();
        // Stays 0 unless a member's memberId equals scrollMemberId. If several rows match, the
        // last one wins because later groups overwrite it.
        int scrollPosition = 0;

        List<Person> members = schedule.coaches;
        if (members != null && !members.isEmpty())
        {
            int common_header_id;
            // Label choice for a Sport category is coach or coaches, for School it is teacher or
            // teachers, and for anything else, including an empty category, it is organizer or
            // organizers. Singular is used only when the group has exactly one person.
            if (!TextUtils.isEmpty(schedule.teamCategory))
            {
                if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                        .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
                    common_header_id = members.size() == 1 ? R.string.coach : R.string.coaches;
                else if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                        .equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
                    common_header_id = members.size() == 1 ? R.string.teacher : R.string.teachers;
                else common_header_id = members.size() == 1 ? R.string.organizer : R.string.organizers;
            } else
            {
                common_header_id = members.size() == 1 ? R.string.organizer : R.string.organizers;
            }

            int memberCount = members.size();
            // The header's index is recorded before the header row is added, so firstPosition is
            // the header's own list position.
            sectionPositions.add(new SectionPositions(list.size()));
            // The count shown is the whole group size. For example, three players in a Sport team
            // give the players label followed by " (3)".
            list.add(new ListRow(getResources().getString(common_header_id) + " (" + memberCount + ")"));
            for (Person person : members)
            {
                // list.size() before the add is the index the member row is about to take.
                if (!TextUtils.isEmpty(scrollMemberId) && scrollMemberId.equals(person.memberId))
                    scrollPosition = list.size();
                list.add(new ListRow(person));
            }
        }

        members = schedule.players;
        if (members != null && !members.isEmpty())
        {
            int common_header_id;
            if (!TextUtils.isEmpty(schedule.teamCategory))
            {
                if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                        .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
                    common_header_id = members.size() == 1 ? R.string.player : R.string.players;
                else if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                        .equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
                    common_header_id = members.size() == 1 ? R.string.student : R.string.students;
                else common_header_id = members.size() == 1 ? R.string.member : R.string.members;
            } else
            {
                common_header_id = members.size() == 1 ? R.string.member : R.string.members;
            }

            int memberCount = members.size();
            sectionPositions.add(new SectionPositions(list.size()));
            list.add(new ListRow(getResources().getString(common_header_id) + " (" + memberCount + ")"));
            for (Person person : members)
            {
                if (!TextUtils.isEmpty(scrollMemberId) && scrollMemberId.equals(person.memberId))
                    scrollPosition = list.size();
                list.add(new ListRow(person));
            }
        }

        // Parents and others have fixed labels that do not depend on the team category, only on
        // singular or plural.
        members = schedule.parents;
        if (members != null && !members.isEmpty())
        {
            int common_header_id = members.size() == 1 ? R.string.parent : R.string.parents;
            int memberCount = members.size();
            sectionPositions.add(new SectionPositions(list.size()));
            list.add(new ListRow(getResources().getString(common_header_id) + " (" + memberCount + ")"));
            for (Person person : members)
            {
                if (!TextUtils.isEmpty(scrollMemberId) && scrollMemberId.equals(person.memberId))
                    scrollPosition = list.size();
                list.add(new ListRow(person));
            }
        }

        members = schedule.others;
        if (members != null && !members.isEmpty())
        {
            int common_header_id = members.size() == 1 ? R.string.other : R.string.others;
            int memberCount = members.size();
            sectionPositions.add(new SectionPositions(list.size()));
            list.add(new ListRow(getResources().getString(common_header_id) + " (" + memberCount + ")"));
            for (Person person : members)
            {
                if (!TextUtils.isEmpty(scrollMemberId) && scrollMemberId.equals(person.memberId))
                    scrollPosition = list.size();
                list.add(new ListRow(person));
            }
        }

        // count is the number of non-empty groups, from 0 to 4. With 0 the linking is skipped, and
        // an empty list is still installed.
        SectionPositions[] sections = sectionPositions.toArray(new SectionPositions[sectionPositions.size()]);
        int count = sections.length;
        int index = 0;

        if (count > 0)
        {
            // Link every section header to the headers before and after it
            SparseArray<SectionPositions> sectionPos = new SparseArray<SectionPositions>();
            for (SectionPositions section : sections)
            {

                // A lone section has nowhere to jump, so both links stay -1 and its header shows
                // no arrows.
                if (count == 1)
                {
                    sections[index].previousPosition = -1;
                    sections[index].nextPosition = -1;
                } else if (count == index + 1)
                {
                    // Last of several sections: up points at the previous header and down is -1.
                    // With headers at 0, 3 and 7, the last gets previous 3 and next -1.
                    if (count - 1 == index)
                    {
                        sections[index].previousPosition = sections[index - 1].firstPosition;
                        sections[index].nextPosition = -1;
                    }
                } else
                {
                    // The first section has no previous header. With headers at 0, 3 and 7, it
                    // gets previous -1 and next 3, and the middle one gets previous 0 and next 7.
                    if (index == 0)
                    {
                        sections[index].previousPosition = -1;
                        sections[index].nextPosition = sections[index + 1].firstPosition;
                    } else
                    {
                        sections[index].previousPosition = sections[index - 1].firstPosition;
                        sections[index].nextPosition = sections[index + 1].firstPosition;
                    }

                }
                sectionPos.append(section.firstPosition, section);
                Logger.logMessage("SetAttendanceForFutureEventFragment", "RenderList(): firstPosition = " + section.firstPosition + ", nextPosition = " + section.nextPosition + ", previousPosition = " + section.previousPosition);
                index++;
            }

            // Give every row the scroll targets of the section it belongs to
            int section_index = 0;
            index = 0;
            count = list.size();
            // Walks the rows once, moving to the next section when index reaches the current
            // section's nextPosition. With headers at 0, 3 and 7, rows 0-2 get -1/3, rows 3-6 get
            // 0/7 and rows 7-8 get 3/-1 as previous/next.
            while (index < count)
            {
                // Reaching a section whose nextPosition is -1 means it is the last one, so every
                // remaining row takes its links and section_index never goes past the array end.
                if (sections[section_index].nextPosition == -1)
                {
                    list.get(index).nextScroll = -1;
                    list.get(index).previousScroll = sections[section_index].previousPosition;
                } else if (index < sections[section_index].nextPosition)
                {
                    list.get(index).nextScroll = sections[section_index].nextPosition;
                    list.get(index).previousScroll = sections[section_index].previousPosition;
                } else
                {
                    // At a section boundary, index is stepped back so the same row is looked at
                    // again with the next section instead of being skipped.
                    index--;
                    section_index++;
                }
                index++;
            }

        }

        // On a rebuild, the existing adapter gets the new rows. setItems resets visibleItems to
        // the full list, so any active search filter is dropped until the query changes.
        if (adapter != null)
        {
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        } else
        {
            adapter = new AttendanceAdapter(list);
            recyclerView.setAdapter(adapter);
        }

        // Puts the row found for scrollMemberId at the top of the list, or the first row when none
        // matched.
        layoutManager.scrollToPositionWithOffset(scrollPosition, 0);
    }

    /**
     * Lists the actions offered for one member's overflow menu as display strings. The click
     * handler in onBindViewHolder matches these strings back to actions by text, so the two must
     * use the same resources. Returns null only for a null person.
     */
    private ArrayList<String> buildContactOptions(Person person)
    {
        if (person == null)
            return null;

        ArrayList<String> options = new ArrayList<String>();
        Resources res = getResources();

        // Messaging needs a non-empty person id, plus either a registered account or the privilege
        // bit 4096.
        if (!TextUtils.isEmpty(person.id) && (person.isRegistered() || Person.hasPrivilege(privilege, 4096)))
            options.add(res.getString(R.string.send_msg));

        // Calling is offered when either phone field is set. SMS is offered only in that case and
        // only with the privilege bit 8192.
        if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))
        {
            options.add(res.getString(R.string.call_member));
            if (Person.hasPrivilege(privilege, 8192))
                options.add(res.getString(R.string.send_sms));
        }

        // The guardian call appears when either emergency number is set. The handler prefers
        // primaryEmgncyNmbr.
        if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber))
            options.add(res.getString(R.string.call_guardian));

        // View image is always added, so any non-null person gets at least one option.
        options.add(res.getString(R.string.view_image));
        return options;
    }

    /**
     * Builds the recipient list for the message screen, then opens it with receiverId preselected.
     * For each non-empty group, it adds a group record holding the ids of eligible members and
     * then one record per eligible member. Eligible means a non-empty id, not the current user,
     * and either registered or holding privilege bit 4096, the same test as the send message
     * option.
     */
    final void openSendMessage(String receiverId)
    {
        Resources res = fragment.getResources();
        ArrayList<PersonRecord> items = new ArrayList<PersonRecord>();

        if (schedule != null)
        {
            List<Person> members = schedule.coaches;
            if (members != null && !members.isEmpty())
            {
                ArrayList<String> ids = new ArrayList<String>();
                for (Person person : members)
                {
                    // Group ids use person.id, the same field passed as receiverId.
                    // openSmsSelection uses memberId instead.
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou() && (person.isRegistered() || Person.hasPrivilege(privilege, 4096)))
                        ids.add(person.id);
                }

                int common_header_id;
                if (!TextUtils.isEmpty(schedule.teamCategory))
                {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                            .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
                        common_header_id = members.size() == 1 ? R.string.coach : R.string.coaches;
                    else if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                            .equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
                        common_header_id = members.size() == 1 ? R.string.teacher : R.string.teachers;
                    else common_header_id = members.size() == 1 ? R.string.organizer : R.string.organizers;
                } else
                {
                    common_header_id = members.size() == 1 ? R.string.organizer : R.string.organizers;
                }

                // A group with no eligible members adds no group record. Its label still uses the
                // full group size, so one eligible player out of five gets the plural label.
                if (ids.size() > 0)
                    items.add(new PersonRecord(res.getString(common_header_id), ids));

                // Individual records follow their group record in list order, so the message
                // screen receives coaches, players, parents and others in that sequence.
                for (Person person : members)
                {
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou() && (person.isRegistered() || Person.hasPrivilege(privilege, 4096)))
                        items.add(new PersonRecord(person));
                }
            }

            members = schedule.players;
            if (members != null && !members.isEmpty())
            {
                ArrayList<String> ids = new ArrayList<String>();
                for (Person person : members)
                {
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou() && (person.isRegistered() || Person.hasPrivilege(privilege, 4096)))
                        ids.add(person.id);
                }

                int common_header_id;
                if (!TextUtils.isEmpty(schedule.teamCategory))
                {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                            .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
                        common_header_id = members.size() == 1 ? R.string.player : R.string.players;
                    else if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                            .equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
                        common_header_id = members.size() == 1 ? R.string.student : R.string.students;
                    else common_header_id = members.size() == 1 ? R.string.member : R.string.members;
                } else
                {
                    common_header_id = members.size() == 1 ? R.string.member : R.string.members;
                }

                if (ids.size() > 0)
                    items.add(new PersonRecord(res.getString(common_header_id), ids));

                for (Person person : members)
                {
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou() && (person.isRegistered() || Person.hasPrivilege(privilege, 4096)))
                        items.add(new PersonRecord(person));
                }
            }

            members = schedule.parents;
            if (members != null && !members.isEmpty())
            {
                ArrayList<String> ids = new ArrayList<String>();
                for (Person person : members)
                {
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou() && (person.isRegistered() || Person.hasPrivilege(privilege, 4096)))
                        ids.add(person.id);
                }

                int common_header_id = members.size() == 1 ? R.string.parent : R.string.parents;
                if (ids.size() > 0)
                    items.add(new PersonRecord(res.getString(common_header_id), ids));

                for (Person person : members)
                {
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou() && (person.isRegistered() || Person.hasPrivilege(privilege, 4096)))
                        items.add(new PersonRecord(person));
                }
            }

            members = schedule.others;
            if (members != null && !members.isEmpty())
            {
                ArrayList<String> ids = new ArrayList<String>();
                for (Person person : members)
                {
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou() && (person.isRegistered() || Person.hasPrivilege(privilege, 4096)))
                        ids.add(person.id);
                }

                int common_header_id = members.size() == 1 ? R.string.other : R.string.others;
                if (ids.size() > 0)
                    items.add(new PersonRecord(res.getString(common_header_id), ids));

                for (Person person : members)
                {
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou() && (person.isRegistered() || Person.hasPrivilege(privilege, 4096)))
                        items.add(new PersonRecord(person));
                }
            }
        }

        ((MainApplication) getActivity().getApplication()).notificationItems = items;
        // The recipients travel through MainApplication.notificationItems, set just above, rather
        // than through the intent. The extras carry only the receiver id, a member message flag
        // and the team id.
        Intent intent = new Intent(getActivity(), SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#RECEIVER_ID ", receiverId);
        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        intent.putExtra("SendMessageActivity#TEAM_ID", fragment.teamId);
        startActivity(intent);
    }

    /**
     * Builds the recipient list for SMS selection in the same group-then-members shape as
     * openSendMessage. Here eligible means not the current user and with a phone or secondary
     * phone, and ids are memberId values. memberId marks the member that the SMS screen is opened
     * for.
     */
    final void openSmsSelection(String memberId)
    {
        Resources res = fragment.getResources();
        ArrayList<PersonRecord> items = new ArrayList<PersonRecord>();

        if (schedule != null)
        {
            List<Person> members = schedule.coaches;
            if (members != null && !members.isEmpty())
            {
                ArrayList<String> ids = new ArrayList<String>();
                for (Person person : members)
                {
                    // There is no id or privilege check here: a member with any phone number
                    // qualifies, registered or not.
                    if (!person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)))
                        ids.add(person.memberId);
                }

                int common_header_id;
                if (!TextUtils.isEmpty(schedule.teamCategory))
                {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                            .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
                        common_header_id = members.size() == 1 ? R.string.coach : R.string.coaches;
                    else if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                            .equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
                        common_header_id = members.size() == 1 ? R.string.teacher : R.string.teachers;
                    else common_header_id = members.size() == 1 ? R.string.organizer : R.string.organizers;
                } else
                {
                    common_header_id = members.size() == 1 ? R.string.organizer : R.string.organizers;
                }

                if (ids.size() > 0)
                    items.add(new PersonRecord(res.getString(common_header_id), ids));

                for (Person person : members)
                {
                    if (!person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)))
                        items.add(new PersonRecord(person));
                }
            }

            members = schedule.players;
            if (members != null && !members.isEmpty())
            {
                ArrayList<String> ids = new ArrayList<String>();
                for (Person person : members)
                {
                    if (!person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)))
                        ids.add(person.memberId);
                }

                int common_header_id;
                if (!TextUtils.isEmpty(schedule.teamCategory))
                {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                            .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
                        common_header_id = members.size() == 1 ? R.string.player : R.string.players;
                    else if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                            .equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
                        common_header_id = members.size() == 1 ? R.string.student : R.string.students;
                    else common_header_id = members.size() == 1 ? R.string.member : R.string.members;
                } else
                {
                    common_header_id = members.size() == 1 ? R.string.member : R.string.members;
                }

                if (ids.size() > 0)
                    items.add(new PersonRecord(res.getString(common_header_id), ids));

                for (Person person : members)
                {
                    if (!person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)))
                        items.add(new PersonRecord(person));
                }
            }

            members = schedule.parents;
            if (members != null && !members.isEmpty())
            {
                ArrayList<String> ids = new ArrayList<String>();
                for (Person person : members)
                {
                    if (!person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)))
                        ids.add(person.memberId);
                }

                int common_header_id = members.size() == 1 ? R.string.parent : R.string.parents;
                if (ids.size() > 0)
                    items.add(new PersonRecord(res.getString(common_header_id), ids));

                for (Person person : members)
                {
                    if (!person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)))
                        items.add(new PersonRecord(person));
                }
            }

            members = schedule.others;
            if (members != null && !members.isEmpty())
            {
                ArrayList<String> ids = new ArrayList<String>();
                for (Person person : members)
                {
                    if (!person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)))
                        ids.add(person.memberId);
                }

                int common_header_id = members.size() == 1 ? R.string.other : R.string.others;
                if (ids.size() > 0)
                    items.add(new PersonRecord(res.getString(common_header_id), ids));

                for (Person person : members)
                {
                    if (!person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)))
                        items.add(new PersonRecord(person));
                }
            }
        }

        ((MainApplication) getActivity().getApplication()).notificationItems = items;
        // As with messaging, the list is handed over through the application object, and only the
        // starting member id goes in the intent.
        Intent intent = new Intent(getActivity(), SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", memberId);
        startActivity(intent);
    }

    /**
     * Shows an alert built from the title and message in params, with buttons chosen by id. Id 1
     * is an OK that only dismisses, and 113 is the save-changes prompt. Any other id gets no
     * buttons. Any dialog already showing is dismissed first.
     */
    final void showDialog(int id, Bundle params)
    {
        // Both text keys are required. A null bundle or a missing key logs and returns without
        // showing anything.
        if (params == null || !params.containsKey("SetAttendanceForFutureEventFragment#DIALOG_TITLE") || !params.containsKey("SetAttendanceForFutureEventFragment#DIALOG_MESSAGE"))
        {
            Logger.logMessage("SetAttendanceForFutureEventFragment", "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The first press of the search key is consumed, so it cannot trigger search while the
        // dialog is open. Repeats and other keys pass through.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
                {
                    return true;
                }
                return false;
            }
        });
        builder.setTitle(params.getString("SetAttendanceForFutureEventFragment#DIALOG_TITLE"));
        builder.setMessage(params.getString("SetAttendanceForFutureEventFragment#DIALOG_MESSAGE"));

        switch (id)
        {
            // Informational dialog: OK dismisses it and nothing else happens.
            case 1:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SetAttendanceFragment.this.dialog.dismiss();
                    }
                });
                break;

            // Save dismisses the prompt and runs the same submit as the menu action. If the
            // request succeeds, the callback finishes the activity.
            case 113:
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SetAttendanceFragment.this.dialog.dismiss();
                        getSubmitter().submitAttendance();
                    }
                });
                // Cancel throws the edits away by finishing the activity. The edited Person
                // objects are not restored.
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SetAttendanceFragment.this.dialog.dismiss();
                        getActivity().finish();
                    }
                });
                break;
            default:
                break;
        }

        // Replacing the slot without dismissing would leave the old window showing with no
        // reference to close it.
        if (SetAttendanceFragment.this.dialog != null)
            SetAttendanceFragment.this.dialog.dismiss();

        SetAttendanceFragment.this.dialog = builder.create();
        SetAttendanceFragment.this.dialog.setCanceledOnTouchOutside(true);
        SetAttendanceFragment.this.dialog.show();
    }

    /**
     * Called for the home button here, and public so a back key handler can reach it. Each call
     * does only one of three things: collapse search, ask to save, or finish.
     */
    public void handleBackPress()
    {
        Logger.logLine("SetAttendanceForFutureEventFragment", "handleBackKeyPress()");
        // Back first collapses the search view, if there is one and searchView.isIconified() is false. Only
        // then does it check for unsaved changes.
        if (searchView != null && !searchView.isIconified())
        {
            searchView.setIconified(true);
        } else if (changed)
        {
            // Uses dialog 113, so the user sees Save and Cancel, and both paths end in leaving the
            // screen on success or cancel.
            Bundle params = new Bundle(2);
            params.putString("SetAttendanceForFutureEventFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
            params.putString("SetAttendanceForFutureEventFragment#DIALOG_MESSAGE", getResources().getString(R.string.do_you_want_to_save_changes));
            showDialog(113, params);
        } else
        {
            getActivity().finish();
        }
    }

    /**
     * One list row: a section header when header is set, otherwise a member row backed by person.
     * The adapter tells them apart by whether header is empty.
     */
    private class ListRow
    {
        Person person;
        String header;
        /**
         * previousScroll and nextScroll are list positions of neighbouring section headers. -1
         * means no target, and the matching arrow is hidden. loadAttendanceList fills them in for
         * every row, but only header rows use them.
         */
        int previousScroll = -1;
        int nextScroll = -1;

        ListRow(Person person)
        {
            this.person = person;
        }

        ListRow(String header)
        {
            this.header = header;
        }
    }

    /**
     * Serves visibleItems to the RecyclerView and keeps items as the full row list. Edits to
     * Person objects reach both, because both lists hold the same ListRow objects.
     */
    private class AttendanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * items is the full list and is what gets submitted. visibleItems is what is drawn, and
         * filter and setItems rebuild it.
         */
        private ArrayList<ListRow> items;
        private ArrayList<ListRow> visibleItems;

        public AttendanceAdapter(ArrayList<ListRow> items)
        {
            this.items = items;
            visibleItems = new ArrayList<SetAttendanceFragment.ListRow>(items);
        }

        /**
         * Mirrors an attendance change between a parent row and a coach row that share the same
         * memberId, so one person listed in both groups shows the same choice. Only the first
         * matching row is updated. Other kinds of person are not mirrored.
         */
        private void updateAttendance(Person modifiedPerson)
        {
            if (modifiedPerson == null || items == null)
                return;

            // A parent change is copied to the first coach with the same memberId. The branch
            // below does the reverse for a coach change.
            if (modifiedPerson.isParent())
            {
                for (ListRow item : items)
                {
                    if (item == null)
                        continue;

                    if (item.person != null && item.person.isCoach() && !TextUtils
                            .isEmpty(item.person.memberId) && item.person.memberId
                            .equals(modifiedPerson.memberId))
                    {
                        item.person.attendance = modifiedPerson.attendance;
                        return;
                    }
                }
            } else if (modifiedPerson.isCoach())
            {
                for (ListRow item : items)
                {
                    if (item == null)
                        continue;

                    if (item.person != null && item.person.isParent() && !TextUtils
                            .isEmpty(item.person.memberId) && item.person.memberId
                            .equals(modifiedPerson.memberId))
                    {
                        item.person.attendance = modifiedPerson.attendance;
                        return;
                    }
                }
            }
        }

        /**
         * Rebuilds visibleItems for the query and redraws. A blank or null query shows every row.
         * Otherwise a member row is kept when any string that UiUtils.buildSuffixes gives for the
         * name's space-separated words starts with the trimmed query, ignoring case.
         */
        public void filter(String query)
        {
            visibleItems = new ArrayList<SetAttendanceFragment.ListRow>();
            if (query != null && !query.trim().isEmpty())
            {
                String filterPattern = query.trim().toLowerCase(Locale.getDefault());
                for (ListRow item : items)
                {
                    if (item == null)
                        continue;

                    // Header rows have no person and never match, so a non-blank query shows
                    // member rows only, without section headers.
                    if (item.person != null)
                    {
                        String name = item.person.getFullName();
                        if (!TextUtils.isEmpty(name))
                        {
                            // Splitting on single spaces lets a query match later words. For
                            // example, "sm" can match a row whose name has "Smith" as its second
                            // word, depending on what buildSuffixes returns.
                            ArrayList<String> options = new ArrayList<String>(Arrays.asList(name.split(" ")));
                            for (String option : UiUtils.buildSuffixes(options))
                            {
                                if (option.toUpperCase(Locale.getDefault())
                                        .startsWith(filterPattern.toUpperCase(Locale.getDefault())))
                                {
                                    visibleItems.add(item);
                                    break;
                                }
                            }
                        }

                    }
                }
            } else
            {
                // Copies rather than aliasing items, so later filtering never changes the full
                // list.
                for (ListRow item : items)
                    visibleItems.add(item);
            }

            // A full refresh is needed because rows may be added or removed anywhere in the list.
            notifyDataSetChanged();
        }

        /**
         * Builds the request payload from items, not visibleItems, so members hidden by a search
         * are still submitted. Header rows are skipped. Returns null when there are no rows at
         * all.
         */
        public ArrayList<MemberAttendance> getAttendanceList()
        {
            if (items == null || items.isEmpty())
                return null;

            ArrayList<MemberAttendance> list = new ArrayList<MemberAttendance>();
            // Each entry carries memberId, attendance, notes and volunteer hours as they stand on
            // the Person at submit time.
            for (ListRow row : items)
            {
                if (row == null || row.person == null)
                    continue;

                // Attendance 3 is sent as unset
                list.add(new MemberAttendance(row.person.memberId, row.person.attendance == 3 ? null : row.person.attendance, row.person.attendanceNotes, row.person.volunteerHours));
            }
            return list;
        }

        @Override
        public int getItemCount()
        {
            return visibleItems == null ? 0 : visibleItems.size();
        }

        /**
         * Type 2 is a header and type 1 a member row. onCreateViewHolder must use the same two
         * values.
         */
        @Override
        public int getItemViewType(int position)
        {
            return !TextUtils.isEmpty(visibleItems.get(position).header) ? 2 : 1;
        }

        /**
         * Replaces the rows and resets visibleItems to all of them. The caller must call
         * notifyDataSetChanged afterwards, as loadAttendanceList does.
         */
        public void setItems(ArrayList<ListRow> items)
        {
            this.items = items;
            this.visibleItems = new ArrayList<SetAttendanceFragment.ListRow>(this.items);
        }

        /**
         * Binds a header or a member row. Holders are recycled, so every visibility, text and
         * listener is set on each bind, including clearing listeners on the hidden branches.
         * Otherwise a reused view would keep another row's state.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
        {
            final ListRow item = visibleItems.get(pos);
            if (holder instanceof SectionHeaderHolder)
            {
                SectionHeaderHolder vh = (SectionHeaderHolder) holder;
                vh.title.setText(item.header);
                // Only headers show arrows. Up jumps to the previous section's header and down to
                // the next. The closure reads the row's positions at click time.
                if (item.previousScroll != -1)
                {
                    vh.upArrow.setVisibility(View.VISIBLE);
                    vh.upArrow.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (layoutManager != null)
                                layoutManager.scrollToPositionWithOffset(item.previousScroll, 0);
                        }
                    });
                } else
                {
                    // INVISIBLE rather than GONE keeps the header layout the same whether or not
                    // the arrow applies.
                    vh.upArrow.setVisibility(View.INVISIBLE);
                    vh.upArrow.setOnClickListener(null);
                }

                if (item.nextScroll != -1)
                {
                    vh.downArrow.setVisibility(View.VISIBLE);
                    vh.downArrow.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (layoutManager != null)
                                layoutManager.scrollToPositionWithOffset(item.nextScroll, 0);
                        }
                    });
                } else
                {
                    vh.downArrow.setVisibility(View.INVISIBLE);
                    vh.downArrow.setOnClickListener(null);
                }
            } else if (holder instanceof AttendanceViewHolder)
            {

                AttendanceViewHolder vh = (AttendanceViewHolder) holder;
                final Person person = item.person;
                if (person == null)
                    return;

                // The name comes from the Person helper, which is given the translated "you"
                // string for the current user's row.
                vh.nameView.setText(person.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
                // The current user's own row gets no contact menu.
                if (person.isMemberIsYou())
                {
                    vh.overflowButton.setVisibility(View.GONE);
                    vh.overflowButton.setOnClickListener(null);
                } else
                {
                    // The options are computed at bind time and captured by the click listener, so
                    // they reflect privilege and the person's fields as they were when the row was
                    // last bound.
                    final ArrayList<String> options = buildContactOptions(person);
                    if (options == null || options.isEmpty())
                    {
                        vh.overflowButton.setVisibility(View.GONE);
                        vh.overflowButton.setOnClickListener(null);
                    } else
                    {
                        vh.overflowButton.setVisibility(View.VISIBLE);
                        vh.overflowButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setOnKeyListener(new DialogInterface.OnKeyListener()
                                {
                                    @Override
                                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                                    {
                                        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
                                        {
                                            return true;
                                        }
                                        return false;
                                    }
                                });

                                final Resources res = getResources();
                                if (options != null && options.size() > 0)
                                {
                                    // The array the dialog shows is also the one the click handler
                                    // indexes with which, so the chosen text matches the tapped
                                    // entry.
                                    final String[] option_item_array = options.toArray(new String[options.size()]);
                                    builder.setItems(option_item_array, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                            // Actions are chosen by comparing the tapped text with
                                            // string resources, ignoring case. Two option labels
                                            // that translate to the same text would run whichever
                                            // branch comes first.
                                            if (option_item_array[which].equalsIgnoreCase(res.getString(R.string.send_msg)))
                                            {
                                                openSendMessage(person.id);
                                            } else if (option_item_array[which].equalsIgnoreCase(res.getString(R.string.view_image)))
                                            {
                                                UiUtils.showFullImageScreen(fragment.getActivity(), person.bigImage);
                                            } else if (option_item_array[which].equalsIgnoreCase(res.getString(R.string.call_member)))
                                            {
                                                // The primary phone wins. The secondary phone is
                                                // dialled only when the primary is empty, and
                                                // CallHelper is given the fragment's activity.
                                                if (!TextUtils.isEmpty(person.phone))
                                                    CallHelper.requestCall(person.phone, fragment.getActivity());
                                                else if (!TextUtils.isEmpty(person.secondaryPhone))
                                                    CallHelper.requestCall(person.secondaryPhone, fragment.getActivity());
                                            } else if (option_item_array[which].equalsIgnoreCase(res.getString(R.string.call_guardian)))
                                            {
                                                // Same rule for guardians: primaryEmgncyNmbr first,
                                                // then emergencyNumber.
                                                if (!TextUtils.isEmpty(person.primaryEmgncyNmbr))
                                                    CallHelper.requestCall(person.primaryEmgncyNmbr, fragment.getActivity());
                                                else if (!TextUtils.isEmpty(person.emergencyNumber))
                                                    CallHelper.requestCall(person.emergencyNumber, fragment.getActivity());
                                            } else if (option_item_array[which].equalsIgnoreCase(res.getString(R.string.send_sms)))
                                            {
                                                // Opens SMS selection only when LicenceManager
                                                // reports the teamSendSms feature available for this
                                                // team. Otherwise nothing more happens here.
                                                if (LicenceManager.checkFeatureAvailable(fragment.getActivity(), "teamSendSms", fragment.teamId))
                                                    openSmsSelection(person.memberId);
                                            }
                                        }
                                    });

                                    // This options dialog takes over the fragment's single dialog
                                    // slot, so it is closed on pause like the others.
                                    if (dialog != null)
                                        dialog.dismiss();

                                    dialog = builder.create();
                                    dialog.setCanceledOnTouchOutside(true);
                                    dialog.show();
                                }
                            }
                        });
                    }
                }

                final ProgressBar progressBar = vh.imageProgress;
                // Reset first because a recycled holder may still show initials from an earlier
                // person.
                vh.initialsView.setVisibility(View.GONE);
                // The pending load on this ImageView is cancelled so a late image for a previous
                // person cannot replace the initials drawable.
                if (person.noImage)
                {
                    getImageLoader().cancelDisplayTask(vh.photo);
                    vh.initialsView.setVisibility(View.VISIBLE);
                    vh.initialsView.setText(person.getInitialNameLetters());
                    // The drawable is sized to 48 dp, converted to pixels, and its colour comes
                    // from the first and last name, so a given name pair gets the same colour on
                    // every bind.
                    int size = UiUtils.dpToPixels(48.0F);
                    InitialsDrawable drawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1);
                    vh.photo.setImageDrawable(drawable);
                    progressBar.setVisibility(View.GONE);
                } else
                {
                    // ImageViewAware wraps the photo view for the image loader. The loader's
                    // display task is tied to the view, so rebinding a recycled view replaces the
                    // earlier task.
                    com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(vh.photo, false);
                    // Loads the thumbnail with the shared circular options. Each outcome hides the
                    // progress bar, but only while the view is still attached to a context.
                    // Failure and cancellation also run ImageFailListener's own handling first.
                    getImageLoader().displayImage(person.thumbnail, imageAware, getDisplayOptions(), new ImageFailListener(fragment.getActivity(), imageAware)
                    {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            if (view != null && view.getContext() != null)
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                        {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (view != null && view.getContext() != null)
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view)
                        {
                            super.onLoadingCancelled(imageUri, view);
                            if (view != null && view.getContext() != null)
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                        }
                    });
                }
                // Values 1, 2 and 0 select going, not going and maybe, the same values the three
                // click listeners below write. 3 selects none and is sent as unset.
                switch (person.attendance)
                {
                    case 1:
                        styleToggle(vh.goingView, true);
                        styleToggle(vh.notGoingView, false);
                        styleToggle(vh.maybeView, false);
                        break;

                    case 2:
                        styleToggle(vh.goingView, false);
                        styleToggle(vh.notGoingView, true);
                        styleToggle(vh.maybeView, false);
                        break;

                    case 0:
                        styleToggle(vh.goingView, false);
                        styleToggle(vh.notGoingView, false);
                        styleToggle(vh.maybeView, true);
                        break;

                    case 3:
                        styleToggle(vh.goingView, false);
                        styleToggle(vh.notGoingView, false);
                        styleToggle(vh.maybeView, false);
                        break;
                }

                // Each toggle ignores a tap on the choice already selected. Otherwise it marks the
                // screen changed, stores the value on the shared Person, mirrors it to a parent or
                // coach twin and redraws.
                vh.goingView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (person.attendance == 1)
                            return;

                        changed = true;
                        person.attendance = 1;
                        updateAttendance(person);
                        // A full refresh rather than a single item, because updateAttendance may
                        // have changed a different row elsewhere in the list.
                        notifyDataSetChanged();
                    }
                });

                vh.notGoingView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (person.attendance == 2)
                            return;

                        changed = true;
                        person.attendance = 2;
                        updateAttendance(person);
                        notifyDataSetChanged();
                    }
                });

                vh.maybeView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (person.attendance == 0)
                            return;

                        changed = true;
                        person.attendance = 0;
                        updateAttendance(person);
                        notifyDataSetChanged();
                    }
                });

                // Volunteer hours can only be edited when schedule.date, parsed as yyyy-MM-dd, is
                // today according to DateHelper. On other days the control is hidden on every
                // bind.
                if (!DateHelper.isToday(schedule.date, "yyyy-MM-dd", getActivity()))
                {
                    vh.volunteerHoursView.setVisibility(View.GONE);
                } else
                {
                    vh.volunteerHoursView.setVisibility(View.VISIBLE);
                    // Zero or less shows just the short label. For example, 4 hours shows the
                    // label followed by " : 4".
                    if (person.volunteerHours <= 0)
                    {
                        vh.volunteerHoursView.setText(R.string.volunteer_hours_short);
                    } else
                    {
                        vh.volunteerHoursView.setText(getResources().getString(R.string.volunteer_hours_short) + " : " + person.volunteerHours);
                    }
                    vh.volunteerHoursView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_volunteer_hours, null);
                            UiUtils.setDialogTitle(R.string.add_volunteer_hours, view.findViewById(R.id.RelativeLayout_title_container_ref));
                            builder.setView(view);
                            final EditText hourBox = (EditText) view.findViewById(R.id.EditText_volunteer_hours);
                            // The field starts with the current hours as text, so 0 shows as "0".
                            hourBox.setText("" + person.volunteerHours);
                            hourBox.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Posting moves the cursor to the end after the EditText has
                                    // handled the tap itself, which would otherwise place the
                                    // cursor where the finger landed.
                                    hourBox.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            hourBox.setSelection(hourBox.getText().toString().trim().length());
                                        }
                                    });
                                }
                            });

                            hourBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
                            {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus)
                                {
                                    if (hasFocus)
                                    {
                                        hourBox.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                hourBox.setSelection(hourBox.getText().toString().trim().length());
                                            }
                                        });
                                    } else
                                    {
                                        // When focus leaves the field, the text is normalised
                                        // through UiUtils.zeroPadSingleDigit before OK reads it.
                                        String hoursText = hourBox.getText().toString();
                                        hourBox.setText(UiUtils.zeroPadSingleDigit(hoursText));
                                    }
                                }
                            });

                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    SetAttendanceFragment.this.dialog.dismiss();
                                    UiUtils.hideKeyboard(getActivity(), view);
                                    changed = true;
                                    // Trimmed text is parsed as a whole number. Empty input, or a
                                    // value outside 0 to 99, leaves volunteerHours unchanged and
                                    // shows the invalid-hours toast. For example, "12" is stored
                                    // and "150" is rejected.
                                    String hour = hourBox.getText().toString().trim();
                                    if (!TextUtils.isEmpty(hour))
                                    {
                                        int hours = Integer.parseInt(hour);
                                        // Only a stored value triggers a redraw, which updates the
                                        // label on this row.
                                        if (hours >= 0 && hours <= 99)
                                        {
                                            person.volunteerHours = hours;
                                            notifyDataSetChanged();
                                        } else
                                        {
                                            ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, getActivity(), false);
                                        }
                                    } else
                                    {
                                        ToastUtils.showToast(R.string.please_enter_valid_volunteer_hours, getActivity(), false);
                                    }
                                }
                            });

                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    SetAttendanceFragment.this.dialog.dismiss();
                                    UiUtils.hideKeyboard(getActivity(), view);
                                }
                            });

                            SetAttendanceFragment.this.dialog = builder.create();
                            SetAttendanceFragment.this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                            {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                                {
                                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
                                    {
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            SetAttendanceFragment.this.dialog.setCanceledOnTouchOutside(true);
                            SetAttendanceFragment.this.dialog.show();
                        }
                    });
                }

                // The tick shows whether notes are already stored for this person, and is
                // refreshed on every bind.
                if (TextUtils.isEmpty(person.attendanceNotes))
                {
                    vh.commentsTick.setVisibility(View.GONE);
                } else
                {
                    vh.commentsTick.setVisibility(View.VISIBLE);
                }

                vh.commentsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_box, null);
                        UiUtils.setDialogTitle(R.string.add_comments, view.findViewById(R.id.RelativeLayout_title_container_ref));
                        builder.setView(view);
                        final EditText box = (EditText) view.findViewById(R.id.EditText_box);
                        // Links in the notes are detected and made clickable while editing. The
                        // text watcher re-runs Linkify after each change so new URLs, numbers or
                        // addresses get spans too.
                        box.setLinksClickable(true);
                        box.setAutoLinkMask(Linkify.ALL);
                        box.setMovementMethod(ClickableLinkMovement.getInstance());
                        Linkify.addLinks(box, Linkify.ALL);

                        box.setText(person.attendanceNotes);

                        box.addTextChangedListener(new TextWatcher()
                        {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count)
                            {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                            {
                            }

                            @Override
                            public void afterTextChanged(Editable s)
                            {
                                Linkify.addLinks(s, Linkify.ALL);
                            }
                        });
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SetAttendanceFragment.this.dialog.dismiss();
                                UiUtils.hideKeyboard(getActivity(), view);

                                // With attendance 3 (no choice made), the typed notes are
                                // discarded and an informational dialog is shown instead.
                                // showDialog takes the freed dialog slot.
                                if (person.attendance == 3)
                                {
                                    Bundle params = new Bundle(2);
                                    params.putString("SetAttendanceForFutureEventFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
                                    params.putString("SetAttendanceForFutureEventFragment#DIALOG_MESSAGE", getResources().getString(R.string.please_add_comments));
                                    showDialog(1, params);
                                } else
                                {
                                    changed = true;
                                    // Notes are stored trimmed. Saving an empty box clears them,
                                    // and the tick disappears on the redraw.
                                    person.attendanceNotes = box.getText().toString().trim();
                                }

                                // Redraws in both branches so the comments tick reflects the notes
                                // as they now are.
                                notifyDataSetChanged();
                            }
                        });

                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                SetAttendanceFragment.this.dialog.dismiss();
                                UiUtils.hideKeyboard(getActivity(), view);
                            }
                        });

                        SetAttendanceFragment.this.dialog = builder.create();
                        SetAttendanceFragment.this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                            {
                                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
                                {
                                    return true;
                                }
                                return false;
                            }
                        });
                        SetAttendanceFragment.this.dialog.setCanceledOnTouchOutside(true);
                        SetAttendanceFragment.this.dialog.show();
                    }
                });
            }
        }

        /**
         * Maps the two view types from getItemViewType to their layouts. Any other type throws
         * with a translated message, so a new row kind needs a case here.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
        {
            if (type == 1)
                return new AttendanceViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_set_attendance_for_future_event, parent, false));
            else if (type == 2)
                return new SectionHeaderHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_section_title_with_arrows, parent, false));
            throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + type);
        }

        /**
         * Caches the member row's views once per inflated layout, so binding does no view lookups.
         */
        private class AttendanceViewHolder extends RecyclerView.ViewHolder
        {
            public TextView nameView;
            public ImageView photo;
            public ImageView overflowButton;
            public ProgressBar imageProgress;
            public TextView initialsView;
            public TextView goingView;
            public TextView notGoingView;
            public TextView maybeView;
            public TextView volunteerHoursView;
            public ImageView commentsTick;
            public ImageView commentsButton;

            public AttendanceViewHolder(View v)
            {
                super(v);
                nameView = (TextView) v.findViewById(R.id.TextView_set_attendance_person_name);
                photo = (ImageView) v.findViewById(R.id.image_view_person_image);
                overflowButton = (ImageView) v.findViewById(R.id.ImageView_list_overflow);
                commentsButton = (ImageView) v.findViewById(R.id.ImageView_attendance_comments);
                commentsTick = (ImageView) v.findViewById(R.id.ImageView_comments_tick);
                imageProgress = (ProgressBar) v.findViewById(R.id.progressBar_image_load);
                initialsView = (TextView) v.findViewById(R.id.TextView_member_name_initials);
                volunteerHoursView = (TextView) v.findViewById(R.id.TextView_volunteer_hours);
                goingView = (TextView) v.findViewById(R.id.TextView_going);
                notGoingView = (TextView) v.findViewById(R.id.TextView_not_going);
                maybeView = (TextView) v.findViewById(R.id.TextView_maybe);
            }
        }

        /**
         * Header holder: the title text plus up and down arrows that onBindViewHolder shows or
         * hides.
         */
        private class SectionHeaderHolder extends RecyclerView.ViewHolder
        {
            public ImageView upArrow;
            public ImageView downArrow;
            public TextView title;

            public SectionHeaderHolder(View v)
            {
                super(v);
                title = (TextView) v.findViewById(R.id.TextView_header_title);
                upArrow = (ImageView) v.findViewById(R.id.ImageView_up_arrow);
                downArrow = (ImageView) v.findViewById(R.id.ImageView_down_arrow);
            }
        }
    }

    /**
     * Sends the whole attendance list and handles the reply. It holds the activity given by
     * onResume and cleared by onPause, and that reference decides whether results are shown or
     * only the state is reset.
     */
    private class AttendanceSubmitter
    {
        /**
         * Null while the fragment is paused. Every path here checks it before showing UI.
         */
        private Activity activity;

        void setActivity(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Returns false without any message when the fragment is paused. When there is no network,
         * it clears the loading and saving state and shows the informational dialog before
         * returning false.
         */
        private boolean checkNetwork()
        {
            if (activity == null)
                return false;

            if (!NetworkUtils.isNetworkAvailable(activity))
            {
                Logger.logMessage("SetAttendanceForFutureEventFragment", "isNetworkAvailable(): No N/w Available");
                fragment.stopLoading();
                saving = false;
                Bundle params = new Bundle(2);
                params.putString("SetAttendanceForFutureEventFragment#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                params.putString("SetAttendanceForFutureEventFragment#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                fragment.showDialog(1, params);
                return false;
            }

            return true;
        }

        /**
         * Sends one request for all member rows. It does nothing when a save is already running,
         * when paused, when the list has not been built yet, or when offline.
         */
        void submitAttendance()
        {
            Logger.logLine("SetAttendanceForFutureEventFragment", "markAttendanceByAdmin()");
            // The saving flag blocks a second submit while a request is in flight. Save can be
            // reached from the menu and from the unsaved-changes dialog. The flag is cleared on
            // network failure and when a callback runs.
            if (fragment.saving)
                return;

            // adapter is null until the delayed loadAttendanceList has run, so an early tap on
            // Save does nothing.
            if (activity == null || fragment.adapter == null)
                return;

            if (!checkNetwork())
                return;

            // The spinner is started before the flag is set, and both are reset on every exit path
            // below.
            fragment.startLoading();

            fragment.saving = true;
            Attendance attendanceSetter = new Attendance();
            attendanceSetter.scheduleId = fragment.schedule.scheduleId;
            // getAttendanceList returns null for an empty list, so members may be null in the
            // request.
            attendanceSetter.members = fragment.adapter.getAttendanceList();

            // The call is registered with the hosting BaseActivity's networkCalls so the activity
            // can track it. Each callback removes it again.
            Call<CommonResponse> call = RequestManager.getInstance().getMarkGoingStatusAdminService(activity).markAttendance(attendanceSetter);
            ((BaseActivity) activity).networkCalls.add(call);

            // The callbacks run after the request finishes, possibly after the fragment was
            // paused. They therefore check the submitter's activity, not the fragment's state.
            call.enqueue(new Callback<CommonResponse>()
            {
                @Override
                public void onFailure(Call<CommonResponse> call,
                              Throwable error)
                {
                    // Both callbacks reset the service first, whatever the outcome. When activity
                    // is null the fragment was paused after the request started. In that case only
                    // the saving flag and spinner are reset and the call is removed through the
                    // fragment's own activity, and the method returns before any dialog or message
                    // is shown.
                    RequestManager.getInstance().resetMarkGoingStatusAdminService();
                    if (fragment != null && activity == null)
                    {
                        fragment.saving = false;
                        fragment.stopLoading();
                        if (fragment.getActivity() != null)
                            ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                    }

                    if (activity == null)
                        return;

                    ((BaseActivity) activity).networkCalls.remove(call);

                    fragment.saving = false;
                    fragment.stopLoading();

                    Logger.logMessage("SetAttendanceForFutureEventFragment", "markAttendanceByAdmin(): ERROR Case");
                    // A failure dialog is shown only when call.isCanceled() is false. Either way, saving
                    // and the spinner have already been reset.
                    if (!call.isCanceled())
                    {
                        Bundle params = new Bundle(2);
                        params.putString("SetAttendanceForFutureEventFragment#DIALOG_TITLE", fragment.getResources().getString(R.string.app_name));
                        params.putString("SetAttendanceForFutureEventFragment#DIALOG_MESSAGE", fragment.getResources().getString(R.string.network_error_attendance_update_failed));
                        fragment.showDialog(1, params);
                    }

                }

                // Covers every HTTP reply. A 200 status in the body finishes the screen. A body
                // with another status shows the server's error message. An HTTP error shows the
                // parsed error or a generic message. The spinner stays on only when the activity
                // is finishing.
                @Override
                public void onResponse(
                        Call<CommonResponse> call,
                        Response<CommonResponse> response)
                {
                    RequestManager.getInstance().resetMarkGoingStatusAdminService();
                    if (fragment != null && activity == null)
                    {
                        fragment.saving = false;
                        fragment.stopLoading();
                        if (fragment.getActivity() != null)
                        {
                            ((BaseActivity) fragment.getActivity()).removeNetworkCall(call);
                            // Even while paused, a confirmed save closes the screen through the
                            // fragment's own activity, if it still has one.
                            if (response != null && response.isSuccessful() && response.body() != null && response.body().status == 200)
                                fragment.getActivity().finish();
                        }
                    }

                    if (activity == null)
                        return;

                    ((BaseActivity) activity).networkCalls.remove(call);

                    fragment.saving = false;
                    Logger.logMessage("SetAttendanceForFutureEventFragment", "markAttendanceByAdmin(): Success Case");

                    // isSuccessful covers HTTP 2xx. The body's own status field then decides
                    // between success and a server-side error.
                    if (response != null && response.isSuccessful())
                    {
                        CommonResponse resp = response.body();
                        if (resp != null)
                        {
                            // Only a body status of 200 counts as saved. Finishing the activity
                            // ends the screen without stopping the spinner.
                            if (resp.status == 200)
                            {
                                Logger.logMessage("SetAttendanceForFutureEventFragment", "markAttendanceByAdmin(): Success Case : 200");
                                fragment.getActivity().finish();
                            } else
                            {
                                // The request reached the server but was refused. The spinner is
                                // stopped so the user can edit and retry, and a message is shown
                                // only if the body carries an error object.
                                Logger.logMessage("SetAttendanceForFutureEventFragment", "markAttendanceByAdmin(): Success Case: error case");
                                fragment.stopLoading();
                                if (resp.error != null)
                                {
                                    Logger.logMessage("SetAttendanceForFutureEventFragment", "code = " + resp.error.code);
                                    Logger.logMessage("SetAttendanceForFutureEventFragment", "msg = " + resp.error.msg);
                                    ((BaseActivity) fragment.getActivity()).showMessageText(resp.error.msg);
                                }
                            }

                        } else
                        {
                            // A successful HTTP reply with no body shows no message and does not
                            // close the screen; only the spinner stops.
                            fragment.stopLoading();
                        }
                    } else
                    {
                        fragment.stopLoading();
                        if (response != null)
                        {
                            Logger.logMessage("SetAttendanceForFutureEventFragment", "markAttendanceByAdmin(): Un-success Case: " + response.message());
                            // For a non-successful HTTP response, the payload from response.errorBody() is
                            // parsed as a CommonResponse. Its error message is shown when present,
                            // otherwise a generic failure message.
                            CommonResponse resp = ResponseParser.parseCommonResponse(response.errorBody());
                            if (resp != null && resp.error != null)
                            {
                                Logger.logMessage("SetAttendanceForFutureEventFragment", "code = " + resp.error.code);
                                Logger.logMessage("SetAttendanceForFutureEventFragment", "msg = " + resp.error.msg);
                                ((BaseActivity) fragment.getActivity()).showMessageText(resp.error.msg);
                            } else
                                ((BaseActivity) fragment.getActivity()).showMessageRes(R.string.network_error_attendance_update_failed);
                        } else
                        {
                            // No response object at all: the generic update-failed message is
                            // shown.
                            Logger.logMessage("SetAttendanceForFutureEventFragment", "markAttendanceByAdmin(): Un-success Case");
                            ((BaseActivity) fragment.getActivity()).showMessageRes(R.string.network_error_attendance_update_failed);
                        }
                    }
                }
            });
        }
    }

	/**
	 * Positions of one section in the flat row list. firstPosition is the header's index.
	 * previousPosition and nextPosition are the header indexes of neighbouring sections, or -1
	 * when there is none.
	 */
	private class SectionPositions
	{
		int firstPosition;
		int nextPosition;
		int previousPosition;

		/**
		 * Both links start at -1. loadAttendanceList overwrites them once all sections are known,
		 * and single-section lists keep -1 for both.
		 */
		SectionPositions(int firstPosition)
		{
			this.firstPosition = firstPosition;
			this.nextPosition = -1;
			this.previousPosition = -1;
		}
	}
}
