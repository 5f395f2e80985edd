package com.brirorix.instateam.ui;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessagingBlockRequest;
import com.brirorix.instateam.model.TeamMsgDetailListResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.util.AvatarHelper;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.ResponseParser;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class MessageConversationFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    private boolean finishOnEmpty;

    private String mSubject;

    private ImageView mAvatarImage;
    private String mMessageId;
    private long mMtag;
    private long mEtag;
    private boolean mIsRefreshActive;
    private String mTeamId;
    private boolean mBlocked;
    private boolean mIsPopupActive;
    private ViewGroup mRootView;
    private ConversationHandler mHandler;
    private AvatarHelper mAppHelper;

    private ChatActions mChatActions;


    /**
     * Runs the conversation's network calls. A null mActivity means the fragment is detached, so
     * every request is skipped and every callback stops early.
     */
    private class ChatActions {
        /**
         * Checked before each request and again in each callback, because the fragment can detach
         * while a call is in flight.
         */
        private Activity mActivity;

        /**
         * Reloads the whole conversation. On success it replaces the list and the cached subject,
         * tags, ids and blocked flag with the server's values.
         */
        void loadFullChatList(){

            Logger.logLine("MessageConversationFragment","loadFullChatList()");

            // Stops overlapping full reloads. The flag is set just before the call is queued and
            // cleared at the start of both callbacks.
            if(mIsRefreshActive){
                Logger.logLine("MessageConversationFragment","loadFullChatList() : mIsRefreshActive true : return ");
                return;
            }

            if (mActivity == null) {
                // We are no longer attached to the main activity.
                // No point invoking the API and when the response
                // arrives we won't be able to do anything in response.
                return;
            }

            if (!checkNetworkAvailable()) return;

            // Set only after the attachment and network checks pass. An early return here must
            // never leave the flag set, or later reloads would be ignored for good.
            mIsRefreshActive = true;
            startLoading();

            // Every queued call is registered with the host activity's networkCalls. Each callback
            // path has to remove it again.
            Call<TeamMsgDetailListResponse> call = RequestManager.getInstance().getTeamMsgDetailListService2(mActivity).loadMessageDetails(mMessageId);
            ((BaseActivity)getActivity()).networkCalls.add(call);

            call.enqueue(new retrofit2.Callback<TeamMsgDetailListResponse>() {
                @Override
                public void onFailure(Call<TeamMsgDetailListResponse> call, Throwable t) {
                    Logger.logMessage("MessageConversationFragment","loadFullChatList(): onFailure()");
                    // Cleared before the attachment check, so a reply that arrives after detaching
                    // still frees the guard.
                    mIsRefreshActive = false;

                    if (mActivity == null) {
                        // We are no longer attached to the main activity.
                        stopLoading();
                        // getActivity() can be null even when mActivity is not, so deregistering
                        // is guarded on this path.
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                        return;
                    }

                    ((BaseActivity)getActivity()).removeNetworkCall(call);

                    stopLoading();
                    // A cancelled call ends up here too. Skipping the toast keeps a deliberate
                    // cancel from showing as a network error.
                    if(!call.isCanceled()){
                        ToastUtils.showToast(getResources().getString(R.string.network_error), mActivity, false);
                    }

                    // Every failed full reload ends with startTimer2(). A successful one does not
                    // call it here.
                    startTimer2();
                }

                @Override
                public void onResponse(Call<TeamMsgDetailListResponse> call, Response<TeamMsgDetailListResponse> response) {
                    mIsRefreshActive = false;
                    if (mActivity == null) {
                        // We are no longer attached to the main activity.
                        stopLoading();
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                        return;
                    }

                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    Logger.logMessage("MessageConversationFragment","loadFullChatList(): Success Case");

                    // There are two success checks. The HTTP response must succeed, and the body's
                    // own status must be 200.
                    if (response != null && response.isSuccessful()) {
                        TeamMsgDetailListResponse serverResponse = response.body();
                        if (serverResponse != null) {
                            if (serverResponse.status == 200) {
                                Logger.logMessage("MessageConversationFragment", "loadFullChatList(): Success Case: Full chat list loaded");

                                // Old messages are cleared before the new ones are posted.
                                // Otherwise the full list would be added on top of what is already
                                // shown.
                                clearAllMessages2();
                                finishOnEmpty = true;
                                mSubject = serverResponse.details.subject;
                                mEtag  = serverResponse.details.etag;
                                mMtag = serverResponse.details.mtag;
                                mMessageId = serverResponse.details.messageId;
                                mTeamId = serverResponse.details.teamId;
                                mBlocked = serverResponse.details.blocked;
                                // Message 1 hands the conversations to mHandler. stopLoading() is
                                // not called on this branch, unlike every error branch.
                                mHandler.sendMessage(mHandler.obtainMessage(1, serverResponse.details.conversations));
                            } else {

                                Logger.logMessage("MessageConversationFragment","loadFullChatList(): Success Case: error case");
                                // A non-200 body with no error object gives no toast. Only the
                                // loading state and the timer are handled.
                                if (serverResponse.error != null) {
                                    Logger.logMessage("MessageConversationFragment", "code = " + serverResponse.error.code);
                                    Logger.logMessage("MessageConversationFragment", "msg = " + serverResponse.error.msg);

                                    ToastUtils.showToast(serverResponse.error.msg, mActivity, false);
                                }

                                stopLoading();
                                startTimer2();
                            }
                        }else{
                            stopLoading();
                            startTimer2();
                        }

                    } else {

                        stopLoading();
                        startTimer2();

                        if (response != null) {
                            Logger.logMessage("MessageConversationFragment", "loadFullChatList(): Un-success Case: " + response.message());

                            // The error body may not parse. Without an error object the generic
                            // network_error text is shown.
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("MessageConversationFragment", "code = " + errorResponse.error.code);
                                Logger.logMessage("MessageConversationFragment", "msg = " + errorResponse.error.msg);

                                ToastUtils.showToast(errorResponse.error.msg, mActivity, false);
                            } else {
                                ToastUtils.showToastResource(R.string.network_error, mActivity, false);
                            }
                        } else {
                            Logger.logMessage("MessageConversationFragment","loadFullChatList(): Un-success Case");
                            ToastUtils.showToastResource(R.string.network_error, mActivity, false);
                        }
                    }
                }
            });

        }


        /**
         * isChecked picks block or unblock. The request always carries exactly one message id, the
         * one passed in.
         */
        void blockMemberMessaging2(final boolean isChecked, String messageId, String teamName){

            Logger.logLine("MessageConversationFragment","blockMemberMessaging()");

            if (mActivity == null) {
                // We are no longer attached to the main activity.
                // No point invoking the API and when the response
                // arrives we won't be able to do anything in response.
                return;
            }

            if (!checkNetworkAvailable()) return;

            startLoading();

            MessagingBlockRequest req = new MessagingBlockRequest();
            req.messageIds = new ArrayList<>();
            req.messageIds.add(messageId);

            Call<CommonResponse> call;

            // Block and unblock share one service instance. It is reset in both callbacks, before
            // any attachment check, so it is reset whether or not the fragment is still attached.
            RequestManager.MessageBlockService serviceInstance2 = RequestManager.getInstance().getMemberMessagingBlockService2(mActivity);
            if(isChecked) call = serviceInstance2.blockMember(req);
            else call = serviceInstance2.unblockMember(req);

            ((BaseActivity)getActivity()).networkCalls.add(call);

            call.enqueue(new retrofit2.Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    RequestManager.getInstance().resetMemberMessagingBlockService2();
                    // This is cleanup for a detached fragment that is still added. The next check
                    // then returns, because mActivity is still null.
                    if(isAdded() && mActivity == null){
                        stopLoading();
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                    }
                    if (mActivity == null) {
                        // We are no longer attached to the main activity.
                        return;
                    }

                    if(getActivity() != null){
                        ((BaseActivity)getActivity()).removeNetworkCall(call);
                    }

                    stopLoading();
                    Logger.logMessage("MessageConversationFragment","blockMemberMessaging(): ERROR Case");
                    if(!call.isCanceled()){
                        // A capacity of 2 fits the title and message keys set below.
                        Bundle bundle = new Bundle(2);
                        bundle.putString("MessageConversationFragment#DIALOG_TITLE",getResources().getString(R.string.app_name));
                        // The failure text depends on the direction: block failures and unblock
                        // failures use different strings.
                        bundle.putString("MessageConversationFragment#DIALOG_MESSAGE",getResources().getString(isChecked?R.string.network_error_messaging_block_failed:R.string.network_error_messaging_unblock_failed));
                        showDialog3(1,bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    RequestManager.getInstance().resetMemberMessagingBlockService2();
                    if(isAdded() && mActivity == null){
                        stopLoading();
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                    }
                    if (mActivity == null) {
                        // We are no longer attached to the main activity.
                        return;
                    }

                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    Logger.logMessage("MessageConversationFragment","blockMemberMessaging(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse serverResponse = response.body();
                        if (serverResponse != null) {
                            if (serverResponse.status == 200) {

                                Logger.logMessage("MessageConversationFragment", isChecked?"Member messaging blocked":"Member messaging unblocked");
                                // The team name fills the string's format argument. For example,
                                // with teamName "Alpha", member_messaging_blocked_for_x becomes
                                // its text with "Alpha" in place of the argument.
                                String msg = String.format(getResources().getString(isChecked?R.string.member_messaging_blocked_for_x:R.string.member_messaging_unblocked_for_x),teamName);
                                ToastUtils.showToast(msg, mActivity, false);

                                stopLoading();
                                // After a successful change the list is refreshed with
                                // loadPartialChatList2(), not a full reload.
                                loadPartialChatList2();

                            } else {

                                Logger.logMessage("MessageConversationFragment","blockMemberMessaging(): Success Case: error case");
                                if (serverResponse.error != null) {
                                    Logger.logMessage("MessageConversationFragment", "code = " + serverResponse.error.code);
                                    Logger.logMessage("MessageConversationFragment", "msg = " + serverResponse.error.msg);
                                    ToastUtils.showToast(serverResponse.error.msg, mActivity, false);
                                }

                                stopLoading();
                            }
                        }else{
                            stopLoading();
                        }

                    } else {

                        stopLoading();
                        // The default is the block-failed string. The two toasts below swap in the
                        // unblock-failed string when isChecked is false.
                        int id = R.string.network_error_messaging_block_failed;
                        if (response != null) {
                            Logger.logMessage("MessageConversationFragment", "blockMemberMessaging(): Un-success Case: " + response.message());

                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("MessageConversationFragment", "code = " + errorResponse.error.code);
                                Logger.logMessage("MessageConversationFragment", "msg = " + errorResponse.error.msg);

                                ToastUtils.showToast(errorResponse.error.msg, mActivity, false);
                            } else {
                                ToastUtils.showToastResource(isChecked?id:R.string.network_error_messaging_unblock_failed, mActivity, false);
                            }
                        } else {
                            Logger.logMessage("MessageConversationFragment","blockMemberMessaging(): Un-success Case");
                            ToastUtils.showToastResource(isChecked?id:R.string.network_error_messaging_unblock_failed, mActivity, false);
                        }
                    }
                }
            });

        }

        /**
         * Deletes one message by id on the server. isDeleteAll decides whether the local list
         * loses every message or only the one with messageId.
         */
        void deleteMessage2(String messageId, final boolean isDeleteAll){

            Logger.logLine("MessageConversationFragment","deleteMessage()");

            if (mActivity == null) {
                // We are no longer attached to the main activity.
                // No point invoking the API and when the response
                // arrives we won't be able to do anything in response.
                return;
            }

            if (!checkNetworkAvailable()) return;

            // Loading stops in every failure path. On success, neither stopLoading() nor
            // startTimer2() is called here.
            startLoading();

            Call<CommonResponse> call = RequestManager.getInstance().getMarkMessageAsDeleteService2(mActivity).deleteMessage(messageId);
            ((BaseActivity)getActivity()).networkCalls.add(call);

            call.enqueue(new retrofit2.Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (mActivity == null) {
                        // We are no longer attached to the main activity.
                        stopLoading();
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                        return;
                    }

                    ((BaseActivity)getActivity()).removeNetworkCall(call);

                    stopLoading();
                    Logger.logMessage("MessageConversationFragment","deleteMessage(): ERROR Case");
                    if(!call.isCanceled()){
                        ToastUtils.showToast(getResources().getString(R.string.network_error_msg_conversation_delete_failed), mActivity, false);
                    }
                    // Like the full reload, every failed delete ends by calling startTimer2().
                    startTimer2();
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (mActivity == null) {
                        // We are no longer attached to the main activity.
                        stopLoading();
                        if(getActivity() != null){
                            ((BaseActivity) getActivity()).removeNetworkCall(call);
                        }
                        return;
                    }

                    ((BaseActivity)getActivity()).removeNetworkCall(call);
                    Logger.logMessage("MessageConversationFragment","deleteMessage(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse serverResponse = response.body();
                        if (serverResponse != null) {
                            if (serverResponse.status == 200) {
                                Logger.logMessage("MessageConversationFragment", "Message deleted, reload Message list");
                                // The delete service is reset only after a confirmed delete.
                                // Failures keep the existing instance.
                                RequestManager.getInstance().resetMarkMessageAsDeleteService2();
                                // Delete-all removes everything with no toast. A single delete
                                // shows message_delete and then removes only that id.
                                if(isDeleteAll)removeMessagesFromList();
                                else{
                                    ToastUtils.showToastResource(R.string.message_delete, mActivity, false);
                                    removeMessageFromList2(messageId);
                                }
                            } else {
                                Logger.logMessage("MessageConversationFragment","deleteMessage(): Success Case: error case");
                                if (serverResponse.error != null) {
                                    Logger.logMessage("MessageConversationFragment", "code = " + serverResponse.error.code);
                                    Logger.logMessage("MessageConversationFragment", "msg = " + serverResponse.error.msg);
                                    ToastUtils.showToast(serverResponse.error.msg, mActivity, false);
                                }

                                stopLoading();
                                startTimer2();
                            }
                        }else{
                            stopLoading();
                            startTimer2();
                        }

                    } else {

                        stopLoading();
                        // For HTTP failures the timer restarts before the error body is parsed.
                        // The toast below is the server's own message if one can be parsed, or
                        // else the generic delete-failed text.
                        startTimer2();
                        if (response != null) {
                            Logger.logMessage("MessageConversationFragment", "deleteMessage(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("MessageConversationFragment", "code = " + errorResponse.error.code);
                                Logger.logMessage("MessageConversationFragment", "msg = " + errorResponse.error.msg);
                                ToastUtils.showToast(errorResponse.error.msg, mActivity, false);
                            } else {
                                ToastUtils.showToastResource(R.string.network_error_msg_conversation_delete_failed, mActivity, false);
                            }
                        } else {
                            Logger.logMessage("MessageConversationFragment","deleteMessage(): Un-success Case");
                            ToastUtils.showToastResource(R.string.network_error_msg_conversation_delete_failed, mActivity, false);
                        }
                    }
                }
            });

        }
    }
}
