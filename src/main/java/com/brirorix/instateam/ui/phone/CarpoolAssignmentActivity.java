/*
 * Shows one carpool entry, either a driver or a transport, taken from the application's cached
 * carpool list, together with its assigned riders. The entry's own member or an admin can add and
 * remove riders, edit or delete a transport, and message the riders. onCreate reads the ids from
 * the intent or the saved state and finds currentUser in MainApplication.carPoolList; bindViews
 * then fills the header and the rider RecyclerView. Every server call goes through the inner
 * CarpoolRequests, whose activity field is set on create and resume and cleared on pause. Its
 * callbacks check that field before touching the UI, and each successful change reloads the list
 * through loadCarPoolList, which rebuilds currentUser and the rider adapter. The static nested
 * adapters reach the screen through activeInstance, and every dialog sits in the single dialog
 * field, so opening a new one dismisses the one before it.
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CarPoolListResponse;
import com.brirorix.instateam.model.CarPoolUser;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.OrganizationNamesResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CarpoolAssignmentActivity extends BaseActivity
{
	/**
	 * Holds the most recently created instance of this screen until it is destroyed, for the nested
	 * types that have no direct reference to it.
	 */
	static CarpoolAssignmentActivity			activeInstance;

	/**
	 * Schedule whose carpool data is shown; it is sent with the add, remove, edit, delete, carpool
	 * list and other-members requests.
	 */
	private String					scheduleId;

	/**
	 * Id of the driver entry this screen shows, if any. In onCreate and loadCarPoolList the driver
	 * lookup runs after the transport lookup, so when both ids match an entry the driver wins.
	 */
	private String					driverId;
	/**
	 * Id of the transport entry, if any; package-private because nested types read it. A non-empty
	 * value routes rider adds and removes to the transport calls, and an empty one makes the
	 * message builders include the driver.
	 */
	String							transportId;
	/**
	 * The driver or transport entry being shown. When it stays null after the lookup in onCreate
	 * or loadCarPoolList, the screen finishes.
	 */
	private CarPoolUser				currentUser	= null;

	/**
	 * Adapter of the assigned riders list; loadCarPoolList replaces its contents after every
	 * successful change.
	 */
	private AssignedMemberAdapter	passengerAdapter;
	private ImageLoader				imageLoader;
	private DisplayImageOptions		displayOptions;
	private CustomRecyclerView		passengerList;

	/**
	 * Single holder of all server calls; reached through getCarpoolRequests, which also recreates
	 * it if it is null.
	 */
	private CarpoolRequests			carpoolRequests;

	/**
	 * Passed unchanged as the team id extra to SendMessageActivity.
	 */
	String							teamIdsWithComma;

	private String					teamName;
	/**
	 * Bit flags read with Person.hasPrivilege; bit 4096 widens who can be messaged and bit 8192
	 * enables the SMS option.
	 */
	private int						privilege;
	private boolean					isAdmin;
	/**
	 * Set when a suggestion is picked, so that the text change caused by the pick does not start a
	 * name fetch. The watcher clears it, and so does every callback of loadTransportNameList.
	 */
	private boolean					skipNextTextChange	= false;
	/**
	 * Backs the add passengers dialog; it is created empty and filled by loadOtherMembers.
	 */
	private MemberSelectionAdapter	memberSelectionAdapter;
	/**
	 * Message view inside the add passengers dialog; it shows please wait until loadOtherMembers
	 * reports either members or an empty result.
	 */
	private TextView				emptyMessageView;
	/**
	 * Cached transport names for suggestions. While this is null or empty, any non-empty text
	 * change in the transport name field triggers another fetch.
	 */
	private ArrayList<String>		transportNames;
	private TransportNameAdapter	transportNameAdapter;
	private AutoCompleteTextView	transportNameInput;
	/**
	 * Holds whichever dialog is showing. Each new dialog dismisses the previous one, and onPause
	 * dismisses it so no window outlives the paused screen.
	 */
	AlertDialog						dialog;

	/**
	 * Set while an add, remove, edit or name-list request is running, so a second one of those
	 * returns at once instead of overlapping it.
	 */
	private boolean					isRequestInProgress	= false;

	/**
	 * Watches the transport name field in the edit dialog and fetches the name list lazily, on the
	 * first real typed change, while no names are cached.
	 */
	private final TextWatcher		transportNameWatcher	= new TextWatcher()
															{
																@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
																{
																}

																@Override public void onTextChanged(CharSequence s, int start, int before, int count)
																{
																}

																@Override
																public void afterTextChanged(Editable s)
																{
																	String query = s.toString().trim();
																	// A change right after a suggestion pick, or one
																	// that empties the field, just consumes the skip
																	// flag and does not fetch.
																	if (TextUtils.isEmpty(query) || skipNextTextChange)
																	{
																		skipNextTextChange = false;
																	}
																	else
																	{
																		// The length test always passes here because the
																		// text is non-empty; the fetch runs only while the
																		// names list is null or empty, so a loaded list is
																		// reused.
																		if (query.length() >= 1 && (transportNames == null || transportNames.isEmpty()))
																		{
																			getCarpoolRequests().loadTransportNameList();
																		}
																	}
																	// Clearing the field closes the suggestion dropdown
																	// so matches for the old text do not stay open.
																	if (TextUtils.isEmpty(query))
																		transportNameInput.dismissDropDown();
																}
															};

	/**
	 * Restores the ids, finds the shown entry in the cached carpool list, and binds the views.
	 * Without a matching entry the activity finishes before any view work.
	 */
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Logger.logLine("CarpoolAssignmentActivity", "onCreate()");

		setContentView(R.layout.activity_carpool_assignment);
		// Set before anything else runs, because bindViews, the adapters and the request callbacks
		// reach the screen through this static field.
		activeInstance = this;

		carpoolRequests = new CarpoolRequests();

		// A fresh launch reads the ids and flags from the intent extras. A recreated screen reads
		// them from the bundle written in onSaveInstanceState, which uses the same keys.
		if (savedInstanceState == null)
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				final Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					scheduleId = intent.getStringExtra("CarpoolAssignmentActivity#STRING_EXTRA_SCHEDULE_ID");
					teamIdsWithComma = intent.getStringExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");

					teamName = intent.getStringExtra("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_NAME");

					driverId = intent.getStringExtra("CarpoolAssignmentActivity#DRIVER_ID");
					transportId = intent.getStringExtra("CarpoolAssignmentActivity#TRANSPORT_ID");
					// Privilege defaults to 0 and admin to false when the extras are missing,
					// which hides admin-only actions.
					privilege = intent.getIntExtra("CarpoolAssignmentActivity#PRIVILEGE", 0);
					isAdmin = intent.getBooleanExtra("CarpoolAssignmentActivity#IS_ADMIN", false);
				}
			}

		}
		else
		{
			scheduleId = savedInstanceState.getString("CarpoolAssignmentActivity#STRING_EXTRA_SCHEDULE_ID");
			teamIdsWithComma = savedInstanceState.getString("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA");

			driverId = savedInstanceState.getString("CarpoolAssignmentActivity#DRIVER_ID");
			transportId = savedInstanceState.getString("CarpoolAssignmentActivity#TRANSPORT_ID");
			privilege = savedInstanceState.getInt("CarpoolAssignmentActivity#PRIVILEGE");
			isAdmin = savedInstanceState.getBoolean("CarpoolAssignmentActivity#IS_ADMIN", false);
			teamName = savedInstanceState.getString("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_NAME");
		}

		// The carpool list is read from the application object rather than requested here, so this
		// screen depends on an earlier screen having loaded it.
		MainApplication application = (MainApplication) getApplication();

		if (application.carPoolList != null)
		{
			if (application.carPoolList.transports != null)
			{
				// Transports are searched first and drivers second; the ids are compared ignoring
				// case, and an empty id never matches.
				for (CarPoolUser transport : application.carPoolList.transports)
				{
					if (!TextUtils.isEmpty(transportId) && transport.id.equalsIgnoreCase(transportId))
					{
						currentUser = transport;
						currentUser.riderIds = transport.riderIds;

						break;
					}
				}
			}

			if (application.carPoolList.drivers != null)
			{
				for (CarPoolUser driver : application.carPoolList.drivers)
				{
					if (!TextUtils.isEmpty(driverId) && driver.id.equalsIgnoreCase(driverId))
					{
						currentUser = driver;
						currentUser.riderIds = driver.riderIds;

						break;
					}
				}
			}
		}

		// No matching entry: the screen closes, and the return keeps bindViews from using a null
		// currentUser.
		if (currentUser == null)
		{
			finish();
			return;
		}
		// Attaching the activity lets the request helper run calls during onCreate; onResume
		// attaches it again after each pause.
		getCarpoolRequests().setActivity(this);

		bindViews();

		// The up arrow is handled by android.R.id.home in onOptionsItemSelected, which finishes
		// the screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AdView mAdView = (AdView) findViewById(R.id.ad_view);
		loadBannerAd(mAdView);
	}

	/**
	 * Fills the header from currentUser, wires the add button and the transport edit dialog, draws
	 * the entry's avatar, and builds the rider list by matching currentUser.riderIds against the
	 * cached assigned members.
	 */
	private void bindViews()
	{
		Logger.logLine("CarpoolAssignmentActivity", "bindViews()");

		final TextView driverNameTextview = (TextView) findViewById(R.id.TextView_driver_name);
		driverNameTextview.setText(currentUser.getFullNameWithYouIndicator(getResources().getString(R.string.you)));

		final TextView totalOpenTextview = (TextView) activeInstance.findViewById(R.id.TextView_total_open_seats);
		// Open seats are shown as a plain number, for example 3 becomes "3".
		totalOpenTextview.setText("" + activeInstance.currentUser.openSeats);

		// The add button is made visible and wired only when the shown entry is the viewer's own
		// or the viewer is an admin.
		if ((currentUser != null && currentUser.isMemberIsYou()) || activeInstance.isAdmin)
		{
			findViewById(R.id.ImageView_plus).setVisibility(View.VISIBLE);
			findViewById(R.id.ImageView_plus).setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v)
				{
					// With no open seats left, for example openSeats 0 or a negative count, an
					// information dialog is shown instead of the rider picker.
					if (currentUser != null && currentUser.openSeats <= 0)
					{
						Bundle bundle = new Bundle(2);
						bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
						bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE", activeInstance.getResources().getString(R.string.carpool_seats_full));

						activeInstance.showCustomDialog(1, bundle);

					}
					else
						showRiderListForCarpoolAssignment();
				}
			});

		}

		// Tapping the header opens the edit transport dialog, but only for a transport entry and
		// only for an admin; for drivers the tap does nothing.
		findViewById(R.id.RelativeLayout_top_container).setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(final View v)
			{
				if (!TextUtils.isEmpty(transportId) && isAdmin == true)
				{
					final LayoutInflater inflater = LayoutInflater.from(activeInstance);

					final View busView = inflater.inflate(R.layout.relativelayout_add_bus, null);
					// The informational text of the shared add transport layout is hidden because
					// this dialog edits an existing transport.
					busView.findViewById(R.id.TextView_add_bus_info_msg).setVisibility(View.GONE);

					final View titleContainer = busView.findViewById(R.id.RelativeLayout_title_container_ref);
					if (titleContainer != null)
					{
						// The delete icon opens a confirmation whose DELETE_TRANSPORT_ID key makes
						// showCustomDialog call deleteTransport on yes.
						final ImageView deleteTransportImage = (ImageView) titleContainer.findViewById(R.id.custom_dialog_imageView_delete_icon);
						if (deleteTransportImage != null)
						{
							deleteTransportImage.setVisibility(View.VISIBLE);
							deleteTransportImage.setOnClickListener(new View.OnClickListener() {

								@Override public void onClick(View v)
								{
									Bundle bundle = new Bundle(3);
									bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
									bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE",
														activeInstance.getResources().getString(R.string.want_to_delete_transport));
									bundle.putString("CarpoolAssignmentActivity#DELETE_TRANSPORT_ID", transportId);

									activeInstance.showCustomDialog(1, bundle);
								}
							});
						}
					}

					final Button submit = (Button) busView.findViewById(R.id.Button_add_bus);
					submit.setOnClickListener(new View.OnClickListener() {

						@Override public void onClick(View v)
						{
							// The name and the open seats value must be non-empty after trimming;
							// the phone may be left blank.
							if (TextUtils.isEmpty(transportNameInput.getText().toString().trim()))
							{
								ToastUtils.showToast(activeInstance.getResources().getString(R.string.please_enter) + " " +
														activeInstance.getResources().getString(R.string.transportation_name), activeInstance, true);
								return;
							}

							final EditText OpenSeatsNumberedit = (EditText) busView.findViewById(R.id.EditText_bus_open_seats);
							if (TextUtils.isEmpty(OpenSeatsNumberedit.getText().toString().trim()))
							{
								ToastUtils.showToast(activeInstance.getResources().getString(R.string.please_enter) + " " +
														activeInstance.getResources().getString(R.string.open_seats), activeInstance, true);
								return;
							}

							final EditText phoneEditText = (EditText) busView.findViewById(R.id.EditText_bus_phone);

							// The edit dialog is closed before the request starts; the request's
							// outcome is reported by toast or by another dialog.
							activeInstance.dialog.dismiss();

							HashMap<String, String> rqstParam = new HashMap<String, String>();

							rqstParam.put("scheduleId", activeInstance.scheduleId);
							// currentUser.id is sent as the transport id; for this dialog it
							// equals transportId, since the dialog opens only for transport
							// entries.
							rqstParam.put("transportId", currentUser.id);
							rqstParam.put("name", transportNameInput.getText().toString().trim());
							rqstParam.put("phone", phoneEditText.getText().toString().trim());
							rqstParam.put("openSeats", OpenSeatsNumberedit.getText().toString().trim());

							// On success editTransport reloads the carpool list, so the header and
							// seat counts show the edited values.
							activeInstance.getCarpoolRequests().editTransport(rqstParam);
						}
					});

					final View cancelButton = busView.findViewById(R.id.Button_cancel);
					cancelButton.setOnClickListener(new View.OnClickListener() {

						@Override public void onClick(View v)
						{
							activeInstance.dialog.dismiss();
						}
					});

					// Touching the dialog background hides the keyboard; returning false lets the
					// touch continue to the views below.
					busView.setOnTouchListener(new View.OnTouchListener() {

						@Override public boolean onTouch(View v, MotionEvent event)
						{
							UiUtils.hideKeyboard(activeInstance, busView);
							return false;
						}
					});

					UiUtils.setDialogTitle(R.string.edit_transport, busView);
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activeInstance);
					alertDialogBuilder.setIcon(R.drawable.ic_launcher).setView(busView).setCancelable(true);
					// The single dialog slot is emptied before it is replaced so no earlier dialog
					// stays on screen.
					if (activeInstance.dialog != null)
					{
						activeInstance.dialog.dismiss();
					}
					activeInstance.dialog = alertDialogBuilder.create();
					activeInstance.dialog.setCanceledOnTouchOutside(true);
					activeInstance.dialog.show();

					submit.setText(R.string.update);
					transportNameInput = (AutoCompleteTextView) busView.findViewById(R.id.AutoCompleteTextView_transport_name);

					// A fresh empty names list each time the dialog opens means the watcher
					// fetches names on the first typed character.
					transportNames = new ArrayList<String>();

					transportNameAdapter = new TransportNameAdapter(CarpoolAssignmentActivity.this, android.R.layout.simple_list_item_1, transportNames);
					transportNameInput.setAdapter(transportNameAdapter);

					transportNameInput.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v)
						{
							transportNameInput.showDropDown();
						}
					});

					// Picking a suggestion sets the skip flag before the field's text changes, so
					// the watcher ignores that change.
					transportNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View v, int position, long id)
						{
							activeInstance.skipNextTextChange = true;

							final int itemsCount = activeInstance.transportNameAdapter.getCount();

							if (itemsCount > 0 && position < itemsCount)
								transportNameInput.setSelection(position);
							transportNameInput.dismissDropDown();
						}
					});

					final EditText OpenSeatsNumberedit = (EditText) busView.findViewById(R.id.EditText_bus_open_seats);
					final EditText phoneEditText = (EditText) busView.findViewById(R.id.EditText_bus_phone);
					// The open seats field is prefilled with totalSeats, and that value is what
					// gets sent as openSeats unless the admin changes it.
					OpenSeatsNumberedit.setText("" + currentUser.totalSeats);

					phoneEditText.setText(currentUser.phone);
					// The current name is set before the watcher is attached, so prefilling the
					// field does not trigger a name fetch.
					transportNameInput.setText(currentUser.name);
					transportNameInput.addTextChangedListener(activeInstance.transportNameWatcher);

				}

			}
		});

		final ImageView driverImage = (ImageView) findViewById(R.id.ImageView_driver);

		final TextView initialsTextView = (TextView) findViewById(R.id.TextView_member_name_initials);
		initialsTextView.setVisibility(View.GONE);

		// Entries without an image get a 64 dp initials drawable with a colour derived from the
		// first and last name; the others load the thumbnail through the circle display options
		// and open the full image on tap when bigImage is set.
		if (currentUser.noImage)
		{
			initialsTextView.setVisibility(View.VISIBLE);
			initialsTextView.setText(currentUser.getInitialNameLetters());

			final int dimen = UiUtils.dpToPixels(64f);
			final InitialsDrawable initialsDrawable = new InitialsDrawable(dimen,
																			dimen,
																			AvatarColors.getColorForNames(currentUser.firstName, currentUser.lastName),
																			Color.LTGRAY,
																			1f);
			driverImage.setImageDrawable(initialsDrawable);
		}
		else
		{
			driverImage.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{
					if (currentUser != null)
					{
						if (!TextUtils.isEmpty(currentUser.bigImage))
							UiUtils.showFullImageScreen(activeInstance, currentUser.bigImage);
					}
				}
			});
			final ImageViewAware imageViewAware = new ImageViewAware(driverImage, false);
			activeInstance.getImageLoader().displayImage(currentUser.thumbnail,
															imageViewAware,
															activeInstance.getDisplayOptions(),
															new ImageFailListener(activeInstance, imageViewAware));
		}

		// The rider list uses NpaLinearLayoutManager rather than the plain linear layout manager.
		passengerList = (CustomRecyclerView) findViewById(R.id.recycler_view_carpool_passengers);
		final NpaLinearLayoutManager linearLayoutManager = new NpaLinearLayoutManager(this);
		passengerList.setLayoutManager(linearLayoutManager);
		final ArrayList<CarPoolUser> members = new ArrayList<CarPoolUser>();

		final MainApplication application = (MainApplication) getApplication();

		// Riders come from the cached assigned list, matched by id ignoring case. The outer loop
		// stops once as many members were found as there are rider ids; for riderIds [a, b] and
		// assigned [a, b, c], members becomes [a, b]. An id matching several assigned entries adds
		// each of them.
		if (application.carPoolList != null && application.carPoolList.assigned != null)
		{
			if (currentUser.riderIds != null)
			{
				final int noOfRiders = currentUser.riderIds.size();

				for (String riderId : currentUser.riderIds)
				{
					if (members.size() < noOfRiders)
					{
						for (CarPoolUser member : application.carPoolList.assigned)
						{
							if (member.id.equalsIgnoreCase(riderId))
							{
								members.add(member);
							}
						}

					}
					else
						break;
				}
			}
		}
		// The adapter copies the list, so later changes to members do not reach it.
		passengerAdapter = new AssignedMemberAdapter(members);

		final TextView totalPassengerTextview = (TextView) activeInstance.findViewById(R.id.TextView_total_passengers);
		totalPassengerTextview.setText("" + members.size());

		final TextView emptyPassengerListMessage = (TextView) findViewById(R.id.TextView_empty_passenger_list);

		// With no riders the list is hidden and the empty text depends on whether the viewer may
		// add riders: the user text for others, the admin text for the entry's owner or an admin.
		if (members.size() == 0)
		{
			emptyPassengerListMessage.setVisibility(View.VISIBLE);
			if (activeInstance.currentUser.isMemberIsYou() == false && activeInstance.isAdmin == false)
				emptyPassengerListMessage.setText(R.string.no_passengers_user_msg);
			else
				emptyPassengerListMessage.setText(R.string.no_passengers_admin_msg);
			passengerList.setVisibility(View.GONE);
			final TextView riderTitle = (TextView) activeInstance.findViewById(R.id.text_view_title);
			riderTitle.setText(activeInstance.getResources().getString(R.string.assigned_riders));
		}
		else
		{
			emptyPassengerListMessage.setVisibility(View.GONE);
			passengerList.setVisibility(View.VISIBLE);
			final TextView riderTitle = (TextView) activeInstance.findViewById(R.id.text_view_title);
			// The title carries the rider count, for example the assigned riders text followed by
			// " (3)" for three riders.
			riderTitle.setText(activeInstance.getResources().getString(R.string.assigned_riders) + " (" + members.size() + ")");
		}

		passengerList.setAdapter(passengerAdapter);

	}

	/**
	 * Starts the other-members request first, then shows the picker dialog with an empty adapter
	 * and a please wait text. The response fills the adapter only if the dialog is still showing
	 * when it arrives.
	 */
	private void showRiderListForCarpoolAssignment()
	{
		Logger.logLine("CarpoolAssignmentActivity", "showRiderListForCarpoolAssignment()");

		getCarpoolRequests().loadOtherMembers();

		final View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);

		final TextView titleTextview = (TextView) dialogView.findViewById(R.id.custom_dialog_textView_title);
		// Select-all is hidden; riders are picked one at a time.
		dialogView.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);

		emptyMessageView = (TextView) dialogView.findViewById(R.id.TextView_empty_msg);
		emptyMessageView.setText(R.string.please_wait);
		emptyMessageView.setVisibility(View.VISIBLE);

		titleTextview.setText(getResources().getString(R.string.add_passengers));

		final RecyclerView list = (RecyclerView) dialogView.findViewById(R.id.RecyclerView_email_contact_list);

		final NpaLinearLayoutManager linearLayoutManager = new NpaLinearLayoutManager(this);
		list.setLayoutManager(linearLayoutManager);
		// The adapter starts empty; loadOtherMembers later calls replaceItems with the sectioned
		// list.
		memberSelectionAdapter = new MemberSelectionAdapter(new ArrayList<RiderListItem>());
		list.setAdapter(memberSelectionAdapter);

		final ImageView resetFilterButton = (ImageView) dialogView.findViewById(R.id.ImageView_reset_filter);

		final EditText searchEditText = (EditText) dialogView.findViewById(R.id.EditText_search);

		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			// Each change re-filters from the full item list, and the reset icon is visible only
			// while the trimmed filter is non-empty.
			@Override public void afterTextChanged(Editable s)
			{
				final String searchFilter = s.toString().trim();
				memberSelectionAdapter.filterItems(searchFilter);

				if (TextUtils.isEmpty(searchFilter))
				{
					resetFilterButton.setVisibility(View.GONE);
				}
				else
				{
					resetFilterButton.setVisibility(View.VISIBLE);
				}
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				// Returns false only for an action that is none of search, done or null while a
				// key event is present and is not Enter. For example, IME_ACTION_NEXT with a null
				// event still hides the keyboard and returns true.
				if (actionId != EditorInfo.IME_ACTION_SEARCH &&
						actionId != EditorInfo.IME_ACTION_DONE &&
						actionId != EditorInfo.IME_NULL &&
						event != null &&
						event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
				{
					return false;
				}

				UiUtils.hideKeyboardAndRestore(activeInstance, searchEditText);
				return true;
			}
		});

		// Reset shows all items again; clearing the text then runs the watcher with an empty
		// filter, which shows all items once more.
		resetFilterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				final String searchFilter = null;
				memberSelectionAdapter.filterItems(searchFilter);
				resetFilterButton.setVisibility(View.GONE);
				searchEditText.setText(null);
			}
		});

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(R.drawable.ic_launcher).setView(dialogView).setCancelable(true)
							.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int id)
								{
									// With no rows in the filtered list a no-result toast is shown
									// and the request is not sent.
									if (memberSelectionAdapter == null || memberSelectionAdapter.getItemCount() <= 0)
									{
										ToastUtils.showToast(R.string.no_result_found, CarpoolAssignmentActivity.this, true);
										return;
									}

									// Selected ids are collected from the full item list, not the
									// filtered rows, so riders hidden by the current filter still
									// count. The string ends with a comma, for example "7,9,".
									final String selectedIdsstring = memberSelectionAdapter.getSelectedIds();

									if (TextUtils.isEmpty(selectedIdsstring))
									{
										ToastUtils.showToast(R.string.please_select_any_rider, CarpoolAssignmentActivity.this, true);
									}
									else
									{
										CarpoolAssignmentActivity.this.dialog.dismiss();
										// A transport entry takes precedence; rider adds go to the
										// driver only when there is no transportId.
										if (!TextUtils.isEmpty(transportId))
										{
											getCarpoolRequests().addTransportRiders(selectedIdsstring);
										}
										else if (!TextUtils.isEmpty(driverId))
										{
											getCarpoolRequests().addDrivingRiders(selectedIdsstring);
										}
									}
								}
							})

							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								// Cancel clears the selection flag on the rows currently in the
								// filtered list, so those riders start unchecked the next time
								// they are bound.
								public void onClick(DialogInterface dialog, int id)
								{
									CarpoolAssignmentActivity.this.dialog.dismiss();
									if (memberSelectionAdapter != null)
									{
										for (RiderListItem item : memberSelectionAdapter.filteredItems)
										{
											if (item != null && item.user != null)
												item.user.isSelected = false;
										}
									}
								}
							});

		// The dialog built here takes over the single dialog slot after the previous one is
		// dismissed.
		if (CarpoolAssignmentActivity.this.dialog != null)
		{
			CarpoolAssignmentActivity.this.dialog.dismiss();
			CarpoolAssignmentActivity.this.dialog = null;
		}
		CarpoolAssignmentActivity.this.dialog = alertDialogBuilder.create();
		CarpoolAssignmentActivity.this.dialog.setCanceledOnTouchOutside(true);
		CarpoolAssignmentActivity.this.dialog.show();
	}

	/**
	 * Rebuilt whenever the menu is refreshed, for example after loadCarPoolList, so its items
	 * follow the current rider list.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		Logger.logMessage("CarpoolAssignmentActivity", "onCreateOptionsMenu()");

		// Clearing first keeps a rebuild from adding the same items twice.
		menu.clear();

		// The group message item needs at least one rider id and a viewer who owns the entry or is
		// an admin.
		if (currentUser != null && currentUser.riderIds != null && (currentUser.riderIds.isEmpty() == false)
				&& (isAdmin || currentUser.isMemberIsYou()))

		{
			getMenuInflater().inflate(R.menu.menu_to_open_msg_screen, menu);
		}

		// The add item uses a custom action view. Its click is forwarded with
		// performIdentifierAction, so onOptionsItemSelected handles it like a normal menu tap.
		if ((currentUser != null && currentUser.isMemberIsYou()) || activeInstance.isAdmin)
		{
			getMenuInflater().inflate(R.menu.ok_menu_item, menu);

			final MenuItem scheduleMenuItem = menu.findItem(R.id.menu_ok);

			final View scheduleMenuItemView = MenuItemCompat.getActionView(scheduleMenuItem);

			final TextView scheduleMenuItemTextView = (TextView) scheduleMenuItemView.findViewById(R.id.TextView_menu_title);
			scheduleMenuItemTextView.setText(getString(R.string.add));

			scheduleMenuItemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v)
				{
					menu.performIdentifierAction(R.id.menu_ok, 0);
				}
			});

		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clears the static instance only when it still points at this screen, so a newer instance
	 * created meanwhile keeps its reference.
	 */
	@Override
	public void onDestroy()
	{
		Logger.logLine("CarpoolAssignmentActivity", "onDestroy()");

		if (activeInstance == this)
			activeInstance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Logger.logLine("CarpoolAssignmentActivity", "onKeyDown()");
		// The search key on its first press and a long press of menu are consumed so they do
		// nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		{
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles up, add and group message; super is called in every case after the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.logMessage("CarpoolAssignmentActivity", "onOptionsItemSelected()");

		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;

			case R.id.menu_ok:
			{
				// Uses the same seats-full rule as the add button: zero or fewer open seats shows
				// a notice instead of the picker.
				if (currentUser != null && currentUser.openSeats <= 0)
				{
					Bundle bundle = new Bundle(2);
					bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
					bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE", activeInstance.getResources().getString(R.string.carpool_seats_full));

					activeInstance.showCustomDialog(1, bundle);
				}
				else
				{
					showRiderListForCarpoolAssignment();
				}
			}
				break;

			case R.id.menu_open_msg_screen:
				// The group message confirmation carries the CARPOOL_MSG_CONFIRM key, which makes
				// showCustomDialog give it proceed and cancel buttons.
				if (currentUser != null && currentUser.riderIds != null && (currentUser.riderIds.isEmpty() == false))

				{
					Bundle bundle = new Bundle(3);
					bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
					bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE", activeInstance.getResources().getString(R.string.carpool_group_msg));
					bundle.putBoolean("CarpoolAssignmentActivity#CARPOOL_MSG_CONFIRM", true);

					activeInstance.showCustomDialog(1, bundle);
				}
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismissing the dialog avoids leaving its window attached to a paused activity. Detaching the
	 * activity makes callbacks that arrive while paused only clean up progress, the in-progress
	 * flag and the call list.
	 */
	@Override
	protected void onPause()
	{
		Logger.logLine("CarpoolAssignmentActivity", "onPause()");

		if (dialog != null)
		{
			dialog.dismiss();
		}

		getCarpoolRequests().setActivity(null);
		super.onPause();
	}

	/**
	 * Reattaches the activity so later callbacks update the UI again.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		Logger.logLine("CarpoolAssignmentActivity", "onResume()");

		getCarpoolRequests().setActivity(this);
	}

	/**
	 * Saves the same keys that onCreate reads back when the screen is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Logger.logMessage("CarpoolAssignmentActivity", "onSaveInstanceState ");

		outState.putString("CarpoolAssignmentActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);
		outState.putString("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamIdsWithComma);

		outState.putString("CarpoolAssignmentActivity#DRIVER_ID", driverId);
		outState.putString("CarpoolAssignmentActivity#TRANSPORT_ID", transportId);

		outState.putBoolean("CarpoolAssignmentActivity#IS_ADMIN", isAdmin);
		outState.putString("CarpoolAssignmentActivity#STRING_EXTRA_TEAM_NAME", teamName);
		outState.putInt("CarpoolAssignmentActivity#PRIVILEGE", privilege);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The image loader singleton is fetched on first use and reused.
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
	 * Built once: a person icon while loading and for empty or failed URIs, memory and disk
	 * caching, ARGB_8888 bitmaps, and a circular crop with a light gray 1-pixel border.
	 */
	private DisplayImageOptions getDisplayOptions()
	{
		if (displayOptions == null)
		{
			final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_action_person);
			builder.showImageForEmptyUri(R.drawable.ic_action_person);
			builder.showImageOnFail(R.drawable.ic_action_person);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1f));
			displayOptions = builder.build();
		}
		return displayOptions;
	}

	/**
	 * Recreates the helper if the field is null, so callers never get null.
	 */
	private CarpoolRequests getCarpoolRequests()
	{
		if (carpoolRequests == null)
			carpoolRequests = new CarpoolRequests();
		return carpoolRequests;
	}

	/**
	 * Builds a dialog from the title and message in the bundle and returns without showing
	 * anything if either key is missing. For type 1 the buttons depend on which marker key is
	 * present: CARPOOL_MSG_CONFIRM, MEMBER_DELETE_CONFIRM or DELETE_TRANSPORT_ID, otherwise a
	 * single OK. Other types get no buttons.
	 */
	final void showCustomDialog(final int dialogType, final Bundle bundle)
	{
		Logger.logLine("CarpoolAssignmentActivity", "showCustomDialog");
		if (bundle == null || !bundle.containsKey("CarpoolAssignmentActivity#DIALOG_TITLE") || !bundle.containsKey("CarpoolAssignmentActivity#DIALOG_MESSAGE"))
		{
			Logger.logMessage("CarpoolAssignmentActivity", "showCustomDialog(): bundle is null");
			return;
		}

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// The search key's first press is swallowed while the dialog is up.
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				{
					return true;
				}
				return false;
			}
		});
		alertDialogBuilder.setTitle(bundle.getString("CarpoolAssignmentActivity#DIALOG_TITLE"));
		// set dialog message
		alertDialogBuilder.setMessage(bundle.getString("CarpoolAssignmentActivity#DIALOG_MESSAGE"));

		if (dialogType == 1)
		{
			if (bundle.containsKey("CarpoolAssignmentActivity#CARPOOL_MSG_CONFIRM"))
			{
				alertDialogBuilder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						CarpoolAssignmentActivity.this.dialog.dismiss();

						// Does nothing if the rider adapter or its list is missing.
						if (passengerAdapter == null || passengerAdapter.members == null)
							return;

						// Collects the account ids to message, each followed by a comma.
						final StringBuilder selectedIdsbuilder = new StringBuilder();

						if (TextUtils.isEmpty(activeInstance.transportId) && currentUser.isMemberIsYou() == false)
						{ // the driver is included only for a driver carpool
							selectedIdsbuilder.append(currentUser.accountId);
							selectedIdsbuilder.append(",");
						}

						for (CarPoolUser member : passengerAdapter.members)
						{
							if (!TextUtils.isEmpty(member.accountId))
							{
								// A rider qualifies when it has an account id, is not the viewer,
								// and is registered or the viewer holds privilege bit 4096.
								if (member.isMemberIsYou() == false && (member.isRegistered() == true
										|| Person.hasPrivilege(privilege, 4096)))
								{
									selectedIdsbuilder.append(member.accountId);
									selectedIdsbuilder.append(",");
								}
							}
						}

						final String selectedMemberIdsString = selectedIdsbuilder.toString();

						if (!TextUtils.isEmpty(selectedMemberIdsString))
						{

							// Drops the trailing comma: "a1,b2," becomes "a1,b2". A non-empty
							// builder always ends with a comma, so lastIndexOf finds it.
							final String s = selectedMemberIdsString.substring(0, selectedMemberIdsString.lastIndexOf(","));
							Logger.logMessage("CarpoolAssignmentActivity", "selectedMemberIdsString = " + s);

							// The recipient list handed to SendMessageActivity is built here: a
							// group record with its ids, followed by one record per person, first
							// for the driver and then for the riders.
							final ArrayList<PersonRecord> adapterdataList = new ArrayList<PersonRecord>();
							final ArrayList<String> memberIdsLit = new ArrayList<String>(3);

							// Unlike the id string above, the driver record also needs the driver
							// to be registered or the viewer to hold privilege bit 4096.
							if (TextUtils.isEmpty(activeInstance.transportId) &&
									activeInstance.currentUser.isMemberIsYou() == false &&
									(activeInstance.currentUser.isRegistered() == true
											|| Person.hasPrivilege(privilege, 4096)))
							{ // the driver is included only for a driver carpool
								memberIdsLit.add(activeInstance.currentUser.accountId);
								adapterdataList.add(new PersonRecord(activeInstance.getResources().getString(R.string.driving), memberIdsLit));
								final Person selectedPerson = new Person();
								selectedPerson.id = activeInstance.currentUser.accountId;
								selectedPerson.firstName = activeInstance.currentUser.firstName;
								selectedPerson.lastName = activeInstance.currentUser.lastName;
								selectedPerson.thumbnail = activeInstance.currentUser.thumbnail;

								selectedPerson.bigImage = activeInstance.currentUser.bigImage;
								selectedPerson.admin = activeInstance.currentUser.admin;
								selectedPerson.registered = activeInstance.currentUser.registered;

								adapterdataList.add(new PersonRecord(selectedPerson));

							}

							// The same list is reused for the rider group after clearing.
							memberIdsLit.clear();

							if (passengerAdapter.members != null && !passengerAdapter.members.isEmpty())
							{
								for (CarPoolUser member : passengerAdapter.members)
								{
									if (!TextUtils.isEmpty(member.accountId))
									{
										if (member.isMemberIsYou() == false && (member.isRegistered() == true
												|| Person.hasPrivilege(privilege, 4096)))
										{
											memberIdsLit.add(member.accountId);
										}
									}
								}

								if (memberIdsLit.size() > 0)
								{
									// The riders or rider label depends on the size of the whole
									// rider list, not on how many riders qualified.
									adapterdataList.add(new PersonRecord(activeInstance.getResources()
																							.getString(passengerAdapter.members.size() > 1 ? R.string.riders
																									: R.string.rider),
																		memberIdsLit));
								}

								for (CarPoolUser member : passengerAdapter.members)
								{
									if (!TextUtils.isEmpty(member.accountId))
									{
										if (member.isMemberIsYou() == false && (member.isRegistered() == true
												|| Person.hasPrivilege(privilege, 4096)))
										{
											final Person selectedPerson = new Person();
											selectedPerson.id = member.accountId;
											selectedPerson.firstName = member.firstName;
											selectedPerson.lastName = member.lastName;
											selectedPerson.thumbnail = member.thumbnail;

											selectedPerson.bigImage = member.bigImage;
											selectedPerson.admin = member.admin;
											selectedPerson.registered = member.registered;

											adapterdataList.add(new PersonRecord(selectedPerson));
										}
									}
								}

							}

							((MainApplication) activeInstance.getApplication()).notificationItems = adapterdataList;
							Logger.logMessage("CarpoolAssignmentActivity", "adapterdataList size = " + adapterdataList.size());

							Intent friends1i = new Intent(activeInstance, SendMessageActivity.class);
							friends1i.putExtra("SendMessageActivity#TEAM_ID", teamIdsWithComma);
							friends1i.putExtra("SendMessageActivity#RECEIVER_ID ", s);
							friends1i.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
							startActivity(friends1i);
							// Logs a group-message analytics event tagged with the team name.
							AnalyticsEvents.logCarpoolClick(activeInstance, "group_msg", activeInstance.teamName);

						}
						else
						{
							// No one qualified; a follow-up notice replaces this dialog in the
							// dialog slot.
							Logger.logMessage("CarpoolAssignmentActivity", "selectedMemberIdsString is empty");

							Bundle b = new Bundle(2);
							b.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
							b.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE",
										activeInstance.getResources().getString(R.string.carpool_group_msg_no_members));

							activeInstance.showCustomDialog(1, b);
						}

					}
				});

				alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						CarpoolAssignmentActivity.this.dialog.dismiss();
					}
				});
			}
			else if (bundle.containsKey("CarpoolAssignmentActivity#MEMBER_DELETE_CONFIRM"))
			{
				alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						CarpoolAssignmentActivity.this.dialog.dismiss();

						// The bundle decides which removal call runs: DELETE_TRANSPORT_MEMBER true
						// removes from the transport, false removes from the driver.
						final String removeMemberId = bundle.getString("CarpoolAssignmentActivity#DELETE_MEMBER_ID");
						final boolean isTransportMember = bundle.getBoolean("CarpoolAssignmentActivity#DELETE_TRANSPORT_MEMBER");
						if (isTransportMember)
						{
							activeInstance.getCarpoolRequests().removeTransportRiders(removeMemberId);
						}
						else
						{
							activeInstance.getCarpoolRequests().removeDrivingRiders(removeMemberId);
						}
					}
				});

				alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						CarpoolAssignmentActivity.this.dialog.dismiss();
					}
				});

			}
			else if (bundle.containsKey("CarpoolAssignmentActivity#DELETE_TRANSPORT_ID"))
			{
				alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						CarpoolAssignmentActivity.this.dialog.dismiss();

						// The transport id comes from the bundle built by the header's delete
						// icon.
						final String removeTransportId = bundle.getString("CarpoolAssignmentActivity#DELETE_TRANSPORT_ID");

						getCarpoolRequests().deleteTransport(removeTransportId);

					}
				});

				alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						CarpoolAssignmentActivity.this.dialog.dismiss();
					}
				});

			}
			else
			{
				alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						CarpoolAssignmentActivity.this.dialog.dismiss();
					}
				});
			}
		}

		// Only one dialog is kept; showing this one dismisses whatever was in the slot.
		if (dialog != null)
			dialog.dismiss();

		dialog = alertDialogBuilder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

	}

	/**
	 * Asks for confirmation and then blocks messaging for the member. This uses the base class
	 * dialog helpers, not the dialog field.
	 */
	final void showBlockMessagingDialog(final String memberId, final String memberNames)
	{
		showAlertDialog(createAlertDialogBuilder().setTitle(R.string.block_messaging)
													.setMessage(R.string.block_member_messaging_text)
													.setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
														@Override public void onClick(DialogInterface dialog, int which)
														{
															dialog.dismiss();
															getCarpoolRequests().setMessagingBlocked(true, memberId, memberNames);
														}
													}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

														@Override public void onClick(DialogInterface dialog, int which)
														{
															dialog.dismiss();
														}
													}));
	}

	/**
	 * Unblocking runs at once, without a confirmation dialog.
	 */
	final void unblockMemberMessaging(final String memberId, final String memberNames)
	{
		getCarpoolRequests().setMessagingBlocked(false, memberId, memberNames);
	}

	/**
	 * Suggestion adapter for the transport name field. It keeps its own list of shown items
	 * instead of the ArrayAdapter storage, which is why getCount, getItem and getView are
	 * overridden. allItems is the unfiltered source for the filter.
	 */
	private static class TransportNameAdapter extends ArrayAdapter<String> implements Filterable
	{
		private List<String>	allItems;
		private List<String>	items;
		private int				resourceId;
		private LayoutInflater	inflater		= null;

		public TransportNameAdapter(Activity activity, int resId, List<String> nameList)
		{
			super(activity, resId);
			items = nameList;
			// allItems is copied at construction, so names added to nameList later are not
			// filtered; the screen builds a new adapter when names arrive.
			allItems = new ArrayList<String>(nameList);
			resourceId = resId;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return items == null ? 0 : items.size();
		}

		@Override
		public String getItem(int position)
		{
			return items == null ? "" : items.get(position);
		}

		@Override
		public Filter getFilter()
		{
			// Keeps an item when any string produced by UiUtils.buildSuffixes from the item's
			// space-split words starts with the constraint, compared in upper case in the default
			// locale.
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint)
				{
					FilterResults filterResults = new FilterResults();
					// A null or empty constraint returns every item.
					if (constraint != null && constraint.length() != 0)
					{
						List<String> suggestions = new ArrayList<String>();
						for (String item : allItems)
						{
							if (TextUtils.isEmpty(item) == false)
							{
								final List<String> strList = UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(item.split(" "))));

								for (String portion : strList)
								{
									if (portion.toUpperCase(Locale.getDefault())
												.startsWith(constraint.toString().toUpperCase(Locale.getDefault())))
									{
										// The break stops at the first matching portion so an item
										// is added at most once.
										suggestions.add(item);
										break;
									}
								}
							}
						}
						filterResults.values = suggestions;
						filterResults.count = suggestions.size();
					}
					else
					{
						filterResults.values = allItems;
						filterResults.count = allItems.size();
					}

					return filterResults;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence contraint, FilterResults results)
				{
					// With no matches the shown items are left as they were and only invalidation
					// is signalled.
					if (results.count == 0)
					{
						notifyDataSetInvalidated();
					}
					else
					{
						// The result is copied so the shown list does not share storage with
						// allItems.
						items = new ArrayList<String>((List<String>) results.values);

						notifyDataSetChanged();
					}
				}
			};
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// Views are reused through a holder stored in the tag, so android.R.id.text1 is looked
			// up once per view.
			TransportNameViewHolder holder = null;

			if (view == null)
			{
				view = inflater.inflate(resourceId, parent, false);
				holder = new TransportNameViewHolder();
				holder.label = (TextView) view.findViewById(android.R.id.text1);
				view.setTag(holder);
			}
			else
				holder = (TransportNameViewHolder) view.getTag();

			// A position past the end gets a blank label instead of an index exception.
			if (items == null || items.isEmpty() || items.size() - 1 < position)
			{
				holder.label.setText("");
				return view;
			}

			holder.label.setText(items.get(position));
			return view;
		}

		private static class TransportNameViewHolder
		{
			public TextView	label;
		}
	}

	/**
	 * Adapter of the add passengers picker. View type 0 is a section header built from a
	 * header-only RiderListItem, and type 1 is a checkable member row. allItems is the full list
	 * and filteredItems is what is shown.
	 */
	private static class MemberSelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{

		private static class MemberTitleViewHolder extends RecyclerView.ViewHolder
		{
			public TextView	titleView;

			public MemberTitleViewHolder(View view)
			{
				super(view);
				titleView = (TextView) view.findViewById(R.id.text_view_title);
			}
		}

		private static class SelectableMemberViewHolder extends RecyclerView.ViewHolder
		{
			public View			row;
			public TextView		nameView;
			public TextView		distanceView;
			public ImageView	photoView;
			public CheckBox		checkBox;
			public TextView		initialsView;

			public SelectableMemberViewHolder(View view)
			{
				super(view);
				row = view;
				nameView = (TextView) view.findViewById(R.id.TextView_car_pool_member_name);
				distanceView = (TextView) view.findViewById(R.id.TextView_car_pool_distance);
				photoView = (ImageView) view.findViewById(R.id.image_view_person_image);
				checkBox = (CheckBox) view.findViewById(R.id.CheckBox_select_member);
				// The shared member row layout needs the checkbox turned visible for selection.
				checkBox.setVisibility(View.VISIBLE);
				initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
			}
		}

		ArrayList<RiderListItem>	allItems;
		/**
		 * Public because the picker's cancel button walks it to clear selections.
		 */
		public ArrayList<RiderListItem>	filteredItems;

		private LayoutInflater		inflater;

		/**
		 * Copies the given list and shows all of it, headers included.
		 */
		public MemberSelectionAdapter(ArrayList<RiderListItem> dataItems)
		{
			allItems = new ArrayList<RiderListItem>(dataItems);
			filteredItems = new ArrayList<RiderListItem>();
			filterItems(null);
		}

		/**
		 * A null or empty filter shows every item, headers included. A non-empty filter keeps only
		 * member rows whose full name passes the same suffix test as the transport names, so
		 * section headers disappear while filtering.
		 */
		public void filterItems(String filterBy)
		{
			final ArrayList<RiderListItem> filterList = new ArrayList<RiderListItem>();
			// A null full list shows nothing instead of failing.
			if (allItems == null)
			{
				filteredItems = filterList;
				notifyDataSetChanged();
				return;
			}

			if (TextUtils.isEmpty(filterBy))
			{
				for (RiderListItem item : allItems)
				{
					filterList.add(item);
				}
				filteredItems = filterList;
				notifyDataSetChanged();
				return;

			}

			for (RiderListItem item : allItems)
			{
				if (item != null && item.user != null)
				{
					String fullName = item.user.getFullName();
					if (TextUtils.isEmpty(fullName) == false)
					{
						final List<String> strList = UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(fullName.split(" "))));

						for (String portion : strList)
						{
							if (portion.toUpperCase(Locale.getDefault())
										.startsWith(filterBy.toUpperCase(Locale.getDefault())))
							{
								filterList.add(item);
								break;
							}
						}
					}
				}
			}

			filteredItems = filterList;
			notifyDataSetChanged();
		}

		/**
		 * Joins the ids of selected users across the full list, each followed by a comma, for
		 * example "7,9,". The result is empty when nothing is selected, and the caller treats that
		 * as no selection.
		 */
		public String getSelectedIds()
		{
			final StringBuilder idsBuilder = new StringBuilder();
			RiderListItem item;
			Person user;
			final int itemCount = allItems.size();
			for (int x = 0; x < itemCount; x++)
			{
				item = allItems.get(x);
				user = item.user;
				if (user != null)
				{
					if (user.isSelected)
					{
						idsBuilder.append(user.id);
						idsBuilder.append(",");
					}
				}
			}

			return idsBuilder.toString();
		}

		/**
		 * Replaces the full list with a copy and shows it unfiltered; used when the other-members
		 * response arrives.
		 */
		public void replaceItems(ArrayList<RiderListItem> dataItems)
		{
			allItems = new ArrayList<RiderListItem>(dataItems);
			filteredItems = new ArrayList<RiderListItem>();
			filterItems(null);
		}

		@Override
		public int getItemCount()
		{
			return filteredItems == null ? 0 : filteredItems.size();
		}

		@Override
		public int getItemViewType(int position)
		{
			// Member rows are type 1; header and null items are type 0.
			RiderListItem item = filteredItems.get(position);

			return (item != null && item.user != null) ? 1 : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			final RiderListItem item = filteredItems.get(position);

			// A null item leaves the holder unbound.
			if (item == null)
				return;

			if (holder instanceof MemberTitleViewHolder)
			{
				MemberTitleViewHolder memberHolder = (MemberTitleViewHolder) holder;
				memberHolder.titleView.setText(item.header);
			}
			else if (holder instanceof SelectableMemberViewHolder)
			{
				final SelectableMemberViewHolder memberHolder = (SelectableMemberViewHolder) holder;

				memberHolder.nameView.setText(item.user
						.getFullNameWithYouIndicator(activeInstance.getResources().getString(R.string.you)));

				// Distance is shown only when positive, with at most two fraction digits in the
				// default locale; for example 3.14159 becomes "3.14 Mi" in an English locale.
				if (item.user.distance > 0)
				{
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumFractionDigits(2);
					memberHolder.distanceView.setText(nf.format(item.user.distance) + " Mi");
					memberHolder.distanceView.setVisibility(View.VISIBLE);
				}
				else
				{
					memberHolder.distanceView.setText(null);
					memberHolder.distanceView.setVisibility(View.GONE);
				}

				// A row tap flips both the model flag and the checkbox, so the choice survives row
				// recycling and is what getSelectedIds reads.
				memberHolder.row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						if (!memberHolder.checkBox.isChecked())
						{
							item.user.isSelected = true;
							memberHolder.checkBox.setChecked(true);
						}
						else
						{
							item.user.isSelected = false;
							memberHolder.checkBox.setChecked(false);
						}
					}
				});

				// Bound rows take the checkbox state from the model, since a reused holder may
				// still show another member's state.
				if (item.user.isSelected)
				{
					memberHolder.checkBox.setChecked(true);
				}
				else
				{
					memberHolder.checkBox.setChecked(false);
				}

				memberHolder.initialsView.setVisibility(View.GONE);

				// Cancelling any pending load keeps an earlier image request for this reused view
				// from replacing the initials drawable.
				if (item.user.noImage)
				{
					activeInstance.getImageLoader().cancelDisplayTask(memberHolder.photoView);
					memberHolder.initialsView.setVisibility(View.VISIBLE);
					memberHolder.initialsView.setText(item.user.getInitialNameLetters());

					final int dimen = UiUtils.dpToPixels(48f);
					final InitialsDrawable initialsDrawable = new InitialsDrawable(dimen,
																					dimen,
																					AvatarColors.getColorForNames(item.user.firstName, item.user.lastName),
																					Color.LTGRAY,
																					1f);

					memberHolder.photoView.setImageDrawable(initialsDrawable);
				}
				else
				{
					final ImageViewAware imageViewAware = new ImageViewAware(memberHolder.photoView, false);
					activeInstance.getImageLoader().displayImage(item.user.thumbnail,
																	imageViewAware,
																	activeInstance.getDisplayOptions(),
																	new ImageFailListener(activeInstance, imageViewAware));
				}

				// Touching a row hides the keyboard; false lets the click still reach the row.
				memberHolder.row.setOnTouchListener(new View.OnTouchListener() {

					@Override public boolean onTouch(View v, MotionEvent event)
					{
						UiUtils.hideKeyboard(activeInstance, memberHolder.row);
						return false;
					}
				});

			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			// The inflater is created from the parent's context on first use.
			if (inflater == null)
			{
				inflater = LayoutInflater.from(viewGroup.getContext());
			}

			View view = null;
			if (viewType == 0)
			{
				view = inflater.inflate(R.layout.list_title_bold_gray_bg, viewGroup, false);
				return new MemberTitleViewHolder(view);

			}
			else if (viewType == 1)
			{
				view = inflater.inflate(R.layout.row_car_pool_member, viewGroup, false);
				return new SelectableMemberViewHolder(view);
			}

			// A type other than 0 or 1 throws, with the type number appended to the message.
			throw new RuntimeException(activeInstance.getResources()
														.getString(R.string.exception_no_view_type) +
					" : " +
					viewType);

		}
	}

	/**
	 * Inner adapter of the assigned riders list. Each row offers the options the viewer may use on
	 * that rider, and the adapter also builds the recipient lists for single messages and SMS.
	 */
	class AssignedMemberAdapter extends RecyclerView.Adapter<AssignedMemberAdapter.AssignedMemberViewHolder>
	{
		// Enclosing activity, used by the row listeners
		final CarpoolAssignmentActivity activity = CarpoolAssignmentActivity.this;
		private LayoutInflater	inflater;
		/**
		 * Public because the group message confirmation in showCustomDialog reads it.
		 */
		public List<CarPoolUser>	members;

		AssignedMemberAdapter(List<CarPoolUser> tms)
		{
			members = new ArrayList<CarPoolUser>(tms);
		}

		/**
		 * Builds the same recipient records as the group message (driver group when the entry is a
		 * driver and is not the viewer, then qualifying riders) and opens SendMessageActivity
		 * addressed to the one member.
		 */
		final void messageMember(CarPoolUser memberToBeMessaged)
		{
			final Resources resources = activeInstance.getResources();

			final ArrayList<PersonRecord> adapterdataList = new ArrayList<PersonRecord>();
			final ArrayList<String> memberIdsLit = new ArrayList<String>(3);

			// Here the driver record is added without the registration or privilege test that the
			// group message applies.
			if (TextUtils.isEmpty(activeInstance.transportId) && activeInstance.currentUser.isMemberIsYou() == false)
			{ // the driver is included only for a driver carpool
				memberIdsLit.add(activeInstance.currentUser.accountId);
				adapterdataList.add(new PersonRecord(resources.getString(R.string.driving), memberIdsLit));
				final Person selectedPerson = new Person();
				selectedPerson.id = activeInstance.currentUser.accountId;
				selectedPerson.firstName = activeInstance.currentUser.firstName;
				selectedPerson.lastName = activeInstance.currentUser.lastName;
				selectedPerson.thumbnail = activeInstance.currentUser.thumbnail;

				selectedPerson.bigImage = activeInstance.currentUser.bigImage;
				selectedPerson.admin = activeInstance.currentUser.admin;
				selectedPerson.registered = activeInstance.currentUser.registered;

				adapterdataList.add(new PersonRecord(selectedPerson));

			}

			memberIdsLit.clear();

			if (members != null && !members.isEmpty())
			{
				for (CarPoolUser member : members)
				{
					if (!TextUtils.isEmpty(member.accountId))
					{
						if (member.isMemberIsYou() == false && (member.isRegistered() == true
								|| Person.hasPrivilege(activeInstance.privilege, 4096)))
						{
							memberIdsLit.add(member.accountId);
						}
					}
				}

				if (memberIdsLit.size() > 0)
				{
					// Here the riders or rider label follows how many riders qualified, for
					// example riders for 2 and rider for 1.
					adapterdataList.add(new PersonRecord(resources.getString(memberIdsLit.size() > 1 ? R.string.riders : R.string.rider),
														memberIdsLit));
				}

				for (CarPoolUser member : members)
				{

					if (!TextUtils.isEmpty(member.accountId))
					{
						if (member.isMemberIsYou() == false && (member.isRegistered() == true
								|| Person.hasPrivilege(activeInstance.privilege, 4096)))
						{
							final Person selectedPerson = new Person();
							selectedPerson.id = member.accountId;
							selectedPerson.firstName = member.firstName;
							selectedPerson.lastName = member.lastName;
							selectedPerson.thumbnail = member.thumbnail;

							selectedPerson.bigImage = member.bigImage;
							selectedPerson.admin = member.admin;
							selectedPerson.registered = member.registered;
							adapterdataList.add(new PersonRecord(selectedPerson));
						}
					}
				}

			}

			((MainApplication) activeInstance.getApplication()).notificationItems = adapterdataList;

			final Intent intent = new Intent(activeInstance, SendMessageActivity.class);
			intent.putExtra("SendMessageActivity#RECEIVER_ID ", memberToBeMessaged.accountId);
			intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
			intent.putExtra("SendMessageActivity#TEAM_ID", activeInstance.teamIdsWithComma);

			activeInstance.startActivity(intent);

		}

		/**
		 * Collects everyone with a primary or secondary phone, keyed by member id rather than
		 * account id, and opens SMSMemberSelectionActivity with the tapped member's id. The
		 * records travel through notificationItems.
		 */
		final void sendSmsToMember(String memberId)
		{
			final Resources resources = activeInstance.getResources();

			final ArrayList<PersonRecord> adapterdataList = new ArrayList<PersonRecord>();

			// The driver is listed only for a driver entry that is not the viewer and has a phone
			// number.
			if (TextUtils.isEmpty(activeInstance.transportId) && activeInstance.currentUser.isMemberIsYou() == false
					&& (TextUtils.isEmpty(activeInstance.currentUser.phone) == false
							|| TextUtils.isEmpty(activeInstance.currentUser.secondaryPhone) == false))
			{ // the driver is included only for a driver carpool

				ArrayList<String> memberIdsLit = new ArrayList<String>();
				memberIdsLit.add(activeInstance.currentUser.memberId);
				adapterdataList.add(new PersonRecord(resources.getString(R.string.driving), memberIdsLit));
				final Person selectedPerson = new Person();
				selectedPerson.id = activeInstance.currentUser.accountId;
				selectedPerson.memberId = activeInstance.currentUser.memberId;
				selectedPerson.firstName = activeInstance.currentUser.firstName;
				selectedPerson.lastName = activeInstance.currentUser.lastName;
				selectedPerson.thumbnail = activeInstance.currentUser.thumbnail;

				selectedPerson.bigImage = activeInstance.currentUser.bigImage;
				selectedPerson.admin = activeInstance.currentUser.admin;
				selectedPerson.registered = activeInstance.currentUser.registered;
				selectedPerson.phone = activeInstance.currentUser.phone;
				selectedPerson.secondaryPhone = activeInstance.currentUser.secondaryPhone;
				adapterdataList.add(new PersonRecord(selectedPerson));

			}

			if (members != null && !members.isEmpty())
			{
				ArrayList<String> frmIds = new ArrayList<String>();

				for (CarPoolUser member : members)
				{
					// Riders need no account id here; having either phone number is enough.
					if (member.isMemberIsYou() == false && (TextUtils.isEmpty(member.phone) == false
							|| TextUtils.isEmpty(member.secondaryPhone) == false))
					{
						frmIds.add(member.memberId);
					}
				}

				if (frmIds.size() > 0)
				{
					adapterdataList.add(new PersonRecord(resources.getString(frmIds.size() > 1 ? R.string.riders : R.string.rider), frmIds));
				}

				for (CarPoolUser member : members)
				{

					if (member.isMemberIsYou() == false && (TextUtils.isEmpty(member.phone) == false
							|| TextUtils.isEmpty(member.secondaryPhone) == false))
					{
						final Person selectedPerson = new Person();
						selectedPerson.id = member.accountId;
						selectedPerson.memberId = member.memberId;
						selectedPerson.firstName = member.firstName;
						selectedPerson.lastName = member.lastName;
						selectedPerson.thumbnail = member.thumbnail;

						selectedPerson.bigImage = member.bigImage;
						selectedPerson.admin = member.admin;
						selectedPerson.registered = member.registered;
						selectedPerson.phone = member.phone;
						selectedPerson.secondaryPhone = member.secondaryPhone;

						adapterdataList.add(new PersonRecord(selectedPerson));
					}
				}

			}

			((MainApplication) activeInstance.getApplication()).notificationItems = adapterdataList;

			final Intent intent = new Intent(activeInstance, SMSMemberSelectionActivity.class);
			intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", memberId);
			activeInstance.startActivity(intent);

		}

		class AssignedMemberViewHolder extends RecyclerView.ViewHolder
		{
			TextView	nameView;
			ImageView	photoView;
			View		row;
			TextView	distanceView;
			ImageView	overflowView;
			TextView	initialsView;
			ImageView	blockedIcon;

			/**
			 * The driving, need ride and passenger labels of the shared row layout are hidden
			 * because every row here is an assigned rider.
			 */
			AssignedMemberViewHolder(final View view)
			{
				super(view);

				row = view;
				nameView = (TextView) view.findViewById(R.id.TextView_car_pool_member_name);
				distanceView = (TextView) view.findViewById(R.id.TextView_car_pool_distance);
				photoView = (ImageView) view.findViewById(R.id.image_view_person_image);
				overflowView = (ImageView) view.findViewById(R.id.ImageView_list_overflow);
				view.findViewById(R.id.TextView_car_pool_driving).setVisibility(View.GONE);
				view.findViewById(R.id.TextView_car_pool_need_ride).setVisibility(View.GONE);
				view.findViewById(R.id.TextView_car_pool_passenger).setVisibility(View.GONE);
				initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);
				blockedIcon = (ImageView) view.findViewById(R.id.ImageView_messaging_blocked);
			}
		}

		/**
		 * Replaces the list with a copy and redraws.
		 */
		public void setMembers(List<CarPoolUser> tms)
		{
			members = new ArrayList<CarPoolUser>(tms);
			notifyDataSetChanged();
		}

		/**
		 * Builds the row's option list from the viewer's rights and the member's data. For
		 * example, an admin viewing a registered, unblocked rider with a phone, without privilege
		 * bit 8192 and with no guardian number or big image, gets remove, send message, block
		 * messaging and call member.
		 */
		@Override
		public void onBindViewHolder(AssignedMemberViewHolder holder, int position)
		{
			final CarPoolUser member = members.get(position);
			if (member != null)
			{
				final Resources resources = activeInstance.getResources();

				final ArrayList<String> memberOptions = new ArrayList<String>();
				// Remove is offered when the viewer owns the entry or is an admin.
				if (activeInstance.currentUser.isMemberIsYou() == true || activeInstance.isAdmin == true)
					memberOptions.add(resources.getString(R.string.remove));
				// The viewer's own row gets no messaging, call or image options.
				if (member.isMemberIsYou() == false)
				{
					if (TextUtils.isEmpty(member.accountId) == false && (member.isRegistered()
							|| Person.hasPrivilege(activeInstance.privilege, 4096)))
					{
						// A blocked member only offers unblocking; sending and blocking are
						// offered only while unblocked.
						if (member.blocked)
							memberOptions.add(resources.getString(R.string.unblock_messaging));
						else
						{
							memberOptions.add(resources.getString(R.string.send_msg));
							memberOptions.add(resources.getString(R.string.block_messaging));
						}
					}

					if (TextUtils.isEmpty(member.phone) == false || TextUtils.isEmpty(member.secondaryPhone) == false)
					{
						memberOptions.add(resources.getString(R.string.call_member));
						// SMS also needs privilege bit 8192 on top of having a phone number.
						if (Person.hasPrivilege(activeInstance.privilege, 8192))
						{
							memberOptions.add(resources.getString(R.string.send_sms));
						}
					}

					// Calling the guardian is offered when either emergency number field is set.
					if (TextUtils.isEmpty(member.primaryEmgncyNmbr) == false || TextUtils.isEmpty(member.emergencyNumber) == false)
						memberOptions.add(resources.getString(R.string.call_guardian));

					if (TextUtils.isEmpty(member.bigImage) == false)
						memberOptions.add(resources.getString(R.string.view_image));
				}

				// With options, a row tap opens them and a photo tap opens the full image when
				// there is one. Without options the overflow icon is made invisible and keeps its
				// space in the layout.
				if (memberOptions.size() > 0)
				{
					holder.overflowView.setVisibility(View.VISIBLE);
					holder.row.setOnClickListener(new CarpoolMemberOptionsListener(this, memberOptions, resources, member));
					holder.photoView.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v)
						{
							if (!TextUtils.isEmpty(member.bigImage))
								UiUtils.showFullImageScreen(activeInstance, member.bigImage);
						}
					});
				}
				else
				{
					holder.overflowView.setVisibility(View.INVISIBLE);
				}

				holder.nameView.setText(member.getFullNameWithYouIndicator(resources.getString(R.string.you)));

				if (member.distance > 0)
				{
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumFractionDigits(2);
					holder.distanceView.setText(nf.format(member.distance) + " Mi");
					holder.distanceView.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.distanceView.setText(null);
					holder.distanceView.setVisibility(View.GONE);
				}

				holder.initialsView.setVisibility(View.GONE);

				// A missing thumbnail falls back to the 48 dp initials drawable, and a pending
				// image load for the view is cancelled first.
				if (member.noImage || member.thumbnail == null)
				{
					activeInstance.getImageLoader().cancelDisplayTask(holder.photoView);
					holder.initialsView.setVisibility(View.VISIBLE);
					holder.initialsView.setText(member.getInitialNameLetters());

					final int dimen = UiUtils.dpToPixels(48f);
					final InitialsDrawable initialsDrawable = new InitialsDrawable(dimen,
																					dimen,
																					AvatarColors.getColorForNames(member.firstName, member.lastName),
																					Color.LTGRAY,
																					1f);

					holder.photoView.setImageDrawable(initialsDrawable);
				}
				else
				{
					final ImageViewAware imageViewAware = new ImageViewAware(holder.photoView, false);
					activeInstance.getImageLoader().displayImage(member.thumbnail,
																	imageViewAware,
																	activeInstance.getDisplayOptions(),
																	new ImageFailListener(activeInstance, imageViewAware));
				}
				// The blocked icon follows the member's blocked flag on every bind.
				holder.blockedIcon.setVisibility(member.blocked ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		public int getItemCount()
		{
			return members == null ? 0 : members.size();
		}

		/**
		 * Returns 1 for a member and 2 for a null entry, but onCreateViewHolder inflates the same
		 * row for either.
		 */
		@Override
		public int getItemViewType(int position)
		{
			final CarPoolUser item = members.get(position);
			return item != null ? 1 : 2;
		}

		@Override
		public AssignedMemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			if (inflater == null)
			{
				inflater = LayoutInflater.from(viewGroup.getContext());
			}
			return new AssignedMemberViewHolder(inflater.inflate(R.layout.row_car_pool_member, viewGroup, false));
		}
	}

	/**
	 * One row of the add passengers picker: either a section header text or a user, as set by the
	 * constructor used.
	 */
	public class RiderListItem
	{
		public String		header;
		public CarPoolUser	user;

		public RiderListItem(String _header)
		{
			header = _header;
		}

		public RiderListItem(CarPoolUser _user)
		{
			user = _user;
		}

	}

	/**
	 * Runs the server requests of this screen. Each one checks that the activity is attached and
	 * the network is up, shows progress, records its call in networkCalls and removes it again in
	 * the callback. activity is null while the screen is paused, and then callbacks only clean up.
	 */
	private class CarpoolRequests
	{

		private Activity	activity;

		/**
		 * Returns false quietly when detached. When offline it hides progress, clears the
		 * in-progress flag and shows a network dialog before returning false.
		 */
		private boolean isNetworkAvailable()
		{
			if (activity == null)
				return false;

			if (!NetworkUtils.isNetworkAvailable(this.activity))
			{
				Logger.logMessage("CarpoolAssignmentActivity", "isNetworkAvailable(): No N/w Available");
				activeInstance.hideProgressIndicator();
				activeInstance.isRequestInProgress = false;
				Bundle bundle = new Bundle(2);
				bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE",
									activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				activeInstance.showCustomDialog(1, bundle);
				return false;
			}

			return true;
		}

		/**
		 * Adds the comma-separated member ids as riders of the driver given by driverId, then
		 * reloads the list on success.
		 */
		void addDrivingRiders(String selectedIds)
		{
			Logger.logLine("CarpoolAssignmentActivity", "addDrivingRidingMembers()");

			// The flag is set before the remaining checks, and each early return resets it so
			// later requests are not blocked.
			if (activeInstance.isRequestInProgress)
				return;

			activeInstance.isRequestInProgress = true;

			if (activity == null)
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			if (!isNetworkAvailable())
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			activeInstance.showProgressIndicator();
			final HashMap<String, String> requestParams = new HashMap<String, String>();

			requestParams.put("memberIds", selectedIds);
			requestParams.put("scheduleId", activeInstance.scheduleId);
			requestParams.put("driveMemberId", activeInstance.driverId);

			// The parameter map goes through UiUtils.removeNullValues before it is sent.
			final Call<CommonResponse> addDrivingRiders = RequestManager.getInstance().getCarPoolUsersService(activity).addDrivingRiders(UiUtils.removeNullValues(requestParams));

			activeInstance.networkCalls.add(addDrivingRiders);

			addDrivingRiders.enqueue(new Callback<CommonResponse>() {

				@Override public void onFailure(Call<CommonResponse> call, Throwable t)
				{
					// Detached case: hide progress, clear the flag and drop the call, then return
					// without showing anything.
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					activeInstance.hideProgressIndicator();
					Logger.logMessage("CarpoolAssignmentActivity", "addDrivingRidingMembers(): ERROR Case");
					// A cancelled call ends quietly; other failures show the update failed dialog.
					if (call.isCanceled() == false)
					{
						Bundle bundle = new Bundle(2);
						bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
						bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE",
											activeInstance.getResources().getString(R.string.network_error_carpool_update_failed));

						activeInstance.showCustomDialog(1, bundle);
					}
				}

				@Override public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					Logger.logMessage("CarpoolAssignmentActivity", "addDrivingRidingMembers(): Success Case");
					if (response != null && response.isSuccessful())
					{
						// The network call was a success and we got a
						// response
						final CommonResponse teamResponse = response.body();
						if (teamResponse != null)
						{
							// A body status of 200 counts as success. flagT and flagU are set and
							// the list is reloaded, and the progress indicator stays up until
							// loadCarPoolList hides it.
							if (teamResponse.status == 200)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "Riders added for carpooling.");
								MainApplication.flagT = true;
								MainApplication.flagU = true;
								activeInstance.getCarpoolRequests().loadCarPoolList();

							}
							else
							{
								Logger.logMessage("CarpoolAssignmentActivity", "addDrivingRidingMembers(): Success Case: error case");
								if (teamResponse.error != null)
								{
									Logger.logMessage("CarpoolAssignmentActivity", "code = " + teamResponse.error.code);
									Logger.logMessage("CarpoolAssignmentActivity", "msg = " + teamResponse.error.msg);
									// A server-supplied message is shown as text; with no error
									// object nothing is shown beyond hiding progress.
									showMessageText(teamResponse.error.msg);
								}
								activeInstance.hideProgressIndicator();
							}
						}
						else
						{
							activeInstance.hideProgressIndicator();

						}
					}
					else
					{
						activeInstance.hideProgressIndicator();
						if (response != null)
						{
							Logger.logMessage("CarpoolAssignmentActivity", "addDrivingRidingMembers(): Un-success Case: " + response.message());
							// For an unsuccessful HTTP response the error body is parsed for a
							// server message, falling back to the generic update failed text.
							final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("CarpoolAssignmentActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							}
							else
								showMessageRes(R.string.network_error_carpool_update_failed);

						}
						else
						{
							Logger.logMessage("CarpoolAssignmentActivity", "addDrivingRidingMembers(): Un-success Case");
							showMessageRes(R.string.network_error_carpool_update_failed);
						}
					}
				}
			});
		}

		/**
		 * Same flow as addDrivingRiders, but sends transportId instead of the driver id.
		 */
		void addTransportRiders(String selectedIds)
		{
			Logger.logLine("CarpoolAssignmentActivity", "addTransportRidingMembers()");

			if (activeInstance.isRequestInProgress)
				return;

			activeInstance.isRequestInProgress = true;

			if (activity == null)
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			if (!isNetworkAvailable())
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			activeInstance.showProgressIndicator();
			final HashMap<String, String> requestParams = new HashMap<String, String>();

			requestParams.put("memberIds", selectedIds);
			requestParams.put("scheduleId", activeInstance.scheduleId);
			requestParams.put("transportId", activeInstance.transportId);

			final Call<CommonResponse> addTransportRiders = RequestManager.getInstance().getCarPoolUsersService(activity).addTransportRiders(UiUtils.removeNullValues(requestParams));

			activeInstance.networkCalls.add(addTransportRiders);

			addTransportRiders.enqueue(new Callback<CommonResponse>() {

				@Override public void onFailure(Call<CommonResponse> call, Throwable t)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					activeInstance.hideProgressIndicator();
					Logger.logMessage("CarpoolAssignmentActivity", "addTransportRidingMembers(): ERROR Case");
					if (call.isCanceled() == false)
					{
						Bundle bundle = new Bundle(2);
						bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
						bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE",
											activeInstance.getResources().getString(R.string.network_error_carpool_update_failed));

						activeInstance.showCustomDialog(1, bundle);
					}
				}

				@Override public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					Logger.logMessage("CarpoolAssignmentActivity", "addTransportRidingMembers(): Success Case");
					if (response != null && response.isSuccessful())
					{
						// The network call was a success and we got a
						// response
						final CommonResponse teamResponse = response.body();
						if (teamResponse != null)
						{
							if (teamResponse.status == 200)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "Transport Riders added for carpooling.");
								MainApplication.flagT = true;
								MainApplication.flagU = true;
								activeInstance.getCarpoolRequests().loadCarPoolList();

							}
							else
							{
								Logger.logMessage("CarpoolAssignmentActivity", "addTransportRidingMembers(): Success Case: error case");
								if (teamResponse.error != null)
								{
									Logger.logMessage("CarpoolAssignmentActivity", "code = " + teamResponse.error.code);
									Logger.logMessage("CarpoolAssignmentActivity", "msg = " + teamResponse.error.msg);
									showMessageText(teamResponse.error.msg);
								}
								activeInstance.hideProgressIndicator();
							}
						}
						else
						{
							activeInstance.hideProgressIndicator();
						}
					}
					else
					{
						activeInstance.hideProgressIndicator();
						if (response != null)
						{
							Logger.logMessage("CarpoolAssignmentActivity", "addTransportRidingMembers(): Un-success Case: " + response.message());
							final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("CarpoolAssignmentActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							}
							else
								showMessageRes(R.string.network_error_carpool_update_failed);

						}
						else
						{
							Logger.logMessage("CarpoolAssignmentActivity", "addTransportRidingMembers(): Un-success Case");
							showMessageRes(R.string.network_error_carpool_update_failed);
						}
					}
				}
			});
		}

		/**
		 * Blocks or unblocks messaging for one account, then reports with memberNames and reloads
		 * the list on success. Unlike the rider requests it does not check or set
		 * isRequestInProgress.
		 */
		void setMessagingBlocked(final boolean isblock, final String memberId, final String memberNames)
		{

			Logger.logLine("CarpoolAssignmentActivity", "blockMemberMessaging()");

			if (activity == null)
				return;

			if (!isNetworkAvailable())
				return;

			showProgressIndicator();
			Call<CommonResponse> rqst;

			final MessagingBlockRequest params = new MessagingBlockRequest();
			params.accountIds = new ArrayList<String>();
			// The request body carries a list holding just this one account id.
			params.accountIds.add(memberId);

			final RequestManager.MessageBlockService messagingService = RequestManager.getInstance().getMemberMessagingBlockService(activity);

			if (isblock)
				rqst = messagingService.blockMember(params);
			else
				rqst = messagingService.unblockMember(params);

			CarpoolAssignmentActivity.this.networkCalls.add(rqst);

			rqst.enqueue(new Callback<CommonResponse>() {

				@Override public void onFailure(Call<CommonResponse> call, Throwable t)
				{
					// Both callbacks call this reset on RequestManager before any other step.
					RequestManager.getInstance().resetRemoveMemberFromMessagingGroupService();

					// When detached, cleanup happens only if the screen is not finishing.
					if (CarpoolRequests.this.activity == null && CarpoolAssignmentActivity.this.isFinishing() == false)
					{
						CarpoolAssignmentActivity.this.hideProgressIndicator();
						CarpoolAssignmentActivity.this.removeNetworkCall(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					CarpoolAssignmentActivity.this.removeNetworkCall(call);

					CarpoolAssignmentActivity.this.hideProgressIndicator();

					Logger.logMessage("CarpoolAssignmentActivity", "blockMemberMessaging(): ERROR Case");

					if (call.isCanceled() == false)
					{
						CarpoolAssignmentActivity.this.showAlertDialog(CarpoolAssignmentActivity.this.createAlertDialogBuilder().setTitle(R.string.app_name)
																				.setMessage(isblock ? R.string.network_error_messaging_block_failed
																						: R.string.network_error_messaging_unblock_failed)
																				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
																					public void onClick(DialogInterface dialog, int id)
																					{
																						dialog.dismiss();
																					}
																				}));

					}

				}

				@Override public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
				{
					RequestManager.getInstance().resetRemoveMemberFromMessagingGroupService();

					if (CarpoolRequests.this.activity == null && CarpoolAssignmentActivity.this.isFinishing() == false)
					{
						CarpoolAssignmentActivity.this.hideProgressIndicator();
						CarpoolAssignmentActivity.this.removeNetworkCall(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					CarpoolAssignmentActivity.this.removeNetworkCall(call);
					Logger.logMessage("CarpoolAssignmentActivity", "blockMemberMessaging(): Success Case");
					if (response != null && response.isSuccessful())
					{
						// The network call was a success and we got a
						// response
						final CommonResponse statusResponse = response.body();
						if (statusResponse != null)
						{
							if (statusResponse.status == 200)
							{
								Logger.logMessage("CarpoolAssignmentActivity",
													isblock ? "Member messaging blocked"
															: "Member messaging unblocked");
								// The confirmation text is built with String.format, inserting
								// memberNames into the blocked or unblocked template.
								CarpoolAssignmentActivity.this.showMessageText(String.format(CarpoolAssignmentActivity.this.getResources()
																								.getString(isblock ? R.string.member_messaging_blocked_for_x
																										: R.string.member_messaging_unblocked_for_x),
																			memberNames));
								CarpoolAssignmentActivity.this.hideProgressIndicator();
								loadCarPoolList();
							}
							else
							{
								Logger.logMessage("CarpoolAssignmentActivity", "blockMemberMessaging(): Success Case: error case");
								if (statusResponse.error != null)
								{
									Logger.logMessage("CarpoolAssignmentActivity", "code = " + statusResponse.error.code);
									Logger.logMessage("CarpoolAssignmentActivity", "msg = " + statusResponse.error.msg);
									CarpoolAssignmentActivity.this.showMessageText(statusResponse.error.msg);
								}
								CarpoolAssignmentActivity.this.hideProgressIndicator();
							}
						}
						else
						{
							CarpoolAssignmentActivity.this.hideProgressIndicator();
						}
					}
					else
					{
						CarpoolAssignmentActivity.this.hideProgressIndicator();
						if (response != null)
						{
							Logger.logMessage("CarpoolAssignmentActivity", "blockMemberMessaging(): Un-success Case: " + response.message());
							final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("CarpoolAssignmentActivity", "msg = " + errorResponse.error.msg);
								CarpoolAssignmentActivity.this.showMessageText(errorResponse.error.msg);
							}
							else
								CarpoolAssignmentActivity.this.showMessageRes(isblock ? R.string.network_error_messaging_block_failed
																		: R.string.network_error_messaging_unblock_failed);

						}
						else
						{
							Logger.logMessage("CarpoolAssignmentActivity", "blockMemberMessaging(): Un-success Case");
							CarpoolAssignmentActivity.this.showMessageRes(isblock ? R.string.network_error_messaging_block_failed
																	: R.string.network_error_messaging_unblock_failed);
						}
					}
				}

			});
		}

		/**
		 * Deletes the given transport from the schedule. On success it shows a toast, sets flagT
		 * and flagU, and finishes, since the shown entry no longer exists.
		 */
		void deleteTransport(final String transportId)
		{
			Logger.logLine("CarpoolAssignmentActivity", "deleteTransport()");

			// With no activity the flag is cleared and progress hidden without sending anything.
			if (activity == null)
			{
				activeInstance.isRequestInProgress = false;
				activeInstance.hideProgressIndicator();
				return;
			}

			if (!isNetworkAvailable())
				return;

			activeInstance.showProgressIndicator();

			final Call<CommonResponse> deleteTransportRequest = RequestManager.getInstance().getCarPoolUsersService(activity).deleteTransport(activeInstance.scheduleId,
																																				transportId);

			activeInstance.networkCalls.add(deleteTransportRequest);

			deleteTransportRequest.enqueue(new Callback<CommonResponse>() {

				@Override public void onFailure(Call<CommonResponse> call, Throwable t)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					activeInstance.hideProgressIndicator();
					Logger.logMessage("CarpoolAssignmentActivity", "deleteTransport(): ERROR Case");
					if (call.isCanceled() == false)
					{
						Bundle bundle = new Bundle(2);
						bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
						bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE",
											activeInstance.getResources().getString(R.string.network_error));

						activeInstance.showCustomDialog(1, bundle);
					}
				}

				@Override public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					Logger.logMessage("CarpoolAssignmentActivity", "deleteTransport(): Success Case");
					if (response != null && response.isSuccessful())
					{
						// The network call was a success and we got a
						// response
						final CommonResponse commonResponse = response.body();
						if (commonResponse != null)
						{
							if (commonResponse.status == 200)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "Transport deleted");
								ToastUtils.showToast(R.string.transport_deleted, activity, false);
								MainApplication.flagT = true;
								MainApplication.flagU = true;
								activeInstance.finish();
							}
							else
							{
								Logger.logMessage("CarpoolAssignmentActivity", "deleteTransport(): Success Case: error case");
								if (commonResponse.error != null)
								{
									Logger.logMessage("CarpoolAssignmentActivity", "code = " + commonResponse.error.code);
									Logger.logMessage("CarpoolAssignmentActivity", "msg = " + commonResponse.error.msg);
									showMessageText(commonResponse.error.msg);
								}
								activeInstance.hideProgressIndicator();
							}
						}
						else
						{
							activeInstance.hideProgressIndicator();
						}
					}
					else
					{
						activeInstance.hideProgressIndicator();
						if (response != null)
						{
							Logger.logMessage("CarpoolAssignmentActivity", "deleteTransport(): Un-success Case: " + response.message());
							final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("CarpoolAssignmentActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							}
							else
								showMessageRes(R.string.network_error);

						}
						else
						{
							Logger.logMessage("CarpoolAssignmentActivity", "deleteTransport(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Sends the edited name, phone and seats prepared by the edit dialog. On success it shows
		 * a toast and reloads the list so the header shows the new values.
		 */
		void editTransport(HashMap<String, String> rqstParam)
		{
			Logger.logLine("CarpoolAssignmentActivity", "editTransportForCarpooling()");

			if (activeInstance.isRequestInProgress)
				return;

			activeInstance.isRequestInProgress = true;

			if (activity == null)
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			if (!isNetworkAvailable())
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			activeInstance.showProgressIndicator();
			final Call<CommonResponse> editTransportRequest = RequestManager.getInstance().getCarPoolUsersService(activity).editTransport(UiUtils.removeNullValues(rqstParam));

			activeInstance.networkCalls.add(editTransportRequest);

			editTransportRequest.enqueue(new Callback<CommonResponse>() {

				@Override public void onFailure(Call<CommonResponse> call, Throwable t)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					activeInstance.hideProgressIndicator();
					Logger.logMessage("CarpoolAssignmentActivity", "editTransportForCarpooling(): ERROR Case");
					if (call.isCanceled() == false)
					{
						Bundle bundle = new Bundle(2);
						bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
						bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE",
											activeInstance.getResources().getString(R.string.network_error_carpool_update_failed));

						activeInstance.showCustomDialog(1, bundle);
					}
				}

				@Override public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					Logger.logMessage("CarpoolAssignmentActivity", "editTransportForCarpooling(): Success Case");
					if (response != null && response.isSuccessful())
					{
						// The network call was a success and we got a
						// response
						final CommonResponse commonResponse = response.body();
						if (commonResponse != null)
						{
							if (commonResponse.status == 200)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "Transport edit success.");
								ToastUtils.showToast(R.string.transportation_edited_successfully, activeInstance,
														false);
								MainApplication.flagT = true;
								MainApplication.flagU = true;
								activeInstance.getCarpoolRequests().loadCarPoolList();
							}
							else
							{
								Logger.logMessage("CarpoolAssignmentActivity", "editTransportForCarpooling(): Success Case: error case");
								if (commonResponse.error != null)
								{
									Logger.logMessage("CarpoolAssignmentActivity", "code = " + commonResponse.error.code);
									Logger.logMessage("CarpoolAssignmentActivity", "msg = " + commonResponse.error.msg);
									showMessageText(commonResponse.error.msg);
								}
								activeInstance.hideProgressIndicator();
							}
						}
						else
						{
							activeInstance.hideProgressIndicator();
						}
					}
					else
					{
						activeInstance.hideProgressIndicator();
						if (response != null)
						{
							Logger.logMessage("CarpoolAssignmentActivity", "editTransportForCarpooling(): Un-success Case: " + response.message());
							final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("CarpoolAssignmentActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							}
							else
								showMessageRes(R.string.network_error_carpool_update_failed);

						}
						else
						{
							Logger.logMessage("CarpoolAssignmentActivity", "editTransportForCarpooling(): Un-success Case");
							showMessageRes(R.string.network_error_carpool_update_failed);
						}
					}
				}
			});
		}

		/**
		 * Fetches the schedule's carpool list, stores it in the application object, finds the
		 * shown entry again, and refreshes the rider list, counters, title and menu. If the entry
		 * is gone, the screen finishes.
		 */
		void loadCarPoolList()
		{
			Logger.logLine("CarpoolAssignmentActivity", "loadCarPoolList()");

			if (activity == null)
			{
				activeInstance.isRequestInProgress = false;
				activeInstance.hideProgressIndicator();
				return;
			}

			if (!isNetworkAvailable())
				return;

			activeInstance.showProgressIndicator();
			final Call<CarPoolListResponse> loadCarPoolListCall = RequestManager.getInstance()
																				.getCarPoolUsersService(activity)
																				.getCarPoolList(activeInstance.scheduleId);

			activeInstance.networkCalls.add(loadCarPoolListCall);

			loadCarPoolListCall.enqueue(new Callback<CarPoolListResponse>() {

				@Override public void onFailure(Call<CarPoolListResponse> call, Throwable t)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					activeInstance.hideProgressIndicator();
					Logger.logMessage("CarpoolAssignmentActivity", "loadCarPoolList(): ERROR Case");
					if (call.isCanceled() == false)
					{
						Bundle bundle = new Bundle(2);
						bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
						bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE",
											activeInstance.getResources().getString(R.string.network_error));

						activeInstance.showCustomDialog(1, bundle);
					}
				}

				@Override public void onResponse(Call<CarPoolListResponse> call, Response<CarPoolListResponse> response)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					Logger.logMessage("CarpoolAssignmentActivity", "loadCarPoolList(): Success Case");
					if (response != null && response.isSuccessful())
					{
						// The network call was a success and we got a
						// response
						final CarPoolListResponse carpoolListResponse = response.body();
						if (carpoolListResponse != null)
						{
							if (carpoolListResponse.status == 200)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "Carpool list loaded");

								final ArrayList<CarPoolUser> members = new ArrayList<CarPoolUser>();

								final MainApplication application = (MainApplication) activeInstance.getApplication();

								application.carPoolList = carpoolListResponse;

								// Resetting first means an entry that vanished from the new list
								// leaves currentUser null and closes the screen.
								activeInstance.currentUser = null;
								if (carpoolListResponse.transports != null)
								{
									for (CarPoolUser transport : carpoolListResponse.transports)
									{
										if (!TextUtils.isEmpty(activeInstance.transportId) &&
												transport.id.equalsIgnoreCase(activeInstance.transportId))
										{
											activeInstance.currentUser = transport;
											break;
										}
									}
								}

								if (application.carPoolList.drivers != null)
								{
									for (CarPoolUser driver : application.carPoolList.drivers)
									{
										if (!TextUtils.isEmpty(activeInstance.driverId) &&
												driver.id.equalsIgnoreCase(activeInstance.driverId))
										{
											activeInstance.currentUser = driver;
											break;
										}
									}
								}

								if (activeInstance.currentUser == null)
								{
									activeInstance.finish();
									return;
								}

								// Riders are rebuilt with the same matching as bindViews: each
								// rider id looked up in the assigned list, stopping once the count
								// of rider ids is reached.
								if (application.carPoolList != null && application.carPoolList.assigned != null && activeInstance.currentUser.riderIds != null)
								{
									final int noOfRiders = activeInstance.currentUser.riderIds.size();

									for (String riderId : activeInstance.currentUser.riderIds)
									{
										if (members.size() < noOfRiders)
										{
											for (CarPoolUser member : application.carPoolList.assigned)
											{
												if (member.id.equalsIgnoreCase(riderId))
												{
													members.add(member);
												}
											}

										}
										else
											break;
									}
								}

								// The existing adapter is refilled; an adapter is created and
								// attached only if none exists yet.
								if (activeInstance.passengerAdapter != null)
								{
									activeInstance.passengerAdapter.setMembers(members);
									activeInstance.passengerAdapter.notifyDataSetChanged();

								}
								else
								{
									activeInstance.passengerAdapter = new AssignedMemberAdapter(members);
									activeInstance.passengerList.setAdapter(activeInstance.passengerAdapter);
								}

								final TextView totalPassengerTextview = (TextView) activeInstance.findViewById(R.id.TextView_total_passengers);
								totalPassengerTextview.setText("" + members.size());

								final TextView totalOpenSeatsText = (TextView) activeInstance.findViewById(R.id.TextView_total_open_seats);
								// The open seats count is refreshed from the new entry, for
								// example after a rider was added.
								totalOpenSeatsText.setText("" + activeInstance.currentUser.openSeats);

								TextView emptyPassengerListMessage = (TextView) activeInstance.findViewById(R.id.TextView_empty_passenger_list);

								if (members.size() == 0)
								{
									emptyPassengerListMessage.setVisibility(View.VISIBLE);
									if (activeInstance.currentUser.isMemberIsYou() == false && activeInstance.isAdmin == false)
										emptyPassengerListMessage.setText(R.string.no_passengers_user_msg);
									else
										emptyPassengerListMessage.setText(R.string.no_passengers_admin_msg);
									activeInstance.passengerList.setVisibility(View.GONE);

									final TextView riderTitle = (TextView) activeInstance.findViewById(R.id.text_view_title);
									riderTitle.setText(activeInstance.getResources().getString(R.string.assigned_riders));
								}
								else
								{
									emptyPassengerListMessage.setVisibility(View.GONE);
									activeInstance.passengerList.setVisibility(View.VISIBLE);
									final TextView riderTitle = (TextView) activeInstance.findViewById(R.id.text_view_title);
									riderTitle.setText(activeInstance.getResources().getString(R.string.assigned_riders) + " (" + members.size() + ")");
								}

								// The menu is rebuilt so the group message item follows the new
								// rider count.
								activeInstance.refreshOptionsMenu();

								activeInstance.hideProgressIndicator();

							}
							else
							{
								Logger.logMessage("CarpoolAssignmentActivity", "loadCarPoolList(): Success Case: error case");
								if (carpoolListResponse.error != null)
								{
									Logger.logMessage("CarpoolAssignmentActivity", "code = " + carpoolListResponse.error.code);
									Logger.logMessage("CarpoolAssignmentActivity", "msg = " + carpoolListResponse.error.msg);
									showMessageText(carpoolListResponse.error.msg);
								}
								activeInstance.hideProgressIndicator();
							}
						}
						else
						{
							activeInstance.hideProgressIndicator();
						}
					}
					else
					{
						activeInstance.hideProgressIndicator();
						if (response != null)
						{
							Logger.logMessage("CarpoolAssignmentActivity", "loadCarPoolList(): Un-success Case: " + response.message());
							final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("CarpoolAssignmentActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							}
							else
								showMessageRes(R.string.network_error);

						}
						else
						{
							Logger.logMessage("CarpoolAssignmentActivity", "loadCarPoolList(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Fetches the members who can still be added and fills the open picker with sections: a
		 * need ride header with its count followed by those riders, then an others header (or
		 * other for exactly one) followed by the remaining members.
		 */
		void loadOtherMembers()
		{
			Logger.logLine("CarpoolAssignmentActivity", "loadOtherMembers()");

			if (activity == null)
			{
				activeInstance.isRequestInProgress = false;
				activeInstance.hideProgressIndicator();
				return;
			}

			if (!isNetworkAvailable())
				return;

			activeInstance.showProgressIndicator();
			final Call<CarPoolListResponse> loadCarPoolListCall = RequestManager.getInstance()
																				.getCarPoolUsersService(activity)
																				.getOtherMembers(activeInstance.scheduleId);

			activeInstance.networkCalls.add(loadCarPoolListCall);

			loadCarPoolListCall.enqueue(new Callback<CarPoolListResponse>() {

				@Override public void onFailure(Call<CarPoolListResponse> call, Throwable t)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					activeInstance.hideProgressIndicator();
					Logger.logMessage("CarpoolAssignmentActivity", "loadOtherMembers(): ERROR Case");
					if (call.isCanceled() == false)
					{
						Bundle bundle = new Bundle(2);
						bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
						bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE",
											activeInstance.getResources().getString(R.string.network_error));

						activeInstance.showCustomDialog(1, bundle);
					}
				}

				@Override public void onResponse(Call<CarPoolListResponse> call, Response<CarPoolListResponse> response)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					Logger.logMessage("CarpoolAssignmentActivity", "loadOtherMembers(): Success Case");
					if (response != null && response.isSuccessful())
					{
						// The network call was a success and we got a
						// response
						final CarPoolListResponse carpoolListResponse = response.body();
						if (carpoolListResponse != null)
						{
							if (carpoolListResponse.status == 200)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "Other members loaded");
								// The list is used only if a dialog is still showing; otherwise
								// the response only hides progress.
								if (activeInstance.dialog != null && activeInstance.dialog.isShowing())
								{
									ArrayList<RiderListItem> listItems = new ArrayList<RiderListItem>();
									if (carpoolListResponse.riders != null && !carpoolListResponse.riders.isEmpty())
									{
										listItems.add(activeInstance.new RiderListItem(activeInstance.getResources().getString(R.string.need_ride) +
																						" (" + carpoolListResponse.riders.size() + ")"));
										for (CarPoolUser rider : carpoolListResponse.riders)
										{
											listItems.add(activeInstance.new RiderListItem(rider));
										}
									}
									if (carpoolListResponse.members != null && !carpoolListResponse.members.isEmpty())
									{
										if (carpoolListResponse.members.size() > 1)
											listItems.add(activeInstance.new RiderListItem(activeInstance.getResources().getString(R.string.others) +
																							" (" + carpoolListResponse.members.size() + ")"));
										else
											listItems.add(activeInstance.new RiderListItem(activeInstance.getResources().getString(R.string.other) +
																							" (1)"));
										for (CarPoolUser member : carpoolListResponse.members)
										{
											listItems.add(activeInstance.new RiderListItem(member));
										}
									}

									// With no riders and no other members the picker shows the no
									// more riders text.
									if (listItems.isEmpty())
									{
										activeInstance.emptyMessageView.setText(R.string.no_more_riders_for_carpool);
										activeInstance.emptyMessageView.setVisibility(View.VISIBLE);

									}
									else
									{
										activeInstance.emptyMessageView.setText(R.string.please_wait);
										activeInstance.emptyMessageView.setVisibility(View.GONE);

										if (activeInstance.memberSelectionAdapter != null)
										{
											activeInstance.memberSelectionAdapter.replaceItems(listItems);
											activeInstance.memberSelectionAdapter.notifyDataSetChanged();
										}

									}

								}
								activeInstance.hideProgressIndicator();
							}
							else
							{
								Logger.logMessage("CarpoolAssignmentActivity", "loadOtherMembers(): Success Case: error case");
								if (carpoolListResponse.error != null)
								{
									Logger.logMessage("CarpoolAssignmentActivity", "code = " + carpoolListResponse.error.code);
									Logger.logMessage("CarpoolAssignmentActivity", "msg = " + carpoolListResponse.error.msg);
									showMessageText(carpoolListResponse.error.msg);
								}
								activeInstance.hideProgressIndicator();
							}
						}
						else
						{
							activeInstance.hideProgressIndicator();
						}
					}
					else
					{
						activeInstance.hideProgressIndicator();
						if (response != null)
						{
							Logger.logMessage("CarpoolAssignmentActivity", "loadOtherMembers(): Un-success Case: " + response.message());
							final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("CarpoolAssignmentActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							}
							else
								showMessageRes(R.string.network_error);

						}
						else
						{
							Logger.logMessage("CarpoolAssignmentActivity", "loadOtherMembers(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Fetches transport name suggestions for the edit dialog. It shares the in-progress flag
		 * with the mutating requests but shows no progress indicator, and its failures are only
		 * logged.
		 */
		void loadTransportNameList()
		{

			Logger.logMessage("CarpoolAssignmentActivity", "loadTransportNameList()");

			if (activeInstance.isRequestInProgress)
				return;

			activeInstance.isRequestInProgress = true;

			if (activity == null)
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			if (!isNetworkAvailable())
				return;

			// The list is requested from getOrganizationNames with the key shown.
			final Call<OrganizationNamesResponse> loadTransportNamesRequest = RequestManager.getInstance().getCarPoolUsersService(activity).getOrganizationNames("tnsptNms");

			activeInstance.networkCalls.add(loadTransportNamesRequest);

			loadTransportNamesRequest.enqueue(new Callback<OrganizationNamesResponse>() {

				@Override public void onFailure(Call<OrganizationNamesResponse> call, Throwable t)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.skipNextTextChange = false;
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					activeInstance.skipNextTextChange = false;
					Logger.logMessage("CarpoolAssignmentActivity", "loadTransportNameList(): ERROR Case");
				}

				@Override public void onResponse(Call<OrganizationNamesResponse> call, Response<OrganizationNamesResponse> response)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.skipNextTextChange = false;
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					activeInstance.skipNextTextChange = false;
					Logger.logMessage("CarpoolAssignmentActivity", "loadTransportNameList(): Success Case");
					if (response != null && response.isSuccessful())
					{
						// The network call was a success and we got a
						// response
						final OrganizationNamesResponse org_list_response = response.body();
						if (org_list_response != null)
						{
							if (org_list_response.status == 200)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "Transport Names downloaded");
								if (org_list_response.values != null)
								{
									// An empty result leaves an empty list, so the watcher fetches
									// again on the next typed change.
									if (org_list_response.values.isEmpty())
									{
										activeInstance.transportNames = null;
										activeInstance.transportNames = new ArrayList<String>();
									}
									else
									{
										// Received names get a new adapter and item listener; the
										// dropdown opens unless a pick just happened, and the
										// watcher is attached to the field again.
										activeInstance.transportNames = new ArrayList<String>(org_list_response.values);

										activeInstance.transportNameAdapter = new TransportNameAdapter(activeInstance,
																										android.R.layout.simple_list_item_1,
																										activeInstance.transportNames);
										activeInstance.transportNameInput.setAdapter(activeInstance.transportNameAdapter);

										activeInstance.transportNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											public void onItemClick(AdapterView<?> parent, View v, int position, long id)
											{
												final int itemsCount = activeInstance.transportNameAdapter.getCount();

												// The skip flag is set only for a valid position,
												// and the cursor position is capped at the current
												// text length.
												if (itemsCount > 0 && position < itemsCount)
												{
													activeInstance.skipNextTextChange = true;
													activeInstance.transportNameInput.setSelection(Math.min(position, activeInstance.transportNameInput.getText().length()));
												}
												activeInstance.transportNameInput.dismissDropDown();
											}
										});

										if (activeInstance.skipNextTextChange)
										{
											activeInstance.transportNameInput.dismissDropDown();
										}
										else
										{
											activeInstance.transportNameInput.showDropDown();
										}

										activeInstance.transportNameInput.addTextChangedListener(activeInstance.transportNameWatcher);

									}
								}
								else
								{
									// A null values field also leaves no cached names, so typing
									// fetches again.
									activeInstance.transportNames = null;
								}

							}
							else
							{
								Logger.logMessage("CarpoolAssignmentActivity", "loadTransportNameList(): Success Case: error case");
								if (org_list_response.error != null)
								{
									Logger.logMessage("CarpoolAssignmentActivity", "code = " + org_list_response.error.code);
									Logger.logMessage("CarpoolAssignmentActivity", "msg = " + org_list_response.error.msg);
								}
							}
						}
					}
					else
					{
						if (response != null)
						{
							Logger.logMessage("CarpoolAssignmentActivity", "loadTransportNameList(): Un-success Case: " + response.message());
							final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("CarpoolAssignmentActivity", "msg = " + errorResponse.error.msg);
							}
						}
						else
						{
							Logger.logMessage("CarpoolAssignmentActivity", "loadTransportNameList(): Un-success Case");
						}
					}
					// Cleared again after every response so a pending skip never outlives the
					// request.
					activeInstance.skipNextTextChange = false;
				}
			});

		}

		/**
		 * Removes the given member ids from the driver's riders and reloads the list on success;
		 * reached from the member delete confirmation.
		 */
		void removeDrivingRiders(String selectedIds)
		{
			Logger.logLine("CarpoolAssignmentActivity", "removeDrivingRidingMembers()");

			if (activeInstance.isRequestInProgress)
				return;

			activeInstance.isRequestInProgress = true;

			if (activity == null)
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			if (!isNetworkAvailable())
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			activeInstance.showProgressIndicator();
			final HashMap<String, String> requestParams = new HashMap<String, String>();

			requestParams.put("memberIds", selectedIds);
			requestParams.put("scheduleId", activeInstance.scheduleId);
			requestParams.put("driveMemberId", activeInstance.driverId);

			final Call<CommonResponse> removeDrivingRiders = RequestManager.getInstance().getCarPoolUsersService(activity).removeDrivingRiders(UiUtils.removeNullValues(requestParams));

			activeInstance.networkCalls.add(removeDrivingRiders);

			removeDrivingRiders.enqueue(new Callback<CommonResponse>() {

				@Override public void onFailure(Call<CommonResponse> call, Throwable t)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					activeInstance.hideProgressIndicator();
					Logger.logMessage("CarpoolAssignmentActivity", "removeDrivingRidingMembers(): ERROR Case");
					if (call.isCanceled() == false)
					{
						Bundle bundle = new Bundle(2);
						bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
						bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE",
											activeInstance.getResources().getString(R.string.network_error_carpool_update_failed));

						activeInstance.showCustomDialog(1, bundle);
					}
				}

				@Override public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					Logger.logMessage("CarpoolAssignmentActivity", "removeDrivingRidingMembers(): Success Case");
					if (response != null && response.isSuccessful())
					{
						// The network call was a success and we got a
						// response
						final CommonResponse teamResponse = response.body();
						if (teamResponse != null)
						{
							if (teamResponse.status == 200)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "Riders removed from carpooling.");
								MainApplication.flagT = true;
								MainApplication.flagU = true;
								activeInstance.getCarpoolRequests().loadCarPoolList();

							}
							else
							{
								Logger.logMessage("CarpoolAssignmentActivity", "removeDrivingRidingMembers(): Success Case: error case");
								if (teamResponse.error != null)
								{
									Logger.logMessage("CarpoolAssignmentActivity", "code = " + teamResponse.error.code);
									Logger.logMessage("CarpoolAssignmentActivity", "msg = " + teamResponse.error.msg);
									showMessageText(teamResponse.error.msg);
								}
								activeInstance.hideProgressIndicator();
							}
						}
						else
						{
							activeInstance.hideProgressIndicator();

						}
					}
					else
					{
						activeInstance.hideProgressIndicator();
						if (response != null)
						{
							Logger.logMessage("CarpoolAssignmentActivity", "removeDrivingRidingMembers(): Un-success Case: " + response.message());
							final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("CarpoolAssignmentActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							}
							else
								showMessageRes(R.string.network_error_carpool_update_failed);

						}
						else
						{
							Logger.logMessage("CarpoolAssignmentActivity", "removeDrivingRidingMembers(): Un-success Case");
							showMessageRes(R.string.network_error_carpool_update_failed);
						}
					}
				}
			});
		}

		/**
		 * Removes the given member ids from the transport's riders; same flow as
		 * removeDrivingRiders, but sends transportId.
		 */
		void removeTransportRiders(String selectedIds)
		{
			Logger.logLine("CarpoolAssignmentActivity", "removeTransportRidingMembers()");

			if (activeInstance.isRequestInProgress)
				return;

			activeInstance.isRequestInProgress = true;

			if (activity == null)
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			if (!isNetworkAvailable())
			{
				activeInstance.isRequestInProgress = false;
				return;
			}

			activeInstance.showProgressIndicator();
			final HashMap<String, String> requestParams = new HashMap<String, String>();

			requestParams.put("memberIds", selectedIds);
			requestParams.put("scheduleId", activeInstance.scheduleId);
			requestParams.put("transportId", activeInstance.transportId);

			final Call<CommonResponse> removeTransportRiders = RequestManager.getInstance().getCarPoolUsersService(activity).removeTransportRiders(UiUtils.removeNullValues(requestParams));

			activeInstance.networkCalls.add(removeTransportRiders);

			removeTransportRiders.enqueue(new Callback<CommonResponse>() {

				@Override public void onFailure(Call<CommonResponse> call, Throwable t)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					activeInstance.hideProgressIndicator();
					Logger.logMessage("CarpoolAssignmentActivity", "removeTransportRidingMembers(): ERROR Case");
					if (call.isCanceled() == false)
					{
						Bundle bundle = new Bundle(2);
						bundle.putString("CarpoolAssignmentActivity#DIALOG_TITLE", activeInstance.getResources().getString(R.string.app_name));
						bundle.putString("CarpoolAssignmentActivity#DIALOG_MESSAGE",
											activeInstance.getResources().getString(R.string.network_error_carpool_update_failed));

						activeInstance.showCustomDialog(1, bundle);
					}
				}

				@Override public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
				{
					if (activeInstance != null && CarpoolRequests.this.activity == null)
					{
						activeInstance.hideProgressIndicator();
						activeInstance.isRequestInProgress = false;
						activeInstance.networkCalls.remove(call);
					}

					if (CarpoolRequests.this.activity == null)
						return;

					activeInstance.networkCalls.remove(call);
					activeInstance.isRequestInProgress = false;
					Logger.logMessage("CarpoolAssignmentActivity", "removeTransportRidingMembers(): Success Case");
					if (response != null && response.isSuccessful())
					{
						// The network call was a success and we got a
						// response
						final CommonResponse teamResponse = response.body();
						if (teamResponse != null)
						{
							if (teamResponse.status == 200)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "Transport Riders removed from carpooling.");
								MainApplication.flagT = true;
								MainApplication.flagU = true;
								activeInstance.getCarpoolRequests().loadCarPoolList();

							}
							else
							{
								Logger.logMessage("CarpoolAssignmentActivity", "removeTransportRidingMembers(): Success Case: error case");
								if (teamResponse.error != null)
								{
									Logger.logMessage("CarpoolAssignmentActivity", "code = " + teamResponse.error.code);
									Logger.logMessage("CarpoolAssignmentActivity", "msg = " + teamResponse.error.msg);
									showMessageText(teamResponse.error.msg);
								}
								activeInstance.hideProgressIndicator();
							}
						}
						else
						{
							activeInstance.hideProgressIndicator();
						}
					}
					else
					{
						activeInstance.hideProgressIndicator();
						if (response != null)
						{
							Logger.logMessage("CarpoolAssignmentActivity", "removeDrivingRidingMembers(): Un-success Case: " + response.message());
							final CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage("CarpoolAssignmentActivity", "code = " + errorResponse.error.code);
								Logger.logMessage("CarpoolAssignmentActivity", "msg = " + errorResponse.error.msg);
								showMessageText(errorResponse.error.msg);
							}
							else
								showMessageRes(R.string.network_error_carpool_update_failed);

						}
						else
						{
							Logger.logMessage("CarpoolAssignmentActivity", "removeDrivingRidingMembers(): Un-success Case");
							showMessageRes(R.string.network_error_carpool_update_failed);
						}
					}
				}
			});
		}

		/**
		 * Set to the screen on create and resume and to null on pause; callbacks test this field
		 * to decide whether they may update the UI.
		 */
		public void setActivity(Activity _activity)
		{
			this.activity = _activity;
		}
	}

}
