/*
 * Shows fundraisers under sticky date headers, either the user's own or, when the view-public flag
 * is set, the public ones, and lets the user open, share, copy, edit, delete or create them.
 * FundraiserNetworkController makes the Retrofit calls. A good list response is posted to
 * FundraiserListHandler, which flattens the date groups into ListItem rows, picks a scroll
 * position and hands the rows to FundraiserListAdapter. One shared loading flag keeps requests
 * from overlapping, and the controller reaches the screen only between onResume, which attaches it
 * and reloads, and onPause, which detaches it. Creating a fundraiser first needs an eligible team,
 * and the team list is fetched when none is cached.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Fundraiser;
import com.brirorix.instateam.model.FundraiserListResponse;
import com.brirorix.instateam.model.FundraisersByDate;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamFeatures;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FundraiserListActivity extends BaseActivity {

	/**
	 * Created on the first list result and reused after that; handleMessage later swaps its items
	 * and notifies it instead of building a new adapter.
	 */
	private FundraiserListAdapter adapter;
	private StickyListHeadersListView listView;
	/**
	 * True when showing public fundraisers. It changes the request parameter and the title, hides
	 * the add menu item and the empty-state buttons, and leaves out the trailing link row. It
	 * comes from saved state or from the launching intent.
	 */
	private boolean viewPublic;
	/**
	 * Receives list results posted by the network callback; onDestroy removes its pending
	 * messages.
	 */
	private FundraiserListHandler handler;
	/**
	 * focusedFundraiserId is the row the list scrolls back to after a reload. It is set when a row
	 * is opened or a fundraiser is created, and cleared on swipe refresh and after a delete.
	 * notificationFundraiserId comes only from a fresh launch intent and is cleared after the
	 * first list build, so its detail opens once.
	 */
	private String focusedFundraiserId, notificationFundraiserId;
	private FundraiserNetworkController requests;
	/**
	 * Built on first use by getDisplayOptions: one set for fundraiser thumbnails and one for
	 * circular team icons.
	 */
	private DisplayImageOptions fundraiserDisplayOptions, groupDisplayOptions;
	private ImageLoader imageLoader;
	/**
	 * Kept across team dialogs so that a later dialog reuses it through replaceTeams instead of
	 * creating a new adapter.
	 */
	private TeamSelectionAdapter teamAdapter;
	/**
	 * Teams offered for creating a fundraiser. They are filled from the application's joined-teams
	 * cache or by loadTeamList, which keeps only teams that are not pending.
	 */
	private ArrayList<Team> teams;
	/**
	 * Set while any controller request is in flight. Every request method returns early while it
	 * is set, so list, delete and team loads never overlap, and the menu hides add and refresh
	 * while it is true.
	 */
	private boolean loading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.logLine("FundraiserListActivity", "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fundraiser_list);
		// The handler is bound before any request can start, because list callbacks post their
		// results to it.
		handler = new FundraiserListHandler(this);
		requests = new FundraiserNetworkController();

		// On recreation the saved focus and mode are used. The notification id is read only on a
		// fresh launch, so a restored screen does not open that detail again.
		if (savedInstanceState != null) {
			focusedFundraiserId = savedInstanceState.getString("FundraiserListActivity#FOCUSED_FUNDRAISER_ID");
			viewPublic = savedInstanceState.getBoolean("FundraiserListActivity#VIEW_PUBLIC_FUNDRAISERS");
		} else {
			Intent receivedIntent = getIntent();
			if (receivedIntent != null && receivedIntent.getExtras() != null) {
				notificationFundraiserId = receivedIntent.getStringExtra("FundraiserListActivity#NOTIFICATION_FUNDRAISER_ID");
				viewPublic = receivedIntent.getBooleanExtra("FundraiserListActivity#VIEW_PUBLIC_FUNDRAISERS", false);
			}
		}

		// initActionBar reads viewPublic, so the mode must be resolved before it runs.
		initActionBar();
		bindViews();
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}

	@Override
	public void onPause() {
		Logger.logMessage("FundraiserListActivity", "onPause()");
		// Any open dialog is dismissed and the controller detached, so callbacks that arrive while
		// paused take their detached branch and show nothing.
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		getRequests().setActivity(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		Logger.logMessage("FundraiserListActivity", "onResume()");
		super.onResume();
		// The controller is attached before loading because loadFundraiserList gives up while it
		// has no activity. Reloading on every resume also shows changes made in the detail, edit
		// or donors screens.
		getRequests().setActivity(this);
		getRequests().loadFundraiserList();
	}

	private void bindViews() {
		Logger.logLine("FundraiserListActivity", "bindViews()");
		listView = (StickyListHeadersListView) findViewById(R.id.StickyListHeadersListView);

		// Declared final because the refresh listener below stops this layout's spinner.
		final GeneralSwipeRefreshLayout swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logMessage("FundraiserListActivity", "onRefresh()");
				// Clearing the focus lets the reload scroll to the first current-or-future date
				// instead of the last opened row. The spinner stops at once because the screen's
				// own progress indicator covers the load.
				focusedFundraiserId = null;
				swipeRefresh.setRefreshing(false);
				getRequests().loadFundraiserList();
			}
		});
		swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				// The refresh layout asks the wrapped sticky list whether it can still scroll up,
				// so a pull starts a refresh only when the list is at its top.
				return listView.canScrollVertically(-1);
			}
		});
		swipeRefresh.setColorSchemeResources(R.color.accent_color);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is cleared first because it can be built again. Add appears only for the user's
		// own list, and add and refresh are hidden while a request is running.
		menu.clear();
		getMenuInflater().inflate(R.menu.refresh_menu_items, menu);

		if (!viewPublic) {
			getMenuInflater().inflate(R.menu.add_menu, menu);
			menu.findItem(R.id.menu_add).setVisible(!loading);
		}
		menu.findItem(R.id.menu_refresh).setVisible(!loading);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("FundraiserListActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
			case R.id.menu_add: {
				startCreateFundraiser();
				break;
			}
			case R.id.menu_refresh: {
				getRequests().loadFundraiserList();
				break;
			}
			case android.R.id.home: {
				finish();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void startCreateFundraiser() {
		// The application's joined-teams cache is used first; if it yields nothing,
		// showTeamListForCreatingFundraiser falls back to fetching the team list.
		if (teams == null) {
			teams = ((MainApplication) getApplication()).getJoinedTeams();
		}
		showTeamListForCreatingFundraiser();
	}

	/**
	 * Fetched once from the library singleton and reused for every fundraiser thumbnail and team
	 * icon.
	 */
	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * Builds and caches one option set per kind. Fundraiser thumbnails show a loading image and a
	 * separate fallback on failure. Team icons use the group icon in every state and are drawn as
	 * circles with a light gray border. Both kinds cache in memory and on disk.
	 */
	private DisplayImageOptions getDisplayOptions(boolean fundraiser) {
		if (fundraiser) {
			if (fundraiserDisplayOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.showImageOnLoading(R.drawable.ic_load_img);
				builder.showImageForEmptyUri(R.drawable.ic_load_img);
				builder.showImageOnFail(R.drawable.ic_noimage);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				fundraiserDisplayOptions = builder.build();
			}
			return fundraiserDisplayOptions;
		} else {
			if (groupDisplayOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.showImageOnLoading(R.drawable.ic_action_group);
				builder.showImageForEmptyUri(R.drawable.ic_action_group);
				builder.showImageOnFail(R.drawable.ic_action_group);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
				groupDisplayOptions = builder.build();
			}
			return groupDisplayOptions;
		}
	}

	@Override
	public void onDestroy() {
		Logger.logLine("FundraiserListActivity", "onDestroy()");
		// Queued list results are dropped so handleMessage cannot run after the screen is gone.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage("FundraiserListActivity", "onSaveInstanceState() ");
		// Only the focus and the mode are saved; the list itself is loaded again on resume.
		outState.putString("FundraiserListActivity#FOCUSED_FUNDRAISER_ID", focusedFundraiserId);
		outState.putBoolean("FundraiserListActivity#VIEW_PUBLIC_FUNDRAISERS", viewPublic);
		super.onSaveInstanceState(outState);
	}

	private void initActionBar() {
		Logger.logMessage("FundraiserListActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (viewPublic) {
			getSupportActionBar().setTitle(R.string.fundraisers_around_you);
		}
	}

	/*
	 Open Public fundraiser list screen.
	 */
	private void openPublicFundraisers() {
		// Starts another instance of this screen in public mode; onCreate reads the flag from the
		// intent.
		Intent intent = new Intent(this, FundraiserListActivity.class);
		intent.putExtra("FundraiserListActivity#VIEW_PUBLIC_FUNDRAISERS", true);
		startActivity(intent);
	}

	public void showTeamListForCreatingFundraiser() {
		Logger.logLine("FundraiserListActivity", "showTeamListForCreatingFundraiser()");
		// Only teams whose privilege passes one of the two checks below may create a fundraiser.
		// With none, an alert explains this; with exactly one, the editor opens directly; with
		// more, a searchable picker dialog is shown. A missing or empty team list triggers
		// loadTeamList instead, which calls back here after a successful load.
		if (teams != null && !teams.isEmpty()) {
			ArrayList<Team> filteredTeams = new ArrayList<>();
			for (Team team : teams) {
				if (Person.hasPrivilege(team.privilege, 256) ||
						Person.hasPrivilege(team.privilege, 32768)) {
					filteredTeams.add(team);
				}
			}
			if (filteredTeams.isEmpty()) {
				showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
						.setMessage(R.string.no_team_found_to_create_fundraiser)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}

						}));
				return;
			} else if (filteredTeams.size() == 1) {
				// A team without payment support cannot host a fundraiser, so the user gets an
				// alert instead of the editor. Request code 1 is the one onActivityResult matches
				// to pick up the new fundraiser id.
				if (filteredTeams.get(0).paymentSupported) {
					Intent intent = new Intent(FundraiserListActivity.this, EditFundRaiserActivity.class);
					intent.putExtra("EditFundRaiserActivity#CURRENCY_SYMBOL", filteredTeams.get(0).currencySymbol);
					intent.putExtra("EditFundRaiserActivity#TEAM_ID", filteredTeams.get(0).teamId);
					intent.putExtra("EditFundRaiserActivity#TEAM_NAME", filteredTeams.get(0).name);
					intent.putExtra("EditFundRaiserActivity#OPEN_FUNDRAISER_DETAIL_AFTER_CREATION", true);
					startActivityForResult(intent, 1);
				} else {
					showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
							.setMessage(String.format(getResources().getString(R.string.your_team_x_not_support_payment_for_fundraiser), filteredTeams.get(0).name))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}

							}));
				}
				return;
			} else {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Reuses the contact-picker layout, hiding its select-all box and giving it a new
				// title.
				View view = inflater.inflate(R.layout.layout_add_email_contacts, null);
				view.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.custom_dialog_textView_title)).setText(
						getResources().getString(R.string.select_team_for_fundraiser_create));
				RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.RecyclerView_email_contact_list);
				recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));
				// The adapter outlives each dialog; replaceTeams resets it to the new list with no
				// filter applied.
				if (teamAdapter != null) {
					teamAdapter.replaceTeams(filteredTeams);
				} else {
					teamAdapter = new TeamSelectionAdapter(this, filteredTeams);
				}
				recyclerView.setAdapter(teamAdapter);

				final ImageView resetFilter = (ImageView) view.findViewById(R.id.ImageView_reset_filter);
				final EditText searchView = (EditText) view.findViewById(R.id.EditText_search);
				searchView.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// The trimmed text filters the adapter, and the reset icon shows only
						// while a filter is active.
						String filterText = s.toString().trim();
						teamAdapter.filter(filterText);
						if (TextUtils.isEmpty(filterText)) {
							resetFilter.setVisibility(View.GONE);
						} else {
							resetFilter.setVisibility(View.VISIBLE);
						}
					}
				});

				searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						// The keyboard closes on search, done or plain-enter actions. A null event
						// is checked before getKeyCode, so that call is never made on null.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_ACTION_DONE
								|| actionId == EditorInfo.IME_NULL
								|| event == null
								|| event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							UiUtils.hideKeyboardAndRestore(FundraiserListActivity.this, searchView);
							handled = true;
						}
						return handled;
					}
				});

				resetFilter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the text also fires afterTextChanged with an empty filter,
						// which again shows every team and hides the icon.
						teamAdapter.filter(null);
						resetFilter.setVisibility(View.GONE);
						searchView.setText(null);
					}
				});

				recyclerView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// Only closes the keyboard; returning false leaves the touch for the list
						// to scroll or select.
						UiUtils.hideKeyboardAndRestore(FundraiserListActivity.this, searchView);
						return false;
					}
				});

				// create alert dialog
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				// set icon
				alertDialogBuilder.setIcon(R.drawable.ic_launcher)
						.setView(view)
						.setCancelable(true)
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							// Dismisses through the shared alertDialog field, which holds this
							// dialog once it is created below.
							public void onClick(DialogInterface dialog, int id) {
								alertDialog.dismiss();
							}
						});

				// Only one dialog is kept in alertDialog, so the previous one is closed before the
				// field is replaced. That also lets onPause dismiss this picker.
				if (alertDialog != null) {
					alertDialog.dismiss();
				}

				// create alert dialog
				alertDialog = alertDialogBuilder.create();
				// show it
				alertDialog.show();

				// hide virtual keyboard
				UiUtils.hideKeyboardAndRestore(this, searchView);
				return;
			}
		} else {
			getRequests().loadTeamList();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("FundraiserListActivity", "onActivityResult() requestCode : " + requestCode + " resultCode : " + resultCode);
		// This runs before onResume, while the controller may still be detached from onPause, so
		// it is attached again here.
		getRequests().setActivity(this);
		if (!this.isFinishing()) {
			if (handler != null) {
				hideProgressIndicator();
				// Request code 1 is the create flow. The new id becomes the focus, so the reload
				// in onResume scrolls to the created fundraiser.
				if (resultCode == RESULT_OK) {
					switch (requestCode) {
						case 1: {
							if (data != null) {
								Logger.logLine("FundraiserListActivity", "REQUEST_CODE_CREATE_EVENT : RESULT_OK");
								focusedFundraiserId = data.getStringExtra("fundraiserId");
							}
							break;
						}
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates the controller when it is missing, so callers never get null.
	 */
	final FundraiserNetworkController getRequests() {
		if (requests == null) {
			requests = new FundraiserNetworkController();
		}
		return requests;
	}

	/**
	 * Makes the list, delete and team-list calls. It holds the activity given to setActivity. Each
	 * callback first handles the detached case, then updates the screen only when attached and not
	 * finishing. Every call is added to networkCalls and removed again in its callback.
	 */
	class FundraiserNetworkController {

		private Activity activity;

		private FundraiserNetworkController() {
		}

		/**
		 * Claims the loading flag first and releases it on each early return, so a failed
		 * precondition never leaves later requests blocked.
		 */
		void deleteFundraiser(String fundraiserId) {
			Logger.logLine("FundraiserListActivity", "deleteFundraiser()");
			if (!loading) {
				loading = true;

				if (activity == null) {
					loading = false;
					return;
				}

				if (!checkNetworkAvailable()) {
					loading = false;
					return;
				}

				showProgressIndicator();

				final Call<CommonResponse> call = RequestManager.getInstance().getFundraiserService(activity).deleteFundraiser(fundraiserId);
				networkCalls.add(call);
				call.enqueue(new Callback<CommonResponse>() {

					@Override
					public void onResponse(Call<CommonResponse> responseCall, Response<CommonResponse> response) {
						// Detached but not finishing: the flag is released and the call untracked,
						// with no dialogs or toasts.
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							loading = false;
							networkCalls.remove(responseCall);
						}

						if (activity != null && !activity.isFinishing()) {
							networkCalls.remove(responseCall);
							// The flag is released before the reload below; otherwise
							// loadFundraiserList would return early and the deleted row would stay
							// in the list.
							loading = false;
							Logger.logMessage("FundraiserListActivity", "deleteFundraiser(): Success Case");
							if (response != null && response.isSuccessful()) {
								CommonResponse data = response.body();
								if (data != null) {
									if (data.status == 200) {
										Logger.logMessage("FundraiserListActivity", "deleteFundraiser : success 200");
										focusedFundraiserId = null;
										ToastUtils.showToast(R.string.fundraiser_deleted, FundraiserListActivity.this, false);
										// The progress indicator stays up here; the reload shows
										// it again and handleMessage hides it after binding.
										getRequests().loadFundraiserList();
										AnalyticsEvents.logEventDetails(activity, "fundraiser_deleted", null, fundraiserId, null);

									} else {
										// A successful HTTP reply can still carry a failure status
										// in its body; the server's message is shown when one is
										// present.
										Logger.logMessage("FundraiserListActivity", "deleteFundraiser(): Success Case: error case");
										hideProgressIndicator();
										if (data.error != null) {
											Logger.logMessage("FundraiserListActivity", "code = " + data.error.code);
											Logger.logMessage("FundraiserListActivity", "msg = " + data.error.msg);
											showMessageText(data.error.msg);
										}
									}
								} else {
									hideProgressIndicator();
								}
							} else {
								hideProgressIndicator();
								if (response != null) {
									Logger.logMessage("FundraiserListActivity", "deleteFundraiser(): Un-success Case: " + response.message());
									// A non-success HTTP reply may carry a CommonResponse error
									// body; its message is shown in place of the generic
									// delete-failed text.
									CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
									if (errorResponse != null && errorResponse.error != null) {
										Logger.logMessage("FundraiserListActivity", "code = " + errorResponse.error.code);
										Logger.logMessage("FundraiserListActivity", "msg = " + errorResponse.error.msg);
										showMessageText(errorResponse.error.msg);
									} else {
										showMessageRes(R.string.network_error_fundraiser_delete_failed);
									}
								} else {
									Logger.logMessage("FundraiserListActivity", "deleteFundraiser(): Un-success Case");
									showMessageRes(R.string.network_error_fundraiser_delete_failed);
								}
							}
						}
					}

					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t) {
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							loading = false;
							networkCalls.remove(call);
						}

						if (activity != null && !activity.isFinishing()) {
							networkCalls.remove(call);
							loading = false;
							hideProgressIndicator();
							Logger.logMessage("FundraiserListActivity", "deleteFundraiser(): ERROR Case");
							// A canceled call produces no alert; only real failures are reported
							// to the user.
							if (!call.isCanceled()) {
								showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
										.setMessage(R.string.network_error_fundraiser_delete_failed)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}

										}));
							}
						}
					}
				});
			}
		}

		/**
		 * Unlike the other two requests, it checks the flag before claiming it. A missing activity
		 * also hides the indicator. When checkNetworkAvailable fails, it has already released the
		 * flag and shown an alert, so returning is enough.
		 */
		void loadFundraiserList() {
			Logger.logLine("FundraiserListActivity", "loadFundraiserList()");
			if (loading) {
				return;
			}
			loading = true;
			if (activity == null) {
				hideProgressIndicator();
				loading = false;
				return;
			}

			if (!checkNetworkAvailable()) {
				return;
			}

			showProgressIndicator();

			final Call<FundraiserListResponse> call = RequestManager.getInstance().getFundraiserService(activity)
					.getFundraisers(viewPublic ? "true" : "");
			networkCalls.add(call);
			call.enqueue(new Callback<FundraiserListResponse>() {

				@Override
				public void onResponse(Call<FundraiserListResponse> responseCall, Response<FundraiserListResponse> response) {
					// Same detached-path handling as in deleteFundraiser: the flag is released and
					// the call untracked, with no UI changes.
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						loading = false;
						networkCalls.remove(responseCall);
					}

					if (activity != null && !activity.isFinishing()) {
						networkCalls.remove(responseCall);
						loading = false;
						Logger.logMessage("FundraiserListActivity", "loadFundraiserList(): Success Case");
						if (response != null && response.isSuccessful()) {
							FundraiserListResponse data = response.body();
							if (data != null) {
								if (data.status == 200) {
									Logger.logMessage("FundraiserListActivity", "loadFundraiserList : success 200");
									// The date groups go to the handler as message 0.
									// handleMessage treats a null list as empty and hides the
									// progress indicator after binding.
									handler.sendMessage(handler.obtainMessage(0,
											data.fundraisersByDate));
								} else {
									Logger.logMessage("FundraiserListActivity", "loadFundraiserList(): Success Case: error case");
									if (data.error != null) {
										Logger.logMessage("FundraiserListActivity", "code = " + data.error.code);
										Logger.logMessage("FundraiserListActivity", "msg = " + data.error.msg);
										showMessageText(data.error.msg);
									}
									hideProgressIndicator();
								}
							} else {
								hideProgressIndicator();
							}
						} else {
							hideProgressIndicator();
							if (response != null) {
								Logger.logMessage("FundraiserListActivity", "loadFundraiserList(): Un-success Case: " + response.message());
								// A failed HTTP reply may carry a CommonResponse error body; its
								// message is shown in place of the generic network error.
								CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
								if (errorResponse != null && errorResponse.error != null) {
									Logger.logMessage("FundraiserListActivity", "code = " + errorResponse.error.code);
									Logger.logMessage("FundraiserListActivity", "msg = " + errorResponse.error.msg);
									showMessageText(errorResponse.error.msg);
								} else {
									showMessageRes(R.string.network_error);
								}
							} else {
								Logger.logMessage("FundraiserListActivity", "loadFundraiserList(): Un-success Case");
								showMessageRes(R.string.network_error);
							}
						}
					}
				}

				@Override
				public void onFailure(Call<FundraiserListResponse> call, Throwable t) {
					if (activity == null && !isFinishing()) {
						hideProgressIndicator();
						loading = false;
						networkCalls.remove(call);
					}

					// Attached path: the call is untracked and the flag released before an alert
					// is shown for any failure that was not a cancel.
					if (activity != null && !isFinishing()) {
						networkCalls.remove(call);
						loading = false;
						hideProgressIndicator();
						Logger.logMessage("FundraiserListActivity", "loadFundraiserList(): ERROR Case");
						if (!call.isCanceled()) {
							showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
									.setMessage(R.string.network_error)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}

									}));
						}
					}
				}
			});
		}

		/**
		 * Returns false when detached or offline. The offline case also hides progress, releases
		 * the loading flag and shows an alert, so callers only need to return.
		 */
		private boolean checkNetworkAvailable() {
			if (activity == null) {
				return false;
			}
			// check network
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("FundraiserListActivity", "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				loading = false;
				showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title)
						.setMessage(R.string.network_not_available_msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}));
				return false;
			}
			return true;
		}

		/**
		 * Called with this activity from onResume and onActivityResult, and with null from
		 * onPause; the callbacks branch on this value.
		 */
		void setActivity(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Loads all teams to refresh the caches and then reopen team selection. No progress
		 * indicator is shown here, but each outcome hides it.
		 */
		void loadTeamList() {
			Logger.logLine("FundraiserListActivity", "loadTeamList()");
			if (!loading) {
				loading = true;

				if (activity == null) {
					loading = false;
					return;
				}

				if (!checkNetworkAvailable()) {
					loading = false;
					return;
				}

				final Call<TeamListResponse> call = RequestManager.getInstance().getTeamListService(activity).getTeamList();
				networkCalls.add(call);
				call.enqueue(new Callback<TeamListResponse>() {

					@Override
					public void onResponse(Call<TeamListResponse> responseCall, Response<TeamListResponse> response) {

						// Detached path: the response is still stored in the application, in the
						// teams field and in the preference store, but no dialog opens. The next
						// add tap then finds cached teams.
						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							loading = false;
							Logger.logMessage("FundraiserListActivity", "loadTeamList()(): Success Case: screen paused.");
							TeamListResponse teamListResponse = response.body();
							if (teamListResponse != null && teamListResponse.status == 200) {
								Logger.logMessage("FundraiserListActivity", "screen paused: Team list loaded");
								((MainApplication) getApplication()).setTeams(teamListResponse.teams);
								// keep team features separately in preference for later use
								ArrayList<TeamFeatures> featuresList = new ArrayList<>();
								ArrayList<Team> activeTeams = new ArrayList<>();
								if (teamListResponse.teams != null) {
									for (Team team : teamListResponse.teams) {
										TeamFeatures teamFeature = new TeamFeatures();
										teamFeature.teamId = team.teamId;
										teamFeature.features = new HashMap<>(team.features);
										featuresList.add(teamFeature);
										if (!team.pending) {
											activeTeams.add(team);
										}
									}
								}
								teams = activeTeams;
								// save the team features list in store
								Gson gson = new Gson();
								// The anonymous TypeToken subclass keeps the generic list type at
								// runtime, so Gson serializes the elements as TeamFeatures.
								Type type = new TypeToken<ArrayList<TeamFeatures>>() {
								}.getType();
								String teamFeaturesJson = gson.toJson(featuresList, type);
								PreferenceStore.setTeamFeatures(teamFeaturesJson);

								if (teamListResponse.userFeatures != null) {
									Type userFeaturesType = new TypeToken<HashMap<String, Boolean>>() {
									}.getType();
									String userFeaturesJson = new Gson().toJson(teamListResponse.userFeatures, userFeaturesType);
									PreferenceStore.setUserFeatures(userFeaturesJson);
								}

								// Each ad switch is read by its key from adSettings and stored as
								// a separate preference.
								if (teamListResponse.adSettings != null) {
									// set ad display on/off preferences
									PreferenceStore.setSponsorListingsDisplayOn(teamListResponse.adSettings.get("sponsor"));
									PreferenceStore.setFullScreenAdsDisplayOn(teamListResponse.adSettings.get("interstitial"));
									PreferenceStore.setBannerAdsDisplayOn(teamListResponse.adSettings.get("banner"));
									PreferenceStore.setEmailAdsDisplayOn(teamListResponse.adSettings.get("email"));
								}
							}
							removeNetworkCall(responseCall);
						}

						if (activity != null && !isFinishing()) {
							loading = false;
							Logger.logMessage("FundraiserListActivity", "loadTeamList(): Success Case");
							removeNetworkCall(responseCall);
							if (response != null && response.isSuccessful()) {
								TeamListResponse data = response.body();
								if (data != null) {
									if (data.status == 200) {
										Logger.logMessage("FundraiserListActivity", "Team list loaded");
										hideProgressIndicator();
										((MainApplication) getApplication()).setTeams(data.teams);
										// keep team features separately for later use
										ArrayList<TeamFeatures> featuresList = new ArrayList<>();
										// Repeats the detached-path caching, so both branches
										// leave the application, the teams field and the
										// preferences in the same state.
										ArrayList<Team> activeTeams = new ArrayList<>();
										if (data.teams != null) {
											for (Team team : data.teams) {
												TeamFeatures teamFeature = new TeamFeatures();
												teamFeature.teamId = team.teamId;
												teamFeature.features = new HashMap<>(team.features);
												featuresList.add(teamFeature);
												if (!team.pending) {
													activeTeams.add(team);
												}
											}
										}
										teams = activeTeams;
										// save the team features list in store
										Gson gson = new Gson();
										Type type = new TypeToken<ArrayList<TeamFeatures>>() {
										}.getType();
										String teamFeaturesJson = gson.toJson(featuresList, type);
										PreferenceStore.setTeamFeatures(teamFeaturesJson);

										if (data.userFeatures != null) {
											Type userFeaturesType = new TypeToken<HashMap<String, Boolean>>() {
											}.getType();
											String userFeaturesJson = new Gson().toJson(data.userFeatures, userFeaturesType);
											PreferenceStore.setUserFeatures(userFeaturesJson);
										}

										if (data.adSettings != null) {
											// set ad display on/off preferences
											PreferenceStore.setSponsorListingsDisplayOn(data.adSettings.get("sponsor"));
											PreferenceStore.setFullScreenAdsDisplayOn(data.adSettings.get("interstitial"));
											PreferenceStore.setBannerAdsDisplayOn(data.adSettings.get("banner"));
											PreferenceStore.setEmailAdsDisplayOn(data.adSettings.get("email"));
										}

										// With active teams, this reenters
										// showTeamListForCreatingFundraiser, which now finds the
										// teams field filled instead of loading again; with none,
										// an alert is shown. The flag was released above, so
										// nothing blocks the picker flow.
										if (teams != null && !teams.isEmpty()) {
											showTeamListForCreatingFundraiser();
										} else {
											showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
													.setMessage(R.string.no_team_found_to_create_fundraiser)
													.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int id) {
															dialog.dismiss();
														}

													}));
										}
									} else {
										Logger.logMessage("FundraiserListActivity", "loadTeamList(): Success Case: error case");
										if (data.error != null) {
											Logger.logMessage("FundraiserListActivity", "code = " + data.error.code);
											Logger.logMessage("FundraiserListActivity", "msg = " + data.error.msg);
											showMessageText(data.error.msg);
										}
										hideProgressIndicator();
									}
								} else {
									hideProgressIndicator();
								}
							} else {
								hideProgressIndicator();
								if (response != null) {
									Logger.logMessage("FundraiserListActivity", "loadTeamList(): Un-success Case: " + response.message());
									CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
									if (errorResponse != null && errorResponse.error != null) {
										Logger.logMessage("FundraiserListActivity", "code = " + errorResponse.error.code);
										Logger.logMessage("FundraiserListActivity", "msg = " + errorResponse.error.msg);
										showMessageText(errorResponse.error.msg);
									} else {
										showMessageRes(R.string.network_error);
									}
								} else {
									Logger.logMessage("FundraiserListActivity", "loadTeamList(): Un-success Case");
									showMessageRes(R.string.network_error);
								}
							}
						}
					}

					@Override
					public void onFailure(Call<TeamListResponse> call, Throwable t) {

						if (activity == null && !isFinishing()) {
							hideProgressIndicator();
							loading = false;
							networkCalls.remove(call);
						}

						if (activity != null && !activity.isFinishing()) {
							networkCalls.remove(call);
							loading = false;
							hideProgressIndicator();
							Logger.logMessage("FundraiserListActivity", "loadTeamList(): ERROR Case");
							if (!call.isCanceled()) {
								showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name)
										.setMessage(R.string.network_error)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
											}

										}));
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Adapts the flat ListItem list for the sticky-header list. Fundraiser rows are type 1 and the
	 * trailing link item is type 2. getHeaderId groups rows by dateIndex, so each date group
	 * shares one header and the link item gets its own section.
	 */
	class FundraiserListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private ArrayList<ListItem> items;
		private LayoutInflater inflater;

		FundraiserListAdapter(ArrayList<ListItem> items) {
			this.items = items;
			inflater = LayoutInflater.from(FundraiserListActivity.this);
		}

		/**
		 * Only swaps the reference; the caller must call notifyDataSetChanged afterwards.
		 */
		public void setItems(ArrayList<ListItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Maps an item to its view kind: the link item to 2, a fundraiser row to 1, and anything
		 * else to 0, which getView rejects with an exception.
		 */
		@Override
		public int getItemViewType(int position) {
			if (position >= items.size()) {
				return 0;
			}

			ListItem item = items.get(position);
			if (item.isHeader) {
				return 2;
			} else if (item.fundraiser != null) {
				return 1;
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);
			View view;
			final Resources resources = getResources();

			if (type == 1) {
				FundraiserViewHolder holder;

				// A ViewHolder keeps references to children views to avoid
				// unnecessary calls to findViewById() on each row.
				if (convertView != null && convertView.getTag() instanceof FundraiserViewHolder) {
					view = convertView;
					holder = (FundraiserViewHolder) view.getTag();
				} else {
					view = inflater.inflate(R.layout.row_for_fundraiser_list, parent, false);
					holder = new FundraiserViewHolder(view);
					view.setTag(holder);
				}

				final Fundraiser fundraiser = items.get(position).fundraiser;

				if (fundraiser != null) {

					// Set the data.
					holder.titleText.setText(fundraiser.title);
					// Without payment info, the currency, raised and goal texts are left blank
					// instead of failing.
					holder.currencyText.setText(fundraiser.paymentInfo != null ? fundraiser.paymentInfo.currencySymbol : null);
					holder.raisedText.setText(fundraiser.paymentInfo != null ? UiUtils.formatMoney(fundraiser.paymentInfo.amountRaised) : null);
					holder.goalText.setText(fundraiser.paymentInfo != null ? (fundraiser.paymentInfo.currencySymbol + " " +
							UiUtils.formatMoney(fundraiser.paymentInfo.amount)) : null);
					holder.daysLeftText.setText(fundraiser.daysLeft);
					// Appending an empty string turns the count into text, because setText with an
					// int argument would look it up as a string resource id.
					holder.donorsText.setText(fundraiser.supportersCount + "");
					holder.donationStatusText.setText(fundraiser.isDonated() ? R.string.you_have_donated : R.string.you_have_not_donated);
					holder.donationStatusText.setTextColor(getResources().getColor(
							fundraiser.isDonated() ? R.color.green_darker : R.color.gray_medium));
					holder.donationStatusText.setCompoundDrawablesWithIntrinsicBounds(
							fundraiser.isDonated() ? R.drawable.ic_radio_checked : 0, 0, 0, 0);
					holder.donationStatusText.setCompoundDrawablePadding(12);

					// The admin badge here, and the edit and delete entries in the overflow menu,
					// appear for admins or when the privilege passes the same check.
					if (fundraiser.admin || Person.hasPrivilege(fundraiser.privilege, 8192)) {
						holder.adminBadge.setVisibility(View.VISIBLE);
					} else {
						holder.adminBadge.setVisibility(View.GONE);
					}

					if (!fundraiser.isDonated()) {
						holder.donateButton.setVisibility(View.VISIBLE);
						// Donate just performs the row click, which opens the detail screen.
						holder.donateButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								holder.itemView.performClick();
							}
						});
					} else {
						holder.donateButton.setVisibility(View.GONE);
					}

					holder.donorsContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(FundraiserListActivity.this, DonorsActivity.class);
							intent.putExtra("DonorsActivity#FUNDRAISER_ID", fundraiser.fundraiserId);
							intent.putExtra("DonorsActivity#CURRENCY_SYMBOL", fundraiser.paymentInfo != null ? fundraiser.paymentInfo.currencySymbol : "");
							intent.putExtra("DonorsActivity#PRIVILEGE", fundraiser.privilege);
							startActivity(intent);
						}
					});

					// progress bar
					double fundraisingPercent = fundraiser.paymentInfo != null
							? fundraiser.paymentInfo.amountRaised / fundraiser.paymentInfo.amount * 100 : 0;
					if (fundraisingPercent > 0) {
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.progressBar.setProgress((int) (fundraisingPercent < 5 ? 5 : fundraisingPercent));
						holder.goalStatusText.setVisibility(View.VISIBLE);
						holder.goalStatusText.setText(fundraisingPercent >= 100 ? getResources().getString(R.string.goal_reached) :
								((fundraisingPercent < 1 ? UiUtils.formatMoney(fundraisingPercent) : (int) fundraisingPercent) + "%"));
					} else {
						holder.progressBar.setVisibility(View.GONE);
						holder.goalStatusText.setVisibility(View.GONE);
					}

					// Set click listener on overflow menu.
					holder.overflowButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FundraiserListActivity.this);
							// The entries depend on the fundraiser: share and copy need a public
							// URL keyword, and edit and delete need admin rights. Because
							// positions shift, the click handler matches the chosen text instead
							// of its index.
							ArrayList<String> optionsList = new ArrayList<>();
							optionsList.add(resources.getString(R.string.event_detail));
							if (!TextUtils.isEmpty(fundraiser.publicUrlKeyword)) {
								optionsList.add(resources.getString(R.string.share_fundraiser_url));
								optionsList.add(resources.getString(R.string.copy_public_url));
							}
							optionsList.add(resources.getString(R.string.view_supporters));
							if (fundraiser.admin || Person.hasPrivilege(fundraiser.privilege, 8192)) {
								optionsList.add(resources.getString(R.string.edit_fundraiser));
								optionsList.add(resources.getString(R.string.delete_fundraiser));
							}
							final String[] options = optionsList.toArray(new String[optionsList.size()]);
							// set dialog options
							dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (resources.getString(R.string.event_detail).equals(options[which])) {
										openDetail(fundraiser);
									} else if (resources.getString(R.string.share_fundraiser_url).equals(options[which])) {
										Intent sendIntent = new Intent();
										sendIntent.setAction(Intent.ACTION_SEND);
										// The public link is the URL prefix resource followed by
										// the keyword; the copy entry builds the same text.
										sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.fundraiser_url_part) + fundraiser.publicUrlKeyword);
										sendIntent.setType("text/plain");
										startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_fundraiser_url)));
									} else if (resources.getString(R.string.copy_public_url).equals(options[which])) {
										ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
										ClipData clip = ClipData.newPlainText(getString(R.string.copied_text), getResources().getString(R.string.fundraiser_url_part) + fundraiser.publicUrlKeyword);
										clipboard.setPrimaryClip(clip);

										ToastUtils.showToast(R.string.url_copied, FundraiserListActivity.this, false);
									} else if (resources.getString(R.string.view_supporters).equals(options[which])) {
										Intent intent = new Intent(FundraiserListActivity.this, DonorsActivity.class);
										intent.putExtra("DonorsActivity#FUNDRAISER_ID", fundraiser.fundraiserId);
										intent.putExtra("DonorsActivity#CURRENCY_SYMBOL", fundraiser.paymentInfo != null ? fundraiser.paymentInfo.currencySymbol : "");
										intent.putExtra("DonorsActivity#PRIVILEGE", fundraiser.privilege);
										startActivity(intent);
									} else if (resources.getString(R.string.delete_fundraiser).equals(options[which])) {
										// Deletion asks for confirmation before calling the
										// controller, which does nothing while another request is
										// running.
										showAlertDialog(createAlertDialogBuilder().setTitle(getResources().getString(R.string.delete_fundraiser) + "?")
												.setMessage(R.string.want_to_delete_fundraiser)
												.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.dismiss();
														getRequests().deleteFundraiser(fundraiser.fundraiserId);
													}
												}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.dismiss();
													}
												}));
									} else if (resources.getString(R.string.edit_fundraiser).equals(options[which])) {
										Intent intent = new Intent(FundraiserListActivity.this, EditFundRaiserActivity.class);
										intent.putExtra("EditFundRaiserActivity#FUNDRAISER_ID", fundraiser.fundraiserId);
										intent.putExtra("EditFundRaiserActivity#CURRENCY_SYMBOL", fundraiser.paymentInfo != null ? fundraiser.paymentInfo.currencySymbol : "");
										intent.putExtra("EditFundRaiserActivity#TEAM_ID", fundraiser.teamId);
										intent.putExtra("EditFundRaiserActivity#TEAM_NAME", fundraiser.teamName);
										startActivity(intent);
									}
								}
							});

							// Replacing the shared alertDialog lets onPause dismiss this menu as
							// well.
							if (alertDialog != null) {
								alertDialog.dismiss();
							}

							// create alert dialog
							alertDialog = dialogBuilder.create();

							alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
										return true; // pretend we've processed it
									} else {
										return false; // pass on to be processed as normal
									}
								}
							});
							alertDialog.setCanceledOnTouchOutside(true);

							// show dialog
							alertDialog.show();
						}
					});

					// ImageViewAware wraps the thumbnail view so the loader targets it; the same
					// wrapper is given to ImageFailListener.
					com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.thumbnailImage, false);
					getImageLoader().displayImage(fundraiser.thumbnail, imageAware, getDisplayOptions(true), new ImageFailListener(FundraiserListActivity.this, imageAware));

					holder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openDetail(fundraiser);
						}
					});

					// A long press opens the same overflow menu as the button.
					holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							holder.overflowButton.performClick();
							return true;
						}
					});
					// Past fundraisers are dimmed. Alpha is set on every bind, so a recycled view
					// does not keep a dimmed value.
					holder.itemView.setAlpha(fundraiser.past ? 0.4f : 1f);
				}
			} else if (type == 2) {
				// footer row stays empty; its section header carries the public fundraisers link
				if (convertView != null && convertView.getTag() instanceof EmptyViewHolder) {
					view = convertView;
				} else {
					// A bare view is enough here; the EmptyViewHolder tag lets getView recognise
					// it when it is recycled.
					view = new View(FundraiserListActivity.this);
					view.setTag(new EmptyViewHolder(view));
				}
			} else {
				// Type 0 means an item with neither a fundraiser nor the link flag; such an item
				// raises an error naming the type.
				throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + type);
			}

			return view;
		}

		/**
		 * Headers are recycled like rows, so each branch resets the typeface, gravity and colour
		 * it uses. The link item gets a bordered, centred link that opens public fundraisers. A
		 * date header gets its label and day, month and year parts, coloured blue for far dates,
		 * green for near ones and gray otherwise.
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// section header view
			SectionHeaderViewHolder holder;
			View view;
			if (convertView != null && convertView.getTag() instanceof SectionHeaderViewHolder) {
				view = convertView;
				holder = (SectionHeaderViewHolder) view.getTag();
			} else {
				view = inflater.inflate(R.layout.list_section_header, parent, false);
				holder = new SectionHeaderViewHolder(view);
				view.setTag(holder);
			}

			Resources resources = getResources();
			if (items.get(position).isHeader) {
				holder.itemView.setBackground(resources.getDrawable(R.drawable.layer_list_rect_borders_light_gray));
				holder.dateContainer.setVisibility(View.GONE);
				holder.titleText.setText(resources.getString(R.string.view_fundraisers_around_you) + " >>");
				holder.titleText.setTextColor(getResources().getColor(R.color.accent_color));
				holder.titleText.setTypeface(Typeface.DEFAULT);
				holder.titleText.setGravity(Gravity.CENTER);
				holder.titleText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openPublicFundraisers();
					}
				});
			} else {
				// Removes the link listener that a recycled link header may still hold.
				holder.titleText.setOnClickListener(null);
				holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
				holder.titleText.setGravity(Gravity.CENTER_VERTICAL);
				DateSectionInfo eventDate = items.get(position).dateLabel;
				if (eventDate != null) {
					holder.titleText.setText(eventDate.label);
					holder.datePart.setText(eventDate.day);
					holder.monthPart.setText(eventDate.month);
					holder.yearPart.setText(eventDate.year);
					holder.titleText.setTextColor(getResources().getColor(R.color.white));
					holder.dateContainer.setVisibility(View.VISIBLE);
					if (eventDate.isFarDate) {
						holder.itemView.setBackgroundColor(resources.getColor(R.color.light_blue));
						holder.dateContainer.setBackgroundColor(resources.getColor(R.color.blue_flat));
					} else if (eventDate.isNearDate) {
						holder.itemView.setBackgroundColor(resources.getColor(R.color.green));
						holder.dateContainer.setBackgroundColor(resources.getColor(R.color.green_darker));
					} else {
						holder.itemView.setBackgroundColor(resources.getColor(R.color.gray_dark));
						holder.dateContainer.setBackgroundColor(resources.getColor(R.color.darker_gray));
					}
				}
			}
			// The plus icon is hidden for every header kind on this screen.
			holder.plusIcon.setVisibility(View.GONE);
			return view;
		}

		/**
		 * Records the id as the focus before opening, so the reload in onResume scrolls back to
		 * this row.
		 */
		final void openDetail(Fundraiser fundraiser) {
			focusedFundraiserId = fundraiser.fundraiserId;
			// open the fundraiser detail
			Intent intent = new Intent(FundraiserListActivity.this, FundraiserDetailActivity.class);
			intent.putExtra("FundraiserDetailActivity#FUNDRAISER_ID", fundraiser.fundraiserId);
			startActivity(intent);
		}

		/**
		 * The header id is the group's dateIndex; rows with equal ids share one sticky header.
		 */
		@Override
		public long getHeaderId(int position) {
			if (items == null) {
				return 0;
			}
			return items.get(position).dateIndex;
		}

		/**
		 * Holds only the view. It exists as a tag so recycled link rows can be told apart from
		 * fundraiser rows.
		 */
		private class EmptyViewHolder {
			View view;

			EmptyViewHolder(View view) {
				this.view = view;
				view.setVisibility(View.VISIBLE);
			}
		}

		private class FundraiserViewHolder {

			View itemView;
			ImageView thumbnailImage, overflowButton, adminBadge;
			TextView titleText, currencyText, raisedText, daysLeftText, goalText,
					donorsText, donationStatusText, goalStatusText, donateButton;
			LinearLayout donorsContainer;
			ProgressBar progressBar;

			FundraiserViewHolder(View view) {
				this.itemView = view;
				thumbnailImage = (ImageView) view.findViewById(R.id.ImageView_fundraiser);
				overflowButton = (ImageView) view.findViewById(R.id.ImageView_list_overflow);
				adminBadge = (ImageView) view.findViewById(R.id.ImageView_admin_badge);
				progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar);
				titleText = (TextView) view.findViewById(R.id.TextView_event_name);
				currencyText = (TextView) view.findViewById(R.id.TextView_currency_symbol);
				raisedText = (TextView) view.findViewById(R.id.TextView_raised_amount);
				daysLeftText = (TextView) view.findViewById(R.id.TextView_days_left);
				goalText = (TextView) view.findViewById(R.id.TextView_goal_amount);
				donorsText = (TextView) view.findViewById(R.id.TextView_total_donors);
				donationStatusText = (TextView) view.findViewById(R.id.TextView_donation_status);
				goalStatusText = (TextView) view.findViewById(R.id.TextView_goal_status);
				donateButton = (TextView) view.findViewById(R.id.TextView_donate_action);
				donorsContainer = (LinearLayout) view.findViewById(R.id.LinearLayout_donors_container);
			}
		}

		private class SectionHeaderViewHolder {

			View itemView;
			TextView titleText, datePart, monthPart, yearPart;
			ImageView plusIcon;
			RelativeLayout dateContainer;

			SectionHeaderViewHolder(View view) {
				this.itemView = view;
				titleText = (TextView) view.findViewById(R.id.TextView_title);
				plusIcon = (ImageView) view.findViewById(R.id.ImageView_plus);
				datePart = (TextView) view.findViewById(R.id.TextView_date_part);
				monthPart = (TextView) view.findViewById(R.id.TextView_month_part);
				yearPart = (TextView) view.findViewById(R.id.TextView_year_part);
				dateContainer = (RelativeLayout) view.findViewById(R.id.RelativeLayout_date_container);
			}
		}
	}

	/**
	 * One entry in the flat list: either a fundraiser row with its date info, or the trailing link
	 * item. dateIndex is the position of its date group and becomes the header id.
	 */
	class ListItem {

		int dateIndex;
		Fundraiser fundraiser;
		DateSectionInfo dateLabel;
		boolean isHeader;

		ListItem(int dateIndex, Fundraiser fundraiser, DateSectionInfo eventDate) {
			this.dateIndex = dateIndex;
			this.fundraiser = fundraiser;
			dateLabel = eventDate;
		}

		ListItem(int dateIndex, boolean isHeader) {
			this.dateIndex = dateIndex;
			this.isHeader = isHeader;
		}
	}

	/**
	 * Text and colour flags for a date header, built in handleMessage from a fundraiser's end
	 * date; isFarDate and isNearDate pick the header colours.
	 */
	class DateSectionInfo {

		String day, month, year, label;
		boolean isFarDate, isNearDate;

		public DateSectionInfo(String day, String month, String year, String label, boolean pastDate, boolean isFarDate, boolean isNearDate) {
			this.day = day;
			this.month = month;
			this.year = year;
			this.label = label;
			this.isFarDate = isFarDate;
			this.isNearDate = isNearDate;
		}
	}

	/**
	 * Shows teams in the picker dialog and filters them by name. It copies the given list, so
	 * later changes to the caller's list do not affect it; filteredTeams is what the rows display.
	 */
	private class TeamSelectionAdapter extends RecyclerView.Adapter<TeamSelectionViewHolder> {

		LayoutInflater inflater;
		private ArrayList<Team> teams, filteredTeams;
		private Activity activity;

		TeamSelectionAdapter(Activity activity, ArrayList<Team> teams) {
			this.teams = new ArrayList<>(teams);
			filteredTeams = new ArrayList<>();
			this.activity = activity;
			inflater = LayoutInflater.from(activity);
			filter(null);
		}

		/**
		 * Starts over with the new teams and no filter, then refreshes the rows.
		 */
		void replaceTeams(ArrayList<Team> teams) {
			this.teams = new ArrayList<>(teams);
			filteredTeams = new ArrayList<>();
			filter(null);
			notifyDataSetChanged();
		}

		@Override
		public TeamSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View rowView = inflater.inflate(R.layout.row_for_team_list_selection, parent, false);
			return new TeamSelectionViewHolder(rowView);
		}

		@Override
		public void onBindViewHolder(TeamSelectionViewHolder holder, int position) {
			final Team team = filteredTeams.get(position);
			if (team != null) {
				holder.nameText.setText(team.name);
				holder.rowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Teams without payment support only show a toast; the others open the
						// editor with request code 1, as the single-team path does.
						if (team.paymentSupported) {
							Intent intent = new Intent(FundraiserListActivity.this, EditFundRaiserActivity.class);
							intent.putExtra("EditFundRaiserActivity#CURRENCY_SYMBOL", team.currencySymbol);
							intent.putExtra("EditFundRaiserActivity#TEAM_ID", team.teamId);
							intent.putExtra("EditFundRaiserActivity#TEAM_NAME", team.name);
							intent.putExtra("EditFundRaiserActivity#OPEN_FUNDRAISER_DETAIL_AFTER_CREATION", true);
							startActivityForResult(intent, 1);
						} else {
							ToastUtils.showToast(R.string.selected_team_not_support_payment_feature, activity, false);
						}
					}
				});

				com.nostra13.universalimageloader.core.imageaware.ImageViewAware thumbnailAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.thumbnailView, false);
				// Team icons load with the circular option set and no failure listener, so its
				// group-icon fallback covers errors.
				getImageLoader().displayImage(team.thumbnail, thumbnailAware, getDisplayOptions(false));
			}
		}

		@Override
		public int getItemCount() {
			return filteredTeams == null ? 0 : filteredTeams.size();
		}

		/**
		 * Null or empty text shows every team. Otherwise a team matches when any suffix that
		 * UiUtils.buildSuffixes builds from its space-separated words starts with the text,
		 * compared in upper case under the default locale. The break adds a team only once. Teams
		 * without a name never match.
		 */
		public void filter(String filterText) {
			ArrayList<Team> filteredList = new ArrayList<>();
			if (teams == null) {
				filteredTeams = filteredList;
				notifyDataSetChanged();
				return;
			} else if (TextUtils.isEmpty(filterText)) {
				for (Team team : teams) {
					filteredList.add(team);
				}
				filteredTeams = filteredList;
				notifyDataSetChanged();
				return;
			}
			for (Team team : teams) {
				if (team != null && !TextUtils.isEmpty(team.name)) {
					ArrayList<String> suffixes = UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(team.name.split(" "))));
					for (String suffix : suffixes) {
						if (suffix.toUpperCase(Locale.getDefault()).startsWith(filterText.toUpperCase(Locale.getDefault()))) {
							filteredList.add(team);
							break;
						}
					}
				}
			}
			filteredTeams = filteredList;
			notifyDataSetChanged();
		}
	}

	private class TeamSelectionViewHolder extends RecyclerView.ViewHolder {

		TextView nameText;
		ImageView thumbnailView;
		RelativeLayout rowLayout;

		/**
		 * Hides the row's image progress and selection checkbox, because this picker selects a
		 * team with a single tap.
		 */
		TeamSelectionViewHolder(View view) {
			super(view);
			nameText = (TextView) view.findViewById(R.id.TextView_admin_team_name);
			thumbnailView = (ImageView) view.findViewById(R.id.imageView_team_thumnail);
			view.findViewById(R.id.ProgressBar_image_load).setVisibility(View.GONE);
			view.findViewById(R.id.CheckBox_select_admin_team).setVisibility(View.GONE);
			rowLayout = (RelativeLayout) view.findViewById(R.id.RelativeLayout_admin_team_name);
		}
	}

	/**
	 * Created in onCreate, so its messages run on the thread that created it. It holds the
	 * activity weakly and skips messages once that reference is cleared or the activity is
	 * finishing.
	 */
	private class FundraiserListHandler extends Handler {

		private WeakReference<Activity> activityRef;

		public FundraiserListHandler(Activity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine("FundraiserListActivity", "CustomHandler: handleMessage()");
			if (msg != null) {
				if (activityRef.get() == null || isFinishing()) {
					Logger.logLine("FundraiserListActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
					return;
				}

				final Resources resources = getResources();

				if (msg.what == 0) {
					Logger.logLine("FundraiserListActivity", "CustomHandler: handleMessage(): UPDATE_SCHEDULE_LIST");
					// Message 0 carries the date groups from loadFundraiserList.
					ArrayList<FundraisersByDate> fundraisersByDate = (ArrayList<FundraisersByDate>) msg.obj;

					if (fundraisersByDate == null) {
						fundraisersByDate = new ArrayList<FundraisersByDate>();
					}

					// position is the row to scroll to. The first group dated today or later sets
					// it, a focused fundraiser row overrides it, and with neither it falls back to
					// the last item. For groups past, past, today with two rows each, position
					// becomes 4; if the focused row is the second of the first group, it becomes
					// 1.
					boolean focusedDateFound = false, todayFound = false;
					Fundraiser notificationFundraiser = null;
					int position = 0, index = 0;

					ArrayList<ListItem> list = new ArrayList<>();
					if (!fundraisersByDate.isEmpty()) {

						for (FundraisersByDate fundraisersByDateEntry : fundraisersByDate) {
							// date check
							if (fundraisersByDateEntry != null && !TextUtils.isEmpty(fundraisersByDateEntry.date)) {
								// find todays date from calendar
								if (!focusedDateFound && !todayFound) {
									Calendar now = Calendar.getInstance();
									now.set(Calendar.HOUR_OF_DAY, 0);
									now.set(Calendar.MINUTE, 0);
									now.set(Calendar.SECOND, 0);
									now.set(Calendar.MILLISECOND, 0);

									// Month and day are not zero-padded, so this string depends on
									// compareDates parsing it with the yyyy-MM-dd pattern.
									String todaysDate = (now.get(Calendar.YEAR)) + "-" + (now.get(Calendar.MONTH) + 1)
											+ "-" + now.get(Calendar.DATE);

									// Starts at -1, so a parse failure is treated like a past date
									// and does not set the position.
									byte dateCompareResult = -1;
									try {
										dateCompareResult = DateHelper.compareDates(fundraisersByDateEntry.date, todaysDate, "yyyy-MM-dd", activityRef.get());
									} catch (ParseException e) {
										e.printStackTrace();
									}
									// In case current or future event found.
									if (dateCompareResult == 0 || dateCompareResult == 1) {
										position = list.size();
										todayFound = true;
									}
								}
								ArrayList<Fundraiser> fundraisers = fundraisersByDateEntry.fundraisers;
								if (fundraisers != null) {
									for (Fundraiser fundraiser : fundraisers) {
										// focused event check
										if (!focusedDateFound && focusedFundraiserId != null && focusedFundraiserId.equals(fundraiser.fundraiserId)) {
											position = list.size();
											focusedDateFound = true;
										}

										String month = DateHelper.formatDate(fundraiser.endDate, "yyyy-MM-dd", "MMM");
										String day = DateHelper.formatDate(fundraiser.endDate, "yyyy-MM-dd", "dd");
										String year = DateHelper.formatDate(fundraiser.endDate, "yyyy-MM-dd", "yyyy");
										// The relation code picks the label and colour: 2 gives
										// the weekday name and 1 yesterday, both past; 0 gives
										// today, near; 3 gives tomorrow, far; any other code gives
										// the group date's weekday, far; -1 gives no label, far.
										int dayRelation = DateHelper.getDayRelation(fundraiser.endDate, "yyyy-MM-dd", activityRef.get());

										String dayLabel = null;
										boolean pastDate = false, isFarDate = false, isNearDate = false;
										if (dayRelation != -1) {
											if (dayRelation == 2) {
												dayLabel = DateHelper.formatDate(fundraiser.endDate, "yyyy-MM-dd", "EEEE");
												pastDate = true;
											} else if (dayRelation == 1) {
												dayLabel = resources.getString(R.string.yesterday);
												pastDate = true;
											} else if (dayRelation == 0) {
												dayLabel = resources.getString(R.string.today);
												isNearDate = true;
											} else if (dayRelation == 3) {
												dayLabel = resources.getString(R.string.tomorrow);
												isFarDate = true;
											} else {
												dayLabel = DateHelper.formatDate(fundraisersByDateEntry.date, "yyyy-MM-dd", "EEEE");
												isFarDate = true;
											}
										} else {
											isFarDate = true;
										}

										// Every row of this group gets the same index, so the rows
										// share one header even though each carries its own date
										// info.
										list.add(new ListItem(index, fundraiser, new DateSectionInfo(day, month, year, dayLabel,
												pastDate, isFarDate, isNearDate)));

										// The notification fundraiser is only remembered here; its
										// detail opens after the adapter is bound.
										if (!TextUtils.isEmpty(notificationFundraiserId) && fundraiser.fundraiserId.equals(notificationFundraiserId)) {
											notificationFundraiser = fundraiser;
										}
									}
								}
								// index advances only for groups that have a date, so skipped
								// groups leave no gap in the header ids.
								index++;
							}
						}
					} else {
						// The create button gets its listener only when the response had no groups
						// at all.
						findViewById(R.id.Button_create_fundraiser).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startCreateFundraiser();
							}
						});
					}

					findViewById(R.id.TextView_empty_msg).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
					findViewById(R.id.Button_create_fundraiser).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
					// Public mode never shows the create button or the public link. The user's own
					// list shows the link when empty and appends the link item when not.
					if (viewPublic) {
						findViewById(R.id.TextView_view_public_fundraisers).setVisibility(View.GONE);
						findViewById(R.id.Button_create_fundraiser).setVisibility(View.GONE);
					} else {
						findViewById(R.id.TextView_view_public_fundraisers).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
						findViewById(R.id.TextView_view_public_fundraisers).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								openPublicFundraisers();
							}
						});

						if (!list.isEmpty()) {
							// Uses index, one past the last group, so the link item gets its own
							// section.
							list.add(new ListItem(index, true));
						}
					}

					// With no focus and no current date, the last item is chosen: the link item in
					// own mode, or -1 when the list is empty.
					if (!focusedDateFound && !todayFound) {
						// sets the list item index to be scroll to
						// if any upcoming event then scroll to it, else bottom.
						position = list.size() - 1;
					}

					// The first result creates and attaches the adapter; later results swap its
					// items so the list view keeps the same adapter.
					if (adapter != null) {
						adapter.setItems(list);
						adapter.notifyDataSetChanged();
					} else {
						adapter = new FundraiserListAdapter(list);
						listView.setAdapter(adapter);
					}

					// set list last selected row position
					listView.setSelection(position);

					hideProgressIndicator();

					// Cleared before the detail opens, so later reloads do not open it again.
					notificationFundraiserId = null;
					if (notificationFundraiser != null) {
						adapter.openDetail(notificationFundraiser);
					}
				}
			}
		}
	}
}
