/*
 * Shows the replies to one team message as a list that is fetched from a server request and can be
 * filtered by sender name through a search action. onResume, the refresh menu item and the
 * pull-to-refresh gesture all go through refreshReplyList, which attaches the activity to a
 * ReplyLoader and starts a load. The loader's callback replaces the adapter's data and shows or
 * hides an empty-list message. The isLoading flag is shared by the loader and its callbacks.
 * onPause detaches the activity from the loader, and tapping a row marks its message read in the
 * local provider before opening the conversation.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamMsgRepliesListResponse;
import com.brirorix.instateam.model.TeamMsgReply;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamMsgRepliesActivity extends BaseActivity {

    /**
     * Read in onCreate from the launching intent or the saved bundle. mcId and messageId are the
     * two arguments of the replies request; teamName and teamId are only passed on to the
     * conversation screen.
     */
    private String messageId, mcId, teamName, teamId;


    /**
     * Assigned only when onCreateOptionsMenu inflates the search item, which happens only while
     * the adapter has items. Until then it stays null, so each user of it checks for null first.
     */
    private SearchView searchView;
    private LinearLayoutManager layoutManager;
    private CustomRecyclerView recyclerView;
    private ReplyAdapter adapter;
    private ReplyLoader replyLoader;
    /**
     * Set by loadReplies before a request is sent. The early exits and the request callbacks clear
     * it again, and a call made while it is set returns at once, so refreshes cannot stack
     * requests.
     */
    private boolean isLoading = false;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * Caches the library's singleton on first use.
     */
    private ImageLoader getImageLoader()
    {
        if(imageLoader == null)
        {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Built on the first call and reused for every row. The person icon stands in while loading,
     * for an empty URL and on failure. Images are cached in memory and on disk and drawn as
     * circles with a light gray 1.0 stroke.
     */
    private DisplayImageOptions getDisplayOptions()
    {
        if(displayOptions == null)
        {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
            displayOptions = builder.build();
        }
        return displayOptions;
    }

    /**
     * onCreate already assigns replyLoader, so this normally returns that instance; it only
     * creates one if the field is still null.
     */
    private ReplyLoader getReplyLoader()
    {
        if(replyLoader == null)
        {
            replyLoader = new ReplyLoader();
        }
        return replyLoader;
    }

    /**
     * Keeps two lists. replies is the full set from the last load, and filteredReplies is what the
     * RecyclerView shows. Positions in onBindViewHolder and getItemCount refer to filteredReplies
     * only.
     */
    private class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.ReplyViewHolder>
    {
        private ArrayList<TeamMsgReply> replies;
        private ArrayList<TeamMsgReply> filteredReplies;

        /**
         * The shown list is a separate copy, so filtering never changes the list handed in.
         */
        ReplyAdapter(ArrayList<TeamMsgReply> list){
            replies = list;
            filteredReplies = new ArrayList<>(list);
        }

        /**
         * Replacing the data also drops any active filter, because the shown list becomes an
         * unfiltered copy of the new list.
         */
        void setReplies(ArrayList<TeamMsgReply> list){
            replies = list;
            filteredReplies = new ArrayList<>(list);
            this.notifyDataSetChanged();
        }

        /**
         * An empty or null query copies every reply, null entries included. Any other query skips
         * null replies and replies with an empty sender. It keeps a reply when a segment from
         * UiUtils.buildSuffixes, applied to the sender split on single spaces, starts with the
         * query.
         */
        void filter(String charText)
        {
            ArrayList<TeamMsgReply> filtered = new ArrayList<>();

            // With no source list, an empty list is published, so getItemCount reports 0 instead
            // of showing stale rows.
            if(replies == null)
            {
                //nothing to do here
                filteredReplies = filtered;
                //reflect changes
                this.notifyDataSetChanged();
                return;
            }

            if(TextUtils.isEmpty(charText))
            {
                for(TeamMsgReply reply : replies)
                {
                    filtered.add(reply);
                }
            }
            else {

                for (TeamMsgReply reply : replies)
                {
                    if(reply != null)
                    {
                        String name = reply.sender;
                        if(!TextUtils.isEmpty(name))
                        {
                            ArrayList<String> splitList = new ArrayList<>(Arrays.asList(name.split(" ")));
                            ArrayList<String> suffixes = UiUtils.buildSuffixes(splitList);

                            for(String segment : suffixes)
                            {
                                // Both strings are uppercased with the same default locale, so the
                                // prefix test ignores case. The break stops after the first
                                // matching segment, so a reply is added at most once.
                                if (segment.toUpperCase(Locale.getDefault()).startsWith(charText
                                        .toUpperCase(Locale.getDefault())))
                                {
                                    filtered.add(reply);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            filteredReplies = filtered;
            //reflect changes
            this.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(ReplyViewHolder holder, int position)
        {
            // The position indexes the filtered list. A null entry leaves the recycled row's old
            // content in place.
            final TeamMsgReply reply = filteredReplies.get(position);
            if(reply != null)
            {
                String textForMySelf = getResources().getString(R.string.you);
                String senderName = reply.getName(textForMySelf);
                holder.senderNameView.setText(senderName);
                holder.messageView.setText(reply.message);

                // For a sender without an image, any pending download for this recycled ImageView
                // is cancelled first. Without that, a late image could cover the initials avatar.
                if(reply.senderNoImage)
                {
                    getImageLoader().cancelDisplayTask(holder.senderImageView);
                    holder.senderImageView.setImageDrawable(null);
                    holder.initialsView.setVisibility(View.VISIBLE);
                    holder.initialsView.setText(reply.getInitialNameLetters());

                    // The row layout's image background must be a LayerDrawable with an
                    // item_circle GradientDrawable layer. Its fill is set from the sender's first
                    // character, so equal first letters get equal colors.
                    LayerDrawable layers = (LayerDrawable) holder.senderImageView.getBackground();
                    GradientDrawable gradientDrawable = (GradientDrawable)layers.findDrawableByLayerId(R.id.item_circle);

                    int bg_color = AvatarColors.getFirstCharColor(reply.sender);
                    gradientDrawable.setColor(bg_color);
                }
                else
                {
                    //set initials view GONE
                    holder.initialsView.setVisibility(View.GONE);
                    // Loads the sender image with the shared options; the failure listener gets
                    // the same view wrapper.
                    ImageViewAware imageAware = new ImageViewAware(holder.senderImageView,false);
                    getImageLoader().displayImage(reply.sender_image_url,
                            imageAware, getDisplayOptions(),
                            new ImageFailListener(TeamMsgRepliesActivity.this, imageAware));

                }

                holder.dateView.setText(reply.getReceivedDate(TeamMsgRepliesActivity.this));

                // The listener is set again on every bind, so a recycled row opens the reply it
                // currently shows.
                holder.rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //set has_unread to false-IN INBOX_MESSAGE TABLE
                        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
                        // The read flag is stored as the string "false" on rows whose
                        // INBOX_MESSAGE_CHOOSER is "1" and whose message id matches this reply's.
                        operationList.add(ContentProviderOperation.newUpdate(DataContract.InboxMessages.CONTENT_URI)
                                .withSelection("INBOX_MESSAGE_CHOOSER=? AND INBOX_MESSAGE_MESSAGE_ID=?",
                                        new String[]{"1", reply.messageId})
                                .withValue("INBOX_MESSAGE_HAS_UNREAD", "false")
                                .build());

                        // A failed batch is only logged and does not stop the conversation from
                        // opening below.
                        try {
                            getContentResolver().applyBatch("com.brirorix.instateam.DataProvider", operationList);
                        } catch (RemoteException e) {
                            Logger.recordMessage("TeamMsgRepliesActivity", e.getMessage());
                        } catch (OperationApplicationException e) {
                            Logger.recordMessage("TeamMsgRepliesActivity", e.getMessage());
                        }
                        //handle click on reply
                        Intent msgIntent = new Intent(TeamMsgRepliesActivity.this, MessageConversationActivity.class);
                        msgIntent.putExtra(MessageConversationActivity.EXTRA_MESSAGE_ID, reply.messageId);
                        msgIntent.putExtra(MessageConversationActivity.EXTRA_HEADING, reply.heading);
                        msgIntent.putExtra(MessageConversationActivity.EXTRA_SENDER_IMAGE_URL, reply.sender_image_url);
                        msgIntent.putExtra(MessageConversationActivity.EXTRA_SENDER_BIG_IMAGE_URL, reply.senderBigImageUrl);
                        msgIntent.putExtra(MessageConversationActivity.EXTRA_SENDER,reply.sender);
                        // Team name and id come from this activity, not the reply, and the message
                        // type is fixed at 1 for every reply opened here.
                        msgIntent.putExtra(MessageConversationActivity.EXTRA_TEAM_NAME, teamName);
                        msgIntent.putExtra(MessageConversationActivity.EXTRA_TEAM_ID, teamId);
                        msgIntent.putExtra(MessageConversationActivity.EXTRA_MESSAGE_TYPE, 1);
                        msgIntent.putExtra(MessageConversationActivity.EXTRA_SENDER_NO_IMAGE, reply.senderNoImage);
                        startActivity(msgIntent);
                    }
                });
            }
        }

        @Override
        public ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.row_for_team_msg_reply, parent, false);
            return new ReplyViewHolder(itemView);
        }

        @Override
        public int getItemCount()
        {
            // Guards the adapter against a null list.
            if(filteredReplies == null)
            {
                return 0;
            }
            return filteredReplies.size();
        }


        /**
         * Looks up its views once per inflated row, so onBindViewHolder only sets content.
         */
        class ReplyViewHolder extends RecyclerView.ViewHolder
        {
            TextView senderNameView;
            ImageView senderImageView;
            TextView messageView, initialsView, dateView;
            View rowView;

            ReplyViewHolder(View itemView)
            {
                super(itemView);

                rowView = itemView;
                senderNameView = (TextView)itemView.findViewById(R.id.TextView_sender_name);
                messageView = (TextView)itemView.findViewById(R.id.TextView_sender_msg);
                senderImageView = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                initialsView = (TextView)itemView.findViewById(R.id.TextView_member_name_initials);
                dateView = (TextView)itemView.findViewById(R.id.TextView_team_msg_date);
            }
        }
    }


    /**
     * Runs the replies request. Its activity field serves as the attached flag: while it is null,
     * loadReplies does nothing and the callbacks return before touching the list or showing
     * dialogs.
     */
    class ReplyLoader
    {
        private Activity activity;

        /**
         * The checks run in a fixed order. The in-flight guard comes first, then the flag is set,
         * then the attachment and network checks. Each of those exits clears isLoading again so a
         * later refresh can run. The progress indicator is shown only once all checks pass.
         */
        void loadReplies(){

            Logger.logMessage("TeamMsgRepliesActivity", "loadTeamMessageReplies()");

            if(isLoading)
            {
                return;
            }
            isLoading = true;

            if(activity == null)
            {
                isLoading = false;
                return;
            }

            if(!isNetworkAvailable()) {
                isLoading = false;
                return;
            }

            showProgressIndicator();

            RequestManager requestManager = RequestManager.getInstance();
            Call<TeamMsgRepliesListResponse> call = requestManager.getTeamMsgDetailListService(activity)
                    .getTeamMsgReplies(mcId, messageId);

            // The call is registered in networkCalls here and removed again in the callbacks once
            // it ends.
            networkCalls.add(call);
            call.enqueue(new Callback<TeamMsgRepliesListResponse>() {
                @Override
                public void onFailure(Call<TeamMsgRepliesListResponse> call,Throwable t)
                {
                    // If the loader was detached while the activity is not finishing, the progress
                    // indicator, loading flag and refresh spinner are reset and the call is
                    // removed. The next check then returns for any detached state.
                    if(activity == null && !TeamMsgRepliesActivity.this.isFinishing()) {

                        hideProgressIndicator();
                        isLoading = false;
                        if(swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        networkCalls.remove(call);
                    }

                    if(activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    isLoading = false;
                    if(swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    Logger.logMessage("TeamMsgRepliesActivity", "loadTeamMessageReplies(): ERROR Case");
                    // A cancelled call ends without the network error alert; any other failure
                    // shows it.
                    if(!call.isCanceled()) {
                        showAlertDialog(createAlertDialogBuilder()
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.network_error)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        alertDialog.dismiss();
                                    }
                                }));
                    }
                    hideProgressIndicator();
                }
                @Override
                public void onResponse(Call<TeamMsgRepliesListResponse> call, Response<TeamMsgRepliesListResponse> response)
                {
                    // Same detached handling as onFailure, so a response that arrives after
                    // onPause never updates the list.
                    if(activity == null && !TeamMsgRepliesActivity.this.isFinishing()) {

                        hideProgressIndicator();
                        isLoading = false;
                        if(swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        networkCalls.remove(call);
                    }

                    if(activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    isLoading = false;
                    if(swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    Logger.logMessage("TeamMsgRepliesActivity", "loadTeamMessageReplies(): Success Case");

                    // There are three outcomes. A successful HTTP reply whose body status is 200
                    // updates the list. A successful reply with another status shows the body's
                    // error message if there is one. An unsuccessful HTTP reply parses the error
                    // body and shows its message, or network_error if none can be read.
                    if(response != null && response.isSuccessful()) {
                        TeamMsgRepliesListResponse mRes = response.body();
                        if (mRes != null) {
                            if(mRes.status == 200) {
                                Logger.logMessage("TeamMsgRepliesActivity", "loadTeamMessageReplies() : success : 200");

                                // The empty-list message appears for a null or empty reply list
                                // and is hidden otherwise.
                                if(mRes.replies == null || mRes.replies.isEmpty())
                                {
                                    findViewById(R.id.TextView_empty_list_msg).setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    findViewById(R.id.TextView_empty_list_msg).setVisibility(View.GONE);
                                }

                                // A null list becomes an empty one so the adapter never holds null
                                // and reports 0 items.
                                ArrayList<TeamMsgReply> replies = mRes.replies;

                                if(replies == null){
                                    replies = new ArrayList<>();
                                }

                                // onCreate always creates an adapter, so setReplies is the normal
                                // path; the else branch covers only a null adapter.
                                if(adapter != null) {
                                    // calling setReplies() method here will reset the data-set.
                                    adapter.setReplies(replies);
                                }
                                else
                                {
                                    adapter = new ReplyAdapter(replies);
                                    recyclerView.setAdapter(adapter);
                                }

                                hideProgressIndicator();
                            }
                            else {
                                Logger.logMessage("TeamMsgRepliesActivity", "loadTeamMessageReplies(): Success Case: error case");
                                if (mRes.error != null) {
                                    Logger.logMessage("TeamMsgRepliesActivity", "code = " + mRes.error.code);
                                    Logger.logMessage("TeamMsgRepliesActivity", "msg = " + mRes.error.msg);
                                }

                                if (mRes.error != null) {
                                    showMessageText(mRes.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        }
                        else {
                            hideProgressIndicator();
                        }
                    }
                    else {
                        hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("TeamMsgRepliesActivity", "loadTeamMessageReplies(): Un-success Case: " + response.message());

                            //Server error response
                            CommonResponse mResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if (mResponse != null && mResponse.error != null) {
                                Logger.logMessage("TeamMsgRepliesActivity", "code = " + mResponse.error.code);
                                Logger.logMessage("TeamMsgRepliesActivity", "msg = " + mResponse.error.msg);
                            }
                            if (mResponse != null && mResponse.error != null) {
                                showMessageText(mResponse.error.msg);

                            } else
                            {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("TeamMsgRepliesActivity", "loadTeamMessageReplies(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Returns false without an alert when detached. When offline, it also resets the progress
         * indicator, loading flag and refresh spinner and shows the no-network alert before
         * returning false.
         */
        private boolean isNetworkAvailable()
        {
            if(activity == null) {
                return false;
            }
            boolean networkAvailable = NetworkUtils.isConnected(activity);
            if(!networkAvailable){
                Logger.logMessage("TeamMsgRepliesActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                isLoading = false;
                if(swipeRefreshLayout != null)
                {
                    swipeRefreshLayout.setRefreshing(false);
                }
                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                alertDialog.dismiss();
                            }
                        }));
            }
            return networkAvailable;
        }

        /**
         * refreshReplyList attaches the activity here before each load; onPause detaches it by
         * passing null.
         */
        public void setActivity(Activity act)
        {
            activity = act;
        }
    }

    /**
     * On first launch the four ids come from the intent extras; on recreation they come from the
     * bundle, using the same keys onSaveInstanceState writes. An intent without extras leaves all
     * four null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage("TeamMsgRepliesActivity", "onCreate()");
        setContentView(R.layout.activity_team_msg_replies);

        Intent intent;
        if(savedInstanceState == null) {
            intent = getIntent();
            if(intent != null)
            {
                if(intent.getExtras() != null) {
                    messageId = intent.getStringExtra("TeamMsgRepliesActivity#MESSAGE_ID");
                    mcId = intent.getStringExtra("TeamMsgRepliesActivity#MC_ID");
                    teamId = intent.getStringExtra("TeamMsgRepliesActivity#TEAM_ID");
                    teamName = intent.getStringExtra("TeamMsgRepliesActivity#TEAM_NAME");
                }
            }
        }
        else{
            messageId = savedInstanceState.getString("TeamMsgRepliesActivity#MESSAGE_ID");
            mcId = savedInstanceState.getString("TeamMsgRepliesActivity#MC_ID");
            teamName = savedInstanceState.getString("TeamMsgRepliesActivity#TEAM_NAME");
            teamId = savedInstanceState.getString("TeamMsgRepliesActivity#TEAM_ID");
        }

        // Creating the loader here means getReplyLoader returns this same instance later.
        replyLoader = new ReplyLoader();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView = (CustomRecyclerView)findViewById(R.id.RecyclerView);
        recyclerView.setLayoutManager(layoutManager);

        // An empty adapter is attached at once, so the list has an adapter before the first load
        // finishes; later loads go through setReplies.
        adapter = new ReplyAdapter(new ArrayList<TeamMsgReply>());
        recyclerView.setAdapter(adapter);

        // Returning false lets the touch still scroll the list; the listener only drops search
        // focus and hides the keyboard.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(searchView!=null) {
                    searchView.clearFocus();
                }
                UiUtils.hideKeyboard(TeamMsgRepliesActivity.this, recyclerView);
                return false;
            }
        });

        swipeRefreshLayout = (GeneralSwipeRefreshLayout) findViewById(R.id.GeneralSwipeRefreshLayout);
        // Tells the refresh layout whether the list can still scroll up, so a pull only refreshes
        // at the top. With 5 items, first fully visible position 0 and the first child's top at 0,
        // all three tests fail and a pull refreshes. If the first fully visible position is 2, the
        // first test holds and the pull scrolls instead.
        swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canScrollUp() {
                int count = adapter != null ? adapter.getItemCount() : 0;
                return (count != 0 &&
                                layoutManager.findFirstCompletelyVisibleItemPosition() != 0) ||
                        (count == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) ||
                        (layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0);
            }
        });

        // A pull gesture runs the same refreshReplyList path as the menu item and onResume.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshReplyList();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.accent_color);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is cleared and rebuilt on every call. The search item is added only while the
        // adapter has items, and the refresh items are always added after it.
        menu.clear();

        if(adapter != null && adapter.getItemCount() > 0)
        {
            getMenuInflater().inflate(R.menu.search_menu, menu);

            MenuItem menuItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(menuItem);

            // Replaces the icons of the SearchView's own search and close buttons, found by their
            // view ids.
            ImageView imageView = (ImageView)searchView.findViewById(R.id.search_button);
            imageView.setImageResource(R.drawable.ic_wrapper_search);

            imageView = (ImageView)searchView.findViewById(R.id.search_close_btn);
            imageView.setImageResource(R.drawable.ic_action_remove_dark);

            if(searchView!=null){
                UiUtils.setWhiteText(searchView);
                // Filtering runs only when a query is submitted; text changes return false without
                // filtering.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
                    @Override
                    public boolean onQueryTextSubmit(String newText) {
                        adapter.filter(newText);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
            }
        }

        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onDestroy() {

        Logger.logLine("TeamMsgRepliesActivity", "onDestroy()");

        super.onDestroy();
    }

    /**
     * The first press of the search key and a long press of the menu key are consumed. A first
     * back press closes an expanded search before the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }


        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            if (handleBackKeyPress()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Home closes an expanded search, or finishes the activity if search was not open. Refresh
     * reloads the list. Both cases still reach the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id)
        {
            case android.R.id.home:

                if(!handleBackKeyPress()) {
                    finish();
                }
                break;

            case R.id.menu_refresh:

                refreshReplyList();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Collapses the search view and detaches the loader, so a request still running when the
     * screen leaves will not update it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Logger.logMessage("TeamMsgRepliesActivity", "onPause()");

        if(searchView != null)
        {
            searchView.clearFocus();
            searchView.setIconified(true);
        }

        getReplyLoader().setActivity(null);
    }

    /**
     * Reloads on every resume, including the first display after onCreate; this is what triggers
     * the initial load.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.logMessage("TeamMsgRepliesActivity", "onResume()");

        refreshReplyList();
    }

    /**
     * Saves the four ids under the same keys onCreate reads back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("TeamMsgRepliesActivity", "onSaveInstanceState()");

        outState.putString("TeamMsgRepliesActivity#MESSAGE_ID", messageId);
        outState.putString("TeamMsgRepliesActivity#MC_ID", mcId);
        outState.putString("TeamMsgRepliesActivity#TEAM_ID", teamId);
        outState.putString("TeamMsgRepliesActivity#TEAM_NAME", teamName);

        super.onSaveInstanceState(outState);
    }

    /**
     * The refresh spinner is stopped before loading because the loader shows its own progress
     * indicator. The activity is attached again, which undoes the detach from onPause.
     */
    private void refreshReplyList()
    {
        Logger.logMessage("TeamMsgRepliesActivity", "refreshReplyList()");


        swipeRefreshLayout.setRefreshing(false);

        getReplyLoader().setActivity(this);
        getReplyLoader().loadReplies();
    }

    /**
     * Returns true only when it has just collapsed an expanded search view. Callers then skip
     * their default back or finish action.
     */
    public boolean handleBackKeyPress()
    {
        Logger.logMessage("TeamMsgRepliesActivity", "handleBackKeyPress()");

        if(searchView != null && !searchView.isIconified())
        {
            searchView.setIconified(true);
            return true;
        }
        else
        {
            return false;
        }
    }
}
