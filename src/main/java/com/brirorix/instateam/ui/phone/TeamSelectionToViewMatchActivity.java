/*
 * Shows the teams the user neither follows nor has a pending request for, lets the user filter
 * them by name, and opens either a media-posting or a wall-message screen for the chosen team.
 * Teams come from the application object's list if it has one, or else from TeamLoader, which
 * enqueues a network call and posts the result to ActivityHandler as a RENDER_TEAM_LIST message.
 * The handler drops followed and pending teams, switches the empty and filter views, and then
 * either opens the only remaining team or fills TeamListAdapter. The static instance field is how
 * the handler, adapter and loader reach this screen's views and state. The loader's activity
 * reference is cleared in onPause and set again in onResume. While it is null, callbacks only
 * reset the loading state.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ErrorResponse;
import com.brirorix.instateam.model.SocialMediaType;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamFeatures;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamSelectionToViewMatchActivity extends BaseActivity {

	/**
	 * Used both as the log tag and as the prefix of the bundle keys below, so the keys are
	 * specific to this screen.
	 */
	private static final String TAG = "TeamSelectionToViewMatchActivity";
	
	private static final String DIALOG_TITLE = TAG+"#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = TAG+"#DIALOG_MESSAGE";
	/**
	 * Read from the launching Intent on a fresh start and written back in onSaveInstanceState, so
	 * the flag survives recreation.
	 */
	private static final String BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA = TAG+"#BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA";
	private static final String MEDIA_TYPE = TAG+"#MEDIA_TYPE";

	/**
	 * Handler message codes, dispatched on msg.what in ActivityHandler.
	 */
	private static final int RESET_PULLDOWN_REFRESH = 1;
	private static final int RENDER_TEAM_LIST = 2;

	/**
	 * Dialog ids for showAlertDialog. They share the value 1 with the message codes, but the two
	 * are switched on in different places.
	 */
	private static final int SHOW_ERROR_DIALOG = 1;
	private static final int SHOW_RELOGIN_DIALOG = 63;

	/**
	 * Server error code that makes showOrderError offer a re-login button instead of a plain OK
	 * dialog.
	 */
	private static final int INSTATEAM_SESSION_EXPIRED = 2002;
	/**
	 * Value of TeamListResponse.status that counts as success, checked after the HTTP call itself
	 * succeeded.
	 */
	private static final int STATUS_OK = 200;

	/**
	 * Shared with the static nested classes. onDestroy clears it only if it still points to the
	 * activity being destroyed, so a newer instance is not wiped out.
	 */
	private static TeamSelectionToViewMatchActivity instance;
	private TeamLoader teamLoader;
	private CustomRecyclerView teamList;
	private Handler uiHandler;
	private TeamListAdapter adapter;
	/**
	 * Set at the start of loadTeamList and cleared on every exit path and callback. While it is
	 * true, onRefresh and loadTeamList return without starting a second request.
	 */
	private boolean isLoading = false;
	private EditText searchInput;
	private ImageView resetFilterView;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private RelativeLayout filterView;
	private GeneralSwipeRefreshLayout refreshLayout;
	private TextView noTeamView;
	private AlertDialog messageDialog;
	/**
	 * Chooses the screen openTeamActivity starts: true for PostSocialMediaActivity, false for
	 * SendWallMessageActivity.
	 */
	private boolean launchPostMedia;
	private int mediaType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.logMessage(TAG, "onCreate()");

		setContentView(R.layout.activity_team_select_to_view_matches);

		// instance must be assigned before the loader and handler are created and before bindViews
		// runs, because bindViews may post a render message or call loadTeamList, and both read
		// instance.
		instance = TeamSelectionToViewMatchActivity.this;
		teamLoader = new TeamLoader();
		teamLoader.setActivity(instance);
		uiHandler = new TeamSelectionToViewMatchActivity.ActivityHandler(instance);
		
		// On a fresh launch the values come from the Intent extras. Without extras they keep false
		// and 0 rather than the PHOTO default. On recreation they come from the saved bundle.
		if(savedInstanceState == null) {
			Intent extras = getIntent();
			if(extras != null && extras.getExtras() != null) {
				launchPostMedia = extras.getBooleanExtra(BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA, false);
				mediaType = extras.getIntExtra(MEDIA_TYPE, SocialMediaType.PHOTO);
			}
		} else {
			launchPostMedia = savedInstanceState.getBoolean(BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA);
			mediaType = savedInstanceState.getInt(MEDIA_TYPE, SocialMediaType.PHOTO);
		}
		
		bindViews();
		
		initActionBar();
	}

	private void bindViews() {
		Logger.logMessage(TAG, "bindViews()");

		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(instance);

		teamList = (CustomRecyclerView) findViewById(R.id.RecyclerView_team_list);
		filterView = (RelativeLayout) findViewById(R.id.RelativeLayout_team_filter);
		searchInput = (EditText) findViewById(R.id.EditText_team_search);
		resetFilterView = (ImageView) findViewById(R.id.ImageView_reset_team_filter);
		noTeamView = (TextView) findViewById(R.id.TextView_no_team_found);
		refreshLayout =(GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_team_name_list);

		teamList.setLayoutManager(layoutManager);

		// Tells the swipe layout whether the list can still scroll up, in which case a downward
		// swipe scrolls instead of refreshing. For example, with 5 rows and row 2 as the first
		// fully visible row, it returns true. The RecyclerView API returns -1 when no row is fully
		// visible, which also counts as true when the list is not empty. A positive top offset on
		// the first child also returns true.
		refreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {

				int count=0;
				if(adapter!=null){
					count = adapter.getItemCount();
				}else{
					count = 0;
				}

				return (count != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) ||
						(count == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)  ||
						(layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Logger.logMessage(TAG,"onRefresh()");

				// A load is already running, so nothing new is started. The running load's
				// callbacks will reset the refresh indicator.
				if(instance.isLoading)
					return;				
				
				// The empty text is hidden so that the reload's result decides whether it shows
				// again.
				if(noTeamView.isShown()) {
					noTeamView.setVisibility(View.GONE);
				}

				getTeamLoader().loadTeamList();
			}
		});

		refreshLayout.setColorSchemeResources(R.color.accent_color);

		filterView.setVisibility(View.GONE);

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Filtering runs on every edit with the trimmed text. An empty query restores the
				// full list and hides the reset icon.
				String query = editable.toString().trim();

				if(adapter != null) {
					adapter.filterTeams(query);
				}

				if(TextUtils.isEmpty(query)) {
					resetFilterView.setVisibility(View.GONE);
				} else {
					resetFilterView.setVisibility(View.VISIBLE);
				}
			}
		});

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

				// Search, done and unspecified IME actions, any action without a key event, and
				// the Enter key all close the keyboard and consume the event. Other actions fall
				// through to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_NULL
						|| (keyEvent == null || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					UiUtils.hideKeyboardAndRestore(instance, searchInput);
					return true;
				}

				return false;
			}
		});

		resetFilterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(adapter != null) {
					// The filter is cleared first. setText(null) below then fires afterTextChanged
					// with an empty query, which restores the full list again and hides the icon.
					adapter.filterTeams(null);
				}

				resetFilterView.setVisibility(View.GONE);
				searchInput.setText(null);
			}
		});
		
		teamList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so that the list still receives the touch for scrolling and row
				// clicks after the keyboard is hidden.
				UiUtils.hideKeyboardAndRestore(instance, searchInput);
				return false;
			}
		});

		// A team list already held by the application object is rendered through the handler, the
		// same path that network results take, so no request is made. onDestroy clears this list,
		// so the next visit loads from the network.
		ArrayList<Team> teams = ((MainApplication)getApplication()).getTeams();

		if(teams != null) {
			uiHandler.sendMessage(uiHandler.obtainMessage(RENDER_TEAM_LIST, teams));
		} else {
			getTeamLoader().loadTeamList();
		}
	}
	
	/**
	 * Created lazily and kept for reuse by every row binding.
	 */
	private ImageLoader getImageLoader() {
		if(imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		
		return imageLoader;
	}
	
	/**
	 * Built once. The group icon stands in while loading, for empty URIs and on failure. Images
	 * are cached in memory and on disk and drawn as circles with a light gray border of width 1.
	 */
	private DisplayImageOptions getDisplayOptions() {
		if(displayOptions == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_action_group);
			builder.showImageForEmptyUri(R.drawable.ic_action_group);
			builder.showImageOnFail(R.drawable.ic_action_group);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			displayOptions = builder.build();
		}
		
		return displayOptions;
	}

	/**
	 * Fallback that creates a loader with no activity set. Its loadTeamList returns at once until
	 * setActivity is called, as onResume does.
	 */
	private TeamLoader getTeamLoader() {
		if(teamLoader == null) {
			teamLoader = new TeamSelectionToViewMatchActivity.TeamLoader();
		}

		return teamLoader;
	}

	private void initActionBar() {
		Logger.logMessage(TAG, "initActionbarItems()");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is emptied before the base class handles it, so this screen adds no items of
		// its own next to the up arrow.
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onPause() {

		Logger.logMessage(TAG, "onPause()");

		// Detaching the loader means a response that arrives while paused only resets the loading
		// state and is then dropped. onResume does not request a new load.
		getTeamLoader().setActivity(null);
		
		// Closes any open message dialog so that none is still showing when the screen leaves the
		// foreground.
		if(messageDialog != null) {
			messageDialog.dismiss();
		}
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		Logger.logMessage(TAG, "onResume()");

		getTeamLoader().setActivity(instance);

		// Rebinds the visible rows, which restarts their thumbnail loads.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage(TAG, "onSaveInstanceState ");
		
		outState.putBoolean(BOOLEAN_EXTRA_IS_LAUNCH_POST_MEDIA, launchPostMedia);
		outState.putInt(MEDIA_TYPE, mediaType);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage(TAG, "onDestroy()");
		((MainApplication) getApplication()).setTeams(null);
		// Removes pending render and reset messages so none are delivered after destruction.
		if(uiHandler != null)
			uiHandler.removeCallbacksAndMessages(null);
		
		if(instance == this)
			instance = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the first press of the search key and a long press of the menu key. Other keys
		// go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");

		// Up navigation closes this screen. The base class is still called afterwards.
		if(item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Needs both DIALOG_TITLE and DIALOG_MESSAGE in args, otherwise it only logs.
	 * SHOW_ERROR_DIALOG gives an OK button. SHOW_RELOGIN_DIALOG adds a re-login button that opens
	 * LoginActivity. Any other id gives a dialog with no buttons.
	 */
	private void showAlertDialog(int dialogId, Bundle args) {
		if(args == null || !args.containsKey(DIALOG_TITLE) || !args.containsKey(DIALOG_MESSAGE)) {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(TeamSelectionToViewMatchActivity.this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes the first search key press so it does not reach the default handling
				// while the dialog is open.
				return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
			}
		});

		builder.setTitle(args.getString(DIALOG_TITLE));
		builder.setMessage(args.getString(DIALOG_MESSAGE));

		switch (dialogId) {
			case SHOW_ERROR_DIALOG:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// messageDialog refers to the dialog built below, because it is assigned
						// before show() and before any click can happen.
						messageDialog.dismiss();
					}
				});
				break;

			case SHOW_RELOGIN_DIALOG:

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						messageDialog.dismiss();
					}
				});

				builder.setNegativeButton(R.string.re_login,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								messageDialog.dismiss();
								Intent loginIntent = new Intent(
										TeamSelectionToViewMatchActivity.this,
										LoginActivity.class);
								startActivity(loginIntent);
							}
						});

				break;
		}

		// Any earlier dialog is dismissed so that only one message dialog is open at a time.
		if(messageDialog != null)
			messageDialog.dismiss();

		messageDialog = builder.create();
		messageDialog.setCanceledOnTouchOutside(true);
		messageDialog.show();
	}

	/**
	 * Runs UI updates on the thread that created it, which lets the loader's network callbacks
	 * post results here. It holds the activity weakly so that queued messages do not keep a
	 * destroyed screen alive.
	 */
	private static class ActivityHandler extends Handler {
		private WeakReference<TeamSelectionToViewMatchActivity> activityRef;

		ActivityHandler(TeamSelectionToViewMatchActivity activity) {
			activityRef = new WeakReference<TeamSelectionToViewMatchActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine(TAG, "CustomHandler: handleMessage()");

			if (msg == null) {
				return;
			}

			// Messages are ignored once the activity is gone, is finishing, or the shared instance
			// has been cleared.
			if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing() || instance == null) {
				Logger.logLine(TAG, "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
				return;
			}

			switch (msg.what) {
				
				case RESET_PULLDOWN_REFRESH : 
					Logger.logLine(TAG,"CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
					if(instance.refreshLayout != null) {
						instance.refreshLayout.setRefreshing(false);
					}
					break;

				case RENDER_TEAM_LIST:
					Logger.logLine(TAG,	"CustomHandler: handleMessage(): RENDER_TEAM_LIST");
	
					ArrayList<Team> teams = null;

					if(msg.obj != null) {
						teams = (ArrayList<Team>) msg.obj;
					}

					// Only teams that are neither pending nor followed are kept. For example, from
					// three teams with one followed and one pending, one team remains.
					ArrayList<Team> teamsNotFollowing = new ArrayList<Team>();

					if(teams != null && !teams.isEmpty()) {
						// separate teams user is following from the rest
						for (Team team : teams) {
							if(!team.pending && !team.follower) {
								teamsNotFollowing.add(team);
							}
						}

						if(teamsNotFollowing.size() > 0){
							instance.noTeamView.setVisibility(View.GONE);
							instance.filterView.setVisibility(View.VISIBLE);
						}else{
							instance.noTeamView.setVisibility(View.VISIBLE);
							instance.filterView.setVisibility(View.GONE);	
						}
					} else {
						// A null or empty list shows the empty text and hides the filter bar.
						instance.noTeamView.setVisibility(View.VISIBLE);
						instance.filterView.setVisibility(View.GONE);
					}

					instance.hideProgressIndicator();

					// With exactly one eligible team the list is skipped and that team opens
					// directly, and openTeamActivity finishes this screen. With zero or two or
					// more teams the adapter is filled, so zero gives an empty list under the
					// empty text.
					if(teamsNotFollowing.size() == 1){
						Team defaultTeam = teamsNotFollowing.get(0);
						activityRef.get().openTeamActivity(defaultTeam);
					} else {
						// The existing adapter is reused, and setTeams resets its filtered list to
						// the new full list.
						if(instance.adapter != null) {
							instance.adapter.setTeams(teamsNotFollowing);
						} else {
							instance.adapter = new TeamListAdapter(instance, teamsNotFollowing);
							instance.teamList.setAdapter(instance.adapter);
						}
					}
					break;
			}
		}
	}
	
	/**
	 * Puts the team's id, name and the media type into the extras for the posting screen, or the
	 * team id and a wall-post flag of true for the wall-message screen. The extra keys are literal
	 * strings. It then finishes this screen, so Back does not come back here.
	 */
	private void openTeamActivity(Team team) {
		
		Intent teamIntent = new Intent();
		if(instance.launchPostMedia) {
			teamIntent.setClass(this, PostSocialMediaActivity.class);
			teamIntent.putExtra("PostSocialMediaActivity#TEAM_ID", team.teamId);
			teamIntent.putExtra("PostSocialMediaActivity#TEAM_NAME", team.name);
			teamIntent.putExtra("PostSocialMediaActivity#MEDIA_TYPE", mediaType);
		} else {
			teamIntent.setClass(this, SendWallMessageActivity.class);
			teamIntent.putExtra("SendWallMessageActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", team.teamId);
			teamIntent.putExtra("SendWallMessageActivity#BOOELAN_EXTRA_IS_POST_IN_WALL", true);
		}
		instance.startActivity(teamIntent);
		instance.finish();
	}

	/**
	 * Keeps the full eligible list in teams and shows filteredTeams. Rows are bound from
	 * filteredTeams only.
	 */
	private static class TeamListAdapter extends RecyclerView.Adapter<TeamListAdapter.TeamViewHolder> {

		private ArrayList<Team> teams;
		private ArrayList<Team> filteredTeams;
		private WeakReference<TeamSelectionToViewMatchActivity> activityRef;

		TeamListAdapter(TeamSelectionToViewMatchActivity activity, ArrayList<Team> teams) {
			this.teams = teams;
			// Uses a separate copy so that filtering can clear and refill it without changing the
			// source list. The list passed in must not be null.
			this.filteredTeams = new ArrayList<Team>(teams);
			activityRef = new WeakReference<TeamSelectionToViewMatchActivity>(activity);
		}

		@Override
		public TeamViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_schedule_filter, parent, false);
			return new TeamViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(TeamViewHolder holder, int position) {
			
			// Positions index filteredTeams, so after filtering a position refers to the filtered
			// order, not the full list.
			final Team team = filteredTeams.get(position);
			
			if(team != null) {
				Resources resources = activityRef.get().getResources();
				holder.checkIcon.setVisibility(View.GONE);
				holder.nameText.setTextColor(resources.getColor(android.R.color.black));
				holder.nameText.setText(team.name);
				// The click checks that the activity still exists and is not finishing before
				// opening the team.
				holder.teamRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
							activityRef.get().openTeamActivity(team);
						}
					}
				});

				ProgressBar progressBar = holder.progressBar;
				com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.thumbnailView, false);

				// Every outcome of the thumbnail load (complete, cancelled or failed) hides the
				// row's progress bar, but only while the view still has a context.
				instance.getImageLoader().displayImage(team.thumbnail, imageViewAware, instance.getDisplayOptions(), new ImageFailListener(instance, imageViewAware) {
					@Override

					public void onLoadingCancelled(String imageUri, View view) {
						super.onLoadingCancelled(imageUri, view);

						if(view == null || view.getContext() == null) {
							return;
						}
						
						if(progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

						if(view == null || view.getContext() == null) {
							return;
						}

						if(progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);

						if(view == null || view.getContext() == null) {
							return;
						}

						if(progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}
				});

			}
		}
		
		@Override
		public int getItemCount() {
			// Returns 0 rather than failing when no filtered list exists.
			return filteredTeams == null ? 0 : filteredTeams.size();
		}

		/**
		 * Replacing the list also drops any active filter, because filteredTeams becomes a full
		 * copy.
		 */
		public void setTeams(ArrayList<Team> teams) {
			this.teams = teams;
			this.filteredTeams = new ArrayList<Team>(teams);
			notifyDataSetChanged();
		}

		/**
		 * A null or blank filter restores the full list. Otherwise it keeps the teams whose name
		 * contains the trimmed filter, ignoring case in the default locale. For example, "fc"
		 * matches "Dublin FC" but not "Rovers". Null entries are skipped.
		 */
		public void filterTeams(String filterString) {

			if(filterString == null || filterString.trim().isEmpty() || teams == null) {
				this.filteredTeams.clear();
				this.filteredTeams.addAll(teams);
			} else {
				String lowerCaseFilter = filterString.trim().toLowerCase(Locale.getDefault());
				ArrayList<Team> matchingTeams = new ArrayList<Team>();

				for(Team team : teams) {
					if(team != null && team.name.toLowerCase(Locale.getDefault()).contains(lowerCaseFilter)) {
						matchingTeams.add(team);
					}
				}

				this.filteredTeams.clear();
				this.filteredTeams.addAll(matchingTeams);
			}

			notifyDataSetChanged();
		}

		/**
		 * Looks up the row's views once per holder and makes the right arrow visible on every row.
		 */
		static class TeamViewHolder extends RecyclerView.ViewHolder {

			public RelativeLayout teamRow;
			public ProgressBar progressBar;
			public ImageView checkIcon;
			public TextView nameText;
			public ImageView thumbnailView;

			public TeamViewHolder(View itemView) {
				super(itemView);
				nameText = (TextView) itemView.findViewById(R.id.TextView_team_name);
				checkIcon = (ImageView) itemView.findViewById(R.id.ImageView_check_icon);
				teamRow = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_team_name);
				progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
				thumbnailView = (ImageView) itemView.findViewById(R.id.ImageView_team_thumnail);
				itemView.findViewById(R.id.ImageView_right_arrow).setVisibility(View.VISIBLE);
			}
		}

	}


	/**
	 * Runs the team-list request. It touches the UI only through the static instance, and its
	 * activity field acts as an attached flag that the lifecycle methods set and clear.
	 */
	public static class TeamLoader {

		private Activity activity;
		
		/**
		 * A session-expired code gets the re-login dialog. Any other code gets the plain error
		 * dialog with the server's message. The title is always the app name.
		 */
		private void showOrderError(int errorCode, String errorMessage) {
			Bundle args = new Bundle(2);
			args.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
			args.putString(DIALOG_MESSAGE, errorMessage);
			
			switch (errorCode) {

				case INSTATEAM_SESSION_EXPIRED:
					instance.showAlertDialog(SHOW_RELOGIN_DIALOG, args);
					break;
				default:
					instance.showAlertDialog(SHOW_ERROR_DIALOG, args);
			}
		}
		
		/**
		 * Returns false with no activity attached. With no connection it resets the progress,
		 * loading and refresh state itself and shows the network dialog before returning false.
		 */
		private boolean checkNetwork() {
			
			if(activity == null) {
				return false;
			}
			
			if(!NetworkUtils.isConnected(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				instance.hideProgressIndicator();
				instance.isLoading = false;
				instance.uiHandler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
				
				Bundle args = new Bundle(2);
				args.putString(DIALOG_TITLE,
						this.activity.getResources().getString(R.string.network_not_available_title));
				args.putString(DIALOG_MESSAGE,
						this.activity.getResources().getString(R.string.network_not_available_msg));
				
				instance.showAlertDialog(SHOW_ERROR_DIALOG, args);
				return false;
			}
			
			return true;
		}

		/**
		 * isLoading is set before the checks below, so every early return has to clear it again.
		 */
		public void loadTeamList(){
			Logger.logLine(TAG, "loadTeamList()");

			if (instance.isLoading){
				return;
			}

			instance.isLoading = true;

			if(this.activity == null) {
				instance.isLoading = false;
				return;
			}

			if(!checkNetwork()) {
				instance.isLoading = false;
				return;
			}
			
			instance.showProgressIndicator();
			instance.refreshLayout.setRefreshing(true);
			
			Call<TeamListResponse> call = RequestManager.getInstance().getTeamListService(this.activity).getTeamList();
			// The call is registered in the activity's networkCalls collection and removed from it
			// in each callback.
			instance.networkCalls.add(call);
			call.enqueue(new Callback<TeamListResponse>() {
				@Override
				public void onFailure(Call<TeamListResponse> call, Throwable t) {

					// The screen is detached, so only the loading state is reset and the call is
					// removed. The return below skips any dialog.
					if (instance != null && activity == null) {
						//reset activity specific properties
						instance.hideProgressIndicator();
						instance.isLoading = false;
						instance.uiHandler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
						instance.networkCalls.remove(call);
					}

					if (activity == null)
						return;

					instance.networkCalls.remove(call);
					instance.isLoading = false;
					instance.uiHandler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
					instance.hideProgressIndicator();

					Logger.logMessage(TAG, "loadTeamList(): ERROR Case");
					// A cancelled call ends quietly. Other failures show a generic network error
					// dialog.
					if (!call.isCanceled()) {
						Bundle args = new Bundle(2);
						args.putString(DIALOG_TITLE, instance.getResources().getString(R.string.app_name));
						args.putString(DIALOG_MESSAGE, instance.getResources().getString(R.string.network_error));
						instance.showAlertDialog(SHOW_ERROR_DIALOG, args);
					}
				}

				@Override
				public void onResponse(final Call<TeamListResponse> call, Response<TeamListResponse> response) {
					// Runs for every response, before the detached check.
					RequestManager.getInstance().resetTeamListService();
					if (instance != null && activity == null) {
						instance.hideProgressIndicator();
						instance.isLoading = false;
						instance.uiHandler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);
						instance.networkCalls.remove(call);
					}

					if (activity == null) {
						return;
					}

					instance.networkCalls.remove(call);
					instance.isLoading = false;
					instance.uiHandler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);

					Logger.logMessage(TAG, "loadTeamList(): Success Case");

					// For a non-2xx response, the error body is parsed. A parsed code and message
					// go to showOrderError. Otherwise a generic network error message is shown.
					if (response == null || !response.isSuccessful()) {
						instance.hideProgressIndicator();

						if (response != null) {
							Logger.logMessage(TAG, "loadTeamList(): Un-success Case: " + response.message());

							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if (errorResponse != null && errorResponse.error != null) {
								Logger.logMessage(TAG, "code = " + errorResponse.error.code);
								Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
								ErrorResponse error = errorResponse.error;
								showOrderError(error.code, error.msg);
							} else {
								instance.showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage(TAG, "loadTeamList(): Un-success Case");
							instance.showMessageRes(R.string.network_error);
						}

						return;
					}

					TeamListResponse resp = response.body();

					// An empty body only hides the progress indicator. Nothing is rendered and no
					// message is shown.
					if(resp == null) {
						instance.hideProgressIndicator();
						return;
					}

					// On status 200 the per-team feature maps are stored as a JSON list and the
					// user features as a JSON map. The stored team list is empty when resp.teams
					// is null. The teams are then posted for rendering.
					if (resp.status == STATUS_OK) {
						Logger.logMessage(TAG, "Team list loaded");

						ArrayList<TeamFeatures> features = new ArrayList<TeamFeatures>();
						TeamFeatures teamFeatures;
						if(resp.teams != null) {
							for (Team team : resp.teams) {
								teamFeatures = new TeamFeatures();
								teamFeatures.teamId = team.teamId;
								teamFeatures.features = new HashMap<>(team.features);
								features.add(teamFeatures);
							}
						}

						PreferenceStore.setTeamFeatures(new Gson().toJson(features, new TypeToken<ArrayList<TeamFeatures>>(){}.getType()));

						if(resp.userFeatures != null) {
							PreferenceStore.setUserFeatures(new Gson().toJson(resp.userFeatures, new TypeToken<HashMap<String, Boolean>>(){}.getType()));
						}

						Message m = instance.uiHandler.obtainMessage(RENDER_TEAM_LIST, resp.teams);
						instance.uiHandler.sendMessage(m);
					} else {
						Logger.logMessage(TAG, "loadTeamList(): Success Case: error case");
						instance.uiHandler.sendEmptyMessage(RESET_PULLDOWN_REFRESH);

						if (resp.error != null) {
							Logger.logMessage(TAG, "code = " + resp.error.code);
							Logger.logMessage(TAG, "msg = " + resp.error.msg);
							ErrorResponse error = resp.error;
							showOrderError(error.code, error.msg);
						}

						instance.hideProgressIndicator();
					}
				}
			});
		}

		/**
		 * Set from onCreate and onResume, and cleared to null in onPause. The checks in
		 * loadTeamList and the callbacks rely on this value.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}
}
