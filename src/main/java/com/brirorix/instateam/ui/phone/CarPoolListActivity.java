/*
 * Shows the carpool roster for one scheduled event and lets the signed-in user sign up as driver
 * or rider, choose family riders, add transport, message members and block messaging. onResume
 * calls refreshCarPoolList, which goes through CarPoolRequestHandler: getParentWithChildren fills
 * people on the first load, then loadCarPoolList fetches the roster and posts it to
 * CarPoolHandler. Message 0 applies the user's own status to the header, rebuilds the flat
 * ListItem list for CarPoolAdapter, and message 1 only stops the swipe spinner. The
 * isRequestInProgress flag keeps several requests from overlapping, and the single dialog field
 * holds whichever dialog is showing so a new one replaces the old. The header views are bound to
 * activity fields only when the adapter creates the header row, so message 0 and the check
 * listeners need that row to have been created first.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CarPoolListResponse;
import com.brirorix.instateam.model.CarPoolUser;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.OrganizationNamesResponse;
import com.brirorix.instateam.model.ParentAttendanceResponse;
import com.brirorix.instateam.model.Person;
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
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Car pool list screen: This will have car pool member(s) list
 */
public class CarPoolListActivity extends BaseActivity
{
    /**
     * Receives messages posted by the request callbacks: what 0 carries a CarPoolListResponse,
     * with its status in arg1, that rebuilds the header and the list, and what 1 only stops the
     * swipe-refresh spinner. It is created in onCreate, so these messages run on the main looper.
     */
    private CarPoolHandler handler;
    /**
     * Created in bindViews with a single blank item, so the header row exists before the first
     * response arrives; message 0 later swaps in the full list through setItems.
     */
    private CarPoolAdapter adapter;
    /**
     * Created in onCreate and attached to this activity there and in onResume. onPause attaches
     * null, which makes new requests return early and lets callbacks that arrive while paused skip
     * their UI work.
     */
    private CarPoolRequestHandler requestHandler;

    private CustomRecyclerView recyclerView;
    private GeneralSwipeRefreshLayout swipeRefresh;
    /**
     * Kept so the swipe layout's scroll-up test can ask which row is the first fully visible one.
     */
    private NpaLinearLayoutManager layoutManager;

    /**
     * Read from the intent or saved state; shown as the action bar subtitle and passed on to
     * analytics events and to CarpoolAssignmentActivity.
     */
    private String teamName;

    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * The header views below are assigned in HeaderViewHolder's constructor, so they stay null
     * until the RecyclerView has created the header row, and afterwards point at the latest header
     * created.
     */
    private RelativeLayout topContainer;
    private CheckBox driverCheckBox;
    private CheckBox rideCheckBox;
    private EditText openSeatsInput;
    private TextView openSeatsTotal;
    private TextView ridersTotal;
    private TextView driversTotal;
    private TextView passengersTotal;

    /**
     * Last roster applied by message 0. openSendMessage and openSmsSelection build their recipient
     * lists from its groups, and loadOtherMembers puts its others list into it before asking for a
     * redraw.
     */
    private CarPoolListResponse carPoolResponse;

    /**
     * Busy flag shared by the request paths. refreshCarPoolList, addTransport, editTransport,
     * loadTransportNameList and updateCarPoolStatus return at once while it is set;
     * refreshCarPoolList sets it before starting the load chain, and the callbacks below clear it
     * once a response or failure arrives.
     */
    private boolean isRequestInProgress = false;

    /**
     * The one dialog this activity tracks. showAssignRidersDialog, showCustomDialog, the save
     * confirmation and the add-transport dialog dismiss whatever it holds before storing their
     * own, and onPause dismisses it, so at most one of these is on screen.
     */
    AlertDialog dialog;
    /**
     * youAlsoCanText and addTransportText are shown only when the roster marks you as admin or the
     * caller passed hasPrivilege; message 0 decides this on every redraw.
     */
    private TextView youAlsoCanText;
    private TextView addTransportText;
    /**
     * Suggestions for the add-transport name field. searchWatcher fetches them only while this is
     * null or empty, so once loaded they are reused until a new add-transport dialog resets it to
     * an empty list.
     */
    private ArrayList<String> transportNames;
    /**
     * Rebuilt each time the add-transport dialog opens, and again when names arrive from the
     * server.
     */
    private TransportNameAdapter transportNameAdapter;
    /**
     * Set when a suggestion is picked, so the text change caused by filling in the name does not
     * start another fetch; searchWatcher and loadTransportNameList clear it again.
     */
    private boolean skipNextTextChange = false;

    /**
     * Member IDs of family riders from the last roster, never null once message 0 has run.
     * MemberSelectionAdapter copies it to preselect rows, so the rider selection dialog needs a
     * roster to have been applied first.
     */
    private ArrayList<String> parentRiderIds;
    /**
     * Set by the Yes button of the "already a driver" warning, so the re-check of the ride box
     * that follows passes that warning once; rideCheckListener resets it after every call.
     */
    private boolean rideConfirmed;
    /**
     * Identifies the event for every request made here; read from the intent or saved state and
     * not changed afterwards.
     */
    String scheduleId;
    /**
     * False until getParentWithChildren succeeds; from then on refreshCarPoolList goes straight to
     * loadCarPoolList instead of loading the family again.
     */
    private boolean isParentMode;
    /**
     * Linked players followed by the signed-in parent, filled by getParentWithChildren. With more
     * than one entry the ride box opens the rider selection dialog instead of toggling directly.
     */
    private ArrayList<Person> people;
    /**
     * Passed in by the caller; together with isAdmin it decides whether the transport controls
     * appear and what IS_ADMIN value the assignment screen receives.
     */
    boolean hasPrivilege;
    /**
     * Recomputed on every redraw from your own entry among transports and drivers; the first such
     * entry with admin set turns it on for that redraw.
     */
    boolean isAdmin;
    private View dividerLine;
    /**
     * The name field of the add-transport dialog; null until that dialog is first opened, and
     * replaced each time it opens again.
     */
    private AutoCompleteTextView transportNameInput;
    /**
     * Team IDs passed through unchanged to the message and assignment screens.
     */
    String teamIdsWithComma;

    private boolean isPooling = false;
    /**
     * When false, saving a driving or riding status first asks the user to change attendance to
     * going; a successful status update that is not a rider assignment sets it true.
     */
    private boolean isGoing = false;

    /**
     * Passed on to the assignment screen and tested with Person.hasPrivilege(privilege, 4096) when
     * openSendMessage decides which unregistered members may be messaged.
     */
    int privilege;

    /**
     * True when your own driver entry reports assigned riders; checking the ride box then asks for
     * confirmation before anything else happens.
     */
    private boolean driverHasAssignedRiders;

    /**
     * Called once from onCreate after setContentView. Sets the linear layout manager and a
     * one-item adapter, connects the swipe gesture to refreshCarPoolList with a custom scroll-up
     * test, and makes touches on the screen or the list hide the open-seats keyboard.
     */
    private void bindViews()
    {
        Logger.logLine("CarPoolListActivity", "bindViews()");

        recyclerView = findViewById(R.id.recycler_view_car_pool_list);
        swipeRefresh = findViewById(R.id.swipe_refresh_layout_car_pool_list);

        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A ListItem with no user, no title and no header flag maps to view type 1, so this single
        // item makes the adapter inflate the header row and bind its views into the activity
        // fields before any data arrives.
        final ArrayList<ListItem> emptyList = new ArrayList<>();
        emptyList.add(new ListItem());
        adapter = new CarPoolAdapter(this, emptyList);
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener()
        {
            @Override
            public boolean canScrollUp()
            {
                // Returning true tells the swipe layout that the list can still scroll up, which
                // blocks the pull-to-refresh gesture.
                int first = 0;
                int itemCount = 0;
                if(adapter != null) {
                    itemCount = adapter.getItemCount();
                }
                first = layoutManager.findFirstCompletelyVisibleItemPosition();
                // True when a non-empty list's first fully visible row is not row 0, or when the
                // first child's top sits below the list's top. Example: 5 items with row 2 first
                // fully visible gives true; with no row fully visible the layout manager returns
                // -1, which also differs from 0 and gives true.
                final boolean check = (itemCount != 0 && first != 0) ||
                        (itemCount == 0 && first > 0) ||
                        (layoutManager.getChildAt(0) != null &&
                         layoutManager.getChildAt(0).getTop() > 0);
                return check;
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                Logger.logMessage("CarPoolListActivity", "onRefresh()");
                // Hides the open-seats keyboard before the reload, so it is not left open while
                // the header is redrawn.
                if(openSeatsInput != null) {
                    UiUtils.hideKeyboardAndRestore(CarPoolListActivity.this, openSeatsInput);
                }
                refreshCarPoolList();
            }
        });
        // Only the spinner color is set here; starting and stopping it is left to
        // refreshCarPoolList and message 1.
        swipeRefresh.setColorSchemeResources(R.color.accent_color);

        // All three listeners only hide the open-seats keyboard; the touch listeners return false
        // so scrolling and clicks still reach their normal handlers.
        findViewById(R.id.RelativeLayout_car_pool_list).setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(openSeatsInput != null) {
                    UiUtils.hideKeyboardAndRestore(CarPoolListActivity.this, openSeatsInput);
                }
                return false;
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(openSeatsInput != null) {
                    UiUtils.hideKeyboardAndRestore(CarPoolListActivity.this, openSeatsInput);
                }
                return false;
            }
        });
        recyclerView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(openSeatsInput != null) {
                    UiUtils.hideKeyboardAndRestore(CarPoolListActivity.this, openSeatsInput);
                }
            }
        });
    }

    /**
     * Ask for confirmation, then block the member from messaging
     */
    final void blockMember(final String accountId, final String nameForMessage)
    {
        // The request is sent only from the positive button; nameForMessage is carried through to
        // the text of the success message.
        AlertDialog.Builder builder = createAlertDialogBuilder();
        builder.setTitle(R.string.block_messaging);
        builder.setMessage(R.string.block_member_messaging_text);
        builder.setPositiveButton(R.string.block, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                getRequestHandler().blockMemberMessaging(true, accountId, nameForMessage);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        showAlertDialog(builder);
    }

    /**
     * Lazily caches the image loader singleton used by both list adapters.
     */
    private ImageLoader getImageLoader()
    {
        if (imageLoader == null)
        {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Builds a new options object on every call, one per bound avatar: a person icon while
     * loading, for empty URIs and on failure, caching in memory and on disk, full ARGB_8888
     * bitmaps, and a circular crop with a one-pixel light gray border.
     */
    private DisplayImageOptions getDisplayOptions()
    {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_action_person);
        builder.showImageForEmptyUri(R.drawable.ic_action_person);
        builder.showImageOnFail(R.drawable.ic_action_person);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
        displayOptions = builder.build();
        return displayOptions;
    }


    /**
     * Adapter for showing list of car pool members
     */
    class CarPoolAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * The flat row list built by message 0; the adapter keeps the same list reference it was
         * given.
         */
        private ArrayList<ListItem> items;
        private LayoutInflater inflater;
        /**
         * Used only to reach resources while binding rows.
         */
        Activity activity;

        CarPoolAdapter(Activity activity, ArrayList<ListItem> list)
        {
            this.items = list;
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getItemCount()
        {
            if (items == null)
            {
                return 0;
            }
            return items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // The order of tests decides the type: a member wins over the header flag, which wins
            // over the title. ListItem(user) gives 2 (member row), an item with isHeader gives 4
            // (view-other-members button), an empty ListItem() gives 1 (top header) and
            // ListItem(title) gives 3 (section title).
            final ListItem item = items.get(position);
            if (item.user != null)
            {
                return 2;
            }
            else if (item.isHeader)
            {
                return 4;
            }
            else if (item.title == null)
            {
                return 1;
            }
            else
            {
                return 3;
            }
        }

        void setItems(ArrayList<ListItem> pollItems)
        {
            // Keeps the given list itself, not a copy, and redraws every row.
            items = pollItems;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Each branch below matches a holder type made in onCreateViewHolder. Rows are
            // recycled, so every visibility and listener set for a member row must be set in both
            // directions.
            final ListItem item = items.get(position);
            if (item != null)
            {
                final Resources resources = activity.getResources();
                // The header holder binds its views to activity fields in its constructor, so
                // nothing is rebound per position.
                if (holder instanceof HeaderViewHolder)
                {
                    // does nothing
                }
                else if (holder instanceof CarPoolMemberViewHolder)
                {
                    final CarPoolMemberViewHolder memberHolder = (CarPoolMemberViewHolder) holder;
                    // Your own row gets no overflow icon and no photo tap; the listeners are
                    // cleared because a recycled holder may still carry those set for another
                    // member.
                    if (item.user.isMemberIsYou())
                    {
                        memberHolder.overflowIcon.setVisibility(View.INVISIBLE);
                        memberHolder.overflowIcon.setOnClickListener(null);
                        memberHolder.photo.setOnClickListener(null);
                    }
                    else
                    {
                        memberHolder.overflowIcon.setVisibility(View.VISIBLE);
                        // Tapping the overflow icon opens an in-app message when the member has an
                        // account ID, otherwise SMS member selection when either phone is set;
                        // with neither, the tap does nothing.
                        memberHolder.overflowIcon.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // contact the member: in-app message with an account, else text message
                                if (!TextUtils.isEmpty(item.user.accountId))
                                {
                                    openSendMessage(item.user);
                                }
                                else if (!TextUtils.isEmpty(item.user.phone) ||
                                        !TextUtils.isEmpty(item.user.secondaryPhone))
                                {
                                    openSmsSelection(item.user.memberId);
                                }
                            }
                        });
                        memberHolder.photo.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The full-size photo opens only for rows that are not transports
                                // and have a big image URL.
                                if(!TextUtils.isEmpty(item.user.bigImage)  && !(item.user.isTransport()))
                                {
                                    UiUtils.showFullImageScreen(CarPoolListActivity.this, item.user.bigImage);
                                }
                            }
                        });
                    }
                    memberHolder.nameText.setText(
                            item.user.getFullNameWithYouIndicator(resources.getString(R.string.you)));
                    // A positive distance is shown with at most two fraction digits in the default
                    // locale, followed by " Mi": 3.456 becomes "3.46 Mi" in an English locale.
                    // Zero or a negative value hides it with INVISIBLE, which keeps the row layout
                    // in place.
                    if (item.user.distance > 0)
                    {
                        NumberFormat nf = NumberFormat.getInstance();
                        nf.setMaximumFractionDigits(2);
                        memberHolder.distanceText.setText(nf.format(item.user.distance) + " " + "Mi");
                        memberHolder.distanceText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        memberHolder.distanceText.setText(null);
                        memberHolder.distanceText.setVisibility(View.INVISIBLE);
                    }
                    memberHolder.blockedIcon.setVisibility(item.user.blocked ? View.VISIBLE :
                                                           View.GONE);

                    // Passing false means the image loader does not check the view's actual size
                    // when loading.
                    ImageViewAware imageAware = new ImageViewAware(memberHolder.photo, false);
                    String thumbUrl = item.user.thumbnail;
                    if (item.user.isTransport())
                    {
                        thumbUrl = "drawable://2131232538";
                    }
                    // Initials are hidden first because the holder may come from a no-image row.
                    // For noImage, any pending load for this view is cancelled so a late image
                    // cannot replace the 48dp initials drawable, whose color comes from first and
                    // last name.
                    memberHolder.initialsText.setVisibility(View.GONE);
                    if(item.user.noImage)
                    {
                        getImageLoader().cancelDisplayTask(memberHolder.photo);
                        memberHolder.initialsText.setVisibility(View.VISIBLE);
                        memberHolder.initialsText.setText(item.user.getInitialNameLetters());
                        int size = UiUtils.dpToPixels(48.0f);
                        InitialsDrawable initialsDrawable = new InitialsDrawable(size, size,
                                AvatarColors.getColorForNames(
                                        item.user.firstName, item.user.lastName), Color.LTGRAY, 1f);
                        memberHolder.photo.setImageDrawable(initialsDrawable);
                    }
                    else
                    {
                        // The fail listener gets the same image target, so a failed load is
                        // handled for this exact view.
                        getImageLoader().displayImage(thumbUrl, imageAware, getDisplayOptions(),
                                new ImageFailListener(CarPoolListActivity.this, imageAware));
                    }

                    // Fills the open seats string with total, taken and open seats, taken being
                    // total minus open. Example: 4 total with 1 open gives "4", "3", "1".
                    // Transport rows below use the same string.
                    if (item.user.isDriver())
                    {
                        String openSeatsInfo =
                                resources.getString(R.string.open_seats_info);
                        openSeatsInfo = String.format(openSeatsInfo, "" + item.user.totalSeats,
                                "" + (item.user.totalSeats - item.user.openSeats),
                                "" + item.user.openSeats);
                        memberHolder.drivingInfoText.setText(openSeatsInfo);
                        memberHolder.drivingInfoText.setVisibility(View.VISIBLE);
                        memberHolder.needRideText.setVisibility(View.GONE);
                        memberHolder.passengerText.setVisibility(View.GONE);
                        memberHolder.otherText.setVisibility(View.GONE);
                    }
                    else if (item.user.isTransport())
                    {
                        String openSeatsInfo =
                                resources.getString(R.string.open_seats_info);
                        openSeatsInfo = String.format(openSeatsInfo, "" + item.user.totalSeats,
                                "" + (item.user.totalSeats - item.user.openSeats),
                                "" + item.user.openSeats);
                        memberHolder.drivingInfoText.setText(openSeatsInfo);
                        memberHolder.drivingInfoText.setVisibility(View.VISIBLE);
                        memberHolder.needRideText.setVisibility(View.GONE);
                        memberHolder.passengerText.setVisibility(View.GONE);
                        memberHolder.otherText.setVisibility(View.GONE);
                    }
                    else if (item.user.isRider())
                    {
                        memberHolder.drivingInfoText.setVisibility(View.GONE);
                        memberHolder.needRideText.setVisibility(View.VISIBLE);
                        memberHolder.passengerText.setVisibility(View.GONE);
                        memberHolder.otherText.setVisibility(View.GONE);
                    }
                    else if (item.user.isAssigned())
                    {
                        memberHolder.drivingInfoText.setVisibility(View.GONE);
                        memberHolder.needRideText.setVisibility(View.GONE);
                        memberHolder.passengerText.setVisibility(View.VISIBLE);
                        memberHolder.otherText.setVisibility(View.GONE);
                    }
                    else if (item.user.isOther())
                    {
                        memberHolder.drivingInfoText.setVisibility(View.GONE);
                        memberHolder.needRideText.setVisibility(View.GONE);
                        memberHolder.passengerText.setVisibility(View.GONE);
                        memberHolder.otherText.setVisibility(View.VISIBLE);
                    }
                    else if (item.isHeader)
                    {

                        memberHolder.drivingInfoText.setVisibility(View.GONE);
                        memberHolder.needRideText.setVisibility(View.GONE);
                        memberHolder.passengerText.setVisibility(View.GONE);
                        memberHolder.otherText.setVisibility(View.GONE);
                    }
                    else
                    {
                        memberHolder.drivingInfoText.setVisibility(View.GONE);
                        memberHolder.needRideText.setVisibility(View.GONE);
                        memberHolder.passengerText.setVisibility(View.GONE);
                        memberHolder.otherText.setVisibility(View.GONE);
                    }

                    // Row taps open CarpoolAssignmentActivity: drivers pass their own id as
                    // DRIVER_ID, transports their own id as TRANSPORT_ID, and assigned passengers
                    // the id of the driver carrying them or, if that is empty, the transport.
                    // Riders and others do nothing on tap.
                    memberHolder.rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (item.user.isDriver()) {
                                Intent intent = new Intent(CarPoolListActivity.this, CarpoolAssignmentActivity.class);
                                intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdsWithComma);
                                intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_NAME", teamName);
                                intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);
                                intent.putExtra("CarpoolAssignmentActivity#DRIVER_ID", item.user.id);
                                intent.putExtra("CarpoolAssignmentActivity#PRIVILEGE", privilege);
                                // IS_ADMIN is true for an admin entry found on this roster or for
                                // a caller that passed hasPrivilege.
                                intent.putExtra("CarpoolAssignmentActivity#IS_ADMIN", isAdmin || hasPrivilege);
                                startActivity(intent);
                            } else if (item.user.isTransport()) {
                                Intent intent = new Intent(CarPoolListActivity.this, CarpoolAssignmentActivity.class);
                                intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdsWithComma);
                                intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_NAME", teamName);
                                intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);
                                intent.putExtra("CarpoolAssignmentActivity#TRANSPORT_ID", item.user.id);
                                intent.putExtra("CarpoolAssignmentActivity#PRIVILEGE", privilege);
                                intent.putExtra("CarpoolAssignmentActivity#IS_ADMIN", isAdmin || hasPrivilege);
                                startActivity(intent);
                            } else if (item.user.isAssigned()) {
                                Intent intent = new Intent(CarPoolListActivity.this, CarpoolAssignmentActivity.class);
                                intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdsWithComma);
                                intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_NAME", teamName);
                                intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);
                                intent.putExtra("CarpoolAssignmentActivity#PRIVILEGE", privilege);

                                // The driver ID is preferred; with both empty no ride ID is passed
                                // at all.
                                if (!TextUtils.isEmpty(item.user.driverId)) {
                                    intent.putExtra("CarpoolAssignmentActivity#DRIVER_ID", item.user.driverId);
                                } else if (!TextUtils.isEmpty(item.user.transportId)) {
                                    intent.putExtra("CarpoolAssignmentActivity#TRANSPORT_ID", item.user.transportId);
                                }
                                intent.putExtra("CarpoolAssignmentActivity#IS_ADMIN", isAdmin || hasPrivilege);
                                startActivity(intent);
                            }
                        }
                    });

                    // A long press acts like a tap on the overflow icon. On your own row that icon
                    // has no listener, so nothing happens; returning false leaves the long click
                    // unconsumed.
                    memberHolder.rowView.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            memberHolder.overflowIcon.performClick();
                            return false;
                        }
                    });

                    // Hides the keyboard on any touch of the row and returns false, so taps and
                    // long presses still fire.
                    memberHolder.rowView.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            UiUtils.hideKeyboard(CarPoolListActivity.this, memberHolder.rowView);
                            return false;
                        }
                    });
                }
                else if(holder instanceof TitleViewHolder)
                {
                    ((TitleViewHolder) holder).titleText.setText(item.title);
                }
                else if(holder instanceof OtherMembersViewHolder)
                {
                    ((OtherMembersViewHolder) holder).button.setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    // Loads the members outside the carpool groups; the callback
                                    // stores them in carPoolResponse.others and redraws the whole
                                    // list.
                                    getRequestHandler().loadOtherMembers();
                                }
                            });
                }
            }
        }

        /**
         * Open SendMessageActivity for sending car pool message
         * @param user    receiver of message
         */
        final void openSendMessage(final CarPoolUser user)
        {
            // build arguments for message to be sent
            Resources resources = getResources();
            // Builds the records handed to SendMessageActivity through
            // MainApplication.notificationItems. For drivers, riders and assigned passengers in
            // turn it adds a group record with that group's label and account IDs, then one Person
            // record per qualifying member. Transports and others are not included.
            ArrayList<PersonRecord> records = new ArrayList<PersonRecord>();
            ArrayList<String> receivers = new ArrayList<String>(3);
            if(carPoolResponse.drivers != null && !carPoolResponse.drivers.isEmpty()) {
                for (CarPoolUser member : carPoolResponse.drivers)
                {
                    // A member qualifies with a non-empty account ID, when not you, and when
                    // registered or when Person.hasPrivilege(privilege, 4096) passes. Example:
                    // drivers A registered, B unregistered without that privilege, and you give a
                    // "Driving" group holding A's account ID, then a Person record for A only.
                    if (!TextUtils.isEmpty(member.accountId) && !member.isMemberIsYou())
                    {
                        if(member.isRegistered() || Person.hasPrivilege(privilege, 4096))
                        {
                            receivers.add(member.accountId);
                        }
                    }
                }
                if(receivers.size() > 0)
                {
                    // A group record is added only when at least one member qualified, so an empty
                    // group produces no heading.
                    PersonRecord record = new PersonRecord(
                            resources.getString(R.string.driving), receivers);
                    records.add(record);
                }
                for (CarPoolUser member : carPoolResponse.drivers)
                {
                    if (!TextUtils.isEmpty(member.accountId) && !member.isMemberIsYou())
                    {
                        if(member.isRegistered() || Person.hasPrivilege(privilege, 4096))
                        {
                            // Person.id is set to the account ID; memberId and phone numbers are
                            // not copied for in-app messages.
                            Person p = new Person();
                            p.id = member.accountId;
                            p.firstName = member.firstName;
                            p.lastName = member.lastName;
                            p.thumbnail = member.thumbnail;
                            p.bigImage = member.bigImage;
                            p.admin = member.admin;
                            p.registered = member.registered;
                            PersonRecord record = new PersonRecord(p);
                            records.add(record);
                        }
                    }
                }
            }

            receivers.clear();
            if(carPoolResponse.riders != null && !carPoolResponse.riders.isEmpty()) {
                for (CarPoolUser member : carPoolResponse.riders)
                {
                    if (!TextUtils.isEmpty(member.accountId) && !member.isMemberIsYou())
                    {
                        if(member.isRegistered() || Person.hasPrivilege(privilege, 4096))
                        {
                            receivers.add(member.accountId);
                        }
                    }
                }
                if(receivers.size() > 0)
                {
                    PersonRecord record = new PersonRecord(
                            resources.getString(R.string.need_ride), receivers);
                    records.add(record);
                }
                for (CarPoolUser member : carPoolResponse.riders)
                {
                    if (!TextUtils.isEmpty(member.accountId) && !member.isMemberIsYou())
                    {
                        if(member.isRegistered() || Person.hasPrivilege(privilege, 4096))
                        {
                            Person p = new Person();
                            p.id = member.accountId;
                            p.firstName = member.firstName;
                            p.lastName = member.lastName;
                            p.thumbnail = member.thumbnail;
                            p.bigImage = member.bigImage;
                            p.admin = member.admin;
                            p.registered = member.registered;
                            PersonRecord record = new PersonRecord(p);
                            records.add(record);
                        }
                    }
                }
            }
            receivers.clear();
            if(carPoolResponse.assigned != null && !carPoolResponse.assigned.isEmpty()) {
                for (CarPoolUser member : carPoolResponse.assigned)
                {
                    if (!TextUtils.isEmpty(member.accountId) && !member.isMemberIsYou())
                    {
                        if(member.isRegistered() || Person.hasPrivilege(privilege, 4096))
                        {
                            receivers.add(member.accountId);
                        }
                    }
                }
                if(receivers.size() > 0)
                {
                    // One qualifying passenger uses the singular label, more than one the plural.
                    if(receivers.size() > 1)
                    {
                        PersonRecord record = new PersonRecord(
                                resources.getString(R.string.assigned_riders), receivers);
                        records.add(record);
                    }
                    else
                    {
                        PersonRecord record = new PersonRecord(
                                resources.getString(R.string.assigned_rider), receivers);
                        records.add(record);
                    }
                }
                for (CarPoolUser member : carPoolResponse.assigned)
                {
                    if (!TextUtils.isEmpty(member.accountId) && !member.isMemberIsYou())
                    {
                        if(member.isRegistered() || Person.hasPrivilege(privilege, 4096))
                        {
                            Person p = new Person();
                            p.id = member.accountId;
                            p.firstName = member.firstName;
                            p.lastName = member.lastName;
                            p.thumbnail = member.thumbnail;
                            p.bigImage = member.bigImage;
                            p.admin = member.admin;
                            p.registered = member.registered;
                            PersonRecord record = new PersonRecord(p);
                            records.add(record);
                        }
                    }
                }
            }

            ((MainApplication) getApplication()).notificationItems = records;
            // The tapped user's account ID, the member-message flag and the team IDs go as extras;
            // the grouped records travel through the application object set just above.
            Intent intent = new Intent(CarPoolListActivity.this, SendMessageActivity.class);
            intent.putExtra("SendMessageActivity#RECEIVER_ID ", user.accountId);
            intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
            intent.putExtra("SendMessageActivity#TEAM_ID", teamIdsWithComma);
            startActivity(intent);
        }

        /**
         * Open SMSMemberSelectionActivity for sending sms message
         */
        final void openSmsSelection(String carPoolMemberId)
        {
            // build arguments for message to be sent
            Resources resources = getResources();
            // Same grouping as openSendMessage, but a member qualifies by having a phone or
            // secondary phone and not being you, with no registration or privilege check. Group
            // records list member IDs, and each Person record also copies memberId and both phone
            // numbers.
            ArrayList<PersonRecord> records = new ArrayList<PersonRecord>();
            if(carPoolResponse.drivers != null && !carPoolResponse.drivers.isEmpty()) {
                // A fresh receivers list is made for each group in this method.
                ArrayList<String> receivers = new ArrayList<String>(3);
                for (CarPoolUser member : carPoolResponse.drivers)
                {
                    // Members without an account still qualify here, since only phone numbers are
                    // tested.
                    if (!member.isMemberIsYou())
                    {
                        if (!TextUtils.isEmpty(member.phone) ||
                                !TextUtils.isEmpty(member.secondaryPhone))
                        {
                            receivers.add(member.memberId);
                        }
                    }
                }
                if(receivers.size() > 0)
                {
                    PersonRecord record = new PersonRecord(
                            resources.getString(R.string.driving), receivers);
                    records.add(record);
                }
                for (CarPoolUser member : carPoolResponse.drivers)
                {
                    if(!member.isMemberIsYou())
                    {
                        if (!TextUtils.isEmpty(member.phone) ||
                                !TextUtils.isEmpty(member.secondaryPhone))
                        {
                            Person p = new Person();
                            p.id = member.accountId;
                            p.memberId = member.memberId;
                            p.firstName = member.firstName;
                            p.lastName = member.lastName;
                            p.thumbnail = member.thumbnail;
                            p.bigImage = member.bigImage;
                            p.admin = member.admin;
                            p.registered = member.registered;
                            p.phone = member.phone;
                            p.secondaryPhone = member.secondaryPhone;
                            PersonRecord record = new PersonRecord(p);
                            records.add(record);
                        }
                    }
                }
            }

            if(carPoolResponse.riders != null && !carPoolResponse.riders.isEmpty()) {
                ArrayList<String> receivers = new ArrayList<String>(3);
                for (CarPoolUser member : carPoolResponse.riders)
                {
                    if (!member.isMemberIsYou())
                    {
                        if (!TextUtils.isEmpty(member.phone) ||
                                !TextUtils.isEmpty(member.secondaryPhone))
                        {
                            receivers.add(member.memberId);
                        }
                    }
                }
                if(receivers.size() > 0)
                {
                    PersonRecord record = new PersonRecord(
                            resources.getString(R.string.need_ride), receivers);
                    records.add(record);
                }
                for (CarPoolUser member : carPoolResponse.riders)
                {
                    if(!member.isMemberIsYou())
                    {
                        if (!TextUtils.isEmpty(member.phone) ||
                                !TextUtils.isEmpty(member.secondaryPhone))
                        {
                            Person p = new Person();
                            p.id = member.accountId;
                            p.memberId = member.memberId;
                            p.firstName = member.firstName;
                            p.lastName = member.lastName;
                            p.thumbnail = member.thumbnail;
                            p.bigImage = member.bigImage;
                            p.admin = member.admin;
                            p.registered = member.registered;
                            p.phone = member.phone;
                            p.secondaryPhone = member.secondaryPhone;
                            PersonRecord record = new PersonRecord(p);
                            records.add(record);
                        }
                    }
                }
            }
            if(carPoolResponse.assigned != null && !carPoolResponse.assigned.isEmpty()) {
                ArrayList<String> receivers = new ArrayList<String>(3);
                for (CarPoolUser member : carPoolResponse.assigned)
                {
                    if (!member.isMemberIsYou())
                    {
                        if (!TextUtils.isEmpty(member.phone) ||
                                !TextUtils.isEmpty(member.secondaryPhone))
                        {
                            receivers.add(member.memberId);
                        }
                    }
                }
                if(receivers.size() > 0)
                {
                    // One qualifying passenger uses the singular label, more than one the plural,
                    // as in openSendMessage.
                    if(receivers.size() > 1)
                    {
                        PersonRecord record = new PersonRecord(
                                resources.getString(R.string.assigned_riders), receivers);
                        records.add(record);
                    }
                    else
                    {
                        PersonRecord record = new PersonRecord(
                                resources.getString(R.string.assigned_rider), receivers);
                        records.add(record);
                    }
                }
                for (CarPoolUser member : carPoolResponse.assigned)
                {
                    if(!member.isMemberIsYou())
                    {
                        if (!TextUtils.isEmpty(member.phone) ||
                                !TextUtils.isEmpty(member.secondaryPhone))
                        {
                            Person p = new Person();
                            p.id = member.accountId;
                            p.memberId = member.memberId;
                            p.firstName = member.firstName;
                            p.lastName = member.lastName;
                            p.thumbnail = member.thumbnail;
                            p.bigImage = member.bigImage;
                            p.admin = member.admin;
                            p.registered = member.registered;
                            p.phone = member.phone;
                            p.secondaryPhone = member.secondaryPhone;
                            PersonRecord record = new PersonRecord(p);
                            records.add(record);
                        }
                    }
                }
            }

            ((MainApplication) getApplication()).notificationItems = records;
            Intent intent = new Intent(CarPoolListActivity.this, SMSMemberSelectionActivity.class);
            // The tapped member's memberId goes as the only extra; the records go through the
            // application object.
            intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", carPoolMemberId);
            startActivity(intent);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Maps the codes from getItemViewType to layouts: 1 header, 2 member row, 3 bold gray
            // section title, 4 view-other-members button.
            if(viewType == 1)
            {
                return new HeaderViewHolder(inflater.inflate(
                        R.layout.relativelayout_carpool_list_header_container, parent, false));
            }
            else if(viewType == 2)
            {
                return new CarPoolMemberViewHolder(inflater.inflate(
                            R.layout.row_car_pool_member, parent, false));
            }
            else if(viewType == 3)
            {
                return new TitleViewHolder(inflater.inflate(R.layout.list_title_bold_gray_bg,
                        parent, false));
            }
            else if(viewType == 4)
            {
                return new OtherMembersViewHolder(inflater.inflate(
                        R.layout.row_for_view_other_members, parent, false));
            }
            else
            {
                // Any other code throws a RuntimeException whose message is the localized text
                // plus " : " and the code, for example " : 7".
                final String strEx = getResources().getString(R.string.exception_no_view_type);
                throw new RuntimeException(strEx + " : " + viewType);
            }
        }

        /**
         * For title in list
         */
        private class TitleViewHolder extends RecyclerView.ViewHolder
        {
            TextView titleText;

            TitleViewHolder(View v)
            {
                super(v);
                titleText = v.findViewById(R.id.text_view_title);
            }
        }

        private class OtherMembersViewHolder extends RecyclerView.ViewHolder
        {
            Button button;

            OtherMembersViewHolder(View v)
            {
                super(v);
                button = v.findViewById(R.id.Button_view_other_members);
            }
        }

        /**
         * For car pool member, used in list
         */
        class CarPoolMemberViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * rowView is the whole row; it receives the tap, long-press and touch listeners set in
             * onBindViewHolder.
             */
            View rowView;
            TextView nameText;
            TextView distanceText;
            TextView drivingInfoText;
            ImageView photo;
            ImageView blockedIcon;
            ImageView overflowIcon;
            TextView needRideText;
            TextView passengerText;
            TextView otherText;
            TextView initialsText;

            CarPoolMemberViewHolder(View v)
            {
                super(v);
                rowView = v;
                nameText = v.findViewById(R.id.TextView_car_pool_member_name);
                distanceText = v.findViewById(R.id.TextView_car_pool_distance);
                drivingInfoText = (TextView) v.findViewById(R.id.TextView_car_pool_driving);
                photo = (ImageView) v.findViewById(R.id.image_view_person_image);
                overflowIcon = v.findViewById(R.id.ImageView_list_overflow);
                needRideText = v.findViewById(R.id.TextView_car_pool_need_ride);
                passengerText = v.findViewById(R.id.TextView_car_pool_passenger);
                otherText = v.findViewById(R.id.TextView_car_pool_other);
                initialsText = v.findViewById(R.id.TextView_member_name_initials);
                blockedIcon = v.findViewById(R.id.ImageView_messaging_blocked);
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            HeaderViewHolder(View v)
            {
                super(v);

                // Stores the header views in activity fields rather than in the holder, so a newly
                // created header replaces the views that message 0 and the check listeners work
                // on.
                topContainer = v.findViewById(R.id.RelativeLayout_top_container);
                driverCheckBox = v.findViewById(R.id.CheckBox_i_am_driving);
                openSeatsInput = v.findViewById(R.id.EditText_i_am_driving);
                // The driver listener is attached before the ride box is even found, and the ride
                // listener at the end; both call back into the activity.
                driverCheckBox.setOnCheckedChangeListener(driverCheckListener);
                rideCheckBox = v.findViewById(R.id.CheckBox_needs_ride);
                openSeatsTotal = v.findViewById(R.id.TextView_total_open_seats);
                ridersTotal = v.findViewById(R.id.TextView_total_riders);
                driversTotal = v.findViewById(R.id.TextView_total_drivers);
                passengersTotal = v.findViewById(R.id.TextView_total_passengers);
                youAlsoCanText = v.findViewById(R.id.TextView_you_also_can);
                addTransportText = v.findViewById(R.id.TextView_add_transportation);
                dividerLine = v.findViewById(R.id.View_line);

                rideCheckBox.setOnCheckedChangeListener(rideCheckListener);
            }
        }
    }

    /**
     * Checking the driver box shows, focuses and opens the keyboard on the seats field and
     * silently unchecks the ride box; unchecking clears and hides the field. setRideCheckBox is
     * used so rideCheckListener does not run, keeping the two roles exclusive on screen.
     */
    private CompoundButton.OnCheckedChangeListener driverCheckListener = new CompoundButton
                                                              .OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
        {
            Logger.logMessage("CarPoolListActivity", "onCheckedChanged(): "
                    + "mCheckBox_i_am_driver: isChecked = " + isChecked);
            if (!isChecked)
            {
                openSeatsInput.setText(null);
                openSeatsInput.setVisibility(View.INVISIBLE);
                UiUtils.hideKeyboardOnly(CarPoolListActivity.this, openSeatsInput);
            }
            else
            {
                openSeatsInput.setVisibility(View.VISIBLE);
                openSeatsInput.requestFocus();
                UiUtils.showKeyboard(CarPoolListActivity.this, openSeatsInput);
                setRideCheckBox(false);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener rideCheckListener = new CompoundButton
            .OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
        {
            Logger.logMessage("CarPoolListActivity", "onCheckedChanged(): "
                    + "mCheckBox_needs_ride: isChecked = " + isChecked);

            // Checked while driverHasAssignedRiders and not confirmed: warn and revert; Yes sets
            // rideConfirmed and checks again. Checked with more than one family member: open rider
            // selection and revert, leaving the final state to the saved roster. Otherwise the
            // ride box stays checked and the driver box is unchecked. Unchecking with a family
            // reopens the dialog and keeps the box checked.
            if (isChecked)
            {
                if (driverHasAssignedRiders && !rideConfirmed)
                {
                    Bundle bundle = new Bundle(2);
                    bundle.putString("CarPoolListActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    bundle.putString("CarPoolListActivity#DIALOG_MESSAGE",
                            getResources().getString(R.string.need_ride_will_remove_assigned_riders));
                    bundle.putBoolean("CarPoolListActivity#DELETE_NEED_RIDE_BUT_ALREADY_A_DRIVER", true);
                    showCustomDialog(1, bundle);
                    // CompoundButton does not call listeners again while it is already dispatching
                    // a change, so these setChecked calls inside the listener only flip the box
                    // back.
                    rideCheckBox.setChecked(false);
                }
                else if (people != null && people.size() > 1)
                {
                    showAssignRidersDialog();
                    rideCheckBox.setChecked(false);
                }
                else // no family members to choose from
                {
                    // Unchecking the driver box here goes through its own listener, which clears
                    // and hides the seats field.
                    driverCheckBox.setChecked(false);
                }
            }
            else
            {
                if (people != null && people.size() > 1)
                {
                    showAssignRidersDialog();
                    // Keeps the box checked, so removing family riders has to go through the
                    // selection dialog and its save.
                    rideCheckBox.setChecked(true);
                }
            }
            // Reset after every call, so one confirmation covers only the next check.
            rideConfirmed = false;
        }
    };

    /**
     * Adapter class for showing member list to select from, in select riders dialog
     */
    private class MemberSelectionAdapter
            extends RecyclerView.Adapter<MemberSelectionAdapter.MemberSelectionViewHolder>
    {
        /**
         * Points at the activity's people list, not a copy.
         */
        private ArrayList<Person> members;
        /**
         * Member IDs currently ticked; every row draws its check state from this list.
         */
        private ArrayList<String> selectedMemberIds = new ArrayList<String>();

        MemberSelectionAdapter()
        {
            members = people;
            // set already added and selected (used only when checked) members as checked
            selectedMemberIds.clear();
            // Starts from a copy of parentRiderIds, so ticking rows does not change the activity
            // field until the roster is reloaded.
            selectedMemberIds = new ArrayList<>(parentRiderIds);
            notifyDataSetChanged();
        }

        /**
         * Sends one rider update for the whole family: memberIds lists the ticked IDs and
         * removeMemberIds every other family member. Example: family m1, m2, m3 with only m1
         * ticked sends memberIds "m1" and removeMemberIds "m2,m3". Passing true, true makes the
         * success path dismiss the dialog and leave isGoing unchanged.
         */
        public void save()
        {
            Logger.logLine("CarPoolListActivity", "addSelectedMembersToCarpool()");
            // With no family loaded there is nothing to send.
            if (members == null)
            {
                return;
            }

            final HashMap<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("type", "2"); // RIDER
            paramsMap.put("scheduleId", scheduleId);
            paramsMap.put("pooling", "true");
            paramsMap.put("memberIds", selectedIdsCsv());
            paramsMap.put("removeMemberIds", removeIdsCsv());
            // The busy flag in updateCarPoolStatus drops this save if another request is still
            // running.
            getRequestHandler().updateCarPoolStatus(paramsMap, true, true);
        }

        /**
         * Joins the ticked IDs with commas: ["a","b"] gives "a,b", and nothing ticked gives an
         * empty string.
         */
        public String selectedIdsCsv()
        {
            ArrayList<String> ids = new ArrayList<String>();
            ids.addAll(selectedMemberIds);

            return TextUtils.join (",", ids.toArray(new String[ids.size()]));
        }

        @Override
        public MemberSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_for_adding_existing_player, parent, false);
            return new MemberSelectionViewHolder(view);
        }

        @Override
        public int getItemCount()
        {
            if (members == null)
            {
                return 0;
            }
            return members.size();
        }

        public class MemberSelectionViewHolder extends RecyclerView.ViewHolder
        {
            public View container;
            public TextView nameText;
            public CheckBox checkBox;
            public ImageView avatar;
            public TextView initialsText;
            public MemberSelectionViewHolder(View view)
            {
                super(view);
                container = view;
                nameText = view.findViewById(R.id.TextView_player_name);
                checkBox = view.findViewById(R.id.CheckBox_member);
                avatar = view.findViewById(R.id.ImageView_member_img);
                view.findViewById(R.id.ProgressBar_image_load).setVisibility(View.GONE);
                initialsText = view.findViewById(R.id.TextView_member_name_initials);
            }
        }

        @Override
        public void onBindViewHolder(final MemberSelectionViewHolder holder, int position)
        {
            // A null entry hides its row instead of failing.
            final Person person = members.get(position);
            if(person == null) {
                holder.container.setVisibility(View.GONE);
                return;
            }
            holder.container.setVisibility(View.VISIBLE);
            holder.nameText.setText(person.getFullNameWithYouIndicator(
                    getResources().getString(R.string.you)));
            // set checked state
            holder.checkBox.setChecked(selectedMemberIds.contains(person.memberId));
            // Toggles by the box's current state and redraws all rows rather than setting the box
            // directly; the contains test keeps an ID from being added twice.
            holder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (holder.checkBox.isChecked())
                    {
                        selectedMemberIds.remove(person.memberId);
                        notifyDataSetChanged();
                    }
                    else
                    {
                        if (!selectedMemberIds.contains(person.memberId))
                        {
                            selectedMemberIds.add(person.memberId);
                            notifyDataSetChanged();
                        }
                    }
                }
            });
            ImageViewAware imageAware = new ImageViewAware(holder.avatar, false);
            holder.initialsText.setVisibility(View.GONE);
            // Without a thumbnail any pending load for this view is cancelled and a 64dp initials
            // drawable is shown, colored from first and last name.
            if (TextUtils.isEmpty(person.thumbnail))
            {
                getImageLoader().cancelDisplayTask(holder.avatar);
                holder.initialsText.setVisibility(View.VISIBLE);
                holder.initialsText.setText(person.getInitialNameLetters());
                int size = UiUtils.dpToPixels(64.0f);
                InitialsDrawable initialsDrawable = new InitialsDrawable(size, size,
                        AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1f);
                holder.avatar.setImageDrawable(initialsDrawable);
            }
            else
            {
                getImageLoader().displayImage(person.thumbnail, imageAware, getDisplayOptions(),
                        new ImageFailListener(CarPoolListActivity.this, imageAware));
            }

        }

        /**
         * Returns comma separated string of family members who have been removed
         */
        public String removeIdsCsv()
        {
            // Collects every non-null family member whose memberId is not ticked, in list order,
            // joined with commas; with no family it returns an empty string.
            ArrayList<String> ids = new ArrayList<String>();
            if (members != null)
            {
                for (Person member : members)
                {
                    if(member != null && !selectedMemberIds.contains(member.memberId))
                    {
                        ids.add(member.memberId);
                    }
                }
            }

            return TextUtils.join (",", ids.toArray(new String[ids.size()]));
        }
    }

    /**
     * Shows the family selection list as a dialog, reusing the contacts layout with select-all and
     * filter hidden. Save with no family shows a toast and closes; otherwise
     * MemberSelectionAdapter.save sends the update, and updateCarPoolStatus dismisses the dialog
     * on success.
     */
    private void showAssignRidersDialog()
    {
        Logger.logLine("CarPoolListActivity", "showChildParentListToAssign()");

        final View layout = LayoutInflater.from(this).
                inflate(R.layout.layout_add_email_contacts, null);
        layout.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
        layout.findViewById(R.id.RelativeLayout_filter_container).setVisibility(View.GONE);
        ((TextView)(layout.findViewById(R.id.custom_dialog_textView_title)))
                .setText(getResources().getString(R.string.select_riders));
        RecyclerView v = layout.findViewById(R.id.RecyclerView_email_contact_list);
        v.setLayoutManager(new NpaLinearLayoutManager(this));
        // A new adapter per dialog, so each opening starts again from parentRiderIds.
        final MemberSelectionAdapter adapter = new MemberSelectionAdapter();
        v.setAdapter(adapter);

        // Touches on the list hide the keyboard and return false, so rows still get their clicks.
        v.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                UiUtils.hideKeyboard(CarPoolListActivity.this, layout);
                return false;
            }
        });


        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setView(layout);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if(adapter.getItemCount() == 0)
                {
                    ToastUtils.showToast(
                            R.string.no_result_found, CarPoolListActivity.this, false);
                    CarPoolListActivity.this.dialog.dismiss();
                    return;
                }

                adapter.save();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                CarPoolListActivity.this.dialog.dismiss();
            }
        });

        // Replaces any tracked dialog, so the field always refers to the one on screen and the
        // button handlers dismiss the right one.
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Does nothing beyond logging unless the bundle has both title and message. For dialogId 1 the
     * buttons depend on the first key found: DELETE_TRANSPORT_ID (Yes deletes that transport),
     * DELETE_NEED_RIDE_BUT_ALREADY_A_DRIVER (Yes confirms the ride box),
     * DIALOG_ADD_RIDERS_AFTER_SAVE (Yes opens assignment for DIALOG_DRIVER_ID), otherwise a single
     * OK. Other ids get no buttons.
     */
    final void showCustomDialog(int dialogId, final Bundle bundle)
    {
        Logger.logLine("CarPoolListActivity", "showCustomDialog");
        if (bundle != null && bundle.containsKey("CarPoolListActivity#DIALOG_TITLE")
                && bundle.containsKey("CarPoolListActivity#DIALOG_MESSAGE"))
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The first press of the search key is consumed while the dialog shows; every other
            // key goes through.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    {
                        // search key has been pressed
                        return true; // will be handled
                    }
                    return false;
                }
            });
            builder.setTitle(bundle.getString("CarPoolListActivity#DIALOG_TITLE"));
            builder.setMessage(bundle.getString("CarPoolListActivity#DIALOG_MESSAGE"));
            if (dialogId == 1)
            {
                if (bundle.containsKey("CarPoolListActivity#DELETE_TRANSPORT_ID"))
                {
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CarPoolListActivity.this.dialog.dismiss();
                            getRequestHandler().deleteTransport(
                                    bundle.getString("CarPoolListActivity#DELETE_TRANSPORT_ID"));
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CarPoolListActivity.this.dialog.dismiss();
                        }
                    });
                }
                else if (bundle.getBoolean("CarPoolListActivity#DELETE_NEED_RIDE_BUT_ALREADY_A_DRIVER"))
                {
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CarPoolListActivity.this.dialog.dismiss();
                            rideConfirmed = true;
                            // Checking the box again re-enters rideCheckListener, which now passes
                            // the warning because rideConfirmed is true.
                            rideCheckBox.setChecked(true);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CarPoolListActivity.this.dialog.dismiss();
                        }
                    });
                }
                else if (bundle.getBoolean("CarPoolListActivity#DIALOG_ADD_RIDERS_AFTER_SAVE"))
                {
                    // Offered after a status save when your driver entry has no taken seats; Yes
                    // opens the assignment screen for that driver.
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CarPoolListActivity.this.dialog.dismiss();
                            Intent intent = new Intent(CarPoolListActivity.this, CarpoolAssignmentActivity.class);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdsWithComma);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_NAME", teamName);
                            intent.putExtra("CarpoolAssignmentActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);
                            intent.putExtra("CarpoolAssignmentActivity#DRIVER_ID",
                                    bundle.getString("CarPoolListActivity#DIALOG_DRIVER_ID"));
                            intent.putExtra("CarpoolAssignmentActivity#PRIVILEGE", privilege);
                            intent.putExtra("CarpoolAssignmentActivity#IS_ADMIN", isAdmin || hasPrivilege);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CarPoolListActivity.this.dialog.dismiss();
                        }
                    });
                }
                else
                {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CarPoolListActivity.this.dialog.dismiss();
                        }
                    });
                }
            }
            // Any tracked dialog is dismissed and the field then holds this one.
            if (dialog != null)
            {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return;
        }
        Logger.logMessage("CarPoolListActivity", "showCustomDialog(): bundle is null");
    }

    /**
     * Starts a reload unless one is already running. The swipe spinner is stopped right away. The
     * first load fetches the family and then the roster, later loads fetch the roster only; both
     * pass true, so a driver with no taken seats is offered to add riders.
     */
    private void refreshCarPoolList()
    {
        Logger.logMessage("CarPoolListActivity", "refreshCarPoolList()");
        if (isRequestInProgress)
        {
            return;
        }
        if (swipeRefresh != null)
        {
            swipeRefresh.setRefreshing(false);
        }
        // Set before the request starts; the callbacks clear it.
        isRequestInProgress = true;
        if (!isParentMode)
        {
            getRequestHandler().getParentWithChildren();
        }
        else
        {
            getRequestHandler().loadCarPoolList(true);
        }
    }

    /**
     * Saved state is read in preference to the intent, under the same keys that
     * onSaveInstanceState writes. The request handler is attached before bindViews, and no data is
     * loaded here because onResume calls refreshCarPoolList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logLine("CarPoolListActivity", "onCreate()");
        setContentView(R.layout.activity_car_pool_list);

        handler = new CarPoolHandler(this);
        requestHandler = new CarPoolRequestHandler();

        if (savedInstanceState != null)
        {
            scheduleId = savedInstanceState.getString("CarPoolListActivity#STRING_EXTRA_SCHEDULE_ID");
            teamName = savedInstanceState.getString("CarPoolListActivity#STRING_EXTRA_TEAM_NAME");
            teamIdsWithComma = savedInstanceState.getString("CarPoolListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
            hasPrivilege = savedInstanceState.getBoolean("CarPoolListActivity#HAS_PRIVILEGE", false);
            isPooling = savedInstanceState.getBoolean("CarPoolListActivity#BOOLEAN_EXTRA_IS_POOLONG", false);
            isGoing = savedInstanceState.getBoolean("CarPoolListActivity#IS_GOING");
            privilege = savedInstanceState.getInt("CarPoolListActivity#PRIVILEGE");
        }
        else
        {
            Intent intent = getIntent();
            // Without extras every argument keeps its default, including a null scheduleId.
            if (intent != null && intent.getExtras() != null)
            {
                scheduleId = intent.getStringExtra("CarPoolListActivity#STRING_EXTRA_SCHEDULE_ID");
                teamName = intent.getStringExtra("CarPoolListActivity#STRING_EXTRA_TEAM_NAME");
                teamIdsWithComma = intent.getStringExtra("CarPoolListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");
                hasPrivilege = intent.getBooleanExtra("CarPoolListActivity#HAS_PRIVILEGE", false);
                isPooling = intent.getBooleanExtra("CarPoolListActivity#BOOLEAN_EXTRA_IS_POOLONG", false);
                isGoing = intent.getBooleanExtra("CarPoolListActivity#IS_GOING", false);
                privilege = intent.getIntExtra("CarPoolListActivity#PRIVILEGE", 0);
            }
        }
        requestHandler.attach(this);

        bindViews();
        initActionBarItems();

        // The banner ad and the "view_only" analytics event are set up once per creation.
        loadBannerAd((AdView) findViewById(R.id.ad_view));

        AnalyticsEvents.logCarpoolClick(this, "view_only", teamName);
    }

    /**
     * Shows the up arrow and the team name as subtitle.
     */
    private void initActionBarItems()
    {
        Logger.logMessage("CarPoolListActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(teamName);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        Logger.logMessage("CarPoolListActivity", "onCreateOptionsMenu()");
        // force clear menu
        menu.clear();
        getMenuInflater().inflate(R.menu.car_pool_menu, menu);

        // The save item uses a custom action view, which does not deliver clicks to
        // onOptionsItemSelected by itself; performIdentifierAction routes its clicks there with
        // the save item's id.
        final MenuItem item = menu.findItem(R.id.menu_save_car_pool_status);
        final View menuItem = MenuItemCompat.getActionView(item);
        TextView menuText = (TextView) menuItem.findViewById(R.id.TextView_menu_title);
        menuText.setText(getString(R.string.save));
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                menu.performIdentifierAction(R.id.menu_save_car_pool_status, 0);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        Logger.logLine("CarPoolListActivity", "onDestroy()");
        // Resets the carpool service instance held by RequestManager when the screen is destroyed.
        RequestManager.getInstance().resetCarPoolUsersService();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Logger.logLine("CarPoolListActivity", "onKeyDown()");
        // The first press of the search key and a long press of the menu key are consumed; other
        // keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
        {
            // search key pressed
            return true; // handled
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
        {
            // menu long press
            return true; // handled
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        Logger.logMessage("CarPoolListActivity", "onOptionsItemSelected()");

        int itemId = item.getItemId();
        // Up finishes the screen and save runs saveCarPoolStatus; both still pass the item to the
        // base class.
        if (itemId == android.R.id.home)
        {
            finish();
        }
        else if (itemId == R.id.menu_save_car_pool_status)
        {
            saveCarPoolStatus();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Save car pool status to server
     */
    private void saveCarPoolStatus()
    {
        // Sends the user's own status. Neither box checked: pooling false. Driver box without
        // seats: a prompt instead of a request. Otherwise type 1 with openSeats, or type 2, with
        // pooling true. Example: driver box and "3" sends type 1, openSeats 3, scheduleId, pooling
        // true. When isGoing is false the same map is sent only after the user agrees to change to
        // going.
        Logger.logLine("CarPoolListActivity", "saveCarPoolStatus()");
        if (driverCheckBox.isChecked() || rideCheckBox.isChecked())
        {
            if (driverCheckBox.isChecked() &&
                    TextUtils.isEmpty(openSeatsInput.getText().toString()))
            {
                Bundle bundle = new Bundle(2);
                bundle.putString("CarPoolListActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                bundle.putString("CarPoolListActivity#DIALOG_MESSAGE", getResources().getString(R.string.please_enter_open_seats));
                showCustomDialog(1, bundle);
            }
            else
            {
                if (isGoing)
                {
                    final HashMap<String, String> paramsMap = new HashMap<String, String>();
                    if (driverCheckBox.isChecked())
                    {
                        String num = openSeatsInput.getText().toString();
                        paramsMap.put("type", "1"); // driving
                        paramsMap.put("openSeats", num);
                    }
                    else
                    {
                        paramsMap.put("type", "2"); // need ride
                    }
                    paramsMap.put("scheduleId", scheduleId);
                    paramsMap.put("pooling", "true");

                    // driving is passed as true for both roles, so a successful update marks the
                    // user as going.
                    getRequestHandler().updateCarPoolStatus(paramsMap, true, false);
                }
                else
                {
                    // This confirmation builds the same parameters inside its Yes handler, reading
                    // the boxes when the button is pressed.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                        {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                            {
                                // search key has been pressed
                                return true; // will be handled
                            }
                            return false;
                        }
                    });
                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(
                            R.string.change_status_to_going_for_carpool_signup));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CarPoolListActivity.this.dialog.dismiss();
                            final HashMap<String, String> paramsMap = new HashMap<String, String>();
                            if (driverCheckBox.isChecked())
                            {
                                String num = openSeatsInput.getText().toString();
                                paramsMap.put("type", "1"); // driving
                                paramsMap.put("openSeats", num);
                            }
                            else
                            {
                                paramsMap.put("type", "2"); // need ride
                            }
                            paramsMap.put("scheduleId", scheduleId);
                            paramsMap.put("pooling", "true");

                            getRequestHandler().updateCarPoolStatus(paramsMap, true, false);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CarPoolListActivity.this.dialog.dismiss();
                            // uncheck car pool status
                            if (driverCheckBox.isChecked())
                            {
                                // On No both boxes are unchecked silently and the seats field is
                                // cleared and hidden, so the screen no longer shows a role that
                                // was not saved.
                                setDrivingCheckBox(false);
                                openSeatsInput.setText(null);
                                openSeatsInput.setVisibility(View.INVISIBLE);
                                if (openSeatsInput != null)
                                {
                                    UiUtils.hideKeyboardOnly(CarPoolListActivity.this, openSeatsInput);
                                }
                            }
                            if(rideCheckBox.isChecked())
                            {
                                setRideCheckBox(false);
                            }
                        }
                    });
                    if (dialog != null)
                    {
                        dialog.dismiss();
                    }
                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        }
        else
        {
            // Opting out carries no type key, so no analytics event is logged on success.
            final HashMap<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("scheduleId", scheduleId);
            paramsMap.put("pooling", "false");
            getRequestHandler().updateCarPoolStatus(paramsMap, false, false);
        }
    }

    @Override
    protected void onPause()
    {
        Logger.logLine("CarPoolListActivity", "onPause()");
        // Dismisses the tracked dialog and detaches the request handler; results arriving while
        // paused are dropped, and onResume reloads.
        if (dialog != null)
        {
            dialog.dismiss();
        }
        getRequestHandler().attach(null);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logLine("CarPoolListActivity", "onResume()");
        // Re-attached before the refresh, since requests return early while detached.
        getRequestHandler().attach(this);
        refreshCarPoolList();
    }

    final void unblockMember(String accountId, String message)
    {
        // Unlike blockMember, this sends the request without asking first.
        getRequestHandler().blockMemberMessaging(false, accountId, message);
    }

    /**
     * A replacement handler starts unattached, so its requests return early until attach is
     * called.
     */
    final CarPoolRequestHandler getRequestHandler()
    {
        if (requestHandler == null)
        {
            requestHandler = new CarPoolRequestHandler();
        }
        return requestHandler;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Logger.logMessage("CarPoolListActivity", "onSaveInstanceState ");

        // Same keys as onCreate reads back.
        outState.putString("CarPoolListActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);
        outState.putString("CarPoolListActivity#STRING_EXTRA_TEAM_NAME", teamName);
        outState.putString("CarPoolListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdsWithComma);
        outState.putBoolean("CarPoolListActivity#HAS_PRIVILEGE", hasPrivilege);
        outState.putBoolean("CarPoolListActivity#BOOLEAN_EXTRA_IS_POOLONG", isPooling);
        outState.putBoolean("CarPoolListActivity#IS_GOING", isGoing);
        outState.putInt("CarPoolListActivity#PRIVILEGE", privilege);

        super.onSaveInstanceState(outState);
    }

    /**
     * Removing the listener around setChecked changes the box without running the listener's side
     * effects; used when applying server state and when the user declines to go.
     */
    private void setDrivingCheckBox(boolean isChecked)
    {
        Logger.logLine("CarPoolListActivity", "setStatusCheckBoxIamDriving()");
        driverCheckBox.setOnCheckedChangeListener(null);
        driverCheckBox.setChecked(isChecked);
        driverCheckBox.setOnCheckedChangeListener(driverCheckListener);
    }

    private void setRideCheckBox(boolean isChecked)
    {
        Logger.logLine("CarPoolListActivity", "setStatusCheckBoxIneedRide()");
        rideCheckBox.setOnCheckedChangeListener(null);
        rideCheckBox.setChecked(isChecked);
        rideCheckBox.setOnCheckedChangeListener(rideCheckListener);
    }

    /**
     * Suggestion adapter for the transport name field. items is the filtered list the drop-down
     * shows, allItems a fixed copy of the full list the filter searches. getItem and getCount read
     * items, not the ArrayAdapter's own storage, which the two-argument super constructor leaves
     * empty.
     */
    private static class TransportNameAdapter extends ArrayAdapter<String> implements Filterable
    {
        private List<String> items;
        private List<String> allItems;
        private int resourceId;
        private LayoutInflater inflater = null;

        public TransportNameAdapter(Activity activity, int resource, List<String> list)
        {
            super(activity, resource);
            items = list;
            allItems = new ArrayList<String>(list);
            resourceId = resource;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public String getItem(int position) {
            // Returns an empty string instead of failing when no list is set.
            if(items == null) {
                return "";
            }
            return items.get(position);
        }

        @Override
        public int getCount()
        {
            if (items == null)
            {
                return 0;
            }
            return items.size();
        }

        @Override
        public Filter getFilter()
        {
            Filter myFilter = new Filter()
            {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults filterResults = new FilterResults();
                    // With text typed, keeps each full name for which any string from
                    // UiUtils.buildSuffixes over its space-separated words starts with the typed
                    // text, compared upper-cased in the default locale; the break adds a name
                    // once. Empty or null text restores all names.
                    if (constraint != null && constraint.length() != 0)
                    {
                        List<String> tempList = new ArrayList<String>();
                        // search content in transport names
                        for (String nameWhole : allItems)
                        {
                            if (!TextUtils.isEmpty(nameWhole))
                            {
                                ArrayList<String> names = new ArrayList<String>(
                                        Arrays.asList(nameWhole.split(" ")));
                                names = UiUtils.buildSuffixes(names);
                                for (String name : names)
                                {
                                    if (name.toUpperCase(Locale.getDefault())
                                            .startsWith(constraint.toString().toUpperCase(
                                                    Locale.getDefault())))
                                    {
                                        tempList.add(nameWhole);
                                        break;
                                    }
                                }
                            }
                        }
                        filterResults.values = tempList;
                        filterResults.count = tempList.size();
                    }
                    else
                    {
                        filterResults.values = allItems;
                        filterResults.count = allItems.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results)
                {
                    // With no match the previous items stay and the list is invalidated; otherwise
                    // items becomes a copy of the matches.
                    if (results.count == 0)
                    {
                        notifyDataSetInvalidated();
                    }
                    else
                    {
                        items = new ArrayList<String>((List<String>) results.values);
                        notifyDataSetChanged();
                    }
                }
            };
            return myFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TransportNameViewHolder holder;
            if (convertView == null)
            {
                convertView = inflater.inflate(resourceId, parent, false);
                holder = new TransportNameViewHolder();
                holder.text = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            }
            else
            {
                holder = (TransportNameViewHolder) convertView.getTag();
            }
            // Positions beyond items show an empty row instead of failing.
            if (items != null && !items.isEmpty() && (items.size() - 1) >= position)
            {
                String value = items.get(position);
                holder.text.setText(value);
            }
            else
            {
                holder.text.setText("");
            }
            return convertView;
        }

        private static class TransportNameViewHolder
        {
            public TextView text;
        }
    }

    /**
     * One row of the roster list: user set means a member row, title set a section heading,
     * isHeader the view-other-members button, and none of these the top header.
     */
    class ListItem
    {
        CarPoolUser user;
        String title;
        boolean isHeader;

        ListItem(CarPoolUser user)
        {
            this.user = user;
        }
        ListItem(String title)
        {
            this.title = title;
        }
        ListItem()
        {

        }
    }

    /**
     * Runs the redraw on the main looper. The weak reference is only tested for null; as an inner
     * class the handler reads activity fields directly.
     */
    private class CarPoolHandler extends Handler
    {
        private WeakReference<Activity> activityRef;

        public CarPoolHandler(Activity activity)
        {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Logger.logLine("CarPoolListActivity", "CustomHandler: handleMessage()");
            if (msg != null)
            {
                // Messages are dropped once the activity is finishing.
                if (activityRef.get() != null && !CarPoolListActivity.this.isFinishing())
                {
                    int what = msg.what;
                    switch (what)
                    {
                        case 0:
                        {
                            Logger.logLine("CarPoolListActivity", "CustomHandler: handleMessage(): " + 
                                    "UPDATE_CAR_POOL_MEMBER_LIST");

                            // arg1 is 200 for a normal load, or the server error code when
                            // loadCarPoolList posts an error response.
                            carPoolResponse = (CarPoolListResponse) msg.obj;
                            int status = msg.arg1;

                            topContainer.setVisibility(View.VISIBLE);
                            // Server state is applied silently. The seats field gets totalSeats,
                            // so a driver who offered 4 seats sees 4 even when some are taken.
                            setDrivingCheckBox(carPoolResponse.isDriving());
                            if (carPoolResponse.isDriving())
                            {
                                openSeatsInput.setText("" + carPoolResponse.totalSeats);
                                openSeatsInput.setVisibility(View.VISIBLE);
                                openSeatsInput.requestFocus();
                            }
                            else
                            {
                                openSeatsInput.setVisibility(View.INVISIBLE);
                            }

                            // With family riders the box text gets their count, e.g. " (2)" for
                            // two, and is checked; otherwise it is checked only if you are a rider
                            // yourself.
                            if(carPoolResponse.parentRiders != null && !carPoolResponse.parentRiders.isEmpty())
                            {
                                rideCheckBox.setText(
                                        getResources().getString(R.string.i_need_a_ride) +
                                        " (" + carPoolResponse.parentRiders.size() + ")");
                                setRideCheckBox(true);
                            }
                            else
                            {
                                rideCheckBox.setText(getResources().getString(R.string.i_need_a_ride));
                                if(carPoolResponse.isRider())
                                {
                                    setRideCheckBox(true);
                                }
                                else
                                {
                                    setRideCheckBox(false);
                                }
                            }
                            parentRiderIds = carPoolResponse.parentRiders;
                            if(parentRiderIds == null)
                            {
                                parentRiderIds = new ArrayList<String>();
                            }

                            // Recomputed on every redraw from your own entry among the drivers in
                            // the loop below.
                            driverHasAssignedRiders = false;
                            // Row 0 is always the blank header item; section titles and member
                            // rows follow it.
                            ArrayList<ListItem> items = new ArrayList<ListItem>();
                            items.add(new ListItem());
                            final Resources resources = activityRef.get().getResources();

                            ((MainApplication) getApplication()).carPoolList = carPoolResponse;
                            isAdmin = false;
                            // A 200 response with all five groups empty hides and clears the
                            // totals. The else branch tests the same emptiness again without the
                            // status, so an error response with empty groups also hides the
                            // totals, leaving their old text.
                            if(status == 200 && (carPoolResponse.drivers == null ||
                                    carPoolResponse.drivers.isEmpty()) &&
                                    (carPoolResponse.riders == null ||
                                    carPoolResponse.riders.isEmpty()) &&
                                    (carPoolResponse.assigned == null ||
                                    carPoolResponse.assigned.isEmpty()) &&
                                    (carPoolResponse.transports == null ||
                                    carPoolResponse.transports.isEmpty())&&
                                    (carPoolResponse.others == null ||
                                    carPoolResponse.others.isEmpty()))
                            {
                                dividerLine.setVisibility(View.GONE);
                                openSeatsTotal.setText(null);
                                ridersTotal.setText(null);
                                driversTotal.setText(null);
                                passengersTotal.setText(null);
                                openSeatsTotal.setVisibility(View.GONE);
                                ridersTotal.setVisibility(View.GONE);
                                driversTotal.setVisibility(View.GONE);
                                passengersTotal.setVisibility(View.GONE);
                            }
                            else
                            {
                                if((carPoolResponse.drivers == null || carPoolResponse.drivers.isEmpty()) &&
                                   (carPoolResponse.riders == null || carPoolResponse.riders.isEmpty()) &&
                                   (carPoolResponse.assigned == null || carPoolResponse.assigned.isEmpty())&&
                                   (carPoolResponse.transports == null || carPoolResponse.transports.isEmpty())&&
                                   (carPoolResponse.others == null || carPoolResponse.others.isEmpty()))
                                {
                                    openSeatsTotal.setVisibility(View.GONE);
                                    ridersTotal.setVisibility(View.GONE);
                                    driversTotal.setVisibility(View.GONE);
                                    passengersTotal.setVisibility(View.GONE);
                                    dividerLine.setVisibility(View.GONE);
                                }
                                else
                                {
                                    // driverNum counts transports and drivers together,
                                    // openSeatsNum sums the open seats of both, riderNum counts
                                    // riders and passengerNum assigned passengers; others are
                                    // counted nowhere. Example: a transport with 10 open and
                                    // drivers with 1 and 2 open give 13 open seats and 3 drivers.
                                    int openSeatsNum = 0;
                                    int driverNum = 0;
                                    int riderNum = 0;
                                    int passengerNum = 0;
                                    if(carPoolResponse.transports != null &&
                                            !carPoolResponse.transports.isEmpty()) {
                                        driverNum += carPoolResponse.transports.size();
                                        items.add(new ListItem(resources.getString(R.string.transportation) +
                                                " (" + carPoolResponse.transports.size() + ")"));

                                        for (CarPoolUser member : carPoolResponse.transports)
                                        {
                                            // Each member is tagged with its group code here (4
                                            // transport, 1 driver, 2 rider, 3 assigned, 5 other)
                                            // before it becomes a row.
                                            member.memberType = 4;
                                            items.add(new ListItem(member));
                                            openSeatsNum += member.openSeats;
                                            // Only your own entry can set isAdmin; once true it
                                            // stays true for the rest of this pass.
                                            if(!isAdmin )
                                            {
                                                if(member.isMemberIsYou())
                                                {
                                                    isAdmin  = member.admin;
                                                }
                                            }
                                        }

                                    }


                                    if(carPoolResponse.drivers != null && !carPoolResponse.drivers.isEmpty()) {
                                        driverNum += carPoolResponse.drivers.size();
                                        items.add(new ListItem(resources.getString(R.string.driving) +
                                                " (" + carPoolResponse.drivers.size() + ")"));

                                        for (CarPoolUser member : carPoolResponse.drivers)
                                        {
                                            member.memberType = 1;
                                            items.add(new ListItem(member));
                                            openSeatsNum += member.openSeats;
                                            if(!isAdmin )
                                            {
                                                if(member.isMemberIsYou())
                                                {
                                                    isAdmin  = member.admin;
                                                }
                                            }
                                            if(member.isMemberIsYou())
                                            {
                                                // Only a driver entry for you sets this; it was
                                                // reset to false above on each redraw.
                                                driverHasAssignedRiders = member.isDriverHasAssignedRiders();
                                            }
                                        }
                                    }
                                    if(carPoolResponse.riders != null && !carPoolResponse.riders.isEmpty()) {
                                        riderNum += carPoolResponse.riders.size();
                                        items.add(new ListItem(resources.getString(R.string.need_ride) +
                                                " (" + riderNum + ")"));

                                        for (CarPoolUser member : carPoolResponse.riders)
                                        {
                                            member.memberType = 2;
                                            items.add(new ListItem(member));
                                        }
                                    }
                                    if(carPoolResponse.assigned != null &&
                                            !carPoolResponse.assigned.isEmpty())
                                    {
                                        passengerNum += carPoolResponse.assigned.size();
                                        // One passenger gets the singular title with " (1)", more
                                        // than one the plural with the count.
                                        if(passengerNum > 1)
                                        {
                                            items.add(new ListItem(
                                                    resources.getString(R.string.assigned_riders) +
                                                    " (" + passengerNum + ")"));
                                        }
                                        else
                                        {
                                            items.add(new ListItem(
                                                    resources.getString(R.string.assigned_rider) +
                                                    " (1)"));
                                        }
                                        for (CarPoolUser member : carPoolResponse.assigned)
                                        {
                                            member.memberType = 3;
                                            items.add(new ListItem(member));
                                        }
                                    }


                                    if(carPoolResponse.others != null &&
                                            !carPoolResponse.others.isEmpty())
                                    {
                                        // One other member gets the singular title, more than one
                                        // the plural with the count.
                                        if(carPoolResponse.others.size() > 1)
                                        {
                                            items.add(new ListItem(resources.getString(R.string.others) +
                                                                   " (" + carPoolResponse.others.size() + ")"));
                                        }
                                        else
                                        {
                                            items.add(new ListItem(resources.getString(R.string.other) +
                                                    " (1)"));
                                        }
                                        for (CarPoolUser member : carPoolResponse.others)
                                        {
                                            member.memberType = 5;
                                            items.add(new ListItem(member));
                                        }
                                    }

                                    dividerLine.setVisibility(View.VISIBLE);
                                    openSeatsTotal.setText(String.format(
                                            getResources().getString(R.string.no_of_open_seats),
                                            "" + openSeatsNum));
                                    ridersTotal.setText(String.format(
                                            getResources().getString(R.string.no_of_riders),
                                            "" + riderNum));
                                    driversTotal.setText(String.format(
                                            getResources().getString(R.string.no_of_drivers),
                                            "" + driverNum));
                                    passengersTotal.setText(String.format(
                                            getResources().getString(R.string.no_of_passengers),
                                            "" + passengerNum));
                                    openSeatsTotal.setVisibility(View.VISIBLE);
                                    ridersTotal.setVisibility(View.VISIBLE);
                                    driversTotal.setVisibility(View.VISIBLE);
                                    passengersTotal.setVisibility(View.VISIBLE);
                                }
                            }
                            // Closes the keyboard after the header fields were refilled.
                            if(openSeatsInput != null) {
                                UiUtils.hideKeyboardAndRestore(CarPoolListActivity.this, openSeatsInput);
                            }
                            // The adapter normally exists from bindViews; a new one is made only
                            // if it is missing.
                            if (adapter != null)
                            {
                                adapter.setItems(items);
                                adapter.notifyDataSetChanged();
                            }
                            else
                            {
                                adapter = new CarPoolAdapter(activityRef.get(), items);
                                recyclerView.setAdapter(adapter);
                            }

                            // The transport controls appear only for an admin found on this roster
                            // or a caller that passed hasPrivilege.
                            if(!isAdmin && !hasPrivilege)
                            {
                                addTransportText.setVisibility(View.GONE);
                                youAlsoCanText.setVisibility(View.GONE);
                            }
                            else
                            {
                                youAlsoCanText.setVisibility(View.VISIBLE);
                                addTransportText.setVisibility(View.VISIBLE);

                                // The click handler is set again on each redraw. It opens the
                                // add-transport dialog, which checks its input, sends addTransport
                                // and sets up name suggestions.
                                addTransportText.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        // add transportation layout
                                        final View dialogView = LayoutInflater.from(CarPoolListActivity.this).
                                                inflate(R.layout.relativelayout_add_bus, null);

                                        View buttoncreate = dialogView.
                                                findViewById(R.id.Button_add_bus);
                                        buttoncreate.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // dismiss if there are any trailing suggestions
                                                if(transportNameInput != null) {
                                                    transportNameInput.dismissDropDown();
                                                }
                                                AutoCompleteTextView nameInput = (AutoCompleteTextView) dialogView.
                                                        findViewById(R.id.AutoCompleteTextView_transport_name);
                                                // Name and open seats are required and checked after
                                                // trimming; each missing value shows a toast and
                                                // keeps the dialog open.
                                                String name = nameInput.getText().toString().trim();
                                                if (TextUtils.isEmpty(name))
                                                {
                                                    ToastUtils.showToastText(getResources()
                                                            .getString(R.string.please_enter)
                                                     + " " + getResources().getString(R.string.transportation_name),
                                                        CarPoolListActivity.this, true);
                                                    return;
                                                }
                                                EditText seatsInput = (EditText) dialogView.
                                                        findViewById(R.id.EditText_bus_open_seats);
                                                String seats = seatsInput.getText().toString().trim();
                                                if (TextUtils.isEmpty(seats))
                                                {
                                                    ToastUtils.showToastText(getResources()
                                                            .getString(R.string.please_enter)
                                                            + " " + getResources().getString(R.string.open_seats),
                                                            CarPoolListActivity.this, true);
                                                    return;
                                                }

                                                EditText phoneInput = (EditText) dialogView.
                                                        findViewById(R.id.EditText_bus_phone);
                                                // dialog here is the add-transport dialog stored
                                                // below; it is closed before the request, and the
                                                // phone is sent trimmed even when empty.
                                                dialog.dismiss();

                                                final HashMap<String, String> paramsMap = new HashMap<String, String>();
                                                paramsMap.put("scheduleId", scheduleId);
                                                paramsMap.put("name", nameInput.getText().toString().trim());
                                                paramsMap.put("phone", phoneInput.getText().toString().trim());
                                                paramsMap.put("openSeats", seatsInput.getText().toString().trim());
                                                getRequestHandler().addTransport(paramsMap);
                                            }
                                        });
                                        View buttoncancel = dialogView.
                                                findViewById(R.id.Button_cancel);
                                        buttoncancel.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                dialog.dismiss();
                                                if(transportNameInput != null) {
                                                    transportNameInput.dismissDropDown();
                                                }
                                            }
                                        });

                                        dialogView.setOnTouchListener(new View.OnTouchListener()
                                        {
                                            @Override
                                            public boolean onTouch(View view, MotionEvent motionEvent)
                                            {
                                                UiUtils.hideKeyboard(CarPoolListActivity.this, dialogView);
                                                return false;
                                            }
                                        });

                                        UiUtils.setDialogTitle(R.string.add_transportation, dialogView);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(CarPoolListActivity.this);
                                        builder.setIcon(R.drawable.ic_launcher)
                                                .setView(dialogView)
                                                .setCancelable(true);
                                        // Any tracked dialog is replaced by this one, so Create
                                        // and Cancel dismiss the right dialog.
                                        if (dialog != null)
                                        {
                                            dialog.dismiss();
                                        }
                                        dialog = builder.create();
                                        dialog.setCanceledOnTouchOutside(true);
                                        dialog.show();

                                        // Set up after show; suggestions start empty, and typing
                                        // triggers loadTransportNameList through searchWatcher.
                                        transportNameInput = (AutoCompleteTextView) dialogView.
                                                findViewById(R.id.AutoCompleteTextView_transport_name);
                                        transportNames = new ArrayList<String>();
                                        transportNameAdapter = new TransportNameAdapter(CarPoolListActivity.this,
                                                android.R.layout.simple_list_item_1, transportNames);
                                        transportNameInput.setAdapter(transportNameAdapter);
                                        transportNameInput.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                transportNameInput.showDropDown();
                                            }
                                        });

                                        transportNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                        {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view,
                                                                    int position, long id)
                                            {
                                                // name input set with the new text
                                                skipNextTextChange = true;
                                                // The selection is moved only for a position inside
                                                // the suggestion list.
                                                int count = transportNameAdapter.getCount();
                                                if(count > 0 && position < count) {
                                                    transportNameInput.setSelection(position);
                                                }
                                                transportNameInput.dismissDropDown();
                                            }
                                        });
                                        transportNameInput.addTextChangedListener(searchWatcher);
                                    }
                                });
                            }
                            // Ends the progress indicator shown by the load request.
                            hideProgressIndicator();
                            break;
                        }
                        case 1:
                            Logger.logLine("CarPoolListActivity", "CustomHandler: handleMessage(): " +
                                    "RESET_PULLDOWN_REFRESH");
                            // Message 1 only stops the pull-to-refresh spinner.
                            if (swipeRefresh != null)
                            {
                                swipeRefresh.setRefreshing(false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    Logger.logLine("CarPoolListActivity", "CustomHandler: handleMessage(): "
                            + "Activity/Fragment is NULL, stop handler exec");
                }
            }
        }
    }

    /**
     * Sends every network request for this screen through the Retrofit services from
     * RequestManager. activity is null while the screen is paused: request methods then return
     * early and callbacks skip UI work. Each call is added to networkCalls when enqueued and
     * removed when its callback runs.
     */
    class CarPoolRequestHandler
    {
        private Activity activity;

        private CarPoolRequestHandler()
        {
        }

        void attach(Activity a)
        {
            activity = a;
        }

        /**
         * False while detached. When offline it also ends progress, clears the busy flag, stops
         * the spinner and shows the network dialog, so callers only need to return.
         */
        private boolean checkNetwork()
        {
            if(activity == null)
            {
                return false;
            }

            // If N/w is not available, show Dialog and get out
            if (!NetworkUtils.isNetworkAvailable(activity))
            {
                Logger.logMessage("CarPoolListActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                isRequestInProgress = false;
                handler.sendEmptyMessage(1);
                // build bundle for dialog
                Bundle bundle = new Bundle(2);
                bundle.putString("CarPoolListActivity#DIALOG_TITLE", activity.getResources().getString(
                        R.string.network_not_available_title));
                bundle.putString("CarPoolListActivity#DIALOG_MESSAGE", activity.getResources().getString(
                        R.string.network_not_available_msg));
                showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Does not check the busy flag. On status 200 it shows a toast, sets MainApplication.flagT
         * and flagU and reloads the roster without the add-riders prompt; the reload's redraw
         * hides the progress indicator. Failures hide progress and show the server message or a
         * network error.
         */
        void deleteTransport(String transportId)
        {
            Logger.logLine("CarPoolListActivity", "deleteTransport()");

            if(activity == null)
            {
                isRequestInProgress = false;
                hideProgressIndicator();
                handler.sendEmptyMessage(1);
                return;
            }
            if(!checkNetwork())
            {
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> call =
                    RequestManager.getInstance().getCarPoolUsersService(activity).
                    deleteTransport(scheduleId, transportId);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>()
            {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    // When detached but not finishing, the callback still clears progress, busy
                    // flag, spinner and the call list before returning without any UI message.
                    if(activity == null && !isFinishing())
                    {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        handler.sendEmptyMessage(1);
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;
                    hideProgressIndicator();
                    handler.sendEmptyMessage(1);
                    Logger.logMessage("CarPoolListActivity", "deleteTransport(): ERROR Case");

                    // A canceled call shows no error dialog.
                    if(!call.isCanceled())
                    {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("CarPoolListActivity#DIALOG_TITLE", getResources()
                                .getString(R.string.app_name));
                        bundle.putString("CarPoolListActivity#DIALOG_MESSAGE", getResources()
                                .getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, final Response<CommonResponse> response)
                {
                    if(activity == null && !isFinishing())
                    {
                        handler.sendEmptyMessage(1);
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;

                    handler.sendEmptyMessage(1);
                    Logger.logMessage("CarPoolListActivity", "deleteTransport(): Success Case");
                    if (response != null && response.isSuccessful())
                    {
                        CommonResponse resp = response.body();
                        if (resp != null)
                        {
                            if (resp.status == 200)
                            {
                                Logger.logMessage("CarPoolListActivity", "Transport deleted");
                                ToastUtils.showToast(R.string.transport_deleted, activity, false);
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                getRequestHandler().loadCarPoolList(false);
                            }
                            else
                            {
                                Logger.logMessage("CarPoolListActivity", "deleteTransport(): Success Case: error case");
                                if (resp.error != null)
                                {
                                    Logger.logMessage("CarPoolListActivity", "code = " + resp.error.code);
                                    Logger.logMessage("CarPoolListActivity", "msg = " + resp.error.msg);
                                    showMessageText(resp.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        }
                        else
                        {
                            hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("CarPoolListActivity", "deleteTransport(): Un-success Case: " + response.message());
                            CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errResponse != null && errResponse.error != null)
                            {
                                Logger.logMessage("CarPoolListActivity", "code = " + errResponse.error.code);
                                Logger.logMessage("CarPoolListActivity", "msg = " + errResponse.error.msg);
                                showMessageText(errResponse.error.msg);
                            }
                            else {
                                showMessageRes(R.string.network_error);
                            }
                        }
                        else
                        {
                            Logger.logMessage("CarPoolListActivity", "deleteTransport(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }


        /**
         * Same flow as deleteTransport but gated by the busy flag, which is set before the detach
         * and network checks and cleared on both early returns. Parameters pass through
         * UiUtils.removeNullValues; success shows a toast, sets both flags and reloads, and
         * failures use the carpool-update-failed text.
         */
        void editTransport(HashMap<String, String> params)
        {
            Logger.logLine("CarPoolListActivity", "editTransportForCarpooling()");
            if (isRequestInProgress)
            {
                return;
            }
            isRequestInProgress = true;

            if(activity == null)
            {
                isRequestInProgress = false;
                return;
            }
            if(!checkNetwork())
            {
                isRequestInProgress = false;
                return;
            }

            showProgressIndicator();
            Call<CommonResponse> call =
                    RequestManager.getInstance().getCarPoolUsersService(activity).
                    editTransport(UiUtils.removeNullValues(params));
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>()
            {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    if(activity == null && !isFinishing())
                    {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;
                    hideProgressIndicator();
                    Logger.logMessage("CarPoolListActivity", "editTransportForCarpooling(): ERROR Case");
                    if(!call.isCanceled())
                    {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("CarPoolListActivity#DIALOG_TITLE", getResources()
                                .getString(R.string.app_name));
                        bundle.putString("CarPoolListActivity#DIALOG_MESSAGE", getResources()
                                .getString(R.string.network_error_carpool_update_failed));
                        showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, final Response<CommonResponse> response)
                {
                    if(activity == null && !isFinishing())
                    {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;
                    Logger.logMessage("CarPoolListActivity", "editTransportForCarpooling(): Success Case");
                    if (response != null && response.isSuccessful())
                    {
                        CommonResponse resp = response.body();
                        if (resp != null)
                        {
                            if (resp.status == 200)
                            {
                                Logger.logMessage("CarPoolListActivity", "Transport edit success.");
                                ToastUtils.showToast(R.string.transportation_edited_successfully, CarPoolListActivity.this, false);
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                getRequestHandler().loadCarPoolList(false);
                            }
                            else
                            {
                                Logger.logMessage("CarPoolListActivity", "editTransportForCarpooling(): Success Case: error case");
                                if (resp.error != null)
                                {
                                    Logger.logMessage("CarPoolListActivity", "code = " + resp.error.code);
                                    Logger.logMessage("CarPoolListActivity", "msg = " + resp.error.msg);
                                    showMessageText(resp.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        }
                        else
                        {
                            hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("CarPoolListActivity", "editTransportForCarpooling(): Un-success Case: " + response.message());
                            CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errResponse != null && errResponse.error != null)
                            {
                                Logger.logMessage("CarPoolListActivity", "code = " + errResponse.error.code);
                                Logger.logMessage("CarPoolListActivity", "msg = " + errResponse.error.msg);
                                showMessageText(errResponse.error.msg);
                            }
                            else {
                                showMessageRes(R.string.network_error_carpool_update_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage("CarPoolListActivity", "editTransportForCarpooling(): Un-success Case");
                            showMessageRes(R.string.network_error_carpool_update_failed);
                        }
                    }
                }
            });
        }

        /**
         * Same flow as editTransport for the add call. On success it shows a message instead of a
         * toast, reloads the roster and logs an add_transport analytics event.
         */
        void addTransport(HashMap<String, String> params)
        {
            Logger.logLine("CarPoolListActivity", "addTransportForCarpooling()");
            if (isRequestInProgress)
            {
                return;
            }
            isRequestInProgress = true;

            if(activity == null)
            {
                isRequestInProgress = false;
                return;
            }
            if(!checkNetwork())
            {
                isRequestInProgress = false;
                return;
            }

            showProgressIndicator();
            Call<CommonResponse> call =
                    RequestManager.getInstance().getCarPoolUsersService(activity).
                    addTransport(UiUtils.removeNullValues(params));
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>()
            {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    if(activity == null && !isFinishing())
                    {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;
                    hideProgressIndicator();
                    Logger.logMessage("CarPoolListActivity", "addTransportForCarpooling(): ERROR Case");
                    if(!call.isCanceled())
                    {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("CarPoolListActivity#DIALOG_TITLE", getResources()
                                .getString(R.string.app_name));
                        bundle.putString("CarPoolListActivity#DIALOG_MESSAGE", getResources()
                                .getString(R.string.network_error_carpool_update_failed));
                        showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, final Response<CommonResponse> response)
                {
                    if(activity == null && !isFinishing())
                    {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;
                    Logger.logMessage("CarPoolListActivity", "addTransportForCarpooling(): Success Case");
                    if (response != null && response.isSuccessful())
                    {
                        CommonResponse resp = response.body();
                        if (resp != null)
                        {
                            if (resp.status == 200)
                            {
                                Logger.logMessage("CarPoolListActivity", "Transport added for carpooling.");
                                showMessageRes(R.string.transportation_added_successfully);
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;
                                getRequestHandler().loadCarPoolList(false);
                                AnalyticsEvents.logCarpoolClick(activity, "add_transport", teamName);
                            }
                            else
                            {
                                Logger.logMessage("CarPoolListActivity", "addTransportForCarpooling(): Success Case: error case");
                                if (resp.error != null)
                                {
                                    Logger.logMessage("CarPoolListActivity", "code = " + resp.error.code);
                                    Logger.logMessage("CarPoolListActivity", "msg = " + resp.error.msg);
                                    showMessageText(resp.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        }
                        else
                        {
                            hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("CarPoolListActivity", "addTransportForCarpooling(): Un-success Case: " + response.message());
                            CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errResponse != null && errResponse.error != null)
                            {
                                Logger.logMessage("CarPoolListActivity", "code = " + errResponse.error.code);
                                Logger.logMessage("CarPoolListActivity", "msg = " + errResponse.error.msg);
                                showMessageText(errResponse.error.msg);
                            }
                            else {
                                showMessageRes(R.string.network_error_carpool_update_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage("CarPoolListActivity", "addTransportForCarpooling(): Un-success Case");
                            showMessageRes(R.string.network_error_carpool_update_failed);
                        }
                    }
                }
            });
        }


        /**
         * Fetches suggestion names without a progress indicator, using the busy flag as a gate. On
         * success an empty list leaves transportNames empty, so the next keystroke fetches again;
         * otherwise a new adapter is set, the drop-down opens unless a suggestion was just picked,
         * and searchWatcher is added to the field. skipNextTextChange ends false after every
         * response.
         */
        void loadTransportNameList()
        {
            Logger.logMessage("CarPoolListActivity", "loadTransportNameList()");
            if (isRequestInProgress == true)
            {
                return;
            }
            isRequestInProgress = true;

            if(activity == null)
            {
                isRequestInProgress = false;
                return;
            }
            // checkNetwork clears the busy flag itself when offline, so no reset is needed here.
            if(!checkNetwork())
            {
                return;
            }

            Call<OrganizationNamesResponse> call =
                    RequestManager.getInstance().getCarPoolUsersService(activity).
                    getOrganizationNames("tnsptNms");
            networkCalls.add(call);
            call.enqueue(new Callback<OrganizationNamesResponse>()
            {
                @Override
                public void onFailure(Call<OrganizationNamesResponse> call, Throwable t)
                {
                    if(activity == null && !isFinishing())
                    {
                        skipNextTextChange = false;
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;
                    skipNextTextChange = false;
                    Logger.logMessage("CarPoolListActivity", "loadTransportNameList(): ERROR Case");
                }

                @Override
                public void onResponse(Call<OrganizationNamesResponse> call, final Response<OrganizationNamesResponse> response)
                {
                    if(activity == null && !isFinishing())
                    {
                        skipNextTextChange = false;
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;
                    skipNextTextChange = false;
                    Logger.logMessage("CarPoolListActivity", "loadTransportNameList(): Success Case");
                    if (response != null && response.isSuccessful())
                    {
                        OrganizationNamesResponse resp = response.body();
                        if (resp != null)
                        {
                            if (resp.status == 200)
                            {
                                Logger.logMessage("CarPoolListActivity", "Transport Names downloaded");

                                if(resp != null && resp.values != null) {
                                    if (resp.values.isEmpty()) {
                                        transportNames = null;
                                        transportNames = new ArrayList<String>();
                                    } else {
                                        transportNames = new ArrayList<String>(resp.values);
                                        transportNameAdapter = new TransportNameAdapter(CarPoolListActivity.this,
                                                android.R.layout.simple_list_item_1, transportNames);
                                        transportNameInput.setAdapter(transportNameAdapter);
                                        transportNameInput.setOnItemClickListener(
                                                new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view,
                                                                            int position, long id) {
                                                        int count = transportNameAdapter.getCount();
                                                        // The position is checked against both the
                                                        // suggestion count and the text length before the
                                                        // cursor is moved.
                                                        if (count > 0 && position < count &&
                                                                transportNameInput.length() >= position) {
                                                            // name input set with the new text
                                                            skipNextTextChange = true;
                                                            transportNameInput.setSelection(position);
                                                        }
                                                        transportNameInput.dismissDropDown();
                                                    }
                                                });
                                        if (skipNextTextChange) {
                                            transportNameInput.dismissDropDown();
                                        } else {
                                            transportNameInput.showDropDown();
                                        }
                                        transportNameInput.addTextChangedListener(searchWatcher);
                                    }
                                }
                                else
                                {
                                    transportNames = null;
                                }
                            }
                            else
                            {
                                Logger.logMessage("CarPoolListActivity", "loadTransportNameList(): Success Case: error case");
                                if (resp.error != null)
                                {
                                    Logger.logMessage("CarPoolListActivity", "code = " + resp.error.code);
                                    Logger.logMessage("CarPoolListActivity", "msg = " + resp.error.msg);
                                }

                            }
                        }
                    }
                    else
                    {
                        if (response != null)
                        {
                            Logger.logMessage("CarPoolListActivity", "loadTransportNameList(): Un-success Case: " + response.message());
                            CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errResponse != null && errResponse.error != null)
                            {
                                Logger.logMessage("CarPoolListActivity", "code = " + errResponse.error.code);
                                Logger.logMessage("CarPoolListActivity", "msg = " + errResponse.error.msg);
                            }
                        }
                        else
                        {
                            Logger.logMessage("CarPoolListActivity", "loadTransportNameList(): Un-success Case");
                        }
                    }
                    skipNextTextChange = false;
                }
            });
        }

        /**
         * Load full car pool member list.
         */
        void loadCarPoolList(final boolean showAddRiders)
        {
            // Not gated by the busy flag. A 200 posts message 0 with arg1 200; with showAddRiders,
            // if you are driving and your driver entry has no taken seats, it offers to assign
            // riders. Example: 4 total and 4 open give 4 - 4 = 0 taken and the prompt. Status
            // errors with an error body also post message 0, carrying the error code.
            Logger.logLine("CarPoolListActivity", "loadCarPoolList()");
            if(activity == null)
            {
                isRequestInProgress = false;
                hideProgressIndicator();
                handler.sendEmptyMessage(1);
                return;
            }
            if(!checkNetwork())
            {
                return;
            }

            showProgressIndicator();

            Call<CarPoolListResponse> call =
                    RequestManager.getInstance().getCarPoolUsersService(activity).
                    getCarPoolList(scheduleId);
            networkCalls.add(call);
            call.enqueue(new Callback<CarPoolListResponse>()
            {
                @Override
                public void onFailure(Call<CarPoolListResponse> call, Throwable t)
                {
                    if(activity == null && !isFinishing())
                    {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        handler.sendEmptyMessage(1);
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;
                    hideProgressIndicator();
                    handler.sendEmptyMessage(1);
                    Logger.logMessage("CarPoolListActivity", "loadCarPoolList(): ERROR Case");
                    if(!call.isCanceled())
                    {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("CarPoolListActivity#DIALOG_TITLE", getResources()
                                .getString(R.string.app_name));
                        bundle.putString("CarPoolListActivity#DIALOG_MESSAGE", getResources()
                                .getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CarPoolListResponse> call, final Response<CarPoolListResponse> response)
                {
                    // Resets the carpool service on every response; the failure path does not
                    // reset it.
                    RequestManager.getInstance().resetCarPoolUsersService();
                    if(activity == null && !isFinishing())
                    {
                        handler.sendEmptyMessage(1);
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;

                    // Stops the swipe spinner before the body is handled.
                    handler.sendEmptyMessage(1);
                    Logger.logMessage("CarPoolListActivity", "loadCarPoolList(): Success Case");
                    if (response != null && response.isSuccessful())
                    {
                        CarPoolListResponse resp = response.body();
                        if (resp != null)
                        {
                            if (resp.status == 200)
                            {
                                Logger.logMessage("CarPoolListActivity", "Carpool list loaded");

                                Message m = handler.obtainMessage(0, resp);
                                m.arg1 = 200;
                                handler.sendMessage(m);

                                if(showAddRiders)
                                {
                                    if(resp.isDriving()) {
                                        if (resp.drivers != null && !resp.drivers.isEmpty()) {
                                            for (CarPoolUser driver : resp.drivers) {
                                                if (driver.isMemberIsYou() &&
                                                        driver.totalSeats - driver.openSeats == 0) {
                                                    Bundle bundle = new Bundle(3);
                                                    bundle.putString("CarPoolListActivity#DIALOG_TITLE",
                                                            getResources().getString(R.string.app_name));
                                                    bundle.putString("CarPoolListActivity#DIALOG_MESSAGE",
                                                            getResources().getString(
                                                                    R.string.carpool_info_updated_add_riders));
                                                    bundle.putString("CarPoolListActivity#DIALOG_DRIVER_ID",
                                                            driver.id);
                                                    bundle.putBoolean("CarPoolListActivity#DIALOG_ADD_RIDERS_AFTER_SAVE", true);
                                                    showCustomDialog(1, bundle);
                                                    // Only the first matching driver entry prompts.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Logger.logMessage("CarPoolListActivity", "loadCarPoolList(): Success Case: error case");
                                if (resp.error != null)
                                {
                                    Logger.logMessage("CarPoolListActivity", "code = " + resp.error.code);
                                    Logger.logMessage("CarPoolListActivity", "msg = " + resp.error.msg);
                                    showMessageText(resp.error.msg);

                                    Message m = handler.obtainMessage(0, resp);
                                    m.arg1 = resp.error.code;
                                    handler.sendMessage(m);
                                }
                                // hideProgressIndicator runs even when an error response was
                                // posted for redraw.
                                hideProgressIndicator();
                            }
                        }
                        else
                        {
                            hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("CarPoolListActivity", "loadCarPoolList(): Un-success Case: " + response.message());
                            CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errResponse != null && errResponse.error != null)
                            {
                                Logger.logMessage("CarPoolListActivity", "code = " + errResponse.error.code);
                                Logger.logMessage("CarPoolListActivity", "msg = " + errResponse.error.msg);
                                showMessageText(errResponse.error.msg);
                            }
                            else {
                                showMessageRes(R.string.network_error);
                            }
                        }
                        else
                        {
                            Logger.logMessage("CarPoolListActivity", "loadCarPoolList(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Fetches members outside the carpool groups. On 200 their list replaces
         * carPoolResponse.others, creating an empty response first if none exists, and message 0
         * redraws with the other groups from the earlier load kept.
         */
        void loadOtherMembers()
        {
            Logger.logLine("CarPoolListActivity", "loadOtherMembers()");
            if(activity == null)
            {
                isRequestInProgress = false;
                hideProgressIndicator();
                handler.sendEmptyMessage(1);
                return;
            }
            if(!checkNetwork())
            {
                return;
            }

            showProgressIndicator();

            Call<CarPoolListResponse> call =
                    RequestManager.getInstance().getCarPoolUsersService(activity).
                    getOtherMembers(scheduleId);
            networkCalls.add(call);
            call.enqueue(new Callback<CarPoolListResponse>()
            {
                @Override
                public void onFailure(Call<CarPoolListResponse> call, Throwable t)
                {
                    if(activity == null && !isFinishing())
                    {
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        handler.sendEmptyMessage(1);
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;
                    hideProgressIndicator();
                    handler.sendEmptyMessage(1);
                    Logger.logMessage("CarPoolListActivity", "loadOtherMembers(): ERROR Case");
                    if(!call.isCanceled())
                    {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("CarPoolListActivity#DIALOG_TITLE", getResources()
                                .getString(R.string.app_name));
                        bundle.putString("CarPoolListActivity#DIALOG_MESSAGE", getResources()
                                .getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CarPoolListResponse> call, final Response<CarPoolListResponse> response)
                {
                    if(activity == null && !isFinishing())
                    {
                        handler.sendEmptyMessage(1);
                        hideProgressIndicator();
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;

                    handler.sendEmptyMessage(1);
                    Logger.logMessage("CarPoolListActivity", "loadOtherMembers(): Success Case");
                    if (response != null && response.isSuccessful())
                    {
                        CarPoolListResponse resp = response.body();
                        if (resp != null)
                        {
                            if (resp.status == 200)
                            {
                                Logger.logMessage("CarPoolListActivity", "Other members loaded");
                                if(carPoolResponse == null) {
                                    carPoolResponse = new CarPoolListResponse();
                                }
                                carPoolResponse.others = resp.members;
                                Message m = handler.obtainMessage(0, carPoolResponse);
                                m.arg1 = 200;
                                handler.sendMessage(m);
                            }
                            else
                            {
                                Logger.logMessage("CarPoolListActivity", "loadOtherMembers(): Success Case: error case");
                                if (resp.error != null)
                                {
                                    Logger.logMessage("CarPoolListActivity", "code = " + resp.error.code);
                                    Logger.logMessage("CarPoolListActivity", "msg = " + resp.error.msg);
                                    showMessageText(resp.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        }
                        else
                        {
                            hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("CarPoolListActivity", "loadOtherMembers(): Un-success Case: " + response.message());
                            CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errResponse != null && errResponse.error != null)
                            {
                                Logger.logMessage("CarPoolListActivity", "code = " + errResponse.error.code);
                                Logger.logMessage("CarPoolListActivity", "msg = " + errResponse.error.msg);
                                showMessageText(errResponse.error.msg);
                            }
                            else {
                                showMessageRes(R.string.network_error);
                            }
                        }
                        else
                        {
                            Logger.logMessage("CarPoolListActivity", "loadOtherMembers(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Get parent with linked children
         */
        void getParentWithChildren()
        {
            // Fills people with the signed-in parent and linked players, then loads the list.
            // Offline, it shows a toast and clears the in-progress flag.
            Logger.logLine("CarPoolListActivity", "getParentWithChildren()");

            // Unlike the other loads it shows no progress and no network dialog; offline it only
            // clears the busy flag and shows a toast. Detached, it returns at once.
            if(activity == null)
            {
                return;
            }
            if(!NetworkUtils.isNetworkAvailable(activity))
            {
                isRequestInProgress = false;
                ToastUtils.showToast(R.string.network_not_available_msg, activity, true);
                return;
            }

            Call<ParentAttendanceResponse> call =
                    RequestManager.getInstance().getParentAttendanceService(activity).
                    getParentAttendance(scheduleId);
            networkCalls.add(call);
            call.enqueue(new Callback<ParentAttendanceResponse>()
            {
                @Override
                public void onFailure(Call<ParentAttendanceResponse> call, Throwable t)
                {
                    // The parent attendance service is reset on both failure and response.
                    RequestManager.getInstance().resetParentAttendanceService();
                    if(activity == null && !isFinishing())
                    {
                        isRequestInProgress = false;
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;

                    Logger.logMessage("CarPoolListActivity", "getParentWithChildren(): ERROR Case");
                    if(!call.isCanceled())
                    {
                        ToastUtils.showToast(R.string.network_error, activity, true);
                    }
                }

                @Override
                public void onResponse(Call<ParentAttendanceResponse> call,
                              final Response<ParentAttendanceResponse> response)
                {
                    RequestManager.getInstance().resetParentAttendanceService();
                    if(activity == null && !isFinishing())
                    {
                        hideProgressIndicator();
                        if(swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                        networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    networkCalls.remove(call);

                    isRequestInProgress = false;

                    Logger.logMessage("CarPoolListActivity", "getParentWithChildren(): Success Case");
                    if (response != null && response.isSuccessful())
                    {
                        ParentAttendanceResponse resp = response.body();
                        if (resp != null)
                        {
                            if (resp.status == 200)
                            {
                                Logger.logMessage("CarPoolListActivity", "getParentWithChildren():" +
                                        " Success Case : 200");
                                // people gets the players first and the parent last, and the
                                // parent's id is overwritten with the stored member id. Example:
                                // two players and a parent give three entries, so the ride box
                                // opens the selection dialog.
                                ArrayList<Person> people = new ArrayList<Person>();
                                if(resp.players != null && !resp.players.isEmpty()) {
                                    for (Person member : resp.players) {
                                        people.add(member);
                                    }
                                }
                                if(resp.parent != null) {
                                    resp.parent.id = PreferenceStore.getUserMemberId();
                                    people.add(resp.parent);
                                }
                                CarPoolListActivity.this.people = people;
                                isParentMode = true;

                                // Chains the roster load. A non-200 status or a failure stops
                                // here, leaving the list as it was and isParentMode false, so the
                                // next refresh loads the family again.
                                getRequestHandler().loadCarPoolList(true);
                            }
                            else
                            {
                                Logger.logMessage("CarPoolListActivity", "getParentWithChildren():" +
                                        " Success Case: error case");
                                if (resp.error != null)
                                {
                                    Logger.logMessage("CarPoolListActivity", "code = " + resp.error.code);
                                    Logger.logMessage("CarPoolListActivity", "msg = " + resp.error.msg);
                                    showMessageText(resp.error.msg);
                                }
                            }
                        }
                    }
                    else
                    {
                        hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("CarPoolListActivity", "getParentWithChildren(): Un-success Case: " + response.message());
                            CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errResponse != null && errResponse.error != null)
                            {
                                Logger.logMessage("CarPoolListActivity", "code = " + errResponse.error.code);
                                Logger.logMessage("CarPoolListActivity", "msg = " + errResponse.error.msg);
                                showMessageText(errResponse.error.msg);
                            }
                            else {
                                showMessageRes(R.string.network_error);
                            }
                        }
                        else
                        {
                            Logger.logMessage("CarPoolListActivity", "getParentWithChildren(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }


        /**
         * Update car pool user's status (driving, need ride, not interested).
         */
        void updateCarPoolStatus(HashMap<String, String> paramsMap, final boolean driving,
                                 final  boolean addingRidersAssignment)
        {
            // Gated by the busy flag. On 200: isGoing becomes true when driving and not adding
            // riders, both MainApplication flags are set, result code 9 is returned to the caller,
            // a rider assignment closes the tracked dialog, and the roster reloads with the
            // add-riders prompt. Analytics logs "driving" for type "1", "need_ride" for any other
            // type, nothing without a type.
            Logger.logLine("CarPoolListActivity", "updateCarPoolStatus()");

            if (isRequestInProgress)
            {
                return;
            }
            isRequestInProgress = true;

            if(activity == null)
            {
                isRequestInProgress = false;
                return;
            }
            if(!checkNetwork())
            {
                isRequestInProgress = false;
                return;
            }

            showProgressIndicator();

            Call<CommonResponse> call =
                    RequestManager.getInstance().getCarPoolUsersService(activity).
                    updateStatus(UiUtils.removeNullValues(paramsMap));
            // The type is read before enqueueing so the callback can log it after this method has
            // returned.
            final String carpoolType = paramsMap.get("type");
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>()
                {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t)
                    {
                        if(activity == null && !isFinishing())
                        {
                            hideProgressIndicator();
                            isRequestInProgress = false;
                            networkCalls.remove(call);
                        }

                        if(activity == null)
                        {
                            return;
                        }

                        networkCalls.remove(call);

                        isRequestInProgress = false;

                        hideProgressIndicator();
                        Logger.logMessage("CarPoolListActivity", "updateCarPoolStatus(): ERROR Case");

                        if(!call.isCanceled())
                        {
                            Bundle bundle = new Bundle(2);
                            bundle.putString("CarPoolListActivity#DIALOG_TITLE", getResources()
                                    .getString(R.string.app_name));
                            bundle.putString("CarPoolListActivity#DIALOG_MESSAGE", getResources()
                                    .getString(R.string.network_error_carpool_update_failed));
                            showCustomDialog(1, bundle);
                        }
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, final Response<CommonResponse> response)
                    {
                        if(activity == null && !isFinishing())
                        {
                            hideProgressIndicator();
                            isRequestInProgress = false;
                            networkCalls.remove(call);
                        }

                        if(activity == null)
                        {
                            return;
                        }

                        networkCalls.remove(call);

                        isRequestInProgress = false;

                        Logger.logMessage("CarPoolListActivity", "updateCarPoolStatus(): Success Case");
                        if (response != null && response.isSuccessful())
                        {
                            CommonResponse resp = response.body();
                            if (resp != null)
                            {
                                if (resp.status == 200)
                                {
                                    Logger.logMessage("CarPoolListActivity", "updateCarPoolStatus():" +
                                            " Carpool interest flag updated.");

                                    if(driving && !addingRidersAssignment)
                                    {
                                        isGoing = true;
                                    }

                                    MainApplication.flagT = true;
                                    MainApplication.flagU = true;

                                    setResult(9);
                                    if (addingRidersAssignment)
                                    {
                                        // Only rider assignments from the selection dialog close
                                        // the tracked dialog here.
                                        if(dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }

                                    ToastUtils.showToast(
                                            R.string.carpool_info_updated, activity, false);
                                    getRequestHandler().loadCarPoolList(true);
                                    if (carpoolType != null)
                                    {
                                        AnalyticsEvents.logCarpoolClick(activity, "1".equals(carpoolType) ?
                                                "driving" : "need_ride", teamName);
                                    }
                                }
                                else
                                {
                                    Logger.logMessage("CarPoolListActivity", "updateCarPoolStatus():" +
                                            " Success Case: error case");
                                    if (resp.error != null)
                                    {
                                        Logger.logMessage("CarPoolListActivity", "code = " + resp.error.code);
                                        Logger.logMessage("CarPoolListActivity", "msg = " + resp.error.msg);
                                        showMessageText(resp.error.msg);
                                    }
                                    hideProgressIndicator();
                                }
                            }
                            else
                            {
                                hideProgressIndicator();
                            }
                        }
                        else
                        {
                            hideProgressIndicator();
                            if (response != null)
                            {
                                Logger.logMessage("CarPoolListActivity", "updateCarPoolStatus(): Un-success Case: " + response.message());
                                CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (errResponse != null && errResponse.error != null)
                                {
                                    Logger.logMessage("CarPoolListActivity", "code = " + errResponse.error.code);
                                    Logger.logMessage("CarPoolListActivity", "msg = " + errResponse.error.msg);
                                    showMessageText(errResponse.error.msg);
                                }
                                else {
                                    showMessageRes(R.string.network_error_carpool_update_failed);
                                }
                            }
                            else
                            {
                                Logger.logMessage("CarPoolListActivity", "updateCarPoolStatus(): Un-success Case");
                                showMessageRes(R.string.network_error_carpool_update_failed);
                            }
                        }
                    }
                });
        }

        /**
         * Block or unblock member or curator for sending in app message for the team
         * @param doBlock               block or un-block
         * @param accountId             member's accountId of curator who will be blocked/un-blocked
         * @param nameForMessage        name to be used in success/failure message
         */
        void blockMemberMessaging(final boolean doBlock, final String accountId,
                                  final String nameForMessage)
        {
            // Neither checks nor changes the busy flag. The request body holds the one account ID,
            // and doBlock picks the block or unblock call. On 200 it shows the formatted message
            // with nameForMessage and reloads so the blocked icon updates. Failures show a dialog,
            // unsuccessful responses a message; the block service is reset on both outcomes.
            Logger.logLine("CarPoolListActivity", "blockMemberMessaging()");

            if(activity == null)
            {
                return;
            }
            if(!checkNetwork())
            {
                return;
            }

            showProgressIndicator();

            MessagingBlockRequest request = new MessagingBlockRequest();
            request.accountIds = new ArrayList<String>();
            request.accountIds.add(accountId);

            Call<CommonResponse> call;
            RequestManager.MessageBlockService service = RequestManager.
                    getInstance().getMemberMessagingBlockService(activity);
            if(doBlock)
            {
                call = service.blockMember(request);
            }
            else
            {
                call = service.unblockMember(request);
            }
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>()
            {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    RequestManager.getInstance().resetMemberMessagingBlockService();
                    if(activity == null && !isFinishing())
                    {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    removeNetworkCall(call);

                    hideProgressIndicator();

                    Logger.logMessage("CarPoolListActivity", "blockMemberMessaging(): ERROR Case");

                    if(!call.isCanceled())
                    {
                        AlertDialog.Builder builder = createAlertDialogBuilder();
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(doBlock ?
                                R.string.network_error_messaging_block_failed :
                                R.string.network_error_messaging_unblock_failed);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        showAlertDialog(builder);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, final Response<CommonResponse> response)
                {
                    RequestManager.getInstance().resetMemberMessagingBlockService();
                    if(activity == null && !isFinishing())
                    {
                        hideProgressIndicator();
                        removeNetworkCall(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    removeNetworkCall(call);

                    Logger.logMessage("CarPoolListActivity", "blockMemberMessaging(): Success Case");
                    if (response != null && response.isSuccessful())
                    {
                        CommonResponse resp = response.body();
                        if (resp != null)
                        {
                            if (resp.status == 200)
                            {
                                Logger.logMessage("CarPoolListActivity", doBlock ?
                                        "Member messaging blocked" : "Member messaging unblocked");

                                showMessageText(String.format(getResources().getString(doBlock ?
                                        R.string.member_messaging_blocked_for_x :
                                        R.string.member_messaging_unblocked_for_x), nameForMessage));
                                hideProgressIndicator();
                                loadCarPoolList(false);
                            }
                            else
                            {
                                Logger.logMessage("CarPoolListActivity", "blockMemberMessaging():" +
                                        " Success Case: error case");
                                if (resp.error != null)
                                {
                                    Logger.logMessage("CarPoolListActivity", "code = " + resp.error.code);
                                    Logger.logMessage("CarPoolListActivity", "msg = " + resp.error.msg);
                                    showMessageText(resp.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        }
                        else
                        {
                            hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("CarPoolListActivity", "blockMemberMessaging(): Un-success Case: " + response.message());
                            CommonResponse errResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errResponse != null && errResponse.error != null)
                            {
                                Logger.logMessage("CarPoolListActivity", "code = " + errResponse.error.code);
                                Logger.logMessage("CarPoolListActivity", "msg = " + errResponse.error.msg);
                                showMessageText(errResponse.error.msg);
                            }
                            else {
                                showMessageRes(doBlock ?
                                        R.string.network_error_messaging_block_failed :
                                        R.string.network_error_messaging_unblock_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage("CarPoolListActivity", "blockMemberMessaging(): Un-success Case");
                            showMessageRes(doBlock ?
                                    R.string.network_error_messaging_block_failed :
                                    R.string.network_error_messaging_unblock_failed);
                        }
                    }
                }
            });
        }
    }

    /**
     * Drives suggestion fetching for the transport name field. afterTextChanged fetches names only
     * for non-empty text, when not just filled from a suggestion, and when no names are held; a
     * skipped or empty change clears skipNextTextChange, and empty text closes the drop-down.
     * Example: picking a suggestion sets the skip flag, and the change it causes only clears it.
     */
    private final TextWatcher searchWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String text = s.toString().trim();
            if (!TextUtils.isEmpty(text) && !skipNextTextChange)
            {
                if (text.length() >= 1 && (transportNames == null || transportNames.isEmpty()))
                {
                    getRequestHandler().loadTransportNameList();
                }
            }
            else
            {
                skipNextTextChange = false;
            }

            if (TextUtils.isEmpty(text))
            {
                transportNameInput.dismissDropDown();
            }
        }
    };
}
