package com.brirorix.instateam.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.recyclerview.widget.LinearLayoutManager;

import c.k.a.a;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessageConversation;
import com.brirorix.instateam.model.MessageDetail;
import com.brirorix.instateam.model.SendMessageInConversationResponse;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AppHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Shows one conversation. The full sorted history is kept in conversations, and the list actually
 * shown is built by getPagedConversations(). messageCache records, per message identifier, whether
 * sending succeeded (flags 1) or failed (flags 2).
 */
public class MessageConversationFragment extends BaseFragment implements a.a_2<Cursor> {
    private static final String CLASS_NAME = "MessageConversationFragment";

    //Message Constants
    private static final int UPDATE_MESSAGE_CONVERSATION_LIST = 1;
    private static final int ADD_ITEM_MESSAGE_CONVERSATION_LIST = 2;

    private CustomRecyclerView recyclerView;
    private ConversationAdapter adapter;

    private ViewGroup rootView;

    private boolean isLoading;
    private boolean isRefreshActive;

    //keep copy of conversation list
    private ArrayList<MessageConversation> conversations;
    //keep copy of subset of conversation list
    private ArrayList<MessageConversation> displayedConversations;
    //etag of the last fetched conversation list
    private long etag;
    //Team Id
    private String teamId;
    //AppHelper Object
    private AppHelper appHelper;
    //Input Message Text EditText
    private EmojiconEditText messageInput;
    //Device Id
    private String deviceId;
    //Scroll Manager
    private LinearLayoutManager layoutManager;
    //Avatar Display Options
    private com.nostra13.universalimageloader.core.c_2 avatarDisplayOptions;
    //Message Id
    private String messageId;
    //Sender Name
    private String senderName;
    //Whether the sender of the conversation has no image
    private boolean senderNoImage;

    private ImageView senderAvatarView;

    //HashMap to store messages
    private HashMap<String, MessageInfo> messageCache;

    //message refresh timer
    private Timer refreshTimer;

    //////// Inner Class ////////


    private class ConversationHandler extends Handler {

        /**
         * Held weakly so that a queued Message does not keep a finished Activity alive.
         * handleMessage drops any work once the reference has been cleared.
         */
        private WeakReference<Activity> activity;

        ConversationHandler(Activity activity) {
            super();
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage()");

            if (msg == null)
                return;

            if (activity.get() == null) {
                Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }

            switch (msg.what) {
                //Case when we get Update Request for Message UpdateMessage List
                case UPDATE_MESSAGE_CONVERSATION_LIST:
                    Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): UPDATE_MESSAGE_CONVERSATION_LIST");
                    hideProgress();
                    if (msg.obj != null) {
                        List<MessageConversation> tmpCnv = (ArrayList<MessageConversation>) msg.obj;
                        boolean scroll = false;
                        if (tmpCnv != null && !tmpCnv.isEmpty()) {

                            //Dummy conv
                            MessageConversation dummyConv = new MessageConversation();
                            dummyConv.mcId = messageId;
                            dummyConv.sender = "dummyabcdxyz";
                            dummyConv.senderNoImage = senderNoImage;
                            displayedConversations.add(dummyConv);

                            //keep only messages younger than the configured number of days
                            for (MessageConversation c : tmpCnv) {
                                if (c != null)
                                {
                                    // This is the whole-day age, truncated by long division by
                                    // 86,400,000 ms. For example, a message received 200,000,000
                                    // ms ago counts as 2 days. received_date must be in epoch
                                    // milliseconds.
                                    int days = (int) ((System.currentTimeMillis() -c.received_date)/ (1000 * 60 * 60 * 24));
                                    if(days < AppConfig.timeoutSeconds)
                                    {
                                        // Messages that come back from the server have already
                                        // been delivered, so any posted by this user are marked
                                        // sent (1) straight away.
                                        if (c.posted_message) {
                                            c.messageSentStatus = 1;
                                        }
                                        displayedConversations.add(c);
                                        conversations.add(c);
                                    }
                                }
                            }

                            // Collections.sort needs MessageConversation to be Comparable. Only
                            // conversations is sorted; displayedConversations keeps insertion
                            // order.
                            if(conversations != null)Collections.sort(conversations);

                            // Measured before the adapter gets the new items, so it is true only
                            // when the user was already at the bottom. Someone reading older
                            // messages is not pulled down.
                            if (adapter.getItemCount() == layoutManager.findLastCompletelyVisibleItemPosition() + 1)
                                scroll = true;
                        }

                        //Get paged list to display
                        ArrayList<MessageConversation> inConvList = getPagedConversations();

                        // The adapter is created on the first data delivery. After that the same
                        // instance is reused and only its list is replaced.
                        if (adapter == null) {
                            adapter = new ConversationAdapter(activity.get(), (inConvList != null ? inConvList : new ArrayList<MessageConversation>()), true);
                            if (recyclerView != null) {
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            adapter.setConversations((inConvList != null ? inConvList : new ArrayList<MessageConversation>()));
                            adapter.notifyDataSetChanged();
                        }

                        if (scroll)
                        {
                            //scroll to the last item
                            layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }
                    // Runs after every update message, including one with a null payload.
                    startTimer2();
                    break;
                //Case when fetched messages are added to the list
                case ADD_ITEM_MESSAGE_CONVERSATION_LIST:
                    Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): ADD_ITEM_MESSAGE_CONVERSATION_LIST");
                    hideProgress();
                    if (msg.obj != null) {

                        MessageDetail fetchedDetail = (MessageDetail) msg.obj;
                        boolean scroll = false;
                        if (fetchedDetail != null && fetchedDetail.conversations != null) {

                            //dedup... fetched data
                            List<MessageConversation> deDupList = new ArrayList<>();
                            // Only the keys matter; the values are always null. The first
                            // conversation with a given identifier wins. Entries with a null
                            // identifier are never deduplicated.
                            HashMap<String, MessageConversation> ids = new HashMap<>();
                            for (MessageConversation c : fetchedDetail.conversations) {

                                if(c.identifier != null)
                                {
                                    if(!ids.containsKey(c.identifier))
                                    {
                                        ids.put(c.identifier, null);
                                        deDupList.add(c);
                                    }
                                }
                                else
                                {
                                    deDupList.add(c);
                                }
                            }

                            int len = deDupList.size();
                            // etag only advances when the fetch returned at least one
                            // conversation. An empty fetch keeps the previous value.
                            if (len > 0) {
                                etag = fetchedDetail.etag;
                            }

                            //check whether new messages has arrived in the server
                            if (conversations != null) {
                                for (int i = 0; i < len; i++) {
                                    MessageConversation c = deDupList.get(i);
                                    if(c.posted_message)
                                    {
                                        // Type 2 messages skip the device and cache matching and
                                        // are appended directly in the else branch. When deviceId
                                        // is null, every posted message is treated as coming from
                                        // this device.
                                        boolean checkAppNumber = (c.type != 2);
                                        if(checkAppNumber && (deviceId == null || deviceId.equals(c.deviceId)))
                                        {
                                            //check whether user has posted a message in conversation list
                                            boolean messageFound = false;
                                            // Matching runs over a snapshot. A matched entry is
                                            // updated in place, so the same object in
                                            // displayedConversations changes too.
                                            ArrayList<MessageConversation> tmpRefConv = new ArrayList<>(conversations);
                                            for(MessageConversation rc : tmpRefConv)
                                            {
                                                // A fetched message matches a cached one when the
                                                // cached mcId equals the fetched identifier, the
                                                // mcIds are equal, or the identifiers are equal. The
                                                // first match in sorted order is the only one
                                                // updated.
                                                if ((rc.mcId != null && c.identifier != null && rc.mcId.equals(c.identifier)) ||
                                                        (rc.mcId.equals(c.mcId)) ||
                                                        (rc.identifier !=  null && c.identifier != null && rc.identifier.equals(c.identifier)))
                                                {
                                                    //update ref
                                                    Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): ADD_ITEM_MESSAGE_CONVERSATION_LIST: msg found in cache, update cache: msg = " + rc.message);
                                                    // The conversation keeps only the first attachment,
                                                    // while the cache entry below stores all of them.
                                                    if(c.attachments != null && c.attachments.size() > 0)
                                                    {
                                                        rc.attachments = new ArrayList<>();
                                                        rc.attachments.add(c.attachments.get(0));
                                                    }
                                                    rc.messageSentStatus = 1;
                                                    rc.received_date = c.received_date;
                                                    rc.mcId = c.mcId;
                                                    rc.identifier = c.identifier;

                                                    //Update the message cache
                                                    StringBuilder attachmentBuilder = new StringBuilder();
                                                    int alen = 0;
                                                    if(c.attachments != null)
                                                    {
                                                        alen = c.attachments.size();
                                                        for(int ai = 0; ai < alen; ai++)
                                                        {
                                                            // Attachments are joined with single spaces and no
                                                            // trailing space. For example, ["a.jpg", "b.jpg"]
                                                            // becomes "a.jpg b.jpg"; an empty or null list gives
                                                            // "".
                                                            attachmentBuilder.append(c.attachments.get(ai));
                                                            if(ai != (alen - 1))
                                                                attachmentBuilder.append(" ");
                                                        }
                                                    }
                                                    MessageInfo msgi = new MessageInfo(c.received_date, 1, c.mcId, attachmentBuilder.toString());
                                                    // Keyed by the local identifier. This is the same
                                                    // key onSendFailure and onSendResponse use, so a
                                                    // later fetch overwrites an earlier failure entry.
                                                    messageCache.put(c.identifier, msgi);

                                                    messageFound = true;
                                                    break;
                                                }
                                            }

                                            // A posted message with no local counterpart, for
                                            // example one sent before this screen opened, is
                                            // appended to both lists.
                                            if(!messageFound)
                                            {
                                                //update ref
                                                Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): ADD_ITEM_MESSAGE_CONVERSATION_LIST: add new msg to cache : msg = " + c.message);
                                                if (c.posted_message) {
                                                    c.messageSentStatus = 1;
                                                }
                                                displayedConversations.add(c);
                                                conversations.add(c);
                                            }

                                            // Recomputed for each fetched item, so the value for
                                            // the last item decides whether to scroll.
                                            scroll = adapter.getItemCount() == layoutManager.findLastCompletelyVisibleItemPosition() + 1;
                                        }
                                        else
                                        {
                                            //update ref
                                            Logger.logLine(CLASS_NAME, "CustomHandler: handleMessage(): ADD_ITEM_MESSAGE_CONVERSATION_LIST: add in db array : ACTION_MESSAGE or new device");
                                            c.messageSentStatus = 1;
                                            conversations.add(c);
                                            displayedConversations.add(c);
                                            scroll = adapter.getItemCount() == layoutManager.findLastCompletelyVisibleItemPosition() + 1;
                                        }
                                    }
                                    else
                                    {
                                        //update ref
                                        conversations.add(c);
                                        displayedConversations.add(c);
                                        scroll = adapter.getItemCount() == layoutManager.findLastCompletelyVisibleItemPosition() + 1;
                                    }
                                }

                                Collections.sort(conversations);
                            }
                        }

                        //Get paged list to display
                        ArrayList<MessageConversation> inConvList = getPagedConversations();

                        // A null paged list also forces a fresh adapter, built over an empty list.
                        if (adapter == null || inConvList == null) {
                            adapter = new ConversationAdapter(activity.get(), (inConvList != null ? inConvList : new ArrayList<MessageConversation>()), true);
                            if (recyclerView != null) {
                                recyclerView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            adapter.setConversations((inConvList != null ? inConvList : new ArrayList<MessageConversation>()));
                            adapter.notifyDataSetChanged();
                        }

                        if (scroll) {
                            //scroll to the last item
                            layoutManager.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }

                    //Load undelivered pending messages
                    queryUndeliveredConversationsFromDb();
                    // Pending messages from the database are loaded after every add update,
                    // whether or not a payload arrived.
                    break;

            }
        }
    }

    /**
     * In the shown callers, flags is 1 for a confirmed send and 2 for a failure. contentType
     * receives the server mcId. Failure entries store the identifier, parsed as a long, in
     * receivedDate.
     */
    public static class MessageInfo {
        long receivedDate;
        int flags;
        String contentType;
        String attachments;

        public MessageInfo(long receivedDate, int flags, String contentType, String attachments) {
            this.receivedDate = receivedDate;
            this.flags = flags;
            this.contentType = contentType;
            this.attachments = attachments;
        }
    }

    private class ChatActions {

        private Activity activity;

        private boolean checkNetworkAvailable() {

            // Cleared on every call, before the activity check and whether or not the network is
            // available.
            isRefreshActive = false;

            if (activity == null)
                return false;

            //Check network connection
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(CLASS_NAME, "isNetworkAvailable(): No N/w Available");
                hideProgress();
                ToastUtils.showMessage(MessageConversationFragment.this.getResources().getString(R.string.network_not_available_msg),
                        activity,
                        false);
                return false;
            }

            return true;
        }

        /**
         * identifier must be a decimal long. Long.parseLong throws NumberFormatException
         * otherwise, before the cache is updated.
         */
        private void onSendFailure(String identifier, Call<SendMessageInConversationResponse> call) {

            if (activity == null)
                return;

            Logger.logMessage(CLASS_NAME, "sendMessageFailure(): ERROR Case");
            // The failure toast depends on call.d(), but the cache entry is written either way.
            if(!call.d()) {
                ToastUtils.showMessage(MessageConversationFragment.this.getResources().getString(R.string.network_error_msg_send_failed),
                        activity,
                        false);
            }

            //Update the message cache
            MessageInfo msg = new MessageInfo(Long.parseLong(identifier), 2, null, null);
            messageCache.put(identifier, msg);
        }

        private void onSendResponse(Call<SendMessageInConversationResponse> call, Response<SendMessageInConversationResponse> response,
                                    String identifier) {

            // Reported before any early return, so RequestManager hears about every completed
            // send, even after the screen has gone.
            RequestManager.getInstance().onMessageSendCompleted();

            if(activity == null)
            {
                // The call is released even when this helper has no activity.
                if(getActivity() != null) {
                    ((BaseActivity) getActivity()).releaseCall(call);
                }
                return;
            }

            if(getActivity() != null) {
                ((BaseActivity) getActivity()).releaseCall(call);
            }

            if (response != null && response.isSuccessful()) {
                SendMessageInConversationResponse smResponse = response.body();
                if (smResponse != null) {
                    if (smResponse.status == 200) {

                        Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): Success Case: 200");
                        if(adapter != null)
                        {
                            //search conversation list to search newly sent msg
                            int foundIndex = -1;
                            // Searches from the newest end. A message queued locally carries its
                            // identifier, as decimal text, in mcId until the server's mcId
                            // replaces it below.
                            for(int i = conversations.size() - 1; i >= 0; i--) {
                                String cid = conversations.get(i).mcId;
                                if (cid != null && cid.equals("" + smResponse.identifier)) {
                                    foundIndex = i;
                                    break;
                                }
                            }

                            if(foundIndex != -1)
                            {
                                //update ref
                                Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): msg found in cache, update cache");
                                if(smResponse.attachments != null && smResponse.attachments.size() > 0)
                                {
                                    conversations.get(foundIndex).attachments = new ArrayList<>();
                                    conversations.get(foundIndex).attachments.add(smResponse.attachments.get(0));
                                }
                                conversations.get(foundIndex).messageSentStatus = 1;
                                conversations.get(foundIndex).received_date = smResponse.received_date;

                                MessageInfo msgi;
                                // A 200 response without msgIds still records a failure (flags 2)
                                // in the cache. The conversation has already been marked sent
                                // above.
                                if(smResponse.msgIds != null && !smResponse.msgIds.isEmpty()) {
                                    conversations.get(foundIndex).mcId = smResponse.msgIds.get(0).mcId;

                                    StringBuilder attachmentBuilder = new StringBuilder();
                                    int alen = 0;
                                    if(smResponse.attachments != null)
                                    {
                                        alen = smResponse.attachments.size();
                                        for(int ai = 0; ai < alen; ai++)
                                        {
                                            attachmentBuilder.append(smResponse.attachments.get(ai));
                                            if(ai != (alen - 1))
                                                attachmentBuilder.append(" ");
                                        }
                                    }

                                    // mcId comes from the first msgIds entry only. Any further ids
                                    // are not recorded.
                                    msgi = new MessageInfo(smResponse.received_date,
                                            1,
                                            smResponse.msgIds.get(0).mcId, attachmentBuilder.toString());
                                } else {
                                    msgi = new MessageInfo(smResponse.received_date, 2, null, null);
                                }

                                //Update the message cache
                                messageCache.put("" + smResponse.identifier, msgi);
                            }

                            if (activity == null) {
                                //screen is paused, skip the UI update
                                Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): Success Case: screen paused 2");
                                return;
                            }

                            //update ui
                            ArrayList<MessageConversation> inConvList = getPagedConversations();
                            if (inConvList != null) {
                                adapter.setConversations(inConvList);
                                adapter.notifyDataSetChanged();
                            }

                            //Log a message-sent event
                            AnalyticsEvents.logMessageSent(getActivity(), teamId);
                        }
                    }
                    else {
                        // Status is not 200 even though the HTTP call succeeded. A failure is
                        // cached only when the body carries an error object.
                        Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): Success Case: error case");

                        if (activity == null || getActivity() == null)
                            return;

                        //Show error
                        if (smResponse.error != null) {
                            Logger.logMessage(CLASS_NAME, "code = " + smResponse.error.code);
                            Logger.logMessage(CLASS_NAME, "msg = " + smResponse.error.msg);

                            UiUtils.hideKeyboard(MainApplication.appContext, messageInput);
                            ToastUtils.showMessage(smResponse.error.msg,
                                    activity,
                                    false);

                            //Update the message cache
                            MessageInfo msg = new MessageInfo(Long.parseLong(identifier), 2, null, null);
                            messageCache.put(identifier, msg);
                        }
                    }
                }
            } else {

                if(activity == null)
                    return;

                if (response != null) {
                    Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): Un-success Case: " + response.f());
                    // Here the error details come from parsing the error body instead of the typed
                    // response.
                    CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.d());
                    if (commonResponse != null && commonResponse.error != null) {
                        Logger.logMessage(CLASS_NAME, "code = " + commonResponse.error.code);
                        Logger.logMessage(CLASS_NAME, "msg = " + commonResponse.error.msg);

                        ToastUtils.showMessage(commonResponse.error.msg,
                                activity,
                                false);
                    } else {
                        ToastUtils.showMessageRes(R.string.network_error_msg_send_failed,
                                activity,
                                false);
                    }
                } else {
                    Logger.logMessage(CLASS_NAME, "sendMessageSuccess(): Un-success Case");
                    ToastUtils.showMessageRes(R.string.network_error_msg_send_failed,
                            activity,
                            false);
                }

                //Update the message cache
                MessageInfo msg = new MessageInfo(Long.parseLong(identifier), 2, null, null);
                messageCache.put(identifier, msg);
            }
        }
    }

    private class PendingMessage {
        PendingMessage(String message, String identifier, long timestamp) {
        }
    }
}
