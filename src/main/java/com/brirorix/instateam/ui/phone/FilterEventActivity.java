/*
 * Lets the user build a schedule event filter across five tabs (teams, event types, opponent team
 * name, going status, and a date range with a hide-past option) and saves it as JSON in
 * PreferenceStore when Apply is pressed. prepareFilterTabs seeds each tab from the saved JSON.
 * FilterTabAdapter holds the tab list, draws the tab column with per-tab counts and swaps the
 * right-hand panel, while a single ValueAdapter shows the checkable values of whichever list tab
 * is open. Selections are written straight into the shared FilterTab and FilterValue objects, and
 * changes call notifyDataSetChanged on the tab adapter so the counts stay current. MatchTypeLoader
 * fetches event type names and needs an attached activity, which onCreate and onResume set and
 * onPause clears.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.MatchType;
import com.brirorix.instateam.model.MatchTypeResponse;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IllegalFormatConversionException;
import java.util.Iterator;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Finishes with RESULT_OK after a filter is saved or cleared, and with RESULT_CANCELED on back or
 * up, which leaves the saved JSON untouched.
 */
public class FilterEventActivity
extends BaseActivity
{
    /**
     * Owns the five FilterTab objects. It is created once in bindViews, and if bindViews runs
     * again it is only given freshly seeded tabs through replaceTabs.
     */
    private FilterTabAdapter filterTabAdapter;
    /**
     * One adapter is reused for every list tab. onTabSelected swaps its items and mode instead of
     * creating a new one, so the select-all checkbox always reflects the list on screen.
     */
    private ValueAdapter valueAdapter;
    /**
     * Holds the only dialog kept open at a time. showCustomDialog dismisses the previous one, and
     * onPause and onDestroy dismiss it so it does not outlive the window.
     */
    private AlertDialog customDialog;

    /**
     * Created lazily by getMatchTypeLoader, so onCreate, onResume, onPause and onTabSelected all
     * share the same instance and its attached activity.
     */
    private MatchTypeLoader matchTypeLoader;
    /**
     * Read from the application in onCreate before bindViews, because prepareFilterTabs turns this
     * list into the team tab values.
     */
    private ArrayList<Team> teams;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private RecyclerView valueRecycler;
    private CheckBox selectAllCheckBox;
    private TextView fromDateText, toDateText;
    private CheckBox hidePastCheckBox;
    private RelativeLayout dateFilterSection;
    private RelativeLayout opponentNameSection;
    private EditText opponentTeamNameEdit;
    /**
     * Set to this in onCreate. The inner classes and network callbacks use it as the context and
     * to reach loadingInProgress and networkCalls.
     */
    private FilterEventActivity hostActivity;

    /**
     * True from the start of a match type request until one of its callbacks runs or checkNetwork
     * finds no network. A second loadMatchTypes call in the meantime, for example from reopening
     * the event type tab, sends nothing.
     */
    private boolean loadingInProgress = false;

    /**
     * Looks up views, builds the tab adapter and wires listeners. Every view field must be
     * assigned before FilterTabAdapter is constructed. Its constructor opens tab 0, and
     * onTabSelected writes to valueRecycler, the date and opponent sections and the keyboard
     * target.
     */
    private void bindViews()
    {
        Logger.logLine("FilterEventActivity", "bindViews()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RecyclerView filterTabRecyclerView = (RecyclerView)findViewById(R.id.CustomRecyclerView_filter_head_section);
        this.valueRecycler = ((RecyclerView)findViewById(R.id.CustomRecyclerView_filter_value_section));
        this.selectAllCheckBox = ((CheckBox)findViewById(R.id.CheckBox_filter_select_all));
        this.fromDateText = ((TextView)findViewById(R.id.TextView_from_date_text));
        this.toDateText = ((TextView)findViewById(R.id.TextView_to_date_text));
        this.hidePastCheckBox = ((CheckBox)findViewById(R.id.CheckBox_hide_past_events));

        this.dateFilterSection = ((RelativeLayout)findViewById(R.id.RelativeLayout_date_filter_section));
        this.opponentNameSection = ((RelativeLayout)findViewById(R.id.RelativeLayout_opponent_team_name_section));
        this.opponentTeamNameEdit = ((EditText)findViewById(R.id.EditText_opponent_team_name));

        filterTabRecyclerView.setLayoutManager(new NpaLinearLayoutManager(this));
        this.valueRecycler.setLayoutManager(new NpaLinearLayoutManager(this));
        // On the first run this creates the adapter. A later run keeps the same adapter, gives it
        // freshly seeded tabs, and that also reselects tab 0.
        if (this.filterTabAdapter != null) {
            this.filterTabAdapter.replaceTabs(prepareFilterTabs());
        } else {
            this.filterTabAdapter = new FilterTabAdapter(prepareFilterTabs());
        }
        filterTabRecyclerView.setAdapter(this.filterTabAdapter);
        // A click listener runs after the checkbox has toggled, so isChecked is already the new
        // state. Checked selects every value in the open list and unchecked clears them all.
        // Nothing happens while no value adapter exists.
        this.selectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (FilterEventActivity.this.selectAllCheckBox.isChecked())
                {
                    if (FilterEventActivity.this.valueAdapter != null)
                    {
                        FilterEventActivity.this.valueAdapter.selectAllValues();
                        return;
                    }
                }
                else
                {
                    if (FilterEventActivity.this.valueAdapter != null) {
                        FilterEventActivity.this.valueAdapter.unselectAllValues();
                    }
                }
            }
        });
        findViewById(R.id.TextView_date_clear).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View view)
            {
                // Clearing the dates does not touch the hide-past checkbox.
                clearDateFilter();
            }
        });

        // The picker opens on the date already stored for that end of the range, or on today when
        // none is stored or it cannot be parsed.
        findViewById(R.id.RelativeLayout_from_date_text_container).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View view)
            {
                String currentFromDate = filterTabAdapter != null ? filterTabAdapter.getFromDate() : null;
                showDatePickerDialog(currentFromDate, true);
            }
        });

        findViewById(R.id.RelativeLayout_to_date_text_container).setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View view)
            {
                String currentToDate = filterTabAdapter != null ? filterTabAdapter.getToDate() : null;
                showDatePickerDialog(currentToDate, false);
            }
        });

        // Hide-past and a date range exclude each other. Checking the box wipes both dates first,
        // while picking a date in onDateSet unchecks it. Unchecking here only clears the flag and
        // leaves the dates empty.
        hidePastCheckBox.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                boolean checked = hidePastCheckBox.isChecked();
                if (checked)
                {
                    clearDateFilter();
                }
                filterTabAdapter.setHidePastFlag(checked);
                filterTabAdapter.notifyDataSetChanged();
            }
        });
        // Touches on the opponent section close the keyboard. Returning false lets the touch carry
        // on to the views underneath.
        opponentNameSection.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                UiUtils.hideKeyboardAndRestore(FilterEventActivity.this, opponentTeamNameEdit);
                return false;
            }
        });

        // Each edit stores the trimmed text in tab 2 and refreshes the counts. getOpponentTeamName
        // treats an empty string as no name, so a field holding only spaces counts as no opponent
        // filter. onTabSelected setting the field's text also fires this watcher, which writes the
        // same value back.
        opponentTeamNameEdit.addTextChangedListener(new TextWatcher()
        {

            public void afterTextChanged(Editable editable)
            {
                if (editable != null)
                {
                    filterTabAdapter.setOpponentTeamName(editable.toString().trim());
                    filterTabAdapter.notifyDataSetChanged();
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int j, int k)
            {
            }

            public void onTextChanged(CharSequence charSequence, int i, int j, int k)
            {
            }
        });
    }

    /**
     * Clears both the shown text and the stored dates on tab 4, then refreshes so the date tab's
     * badge disappears unless hide-past is on.
     */
    private void clearDateFilter()
    {
        fromDateText.setText(null);
        toDateText.setText(null);
        filterTabAdapter.setFromDate(null);
        filterTabAdapter.setToDate(null);
        filterTabAdapter.notifyDataSetChanged();
    }

    /**
     * Each cache reader parses the saved filter JSON again with Gson and returns one field. When
     * parsing yields no object it returns null, and callers treat the field as not set. The date
     * range is a list of from and to strings, used only when it holds exactly two entries.
     */
    private ArrayList<String> getFilterDateFromCache()
    {
        Logger.logLine("FilterEventActivity", "getFilterDateFromCache()");
        EventFilter eventFilter = new Gson().fromJson(PreferenceStore.getScheduleFilterJson(), EventFilter.class);
        if (eventFilter != null) {
            return eventFilter.dateRange;
        }
        return null;
    }

    /**
     * Saved event types are matched by name, the same label that getSelectedEventTypes stores on
     * Apply.
     */
    private ArrayList<String> getFilterEventTypesFromCache()
    {
        Logger.logLine("FilterEventActivity", "getFilterEventTypesFromCache()");
        EventFilter eventFilter = new Gson().fromJson(PreferenceStore.getScheduleFilterJson(), EventFilter.class);
        if (eventFilter != null) {
            return eventFilter.types;
        }
        return null;
    }

    /**
     * Going statuses are stored as the codes set in prepareFilterTabs, not as the shown labels.
     */
    private ArrayList<String> getFilterGoingStatusFromCache()
    {
        Logger.logLine("FilterEventActivity", "getFilterGoingStatusFromCache()");
        EventFilter eventFilter = new Gson().fromJson(PreferenceStore.getScheduleFilterJson(), EventFilter.class);
        if (eventFilter != null) {
            return eventFilter.attendance;
        }
        return null;
    }

    /**
     * Returns the saved showEvent byte, or 0 when nothing parses. prepareFilterTabs reads only 6
     * as hide-past.
     */
    private byte getFilterPastFlagFromCache()
    {
        Logger.logLine("FilterEventActivity", "getFilterPastFlagFromCache()");
        EventFilter eventFilter = new Gson().fromJson(PreferenceStore.getScheduleFilterJson(), EventFilter.class);
        if (eventFilter != null) {
            return eventFilter.showEvent;
        }
        return 0;
    }

    /**
     * Team filter entries are team ids, compared against Team.teamId in prepareTeamItems.
     */
    private ArrayList<String> getFilteredTeamFromCache()
    {
        Logger.logLine("FilterEventActivity", "getFilteredTeamFromCache()");
        EventFilter eventFilter = new Gson().fromJson(PreferenceStore.getScheduleFilterJson(), EventFilter.class);
        if (eventFilter != null) {
            return eventFilter.teams;
        }
        return null;
    }

    /**
     * ImageLoader.getInstance returns the library's shared instance, which is cached here on first
     * use.
     */
    private ImageLoader getImageLoader()
    {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and reused for every team row. The group icon stands in while loading, for an
     * empty URL and on failure. Images are cached in memory and on disk, and CircleBitmapDisplayer
     * draws them round with a light gray edge of width 1.
     */
    private DisplayImageOptions getDisplayImageOptions()
    {
        if (displayImageOptions == null)
        {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_group);
            builder.showImageForEmptyUri(R.drawable.ic_action_group);
            builder.showImageOnFail(R.drawable.ic_action_group);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
            displayImageOptions = builder.build();
        }
        return displayImageOptions;
    }

    private MatchTypeLoader getMatchTypeLoader()
    {
        if (matchTypeLoader == null) {
            matchTypeLoader = new MatchTypeLoader();
        }
        return matchTypeLoader;
    }

    /**
     * Returns the saved opponent name as stored. Because saving goes through getOpponentTeamName,
     * a saved name is never empty.
     */
    private String getOpponentTeamNameFromCache()
    {
        Logger.logLine("FilterEventActivity", "getOpponentTeamNameFromCache()");
        EventFilter eventFilter = new Gson().fromJson(PreferenceStore.getScheduleFilterJson(), EventFilter.class);
        if (eventFilter != null) {
            return eventFilter.opponentTeamName;
        }
        return null;
    }

    /**
     * Wraps each name in a FilterValue and marks it selected when the saved filter lists the same
     * name. A null input gives an empty list, never null, so the event type tab always has a
     * values list. Example: names [A, B] with saved [B] give A unselected and B selected.
     */
    private ArrayList<FilterValue> prepareEventTypeItems(ArrayList<String> eventTypes)
    {
        Logger.logLine("FilterEventActivity", "prepareAdapterDataForEventTypes");
        ArrayList<FilterValue> eventTypeItems = new ArrayList();
        ArrayList<String> savedEventTypes = getFilterEventTypesFromCache();
        if (eventTypes != null)
        {
            Iterator<String> iterator = eventTypes.iterator();
            while (iterator.hasNext()) {
                String eventType = iterator.next();
                boolean selected;

                if (savedEventTypes != null) {
                    selected = savedEventTypes.contains(eventType);
                } else {
                    selected = false;
                }
                eventTypeItems.add(new FilterValue(eventType, selected));
            }
        }
        return eventTypeItems;
    }

    /**
     * Builds the five tabs in a fixed order: teams 0, event types 1, opponent 2, going status 3,
     * date 4. Every index lookup in FilterTabAdapter and countSelectedValues relies on this order,
     * so adding or moving a tab means changing those indexes too.
     */
    private ArrayList<FilterTab> prepareFilterTabs()
    {
        Logger.logLine("FilterEventActivity", "prepareAdapterDataForFilter()");
        Resources resources = getResources();
        ArrayList<FilterTab> filterTabs = new ArrayList();
        String teams = resources.getString(R.string.teams_caps);
        ArrayList<FilterValue> teamItems = prepareTeamItems(this.teams);
        filterTabs.add(new FilterTab(teams, teamItems));
        // Starts empty. The values arrive from loadMatchTypes, and opening this tab while it is
        // still empty starts another load.
        filterTabs.add(new FilterTab(resources.getString(R.string.event_types), prepareEventTypeItems(null)));
        filterTabs.add(new FilterTab(resources.getString(R.string.opp_team), getOpponentTeamNameFromCache()));
        // Each going status pairs a label with a code and an image URL. The code, not the label,
        // is what gets saved, and a status starts selected when its code appears in the saved
        // list.
        ArrayList<FilterValue> goingStatusItems = new ArrayList();
        ArrayList<String> savedStatuses = getFilterGoingStatusFromCache();
        boolean goingSelected;
        if (savedStatuses != null) {
            goingSelected = savedStatuses.contains("1");
        } else {
            goingSelected = false;
        }

        goingStatusItems.add(new FilterValue(resources.getString(R.string.going),
                    goingSelected,
                    "1",
                    "drawable://2131232305"
        ));
        boolean notGoingSelected;
        if (savedStatuses != null) {
            notGoingSelected = savedStatuses.contains("2");
        } else
            notGoingSelected = false;
        goingStatusItems.add(new FilterValue(resources.getString(R.string.not_going),
                notGoingSelected,
                "2",
                "drawable://2131232319"
        ));
        boolean maybeSelected;
        if (savedStatuses != null) {
            maybeSelected = savedStatuses.contains("0");
        } else {
            maybeSelected = false;
        }
        goingStatusItems.add(
                        new FilterValue(resources.getString(R.string.maybe),
            maybeSelected,
            "0",
            "drawable://2131232374"
        ));
        boolean notSetSelected;
        if (savedStatuses != null) {
            notSetSelected = savedStatuses.contains("3");
        } else {
            notSetSelected = false;
        }
        goingStatusItems.add(
                        new FilterValue(resources.getString(R.string.not_set),
            notSetSelected,
            "3",
            "drawable://2131232360"
        ));
        filterTabs.add(new FilterTab(resources.getString(R.string.going_status), goingStatusItems));
        // The date tab starts with both dates only when exactly two saved entries exist. With any
        // other count, both stay null.
        String fromDate = null;
        String toDate = null;
        ArrayList<String> savedDateRange = getFilterDateFromCache();
        if ((savedDateRange != null) && (savedDateRange.size() == 2))
        {
            fromDate = savedDateRange.get(0);
            toDate = savedDateRange.get(1);
        }
        boolean hidePast;
        // 6 is the stored value for hide-past, because getHidePastFlag saves 6. Any other value,
        // including the 0 given when nothing is cached, reads back as unchecked.
        if (getFilterPastFlagFromCache() == 6) {
            hidePast = true;
        } else {
            hidePast = false;
        }
        filterTabs.add(new FilterTab(resources.getString(R.string.title_date), fromDate, toDate, hidePast));
        return filterTabs;
    }

    /**
     * Lists every non-null team that is not pending. It sets isSelected on the Team itself to
     * whether its id is saved, then copies name, id and thumbnail into a FilterValue. Pending
     * teams never appear, so they can never be selected or saved.
     */
    private ArrayList<FilterValue> prepareTeamItems(ArrayList<Team> teams)
    {
        Logger.logLine("FilterEventActivity", "prepareAdapterDataForTeam");
        ArrayList<FilterValue> teamItems = new ArrayList();
        ArrayList<String> savedTeamIds = getFilteredTeamFromCache();
        if (teams != null)
        {
            Iterator<Team> iterator = teams.iterator();
            while (iterator.hasNext())
            {
                Team team = iterator.next();
                if ((team != null) && (team.pending == false))
                {
                    if ((savedTeamIds != null) && (savedTeamIds.contains(team.teamId))) {
                        team.isSelected = true;
                    } else {
                        team.isSelected = false;
                    }
                    teamItems.add(new FilterValue(team.name, team.isSelected, team.teamId, team.thumbnail,
                            team.admin));
                }
            }
        }
        return teamItems;
    }

    /**
     * Keeps at most one dialog, in customDialog, and replaces any dialog already open. Both the
     * title and the message keys are required; without them it only logs. Mode 110 is the reset
     * confirmation and mode 1 is a single OK. Any other mode shows the dialog with no buttons.
     */
    private void showCustomDialog(int dialogId, Bundle bundle)
    {
        Logger.logLine("FilterEventActivity", "showCustomDialog()");
        if ((bundle != null) && (bundle.containsKey("FilterEventActivity#DIALOG_TITLE")) && (bundle.containsKey("FilterEventActivity#DIALOG_MESSAGE")))
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(bundle.getString("FilterEventActivity#DIALOG_TITLE"));
            alertDialogBuilder.setMessage(bundle.getString("FilterEventActivity#DIALOG_MESSAGE"));
            alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
                {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0)) {
                        return true;
                    }
                    return false;
                }
            });

            if (dialogId == 110)
            {
                // Yes wipes the saved filter and finishes with RESULT_OK, the same outcome as
                // applying an empty filter.
                alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int paramAnonymousInt)
                    {
                        customDialog.dismiss();
                        PreferenceStore.setScheduleFilterJson(null);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int paramAnonymousInt)
                    {
                        customDialog.dismiss();
                    }
                });
            }
            else if (dialogId == 1)
            {
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int paramAnonymousInt)
                    {
                        customDialog.dismiss();
                    }
                });
            }
            // The old dialog is dismissed only after the new one is built, and the new one takes
            // its place in customDialog, so button handlers always dismiss the newest dialog.
            if (customDialog != null) {
                customDialog.dismiss();
            }
            customDialog = alertDialogBuilder.create();
            // Touching outside closes the dialog. For mode 110 this leaves the filter as it is,
            // just as No does.
            customDialog.setCanceledOnTouchOutside(true);
            customDialog.show();
        }
        else
        {
            Logger.logMessage("FilterEventActivity", "showCustomDialog(): bundle is null");
        }
    }

    /**
     * The first argument is the stored date of whichever end is being edited, despite its name.
     * fromDateControl picks which end the chosen date is written to and which text view shows it.
     */
    private void showDatePickerDialog(String fromDate, final boolean fromDateControl)
    {
        Logger.logLine("FilterEventActivity", "showDatePickerDialog()");
        Calendar calendar = Calendar.getInstance();
        // A stored date is parsed as yyyy-MM-dd to set the picker's starting day. An empty value
        // or a ParseException leaves the calendar on today.
        if (!TextUtils.isEmpty(fromDate)) {
            try
            {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(fromDate));
            } catch (ParseException e) {}
        }

        // The title is formatted from the same starting date the picker opens on.
        String title = DateHelper.formatDateFromParts(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this, true);

        // Wraps the resources so that a bad format conversion in the picker's strings falls back to %s
        ContextWrapper contextWrapper = new ContextWrapper(this) {

            private Resources cachedResources;

            // Builds the wrapped Resources once and hands the same object to every caller of this
            // context.
            public Resources getResources() {
                if (cachedResources == null) {
                    Resources resources = super.getResources();
                    // Built from the same assets, display metrics and configuration, so it differs
                    // only in getString with format arguments.
                    this.cachedResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                        public String getString(int id, Object... formatArgs) throws NotFoundException {
                            try {
                                return super.getString(id, formatArgs);
                            } catch (IllegalFormatConversionException e) {
                                Logger.recordThrowable("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
                                String string = super.getString(id);
                                String fixedString = string.replaceAll("%" + e.getConversion(), "%s");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                    return String.format(getConfiguration().getLocales().get(0), fixedString, formatArgs);
                                else
                                    return String.format(getConfiguration().locale, fixedString, formatArgs);
                            }
                        }
                    };
                }
                return cachedResources;
            }
        };

        // The picker gets the wrapping context, so its own string lookups go through the fallback
        // above. It opens on the computed year, zero-based month and day.
        DatePickerDialog datePickerDialog = new DatePickerDialog(contextWrapper,

                new DatePickerDialog.OnDateSetListener() {
                    // Picking a date turns hide-past off, shows the friendly form in the matching
                    // text view, and stores an unpadded year-month-day string with the month moved
                    // from zero-based to one-based. Example: year Y, month 2, day 5 is stored as
                    // Y-3-5. Only the chosen end changes, so a range can stay half filled until
                    // Apply calls validateDateRange.
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        hidePastCheckBox.setChecked(false);
                        filterTabAdapter.setHidePastFlag(false);
                        if (fromDateControl) {
                            fromDateText.setText(DateHelper.formatDateFromParts(year, month, day, hostActivity, false));
                            filterTabAdapter.setFromDate(year+"-"+(month +1)+"-"+day);
                        } else {
                            toDateText.setText(DateHelper.formatDateFromParts(year, month, day, hostActivity, false));
                            filterTabAdapter.setToDate(year+"-"+(month +1)+"-"+day);
                            }
                        filterTabAdapter.notifyDataSetChanged();
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle(title);
        datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
            {
                // Same key handling as the custom dialogs: the first press of the search key is
                // consumed.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (keyEvent.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        datePickerDialog.show();
    }

    /**
     * Order matters here. teams must be read before bindViews builds the tabs from it, and
     * hostActivity must be set before dialogs and callbacks use it as their context.
     */
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.activity_event_filter);
        hostActivity = this;
        teams = ((MainApplication)getApplication()).getTeams();
        bindViews();
        // Must come before the first load. Without an activity, loadMatchTypes returns at once
        // and sends no request.
        getMatchTypeLoader().setActivity(this);
        getMatchTypeLoader().loadMatchTypes();
    }

    /**
     * Rebuilds the menu each time the system asks for it. Apply and Reset use custom action views,
     * and clicks on an action view do not reach onOptionsItemSelected on their own, so each view
     * forwards its click through performIdentifierAction.
     */
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        menu.clear();
        getMenuInflater().inflate(R.menu.event_filter_menu, menu);
        MenuItem applyItem = menu.findItem(R.id.menu_filter_apply);

        View applyView = MenuItemCompat.getActionView(applyItem);
        ((TextView) applyView.findViewById(R.id.TextView_menu_title)).setText(getString(R.string.apply));
        applyView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menu.performIdentifierAction(R.id.menu_filter_apply, 0);
            }
        });
        // Reset is offered only when some tab holds a selection at the moment the menu is created;
        // otherwise the item is hidden.
        if (filterTabAdapter.isFilterEmpty())
        {
            MenuItem resetItem = menu.findItem(R.id.menu_filter_reset);
            resetItem.setVisible(false);
        }
        else
        {
            View resetView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_filter_reset));
            ((TextView) resetView.findViewById(R.id.TextView_menu_title)).setText(getString(R.string.reset));
            // The divider line in the shared action view layout is hidden for the reset view only.
            resetView.findViewById(R.id.View_line).setVisibility(View.GONE);
            resetView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    menu.performIdentifierAction(R.id.menu_filter_reset, 0);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Closes any dialog still held before the window goes away.
     */
    public void onDestroy()
    {
        Logger.logMessage("FilterEventActivity", "onDestroy()");
        if (customDialog != null)
            customDialog.dismiss();
        super.onDestroy();
    }

    /**
     * A first back press cancels with RESULT_CANCELED and closes the screen, discarding unsaved
     * choices. Repeats of a held key go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Logger.logLine("FilterEventActivity", "onKeyDown()");
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * After any branch, control still reaches super, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("FilterEventActivity", "onOptionsItemSelected()");
        switch (item.getItemId())
        {
        case R.id.menu_filter_apply:
        {
            AnalyticsEvents.logScheduleEvent(hostActivity, "event_filtered", null, null, null);

            // A half-filled date range stops here. validateDateRange has already shown a dialog
            // and opened the date tab; nothing is saved and the screen stays open.
            if (this.filterTabAdapter.validateDateRange())
            {
                // An empty filter is saved as null rather than as an object with every field
                // empty.
                if (this.filterTabAdapter.isFilterEmpty())
                {
                    PreferenceStore.setScheduleFilterJson(null);
                }
                else
                {
                    // Each getter returns null for a tab with nothing chosen, so unused parts are
                    // stored as null. The hide-past byte is 6 or 0.
                    EventFilter eventFilter = new EventFilter(this.filterTabAdapter.getSelectedTeamIds(),
                            this.filterTabAdapter.getSelectedEventTypes(), this.filterTabAdapter.getSelectedGoingStatuses(),
                            this.filterTabAdapter.getSelectedDateRange(), this.filterTabAdapter.getOpponentTeamName(),
                            this.filterTabAdapter.getHidePastFlag());

                    String json = eventFilter.toJson();
                    PreferenceStore.setScheduleFilterJson(json);
                }
                setResult(Activity.RESULT_OK);
                finish();
            }
            break;
        }
        case R.id.menu_filter_reset:
        {
            // Reset asks first. Mode 110 gives the dialog the Yes button that clears the saved
            // filter.
            Bundle dialogBundle = new Bundle(2);
            dialogBundle.putString("FilterEventActivity#DIALOG_TITLE", getResources().getString(
                    R.string.app_name));

            dialogBundle.putString("FilterEventActivity#DIALOG_MESSAGE", getResources().getString(
                    R.string.filter_is_ON_want_to_reset_filter));
            hostActivity.showCustomDialog(110, dialogBundle);
            break;
        }
        // The up arrow behaves like back: it cancels and closes without saving.
        case android.R.id.home:
        {
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaching the loader here sends any reply that arrives while paused down the quiet path in
     * its callbacks. State is reset, but no dialog is shown and the list is not updated.
     */
    public void onPause()
    {
        Logger.logMessage("FilterEventActivity", "onPause()");
        if (customDialog != null) {
            customDialog.dismiss();
        }
        getMatchTypeLoader().setActivity(null);
        super.onPause();
    }

    /**
     * Reattaches the loader. A load skipped or abandoned while paused is retried only when the
     * event type tab is opened with no values.
     */
    public void onResume()
    {
        super.onResume();
        getMatchTypeLoader().setActivity(this);
        Logger.logMessage("FilterEventActivity", "onResume()");
    }

    /**
     * Loads event type names and feeds them to the tab adapter. The activity field doubles as a
     * switch: while it is null, no request starts, and replies only reset progress state.
     */
    public class MatchTypeLoader
    {
        private Activity activity;

        public MatchTypeLoader() {}

        /**
         * Returns false without an activity. With no network it also clears the loading flag that
         * loadMatchTypes has just set, and shows an OK dialog.
         */
        private boolean checkNetwork()
        {
        	if(activity==null)
        		return false;
            boolean networkAvailable;
            if (!NetworkUtils.isNetworkAvailable(activity))
            {
                Logger.logMessage("FilterEventActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                loadingInProgress = false;
                Bundle dialogBundle = new Bundle(2);
                dialogBundle.putString("FilterEventActivity#DIALOG_TITLE", activity.getResources()
                        .getString(R.string.network_not_available_title));
                dialogBundle.putString("FilterEventActivity#DIALOG_MESSAGE", activity.getResources()
                        .getString(R.string.network_not_available_msg));
                showCustomDialog(1, dialogBundle);
                networkAvailable = false;
            }
            else
            {
                networkAvailable = true;
            }
            return networkAvailable;
        }

        /**
         * Sets loadingInProgress first so overlapping calls return at once. It clears the flag
         * again if no activity is attached, or (inside checkNetwork) if there is no network. On
         * the network path it shows both the screen and tab progress indicators, records the call
         * in networkCalls and queues it, and the callbacks clear the flag.
         */
        public void loadMatchTypes()
        {
            Logger.logLine("FilterEventActivity", "loadMatchTypes()");
            if (!loadingInProgress)
            {
                loadingInProgress = true;
                if (activity == null)
                    loadingInProgress = false;
                else
                if (checkNetwork())
                {


                    showProgressIndicator();
                    filterTabAdapter.showProgressBar();

                    Call<MatchTypeResponse> call = RequestManager.getInstance().getMatchTypeService(activity).getMatchTypes(null);
                    // Tracked while in flight; both callbacks remove it again.
                    hostActivity.networkCalls.add(call);

                    call.enqueue(new Callback<MatchTypeResponse>()
                    {
                        // Both callbacks read activity when they run, not when the call was made.
                        // When detached, they reset the progress indicators, the flag and the call
                        // entry, then return quietly. When attached, they do the same and, unless
                        // the call was canceled, show a generic network error.
                        public void onFailure(Call<MatchTypeResponse> responseCall, Throwable error)
                        {
                            if (hostActivity != null && activity ==null)
                            {
                                FilterEventActivity.this.hostActivity.hideProgressIndicator();
                                FilterEventActivity.this.hostActivity.loadingInProgress = false;

                                FilterEventActivity.this.filterTabAdapter.hideProgressBar();
                                FilterEventActivity.this.hostActivity.networkCalls.remove(responseCall);
                            }
                            if (activity == null)
                                return;

                            FilterEventActivity.this.hostActivity.networkCalls.remove(responseCall);
                            FilterEventActivity.this.hostActivity.loadingInProgress = false;
                            FilterEventActivity.this.hideProgressIndicator();

                            FilterEventActivity.this.filterTabAdapter.hideProgressBar();
                            Logger.logMessage("FilterEventActivity", "loadMatchTypes(): ERROR Case");
                            if (!responseCall.isCanceled())
                            {
                                Bundle dialogBundle = new Bundle(2);
                                dialogBundle.putString("FilterEventActivity#DIALOG_TITLE", FilterEventActivity.this.getResources().getString(R.string.app_name));
                                dialogBundle.putString("FilterEventActivity#DIALOG_MESSAGE", FilterEventActivity.this.getResources().getString(R.string.network_error));
                                FilterEventActivity.this.showCustomDialog(1, dialogBundle);
                            }
                        }

                        public void onResponse(Call<MatchTypeResponse> responseCall, Response<MatchTypeResponse> apiResponse)
                        {

                            // Same detached handling as onFailure, so a paused screen still ends
                            // with the spinners hidden and loading allowed again.
                            if (FilterEventActivity.this.hostActivity != null && activity==null)
                            {
                                FilterEventActivity.this.hideProgressIndicator();
                                FilterEventActivity.this.hostActivity.loadingInProgress = false;
                                FilterEventActivity.this.filterTabAdapter.hideProgressBar();
                                FilterEventActivity.this.hostActivity.networkCalls.remove(responseCall);
                            }
                            if (activity == null)
                                return;

                            FilterEventActivity.this.hostActivity.networkCalls.remove(responseCall);
                            FilterEventActivity.this.hostActivity.loadingInProgress = false;
                            Logger.logMessage("FilterEventActivity", "loadMatchTypes()(): Success Case");
                            // A successful HTTP reply can still carry an error. Only a body status
                            // of 200 updates the list; any other status shows the body's error
                            // message when one is present.
                            if ((apiResponse != null) && (apiResponse.isSuccessful()))
                            {
                                MatchTypeResponse body = apiResponse.body();

                                if (body != null)
                                {
                                    if (body.status == 200)
                                    {
                                        Logger.logMessage("FilterEventActivity", "Team list loaded");
                                        ArrayList<String> matchTypeNames = new ArrayList();

                                        if (body.values != null)
                                        {
                                            Iterator<MatchType> iterator = body.values.iterator();

                                            while (iterator.hasNext())
                                            {
                                                MatchType matchType = iterator.next();

                                                // Skips null entries, entries without a name and
                                                // those flagged otherType. The remaining names keep
                                                // the server's order, and duplicates are kept.
                                                if ((matchType != null) && (TextUtils.isEmpty(matchType.name) == false) && (!matchType.otherType))
                                                    matchTypeNames.add(matchType.name);
                                            }
                                        }
                                        // Called even when values is null, which gives the event
                                        // type tab an empty list.
                                        FilterEventActivity.this.filterTabAdapter.updateEventTypeValues(matchTypeNames);
                                    }
                                    else
                                    {
                                        Logger.logMessage("FilterEventActivity", "loadMatchTypes(): Success Case: error case");
                                        if (body.error != null)
                                        {
                                            Logger.logMessage("FilterEventActivity", "code = " + body.error.code);
                                            Logger.logMessage("FilterEventActivity", "msg = " + body.error.msg);
                                            showMessageText(body.error.msg);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // For an HTTP error, the error body is parsed for a message. When
                                // none is found, or there is no response object, the generic
                                // network error text is shown.
                                if (apiResponse != null)
                                {
                                    Logger.logMessage("FilterEventActivity", "loadMatchTypes(): Un-success Case: " + apiResponse.message());
                                    CommonResponse errorResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                                    if ((errorResponse != null) && (errorResponse.error != null))
                                    {
                                        Logger.logMessage("FilterEventActivity", "code = " + errorResponse.error.code);
                                        Logger.logMessage("FilterEventActivity", "msg = " + errorResponse.error.msg);
                                        showMessageText(errorResponse.error.msg);
                                    }
                                    else
                                    {
                                        showMessageRes(R.string.network_error);
                                    }
                                }
                                else
                                {
                                    Logger.logMessage("FilterEventActivity", "loadMatchTypes(): Un-success Case");
                                    showMessageRes(R.string.network_error);
                                }
                            }
                            // The progress indicators are hidden on every attached path through
                            // onResponse, including the error ones.
                            FilterEventActivity.this.hideProgressIndicator();
                            FilterEventActivity.this.filterTabAdapter.hideProgressBar();
                        }
                    });
                }
            }
        }

        /**
         * Called with this activity in onCreate and onResume, and with null in onPause.
         */
        public void setActivity(Activity activity)
        {
            this.activity = activity;
        }
    }

    /**
     * Holds one tab's state, and which fields matter depends on the constructor used. List tabs
     * use values, tab 2 uses opponentName, and tab 4 uses the dates and hidePast. Dates are
     * strings in year-month-day order.
     */
    private class FilterTab {
        public String title;
        public ArrayList<FilterValue> values;
        public String fromDate;
        public String toDate;
        public String opponentName;
        public boolean hidePast;

        FilterTab(String title, ArrayList<FilterValue> values) {
            this.title = title;
            this.values = values;
        }

        FilterTab(String title, String fromDate, String toDate, boolean hidePast) {
            this.title = title;
            this.fromDate = fromDate;
            this.toDate = toDate;
            this.hidePast = hidePast;
        }

        FilterTab(String title, String opponentName) {
            this.title = title;
            this.opponentName = opponentName;
        }
    }

    /**
     * One checkable row. Team rows fill teamId, going status rows fill value with the status code,
     * and event type rows have only the label, which is also what gets saved for them. selected is
     * changed in place by the value list and read back by the getSelected methods.
     */
    public class FilterValue {
        public String label;
        public String value;
        public String imageUrl;
        public String teamId;
        public boolean selected;

        FilterValue(String label, boolean selected) {
            this.label = label;
            this.selected = selected;
        }

        FilterValue(String label, boolean selected, String teamId, String imageUrl, boolean admin) {
            this.label = label;
            this.selected = selected;
            this.teamId = teamId;
            this.imageUrl = imageUrl;
        }

        FilterValue(String label, boolean selected, String value, String imageUrl) {
            this.label = label;
            this.selected = selected;
            this.value = value;
            this.imageUrl = imageUrl;
        }


    }

    /**
     * Shows the values of the open list tab. filterMode is the tab index, so in practice it is 0
     * for teams, 1 for event types or 3 for going statuses, and it decides how each row's image
     * area is drawn.
     */
    private class ValueAdapter
            extends RecyclerView.Adapter<ValueAdapter.ValueViewHolder>
    {
        private ArrayList<FilterValue> items;
        private int filterMode;

        public ValueAdapter(ArrayList<FilterValue> items, int filterMode)
        {
            this.items = items;
            this.filterMode = filterMode;
            updateSelectAllCheckBox();
        }

        /**
         * The select-all box is checked only when the list is non-empty and every entry is
         * selected. Example: 3 of 3 checks it, while 2 of 3 or an empty list clears it. A null
         * entry counts towards the size but never as selected, so it keeps the box clear.
         */
        private void updateSelectAllCheckBox()
        {
            Logger.logLine("FilterEventActivity", "setOrResetSelectAllCheckBox");
            int i = 0;
            int k = this.items.size();
            for(FilterValue value : this.items)
            {
                if ((value != null) && (value.selected)) {
                    i++;
                }
            }

            if ((i != 0) && (i == k)) {
                FilterEventActivity.this.selectAllCheckBox.setChecked(true);
            } else {
                FilterEventActivity.this.selectAllCheckBox.setChecked(false);
            }
        }

        /**
         * Binding sets the checkbox from the model, so a recycled row never keeps a stale tick.
         */
        public void onBindViewHolder(final ValueAdapter.ValueViewHolder holder, int position)
        {
            final FilterEventActivity.FilterValue value = this.items.get(position);
            if (value != null)
            {
                holder.nameText.setText(value.label);
                holder.checkBox.setChecked(value.selected);
                // A tap anywhere on the row toggles both the checkbox and the model, then
                // refreshes the tab counts and the select-all box.
                holder.rowLayout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View paramAnonymousView)
                    {
                        if (holder.checkBox.isChecked())
                        {
                            holder.checkBox.setChecked(false);
                            value.selected = false;
                        }
                        else
                        {
                            holder.checkBox.setChecked(true);
                            value.selected = true;
                        }
                        filterTabAdapter.notifyDataSetChanged();
                        ValueAdapter.this.updateSelectAllCheckBox();
                    }
                });
                // Event type rows have no image, so the image frame is hidden.
                if (this.filterMode == 1)
                {
                    holder.frameLayout.setVisibility(View.GONE);
                }
                else if (this.filterMode == 3)
                {
                    // Going status rows load their drawable URL with the loader's default options
                    // and never show the spinner.
                    holder.frameLayout.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
                            new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.thumbnailView, false);
                    getImageLoader().displayImage(value.imageUrl,
                            imageAware,
                            new ImageFailListener(hostActivity, imageAware));
                }
                else
                {
                    // Team rows use the shared round-image options and show the row spinner from
                    // start until the load completes, fails or is cancelled. The last three
                    // callbacks check the view's context before hiding the spinner.
                    holder.frameLayout.setVisibility(View.VISIBLE);
                    final ProgressBar progress = holder.progressBar;
                    com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
                            new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.thumbnailView, false);
                    getImageLoader().displayImage(value.imageUrl,
                            imageAware,
                            getDisplayImageOptions(),
                            new ImageFailListener(hostActivity, imageAware) {
                                public void onLoadingStarted(String paramAnonymousString, View paramAnonymousView)
                                {
                                    super.onLoadingStarted(paramAnonymousString, paramAnonymousView);
                                    if (progress != null) {
                                        progress.setVisibility(View.VISIBLE);
                                    }
                                }

                                public void onLoadingComplete(String paramAnonymousString, View paramAnonymousView, Bitmap paramAnonymousBitmap)
                                {
                                    if ((paramAnonymousView != null) && (paramAnonymousView.getContext() != null) && (progress != null)) {
                                        progress.setVisibility(View.GONE);
                                    }
                                }

                                public void onLoadingFailed(String paramAnonymousString, View paramAnonymousView, FailReason paramAnonymousFailReason)
                                {
                                    super.onLoadingFailed(paramAnonymousString, paramAnonymousView, paramAnonymousFailReason);

                                    if ((paramAnonymousView != null) && (paramAnonymousView.getContext() != null)) {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                public void onLoadingCancelled(String paramAnonymousString, View paramAnonymousView)
                                {
                                    super.onLoadingCancelled(paramAnonymousString, paramAnonymousView);

                                    if ((paramAnonymousView != null) && (paramAnonymousView.getContext() != null))
                                    {
                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                }
            }
        }

        /**
         * Rows are inflated from row_for_filter_value without attaching them to the parent.
         */
        public ValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new ValueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_filter_value, parent, false));
        }

        /**
         * A null list shows no rows.
         */
        public int getItemCount()
        {
            if (this.items == null) {
                return 0;
            }
            return this.items.size();
        }

        /**
         * Marks every non-null value selected, redraws the list and refreshes the tab counts. It
         * leaves the select-all box alone, since the user has just set it.
         */
        public void selectAllValues()
        {
            Logger.logLine("FilterEventActivity", "selectAllFilterValue");
            if (this.items != null)
            {
                for(FilterValue value : this.items) {
                    if (value != null) {
                        value.selected = true;
                    }
                }
                notifyDataSetChanged();
                FilterEventActivity.this.filterTabAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Replaces the shown list and mode, recomputes the select-all box for the new list and
         * redraws. The list object is the tab's own, so later changes land in the tab.
         */
        public void setItems(ArrayList<FilterValue> values, int filterMode)
        {
            this.items = values;
            this.filterMode = filterMode;
            updateSelectAllCheckBox();
            notifyDataSetChanged();
        }

        /**
         * Mirror of selectAllValues, clearing every non-null value.
         */
        public void unselectAllValues()
        {
            Logger.logLine("FilterEventActivity", "unSelectAllFilterValue");
            if (this.items != null)
            {
                for(FilterValue value:this.items) {
                    if (value != null) {
                        value.selected = false;
                    }
                }
                notifyDataSetChanged();
                FilterEventActivity.this.filterTabAdapter.notifyDataSetChanged();
            }
        }

        public class ValueViewHolder
                extends RecyclerView.ViewHolder
        {
            public TextView nameText;
            public CheckBox checkBox;
            public ImageView thumbnailView;
            public RelativeLayout rowLayout;
            public ProgressBar progressBar;
            public FrameLayout frameLayout;

            public ValueViewHolder(View view)
            {
                super(view);
                this.nameText = ((TextView)view.findViewById(R.id.TextView_filter_name));
                this.checkBox = ((CheckBox)view.findViewById(R.id.CheckBox_filter_value));
                this.rowLayout = ((RelativeLayout)view.findViewById(R.id.RelativeLayout_filter_value_row));
                this.thumbnailView = ((ImageView)view.findViewById(R.id.ImageView_filter_value_thumnail));
                this.progressBar = ((ProgressBar)view.findViewById(R.id.ProgressBar_image_load));
                this.frameLayout = ((FrameLayout)view.findViewById(R.id.FrameLayout_filter_value));
            }
        }
    }

    /**
     * Draws the tab column and owns all filter state. Positions double as tab ids: 1 is event
     * types (the only tab with a spinner), 2 is opponent name, 4 is dates, and any other index is
     * a value list.
     */
    private class FilterTabAdapter
            extends RecyclerView.Adapter<FilterTabAdapter.TabViewHolder>
    {
        private ArrayList<FilterTab> tabs;
        /**
         * Index of the open tab, reset to 0 by the constructor and by replaceTabs.
         */
        private int selectedTab = 0;
        /**
         * True while match types load, which shows the spinner on tab 1.
         */
        private boolean loading;

        /**
         * The list must hold all five tabs; the constructor opens tab 0 straight away.
         */
        public FilterTabAdapter(ArrayList<FilterTab> tabs)
        {
            this.tabs = tabs;
            onTabSelected(tabs.get(0), 0);
        }

        /**
         * Returns the badge number for a tab. Tabs 4 and 2 report 1 when they hold any value, and
         * list tabs report how many entries are selected. Example: going status with Going and
         * Maybe picked gives 2, while a date tab with only a from date and no hide-past gives 0,
         * since getSelectedDateRange needs both ends.
         */
        private int countSelectedValues(int tabIndex)
        {
            Logger.logLine("FilterEventActivity", "getSelectedFilterValues()");
            if (tabIndex == 4)
            {
                if ((getSelectedDateRange() != null) || (FilterEventActivity.this.filterTabAdapter.getHidePastFlag() != 0)) {
                    return 1;
                }
            }
            else
            {
                if (tabIndex == 2)
                {
                    if (getOpponentTeamName() != null) {
                        return 1;
                    }
                }
                else
                {
                    FilterTab tab = tabs.get(tabIndex);
                    if ((tab != null) && (tab.values != null))
                    {
                        int i = 0;

                        for(FilterValue value : tab.values)
                        {
                            if ((value != null) && (value.selected)) {
                                i++;
                            }
                        }
                        return i;
                    }
                }
            }
            return 0;
        }

        /**
         * Shows the panel for the chosen tab and hides the other two, closing the keyboard first.
         * The date and opponent tabs copy their stored values into the views, and list tabs hand
         * their values to the shared ValueAdapter. A match type load already under way makes the
         * event type reload below return at once.
         */
        private void onTabSelected(FilterTab tab, final int tabIndex)
        {
            Logger.logLine("FilterEventActivity", "onFilterTabClicked()");
            this.selectedTab = tabIndex;
            UiUtils.hideKeyboardAndRestore(FilterEventActivity.this, FilterEventActivity.this.opponentTeamNameEdit);

            if (selectedTab == 4)
            {
                FilterEventActivity.this.valueRecycler.setVisibility(View.GONE);
                FilterEventActivity.this.opponentNameSection.setVisibility(View.GONE);
                FilterEventActivity.this.dateFilterSection.setVisibility(View.VISIBLE);

                // Opening the date tab with hide-past on also wipes any stored dates, which keeps
                // the two exclusive.
                if (tab.hidePast)
                {
                    tab.fromDate = null;
                    tab.toDate = null;
                    FilterEventActivity.this.hidePastCheckBox.setChecked(true);
                    FilterEventActivity.this.fromDateText.setText(null);
                    FilterEventActivity.this.toDateText.setText(null);
                }
                else
                {
                    FilterEventActivity.this.hidePastCheckBox.setChecked(false);
                    // Stored dates are shown through DateHelper.formatFriendlyDate with the
                    // yyyy-MM-dd pattern.
                    FilterEventActivity.this.fromDateText.setText(DateHelper.formatFriendlyDate(tab.fromDate, "yyyy-MM-dd", hostActivity, false));
                    FilterEventActivity.this.toDateText.setText(DateHelper.formatFriendlyDate(tab.toDate, "yyyy-MM-dd", hostActivity, false));
                }
            }
            else if (selectedTab == 2)
            {
                FilterEventActivity.this.opponentNameSection.setVisibility(View.VISIBLE);
                FilterEventActivity.this.valueRecycler.setVisibility(View.GONE);
                FilterEventActivity.this.dateFilterSection.setVisibility(View.GONE);
                FilterEventActivity.this.opponentTeamNameEdit.setText(tab.opponentName);
            }
            else
            {
                FilterEventActivity.this.valueRecycler.setVisibility(View.VISIBLE);
                FilterEventActivity.this.dateFilterSection.setVisibility(View.GONE);
                FilterEventActivity.this.opponentNameSection.setVisibility(View.GONE);

                if (FilterEventActivity.this.valueAdapter != null) {
                    FilterEventActivity.this.valueAdapter.setItems(tab.values, tabIndex);
                } else {
                    FilterEventActivity.this.valueAdapter = new ValueAdapter(tab.values, tabIndex);
                }

                FilterEventActivity.this.valueRecycler.setAdapter(FilterEventActivity.this.valueAdapter);
                if (this.selectedTab == 1)
                {
                    if ((tab.values == null) || (tab.values.isEmpty())) {
                        getMatchTypeLoader().loadMatchTypes();
                    }
                }
            }
            // Redraws the tab column so the highlight moves to the new tab.
            notifyDataSetChanged();
        }

        /**
         * Passes when both dates are set or both are empty. With only one end set, it shows a
         * dialog naming the missing end, switches to the date tab and returns false. Example: a
         * from date with no to date shows please_select_to_date.
         */
        public boolean validateDateRange() {
            Logger.logLine("FilterEventActivity", "validateDateRange()");
            boolean ret = true;
            FilterTab tab = tabs.get(4);
            if (tab != null)
            {
                String fromDate = tab.fromDate;
                String toDate = tab.toDate;
                if (!TextUtils.isEmpty(fromDate) && TextUtils.isEmpty(toDate))
                {
                    ret = false;
                    Bundle bundle = new Bundle(2);
                    bundle.putString("FilterEventActivity#DIALOG_TITLE",
                            FilterEventActivity.this.getResources().getString(R.string.app_name));
                    bundle.putString("FilterEventActivity#DIALOG_MESSAGE",
                            FilterEventActivity.this.getResources().getString(
                            R.string.please_select_to_date));

                    showCustomDialog(1, bundle);
                    onTabSelected(tab, 4);
                }
                else if (TextUtils.isEmpty(fromDate) && !TextUtils.isEmpty(toDate))
                {
                    ret =false;
                    Bundle bundle = new Bundle(2);
                    bundle.putString("FilterEventActivity#DIALOG_TITLE",
                            getResources().getString(R.string.app_name));
                    bundle.putString("FilterEventActivity#DIALOG_MESSAGE",
                            getResources().getString(R.string.please_select_from_date));
                    showCustomDialog(1, bundle);
                    onTabSelected(tab, 4);
                }
            }

            return ret;
        }

        /**
         * Reads the start date stored on tab 4; used to seed the picker.
         */
        public String getFromDate()
        {
            FilterTab tab = this.tabs.get(4);
            if (tab != null) {
                return tab.fromDate;
            }
            return null;
        }

        /**
         * 6 means hide-past and 0 means off. The value is saved as showEvent and read back by
         * getFilterPastFlagFromCache.
         */
        public byte getHidePastFlag()
        {
            Logger.logLine("FilterEventActivity", "getHidePastFlag()");
            FilterTab tab = this.tabs.get(4);
            if ((tab != null) && (tab.hidePast)) {
                return 6;
            }
            return 0;
        }

        public int getItemCount()
        {
            if (this.tabs == null) {
                return 0;
            }
            return this.tabs.size();
        }

        /**
         * Returns null for a null or empty name, so an empty field never counts as a filter.
         */
        public String getOpponentTeamName()
        {
            Logger.logLine("FilterEventActivity", "getOpponentTeamName()");
            FilterTab tab = this.tabs.get(2);

            if ((tab != null) && (!TextUtils.isEmpty(tab.opponentName)) && (!TextUtils.isEmpty(tab.opponentName))) {
                return tab.opponentName;
            }
            return null;
        }

        /**
         * Returns [from, to] only when both are set. This order matches how prepareFilterTabs
         * reads the saved pair back.
         */
        public ArrayList<String> getSelectedDateRange()
        {
            Logger.logLine("FilterEventActivity", "getSelectedDate()");
            FilterTab dateRangeTab = this.tabs.get(4);

            if ((dateRangeTab != null) && (!TextUtils.isEmpty(dateRangeTab.fromDate)) && (!TextUtils.isEmpty(dateRangeTab.toDate)))
            {
                ArrayList<String> dateRange = new ArrayList();
                dateRange.add(dateRangeTab.fromDate);
                dateRange.add(dateRangeTab.toDate);
                return dateRange;
            }
            return null;
        }

        /**
         * Collects the labels of selected event types. An empty result becomes null, so an unused
         * tab adds nothing to the saved filter.
         */
        public ArrayList<String> getSelectedEventTypes()
        {
            FilterTab eventTypeTab = this.tabs.get(1);

            if (eventTypeTab != null)
            {
                ArrayList<String> selectedTypes = new ArrayList();

                for(FilterValue value:eventTypeTab.values) {
                    if ((value != null) && (value.selected)) {
                        selectedTypes.add(value.label);
                    }
                }

                if (!selectedTypes.isEmpty()) {
                    return selectedTypes;
                }
            }
            return null;
        }

        /**
         * Collects status codes, not labels, or returns null when none is selected.
         */
        public ArrayList<String> getSelectedGoingStatuses()
        {
            FilterTab statusesTab = this.tabs.get(3);

            if (statusesTab != null)
            {
                ArrayList<String> selectedStatuses = new ArrayList();

                for (FilterValue status : statusesTab.values) {
                    if ((status != null) && (status.selected)) {
                        selectedStatuses.add(status.value);
                    }
                }

                if (!selectedStatuses.isEmpty()) {
                    return selectedStatuses;
                }
            }
            return null;
        }

        /**
         * Collects the ids of selected teams, or returns null when none is selected.
         */
        public ArrayList<String> getSelectedTeamIds()
        {
            FilterTab tabValue = this.tabs.get(0);

            if ((tabValue != null) && (tabValue.values != null))
            {
                ArrayList<String> selectedTeams = new ArrayList();

                for(FilterValue filterValue : tabValue.values) {
                    if ((filterValue != null) && (filterValue.selected)) {
                        selectedTeams.add(filterValue.teamId);
                    }
                }

                if (!selectedTeams.isEmpty()) {
                    return selectedTeams;
                }
            }
            return null;
        }

        /**
         * Reads the end date stored on tab 4; used to seed the picker.
         */
        public String getToDate()
        {
            FilterTab tab = this.tabs.get(4);
            if (tab != null) {
                return tab.toDate;
            }
            return null;
        }

        /**
         * Clears the tab 1 spinner; paired with showProgressBar around each request.
         */
        void hideProgressBar()
        {
            Logger.logLine("FilterEventActivity", "hideProgressBarInEventTypeTab()");
            this.loading = false;
            notifyDataSetChanged();
        }

        /**
         * True only when every getter reports nothing set and hide-past is off. It decides both
         * whether Apply saves null and whether Reset is offered.
         */
        public boolean isFilterEmpty()
        {
            return (FilterEventActivity.this.filterTabAdapter.getSelectedTeamIds() == null) && (FilterEventActivity.this.filterTabAdapter.getSelectedEventTypes() == null)
                    && (FilterEventActivity.this.filterTabAdapter.getSelectedGoingStatuses() == null) && (FilterEventActivity.this.filterTabAdapter.getSelectedDateRange() == null)
                    && (FilterEventActivity.this.filterTabAdapter.getOpponentTeamName() == null) && (FilterEventActivity.this.filterTabAdapter.getHidePastFlag() == 0);
        }

        @Override
        @SuppressLint("NewApi")
        public void onBindViewHolder(FilterTabAdapter.TabViewHolder holder, final int position)
        {
            final FilterEventActivity.FilterTab tab = this.tabs.get(position);
            if (tab != null)
            {
                holder.nameText.setText(tab.title);
                holder.rowLayout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        onTabSelected(tab, position);
                    }
                });

                // The badge is hidden for a count of 0 and otherwise shows the number as text.
                int selectedCount = countSelectedValues(position);
                if (selectedCount > 0)
                {
                    holder.countText.setVisibility(View.VISIBLE);
                    holder.countText.setText(selectedCount + "");
                }
                else
                {
                    holder.countText.setVisibility(View.GONE);
                }

                // The open tab gets a light background and primary text, and the rest use the
                // shade1 drawable with secondary text. setBackground exists only from API 16, so
                // older versions use setBackgroundDrawable.
                if (this.selectedTab == position)
                {
                    holder.rowLayout.setBackgroundColor(FilterEventActivity.this.getResources().getColor(R.color.ghost_white));
                    holder.nameText.setTextColor(FilterEventActivity.this.getResources().getColor(R.color.primary_text));
                }
                else
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        holder.rowLayout.setBackgroundDrawable(FilterEventActivity.this.getResources().getDrawable(R.drawable.shade1));
                    } else {
                        holder.rowLayout.setBackground(FilterEventActivity.this.getResources().getDrawable(R.drawable.shade1));
                    }
                    holder.nameText.setTextColor(FilterEventActivity.this.getResources().getColor(R.color.secondary_text));
                }

                // Only the event type row shows a spinner, and only while loading is true.
                if ((position == 1) && (this.loading) ) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                }
            }
        }

        public TabViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            return new TabViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_for_filter_tab, viewGroup, false));
        }

        /**
         * Swaps in a new tab list and reopens tab 0, so the previously open tab is not kept.
         */
        public void replaceTabs(ArrayList<FilterTab> tabs)
        {
            this.tabs = tabs;
            notifyDataSetChanged();
            onTabSelected(this.tabs.get(0), 0);
        }

        /**
         * Stores the date without checks; validateDateRange checks the pairing only on Apply.
         */
        public void setFromDate(String fromDate)
        {
            FilterTab tab = this.tabs.get(4);
            if (tab != null) {
                tab.fromDate = fromDate;
            }
        }

        /**
         * Only changes the stored flag. Callers clear dates or refresh the counts themselves.
         */
        public void setHidePastFlag(boolean checked)
        {
            Logger.logLine("FilterEventActivity", "setHidePastFlag()");
            FilterTab tab  = this.tabs.get(4);
            if (tab != null)
            {
                tab.hidePast = checked;
            }
        }

        /**
         * Accepts null or empty text; getOpponentTeamName filters those out.
         */
        public void setOpponentTeamName(String opponentTeamName)
        {
            FilterTab tab= this.tabs.get(2);
            if (tab != null) {
                tab.opponentName = opponentTeamName;
            }
        }

        /**
         * Stores the date without checks, like setFromDate.
         */
        public void setToDate(String toDate)
        {
            FilterTab tab = this.tabs.get(4);
            if (tab != null) {
                tab.toDate = toDate;
            }
        }

        /**
         * Marks tab 1 as loading and redraws the tab column so its spinner appears.
         */
        void showProgressBar()
        {
            Logger.logLine("FilterEventActivity", "showProgressBarInEventTypeTab()");
            this.loading = true;
            notifyDataSetChanged();
        }

        /**
         * Rebuilds tab 1 from the fetched names, taking selections from the saved filter rather
         * than from any earlier on-screen ticks. The value list is redrawn only if tab 1 is the
         * one open; otherwise the new values appear the next time it is opened.
         */
        void updateEventTypeValues(ArrayList<String> eventTypes)
        {
            Logger.logLine("FilterEventActivity", "updateEventTypeValues()");
                FilterTab tab = tabs.get(1);
                if (tab != null)
                {
                    tab.values = prepareEventTypeItems(eventTypes);
                    if ((FilterEventActivity.this.filterTabAdapter != null) && (selectedTab == 1))
                    {
                        valueAdapter.setItems(tab.values, 1);
                        valueAdapter.notifyDataSetChanged();
                    }
                }

        }

        public class TabViewHolder
                extends RecyclerView.ViewHolder
        {
            public RelativeLayout rowLayout;
            public TextView nameText;
            public ProgressBar progressBar;
            public TextView countText;

            public TabViewHolder(View view)
            {
                super(view);
                this.nameText = ((TextView)view.findViewById(R.id.TextView_filter_tab_name));
                this.rowLayout = ((RelativeLayout)view.findViewById(R.id.RelativeLayout_filter_tab_row));
                this.countText = ((TextView)view.findViewById(R.id.TextView_filter_tab_count));
                this.progressBar = ((ProgressBar)view.findViewById(R.id.ProgressBar_filter_tab));
            }
        }
    }
}
