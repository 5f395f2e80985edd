/*
 * Lets a team admin edit a team's name, organization, info link, category, type, season dates,
 * location, privacy, picture, payment account and two-factor setting, and deactivate or delete the
 * team. onCreate binds the views, then TeamApiHelper.loadTeamDetails fetches the team and copies
 * it into fields that populateViews writes into the form. Save runs updateTeam, which validates
 * and passes a string map to updateTeamRequest. TeamApiHelper and TeamTypeAdapter are static
 * nested classes that reach the screen through the static instance field; the helper's activity
 * field is nulled in onPause and set again in onActivityResult and onResume, so callbacks that
 * arrive while paused only clear state. Results from started screens set flags in
 * onActivityResult, and onResume then acts on them.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.PayPalTeamConnectRequest;
import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamAccountConnectResponse;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.TeamType;
import com.brirorix.instateam.model.TeamTypeResponse;
import com.brirorix.instateam.model.TeamTypeValue;
import com.brirorix.instateam.model.post.RequestStripeLink;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.BoundedDatePickerDialog;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.SignatureUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditTeamDetailsActivity extends BaseActivity
{
    /**
     * The running screen, shared with the static nested classes so they can reach its fields,
     * views and dialogs. onCreate assigns it and onActivityResult assigns it again. TeamApiHelper
     * callbacks and the adapter's row click dereference it directly.
     */
    private static EditTeamDetailsActivity instance;
    /**
     * True when the picked image came from the camera (request code 1) and false for a gallery
     * pick (request code 2). After a successful update that uploaded a file, handleUpdateResponse
     * copies that file to the gallery and clears this flag.
     */
    private boolean cameraImage;
    /**
     * Gateway of the linked payee account, set in bindPaymentAccount from the loaded team.
     * unlinkPaymentAccount treats 2 as PayPal and 1 as Stripe; with any other value the Unlink
     * button sends nothing.
     */
    private int paymentGateway;
    /**
     * Admin count from the server. Above 1, the delete confirmation uses the multi-admin text; at
     * 0 or 1 it uses the single-admin text.
     */
    private int adminCount = 0;
    /**
     * Team coordinates as loaded, passed to the address picker as its starting point.
     * onActivityResult overwrites them with each picked point, so the next pick is compared with
     * the newest location rather than the loaded one.
     */
    private double teamLat;
    private double teamLon;
    /**
     * Coordinates picked in the address screen. They stay 0.0 until a pick, and updateTeamOnServer
     * sends lat and lon only when both are non-zero, so an update without a pick leaves the
     * location out.
     */
    private double newLat;
    private double newLon;
    /**
     * Set for request code 5 with RESULT_OK. onResume clears it and copies the organization name
     * from lastIntent into the field.
     */
    private boolean organizationChanged;
    /**
     * Set when TwoFactorAuthActivity returned an on/off flag rather than a PIN. onResume clears it
     * and sets the 2FA checkbox to tfaEnabled.
     */
    private boolean tfaToggleResult;
    /**
     * True when the picked coordinates differ from the previous ones. onResume then calls
     * updateTeam, so a new location saves the whole form straight away.
     */
    private boolean addressChanged;
    /**
     * Keeps writes from overlapping: deactivateTeam and updateTeamRequest return at once while it
     * is true. Their callbacks, and the unlink callbacks, set it back to false.
     */
    private boolean requestInProgress = false;
    /**
     * True once a cropped image has been decoded and shown. updateTeamOnServer then uploads the
     * temp file, and the upload menu's view option shows that file instead of the server URL.
     */
    private boolean localImageSet;
    /**
     * Set when the crop screen (request code 3) returns RESULT_OK. onResume clears it, decodes the
     * temp file and shows it.
     */
    private boolean imageCropped;
    /**
     * Set when the payment account screen (request code 6) returns RESULT_OK. onResume clears it
     * and reloads the team so the payment section shows the current account.
     */
    private boolean payeeSelected;
    /**
     * Set when TwoFactorAuthActivity returns a PIN. onResume clears it and calls
     * unlinkPaymentAccount again, which now has the PIN and goes on to the confirmation.
     */
    private boolean tfaPinReceived;
    /**
     * True after the user confirms removing the picture. The next update then sends
     * removeAttachment instead of a file, and the upload menu leaves out its view and remove
     * entries. A successful update or a newly decoded crop sets it back to false.
     */
    private boolean imageRemoved;
    /**
     * Loaded autoAccept flag, used to check the auto-accept box.
     */
    private boolean isOpenTeam = false;
    private boolean isPrivateTeam;
    /**
     * Loaded memberOnly flag. The checkbox on screen shows its inverse; see populateViews.
     */
    private boolean teamWithParents;
    private boolean seasonEventsOnly;
    /**
     * Copied from the loaded team. It decides whether the member-messaging box may stay checked
     * and whether updateTeamOnServer sends disableMemberMessage.
     */
    private boolean hasActiveSubscription;
    /**
     * Whether the team uses two-factor authentication. When true, unlinking a payment account
     * first needs a PIN, and the unlink requests carry a timestamp and a signature.
     */
    private boolean tfaEnabled;
    /**
     * Set when a loadTeamDetails response arrives while the screen is paused; that response is not
     * applied. onResume clears the flag and loads the details again.
     */
    private boolean detailsReloadPending;

    private String payeeAccountId;
    /**
     * PIN from TwoFactorAuthActivity, used to sign the unlink requests. Each unlink response
     * callback sets it back to null, so the next unlink asks for a new PIN.
     */
    private String tfaPin;
    /**
     * Identifies the team in every request. It comes from the caller's intent or the saved state,
     * and a successful loadTeamDetails overwrites it with the server's value.
     */
    private String teamId;
    /**
     * Sent with teamId when loading the details, and passed to the analytics events for edit and
     * delete.
     */
    private String teamCode;
    private String teamName;
    private String clubName;
    private String teamInfoUrl;
    private String paypalId;
    private String teamImageUrl;
    private String teamBigImageUrl;
    private String teamCategory;
    private String teamType;
    /**
     * Season dates in the server's form, parsed as yyyy-MM-dd in populateViews. While editing, the
     * form keeps its dates in the tags of the two date views instead.
     */
    private String seasonStartDate;
    private String seasonEndDate;

    /**
     * Flat list of team type values with their groups, used by the type suggestions. It is null
     * after the server returns no types.
     */
    private ArrayList<TeamTypeValue> teamTypeList;
    private TeamTypeAdapter teamTypeAdapter;
    private TeamApiHelper teamActions;
    /**
     * The dialog this screen is currently showing. Each new dialog dismisses the previous one
     * before it is assigned, and onPause dismisses it.
     */
    private AlertDialog activeDialog;
    /**
     * Result intent of the most recent onActivityResult call; onResume reads the organization name
     * from it.
     */
    private Intent lastIntent;
    /**
     * Bitmap behind the cropped image in the picture view. It is recycled when a new crop replaces
     * it or when the picture is removed.
     */
    private Bitmap pickedBitmap;
    private ImageLoader imageLoader;
    private DisplayImageOptions teamImageOptions;
    private DisplayImageOptions personImageOptions;

    private ImageView teamPictureView;
    private ImageView adminIcon;
    private ImageView smsIcon;
    private CheckBox autoAcceptCheck;
    private CheckBox privateCheck;
    private CheckBox seasonEventsOnlyCheck;
    private EditText teamNameInput;
    private EditText organizationNameInput;
    private EditText teamInfoUrlInput;
    private TextView teamCategoryView;
    private AutoCompleteTextView teamTypeInput;
    private TextView addTeamImageLabel;
    private TextView seasonStartDateView;
    private TextView seasonEndDateView;
    private TextView subscriptionStatusView;
    private RelativeLayout seasonInfoContainer;

    /**
     * Runs the screen's Retrofit calls and applies their results to the screen held in the static
     * instance field. The activity field also marks whether the screen is in front: while it is
     * null, callbacks only clear progress and busy state, and no dialog is shown. Each call is
     * added to instance.networkCalls before it is enqueued and removed again in its callbacks.
     */
    public static class TeamApiHelper
    {
        private Activity activity;

        /**
         * Shared failure path for both update variants. The team service is reset first. When the
         * screen is in the background only the busy flag and progress are cleared; in front, a
         * network-error dialog follows unless the call was canceled, so a canceled call ends
         * without any message.
         */
        private void handleUpdateFailure(boolean requestCanceled)
        {
            RequestManager.getInstance().resetTeamService();
            if (instance != null)
            {
                if (activity == null)
                {
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                }
            }
            if (activity == null)
            {
                return;
            }
            instance.requestInProgress = false;
            Logger.logMessage("EditTeamDetailsActivity", "onUpdateTeamFailure(): ERROR Case");
            instance.hideProgressIndicator();

            if (!requestCanceled)
            {
                // show a custom dialog
                Bundle bundle = new Bundle(2);
                bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", instance.getResources()
                        .getString(R.string.app_name));
                bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", instance.getResources()
                        .getString(R.string.network_error_team_update_failed));
                instance.showCustomDialog18(1, bundle);
            }
        }

        /**
         * Shared response path for both update variants. Success needs an HTTP success and a body
         * status of 200: a camera photo that was uploaded is saved to the gallery,
         * MainApplication.flagT and flagU are set, and dialog type 84 appears, whose OK closes the
         * screen. Any other body status shows the body's error message if it has one; an HTTP
         * error shows the message parsed from the error body, else the generic update-failed text.
         */
        private void handleUpdateResponse(Response<CommonResponse> response, File imageFile)
        {
            RequestManager.getInstance().resetTeamService();
            if (instance != null)
            {
                if (activity == null)
                {
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                }
            }
            if (activity == null)
            {
                return;
            }
            instance.requestInProgress = false;
            Logger.logMessage("EditTeamDetailsActivity", "onUpdateTeamSuccessfully(): Success Case");
            if ((response != null) && response.isSuccessful())
            {
                CommonResponse createTeamResponse = response.body();
                if (createTeamResponse != null)
                {
                    if (createTeamResponse.status == 200)
                    {
                        Logger.logMessage("EditTeamDetailsActivity", "Team updated");
                        // Only a camera shot is copied to the gallery; an image picked from the
                        // gallery is not copied back.
                        if (instance.cameraImage && (imageFile != null))
                        {
                            instance.cameraImage = false;
                            if (imageFile != null)
                            {
                                UiUtils.saveImageToGallery(imageFile.getAbsolutePath(), instance);
                            }
                        }
                        instance.hideProgressIndicator();
                        // These two flags are set after every successful update, deactivation and
                        // deletion in this file.
                        MainApplication.flagT = true;
                        MainApplication.flagU = true;

                        Bundle bundle = new Bundle(2);
                        bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", activity.getResources()
                                .getString(R.string.app_name));
                        bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", activity.getResources()
                                .getString(R.string.team_info_updated));
                        instance.showCustomDialog18(84, bundle);

                        AnalyticsEvents.logTeamEdit(instance,
                                instance.teamName,
                                instance.teamCode);
                        // A later update from this screen no longer sends removeAttachment.
                        instance.imageRemoved = false;
                    }
                    else
                    {
                        Logger.logMessage("EditTeamDetailsActivity",
                                "onUpdateTeamSuccessfully(): Success Case: error case");

                        // error case
                        if (createTeamResponse.error != null)
                        {
                            Logger.logMessage("EditTeamDetailsActivity", "code = "
                                    + createTeamResponse.error.code);
                            Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                    + createTeamResponse.error.msg);
                            instance.showMessageText(createTeamResponse.error.msg);
                        }
                        instance.hideProgressIndicator();
                    }
                }
                else
                {
                    instance.hideProgressIndicator();
                }
            }
            else
            {
                instance.hideProgressIndicator();
                if (response != null)
                {
                    Logger.logMessage("EditTeamDetailsActivity",
                            "onUpdateTeamSuccessfully(): Un-success Case: " + response.message());
                    // A non-2xx reply is read as a CommonResponse from the error body; its message
                    // is shown when present, otherwise the generic update-failed string.
                    CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                    if ((commonResponse != null) && (commonResponse.error != null))
                    {
                        Logger.logMessage("EditTeamDetailsActivity", "code = "
                                + commonResponse.error.code);
                        Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                + commonResponse.error.msg);
                        instance.showMessageText(commonResponse.error.msg);
                    }
                    else
                    {
                        instance.showMessageRes(R.string.network_error_team_update_failed);
                    }
                }
                else
                {
                    Logger.logMessage("EditTeamDetailsActivity",
                            "onUpdateTeamSuccessfully(): Un-success Case");
                    instance.showMessageRes(R.string.network_error_team_update_failed);
                }
            }
        }

        /**
         * Returns false without any dialog when the screen is in the background. In front, a
         * missing connection hides the progress indicator and shows dialog type 1 with the
         * no-network title and message before returning false.
         */
        private boolean hasNetworkConnection()
        {
            if (activity == null)
            {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity))
            {
                Logger.logMessage("EditTeamDetailsActivity", "isNetworkAvailable(): No N/w Available");

                instance.hideProgressIndicator();

                // show a custom dialog
                Bundle bundle = new Bundle(2);
                bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", activity.getResources()
                        .getString(R.string.network_not_available_title));
                bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", activity.getResources()
                        .getString(R.string.network_not_available_msg));
                instance.showCustomDialog18(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Deactivates the team after the Yes of the dialog set up in bindViews. Without a
         * connection the screen is closed right after the no-network dialog is requested. On
         * status 200 the team id is removed from the saved schedule filter, a toast and an
         * analytics event follow, and the screen finishes with RESULT_OK.
         */
        void deactivateTeam()
        {
            Logger.logMessage("EditTeamDetailsActivity", "deactivateTeam()");
            // A second tap while a write is running is ignored.
            if (instance.requestInProgress)
            {
                return;
            }
            instance.requestInProgress = true;
            if ((activity == null) || (instance == null))
            {
                instance.requestInProgress = false;
                return;
            }
            if (!hasNetworkConnection())
            {
                activity.finish();
                return;
            }
            instance.showProgressIndicator();
            RequestManager.TeamService deactiveTeamService = RequestManager.getInstance().getTeamService(activity);
            Call<CommonResponse> call = deactiveTeamService.deactivateTeam(instance.teamId);
            // The call stays in networkCalls until one of its callbacks removes it, whichever
            // branch runs.
            instance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>()
            {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    RequestManager.getInstance().resetTeamService();
                    if (instance != null)
                    {
                        if (activity == null)
                        {
                            instance.requestInProgress = false;
                            instance.hideProgressIndicator();
                            instance.networkCalls.remove(call);
                        }
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;

                    Logger.logMessage("EditTeamDetailsActivity", "deactivateTeam(): ERROR Case");

                    instance.hideProgressIndicator();
                    // A canceled call ends without a message; only a real failure gets the dialog.
                    if (!call.isCanceled())
                    {
                        // show a custom dialog
                        Bundle bundle = new Bundle(2);
                        bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", instance.getResources()
                                .getString(R.string.app_name));
                        bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", instance.getResources()
                                .getString(R.string.network_error_team_update_failed));
                        instance.showCustomDialog18(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call,
                                       Response<CommonResponse> response)
                {
                    RequestManager.getInstance().resetTeamService();
                    if (instance != null)
                    {
                        if (activity == null)
                        {
                            instance.requestInProgress = false;
                            instance.hideProgressIndicator();
                            instance.networkCalls.remove(call);
                        }
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;

                    Logger.logMessage("EditTeamDetailsActivity", "deactivateTeam(): Success Case");
                    if ((response != null) && response.isSuccessful())
                    {
                        CommonResponse createTeamResponse = response.body();
                        if (createTeamResponse != null)
                        {
                            if (createTeamResponse.status == 200)
                            {
                                Logger.logMessage("EditTeamDetailsActivity", "Team deactivated");
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;

                                // Check if this team is among the selected teams of filter
                                EventFilter filter = new Gson().fromJson(PreferenceStore.getScheduleFilterJson(), EventFilter.class);
                                // The filter is stored as JSON in PreferenceStore, and Gson
                                // returns null for a missing or empty value. The id is removed and
                                // the filter written back only when it was present, so the saved
                                // filter no longer lists a deactivated team.
                                if ((filter != null) && (filter.teams != null) && !filter.teams.isEmpty() && filter.teams.contains(instance.teamId))
                                {
                                    filter.teams.remove(instance.teamId);
                                    PreferenceStore.setScheduleFilterJson(filter.toJson());
                                }

                                instance.hideProgressIndicator();

                                ToastUtils.showToast(R.string.team_deactivated, instance, false);
                                AnalyticsEvents.logItemClick(activity,
                                        "team_edit",
                                        "Deactivated",
                                        "Team: " + instance.teamName + ", TeamId: " +
                                                instance.teamId);
                                // RESULT_OK tells the calling screen that the team changed; the
                                // screen closes without the update dialog.
                                instance.setResult(RESULT_OK);
                                instance.finish();
                            }
                            else
                            {
                                Logger.logMessage("EditTeamDetailsActivity",
                                        "deactivateTeam(): Success Case: error case");

                                // error case
                                if (createTeamResponse.error != null)
                                {
                                    Logger.logMessage("EditTeamDetailsActivity", "code = "
                                            + createTeamResponse.error.code);
                                    Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                            + createTeamResponse.error.msg);
                                    instance.showMessageText(createTeamResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        instance.hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("EditTeamDetailsActivity",
                                    "deactivateTeam(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if ((commonResponse != null) && (commonResponse.error != null))
                            {
                                Logger.logMessage("EditTeamDetailsActivity", "code = "
                                        + commonResponse.error.code);
                                Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                        + commonResponse.error.msg);
                                instance.showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                instance.showMessageRes(R.string.network_error_team_update_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage("EditTeamDetailsActivity",
                                    "deactivateTeam(): Un-success Case");

                            instance.showMessageRes(R.string.network_error_team_update_failed);
                        }
                    }
                }
            });
        }

        /**
         * Deletes the team, or removes the user from it when deleteWholeTeam is false; the call
         * from dialog type 40 passes true. It leaves requestInProgress untouched, and a missing
         * connection only shows the dialog and keeps the screen open. Success takes the team out
         * of the schedule filter, shows a toast chosen by deleteWholeTeam, logs the deletion and
         * finishes with RESULT_OK.
         */
        void deleteTeam(boolean deleteWholeTeam)
        {
            Logger.logLine("EditTeamDetailsActivity", "deleteTeam()");
            if (activity == null)
            {
                return;
            }
            if (!hasNetworkConnection())
            {
                return;
            }

            instance.showProgressIndicator();
            Call<CommonResponse> call = RequestManager.getInstance()
                    .getDeleteTeamService(activity).deleteTeam(instance.teamId, deleteWholeTeam);
            instance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>()
            {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    RequestManager.getInstance().resetDeleteTeamService();
                    if (instance != null)
                    {
                        if (activity == null)
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.hideProgressIndicator();

                    Logger.logMessage("EditTeamDetailsActivity", "deleteTeam(): ERROR Case");
                    if (!call.isCanceled())
                    {
                        // show a custom dialog
                        Bundle bundle = new Bundle(2);
                        bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", instance.getResources()
                                .getString(R.string.app_name));
                        bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", instance.getResources()
                                .getString(R.string.network_error_team_delete_failed));
                        instance.showCustomDialog18(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call,
                                       Response<CommonResponse> response)
                {
                    RequestManager.getInstance().resetDeleteTeamService();
                    if (instance != null)
                    {
                        if (activity == null)
                        {
                            instance.hideProgressIndicator();
                            instance.networkCalls.remove(call);
                        }
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);

                    Logger.logMessage("EditTeamDetailsActivity", "deleteTeam()(): Success Case");
                    if ((response != null) && response.isSuccessful())
                    {
                        CommonResponse createTeamResponse = response.body();
                        if (createTeamResponse != null)
                        {
                            if (createTeamResponse.status == 200)
                            {
                                Logger.logMessage("EditTeamDetailsActivity",
                                        "Team deleted, reload team list");
                                MainApplication.flagT = true;
                                MainApplication.flagU = true;

                                // Check if this team is among the selected teams of filter
                                EventFilter filter = new Gson().fromJson(PreferenceStore.getScheduleFilterJson(), EventFilter.class);
                                if ((filter != null) && (filter.teams != null) && !filter.teams.isEmpty() && filter.teams.contains(instance.teamId))
                                {
                                    filter.teams.remove(instance.teamId);
                                    PreferenceStore.setScheduleFilterJson(filter.toJson());
                                }

                                // With deleteWholeTeam true the team-deleted toast appears; with
                                // false the removed-from-team toast appears.
                                if (deleteWholeTeam)
                                {
                                    ToastUtils.showToast(R.string.team_delete, activity, false);
                                }
                                else
                                {
                                    ToastUtils.showToast(R.string.removed_from_team_msg, activity, false);
                                }

                                AnalyticsEvents.logTeamDelete(activity,
                                        instance.teamName,
                                        instance.teamCode);
                                instance.setResult(RESULT_OK);
                                instance.finish();
                            }
                            else
                            {
                                Logger.logMessage("EditTeamDetailsActivity",
                                        "deleteTeam(): Success Case: error case");

                                // error case
                                if (createTeamResponse.error != null)
                                {
                                    Logger.logMessage("EditTeamDetailsActivity", "code = "
                                            + createTeamResponse.error.code);
                                    Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                            + createTeamResponse.error.msg);
                                    instance.showMessageText(createTeamResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        instance.hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("EditTeamDetailsActivity",
                                    "deleteTeam(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if ((commonResponse != null) && (commonResponse.error != null))
                            {
                                Logger.logMessage("EditTeamDetailsActivity", "code = "
                                        + commonResponse.error.code);
                                Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                        + commonResponse.error.msg);
                                instance.showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                instance.showMessageRes(R.string.network_error_team_delete_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage("EditTeamDetailsActivity",
                                    "deleteTeam(): Un-success Case");

                            instance.showMessageRes(R.string.network_error_team_delete_failed);
                        }
                    }
                }
            });
        }

        /**
         * Fetches the team by id and code, copies every editable value into the screen's fields,
         * then calls populateViews, which reads those fields. The full-screen loading image shows
         * during the request and is hidden in each callback. Every error dialog here carries
         * DIALOG_SCREEN_CLOSE, so its OK closes the screen. It runs from onCreate, from onResume
         * after a missed response or a payment account change, and after a successful unlink.
         */
        void loadTeamDetails()
        {
            Logger.logLine("EditTeamDetailsActivity", "loadTeamDetails()");
            if (activity == null)
            {
                return;
            }
            if (!hasNetworkConnection())
            {
                return;
            }

            instance.findViewById(R.id.ImageView_loading_wait).setVisibility(View.VISIBLE);

            // Captured once so the callbacks can build their dialog texts.
            final Resources resources = instance.getResources();
            instance.showProgressIndicator();
            Call<TeamDetailResponse> call = RequestManager.getInstance()
                    .getTeamDetailService(activity).getTeamDetails(instance.teamId, instance.teamCode);
            instance.networkCalls.add(call);
            call.enqueue(new Callback<TeamDetailResponse>()
            {
                @Override
                public void onFailure(Call<TeamDetailResponse> call, Throwable t)
                {
                    if (instance != null)
                    {
                        if (activity == null)
                        {
                            instance.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                            instance.hideProgressIndicator();
                            instance.networkCalls.remove(call);
                        }
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                    instance.hideProgressIndicator();

                    Logger.logMessage("EditTeamDetailsActivity", "loadTeamDetails(): ERROR Case");
                    if (!call.isCanceled())
                    {
                        Bundle bundle = new Bundle(3);
                        bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                        bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", resources.getString(R.string.network_error));
                        bundle.putBoolean("EditTeamDetailsActivity#DIALOG_SCREEN_CLOSE", true);
                        instance.showCustomDialog18(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<TeamDetailResponse> call,
                                       Response<TeamDetailResponse> response)
                {
                    if (instance != null)
                    {
                        if (activity == null)
                        {
                            instance.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                            instance.hideProgressIndicator();
                            instance.networkCalls.remove(call);
                            // The data in this response is not applied, so onResume fetches it
                            // again.
                            instance.detailsReloadPending = true;
                        }
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);

                    Logger.logMessage("EditTeamDetailsActivity", "loadTeamDetails(): Success Case");
                    if ((response != null) && response.isSuccessful())
                    {
                        TeamDetailResponse createTeamResponse = response.body();
                        if (createTeamResponse != null)
                        {
                            if (createTeamResponse.status == 200)
                            {
                                Logger.logMessage("EditTeamDetailsActivity",
                                        "loadTeamDetails : success 200");
                                PersonWrapper personWrapper = new PersonWrapper(createTeamResponse.team);
                                ((MainApplication) instance.getApplication()).setPersonWrapper(personWrapper);

                                // These copies feed populateViews and onSaveInstanceState.
                                // populateViews takes most values from the fields rather than from
                                // the Team, so they must be assigned before it runs.
                                instance.teamId = createTeamResponse.team.teamId;
                                instance.teamName = createTeamResponse.team.name;
                                instance.clubName = createTeamResponse.team.clubName;
                                instance.teamInfoUrl = createTeamResponse.team.url;
                                instance.teamImageUrl = createTeamResponse.team.imageUrl;
                                instance.teamBigImageUrl = createTeamResponse.team.bigImageUrl;
                                instance.teamLat = createTeamResponse.team.lat;
                                instance.teamLon = createTeamResponse.team.lon;
                                instance.paypalId = createTeamResponse.team.paypalId;
                                instance.isOpenTeam = createTeamResponse.team.autoAccept;
                                instance.teamCode = createTeamResponse.team.code;
                                instance.adminCount = createTeamResponse.team.noOfAdmins;
                                instance.teamCategory = createTeamResponse.team.teamCategory;
                                instance.teamType = createTeamResponse.team.sport;
                                instance.isPrivateTeam = createTeamResponse.team.privete;
                                instance.teamWithParents = createTeamResponse.team.memberOnly;
                                instance.seasonStartDate = createTeamResponse.team.seasonStartDate;
                                instance.seasonEndDate = createTeamResponse.team.seasonEndDate;
                                instance.seasonEventsOnly = createTeamResponse.team.seasonEventsOnly;

                                instance.hasActiveSubscription = createTeamResponse.team.hasActiveSubscriptions;
                                // populate UI
                                instance.findViewById(R.id.CheckBox_two_factor_authentication)
                                        .setVisibility(View.VISIBLE);
                                // tfaEnabled is set here and shown on the 2FA checkbox, which
                                // bindViews kept hidden until this point.
                                instance.tfaEnabled = createTeamResponse.team.tfaEnabled;
                                ((CheckBox) instance.findViewById(R.id.CheckBox_two_factor_authentication))
                                        .setChecked(createTeamResponse.team.tfaEnabled);

                                instance.populateViews(createTeamResponse.team);

                                instance.hideProgressIndicator();
                            }
                            else
                            {
                                Logger.logMessage("EditTeamDetailsActivity",
                                        "loadTeamDetails(): Success Case: error case");

                                // error case
                                if (createTeamResponse.error != null)
                                {
                                    Logger.logMessage("EditTeamDetailsActivity", "code = "
                                            + createTeamResponse.error.code);
                                    Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                            + createTeamResponse.error.msg);

                                    Bundle bundle = new Bundle(3);
                                    bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                                    bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", createTeamResponse.error.msg);
                                    bundle.putBoolean("EditTeamDetailsActivity#DIALOG_SCREEN_CLOSE", true);
                                    instance.showCustomDialog18(1, bundle);
                                }
                                instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        instance.hideProgressIndicator();

                        Bundle bundle = new Bundle(2);
                        bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                        String errorMessage = resources.getString(R.string.network_error);
                        CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (response != null)
                        {
                            Logger.logMessage("EditTeamDetailsActivity",
                                    "loadTeamDetails(): Un-success Case: " + response.message());
                            if ((commonResponse != null) && (commonResponse.error != null))
                            {
                                Logger.logMessage("EditTeamDetailsActivity", "code = "
                                        + commonResponse.error.code);
                                Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                        + commonResponse.error.msg);
                                errorMessage = commonResponse.error.msg;
                                bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", errorMessage);
                            }
                            else
                            {
                                bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", errorMessage);
                            }
                        }
                        else
                        {
                            Logger.logMessage("EditTeamDetailsActivity",
                                    "loadTeamDetails(): Un-success Case");
                            bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", errorMessage);
                        }
                        bundle.putBoolean("EditTeamDetailsActivity#DIALOG_SCREEN_CLOSE", true);
                        instance.showCustomDialog18(1, bundle);
                    }
                    // Reached on each foreground branch of this callback, so the loading image is
                    // hidden after any reply.
                    instance.findViewById(R.id.ImageView_loading_wait).setVisibility(View.GONE);
                }
            });
        }

        /**
         * Downloads the team type list when PreferenceStore says the cached copy is due. A
         * non-empty list is serialized into PreferenceStore with the current time, read back
         * through loadTeamTypeNames and set as a new adapter on the type field. An empty or
         * missing list clears the stored JSON and sets teamTypeList to null without replacing the
         * adapter. Failures only log and hide progress, with no dialog.
         */
        void loadTeamTypeNameList()
        {
            Logger.logMessage("EditTeamDetailsActivity", "loadTeamTypeNameList()");
            if (activity == null)
            {
                return;
            }
            if (!hasNetworkConnection())
            {
                return;
            }

            instance.showProgressIndicator();
            Call<TeamTypeResponse> call = RequestManager.getInstance().getTeamListService(activity).getTeamTypes();
            instance.networkCalls.add(call);
            call.enqueue(new Callback<TeamTypeResponse>()
            {
                @Override
                public void onFailure(Call<TeamTypeResponse> call, Throwable t)
                {
                    if (instance != null)
                    {
                        if (activity == null)
                        {
                            instance.hideProgressIndicator();
                            instance.networkCalls.remove(call);
                        }
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);

                    Logger.logMessage("EditTeamDetailsActivity",
                            "loadTeamTypeNameList(): ERROR Case");
                    instance.hideProgressIndicator();
                }

                @Override
                public void onResponse(Call<TeamTypeResponse> call,
                                       Response<TeamTypeResponse> response)
                {
                    if (instance != null)
                    {
                        if (activity == null)
                        {
                            instance.hideProgressIndicator();
                            instance.networkCalls.remove(call);
                        }
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);

                    Logger.logMessage("EditTeamDetailsActivity",
                            "loadTeamTypeNameList(): Success Case");
                    if ((response != null) && response.isSuccessful())
                    {
                        TeamTypeResponse teamTypeResponse = response.body();
                        if (teamTypeResponse != null)
                        {
                            if (teamTypeResponse.status == 200)
                            {
                                Logger.logMessage("EditTeamDetailsActivity", "Team type Names downloaded");
                                if (teamTypeResponse.types != null)
                                {
                                    // An empty list clears the cache but does not record a
                                    // download time.
                                    if (teamTypeResponse.types.isEmpty())
                                    {
                                        PreferenceStore.setTeamTypeNameList("");
                                        instance.teamTypeList = null;
                                    }
                                    else
                                    {
                                        PreferenceStore.setTeamTypeNameList(teamTypeResponse.serialize());
                                        PreferenceStore.setTeamTypeNameListDownloadTimestamp(System.currentTimeMillis());
                                        // Reading back from PreferenceStore rather than from the
                                        // response reuses the grouping done in loadTeamTypeNames.
                                        instance.teamTypeList = instance.loadTeamTypeNames();
                                        instance.teamTypeAdapter = new TeamTypeAdapter(instance, R.layout.row_for_opponent_team_name, instance.teamTypeList);
                                        instance.teamTypeInput.setAdapter(instance.teamTypeAdapter);
                                    }
                                }
                                else
                                {
                                    PreferenceStore.setTeamTypeNameList("");
                                    instance.teamTypeList = null;
                                }
                                instance.hideProgressIndicator();
                            }
                            else
                            {
                                Logger.logMessage("EditTeamDetailsActivity",
                                        "loadTeamTypeNameList(): Success Case: error case");

                                // error case
                                if (teamTypeResponse.error != null)
                                {
                                    Logger.logMessage("EditTeamDetailsActivity", "code = "
                                            + teamTypeResponse.error.code);
                                    Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                            + teamTypeResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        if (response != null)
                        {
                            Logger.logLine("EditTeamDetailsActivity",
                                    "loadTeamTypeNameList() : retrofit error: " + response.message());
                        }
                        else
                        {
                            Logger.logLine("EditTeamDetailsActivity",
                                    "loadTeamTypeNameList() : retrofit error");

                        }
                        instance.hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Set to the screen in onCreate, onActivityResult and onResume, and to null in onPause.
         * Each request method and callback in this class checks it before touching the screen.
         */
        public void setActivity(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Unlinks the PayPal payee from this team. With 2FA on, the request carries the current
         * time and a signature built from the "paypal/team/link" path, the DELETE method, that
         * time and tfaPin; with 2FA off it carries timestamp 0 and a null signature. A status of
         * 200 reloads the team so the payment section is redrawn. Each response callback clears
         * tfaPin.
         */
        void unlinkPayPalAccount(PayPalTeamConnectRequest request)
        {
            Logger.logLine("EditTeamDetailsActivity", "unlinkPayPalAccountFromTeam()");
            // In the background only the busy flag and progress are cleared.
            if (activity == null)
            {
                instance.requestInProgress = false;
                instance.hideProgressIndicator();
                return;
            }
            if (!hasNetworkConnection())
            {
                return;
            }

            instance.showProgressIndicator();
            String signature = null;
            long timestamp = 0;
            if (instance.tfaEnabled)
            {
                timestamp = System.currentTimeMillis();
                signature = SignatureUtil.buildSignature("paypal/team/link",
                        "DELETE",
                        timestamp,
                        instance.tfaPin);
            }
            Call<CommonResponse> call = RequestManager.getInstance().getPayPalService(activity)
                    .unlinkPayPalTeamAccount(timestamp, signature, request);
            instance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>()
            {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    // Background case: state is reset only while the screen is not finishing.
                    if (activity == null && !instance.isFinishing())
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();

                    Logger.logMessage("EditTeamDetailsActivity",
                            "unlinkPayPalAccountFromTeam(): ERROR Case");

                    if (!call.isCanceled())
                    {
                        // show a custom dialog

                        Bundle bundle = new Bundle(2);
                        bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", instance.getResources()
                                .getString(R.string.app_name));
                        bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", instance.getResources()
                                .getString(R.string.network_error));
                        instance.showCustomDialog18(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call,
                                       Response<CommonResponse> response)
                {
                    if (activity == null && !instance.isFinishing())
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                        instance.tfaPin = null;
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.tfaPin = null;
                    instance.hideProgressIndicator();

                    Logger.logMessage("EditTeamDetailsActivity",
                            "unlinkPayPalAccountFromTeam(): Success Case");
                    if ((response != null) && response.isSuccessful())
                    {
                        CommonResponse createTeamResponse = response.body();
                        if (createTeamResponse != null)
                        {
                            if (createTeamResponse.status == 200)
                            {

                                Logger.logMessage("EditTeamDetailsActivity",
                                        "PayPal account unlinked from team.");
                                // A fresh load redraws the payment section without the unlinked
                                // account.
                                loadTeamDetails();
                            }
                            else
                            {
                                Logger.logMessage("EditTeamDetailsActivity",
                                        "unlinkPayPalAccountFromTeam(): Success Case: error case");

                                // error case
                                if (createTeamResponse.error != null)
                                {
                                    Logger.logMessage("EditTeamDetailsActivity", "code = "
                                            + createTeamResponse.error.code);
                                    Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                            + createTeamResponse.error.msg);
                                    instance.showMessageText(createTeamResponse.error.msg);
                                }
                            }
                        }
                    }
                    else
                    {
                        instance.hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("EditTeamDetailsActivity",
                                    "unlinkPayPalAccountFromTeam(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if ((commonResponse != null) && (commonResponse.error != null))
                            {
                                Logger.logMessage("EditTeamDetailsActivity", "code = "
                                        + commonResponse.error.code);
                                Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                        + commonResponse.error.msg);
                                instance.showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                instance.showMessageRes(R.string.network_error);
                            }
                        }
                        else
                        {
                            Logger.logMessage("EditTeamDetailsActivity",
                                    "unlinkPayPalAccountFromTeam(): Un-success Case");

                            instance.showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Same flow as unlinkPayPalAccount for a Stripe payee, sent through the payment service
         * with "stripe/team/link" as the signed path. The reply type differs, but only its status
         * and error are read.
         */
        void unlinkStripeAccount(RequestStripeLink request)
        {
            Logger.logLine("EditTeamDetailsActivity", "unlinkStripeAccount()");
            if (activity == null)
            {
                instance.requestInProgress = false;
                instance.hideProgressIndicator();
                return;
            }
            if (!hasNetworkConnection())
            {
                return;
            }

            instance.showProgressIndicator();
            String signature = null;
            long timestamp = 0;
            if (instance.tfaEnabled)
            {
                timestamp = System.currentTimeMillis();
                signature = SignatureUtil.buildSignature("stripe/team/link",
                        "DELETE",
                        timestamp,
                        instance.tfaPin);
            }
            Call<TeamAccountConnectResponse> call = RequestManager.getInstance().getPaymentService(activity)
                    .unlinkStripeTeamAccount(timestamp, signature, request);
            instance.networkCalls.add(call);
            call.enqueue(new Callback<TeamAccountConnectResponse>()
            {
                @Override
                public void onFailure(Call<TeamAccountConnectResponse> call, Throwable t)
                {
                    if (activity == null && !instance.isFinishing())
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();

                    Logger.logMessage("EditTeamDetailsActivity",
                            "unlinkStripeAccount(): ERROR Case");

                    if (!call.isCanceled())
                    {
                        // show a custom dialog

                        Bundle bundle = new Bundle(2);
                        bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", instance.getResources()
                                .getString(R.string.app_name));
                        bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", instance.getResources()
                                .getString(R.string.network_error));
                        instance.showCustomDialog18(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<TeamAccountConnectResponse> call,
                                       Response<TeamAccountConnectResponse> response)
                {
                    if (activity == null && !instance.isFinishing())
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                        instance.tfaPin = null;
                    }
                    if (activity == null)
                    {
                        return;
                    }
                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.tfaPin = null;
                    instance.hideProgressIndicator();

                    Logger.logMessage("EditTeamDetailsActivity",
                            "unlinkStripeAccount(): Success Case");
                    if ((response != null) && response.isSuccessful())
                    {
                        TeamAccountConnectResponse createTeamResponse = response.body();
                        if (createTeamResponse != null)
                        {
                            if (createTeamResponse.status == 200)
                            {

                                Logger.logMessage("EditTeamDetailsActivity",
                                        "Stripe account unlinked from team.");
                                loadTeamDetails();
                            }
                            else
                            {
                                Logger.logMessage("EditTeamDetailsActivity",
                                        "unlinkStripeAccount(): Success Case: error case");

                                // error case
                                if (createTeamResponse.error != null)
                                {
                                    Logger.logMessage("EditTeamDetailsActivity", "code = "
                                            + createTeamResponse.error.code);
                                    Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                            + createTeamResponse.error.msg);
                                    instance.showMessageText(createTeamResponse.error.msg);
                                }
                            }
                        }
                    }
                    else
                    {
                        instance.hideProgressIndicator();
                        if (response != null)
                        {
                            Logger.logMessage("EditTeamDetailsActivity",
                                    "unlinkStripeAccount(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if ((commonResponse != null) && (commonResponse.error != null))
                            {
                                Logger.logMessage("EditTeamDetailsActivity", "code = "
                                        + commonResponse.error.code);
                                Logger.logMessage("EditTeamDetailsActivity", "msg = "
                                        + commonResponse.error.msg);
                                instance.showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                instance.showMessageRes(R.string.network_error);
                            }
                        }
                        else
                        {
                            Logger.logMessage("EditTeamDetailsActivity",
                                    "unlinkStripeAccount(): Un-success Case");

                            instance.showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Sends the team update, either as a form map alone or as a multipart request with the
         * picked image under the part name teamImage. UiUtils.removeNullValues filters the map
         * before it is sent. Both variants share handleUpdateFailure and handleUpdateResponse and
         * pass the image file along so a camera shot can be saved after success. If the image part
         * cannot be built, no request is made: the busy state is cleared and the update-failed
         * message is shown.
         */
        void updateTeamRequest(HashMap<String, String> createTeamParams, final File imageFile)
        {
            Logger.logMessage("EditTeamDetailsActivity", "updateTeam()");
            if (instance.requestInProgress)
            {
                return;
            }
            instance.requestInProgress = true;
            if ((activity == null) || (instance == null))
            {
                instance.requestInProgress = false;
                return;
            }
            if (!hasNetworkConnection())
            {
                activity.finish();
                return;
            }

            instance.showProgressIndicator();
            RequestManager.TeamService multipartTeamService = RequestManager.getInstance().getTeamService(activity);
            Call<CommonResponse> createTeamRequest;
            if (imageFile == null)
            {
                createTeamRequest = multipartTeamService.updateTeam(UiUtils.removeNullValues(createTeamParams));
                instance.networkCalls.add(createTeamRequest);
                createTeamRequest.enqueue(new Callback<CommonResponse>()
                {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t)
                    {
                        // The call is removed before the shared handler runs, so networkCalls
                        // stays in step on every branch that handler takes.
                        if (instance != null)
                        {
                            instance.networkCalls.remove(call);
                        }
                        handleUpdateFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call,
                                           Response<CommonResponse> response)
                    {
                        if (instance != null)
                        {
                            instance.networkCalls.remove(call);
                        }
                        handleUpdateResponse(response, imageFile);
                    }
                });
            }
            else
            {
                // image upload
                MultipartBody.Part imagePart = FileSystemHelper.buildMultipartPart("teamImage",
                        imageFile);

                if (imagePart != null)
                {
                    createTeamRequest = multipartTeamService.updateTeamMultipart(UiUtils.removeNullValues(createTeamParams), imagePart);
                    instance.networkCalls.add(createTeamRequest);
                    createTeamRequest.enqueue(new Callback<CommonResponse>()
                    {
                        @Override
                        public void onFailure(Call<CommonResponse> call, Throwable t)
                        {
                            if (instance != null)
                            {
                                instance.networkCalls.remove(call);
                            }
                            handleUpdateFailure(call.isCanceled());
                        }

                        @Override
                        public void onResponse(Call<CommonResponse> call,
                                               Response<CommonResponse> response)
                        {
                            if (instance != null)
                            {
                                instance.networkCalls.remove(call);
                            }
                            handleUpdateResponse(response, imageFile);
                        }
                    });
                }
                else
                {
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                    instance.showMessageRes(R.string.network_error_team_update_failed);
                }
            }
        }
    }

    /**
     * Suggestion adapter for the team type field. It keeps its own lists instead of ArrayAdapter's
     * storage: allItems is the fixed full list and items the current filtered one, and getCount,
     * getItem and getView read items. The list passed in must not be null, because the constructor
     * copies it into allItems.
     */
    private static class TeamTypeAdapter extends ArrayAdapter<String>
    {
        private List<TeamTypeValue> items;
        private List<TeamTypeValue> allItems;
        private int resourceId;
        private LayoutInflater inflater = null;
        private TeamTypeFilter filter;

        public TeamTypeAdapter(Activity activity, int resourceId,
                               List<TeamTypeValue> items)
        {
            // The superclass gets no list; the overrides below supply the count, items and rows.
            super(activity, resourceId);
            this.items = items;
            this.allItems = new ArrayList<>(items);
            this.resourceId = resourceId;

            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns the type text of the filtered item at position, or an empty string when there is
         * no list.
         */
        @Override
        public String getItem(int position)
        {
            if (this.items == null)
            {
                return "";
            }
            else
            {
                return this.items.get(position).type;
            }
        }

        @Override
        public int getCount()
        {
            if (this.items == null)
            {
                return 0;
            }
            else
            {
                return this.items.size();
            }
        }

        /**
         * One filter is created on first use and reused for every keystroke.
         */
        @Override
        public Filter getFilter()
        {
            if (filter == null)
            {
                filter = new TeamTypeFilter();
            }
            return filter;
        }

        /**
         * Rows reuse convertView through a ViewHolder, and the image in the shared row layout is
         * always hidden. A position past the end of the filtered list shows an empty label. Each
         * row gets its own click listener, which writes the type into the field through the static
         * instance and closes the dropdown.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent)
        {
            View view = convertView;
            ViewHolder holder = null;
            if (convertView == null)
            {
                view = inflater.inflate(resourceId, parent, false);
                holder = new ViewHolder();
                holder.teamLabel = (TextView) view
                        .findViewById(R.id.TextView_opponent_team);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }
            ImageView teamImageView = (ImageView) view
                    .findViewById(R.id.ImageView_opponent_team);
            teamImageView.setVisibility(View.GONE);

            String teamType = "";
            // This guard covers a list that shrank after filtering while the dropdown still asks
            // for an older position.
            if ((items == null) || items.isEmpty()
                    || ((items.size() - 1) < position))
            {
                holder.teamLabel.setText(teamType);
            }
            else
            {
                teamType = items.get(position).type;
                holder.teamLabel.setText(teamType);
            }

            // clickable row
            OnClickListener listener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // items is read when the row is tapped, so the click uses the list current at
                    // that moment.
                    instance.teamTypeInput.setText(items.get(position).type);
                    instance.teamTypeInput.dismissDropDown();
                }
            };
            view.setOnClickListener(listener);
            return view;
        }

        private static class ViewHolder
        {
            public TextView teamLabel;
        }

        /**
         * Matches types by word suffixes of their names. performFiltering runs on Filter's worker
         * thread and reads only allItems; publishResults runs on the main thread and is the only
         * place items is replaced.
         */
        private class TeamTypeFilter extends Filter
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                // A null or empty constraint returns the whole list.
                if ((constraint == null) || (constraint.length() == 0))
                {
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                }
                else
                {
                    List<TeamTypeValue> teamList = new ArrayList<>();
                    for (TeamTypeValue item : allItems)
                    {
                        if ((item != null) && !TextUtils.isEmpty(item.type))
                        {
                            String typeName = item.type;
                            // Worked case: a type named "Ice Hockey" splits into "Ice" and
                            // "Hockey"; each string UiUtils.buildSuffixes returns for those words
                            // is upper-cased and compared with the upper-cased constraint, so
                            // typing "ice" keeps the type when any returned string starts with
                            // "ICE". The item is added once, at its first match.
                            String[] nameParts = typeName.split(" ");

                            for (String suffix : UiUtils.buildSuffixes(new ArrayList<>(Arrays.asList(nameParts))))
                            {
                                if (suffix.toUpperCase(Locale.getDefault())
                                        .startsWith(constraint.toString()
                                                .toUpperCase(Locale.getDefault())))
                                {
                                    teamList.add(item);
                                    break;
                                }
                            }
                        }
                    }
                    filterResults.values = teamList;
                    filterResults.count = teamList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults filterResults)
            {
                // With no matches the dropdown is told its data is invalid, and items keeps its
                // previous contents.
                if (filterResults.count == 0)
                {
                    notifyDataSetInvalidated();
                }
                else
                {
                    // The results are copied, so a later filter pass cannot change the list the
                    // adapter is showing.
                    items = new ArrayList<>((List<TeamTypeValue>) filterResults.values);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the views and their listeners and chooses where the team type list comes from. It only
     * wires up behavior; the values arrive later through populateViews. Both date views start with
     * an empty tag, which the picker, the validation and the update all read as no date.
     */
    private void bindViews()
    {
        Logger.logLine("EditTeamDetailsActivity", "bindViews()");
        // 2FA
        final CheckBox tfaCheck = (CheckBox) findViewById(R.id.CheckBox_two_factor_authentication);
        // Hidden until loadTeamDetails knows the 2FA state, then shown and set from the server.
        findViewById(R.id.CheckBox_two_factor_authentication).setVisibility(View.GONE);
        // Worked case: with the box unchecked, a tap checks it, so enable is true; the box is put
        // back to unchecked at once and only changes when TwoFactorAuthActivity reports the new
        // state through request code 7 and onResume.
        tfaCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final boolean enable = tfaCheck.isChecked();
                tfaCheck.setChecked(!enable);
                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.app_name)
                        .setMessage(enable ? "Do you want to enable two-factor " +
                                "authentication for this team?" : "Do you want to disable " +
                                "two-factor " +
                                "authentication for this team?")
                        .setPositiveButton(enable ? R.string.enable : R.string.disable, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                ArrayList<String> teamIds = new ArrayList<>();
                                // The 2FA screen gets a list holding only this team, the enable or
                                // disable path and the method, and returns through request code 7.
                                teamIds.add(teamId);
                                Intent intent = new Intent(EditTeamDetailsActivity.this, TwoFactorAuthActivity.class);
                                intent.putExtra("TwoFactorAuthActivity#STRING_EXTRA_ENTITY_NAME", "team");
                                intent.putExtra("TwoFactorAuthActivity#STRING_EXTRA_ENTITY_IDS", teamIds);
                                intent.putExtra("TwoFactorAuthActivity#REQUEST_URI", enable ? "tfa/team/enable" :
                                        "tfa/team/disable");
                                intent.putExtra("TwoFactorAuthActivity#REQUEST_METHOD", "PUT");
                                intent.putExtra("TwoFactorAuthActivity#BOOLEAN_EXTRA_2FA_REQUEST_FLAG",
                                        enable);
                                startActivityForResult(intent, 7);
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                dialogInterface.dismiss();
                            }
                        }));
            }
        });

        teamNameInput = (EditText) findViewById(R.id.EditText_team_name);
        teamCategoryView = (TextView) findViewById(R.id.TextView_team_category);
        organizationNameInput = (EditText) findViewById(R.id.EditText_organization_name);
        organizationNameInput.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // While teamId is empty, tapping the organization field does nothing.
                if (!TextUtils.isEmpty(teamId))
                {
                    Intent intent = new Intent(instance, OrganizationInfoActivity.class);
                    intent.putExtra("OrganizationInfoActivity#TEAM_ID", teamId);
                    // Request code 5; onActivityResult marks the change and onResume copies the
                    // returned name into the field.
                    startActivityForResult(intent, 5);
                }
            }
        });
        addTeamImageLabel = (TextView) findViewById(R.id.TextView_add_team_image);
        teamInfoUrlInput = (EditText) findViewById(R.id.EditText_team_info_url);
        teamPictureView = (ImageView) findViewById(R.id.ImageView_team_picture);
        adminIcon = (ImageView) findViewById(R.id.imageView_admin);
        smsIcon = (ImageView) findViewById(R.id.imageView_sms);
        autoAcceptCheck = (CheckBox) findViewById(R.id.CheckBox_auto_accept_team_join);
        privateCheck = (CheckBox) findViewById(R.id.CheckBox_make_team_private);
        seasonEventsOnlyCheck = findViewById(R.id.CheckBox_season_events_only);

        teamTypeInput = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView_team_type);
        seasonInfoContainer = (RelativeLayout) findViewById(R.id.RelativeLayout_season_info_container);
        seasonStartDateView = (TextView) findViewById(R.id.TextView_season_start_date_text);
        seasonEndDateView = (TextView) findViewById(R.id.TextView_season_end_date_text);
        subscriptionStatusView = findViewById(R.id.TextView_team_subscription_status);

        // An empty tag means no start date. Validation, the picker and the update read the tag
        // rather than the visible text.
        seasonStartDateView.setTag("");
        seasonStartDateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePickerDialog(true);
            }
        });
        // Tapping the label acts like tapping the date itself.
        findViewById(R.id.TextView_season_start_date_label).setOnClickListener(new
                                                                                       View
                                                                                       .OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                seasonStartDateView.performClick();
            }
        });
        seasonEndDateView.setTag("");
        seasonEndDateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePickerDialog(false);
            }
        });
        findViewById(R.id.TextView_season_end_date_label).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                seasonEndDateView.performClick();
            }
        });

        teamCategoryView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTeamCategoryDialog();
            }
        });
        // The type list comes from the network when the cache is due and from PreferenceStore
        // otherwise; on success loadTeamTypeNameList sets the adapter itself.
        if (PreferenceStore.isTeamTypeNameListDue())
        {
            getTeamActions().loadTeamTypeNameList();
        }
        else
        {
            teamTypeList = loadTeamTypeNames();
            teamTypeAdapter = new TeamTypeAdapter(this, R.layout.row_for_opponent_team_name, teamTypeList);
            teamTypeInput.setAdapter(teamTypeAdapter);
        }
        // no image yet: keep the picture view empty
        if (teamPictureView.getDrawable() == null)
        {
            teamPictureView.setImageDrawable(null);
        }

        View updateTeamButton = findViewById(R.id.Button_update_team);

        updateTeamButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                updateTeam();
            }
        });

        teamPictureView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showImageUploadOptions();
            }
        });

        View rootContainer = findViewById(R.id.NotifyingScrollView_root_view);
        // Any touch on the scroll view hides the keyboard; returning false lets the touch go on to
        // scroll.
        rootContainer.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                UiUtils.hideKeyboardAndRestore(instance, teamNameInput);
                return false;
            }
        });

        // update team location
        findViewById(R.id.Button_update_team_location).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UiUtils.hideKeyboardAndRestore(EditTeamDetailsActivity.this, teamNameInput);
                // Opens the address picker at the current coordinates with request code 4.
                // onActivityResult reads the result, and a changed location is saved from
                // onResume.
                Intent intent = new Intent(EditTeamDetailsActivity.this, CarpoolAddressActivity.class);
                intent.putExtra("CarpoolAddressActivity#UPDATE_TEAM_ADDRESS", true);
                intent.putExtra("CarpoolAddressActivity#LAT", teamLat);
                intent.putExtra("CarpoolAddressActivity#LON", teamLon);
                startActivityForResult(intent, 4);
            }
        });

        findViewById(R.id.TextView_delete_team).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle bundle = new Bundle(2);
                bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", getResources().getString(R
                        .string.app_name));
                // Only the message depends on the admin count. Both confirmations end in
                // deleteTeam(true).
                if (adminCount > 1)
                {
                    Logger.logMessage("EditTeamDetailsActivity", "Multiple admins found");
                    bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources()
                            .getString(R.string.team_delete_multi_admin_msg));
                }
                else
                {
                    Logger.logMessage("EditTeamDetailsActivity", "Single admin found");
                    bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources()
                            .getString(R.string.team_delete_single_admin_msg));
                }
                instance.showCustomDialog18(40, bundle);
            }
        });

        privateCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checking the box is undone at once and confirmed through dialog type 133, whose
                // Yes checks it again. Unchecking takes effect without a dialog.
                if (privateCheck.isChecked())
                {
                    privateCheck.setChecked(false);
                    Bundle bundle = new Bundle(2);
                    bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE",
                            instance.getResources().getString(R.string.app_name));
                    bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE",
                            instance.getResources().getString(R.string.make_team_private_dialog_message));
                    instance.showCustomDialog18(133, bundle);
                }
            }
        });

        findViewById(R.id.TextView_deactivate_team).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Bundle bundle = new Bundle(3);
                bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE",
                        instance.getResources().getString(R.string.app_name));
                bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE",
                        instance.getResources().getString(R.string.team_deactivate_msg));
                // Makes dialog type 1 show Yes/No and run deactivateTeam on Yes.
                bundle.putBoolean("EditTeamDetailsActivity#DEACTIVATE_TEAM", true);
                instance.showCustomDialog18(1, bundle);
            }
        });

        findViewById(R.id.TextView_clear_season_start).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing resets both text and tag, so validation and the update see no start
                // date.
                seasonStartDateView.setText(null);
                seasonStartDateView.setTag("");
            }
        });

        findViewById(R.id.TextView_clear_season_end).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                seasonEndDateView.setText(null);
                seasonEndDateView.setTag("");
            }
        });

        final CheckBox disableMessaingCheck = findViewById(R.id.CheckBox_disable_member_messaging);
        disableMessaingCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without an active subscription the box cannot stay checked. With one, checking
                // it shows a hint and unchecking is silent. updateTeamOnServer sends the value
                // only when there is a subscription.
                if (!hasActiveSubscription)
                {
                    disableMessaingCheck.setChecked(false);
                    showAlertDialog(createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.purchase_plan_hint2)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            }));
                }
                else if (disableMessaingCheck.isChecked())
                {
                    showAlertDialog(createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.member_messaging_hint2)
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
        });
    }

    /**
     * Fills the payee row for an associated account: name, email, gateway name, avatar, warning
     * icon and unlink button. It reads team.paymentInfo without a null check; bindPaymentSection
     * checks it before calling. The account id and gateway stored here are what
     * unlinkPaymentAccount sends.
     */
    private void bindPaymentAccount(final Team team)
    {
        final PayeeAccount payeeAccountInfo = team.paymentInfo.payeeInfo;
        if (payeeAccountInfo == null)
        {
            findViewById(R.id.payment_account_info).setVisibility(View.GONE);
        }
        else
        {
            this.payeeAccountId = payeeAccountInfo.accountId;
            this.paymentGateway = payeeAccountInfo.paymentGateway;
            findViewById(R.id.payment_account_info).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.TextView_account_name))
                    .setText(Person.getFullName(payeeAccountInfo.displayName, null, false,
                            true));
            ((TextView) findViewById(R.id.TextView_account_email)).setText(payeeAccountInfo.email);
            ((TextView) findViewById(R.id.TextView_account_type)).setText(payeeAccountInfo
                    .getPaymentGatewayName());

            // Without a picture, the avatar is drawn from initials: the first letter of the name
            // plus the first letter of its second word. Worked: "ab cd" gives "AC", "ab" gives
            // "A", and "ab  cd" with two spaces gives "A", because the second split part is empty.
            if (payeeAccountInfo.noImage)
            {
                StringBuilder initials = new StringBuilder();
                String member = payeeAccountInfo.displayName;
                if (!TextUtils.isEmpty(member))
                {
                    initials.append(member.substring(0, 1).toUpperCase(Locale.getDefault()));
                    String[] nameParts = member.split(" ");
                    if ((nameParts.length > 1) && (!TextUtils.isEmpty(nameParts[1])))
                    {
                        initials.append(nameParts[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                    }
                }
                findViewById(R.id.TextView_account_member_name_initials).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TextView_account_member_name_initials)).setText(initials);

                // The initials drawable is 48 dp square after conversion to pixels, and its color
                // is chosen from the name's first character.
                int hypotenuse = UiUtils.dpToPixels(48.0F);
                InitialsDrawable initialsDrawable = new InitialsDrawable(hypotenuse,
                        hypotenuse,
                        AvatarColors.getFirstCharColor(payeeAccountInfo.displayName),
                        -3355444,
                        1.0F);
                ((ImageView) findViewById(R.id.ImageView_account_person_image))
                        .setImageDrawable(initialsDrawable);
            }
            else
            {
                ImageViewAware imageAware = new ImageViewAware((ImageView) findViewById(R.id.ImageView_account_person_image), false);
                getImageLoader().displayImage(payeeAccountInfo.thumbnail,
                        imageAware,
                        getImageOptions(false));
            }

            // A non-empty msg on the account shows a warning icon; tapping it opens that text in a
            // dialog.
            if (!TextUtils.isEmpty(payeeAccountInfo.msg))
            {
                findViewById(R.id.ImageView_payment_account_error_message).setVisibility(View.VISIBLE);
                findViewById(R.id.ImageView_payment_account_error_message).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(payeeAccountInfo.msg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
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
            else
            {
                findViewById(R.id.ImageView_payment_account_error_message).setVisibility(View.GONE);
            }

            findViewById(R.id.ImageView_unlink_payment_account).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    unlinkPaymentAccount();
                }
            });
        }
    }

    /**
     * Shows the payment area only when the team supports payments and the user holds the privilege
     * bit checked here through Person.hasPrivilege. With no paymentInfo, or with no associated
     * accounts, the account row is hidden and the link reads as add; otherwise the account is
     * bound and the link reads as manage. The link opens TeamPaymentAccountActivity with request
     * code 6, whose OK result makes onResume reload the team.
     */
    private void bindPaymentSection(final Team team)
    {
        if (team.paymentSupported && Person.hasPrivilege(team.privilege, 67108864))
        {
            findViewById(R.id.LinearLayout_payment_account_container).setVisibility(View.VISIBLE);
            if (team.paymentInfo == null)
            {
                findViewById(R.id.payment_account_info).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.TextView_manage_payment_accounts)).setText(R.string
                        .add_payment_account);
            }
            else
            {
                // isNoPaymentAccountsAssociated decides both the row's visibility here and the
                // link text below.
                if (!team.paymentInfo.isNoPaymentAccountsAssociated())
                {
                    findViewById(R.id.payment_account_info).setVisibility(View.VISIBLE);
                    // add payment account info
                    bindPaymentAccount(team);
                }
                else
                {
                    findViewById(R.id.payment_account_info).setVisibility(View.GONE);
                }

                if (team.paymentInfo.isNoPaymentAccountsAssociated())
                {
                    ((TextView) findViewById(R.id.TextView_manage_payment_accounts))
                            .setText(R.string.add_payment_account);
                }
                else
                {
                    ((TextView) findViewById(R.id.TextView_manage_payment_accounts))
                            .setText(R.string.manage_payment_accounts);
                }
            }
            findViewById(R.id.TextView_manage_payment_accounts)
                    .setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // manage payment accounts
                            Intent intent = new Intent(EditTeamDetailsActivity.this, TeamPaymentAccountActivity.class);
                            intent.putExtra("TeamPaymentAccountActivity#STRING_EXTRA_TEAM_ID", teamId);
                            startActivityForResult(intent, 6);
                        }
                    });
        }
        else
        {
            findViewById(R.id.LinearLayout_payment_account_container).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when no dialog has been shown yet.
     */
    private void dismissActiveDialog()
    {
        Logger.logLine("EditTeamDetailsActivity", "dismissActiveDialog()");
        if (activeDialog != null)
        {
            activeDialog.dismiss();
        }
    }

    private ImageLoader getImageLoader()
    {
        if (imageLoader == null)
        {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Builds two option sets once each and reuses them. Team images fall back to the group icon,
     * and person images to the person icon, while loading, for an empty URI and on failure. Both
     * cache in memory and on disk, decode as ARGB_8888 and draw as a bordered circle.
     */
    private DisplayImageOptions getImageOptions(boolean teamImageMode)
    {
        if (teamImageMode)
        {
            if (teamImageOptions == null)
            {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_group);
                builder.showImageForEmptyUri(R.drawable.ic_action_group);
                builder.showImageOnFail(R.drawable.ic_action_group);

                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);

                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new CircleBitmapDisplayer(-3355444, 1.0F));
                teamImageOptions = builder.build();
            }
            return teamImageOptions;
        }
        else
        {
            if (personImageOptions == null)
            {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);

                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);

                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new CircleBitmapDisplayer(-3355444, 1.0F));
                personImageOptions = builder.build();
            }
            return personImageOptions;
        }
    }

    /**
     * Created on first use; onCreate already assigns one, so later calls return that helper.
     */
    private TeamApiHelper getTeamActions()
    {
        if (teamActions == null)
        {
            teamActions = new TeamApiHelper();
        }
        return teamActions;
    }

    /**
     * Asks for storage permission, then opens a gallery picker for images with request code 2.
     * When permission is denied, nothing happens.
     */
    private void pickImageFromGallery()
    {
        checkPermissionAndRun(R.string.permission_for_storage,
                R.string.need_to_allow_access_to_storage,
                R.string.permission_toast_for_storage,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new BaseActivity.PermissionCallback()
                {
                    @Override
                    public void onGranted()
                    {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, 2);
                    }

                    @Override
                    public void onDenied()
                    {
                    }
                });
    }

    /**
     * Asks for the camera permission and then for storage, and starts the camera only after both
     * are granted. The photo is written to the file returned by createImageFile, which
     * onActivityResult reads for request code 1.
     */
    private void requestCameraImage()
    {
        checkPermissionAndRun(R.string.permission_for_camera,
                R.string.need_to_allow_access_to_camera,
                R.string.permission_toast_for_camera,
                Manifest.permission.CAMERA, new PermissionCallback()
                {
                    @Override
                    public void onGranted()
                    {
                        checkPermissionAndRun(R.string.permission_for_storage,
                                R.string.need_to_allow_access_to_storage,
                                R.string.permission_toast_for_storage,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionCallback()
                                {
                                    @Override
                                    public void onGranted()
                                    {
                                        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        File file = createImageFile();
                                        if (file != null)
                                        {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                            {
                                                Uri photoURI = FileProvider.getUriForFile(MainApplication.appContext,
                                                        "com.brirorix.instateam.provider",
                                                        file);
                                                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                            }
                                            else
                                            {
                                                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                        Uri.fromFile(file));
                                            }
                                            startActivityForResult(captureIntent, 1);
                                        }
                                    }

                                    @Override
                                    public void onDenied()
                                    {
                                    }
                                });
                    }

                    @Override
                    public void onDenied()
                    {
                    }
                });
    }

    /**
     * Returns the temp file used at each step of the image flow: camera output, gallery copy, crop
     * input, decode, preview and upload. Each step calls this method again and uses the returned
     * path, so the steps share one file as long as FileSystemHelper.getTempFile gives the same
     * file for the same name and extension. When it returns null, dialog type 12 reports that no
     * storage card is available and null is returned.
     */
    private File createImageFile()
    {
        File cropFile = FileSystemHelper.getTempFile(this, "teamImage", "jpg");
        if (cropFile != null)
        {
            return cropFile;
        }
        else
        {
            Bundle bundle = new Bundle(2);
            bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources().getString(R.string
                    .dialog_message_no_sd_card));
            showCustomDialog18(12, bundle);
            return null;
        }
    }

    private void initActionBar()
    {
        Logger.logMessage("EditTeamDetailsActivity",
                "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Flattens the cached type JSON into one list of values and tags each value with its category
     * group. The group is worked out again only when the category name differs, ignoring case,
     * from the previous type's. Worked: types in order Sport, Sport, School, Club give groups 1,
     * 1, 2 and 3, since an unknown name falls back to 3. An empty cache or a parse that returns
     * null gives an empty list, never null.
     */
    private ArrayList<TeamTypeValue> loadTeamTypeNames()
    {
        Logger.logMessage("EditTeamDetailsActivity", "loadTeamTypeNames()");
        String teamTypeNameListJson = PreferenceStore.getTeamTypeNameList();
        ArrayList<TeamTypeValue> teamTypeNames = new ArrayList<>();

        int category = 3;
        if (!TextUtils.isEmpty(teamTypeNameListJson))
        {
            TeamTypeResponse teamTypeResponse = TeamTypeResponse.create(teamTypeNameListJson);
            if (teamTypeResponse != null)
            {
                if ((teamTypeResponse.types != null) && !teamTypeResponse.types.isEmpty())
                {
                    String categoryName = null;
                    int length = teamTypeResponse.types.size();
                    for (int i = 0; i < length; i++)
                    {
                        TeamType type = teamTypeResponse.types.get(i);
                        // categoryName is replaced whenever it is empty or differs from this
                        // type's category, so after a type with a null or empty category the group
                        // is worked out again for the next type.
                        if (TextUtils.isEmpty(categoryName) ||
                                (!TextUtils.isEmpty(categoryName) && !categoryName.equalsIgnoreCase(type.category)))
                        {
                            categoryName = type.category;
                            // group: 1 = sport, 2 = school, 3 = other
                            if ("Other".equalsIgnoreCase(categoryName))
                            {
                                category = 3;
                            }
                            else if ("School".equalsIgnoreCase(categoryName))
                            {
                                category = 2;
                            }
                            else if ("Sport".equalsIgnoreCase(categoryName))
                            {
                                category = 1;
                            }
                            else
                            {
                                category = 3;
                            }
                        }
                        // Every type in the cache must have a non-null values list.
                        int valuesLength = type.values.size();
                        for (int j = 0; j < valuesLength; j++)
                        {
                            TeamTypeValue value = type.values.get(j);
                            value.teamTypeGroup = category;
                            teamTypeNames.add(value);
                        }
                    }
                }
            }
        }
        return teamTypeNames;
    }

    /**
     * Fills the form from the loaded fields and the team. It must run after bindViews has bound
     * the views.
     */
    private void populateViews(final Team team)
    {
        teamNameInput.setText(teamName);
        organizationNameInput.setText(clubName);
        teamInfoUrlInput.setText(teamInfoUrl);
        teamCategoryView.setText(teamCategory);
        teamTypeInput.setText(teamType);
        autoAcceptCheck.setChecked(isOpenTeam);
        privateCheck.setChecked(isPrivateTeam);
        final CheckBox membersOnlyCheck = (CheckBox) instance.findViewById(R.id.CheckBox_team_with_parents);
        // The box is the inverse of the server flag: it is checked when teamWithParents is false.
        // updateTeamOnServer inverts it back, so an untouched box sends the loaded value
        // unchanged.
        membersOnlyCheck.setChecked(!teamWithParents);
        CheckBox disableMembersMessaging = findViewById(R.id.CheckBox_disable_member_messaging);
        disableMembersMessaging.setChecked(team.disableMemberMessage);

        // The admin badge shows for admins and for users holding the privilege bit checked through
        // Person.hasPrivilege; the SMS badge shows only inside that case and only when smsDetails
        // is present.
        if (team.admin || Person.hasPrivilege(team.privilege, 8192))
        {
            adminIcon.setVisibility(View.VISIBLE);
            adminIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String member = "";
                    // Worked: a non-admin on a team whose category is "sport" in any letter case
                    // is called a coach, "School" gives teacher, and an empty or other category
                    // gives organizer; an admin sees the admin message instead.
                    if (team.admin)
                    {
                        member = getResources().getString(R.string.an_organizer);
                    }
                    else
                    {
                        if (TextUtils.isEmpty(team.teamCategory))
                        {
                            member = getResources().getString(R.string.an_organizer);
                        }
                        else
                        {
                            if ((team.teamCategory.toLowerCase(Locale.getDefault())).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault())))
                            {
                                member = getResources().getString(R.string.coach);
                            }
                            else if ((team.teamCategory.toLowerCase(Locale.getDefault())).equalsIgnoreCase("School".toLowerCase(Locale.getDefault())))
                            {
                                member = getResources().getString(R.string.teacher);
                            }
                            else
                            {
                                member = getResources().getString(R.string.an_organizer);
                            }
                        }
                    }

                    showAlertDialog(createAlertDialogBuilder()
                            .setTitle(R.string.app_name)
                            .setMessage(team.admin ? getResources().getString(R.string
                                    .you_are_admin) :
                                    String.format(getResources().getString(R.string.you_are_x_of_team),
                                            member))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            }));
                }
            });

            if (team.smsDetails != null)
            {
                smsIcon.setVisibility(View.VISIBLE);
                smsIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String message = String.format(getString(R.string.x_sms_remaining),
                                team.smsDetails.remaining);
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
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
            else
            {
                smsIcon.setVisibility(View.GONE);
            }
        }
        else
        {
            adminIcon.setVisibility(View.GONE);
            smsIcon.setVisibility(View.GONE);
        }
        // An active subscription takes precedence over an active trial; with neither, the label is
        // hidden.
        if (team.hasActiveSubscriptions)
        {
            subscriptionStatusView.setText(R.string.subscription_gold);
            subscriptionStatusView.setVisibility(View.VISIBLE);
        }
        else if (team.hasActiveTrialPack)
        {
            subscriptionStatusView.setText(R.string.subscription_gold_trial);
            subscriptionStatusView.setVisibility(View.VISIBLE);
        }
        else
        {
            subscriptionStatusView.setVisibility(View.GONE);
        }

        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar dateCal = Calendar.getInstance();
        if (!TextUtils.isEmpty(seasonStartDate))
        {
            try
            {
                // An unparsable date falls back to today, so the view and its tag then show
                // today's date.
                dateCal.setTime(apiDateFormat.parse(seasonStartDate));
            }
            catch (ParseException e)
            {
                dateCal = Calendar.getInstance();
            }
            int year = dateCal.get(Calendar.YEAR);
            int month = dateCal.get(Calendar.MONTH);
            int date = dateCal.get(Calendar.DATE);
            seasonStartDateView.setText(DateHelper.formatDateFromParts(year, month, date,
                    this, false));
            // The tag holds year-month-day, with the zero-based Calendar month plus one and no
            // zero padding. Month index 0 and day 5 give "-1-5" after the year.
            // showDatePickerDialog reads it back with yyyy-MM-dd, and an empty tag means no date.
            seasonStartDateView.setTag(year + "-" + (month + 1) + "-" + date);
        }
        else
        {
            seasonStartDateView.setText(null);
            seasonStartDateView.setTag("");
        }

        dateCal = Calendar.getInstance();
        if (!TextUtils.isEmpty(seasonEndDate))
        {
            try
            {
                dateCal.setTime(apiDateFormat.parse(seasonEndDate));
            }
            catch (ParseException e)
            {
                dateCal = Calendar.getInstance();
            }
            int year = dateCal.get(Calendar.YEAR);
            int month = dateCal.get(Calendar.MONTH);
            int date = dateCal.get(Calendar.DATE);
            seasonEndDateView.setText(DateHelper.formatDateFromParts(year, month, date,
                    this, false));
            seasonEndDateView.setTag(year + "-" + (month + 1) + "-" + date);
        }
        else
        {
            seasonEndDateView.setText(null);
            seasonEndDateView.setTag("");
        }

        // The season fields show only for the exact text "Sport"; showTeamCategoryDialog and
        // updateTeam compare the same way.
        if (teamCategory.equals("Sport"))
        {
            seasonInfoContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            seasonInfoContainer.setVisibility(View.GONE);
        }
        seasonEventsOnlyCheck.setChecked(seasonEventsOnly);
        // Checking the box shows a hint through dialog type 1, and unchecking is silent. With the
        // box checked, updateTeam requires season dates for a Sport team.
        seasonEventsOnlyCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (seasonEventsOnlyCheck.isChecked())
                {
                    Bundle bundle = new Bundle(2);
                    bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE",
                            instance.getResources().getString(R.string.app_name));
                    bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE",
                            instance.getResources().getString(R.string.season_events_only_hint));
                    instance.showCustomDialog18(1, bundle);
                }
            }
        });

        final ProgressBar loadingBar = (ProgressBar)
                findViewById(R.id.ProgressBar_team_image_load);
        ImageViewAware imageAware = new ImageViewAware(teamPictureView, false);
        // Loads the team picture with the team options. Each end state hides the small progress
        // bar and shows the add-image label only when the view ended up with no drawable.
        instance.getImageLoader().displayImage(teamImageUrl,
                imageAware,
                instance.getImageOptions(true),
                new ImageFailListener(instance, imageAware)
                {
                    @Override
                    public void onLoadingStarted(String s, View view)
                    {
                        super.onLoadingStarted(s, view);
                        // Whatever the view showed before is cleared when loading starts.
                        teamPictureView.setImageDrawable(null);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        // Returns early when there is no view to update.
                        if ((view == null) || (view.getContext() == null))
                        {
                            return;
                        }
                        if (loadingBar != null)
                        {
                            loadingBar.setVisibility(View.GONE);
                        }

                        if (teamPictureView.getDrawable() == null)
                        {
                            addTeamImageLabel.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            addTeamImageLabel.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                  FailReason failReason)
                    {
                        super.onLoadingFailed(imageUri, view, failReason);
                        if ((view == null) || (view.getContext() == null))
                        {
                            return;
                        }
                        if (loadingBar != null)
                        {
                            loadingBar.setVisibility(View.GONE);
                        }

                        if (teamPictureView.getDrawable() == null)
                        {
                            addTeamImageLabel.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            addTeamImageLabel.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view)
                    {
                        super.onLoadingCancelled(imageUri, view);
                        if ((view == null) || (view.getContext() == null))
                        {
                            return;
                        }
                        if (loadingBar != null)
                        {
                            loadingBar.setVisibility(View.GONE);
                        }

                        if (teamPictureView.getDrawable() == null)
                        {
                            addTeamImageLabel.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            addTeamImageLabel.setVisibility(View.GONE);
                        }
                    }
                });
        // The payment section is bound last, from the same Team.
        bindPaymentSection(team);
    }

    /**
     * Skips null and already recycled bitmaps; once recycled, a bitmap can no longer be drawn.
     */
    private void recycleBitmap(Bitmap bitmap)
    {
        if ((bitmap != null) && !bitmap.isRecycled())
        {
            bitmap.recycle();
        }
    }

    /**
     * Builds and shows a dialog from a bundle holding a title and a message; a bundle missing
     * either key shows nothing. type chooses the buttons: 1 is OK, or Yes and No for deactivation
     * when DEACTIVATE_TEAM is set; 84 is OK and close; 40 confirms deletion; 27 clears and focuses
     * the team name; 12 is a plain OK; 11 confirms removing the picture; 133 confirms making the
     * team private. The new dialog replaces any active one and is not shown while the screen is
     * finishing.
     */
    private void showCustomDialog18(int type, final Bundle bundle)
    {
        if ((bundle == null) || !bundle.containsKey("EditTeamDetailsActivity#DIALOG_TITLE") ||
                !bundle.containsKey("EditTeamDetailsActivity#DIALOG_MESSAGE"))
        {
            Logger.logMessage("EditTeamDetailsActivity", "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(bundle.getString("EditTeamDetailsActivity#DIALOG_TITLE"));
        dialogBuilder.setMessage(bundle.getString("EditTeamDetailsActivity#DIALOG_MESSAGE"));
        // The first press of the search key is consumed so it does nothing over the dialog;
        // repeated presses are not consumed.
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event)
            {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                        && event.getRepeatCount() == 0)
                {
                    return true;
                }
                return false;
            }
        });
        switch (type)
        {
            case 1:
                if (bundle.getBoolean("EditTeamDetailsActivity#DEACTIVATE_TEAM"))
                {
                    dialogBuilder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // By the time a button is pressed, activeDialog is this
                                    // dialog, since it is assigned right after create below.
                                    activeDialog.dismiss();
                                    getTeamActions().deactivateTeam();
                                }
                            });

                    dialogBuilder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    activeDialog.dismiss();
                                }
                            });
                }
                else
                {
                    dialogBuilder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    activeDialog.dismiss();
                                    // Set by loadTeamDetails when the details could not be
                                    // loaded; with nothing to edit, OK closes the screen.
                                    if (bundle.getBoolean("EditTeamDetailsActivity#DIALOG_SCREEN_CLOSE"))
                                    {
                                        instance.finish();
                                    }
                                }
                            });
                }
                break;
            case 84:
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                activeDialog.dismiss();
                                // OK after a successful update closes the screen.
                                finish();
                            }
                        });
                break;

            case 40:
                dialogBuilder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                activeDialog.dismiss();
                                getTeamActions().deleteTeam(true);
                            }
                        });

                dialogBuilder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                activeDialog.dismiss();
                            }
                        });
                break;
            case 27:
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                activeDialog.dismiss();
                                // Type 27 follows an empty team name: OK clears the field and
                                // gives it focus for typing.
                                teamNameInput.setText(null);
                                teamNameInput.requestFocus();
                            }
                        });
                break;

            case 12:
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                activeDialog.dismiss();
                            }
                        });
                break;
            case 11:
                dialogBuilder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                activeDialog.dismiss();
                                // Marks the removal for the next update, empties the view and then
                                // frees the cropped bitmap once it is no longer shown.
                                imageRemoved = true;
                                teamPictureView.setImageDrawable(null);
                                addTeamImageLabel.setVisibility(View.VISIBLE);
                                recycleBitmap(pickedBitmap);
                            }
                        });

                dialogBuilder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                activeDialog.dismiss();
                            }
                        });

                break;
            case 133:
                dialogBuilder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                activeDialog.dismiss();
                                privateCheck.setChecked(true);
                            }
                        });
                dialogBuilder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                activeDialog.dismiss();
                            }
                        });
                break;
            case 101:
                dialogBuilder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                activeDialog.dismiss();
                                updateTeamOnServer();
                            }
                        });
                dialogBuilder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                activeDialog.dismiss();
                            }
                        });
                break;
        }
        // No dialog is shown on a finishing screen; the old dialog is dismissed first so only one
        // is tracked.
        if (!instance.isFinishing())
        {
            if (activeDialog != null)
            {
                activeDialog.dismiss();
            }
            activeDialog = dialogBuilder.create();
            activeDialog.setCanceledOnTouchOutside(true);
            activeDialog.show();
        }
    }

    /**
     * Opens a bounded date picker for the start or the end date, reading both current dates from
     * the views' tags. Start picker: it opens at the start date or today, and its latest date is
     * the end date when one is set. End picker: it opens at the end date, else the start date,
     * else today, and its earliest date is the start date, else today. Worked: with no dates set,
     * the end picker opens at today and no earlier day can be picked.
     */
    private void showDatePickerDialog(final boolean seasonStartDate)
    {
        Logger.logLine("EditTeamDetailsActivity", "showDatePickerDialog()");
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar baseCal = Calendar.getInstance();
        Calendar maxDateCal = Calendar.getInstance();
        Calendar startDateCal = Calendar.getInstance();
        Calendar defaultCall = Calendar.getInstance();
        Calendar minDateCal = null;
        // the start date may not pass the end date; the end date may not precede the start date
        if (seasonStartDate)
        {
            try
            {
                // An empty tag throws ParseException before setTime, so the calendar stays at
                // today and baseCal keeps its own today value.
                defaultCall.setTime(apiDateFormat.parse((String) seasonStartDateView.getTag()));
                baseCal = defaultCall;
            }
            catch (ParseException e)
            {
            }
            try
            {
                maxDateCal.setTime(apiDateFormat.parse((String) seasonEndDateView.getTag()));
                defaultCall = baseCal;
            }
            catch (ParseException e)
            {
                defaultCall = baseCal;
                maxDateCal = null;
            }
        }
        else
        {
            try
            {
                startDateCal.setTime(apiDateFormat.parse((String) seasonStartDateView.getTag()));
                baseCal = startDateCal;
            }
            catch (ParseException e)
            {
            }
            try
            {
                defaultCall.setTime(apiDateFormat.parse((String) seasonEndDateView.getTag()));
                maxDateCal = null;
                minDateCal = baseCal;
            }
            catch (ParseException e)
            {
                defaultCall = baseCal;
                maxDateCal = null;
                minDateCal = defaultCall;
            }
        }
        BoundedDatePickerDialog dialog = new BoundedDatePickerDialog(this, defaultCall,
                new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth)
                    {
                        if (seasonStartDate)
                        {
                            seasonStartDateView.setText(DateHelper.formatDateFromParts(year,
                                    monthOfYear, dayOfMonth, EditTeamDetailsActivity.this, false));
                            // Same tag format as populateViews, so updateTeam and the other
                            // picker read the value the same way.
                            seasonStartDateView.setTag(year + "-" + (monthOfYear + 1)
                                    + "-" + (dayOfMonth));
                        }
                        else
                        {
                            seasonEndDateView.setText(DateHelper.formatDateFromParts(year,
                                    monthOfYear, dayOfMonth, EditTeamDetailsActivity.this, false));
                            seasonEndDateView.setTag(year + "-" + (monthOfYear + 1)
                                    + "-" + (dayOfMonth));
                        }
                    }
                });
        // Bounds are applied after the dialog is created; maxDateCal or minDateCal may be null
        // here.
        dialog.updateTitle(defaultCall);
        dialog.setMaxDate(maxDateCal);
        dialog.setMinDate(minDateCal);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event)
            {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                        && event.getRepeatCount() == 0)
                {
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Offers camera, gallery, view and remove, picking the entries by whether the device has a
     * camera and whether the picture was removed. With no camera and a removed picture only the
     * gallery is left, and it opens directly with no menu. The chosen entry is recognized by
     * comparing its text with the same string resources.
     */
    private void showImageUploadOptions() {
        Logger.logLine("EditTeamDetailsActivity", "showImageUploadOptions()");
        // image upload options
        UiUtils.hideKeyboardAndRestore(instance, teamNameInput);
        dismissActiveDialog();
        final CharSequence[] items;
        Resources resources = getResources();
        if (imageRemoved) {
            if (!UiUtils.hasCamera(this)) {
                items = new String[]{resources.getString(R.string.gallery)};
            } else {
                items = new String[]{resources.getString(R.string.camera), resources.getString(R.string.gallery)};
            }
        } else {
            if (!UiUtils.hasCamera(this)) {
                items = new String[]{resources.getString(R.string.gallery), resources.getString(R.string.view_image), resources.getString(R.string.remove_image)};
            } else {
                items = new String[]{resources.getString(R.string.camera), resources.getString(R.string.gallery), resources.getString(R.string.view_image), resources.getString(R.string.remove_image)};
            }
        }

        // This shortcut applies only with no camera and a removed picture, the one case where the
        // menu would hold the gallery alone.
        if (!UiUtils.hasCamera(this) && (items.length == 1) && items[0].equals(resources.getString(R.string.gallery))) {
            pickImageFromGallery();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.add_picture_via);
        final DialogInterface.OnClickListener dialogEventListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // Labels are compared with fresh getString results, which equal the menu entries
                // built above from the same resources.
                if (items[item].equals(getResources().getString(R.string.camera))) {
                    requestCameraImage();
                } else if (items[item].equals(getResources().getString(R.string.gallery))) {
                    pickImageFromGallery();
                } else if (items[item].equals(getResources().getString(R.string.remove_image))) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources().getString(R.string.delete_image));
                    instance.showCustomDialog18(11, bundle);
                } else if (items[item].equals(getResources().getString(R.string.view_image))) {
                    Intent intent = new Intent(EditTeamDetailsActivity.this, ImageActivity.class);
                    String imageUrl = null;
                    // View shows the local temp file after a crop and the large server image
                    // otherwise.
                    File imageFile = createImageFile();
                    if (localImageSet) {
                        if (imageFile != null) {
                            imageUrl = imageFile.getAbsolutePath();
                        }
                    } else {
                        imageUrl = teamBigImageUrl;
                    }
                    intent.putExtra("ImageActivity#IMAGE_FILE_PATH_OR_URL", imageUrl);
                    startActivity(intent);
                }
            }
        };
        builder.setItems(items, dialogEventListener);
        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    /**
     * Lets the user pick School, Sport or Other. The choice only changes the category text and
     * whether the season fields show; the next update saves it.
     */
    private void showTeamCategoryDialog()
    {
        Logger.logLine("EditTeamDetailsActivity", "showTeamCategorySelectDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setTitle(R.string.team_category);

        ArrayList<String> items = new ArrayList<>();
        items.add("School");
        items.add("Sport");
        items.add("Other");
        final String[] categories = items.toArray(new String[items.size()]);
        builder.setItems(categories, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                instance.teamCategoryView.setText(categories[item]);
                if (categories[item].equals("Sport"))
                {
                    seasonInfoContainer.setVisibility(View.VISIBLE);
                }
                else
                {
                    seasonInfoContainer.setVisibility(View.GONE);
                }
            }
        });
        // Replaces any open dialog so only one is tracked in activeDialog.
        if (instance.activeDialog != null)
        {
            instance.activeDialog.dismiss();
        }
        instance.activeDialog = builder.create();
        instance.activeDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event)
            {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                        && event.getRepeatCount() == 0)
                {
                    return true;
                }
                return false;
            }
        });

        instance.activeDialog.setCanceledOnTouchOutside(true);
        instance.activeDialog.show();
    }

    /**
     * Asks before unlinking the payee account from this team. With 2FA on and no PIN yet, it first
     * asks TwoFactorAuthActivity for a PIN with request code 7; onActivityResult stores the PIN
     * and onResume calls this method again. On Unlink the request goes to the PayPal or Stripe
     * endpoint according to paymentGateway, with this team as the only id.
     */
    private void unlinkPaymentAccount()
    {
        if (tfaEnabled && TextUtils.isEmpty(tfaPin))
        {
            Intent intent = new Intent(this, TwoFactorAuthActivity.class);
            intent.putExtra("TwoFactorAuthActivity#BOOLEAN_EXTRA_REQUEST_PIN", true);
            startActivityForResult(intent, 7);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event)
            {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH)
                        && event.getRepeatCount() == 0)
                {
                    return true;
                }
                return false;
            }
        });

        builder.setMessage(R.string.are_you_sure_to_unlink_account_from_team);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                activeDialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.unlink, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                activeDialog.dismiss();
                // gateway 2 = PayPal, 1 = Stripe
                if (paymentGateway == 2)
                {
                    PayPalTeamConnectRequest request = new PayPalTeamConnectRequest();
                    request.payeeAccountId = payeeAccountId;
                    request.payeeAccountType = 1;
                    ArrayList<String> teamIds = new ArrayList<>();
                    teamIds.add(teamId);
                    request.teamIds = teamIds;
                    getTeamActions().unlinkPayPalAccount(request);
                }
                else if (paymentGateway == 1)
                {
                    RequestStripeLink request = new RequestStripeLink();
                    request.payeeAccountId = payeeAccountId;
                    request.payeeAccountType = 1;
                    ArrayList<String> teamIds = new ArrayList<>();
                    teamIds.add(teamId);
                    request.teamIds = teamIds;
                    getTeamActions().unlinkStripeAccount(request);
                }
            }
        });

        if (activeDialog != null)
        {
            activeDialog.dismiss();
        }

        activeDialog = builder.create();
        activeDialog.setCanceledOnTouchOutside(true);
        activeDialog.show();
    }

    /**
     * Checks the form in order: team name, category, team type, info URL, then the season dates
     * for Sport. The first failure shows its dialog and stops. For Sport, two empty dates are
     * allowed unless season-events-only is checked, and one date without the other is rejected.
     * Worked: a start date with no end date stops at the end-date message.
     */
    private void updateTeam()
    {
        Logger.logMessage("EditTeamDetailsActivity", "updateTeam()");
        UiUtils.hideKeyboardAndRestore(instance, teamNameInput);
        Bundle bundle;
        // team name
        if (TextUtils.isEmpty(teamNameInput.getText().toString().trim()))
        {
            bundle = new Bundle(2);
            bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources().getString(R.string
                    .enter_team_name));
            showCustomDialog18(27, bundle);
            return;
        }

        // team category
        String category = teamCategoryView.getText().toString().trim();
        if (TextUtils.isEmpty(category))
        {
            bundle = new Bundle(2);
            bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources().getString(R.string
                    .select_team_category));
            showCustomDialog18(1, bundle);
            return;
        }

        // team type
        if (TextUtils.isEmpty(teamTypeInput.getText().toString().trim()))
        {
            bundle = new Bundle(2);
            bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources().getString(R.string
                    .enter_sports_name));
            showCustomDialog18(1, bundle);
            return;
        }

        // info site
        String teamInfoSite = teamInfoUrlInput.getText().toString().trim();
        // An empty URL passes; a non-empty one must match Android's WEB_URL pattern.
        if (!TextUtils.isEmpty(teamInfoSite) && !Patterns.WEB_URL.matcher(teamInfoSite).matches())
        {
            // not valid URL
            bundle = new Bundle(2);
            bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
            bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources().getString(R.string
                    .please_enter_valid_team_info_url));
            showCustomDialog18(1, bundle);
            return;
        }

        if (category.equals("Sport"))
        {
            // Both tags are empty only when neither date was ever set or both were cleared.
            if (TextUtils.isEmpty(seasonStartDateView.getTag().toString()) &&
                    TextUtils.isEmpty(seasonEndDateView.getTag().toString()))
            {
                if (seasonEventsOnlyCheck.isChecked())
                {
                    // show validation
                    bundle = new Bundle(2);
                    bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources().getString(R.string
                            .set_season_dates));
                    showCustomDialog18(1, bundle);
                    return;
                }
            }
            else if (TextUtils.isEmpty(seasonStartDateView.getTag().toString()))
            {
                bundle = new Bundle(2);
                bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", getResources().getString(R.string
                        .app_name));
                bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources().getString(R.string
                        .enter_season_start_date));
                showCustomDialog18(1, bundle);
                return;
            }
            else if (TextUtils.isEmpty(seasonEndDateView.getTag().toString()))
            {
                bundle = new Bundle(2);
                bundle.putString("EditTeamDetailsActivity#DIALOG_TITLE", getResources().getString(R.string
                        .app_name));
                bundle.putString("EditTeamDetailsActivity#DIALOG_MESSAGE", getResources().getString(R.string
                        .enter_season_end_date));
                showCustomDialog18(1, bundle);
                return;
            }
        }

        updateTeamOnServer();
    }

    /**
     * Builds the string map for the update from the form and hands it to updateTeamRequest.
     * Booleans are sent as the text "true" or "false". The organization name and URL are left out
     * when empty, the season dates are sent empty for teams that are not Sport, and the picture
     * goes as either a removal flag or the local temp file.
     */
    private void updateTeamOnServer()
    {
        Logger.logMessage("EditTeamDetailsActivity", "updateTeamOnServer()");
        HashMap<String, String> createTeamParams = new HashMap<>();
        createTeamParams.put("teamId", teamId);
        createTeamParams.put("name", teamNameInput.getText().toString().trim());

        // organization name
        String organizationName = organizationNameInput.getText().toString().trim();
        if (!TextUtils.isEmpty(organizationName))
        {
            createTeamParams.put("clubName", organizationName);
        }

        // team info site
        String teamInfoSite = teamInfoUrlInput.getText().toString().trim();
        if (!TextUtils.isEmpty(teamInfoSite))
        {
            createTeamParams.put("url", teamInfoSite);
        }

        // team location
        if ((newLat != 0) && (newLon != 0))
        {
            // Both coordinates must be non-zero: a picked point with exactly 0.0 on either axis is
            // left out, just like an update without any pick.
            createTeamParams.put("lat", newLat + "");
            createTeamParams.put("lon", newLon + "");
        }

        // auto-accept flag
        createTeamParams.put("autoAccept", autoAcceptCheck.isChecked() + "");

        // category
        createTeamParams.put("category", teamCategoryView.getText().toString().trim());

        // type
        createTeamParams.put("sport", teamTypeInput.getText().toString().trim());

        // privacy flag
        createTeamParams.put("privete", privateCheck.isChecked() + "");

        // team with parents
        CheckBox memeberOnlyCheck = (CheckBox) findViewById(R.id.CheckBox_team_with_parents);
        createTeamParams.put("memberOnly", (!memeberOnlyCheck
                .isChecked()) + "");

        if (hasActiveSubscription)
        {
            CheckBox disableMessaging = (CheckBox) findViewById(R.id.CheckBox_disable_member_messaging);
            createTeamParams.put("disableMemberMessage", disableMessaging.isChecked() + "");
        }
        // season start and end date
        File imageFile = null;
        // seasonEventsOnly is sent only for Sport; other categories send empty season dates.
        if (teamCategoryView.getText().toString().trim().equals("Sport"))
        {
            createTeamParams.put("seasonStartDate", seasonStartDateView.getTag().toString());
            createTeamParams.put("seasonEndDate", seasonEndDateView.getTag().toString());
            createTeamParams.put("seasonEventsOnly", seasonEventsOnlyCheck.isChecked() ?
                    "true" : "false");
        }
        else
        {
            createTeamParams.put("seasonStartDate", "");
            createTeamParams.put("seasonEndDate", "");
        }

        if (imageRemoved)
        {
            createTeamParams.put("removeAttachment", "true");
        }
        else
        {
            // A local image is sent only when no removal is pending. If the temp file cannot be
            // had, createImageFile has already shown its dialog and nothing is sent.
            if (instance.localImageSet)
            {
                imageFile = instance.createImageFile();
                if (imageFile == null)
                {
                    return;
                }
            }
        }
        getTeamActions().updateTeamRequest(createTeamParams, imageFile);
    }

    /**
     * Records the outcome of each started screen and leaves most follow-up work to onResume, which
     * runs after it. Request codes: 1 camera, 2 gallery, 3 crop, 4 address, 5 organization, 6
     * payment account, 7 two-factor auth. Camera and gallery images both end up in the temp file
     * and go on to the square crop screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.logMessage("EditTeamDetailsActivity", "onActivityResult()");
        // instance and the helper's activity are restored first, because onPause cleared the
        // helper and the work started here needs a screen in front.
        instance = this;
        lastIntent = data;
        getTeamActions().setActivity(instance);
        if (instance == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Camera result: the photo is already in the temp file passed as EXTRA_OUTPUT.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            cameraImage = true;
            File imageFile = createImageFile();

            if ((imageFile != null) && (imageFile.getPath() != null))
            {
                MediaUtils.processImageFile(imageFile, instance);
                // aspectX and aspectY of 1 ask for a square crop; after request code 3, onResume
                // decodes the temp file.
                Intent cropIntent = new Intent(instance, CropImage.class);
                cropIntent.putExtra("image-path", imageFile.getPath());
                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);

                startActivityForResult(cropIntent, 3);
            }
        }
        else if (requestCode == 2 && resultCode == RESULT_OK)
        {
            cameraImage = false;
            Uri imageUri = data.getData();

            if (imageUri != null)
            {
                try
                {
                    File imageFile = createImageFile();
                    if ((imageFile != null) && (imageFile.getPath() != null))
                    {

                        // The picked image is copied from its content URI into the temp file so
                        // the crop screen works on a local path.
                        FileSystemHelper.copyStreamToFile(instance.getContentResolver().openInputStream(imageUri),
                                imageFile.getPath());
                        MediaUtils.processImageFile(imageFile, instance);

                        Intent cropIntent = new Intent(instance, CropImage.class);
                        cropIntent.putExtra("image-path", imageFile.getPath());
                        cropIntent.putExtra("scale", true);
                        cropIntent.putExtra("aspectX", 1);
                        cropIntent.putExtra("aspectY", 1);

                        startActivityForResult(cropIntent, 3);
                    }

                }
                catch (FileNotFoundException e)
                {
                    Log.e("EditTeamDetailsActivity",
                            "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                }
                catch (Exception e)
                {
                    Log.e("EditTeamDetailsActivity",
                            "Exception in GET_PHOTO_FROM_GALLERY: Error: " + e.getMessage());
                }
            }
        }
        else if (requestCode == 3 && resultCode == RESULT_OK)
        {

            // Only a flag is set here; onResume decodes and shows the image.
            imageCropped = true;
        }
        else if (requestCode == 4 && resultCode == RESULT_OK)
        {
            // location changed
            if ((data != null) && (data.getExtras() != null))
            {
                newLat = data.getExtras().getDouble("CommonConstants#USER_TEAM_ADDRESS_LAT");
                newLon = data.getExtras().getDouble("CommonConstants#USER_TEAM_ADDRESS_LON");
                // Worked: loaded at (a, b), a pick of (a, c) sets addressChanged and a pick of (a,
                // b) clears it. The picked values then become the new comparison point.
                if ((newLat != teamLat) || (newLon != teamLon))
                {
                    addressChanged = true;
                }
                else
                {
                    addressChanged = false;
                }
                teamLat = newLat;
                teamLon = newLon;
            }
        }
        else if (requestCode == 5 && resultCode == RESULT_OK)
        {
            organizationChanged = true;
        }
        else if (requestCode == 6 && resultCode == RESULT_OK)
        {
            Logger.logMessage("EditTeamDetailsActivity", "onActivityResult(): REQUEST_CODE_SELECT_ACCOUNT");
            payeeSelected = true;
        }
        else if (requestCode == 7)
        {
            Logger.logMessage("EditTeamDetailsActivity", "onActivityResult(): REQUEST_CODE_TWO_FACTOR_AUTH");
            // A PIN means a payment account unlink is waiting; no PIN means the 2FA switch
            // finished and the flag carries the new state. A canceled screen changes nothing.
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    String pin = data.getStringExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_REQUESTED_PIN");
                    if (!TextUtils.isEmpty(pin))
                    {
                        tfaPinReceived = true;
                        tfaPin = pin;
                    }
                    else
                    {
                        tfaToggleResult = true;
                        // tfaEnabled takes the returned flag, or false when the extra is missing.
                        tfaEnabled = data.getBooleanExtra("TwoFactorAuthActivity#PAYLOAD_EXTRA_BOOLEAN_2FA_ENABLE_FLAG", false);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restores the saved fields, or reads the team id, code and members-only flag from the intent,
     * then binds the views and starts loading the details. A successful load overwrites any
     * restored values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.logLine("EditTeamDetailsActivity", "onCreate()");
        setContentView(R.layout.activity_edit_team_details);

        instance = EditTeamDetailsActivity.this;
        teamActions = new TeamApiHelper();
        teamActions.setActivity(this);
        if (savedInstanceState != null)
        {
            teamId = savedInstanceState.getString("EditTeamDetailsActivity#TEAM_ID");
            teamName = savedInstanceState.getString("EditTeamDetailsActivity#TEAM_NAME");
            clubName = savedInstanceState.getString("EditTeamDetailsActivity#CLUB_NAME");
            teamInfoUrl = savedInstanceState.getString("EditTeamDetailsActivity#TEAM_INFO_URL");
            teamImageUrl = savedInstanceState.getString("EditTeamDetailsActivity#TEAM_IMAGE_URL");
            teamBigImageUrl = savedInstanceState.getString("EditTeamDetailsActivity#TEAM_BIG_IMAGE_URL");
            teamLat = savedInstanceState.getDouble("EditTeamDetailsActivity#TEAM_LAT");
            teamLon = savedInstanceState.getDouble("EditTeamDetailsActivity#TEAM_LON");
            paypalId = savedInstanceState.getString("EditTeamDetailsActivity#PAYPAL_ID");
            isOpenTeam = savedInstanceState.getBoolean("EditTeamDetailsActivity#IS_OPEN_TEAM");
            teamCode = savedInstanceState.getString("EditTeamDetailsActivity#TEAM_CODE");
            adminCount = savedInstanceState.getInt("EditTeamDetailsActivity#ADMIN_COUNT");
            teamCategory = savedInstanceState.getString("EditTeamDetailsActivity#TEAM_CATEGORY");
            teamType = savedInstanceState.getString("EditTeamDetailsActivity#TEAM_TYPE");
            isPrivateTeam = savedInstanceState.getBoolean("EditTeamDetailsActivity#TEAM_PRIVACY_FLAG");
            teamWithParents = savedInstanceState.getBoolean("EditTeamDetailsActivity#TEAM_WITH_PARENTS_FLAG");
            seasonStartDate = savedInstanceState.getString("EditTeamDetailsActivity#SEASON_START_DATE");
            seasonEndDate = savedInstanceState.getString("EditTeamDetailsActivity#SEASON_END_DATE");
            seasonEventsOnly = savedInstanceState.getBoolean("EditTeamDetailsActivity#IS_SEASON_EVENTS_ONLY");
        }
        else
        {
            Intent callerIntent = getIntent();
            if ((callerIntent != null) && (callerIntent.getExtras() != null))
            {
                teamId = callerIntent.getExtras().getString("EditTeamDetailsActivity#TEAM_ID");
                teamCode = callerIntent.getExtras().getString("EditTeamDetailsActivity#TEAM_CODE");
                teamWithParents = callerIntent.getExtras().getBoolean("EditTeamDetailsActivity#TEAM_WITH_PARENTS_FLAG");
            }
        }

        // Views must be bound before loadTeamDetails, whose success calls populateViews.
        bindViews();
        initActionBar();
        UiUtils.hideKeyboardAndRestore(EditTeamDetailsActivity.this, teamNameInput);
        getTeamActions().setActivity(instance);
        getTeamActions().loadTeamDetails();
    }

    /**
     * Reuses the create-team menu with its item retitled Save. The item has a custom action view,
     * so its click is forwarded with performIdentifierAction to reach onOptionsItemSelected, which
     * calls updateTeam.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        Logger.logMessage("EditTeamDetailsActivity", "onCreateOptionsMenu()");
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.create_team_menu, menu);
        MenuItem createMenuItem = menu.findItem(R.id.menu_create_team);
        createMenuItem.setTitle(R.string.save);
        final View itemView = MenuItemCompat.getActionView(createMenuItem);
        if (itemView != null)
        {
            ((TextView) itemView.findViewById(R.id.TextView_menu_title))
                    .setText(R.string.save);
            itemView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    menu.performIdentifierAction(R.id.menu_create_team, 0);
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Resets the team, payment and PayPal services this screen used before the superclass tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        Logger.logLine("EditTeamDetailsActivity", "onDestroy()");
        RequestManager.getInstance().resetTeamService();
        RequestManager.getInstance().resetPaymentService();
        RequestManager.getInstance().resetPayPalService();
        super.onDestroy();
    }

    /**
     * Consumes the first press of the search key and a long press of the menu key; every other key
     * goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Logger.logLine("EditTeamDetailsActivity", "onKeyDown()");
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0)
        {
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_MENU))
        {
            if (event.isLongPress())
            {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Home closes the screen and the save item runs updateTeam; both are still passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.logMessage("EditTeamDetailsActivity", "onOptionsItemSelected()");
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
        }
        else if (itemId == R.id.menu_create_team)
        {
            updateTeam();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the helper's activity so late callbacks skip dialogs and screen updates, then closes
     * any open dialog.
     */
    @Override
    protected void onPause()
    {
        Logger.logLine("EditTeamDetailsActivity", "onPause()");
        getTeamActions().setActivity(null);
        dismissActiveDialog();
        super.onPause();
    }

    /**
     * Reconnects the helper, reloads the details if a response was missed, then handles at most
     * one pending result, in this order: organization name, cropped image, payment account,
     * address change, 2FA switch, PIN for an unlink.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logLine("EditTeamDetailsActivity", "onResume()");
        getTeamActions().setActivity(this);
        if (detailsReloadPending)
        {
            detailsReloadPending = false;
            getTeamActions().loadTeamDetails();
        }
        if (organizationChanged)
        {
            organizationChanged = false;
            if (lastIntent != null && (lastIntent.getExtras() != null))
            {
                // The organization name comes from the last result intent.
                instance.organizationNameInput.setText(lastIntent.getStringExtra
                        ("OrganizationInfoActivity#ORG_NAME"));
            }
        }
        else if (imageCropped)
        {
            // The cropped picture is read back from the temp file; the previous bitmap is recycled
            // only once it decodes. localImageSet makes the next update upload the file, and it
            // cancels any pending removal.
            imageCropped = false;
            Bitmap decodedBitmap = FileSystemHelper.decodeFile(createImageFile(), instance);
            if (decodedBitmap != null)
            {
                recycleBitmap(pickedBitmap);
                pickedBitmap = decodedBitmap;
                CircleBitmapDisplayer.CircleDrawable teamImageDrawable = new CircleBitmapDisplayer.CircleDrawable(pickedBitmap,
                        -3355444, 1.0F);
                teamPictureView.setImageDrawable(teamImageDrawable);
                addTeamImageLabel.setVisibility(View.GONE);
                localImageSet = true;
                imageRemoved = false;
            }
        }
        else if (payeeSelected)
        {
            payeeSelected = false;
            this.getTeamActions().loadTeamDetails();
        }
        else if (addressChanged)
        {
            addressChanged = false;
            // A changed address runs the full validation and update with every current form value.
            this.updateTeam();
        }
        else if (tfaToggleResult)
        {
            tfaToggleResult = false;
            ((CheckBox) findViewById(R.id.CheckBox_two_factor_authentication)).setChecked(tfaEnabled);
        }
        else if (tfaPinReceived)
        {
            tfaPinReceived = false;
            // With the PIN now set, this call goes on to the confirmation dialog.
            unlinkPaymentAccount();
        }
    }

    /**
     * Saves the loaded fields under the same keys onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putString("EditTeamDetailsActivity#TEAM_NAME", teamName);
        outState.putString("EditTeamDetailsActivity#TEAM_ID", teamId);
        outState.putString("EditTeamDetailsActivity#CLUB_NAME", clubName);
        outState.putString("EditTeamDetailsActivity#TEAM_IMAGE_URL", teamImageUrl);
        outState.putString("EditTeamDetailsActivity#TEAM_BIG_IMAGE_URL", teamBigImageUrl);
        outState.putDouble("EditTeamDetailsActivity#TEAM_LAT", teamLat);
        outState.putDouble("EditTeamDetailsActivity#TEAM_LON", teamLon);
        outState.putString("EditTeamDetailsActivity#PAYPAL_ID", paypalId);
        outState.putBoolean("EditTeamDetailsActivity#IS_OPEN_TEAM", isOpenTeam);
        outState.putString("EditTeamDetailsActivity#TEAM_CODE", teamCode);
        outState.putInt("EditTeamDetailsActivity#ADMIN_COUNT", adminCount);
        outState.putString("EditTeamDetailsActivity#TEAM_INFO_URL", teamInfoUrl);
        outState.putString("EditTeamDetailsActivity#TEAM_CATEGORY", teamCategory);
        outState.putString("EditTeamDetailsActivity#TEAM_TYPE", teamType);
        outState.putBoolean("EditTeamDetailsActivity#TEAM_PRIVACY_FLAG", isPrivateTeam);
        outState.putBoolean("EditTeamDetailsActivity#TEAM_WITH_PARENTS_FLAG", teamWithParents);
        outState.putString("EditTeamDetailsActivity#SEASON_START_DATE", seasonStartDate);
        outState.putString("EditTeamDetailsActivity#SEASON_END_DATE", seasonEndDate);
        outState.putBoolean("EditTeamDetailsActivity#IS_SEASON_EVENTS_ONLY", seasonEventsOnly);

        super.onSaveInstanceState(outState);
    }
}
