/*
 * Fetches the list of live events from the server and shows it in a pull-to-refresh list whose
 * rows show teams, scores, period and a countdown of remaining time. Loading starts on resume, on
 * a pull gesture and when the network comes back. EventLoader runs the Retrofit call, and its
 * callbacks hand the schedules to CoverageHandler as message 1; the handler rebuilds the item
 * list, feeds EventAdapter and scrolls. When the fragment was opened with a live id from a push,
 * that same render step opens a detail screen for the matching event, or a schedule screen when
 * none matches. A Timer started from row binding lowers every positive remaining time by one
 * second each second until onPause cancels it.
 */
package com.brirorix.instateam.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.LiveSchedule;
import com.brirorix.instateam.model.LiveScheduleListResponse;
import com.brirorix.instateam.model.LiveScheduleScore;
import com.brirorix.instateam.ui.phone.LiveEventDetailActivity;
import com.brirorix.instateam.ui.phone.ViewScheduleActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Inner classes reach the fragment's views and state through the liveFragment self reference
 * rather than directly, so that field must be set before a load or a render can do anything.
 */
public class LiveCoverageFragment extends BaseFragment {

	private ViewGroup rootView;

	/**
	 * Self reference set in onCreate, onResume and onActivityResult. The handler and the timer
	 * task check it for null before touching the fragment.
	 */
	private LiveCoverageFragment liveFragment;

	
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	private CustomRecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	
	
	/**
	 * Carries the host activity for requests; a null activity makes loadEvents return without a
	 * request.
	 */
	private EventLoader eventLoader;
	private EventAdapter adapter;
	/**
	 * Created in onCreate on the main thread, so its messages and posted runnables run on the main
	 * looper.
	 */
	private CoverageHandler handler;
	
	/**
	 * Rebuilt as a new list on each render message and handed to the adapter, which holds the same
	 * list object.
	 */
	private ArrayList<ScheduleItem> items;
	
	/**
	 * Both are created lazily by the first schedule row bind and are cancelled and nulled in
	 * onPause, so the next bind after resume creates a fresh pair.
	 */
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * True while a request is in flight. loadEvents refuses to start another, and every exit path
	 * and callback sets it back to false.
	 */
	private boolean isLoading;

	/**
	 * -1 means no pending scroll; any other value is used once by the next render, then reset.
	 */
	private int pendingScrollPosition;


	private AlertDialog dialog;
	/**
	 * Live id taken from the launch arguments; the render message uses it once and then clears it.
	 */
	private String pushLiveId;
	
	public LiveCoverageFragment() {
		super();
		isLoading = false;
		// No scroll is pending until something sets a position.
		pendingScrollPosition = -1;
	}

	@Override
	public void onNetworkConnectionUp() {
		Logger.logMessage("LiveCoverageFragment", "networkConnectionUp()");
		// Before onCreate has run there is no self reference, handler or loader to use.
		if(liveFragment == null) {			
			return;
		}
		
		if((getActivity() != null) && !getActivity().isFinishing()) {
			Logger.logMessage("LiveCoverageFragment", "networkConnectionUp(): Re-load live coverage data");
			
			// The spinner is hidden at once; loadEvents shows its own loading state through
			// startLoading.
			swipeRefreshLayout.setRefreshing(false);				
			getEventLoader().loadEvents();
		}		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.logMessage("LiveCoverageFragment", "onActivityResult()");
		// Restores the self reference and re-attaches the activity to the loader, so a load
		// started before onResume is not dropped for lack of an activity.
		liveFragment = this;
		getEventLoader().setActivity(getActivity());
		if(liveFragment == null || getActivity() == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Logger.logMessage("LiveCoverageFragment", "onCreate()");
		
		// Only on first creation; a recreated fragment starts with pushLiveId null, so the push
		// navigation is not repeated after a configuration change.
		if(savedInstanceState == null) {
			
			Bundle bundle = getArguments();
			if(bundle == null) {
				// Fall back to the extras of the host activity's intent.
				Intent httpQueryStringIntent = getActivity().getIntent();
				if(httpQueryStringIntent != null && httpQueryStringIntent.getExtras() != null){
					bundle = httpQueryStringIntent.getExtras();
				}
			}
			
			if(bundle != null) {
				// Missing key or missing bundle leaves pushLiveId null, which turns off every push
				// branch in the render step.
				pushLiveId = bundle.getString("LiveCoverageFragment#LIVE_ID_FROM_PUSH");
			}			
		}
		
		liveFragment = this;
		
		// The handler keeps the activity only weakly and stops processing once it is gone.
		handler = new CoverageHandler(getActivity());
		eventLoader = new EventLoader();
		eventLoader.setActivity(getActivity());
			
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Logger.logMessage("LiveCoverageFragment", "onCreateView()");	
		// Inflated without attaching; the explicit params make the root fill its parent.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_live_coverage, container, false);		
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		bindViews();			
		return rootView;
	}

	/**
	 * Wires the list and the pull-to-refresh to the freshly inflated views. Returns at once when
	 * no root view exists yet.
	 */
	private void bindViews() {
		
		Logger.logMessage("LiveCoverageFragment", "bindViews()");		
		if(rootView == null) {
			return;
		}
		
		layoutManager = new NpaLinearLayoutManager(getActivity());
		recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.RecyclerView_live_coverage_event_list);
		recyclerView.setLayoutManager(layoutManager);					       				
												  	       
	    // Setup refresh listener which triggers new data loading
	    swipeRefreshLayout = (GeneralSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_live_coverage_event);
	    swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {

			@Override
			public boolean canScrollUp() {
				// The gesture becomes a refresh only when this returns false. For example, with 10
				// items and first fully visible position 3 it returns true, so the pull scrolls
				// the list; with position 0 it returns false unless the first child's top is above
				// 0.
				int itemCount = 0;
				if(adapter != null)
					itemCount = adapter.getItemCount();
				
				return (itemCount != 0
						&& (layoutManager.findFirstCompletelyVisibleItemPosition() != 0))
						|| (itemCount == 0
						&& layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
						|| (layoutManager.getChildAt(0) != null && layoutManager
								.getChildAt(0).getTop() > 0);				
			}    	
	    });
	    
	    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

	    	@Override
	    	public void onRefresh() {
	    		// The spinner is dropped right away and the reload reports its progress through
	    		// startLoading and stopLoading instead.
	    		swipeRefreshLayout.setRefreshing(false);				
	    		getEventLoader().loadEvents();			
	    	}    	
	    });
	    
	    //set colour of refresh button
	    swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);

		// After the view is recreated, the adapter from an earlier render is attached again, so
		// rows show before the next load finishes.
		if(adapter != null){
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * A loader made here has no activity until setActivity is called, and loadEvents returns early
	 * until then.
	 */
	private EventLoader getEventLoader() {
		if(eventLoader == null) {
			eventLoader = new EventLoader();
		}
		
		return eventLoader;
	}

	/**
	 * Shows a dialog whose title and message come from the bundle; type 1 adds an OK button that
	 * dismisses it, and any other type shows no button. Both keys must be present, otherwise
	 * nothing is shown.
	 */
	private void showDialog(final int type,
			Bundle bundle) {
		
		if(bundle == null 
				|| !bundle.containsKey("LiveCoverageFragment#DIALOG_TITLE")
				|| !bundle.containsKey("LiveCoverageFragment#DIALOG_MESSAGE")) {
			
			Logger.logMessage("LiveCoverageFragment", "showDialog(): bundle is null");
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consume the first press of the SEARCH key
		        return keyCode == KeyEvent.KEYCODE_SEARCH
		            && event.getRepeatCount() == 0;
			}
		});
		
		builder.setTitle(bundle
				.getString("LiveCoverageFragment#DIALOG_TITLE"));
		builder.setMessage(bundle
				.getString("LiveCoverageFragment#DIALOG_MESSAGE"));
		
		if (type == 1) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog field holds this dialog once create() below has run, so OK closes
					// the one on screen.
					LiveCoverageFragment.this.dialog.dismiss();
				}
			});
		}
		
		// At most one dialog is open; a new one replaces the old one.
		if(dialog != null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onDestroy() {
		
		Logger.logLine("LiveCoverageFragment", "onDestroy()");
		// Resets the live coverage service held by the request manager when the fragment is
		// destroyed.
		RequestManager.getInstance().resetLiveCoverageService();		
		super.onDestroy();
	}

	@Override
	public void onPause() {
				
		Logger.logMessage("LiveCoverageFragment", "onPause()");
		
		// No dialog stays open on a paused activity, and the field is cleared so showDialog starts
		// fresh.
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		
		// With no activity, callbacks that arrive later take their early-exit path and render
		// nothing.
		getEventLoader().setActivity(null);
		if(liveFragment != null) {
			// A cancelled java.util.Timer cannot schedule again, so both fields are nulled to let
			// the next bind create a new Timer and task.
			if(liveFragment.timer != null) {
				liveFragment.timer.cancel();
				liveFragment.timer = null;
			}
			
			if(liveFragment.timerTask != null) {
				liveFragment.timerTask.cancel();
				liveFragment.timerTask = null;
			}
		}
				
		super.onPause();	
	}
	
	@Override
	public void onResume() {
		
		Logger.logMessage("LiveCoverageFragment", "onResume()");
		super.onResume();	
		liveFragment = this;
		MainApplication.flagP = false;
		// The activity must be attached before loadEvents, which returns early without one.
		getEventLoader().setActivity(getActivity());
		refreshOptionsMenu();
		getEventLoader().loadEvents();
	}
	
	/**
	 * Handles two message codes: 0 hides the refresh spinner and 1 renders a schedule list.
	 * Messages arriving after the activity is gone or the fragment is detached are dropped.
	 */
	private class CoverageHandler extends Handler 
	{
		private WeakReference<Activity> activityRef;
		
		CoverageHandler(Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			Logger.logLine("LiveCoverageFragment", "CustomHandler: handleMessage()");
			if(msg == null) {
				return;
			}
			// Late messages from a finished request are ignored here instead of touching views
			// that no longer exist.
			if(activityRef == null 
					|| activityRef.get() == null 
					|| liveFragment == null 
					|| liveFragment.isDetached()
					|| !liveFragment.isAdded()) {
				
				Logger.logLine("LiveCoverageFragment", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
				return;
			}
				
			switch(msg.what) 
			{
				case 0: {
					Logger.logLine("LiveCoverageFragment", "CustomHandler: handleMessage(): " + "RESET_PULLDOWN_REFRESH");
					if(liveFragment.swipeRefreshLayout != null) {
						liveFragment.swipeRefreshLayout.setRefreshing(false);
					}
				} break;				
		
				case 1: {
					Logger.logLine("LiveCoverageFragment", "CustomHandler: handleMessage(): " + "RENDER_LIVE_EVENT_LIST");
					// msg.obj is the schedules list from the server response and may be null,
					// which yields an empty list and the empty-state text.
					List<LiveSchedule> schedules = (List<LiveSchedule>) msg.obj;					
					if(liveFragment.items != null){
						// Clearing also empties the list the adapter still holds until setItems
						// below swaps in the new one.
						liveFragment.items.clear();
						liveFragment.items = null;
					}
					
					liveFragment.items = new ArrayList<ScheduleItem>();
					String matchScheduleType = null;
					String matchTeamId = null;
					String matchScheduleName = null;
					boolean isFollower = false;
					int privilege = 0;
					boolean isFinal = false;
					boolean isLiveUpdate = false;
					int matchLivePosition = 0;
					int itemPosition = 0;
					boolean isMatch = false;
					
					if(schedules != null){
						boolean isPushNotification = false;
						// With a push id, each schedule is checked against it as the list is
						// built.
						if(!TextUtils.isEmpty(pushLiveId))
							isPushNotification = true;
					    for(LiveSchedule liveSchedule : schedules) {
					    	if(liveSchedule != null) {
					    		liveFragment.items.add(liveFragment.new ScheduleItem(liveSchedule));
					    		// The id compare ignores case; if several schedules match, the
					    		// last one's values win.
					    		if(isPushNotification && pushLiveId.equalsIgnoreCase(liveSchedule.scheduleId)){
					    			isMatch = true;
									matchScheduleType = liveSchedule.type;
									matchTeamId = liveSchedule.teamId;
									StringBuilder scheduleNameBuilder = new StringBuilder();
									if(!TextUtils.isEmpty(liveSchedule.scheduleName)){
										scheduleNameBuilder.append(liveSchedule.scheduleName);
										// The label gets " (A)" or " (H)" when the type equals the
										// away or home string. For example, name "Spring Cup" with
										// the away type gives "Spring Cup (A)"; an empty name
										// shows the type alone.
										if(liveSchedule.type.equalsIgnoreCase(liveFragment.getResources().getString(R.string.away_game))) {
											scheduleNameBuilder.append(" (A)");
										} else if(liveSchedule.type.equalsIgnoreCase(liveFragment.getResources().getString(R.string.home_game))) {
											scheduleNameBuilder.append(" (H)");
										}
									} else {
										scheduleNameBuilder.append(liveSchedule.type);
									}
									matchScheduleName = scheduleNameBuilder.toString();
									// itemPosition counts every element of the server list, null
									// ones included.
									matchLivePosition = itemPosition;
									isFollower = liveSchedule.follower;
									privilege = liveSchedule.privilege;
									isFinal = liveSchedule.scoreFinal;
									isLiveUpdate = liveSchedule.liveUpdates;
					    		}
					    	}
					    	itemPosition = itemPosition + 1;
					    }
					}
					
					// The first render creates the adapter and attaches it; later renders swap the
					// list and redraw every row.
					if(liveFragment.adapter != null) {
						liveFragment.adapter.setItems(liveFragment.items);			
						liveFragment.adapter.notifyDataSetChanged();
					} else {
						liveFragment.adapter = new EventAdapter(liveFragment.items);
						liveFragment.recyclerView.setAdapter(liveFragment.adapter);
					}
					
					liveFragment.stopLoading();
					
					// The empty-state text shows only when no item was built.
					if ((liveFragment.items == null) || liveFragment.items.isEmpty()) {
						liveFragment.rootView.findViewById(R.id.TextView_no_live_coverage_event_found).setVisibility(View.VISIBLE);
					} else {
						liveFragment.rootView.findViewById(R.id.TextView_no_live_coverage_event_found).setVisibility(View.GONE);
						// A pending scroll takes precedence over the push match; with neither,
						// matchLivePosition is 0 and the list returns to the top.
						if (liveFragment.pendingScrollPosition != -1) {
							liveFragment.recyclerView.scrollToPosition(liveFragment.pendingScrollPosition);
							liveFragment.pendingScrollPosition = -1;
						} else {
							liveFragment.recyclerView.scrollToPosition(matchLivePosition);
						}
						
						
						// Reached only for a non-empty list and a match whose type is non-empty.
						// The detail screen gets the same extras a row tap sends, with the push id
						// as schedule id.
						if(!TextUtils.isEmpty(matchScheduleType)
								&& liveFragment != null
								&& !liveFragment.isDetached()
								&& liveFragment.getActivity() != null){							
							//start Live Event Detail activity for Live notification push							
							Intent detailIntent = new Intent(liveFragment.getActivity(), LiveEventDetailActivity.class);
							detailIntent.putExtra("LiveEventDetailActivity#SCHEDULE_ID", pushLiveId);
							detailIntent.putExtra("LiveEventDetailActivity#TEAM_ID", matchTeamId);
							detailIntent.putExtra("LiveEventDetailActivity#SCHEDULE_TYPE", matchScheduleType);
							detailIntent.putExtra("LiveEventDetailActivity#SCHEDULE_NAME", matchScheduleName);
							detailIntent.putExtra("LiveEventDetailActivity#IS_FOLLOWER", isFollower);
							detailIntent.putExtra("LiveEventDetailActivity#PRIVILAGE", privilege);
							detailIntent.putExtra("LiveEventDetailActivity#IS_FINAL_SCORE_SET", isFinal);
							detailIntent.putExtra("LiveEventDetailActivity#LIVE_UPDATE", isLiveUpdate);																					
							liveFragment.startActivity(detailIntent);							
						}
					}
					
					// A push id with no matching schedule opens the schedule screen for that id
					// instead, after clearing the app's selected schedule. A match with an empty
					// type opens neither screen.
					if(!isMatch && !TextUtils.isEmpty(pushLiveId)) {
						Intent scoreInfoIntent = new Intent(liveFragment.getActivity(), ViewScheduleActivity.class);
						scoreInfoIntent.putExtra("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID", pushLiveId);
						MainApplication app = (MainApplication) liveFragment.getActivity().getApplication();
						app.setSelectedSchedule(null);
						liveFragment.startActivity(scoreInfoIntent);
					}			
					// Cleared so later refreshes and resumes do not open the push screen again.
					pushLiveId = null;
				} break;
				
				default: break;		
			}		
		}

	}
	
	/**
	 * Builds two row kinds: type 1 for items with a schedule and type 2, a title row, for items
	 * without one.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private ArrayList<ScheduleItem> items;

	    EventAdapter(ArrayList<ScheduleItem> list)
	    {
	        this.items = list;
	    }

	    /**
	     * Read by the countdown task so it updates the list the adapter is showing now.
	     */
	    public ArrayList<ScheduleItem> getItems() {
			return items;
		}

		public void setItems(ArrayList<ScheduleItem> items) {
			this.items = items;
		}

		@Override
		public int getItemCount() 
		{
		    if(items == null)
		        return 0;

		    return items.size();
		}

		@Override
		public int getItemViewType(int position) 
		{
			// These two values must match the cases in onCreateViewHolder.
			if(items.get(position).schedule != null) {
				return 1;						
			}
				
			return 2;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
		{
			ScheduleItem scheduleItem = items.get(position);
			// An empty title is set as null text so a recycled row does not keep an older title.
			if(holder instanceof TitleViewHolder) {
				TitleViewHolder titleHolder = (TitleViewHolder) holder;
				if(!TextUtils.isEmpty(scheduleItem.title)) {
					titleHolder.titleText.setText(scheduleItem.title);
				} else {
					titleHolder.titleText.setText((String) null);
				}
			} else if(holder instanceof EventViewHolder) {
								
				final LiveSchedule schedule = scheduleItem.schedule;
				if(schedule != null) {
					final EventViewHolder scheduleHolder = (EventViewHolder) holder;
					
					// The listener is set again on each bind so a recycled row opens its current
					// schedule.
					scheduleHolder.rootView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent scheduleDetailIntent = new Intent(LiveCoverageFragment.this.liveFragment.getActivity(),
									LiveEventDetailActivity.class);
							scheduleDetailIntent.putExtra(
									"LiveEventDetailActivity#TEAM_ID",
									schedule.teamId);
							scheduleDetailIntent.putExtra(
									"LiveEventDetailActivity#SCHEDULE_ID",
									schedule.scheduleId);
							scheduleDetailIntent.putExtra(
									"LiveEventDetailActivity#SCHEDULE_TYPE",
									schedule.type);
							scheduleDetailIntent.putExtra(
									"LiveEventDetailActivity#IS_FOLLOWER",
									schedule.follower);
							scheduleDetailIntent.putExtra(
									"LiveEventDetailActivity#PRIVILAGE",
									schedule.privilege);
							scheduleDetailIntent.putExtra(
									"LiveEventDetailActivity#IS_FINAL_SCORE_SET",
									schedule.scoreFinal);
							scheduleDetailIntent.putExtra(
									"LiveEventDetailActivity#LIVE_UPDATE",
									schedule.liveUpdates);

							// The tap label uses the full type in brackets, unlike the row's
							// (A)/(H) suffix: "Spring Cup" with type "Home" gives "Spring Cup
							// (Home)".
							StringBuilder scheduleNameBuilder = new StringBuilder();
							if (!TextUtils.isEmpty(schedule.scheduleName)) {
								scheduleNameBuilder.append(schedule.scheduleName);
							}
							
							if (!TextUtils.isEmpty(schedule.type)) {
								scheduleNameBuilder.append(" (" + schedule.type + ")");
							}
							scheduleDetailIntent
									.putExtra(
											"LiveEventDetailActivity#SCHEDULE_NAME",
											scheduleNameBuilder.toString());

							liveFragment.startActivity(scheduleDetailIntent);
						}
					});		
					
					Resources res = liveFragment.getResources();
															
					StringBuilder scheduleNameBuilder = new StringBuilder();
					if (!TextUtils.isEmpty(schedule.scheduleName)) {
						scheduleNameBuilder.append(schedule.scheduleName);
						if (schedule.type.equalsIgnoreCase(res
								.getString(R.string.away_game))) {
							scheduleNameBuilder.append(" (A)");
						} else if (schedule.type.equalsIgnoreCase(res
								.getString(R.string.home_game))) {
							scheduleNameBuilder.append(" (H)");
						}
					} else {
						scheduleNameBuilder.append(schedule.type);
					}
					scheduleHolder.eventNameText.setText(scheduleNameBuilder.toString());
					scheduleHolder.team1NameText.setText(schedule.teamName);
								
					// With an opponent name the row shows the versus layout and, when there is a
					// score, both score boxes; without one all opponent and score views are
					// hidden.
					if(!TextUtils.isEmpty(schedule.opponentTeamName)) {
						scheduleHolder.team2InfoContainer.setVisibility(View.VISIBLE);
						scheduleHolder.vsLabelText.setVisibility(View.VISIBLE);
						scheduleHolder.vsLabelText.setText(res.getString(R.string.vs));
						scheduleHolder.team2NameText.setText(schedule.opponentTeamName);
						scheduleHolder.ourTeamLabelText.setVisibility(View.VISIBLE);
						scheduleHolder.opponentTeamLabelText.setVisibility(View.VISIBLE);
						if(schedule.score != null) {
							// A home score of -1 hides both score boxes even though a score object
							// exists.
							if(schedule.score.homeScore == -1) {
								scheduleHolder.team1ScoreContainer.setVisibility(View.GONE);
								scheduleHolder.team2ScoreContainer.setVisibility(View.GONE);
							} else {
								scheduleHolder.team1ScoreContainer.setVisibility(View.VISIBLE);
								scheduleHolder.team2ScoreContainer.setVisibility(View.VISIBLE);
								scheduleHolder.opponentScoreText.setText(schedule.score.opponentScore + "");
								scheduleHolder.ourScoreText.setText(schedule.score.homeScore + "");									
								// Both scores share one colour: black when level, primary colour
								// when our team leads, red when it trails.
								if(schedule.score.homeScore == schedule.score.opponentScore) {
									scheduleHolder.ourScoreText.setTextColor(liveFragment.getResources().getColor(android.R.color.black));
									scheduleHolder.opponentScoreText.setTextColor(liveFragment.getResources().getColor(android.R.color.black));
								} else if(schedule.score.homeScore > schedule.score.opponentScore) {
									scheduleHolder.ourScoreText.setTextColor(liveFragment.getResources().getColor(R.color.primary_color));									
									scheduleHolder.opponentScoreText.setTextColor(liveFragment.getResources().getColor(R.color.primary_color));
								} else {
									scheduleHolder.ourScoreText.setTextColor(liveFragment.getResources().getColor(R.color.red));	
									scheduleHolder.opponentScoreText.setTextColor(liveFragment.getResources().getColor(R.color.red));
								}
							}
						} else {
							scheduleHolder.team1ScoreContainer.setVisibility(View.GONE);
							scheduleHolder.team2ScoreContainer.setVisibility(View.GONE);
						}						
					} else {
						scheduleHolder.team2InfoContainer.setVisibility(View.GONE);
						scheduleHolder.vsLabelText.setVisibility(View.GONE);
						scheduleHolder.ourTeamLabelText.setVisibility(View.GONE);
						scheduleHolder.opponentTeamLabelText.setVisibility(View.GONE);
						scheduleHolder.team1ScoreContainer.setVisibility(View.GONE);
						scheduleHolder.team2ScoreContainer.setVisibility(View.GONE);
					}
									
					// Without a score object the whole time area is hidden.
					if(schedule.score != null) {
						scheduleHolder.timeContainer.setVisibility(View.VISIBLE);
						if(!TextUtils.isEmpty(schedule.score.period)) {
							scheduleHolder.periodLabelText.setVisibility(View.VISIBLE);
							scheduleHolder.periodText.setVisibility(View.VISIBLE);
							scheduleHolder.periodText.setText(schedule.score.period);
						} else {
							scheduleHolder.periodText.setVisibility(View.GONE);
							scheduleHolder.periodLabelText.setVisibility(View.GONE);
						}
						
						// score.time is read as seconds and turned into milliseconds for TimeUnit.
						long timeToDisplay = schedule.score.time * 1000;
				        
						// Zero or less hides the countdown, so a row stops showing time once the
						// task has brought it down to 0.
						if(timeToDisplay > 0) {
							long minutes = TimeUnit.MILLISECONDS.toMinutes(timeToDisplay);
							long hours = TimeUnit.MILLISECONDS.toHours(timeToDisplay);
							String timeString = "";
							// Example: 3725 s gives hours 1 and total minutes 62, so minutes
							// becomes 2 and seconds 3725 − 3720 = 5, shown as "01:02:05".
							if(hours > 0) {
				            	if(hours > 0) {
				            		minutes = minutes - 60 * hours;
				            	}
				            	
								timeString = String
		            					.format(
		            							"%02d:%02d:%02d",
		            							hours,
		            							minutes,
		            							TimeUnit.MILLISECONDS.toSeconds(timeToDisplay)
		            									- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeToDisplay)));
							} else {
							
								// Under an hour only minutes and seconds show: 95 s gives "01:35".
								timeString = String
                						.format(
                								"%02d:%02d",
                								minutes,
                								TimeUnit.MILLISECONDS.toSeconds(timeToDisplay)
                										- TimeUnit.MINUTES.toSeconds(minutes));
							}
							scheduleHolder.timeRemainingText.setText(timeString);
							scheduleHolder.timeRemainingLabelText.setVisibility(View.VISIBLE);
							scheduleHolder.timeRemainingText.setVisibility(View.VISIBLE);
						} else {
							scheduleHolder.timeRemainingLabelText.setVisibility(View.GONE);
							scheduleHolder.timeRemainingText.setVisibility(View.GONE);
						}					
					} else {
						scheduleHolder.timeContainer.setVisibility(View.GONE);
						scheduleHolder.periodText.setVisibility(View.GONE);
						scheduleHolder.periodLabelText.setVisibility(View.GONE);
						scheduleHolder.timeRemainingLabelText.setVisibility(View.GONE);
						scheduleHolder.timeRemainingText.setVisibility(View.GONE);
					}
										
					// Count down the remaining time of every live event once a second
					if(liveFragment.timer == null){
						// One Timer serves all rows; the first bind after creation or resume makes
						// it.
						liveFragment.timer = new Timer();
					}
					if(liveFragment.timerTask == null){
						// Created once and then reused by every later bind until onPause clears
						// it.
						liveFragment.timerTask = new TimerTask() {
							
							@Override
							public void run() {
								
								// Runs on the Timer's own thread, so nothing here touches views
								// directly.
								if(liveFragment == null) {
									return;
								}

								Logger.logMessage("LiveCoverageFragment", "Run()");
								// Posting to the handler moves the decrement and the redraw onto
								// the main thread, where the adapter and its list are used.
								liveFragment.handler.post(new Runnable() {
									
									@Override
									public void run() {
										if(liveFragment.adapter != null) {
											ArrayList<ScheduleItem> scheduleList = liveFragment.adapter.getItems();
											if(scheduleList != null && scheduleList.size() > 0) {
												Logger.logMessage("LiveCoverageFragment", "Run(): update times");
												for(ScheduleItem item : scheduleList) {
													// Only positive times are lowered, so each countdown
													// stops at 0 and its row then hides the time.
													if(item != null
															&& item.schedule != null
															&& item.schedule.score != null
															&& item.schedule.score.time > 0) {
														item.schedule.score.time = item.schedule.score.time - 1;
														Logger.logMessage("LiveCoverageFragment", "Run(): time : " + item.schedule.score.time);
													}
												}
											}									
																						
											// A full redraw each second rebinds every row; binding
											// sees the task already exists and does not start
											// another.
											liveFragment.adapter.notifyDataSetChanged();
										}
									}
								});
							}
						};
						// First run one second after scheduling, then every second.
						liveFragment.timer.schedule(liveFragment.timerTask, 1000, 1000);					
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType)
		{
			// Any view type other than 1 or 2 throws with a message from the app's resources.
			if(viewType == 1) {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_live_event_list, parent, false);
			    return new EventViewHolder(view);	
			} else if(viewType == 2) {
				View titleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_title, parent, false);
				return new TitleViewHolder(titleView);				
			}
			
			throw new RuntimeException(liveFragment.getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
		}

		private class TitleViewHolder extends RecyclerView.ViewHolder 
		{	
			TextView titleText;
			
			TitleViewHolder(View itemView) {
				super(itemView);
				titleText = (TextView) itemView.findViewById(R.id.text_view_title);
			}
		}
		
		private class EventViewHolder extends RecyclerView.ViewHolder 
		{
			private View rootView;
			private TextView eventNameText;
			private TextView team1NameText;
			private TextView team2NameText;
			private TextView periodText;
			private TextView periodLabelText;
			private TextView ourScoreText;
			private TextView opponentScoreText;
			private TextView timeRemainingLabelText;
			private TextView timeRemainingText;
			private RelativeLayout timeContainer;
			private TextView vsLabelText;
			private RelativeLayout team2InfoContainer;
			private TextView ourTeamLabelText;
			private TextView opponentTeamLabelText;
			private FrameLayout team1ScoreContainer;
			private FrameLayout team2ScoreContainer;
			
		    EventViewHolder(View itemView) 
		    {
		    	super(itemView);

		    	rootView = itemView;
		    	eventNameText = (TextView) itemView.findViewById(R.id.TextView_event_name);
		    	team1NameText = (TextView) itemView.findViewById(R.id.TextView_team_name_1);
		    	team2NameText = (TextView) itemView.findViewById(R.id.TextView_team_name_2);
		    	periodText = (TextView) itemView.findViewById(R.id.TextView_period);
		    	periodLabelText = (TextView) itemView.findViewById(R.id.TextView_period_label);
		    	ourScoreText = (TextView) itemView.findViewById(R.id.TextView_our_team_score);
		    	opponentScoreText = (TextView) itemView.findViewById(R.id.TextView_opponent_team_score);
		    	timeRemainingLabelText = (TextView) itemView.findViewById(R.id.TextView_time_remaining_label);
		    	timeRemainingText = (TextView) itemView.findViewById(R.id.TextView_time_remaining);
		    	timeContainer = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_time_container);
		    	vsLabelText = (TextView) itemView.findViewById(R.id.TextView_vs_label);
		    	team2InfoContainer = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_team_2_info_container);
		    	team1ScoreContainer = (FrameLayout) itemView.findViewById(R.id.FrameLayout_team_1_score);
		    	team2ScoreContainer = (FrameLayout) itemView.findViewById(R.id.FrameLayout_team_2_score);
		    	ourTeamLabelText = (TextView) itemView.findViewById(R.id.TextView_our_team_label);
		    	opponentTeamLabelText = (TextView) itemView.findViewById(R.id.TextView_opponent_team_label);
		    }
		}
	}
	
	/**
	 * One list row: a schedule row when schedule is set, a title row otherwise.
	 */
	class ScheduleItem {
		
		public LiveSchedule schedule;
		public String title;
		
		ScheduleItem(LiveSchedule liveSchedule) {
			this.schedule = liveSchedule;
		}
	}
	
	
	/**
	 * Loads the live schedule list for the activity it holds. The activity is cleared in onPause,
	 * and a null activity makes loads and callbacks return early.
	 */
	public class EventLoader 
	{
	    private Activity activity;
		
		void setActivity(Activity activity) {
			this.activity = activity;
		}
		
		void loadEvents() 
		{			
			Logger.logLine("LiveCoverageFragment", "loadLiveCoverageEventList()");
			// Only one request at a time: a call made while one is in flight returns here, and
			// every later exit sets the flag back.
			if(!liveFragment.isLoading) {
				liveFragment.isLoading = true;
			} else {				
				return;
			}
			
			if(activity == null) {
				liveFragment.isLoading = false;
				return;
			}
						
			// A missing network already reset the state and showed a dialog inside
			// isNetworkAvailable, so only a return is needed.
			if (!isNetworkAvailable()) {				
				liveFragment.isLoading = false;
				return;
			}			
			
			liveFragment.startLoading();
			
			swipeRefreshLayout.setRefreshing(false);						
					    
		    // The call is recorded in the host activity's networkCalls list and removed in both
		    // callbacks; the cast needs the host to be a BaseActivity.
		    Call<LiveScheduleListResponse> liveCoverageServiceCall = RequestManager.getInstance().getLiveCoverageService(activity).fetchLiveSchedules();
		    ((BaseActivity) getActivity()).networkCalls.add(liveCoverageServiceCall);

			liveCoverageServiceCall.enqueue(new Callback<LiveScheduleListResponse>() {

				@Override
				public void onResponse(Call<LiveScheduleListResponse> call, Response<LiveScheduleListResponse> response) {

					// A response after onPause, while the fragment is still attached, resets
					// loading and the spinner and unregisters the call; the check just below then
					// skips rendering.
					if (liveFragment != null && activity == null && getActivity() != null) {
						liveFragment.stopLoading();
						liveFragment.isLoading = false;
						liveFragment.handler.sendEmptyMessage(0);
						if (getActivity() != null) {
							((BaseActivity) getActivity()).removeNetworkCall(call);
						}
					}

					if (activity == null) {
						return;
					}

					((BaseActivity) getActivity()).removeNetworkCall(call);

					// Cleared before the outcome is read, so success and failure both allow the
					// next load.
					liveFragment.isLoading = false;

					liveFragment.handler.sendEmptyMessage(0);

					Logger.logMessage("LiveCoverageFragment", "loadLiveCoverageEventList()(): Success Case");
					
					if(response != null && response.isSuccessful()) {							
						LiveScheduleListResponse liveScheduleListResponse = response.body();
						if(liveScheduleListResponse != null) {
							// Success also needs status 200 inside the body; any other status
							// shows the server's error text when it has one.
							if(	liveScheduleListResponse.status == 200) {
								Logger.logMessage("LiveCoverageFragment", "Live event list loaded");									
								// Rendering is left to handler message 1, which receives the
								// server's schedules list.
								Message msg = liveFragment.handler.obtainMessage(1, liveScheduleListResponse.schedules);
								liveFragment.handler.sendMessage(msg);									
							} else {
								Logger.logMessage("LiveCoverageFragment", "loadLiveCoverageEventList(): Success Case: error case");
								liveFragment.handler.sendEmptyMessage(0);
								if(liveScheduleListResponse.error != null) {
									Logger.logMessage("LiveCoverageFragment", "code = " + liveScheduleListResponse.error.code);
									Logger.logMessage("LiveCoverageFragment", "msg = " + liveScheduleListResponse.error.msg);
									((BaseActivity) getActivity()).showMessageText(liveScheduleListResponse.error.msg);
								}
								liveFragment.stopLoading();
							}								
						} else {
							liveFragment.stopLoading();
						}							
					} else {
						liveFragment.stopLoading();						
						if(response != null) {
							Logger.logMessage("LiveCoverageFragment", "loadLiveCoverageEventList(): Un-success Case: " + response.message());	
							// The error body is parsed for a server message; without one the
							// generic network error text is shown.
							CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
							if(commonResponse != null && commonResponse.error != null) {
								Logger.logMessage("LiveCoverageFragment", "code = " + commonResponse.error.code);
								Logger.logMessage("LiveCoverageFragment", "msg = " + commonResponse.error.msg);
								((BaseActivity) getActivity()).showMessageText(commonResponse.error.msg);	
							} else {
								((BaseActivity) getActivity()).showMessageRes(R.string.network_error);						
							}
						} else {
							Logger.logMessage("LiveCoverageFragment", "loadLiveCoverageEventList(): Un-success Case");	
							((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
						}
					}
				}

				@Override
				public void onFailure(Call<LiveScheduleListResponse> call, Throwable t) {
					// Same cleanup as in onResponse for a call that fails after onPause.
					if (liveFragment != null && activity == null) {
						liveFragment.stopLoading();
						liveFragment.isLoading = false;
						liveFragment.handler.sendEmptyMessage(0);
						if (getActivity() != null) {
							((BaseActivity) getActivity()).removeNetworkCall(call);
						}
					}

					if (activity == null) {
						return;
					}

					((BaseActivity) getActivity()).removeNetworkCall(call);

					liveFragment.isLoading = false;

					liveFragment.handler.sendEmptyMessage(0);

					liveFragment.stopLoading();

					Logger.logMessage("LiveCoverageFragment", "loadLiveCoverageEventList(): ERROR Case");
					
					// A cancelled call shows no dialog; any other failure shows the network error
					// dialog.
					if(!call.isCanceled()) {
						Bundle dialogBundle = new Bundle(2);
						// Goes through showDialog, so this error dialog replaces any dialog
						// already open.
						dialogBundle.putString("LiveCoverageFragment#DIALOG_TITLE",	liveFragment.getResources().getString(R.string.app_name));
						dialogBundle.putString("LiveCoverageFragment#DIALOG_MESSAGE", liveFragment.getResources().getString(R.string.network_error));
						liveFragment.showDialog(1, dialogBundle);
					}
				}
			});
		}		
		
		/**
		 * Returns false without an activity or without a network. In the second case it also ends
		 * loading, clears the spinner and shows a no-network dialog, so callers need only return.
		 */
		private boolean isNetworkAvailable() 
		{
			if(activity == null) {
				return false;				
			}
			
			if(!NetworkUtils.isNetworkAvailable(activity)) {						
				Logger.logMessage("LiveCoverageFragment", "isNetworkAvailable(): No N/w Available");
				liveFragment.stopLoading();
				liveFragment.isLoading = false;
				liveFragment.handler.sendEmptyMessage(0);
				Bundle b = new Bundle(2);
        		b.putString("LiveCoverageFragment#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
        		b.putString("LiveCoverageFragment#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
        		liveFragment.showDialog(1, b);
				return false;
			}
			
			return true;
		}
		
	}
}
