package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.model.SponsoredOffersResponse;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.DateHelper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ViewScheduleActivity extends BaseActivity {

    static ViewScheduleActivity instance;
    private GeneralSwipeRefreshLayout swipeRefresh;
    private CustomRecyclerView recyclerView_rv;
    private NpaLinearLayoutManager layoutManager;
    private EditText searchEdit;
    private String scheduleId;
    private ScheduleAdapter adapter;

    private boolean hasLoaded;
    ArrayList<String> stringList;
    Schedule schedule;
    private boolean hasMore;

    PersonWrapper personWrapper;
    private int signupItemCount = 0;
    private int guestCount;
    private CustomHandler handler;
    AlertDialog dialog;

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
                            ((MainApplication) instance.getApplication()).setCurrentSchedule(schedule);
                            ((MainApplication) instance.getApplication()).setPrivilege(schedule.privilege);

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

                            instance.signupItemCount = schedule.signupItemsCount;

                            SponsoredOffersResponse response = null;
                            // Sponsor rows appear only when the preference is on and the stored
                            // response has at least one sponsor. They add three rows ahead of the
                            // schedule row.
                            if (PreferenceStore.isSponsorListingsDisplayOn()) {
                                response = ((MainApplication) instance.getApplication()).sponsoredOffersResponse;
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
                                instance.recyclerView_rv.setAdapter(instance.adapter);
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

                            instance.hideProgress();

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

    /**
     * Section header link. firstPosition is the header's index, firstIndex is the previous
     * header's index and lastIndex is the next header's index, each -1 when there is none.
     */
    private class PositionLink {
        int firstIndex;
        int lastIndex;
        int firstPosition;

        PositionLink(int firstPosition) {
            this.firstPosition = firstPosition;
            lastIndex = -1;
            firstIndex = -1;
        }
    }

    /**
     * One row of the list. Each constructor sets a single payload. actionType and selectedPosition
     * stay -1 unless the section-linking pass in the handler sets them.
     */
    private class ListItem {
        String text;
        boolean highlighted = false;
        Schedule schedule;
        Person person;
        int actionType = -1;
        int selectedPosition = -1;
        ArrayList<SponsorOffer> sponsorOffers;

        ListItem(String text) {
            this.text = text;
        }

        ListItem(String text, boolean highlighted) {
            this.text = text;
            this.highlighted = highlighted;
        }

        ListItem(Schedule schedule) {
            this.schedule = schedule;
        }

        ListItem(Person person) {
            this.person = person;
        }

        ListItem(ArrayList<SponsorOffer> sponsorOffers) {
            this.sponsorOffers = sponsorOffers;
        }
    }

    class ActivityHolder {
        private Activity activity;

        private ActivityHolder() {}
    }

}
