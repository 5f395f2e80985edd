/*
 * Runs a sign-in screen that offers e-mail and password login, e-mail sign-up, Facebook login and
 * Google sign-in, and sends every path through one inner requester that calls the server. Each
 * path collects a UserProfile or credentials, and the requester posts them through RequestManager
 * services and stores the token, session and profile in PreferenceStore. The requester then calls
 * finishLoginAndReturn, which sets an OK result and opens the e-mail verification screen, a
 * caller-named screen or just a toast before finishing. A shared requestInFlight flag allows one
 * request at a time. The requester's activity field is cleared in onPause and set again in
 * onResume and onActivityResult, and callbacks that arrive while it is null drop their result.
 * Every error or question goes through showCustomDialog, keyed by a dialog ID.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.brirorix.instateam.R;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.model.UserProfileResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.widget.InstaTeamWidget;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The caller can pass a payload to get back in the OK result, a screen class name and payload to
 * open after login, and a flag that opens the sign-up form at once. Any back or up press on the
 * button frame ends the screen with RESULT_CANCELED.
 */
public class LoginActivity extends BaseActivity {
	
	private static final String TAG = "LoginActivity";
	
	/**
	 * These intent extra keys are read in onCreate, either from the starting intent or from saved
	 * state under the same keys. The callback payload is returned in the result intent, and the
	 * new-screen payload is forwarded to the screen that opens after login.
	 */
	public static final String STRING_EXTRA_CALLBACK_PAYLOAD = TAG+"#STRING_EXTRA_CALLBACK_PAYLOAD";
	public static final String STRING_EXTRA_NEW_SCREEN_PAYLOAD = TAG+"#STRING_EXTRA_NEW_SCREEN_PAYLOAD";
	public static final String STRING_EXTRA_SIGN_UP_REQUESTED = TAG+"#STRING_EXTRA_SIGN_UP_REQUESTED";
	public static final String IS_NEW_SCREEN_LAUNCH_NEEDED = TAG+"#IS_NEW_SCREEN_LAUNCH_NEEDED";
	public static final String NEW_SCREEN_CLASS_NAME = TAG+"#NEW_SCREEN_CLASS_NAME";
	
	/**
	 * Bundle keys for showCustomDialog. It shows nothing unless both are present, even for the
	 * forgot-password dialog, which ignores their values.
	 */
	private final static String DIALOG_TITLE = TAG+"#DIALOG_TITLE";
	private final static String DIALOG_MESSAGE = TAG+"#DIALOG_MESSAGE";
	
	/**
	 * Dialog IDs only need to differ from each other for the switch in showCustomDialog. The ID
	 * chooses what the OK button does, for example which sign-up field it clears and focuses.
	 */
	private final static int DIALOG_ID_CANT_LOGIN = 1;
	private final static int DIALOG_ID_FORGOT_PASSWORD = 18;
	private final static int DIALOG_ID_ENTER_FNAME = 25;
	private final static int DIALOG_ID_ENTER_LNAME = 26;
	private final static int DIALOG_ID_ENTER_EMAIL = 15;
	private final static int DIALOG_ID_INVALID_EMAIL = 14;
	private final static int DIALOG_ID_ENTER_PASSWORD = 16;
	private final static int DIALOG_ID_ENTER_CONFIRM_PASSWORD = 17;
	private final static int DIALOG_ID_PASSWORD_MISMATCH = 13;
	private final static int DIALOG_ID_CONFIRM_PROFILE = 101;
	private final static int DIALOG_ID_EMAIL_PERMISSION_DENIED = 66;
	private final static int DIALOG_ID_NO_EMAIL = 67;
	
	/**
	 * Receives Facebook login results. onActivityResult forwards every result here so that the
	 * callback registered in initViews runs.
	 */
	private CallbackManager callbackManager;
	private EditText emailField;
	private EditText passwordField;
	private ImageView loadingImage;
	/**
	 * The dialog on screen. showCustomDialog dismisses the one held here before building a new
	 * one, each positive button dismisses through this field, and onPause dismisses it.
	 */
	private AlertDialog dialog;

	/**
	 * Checked by the Facebook callbacks and the success toast before they touch the screen. It is
	 * rebuilt in onCreate, onNewIntent and onActivityResult.
	 */
	private WeakReference<LoginActivity> activityRef;
	
	private GoogleSignInClient googleSignInClient;
	
	/**
	 * Counts calls to createUserAccount, which raises it before each request. A failure retries
	 * while it is below 2, so there is one automatic retry: the first call makes it 1, a failure
	 * retries and makes it 2, and a second failure sees 2 < 2 as false and shows the error. Only a
	 * saved profile resets it to 0.
	 */
	private byte retryCount = 0; // Attempts at creating the account on the server
	/**
	 * Lets the Facebook Graph callback handle a profile only once in the life of this activity.
	 * onDestroy sets it back to false.
	 */
	private boolean emailChecked = false;
	/**
	 * A screen opens after login only when this is true and newScreenClassName is non-empty.
	 */
	private boolean launchNewScreen = false;
	/**
	 * One flag shared by login, account creation and password recovery. Each of them returns at
	 * once while it is set, so a second tap during a request is dropped. Every early exit and
	 * every callback clears it again.
	 */
	private boolean requestInFlight = false;
	/**
	 * Set only by doLogin, from the server's valid field. A sign-up through createUserAccount
	 * leaves it false, so finishLoginAndReturn sends a new e-mail account with provider "app" to
	 * the verification screen.
	 */
	private boolean emailVerified = false;
	
	private String newScreenClassName;
	
	/**
	 * Comes from the intent or the saved state. Both are kept in onSaveInstanceState, so they
	 * survive a rebuilt activity.
	 */
	private Parcelable callbackPayload;
	private Parcelable newScreenPayload;
	
	private RelativeLayout emailLoginFrame;
	private LinearLayout buttonFrame;
	
	// Sign-up form
	private RelativeLayout signupFrame;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText signupEmailField;
	private EditText signupPasswordField;
	private EditText confirmPasswordField;
	
	/**
	 * submitSignUp sets it after all checks pass, and only the Yes button of the confirm dialog
	 * sends it.
	 */
	private UserProfile pendingProfile; // Profile entered on sign-up, sent to the server once the user confirms the email
	private AuthRequester authRequester;
	/**
	 * Static, and created again in each onCreate on the main thread. It posts the login success
	 * toast, and onDestroy removes its pending messages.
	 */
	private static Handler mainHandler;
	
	/**
	 * The Facebook login asks for the e-mail permission. A login that declines it, or that returns
	 * no valid address, is logged out again.
	 */
	private final List<String> readPermissions = Arrays.asList("email");

	/**
	 * Builds a support e-mail with the device info and the stored member address, and logs an
	 * analytics click. Three "contact us" views share this listener.
	 */
	private View.OnClickListener contactUsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Resources res = getResources();
			String[] to = new String[]{res.getString(R.string.android_support_email)};
			String[] cc = null;
			String[] bcc = null;
			String subject = res.getString(R.string.app_name);
			String body = ShareUtil.getDeviceInfo(LoginActivity.this) + "\n\n"
					+ res.getString(R.string.text_sent_from_android) + "\n\n"
					+ "Member email: " + PreferenceStore.getUserEmailId();
			EmailUtils.sendEmail(LoginActivity.this, to, cc, bcc, subject, body);

			AnalyticsEvents.logMoreTabItemClick(LoginActivity.this, "contact_us");
		}
	};
	
	/**
	 * A non-static inner class, so it reads and writes the activity's requestInFlight, retryCount
	 * and networkCalls directly. Its own activity field works as an on/off switch: while it is
	 * null every entry method returns early, and callbacks that arrive then drop their result.
	 * Each request follows the same order: guard, network check, progress, enqueue, and then in
	 * the callback reset the service, remove the call, clear the flag and handle the outcome.
	 */
	class AuthRequester {
		private Activity activity;
		
		/**
		 * Resets the retry count and finishes the login flow after the account was created.
		 */
		private void proceedAfterProfileSaved() {
			Logger.logLine(TAG, "actionAfterUserProfileSentToServer()");
			if(activity == null) return;

			// Gives a later account creation its full try and retry again.
			retryCount = 0;
			finishLoginAndReturn();
		}

		/**
		 * Returns false when detached or offline. When offline it also hides the progress, clears
		 * requestInFlight and shows a "no network" dialog, so callers only need to return.
		 */
		private boolean checkNetworkAvailable() {
			if(activity == null) return false;
			
			if(!NetworkUtils.isNetworkAvailable(activity)) {
				Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
				hideProgressIndicator();
				requestInFlight = false;
				
				final Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
				bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
				((LoginActivity)activity).showCustomDialog(DIALOG_ID_CANT_LOGIN, bundle);
				return false;
			} else {
				return true;
			}
		}

		/*
		 * Sends the profile to the server to create the account. Used for e-mail sign-up and for Facebook and Google sign-in.
		 */
		void createUserAccount(final UserProfile userProfile) {
			Logger.logMessage(TAG, "createUserAccount()");
			// This guard is why the retry paths below clear requestInFlight before calling again.
			// Without that, the second call would return at once and nothing would happen.
			if(requestInFlight) return;
			requestInFlight = true;

			if(activity == null) {
				requestInFlight = false;
				return;
			}
			
			if(!checkNetworkAvailable()) {
				requestInFlight = false;
				return;
			}

			showProgressIndicator();
			// Counted before the request is sent, so the check after a failure sees the number of
			// tries already made.
			retryCount++;
			
			// The create-account service is reset in both callbacks and in onDestroy, so each call
			// here asks RequestManager for it again.
			final RequestManager.AccountCreateApi accountCreateApi = RequestManager.getInstance().getCreateAccountService(activity);
			
			// Which fields are set depends on the provider. An e-mail sign-up has a password and
			// no profile token, while Facebook and Google profiles carry a token and id and no
			// password. The map is passed through UiUtils.removeNullValues before the call.
			HashMap<String, String> parameters = new HashMap<>();
			parameters.put("firstName", userProfile.firstName);
			parameters.put("lastName", userProfile.lastName);
			parameters.put("age", (userProfile.age));
			parameters.put("email", userProfile.email);
			parameters.put("provider", userProfile.provider);
			parameters.put("profileToken", userProfile.profileToken);
			parameters.put("profileId", userProfile.profileId);
			parameters.put("password", userProfile.password);
			parameters.put("profileThumbnailUrl", userProfile.profileThumbnailUrl);
			parameters.put("profileBigUrl", userProfile.profileBigUrl);
			parameters.put("ageRange_min", userProfile.ageRange_min);
			parameters.put("ageRange_max", userProfile.ageRange_max);
			parameters.put("profileImageUrl", userProfile.profileImageUrl);
			// String concatenation turns noImage into its text form, because the map only holds
			// strings.
			parameters.put("noImage", "" + userProfile.noImage);
			
			Call<UserProfileResponse> call = accountCreateApi.createAccount(
					UiUtils.removeNullValues(parameters));

			// Each callback removes the call from networkCalls again.
			networkCalls.add(call);
			call.enqueue(new Callback<UserProfileResponse>() {
				@Override
				public void onFailure(Call<UserProfileResponse> call, Throwable t) {
					RequestManager.getInstance().resetCreateAccountService();
					// When the screen was detached during the request, this cleans up the
					// progress, the flag and the call list. The next check then returns, so the
					// result is dropped and nothing is retried.
					if(activityRef != null && activity == null) { // Activity detached while the request was running
						hideProgressIndicator();
						requestInFlight = false;
						networkCalls.remove(call);
					}
					
					if(activity == null) return;
					
					networkCalls.remove(call);
					Logger.logMessage(TAG, "createUserAccount(): ERROR Case");
					requestInFlight = false;

					// Transport failure. With retryCount at 1 the profile is sent once more. At 2
					// the progress is hidden and the error dialog shows.
					if(retryCount < 2) {
						// Retry
						Logger.logMessage(TAG, "Retry account creation with server");
						createUserAccount(userProfile);
					} else {
						// Show error dialog
						hideProgressIndicator();
						RequestManager.getInstance().resetCreateAccountService();
						
						// A cancelled call ends without a dialog.
						if(!call.isCanceled()) {
							final Bundle bundle = new Bundle(2);
							bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.app_name));
							bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_error_account_not_created));
							showCustomDialog(DIALOG_ID_CANT_LOGIN, bundle);
						}
					}
				}

				@Override
				public void onResponse(Call<UserProfileResponse> call, Response<UserProfileResponse> response) {
					RequestManager.getInstance().resetCreateAccountService();
					if(activityRef != null && activity == null) { // Activity detached while the request was running
						hideProgressIndicator();
						requestInFlight = false;
						networkCalls.remove(call);
					}
					
					if(activity == null) return;
					
					networkCalls.remove(call);
					requestInFlight = false;
					Logger.logMessage(TAG, "createUserAccount(): Success Case");

					// HTTP success only means the body can be read. The body's own status then
					// decides between account created and a server error message.
					if(response!=null && response.isSuccessful()) {
						UserProfileResponse apiResponse = response.body();
						
						if(apiResponse!=null) {
							// Any other status in the body is treated as a refusal, and its error
							// message is shown when the server sent one.
							if(apiResponse.status == 200) {
								Logger.logMessage(TAG, "User account created on server");
								
								// Saving session & data if success
								PreferenceStore.setLoginToken(apiResponse.token);
								PreferenceStore.setUserSession(apiResponse.session);
								PreferenceStore.setUserInfoSentToServer(true);
								PreferenceStore.setUserMemberId(apiResponse.id);
								RequestManager.getInstance().resetCreateAccountService();
								PreferenceStore.setUserEmailVerified(apiResponse.valid);
								PreferenceStore.setShowEventsTab(apiResponse.managerOrPaidUser);

								// Update new info in profile
								userProfile.firstName = UiUtils.capitalizeWords(apiResponse.firstName);
								userProfile.lastName = UiUtils.capitalizeWords(apiResponse.lastName);
								userProfile.profileBigUrl = apiResponse.profileThumbnailUrl;
								
								userProfile.email = apiResponse.email;
								// An empty e-mail from the server leaves the stored address as it
								// was.
								if(!TextUtils.isEmpty(userProfile.email)) {
									PreferenceStore.setUserEmailId(userProfile.email); // Update locally saved e-mail
								}

								userProfile.noImage = apiResponse.noImage;
								userProfile.test = apiResponse.test;
								
								PreferenceStore.saveUserProfile(userProfile);
								
								// Both tokens must be non-empty and different. A first login, with
								// no previous token, clears nothing. A switch to another account
								// deletes the local conversations, resets the inbox etag and turns
								// the three ad settings back on.
								String prevLoginToken = PreferenceStore.getPrevLoginToken();
								String curLoginToken = PreferenceStore.getLoginToken();
								if((!TextUtils.isEmpty(prevLoginToken) && !TextUtils.isEmpty(curLoginToken)) && !prevLoginToken.equals(curLoginToken)) {
									// Remove last fetched conversations (if any) when user changing the account
									clearLocalConversations();
									PreferenceStore.setInboxMsgEtag(0);
									// Show ads again when changing accounts
									PreferenceStore.setBannerAdsDisplayOn(true);
									PreferenceStore.setFullScreenAdsDisplayOn(true);
									PreferenceStore.setSponsorListingsDisplayOn(true);
								}
								
								hideProgressIndicator();

								AnalyticsEvents.logAccountCreate(activity, userProfile.provider, userProfile.email);
								// Resets retryCount and finishes the screen through
								// finishLoginAndReturn.
								proceedAfterProfileSaved();
							} else {
								Logger.logMessage(TAG, "createUserAccount(): Success Case: error case");
								if(apiResponse.error!=null) {
									Logger.logMessage(TAG, "code = "+apiResponse.error.code);
									Logger.logMessage(TAG, "msg = "+apiResponse.error.msg);
									
									showMessageText(apiResponse.error.msg);
								}
								hideProgressIndicator();
							}
						}else{
							hideProgressIndicator();
						}
						
					} else {
						if(response!=null) {
							Logger.logLine(TAG, "createUserAccount() : retrofit error: " + response.message());
						} else {
							Logger.logLine(TAG, "createUserAccount() : retrofit error");
						}
						if(retryCount < 2) {
							// Retry
							Logger.logMessage(TAG, "Retry account creation with server");
							createUserAccount(userProfile);
						} else {
							hideProgressIndicator();
							RequestManager.getInstance().resetCreateAccountService();
							
							if(response!=null) {
								Logger.logMessage(TAG, "createUserAccount(): Un-success Case: "+response.message());
								// Reads the error body into the same CommonResponse shape that
								// successful bodies use, so error.msg can be shown as it stands.
								CommonResponse error = ResponseParser.parseCommonResponse(response.errorBody());
								if(error!=null && error.error != null) {
									Logger.logMessage(TAG, "code = "+error.error.code);
									Logger.logMessage(TAG, "msg = "+error.error.msg);
									
									showMessageText(error.error.msg);
								} else {
									showMessageRes(R.string.network_error_account_not_created);
								}
							} else {
								Logger.logMessage(TAG, "createUserAccount(): Un-success Case");
								showMessageRes(R.string.network_error_account_not_created);
							}
						}
					}
				}
			});
		}
		
		/**
		 * Logs in with e-mail and password.
		 */
		void doLogin(String loginName, String password) {
			Logger.logMessage(TAG, "doLogin()");
			// Uses the same one-request guard and network check as account creation. A failed
			// login is never retried.
			if(requestInFlight) return;
			requestInFlight = true;
			
			if(activity == null) {
				requestInFlight = false;
				return;
			}
			
			if(!checkNetworkAvailable()) {
				requestInFlight = false;
				return;
			}
			
			showProgressIndicator();
			
			RequestManager.AccountLoginService networkService = RequestManager.getInstance().getUserLoginService(activity);
			
			HashMap<String, String> parameters = new HashMap<>();
			parameters.put("email", loginName);
			parameters.put("password", password);
			// Marks the login as e-mail based. finishLoginAndReturn later checks this provider to
			// decide whether e-mail verification is needed.
			parameters.put("provider", "app");
			
			Call<UserProfileResponse> call = networkService.login(UiUtils.removeNullValues(parameters));
			networkCalls.add(call);
			call.enqueue(new Callback<UserProfileResponse>() {
				@Override
				public void onFailure(Call<UserProfileResponse> call, Throwable t) {
					RequestManager.getInstance().resetUserLoginService();
					if(activityRef != null && activity == null) { // Activity detached while the request was running
						hideProgressIndicator();
						requestInFlight = false;
					}
					
					if(activity == null) return;
					
					Logger.logMessage(TAG, "doLogin(): ERROR Case");
					hideProgressIndicator();
					requestInFlight = false;
					
					// A transport failure on a call that was not cancelled shows the "login
					// failed" dialog, and a cancelled call shows nothing.
					if(!call.isCanceled()) {
						final Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.network_error_login_failed));
						showCustomDialog(DIALOG_ID_CANT_LOGIN, bundle);
					}
				}

				@Override
				public void onResponse(Call<UserProfileResponse> call, Response<UserProfileResponse> response) {
					RequestManager.getInstance().resetUserLoginService();
					if(activityRef != null && activity == null) { // Activity detached while the request was running
						hideProgressIndicator();
						requestInFlight = false;
						networkCalls.remove(call);
					}
					
					if(activity == null) return;
					
					networkCalls.remove(call);
					Logger.logMessage(TAG, "doLogin(): Success Case");
					requestInFlight = false;
					
					if(response!=null && response.isSuccessful()) {
						UserProfileResponse apiResponse = response.body();
						
						if(apiResponse!=null) {
							// Login accepted. The address typed by the user, not one from the
							// server, becomes the stored e-mail.
							if(apiResponse.status == 200) {
								Logger.logMessage(TAG, "Login done");
								// Saving session & data if success
								PreferenceStore.setLoginToken(apiResponse.token);
								PreferenceStore.setUserSession(apiResponse.session);
								PreferenceStore.setUserEmailId(loginName);
								PreferenceStore.setUserMemberId(apiResponse.id);
								PreferenceStore.setUserEmailVerified(apiResponse.valid);
								PreferenceStore.setShowEventsTab(apiResponse.managerOrPaidUser);
								
								// The stored profile is reloaded and overwritten with the server's
								// data and provider "app", so a profile kept from an earlier
								// Facebook or Google login is replaced.
								UserProfile userProfile = PreferenceStore.getUserProfile();
								userProfile.email = loginName;
								userProfile.provider = "app";
								userProfile.profileToken = apiResponse.token;
								userProfile.firstName = apiResponse.firstName;
								userProfile.lastName =apiResponse.lastName;
								userProfile.profileThumbnailUrl = apiResponse.profileThumbnailUrl;
								userProfile.profileBigUrl = apiResponse.profileBigUrl;
								userProfile.noImage = apiResponse.noImage;
								userProfile.test = apiResponse.test;
								PreferenceStore.saveUserProfile(userProfile);

								hideProgressIndicator();
								// Read by finishLoginAndReturn. False sends the user to e-mail
								// verification.
								emailVerified = apiResponse.valid;
								
								String prevLoginToken = PreferenceStore.getPrevLoginToken();
								String curLoginToken = PreferenceStore.getLoginToken();
								// Same account-switch check as in account creation, but here only
								// the conversations and the inbox etag are reset, and the ad
								// settings are left alone.
								if((!TextUtils.isEmpty(prevLoginToken) && !TextUtils.isEmpty(curLoginToken)) && !prevLoginToken.equals(curLoginToken)) {
									// Remove last fetched conversations (if any) when user changing the account
									clearLocalConversations();
									PreferenceStore.setInboxMsgEtag(0);
								}
								
								finishLoginAndReturn();
							} else {
								Logger.logMessage(TAG, "doLogin(): Success Case: error case");
								if(apiResponse.error!=null) {
									Logger.logMessage(TAG, "code = "+apiResponse.error.code);
									Logger.logMessage(TAG, "msg = "+apiResponse.error.msg);
									
									showMessageText(apiResponse.error.msg);
								}
								hideProgressIndicator();
							}
						} else {
							hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();
						if(response!=null) {
							Logger.logMessage(TAG, "doLogin(): Un-success Case: "+response.message());
							CommonResponse error = ResponseParser.parseCommonResponse(response.errorBody());
							if(error!=null && error.error != null) {
								Logger.logMessage(TAG, "code = "+error.error.code);
								Logger.logMessage(TAG, "msg = "+error.error.msg);
								
								showMessageText(error.error.msg);
							} else {
								showMessageRes(R.string.network_error_login_failed);
							}
						} else {
							Logger.logMessage(TAG, "doLogin(): Un-success Case");
							showMessageRes(R.string.network_error_login_failed);
						}
					}
				}
				
			});
		}
		
		/**
		 * Asks the server to send a password recovery mail to the given address.
		 */
		public void recoverPassword(String emailId) {
			Logger.logMessage(TAG, "recoverPassword()");
			// Shares requestInFlight with the login and sign-up requests, so recovery is refused
			// while either of them is pending.
			if(requestInFlight) return;
			requestInFlight = true;

			if(activity == null) {
				requestInFlight = false;
				return;
			}

			if(!checkNetworkAvailable()) {
				requestInFlight = false;
				return;
			}
			
			showProgressIndicator();
			
			Call<CommonResponse> call = RequestManager.getInstance().getForgotPasswordService(activity).recoverPassword(emailId);
			networkCalls.add(call);
			call.enqueue(new Callback<CommonResponse>() {
				@Override
				public void onFailure(Call<CommonResponse> call, Throwable t) {
					RequestManager.getInstance().resetForgotPasswordService();
					if(activityRef != null && activity == null) { // Activity detached while the request was running
						hideProgressIndicator();
						requestInFlight = false;
						networkCalls.remove(call);
					}
					
					if(activity == null) return;
					
					networkCalls.remove(call);
					Logger.logMessage(TAG, "recoverPassword(): ERROR Case");
					requestInFlight = false;
					
					// The error dialog is skipped for a cancelled call, and the progress is hidden
					// in both cases.
					if(!call.isCanceled()) {
						final Bundle bundle = new Bundle(2);
						bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.app_name));
						bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_error_forgot_password));
						showCustomDialog(DIALOG_ID_CANT_LOGIN, bundle);
					}
					hideProgressIndicator();
				}

				@Override
				public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
					RequestManager.getInstance().resetForgotPasswordService();
					if(activityRef != null && activity == null) { // Activity detached while the request was running
						hideProgressIndicator();
						requestInFlight = false;
						networkCalls.remove(call);
					}
					
					if(activity == null) return;
					
					networkCalls.remove(call);
					requestInFlight = false;
					Logger.logMessage(TAG, "recoverPassword(): Success Case");
					
					if(response!=null && response.isSuccessful()) {
						CommonResponse item = response.body();
						if(item!=null) {
							// Success is shown with the plain OK dialog type, with a success title
							// in place of an error.
							if(item.status == 200) {
								Logger.logMessage(TAG, "Password recovery mail sent");
								hideProgressIndicator();
								
								final Bundle bundle = new Bundle(2);
								bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.dialog_successfully_title));
								bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.recovery_email_sent));
								showCustomDialog(DIALOG_ID_CANT_LOGIN, bundle);
							} else {
								Logger.logMessage(TAG, "recoverPassword(): Success Case: error case");
								if(item.error != null) {
									Logger.logMessage(TAG, "code = "+item.error.code);
									Logger.logMessage(TAG, "msg = "+item.error.msg);
									
									showMessageText(item.error.msg);
								}
								hideProgressIndicator();
							}
						} else {
							hideProgressIndicator();
						}
					} else {
						hideProgressIndicator();
						if(response!=null) {
							Logger.logMessage(TAG, "recoverPassword(): Un-success Case: "+response.message());
							CommonResponse error = ResponseParser.parseCommonResponse(response.errorBody());
							if(error!=null && error.error != null) {
								Logger.logMessage(TAG, "code = "+error.error.code);
								Logger.logMessage(TAG, "msg = "+error.error.msg);
								
								showMessageText(error.error.msg);
							} else {
								showMessageRes(R.string.network_error_forgot_password);
							}
						} else {
							Logger.logMessage(TAG, "recoverPassword(): Un-success Case");
							showMessageRes(R.string.network_error_forgot_password);
						}
					}
				}
				
			});
		}

		/**
		 * Set to this in onCreate, onResume and onActivityResult, and to null in onPause. That
		 * null is what makes the callbacks drop results that arrive while the screen is not in
		 * front.
		 */
		public void setActivity(Activity activity) {
			this.activity = activity;
		}
	}
	
	/**
	 * Called in onCreate and onDestroy, on Facebook cancel and error, when a dialog is cancelled,
	 * and when the profile has no e-mail. Each visit therefore starts with no Facebook session.
	 */
	private void logOutOfFacebook() {
		LoginManager.getInstance().logOut();
	}
	
	/**
	 * Checks the sign-up fields in this order: first name, last name, empty e-mail, invalid
	 * e-mail, password, confirmation, match. It stops at the first failure with a dialog whose OK
	 * clears or keeps that field and focuses it. No request is sent here; the profile waits in
	 * pendingProfile until the user confirms the address.
	 */
	private void submitSignUp() {
		Logger.logMessage(TAG, "createAccountViaEmail()");

		String firstName = firstNameField.getText().toString().trim();
		if(TextUtils.isEmpty(firstName)) {
			final Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_first_name));
			showCustomDialog(DIALOG_ID_ENTER_FNAME, bundle);
			return;
		}

		String lastName = lastNameField.getText().toString().trim();
		if(TextUtils.isEmpty(lastName)) {
			final Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_last_name));
			showCustomDialog(DIALOG_ID_ENTER_LNAME, bundle);
			return;
		}

		String email = signupEmailField.getText().toString().trim();
		if(TextUtils.isEmpty(email)) {
			final Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_email_id));
			showCustomDialog(DIALOG_ID_ENTER_EMAIL, bundle);
			return;
		} else
		if(!EmailUtils.isValidEmail(email, true)) {
			final Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.invalid_email_id));
			showCustomDialog(DIALOG_ID_INVALID_EMAIL, bundle);
			return;
		} else {

			String password = signupPasswordField.getText().toString().trim();
			if(TextUtils.isEmpty(password)) {
				final Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_password));
				showCustomDialog(DIALOG_ID_ENTER_PASSWORD, bundle);
				return;
			}

			String confirmPassword = confirmPasswordField.getText().toString().trim();
			if(TextUtils.isEmpty(confirmPassword)) {
				final Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_confirm_password));
				showCustomDialog(DIALOG_ID_ENTER_CONFIRM_PASSWORD, bundle);
				return;
			}

			// Both values were trimmed, so "abc " and "abc" count as equal, and the trimmed value
			// becomes the password that is sent.
			if(!password.equals(confirmPassword)) {
				final Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.password_not_equal));
				showCustomDialog(DIALOG_ID_PASSWORD_MISMATCH, bundle);
				return;
			}else {
				UiUtils.hideKeyboardAndRestore(this, signupPasswordField);

				// A new profile each time, so nothing from a stored Facebook or Google profile is
				// carried into an e-mail sign-up.
				pendingProfile = new UserProfile();
				pendingProfile.firstName = UiUtils.capitalizeWords(firstName);
				pendingProfile.lastName = UiUtils.capitalizeWords(lastName);
				pendingProfile.email = email;
				pendingProfile.password = password;
				pendingProfile.provider = "app";

				// Confirm with user
				final Bundle b = new Bundle(2);
				b.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				// The entered address is shown in the question so the user can catch a typo before
				// the account is made.
				b.putString(DIALOG_MESSAGE, getString(R.string.is_email_correct) + "\n'" + email + "'");
				showCustomDialog(DIALOG_ID_CONFIRM_PROFILE, b);
			}
		}
	}
	
	/**
	 * Handle the email and password.
	 */
	private void submitLogin() {
		// Both login errors use the plain OK dialog, which does not clear or focus the field,
		// unlike the sign-up checks.
		String loginName = emailField.getText().toString().trim();
		if(TextUtils.isEmpty(loginName)) {
			final Bundle bundle = new Bundle(2);
			bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
			bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_email_id));
			showCustomDialog(DIALOG_ID_CANT_LOGIN, bundle);
			return;
		} else {
			String password = passwordField.getText().toString().trim();
			if(TextUtils.isEmpty(password)) {
				final Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_password));
				showCustomDialog(DIALOG_ID_CANT_LOGIN, bundle);
				return;
			} else {
				UiUtils.hideKeyboardAndRestore(this, passwordField);

				// The requester's guards decide whether the request is really sent. A pending
				// request or a missing network stops it there.
				getAuthRequester().doLogin(loginName, password);
			}
		}
	}

	/**
	 * onCreate already creates the requester. This lazy path makes calls that come before onCreate
	 * still get an object, but one without an activity, whose methods return early.
	 */
	private AuthRequester getAuthRequester() {
		if (authRequester == null) {
			authRequester = new AuthRequester();
		}
		return authRequester;
	}

	// gAuth
	private void startGoogleSignIn() {
		showProgressIndicator();

		Intent signInIntent = googleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, 0);
	}
	
	/**
	 * getResult throws ApiException when sign-in failed or was cancelled. The catch then only
	 * hides the progress and logs the status code.
	 */
	private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
		Logger.logMessage(TAG, "handleSignInResult()");
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			// Signed in successfully
			if(account!=null) {
				String name = account.getDisplayName();
				String email = account.getEmail();
				
				Logger.logLine(TAG, "handleSignInResult(): name = "+name);
				Logger.logLine(TAG, "handleSignInResult(): email = "+email);
				
				UserProfile userProfile = PreferenceStore.getUserProfile();
				// The stored profile is reused when there is one, so fields Google does not supply
				// keep their stored values.
				if (userProfile == null) {
					userProfile = new UserProfile();
				}
	
	        	// With a given name, the first and last names come from Google's parts. Otherwise
	        	// the whole display name becomes the first name and lastName keeps its stored
	        	// value.
	        	if(!TextUtils.isEmpty(account.getGivenName())) {
	        		userProfile.firstName = UiUtils.capitalizeWords(account.getGivenName());
		        	userProfile.lastName = UiUtils.capitalizeWords(account.getFamilyName());
	        	} else {
	        		userProfile.firstName = UiUtils.capitalizeWords(name);
	        	}
				// The text "-1" is sent as the age for Google accounts.
				userProfile.age = "-1"; // Not available
	        	userProfile.email = email;
	        	userProfile.provider = "google";
	        	userProfile.profileToken = account.getIdToken();
	        	userProfile.profileId = account.getId();
	        	
	        	if(account.getPhotoUrl()!=null) {
					String picture_large = account.getPhotoUrl().toString();
					userProfile.profileThumbnailUrl = picture_large;
					
					// Cut everything after the ".jpg" extension
					int lastIndex = picture_large.lastIndexOf(".jpg");
					if(lastIndex != -1) {
						lastIndex += 4;
						picture_large = picture_large.substring(0, lastIndex);
						userProfile.profileBigUrl = picture_large+"?sz=200";
					} else {
						userProfile.profileBigUrl = null;
					}
					userProfile.profileImageUrl = picture_large;
	        	}

	        	// The profile is saved before the server call, so it stays in PreferenceStore even
	        	// if account creation fails.
	        	PreferenceStore.saveUserProfile(userProfile);

				getAuthRequester().createUserAccount(userProfile);
			} else {
				hideProgressIndicator();
			}
			
			// The Google client is signed out after every result that did not throw, whether or
			// not an account came back.
			googleSignInClient.signOut();
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			hideProgressIndicator();
			Logger.logMessage(TAG, "signInResult:failed code = " + e.getStatusCode());
		}
	}
	
	/**
	 * Hooking up on click listeners to the various ui components of this screen.
	 */
	private void initViews() {
		initActionBar();
		
		LoginButton fbLoginButton = (LoginButton)findViewById(R.id.fbLoginButton);
		// Makes the SDK ask for e-mail access. The callback below rejects a login where that
		// permission was declined.
		fbLoginButton.setReadPermissions(readPermissions);
		fbLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult loginResult) {
				Logger.logMessage(TAG, "onSuccess()");
				// Results that arrive after the screen started finishing are ignored.
				if(activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
					return;
				}
				
				hideProgressIndicator(); 

				// A login can succeed with the e-mail permission declined. That case ends here
				// with a dialog whose OK asks for the permission again.
				Set<String> deniedPermissions = AccessToken.getCurrentAccessToken().getDeclinedPermissions(); 
				if(deniedPermissions!=null && deniedPermissions.contains("email")) {
					Logger.logMessage(TAG, "onSuccess(): no email permission");
					final Bundle bundle = new Bundle(2);
					bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
					bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.email_permission_denied_again));
					showCustomDialog(DIALOG_ID_EMAIL_PERMISSION_DENIED, bundle);
					return;
				}
				
				// Fetches the fields listed in the parameters below with the new token. The
				// callback runs later, so it checks activityRef again.
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						Logger.logMessage(TAG, "newMeRequest#onCompleted()");
						if(activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
							return;
						}

						// A null body means the profile could not be read. The user sees a short
						// error and is logged out of Facebook.
						if(object == null) {
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
							logOutOfFacebook();
							return;
						}

						try {
							hideProgressIndicator();
							if (!emailChecked) {
								emailChecked = true;
								// JSONObject.getString throws when the field is missing. A profile
								// without "email" therefore goes to the catch below and is logged
								// out without the "no e-mail" dialog.
								String email = object.getString("email");

								if (!TextUtils.isEmpty(email) && EmailUtils.isValidEmail(email, true)){
									
								} else {
									// User's email missing from Facebook login. Can't allow him to login
									logOutOfFacebook();
									
									final Bundle bundle = new Bundle(2);
									bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
									bundle.putString(DIALOG_MESSAGE, getString(R.string.email_not_found));
									showCustomDialog(DIALOG_ID_NO_EMAIL, bundle);
									return;
								}
								
								String firstName = object.getString("first_name");
								String lastName = object.getString("last_name");
								String profileId = object.getString("id");
								
								// Send profile
								if (TextUtils.isEmpty(PreferenceStore.getLoginToken()) || ( !TextUtils.isEmpty(PreferenceStore.getLoginToken()) && !PreferenceStore.isUserEmailVerified())) {
									UserProfile userProfile = PreferenceStore.getUserProfile();                                                          
									userProfile.firstName = UiUtils.capitalizeWords(firstName);
									userProfile.lastName = UiUtils.capitalizeWords(lastName);
									userProfile.email = email;
									userProfile.provider = "facebook";
									userProfile.age = ""; // Not available
									userProfile.ageRange_max = ""; // Not available
									AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
									// The SDK's current token is sent as the profile token, or
									// null when there is none.
									userProfile.profileToken = currentAccessToken!=null ? currentAccessToken.getToken() : null;
									userProfile.profileId = profileId;
									// The three image URLs are built from the Facebook profile id
									// with different sizes.
									userProfile.profileBigUrl = "https://graph.facebook.com/" + profileId + "/picture?type=large";
									userProfile.profileThumbnailUrl = "https://graph.facebook.com/" + profileId + "/picture?type=small";
									userProfile.profileImageUrl = "https://graph.facebook.com/" + profileId + "/picture?type=large&height=600&width=600";
									PreferenceStore.saveUserProfile(userProfile);
									PreferenceStore.setUserAuthenticatedViaFacebook(true);
									getAuthRequester().createUserAccount(userProfile);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							logOutOfFacebook();
						}
					}
				});
				// Limits the Graph response to the four fields the callback reads.
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id, first_name, last_name, email");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				Logger.logMessage(TAG, "onCancel()");
				hideProgressIndicator();
				logOutOfFacebook();
			}

			@Override
			public void onError(FacebookException error) {
				Logger.logMessage(TAG, "onError() : " + error);
				hideProgressIndicator();
				logOutOfFacebook();
				// Without a network the user sees that message, whatever the error. A cancel
				// exception gets its own text, and any other error a generic one.
				if (!NetworkUtils.isNetworkAvailable(LoginActivity.this)) {
					ToastUtils.showToast(R.string.network_not_available_msg, LoginActivity.this, false);
				} else {
					if (error != null) {
						if (error instanceof FacebookOperationCanceledException) {
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.fb_login_request_cancelled), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(LoginActivity.this, getResources().getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		// Forwards the tap to the SDK LoginButton, so its registered permissions and callback
		// handle the login.
		Button customFbLoginButton = (Button)findViewById(R.id.customFacebookAuthButton);
		customFbLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.fbLoginButton).performClick();
			}
		});

		emailField = (EditText) findViewById(R.id.EditText_email);
		
		// Prefills the last e-mail used. The sign-up form and the recovery dialog do the same.
		String emailId = PreferenceStore.getUserEmailId();
		emailField.setText(emailId);
		

		CheckBox showPasswordCheckbox = (CheckBox)findViewById(R.id.CheckBox_show_password);
		// passwordField is assigned only below this line. The listener reads the field when the
		// box changes, after initViews has finished, so that order is enough.
		showPasswordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					// Plain TYPE_CLASS_TEXT shows the characters, and adding the password
					// variation hides them again. The cursor goes to the trimmed length: for "abc
					// " it lands at 3, before the trailing spaces.
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
					passwordField.setSelection(passwordField.getText().toString().trim().length());
				} else {
					passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordField.setSelection(passwordField.getText().toString().trim().length());
				}
			}
		});
		
		passwordField = (EditText) findViewById(R.id.EditText_password);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Only act on key-down events
				if(event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}

				// A null event, which is how IME actions usually arrive, submits for any action
				// ID. With a key event, only Enter or the listed IDs submit.
				if((actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_NULL)
						|| (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					submitLogin();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.Button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitLogin();
			}
		});
		
		findViewById(R.id.TextView_forgot_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Bundle bundle = new Bundle(2);
				bundle.putString(DIALOG_TITLE, getResources().getString(R.string.recover_password));
				bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.recover_password));
				showCustomDialog(DIALOG_ID_FORGOT_PASSWORD, bundle);
				// Hides the keyboard that the login e-mail field may have open, since the dialog
				// has its own e-mail input.
				UiUtils.hideKeyboardAndRestore(LoginActivity.this, emailField);
			}
		});

		// Opens the web screen with a title and URL passed under that screen's extra keys. The
		// second privacy view and the sign-up link lead to the same page.
		final TextView privacyPolicyView = (TextView)findViewById(R.id.TextView_privacy_policy);
		privacyPolicyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, CustomWebViewActivity.class);
				intent.putExtra("CustomWebviewFragment#title", getString(R.string.privacy_policy));
				intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.privacyPolicyUrl());
				startActivity(intent);
			}
		});
		
		findViewById(R.id.TextView_privacy_policy2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				privacyPolicyView.performClick();
			}
		});

		findViewById(R.id.TextView_have_faq_contact_us1).setOnClickListener(contactUsListener);
		findViewById(R.id.TextView_have_faq_contact_us2).setOnClickListener(contactUsListener);
		findViewById(R.id.TextView_have_faq_contact_us3).setOnClickListener(contactUsListener);
		
		// Only one of these three frames is shown at a time. Which one is shown drives back and up
		// handling in onKeyDown and onOptionsItemSelected.
		emailLoginFrame = (RelativeLayout)findViewById(R.id.RelativeLayout_email_login_frame);
		buttonFrame = (LinearLayout)findViewById(R.id.LinearLayout_all_button_frame);
		signupFrame = (RelativeLayout)findViewById(R.id.RelativeLayout_email_signup_frame);
		
		findViewById(R.id.Button_account_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slides the main buttons out and the e-mail login form in. Back or up slides them
				// the other way.
				UiUtils.animateViewSwap(LoginActivity.this, buttonFrame, R.anim.translate_slide_left_out, emailLoginFrame, R.anim.translate_slide_right_in);
			}
		});
		
		findViewById(R.id.Button_account_sign_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.animateViewSwap(LoginActivity.this, buttonFrame, R.anim.translate_slide_left_out, signupFrame, R.anim.translate_slide_right_in);
			}
		});
		
		firstNameField = (EditText)findViewById(R.id.EditText_signup_first_name);
		lastNameField = (EditText)findViewById(R.id.EditText_signup_last_name);
		signupEmailField = (EditText)findViewById(R.id.EditText_signup_email);
		String recentEmailUsed = PreferenceStore.getUserEmailId();
		signupEmailField.setText(recentEmailUsed);
		
		signupPasswordField = (EditText)findViewById(R.id.EditText_signup_password);
		confirmPasswordField = (EditText)findViewById(R.id.EditText_confirm_password);
		// Same key-down filter as the login password field, with GO in place of SEARCH. The last
		// field of the form submits the sign-up.
		confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only act on key-down events
				if(event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}

				if((actionId == EditorInfo.IME_ACTION_GO)
						|| (actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_NULL)
						|| (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					submitSignUp();
					return true;
				}
				return false;
			}
		});
		
		findViewById(R.id.Button_create_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSignUp();
			}
		});
		
		((TextView)findViewById(R.id.TextView_signup_privacy_policy)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, CustomWebViewActivity.class);
				intent.putExtra("CustomWebviewFragment#title", getString(R.string.privacy_policy));
				intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.privacyPolicyUrl());
				startActivity(intent);
			}
		});
		
		Button googlePlusButton = (Button)findViewById(R.id.Button_google_plus);
		// When UiUtils.isAmazonDevice() reports true, the Google button is removed. Otherwise it
		// starts Google sign-in.
		if (UiUtils.isAmazonDevice()) {
			googlePlusButton.setVisibility(View.GONE);
		} else {
			googlePlusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startGoogleSignIn();
				}
			});
		}

		UiUtils.hideKeyboardAndRestore(this, emailField);

		// Returning false lets the scroll view still handle the touch after the keyboard is
		// hidden.
		findViewById(R.id.ScrollView_login_screen).setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				UiUtils.hideKeyboard(LoginActivity.this, v);
				return false;
			}
		});

		// showProgressIndicator and hideProgressIndicator use this image, so neither may run
		// before initViews has reached this line.
		loadingImage = (ImageView) findViewById(R.id.ImageView_loading_wait);

		findViewById(R.id.TextView_instateam_tips1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, CustomWebViewActivity.class);
				intent.putExtra("CustomWebviewFragment#web_url", AppConfig.Urls.gettingStartedUrl());
				intent.putExtra("CustomWebviewFragment#title", getResources().getString(R.string.instateam_tips));
				startActivity(intent);

				AnalyticsEvents.logMoreTabItemClick(LoginActivity.this, "help");
			}
		});

		findViewById(R.id.TextView_instateam_tips2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The second and third tips views forward to the first, so all three open the same
				// page and log the same analytics click.
				findViewById(R.id.TextView_instateam_tips1).performClick();
			}
		});

		findViewById(R.id.TextView_instateam_tips3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.TextView_instateam_tips1).performClick();
			}
		});
	}

	private void initActionBar() {
		Logger.logMessage(TAG, "initActionbarItems()");
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Always finishes the screen with RESULT_OK. The callback payload is attached when there is
	 * one. An e-mail ("app") login with emailVerified false goes to the verification screen and
	 * hands it the new-screen request under that screen's keys. Any other login opens the
	 * requested screen, or shows a toast when none was asked for, and also refreshes the widget.
	 * For example, a Facebook login skips verification whatever emailVerified holds.
	 */
	private void finishLoginAndReturn() {
		Logger.logMessage(TAG, "loginDoneTakeNextActionAndCloseScreen()");
		
		Intent resultIntent = new Intent();
		if(callbackPayload != null) {
			resultIntent.putExtra(LoginActivity.STRING_EXTRA_CALLBACK_PAYLOAD, callbackPayload);
		}
		setResult(Activity.RESULT_OK, resultIntent);

		// Log login event
		AnalyticsEvents.logLogin(this, PreferenceStore.getUserProfile().provider, PreferenceStore.getUserProfile().email);

		if(PreferenceStore.getUserProfile().provider.equalsIgnoreCase("app") && !emailVerified) {
			Logger.logMessage(TAG, "Email verification needed");
			// Launch email verification screen
			Intent emailVerificationIntent = new Intent(this, EmailVerificationActivity.class);
			if(launchNewScreen && !TextUtils.isEmpty(newScreenClassName)) {
				emailVerificationIntent.putExtra("EmailVerificationActivity#IS_NEW_SCREEN_LAUNCH_NEEDED", true);
				emailVerificationIntent.putExtra("EmailVerificationActivity#NEW_SCREEN_CLASS_NAME", newScreenClassName);
				if(newScreenPayload != null) {
					emailVerificationIntent.putExtra("EmailVerificationActivity#STRING_EXTRA_NEW_SCREEN_PAYLOAD", newScreenPayload);
				}
			}
			startActivity(emailVerificationIntent);

		} else {
			if(launchNewScreen && !TextUtils.isEmpty(newScreenClassName)) {
				Intent intent = new Intent();
				intent.setClassName(this, newScreenClassName);
				if(newScreenPayload != null) {
					intent.putExtra(LoginActivity.STRING_EXTRA_NEW_SCREEN_PAYLOAD, newScreenPayload);
				}
				startActivity(intent);
			} else {
				// Posted through the handler, not shown directly. onDestroy removes this handler's
				// pending messages.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if(activityRef != null) {
							ToastUtils.showToast(R.string.login_success, LoginActivity.this, false);
						}
					}
				});
			}
			// The widget is refreshed only on the branch that does not open the verification
			// screen.
			refreshAppWidget();
		}
		
		finish();
	}

	/**
	 * Null selection and arguments give the provider no row filter, so every conversation and
	 * inbox row is removed. The deletes run on the calling thread, which is the main thread when
	 * called from a request callback.
	 */
	private void clearLocalConversations() {
		Logger.logLine(TAG, "removeConversationAllInDB()");
		ContentResolver contentResolver = getContentResolver();
		int deleteCount = contentResolver.delete(DataContract.Conversations.CONTENT_URI, null, null);
		int inboxDeleteCount = contentResolver.delete(DataContract.InboxMessages.CONTENT_URI, null, null);
		Logger.logLine(TAG, "removeConversationAllInDB(): Deleted MSG rows" + deleteCount);
		Logger.logLine(TAG, "removeConversationAllInDB(): Deleted Inbox rows" + inboxDeleteCount);
	}

	/**
	 * Shows the dialog; cancelling it logs out of Facebook.
	 */
	private void showDialog(AlertDialog.Builder builder) {
		// A finishing activity gets no dialog. Cancelling a dialog also logs out of Facebook,
		// which ends any Facebook login that stopped at a question.
		if(!isFinishing()) {
			try {
				dialog = builder.create();
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						logOutOfFacebook();
					}
				});
				dialog.show();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Needs a bundle with both the title and message keys. A finishing activity, or a bundle
	 * missing a key, gets nothing. The previous dialog is dismissed first, so the dialog field
	 * always points at the newest one. The ID chooses the buttons and what OK does to the form.
	 */
	private void showCustomDialog(int type, Bundle bundle) {
		if(bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
			Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
			return;
		}

		if(isFinishing()) {
			return;
		}

		if(dialog != null) {
			dialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Swallows the first press of the search key, the same as onKeyDown does for the activity.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallow the search key
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});

		switch(type) {
			// A plain message with OK, used for network errors, login errors and the recovery
			// success message.
			case DIALOG_ID_CANT_LOGIN:
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
					}
				});
				showDialog(builder);
				break;
			// Uses its own layout with an e-mail field and ignores the bundle's texts. A bad
			// address opens a new error dialog in its place. A good address starts recovery and
			// hides the keyboard.
			case DIALOG_ID_FORGOT_PASSWORD:
				final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password_recovery, null);
				UiUtils.setDialogTitle(R.string.recover_password, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));
				builder.setView(dialogView);

				final EditText emailEdit = (EditText)dialogView.findViewById(R.id.EditText_email_id);
				
				String recentEmailUsed = PreferenceStore.getUserEmailId();
				emailEdit.setText(recentEmailUsed);

				builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String emailId = emailEdit.getText().toString().trim();
						if(TextUtils.isEmpty(emailId)) {
							final Bundle bundle = new Bundle(2);
							bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
							bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_email_id));
							showCustomDialog(DIALOG_ID_CANT_LOGIN, bundle);
							return;
						} else {
							if(!EmailUtils.isValidEmail(emailId, true)) {
								final Bundle bundle = new Bundle(2);
								bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
								bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.invalid_email_id));
								showCustomDialog(DIALOG_ID_CANT_LOGIN, bundle);
								return;
							} else {
								getAuthRequester().recoverPassword(emailId);
								
								UiUtils.hideKeyboard(LoginActivity.this, dialogView);
							}
						}
					}
				});
				
				showDialog(builder);
				break;
			case DIALOG_ID_ENTER_FNAME:
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						firstNameField.setText(null);
						firstNameField.requestFocus();
					}
				});
				showDialog(builder);
				break;
			case DIALOG_ID_ENTER_LNAME:
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						lastNameField.setText(null);
						lastNameField.requestFocus();
					}
				});
				showDialog(builder);
				break;
			case DIALOG_ID_ENTER_EMAIL:
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						signupEmailField.setText(null);
						signupEmailField.requestFocus();
					}
				});
				showDialog(builder);
				break;
			// Puts the same text back in place of clearing it, so the user can correct the invalid
			// address, then focuses the field.
			case DIALOG_ID_INVALID_EMAIL:
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						signupEmailField.setText(signupEmailField.getText().toString());
						signupEmailField.requestFocus();
					}
				});
				showDialog(builder);
				break;
			case DIALOG_ID_ENTER_PASSWORD:
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						signupPasswordField.setText(null);
						signupPasswordField.requestFocus();
					}
				});
				showDialog(builder);
				break;
			case DIALOG_ID_ENTER_CONFIRM_PASSWORD:
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						confirmPasswordField.setText(null);
						confirmPasswordField.requestFocus();
					}
				});
				showDialog(builder);
				break;
			// Only the confirmation is cleared. The first password stays as typed.
			case DIALOG_ID_PASSWORD_MISMATCH:
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						confirmPasswordField.setText(null);
						confirmPasswordField.requestFocus();
					}
				});
				showDialog(builder);
				break;
			// Yes sends pendingProfile through createUserAccount. No only closes the dialog and
			// keeps the form as it was, so the user can edit and submit again.
			case DIALOG_ID_CONFIRM_PROFILE:
				// Ask the user to confirm the e-mail
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						
						// Create the account on the server
						if(pendingProfile != null) {
							getAuthRequester().createUserAccount(pendingProfile);
						}
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						// Nothing to do
					}
				});
				showDialog(builder);
				break;
			// OK asks Facebook for the e-mail permission again. Cancel logs out. Both clear the
			// dialog field after dismissing it.
			case DIALOG_ID_EMAIL_PERMISSION_DENIED:
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						LoginActivity.this.dialog = null;
						LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("email"));
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.dialog.dismiss();
						LoginActivity.this.dialog = null;
						LoginManager.getInstance().logOut();
					}
				});
				showDialog(builder);
				break;
			case DIALOG_ID_NO_EMAIL:
				builder.setTitle(bundle.getString(DIALOG_TITLE));
				builder.setMessage(bundle.getString(DIALOG_MESSAGE));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginManager.getInstance().logOut();
						LoginActivity.this.dialog.dismiss();
						LoginActivity.this.dialog = null;
					}
				});
				showDialog(builder);
				break;
			// Unknown IDs build nothing. The previous dialog has already been dismissed by then.
			default:
				break;
		}
	}

	/**
	 * Runs on a new thread and uses the application context, so it does not hold this activity,
	 * which is about to finish. It collects the ids of this app's widgets and sends an
	 * ACTION_APPWIDGET_UPDATE broadcast aimed at the widget component through a PendingIntent.
	 * FLAG_UPDATE_CURRENT puts the current id list into a matching pending intent. A send failure
	 * is logged and nothing else happens.
	 */
	private void refreshAppWidget() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MainApplication.appContext);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(MainApplication.appContext, InstaTeamWidget.class));

				Intent intent = new Intent();
				intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				intent.setPackage("com.brirorix.instateam.widget");
				intent.setComponent(new ComponentName(MainApplication.appContext, InstaTeamWidget.class));

				intent.setData(Uri.parse("com.brirorix.instateam.InstaTeamWidget"));

				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(MainApplication.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				try {
					pendingIntent.send();
				} catch (Exception e) {
					Logger.recordMessage(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Besides the base class's indicator, this also hides the screen's own loading image and
	 * progress bar.
	 */
	@Override
	public void hideProgressIndicator() {
		super.hideProgressIndicator();

		loadingImage.setVisibility(View.GONE);
		findViewById(R.id.ProgressBar_please_wait).setVisibility(View.GONE);
	}
	
	/**
	 * Android can deliver results before onResume. The requester and activityRef are therefore
	 * reattached first, or a Google or Facebook result would reach a detached requester and be
	 * dropped. Every result goes to the Facebook callback manager. Code 1 with OK finishes the
	 * login, code 0 is Google sign-in, and anything else just hides the progress.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logLine(TAG, "onActivityResult(): requestCode = "+requestCode+", resultCode = "+resultCode);
		if(isFinishing()) return;
		
		getAuthRequester().setActivity(this);
		activityRef = new WeakReference<LoginActivity>(this);
		
		if(callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);

		// Code 1 is not started anywhere in this class. An OK result under it counts as a finished
		// login.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
			finishLoginAndReturn();
		}else if (requestCode == 0) { // Google sign-in
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleGoogleSignInResult(task);
		}else {
			hideProgressIndicator();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Facebook SDK is set up before the layout inflates the LoginButton and before the
		// logout and callback manager below use it.
		FacebookSdk.sdkInitialize(this);
		Logger.logMessage(TAG, "onCreate()");
		setContentView(R.layout.activity_login);
		
		activityRef = new WeakReference<LoginActivity>(this);
		logOutOfFacebook();
		callbackManager = CallbackManager.Factory.create();
		
		// Created and attached here so the view listeners set up in initViews find a ready
		// requester.
		authRequester = new AuthRequester();
		authRequester.setActivity(this);
		mainHandler = new Handler();
		
		// Set up Google sign-in
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
		googleSignInClient = GoogleSignIn.getClient(this, gso);
		
		// Must run before the extras are read, because the sign-up flag below uses buttonFrame and
		// signupFrame, which are found here.
		initViews();

		if (savedInstanceState != null) {
			// Restore last state
			callbackPayload = savedInstanceState.getParcelable(STRING_EXTRA_CALLBACK_PAYLOAD);
			newScreenPayload = savedInstanceState.getParcelable(STRING_EXTRA_NEW_SCREEN_PAYLOAD);
			launchNewScreen = savedInstanceState.getBoolean(IS_NEW_SCREEN_LAUNCH_NEEDED, false);
			newScreenClassName = savedInstanceState.getString(NEW_SCREEN_CLASS_NAME);
		}else {
			Intent intent = getIntent();
			if(intent != null) {
				callbackPayload = intent.getParcelableExtra(STRING_EXTRA_CALLBACK_PAYLOAD);
				newScreenPayload = intent.getParcelableExtra(STRING_EXTRA_NEW_SCREEN_PAYLOAD);
				launchNewScreen = intent.getBooleanExtra(IS_NEW_SCREEN_LAUNCH_NEEDED, false);
				newScreenClassName = intent.getStringExtra(NEW_SCREEN_CLASS_NAME);

				// Opens the sign-up form at once with no slide, so back then returns to the
				// buttons.
				if (intent.hasExtra(STRING_EXTRA_SIGN_UP_REQUESTED) && intent.getBooleanExtra(STRING_EXTRA_SIGN_UP_REQUESTED, false) == true) {
					buttonFrame.setVisibility(View.GONE);
					signupFrame.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		Logger.logMessage(TAG, "onDestroy()");
		// Lets a later instance handle its Facebook profile again, although a new instance starts
		// with false anyway.
		emailChecked = false;
		if(mainHandler != null) {
			mainHandler.removeCallbacksAndMessages(null);
		}
		logOutOfFacebook();
		
		// All three services are reset together, whichever request, if any, ran.
		RequestManager.getInstance().resetCreateAccountService();
		RequestManager.getInstance().resetUserLoginService();
		RequestManager.getInstance().resetForgotPasswordService();
		
		super.onDestroy();
	}
	
	/*
	 * Swallows the search key and long menu presses; back steps from a login frame to the button frame.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
			return true;
		} else
		if(keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		} else if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// When a form is shown, back slides it out and the buttons back in, and the key is
			// consumed. When the buttons are shown, the screen ends as cancelled and the key still
			// goes on to the base class.
			if(!buttonFrame.isShown()) {
				if(emailLoginFrame.isShown()) {
					UiUtils.animateViewSwap(LoginActivity.this, emailLoginFrame, R.anim.translate_slide_right_out, buttonFrame, R.anim.translate_slide_left_in);
					return true;
				} else if(signupFrame.isShown()) {
					UiUtils.animateViewSwap(LoginActivity.this, signupFrame, R.anim.translate_slide_right_out, buttonFrame, R.anim.translate_slide_left_in);
					return true;
				}
			}else {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Only activityRef is refreshed. The new intent's extras are not read, so the routing
		// extras from the first start stay in effect.
		activityRef = new WeakReference<LoginActivity>(this);
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Up works like back: it cancels from the button frame and otherwise slides the shown form
		// out. The item still goes on to the base class.
		if (itemId == android.R.id.home) {
			if(buttonFrame.isShown()) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else if(emailLoginFrame.isShown()) {
				UiUtils.animateViewSwap(LoginActivity.this, emailLoginFrame, R.anim.translate_slide_right_out, buttonFrame, R.anim.translate_slide_left_in);
			} else if(signupFrame.isShown()) {
				UiUtils.animateViewSwap(LoginActivity.this, signupFrame, R.anim.translate_slide_right_out, buttonFrame, R.anim.translate_slide_left_in);
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		Logger.logMessage(TAG, "onPause()");
		// Detaching makes pending callbacks take their detached path, which hides the progress and
		// clears requestInFlight without showing results on a screen that is not in front.
		getAuthRequester().setActivity(null);

		if(dialog != null) {
			dialog.dismiss();
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logMessage(TAG, "onResume()");
		// Reattaches so new requests, and callbacks that arrive from now on, act on the screen
		// again.
		getAuthRequester().setActivity(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the routing values are saved, under the same keys onCreate reads from the intent.
		// Form text and request state are not kept here.
		outState.putBoolean(IS_NEW_SCREEN_LAUNCH_NEEDED, launchNewScreen);
		outState.putString(NEW_SCREEN_CLASS_NAME, newScreenClassName);
		outState.putParcelable(STRING_EXTRA_CALLBACK_PAYLOAD, callbackPayload);
		outState.putParcelable(STRING_EXTRA_NEW_SCREEN_PAYLOAD, newScreenPayload);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		Logger.logMessage(TAG, "onStop()");
	}

	/**
	 * Besides the base class's indicator, this shows the screen's own loading image and progress
	 * bar. loadingImage must already be set by initViews.
	 */
	@Override
	public void showProgressIndicator() {
		super.showProgressIndicator();

		loadingImage.setVisibility(View.VISIBLE);

		findViewById(R.id.ProgressBar_please_wait).setVisibility(View.VISIBLE);
	}
}
