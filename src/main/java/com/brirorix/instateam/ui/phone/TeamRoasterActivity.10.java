package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.Gson;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CustomParamListResponse;
import com.brirorix.instateam.model.MemberDetail;
import com.brirorix.instateam.model.ParentDetail;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamRoasterActivity extends BaseActivity
{
   private static final String TAG = "TeamRoasterActivity";

   private RelativeLayout addressRow;

   private GeneralSwipeRefreshLayout swipeRefreshLayout;

   private AddParentHelper loader;

   private TeamDetailResponse teamDetail;

   /**
    * One flag shared by every request in AddParentHelper, so at most one custom-param,
    * team-detail, add-parent or add-player request runs at a time.
    */
   private boolean requestInProgress = false;

   private String teamIds;

   String teamId;

   private String teamName;

   private int memberType;

   private LinearLayout actionButtonsLayout;
   private Button submitButton;
   private com.nostra13.universalimageloader.core.c_2 imageLoader2;

   private HashMap<String, RelativeLayout> teamRows = new HashMap<String, RelativeLayout>();
   private int selectedTeamCount = 0;

   private CheckBox parent2EmailNotification;
   private CheckBox emailCheckBox;

   TeamRoasterActivity roasterActivity;
   private boolean optionEnabled;
   private CustomHandler handler;
   private HashMap<String, String> customParams;
   private ArrayList<Team> teams;

   /**
    * Runs the roster screen's network requests. Needs setActivity with a non-null activity first;
    * while it is null, each method clears the busy flag and returns without a request.
    */
   public class AddParentHelper 
   {
      private Activity activity;

      /**
       * Load custom params of a team for the specified team id
       * @param teamId The team id
       */
      public void loadCustomParams2(final String teamId)
      {
         Logger.logMessage(TAG, "loadCustomParams()");
         if (roasterActivity.requestInProgress)
         {
            return;
         }
         // Set before the checks below, so every early return has to clear it again, or no later
         // request on this screen can start.
         roasterActivity.requestInProgress = true;

         if (activity == null)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         if (checkNetworkAvailable() == false)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         roasterActivity.showProgressIndicator();

         // Member type code expected by the server
         String str = null;
         // Maps the screen's member type to the code the server expects: 2 becomes "1", 1 becomes
         // "2", 3 becomes "4", 4 becomes "3". Any other value sends null.
         if (roasterActivity.memberType == 2)
         {
            str = "1";
         }
         else if (roasterActivity.memberType == 1)
         {
            str = "2";
         }
         else if (roasterActivity.memberType == 3)
         {
            str = "4";
         }
         else if (roasterActivity.memberType == 4)
         {
            str = "3";
         }

         Call<CustomParamListResponse> call = RequestManager.getInstance().getCustomParameterService2(activity).fetchCustomParams(teamId, str);
         roasterActivity.networkCalls.add(call);

         call.enqueue(new Callback<CustomParamListResponse>()
         {
            @Override
            public void onFailure(Call<CustomParamListResponse> call, Throwable throwable)
            {
               // If the helper was detached while the call was in flight, the roaster still gets
               // its spinner, refresh state, busy flag and call list cleared. The next check then
               // stops before the error handling.
               if (roasterActivity != null && activity == null)
               {
                  roasterActivity.hideProgressIndicator();
                  roasterActivity.requestInProgress = false;
                  if (roasterActivity.swipeRefreshLayout != null)
                  {
                     roasterActivity.swipeRefreshLayout.setRefreshing(false);
                  }
                  roasterActivity.networkCalls.remove(call);
               }

               if (activity == null)
               {
                  return;
               }

               // The busy flag must be false before loadTeamDetails11 runs, or its guard would
               // return at once and the team details would never load.
               roasterActivity.networkCalls.remove(call);
               roasterActivity.requestInProgress = false;
               if (roasterActivity.swipeRefreshLayout != null)
               {
                  roasterActivity.swipeRefreshLayout.setRefreshing(false);
               }
               roasterActivity.hideProgressIndicator();
               Logger.logMessage(TAG, "loadCustomParams(): ERROR Case");
               // Team details are still loaded when the custom params fail, so the roster shows
               // either way.
               loader.loadTeamDetails11(TeamRoasterActivity.this.teamId);
            }

            @Override
            public void onResponse(Call<CustomParamListResponse> call, Response<CustomParamListResponse> response)
            {
               if (roasterActivity != null && activity == null)
               {
                  roasterActivity.hideProgressIndicator();
                  roasterActivity.requestInProgress = false;
                  if (roasterActivity.swipeRefreshLayout != null)
                  {
                     roasterActivity.swipeRefreshLayout.setRefreshing(false);
                  }
                  roasterActivity.networkCalls.remove(call);
               }

               if (activity == null)
               {
                  return;
               }

               roasterActivity.networkCalls.remove(call);
               roasterActivity.requestInProgress = false;
               if (roasterActivity.swipeRefreshLayout != null)
               {
                  roasterActivity.swipeRefreshLayout.setRefreshing(false);
               }

               Logger.logMessage(TAG, "loadCustomParams(): Success Case");
               if (response != null && response.isSuccessful())
               {
                  CustomParamListResponse playlistResponse = response.body();
                  if (playlistResponse != null)
                  {
                     if (playlistResponse.status == 200)
                     {
                        Logger.logMessage(TAG, "Custom params downloaded");
                        ArrayList<String> customParams = null;
                        if (playlistResponse.values != null)
                        {
                           // The list is copied, so a null server list becomes an empty one and
                           // later changes don't touch the response.
                           customParams = new ArrayList<String>(playlistResponse.values);
                        }
                        else
                        {
                           customParams = new ArrayList<String>();
                        }

                        // The map is reused and cleared on each successful load, so params from an
                        // earlier team never remain.
                        if (roasterActivity.customParams == null)
                        {
                           roasterActivity.customParams = new HashMap<String, String>();
                        }
                        else
                        {
                           roasterActivity.customParams.clear();
                        }

                        // Params are kept only when exactly one team is selected. Otherwise the
                        // map stays empty. Each key starts with an empty value.
                        if (selectedTeamCount == 1)
                        {
                           for (String param : customParams)
                           {
                              roasterActivity.customParams.put(param, "");
                           }
                        }
                        roasterActivity.hideProgressIndicator();
                     }
                     else
                     {
                        Logger.logMessage(TAG, "loadCustomParams(): Success Case: error case");
                        if (playlistResponse.error != null)
                        {
                           Logger.logMessage(TAG, "code = " + playlistResponse.error.code);
                           Logger.logMessage(TAG, "msg = " + playlistResponse.error.msg);
                        }
                        roasterActivity.hideProgressIndicator();
                     }
                  }
                  else
                  {
                     roasterActivity.hideProgressIndicator();
                  }
               }
               else
               {
                  roasterActivity.hideProgressIndicator();
                  if (response != null)
                  {
                     Logger.logMessage(TAG, "loadCustomParams(): Un-success Case: " + response.message());
                     CommonResponse err = ResponseParser.parseCommonResponse(response.errorBody());
                     if (err != null)
                     {
                        if (err.error != null)
                        {
                           Logger.logMessage(TAG, "code = " + err.error.code);
                           Logger.logMessage(TAG, "msg = " + err.error.msg);
                        }
                     }
                  }
                  else
                  {
                     Logger.logMessage(TAG, "loadCustomParams(): Un-success Case");
                  }
               }

               // Reached for every response, good or bad, so team details always follow the
               // custom-param request.
               loader.loadTeamDetails11(TeamRoasterActivity.this.teamId);
            }
         });
      }

      /**
       * Load the team details for the specified team id
       * @param teamId The team id
       */
      public void loadTeamDetails11(final String teamId)
      {
         Logger.logLine(TAG, "loadTeamDetails()");
         if (roasterActivity.requestInProgress)
         {
            return;
         }
         roasterActivity.requestInProgress = true;

         // Unlike the other methods, the detached case also sends message 0 to the handler.
         if (activity == null)
         {
            roasterActivity.requestInProgress = false;
            handler.sendEmptyMessage(0);
            return;
         }

         if (checkNetworkAvailable() == false)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         if (swipeRefreshLayout != null)
         {
            swipeRefreshLayout.setRefreshing(true);
         }
         roasterActivity.showProgressIndicator();
         // Resources are read now, on the calling thread, for the error dialog built in the
         // callback.
         final Resources resources = getResources();

         Call<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService2(activity).fetchTeamDetails(teamId, null);
         roasterActivity.networkCalls.add(call);

         call.enqueue(new Callback<TeamDetailResponse>()
         {
            @Override
            public void onFailure(Call<TeamDetailResponse> call, Throwable throwable)
            {
               // Same detached cleanup as in loadCustomParams2, with handler message 0 in place of
               // the refresh reset.
               if (roasterActivity != null && activity == null)
               {
                  roasterActivity.hideProgressIndicator();
                  roasterActivity.requestInProgress = false;
                  handler.sendEmptyMessage(0);
                  roasterActivity.networkCalls.remove(call);
               }

               if (activity == null)
               {
                  return;
               }

               roasterActivity.networkCalls.remove(call);
               roasterActivity.requestInProgress = false;
               handler.sendEmptyMessage(0);
               roasterActivity.hideProgressIndicator();
               Logger.logMessage(TAG, "loadTeamDetails(): ERROR Case");
               // A canceled call also ends up in onFailure; no error dialog is shown for it.
               if (!call.isCanceled())
               {
                  // Sized for the two entries. Keys carry the TAG prefix so the dialog with id 1
                  // can find them.
                  Bundle bundle = new Bundle(2);
                  bundle.putString(TAG + "#DIALOG_TITLE", resources.getString(R.string.app_name));
                  bundle.putString(TAG + "#DIALOG_MESSAGE", resources.getString(R.string.network_error));
                  showCustomDialog(1, bundle);
               }
            }

            @Override
            public void onResponse(Call<TeamDetailResponse> call, Response<TeamDetailResponse> response)
            {
               if (roasterActivity != null && activity == null)
               {
                  roasterActivity.hideProgressIndicator();
                  roasterActivity.requestInProgress = false;
                  handler.sendEmptyMessage(0);
                  roasterActivity.networkCalls.remove(call);
               }

               if (activity == null)
               {
                  return;
               }

               roasterActivity.networkCalls.remove(call);
               roasterActivity.requestInProgress = false;
               // Message 0 is sent before the body is checked, so it goes out on every attached
               // response, whatever the outcome.
               handler.sendEmptyMessage(0);

               Logger.logMessage(TAG, "loadTeamDetails(): Success Case");
               if (response != null && response.isSuccessful())
               {
                  TeamDetailResponse details = (TeamDetailResponse) response.body();
                  if (details != null)
                  {
                     if (details.status == 200)
                     {
                        Logger.logMessage(TAG, "loadTeamDetails : success 200");
                        RequestManager.getInstance().resetTeamDetailService2();
                        // On status 200 the parsed details travel to the handler as the object of
                        // message 1. The spinner is not hidden on this path.
                        handler.sendMessage(handler.obtainMessage(1, details));
                     }
                     else
                     {
                        Logger.logMessage(TAG, "loadTeamDetails(): Success Case: error case");
                        if (details.error != null)
                        {
                           Logger.logMessage(TAG, "code = " + details.error.code);
                           Logger.logMessage(TAG, "msg = " + details.error.msg);
                           // The server's message is shown only when an error object came back.
                           // Otherwise the spinner is just hidden.
                           showMessageText(details.error.msg);
                        }
                        roasterActivity.hideProgressIndicator();
                     }
                  }
                  else
                  {
                     roasterActivity.hideProgressIndicator();
                  }
               }
               else
               {
                  roasterActivity.hideProgressIndicator();
                  if (response != null)
                  {
                     Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case: " + response.message());
                     CommonResponse err = ResponseParser.parseCommonResponse(response.errorBody());
                     if (err != null && err.error != null)
                     {
                        Logger.logMessage(TAG, "code = " + err.error.code);
                        Logger.logMessage(TAG, "msg = " + err.error.msg);
                        showMessageText(err.error.msg);
                     }
                     else
                     {
                        // Used when the error body can't be parsed or holds no error object.
                        showMessageRes(R.string.network_error);
                     }
                  }
                  else
                  {
                     Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case");
                     showMessageRes(R.string.network_error);
                  }
               }
            }
         });
      }

      /**
       * Add parent
       * @param parent
       */
      public void addParent2(final ParentDetail parent, final File selectedImage, final String imageFileName)
      {
         Logger.logLine(TAG, "addParent()");
         if (roasterActivity.requestInProgress)
         {
            return;
         }
         roasterActivity.requestInProgress = true;

         if (activity == null)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         if (checkNetworkAvailable() == false)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         roasterActivity.showProgressIndicator();

         RequestManager.ParentAddApi service = RequestManager.getInstance().getAddParentService2(activity);
         if (selectedImage == null)
         {
            // The content type is set just before the JSON-body call is built. The multipart
            // branch leaves it unchanged.
            RequestManager.getInstance().setContentType("application/json");
            Call<CommonResponse> call = service.addParent(parent);
            roasterActivity.networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>()
            {
               @Override
               public void onFailure(Call<CommonResponse> call, Throwable throwable)
               {
                  // Only the call record is dropped here; what happens next is left to addParent's
                  // failure and success handlers.
                  networkCalls.remove(call);
                  addParentFailure2(call.isCanceled());
               }

               @Override
               public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
               {
                  networkCalls.remove(call);
                  handleAddParentSuccess(response, selectedImage, imageFileName);
               }
            });
         }
         else
         {
            // The image goes in a part named "childImage". If no part can be built, no request is
            // sent.
            MultipartBody.Part imagePart = FileSystemHelper.buildMultipartPart("childImage", selectedImage);
            if (imagePart == null)
            {
               return;
            }

            HashMap<String, String> props = new HashMap<String, String>();
            Gson gson = new Gson();
            // The whole parent object travels as one form field named "json", next to the image
            // part.
            String jsonString = gson.toJson(parent);
            props.put("json", jsonString);
            Call<CommonResponse> call = service.addParentWithFiles(UiUtils.removeNullValues(props), null, imagePart);
            roasterActivity.networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>()
            {
               @Override
               public void onFailure(Call<CommonResponse> call, Throwable throwable)
               {
                  networkCalls.remove(call);
                  addParentFailure2(call.isCanceled());
               }

               @Override
               public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
               {
                  networkCalls.remove(call);
                  handleAddParentSuccess(response, selectedImage, imageFileName);
               }
            });
         }
      }

      /**
       * Add Player
       * @param detail
       */
      public void addPlayer2(final MemberDetail detail, final File selectedImage, final String imageFileName)
      {
         Logger.logLine(TAG, "addPlayer()");
         if (roasterActivity.requestInProgress)
         {
            return;
         }
         roasterActivity.requestInProgress = true;

         if (activity == null)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         if (checkNetworkAvailable() == false)
         {
            roasterActivity.requestInProgress = false;
            return;
         }

         roasterActivity.showProgressIndicator();
         HashMap<String, String> params = new HashMap<String, String>();
         // Custom fields are read only for member type 1 with exactly one team row. Each child of
         // actionButtonsLayout must hold both TextView_key and EditText_value, or the lookups
         // below yield null. Values are trimmed. With duplicate keys, the last one wins.
         if ((roasterActivity.memberType == 1) && teamRows.size() == 1)
         {
            int count = actionButtonsLayout.getChildCount();
            for (int i = 0; i < count; i++)
            {
               View view = actionButtonsLayout.getChildAt(i);
               TextView keyTV = (TextView) view.findViewById(R.id.TextView_key);
               EditText valueET = (EditText) view.findViewById(R.id.EditText_value);
               params.put(keyTV.getText().toString(), valueET.getText().toString().trim());
            }
         }
         // Always replaced, so in every other case the player is sent with an empty map instead of
         // any earlier value.
         detail.customParams = params;

         RequestManager.PlayerAddApi service = RequestManager.getInstance().getAddPlayerService2(activity);
         if (selectedImage == null)
         {
            RequestManager.getInstance().setContentType("application/json");
            Call<CommonResponse> call = service.addPlayer(detail);
            roasterActivity.networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>()
            {
               @Override
               public void onFailure(Call<CommonResponse> call, Throwable throwable)
               {
                  networkCalls.remove(call);
                  handleAddPlayerFailure(call.isCanceled());
               }

               @Override
               public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
               {
                  networkCalls.remove(call);
                  handleAddPlayerSuccess(response, selectedImage, imageFileName);
               }
            });
         }
         else
         {
            // Players use the part name "playerImage". A null part means nothing is sent.
            MultipartBody.Part imagePart = FileSystemHelper.buildMultipartPart("playerImage", selectedImage);
            if (imagePart == null)
            {
               return;
            }

            HashMap<String, String> props = new HashMap<String, String>();
            Gson gson = new Gson();
            String jsonString = gson.toJson(detail);
            props.put("json", jsonString);
            Call<CommonResponse> call = service.playerWithFiles(UiUtils.removeNullValues(props), imagePart);
            roasterActivity.networkCalls.add(call);

            call.enqueue(new Callback<CommonResponse>()
            {
               @Override
               public void onFailure(Call<CommonResponse> call, Throwable throwable)
               {
                  networkCalls.remove(call);
                  handleAddPlayerFailure(call.isCanceled());
               }

               @Override
               public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
               {
                  networkCalls.remove(call);
                  handleAddPlayerSuccess(response, selectedImage, imageFileName);
               }
            });
         }
      }

      /**
       * Passing null detaches the helper. Pending callbacks then only do the detached cleanup, and
       * new requests return early.
       */
      public void setActivity(Activity activity)
      {
         this.activity = activity;
      }
   }
}
