/*
 * Edits one team member whose role label starts as coach, teacher or organizer. It takes the
 * Person held by MainApplication, fills either the registered or the unregistered layout, and lets
 * an admin change the picture, role, linked child, contact fields, custom parameters and admin
 * privilege. Saving builds a CoachDetail and hands it to the inner CoachUpdateHelper, which posts
 * it through RequestManager as JSON or as multipart and finishes the screen with RESULT_OK on
 * status 200. Camera and gallery pictures both pass through a cropper using one temp file, and the
 * cropped result is applied in onResume. Shared flags such as updateInProgress, removeImage,
 * hasCoachImageFile and the child fields link these steps, and coachDialog holds the one dialog on
 * screen.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CoachDetail;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.CallHelper;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CoachDetailActivity extends PersonActivity {
	/**
	 * Bundle keys read by showCustomDialog. Every dialog except DIALOG_ROLE needs both the title
	 * and message keys or it is not shown. COACH_ID carries the member id that the admin toggle
	 * acts on.
	 */
	private static final String DIALOG_TITLE = "CoachDetailActivity#DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "CoachDetailActivity#DIALOG_MESSAGE";
	private static final String COACH_ID = "CoachDetailActivity#COACH_ID";

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult. Camera and
	 * gallery results both lead to the cropper (PICTURE_CROP), whose result is only flagged there
	 * and applied in onResume.
	 */
	private static final int TAKE_PHOTO_FROM_CAMERA = 1;
	private static final int GET_PHOTO_FROM_GALLERY = 2;
	private static final int PICTURE_CROP = 3;
	private static final int REQ_CODE_LINK_PLAYER_FOR_COACH = 4;
	private static final int REQUEST_CODE_ITEM_PURCHASED_BY_MEMBER = 5;

	/**
	 * Dialog ids switched on in showCustomDialog. DIALOG_ALERT and DIALOG_ERROR_TITLE share an
	 * OK-only branch. The first-name, last-name and email ids also clear and focus their field
	 * when OK is pressed.
	 */
	private static final int DIALOG_ALERT = 1;
	private static final int DIALOG_REMOVE_IMAGE = 11;
	private static final int DIALOG_ERROR_TITLE = 12;
	private static final int DIALOG_ENTER_MEMBER_EMAIL = 15;
	private static final int DIALOG_COACH_FIRST_NAME_EMPTY = 25;
	private static final int DIALOG_COACH_LAST_NAME_EMPTY = 26;
	private static final int DIALOG_ADMIN_PRIVILEGE_ACTOVATE_DEACTIVATE = 122;
	private static final int DIALOG_ROLE = 123;

	/**
	 * Points at this activity once onCreate has passed initViews, so it is null before that line.
	 */
	private CoachDetailActivity self;
	/**
	 * Member being edited, taken from MainApplication in onCreate and cleared there again in
	 * onDestroy. person.isRegistered() picks which of the two layouts is live, so fields bound
	 * only for the other layout (for example lastNameField or adminOnView) stay null.
	 */
	private Person person;
	/**
	 * Read from intent extras or saved state in onCreate. currencySymbol prefixes the dues amount,
	 * and teamCategory picks the role labels, the role choices and the action bar title.
	 */
	private String currencySymbol, paymentRecipient;
	private String teamName, teamCode, teamCategory;
	/**
	 * Built from the team JSON extra. openSubscriptionListing looks up the member's parents
	 * through it, and onSaveInstanceState writes its mTeam back as JSON. Stays null when no team
	 * JSON was passed.
	 */
	private PersonWrapper teamWrapper;
	private EditText firstNameField, lastNameField, emailField, phoneField, unregEmergencyField;
	private RelativeLayout adminOnOffContainer;
	private TextView roleStatusView, unregRoleStatusView;
	private ImageView coachAvatarView;
	private ImageView unregAvatarView;
	/**
	 * Set by the role dialog: false when a coach, organizer or teacher label is picked, true for
	 * any other. It only chooses which toast follows a successful save.
	 */
	private boolean roleChanged = false;
	/**
	 * Busy guard shared by both helper requests. It is set when a request starts and cleared on
	 * every early return and in every callback, so a second tap while a request is running is
	 * ignored.
	 */
	private boolean updateInProgress = false;
	/**
	 * Deferred-render flags that onResume checks, resets and acts on. needsChildRefresh is set
	 * when a child comes back from UnLinkedPlayerListActivity.
	 */
	private boolean needsDuesRefresh, needsChildRefresh;
	/**
	 * Decoded cropped picture shown in the avatar. onResume recycles the old one only after a new
	 * decode succeeds. Confirming picture removal also recycles it.
	 */
	private Bitmap pendingBitmap;
	/**
	 * True after a camera capture and false after a gallery pick. A successful save then copies
	 * the uploaded file to the gallery and clears the flag.
	 */
	private boolean coachImageFromCamera;
	private ImageView adminOnView;
	private ImageView adminOffView;
	private ImageView unregAdminOnView;
	private ImageView unregAdminOffView;
	/**
	 * Set when an admin toggle succeeds on the signed-in user's own registered record. It is sent
	 * back as IS_SELF_ADMIN_REMOVED when the screen is left by back, up or that toggle.
	 */
	private boolean selfAdminRemoved;
	/**
	 * Set by a successful crop result and consumed by onResume.
	 */
	private boolean imageCropped;
	/**
	 * True once a cropped picture has been decoded. Save then uploads the coach temp file, and
	 * "view image" opens that file instead of person.bigImage.
	 */
	private boolean hasCoachImageFile;
	/**
	 * Child picked for the Parent role. A non-empty childId means an existing player. Otherwise
	 * the first and last names and childImageName describe a manually added child whose picture is
	 * a temp file of that name.
	 */
	private String childFirstName, childLastName, childId, childImageName;
	private Bitmap childBitmap;
	private boolean childImageFromCamera, childNoImage;
	/**
	 * Set by confirming removal. Save then sends removeCoachImage "true" and no picture file. A
	 * new crop or a successful save clears it.
	 */
	private boolean removeImage;
	/**
	 * From extras. It shows the admin toggle and, together with the privilege check for flag 1,
	 * the role picker and the role sent on save.
	 */
	private boolean isAdmin;
	/**
	 * The one dialog this activity keeps open. Each new dialog dismisses the previous one, the
	 * button handlers dismiss through this field, and onPause dismisses it.
	 */
	private AlertDialog coachDialog;
	/**
	 * When true, the role dialog leaves out the Parent choice.
	 */
	private boolean memberOnlyTeam;

	/**
	 * Created in onCreate. getCoachUpdateHelper rebuilds it lazily if null, and such a helper has
	 * no host activity until setActivity is called.
	 */
	private CoachUpdateHelper coachUpdateHelper;

	// ===========================================================
	// Inner class
	// ===========================================================
	public class CoachUpdateHelper {
		/**
		 * Activity the helper reports to. It is attached in onCreate, onResume and
		 * onActivityResult and set to null in onPause. Every network callback checks it: when
		 * null, the callback only clears the busy flag and progress indicator and skips dialogs,
		 * toasts and finish.
		 */
		private Activity hostActivity;

		/**
		 * Passing null detaches the helper, so requests refuse to start and callbacks skip the UI.
		 */
		public void setActivity(Activity activity) {
			hostActivity = activity;
		}

		/**
		 * Toggles the admin privilege of the given member id. The request asks for the opposite of
		 * the current person.admin. It returns at once when an update is already running, no host
		 * is attached or the network is down, and it clears updateInProgress on each early exit.
		 * The call is added to networkCalls and removed again in both callbacks.
		 */
		void addRemoveAdminPrivilege(String coachMemberIdToActUpon) {
			Logger.logBusy("CoachDetailActivity", "addRemoveAdminPrivilege()");
			if (!self.updateInProgress) {
				self.updateInProgress = true;
				if (hostActivity == null) {
					self.updateInProgress = false;
					return;
				}
				if (!checkNetwork())
				{
					self.updateInProgress = false;
					return;
				}
				self.showProgressIndicator();

				// onResponse resets this service before anything else; onFailure does not reset
				// it.
				final RequestManager.AssignAdminApi api = RequestManager.getInstance().getSetAdminPrivilegeService(hostActivity);
				final Call<CommonResponse> networkCall = api.assignAdmin(self.teamId, coachMemberIdToActUpon, !person.admin ? true : false);
				self.networkCalls.add(networkCall);
				networkCall.enqueue(new Callback<CommonResponse>() {
					public void onResponse(Call<CommonResponse> call, Response<CommonResponse> commonResponse) {
						RequestManager.getInstance().resetSetAdminPrivilegeService();
						// Detached host: clear the busy state so a later attempt can start, then
						// return without touching views.
						if (self != null && hostActivity == null) {
							self.hideProgressIndicator();
							self.updateInProgress = false;
							self.networkCalls.remove(call);
						}
						if (hostActivity == null) {
							return;
						}

						self.networkCalls.remove(call);
						self.updateInProgress = false;

						Logger.logMessage("CoachDetailActivity", "addRemoveAdminPrivilege()(): Success Case");
						if (commonResponse != null && commonResponse.isSuccessful()) {
							CommonResponse response = commonResponse.body();
							if (response != null) {
								// Only status 200 in the body counts as success. Any other status
								// shows the server's error message when one is present. A null
								// body only hides the progress indicator.
								if (response.status == 200) {
									Logger.logMessage("CoachDetailActivity", "Player privilege updated");
									// The local flag flips only after the server confirms. The
									// on/off icons of whichever layout is live then follow the new
									// value.
									person.admin = !person.admin;

									if (person.admin) {
										if (person.isRegistered()) {
											adminOnView.setVisibility(View.VISIBLE);
											adminOffView.setVisibility(View.INVISIBLE);
										} else {
											unregAdminOnView.setVisibility(View.VISIBLE);
											unregAdminOffView.setVisibility(View.INVISIBLE);
										}

									} else {
										if (person.isRegistered()) {
											adminOnView.setVisibility(View.INVISIBLE);
											adminOffView.setVisibility(View.VISIBLE);
										} else {
											unregAdminOnView.setVisibility(View.INVISIBLE);
											unregAdminOffView.setVisibility(View.VISIBLE);
										}
									}

									self.hideProgressIndicator();

									String userMemberId = PreferenceStore.getUserMemberId();
									Logger.logMessage("CoachDetailActivity", "userMemberId = " + userMemberId);
									// When the toggled member is the signed-in user (registered,
									// and the ids match ignoring case), the screen closes at once
									// with both result extras. selfAdminRemoved is set whichever
									// way the toggle went.
									if (person.isRegistered() && !TextUtils.isEmpty(person.id) && !TextUtils.isEmpty(userMemberId)
											&& userMemberId.equalsIgnoreCase(person.id)) {
										Logger.logMessage("CoachDetailActivity", "Coach is current user, Update Ui");
										self.selfAdminRemoved = true;
										adminOnOffContainer.setVisibility(View.GONE);
										final Intent data = new Intent();
										data.putExtra("TeamDetailFragment#IS_SELF_ADMIN_REMOVED", selfAdminRemoved);
										data.putExtra("TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED", person.admin);
										setResult(Activity.RESULT_OK, data);
										finish();
									}
								} else {
									Logger.logMessage("CoachDetailActivity", "addRemoveAdminPrivilege(): Success Case: error case");
									if (response.error != null) {
										Logger.logMessage("CoachDetailActivity", "code = " + response.error.code);
										Logger.logMessage("CoachDetailActivity", "msg = " + response.error.msg);
										showMessageText(response.error.msg);
									}

									self.hideProgressIndicator();
								}
							} else {
								self.hideProgressIndicator();

							}
						} else {
							// Non-2xx or null response: the error body is parsed by
							// ResponseParser. Its message is shown when present, otherwise the
							// generic privilege-update failure string.
							hideProgressIndicator();
							if (commonResponse != null) {
								Logger.logMessage("CoachDetailActivity", "addRemoveAdminPrivilege(): Un-success Case: " + commonResponse.message());
								final CommonResponse response = ResponseParser.parseCommonResponse(commonResponse.errorBody());
								if (response != null && response.error != null) {
									Logger.logMessage("CoachDetailActivity", "code = " + response.error.code);
									Logger.logMessage("CoachDetailActivity", "msg = " + response.error.msg);
									showMessageText(response.error.msg);
								} else {
									showMessageRes(R.string.network_error_admin_privillege_update_failed);
								}
							} else {
								Logger.logMessage("CoachDetailActivity", "addRemoveAdminPrivilege(): Un-success Case");
								showMessageRes(R.string.network_error_admin_privillege_update_failed);
							}
						}
					}

					@Override
					public void onFailure(Call<CommonResponse> call, Throwable t) {
						if (self != null && hostActivity == null) {
							self.hideProgressIndicator();
							self.updateInProgress = false;
							self.networkCalls.remove(call);
						}
						if (hostActivity == null) {
							return;
						}
						self.networkCalls.remove(call);
						self.updateInProgress = false;
						self.hideProgressIndicator();

						Logger.logMessage("CoachDetailActivity", "addRemoveAdminPrivilege(): ERROR Case");
						// A cancelled call raises no dialog. Any other failure shows the generic
						// alert.
						if (!call.isCanceled()) {
							final Bundle data = new Bundle(2);
							data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
							data.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_admin_privillege_update_failed));
							self.showCustomDialog(DIALOG_ALERT, data);
						}
					}
				});
			}
		}

		/**
		 * Sends the edited CoachDetail, with the same guard and early exits as the admin toggle.
		 * Custom parameters are read again from the on-screen rows and replace
		 * coachDetail.customParams. With no usable picture it calls updateCoach with the object.
		 * Otherwise it serialises the object with Gson into the form field "json" and sends it
		 * with up to two file parts, so the server receives the same data either way.
		 */
		void updateCoachDetails(final CoachDetail coachDetail, final File coachImageFile, final File childImageFile) {
			Logger.logBusy("CoachDetailActivity", "updateCoachDetails()");
			if (!self.updateInProgress) {
				self.updateInProgress = true;
				if (hostActivity == null) {
					self.updateInProgress = false;
					return;
				}
				if (!checkNetwork())
				{
					self.updateInProgress = false;
					return;
				}
				self.showProgressIndicator();
				// Keys come from the row's key text and values are trimmed. Duplicate keys keep
				// the later row: rows "Size"=" M " and "Size"="L" give {"Size":"L"}.
				final HashMap<String, String> customParams = new HashMap<>();
				final LinearLayout container = (LinearLayout) findViewById(R.id.LinearLayout_custom_param_container);
				final int numChild = container.getChildCount();
				for (int i = 0; i < numChild; ++i) {
					final View child = container.getChildAt(i);
					TextView key = (TextView) child.findViewById(R.id.TextView_key);
					EditText editValue = (EditText) child.findViewById(R.id.EditText_value);
					customParams.put(key.getText().toString(), editValue.getText().toString().trim());
				}
				coachDetail.customParams = customParams;

				final RequestManager.CoachUpdateApi api = RequestManager.getInstance().getEditUnRegCoachService(hostActivity);
				final MultipartBody.Part coachPart;
				// A part is built only when the file is given and its type code maps to a MIME
				// type. A file of unknown type is left out without a message. If both parts are
				// left out, the plain JSON call is used.
				if (null != coachImageFile && null != FileSystemHelper.getMimeType(FileSystemHelper.getFileTypeCode(coachImageFile.getAbsolutePath()))) {
					coachPart = FileSystemHelper.buildMultipartPart("coachImage", coachImageFile);
				} else {
					coachPart = null;
				}
				final MultipartBody.Part childPart;
				if (null != childImageFile && null != FileSystemHelper.getMimeType(FileSystemHelper.getFileTypeCode(childImageFile.getAbsolutePath()))) {
					childPart = FileSystemHelper.buildMultipartPart("childImage", childImageFile);
				}
				else
				{
					childPart = null;
				}
				// Both branches route into onUpdateResponse and onUpdateFailed. The plain branch
				// passes null files, so no gallery copy can happen afterwards.
				if (null == childPart && null == coachPart) {
					final Call<CommonResponse> networkCall = api.updateCoach(coachDetail);
					self.networkCalls.add(networkCall);
					networkCall.enqueue(new Callback<CommonResponse>() {
						public void onResponse(Call<CommonResponse> call, Response<CommonResponse> commonResponse) {
							networkCalls.remove(call);
							onUpdateResponse(commonResponse, null, null);
						}

						@Override
						public void onFailure(Call<CommonResponse> call, Throwable t) {
							networkCalls.remove(call);
							onUpdateFailed(call.isCanceled());
						}
					});
				} else {
					final HashMap<String, String> jsonMap = new HashMap<String, String>();
					jsonMap.put("json", new Gson().toJson(coachDetail));
					final Call<CommonResponse> networkCall = api.updateCoachWithImage(UiUtils.removeNullValues(jsonMap), coachPart, childPart);
					self.networkCalls.add(networkCall);
					networkCall.enqueue(new Callback<CommonResponse>() {
						public void onResponse(Call<CommonResponse> call, Response<CommonResponse> commonResponse) {
							networkCalls.remove(call);
							onUpdateResponse(commonResponse, coachImageFile, childImageFile);
						}

						@Override
						public void onFailure(Call<CommonResponse> call, Throwable t) {
							networkCalls.remove(call);
							onUpdateFailed(call.isCanceled());
						}
					});
				}
			}

		}

		/**
		 * Reads the field once into a local. Returns false when detached. When offline it hides
		 * progress and shows the not-available alert; the caller then clears updateInProgress.
		 */
		private boolean checkNetwork() {
			final Activity hostActivity = this.hostActivity;
			if (hostActivity == null) {
				return false;
			}
			if (!NetworkUtils.isNetworkAvailable(hostActivity)) {
				Logger.logMessage("CoachDetailActivity", "isNetworkAvailable(): No N/w Available");
				self.hideProgressIndicator();
				final Bundle data = new Bundle(2);
				data.putString(DIALOG_TITLE, hostActivity.getResources().getString(R.string.network_not_available_title));
				data.putString(DIALOG_MESSAGE, hostActivity.getResources().getString(R.string.network_not_available_msg));
				showCustomDialog(DIALOG_ALERT, data);
				return false;
			}
			return true;
		}

		/**
		 * Shared failure path for both update calls. A cancelled call ends silently; otherwise the
		 * generic coach-update alert is shown.
		 */
		private void onUpdateFailed(boolean isCancelled) {
			if (self != null && hostActivity == null) {
				self.hideProgressIndicator();
				self.updateInProgress = false;
			}
			if (hostActivity == null) {
				return;
			}
			self.updateInProgress = false;
			self.hideProgressIndicator();
			Logger.logMessage("CoachDetailActivity", "updateCoachDetails(): ERROR Case");
			if (!isCancelled) {
				final Bundle data = new Bundle(2);
				data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				data.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_coach_info_update_failed));
				showCustomDialog(DIALOG_ALERT, data);
			}
		}

		/**
		 * Shared response path for both update calls. On status 200 it copies camera pictures to
		 * the gallery, shows a toast chosen by roleChanged, clears removeImage, sets RESULT_OK and
		 * finishes. Other statuses or non-2xx responses show the server message or the generic
		 * failure string and leave the screen open.
		 */
		private void onUpdateResponse(Response<CommonResponse> commonResponse, File coachImageFile, File childImageFile) {
			if (self != null && hostActivity == null) {
				self.hideProgressIndicator();
				self.updateInProgress = false;
			}
			if (hostActivity == null) {
				return;
			}
			self.updateInProgress = false;

			Logger.logMessage("CoachDetailActivity", "updateCoachDetails(): Success Case");
			if (commonResponse != null && commonResponse.isSuccessful()) {
				CommonResponse response = commonResponse.body();
				if (response != null) {
					if (response.status == 200) {
						Logger.logMessage("CoachDetailActivity", "updateCoachDetails : success 200");
						// The gallery copy needs both the camera flag and a file that was part of
						// this request. The flags are cleared even when the file is null.
						if (self.coachImageFromCamera) {
							self.coachImageFromCamera = false;
							if (coachImageFile != null) {
								UiUtils.saveImageToGallery(coachImageFile.getAbsolutePath(), self);
							}
						}
						if (self.childImageFromCamera) {
							self.childImageFromCamera = false;
							if (childImageFile != null) {
								UiUtils.saveImageToGallery(childImageFile.getAbsolutePath(), self);
							}
						}
						self.hideProgressIndicator();
						if (self.roleChanged) {
							ToastUtils.showToast(R.string.role_changed_successfully, hostActivity, false);
						} else {
							ToastUtils.showToast(R.string.member_detail_updated, hostActivity, false);
						}
						removeImage = false;
						hostActivity.setResult(Activity.RESULT_OK);
						hostActivity.finish();
					} else {
						Logger.logMessage("CoachDetailActivity", "updateCoachDetails(): Success Case: error case");
						if (response.error != null) {
							Logger.logMessage("CoachDetailActivity", "code = " + response.error.code);
							Logger.logMessage("CoachDetailActivity", "msg = " + response.error.msg);
							showMessageText(response.error.msg);
						}

						self.hideProgressIndicator();
					}
				} else {
					self.hideProgressIndicator();

				}
			} else {
				hideProgressIndicator();
				if (commonResponse != null) {
					Logger.logMessage("CoachDetailActivity", "updateCoachDetails(): Un-success Case: " + commonResponse.message());
					final CommonResponse response = ResponseParser.parseCommonResponse(commonResponse.errorBody());
					if (response != null && response.error != null) {
						Logger.logMessage("CoachDetailActivity", "code = " + response.error.code);
						Logger.logMessage("CoachDetailActivity", "msg = " + response.error.msg);
						showMessageText(response.error.msg);
					} else {
						showMessageRes(R.string.network_error_coach_info_update_failed);
					}
				} else {
					Logger.logMessage("CoachDetailActivity", "updateCoachDetails(): Un-success Case");
					showMessageRes(R.string.network_error_coach_info_update_failed);
				}
			}
		}
	}

	/**
	 * Unregistered members use the include ids ending in 1. A null or registered person falls back
	 * to PersonActivity's ids.
	 */
	@Override
	protected int getCardLayoutId() {
		if (person != null && !person.isRegistered()) {
			return R.id.include_member_card1;
		} else {
			return super.getCardLayoutId();
		}
	}

	/**
	 * Same choice as getCardLayoutId, for the attachment include.
	 */
	@Override
	protected int getAttachmentLayoutId() {
		if (person != null && !person.isRegistered()) {
			return R.id.include_member_attachment1;
		} else {
			return super.getAttachmentLayoutId();
		}
	}

	/**
	 * Order matters here. The person must exist before any view is bound. State then comes from
	 * the saved bundle on recreation or from the intent extras. bindViews and initActionBar come
	 * last because they read person, isAdmin, memberOnlyTeam and teamCategory.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logBusy("CoachDetailActivity", "onCreate()");
		setContentView(R.layout.activity_coach_details);

		// With no owner person the screen finishes before self, the helper or any view is set up.
		person = ((MainApplication) this.getApplication()).getOwnerPerson();
		if (person == null) {
			finish();
			return;
		}
		initViews(savedInstanceState);
		self = CoachDetailActivity.this;

		if (savedInstanceState != null) {
			currencySymbol = savedInstanceState.getString("CoachDetailActivity#CURRENCY_SYMBOL");
			paymentRecipient = savedInstanceState.getString("CoachDetailActivity#PAYMENT_RECIPIENT");
			teamName = savedInstanceState.getString("CoachDetailActivity#TEAM_NAME");
			teamCode = savedInstanceState.getString("CoachDetailActivity#TEAM_CODE");
			teamCategory = savedInstanceState.getString("CoachDetailActivity#TEAM_CATEGORY");
			isAdmin = savedInstanceState.getBoolean("CoachDetailActivity#IS_ADMIN");
			memberOnlyTeam = savedInstanceState.getBoolean("CoachDetailActivity#IS_MEMBER_ONLY_TEAM");
			final String teamInfoJson = savedInstanceState.getString("CoachDetailActivity#TEAM_INFO_JSON");
			// The team JSON is optional. When it is empty, teamWrapper stays null and
			// openSubscriptionListing skips the parent lookup.
			if (!TextUtils.isEmpty(teamInfoJson)) {
				final Team team = new Gson().fromJson(teamInfoJson, Team.class);
				if (team != null) {
					teamWrapper = new PersonWrapper(team);
				}
			}
		} else {
			final Intent intent = getIntent();
			if (intent != null) {
				if (intent.getExtras() != null) {
					final Bundle extras = intent.getExtras();
					currencySymbol = extras.getString("CoachDetailActivity#CURRENCY_SYMBOL");
					paymentRecipient = extras.getString("CoachDetailActivity#PAYMENT_RECIPIENT");
					teamName = extras.getString("CoachDetailActivity#TEAM_NAME");
					teamCode = extras.getString("CoachDetailActivity#TEAM_CODE");
					teamCategory = extras.getString("CoachDetailActivity#TEAM_CATEGORY");
					isAdmin = extras.getBoolean("CoachDetailActivity#IS_ADMIN");
					memberOnlyTeam = extras.getBoolean("CoachDetailActivity#IS_MEMBER_ONLY_TEAM");
					final String teamInfoJson = intent.getStringExtra("CoachDetailActivity#TEAM_INFO_JSON");
					if (!TextUtils.isEmpty(teamInfoJson)) {
						final Team team = new Gson().fromJson(teamInfoJson, Team.class);
						if (team != null) {
							teamWrapper = new PersonWrapper(team);
						}
					}
				}
			}
		}

		// Created and attached before bindViews, so click handlers set up there find a helper with
		// a host.
		coachUpdateHelper = new CoachUpdateHelper();
		coachUpdateHelper.setActivity(this);

		bindViews();
		initActionBar();

		loadBannerAd((AdView) findViewById(R.id.ad_view));
	}

	/**
	 * Resets the edit service and clears the owner person on the application. A later start of
	 * this screen then finishes in onCreate unless a caller sets a person again.
	 */
	@Override
	public void onDestroy() {
		Logger.logBusy("CoachDetailActivity", "onDestroy()");
		RequestManager.getInstance().resetEditUnRegCoachService();

		((MainApplication) this.getApplication()).setOwnerPerson(null);
		super.onDestroy();
	}

	/**
	 * Detaching the helper makes in-flight callbacks skip all UI work while paused. The open
	 * dialog is dismissed so it does not outlive the pause.
	 */
	@Override
	public void onPause() {
		Logger.logBusy("CoachDetailActivity", "onPause()");
		getCoachUpdateHelper().setActivity(null);
		if (coachDialog != null) {
			coachDialog.dismiss();
		}
		super.onPause();
	}

	/**
	 * Saves exactly the keys that onCreate reads back. The team is written only when both the
	 * wrapper and its mTeam exist. Picture, removal and child flags are not among the saved
	 * values.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Logger.logMessage("CoachDetailActivity", "onSaveInstanceState ");
		bundle.putString("CoachDetailActivity#CURRENCY_SYMBOL", currencySymbol);
		bundle.putString("CoachDetailActivity#PAYMENT_RECIPIENT", paymentRecipient);
		bundle.putString("CoachDetailActivity#TEAM_NAME", teamName);
		bundle.putString("CoachDetailActivity#TEAM_CODE", teamCode);
		bundle.putString("CoachDetailActivity#TEAM_CATEGORY", teamCategory);
		bundle.putBoolean("CoachDetailActivity#IS_ADMIN", isAdmin);
		bundle.putBoolean("CoachDetailActivity#IS_MEMBER_ONLY_TEAM", memberOnlyTeam);
		if (null != teamWrapper && null != teamWrapper.mTeam) {
			final String teamInfoJson = new Gson().toJson(teamWrapper.mTeam, Team.class);
			bundle.putString("CoachDetailActivity#TEAM_INFO_JSON", teamInfoJson);
		}

		super.onSaveInstanceState(bundle);
	}

	/**
	 * Reattaches the helper detached in onPause, then applies any picture crop and deferred
	 * renders from results that arrived while away.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.logBusy("CoachDetailActivity", "onResume()");
		getCoachUpdateHelper().setActivity(this);

		// The cropped picture is applied here rather than in onActivityResult, which only sets
		// imageCropped. It is read back from the coach temp file that the cropper was given. The
		// previous pending bitmap is recycled only after a successful decode, which also clears
		// removeImage so the new picture is uploaded instead of a removal.
		if (imageCropped) {
			imageCropped = false;
			Bitmap decodedBitmap = FileSystemHelper.decodeFile(createCoachImageFile(), self);
			if (decodedBitmap != null) {
				recycleBitmap(pendingBitmap);
				pendingBitmap = decodedBitmap;
				final CircleBitmapDisplayer.CircleDrawable drawable = new CircleBitmapDisplayer.CircleDrawable(pendingBitmap, Color.LTGRAY, 1f);
				if (person.isRegistered()) {
					coachAvatarView.setImageDrawable(drawable);
					findViewById(R.id.TextView_member_name_initials).setVisibility(View.GONE);
				} else {
					unregAvatarView.setImageDrawable(drawable);
					findViewById(R.id.TextView_member_name_initials1).setVisibility(View.GONE);
				}
				hasCoachImageFile = true;
				removeImage = false;
			}
		}

		// Dues and child views are rendered again here rather than in onActivityResult, using the
		// flags set there.
		if (needsDuesRefresh) {
			needsDuesRefresh = false;
			renderDuesInfo();
		}
		if (needsChildRefresh) {
			needsChildRefresh = false;
			renderChildInfo();
		}
	}

	/**
	 * Results arrive before onResume, so the helper is reattached here first. Each request code
	 * needs RESULT_OK; any other result falls through to the super call only.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.logMessage("CoachDetailActivity", "onActivityResult()");
		self = CoachDetailActivity.this;
		getCoachUpdateHelper().setActivity(self);

		if (self == null) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		// The camera wrote to the temp file given as EXTRA_OUTPUT. The file is scanned, then sent
		// to CropImage by path with scaling and a 1:1 aspect. The crop result comes back as
		// PICTURE_CROP.
		if (requestCode == TAKE_PHOTO_FROM_CAMERA && resultCode == Activity.RESULT_OK) {
			Logger.logMessage("CoachDetailActivity", "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
			coachImageFromCamera = true;
			File coachImageFile = createCoachImageFile();
			if (coachImageFile != null) {
				String filePath = coachImageFile.getPath();
				if (filePath != null) {
					MediaUtils.scanMediaFile(coachImageFile, self);
					final Intent cropImageIntent = new Intent(self, CropImage.class);
					cropImageIntent.putExtra("image-path", filePath);
					cropImageIntent.putExtra("scale", true);
					cropImageIntent.putExtra("aspectX", 1);
					cropImageIntent.putExtra("aspectY", 1);
					startActivityForResult(cropImageIntent, PICTURE_CROP);
				}
			}
		} else if (requestCode == GET_PHOTO_FROM_GALLERY && resultCode == Activity.RESULT_OK) {
			Logger.logMessage("CoachDetailActivity", "onActivityResult(): GET_PHOTO_FROM_GALLERY");
			coachImageFromCamera = false;
			// The picked content is copied into the same coach temp file before cropping, so later
			// steps read one file whatever the source was. Exceptions are only logged, and then no
			// crop starts.
			final Uri imageUri = intent.getData();
			if (imageUri != null) {
				try {
					File coachImageFile = createCoachImageFile();
					if (coachImageFile != null) {
						String filePath = coachImageFile.getPath();
						if (filePath != null) {
							InputStream in = self.getContentResolver().openInputStream(imageUri);
							FileSystemHelper.copyStreamToFile(in, filePath);
							MediaUtils.scanMediaFile(coachImageFile, self);
							final Intent cropImageIntent = new Intent(self, CropImage.class);
							cropImageIntent.putExtra("image-path", filePath);
							cropImageIntent.putExtra("scale", true);
							cropImageIntent.putExtra("aspectX", 1);
							cropImageIntent.putExtra("aspectY", 1);
							startActivityForResult(cropImageIntent, PICTURE_CROP);
						}
					}
				} catch (FileNotFoundException fNFE) {
					Log.e("CoachDetailActivity", "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + fNFE.getMessage());
				} catch (Exception e) {
					Log.e("CoachDetailActivity", "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
				}
			}
		} else if (requestCode == PICTURE_CROP && resultCode == RESULT_OK) {
			Logger.logMessage("CoachDetailActivity", "onActivityResult(): PICTURE_CROP");
			imageCropped = true;
		} else if (requestCode == REQUEST_CODE_ITEM_PURCHASED_BY_MEMBER && resultCode == RESULT_OK) {
			Logger.logMessage("CoachDetailActivity", "onActivityResult(): REQUEST_CODE_ITEM_PURCHASED_BY_MEMBER");
			finish();
		} else if (requestCode == REQ_CODE_LINK_PLAYER_FOR_COACH && resultCode == RESULT_OK && intent != null && intent.getExtras() != null) {
			needsChildRefresh = true;
			final Bundle extras = intent.getExtras();
			childFirstName = extras.getString("CommonConstants#KEY_PLAYER_F_NAME");
			childLastName = extras.getString("CommonConstants#KEY_PLAYER_L_NAME");
			childId = extras.getString("CommonConstants#KEY_PLAYER_ID");
			childImageName = extras.getString("CommonConstants#AVTAR_FILE_NAME");
			childImageFromCamera = extras.getBoolean("CommonConstants#IS_PLAYER_IMAGE_FROM_CAMERA");
			childNoImage = extras.getBoolean("CommonConstants#KEY_PLAYER_NO_IMAGE");
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The menu is built only when a person is loaded. The item uses a custom action view labelled
	 * Save. Its clicks are forwarded with performIdentifierAction, so they reach
	 * onOptionsItemSelected like a normal item press and run saveCoachInfo.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.clear();
		if (person != null) {
			getMenuInflater().inflate(R.menu.done_menu_item, menu);
			final View menuItem = MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));
			if (menuItem != null) {
				final TextView txtView = (TextView) menuItem.findViewById(R.id.TextView_menu_title);
				txtView.setText(R.string.save);
				menuItem.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						menu.performIdentifierAction(R.id.menu_done, 0);
					}
				});
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The first press of search and a long press of menu are consumed. Back from a registered
	 * member returns RESULT_OK with the self-admin and admin extras; an unregistered member just
	 * finishes. The event still goes on to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.logBusy("CoachDetailActivity", "onKeyDown()");
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (person.isRegistered()) {
				final Intent data = new Intent();
				data.putExtra("TeamDetailFragment#IS_SELF_ADMIN_REMOVED", selfAdminRemoved);
				data.putExtra("TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED", person.admin);
				setResult(Activity.RESULT_OK, data);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Up behaves like back. Save runs saveCoachInfo, the same as Button_save_coach.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logMessage("CoachDetailActivity", "onOptionsItemSelected()");
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			if (person.isRegistered()) {
				final Intent data = new Intent();
				data.putExtra("TeamDetailFragment#IS_SELF_ADMIN_REMOVED", selfAdminRemoved);
				data.putExtra("TeamDetailFragment#IS_ADMIN_PRIVILEGE_UPDATED", person.admin);
				setResult(Activity.RESULT_OK, data);
			}
			finish();
		} else if (itemId == R.id.menu_done) {
			saveCoachInfo();
		}
		return super.onOptionsItemSelected(item);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void renderDuesInfo() {
		// Rounds person.dueAmount in place to two decimals (HALF_UP) through BigDecimal, then adds
		// the amount to the label only when it is positive. Example: 7.125 becomes 7.13 and is
		// shown as currencySymbol plus formatMoney(7.13); 0.004 rounds to 0.0 and negatives stay
		// label-only. The registered layout puts the amount on a new line, the unregistered one
		// after two spaces. A tap on either view runs handleDuesClick.
		Logger.logBusy("CoachDetailActivity", "renderDueAmountInformation()");
		if (person.isRegistered()) {
			findViewById(R.id.TextView_dues_and_payments).setVisibility(View.VISIBLE);
			BigDecimal bd = new BigDecimal(person.dueAmount);
			bd = bd.setScale(2, RoundingMode.HALF_UP);
			person.dueAmount = bd.doubleValue();
			if (person.dueAmount > 0) {
				((TextView) findViewById(R.id.TextView_dues_and_payments)).setText(getResources().getString(R.string.dues_and_payments) + "\n" + currencySymbol
						+ UiUtils.formatMoney(person.dueAmount));
			} else {
				((TextView) findViewById(R.id.TextView_dues_and_payments)).setText(getResources().getString(R.string.dues_and_payments));
			}
			findViewById(R.id.TextView_dues_and_payments).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleDuesClick(person);
				}
			});
		} else {
			findViewById(R.id.TextView_unreg_admin_dues_payment).setVisibility(View.VISIBLE);
			BigDecimal bd = new BigDecimal(person.dueAmount);
			bd = bd.setScale(2, RoundingMode.HALF_UP);
			person.dueAmount = bd.doubleValue();
			if (person.dueAmount > 0) {
				((TextView) findViewById(R.id.TextView_unreg_admin_dues_payment)).setText(getResources().getString(R.string.dues_and_payments) + "  " + currencySymbol
						+ UiUtils.formatMoney(person.dueAmount));
			} else {
				((TextView) findViewById(R.id.TextView_unreg_admin_dues_payment)).setText(getResources().getString(R.string.dues_and_payments));
			}
			findViewById(R.id.TextView_unreg_admin_dues_payment).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handleDuesClick(person);
				}
			});
		}
	}

	/**
	 * Opens the member's purchased items. The two manage flags come from testing the app's
	 * privilege value against two fixed flags. Card handling, pay-now and self-card are true only
	 * when the member is the user. IS_PARENT is true when playerIds is non-empty. A RESULT_OK
	 * there finishes this screen as well.
	 */
	private void openPurchasedItems() {
		Logger.logBusy("CoachDetailActivity", "showDuesAndPaymentsForMember");
		final Intent intent = new Intent(self, ViewPurchasedItemActivity.class);
		intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
		intent.putExtra("ViewPurchasedItemActivity#TEAM_NAME", teamName);
		intent.putExtra("ViewPurchasedItemActivity#TEAM_CODE", teamCode);
		intent.putExtra("ViewPurchasedItemActivity#STRING_EXTRA_MEMBER_ID", person.memberId);
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16777216));
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 67108864));
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", person.isMemberIsYou() ? true : false);
		intent.putExtra("ViewPurchasedItemActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", person.isMemberIsYou() ? true : false);
		intent.putExtra("ViewPurchasedItemActivity#IS_PARENT", person.playerIds != null && !person.playerIds.isEmpty());
		intent.putExtra("ViewPurchasedItemActivity#IS_GET_SELF_CARD", person.isMemberIsYou() ? true : false);
		startActivityForResult(intent, REQUEST_CODE_ITEM_PURCHASED_BY_MEMBER);
	}

	/**
	 * Builds the picture menu from the current state. For a member with no stored image, "remove"
	 * is offered only when neither initials view is showing, meaning a new picture has replaced
	 * the initials. After a removal, only the picking sources remain. Otherwise "view" and
	 * "remove" are both offered. "Camera" is listed only when UiUtils.hasCamera is true.
	 */
	private void showImageOptions() {
		if (coachDialog != null) {
			coachDialog.dismiss();
			coachDialog = null;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(CoachDetailActivity.this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.add_picture_via);

		final String[] items;
		final Resources resources = getResources();
		if (person.noImage) {
			if (!findViewById(R.id.TextView_member_name_initials).isShown() && !findViewById(R.id.TextView_member_name_initials1).isShown()) {
				if (!UiUtils.hasCamera(CoachDetailActivity.this)) {
					items = new String[] { resources.getString(R.string.gallery), resources.getString(R.string.remove_image) };
				} else {
					items = new String[] { resources.getString(R.string.camera), resources.getString(R.string.gallery), resources.getString(R.string.remove_image) };
				}
			} else {
				if (!UiUtils.hasCamera(CoachDetailActivity.this)) {
					items = new String[] { resources.getString(R.string.gallery) };
				} else {
					items = new String[] { resources.getString(R.string.camera), resources.getString(R.string.gallery) };
				}
			}

		} else if (removeImage) {
			if (!UiUtils.hasCamera(CoachDetailActivity.this)) {
				items = new String[] { resources.getString(R.string.gallery) };
			} else {
				items = new String[] { resources.getString(R.string.camera), resources.getString(R.string.gallery) };
			}
		} else {
			if (!UiUtils.hasCamera(CoachDetailActivity.this)) {
				items = new String[] { resources.getString(R.string.gallery), resources.getString(R.string.view_image), resources.getString(R.string.remove_image) };
			} else {
				items = new String[] { resources.getString(R.string.camera), resources.getString(R.string.gallery), resources.getString(R.string.view_image),
						resources.getString(R.string.remove_image) };
			}
		}

		// With no camera and gallery as the only entry, the dialog is skipped and the gallery
		// opens at once.
		if (!UiUtils.hasCamera(CoachDetailActivity.this) && items.length == 1 && items[0].equals(resources.getString(R.string.gallery))) {
			pickImageFromGallery();
			return;
		}

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				// Entries are matched by label, not by index, because the list length and order
				// vary with the state above.
				if (items[item].equals(getResources().getString(R.string.camera))) {
					requestCameraImage();
				} else if (items[item].equals(getResources().getString(R.string.gallery))) {
					pickImageFromGallery();
				} else if (items[item].equals(getResources().getString(R.string.remove_image))) {
					final Bundle data = new Bundle(2);
					data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					data.putString(DIALOG_MESSAGE, getResources().getString(R.string.delete_image));
					self.showCustomDialog(DIALOG_REMOVE_IMAGE, data);

				} else if (items[item].equals(getResources().getString(R.string.view_image))) {
					// A local cropped picture is shown from the temp file path; otherwise
					// person.bigImage is passed. If the temp file cannot be obtained, the extra is
					// null.
					final Intent intent = new Intent(CoachDetailActivity.this, ImageActivity.class);
					String valueToSend = null;
					if (hasCoachImageFile) {
						File coachImageFile = createCoachImageFile();
						if (coachImageFile != null) {
							valueToSend = coachImageFile.getAbsolutePath();
						}
					} else {
						valueToSend = person.bigImage;
					}
					intent.putExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL", valueToSend);
					startActivity(intent);
				}
			}
		});
		coachDialog = builder.create();
		coachDialog.setCanceledOnTouchOutside(true);
		coachDialog.show();
	}

	/**
	 * Decides where a dues tap leads. A subscription is due from the member's flag or, for a
	 * parent, from any child. A payment is due when the member's amount is non-zero or, for a
	 * parent, when the children's amount is non-zero. Both due gives a chooser dialog, only a
	 * subscription opens the listing, and anything else opens purchased items, including when
	 * nothing is due.
	 */
	private void handleDuesClick(final Person person) {
		boolean hasSubscriptionDue = person.subscriptionDue;

		boolean hasPaymentItemDue = false;
		if (person.isParent()) {
			double dueAmount;
			// The children's dues are only looked up when the member owes nothing himself
			if (person.dueAmount > 0 || (dueAmount = person.anyChildHasPaymentDues(CoachDetailActivity.this)) > 0 || dueAmount < 0 || person.dueAmount < 0) {
				// Negative amounts count as due too: an own amount of 0 and a children's amount of
				// -5.0 still set the flag.
				hasPaymentItemDue = true;
			}
			if (!hasSubscriptionDue) {
				hasSubscriptionDue = person.anyChildHasSubscriptionDues(CoachDetailActivity.this);
			}
		} else {
			if (person.dueAmount > 0 || person.dueAmount < 0) {
				hasPaymentItemDue = true;
			}
		}

		// Chooser with two fixed entries. The choice is matched by label, and the dialog replaces
		// coachDialog.
		if (hasSubscriptionDue && hasPaymentItemDue) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(CoachDetailActivity.this);
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
						return true;
					} else {
						return false;
					}
				}
			});
			builder.setTitle(R.string.both_subscription_and_payment_item_due);

			final Resources resources = self.getResources();
			final ArrayList<String> itemList = new ArrayList<String>(2);
			itemList.add(resources.getString(R.string.goto_subscription_due));
			itemList.add(resources.getString(R.string.goto_payment_item_due));

			final String options[] = itemList.toArray(new String[itemList.size()]);
			builder.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					if (options[item].equals(resources.getString(R.string.goto_subscription_due))) {
						openSubscriptionListing(person);
					} else if (options[item].equals(resources.getString(R.string.goto_payment_item_due))) {
						openPurchasedItems();
					}
				}
			});

			if (coachDialog != null) {
				coachDialog.dismiss();
			}
			coachDialog = builder.create();
			coachDialog.setCanceledOnTouchOutside(true);
			coachDialog.show();
		} else {
			if (hasSubscriptionDue) {
				openSubscriptionListing(person);
			} else {
				openPurchasedItems();
			}
		}
	}

	/**
	 * Opens the subscription listing only when the member is the user, one of the member's parents
	 * found in teamWrapper is the user, or the privilege value passes flag 16777216. Otherwise the
	 * tap does nothing. The parent loop stops at the first match and is skipped when parentIds is
	 * empty or teamWrapper is null.
	 */
	private void openSubscriptionListing(final Person person) {
		boolean hasAnyParent = false;
		if (null != person.parentIds && person.parentIds.size() > 0 && null != teamWrapper) {
			for (final String parentId : person.parentIds) {
				Person parent = teamWrapper.getParent(parentId);
				if (null != parent && parent.isMemberIsYou()) {
					hasAnyParent = true;
					break;
				}
			}
		}

		final int privilege = ((MainApplication) getApplication()).getItemCount();
		final boolean isCurrentUser = person.isMemberIsYou();
		final boolean hasAdminPrivilege = Person.hasPrivilege(privilege, 16777216);
		if (isCurrentUser || hasAnyParent || hasAdminPrivilege) {
			final Intent intent = new Intent(CoachDetailActivity.this, MemberSubscriptionListingActivity.class);

			intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_ID", person.memberId);
			intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_MEMBER_NAME", person.getFullNameWithYouIndicator(self.getResources().getString(R.string.you)));
			intent.putExtra("MemberSubscriptionListingActivity#TEAM_NAME", teamName);
			intent.putExtra("MemberSubscriptionListingActivity#TEAM_CODE", teamCode);
			intent.putExtra("MemberSubscriptionListingActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", teamId);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT", hasAdminPrivilege);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD", Person.hasPrivilege(privilege, 67108864));
			// Pay-now and card handling use isAnyParentIsYou, a separate check from the
			// teamWrapper loop above. The PayPal flag is true only when the application's
			// selectedIndex equals 2.
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_IS_PAYNOW_VISIBLE", isCurrentUser || person.isAnyParentIsYou(CoachDetailActivity.this) ? true : false);
			intent.putExtra("MemberSubscriptionListingActivity#BOOLEAN_EXTRA_ENABLE_CARD_HANDLING_FOR_MEMBER", isCurrentUser || person.isAnyParentIsYou(CoachDetailActivity.this) ? true : false);
			intent.putExtra("MemberSubscriptionListingActivity#IS_PARENT", person.playerIds != null && !person.playerIds.isEmpty());
			intent.putExtra("MemberSubscriptionListingActivity#IS_PAYMENT_GATEWAY_IS_PAYPAL", ((MainApplication) CoachDetailActivity.this.getApplication()).selectedIndex == 2 ? true : false);
			intent.putExtra("MemberSubscriptionListingActivity#IS_GET_SELF_CARD", isCurrentUser);

			startActivity(intent);
		}
	}

	/**
	 * Maps a role label back to the numeric type sent as CoachDetail.type, comparing labels
	 * ignoring case. Example: "Teacher" gives 1, "Student" 2, "Parent" 3, "Other" 4. An unmatched
	 * label gives 0, and save then leaves type unset.
	 */
	private int roleTypeFromName(String roleName) {
		if (roleName.equalsIgnoreCase(getString(R.string.coach)) || roleName.equalsIgnoreCase(getString(R.string.teacher)) || roleName.equalsIgnoreCase(getString(R.string.organizer))) {
			return 1;
		} else if (roleName.equalsIgnoreCase(getString(R.string.player)) || roleName.equalsIgnoreCase(getString(R.string.student)) || roleName.equalsIgnoreCase(getString(R.string.member))) {
			return 2;
		} else if (roleName.equalsIgnoreCase(getString(R.string.parent))) {
			return 3;
		} else if (roleName.equalsIgnoreCase(getString(R.string.other))) {
			return 4;
		} else {
			return 0;
		}
	}

	/**
	 * Asks for the storage permission first, then picks any image with ACTION_PICK. Denial does
	 * nothing. The result returns as GET_PHOTO_FROM_GALLERY.
	 */
	private void pickImageFromGallery() {
		checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionCallback() {
			public void onGranted() {
				final Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, GET_PHOTO_FROM_GALLERY);
			}

			public void onDenied() {
			}
		});
	}

	/**
	 * Lazily recreates the helper. A helper made here has no host until setActivity runs, so its
	 * requests return at once.
	 */
	private CoachUpdateHelper getCoachUpdateHelper() {
		if (coachUpdateHelper == null) {
			this.coachUpdateHelper = new CoachUpdateHelper();
		}
		return this.coachUpdateHelper;
	}

	/**
	 * Camera and storage permissions are checked in turn, and capture starts only when both are
	 * granted and the temp file is available. On Android N and later the output goes through the
	 * FileProvider authority, because file URIs cannot be handed to other apps there. Older
	 * versions pass Uri.fromFile.
	 */
	private void requestCameraImage() {
		checkPermissionAndRun(R.string.permission_for_camera, R.string.need_to_allow_access_to_camera, R.string.permission_toast_for_camera, Manifest.permission.CAMERA,
				new BaseActivity.PermissionCallback() {
			public void onGranted() {
				checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage,
						Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionCallback() {
					public void onGranted() {
						final Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File coachImageFile = createCoachImageFile();
						if (coachImageFile != null) {
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
										FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", coachImageFile));
							} else {
								pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(coachImageFile));
							}
							startActivityForResult(pictureIntent, TAKE_PHOTO_FROM_CAMERA);
						}
					}

					public void onDenied() {
					}
				});
			}

			public void onDenied() {
			}
		});
	}

	/**
	 * Collects the edited values and starts the update. The keyboard is hidden first. Registered
	 * members send only secondary phone, emergency number, role, notes, picture and role type.
	 * Unregistered members also send names, phone, email and the notification choice, after
	 * validation. A missing picture or child file stops the save with no further message here.
	 */
	private void saveCoachInfo() {
		Logger.logMessage("CoachDetailActivity", "updateCoachInfo()");
		UiUtils.hideKeyboardAndRestore(this, firstNameField);
		if (person == null) {
			return;
		}
		File childImageFile = null;
		if (person.isRegistered()) {
			final EditText secondaryPhone = (EditText) findViewById(R.id.EditText_coach_secondary_phone_number);
			final CoachDetail coachDetail = new CoachDetail();
			coachDetail.teamId = teamId;
			coachDetail.coachId = person.memberId;
			coachDetail.phone = secondaryPhone.getText().toString().trim();

			// A primary emergency number locks the field, so person.emergencyNumber is sent
			// instead of the field text.
			if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)) {
				coachDetail.emergencyNumber = person.emergencyNumber;
			} else {
				coachDetail.emergencyNumber = ((EditText) self.findViewById(R.id.EditText_coach_emergency_phone_number)).getText().toString();
			}

			coachDetail.role = ((EditText) self.findViewById(R.id.EditText_coach_role)).getText().toString();
			coachDetail.notes = ((EditText) self.findViewById(R.id.EditText_coach_notes)).getText().toString();
			File coachImageFile = null;
			// Removal takes precedence over a new picture, and the expression always yields "true"
			// in this branch.
			if (removeImage) {
				coachDetail.removeCoachImage = "" + (removeImage ? "true" : "false");
			} else if (hasCoachImageFile) {
				coachImageFile = self.createCoachImageFile();
				// If the cropped file no longer exists, the save stops here.
				if (coachImageFile == null || !coachImageFile.exists()) {
					return;
				}
			}
			// The role is sent only for admins or members whose privilege value passes flag 1. An
			// unknown label leaves type unset. For Parent (3), an existing childId is preferred;
			// otherwise the manual child's names are sent with its picture file if it has one. A
			// missing child picture file stops the save.
			if (isAdmin || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 1)) {

				String roleType = roleStatusView.getText().toString();
				int userType = roleTypeFromName(roleType);
				if (userType != 0) {
					coachDetail.type = "" + userType;
					if (userType == 3) {
						if (!TextUtils.isEmpty(childId)) {
							coachDetail.childId = childId;
						} else if (!TextUtils.isEmpty(childFirstName)) {
							coachDetail.childFirstName = childFirstName;
							coachDetail.childLastName = childLastName;
							if (!TextUtils.isEmpty(childImageName)) {
								childImageFile = self.getChildImageFile(childImageName);
								if (childImageFile == null || !childImageFile.exists()) {
									return;
								}
							}
						}
					}
				}

			}
			// The request runs asynchronously; the screen closes in onUpdateResponse on success.
			getCoachUpdateHelper().updateCoachDetails(coachDetail, coachImageFile, childImageFile);
		} else {
			final String firstName = firstNameField.getText().toString().trim();
			final String lastName = lastNameField.getText().toString().trim();
			final String email = emailField.getText().toString().trim();
			final String phone = phoneField.getText().toString().trim();

			// The checks run in this order and show one dialog for the first failure. Example: a
			// name with email "abc" gives the invalid-email alert, and an empty email gives the
			// enter-email dialog, so email is required.
			if (TextUtils.isEmpty(firstName)) {
				final Bundle data = new Bundle(2);
				data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				data.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_coach_first_name));
				showCustomDialog(DIALOG_COACH_FIRST_NAME_EMPTY, data);

			} else if (TextUtils.isEmpty(lastName)) {
				final Bundle data = new Bundle(2);
				data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				data.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_coach_last_name));
				showCustomDialog(DIALOG_COACH_LAST_NAME_EMPTY, data);

			} else if (!TextUtils.isEmpty(email) && !EmailUtils.isValidEmail(email, false)) {
				final Bundle data = new Bundle(2);
				data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				data.putString(DIALOG_MESSAGE, getResources().getString(R.string.invalid_email_id));
				showCustomDialog(DIALOG_ALERT, data);
			} else if (TextUtils.isEmpty(email)) {
				final Bundle data = new Bundle(2);
				data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				data.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_member_email));
				showCustomDialog(DIALOG_ENTER_MEMBER_EMAIL, data);
			} else {
				final CoachDetail coachDetail = new CoachDetail();
				coachDetail.teamId = teamId;
				coachDetail.coachId = person.memberId;
				coachDetail.firstName = firstName;
				coachDetail.lastName = lastName;
				coachDetail.phone = phone;

				if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)) {
					coachDetail.emergencyNumber = person.emergencyNumber;
				} else {
					coachDetail.emergencyNumber = unregEmergencyField.getText().toString().trim();
				}
				coachDetail.email = email;
				coachDetail.role = ((EditText) self.findViewById(R.id.EditText_coach_role1)).getText().toString();
				coachDetail.notes = ((EditText) self.findViewById(R.id.EditText_coach_notes1)).getText().toString();
				// Sent as the string "true" or "false".
				coachDetail.emailNotification = "" + ((CheckBox) findViewById(R.id.CheckBox_coach_email_notification)).isChecked();
				File coachImageFile = null;
				if (removeImage) {
					coachDetail.removeCoachImage = "" + (removeImage ? "true" : "false");
				} else if (hasCoachImageFile) {
					coachImageFile = self.createCoachImageFile();
					if (coachImageFile == null || !coachImageFile.exists()) {
						return;
					}
				}
				if (isAdmin || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 1)) {
					String roleType = unregRoleStatusView.getText().toString();
					int userType = roleTypeFromName(roleType);
					if (userType != 0) {
						coachDetail.type = "" + userType;
						if (userType == 3) {
							if (!TextUtils.isEmpty(childId)) {
								coachDetail.childId = childId;
							} else if (!TextUtils.isEmpty(childFirstName)) {
								coachDetail.childFirstName = childFirstName;
								coachDetail.childLastName = childLastName;
								if (!TextUtils.isEmpty(childImageName)) {
									childImageFile = self.getChildImageFile(childImageName);
									if (childImageFile == null || !childImageFile.exists()) {
										return;
									}
								}
							}
						}
					}
				}

				getCoachUpdateHelper().updateCoachDetails(coachDetail, coachImageFile, childImageFile);
			}
		}
	}

	/**
	 * Shows the registered or unregistered container, hides the other, and binds only that
	 * layout's views, which later code depends on. For both layouts it then renders dues and
	 * custom parameters, hides the keyboard on scroll touches, and wires the save button.
	 */
	private void bindViews() {
		Logger.logBusy("CoachDetailActivity", "bindViews()");
		firstNameField = (EditText) findViewById(R.id.EditText_coach_first_name);
		if (person.isRegistered()) {
			findViewById(R.id.RelativeLayout_reg_coach_info_container).setVisibility(View.VISIBLE);
			findViewById(R.id.RelativeLayout_unreg_coach_info_container).setVisibility(View.GONE);
			adminOnView = (ImageView) findViewById(R.id.ImageView_admin_on);
			adminOffView = (ImageView) findViewById(R.id.ImageView_admin_off);

			// The name carries the "you" indicator for the signed-in user. Tapping the email opens
			// a mail composer addressed to it.
			String fullNameText = person.getFullNameWithYouIndicator(getResources().getString(R.string.you));
			((TextView) findViewById(R.id.TextView_coach_name)).setText(fullNameText);
			final TextView emailTextView = (TextView) findViewById(R.id.TextView_primary_email);
			emailTextView.setText(person.primaryEmail);
			if (!TextUtils.isEmpty(person.primaryEmail)) {
				emailTextView.setVisibility(View.VISIBLE);
				emailTextView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EmailUtils.sendEmail(self, new String[] { person.primaryEmail }, null, null, getResources().getString(R.string.app_name), "");
					}
				});
			} else {
				emailTextView.setVisibility(View.GONE);
			}

			final TextView phoneField = (TextView) findViewById(R.id.TextView_primary_phone);
			phoneField.setText(person.phone);
			if (!TextUtils.isEmpty(person.phone)) {
				phoneField.setVisibility(View.VISIBLE);
				// A phone tap offers "call" always, and "send SMS" only when the privilege value
				// passes flag 8192. The SMS also needs the licence feature check at the moment of
				// the tap.
				phoneField.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(self);
						builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
									return true;
								} else {
									return false;
								}
							}
						});
						final Resources resources = self.getResources();
						final List<String> itemList = new ArrayList<String>();
						itemList.add(resources.getString(R.string.call_member));

						if (Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 8192)) {
							itemList.add(resources.getString(R.string.send_sms));
						}

						final String options[] = itemList.toArray(new String[itemList.size()]);
						builder.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();
								if (options[item].equalsIgnoreCase(resources.getString(R.string.send_sms))) {
									if (LicenceManager.checkFeatureAvailable(self, "teamSendSms", self.teamId)) {
										ShareUtil.sendSms(self, person.phone, "");
									}
								} else if (options[item].equalsIgnoreCase(resources.getString(R.string.call_member))) {
									if (!TextUtils.isEmpty(person.phone)) {
										CallHelper.requestCall(person.phone, self);
									}
								}
							}

						});
						if (coachDialog != null) {
							coachDialog.dismiss();
						}

						coachDialog = builder.create();
						coachDialog.setCanceledOnTouchOutside(true);
						coachDialog.show();
					}
				});
			} else {
				phoneField.setVisibility(View.GONE);
			}
			final EditText secondPhoneField = (EditText) findViewById(R.id.EditText_coach_secondary_phone_number);
			secondPhoneField.setText(person.secondaryPhone);
			if (!TextUtils.isEmpty(person.secondaryPhone)) {
				final ImageView imageView = (ImageView) findViewById(R.id.ImageView_call_phone_num);
				imageView.setVisibility(View.VISIBLE);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CallHelper.requestCall(person.secondaryPhone, CoachDetailActivity.this);
					}
				});
			} else {
				findViewById(R.id.ImageView_call_phone_num).setVisibility(View.GONE);
			}
			final EditText emergencyNumberField = (EditText) self.findViewById(R.id.EditText_coach_emergency_phone_number);
			// A primary emergency number is shown read-only. Otherwise the member's own number is
			// editable. The call icon appears when either number exists and prefers the primary
			// one.
			if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)) {
				emergencyNumberField.setText(person.primaryEmgncyNmbr);
				emergencyNumberField.setFocusable(false);
				emergencyNumberField.setEnabled(false);
				emergencyNumberField.setBackgroundResource(0);
			} else {
				emergencyNumberField.setText(person.emergencyNumber);
			}
			if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
				final ImageView emergencyImageView = (ImageView) findViewById(R.id.ImageView_call_emergency_num);
				emergencyImageView.setVisibility(View.VISIBLE);
				emergencyImageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)) {
							CallHelper.requestCall(person.primaryEmgncyNmbr, CoachDetailActivity.this);
						} else if (!TextUtils.isEmpty(person.emergencyNumber)) {
							CallHelper.requestCall(person.emergencyNumber, CoachDetailActivity.this);
						}
					}
				});
			} else {
				findViewById(R.id.ImageView_call_emergency_num).setVisibility(View.GONE);
			}
			((EditText) self.findViewById(R.id.EditText_coach_notes)).setText(person.notes);
			((EditText) self.findViewById(R.id.EditText_coach_role)).setText(person.role);
			coachAvatarView = (ImageView) findViewById(R.id.ImageView_coach_avtar_image);
			final TextView initialsField = (TextView) self.findViewById(R.id.TextView_member_name_initials);
			initialsField.setVisibility(View.GONE);
			// A member with no stored image gets a 64dp initials drawable coloured from the names.
			// Otherwise the thumbnail loads through ImageLoader, with ImageFailListener handling
			// failures.
			if (person.noImage) {
				initialsField.setVisibility(View.VISIBLE);
				initialsField.setText(person.getInitialNameLetters());
				final int sizePx = UiUtils.dpToPixels(64);
				final InitialsDrawable drawable = new InitialsDrawable(sizePx, sizePx, AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1f);
				coachAvatarView.setImageDrawable(drawable);
			} else {
				final ImageViewAware imageViewAware = new ImageViewAware(coachAvatarView, false);
				getImageLoader().displayImage(person.thumbnail, imageViewAware, getDisplayOptions(), new ImageFailListener(self, imageViewAware));
			}
			coachAvatarView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showImageOptions();
				}
			});
			adminOnOffContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_admin_onoff_container);
			// The admin toggle is shown only to admins, then hidden again unless the privilege
			// value passes flag 16384. The registered toggle sends person.id.
			if (isAdmin) {
				adminOnOffContainer.setVisibility(View.VISIBLE);
				if (person.admin) {
					adminOnView.setVisibility(View.VISIBLE);
					adminOffView.setVisibility(View.INVISIBLE);
				} else {
					adminOnView.setVisibility(View.INVISIBLE);
					adminOffView.setVisibility(View.VISIBLE);
				}

				adminOnOffContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Logger.logMessage("CoachDetailActivity", "admin no/off clicked.");
						UiUtils.hideKeyboardAndRestore(CoachDetailActivity.this, firstNameField);
						final Bundle data = new Bundle(2);
						data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						if (person.admin) {
							data.putString(DIALOG_MESSAGE, getResources().getString(R.string.msg_before_admin_off));
						} else {
							data.putString(DIALOG_MESSAGE, getResources().getString(R.string.msg_before_admin_on));
						}
						data.putString(COACH_ID, person.id);
						showCustomDialog(DIALOG_ADMIN_PRIVILEGE_ACTOVATE_DEACTIVATE, data);
					}
				});
			} else {
				adminOnOffContainer.setVisibility(View.GONE);
			}
			if (!Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 16384)) {
				adminOnOffContainer.setVisibility(View.GONE);
			}
			// The role label starts from the team category, not from person.role: Sport gives
			// coach, School gives teacher, anything else organizer. saveCoachInfo reads
			// roleStatusView only under this same condition, so it is bound whenever it is read.
			if (isAdmin || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 1)) {
				roleStatusView = (TextView) findViewById(R.id.TextView_role_status);
				((TextView) findViewById(R.id.TextView_change_role)).setVisibility(View.VISIBLE);
				roleStatusView.setVisibility(View.VISIBLE);
				if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
					roleStatusView.setText(R.string.coach);
				} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
					roleStatusView.setText(R.string.teacher);
				} else {
					roleStatusView.setText(R.string.organizer);
				}

				roleStatusView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UiUtils.hideKeyboardOnly(self, secondPhoneField);
						showCustomDialog(DIALOG_ROLE, null);
					}

				});
			}

		} else {
			// Unregistered members have editable names, email and phone. These fields are bound
			// only in this branch.
			findViewById(R.id.RelativeLayout_reg_coach_info_container).setVisibility(View.GONE);
			findViewById(R.id.RelativeLayout_unreg_coach_info_container).setVisibility(View.VISIBLE);
			lastNameField = (EditText) findViewById(R.id.EditText_coach_last_name);
			emailField = (EditText) findViewById(R.id.EditText_coach_email);
			phoneField = (EditText) findViewById(R.id.EditText_coach_phone);
			unregEmergencyField = (EditText) findViewById(R.id.EditText_coach_emergency_phone_number1);


			firstNameField.setText(person.firstName);
			lastNameField.setText(person.lastName);
			emailField.setText(person.secondaryEmail);
			phoneField.setText(person.secondaryPhone);
			if (!TextUtils.isEmpty(person.secondaryPhone)) {
				final ImageView imageView = (ImageView) findViewById(R.id.ImageView_call_phone_num1);
				imageView.setVisibility(View.VISIBLE);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CallHelper.requestCall(person.secondaryPhone, CoachDetailActivity.this);
					}
				});
			} else {
				findViewById(R.id.ImageView_call_phone_num1).setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)) {
				unregEmergencyField.setText(person.primaryEmgncyNmbr);
				unregEmergencyField.setFocusable(false);
				unregEmergencyField.setEnabled(false);
				unregEmergencyField.setBackgroundResource(0);
			} else {
				unregEmergencyField.setText(person.emergencyNumber);
			}
			if (!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber)) {
				final ImageView imageView = (ImageView) findViewById(R.id.ImageView_call_emergency_num1);
				imageView.setVisibility(View.VISIBLE);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!TextUtils.isEmpty(person.primaryEmgncyNmbr)) {
							CallHelper.requestCall(person.primaryEmgncyNmbr, CoachDetailActivity.this);
						} else if (!TextUtils.isEmpty(person.emergencyNumber)) {
							CallHelper.requestCall(person.emergencyNumber, CoachDetailActivity.this);
						}
					}
				});
			} else {
				findViewById(R.id.ImageView_call_emergency_num1).setVisibility(View.GONE);
			}
			((EditText) self.findViewById(R.id.EditText_coach_notes1)).setText(person.notes);
			((EditText) self.findViewById(R.id.EditText_coach_role1)).setText(person.role);
			((CheckBox) findViewById(R.id.CheckBox_coach_email_notification)).setChecked(person.emailNotification);

			// The unregistered toggle appears only for admins and only when the member has a
			// secondary email. It sends person.memberId. The unreg on/off icons are bound only
			// here, and the admin response touches them only for unregistered members.
			if (isAdmin) {
				final RelativeLayout layout = (RelativeLayout) findViewById(R.id.RelativeLayout_unreg_admin_onoff_container);
				if (EmailUtils.isEmpty(person.secondaryEmail)) {
					layout.setVisibility(View.GONE);
				} else {
					layout.setVisibility(View.VISIBLE);
					layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Logger.logMessage("CoachDetailActivity", "unreg admin no/off clicked.");
							final Bundle data = new Bundle(2);
							data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
							if (person.admin) {
								data.putString(DIALOG_MESSAGE, getResources().getString(R.string.msg_before_admin_off));
							} else {
								data.putString(DIALOG_MESSAGE, getResources().getString(R.string.msg_before_admin_on));
							}
							data.putString(COACH_ID, person.memberId);
							showCustomDialog(DIALOG_ADMIN_PRIVILEGE_ACTOVATE_DEACTIVATE, data);
						}
					});
					unregAdminOnView = (ImageView) findViewById(R.id.ImageView_unreg_admin_on);
					unregAdminOffView = (ImageView) findViewById(R.id.ImageView_unreg_admin_off);
					if (person.admin) {
						unregAdminOnView.setVisibility(View.VISIBLE);
						unregAdminOffView.setVisibility(View.INVISIBLE);
					} else {
						unregAdminOnView.setVisibility(View.INVISIBLE);
						unregAdminOffView.setVisibility(View.VISIBLE);
					}
				}

			}

			// Same role picker as the registered branch, using the unregistered views.
			if (isAdmin || Person.hasPrivilege(((MainApplication) getApplication()).getItemCount(), 1)) {
				unregRoleStatusView = (TextView) findViewById(R.id.TextView_unreg_role_status);
				findViewById(R.id.TextView_unreg_change_role).setVisibility(View.VISIBLE);
				unregRoleStatusView.setVisibility(View.VISIBLE);
				if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
					unregRoleStatusView.setText(R.string.coach);
				} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
					unregRoleStatusView.setText(R.string.teacher);
				} else {
					unregRoleStatusView.setText(R.string.organizer);
				}

				unregRoleStatusView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UiUtils.hideKeyboardOnly(self, phoneField);
						showCustomDialog(DIALOG_ROLE, null);
					}
				});
			}


			unregAvatarView = (ImageView) findViewById(R.id.ImageView_coach_profile_image);
			final TextView initialsField = (TextView) self.findViewById(R.id.TextView_member_name_initials1);
			initialsField.setVisibility(View.GONE);
			if (person.noImage) {
				initialsField.setVisibility(View.VISIBLE);
				initialsField.setText(person.getInitialNameLetters());
				final int sizePx = UiUtils.dpToPixels(64);
				final InitialsDrawable drawable = new InitialsDrawable(sizePx, sizePx, AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1f);
				unregAvatarView.setImageDrawable(drawable);
			} else {
				final ImageViewAware imageViewAware = new ImageViewAware(unregAvatarView, false);
				getImageLoader().displayImage(person.thumbnail, imageViewAware, getDisplayOptions(), new ImageFailListener(self, imageViewAware));
			}
			unregAvatarView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showImageOptions();
				}
			});

			// Invite and resend options apply only to unregistered members.
			setMemberInviteOptions(person);
		}
		renderDuesInfo();
		renderCustomParams();

		// The listener returns false so the scroll view still handles the touch after the keyboard
		// is hidden.
		findViewById(R.id.ScrollView_coach_details).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboardAndRestore(CoachDetailActivity.this, firstNameField);
				return false;
			}
		});
		UiUtils.hideKeyboardAndRestore(CoachDetailActivity.this, firstNameField);
		findViewById(R.id.Button_save_coach).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveCoachInfo();
			}
		});
	}

	/**
	 * Cached ImageLoader singleton, fetched on first use.
	 */
	private ImageLoader	imageLoader;

	private ImageLoader getImageLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		return imageLoader;
	}

	/**
	 * Builds new options on each call. Loading, failure and empty addresses all show the person
	 * icon. Images are cached in memory and on disk and drawn as circles with a light gray 1px
	 * border.
	 */
	private DisplayImageOptions getDisplayOptions() {
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_action_person).showImageOnFail(R.drawable.ic_action_person)
				.showImageForEmptyUri(R.drawable.ic_action_person).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0f)).build();
	}

	/**
	 * Title by category: Sport gives the coach title, School the teacher title, and anything else,
	 * including an empty category, the organizer title.
	 */
	private void initActionBar() {
		Logger.logMessage("CoachDetailActivity", "initActionbarItems()");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (!TextUtils.isEmpty(teamCategory)) {
			if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
				getSupportActionBar().setTitle(R.string.title_edit_coach);
			} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
				getSupportActionBar().setTitle(R.string.title_edit_teacher);
			} else {
				getSupportActionBar().setTitle(R.string.title_edit_organizer);
			}
		} else {
			getSupportActionBar().setTitle(R.string.title_edit_organizer);
		}
	}

	/**
	 * The condition groups as (bundle with title and message) or DIALOG_ROLE, so the role dialog
	 * works with a null bundle and every other id without both keys is only logged. Each dialog
	 * adds a key listener that consumes the first search press, gets buttons for its id, and then
	 * replaces coachDialog.
	 */
	private void showCustomDialog(int id, final Bundle bundle) {
		if (bundle != null && bundle.containsKey(DIALOG_TITLE) && bundle.containsKey(DIALOG_MESSAGE) || id == DIALOG_ROLE) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(CoachDetailActivity.this);
			if (id != DIALOG_ROLE) {
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
			}
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
						return true;
					} else {
						return false;
					}
				}
			});

			switch (id) {
			case DIALOG_ALERT:
			case DIALOG_ERROR_TITLE:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Buttons dismiss through coachDialog, which is this dialog as long as no
						// newer one has replaced it.
						coachDialog.dismiss();
					}
				});
				break;

			case DIALOG_REMOVE_IMAGE:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						coachDialog.dismiss();
						// Only the screen changes here. The removal is sent with the next save,
						// which sends removeCoachImage and no file.
						removeImage = true;
						final TextView coachInitialsView = (TextView) CoachDetailActivity.this.findViewById(R.id.TextView_member_name_initials);
						final TextView unregInitialsView = (TextView) CoachDetailActivity.this.findViewById(R.id.TextView_member_name_initials1);
						// A member with no stored image gets the initials drawable back. Otherwise
						// the add_image placeholder is shown and the initials stay hidden.
						if (person.noImage) {
							if (person.isRegistered()) {
								coachInitialsView.setVisibility(View.VISIBLE);
								final int sizePx = UiUtils.dpToPixels(64);
								final InitialsDrawable drawable = new InitialsDrawable(sizePx, sizePx,
										AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1f);
								coachAvatarView.setImageDrawable(drawable);
							} else {
								unregInitialsView.setVisibility(View.VISIBLE);
								final int sizePx = UiUtils.dpToPixels(64);
								final InitialsDrawable drawable = new InitialsDrawable(sizePx, sizePx,
										AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1f);
								unregAvatarView.setImageDrawable(drawable);
							}
						} else {
							if (person.isRegistered()) {
								coachInitialsView.setVisibility(View.GONE);
								coachAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
							} else {
								unregInitialsView.setVisibility(View.GONE);
								unregAvatarView.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
							}
						}
						recycleBitmap(pendingBitmap);
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						coachDialog.dismiss();
					}
				});
				break;

			case DIALOG_COACH_FIRST_NAME_EMPTY:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						coachDialog.dismiss();
						firstNameField.setText(null);
						firstNameField.requestFocus();
					}
				});
				break;

			case DIALOG_COACH_LAST_NAME_EMPTY:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						coachDialog.dismiss();
						lastNameField.setText(null);
						lastNameField.requestFocus();
					}
				});
				break;

			case DIALOG_ENTER_MEMBER_EMAIL:
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						coachDialog.dismiss();
						emailField.setText(null);
						emailField.requestFocus();
					}
				});
				break;

			// Three or four choices, depending on memberOnlyTeam. Example: a Sport team gives
			// Coach, Player, Parent, Other, and Parent is dropped when memberOnlyTeam is true. The
			// choice is written to the live role label, which save maps back with
			// roleTypeFromName.
			case DIALOG_ROLE:
				final Resources resources = self.getResources();
				String items[];
				if (memberOnlyTeam) {
					if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
						items = new String[] { resources.getString(R.string.coach), resources.getString(R.string.player), resources.getString(R.string.other) };
					} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
						items = new String[] { resources.getString(R.string.teacher), resources.getString(R.string.student), resources.getString(R.string.other) };
					} else {
						items = new String[] { resources.getString(R.string.organizer), resources.getString(R.string.member), resources.getString(R.string.other) };
					}
				} else {
					if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
						items = new String[] { resources.getString(R.string.coach), resources.getString(R.string.player), resources.getString(R.string.parent),
								resources.getString(R.string.other) };
					} else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
						items = new String[] { resources.getString(R.string.teacher), resources.getString(R.string.student), resources.getString(R.string.parent),
								resources.getString(R.string.other) };
					} else {
						items = new String[] { resources.getString(R.string.organizer), resources.getString(R.string.member), resources.getString(R.string.parent),
								resources.getString(R.string.other) };
					}
				}

				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						if (person.isRegistered()) {
							roleStatusView.setText(items[item]);
						} else {
							unregRoleStatusView.setText(items[item]);
						}

						// Parent with no child picked yet: an add button opens
						// UnLinkedPlayerListActivity, unless the member already has a child, in
						// which case nothing is added. With a child already picked, the child row
						// and edit button are shown and rendered.
						if (items[item].equals(resources.getString(R.string.parent))) {
							if (TextUtils.isEmpty(childFirstName)) {
								if (person.isRegistered() && !person.hasAnyChild()) {
									final Button addChild = (Button) self.findViewById(R.id.Button_add_child_info_reg);
									addChild.setVisibility(View.VISIBLE);
									addChild.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											final Intent intent = new Intent(self, UnLinkedPlayerListActivity.class);
											intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", self.teamId);
											intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", self.teamCode);
											intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");
											intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_ID", person.memberId);
											intent.putExtra("UnLinkedPlayerListActivity#GET_CHILD_INFO", true);
											if (person.playerIds != null && !person.playerIds.isEmpty()) {
												intent.putExtra("UnLinkedPlayerListActivity#PARENT_CHILD_IDS",
														TextUtils.join(",", person.playerIds.toArray(new String[person.playerIds.size()])));
											}
											self.startActivityForResult(intent, REQ_CODE_LINK_PLAYER_FOR_COACH);
										}
									});
									self.findViewById(R.id.child_layout_reg).setVisibility(View.GONE);
									self.findViewById(R.id.TextView_child_label_reg).setVisibility(View.GONE);
									self.findViewById(R.id.Button_edit_child_info_reg).setVisibility(View.GONE);
								} else if (!person.hasAnyChild()) {
									final Button addChild = (Button) self.findViewById(R.id.Button_add_child_info_unreg);
									addChild.setVisibility(View.VISIBLE);
									addChild.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											final Intent intent = new Intent(self, UnLinkedPlayerListActivity.class);
											intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", self.teamId);
											intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", self.teamCode);
											intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");
											intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_ID", person.memberId);
											intent.putExtra("UnLinkedPlayerListActivity#GET_CHILD_INFO", true);
											if (person.playerIds != null && !person.playerIds.isEmpty()) {
												intent.putExtra("UnLinkedPlayerListActivity#PARENT_CHILD_IDS",
														TextUtils.join(",", person.playerIds.toArray(new String[person.playerIds.size()])));
											}
											self.startActivityForResult(intent, REQ_CODE_LINK_PLAYER_FOR_COACH);
										}
									});
									self.findViewById(R.id.child_layout_unreg).setVisibility(View.GONE);
									self.findViewById(R.id.TextView_child_label_unreg).setVisibility(View.GONE);
									self.findViewById(R.id.Button_edit_child_info_unreg).setVisibility(View.GONE);
								}
							} else {
								if (person.isRegistered()) {
									self.findViewById(R.id.Button_add_child_info_reg).setVisibility(View.GONE);
									self.findViewById(R.id.child_layout_reg).setVisibility(View.VISIBLE);
									self.findViewById(R.id.TextView_child_label_reg).setVisibility(View.VISIBLE);
									self.findViewById(R.id.Button_edit_child_info_reg).setVisibility(View.VISIBLE);
									self.findViewById(R.id.Button_edit_child_info_reg).setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											self.findViewById(R.id.child_layout_reg).performClick();
										}
									});
								} else {
									self.findViewById(R.id.Button_add_child_info_unreg).setVisibility(View.GONE);
									self.findViewById(R.id.child_layout_unreg).setVisibility(View.VISIBLE);
									self.findViewById(R.id.TextView_child_label_unreg).setVisibility(View.VISIBLE);
									self.findViewById(R.id.Button_edit_child_info_unreg).setVisibility(View.VISIBLE);
									self.findViewById(R.id.Button_edit_child_info_unreg).setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											self.findViewById(R.id.child_layout_unreg).performClick();
										}
									});
								}
								self.renderChildInfo();
							}
						} else {
							if (person.isRegistered()) {
								self.findViewById(R.id.Button_add_child_info_reg).setVisibility(View.GONE);
								self.findViewById(R.id.child_layout_reg).setVisibility(View.GONE);
								self.findViewById(R.id.TextView_child_label_reg).setVisibility(View.GONE);
								self.findViewById(R.id.Button_edit_child_info_reg).setVisibility(View.GONE);
							} else {
								self.findViewById(R.id.Button_add_child_info_unreg).setVisibility(View.GONE);
								self.findViewById(R.id.child_layout_unreg).setVisibility(View.GONE);
								self.findViewById(R.id.TextView_child_label_unreg).setVisibility(View.GONE);
								self.findViewById(R.id.Button_edit_child_info_unreg).setVisibility(View.GONE);
							}
						}

						// Drives only the toast text after a successful save.
						if (items[item].equals(resources.getString(R.string.coach)) || items[item].equals(resources.getString(R.string.organizer))
								|| items[item].equals(resources.getString(R.string.teacher))) {
							self.roleChanged = false;
						} else {
							self.roleChanged = true;
						}
					}
				});
				break;

			// Yes passes the member id stored under COACH_ID to the helper; the id differs between
			// the registered and unregistered toggles.
			case DIALOG_ADMIN_PRIVILEGE_ACTOVATE_DEACTIVATE:
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						coachDialog.dismiss();
						getCoachUpdateHelper().addRemoveAdminPrivilege(bundle.getString(COACH_ID));
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						coachDialog.dismiss();
					}
				});
				break;
			}

			// The previous dialog is dismissed before the new one takes its place in coachDialog.
			if (coachDialog != null) {
				coachDialog.dismiss();
			}
			coachDialog = builder.create();
			coachDialog.setCanceledOnTouchOutside(true);
			coachDialog.show();
		} else {
			Logger.logMessage("CoachDetailActivity", "showCustomDialog(): bundle is null");
		}
	}

	/**
	 * Does nothing until a child first name exists. It shows the child row in the live layout;
	 * tapping the row or the edit button reopens the player picker. An empty childId means a
	 * manual child, whose picture is decoded from its temp file, falling back to initials.
	 * Otherwise childNoImage chooses initials or an ImageLoader load of childImageName.
	 */
	private void renderChildInfo() {
		Logger.logMessage("CoachDetailActivity", "renderChildInfo(): " + childFirstName);
		if (!TextUtils.isEmpty(childFirstName)) {
			final View childLayoutContainer;
			if (person.isRegistered()) {
				self.findViewById(R.id.Button_add_child_info_reg).setVisibility(View.GONE);
				self.findViewById(R.id.TextView_child_label_reg).setVisibility(View.VISIBLE);
				self.findViewById(R.id.Button_edit_child_info_reg).setVisibility(View.VISIBLE);
				self.findViewById(R.id.Button_edit_child_info_reg).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						self.findViewById(R.id.child_layout_reg).performClick();
					}
				});
				childLayoutContainer = self.findViewById(R.id.child_layout_reg);
			} else {
				self.findViewById(R.id.Button_add_child_info_unreg).setVisibility(View.GONE);
				self.findViewById(R.id.TextView_child_label_unreg).setVisibility(View.VISIBLE);
				self.findViewById(R.id.Button_edit_child_info_unreg).setVisibility(View.VISIBLE);
				self.findViewById(R.id.Button_edit_child_info_unreg).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						self.findViewById(R.id.child_layout_unreg).performClick();
					}
				});
				childLayoutContainer = self.findViewById(R.id.child_layout_unreg);
			}

			childLayoutContainer.setVisibility(View.VISIBLE);
			childLayoutContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Intent intent = new Intent(self, UnLinkedPlayerListActivity.class);
					intent.putExtra("UnLinkedPlayerListActivity#TEAM_ID", self.teamId);
					intent.putExtra("UnLinkedPlayerListActivity#TEAM_CODE", self.teamCode);
					intent.putExtra("UnLinkedPlayerListActivity#USER_TYPE", "2");
					intent.putExtra("UnLinkedPlayerListActivity#SELECTED_MEMBER_ID", person.memberId);
					intent.putExtra("UnLinkedPlayerListActivity#GET_CHILD_INFO", true);
					if (person.playerIds != null && !person.playerIds.isEmpty()) {
						intent.putExtra("UnLinkedPlayerListActivity#PARENT_CHILD_IDS", TextUtils.join(",", person.playerIds.toArray(new String[person.playerIds.size()])));
					}
					self.startActivityForResult(intent, REQ_CODE_LINK_PLAYER_FOR_COACH);
				}
			});

			((TextView) childLayoutContainer.findViewById(R.id.TextView_car_pool_member_name)).setText(childFirstName + " " + childLastName);

			final ImageView avatarImageView = (ImageView) childLayoutContainer.findViewById(R.id.image_view_person_image);
			if (TextUtils.isEmpty(childId)) {
				Logger.logMessage("CoachDetailActivity", "Manually added player");
				// The previous child bitmap is recycled before a new decode replaces it.
				recycleBitmap(childBitmap);
				File childImageFile = getChildImageFile(childImageName);
				if (childImageFile != null && childImageFile.exists()) {
					childBitmap = FileSystemHelper.decodeFile(childImageFile, self);
					if (childBitmap != null) {
						avatarImageView.setImageDrawable(new CircleBitmapDisplayer.CircleDrawable(childBitmap, Color.LTGRAY, 1f));
					} else {
						showInitialsAvatar(childLayoutContainer, avatarImageView);
					}
				} else {
					showInitialsAvatar(childLayoutContainer, avatarImageView);
				}
			} else {
				Logger.logMessage("CoachDetailActivity", "Reg added player");
				if (childNoImage) {
					showInitialsAvatar(childLayoutContainer, avatarImageView);
				} else {
					final ImageViewAware imageViewAware = new ImageViewAware(avatarImageView, false);
					getImageLoader().displayImage(childImageName, imageViewAware, getDisplayOptions(), new ImageFailListener(self, imageViewAware));
				}
			}
		}
	}

	/**
	 * Initials are the first letter of the trimmed full name plus the first letter of its second
	 * word. Example: "anna" and "lee" give "anna lee" and "AL"; "mary jo" with no last name gives
	 * "MJ"; no first name gives an empty string. The drawable is 48dp, coloured from the child's
	 * names.
	 */
	private void showInitialsAvatar(final View mainContainer, final ImageView avatarImageView) {
		final TextView initialsTextField = (TextView) mainContainer.findViewById(R.id.TextView_member_name_initials);
		String initials = "";
		String fullName = "";
		if (!TextUtils.isEmpty(childFirstName)) {
			if (!TextUtils.isEmpty(childLastName)) {
				fullName = childFirstName.trim() + " " + childLastName.trim();
			} else {
				fullName = childFirstName.trim();
			}
		}
		if (!TextUtils.isEmpty(fullName)) {
			initials = fullName.substring(0, 1).toUpperCase(Locale.getDefault());
			final String[] nameString = fullName.split(" ");
			if (nameString.length > 1 && !TextUtils.isEmpty(nameString[1])) {
				initials = initials + nameString[1].substring(0, 1).toUpperCase(Locale.getDefault());
			}
		}
		initialsTextField.setVisibility(View.VISIBLE);
		initialsTextField.setText(initials);
		final int sizePx = UiUtils.dpToPixels(48);
		final InitialsDrawable drawable = new InitialsDrawable(sizePx, sizePx, AvatarColors.getColorForNames(childFirstName, childLastName), Color.LTGRAY, 1f);
		avatarImageView.setImageDrawable(drawable);
	}

	/**
	 * Rebuilds the custom parameter rows from person.customParams in map iteration order.
	 * updateCoachDetails reads these rows back, so the row layout's key and value ids must stay
	 * as they are.
	 */
	private void renderCustomParams() {
		Logger.logMessage("CoachDetailActivity", "renderCustomParams()");
		final LinearLayout container = ((LinearLayout) findViewById(R.id.LinearLayout_custom_param_container));
		// Clearing first keeps repeated renders from stacking duplicate rows.
		container.removeAllViews();
		if (person != null && person.customParams != null && !person.customParams.isEmpty()) {
			(findViewById(R.id.TextView_custom_param_header)).setVisibility(View.VISIBLE);
			LayoutInflater inflater = LayoutInflater.from(self);
			for (Map.Entry<String, String> entry : person.customParams.entrySet()) {
				final View rowView = inflater.inflate(R.layout.row_for_custom_params, null);
				((TextView) rowView.findViewById(R.id.TextView_key)).setText(entry.getKey());
				((EditText) rowView.findViewById(R.id.EditText_value)).setText(entry.getValue());
				container.addView(rowView);
			}
		} else {
			(findViewById(R.id.TextView_custom_param_header)).setVisibility(View.GONE);
		}
	}

	/**
	 * Each step (camera output, gallery copy, crop, decode, upload, view) calls this again with
	 * the same name and extension to reach the one coach picture file. When no temp file can be
	 * made, it shows the no-SD-card error dialog and returns null, and callers then skip their
	 * step.
	 */
	private File createCoachImageFile() {
		File tempFile = FileSystemHelper.getTempFile(CoachDetailActivity.this, "childImage", "jpg");
		if (tempFile != null) {
			return tempFile;
		} else {
			final Bundle data = new Bundle(2);
			data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			data.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
			showCustomDialog(DIALOG_ERROR_TITLE, data);
			return null;
		}
	}

	/**
	 * Returns null for an empty name or a temp file that does not exist yet. The no-SD-card dialog
	 * is shown only when no temp file can be made at all.
	 */
	private File getChildImageFile(String childImageName) {
		Logger.logMessage("CoachDetailActivity", "getTempFileForChildImage()");
		if (TextUtils.isEmpty(childImageName)) {
			return null;
		}
		File tempFile = FileSystemHelper.getTempFile(CoachDetailActivity.this, childImageName, "jpg");
		if (tempFile != null) {
			if (!tempFile.exists()) {
				return null;
			}
			return tempFile;
		} else {
			final Bundle data = new Bundle(2);
			data.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			data.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
			showCustomDialog(DIALOG_ERROR_TITLE, data);
			return null;
		}
	}

	/**
	 * Skips null and already recycled bitmaps, so it can be called repeatedly on the same field.
	 */
	private void recycleBitmap(final Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * The invite row is hidden unless the privilege value passes flag 8192. The status checks then
	 * run in order: null or verified hides it, non-verified shows the automatic-invite text, and
	 * invite-sent shows the sent text. The two visible cases offer the resend action for this
	 * member's memberId.
	 */
	void setMemberInviteOptions(final Person person) {
		final int itemCount = ((MainApplication) getApplication()).getItemCount();
		if (!Person.hasPrivilege(itemCount, 8192)) {
			findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
			return;
		}
		if (person != null) {
			if (person.verificationStatus == null) {
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
			} else if (person.isVerifiedUser()) {
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
			} else if (person.isNonVerifiedUser()) {
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.TextView_re_invite_member)).setText(R.string.email_invitation_sent_automatically);
				findViewById(R.id.TextView_re_invite_action).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmResendInvite(person.memberId);
					}
				});
			} else if (person.isUserVerificationInviteEmailSent()) {
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.TextView_re_invite_member)).setText(R.string.email_invitation_sent);
				findViewById(R.id.TextView_re_invite_action).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmResendInvite(person.memberId);
					}
				});
			} else {
				findViewById(R.id.LinearLayout_member_invite_option_container).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Confirmation built and shown through the base class helpers. Send calls inviteMember with
	 * the id; cancel only dismisses.
	 */
	private void confirmResendInvite(final String memberId) {
		final AlertDialog.Builder builder = createAlertDialogBuilder();
		builder.setTitle(R.string.email_invitation).setMessage(R.string.send_email_invitation_again_confirmation).setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				inviteMember(memberId);
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		showAlertDialog(builder);
	}
}
