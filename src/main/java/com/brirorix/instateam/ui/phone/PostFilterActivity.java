/*
 * Lets the user build a filter for social posts by media type, date range, teams or members, and
 * one event. The filter is kept in a CachePostFilter, which is read from the launching intent or
 * the saved state, shown on the views, and returned to the caller as JSON when applied. Team
 * lists, members and schedules are fetched on demand by FilterDataLoader through Retrofit, and
 * successful responses are posted to UiHandler, which caches the data and opens the matching
 * selection dialog. One requestInProgress flag keeps the loads from overlapping. onPause and
 * onResume detach and reattach the loader's activity, so callbacks that arrive while paused only
 * reset state. Each selection dialog writes its choice into the view text, the view tag and the
 * filter cache.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CachePostFilter;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.PostFilterMember;
import com.brirorix.instateam.model.PostFilterMembersResponse;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleListResponse;
import com.brirorix.instateam.model.SchedulesByDate;
import com.brirorix.instateam.model.SelectedMemberWithTeamId;
import com.brirorix.instateam.model.SocialMediaType;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamFeatures;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.BoundedDatePickerDialog;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Filter UI activity for Social media
 * 
 */
public class PostFilterActivity extends BaseActivity
{
	private static final String LOG_TAG = "PostFilterActivity";
	/**
	 * One key serves three bundles: the launching intent's extra with the filter to edit, the
	 * result intent sent back by apply, and the saved-instance bundle. Each holds the
	 * CachePostFilter as a Gson JSON string.
	 */
	private static final String BUNDLE_KEY_FILTER_PRESET = "PostFilterActivity#FILTER_PRESET";
	
	/**
	 * The date views carry two values. The text is the formatted date shown to the user. The tag
	 * is a year-month-day string that showDatePicker parses to seed and bound the picker, and an
	 * empty tag means no date is set.
	 */
	private TextView fromDateView;
	private TextView toDateView;
	
	/**
	 * Last team list received, set by the SHOW_TEAM_LIST handler or by the paused branch of
	 * loadTeamList. showTeamListForSelection builds the dialog rows from its teams and
	 * followTeams.
	 */
	private TeamListResponse teamListResponse;
	/**
	 * Copy of the members from the last successful member load, and null until one arrives. A
	 * response with null members leaves the previous copy in place.
	 */
	private ArrayList<PostFilterMember> teamMembers;
	/**
	 * Flattened schedules cached by the UPDATE_SCHEDULE_LIST handler. The events view reuses them
	 * when non-empty instead of loading again.
	 */
	private ArrayList<ScheduleItem> scheduleItems;
	/**
	 * Id of the chosen event, or null. ScheduleSelectionAdapter reads it when constructed to
	 * pre-check the matching row.
	 */
	private String scheduleId;
	
	/**
	 * Both adapters are created on the first dialog and reused afterwards; later openings replace
	 * their lists through setMembers and setTeams.
	 */
	private MemberSelectionAdapter memberAdapter;
	private TeamSelectionAdapter teamAdapter;
	
	/**
	 * Created in onCreate before any loader can run. Loader callbacks post results to it rather
	 * than building dialogs themselves.
	 */
	private UiHandler uiHandler;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions memberImageOptions;
	private DisplayImageOptions groupImageOptions;
	
	/**
	 * Created lazily by getFilterLoader; its activity reference is set in onResume and cleared in
	 * onPause.
	 */
	private FilterDataLoader filterLoader;

	/**
	 * Null means no filter is applied. getCachePostFilter creates it on the first edit, and the
	 * reset button sets it back to null.
	 */
	private CachePostFilter cachePostFilter;
	
	/**
	 * Point at the select-all box in the most recently inflated dialog layout. The adapters write
	 * to them while binding, so each must be assigned before its adapter is created or refilled.
	 */
	private CheckBox selectAllMembersBox;
	private CheckBox selectAllTeamsBox;
	
	/**
	 * Shared by all three loaders, so only one request runs at a time. A second load attempt while
	 * one is in flight returns silently.
	 */
	private boolean requestInProgress;
	
	
	/**
	 * Display data for one date header in the event list. getHeaderView gives highlighted
	 * precedence over markedGreen, and falls back to gray when neither is set.
	 */
	class SectionHeaderData
	{
		public String dayText;
		public String monthText;
		public String yearText;
		public String titleText;
		public boolean highlighted;
		public boolean markedGreen;
		
		
		public SectionHeaderData(String dayText, String monthText, String yearText, String titleText, boolean showPlusSignIcon, boolean highLighted, boolean markedGreen)
		{
			this.dayText = dayText;
			this.monthText = monthText;
			this.yearText = yearText;
			this.titleText = titleText;
			this.highlighted = highLighted;
			this.markedGreen = markedGreen;
		}
	}
	
	
	/**
	 * One row of the event list. position is the index of the date group the schedule came from
	 * and serves as its sticky header id, so rows with the same position sit under one header.
	 */
	class ScheduleItem
	{
		int position;
		Schedule schedule;
		SectionHeaderData header;
		
		
		ScheduleItem(int position, Schedule schedule, SectionHeaderData header)
		{
			this.position = position;
			this.schedule = schedule;
			this.header = header;
		}
	}
	
	
	/**
	 * Loads filter data: team list, team members and schedule list.
	 *
	 */
	class FilterDataLoader
	{
		/**
		 * Null while the activity is paused. The callbacks treat null as "screen paused" and then
		 * only reset state instead of touching the UI.
		 */
		private Activity activity;
		
		
		public void setActivity(Activity activity)
		{
			this.activity = activity;
		}
		
		
		/**
		 * Returns false when detached or offline. When offline it also hides the progress
		 * indicator, clears requestInProgress and shows a network alert before returning.
		 */
		private boolean checkNetwork()
		{
			if(activity == null)
				return(false);
			
			if(!NetworkUtils.isNetworkAvailable(activity))
			{
				Logger.logMessage(LOG_TAG, "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				requestInProgress = false;
				
				showAlertDialog(createAlertDialogBuilder()
				.setTitle(R.string.network_not_available_title)
				.setMessage(R.string.network_not_available_msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}));
				
				return(false);
			}
			
			return(true);
		}
		
		
		/**
		 * Fetches the user's teams. Success posts SHOW_TEAM_LIST to uiHandler. Errors are shown as
		 * alerts or messages built from the response body or the error body.
		 */
		void loadTeamList()
		{
			Logger.logLine(LOG_TAG, "getTeamList()");
			
			if(requestInProgress)
				return;
			
			// Set before the remaining checks so that overlapping calls stop at the guard above.
			// Each early return below clears it again.
			requestInProgress = true;
			
			if(activity == null)
			{
				requestInProgress = false;
				return;
			}
			
			if(!checkNetwork())
			{
				requestInProgress = false;
				return;
			}
			
			showProgressIndicator();
			
			// The call is tracked in networkCalls, and the callback paths that go on to handle the
			// result remove it.
			Call<TeamListResponse> call = RequestManager.getInstance().getTeamListService(activity).getTeamList();
			
			networkCalls.add(call);
			call.enqueue(new Callback<TeamListResponse>()
			{
				// A failure while paused only resets the request state. A failure while finishing
				// returns without touching the UI. Cancelled calls get no alert.
				@Override
				public void onFailure(Call<TeamListResponse> call, Throwable t)
				{
					// Activity paused: only reset the request state.
					if(activity == null && !isFinishing())
					{
						hideProgressIndicator();
						requestInProgress = false;
						PostFilterActivity.this.removeNetworkCall(call);
					}
					
					// Covers both the paused case handled just above and a finishing activity, so
					// nothing below runs on a screen that is gone.
					if(activity == null || isFinishing())
						return;
					
					PostFilterActivity.this.removeNetworkCall(call);
					requestInProgress = false;
					hideProgressIndicator();
					
					Logger.logMessage(LOG_TAG, "loadTeamList(): onFailure()");
					
					if(!call.isCanceled())
					{
						showAlertDialog(createAlertDialogBuilder()
						.setTitle(R.string.app_name)
						.setMessage(R.string.network_error)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}));
					}
				}
				
				
				// Unlike the other loaders, a response that arrives while paused is still stored:
				// the team cache, feature preferences and ad settings are saved as SHOW_TEAM_LIST
				// does, but no dialog or error is shown.
				@Override
				public void onResponse(Call<TeamListResponse> call, Response<TeamListResponse> apiResponse)
				{
					// Activity paused: still store the loaded team data, but do not update the UI.
					if(activity == null && !isFinishing())
					{
						hideProgressIndicator();
						requestInProgress = false;
						Logger.logMessage(LOG_TAG, "loadTeamList()(): Success Case: screen paused.");
						
						teamListResponse = apiResponse.body();
						
						// body() is null for an unsuccessful HTTP response, so only a parsed body
						// with status 200 is stored here.
						if(teamListResponse != null && teamListResponse.status == 200)
						{
							Logger.logMessage(LOG_TAG, "screen paused: Team list loaded");
							
							// Save to cache.
							((MainApplication)getApplication()).setTeams(teamListResponse.teams);
							
							
							// Store team features in preference store as JSON String
							ArrayList<TeamFeatures> teamFeatures = new ArrayList<TeamFeatures>();
							
							if(teamListResponse.teams != null)
							{
								TeamFeatures newFeature;
								for(Team team : teamListResponse.teams)
								{
									newFeature = new TeamFeatures();
									newFeature.teamId = team.teamId;
									// The copy constructor needs a non-null features map on every
									// team. The copy keeps the stored entry independent of the
									// Team object.
									newFeature.features = new HashMap<String, Boolean>(team.features);
									teamFeatures.add(newFeature);
								}
							}
							
							// save as JSON string in preference
							String teamFeatureList = new Gson().toJson(teamFeatures, new TypeToken<ArrayList<TeamFeatures>>()
							{
							}.getType());
							// The TypeToken makes Gson write the list as a JSON array with one
							// object per team, each carrying teamId and features; three teams give
							// an array of three objects.
							PreferenceStore.setTeamFeatures(teamFeatureList);
							
							// UserFeatures
							if(teamListResponse.userFeatures != null)
							{
								// Save as JSON String in preferences
								String userFeaturesJson = (new Gson()).toJson(teamListResponse.userFeatures, new TypeToken<HashMap<String, Boolean>>()
								{
								}.getType());
								PreferenceStore.setUserFeatures(userFeaturesJson);
							}
							
							// Each of the four ad keys is copied into its own preference. A key
							// missing from the map yields null from get().
							if(null != teamListResponse.adSettings){
								PreferenceStore.setSponsorListingsDisplayOn(teamListResponse.adSettings.get("sponsor"));
								PreferenceStore.setFullScreenAdsDisplayOn(teamListResponse.adSettings.get("interstitial"));
								PreferenceStore.setBannerAdsDisplayOn(teamListResponse.adSettings.get("banner"));
								PreferenceStore.setEmailAdsDisplayOn(teamListResponse.adSettings.get("email"));
							}
						}
						
						// No errors to be shown on paused activity.
						PostFilterActivity.this.removeNetworkCall(call);
					}
					
					// Stops after the paused branch above, and also when the activity is
					// finishing.
					if(activity == null || isFinishing())
						return;
					
					requestInProgress = false;
					
					Logger.logMessage(LOG_TAG, "loadTeamList(): Success Case");
					
					PostFilterActivity.this.removeNetworkCall(call);
					
					// A status of 200 hands the response to uiHandler, which hides the progress
					// indicator itself. Any other status shows the server message when there is
					// one, and then hides the indicator here.
					if(apiResponse != null && apiResponse.isSuccessful())
					{
						TeamListResponse response = apiResponse.body();
						
						if(response != null)
						{
							if(response.status == 200)
							{
								Logger.logMessage(LOG_TAG, "Team list loaded");
								
								// The message object is the whole response; the handler reads
								// teams, followTeams, userFeatures and adSettings from it.
								uiHandler.sendMessage(uiHandler.obtainMessage(UiHandler.SHOW_TEAM_LIST, response));
							}
							else
							{
								Logger.logMessage(LOG_TAG, "loadTeamList(): Success Case: error case");
								
								if(response.error != null)
								{
									Logger.logMessage(LOG_TAG, "code = " + response.error.code);
									Logger.logMessage(LOG_TAG, "msg = " + response.error.msg);
									
									
									showAlertDialog(createAlertDialogBuilder()
									.setTitle(R.string.app_name)
									.setMessage(response.error.msg)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									}));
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
						// HTTP-level failure. The error body is parsed into a CommonResponse to
						// find a server message, and the generic network error is shown when none
						// is found.
						hideProgressIndicator();
						
						if(apiResponse != null)
						{
							Logger.logMessage(LOG_TAG, "loadTeamList(): Un-success Case: " + apiResponse.message());
							CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
							
							// If not null very likely it is error case.
							if(response != null && response.error != null)
							{
								Logger.logMessage(LOG_TAG, "code = " + response.error.code);
								Logger.logMessage(LOG_TAG, "msg = " + response.error.msg);
								
								showMessageText(response.error.msg);
							}
							else
							{
								showMessageRes(R.string.network_error);
							}
						}
						else
						{
							Logger.logMessage(LOG_TAG, "loadTeamList(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}
		
		
		/**
		 * Fetches the schedules and, on status 200, posts their date groups to uiHandler, which
		 * flattens them and opens the event dialog.
		 */
		void loadSchedules()
		{
			if(isFinishing())
				return;
			
			Logger.logLine(LOG_TAG, "loadSchedules()");
			
			if(requestInProgress)
				return;
			
			// Here the flag is set only after the activity and network checks pass, so these early
			// exits just hide the progress indicator and leave it untouched.
			if(activity == null)
			{
				hideProgressIndicator();
				return;
			}
			
			if(!checkNetwork())
			{
				hideProgressIndicator();
				return;
			}
			
			requestInProgress = true;
			
			showProgressIndicator();
			
			
			// A filter with every field null and a zero byte, serialized into the single "filters"
			// form field of the request.
			EventFilter eventFilter = new EventFilter(null, null, null, null, null, (byte)0);
			
			HashMap<String, String> formFields = new HashMap<String, String>();
			formFields.put("filters", eventFilter.toJson());
			
			Call<ScheduleListResponse> call = RequestManager.getInstance().getScheduleListService(activity).getSchedules(UiUtils.removeNullValues(formFields));
			
			networkCalls.add(call);
			call.enqueue(new Callback<ScheduleListResponse>()
			{
				@Override
				public void onFailure(Call<ScheduleListResponse> call, Throwable t)
				{
					// Activity paused: only reset the request state.
					if(activity == null && !isFinishing())
					{
						hideProgressIndicator();
						requestInProgress = false;
						PostFilterActivity.this.removeNetworkCall(call);
					}
					
					if(activity == null)
						return;
					
					PostFilterActivity.this.removeNetworkCall(call);
					requestInProgress = false;
					hideProgressIndicator();
					
					Logger.logMessage(LOG_TAG, "loadSchedules(): ERROR Case");
					
					if(!call.isCanceled())
					{
						showAlertDialog(createAlertDialogBuilder()
						.setTitle(R.string.app_name)
						.setMessage(R.string.network_error)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}));
					}
				}
				
				
				@Override
				public void onResponse(Call<ScheduleListResponse> call, Response<ScheduleListResponse> apiResponse)
				{
					// A finishing activity ignores the response entirely, before any state is
					// reset.
					if(isFinishing())
						return;
					
					// Activity paused: only reset the request state.
					if(activity == null && !isFinishing())
					{
						hideProgressIndicator();
						requestInProgress = false;
						removeNetworkCall(call);
					}
					
					// After the paused reset above, nothing else runs while detached.
					if(activity == null)
						return;
					
					PostFilterActivity.this.removeNetworkCall(call);
					requestInProgress = false;
					
					MainApplication.flagT = false;
					
					Logger.logMessage(LOG_TAG, "loadSchedules(): Success Case");
					
					if(apiResponse != null && apiResponse.isSuccessful())
					{
						ScheduleListResponse response = apiResponse.body();
						
						if(response != null)
						{
							if(response.status == 200)
							{
								Logger.logMessage(LOG_TAG, "loadSchedules : success 200");
								
								RequestManager.getInstance().resetScheduleListService();
								
								// The payload is the list of date groups, which may be null; the
								// handler turns null into an empty list, which ends in the "no
								// events" toast.
								Message message = uiHandler.obtainMessage(UiHandler.UPDATE_SCHEDULE_LIST, response.schedulesByDate);
								uiHandler.sendMessage(message);
							}
							else
							{
								Logger.logMessage(LOG_TAG, "loadSchedules(): Success Case: error case");
								
								if(response.error != null)
								{
									Logger.logMessage(LOG_TAG, "code = " + response.error.code);
									Logger.logMessage(LOG_TAG, "msg = " + response.error.msg);
									
									showAlertDialog(createAlertDialogBuilder()
									.setTitle(R.string.app_name)
									.setMessage(response.error.msg)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									}));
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
						
						if(apiResponse != null)
						{
							Logger.logMessage(LOG_TAG, "loadSchedules(): Un-success Case: " + apiResponse.message());
							CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
							
							// If not null very likely it is error case.
							if(response != null && response.error != null)
							{
								Logger.logMessage(LOG_TAG, "code = " + response.error.code);
								Logger.logMessage(LOG_TAG, "msg = " + response.error.msg);
								
								showMessageText(response.error.msg);
							}
							else
							{
								showMessageRes(R.string.network_error);
							}
						}
						else
						{
							Logger.logMessage(LOG_TAG, "loadSchedules(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}
		
		
		/**
		 * Fetches the members for the member dialog. On status 200 it stores a copy and posts
		 * SHOW_MEMBERS_LIST. Every path after the guard ends by hiding the progress indicator at
		 * the bottom of onResponse.
		 */
		void loadMutualTeamMembers()
		{
			Logger.logLine(LOG_TAG, "getMutualTeamMembers()");
			
			// Same guard order as loadTeamList: the flag is set before the checks and cleared on
			// each early exit.
			if(requestInProgress)
				return;
			
			requestInProgress = true;
			
			if(activity == null)
			{
				requestInProgress = false;
				return;
			}
			
			if(!checkNetwork())
			{
				requestInProgress = false;
				return;
			}
			
			showProgressIndicator();
			
			Call<PostFilterMembersResponse> call = RequestManager.getInstance().getSocialApiService(activity).getPostFilterMembers();
			
			networkCalls.add(call);
			call.enqueue(new Callback<PostFilterMembersResponse>()
			{
				// Same paused and finishing rules as loadTeamList's failure callback, but the call
				// is removed from networkCalls directly.
				@Override
				public void onFailure(Call<PostFilterMembersResponse> call, Throwable t)
				{
					// Activity paused: only reset the request state.
					if(activity == null && !isFinishing())
					{
						hideProgressIndicator();
						requestInProgress = false;
						PostFilterActivity.this.networkCalls.remove(call);
					}
					
					if(activity == null || isFinishing())
						return;
					
					PostFilterActivity.this.networkCalls.remove(call);
					requestInProgress = false;
					hideProgressIndicator();
					
					Logger.logMessage(LOG_TAG, "getMutualTeamMembers(): ERROR Case");
					
					if(!call.isCanceled())
					{
						showAlertDialog(createAlertDialogBuilder()
						.setTitle(R.string.app_name)
						.setMessage(R.string.network_error)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}));
					}
				}
				
				
				@Override
				public void onResponse(Call<PostFilterMembersResponse> call, Response<PostFilterMembersResponse> apiResponse)
				{
					// Activity paused: only reset the request state.
					if(activity == null && !isFinishing())
					{
						hideProgressIndicator();
						requestInProgress = false;
						PostFilterActivity.this.networkCalls.remove(call);
					}
					
					// Returns after the paused reset, and also for a finishing activity.
					if(activity == null || isFinishing())
						return;
					
					PostFilterActivity.this.networkCalls.remove(call);
					requestInProgress = false;
					
					Logger.logMessage(LOG_TAG, "getMutualTeamMembers()(): Success Case");
					
					if(apiResponse != null && apiResponse.isSuccessful())
					{
						PostFilterMembersResponse response = apiResponse.body();
						
						if(response != null)
						{
							// With status 200 an empty or missing member list still opens the
							// dialog, just with no rows.
							if(response.status == 200)
							{
								Logger.logMessage(LOG_TAG, "Mutual team members loaded");
                                /* Reset the selected members if the list is empty after refresh. */
								if(null == response.members || response.members.isEmpty()){
									// getCachePostFilter creates the cache if needed, so an empty
									// member list also turns the reset label dark gray. The old
									// member and team ids are cleared because they can no longer
									// match any row.
									CachePostFilter filter = getCachePostFilter();
									filter.membersWithTeamId = null;
									filter.selectedMemberNames = null;
									filter.teamIds = null;
									filter.memberIds = null;
									TextView membersTextView = (TextView)findViewById(R.id.TextView_members_names);
									membersTextView.setText(null);
								}
								// Keep a copy of the loaded team members.
								if(response.members != null)
								{
									// The copy keeps the cached list separate from the response
									// object. A null list leaves the previous copy untouched.
									teamMembers = new ArrayList<PostFilterMember>(response.members);
								}
								
								// The handler calls showTeamMembers(false), so an empty result
								// opens an empty dialog instead of starting another load.
								uiHandler.sendMessage(uiHandler.obtainMessage(UiHandler.SHOW_MEMBERS_LIST));
							}
							else
							{
								Logger.logMessage(LOG_TAG, "getMutualTeamMembers(): Success Case: error case");
								
								if(response.error != null)
								{
									Logger.logMessage(LOG_TAG, "code = " + response.error.code);
									Logger.logMessage(LOG_TAG, "msg = " + response.error.msg);
									
									showMessageText(response.error.msg);
								}
							}
						}
						
					}
					else if(apiResponse != null)
					{
						// HTTP-level failure: the server message from the parsed error body if
						// present, otherwise the generic network error.
						Logger.logMessage(LOG_TAG, "getMutualTeamMembers(): Un-success Case: " + apiResponse.message());
						CommonResponse response = ResponseParser.parseCommonResponse(apiResponse.errorBody());
						
						// If not null very likely it is error case.
						if(response != null && response.error != null)
						{
							Logger.logMessage(LOG_TAG, "code = " + response.error.code);
							Logger.logMessage(LOG_TAG, "msg = " + response.error.msg);
							
							showMessageText(response.error.msg);
						}
						else
						{
							showMessageRes(R.string.network_error);
						}
					}
					else
					{
						Logger.logMessage(LOG_TAG, "getMutualTeamMembers(): Un-success Case");
						showMessageRes(R.string.network_error);
					}
					
					// Stop progress indicator.
					hideProgressIndicator();
				}
			});
		}
	}
	
	
	/**
	 * Team List adapter
	 *
	 */
	private class TeamSelectionAdapter extends RecyclerView.Adapter<TeamViewHolder>
	{
		/**
		 * allTeams holds every team with its selection flag. visibleTeams is the subset matching
		 * the search text, and selection is always read from allTeams, so teams hidden by a search
		 * keep their state.
		 */
		private ArrayList<Team> allTeams;
		private ArrayList<Team> visibleTeams;
		
		
		/**
		 * updateSelectAllState writes to selectAllTeamsBox, so that box must already be assigned;
		 * showTeamListForSelection sets it before creating the adapter.
		 */
		TeamSelectionAdapter(ArrayList<Team> teamsList)
		{
			allTeams = new ArrayList<Team> (teamsList);
			visibleTeams = new ArrayList<Team> ();
			
			// for initial load.
			updateSelectAllState();
			
			filterTeams(null);
		}
		
		
		/**
		 * Call this method to change state of "Select All" checkbox, based on team selection.
		 */
		private void updateSelectAllState()
		{
			// Counts selected teams over allTeams, null entries included in the total. For
			// example, 3 of 3 selected checks the box, 2 of 3 unchecks it, and an empty list
			// unchecks it because selected must be non-zero.
			int total = allTeams.size();
			int selected = 0;
			
			for(Team t : allTeams)
			{
				if(t != null)
				{
					if(t.isSelected)
						selected++;
				}
			}
			
			if(selected != 0 && selected == total)
			{
				selectAllTeamsBox.setChecked(true);
			}
			else
			{
				selectAllTeamsBox.setChecked(false);
			}
		}
		
		
		/**
		 * Selects all teams.
		 */
		void selectAllTeams()
		{
			// After marking every team, the search filter is cleared so all of them are visible
			// and shown checked.
			if(allTeams != null)
			{
				for(Team t : allTeams)
				{
					if(t != null)
					{
						t.isSelected = true;
					}
				}
				
				filterTeams(null);
				
				notifyDataSetChanged();
			}
		}
		
		
		/**
		 * Filters the teams.
		 *
		 * @param text the text containing team name or match can also be blank
		 */
		public void filterTeams(String text)
		{
			// Replaces visibleTeams with a new list built from allTeams and notifies the list. A
			// null allTeams gives an empty list.
			ArrayList<Team> newVisibleList = new ArrayList<Team> ();
			
			if(allTeams == null)
			{
				visibleTeams = newVisibleList;
				notifyDataSetChanged();
				
				return;
			}
			
			// Empty or null text shows every team, null entries included.
			if(TextUtils.isEmpty(text))
			{
				for(Team t : allTeams)
				{
					newVisibleList.add(t);
				}
			}
			else
			{
				// Match the search text against the start of each suffix of the name's words.
				for(Team t : allTeams)
				{
					// Null teams and teams without a name never match a non-empty search.
					if(t != null)
					{
						if(!TextUtils.isEmpty(t.name))
						{
							ArrayList<String> parts = new ArrayList<String> (Arrays.asList(t.name.split(" ")));
							
							for(String str : UiUtils.buildSuffixes(parts))
							{
								// The comparison upper-cases both sides in the default locale, so
								// it ignores case. The break adds each team at most once even when
								// several suffixes match.
								if(str.toUpperCase(Locale.getDefault()).startsWith(text.toUpperCase(Locale.getDefault())))
								{
									newVisibleList.add(t);
									break;
								}
							}
						}
					}
				}
			}
			
			visibleTeams = newVisibleList;
			notifyDataSetChanged();
		}
		
		
		@Override
		public int getItemCount()
		{
			return(visibleTeams == null ? 0 : visibleTeams.size());
		}
		
		
		/**
		 * Reads allTeams rather than visibleTeams, so teams hidden by the current search are still
		 * returned when selected.
		 */
		ArrayList<Team> getSelectedTeams()
		{
			// Return list of Team objects which are marked as selected.
			ArrayList<Team> selectedTeams = new ArrayList<Team> ();
			
			if(allTeams != null)
			{
				for(Team team : allTeams)
				{
					if(team.isSelected)
						selectedTeams.add(team);
				}
			}
			
			return(selectedTeams);
		}
		
		
		@Override
		public void onBindViewHolder(final TeamViewHolder holder, int position)
		{
			// position indexes visibleTeams, the filtered list that getItemCount reports.
			final Team team = visibleTeams.get(position);
			
			if(team != null)
			{
				holder.teamNameView.setText(team.name);
				
				if(team.isSelected)
				{
					holder.selectCheckBox.setChecked(true);
				}
				else
				{
					holder.selectCheckBox.setChecked(false);
				}
				
				// The click flips the checkbox and the team's flag together without notifying the
				// adapter, then recomputes the select-all box.
				holder.rootView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Check whether checkbox is checked, then uncheck, and update boolean on team object
						if(holder.selectCheckBox.isChecked())
						{
							team.isSelected = false;
							holder.selectCheckBox.setChecked(false);
						}
						else
						{
							team.isSelected = true;
							holder.selectCheckBox.setChecked(true);
						}
						
						updateSelectAllState();
					}
				});
				
				// Load Team Thumbnail.
				ImageViewAware imageAwareThumb = new ImageViewAware(holder.teamThumbnail, false);
				// Team thumbnails use the group placeholder options without circular display;
				// ImageFailListener receives the same ImageViewAware as the load.
				DisplayImageOptions displayOptionsThumb = PostFilterActivity.this.getDisplayOptions(false);
				getImageLoader().displayImage(team.thumbnail, imageAwareThumb, displayOptionsThumb, new ImageFailListener(PostFilterActivity.this, imageAwareThumb));
			}
		}
		
		
		@Override
		public TeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view;
			
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.row_for_team_list_selection, parent, false);
			
			return(new TeamViewHolder(view));
		}
		
		
		/**
		 * Replaces both lists with a copy of teamlist. The select-all state is computed after the
		 * filter so it reflects the new list.
		 */
		public void setTeams(ArrayList<Team> teamlist)
		{
			allTeams = new ArrayList<Team> (teamlist);
			visibleTeams = new ArrayList<Team> ();
			
			filterTeams(null);
			updateSelectAllState();
			
			notifyDataSetChanged();
		}
		
		
		/**
		 * Deselects all teams.
		 */
		void deselectAllTeams()
		{
			// Clears the flags but keeps the current search filter. The dialog's dismiss listener
			// calls this, so the flags on the cached Team objects are cleared after every close
			// and the next opening re-marks them from the team-names tag.
			if(allTeams != null)
			{
				for(Team t : allTeams)
				{
					if(t != null)
					{
						t.isSelected = false;
					}
				}
				
				notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * "Team List" view-holder.
	 *
	 */
	private class TeamViewHolder extends RecyclerView.ViewHolder
	{
		/**
		 * Views of one team row. rootView takes the click, and selectCheckBox only mirrors the
		 * team's selection flag.
		 */
		TextView teamNameView;
		ImageView teamThumbnail;
		CheckBox selectCheckBox;
		RelativeLayout rootView;
		
		
		TeamViewHolder(View itemView)
		{
			super(itemView);
			
			teamNameView = (TextView)itemView.findViewById(R.id.TextView_admin_team_name);
			teamThumbnail = (ImageView)itemView.findViewById(R.id.imageView_team_thumnail);
			
			// The progress bar is not used here.
			itemView.findViewById(R.id.ProgressBar_image_load).setVisibility(View.GONE);
			
			selectCheckBox = (CheckBox)itemView.findViewById(R.id.CheckBox_select_admin_team);
			rootView = (RelativeLayout)itemView.findViewById(R.id.RelativeLayout_admin_team_name);
		}
	}
	
	
	/**
	 * Handler that updates the UI with data loaded from the server.
	 *
	 */
	private class UiHandler extends Handler
	{
		/**
		 * Message codes: UPDATE_SCHEDULE_LIST carries a list of date groups, SHOW_MEMBERS_LIST
		 * carries nothing because members are already stored in teamMembers, and SHOW_TEAM_LIST
		 * carries the TeamListResponse.
		 */
		static final int UPDATE_SCHEDULE_LIST = 0;
		static final int SHOW_MEMBERS_LIST = 1;
		static final int SHOW_TEAM_LIST = 2;
		/**
		 * The activity is held weakly; once it is cleared, or the activity is finishing, incoming
		 * messages are dropped.
		 */
		private WeakReference<Activity> activityRef;
		
		
		/**
		 * The no-argument Handler constructor binds to the looper of the creating thread, which is
		 * the main thread since onCreate creates it.
		 */
		UiHandler(Activity activity)
		{
			this.activityRef = new WeakReference<Activity> (activity);
		}
		
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			Logger.logLine(LOG_TAG, "CustomHandler: handleMessage()");
			
			if(msg == null)
				return;
			
			// activity should exist and not be finishing
			if(activityRef == null || activityRef.get() == null || isFinishing())
			{
				Logger.logLine(LOG_TAG, "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
				return;
			}
			
			// Resources are fetched once here for the date header titles built below.
			final Resources resources = getResources();
			
			switch(msg.what)
			{
				case UPDATE_SCHEDULE_LIST:
				{
					Logger.logLine(LOG_TAG, "CustomHandler: handleMessage(): UPDATE_SCHEDULE_LIST");
					
					// Counts the date groups that pass the check below, and is used as the header
					// id of their rows. Groups A with 2 schedules, B with null schedules and C
					// with 1 give rows with positions 0, 0 and 2, because B still advances the
					// counter.
					int scheduledPosition = 0;
					
					// Unchecked cast; loadSchedules posts response.schedulesByDate, which may be
					// null.
					ArrayList<SchedulesByDate> items = (ArrayList<SchedulesByDate>)msg.obj;
					
					if(items == null)
					{
						items = new ArrayList<SchedulesByDate> ();
					}
					
					// Flatten the schedules of all dates into one list.
					ArrayList<ScheduleItem> flattenedSchedules = new ArrayList<ScheduleItem> ();
					
					if(!items.isEmpty())
					{
						for(SchedulesByDate sch : items)
						{
							// Groups with no date are skipped before the counter advances, so they
							// take no header id.
							if(sch == null || TextUtils.isEmpty(sch.date))
								continue;
							
							ArrayList<Schedule> schedules = sch.schedules;
							
							if(schedules != null)
							{
								for(Schedule schedule : schedules)
								{
									// Build section header on the fly
									int relation;
									boolean highlighted = false;
									boolean markedGreen = false;
									boolean showPlusSignIcon = false;
									
									// Day, month and year come from each schedule's own date,
									// while the relation and title below come from the group's
									// date.
									String dayText = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "dd");
									String monthText = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "MMM");
									
									String yearText = DateHelper.formatDate(schedule.date, "yyyy-MM-dd", "yyyy");
									
									String dateTextForRelation = sch.date;
									
									String title = null;
									
									// The relation decides the title and header color: today is
									// green, tomorrow is highlighted, yesterday and case 2 stay
									// gray, -1 is highlighted with no title, and any other value
									// is highlighted with the weekday name.
									relation = DateHelper.getDayRelation(dateTextForRelation, "yyyy-MM-dd", activityRef.get());
									
									// 0: today, 1: yesterday, 3: tomorrow, -1: no relation
									switch(relation)
									{
										case 0:
											title = resources.getString(R.string.today);
											markedGreen = true;
											break;
										
										case 1:
											title = resources.getString(R.string.yesterday);
											showPlusSignIcon = true;
											break;
										
										case 3:
											title = resources.getString(R.string.tomorrow);
											highlighted = true;
											break;
										
										// Case 2 titles the header with the weekday name, for
										// example the full day name of sch.date, and leaves it
										// gray.
										case 2:
											showPlusSignIcon = true;
											title = DateHelper.formatDate(sch.date, "yyyy-MM-dd", "EEEE");
											break;
										
										case -1:
											highlighted = true;
											break;
										
										default:
											highlighted = true;
											title = DateHelper.formatDate(sch.date, "yyyy-MM-dd", "EEEE");
											break;
									}
									
									// A header object is built for every schedule, but rows that
									// share a position are grouped by the sticky list under one
									// header id.
									SectionHeaderData prependHeader = new SectionHeaderData(dayText, monthText, yearText, title, showPlusSignIcon, highlighted, markedGreen);
									
									// The position groups the items under their date header.
									flattenedSchedules.add(new ScheduleItem(scheduledPosition, schedule, prependHeader));
								}
							}
							
							// Advances once per date group that passed the check, even when its
							// schedules list is null.
							scheduledPosition++;
						}
					}
					
					// cache schedule items.
					scheduleItems = flattenedSchedules;
					// The event dialog is opened right after a load from this path only; later
					// clicks reuse scheduleItems directly.
					showEventSelectionDialog(flattenedSchedules);
					
					hideProgressIndicator();
				}
				break;
				
				
				case SHOW_MEMBERS_LIST:
					// Passing false keeps showTeamMembers from requesting another load when the
					// loaded list is empty.
					Logger.logLine(LOG_TAG, "CustomHandler: handleMessage(): SHOW_MEMBERS_LIST");
					// Start the Member selection flow
					showTeamMembers(false);
					
					break;
				
				
				case SHOW_TEAM_LIST:
					Logger.logLine(LOG_TAG, "CustomHandler: handleMessage(): SHOW_TEAM_LIST");
					
					// Stores the response for showTeamListForSelection, then caches the teams,
					// feature preferences and ad settings the same way as the paused branch of
					// loadTeamList.
					teamListResponse = (TeamListResponse)msg.obj;
					
					// Save to cache.
					((MainApplication)getApplication()).setTeams(teamListResponse.teams);
					
					// Store team features in preference store as JSON String
					ArrayList<TeamFeatures> teamFeatures = new ArrayList<TeamFeatures>();
					
					if(teamListResponse.teams != null)
					{
						TeamFeatures newFeature;
						for(Team team : teamListResponse.teams)
						{
							newFeature = new TeamFeatures();
							newFeature.teamId = team.teamId;
							// Each team needs a non-null features map here, as in the paused
							// branch.
							newFeature.features = new HashMap<String, Boolean>(team.features);
							teamFeatures.add(newFeature);
						}
					}
					
					// save as JSON string in preference
					String teamFeatureList = new Gson().toJson(teamFeatures, new TypeToken<ArrayList<TeamFeatures>>()
					{
					}.getType());
					PreferenceStore.setTeamFeatures(teamFeatureList);
					
					// UserFeatures
					if(teamListResponse.userFeatures != null)
					{
						// Save as JSON String in preferences
						String userFeaturesJson = (new Gson()).toJson(teamListResponse.userFeatures, new TypeToken<HashMap<String, Boolean>>()
						{
						}.getType());
						PreferenceStore.setUserFeatures(userFeaturesJson);
					}
					// Copies each of the four ad flags by key; a missing key stores null.
					if(null != teamListResponse.adSettings){
						PreferenceStore.setSponsorListingsDisplayOn(teamListResponse.adSettings.get("sponsor"));
						PreferenceStore.setFullScreenAdsDisplayOn(teamListResponse.adSettings.get("interstitial"));
						PreferenceStore.setBannerAdsDisplayOn(teamListResponse.adSettings.get("banner"));
						PreferenceStore.setEmailAdsDisplayOn(teamListResponse.adSettings.get("email"));
					}

					// false stops showTeamListForSelection from loading again, so an empty result
					// shows the "no team found" alert instead of looping.
					hideProgressIndicator();
					showTeamListForSelection(false);
					break;
			}
		}
	}
	
	
	/**
	 * Caches the ImageLoader singleton on first use.
	 */
	private ImageLoader getImageLoader()
	{
		if(imageLoader == null)
		{
			imageLoader = ImageLoader.getInstance();
		}
		
		return imageLoader;
	}
	
	
	/**
	 * Builds each option set once and caches it. Member images get the person placeholder and a
	 * circular display with a light gray 1.0 border. Team images get the group placeholder and no
	 * special display. Both use memory and disk caching with ARGB_8888 bitmaps.
	 */
	private DisplayImageOptions getDisplayOptions(boolean forMembers)
	{
		if(forMembers)
		{
			if(memberImageOptions == null)
			{
				DisplayImageOptions.Builder db = new DisplayImageOptions.Builder();
				db.showImageOnLoading(R.drawable.ic_action_person);
				db.showImageForEmptyUri(R.drawable.ic_action_person);
				db.showImageOnFail(R.drawable.ic_action_person);
				db.cacheInMemory(true);
				db.cacheOnDisk(true);
				db.bitmapConfig(Bitmap.Config.ARGB_8888);
				db.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
				
				memberImageOptions = db.build();
			}
			
			return(memberImageOptions);
		}
		else
		{
			if(groupImageOptions == null)
			{
				DisplayImageOptions.Builder db = new DisplayImageOptions.Builder();
				db.showImageOnLoading(R.drawable.ic_action_group);
				db.showImageForEmptyUri(R.drawable.ic_action_group);
				db.showImageOnFail(R.drawable.ic_action_group);
				db.cacheInMemory(true);
				db.cacheOnDisk(true);
				db.bitmapConfig(Bitmap.Config.ARGB_8888);
				groupImageOptions = db.build();
			}
			
			return(groupImageOptions);
		}
	}
	
	
	/**
	 * One loader per activity. Its activity reference comes from onResume, so calls made before
	 * that see a null activity and return early.
	 */
	private FilterDataLoader getFilterLoader()
	{
		if(filterLoader == null)
		{
			filterLoader = new FilterDataLoader();
		}
		
		return filterLoader;
	}


	// Returns the filter cache, creating it on first use.
	private CachePostFilter getCachePostFilter(){



		if(cachePostFilter == null){
			cachePostFilter = new CachePostFilter();


			// Creating the cache also darkens the reset label. This marks that a filter now
			// exists, which the reset button's light gray undoes.
			View resetLabel = findViewById(R.id.TextView_reset_filter);


			//Change the Reset label color to dark gray.
			resetLabel.setBackgroundColor(getResources().getColor(R.color.carbon_gray));
		}

		return cachePostFilter;
	}


	/**
	 * Restores the applied filter on the views.
	 */
	private void restoreFilterUi(){


		// With no cached filter the views keep their layout defaults.
		if(null == cachePostFilter){
			return;
		}

		Logger.logMessage(LOG_TAG, "Cache Filter = " + new Gson().toJson(cachePostFilter));


		RadioButton anyTypeCheckBox = ((RadioButton)findViewById(R.id.RadioButton_all));
		RadioButton photoCheckBox = ((RadioButton)findViewById(R.id.RadioButton_photos));
		RadioButton videoCheckBox = ((RadioButton)findViewById(R.id.RadioButton_videos));
		RadioButton postCheckBox = ((RadioButton)findViewById(R.id.RadioButton_posts));

		// These calls fire the radio listeners installed by setupViews, which write mediaType back
		// into the cache. onCreate therefore runs setupViews first, and "all" checked ends with
		// mediaType null.
		anyTypeCheckBox.setChecked(cachePostFilter.isAllMediaMode());

		photoCheckBox.setChecked(cachePostFilter.isPhoto());
		videoCheckBox.setChecked(cachePostFilter.isVideo());
		postCheckBox.setChecked(cachePostFilter.isPost());


		fromDateView.setText(cachePostFilter.startDate);
		// An empty tag keeps the "no date" convention, because showDatePicker falls back to its
		// default when parsing the tag fails.
		fromDateView.setTag((!TextUtils.isEmpty(cachePostFilter.startDateTag))? cachePostFilter.startDateTag: "");



		toDateView.setText(cachePostFilter.endDate);
		toDateView.setTag((!TextUtils.isEmpty(cachePostFilter.endDateTag))? cachePostFilter.endDateTag: "");




		TextView teamNamesTextView = (TextView)findViewById(R.id.TextView_team_names);
		teamNamesTextView.setText(cachePostFilter.selectedTeamNames);
		// The tag is the list of selected team ids that showTeamListForSelection uses to pre-check
		// teams.
		findViewById(R.id.TextView_team_names).setTag(cachePostFilter.selectedTeamIds);


		TextView membersTextView = (TextView)findViewById(R.id.TextView_members_names);
		membersTextView.setText(cachePostFilter.selectedMemberNames);
		// The tag is the list of SelectedMemberWithTeamId entries that showTeamMembers uses to
		// pre-check member rows.
		findViewById(R.id.TextView_members_names).setTag(cachePostFilter.membersWithTeamId);



		TextView eventTextView = (TextView)findViewById(R.id.TextView_events);


		eventTextView.setText(cachePostFilter.selectedEventName);
		// Restored so the event dialog opens with the cached event already checked.
		scheduleId = cachePostFilter.scheduleId;

		View resetLabel = findViewById(R.id.TextView_reset_filter);


		//Change the Reset label color to dark gray.
		resetLabel.setBackgroundColor(getResources().getColor(R.color.carbon_gray));
	}


	/**
	 * Clears the selected member names.
	 */
	private void clearMemberSelection()
	{
		TextView memberListView = (TextView) findViewById(R.id.TextView_members_names);
		memberListView.setText(null);
		// Called when teams are confirmed: team and member choices replace each other. teamIds is
		// left alone because the team dialog overwrites it right after.
		findViewById(R.id.TextView_members_names).setTag(null);


		CachePostFilter filter = getCachePostFilter();

		filter.membersWithTeamId = null;
		filter.selectedMemberNames = null;
		filter.memberIds = null;

	}
	
	
	/**
	 * Clears the selected team names.
	 */
	private void clearTeamSelection()
	{
		((TextView)findViewById(R.id.TextView_team_names)).setText(null);
		findViewById(R.id.TextView_team_names).setTag(null);

		// Called when members are confirmed. teamIds is kept because the member dialog writes its
		// own team ids right after.
		CachePostFilter filter = getCachePostFilter();

		filter.selectedTeamNames = null;
		filter.selectedTeamIds = null;
	}
	
	
	/**
	 * Wires every control of the screen. Each control writes its choice into both its views and
	 * the cache, while apply and reset decide what is returned to the caller.
	 */
	private void setupViews()
	{
		// action bar support.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// These fields must be set before restoreFilterUi and the date handlers use them.
		fromDateView = (TextView)findViewById(R.id.TextView_from_date_text);
		toDateView = (TextView)findViewById(R.id.TextView_to_date_text);


		final RadioButton anyTypeCheckBox = ((RadioButton)findViewById(R.id.RadioButton_all));
		final RadioButton photoCheckBox = ((RadioButton)findViewById(R.id.RadioButton_photos));
		final RadioButton videoCheckBox = ((RadioButton)findViewById(R.id.RadioButton_videos));
		final RadioButton postCheckBox = ((RadioButton)findViewById(R.id.RadioButton_posts));


		// The four radio buttons act as one exclusive group through these listeners. Checking one
		// unchecks the others and sets mediaType (null for "all"), and the unchecks do nothing
		// because the listeners only act on checked events.
		anyTypeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					photoCheckBox.setChecked(false);
					videoCheckBox.setChecked(false);
					postCheckBox.setChecked(false);

					(getCachePostFilter()).mediaType = null;
				}
			}
		});


		// Set up OnCheckChangeListener for  Photo checkbox
		photoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					anyTypeCheckBox.setChecked(false);
					videoCheckBox.setChecked(false);
					postCheckBox.setChecked(false);

					(getCachePostFilter()).mediaType = SocialMediaType.PHOTO;
				}
			}
		});


		// Set up OnCheckChangeListener for Video checkbox.
		videoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					anyTypeCheckBox.setChecked(false);
					photoCheckBox.setChecked(false);
					postCheckBox.setChecked(false);

					(getCachePostFilter()).mediaType = SocialMediaType.VIDEO;
				}
			}
		});


		// Set up OnCheckChangeListener for  Post checkbox.
		postCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					anyTypeCheckBox.setChecked(false);
					photoCheckBox.setChecked(false);
					videoCheckBox.setChecked(false);

					(getCachePostFilter()).mediaType = SocialMediaType.POST;
				}
			}
		});



		// Set click listener which opens DatePicker
		fromDateView.setTag("");
		// The text view and its surrounding container below both open the picker, so a tap
		// anywhere in the row works.
		fromDateView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDatePicker(true);
			}
		});
		
		findViewById(R.id.RelativeLayout_from_date_text_container).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fromDateView.performClick();
			}
		});
		
		toDateView.setTag("");
		toDateView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDatePicker(false);
			}
		});
		
		findViewById(R.id.RelativeLayout_to_date_text_container).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toDateView.performClick();
			}
		});
		
		// Clears both dates in the views and the cache. The cache is created if absent, which also
		// darkens the reset label.
		findViewById(R.id.TextView_date_clear).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fromDateView.setText(null);
				fromDateView.setTag("");
				toDateView.setText(null);
				toDateView.setTag("");


				CachePostFilter filter = getCachePostFilter();

				filter.startDate = null;
				filter.startDateTag = null;
				filter.endDate = null;
				filter.endDateTag = null;

			}
		});
		
		// Passing true lets the team dialog load the team list first when none is cached.
		findViewById(R.id.TextView_team_names).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Load the team list if needed, then show it.
				showTeamListForSelection(true);
			}
		});
		
		// Passing true loads the members when none are cached; the dialog then opens from
		// SHOW_MEMBERS_LIST.
		findViewById(R.id.TextView_members_names).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showTeamMembers(true);
			}
		});
		
		findViewById(R.id.TextView_events).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No cached schedules starts a load that ends in UiHandler opening the dialog;
				// otherwise the cached rows are shown right away.
				if(scheduleItems == null || scheduleItems.isEmpty())
				{
					FilterDataLoader loader = getFilterLoader();
					loader.loadSchedules();
				}
				else
				{
					// Show list when schedules are already loaded.
					showEventSelectionDialog(scheduleItems);
				}
				
			}
		});
		
		
		// Set click listener on "Done" button i.e set result to caller activity as OK.
		findViewById(R.id.TextView_apply_filter).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Empty id lists are turned into null before the emptiness check. For example,
				// teams picked and then all deselected leave teamIds empty, which becomes null, so
				// with nothing else set no filter is returned.
				if(cachePostFilter != null){


					// Place null value if list is empty
					if(null != cachePostFilter.memberIds && cachePostFilter.memberIds.isEmpty()) {
						cachePostFilter.memberIds = null;
					}

					// Place null value if list is empty
					if(null != cachePostFilter.teamIds && cachePostFilter.teamIds.isEmpty()) {
						cachePostFilter.teamIds = null;
					}

					// If all are null then, do not send filter preset back.
					if(cachePostFilter.isJsonEmpty()){
						// A filter with every field empty is handled like no filter at all.
						cachePostFilter = null;
					}


					// Without a filter the result is OK with no data and the timestamp preference
					// is set to 0. With a filter the JSON is returned and the timestamp is the
					// current time.
					if(cachePostFilter == null){
						PostFilterActivity.this.setResult(Activity.RESULT_OK);

						// Mark preference.
						PreferenceStore.setSocialPostFilterTimestamp(0l);

					}else{

						// Pass filter preset
						Intent data = new Intent();

						data.putExtra(BUNDLE_KEY_FILTER_PRESET, new Gson().toJson(cachePostFilter));
						PostFilterActivity.this.setResult(Activity.RESULT_OK, data);

						// Mark preference.
						PreferenceStore.setSocialPostFilterTimestamp(System.currentTimeMillis());
					}
				}else{
					// No cache was ever created, so the result and timestamp are the same as for
					// an empty filter.
					PostFilterActivity.this.setResult(Activity.RESULT_OK);

					// Mark preference.
					PreferenceStore.setSocialPostFilterTimestamp(0l);
				}
				
				// Every path of apply ends by closing the screen with RESULT_OK.
				PostFilterActivity.this.finish();
			}
		});
		
		// Reset filter by setting filter to null.
		findViewById(R.id.TextView_reset_filter).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Nothing to reset when no filter exists.
				if(cachePostFilter == null){
					return;
				}


				showAlertDialog(createAlertDialogBuilder()
				.setTitle(R.string.app_name)
				.setMessage(R.string.want_to_reset_filter)
				.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();


							// Checking "all" runs its listener, which calls getCachePostFilter.
							// The cache is nulled only at the end, so the listener finds the
							// existing cache instead of creating a new one and darkening the label
							// again.
							anyTypeCheckBox.setChecked(true);
							photoCheckBox.setChecked(false);
							videoCheckBox.setChecked(false);
							postCheckBox.setChecked(false);

							fromDateView.setText(null);
							fromDateView.setTag("");
							toDateView.setText(null);
							toDateView.setTag("");
							((TextView)findViewById(R.id.TextView_team_names)).setText(null);
							findViewById(R.id.TextView_team_names).setTag(null);
							((TextView)findViewById(R.id.TextView_members_names)).setText(null);
							findViewById(R.id.TextView_members_names).setTag(null);
							((TextView)findViewById(R.id.TextView_events)).setText(null);
							scheduleId = null;



							// Light gray marks that no filter is set, the opposite of the dark
							// gray applied when the cache is created.
							View resetLabel = findViewById(R.id.TextView_reset_filter);



							//Change the Reset label color to light gray.
							resetLabel.setBackgroundColor(getResources().getColor(R.color.gray_light));

							// Finally, set cachePostFilter to null.
							cachePostFilter = null;


							// The caller gets OK with no data, but the screen stays open so the
							// user can pick a new filter or leave.
							PostFilterActivity.this.setResult(Activity.RESULT_OK);
							// Mark preference.
							PreferenceStore.setSocialPostFilterTimestamp(0l);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}));
			}
		});
	}
	
	
	/**
	 * Shows a date picker for the start (from) or the end date.
	 *
	 * @param from
	 */
	private void showDatePicker(final boolean from)
	{
		// Opens a date picker for one end of the range. The start date is capped by the end date,
		// and the end date cannot be earlier than the start date or today.
		Logger.logLine(LOG_TAG, "showDatePickerDialog()");
		
		// The tags are written without zero padding, for example year-3-5. This pattern still
		// parses them because numeric fields split by '-' are not width-limited when parsing,
		// while an empty tag throws ParseException.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		
		Calendar dateCal = Calendar.getInstance();
		Calendar maxDateCal = Calendar.getInstance();
		Calendar minDateCal = null;
		
		// Start date: the initial value comes from its own tag or today, and the end-date tag sets
		// the maximum, with no maximum when no end date is set.
		if(from)
		{
			try
			{
				// On a parse failure dateCal stays at the current time.
				dateCal.setTime(fmt.parse((String)fromDateView.getTag()));
			}
			catch(ParseException e)
			{
			}
			
			try
			{
				maxDateCal.setTime(fmt.parse((String)toDateView.getTag()));
			}
			catch(ParseException e)
			{
				// No end date means no upper bound for the start date.
				maxDateCal = null;
			}
		}
		else
		{
			// The start date (or today) is the lower bound.
			minDateCal = Calendar.getInstance();
			
			// End date: the start-date tag sets the minimum, which stays at today when no start
			// date is set.
			try
			{
				minDateCal.setTime(fmt.parse((String)fromDateView.getTag()));
			}
			catch(ParseException e)
			{
			}
			
			// The end date has no upper bound.
			maxDateCal = null;
			
			try
			{
				dateCal.setTime(fmt.parse((String)toDateView.getTag()));
			}
			catch(ParseException e)
			{
				// With no end date yet, the picker opens at the minimum, so it starts on the start
				// date or today.
				dateCal = minDateCal;
			}
		}
		
		// The date callback writes the text, the tag and the cache fields for the side being
		// edited, creating the cache if needed.
		BoundedDatePickerDialog dialog = new BoundedDatePickerDialog(PostFilterActivity.this, dateCal, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				CachePostFilter filter = getCachePostFilter();
				
				if(from)
				{
					fromDateView.setText(DateHelper.formatDateFromParts(year, monthOfYear, dayOfMonth,
					PostFilterActivity.this, false));
					
					// DatePicker months are zero-based, so monthOfYear 2 and dayOfMonth 5 give a
					// tag ending in -3-5.
					fromDateView.setTag(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					filter.startDate = fromDateView.getText().toString();
					filter.startDateTag = (String)fromDateView.getTag();


				}
				else
				{
					toDateView.setText(DateHelper.formatDateFromParts(year, monthOfYear, dayOfMonth,
					PostFilterActivity.this, false));
					
					toDateView.setTag(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					filter.endDate = toDateView.getText().toString();
					filter.endDateTag = (String)toDateView.getTag();
				}
			}
		});
		
		// Null bounds are passed as they are for the unbounded side.
		dialog.updateTitle(dateCal);
		dialog.setMaxDate(maxDateCal);
		dialog.setMinDate(minDateCal);
		
		// Consume the search key.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Only the first press of the search key is consumed. Repeats and every other key
				// return false and reach the dialog's normal handling.
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				{
					return(true);
				}
				
				return(false);
			}
		});
		
		dialog.show();
	}
	
	
	/**
	 * Member List adapter
	 *
	 */
	private class MemberSelectionAdapter extends RecyclerView.Adapter<MemberViewHolder>
	{
		/**
		 * Rows are member-team pairs built by showTeamMembers. allMembers keeps every row with its
		 * flag, and visibleMembers is the search-filtered subset shown.
		 */
		private ArrayList<PostFilterMember> allMembers;
		private ArrayList<PostFilterMember> visibleMembers;
		
		
		/**
		 * Both lists start as copies of contactlist, so every row is visible at first.
		 */
		MemberSelectionAdapter(ArrayList<PostFilterMember> contactlist)
		{
			allMembers = new ArrayList<PostFilterMember> (contactlist);
			visibleMembers = new ArrayList<PostFilterMember> (contactlist);
		}
		
		
		/**
		 * selects all Members.
		 */
		void selectAllMembers()
		{
			// After marking every row, the filter is cleared so all rows show checked.
			if(allMembers != null)
			{
				for(PostFilterMember c : allMembers)
				{
					if(c != null)
					{
						c.isSelected = true;
					}
				}
			}
			
			filterMembers(null);
			notifyDataSetChanged();
		}
		
		
		/**
		 * deselect all Members.
		 */
		void deselectAllMembers()
		{
			// Clears the flags but keeps the current search filter. The dialog's dismiss listener
			// calls this after every close.
			Logger.logLine(LOG_TAG, "deselectAllMembers()");
			
			if(allMembers != null)
			{
				for(PostFilterMember c : allMembers)
				{
					if(c != null)
					{
						c.isSelected = false;
					}
				}
			}
			
			notifyDataSetChanged();
		}
		
		
		/**
		 * Filter the Members.
		 *
		 * @param text the text containing member name or match can also be blank
		 */
		public void filterMembers(String text)
		{
			// Same matching as filterTeams, applied to each member's full name: case-insensitive,
			// each row added at most once, null or nameless rows never matching a non-empty
			// search.
			ArrayList<PostFilterMember> newVisibleList = new ArrayList<PostFilterMember> ();
			
			if(allMembers == null)
			{
				visibleMembers = newVisibleList;
				notifyDataSetChanged();
				
				return;
			}
			
			if(TextUtils.isEmpty(text))
			{
				for(PostFilterMember c : allMembers)
				{
					newVisibleList.add(c);
				}
			}
			else
			{
				// Match the search text against the start of each suffix of the name's words.
				for(PostFilterMember c : allMembers)
				{
					if(c != null)
					{
						String name = c.getFullName();
						
						if(!TextUtils.isEmpty(name))
						{
							ArrayList<String> parts = new ArrayList<String> (Arrays.asList(name.split(" ")));
							
							for(String str : UiUtils.buildSuffixes(parts))
							{
								if(str.toUpperCase(Locale.getDefault()).startsWith(text.toUpperCase(Locale.getDefault())))
								{
									newVisibleList.add(c);
									break;
								}
							}
						}
					}
				}
			}
			
			visibleMembers = newVisibleList;
			notifyDataSetChanged();
		}
		
		
		@Override
		public int getItemCount()
		{
			return(visibleMembers == null ? 0 : visibleMembers.size());
		}
		
		
		/**
		 * Reads allMembers, so checked rows hidden by the current search are still returned.
		 */
		ArrayList<PostFilterMember> getSelectedMembers()
		{
			// Return list of member objects which are marked as selected.
			ArrayList<PostFilterMember> selectedContacts = new ArrayList<PostFilterMember> ();
			
			if(allMembers != null)
			{
				for(PostFilterMember member : allMembers)
				{
					if(member.isSelected)
						selectedContacts.add(member);
				}
			}
			
			return(selectedContacts);
		}
		
		
		/**
		 * Check, whether all Members are selected. This is needed, so that top checkbox
		 * (Select All contacts) will change state.
		 */
		boolean areAllMembersSelected()
		{
			// Null rows are ignored, so an empty list or one holding only nulls counts as all
			// selected. This differs from the team box, which stays unchecked for an empty list.
			if(allMembers != null)
			{
				for(PostFilterMember member : allMembers)
				{
					if(member != null && member.isSelected == false)
					{
						return(false);
					}
				}
			}
			
			return(true);
		}
		
		
		@Override
		public void onBindViewHolder(final MemberViewHolder holder, int position)
		{
			// position indexes visibleMembers. Each bind also rescans the whole list to set the
			// select-all box.
			final PostFilterMember member = visibleMembers.get(position);
			
			if(member != null)
			{
				holder.playerNameView.setText(member.getFullName());
				holder.memberTeamView.setText(member.teamName);
				
				if(member.isSelected)
				{
					holder.memberCheckBox.setChecked(true);
				}
				else
				{
					holder.memberCheckBox.setChecked(false);
				}
				
				// Keep "Select All" in sync with the selection.
				if(areAllMembersSelected())
				{
					selectAllMembersBox.setChecked(true);
				}
				else
				{
					selectAllMembersBox.setChecked(false);
				}
				
				// A click flips the row's flag and notifies the whole adapter, which rebinds every
				// row and refreshes the select-all box.
				holder.rootView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Check whether checkbox is checked, then uncheck, and update boolean on member object.
						if(holder.memberCheckBox.isChecked())
						{
							member.isSelected = false;
							notifyDataSetChanged();
						}
						else
						{
							member.isSelected = true;
							notifyDataSetChanged();
						}
					}
				});
				
				// Load Member Image.
				ImageViewAware imageAwareThumb = new ImageViewAware(holder.memberImage, false);
				
				// Rows are recycled, so the initials view is hidden on every bind and shown again
				// only for members without an image.
				holder.initialsView.setVisibility(View.GONE);
				if(member != null && member.noImage)
				{
					// Cancels any image load still running for this recycled view, so it cannot
					// replace the initials drawable.
					getImageLoader().cancelDisplayTask(holder.memberImage);
					holder.initialsView.setVisibility(View.VISIBLE);
					
					holder.initialsView.setText(member.getInitialNameLetters());
					// A 34 dp circle whose color comes from the member's first and last name,
					// drawn with a light gray 1.0 border.
					int size = UiUtils.dpToPixels(34.0f);
					InitialsDrawable drawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(member.firstName, member.lastName), Color.LTGRAY, 1.0f);
					
					holder.memberImage.setImageDrawable(drawable);
				}
				else
				{
					// Loads the thumbnail with the member options, which show the person
					// placeholder while loading, for an empty URI and on failure.
					getImageLoader().displayImage(member.thumbnail,
							imageAwareThumb,
							PostFilterActivity.this.getDisplayOptions(true),
							new ImageFailListener(PostFilterActivity.this, imageAwareThumb));
				}
			}
		}
		
		
		@Override
		public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view;
			
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			view = inflater.inflate(R.layout.row_for_filter_members, parent, false);
			
			return(new MemberViewHolder(view));
		}
		
		
		/**
		 * Replaces both lists with copies of contactlist, which clears any search filter.
		 */
		public void setMembers(ArrayList<PostFilterMember> contactlist)
		{
			allMembers = new ArrayList<PostFilterMember> (contactlist);
			visibleMembers = new ArrayList<PostFilterMember> (contactlist);
			notifyDataSetChanged();
		}
	}
	
	
	/**
	 * "Member List" view-holder.
	 *
	 */
	class MemberViewHolder extends RecyclerView.ViewHolder
	{
		View itemView;
		
		TextView playerNameView;
		TextView memberTeamView;
		CheckBox memberCheckBox;
		RelativeLayout rootView;
		ImageView memberImage;
		TextView initialsView;
		
		
		/**
		 * Looks up the row views once per recycled row. rootView is the clickable area and
		 * memberCheckBox only mirrors the selection flag.
		 */
		public MemberViewHolder(View itemView)
		{
			super(itemView);
			this.itemView = itemView;
			
			playerNameView = ((TextView)itemView.findViewById(R.id.TextView_player_name));
			memberTeamView = ((TextView)itemView.findViewById(R.id.TextView_team_name));
			memberCheckBox = ((CheckBox)itemView.findViewById(R.id.CheckBox_member));
			rootView = ((RelativeLayout)itemView.findViewById(R.id.root_view));
			
			memberImage = ((ImageView)itemView.findViewById(R.id.ImageView_member_img));
			initialsView = ((TextView)itemView.findViewById(R.id.TextView_member_name_initials));
		}
	}
	
	
	/**
	 * Show list of members to select.
	 */
	private void showTeamMembers(boolean needToReloadMembers)
	{
		// Opens the member dialog built from teamMembers. Confirming writes the chosen rows, their
		// distinct account ids and their distinct team ids into the views and the cache, and
		// clears the team selection.
		Logger.logLine(LOG_TAG, "showTeamMembers()");
		
		// A load is only started when members are missing and the caller allows it, so the call
		// from SHOW_MEMBERS_LIST, which passes false, opens the dialog even for an empty list.
		if((teamMembers == null || teamMembers.isEmpty()) && needToReloadMembers)
		{
			FilterDataLoader loader = getFilterLoader();
			loader.loadMutualTeamMembers();
			
			// after loading, showTeamMembers() is called again, so exit.
			return;
		}
		
		final View contactListView = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);
		
		// Must be assigned before the adapter is filled below, because binding writes to this box.
		selectAllMembersBox = (CheckBox)contactListView.findViewById(R.id.checkBox_select_contact_all);
		
		((TextView)contactListView.findViewById(R.id.custom_dialog_textView_title)).setText(R.string.label_select_person_names);
		
		RecyclerView memberListView = (RecyclerView)contactListView.findViewById(R.id.RecyclerView_email_contact_list);
		memberListView.setLayoutManager(new NpaLinearLayoutManager(this));
		
		ArrayList<PostFilterMember> memberList = new ArrayList<PostFilterMember> ();
		
		if(teamMembers != null && !teamMembers.isEmpty())
		{
			// Each member gets one row per team, built from a copy with that team's id and name. A
			// member in 2 teams gives 2 rows, and m.teams must be non-null.
			for(PostFilterMember m : teamMembers)
			{
				// One row per member and team.
				for(Team team : m.teams)
				{
					PostFilterMember tmpMember = new PostFilterMember(m);
					tmpMember.teamId = team.teamId;
					tmpMember.teamName = team.name;
					
					memberList.add(tmpMember);
				}
			}
		}
		
		// Load from cache and select Members.
		Object tag = findViewById(R.id.TextView_members_names).getTag();
		
		// Rows are pre-checked from the member-names tag. Both accountId and teamId must match, so
		// a member chosen under one team is not checked under another.
		if(tag != null && !memberList.isEmpty())
		{
			List<SelectedMemberWithTeamId> selectedMembers = (List<SelectedMemberWithTeamId>)tag;
			
			for(SelectedMemberWithTeamId selected : selectedMembers)
			{
				for(PostFilterMember member : memberList)
				{
					if(member.accountId.equals(selected.accountId) && member.teamId.equals(selected.teamId))
					{
						member.isSelected = true;
					}
				}
			}
		}
		
		// The adapter is reused across openings; setMembers replaces its rows with the freshly
		// built copies.
		if(memberAdapter != null)
		{
			memberAdapter.setMembers(memberList);
		}
		else
		{
			memberAdapter = new MemberSelectionAdapter(memberList);
		}
		
		memberListView.setAdapter(memberAdapter);
		
		// For filtering of members list
		final ImageView resetFilterIcon = (ImageView)contactListView.findViewById(R.id.ImageView_reset_filter);
		final EditText searchText = (EditText)contactListView.findViewById(R.id.EditText_search);
		searchText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Trimmed, so text made only of spaces counts as empty and shows every row.
				String text = s.toString().trim();
				
				memberAdapter.filterMembers(text);
				
				// The select-all box is hidden while a search is active and shown again when the
				// text is empty.
				if(TextUtils.isEmpty(text))
				{
					resetFilterIcon.setVisibility(View.GONE);
					selectAllMembersBox.setVisibility(View.VISIBLE);
				}
				else
				{
					resetFilterIcon.setVisibility(View.VISIBLE);
					selectAllMembersBox.setVisibility(View.GONE);
				}
			}
		});
		
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The keyboard is closed for search, done and unspecified actions, and for enter.
				// event is checked for null before getKeyCode, so a null event never reaches that
				// call.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_UNSPECIFIED || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					UiUtils.hideKeyboardAndRestore(PostFilterActivity.this, searchText);
					return(true);
				}
				
				return(false);
			}
		});
		
		resetFilterIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				memberAdapter.filterMembers(null);
				resetFilterIcon.setVisibility(View.GONE);
				
				// Clearing the text also runs afterTextChanged with empty text, which filters
				// again and shows the select-all box.
				searchText.setText(null);
			}
		});
		
		// Check "Select All" when every member is selected.
		if(memberAdapter != null && memberAdapter.areAllMembersSelected())
		{
			// An empty member list counts as all selected, so the box starts checked then.
			selectAllMembersBox.setChecked(true);
		}
		else
		{
			selectAllMembersBox.setChecked(false);
		}
		
		// A click listener is used because the programmatic setChecked calls made while binding do
		// not fire click listeners, so they never select or deselect rows.
		selectAllMembersBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(memberAdapter != null)
				{
					if(selectAllMembersBox.isChecked())
					{
						// Selecting all also clears the search and its text, so every checked row
						// is visible.
						memberAdapter.selectAllMembers();
						memberAdapter.filterMembers(null);
						resetFilterIcon.setVisibility(View.GONE);
						
						searchText.setText(null);
					}
					else
					{
						memberAdapter.deselectAllMembers();
					}
				}
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(contactListView);
		builder.setCancelable(true);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int what)
			{
				// Team and member choices replace each other, so confirming members clears the
				// team names and team-id tag first.
				alertDialog.dismiss();
				PostFilterActivity.this.clearTeamSelection();
				
				CachePostFilter filter = getCachePostFilter();

				// The maps remove duplicate ids. Member A checked under teams T1 and T2, plus B
				// under T1, give 3 rows and names but memberIds A and B and teamIds T1 and T2, in
				// HashMap order.
				HashMap<String, String> distinctAccounts = new HashMap<String, String>();
				HashMap<String, String> distinctTeams = new HashMap<String, String>();
				
				ArrayList<PostFilterMember> selectedMembers = PostFilterActivity.this.memberAdapter.getSelectedMembers();
				
				List<String> selectedNames = new ArrayList<String> ();
				List<SelectedMemberWithTeamId> selectedMembersWithTeam = new ArrayList<SelectedMemberWithTeamId> ();

				// Passed to getFullNameWithYouIndicator when building each displayed name.
				final String youString = PostFilterActivity.this.getResources().getString(R.string.you);

				for(PostFilterMember m : selectedMembers)
				{
					selectedNames.add(m.getFullNameWithYouIndicator(youString));
					selectedMembersWithTeam.add(new SelectedMemberWithTeamId(m.teamId, m.accountId));

					distinctAccounts.put(m.accountId, "");
					distinctTeams.put(m.teamId, m.teamName);
				}
				
				// An empty selection gives an empty string and empty lists; apply later turns the
				// empty id lists into null.
				String selectedMemberString = TextUtils.join(", ", selectedNames);
				
				((TextView)findViewById(R.id.TextView_members_names)).setText(selectedMemberString);
				// The tag lets the next opening pre-check the same member-team rows.
				findViewById(R.id.TextView_members_names).setTag(selectedMembersWithTeam);

				filter.membersWithTeamId = selectedMembersWithTeam;
				filter.selectedMemberNames = selectedMemberString;
				filter.teamIds = new ArrayList<String>(distinctTeams.keySet());
				filter.memberIds = new ArrayList<String>(distinctAccounts.keySet());

			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				alertDialog.dismiss();
			}
		});
		
		// Any earlier dialog is dismissed before the field is replaced.
		if(alertDialog != null)
		{
			alertDialog.dismiss();
		}
		
		alertDialog = builder.create();
		// Clears the row flags after any close, whether OK, cancel or an outside tap. The next
		// opening starts from the tag again.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				memberAdapter.deselectAllMembers();
			}
		});
		
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}
	
	
	/**
	 * Show list of team to select.
	 */
	private void showTeamListForSelection(boolean needToLoadTeams)
	{
		// Opens the team dialog built from the cached team list. Confirming writes the chosen team
		// names and ids into the views and the cache, and clears the member selection.
		Logger.logLine(LOG_TAG, "showTeamListForSelection()");
		
		// The rows are the user's non-pending teams followed by every followed team.
		ArrayList<Team> teamsList = new ArrayList<Team> ();
		
		if(teamListResponse != null)
		{
			// Members of team.
			if(teamListResponse.teams != null && !teamListResponse.teams.isEmpty())
			{
				for(Team t : teamListResponse.teams)
				{
					// Skip pending teams.
					if(!t.pending)
					{
						teamsList.add(t);
					}
				}
			}
			
			
			// Followed teams are listed too.
			if(teamListResponse.followTeams != null && !teamListResponse.followTeams.isEmpty())
			{
				for(Team t : teamListResponse.followTeams)
				{
					teamsList.add(t);
				}
			}
		}
		
		// If teams list is EMPTY, load it and return.
		if(teamsList.isEmpty() && needToLoadTeams)
		{
			// Loads only when no team is available and the caller allows it; SHOW_TEAM_LIST calls
			// back with false.
			FilterDataLoader loader = getFilterLoader();
			loader.loadTeamList();
			
			// after loading, showTeamListForSelection() is called again, so exit.
			return;
		}
		
		// Reached after a load, or when loading is not allowed, with no usable team.
		if(teamsList.isEmpty())
		{
			// Show Alert: No Team list found.
			showAlertDialog(createAlertDialogBuilder()
			.setTitle(R.string.app_name)
			.setMessage(R.string.no_team_found)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
				}
			}));
			
			return;
		}
		
		// The tag is the list of team ids saved by the last confirm or by restoreFilterUi. The
		// flags are set on the cached Team objects themselves.
		Object tag = findViewById(R.id.TextView_team_names).getTag();
		
		if(tag != null)
		{
			List<String> teamCodes = (List<String>)tag;
			
			for(String code : teamCodes)
			{
				for(Team t : teamsList)
				{
					if(t.teamId.equals(code))
					{
						t.isSelected = true;
					}
				}
			}
		}
		
		final View contactListView = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);
		
		// Must be set before setTeams or the adapter constructor, because both call
		// updateSelectAllState, which writes to this box.
		selectAllTeamsBox = (CheckBox)contactListView.findViewById(R.id.checkBox_select_contact_all);
		
		((TextView)contactListView.findViewById(R.id.custom_dialog_textView_title)).setText(getResources().getString(R.string.select_team_s));
		
		RecyclerView teamListView = (RecyclerView)contactListView.findViewById(R.id.RecyclerView_email_contact_list);
		teamListView.setLayoutManager(new NpaLinearLayoutManager(this));
		
		// setTeams copies teamsList into a new list and recomputes the filter and the select-all
		// state.
		if(teamAdapter != null)
		{
			teamAdapter.setTeams(teamsList);
		}
		else
		{
			teamAdapter = new TeamSelectionAdapter(teamsList);
		}
		
		teamListView.setAdapter(teamAdapter);
		
		// For filtering of the team list
		final ImageView resetFilterIcon = (ImageView)contactListView.findViewById(R.id.ImageView_reset_filter);
		final EditText searchText = (EditText)contactListView.findViewById(R.id.EditText_search);
		searchText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			
			@Override
			public void afterTextChanged(Editable s)
			{
				String text = s.toString().trim();
				
				// Same trimmed search as the member dialog, but the select-all box stays visible
				// here.
				teamAdapter.filterTeams(text);
				
				if(TextUtils.isEmpty(text))
				{
					resetFilterIcon.setVisibility(View.GONE);
				}
				else
				{
					resetFilterIcon.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Same keyboard handling as the member dialog: the keyboard closes for search, done,
		// unspecified, a null event or enter.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_UNSPECIFIED || event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					UiUtils.hideKeyboardAndRestore(PostFilterActivity.this, searchText);
					return(true);
				}
				
				return(false);
			}
		});
		
		resetFilterIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				teamAdapter.filterTeams(null);
				resetFilterIcon.setVisibility(View.GONE);
				
				searchText.setText(null);
			}
		});
		
		// Clears any checked-change listener and uses a click listener, so the programmatic
		// setChecked in updateSelectAllState never triggers select or deselect.
		selectAllTeamsBox.setOnCheckedChangeListener(null);
		selectAllTeamsBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(selectAllTeamsBox.isChecked())
				{
					// Selecting all also clears the search and its text so every team shows
					// checked.
					teamAdapter.selectAllTeams();
					teamAdapter.filterTeams(null);
					resetFilterIcon.setVisibility(View.GONE);
					
					searchText.setText(null);
				}
				else
				{
					teamAdapter.deselectAllTeams();
				}
				
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(contactListView);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int what)
			{
				alertDialog.dismiss();
				// Confirming teams clears the member names, tag and member ids first, since the
				// two choices replace each other.
				PostFilterActivity.this.clearMemberSelection();

				CachePostFilter filter = getCachePostFilter();
				
				// Collect the selected teams.
				ArrayList<Team> selectedTeams = PostFilterActivity.this.teamAdapter.getSelectedTeams();
				// Names are collected for display and ids for the tag and the cache.
				List<String> selectedTeamName = new ArrayList<String> ();
				List<String> selectedTeamIds = new ArrayList<String> ();

				for(Team t : selectedTeams)
				{
					selectedTeamName.add(t.name);
					selectedTeamIds.add(t.teamId);
				}
				
				// An empty selection gives an empty string and empty id lists; apply later turns
				// the empty teamIds into null.
				String teamString = TextUtils.join(", ", selectedTeamName);
				
				((TextView)findViewById(R.id.TextView_team_names)).setText(teamString);
				findViewById(R.id.TextView_team_names).setTag(selectedTeamIds);

				filter.selectedTeamNames = teamString;
				filter.selectedTeamIds = selectedTeamIds;
				// teamIds and selectedTeamIds refer to the same list object.
				filter.teamIds = selectedTeamIds;

			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				alertDialog.dismiss();
			}
		});
		
		alertDialog = builder.create();
		// Clears the team flags after any close, so the cached Team objects hold no selection
		// until the tag re-marks them.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				teamAdapter.deselectAllTeams();
			}
		});
		
		alertDialog.setCanceledOnTouchOutside(true);
		
		// Do not show the dialog on a finishing activity.
		if(!isFinishing())
		{
			alertDialog.show();
		}
	}
	
	
	/**
	 * Adapter listing schedules under date headers.
	 */
	private class ScheduleSelectionAdapter extends BaseAdapter implements StickyListHeadersAdapter
	{
		/**
		 * Lists the flattened schedules under sticky date headers and allows at most one checked
		 * row.
		 */
		private Activity activity;
		private ArrayList<ScheduleItem> items;
		private LayoutInflater inflater;
		
		/**
		 * Null means no event is checked; otherwise it is the id of the single checked schedule.
		 */
		private String selectedScheduleId;
		
		
		ScheduleSelectionAdapter(Activity activity, ArrayList<ScheduleItem> items)
		{
			this.activity = activity;
			
			this.inflater = LayoutInflater.from(activity);
			
			this.items = items;
			
			// Starts unselected; the next call restores the cached choice only when it exists
			// among these items.
			selectedScheduleId = null;
			
			// Restore the previously chosen schedule ID.
			loadSelectedSchedule();
		}
		
		
		// Format "Schedule name (A)" or "Schedule name (H)"
		private String scheduleLabel(Schedule schedule)
		{
			// Builds the row label. A name whose type matches the away or home string, ignoring
			// case, gets " (A)" or " (H)", so a game named Final of the away type reads "Final
			// (A)". Without a name the type alone is shown, and type must be non-null when a name
			// is present.
			if(schedule == null)
			{
				return(null);
			}
			
			StringBuilder scheduleLabel = new StringBuilder();
			
			if(!TextUtils.isEmpty(schedule.scheduleName))
			{
				scheduleLabel.append(schedule.scheduleName);
				
				if(schedule.type.equalsIgnoreCase(getResources().getString(R.string.away_game)))
				{
					scheduleLabel.append(" (A)");
				}
				else if(schedule.type.equalsIgnoreCase(getResources().getString(R.string.home_game)))
				{
					scheduleLabel.append(" (H)");
				}
			}
			else
			{
				scheduleLabel.append(schedule.type);
			}
			
			return(scheduleLabel.toString());
		}
		
		
		private void loadSelectedSchedule()
		{
			// A cached id that matches no loaded schedule leaves the selection null, so OK would
			// then clear the event.
			if(scheduleId != null) // Load state of the cached schedule ID, and restore for viewing
			{
				for(ScheduleItem item : items)
				{
					if(item != null && item.schedule != null)
					{
						if(!TextUtils.isEmpty(item.schedule.scheduleId))
						{
							if(item.schedule.scheduleId.equals(scheduleId))
							{
								selectedScheduleId = scheduleId;
								break;
							}
						}
					}
				}
			}
		}
		
		
		private class SectionHeaderHolder
		{
			View view;
			TextView titleView;
			ImageView plusIcon;
			TextView dayView;
			TextView monthView;
			TextView yearView;
			RelativeLayout dateContainer;

			
			SectionHeaderHolder(View view)
			{
				this.view = view;
				titleView = (TextView)view.findViewById(R.id.TextView_title);
				plusIcon = (ImageView)view.findViewById(R.id.ImageView_plus);
				dayView = (TextView)view.findViewById(R.id.TextView_date_part);
				monthView = (TextView)view.findViewById(R.id.TextView_month_part);
				yearView = (TextView)view.findViewById(R.id.TextView_year_part);
				dateContainer = (RelativeLayout)view.findViewById(R.id.RelativeLayout_date_container);
			}
		}
		
		
		
		
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent)
		{
			SectionHeaderHolder headerHolder;
			
			// A recycled view is reused only when its tag is a header holder; otherwise a new
			// header is inflated.
			if(convertView == null || !(convertView.getTag() instanceof SectionHeaderHolder))
			{
				convertView = this.inflater.inflate(R.layout.list_section_header, parent, false);
				headerHolder = new SectionHeaderHolder(convertView);
				convertView.setTag(headerHolder);
			}
			else
			{
				headerHolder = (SectionHeaderHolder)convertView.getTag();
			}
			
			Resources resources = this.activity.getResources();
			
			// Header data comes from the row at this position; rows of one group carry equal data.
			SectionHeaderData data = items.get(position).header;
			
			if(data != null)
			{
				headerHolder.titleView.setText(data.titleText);
				headerHolder.dayView.setText(data.dayText);
				headerHolder.monthView.setText(data.monthText);
				headerHolder.yearView.setText(data.yearText);
				
				// Highlighted headers use the theme colors, green ones the green pair, and
				// everything else gray.
				if(data.highlighted)
				{
					headerHolder.view.setBackgroundColor(resources.getColor(R.color.theme_color));
					headerHolder.dateContainer.setBackgroundColor(resources.getColor(R.color.blue_ink));
				}
				else if(data.markedGreen)
				{
					headerHolder.view.setBackgroundColor(resources.getColor(R.color.green));
					headerHolder.dateContainer.setBackgroundColor(resources.getColor(R.color.green_darker));
				}
				else
				{
					headerHolder.view.setBackgroundColor(resources.getColor(R.color.gray_dark));
					headerHolder.dateContainer.setBackgroundColor(resources.getColor(R.color.darker_gray));
				}
			}
			else
			{
				headerHolder.view.setBackgroundColor(resources.getColor(R.color.gray_dark));
				headerHolder.dateContainer.setBackgroundColor(resources.getColor(R.color.darker_gray));
			}
			
			// The plus icon is hidden on every header.
			headerHolder.plusIcon.setVisibility(View.GONE);
			
			return(convertView);
		}
		
		
		@Override
		public long getHeaderId(int position)
		{
			// Rows with the same group index share one sticky header.
			return(items == null ? 0 : items.get(position).position);
		}
		
		
		String getSelectedScheduleId()
		{
			return(selectedScheduleId);
		}
		
		
		/**
		 * Returns the label of the first row whose id matches the selection, or null when nothing
		 * is checked.
		 */
		String getSelectedScheduleName()
		{
			if(selectedScheduleId != null)
			{
				for(ScheduleItem item : items)
				{
					if(item != null && item.schedule != null)
					{
						if(!TextUtils.isEmpty(item.schedule.scheduleId))
						{
							if(item.schedule.scheduleId.equals(selectedScheduleId))
							{
								return(scheduleLabel(item.schedule));
							}
						}
					}
				}
			}
			
			return(null);
		}
		
		
		@Override
		public int getCount()
		{
			return(items == null ? 0 : items.size());
		}
		
		
		@Override
		public Object getItem(int pos)
		{
			return(items == null ? null : items.get(pos));
		}
		
		
		@Override
		public long getItemId(int pos)
		{
			// Rows have no stable id of their own, so the position is used.
			return(pos);
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ScheduleViewHolder holder;
			
			// A row view is inflated only when the list offers none to recycle; recycled views
			// carry their holder as the tag.
			Resources resources = this.activity.getResources();
			
			// If holder not exist
			if(convertView == null)
			{
				// Inflate the layout
				convertView = this.inflater.inflate(R.layout.row_for_selecting_multi_event, parent, false);
				
				// Setup holder
				holder = new ScheduleViewHolder(convertView);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ScheduleViewHolder)convertView.getTag();
			}
			
			final Schedule schedule = items.get(position).schedule;
			
			if(schedule != null)
			{
				holder.sportTypeView.setText(scheduleLabel(schedule));
				
				StringBuilder timeLabel = new StringBuilder();
				
				// A custom start shows the startType text instead of times, in red when it equals
				// the cancelled string after trimming.
				if(schedule.customStart)
				{
					timeLabel.append(schedule.startType);
					
					if(!TextUtils.isEmpty(timeLabel.toString()) && timeLabel.toString().trim().equalsIgnoreCase(resources.getString(R.string.cancelled)))
					{
						holder.timeView.setTextColor(resources.getColor(R.color.red_cross_color));
					}
					else
					{
						holder.timeView.setTextColor(resources.getColor(R.color.primary_text));
					}
				}
				else
				{
					holder.timeView.setTextColor(resources.getColor(R.color.primary_text));
					
					if(!TextUtils.isEmpty(schedule.startTime))
					{
						String startTime = schedule.startTime;
						String endTime = schedule.endTime;
						// Times are minutes since midnight stored as strings. For example "570"
						// gives 570 / 60 = 9 and 570 % 60 = 30, which are passed to
						// formatTime12Hour. The end time is added only when it is non-empty and
						// duration is positive.
						int startTimeInMin = Integer.parseInt(startTime);
						String strStartTime = UiUtils.formatTime12Hour(startTimeInMin / 60, startTimeInMin % 60, true);
						
						if(!TextUtils.isEmpty(endTime) && schedule.duration > 0)
						{
							int endTimeInMin = Integer.parseInt(endTime);
							String strEndTime = UiUtils.formatTime12Hour(endTimeInMin / 60, endTimeInMin % 60, true);
							timeLabel.append(strStartTime + " - " + strEndTime);
						}
						else
						{
							timeLabel.append(strStartTime);
						}
					}
				}
				
				holder.timeView.setText(timeLabel);
				
				// The checkbox only mirrors the selection and takes no clicks itself; the row
				// handles them.
				if(selectedScheduleId != null && selectedScheduleId.equals(schedule.scheduleId))
				{
					holder.eventCheckBox.setChecked(true);
				}
				else
				{
					holder.eventCheckBox.setChecked(false);
				}
				
				final ScheduleViewHolder rowHolder = holder;
				// Clicking the checked row clears the selection, and clicking another row moves
				// the single selection to it. notifyDataSetChanged then rebinds every checkbox.
				holder.rowLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(rowHolder.eventCheckBox.isChecked())
						{
							selectedScheduleId = null;
						}
						else
						{
							selectedScheduleId = schedule.scheduleId;
						}
						
						notifyDataSetChanged();
					}
				});
			}
			
			return(convertView);
		}

		
		private class ScheduleViewHolder
		{
			TextView sportTypeView;
			RelativeLayout rowLayout;
			TextView timeView;
			CheckBox eventCheckBox;
			
			
			ScheduleViewHolder(View convertView)
			{
				sportTypeView = (TextView)convertView.findViewById(R.id.text_view_schedule_list_sport_name_type);
				rowLayout = (RelativeLayout)convertView.findViewById(R.id.RelativeLayout_row);
				timeView = (TextView)convertView.findViewById(R.id.TextView_schedule_list_time);
				eventCheckBox = (CheckBox)convertView.findViewById(R.id.CheckBox_event);
			}
		}
	}
	
	
	/**
	 * Shows the list of events to select one from.
	 *
	 * @param items
	 */
	private void showEventSelectionDialog(ArrayList<ScheduleItem> items)
	{
		// Shows the events dialog for the given rows. OK stores the checked event (or none), and
		// Reset clears it, in both the events view and the cache.
		Logger.logLine(LOG_TAG, "showEventListForSelection()");
		
		// An empty list shows a toast and no dialog.
		if(items == null || items.isEmpty())
		{
			ToastUtils.showToast(R.string.no_events_found, this,
					true);
			return;
		}
		
		View scheduleListLayout = LayoutInflater.from(this).inflate(R.layout.layout_list_view, null);
		
		((TextView)scheduleListLayout.findViewById(R.id.custom_dialog_textView_title)).setText(getResources().getString(R.string.select_events));
		// Only one event can be picked, so the shared layout's select-all box is hidden.
		scheduleListLayout.findViewById(R.id.CheckBox_select_all).setVisibility(View.GONE);
		
		StickyListHeadersListView scheduleList = (StickyListHeadersListView)scheduleListLayout.findViewById(R.id.StickyListHeadersListView_schedule_list);
		
		final ScheduleSelectionAdapter adapter = new ScheduleSelectionAdapter(this, items);
		
		scheduleList.setAdapter(adapter);
		// The list opens scrolled to the last row.
		scheduleList.setSelection(adapter.getCount() - 1);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(scheduleListLayout);
		
		builder.setCancelable(true);
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int what)
			{
				alertDialog.dismiss();
				
				// The selection may be null, which clears the event in both the view and the
				// cache.
				scheduleId = adapter.getSelectedScheduleId();
				String scheduleName = adapter.getSelectedScheduleName();
				
				((TextView)findViewById(R.id.TextView_events)).setText(scheduleName);

				CachePostFilter filter = getCachePostFilter();

				filter.selectedEventName = scheduleName;
				filter.scheduleId = scheduleId;


			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int what)
			{
				alertDialog.dismiss();
			}
		});
		
		// "Reset" button clears the selected event.
		builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener()
		{
			// Reset clears the event in the view, in scheduleId and in the cache, and works even
			// when nothing was picked.
			public void onClick(DialogInterface dialog, int what)
			{
				alertDialog.dismiss();
				
				scheduleId = null;
				
				((TextView)findViewById(R.id.TextView_events)).setText(null);

				CachePostFilter filter = getCachePostFilter();

				filter.selectedEventName = null;
				filter.scheduleId = null;

			}
		});
		
		// Any earlier dialog is dismissed before the field is replaced.
		if(alertDialog != null)
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
		
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order matters. The cache is read first, uiHandler is created before any loader can post
		// to it, the views and listeners are set up, and only then is the cache applied to the
		// views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_filter);
		Logger.logLine(LOG_TAG, "onCreate()");
		
		// On a first launch the filter comes from the intent extra. After recreation it comes from
		// the saved bundle, which only holds it when one existed.
		if(savedInstanceState == null)
		{
			Intent caller = getIntent();

			if(null != caller && null != caller.getExtras()) {

					String filterJsonFromCache = caller.getStringExtra(BUNDLE_KEY_FILTER_PRESET);


					// A missing extra gives a null string, which Gson turns into null, so the
					// screen starts with no filter.
					cachePostFilter = (CachePostFilter)new Gson().fromJson(filterJsonFromCache, new TypeToken<CachePostFilter>()
					        {
						        }.getType());


			}
		}
		else
		{
			String filterJsonFromCache = savedInstanceState.getString(BUNDLE_KEY_FILTER_PRESET);
			// Revive Filter data Cache object.
			cachePostFilter = (CachePostFilter)new Gson().fromJson(filterJsonFromCache, new TypeToken<CachePostFilter>()
			{
			}.getType());
		}
		
		uiHandler = new UiHandler(this);
		
		setupViews();
		// Must follow setupViews, because it uses the date views set there and relies on the radio
		// listeners to write mediaType.
		restoreFilterUi();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		Logger.logMessage(LOG_TAG, "onCreateOptionsMenu()");
		
		menu.clear();
		getMenuInflater().inflate(R.menu.done_menu_item, menu);
		
		MenuItem bugItem = menu.findItem(R.id.menu_done);
		// The menu item may use a custom action view, whose text is set to "apply" and whose click
		// is forwarded to the item.
		View actionView = MenuItemCompat.getActionView(bugItem);
		
		if(actionView != null)
		{
			TextView textView = (TextView)actionView.findViewById(R.id.TextView_menu_title);
			textView.setText(R.string.apply);
			actionView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Routes the action view's click through onOptionsItemSelected, which presses
					// the apply button.
					menu.performIdentifierAction(R.id.menu_done, 0);
				}
			});
		}
		
		return(super.onCreateOptionsMenu(menu));
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up navigation closes the screen without setting a result here; only a reset done earlier
		// will have set RESULT_OK.
		if(item.getItemId() == android.R.id.home)
		{
			finish();
		}
		else if(item.getItemId() == R.id.menu_done)
		{
			findViewById(R.id.TextView_apply_filter).performClick();
		}
		
		return(super.onOptionsItemSelected(item));
	}


	@Override
	protected void onPause()
	{
		Logger.logLine(LOG_TAG, "onPause()");
		
		// Detaching the loader makes callbacks that arrive while paused only reset the request
		// state.
		getFilterLoader().setActivity(null);
		
		super.onPause();
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		Logger.logLine(LOG_TAG, "onResume()");
		
		// Reattaching lets later loads and callbacks update the UI again.
		getFilterLoader().setActivity(this);
	}


	@Override
	public void onSaveInstanceState(Bundle bundle){
		Logger.logMessage(LOG_TAG, "onSaveInstanceState()");
		// Save filter data cache object.
		if(cachePostFilter != null){

			// Nothing is saved without a filter, so recreation reads null and restores no filter.
			bundle.putString(BUNDLE_KEY_FILTER_PRESET, new Gson().toJson(cachePostFilter));
		}

		super.onSaveInstanceState(bundle);

	}

}
