/*
 * Shows one tracking item for one member and saves changes to it through the tracking-item
 * service. onCreate takes the item and the item list from MainApplication and renders them. It
 * then requests the list if it is absent, and the item detail, whose response replaces trackItem
 * and member and renders again. The nested requester and every callback reach the screen through
 * static activeInstance. The requester's activity field, cleared in onPause and set again in
 * onResume and onActivityResult, decides whether a callback may update the UI. Picker results only
 * set flags in onActivityResult, and onResume turns them into the shown attachment.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MemberTrackItemPostRequest;
import com.brirorix.instateam.model.TeamTrackItem;
import com.brirorix.instateam.model.TeamTrackItemDetailResponse;
import com.brirorix.instateam.model.TeamTrackItemListResponse;
import com.brirorix.instateam.model.TeamTrackItemMember;
import com.brirorix.instateam.model.TrackItemListPostRequest;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.ClickableLinkMovement;
import com.brirorix.instateam.util.FilePickerActivity;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.AnalyticsEvents;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatConversionException;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberItemDuesStatusActivity extends BaseActivity {

	/**
	 * Holds the data Intent of the latest onActivityResult. The file-picker branch of onResume
	 * reads the chosen path from it later, because onActivityResult only raises filePickerReturned
	 * and leaves the path here.
	 */
	private Intent resultIntent = null;
	/**
	 * The most recently created or result-receiving screen. The requester, its callbacks and
	 * FileLoaderTask read all screen state through it rather than through an outer reference, so a
	 * response that arrives after a recreation updates the new screen's fields. onCreate and
	 * onActivityResult set it.
	 */
	private static MemberItemDuesStatusActivity activeInstance;

	/**
	 * Sends the tracking-item requests for this screen and applies their results through
	 * activeInstance. activity is the attach gate: it is null between onPause and onResume.
	 * Callbacks that arrive while it is null only hide the progress indicator, clear refreshActive
	 * (those that set it) and drop their call from networkCalls, then return.
	 */
	public static class TrackItemRequester {

		/**
		 * Besides gating callbacks, it is the Context passed to NetworkUtils.isNetworkAvailable
		 * and to RequestManager when a service is built.
		 */
		private Activity activity;

		public void setActivity(final Activity act) {
			activity = act;
		}

		/**
		 * Returns false when detached or offline. When offline it also hides the progress
		 * indicator, clears refreshActive and shows a dialog. loadTrackItemDetail and
		 * saveTrackItemDuesStatus set refreshActive before calling, so they rely on this reset.
		 */
		private boolean isNetworkAvailable() {
			if (activity == null) {
				return false;
			} else if (!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				activeInstance.hideProgressIndicator();
				activeInstance.refreshActive = false;
				final Bundle showDialogBundle = new Bundle(2);
				showDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE", activity
						.getResources().getString(
								R.string.network_not_available_title));
				showDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE", activity
						.getResources().getString(
								R.string.network_not_available_msg));
				activeInstance.showCustomDialog(1, showDialogBundle);
				return false;
			}
			return true;
		}


		/**
		 * Saves the status of every entry in trackItemList in one request and changes only the
		 * entry whose id equals trackItem.id. It needs member, trackItemList and trackItem, and
		 * returns without a request if any is null or if refreshActive is already set. A 200 body
		 * status flips trackItem.status and the two switch images locally and sets RESULT_OK.
		 * Nothing is fetched again afterwards.
		 */
		public void applyTrackItemsStatus() {
			Logger.logLine(TAG, "applyTrackItemsStatus()");
			if (activeInstance.refreshActive) {
				return;
			}
			if ((activity == null) || (activeInstance.member == null)
					|| (activeInstance.trackItemList == null)
					|| (activeInstance.trackItem == null)) {
				Logger.logLine(TAG,
						"applyTrackItemsStatus() null case occurs: returning");
				return;
			} else if (!isNetworkAvailable()) {
				return;
			}

			// refreshActive is set only after every early return above, so none of those returns
			// has to reset it.
			activeInstance.showProgressIndicator();
			activeInstance.refreshActive = true;
			UiUtils.hideKeyboardOnly(activeInstance, activeInstance.notesEdit);

			// The capacity of 1 is only a starting size; the list grows to one entry per usable
			// item.
			final ArrayList<MemberTrackItemPostRequest> requestItems = new ArrayList<>(1);
			MemberTrackItemPostRequest trackItemPost;
			for (final TeamTrackItem item: activeInstance.trackItemList) {
				if ((item == null) || TextUtils.isEmpty(item.id)) {
					continue;
				}

				trackItemPost = new MemberTrackItemPostRequest();
				trackItemPost.itemId = item.id;
				// Notes and validUntil are copied from the list entry even for the selected item,
				// so text in notesEdit or a date picked on this screen is not part of this
				// request.
				trackItemPost.notes = item.notes;
				trackItemPost.validUntil = item.validUntil;

				if (activeInstance.trackItem.id.equals(trackItemPost.itemId)) {
					// A current status of "2" is posted as "1", and "1" or an empty status is
					// posted as "2". renderTrackItem has already stored "2" for an empty status
					// before it wires the switch that calls this method, so the usual cases are
					// "2" to "1" and "1" to "2".
					if (!TextUtils.isEmpty(activeInstance.trackItem.status)
							&& !activeInstance.trackItem.status.equals("1")) {
						trackItemPost.status = "1";
					} else {
						trackItemPost.status = "2";
					}
					// The selected entry carries member.userStatus, which the submit toggle in
					// renderMemberInfo can change locally. A toggled value is therefore saved
					// along with this request.
					trackItemPost.userStatus = activeInstance.member.userStatus;

					Logger.logLine(TAG,
							"applyTrackItemsStatus(): sel : item.status = "+trackItemPost.status);
				} else {
					trackItemPost.status = item.status;
					trackItemPost.userStatus = item.userStatus;

					Logger.logLine(TAG,
							"applyTrackItemsStatus(): item.status = "+trackItemPost.status);
				}

				requestItems.add(trackItemPost);
			}

			TrackItemListPostRequest trackItemListRequestModel = new TrackItemListPostRequest();
			trackItemListRequestModel.teamId = activeInstance.teamId;
			trackItemListRequestModel.memberId = activeInstance.member.memberId;
			trackItemListRequestModel.items = requestItems;

			final RequestManager.TrackingItemApi teamTrackingItemApi = RequestManager.getInstance()
					.getTeamTrackItemsService(activity);

			Call<CommonResponse> updateTrackItemsCall =
					teamTrackingItemApi.saveMemberTrackItems(
							trackItemListRequestModel);
			// Each callback branch below removes the call from networkCalls again, whether the
			// screen is attached or not.
			activeInstance.networkCalls.add(updateTrackItemsCall);

			updateTrackItemsCall.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					RequestManager.getInstance()
					.resetMarkGoingStatusAdminService();

					if ((activeInstance != null) && (activity == null)) {
						activeInstance.hideProgressIndicator();
						activeInstance.refreshActive = false;
						activeInstance.networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					activeInstance.networkCalls.remove(call);
					activeInstance.refreshActive = false;

					activeInstance.hideProgressIndicator();
					Logger.logMessage(TAG, "applyTrackItemsStatus(): ERROR Case");
					// A cancelled call ends quietly after the cleanup above. Only other failures
					// show the save-failed dialog.
					if (call.isCanceled()) {
						return;
					}
					final Bundle errorDialogBundle = new Bundle(2);
					errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE", activeInstance
							.getResources().getString(R.string.app_name));
					errorDialogBundle
							.putString(
									"MemberItemDuesStatusActivity#DIALOG_MESSAGE",
									activeInstance
									.getResources()
									.getString(R.string.network_error_track_item_save_failed));
					activeInstance.showCustomDialog(1, errorDialogBundle);
				}

				@Override
				public void onResponse(Call<CommonResponse> call,
						Response<CommonResponse> response) {
					if ((activeInstance != null) && (activity == null)) {
						activeInstance.hideProgressIndicator();
						activeInstance.refreshActive = false;
						activeInstance.networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					activeInstance.networkCalls.remove(call);
					activeInstance.refreshActive = false;
					Logger.logMessage(TAG, "applyTrackItemsStatus(): Success Case");
					// There are three outcomes. An HTTP success with body status 200 applies the
					// flip. Any other body status shows the server message in a dialog, but only
					// when an error object is present. An HTTP error shows the parsed error
					// message, or the default save-failed text when none can be parsed.
					if ((response != null) && response.isSuccessful()) {
						CommonResponse commonResponse = response.body();
						if (commonResponse != null) {
							if (commonResponse.status == 200) {
								Logger.logMessage(TAG,
										"applyTrackItemsStatus(): Success Case : 200");
								final ImageView trackingOff = (ImageView) activeInstance
										.findViewById(R.id.ImageView_track_off);
								final ImageView trackingOn = (ImageView) activeInstance
										.findViewById(R.id.ImageView_track_on);
								
								// This mirrors the posted value: "2" becomes "1" and shows the on
								// image, and "1" becomes "2" and shows the off image. An empty
								// status is first stored as "2" and therefore ends as "1".
								if (TextUtils.isEmpty(activeInstance.trackItem.status)) {
									activeInstance.trackItem.status = "2";
								}
								if (activeInstance.trackItem.status
										.equals("2")) {
									activeInstance.trackItem.status = "1";
									trackingOff.setVisibility(View.GONE);
									trackingOn.setVisibility(View.VISIBLE);
								} else if (activeInstance.trackItem.status
										.equals("1")) {
									activeInstance.trackItem.status = "2";
									trackingOff.setVisibility(View.VISIBLE);
									trackingOn.setVisibility(View.GONE);
								}
								
								activeInstance.hideProgressIndicator();
								// RESULT_OK is set while the screen stays open. The caller
								// receives it when the screen later finishes, unless a later
								// setResult replaces it.
								activeInstance.setResult(RESULT_OK);
							} else {
								Logger.logMessage(TAG,
										"applyTrackItemsStatus(): Success Case: error case");
								activeInstance.hideProgressIndicator();
								if (commonResponse.error != null) {
									Logger.logMessage(TAG,
											"code = "
													+ commonResponse.error.code);
									Logger.logMessage(TAG,
											"msg = " + commonResponse.error.msg);
									final Bundle errorDialogBundle = new Bundle(2);
									errorDialogBundle
											.putString(
													"MemberItemDuesStatusActivity#DIALOG_TITLE",
													activeInstance.getResources()
													.getString(R.string.app_name));
									errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE",
											commonResponse.error.msg);
									activeInstance.showCustomDialog(1, errorDialogBundle);
								}
							}
						} else {
							// A successful HTTP response with no body only hides the progress
							// indicator; no message is shown.
							activeInstance.hideProgressIndicator();
						}
					} else {
						activeInstance.hideProgressIndicator();
						if (response != null) {
							Logger.logMessage(TAG,
									"applyTrackItemsStatus(): Un-success Case: "
											+ response.message());
							CommonResponse commonResponse = ResponseParser
									.parseCommonResponse(response.errorBody());
							if ((commonResponse != null)
									&& (commonResponse.error != null)) {
								Logger.logMessage(TAG,
										"code = " + commonResponse.error.code);
								Logger.logMessage(TAG,
										"msg = " + commonResponse.error.msg);
								activeInstance.showMessageText(commonResponse.error.msg);
							} else {
								activeInstance.showMessageRes(R.string.network_error_track_item_save_failed);
							}
						} else {
							Logger.logMessage(TAG,
									"applyTrackItemsStatus(): Un-success Case");
							activeInstance.showMessageRes(
									R.string.network_error_track_item_save_failed);
						}
					}
				}
			});

		}

		/**
		 * Fetches the member's items for the team into trackItemList, which applyTrackItemsStatus
		 * needs. The member must be non-null, which both callers check. It does not test or set
		 * refreshActive itself, so it runs next to loadTrackItemDetail in onCreate and on refresh.
		 * Only trackItemList changes on a 200 status: nothing is rendered and
		 * MainApplication.trackItems is not written.
		 */
		public void loadTrackItemList() {
			Logger.logLine(TAG, "loadMemberTrackItemList()");
			if (activity == null) {
				activeInstance.hideProgressIndicator();
				return;
			} else if (!isNetworkAvailable()) {
				return;
			}
			activeInstance.showProgressIndicator();
			// Captured when the request starts. The failure dialog reads its strings from this
			// object rather than from the instance that is current when the callback runs.
			final Resources resources = activeInstance.getResources();

			final RequestManager.TrackingItemApi teamTrackingItemApi = RequestManager.getInstance()
					.getTeamTrackItemsService(activity);

			Call<TeamTrackItemListResponse> memberTrackingItemCall =
					teamTrackingItemApi.getMemberTrackingItems(
							activeInstance.member.memberId,
							activeInstance.teamId);
			activeInstance.networkCalls.add(memberTrackingItemCall);

			memberTrackingItemCall.enqueue(new Callback<TeamTrackItemListResponse>() {
				@Override
				public void onFailure(Call<TeamTrackItemListResponse> call, Throwable t) {
					if ((activeInstance != null) && (activity == null)) {
						activeInstance.hideProgressIndicator();
						activeInstance.networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					activeInstance.networkCalls.remove(call);
					activeInstance.hideProgressIndicator();
					Logger.logMessage(TAG, "loadMemberTrackItemList(): ERROR Case");
					if (call.isCanceled()) {
						return;
					}
					final Bundle errorDialogBundle = new Bundle(2);
					errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE", resources
							.getString(R.string.app_name));
					errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE", resources
							.getString(R.string.network_error));
					activeInstance.showCustomDialog(1, errorDialogBundle);
				}

				@Override
				public void onResponse(Call<TeamTrackItemListResponse> call,
						Response<TeamTrackItemListResponse> response) {
					if ((activeInstance != null) && (activity == null)) {
						activeInstance.hideProgressIndicator();
						activeInstance.networkCalls.remove(call);
					}
					if (activity == null) {
						return;
					}
					activeInstance.networkCalls.remove(call);
					Logger.logMessage(TAG, "loadMemberTrackItemList(): Success Case");
					if ((response != null) && response.isSuccessful()) {
						TeamTrackItemListResponse responseData = response.body();
						if (responseData != null) {
							if (responseData.status == 200) {
								Logger.logMessage(TAG,
										"loadMemberTrackItemList : success 200");
								// The list is stored as returned. A null items field therefore
								// leaves trackItemList null, and applyTrackItemsStatus then
								// returns early.
								activeInstance.trackItemList = responseData.items;
							} else {
								Logger.logMessage(TAG,
										"loadMemberTrackItemList(): Success Case: error case");
								if (responseData.error != null) {
									Logger.logMessage(TAG,
											"code = " + responseData.error.code);
									Logger.logMessage(TAG,
											"msg = " + responseData.error.msg);
									activeInstance.showMessageText(responseData.error.msg);
								}
							}
						}
					} else {
						if (response != null) {
							Logger.logMessage(TAG,
									"loadMemberTrackItemList(): Un-success Case: "
											+ response.message());
							CommonResponse commonResponse = ResponseParser
									.parseCommonResponse(response.errorBody());
							if ((commonResponse != null)
									&& (commonResponse.error != null)) {
								Logger.logMessage(TAG,
										"code = " + commonResponse.error.code);
								Logger.logMessage(TAG,
										"msg = " + commonResponse.error.msg);
								activeInstance.showMessageText(commonResponse.error.msg);
							} else {
								activeInstance.showMessageRes(R.string.network_error);
							}
						} else {
							Logger.logMessage(TAG,
									"loadMemberTrackItemList(): Un-success Case");
							activeInstance.showMessageRes(R.string.network_error);
						}
					}
					// This runs after every branch of an attached response, so the indicator is
					// hidden whatever the outcome.
					activeInstance.hideProgressIndicator();
				}
			});
		}
		
		/**
		 * Fetches the details of trackItem.id for member.memberId; both must be non-null, which
		 * the callers check. A 200 response replaces trackItem as a whole and then renders the
		 * item and member sections again.
		 */
		public void loadTrackItemDetail() {
			Logger.logLine(TAG, "loadTrackItemDetail() mIsRefreshActive = " + activeInstance.refreshActive);
			if (activeInstance.refreshActive) {
				return;
			}
			// Set before the attach and network checks. Both early exits must clear it again: the
			// detached branch does so here and isNetworkAvailable does so when offline.
			activeInstance.refreshActive = true;

			if (activity == null) {
				activeInstance.hideProgressIndicator();
				activeInstance.refreshActive = false;
				return;
			} else if (!isNetworkAvailable()) {
				return;
			}
			activeInstance.showProgressIndicator();
			final Resources resources = activeInstance.getResources();

			final RequestManager.TrackingItemApi teamTrackingItemApi = RequestManager.getInstance()
					.getTeamTrackItemsService(activity);

			Call<TeamTrackItemDetailResponse> trackingItemDetailsCall =
					teamTrackingItemApi.getTrackingItemDetails(
							activeInstance.trackItem.id,
							activeInstance.member.memberId);
			activeInstance.networkCalls.add(trackingItemDetailsCall);

			trackingItemDetailsCall.enqueue(new Callback<TeamTrackItemDetailResponse>() {
				@Override
				public void onFailure(Call<TeamTrackItemDetailResponse> call, Throwable t) {
					if ((activeInstance != null) && (activity == null)) {
						activeInstance.hideProgressIndicator();
						activeInstance.refreshActive = false;
						activeInstance.networkCalls.remove(call);
					}
					if ((activity != null) && (activeInstance != null)) {
						activeInstance.networkCalls.remove(call);
						activeInstance.refreshActive = false;
						activeInstance.hideProgressIndicator();
						Logger.logMessage(TAG, "loadTrackItemDetail(): ERROR Case");
						if (call.isCanceled()) {
							return;
						}
						final Bundle errorDialogBundle = new Bundle(2);
						errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE",
								resources.getString(R.string.app_name));
						errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE",
								resources.getString(R.string.network_error));
						activeInstance
								.showCustomDialog(1,
										errorDialogBundle);
					}
				}

				@Override
				public void onResponse(Call<TeamTrackItemDetailResponse> call,
						Response<TeamTrackItemDetailResponse> response) {
					if ((activeInstance != null) && (activity == null)) {
						activeInstance.hideProgressIndicator();
						activeInstance.refreshActive = false;
						activeInstance.networkCalls.remove(call);
					}
					if ((activity != null) && (activeInstance != null)) {
						activeInstance.networkCalls.remove(call);
						activeInstance.refreshActive = false;
						Logger.logMessage(TAG, "loadTrackItemDetail(): Success Case");
						if ((response != null) && (response.isSuccessful())) {
							TeamTrackItemDetailResponse responseData = response.body();
							if (responseData != null) {
								if (responseData.status == 200) {
									Logger.logMessage(TAG, "loadTrackItemDetail : success 200");
									// If details is null, trackItem becomes null. renderTrackItem
									// then returns at once, and member keeps its previous value.
									activeInstance.trackItem = responseData.details;
									if ((activeInstance.trackItem != null)
											&& (activeInstance.trackItem.members != null)
											&& !activeInstance.trackItem.members.isEmpty()) {
										// The first entry of the returned members becomes member,
										// and its status is copied onto the item so the switch
										// shows this member's record.
										activeInstance.member = activeInstance.trackItem.members.get(0);
										activeInstance.trackItem.status = activeInstance.member.status;
									}
									// detailLoaded is set only after rendering. On the first load,
									// the notes and date watchers therefore do not count the
									// setText calls made by renderMemberInfo as unsaved changes.
									activeInstance.renderTrackItem();
									activeInstance.renderMemberInfo();
									activeInstance.detailLoaded = true;
								} else {
									Logger.logMessage(TAG,
											"loadTrackItemDetail(): Success Case: error case");
									if (responseData.error != null) {
										Logger.logMessage(TAG,
												"code = "
														+ responseData.error.code);
										Logger.logMessage(TAG,
												"msg = "
														+ responseData.error.msg);
										activeInstance.showMessageText(responseData.error.msg);
									}
								}
							}
						} else {
							if (response != null) {
								Logger.logMessage(TAG,
										"loadTrackItemDetail(): Un-success Case: "
												+ response.message());
								CommonResponse commonResponse = ResponseParser
										.parseCommonResponse(response.errorBody());
								if ((commonResponse != null)
										&& (commonResponse.error != null)) {
									Logger.logMessage(TAG,
											"code = " + commonResponse.error.code);
									Logger.logMessage(TAG,
											"msg = " + commonResponse.error.msg);
									activeInstance.showMessageText(commonResponse.error.msg);
								} else {
									activeInstance.showMessageRes(R.string.network_error);
								}
							} else {
								Logger.logMessage(TAG,
										"loadTrackItemDetail(): Un-success Case");
								activeInstance.showMessageRes(R.string.network_error);
							}
						}
						activeInstance.hideProgressIndicator();
					}
				}
			});
		}
		
		/**
		 * Posts the form map built by saveMemberDuesInfo after passing it through
		 * UiUtils.removeNullValues. Without docFile it sends a plain update. With docFile it sends
		 * a multipart part named "attachment" as well. Every path ends in onUpdateSuccess or
		 * onUpdateFailure, and both reset refreshActive.
		 */
		public void saveTrackItemDuesStatus(File docFile,
				HashMap<String, String> trackItemDuesBundle) {
			Logger.logLine(TAG, "saveTrackItemDuesStatus() mIsRefreshActive = "
					+ activeInstance.refreshActive);
			if (activeInstance.refreshActive) {
				return;
			}
			activeInstance.refreshActive = true;
			if (activity == null) {
				activeInstance.hideProgressIndicator();
				activeInstance.refreshActive = false;
				return;
			} else if (!isNetworkAvailable()) {
				return;
			}
			activeInstance.showProgressIndicator();

			final RequestManager.TrackingItemApi teamTrackingItemApi = RequestManager.getInstance()
					.getTeamTrackItemsService(activity);

			if (docFile == null) {
				Call<CommonResponse> updateMemberTrackingItemCall =
						teamTrackingItemApi.updateMemberTrackingItem(
								UiUtils.removeNullValues(trackItemDuesBundle));
				activeInstance.networkCalls.add(updateMemberTrackingItemCall);

				updateMemberTrackingItemCall.enqueue(new Callback<CommonResponse>() {
					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t) {
						// Each callback removes its own call from networkCalls and then hands over
						// to the shared handlers, which make the attach check.
						if (activeInstance != null) {
							activeInstance.networkCalls.remove(call);
						}
						onUpdateFailure(call.isCanceled());
					};

					@Override
					public void onResponse(Call<CommonResponse> call,
							Response<CommonResponse> response) {
						if (activeInstance != null) {
							activeInstance.networkCalls.remove(call);
						}
						onUpdateSuccess(response, null);
					};
				});
			} else {
				MultipartBody.Part imagePart = FileSystemHelper.buildMultipartPart(
						"attachment", docFile);
				// If no part can be built from docFile, onUpdateFailure runs with false and shows
				// the network-error dialog, although no request was sent.
				if (imagePart != null) {
					Call<CommonResponse> updateMemberTrackingItemCall =
							teamTrackingItemApi.updateMemberTrackingItemWithImage(
							UiUtils.removeNullValues(trackItemDuesBundle),
							imagePart);
					activeInstance.networkCalls.add(updateMemberTrackingItemCall);

					updateMemberTrackingItemCall.enqueue(new Callback<CommonResponse>() {
						@Override
						public void onFailure(Call<CommonResponse> call, Throwable t) {
							if (activeInstance != null) {
								activeInstance.networkCalls.remove(call);
							}
							onUpdateFailure(call.isCanceled());
						};

						@Override
						public void onResponse(Call<CommonResponse> call,
								Response<CommonResponse> response) {
							if (activeInstance != null) {
								activeInstance.networkCalls.remove(call);
							}
							// docFile is passed on so that a camera photo can be copied to the
							// gallery after a 200 response.
							onUpdateSuccess(response, docFile);
						};
					});
				} else {
					onUpdateFailure(false);
				}
			}
		}

		/**
		 * When isMessageOn is true, no error dialog is shown. The callers pass call.isCanceled().
		 */
		private void onUpdateFailure(boolean isMessageOn) {
			if ((activeInstance != null) && (activity == null)) {
				activeInstance.hideProgressIndicator();
				activeInstance.refreshActive = false;
			}
			if (activity == null) {
				return;
			}
			activeInstance.refreshActive = false;
			activeInstance.hideProgressIndicator();
			Logger.logMessage(TAG,
					"onUpdateTrackingItemStatusFailure(): ERROR Case");
			if (!isMessageOn) {
				final Bundle errorDialogBundle = new Bundle(2);
				errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE", activeInstance
						.getResources().getString(R.string.app_name));
				errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE",
						activeInstance.getResources().getString(
								R.string.network_error));
				activeInstance.showCustomDialog(1, errorDialogBundle);
			}
		}

		/**
		 * Receives every HTTP response of a save, not only successful ones. A 200 body status
		 * copies a camera photo to the gallery, shows a toast, clears a new attachment, sets
		 * RESULT_OK and finishes. Any other outcome shows the server message or the default
		 * network error and leaves the screen open with its edits.
		 */
		private void onUpdateSuccess(Response<CommonResponse> response,
				File docFile) {
			if ((activeInstance != null) && (activity == null)) {
				activeInstance.hideProgressIndicator();
				activeInstance.refreshActive = false;
			}
			if (activity == null) {
				return;
			}
			activeInstance.refreshActive = false;

			Logger.logMessage(TAG,
					"onUpdateTrackingItemStatusSuccess(): Success Case");
			if ((response != null) && response.isSuccessful()) {
				CommonResponse commonResponse = response.body();
				if (commonResponse != null) {
					if (commonResponse.status == 200) {
						Logger.logMessage(TAG,
								"onUpdateTrackingItemStatusSuccess : success 200");
						// Only camera photos are copied. The gallery and file-picker branches of
						// onActivityResult reset takenFromCamera to false.
						if (activeInstance.takenFromCamera && (docFile != null)) {
							activeInstance.takenFromCamera = false;
							if (docFile != null) {
								UiUtils.saveImageToGallery(docFile.getAbsolutePath(),
										activeInstance);
							}
						}
						ToastUtils
						.showToast(R.string.item_info_updated_successfully,
								activeInstance, false);
						if (activeInstance.hasNewAttachment) {
							activeInstance.clearAttachment(false);
						}
						activeInstance.setResult(RESULT_OK);
						activeInstance.finish();
						// The return skips the hideProgressIndicator at the end; finish has
						// already been requested.
						return;
					} else {
						Logger.logMessage(TAG,
								"onUpdateTrackingItemStatusSuccess(): Success Case: error case");
						if (commonResponse.error != null) {
							Logger.logMessage(TAG, "code = "
									+ commonResponse.error.code);
							Logger.logMessage(TAG, "msg = "
									+ commonResponse.error.msg);
							activeInstance.showMessageText(commonResponse.error.msg);
						}
					}
				}
			} else {
				if (response != null) {
					Logger.logMessage(TAG,
							"onUpdateTrackingItemStatusSuccess(): Un-success Case: "
									+ response.message());
					CommonResponse commonResponse = ResponseParser
							.parseCommonResponse(response.errorBody());
					if ((commonResponse != null)
							&& (commonResponse.error != null)) {
						Logger.logMessage(TAG,
								"code = " + commonResponse.error.code);
						Logger.logMessage(TAG,
								"msg = " + commonResponse.error.msg);
						activeInstance.showMessageText(commonResponse.error.msg);
					} else {
						activeInstance.showMessageRes(R.string.network_error);
					}
				} else {
					Logger.logMessage(TAG,
							"onUpdateTrackingItemStatusSuccess(): Un-success Case");
					activeInstance.showMessageRes(R.string.network_error);
				}
			}
			activeInstance.hideProgressIndicator();
		}
	}

	/**
	 * False until the first detail response has been rendered. The notes and date watchers count
	 * edits as unsaved only after that.
	 */
	private boolean detailLoaded;
	/**
	 * Set by the submit toggle, by note and date edits, by a picked date and by a new attachment.
	 * While it is true, Back and Up open the save-or-discard dialog instead of finishing.
	 */
	private boolean hasUnsavedChanges;
	/**
	 * Read from the launch intent or the saved state. It chooses the admin or member layout, shows
	 * the reminder button, allows the tracking switch, and adds notes and validUntil to a save.
	 */
	private boolean hasEditPrivilege;
	private static final String TAG = "MemberItemDuesStatusActivity";
	/**
	 * True while applyTrackItemsStatus, loadTrackItemDetail or saveTrackItemDuesStatus has a
	 * request pending. Each of these three returns at once while it is set, so only one of them
	 * runs at a time; loadTrackItemList ignores it.
	 */
	private boolean refreshActive;

	/**
	 * Cached from MainApplication at start and replaced by each 200 detail response.
	 */
	private TeamTrackItem trackItem;
	private ArrayList<TeamTrackItem> trackItemList;
	/**
	 * The first entry of trackItem.members. It is taken in onCreate and again from each detail
	 * response.
	 */
	private TeamTrackItemMember member;
	/**
	 * Created in onCreate. getRequester builds one on demand if it is still null when a lifecycle
	 * method needs it.
	 */
	private TrackItemRequester requester;
	private String teamId;
	private String teamName;

	/**
	 * Its tag, not its text, holds the date that saveMemberDuesInfo parses. The text is only the
	 * friendly display form.
	 */
	private TextView dueDateView;
	private EditText notesEdit;
	/**
	 * The dialog this screen keeps a handle to. showCustomDialog and showAttachmentChooser dismiss
	 * the previous one before replacing it, and onPause dismisses it.
	 */
	private AlertDialog currentDialog;

	/**
	 * These flags are set in onActivityResult or onResume. hasNewAttachment and attachmentDeleted
	 * decide what saveMemberDuesInfo sends.
	 */
	private boolean takenFromCamera;
	private boolean hasNewAttachment;
	private boolean attachmentDeleted;
	private boolean cropReturned;
	private boolean filePickerReturned;

	private ImageLoader imageLoader;
	private DisplayImageOptions avatarDisplayOptions;
	private DisplayImageOptions attachmentDisplayOptions;

	private String attachmentUrl;
	/**
	 * -1 means no attachment; renderAttachment and clearAttachment test it together with
	 * attachmentUrl. Code 8 is the value the crop path assigns and is handled as a local image
	 * file. Other codes come from FileSystemHelper.getFileTypeCode.
	 */
	private byte attachmentType = -1;

	private Button attachButton;
	private ImageView attachmentView;

	/**
	 * Set in onPause and cleared in onResume. A download that finishes while it is set does not
	 * open its file.
	 */
	private boolean paused;

	/**
	 * Downloads urls[0] into the local path urls[1] on a worker thread, then opens the local copy
	 * with the stored type code; a failed download is reported and its file deleted.
	 * doInBackground returns false if there is no activity, the url or path is empty, the response
	 * is unsuccessful, the body is missing, the copy fails or an IOException is thrown.
	 */
	private class FileLoaderTask extends
			AsyncTask<String, Void, Boolean> {
		
		/**
		 * Written on the worker thread in doInBackground and read afterwards on the main thread in
		 * onPostExecute.
		 */
		private String destPath;
		private boolean running;
		/**
		 * The initial -1 is always replaced by the constructor argument.
		 */
		private Byte attachmentTypeCode = Byte.valueOf((byte) -1);

		FileLoaderTask(byte attachTypeCode) {
			attachmentTypeCode = attachTypeCode;
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			// activeInstance supplies the Context for the file service below.
			if (activeInstance == null) {
				Logger.logLine(TAG,
						"FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
				return false;
			}

			String url = urls[0];
			destPath = urls[1];

			if ((TextUtils.isEmpty(destPath))
					|| (TextUtils.isEmpty(url))) {
				return false;
			}

			try {
				// Synchronous call:
				Response<ResponseBody> apiResponse = RequestManager.getInstance()
						.getFileService(activeInstance).downloadFile(url).execute();
	
				if (!apiResponse.isSuccessful()) {
			        Logger.recordMessage(TAG, "FileLoaderAsyncTask : RetrofitError");
			        return false;
				}
	
				// A successful response without a body falls through to the final return false.
				if (apiResponse.body() != null) {
					if (FileSystemHelper.copyStreamToFile(apiResponse.body().byteStream(),
							destPath)) {
						return true;
					}
					return false;
				}
			} catch (IOException e) {
				return false;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			running = false;
			hideProgressIndicator();
			// The progress indicator is hidden even while paused, but the file is opened only on a
			// visible screen.
			if (paused) {
				return;
			}
			FileSystemHelper.openDownloadedFile(result, destPath, attachmentTypeCode,
					activeInstance);

		}

		@Override
		protected void onPreExecute() {
			// When there is no activity this only logs. The task still runs, and doInBackground
			// then returns false.
			if (((activeInstance) != null)&& (!running)) {
				running = true;
				activeInstance.showProgressIndicator();
				super.onPreExecute();
			} else {
				Logger.logLine(TAG,
						"FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
				return;
			}
		}
	}

	/**
	 * Handles the four picker flows by request code, matching the codes this class passes to
	 * startActivityForResult: 1 camera, 2 gallery, 3 crop, 4 file picker. Camera and gallery
	 * results go through the temp image file to CropImage under code 3. Crop and file-picker
	 * results only set flags that onResume applies. Results other than RESULT_OK are ignored.
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		Logger.logMessage(TAG, "onActivityResult()");
		// A result is delivered before onResume, so the requester is attached again here before
		// any handling that may start a request.
		activeInstance = this;
		resultIntent = data;
		
		getRequester().setActivity(this);

		if (activeInstance == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if ((requestCode == 1)
				&& (resultCode == Activity.RESULT_OK)) {
			Logger.logMessage(TAG, "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
			takenFromCamera = true;
			// captureFromCamera gave the camera the file from createImageFile as EXTRA_OUTPUT. The
			// same call here supplies the path handed to CropImage, and onResume and
			// saveMemberDuesInfo call it again to find the cropped image.
			final File docFile = createImageFile();
			if ((docFile != null) && (docFile.getPath() != null)) {
				MediaUtils.prepareImageFile(
						docFile, this);

				Intent cropIntent = new Intent(this, CropImage.class);
				cropIntent.putExtra("image-path", docFile.getPath());
				cropIntent.putExtra("scale", true);
				// These extras tell CropImage which file to work on, to scale, and to use a 1:1
				// aspect ratio.
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				startActivityForResult(cropIntent,
						3);
			}
		} else if ((requestCode == 2)
				&& (resultCode == Activity.RESULT_OK)) {
			Logger.logMessage(TAG, "onActivityResult(): GET_PHOTO_FROM_GALLERY");
			takenFromCamera = false;
			final Uri uri = data.getData();
			if (uri != null) {
				try {
					final File docFile = createImageFile();
					if ((docFile != null) && (docFile.getPath() != null)) {
						// The picked content is copied into the temp image file because CropImage
						// is given a file path through image-path, not a content Uri.
						FileSystemHelper.copyStreamToFile(
								getContentResolver().openInputStream(uri),
								docFile.getPath());
						MediaUtils.prepareImageFile(docFile,
								this);

						Intent cropIntent = new Intent(this,
								CropImage.class);
						cropIntent.putExtra("image-path", docFile.getPath());
						cropIntent.putExtra("scale", true);
						cropIntent.putExtra("aspectX", 1);
						cropIntent.putExtra("aspectY", 1);
						startActivityForResult(cropIntent,
								3);
					}
				} catch (FileNotFoundException e) {
					Log.e("SignupItemDetail",
							"FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: "
									+ e.getMessage());
				} catch (Exception e) {
					Log.e("SignupItemDetail",
							"Exception in GET_PHOTO_FROM_GALLERY: Error: "
									+ e.getMessage());
				}
			}
		} else if ((requestCode == 3)
				&& (resultCode == Activity.RESULT_OK)) {
			Logger.logMessage(TAG, "onActivityResult(): PICTURE_CROP");
			// Only a flag is set here. onResume, which runs after this result, renders the cropped
			// file.
			cropReturned = true;
		} else if ((requestCode == 4)
				&& (resultCode == Activity.RESULT_OK)) {
			// The picked path stays in resultIntent until onResume reads it.
			hasUnsavedChanges = true;
			takenFromCamera = false;
			filePickerReturned = true;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logLine(TAG, "onCreate()");

		setContentView(R.layout.activity_member_item_dues_status);
		activeInstance = this;
		requester = new TrackItemRequester();

		// A fresh start reads the intent extras. A restore reads the same keys from the bundle
		// written by onSaveInstanceState.
		if (savedInstanceState == null) {
			Intent i = getIntent();
			if ((i != null) && (i.getExtras() != null)) {
				hasEditPrivilege = i.getBooleanExtra(
						"MemberItemDuesStatusActivity#HAS_TRACK_ITEM_EDIT_PRIVILEGE", false);
				teamId = i.getStringExtra("MemberItemDuesStatusActivity#TEAM_ID");
				teamName = i.getStringExtra("MemberItemDuesStatusActivity#TEAM_NAME");
			}
		} else {
			hasEditPrivilege = savedInstanceState
					.getBoolean("MemberItemDuesStatusActivity#HAS_TRACK_ITEM_EDIT_PRIVILEGE");
			teamId = savedInstanceState.getString("MemberItemDuesStatusActivity#TEAM_ID");
			teamName = savedInstanceState.getString("MemberItemDuesStatusActivity#TEAM_NAME");
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// trackItem and trackItems come from MainApplication fields set before launch, not from
		// the intent. onDestroy clears them unless the screen is being recreated.
		trackItem = ((MainApplication)activeInstance.getApplication()).trackItem;
		
		if (trackItem != null) {
			// The members list must hold at least one entry when trackItem is present.
			member = trackItem.members.get(0);
		}
		// bindViews renders item and member from the cached data before any request returns.
		bindViews();

		UiUtils.hideKeyboardOnly(activeInstance, notesEdit);

		requester.setActivity(this);
		
		trackItemList = ((MainApplication)activeInstance.getApplication()).trackItems;

		// Without both item and member nothing is fetched and the screen keeps its empty views.
		// With both, the list is fetched only when MainApplication had none, and the detail is
		// requested in either case.
		if ((member != null) && (trackItem != null)) {
			if (trackItemList == null) {
				requester.loadTrackItemList();
			}
			requester.loadTrackItemDetail();
		}

		AnalyticsEvents.logItemClick(activeInstance,
				"member_track_items",
				"member_track_items_status",
				"TeamId: " + activeInstance.teamId);
		
		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.logMessage(TAG, "onCreateOptionsMenu()");
		menu.clear();
		getMenuInflater().inflate(R.menu.ok_menu_item, menu);
		getMenuInflater().inflate(R.menu.refresh_menu_items, menu);

		MenuItem item = menu.findItem(R.id.menu_ok);
		// The Ok item uses a custom action view, and a click on such a view does not reach
		// onOptionsItemSelected by itself. The listener therefore forwards the click through
		// performIdentifierAction to the menu_ok case.
		View v = MenuItemCompat.getActionView(item);
		final TextView title = (TextView) v
				.findViewById(R.id.TextView_menu_title);
		title.setText(R.string.save);
		v.findViewById(R.id.View_line).setVisibility(View.GONE);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.performIdentifierAction(R.id.menu_ok, 0);
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Logger.logMessage(TAG, "onDestroy()");
		
		// Clears the shared MainApplication fields so a later screen does not pick up this item or
		// list. A configuration change keeps them for the recreated screen's onCreate.
		if ((activeInstance != null) && !isChangingConfigurations()) {
			MainApplication app = (MainApplication)activeInstance.getApplication();
			app.trackItem = null;
			if (app.trackItems != null) {
				app.trackItems.clear();
			}
			app.trackItems = null;
		}
		
		super.onDestroy();
	}

	/**
	 * The search key and a long press on Menu are consumed. Back with unsaved changes opens the
	 * save-or-discard dialog with CLOSE_SCREEN set, so Discard finishes the screen and Save
	 * finishes it after a successful save.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logLine(TAG, "onKeyDown()");
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU)
				&& (event.isLongPress())) {
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (hasUnsavedChanges) {
				final Bundle dialogBundle = new Bundle(4);
				dialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE", getResources()
						.getString(R.string.app_name));
				dialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE",
						getResources().getString(
								R.string.do_you_want_to_save_changes));
				dialogBundle.putBoolean("MemberItemDuesStatusActivity#SAVE_CONFIRM", true);
				dialogBundle.putBoolean("MemberItemDuesStatusActivity#CLOSE_SCREEN", true);
				activeInstance.showCustomDialog(1, dialogBundle);
				return true;
			} else {
				// Without unsaved changes the screen finishes here, and the event still goes on to
				// super.onKeyDown.
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage(TAG, "onOptionsItemSelected()");
		switch (item.getItemId()) {
		// Save asks for confirmation without CLOSE_SCREEN, so Discard only closes the dialog and
		// keeps the screen.
		case R.id.menu_ok:
			Bundle dialogBundle = new Bundle(3);
			dialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE", getResources().getString(
					R.string.app_name));
			dialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE", getResources().getString(
					R.string.do_you_want_to_save_changes));
			dialogBundle.putBoolean("MemberItemDuesStatusActivity#SAVE_CONFIRM", true);
			activeInstance.showCustomDialog(1,
					dialogBundle);
			break;
		case R.id.menu_refresh:
			// Refresh repeats onCreate's fetch: the list only when MainApplication holds none,
			// then the detail, which is skipped while refreshActive is set.
			requester.setActivity(this);
			
			// trackItemList is reloaded from MainApplication, which loadTrackItemList does not
			// write. A list fetched earlier is replaced by the stored value and fetched again when
			// that value is null.
			trackItemList = ((MainApplication)activeInstance.getApplication()).trackItems;

			if ((member != null) && (trackItem != null)) {
				if (trackItemList == null) {
					requester.loadTrackItemList();
				}
				requester.loadTrackItemDetail();
			}
			
			break;
		case android.R.id.home:
			if (hasUnsavedChanges) {
				dialogBundle = new Bundle(4);
				dialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE", getResources().getString(
						R.string.app_name));
				dialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE", getResources().getString(
						R.string.do_you_want_to_save_changes));
				dialogBundle.putBoolean("MemberItemDuesStatusActivity#SAVE_CONFIRM", true);
				dialogBundle.putBoolean("MemberItemDuesStatusActivity#CLOSE_SCREEN", true);
				activeInstance.showCustomDialog(1, dialogBundle);
			} else {
				finish();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		Logger.logLine(TAG, "onPause()");
		// The dialog is dismissed and the requester detached, so callbacks that arrive while
		// paused only clean up.
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		paused = true;
		getRequester().setActivity(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logLine(TAG, "onResume()");

		getRequester().setActivity(this);
		
		paused = false;
		// After a crop, any previous attachment is evicted from the caches, and the file from
		// createImageFile becomes the new attachment with code 8. createImageFile is the same call
		// that supplied the crop's image-path.
		if (cropReturned) {
			hasUnsavedChanges = true;

			cropReturned = false;
			hasNewAttachment = true;
			attachmentDeleted = false;
			// clearAttachment resets attachmentUrl and attachmentType, so the new values are
			// assigned after it and rendered once.
			clearAttachment(false);
			File docFile = createImageFile();
			attachmentUrl = docFile.getPath();
			attachmentType = 8;
			renderAttachment();
		} else if (filePickerReturned) {
			hasUnsavedChanges = true;

			filePickerReturned = false;
			hasNewAttachment = true;
			attachmentDeleted = false;
			clearAttachment(false);
			// The picker returns the chosen path under its FILE_PATH extra, and the type code is
			// taken from that path.
			attachmentUrl = resultIntent
					.getStringExtra("FilePickerActivity#FILE_PATH");
			attachmentType = FileSystemHelper
					.getFileTypeCode(attachmentUrl);
			renderAttachment();
		}
	}

	/**
	 * Only the three launch values are written. The item and list live in MainApplication, which
	 * onDestroy keeps during a configuration change.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.logMessage(TAG, "onSaveInstanceState ");
		outState.putBoolean("MemberItemDuesStatusActivity#HAS_TRACK_ITEM_EDIT_PRIVILEGE", hasEditPrivilege);
		outState.putString("MemberItemDuesStatusActivity#TEAM_ID", teamId);
		outState.putString("MemberItemDuesStatusActivity#TEAM_NAME", teamName);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Finds the views and wires their listeners, then renders the cached item and member.
	 * notesEdit and dueDateView must be bound before renderMemberInfo runs, because it writes to
	 * both.
	 */
	private void bindViews() {
		Logger.logLine(TAG, "bindViews()");
		notesEdit = (EditText) this.findViewById(R.id.EditText_member_notes);
		notesEdit.setLinksClickable(true);
		notesEdit.setAutoLinkMask(Linkify.ALL);
		notesEdit.setMovementMethod(ClickableLinkMovement.getInstance());
		Linkify.addLinks(notesEdit, Linkify.ALL);

		View saveButton = this.findViewById(R.id.Button_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle dialogBundle = new Bundle(3);
				dialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE", getResources().getString(
						R.string.app_name));
				dialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE", getResources().getString(
						R.string.do_you_want_to_save_changes));
				dialogBundle.putBoolean("MemberItemDuesStatusActivity#SAVE_CONFIRM", true);
				activeInstance.showCustomDialog(1, dialogBundle);
			}
		});

		attachButton = (Button) this
				.findViewById(R.id.Button_attach_file);
		attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.hideKeyboardOnly(activeInstance, notesEdit);
				showAttachmentChooser();
			}
		});
		attachmentView = (ImageView) this
				.findViewById(R.id.ImageView_attached_img);

		dueDateView = (TextView) this
				.findViewById(R.id.TextView_due_date);
		// The empty tag stands for no known date until renderMemberInfo or the date picker
		// replaces it.
		dueDateView.setTag("");

		dueDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog();
			}
		});

		renderTrackItem();

		renderMemberInfo();

		// Touching the background hides the keyboard. Returning false leaves the touch to the
		// views' own handling.
		this.findViewById(R.id.RelativeLayout_main_container)
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						UiUtils.hideKeyboardOnly(activeInstance,
								notesEdit);
						return false;
					}
				});

		// Exactly one of the admin and member blocks is visible, chosen by hasEditPrivilege.
		if (hasEditPrivilege) {
			this.findViewById(
					R.id.RelativeLayout_member_items).setVisibility(
					View.GONE);
			this.findViewById(
					R.id.RelativeLayout_admin_items).setVisibility(
					View.VISIBLE);
		} else {
			this.findViewById(
					R.id.RelativeLayout_member_items).setVisibility(
					View.VISIBLE);
			this.findViewById(
					R.id.RelativeLayout_admin_items).setVisibility(
					View.GONE);
		}
	}
	
	/**
	 * Asks for camera permission and then storage permission. Only with both does it start the
	 * camera, with the temp image file as EXTRA_OUTPUT and request code 1. From Android N on, a
	 * file Uri handed to another app is rejected, so a FileProvider content Uri is passed instead.
	 * A denial at either step does nothing.
	 */
	private void captureFromCamera() {
		checkPermissionAndRun(R.string.permission_for_camera,
				R.string.need_to_allow_access_to_camera,
				R.string.permission_toast_for_camera,
				Manifest.permission.CAMERA, new PermissionCallback() {
			
			@Override
			public void onGranted() {
				checkPermissionAndRun(R.string.permission_for_storage,
						R.string.need_to_allow_access_to_storage,
						R.string.permission_toast_for_storage,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						new PermissionCallback() {
					
					@Override
					public void onGranted() {
						Intent cameraPictureIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						File imgFile = createImageFile();
						if (imgFile != null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								Uri photoURI = FileProvider.getUriForFile(
										MainApplication.appContext,
										"com.brirorix.instateam.provider",
										imgFile);

								cameraPictureIntent.putExtra(
										MediaStore.EXTRA_OUTPUT, photoURI);
							} else {
								cameraPictureIntent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(imgFile));
							}
							startActivityForResult(cameraPictureIntent,
									1);
						}
					}

					@Override
					public void onDenied() {

					}
				});
			}

			@Override
			public void onDenied() {

			}
		});
	}

	/**
	 * Forgets the current attachment. When it is type 8 or its URL contains "http", its URL is
	 * first evicted from the image loader's disk and memory caches, so a later load of that URL is
	 * not served from cache. attachmentUrl and attachmentType end as null and -1 in every case.
	 */
	private void clearAttachment(boolean renderAfter) {
		Logger.logLine(TAG, "deleteAttachment()");
		if ((attachmentUrl != null) && (attachmentType != -1)
				&& ((attachmentType == 8) ? true
						: attachmentUrl.contains("http"))) {
			try {
				com.nostra13.universalimageloader.cache.disc.DiskCache discache = getImageLoader().getDiskCache();
				if (discache != null) {
					com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentUrl,
							discache);
				}
				com.nostra13.universalimageloader.cache.memory.MemoryCache memcache = getImageLoader().getMemoryCache();
				if (memcache != null) {
					com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentUrl,
							memcache);
				}
			} catch (Exception ex) {
				Logger.recordMessage(TAG, "deleteAttachment(): " + ex);
			}
		}

		attachmentUrl = null;
		attachmentType = -1;
		
		if (renderAfter) {
			renderAttachment();
		}
	}

	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}
	
	private DisplayImageOptions getDisplayOptions(boolean isAvatar) {
		if (isAvatar) {
			if (avatarDisplayOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.showImageOnLoading(R.drawable.ic_action_person);
				builder.showImageForEmptyUri(R.drawable.ic_action_person);
				builder.showImageOnFail(R.drawable.ic_action_person);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
				avatarDisplayOptions = builder.build();
			}
			return avatarDisplayOptions;
		} else {
			// Attachment and track-item images share these options: ic_load_img for the loading,
			// empty and failed states, cached in memory and on disk.
			if (attachmentDisplayOptions == null) {
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.showImageOnLoading(R.drawable.ic_load_img);
				builder.showImageForEmptyUri(R.drawable.ic_load_img);
				builder.showImageOnFail(R.drawable.ic_load_img);
				builder.cacheInMemory(true);
				builder.cacheOnDisk(true);
				builder.bitmapConfig(Bitmap.Config.ARGB_8888);
				attachmentDisplayOptions = builder.build();
			}
			return attachmentDisplayOptions;
		}
	}

	private TrackItemRequester getRequester() {
		if (requester == null) {
			requester = new TrackItemRequester();
		}
		return requester;
	}

	/**
	 * Once storage permission is granted, starts an image ACTION_PICK with request code 2; a
	 * denial does nothing.
	 */
	private void pickFromGallery() {
		checkPermissionAndRun(R.string.permission_for_storage,
				R.string.need_to_allow_access_to_storage,
				R.string.permission_toast_for_storage,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				new PermissionCallback() {
					
					@Override
					public void onGranted() {
						Intent getIntent = new Intent(Intent.ACTION_PICK);
						getIntent.setType("image/*");
						startActivityForResult(getIntent,
								2);
					}
					
					@Override
					public void onDenied() {
						
					}
				});
	}

	/**
	 * Returns the temp file named by the fixed "AttachedImage" and "jpg" arguments. When
	 * FileSystemHelper gives none, it shows dialog style 12, which showCustomDialog builds without
	 * buttons, and returns null; callers treat null as no usable storage.
	 */
	private File createImageFile() {
		final File file = FileSystemHelper.getTempFile(this,
				"AttachedImage", "jpg");
		if (file != null) {
			return file;
		} else {
			final Bundle errorDialogBundle = new Bundle(2);
			errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE", getResources().getString(
					R.string.app_name));
			errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE", getResources()
					.getString(R.string.dialog_message_no_sd_card));
			showCustomDialog(
					12,
					errorDialogBundle);
			return null;
		}
	}
	
	/**
	 * Opens FilePickerActivity with request code 4, limited to the listed document and archive
	 * extensions. The external storage root is passed as the start path only when storage is
	 * mounted and FileSystemHelper reports permission; otherwise no path is passed.
	 */
	private void pickFile() {
		checkPermissionAndRun(R.string.permission_for_storage,
				R.string.need_to_allow_access_to_storage,
				R.string.permission_toast_for_storage,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				new PermissionCallback() {
					
					@Override
					public void onGranted() {
						Intent getIntent = new Intent(activeInstance,
								FilePickerActivity.class);
						ArrayList<String> allowedExts = new ArrayList<>();
						allowedExts.add("pdf");
						allowedExts.add("doc");
						allowedExts.add("docx");
						allowedExts.add("txt");
						allowedExts.add("csv");
						allowedExts.add("zip");
						allowedExts.add("xls");
						allowedExts.add("xlsx");
						getIntent.putExtra(
								"FilePickerActivity#ACCEPTED_FILE_EXTENSIONS",
								allowedExts);
						String root = "";
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {
							if (FileSystemHelper.hasStoragePermission()) {
								root = new File(
										Environment.getExternalStorageDirectory(),
										"").getPath();
								getIntent
										.putExtra("FilePickerActivity#FILE_PATH",
												root);
							}
						}
						startActivityForResult(getIntent,
								4);
					}
					
					@Override
					public void onDenied() {
						
					}
				});
	}

	/**
	 * Shows attachmentUrl in attachmentView and sets what a tap does. Code 8 opens the full image
	 * screen. Other codes open a local path directly; an http URL opens an existing non-empty
	 * local copy from getDocFile, or a FileLoaderTask downloads it there first.
	 */
	private void renderAttachment() {
		Logger.logLine(TAG, "renderAttachment()");
		attachmentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (attachmentType != -1) {
					if (attachmentType == 8) {
						if (attachmentUrl != null) {
							UiUtils.showFullImageScreen(
									activeInstance, attachmentUrl);
						}
					} else {
						if (!TextUtils.isEmpty(attachmentUrl)) {

							checkPermissionAndRun(R.string.permission_for_storage,
									R.string.need_to_allow_access_to_storage,
									R.string.permission_toast_for_storage,
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
									new PermissionCallback() {
								
								@Override
								public void onGranted() {
									final byte fType = FileSystemHelper
											.getFileTypeCode(attachmentUrl);
									if (attachmentUrl.contains("http")) {
										File fpath = FileSystemHelper.getDocFile(
												activeInstance, attachmentUrl,
												FileSystemHelper.getFileExtension(
														attachmentUrl));
										if ((fpath != null)
												&& (!TextUtils
														.isEmpty(attachmentUrl))) {
											if (fpath.exists()
													&& (fpath.length() > 0)) {
												FileSystemHelper.openFile(fpath
														.getAbsolutePath(), fType, activeInstance);
											} else {
												new FileLoaderTask(
														fType)
														.execute(
																attachmentUrl,
																fpath
																		.getAbsolutePath());
											}
										}
									} else {
										FileSystemHelper.openFile(
												attachmentUrl, fType, activeInstance);
									}									
								}
								
								@Override
								public void onDenied() {
									
								}
							});
						}
					}
				}
			}
		});

		// The button text and the view's visibility follow whether an attachment is set.
		if ((attachmentUrl != null) && (attachmentType != -1)) {
			attachButton.setText(R.string.update_attachment);
			attachmentView.setVisibility(View.VISIBLE);
			if (attachmentType != 8) {
				// Remote attachments are evicted from both caches before display, so each render
				// fetches the image again.
				if (attachmentUrl.contains("http")) {
					try {
						com.nostra13.universalimageloader.cache.disc.DiskCache discache = getImageLoader().getDiskCache();
						if (discache != null) {
							com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentUrl,
									discache);
						}
						com.nostra13.universalimageloader.cache.memory.MemoryCache memcache = getImageLoader().getMemoryCache();
						if (memcache != null) {
							com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentUrl,
									memcache);
						}
					} catch (Exception ex) {
						Logger.recordMessage(TAG, "renderAttachment(): " + ex);
					}
				}
				loadImage(activeInstance, attachmentView, getImageLoader(), null,
						getDisplayOptions(false), attachmentUrl, false);
			} else {
				if (!attachmentUrl.contains("http://")
						&& !attachmentUrl.contains("https://")
						&& !attachmentUrl.contains("file://")) {
					attachmentUrl = "file://" + attachmentUrl;
				}
				
				// Evicting the local URI makes the image loader read the file again instead of
				// returning a bitmap cached for the same path.
				try {
					com.nostra13.universalimageloader.cache.disc.DiskCache discache = getImageLoader().getDiskCache();
					if (discache != null) {
						com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(attachmentUrl,
								discache);
					}
					com.nostra13.universalimageloader.cache.memory.MemoryCache memcache = getImageLoader().getMemoryCache();
					if (memcache != null) {
						com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(attachmentUrl,
								memcache);
					}
				} catch (Exception ex) {
					Logger.recordMessage(TAG, "renderAttachment(): " + ex);
				}
				
				com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageViewAware =
						new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(attachmentView, false);
				getImageLoader().displayImage(attachmentUrl,
						imageViewAware, getDisplayOptions(false),
						new ImageFailListener(activeInstance, imageViewAware) {
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								// A bitmap that arrives after attachmentDeleted is set is not
								// shown.
								if ((view != null)
										&& (view.getContext() != null)
										&& (loadedImage != null) 
										&& !attachmentDeleted) {
									attachmentView.setImageBitmap(loadedImage);
								}
							};
						});
			}
		} else {
			attachButton.setText(R.string.add_attachment);
			attachmentView.setVisibility(View.GONE);
			attachmentView.setImageDrawable(null);
		}
	}

	/**
	 * Fills the member section from member and returns at once when member is null. The submit
	 * toggle, the notes watcher and the date watcher are added on each call, and the call ends by
	 * replacing the attachment fields with the member's attachment.
	 */
	private void renderMemberInfo() {
		Logger.logLine(TAG, "renderMemberInfo()");
		if (member == null) {
			return;
		} else {
			getSupportActionBar().setSubtitle(member
							.getFullNameWithYouIndicator(getResources()
									.getString(R.string.you)));
		}

		final ImageView memberSubmitOff = (ImageView) findViewById(R.id.ImageView_submit_off);
		final ImageView memberSubmitOn = (ImageView) findViewById(R.id.ImageView_submit_on);

		// An empty userStatus is stored as "2", so the equals tests have a value. "1" shows the on
		// image and any other value the off image.
		if (TextUtils.isEmpty(member.userStatus)) {
			member.userStatus = "2";
		}
		
		if (member.userStatus.equals("1")) {
			memberSubmitOff.setVisibility(View.GONE);
			memberSubmitOn.setVisibility(View.VISIBLE);
		} else {
			memberSubmitOff.setVisibility(View.VISIBLE);
			memberSubmitOn.setVisibility(View.GONE);
		}

		// The toggle flips only the local member.userStatus, "1" to "2" and anything else to "1",
		// and marks unsaved changes. No privilege check applies. The value is sent later by
		// saveMemberDuesInfo or applyTrackItemsStatus.
		findViewById(R.id.RelativeLayout_submit_onoff_container)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hasUnsavedChanges = true;
						
						if (TextUtils.isEmpty(member.userStatus)) {
							member.userStatus = "2";
						}
						
						if (member.userStatus.equals("1")) {
							member.userStatus = "2";
							memberSubmitOff.setVisibility(View.VISIBLE);
							memberSubmitOn.setVisibility(View.GONE);
						} else {
							member.userStatus = "1";
							memberSubmitOff.setVisibility(View.GONE);
							memberSubmitOn.setVisibility(View.VISIBLE);
						}
					}
				});

		// On the first call this setText runs before any watcher is added to notesEdit.
		notesEdit.setText(member.notes);
		if (!TextUtils.isEmpty(member.notes)) {
			findViewById(R.id.TextView_notes_read_only).setVisibility(
					View.VISIBLE);
			findViewById(R.id.TextView_notes_label).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.TextView_notes_read_only))
					.setText(member.notes);
			Linkify.addLinks(((TextView) findViewById(R.id.TextView_notes_read_only)), Linkify.ALL);
		} else {
			findViewById(R.id.TextView_notes_read_only).setVisibility(View.GONE);
			findViewById(R.id.TextView_notes_label).setVisibility(View.GONE);
		}
		// Watchers from earlier calls stay attached. On a later call, such as after a refresh, the
		// setText above passes through them and sets hasUnsavedChanges once detailLoaded is true.
		notesEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (detailLoaded) {
					hasUnsavedChanges = true;
				}
				// The edited text is linkified again on every change, so newly typed URLs become
				// links.
				Linkify.addLinks(s, Linkify.ALL);
			}
		});

		// validUntil is read as epoch milliseconds and shown as a local yyyy-MM-dd date. That text
		// is stored as the tag that saveMemberDuesInfo parses back. Without a value, only the
		// member-side date views are hidden, and dueDateView keeps its previous tag and text.
		if (member.validUntil != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(member.validUntil);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			String dateFormatted = sdf.format(calendar.getTime());
			
			dueDateView.setTag(dateFormatted);
			dueDateView.setText(DateHelper.formatFriendlyDate(dateFormatted,
					"yyyy-MM-dd", activeInstance, false));
			dueDateView.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (detailLoaded) {
						hasUnsavedChanges = true;
					}
				}
			});

			findViewById(R.id.TextView_due_date_label_member).setVisibility(
					View.VISIBLE);
			findViewById(R.id.TextView_due_date_member).setVisibility(
					View.VISIBLE);
			((TextView) findViewById(R.id.TextView_due_date_member))
					.setText(DateHelper.formatFriendlyDate(dateFormatted,
							"yyyy-MM-dd", activeInstance, false));
		} else {
			findViewById(R.id.TextView_due_date_label_member).setVisibility(
					View.GONE);
			findViewById(R.id.TextView_due_date_member).setVisibility(
					View.GONE);
		}

		// The member's attachment URL, or null, replaces attachmentUrl, and its type code is
		// derived from it before rendering.
		attachmentUrl = ((member.attachment != null) ? member.attachment.url
				: null);
		attachmentType = FileSystemHelper
				.getFileTypeCode(attachmentUrl);
		renderAttachment();
	}

	/**
	 * Fills the item section from trackItem and returns at once when trackItem is null. It stores
	 * "2" for an empty trackItem.status before choosing the switch images, and
	 * applyTrackItemsStatus depends on that when it decides which value to post.
	 */
	private void renderTrackItem() {
		if (trackItem == null) {
			return;
		}

		((TextView) findViewById(R.id.TextView_track_item_name))
				.setText(trackItem.name);
		((TextView) findViewById(R.id.TextView_track_item_category))
				.setText(trackItem.category);

		TextView dateView = (TextView) findViewById(R.id.TextView_track_item_date);
		if (TextUtils.isEmpty(trackItem.dueDate)) {
			dateView.setVisibility(View.GONE);
		} else {
			dateView.setVisibility(View.VISIBLE);
			dateView.setText(getResources().getString(R.string.due_date)
					+ ": "
					+ DateHelper.formatFriendlyDate(
							trackItem.dueDate, "yyyy-MM-dd",
							activeInstance, false));
		}

		ImageView trackItemAttachmentView = (ImageView) findViewById(R.id.ImageView_track_item_attachment);
		if ((trackItem.attachment == null)
				|| TextUtils.isEmpty(trackItem.attachment.url)) {
			trackItemAttachmentView.setVisibility(View.GONE);
		} else {
			trackItemAttachmentView.setVisibility(View.VISIBLE);
			// The item attachment opens from an existing non-empty local copy named by
			// FileSystemHelper.getDocFile. Otherwise FileLoaderTask downloads it to that path
			// first and then opens it.
			trackItemAttachmentView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					checkPermissionAndRun(R.string.permission_for_storage,
							R.string.need_to_allow_access_to_storage,
							R.string.permission_toast_for_storage,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							new PermissionCallback() {
						
						@Override
						public void onGranted() {
							byte fType = FileSystemHelper.getFileTypeCode(trackItem.attachment.url);
							File fpath = FileSystemHelper.getDocFile(
									activeInstance, trackItem.attachment.url,
									FileSystemHelper
											.getFileExtension(trackItem.attachment.url));
							if ((fpath != null)
									&& (!TextUtils
											.isEmpty(trackItem.attachment.url))) {
								if (fpath.exists() && (fpath.length() > 0)) {
									FileSystemHelper.openFile(fpath
											.getAbsolutePath(), fType, activeInstance);
								} else {
									new FileLoaderTask(
											fType)
											.execute(
													trackItem.attachment.url,
													fpath.getAbsolutePath());
								}
							}
						}
						
						@Override
						public void onDenied() {
							
						}
					});
				}
			});
		}

		final ImageView trackItemImageView = (ImageView) findViewById(R.id.ImageView_track_item_image);
		com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
				new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(trackItemImageView, false);
		// A missing smallImage passes a null URI, and the loader then shows the empty-URI
		// placeholder.
		getImageLoader().displayImage(
				((trackItem.smallImage != null) ? trackItem.smallImage.url
						: null), imageAware, getDisplayOptions(false),
				new ImageFailListener(activeInstance, imageAware) {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if ((view != null)
								&& (view.getContext() != null)
								&& (loadedImage != null)) {
							trackItemImageView.setImageBitmap(loadedImage);
						}
					};
				});

		trackItemImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((trackItem.bigImage != null)
						&& !TextUtils.isEmpty(trackItem.bigImage.url)) {
					UiUtils.showFullImageScreen(
							activeInstance, trackItem.bigImage.url);
				}
			}
		});

		final RelativeLayout trackItemSwitchLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_track_onoff_container);
		trackItemSwitchLayout.setVisibility(View.VISIBLE);

		final ImageView trackingOff = (ImageView) findViewById(R.id.ImageView_track_off);
		final ImageView trackingOn = (ImageView) findViewById(R.id.ImageView_track_on);

		if (TextUtils.isEmpty(trackItem.status)) {
			trackItem.status = "2";
		}
		
		// A value other than "1" or "2" leaves both images as the layout or an earlier render left
		// them.
		if (trackItem.status.equals("1")) {
			trackingOff.setVisibility(View.GONE);
			trackingOn.setVisibility(View.VISIBLE);
		} else if (trackItem.status.equals("2")) {
			trackingOff.setVisibility(View.VISIBLE);
			trackingOn.setVisibility(View.GONE);
		}

		Button sendReminderButton = (Button) this
				.findViewById(R.id.Button_send_reminder);
		if (hasEditPrivilege) {
			sendReminderButton.setVisibility(View.VISIBLE);
			sendReminderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainApplication)activeInstance.getApplication())
					.notificationItems = null;
					Intent sendReminderIntent = new Intent(
							activeInstance,
							TrackItemReminderActivity.class);
					sendReminderIntent.putExtra("TrackItemReminderActivity#TRACK_ITEM_ID", trackItem.id);
					sendReminderIntent.putExtra("TrackItemReminderActivity#TEAM_ID", teamId);
					sendReminderIntent.putExtra("TrackItemReminderActivity#TEAM_NAME", teamName);
					if (member != null) {
						sendReminderIntent.putExtra(
								"TrackItemReminderActivity#MEMBER_ID",
								member.memberId);
						sendReminderIntent.putExtra(
								"TrackItemReminderActivity#MEMBER_NAME",
								member.getFullName());
					}
					sendReminderIntent.putExtra(
							"TrackItemReminderActivity#DISABLE_TO_FIELD_EDIT", true);
					startActivity(sendReminderIntent);
				}
			});
		} else {
			sendReminderButton.setVisibility(View.GONE);
		}

		// Only privileged users start the save; others get a toast. Repeated taps while a request
		// is pending do nothing, because applyTrackItemsStatus returns while refreshActive is set.
		trackItemSwitchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasEditPrivilege) {
					getRequester().applyTrackItemsStatus();
				} else {
					ToastUtils
							.showToast(R.string.only_admin_can_mark_complete, activeInstance,
									false);
				}
			}
		});

		// The edit-box layout is reused as a read-only viewer: the edit box is hidden, and the
		// message view shows trackItem.notes, scrollable and linkified. The dialog is stored in
		// currentDialog so onPause dismisses it.
		TextView trackItemDetailsView = (TextView) findViewById(R.id.TextView_view_item_details);
		if (TextUtils.isEmpty(trackItem.notes)) {
			trackItemDetailsView.setVisibility(View.GONE);
			trackItemDetailsView.setOnClickListener(null);
		} else {
			trackItemDetailsView.setVisibility(View.VISIBLE);
			trackItemDetailsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(activeInstance);

					View dialogView = LayoutInflater.from(
							activeInstance).inflate(R.layout.dialog_edit_box, null);

					UiUtils.setDialogTitle(
							R.string.item_notes,
							dialogView
									.findViewById(R.id.RelativeLayout_title_container_ref));
					builder.setView(dialogView);
					dialogView.findViewById(R.id.EditText_box)
							.setVisibility(View.GONE);
					TextView messageView = ((TextView) dialogView
							.findViewById(R.id.TextView_message));
					messageView.setText(trackItem.notes);
					messageView.setVisibility(View.VISIBLE);
					messageView
							.setMovementMethod(new ScrollingMovementMethod());
					Linkify.addLinks(messageView, Linkify.ALL);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										final int whichButton) {
									currentDialog.dismiss();
									UiUtils.hideKeyboard(activeInstance,
											dialogView);
								}
							});
					
					activeInstance.currentDialog = builder.create();
					activeInstance.currentDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if ((keyCode == KeyEvent.KEYCODE_SEARCH)
									&& (event.getRepeatCount() == 0)) {
								return true;
							} else {
								return false;
							}
						}
					});
					activeInstance.currentDialog.setCanceledOnTouchOutside(true);
					activeInstance.currentDialog.show();
				}
			});
		}
	}

	/**
	 * Builds the form map for saveTrackItemDuesStatus. Every save carries the item id, the member
	 * id and userStatus; privileged users also send the trimmed notes and validUntil. A new
	 * attachment is resolved to a file first, and a missing file stops the save with the storage
	 * dialog. Nothing happens unless both trackItem and member are set.
	 */
	private void saveMemberDuesInfo() {
		Logger.logMessage(TAG, "saveMemberDuesInfo()");
		UiUtils.hideKeyboardOnly(this, notesEdit);

		if ((trackItem != null) && (member != null)) {
			HashMap<String, String> trackItemDuesBundle = new HashMap<String, String>();

			trackItemDuesBundle.put("trackingItemId", trackItem.id);
			trackItemDuesBundle.put("memberId", member.memberId);
			trackItemDuesBundle.put("userStatus", member.userStatus);

			if (hasEditPrivilege) {
				trackItemDuesBundle.put("notes", notesEdit.getText().toString().trim());
				Object tag = null;
				if (((tag = dueDateView.getTag()) != null)) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
					try {
						// Sent as text holding epoch milliseconds of local midnight. An empty tag
						// (the initial value from bindViews) makes parse throw, so validUntil is
						// then left out of the request.
						long time = sdf.parse((String) tag).getTime();
						
						trackItemDuesBundle.put("validUntil", ""
								+ time);
					} catch (Exception ex) {
						Logger.recordMessage(TAG,
								"validUntil: conversion error : " + ex);
					}
				}
			}

			File docFile = null;
			// attachmentDeleted takes precedence: it sends deleteAttachment and no file, even if a
			// new attachment was also chosen.
			if (activeInstance.attachmentDeleted) {
				trackItemDuesBundle.put("deleteAttachment", "true");
			} else if (activeInstance.hasNewAttachment) {
				if (attachmentType != 8) {
					if (!TextUtils.isEmpty(attachmentUrl)) {
						docFile = new File(attachmentUrl);
					}
				} else {
					docFile = createImageFile();
				}
				
				if ((docFile == null) || !docFile.exists()) {
					final Bundle errorDialogBundle = new Bundle(2);
					errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_TITLE", getResources()
							.getString(R.string.app_name));
					errorDialogBundle.putString("MemberItemDuesStatusActivity#DIALOG_MESSAGE", getResources()
							.getString(R.string.dialog_message_no_sd_card));
					showCustomDialog(
							1,
							errorDialogBundle);
					return;
				}
			}

			getRequester().saveTrackItemDuesStatus(
					docFile, trackItemDuesBundle);
		}
	}

	/**
	 * Lists Camera only when UiUtils.hasCamera is true. A choice is matched back by its displayed
	 * string, not by its index, so the two list shapes share one handler.
	 */
	private void showAttachmentChooser() {
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.add_picture_via);
		final Resources resources = getResources();
		final CharSequence[] colorschoice;
		if (!UiUtils.hasCamera(this)) {
			colorschoice = new CharSequence[] {
					resources.getString(R.string.gallery),
					resources.getString(R.string.file) };
		} else {
			colorschoice = new CharSequence[] {
					resources.getString(R.string.camera),
					resources.getString(R.string.gallery),
					resources.getString(R.string.file) };
		}
		if ((!UiUtils
				.hasCamera(this))
				&& (colorschoice.length == 1)
				&& colorschoice[0]
						.equals(resources.getString(R.string.gallery))) {
			pickFromGallery();
			return;
		}
		builder.setItems(colorschoice,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int item) {
						dialog.dismiss();
						
						if (colorschoice[item]
								.equals(getResources().getString(
										R.string.camera))) {
							captureFromCamera();
						} else if (colorschoice[item]
								.equals(getResources().getString(
										R.string.gallery))) {
							pickFromGallery();
						} else if (colorschoice[item]
								.equals(getResources().getString(
										R.string.file))) {
							pickFile();
						}
					}
				});

		currentDialog = builder.create();
		currentDialog.setCanceledOnTouchOutside(true);
		currentDialog.show();
	}

	/**
	 * Shows an alert from a bundle that must carry both the title and message keys; otherwise
	 * nothing is shown. Style 1 adds buttons: Save and Discard when SAVE_CONFIRM is set, otherwise
	 * a single OK. Any other style, such as 12 from createImageFile, has no buttons. The dialog
	 * can be cancelled unless IS_NOT_DIALOG_CANCELABLE is true.
	 */
	private void showCustomDialog(int dialogStyle, final Bundle dialogBundle) {
		if (dialogBundle == null
				|| !dialogBundle.containsKey("MemberItemDuesStatusActivity#DIALOG_TITLE")
				|| !dialogBundle.containsKey("MemberItemDuesStatusActivity#DIALOG_MESSAGE")) {
			Logger.logMessage(TAG,
					"showCustomDialog(): bundle is null");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activeInstance);
		builder.setCancelable(
				dialogBundle.getBoolean("MemberItemDuesStatusActivity#IS_NOT_DIALOG_CANCELABLE") ? false : true);
		// A first press of the search key is consumed; other keys return false and keep their
		// normal handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog,
					int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_SEARCH)
						&& (event.getRepeatCount() == 0)) {
					return true;
				} else {
					return false;
				}
			}
		});
		builder.setTitle(dialogBundle.getString("MemberItemDuesStatusActivity#DIALOG_TITLE"));
		builder.setMessage(dialogBundle.getString("MemberItemDuesStatusActivity#DIALOG_MESSAGE"));
		if (dialogStyle == 1) {
			if (dialogBundle.getBoolean("MemberItemDuesStatusActivity#SAVE_CONFIRM")) {
				builder.setPositiveButton(R.string.save,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									final int whichButton) {
								currentDialog.dismiss();

								// Save closes this dialog and then runs saveMemberDuesInfo, which
								// may open another dialog through this method.
								saveMemberDuesInfo();
							}
						});
				builder.setNegativeButton(R.string.discard,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									final int whichButton) {
								currentDialog.dismiss();
								
								// Discard finishes the screen only when the bundle asked for it,
								// as Back and Up do. The Ok menu item and the save button leave
								// the screen open.
								if (dialogBundle.getBoolean("MemberItemDuesStatusActivity#CLOSE_SCREEN")) {
									finish();
								}
							}
						});
			} else {
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									final int whichButton) {
								currentDialog.dismiss();
							}
						});
			}
		}
		// Only one such dialog is kept: the previous one is dismissed before the new one takes its
		// place in currentDialog.
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		
		currentDialog = builder.create();
		currentDialog.setCanceledOnTouchOutside(true);
		currentDialog.show();
	}

	/**
	 * Opens a date picker that starts at member.validUntil, or today when there is none. A chosen
	 * date goes into both the tag and the text of dueDateView.
	 */
	private void showDatePickerDialog() {
		Logger.logLine(TAG, "showDatePickerDialog()");
        Calendar cal = Calendar.getInstance();
        
        try {
	        // Formatting and then parsing yyyy-MM-dd drops the time of day, so the calendar holds
	        // local midnight of the valid-until day. A parse failure keeps today's date.
	        if ((member != null) && (member.validUntil != null)) {
	        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	        	cal.setTime(
	        			sdf.parse(sdf.format(new Date(member.validUntil))));
	        }
        } catch (ParseException e) {
			// ignore
		}
        
		String dialogTitle = DateHelper.formatDateFromParts(cal
				.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
				.get(Calendar.DAY_OF_MONTH), this, true);

		// Wraps the resources so that a broken date format string in the picker is repaired instead of crashing
		ContextWrapper fixedContext = new ContextWrapper(this) {
			// Built once per wrapper from the wrapped assets, metrics and configuration, so each
			// getResources call returns the same patched object.
			private Resources cachedResources;

			@Override
			public Resources getResources() {
				Resources resources = super.getResources();
				if (cachedResources == null) {
					cachedResources = new Resources(resources.getAssets(),
							resources.getDisplayMetrics(),
							resources.getConfiguration()) {
						@Override
						public String getString(int id, Object... args)
								throws NotFoundException {
					        try {
					            return super.getString(id, args);
					        } catch (IllegalFormatConversionException e) {
					        	Logger.recordThrowable(
					        			"DatePickerDialogFix",
					        			"IllegalFormatConversionException Fixed!", e);
					            // The failing conversion is replaced with %s and the format is
					            // retried. If a template holds %d but receives a String,
					            // getConversion gives 'd', every %d becomes %s, and the String
					            // then formats without error.
					            String template = super.getString(id);
					            template = template.replaceAll("%" + e.getConversion(), "%s");
					            // Configuration.getLocales exists from Android N on; older
					            // versions read the single locale field instead.
					            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					            	return String.format(getConfiguration().getLocales().get(0),
					            			template, args);
					            } else {
					            	return String.format(getConfiguration().locale, template, args);
					            }
					        }
						}
					};
				}
				return cachedResources;
			}
		};

		DatePickerDialog datePickerDialog = new DatePickerDialog(
				fixedContext,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						if (dueDateView != null) {
							hasUnsavedChanges = true;

							// DatePicker months are zero-based, hence the +1. The tag is not
							// zero-padded: month index 2 and day 7 give "Y-3-7". The yyyy-MM-dd
							// parse in saveMemberDuesInfo still reads single-digit fields.
							dueDateView.setTag(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
							// The zero-based month goes to DateHelper.formatDateFromParts
							// unchanged, as it does for the dialog title above.
							dueDateView
									.setText(DateHelper
											.formatDateFromParts(year,
													monthOfYear, dayOfMonth,
													activeInstance,
													false));
						}
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
						.get(Calendar.DAY_OF_MONTH));

		datePickerDialog.setTitle(dialogTitle);
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_SEARCH)
						&& (event.getRepeatCount() == 0)) {
					return true;
				} else {
					return false;
				}
			}
		});
		datePickerDialog.show();

	}

}
