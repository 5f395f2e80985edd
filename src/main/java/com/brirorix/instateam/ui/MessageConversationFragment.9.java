package com.brirorix.instateam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import c.k.a.a;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.SendMessageInConversationResponse;
import com.brirorix.instateam.model.TeamMsgDetailListResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.util.AvatarHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;

import okhttp3.MultipartBody;

/**
 * Fragment that shows a single message conversation.
 *
 * {@link ChatActions} runs the server requests of the conversation and shows their errors.
 * {@link ConversationAdapter} is the adapter of the chat list.
 */
public class MessageConversationFragment extends BaseFragment
        implements a.a_2<Cursor> {

    private ViewGroup mRootView;

    private String conversationKey;
    private ImageView sendButton;
    private EmojiconEditText messageInput;
    private ConversationHandler handler;
    private ChatActions blockTask;
    private ConversationAdapter adapter;
    private String subject;

    private String messageId;
    private String accountName;
    /**
     * Cancelled in loadPartialChatList2 when the network is lost.
     */
    private Timer refreshTimer;
    private boolean blocked;
    private boolean stateFlag;


    private com.nostra13.universalimageloader.core.c_2 avatarOptions;
    private com.nostra13.universalimageloader.core.c_2 avatarDisplayOptions;
    private AvatarHelper appHelper;

    private long etag;
    /**
     * Last server etag forwarded to the handler. It starts at 0, which the first nonzero etag
     * never equals.
     */
    private long lastRemovalTime = 0;

    private ImageView attachmentImage;
    private TextView titleText;


    private AlertDialog dialog;
    /**
     * True while a partial chat list request is in flight.
     */
    private boolean isRefreshActive;
    private boolean finishOnEmpty;
    private long mtag;
    private boolean hideMedia = false;



    /**
     * Holds its own activity reference, set through setActivity. While it is null, every method
     * returns before sending, and callbacks only stop loading and unregister the call.
     */
    private class ChatActions {

        private android.app.Activity activity;

        public void setActivity(android.app.Activity activity){
            this.activity = activity;
        }

        /**
         * Loads the changed part of the conversation's chat list from the server.
         */
        void loadPartialChatList2(){

            Logger.logLine("MessageConversationFragment", "loadPartialChatList()");

            // Only one partial load runs at a time. The flag is set only after every early return
            // below, and both callbacks clear it first, before their activity check, so a detached
            // fragment cannot leave it stuck at true.
            if(isRefreshActive){
                Logger.logLine("MessageConversationFragment", "loadPartialChatList() : mIsRefreshActive true : return ");
                return;
            }

            if(activity == null){
                return;
            }

            // With no network the refresh timer is cancelled, not skipped. A cancelled
            // java.util.Timer accepts no further tasks, so periodic refresh stays off until a new
            // Timer is assigned.
            if(!checkNetworkAvailable()){
                refreshTimer.cancel();
                return;
            }

            isRefreshActive = true;

            HashMap<String, String> postParams = new HashMap<String, String>();
            // The etag is sent as its decimal string, for example 0 becomes "0".
            String etag_str = etag + "";
            postParams.put("etag", etag_str);
            postParams.put("messageId", messageId);

            retrofit2.Call<TeamMsgDetailListResponse> call = RequestManager.getInstance().getMessageConversationListService2(activity).getMessageDetails(UiUtils.removeNullValues(postParams));

            ((BaseActivity) MessageConversationFragment.this.getActivity()).networkCalls.add(call);
            // Each call is added to the host activity's networkCalls, and every callback path that
            // still has a host removes it again.
            call.enqueue(new retrofit2.Callback<TeamMsgDetailListResponse>() {

                // Error 1009 replaces the input controls with the server's message
                private void showError(int code, String message)
                {
                    // Only code 1009 changes the screen. Every other error code is logged and
                    // otherwise ignored.
                    if(code == 1009){
                        titleText.setVisibility(View.VISIBLE);
                        titleText.setText(message);


                        sendButton.setVisibility(View.INVISIBLE);
                        attachmentImage.setVisibility(View.INVISIBLE);
                        messageInput.setVisibility(View.INVISIBLE);

                        // Records that the 1009 state hid the media controls. A later status 200
                        // resets it.
                        hideMedia = true;
                    }
                }

                @Override
                public void onResponse(final retrofit2.Call<TeamMsgDetailListResponse> call, final retrofit2.Response<TeamMsgDetailListResponse> response) {

                    isRefreshActive = false;

                    // Both checks read the same field. The first does cleanup when the ChatActions
                    // activity is null, and the second returns. Cleanup goes through the
                    // fragment's own getActivity(), which can still be non-null while the activity
                    // field is null.
                    if(activity == null){
                        stopLoading();

                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }
                    }

                    if(activity == null){
                        return;
                    }

                    ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);

                    Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): Success Case");

                    if (response != null && response.isSuccessful()){
                        TeamMsgDetailListResponse teamMsgListResponse = response.body();

                        if (teamMsgListResponse != null) {
                            if (teamMsgListResponse.status == 200) {

                                Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): Success Case: Partial chat list loaded");

                                finishOnEmpty = true;

                                mtag = teamMsgListResponse.details.mtag;
                                blocked = teamMsgListResponse.details.blocked;

                                // Only a changed server etag is forwarded to the handler as
                                // message 2, and the handler then receives the whole details
                                // object. An equal etag is discarded and just stops loading.
                                // lastRemovalTime starts at 0, so the first response with a
                                // nonzero etag, for example 1532, is always forwarded, and later
                                // responses carrying 1532 again are dropped.
                                if(lastRemovalTime != teamMsgListResponse.details.etag) {
                                    handler.sendMessage(handler.obtainMessage(2, teamMsgListResponse.details));
                                    lastRemovalTime = teamMsgListResponse.details.etag;
                                }
                                else
                                {
                                    Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): Success Case: same eTag , discard");
                                    stopLoading();
                                }

                                // Any status 200 restores the input controls that an error 1009
                                // hid and clears hideMedia, so the conversation becomes writable
                                // again once the server stops returning that error.
                                titleText.setVisibility(View.INVISIBLE);
                                sendButton.setVisibility(View.VISIBLE);
                                attachmentImage.setVisibility(View.VISIBLE);
                                messageInput.setVisibility(View.VISIBLE);

                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                hideMedia = false;


                            } else {
                                Logger.logMessage("MessageConversationFragment", "loadPartialChatList() : Success Case: error case");

                                if (teamMsgListResponse.error != null) {
                                    Logger.logMessage("MessageConversationFragment", "code = " + teamMsgListResponse.error.code);
                                    Logger.logMessage("MessageConversationFragment", "msg = " + teamMsgListResponse.error.msg);
                                    showError(teamMsgListResponse.error.code, teamMsgListResponse.error.msg);

                                }
                                stopLoading();
                            }

                            // The options menu is refreshed for any non-null body, whether its
                            // status is 200 or an error, but not for a null body or an
                            // unsuccessful HTTP response.
                            refreshOptionsMenu();
                        }
                        else{
                            stopLoading();
                        }
                    }
                    else{
                        stopLoading();
                        if (response != null) {
                            Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): Un-success Case: " + response.message());

                            // The error body of an unsuccessful HTTP response is parsed as a
                            // CommonResponse, so a 1009 sent this way also hides the input
                            // controls.
                            CommonResponse loginResponseObj = ResponseParser.parseCommonResponse(response.errorBody());
                            if(loginResponseObj != null && loginResponseObj.error != null){
                                Logger.logMessage("MessageConversationFragment", "code = "+ loginResponseObj.error.code);
                                Logger.logMessage("MessageConversationFragment", "msg = "+ loginResponseObj.error.msg);
                                showError(loginResponseObj.error.code, loginResponseObj.error.msg);
                            }
                        }
                        else{
                            Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): Un-success Case");
                        }

                    }
                }

                @Override
                public void onFailure(final retrofit2.Call<TeamMsgDetailListResponse> call, final Throwable t) {

                    Logger.logMessage("MessageConversationFragment", "loadPartialChatList(): onFailure()");

                    isRefreshActive = false;

                    if(activity == null){
                        stopLoading();

                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }
                    }

                    if(activity == null){
                        return;
                    }

                    ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);

                    // A transport failure shows no message and leaves the timer running, so the
                    // next tick retries.
                    stopLoading();

                }
            });
        }

        void markMessageAsAbuse2(final String messageId){
            Logger.logLine("MessageConversationFragment", "markMessageAsAbuse()");

            if(activity == null){
                return;
            }

            // Without network the report returns before startLoading, so no spinner is shown.
            if(!checkNetworkAvailable()){
                return;
            }

            // Every response and failure path below calls stopLoading, so the spinner started here
            // is always ended unless the fragment has lost its host.
            startLoading();

            retrofit2.Call<CommonResponse> call = RequestManager.getInstance().getMarkMessageAsAbuseService2(activity).markAsAbuse(messageId);

            ((BaseActivity) MessageConversationFragment.this.getActivity()).networkCalls.add(call);
            call.enqueue(new retrofit2.Callback<CommonResponse>() {

                @Override
                public void onResponse(final retrofit2.Call<CommonResponse> call, final retrofit2.Response<CommonResponse> response) {

                    if(activity == null){
                        stopLoading();

                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }
                    }

                    if(activity == null){
                        return;
                    }

                    ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);

                    Logger.logMessage("MessageConversationFragment", "markMessageAsAbuse(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse markAbuseResponse = response.body();

                        if (markAbuseResponse != null) {
                            if (markAbuseResponse.status == 200) {

                                // The abuse service is reset only after a confirmed status 200.
                                RequestManager.getInstance().resetMarkMessageAsAbuseService2();
                                ToastUtils.showToast(R.string.msg_marked_abused, activity, false);
                                stopLoading();
                                // onAbuseReportDone runs on every outcome, success, error status,
                                // null body, HTTP error and failure, except when the activity
                                // reference is null.
                                onAbuseReportDone();
                            }
                            else {
                                Logger.logMessage("MessageConversationFragment", "markMessageAsAbuse(): Success Case: error case");

                                if (markAbuseResponse.error != null) {
                                    Logger.logMessage("MessageConversationFragment", "code = " + markAbuseResponse.error.code);
                                    Logger.logMessage("MessageConversationFragment", "msg = " + markAbuseResponse.error.msg);
                                    ToastUtils.showToastText(markAbuseResponse.error.msg, activity, false) ;
                                }

                                stopLoading();
                                onAbuseReportDone();
                            }
                        }
                        else{
                            stopLoading();
                            onAbuseReportDone();
                        }
                    } else {
                        stopLoading();
                        onAbuseReportDone();

                        if (response != null) {
                            Logger.logMessage("MessageConversationFragment", "markMessageAsAbuse(): Un-success Case: " + response.message());

                            CommonResponse markAbuseResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if(markAbuseResponse != null && markAbuseResponse.error != null){
                                Logger.logMessage("MessageConversationFragment", "code = "+ markAbuseResponse.error.code);
                                Logger.logMessage("MessageConversationFragment", "msg = "+ markAbuseResponse.error.msg);
                                ToastUtils.showToastText(markAbuseResponse.error.msg, activity, false) ;
                            }
                            else{
                                ToastUtils.showToast(R.string.network_error_msg_report_abuse_failed, activity, false) ;
                            }
                        }
                        else{
                            Logger.logMessage("MessageConversationFragment", "markMessageAsAbuse(): Un-success Case");
                            ToastUtils.showToast(R.string.network_error_msg_report_abuse_failed, activity, false) ;
                        }

                    }
                }

                @Override
                public void onFailure(final retrofit2.Call<CommonResponse> call, final Throwable t) {

                    if(activity == null){
                        stopLoading();

                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }
                    }

                    if(activity == null){
                        return;
                    }

                    ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);

                    stopLoading();
                    Logger.logMessage("MessageConversationFragment", "markMessageAsAbuse(): ERROR Case");

                    // A cancelled call gets no toast but still finishes the abuse report.
                    if(!call.isCanceled()){
                        ToastUtils.showToastText(getResources().getString(R.string.network_error_msg_report_abuse_failed), activity, false) ;
                    }
                    onAbuseReportDone();
                }
            });
        }


        /**
         * Sends message to the conversation partner
         * @param identifier Message identifier
         * @param file Message attachment image file path else null
         */
        void sendMessage3(final String identifier, String file, final boolean isResend){

            Logger.logMessage("MessageConversationFragment", "sendMessage()");

            if(activity == null){
                return;
            }

            if(!NetworkUtils.isNetworkAvailable(activity)){
                ToastUtils.showToast(R.string.network_error_msg_send_failed, activity, false);
                return;
            }

            File attachedImageFile = null;
            // The attachment is copied to a new file from getAttachedImageFile, and that copy is
            // what gets uploaded. A null target means no storage is available, and the send stops
            // with a toast before any request.
            if (file != null) {
                attachedImageFile = getAttachedImageFile();

                if (attachedImageFile == null) {
                    ToastUtils.showToast(R.string.dialog_message_no_sd_card, activity, true);
                    return;
                }

                FileSystemHelper.copyFile(file, attachedImageFile.getPath());
                MediaUtils.scanFile(attachedImageFile, activity);
            }

            HashMap<String, String> postParams = new HashMap<String, String>();
            // The form sends accountName under the key "message", together with subject, messageId
            // and identifier.
            postParams.put("message", accountName);
            postParams.put("subject", subject);
            postParams.put("messageId",messageId);
            postParams.put("identifier",identifier);

            RequestManager.MessagePostApi postApi = RequestManager.getInstance().sendMessage2(activity);

            if (attachedImageFile != null) {

                MultipartBody.Part filePart = FileSystemHelper.buildMultipartPart("attachment1", attachedImageFile);
                // If no multipart part can be built, nothing is sent and no callback or toast
                // follows.
                if(filePart != null) {

                retrofit2.Call<SendMessageInConversationResponse> call = postApi.postWithAttachment(UiUtils.removeNullValues(postParams), filePart, null);

                ((BaseActivity) MessageConversationFragment.this.getActivity()).networkCalls.add(call);
                call.enqueue(new retrofit2.Callback<SendMessageInConversationResponse>() {

                    @Override
                    public void onResponse(final retrofit2.Call<SendMessageInConversationResponse> call, final retrofit2.Response<SendMessageInConversationResponse> response) {
                        Logger.logMessage("MessageConversationFragment", "SendMessage(): onResponse()");

                        // The identifier is handed to the result handlers so the outcome is
                        // matched to the message that was sent.
                        onSendResponse(call, response, identifier);
                    }

                    @Override
                    public void onFailure(final retrofit2.Call<SendMessageInConversationResponse> call, final Throwable t) {
                        Logger.logMessage("MessageConversationFragment", "SendMessage(): onFailure()");

                        // On failure the call is unregistered here before onSendFailure runs.
                        // onResponse leaves all handling to onSendResponse.
                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }

                        onSendFailure(identifier, call);
                    }
                });
                }
            }
            else {
                retrofit2.Call<SendMessageInConversationResponse> call = postApi.postMessage(UiUtils.removeNullValues(postParams));

                ((BaseActivity) MessageConversationFragment.this.getActivity()).networkCalls.add(call);
                call.enqueue(new retrofit2.Callback<SendMessageInConversationResponse>() {

                    @Override
                    public void onResponse(final retrofit2.Call<SendMessageInConversationResponse> call, final retrofit2.Response<SendMessageInConversationResponse> response) {
                        Logger.logMessage("MessageConversationFragment", "SendMessage(): onResponse()");

                        onSendResponse(call, response, identifier);
                    }

                    @Override
                    public void onFailure(final retrofit2.Call<SendMessageInConversationResponse> call, final Throwable t) {
                        if(getActivity() != null){
                            ((BaseActivity) MessageConversationFragment.this.getActivity()).removeNetworkCall(call);
                        }
                        Logger.logMessage("MessageConversationFragment", "SendMessage(): onFailure()");

                        onSendFailure(identifier, call);
                    }
                });
            }


        }
    }
}
