/*
 * Shows one social post and each of its media items as rows of a RecyclerView, and sends the load,
 * like, report and delete requests for them. onResume attaches the activity to a single
 * PostActions instance and calls loadPostDetail. That call fetches the post by postId, builds one
 * PostRow for the post followed by one PostRow per resource, and hands the list to PostAdapter.
 * PostAdapter binds each row through PostViewHolder, and its click and long-click handlers either
 * call back into PostActions or start other screens. The actions share the isLoading flag, the
 * networkCalls list and the progress indicator inherited from BaseActivity, and onPause detaches
 * the activity so that callbacks arriving afterwards only clear the indicator.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PostDetailResponse;
import com.brirorix.instateam.model.PostResource;
import com.brirorix.instateam.model.SocialMediaType;
import com.brirorix.instateam.model.SocialPost;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.ui.widget.SeeMoreTextView;
import com.brirorix.instateam.ui.widget.SquaredImageView;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lifecycle methods decide when PostActions may send requests, and the inner adapter decides what
 * each row offers. The activity holds the screen state that the actions and the adapter share: the
 * post id, the pending scroll target, the loading flag and the adapter.
 */
public class PostDetailActivity extends BaseActivity {
    private NpaLinearLayoutManager layoutManager;
    private CustomRecyclerView recyclerView;
    private PostAdapter adapter;
    /**
     * Id of the post to load. It comes from the launch intent on a fresh start or from the saved
     * bundle after recreation, and it is the only value onSaveInstanceState stores.
     */
    private String postId;
    /**
     * Media id whose row should be scrolled into view after the first successful load. It is read
     * only from the launch intent and cleared after any 200 response, so a null value means no
     * scroll is pending.
     */
    private String scrollToMediaId;
    /**
     * Keeps loadPostDetail from starting overlapping requests. It is set before the request,
     * cleared on every early return and in every load callback, and also cleared by checkNetwork
     * when no connection is found.
     */
    private boolean isLoading = false;
    /**
     * Created on first use by getActions. Its activity reference, which is null while the screen
     * is paused, is what every callback checks before touching the UI.
     */
    private PostActions actions;



    /**
     * Connects the recycler to its layout manager. It must run after setContentView because the
     * recycler is looked up in the inflated layout. The adapter is not created here but on the
     * first successful load.
     */
    private void bindViews() {
        Logger.logLine("PostDetailActivity", "bindViews()");

        layoutManager = new NpaLinearLayoutManager(this);

        recyclerView = (CustomRecyclerView) findViewById(R.id.CustomRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Returns the one PostActions instance and creates it on first use. onPause, onResume and all
     * click handlers therefore set or read the same activity reference.
     */
    private PostActions getActions() {
        if (actions == null)
            actions = new PostActions();
        return actions;
    }

    /**
     * Enables the up arrow in the action bar. A press arrives in onOptionsItemSelected as
     * android.R.id.home and is handled there like the back key.
     */
    private void initActionBar() {
        Logger.logMessage("PostDetailActivity", "initActionbarItems()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Starts CommentActivity for a post or a media item, using the entityType string the callers
     * pass (post or media). The keyboard extra is added only when showKeyboard is true: the
     * comment button passes true, while the count label and the comment preview pass false.
     */
    private void openCommentScreen(String entityType, String entityId, boolean showKeyboard) {
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("CommentActivity#ENTITY_TYPE", entityType);
        intent.putExtra("CommentActivity#STRING_EXTRA_ENTITY_ID", entityId);
        if (showKeyboard)
            intent.putExtra("CommentActivity#OPEN_KEY_BOARD", true);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logLine("PostDetailActivity", "onCreate()");

        setContentView(R.layout.activity_post_detail);

        // On a fresh launch both extras come from the intent, and both fields stay null when the
        // intent has no extras. On recreation only postId is restored, so scrollToMediaId stays
        // null and the reloaded list does not scroll.
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            if ((intent != null) && (intent.getExtras() != null)) {
                postId = intent.getStringExtra("PostDetailActivity#POST_ID");
                scrollToMediaId = intent.getStringExtra("PostDetailActivity#SCROLL_TO_MEDIA_ID");
            }
        } else {
            postId = savedInstanceState.getString("PostDetailActivity#POST_ID");
        }

        // No data is requested here. The first request comes from onResume, after the activity has
        // been attached to PostActions, because loadPostDetail does nothing while detached.
        bindViews();

        initActionBar();

        // initInterstitialAds and loadBannerAd are inherited from BaseActivity. The banner goes
        // into the ad_view of this layout, and the interstitial is what the back key and the up
        // arrow try to show before the screen finishes.
        initInterstitialAds();

        loadBannerAd((AdView) findViewById(R.id.ad_view));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage("PostDetailActivity", "onCreateOptionsMenu()");
        // Reset the menu
        menu.clear();

        // The menu was cleared just above, so each rebuild holds exactly one copy of the refresh
        // item and none left over from earlier builds.
        getMenuInflater().inflate(R.menu.refresh_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logLine("PostDetailActivity", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Logger.logLine("PostDetailActivity", "onKeyDown()");

        // The first press of the search key is consumed and does nothing. Repeats with a non-zero
        // repeat count fall through to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Back first tries the interstitial. When showAdmobInterstitialAdsIfLoaded returns true, the screen is
            // not finished here, and the key is consumed either way.
            if (showAdmobInterstitialAdsIfLoaded())
                return true;
            // Reached only when no interstitial was shown. The activity finishes directly and the
            // key is consumed, so the superclass back handling never runs for a first press.
            finish();
            return true;
        }
        // Every other key, and repeated presses of search or back, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("PostDetailActivity", "onOptionsItemSelected()");

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Follows the same rule as the back key: finish only when
                // showAdmobInterstitialAdsIfLoaded reports that no interstitial was shown.
                if (!showAdmobInterstitialAdsIfLoaded())
                    finish();
                break;

            case R.id.menu_refresh:
                // Manual refresh. It is ignored while a load is running, because loadPostDetail
                // returns at once when isLoading is set.
                getActions().loadPostDetail();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Logger.logLine("PostDetailActivity", "onPause()");
        // After this, every pending callback takes its activity-null branch, which hides the
        // progress indicator and, for loads, clears isLoading and drops the call. Results that
        // arrive while the screen is paused are therefore never shown, and onResume loads the post
        // again.
        getActions().setActivity(null);
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("PostDetailActivity", "onResume()");
        // The activity must be reattached before loading, because loadPostDetail returns without
        // a request while activity is null.
        getActions().setActivity(this);
        // Runs on every resume, so returning from the comment, edit or member screens always shows
        // fresh counts and captions.
        getActions().loadPostDetail();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.logMessage("PostDetailActivity", "onSaveInstanceState ");

        // Only postId is written. scrollToMediaId is not saved, which is why a recreated screen
        // never scrolls to a media row.
        savedInstanceState.putString("PostDetailActivity#POST_ID", postId);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sends the network actions of the screen. Each action returns without a request when detached
     * or given an empty id, checks the network, shows the progress indicator, adds its call to
     * networkCalls and enqueues it. Callbacks read PostActions.this.activity when they arrive, not
     * the activity that was set when the request started.
     */
    private class PostActions {

        /**
         * Null while the screen is paused and set to the activity on resume. Every action and
         * callback uses it as the attached-or-detached test.
         */
        private Activity activity;

        void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false without any dialog when detached. When no network is available it hides
         * the indicator, clears isLoading and shows an alert, so callers only need to return.
         * loadPostDetail still clears isLoading itself on this path.
         */
        private boolean checkNetwork() {
            if (activity == null) {
                return false;
            }

            // Check for active network connection
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("PostDetailActivity", "isNetworkAvailable(): No N/w Available");

                hideProgressIndicator();

                isLoading = false;

                showAlertDialog(createAlertDialogBuilder()
                        .setTitle(R.string.network_not_available_title)
                        .setMessage(R.string.network_not_available_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                );

                return false;
            }

            return true;
        }

        /**
         * Deletes one media item by sending its id as the ids parameter of the multiple-delete
         * endpoint. A 200 status shows a toast and reloads the post, which rebuilds the list
         * without the deleted row. Every other outcome shows a message and leaves the list as it
         * was.
         */
        void deleteMedia(final String mediaId) {
            Logger.logLine("PostDetailActivity", "deleteMedia()");

            if ((activity == null) || (TextUtils.isEmpty(mediaId)))
                return;

            if (!checkNetwork())
                return;

            showProgressIndicator();
            // Creates client to call API
            final RequestManager.TeamPostApi teamPostApi = RequestManager.getInstance()
                    .getSocialApiService(activity);

            final Call<CommonResponse> call;
            final HashMap<String, String> paramsMap = new HashMap<>();
            // One id under the ids key. The endpoint takes a parameter map, and this screen only
            // ever deletes the single media item whose menu was used.
            paramsMap.put("ids", mediaId);
            call = teamPostApi.deleteMediaMultiple(paramsMap);
            // The call is recorded in networkCalls before it is enqueued. The response callbacks
            // remove it again in both the attached and the detached branch.
            networkCalls.add(call);

            // Calls service and request data in background thread
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Detached but not finishing: the failure is dropped and only the indicator is
                    // hidden. When the activity is finishing, neither branch runs.
                    if ((PostActions.this.activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                    }
                    // Attached path. The indicator is hidden before the alert is built, so the
                    // dialog never appears over a spinning indicator.
                    if ((PostActions.this.activity != null) && !isFinishing()) {
                        hideProgressIndicator();
                        Logger.logMessage("PostDetailActivity", "deleteMedia(): ERROR Case");
                        // The failure dialog is skipped when call.isCanceled() is true.
                        if (!call.isCanceled()) {
                            showAlertDialog(createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.network_error_media_remove_failed)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            );
                        }
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // A response that arrives while paused is ignored apart from hiding the
                    // indicator and removing the call. The next onResume reload shows the result
                    // of the delete anyway.
                    if ((PostActions.this.activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }
                    if ((PostActions.this.activity != null) && !isFinishing()) {
                        networkCalls.remove(call);
                        Logger.logMessage("PostDetailActivity", "deleteMedia(): Success Case");
                        CommonResponse resultServerResponseObj;
                        // There are three outcomes. A body with status 200 is success. Another
                        // status shows error.msg when error is present and nothing otherwise. A
                        // response outside the response.isSuccessful() branch has its error body parsed by
                        // ResponseParser, and the generic removal message is used when that yields
                        // no error.
                        if ((response != null) && response.isSuccessful()) {
                            resultServerResponseObj = response.body();
                            if (resultServerResponseObj != null) {
                                getResources();
                                // An HTTP success can still carry a non-200 status in the body.
                                // Only 200 counts as a completed delete and triggers the reload
                                // that drops the row.
                                if (resultServerResponseObj.status == 200) {
                                    Logger.logMessage("PostDetailActivity", "deleteMedia(): Success Case : 200");

                                    ToastUtils.showToast(R.string.media_deleted_successfully, PostDetailActivity.this, false);

                                    // Refresh page and remove the image
                                    getActions().loadPostDetail();
                                } else {
                                    Logger.logMessage("PostDetailActivity", "deleteMedia(): Success Case: error case");
                                    if (resultServerResponseObj.error != null) {
                                        Logger.logMessage("PostDetailActivity", "code = " + resultServerResponseObj.error.code);
                                        Logger.logMessage("PostDetailActivity", "msg = " + resultServerResponseObj.error.msg);

                                        // Show message from server response
                                        showMessageText(resultServerResponseObj.error.msg);
                                    }
                                }
                            }
                        } else if (response != null) {
                            Logger.logMessage("PostDetailActivity", "deleteMedia(): Un-success Case: " + response.message());
                            // The error body is parsed into a CommonResponse so that the server's
                            // own message can be shown even for an HTTP error. Only when parsing
                            // yields nothing, or no error field, does the generic removal message
                            // appear.
                            resultServerResponseObj = ResponseParser.parseCommonResponse(response.errorBody());
                            if ((resultServerResponseObj != null) && (resultServerResponseObj.error != null)) {
                                Logger.logMessage("PostDetailActivity", "code = " + resultServerResponseObj.error.code);
                                Logger.logMessage("PostDetailActivity", "msg = " + resultServerResponseObj.error.msg);

                                // Show message from server response
                                showMessageText(resultServerResponseObj.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_media_remove_failed);
                            }
                        } else {
                            Logger.logMessage("PostDetailActivity", "deleteMedia(): Un-success Case");
                            showMessageRes(R.string.network_error_media_remove_failed);
                        }
                        // Hidden once at the end of the attached path, after whichever message or
                        // toast the branches above chose.
                        hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Deletes the whole post. A 200 status shows a toast and finishes the activity, since
         * nothing is left to show. A non-200 body that carries an error shows the server text in
         * an alert dialog, while an HTTP error goes through showMessageText or the generic
         * post-removal message.
         */
        void deletePost(final String postId) {
            Logger.logLine("PostDetailActivity", "deletePost()");

            if ((activity == null) || (TextUtils.isEmpty(postId)))
                return;

            if (!checkNetwork())
                return;

            showProgressIndicator();
            // Creates client to call API
            final RequestManager.TeamPostApi teamPostApi = RequestManager.getInstance()
                    .getSocialApiService(activity);

            // Unlike deleteMedia, the post id is passed directly as the argument instead of
            // through a parameter map.
            final Call<CommonResponse> call = teamPostApi.deletePost(postId);
            networkCalls.add(call);

            // Calls service and request data in background thread
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Detached arrival while not finishing: only the indicator is hidden, and no
                    // dialog is shown over a paused screen.
                    if ((PostActions.this.activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                    }
                    if ((PostActions.this.activity != null) && !isFinishing()) {
                        hideProgressIndicator();
                        Logger.logMessage("PostDetailActivity", "deletePost(): ERROR Case");
                        // A cancelled call fails silently. Any other failure shows the
                        // post-removal error in an alert.
                        if (!call.isCanceled()) {
                            showAlertDialog(createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.network_error_post_remove_failed)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            );
                        }
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // Detached arrival: the call is removed and the indicator hidden, but the
                    // screen is not finished even if the delete succeeded.
                    if ((PostActions.this.activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }
                    if ((PostActions.this.activity != null) && !isFinishing()) {
                        networkCalls.remove(call);
                        Logger.logMessage("PostDetailActivity", "deletePost(): Success Case");
                        CommonResponse resultServerResponseObj;
                        if ((response != null) && response.isSuccessful()) {
                            resultServerResponseObj = response.body();
                            if (resultServerResponseObj != null) {
                                // Only a body status of 200 means the post is gone. Other statuses
                                // show the server message, when there is one, and keep the screen
                                // open.
                                if (resultServerResponseObj.status == 200) {
                                    Logger.logMessage("PostDetailActivity", "deletePost(): Success Case : 200");

                                    ToastUtils.showToast(R.string.post_deleted_successfully, PostDetailActivity.this, false);

                                    // The screen closes right after the toast.
                                    // hideProgressIndicator below still runs in this same callback
                                    // before the activity goes away.
                                    finish();
                                } else {
                                    Logger.logMessage("PostDetailActivity", "deletePost(): Success Case: error case");
                                    if (resultServerResponseObj.error != null) {
                                        Logger.logMessage("PostDetailActivity", "code = " + resultServerResponseObj.error.code);
                                        Logger.logMessage("PostDetailActivity", "msg = " + resultServerResponseObj.error.msg);

                                        // Show message from server response
                                        showAlertDialog(createAlertDialogBuilder()
                                                .setTitle(R.string.app_name)
                                                .setMessage(resultServerResponseObj.error.msg)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                        );
                                    }
                                }
                            }
                        } else if (response != null) {
                            Logger.logMessage("PostDetailActivity", "deletePost(): Un-success Case: " + response.message());
                            resultServerResponseObj = ResponseParser.parseCommonResponse(response.errorBody());
                            if ((resultServerResponseObj != null) && (resultServerResponseObj.error != null)) {
                                Logger.logMessage("PostDetailActivity", "code = " + resultServerResponseObj.error.code);
                                Logger.logMessage("PostDetailActivity", "msg = " + resultServerResponseObj.error.msg);

                                // Show message from server response
                                showMessageText(resultServerResponseObj.error.msg);
                            } else {
                                showMessageRes(R.string.network_error_post_remove_failed);
                            }
                        } else {
                            Logger.logMessage("PostDetailActivity", "deletePost(): Un-success Case");
                            showMessageRes(R.string.network_error_post_remove_failed);
                        }
                        hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Sends like or unlike for a post or a media item, chosen by the like argument. Callers
         * pass the inverse of the row's current liked flag, so a row with liked true sends unlike
         * and a row with liked false sends like.
         */
        void toggleLike(final String entityType, final String entityId, final boolean like) {
            Logger.logLine("PostDetailActivity", "likeTeamEntity()");

            if ((activity == null) || (TextUtils.isEmpty(entityId)))
                return;

            if (!checkNetwork())
                return;

            showProgressIndicator();

            // Like, unlike and report go through the team list service, while load and delete use
            // the post API client.
            final RequestManager.AdsService teamListService = RequestManager.getInstance()
                    .getTeamListService(activity);

            final Call<CommonResponse> call;
            // like is the requested new state. Nothing on screen changes until success triggers
            // loadPostDetail, and that reload is dropped if a load is already running.
            if (like) {
                call = teamListService.like(entityType, entityId);
            } else {
                call = teamListService.unlike(entityType, entityId);
            }
            // Recorded in networkCalls like the other actions. Both response branches remove it
            // again.
            networkCalls.add(call);

            // Calls service and request data in background thread
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Detached failure: only the indicator is cleared, and the previous like state
                    // remains on screen.
                    if ((PostActions.this.activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                    }
                    if ((PostActions.this.activity != null) && !isFinishing()) {
                        hideProgressIndicator();
                        Logger.logMessage("PostDetailActivity", "likeTeamEntity(): ERROR Case");
                        // A cancelled call ends silently. Any other failure shows the generic
                        // network error.
                        if (!call.isCanceled()) {
                            showAlertDialog(createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.network_error)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            );
                        }
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // Detached response: the call is removed and the indicator hidden, and the
                    // reload that would show the new like state waits for the next onResume.
                    if ((PostActions.this.activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }
                    if ((PostActions.this.activity != null) && !isFinishing()) {
                        networkCalls.remove(call);
                        Logger.logMessage("PostDetailActivity", "likeTeamEntity(): Success Case");
                        CommonResponse resultServerResponseObj;
                        if ((response != null) && response.isSuccessful()) {
                            resultServerResponseObj = response.body();
                            if (resultServerResponseObj != null) {
                                // Only status 200 counts as applied. It logs analytics and
                                // reloads, and the reloaded data sets the liked icon and count.
                                if (resultServerResponseObj.status == 200) {
                                    Logger.logMessage("PostDetailActivity", "likeTeamEntity(): Success Case : 200");

                                    // The analytics label includes the entity id. It is logged for
                                    // likes and unlikes alike, since both reach this branch.
                                    AnalyticsEvents.logContentSelect(PostDetailActivity.this, "post", "post_liked id = " + entityId, null);

                                    getActions().loadPostDetail();
                                } else {
                                    Logger.logMessage("PostDetailActivity", "likeTeamEntity(): Success Case: error case");
                                    if (resultServerResponseObj.error != null) {
                                        Logger.logMessage("PostDetailActivity", "code = " + resultServerResponseObj.error.code);
                                        Logger.logMessage("PostDetailActivity", "msg = " + resultServerResponseObj.error.msg);

                                        // Show message from server response
                                        showMessageText(resultServerResponseObj.error.msg);
                                    }
                                }
                            }
                        } else if (response != null) {
                            Logger.logMessage("PostDetailActivity", "likeTeamEntity(): Un-success Case: " + response.message());
                            // HTTP error bodies are parsed for a server message. The generic
                            // network error is shown when there is none.
                            resultServerResponseObj = ResponseParser.parseCommonResponse(response.errorBody());
                            if ((resultServerResponseObj != null) && (resultServerResponseObj.error != null)) {
                                Logger.logMessage("PostDetailActivity", "code = " + resultServerResponseObj.error.code);
                                Logger.logMessage("PostDetailActivity", "msg = " + resultServerResponseObj.error.msg);

                                // Show message from server response
                                showMessageText(resultServerResponseObj.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("PostDetailActivity", "likeTeamEntity(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Fetches the post and rebuilds the whole list. isLoading is set before the activity and
         * network checks and cleared on each early return, so a call made while detached or
         * offline does not block later loads. A call made while a request is in flight is dropped,
         * not queued.
         */
        void loadPostDetail() {
            Logger.logLine("PostDetailActivity", "loadPostDetail()");

            if (isLoading)
                return;

            isLoading = true;

            if (activity == null) {
                isLoading = false;
                return;
            }

            if (!checkNetwork()) {
                isLoading = false;
                return;
            }

            // The indicator is shown only after both checks pass, so an early return never leaves
            // it showing.
            showProgressIndicator();

            // Creates client to call API
            final RequestManager.TeamPostApi teamPostApi = RequestManager.getInstance()
                    .getSocialApiService(activity);

            // Creates call to get data
            final Call<PostDetailResponse> call;
            // The query map is sent empty, so the request is identified by postId alone.
            final HashMap<String, String> queryMap = new HashMap<>();
            call = teamPostApi.getPost(postId, queryMap);
            // Load callbacks remove the call through removeNetworkCall, not networkCalls.remove as
            // the other actions do, and both the detached and the attached branch do so.
            networkCalls.add(call);

            // Calls service and request data in background thread
            call.enqueue(new Callback<PostDetailResponse>() {
                @Override
                public void onFailure(Call<PostDetailResponse> call, Throwable t) {
                    // A failure that arrives while paused still clears isLoading. Without that,
                    // the onResume reload would be dropped by the isLoading check.
                    if ((PostActions.this.activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        isLoading = false;
                        removeNetworkCall(call);
                    }
                    if ((PostActions.this.activity != null) && !isFinishing()) {
                        removeNetworkCall(call);
                        isLoading = false;
                        hideProgressIndicator();
                        Logger.logMessage("PostDetailActivity", "loadPostDetail(): ERROR Case");
                        // A cancelled load ends silently. Any other failure shows the generic
                        // network error, and the list keeps what it last displayed.
                        if (!call.isCanceled()) {
                            showAlertDialog(createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.network_error)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            );
                        }
                    }
                }

                @Override
                public void onResponse(Call<PostDetailResponse> call, Response<PostDetailResponse> response) {
                    // Detached response: the data is discarded but isLoading is cleared, so the
                    // reload in onResume can run.
                    if ((PostActions.this.activity == null) && !isFinishing()) {
                        isLoading = false;
                        hideProgressIndicator();
                        removeNetworkCall(call);
                    }
                    if ((PostActions.this.activity != null) && !isFinishing()) {
                        removeNetworkCall(call);
                        isLoading = false;
                        Logger.logMessage("PostDetailActivity", "loadPostDetail()(): Success Case");
                        PostDetailResponse resultServerResponseObj;
                        // Success requires both the response.isSuccessful() branch and a status field of 200
                        // in the body. Any other status shows error.msg only when error is
                        // present, and otherwise shows nothing.
                        if ((response != null) && response.isSuccessful()) {
                            resultServerResponseObj = response.body();
                            if (resultServerResponseObj != null) {
                                if (resultServerResponseObj.status == 200) {
                                    Logger.logMessage("PostDetailActivity", "Post detail loaded");

                                    // A 200 response without details hides the list and shows the
                                    // not-found dialog, whose OK button also finishes the screen.
                                    if (resultServerResponseObj.details != null) {
                                        recyclerView.setVisibility(View.VISIBLE);

                                        // Adapter index of the media row to scroll to, or -1 for
                                        // no scroll. Index 0 is always the post row, so the k-th
                                        // resource (counting from 1) sits at index k.
                                        int scrollToPosition = -1;

                                        ArrayList<PostRow> items = new ArrayList<>();
                                        // Post body
                                        items.add(new PostRow(resultServerResponseObj.details));
                                        if (resultServerResponseObj.details.resources != null) {
                                            boolean scrollRemaining = true;
                                            for (PostResource resource : resultServerResponseObj.details.resources) {
                                                // Each media row gets the post-level fields as well,
                                                // so its edit menu, delete rule and ownership check
                                                // can work without reading the post row.
                                                PostMediaItem mediaItem = new PostMediaItem(resource);
                                                mediaItem.postId = resultServerResponseObj.details.id;
                                                mediaItem.postCaption = resultServerResponseObj.details.caption;
                                                mediaItem.teamId = resultServerResponseObj.details.teamId;
                                                mediaItem.teamName = resultServerResponseObj.details.teamName;
                                                mediaItem.scheduleId = resultServerResponseObj.details.scheduleId;
                                                mediaItem.event = resultServerResponseObj.details.event;
                                                mediaItem.follower = resultServerResponseObj.details.follower;
                                                // The first assignment replaces the membersOnly that
                                                // the constructor copied from the resource, so every
                                                // media row carries the post's value for it. The
                                                // mediaType stays the resource's own.
                                                mediaItem.membersOnly = resultServerResponseObj.details.membersOnly;
                                                mediaItem.privilege = resultServerResponseObj.details.privilege;
                                                mediaItem.mediaType = resource.mediaType;
                                                mediaItem.uploaderId = resultServerResponseObj.details.uploaderId;

                                                // Media item
                                                items.add(new PostRow(mediaItem));

                                                // Counts rows up to and including the target. With
                                                // resources A, B, C and target B: A moves the
                                                // position from -1 to 0 and then to 1; B matches and
                                                // moves it to 2; C is skipped because
                                                // scrollRemaining is now false. Index 2 is B's row.
                                                if ((scrollToMediaId != null) && scrollRemaining) {
                                                    if (resource.id.equals(scrollToMediaId))
                                                        scrollRemaining = false;
                                                    if (scrollToPosition == -1)
                                                        scrollToPosition = 0;
                                                    scrollToPosition++;
                                                }
                                            }
                                            // Runs when no resource matched, or when no scroll
                                            // target was set and the counter never started, and
                                            // leaves no scroll. When resources is null this block
                                            // is skipped entirely and the position is still -1.
                                            if (scrollRemaining) {
                                                scrollToPosition = -1;
                                            }
                                        }

                                        // The first successful load creates the adapter and
                                        // attaches it. Later loads swap the list into the existing
                                        // adapter, so the recycler keeps its adapter.
                                        if (adapter != null) {
                                            adapter.replaceItems(items);
                                        } else {
                                            adapter = new PostAdapter(PostDetailActivity.this, items);
                                            recyclerView.setAdapter(adapter);
                                        }

                                        // Scrolling happens right after the new rows have been
                                        // handed to the adapter, and only for the load that still
                                        // had a scroll target.
                                        if (scrollToPosition != -1) {
                                            layoutManager.scrollToPosition(scrollToPosition);
                                        }
                                        if (items.isEmpty()) {
                                            showAlertDialog(createAlertDialogBuilder()
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(R.string.post_detail_not_found)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();

                                                            finish();
                                                        }
                                                    })
                                            );
                                        } else {
                                            // The options menu is refreshed after each list update
                                            // that leaves rows to show.
                                            refreshOptionsMenu();
                                        }
                                    } else {
                                        recyclerView.setVisibility(View.GONE);

                                        showAlertDialog(createAlertDialogBuilder()
                                                .setTitle(R.string.app_name)
                                                .setMessage(R.string.post_detail_not_found)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();

                                                        finish();
                                                    }
                                                })
                                        );
                                    }

                                    // Cleared after any 200 response, including the not-found
                                    // case. Reloads triggered later by a like, a report or a media
                                    // delete therefore keep the current position instead of
                                    // jumping back to the media row.
                                    scrollToMediaId = null;
                                } else {
                                    Logger.logMessage("PostDetailActivity", "loadPostDetail(): Success Case: error case");
                                    // A non-200 status with no error object shows nothing. The
                                    // progress indicator is still hidden at the end of the
                                    // callback.
                                    if (resultServerResponseObj.error != null) {
                                        Logger.logMessage("PostDetailActivity", "code = " + resultServerResponseObj.error.code);
                                        Logger.logMessage("PostDetailActivity", "msg = " + resultServerResponseObj.error.msg);
                                        // Show message from server response
                                        showMessageText(resultServerResponseObj.error.msg);
                                    }
                                }
                            }
                        } else if (response != null) {
                            Logger.logMessage("PostDetailActivity", "loadPostDetail(): Un-success Case: " + response.message());
                            // The error body is parsed as a CommonResponse, not a
                            // PostDetailResponse, because only its error field is read here.
                            CommonResponse commonResponseObj = ResponseParser.parseCommonResponse(response.errorBody());
                            if ((commonResponseObj != null) && (commonResponseObj.error != null)) {
                                Logger.logMessage("PostDetailActivity", "code = " + commonResponseObj.error.code);
                                Logger.logMessage("PostDetailActivity", "msg = " + commonResponseObj.error.msg);

                                // Show message from server response
                                showMessageText(commonResponseObj.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("PostDetailActivity", "loadPostDetail(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        hideProgressIndicator();
                    }
                }
            });
        }

        /**
         * Reports a post or a media item as abusive, using entityType post or media. A 200 status
         * shows a toast, logs analytics and reloads the post, which rebinds the abuse icon from
         * the fresh abuse flags.
         */
        void reportAbuse(final String entityType, final String entityId) {
            Logger.logLine("PostDetailActivity", "reportAbuseMedia()");

            if ((activity == null) || (TextUtils.isEmpty(entityId)))
                return;

            if (!checkNetwork())
                return;

            showProgressIndicator();

            // Creates client to call API
            final RequestManager.AdsService teamListService = RequestManager.getInstance()
                    .getTeamListService(activity);

            // Uses the same team list service as toggleLike. The entity type string chooses
            // whether the post or the media item is reported.
            final Call<CommonResponse> call = teamListService.reportAbuse(entityType, entityId);
            networkCalls.add(call);

            // Calls service and request data in background thread
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Detached failure: only the indicator is cleared, and no alert is shown on a
                    // paused screen.
                    if ((PostActions.this.activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                    }
                    if ((PostActions.this.activity != null) && !isFinishing()) {
                        hideProgressIndicator();
                        Logger.logMessage("PostDetailActivity", "reportAbuse(): ERROR Case");
                        // A cancelled call ends silently. Any other failure shows the generic
                        // network error.
                        if (!call.isCanceled()) {
                            showAlertDialog(createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.network_error)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            );
                        }
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    // Detached response: the call is removed and the indicator hidden, and the
                    // toast and reload are skipped.
                    if ((PostActions.this.activity == null) && !isFinishing()) {
                        hideProgressIndicator();
                        networkCalls.remove(call);
                    }
                    if ((PostActions.this.activity != null) && !isFinishing()) {
                        networkCalls.remove(call);
                        Logger.logMessage("PostDetailActivity", "reportAbuse(): Success Case");
                        CommonResponse resultServerResponseObj;
                        if ((response != null) && response.isSuccessful()) {
                            resultServerResponseObj = response.body();
                            if (resultServerResponseObj != null) {
                                // Only status 200 confirms the report. Other statuses show the
                                // server's message when the body contains an error.
                                if (resultServerResponseObj.status == 200) {
                                    Logger.logMessage("PostDetailActivity", "reportAbuse(): Success Case : 200");
                                    ToastUtils.showToast(R.string.msg_marked_abused, PostDetailActivity.this, false);

                                    AnalyticsEvents.logContentSelect(PostDetailActivity.this, "post", "report_abuse_clicked", null);

                                    getActions().loadPostDetail();
                                } else {
                                    Logger.logMessage("PostDetailActivity", "reportAbuse(): Success Case: error case");
                                    if (resultServerResponseObj.error != null) {
                                        Logger.logMessage("PostDetailActivity", "code = " + resultServerResponseObj.error.code);
                                        Logger.logMessage("PostDetailActivity", "msg = " + resultServerResponseObj.error.msg);

                                        // Show message from server response
                                        showMessageText(resultServerResponseObj.error.msg);
                                    }
                                }
                            }
                        } else if (response != null) {
                            Logger.logMessage("PostDetailActivity", "reportAbuse(): Un-success Case: " + response.message());
                            // HTTP errors are parsed for a server message. The generic network
                            // error is the fallback.
                            resultServerResponseObj = ResponseParser.parseCommonResponse(response.errorBody());
                            if ((resultServerResponseObj != null) && (resultServerResponseObj.error != null)) {
                                Logger.logMessage("PostDetailActivity", "code = " + resultServerResponseObj.error.code);
                                Logger.logMessage("PostDetailActivity", "msg = " + resultServerResponseObj.error.msg);

                                // Show message from server response
                                showMessageText(resultServerResponseObj.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("PostDetailActivity", "reportAbuse(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                        hideProgressIndicator();
                    }
                }
            });
        }

    }

    /**
     * A media resource extended with the fields of the post that holds it. The constructor copies
     * the resource's fields, loadPostDetail then fills the post-level fields, and toSocialPost
     * turns them back into a post for the edit screen.
     */
    private class PostMediaItem extends PostResource {
        public String postId;
        public String postCaption;
        public String teamId;
        public String teamName;
        public String scheduleId;
        public String event;
        public boolean follower;
        public String uploaderId;
        /**
         * The post's privilege value. The media long-click menu passes it with 8192 to
         * Person.hasPrivilege to decide whether edit and delete appear.
         */
        public int privilege;

        /**
         * Copies the resource field by field. Only the fields assigned here reach the row, and any
         * other PostResource field keeps its default value.
         */
        PostMediaItem(PostResource resource) {
            this.id = resource.id;
            this.mediaType = resource.mediaType;
            this.thumbnail = resource.thumbnail;
            this.bigImage = resource.bigImage;
            this.videoId = resource.videoId;
            this.videoSource = resource.videoSource;
            this.videoThumbnailUrl = resource.videoThumbnailUrl;
            this.videoUrl = resource.videoUrl;
            this.videoSize = resource.videoSize;
            this.caption = resource.caption;
            this.commented = resource.commented;
            this.liked = resource.liked;
            this.abuse = resource.abuse;
            this.likesCount = resource.likesCount;
            this.commentsCount = resource.commentsCount;
            this.comments = resource.comments;
            // This value is replaced by the post's membersOnly in loadPostDetail right after
            // construction, so media rows carry the post's setting.
            this.membersOnly = resource.membersOnly;
        }

        /**
         * Builds a SocialPost for the edit screen from the post-level fields plus this media
         * item's mediaType and membersOnly. resources is left unset here, and the caller adds a
         * single resource that describes this media item.
         */
        SocialPost toSocialPost() {
            SocialPost post = new SocialPost();

            post.id = this.postId;
            post.caption = this.postCaption;
            post.event = this.event;
            post.scheduleId = this.scheduleId;
            post.teamName = this.teamName;
            post.teamId = this.teamId;
            post.uploaderId = this.uploaderId;
            post.privilege = this.privilege;
            post.mediaType = this.mediaType;
            post.membersOnly = this.membersOnly;
            post.follower = this.follower;

            return post;
        }

        /**
         * True only when uploaderId and the stored member id are both non-empty and match ignoring
         * case. Media rows use this check, while the post row uses SocialPost.isMemberIsYou.
         */
        public boolean isOwnedByCurrentUser() {
            if (TextUtils.isEmpty(uploaderId))
                return false;

            String currentUserId = PreferenceStore.getUserMemberId();
            return !TextUtils.isEmpty(currentUserId) && currentUserId.equalsIgnoreCase(uploaderId);
        }
    }

    /**
     * One list entry. Exactly one of post and mediaItem is set, depending on the constructor used,
     * and onBindViewHolder checks post first.
     */
    private class PostRow {
        SocialPost post;
        PostMediaItem mediaItem;

        /**
         * Binds a copy made with the SocialPost copy constructor. When the post has exactly one
         * resource, the copy gets a new list holding just that resource, which the long-click menu
         * reads to offer saving that image. With zero or several resources, the list is whatever
         * the copy constructor produced.
         */
        PostRow(SocialPost post) {
            this.post = new SocialPost(post);
            if ((post.resources != null) && !post.resources.isEmpty() && (post.resources.size() == 1)) {
                ArrayList<PostResource> resources = new ArrayList<>();
                resources.add(post.resources.get(0));

                this.post.resources = resources;
            }
        }

        /**
         * Holds the media item itself, and post stays null so the adapter takes its media branch.
         */
        PostRow(PostMediaItem mediaItem) {
            this.mediaItem = mediaItem;
        }

    }

    /**
     * Binds PostRow entries into row_for_post_list views. The post row shows the poster header,
     * the post-level counts, buttons and caption, and the first comment. Media rows hide the
     * header, show the media box, and send every action with the media id and the entity type
     * media.
     */
    private class PostAdapter extends RecyclerView.Adapter<PostViewHolder> {

        private LayoutInflater inflater;
        private ArrayList<PostRow> items;

        /**
         * The shared ImageLoader instance, fetched on first use and then reused for every avatar,
         * thumbnail and media image the adapter loads.
         */
        private ImageLoader imageLoader;

        private DisplayImageOptions circleOptions;
        private DisplayImageOptions pictureOptions;

        PostAdapter(Context context, ArrayList<PostRow> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        private ImageLoader getImageLoader() {
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
            }
            return imageLoader;
        }

        /**
         * Returns one of two option sets, each built once and then reused. The circle set is for
         * avatars, with a light grey one-pixel ring and the person icon for loading, empty and
         * failed images. The picture set is for media, with a ghost white placeholder while
         * loading and the picture icon for empty or failed images. Both cache on disk, which save
         * to gallery relies on.
         */
        private DisplayImageOptions getDisplayOptions(boolean circle) {
            DisplayImageOptions options;
            if (circle) {
                if (circleOptions == null) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.showImageOnLoading(R.drawable.ic_action_person);
                    builder.showImageForEmptyUri(R.drawable.ic_action_person);
                    builder.showImageOnFail(R.drawable.ic_action_person);
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(true);
                    builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                    builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
                    circleOptions = builder.build();
                }
                options = circleOptions;
            } else {
                if (pictureOptions == null) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.showImageOnLoading(R.color.ghost_white);
                    builder.showImageForEmptyUri(R.drawable.ic_action_picture);
                    builder.showImageOnFail(R.drawable.ic_action_picture);
                    builder.cacheInMemory(true);
                    builder.cacheOnDisk(true);
                    builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                    pictureOptions = builder.build();
                }
                options = pictureOptions;
            }
            return options;
        }

        /**
         * Inflates a fresh media view on every bind and replaces whatever the holder's media
         * container held, so a recycled row never shows old media. Videos load their thumbnail and
         * open when tapped; images load bigImage and open full screen when tapped.
         */
        private void bindMediaBox(final PostViewHolder viewHolder, final PostMediaItem media) {
            LayoutInflater inflater = PostDetailActivity.this.getLayoutInflater();
            View view = inflater.inflate(R.layout.layout_post_media_box_1, null);

            final ImageView playIcon = ((ImageView) view.findViewById(R.id.ImageView_play_icon));
            // The play icon starts hidden and appears only when a video thumbnail finishes
            // loading, so images and failed thumbnails never show it.
            playIcon.setVisibility(View.GONE);

            SquaredImageView imageView = ((SquaredImageView) view.findViewById(R.id.SquaredImageView_image_1));
            final ImageViewAware imageViewAware = new ImageViewAware(imageView, false);

            // Find image url and show
            if (media.isVideo()) {
                getImageLoader().displayImage(media.videoThumbnailUrl, imageViewAware, getDisplayOptions(false), new ImageFailListener(PostDetailActivity.this, imageViewAware) {
                    @Override
                    public void onLoadingComplete(String url, View view, Bitmap loadedImage) {
                        // The view's context is checked before the icon is shown, because the load
                        // completes asynchronously.
                        if ((view != null) && (view.getContext() != null) && (playIcon != null)) {
                            playIcon.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // The click listener sits on the holder's media container rather than the inflated
                // image, so the whole media area reacts to taps.
                viewHolder.mediaHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Videos with only a URL open in the in-app web view, titled with the
                        // caption or, when that is empty, the app name, and with the interstitial
                        // flag set. Other videos open the YouTube watch page for videoId through
                        // ACTION_VIEW.
                        if (media.isVideoUrlOnly()) {
                            Intent i = new Intent(PostDetailActivity.this, CustomWebViewActivity.class);
                            i.putExtra("CustomWebviewFragment#title", !TextUtils.isEmpty(media.caption) ? media.caption : getResources().getString(R.string.app_name));
                            i.putExtra("CustomWebviewFragment#web_url", media.videoUrl);
                            i.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                            startActivity(i);
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + media.videoId));
                            startActivity(i);
                        }
                    }
                });
            } else {
                getImageLoader().displayImage(media.bigImage, imageViewAware, getDisplayOptions(false),
                        new ImageFailListener(PostDetailActivity.this, imageViewAware));

                viewHolder.mediaHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The full-screen view gets the same bigImage URL that was loaded into the
                        // row.
                        UiUtils.showFullImageScreen(PostDetailActivity.this, media.bigImage);
                    }
                });
            }
            // YouTube videos get the YouTube play icon with no background. Other media get the
            // plain play icon on a semi-transparent black circle, which stays hidden for images.
            playIcon.setImageDrawable(getResources().getDrawable(media.isYouTubeVideo() ? R.drawable.ic_youtube_play : R.drawable.ic_play));
            //noinspection deprecation
            playIcon.setBackground(!media.isYouTubeVideo() ? getResources().getDrawable(R.drawable.layer_list_button_circle_semi_trans_black) : null);


            viewHolder.mediaHolder.removeAllViews();
            viewHolder.mediaHolder.addView(view);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the recycler shows no rows instead of failing.
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public void onBindViewHolder(PostViewHolder viewHolder, int i) {
            // A null row leaves the holder exactly as it was last bound.
            final PostRow row = items.get(i);
            if (row == null)
                return;

            // Resources are read once per bind and captured by the click handlers below.
            final Resources resources = getResources();

            if (row.post != null) {
                // The poster header shows only for the post row. The media branch hides it, which
                // resets recycled holders.
                viewHolder.postedContainer.setVisibility(View.VISIBLE);

                // A count of zero or less hides the label. Exactly one uses the singular string,
                // and anything more uses the plural. For example, 1 gives the formatted count
                // followed by like, and 12 gives the formatted 12 followed by likes.
                if (row.post.likesCount <= 0) {
                    viewHolder.totalLikesView.setVisibility(View.GONE);
                } else {
                    viewHolder.totalLikesView.setVisibility(View.VISIBLE);
                    if (row.post.likesCount > 1)
                        viewHolder.totalLikesView.setText(UiUtils.formatCompactCount(row.post.likesCount) + " " + resources.getString(R.string.likes));
                    else
                        viewHolder.totalLikesView.setText(UiUtils.formatCompactCount(row.post.likesCount) + " " + resources.getString(R.string.like));
                    // The count is drawn in the primary color when the current member has liked
                    // the post, and in the secondary text color otherwise.
                    if (row.post.liked)
                        //noinspection deprecation
                        viewHolder.totalLikesView.setTextColor(resources.getColor(R.color.primary_color));
                    else
                        //noinspection deprecation
                        viewHolder.totalLikesView.setTextColor(resources.getColor(R.color.secondary_text));
                    // Tapping the count opens the member list screen with IS_LIKED true for entity
                    // type post.
                    viewHolder.totalLikesView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(PostDetailActivity.this, LikedAbusedMemberActivity.class);
                            intent.putExtra("LikedAbusedMemberActivity#IS_LIKED", true);
                            intent.putExtra("LikedAbusedMemberActivity#ENTITY_TYPE", "post");
                            intent.putExtra("LikedAbusedMemberActivity#STRING_EXTRA_ID", row.post.id);
                            startActivity(intent);

                        }
                    });
                }

                // The comment count follows the same rules: hidden at zero or less, singular at
                // one, plural above that.
                if (row.post.commentsCount <= 0) {
                    viewHolder.totalCommentsView.setVisibility(View.GONE);
                } else {
                    viewHolder.totalCommentsView.setVisibility(View.VISIBLE);
                    if (row.post.commentsCount > 1)
                        viewHolder.totalCommentsView.setText(UiUtils.formatCompactCount(row.post.commentsCount) + " " + resources.getString(R.string.comments));
                    else
                        viewHolder.totalCommentsView.setText(UiUtils.formatCompactCount(row.post.commentsCount) + " " + resources.getString(R.string.comment));
                    // The primary color marks posts the current member has commented on.
                    if (row.post.commented)
                        //noinspection deprecation
                        viewHolder.totalCommentsView.setTextColor(resources.getColor(R.color.primary_color));
                    else
                        //noinspection deprecation
                        viewHolder.totalCommentsView.setTextColor(resources.getColor(R.color.secondary_text));
                    viewHolder.totalCommentsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommentScreen("post", row.post.id, false);
                        }
                    });
                }

                // The abuse icon shows only when the abuse flag is set. Tapping it opens the same
                // member list screen in reported mode, with IS_LIKED false.
                if (row.post.abuse) {
                    viewHolder.reportAbuseView.setVisibility(View.VISIBLE);
                    viewHolder.reportAbuseView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PostDetailActivity.this, LikedAbusedMemberActivity.class);
                            intent.putExtra("LikedAbusedMemberActivity#IS_LIKED", false);
                            intent.putExtra("LikedAbusedMemberActivity#ENTITY_TYPE", "post");
                            intent.putExtra("LikedAbusedMemberActivity#STRING_EXTRA_ID", row.post.id);
                            startActivity(intent);
                        }
                    });
                } else {
                    viewHolder.reportAbuseView.setVisibility(View.GONE);
                }

                // The like icon mirrors the bound liked flag. It changes only after the reload
                // that follows a 200 response, not when tapped.
                if (row.post.liked)
                    //noinspection deprecation
                    viewHolder.likesButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_like_enable), null, null, null);
                else
                    //noinspection deprecation
                    viewHolder.likesButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_like_grey), null, null, null);
                // Requests the opposite of the bound liked state for the post id.
                viewHolder.likesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        //noinspection ConstantConditions
                        getActions().toggleLike("post", row.post.id, !row.post.liked);
                    }
                });

                viewHolder.moreOptionView.setVisibility(View.VISIBLE);
                // The more-options icon reuses the row's long-click menu by calling
                // performLongClick on the root view.
                viewHolder.moreOptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewHolder.rootView.performLongClick();
                    }
                });

                // Posters without an image get a 48dp initials drawable colored from their name,
                // and the click listener is cleared. Otherwise the avatar loads through the circle
                // options.
                if (row.post.uploaderNoImage) {
                    viewHolder.initialsView.setVisibility(View.VISIBLE);
                    viewHolder.initialsView.setText(Person.getInitialNameLetters(row.post.uploaderName));
                    int size = UiUtils.dpToPixels(48);
                    InitialsDrawable initialsDrawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(row.post.uploaderName, null), Color.LTGRAY, 1);
                    viewHolder.memberThumbnail.setImageDrawable(initialsDrawable);
                    viewHolder.memberThumbnail.setOnClickListener(null);
                } else {
                    viewHolder.initialsView.setVisibility(View.GONE);
                    final ImageViewAware imageViewAware = new ImageViewAware(viewHolder.memberThumbnail, false);
                    getImageLoader().displayImage(row.post.uploaderThumbnail, imageViewAware, getDisplayOptions(true),
                            new ImageFailListener(PostDetailActivity.this, imageViewAware));
                }

                // Followers get no comment button. Everyone else gets one whose icon shows whether
                // they have already commented.
                if (row.post.follower) {
                    viewHolder.commentButton.setVisibility(View.GONE);
                } else {
                    viewHolder.commentButton.setVisibility(View.VISIBLE);
                    if (row.post.commented)
                        //noinspection deprecation
                        viewHolder.commentButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_comment_enable), null, null, null);
                    else
                        //noinspection deprecation
                        viewHolder.commentButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_comment_grey), null, null, null);
                    viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The comment button opens the comment screen with the keyboard shown,
                            // unlike the count label, which opens it without.
                            openCommentScreen("post", row.post.id, true);
                        }
                    });
                }

                // An empty uploader name shows as empty text, and the localized you marker is
                // appended when the post belongs to the current member.
                viewHolder.posterNameView.setText((TextUtils.isEmpty(row.post.uploaderName) ? "" : row.post.uploaderName)
                + (row.post.isMemberIsYou() ? " (" + resources.getString(R.string.you) + ")" : ""));

                viewHolder.postedOnView.setText(row.post.getPrettyTime());

                if (TextUtils.isEmpty(row.post.teamName)) {
                    viewHolder.teamNameView.setVisibility(View.GONE);
                } else {
                    viewHolder.teamNameView.setVisibility(View.VISIBLE);
                    viewHolder.teamNameView.setText(row.post.teamName);
                }

                if (TextUtils.isEmpty(row.post.event)) {
                    viewHolder.eventView.setVisibility(View.GONE);
                } else {
                    viewHolder.eventView.setVisibility(View.VISIBLE);
                    // The event is shown in parentheses next to the team name.
                    viewHolder.eventView.setText("(" + row.post.event + ")");
                }

                // Expanding in place is turned off. The toggle listener below shows the full
                // caption in a dialog instead.
                viewHolder.captionView.setExpandDisable(true);
                if (TextUtils.isEmpty(row.post.caption)) {
                    viewHolder.captionView.setVisibility(View.GONE);
                } else {
                    viewHolder.captionView.setVisibility(View.VISIBLE);
                    viewHolder.captionView.setContent(row.post.caption);
                    Linkify.addLinks(viewHolder.captionView, Linkify.ALL);
                    // Only onCollapse reacts. It shows the full caption in a scrollable, linkified
                    // dialog titled with the poster name shown in the row.
                    viewHolder.captionView.setOnToggleListener(new SeeMoreTextView.OnToggleListener() {
                        @Override
                        public void onExpand() {

                        }

                        @Override
                        public void onCollapse() {
                            Logger.logMessage("PostDetailActivity", "onExpandRequested()");

                            LayoutInflater factory = LayoutInflater.from(PostDetailActivity.this);
                            final View view = factory.inflate(R.layout.dialog_edit_box, null);
                            // The shared edit-box layout is reused as a read-only message dialog
                            // by hiding its text input.
                            view.findViewById(R.id.EditText_box).setVisibility(View.GONE);
                            UiUtils.setDialogTitle(viewHolder.posterNameView.getText().toString(), view.findViewById(R.id.RelativeLayout_title_container_ref));
                            TextView message = (TextView) view.findViewById(R.id.TextView_message);
                            message.setText(row.post.caption);
                            message.setVisibility(View.VISIBLE);
                            message.setMovementMethod(new ScrollingMovementMethod());
                            Linkify.addLinks(message, Linkify.ALL);
                            PostDetailActivity.this.showAlertDialog(PostDetailActivity.this.createAlertDialogBuilder()
                                    .setView(view)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The keyboard is hidden when the dialog closes.
                                            UiUtils.hideKeyboard(PostDetailActivity.this, view);
                                        }
                                    })
                            );
                        }
                    });
                }

                // The post row never shows media itself. Clearing the container keeps a recycled
                // holder from showing a previous media row's image.
                viewHolder.mediaHolder.removeAllViews();

                // On Long Click
                viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ArrayList<String> options = new ArrayList<>();
                        // Edit and delete appear when Person.hasPrivilege accepts the post
                        // privilege with 8192, or when the post belongs to the current member.
                        // Save to gallery appears only for a single non-video resource, and mark
                        // abused is always added.
                        if (Person.hasPrivilege(row.post.privilege, 8192) || row.post.isMemberIsYou()) {
                            options.add(resources.getString(R.string.edit));
                            options.add(resources.getString(R.string.delete));
                        }
                        if ((row.post.resources != null) && (row.post.resources.size() == 1) && !row.post.resources.get(0).isVideo())
                            options.add(resources.getString(R.string.save_to_gallery));
                        options.add(resources.getString(R.string.mark_abused));

                        // If there is nothing do not open dialog
                        if (options.isEmpty())
                            return true;

                        // The choice is matched by label text against the same string resources,
                        // so the dispatch works no matter which options are present or in what
                        // order.
                        final String[] labelArray = options.toArray(new String[options.size()]);
                        showAlertDialog(createAlertDialogBuilder()
                                .setItems(labelArray, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        String selectedLabel = labelArray[item];
                                        if (resources.getString(R.string.edit).equals(selectedLabel)) {
                                            Intent intent = new Intent(PostDetailActivity.this, PostSocialMediaActivity.class);
                                            intent.putExtra("PostSocialMediaActivity#IS_EDIT_MODE", true);
                                            intent.putExtra("PostSocialMediaActivity#STRING_EXTRA_EDIT_MEDIA_ID", row.post.id);
                                            intent.putExtra("PostSocialMediaActivity#MEDIA_TYPE", SocialMediaType.POST);

                                            Gson gson = new Gson();
                                            // A further copy of the row's post is serialized with
                                            // Gson and sent along with the edit flag, the post id
                                            // and SocialMediaType.POST.
                                            String post = gson.toJson(new SocialPost(row.post), new TypeToken<SocialPost>() {
                                            }.getType());
                                            intent.putExtra("PostSocialMediaActivity#SOCIAL_POST_MODEL", post);
                                            startActivity(intent);
                                        } else if (resources.getString(R.string.delete).equals(selectedLabel)) {
                                            PostDetailActivity.this.showAlertDialog(createAlertDialogBuilder()
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(R.string.want_to_delete_post)
                                                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();

                                                            // Deletion starts only from the confirmation's
                                                            // delete button. The negative button just closes the
                                                            // dialog.
                                                            getActions().deletePost(row.post.id);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            );
                                        } else if (resources.getString(R.string.mark_abused).equals(selectedLabel)) {
                                            PostDetailActivity.this.showAlertDialog(createAlertDialogBuilder()
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(R.string.want_to_mark_abuse_post)
                                                    .setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();

                                                            // Reporting the post also needs confirmation, and it
                                                            // uses the post id with entity type post.
                                                            getActions().reportAbuse("post", row.post.id);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            );
                                        } else if (resources.getString(R.string.save_to_gallery).equals(selectedLabel)) {
                                            // Storage write permission is requested first. A
                                            // denial does nothing, because onDenied is empty.
                                            checkPermissionAndRun(
                                                    R.string.permission_for_storage,
                                                    R.string.need_to_allow_access_to_storage,
                                                    R.string.permission_toast_for_storage,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    new PermissionCallback() {
                                                        @Override
                                                        public void onGranted() {
                                                            Resources resources = getResources();
                                                            String result;
                                                            // Saving reads the already downloaded bigImage back
                                                            // from the image loader's disk cache. When there is
                                                            // no cache or no file for that URL, the failure
                                                            // message is shown and nothing is downloaded.
                                                            DiskCache diskCache = getImageLoader().getDiskCache();
                                                            File file = null;
                                                            if (diskCache != null)
                                                                file = DiskCacheUtils.findInCache(row.post.resources.get(0).bigImage, diskCache);
                                                            if (file != null)
                                                                result = UiUtils.saveImageToGallery(file.getAbsolutePath(), PostDetailActivity.this);
                                                            else
                                                                result = null;

                                                            // saveImageToGallery's result is only tested for
                                                            // null. Any non-null value is replaced by the
                                                            // success text.
                                                            if (result != null)
                                                                result = resources.getString(R.string.image_saved_in_gallery);
                                                            else
                                                                result = resources.getString(R.string.unable_to_save_image);

                                                            PostDetailActivity.this.showAlertDialog(PostDetailActivity.this.createAlertDialogBuilder()
                                                                    .setTitle(R.string.app_name)
                                                                    .setMessage(result)
                                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                            );
                                                        }

                                                        @Override
                                                        public void onDenied() {

                                                        }
                                                    }
                                            );
                                        }
                                    }
                                })
                        );
                        return true;
                    }
                });

                // Only the first comment is previewed. Tapping the preview opens the comment
                // screen without the keyboard.
                if ((row.post.comments == null) || row.post.comments.isEmpty()) {
                    viewHolder.commentLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.commentLayout.setVisibility(View.VISIBLE);

                    viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openCommentScreen("post", row.post.id, false);
                        }
                    });

                    // For a sender without an image, any pending thumbnail load for this view is
                    // cancelled first, so a late download cannot overwrite the 36dp initials
                    // drawable.
                    if (row.post.comments.get(0).noImage) {
                        getImageLoader().cancelDisplayTask(viewHolder.commentThumbnail);
                        viewHolder.commentInitialsView.setVisibility(View.VISIBLE);
                        viewHolder.commentInitialsView.setText(Person.getInitialNameLetters(row.post.comments.get(0).senderName));
                        int size = UiUtils.dpToPixels(36);
                        InitialsDrawable initialsDrawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(row.post.comments.get(0).senderName, null), Color.LTGRAY, 1);
                        viewHolder.commentThumbnail.setImageDrawable(initialsDrawable);
                        viewHolder.commentThumbnail.setOnClickListener(null);
                    } else {
                        viewHolder.commentInitialsView.setVisibility(View.GONE);
                        final ImageViewAware imageViewAware = new ImageViewAware(viewHolder.commentThumbnail, false);
                        getImageLoader().displayImage(row.post.comments.get(0).thumbnail, imageViewAware, getDisplayOptions(true),
                                new ImageFailListener(PostDetailActivity.this, imageViewAware));
                    }

                    // The sender name gets the same you marker as the poster name when the comment
                    // is the current member's.
                    viewHolder.repliedByView.setText((TextUtils.isEmpty(row.post.comments.get(0).senderName) ? "" : row.post.comments.get(0).senderName)
                    + (row.post.comments.get(0).isMemberIsYou() ? " (" + resources.getString(R.string.you) + ")" : ""));

                    viewHolder.postedDateView.setText(row.post.comments.get(0).getPrettyTime());

                    viewHolder.commentView.setText(row.post.comments.get(0).comment);
                    // The preview is limited to one line with an ellipsis at the end. The full
                    // text is on the comment screen.
                    viewHolder.commentView.setMaxLines(1);
                    viewHolder.commentView.setEllipsize(TextUtils.TruncateAt.END);
                    Linkify.addLinks(viewHolder.commentView, Linkify.ALL);
                }
            } else if (row.mediaItem != null) {
                // Media rows hide the poster header. Their counts, buttons, menu and comment
                // preview all act on the media id with entity type media.
                viewHolder.postedContainer.setVisibility(View.GONE);

                if (row.mediaItem.likesCount <= 0) {
                    viewHolder.totalLikesView.setVisibility(View.GONE);
                } else {
                    viewHolder.totalLikesView.setVisibility(View.VISIBLE);
                    if (row.mediaItem.likesCount > 1)
                        viewHolder.totalLikesView.setText(UiUtils.formatCompactCount(row.mediaItem.likesCount) + " " + resources.getString(R.string.likes));
                    else
                        viewHolder.totalLikesView.setText(UiUtils.formatCompactCount(row.mediaItem.likesCount) + " " + resources.getString(R.string.like));
                    if (row.mediaItem.liked)
                        //noinspection deprecation
                        viewHolder.totalLikesView.setTextColor(resources.getColor(R.color.primary_color));
                    else
                        //noinspection deprecation
                        viewHolder.totalLikesView.setTextColor(resources.getColor(R.color.secondary_text));
                    viewHolder.totalLikesView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(PostDetailActivity.this, LikedAbusedMemberActivity.class);
                            intent.putExtra("LikedAbusedMemberActivity#IS_LIKED", true);
                            // The liked-members list for a media row is requested with entity type
                            // media and the media id.
                            intent.putExtra("LikedAbusedMemberActivity#ENTITY_TYPE", "media");
                            intent.putExtra("LikedAbusedMemberActivity#STRING_EXTRA_ID", row.mediaItem.id);
                            startActivity(intent);

                        }
                    });
                }

                if (row.mediaItem.commentsCount <= 0) {
                    viewHolder.totalCommentsView.setVisibility(View.GONE);
                } else {
                    viewHolder.totalCommentsView.setVisibility(View.VISIBLE);
                    if (row.mediaItem.commentsCount > 1)
                        viewHolder.totalCommentsView.setText(UiUtils.formatCompactCount(row.mediaItem.commentsCount) + " " + resources.getString(R.string.comments));
                    else
                        viewHolder.totalCommentsView.setText(UiUtils.formatCompactCount(row.mediaItem.commentsCount) + " " + resources.getString(R.string.comment));
                    if (row.mediaItem.commented)
                        //noinspection deprecation
                        viewHolder.totalCommentsView.setTextColor(resources.getColor(R.color.primary_color));
                    else
                        //noinspection deprecation
                        viewHolder.totalCommentsView.setTextColor(resources.getColor(R.color.secondary_text));
                    viewHolder.totalCommentsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommentScreen("media", row.mediaItem.id, false);
                        }
                    });
                }

                if (row.mediaItem.abuse) {
                    viewHolder.reportAbuseView.setVisibility(View.VISIBLE);
                    viewHolder.reportAbuseView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PostDetailActivity.this, LikedAbusedMemberActivity.class);
                            intent.putExtra("LikedAbusedMemberActivity#IS_LIKED", false);
                            intent.putExtra("LikedAbusedMemberActivity#ENTITY_TYPE", "media");
                            intent.putExtra("LikedAbusedMemberActivity#STRING_EXTRA_ID", row.mediaItem.id);
                            startActivity(intent);
                        }
                    });
                } else {
                    viewHolder.reportAbuseView.setVisibility(View.GONE);
                }

                if (row.mediaItem.liked)
                    //noinspection deprecation
                    viewHolder.likesButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_like_enable), null, null, null);
                else
                    //noinspection deprecation
                    viewHolder.likesButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_like_grey), null, null, null);
                viewHolder.likesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The handler reads the row's current mediaItem when tapped and requests
                        // the opposite of its liked flag.
                        final PostResource media = row.mediaItem;
                        //noinspection ConstantConditions
                        getActions().toggleLike("media", media.id, !media.liked);
                    }
                });

                viewHolder.moreOptionView.setVisibility(View.VISIBLE);
                viewHolder.moreOptionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the same media long-click menu that a long press on the row shows.
                        viewHolder.rootView.performLongClick();
                    }
                });

                // Followers get no comment button on media rows either, using the follower flag
                // copied from the post.
                if (row.mediaItem.follower) {
                    viewHolder.commentButton.setVisibility(View.GONE);
                } else {
                    viewHolder.commentButton.setVisibility(View.VISIBLE);
                    if (row.mediaItem.commented)
                        //noinspection deprecation
                        viewHolder.commentButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_comment_enable), null, null, null);
                    else
                        //noinspection deprecation
                        viewHolder.commentButton.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_comment_grey), null, null, null);
                    viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommentScreen("media", row.mediaItem.id, true);
                        }
                    });
                }

                // An empty media caption is hidden with INVISIBLE, which keeps its space. The post
                // row hides an empty caption with GONE.
                if (TextUtils.isEmpty(row.mediaItem.caption)) {
                    viewHolder.captionView.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.captionView.setVisibility(View.VISIBLE);
                    // Media captions are set as plain text rather than through setContent, so the
                    // see-more toggle listener from a post bind does not apply here.
                    viewHolder.captionView.setText(row.mediaItem.caption);
                    Linkify.addLinks(viewHolder.captionView, Linkify.ALL);
                }

                // The media box is bound last, after the counts and buttons, and it replaces the
                // container content on every bind.
                bindMediaBox(viewHolder, row.mediaItem);

                // On Long Click
                viewHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ArrayList<String> options = new ArrayList<>();
                        // Edit and delete appear when Person.hasPrivilege accepts the copied
                        // privilege with 8192, or when isOwnedByCurrentUser matches the uploader.
                        if (Person.hasPrivilege(row.mediaItem.privilege, 8192) || row.mediaItem.isOwnedByCurrentUser()) {
                            options.add(resources.getString(R.string.edit));
                            options.add(resources.getString(R.string.delete));
                        }

                        // Any non-video media item offers save to gallery, and mark abused is
                        // always added.
                        if (!row.mediaItem.isVideo())
                            options.add(resources.getString(R.string.save_to_gallery));
                        options.add(resources.getString(R.string.mark_abused));

                        // If there is nothing do not open dialog
                        if (options.isEmpty())
                            return true;

                        final String[] labelArray = options.toArray(new String[options.size()]);
                        showAlertDialog(createAlertDialogBuilder()
                                .setItems(labelArray, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        String selectedLabel = labelArray[item];
                                        if (resources.getString(R.string.edit).equals(selectedLabel)) {
                                            // The edit screen receives a post built from the
                                            // media's post-level fields, with a single resource
                                            // that carries the media's id, caption, image and
                                            // video URLs, membersOnly and mediaType.
                                            SocialPost post = row.mediaItem.toSocialPost();

                                            PostResource media = new PostResource();
                                            media.id = row.mediaItem.id;
                                            media.caption = row.mediaItem.caption;
                                            media.videoThumbnailUrl = row.mediaItem.videoThumbnailUrl;
                                            media.thumbnail = row.mediaItem.thumbnail;
                                            media.bigImage = row.mediaItem.bigImage;
                                            media.membersOnly = row.mediaItem.membersOnly;
                                            media.videoUrl = row.mediaItem.videoUrl;
                                            media.mediaType = row.mediaItem.mediaType;

                                            ArrayList<PostResource> resources = new ArrayList<>();
                                            resources.add(media);
                                            post.resources = resources;

                                            Intent intent = new Intent(PostDetailActivity.this, PostSocialMediaActivity.class);
                                            intent.putExtra("PostSocialMediaActivity#IS_EDIT_MODE", true);
                                            intent.putExtra("PostSocialMediaActivity#STRING_EXTRA_EDIT_MEDIA_ID", row.mediaItem.id);
                                            // The media type sent here is row.mediaItem.mediaType,
                                            // which holds the resource's own mediaType.
                                            intent.putExtra("PostSocialMediaActivity#MEDIA_TYPE", row.mediaItem.mediaType);

                                            Gson gson = new Gson();
                                            String json = gson.toJson(post, new TypeToken<SocialPost>() {
                                            }.getType());
                                            intent.putExtra("PostSocialMediaActivity#SOCIAL_POST_MODEL", json);
                                            startActivity(intent);
                                        } else if (resources.getString(R.string.delete).equals(selectedLabel)) {
                                            PostDetailActivity.this.showAlertDialog(createAlertDialogBuilder()
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(R.string.want_to_delete_media)
                                                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();

                                                            // Only this media item is deleted. After a 200
                                                            // status the post is reloaded and the screen stays
                                                            // open.
                                                            getActions().deleteMedia(row.mediaItem.id);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            );
                                        } else if (resources.getString(R.string.mark_abused).equals(selectedLabel)) {
                                            PostDetailActivity.this.showAlertDialog(createAlertDialogBuilder()
                                                    .setTitle(R.string.app_name)
                                                    .setMessage(R.string.want_to_mark_abuse_media)
                                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();

                                                            getActions().reportAbuse("media", row.mediaItem.id);
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            );
                                        } else if (resources.getString(R.string.save_to_gallery).equals(selectedLabel)) {
                                            checkPermissionAndRun(R.string.permission_for_storage,
                                                    R.string.need_to_allow_access_to_storage,
                                                    R.string.permission_toast_for_storage,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    new PermissionCallback() {
                                                        @Override
                                                        public void onGranted() {
                                                            Resources resources = getResources();
                                                            String result;
                                                            DiskCache diskCache = getImageLoader().getDiskCache();
                                                            File file = null;
                                                            if (diskCache != null)
                                                                file = DiskCacheUtils.findInCache(row.mediaItem.bigImage, diskCache);
                                                            if (file != null)
                                                                result = UiUtils.saveImageToGallery(file.getAbsolutePath(), PostDetailActivity.this);
                                                            else
                                                                result = null;

                                                            if (result != null)
                                                                result = resources.getString(R.string.image_saved_in_gallery);
                                                            else
                                                                result = resources.getString(R.string.unable_to_save_image);

                                                            PostDetailActivity.this.showAlertDialog(PostDetailActivity.this.createAlertDialogBuilder()
                                                                    .setTitle(R.string.app_name)
                                                                    .setMessage(result)
                                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    })
                                                            );
                                                        }

                                                        @Override
                                                        public void onDenied() {

                                                        }
                                                    }
                                            );
                                        }
                                    }
                                })
                        );
                        return true;
                    }
                });

                if ((row.mediaItem.comments == null) || row.mediaItem.comments.isEmpty()) {
                    viewHolder.commentLayout.setVisibility(View.GONE);
                } else {
                    viewHolder.commentLayout.setVisibility(View.VISIBLE);

                    viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openCommentScreen("media", row.mediaItem.id, false);
                        }
                    });

                    // The first-comment preview works as in the post branch, reading the media
                    // item's comments instead.
                    if (row.mediaItem.comments.get(0).noImage) {
                        getImageLoader().cancelDisplayTask(viewHolder.commentThumbnail);
                        viewHolder.commentInitialsView.setVisibility(View.VISIBLE);
                        viewHolder.commentInitialsView.setText(Person.getInitialNameLetters(row.mediaItem.comments.get(0).senderName));
                        int size = UiUtils.dpToPixels(36);
                        InitialsDrawable initialsDrawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(row.mediaItem.comments.get(0).senderName, null), Color.LTGRAY, 1);
                        viewHolder.commentThumbnail.setImageDrawable(initialsDrawable);
                        viewHolder.commentThumbnail.setOnClickListener(null);
                    } else {
                        viewHolder.commentInitialsView.setVisibility(View.GONE);
                        final ImageViewAware imageViewAware = new ImageViewAware(viewHolder.commentThumbnail, false);
                        getImageLoader().displayImage(row.mediaItem.comments.get(0).thumbnail, imageViewAware, getDisplayOptions(true),
                                new ImageFailListener(PostDetailActivity.this, imageViewAware));
                    }

                    viewHolder.repliedByView.setText((TextUtils.isEmpty(row.mediaItem.comments.get(0).senderName) ? "" : row.mediaItem.comments.get(0).senderName)
                    + (row.mediaItem.comments.get(0).isMemberIsYou() ? " (" + resources.getString(R.string.you) + ")" : ""));

                    viewHolder.postedDateView.setText(row.mediaItem.comments.get(0).getPrettyTime());

                    viewHolder.commentView.setText(row.mediaItem.comments.get(0).comment);
                    viewHolder.commentView.setMaxLines(1);
                    viewHolder.commentView.setEllipsize(TextUtils.TruncateAt.END);
                    Linkify.addLinks(viewHolder.commentView, Linkify.ALL);
                }
            }
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Every row, post or media, is inflated from the same layout, so there is only one
            // view type.
            return new PostViewHolder(inflater.inflate(R.layout.row_for_post_list, viewGroup, false));
        }

        /**
         * Keeps a reference to the given list and rebinds every row. loadPostDetail builds a new
         * list on each load, so the old one is never changed afterwards.
         */
        void replaceItems(ArrayList<PostRow> items) {
            this.items = items;
            notifyDataSetChanged();
        }

    }

    /**
     * Looks up a row's views once per holder. The header, counts, buttons, caption and media
     * container come from the post detail sub-layout, and the first-comment preview views come
     * from the comment sub-layout.
     */
    class PostViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private View postLayout;
        private View commentLayout;
        private ImageView memberThumbnail;
        private TextView posterNameView;
        private TextView postedOnView;
        private TextView initialsView;
        private TextView commentButton;
        private TextView likesButton;
        private ImageView moreOptionView;
        private ImageView shareView;
        private TextView totalCommentsView;
        private TextView totalLikesView;
        private ImageView reportAbuseView;
        private TextView repliedByView;
        private TextView commentView;
        private TextView postedDateView;
        private TextView commentInitialsView;
        private ImageView commentThumbnail;
        private TextView eventView;
        private TextView teamNameView;
        private SeeMoreTextView captionView;
        private LinearLayout mediaHolder;
        private RelativeLayout postedContainer;

        PostViewHolder(View view) {
            super(view);
            rootView = view;

            postLayout = view.findViewById(R.id.post_detail_layout);
            commentLayout = view.findViewById(R.id.user_comment_layout);

            // Every view here is found inside postLayout, so ids that the comment sub-layout also
            // uses resolve to the post header's views.
            postedContainer = (RelativeLayout) postLayout.findViewById(R.id.RelativeLayout_posted_container);
            teamNameView = (TextView) postLayout.findViewById(R.id.TextView_team_name);
            eventView = (TextView) postLayout.findViewById(R.id.TextView_view_media_event);
            captionView = (SeeMoreTextView) postLayout.findViewById(R.id.TextView_view_media_caption);
            posterNameView = (TextView) postLayout.findViewById(R.id.TextView_poster_name);
            postedOnView = (TextView) postLayout.findViewById(R.id.TextView_posted_on);
            totalLikesView = (TextView) postLayout.findViewById(R.id.TextView_total_likes);
            totalCommentsView = (TextView) postLayout.findViewById(R.id.TextView_total_comments);
            likesButton = (TextView) postLayout.findViewById(R.id.TextView_likes);
            commentButton = (TextView) postLayout.findViewById(R.id.TextView_comment);
            initialsView = (TextView) postLayout.findViewById(R.id.TextView_member_name_initials);
            mediaHolder = (LinearLayout) postLayout.findViewById(R.id.LinearLayout_media_holder);
            shareView = (ImageView) postLayout.findViewById(R.id.ImageView_share);
            // Sharing is never offered on this screen, and no bind path makes the share icon
            // visible again.
            shareView.setVisibility(View.GONE);
            moreOptionView = (ImageView) postLayout.findViewById(R.id.ImageView_more_option);
            memberThumbnail = (ImageView) postLayout.findViewById(R.id.ImageView_member_thumnail);
            reportAbuseView = (ImageView) postLayout.findViewById(R.id.ImageView_report_abuse);

            // The comment sub-layout reuses the thumbnail and initials ids of the post header.
            // Searching from commentLayout keeps the two sets of views apart.
            commentThumbnail = (ImageView) commentLayout.findViewById(R.id.ImageView_member_thumnail);
            repliedByView = (TextView) commentLayout.findViewById(R.id.TextView_replied_by);
            commentView = (TextView) commentLayout.findViewById(R.id.TextView_comment);
            postedDateView = (TextView) commentLayout.findViewById(R.id.TextView_posted_date);
            commentInitialsView = (TextView) commentLayout.findViewById(R.id.TextView_member_name_initials);
            // The preview row's own like icon and like count are always hidden, because this
            // screen shows only the comment text and sender.
            commentLayout.findViewById(R.id.ImageView_like).setVisibility(View.GONE);
            commentLayout.findViewById(R.id.TextView_total_likes).setVisibility(View.GONE);
        }
    }
}
