/*
 * Screen that lists the signed-in parent and their players for the current schedule so volunteer
 * hours can be set. AttendanceController loads the parent-attendance response, places the players
 * first and the parent last, and hands the list to VolunteerHoursAdapter. When the schedule date
 * is today, each row gets a tappable hours label that opens the hours dialog through
 * VolunteerHoursClickListener; saving there calls markAttend, which reloads the list on success.
 * The controller holds the activity only between resume and pause, and every request callback
 * checks that reference before touching the screen. The isLoading flag keeps list loads from
 * overlapping, and the dialog field holds at most one shown dialog.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ParentAttendanceResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetVolunteerHourActivity extends BaseActivity
{
	private static final String TAG = "SetVolunteerHourActivity";
	
	/**
	 * Bundle key for the dialog title. showCustomDialog shows nothing unless this key and
	 * TAG_DIALOG_MESSAGE are both present.
	 */
	private static final String TAG_DIALOG_TITLE = "SetVolunteerHourActivity#DIALOG_TITLE";
	
	private static final String TAG_DIALOG_MESSAGE = "SetVolunteerHourActivity#DIALOG_MESSAGE";
	
	/**
	 * The dialog currently shown. showCustomDialog dismisses the previous one before replacing it,
	 * onPause dismisses it, and the Cancel and Save hours listeners close the hours dialog through
	 * this field.
	 */
	AlertDialog dialog;
	
	/**
	 * Taken from MainApplication in onCreate. The activity finishes at once when it is null, so
	 * the rest of the code reads it without null checks.
	 */
	Schedule schedule;
	
	/**
	 * Stops parent-attendance loads from overlapping. It is set just before the request is queued.
	 * It is cleared when the network check fails, or when a callback runs.
	 */
	private boolean isLoading;
	
	/**
	 * Created on first use by getAttendanceController and kept for the activity's life; only its
	 * activity reference changes across pause and resume.
	 */
	private AttendanceController attendanceController;
	
	private GeneralSwipeRefreshLayout swipeRefreshLayout;
	
	private ImageLoader imageLoader;
	
	private DisplayImageOptions imageDisplayOptions;
	
	private CustomRecyclerView recyclerView;
	
	private NpaLinearLayoutManager layoutManager;
	
	/**
	 * Created by the first successful load. Later loads swap its list and notify it, so the
	 * RecyclerView keeps the same adapter.
	 */
	private VolunteerHoursAdapter adapter;
	
	/***********************************************************************************************************/
	
	private void bindViews()
	{
		Logger.logMessage(TAG, "bindViews()");
		
		layoutManager = new NpaLinearLayoutManager(this);
		recyclerView = (CustomRecyclerView) findViewById(R.id.CustomRecyclerView);
		recyclerView.setLayoutManager(layoutManager);
		
		swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.SwipeRefreshLayout);
		// Lets the refresh layout know whether the list can still scroll up, so a pull-down only
		// refreshes at the top. For example, with 5 rows scrolled so the first fully visible
		// position is 2, the first clause is true and the pull scrolls the list. A first child
		// whose top sits below the list's top edge also counts as scrollable.
		swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener()
		{
			@Override
			public boolean canScrollUp()
			{
				int size = adapter != null ? adapter.getItemCount() : 0;
				return (size != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0)
						|| (size == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0)
						|| (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
			}
		});
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				Logger.logMessage(TAG, "onRefresh()");
				// The swipe spinner is stopped at once; the load reports its own progress through
				// showProgressIndicator.
				swipeRefreshLayout.setRefreshing(false);
				getAttendanceController().loadParentWithChildren();
			}
		});
		swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
	}
	
	/**
	 * Uses the Universal Image Loader singleton, fetched on first use.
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
	 * Built once and shared by every row: the person icon stands in while loading and for empty or
	 * failed URIs, images are cached in memory and on disk, and they are drawn as circles with a
	 * light gray stroke of width 1.
	 */
	private DisplayImageOptions getImageDisplayOptions()
	{
		if (imageDisplayOptions == null)
		{
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			builder.showImageOnLoading(R.drawable.ic_action_person);
			builder.showImageForEmptyUri(R.drawable.ic_action_person);
			builder.showImageOnFail(R.drawable.ic_action_person);

			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));

			builder.bitmapConfig(Bitmap.Config.ARGB_8888);

			imageDisplayOptions = builder.build();
		}
		return imageDisplayOptions;
	}
	
	/**
	 * Also used by the dialog listeners through the activity, so they reach the same controller
	 * and its activity reference.
	 */
	final AttendanceController getAttendanceController()
	{
		if (attendanceController == null)
		{
			attendanceController = new AttendanceController();
		}
		return attendanceController;
	}
	
	private void initActionbarItems()
	{
		Logger.logMessage(TAG, "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/***********************************************************************************************************/

	private void showCustomDialog(int type, Bundle bundle)
	{
		if (bundle == null || !bundle.containsKey(TAG_DIALOG_TITLE) || !bundle.containsKey(TAG_DIALOG_MESSAGE))
		{
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// The first press of the search key is consumed so it cannot trigger a search over
				// the dialog.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				{
					return true;
				}
				return false;
			}
		});
		builder.setTitle(bundle.getString(TAG_DIALOG_TITLE));
		builder.setMessage(bundle.getString(TAG_DIALOG_MESSAGE));

		switch (type)
		{
			case 1:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SetVolunteerHourActivity.this.dialog.dismiss();
					}
				});
				break;

		}

		// The previous dialog is dismissed so the field never loses track of a dialog that is
		// still on screen.
		if (dialog != null)
		{
			dialog.dismiss();
		}

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/***********************************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.logMessage(TAG, "onCreate()");

		setContentView(R.layout.activity_set_attendance_by_parent);
		
		schedule = ((MainApplication) getApplication()).getSchedule();
		if (schedule == null)
		{
			finish();
			return;
		}
		
		bindViews();
		
		initActionbarItems();
		
		// The activity must be attached before the first load, because loadParentWithChildren
		// returns early while the controller's activity is null.
		getAttendanceController().setActivity(this);
		
		getAttendanceController().loadParentWithChildren();
		
		AdView adView = (AdView) this.findViewById(R.id.ad_view);
		loadBannerAd(adView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Logger.logLine(TAG, "onCreateOptionsMenu()");

		menu.clear();
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.refresh_menu_items, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The search key is swallowed here as in the dialogs, and so is a long press of the menu
		// key.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		{
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
		{
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.logMessage(TAG, "onOptionsItemSelected()");

		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;

			case R.id.menu_refresh:
				
				// A menu refresh goes through the same guards as a pull-down, so it is ignored
				// while a load is running.
				getAttendanceController().loadParentWithChildren();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		Logger.logMessage(TAG, "onPause()");
		// The dialog is closed before the activity is detached so that none stays on screen while
		// paused.
		if (dialog != null)
		{
			dialog.dismiss();
		}
		
		// Detaching makes callbacks that arrive while paused skip dialogs and list updates; they
		// only clear progress state and untrack their call.
		getAttendanceController().setActivity(null);
		
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		getAttendanceController().setActivity(this);
		
		// The list reloads on resume only when MainApplication.flagT is true; markAttend sets it
		// after a successful save.
		if(MainApplication.flagT)
		{
			getAttendanceController().loadParentWithChildren();
		}

		Logger.logMessage(TAG, "onResume()");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Logger.logMessage(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}
	
	/***********************************************************************************************************/
	
	public class AttendanceController
	{
		/**
		 * Null while the activity is paused. Every request method and callback checks it before
		 * doing UI work.
		 */
		private Activity activity;
		
		/**
		 * Returns false with no side effects when detached. Without a network it hides progress,
		 * stops the swipe spinner, clears isLoading, and shows the network-unavailable dialog
		 * before returning false, so callers only need to return.
		 */
		private boolean isNetworkAvailable()
		{
			if(activity == null)
			{
				return false;
			}
			
			if(!NetworkUtils.isNetworkAvailable(activity))
			{
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				// HIDE THE PROGRESS INDICATOR
				hideProgressIndicator();
				
				if(swipeRefreshLayout != null)
				{
					swipeRefreshLayout.setRefreshing(false);
				}
				
				// Clearing the flag here means a failed check never leaves later loads blocked.
				isLoading = false;
				
				Bundle bundle = new Bundle(2);
				
				bundle.putString(TAG_DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				
				bundle.putString(TAG_DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
				
				showCustomDialog(1, bundle);
				
				return false;
			}
			
			return true;
		}
		
		/**
		 * Guards run in order: a load already running, a detached activity, then no network; each
		 * one only hides progress and returns. Past them, progress shows and isLoading is set
		 * before the request is queued.
		 */
		public void loadParentWithChildren()
		{
			Logger.logLine(TAG, "getParentWithChildren()");
			
			if(SetVolunteerHourActivity.this.isLoading)
			{
				hideProgressIndicator();
				return;
			}
			
			if(activity == null)
			{
				hideProgressIndicator();
				return;
			}
			
			if(!isNetworkAvailable())
			{
				hideProgressIndicator();
				return;
			}
			
			showProgressIndicator();
			
			isLoading = true; 
			
			RequestManager.ScheduleAttendanceApi parentAttendanceApi = RequestManager.getInstance().getParentAttendanceService(activity);
			Call<ParentAttendanceResponse> networkCall = parentAttendanceApi.getParentAttendance(schedule.scheduleId);
			// The call stays in networkCalls until its callback removes it; every path of both
			// callbacks removes it.
			networkCalls.add(networkCall);
			networkCall.enqueue(new Callback<ParentAttendanceResponse>()
			{
				@Override
				public void onFailure(Call<ParentAttendanceResponse> call, Throwable t)
				{
					// The service is reset on every completion, success or failure, so the next
					// load gets it afresh from RequestManager.
					RequestManager.getInstance().resetParentAttendanceService();
					isLoading = false;
					
					// While paused, only the flags and indicators are cleared; no dialog is shown.
					if(activity == null)
					{
						hideProgressIndicator();
						
						if(swipeRefreshLayout != null)
						{
							swipeRefreshLayout.setRefreshing(false);
						}
						
						networkCalls.remove(call);
						return;
					}
					
					networkCalls.remove(call);
					
					isLoading = false;
					
					hideProgressIndicator();
					
					if(swipeRefreshLayout != null)
					{
						swipeRefreshLayout.setRefreshing(false);
					}
					
					Logger.logMessage(TAG, "getParentWithChildren(): ERROR Case");
					
					// A cancelled call also arrives in onFailure; skipping the dialog keeps
					// cancellation quiet.
					if(!call.isCanceled())
					{
						Bundle bundle = new Bundle(2);
						
						bundle.putString(TAG_DIALOG_TITLE, getResources().getString(R.string.app_name));
						
						bundle.putString(TAG_DIALOG_MESSAGE, getResources().getString(R.string.network_error_attendance_update_failed));
						
						showCustomDialog(1, bundle);
					}
				}

				@Override
				public void onResponse(Call<ParentAttendanceResponse> call, Response<ParentAttendanceResponse> response)
				{
					RequestManager.getInstance().resetParentAttendanceService();

					if(activity == null)
					{
						isLoading = false;
						hideProgressIndicator();
						if(swipeRefreshLayout != null)
						{
							swipeRefreshLayout.setRefreshing(false);
						}
						networkCalls.remove(call);
						return;
					}
					
					networkCalls.remove(call);
					
					isLoading = false;

					Logger.logMessage(TAG, "getParentWithChildren(): Success Case");

					// Four outcomes: HTTP success with body status 200 fills the list; another
					// status shows the body's error message if it has one; a null body only stops
					// the indicators; an HTTP failure shows the message parsed from the error
					// body, or the generic network error.
					if(response != null && response.isSuccessful())
					{
						ParentAttendanceResponse commonResponse = response.body();
						
						if(commonResponse != null)
						{
							if(commonResponse.status == 200)
							{
								Logger.logMessage(TAG, "getParentWithChildren(): Success Case : 200");
								// Players keep the server's order and the parent goes last. For
								// example, 2 players plus a parent give 3 rows with the parent at
								// index 2. A status of 200 with no players and no parent shows an
								// empty list.
								ArrayList<Person> persons = new ArrayList<Person>();
								if(commonResponse.players != null && !commonResponse.players.isEmpty())
								{
									for(Person p : commonResponse.players)
									{
										persons.add(p);
									}
								}
								
								if(commonResponse.parent != null)
								{
									// The parent's id is overwritten with the stored member id of
									// the signed-in user before it joins the list.
									commonResponse.parent.id = PreferenceStore.getUserMemberId();
									persons.add(commonResponse.parent);
								}
								
								// setPersons does not notify by itself, so notifyDataSetChanged
								// must follow it here.
								if(adapter != null)
								{
									adapter.setPersons(persons);
									adapter.notifyDataSetChanged();
								}
								else
								{
									adapter = new VolunteerHoursAdapter(persons);
									recyclerView.setAdapter(adapter);
								}
								// HIDE THE PROGRESS INDICATOR
								hideProgressIndicator();
								
								if(swipeRefreshLayout != null)
								{
									swipeRefreshLayout.setRefreshing(false);
								}
							}
							else
							{
								Logger.logMessage(TAG, "getParentWithChildren(): Success Case: error case");
								hideProgressIndicator();
								
								if(swipeRefreshLayout != null)
								{
									swipeRefreshLayout.setRefreshing(false);
								}
								
								// With no error object, indicators stop and no message is shown.
								if(commonResponse.error != null)
								{
									Logger.logMessage(TAG, "code = " + commonResponse.error.code);
									Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
									
									showMessageText(commonResponse.error.msg);
								}
							}
						}
						else
						{
							// HIDE THE PROGRESS INDICATOR
							hideProgressIndicator();

							if(swipeRefreshLayout != null)
							{
								swipeRefreshLayout.setRefreshing(false);
							}
						}
						
						
					}
					else
					{
						// HIDE THE PROGRESS INDICATOR
						hideProgressIndicator();
						
						if(swipeRefreshLayout != null)
						{
							swipeRefreshLayout.setRefreshing(false);
						}
						
						if(response != null)
						{
							Logger.logMessage(TAG, "getParentWithChildren(): Un-success Case: " + response.message());
							
							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
							
							if(errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage(TAG, "code = " + errorResponse.error.code);
								Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
								
								showMessageText(errorResponse.error.msg);
							}
							else
							{
								showMessageRes(R.string.network_error);
							}
						}
						else
						{
							Logger.logMessage(TAG, "getParentWithChildren(): Un-success Case");
							
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}
		
		/**
		 * Sends one member's attendance and volunteer hours for a schedule. It returns silently
		 * when detached or when the schedule id is empty, and it does not use isLoading, so saves
		 * are not serialized.
		 */
		public void markAttend(String scheduleId, String memberId, int attend, String strScheduleTeamName, String notes, int volunteerHours)
		{
			Logger.logLine(TAG, "markAttend()");

			if (activity == null)
			{
				return;
			}

			if (TextUtils.isEmpty(scheduleId))
			{
				return;
			}
			
			if(!isNetworkAvailable())
			{
				return;
			}
			
			showProgressIndicator();

			RequestManager.AttendApi attendApi = RequestManager.getInstance().getMarkScheduleAttendanceService(activity);

			// Numbers go as strings. For example, attend 1, hours 5 and a null member id give
			// scheduleId, attend "1", notes and volunteerHours "5", with no memberId entry.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("scheduleId", scheduleId);
			params.put("attend", "" + attend);
			params.put("notes", notes);
			params.put("volunteerHours", "" + volunteerHours);
			if(!TextUtils.isEmpty(memberId))
			{
				params.put("memberId", memberId);
			}
			
			
			// removing null values
			params = UiUtils.removeNullValues(params);

			// removeNullValues drops a null notes value before the map is passed to the call.
			Call<CommonResponse> networkCall = attendApi.attend(params);
			networkCalls.add(networkCall);
			networkCall.enqueue(new Callback<CommonResponse>()
			{
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t)
				{
					// The service is reset on every completion, as with the list load.
					RequestManager.getInstance().resetMarkScheduleAttendanceService();

					if (activity == null)
					{
						// HIDE THE PROGRESS INDICATOR
						hideProgressIndicator();

						networkCalls.remove(call);
						return;
					}

					networkCalls.remove(call);

					// HIDE THE PROGRESS INDICATOR
					hideProgressIndicator();

					Logger.logMessage(TAG, "markAttend(): ERROR Case");
					// A cancelled save shows no error dialog.
					if (!call.isCanceled())
					{
						Bundle bundle = new Bundle(2);

						bundle.putString(TAG_DIALOG_TITLE, getResources().getString(R.string.app_name));

						bundle.putString(TAG_DIALOG_MESSAGE,
								getResources().getString(R.string.network_error_going_update_failed));

						showCustomDialog(1, bundle);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
				{
					RequestManager.getInstance().resetMarkScheduleAttendanceService();

					if (activity == null)
					{
						// HIDE THE PROGRESS INDICATOR
						hideProgressIndicator();

						networkCalls.remove(call);
						return;
					}

					networkCalls.remove(call);

					Logger.logMessage(TAG, "markAttend(): Success Case");

					if (response != null && response.isSuccessful())
					{
						CommonResponse commonResponse = response.body();

						if (commonResponse != null)
						{
							if (commonResponse.status == 200)
							{
								Logger.logMessage(TAG, "markAttend(): Success Case : 200");

								// Progress is not hidden on this path; the reload that follows
								// hides it when it finishes or returns early. Both flags are set
								// before the reload so other screens can see the change.
								MainApplication.flagT = true;
								MainApplication.flagU = true;
								
								getAttendanceController().loadParentWithChildren();
								
								// Any attendance value other than 1 clears pooling, volunteered
								// sign-up items and the guest count on the schedule object
								// returned by MainApplication.
								if(attend != 1)
								{
									schedule.pooling = false;
									schedule.signupItemsVolunteered = 0;
									schedule.guestsCount = 0;
								}

								// Analytics is logged only on a 200 status, after the reload has
								// started.
								AnalyticsEvents.logGoingClick(activity, attend, strScheduleTeamName);
							}
							else
							{
								Logger.logMessage(TAG, "markAttend(): Success Case: error case");

								// HIDE THE PROGRESS INDICATOR
								hideProgressIndicator();

								if (commonResponse.error != null)
								{
									Logger.logMessage(TAG, "code = " + commonResponse.error.code);
									Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

									showMessageText(commonResponse.error.msg);
								}
							}
						}
						else
						{
							// HIDE THE PROGRESS INDICATOR
							hideProgressIndicator();
						}

					}
					else
					{
						// HIDE THE PROGRESS INDICATOR
						hideProgressIndicator();

						if (response != null)
						{
							Logger.logMessage(TAG, "markAttend(): Un-success Case: " + response.message());

							CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

							if (errorResponse != null && errorResponse.error != null)
							{
								Logger.logMessage(TAG, "code = " + errorResponse.error.code);
								Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);

								showMessageText(errorResponse.error.msg);
							}
							else
							{
								showMessageRes(R.string.network_error_going_update_failed);
							}
						}
						else
						{
							Logger.logMessage(TAG, "markAttend(): Un-success Case");

							showMessageRes(R.string.network_error_going_update_failed);
						}
					}
				}
			});
		}
		
		/**
		 * Called with this activity in onCreate and onResume, and with null in onPause.
		 */
		public void setActivity(Activity activity)
		{
			this.activity = activity;
		}
	}
	
	/***********************************************************************************************************/
	
	public class VolunteerHoursAdapter extends RecyclerView.Adapter<VolunteerHoursAdapter.PersonViewHolder>
	{
		private ArrayList<Person> persons;

		public class PersonViewHolder extends RecyclerView.ViewHolder
		{
			public TextView nameView;

			public TextView hoursView;
			
			public TextView initialsView;

			public ImageView imageView;
			
			public ProgressBar progressBar;

			public PersonViewHolder(View view)
			{
				super(view);

				nameView = (TextView) view.findViewById(R.id.TextView_set_attendance_person_name);

				hoursView = (TextView) view.findViewById(R.id.TextView_volunteer_hours);

				initialsView = (TextView) view.findViewById(R.id.TextView_member_name_initials);

				imageView = (ImageView) view.findViewById(R.id.image_view_person_image);

				progressBar = (ProgressBar) view.findViewById(R.id.progressBar_image_load);
			}
		}

		/**
		 * Replaces the list reference without notifying; callers must call notifyDataSetChanged.
		 */
		public void setPersons(ArrayList<Person> persons)
		{
			this.persons = persons;
		}

		public VolunteerHoursAdapter(ArrayList<Person> persons)
		{
			this.persons = persons;
		}

		@Override
		public int getItemCount()
		{
			// A null list counts as empty, so the refresh layout's scroll check works before the
			// first load.
			return persons == null ? 0 : persons.size();
		}

		@Override
		public void onBindViewHolder(PersonViewHolder holder, int position)
		{
			Person person = persons.get(position);

			if (person != null)
			{
				holder.nameView.setText(person
						.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
				ProgressBar progressBar = holder.progressBar;
				// Initials start hidden on every bind because holders are recycled; only the
				// no-thumbnail branch shows them.
				holder.initialsView.setVisibility(View.GONE);
				if (TextUtils.isEmpty(person.thumbnail))
				{
					// Any pending image load for this recycled view is cancelled so an older URL
					// cannot overwrite the initials drawable.
					getImageLoader().cancelDisplayTask(holder.imageView);
					holder.initialsView.setVisibility(View.VISIBLE);
					holder.initialsView.setText(person.getInitialNameLetters());
					// A 48dp square drawable whose color comes from the first and last names, with
					// the same light gray stroke as the photo circles.
					int pixelSize = UiUtils.dpToPixels(48);

					InitialsDrawable drawable = new InitialsDrawable(pixelSize, pixelSize, AvatarColors.getColorForNames(
							person.firstName, person.lastName), Color.LTGRAY, 1.0F);

					holder.imageView.setImageDrawable(drawable);
					progressBar.setVisibility(View.GONE);
				}
				else
				{

					// The false flag makes the loader size the image from layout parameters
					// instead of the measured view.
					ImageViewAware imageViewAware = new ImageViewAware(holder.imageView, false);
					getImageLoader().displayImage(person.thumbnail, imageViewAware, getImageDisplayOptions(),
							new ImageFailListener(SetVolunteerHourActivity.this, imageViewAware)
					{
						@Override
						public void onLoadingComplete(String url, View view, Bitmap bitmap)
						{
							// Complete, failed and cancelled loads each hide the row's progress
							// bar; failed and cancelled loads first run ImageFailListener's own
							// handling.
							if (view != null && view.getContext() != null && progressBar != null)
							{
								progressBar.setVisibility(View.GONE);
							}
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason)
						{
							super.onLoadingFailed(imageUri, view, failReason);
							if (view != null && view.getContext() != null && progressBar != null)
							{
								progressBar.setVisibility(View.GONE);
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view)
						{
							super.onLoadingCancelled(imageUri, view);
							if (view != null && view.getContext() != null && progressBar != null)
							{
								progressBar.setVisibility(View.GONE);
							}
						}
					});
				}
				
				// The hours label appears only when the schedule date, in yyyy-MM-dd form, is
				// today; on other days it is hidden and gets no new click listener.
				if(!DateHelper.isToday(schedule.date, "yyyy-MM-dd", SetVolunteerHourActivity.this))
				{
					holder.hoursView.setVisibility(View.GONE);
				}
				else
				{
					holder.hoursView.setVisibility(View.VISIBLE);
					// Zero or negative hours show the plain label; 3 hours show the label, " : "
					// and 3.
					if(person.volunteerHours <= 0)
					{
						holder.hoursView.setText(R.string.volunteer_hours_short);
					}
					else
					{
						holder.hoursView.setText(getResources().getString(R.string.volunteer_hours_short) + " : " + person.volunteerHours);
					}
					
					// A new listener is made on each bind and carries this row's person, which
					// SaveHoursClickListener later sends to markAttend.
					holder.hoursView.setOnClickListener(new VolunteerHoursClickListener(SetVolunteerHourActivity.this, person));
				}
			}
		}

		@Override
		public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// The row is inflated without attaching, because the RecyclerView attaches it itself.
			View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_set_volunteer_hours,
					parent, false);
			return new PersonViewHolder(rowView);
		}
	}
}
