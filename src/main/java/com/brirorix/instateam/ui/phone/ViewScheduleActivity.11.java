package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import com.nostra13.universalimageloader.core.d_2;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.ScheduleDetailsResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.ResponseParser;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewScheduleActivity extends BaseActivity {
	private d_2 imageLoader;
	private GeneralSwipeRefreshLayout swipeRefresh;
	private CustomRecyclerView recyclerView;
	private MessageHandler handler;
	ArrayList<String> stringList;
	Schedule schedule;
	Person person;
	private boolean busy;
	private String scheduleId;
	static ViewScheduleActivity instance;

	/**
	 * Runs the schedule's network actions for the screen set through setActivity. Every callback
	 * treats a null activity as "detached": it releases what it can and never touches the UI.
	 */
	class ScheduleActions {
		private Activity activity;

		/**
		 * Records attendance on a past schedule. Without an activity or a scheduleId, or with no
		 * network, it returns before the progress indicator is shown, so nothing needs undoing.
		 */
		void markPastAttend(String scheduleId, String memberId, int status, String platform, String notes, int hours) {
			Logger.logLine("ViewScheduleActivity", "markPastAttend()");
			if (activity == null)
				return;
			if (TextUtils.isEmpty(scheduleId))
				return;
			if (!isNetworkAvailable())
				return;
			showProgressIndicator();
			RequestManager.AttendStatusApi service = RequestManager.getInstance().getMarkScheduleAttendanceStatusService2(instance);
			HashMap<String, String> map = new HashMap<>();
			map.put("scheduleId", scheduleId);
			// Numbers go as decimal strings, so status 2 is sent as "2" and hours 0 as "0".
			map.put("status", "" + status);
			map.put("notes", notes);
			map.put("volunteerHours", "" + hours);
			// An empty or null memberId leaves the key out of the request.
			if (!TextUtils.isEmpty(memberId)) {
				map.put("memberId", memberId);
			}
			Call<CommonResponse> call = service.markAttendanceStatus(UiUtils.removeNullValues(map));
			networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable throwable) {
					// The shared service is reset before any other check, so it happens even when
					// the activity is gone.
					RequestManager.getInstance().resetMarkScheduleAttendanceStatusService2();
					// Detached from its activity: only release the progress indicator and the call
					if (instance != null && activity == null) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(call);
					hideProgressIndicator();
					Logger.logMessage("ViewScheduleActivity", "markPastAttend(): ERROR Case");
					// When this check fails, the error dialog is skipped but the indicator and the
					// call are still released above.
					if (!call.d()) {
						Bundle args = new Bundle(2);
						args.putString("ViewScheduleActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
						args.putString("ViewScheduleActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
						showCustomDialog(1, args);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
					RequestManager.getInstance().resetMarkScheduleAttendanceStatusService2();
					// When detached, cleanup only happens while the static instance still exists;
					// either way nothing after the null check runs.
					if (instance != null && activity == null) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					networkCalls.remove(call);
					Logger.logMessage("ViewScheduleActivity", "markPastAttend(): Success Case");
					boolean isSuccess = false;
					CommonResponse respObj = null;
					if (apiResponse != null) {
						isSuccess = apiResponse.e();
					}
					// A successful HTTP response still counts only when its body status is 200;
					// any other body status is shown as an error.
					if (isSuccess) {
						respObj = apiResponse.a();
					}
					if (isSuccess) {
						if (respObj != null) {
							if (respObj.status == 200) {
								Logger.logMessage("ViewScheduleActivity", "markPastAttend(): Success Case : 200");
								MainApplication.scheduleUpdated = true;
								MainApplication.attendanceUpdated = true;
								// Past attendance updates attendanceStatus, not the attendance
								// field that markAttend sets.
								schedule.attendanceStatus = status;
								// No hideProgressIndicator on this path, because the reload is
								// started here instead.
								getPresenter().loadViewSchedule(false);
								AnalyticsEvents.logGoingClick(activity, status, platform);
							} else {
								Logger.logMessage("ViewScheduleActivity", "markPastAttend(): Success Case: error case");
								hideProgressIndicator();
								if (respObj.error != null) {
									Logger.logMessage("ViewScheduleActivity", "code = " + respObj.error.code);
									Logger.logMessage("ViewScheduleActivity", "msg = " + respObj.error.msg);
									showMessageText(respObj.error.msg);
								}
							}
						} else {
							hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();
						if (apiResponse != null) {
							Logger.logMessage("ViewScheduleActivity", "markPastAttend(): Un-success Case: " + apiResponse.f());
							// On a non-successful response, the error body is read as a
							// CommonResponse. Without a readable error, a generic message is
							// shown.
							respObj = ResponseParser.parseCommonResponse(apiResponse.d());
							if (respObj != null && respObj.error != null) {
								Logger.logMessage("ViewScheduleActivity", "code = " + respObj.error.code);
								Logger.logMessage("ViewScheduleActivity", "msg = " + respObj.error.msg);
								showMessageText(respObj.error.msg);
							} else {
								showMessageRes(R.string.network_error_going_update_failed);
							}

						} else {
							Logger.logMessage("ViewScheduleActivity", "markPastAttend(): Un-success Case");
							showMessageRes(R.string.network_error_going_update_failed);
						}
					}
				}
			});
		}

		/**
		 * Records attendance on a current schedule. Notes and volunteer hours are sent only when
		 * withVolunteerHours is true, so a plain going/not-going update carries just scheduleId,
		 * attend and an optional memberId.
		 */
		void markAttend(String scheduleId, String memberId, int status, String platform, String notes, int hours, boolean withVolunteerHours) {
			Logger.logLine("ViewScheduleActivity", "markAttend()");
			if (activity == null)
				return;
			if (TextUtils.isEmpty(scheduleId))
				return;
			if (!isNetworkAvailable())
				return;
			showProgressIndicator();
			// Unlike markPastAttend, the service is built from the attached activity.
			RequestManager.AttendApi service = RequestManager.getInstance().getMarkScheduleAttendanceService(activity);
			HashMap<String, String> map = new HashMap<>();
			map.put("scheduleId", scheduleId);
			map.put("attend", "" + status);
			if (!TextUtils.isEmpty(memberId)) {
				map.put("memberId", memberId);
			}
			if (withVolunteerHours) {
				map.put("notes", notes);
				map.put("volunteerHours", "" + hours);
			}
			Call<CommonResponse> call = service.markAttendance(UiUtils.removeNullValues(map));
			networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable throwable) {
					RequestManager.getInstance().resetMarkScheduleAttendanceService2();
					if (instance != null && activity == null) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}

					if (activity == null) {
						return;
					}

					networkCalls.remove(call);
					hideProgressIndicator();
					Logger.logMessage("ViewScheduleActivity", "markAttend(): ERROR Case");
					if (!call.d()) {
						Bundle args = new Bundle(2);
						args.putString("ViewScheduleActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
						args.putString("ViewScheduleActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error_going_update_failed));
						showCustomDialog(1, args);
					}
				}

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
					RequestManager.getInstance().resetMarkScheduleAttendanceService2();
					if (instance != null && activity == null) {
						hideProgressIndicator();
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					networkCalls.remove(call);
					Logger.logMessage("ViewScheduleActivity", "markAttend(): Success Case");
					boolean isSuccess = false;
					CommonResponse respObj = null;
					if (apiResponse != null) {
						isSuccess = apiResponse.e();
					}
					if (isSuccess) {
						respObj = apiResponse.a();
					}
					if (isSuccess) {
						if (respObj != null) {
							if (respObj.status == 200) {
								Logger.logMessage("ViewScheduleActivity", "markAttend(): Success Case : 200");
								MainApplication.scheduleUpdated = true;
								MainApplication.attendanceUpdated = true;
								// This sets the attendance field, which the past-schedule path
								// leaves alone.
								schedule.attendance = status;
								getPresenter().loadViewSchedule(false);
								AnalyticsEvents.logGoingClick(activity, status, platform);
							} else {
								Logger.logMessage("ViewScheduleActivity", "markAttend(): Success Case: error case");
								hideProgressIndicator();
								if (respObj.error != null) {
									Logger.logMessage("ViewScheduleActivity", "code = " + respObj.error.code);
									Logger.logMessage("ViewScheduleActivity", "msg = " + respObj.error.msg);
									showMessageText(respObj.error.msg);
								}
							}
						} else {
							hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();
						if (apiResponse != null) {
							Logger.logMessage("ViewScheduleActivity", "markAttend(): Un-success Case: " + apiResponse.f());
							respObj = ResponseParser.parseCommonResponse(apiResponse.d());
							if (respObj != null && respObj.error != null) {
								Logger.logMessage("ViewScheduleActivity", "code = " + respObj.error.code);
								Logger.logMessage("ViewScheduleActivity", "msg = " + respObj.error.msg);
								showMessageText(respObj.error.msg);
							} else {
								showMessageRes(R.string.network_error_going_update_failed);
							}

						} else {
							Logger.logMessage("ViewScheduleActivity", "markAttend(): Un-success Case");
							showMessageRes(R.string.network_error_going_update_failed);
						}
					}
				}
			});
		}

		/**
		 * Reloads the schedule for scheduleId. loadSponsored runs before every guard, so it runs
		 * even when offline, detached or busy. The busy flag stops a second load from overlapping
		 * the first. Every callback path must clear it, or later loads are silently dropped.
		 */
		void loadViewSchedule(boolean clearImageCache) {
			Logger.logLine("ViewScheduleActivity", "loadViewSchedule()");
			loadSponsored();
			if (activity == null)
				return;
			if (busy)
				return;
			if (!isNetworkAvailable())
				return;
			if (swipeRefresh != null)
				swipeRefresh.setRefreshing(true);
			busy = true;
			showProgressIndicator();
			RequestManager.ViewScheduleApi service = RequestManager.getInstance().getViewScheduleService(activity);
			Call<ScheduleDetailsResponse> call = service.getScheduleDetails(scheduleId);
			networkCalls.add(call);
			call.enqueue(new Callback<ScheduleDetailsResponse>() {
				@Override
				public void onFailure(Call<ScheduleDetailsResponse> call, Throwable throwable) {
					RequestManager.getInstance().resetViewScheduleService();
					if (instance != null && activity == null) {
						hideProgressIndicator();
						busy = false;
						// Every path that delivers no schedule sends what=1 to the handler. A
						// successful load sends what=0 instead, so each load ends with exactly one
						// of the two.
						handler.sendEmptyMessage(1);
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					networkCalls.remove(call);
					// busy is cleared before the dialog is shown, so a retry from the dialog is
					// not dropped.
					busy = false;
					hideProgressIndicator();
					handler.sendEmptyMessage(1);
					Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): ERROR Case");
					if (!call.d()) {
						Bundle args = new Bundle(2);
						args.putString("ViewScheduleActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
						args.putString("ViewScheduleActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
						showCustomDialog(1, args);
					}
				}

				@Override
				public void onResponse(Call<ScheduleDetailsResponse> call, Response<ScheduleDetailsResponse> apiResponse) {
					RequestManager.getInstance().resetViewScheduleService();
					if (instance != null && activity == null) {
						hideProgressIndicator();
						busy = false;
						handler.sendEmptyMessage(1);
						networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					networkCalls.remove(call);
					busy = false;
					Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): Success Case");
					boolean isSuccess = false;
					ScheduleDetailsResponse respObj = null;
					if (apiResponse != null) {
						isSuccess = apiResponse.e();
					}
					if (isSuccess) {
						respObj = apiResponse.a();
					}
					if (isSuccess) {
						if (respObj != null) {
							if (respObj.status == 200) {
								Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): Success Case : 200");
								// The schedule travels as the message object, and arg1 carries the
								// cache flag: true gives 1, false gives 0.
								Message msg = handler.obtainMessage(0, respObj.schedule);
								msg.arg1 = clearImageCache ? 1 : 0;
								handler.sendMessage(msg);
							} else {
								Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): Success Case: error case");
								if (respObj.error != null) {
									Logger.logMessage("ViewScheduleActivity", "code = " + respObj.error.code);
									Logger.logMessage("ViewScheduleActivity", "msg = " + respObj.error.msg);
									showMessageText(respObj.error.msg);
								}
								hideProgressIndicator();
								handler.sendEmptyMessage(1);
							}
						} else {
							hideProgressIndicator();
							handler.sendEmptyMessage(1);
						}
					} else {
						hideProgressIndicator();
						handler.sendEmptyMessage(1);
						if (apiResponse != null) {
							Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): Un-success Case: " + apiResponse.f());
							// The error body is parsed as a CommonResponse even though the success
							// type here is ScheduleDetailsResponse.
							CommonResponse respObj2 = ResponseParser.parseCommonResponse(apiResponse.d());
							if (respObj2 != null && respObj2.error != null) {
								Logger.logMessage("ViewScheduleActivity", "code = " + respObj2.error.code);
								Logger.logMessage("ViewScheduleActivity", "msg = " + respObj2.error.msg);
								showMessageText(respObj2.error.msg);
							} else {
								showMessageRes(R.string.network_error);
							}

						} else {
							Logger.logMessage("ViewScheduleActivity", "loadViewSchedule(): Un-success Case");
							showMessageRes(R.string.network_error);
						}
					}
				}
			});
		}

		/**
		 * Passing null detaches the actions. Callbacks still in flight then only release the
		 * indicator, the busy flag and their call.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}

}
