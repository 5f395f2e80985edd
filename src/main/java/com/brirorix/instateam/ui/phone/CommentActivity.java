/*
 * Shows the comments of one entity, identified by an id and type taken from the launch intent or
 * the saved state, and lets the user post, like, unlike, reply to, copy and delete comments. The
 * activity owns the views and the lifecycle. The inner CommentPresenter runs each server request
 * through Retrofit callbacks. The inner CommentAdapter renders each PostComment row and turns taps
 * and long presses back into presenter calls. The presenter is attached in onCreate and onResume
 * and detached in onPause, and every callback checks that attachment before touching the UI. After
 * a successful post, like, unlike or delete the presenter reloads the whole list rather than
 * patching one row.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.api.RequestManager.AdsService;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommentListResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PostComment;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.ui.widget.SeeMoreTextView;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the comment list and the message input bar. Most behaviour lives in the inner presenter
 * and adapter, which read and write this activity's fields, such as isLoading, isFollower and
 * privilege, directly.
 */
public class CommentActivity extends BaseActivity {

    /**
     * Id of the entity whose comments are shown. It is sent with both the list request and each
     * new comment, and it is saved across recreation under the same key the intent uses.
     */
    private String entityId;
    /**
     * Entity type, passed together with entityId to both getComments and postComment.
     */
    private String entityType;
    /**
     * Privilege bit mask from the latest list response. The long-press menu checks bit 8192 with
     * Person.hasPrivilege to decide whether Delete is offered.
     */
    private int privilege;
    /**
     * When true, bindViews gives the message box focus at start-up.
     */
    private boolean openKeyboard;
    private CustomRecyclerView recyclerView;
    private EmojiconEditText messageEditText;
    private CommentAdapter commentAdapter;
    private NpaLinearLayoutManager layoutManager;
    /**
     * Copied from the list response's follower flag. When true, the input bar is hidden and Reply
     * is left out of the long-press menu.
     */
    private boolean isFollower;
    /**
     * Blocks a second loadComments while one is in progress. It is set before the guard checks and
     * cleared on each early return and in the callbacks' cleanup branches.
     */
    private boolean isLoading;

    /**
     * Lazily built image option sets, one per avatar kind, reused across all rows by
     * getImageOptions.
     */
    private DisplayImageOptions personOptions, groupOptions, pictureOptions;
    private ImageLoader imageLoader;

    private CommentPresenter presenter;

    /**
     * Creates a presenter on first use. onCreate always replaces it with a new presenter attached
     * to this activity.
     */
    private CommentPresenter getPresenter() {
        if (presenter == null) {
            presenter = new CommentPresenter();
        }
        return presenter;
    }

    /**
     * Shows the Up arrow. Its press arrives as android.R.id.home in onOptionsItemSelected, which
     * finishes the activity.
     */
    private void initActionBar() {
        Logger.logMessage("CommentActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void bindViews() {
        Logger.logMessage("CommentActivity", "bindViews()");

        // The recycler view gets its layout manager here, before any adapter exists, because the
        // adapter only arrives with the first successful load. The same manager is later used to
        // scroll to the last row.
        layoutManager = new NpaLinearLayoutManager(this);
        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_media_detail);
        recyclerView.setLayoutManager(layoutManager);
        messageEditText = (EmojiconEditText) findViewById(R.id.messageTextEditText);
        // Wires the smiley button to an emoji panel over the root view. The controller is a local
        // that the touch listener below captures so it can close the panel.
        EmojIconActions smileyController = new EmojIconActions(this, findViewById(R.id.root_view_comment), messageEditText, (android.widget.ImageView) findViewById(R.id.ImageView_smiley));
        smileyController.ShowEmojIcon();

        findViewById(R.id.ImageView_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, isNetworkAvailable shows a dialog and returns false, so the typed
                // text stays in the box instead of being cleared.
                if (getPresenter().isNetworkAvailable()) {
                    String message = messageEditText.getText().toString().trim();
                    // The box is cleared before the empty check, so whitespace-only input is also
                    // wiped. For example, "   " trims to "", the box empties and the missing-text
                    // toast appears.
                    messageEditText.setText("");
                    if (!TextUtils.isEmpty(message)) {
                        // The message is already trimmed. postComment checks the network a second
                        // time before sending.
                        getPresenter().postComment(entityId, message.trim());
                    } else {
                        ToastUtils.showToast(getResources().getString(R.string.message_missing_text), CommentActivity.this, true);
                    }

                }
            }
        });

        // Focus only; the soft keyboard itself is left to the system.
        if (openKeyboard) {
            messageEditText.requestFocus();
        }

        // Touching the list closes the emoji panel and hides the keyboard. Returning false leaves
        // the event to the recycler view, so scrolling still works.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                smileyController.closeEmojIcon();
                UiUtils.hideKeyboardOnly(CommentActivity.this, messageEditText);
                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("CommentActivity", "onSaveInstanceState()");
        outState.putString("CommentActivity#STRING_EXTRA_ENTITY_ID", entityId);
        outState.putString("CommentActivity#ENTITY_TYPE", entityType);
        outState.putBoolean("CommentActivity#OPEN_KEY_BOARD", openKeyboard);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fetches the ImageLoader singleton once and keeps it for later binds.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Returns one of three cached option sets. isGroup wins over isIndividual, and when both flags
     * are false the plain picture set is used. The group and person sets draw a circular bitmap
     * with a light grey border of width 1 and show their icon while loading, for an empty URI and
     * on failure. The picture set shows a plain colour while loading. The adapter only asks for
     * the person set.
     */
    private DisplayImageOptions getImageOptions(boolean isGroup, boolean isIndividual) {
        final int BORDER_SIZE = 1, BORDER_COLOR = Color.LTGRAY;

        if (isGroup) {
            // Built on the first request and kept for the activity's lifetime; each later call
            // returns the same object.
            if (groupOptions == null) {

                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_action_group)
                        .showImageForEmptyUri(R.drawable.ic_action_group)
                        .showImageOnFail(R.drawable.ic_action_group)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .displayer(new CircleBitmapDisplayer(BORDER_COLOR, BORDER_SIZE));

                groupOptions = builder.build();
            }
            return groupOptions;
        } else if (isIndividual) {
            if (personOptions == null) {

                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.ic_action_person)
                        .showImageForEmptyUri(R.drawable.ic_action_person)
                        .showImageOnFail(R.drawable.ic_action_person)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .displayer(new CircleBitmapDisplayer(BORDER_COLOR, BORDER_SIZE));

                personOptions = builder.build();
            }
            return personOptions;
        } else {
            if (pictureOptions == null) {

                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.color.ghost_white)
                        .showImageForEmptyUri(R.drawable.ic_action_picture)
                        .showImageOnFail(R.drawable.ic_action_picture)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888);

                pictureOptions = builder.build();
            }
            return pictureOptions;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("CommentActivity", "onCreate()");
        setContentView(R.layout.activity_media_detail);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Without extras the three fields keep their defaults: a null id, a null type and
            // openKeyboard false.
            if (intent != null && intent.getExtras() != null) {
                entityId = intent.getStringExtra("CommentActivity#STRING_EXTRA_ENTITY_ID");
                entityType = intent.getStringExtra("CommentActivity#ENTITY_TYPE");
                openKeyboard = intent.getBooleanExtra("CommentActivity#OPEN_KEY_BOARD", false);
            }
        } else {
            entityId = savedInstanceState.getString("CommentActivity#STRING_EXTRA_ENTITY_ID");
            entityType = savedInstanceState.getString("CommentActivity#ENTITY_TYPE");
            openKeyboard = savedInstanceState.getBoolean("CommentActivity#OPEN_KEY_BOARD", false);
        }

        //presenter attached with activity
        presenter = new CommentPresenter();
        presenter.attachActivity(this);

        // Must follow reading the launch values, because bindViews uses openKeyboard.
        bindViews();
        initActionBar();

        // The banner is requested last, once the layout and the other views are ready.
        loadBannerAd((AdView) findViewById(R.id.ad_view));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("CommentActivity", "onCreateOptionsMenu()");
        // Empties the menu before handing it to the superclass.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("CommentActivity", "onOptionsItemSelected()");
        // The Up arrow closes this screen; the item is still passed on to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Logger.logLine("CommentActivity", "onPause()");
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        //detach here with presenter
        getPresenter().attachActivity(null);
        super.onPause();
    }

    /**
     * Becomes true once a list request passes the network check. onResume uses it so that only the
     * first load scrolls to the bottom.
     */
    private boolean hasLoaded;

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("CommentActivity", "onResume()");
        //reattach presenter here with activity


        getPresenter().attachActivity(this);
        getPresenter().loadComments(!hasLoaded);
    }

    /**
     * Runs the four server actions against this activity. The activity field acts as the
     * attachment switch: null means the screen is paused or gone, so each request refuses to start
     * and each callback skips its dialogs and reloads.
     */
    class CommentPresenter {

        private Activity activity;

        void attachActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false with no UI when detached. When the device is offline, it hides the
         * progress indicator, shows a dialog and returns false, so callers only need to return.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isConnected(activity)) {
                Logger.logMessage("CommentActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                showAlertDialog(createAlertDialogBuilder().setTitle(R.string.network_not_available_title).setMessage(R.string.network_not_available_msg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }));
                return false;
            }
            return true;
        }

        /**
         * Sends a delete for one comment id and does nothing when detached or when the id is null
         * or empty. A 200 status shows a toast and reloads without scrolling. A non-200 body shows
         * its error message if it has one. An unsuccessful HTTP response shows the parsed error
         * message, or else the comment-remove-failed text.
         */
        void deleteComment(final String commentId) {
            Logger.logLine("CommentActivity", "deleteComment()");
            if (activity != null && !TextUtils.isEmpty(commentId)) {
                if (!isNetworkAvailable()) {
                    return;
                }
                showProgressIndicator();
                AdsService adsService = RequestManager.getInstance().getTeamListService(activity);
                final Call<CommonResponse> call = adsService.deleteComment(commentId);
                // Recorded in networkCalls before enqueuing, so the request is listed while in
                // flight; onResponse removes it.
                networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        if (activity == null) {
                            hideProgressIndicator();
                            return;
                        }

                        hideProgressIndicator();
                        Logger.logMessage("CommentActivity", "deleteComment(): ERROR Case");
                        // Retrofit also routes cancelled calls to onFailure. Checking isCanceled
                        // keeps the dialog for real failures only.
                        if (!call.isCanceled()) {

                            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error_media_remove_failed).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }));
                        }

                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                        // The first check cleans up when detached and the second returns, so a
                        // detached activity gets no toast or reload.
                        if (activity == null) {
                            hideProgressIndicator();
                            networkCalls.remove(call);
                        }

                        if (activity == null) {
                            return;
                        }

                        networkCalls.remove(call);

                        Logger.logMessage("CommentActivity", "deleteComment(): Success Case");
                        if (response != null && response.isSuccessful()) {
                            CommonResponse commonResponse = response.body();
                            if (commonResponse != null) {

                                // The body carries its own status. A successful HTTP response
                                // whose status is anything other than 200 is treated as a
                                // server-side error.
                                if (commonResponse.status == 200) {
                                    Logger.logMessage("CommentActivity", "deleteComment(): Success Case : 200");
                                    ToastUtils.showToastRes(R.string.comment_deleted_successfully, CommentActivity.this, false);
                                    loadComments(false);

                                } else {
                                    Logger.logMessage("CommentActivity", "deleteComment(): Success Case: error case");
                                    if (commonResponse.error != null) {
                                        Logger.logMessage("CommentActivity", "code = " + commonResponse.error.code);
                                        Logger.logMessage("CommentActivity", "msg = " + commonResponse.error.msg);
                                        showMessageText(commonResponse.error.msg);
                                    }
                                }
                            }
                        } else if (response != null) {
                            Logger.logMessage("CommentActivity", "deleteComment(): Un-success Case: " + response.message());
                            // For an unsuccessful HTTP response, the error body is parsed as a
                            // CommonResponse to reach the server's message.
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage("CommentActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("CommentActivity", "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_comment_remove_failed);
                            }
                        } else {
                            Logger.logMessage("CommentActivity", "deleteComment(): Un-success Case");
                            showMessageRes(R.string.network_error_comment_remove_failed);
                        }
                        // Reached on every attached path of onResponse, so the indicator shown at
                        // the start is hidden whatever the outcome.
                        hideProgressIndicator();

                    }
                });
            }
        }

        /**
         * Sends like when liked is true and unlike otherwise. The adapter passes the opposite of
         * the row's current state, so a tap toggles it. Success reloads without scrolling, so the
         * icon and count shown come from the server.
         */
        void likeComment(final String commentId, final boolean liked) {
            Logger.logLine("CommentActivity", "likeTeamEntity()");
            if (activity != null && !TextUtils.isEmpty(commentId)) {
                if (!isNetworkAvailable()) {
                    return;
                }
                showProgressIndicator();
                final AdsService adsService = RequestManager.getInstance().getTeamListService(activity);
                Call<CommonResponse> call;
                if (liked) {
                    call = adsService.like("comment", commentId);
                } else {
                    call = adsService.unlike("comment", commentId);
                }
                networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        if (activity == null) {
                            hideProgressIndicator();
                            return;
                        }

                        hideProgressIndicator();
                        Logger.logMessage("CommentActivity", "likeTeamEntity(): ERROR Case");
                        if (!call.isCanceled()) {

                            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }));
                        }

                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                        // Unlike deleteComment, a single check here both cleans up and returns
                        // when detached.
                        if (activity == null) {
                            hideProgressIndicator();
                            networkCalls.remove(call);
                            return;
                        }

                        networkCalls.remove(call);

                        Logger.logMessage("CommentActivity", "likeTeamEntity(): Success Case");
                        if (response != null && response.isSuccessful()) {
                            CommonResponse commonResponse = response.body();
                            if (commonResponse != null) {

                                if (commonResponse.status == 200) {
                                    Logger.logMessage("CommentActivity", "likeTeamEntity(): Success Case : 200");
                                    loadComments(false);
                                } else {
                                    Logger.logMessage("CommentActivity", "likeTeamEntity(): Success Case: error case");
                                    if (commonResponse.error != null) {
                                        Logger.logMessage("CommentActivity", "code = " + commonResponse.error.code);
                                        Logger.logMessage("CommentActivity", "msg = " + commonResponse.error.msg);
                                        showMessageText(commonResponse.error.msg);
                                    }
                                }
                            }
                        } else if (response != null) {
                            Logger.logMessage("CommentActivity", "likeTeamEntity(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage("CommentActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("CommentActivity", "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("CommentActivity", "likeTeamEntity(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        hideProgressIndicator();
                    }
                });
            }
        }

        /**
         * Fetches the whole comment list, then either creates the adapter or replaces the existing
         * adapter's list. isLoading is claimed before the other checks and released on each early
         * return, so any call made while a request is running returns at once. For example, a post
         * that succeeds during a resume load does not start a second fetch.
         */
        void loadComments(final boolean scrollToBottom) {
            Logger.logLine("CommentActivity", "loadComments()");
            if (isLoading) {
                return;
            }
            isLoading = true;
            if (activity == null) {
                isLoading = false;
                return;
            }
            if (!isNetworkAvailable()) {
                isLoading = false;
                return;
            }
            // Set only after the network check passes, so an offline attempt does not count as the
            // first load.
            hasLoaded = true;
            showProgressIndicator();
            final RequestManager requestManager = RequestManager.getInstance();
            final Call<CommentListResponse> call = requestManager.getSocialApiService(activity).getComments(entityType, entityId);
            networkCalls.add(call);
            call.enqueue(new Callback<CommentListResponse>() {
                @Override
                public void onFailure(Call<CommentListResponse> call, Throwable t) {
                    // Both branches require the activity not to be finishing. The first handles a
                    // detached presenter and the second an attached one.
                    if (activity == null && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        removeNetworkCall(call);
                        return;
                    }
                    if (activity != null && !isFinishing()) {
                        removeNetworkCall(call);
                        isLoading = false;
                        hideProgressIndicator();
                        Logger.logMessage("CommentActivity", "loadComments(): ERROR Case");
                        // A cancelled call also arrives here; the dialog is shown only for calls
                        // that were not cancelled.
                        if (!call.isCanceled()) {

                            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }));
                        }
                    }
                }

                @Override
                public void onResponse(Call<CommentListResponse> call, Response<CommentListResponse> response) {
                    if (activity == null && !isFinishing()) {
                        isLoading = false;
                        hideProgressIndicator();
                        removeNetworkCall(call);
                        return;
                    }
                    if (activity != null && !isFinishing()) {
                        removeNetworkCall(call);
                        isLoading = false;
                        Logger.logMessage("CommentActivity", "loadComments()(): Success Case");

                        if (response != null && response.isSuccessful()) {
                            CommentListResponse commentListResponse = response.body();
                            if (commentListResponse != null) {
                                if (commentListResponse.status == 200) {
                                    Logger.logMessage("CommentActivity", "Comments loaded");

                                    //assigning response object in memory variables
                                    isFollower = commentListResponse.follower;
                                    privilege = commentListResponse.privilege;
                                    // The input bar is visible only to non-followers; for
                                    // followers it is hidden.
                                    findViewById(R.id.RelativeLayout_bottom_container).setVisibility(commentListResponse.follower ? View.GONE : View.VISIBLE);


                                    // Starts from an empty list, so a null or empty comments field
                                    // still gives the adapter a list and clears any old rows.
                                    ArrayList<PostComment> comments = new ArrayList<>();
                                    if (commentListResponse.comments != null && !commentListResponse.comments.isEmpty()) {
                                        comments = commentListResponse.comments;
                                    }
                                    // On later loads the existing adapter gets the new list and a
                                    // full refresh. The first load creates the adapter and
                                    // attaches it to the recycler view.
                                    if (commentAdapter != null) {
                                        commentAdapter.setComments(comments);
                                        commentAdapter.notifyDataSetChanged();
                                    } else {
                                        commentAdapter = new CommentAdapter(CommentActivity.this, comments);
                                        recyclerView.setAdapter(commentAdapter);
                                    }

                                    if (scrollToBottom) {
                                        // Targets the last row: 5 comments give position 4, and an
                                        // empty list targets position 0.
                                        layoutManager.scrollToPosition(commentAdapter.getItemCount() > 0 ? commentAdapter.getItemCount() - 1 : 0);
                                    }

                                } else {
                                    Logger.logMessage("CommentActivity", "loadComments(): Success Case: error case");
                                    if (commentListResponse.error != null) {
                                        Logger.logMessage("CommentActivity", "code = " + commentListResponse.error.code);
                                        Logger.logMessage("CommentActivity", "msg = " + commentListResponse.error.msg);
                                        showMessageText(commentListResponse.error.msg);
                                    }
                                }
                            }
                        } else if (response != null) {
                            Logger.logMessage("CommentActivity", "loadComments(): Un-success Case: " + response.message());
                            // The error body is read as a CommonResponse, since a failed request
                            // has no comment list.
                            CommonResponse commentResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commentResponse != null && commentResponse.error != null) {
                                Logger.logMessage("CommentActivity", "code = " + commentResponse.error.code);
                                Logger.logMessage("CommentActivity", "msg = " + commentResponse.error.msg);
                                showMessageText(commentResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("CommentActivity", "loadComments(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        // Hides the indicator on every attached path, including status errors that
                        // show no message.
                        hideProgressIndicator();
                    }

                }
            });
        }

        /**
         * Sends a new comment for the given entity id, using the activity's entityType, and is
         * skipped when detached or when the id is null or empty. Success reloads with scrolling to
         * the last row and then hides the keyboard. Errors follow the same message rules as the
         * other requests.
         */
        void postComment(String entityId, String message) {

            Logger.logLine("CommentActivity", "postComments()");
            if (activity != null && !TextUtils.isEmpty(entityId)) {
                if (!isNetworkAvailable()) {
                    return;
                }
                showProgressIndicator();
                final RequestManager requestManager = RequestManager.getInstance();
                final AdsService adsService = requestManager.getTeamListService(activity);

                // Wraps the text in the request model from the model.post package, which is a
                // different class from the PostComment row model the adapter displays.
                final Call<CommonResponse> call = adsService.postComment(entityType, entityId, new com.brirorix.instateam.model.post.PostComment(message));
                networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> call, Throwable t) {
                        if (activity == null) {
                            hideProgressIndicator();
                            return;
                        }

                        hideProgressIndicator();
                        Logger.logMessage("CommentActivity", "postComments(): ERROR Case");
                        if (!call.isCanceled()) {

                            showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.network_error).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }));
                        }

                    }

                    @Override
                    public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                        if (activity == null) {
                            hideProgressIndicator();
                            networkCalls.remove(call);
                            return;
                        }

                        networkCalls.remove(call);

                        Logger.logMessage("CommentActivity", "postComments(): Success Case");
                        if (response != null && response.isSuccessful()) {
                            CommonResponse commonResponse = response.body();
                            if (commonResponse != null) {
                                Resources resources = getResources();

                                if (commonResponse.status == 200) {
                                    Logger.logMessage("CommentActivity", "postComments(): Success Case : 200");
                                    // A reload with scrolling, so the list moves to its last row
                                    // after the new comment is saved.
                                    loadComments(true);

                                    UiUtils.hideKeyboard(CommentActivity.this, recyclerView);

                                } else {
                                    Logger.logMessage("CommentActivity", "postComments(): Success Case: error case");
                                    if (commonResponse.error != null) {
                                        Logger.logMessage("CommentActivity", "code = " + commonResponse.error.code);
                                        Logger.logMessage("CommentActivity", "msg = " + commonResponse.error.msg);
                                        showMessageText(commonResponse.error.msg);
                                    }
                                }
                            }
                        } else if (response != null) {
                            Logger.logMessage("CommentActivity", "postComments(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (commonResponse != null && commonResponse.error != null) {
                                Logger.logMessage("CommentActivity", "code = " + commonResponse.error.code);
                                Logger.logMessage("CommentActivity", "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("CommentActivity", "postComments(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        hideProgressIndicator();
                    }
                });
            }
        }
    }

    /**
     * Renders PostComment rows. It keeps a reference to whatever list loadComments hands it. On a
     * long press it reads the activity's isFollower and privilege at that moment, so the menu
     * reflects the latest load.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

        private ArrayList<PostComment> comments;
        private LayoutInflater inflater;

        CommentAdapter(Context context, ArrayList<PostComment> comments) {
            inflater = LayoutInflater.from(context);
            this.comments = comments;
        }

        /**
         * Looks up each row's child views once, so binding does not search the layout again.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder {

            private View rootView;
            private ImageView thumbnailImage, likeIcon;
            private TextView repliedByText, likesText, initialsText;
            private SeeMoreTextView commentText;
            private TextView postedDateText;

            CommentViewHolder(View view) {
                super(view);
                this.rootView = view;
                thumbnailImage = (ImageView) view.findViewById(R.id.ImageView_member_thumnail);
                likeIcon = (ImageView) view.findViewById(R.id.ImageView_like);
                repliedByText = (TextView) view.findViewById(R.id.TextView_replied_by);
                commentText = (SeeMoreTextView) view.findViewById(R.id.TextView_comment);
                postedDateText = (TextView) view.findViewById(R.id.TextView_posted_date);
                likesText = (TextView) view.findViewById(R.id.TextView_total_likes);
                initialsText = (TextView) view.findViewById(R.id.TextView_member_name_initials);
            }
        }

        @Override
        public void onBindViewHolder(final CommentViewHolder holder, int position) {

            final PostComment postComment = comments.get(position);

            if (postComment != null) {
                final Resources resources = getResources();

                if (postComment.noImage) {
                    // Cancels any pending thumbnail load on this recycled view, so a late image
                    // cannot replace the initials badge.
                    getImageLoader().cancelDisplayTask(holder.thumbnailImage);
                    holder.initialsText.setVisibility(View.VISIBLE);
                    holder.initialsText.setText(com.brirorix.instateam.model.Person.getInitialNameLetters(postComment.senderName));
                    // A 36dp square drawable whose colour is chosen from the sender's name, with a
                    // light grey border, is set as the thumbnail while the initials appear in the
                    // text view.
                    final int badgeWidth = UiUtils.dpToPixels(36.0F);
                    InitialsDrawable initialsDrawable = new InitialsDrawable(badgeWidth, badgeWidth, AvatarColors.getColorForNames(postComment.senderName, null), Color.LTGRAY, 1.0F);
                    holder.thumbnailImage.setImageDrawable(initialsDrawable);
                    holder.thumbnailImage.setOnClickListener(null);
                } else {
                    holder.initialsText.setVisibility(View.GONE);
                    // Loads the sender thumbnail with the circular person options.
                    // ImageFailListener receives the same view wrapper.
                    ImageViewAware imageViewAware = new ImageViewAware(holder.thumbnailImage, false);
                    getImageLoader().displayImage(postComment.thumbnail, imageViewAware, getImageOptions(false, true), new ImageFailListener(CommentActivity.this, imageViewAware));
                }


                // The sender's name, followed by the you label in parentheses when the comment is
                // the user's own. A null or empty name leaves only the suffix, or an empty label.
                holder.repliedByText.setText((TextUtils.isEmpty(postComment.senderName) ? "" : postComment.senderName) + (postComment.isMemberIsYou() ? " (" + resources.getString(R.string.you) + ")" : ""));

                holder.postedDateText.setText(postComment.getPrettyTime());
                // Picks the filled or grey icon from the bound liked flag; the icon changes only
                // after the reload that follows a toggle.
                if (postComment.liked) {
                    holder.likeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_like_enable));
                } else {
                    holder.likeIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_like_grey));
                }
                // Passes the opposite of the bound state, which likeComment turns into a like or
                // unlike call.
                holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPresenter().likeComment(postComment.id, !postComment.liked);
                    }
                });
                // Expansion in place is turned off. The full text is shown in a dialog from
                // onCollapse, while onExpand does nothing.
                holder.commentText.setExpandDisable(true);
                holder.commentText.setContent(postComment.comment);
                // Runs after setContent, so the links apply to the text just set.
                Linkify.addLinks(holder.commentText, Linkify.ALL);
                holder.commentText.setOnToggleListener(new SeeMoreTextView.OnToggleListener() {
                    @Override
                    public void onExpand() {

                    }

                    @Override
                    public void onCollapse() {
                        Logger.logMessage("CommentActivity", "onExpandRequested()");

                        // Reuses the edit-box dialog layout with its input hidden. The sender
                        // label is the title, and the whole comment goes into a scrollable,
                        // linkified text view.
                        View view = LayoutInflater.from(CommentActivity.this).inflate(R.layout.dialog_edit_box, null);
                        view.findViewById(R.id.EditText_box).setVisibility(View.GONE);
                        UiUtils.setDialogTitle(holder.repliedByText.getText().toString(), view.findViewById(R.id.RelativeLayout_title_container_ref));
                        TextView textView = (TextView) view.findViewById(R.id.TextView_message);
                        textView.setText(postComment.comment);
                        textView.setVisibility(View.VISIBLE);
                        textView.setMovementMethod(new ScrollingMovementMethod());
                        Linkify.addLinks(textView, Linkify.ALL);
                        showAlertDialog(createAlertDialogBuilder().setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                UiUtils.hideKeyboard(CommentActivity.this, view);
                            }
                        }));
                    }
                });
                // Forwards a long press on the comment text to the row, so the action menu opens
                // from either place. Returning false leaves the text view's own long-press
                // handling in place.
                holder.commentText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        holder.rootView.performLongClick();
                        return false;
                    }
                });

                // A zero or negative count hides the label. Exactly 1 uses the singular string;
                // for example, a count of 3 shows the compact count followed by the plural string.
                if (postComment.likesCount <= 0) {
                    holder.likesText.setVisibility(View.GONE);
                } else {
                    holder.likesText.setVisibility(View.VISIBLE);
                    holder.likesText.setText(UiUtils.formatCompactCount(postComment.likesCount) + " " + resources.getString(postComment.likesCount == 1 ? R.string.like : R.string.likes));
                    holder.likesText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Opens the likers list for this comment, passing IS_LIKED true, the
                            // entity type "comment" and the comment id.
                            Intent intent = new Intent(CommentActivity.this, LikedAbusedMemberActivity.class);
                            intent.putExtra("LikedAbusedMemberActivity#IS_LIKED", true);
                            intent.putExtra("LikedAbusedMemberActivity#ENTITY_TYPE", "comment");
                            intent.putExtra("LikedAbusedMemberActivity#STRING_EXTRA_ID", postComment.id);
                            startActivity(intent);
                        }
                    });
                }

                holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // Builds the menu each time from the current state. Reply appears for
                        // non-followers on others' comments, Copy is always added, and Delete
                        // appears with privilege bit 8192 or on the user's own comment. For
                        // example, a follower long-pressing their own comment sees Copy and
                        // Delete.
                        final ArrayList<String> values = new ArrayList<>();
                        if (!isFollower && !postComment.isMemberIsYou()) {
                            values.add(resources.getString(R.string.label_reply));
                        }
                        values.add(resources.getString(R.string.copy_message));
                        if (Person.hasPrivilege(privilege, 8192) || postComment.isMemberIsYou()) {
                            // This is the case if session person has fine grain privilege of delete a particular message / if session person is owner of the comment
                            values.add(resources.getString(R.string.delete));
                        }

                        if (values.isEmpty()) {
                            return true;
                        }

                        // The array keeps the same order as values, so the which index from the
                        // dialog maps back to a label.
                        final String[] options = values.toArray(new String[values.size()]);

                        showAlertDialog(createAlertDialogBuilder().setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Actions are matched by their label text, not by position, so the
                                // order in which options were added does not matter.
                                String actionName = options[which];
                                // Delete asks for confirmation first; only the positive button
                                // calls deleteComment.
                                if (resources.getString(R.string.delete).equals(actionName)) {
                                    // This is the case if session person has fine grain privilege of delete a particular message / if session person is owner of the comment
                                    showAlertDialog(createAlertDialogBuilder().setTitle(R.string.app_name).setMessage(R.string.want_to_delete_comment).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getPresenter().deleteComment(postComment.id);
                                        }
                                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }));
                                } else if (resources.getString(R.string.label_reply).equals(actionName)) {
                                    // Reply prefills "@Name: " and gives the box focus.
                                    // setSelection is posted so it runs after the current event is
                                    // handled; for "@Ann: " the cursor lands at index 6, the end
                                    // of the text.
                                    messageEditText.setText("@" + postComment.senderName + ": ");
                                    messageEditText.requestFocus();
                                    messageEditText.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            messageEditText.setSelection(messageEditText.getText().toString().length());
                                        }
                                    });
                                } else if (resources.getString(R.string.copy_message).equals(actionName)) {

                                    // Below Honeycomb only the older text clipboard is available.
                                    // Later versions store a ClipData labelled with the
                                    // copied_text string. A null or empty comment copies an empty
                                    // string.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        clipboard.setText(TextUtils.isEmpty(postComment.comment) ? "" : postComment.comment);
                                    } else {
                                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        android.content.ClipData clip = android.content.ClipData.newPlainText(resources.getString(R.string.copied_text), TextUtils.isEmpty(postComment.comment) ? "" : postComment.comment);
                                        clipboard.setPrimaryClip(clip);
                                    }
                                    ToastUtils.showToastRes(R.string.msg_copied, CommentActivity.this, false);
                                }
                            }
                        }));
                        // Consumes the long press once the menu is shown.
                        return true;
                    }
                });
            }
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the row without attaching it, because the recycler view adds it itself.
            View rootView = inflater.inflate(R.layout.row_for_user_comment, parent, false);
            return new CommentViewHolder(rootView);
        }

        /**
         * Only swaps the reference. The caller must then call notifyDataSetChanged, as
         * loadComments does.
         */
        void setComments(ArrayList<PostComment> comments) {
            this.comments = comments;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return comments == null ? 0 : comments.size();
        }
    }
}
