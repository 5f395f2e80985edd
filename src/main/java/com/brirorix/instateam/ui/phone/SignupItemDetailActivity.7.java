package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.AddSignupItemResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.SignupItem;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.HandlerHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.w;

import retrofit2.b;
import retrofit2.d_2;
import retrofit2.p;

/**
 * Activity for a signup item: it adds new items, updates existing ones and blocks or unblocks
 * messaging for volunteers.
 */
public class SignupItemDetailActivity extends BaseActivity {

	private static final String TAG = "SignupItemDetailActivity";

	private Intent intent;
	private EditText firstEditText;
	private List<Person> newVolunteers = new ArrayList<Person>();
	private String scheduleId;
	private SignupItem signupItem;
	private int signupItemIndex;

	private int privilege;
	private ScheduleListHandler handler;
	private boolean isSubmitting;

	private PersonSelectAdapter memberAdapter;

	private boolean fileSelected;
	private String attachmentPath;
	private ArrayList<String> attachmentNames = new ArrayList<String>();
	private com.nostra13.universalimageloader.core.c_2 imageLoader2;

	private EditText countInput;

	private boolean hasChanges = false;

	TextView titleView;

	private class DateLabels {
		String day, month, date, dayName;
		boolean allDay, accented;

		// The fifth flag is accepted but not stored.
		DateLabels(String day, String month, String date, String dayName,
				boolean ignored, boolean allDay, boolean accented) {
			this.day = day;
			this.month = month;
			this.date = date;
			this.dayName = dayName;
			this.allDay = allDay;
			this.accented = accented;
		}
	}

	/**
	 * Runs this screen's network requests. Every callback checks activity first, because it may be
	 * gone by the time a response arrives.
	 */
	private class RequestHandler {
		private Activity activity;

		/**
		 * Returns false without any dialog when there is no activity. With no network it clears
		 * pending handler messages, hides progress, clears the in-flight guard and shows dialog 1
		 * with the title and message set here.
		 */
		private boolean checkNetworkAvailable() {
			if (activity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				HandlerHelper.clearMessages(handler);
				dismissProgressDialog();
				hasChanges = false;
				Bundle args = new Bundle(2);
				args.putString("SignupItemDetailActivity#DIALOG_TITLE",
						activity.getResources().getString(
								R.string.network_not_available_title));
				args.putString("SignupItemDetailActivity#DIALOG_MESSAGE",
						activity.getResources().getString(
								R.string.network_not_available_msg));
				showCustomDialog47(1, args);
				return false;
			}
			return true;
		}

		private void handleAddSuccess(p<AddSignupItemResponse> response, File attachmentFile, SignupItem signupItemClone) {
			// If the handler has no activity while the screen is still up, the progress dialog is
			// dismissed and the guard cleared first, so the screen is not left blocked. The return
			// below then skips all further handling.
			if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
				dismissProgressDialog();
				hasChanges = false;
			}
			if (activity == null || isFinishing()) {
				return;
			}
			hasChanges = false;
			Logger.logMessage(TAG,
					"onAddSignupItemToEventSuccess(): Success Case");

			// A null or unsuccessful response first tries the server's error message parsed from
			// the error body, and falls back to the generic add failure text.
			if (response == null || !response.e()) {
				dismissProgressDialog();
				if (response != null) {
					Logger.logMessage(TAG, "onAddSignupItemToEventSuccess(): Un-success Case: " + response.f());
					CommonResponse errorResponse = ResponseParser
							.parseCommonResponse(response.d());
					if (errorResponse != null && errorResponse.error != null) {
						Logger.logMessage(TAG, "code = "
								+ errorResponse.error.code);
						Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
						showMessageText(errorResponse.error.msg);
					} else {
						showMessageRes(R.string.network_error_signup_item_add_to_event_failed);
					}
				} else {
					Logger.logMessage(TAG, "onAddSignupItemToEventSuccess(): Un-success Case");
					showMessageRes(R.string.network_error_signup_item_add_to_event_failed);
				}
				return;
			}

			AddSignupItemResponse returnedSignupItem = response.a();
			if (returnedSignupItem == null) {
				dismissProgressDialog();
				return;
			}

			// HTTP success alone is not enough; the body's own status must be 200. A 2xx reply
			// with another status shows the body's error message, if there is one, and leaves the
			// screen open.
			if (returnedSignupItem.status == 200) {
				Logger.logMessage(TAG, "Signup item added.");

				// isSubmitting is cleared on the first success, so the attachment is copied to the
				// gallery at most once per submit.
				if (isSubmitting) {
					isSubmitting = false;

					if (null != attachmentFile) {
						UiUtils.saveImageToGallery(attachmentFile.getAbsolutePath(),
								SignupItemDetailActivity.this);
					}
				}

				// The clone takes the id the server assigned before it is appended to the
				// application's cached list; a missing list is created first.
				signupItemClone.signupItemId = returnedSignupItem.params.signupItemId;
				ArrayList<SignupItem> mCachedList = ((MainApplication) SignupItemDetailActivity.this
						.getApplication()).getSignupItems();
				if (mCachedList == null) {
					mCachedList = new ArrayList<SignupItem>();
				}
				mCachedList.add(signupItemClone);
				Logger.logMessage(TAG, "add item to cache.");
				((MainApplication) SignupItemDetailActivity.this
						.getApplication()).setSignupItems(mCachedList);
				ToastUtils.showToast(
						R.string.signup_item_added_msg,
						SignupItemDetailActivity.this, false);
				MainApplication.flagT = true;
				MainApplication.flagU = true;
				deleteAttachment5(false);
				returnToSignupList();
				SignupItemDetailActivity.this.finish();
			} else {
				Logger.logMessage(TAG,
						"onAddSignupItemToEventSuccess(): Success Case: error case");
				if (returnedSignupItem.error != null) {
					Logger.logMessage(TAG, "code = "
							+ returnedSignupItem.error.code);
					Logger.logMessage(TAG, "msg = "
							+ returnedSignupItem.error.msg);
					showMessageText(returnedSignupItem.error.msg);
				}
				dismissProgressDialog();
			}
		}

		private void handleAddFailure(boolean canceled) {
			if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
				dismissProgressDialog();
				hasChanges = false;
			}
			if (activity == null || isFinishing()) {
				return;
			}
			hasChanges = false;
			Logger.logMessage(TAG,
					"onAddSignupItemToEventFailure(): ERROR Case");
			dismissProgressDialog();
			// No dialog is shown when the flag from call.d() is true; the progress dialog is
			// dismissed either way.
			if (!canceled) {
				Bundle args = new Bundle(2);
				args.putString(
						"SignupItemDetailActivity#DIALOG_TITLE",
						getResources().getString(
								R.string.app_name));
				args.putString(
						"SignupItemDetailActivity#DIALOG_MESSAGE",
						getResources()
								.getString(
										R.string.network_error_signup_item_add_to_event_failed));
				showCustomDialog47(1, args);
			}
		}

		private void handleUpdateSuccess(p<CommonResponse> response, File attachmentFile, SignupItem signupItemClone) {
			if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
				dismissProgressDialog();
				hasChanges = false;
			}
			// Unlike the add path, the update handlers carry on while the activity is finishing.
			if (activity == null) {
				return;
			}
			hasChanges = false;
			Logger.logMessage(TAG,
					"onUpdateSignupItemOfEventSuccess(): Success Case");

			if (response == null || !response.e()) {
				dismissProgressDialog();
				if (response != null) {
					Logger.logMessage(TAG, "onUpdateSignupItemOfEventSuccess(): Un-success Case: " + response.f());
					CommonResponse errorResponse = ResponseParser
							.parseCommonResponse(response.d());
					if (errorResponse != null && errorResponse.error != null) {
						Logger.logMessage(TAG, "code = "
								+ errorResponse.error.code);
						Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
						showMessageText(errorResponse.error.msg);
					} else {
						showMessageRes(R.string.network_error_signup_item_update_of_event_failed);
					}
				} else {
					Logger.logMessage(TAG, "onUpdateSignupItemOfEventSuccess(): Un-success Case");
					showMessageRes(R.string.network_error_signup_item_update_of_event_failed);
				}
				return;
			}

			CommonResponse updatedSignupItem = response.a();
			if (updatedSignupItem == null) {
				dismissProgressDialog();
				return;
			}

			if (updatedSignupItem.status == 200) {
				Logger.logMessage(TAG, "Signup item updated.");

				if (isSubmitting) {
					isSubmitting = false;

					if (attachmentFile != null) {
						UiUtils.saveImageToGallery(attachmentFile.getAbsolutePath(),
								SignupItemDetailActivity.this);
					}
				}

				ArrayList<SignupItem> mCachedList = ((MainApplication) SignupItemDetailActivity.this
						.getApplication()).getSignupItems();
				// Only the edited fields are copied onto the cached entry at signupItemIndex;
				// other fields such as signupItemId stay as they were. signupItemIndex must be a
				// valid position whenever the cache is non-empty, e.g. 2 updates the third entry.
				if (mCachedList != null && !mCachedList.isEmpty()) {
					mCachedList.get(signupItemIndex).name = signupItemClone.name;
					mCachedList.get(signupItemIndex).time = signupItemClone.time;
					mCachedList.get(signupItemIndex).endTime = signupItemClone.endTime;
					mCachedList.get(signupItemIndex).count = signupItemClone.count;
					mCachedList.get(signupItemIndex).notes = signupItemClone.notes;
					mCachedList.get(signupItemIndex).memberIds = signupItemClone.memberIds;
					mCachedList.get(signupItemIndex).volunteers = signupItemClone.volunteers;
				}
				// The cached list is stored as JSON in preferences; with no cached list the stored
				// value is set to null.
				if (mCachedList != null) {
					String signupItemList = (new Gson()).toJson(mCachedList);
					PreferenceStore.setSignupItemList(signupItemList);
				} else {
					PreferenceStore.setSignupItemList(null);
				}
				ToastUtils.showToast(
						R.string.signup_item_updated_msg,
						SignupItemDetailActivity.this, false);
				MainApplication.flagT = true;
				MainApplication.flagU = true;
				deleteAttachment5(false);
				// Update finishes directly, while add also calls returnToSignupList before
				// finishing.
				SignupItemDetailActivity.this.finish();
			} else {
				Logger.logMessage(TAG,
						"onUpdateSignupItemOfEventSuccess(): Success Case: error case");
				if (updatedSignupItem.error != null) {
					Logger.logMessage(TAG, "code = "
							+ updatedSignupItem.error.code);
					Logger.logMessage(TAG, "msg = "
							+ updatedSignupItem.error.msg);
					showMessageText(updatedSignupItem.error.msg);
				}
				dismissProgressDialog();
			}
		}

		private void handleUpdateFailure(boolean canceled) {
			if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
				dismissProgressDialog();
				hasChanges = false;
			}
			if (activity == null) {
				return;
			}
			hasChanges = false;
			Logger.logMessage(
					TAG,
					"onUpdateSignupItemOfEventFailure(): ERROR Case");

			dismissProgressDialog();
			if (!canceled) {
				Bundle args = new Bundle(2);
				args.putString(
						"SignupItemDetailActivity#DIALOG_TITLE",
						getResources().getString(
								R.string.app_name));
				args.putString(
						"SignupItemDetailActivity#DIALOG_MESSAGE",
						getResources()
								.getString(
										R.string.network_error_signup_item_update_of_event_failed));
				showCustomDialog47(1, args);
			}
		}

		void addSignupItemToEvent3(HashMap<String, String> params, final File attachmentFile, final SignupItem signupItemClone) {
			Logger.logMessage("SignupItemDetailActivity",
					"addSignupItemToEvent()");

			// hasChanges doubles as an in-flight guard. It is set before any check, every early
			// exit below clears it, and the response handlers clear it again, so a second submit
			// while one add is pending is dropped.
			if (hasChanges || SignupItemDetailActivity.this.isFinishing()) {
				return;
			}
			hasChanges = true;

			if (activity == null || SignupItemDetailActivity.this.isFinishing()) {
				hasChanges = false;
				return;
			}
			if (!checkNetworkAvailable()) {
				hasChanges = false;
				return;
			}

			loadSchedules7();
			RequestManager.SignupItemApi signupService = RequestManager.getInstance().getSignupItemService(activity);
			// With an attachment the request is sent as multipart with the part named
			// "eventSignupAttachment"; if that part cannot be built, no request is sent.
			if (attachmentFile == null) {
				b<AddSignupItemResponse> call = signupService.addSignup(UiUtils.removeNullValues(params));
				// Each call is kept in networkCalls while pending and removed in both callbacks.
				networkCalls.add(call);
				call.k(new d_2<AddSignupItemResponse>() {
					@Override
					public void b(b<AddSignupItemResponse> call, p<AddSignupItemResponse> response) {
						networkCalls.remove(call);
						handleAddSuccess(response, attachmentFile, signupItemClone);
					}

					@Override
					public void a(b<AddSignupItemResponse> call, Throwable t) {
						networkCalls.remove(call);
						handleAddFailure(call.d());
					}
				});
			} else {
				w.b body = FileSystemHelper
						.buildMultipartPart("eventSignupAttachment", attachmentFile);
				if (body != null) {
					b<AddSignupItemResponse> call = signupService.addSignupWithFile(UiUtils.removeNullValues(params), body);
					networkCalls.add(call);
					call.k(new d_2<AddSignupItemResponse>() {
						@Override
						public void b(b<AddSignupItemResponse> call, p<AddSignupItemResponse> response) {
							networkCalls.remove(call);
							handleAddSuccess(response, attachmentFile, signupItemClone);
						}

						@Override
						public void a(b<AddSignupItemResponse> call, Throwable t) {
							networkCalls.remove(call);
							handleAddFailure(call.d());
						}
					});
				}
			}
		}

		/**
		 * Sends a block or unblock request for one account, chosen by block. Unlike adding, it has
		 * no in-flight guard.
		 */
		void blockMemberMessaging5(final boolean block, final String accountId, final String name) {

			Logger.logLine(TAG, "blockMemberMessaging()");

			if (activity == null) {
				return;
			}
			if (!checkNetworkAvailable()) {
				return;
			}

			loadSchedules7();
			MessagingBlockRequest request = new MessagingBlockRequest();
			request.accountIds = new ArrayList<String>();
			request.accountIds.add(accountId);

			RequestManager.MessageBlockService memBlockService = RequestManager
					.getInstance().getMemberMessagingBlockService2(activity);

			b<CommonResponse> call = block ? memBlockService.blockMember(request) : memBlockService.unblockMember(request);
			networkCalls.add(call);
			call.k(new d_2<CommonResponse>() {
				@Override
				public void b(b<CommonResponse> call, p<CommonResponse> response) {
					// The block service is reset on success and failure alike, before the activity
					// check.
					RequestManager.getInstance().resetMemberMessagingBlockService2();
					if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
						dismissProgressDialog();
						removeNetworkCall(call);
					}
					if (activity == null) {
						return;
					}
					removeNetworkCall(call);

					Logger.logMessage(TAG, "blockMemberMessaging(): Success Case");

					if (response == null || !response.e()) {
						dismissProgressDialog();
						int errorMessage = block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed;
						if (response != null) {
							Logger.logMessage(TAG, "blockMemberMessaging(): Un-success Case: " + response.f());
							CommonResponse blockResponse = ResponseParser.parseCommonResponse(response.d());
							if (blockResponse != null && blockResponse.error != null) {
								Logger.logMessage(TAG, "code = " + blockResponse.error.code);
								Logger.logMessage(TAG, "msg = " + blockResponse.error.msg);
								showMessageText(blockResponse.error.msg);
							} else {
								showMessageRes(errorMessage);
							}
						} else {
							Logger.logMessage(TAG, "blockMemberMessaging(): Un-success Case");
							showMessageRes(errorMessage);
						}
						return;
					}

					CommonResponse blockResponse = response.a();
					if (blockResponse == null) {
						dismissProgressDialog();
						return;
					}

					if (blockResponse.status == 200) {
						Logger.logMessage(TAG, block ? "Member messaging blocked" : "Member messaging unblocked");
						ToastUtils.showToastText(String.format(getResources().getString(block ? R.string.member_messaging_blocked_for_x : R.string.member_messaging_unblocked_for_x), name), activity, false);

						List<Person> members = new ArrayList<Person>();
						// An existing item (index not -1 and item present) has its own volunteers
						// marked; otherwise the unsaved newVolunteers list is marked. An existing
						// item with null volunteers leaves nothing to mark, but the list is still
						// redrawn.
						if(signupItemIndex != -1 && signupItem!=null){
							if(signupItem.volunteers != null){
								members = signupItem.volunteers;
							}
						}else{
							members = newVolunteers;
						}

						// Only the first entry with a matching account id is changed; entries
						// without an account id are skipped.
						for(Person m : members){
							if(!TextUtils.isEmpty(m.accountId)) {
								if (m.accountId.equals(accountId)) {
									m.blocked = block;
									break;
								}
							}
						}
						renderVolunteers3();
						dismissProgressDialog();
						return;
					} else {
						Logger.logMessage(TAG, "blockMemberMessaging(): Success Case: error case");
						if (blockResponse.error != null) {
							Logger.logMessage(TAG, "code = " + blockResponse.error.code);
							Logger.logMessage(TAG, "msg = " + blockResponse.error.msg);
							showMessageText(blockResponse.error.msg);
						}
					}
					dismissProgressDialog();
				}

				@Override
				public void a(b<CommonResponse> call, Throwable t) {
					RequestManager.getInstance().resetMemberMessagingBlockService2();
					if (activity == null && !SignupItemDetailActivity.this.isFinishing()) {
						dismissProgressDialog();
						removeNetworkCall(call);
					}
					if (activity == null) {
						return;
					}
					removeNetworkCall(call);
					dismissProgressDialog();
					Logger.logMessage(TAG, "blockMemberMessaging(): ERROR Case");
					// The alert appears only when call.d() is false.
					if (!call.d()) {
						showAlertDialog(createAlertDialogBuilder()
								.setTitle(R.string.app_name)
								.setMessage(block ? R.string.network_error_messaging_block_failed : R.string.network_error_messaging_unblock_failed)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								}));
					}
				}
			});
		}
	}
}
