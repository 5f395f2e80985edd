/*
 * Lists the pending team join requests fetched from the server and lets the user accept or deny
 * each one. A static RequestController sends the Retrofit calls and reaches back into the screen
 * through the static instance field. Results are posted to a MessageHandler, which creates or
 * refreshes the RecyclerView adapter on the main thread. Each row is bound by
 * PendingRequestViewHolder, which picks a role label from the request type and team category and
 * shows either a downloaded avatar or an initials drawable for the requester and, when shown, the
 * player. Accepting responds at once, while denying asks for confirmation first; after a
 * successful response the list is reloaded and the screen closes if nothing remains. Lifecycle
 * methods attach and detach the controller so that callbacks still in flight can tell whether the
 * screen is alive.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.PendingJoinRequest;
import com.brirorix.instateam.model.PendingJoinRequestResponse;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PendingTeamJoinRequestActivity extends BaseActivity
{
    /**
     * Both keys must be present in the Bundle handed to showCustomDialog. A bundle missing either
     * one makes it log a line and show nothing.
     */
    private static final String DIALOG_TITLE_KEY = "PendingTeamJoinRequestActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE_KEY = "PendingTeamJoinRequestActivity#DIALOG_MESSAGE";
    
    // dialog ids
    private static final int DIALOG_NO_NETWORK = 1;
    /**
     * The OK button of this dialog both dismisses it and finishes the screen. It is shown when a
     * load returns an empty list and finishOnEmpty is still false.
     */
    private static final int DIALOG_PENDING_REQUEST = 56;
    /**
     * Yes/No confirmation for denying a request. Yes sends a response with accept set to false for
     * whatever request selectedRequest holds at that moment.
     */
    private static final int DIALOG_RESPOND = 69;
    
    // handler messages
    private static final int MESSAGE_RESET_PULLDOWN_REFRESH = 1;
    /**
     * Carries the downloaded request list in Message.obj. A null obj is rendered as an empty list.
     */
    private static final int MESSAGE_RENDER_PENDING_JOIN_TEAM_REQUESTS = 2;
    
    /**
     * Compared in onActivityResult. A result for this code is passed on to this screen's own
     * caller, and the screen finishes.
     */
    private static final int REQUEST_CODE_JOIN_TEAM = 1;
    
    /**
     * Compared with the status field of the parsed body. That check happens only after Retrofit
     * reports an HTTP success, so an HTTP 200 whose body carries status 400 still takes the error
     * branch.
     */
    private static final int STATUS_SUCCESS = 200;
    
    // join request types
    private static final int PARENT_REQ_PLAYER_OVER_13YRS = 1;
    private static final int PARENT_REQ_PARENT = 2;
    private static final int PARENT_REQ_COACH = 3;
    private static final int PARENT_REQ_PLAYER_UNDER_13YRS = 4;
    /**
     * The five type values are matched against PendingJoinRequest.type in bind. Types 1, 4 and 5
     * share one branch, while 2 and 3 each have their own. Any other value leaves the role string
     * null, so the role view is hidden.
     */
    private static final int PARENT_REQ_OTHER = 5;
    
    /**
     * Team categories are lower-cased on both sides and then compared ignoring case, so "SPORT"
     * and "sport" both take the Sport branch. Any other non-empty category falls through to the
     * generic labels.
     */
    private static final String CATEGORY_SPORT = "Sport";
    private static final String CATEGORY_SCHOOL = "School";
    
    /**
     * Static handle to the live screen. The static RequestController, the view holders and the
     * dialog buttons all reach activity state through it. onCreate, onNewIntent and
     * onActivityResult set it, and onDestroy clears it only while it still points at the object
     * being destroyed.
     */
    private static PendingTeamJoinRequestActivity instance;
    
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Created in onCreate and attached to this activity. getController creates one lazily if the
     * field is still null.
     */
    private RequestController controller;
    /**
     * Built in onCreate on the main thread. Network callbacks hand their UI work to it as
     * messages, and those messages run in the order they were posted.
     */
    private Handler handler;
    
    /**
     * Lazily creates a controller but does not attach it. Callers that need a working controller
     * rely on onCreate, onNewIntent or onActivityResult having attached one already.
     */
    private RequestController getController()
    {
        if(this.controller == null)
        {
            this.controller = new RequestController();
        }
        
        return this.controller;
    }
    
    /**
     * Set only after a successful accept or deny. From then on, an empty reload finishes the
     * screen instead of showing the empty-list dialog.
     */
    private boolean finishOnEmpty;
    /**
     * Guards against a second accept or deny while one is pending. Every exit path of
     * respondToJoinRequest and of its callbacks that still sees the screen lowers it again, as
     * does checkNetwork when offline.
     */
    private boolean respondInProgress = false;
    /**
     * The single dialog tracked by showCustomDialog. A new dialog dismisses the previous one
     * before replacing it, and onPause dismisses it too.
     */
    private AlertDialog dialog;
    
    /**
     * Stays null until the first render message arrives. That render creates the adapter and sets
     * it on the RecyclerView; later renders only swap its list.
     */
    private PendingRequestAdapter adapter;
    private CustomRecyclerView recyclerView;
    private GeneralSwipeRefreshLayout swipeRefreshLayout;
    private TextView successMessageView;
    
    /**
     * Set by the deny and accept buttons of a row before a response is sent. respondToJoinRequest
     * reads it for the request id and, after a success, for the team name and code it logs.
     */
    private PendingJoinRequest selectedRequest;
    
    /**
     * Must run before the first loadPendingJoinRequests, because the controller calls
     * setRefreshing on swipeRefreshLayout as soon as the network check passes. A null field there
     * would throw.
     */
    private void bindViews()
    {
        Logger.logMessage("PendingTeamJoinRequestActivity", "bindViews()");
        this.recyclerView = (CustomRecyclerView)this.findViewById(R.id.RecyclerView_player_list);
        // The layout manager is kept in a local so the scroll-up listener below can ask it for
        // item positions and the first child.
        NpaLinearLayoutManager llm = new NpaLinearLayoutManager(PendingTeamJoinRequestActivity.this);
        this.recyclerView.setLayoutManager(llm);
        
        this.swipeRefreshLayout = (GeneralSwipeRefreshLayout)this.findViewById(R.id.swipe_refresh_layout_player_list);
        this.swipeRefreshLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener()
        {
            @Override
            public boolean canScrollUp()
            {
                // A null adapter, the state before the first render, counts as zero rows.
                int count = 0;
                
                if(adapter != null)
                {
                    count = adapter.getItemCount();
                }
                
                // Reports the list as scrolled away from its top in three cases: a non-empty list
                // whose first fully visible item is not position 0, an empty list that still
                // reports a positive position, or a first child that sits below the top edge.
                // Example: with five rows and row 2 as the first fully visible one, the result is
                // true. With row 0 fully visible and its top at 0, the result is false.
                return (count != 0 && llm.findFirstCompletelyVisibleItemPosition() != 0)
                        || (count == 0 && llm.findFirstCompletelyVisibleItemPosition() > 0)
                        || (llm.getChildAt(0) != null && llm.getChildAt(0).getTop() > 0);
            }
        });
        
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                Logger.logMessage("PendingTeamJoinRequestActivity", "onRefresh()");
                // The layout's own spinner is stopped at once. loadPendingJoinRequests turns it
                // back on only after its attach and network checks pass, so an offline pull does
                // not leave it spinning.
                swipeRefreshLayout.setRefreshing(false);
                getController().loadPendingJoinRequests();
            }
        });
        
        this.swipeRefreshLayout.setColorSchemeColors(this.getResources().getColor(R.color.accent_color));
        // Made visible when a render brings at least one request, and hidden when the rendered
        // list is empty.
        this.successMessageView = (TextView)this.findViewById(R.id.TextView_label_success_msg);
    }
    
    /**
     * Lazily caches the library's shared ImageLoader singleton. View holders reach it through the
     * static instance.
     */
    private ImageLoader getImageLoader()
    {
        if(this.imageLoader == null)
        {
            this.imageLoader = ImageLoader.getInstance();
        }
        
        return this.imageLoader;
    }
    
    /**
     * Built once and reused for every avatar. The person icon stands in while loading, for a null
     * or empty URI, and on failure. Nothing is cached in memory or on disk, so images are fetched
     * again on each bind.
     */
    private DisplayImageOptions getDisplayOptions()
    {
        if(this.displayOptions == null)
        {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(false);
            builder.cacheOnDisk(false);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            // Draws the bitmap as a circle with an opaque light-grey stroke of width 1. The same
            // colour and width values are passed to InitialsDrawable for rows without a picture.
            builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(0xFFCCCCCC, 1.0f));
            this.displayOptions = builder.build();
        }
        
        return this.displayOptions;
    }
    
    private void initActionbarItems()
    {
        Logger.logMessage("PendingTeamJoinRequestActivity", "initActionbarItems()");
        
        // Only the Up affordance is enabled. It is handled in onOptionsItemSelected by finishing
        // the screen.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    /**
     * Builds and shows a dialog whose title and message come from the bundle and whose buttons
     * depend on dialogId. An id outside the three handled ones gets a dialog with no buttons.
     * Without both bundle keys the method only logs.
     */
    private void showCustomDialog(final int dialogId, final Bundle bundle)
    {
        if(bundle != null && bundle.containsKey(DIALOG_TITLE_KEY) && bundle.containsKey(DIALOG_MESSAGE_KEY))
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    
                    // Consumes the first search-key press while the dialog is up. Repeats and
                    // every other key return false and are handled normally.
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
                    {
                        return true;
                    }
                    
                    return false;
                }
            });
            
            final String dialogTitle = bundle.getString(DIALOG_TITLE_KEY);
            
            builder.setTitle(dialogTitle);
            builder.setMessage(bundle.getString(DIALOG_MESSAGE_KEY));
            
            switch (dialogId)
            {
            case DIALOG_NO_NETWORK:
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The field is dismissed, not the listener's dialog parameter. The field
                        // still holds this dialog unless a later showCustomDialog call has
                        // replaced it.
                        PendingTeamJoinRequestActivity.this.dialog.dismiss();
                    }
                });
                
                break;
                
            case DIALOG_PENDING_REQUEST:
                
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PendingTeamJoinRequestActivity.this.dialog.dismiss();
                        // Finishes the screen through the static instance, which is this activity
                        // for as long as it is alive.
                        PendingTeamJoinRequestActivity.instance.finish();
                    }
                });
                
                break;
                
            case DIALOG_RESPOND:
                
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PendingTeamJoinRequestActivity.this.dialog.dismiss();
                        
                        // Yes confirms a denial, so the response is sent with accept false.
                        // respondToJoinRequest drops the tap if another response is pending or no
                        // request is selected.
                        PendingTeamJoinRequestActivity.this.getController().respondToJoinRequest(false);
                    }
                });
                
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        PendingTeamJoinRequestActivity.this.dialog.dismiss();
                    }
                });
                
                break;
            }
            
            if(this.dialog != null)
            {
                // Only one tracked dialog exists at a time. The previous one is dismissed before
                // the field is overwritten; otherwise it would stay on screen with no reference
                // left to close it.
                this.dialog.dismiss();
            }
            
            this.dialog = builder.create();

            // The dialog is still created and stored, but it is not shown once the activity is
            // finishing, because its window is going away.
            if(!this.isFinishing())
            {
                this.dialog.setCanceledOnTouchOutside(true);
                this.dialog.show();
            }
        }
        else
        {
            Logger.logMessage("PendingTeamJoinRequestActivity", "showCustomDialog(): bundle is null");
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.logMessage("PendingTeamJoinRequestActivity", "onActivityResult()");
        
        // Re-registers this activity as the static instance and reattaches the controller before
        // the result is handled. This keeps later controller calls pointed at this screen.
        PendingTeamJoinRequestActivity.instance = this;
        this.getController().attach(PendingTeamJoinRequestActivity.instance);
        
        if(PendingTeamJoinRequestActivity.instance == null) {
            
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        
        if(requestCode == REQUEST_CODE_JOIN_TEAM)
        {
            Logger.logMessage("PendingTeamJoinRequestActivity", "onActivityResult(): REQUEST_CODE_JOIN_TEAM");
            
            // RESULT_OK from the join flow is passed on as RESULT_OK. Any other code, including
            // RESULT_CANCELED or a custom value, becomes RESULT_CANCELED before the screen
            // finishes.
            if(resultCode == RESULT_OK)
            {
                this.setResult(RESULT_OK);
            }
            else
            {
                this.setResult(RESULT_CANCELED);
            }
            
            this.finish();
        }
        
        // super is still called for every request code, including after finish was requested
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order below matters. The static instance must be set before the controller is
        // attached or any load starts, because the controller reads handler, swipeRefreshLayout
        // and the views through it. bindViews must also run before the first load.
        super.onCreate(savedInstanceState);
        
        Logger.logMessage("PendingTeamJoinRequestActivity", "onCreate()");
        this.setContentView(R.layout.activity_pending_join_request_list);

        PendingTeamJoinRequestActivity.instance = this;
        
        // The handler holds the activity through a weak reference and drops messages once the
        // screen or the static instance is gone.
        this.handler = new MessageHandler(this);
        
        // Created directly rather than through getController, so each new screen starts with a
        // fresh controller attached to itself.
        this.controller = new RequestController();
        this.getController().attach(PendingTeamJoinRequestActivity.instance);
        
        this.bindViews();
        this.initActionbarItems();
        
        // First load. Its result arrives as a render message, and that message creates the
        // adapter.
        this.getController().loadPendingJoinRequests();

        AdView mAdView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(mAdView);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.logMessage("PendingTeamJoinRequestActivity", "onCreateOptionsMenu()");
        
        // Clearing the menu leaves the action bar with only the Up button that initActionbarItems
        // enables.
        menu.clear();
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
        // Teardown keeps late callbacks harmless. Both RequestManager services this screen uses
        // are reset. The controller is detached, so pending callbacks take their activity-null
        // branch. Queued handler messages are dropped, so no render touches destroyed views.
        Logger.logMessage("PendingTeamJoinRequestActivity", "onDestroy()");
        
        RequestManager.getInstance().resetPendingJoinRequestsService();
        RequestManager.getInstance().resetRespondTeamJoinRequestService();
        
        if(this.controller != null)
        {
            this.controller.attach(null);
        }
        
        if(this.handler != null)
        {
            // A null token removes every callback and message queued on this handler, including a
            // render that has not run yet.
            this.handler.removeCallbacksAndMessages(null);
        }
        
        // A newer instance may already have replaced the static field, so the field is cleared
        // only when it still refers to this object.
        if(PendingTeamJoinRequestActivity.instance == this)
        {
            PendingTeamJoinRequestActivity.instance = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Swallows the first search-key press and a long press on the menu key. Every other key
        // goes to the base class.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
        {
            return true;
        }
        
        else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress()))
        {
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Logger.logLine("PendingTeamJoinRequestActivity", "onNewIntent()");
        
        // A new intent reuses this activity, so it re-registers itself and reloads the list. The
        // controller is non-null here because onCreate created it.
        PendingTeamJoinRequestActivity.instance = this;
        this.controller.attach(PendingTeamJoinRequestActivity.instance);
        
        this.getController().loadPendingJoinRequests();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Logger.logMessage("PendingTeamJoinRequestActivity", "onOptionsItemSelected()");
        
        // Up finishes the screen, and the item is still passed on to super.
        if (menuItem.getItemId() == android.R.id.home)
        {
            finish();
        }
        
        return super.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public void onPause()
    {
        Logger.logMessage("PendingTeamJoinRequestActivity", "onPause()");
        
        // The tracked dialog is dismissed on pause and not restored on resume, so a no-network or
        // empty-list prompt disappears if the user leaves. The empty-list dialog's finish then
        // does not happen, because its OK button was never pressed.
        if(this.dialog != null)
        {
            this.dialog.dismiss();
        }
        
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Logger.logMessage("PendingTeamJoinRequestActivity", "onResume()");
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        // Nothing extra is saved. A recreated screen goes through onCreate and downloads the list
        // again.
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Holds the views of one row: the requester's avatar, initials, spinner and name; an optional
     * player section with the same parts; team name and code; role label; and the deny and accept
     * buttons.
     */
    private class PendingRequestViewHolder extends RecyclerView.ViewHolder {
        
        public ImageView requesterImage;
        public TextView requesterInitials;
        public ProgressBar requesterImageLoader;
        public TextView requesterName;
        
        public RelativeLayout playerInfoContainer;
        public ImageView playerImage;
        public TextView playerInitials;
        public ProgressBar playerImageLoader;
        public TextView playerNameHeading;
        public TextView playerName;
        public TextView teamName;
        public TextView teamCode;
        public TextView denyButton;
        public TextView acceptButton;
        public TextView memberRole;
        
        /**
         * Every view is looked up once here, so bind only sets content.
         */
        public PendingRequestViewHolder(View view) {
            super(view);
            
            this.requesterImage = (ImageView)view.findViewById(R.id.ImageView_requester);
            this.requesterImageLoader = (ProgressBar)view.findViewById(R.id.ProgressBar_requester_image_load);
            this.requesterName = (TextView)view.findViewById(R.id.TextView_requester_name);
            
            this.playerInfoContainer = (RelativeLayout)view.findViewById(R.id.RelativeLayout_player_info_container);
            this.playerImage = (ImageView)view.findViewById(R.id.ImageView_player);
            this.playerImageLoader = (ProgressBar)view.findViewById(R.id.ProgressBar_player_image_load);
            this.playerNameHeading = (TextView)view.findViewById(R.id.TextView_player_name_heading);
            this.playerName = (TextView)view.findViewById(R.id.TextView_player_name);
            this.teamName = (TextView)view.findViewById(R.id.TextView_team_name);
            this.teamCode = (TextView)view.findViewById(R.id.TextView_team_code);
            this.denyButton = (TextView)view.findViewById(R.id.TextView_deny_request);
            this.acceptButton = (TextView)view.findViewById(R.id.TextView_accept_request);
            this.memberRole = (TextView)view.findViewById(R.id.TextView_member_role);

            this.requesterInitials = (TextView)view.findViewById(R.id.TextView_requester_name_initials);
            this.playerInitials = (TextView)view.findViewById(R.id.TextView_player_name_initials);
        }

        /**
         * Fills a row from one request. The player container is hidden first and shown again only
         * by branches that name a player, so a recycled row does not keep an earlier request's
         * player section. The switch sets roleString and the avatars; afterwards the role, team
         * name, team code and both button listeners are applied, and the listeners capture this
         * request.
         */
        public void bind(final PendingJoinRequest request) {
            
            this.playerInfoContainer.setVisibility(View.GONE);
            
            String roleString = null;
            
            // get role string
            switch(request.type) {
                
                // Types 1, 4 and 5 share this branch. Sport gives player wording, School gives
                // student wording, and any other or empty category gives member wording. Type 5
                // always gets the other string, whatever the category.
                case PARENT_REQ_PLAYER_OVER_13YRS:
                case PARENT_REQ_PLAYER_UNDER_13YRS:
                case PARENT_REQ_OTHER:
                    
                    if(!TextUtils.isEmpty(request.teamCategory)) {
                        
                        // Both sides are lower-cased with the default locale and then compared
                        // ignoring case, so "Sport", "SPORT" and "sport" all match.
                        if(request.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(CATEGORY_SPORT.toLowerCase(Locale.getDefault()))) {
                            
                            if(request.type == PARENT_REQ_PLAYER_OVER_13YRS) {
                                
                                // Worked example: type 1 in a Sport team joins R.string.player, a
                                // space and R.string.over_13yrs into one label.
                                roleString = getResources().getString(R.string.player) + " "
                                        + getResources().getString(R.string.over_13yrs);
                            }
                            else if(request.type == PARENT_REQ_OTHER) {

                                roleString = getResources().getString(R.string.other);
                            }
                            else {
                                
                                // Only type 4 reaches this else, since types 1 and 5 were handled
                                // above. It takes the under-13 wording.
                                roleString = getResources().getString(R.string.player) + " "
                                        + getResources().getString(R.string.under_13yrs);
                            }
                        }
                        else if(request.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(CATEGORY_SCHOOL.toLowerCase(Locale.getDefault()))) {
                            
                            if(request.type == PARENT_REQ_PLAYER_OVER_13YRS) {
                                
                                roleString = getResources().getString(R.string.student) + " "
                                        + getResources().getString(R.string.over_13yrs);
                            }
                            else if(request.type == PARENT_REQ_OTHER) {

                                roleString = getResources().getString(R.string.other);
                            }
                            else {
                                
                                roleString = getResources().getString(R.string.student) + " "
                                        + getResources().getString(R.string.under_13yrs);
                            }
                        }
                        else {
                            
                            // A non-empty category other than Sport or School, for example "Club",
                            // uses the member wording.
                            if(request.type == PARENT_REQ_PLAYER_OVER_13YRS) {
                                
                                roleString = getResources().getString(R.string.member) + " "
                                        + getResources().getString(R.string.over_13yrs);
                            }
                            else if(request.type == PARENT_REQ_OTHER) {

                                roleString = getResources().getString(R.string.other);
                            }
                            else {
                                
                                roleString = getResources().getString(R.string.member) + " "
                                        + getResources().getString(R.string.under_13yrs);
                            }
                        }
                    }
                    else {
                        
                        // A null or empty category also uses the member wording, the same as an
                        // unrecognised one.
                        if(request.type == PARENT_REQ_PLAYER_OVER_13YRS) {
                            
                            roleString = getResources().getString(R.string.member) + " "
                                    + getResources().getString(R.string.over_13yrs);
                        }
                        else if(request.type == PARENT_REQ_OTHER) {

                            roleString = getResources().getString(R.string.other);
                        }
                        else {
                            
                            roleString = getResources().getString(R.string.member) + " "
                                    + getResources().getString(R.string.under_13yrs);
                        }
                    }
                    
                    // Repeats the hide from the top of bind. The container is shown again only if
                    // the request names a player further down.
                    this.playerInfoContainer.setVisibility(View.GONE);
                    
                    {
                        StringBuilder nameStringBuilder = new StringBuilder();
                        
                        // The requester's display name is "First Last", or just "First" when the
                        // last name is empty. It stays empty whenever the first name is empty,
                        // even if a last name exists.
                        if(!TextUtils.isEmpty(request.requestorFirstName)) {
                            
                            if(!TextUtils.isEmpty(request.requestorLastName)) {
                                
                                nameStringBuilder.append(request.requestorFirstName)
                                .append(" ")
                                .append(request.requestorLastName);
                            }
                            else {
                                
                                nameStringBuilder.append(request.requestorFirstName);
                            }
                        }
                        
                        this.requesterName.setText(nameStringBuilder);
                        final ProgressBar progress = this.requesterImageLoader;
                        
                        this.requesterInitials.setVisibility(View.GONE);
                        
                        // With no picture, initials are drawn instead of loading
                        // requestorThumbnail.
                        if(request.requestorNoImage) {
                            
                            // Cancels any load still bound to this recycled ImageView, so a late
                            // download for an earlier row cannot replace the initials drawable set
                            // below.
                            PendingTeamJoinRequestActivity.instance.getImageLoader().cancelDisplayTask(this.requesterImage);
                            StringBuilder initialsBuilder = new StringBuilder();
                            
                            String fullName = nameStringBuilder.toString();
                            
                            if(!TextUtils.isEmpty(fullName)) {
                                
                                // Initials are the upper-cased first character of the full name
                                // plus the first character of its second space-separated word.
                                // Example: "Mary Ann" and "Lee" give "Mary Ann Lee" and the
                                // initials "MA". "Ana" alone gives "A". An empty name leaves the
                                // initials empty.
                                initialsBuilder.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
                                
                                String[] names = fullName.split(" ");
                                
                                // names[1] is empty when the name holds two spaces in a row. For
                                // example, "Ana  Lee" splits into "Ana", "" and "Lee", giving only
                                // "A". The emptiness check keeps substring from being called on an
                                // empty string.
                                if(names.length > 1 && !TextUtils.isEmpty(names[1])) {
                                    initialsBuilder.append(names[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                                }
                            }
                            
                            this.requesterInitials.setVisibility(View.VISIBLE);
                            this.requesterInitials.setText(initialsBuilder);
                            
                            // 58 dp converted to pixels is passed as both the first and the second
                            // constructor argument of InitialsDrawable. The third argument comes
                            // from AvatarColors for the requester's two names.
                            int textSize = UiUtils.dpToPixels(58.0f);
                            InitialsDrawable drawable = new InitialsDrawable(textSize, textSize, AvatarColors.getColorForNames(request.requestorFirstName, request.requestorLastName), 0xFFCCCCCC, 1.0f);
                            this.requesterImage.setImageDrawable(drawable);
                            // The row's progress bar is hidden, since nothing is loading for this
                            // avatar.
                            progress.setVisibility(View.GONE);
                        }
                        else {
                            
                            // The ImageViewAware gets false as its second argument, so the library
                            // does not take the view's measured size into account when sizing the
                            // decoded image.
                            com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAwareAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(this.requesterImage, false);
                            // The load uses the shared display options. The anonymous
                            // ImageFailListener subclass hides this row's progress bar on cancel,
                            // completion or failure, and calls the base listener on cancel and
                            // failure only.
                            PendingTeamJoinRequestActivity.instance.getImageLoader().displayImage(request.requestorThumbnail, imageAwareAware, PendingTeamJoinRequestActivity.instance.getDisplayOptions(), new ImageFailListener(PendingTeamJoinRequestActivity.instance, imageAwareAware) {
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    
                                    super.onLoadingCancelled(imageUri, view);
                                    
                                    // The progress bar is touched only while the callback's view
                                    // is non-null and still has a context.
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                                
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                                
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    super.onLoadingFailed(imageUri, view, failReason);
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                    
                    // the roster entry is only shown when the request names a player
                    if(!TextUtils.isEmpty(request.playerFirstName)) {
                        
                        this.playerInfoContainer.setVisibility(View.VISIBLE);
                        // For types 1, 4 and 5 the player section is headed with the roster label.
                        this.playerNameHeading.setText(R.string.roster_name);
                        
                        StringBuilder nameStringBuilder = new StringBuilder();
                        
                        // The first name is known to be non-empty here, so the name is either
                        // "First Last" or just "First".
                        if(!TextUtils.isEmpty(request.playerLastName)) {
                            
                            nameStringBuilder.append(request.playerFirstName)
                            .append(" ")
                            .append(request.playerLastName);
                        }
                        else {
                            
                            nameStringBuilder.append(request.playerFirstName);
                        }
                        
                        this.playerName.setText(nameStringBuilder);
                        final ProgressBar progress = this.playerImageLoader;
                        
                        this.playerInitials.setVisibility(View.GONE);
                        
                        // Same avatar logic as for the requester, applied to the player's image,
                        // initials and progress bar, using playerThumbnail and the player's names.
                        if(request.playerNoImage) {
                            
                            PendingTeamJoinRequestActivity.instance.getImageLoader().cancelDisplayTask(this.playerImage);
                            StringBuilder initialsBuilder = new StringBuilder();
                            
                            String fullName = nameStringBuilder.toString();
                            
                            if(!TextUtils.isEmpty(fullName)) {
                                
                                // Example: "Jo" and "Van Dyk" give "Jo Van Dyk" and the initials
                                // "JV", because only the second word of the full name is used.
                                initialsBuilder.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
                                
                                String[] names = fullName.split(" ");
                                
                                if(names.length > 1 && !TextUtils.isEmpty(names[1])) {
                                    initialsBuilder.append(names[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                                }
                            }
                            
                            this.playerInitials.setVisibility(View.VISIBLE);
                            this.playerInitials.setText(initialsBuilder);
                            
                            int textSize = UiUtils.dpToPixels(58.0f);
                            InitialsDrawable drawable = new InitialsDrawable(textSize, textSize, AvatarColors.getColorForNames(request.playerFirstName, request.playerLastName), 0xFFCCCCCC, 1.0f);
                            this.playerImage.setImageDrawable(drawable);
                            progress.setVisibility(View.GONE);
                        }
                        else {
                            
                            com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAwareAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(this.playerImage, false);
                            PendingTeamJoinRequestActivity.instance.getImageLoader().displayImage(request.playerThumbnail, imageAwareAware, PendingTeamJoinRequestActivity.instance.getDisplayOptions(), new ImageFailListener(PendingTeamJoinRequestActivity.instance, imageAwareAware) {
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    
                                    super.onLoadingCancelled(imageUri, view);
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                                
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                                
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    super.onLoadingFailed(imageUri, view, failReason);
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                    
                    break;
                    
                case PARENT_REQ_PARENT:
                    
                    // A parent request always uses the parent label. It always shows the player
                    // section, headed with the child label.
                    roleString = getResources().getString(R.string.parent);
                    
                    {
                        StringBuilder nameStringBuilder = new StringBuilder();
                        
                        if(!TextUtils.isEmpty(request.requestorFirstName)) {
                            
                            if(!TextUtils.isEmpty(request.requestorLastName)) {
                                
                                nameStringBuilder.append(request.requestorFirstName)
                                .append(" ")
                                .append(request.requestorLastName);
                            }
                            else {
                                
                                nameStringBuilder.append(request.requestorFirstName);
                            }
                        }
                        
                        this.requesterName.setText(nameStringBuilder);
                        final ProgressBar progress = this.requesterImageLoader;
                        
                        this.requesterInitials.setVisibility(View.GONE);
                        
                        if(request.requestorNoImage) {
                            
                            PendingTeamJoinRequestActivity.instance.getImageLoader().cancelDisplayTask(this.requesterImage);
                            StringBuilder initialsBuilder = new StringBuilder();
                            
                            String fullName = nameStringBuilder.toString();
                            
                            if(!TextUtils.isEmpty(fullName)) {
                                
                                initialsBuilder.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
                                
                                String[] names = fullName.split(" ");
                                
                                if(names.length > 1 && !TextUtils.isEmpty(names[1])) {
                                    initialsBuilder.append(names[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                                }
                            }
                            
                            this.requesterInitials.setVisibility(View.VISIBLE);
                            this.requesterInitials.setText(initialsBuilder);
                            
                            int textSize = UiUtils.dpToPixels(58.0f);
                            InitialsDrawable drawable = new InitialsDrawable(textSize, textSize, AvatarColors.getColorForNames(request.requestorFirstName, request.requestorLastName), 0xFFCCCCCC, 1.0f);
                            this.requesterImage.setImageDrawable(drawable);
                            progress.setVisibility(View.GONE);
                        }
                        else {
                            
                            com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAwareAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(this.requesterImage, false);
                            PendingTeamJoinRequestActivity.instance.getImageLoader().displayImage(request.requestorThumbnail, imageAwareAware, PendingTeamJoinRequestActivity.instance.getDisplayOptions(), new ImageFailListener(PendingTeamJoinRequestActivity.instance, imageAwareAware) {
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    
                                    super.onLoadingCancelled(imageUri, view);
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                                
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                                
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    super.onLoadingFailed(imageUri, view, failReason);
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                    
                    this.playerInfoContainer.setVisibility(View.VISIBLE);
                    // Unlike the other branches, the section is shown even when the player's first
                    // name is empty. The name then stays blank and, when playerNoImage is set, so
                    // do the initials.
                    this.playerNameHeading.setText(R.string.child_name);
                    
                    {
                        StringBuilder nameStringBuilder = new StringBuilder();
                        
                        if(!TextUtils.isEmpty(request.playerFirstName)) {
                            
                            if(!TextUtils.isEmpty(request.playerLastName)) {
                                
                                nameStringBuilder.append(request.playerFirstName)
                                .append(" ")
                                .append(request.playerLastName);
                            }
                            else {
                                
                                nameStringBuilder.append(request.playerFirstName);
                            }
                        }
                        
                        
                        this.playerName.setText(nameStringBuilder);
                        final ProgressBar progress = this.playerImageLoader;
                        
                        this.playerInitials.setVisibility(View.GONE);
                        
                        if(request.playerNoImage) {
                            
                            PendingTeamJoinRequestActivity.instance.getImageLoader().cancelDisplayTask(this.playerImage);
                            StringBuilder initialsBuilder = new StringBuilder();
                            
                            String fullName = nameStringBuilder.toString();
                            
                            // An empty child name skips both initials, leaving the initials text
                            // empty on top of the drawable.
                            if(!TextUtils.isEmpty(fullName)) {
                                
                                initialsBuilder.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
                                
                                String[] names = fullName.split(" ");
                                
                                if(names.length > 1 && !TextUtils.isEmpty(names[1])) {
                                    initialsBuilder.append(names[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                                }
                            }
                            
                            this.playerInitials.setVisibility(View.VISIBLE);
                            this.playerInitials.setText(initialsBuilder);
                            
                            int textSize = UiUtils.dpToPixels(58.0f);
                            InitialsDrawable drawable = new InitialsDrawable(textSize, textSize, AvatarColors.getColorForNames(request.playerFirstName, request.playerLastName), 0xFFCCCCCC, 1.0f);
                            this.playerImage.setImageDrawable(drawable);
                            progress.setVisibility(View.GONE);
                        }
                        else {
                            
                            com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAwareAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(this.playerImage, false);
                            PendingTeamJoinRequestActivity.instance.getImageLoader().displayImage(request.playerThumbnail, imageAwareAware, PendingTeamJoinRequestActivity.instance.getDisplayOptions(), new ImageFailListener(PendingTeamJoinRequestActivity.instance, imageAwareAware) {
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    
                                    super.onLoadingCancelled(imageUri, view);
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                                
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                                
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    super.onLoadingFailed(imageUri, view, failReason);
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                    
                    break;
                    
                case PARENT_REQ_COACH:
                    
                    // Coach requests: Sport gives the coach label, School gives the teacher label,
                    // and any other or empty category gives the organizer label. No player section
                    // is shown.
                    if(!TextUtils.isEmpty(request.teamCategory)) {
                        
                        if(request.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(CATEGORY_SPORT.toLowerCase(Locale.getDefault()))) {
                            
                            roleString = getResources().getString(R.string.coach);
                        }
                        else if(request.teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase(CATEGORY_SCHOOL.toLowerCase(Locale.getDefault()))) {
                            
                            roleString = getResources().getString(R.string.teacher);
                        }
                        else {
                            
                            roleString = getResources().getString(R.string.organizer);
                        }
                    }
                    else {
                        
                        roleString = getResources().getString(R.string.organizer);
                    }
                    
                    // Coach rows never show a player section, so the container is kept hidden even
                    // when the request carries player names.
                    this.playerInfoContainer.setVisibility(View.GONE);
                    
                    {
                        StringBuilder nameStringBuilder = new StringBuilder();
                        
                        if(!TextUtils.isEmpty(request.requestorFirstName)) {
                            
                            if(!TextUtils.isEmpty(request.requestorLastName)) {
                                
                                nameStringBuilder.append(request.requestorFirstName)
                                .append(" ")
                                .append(request.requestorLastName);
                            }
                            else {
                                
                                nameStringBuilder.append(request.requestorFirstName);
                            }
                        }
                        
                        this.requesterName.setText(nameStringBuilder);
                        final ProgressBar progress = this.requesterImageLoader;
                        
                        this.requesterInitials.setVisibility(View.GONE);
                        
                        if(request.requestorNoImage) {
                            
                            PendingTeamJoinRequestActivity.instance.getImageLoader().cancelDisplayTask(this.requesterImage);
                            StringBuilder initialsBuilder = new StringBuilder();
                            
                            String fullName = nameStringBuilder.toString();
                            
                            if(!TextUtils.isEmpty(fullName)) {
                                
                                initialsBuilder.append(fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
                                
                                String[] names = fullName.split(" ");
                                
                                if(names.length > 1 && !TextUtils.isEmpty(names[1])) {
                                    initialsBuilder.append(names[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                                }
                            }
                            
                            this.requesterInitials.setVisibility(View.VISIBLE);
                            this.requesterInitials.setText(initialsBuilder);
                            
                            int textSize = UiUtils.dpToPixels(58.0f);
                            InitialsDrawable drawable = new InitialsDrawable(textSize, textSize, AvatarColors.getColorForNames(request.requestorFirstName, request.requestorLastName), 0xFFCCCCCC, 1.0f);
                            this.requesterImage.setImageDrawable(drawable);
                            progress.setVisibility(View.GONE);
                        }
                        else {
                            
                            com.nostra13.universalimageloader.core.imageaware.ImageViewAware imageAwareAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(this.requesterImage, false);
                            PendingTeamJoinRequestActivity.instance.getImageLoader().displayImage(request.requestorThumbnail, imageAwareAware, PendingTeamJoinRequestActivity.instance.getDisplayOptions(), new ImageFailListener(PendingTeamJoinRequestActivity.instance, imageAwareAware) {
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    
                                    super.onLoadingCancelled(imageUri, view);
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                                
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                                
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    super.onLoadingFailed(imageUri, view, failReason);
                                    
                                    if(view != null && view.getContext() != null) {
                                        
                                        if(progress != null)
                                            progress.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                    
                    break;
            }
            
            // A null or empty role hides the role view. roleString stays null only for a type
            // outside the five constants.
            if(!TextUtils.isEmpty(roleString)) {
                
                this.memberRole.setText(roleString);
            }
            else {
                
                this.memberRole.setVisibility(View.GONE);
            }
            
            this.teamName.setText(request.teamName);
            // Shown as the team_code string, a colon, two spaces and the code; for example, code
            // X7 ends in ":  X7".
            this.teamCode.setText(PendingTeamJoinRequestActivity.this.getResources().getString(R.string.team_code) + ":  " + request.teamCode);
            
            this.denyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    // The row's request becomes the selection before the confirmation appears, so
                    // Yes in the DIALOG_RESPOND dialog answers this row's request.
                    PendingTeamJoinRequestActivity.this.selectedRequest = request;
                    
                    // 3 is only an initial capacity; two keys are stored.
                    final Bundle bundle = new Bundle(3);
                    
                    final String title = PendingTeamJoinRequestActivity.this.getResources().getString(R.string.app_name);
                    final String msg = PendingTeamJoinRequestActivity.this.getResources().getString(R.string.deny_pending_request_msg);
                    
                    bundle.putString(DIALOG_TITLE_KEY, title);
                    bundle.putString(DIALOG_MESSAGE_KEY, msg);
                    
                    PendingTeamJoinRequestActivity.this.showCustomDialog(DIALOG_RESPOND, bundle);
                }
            });
            
            this.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    // Accepting skips confirmation and sends accept true at once. A tap while a
                    // response is pending is dropped by respondToJoinRequest.
                    PendingTeamJoinRequestActivity.this.selectedRequest = request;
                    
                    PendingTeamJoinRequestActivity.this.getController().respondToJoinRequest(true);
                }
            });
        }
    }
    
    /**
     * Shows the list it is given without copying it. setRequests only swaps the reference, so the
     * caller must notify the adapter afterwards, as the render message does.
     */
    private class PendingRequestAdapter extends RecyclerView.Adapter<PendingRequestViewHolder> {
        
        private ArrayList<PendingJoinRequest> requests;
        
        public PendingRequestAdapter(ArrayList<PendingJoinRequest> requests) {
            
            this.requests = requests;
        }

        @Override
        public void onBindViewHolder(PendingRequestViewHolder holder, int position) {
            
            // Positions come from getItemCount, which is the size of the current list.
            PendingJoinRequest request = requests.get(position);
            holder.bind(request);
        }
        
        @Override
        public PendingRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            
            Context context = parent.getContext();
            // Rows are inflated with attachToRoot false, because RecyclerView attaches them
            // itself.
            View card = LayoutInflater.from(context).inflate(R.layout.row_for_pending_join_request_list, parent, false);
            return new PendingRequestViewHolder(card);
        }
        
        public void setRequests(ArrayList<PendingJoinRequest> requests) {

            this.requests = requests;
        }

        @Override
        public int getItemCount() {

            // A null list counts as zero rows.
            return (this.requests == null) ? 0 : this.requests.size();
        }
    }
    
    /**
     * Sends the two network calls for this screen. It keeps the attached activity as the context
     * for services, resources, toasts and analytics, and as a liveness flag: callbacks that find
     * it null skip normal handling. Screen state is read and written through the static instance.
     */
    public static class RequestController
    {
        private Activity activity;
        
        /**
         * Called with the activity from onCreate, onNewIntent and onActivityResult, and with null
         * from onDestroy. Null makes pending callbacks return early.
         */
        public void attach(final Activity activity)
        {
            this.activity = activity;
        }
        
        /**
         * Returns false without any UI when detached. When offline, it first clears the screen's
         * busy state (progress, respondInProgress and the pull-down spinner) and then shows the
         * no-network dialog, so callers only need to return. It reads the screen through the
         * static instance, so that field must be set while a controller is attached.
         */
        private boolean checkNetwork()
        {
            if(activity == null)
                return false;
            
            if(!NetworkUtils.isNetworkAvailable(activity))
            {
                Logger.logMessage("PendingTeamJoinRequestActivity", "isNetworkAvailable(): No N/w Available");
                PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                PendingTeamJoinRequestActivity.instance.respondInProgress = false;
                // The spinner reset goes through the handler, so it runs after the current call
                // returns.
                PendingTeamJoinRequestActivity.instance.handler.sendEmptyMessage(MESSAGE_RESET_PULLDOWN_REFRESH);
                
                final Bundle bundle = new Bundle(2);
                
                final String title = activity.getResources().getString(R.string.network_not_available_title);
                final String msg = activity.getResources().getString(R.string.network_not_available_msg);
                
                bundle.putString(DIALOG_TITLE_KEY, title);
                bundle.putString(DIALOG_MESSAGE_KEY, msg);
                
                PendingTeamJoinRequestActivity.instance.showCustomDialog(DIALOG_NO_NETWORK, bundle);
                
                return false;
            }
            
            return true;
        }
        
        /**
         * Downloads the pending requests and posts them to the handler for rendering. It is called
         * from onCreate, onNewIntent, pull to refresh, after a successful response, and from the
         * OK button of the error alert for code 6001.
         */
        public void loadPendingJoinRequests()
        {
            Logger.logMessage("PendingTeamJoinRequestActivity", "loadPendingJoinRequests()");
            
            // Detached while a screen is still registered: only the pull-down spinner is reset,
            // and no request is sent.
            if(activity == null && PendingTeamJoinRequestActivity.instance != null)
            {
                PendingTeamJoinRequestActivity.instance.handler.sendEmptyMessage(MESSAGE_RESET_PULLDOWN_REFRESH);
                return;
            }
            
            // Nothing happens without a registered screen that is not finishing.
            if(PendingTeamJoinRequestActivity.instance == null || PendingTeamJoinRequestActivity.instance.isFinishing())
            {
                return;
            }
            
            if(!checkNetwork())
            {
                return;
            }
            
            PendingTeamJoinRequestActivity.instance.showProgressIndicator();
            // The pull-down spinner is forced on, so loads started from code show it, not only
            // those started by a pull. Every callback path that still has a screen turns it off
            // through MESSAGE_RESET_PULLDOWN_REFRESH.
            PendingTeamJoinRequestActivity.instance.swipeRefreshLayout.setRefreshing(true);
            
            // The service comes from RequestManager for the attached activity. onResponse resets
            // it as soon as any response arrives.
            final Call<PendingJoinRequestResponse> call = RequestManager.getInstance().getPendingJoinRequestsService(activity).getPendingJoinRequests();
            // Each call is recorded in the screen's networkCalls collection and removed again in
            // whichever callback runs.
            PendingTeamJoinRequestActivity.instance.networkCalls.add(call);
            // Retrofit on Android delivers these callbacks on the main thread, so they can touch
            // views and the static instance directly.
            call.enqueue(new Callback<PendingJoinRequestResponse>()
            {
                @Override
                public void onFailure(Call<PendingJoinRequestResponse> call, Throwable t)
                {
                    // Detached with a screen still registered: its progress and spinner are reset
                    // and the call is forgotten. The check that follows then returns.
                    if(PendingTeamJoinRequestActivity.instance != null && activity == null)
                    {
                        PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                        PendingTeamJoinRequestActivity.instance.handler.sendEmptyMessage(MESSAGE_RESET_PULLDOWN_REFRESH);
                        
                        PendingTeamJoinRequestActivity.instance.networkCalls.remove(call);
                    }
                    
                    if(activity == null)
                    {
                        return;
                    }
                    
                    PendingTeamJoinRequestActivity.instance.networkCalls.remove(call);
                    Logger.logMessage("PendingTeamJoinRequestActivity", "loadPendingJoinRequests(): ERROR Case");
                    
                    PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                    PendingTeamJoinRequestActivity.instance.handler.sendEmptyMessage(MESSAGE_RESET_PULLDOWN_REFRESH);
                    
                    // A cancelled call ends quietly; any other failure shows a network-error
                    // toast.
                    if(!call.isCanceled())
                    {
                        ToastUtils.showToast(R.string.network_error, activity, false);
                    }
                }

                @Override
                public void onResponse(Call<PendingJoinRequestResponse> call, Response<PendingJoinRequestResponse> result)
                {
                    // The service is reset for every response, successful or not, before the
                    // attach check.
                    RequestManager.getInstance().resetPendingJoinRequestsService();
                    
                    if(PendingTeamJoinRequestActivity.instance != null && activity == null)
                    {
                        PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                        PendingTeamJoinRequestActivity.instance.handler.sendEmptyMessage(MESSAGE_RESET_PULLDOWN_REFRESH);
                        
                        PendingTeamJoinRequestActivity.instance.networkCalls.remove(call);
                    }
                    
                    if(activity == null)
                    {
                        return;
                    }
                    
                    PendingTeamJoinRequestActivity.instance.networkCalls.remove(call);
                    Logger.logMessage("PendingTeamJoinRequestActivity", "loadPendingJoinRequests(): Success Case");
                    
                    // The spinner reset is queued before any render message, and the handler runs
                    // messages in order, so the spinner stops before the list is replaced.
                    PendingTeamJoinRequestActivity.instance.handler.sendEmptyMessage(MESSAGE_RESET_PULLDOWN_REFRESH);
                    
                    // Success is checked at two levels: the HTTP result first, then the body
                    // status against STATUS_SUCCESS.
                    if(result != null && result.isSuccessful())
                    {
                        final PendingJoinRequestResponse responseData = result.body();
                        
                        if(responseData != null)
                        {
                            if(responseData.status == STATUS_SUCCESS)
                            {
                                Logger.logMessage("PendingTeamJoinRequestActivity", "Pending join request list downloaded.");
                                
                                // requests may be null; the handler renders null as an empty list.
                                // The progress indicator stays up until that render hides it.
                                Message msg = PendingTeamJoinRequestActivity.instance.handler.obtainMessage(MESSAGE_RENDER_PENDING_JOIN_TEAM_REQUESTS, responseData.requests);
                                PendingTeamJoinRequestActivity.instance.handler.sendMessage(msg);
                            }
                            else
                            {
                                Logger.logMessage("PendingTeamJoinRequestActivity", "loadPendingJoinRequests(): Success Case: error case");
                                
                                // A non-success status without an error object only hides the
                                // progress indicator. With an error object, its message is shown
                                // through the inherited showMessageText.
                                if(responseData.error != null)
                                {
                                    Logger.logMessage("PendingTeamJoinRequestActivity", "code = " + responseData.error.code);
                                    Logger.logMessage("PendingTeamJoinRequestActivity", "msg = " + responseData.error.msg);
                                    
                                    PendingTeamJoinRequestActivity.instance.showMessageText(responseData.error.msg);
                                }
                                
                                PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            // An HTTP success with no body only hides the progress indicator, and
                            // the current list stays as it was.
                            PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                        
                        if(result != null)
                        {
                            Logger.logMessage("PendingTeamJoinRequestActivity", "loadPendingJoinRequests(): Un-success Case: " + result.message());
                            // The error body is parsed as a CommonResponse. Its message is shown
                            // if present; otherwise the generic network-error string is shown.
                            final CommonResponse errorResponse = ResponseParser.parseCommonResponse(result.errorBody());
                            
                            if(errorResponse!= null && errorResponse.error != null)
                            {
                                Logger.logMessage("PendingTeamJoinRequestActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("PendingTeamJoinRequestActivity", "msg = " + errorResponse.error.msg);
                                
                                PendingTeamJoinRequestActivity.instance.showMessageText(errorResponse.error.msg);
                            }
                            else
                            {
                                PendingTeamJoinRequestActivity.instance.showMessageRes(R.string.network_error);
                            }
                        }
                        else
                        {
                            Logger.logMessage("PendingTeamJoinRequestActivity", "loadPendingJoinRequests(): Un-success Case");
                            // A null result also gets the generic network-error string.
                            PendingTeamJoinRequestActivity.instance.showMessageRes(R.string.network_error);
                        }
                    }
                }
            }
            );
        }
        
        public void respondToJoinRequest(final boolean accept)
        {
            // Sends accept or deny for selectedRequest. The static instance is read before any
            // check, so this runs only while a screen is registered, as it is for the row buttons
            // and the deny dialog.
            Logger.logLine("PendingTeamJoinRequestActivity", "respondToJoinRequest()");
            
            // A tap while another response is pending is dropped.
            if(PendingTeamJoinRequestActivity.instance.respondInProgress)
            {
                return;
            }
            
            // The flag is raised before the remaining checks, and each early return below lowers
            // it again.
            PendingTeamJoinRequestActivity.instance.respondInProgress = true;
            
            // No call is sent without an attached controller or a selected request.
            if(activity == null || PendingTeamJoinRequestActivity.instance.selectedRequest == null)
            {
                PendingTeamJoinRequestActivity.instance.respondInProgress = false;
                
                return;
            }
            
            if(!checkNetwork())
            {
                PendingTeamJoinRequestActivity.instance.respondInProgress = false;
                return;
            }
            
            // Only the progress indicator is shown; the pull-down spinner is not used for
            // responses.
            PendingTeamJoinRequestActivity.instance.showProgressIndicator();
            
            // The accept flag and the selected request's requestId are the only values passed to
            // the service call.
            final Call<CommonResponse> call = RequestManager.getInstance().getRespondTeamJoinRequestService(activity).respondToJoinRequest(accept, PendingTeamJoinRequestActivity.instance.selectedRequest.requestId);
            PendingTeamJoinRequestActivity.instance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>()
            {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    // Detached with a screen still registered: progress and the busy flag are
                    // reset and the call is forgotten, then the method returns.
                    if(PendingTeamJoinRequestActivity.instance != null && activity == null)
                    {
                        PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                        PendingTeamJoinRequestActivity.instance.respondInProgress = false;
                        
                        PendingTeamJoinRequestActivity.instance.networkCalls.remove(call);
                    }
                    
                    if(activity == null)
                    {
                        return;
                    }
                    
                    PendingTeamJoinRequestActivity.instance.networkCalls.remove(call);
                    
                    PendingTeamJoinRequestActivity.instance.respondInProgress = false;
                    PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                    
                    Logger.logMessage("PendingTeamJoinRequestActivity", "respondToJoinRequest(): ERROR Case");
                    
                    // A failure that was not cancelled shows the request-failed message. The
                    // dialog reuses DIALOG_NO_NETWORK only for its single OK button.
                    if(!call.isCanceled())
                    {
                        final Bundle bundle = new Bundle(2);
                        
                        final String title = PendingTeamJoinRequestActivity.instance.getResources().getString(R.string.app_name);
                        final String msg = PendingTeamJoinRequestActivity.instance.getResources().getString(R.string.network_error_team_join_request_failed);
                        
                        bundle.putString(DIALOG_TITLE_KEY, title);
                        bundle.putString(DIALOG_MESSAGE_KEY, msg);
                        
                        PendingTeamJoinRequestActivity.instance.showCustomDialog(DIALOG_NO_NETWORK, bundle);
                    }
                }
                
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> result)
                {
                    if(PendingTeamJoinRequestActivity.instance != null && activity == null)
                    {
                        PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                        PendingTeamJoinRequestActivity.instance.respondInProgress = false;
                        
                        PendingTeamJoinRequestActivity.instance.networkCalls.remove(call);
                    }
                    
                    if(activity == null)
                    {
                        return;
                    }
                    
                    PendingTeamJoinRequestActivity.instance.networkCalls.remove(call);
                    
                    // The busy flag is lowered as soon as an attached response arrives, before its
                    // content is checked, so a second tap is accepted even while an error alert is
                    // showing.
                    PendingTeamJoinRequestActivity.instance.respondInProgress = false;
                    
                    Logger.logMessage("PendingTeamJoinRequestActivity", "respondToJoinRequest()(): Success Case");
                    
                    if(result != null && result.isSuccessful())
                    {
                        final CommonResponse responseData = result.body();
                        
                        if(responseData != null)
                        {
                            if(responseData.status == STATUS_SUCCESS)
                            {
                                Logger.logMessage("PendingTeamJoinRequestActivity", "Respond to join request");
                                
                                // After success, the service is reset and finishOnEmpty is raised
                                // before the reload. An empty reloaded list therefore closes the
                                // screen instead of showing the empty-list dialog.
                                RequestManager.getInstance().resetRespondTeamJoinRequestService();
                                PendingTeamJoinRequestActivity.instance.finishOnEmpty = true;
                                
                                // The progress indicator is not hidden here. The reload shows it
                                // again and the render message hides it, or checkNetwork hides it
                                // when offline.
                                RequestController.this.loadPendingJoinRequests();
                                
                                // Logs the outcome with the accept flag and the selected request's
                                // team name and code. selectedRequest is still the request that
                                // was answered, because nothing else runs on the main thread in
                                // between.
                                AnalyticsEvents.logTeamJoinResult(activity, accept,
                                        PendingTeamJoinRequestActivity.instance.selectedRequest.teamName,
                                        PendingTeamJoinRequestActivity.instance.selectedRequest.teamCode);
                            }
                            else
                            {
                                Logger.logMessage("PendingTeamJoinRequestActivity", "respondToJoinRequest(): Success Case: error case");
                                
                                PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                                
                                if(responseData.error != null)
                                {
                                    Logger.logMessage("PendingTeamJoinRequestActivity", "code = " + responseData.error.code);
                                    Logger.logMessage("PendingTeamJoinRequestActivity", "msg = " + responseData.error.msg);
                                    
                                    // The code is copied into a final local so the alert's click
                                    // listener can test it later.
                                    final int code = responseData.error.code;
                                    
                                    PendingTeamJoinRequestActivity.instance.showAlertDialog(
                                            PendingTeamJoinRequestActivity.instance.createAlertDialogBuilder().setTitle(R.string.app_name).
                                            setMessage(responseData.error.msg).
                                            setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {

                                                    dialog.dismiss();
                                                    
                                                    // Only error code 6001 reloads the list after OK;
                                                    // any other code just closes the alert.
                                                    if(code == 6001) {
                                                        
                                                        PendingTeamJoinRequestActivity.instance.getController().loadPendingJoinRequests();
                                                    }
                                                }
                                            }));
                                }
                            }
                        }
                        else
                        {
                            // An HTTP success with an empty body only hides the progress
                            // indicator, and no message is shown.
                            PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                        
                        if(result != null)
                        {
                            Logger.logMessage("PendingTeamJoinRequestActivity", "respondToJoinRequest(): Un-success Case: " + result.message());
                            // HTTP-level failures are parsed from the error body and shown in the
                            // same kind of alert, with the same reload for code 6001. Without a
                            // parsable error, the request-failed string is shown instead.
                            final CommonResponse errorResponse = ResponseParser.parseCommonResponse(result.errorBody());
                            
                            if(errorResponse!= null && errorResponse.error != null)
                            {
                                Logger.logMessage("PendingTeamJoinRequestActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("PendingTeamJoinRequestActivity", "msg = " + errorResponse.error.msg);

                                final int code = errorResponse.error.code;
                                
                                PendingTeamJoinRequestActivity.instance.showAlertDialog(
                                        PendingTeamJoinRequestActivity.instance.createAlertDialogBuilder().setTitle(R.string.app_name).
                                        setMessage(errorResponse.error.msg).
                                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {

                                                dialog.dismiss();
                                                
                                                if(code == 6001) {
                                                    
                                                    PendingTeamJoinRequestActivity.instance.getController().loadPendingJoinRequests();
                                                }
                                            }
                                        }));
                            }
                            else
                            {
                                PendingTeamJoinRequestActivity.instance.showMessageRes(R.string.network_error_team_join_request_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage("PendingTeamJoinRequestActivity", "respondToJoinRequest(): Un-success Case");
                            // A null result gets the same request-failed string as an unparsable
                            // error body.
                            PendingTeamJoinRequestActivity.instance.showMessageRes(R.string.network_error_team_join_request_failed);
                        }
                    }
                }
            }
            );
        }
    }
    
    /**
     * Runs the UI updates posted by the controller on the thread that created it, which is the
     * main thread because onCreate builds it.
     */
    private class MessageHandler extends Handler
    {
        private WeakReference<Activity> activityRef;

        public MessageHandler(Activity activity)
        {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msgObject)
        {
            super.handleMessage(msgObject);
            
            Logger.logLine("PendingTeamJoinRequestActivity", "CustomHandler: handleMessage()");

            if(msgObject != null)
            {
                // Messages that arrive after the activity was collected, or after onDestroy
                // cleared the static instance, are dropped.
                if (activityRef.get() == null  || PendingTeamJoinRequestActivity.instance == null)
                {
                    Logger.logLine("PendingTeamJoinRequestActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                    return;
                }

                Bundle bundle = null;
                
                switch (msgObject.what)
                {
                    case MESSAGE_RENDER_PENDING_JOIN_TEAM_REQUESTS:
                        
                        Logger.logLine("PendingTeamJoinRequestActivity", "CustomHandler: handleMessage(): RENDER_PENDING_JOIN_TEAM_REQUESTS");
                        
                        // The cast expects obj to be the ArrayList that the controller posts; a
                        // null obj becomes an empty list.
                        final ArrayList<PendingJoinRequest> requests = (msgObject.obj != null) ? (ArrayList<PendingJoinRequest>)msgObject.obj : new ArrayList<PendingJoinRequest>();
                        
                        // A non-empty list shows the success message view.
                        if(requests != null && !requests.isEmpty()) {
                            
                            PendingTeamJoinRequestActivity.this.successMessageView.setVisibility(View.VISIBLE);
                        }
                        else {
                            
                            // An empty list after a successful accept or deny closes the screen.
                            // Otherwise the success view is hidden and the empty-list dialog
                            // appears, and its OK button also finishes the screen.
                            if(PendingTeamJoinRequestActivity.instance.finishOnEmpty) {
                            
                                // The adapter update below still runs after finish is requested.
                                PendingTeamJoinRequestActivity.instance.finish();
                            }
                            else {
                                
                                PendingTeamJoinRequestActivity.this.successMessageView.setVisibility(View.GONE);
                                
                                bundle = new Bundle(2);
                                
                                bundle.putString(DIALOG_TITLE_KEY, PendingTeamJoinRequestActivity.this.getResources().getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE_KEY, PendingTeamJoinRequestActivity.this.getResources().getString(R.string.empty_pending_join_requests));
                                
                                PendingTeamJoinRequestActivity.this.showCustomDialog(DIALOG_PENDING_REQUEST, bundle);
                            }
                        }
                        
                        // The adapter is created and attached on the first render only. Later
                        // renders replace its list and call notifyDataSetChanged, which rebinds
                        // every visible row.
                        if(PendingTeamJoinRequestActivity.instance.adapter != null) {
                            
                            PendingTeamJoinRequestActivity.instance.adapter.setRequests((requests != null) ? requests : new ArrayList<PendingJoinRequest>());
                            PendingTeamJoinRequestActivity.instance.adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            PendingTeamJoinRequestActivity.instance.adapter = new PendingRequestAdapter((requests != null) ? requests : new ArrayList<PendingJoinRequest>());
                            PendingTeamJoinRequestActivity.instance.recyclerView.setAdapter(PendingTeamJoinRequestActivity.instance.adapter);
                        }
                        
                        // Hides the progress indicator left up by a successful load or by a
                        // successful response's reload.
                        PendingTeamJoinRequestActivity.instance.hideProgressIndicator();
                        
                        break;
                    
                    case MESSAGE_RESET_PULLDOWN_REFRESH:
                        
                        Logger.logLine("PendingTeamJoinRequestActivity", "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
                        
                        // The refresh layout is null-checked before its spinner is stopped, since
                        // a message may arrive for a screen whose views are not bound.
                        if(PendingTeamJoinRequestActivity.instance.swipeRefreshLayout != null)
                        {
                            PendingTeamJoinRequestActivity.instance.swipeRefreshLayout.setRefreshing(false);
                        }
                        
                        break;
                        
                    default:

                        break;
                }
            }
        }
    }
}
