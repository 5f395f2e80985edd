/*
 * Shows one paid, ticketed team event and the actions the viewer's role allows on it. onCreate
 * reads the event id, role flags and privilege bits from the launching intent or saved state, sets
 * userRole through applyRoleVisibility, and asks EventRequestHelper to fetch the details; onResume
 * fetches again and onPause detaches the helper. A successful Retrofit response is posted to
 * CustomHandler, which fills the views and refreshes fields such as publicUrl, paid, repeats,
 * paymentGateway, the discount values and eventInfo. The menu, the actions dialog, the calendar
 * export and the buy-ticket button later read those fields. The fetch and the delete share one
 * requestInProgress flag, so a new request is ignored while either one is pending.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DeleteScheduleResponse;
import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleDetailsResponse;
import com.brirorix.instateam.model.Venue;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Relies on inherited members that are not declared here: networkCalls, alertDialog,
 * showAlertDialog, createAlertDialogBuilder, the progress indicator calls, showMessageText,
 * showMessageRes and refreshOptionsMenu. Before the first render, each response-derived field
 * still holds its Java default (null, false or 0).
 */
public class PaidEventDetailActivity extends BaseActivity {

    /**
     * Share link from the last rendered response. It is reset to null at the start of every
     * render, so a failed or empty response hides the share menu item, the share dialog item and
     * the share row.
     */
    private String publicUrl;
    /**
     * Created in onCreate, before the first fetch. Fetch callbacks post what=1 messages to it with
     * the response as obj.
     */
    private CustomHandler handler;
    /**
     * The lazy getter can create this. onCreate always replaces it with a fresh helper that is
     * bound to this activity.
     */
    private EventRequestHelper eventHelper;
    /**
     * Null until a render succeeds. It is cleared again when a later render starts, so
     * addToCalendar does nothing while no event data is available.
     */
    private EventInfo eventInfo;
    /**
     * Read from the intent or from saved state. It is sent as scheduleId in the detail and delete
     * requests and passed to every child screen.
     */
    private String eventId;
    /**
     * Passed to the edit screen. It is also sent as the "date" parameter when a single occurrence
     * is deleted.
     */
    private String createDate;
    /**
     * Starts as the intent value. Each successful render overwrites it with the response's
     * currency symbol, so the edit screen and the saved state get the server's value once it has
     * loaded.
     */
    private String currencySymbol;
    private String teamName;
    /**
     * Together with manager and privilege, these inputs decide userRole in applyRoleVisibility.
     * privilege is a bit set that is tested with Person.hasPrivilege.
     */
    private boolean admin;
    private boolean manager;
    private int privilege;
    /**
     * Copied from the payee info on each render. It becomes -1 when the response has no payee
     * info, and it stays 0 before the first render.
     */
    private int paymentGateway;
    /**
     * Assigned only in applyRoleVisibility, and only to 0, 1 or 2.
     */
    private int userRole; // 0 => member, 1 => admin, 2 => manager
    /**
     * True when the response marks the event as paid. It then adds the "my tickets" entries, and
     * it can keep the options button visible for a plain member.
     */
    private boolean paid;
    private PayeeAccount payeeAccount;
    /**
     * The two discount values are forwarded to BuyTicketActivity. They are 0 until a response has
     * been rendered.
     */
    private int discountTicketCount;
    private double discountPercent;
    /**
     * Picks the delete options after the delete is confirmed: the four-entry series list when
     * true, the two-entry single-event list when false.
     */
    private boolean repeats;

    /**
     * Guard shared by getEventDetail and deleteEvent. It is set before the checks and cleared on
     * every early exit and in every callback path that reaches the UI.
     */
    private boolean requestInProgress;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Caches the singleton from the image library on first use.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built once and reused. The options cache images both in memory and on disk and decode them
     * as full 32-bit ARGB bitmaps.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    /**
     * A helper created here has no activity until setActivity is called. Until then its requests
     * clear the guard and return without doing anything.
     */
    private EventRequestHelper getEventHelper() {
        if (eventHelper == null) {
            eventHelper = new EventRequestHelper();
        }
        return eventHelper;
    }

    /**
     * Hands the edit screen the current id, creation date and currency symbol. After a render,
     * that symbol is the server's value.
     */
    private void openEditEvent() {
        Intent intent = new Intent(this, EditPaidEventActivity.class);
        intent.putExtra("EditPaidEventActivity#EVENT_ID", eventId);
        intent.putExtra("EditPaidEventActivity#EVENT_CREATE_DATE", createDate);
        intent.putExtra("EditPaidEventActivity#CURRENCY_SYMBOL", currencySymbol);
        startActivity(intent);
    }

    /**
     * Builds the option list from the role, the paid flag and publicUrl. The click handler then
     * finds the action by comparing the chosen label with each string resource, not by index,
     * because the list's makeup changes. Example: a member with paid=true and a public link sees
     * [my tickets, share buy url], so index 1 matches share_buy_url and opens the share chooser.
     */
    private void showEventActions(boolean paid) {
        Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "showEventActions()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Consumes the first press of the search key, so that key is swallowed while the dialog is
        // open.
        builder.setOnKeyListener(new AlertDialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        final Resources resources = getResources();
        List<String> arrList = new ArrayList<String>();
        // Staff (owner, admin or manager role) get the messaging, managers, members, sale items,
        // edit and delete entries.
        if (Schedule.isOwner(userRole) || Schedule.isAdmin(userRole)
                || Schedule.isManager(userRole)) {
            arrList.add(resources.getString(R.string.send_message_via_email));
            arrList.add(resources.getString(R.string.managers));
            arrList.add(resources.getString(R.string.registered_members));
            arrList.add(resources.getString(R.string.add_remove_sale_items));
            // Transactions need the owner or admin role, or privilege bit 67108864.
            // applyRoleVisibility uses the same bit for the transactions row.
            if (Schedule.isOwner(userRole) || Schedule.isAdmin(userRole) || Person.hasPrivilege(privilege, 67108864)) {
                arrList.add(resources.getString(R.string.view_transactions));
            }
            arrList.add(resources.getString(R.string.edit_event));
            arrList.add(resources.getString(R.string.delete_event));
        }

        if (paid) {
            arrList.add(resources.getString(R.string.my_tickets));
        }
        if (!TextUtils.isEmpty(publicUrl)) {
            arrList.add(resources.getString(R.string.share_buy_url));
        }

        // With an empty list no dialog is built. onCreate's handler hides the options button in
        // exactly that case for members.
        if (arrList.size() > 0) {
            final String[] items = arrList.toArray(new String[arrList.size()]);
            builder.setItems(items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // alertDialog is the inherited field that was assigned this dialog
                            // before it was shown, so this call closes the options list before the
                            // chosen action runs.
                            alertDialog.dismiss();
                            if (items[item].equalsIgnoreCase(resources.getString(R.string.send_message_via_email))) {
                                Intent intent = new Intent(PaidEventDetailActivity.this, SearchMemberActivity.class);
                                intent.putExtra("SearchMemberActivity#EVENT_ID", eventId);
                                intent.putExtra("SearchMemberActivity#PAYMENT_GATEWAY", paymentGateway);
                                startActivity(intent);
                            } else if (items[item].equalsIgnoreCase(resources.getString(R.string.managers))) {
                                Intent intent = new Intent(PaidEventDetailActivity.this, ManagerListActivity.class);
                                intent.putExtra("ManagerListActivity#EVENT_ID", eventId);
                                startActivity(intent);
                            } else if (items[item].equalsIgnoreCase(resources.getString(R.string.registered_members))) {
                                Intent intent = new Intent(PaidEventDetailActivity.this, PaidMembersActivity.class);
                                intent.putExtra("PaidMembersActivity#EVENT_ID", eventId);
                                intent.putExtra("PaidMembersActivity#PAYMENT_GATEWAY", paymentGateway);
                                startActivity(intent);
                            } else if (items[item].equalsIgnoreCase(resources.getString(R.string.add_remove_sale_items))) {
                                Intent intent = new Intent(PaidEventDetailActivity.this, SaleItemListActivity.class);
                                intent.putExtra("SaleItemListActivity#EVENT_ID", eventId);
                                startActivity(intent);
                            } else if (items[item].equalsIgnoreCase(resources.getString(R.string.my_tickets))) {
                                openMyTickets();
                            } else if (items[item].equalsIgnoreCase(resources.getString(R.string.view_transactions))) {
                                openTransactions();
                            } else if (items[item].equalsIgnoreCase(resources.getString(R.string.share_buy_url))) {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, publicUrl);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_buy_url)));
                            } else if (items[item].equalsIgnoreCase(resources.getString(R.string.edit_event))) {
                                openEditEvent();
                            } else if (items[item].equalsIgnoreCase(resources.getString(R.string.delete_event))) {
                                // Deleting takes two steps: a confirm dialog, then a list that
                                // chooses scope and notification.
                                showAlertDialog(
                                        createAlertDialogBuilder()
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.want_to_delete_paid_event)
                                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Closes the confirm dialog, then builds the scope
                                                        // list. The scope list is stored in alertDialog
                                                        // below.
                                                        alertDialog.dismiss();
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(PaidEventDetailActivity.this);

                                                        // Series options: entries 0 and 1 send
                                                        // date=createDate with deleteType "1"; entries 2 and
                                                        // 3 send no date with deleteType "2". Even entries
                                                        // send dontNotify "false" and odd entries send
                                                        // "true". Any other index sends nothing.
                                                        if (repeats) {
                                                            String[] options = getResources().getStringArray(R.array.delete_series);
                                                            builder.setItems(options, new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    // Every choice sends scheduleId. deleteEvent strips
                                                                    // null values before sending, so a null eventId or
                                                                    // createDate is dropped rather than sent.
                                                                    HashMap<String, String> params = new HashMap<String, String>();
                                                                    params.put("scheduleId", eventId);
                                                                    switch (which) {
                                                                        case 0:
                                                                            params.put("date", createDate);
                                                                            params.put("deleteType", "1");
                                                                            params.put("dontNotify", "false");
                                                                            getEventHelper().deleteEvent(params);
                                                                            break;
                                                                        case 1:
                                                                            params.put("date", createDate);
                                                                            params.put("deleteType", "1");
                                                                            params.put("dontNotify", "true");
                                                                            getEventHelper().deleteEvent(params);
                                                                            break;
                                                                        case 2:
                                                                            params.put("deleteType", "2");
                                                                            params.put("dontNotify", "false");
                                                                            getEventHelper().deleteEvent(params);
                                                                            break;
                                                                        case 3:
                                                                            params.put("deleteType", "2");
                                                                            params.put("dontNotify", "true");
                                                                            getEventHelper().deleteEvent(params);
                                                                            break;

                                                                        default:
                                                                            break;
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            // A non-repeating event offers only the first two
                                                            // choices, which are the same as series entries 0
                                                            // and 1.
                                                            String[] options = getResources().getStringArray(R.array.delete_event);
                                                            builder.setItems(options, new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Unlike the series branch, this branch dismisses
                                                                    // the list after the request has started, not before
                                                                    // building the parameters.
                                                                    HashMap<String, String> params = new HashMap<String, String>();
                                                                    params.put("scheduleId", eventId);
                                                                    switch (which) {
                                                                        case 0:
                                                                            params.put("date", createDate);
                                                                            params.put("deleteType", "1");
                                                                            params.put("dontNotify", "false");
                                                                            getEventHelper().deleteEvent(params);
                                                                            break;
                                                                        case 1:
                                                                            params.put("date", createDate);
                                                                            params.put("deleteType", "1");
                                                                            params.put("dontNotify", "true");
                                                                            getEventHelper().deleteEvent(params);
                                                                            break;

                                                                        default:
                                                                            break;
                                                                    }
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                        }
                                                        // Replaces the inherited alertDialog reference, so
                                                        // the next alertDialog.dismiss() targets this list.
                                                        alertDialog = builder.create();
                                                        alertDialog.setCanceledOnTouchOutside(true);
                                                        alertDialog.show();
                                                    }
                                                })
                                                .setNegativeButton(R.string.cancel,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                                alertDialog.dismiss();
                                                            }
                                                        })
                        );
                            }
                        }
                    });
            // Closes any dialog still held in the shared field before the field is pointed at the
            // new one.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    }

    /**
     * Opens the server's transaction report for this event in the in-app web view, with
     * interstitial ads turned on for that screen.
     */
    private void openTransactions() {
        Intent intent = new Intent(this, CustomWebViewActivity.class);
        intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.paidEventReportUrl(eventId));
        intent.putExtra("CustomWebviewFragment#title", getString(R.string.transactions));
        intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
        startActivity(intent);
    }

    /**
     * Builds a calendar insert intent from eventInfo. Times are minutes after midnight, stored as
     * strings. Example: date "2024-05-10" with startTime "570" gives 9:30 on that day (570/60=9,
     * 570%60=30). endTime "690" with no endDate gives 11:30 on the same day. A malformed date or a
     * non-numeric time throws, and the catch shows an error dialog.
     */
    private void addToCalendar() {
        Logger.logLine(PaidEventDetailActivity.class.getSimpleName(), "addToCalendar()");
        if (eventInfo == null) {
            return;
        }
        Resources resources = getResources();
        try {
            Intent calIntent = new Intent(Intent.ACTION_EDIT);
            calIntent.setType("vnd.android.cursor.item/event");
            // Starts as a timed event and becomes all-day below only when both times are empty.
            calIntent.putExtra("allDay", false);
            if (eventInfo.title != null) {
                calIntent.putExtra("title", eventInfo.title);
            }

            // Without a date the intent carries no begin time, no end time and no all-day
            // override.
            if (eventInfo.date != null) {
                // The pattern is parsed in the device's default time zone, so the begin and end
                // times are local wall-clock times.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date date = dateFormat.parse(eventInfo.date);
                if (!TextUtils.isEmpty(eventInfo.startTime)) {
                    // Integer.parseInt throws NumberFormatException on text like "9:30". The catch
                    // below handles it.
                    int minutes = Integer.parseInt(eventInfo.startTime);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
                    calendar.set(Calendar.MINUTE, minutes % 60);
                    calIntent.putExtra("beginTime", calendar.getTimeInMillis());
                }

                if (!TextUtils.isEmpty(eventInfo.endTime)) {
                    int minutes = Integer.parseInt(eventInfo.endTime);
                    // The end time is applied to endDate when present, otherwise to the start
                    // date. This allows multi-day events.
                    Date endDay = TextUtils.isEmpty(eventInfo.endDate) ? date : dateFormat.parse(eventInfo.endDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(endDay);
                    calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
                    calendar.set(Calendar.MINUTE, minutes % 60);
                    calIntent.putExtra("endTime", calendar.getTimeInMillis());
                }

                if (TextUtils.isEmpty(eventInfo.startTime) && TextUtils.isEmpty(eventInfo.endTime)) {
                    calIntent.putExtra("allDay", true);
                }
            }

            if (!TextUtils.isEmpty(eventInfo.description)) {
                calIntent.putExtra("description", eventInfo.description);
            }
            if (!TextUtils.isEmpty(eventInfo.location)) {
                calIntent.putExtra("eventLocation", eventInfo.location);
            }
            // Goes through a chooser so the user picks which calendar app receives the event.
            startActivity(Intent.createChooser(calIntent, resources.getString(R.string.title_calendar_event)));
        } catch (Exception e) {
            showAlertDialog(
                    createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.error_loading_calendar)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }));
        }
    }

    /**
     * Saves the same keys that onCreate reads. Response-derived fields are not saved because
     * onResume fetches them again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PaidEventDetailActivity#EVENT_ID", this.eventId);
        outState.putString("PaidEventDetailActivity#EVENT_CREATE_DATE", this.createDate);
        outState.putString("PaidEventDetailActivity#CURRENCY_SYMBOL", this.currencySymbol);
        outState.putString("PaidEventDetailActivity#TEAM_NAME", teamName);
        outState.putBoolean("PaidEventDetailActivity#IS_ADMIN", admin);
        outState.putBoolean("PaidEventDetailActivity#IS_MANAGER", manager);
        outState.putInt("PaidEventDetailActivity#PRIVILEGE", privilege);
    }

    /**
     * Plain holder for the event fields copied from the last rendered response. addToCalendar
     * reads only from it.
     */
    private class EventInfo {
        public String title;
        public String date;
        public String startTime;
        public String endTime;
        public String description;
        public String location;
        public String endDate;
    }

    /**
     * Only logs. No child screen's result is used here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "onActivityResult()");

    }

    /**
     * The views that get click listeners here must exist in activity_paid_event_detail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "onCreate()");

        setContentView(R.layout.activity_paid_event_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The content stays hidden until a successful render makes it visible.
        findViewById(R.id.RelativeLayout_ui_container).setVisibility(View.GONE);

        CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        // Hides the title while the toolbar is expanded. It shows only when the toolbar collapses.
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));

        // A fresh launch reads the intent extras. A recreated activity reads its own saved bundle,
        // which uses the same keys.
        if (savedInstanceState == null) {
            Bundle extras;
            Intent intent = getIntent();
            // With no extras, every field keeps its default and applyRoleVisibility is not called.
            // userRole then stays 0, and the role-specific views keep the visibility set in the
            // layout.
            if (intent != null && (extras = intent.getExtras()) != null) {
                eventId = extras.getString("PaidEventDetailActivity#EVENT_ID");
                this.createDate = extras.getString("PaidEventDetailActivity#EVENT_CREATE_DATE");
                currencySymbol = extras.getString("PaidEventDetailActivity#CURRENCY_SYMBOL");
                teamName = extras.getString("PaidEventDetailActivity#TEAM_NAME");
                privilege = extras.getInt("PaidEventDetailActivity#PRIVILEGE", 0);
                admin = extras.getBoolean("PaidEventDetailActivity#IS_ADMIN", false);
                manager = extras.getBoolean("PaidEventDetailActivity#IS_MANAGER", false);
                applyRoleVisibility();
            }
        } else {
            Bundle extras = savedInstanceState;
            eventId = extras.getString("PaidEventDetailActivity#EVENT_ID");
            this.createDate = extras.getString("PaidEventDetailActivity#EVENT_CREATE_DATE");
            currencySymbol = extras.getString("PaidEventDetailActivity#CURRENCY_SYMBOL");
            teamName = extras.getString("PaidEventDetailActivity#TEAM_NAME");
            privilege = extras.getInt("PaidEventDetailActivity#PRIVILEGE", 0);
            admin = extras.getBoolean("PaidEventDetailActivity#IS_ADMIN", false);
            manager = extras.getBoolean("PaidEventDetailActivity#IS_MANAGER", false);
            applyRoleVisibility();
        }

        // The handler must exist before the first fetch, because a fetch callback posts to it.
        handler = new CustomHandler(this);
        // onResume runs right after this and calls getEventDetail again. While this first request
        // is pending, requestInProgress is true and the second call returns at once. If there is
        // no network, the flag is cleared and each call shows the no-network dialog.
        eventHelper = new EventRequestHelper();
        eventHelper.setActivity(this);
        eventHelper.getEventDetail();

        // The scanner receives the event id under its fundraiser-id key, together with the gateway
        // from the last render.
        findViewById(R.id.TextView_option_scan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaidEventDetailActivity.this, ScannerActivity.class);
                intent.putExtra("ScannerActivity#STRING_EXTRA_FUNDRAISER_ID", eventId);
                intent.putExtra("ScannerActivity#PAYMENT_GATEWAY", paymentGateway);
                startActivity(intent);
            }
        });

        findViewById(R.id.TextView_option_sell).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaidEventDetailActivity.this, AssignSaleItemsActivity.class);
                intent.putExtra("AssignSaleItemsActivity#EVENT_ID", eventId);
                intent.putExtra("AssignSaleItemsActivity#PAYMENT_GATEWAY", paymentGateway);
                startActivity(intent);
            }
        });

        findViewById(R.id.TextView_option_add_to_calendar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addToCalendar();
            }
        });

        // Opens the actions dialog using the paid flag from the last render.
        findViewById(R.id.TextView_options).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEventActions(paid);
            }
        });

        // Discount values and gateway come from the last render, so before any response they are
        // sent as 0, 0.0 and 0. The render turns this button's clicks off when tickets are sold
        // out.
        findViewById(R.id.TextView_buy_ticket_action).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PaidEventDetailActivity.this, BuyTicketActivity.class);
                intent.putExtra("BuyTicketActivity#EVENT_ID", eventId);
                intent.putExtra("BuyTicketActivity#DISCOUNT_PERCENT", discountPercent);
                intent.putExtra("BuyTicketActivity#DISCOUNTED_TICKET_COUNT", discountTicketCount);
                intent.putExtra("BuyTicketActivity#PAYMENT_GATEWAY", paymentGateway);
                startActivity(intent);
            }
        });

        // These stay hidden until a render shows them based on the role, paid and publicUrl.
        findViewById(R.id.TextView_options).setVisibility(View.GONE);
        findViewById(R.id.view_separator4).setVisibility(View.GONE);
        findViewById(R.id.TextView_share_event_label).setVisibility(View.GONE);
        findViewById(R.id.TextView_share_event).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.TextView_team_name)).setText(String.format(getResources().getString(R.string.team_name_x), teamName));

        // The transactions row is shown or hidden by applyRoleVisibility. This only wires its
        // click.
        findViewById(R.id.TextView_view_transactions).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openTransactions();
            }
        });
    }

    /**
     * admin wins first. Otherwise the manager flag or any of bits 8192, 67108864 and 16777216
     * gives role 2, and anything else gives role 0. Example: admin=false, manager=false,
     * privilege=8192 gives role 2 with scan, sell and ticket info shown, but transactions hidden
     * because bit 67108864 is absent.
     */
    private void applyRoleVisibility() {
        if (admin) {
            userRole = 1;
            findViewById(R.id.TextView_option_scan).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_option_sell).setVisibility(View.VISIBLE);
            findViewById(R.id.RelativeLayout_admin_ticket_info).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_view_transactions).setVisibility(View.VISIBLE);
        } else if (manager || Person.hasPrivilege(privilege, 8192) || Person.hasPrivilege(privilege, 67108864) || Person.hasPrivilege(privilege, 16777216)) {
            userRole = 2;
            findViewById(R.id.TextView_option_scan).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_option_sell).setVisibility(View.VISIBLE);
            findViewById(R.id.RelativeLayout_admin_ticket_info).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_view_transactions).setVisibility(Person.hasPrivilege(privilege, 67108864) ? View.VISIBLE : View.GONE);
        } else {
            userRole = 0;
            findViewById(R.id.TextView_option_scan).setVisibility(View.GONE);
            findViewById(R.id.TextView_option_sell).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_admin_ticket_info).setVisibility(View.GONE);
            findViewById(R.id.TextView_view_transactions).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilt from scratch on every call. The render calls refreshOptionsMenu so that the share
     * and edit items can appear once data is loaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        if (!TextUtils.isEmpty(publicUrl)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.share_menu, menu);
        }
        TextView eventNameTextView = (TextView) findViewById(R.id.TextView_event_name);
        // A non-empty event name shows that a render has happened. The edit icon is added only
        // after that, and only for the owner, admin or manager role.
        if (eventNameTextView != null && !TextUtils.isEmpty(eventNameTextView.getText().toString().trim()) && (Schedule.isOwner(userRole) || Schedule.isAdmin(userRole) || Schedule.isManager(userRole))) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.icon_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_icon);
            menuItem.setIcon(R.drawable.ic_action_edit);
        }
        // Refresh is always offered, loaded or not.
        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "onDestroy()");
    }

    /**
     * Every item falls through to the superclass after its own handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_icon:
                openEditEvent();
                break;
            case R.id.menu_refresh:
                // Rebinds the helper before fetching, because a helper without an activity drops
                // the request.
                getEventHelper().setActivity(this);
                getEventHelper().getEventDetail();
                break;
            case R.id.menu_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, publicUrl);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_buy_url)));
                break;
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaching makes pending callbacks clear the guard and return without touching the UI. A
     * response that arrives while paused is therefore thrown away and fetched again on resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "onPause()");
        getEventHelper().setActivity(null);
    }

    /**
     * Rebinds and refetches each time the screen returns to the foreground. That includes coming
     * back from edit, buy or delete flows.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "onResume()");
        getEventHelper().setActivity(this);
        getEventHelper().getEventDetail();
    }

    /**
     * Looks tickets up by the stored user email. The ticket screen is view-only unless userRole
     * counts as manager or admin; the owner check used elsewhere is not part of this test.
     */
    private void openMyTickets() {
        Intent intent = new Intent(PaidEventDetailActivity.this, TicketDetailActivity.class);
        intent.putExtra("TicketDetailActivity#TICKET_CODE_OR_EMAIL", PreferenceStore.getUserEmailId());
        intent.putExtra("TicketDetailActivity#EVENT_ID", PaidEventDetailActivity.this.eventId);
        intent.putExtra("TicketDetailActivity#PAYMENT_GATEWAY", paymentGateway);

        // Example: userRole 0 gives view-only true, while userRole 1 or 2 gives false if Schedule
        // maps those to admin and manager.
        intent.putExtra("TicketDetailActivity#TICKET_DETAIL_VIEW_ONLY_MODE", !(Schedule.isManager(userRole) || Schedule.isAdmin(userRole)));
        PaidEventDetailActivity.this.startActivity(intent);
    }

    /**
     * Created on the main thread in onCreate, so the no-argument Handler constructor binds it to
     * the main looper and handleMessage runs on the UI thread.
     */
    private class CustomHandler extends Handler {
        private WeakReference<Activity> activity;

        public CustomHandler(Activity activity) {
            this.activity = new WeakReference<Activity>(activity);
        }

        @SuppressWarnings("static-access")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.logLine(PaidEventDetailActivity.class.getSimpleName(), CustomHandler.class.getSimpleName() + ": handleMessage()");
            if (msg == null) {
                return;
            }
            // Stops when the weak reference has been cleared or the activity is finishing, so a
            // late response never updates a closing screen.
            if (activity == null || activity.get() == null || PaidEventDetailActivity.this.isFinishing()) {
                Logger.logLine(PaidEventDetailActivity.class.getSimpleName(), CustomHandler.class.getSimpleName() + ": handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }
            // 1: render the downloaded event details
            if (msg.what == 1) {
                // Only what=1 is handled. Any other message is ignored after the checks above.
                Logger.logLine(PaidEventDetailActivity.class.getSimpleName(), CustomHandler.class.getSimpleName() + ": handleMessage(): RENDER_TICKET_INFO");
                ScheduleDetailsResponse response = msg.obj != null ? (ScheduleDetailsResponse) msg.obj : null;

                // Cleared first, so a message with no schedule leaves no stale share link and no
                // stale calendar data.
                publicUrl = null;
                eventInfo = null;
                if (response != null && response.schedule != null) {
                    publicUrl = response.schedule.publicUrl;
                    paid = response.schedule.paid;
                    repeats = response.schedule.repeats;
                    // paymentInfo is read without a null check, so every rendered schedule is
                    // expected to carry it.
                    discountTicketCount = response.schedule.paymentInfo.discountTicketCount;
                    discountPercent = response.schedule.paymentInfo.discountPercentage;
                    currencySymbol = response.schedule.paymentInfo.currencySymbol;
                    payeeAccount = response.schedule.paymentInfo.payeeInfo;
                    // -1 marks the event as having no payee. That value is passed on to every
                    // screen that takes the gateway.
                    if (payeeAccount != null) {
                        paymentGateway = payeeAccount.paymentGateway;
                    } else {
                        paymentGateway = -1;
                    }
                    // A plain member with no paid tickets and no public link would get an empty
                    // actions list, so the button is hidden. Every other case shows it.
                    if (Schedule.isMember(userRole) && !paid && TextUtils.isEmpty(publicUrl)) {
                        findViewById(R.id.TextView_options).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.TextView_options).setVisibility(View.VISIBLE);
                    }

                    // The label opens the same ticket screen as the "my tickets" dialog entry.
                    if (paid) {
                        findViewById(R.id.TextView_my_ticket_details_label).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_my_ticket_details_label).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openMyTickets();
                            }
                        });
                    } else {
                        findViewById(R.id.TextView_my_ticket_details_label).setVisibility(View.GONE);
                    }

                    findViewById(R.id.RelativeLayout_ui_container).setVisibility(View.VISIBLE);
                    // Overrides the scan visibility set by applyRoleVisibility. Scanning is shown
                    // only to admin or manager roles, and only on a day the response flags as
                    // today, live or current.
                    findViewById(R.id.TextView_option_scan).setVisibility(Schedule.isAdmin(userRole) || Schedule.isManager(userRole) ?
                            (response.schedule.today || response.schedule.live || response.schedule.current ? View.VISIBLE : View.GONE) :
                            View.GONE);

                    ((TextView) findViewById(R.id.TextView_event_name)).setText(response.schedule.scheduleName);
                    // The whole "about" section is hidden only when both headings and the
                    // description are all empty. Otherwise each part is shown or hidden on its
                    // own.
                    if (
                            (TextUtils.isEmpty(response.schedule.heading1)) &&
                                    (TextUtils.isEmpty(response.schedule.heading2)) &&
                                    (TextUtils.isEmpty(response.schedule.description))
                            ) {
                        findViewById(R.id.view_separator3).setVisibility(View.GONE);
                        findViewById(R.id.TextView_about_event_label).setVisibility(View.GONE);
                        findViewById(R.id.TextView_heading1).setVisibility(View.GONE);
                        findViewById(R.id.TextView_heading2).setVisibility(View.GONE);
                        findViewById(R.id.TextView_event_description_label).setVisibility(View.GONE);
                        findViewById(R.id.TextView_event_description).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.view_separator3).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_about_event_label).setVisibility(View.VISIBLE);

                        if (!TextUtils.isEmpty(response.schedule.heading1)) {
                            findViewById(R.id.TextView_heading1).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.TextView_heading1)).setText(response.schedule.heading1);
                        } else {
                            findViewById(R.id.TextView_heading1).setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(response.schedule.heading2)) {
                            findViewById(R.id.TextView_heading2).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.TextView_heading2)).setText(response.schedule.heading2);
                        } else {
                            findViewById(R.id.TextView_heading2).setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(response.schedule.description)) {
                            findViewById(R.id.TextView_event_description_label).setVisibility(View.VISIBLE);
                            findViewById(R.id.TextView_event_description).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.TextView_event_description)).setText(response.schedule.description);
                        } else {
                            findViewById(R.id.TextView_event_description_label).setVisibility(View.GONE);
                            findViewById(R.id.TextView_event_description).setVisibility(View.GONE);
                        }
                    }

                    ((TextView) findViewById(R.id.TextView_event_public)).setText(response.schedule.publicEvent ? R.string.public_event : R.string.private_event);
                    ((TextView) findViewById(R.id.TextView_event_public_msg)).setText(response.schedule.publicEvent ? R.string.public_event_msg : R.string.private_event_msg);
                    // Appends the sale item count to the sell label. Example: 3 items give the
                    // sell string followed by " (3)", and 0 gives the plain string.
                    if (response.schedule.saleItemsCount > 0) {
                        ((TextView) findViewById(R.id.TextView_option_sell)).setText(getResources().getString(R.string.sell) + " (" + response.schedule.saleItemsCount + ")");
                    } else {
                        ((TextView) findViewById(R.id.TextView_option_sell)).setText(R.string.sell);
                    }

                    // An end date is added on a second line after the till-date label. Both dates
                    // are formatted from yyyy-MM-dd.
                    if (TextUtils.isEmpty(response.schedule.endDate)) {
                        ((TextView) findViewById(R.id.TextView_event_date)).setText(DateHelper.formatFriendlyDate(response.schedule.date, "yyyy-MM-dd", PaidEventDetailActivity.this, false));
                    } else {
                        ((TextView) findViewById(R.id.TextView_event_date)).setText(
                                DateHelper.formatFriendlyDate(response.schedule.date, "yyyy-MM-dd", PaidEventDetailActivity.this, false) +
                                        "\n" + getString(R.string.till_date) + ": " +
                                        DateHelper.formatFriendlyDate(response.schedule.endDate, "yyyy-MM-dd", PaidEventDetailActivity.this, false));
                    }

                    // Times are minutes after midnight and default to 0. An end time counts only
                    // when endTime is non-empty, duration is positive and the parsed value is
                    // above 0. Example: start "1110" and end "1230" with duration 120 format as
                    // (18,30) and (20,30). With duration 0, only (18,30) is shown.
                    int startMinutes = 0;
                    if (!TextUtils.isEmpty(response.schedule.startTime)) {
                        startMinutes = UiUtils.parseIntSafe(response.schedule.startTime);
                    }
                    int endMinutes = 0;
                    if (!TextUtils.isEmpty(response.schedule.endTime) && response.schedule.duration > 0) {
                        endMinutes = UiUtils.parseIntSafe(response.schedule.endTime);
                    }
                    if (endMinutes <= 0) {
                        ((TextView) findViewById(R.id.TextView_event_time)).setText(UiUtils.formatTime12Hour((startMinutes / 60), (startMinutes % 60), true));
                    } else {
                        ((TextView) findViewById(R.id.TextView_event_time)).setText(UiUtils.formatTime12Hour((startMinutes / 60), (startMinutes % 60), true) +
                                " - " + UiUtils.formatTime12Hour((endMinutes / 60), (endMinutes % 60), true));
                    }
                    ((TextView) findViewById(R.id.TextView_ticket_price)).setText(currencySymbol + UiUtils.formatMoney(response.schedule.paymentInfo.ticketPrice));

                    // The special price and its before-date hint are shown only when the response
                    // reports a positive number of special-price days.
                    if (response.schedule.paymentInfo.ticketSpecialPriceDays > 0) {
                        findViewById(R.id.TextView_special_price_label).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_special_price).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_special_price_hint).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.TextView_special_price)).setText(currencySymbol + UiUtils.formatMoney(response.schedule.paymentInfo.ticketSpecialPrice));
                        ((TextView) findViewById(R.id.TextView_special_price_hint)).setText(String.format(getString(R.string.before_x), DateHelper.formatFriendlyDate(response.schedule.paymentInfo.ticketSpecialPriceDate, "yyyy-MM-dd", PaidEventDetailActivity.this, false)));
                    } else {
                        findViewById(R.id.TextView_special_price_label).setVisibility(View.GONE);
                        findViewById(R.id.TextView_special_price).setVisibility(View.GONE);
                        findViewById(R.id.TextView_special_price_hint).setVisibility(View.GONE);
                    }

                    // The location rows appear only with a non-empty address. The venue name is
                    // shown when present, and the address otherwise.
                    if (response.schedule.venue != null && !TextUtils.isEmpty(response.schedule.venue.address)) {
                        findViewById(R.id.TextView_event_location).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_view_event_location).setVisibility(View.VISIBLE);
                        // The secondary label forwards its tap to the location text, so both use
                        // the map handler set below.
                        findViewById(R.id.TextView_view_event_location).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                findViewById(R.id.TextView_event_location).performClick();
                            }
                        });
                        if (!TextUtils.isEmpty(response.schedule.venue.name)) {
                            ((TextView) findViewById(R.id.TextView_event_location)).setText(response.schedule.venue.name);
                        } else {
                            ((TextView) findViewById(R.id.TextView_event_location)).setText(response.schedule.venue.address);
                        }
                    } else {
                        findViewById(R.id.TextView_event_location).setVisibility(View.GONE);
                        findViewById(R.id.TextView_view_event_location).setVisibility(View.GONE);
                    }
                    // Captured as finals for the click handler. A missing venue becomes 0.0
                    // coordinates and a null address.
                    final Venue venue = response.schedule.venue;
                    final double lat = venue != null ? venue.lat : 0.0d;
                    final double lon = venue != null ? venue.lon : 0.0d;
                    final String address = venue != null ? venue.address : null;
                    findViewById(R.id.TextView_event_location).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A zero latitude or longitude counts as missing coordinates, so only
                            // a toast is shown.
                            if ((lat == 0.0d) || (lon == 0.0d)) {
                                ToastUtils.showToast(R.string.venue_coordinates_are_missing, PaidEventDetailActivity.this, false);
                            } else {
                                // The geo URI centres the map on the point and labels the pin with
                                // the address.
                                Uri geoLocation = Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(" + address + ")");
                                Intent intent = new Intent(Intent.ACTION_VIEW, geoLocation);
                                // Aims at the maps app package. If no installed app resolves the
                                // intent, it falls back to the web map URL for the same
                                // coordinates.
                                intent.setPackage("com.google.android.apps.maps");
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    String uri = "https://www.google.com/maps/@?api=1&map_action=map&lat=" + lat + "&lon=" + lon;
                                    Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
                                    fallbackIntent.setData(Uri.parse(uri));
                                    startActivity(fallbackIntent);
                                }
                            }
                        }
                    });

                    // Remaining = ticketCount - ticketsSold. Example: 100-97=3 uses the plural
                    // strings, 100-99=1 uses the singular, and 100-100=0 turns off the buy button
                    // and shows the sold-out text in red on white.
                    if (response.schedule.paymentInfo.ticketCount - response.schedule.paymentInfo.ticketsSold > 0) {
                        if ((response.schedule.paymentInfo.ticketCount - response.schedule.paymentInfo.ticketsSold) == 1) {
                            ((TextView) findViewById(R.id.TextView_remaining_tickets_msg)).setText(String.format(getString(R.string.x_ticket_is_remaining), (response.schedule.paymentInfo.ticketCount - response.schedule.paymentInfo.ticketsSold)));
                        } else {
                            ((TextView) findViewById(R.id.TextView_remaining_tickets_msg)).setText(String.format(getString(R.string.x_tickets_are_remaining), (response.schedule.paymentInfo.ticketCount - response.schedule.paymentInfo.ticketsSold)));
                        }
                        findViewById(R.id.TextView_remaining_tickets_msg).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_buying_allowed_tickets_msg).setVisibility(View.VISIBLE);
                        // The per-member limit picks the singular string only for exactly 1.
                        if (response.schedule.paymentInfo.ticketPerMember == 1) {
                            ((TextView) findViewById(R.id.TextView_buying_allowed_tickets_msg)).setText(String.format(getString(R.string.max_ticket_buy_count_x), ((response.schedule.paymentInfo.ticketPerMember))));
                        } else {
                            ((TextView) findViewById(R.id.TextView_buying_allowed_tickets_msg)).setText(String.format(getString(R.string.max_tickets_buy_count_x), ((response.schedule.paymentInfo.ticketPerMember))));
                        }

                        ((TextView) findViewById(R.id.TextView_buy_ticket_action)).setText(getString(R.string.buy_ticket));
                        findViewById(R.id.TextView_buy_ticket_action).setClickable(true);
                        // A color resource is used as the drawable for a solid background.
                        findViewById(R.id.TextView_buy_ticket_action).setBackground(getResources().getDrawable(R.color.icon_green));
                        ((TextView) findViewById(R.id.TextView_buy_ticket_action)).setTextColor(getResources().getColor(R.color.white));
                    } else {
                        findViewById(R.id.TextView_remaining_tickets_msg).setVisibility(View.GONE);
                        findViewById(R.id.TextView_buying_allowed_tickets_msg).setVisibility(View.GONE);

                        // A non-clickable view does not fire the buy listener from onCreate on a
                        // tap.
                        findViewById(R.id.TextView_buy_ticket_action).setClickable(false);
                        ((TextView) findViewById(R.id.TextView_buy_ticket_action)).setText(R.string.all_tickets_sold_out);
                        findViewById(R.id.TextView_buy_ticket_action).setBackground(getResources().getDrawable(R.color.white));
                        ((TextView) findViewById(R.id.TextView_buy_ticket_action)).setTextColor(getResources().getColor(R.color.red_cross_color));
                    }

                    ((TextView) findViewById(R.id.TextView_ticket_sold)).setText("" + response.schedule.paymentInfo.ticketsSold);
                    ((TextView) findViewById(R.id.TextView_checked_in)).setText("" + response.schedule.paymentInfo.membersCheckedIn);
                    ((TextView) findViewById(R.id.TextView_max_allowed_ticket)).setText("" + response.schedule.paymentInfo.ticketCount);
                    ((TextView) findViewById(R.id.TextView_max_per_member_ticket)).setText("" + response.schedule.paymentInfo.ticketPerMember);
                    ((TextView) findViewById(R.id.TextView_member_processing_fee)).setText(response.schedule.paymentInfo.processingFee ? R.string.yes : R.string.no);

                    // The discount rows appear only for a positive percentage. The value is
                    // formatted with the default NumberFormat, so it follows the device locale.
                    if (response.schedule.paymentInfo.discountPercentage > 0) {
                        findViewById(R.id.TextView_discount_label).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_discount_hint).setVisibility(View.VISIBLE);
                        findViewById(R.id.TextView_discount_value).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.TextView_discount_value)).setText(NumberFormat.getInstance().format(response.schedule.paymentInfo.discountPercentage) + "%");
                        // When members may buy more tickets than the discount threshold, the "or
                        // more" string is used. Otherwise the singular or plural string is chosen
                        // by the threshold. Example: threshold 2 with 5 per member gives
                        // on_x_tickets_or_more with 2, and threshold 1 with 1 per member gives
                        // on_x_ticket.
                        if (response.schedule.paymentInfo.discountTicketCount == 1) {
                            ((TextView) findViewById(R.id.TextView_discount_hint)).setText(
                                    UiUtils.toSpannedHtml(String.format(
                                            getString(response.schedule.paymentInfo.ticketPerMember > response.schedule.paymentInfo.discountTicketCount ? R.string.on_x_tickets_or_more : R.string.on_x_ticket),
                                                    (response.schedule.paymentInfo.discountTicketCount))));
                        } else {
                            ((TextView) findViewById(R.id.TextView_discount_hint)).setText(
                                    UiUtils.toSpannedHtml(String.format(
                                            getString(response.schedule.paymentInfo.ticketPerMember > response.schedule.paymentInfo.discountTicketCount ? R.string.on_x_tickets_or_more : R.string.on_x_tickets),
                                                    (response.schedule.paymentInfo.discountTicketCount))));
                        }
                    } else {
                        findViewById(R.id.TextView_discount_label).setVisibility(View.GONE);
                        findViewById(R.id.TextView_discount_hint).setVisibility(View.GONE);
                        findViewById(R.id.TextView_discount_value).setVisibility(View.GONE);
                    }

                    ImageView imageView = (ImageView) findViewById(R.id.imgDisplay);
                    ImageViewAware aware = new ImageViewAware(imageView, false);
                    // The thumbnail loads through the shared loader with the cached options built
                    // above.
                    getImageLoader().displayImage(response.schedule.eventThumbnail, aware, getDisplayOptions());

                    final String eventBigImage = response.schedule.eventBigImage;
                    // When a large image URL exists, tapping the thumbnail opens it full screen
                    // with a shared-element transition named "profile".
                    if (!TextUtils.isEmpty(eventBigImage)) {
                        imageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(PaidEventDetailActivity.this, ImageActivity.class);
                                intent.putExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL", eventBigImage);
                                androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(PaidEventDetailActivity.this, imageView, "profile");
                                startActivity(intent, options.toBundle());
                            }
                        });
                    }

                    // The calendar description falls back from description to heading1 to
                    // heading2. The location prefers the venue name over the address.
                    eventInfo = new EventInfo();
                    eventInfo.title = response.schedule.scheduleName;
                    if (!TextUtils.isEmpty(response.schedule.description)) {
                        eventInfo.description = response.schedule.description;
                    } else {
                        if (!TextUtils.isEmpty(response.schedule.heading1)) {
                            eventInfo.description = response.schedule.heading1;
                        } else if (!TextUtils.isEmpty(response.schedule.heading2)) {
                            eventInfo.description = response.schedule.heading2;
                        }
                    }
                    eventInfo.date = response.schedule.date;
                    eventInfo.endDate = response.schedule.endDate;
                    eventInfo.startTime = response.schedule.startTime;
                    eventInfo.endTime = response.schedule.endTime;
                    if (response.schedule.venue != null) {
                        eventInfo.location = TextUtils.isEmpty(response.schedule.venue.name) ? response.schedule.venue.address : response.schedule.venue.name;
                    }
                } else {
                    // A missing response or schedule hides the whole content area. The fields
                    // cleared above stay null.
                    findViewById(R.id.RelativeLayout_ui_container).setVisibility(View.GONE);
                }

                // Runs for failed renders too. Because publicUrl was reset above, the share row is
                // hidden unless this render set a link.
                if (!TextUtils.isEmpty(publicUrl)) {
                    findViewById(R.id.view_separator4).setVisibility(View.VISIBLE);
                    findViewById(R.id.TextView_share_event_label).setVisibility(View.VISIBLE);
                    findViewById(R.id.TextView_share_event).setVisibility(View.VISIBLE);
                    findViewById(R.id.TextView_share_event).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, publicUrl);
                            sendIntent.setType("text/plain");
                            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_buy_url)));
                        }
                    });
                } else {
                    findViewById(R.id.view_separator4).setVisibility(View.GONE);
                    findViewById(R.id.TextView_share_event_label).setVisibility(View.GONE);
                    findViewById(R.id.TextView_share_event).setVisibility(View.GONE);
                }

                // Runs after every what=1 message, so the progress indicator stops and the menu is
                // rebuilt from the new state.
                hideProgressIndicator();
                refreshOptionsMenu();
            }
        }
    }

    /**
     * Runs the two Retrofit requests for the outer activity. Its activity field marks whether the
     * screen is attached; when it is null, requests are refused and callbacks skip the UI. It
     * shares requestInProgress and networkCalls with the activity.
     */
    class EventRequestHelper {
        private Activity activity;

        /**
         * Sends the delete with the parameters from the scope dialog. On body status 200 it sets
         * two application flags, logs an analytics event and finishes the screen. Any other result
         * shows the server's message or a network error and keeps the screen open.
         */
        private void deleteEvent(final HashMap<String, String> params) {
            Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "deleteEvent()");
            // Ignored while a fetch or another delete is pending.
            if (requestInProgress) {
                return;
            }
            // Set before the checks so the guard holds for the whole attempt. Each early return
            // clears it.
            requestInProgress = true;
            if (activity == null) {
                requestInProgress = false;
                return;
            }
            // When offline, isNetworkAvailable already shows a dialog and clears the guard. This
            // line just stops.
            if (!isNetworkAvailable()) {
                requestInProgress = false;
                return;
            }
            showProgressIndicator();
            // Null values are stripped from the parameters first. For example, the series-wide
            // choices never put a date, and a null createDate is dropped.
            Call<DeleteScheduleResponse> call = RequestManager.getInstance().getDeleteScheduleService(activity).deleteSchedule(UiUtils.removeNullValues(params));
            // Tracked in the inherited call list while in flight. Every callback path removes it
            // from the list, except a callback that arrives detached while the activity is
            // finishing.
            networkCalls.add(call);
            call.enqueue(new Callback<DeleteScheduleResponse>() {

                @Override
                public void onFailure(Call<DeleteScheduleResponse> call, Throwable t) {
                    // A detached but not finishing screen only clears the progress, the guard and
                    // the call here. The next check then returns before any dialog is shown.
                    if ((activity == null) && (!isFinishing())) {
                        hideProgressIndicator();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "deleteEvent(): ERROR Case");
                    // A cancelled call also lands in onFailure. It clears state without showing
                    // the error dialog.
                    if (!call.isCanceled()) {
                        showAlertDialog(
                                createAlertDialogBuilder()
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.network_error)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        }));
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<DeleteScheduleResponse> call, Response<DeleteScheduleResponse> response) {
                    if ((activity == null) && (!isFinishing())) {
                        hideProgressIndicator();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "deleteEvent(): Success Case");
                    // For HTTP failures, the error body is parsed into CommonResponse so the
                    // server's message can be shown. Without one, the generic network error is
                    // shown.
                    if ((response == null) || (!response.isSuccessful())) {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "deleteEvent(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "code = " + commonResponse.error.code);
                                Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "deleteEvent(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        return;
                    }
                    DeleteScheduleResponse data = response.body();
                    if (data != null) {
                        // Success is judged by the status inside the body as well as the HTTP
                        // code. A 2xx reply whose body status is not 200 is treated as an error.
                        if (data.status == 200) {
                            Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "Event Deleted");
                            // These two application-wide flags are set only after a confirmed
                            // delete, before this screen closes.
                            MainApplication.flagT = true;
                            MainApplication.flagU = true;
                            // The analytics event uses the scheduleId that was actually sent, read
                            // back from the parameter map.
                            AnalyticsEvents.logScheduleEvent(activity, "event_delete", null, params.get("scheduleId"), null);
                            finish();
                        } else {
                            Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "deleteEvent(): Success Case: error case");
                            if (data.error != null) {
                                Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "code = " + data.error.code);
                                Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "msg = " + data.error.msg);
                                showMessageText(data.error.msg);
                            }
                            hideProgressIndicator();
                        }
                    } else {
                        hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Fetches the event details for eventId. On body status 200, rendering is posted to the
         * handler instead of being done in the callback, so the handler's finishing check guards
         * it. Failures use the same dialog and message paths as deleteEvent.
         */
        void getEventDetail() {
            Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "getEventDetail()");
            // Ignored while any request is pending. This is what drops the onResume fetch that
            // follows onCreate's fetch.
            if (requestInProgress) {
                return;
            }
            requestInProgress = true;
            if (activity == null) {
                requestInProgress = false;
                return;
            }
            if (!isNetworkAvailable()) {
                requestInProgress = false;
                return;
            }
            showProgressIndicator();
            // The request uses the current eventId. A null id reaches the service unchanged.
            Call<ScheduleDetailsResponse> call = RequestManager.getInstance().getViewScheduleService(activity).getScheduleDetails(eventId);
            networkCalls.add(call);
            call.enqueue(new Callback<ScheduleDetailsResponse>() {

                @Override
                public void onFailure(Call<ScheduleDetailsResponse> call, Throwable t) {
                    if ((activity == null) && (!isFinishing())) {
                        hideProgressIndicator();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "getEventDetail(): ERROR Case");
                    if (!call.isCanceled()) {
                        showAlertDialog(
                                createAlertDialogBuilder()
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.network_error)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        }));
                    }
                    hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<ScheduleDetailsResponse> call, Response<ScheduleDetailsResponse> response) {
                    // Same detach handling as deleteEvent: when detached and not finishing, state
                    // is cleared and the response is discarded. onResume then fetches again.
                    if ((activity == null) && (!isFinishing())) {
                        hideProgressIndicator();
                        requestInProgress = false;
                        networkCalls.remove(call);
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "getEventDetail(): Success Case");
                    if ((response == null) || (!response.isSuccessful())) {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "getEventDetail(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "code = " + commonResponse.error.code);
                                Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "getEventDetail(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        return;
                    }
                    ScheduleDetailsResponse data = response.body();
                    if (data != null) {
                        if (data.status == 200) {
                            Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "Event detail downloaded");
                            // Message what=1 is the only code CustomHandler renders. The parsed
                            // response travels as obj.
                            handler.sendMessage(handler.obtainMessage(1, data));
                        } else {
                            Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "getEventDetail(): Success Case: error case");
                            if (data.error != null) {
                                Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "code = " + data.error.code);
                                Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "msg = " + data.error.msg);
                                showMessageText(data.error.msg);
                            }
                            hideProgressIndicator();
                        }
                    } else {
                        // An empty 2xx body stops the progress indicator and shows nothing, so the
                        // previous render stays on screen.
                        hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * onPause passes null to detach. onCreate, onResume and the refresh item reattach before
         * fetching.
         */
        void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false without a dialog when detached. When the device is offline, it also stops
         * the progress indicator, clears the guard and shows the no-network dialog before
         * returning false.
         */
        boolean isNetworkAvailable() {
            Activity activity = this.activity;
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(PaidEventDetailActivity.class.getSimpleName(), "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                requestInProgress = false;
                showAlertDialog(
                        createAlertDialogBuilder()
                                .setTitle(R.string.network_not_available_title)
                                .setMessage(R.string.network_not_available_msg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                }));

                return false;
            } else {
                return true;
            }
        }

    }
}
