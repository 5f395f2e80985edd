/*
 * Runs the screen where the signed-in user views and edits their account profile. It loads the
 * profile from the server into editable fields and lets the user change name, phone numbers,
 * timezone, home address and photo, then sends the edits back. The inner ProfileService makes
 * every Retrofit request and registers each call in networkCalls while it runs. It reports results
 * through one tracked AlertDialog, toasts and the progress indicator. onPause clears the service's
 * activity reference and onCreate, onResume and onActivityResult set it again, so replies that
 * arrive while paused only reset shared state. Camera, gallery, crop and address-picker results
 * come back through onActivityResult as flags, and onResume applies them.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.LoginManager;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.api.RequestManager.AccountProfileApi;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ProfileResponse;
import com.brirorix.instateam.model.TimezoneListResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uses several members inherited from BaseActivity: networkCalls, showProgressIndicator and
 * hideProgressIndicator, checkPermissionAndRun, refreshOptionsMenu, the banner and interstitial ad
 * helpers, and the networkConnectionUp hook.
 */
public class ProfileActivity extends BaseActivity {
    private static final String TAG = "ProfileActivity";
    /**
     * Bundle keys that every caller of showCustomDialog must fill. If either key is missing,
     * showCustomDialog only logs and shows nothing, even for dialogs whose layout supplies its own
     * title.
     */
    private static final String DIALOG_TITLE = "ProfileActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE = "ProfileActivity#DIALOG_MESSAGE";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * stay distinct, or a result would be routed to the wrong branch.
     */
    private static final int TAKE_PHOTO_FROM_CAMERA = 1;
    private static final int GET_PHOTO_FROM_GALLERY = 2;
    private static final int PICTURE_CROP = 3;
    private static final int REQUEST_CODE_UPDATE_HOME_LOCATION = 4;
    /**
     * Keys for the home coordinates. They are used both in the launching intent's extras and in
     * the saved instance state, and onCreate reads them back from whichever applies.
     */
    private static final String ARG_LAT = "ProfileActivity#LAT";
    private static final String ARG_LON = "ProfileActivity#LON";
    /**
     * Points at this same instance. It is set in onCreate and onActivityResult and is read by the
     * nested service, adapter and listeners, either as ProfileActivity.this.activity or as
     * activity.
     */
    private ProfileActivity activity;
    private ImageView profileImageView;
    private TextView emailText;
    private ProgressBar imageProgress;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText phoneEdit;
    private EditText emergencyEdit;
    private EditText homeAddressEdit;
    private EditText timezoneEdit;
    /**
     * The decoded cropped photo now shown in the view. It is recycled when a newer crop decodes,
     * and also when the user confirms removing the picture.
     */
    private Bitmap profileBitmap;
    /**
     * Home coordinates passed to the address picker. They are filled from the server profile, the
     * picker result, saved state or intent extras. The value 0.0, 0.0 means no home location is
     * set.
     */
    private double homeLat;
    private double homeLon;
    /**
     * The intent from the most recent onActivityResult. onResume reads the chosen address and
     * coordinates from its extras after a home-location result.
     */
    private Intent lastResultIntent;
    /**
     * Server image URLs from the last successful profile fetch. bigImageUrl is what the view-image
     * choice opens in ImageActivity.
     */
    private String thumbnailUrl;
    private String bigImageUrl;
    /**
     * True only while a photo taken with the camera is waiting to be uploaded. A successful update
     * then also copies the uploaded file into the gallery.
     */
    private boolean uploadingImage;
    /**
     * Set when the user confirms removing the picture. saveProfile then sends removeAttachment
     * instead of a file, and a successful update clears the flag.
     */
    private boolean imageRemoved;
    /**
     * Follows onResume and onPause, so networkConnectionUp only refetches while this screen is in
     * front.
     */
    private boolean isResumed;
    /**
     * Set once a cropped photo has been decoded into the view. saveProfile uploads the temp image
     * file only while this is true.
     */
    private boolean hasCustomImage;
    /**
     * The single dialog this screen tracks. showCustomDialog and showTimezonePicker dismiss the
     * previous dialog before storing a new one here. Button handlers dismiss through this field,
     * so it must point at the dialog that is showing.
     */
    private AlertDialog dialog;
    private ProfileService profileService;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * In-flight guard shared by updateProfile and changePassword: while it is true, a call to
     * either one returns at once. It is set back to false on the failure, response, offline and
     * no-file paths.
     */
    private boolean passwordChangeInProgress = false;
    /**
     * Set by an OK result from the address picker and cleared by the next onResume, which applies
     * the new address.
     */
    private boolean homeAddressChanged;
    /**
     * Set by an OK result from the crop screen. The next onResume decodes the cropped temp file
     * and clears the flag.
     */
    private boolean cropDone;
    /**
     * Timezone names from the last fetch that returned a non-empty list. It stays null until then,
     * so tapping the timezone field fetches again instead of opening the picker.
     */
    private ArrayList<String> timezones;

    /**
     * Wraps the server calls for this screen. Each public method checks for an attached activity
     * and a network connection, shows the progress indicator and enqueues one Retrofit call. It
     * then turns the reply into field updates, toasts or a dialog.
     */
    public class ProfileService {
        /**
         * Null while the screen is paused, because onPause sets it to null. The callbacks test it
         * to decide whether they may touch the UI.
         */
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * With no attached activity, it returns false without any side effect. When offline, it
         * also hides the progress indicator, releases passwordChangeInProgress and shows the
         * network-unavailable dialog, so callers only need to return.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }
            // NetworkUtils checks the service's activity as its context; the error dialog is shown
            // on the outer activity.
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                ProfileActivity.this.activity.hideProgressIndicator();
                ProfileActivity.this.activity.passwordChangeInProgress = false;
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
                ProfileActivity.this.activity.showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Sends the edited profile fields. When imageFile is given they go with the image as a
         * multipart part named profileImage; otherwise they go as a plain update. Both kinds of
         * reply go to onImageUploadResponse or onImageUploadError.
         */
        public void updateProfile(HashMap<String, String> params, final File imageFile) {
            Logger.logMessage(TAG, "updateUserProfile()");

            // Returns at once while a profile update or password change is running. The guard is
            // claimed here and released on each early return below.
            if (ProfileActivity.this.activity.passwordChangeInProgress) {
                return;
            }
            ProfileActivity.this.activity.passwordChangeInProgress = true;

            // A detached service means the screen is paused, so the guard is released and nothing
            // is sent.
            if (activity == null || ProfileActivity.this.activity == null) {
                ProfileActivity.this.activity.passwordChangeInProgress = false;
                return;
            }
            // isNetworkAvailable has already shown the offline dialog and hidden the indicator;
            // only the guard needs releasing here.
            if (!isNetworkAvailable()) {
                ProfileActivity.this.activity.passwordChangeInProgress = false;
                return;
            }
            // The indicator stays up until a callback hides it or hands over to fetchProfile.
            ProfileActivity.this.activity.showProgressIndicator();

            AccountProfileApi profileApi = RequestManager.getInstance().getUserProfileService(activity);

            if (imageFile != null) {
                // buildMultipartPart can return null. In that case the indicator is hidden, the
                // guard is released and no request is sent.
                MultipartBody.Part filePart = FileSystemHelper.buildMultipartPart("profileImage", imageFile);
                if (filePart != null) {
                    Call<CommonResponse> request = profileApi.updateProfileWithImage(
                            UiUtils.removeNullValues(params), filePart);

                    // The call is registered in networkCalls until one of its callbacks removes
                    // it.
                    ProfileActivity.this.activity.networkCalls.add(request);

                    request.enqueue(new Callback<CommonResponse>() {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t) {
                            ProfileActivity.this.networkCalls.remove(call);
                            // A cancelled call also arrives here. isCanceled() lets the error
                            // handler skip its failure dialog in that case.
                            onImageUploadError(call.isCanceled());
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call, Response<CommonResponse> m) {
                            ProfileActivity.this.networkCalls.remove(call);
                            onImageUploadResponse(m, imageFile);
                        }
                    });
                } else {
                    ProfileActivity.this.activity.hideProgressIndicator();
                    ProfileActivity.this.activity.passwordChangeInProgress = false;
                }
            } else {
                // No image file: only the text fields are sent, plus removeAttachment when
                // saveProfile added it.
                Call<CommonResponse> request = profileApi.updateProfile(
                        UiUtils.removeNullValues(params));

                ProfileActivity.this.activity.networkCalls.add(request);

                request.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        ProfileActivity.this.networkCalls.remove(call);
                        onImageUploadError(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> m) {
                        ProfileActivity.this.networkCalls.remove(call);
                        // Passing null skips the gallery-save step in onImageUploadResponse, even
                        // if uploadingImage is still set.
                        onImageUploadResponse(m, null);
                    }
                });
            }
        }

        /**
         * Handles an update reply. If the reply arrives while paused, the indicator is hidden and
         * the guard released before returning, so no fields or dialogs are touched. On status 200
         * the indicator stays up while fetchProfile reloads the profile, and fetchProfile hides it
         * when its own reply arrives. Every other outcome hides the indicator here; where an error
         * message can be read, it is shown as well.
         */
        private void onImageUploadResponse(Response<CommonResponse> m, File imageFile) {
            // The outer activity exists but the service is detached: the screen was paused while
            // the request ran.
            if (ProfileActivity.this.activity != null && activity == null) {
                ProfileActivity.this.activity.hideProgressIndicator();
                ProfileActivity.this.activity.passwordChangeInProgress = false;
            }

            // Also true after the branch above, so a paused screen never reaches the UI updates
            // below.
            if (activity == null) {
                return;
            }

            ProfileActivity.this.activity.passwordChangeInProgress = false;
            Logger.logMessage(TAG, "updateUserProfile(): Success Case");
            CommonResponse commonResponse;
            if (m != null && m.isSuccessful()) {
                commonResponse = m.body();
                if (commonResponse != null) {
                    // The body carries its own status. Status 200 is success; any other value is
                    // treated as a server-side error, even when the HTTP reply itself succeeded.
                    if (commonResponse.status == 200) { // success
                        Logger.logMessage(TAG, "User profile updated");

                        // Only the camera path sets uploadingImage, so only camera photos are
                        // copied to the gallery after upload.
                        if (ProfileActivity.this.activity.uploadingImage) { // image taken with the camera
                            ProfileActivity.this.activity.uploadingImage = false;

                            if (imageFile != null) {
                                UiUtils.saveImageToGallery(imageFile.getAbsolutePath(), ProfileActivity.this.activity);
                            }
                        }

                        // Clears the removal mark so the next save does not send removeAttachment
                        // again.
                        imageRemoved = false;

                        // Asks for the options menu to be rebuilt; onCreateOptionsMenu clears it
                        // and inflates it again.
                        ProfileActivity.this.activity.refreshOptionsMenu();

                        ToastUtils.showToast(R.string.user_profile_updated, activity, false);

                        // Reloads the profile so the fields, the stored profile and the picture
                        // all reflect what the server saved.
                        fetchProfile();
                    } else { // error case
                        Logger.logMessage(TAG, "updateUserProfile(): Success Case: error case");
                        // A non-200 body without an error object only hides the indicator, with no
                        // message.
                        if (commonResponse.error != null) {
                            Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                            Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                            showMessageText(commonResponse.error.msg);
                        }

                        ProfileActivity.this.activity.hideProgressIndicator();
                    }
                } else {
                    ProfileActivity.this.activity.hideProgressIndicator();
                }
            } else { // fetch error details from response
                // Non-2xx HTTP reply: the error body is parsed as a CommonResponse to show the
                // server's message. If it cannot be parsed, the generic update-failed text is
                // shown instead.
                ProfileActivity.this.activity.hideProgressIndicator();

                if (m != null) {
                    Logger.logMessage(TAG, "updateUserProfile(): Un-success Case: " + m.message());
                    commonResponse = ResponseParser.parseCommonResponse(m.errorBody());

                    if (commonResponse != null && commonResponse.error != null) {
                        Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                        Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                        showMessageText(commonResponse.error.msg);
                    } else {
                        showMessageRes(R.string.network_error_profile_update_failed);
                    }
                } else {
                    Logger.logMessage(TAG, "updateUserProfile(): Un-success Case");
                    showMessageRes(R.string.network_error_profile_update_failed);
                }
            }
        }

        /**
         * Handles a transport failure or a cancellation. It releases the guard and hides the
         * indicator, and shows the failure dialog only when the call was not cancelled.
         */
        private void onImageUploadError(boolean isCanceled) {
            if (ProfileActivity.this.activity != null && activity == null) {
                ProfileActivity.this.activity.hideProgressIndicator();
                ProfileActivity.this.activity.passwordChangeInProgress = false;
            }

            if (activity == null) {
                return;
            }

            ProfileActivity.this.activity.passwordChangeInProgress = false;
            Logger.logMessage(TAG, "updateUserProfile(): ERROR Case");
            ProfileActivity.this.activity.hideProgressIndicator();

            // Cancelled calls end quietly, so no failure dialog appears for a request the screen
            // itself dropped.
            if (!isCanceled) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, ProfileActivity.this.activity.getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, ProfileActivity.this.activity.getResources().getString(R.string.network_error_profile_update_failed));
                ProfileActivity.this.activity.showCustomDialog(1, bundle);
            }
        }

        /**
         * Sends the old and new passwords. It shares passwordChangeInProgress with updateProfile,
         * so neither can start while the other is running. The success dialog replaces the
         * change-password form, because showCustomDialog dismisses the tracked dialog before
         * showing a new one.
         */
        public void changePassword(final String oldPassword, final String newPassword) {
            Logger.logMessage(TAG, "changeUserPassword()");

            if (ProfileActivity.this.activity.passwordChangeInProgress) {
                return;
            }
            // The guard is claimed before the attached-activity and network checks; both of those
            // early exits release it again.
            ProfileActivity.this.activity.passwordChangeInProgress = true;

            if (activity == null) {
                ProfileActivity.this.activity.passwordChangeInProgress = false;
                return;
            }
            if (!isNetworkAvailable()) {
                ProfileActivity.this.activity.passwordChangeInProgress = false;
                return;
            }
            ProfileActivity.this.activity.showProgressIndicator();

            Call<CommonResponse> request = RequestManager.getInstance().getChangePasswordService(activity)
                    .changePassword(oldPassword, newPassword);

            ProfileActivity.this.activity.networkCalls.add(request);

            // Both callbacks follow the same pattern as updateProfile: a paused screen only
            // releases state, and an active screen also shows the outcome.
            request.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Paused case: releases the guard and drops the call from networkCalls, then
                    // the check below returns.
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        ProfileActivity.this.activity.passwordChangeInProgress = false;
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    ProfileActivity.this.activity.passwordChangeInProgress = false;

                    Logger.logMessage(TAG, "changeUserPassword(): ERROR Case");
                    ProfileActivity.this.activity.hideProgressIndicator();

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, ProfileActivity.this.activity.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, ProfileActivity.this.activity.getResources().getString(R.string.network_error_change_pwd_request_failed));
                        ProfileActivity.this.activity.showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> m) {
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        ProfileActivity.this.activity.passwordChangeInProgress = false;

                        // While paused, the tracked dialog (the change-password form when this was
                        // started from it) is dismissed as well.
                        if (ProfileActivity.this.activity.dialog != null) {
                            ProfileActivity.this.activity.dialog.dismiss();
                        }

                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    ProfileActivity.this.activity.passwordChangeInProgress = false;

                    Logger.logMessage(TAG, "changeUserPassword(): Success Case");
                    CommonResponse commonResponse;
                    // A successful HTTP reply with a null body only hides the indicator.
                    if (m != null && m.isSuccessful()) {
                        commonResponse = m.body();
                        if (commonResponse != null) {
                            // Only status 200 shows the success dialog; any other status shows the
                            // server's message if it has one.
                            if (commonResponse.status == 200) { // success
                                Logger.logMessage(TAG, "Password changed");
                                ProfileActivity.this.activity.hideProgressIndicator();

                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.dialog_successfully_title));
                                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.password_updated));
                                ProfileActivity.this.activity.showCustomDialog(1, bundle);
                            } else { // error case
                                Logger.logMessage(TAG, "changeUserPassword(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                    showMessageText(commonResponse.error.msg);
                                }

                                ProfileActivity.this.activity.hideProgressIndicator();
                            }
                        } else {
                            ProfileActivity.this.activity.hideProgressIndicator();
                        }
                    } else { // fetch error details from response
                        ProfileActivity.this.activity.hideProgressIndicator();

                        if (m != null) {
                            Logger.logMessage(TAG, "changeUserPassword(): Un-success Case: " + m.message());
                            commonResponse = ResponseParser.parseCommonResponse(m.errorBody());

                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_change_pwd_request_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "changeUserPassword(): Un-success Case");
                            showMessageRes(R.string.network_error_change_pwd_request_failed);
                        }
                    }
                }
            });
        }

        /**
         * Loads the timezone names for the picker. A 200 reply with a non-empty list caches it in
         * timezones and opens the picker. An empty or missing list leaves timezones null and shows
         * the empty-list message, so the next tap asks the server again.
         */
        public void fetchTimezones() {
            Logger.logMessage(TAG, "getTimezoneList()");

            // Unlike updateProfile and changePassword, this request uses no in-flight guard, so
            // repeated taps can queue more than one fetch.
            if (activity == null || ProfileActivity.this.activity == null) {
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }
            ProfileActivity.this.activity.showProgressIndicator();
            Call<TimezoneListResponse> request = RequestManager.getInstance().getTimezoneListService(
                    activity).getTimezones();

            ProfileActivity.this.activity.networkCalls.add(request);

            // Failure and non-200 replies hide the indicator and show either the server's message
            // or the generic network error.
            request.enqueue(new Callback<TimezoneListResponse>() {
                @Override
                public void onFailure(Call<TimezoneListResponse> call, Throwable t) {
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    Logger.logMessage(TAG, "getTimezoneList(): ERROR Case");
                    ProfileActivity.this.activity.hideProgressIndicator();

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, ProfileActivity.this.activity.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, ProfileActivity.this.activity.getResources().getString(R.string.network_error));
                        ProfileActivity.this.activity.showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<TimezoneListResponse> call, Response<TimezoneListResponse> m) {
                    // Paused case: the indicator is hidden and the call forgotten, and no list is
                    // cached.
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    Logger.logMessage(TAG, "getTimezoneList(): Success Case" );
                    TimezoneListResponse timezoneListResponse;
                    if (m != null && m.isSuccessful()) {
                        timezoneListResponse = m.body();
                        if (timezoneListResponse != null) {
                            // Status 200 is the only case that touches the cached list.
                            if (timezoneListResponse.status == 200) { // success
                                Logger.logMessage(TAG, "Timezones loaded from server");
                                ProfileActivity.this.activity.hideProgressIndicator();

                                // Reset first so an empty reply never leaves an older list in
                                // place.
                                timezones = null;
                                // The cached list is the same object handed to the picker, which
                                // copies it into a display list before showing it.
                                if (timezoneListResponse.values != null && !timezoneListResponse.values.isEmpty()) {
                                    timezones = timezoneListResponse.values;
                                    showTimezonePicker(timezones);
                                } else {
                                    Bundle bundle = new Bundle(2);
                                    bundle.putString(DIALOG_TITLE, ProfileActivity.this.activity.getResources().getString(R.string.app_name));
                                    bundle.putString(DIALOG_MESSAGE,
                                            ProfileActivity.this.activity.getResources().getString(R.string.empty_timezone_list));
                                    ProfileActivity.this.activity.showCustomDialog(1, bundle);
                                }
                            } else { // error case
                                Logger.logMessage(TAG, "getTimezoneList(): Success Case: error case");
                                if (timezoneListResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + timezoneListResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + timezoneListResponse.error.msg);

                                    showMessageText(timezoneListResponse.error.msg);
                                }

                                ProfileActivity.this.activity.hideProgressIndicator();
                            }
                        } else {
                            ProfileActivity.this.activity.hideProgressIndicator();
                        }
                    } else { // fetch error details from response
                        ProfileActivity.this.activity.hideProgressIndicator();

                        if (m != null) {
                            Logger.logMessage(TAG, "getTimezoneList(): Un-success Case: " + m.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(m.errorBody());

                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "getTimezoneList(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Fetches the profile and fills the form. On a 200 reply with a profile, it writes the
         * text fields and picks the timezone and home address to show. It then drops any cached
         * copy of the thumbnail and stores the merged profile in PreferenceStore. showProfileImage
         * is called last because it reads the picture state from that stored profile.
         */
        public void fetchProfile() {
            Logger.logMessage(TAG, "getUserProfile()");

            // Called from onCreate, after a successful update and when the network returns. A
            // detached service makes each of these a no-op.
            if (activity == null || ProfileActivity.this.activity == null) {
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }
            ProfileActivity.this.activity.showProgressIndicator();
            Call<ProfileResponse> request = RequestManager.getInstance().getUserProfileService(
                    activity).getProfile();

            ProfileActivity.this.activity.networkCalls.add(request);

            request.enqueue(new Callback<ProfileResponse>() {
                @Override
                public void onFailure(Call<ProfileResponse> call, Throwable t) {
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    Logger.logMessage(TAG, "getUserProfile(): ERROR Case");
                    ProfileActivity.this.activity.hideProgressIndicator();

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, ProfileActivity.this.activity.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, ProfileActivity.this.activity.getResources().getString(R.string.network_error));
                        ProfileActivity.this.activity.showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> m) {
                    // Paused case: the indicator is hidden but no field is written, so the form
                    // keeps its old values until the next fetch.
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    Logger.logMessage(TAG, "getUserProfile(): Success Case" );
                    ProfileResponse profileResponse;
                    // Error handling mirrors the other requests: the server's message if one can
                    // be read, otherwise the generic network error.
                    if (m != null && m.isSuccessful()) {
                        profileResponse = m.body();
                        if (profileResponse != null) {
                            if (profileResponse.status == 200) { // success
                                Logger.logMessage(TAG, "User profile fetched");
                                ProfileActivity.this.activity.hideProgressIndicator();

                                // A 200 reply without a profile object only logs; the indicator
                                // was already hidden above.
                                if (profileResponse != null && profileResponse.profile != null) {
                                    Logger.logMessage(TAG, "User profile fetched: show values");
                                    StringBuilder fullName = new StringBuilder();
                                    if (!TextUtils.isEmpty(profileResponse.profile.firstName)) {
                                        if (!TextUtils.isEmpty(profileResponse.profile.lastName)) {
                                            fullName.append(profileResponse.profile.firstName)
                                                    .append(" ").append(profileResponse.profile.lastName);
                                        } else {
                                            fullName.append(profileResponse.profile.firstName);
                                        }
                                    }

                                    // The edit fields receive the server values unchanged; only
                                    // the stored copy is capitalized further down.
                                    firstNameEdit.setText(profileResponse.profile.firstName);
                                    lastNameEdit.setText(profileResponse.profile.lastName);
                                    // The email comes from the locally stored profile, not from
                                    // this reply, and it is drawn in white.
                                    emailText.setText(PreferenceStore.getUserProfile().email);
                                    emailText.setTextColor(getResources().getColor(android.R.color.white));
                                    phoneEdit.setText(profileResponse.profile.phone);
                                    emergencyEdit.setText(profileResponse.profile.emergencyNumber);

                                    // An empty server timezone falls back to the device's default
                                    // zone ID, not to the display name that bindViews placed in
                                    // the field first.
                                    if (!TextUtils.isEmpty(profileResponse.profile.timezone)) {
                                        timezoneEdit.setText(profileResponse.profile.timezone);
                                    } else {
                                        timezoneEdit.setText(TimeZone.getDefault().getID());
                                    }

                                    // With a location, the address text is chosen in this order:
                                    // the stored name, then street and city with optional zip and
                                    // country, then a reverse lookup from the coordinates. Without
                                    // a location, the field shows the R.string.home_address text
                                    // and homeLat and homeLon keep their earlier values.
                                    if (profileResponse.profile.location != null) {
                                        // Stored so the address picker opens at the server's home
                                        // location and the lookup below has coordinates to use.
                                        homeLat = profileResponse.profile.location.lat;
                                        homeLon = profileResponse.profile.location.lon;
                                        // Records in preferences that the server holds a home
                                        // location for this user.
                                        PreferenceStore.setUserAddressFoundOnServer(true);

                                        // The name wins whenever it is non-empty, even when street
                                        // and city are also present.
                                        if (!TextUtils.isEmpty(profileResponse.profile.location.name)) {
                                            homeAddressEdit.setText(profileResponse.profile.location.name);
                                        }
                                        // use address parts
                                        else if (!TextUtils.isEmpty(profileResponse.profile.location.city)
                                                && !TextUtils.isEmpty(profileResponse.profile.location.street)) {
                                            // For example, street S, city C, zip Z and no country
                                            // give the text "S, C, Z". A missing street or city
                                            // skips this branch entirely.
                                            StringBuilder sb = new StringBuilder();
                                            sb.append(profileResponse.profile.location.street);
                                            sb.append(", ");
                                            sb.append(profileResponse.profile.location.city);

                                            // Zip and country are each appended only when
                                            // non-empty, so no empty segment or trailing comma is
                                            // produced.
                                            if (!TextUtils.isEmpty(profileResponse.profile.location.zip)) {
                                                sb.append(", ");
                                                sb.append(profileResponse.profile.location.zip);
                                            }

                                            if (!TextUtils.isEmpty(profileResponse.profile.location.country)) {
                                                sb.append(", ");
                                                sb.append(profileResponse.profile.location.country);
                                            }

                                            homeAddressEdit.setText(sb);
                                        }
                                        // get address
                                        else if (profileResponse.profile.location.lat != 0
                                                && profileResponse.profile.location.lon != 0) {

                                            // Geocoder.isPresent exists from API 9. Without a
                                            // platform geocoder, the task falls back to the HTTP lookup.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                                // A coordinate of exactly 0 on either axis counts as
                                                // unset: lat 0, lon 10 skips the lookup. The task
                                                // writes the field only if it finds text, so a
                                                // failed lookup leaves whatever the field already
                                                // showed.
                                                if (Geocoder.isPresent()) {
                                                    new GetAddressTask(ProfileActivity.this.activity).execute(
                                                            profileResponse.profile.location.lat,
                                                            profileResponse.profile.location.lon);
                                                } else {
                                                    new GetAddressTask(ProfileActivity.this.activity).execute(homeLat, homeLon);
                                                }
                                            } else {
                                                new GetAddressTask(ProfileActivity.this.activity).execute(homeLat, homeLon);
                                            }
                                        }
                                    } else {
                                        // No location on the server: the field shows the
                                        // R.string.home_address text.
                                        homeAddressEdit.setText(R.string.home_address);
                                    }

                                    // clear cached image
                                    try {
                                        // Deletes the disk file and the memory entry cached under
                                        // the thumbnail URL. showProfileImage then downloads the
                                        // picture again instead of showing an earlier cached copy.
                                        // Any failure here is logged and ignored.
                                        com.nostra13.universalimageloader.cache.disc.DiskCache cache = ProfileActivity.this.activity.getImageLoader().getDiskCache();

                                        if (cache != null) {
                                            File file = cache.get(profileResponse.profile.thumbnail);

                                            if (file != null && file.exists()) {
                                                file.delete();
                                            }

                                            MemoryCacheUtils.removeFromCache(profileResponse.profile.thumbnail,
                                                    ProfileActivity.this.activity.getImageLoader().getMemoryCache());
                                        }
                                    } catch (Exception e) {
                                        Logger.recordMessage(TAG, "getUserProfile(): success(): " + e);
                                    }

                                    // Kept for the image menu: bigImageUrl is what the view-image
                                    // choice opens.
                                    thumbnailUrl = profileResponse.profile.thumbnail;
                                    bigImageUrl = profileResponse.profile.bigImage;

                                    // save profile details
                                    UserProfile profileDetails = PreferenceStore.getUserProfile();
                                    // The stored names are capitalized by UiUtils.capitalizeWords,
                                    // while the edit fields above keep the server's spelling.
                                    profileDetails.firstName = UiUtils.capitalizeWords(profileResponse.profile.firstName);
                                    profileDetails.lastName = UiUtils.capitalizeWords(profileResponse.profile.lastName);
                                    profileDetails.profileBigUrl = bigImageUrl;
                                    profileDetails.profileThumbnailUrl = thumbnailUrl;
                                    // noImage is what showProfileImage and showImageOptions check
                                    // to choose between initials and a server picture.
                                    profileDetails.noImage = profileResponse.profile.noImage;
                                    // Must be saved before showProfileImage, which reads the
                                    // profile back from PreferenceStore.
                                    PreferenceStore.saveUserProfile(profileDetails);
                                    showProfileImage();
                                }
                                else
                                    Logger.logMessage(TAG, "User profile fetched: no data");
                            } else { // error case
                                Logger.logMessage(TAG, "getUserProfile(): Success Case: error case");
                                if (profileResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + profileResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + profileResponse.error.msg);

                                    showMessageText(profileResponse.error.msg);
                                }

                                ProfileActivity.this.activity.hideProgressIndicator();
                            }
                        } else {
                            ProfileActivity.this.activity.hideProgressIndicator();
                        }
                    } else { // fetch error details from response
                        ProfileActivity.this.activity.hideProgressIndicator();

                        if (m != null) {
                            Logger.logMessage(TAG, "getUserProfile(): Un-success Case: " + m.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(m.errorBody());

                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "getUserProfile(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Asks the server to change the account email. Both callbacks reset the change-email
         * service cached in RequestManager. On success a confirmation dialog is shown; the email
         * label on this screen is not changed here.
         */
        public void changeEmail(final String email) {

            Logger.logMessage(TAG, "changeEmail()");

            if (activity == null || ProfileActivity.this.activity == null) {
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }
            ProfileActivity.this.activity.showProgressIndicator();

            // The address has already been checked for emptiness and format by dialog 138 before
            // it reaches this call.
            Call<CommonResponse> request = RequestManager.getInstance().getChangeEmailService(activity)
                    .changeEmail(email);

            ProfileActivity.this.activity.networkCalls.add(request);

            request.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    // Resetting after each failure means the next change-email request gets a
                    // freshly built service.
                    RequestManager.getInstance().resetChangeEmailService();

                    Logger.logMessage(TAG, "changeEmail(): ERROR Case");
                    ProfileActivity.this.activity.hideProgressIndicator();

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, ProfileActivity.this.activity.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, ProfileActivity.this.activity.getResources().getString(R.string.network_error));
                        ProfileActivity.this.activity.showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> m) {
                    // Paused case: the service is not reset on this path, only the indicator and
                    // the call list.
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    RequestManager.getInstance().resetChangeEmailService();

                    Logger.logMessage(TAG, "changeEmail(): Success Case");
                    CommonResponse commonResponse;
                    if (m != null && m.isSuccessful()) {
                        commonResponse = m.body();
                        if (commonResponse != null) {
                            if (commonResponse.status == 200) { // success
                                Logger.logMessage(TAG, "changeEmail : Success 200");
                                ProfileActivity.this.activity.hideProgressIndicator();
                                AnalyticsEvents.logAccountDelete(activity);

                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE, ProfileActivity.this.activity.getResources().getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, ProfileActivity.this.activity.getResources().getString(R.string.email_updated));
                                ProfileActivity.this.activity.showCustomDialog(1, bundle);
                            } else { // error case
                                Logger.logMessage(TAG, "changeEmail(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                    showMessageText(commonResponse.error.msg);
                                }

                                ProfileActivity.this.activity.hideProgressIndicator();
                            }
                        } else {
                            ProfileActivity.this.activity.hideProgressIndicator();
                        }
                    } else { // fetch error details from response
                        ProfileActivity.this.activity.hideProgressIndicator();

                        if (m != null) {
                            Logger.logMessage(TAG, "changeEmail(): Un-success Case: " + m.message());
                            commonResponse = ResponseParser.parseCommonResponse(m.errorBody());

                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "changeEmail(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Deletes the account on the server. On status 200 it shows dialog 53, and local session
         * data is cleared only when the user taps that dialog's OK button.
         */
        public void deleteAccount() {
            Logger.logMessage(TAG, "deleteUserAccount()");

            if (activity == null || ProfileActivity.this.activity == null) {
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }
            ProfileActivity.this.activity.showProgressIndicator();

            // No in-flight guard is used, so dialog 46 should be the only way this call is
            // started.
            Call<CommonResponse> request = RequestManager.getInstance().getUserProfileService(activity)
                    .deleteAccount();

            ProfileActivity.this.activity.networkCalls.add(request);

            request.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    Logger.logMessage(TAG, "deleteUserAccount(): ERROR Case");
                    ProfileActivity.this.activity.hideProgressIndicator();

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, ProfileActivity.this.activity.getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, ProfileActivity.this.activity.getResources().getString(R.string.network_error_account_deletion_failed));
                        ProfileActivity.this.activity.showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> m) {
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    Logger.logMessage(TAG, "deleteUserAccount(): Success Case");
                    CommonResponse commonResponse;
                    if (m != null && m.isSuccessful()) {
                        commonResponse = m.body();
                        if (commonResponse != null) {
                            if (commonResponse.status == 200) { // success
                                Logger.logMessage(TAG, "User account deleted");
                                ProfileActivity.this.activity.hideProgressIndicator();
                                AnalyticsEvents.logAccountDelete(activity);

                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE, ProfileActivity.this.activity.getResources().getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, ProfileActivity.this.activity.getResources().getString(R.string.user_account_deleted));
                                // Dialog 53 performs the logout in its OK handler; tapping outside
                                // it closes the dialog without clearing anything.
                                ProfileActivity.this.activity.showCustomDialog(53, bundle);
                            } else { // error case
                                Logger.logMessage(TAG, "deleteUserAccount(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                    showMessageText(commonResponse.error.msg);
                                }

                                ProfileActivity.this.activity.hideProgressIndicator();
                            }
                        } else {
                            ProfileActivity.this.activity.hideProgressIndicator();
                        }
                    } else { // fetch error details from response
                        ProfileActivity.this.activity.hideProgressIndicator();

                        if (m != null) {
                            Logger.logMessage(TAG, "deleteUserAccount(): Un-success Case: " + m.message());
                            commonResponse = ResponseParser.parseCommonResponse(m.errorBody());

                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_account_deletion_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "deleteUserAccount(): Un-success Case");
                            showMessageRes(R.string.network_error_account_deletion_failed);
                        }
                    }
                }
            });
        }

        /**
         * Asks the server to send a password recovery email to the given address. Unlike the other
         * requests, a transport failure shows a toast instead of a dialog. The cached
         * forgot-password service is reset after every response, and after a failure that arrives
         * while paused.
         */
        public void recoverPassword(final String email) {
            Logger.logMessage(TAG, "recoverPassword()");

            // Only the service's activity is checked, and the shared guard is not used, so
            // recovery can run alongside a profile update.
            if (activity == null) {
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }
            ProfileActivity.this.activity.showProgressIndicator();

            Call<CommonResponse> request = RequestManager.getInstance().getForgotPasswordService(activity)
                    .recoverPassword(email);

            ProfileActivity.this.activity.networkCalls.add(request);

            request.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        // Resetting here and on each response means the next recovery request
                        // builds a new service.
                        RequestManager.getInstance().resetForgotPasswordService();
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    Logger.logMessage(TAG, "recoverPassword(): ERROR Case");

                    // A cancelled call shows no toast, but the indicator is still hidden below.
                    if (!call.isCanceled()) {
                        ToastUtils.showToast(R.string.network_error, activity, false);
                    }

                    ProfileActivity.this.activity.hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> m) {
                    if (ProfileActivity.this.activity != null && activity == null) {
                        ProfileActivity.this.activity.hideProgressIndicator();
                        RequestManager.getInstance().resetForgotPasswordService();
                        ProfileActivity.this.activity.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    ProfileActivity.this.activity.networkCalls.remove(call);

                    Logger.logMessage(TAG, "recoverPassword(): Success Case");
                    // Reset before the outcome is examined, so it happens for success and error
                    // replies alike.
                    RequestManager.getInstance().resetForgotPasswordService();
                    CommonResponse commonResponse;
                    if (m != null && m.isSuccessful()) {
                        commonResponse = m.body();
                        if (commonResponse != null) {
                            if (commonResponse.status == 200) { // success
                                Logger.logMessage(TAG, "Password recovery mail sent");
                                ProfileActivity.this.activity.hideProgressIndicator();

                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.dialog_successfully_title));
                                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.recovery_email_sent));
                                ProfileActivity.this.activity.showCustomDialog(1, bundle);
                            } else { // error case
                                Logger.logMessage(TAG, "recoverPassword(): Success Case: error case");
                                if (commonResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                    showMessageText(commonResponse.error.msg);
                                }

                                ProfileActivity.this.activity.hideProgressIndicator();
                            }
                        } else {
                            ProfileActivity.this.activity.hideProgressIndicator();
                        }
                    } else { // fetch error details from response
                        ProfileActivity.this.activity.hideProgressIndicator();

                        if (m != null) {
                            Logger.logMessage(TAG, "recoverPassword(): Un-success Case: " + m.message());
                            commonResponse = ResponseParser.parseCommonResponse(m.errorBody());

                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);

                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "recoverPassword(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Deletes every row from the conversations and inbox-message content providers and logs how
     * many rows went. A null selection means no filter. Called as part of the logout in dialog 53.
     */
    private void removeConversationsInDb() {
        Logger.logLine(TAG, "removeConversationAllInDB()");
        int deletedMessages;
        int deletedInboxMessages;
        ContentResolver resolver = getContentResolver();

        //msg
        Uri deleteUri = DataContract.Conversations.CONTENT_URI;
        // resolver.delete returns the number of rows removed, which is only logged.
        deletedMessages = resolver.delete(deleteUri, null, null);

        //Inbox
        deleteUri = DataContract.InboxMessages.CONTENT_URI;

        deletedInboxMessages = resolver.delete(deleteUri, null, null);

        Logger.logLine(TAG, "removeConversationAllInDB(): Deleted MSG rows" + deletedMessages);
        Logger.logLine(TAG, "removeConversationAllInDB(): Deleted Inbox rows" + deletedInboxMessages);
    }
    /**
     * Holds one timezone row: rowView takes the click listener and nameText shows the label.
     */
    private static class TimezoneViewHolder extends RecyclerView.ViewHolder {
        public View rowView;
        public TextView nameText;

        public TimezoneViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.TextView_name);
        }
    }

    /**
     * Backs the timezone picker list. items keeps the full display list and filteredItems the rows
     * now shown. filter rebuilds filteredItems, and every bind and count reads from it.
     */
    private class TimezoneAdapter extends RecyclerView.Adapter<TimezoneViewHolder> {
        public ArrayList<String> items;
        public ArrayList<String> filteredItems;

        public TimezoneAdapter(ArrayList<String> items) {
            this.items = items;
            // Copied so that filtering never changes items.
            filteredItems = new ArrayList<>(items);
        }

        /**
         * Rebuilds filteredItems from items and refreshes the list. With null or empty text all
         * items are kept. Otherwise an item is kept when any string UiUtils.buildSuffixes returns
         * for its space-separated parts contains the text; both sides are upper-cased with the
         * default locale, so matching ignores case.
         */
        public void filter(String text) {
            ArrayList<String> newItems = new ArrayList<>();
            // items not set.
            if (items == null) {
                filteredItems = newItems;
                notifyDataSetChanged();
                return;
            }

            // Empty search: every item is copied, empty ones included.
            if (TextUtils.isEmpty(text)) {
                for (String item : items) {
                    newItems.add(item);
                }
            } else {
                for (String item : items) {
                    if (!TextUtils.isEmpty(item)) {
                        // break up to name parts
                        String[] parts = item.split(" ");
                        ArrayList<String> partList = new ArrayList<String>(Arrays.asList(parts));

                        // do ignore case check on the sub-names
                        for (String namePart : UiUtils.buildSuffixes(partList)) {
                            // Both sides are upper-cased in the default locale, so typing "york"
                            // matches "New_York".
                            if (namePart.toUpperCase(Locale.getDefault()).contains(
                                    text.toUpperCase(Locale.getDefault()))) {
                                // add to filtered list
                                newItems.add(item);
                                // Stops at the first matching part so an item is added only once.
                                break;
                            }
                        }
                    }
                }
            }

            filteredItems = newItems;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(TimezoneViewHolder holder, int position) {
            // position indexes filteredItems, so it always refers to the filtered list, not to
            // items.
            final String timezone = filteredItems.get(position);

            holder.nameText.setText(timezone);

            // A new listener is set on each bind, so a recycled row never keeps the timezone of
            // the row it showed before.
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turns the display form back into the server form, for example "Europe /
                    // Paris" into "Europe/Paris", before it goes into the field that saveProfile
                    // sends.
                    String value = timezone.replace(" / ", "/");

                    timezoneEdit.setText(value);

                    if (dialog != null) {
                        // Dismissing fires the picker's dismiss listener, which hides the progress
                        // indicator.
                        dialog.dismiss();
                    }
                }
            });
        }

        @Override
        public TimezoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_for_timezone_list, parent, false);
            return new TimezoneViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Safe when filteredItems is null, reporting zero rows.
            return (filteredItems == null) ? 0 : filteredItems.size();
        }
    }

    /**
     * Turns coordinates into address text off the main thread. It tries the platform Geocoder
     * first and falls back to the HTTP lookup in reverseGeocode when that yields nothing. The text
     * goes into homeAddressEdit.
     */
    private class GetAddressTask extends AsyncTask<Double, Void, String> {
        private double mLat;
        private double mLon;
        private Context mContext;

        public GetAddressTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected String doInBackground(Double... params) {
            // Uses the device locale, so address lines come back in the user's language where the
            // geocoder supports it.
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            String result = null;

            // Callers pass latitude first, then longitude. Fewer than two values would throw here.
            mLat = params[0];
            mLon = params[1];

            Logger.logMessage("GetAddressTask", "mLat = " + mLat + ", mLon = " + mLon);

            List<Address> addressList = null;

            try {
                // Asks for at most one result. IO and argument errors are logged and leave
                // addressList null, so the HTTP fallback runs.
                addressList = geocoder.getFromLocation(mLat, mLon, 1);
            } catch (IOException e) {
                Logger.recordMessage("GetAddressTask", "IO Exception in getFromLocation()");
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // Error message to post in the log
                String errorString = "Illegal arguments " +
                        Double.toString(mLat) +
                        " , " +
                        Double.toString(mLon) +
                        " passed to address service";
                Logger.recordMessage("GetAddressTask", errorString);
                e.printStackTrace();
            }
            // If the reverse geocode returned an address
            if (addressList != null && addressList.size() > 0) {
                // Get the first address
                Address address = addressList.get(0);
                // Format the address lines
                StringBuilder addressText = new StringBuilder();

                // getMaxAddressLineIndex is the last valid index, hence the <= test. Each line is
                // followed by a newline, so lines A and B give A, newline, B, newline.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressText.append(address.getAddressLine(i)).append("\n");
                }
                // Return the text
                result = addressText.toString();
            }

            // Also covers an address with no lines, which leaves result as an empty string. The
            // fallback does network I/O, which is allowed here because doInBackground runs on a
            // worker thread.
            if (TextUtils.isEmpty(result)) {
                result = reverseGeocode(mLat, mLon);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. Null or empty text leaves whatever the field already shows.
            if (!TextUtils.isEmpty(result)) {
                homeAddressEdit.setText(result);
            }
        }
    }

    //Method to perform reverse geo coding using Geocoding API.
    //Does not depend on the Maps SDK
    private String reverseGeocode(double lat, double lon) {
        // Calls the geocoding JSON endpoint at AppConfig.baseUrl with the device language and the
        // configured key. It returns the first formatted_address in the results, or null on any
        // URL, connection or JSON failure.
        String returnValue = null;
        //Building json string using google maps reverse geocoding api
        String builtUri = AppConfig.baseUrl + "/maps/api/geocode/json?language=" + Locale.getDefault().getLanguage();

        //Google Maps API Key
        String apiKey = AppConfig.Urls.googleMapsApiKey();
        HttpURLConnection urlConnection = null;

        try {
            StringBuilder sb = new StringBuilder(builtUri);
            // Coordinates use Java's double formatting, so 12.5 and 34.25 become
            // "&latlng=12.5,34.25".
            sb.append("&latlng=").append(lat).append(",").append(lon)
                    .append("&key=" + apiKey);
            URL url = new URL(sb.toString());

            //Create and make HTTP call
            urlConnection = (HttpURLConnection) url.openConnection();
            // For an HTTP error status, getInputStream throws IOException, which the outer catch
            // turns into a null result.
            InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
            StringBuilder jsonResults = new StringBuilder();
            int read;
            // Reads the whole body in 1024-character chunks, appending only the count actually
            // read each time.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }

            //Processing and extracting formatted address from json.
            try {
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                String status = jsonObj.getString("status");
                // The first pass reads results only when status is OK, case-insensitively.
                if ("OK".equalsIgnoreCase(status)) {
                    JSONArray predsJsonArray = jsonObj.getJSONArray("results");
                    int len = predsJsonArray.length();
                    for (int i = 0; i < len; i++) {
                        // Get individual JSON object from JSON array
                        JSONObject addrComp = predsJsonArray.getJSONObject(i);
                        //Extract formatted address from address component
                        if (addrComp.has("formatted_address")) {
                            // Extract address from JSON object
                            returnValue = addrComp.getString("formatted_address");
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                Logger.recordMessage(TAG, "Cannot process JSON results: " + e.getMessage());
            }

            //Processing and extracting formatted address from json regardless of status.
            try {
                // The second pass ignores status and overwrites returnValue with the first
                // formatted_address it finds. A body without a results array throws JSONException
                // here, which keeps the first pass's value.
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                JSONArray predsJsonArray = jsonObj.getJSONArray("results");
                int len = predsJsonArray.length();
                for (int i = 0; i < len; i++) {
                    // Get individual JSON object from JSON array
                    JSONObject addrComp = predsJsonArray.getJSONObject(i);
                    if (addrComp.has("formatted_address")) {
                        // Extract address from JSON object
                        returnValue = addrComp.getString("formatted_address");
                        break;
                    }
                }
            } catch (JSONException e) {
                Logger.recordMessage(TAG, "Cannot process JSON results" + e.getMessage());
            }
        } catch (MalformedURLException e) {
            Logger.recordMessage(TAG, "Error processing reverse geocode API URL" + e.getMessage());
        } catch (IOException e) {
            Logger.recordMessage(TAG, "Error connecting to reverse geocode API" + e.getMessage());
        } finally {
            // Runs on every path, including the exception paths.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Null when nothing usable was found; GetAddressTask then leaves the field unchanged.
        return returnValue;
    }

    /**
     * Skips a null or already recycled bitmap, so it is harmless to call twice on the same bitmap.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Create the temporary profile image file, or show a dialog when it cannot be created.
     */
    private File createImageFile() {
        // The camera, gallery, crop, decode, view and upload steps each call this method again and
        // pass its path on. They rely on getTempFile returning the same file for the same name and
        // extension. When no file can be made, it shows dialog 12 and returns null.
        File file = FileSystemHelper.getTempFile(this, "childImage", "jpg");

        // check file path.
        if (file != null) {
            return file;
        } else {
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));

            showCustomDialog(12, bundle);
        }

        return null;
    }

    private void initActionBar() {
        Logger.logMessage(TAG, "initActionbarItems()");
        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Handle results of camera, gallery, crop and home location requests
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        // Only records what came back: lastResultIntent, uploadingImage and the cropDone or
        // homeAddressChanged flag. The platform calls onResume after this method when the activity
        // comes back to the front, and the views are updated there.
        Logger.logMessage(TAG, "onActivityResult()");
        this.activity = ProfileActivity.this;
        lastResultIntent = data;

        // Reattaches the service, since onPause detached it while the other activity was in front.
        getProfileService().setActivity(this.activity);

        if (this.activity == null && data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == TAKE_PHOTO_FROM_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.logMessage(TAG, "onActivityResult(): TAKE_PHOTO_FROM_CAMERA");
                // Marks the photo as a camera shot, so a successful upload also saves it to the
                // gallery.
                uploadingImage = true;
                // The camera wrote into this temp file through EXTRA_OUTPUT, so nothing is read
                // from the result intent.
                final File file = createImageFile();
                if (file != null && file.getPath() != null) {
                    // scan file to show pictures in gallery
                    MediaUtils.scanFile(file, this.activity);

                    // Sends the temp file to the crop screen with a 1:1 aspect ratio. onResume
                    // later decodes that same path, so the crop is expected to write its result
                    // there.
                    Intent intent = new Intent(this.activity, CropImage.class);
                    intent.putExtra("image-path", file.getPath());
                    intent.putExtra("scale", true);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    startActivityForResult(intent, PICTURE_CROP);
                }
            }
        } else if (requestCode == GET_PHOTO_FROM_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.logMessage(TAG, "onActivityResult(): GET_PHOTO_FROM_GALLERY");
                uploadingImage = false;
                // The picked content URI is copied into the temp file, so crop and upload always
                // work on a local path.
                Uri photoUri = data.getData();
                if (photoUri != null) {
                    try {
                        final File file = createImageFile();
                        if (file != null && file.getPath() != null) {
                            // openInputStream throws FileNotFoundException when the picked content
                            // cannot be opened; that is caught below, so no crop starts.
                            FileSystemHelper.copyStreamToFile(
                                    this.activity.getContentResolver().openInputStream(photoUri),
                                    file.getPath());

                            // scan file to show pictures in gallery
                            MediaUtils.scanFile(file, this.activity);

                            Intent intent = new Intent(this.activity, CropImage.class);
                            intent.putExtra("image-path", file.getPath());
                            intent.putExtra("scale", true);
                            intent.putExtra("aspectX", 1);
                            intent.putExtra("aspectY", 1);
                            startActivityForResult(intent, PICTURE_CROP);
                        }
                    } catch (FileNotFoundException e) {
                        // Errors while opening or copying the picked image are logged only; the
                        // screen stays as it was.
                        Log.e(TAG, "FileNotFoundException in GET_PHOTO_FROM_GALLERY" + ": Error: " + e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY" + ": Error: " + e.getMessage());
                    }
                }
            }
        } else if (requestCode == PICTURE_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.logMessage(TAG, "onActivityResult(): PICTURE_CROP");
                // Only sets the flag; decoding waits for onResume.
                cropDone = true;
            }
        } else if (requestCode == REQUEST_CODE_UPDATE_HOME_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_UPDATE_HOME_LOCATION");
                // Only sets the flag; the new address and coordinates are read from
                // lastResultIntent in onResume.
                homeAddressChanged = true;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restores the home coordinates from saved state when recreated, otherwise from the launching
     * intent; missing keys read as 0.0. bindViews must run before fetchProfile, because the fetch
     * callbacks write into the views it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage(TAG, "onCreate()");

        setContentView(R.layout.activity_user_profile);

        this.activity = ProfileActivity.this;
        profileService = new ProfileService();
        profileService.setActivity(this);

        // On recreation, saved state wins over the intent extras.
        if (savedInstanceState != null) {
            homeLat = savedInstanceState.getDouble(ARG_LAT);
            homeLon = savedInstanceState.getDouble(ARG_LON);
        } else {
            Intent intent = getIntent();

            if (intent != null && intent.getExtras() != null) {
                homeLat = intent.getExtras().getDouble(ARG_LAT);
                homeLon = intent.getExtras().getDouble(ARG_LON);
            }
        }

        // View lookup and listeners come first; initActionBar and the fetch depend on them.
        bindViews();
        initActionBar();

        getProfileService().fetchProfile();

        AdView adView = (AdView)findViewById(R.id.ad_view);
        // The banner is loaded after the fetch is queued, so ad loading does not delay the profile
        // request.
        loadBannerAd(adView);
    }

    /**
     * Clears the menu first so repeated calls do not duplicate items. The save item is forced
     * visible whatever the menu resource declares.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");

        menu.clear();
        getMenuInflater().inflate(R.menu.profile_screen_menu, menu);

        MenuItem saveMenuItem = menu.findItem(R.id.menu_save);
        saveMenuItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the home coordinates are saved here; everything else is reloaded by the fetchProfile
     * call in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putDouble(ARG_LAT, homeLat);
        outState.putDouble(ARG_LON, homeLon);
        super.onSaveInstanceState(outState);
    }

    /**
     * Refetches the profile only while resumed and not finishing, after reattaching the service so
     * its callbacks may update the UI.
     */
    @Override
    protected void networkConnectionUp() {
        Logger.logMessage(TAG, "networkConnectionUp()");
        // reload profile
        if (isResumed && this.activity != null && !this.activity.isFinishing()) {
            Logger.logMessage(TAG, "networkConnectionUp(): Re-load user profile.");
            getProfileService().setActivity(this.activity);
            getProfileService().fetchProfile();
        }
    }

    /**
     * Resets the profile, timezone and change-password services cached in RequestManager. It also
     * clears the memory and disk caches of the ImageLoader singleton, which is shared by the whole
     * app. Cache errors are ignored.
     */
    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");
        RequestManager.getInstance().resetUserProfileService();
        RequestManager.getInstance().resetTimezoneListService();
        RequestManager.getInstance().resetChangePasswordService();
        // getImageLoader creates the singleton reference if needed; the field is set back to null
        // after the clearing.
        imageLoader = getImageLoader();
        if (imageLoader != null) {

            try {
                imageLoader.clearMemoryCache();
                imageLoader.clearDiskCache();
            } catch (Exception e) {
            }

            imageLoader = null;
        }

        super.onDestroy();
    }

    /**
     * Consumes the first press of the search key and a long press of the menu key. For the first
     * back press, the screen finishes unless showAdmobInterstitialAdsIfLoaded reports that it
     * showed an ad.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // disable search key and long-pressed menu key.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;
        }

        // back key pressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Repeated back events are not consumed and fall through to the default handling.
            if (event.getRepeatCount() == 0) {
                if (!showAdmobInterstitialAdsIfLoaded()) {
                    finish();
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Home behaves like back, delete asks for confirmation through dialog 46, and save runs the
     * same checks and upload as the save button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (!showAdmobInterstitialAdsIfLoaded()) {
                finish();
            }
        } else if (itemId == R.id.menu_delete) {
            confirmDeleteAccount();
        } else if (itemId == R.id.menu_save) {
            saveProfile();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Detaches the service so replies that arrive while away only reset progress and guards, then
     * closes the tracked dialog.
     */
    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");
        isResumed = false;

        // Must come before the dialog is closed, so callbacks firing during teardown see the
        // detached state.
        getProfileService().setActivity(null);
        //dismiss any active dialog.
        dismissActiveDialog();

        super.onPause();
    }

    /**
     * Applies results recorded by onActivityResult. At most one branch runs per resume, and the
     * home address comes first, so a pending crop waits for a later resume if both flags are set.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(TAG, "onResume()");
        isResumed = true;

        getProfileService().setActivity(this);

        // Cleared before use so a second resume does not apply the same result again.
        if (homeAddressChanged) {
            homeAddressChanged = false;

            if (lastResultIntent != null && lastResultIntent.getExtras() != null) {
                // Keys written by the address picker; a missing latitude or longitude reads as
                // 0.0.
                String address = lastResultIntent.getExtras().getString("CommonConstants#USER_HOME_ADDRESS");
                homeLat = lastResultIntent.getExtras().getDouble("CommonConstants#USER_HOME_ADDRESS_LAT");
                homeLon = lastResultIntent.getExtras().getDouble("CommonConstants#USER_HOME_ADDRESS_LON");

                homeAddressEdit.setText(address);
            } else {
                // A picker result without extras clears the home location to 0.0, 0.0 and shows
                // the R.string.home_address text.
                homeLat = 0.0;
                homeLon = 0.0;
                homeAddressEdit.setText(R.string.home_address);
            }
        } else if (cropDone) {
            // Cleared first, so a crop that fails to decode is not retried on the next resume.
            cropDone = false;

            // The previous bitmap is recycled only once the cropped file decodes; the drawable
            // holding it is replaced just below.
            final File file = createImageFile();
            // decodeFile may return null. In that case the old picture, bitmap and flags stay as
            // they were.
            Bitmap decodedBitmap = FileSystemHelper.decodeFile(file, this.activity);

            if (decodedBitmap != null) {
                // The old bitmap is recycled only after the new one has decoded, and the view gets
                // the new drawable on the next lines.
                recycleBitmap(profileBitmap);
                profileBitmap = decodedBitmap;
                // Wraps the crop in a circular drawable with a light grey border of width 1,
                // matching the displayer in getDisplayOptions for server images.
                com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable drawable =
                        new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable(profileBitmap, Color.LTGRAY, 1f);
                profileImageView.setImageDrawable(drawable);
                findViewById(R.id.TextView_member_name_initials).setVisibility(View.GONE);

                // hasCustomImage makes saveProfile upload the temp file; imageRemoved is cleared
                // because a new picture replaces the removal.
                hasCustomImage = true;
                imageRemoved = false;
            }
        }
    }

    /**
     * Opts this screen in to the base class's network receiver.
     */
    @Override
    public boolean shouldRegisterNetworkReceiver() {
        return true;
    }

    /**
     * Creates the service lazily. A service made here has no activity until setActivity is called,
     * and until then its methods return early.
     */
    private ProfileService getProfileService() {
        if (profileService == null) {
            profileService = new ProfileService();
        }
        return profileService;
    }

    /**
     * Looks up every view the screen writes to and wires the click handlers. It must run before
     * any fetch callback or showProfileImage touches those fields.
     */
    private void bindViews() {
        Logger.logMessage(TAG, "bindViews()");

        profileImageView = (ImageView) findViewById(R.id.ImageView_profile);
        emailText = (TextView) findViewById(R.id.TextView_email_id);
        imageProgress = (ProgressBar) findViewById(R.id.ProgressBar_image_load);

        // delete account
        findViewById(R.id.TextView_delete_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteAccount();
            }
        });

        // first name
        firstNameEdit = (EditText) findViewById(R.id.EditText_first_name);
        // last name
        lastNameEdit = (EditText) findViewById(R.id.EditText_last_name);
        // phone
        phoneEdit = (EditText) findViewById(R.id.EditText_phone_number);
        // emergency no
        emergencyEdit = (EditText) findViewById(R.id.EditText_emergency_phone_number);
        // home address
        homeAddressEdit = (EditText) findViewById(R.id.EditText_home_address);
        // Opens the address picker at the current coordinates. Its OK result is applied through
        // homeAddressChanged in onResume.
        homeAddressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboardAndRestore(ProfileActivity.this, firstNameEdit);

                Intent intent = new Intent(ProfileActivity.this, CarpoolAddressActivity.class);
                intent.putExtra("CarpoolAddressActivity#UPDATE_HOME_LOCATION", true);
                intent.putExtra("CarpoolAddressActivity#LAT", homeLat);
                intent.putExtra("CarpoolAddressActivity#LON", homeLon);
                startActivityForResult(intent, REQUEST_CODE_UPDATE_HOME_LOCATION);
            }
        });
        // time zone
        timezoneEdit = (EditText) findViewById(R.id.EditText_timezone);
        // Shows the device zone's display name until fetchProfile replaces it with a zone ID.
        timezoneEdit.setText(TimeZone.getDefault().getDisplayName());
        timezoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap fetches the list, which opens the picker on success; later taps
                // reuse the cached list without a request.
                if (timezones == null) {
                    getProfileService().fetchTimezones();
                } else {
                    showTimezonePicker(timezones);
                }
            }
        });

        // save changes
        findViewById(R.id.Button_save_account_changes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        // hide keyboard on touching view
        findViewById(R.id.root_view_profile_screen).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the touch continue to other handlers after the keyboard is
                // hidden.
                UiUtils.hideKeyboardAndRestore(ProfileActivity.this, firstNameEdit);
                return false;
            }
        });

        // change password & forgot password only for accounts with the "app" provider
        UserProfile profile = PreferenceStore.getUserProfile();
        if (profile != null) {
            // Change-password and forgot-password controls appear only for accounts whose provider
            // equals "app", ignoring case; other providers keep them hidden.
            if (profile.provider != null && profile.provider.equalsIgnoreCase("app")) {
                // change password
                findViewById(R.id.Button_change_password).setVisibility(View.VISIBLE);
                findViewById(R.id.Button_change_password).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v != null && v.getContext() != null) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.change_password));
                            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.change_password));
                            // The bundle must carry both keys to pass showCustomDialog's check,
                            // even though case 19 takes its title from its own layout.
                            activity.showCustomDialog(19, bundle);
                        }
                    }
                });
                // forgot password
                TextView forgetPwd = (TextView) findViewById(R.id.TextView_forgot_password);
                // set html text.
                forgetPwd.setText(UiUtils.toSpannedHtml(getString(R.string.forgot_password_html)));
                forgetPwd.setVisibility(View.VISIBLE);
                forgetPwd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiUtils.hideKeyboardAndRestore(activity, firstNameEdit);

                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, getResources().getString(R.string.recover_password));
                        bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.recover_password));
                        // Opens dialog 18, which is prefilled with the stored email.
                        showCustomDialog(18, bundle);
                    }
                });
            }
        }

        // hint for emergency number
        findViewById(R.id.ImageView_hint_emergency_num).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboardAndRestore(activity, firstNameEdit);

                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.emergency_no_hint));
                // Plain OK dialog explaining what the emergency number field is for.
                showCustomDialog(1, bundle);
            }
        });

        UiUtils.hideKeyboardAndRestore(this, firstNameEdit);

        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, "");
                bundle.putString(DIALOG_MESSAGE, "");
                // Dialog 138 sets its own title from resources; the bundle here only has to
                // contain both keys.
                showCustomDialog(138, bundle);

                UiUtils.hideKeyboardAndRestore(activity, firstNameEdit);
            }
        });
    }

    /**
     * Asks for storage permission through the base class, then opens the system picker for any
     * image type. The result comes back as GET_PHOTO_FROM_GALLERY; a denial does nothing.
     */
    private void pickFromGallery() {
        checkPermissionAndRun(R.string.permission_for_storage,
                R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent,
                                GET_PHOTO_FROM_GALLERY);
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }

    /**
     * Requests camera permission and then storage permission, one after the other. Only with both
     * granted does it launch the camera, with the temp file as the output; a denial at either step
     * does nothing.
     */
    private void startCameraCapture() {
        checkPermissionAndRun(R.string.permission_for_camera,
                R.string.need_to_allow_access_to_camera,
                R.string.permission_toast_for_camera,
                Manifest.permission.CAMERA,
                new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        checkPermissionAndRun(R.string.permission_for_storage,
                                R.string.need_to_allow_access_to_storage,
                                R.string.permission_toast_for_storage,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                new PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // create temporary file
                                        final File file = createImageFile();
                                        if (file != null) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                        FileProvider.getUriForFile(MainApplication.appContext,
                                                                "com.brirorix.instateam.provider",
                                                                file));
                                            } else {
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                        Uri.fromFile(file));
                                            }

                                            startActivityForResult(intent, TAKE_PHOTO_FROM_CAMERA);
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
     * Builds the photo menu from the picture state, checked in this order: no server image, image
     * marked removed, new local crop, server image. Camera appears only when UiUtils.hasCamera is
     * true, remove only when a picture is showing, and view only for a server image. A lone
     * gallery choice skips the menu and opens the picker directly.
     */
    private void showImageOptions() {
        Logger.logLine(TAG, "showImageUploadOptions()");

        dismissActiveDialog();

        Resources resource = getResources();
        final CharSequence[] choices;
        if (PreferenceStore.getUserProfile().noImage) { // default image
            if (!UiUtils.hasCamera(ProfileActivity.this)) {
                choices = new String[]{
                        resource.getString(R.string.gallery)};
            } else {
                choices = new String[]{
                        resource.getString(R.string.camera),
                        resource.getString(R.string.gallery)};
            }
        } else if (imageRemoved) { // image removed
            if (!UiUtils.hasCamera(ProfileActivity.this)) {
                choices = new String[]{
                        resource.getString(R.string.gallery)};
            } else {
                choices = new String[]{
                        resource.getString(R.string.camera),
                        resource.getString(R.string.gallery)};
            }
        } else if (hasCustomImage) { // custom image changed
            if (!UiUtils.hasCamera(ProfileActivity.this)) {
                choices = new String[]{
                        resource.getString(R.string.gallery),
                        resource.getString(R.string.remove_image)};
            } else {
                choices = new String[]{
                        resource.getString(R.string.camera),
                        resource.getString(R.string.gallery),
                        resource.getString(R.string.remove_image)};
            }
        } else { // user profile image
            if (!UiUtils.hasCamera(ProfileActivity.this)) {
                choices = new String[]{
                        resource.getString(R.string.gallery),
                        resource.getString(R.string.view_image),
                        resource.getString(R.string.remove_image)};
            } else {
                choices = new String[]{
                        resource.getString(R.string.camera),
                        resource.getString(R.string.gallery),
                        resource.getString(R.string.view_image),
                        resource.getString(R.string.remove_image)};
            }
        }

        // Without a camera in the no-image or removed states, the only choice is gallery, so no
        // menu is shown.
        if (!UiUtils.hasCamera(ProfileActivity.this) && choices.length == 1 &&
                choices[0].equals(resource.getString(R.string.gallery))) {

            pickFromGallery();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.add_picture_via);
            builder.setItems(choices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();

                    // Choices are matched by their label text, so the four labels must stay
                    // distinct.
                    if (choices[item].equals(getResources().getString(R.string.camera))) {
                        startCameraCapture();
                    } else if (choices[item].equals(getResources().getString(R.string.gallery))) {
                        pickFromGallery();
                    } else if (choices[item].equals(getResources().getString(R.string.view_image))) {
                        Intent intent = new Intent(ProfileActivity.this, ImageActivity.class);

                        String filepathOrUrl = null;

                        final File file = createImageFile();

                        // The value goes to ImageActivity in one extra that holds either a local
                        // path or a URL.
                        if (hasCustomImage) {
                            filepathOrUrl = (file != null) ? file.getAbsolutePath() : null;
                        } else {
                            filepathOrUrl = bigImageUrl;
                        }

                        intent.putExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL",
                                filepathOrUrl);
                        startActivity(intent);
                    } else if (choices[item].equals(getResources().getString(R.string.remove_image))) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.delete_image));
                        // Asks for confirmation through dialog 11; nothing changes until the user
                        // taps yes.
                        activity.showCustomDialog(11, bundle);
                    }
                }
            });
            // Stored in the shared field so onPause and later dialogs can dismiss it.
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Checks that first and last name are non-blank after trimming, showing dialog 25 or 26 and
     * stopping at the first failure. It then collects the trimmed fields into the request map and
     * passes them to updateProfile with the image choice.
     */
    private void saveProfile() {
        Logger.logMessage(TAG, "saveUserProfile()");

        UiUtils.hideKeyboardAndRestore(this, firstNameEdit);

        //Checking if the first name filed is empty
        String firstName = firstNameEdit.getText().toString().trim();
        // A field holding only spaces counts as empty, because the value is trimmed first.
        if (TextUtils.isEmpty(firstName)) {
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_first_name));
            showCustomDialog(25, bundle);
            return;
        }

        //Checking if the last name filed is empty
        String lastName = lastNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(lastName)) {
            Bundle bundle = new Bundle(2);
            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_last_name));
            showCustomDialog(26, bundle);
            return;
        }

        // LOAD params
        HashMap<String, String> userParams = new HashMap<String, String>();
        // first name
        userParams.put("firstName", firstName);
        // last name
        userParams.put("lastName", lastName);
        // phone number
        userParams.put("phone", phoneEdit.getText().toString().trim());
        // emergency number
        userParams.put("emergencyNumber", emergencyEdit.getText().toString().trim());
        // time zone
        userParams.put("timezone", timezoneEdit.getText().toString().trim());

        //Getting the image file.
        final File imageFile;
        // A removed image sends no file plus the removeAttachment flag. Otherwise the temp file is
        // sent only while hasCustomImage says a new crop is showing.
        if (imageRemoved) {
            imageFile = null;

            userParams.put("removeAttachment", "true");
        } else {
            imageFile = (activity.hasCustomImage) ? activity.createImageFile() : null;
        }

        // updateProfile may return at once if another update or a password change holds the shared
        // guard.
        getProfileService().updateProfile(userParams, imageFile);
    }

    /**
     * Opens dialog 46; only its yes button calls deleteAccount.
     */
    private void confirmDeleteAccount() {
        UiUtils.hideKeyboardAndRestore(this, firstNameEdit);

        Bundle bundle = new Bundle(2);
        bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.app_name));
        bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.delete_user_account_msg));
        activity.showCustomDialog(46, bundle);
    }

    /**
     * Dismiss active dialog if necessary
     */
    private void dismissActiveDialog() {
        // Safe to call with no dialog; a dialog that is no longer showing can be dismissed again.
        Logger.logLine(TAG, "dismissActiveDialog()");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Builds and shows one dialog by id, replacing the tracked dialog; args must hold both keys,
     * otherwise it only logs. Ids 1 and 12 are plain OK messages, 11 confirms image removal, 18
     * and 138 ask for an email, 19 for a password pair, 25 and 26 refocus an empty name field, 46
     * confirms deletion and 53 logs out. An unknown id still shows a bare dialog.
     */
    private void showCustomDialog(int id, Bundle args) {
        if (args != null && args.containsKey(DIALOG_TITLE) && args.containsKey(DIALOG_MESSAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // swallow the search key
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Consumes only the first press of the search key; other keys keep their
                    // default handling.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });

            switch (id) {
                case 1: {
                    builder.setTitle(args.getString(DIALOG_TITLE));
                    builder.setMessage(args.getString(DIALOG_MESSAGE));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // dialog is the field, which at click time holds this dialog unless
                            // another one has since replaced it.
                            dialog.dismiss();
                        }
                    });
                    break;
                }

                case 11: { // remove image
                    builder.setTitle(args.getString(DIALOG_TITLE));
                    builder.setMessage(args.getString(DIALOG_MESSAGE));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                            // Only marks the removal; nothing reaches the server until the next
                            // save.
                            imageRemoved = true;
                            // set image removed icon
                            TextView initialsText = (TextView) findViewById(R.id.TextView_member_name_initials);
                            // Without a server image, the initials avatar is shown again; with
                            // one, the add-image drawable is shown and the initials are hidden.
                            if (PreferenceStore.getUserProfile().noImage) {
                                initialsText.setVisibility(View.VISIBLE);
                                int imgSize = UiUtils.dpToPixels(64f);
                                // A 64dp square avatar coloured from the current name fields, so
                                // the colour follows edits that are not yet saved.
                                InitialsDrawable drawable = new InitialsDrawable(imgSize, imgSize,
                                        AvatarColors.getColorForNames(firstNameEdit.getText().toString().trim(),
                                                lastNameEdit.getText().toString().trim()),
                                        Color.LTGRAY, 1f);

                                profileImageView.setImageDrawable(drawable);
                            } else {
                                profileImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.add_image));
                                initialsText.setVisibility(View.GONE);
                            }

                            // The crop bitmap is no longer displayed, so it is freed here.
                            recycleBitmap(profileBitmap);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                }

                case 12: {
                    builder.setTitle(args.getString(DIALOG_TITLE));
                    builder.setMessage(args.getString(DIALOG_MESSAGE));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                }

                case 18: { // recover password
                    // Inflated with no parent because AlertDialog attaches it as the custom view.
                    final View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_password_recovery, null);

                    UiUtils.setDialogTitle(R.string.recover_password, dialogLayout.findViewById(R.id.RelativeLayout_title_container_ref));

                    builder.setView(dialogLayout);

                    final EditText emailIdEditText = (EditText) dialogLayout.findViewById(R.id.EditText_email_id);
                    // Prefilled with the stored email, so the common case needs no typing.
                    emailIdEditText.setText(PreferenceStore.getUserEmailId());

                    builder.setPositiveButton(R.string.recover, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // check email id
                            String email = emailIdEditText.getText().toString().trim();
                            // AlertDialog buttons close the dialog after their listener runs, so
                            // an empty or invalid email leaves a toast and the dialog closed.
                            if (TextUtils.isEmpty(email)) {
                                ToastUtils.showToast(R.string.enter_email_id, activity, true);
                                return;
                            }
                            // check email id valid
                            if (!EmailUtils.isValidEmail(email, true)) {
                                ToastUtils.showToast(R.string.invalid_email_id, activity, true);
                                return;
                            }

                            // The keyboard is hidden after the request is queued.
                            getProfileService().recoverPassword(email);

                            UiUtils.hideKeyboard(activity, dialogLayout);
                        }
                    });
                    break;
                }

                case 19: { // change password
                    // inflate layout.
                    final View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_change_password, null);

                    UiUtils.setDialogTitle(R.string.change_password, dialogLayout.findViewById(R.id.RelativeLayout_title_container_ref));

                    builder.setView(dialogLayout);

                    final TextView emailIdTextView = (TextView) dialogLayout.findViewById(R.id.TextView_Email_id);
                    emailIdTextView.setText(PreferenceStore.getUserEmailId());

                    // old password
                    final EditText oldPasswordEditText = (EditText) dialogLayout.findViewById(R.id.EditText_old_password);

                    // new password
                    final EditText newPasswordEditText = (EditText) dialogLayout.findViewById(R.id.EditText_new_password);

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // check old password
                            String oldPassword = oldPasswordEditText.getText().toString().trim();
                            // Both passwords are trimmed, so leading and trailing spaces are never
                            // sent.
                            if (TextUtils.isEmpty(oldPassword)) {
                                ToastUtils.showToast(R.string.enter_old_password, activity, true);

                                oldPasswordEditText.setText("");
                                oldPasswordEditText.requestFocus();
                                return;
                            }

                            // check new password
                            String newPassword = newPasswordEditText.getText().toString().trim();
                            if (TextUtils.isEmpty(newPassword)) {
                                ToastUtils.showToast(R.string.enter_new_password, activity, true);

                                newPasswordEditText.setText("");
                                newPasswordEditText.requestFocus();
                                return;
                            }

                            // check old and new password match
                            if (oldPassword.equals(newPassword)) {
                                ToastUtils.showToast(R.string.password_are_equal, activity, true);

                                return;
                            }

                            // Skipped inside changePassword while a profile update holds the
                            // shared guard.
                            activity.getProfileService().changePassword(oldPassword, newPassword);
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            UiUtils.hideKeyboard(activity, dialogLayout);
                        }
                    });
                    break;
                }

                case 25: { // first name empty
                    builder.setTitle(args.getString(DIALOG_TITLE));
                    builder.setMessage(args.getString(DIALOG_MESSAGE));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();

                            // Clears the field, which may hold only spaces, and moves the cursor
                            // there.
                            firstNameEdit.setText(null);
                            firstNameEdit.requestFocus();
                        }
                    });
                    break;
                }

                case 26: { // last name empty
                    builder.setTitle(args.getString(DIALOG_TITLE));
                    builder.setMessage(args.getString(DIALOG_MESSAGE));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();

                            // Same handling as case 25, for the last name field.
                            lastNameEdit.setText(null);
                            lastNameEdit.requestFocus();
                        }
                    });
                    break;
                }

                case 53: { // account deleted: log out
                    builder.setTitle(args.getString(DIALOG_TITLE));
                    builder.setMessage(args.getString(DIALOG_MESSAGE));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();

                            // clear stored user data
                            PreferenceStore.setLoginToken(null);
                            // Together with the line above, clears the stored token, session,
                            // profile, email, member id and schedule filter, and resets the
                            // address and carpool flags.
                            PreferenceStore.setUserSession(null);
                            PreferenceStore.saveUserProfile(null);
                            PreferenceStore.setUserEmailId(null);
                            PreferenceStore.setUserMemberId(null);
                            PreferenceStore.setScheduleFilterJson(null);
                            PreferenceStore.setUserAddressFoundOnServer(false);
                            PreferenceStore.setUserAllowedCarpooling(false);

                            // reset forms agreed by user
                            PreferenceStore.setMediaAgreed(false);
                            PreferenceStore.setPaymentItemAgreed(false);
                            PreferenceStore.setTeamAccountAgreed(false);

                            // reset facebook login data
                            if (PreferenceStore.isUserAuthenticatedViaFacebook()) {
                                // Users who signed in through Facebook are also logged out of the
                                // Facebook login SDK, and the related flags are reset.
                                Logger.logMessage(TAG, "logoutUser(): reset facebook login data");
                                LoginManager.getInstance().logOut();
                                PreferenceStore.setUserAuthenticatedViaFacebook(false);
                                PreferenceStore.setUserInfoSentToServer(false);
                                PreferenceStore.setFacebookLoginFromShare(false);
                            }

                            // Local conversations and inbox rows go with the account.
                            removeConversationsInDb();

                            // The inbox etag is reset together with the deleted inbox rows, so the
                            // next sync does not start from the old value.
                            PreferenceStore.setInboxMsgEtag(0L);

                            // goto login screen
                            Intent intent = new Intent(ProfileActivity.this,
                                    LoginActivity.class);
                            // Asks the login screen to open HomeActivity after sign-in. This
                            // screen and any running HomeActivity are then finished, so back
                            // cannot return to them.
                            intent.putExtra("LoginActivity#IS_NEW_SCREEN_LAUNCH_NEEDED", true);
                            intent.putExtra("LoginActivity#NEW_SCREEN_CLASS_NAME", HomeActivity.class.getName());
                            startActivity(intent);
                            finish();

                            if (HomeActivity.getInstance() != null) {
                                HomeActivity.getInstance().finish();
                            }
                        }
                    });
                    break;
                }

                case 46: { // confirm account deletion
                    builder.setTitle(args.getString(DIALOG_TITLE));
                    builder.setMessage(args.getString(DIALOG_MESSAGE));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                            // The request starts only after the user confirms; the result arrives
                            // as dialog 1 or 53.
                            getProfileService().deleteAccount();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                }

                case 138: { // change email id
                    // inflate layout.
                    final View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_password_recovery, null);

                    // Reuses the password-recovery layout with its own title and a new-email hint,
                    // and leaves the field empty.
                    UiUtils.setDialogTitle(R.string.change_email_id, dialogLayout.findViewById(R.id.RelativeLayout_title_container_ref));

                    builder.setView(dialogLayout);

                    final EditText emailIdEditText = (EditText) dialogLayout.findViewById(R.id.EditText_email_id);
                    emailIdEditText.setHint(R.string.enter_new_email_id);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            String email = emailIdEditText.getText().toString().trim();
                            if (TextUtils.isEmpty(email)) {
                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.enter_email_id));
                                // A validation error replaces this dialog with a plain message
                                // dialog, so the user must reopen the email dialog to retry.
                                showCustomDialog(1, bundle);
                                return;
                            }
                            if (!EmailUtils.isValidEmail(email, true)) {
                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.invalid_email_id));
                                showCustomDialog(1, bundle);
                                return;
                            }

                            // Only a non-empty, valid address reaches the server.
                            getProfileService().changeEmail(email);

                            UiUtils.hideKeyboard(activity, dialogLayout);
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            UiUtils.hideKeyboard(activity, dialogLayout);
                        }
                    });
                    break;
                }

                default: {
                    break;
                }
            }

            // Only one dialog is tracked. The previous one is closed before the field is
            // reassigned; otherwise it would stay on screen untracked.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return;
        }

        // Reached when args is null or lacks either key; no dialog is shown.
        Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
    }

    /**
     * Reuses the ImageLoader singleton; onDestroy sets the field back to null after clearing its
     * caches.
     */
    private ImageLoader getImageLoader() {
        if (this.imageLoader == null) {
            this.imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Built once and reused. It shows a person icon while loading, for an empty URI and on
     * failure, caches in memory and on disk, and draws the picture as a circle with a light grey
     * border of width 1.
     */
    private DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_action_person)
                    .showImageForEmptyUri(R.drawable.ic_action_person)
                    .showImageOnFail(R.drawable.ic_action_person)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY,
                            1f))
                    .build();
        }

        return displayOptions;
    }

    /**
     * show thumbnail image
     */
    private void showProfileImage() {
        // Draws the picture from the profile stored in PreferenceStore. It shows initials on a
        // coloured circle when noImage is set or there is no thumbnail URL, and otherwise loads
        // the thumbnail through ImageLoader with a progress bar. It also reattaches the click
        // listener that opens showImageOptions.
        final TextView initialsTextView = (TextView) activity.findViewById(R.id.TextView_member_name_initials);

        // hide initials and progress bar
        initialsTextView.setVisibility(View.GONE);
        imageProgress.setVisibility(View.GONE);

        UserProfile profile = PreferenceStore.getUserProfile();
        // if no image use initials
        if (profile.noImage || TextUtils.isEmpty(profile.profileThumbnailUrl)) {
            StringBuilder sb = new StringBuilder();
            StringBuilder name = new StringBuilder();

            if (!TextUtils.isEmpty(profile.firstName)) {
                if (!TextUtils.isEmpty(profile.lastName)) {
                    name.append(profile.firstName.trim()).append(" ").append(profile.lastName.trim());
                } else {
                    name.append(profile.firstName.trim());
                }
            }

            // The first letter of the joined name, upper-cased: "ann lee" gives "A", and an empty
            // name gives no letter.
            String text = name.length() > 0 ? name.substring(0, 1).toUpperCase(Locale.getDefault()) : "";
            sb.append(text);

            // The second word of the joined name supplies the second initial. That is the last
            // name only when the first name has no space: "ann" plus "lee" gives "AL", while "mary
            // ann" plus "lee" gives "MA".
            String[] parts = name.toString().split(" ");
            if (parts.length > 1) {
                if (!TextUtils.isEmpty(parts[1])) {
                    sb.append(parts[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                }
            }

            initialsTextView.setText(sb.toString());
            initialsTextView.setVisibility(View.VISIBLE);

            int imgSize = UiUtils.dpToPixels(64f);
            // The colour is derived from the stored first and last names, so the same user always
            // gets the same colour.
            InitialsDrawable drawable = new InitialsDrawable(imgSize, imgSize,
                    AvatarColors.getColorForNames(profile.firstName, profile.lastName),
                    Color.LTGRAY, 1f);
            profileImageView.setImageDrawable(drawable);
        }
        // use image url
        else {
            if (!TextUtils.isEmpty(profile.profileThumbnailUrl)) {
                // The false argument means the loader does not check the view's actual size when
                // decoding.
                com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAware =
                        new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(profileImageView, false);
                activity.getImageLoader().displayImage(profile.profileThumbnailUrl,
                        imageAware,
                        getDisplayOptions(),
                        new ImageFailListener( activity, imageAware ){

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);

                                // Progress-bar changes are skipped when the view or its context is
                                // null.
                                if (view != null && (view.getContext() != null)) {
                                    if (imageProgress != null) {
                                        imageProgress.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                                if (view != null && (view.getContext() != null)) {
                                    if (imageProgress != null) {
                                        imageProgress.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                          FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);

                                if (view != null && (view.getContext() != null)) {
                                    if (imageProgress != null) {
                                        imageProgress.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                super.onLoadingCancelled(imageUri, view);

                                if (view != null && (view.getContext() != null)) {
                                    if (imageProgress != null) {
                                        imageProgress.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
            } else {
                imageProgress.setVisibility(View.GONE);
            }
        }

        // set image click listener
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboardAndRestore(ProfileActivity.this, firstNameEdit);
                showImageOptions();
            }
        });
    }

    // show drop-down list of time zones
    private void showTimezonePicker(ArrayList<String> timezones) {
        // Shows the timezone list in a dialog built from the contacts-picker layout, with a live
        // search box. Names are shown with spaced slashes, for example "Asia/Tokyo" as "Asia /
        // Tokyo", and converted back when a row is tapped.
        ArrayList<String> displayTimezones = new ArrayList<>();
        for (String timezone : timezones) {
            displayTimezones.add(timezone.replace("/", " / "));
        }

        // inflate dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_add_email_contacts, null);
        // hide select all check-box
        dialogView.findViewById(R.id.checkBox_select_contact_all).setVisibility(View.GONE);
        // change dialog title
        ((TextView) dialogView.findViewById(R.id.custom_dialog_textView_title)).setText(
                getResources().getString(R.string.select_timezone));

        // show empty page.
        dialogView.findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);

        // NpaLinearLayoutManager is the project's linear layout manager, used here as it is
        // elsewhere in the app.
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.RecyclerView_email_contact_list);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(this));
        // The adapter owns the display list; the timezones list passed in stays in the server
        // form.
        final TimezoneAdapter timezoneAdapter = new TimezoneAdapter(displayTimezones);
        recyclerView.setAdapter(timezoneAdapter);

        final ImageView resetImageView = (ImageView) dialogView.findViewById(R.id.ImageView_reset_filter);
        final EditText searchBox = (EditText) dialogView.findViewById(R.id.EditText_search);
        // filter on search text changes
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
                // apply filter
                String searchText = text.toString().trim();
                // Filtering runs after every edit. The reset icon is shown only while the trimmed
                // text is non-empty.
                timezoneAdapter.filter(searchText);
                // show reset button
                if (TextUtils.isEmpty(searchText)) {
                    resetImageView.setVisibility(View.GONE);
                } else {
                    resetImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // on enter key hide keyboard and show results
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, done, a bare enter key, or an action with no key event all just hide the
                // keyboard. The list is already filtered while the user types.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_NULL ||
                        event == null ||
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    UiUtils.hideKeyboardAndRestore(ProfileActivity.this, searchBox);
                    // Search done.
                    return true;
                }
                return false;
            }
        });
        // reset search filter
        resetImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null restores the full list. Clearing the box then fires afterTextChanged, which
                // filters again with empty text and hides the icon.
                timezoneAdapter.filter(null);

                resetImageView.setVisibility(View.GONE);
                searchBox.setText(null);
            }
        });
        // hide keyboard on touch
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardAndRestore(ProfileActivity.this, searchBox);
                // Returning false keeps scrolling and row clicks working after the keyboard is
                // hidden.
                return false;
            }
        });

        // show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setView(dialogView);
        builder.setCancelable(true);

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses through the field, which holds this picker until another
                        // dialog replaces it.
                        ProfileActivity.this.dialog.dismiss();
                    }
                });

        // dismiss existing dialog
        if (ProfileActivity.this.dialog != null) {
            // Any earlier tracked dialog, such as an error message, is closed before the picker
            // takes its place.
            ProfileActivity.this.dialog.dismiss();
            ProfileActivity.this.dialog = null;
        }

        ProfileActivity.this.dialog = builder.create();
        // However the picker closes, the progress indicator is hidden, unless the activity is
        // finishing.
        ProfileActivity.this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity != null && !activity.isFinishing()) {
                    activity.hideProgressIndicator();
                }
            }
        });
        // Tapping outside the list closes the picker without changing the field.
        ProfileActivity.this.dialog.setCanceledOnTouchOutside(true);
        ProfileActivity.this.dialog.show();
    }
}
