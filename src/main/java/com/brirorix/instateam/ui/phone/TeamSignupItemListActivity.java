/*
 * Shows a team's signup items in a list grouped under sticky date headers, and can swap to a
 * second list with one item's details and its volunteers. The nested SignupItemController sends
 * three Retrofit requests: load the items, delete one, and save the user's sign-ups. Its callbacks
 * reach the screen through the static currentActivity. The controller's activity field is attached
 * in onCreate and onResume and cleared in onPause, so a response that arrives while the screen is
 * paused only hides the progress indicator and drops the call. Checkbox ticks are held in
 * tempSignupItems, grouped per schedule, until the save menu item sends them all in one request;
 * every successful load clears them. Privilege bits 1024, 4096 and 8192 decide which delete,
 * reminder, add, edit, message and SMS actions appear.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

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
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.model.SignupItemWithDate;
import com.brirorix.instateam.model.TeamSignupItem;
import com.brirorix.instateam.model.TeamSignupItemChangeList;
import com.brirorix.instateam.model.TeamSignupItemListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.ui.widget.PatchedTextView;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The activity switches between two modes, tracked by showingSignupList: the sticky list inside
 * listContainer, and the detail RecyclerView. Back, home and the options menu all read that flag
 * to decide what to show or whether to finish.
 */
public class TeamSignupItemListActivity extends BaseActivity {
    /**
     * TAG also prefixes the saved-state and dialog argument keys below, so changing it changes
     * every one of those key strings.
     */
    private static final String TAG = "TeamSignupItemListActivity";
    /**
     * Adapters, listeners and the controller reach the activity through this static field.
     * onCreate and onActivityResult set it, so it refers to the instance that ran one of those
     * last, until that instance is destroyed.
     */
    static TeamSignupItemListActivity currentActivity;
    /**
     * Read both from the launching intent's extras and from saved state. Any caller that starts
     * this screen must use this exact key string.
     */
    private final static String KEY_TEAM_ID = TAG + "#TEAM_ID";
    private static final String KEY_PRIVILEGE = TAG + "#INT_EXTRA_PRIVILEGE";

    /**
     * Dialog ids are case labels in showCustomDialog's switch, so each must stay distinct. An id
     * with no case there still gets a title and message but no buttons.
     */
    private static final int DLG_ALERT_DEFAULT = 1;
    private final static int DLG_DELETE_SIGN_UP_ITEM = 108;
    private static final String ARG_DIALOG_TITLE = TAG + "#DIALOG_TITLE";
    private static final String ARG_DIALOG_MESSAGE = TAG + "#DIALOG_MESSAGE";
    private static final String ARG_DIALOG_SIGNUP_ID = TAG + "#DIALOG_SIGNUP_ID";
    private static final String ARG_DIALOG_SCHEDULE_ID = TAG + "#DIALOG_SCHEDULE_ID";
    /**
     * onActivityResult checks both request codes. Either one, returned with RESULT_OK, triggers a
     * reload.
     */
    private final static int REQUEST_CODE_ADD_ITEM = 0;
    private final static int REQUEST_CODE_EDIT_ITEM = 1;
    private final static int DLG_REGISTER_TO_SIGNUP = 135;
    private final static int DLG_MEMBER_IS_AWAY = 139;
    private final static int DLG_REMAINDER_FOR_SIGN_UP_ITEM = 83;

    /**
     * listContainer and detailRecycler are the two views that setSignupListVisible animates in and
     * out. signupListView lives inside listContainer.
     */
    private StickyListHeadersListView signupListView;
    private CustomRecyclerView detailRecycler;
    private RelativeLayout listContainer;

    private SignupItemAdapter listAdapter;
    private SignupAdapter detailAdapter;
    private SignupItemController signupController;

    /**
     * Holds the dialog currently shown. showCustomDialog dismisses the previous one before
     * replacing it, every button handler closes it through this field, and onPause dismisses it.
     */
    AlertDialog dialog;
    private DisplayImageOptions personImageOptions;
    private DisplayImageOptions signupImageOptions;

    private ImageLoader imageLoader;
    /**
     * The reminder icon's click stores these, and the Yes button of the reminder dialog reads them
     * later. They therefore always hold the values from the most recently tapped row.
     */
    private String reminderScheduleId, reminderMessage;

    private NpaLinearLayoutManager layoutManager;

    /**
     * Re-entry guard for loadSignupItems. Every early return and every callback path resets it to
     * false, and a path that missed the reset would block all later loads.
     */
    private boolean loadingSignupItems;
    /**
     * FileLoaderTask reads this in onPostExecute so that it does not open a downloaded file while
     * the screen is paused.
     */
    private boolean paused;

    // Flag indicates whether list view is showing or not
    private boolean showingSignupList = true;
    /**
     * Set after the first successful load. onCreateOptionsMenu shows the add item only when this
     * is true and privilege bit 1024 is set.
     */
    private boolean itemsLoaded;
    /**
     * Copied from the latest successful load. When it is false, the add menu item shows an alert
     * instead of opening the create screen.
     */
    private boolean hasEvents;
    /**
     * Package-private, because listeners and the controller read it through
     * currentActivity.teamId.
     */
    String teamId;
    /**
     * Pending checkbox changes, grouped by schedule id. They are sent by submitRegistrations and
     * discarded on every successful load.
     */
    private ArrayTempTeamSignupItem tempSignupItems = new ArrayTempTeamSignupItem();

    /**
     * Bit mask taken from the intent, or from saved state, and 0 when absent. Person.hasPrivilege
     * tests single bits of it throughout the file.
     */
    private int privilege = 0;

    /**
     * Must run after setContentView in onCreate, because it looks up views in that layout. It also
     * turns on the action bar's up arrow.
     */
    private void bindViews() {
        Logger.logMessage(TAG, "bindViews()");

        initActionBar();
        signupListView = findViewById(R.id.StickyListHeadersListView_signup_list);
        detailRecycler = findViewById(R.id.recycler_view_sign_up_item_detail);
        listContainer = findViewById(R.id.RelativeLayout_signup_list);
    }

    /**
     * Created on first use from the loader's shared instance, then reused.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Builds each of two option sets once and caches it in a field. Person images get a person
     * placeholder and a circular displayer; signup attachments get a loading placeholder and no
     * displayer. Both sets cache images in memory and on disk.
     */
    private DisplayImageOptions getDisplayOptions(boolean personImage) {
        if (personImage) {
            if (personImageOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                // Draws person images as circles with a light gray border of width 1.0.
                builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
                personImageOptions = builder.build();
            }
            return personImageOptions;
        }

        if (signupImageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_load_img);
            builder.showImageForEmptyUri(R.drawable.ic_load_img);
            builder.showImageOnFail(R.drawable.ic_load_img);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            signupImageOptions = builder.build();
        }
        return signupImageOptions;
    }

    /**
     * Creates the controller on first use. onCreate still replaces it with a fresh controller
     * before any call is made.
     */
    private SignupItemController getSignupController() {
        if (signupController == null) {
            signupController = new SignupItemController();
        }
        return signupController;
    }

    /**
     * Returns the menu labels offered for a volunteer: null for a null person, and an empty list
     * when the person is the current user. MemberMenuClickListener later matches the chosen label
     * back against these same string resources. For example, a registered member with an accountId
     * and a phone, under a privilege without bit 8192, gets send_msg, call_member and view_image.
     */
    private ArrayList<String> buildMemberMenuItems(Person person) {
        if (person == null) {
            return null;
        }

        ArrayList<String> itemList = new ArrayList<>();
        Resources resources = getResources();

        if (!person.isMemberIsYou()) {
            if (!TextUtils.isEmpty(person.accountId)) {
                // A message is offered only when the member has an accountId and is registered, or
                // when privilege bit 4096 is set. openSendMessage uses the same rule to build its
                // recipients.
                if (person.isRegistered() || Person.hasPrivilege(privilege, 4096)) {
                    itemList.add(resources.getString(R.string.send_msg));
                }
            }
            // Either phone number is enough to offer a call. The SMS entry also requires privilege
            // bit 8192.
            if (!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone)) {
                itemList.add(resources.getString(R.string.call_member));
                // Show SMS options only if permitted
                if (Person.hasPrivilege(privilege, 8192)) {
                    itemList.add(resources.getString(R.string.send_sms));
                }
            }
            // The guardian call is offered when either emergency number is present.
            if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils
                    .isEmpty(person.emergencyNumber)) {
                itemList.add(resources.getString(R.string.call_guardian));
            }
            // Every member other than the current user gets this entry, so their list is never
            // empty.
            itemList.add(resources.getString(R.string.view_image));
        }
        return itemList;
    }

    private void initActionBar() {
        Logger.logMessage(TAG, "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Adapter for the sticky list. Each SignupItemEntry carries its item, the DateSection of its
     * day, and the index of that day. Entries that share a day share a header id, so the list
     * draws one header above them.
     */
    class SignupItemAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private LayoutInflater inflater;
        private ArrayList<SignupItemEntry> items = new ArrayList<>();

        /**
         * Keeps the list it is given rather than a copy. Changes made later to that list show up
         * after notifyDataSetChanged.
         */
        SignupItemAdapter(Activity activity, ArrayList<SignupItemEntry> items) {
            inflater = LayoutInflater.from(activity);
            this.items = items;
        }

        /**
         * Only swaps the reference. The caller must call notifyDataSetChanged afterwards, as
         * loadSignupItems does.
         */
        public void setItems(ArrayList<SignupItemEntry> items) {
            this.items = items;
        }

        /**
         * Builds or reuses the header for the day of the entry at this position. Header colors
         * come from the section's flags: future uses theme and blue ink, today uses green, and
         * anything else uses gray.
         */
        @Override public View getHeaderView(int position, View v, ViewGroup parent) {
            SectionHeaderHolder headerHolder;

            // A recycled view is reused only if it carries a SectionHeaderHolder tag. Any other
            // view is replaced with a freshly inflated header.
            if (v == null || !(v.getTag() instanceof SectionHeaderHolder)) {
                v = inflater.inflate(R.layout.list_section_header, parent, false);
                headerHolder = new SectionHeaderHolder(v);
                v.setTag(headerHolder);
            } else {
                headerHolder = (SectionHeaderHolder) v.getTag();
            }

            // Every entry of a day holds its own DateSection, but all of them carry the same
            // values, so any entry of that day yields the same header.
            DateSection dateSecion = items.get(position).section;

            if (dateSecion != null) {
                headerHolder.titleText.setText(dateSecion.label);
                headerHolder.dateText.setText(dateSecion.day);
                headerHolder.monthText.setText(dateSecion.month);
                headerHolder.yearText.setText(dateSecion.year);
            }

            // The plus icon in the shared header layout is never shown on this screen.
            headerHolder.plusIcon.setVisibility(View.GONE);
            Resources resources = getResources();

            if (dateSecion.future) {
                headerHolder.itemView.setBackgroundColor(resources.getColor(R.color.theme_color));
                headerHolder.dateContainer.setBackgroundColor(resources.getColor(R.color.blue_ink));
            } else if (dateSecion.today) {
                headerHolder.itemView.setBackgroundColor(resources.getColor(R.color.green));
                headerHolder.dateContainer.setBackgroundColor(resources.getColor(R.color.green_darker));
            } else {
                headerHolder.itemView.setBackgroundColor(resources.getColor(R.color.gray_dark));
                headerHolder.dateContainer
                        .setBackgroundColor(resources.getColor(R.color.darker_gray));
            }

            return v;
        }

        /**
         * Header id is the day index stored in the entry. For example, two items on the first
         * listed day both return 0, and an item on the next day returns 1.
         */
        @Override public long getHeaderId(int position) {
            return items == null ? 0 : items.get(position).position;
        }

        @Override public int getCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Returns the boxed position, not the SignupItemEntry.
         */
        @Override public Object getItem(int position) {
            return items == null ? null : position;
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Fills one row: the item name, the type or schedule name, a time line, the open-slot
         * text, the admin-only delete and reminder icons, the sign-up checkbox and the row click.
         * Recycled rows are fully rebound, so every visibility and listener is set again in each
         * branch.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final SignupItemRowHolder holder;
            final SignupItem signupItem;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_for_team_signup_items, parent, false);
                holder = new SignupItemRowHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SignupItemRowHolder) convertView.getTag();
            }

            // signupItem is final so that the listeners created below act on this row's item even
            // after the row view is reused.
            signupItem = items.get(position).signupItem;
            if (signupItem != null) {
                Resources resources = currentActivity.getResources();

                holder.nameText.setText(signupItem.name);
                // The schedule name, when present, takes the place of the item's type on the
                // second line.
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(signupItem.scheduleName)) {
                    sb.append(signupItem.scheduleName);
                } else {
                    sb.append(signupItem.type);
                }
                holder.typeText.setText(sb);

                // The type is compared case-insensitively with localized labels to choose the
                // typeface and color. Any type not listed gets the plain typeface and primary text
                // color.
                if (signupItem.type.equalsIgnoreCase(resources.getString(R.string.meeting))) {
                    holder.typeText.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.typeText.setTextColor(resources.getColor(R.color.green));
                } else if (signupItem.type.equalsIgnoreCase(resources.getString(R.string.away_game))) {
                    holder.typeText.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.typeText.setTextColor(resources.getColor(R.color.red_cross_color));
                } else if (signupItem.type.equalsIgnoreCase(resources.getString(R.string.home_game))) {
                    holder.typeText.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.typeText.setTextColor(resources.getColor(R.color.primary_color));
                } else if (signupItem.type.equalsIgnoreCase(resources.getString(R.string.tournament))) {
                    holder.typeText.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.typeText.setTextColor(resources.getColor(R.color.primary_text));
                } else {
                    holder.typeText.setTypeface(Typeface.DEFAULT);
                    holder.typeText.setTextColor(resources.getColor(R.color.primary_text));
                }

                sb = new StringBuilder();
                // With neither time nor endTime on the item, the line shows either the custom
                // start text or the schedule's start and end times.
                if (TextUtils.isEmpty(signupItem.time) && TextUtils.isEmpty(signupItem.endTime)) {
                    // A custom start holds a status text such as cancelled
                    if (signupItem.customStart) {
                        sb.append(signupItem.startType);
                        if (!TextUtils.isEmpty(sb.toString()) && sb.toString().trim()
                                .equalsIgnoreCase(resources.getString(R.string.cancelled))) {
                            holder.timeText.setTextColor(
                                    resources.getColor(R.color.red_cross_color));
                        } else {
                            holder.timeText.setTextColor(
                                    resources.getColor(R.color.secondary_text));
                        }
                    } else {
                        holder.timeText.setTextColor(resources.getColor(R.color.secondary_text));
                        if (!TextUtils.isEmpty(signupItem.scheduleStartTime)) {
                            // scheduleStartTime holds minutes since midnight. For example, "570"
                            // gives hour 570 / 60 = 9 and minute 570 % 60 = 30.
                            int min = Integer.parseInt(signupItem.scheduleStartTime);
                            String startTime = UiUtils.formatTime12Hour(min / 60, min % 60, true);
                            // The end time is appended only when scheduleEndTime is present and
                            // duration is positive. Otherwise only the start time appears.
                            if (!TextUtils.isEmpty(signupItem.scheduleEndTime)
                                    && signupItem.duration > 0) {

                                int endMinutes = Integer.parseInt(signupItem.scheduleEndTime);
                                String endTime =
                                        UiUtils.formatTime12Hour(endMinutes / 60, endMinutes % 60, true);
                                sb.append(startTime + " - " + endTime);
                            } else {
                                sb.append(startTime);
                            }
                        }
                    }
                } else {
                    // Item-level times are also minutes since midnight, and the raw text is used
                    // when parsing fails. With time "600" and endTime "660", the start half adds "
                    // (" + hour 10 minute 0 + " - " and the end half then adds hour 11 minute 0 +
                    // ")". With time only, the line reads " (" + start_time label + ": " + start +
                    // ")".
                    if (!TextUtils.isEmpty(signupItem.time)) {
                        String startTime;
                        try {
                            int min = Integer.parseInt(signupItem.time);
                            startTime = UiUtils.formatTime12Hour(min / 60, min % 60, true);
                        } catch (NumberFormatException ignored) {
                            startTime = signupItem.time;
                        }
                        if (TextUtils.isEmpty(signupItem.endTime)) {
                            sb.append(" (" + resources.getString(R.string.start_time) + ": "
                                    + startTime + ")");
                        } else {
                            sb.append(" (" + startTime + " - ");
                        }
                    }
                    if (!TextUtils.isEmpty(signupItem.endTime)) {
                        String endTime;
                        try {
                            int min = Integer.parseInt(signupItem.endTime);
                            endTime = UiUtils.formatTime12Hour(min / 60, min % 60, true);
                        } catch (NumberFormatException ignored) {
                            endTime = signupItem.endTime;
                        }
                        // With no start time, the end time gets its own labelled parentheses
                        // instead of closing the range that the start branch opened.
                        if (TextUtils.isEmpty(signupItem.time)) {
                            sb.append(" (" + resources.getString(R.string.title_end_time) + ": "
                                    + endTime + ")");
                        } else {
                            sb.append(endTime + ")");
                        }
                    }
                    holder.timeText.setTextColor(resources.getColor(R.color.secondary_text));
                }

                holder.timeText.setText(sb);

                // Items with an externalUrl show an imported-item notice in place of the open-slot
                // count.
                if (!TextUtils.isEmpty(signupItem.externalUrl)) {
                    holder.neededText.setText(
                            currentActivity.getResources().getString(R.string.item_added_from_signup_genius));
                } else {
                    // An empty count, or openCount 0, shows the no-volunteer text. openCount 1
                    // uses the singular label and larger counts the plural, so openCount 3 reads
                    // as the plural label followed by ": 3".
                    if (!TextUtils.isEmpty(signupItem.count)) {
                        if (signupItem.openCount > 0) {
                            String sType;
                            if (signupItem.openCount <= 1) {
                                sType = resources.getString(R.string.open_slot);
                            } else {
                                sType = resources.getString(R.string.open_slots);
                            }
                            holder.neededText.setText(sType + ": " + signupItem.openCount);
                        } else {
                            holder.neededText
                                    .setText(resources.getString(R.string.no_volunteer_needed));
                        }
                    } else {
                        holder.neededText.setText(resources.getString(R.string.no_volunteer_needed));
                    }
                }

                // With privilege bit 1024 the delete icon opens the first of two delete dialogs.
                // Its bundle carries the item and schedule ids on to the second dialog.
                if (Person.hasPrivilege(privilege, 1024)) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            Bundle b = new Bundle(3);
                            b.putString(ARG_DIALOG_TITLE,
                                    currentActivity.getResources().getString(R.string.app_name));
                            b.putString(ARG_DIALOG_MESSAGE, currentActivity.getResources()
                                    .getString(R.string.want_to_delete_signup_item));
                            b.putString(ARG_DIALOG_SIGNUP_ID, signupItem.signupItemId);
                            b.putString(ARG_DIALOG_SCHEDULE_ID, signupItem.scheduleId);
                            currentActivity.showCustomDialog(DLG_DELETE_SIGN_UP_ITEM, b);
                        }
                    });
                } else {
                    holder.deleteIcon.setVisibility(View.GONE);
                }

                // The attachment icon is shown only for items that are not imported and have a
                // notesUrl. Tapping it shows the notes text in a dialog, not the file.
                if (!TextUtils.isEmpty(signupItem.notesUrl) && TextUtils
                        .isEmpty(signupItem.externalUrl)) {
                    holder.attachmentIcon.setVisibility(View.VISIBLE);
                    holder.attachmentIcon.setOnClickListener(new NotesClickListener(signupItem));
                } else {
                    holder.attachmentIcon.setVisibility(View.GONE);
                }
                // The reminder icon also requires bit 1024. The count label picks singular or
                // plural, so signupItemCount 1 reads "1 " followed by the signup_item string.
                if (Person.hasPrivilege(privilege, 1024)) {
                    holder.reminderIcon.setVisibility(View.VISIBLE);
                    holder.reminderIcon.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) {
                            reminderScheduleId = signupItem.scheduleId;
                            reminderMessage = signupItem.defaultMsg;
                            String msgForReminder = String.format(
                                    getResources().getString(R.string.reminder_sent_to_events),
                                    signupItem.signupItemCount + " " + (
                                            signupItem.signupItemCount == 1 ?
                                                    getResources()
                                                            .getString(R.string.signup_item) :
                                                    getResources()
                                                            .getString(R.string.signup_items)));

                            Bundle b = new Bundle(2);
                            b.putString(ARG_DIALOG_TITLE,
                                    currentActivity.getResources().getString(R.string.app_name));
                            b.putString(ARG_DIALOG_MESSAGE, msgForReminder);
                            currentActivity.showCustomDialog(DLG_REMAINDER_FOR_SIGN_UP_ITEM, b);
                        }
                    });
                } else {
                    holder.reminderIcon.setVisibility(View.GONE);
                }

                // Items imported from 'Signup Genius' and closed signups the user is not part of get no select checkbox
                if (!TextUtils.isEmpty(signupItem.externalUrl) || (signupItem.signupClosed
                        && !signupItem.volunteer)) {
                    holder.selectCheckBox.setVisibility(View.GONE);
                } else {
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                    // Because rows are recycled, the checked state is worked out again on every
                    // bind. A pending register wins, then a pending unregister, then the server's
                    // volunteer flag; an item without an id is left unchecked.
                    if (!TextUtils.isEmpty(signupItem.signupItemId)) {
                        if (tempSignupItems
                                .isRegistered(signupItem.scheduleId, signupItem.signupItemId)) {
                            holder.selectCheckBox.setChecked(true);
                        } else if (tempSignupItems
                                .isUnregistered(signupItem.scheduleId, signupItem.signupItemId)) {
                            holder.selectCheckBox.setChecked(false);
                        } else {
                            holder.selectCheckBox.setChecked(signupItem.volunteer);
                        }
                    } else {
                        holder.selectCheckBox.setChecked(false);
                    }

                    holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Inside onClick, isChecked already reflects the state after the tap.
                            if (holder.selectCheckBox.isChecked()) {
                                // Ask for confirmation first unless the attendance is 1
                                if (signupItem.attendance != 1) {
                                    Bundle b = new Bundle(2);
                                    b.putString(ARG_DIALOG_TITLE, getResources().getString(R.string.app_name));
                                    b.putString(ARG_DIALOG_MESSAGE, getResources().getString(R.string.continue_sign_up_item));
                                    b.putString(ARG_DIALOG_SCHEDULE_ID, signupItem.scheduleId);
                                    b.putString(ARG_DIALOG_SIGNUP_ID, signupItem.signupItemId);

                                    showCustomDialog(DLG_REGISTER_TO_SIGNUP, b);
                                    holder.selectCheckBox.setChecked(false);
                                } else {
                                    tempSignupItems.markRegistered(signupItem.scheduleId,
                                            signupItem.signupItemId);
                                }
                            } else {
                                // Unchecking records an unregister under this schedule, and this
                                // also cancels any pending register for the same id.
                                tempSignupItems.markUnregistered(signupItem.scheduleId,
                                        signupItem.signupItemId);
                            }
                        }
                    });
                }

                // Imported items open in a web view, with a tracking parameter joined by "&" when
                // the URL already has a query and by "?" otherwise. With bit 1024 the item opens
                // in the edit screen. Everyone else sees the detail list in place.
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(signupItem.externalUrl)) {
                            Intent intent = new Intent(currentActivity, CustomWebViewActivity.class);
                            String webUrl;
                            if (signupItem.externalUrl.contains("?")) {
                                webUrl = signupItem.externalUrl + "&utm_source=instaTeam";
                            } else {
                                webUrl = signupItem.externalUrl + "?utm_source=instaTeam";
                            }
                            intent.putExtra("CustomWebviewFragment#web_url", webUrl);
                            intent.putExtra("CustomWebviewFragment#title",
                                    signupItem.name);
                            currentActivity.startActivity(intent);
                        } else if (Person.hasPrivilege(privilege, 1024)) {
                            ((MainApplication) getApplication()).signupItem = signupItem;
                            Intent intent = new Intent(currentActivity,
                                    EditSignupItemForTeamFlowActivity.class);
                            intent.putExtra("EditSignupItemForTeamFlowActivity#SCHEDULE_ID",
                                    signupItem.scheduleId);
                            intent.putExtra("EditSignupItemForTeamFlowActivity#TEAM_ID",
                                    currentActivity.teamId);
                            intent.putExtra("EditSignupItemForTeamFlowActivity#INT_EXTRA_PRIVILEGE",
                                    currentActivity.privilege);
                            intent.putExtra("EditSignupItemForTeamFlowActivity#START_TIME",
                                    signupItem.time);
                            intent.putExtra("EditSignupItemForTeamFlowActivity#END_TIME",
                                    signupItem.endTime);
                            currentActivity.startActivityForResult(intent, REQUEST_CODE_EDIT_ITEM);
                        } else {
                            currentActivity.showSignupItemDetails(signupItem);
                        }
                    }
                });
            }

            return convertView;
        }

        /**
         * Holds the row's view references. The list uses it as the row view's tag and never
         * through a RecyclerView.
         */
        public class SignupItemRowHolder extends RecyclerView.ViewHolder {
            public RelativeLayout row;
            public TextView nameText, timeText, typeText;
            public PatchedTextView neededText;
            public ImageView  deleteIcon, attachmentIcon, reminderIcon;
            public CheckBox selectCheckBox;

            public SignupItemRowHolder(View view) {
                super(view);
                row = view.findViewById(R.id.row_register_signup_item);
                nameText = view.findViewById(R.id.TextView_signup_item_name);
                neededText = view.findViewById(R.id.TextView_volunteer_needed);
                timeText = (PatchedTextView) view.findViewById(R.id.TextView_time);
                typeText = view.findViewById(R.id.TextView_event_name);
                selectCheckBox = view.findViewById(R.id.CheckBox_select_admin_team);
                attachmentIcon = view.findViewById(R.id.ImageView_signup_item_attachment);
                deleteIcon = view.findViewById(R.id.ImageView_delete_signup_item);
                reminderIcon = view.findViewById(R.id.ImageView_remainder);
            }
        }

        /**
         * Holds the header's view references, stored as the header view's tag so the header can be
         * reused.
         */
        private class SectionHeaderHolder {
            View itemView;
            TextView titleText;
            ImageView plusIcon;
            TextView dateText, monthText, yearText;
            RelativeLayout dateContainer;

            public SectionHeaderHolder(View view) {
                itemView = view;
                titleText = view.findViewById(R.id.TextView_title);
                plusIcon = view.findViewById(R.id.ImageView_plus);
                dateText = view.findViewById(R.id.TextView_date_part);
                monthText = view.findViewById(R.id.TextView_month_part);
                yearText = view.findViewById(R.id.TextView_year_part);
                dateContainer = view.findViewById(R.id.RelativeLayout_date_container);
            }
        }
    }

    /**
     * A null item returns to the list. Otherwise the method switches to detail mode and builds
     * rows: the item first, then one row per non-null volunteer. The first call creates the
     * adapter and layout manager; later calls only swap in the rows.
     */
    private void showSignupItemDetails(SignupItem signupItem) {
        Logger.logMessage(TAG, "renderSignupItemDetails()");
        if (signupItem == null) {
            setSignupListVisible(true);
            return;
        }

        setSignupListVisible(false);

        ArrayList<SignupRow> signupRowList = new ArrayList<>();
        // The item row must come first, at index 0, because SignupAdapter gives it view type 0 and
        // the header layout.
        signupRowList.add(new SignupRow(signupItem));
        if (signupItem.volunteers != null) {
            for (Person volunteer : signupItem.volunteers) {
                if (volunteer != null) {
                    signupRowList.add(new SignupRow(volunteer));
                }
            }
        }

        if (detailAdapter == null) {
            detailAdapter = new SignupAdapter(signupRowList);
            layoutManager = new NpaLinearLayoutManager(this);
            detailRecycler.setLayoutManager(layoutManager);
            detailRecycler.setAdapter(detailAdapter);
        } else {
            detailAdapter.updateItems(signupRowList);
        }
    }

    /**
     * Fills the application's notificationItems before starting the message screen. When at least
     * one volunteer qualifies, the list starts with a "volunteers" group of all their account ids,
     * followed by one record per volunteer. With two qualifying volunteers that makes three
     * records. Rows without a person, such as the item row, are skipped.
     */
    final void openSendMessage(String receiverId) {
        Resources resources = currentActivity.getResources();
        ArrayList<PersonRecord> recipients = new ArrayList<>();
        if (detailAdapter != null && detailAdapter.items != null) {
            ArrayList<String> accountIds = new ArrayList<>(3);
            for (SignupRow row : detailAdapter.items) {
                Person volunteer = row.person;
                // Uses the same rule as buildMemberMenuItems: an accountId, not the current user,
                // and either registered or privilege bit 4096.
                if (volunteer != null && !TextUtils.isEmpty(volunteer.accountId) && !row.person.isMemberIsYou()
                        && (row.person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                    accountIds.add(row.person.accountId);
                }
            }
            if (accountIds.size() > 0) {
                recipients.add(new PersonRecord(resources.getString(R.string.volunteers), accountIds));
            }
            for (SignupRow row : detailAdapter.items) {
                Person volunteer = row.person;
                if (volunteer != null && !TextUtils.isEmpty(volunteer.accountId) && !row.person.isMemberIsYou()
                        && (row.person.isRegistered() || Person.hasPrivilege(privilege, 4096))) {
                    // Each recipient is a new Person whose id is the volunteer's accountId,
                    // carrying only the fields copied below.
                    Person recipient = new Person();
                    Person source = row.person;
                    recipient.id = source.accountId;
                    recipient.firstName = source.firstName;
                    recipient.lastName = source.lastName;
                    recipient.thumbnail = source.thumbnail;
                    recipient.bigImage = source.bigImage;
                    recipient.admin = source.admin;
                    recipient.registered = source.registered;
                    recipients.add(new PersonRecord(recipient));
                }
            }
        }
        ((MainApplication) currentActivity.getApplication()).notificationItems = recipients;
        Intent intent = new Intent(currentActivity, SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#RECEIVER_ID ", receiverId);
        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
        startActivity(intent);
    }

    /**
     * Same layout as openSendMessage, except that volunteers qualify by having either phone number
     * and are grouped by memberId. No privilege is checked here; the SMS entry that leads here
     * already required bit 8192.
     */
    final void openSmsMemberSelection(String memberId) {
        Resources resources = currentActivity.getResources();
        ArrayList<PersonRecord> recipients = new ArrayList<>();
        if (detailAdapter != null && detailAdapter.items != null) {
            ArrayList<String> memberIds = new ArrayList<>(3);
            for (SignupRow row : detailAdapter.items) {
                Person volunteer = row.person;
                if (volunteer != null && !volunteer.isMemberIsYou()
                        && (!TextUtils.isEmpty(row.person.phone) || !TextUtils.isEmpty(row.person.secondaryPhone))) {
                    memberIds.add(row.person.memberId);
                }
            }
            if (memberIds.size() > 0) {
                recipients.add(new PersonRecord(resources.getString(R.string.volunteers), memberIds));
            }
            for (SignupRow row : detailAdapter.items) {
                Person volunteer = row.person;
                if (volunteer != null && !volunteer.isMemberIsYou()
                        && (!TextUtils.isEmpty(row.person.phone) || !TextUtils.isEmpty(row.person.secondaryPhone))) {
                    Person recipient = new Person();
                    Person source = row.person;
                    recipient.id = source.accountId;
                    recipient.memberId = source.memberId;
                    recipient.firstName = source.firstName;
                    recipient.lastName = source.lastName;
                    recipient.thumbnail = source.thumbnail;
                    recipient.bigImage = source.bigImage;
                    recipient.admin = source.admin;
                    recipient.registered = source.registered;
                    recipient.phone = source.phone;
                    recipient.secondaryPhone = source.secondaryPhone;
                    recipients.add(new PersonRecord(recipient));
                }
            }
        }
        ((MainApplication) currentActivity.getApplication()).notificationItems = recipients;
        Intent intent = new Intent(currentActivity, SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", memberId);
        startActivity(intent);
    }

    /**
     * Runs the three network requests for the screen. Every request is added to
     * currentActivity.networkCalls and removed in its callback. A callback that finds activity
     * null, meaning the screen paused after the request started, only hides progress and drops the
     * call; it shows no dialog and reloads nothing.
     */
    public class SignupItemController {
        /**
         * Set by attachActivity: the activity in onCreate, onResume and onActivityResult, and null
         * in onPause.
         */
        private Activity activity;

        /**
         * Returns false when either activity reference is missing, or when there is no connection.
         * In the second case it also hides progress, clears the loading flag and shows a network
         * alert.
         */
        private boolean checkNetwork() {
            if (currentActivity == null || activity == null) {
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                currentActivity.hideProgressIndicator();
                currentActivity.loadingSignupItems = false;
                Bundle b = new Bundle(2);
                b.putString(ARG_DIALOG_TITLE,
                        activity.getResources().getString(R.string.network_not_available_title));
                b.putString(ARG_DIALOG_MESSAGE,
                        activity.getResources().getString(R.string.network_not_available_msg));
                currentActivity.showCustomDialog(DLG_ALERT_DEFAULT, b);
                return false;
            }
            return true;
        }

        /**
         * The query map carries scheduleId, signupItemId and notify. Empty values are removed
         * before sending.
         */
        public void deleteSignupItem(HashMap<String, String> queryMap) {
            Logger.logMessage(TAG, "deleteSignupItem()");

            if (activity == null || currentActivity == null) {
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            currentActivity.showProgressIndicator();

            Call<CommonResponse> call = RequestManager.getInstance().getSignupItemService(activity)
                    .deleteSignupItem(UiUtils.removeNullValues(queryMap));
            currentActivity.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override public void onFailure(Call<CommonResponse> apiCall, Throwable throwable) {
                    // Detached path: cleanup only. The activity == null check below then returns
                    // before any dialog is shown.
                    if (currentActivity != null && activity == null) {
                        currentActivity.hideProgressIndicator();
                        currentActivity.networkCalls.remove(apiCall);
                    }
                    if (activity == null) {
                        return;
                    }
                    currentActivity.networkCalls.remove(apiCall);

                    Logger.logMessage(TAG, "deleteSignupItem(): ERROR Case");
                    currentActivity.hideProgressIndicator();
                    // Cancelled calls end silently. Only real failures show the deletion-failed
                    // alert.
                    if (!apiCall.isCanceled()) {
                        Bundle b = new Bundle(2);
                        b.putString(ARG_DIALOG_TITLE, currentActivity.getResources().getString(R.string.app_name));
                        b.putString(ARG_DIALOG_MESSAGE, currentActivity.getResources().getString(R.string.network_error_signup_item_deletion_failed));
                        currentActivity.showCustomDialog(DLG_ALERT_DEFAULT, b);
                    }
                }

                @Override public void onResponse(Call<CommonResponse> apiCall, Response<CommonResponse> response) {
                    if (currentActivity != null && activity == null) {
                        currentActivity.hideProgressIndicator();
                        currentActivity.networkCalls.remove(apiCall);
                    }
                    if (activity == null) {
                        return;
                    }
                    currentActivity.networkCalls.remove(apiCall);

                    Logger.logMessage(TAG, "deleteSignupItem(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse commonResponse = response.body();
                        if (commonResponse != null) {
                            // The body's own status field decides success, separately from the
                            // HTTP result checked above. On 200 the method sets flagT and flagU in
                            // MainApplication, shows a toast and reloads the list.
                            if (commonResponse.status == 200) {
                                Logger.logMessage(TAG, "Signup item deleted");
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                currentActivity.hideProgressIndicator();
                                ToastUtils.showToast(R.string.signup_item_deleted_msg, currentActivity, false);
                                loadSignupItems(null);
                            } else {
                                Logger.logMessage(TAG, "deleteSignupItem(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }
                                currentActivity.hideProgressIndicator();
                            }
                        } else {
                            currentActivity.hideProgressIndicator();
                        }
                    } else {
                        // For a non-successful HTTP response, it tries the server's error message
                        // from the error body first, then falls back to the generic
                        // deletion-failed text.
                        currentActivity.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "deleteSignupItem(): Un-success Case: " + response.message());
                            CommonResponse errorResp = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (errorResp != null && errorResp.error != null) {
                                Logger.logMessage(TAG, "code = " + errorResp.error.code);
                                Logger.logMessage(TAG, "msg = " + errorResp.error.msg);
                                showMessageText(errorResp.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_signup_item_deletion_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "deleteSignupItem(): Un-success Case");
                            showMessageRes(R.string.network_error_signup_item_deletion_failed);
                        }
                    }
                }

            });
        }

        /**
         * This method is responsible to load array of signup item, it will
         * also render list items into list view
         */
        public void loadSignupItems(String targetSignupItemId) {
            // When targetSignupItemId is non-empty and the detail view is showing, the detail view
            // is rebuilt for the matching item after the reload. Every call in this file passes
            // null.
            Logger.logLine(TAG, "loadSignupItemList()");

            // The flag is set before the activity check, so both early returns below must clear it
            // again or later loads would be blocked.
            if (currentActivity.loadingSignupItems) {
                return;
            }

            currentActivity.loadingSignupItems = true;

            if (activity == null) {
                currentActivity.loadingSignupItems = false;
                return;
            }

            if (!checkNetwork()) {
                currentActivity.loadingSignupItems = false;
                return;
            }

            currentActivity.showProgressIndicator();

            Call<TeamSignupItemListResponse> call = RequestManager.getInstance().getSignupItemService(activity)
                    .getTeamSignupItems(currentActivity.teamId);
            currentActivity.networkCalls.add(call);
            call.enqueue(new Callback<TeamSignupItemListResponse>() {

                @Override
                public void onFailure(Call<TeamSignupItemListResponse> apiCall, Throwable throwable) {
                    // Detached path: besides cleanup, the loading flag is cleared so that a later
                    // load after resume is not blocked.
                    if (currentActivity != null && activity == null) {
                        currentActivity.hideProgressIndicator();
                        currentActivity.loadingSignupItems = false;
                        currentActivity.networkCalls.remove(apiCall);
                    }
                    if (activity == null) {
                        return;
                    }
                    currentActivity.networkCalls.remove(apiCall);
                    currentActivity.loadingSignupItems = false;

                    currentActivity.hideProgressIndicator();
                    Logger.logMessage(TAG, "loadSignupItemList(): ERROR Case");
                    if (!apiCall.isCanceled()) {
                        Bundle b = new Bundle(2);
                        b.putString(ARG_DIALOG_TITLE,
                                currentActivity.getResources().getString(R.string.app_name));
                        b.putString(ARG_DIALOG_MESSAGE,
                                currentActivity.getResources().getString(R.string.network_error));
                        currentActivity.showCustomDialog(DLG_ALERT_DEFAULT, b);
                    }
                }

                @Override
                public void onResponse(Call<TeamSignupItemListResponse> apiCall,
                        Response<TeamSignupItemListResponse> response) {
                    if (currentActivity != null && activity == null) {
                        currentActivity.hideProgressIndicator();
                        currentActivity.loadingSignupItems = false;
                        currentActivity.networkCalls.remove(apiCall);
                    }
                    if (activity == null) {
                        return;
                    }
                    currentActivity.networkCalls.remove(apiCall);
                    currentActivity.loadingSignupItems = false;

                    Logger.logMessage(TAG, "loadSignupItemList()(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        TeamSignupItemListResponse slResp = response.body();
                        if (slResp != null) {
                            if (slResp.status == 200) {
                                Logger.logMessage(TAG, "Signup item list loaded");

                                currentActivity.hideProgressIndicator();
                                // Marks the first load done and rebuilds the menu so the add item
                                // can appear.
                                itemsLoaded = true;
                                refreshOptionsMenu();

                                hasEvents = slResp.hasEvents;
                                ArrayList<SignupItemEntry> signupItemList = new ArrayList<>();
                                // Pending ticks are discarded on every successful load. A refresh,
                                // delete or save therefore drops any unsaved checkbox changes.
                                tempSignupItems.clear();

                                // One header section per date, holding that date's signup items
                                ArrayList<SignupItemWithDate> daySignupItemList = slResp.signupItemsByDate;
                                if (daySignupItemList != null && !daySignupItemList.isEmpty()) {
                                    currentActivity.findViewById(R.id.TextView_empty_msg)
                                            .setVisibility(View.GONE);
                                    currentActivity.findViewById(R.id.TextView_title_sign_up)
                                            .setVisibility(View.VISIBLE);
                                    currentActivity.signupListView.setVisibility(View.VISIBLE);

                                    // itemPosition counts the non-null day groups and becomes the
                                    // header id of their entries. For days [A with 2 items, null,
                                    // B with 1 item], the entries get ids 0, 0 and 1. A day with
                                    // no items still uses up an index.
                                    int itemPosition = 0;
                                    for (SignupItemWithDate signupItemObj : slResp.signupItemsByDate) {
                                        if (signupItemObj == null) {
                                            continue;
                                        }

                                        Resources resources = currentActivity.getResources();
                                        int datePosition = itemPosition;
                                        boolean past, today, future;
                                        String daySection;

                                        // The server's yyyy-MM-dd date is split into the month
                                        // abbreviation, day and year shown in the header.
                                        String month = DateHelper
                                                .formatDate(signupItemObj.date, "yyyy-MM-dd", "MMM");
                                        String date = DateHelper
                                                .formatDate(signupItemObj.date, "yyyy-MM-dd", "dd");
                                        String year = DateHelper
                                                .formatDate(signupItemObj.date, "yyyy-MM-dd", "yyyy");

                                        // Relation codes map as follows: 0 is today, 1 is
                                        // yesterday, 2 is past and labelled with the weekday, 3 is
                                        // tomorrow, and -1 is future with no label. Any other
                                        // value counts as future and is labelled with the weekday.
                                        int relativeDay = DateHelper.getDayRelation(
                                                signupItemObj.date, "yyyy-MM-dd", currentActivity);
                                        if (relativeDay == -1) {
                                            past = false;
                                            future = true;
                                            today = false;
                                            daySection = null;
                                        } else if (relativeDay == 2) {
                                            past = true;
                                            future = false;
                                            today = false;
                                            daySection = DateHelper
                                                    .formatDate(signupItemObj.date, "yyyy-MM-dd", "EEEE");
                                        } else if (relativeDay == 1) {
                                            past = true;
                                            future = false;
                                            today = false;
                                            daySection = resources.getString(R.string.yesterday);
                                        } else if (relativeDay == 0) {
                                            past = false;
                                            future = false;
                                            today = true;
                                            daySection = resources.getString(R.string.today);
                                        } else if (relativeDay == 3) {
                                            past = false;
                                            future = true;
                                            today = false;
                                            daySection = resources.getString(R.string.tomorrow);
                                        } else {
                                            past = false;
                                            future = true;
                                            today = false;
                                            daySection = DateHelper
                                                    .formatDate(signupItemObj.date, "yyyy-MM-dd", "EEEE");
                                        }

                                        if (signupItemObj.signupItems != null) {
                                            for (SignupItem signupItem : signupItemObj.signupItems) {
                                                if (signupItem != null) {
                                                    // currentActivity.new ties the entry and section to
                                                    // the current activity instance.
                                                    signupItemList.add(currentActivity.new SignupItemEntry(
                                                                    datePosition, signupItem,
                                                                    currentActivity.new DateSection(
                                                                            date, month, year,
                                                                            daySection, past,
                                                                            future, today)));
                                                }
                                            }
                                        }
                                        itemPosition++;
                                    }

                                    // The target item is looked up only while the detail view is
                                    // showing; in list mode the reload just refreshes the list.
                                    if (!TextUtils.isEmpty(targetSignupItemId)
                                            && !currentActivity.showingSignupList) {
                                        if (slResp.signupItemsByDate != null) {
                                            for (SignupItemWithDate list : slResp.signupItemsByDate) {
                                                for (SignupItem signupItem : list.signupItems) {
                                                    if (signupItem != null && signupItem.signupItemId != null && signupItem.signupItemId
                                                            .equals(targetSignupItemId)) {
                                                        showSignupItemDetails(signupItem);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // If no signup item available then set textview component visible which contain a msg as no signup item ...
                                    currentActivity.findViewById(R.id.TextView_title_sign_up)
                                            .setVisibility(View.GONE);
                                    currentActivity.signupListView.setVisibility(View.GONE);
                                    currentActivity.setSignupListVisible(true);
                                    currentActivity.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);

                                    if (Person.hasPrivilege(privilege, 1024)) {
                                        ((TextView) currentActivity
                                                .findViewById(R.id.TextView_empty_msg)).setText(
                                                (slResp.hasEvents ?
                                                        getResources().getString(
                                                                R.string.no_signup_item_for_team)
                                                                + "\n\n" + getResources().getString(
                                                                R.string.add_signup_by_click_on_plus_button) :
                                                        getResources().getString(
                                                                R.string.no_signup_item_no_event_for_team)));
                                    } else {
                                        ((TextView) currentActivity
                                                .findViewById(R.id.TextView_empty_msg)).setText(
                                                R.string.no_signup_item_for_team);
                                    }
                                }
                                // The menu is rebuilt again here because onCreateOptionsMenu
                                // depends on which views are visible, and these were just changed.
                                currentActivity.refreshOptionsMenu();
                                // The first successful load creates the adapter; later loads swap
                                // in the new entries and notify.
                                if (currentActivity.listAdapter != null) {
                                    currentActivity.listAdapter.setItems(signupItemList);
                                    currentActivity.listAdapter.notifyDataSetChanged();
                                } else {
                                    currentActivity.listAdapter = new SignupItemAdapter(
                                            currentActivity, signupItemList);
                                    currentActivity.signupListView.setAdapter(listAdapter);
                                }
                            } else {
                                Logger.logMessage(TAG, "loadSignupItemList(): Success Case: error case");
                                if (slResp.error != null) {
                                    Logger.logMessage(TAG, "code = " + slResp.error.code);
                                    Logger.logMessage(TAG, "msg = " + slResp.error.msg);
                                    showMessageText(slResp.error.msg);
                                }
                                currentActivity.hideProgressIndicator();
                            }
                        } else {
                            currentActivity.hideProgressIndicator();
                        }
                    } else {
                        currentActivity.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG,
                                    "loadSignupItemList(): Un-success Case: " + response.message());
                            CommonResponse errorResp = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (errorResp != null && errorResp.error != null) {
                                Logger.logMessage(TAG, "code = " + errorResp.error.code);
                                Logger.logMessage(TAG, "msg = " + errorResp.error.msg);
                                showMessageText(errorResp.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "loadSignupItemList(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }

            });
        }

        /**
         * This method will have ability to save multiple registration information at a time
         */
        public void submitRegistrations() {
            // Sends every pending tick in one request, with one TeamSignupItem per schedule.
            // Schedule S with registered [a, b] and unregistered [c] becomes ("S", "a,b", "c").
            // The network check runs before the empty check, so tapping save offline with nothing
            // pending still shows the network alert.
            Logger.logLine(TAG, "registeredToSignupItems()");

            if (activity == null) {
                return;
            }

            if (!checkNetwork()) {
                return;
            }

            TeamSignupItemChangeList signupItemList = new TeamSignupItemChangeList();
            signupItemList.data = new ArrayList<>();

            // Nothing pending means no request and no progress indicator.
            if (tempSignupItems.isEmpty()) {
                return;
            }

            for (TempSignupItem signupItem : tempSignupItems) {
                // Entries with no schedule id are left out. If none remain, nothing is sent.
                if (signupItem == null || signupItem.scheduleId == null) {
                    continue;
                }

                signupItemList.data.add(new TeamSignupItem(signupItem.scheduleId,
                        TextUtils.join(",", signupItem.registeredIds.toArray()),
                        TextUtils.join(",", signupItem.unregisteredIds.toArray())));
            }

            if (signupItemList.data.isEmpty()) {
                return;
            }

            currentActivity.showProgressIndicator();

            Call<CommonResponse> call = RequestManager.getInstance().getSignupItemService(activity)
                    .registerToSignupItems(signupItemList);
            currentActivity.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override public void onFailure(Call<CommonResponse> apiCall, Throwable throwable) {
                    // Both callbacks reset the signup service first, even on the detached path.
                    RequestManager.getInstance().resetSignupItemService();

                    if (currentActivity != null && activity == null) {
                        currentActivity.hideProgressIndicator();
                        currentActivity.networkCalls.remove(apiCall);
                    }
                    if (activity == null) {
                        return;
                    }

                    currentActivity.networkCalls.remove(apiCall);

                    currentActivity.hideProgressIndicator();
                    Logger.logMessage(TAG, "registeredToSignupItems(): ERROR Case");
                    if (!apiCall.isCanceled()) {
                        Bundle b = new Bundle(2);
                        b.putString(ARG_DIALOG_TITLE,
                                currentActivity.getResources().getString(R.string.app_name));
                        b.putString(ARG_DIALOG_MESSAGE,
                                currentActivity.getResources().getString(R.string.network_error_signup_request_fails));
                        currentActivity.showCustomDialog(DLG_ALERT_DEFAULT, b);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> apiCall, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetSignupItemService();

                    if (currentActivity != null && activity == null) {
                        currentActivity.hideProgressIndicator();
                        currentActivity.networkCalls.remove(apiCall);
                    }
                    if (activity == null) {
                        return;
                    }
                    currentActivity.networkCalls.remove(apiCall);

                    Logger.logMessage(TAG, "registeredToSignupItems(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse resp = response.body();
                        if (resp != null) {
                            // On 200 the method logs the analytics event, sets both application
                            // flags, shows a completion alert and reloads. The reload also clears
                            // the pending ticks just sent.
                            if (resp.status == 200) {
                                Logger.logMessage(TAG, "registeredToSignupItems(): Success Case : 200");
                                AnalyticsEvents.logRegisteredToSignup(currentActivity);
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                currentActivity.hideProgressIndicator();
                                Bundle b = new Bundle(2);
                                b.putString(ARG_DIALOG_TITLE, currentActivity.getResources().getString(R.string.app_name));
                                b.putString(ARG_DIALOG_MESSAGE, getResources().getString(R.string.signup_action_completed));
                                currentActivity.showCustomDialog(DLG_ALERT_DEFAULT, b);

                                loadSignupItems(null);
                            } else {
                                Logger.logMessage(TAG, "registeredToSignupItems(): Success Case: error case");
                                if (resp.error != null) {
                                    Logger.logMessage(TAG, "code = " + resp.error.code);
                                    Logger.logMessage(TAG, "msg = " + resp.error.msg);
                                    showMessageText(resp.error.msg);
                                }
                                currentActivity.hideProgressIndicator();
                            }
                        } else {
                            currentActivity.hideProgressIndicator();
                        }
                    } else {
                        currentActivity.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(TAG, "registeredToSignupItems(): Un-success Case: " + response.message());
                            CommonResponse errorResp = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResp != null && errorResp.error != null) {
                                Logger.logMessage(TAG, "code = " + errorResp.error.code);
                                Logger.logMessage(TAG, "msg = " + errorResp.error.msg);
                                showMessageText(errorResp.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_signup_request_fails);
                            }
                        } else {
                            Logger.logMessage(TAG, "registeredToSignupItems(): Un-success Case");
                            showMessageRes(R.string.network_error_signup_request_fails);
                        }
                    }
                }

            });

        }

        /**
         * Called with null in onPause. The callbacks then take the detached path until onResume
         * attaches the activity again.
         */
        public void attachActivity(Activity activity) {
            this.activity = activity;
        }
    }

    /**
     * One row of the sticky list. position is the index of the entry's day and serves as its
     * header id, not its row index.
     */
    class SignupItemEntry {
        int position;
        SignupItem signupItem;
        DateSection section;

        SignupItemEntry(int position, SignupItem signupItem, DateSection section) {
            this.position = position;
            this.signupItem = signupItem;
            this.section = section;
        }
    }

    /**
     * Header data for one day. The adapter colors the header with the future and today flags; a
     * section with neither flag set is drawn gray.
     */
    public class DateSection {
        public String day, month, year, label;
        public boolean future, today;

        public DateSection(String day, String month, String year, String label, boolean past,
                boolean future, boolean today) {
            this.day = day;
            this.month = month;
            this.year = year;
            this.label = label;
            this.future = future;
            this.today = today;
        }
    }

    /**
     * One row of the detail list. Each constructor sets exactly one field, and getItemViewType
     * chooses the layout by whether signupItem is set.
     */
    public class SignupRow {
        public Person person;
        public SignupItem signupItem;

        public SignupRow(Person person) {
            this.person = person;
        }

        public SignupRow(SignupItem signupItem) {
            this.signupItem = signupItem;
        }
    }

    /**
     * Pending changes for one schedule: ids to register and ids to unregister.
     */
    class TempSignupItem {
        public ArrayList<String> unregisteredIds = new ArrayList<String>(), registeredIds = new ArrayList<String>();
        public String scheduleId;

        /**
         * Empty ids are not added, so each constructor call creates at most one entry in each
         * list.
         */
        public TempSignupItem(String scheduleId, String registerdSignupId, String unRegisteredSignupId) {
            this.scheduleId = scheduleId;
            if (!TextUtils.isEmpty(registerdSignupId)) {
                registeredIds.add(registerdSignupId);
            }
            if (!TextUtils.isEmpty(unRegisteredSignupId)) {
                unregisteredIds.add(unRegisteredSignupId);
            }
        }

        /**
         * Moves an id from the unregistered list to the registered list. For example,
         * register("a") and then unregister("a") leaves registered [] and unregistered [a].
         */
        public void register(String registerdSignupId) {
            unregisteredIds.remove(registerdSignupId);
            registeredIds.add(registerdSignupId);
        }

        /**
         * The mirror of register. ArrayList.remove drops only the first occurrence of the id.
         */
        public void unregister(String unregisterdSignupId) {
            unregisteredIds.add(unregisterdSignupId);
            registeredIds.remove(unregisterdSignupId);
        }
    }

    /**
     * The pending ticks for all schedules, found by linear search on schedule id. Null entries and
     * entries with a null schedule id are skipped, and the first match wins.
     */
    class ArrayTempTeamSignupItem extends ArrayList<TempSignupItem> {

        /**
         * Updates the entry of the matching schedule, or appends a new entry holding just this id
         * when there is none.
         */
        public void markRegistered(String scheduleId, String signupId) {
            boolean found = false;
            for (TempSignupItem item : this) {
                if (item == null) {
                    continue;
                }

                if (item.scheduleId != null && item.scheduleId.equals(scheduleId)) {
                    item.register(signupId);
                    found = true;
                    break;
                }
            }
            if (!found) {
                add(new TempSignupItem(scheduleId, signupId, null));
            }
        }

        /**
         * Returns false when the schedule has no entry, so the checkbox falls back to the server's
         * volunteer flag.
         */
        public boolean isRegistered(String scheduleId, String signupId) {
            for (TempSignupItem item : this) {
                if (item == null) {
                    continue;
                }

                if (item.scheduleId != null && item.scheduleId.equals(scheduleId)) {
                    return item.registeredIds.contains(signupId);
                }
            }
            return false;
        }

        public boolean isUnregistered(String scheduleId, String signupId) {
            for (TempSignupItem item : this) {
                if (item == null) {
                    continue;
                }

                if (item.scheduleId != null && item.scheduleId.equals(scheduleId)) {
                    return item.unregisteredIds.contains(signupId);
                }
            }
            return false;
        }

        /**
         * Same search as markRegistered, but records an unregister.
         */
        public void markUnregistered(String scheduleId, String signupId) {
            boolean found = false;
            for (TempSignupItem item : this) {
                if (item == null) {
                    continue;
                }

                if (item.scheduleId != null && item.scheduleId.equals(scheduleId)) {
                    found = true;
                    item.unregister(signupId);
                    break;
                }
            }
            if (!found) {
                add(new TempSignupItem(scheduleId, null, signupId));
            }
        }
    }

    /**
     * Records the mode, then animates only when the incoming view is currently gone, so repeated
     * calls do not animate again. Switching to detail scrolls to the top once a layout manager
     * exists. The menu is rebuilt in both directions.
     */
    private void setSignupListVisible(boolean visible) {
        Logger.logLine(TAG, "setSignupItemsScreenVisible()");

        showingSignupList = visible;

        if (visible) {
            if (listContainer.getVisibility() == View.GONE) {
                UiUtils.animateViewSwap(this,
                        /* Swap this out */detailRecycler, R.anim.translate_slide_right_out,
                        /* With this */listContainer, R.anim.translate_slide_left_in);
                getSupportActionBar().setTitle(R.string.member_signup);
            }
        } else {
            if (detailRecycler.getVisibility() == View.GONE) {
                UiUtils.animateViewSwap(this,
                        /* Swap this out */listContainer, R.anim.translate_slide_left_out,
                        /* With this */detailRecycler, R.anim.translate_slide_right_in);

                getSupportActionBar().setTitle(R.string.signup_item);
            }

            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        }

        refreshOptionsMenu();
    }

    /**
     * Bundles without a title and message are logged and ignored. Deleting takes two steps: the
     * confirm dialog opens the notify dialog, whose Yes and No both delete, sending notify as
     * "true" or "false". Register Yes records the tick and refreshes the list; reminder Yes opens
     * the reminder screen with the stored fields.
     */
    private void showCustomDialog(int dialogId, final Bundle args) {
        if (args == null || !args.containsKey(ARG_DIALOG_TITLE) || !args.containsKey(ARG_DIALOG_MESSAGE)) {
            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first press of the search key is consumed so it cannot act behind the
                // dialog. Every other key is passed on.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        builder.setTitle(args.getString(ARG_DIALOG_TITLE));
        builder.setMessage(args.getString(ARG_DIALOG_MESSAGE));

        switch (dialogId) {
            case DLG_ALERT_DEFAULT:
                // Alert default dialog
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        TeamSignupItemListActivity.this.dialog.dismiss();
                    }
                });
                break;
            case DLG_DELETE_SIGN_UP_ITEM:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        TeamSignupItemListActivity.this.dialog.dismiss();
                        Bundle b = new Bundle(3);
                        b.putString(ARG_DIALOG_TITLE,
                                currentActivity.getResources().getString(R.string.app_name));
                        b.putString(ARG_DIALOG_MESSAGE, currentActivity.getResources()
                                .getString(R.string.notify_signup_item_update_to_members));
                        b.putString(ARG_DIALOG_SIGNUP_ID,
                                args.getString(ARG_DIALOG_SIGNUP_ID));
                        b.putString(ARG_DIALOG_SCHEDULE_ID,
                                args.getString(ARG_DIALOG_SCHEDULE_ID));
                        currentActivity.showCustomDialog(DLG_MEMBER_IS_AWAY, b);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        TeamSignupItemListActivity.this.dialog.dismiss();
                    }
                });
                break;
            case DLG_MEMBER_IS_AWAY:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        TeamSignupItemListActivity.this.dialog.dismiss();
                        // Deletion needs a schedule id. Without one, both buttons just close the
                        // dialog.
                        if (!TextUtils
                                .isEmpty(args.getString(ARG_DIALOG_SCHEDULE_ID))) {
                            HashMap<String, String> queryMap = new HashMap<>();
                            queryMap.put("scheduleId",
                                    args.getString(ARG_DIALOG_SCHEDULE_ID));
                            queryMap.put("signupItemId", args.getString(ARG_DIALOG_SIGNUP_ID));
                            queryMap.put("notify", "true");
                            getSignupController().deleteSignupItem(UiUtils.removeNullValues(queryMap));
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        TeamSignupItemListActivity.this.dialog.dismiss();
                        if (!TextUtils
                                .isEmpty(args.getString(ARG_DIALOG_SCHEDULE_ID))) {
                            HashMap<String, String> queryMap = new HashMap<>();
                            queryMap.put("scheduleId",
                                    args.getString(ARG_DIALOG_SCHEDULE_ID));
                            queryMap.put("signupItemId", args.getString(ARG_DIALOG_SIGNUP_ID));
                            queryMap.put("notify", "false");
                            getSignupController().deleteSignupItem(UiUtils.removeNullValues(queryMap));
                        }
                    }
                });
                break;
            case DLG_REGISTER_TO_SIGNUP:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        // markRegistered is followed by notifyDataSetChanged so the row that was
                        // unchecked before the dialog becomes checked through isRegistered.
                        tempSignupItems.markRegistered(args.getString(ARG_DIALOG_SCHEDULE_ID),
                                args.getString(ARG_DIALOG_SIGNUP_ID));
                        listAdapter.notifyDataSetChanged();
                        TeamSignupItemListActivity.this.dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        TeamSignupItemListActivity.this.dialog.dismiss();
                    }
                });
                break;
            case DLG_REMAINDER_FOR_SIGN_UP_ITEM:
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        TeamSignupItemListActivity.this.dialog.dismiss();
                        Intent intent = new Intent(currentActivity,
                                SignupItemReminderActivity.class);
                        intent.putExtra("SignupItemReminderActivity#SCHEDULE_ID",
                                reminderScheduleId);
                        intent.putExtra("SignupItemReminderActivity#DEFAULT_MESSAGE",
                                reminderMessage);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        TeamSignupItemListActivity.this.dialog.dismiss();
                    }
                });
                break;
            default:
                break;
        }

        // The dialog being replaced is dismissed first, so the dialog field always refers to the
        // one on screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Android calls onActivityResult before onResume, and onResume then attaches this instance to
     * the controller. RESULT_OK from either the add or the edit screen reloads the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");
        getSignupController().attachActivity(currentActivity);
        // Makes this instance the target of the listeners and controller callbacks again.
        currentActivity = this;

        if (this == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if ((REQUEST_CODE_ADD_ITEM == requestCode || REQUEST_CODE_EDIT_ITEM == requestCode)
                && RESULT_OK == resultCode) {
            Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_ADD_ITEM");
            getSignupController().loadSignupItems(null);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order matters. The static reference and an attached controller must exist, and teamId
     * and the views must be set, before loadSignupItems runs; otherwise the load returns early or
     * the response has nothing to update.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage(TAG, "onCreate()");
        setContentView(R.layout.activity_team_signup_item_list);

        currentActivity = this;
        signupController = new SignupItemController();
        getSignupController().attachActivity(this);

        // A fresh start reads teamId and privilege from the intent. A recreated activity reads
        // them from onSaveInstanceState instead.
        if (savedInstanceState == null) {
            // Retrieving team id and privilege from intent bundle
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                teamId = intent.getExtras().getString(KEY_TEAM_ID);
                privilege = intent.getExtras().getInt(KEY_PRIVILEGE, 0);
            }
        } else {
            teamId = savedInstanceState.getString(KEY_TEAM_ID);
            privilege = savedInstanceState.getInt(KEY_PRIVILEGE);
        }

        bindViews();
        getSignupController().attachActivity(this);
        getSignupController().loadSignupItems(null);

        AdView adView = findViewById(R.id.ad_view);
        this.loadBannerAd(adView);
    }

    /**
     * Rebuilt from scratch on every refreshOptionsMenu. Detail mode inflates nothing, so its menu
     * is empty. With the list showing, save and add depend on rows, on itemsLoaded and on bit
     * 1024. With the empty message showing, only add and refresh can appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");

        // reset the menu
        menu.clear();

        if (showingSignupList) {
            getSupportActionBar().setTitle(R.string.member_signup);
        } else {
            getSupportActionBar().setTitle(R.string.signup_item);
        }

        if (showingSignupList) {
            if (signupListView.isShown()) {
                getMenuInflater().inflate(R.menu.register_signup_item_menu, menu);

                if (listAdapter != null && listAdapter.getCount() > 0) {
                    menu.findItem(R.id.menu_save_register_signup_items).setVisible(true);
                    // The save item uses a custom action view, so its click is forwarded through
                    // performIdentifierAction to reach onOptionsItemSelected.
                    View topMenuView = MenuItemCompat
                            .getActionView(menu.findItem(R.id.menu_save_register_signup_items));
                    TextView titleTxtView = topMenuView
                            .findViewById(R.id.TextView_menu_title);
                    titleTxtView.setText(getString(R.string.save));
                    topMenuView.findViewById(R.id.View_line).setVisibility(View.GONE);
                    topMenuView.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            menu.performIdentifierAction(R.id.menu_save_register_signup_items, 0);
                        }
                    });
                    if (itemsLoaded && Person.hasPrivilege(privilege, 1024)) {
                        menu.findItem(R.id.menu_add_item).setVisible(true);
                    }
                } else if (itemsLoaded && Person.hasPrivilege(privilege, 1024)) {
                    menu.findItem(R.id.menu_add_item).setVisible(true);
                }

                menu.findItem(R.id.menu_refresh_item).setVisible(true);
            } else if (currentActivity.findViewById(R.id.TextView_empty_msg).isShown()) {
                getMenuInflater().inflate(R.menu.register_signup_item_menu, menu);

                if (itemsLoaded && Person.hasPrivilege(privilege, 1024)) {
                    menu.findItem(R.id.menu_add_item).setVisible(true);
                }

                menu.findItem(R.id.menu_refresh_item).setVisible(true);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The static reference is cleared only if it still points to this instance, so a newer
     * instance keeps it.
     */
    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");
        RequestManager.getInstance().resetSignupItemService();
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Only the first back press counts; repeats fall through to the default handling. Back returns
     * from detail to the list, and from the list finishes with RESULT_CANCELED.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine(TAG, "onKeyDown()");
        int keycode = keyCode;
        if (keycode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!showingSignupList) {
                setSignupListVisible(true);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refresh reloads the list, and home behaves like back. Add is blocked with an alert when the
     * team has no events. Save sends the pending ticks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case R.id.menu_refresh_item:
                getSignupController().loadSignupItems(null);
                break;
            case android.R.id.home:
                if (!showingSignupList) {
                    setSignupListVisible(true);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case R.id.menu_add_item:
                if (!hasEvents) {
                    Bundle b = new Bundle(3);
                    b.putString(ARG_DIALOG_TITLE,
                            currentActivity.getResources().getString(R.string.app_name));
                    b.putString(ARG_DIALOG_MESSAGE, currentActivity.getResources()
                            .getString(R.string.no_event_created));
                    currentActivity.showCustomDialog(DLG_ALERT_DEFAULT, b);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(currentActivity,
                            CreateSignupItemForTeamFlowActivity.class);
                    intent.putExtra("CreateSignupItemForTeamFlowActivity#TEAM_ID", teamId);
                    intent.putExtra("CreateSignupItemForTeamFlowActivity#INT_EXTRA_PRIVILEGE", privilege);
                    startActivityForResult(intent, REQUEST_CODE_ADD_ITEM);
                }
                break;
            case R.id.menu_save_register_signup_items:
                getSignupController().submitRegistrations();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaching first makes responses that arrive while paused skip their dialogs. paused also
     * stops FileLoaderTask from opening a file.
     */
    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");

        // detach activity
        getSignupController().attachActivity(null);

        if (dialog != null) {
            dialog.dismiss();
        }

        paused = true;
        super.onPause();
    }

    /**
     * Reattaches the controller. A response dropped while the screen was paused is not replayed;
     * refresh loads the data again.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.logMessage(TAG, "onResume()");
        paused = false;
        getSignupController().attachActivity(this);
    }

    /**
     * Saves only teamId and privilege. The list itself is loaded again in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_TEAM_ID, teamId);
        outState.putInt(KEY_PRIVILEGE, privilege);
        super.onSaveInstanceState(outState);
    }

    /**
     * Downloads a notes file by its storage id on a background thread, writes it to the local path
     * given as the second argument, then passes the outcome to FileSystemHelper.openDownloadedFile
     * together with the file type. It returns false on any missing input, unsuccessful response,
     * empty body, copy failure or IOException.
     */
    class FileLoaderTask extends AsyncTask<String, Void, Boolean> {

        private String expectedHash;
        private boolean running;
        /**
         * Boxed byte, replaced by the code passed to the constructor.
         */
        private Byte fileType = -1;

        FileLoaderTask(byte fileTypeCode) {
            fileType = fileTypeCode;
        }

        /**
         * Runs off the main thread, so the Retrofit call is executed synchronously. uri[0] is the
         * storage id; uri[1] is the local path, kept in expectedHash.
         */
        @Override protected Boolean doInBackground(String... uri) {
            if (currentActivity == null) {
                Logger.logLine(TAG,
                        "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
                return false;
            }
            String storageId = uri[0];
            expectedHash = uri[1];

            if (TextUtils.isEmpty(expectedHash) || TextUtils.isEmpty(storageId)) {
                return false;
            }
            try {
                Response<ResponseBody> response = RequestManager.getInstance()
                        .getFileService(currentActivity).downloadFile(storageId).execute();
                if (!response.isSuccessful()) {
                    Logger.recordMessage(TAG, "FileLoaderAsyncTask : RetrofitError");
                    return false;
                }
                if (response.body() != null) {
                    if (FileSystemHelper.copyStreamToFile(response.body().byteStream(),
                            expectedHash)) {
                        return true;
                    }
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
            return false;
        }

        /**
         * While the screen is paused, it returns before hiding progress or opening the file.
         */
        @Override protected void onPostExecute(Boolean success) {
            running = false;
            if (paused) {
                return;
            }

            hideProgressIndicator();

            FileSystemHelper.openDownloadedFile(success, expectedHash, fileType, currentActivity);
        }

        /**
         * Shows progress only when an activity exists and this task is not already marked running.
         */
        @Override protected void onPreExecute() {
            if (currentActivity != null && !running) {
                running = true;
                currentActivity.showProgressIndicator();
                super.onPreExecute();
            } else {
                Logger.logLine(TAG,
                        "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
            }
        }
    }

    /**
     * Adapter for the detail list. Row 0 is the item header, and the remaining rows are
     * volunteers, as built in showSignupItemDetails.
     */
    class SignupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Enclosing activity, used by the row listeners
        final TeamSignupItemListActivity owner = TeamSignupItemListActivity.this;

        public ArrayList<SignupRow> items;

        SignupAdapter(ArrayList<SignupRow> items) {
            this.items = items;
        }

        /**
         * Replaces the rows and redraws everything. Partial change notifications are not used.
         */
        public void updateItems(ArrayList<SignupRow> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        // Type 0 is the signup item header row, type 1 a volunteer row
        @Override public int getItemViewType(int position) {
            if (items.get(position).signupItem != null) {
                return 0;
            }
            return 1;
        }

        /**
         * The item header shows open slots and the signed-up count, which is count minus
         * openCount. With count "5" and openCount 2, the header shows 2 open slots and 3 signed
         * up. Volunteer rows show an avatar or initials and open a member menu when it has
         * entries.
         */
        @SuppressLint("NewApi")
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holderIn, int position) {
            final SignupRow row = items.get(position);
            if (row == null) {
                return;
            }
            if (holderIn instanceof SignupItemDetailHolder) {
                final SignupItemDetailHolder holder = (SignupItemDetailHolder) holderIn;
                final SignupItem signupItem = row.signupItem;
                if (signupItem == null) {
                    return;
                }

                holder.nameText.setText(signupItem.name);
                holder.volunteerCountText.setText("" + signupItem.openCount);
                holder.neededLabel.setText(
                        signupItem.openCount <= 1 ? getResources().getString(R.string.open_slot) :
                                getResources().getString(R.string.open_slots));

                int maxVolunteers = !TextUtils.isEmpty(signupItem.count) ? Integer.parseInt(signupItem.count) : 0;
                holder.signedUpCountText.setText("" + (maxVolunteers - signupItem.openCount));

                // The time is in minutes since midnight, and the raw text is shown when parsing
                // fails. "75" gives hour 1 and minute 15.
                if (!TextUtils.isEmpty(signupItem.time)) {
                    holder.timeLabel.setVisibility(View.VISIBLE);
                    holder.timeText.setVisibility(View.VISIBLE);
                    try {
                        int minutes = Integer.parseInt(signupItem.time);
                        int hour = minutes / 60;
                        int min = minutes % 60;
                        holder.timeText.setText(UiUtils.formatTime12Hour(hour, min, true));
                    } catch (NumberFormatException ignored) {
                        holder.timeText.setText(signupItem.time);
                    }
                } else {
                    holder.timeLabel.setVisibility(View.GONE);
                    holder.timeText.setVisibility(View.GONE);
                }

                // The end time follows the same rule as the start time, and its label and value
                // are hidden together when endTime is empty.
                if (!TextUtils.isEmpty(signupItem.endTime)) {
                    holder.endTimeLabel.setVisibility(View.VISIBLE);
                    holder.endTimeText.setVisibility(View.VISIBLE);
                    try {
                        int minutes = Integer.parseInt(signupItem.endTime);
                        int hour = minutes / 60;
                        int min = minutes % 60;
                        holder.endTimeText.setText(UiUtils.formatTime12Hour(hour, min, true));
                    } catch (NumberFormatException ignored) {
                        holder.endTimeText.setText(signupItem.endTime);
                    }
                } else {
                    holder.endTimeLabel.setVisibility(View.GONE);
                    holder.endTimeText.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(signupItem.notes)) {
                    holder.notesContainer.setVisibility(View.VISIBLE);
                    holder.notesText.setText(signupItem.notes);
                    // Linkify turns any web addresses, emails, phone numbers and map addresses in
                    // the notes into links.
                    Linkify.addLinks(holder.notesText, Linkify.ALL);
                } else {
                    holder.notesContainer.setVisibility(View.GONE);
                }

                if (signupItem.volunteers != null && !signupItem.volunteers.isEmpty()) {
                    holder.volunteersTitle.setVisibility(View.VISIBLE);
                } else {
                    holder.volunteersTitle.setVisibility(View.GONE);
                }

                // The assign button in this layout is always hidden on this screen.
                holder.assignButton.setVisibility(View.GONE);

                if (TextUtils.isEmpty(signupItem.notesUrl)) {
                    holder.attachmentImage.setVisibility(View.GONE);
                    holder.attachmentLabel.setVisibility(View.GONE);
                } else {
                    holder.attachmentImage.setVisibility(View.VISIBLE);
                    holder.attachmentLabel.setVisibility(View.VISIBLE);
                    // The file type code picks between showing the attachment inline, handled just
                    // below, and downloading it on tap.
                    byte fileType = FileSystemHelper.getFileTypeCode(signupItem.notesUrl);
                    // File type code 8 is an image, shown inline
                    if (8 == fileType) {
                        // false tells the image loader not to measure the view's real size.
                        ImageViewAware imageAware = new ImageViewAware(holder.attachmentImage, false);
                        getImageLoader().displayImage(signupItem.notesUrl,
                                imageAware, getDisplayOptions(false), new ImageFailListener(
                                currentActivity, imageAware) {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Skips views that are detached or have no context, and skips a
                                // null bitmap.
                                if (view == null || view.getContext() == null || loadedImage == null) {
                                    return;
                                }
                                holder.attachmentImage.setImageBitmap(loadedImage);
                            }
                        });
                        holder.attachmentImage
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override public void onClick(View v) {
                                        UiUtils.showFullImageScreen(currentActivity,
                                                signupItem.notesUrl);
                                    }
                                });
                    } else {
                        // Cancels any image request still pending on this recycled view before
                        // setting the download click and calling loadImage with the notes URL.
                        getImageLoader().cancelDisplayTask(holder.attachmentImage);
                        holder.attachmentImage
                                .setOnClickListener(new NotesStorageClickListener(row, fileType));
                        loadImage(TeamSignupItemListActivity.this,
                                holder.attachmentImage, getImageLoader(),
                                null, getDisplayOptions(false), signupItem.notesUrl, false);
                    }
                }
            } else if (holderIn instanceof MemberViewHolder) {
                final MemberViewHolder holder = (MemberViewHolder) holderIn;

                final Person member = row.person;
                if (member != null) {
                    holder.nameText.setText(member
                            .getFullNameWithYouIndicator(getResources().getString(R.string.you)));

                    ImageViewAware imageAware = new ImageViewAware(holder.avatarImage, false);
                    final ProgressBar progress = holder.progress;

                    holder.initialsText.setVisibility(View.GONE);

                    // For a member without an image, any pending load on the recycled view is
                    // cancelled first, so it cannot overwrite the initials drawable. The drawable
                    // is 64dp square, with a color taken from the member's names.
                    if (row.person.noImage) {
                        // No picture: show the member's initials on a colored drawable
                        getImageLoader().cancelDisplayTask(holder.avatarImage);
                        holder.initialsText.setVisibility(View.VISIBLE);
                        holder.initialsText.setText(row.person.getInitialNameLetters());

                        int width = UiUtils.dpToPixels(64.0F);
                        int height = width;
                        InitialsDrawable initialsDrawable = new InitialsDrawable(width, height,
                                AvatarColors.getColorForNames(row.person.firstName, row.person.lastName),
                                Color.LTGRAY,
                                1.0F);
                        holder.avatarImage.setImageDrawable(initialsDrawable);
                        progress.setVisibility(View.GONE);
                    } else {
                        // The thumbnail loads with the circular person options. Completion,
                        // failure and cancellation all hide the row's progress bar.
                        getImageLoader()
                                .displayImage(row.person.thumbnail, imageAware,
                                        getDisplayOptions(true), new ImageFailListener(
                                        currentActivity, imageAware) {

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        if (view == null || view.getContext() == null) {
                                            return;
                                        }
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        if (view == null || view.getContext() == null) {
                                            return;
                                        }
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        super.onLoadingCancelled(imageUri, view);
                                        if (view == null || view.getContext() == null) {
                                            return;
                                        }
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                });
                    }
                }

                // The menu is built again on each bind. The overflow icon and both click listeners
                // depend on it having entries, and are cleared otherwise so a recycled row keeps
                // no stale actions.
                final ArrayList<String> optionsList = TeamSignupItemListActivity.currentActivity
                        .buildMemberMenuItems(row.person);
                if (optionsList == null || optionsList.isEmpty()) {
                    holder.overflowImage.setVisibility(View.GONE);
                } else {
                    holder.overflowImage.setVisibility(View.VISIBLE);
                }

                if (optionsList != null && !optionsList.isEmpty()) {
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View v) {
                            // A long press forwards to a click, so both open the same member menu.
                            holder.itemView.performClick();
                            return true;
                        }
                    });
                    holder.itemView.setOnClickListener(
                            new MemberMenuClickListener(optionsList, row));
                } else {
                    holder.itemView.setOnLongClickListener(null);
                    holder.itemView.setOnClickListener(null);
                }
            }
        }

        /**
         * View type 1 is a volunteer row and 0 the item header. Any other type throws.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                return new MemberViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_signup_item_member, parent, false));
            } else if (viewType == 0) {
                return new SignupItemDetailHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_register_signup_item_detail, parent, false));
            } else {
                throw new RuntimeException(
                        getResources().getString(R.string.exception_no_view_type) + " : "
                                + viewType);
            }
        }

        /**
         * itemView here is a field of its own that shadows the base class field, set to the same
         * view.
         */
        private class MemberViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            TextView nameText, initialsText;
            ImageView avatarImage, overflowImage;
            ProgressBar progress;

            MemberViewHolder(View view) {
                super(view);
                itemView = view;
                nameText = view.findViewById(R.id.TextView_person_name);
                avatarImage = view.findViewById(R.id.ImageView_person_image);
                overflowImage = view.findViewById(R.id.ImageView_list_overflow);
                progress = view.findViewById(R.id.ProgressBar_member_image_load);
                initialsText = view.findViewById(R.id.TextView_member_name_initials);
            }
        }

        private class SignupItemDetailHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView volunteerCountText, neededLabel, signedUpCountText;
            TextView timeText, endTimeText, notesText, volunteersTitle;
            private TextView timeLabel, endTimeLabel, attachmentLabel;
            Button assignButton;
            ImageView attachmentImage;
            private RelativeLayout notesContainer;

            SignupItemDetailHolder(View v) {
                super(v);
                nameText = v.findViewById(R.id.TextView_item_name);
                volunteerCountText = v.findViewById(R.id.TextView_volunteer_count);
                neededLabel = v.findViewById(R.id.TextView_member_needed_count_label);
                signedUpCountText = v.findViewById(R.id.TextView_member_signed_up_count);
                timeText = v.findViewById(R.id.TextView_item_time);
                endTimeText = v.findViewById(R.id.TextView_item_end_time);
                notesText = v.findViewById(R.id.TextView_item_notes);
                volunteersTitle = v.findViewById(R.id.TextView_volunteers_list_title);
                timeLabel = v.findViewById(R.id.TextView_item_time_label);
                endTimeLabel = v.findViewById(R.id.TextView_item_end_time_label);
                attachmentLabel = v.findViewById(R.id.TextView_signup_item_attachment_label);
                assignButton = v.findViewById(R.id.Button_assign_member);
                notesContainer = v.findViewById(R.id.RelativeLayout_item_notes_container);
                attachmentImage = v.findViewById(R.id.ImageView_attached_file);
            }
        }
    }

    /**
     * Shows the member's name above the option labels built by buildMemberMenuItems. The chosen
     * label is matched case-insensitively against the same string resources, and each match runs
     * its action and returns.
     */
    private class MemberMenuClickListener implements View.OnClickListener {
        ArrayList<String> optionsList;
        SignupRow row;

        MemberMenuClickListener(ArrayList<String> optionsList, SignupRow row) {
            this.optionsList = optionsList;
            this.row = row;
        }

        @Override
        public void onClick(View view) {
            final String[] options = optionsList.toArray(new String[0]);
            new AlertDialog.Builder(currentActivity)
                    .setTitle(row.person
                            .getFullNameWithYouIndicator(getResources().getString(R.string.you)))
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int index) {
                            String clickedOptionItem = options[index];
                            if (clickedOptionItem
                                    .equalsIgnoreCase(getResources().getString(R.string.view_image))) {

                                // View image prefers the large image and falls back to the
                                // thumbnail.
                                if (!TextUtils.isEmpty(row.person.bigImage)) {
                                    UiUtils.showFullImageScreen(
                                            currentActivity, row.person.bigImage);
                                } else {
                                    UiUtils.showFullImageScreen(
                                            currentActivity, row.person.thumbnail);
                                }
                                return;
                            }

                            if (clickedOptionItem
                                    .equalsIgnoreCase(getResources().getString(R.string.call_member))) {
                                // Both member numbers go to callNumber, primary first and
                                // secondary second.
                                UiUtils.callNumber(row.person.phone, currentActivity,
                                        row.person.secondaryPhone);
                                return;
                            }

                            if (clickedOptionItem
                                    .equalsIgnoreCase(getResources().getString(R.string.call_guardian)))
                            {
                                UiUtils.callNumber(row.person.primaryEmgncyNmbr,
                                        TeamSignupItemListActivity.currentActivity,
                                        row.person.emergencyNumber);
                                return;
                            }

                            if (clickedOptionItem
                                    .equalsIgnoreCase(getResources().getString(R.string.send_msg))) {
                                openSendMessage(row.person.accountId);
                                return;
                            }

                            if (clickedOptionItem
                                    .equalsIgnoreCase(getResources().getString(R.string.send_sms))) {
                                openSmsMemberSelection(row.person.memberId);
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Opens the item's notes text in the default alert dialog, titled with the note label.
     */
    class NotesClickListener implements View.OnClickListener {
        SignupItem signupItem;

        NotesClickListener(SignupItem signupItem) {
            this.signupItem = signupItem;
        }

        @Override
        public void onClick(View v) {
            Bundle b = new Bundle(2);
            b.putString(ARG_DIALOG_TITLE, currentActivity.getResources().getString(R.string.note));
            b.putString(ARG_DIALOG_MESSAGE, signupItem.notes);
            currentActivity.showCustomDialog(DLG_ALERT_DEFAULT, b);
        }
    }

    /**
     * Each tap starts a new FileLoaderTask, because an AsyncTask instance can be executed only
     * once. The local target path comes from FileSystemHelper.getLocalFilePath for the same notes
     * URL.
     */
    class NotesStorageClickListener implements View.OnClickListener {
        private byte fileType;
        private SignupRow row;

        NotesStorageClickListener(SignupRow row, byte fileType) {
            this.row = row;
            this.fileType = fileType;
        }

        @Override
        public void onClick(View v) {
            FileLoaderTask task = new FileLoaderTask(fileType);
            task.execute(row.signupItem.notesUrl,
                    FileSystemHelper.getLocalFilePath(row.signupItem.notesUrl));
        }
    }
}
