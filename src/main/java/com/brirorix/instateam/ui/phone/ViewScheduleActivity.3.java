package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.location.LocationHandler;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.PersonRecord;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows a single schedule and builds the calendar entry and the recipient lists for messages and
 * SMS from it.
 */
public class ViewScheduleActivity extends BaseActivity {

    static ViewScheduleActivity instance;

    private LocationHandler activityHelper;

    private LocationObserver observer;

    private ScheduleAdapter adapter;

    ArrayList<String> selectedIds;

    Schedule schedule;

    private ImageView editButton;

    private void onAddToCalendarMenuClicked() {
        Logger.logLine("ViewScheduleActivity", "onAddToCalendarMenuClicked()");
        // Until both the adapter and the schedule are loaded, the tap only triggers a refresh and
        // no calendar entry is made; the user has to tap again.
        if (adapter == null || schedule == null) {
            getPresenter().refresh(true);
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
                                    startLocationUpdates();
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
        ArrayList<PersonRecord> nis = new ArrayList<>();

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
                    nis.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : coaches) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        nis.add(new PersonRecord(person));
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
                    nis.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : players) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        nis.add(new PersonRecord(person));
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
                    nis.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : parents) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        nis.add(new PersonRecord(person));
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
                    nis.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : teamOthers) {
                    if (person != null && !TextUtils.isEmpty(person.id) && !person.isMemberIsYou() &&
                            (person.isRegistered() || Person.hasPrivilege(schedule.privilege, 4096))) {
                        nis.add(new PersonRecord(person));
                    }
                }
            }
        }

        ((MainApplication) getApplication()).notificationItems = nis;

        Intent intent = new Intent(this, SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#RECEIVER_ID ", receiverId);
        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        intent.putExtra("SendMessageActivity#TEAM_ID", schedule.teamId);

        startActivity(intent);
    }

    final void sendSmsToMembers(String memberId) {
        Resources resources = getResources();
        ArrayList<PersonRecord> nis = new ArrayList<>();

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
                    if (!person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        ids.add(person.memberId);
                    }
                }
                if (ids.size() > 0) {
                    nis.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : coaches) {
                    if (!person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        nis.add(new PersonRecord(person));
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
                    if (!person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        ids.add(person.memberId);
                    }
                }
                if (ids.size() > 0) {
                    nis.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : players) {
                    if (!person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        nis.add(new PersonRecord(person));
                    }
                }
            }

            List<Person> parents = schedule.parents;
            if (parents != null && !parents.isEmpty()) {
                int resId = parents.size() == 1 ? R.string.parent : R.string.parents;

                ArrayList<String> ids = new ArrayList<>();

                for (Person person : parents) {
                    if (!person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        ids.add(person.memberId);
                    }
                }
                if (ids.size() > 0) {
                    nis.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : parents) {
                    if (!person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        nis.add(new PersonRecord(person));
                    }
                }
            }

            List<Person> teamOthers = schedule.others;
            if (teamOthers != null && !teamOthers.isEmpty()) {
                int resId = teamOthers.size() == 1 ? R.string.other : R.string.others;

                ArrayList<String> ids = new ArrayList<>();

                for (Person person : teamOthers) {
                    if (!person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        ids.add(person.memberId);
                    }
                }
                if (ids.size() > 0) {
                    nis.add(new PersonRecord(resources.getString(resId), ids));
                }
                for (Person person : teamOthers) {
                    if (!person.isMemberIsYou() &&
                            (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))) {
                        nis.add(new PersonRecord(person));
                    }
                }
            }
        }

        ((MainApplication) getApplication()).notificationItems = nis;

        Intent intent = new Intent(this, SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", memberId);

        startActivity(intent);
    }

}
