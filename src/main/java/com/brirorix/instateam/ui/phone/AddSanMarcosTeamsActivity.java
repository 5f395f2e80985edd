/*
 * Fetches a team list from the San Marcos teams service in RequestManager and shows it in a
 * pull-to-refresh list that the search box narrows as the user types. The static instance field
 * gives the nested static classes access to the live activity. TeamSearchLoader sends the request,
 * and its Retrofit callback posts messages to SearchHandler. SearchHandler installs the returned
 * list as the master copy and reapplies the current search text through the adapter. The loader's
 * activity reference is cleared in onPause, so callbacks that arrive while paused only reset state
 * and set refreshOnResume.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddSanMarcosTeamsActivity extends BaseActivity {
	/**
	 * The live activity, read by the adapter, handler and loader instead of holding their own
	 * reference; set in onCreate and onActivityResult, and cleared in onDestroy only while it
	 * still points at the destroyed activity.
	 */
	private static AddSanMarcosTeamsActivity instance;
	private static class TeamSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * The list currently shown, after filtering; the unfiltered master list is instance.teams,
		 * which filter reads from.
		 */
		private List<Team> teams;
		private Activity activity;

		TeamSearchAdapter(Activity activity, List<Team> teams) {
			this.teams = teams;
			this.activity = activity;
		}

		@Override
		public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TeamViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_search_team, parent, false));
		}

		@Override
		public int getItemCount() {
			return teams == null ? 0 : teams.size();
		}

		/**
		 * Always rebuilds from instance.teams rather than from the shown list, so typing "ab" then
		 * deleting back to "a" widens the results again. A team matches when any string from
		 * UiUtils.buildSuffixes over its space-split name starts with the query, ignoring case.
		 * Returns true when at least one team is shown.
		 */
		public boolean filter(String text) {
			ArrayList<Team> teamList = new ArrayList<>();
			if(text != null && !text.trim().isEmpty()) {
				// Trimmed here so leading or trailing spaces in the box do not change the match;
				// both sides are then uppercased below, which makes the comparison
				// case-insensitive in the default locale.
				text = text.trim().toLowerCase(Locale.getDefault());

				for(Team teamItem : instance.teams) {
					// Nameless or null entries can never match a query, but the empty-query branch
					// below still copies them into the shown list.
					if(teamItem == null || TextUtils.isEmpty(teamItem.name)) {
						continue;
					}
					// Splits on single spaces, so two spaces in a row yield an empty word in the
					// list.
					ArrayList<String> teamNameWords = new ArrayList<>(Arrays.asList(teamItem.name.split(" ")));
					List<String> suffixes = UiUtils.buildSuffixes(teamNameWords);

					for(String suffix : suffixes) {
						if(suffix.toUpperCase(Locale.getDefault()).startsWith(text.toUpperCase(Locale.getDefault()))) {
							teamList.add(teamItem);
							// Stops at the first matching suffix so a team is added once even when
							// several suffixes match.
							break;
						}
					}
				}
			} else {
				for(Team teamItem : instance.teams) {
					teamList.add(teamItem);
				}
			}
            // Only the shown list is replaced; the master list stays intact for the next call.
            this.teams = teamList;
            boolean result = !teamList.isEmpty();
            notifyDataSetChanged();
            return result;
		}

		/**
		 * Does not notify the RecyclerView; the caller must call notifyDataSetChanged, as
		 * SearchHandler does.
		 */
		void setTeams(List<Team> teams) {
			this.teams = teams;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			// teamItem and position are captured by the click listener below, so a click acts on
			// the team bound here.
			final Team teamItem = teams.get(position);
			final TeamViewHolder holder = (TeamViewHolder) viewHolder;
			holder.nameView.setText(teamItem.name);
			holder.sportView.setText(teamItem.sport);
			holder.codeView.setText(teamItem.code);

			// The organization line appears only for a non-empty clubName, formatted through the
			// organization_name string; otherwise it is removed from layout with GONE.
			if(!TextUtils.isEmpty(teamItem.clubName)) {
				holder.organizationView.setText(String.format(instance.getResources().getString(R.string.organization_name), teamItem.clubName));
				holder.organizationView.setVisibility(View.VISIBLE);
			} else {
				holder.organizationView.setVisibility(View.GONE);
			}

			// Status precedence is joined, then pending, then follower; the click handler checks
			// the same order, so the badge and the click result agree.
			if(teamItem.joined) {
				holder.joinedView.setText(R.string.joined);
				holder.joinedView.setVisibility(View.VISIBLE);
			} else if(teamItem.pending) {
				holder.joinedView.setText(R.string.request_pending);
				holder.joinedView.setVisibility(View.VISIBLE);
			} else if(teamItem.follower) {
				holder.joinedView.setText(R.string.following);
				holder.joinedView.setVisibility(View.VISIBLE);
			} else {
				holder.joinedView.setVisibility(View.GONE);
			}

			final ProgressBar progress = holder.progressView;
			// The false flag tells the Universal Image Loader wrapper not to measure the view's
			// actual size when decoding.
			com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.thumbnailView, false);
			// All three outcomes, complete, failed and cancelled, hide the row's progress bar;
			// failed and cancelled also run the ImageFailListener behaviour first through super.
			instance.getImageLoader().displayImage(teamItem.thumbnail, imageAware, instance.getDisplayOptions(), new ImageFailListener(instance, imageAware) {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (view != null && view.getContext() != null) {
						if(progress != null) {
							progress.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					super.onLoadingFailed(imageUri, view, failReason);

					if (view != null && view.getContext() != null) {
						if(progress != null) {
							progress.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					super.onLoadingCancelled(imageUri, view);

					if (view != null && view.getContext() != null) {
						if(progress != null) {
							progress.setVisibility(View.GONE);
						}
					}
				}
			});

			// A team that is joined, pending or followed gets an explanatory OK dialog; any other
			// team opens TeamDetailActivity with its id, code, member-only and payment flags.
			holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logMessage("AddSanMarcosTeamsActivity", "team clicked : position = " + position);
                    Logger.logLine("AddSanMarcosTeamsActivity", "Team Id = " + teamItem.teamId);

                    if(teamItem.joined) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("AddSanMarcosTeamsActivity#DIALOG_TITLE", activity.getResources().getString(R.string.app_name));
                        bundle.putString("AddSanMarcosTeamsActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.you_already_team_member_msg));
                        instance.showMessageDialog(1, bundle);
                    } else if(teamItem.pending) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("AddSanMarcosTeamsActivity#DIALOG_TITLE", activity.getResources().getString(R.string.app_name));
                        bundle.putString("AddSanMarcosTeamsActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.team_join_request_pending_msg));
                        instance.showMessageDialog(1, bundle);
                    } else if(teamItem.follower) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("AddSanMarcosTeamsActivity#DIALOG_TITLE", activity.getResources().getString(R.string.app_name));
                        bundle.putString("AddSanMarcosTeamsActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.you_already_team_follower));
                        instance.showMessageDialog(1, bundle);
                    } else {
                        // Set before leaving so the list reloads on return and shows any
                        // membership change made on the detail screen.
                        instance.refreshOnResume = true;
                        Intent intent = new Intent(instance, TeamDetailActivity.class);
                        intent.putExtra(TeamDetailActivity.EXTRA_TEAM_ID, teamItem.teamId);
                        intent.putExtra(TeamDetailActivity.EXTRA_TEAM_CODE, teamItem.code);
                        intent.putExtra(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM, teamItem.memberOnly);
                        intent.putExtra(TeamDetailActivity.EXTRA_IS_PAYMENT_SUPPORTED, teamItem.paymentSupported);
                        activity.startActivity(intent);
                    }
                }
            });
		}

		/**
		 * Caches the row's views once per inflated row; the overflow icon is hidden here because
		 * this list offers no row menu.
		 */
		private static class TeamViewHolder extends RecyclerView.ViewHolder {

			private TextView nameView;
			private TextView sportView;
			private ImageView thumbnailView;
			private ProgressBar progressView;
			private RelativeLayout rootView;
			private TextView codeView;
			private TextView joinedView;
			private TextView organizationView;

			public TeamViewHolder(View view) {
				super(view);
				this.nameView = (TextView) view.findViewById(R.id.text_view_team_name);
				this.sportView = (TextView) view.findViewById(R.id.text_view_sport_name);
				this.thumbnailView = (ImageView) view.findViewById(R.id.image_view_team_thumnail);
				this.progressView = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
				this.rootView = (RelativeLayout) view.findViewById(R.id.root_view_row_search_team);
				this.codeView = (TextView) view.findViewById(R.id.TextView_team_code);
				this.joinedView = (TextView) view.findViewById(R.id.TextView_joined);
				view.findViewById(R.id.ImageView_list_overflow).setVisibility(View.GONE);
				this.organizationView = (TextView) view.findViewById(R.id.TextView_organization_name);
			}

		}
	}

	/**
	 * Restores instance and the loader's activity, since this callback runs before onResume. A
	 * result for request code 9000 sets skipResume so the following onResume does not reload, and
	 * the progress indicator is hidden in any case while the activity is not finishing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.logMessage("AddSanMarcosTeamsActivity", "onActivityResult()");
		instance = this;
		if(!isFinishing()) {
			getTeamLoader().setActivity(this);
			instance.hideProgressIndicator();
			if(requestCode == 9000) {
                skipResume = true;
            }
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
     * Message 1 stops the pull-to-refresh spinner; message 2 carries the fetched team list in obj.
     * The weak reference does not keep the activity alive, and both it and instance must be
     * non-null before any work is done.
     */
    private static class SearchHandler extends Handler {
		private WeakReference<Activity> activityRef;

		public SearchHandler(Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logLine("AddSanMarcosTeamsActivity", "CustomHandler: handleMessage()");
			if(msg == null) {
				return;
			}

			// stop when the activity is no longer available
			if (activityRef.get() == null || instance == null) {
				Logger.logLine("AddSanMarcosTeamsActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
				return;
			}

			switch (msg.what) {
			case 1:
				Logger.logLine("AddSanMarcosTeamsActivity", "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
				if (instance.swipeRefresh != null) {
					instance.swipeRefresh.setRefreshing(false);
				}
				break;
			case 2:
				Logger.logLine("AddSanMarcosTeamsActivity", "CustomHandler: handleMessage(): UPDATE_SEARCH_TEAM_LIST");
				// Unchecked cast: obj must be an ArrayList of Team or null, which is what the
				// loader sends as result.teams.
				ArrayList<Team> teamList = (ArrayList<Team>) msg.obj;

				// Copies into a fresh list; a null or empty response shows the no-result view and
				// leaves an empty list. That view reflects the server list, not the filtered
				// result.
				ArrayList<Team> teams = new ArrayList<Team>();
				if (teamList != null && !teamList.isEmpty()) {
					instance.findViewById(R.id.TextView_no_result_found).setVisibility(View.GONE);

                    for(Team team : teamList) {
						teams.add(team);
					}
				} else {
					instance.findViewById(R.id.TextView_no_result_found).setVisibility(View.VISIBLE);
				}

				// The adapter is created on the first delivered list and reused, with its data
				// swapped, on later refreshes.
				if (instance.adapter != null) {
					instance.adapter.setTeams(teams);
					instance.adapter.notifyDataSetChanged();
				} else {
					instance.adapter = new TeamSearchAdapter(activityRef.get(), teams);
					instance.teamList.setAdapter(instance.adapter);
				}

				// Stores the new master list before filtering, so text typed during a refresh is
				// applied to the fresh data.
				instance.teams = teams;
				String filterText = instance.searchBox.getText().toString().trim();
				instance.adapter.filter(filterText);

				UiUtils.hideKeyboardAndRestore(instance, instance.searchBox);

                instance.hideProgressIndicator();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A null activity means the screen is paused or not yet attached; loadTeams and both callbacks
	 * branch on it.
	 */
	public static class TeamSearchLoader {
		private Activity activity;

		public void loadTeams() {
			Logger.logLine("AddSanMarcosTeamsActivity", "loadTeams()");
			// A second request while one is running only stops the spinner, so at most one list
			// call runs at a time.
			if (instance.loadingTeams) {
				instance.handler.sendEmptyMessage(1);
				return;
			}

			instance.loadingTeams = true;

			// The flag set just above is cleared again on this early exit, so a later call is not
			// blocked.
			if (activity == null) {
				if(instance != null) {
					instance.handler.sendEmptyMessage(1);
				}
				instance.loadingTeams = false;
				return;
			}
			
			// checkNetwork already clears loadingTeams, stops the spinner and shows the offline
			// dialog, so this only returns.
			if (!checkNetwork()) {
				return;
			}
			
			instance.showProgressIndicator();
			instance.swipeRefresh.setRefreshing(true);

			// Each call is tracked in networkCalls and removed again in whichever callback runs.
			Call<TeamListResponse> call = RequestManager.getInstance().getSanMarcosTeamsService(activity).getTeamList();
			instance.networkCalls.add(call);
			call.enqueue(new Callback<TeamListResponse>() {

				@Override
				public void onFailure(Call<TeamListResponse> call, Throwable t) {
					// Resets the service first, in both callbacks, before any branch can return.
					RequestManager.getInstance().resetSanMarcosTeamsService();
					// activity is null here when the screen was paused while the call ran. State
					// is reset and no dialog is shown; the list reloads on the next onResume.
					if (instance != null && activity == null) {
						instance.refreshOnResume = true;
						instance.hideProgressIndicator();
						instance.loadingTeams = false;
						instance.handler.sendEmptyMessage(1);
						instance.networkCalls.remove(call);
					}

					// Paused case: loadingTeams ends false and nothing else is shown.
					if (activity == null) {
						if (instance != null) {
							instance.loadingTeams = false;
						}
						return;
					}

					instance.networkCalls.remove(call);
					instance.loadingTeams = false;

					instance.handler.sendEmptyMessage(1);
					instance.hideProgressIndicator();
					Logger.logMessage("AddSanMarcosTeamsActivity", "loadTeams(): ERROR Case");
					// Retrofit also reports a cancelled call through onFailure; the network-error
					// dialog is shown only for a real failure.
					if (!call.isCanceled()) {
						Bundle bundle = new Bundle(2);
						bundle.putString("AddSanMarcosTeamsActivity#DIALOG_TITLE", instance.getResources().getString(R.string.app_name));
						bundle.putString("AddSanMarcosTeamsActivity#DIALOG_MESSAGE", instance.getResources().getString(R.string.network_error));
						instance.showMessageDialog(1, bundle);
					}
				}

				@Override
				public void onResponse(Call<TeamListResponse> call, Response<TeamListResponse> response) {
					RequestManager.getInstance().resetSanMarcosTeamsService();
					// Same rule as in onFailure: a paused screen gets its state reset and reloads
					// on the next onResume, but no list update or message now.
					if (instance != null && activity == null) {
						instance.refreshOnResume = true;
						instance.hideProgressIndicator();
						instance.loadingTeams = false;
						instance.handler.sendEmptyMessage(1);
						instance.networkCalls.remove(call);
					}
					
					if(activity == null) {
						if (instance != null) {
							instance.loadingTeams = false;
						}
						return;
					}

					instance.networkCalls.remove(call);
					instance.loadingTeams = false;

					// The spinner and progress indicator are reset before the body is examined, so
					// every outcome below leaves them off.
					instance.handler.sendEmptyMessage(1);
					instance.hideProgressIndicator();

					Logger.logMessage("AddSanMarcosTeamsActivity", "loadTeams(): Success Case");
					// The body is null for an unsuccessful HTTP response; there, errorBody is
					// parsed instead.
					TeamListResponse result = response.body();
					if (response != null && response.isSuccessful()) {
						if (result != null) {
							// status is the application status inside the body, separate from the
							// HTTP code: for example, HTTP 200 with status 403 takes the else
							// branch and shows error.msg if present. A successful response with a
							// null body shows nothing.
							if (result.status == 200) {
								Logger.logMessage("AddSanMarcosTeamsActivity","loadTeams() status : 200");
								instance.handler.sendMessage(instance.handler.obtainMessage(2, result.teams));
							} else {
								Logger.logMessage("AddSanMarcosTeamsActivity", "loadTeams(): Success Case: error case");
								if (result.error != null) {
									Logger.logMessage("AddSanMarcosTeamsActivity", "code = " + result.error.code);
									Logger.logMessage("AddSanMarcosTeamsActivity", "msg = " + result.error.msg);
									instance.showMessageText(result.error.msg);
								}
							}
						}
					} else if (response != null) {
						Logger.logMessage("AddSanMarcosTeamsActivity", "loadTeams(): Un-success Case: " + response.message());
						CommonResponse error = ResponseParser.parseCommonResponse(response.errorBody());
						if(error != null && error.error != null) {
							Logger.logMessage("AddSanMarcosTeamsActivity", "code = " + error.error.code);
							Logger.logMessage("AddSanMarcosTeamsActivity", "msg = " + error.error.msg);
							instance.showMessageText(error.error.msg);
						} else {
							instance.showMessageRes(R.string.network_error);
						}
					} else {
						Logger.logMessage("AddSanMarcosTeamsActivity","loadTeams(): Un-success Case");
						instance.showMessageRes(R.string.network_error);
					}
				}

			});
		}

		/**
		 * Returns false without side effects when paused; when offline it resets loading state,
		 * stops the spinner and shows a dialog before returning false.
		 */
		private boolean checkNetwork() {
			if(activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage("AddSanMarcosTeamsActivity", "isNetworkAvailable(): No N/w Available");
				instance.hideProgressIndicator();
				instance.loadingTeams = false;
				instance.handler.sendEmptyMessage(1);

				Bundle bundle = new Bundle(2);
				bundle.putString("AddSanMarcosTeamsActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString("AddSanMarcosTeamsActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
				instance.showMessageDialog(1, bundle);
				return false;
			} else
				return true;
		}

		/**
		 * Called with this in onCreate, onResume and onActivityResult, and with null in onPause.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}

	private CustomRecyclerView teamList;
	private TeamSearchAdapter adapter;
	private TeamSearchLoader teamLoader;
	private GeneralSwipeRefreshLayout swipeRefresh;
	/**
	 * The unfiltered list from the last successful load; the adapter filters from it and onKeyDown
	 * checks it.
	 */
	private ArrayList<Team> teams;
	/**
	 * True from the start of a request until a callback or an early abort clears it.
	 */
	private boolean loadingTeams = false;
	private SearchHandler handler;
	/**
	 * Consumed by exactly one onResume, which then skips its reload.
	 */
	private boolean skipResume = false;
	/**
	 * The dialog last shown; showMessageDialog dismisses it before showing another, and onPause
	 * dismisses it.
	 */
	private AlertDialog dialog;

	private EditText searchBox;
	/**
	 * Set when a detail screen is opened or a callback arrives while paused; the next onResume
	 * consumes it and reloads.
	 */
	private boolean refreshOnResume;

	private void bindViews() {
		Logger.logLine("AddSanMarcosTeamsActivity", "bindViews()");
		swipeRefresh = (GeneralSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_search_team);
		teamList = (CustomRecyclerView) findViewById(R.id.grid_view_search_team);
		searchBox = (EditText) findViewById(R.id.text_view_search_hint);
		final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
		teamList.setLayoutManager(layoutManager);
		swipeRefresh.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canScrollUp() {
				int itemCount = adapter != null ? adapter.getItemCount() : 0;
				// Returning true hands the drag to the list instead of starting a refresh. For
				// example, when row 3 is the first fully visible row, it returns true and the list
				// scrolls. With no items the position is NO_POSITION, minus one, so only a first
				// child whose top is below the top edge blocks the refresh.
				return (itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0) || (itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) || (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
			}
		});
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Logger.logMessage("AddSanMarcosTeamsActivity", "onRefresh()");
				refreshTeams();
			}
		});

		swipeRefresh.setColorSchemeResources(R.color.accent_color);
		// Keeps the search box drawn above the list where they overlap.
		findViewById(R.id.RelativeLayout_search_box_container).bringToFront();
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit refilters from the master list; before the first load there is no
				// adapter and typing has no effect.
				String text = s.toString();

				if(adapter != null) {
					adapter.filter(text);
				}
			}
		});

		// Any touch on the list hides the keyboard; returning false lets the touch still scroll or
		// click.
		teamList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(AddSanMarcosTeamsActivity.this, AddSanMarcosTeamsActivity.this.searchBox);
				return false;
			}
		});
		UiUtils.hideKeyboardAndRestore(this, searchBox);
	}

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * Built once and reused for every row: one placeholder for loading, empty URI and failure,
	 * memory and disk caching, and a circular crop with a 1.0 light-gray border.
	 */
	private DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

			builder.showImageOnLoading(R.drawable.ic_action_group);
			builder.showImageForEmptyUri(R.drawable.ic_action_group);
			builder.showImageOnFail(R.drawable.ic_action_group);
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.bitmapConfig(Bitmap.Config.ARGB_8888);
			builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
			displayOptions = builder.build();
		}
		return displayOptions;
	}

	/**
	 * onCreate assigns the loader directly, so this lazy path only matters if it is reached first.
	 */
	private TeamSearchLoader getTeamLoader() {
		if (this.teamLoader == null)
			this.teamLoader = new TeamSearchLoader();

		return this.teamLoader;
	}

	private void setupActionBar() {
		Logger.logMessage("AddSanMarcosTeamsActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void refreshTeams() {
		Logger.logMessage("AddSanMarcosTeamsActivity", "refreshSerachTeam()");
		// Ignores pulls while a load is running; loadTeams would otherwise only reset the
		// spinner.
		if (instance.loadingTeams) {
			return;
		}
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(true);
		}
		getTeamLoader().loadTeams();
	}
	
	/**
	 * The order matters: handler and instance must exist before loadTeams, which posts to
	 * instance.handler, and setActivity must run first, or the loader takes its null-activity exit
	 * and loads nothing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine("AddSanMarcosTeamsActivity", "onCreate()");
		setContentView(R.layout.activity_add_san_marcos_team);
        this.handler = new SearchHandler(this);
        instance = this;
        teamLoader = new TeamSearchLoader();
		bindViews();
        setupActionBar();
		this.getTeamLoader().setActivity(this);
		getTeamLoader().loadTeams();
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}

	@Override
	public void onDestroy() {
		Logger.logLine("AddSanMarcosTeamsActivity", "onDestroy()");
		// Resets the search-team service, not the San Marcos service the loader uses.
		RequestManager.getInstance().resetSearchTeamService();
        teams = null;
		// A newer instance of this screen created before this one is destroyed keeps its static
		// reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine("AddSanMarcosTeamsActivity", "onKeyDown()");
		// swallow the search key and a long press on the menu key
		if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getRepeatCount() == 0) {
			return true;
		}

		if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
			return true;
		}

		if (((keyCode == KeyEvent.KEYCODE_BACK))
				&& (event.getRepeatCount() == 0)) {
			// back clears an active search instead of leaving the screen
			String text = searchBox.getText().toString().trim();
			// Back only clears the search when there is text and a non-empty master list;
			// otherwise it leaves the screen normally.
			if(!TextUtils.isEmpty(text) && teams != null && teams.size() > 0) {
				UiUtils.hideKeyboardAndRestore(this, searchBox);
				searchBox.setText(null);
				if(adapter != null) {
					// A null query restores the full master list.
					adapter.filter(null);
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("AddSanMarcosTeamsActivity", "onOptionsItemSelected()");
		switch (item.getItemId()) {
		// The up arrow closes the screen; the event still reaches the base class.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Logger.logLine("AddSanMarcosTeamsActivity", "onPause()");
		if (dialog != null)
			dialog.dismiss();
		// Detaching the loader makes in-flight callbacks take their paused path rather than
		// updating the list or showing messages.
		getTeamLoader().setActivity(null);
		UiUtils.hideKeyboardAndRestore(this, searchBox);

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine("AddSanMarcosTeamsActivity", "onResume()");
		getTeamLoader().setActivity(this);
		// skipResume wins; if both flags are set, refreshOnResume survives until the next resume.
		if(skipResume) {
            skipResume = false;
        } else if(refreshOnResume) {
            refreshOnResume = false;
            getTeamLoader().loadTeams();
        }
	}

	private void showMessageDialog(int type, Bundle bundle) {
		// Both the title and message keys are required; a bundle missing either logs and returns
		// without showing anything.
		if (bundle == null || !(bundle.containsKey("AddSanMarcosTeamsActivity#DIALOG_TITLE") && bundle.containsKey("AddSanMarcosTeamsActivity#DIALOG_MESSAGE"))) {
			Logger.logMessage("AddSanMarcosTeamsActivity", "showDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallows the search key while the dialog is open; other keys keep their default
				// handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				}

				return false;
			}
		});

		builder.setTitle(bundle.getString("AddSanMarcosTeamsActivity#DIALOG_TITLE"));
		builder.setMessage(bundle.getString("AddSanMarcosTeamsActivity#DIALOG_MESSAGE"));

		// Only type 1 gets an OK button, which dismisses the dialog held in the field.
		if (type == 1) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AddSanMarcosTeamsActivity.this.dialog.dismiss();
				}
			});
		}

		// The previous dialog is dismissed even when the check below then skips showing a new one.
		if (dialog != null) {
			dialog.dismiss();
		}

		if (instance == null || instance.isFinishing()) {
			return;
		}
		dialog = builder.create();
		// Tapping outside also closes the dialog.
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}
}
