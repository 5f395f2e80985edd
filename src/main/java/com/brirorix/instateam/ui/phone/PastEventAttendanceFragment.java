/*
 * Lets an admin mark each person of a past event's schedule present or absent, with comments and
 * volunteer hours, and saves the whole list in one request. onCreate takes the schedule from
 * MainApplication and the launch options; 300 ms later initAdapter flattens the groups into header
 * and person rows, links headers for their arrow buttons and scrolls to a requested member. Row
 * taps change the schedule's Person objects and set hasChanges, while search only filters the
 * displayed copy. AttendanceSaver sends the request and works only while onResume has attached an
 * Activity; the dialog field holds at most one dialog.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Attendance;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberAttendance;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.BaseFragment;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PastEventAttendanceFragment extends BaseFragment {
    /**
     * Single slot for the dialog currently shown. showDialog dismisses the previous one before
     * replacing it, onPause dismisses it, and the comments listeners dismiss it through the
     * adapter.
     */
    AlertDialog dialog;

    /**
     * Self-reference set in onCreate; inner classes and the row listeners reach fragment state
     * through it.
     */
    PastEventAttendanceFragment fragment;

    private AttendanceSaver attendanceSaver;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Set by present/absent taps and saved comments; when true, handleBackPress asks whether to
     * save instead of finishing.
     */
    boolean hasChanges;
    /**
     * Read in onCreate; passed to SendMessageActivity and to the licence check for SMS.
     */
    String teamId;

    private CustomRecyclerView recyclerView;
    private NpaLinearLayoutManager layoutManager;
    private AttendanceAdapter adapter;
    private SearchView searchView;
    private Schedule schedule;
    /**
     * Guards markAttendance against a second request while one is in flight; cleared on no-network
     * and in both request callbacks.
     */
    private boolean isSaving;
    /**
     * Bit flags tested with Person.hasPrivilege: 4096 lets unregistered people who have an id be
     * messaged, and 8192 adds the SMS option for people with a phone.
     */
    private int privilege;
    /**
     * memberId of the row initAdapter scrolls to; null or empty keeps position 0.
     */
    private String scrollToMemberId;

    /**
     * Paints a present/absent label as selected (primary_color fill, white text) or unselected
     * (white fill, primary_color text). The background is mutated first so recolouring its
     * item_background layer does not change other views sharing the same drawable state; views
     * whose background is not a LayerDrawable are left as they are.
     */
    private void applyStatusStyle(TextView view, boolean selected) {
        if (view.getBackground() instanceof LayerDrawable) {
            GradientDrawable itemBackground = (GradientDrawable) ((LayerDrawable) view.getBackground().mutate()).findDrawableByLayerId(R.id.item_background);
            itemBackground.setColor(getResources().getColor(selected ? R.color.primary_color : R.color.white));
            view.setTextColor(getResources().getColor(selected ? R.color.white : R.color.primary_color));
        }
    }

    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once: the person icon stands in while loading, for an empty URI and on failure;
     * results are cached in memory and on disk and drawn as circles with the same border value and
     * width as the initials avatar.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheOnDisk(true);
            builder.cacheInMemory(true);
            builder.displayer(new CircleBitmapDisplayer(-3355444, 1f));
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    /**
     * Created on first use so onResume, onPause and the save paths share one instance and its
     * attached Activity.
     */
    private AttendanceSaver getAttendanceSaver() {
        if (attendanceSaver == null) {
            attendanceSaver = new AttendanceSaver();
        }
        return attendanceSaver;
    }

    /**
     * Returns the overflow menu labels for a person in a fixed order; MemberMenuItemClickListener
     * later matches these exact strings. Messaging needs an id and either registration or
     * privilege bit 4096; calling needs either phone; SMS is offered only alongside calling and
     * with bit 8192; guardian calls need either emergency number. View image is always appended,
     * so a non-null person never gets an empty list, while a null person yields null.
     */
    private ArrayList<String> buildContactOptions(Person person) {
        if (person == null) {
            return null;
        }
        Resources resources = getResources();
        ArrayList<String> options = new ArrayList<>();
        if (!TextUtils.isEmpty(person.id) && (person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
            options.add(resources.getString(R.string.send_msg));
        }
        if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
            options.add(resources.getString(R.string.call_member));
            if (Person.hasPrivilege(privilege, 8192)) {
                options.add(resources.getString(R.string.send_sms));
            }
        }
        if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
            options.add(resources.getString(R.string.call_guardian));
        }
        options.add(resources.getString(R.string.view_image));
        return options;
    }

    /**
     * Flattens the schedule into rows: for each non-empty group, in the order coaches, players,
     * parents, others, it adds one header titled with a localized label and the group size,
     * followed by one row per person. Example: two coaches and three players give a header at 0,
     * person rows 1–2, a header at 3 and rows 4–6. It then links headers for the arrow buttons,
     * hands the rows to the adapter and scrolls.
     */
    private void initAdapter() {
        Logger.logLine("SetAttendanceForPastEventFragment", "initAdapter()");
        List<SectionMarker> markers = new ArrayList<>();

        ArrayList<ListItem> items = new ArrayList<>();
        // Index of the row matching scrollToMemberId, or 0 if none matches; a later match
        // overwrites an earlier one.
        int scrollToPosition = 0;

        List<Person> list;
        Person person;
        // A null or empty group adds no header and no rows.
        if (schedule.coaches != null && !schedule.coaches.isEmpty()) {
            list = schedule.coaches;

            int idText;
            // Category comparison is case-insensitive: "Sport" picks coach labels, "School" picks
            // teacher labels, and anything else or an empty category picks organizer labels. The
            // singular form is used only for exactly one person.
            if (!TextUtils.isEmpty(schedule.teamCategory)) {
                if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    idText = list.size() == 1 ? R.string.coach : R.string.coaches;
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    idText = list.size() == 1 ? R.string.teacher : R.string.teachers;
                } else {
                    idText = list.size() == 1 ? R.string.organizer : R.string.organizers;
                }
            } else {
                idText = list.size() == 1 ? R.string.organizer : R.string.organizers;
            }
            int count = list.size();
            // The marker records the header's index before the header is appended, so position
            // equals the header row's index in items.
            markers.add(new SectionMarker(items.size()));
            items.add(new ListItem(getResources().getString(idText) + " (" + count + ")"));
            // The loop's update clause appends the person after the body runs, so items.size() in
            // the body is the index that person's row will get.
            for (Iterator<Person> idIterator = list.iterator(); idIterator.hasNext(); items.add(new ListItem(person))) {
                person = idIterator.next();
                if (!TextUtils.isEmpty(scrollToMemberId) && scrollToMemberId.equals(person.memberId))
                    scrollToPosition = items.size();
            }
        }
        if (schedule.players != null && !schedule.players.isEmpty()) {
            list = schedule.players;

            int idText;
            // Players follow the same category rule with player, student or member labels.
            if (!TextUtils.isEmpty(schedule.teamCategory)) {
                if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    idText = list.size() == 1 ? R.string.player : R.string.players;
                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    idText = list.size() == 1 ? R.string.student : R.string.students;
                } else {
                    idText = list.size() == 1 ? R.string.member : R.string.members;
                }
            } else {
                idText = list.size() == 1 ? R.string.member : R.string.members;
            }
            int count = list.size();
            markers.add(new SectionMarker(items.size()));
            items.add(new ListItem(getResources().getString(idText) + " (" + count + ")"));
            for (Iterator<Person> idIterator = list.iterator(); idIterator.hasNext(); items.add(new ListItem(person))) {
                person = idIterator.next();
                if (!TextUtils.isEmpty(scrollToMemberId) && scrollToMemberId.equals(person.memberId))
                    scrollToPosition = items.size();
            }
        }
        if (schedule.parents != null && !schedule.parents.isEmpty()) {
            list = schedule.parents;
            // Parents and others have fixed labels, independent of the category.
            int titleId = list.size() == 1 ? R.string.parent : R.string.parents;
            int count = list.size();
            markers.add(new SectionMarker(items.size()));
            items.add(new ListItem(getResources().getString(titleId) + " (" + count + ")"));
            for (Iterator<Person> idIterator = list.iterator(); idIterator.hasNext(); items.add(new ListItem(person))) {
                person = idIterator.next();
                if (!TextUtils.isEmpty(scrollToMemberId) && scrollToMemberId.equals(person.memberId))
                    scrollToPosition = items.size();
            }
        }
        if (schedule.others != null && !schedule.others.isEmpty()) {
            list = schedule.others;
            int idText = list.size() == 1 ? R.string.other : R.string.others;
            int count = list.size();
            markers.add(new SectionMarker(items.size()));
            items.add(new ListItem(getResources().getString(idText) + " (" + count + ")"));
            for (Iterator<Person> idIterator = list.iterator(); idIterator.hasNext(); items.add(new ListItem(person))) {
                person = idIterator.next();
                if (!TextUtils.isEmpty(scrollToMemberId) && scrollToMemberId.equals(person.memberId))
                    scrollToPosition = items.size();
            }
        }
        SectionMarker[] sectionMarkers = markers.toArray(new SectionMarker[markers.size()]);

        // With no non-empty group there are no markers, items is empty and the linking is skipped.
        if (0 < sectionMarkers.length) {
            SparseArray<SectionMarker> markerArray = new SparseArray<>();
            int index = 0;

            int markerCount = sectionMarkers.length;

            // Link each section header to the previous and next section header
            for (SectionMarker marker : sectionMarkers) {
                // One section has no neighbours. Otherwise the first header points only down,
                // middle headers both ways, and the last only up. With headers at 0 and 3, header
                // 0 gets previous -1 and next 3, and header 3 gets previous 0 and next -1.
                if (markerCount == 1) {
                    sectionMarkers[index].previousPosition = -1;
                    sectionMarkers[index].nextPosition = -1;
                } else if (markerCount - 1 != index) {
                    if (index == 0) {
                        sectionMarkers[index].previousPosition = -1;
                        sectionMarkers[index].nextPosition = sectionMarkers[index + 1].position;
                    } else {
                        sectionMarkers[index].previousPosition = sectionMarkers[index - 1].position;
                        sectionMarkers[index].nextPosition = sectionMarkers[index + 1].position;
                    }
                } else if (markerCount - 1 == index) {
                    sectionMarkers[index].previousPosition = sectionMarkers[index - 1].position;
                    sectionMarkers[index].nextPosition = -1;
                }

                markerArray.append(marker.position, marker);
                Logger.logMessage("SetAttendanceForPastEventFragment", "RenderList(): firstPosition = " + marker.position + ", nextPosition = " + marker.nextPosition + ", previousPosition = " + marker.previousPosition);
                ++index;
            }

            List<ListItem> tmpItems = items;
            int itemCount = tmpItems.size();
            index = 0;

            // Give every row the up/down targets of the section it belongs to
            for (int i = 0; i < itemCount; ++i) {
                // index walks the markers in step with i. When i reaches the current header's
                // nextPosition, the step is undone (--i) and index moves on, so the same row is
                // reprocessed with the next marker. In the example, rows 0–2 get down 3 and up -1,
                // and rows 3–6 get down -1 and up 0; only header rows display these values.
                if (sectionMarkers[index].nextPosition == -1) {
                    tmpItems.get(i).downPosition = -1;
                    tmpItems.get(i).upPosition = sectionMarkers[index].previousPosition;
                } else {
                    if (i < sectionMarkers[index].nextPosition) {
                        tmpItems.get(i).downPosition = sectionMarkers[index].nextPosition;
                        tmpItems.get(i).upPosition = sectionMarkers[index].previousPosition;
                    } else {
                        --i;
                        ++index;
                    }
                }
            }
        }

        // A rebuilt list replaces both the full and the displayed rows, so any active filter
        // result is replaced, and all rows rebind; on the first run the adapter is created and
        // attached.
        if (adapter != null) {
            adapter.updateItems(items);

            adapter.notifyDataSetChanged();
        } else {
            adapter = new AttendanceAdapter(items);
            recyclerView.setAdapter(adapter);
        }
        // Runs after the adapter is set so the target row exists; position 0 is used when no
        // member matched.
        layoutManager.scrollToPositionWithOffset(scrollToPosition, 0);
    }

    /**
     * Prepares recipients for SendMessageActivity and starts it with the tapped person's id. For
     * coaches, players and others, in that order, it adds a group record holding every eligible
     * id, only when there is at least one, and then one record per eligible person. Eligible means
     * a non-empty id, not the current user, and either registered or holding privilege bit 4096.
     * Parents are not included.
     */
    final void openSendMessage(String id) {
        Resources resources = fragment.getResources();
        ArrayList<PersonRecord> records = new ArrayList<>();
        if (schedule != null) {
            List<Person> list;
            Iterator<Person> iterator;
            if (schedule.coaches != null && !schedule.coaches.isEmpty()) {
                list = schedule.coaches;
                ArrayList<String> idList = new ArrayList<>();
                Person person;
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou()&& (person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                        idList.add(person.id);
                    }
                }
                String label;
                if (!TextUtils.isEmpty(schedule.teamCategory)) {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        // The plural is chosen from the whole group's size, not from how many ids
                        // were eligible; two coaches with one eligible still give the plural
                        // label.
                        label = resources.getString(list.size() == 1 ? R.string.coach : R.string.coaches);
                    } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        label = resources.getString(list.size() == 1 ? R.string.teacher : R.string.teachers);
                    } else {
                        label = resources.getString(list.size() == 1 ? R.string.organizer : R.string.organizers);
                    }
                } else {
                    label = resources.getString(list.size() == 1 ? R.string.organizer : R.string.organizers);
                }
                // A group with no eligible person adds neither the group record nor individual
                // ones.
                if (idList.size() > 0) {
                    records.add(new PersonRecord(label, idList));
                }
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou()&& (person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                        records.add(new PersonRecord(person));
                    }
                }
            }
            if (schedule.players != null && !schedule.players.isEmpty()) {
                list = schedule.players;
                ArrayList<String> idList = new ArrayList<>();
                Person person;
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou()&& (person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                        idList.add(person.id);
                    }
                }
                String label;
                if (!TextUtils.isEmpty(schedule.teamCategory)) {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        label = resources.getString(list.size() == 1 ? R.string.player : R.string.players);
                    } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        label = resources.getString(list.size() == 1 ? R.string.student : R.string.students);
                    } else {
                        label = resources.getString(list.size() == 1 ? R.string.member : R.string.members);
                    }
                } else {
                    label = resources.getString(list.size() == 1 ? R.string.member : R.string.members);
                }
                if (idList.size() > 0) {
                    records.add(new PersonRecord(label, idList));
                }
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou()&& (person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                        records.add(new PersonRecord(person));
                    }
                }
            }
            if (schedule.others != null && !schedule.others.isEmpty()) {
                list = schedule.others;
                ArrayList<String> idList = new ArrayList<>();
                Person person;
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou() && (person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                        idList.add(person.id);
                    }
                }
                String label = resources.getString(list.size() == 1 ? R.string.other : R.string.others);
                if (idList.size() > 0) {
                    records.add(new PersonRecord(label, idList));
                }
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!TextUtils.isEmpty(person.id) && !person.isMemberIsYou() && (person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                        records.add(new PersonRecord(person));
                    }
                }
            }
        }
        ((MainApplication) getActivity().getApplication()).notificationItems = records;
        // The intent carries only the tapped id, the member-message flag and the team id; the
        // recipient list travels through MainApplication.notificationItems, set just before.
        Intent intent = new Intent(getActivity(), SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#RECEIVER_ID ", id);
        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        intent.putExtra("SendMessageActivity#TEAM_ID", fragment.teamId);
        startActivity(intent);
    }

    /**
     * Same shape as openSendMessage, for SMSMemberSelectionActivity: group records, then
     * per-person records for coaches, players and others, published on
     * MainApplication.notificationItems. Eligibility here is not being the current user and having
     * either phone number; group records collect memberId values, and the tapped person's memberId
     * travels in the intent.
     */
    final void openSmsSelection(String id) {
        Resources resources = fragment.getResources();
        ArrayList<PersonRecord> records = new ArrayList<>();
        if (schedule != null) {
            List<Person> list;
            Iterator<Person> iterator;
            if (schedule.coaches != null && !schedule.coaches.isEmpty()) {
                list = schedule.coaches;
                ArrayList<String> idList = new ArrayList<>();
                Person person;
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    // Unlike messaging, no id or registration check applies; a person with only a
                    // secondary phone still qualifies.
                    if (!person.isMemberIsYou()&& (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        idList.add(person.memberId);
                    }
                }
                String label;
                if (!TextUtils.isEmpty(schedule.teamCategory)) {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        label = resources.getString(list.size() == 1 ? R.string.coach : R.string.coaches);
                    } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        label = resources.getString(list.size() == 1 ? R.string.teacher : R.string.teachers);
                    } else {
                        label = resources.getString(list.size() == 1 ? R.string.organizer : R.string.organizers);
                    }
                } else {
                    label = resources.getString(list.size() == 1 ? R.string.organizer : R.string.organizers);
                }
                if (idList.size() > 0) {
                    records.add(new PersonRecord(label, idList));
                }
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!person.isMemberIsYou()&& (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        records.add(new PersonRecord(person));
                    }
                }
            }
            if (schedule.players != null && !schedule.players.isEmpty()) {
                list = schedule.players;
                ArrayList<String> idList = new ArrayList<>();
                Person person;
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!person.isMemberIsYou()&& (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        idList.add(person.memberId);
                    }
                }
                String label;
                if (!TextUtils.isEmpty(schedule.teamCategory)) {
                    if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                        label = resources.getString(list.size() == 1 ? R.string.player : R.string.players);
                    } else if (schedule.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                        label = resources.getString(list.size() == 1 ? R.string.student : R.string.students);
                    } else {
                        label = resources.getString(list.size() == 1 ? R.string.member : R.string.members);
                    }
                } else {
                    label = resources.getString(list.size() == 1 ? R.string.member : R.string.members);
                }
                if (idList.size() > 0) {
                    records.add(new PersonRecord(label, idList));
                }
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!person.isMemberIsYou()&& (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        records.add(new PersonRecord(person));
                    }
                }
            }
            if (schedule.others != null && !schedule.others.isEmpty()) {
                list = schedule.others;
                ArrayList<String> idList = new ArrayList<>();
                Person person;
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!person.isMemberIsYou()&& (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        idList.add(person.memberId);
                    }
                }
                String label = resources.getString(list.size() == 1 ? R.string.other : R.string.others);
                if (idList.size() > 0) {
                    records.add(new PersonRecord(label, idList));
                }
                for (iterator = list.iterator(); iterator.hasNext(); ) {
                    person = iterator.next();
                    if (!person.isMemberIsYou() && (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        records.add(new PersonRecord(person));
                    }
                }
            }
        }
        ((MainApplication) getActivity().getApplication()).notificationItems = records;
        Intent intent = new Intent(getActivity(), SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", id);
        startActivity(intent);
    }

    /**
     * Shows a title/message dialog built from the bundle and keeps it in the dialog field. Id 1
     * gives a single OK button; id 113 gives Save, which starts markAttendance, and Cancel, which
     * finishes the activity; other ids get no buttons. A null bundle, or one missing either key,
     * shows nothing.
     */
    final void showDialog(int dialogId, Bundle bundle) {
        if (bundle == null || !bundle.containsKey("SetAttendanceForPastEventFragment#DIALOG_TITLE") || !bundle.containsKey("SetAttendanceForPastEventFragment#DIALOG_MESSAGE")) {
            Logger.logMessage("SetAttendanceForPastEventFragment", "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The search key is consumed on its first press while the dialog is up; repeats and
                // other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        builder.setTitle(bundle.getString("SetAttendanceForPastEventFragment#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("SetAttendanceForPastEventFragment#DIALOG_MESSAGE"));
        switch (dialogId) {
            case 1:
                // Dismisses through the dialog field, which holds this dialog once it has been
                // shown.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case 113:
                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                        // The prompt is closed first; markAttendance may show its own dialog in
                        // the same field.
                        getAttendanceSaver().markAttendance();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialog.dismiss();
                        // Leaves without sending the changes.
                        getActivity().finish();
                    }
                });
                break;
        }

        // Only one dialog is kept: the previous one is dismissed before the field is overwritten,
        // so it cannot be left showing without a reference.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        // Touching outside closes the dialog without running any button action, so a 113 prompt
        // closed that way neither saves nor leaves.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Back is handled in steps: an expanded search view is collapsed first, then unsaved changes
     * trigger the save prompt (dialog 113), and only otherwise does the activity finish.
     */
    public void handleBackPress() {
        Logger.logLine("SetAttendanceForPastEventFragment", "handleBackKeyPress()");
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
        } else if (hasChanges) {
            Bundle args = new Bundle(2);
            args.putString("SetAttendanceForPastEventFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
            args.putString("SetAttendanceForPastEventFragment#DIALOG_MESSAGE", getResources().getString(R.string.do_you_want_to_save_changes));
            showDialog(113, args);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Without a schedule on MainApplication the activity finishes at once and nothing else is set
     * up. Saved state takes precedence over the launching intent for teamId, scrollToMemberId and
     * privilege; with neither, they stay null and 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("SetAttendanceForPastEventFragment", "onCreate()");
        fragment = this;
        schedule = ((MainApplication) getActivity().getApplication()).getSchedule();
        if (schedule == null) {
            getActivity().finish();
            return;
        }
        if (savedInstanceState != null) {
            teamId = savedInstanceState.getString("SetAttendanceForPastEventTabActivity#TeamId");
            scrollToMemberId = savedInstanceState.getString("SetAttendanceForPastEventTabActivity#SCROLL_ID");
            privilege = savedInstanceState.getInt("SetAttendanceForPastEventTabActivity#PRIVILEGE");
        } else {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                teamId = intent.getStringExtra("SetAttendanceForPastEventTabActivity#TeamId");
                scrollToMemberId = intent.getStringExtra("SetAttendanceForPastEventTabActivity#SCROLL_ID");
                privilege = intent.getIntExtra("SetAttendanceForPastEventTabActivity#PRIVILEGE", 0);
            }
        }
        // The list is built 300 ms later on the main thread. initAdapter dereferences
        // recyclerView and layoutManager, which onCreateView assigns.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                initAdapter();
            }
        }, 300L);
    }

    /**
     * Inflates search and save items. The save item's custom action view forwards its click to
     * performIdentifierAction, which reaches onOptionsItemSelected with menu_set_attendance.
     * Expanding search hides the save view and closing it shows it again; every query change or
     * submit filters the adapter's rows, and returning false leaves the SearchView's default
     * handling in place.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.logLine("SetAttendanceForPastEventFragment", "onCreateOptionsMenu()");
        // Cleared first so repeated calls do not stack duplicate items from both menus.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        inflater.inflate(R.menu.set_attendance_menu, menu);
        final MenuItem saveItem = menu.findItem(R.id.menu_set_attendance);
        View saveView = MenuItemCompat.getActionView(saveItem);
        TextView textView = saveView.findViewById(R.id.TextView_menu_title);
        textView.setText(getString(R.string.save));
        saveView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menu.performIdentifierAction(saveItem.getItemId(), 0);
            }
        });
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            ImageView searchButton = searchView.findViewById(R.id.search_button);
            searchButton.setImageResource(R.drawable.ic_wrapper_search);
            ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
            closeButton.setImageResource(R.drawable.ic_action_remove_dark);
            UiUtils.setWhiteText(searchView);
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveView.setVisibility(View.GONE);
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                public boolean onClose() {
                    saveView.setVisibility(View.VISIBLE);
                    return false;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextSubmit(String s) {
                    if (adapter != null) {
                        adapter.filterMembers(s);
                    }
                    return false;
                }

                public boolean onQueryTextChange(String s) {
                    if (adapter != null) {
                        adapter.filterMembers(s);
                    }
                    return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflator, ViewGroup container, Bundle savedInstanceState) {
        Logger.logLine("SetAttendanceForPastEventFragment", "onCreateView()");
        setHasOptionsMenu(true);
        View rootView = layoutInflator.inflate(R.layout.fragment_set_attendance, container, false);
        layoutManager = new NpaLinearLayoutManager(getActivity());
        recyclerView = rootView.findViewById(R.id.RecyclerView_set_attendace_member_list);
        recyclerView.setLayoutManager(layoutManager);
        // Touching the list clears search focus and hides the keyboard; returning false lets the
        // RecyclerView still scroll and deliver taps.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (searchView != null) {
                    searchView.clearFocus();
                }
                UiUtils.hideKeyboard(getActivity(), rootView);
                return false;
            }
        });
        return rootView;
    }

    /**
     * The toolbar save runs markAttendance directly, without a confirmation; the home button goes
     * through handleBackPress. Both still fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("SetAttendanceForPastEventFragment", "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.menu_set_attendance:
                getAttendanceSaver().markAttendance();
                break;
            case android.R.id.home:
                handleBackPress();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismissing the dialog keeps it from outliving the paused screen; detaching the saver's
     * Activity makes markAttendance do nothing and sends in-flight callbacks down their
     * early-return path.
     */
    @Override
    public void onPause() {
        Logger.logMessage("SetAttendanceForPastEventFragment", "onPause()");
        if (dialog != null) {
            dialog.dismiss();
        }
        getAttendanceSaver().setActivity(null);
        super.onPause();
    }

    /**
     * Re-attaches the Activity so saving works again after a pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        getAttendanceSaver().setActivity(getActivity());

        Logger.logMessage("SetAttendanceForPastEventFragment", "onResume()");
    }

    /**
     * Keys match those read in onCreate; the schedule itself is not saved here and is read again
     * from MainApplication.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("SetAttendanceForPastEventFragment", "onSaveInstanceState()");
        outState.putString("SetAttendanceForPastEventTabActivity#TeamId", teamId);
        outState.putString("SetAttendanceForPastEventTabActivity#SCROLL_ID", scrollToMemberId);
        outState.putInt("SetAttendanceForPastEventTabActivity#PRIVILEGE", privilege);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds two lists: items, the full rows in initAdapter's order, and filteredItems, what is
     * displayed. Filtering only replaces filteredItems and saving reads items, so hidden rows are
     * still saved. Row type 2 is a header (non-empty title) and type 1 a person.
     */
    class AttendanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Enclosing fragment, used by the row listeners
        final PastEventAttendanceFragment fragment = PastEventAttendanceFragment.this;

        private ArrayList<ListItem> items;
        private ArrayList<ListItem> filteredItems;

        AttendanceAdapter(ArrayList<ListItem> items) {
            this.items = items;
            ArrayList<ListItem> filteredItems = new ArrayList<ListItem>(this.items);
            this.filteredItems = filteredItems;
        }

        /**
         * An empty query restores every row, headers included. Otherwise headers are dropped and a
         * person row stays when any string from UiUtils.buildSuffixes of the space-split full name
         * starts with the trimmed query, compared in upper case. For example "  jo " becomes "JO"
         * and matches an entry beginning "Jo"; people with an empty full name never match.
         */
        void filterMembers(String name) {
            ArrayList filteredList = new ArrayList();
            if (TextUtils.isEmpty(name)) {
                Iterator iterator = items.iterator();

                while (iterator.hasNext()) {
                    ListItem record = (ListItem) iterator.next();
                    filteredList.add(record);
                }
            } else {
                String filter = name.trim().toLowerCase(Locale.getDefault());
                Iterator iterator = items.iterator();

                while (iterator.hasNext()) {
                    ListItem item = (ListItem) iterator.next();
                    if (item != null && item.person != null) {
                        String fullName = item.person.getFullName();
                        if (!TextUtils.isEmpty(fullName)) {
                            String[] nameParts = fullName.split(" ");
                            ArrayList namePartList = new ArrayList(Arrays.asList(nameParts));
                            List suffixList = UiUtils.buildSuffixes(namePartList);
                            Iterator suffixIterator = suffixList.iterator();

                            while (suffixIterator.hasNext()) {
                                String suffix = (String) suffixIterator.next();
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith(filter.toUpperCase(Locale.getDefault()))) {
                                    filteredList.add(item);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            filteredItems = filteredList;
            notifyDataSetChanged();
        }

        /**
         * Builds one MemberAttendance per person row from the full list, so the active filter has
         * no effect. Status 0 is sent as null; notes and volunteer hours go as stored. An empty or
         * null list returns null.
         */
        ArrayList<MemberAttendance> collectAttendance() {
            if (items != null && !items.isEmpty()) {
                ArrayList<MemberAttendance> records = new ArrayList();
                Iterator iterator = items.iterator();

                while (iterator.hasNext()) {
                    ListItem item = (ListItem) iterator.next();
                    if (item != null && item.person != null) {
                        records.add(new MemberAttendance(item.person.memberId, item.person.attendanceStatus == 0 ? null : item.person.attendanceStatus, item.person.attendanceNotes, item.person.volunteerHours));
                    }
                }

                return records;
            }
            return null;
        }

        /**
         * Replaces the full list and resets the displayed copy to all rows; the caller does the
         * notifying.
         */
        void updateItems(ArrayList<ListItem> items) {
            this.items = items;
            this.filteredItems = new ArrayList<ListItem>(this.items);
        }

        public int getItemCount() {
            return filteredItems == null ? 0 : filteredItems.size();
        }

        /**
         * initAdapter always appends a count to header titles, so a non-empty title marks a header
         * (type 2) and anything else a person row (type 1).
         */
        public int getItemViewType(int position) {
            return !TextUtils.isEmpty(filteredItems.get(position).title) ? 2 : 1;
        }

        /**
         * Holders are recycled, so every bind resets visibility and replaces or clears each
         * listener; leaving one out would let a row act on the previous person.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ListItem item = filteredItems.get(position);
            if (holder instanceof PersonViewHolder) {
                final PersonViewHolder viewHolder = (PersonViewHolder) holder;
                final Person person = item.person;
                if (person != null) {
                    viewHolder.personName.setText(person.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
                    // The current user's row has no overflow menu.
                    if (person.isMemberIsYou()) {
                        viewHolder.overflowButton.setVisibility(View.GONE);
                        viewHolder.overflowButton.setOnClickListener(null);
                    } else {
                        // Options are rebuilt on each bind from the person's current fields and
                        // the fragment's privilege.
                        ArrayList<String> options = PastEventAttendanceFragment.this.fragment.buildContactOptions(person);
                        if (options != null && !options.isEmpty()) {
                            viewHolder.overflowButton.setVisibility(View.VISIBLE);
                            viewHolder.overflowButton.setOnClickListener(new MemberMenuClickListener(this, options, person));
                        } else {
                            viewHolder.overflowButton.setVisibility(View.GONE);
                            viewHolder.overflowButton.setOnClickListener(null);
                        }
                    }
                    final ProgressBar progress = viewHolder.imageProgress;
                    // Hidden by default so a recycled row that showed initials does not keep them
                    // over a photo.
                    viewHolder.initialsText.setVisibility(View.GONE);
                    // People flagged noImage get a coloured initials drawable, 48 dp square,
                    // coloured from first and last name; others get their thumbnail through the
                    // image loader.
                    if (person.noImage) {
                        // Cancelling any pending load for this recycled ImageView stops a finished
                        // download from replacing the initials.
                        getImageLoader().cancelDisplayTask(viewHolder.personImage);
                        viewHolder.initialsText.setVisibility(View.VISIBLE);
                        viewHolder.initialsText.setText(person.getInitialNameLetters());
                        int size = UiUtils.dpToPixels(48.0F);
                        viewHolder.personImage.setImageDrawable(new InitialsDrawable(size, size, AvatarColors.getColorForNames(person.firstName, person.lastName), -3355444, 1.0F));
                        progress.setVisibility(View.GONE);
                    } else {
                        ImageViewAware imageViewAware = new ImageViewAware(viewHolder.personImage, false);
                        // The progress indicator is hidden on completion, failure and
                        // cancellation; the null checks skip it once the view has no context.
                        getImageLoader().displayImage(person.thumbnail, imageViewAware, getDisplayOptions(), new ImageFailListener(PastEventAttendanceFragment.this.fragment.getActivity(), imageViewAware) {
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (view != null && view.getContext() != null && progress != null) {
                                    progress.setVisibility(View.GONE);
                                }
                            }

                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                if (view != null && view.getContext() != null && progress != null) {
                                    progress.setVisibility(View.GONE);
                                }
                            }

                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);
                                if (view != null && view.getContext() != null && progress != null) {
                                    progress.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    // 0 shows neither label selected, 1 present, 2 absent.
                    switch (person.attendanceStatus) {
                        case 0:
                            applyStatusStyle(viewHolder.presentText, false);
                            applyStatusStyle(viewHolder.absentText, false);
                            break;
                        case 1:
                            applyStatusStyle(viewHolder.presentText, true);
                            applyStatusStyle(viewHolder.absentText, false);
                            break;
                        case 2:
                            applyStatusStyle(viewHolder.presentText, false);
                            applyStatusStyle(viewHolder.absentText, true);
                            break;
                    }
                    viewHolder.absentText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Tapping the already selected label returns early, so hasChanges is
                            // not set without a real change.
                            if (person.attendanceStatus == 2) {
                                return;
                            }
                            hasChanges = true;
                            person.attendanceStatus = 2;
                            // Rebinding all rows restyles both labels of this person.
                            notifyDataSetChanged();
                        }
                    });
                    viewHolder.presentText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (person.attendanceStatus == 1) {
                                return;
                            }
                            hasChanges = true;
                            person.attendanceStatus = 1;
                            notifyDataSetChanged();
                        }
                    });
                    // Zero or negative hours show the bare label; 3 hours show the label followed
                    // by " : 3".
                    if (person.volunteerHours <= 0) {
                        viewHolder.volunteerHoursText.setText(R.string.volunteer_hours_short);
                    } else {
                        viewHolder.volunteerHoursText.setText(getResources().getString(R.string.volunteer_hours_short) + " : " + person.volunteerHours);
                    }
                    // Volunteer hours and comments are edited through their own listeners, which
                    // receive this adapter and the person.
                    viewHolder.volunteerHoursText.setOnClickListener(new VolunteerHoursClickListener(this, person));
                    if (TextUtils.isEmpty(person.attendanceNotes)) {
                        viewHolder.commentsTick.setVisibility(View.GONE);
                    } else {
                        viewHolder.commentsTick.setVisibility(View.VISIBLE);
                    }
                    viewHolder.commentsButton.setOnClickListener(new CommentsClickListener(this, person));
                }
            } else if (holder instanceof SectionViewHolder) {
                SectionViewHolder viewHolder = (SectionViewHolder) holder;
                viewHolder.title.setText(item.title);
                // -1 means no neighbouring header, so the arrow is made invisible, keeping its
                // space, and its listener is removed.
                if (item.upPosition != -1) {
                    viewHolder.upArrow.setVisibility(View.VISIBLE);
                    viewHolder.upArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (layoutManager != null) {
                                // Targets are header indices computed in initAdapter.
                                layoutManager.scrollToPositionWithOffset(item.upPosition, 0);
                            }
                        }
                    });
                } else {
                    viewHolder.upArrow.setVisibility(View.INVISIBLE);
                    viewHolder.upArrow.setOnClickListener(null);
                }
                if (item.downPosition != -1) {
                    viewHolder.downArrow.setVisibility(View.VISIBLE);
                    viewHolder.downArrow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (layoutManager != null) {
                                layoutManager.scrollToPositionWithOffset(item.downPosition, 0);
                            }
                        }
                    });
                } else {
                    viewHolder.downArrow.setVisibility(View.INVISIBLE);
                    viewHolder.downArrow.setOnClickListener(null);
                }
            }
        }

        /**
         * getItemViewType only returns 1 or 2, so the default branch throws only on an unexpected
         * type.
         */
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    return new PersonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_set_attendance_for_past_event, parent, false));
                case 2:
                    return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_title_with_arrows, parent, false));
                default:
                    throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        private class PersonViewHolder extends RecyclerView.ViewHolder {
            TextView personName;

            ImageView personImage;
            ProgressBar imageProgress;

            ImageView overflowButton;
            TextView presentText;
            TextView absentText;

            ImageView commentsButton;
            ImageView commentsTick;

            TextView initialsText;
            TextView volunteerHoursText;

            PersonViewHolder(View view) {
                super(view);
                personName = view.findViewById(R.id.TextView_set_attendance_person_name);
                personImage = view.findViewById(R.id.image_view_person_image);
                overflowButton = view.findViewById(R.id.ImageView_list_overflow);
                commentsButton = view.findViewById(R.id.ImageView_attendance_comments);
                commentsTick = view.findViewById(R.id.ImageView_comments_tick);
                imageProgress = view.findViewById(R.id.progressBar_image_load);
                presentText = view.findViewById(R.id.TextView_present);
                absentText = view.findViewById(R.id.TextView_absent);
                initialsText = view.findViewById(R.id.TextView_member_name_initials);
                volunteerHoursText = view.findViewById(R.id.TextView_volunteer_hours);
            }
        }

        private class SectionViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView upArrow;
            ImageView downArrow;

            SectionViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.TextView_header_title);
                upArrow = view.findViewById(R.id.ImageView_up_arrow);
                downArrow = view.findViewById(R.id.ImageView_down_arrow);
            }
        }
    }

    /**
     * Sends all attendance in one request. Its activity is set by onResume and cleared by onPause;
     * while it is null, markAttendance does nothing and the callbacks skip their normal handling.
     */
    private class AttendanceSaver {
        private Activity activity;

        /**
         * Returns false silently with no attached Activity, and false with no network after
         * stopping the loader, clearing isSaving and showing an OK dialog; true otherwise.
         */
        private boolean checkNetwork() {
            if (activity == null) {
                return false;
            } else if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("SetAttendanceForPastEventFragment", "isNetworkAvailable(): No N/w Available");
                fragment.stopLoading();
                fragment.isSaving = false;
                Bundle args = new Bundle(2);
                args.putString("SetAttendanceForPastEventFragment#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                args.putString("SetAttendanceForPastEventFragment#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                fragment.showDialog(1, args);
                return false;
            }
            return true;
        }

        /**
         * Checks run in order: an in-flight save, then a missing Activity or adapter, then the
         * network; only after all pass is the loader started and isSaving set. The request body
         * holds the schedule id and collectAttendance's list, and the call is added to the
         * activity's networkCalls before being enqueued.
         */
        void markAttendance() {
            Logger.logLine("SetAttendanceForPastEventFragment", "markAttendanceByAdmin()");
            if (fragment.isSaving) {
                return;
            }
            if (activity == null || fragment.adapter == null) {
                return;
            }
            if (!checkNetwork()) {
                return;
            }
            fragment.startLoading();
            fragment.isSaving = true;
            Attendance attendance = new Attendance();
            attendance.scheduleId = fragment.schedule.scheduleId;
            attendance.members = fragment.adapter.collectAttendance();
            Call<CommonResponse> request = RequestManager.getInstance().getMarkAttendanceByAdminService(activity).markAttendanceByAdmin(attendance);
            ((BaseActivity) activity).networkCalls.add(request);
            request.enqueue(new Callback<CommonResponse>() {
                public void onResponse(Call<CommonResponse> request, Response<CommonResponse> response) {
                    // The service is reset on every outcome, before any other handling.
                    RequestManager.getInstance().resetMarkAttendanceByAdminService();
                    // When the screen was paused meanwhile, only the loader and isSaving are reset
                    // and the call is removed through the fragment's current activity; no result
                    // is shown.
                    if (fragment != null && activity == null) {
                        fragment.stopLoading();
                        fragment.isSaving = false;
                        if (fragment.getActivity() != null) {
                            ((BaseActivity) fragment.getActivity()).removeNetworkCall(request);
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    ((BaseActivity) activity).networkCalls.remove(request);
                    // isSaving is cleared before the outcome is examined, so another save can
                    // start after any response.
                    fragment.isSaving = false;
                    Logger.logMessage("SetAttendanceForPastEventFragment", "markAttendanceByAdmin(): Success Case");
                    // On an HTTP failure, the error body's message is shown when it parses with an
                    // error; otherwise a generic attendance failure message is shown.
                    if (response == null || !response.isSuccessful()) {
                        fragment.stopLoading();
                        if (response != null) {
                            Logger.logMessage("SetAttendanceForPastEventFragment", "markAttendanceByAdmin(): Un-success Case: " + response.message());
                            CommonResponse result = ResponseParser.parseCommonResponse(response.errorBody());
                            if (result != null && result.error != null) {
                                Logger.logMessage("SetAttendanceForPastEventFragment", "code = " + result.error.code);
                                Logger.logMessage("SetAttendanceForPastEventFragment", "msg = " + result.error.msg);
                                ((BaseActivity) fragment.getActivity()).showMessageText(result.error.msg);
                            } else {
                                ((BaseActivity) fragment.getActivity()).showMessageRes(R.string.network_error_attendance_update_failed);
                            }
                        } else {
                            Logger.logMessage("SetAttendanceForPastEventFragment", "markAttendanceByAdmin(): Un-success Case");
                            ((BaseActivity) fragment.getActivity()).showMessageRes(R.string.network_error_attendance_update_failed);
                        }
                    } else {
                        CommonResponse result = response.body();
                        if (result != null) {
                            // Only a body status of 200 counts as saved; it finishes the activity
                            // and the loader is not stopped on this path. Other statuses stop the
                            // loader and show the error message when one is present.
                            if (result.status == 200) {
                                Logger.logMessage("SetAttendanceForPastEventFragment", "markAttendanceByAdmin(): Success Case : 200");
                                activity.finish();
                            } else {
                                Logger.logMessage("SetAttendanceForPastEventFragment", "markAttendanceByAdmin(): Success Case: error case");
                                fragment.stopLoading();
                                if (result.error != null) {
                                    Logger.logMessage("SetAttendanceForPastEventFragment", "code = " + result.error.code);
                                    Logger.logMessage("SetAttendanceForPastEventFragment", "msg = " + result.error.msg);
                                    ((BaseActivity) fragment.getActivity()).showMessageText(result.error.msg);
                                }
                            }
                        } else {
                            // A successful HTTP response with no body just stops the loader, with
                            // no message.
                            fragment.stopLoading();
                        }
                    }
                }

                // Same paused-screen handling as onResponse; otherwise the loader stops and a
                // failure dialog (id 1) may follow.
                public void onFailure(Call<CommonResponse> request, Throwable error) {
                    RequestManager.getInstance().resetMarkAttendanceByAdminService();
                    if (fragment != null && activity == null) {
                        fragment.stopLoading();
                        fragment.isSaving = false;
                        if (fragment.getActivity() != null) {
                            ((BaseActivity) fragment.getActivity()).removeNetworkCall(request);
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    ((BaseActivity) activity).networkCalls.remove(request);
                    fragment.isSaving = false;
                    fragment.stopLoading();
                    Logger.logMessage("SetAttendanceForPastEventFragment", "markAttendanceByAdmin(): ERROR Case");
                    // The error dialog is skipped when request.isCanceled() is true.
                    if (!request.isCanceled()) {
                        Bundle args = new Bundle(2);
                        args.putString("SetAttendanceForPastEventFragment#DIALOG_TITLE", fragment.getResources().getString(R.string.app_name));
                        args.putString("SetAttendanceForPastEventFragment#DIALOG_MESSAGE", fragment.getResources().getString(R.string.network_error_attendance_update_failed));
                        fragment.showDialog(1, args);
                    }
                }
            });
        }

        /**
         * Called with the current Activity from onResume and with null from onPause.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * One per header: position is the header's row index, and previousPosition and nextPosition
     * are the neighbouring headers' indices, -1 when there is none.
     */
    private class SectionMarker {
        int position;
        int previousPosition;
        int nextPosition;

        SectionMarker(int position) {
            this.position = position;
            previousPosition = -1;
            nextPosition = -1;
        }
    }

    /**
     * A row is either a header (title set, person null) or a person (person set, title null).
     * upPosition and downPosition start at -1 and are filled for all rows by initAdapter, though
     * only headers use them.
     */
    private class ListItem {
        String title;
        Person person;
        int upPosition;
        int downPosition;

        ListItem(String title) {
            upPosition = -1;
            downPosition = -1;
            this.title = title;
        }

        ListItem(Person person) {
            upPosition = -1;
            downPosition = -1;
            this.person = person;
        }
    }
}
