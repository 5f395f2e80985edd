/*
 * Shows one scheduled event's live coverage: a score panel with period and countdown, and a chat
 * list of posted messages, videos and attachments, refreshed by polling. onResume starts a refresh
 * timer and calls LiveEventService.loadLiveEventDetail, whose Retrofit callback posts the response
 * to CustomHandler, which fills the score panel, starts a CountdownTask, splits multi-attachment
 * messages into extra rows and hands them to MessageAdapter. The nested static classes reach the
 * screen through the static sInstance. They share mIsRequesting, which keeps loads from
 * overlapping, and mDownloadingUrls, which tracks downloads in progress. onPause detaches the
 * service and FileLoaderTask, so callbacks that arrive later take their detached branches.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.DeleteLiveMessage;
import com.brirorix.instateam.model.FileInformation;
import com.brirorix.instateam.model.LiveChatScore;
import com.brirorix.instateam.model.LiveMessage;
import com.brirorix.instateam.model.LiveScheduleDetailResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.AvatarHelper;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

public class LiveEventDetailActivity extends BaseActivity {

    /**
     * Latest instance of this screen, set in onCreate and again in onActivityResult. The static
     * nested classes (CustomHandler, CountdownTask, LiveEventService, FileLoaderTask) hold no
     * reference to an activity they can render with, so they read and write this screen's fields
     * and views through this field.
     */
    static LiveEventDetailActivity sInstance;
    private CustomRecyclerView mChatList;
    /**
     * The one dialog currently shown; showAppDialog dismisses it before building a replacement,
     * onPause dismisses it, and the button listeners close it through this field rather than
     * through their own DialogInterface argument.
     */
    private AlertDialog mDialog;
    private DisplayImageOptions mDisplayOptions;

    /**
     * Whether live-update notifications are on for this event. It picks the bell icon in
     * onCreateOptionsMenu and the toggle's start state, is saved across recreation, and is flipped
     * only after the server confirms the change in ToggleClickListener.
     */
    boolean mLiveUpdate;
    /**
     * Created lazily by getService; onCreate also replaces it with a fresh instance and attaches
     * this activity before any load can run.
     */
    private LiveEventService mService;

    /**
     * Periodic poll timer. startTimer always builds a new Timer, because a canceled
     * java.util.Timer cannot schedule further tasks.
     */
    private Timer mRefreshTimer;
    private RefreshTimerTask mRefreshTask;
    /**
     * CustomHandler created in onCreate on the main thread, so the render messages and runnables
     * posted to it from timer threads run on the UI thread.
     */
    private Handler mHandler;

    /**
     * Counts the match clock down; replaced on every render that carries a score and canceled in
     * onPause.
     */
    private Timer mCountdownTimer;
    private TimerTask mCountdownTask;

    /**
     * Required key for every request; onCreate finishes the screen when it is null or empty.
     * Package-private so the static nested classes can read it through sInstance.
     */
    String mScheduleId;
    private String mScheduleType;
    private String mScheduleName;
    private String mPeriod;
    /**
     * Scores passed in by the launcher; -1 is the default when the extra or saved value is
     * missing. They are only forwarded to the edit-score screen opened from onCreate, while the
     * panel itself shows the values from the server.
     */
    private int mHomeScore;
    private int mOpponentScore;
    private long mTimeRemaining;
    private String mTeamId;
    /**
     * Privilege bit mask of the current user, tested with Person.hasPrivilege to decide whether
     * other people's messages may be deleted.
     */
    private int mPrivilege;

    /**
     * False until the first render has scrolled the list; the first render always scrolls to the
     * newest row.
     */
    private boolean mHasScrolled;
    /**
     * Request to scroll to the last row on the next render; set by onResume after a post and by
     * the render logic, and cleared once the scroll is done.
     */
    private boolean mShouldScroll;
    /**
     * Item count after the previous render, used to tell whether new rows arrived and whether the
     * user was at the bottom.
     */
    private int mLastItemCount;

    /**
     * Launch flags that make onCreate open the send-message screen or the edit-score screen right
     * away; they are also saved in the instance state.
     */
    private boolean mLaunchPostMessage;
    private boolean mLaunchPostMedia;
    private boolean mLaunchEditScore;

    private boolean mIsFinalScoreSet;
    private boolean mIsPastEvent;

    /**
     * Set when the send-message screen returns RESULT_OK; onResume consumes it to append the
     * just-posted message before the next fetch arrives.
     */
    private boolean mHasNewMessage;

    /**
     * Whether the user only follows the event; read from extras first and then overwritten by each
     * successful load with the server's follower flag.
     */
    private boolean mIsFollower;

    private MessageAdapter mAdapter;
    private NpaLinearLayoutManager mLayoutManager;
    private LiveScheduleDetailResponse mScheduleDetail;
    private ImageLoader mImageLoader;
    /**
     * URLs of attachments being fetched right now. AttachmentClickListener and the image-load
     * listener add to it, completion and failure remove from it, and row binding consults it so a
     * recycled row for the same URL keeps showing progress.
     */
    ArrayList<String> mDownloadingUrls;

    private AvatarHelper mImageManager;

    /**
     * Lazily fetches the AvatarHelper singleton, used for its disk cache lookup, attachment
     * loading and sharing.
     */
    private AvatarHelper getImageManager() {
        if (mImageManager == null) {
            mImageManager = AvatarHelper.getInstance();
        }
        return mImageManager;
    }

    final ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = ImageLoader.getInstance();
        }
        return mImageLoader;
    }

    private DisplayImageOptions mPersonDisplayOptions;

    /**
     * Returns one of two option sets, each built once per activity and cached in a field. Avatars
     * use the person icon as loading, empty and failure placeholder and draw the bitmap as a
     * circle with a light gray border 1.0 wide; everything else uses a plain ghost-white
     * placeholder. Both sets cache in memory and on disk and decode to ARGB_8888.
     */
    final DisplayImageOptions getDisplayOptions(boolean isAvatar) {
        if (isAvatar) {
            if (mPersonDisplayOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
                mPersonDisplayOptions = builder.build();
            }
            return mPersonDisplayOptions;
        } else {
            if (mDisplayOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.color.ghost_white);
                builder.showImageForEmptyUri(R.color.ghost_white);
                builder.showImageOnFail(R.color.ghost_white);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                mDisplayOptions = builder.build();
            }
            return mDisplayOptions;
        }
    }

    /**
     * Lazily creates the service; a service made here has no activity until setActivity is called,
     * so its loads return early until then.
     */
    final LiveEventService getService() {
        if (mService == null) {
            mService = new LiveEventService();
        }
        return mService;
    }

    /**
     * Guards loadLiveEventDetail against overlapping requests: set before a fetch is sent and
     * cleared on every early return and in every callback branch. deleteMessage and
     * isNetworkAvailable clear it too.
     */
    private boolean mIsRequesting;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before onResume when a child screen returns, so flags set here are seen by the
        // onResume that follows.
        Logger.logMessage("LiveEventDetailActivity", "onActivityResult()");
        // Points sInstance back at this instance, because a child screen may have been opened
        // while another instance was the latest one.
        sInstance = this;
        if (!isFinishing()) {
            sInstance.hideProgressIndicator();
            // Request code 1 is the send-message screen; on RESULT_OK only a flag is set, and
            // onResume appends the message that MainApplication holds.
            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    mHasNewMessage = true;
                }
            } else if (requestCode == 2) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        boolean isFinalScoreDeleted = data.getBooleanExtra("CommonConstants#IS_FINAL_SCORE_DELETED", false);
                        if (isFinalScoreDeleted) {
                            mIsFinalScoreSet = false;
                        } else {
                            mIsFinalScoreSet = data.getBooleanExtra("CommonConstants#IS_FINAL_SCORE_ADDED", false);
                        }
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("LiveEventDetailActivity", "onCreate()");
        setContentView(R.layout.activity_team_chat_list);
        // Saved state wins over the launch intent, so values refreshed while running, such as
        // mIsFollower, are kept after recreation. Intent extras are read only when the intent
        // carries a bundle; otherwise every field keeps its Java default, including 0 rather than
        // -1 for the scores.
        if (savedInstanceState != null) {
            mScheduleId = savedInstanceState.getString("LiveEventDetailActivity#SCHEDULE_ID");
            mScheduleType = savedInstanceState.getString("LiveEventDetailActivity#SCHEDULE_TYPE");
            mScheduleName = savedInstanceState.getString("LiveEventDetailActivity#SCHEDULE_NAME");
            mIsFollower = savedInstanceState.getBoolean("LiveEventDetailActivity#IS_FOLLOWER");
            mLaunchPostMessage = savedInstanceState.getBoolean("LiveEventDetailActivity#IS_LAUNCH_POST_MESSAGE");
            mLaunchPostMedia = savedInstanceState.getBoolean("LiveEventDetailActivity#IS_LAUNCH_POST_MEDIA");
            mLaunchEditScore = savedInstanceState.getBoolean("LiveEventDetailActivity#IS_LAUNCH_EDIT_SCORE");
            mPeriod = savedInstanceState.getString("LiveEventDetailActivity#PERIOD");
            mHomeScore = savedInstanceState.getInt("LiveEventDetailActivity#HOME_SCORE", -1);
            mOpponentScore = savedInstanceState.getInt("LiveEventDetailActivity#OPPONENT_SCORE", -1);
            mTimeRemaining = savedInstanceState.getLong("LiveEventDetailActivity#TIME_REMAINING");
            mTeamId = savedInstanceState.getString("LiveEventDetailActivity#TEAM_ID");
            mPrivilege = savedInstanceState.getInt("LiveEventDetailActivity#PRIVILAGE");
            mIsFinalScoreSet = savedInstanceState
                    .getBoolean("LiveEventDetailActivity#IS_FINAL_SCORE_SET");
            mIsPastEvent = savedInstanceState
                    .getBoolean("LiveEventDetailActivity#IS_PAST_EVENT");
            mLiveUpdate = savedInstanceState.getBoolean("LiveEventDetailActivity#LIVE_UPDATE");
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    mScheduleId = intent.getStringExtra("LiveEventDetailActivity#SCHEDULE_ID");
                    mScheduleType = intent.getStringExtra("LiveEventDetailActivity#SCHEDULE_TYPE");
                    mScheduleName = intent.getStringExtra("LiveEventDetailActivity#SCHEDULE_NAME");
                    mIsFollower = intent.getBooleanExtra("LiveEventDetailActivity#IS_FOLLOWER", false);
                    mLaunchPostMessage = intent.getBooleanExtra("LiveEventDetailActivity#IS_LAUNCH_POST_MESSAGE", false);
                    mLaunchPostMedia = intent.getBooleanExtra("LiveEventDetailActivity#IS_LAUNCH_POST_MEDIA", false);
                    mLaunchEditScore = intent.getBooleanExtra("LiveEventDetailActivity#IS_LAUNCH_EDIT_SCORE", false);
                    mPeriod = intent.getExtras().getString("LiveEventDetailActivity#PERIOD");
                    mHomeScore = intent.getExtras().getInt("LiveEventDetailActivity#HOME_SCORE", -1);
                    mOpponentScore = intent.getExtras().getInt("LiveEventDetailActivity#OPPONENT_SCORE", -1);
                    mTimeRemaining = intent.getExtras().getLong("LiveEventDetailActivity#TIME_REMAINING");
                    mTeamId = intent.getStringExtra("LiveEventDetailActivity#TEAM_ID");
                    mPrivilege = intent.getIntExtra("LiveEventDetailActivity#PRIVILAGE", 0);
                    mIsFinalScoreSet = intent.getBooleanExtra("LiveEventDetailActivity#IS_FINAL_SCORE_SET", false);
                    mIsPastEvent = intent.getBooleanExtra("LiveEventDetailActivity#IS_PAST_EVENT", false);
                    mLiveUpdate = intent.getBooleanExtra("LiveEventDetailActivity#LIVE_UPDATE", false);
                }
            }
        }

        // TextUtils.isEmpty treats null and an empty string alike, so a launch with no extras ends
        // here before sInstance, the service, the handler or any view is set up.
        if (TextUtils.isEmpty(mScheduleId)) {
            // schedule id is missing, no need to go further
            finish();
            return;
        }
        // sInstance must be set before bindViews, which looks up views and resources through
        // sInstance rather than this.
        sInstance = this;
        // A fresh service with this activity attached, so a load started before onResume would not
        // be dropped by the null-activity checks.
        mService = new LiveEventService();
        mService.setActivity(this);
        mHandler = new CustomHandler(this);
        // Starts empty on every creation; downloads in progress are not carried across recreation.
        mDownloadingUrls = new ArrayList<String>();
        Logger.logMessage("LiveEventDetailActivity", "onCreate(): mPrivilege = " + mPrivilege + ", " +
                "mPointsScored = " + mHomeScore + ", mPointsLose = " + mOpponentScore);
        bindViews();
        initActionBar();
        loadBannerAd((AdView) findViewById(R.id.ad_view));
        // Posting wins over score editing: when both launch flags are set, only the send-message
        // screen opens. The media flag tells that screen to start with media selection.
        if (mLaunchPostMedia || mLaunchPostMessage) {
            // launch send message activity
            Intent intent = new Intent(sInstance, SendLiveMessageActivity.class);
            intent.putExtra("SendLiveMessageActivity#STRING_EXTRA_SCHEDULE_ID",
                    mScheduleId);
            intent.putExtra("SendLiveMessageActivity#IS_MEDIA_SELECTED",
                    mLaunchPostMedia);
            // Request code 1 routes the result to the new-message branch of onActivityResult.
            startActivityForResult(intent, 1);
        } else if (mLaunchEditScore) {
            // launch edit score
            Intent intent = new Intent(sInstance,
                    EditLiveEventDetailActivity.class);
            // Unlike the listeners in bindViews, this launch passes period, scores and time
            // remaining from the launcher's extras, since no detail has been fetched yet at this
            // point.
            intent.putExtra("EditLiveEventDetailActivity#TEAM_ID", sInstance.mTeamId);
            intent.putExtra("EditLiveEventDetailActivity#SCHEDULE_ID", sInstance.mScheduleId);
            intent.putExtra("EditLiveEventDetailActivity#PRIVILEGE", sInstance.mPrivilege);
            intent.putExtra("EditLiveEventDetailActivity#PERIOD", mPeriod);
            intent.putExtra("EditLiveEventDetailActivity#HOME_SCORE", mHomeScore);
            intent.putExtra("EditLiveEventDetailActivity#OPPONENT_SCORE", mOpponentScore);
            intent.putExtra("EditLiveEventDetailActivity#TIME_REMAINING", mTimeRemaining);
            intent.putExtra("EditLiveEventDetailActivity#IS_FINAL_SCORE_SET",
                    mIsFinalScoreSet);
            // Request code 2 routes the result to the final-score branch of onActivityResult.
            sInstance.startActivityForResult(intent, 2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time. Share appears only after a render stored a
        // detail whose score has a home score other than -1, the bell icon mirrors mLiveUpdate,
        // and the add item is offered only to non-followers of events that are not past. The
        // handler and the toggle listener call refreshOptionsMenu after changing these inputs.
        menu.clear();

        if (mScheduleDetail != null && mScheduleDetail.score != null && mScheduleDetail.score.homeScore != -1) {
            getMenuInflater().inflate(R.menu.share_menu, menu);
        }
        getMenuInflater().inflate(R.menu.notification_menu, menu);
        MenuItem notificationItem = menu.findItem(R.id.menu_notification);
        notificationItem.setIcon(mLiveUpdate ? R.drawable.ic_action_bell
                : R.drawable.ic_action_bell_off);

        if (!mIsFollower && !mIsPastEvent) {
            getMenuInflater().inflate(R.menu.add_new_item_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("LiveEventDetailActivity", "onDestroy()");
        // Drops pending render messages and refresh runnables, so none of them runs against a
        // destroyed screen.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        MainApplication application = (MainApplication) getApplication();
        // Clears the message handed over by the send-message screen, so a later screen does not
        // append it again in onResume.
        application.setLiveMessage(null);
        RequestManager.getInstance().resetDeleteLiveConversationService();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first search key press and a long menu press, so neither reaches the
        // default handling; all other keys go to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("LiveEventDetailActivity", "onOptionsItemSelected()");
        // Each handled item still falls through to the superclass call at the end.
        switch (item.getItemId()) {
            // Request code 1 makes onActivityResult flag a new message. Unlike the launch in
            // onCreate, this passes the team id and no media flag.
            case R.id.menu_add_item:
                Intent intent = new Intent(sInstance, SendLiveMessageActivity.class);
                intent.putExtra("SendLiveMessageActivity#STRING_EXTRA_SCHEDULE_ID",
                        mScheduleId);
                intent.putExtra("SendLiveMessageActivity#TEAM_ID", mTeamId);
                startActivityForResult(intent, 1);
                break;
            case R.id.menu_notification:
                showSetNotificationDialog();
                break;
            case R.id.menu_share:
                Resources resources = sInstance.getResources();
                String text = "";
                // Without a loaded detail the shared text stays empty, but the chooser still opens
                // with the subject. The menu item itself only exists once a score is set.
                if (mScheduleDetail != null && mScheduleDetail.score.homeScore != -1) {
                    // Builds the event label: name "Final" and type "Home Game" give "Final (Home
                    // Game)"; an empty name gives " (Home Game)", and both empty give an empty
                    // label.
                    StringBuilder stringBuilder = new StringBuilder();
                    if (!TextUtils.isEmpty(mScheduleDetail.scheduleName)) {
                        stringBuilder.append(mScheduleDetail.scheduleName);
                    }
                    if (!TextUtils.isEmpty(mScheduleDetail.scheduleType)) {
                        stringBuilder.append(" (" + mScheduleDetail.scheduleType + ")");
                    }
                    String teamName = mScheduleDetail.teamName;
                    String vs = resources.getString(R.string.vs);
                    String opponent = mScheduleDetail.opponentName;
                    String scoreString = teamName + " " + vs + " " + opponent;

                    // Fills the share template with three arguments in this order: the score such
                    // as "3 - 1", the matchup such as "Eagles vs Hawks" using the localized vs
                    // word, and the event label built above.
                    text = String.format(resources.getString(R.string.share_scores_message),
                            (mScheduleDetail.score.homeScore + " - " + mScheduleDetail.score.opponentScore), scoreString,
                            stringBuilder.toString());
                }

                Intent shareIntent = new Intent();
                // Plain-text ACTION_SEND through a chooser, so the user picks the receiving app
                // each time.
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text); //Share content
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_scores_subject));
                startActivity(Intent.createChooser(shareIntent, resources.getText(R.string.share_scores)));
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("LiveEventDetailActivity", "onPause()");
        // Detaching the service and FileLoaderTask makes in-flight callbacks take their
        // no-activity branches, which only clean up state instead of toasting or rendering.
        getService().setActivity(null);
        FileLoaderTask.setCurrentActivity(null);
        if (mDialog != null) {
            mDialog.dismiss();
        }

        // Stops polling and the match clock while hidden. The clock is not restarted by onResume
        // directly; it comes back with the first render after the fresh load.
        stopTimer();
        if (sInstance != null) {
            if (sInstance.mCountdownTimer != null) {
                sInstance.mCountdownTimer.cancel();
            }
            if (sInstance.mCountdownTask != null) {
                sInstance.mCountdownTask.cancel();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("LiveEventDetailActivity", "onResume()");
        // Appends the message just posted to the current list so it shows before the server
        // returns it, then asks the next render to scroll to the end again. It is appended only
        // when an adapter already exists.
        if (mHasNewMessage) {
            mHasNewMessage = false;
            mShouldScroll = true;
            MainApplication application = (MainApplication) sInstance.getApplication();
            LiveMessage liveMessage = application.getLiveMessage();
            if (liveMessage != null && mAdapter != null) {
                ArrayList<LiveMessage> messages = mAdapter.getMessages();
                if (messages != null) {
                    messages.add(liveMessage);
                }
                mAdapter.notifyDataSetChanged();
                // Scrolls to the appended row; with one message in the list the target is position
                // 0.
                mLayoutManager.scrollToPosition(mAdapter.getItemCount() - 1);
            }
        }

        // Order matters: the timer starts first, and the service gets its activity before
        // loadLiveEventDetail, which returns at once while mActivity is null. The immediate load
        // stops the timer again until its response arrives.
        startTimer();
        FileLoaderTask.setCurrentActivity(this);
        getService().setActivity(this);
        getService().loadLiveEventDetail();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys onCreate reads back. The fetched detail, the message list and the
        // scroll state are not saved; they are fetched again on resume.
        outState.putString("LiveEventDetailActivity#TEAM_ID", mTeamId);
        outState.putString("LiveEventDetailActivity#SCHEDULE_ID", mScheduleId);
        outState.putString("LiveEventDetailActivity#SCHEDULE_TYPE", mScheduleType);
        outState.putString("LiveEventDetailActivity#SCHEDULE_NAME", mScheduleName);
        outState.putString("LiveEventDetailActivity#PERIOD", mPeriod);
        outState.putInt("LiveEventDetailActivity#HOME_SCORE", mHomeScore);
        outState.putInt("LiveEventDetailActivity#OPPONENT_SCORE", mOpponentScore);
        outState.putInt("LiveEventDetailActivity#PRIVILAGE", mPrivilege);
        outState.putLong("LiveEventDetailActivity#TIME_REMAINING", mTimeRemaining);
        outState.putBoolean("LiveEventDetailActivity#IS_FOLLOWER", mIsFollower);
        outState.putBoolean("LiveEventDetailActivity#IS_LAUNCH_POST_MESSAGE", mLaunchPostMessage);
        outState.putBoolean("LiveEventDetailActivity#IS_LAUNCH_POST_MEDIA", mLaunchPostMedia);
        outState.putBoolean("LiveEventDetailActivity#IS_LAUNCH_EDIT_SCORE", mLaunchEditScore);
        outState.putBoolean("LiveEventDetailActivity#IS_FINAL_SCORE_SET", mIsFinalScoreSet);
        outState.putBoolean("LiveEventDetailActivity#IS_PAST_EVENT", mIsPastEvent);
        outState.putBoolean("LiveEventDetailActivity#LIVE_UPDATE", mLiveUpdate);

        super.onSaveInstanceState(outState);
    }

    private void bindViews() {
        Logger.logMessage("LiveEventDetailActivity", "bindViews()");
        mChatList = (CustomRecyclerView) findViewById(R.id.RecyclerView_team_chat_list);

        // Rows are laid out from the top (stackFromEnd false); keeping the newest message in view
        // is done by explicit scrollToPosition calls in the handler and in onResume.
        mLayoutManager = new NpaLinearLayoutManager(LiveEventDetailActivity.this);
        mLayoutManager.setStackFromEnd(false);
        mChatList.setLayoutManager(mLayoutManager);

        // Followers get no edit arrow and a follower-specific empty text; past events use the
        // past-event text for both roles.
        if (mIsFollower) {
            sInstance.findViewById(R.id.ImageView_right_arrow).setVisibility(View.INVISIBLE);
            TextView messageTxt = (TextView) sInstance.findViewById(R.id.TextView_live_chat_no_message_found);
            messageTxt.setText(sInstance.getResources().getString(
                    mIsPastEvent ? R.string.empty_live_chat_detail_message_for_past_event
                            : R.string.empty_live_chat_detail_message_for_follower));
        } else {
            TextView messageTxt = (TextView) sInstance.findViewById(R.id.TextView_live_chat_no_message_found);
            messageTxt.setText(sInstance.getResources().getString(
                    mIsPastEvent ? R.string.empty_live_chat_detail_message_for_past_event
                            : R.string.empty_live_chat_detail_message));
            // For past events the whole score panel is hidden; otherwise taps on either team block
            // or the vs label are forwarded to the score container, so the whole panel opens the
            // editor.
            if (mIsPastEvent) {
                findViewById(R.id.RelativeLayout_score_container).setVisibility(View.GONE);
            } else {
                findViewById(R.id.RelativeLayout_team_1_info_container).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sInstance.findViewById(R.id.RelativeLayout_score_container).performClick();
                    }
                });

                findViewById(R.id.RelativeLayout_team_2_info_container).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sInstance.findViewById(R.id.RelativeLayout_score_container).performClick();
                    }
                });

                findViewById(R.id.TextView_vs_label).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        sInstance.findViewById(R.id.RelativeLayout_score_container).performClick();
                    }
                });

                // This first listener sends only ids, privilege and the final-score flag. A
                // successful load later replaces it with one that also passes the current period,
                // scores and time remaining.
                findViewById(R.id.RelativeLayout_score_container).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // launch edit score
                        Intent intent = new Intent(sInstance,
                                EditLiveEventDetailActivity.class);
                        intent.putExtra("EditLiveEventDetailActivity#TEAM_ID", mTeamId);
                        intent.putExtra("EditLiveEventDetailActivity#SCHEDULE_ID", mScheduleId);
                        intent.putExtra("EditLiveEventDetailActivity#PRIVILEGE", mPrivilege);
                        intent.putExtra("EditLiveEventDetailActivity#IS_FINAL_SCORE_SET",
                                mIsFinalScoreSet);
                        // Request code 2 routes the edited final-score flags back through
                        // onActivityResult.
                        startActivityForResult(intent, 2);
                    }
                });
            }
        }
    }

    private void initActionBar() {
        Logger.logMessage("LiveEventDetailActivity", "initActionbarItems()");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected answers with
        // finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!TextUtils.isEmpty(mScheduleName)) {
            getSupportActionBar().setSubtitle(mScheduleName);
        }
    }

    /**
     * Builds one of three dialogs chosen by id and shows it as mDialog, after dismissing any
     * dialog still open. The args bundle must hold the keys that id reads; ids other than 1, 62
     * and 129 give an empty dialog with only the key listener set.
     */
    private void showAppDialog(int id, final Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallows the first press of the search key while the dialog is up; returning
                // false lets every other key, including back, work as usual.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });

        switch (id) {
            // simple dialog with an OK button
            case 1:
                builder.setTitle(args.getString("LiveEventDetailActivity#DIALOG_TITLE"));
                builder.setMessage(args.getString("LiveEventDetailActivity#DIALOG_MESSAGE"));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                    }
                });
                break;

            // yes / no confirmation for deleting a message
            case 62:
                builder.setTitle(args.getString("LiveEventDetailActivity#DIALOG_TITLE"));
                builder.setMessage(args.getString("LiveEventDetailActivity#DIALOG_MESSAGE"));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delete message
                        mDialog.dismiss();
                        // The id comes from the bundle that the options dialog copied into this
                        // confirmation. The list is not changed here; the deleted row disappears
                        // when a later poll replaces the list.
                        getService().deleteMessage(
                                args.getString("LiveEventDetailActivity#DIALOG_MESSAGE_ID"));
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                    }
                });
                break;

            // Show options to copy, delete, share the message
            case 129:
                // With delete enabled the list is Delete, Copy, Share; otherwise Copy, Share.
                // Clicks are matched by label text instead of index, because index 0 means Delete
                // in one list and Copy in the other.
                final boolean isDeleteEnabled = args
                        .getBoolean("LiveEventDetailActivity#DIALOG_IS_DELETE_ENABLE");
                final String[] labels;
                final Resources resources = sInstance.getResources();
                if (isDeleteEnabled) {
                    labels = new String[]
                            {
                                    resources.getString(R.string.delete),
                                    resources.getString(R.string.copy_message),
                                    resources.getString(R.string.label_share)
                            };
                } else {
                    labels = new String[]
                            {
                                    resources.getString(R.string.copy_message),
                                    resources.getString(R.string.label_share)
                            };
                }
                builder.setItems(labels, new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (labels[which].equals(resources.getString(R.string.copy_message))) {
                            String message = args.getString("LiveEventDetailActivity#DIALOG_SHARE_MESSAGE");
                            // A null message is copied as an empty string, so the clip is still
                            // created.
                            if (TextUtils.isEmpty(message)) {
                                message = "";
                            }

                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText(
                                    getResources().getString(R.string.copied_text),
                                    message);
                            clipboard.setPrimaryClip(clipData);
                            ToastUtils.showToast(R.string.msg_copied, sInstance, false);
                        } else if (labels[which].equals(resources.getString(R.string.label_share))) {
                            // Type -1 is the default when no type was stored; only attachment
                            // long-presses pass a real type and URL, and every other row passes -1
                            // and a null URL.
                            ShareUtil.shareFile(args
                                            .getByte("LiveEventDetailActivity#DIALOG_SHARE_FILE_TYPE",
                                                    (byte) -1),
                                    args.getString("LiveEventDetailActivity#DIALOG_SHARE_FILE_URL"),
                                    args.getString("LiveEventDetailActivity#DIALOG_SHARE_MESSAGE"),
                                    getImageManager(),
                                    sInstance);
                        } else if (labels[which].equals(resources.getString(R.string.delete))) {
                            // Copies the whole bundle so the message id survives into the
                            // confirmation dialog, then replaces the empty title and message with
                            // the app name and the confirmation question.
                            Bundle bundle = new Bundle(args);
                            bundle.putString("LiveEventDetailActivity#DIALOG_TITLE",
                                    resources.getString(R.string.app_name));
                            bundle.putString("LiveEventDetailActivity#DIALOG_MESSAGE",
                                    resources.getString(R.string.want_to_delete_message));

                            sInstance.showAppDialog(62, bundle);

                        }
                    }
                });
                break;

            default:
                break;
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = builder.create();
        // Tapping outside cancels the dialog without running any button action.
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    private void showSetNotificationDialog() {
        // Hosts a ToggleButton in a custom layout; the server call lives in ToggleClickListener,
        // and this dialog only closes itself.
        Logger.logLine("LiveEventDetailActivity", "showSetNotificationDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater dialogInflater = LayoutInflater.from(this);
        View view = dialogInflater.inflate(R.layout.dialog_set_notification, null);
        builder.setView(view);
        final ToggleButton toggleNotification = (ToggleButton) view
                .findViewById(R.id.ToggleButton_event_notification);

        // Starts from the current flag; the listener swaps the toggle for a progress bar while the
        // request runs.
        toggleNotification.setChecked(mLiveUpdate);
        toggleNotification.setOnClickListener(new ToggleClickListener(this, toggleNotification, view));
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mDialog.dismiss();
            }
        });

        // Replaces mDialog without dismissing the previous one, unlike showAppDialog.
        mDialog = builder.create();
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
    }

    private void startTimer() {
        Logger.logLine("LiveEventDetailActivity", "startTimer()");
        // Cancels any running timer first so that at most one refresh timer exists, then builds a
        // new Timer because a canceled one cannot be reused.
        stopTimer();
        mRefreshTimer = new Timer();
        mRefreshTask = new RefreshTimerTask();
        // The property is in seconds and defaults to 2000 ms; "5" gives 5000 ms, and an unparsable
        // value is logged and keeps the default.
        String intervalStr = MainApplication.getAppProperty("ANDROID_MESSAGE_REFRESH_INTERVAL");
        int interval = 2000;
        if (!TextUtils.isEmpty(intervalStr)) {
            try {
                interval = Integer.parseInt(intervalStr) * 1000;
            } catch (Exception e) {
                Logger.recordMessage("LiveEventDetailActivity", "startTimer(): Exception: " + e);
            }
        }
        // The first run comes after 1000 ms. loadLiveEventDetail stops this timer when it sends a
        // request and its callbacks call startTimer again, so after each answered request the next
        // one starts about 1 s later; the interval only governs repeats while loads return early,
        // for example when offline or while another request is pending.
        mRefreshTimer.schedule(mRefreshTask, 1000, interval);
    }

    /**
     * Timer.cancel has no effect on an already canceled timer, so repeated calls are harmless; the
     * field keeps the dead timer until startTimer replaces it.
     */
    private void stopTimer() {
        Logger.logLine("LiveEventDetailActivity", "stopTimer()");
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
    }

    /**
     * Runs on the main thread and handles only message 1, the render request sent by
     * loadLiveEventDetail. The weak reference only tells whether the creating activity still
     * exists; all rendering goes through sInstance.
     */
    static class CustomHandler extends Handler {

        private WeakReference<Activity> mActivityRef;

        public CustomHandler(Activity activity) {
            mActivityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.logLine("LiveEventDetailActivity", "CustomHandler: handleMessage()");
            if (msg != null) {
                // Skips rendering when the activity has been collected or no instance exists, so a
                // late message cannot touch views.
                if (mActivityRef.get() != null && sInstance != null) {
                    switch (msg.what) {
                        // render live event detail
                        case 1:
                            Logger.logLine("LiveEventDetailActivity",
                                    "CustomHandler: handleMessage(): RENDER_LIVE_EVENT_DETAIL");
                            // The response may be null; the else branch at the end then shows an
                            // empty score panel for score-type events.
                            final LiveScheduleDetailResponse liveEvent = (LiveScheduleDetailResponse) msg.obj;
                            TextView ourTeamPoints;
                            TextView updatedBy;
                            final TextView period;
                            final TextView timeRemaining;
                            final TextView timeRemainigLabel;
                            final TextView addPoints;
                            TextView matchPeriod;
                            boolean isScoreType = false;
                            MessageAdapter adapter;

                            timeRemaining = (TextView) sInstance
                                    .findViewById(R.id.TextView_time_remaining);

                            timeRemainigLabel = (TextView) sInstance
                                    .findViewById(R.id.TextView_time_remaining_label);

                            addPoints = (TextView) sInstance.findViewById(R.id.TextView_add_scores);

                            matchPeriod = (TextView) sInstance.findViewById(R.id.TextView_period_label);

                            Resources resources = sInstance.getResources();
                            // Case-insensitive match against three localized type names; only
                            // those types show a score panel, and any other type hides it.
                            isScoreType = sInstance.mScheduleType
                                    .equalsIgnoreCase(resources.getString(R.string.away_game))
                                    || sInstance.mScheduleType
                                    .equalsIgnoreCase(resources.getString(R.string.home_game))
                                    || sInstance.mScheduleType
                                    .equalsIgnoreCase(resources.getString(R.string.tournament));

                            if (liveEvent != null) {
                                // Past events never show the panel even for score types.
                                // mScheduleDetail is stored only on this path, so the share item
                                // and the detailed edit extras exist only for current score-type
                                // events.
                                if (isScoreType && !sInstance.mIsPastEvent) {
                                    sInstance
                                            .findViewById(R.id.RelativeLayout_score_container)
                                            .setVisibility(View.VISIBLE);

                                    sInstance.findViewById(R.id.view_separator)
                                            .setVisibility(View.VISIBLE);

                                    sInstance.mScheduleDetail = liveEvent;
                                    if (liveEvent.score != null) {
                                        // The add-score prompt starts hidden and loses its
                                        // listener; it comes back below only when nothing at all
                                        // has been recorded.
                                        addPoints.setVisibility(View.GONE);
                                        addPoints
                                                .setOnClickListener(null);

                                        // check if score is set
                                        if (liveEvent.score.homeScore == -1) {
                                            // no score set
                                            sInstance
                                                    .findViewById(R.id.RelativeLayout_team_1_info_container)
                                                    .setVisibility(View.GONE);

                                            sInstance
                                                    .findViewById(R.id.RelativeLayout_team_2_info_container)
                                                    .setVisibility(View.GONE);

                                            sInstance
                                                    .findViewById(R.id.TextView_vs_label)
                                                    .setVisibility(View.GONE);

                                        } else {
                                            // A real score shows both team blocks and the vs label
                                            // again, since an earlier render may have hidden them.
                                            sInstance
                                                    .findViewById(R.id.RelativeLayout_team_1_info_container)
                                                    .setVisibility(View.VISIBLE);

                                            sInstance
                                                    .findViewById(R.id.RelativeLayout_team_2_info_container)
                                                    .setVisibility(View.VISIBLE);

                                            sInstance
                                                    .findViewById(R.id.TextView_vs_label)
                                                    .setVisibility(View.VISIBLE);

                                            ourTeamPoints = (TextView) sInstance
                                                    .findViewById(R.id.TextView_our_team_score);

                                            ourTeamPoints.setText("" + liveEvent.score.homeScore);

                                            ourTeamPoints = (TextView) sInstance
                                                    .findViewById(R.id.TextView_opponent_team_score);

                                            ourTeamPoints.setText("" + liveEvent.score.opponentScore);

                                            // Both numbers share one color: black for a tie, the
                                            // primary color when the home side leads (3-1) and red
                                            // when it trails (1-3).
                                            if (liveEvent.score.homeScore == liveEvent.score.opponentScore) {
                                                ((TextView) sInstance
                                                        .findViewById(R.id.TextView_our_team_score))
                                                        .setTextColor(sInstance.getResources()
                                                                .getColor(android.R.color.black));
                                                ((TextView) sInstance
                                                        .findViewById(R.id.TextView_opponent_team_score))
                                                        .setTextColor(sInstance.getResources().getColor(
                                                                android.R.color.black));
                                            } else if (liveEvent.score.homeScore > liveEvent.score.opponentScore) {
                                                ((TextView) sInstance
                                                        .findViewById(R.id.TextView_our_team_score))
                                                        .setTextColor(sInstance.getResources()
                                                                .getColor(R.color.primary_color));
                                                ((TextView) sInstance
                                                        .findViewById(R.id.TextView_opponent_team_score))
                                                        .setTextColor(sInstance.getResources().getColor(
                                                                R.color.primary_color));
                                            } else {
                                                ((TextView) sInstance
                                                        .findViewById(R.id.TextView_our_team_score))
                                                        .setTextColor(sInstance.getResources().getColor(
                                                                R.color.red));
                                                ((TextView) sInstance
                                                        .findViewById(R.id.TextView_opponent_team_score))
                                                        .setTextColor(sInstance.getResources().getColor(
                                                                R.color.red));
                                            }
                                        }
                                        // The period row appears only for a non-empty period, such
                                        // as "Q2".
                                        if (!TextUtils.isEmpty(liveEvent.score.period)) {
                                            matchPeriod.setVisibility(View.VISIBLE);
                                            sInstance.findViewById(R.id.TextView_period).setVisibility(View.VISIBLE);
                                            period = (TextView) sInstance
                                                    .findViewById(R.id.TextView_period);
                                            period.setText(liveEvent.score.period);
                                        } else {
                                            matchPeriod.setVisibility(View.GONE);
                                            sInstance.findViewById(R.id.TextView_period).setVisibility(View.GONE);
                                        }
                                        updatedBy = (TextView) sInstance
                                                .findViewById(R.id.TextView_score_updated_by);

                                        // Fills the updated-by template with the updater's name
                                        // followed by a relative time in parentheses.
                                        updatedBy
                                                .setText(String.format(
                                                        sInstance.getResources().getString(
                                                                R.string.updated_by),
                                                        liveEvent.score.updatedBy
                                                                + " ("
                                                                + DateHelper
                                                                .getTimeAgo(sInstance,
                                                                        liveEvent.score.updatedAt)
                                                                + ")"
                                                ));

                                        // Only when no score, no period and no positive time
                                        // remain is the score treated as empty: the header parts
                                        // are hidden, the updated-by text is cleared and a prompt
                                        // appears. A score of -1 with period "Q2" keeps the period
                                        // row and shows no prompt.
                                        if (liveEvent.score.homeScore == -1 && TextUtils.isEmpty(liveEvent.score.period) && liveEvent.score.matchTimeRemaining <= 0) {
                                            timeRemaining.setVisibility(View.GONE);
                                            timeRemainigLabel.setVisibility(View.GONE);

                                            sInstance.findViewById(R.id.TextView_period).setVisibility(View.GONE);

                                            matchPeriod.setVisibility(View.GONE);

                                            updatedBy = (TextView) sInstance
                                                    .findViewById(R.id.TextView_score_updated_by);

                                            updatedBy.setText(null);

                                            // Non-followers get a tappable prompt that opens the
                                            // editor with request code 2; followers see a plain
                                            // awaiting text without a listener.
                                            if (!sInstance.mIsFollower) {
                                                addPoints.setVisibility(View.VISIBLE);
                                                addPoints.setText(R.string.add_live_event_score_msg);
                                                addPoints
                                                        .setOnClickListener(new View.OnClickListener() {

                                                            @Override
                                                            public void onClick(View v) {

                                                                Intent intent = new Intent(
                                                                        sInstance,
                                                                        EditLiveEventDetailActivity.class);
                                                                intent.putExtra("EditLiveEventDetailActivity#TEAM_ID",
                                                                        sInstance.mTeamId);
                                                                intent.putExtra("EditLiveEventDetailActivity#SCHEDULE_ID",
                                                                        sInstance.mScheduleId);
                                                                intent.putExtra("EditLiveEventDetailActivity#PRIVILEGE",
                                                                        sInstance.mPrivilege);
                                                                intent.putExtra(
                                                                        "EditLiveEventDetailActivity#IS_FINAL_SCORE_SET",
                                                                        sInstance.mIsFinalScoreSet);
                                                                sInstance.startActivityForResult(
                                                                        intent, 2);
                                                            }
                                                        });
                                            } else {
                                                addPoints.setVisibility(View.VISIBLE);
                                                addPoints.setText(R.string.score_awaiting);
                                            }

                                        }
                                        // Cancels the previous countdown before maybe starting a
                                        // new one, so each render leaves at most one running and
                                        // the clock resyncs with the server value on every poll.
                                        if (sInstance.mCountdownTimer != null) {
                                            sInstance.mCountdownTimer.cancel();
                                        }

                                        if (sInstance.mCountdownTask != null) {
                                            sInstance.mCountdownTask.cancel();
                                        }

                                        if (liveEvent.score.matchTimeRemaining > 0) {
                                            // show & start time remaining
                                            sInstance.mCountdownTimer = new Timer();
                                            // The task gets this handler so its per-second UI
                                            // updates run on the main thread; it starts at once
                                            // and repeats every 1000 ms.
                                            sInstance.mCountdownTask = new CountdownTask(this,
                                                    liveEvent, timeRemaining, timeRemainigLabel);
                                            sInstance.mCountdownTimer
                                                    .schedule(sInstance.mCountdownTask, 0, 1000);
                                        } else {
                                            timeRemaining.setVisibility(View.GONE);
                                            timeRemainigLabel.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // score is null
                                        sInstance
                                                .findViewById(R.id.RelativeLayout_team_1_info_container)
                                                .setVisibility(View.GONE);

                                        sInstance
                                                .findViewById(R.id.RelativeLayout_team_2_info_container)
                                                .setVisibility(View.GONE);

                                        sInstance
                                                .findViewById(R.id.TextView_vs_label)
                                                .setVisibility(View.GONE);

                                        timeRemaining.setVisibility(View.GONE);
                                        timeRemainigLabel.setVisibility(View.GONE);

                                        updatedBy = (TextView) sInstance
                                                .findViewById(R.id.TextView_score_updated_by);

                                        updatedBy.setText(null);

                                        (sInstance.findViewById(R.id.TextView_period)).setVisibility(View.GONE);

                                        matchPeriod.setVisibility(View.GONE);

                                        if (!sInstance.mIsFollower) {
                                            addPoints.setVisibility(View.VISIBLE);
                                            addPoints.setText(R.string.add_live_event_score_msg);
                                            addPoints.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {

                                                    Intent intent = new Intent(sInstance,
                                                            EditLiveEventDetailActivity.class);
                                                    intent.putExtra("EditLiveEventDetailActivity#TEAM_ID",
                                                            sInstance.mTeamId);
                                                    intent.putExtra("EditLiveEventDetailActivity#SCHEDULE_ID",
                                                            sInstance.mScheduleId);
                                                    intent.putExtra("EditLiveEventDetailActivity#PRIVILEGE",
                                                            sInstance.mPrivilege);
                                                    intent.putExtra("EditLiveEventDetailActivity#IS_FINAL_SCORE_SET",
                                                            sInstance.mIsFinalScoreSet);
                                                    sInstance.startActivityForResult(intent, 2);
                                                }
                                            });
                                        } else {
                                            addPoints.setVisibility(View.VISIBLE);
                                            addPoints.setText(R.string.score_awaiting);
                                        }
                                    }
                                } else {
                                    // not a score type object
                                    sInstance
                                            .findViewById(R.id.RelativeLayout_score_container)
                                            .setVisibility(View.GONE);

                                    sInstance.findViewById(R.id.view_separator)
                                            .setVisibility(View.GONE);
                                }

                                // Builds a new list for the adapter. Each message is added as is,
                                // null included, and attachments after the first become their own
                                // rows flagged isMultipleAttachment. Only the attachment, time,
                                // sender flag and noImage flag are copied to those rows. A message
                                // with 3 attachments yields 3 rows: the original holding the first
                                // attachment, then two attachment-only rows.
                                ArrayList<LiveMessage> msgs = new ArrayList<LiveMessage>();
                                if (liveEvent.messages != null && !liveEvent.messages.isEmpty()) {
                                    for (LiveMessage message : liveEvent.messages) {
                                        msgs.add(message);
                                        if (message != null) {
                                            // need to split multiple attachment
                                            if (message.attachments != null && !message.attachments.isEmpty()) {
                                                for (int i = 0; i < message.attachments.size(); i++) {
                                                    if (i == 0) {
                                                        message.attachment = message.attachments.get(0);
                                                    } else {
                                                        LiveMessage attachmentMessage = new LiveMessage();
                                                        attachmentMessage.attachment = message.attachments.get(i);
                                                        attachmentMessage.isMultipleAttachment = true;
                                                        attachmentMessage.postedAt = message.postedAt;
                                                        attachmentMessage.postedMessage = message.postedMessage;
                                                        attachmentMessage.noImage = message.noImage;
                                                        msgs.add(attachmentMessage);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // An existing adapter gets the new list; setMessages already
                                // notifies, so the next line notifies a second time.
                                if (sInstance.mAdapter != null) {
                                    adapter = sInstance.mAdapter;
                                    adapter.setMessages(msgs);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = sInstance.new MessageAdapter(msgs);
                                    sInstance.mAdapter = adapter;
                                    sInstance.mChatList.setAdapter(adapter);
                                }

                                // && binds tighter than ||, so this scrolls when the count changed
                                // and the last fully visible row was the previous last row, or on
                                // the very first render. Example: 10 rows before with position 9
                                // fully visible, 12 now gives 9 + 1 == 10, so it scrolls to
                                // position 11; with position 5 visible it does not.
                                boolean isNew = sInstance.mLastItemCount != sInstance.mAdapter
                                        .getItemCount();

                                if (isNew
                                        && sInstance.mLayoutManager
                                        .findLastCompletelyVisibleItemPosition()
                                        + 1 == sInstance.mLastItemCount
                                        || !sInstance.mHasScrolled) {
                                    sInstance.mHasScrolled = true;
                                    sInstance.mShouldScroll = true;
                                }
                                sInstance.mLastItemCount = adapter.getItemCount();
                                // Also honours the request set by onResume after a post, so the
                                // end stays in view once the server's list replaces the locally
                                // appended one.
                                if (sInstance.mShouldScroll) {
                                    sInstance.mShouldScroll = false;
                                    sInstance.mLayoutManager.scrollToPosition(sInstance.mLastItemCount - 1);
                                }
                            } else {
                                // Without a response, score-type events still show the panel,
                                // stripped of time, period and updater, with the add-score or
                                // awaiting text. The past-event check is not applied on this path.
                                if (isScoreType) {
                                    sInstance.findViewById(R.id.RelativeLayout_score_container)
                                            .setVisibility(View.VISIBLE);
                                    sInstance.findViewById(R.id.view_separator).setVisibility(View.VISIBLE);

                                    timeRemaining.setVisibility(View.GONE);

                                    timeRemainigLabel.setVisibility(View.GONE);

                                    updatedBy = (TextView) sInstance.findViewById(R.id.TextView_score_updated_by);

                                    updatedBy.setText(null);

                                    (sInstance.findViewById(R.id.TextView_period)).setVisibility(View.GONE);

                                    matchPeriod.setVisibility(View.GONE);

                                    if (!sInstance.mIsFollower) {
                                        addPoints.setVisibility(View.VISIBLE);
                                        addPoints.setText(R.string.add_live_event_score_msg);
                                        addPoints.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                Intent intent = new Intent(sInstance,
                                                        EditLiveEventDetailActivity.class);
                                                intent.putExtra("EditLiveEventDetailActivity#TEAM_ID", sInstance.mTeamId);
                                                intent.putExtra("EditLiveEventDetailActivity#SCHEDULE_ID", sInstance.mScheduleId);
                                                intent.putExtra("EditLiveEventDetailActivity#PRIVILEGE",
                                                        sInstance.mPrivilege);
                                                intent.putExtra("EditLiveEventDetailActivity#IS_FINAL_SCORE_SET",
                                                        sInstance.mIsFinalScoreSet);
                                                sInstance.startActivityForResult(intent, 2);
                                            }
                                        });
                                    } else {
                                        addPoints.setVisibility(View.VISIBLE);
                                        addPoints.setText(R.string.score_awaiting);
                                    }

                                } else {
                                    sInstance.findViewById(R.id.RelativeLayout_score_container)
                                            .setVisibility(View.GONE);
                                    sInstance.findViewById(R.id.view_separator)
                                            .setVisibility(View.GONE);
                                }
                            }

                            // Rebuilds the menu so the share item reflects the score just stored
                            // in mScheduleDetail.
                            sInstance.refreshOptionsMenu();

                            break;
                    }
                } else {
                    Logger.logLine("LiveEventDetailActivity",
                            "CustomHandler: handleMessage(): Activity is NULL, stop handler exec");
                }
            }
        }

        /**
         * Counts the remaining match time down once a second.
         */
        static class CountdownTask extends TimerTask {

            /**
             * Handler of the render pass that created this task; UI changes are posted to it
             * because run() executes on the Timer's own thread.
             */
            private final Handler mUiHandler;
            private final TextView mTimeRemaining;
            private final TextView mTimeRemainingLabel;
            private long mRemainingSeconds;

            CountdownTask(Handler handler, LiveScheduleDetailResponse liveEvent, TextView timeRemaining,
                          TextView timeRemainingLabel) {
                mUiHandler = handler;
                // Seconds left, taken once from the response; later changes come only from a new
                // task started by the next render.
                mRemainingSeconds = liveEvent.score.matchTimeRemaining;
                mTimeRemaining = timeRemaining;
                mTimeRemainingLabel = timeRemainingLabel;
            }

            @Override
            public void run() {
                // The value shown is taken before the decrement, so the first tick right after
                // scheduling shows the server value itself.
                final long remaining = mRemainingSeconds;
                if (mRemainingSeconds > 0L) {
                    mRemainingSeconds--;
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the update once the screen is gone or finishing.
                        if (sInstance == null || sInstance.isFinishing()) {
                            return;
                        }
                        if (remaining > 0L) {
                            mTimeRemaining.setVisibility(View.VISIBLE);
                            mTimeRemainingLabel.setVisibility(View.VISIBLE);
                            // Minutes are not wrapped into hours: 125 shows "02:05" and 3725 shows
                            // "62:05".
                            mTimeRemaining.setText(String.format(Locale.getDefault(), "%02d:%02d",
                                    remaining / 60, remaining % 60));
                        } else {
                            mTimeRemaining.setVisibility(View.GONE);
                            mTimeRemainingLabel.setVisibility(View.GONE);
                            // When the count reaches 0 the views are hidden and this task stops;
                            // its Timer stays until onPause or the next render cancels it.
                            cancel();
                        }
                    }
                });
            }
        }

    }


    /**
     * Fires on the refresh Timer's thread and hops to the main thread through mHandler, since
     * loading reads and writes screen state and views.
     */
    class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            if (sInstance != null && !sInstance.isFinishing()) {
                sInstance.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getService().loadLiveEventDetail();
                    }
                });
            }
        }

    }

    /**
     * Performs the screen's network calls and reports through sInstance. mActivity marks whether
     * the screen is attached: callbacks that find it null only clean up shared state and return,
     * so no toast or render happens while the screen is paused.
     */
    static class LiveEventService {

        private Activity mActivity;

        /**
         * Sends a delete for one live message. Every early exit clears mIsRequesting, the flag
         * that also gates loadLiveEventDetail.
         */
        void deleteMessage(String liveMessageId) {

            Logger.logMessage("LiveEventDetailActivity", "deleteMessage()");
            if (mActivity == null) {
                sInstance.mIsRequesting = false;
                return;
            }

            if (!isNetworkAvailable()) {
                sInstance.mIsRequesting = false;
                return;
            }

            // Shows the progress indicator; every callback branch below hides it again.
            sInstance.showProgressIndicator();

            RequestManager.ConversationDeleteApi service = RequestManager.getInstance()
                    .getDeleteLiveConversationService(mActivity);
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(liveMessageId);
            // The body carries a list of ids; here it always holds exactly the one id given.
            DeleteLiveMessage deleteMessage = new DeleteLiveMessage();
            deleteMessage.ids = ids;
            Call<CommonResponse> call = service.deleteConversation(deleteMessage);
            // Each call is kept in networkCalls while in flight and removed in its callback.
            sInstance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Detached: clears the request flag, untracks the call and hides progress,
                    // then returns below without a toast. When sInstance is also null, nothing is
                    // done.
                    if (sInstance != null && mActivity == null) {
                        sInstance.mIsRequesting = false;
                        sInstance.networkCalls.remove(call);
                        sInstance.hideProgressIndicator();
                    }
                    if (mActivity == null) {
                        return;
                    }
                    sInstance.hideProgressIndicator();
                    sInstance.networkCalls.remove(call);
                    sInstance.mIsRequesting = false;
                    Logger.logMessage("LiveEventDetailActivity", "deleteMessage(): ERROR Case");
                    // A canceled call is not reported as a network error.
                    if (!call.isCanceled()) {
                        ToastUtils.showToast(R.string.network_error, mActivity, false);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    if (sInstance != null && mActivity == null) {
                        sInstance.mIsRequesting = false;
                        sInstance.networkCalls.remove(call);
                        sInstance.hideProgressIndicator();
                    }
                    if (mActivity == null) {
                        return;
                    }
                    sInstance.hideProgressIndicator();
                    sInstance.networkCalls.remove(call);
                    sInstance.mIsRequesting = false;

                    Logger.logMessage("LiveEventDetailActivity", "deleteMessage(): Success Case");
                    // Three outcomes: HTTP success with body status 200 gives a confirmation
                    // toast, and any other status shows the server's message if one is present. An
                    // HTTP error parses the error body for a message and falls back to the generic
                    // network error. The list is not changed; the next poll drops the deleted row.
                    if (response != null && response.isSuccessful()) {
                        CommonResponse responseMsg = response.body();
                        if (responseMsg != null) {
                            if (responseMsg.status == 200) {
                                ToastUtils.showToast(R.string.message_deleted_successfully,
                                        mActivity, false);
                            } else {
                                Logger.logMessage("LiveEventDetailActivity", "deleteMessage(): Success Case: error case");
                                if (responseMsg.error != null) {
                                    Logger.logMessage("LiveEventDetailActivity", "code = " + responseMsg.error.code);
                                    Logger.logMessage("LiveEventDetailActivity", "msg = " + responseMsg.error.msg);
                                    sInstance.showMessageText(responseMsg.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage("LiveEventDetailActivity", "deleteMessage(): Un-success Case: " + response.message());
                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                        if (errorResponse != null && errorResponse.error != null) {
                            Logger.logMessage("LiveEventDetailActivity", "code = " + errorResponse.error.code);
                            Logger.logMessage("LiveEventDetailActivity", "msg = " + errorResponse.error.msg);
                            sInstance.showMessageText(errorResponse.error.msg);
                        } else {
                            sInstance.showMessageRes(R.string.network_error);
                        }
                    } else {
                        Logger.logMessage("LiveEventDetailActivity", "deleteMessage(): Un-success Case");
                        sInstance.showMessageRes(R.string.network_error);
                    }
                }
            });
        }

        /**
         * Fetches the event detail once. The flag is set before the other checks and cleared on
         * each early return, and the refresh timer is stopped only once a request is actually
         * sent; the callbacks restart it.
         */
        void loadLiveEventDetail() {
            Logger.logMessage("LiveEventDetailActivity", "loadLiveEventDetail()");

            // A second call while a request is pending returns here, which is what keeps timer
            // ticks and onResume from sending overlapping fetches.
            if (sInstance == null || sInstance.mIsRequesting) {
                return;
            }

            sInstance.mIsRequesting = true;
            if (mActivity == null) {
                sInstance.mIsRequesting = false;
                return;
            }

            if (!isNetworkAvailable()) {
                sInstance.mIsRequesting = false;
                return;
            }

            sInstance.stopTimer();
            // Fetches by the current schedule id; the response type carries status, follower flag,
            // score, messages and names used by the render.
            Call<LiveScheduleDetailResponse> call = RequestManager.getInstance().getLiveCoverageService(mActivity)
                    .fetchDetail(sInstance.mScheduleId);
            sInstance.networkCalls.add(call);
            call.enqueue(new Callback<LiveScheduleDetailResponse>() {

                @Override
                public void onFailure(Call<LiveScheduleDetailResponse> call, Throwable t) {
                    // Detached: clears the flag and untracks the call but does not restart the
                    // timer, since onResume starts it again.
                    if (sInstance != null && mActivity == null) {
                        sInstance.mIsRequesting = false;
                        sInstance.networkCalls.remove(call);

                    }
                    if (mActivity == null) {
                        return;
                    }
                    sInstance.networkCalls.remove(call);
                    // Polling resumes after a failure too, so a dropped request is retried about 1
                    // s later.
                    sInstance.startTimer();
                    sInstance.mIsRequesting = false;
                    Logger.logMessage("LiveEventDetailActivity", "loadLiveEventDetail(): ERROR Case");
                    if (!call.isCanceled()) {
                        ToastUtils.showToast(R.string.network_error, mActivity, false);
                    }
                }

                @Override
                public void onResponse(Call<LiveScheduleDetailResponse> gitResponse, Response<LiveScheduleDetailResponse> response) {
                    if (sInstance != null && mActivity == null) {
                        sInstance.mIsRequesting = false;
                        sInstance.networkCalls.remove(gitResponse);

                    }
                    if (mActivity == null) {
                        return;
                    }
                    sInstance.networkCalls.remove(gitResponse);
                    sInstance.mIsRequesting = false;
                    Logger.logMessage("LiveEventDetailActivity", "loadLiveEventDetail(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        LiveScheduleDetailResponse responseMsg = response.body();
                        if (responseMsg != null) {
                            if (responseMsg.status == 200) {
                                Logger.logMessage("LiveEventDetailActivity", "Live event detail downloaded");

                                // The server's follower flag replaces the launch value on every
                                // load, so the role can change while the screen is open.
                                sInstance.mIsFollower = responseMsg.follower;
                                if (!sInstance.mIsFollower) {
                                    sInstance.findViewById(R.id.RelativeLayout_team_1_info_container).setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            sInstance.findViewById(R.id.RelativeLayout_score_container).performClick();
                                        }
                                    });
                                    sInstance.findViewById(R.id.RelativeLayout_team_2_info_container).setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            sInstance.findViewById(R.id.RelativeLayout_score_container).performClick();
                                        }
                                    });

                                    sInstance.findViewById(R.id.TextView_vs_label).setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            sInstance.findViewById(R.id.RelativeLayout_score_container).performClick();
                                        }
                                    });

                                    // Replaces the listener from bindViews. It reads
                                    // mScheduleDetail at tap time, so it sends the period, scores
                                    // and time of the latest render; before any render stored a
                                    // detail those extras are left out.
                                    sInstance.findViewById(R.id.RelativeLayout_score_container).setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // launch edit score
                                            Intent intent = new Intent(sInstance,
                                                    EditLiveEventDetailActivity.class);
                                            intent.putExtra("EditLiveEventDetailActivity#TEAM_ID",
                                                    sInstance.mTeamId);
                                            intent.putExtra("EditLiveEventDetailActivity#SCHEDULE_ID",
                                                    sInstance.mScheduleId);
                                            intent.putExtra("EditLiveEventDetailActivity#PRIVILEGE",
                                                    sInstance.mPrivilege);
                                            intent.putExtra("EditLiveEventDetailActivity#IS_FINAL_SCORE_SET",
                                                    sInstance.mIsFinalScoreSet);
                                            if (sInstance.mScheduleDetail != null && sInstance.mScheduleDetail.score != null) {
                                                intent.putExtra("EditLiveEventDetailActivity#PERIOD", sInstance.mScheduleDetail.score.period);
                                                intent.putExtra("EditLiveEventDetailActivity#HOME_SCORE", sInstance.mScheduleDetail.score.homeScore);
                                                intent.putExtra("EditLiveEventDetailActivity#OPPONENT_SCORE", sInstance.mScheduleDetail.score.opponentScore);
                                                intent.putExtra("EditLiveEventDetailActivity#TIME_REMAINING", sInstance.mScheduleDetail.score.matchTimeRemaining);
                                            }
                                            sInstance.startActivityForResult(intent, 2);
                                        }
                                    });
                                } else {
                                    // Followers lose the edit arrow; listeners attached earlier
                                    // are left in place.
                                    sInstance.findViewById(R.id.ImageView_right_arrow).setVisibility(View.INVISIBLE);
                                }

                                // The empty-list text is set here, then the render runs later from
                                // the handler queue after this callback returns.
                                Message msg = sInstance.mHandler.obtainMessage(1, responseMsg);
                                if (responseMsg.messages == null || responseMsg.messages.isEmpty()) {
                                    sInstance.findViewById(R.id.TextView_live_chat_no_message_found)
                                            .setVisibility(View.VISIBLE);
                                } else {
                                    sInstance.findViewById(R.id.TextView_live_chat_no_message_found)
                                            .setVisibility(View.GONE);
                                }
                                sInstance.mHandler.sendMessage(msg);
                            } else {
                                Logger.logMessage("LiveEventDetailActivity", "loadLiveEventDetail(): Success Case: error case");
                                // A non-200 body status shows the server message when one is
                                // present and leaves the previous render on screen.
                                if (responseMsg.error != null) {
                                    Logger.logMessage("LiveEventDetailActivity", "code = " + responseMsg.error.code);
                                    Logger.logMessage("LiveEventDetailActivity", "msg = " + responseMsg.error.msg);
                                    sInstance.showMessageText(responseMsg.error.msg);
                                }
                            }
                        }
                    } else if (response != null) {
                        Logger.logMessage("LiveEventDetailActivity", "loadLiveEventDetail(): Un-success Case: " + response.message());
                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                        if (errorResponse != null && errorResponse.error != null) {
                            Logger.logMessage("LiveEventDetailActivity", "code = " + errorResponse.error.code);
                            Logger.logMessage("LiveEventDetailActivity", "msg = " + errorResponse.error.msg);
                            sInstance.showMessageText(errorResponse.error.msg);
                        } else {
                            sInstance.showMessageRes(R.string.network_error);
                        }
                    } else {
                        Logger.logMessage("LiveEventDetailActivity", "loadLiveEventDetail(): Un-success Case");
                        sInstance.showMessageRes(R.string.network_error);
                    }
                    // Restarts polling after every attached response, whether it succeeded or not.
                    sInstance.startTimer();
                }
            });
        }

        public void setActivity(Activity activity) {
            mActivity = activity;
        }

        /**
         * Returns false when detached. When offline it also hides progress, clears the request
         * flag and toasts, so callers only need to return.
         */
        private boolean isNetworkAvailable() {
            if (mActivity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkConnected(mActivity)) {
                Logger.logMessage("LiveEventDetailActivity", "isNetworkAvailable(): No N/w Available");
                sInstance.hideProgressIndicator();
                sInstance.mIsRequesting = false;
                ToastUtils.showToast(R.string.network_not_available_msg, mActivity, false);
                return false;
            }

            return true;
        }

        /**
         * Asks the server to turn live-update notifications on or off, passing the schedule id as
         * the type argument as ToggleClickListener calls it. It returns without sending and
         * without calling the callback when detached or offline; otherwise each answer ends in
         * onSuccess or onError.
         */
        void updateNotificationFlag(String type, boolean flag, final NotificationCallback callback) {
            Logger.logLine("LiveEventDetailActivity", "updateNotificationFlagForLiveEvent()");

            if (mActivity == null) {
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }
            sInstance.showProgressIndicator();
            Call<CommonResponse> call = RequestManager.getInstance().getLiveCoverageService(mActivity)
                    .updateNotificationFlag(type, flag);
            sInstance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    // Detached: hides progress, untracks the call and reports an error, so the
                    // toggle is reset; it then returns below without a toast.
                    if (sInstance != null && mActivity == null) {
                        sInstance.hideProgressIndicator();
                        sInstance.removeNetworkCall(call);
                        if (callback != null) {
                            callback.onError();
                        }
                        sInstance.hideProgressIndicator();
                    }
                    if (mActivity == null) {
                        return;
                    }
                    // Attached failure: the callback restores the toggle first, then the toast is
                    // shown unless the call was canceled.
                    if (callback != null) {
                        callback.onError();
                    }
                    sInstance.hideProgressIndicator();
                    sInstance.removeNetworkCall(call);
                    sInstance.hideProgressIndicator();
                    Logger.logMessage("LiveEventDetailActivity", "updateNotificationFlagForLiveEvent(): ERROR Case");
                    if (!call.isCanceled()) {
                        ToastUtils.showToast(R.string.network_error, mActivity, false);
                    }

                }

                @Override
                public void onResponse(Call<CommonResponse> gitResponse, Response<CommonResponse> response) {
                    if (sInstance != null && mActivity == null) {
                        sInstance.hideProgressIndicator();
                        sInstance.removeNetworkCall(gitResponse);
                        if (callback != null) {
                            callback.onError();
                        }

                    }
                    if (mActivity == null) {
                        return;
                    }
                    sInstance.removeNetworkCall(gitResponse);
                    Logger.logMessage("LiveEventDetailActivity", "updateNotificationFlagForLiveEvent()(): Success Case");
                    if (response != null && response.isSuccessful()) {
                        CommonResponse responseMsg = response.body();
                        if (responseMsg != null) {
                            // Only an HTTP success with body status 200 counts; every other branch
                            // reports onError, so the toggle falls back to the old state.
                            if (responseMsg.status == 200) {
                                Logger.logMessage("LiveEventDetailActivity", "Notification flag updated for Live event");
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                                sInstance.hideProgressIndicator();
                            } else {
                                Logger.logMessage("LiveEventDetailActivity", "updateNotificationFlagForLiveEvent(): Success Case: error case");
                                if (responseMsg.error != null) {
                                    Logger.logMessage("LiveEventDetailActivity", "code = " + responseMsg.error.code);
                                    Logger.logMessage("LiveEventDetailActivity", "msg = " + responseMsg.error.msg);
                                    sInstance.showMessageText(responseMsg.error.msg);
                                }
                                if (callback != null) {
                                    callback.onError();
                                }
                                sInstance.hideProgressIndicator();
                            }
                        } else {
                            if (callback != null) {
                                callback.onError();
                            }
                            sInstance.hideProgressIndicator();
                        }
                    } else {
                        if (callback != null) {
                            callback.onError();
                        }
                        sInstance.hideProgressIndicator();

                        if (response != null) {
                            Logger.logMessage("LiveEventDetailActivity", "updateNotificationFlagForLiveEvent(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("LiveEventDetailActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("LiveEventDetailActivity", "msg = " + errorResponse.error.msg);
                                sInstance.showMessageText(errorResponse.error.msg);
                            } else {
                                sInstance.showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("LiveEventDetailActivity", "updateNotificationFlagForLiveEvent(): Un-success Case");
                            sInstance.showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }
    }

    /**
     * Outcome of updateNotificationFlag; at most one of the two methods runs per request, on the
     * main thread.
     */
    interface NotificationCallback {

        public void onSuccess();

        public void onError();
    }

    /**
     * Downloads one attachment to a local file off the main thread; execute with the URL as the
     * first parameter and the destination path as the second. sCurrentActivity is set in onResume
     * and cleared in onPause, and onPostExecute uses it to tell whether the screen is showing.
     */
    static class FileLoaderTask extends AsyncTask<String, Void, Boolean> {

        private ImageView mImageView;
        private String mUrl;
        private ProgressBar mProgressBar;

        private static Activity sCurrentActivity;

        FileLoaderTask(ImageView imageView, ProgressBar progressBar, byte type) {
            this.mImageView = imageView;
            this.mProgressBar = progressBar;
        }

        public static void setCurrentActivity(Activity activity) {
            sCurrentActivity = activity;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (sInstance == null) {
                Logger.logLine("LiveEventDetailActivity",
                        "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
                return false;
            }
            String url = params[0];
            // Stored before the checks so onPostExecute can match the row and drop the URL from
            // mDownloadingUrls even after an early false.
            mUrl = url;
            String destFile = params[1];
            if (TextUtils.isEmpty(destFile) || TextUtils.isEmpty(url)) {
                return false;
            }

            try {
                Call<ResponseBody> call = RequestManager.getInstance().getFileService(sInstance)
                        .downloadFile(url);
                Response<ResponseBody> response = call.execute();
                if (!response.isSuccessful()) {
                    Logger.recordMessage("LiveEventDetailActivity", "FileLoaderAsyncTask : RetrofitError");
                    return false;
                }
                if (response.body() != null) {
                    return FileSystemHelper.copyStreamToFile(response.body().byteStream(), destFile);
                }
            } catch (IOException e) {
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Screen paused: drops the URL from the in-progress list and puts the download icon
            // back, but only if the ImageView is still tagged with this URL, since a recycled row
            // may now show another file.
            if (sInstance != null && sCurrentActivity == null) {
                sInstance.mDownloadingUrls.remove(mUrl);
                String name = (String) mImageView.getTag();
                if (name != null && name.equalsIgnoreCase(mUrl)) {
                    mProgressBar.setVisibility(View.GONE);
                    mImageView.setImageDrawable(sInstance.getResources().getDrawable(
                            R.drawable.ic_action_download_blue));
                }
            }

            if (sCurrentActivity == null) {
                return;
            }

            // Screen showing: same tag check; on success the downloaded file is loaded as the
            // thumbnail, and on failure a toast appears and the download icon returns.
            sInstance.mDownloadingUrls.remove(mUrl);
            String name = (String) mImageView.getTag();
            if (name != null && name.equalsIgnoreCase(mUrl)) {
                mProgressBar.setVisibility(View.GONE);
                if (result) {
                    sInstance.loadImage(sInstance, mImageView, sInstance.getImageLoader(), null,
                            sInstance.getDisplayOptions(false), mUrl, false);
                } else {
                    ToastUtils.showToast(R.string.unable_to_load_file, sCurrentActivity, false);
                    mImageView.setImageDrawable(sInstance.getResources().getDrawable(
                            R.drawable.ic_action_download_blue));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (sInstance == null) {
                Logger.logLine("LiveEventDetailActivity",
                        "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
                return;
            }
            // downloading file, show progress
            mProgressBar.setVisibility(View.VISIBLE);
            mImageView.setImageDrawable(null);
            super.onPreExecute();
        }
    }

    /**
     * Turns the flattened message list into six row kinds chosen by getItemViewType and binds each
     * with its holder. It shares mDownloadingUrls with the activity so rows for files in flight
     * keep showing progress after recycling.
     */
    class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // Enclosing activity, used by the row listeners
        final LiveEventDetailActivity activity = LiveEventDetailActivity.this;

        /**
         * The list is used as passed: onResume adds to it directly, and setMessages swaps in a new
         * one.
         */
        private ArrayList<LiveMessage> mMessages;


        /**
         * Row for the user's own single message or first attachment; delete is always offered
         * because the post is their own.
         */
        private class SentMessageHolder extends RecyclerView.ViewHolder {
            public TextView messageText;
            public TextView timeText;
            public ImageView moreOptions;
            public RelativeLayout fileLayout;
            public RelativeLayout imageLayout;
            public ImageView senderImage;
            public ImageView senderImageDownload;
            public ProgressBar imageProgress;
            public ImageView fileImage;
            public ProgressBar fileProgress;
            public TextView fileName;
            public TextView fileSize;
            public View rootView;

            public SentMessageHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                messageText = (TextView) itemView.findViewById(R.id.TextView_send_msg);
                timeText = (TextView) itemView.findViewById(R.id.TextView_send_msg_time);
                moreOptions = (ImageView) itemView.findViewById(R.id.ImageView_send_more_option);
                fileLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_file_layout_send_message);
                imageLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_image_layout_send_message);

                // find image attachment from layout
                senderImage = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                senderImageDownload = (ImageView) itemView.findViewById(R.id.ImageView_sender_img_download);
                imageProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_sent_image_load);

                fileImage = (ImageView) itemView.findViewById(R.id.ImageView_file_img);
                fileProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_file);
                fileName = (TextView) itemView.findViewById(R.id.TextView_file_name);
                fileSize = (TextView) itemView.findViewById(R.id.TextView_file_size);

            }

            /**
             * A null entry hides the whole row instead of binding it. Linkify.ALL turns web,
             * email, phone and map addresses in the text into links.
             */
            public void bind(final LiveMessage message, int position) {
                if (message != null) {
                    rootView.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(message.message)) {
                        messageText.setText(message.message);
                        messageText.setVisibility(View.VISIBLE);
                        Linkify.addLinks(messageText, Linkify.ALL);
                    } else {
                        messageText.setVisibility(View.GONE);
                    }
                    timeText.setText(DateHelper.getTimeAgo(sInstance, message.postedAt));
                    bindAttachmentLayouts(imageLayout, fileLayout, senderImage, senderImageDownload, imageProgress,fileName, fileSize, fileProgress, fileImage, message, position);

                    moreOptions.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showMessageOptions((byte) -1, null, message.message, true, message.lmId);
                        }
                    });
                    rootView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            showMessageOptions((byte) -1, null, message.message, true, message.lmId);
                            return true;
                        }
                    });
                    // Pauses polling while a finger is down so the list is not replaced under a
                    // press or long press. Every other action, each move included, calls
                    // startTimer, which replaces the timer, so the 1 s first delay restarts with
                    // each event. Returning false keeps click and long-click handling.
                    rootView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                stopTimer();
                            } else {
                                startTimer();
                            }
                            return false;
                        }
                    });
                } else {
                    rootView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Row for someone else's message: adds the poster's name, a color chosen from the poster's
         * id, and an avatar.
         */
        private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
            public ImageView avatar;
            public TextView nameText;
            public TextView messageText;
            public TextView timeText;
            public ImageView moreOptions;
            public RelativeLayout fileLayout;
            public RelativeLayout imageLayout;
            public ImageView senderImage;
            public ImageView senderImageDownload;
            public ProgressBar imageProgress;
            public ImageView fileImage;
            public ProgressBar fileProgress;
            public TextView fileName;
            public TextView fileSize;
            public View rootView;
            public TextView initialsText;

            public ReceivedMessageHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                avatar = (ImageView) itemView.findViewById(R.id.ImageView_received_person_avtar);
                nameText = (TextView) itemView.findViewById(R.id.TextView_received_person_name);
                messageText = (TextView) itemView.findViewById(R.id.TextView_received_msg);
                timeText = (TextView) itemView.findViewById(R.id.TextView_received_msg_time);
                moreOptions = (ImageView) itemView.findViewById(R.id.ImageView_received_more_option);
                fileLayout = (RelativeLayout) itemView.findViewById(R.id.file_layout_revceived_message);
                imageLayout = (RelativeLayout) itemView.findViewById(R.id.image_layout_received_message);

                // find image attachment from layout
                senderImage = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                senderImageDownload = (ImageView) itemView.findViewById(R.id.ImageView_sender_img_download);
                imageProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_sent_image_load);

                fileImage = (ImageView) itemView.findViewById(R.id.ImageView_file_img);
                fileProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_file);
                fileName = (TextView) itemView.findViewById(R.id.TextView_file_name);
                fileSize = (TextView) itemView.findViewById(R.id.TextView_file_size);

                initialsText = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
            }

            public void bind(final LiveMessage message, int position) {
                if (message != null) {
                    rootView.setVisibility(View.VISIBLE);
                    nameText.setText(message.postedBy);
                    nameText.setTextColor(AvatarColors.getColor(message.postedById));

                    // The initials view starts hidden because recycled rows may have shown it.
                    initialsText.setVisibility(View.GONE);
                    if (message.noImage) {
                        // Cancels a pending avatar load for this view so a late bitmap cannot
                        // replace the initials drawable.
                        getImageLoader().cancelDisplayTask(avatar);
                        initialsText.setVisibility(View.VISIBLE);

                        // Initials are the upper-cased first letter of the name plus the first
                        // letter of the second space-separated word: "jane doe" gives "JD",
                        // "Madonna" gives "M". The split is on single spaces, so "Ann  Lee" with
                        // two spaces has an empty second token and gives "A".
                        StringBuilder sb = new StringBuilder();
                        String postedBy = message.postedBy;
                        if (!TextUtils.isEmpty(postedBy)) {
                            sb.append(postedBy.substring(0,
                                    1).toUpperCase(Locale.getDefault()));
                            String tokens[] = postedBy.split(" ");
                            if (tokens.length > 1 && !TextUtils.isEmpty(tokens[1])) {
                                sb.append(tokens[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                            }
                        }

                        initialsText.setText(sb);
                        int size = UiUtils.dpToPixels(48);
                        // A 48 dp square drawable colored from the name's first character, with a
                        // light gray border 1.0 wide, matching the circle used for loaded avatars.
                        InitialsDrawable drawable = new InitialsDrawable(size, size, AvatarColors.getFirstCharColor(message.postedBy), Color.LTGRAY, 1.0F);
                        avatar.setImageDrawable(drawable);
                    } else {
                        avatar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                UiUtils.showFullImageScreen(sInstance, message.postedByBigImageUrl);
                            }
                        });
                        // The avatar loads through Universal Image Loader with the circular avatar
                        // options; a tap opens the poster's large image.
                        com.nostra13.universalimageloader.core.imageaware.ImageViewAware aware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(avatar, false);
                        getImageLoader().displayImage(message.postedByImageUrl,
                                aware,
                                getDisplayOptions(true), new ImageFailListener(sInstance,
                                        aware));
                    }

                    if (!TextUtils.isEmpty(message.message)) {
                        messageText.setText(message.message);
                        messageText.setVisibility(View.VISIBLE);
                        Linkify.addLinks(messageText, Linkify.ALL);
                    } else {
                        messageText.setVisibility(View.GONE);
                    }
                    timeText.setText(DateHelper.getTimeAgo(sInstance, message.postedAt));
                    bindAttachmentLayouts(imageLayout, fileLayout, senderImage, senderImageDownload, imageProgress,fileName, fileSize, fileProgress, fileImage, message, position);

                    moreOptions.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Delete is offered on others' messages only when the user's privilege
                            // mask passes Person.hasPrivilege with 8192.
                            showMessageOptions((byte) -1, null, message.message, Person.hasPrivilege(getOuterActivity().mPrivilege, 8192), message.lmId);
                        }
                    });
                    rootView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            showMessageOptions((byte) -1, null, message.message, Person.hasPrivilege(getOuterActivity().mPrivilege, 8192), message.lmId);
                            return true;
                        }
                    });
                    rootView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                stopTimer();
                            } else {
                                startTimer();
                            }
                            return false;
                        }
                    });
                } else {
                    rootView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Row for the second and later attachments of one's own message; no text, only time,
         * options and the attachment.
         */
        private class MultipleAttachmentSentHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public TextView timeText;
            public ImageView moreOptions;
            public RelativeLayout fileLayout;
            public RelativeLayout imageLayout;
            public ImageView senderImage;
            public ImageView senderImageDownload;
            public ProgressBar imageProgress;
            public ImageView fileImage;
            public ProgressBar fileProgress;
            public TextView fileName;
            public TextView fileSize;

            public MultipleAttachmentSentHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                timeText = (TextView) itemView.findViewById(R.id.TextView_send_msg_time_multiple_attachment);
                moreOptions = (ImageView) itemView.findViewById(R.id.ImageView_send_more_option_multiple_attachment);
                fileLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_file_layout_send_message_multiple_attachment);
                imageLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout_image_layout_send_message_multiple_attachment);

                // find image attachment from layout
                senderImage = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                senderImageDownload = (ImageView) itemView.findViewById(R.id.ImageView_sender_img_download);
                imageProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_sent_image_load);

                fileImage = (ImageView) itemView.findViewById(R.id.ImageView_file_img);
                fileProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_file);
                fileName = (TextView) itemView.findViewById(R.id.TextView_file_name);
                fileSize = (TextView) itemView.findViewById(R.id.TextView_file_size);
            }

            public void bind(final LiveMessage message, int position) {
                if (message != null) {
                    rootView.setVisibility(View.VISIBLE);
                    timeText.setText(DateHelper.getTimeAgo(sInstance, message.postedAt));
                    bindAttachmentLayouts(imageLayout, fileLayout, senderImage, senderImageDownload, imageProgress,fileName, fileSize, fileProgress, fileImage, message, position);

                    moreOptions.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showMessageOptions((byte) -1, null, message.message, true, message.lmId);
                        }
                    });
                    rootView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            showMessageOptions((byte) -1, null, message.message, true, message.lmId);
                            return true;
                        }
                    });
                    rootView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                stopTimer();
                            } else {
                                startTimer();
                            }
                            return false;
                        }
                    });
                } else {
                    rootView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Row for the second and later attachments of someone else's message; delete depends on
         * the privilege check.
         */
        private class MultipleAttachmentReceivedHolder extends RecyclerView.ViewHolder {
            public TextView timeText;
            public ImageView moreOptions;
            public RelativeLayout fileLayout;
            public RelativeLayout imageLayout;
            public ImageView senderImage;
            public ImageView senderImageDownload;
            public ProgressBar imageProgress;
            public ImageView fileImage;
            public ProgressBar fileProgress;
            public TextView fileName;
            public TextView fileSize;
            public View rootView;

            public MultipleAttachmentReceivedHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                timeText = (TextView) itemView.findViewById(R.id.TextView_received_msg_time_multiple_attachment);
                moreOptions = (ImageView) itemView.findViewById(R.id.ImageView_received_more_option_multiple_attachment);
                fileLayout = (RelativeLayout) itemView.findViewById(R.id.file_layout_revceived_message_multiple_attachment);
                imageLayout = (RelativeLayout) itemView.findViewById(R.id.image_layout_received_message_multiple_attachment);

                // find image attachment from layout
                senderImage = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                senderImageDownload = (ImageView) itemView.findViewById(R.id.ImageView_sender_img_download);
                imageProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_sent_image_load);

                fileImage = (ImageView) itemView.findViewById(R.id.ImageView_file_img);
                fileProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_file);
                fileName = (TextView) itemView.findViewById(R.id.TextView_file_name);
                fileSize = (TextView) itemView.findViewById(R.id.TextView_file_size);
            }

            public void bind(final LiveMessage message, final int position) {
                if (message != null) {
                    rootView.setVisibility(View.VISIBLE);
                    timeText.setText(DateHelper.getTimeAgo(sInstance, message.postedAt));
                    bindAttachmentLayouts(imageLayout, fileLayout, senderImage, senderImageDownload, imageProgress,fileName, fileSize, fileProgress, fileImage, message, position);

                    moreOptions.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showMessageOptions((byte) -1, null, message.message, Person.hasPrivilege(getOuterActivity().mPrivilege, 8192), message.lmId);
                        }
                    });
                    rootView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            Logger.logMessage("LiveEventDetailActivity", "onLongClick(): position = " + position);
                            showMessageOptions((byte) -1, null, message.message, Person.hasPrivilege(getOuterActivity().mPrivilege, 8192), message.lmId);
                            return true;
                        }
                    });
                    rootView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                stopTimer();
                            } else {
                                startTimer();
                            }
                            return false;
                        }
                    });
                } else {
                    rootView.setVisibility(View.GONE);
                }
                // Set on both hidden and shown rows and replaces the touch listener set above with
                // the same pause-and-resume behaviour.
                rootView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            stopTimer();
                        } else {
                            startTimer();
                        }
                        return false;
                    }
                });
            }
        }

        /**
         * Row for a video the user posted: a thumbnail with an optional caption, opened by tapping
         * and shared as a watch URL built from the video id.
         */
        private class SentVideoHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public TextView timeText;
            public ImageView moreOptions;
            public ImageView thumbnail;
            public ProgressBar loadProgress;
            public ImageView playIcon;
            TextView captionText;

            public SentVideoHolder(View itemView) {
                super(itemView);
                rootView = itemView;

                timeText = (TextView) itemView.findViewById(R.id.TextView_send_video_time);
                moreOptions = (ImageView) itemView.findViewById(R.id.ImageView_more_option);
                thumbnail = (ImageView) itemView.findViewById(R.id.ImageView_video_preview_img);
                playIcon = (ImageView) itemView.findViewById(R.id.ImageView_play_icon);
                loadProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_video_load);
                captionText = (TextView) itemView.findViewById(R.id.TextView_caption);
            }

            public void bind(final LiveMessage message, final int position) {
                if (message != null) {
                    rootView.setVisibility(View.VISIBLE);
                    timeText.setText(DateHelper.getTimeAgo(sInstance, message.postedAt));
                    captionText.setText(message.message);
                    captionText.setVisibility(TextUtils.isEmpty(message.message) ? View.GONE :
                            View.VISIBLE);
                    // The play icon stays hidden until the thumbnail finishes loading, so a
                    // recycled row does not show it over an old image.
                    playIcon.setVisibility(View.GONE);

                    com.nostra13.universalimageloader.core.imageaware.ImageViewAware viewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(thumbnail, false);
                    getImageLoader().displayImage(message.videoThumbnailUrl, viewAware, getDisplayOptions(false), new ImageFailListener(
                            sInstance, viewAware) {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            if (view != null && view.getContext() != null && sInstance != null) {
                                if (loadProgress != null) {
                                    loadProgress.setVisibility(View.GONE);
                                }
                                if (playIcon != null) {
                                    playIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            // Calling super keeps ImageFailListener's own failure handling; the
                            // override only hides the progress bar.
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (view != null && view.getContext() != null && sInstance != null) {
                                if (loadProgress != null) {
                                    loadProgress.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            if (view != null && view.getContext() != null && sInstance != null) {
                                if (loadProgress != null) {
                                    loadProgress.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    rootView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Opens the watch URL with ACTION_VIEW, letting any app that handles
                            // it play the video.
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://www.youtube.com/watch?v=" + message.videoId)));
                        }
                    });
                    moreOptions.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The options dialog copies and shares the watch URL instead of the
                            // caption.
                            showMessageOptions((byte) -1, null, "https://www.youtube.com/watch?v=" + message.videoId, true, message.lmId);
                        }
                    });
                    rootView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            Logger.logMessage("LiveEventDetailActivity", "onLongClick(): position = " + position);
                            showMessageOptions((byte) -1, null, "https://www.youtube.com/watch?v=" + message.videoId, true, message.lmId);

                            return true;
                        }
                    });
                    rootView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                stopTimer();
                            } else {
                                startTimer();
                            }
                            return false;
                        }
                    });
                } else {
                    rootView.setVisibility(View.GONE);

                }
            }
        }

        /**
         * Row for someone else's video: the avatar and name handling of received messages plus the
         * video thumbnail, caption and tap-to-play.
         */
        private class VideoReceivedHolder extends RecyclerView.ViewHolder {
            public ImageView avatar;
            public TextView nameText;
            public TextView timeText;
            public ImageView moreOptions;
            public ImageView thumbnail;
            public ProgressBar loadProgress;
            public ImageView playIcon;
            public View rootView;
            public TextView initialsText;
            TextView captionText;

            public VideoReceivedHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                nameText = (TextView) itemView.findViewById(R.id.TextView_received_person_name);
                timeText = (TextView) itemView.findViewById(R.id.TextView_received_video_time);
                avatar = (ImageView) itemView.findViewById(R.id.ImageView_received_person_avtar);
                moreOptions = (ImageView) itemView.findViewById(R.id.ImageView_more_option);
                initialsText = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
                thumbnail = (ImageView) itemView.findViewById(R.id.ImageView_video_preview_img);
                playIcon = (ImageView) itemView.findViewById(R.id.ImageView_play_icon);
                loadProgress = (ProgressBar) itemView.findViewById(R.id.ProgressBar_video_load);
                captionText = (TextView) itemView.findViewById(R.id.TextView_caption);
            }

            public void bind(final LiveMessage message, int position) {
                if (message != null) {
                    rootView.setVisibility(View.VISIBLE);
                    nameText.setText(message.postedBy);
                    nameText.setTextColor(AvatarColors.getColor(message.postedById));
                    initialsText.setVisibility(View.GONE);
                    if (message.noImage) {
                        getImageLoader().cancelDisplayTask(avatar);
                        initialsText.setVisibility(View.VISIBLE);
                        StringBuilder sb = new StringBuilder();
                        String postedBy = message.postedBy;
                        if (!TextUtils.isEmpty(postedBy)) {
                            sb.append(postedBy.substring(0,
                                    1).toUpperCase(Locale.getDefault()));
                            String tokens[] = postedBy.split(" ");
                            if (tokens.length > 1 && !TextUtils.isEmpty(tokens[1])) {
                                sb.append(tokens[1].substring(0, 1).toUpperCase(Locale.getDefault()));
                            }
                        }
                        initialsText.setText(sb);
                        int size = UiUtils.dpToPixels(48);
                        InitialsDrawable drawable = new InitialsDrawable(size, size, AvatarColors.getFirstCharColor(message.postedBy), Color.LTGRAY, 1.0F);
                        avatar.setImageDrawable(drawable);
                    } else {
                        avatar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                UiUtils.showFullImageScreen(sInstance, message.postedByBigImageUrl);
                            }
                        });
                        com.nostra13.universalimageloader.core.imageaware.ImageViewAware aware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(avatar, false);
                        getImageLoader().displayImage(message.postedByImageUrl,
                                aware,
                                getDisplayOptions(true), new ImageFailListener(sInstance, aware));
                    }

                    captionText.setText(message.message);
                    captionText.setVisibility(TextUtils.isEmpty(message.message) ? View.GONE :
                            View.VISIBLE);

                    timeText.setText(DateHelper.getTimeAgo(sInstance, message.postedAt));
                    moreOptions.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Same privilege check as other received rows; mPrivilege is the
                            // activity's field, reached directly from this inner class.
                            showMessageOptions((byte) -1, null, "https://www.youtube.com/watch?v=" + message.videoId, Person.hasPrivilege(mPrivilege, 8192), message.lmId);
                        }
                    });
                    rootView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            showMessageOptions((byte) -1, null, "https://www.youtube.com/watch?v=" + message.videoId, Person.hasPrivilege(mPrivilege, 8192), message.lmId);
                            return true;
                        }
                    });
                    rootView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                stopTimer();
                            } else {
                                startTimer();
                            }
                            return false;
                        }
                    });

                    // Same thumbnail flow as the sent video row: the play icon appears only after
                    // the bitmap arrives.
                    playIcon.setVisibility(View.GONE);
                    com.nostra13.universalimageloader.core.imageaware.ImageViewAware viewAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(thumbnail, false);
                    getImageLoader().displayImage(message.videoThumbnailUrl, viewAware, getDisplayOptions(false), new ImageFailListener(
                            sInstance, viewAware) {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            if (view != null && view.getContext() != null && sInstance != null) {
                                if (loadProgress != null) {
                                    loadProgress.setVisibility(View.GONE);
                                }
                                if (playIcon != null) {
                                    playIcon.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (view != null && view.getContext() != null && sInstance != null) {
                                if (loadProgress != null) {
                                    loadProgress.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            if (view != null && view.getContext() != null && sInstance != null) {
                                if (loadProgress != null) {
                                    loadProgress.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                    rootView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://www.youtube.com/watch?v=" + message.videoId)));
                        }
                    });
                } else {
                    rootView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            LiveMessage conversation = mMessages.get(position);
            if (conversation.postedMessage) {
                // Self post
                if (!TextUtils.isEmpty(conversation.videoId)) {
                    return 5;
                } else if (conversation.isMultipleAttachment) {
                    // this is multiple attchment
                    return 2;
                }
                return 1;
            } else {
                if (!TextUtils.isEmpty(conversation.videoId)) {
                    return 6;
                } else if (conversation.isMultipleAttachment) {
                    // this is multiple attchment
                    return 4;
                }
                return 3;
            }
        }

        public ArrayList<LiveMessage> getMessages() {
            return mMessages;
        }

        public MessageAdapter(ArrayList<LiveMessage> messages) {
            mMessages = messages;
        }

        /**
         * Swaps the list and refreshes every row; positions and view types are recomputed from the
         * new list.
         */
        public void setMessages(ArrayList<LiveMessage> messages) {
            mMessages = messages;
            notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_send_message, parent, false);
                // send message bubble
                holder = new SentMessageHolder(view);
            } else if (viewType == 3) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_received_message, parent, false);
                holder = new ReceivedMessageHolder(view);
            } else if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_send_message_multiple_attachment, parent, false);
                // send message bubble
                holder = new MultipleAttachmentSentHolder(view);
            } else if (viewType == 4) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_received_message_multiple_attachment, parent, false);
                holder = new MultipleAttachmentReceivedHolder(view);
            } else if (viewType == 5) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_send_video, parent, false);
                // send message bubble
                holder = new SentVideoHolder(view);
            } else if (viewType == 6) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_received_video, parent, false);
                holder = new VideoReceivedHolder(view);
            } else {
                throw new RuntimeException(sInstance.getResources().getString(
                        R.string.exception_no_view_type) + " : " + viewType);
            }

            return holder;
        }

        /**
         * Packs the row's share data into a bundle and opens the copy, share and delete list,
         * dialog 129. Title and message start null; the delete path fills them before showing the
         * confirmation.
         */
        private void showMessageOptions(final byte type, final String url, final String message, boolean enableDelete, String lmId) {
            Logger.logLine("LiveEventDetailActivity", "showThreeDotsOprions()");
            Bundle args = new Bundle();
            args.putString("LiveEventDetailActivity#DIALOG_TITLE", null);
            args.putString("LiveEventDetailActivity#DIALOG_MESSAGE", null);
            args.putByte("LiveEventDetailActivity#DIALOG_SHARE_FILE_TYPE", type);
            args.putString("LiveEventDetailActivity#DIALOG_SHARE_FILE_URL", url);
            args.putString("LiveEventDetailActivity#DIALOG_SHARE_MESSAGE", message);
            args.putBoolean("LiveEventDetailActivity#DIALOG_IS_DELETE_ENABLE", enableDelete);
            args.putString("LiveEventDetailActivity#DIALOG_MESSAGE_ID", lmId);

            sInstance.showAppDialog(129, args);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty instead of failing.
            if (mMessages == null) {
                return 0;
            }
            return mMessages.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches by holder class; since each holder is created for one view type, this
            // follows the same mapping as getItemViewType.
            LiveMessage message = mMessages.get(position);
            if (holder instanceof SentMessageHolder) {
                ((SentMessageHolder) holder).bind(message, position);
            } else if (holder instanceof ReceivedMessageHolder) {
                ((ReceivedMessageHolder) holder).bind(message, position);
            } else if (holder instanceof MultipleAttachmentSentHolder) {
                ((MultipleAttachmentSentHolder) holder).bind(message, position);
            } else if (holder instanceof MultipleAttachmentReceivedHolder) {
                ((MultipleAttachmentReceivedHolder) holder).bind(message, position);
            } else if (holder instanceof SentVideoHolder) {
                ((SentVideoHolder) holder).bind(message, position);
            } else if (holder instanceof VideoReceivedHolder) {
                ((VideoReceivedHolder) holder).bind(message, position);
            }
        }

        /**
         * Shows the loading state of an image attachment, or loads it into the view.
         */
        @SuppressLint("NewApi")
        private void showImageAttachment(final View imageLayout, final ImageView senderImage,
                                         final ImageView senderImageDownload, final ProgressBar imageProgress,
                                         final String url) {
            // A URL already being fetched only gets the progress look and a gray background, so a
            // second load for the same image is not started.
            if (url != null && sInstance.mDownloadingUrls.contains(url)) {
                // downloading file, show progress
                imageProgress.setVisibility(View.VISIBLE);
                senderImage.setVisibility(View.GONE);
                senderImageDownload.setVisibility(View.GONE);
                // setBackground exists from API 16 (Jelly Bean); older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    imageLayout.setBackgroundDrawable(sInstance.getResources().getDrawable(R.color.message_icon_gray_background_color));
                } else {
                    imageLayout.setBackground(sInstance.getResources().getDrawable(R.color.message_icon_gray_background_color));
                }
                return;
            }
            com.nostra13.universalimageloader.core.imageaware.ImageViewAware aware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(senderImage, false);
            // Loads through AvatarHelper, which owns the disk cache that bindAttachmentLayouts
            // checks. The listener updates the row only while senderImage is still tagged with
            // this URL.
            sInstance.getImageManager().loadAttachmentImage(url, aware, sInstance.getDisplayOptions(false),
                    new ImageFailListener(sInstance, aware) {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (view != null && view.getContext() != null) {
                                if (senderImage != null && senderImageDownload != null && imageProgress != null
                                        && imageLayout != null) {
                                    String tag = (String) senderImage.getTag();
                                    // The URL is marked as in progress only when the row still
                                    // belongs to it; a recycled row neither marks it nor changes.
                                    if (tag != null && tag.equalsIgnoreCase(url)) {
                                        sInstance.mDownloadingUrls.add(url);
                                        imageProgress.setVisibility(View.VISIBLE);
                                        senderImage.setVisibility(View.GONE);
                                        senderImageDownload.setVisibility(View.GONE);
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                            imageLayout.setBackgroundDrawable(sInstance.getResources().getDrawable(R.color.message_icon_gray_background_color));
                                        } else {
                                            imageLayout.setBackground(sInstance.getResources().getDrawable(R.color.message_icon_gray_background_color));
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                            if (view != null && view.getContext() != null && senderImage != null
                                    && senderImageDownload != null && imageProgress != null && imageLayout != null
                                    && sInstance.mDownloadingUrls != null) {
                                // The URL is removed whether or not the row still matches, so the
                                // in-progress list does not keep finished loads.
                                sInstance.mDownloadingUrls.remove(url);
                                String tag = (String) senderImage.getTag();
                                if (tag != null && tag.equalsIgnoreCase(url)) {
                                    imageProgress.setVisibility(View.GONE);
                                    senderImage.setVisibility(View.VISIBLE);
                                    senderImageDownload.setVisibility(View.GONE);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        imageLayout.setBackgroundDrawable(null);
                                    } else {
                                        imageLayout.setBackground(null);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            if (view != null && view.getContext() != null && senderImage != null
                                    && senderImageDownload != null && imageProgress != null && imageLayout != null
                                    && sInstance.mDownloadingUrls != null) {
                                sInstance.mDownloadingUrls.remove(url);
                                String tag = (String) senderImage.getTag();
                                if (tag != null && tag.equalsIgnoreCase(url)) {
                                    imageProgress.setVisibility(View.GONE);
                                    // On failure the row falls back to the download icon on gray,
                                    // and a tap tries again.
                                    senderImage.setVisibility(View.GONE);
                                    senderImageDownload.setVisibility(View.VISIBLE);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        imageLayout.setBackgroundDrawable(sInstance.getResources().getDrawable(R.color.message_icon_gray_background_color));
                                    } else {
                                        imageLayout.setBackground(sInstance.getResources().getDrawable(R.color.message_icon_gray_background_color));
                                    }
                                }
                            }
                        }
                    }, null, sInstance);
        }

        /**
         * Binds attachment layouts
         */
        @SuppressLint("NewApi")
        private void bindAttachmentLayouts(final RelativeLayout imageLayout,
                                           RelativeLayout fileLayout, final ImageView senderImage, final ImageView senderImageDownload,
                                           final ProgressBar imageProgress, TextView fileName, TextView fileSize,
                                           ProgressBar fileProgress, ImageView fileImage,
                                           final LiveMessage liveMessage, final int position) {
            // Both attachment layouts are hidden first, because a recycled row may have shown
            // either. An attachment without a URL, or with a type code of -1, leaves both hidden.
            imageLayout.setVisibility(View.GONE);
            fileLayout.setVisibility(View.GONE);
            if (liveMessage.attachment != null && !TextUtils.isEmpty(liveMessage.attachment.url)) {
                final byte type = FileSystemHelper
                        .getFileTypeCode(liveMessage.attachment.url);

                // Type 8 goes to the image layout; every other known code is shown as a
                // downloadable file.
                if (type != -1) {
                    // image attachment
                    if (type == 8) {
                        imageLayout.setVisibility(View.VISIBLE);
                        // The URL tag is set before any load, since the load and download
                        // listeners compare it to tell whether the row was recycled.
                        senderImage.setTag(liveMessage.attachment.url);
                        try {
                            com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = sInstance.getImageManager()
                                    .getDiskCache();
                            // Images load automatically only when already in the disk cache;
                            // otherwise the row shows a download icon, or progress if a fetch is
                            // running, until the user taps it.
                            if (diskCache != null
                                    && com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(liveMessage.attachment.url, diskCache) != null) {
                                // image downloaded
                                showImageAttachment(imageLayout, senderImage, senderImageDownload, imageProgress,
                                        liveMessage.attachment.url);
                            } else {
                                // image not downloaded
                                if (mDownloadingUrls.contains(liveMessage.attachment.url)) {
                                    // downloading file, show progress
                                    imageProgress.setVisibility(View.VISIBLE);
                                    senderImage.setVisibility(View.GONE);
                                    senderImageDownload.setVisibility(View.GONE);
                                } else {
                                    imageProgress.setVisibility(View.GONE);
                                    senderImage.setVisibility(View.GONE);
                                    senderImageDownload.setVisibility(View.VISIBLE);
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    imageLayout.setBackground(getResources().getDrawable(R.color.message_icon_gray_background_color));
                                } else {
                                    imageLayout.setBackgroundDrawable(getResources().getDrawable(R.color.message_icon_gray_background_color));
                                }
                            }
                        } catch (Exception e) {
                            Logger.recordMessage("LiveEventDetailActivity",
                                    "bindMessageConversationItem(): " + e);
                            if (mDownloadingUrls.contains(liveMessage.attachment.url)) {
                                // downloading file, show progress
                                imageProgress.setVisibility(View.VISIBLE);
                                senderImage.setVisibility(View.GONE);
                                senderImageDownload.setVisibility(View.GONE);
                            } else {
                                imageProgress.setVisibility(View.GONE);
                                senderImage.setVisibility(View.GONE);
                                senderImageDownload.setVisibility(View.VISIBLE);
                            }
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                imageLayout.setBackgroundDrawable(getResources().getDrawable(R.color.message_icon_gray_background_color));
                            } else {
                                imageLayout.setBackground(getResources().getDrawable(R.color.message_icon_gray_background_color));
                            }
                        }
                        imageLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Tapping a cached image opens it full screen; tapping an uncached
                                // one starts loading it into the row instead.
                                try {
                                    com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = sInstance.getImageManager()
                                            .getDiskCache();
                                    if (diskCache != null
                                            && com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(liveMessage.attachment.url, diskCache) != null) {
                                        UiUtils.showFullImageScreen(sInstance, liveMessage.attachment.url);
                                    } else {
                                        // image not downloaded, download it
                                        showImageAttachment(imageLayout, senderImage, senderImageDownload, imageProgress,
                                                liveMessage.attachment.url);
                                    }
                                } catch (Exception e) {
                                    Logger.recordMessage("LiveEventDetailActivity",
                                            "bindMessageConversationItem(): " + e);
                                    showImageAttachment(imageLayout, senderImage, senderImageDownload, imageProgress,
                                            liveMessage.attachment.url);
                                }
                            }
                        });
                        imageLayout.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                // Delete is offered for one's own posts, or for others' when the
                                // privilege check passes; the type and URL let the share action
                                // send the attachment.
                                showMessageOptions(type, liveMessage.attachment.url, liveMessage.message, liveMessage.postedMessage || Person.hasPrivilege(getOuterActivity().mPrivilege, 8192), liveMessage.lmId);
                                return true;
                            }
                        });
                    } else {
                        fileLayout.setVisibility(View.VISIBLE);
                        fileImage.setTag(liveMessage.attachment.url);
                        // The local path is derived from the URL and its extension; a missing or
                        // empty file counts as not downloaded.
                        File file = FileSystemHelper.getDocFile(sInstance, liveMessage.attachment.url,
                                FileSystemHelper.getFileExtension(liveMessage.attachment.url));
                        if (file == null || !file.exists() || file.length() <= 0) {
                            if (mDownloadingUrls.contains(liveMessage.attachment.url)) {
                                // show progress
                                fileProgress.setVisibility(View.VISIBLE);
                                fileImage.setImageDrawable(null);
                            } else {
                                fileProgress.setVisibility(View.GONE);
                                fileImage.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_action_download_blue));
                            }
                        } else {
                            // A downloaded file is shown through the activity's loadImage helper,
                            // with the progress bar passed along.
                            loadImage(sInstance, fileImage, getImageLoader(),
                                    fileProgress, getDisplayOptions(false),
                                    liveMessage.attachment.url, false);
                        }
                        fileName.setText(liveMessage.attachment == null ? null
                                : liveMessage.attachment.name);
                        // Size is formatted by UiUtils.formatFileSize with 0 as the second
                        // argument.
                        fileSize.setText(liveMessage.attachment == null ? null
                                : UiUtils.formatFileSize(liveMessage.attachment.length, 0));

                        fileLayout.setOnClickListener(new AttachmentClickListener(MessageAdapter.this, liveMessage, fileImage, type, fileProgress));
                        fileLayout.setOnLongClickListener(new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                showMessageOptions(type, liveMessage.attachment.url, liveMessage.message, liveMessage.postedMessage || Person.hasPrivilege(getOuterActivity().mPrivilege, 8192), liveMessage.lmId);
                                return true;
                            }
                        });
                    }
                }
            }
        }


        /**
         * Tap on a file attachment: starts the download when the file is absent, or opens it when
         * present.
         */
        private class AttachmentClickListener implements View.OnClickListener {
            private LiveMessage mMessage;
            private ImageView mImageView;
            private byte mType;
            private ProgressBar mProgressBar;
            private MessageAdapter mAdapter;

            public AttachmentClickListener(MessageAdapter adapter, LiveMessage message, ImageView imageView,
                                           byte type, ProgressBar progressBar) {
                mMessage = message;
                mImageView = imageView;
                mType = type;
                mProgressBar = progressBar;
                mAdapter = adapter;
            }

            @Override
            public void onClick(View v) {
                if (mMessage != null) {
                    if (mMessage.attachment != null) {
                        if (!TextUtils.isEmpty(mMessage.attachment.url)) {
                            File file = FileSystemHelper.getDocFile(sInstance, mMessage.attachment.url,
                                    FileSystemHelper.getFileExtension(mMessage.attachment.url));
                            if (file == null || !file.exists() || file.length() <= 0) {
                                // Nothing happens when no local path could be made, or when the
                                // URL is already downloading, so repeated taps do not start
                                // duplicate tasks.
                                if (file != null && !mDownloadingUrls.contains(mMessage.attachment.url)) {
                                    // file does not exist, download it
                                    new FileLoaderTask(mImageView,
                                            mProgressBar, mType).executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR, mMessage.attachment.url,
                                            file.getAbsolutePath());
                                    // THREAD_POOL_EXECUTOR lets several downloads run in parallel
                                    // instead of queuing serially. Marking the URL after starting
                                    // is still ordered before the task's removal, because
                                    // onPostExecute runs on the main thread, which is busy here.
                                    mDownloadingUrls.add(mMessage.attachment.url);
                                }
                            } else {
                                // file already exists, open it
                                switch (mType) {
                                    case 8:
                                        UiUtils.showFullImageScreen(sInstance, mMessage.attachment.url);
                                        break;

                                    default:
                                        // Other files open in an external app; when none can
                                        // handle the file, a toast says so.
                                        if (!FileSystemHelper.openFile(sInstance, file)) {
                                            ToastUtils.showToast(R.string.msg_no_application_found, sInstance, false);
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Gives the row listeners the enclosing activity, used to read mPrivilege.
         */
        final LiveEventDetailActivity getOuterActivity() {
            return LiveEventDetailActivity.this;
        }
    }


    /**
     * Handles taps on the notification toggle: swaps it for a progress bar, asks the server for
     * the opposite of mLiveUpdate and settles the toggle when the answer comes.
     */
    class ToggleClickListener implements View.OnClickListener {

        private ToggleButton mToggleButton;
        private Context mContext;
        private View mParentView;

        ToggleClickListener(Context ctx, ToggleButton toggleButton, View parentView) {
            this.mContext = ctx;
            this.mToggleButton = toggleButton;
            this.mParentView = parentView;
        }

        @Override
        public void onClick(final View v) {

            mParentView.findViewById(R.id.progress_bar_event_notification).setVisibility(View.VISIBLE);
            mToggleButton.setVisibility(View.GONE);
            // The ToggleButton has already flipped its checked state before this listener runs.
            // Sending !mLiveUpdate asks for the new state; example: with the flag false the
            // request turns notifications on.
            getService().updateNotificationFlag(mScheduleId, !mLiveUpdate, new NotificationCallback() {
                @Override
                public void onSuccess() {
                    // The flag flips only after the server confirms, and the menu is rebuilt so
                    // the bell icon matches.
                    mLiveUpdate = !mLiveUpdate;
                    mToggleButton.setChecked(mLiveUpdate);
                    refreshOptionsMenu();
                    finishCall();
                }

                @Override
                public void onError() {
                    // On error the toggle is set back to the unchanged flag, undoing the flip the
                    // click made.
                    mToggleButton.setChecked(mLiveUpdate);
                    finishCall();
                }
            });


        }

        private void finishCall() {
            // Restores the toggle only while the dialog view still has a context.
            if (mParentView != null && mParentView.getContext() != null) {
                mParentView.findViewById(R.id.progress_bar_event_notification).setVisibility(View.GONE);
                mToggleButton.setVisibility(View.VISIBLE);
            }
        }
    }

}
