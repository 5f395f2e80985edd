/*
 * Shows the user's joined and followed teams in a RecyclerView made of title rows, team rows and a
 * sponsor-offer strip, and drives the network loads behind that list. TeamListLoader sends
 * Retrofit calls and posts the results as Messages to TeamListHandler. The handler rebuilds the
 * rows on the main thread, updates the tab badge, trims the saved event filter and opens any
 * pending push target. TeamListAdapter keeps the rows on screen and copies them into allRows so a
 * search can filter the list and later restore it. The fragment runs either as tab 0 of
 * HomeActivity or on its own. Tab callbacks and onResume/onPause reach
 * handleTabResume/handleTabPause through the tabResumed and tabPaused flags, and those methods
 * attach or detach the loader's activity, which picks each callback's paused or active path.
 */
package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.location.LocationHandler;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.model.AdsPhrase;
import com.brirorix.instateam.model.AppPropertyResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.EventFilter;
import com.brirorix.instateam.model.Group;
import com.brirorix.instateam.model.PayeeAccount;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.PromoMsgResponse;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.model.SponsoredOffersResponse;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.model.TeamFeatures;
import com.brirorix.instateam.model.TeamListResponse;
import com.brirorix.instateam.model.TeamToSendMsg;
import com.brirorix.instateam.model.post.PaymentInfo;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.phone.AddSanMarcosTeamsActivity;
import com.brirorix.instateam.ui.phone.BlockedMembersListActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.EditTeamDetailsActivity;
import com.brirorix.instateam.ui.phone.FundraiserListActivity;
import com.brirorix.instateam.ui.phone.InitialActionActivity;
import com.brirorix.instateam.ui.phone.MemberListToSendMsgActivity;
import com.brirorix.instateam.ui.phone.MyGroupListActivity;
import com.brirorix.instateam.ui.phone.MyOfferListActivity;
import com.brirorix.instateam.ui.phone.MySubscriptionActivity;
import com.brirorix.instateam.ui.phone.NotificationPreferencesActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.phone.SponsoredOfferDetailActivity;
import com.brirorix.instateam.ui.phone.SponsorsOfferActivity;
import com.brirorix.instateam.ui.phone.TeamDetailActivity;
import com.brirorix.instateam.ui.phone.TeamDocTabActivity;
import com.brirorix.instateam.ui.phone.TeamItemListActivity;
import com.brirorix.instateam.ui.phone.TeamPaymentAccountActivity;
import com.brirorix.instateam.ui.phone.TeamSignupItemListActivity;
import com.brirorix.instateam.ui.phone.TeamTrackingItemListActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.GeneralSwipeRefreshLayout;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsUtils;
import com.brirorix.instateam.util.AppFlavor;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.RateUsHelper;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamListFragment extends BaseFragment {

    private static final String TAG = "TeamListFragment";
    /**
     * Bundle keys read by showCustomDialog. A dialog is built only when both the title and the
     * message keys are present. The team id and team code keys are read only by the
     * DIALOG_VIEW_TEAM OK button, which puts them into the TeamDetailActivity intent.
     */
    private static final String KEY_DIALOG_TITLE = "TeamListFragment#DIALOG_TITLE";
    private static final String KEY_DIALOG_MESSAGE = "TeamListFragment#DIALOG_MESSAGE";
    private static final String KEY_DIALOG_TEAM_ID = "TeamListFragment#DIALOG_TEAM_ID";
    private static final String KEY_DIALOG_TEAM_CODE = "TeamListFragment#DIALOG_TEAM_CODE";

    /**
     * Ids switched on in showCustomDialog. DIALOG_UPDATE_APP is the only one stored in
     * marketDialog; every other id replaces whatever is in mainDialog.
     */
    private static final int DIALOG_INFO = 1;
    private static final int DIALOG_RATE_US = 6;
    private static final int DIALOG_DONT_KEEP_ACTIVITIES = 20;
    private static final int DIALOG_DELETE_TEAM = 40;
    private static final int DIALOG_LEAVE_TEAM = 43;
    private static final int DIALOG_ADD_TEAMS = 47;
    private static final int DIALOG_UPDATE_APP = 73;
    private static final int DIALOG_VIEW_TEAM = 79;

    /**
     * Values of Message.what handled by TeamListHandler.handleMessage. A message with any other
     * value passes the activity checks and then does nothing.
     */
    private static final int MSG_RESET_PULLDOWN_REFRESH = 1;
    private static final int MSG_RENDER_TEAM_LIST = 2;
    private static final int MSG_RENDER_SPONSORED_LIST = 3;

    /**
     * Request code given to the Google Play services error dialog in updateLocation. When
     * onActivityResult sees it, it sets skipResumeRefresh so the following resume does not reload.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 9000;

    /**
     * Action view of the search menu item. It is set in onCreateOptionsMenu and stays null until
     * the menu is built, so every use checks for null first.
     */
    private SearchView searchView;
    /**
     * tabResumed and tabPaused keep handleTabResume and handleTabPause from running twice when a
     * tab callback and the matching lifecycle callback both fire. The resume paths set tabResumed
     * and clear tabPaused, and the pause paths do the opposite. Example: selecting tab 0 and then
     * getting onResume runs the resume work only once.
     */
    private boolean tabResumed;
    private boolean tabPaused;
    /**
     * Set by a tab reselect. The next renderTeamList scrolls to the first row once and clears the
     * flag.
     */
    private boolean scrollToTopPending;
    /**
     * While true, a load that fails, or that returns a non-200 status, calls loadTeamList(false)
     * once more. The active callbacks clear it after that, so each resume, tab selection or
     * reselect gets at most one retry.
     */
    private boolean reloadOnResume;

    /**
     * To check if team items are available
     */
    private boolean hasFundraisers;
    /**
     * Unfiltered copy of the rows last passed to TeamListAdapter.setRows. filter reads from it, so
     * clearing the query restores the full list. It is null until the first render, and filter
     * returns false without changing anything while it is null.
     */
    private ArrayList<TeamListRow> allRows;
    /**
     * This fragment, set in onCreate and again in onActivityResult. Inner classes and network
     * callbacks reach fragment state through it.
     */
    TeamListFragment listFragment;
    private ViewGroup rootView;
    /**
     * Shared slot for the one general AlertDialog. Each builder that uses it dismisses the
     * previous dialog before storing the new one, so at most one such dialog is open at a time.
     */
    AlertDialog mainDialog;
    /**
     * Separate slots for the promotional message, the update-app prompt and the fundraiser promo.
     * Each one is dismissed and replaced when a new dialog of the same kind opens. onPause
     * dismisses only mainDialog and promoDialog; marketDialog is closed only in onDestroy.
     */
    private AlertDialog promoDialog;
    private AlertDialog marketDialog;
    private Dialog fundraiserDialog;
    /**
     * Views found in bindViews from rootView. They stay null if rootView was null at that point,
     * and the handler and loader use them without further checks.
     */
    private CustomRecyclerView teamRecyclerView;
    private TextView noTeamView;
    private Button addTeamsButton;
    private GeneralSwipeRefreshLayout swipeRefresh;
    private NpaLinearLayoutManager layoutManager;
    /**
     * Created in onCreate, which runs on the main thread, so Handler's no-argument constructor
     * ties it to the main looper. Loader callbacks post their render and reset messages to it.
     */
    private TeamListHandler handler;
    /**
     * Created in onCreate, or lazily by teamLoader(). The activity attached to it decides which
     * path each network callback takes when the callback runs.
     */
    private TeamListLoader teamLoader;
    private ImageLoader imageLoader;
    /**
     * Image option sets built on first use by getImageOptions and reused for every row after that.
     */
    private DisplayImageOptions joinedTeamImageOptions;
    private DisplayImageOptions sponsorImageOptions;
    private TeamListAdapter adapter;
    /**
     * Team whose leave or delete dialog is open. leaveTeam stores it before the dialog appears,
     * and the dialog's Yes button passes it to deleteTeam.
     */
    private Team selectedTeam;
    /**
     * Location source and its single observer. updateLocation registers only when no observer is
     * attached, and removeLocationUpdate detaches both again.
     */
    private LocationHandler locationTracker;
    private LocationUpdateObserver locationObserver;
    /**
     * Last team-list response that was rendered. renderTeamList keeps this value when a message
     * has no object, which lets a sponsor-list message redraw the same teams with the new strip.
     */
    private TeamListResponse teamListResponse;

    /**
     * Loading flag to prevent simultaneous team loading
     */
    private boolean teamListLoading = false;

    /*
     * Flag to prevent refresh on onResume after returning from the Google Play services dialog
     */
    private boolean skipResumeRefresh = false;
    /**
     * Number of joined and followed teams where the user is admin and the team has an id. It is
     * reset and counted again on every render and passed to TeamDetailActivity.
     */
    private int adminTeamCount = 0;

    /**
     * Refresh data from server
     */
    private void onRefreshTeams() {
        // Runs for pull-down, the refresh text and a tab reselect. It clears the stored sponsor
        // timestamp and asks for a fresh list, never with push handling.
        Logger.logMessage(TAG, "onRefreshTeams()");
        // The spinner is stopped right away. loadTeamList calls startLoading instead, and its
        // callbacks also post MSG_RESET_PULLDOWN_REFRESH when the call ends.
        swipeRefresh.setRefreshing(false);

        // Hides the empty-state views during the reload. renderTeamList shows them again if the
        // new response still has no teams.
        if (noTeamView.isShown()) {
            noTeamView.setVisibility(View.GONE);
            addTeamsButton.setVisibility(View.GONE);
        }

        // Zeroes the stored sponsor-offer timestamp. The sponsor render sets it again once a
        // non-empty offer list arrives.
        PreferenceStore.setSponsorOffersTimestamp(0L);
        // false means that a manual refresh never opens a pending push target, even when the push
        // flag is still set.
        teamLoader().loadTeamList(false);
    }

    private void handleTabPause() {
        // Pause work for this tab. It detaches the loader so later callbacks take their paused
        // path, closes this screen's dialogs, collapses search and hides the floating button and
        // keyboard.
        Logger.logLine(TAG, "onTabPause()");
        //detach activity from team loader
        teamLoader().attachActivity(null);
        // marketDialog is not dismissed here, so an open update prompt stays on screen while the
        // tab is paused.
        if (mainDialog != null)
            mainDialog.dismiss();
        if (promoDialog != null)
            promoDialog.dismiss();
        if (fundraiserDialog != null)
            fundraiserDialog.dismiss();

        // Clears focus so the keyboard goes away, then collapses the search action view.
        if (searchView != null) {
            searchView.clearFocus();//hide the keyboard
            searchView.setIconified(true);
        }

        setHomeBarVisible(false);
        UiUtils.hideKeyboard(getActivity(), rootView);
    }

    private void handleTabResume() {
        // Resume work for this tab, run once per visit through the tabResumed guard or directly
        // outside HomeActivity. Order matters: the loader is attached before loading so the
        // callbacks take their active path.
        Logger.logLine(TAG, "onTabResume()");
        // With no activity, or one that is finishing, the loader stays detached and nothing is
        // loaded.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        // Reattaching moves loader callbacks back to their active path, which renders normally and
        // shows error dialogs.
        teamLoader().attachActivity(getActivity());

        // The nag check runs before the skip check, so the rate-us dialog can still appear on the
        // resume right after the Google Play services dialog.
        showNagDialogIfNeeded();

        // Set by onActivityResult for REQUEST_GOOGLE_PLAY_SERVICES. The first resume after that
        // dialog skips the reload and all the work below it, then clears the flag so the next
        // resume runs normally.
        if (skipResumeRefresh) {
            skipResumeRefresh = false;
            return;
        }
        // Allows one retry if this load fails or returns an error status.
        reloadOnResume = true;
        // When a push arrived, the response renders with arg1 = 1 and the push target opens. The
        // flag is cleared right after the call starts, so later loads do not open it again.
        teamLoader().loadTeamList(MainApplication.pendingPushNotification);
        if (MainApplication.pendingPushNotification) {
            MainApplication.pendingPushNotification = false;
        }
        // With the developer option on, the warning shows only once, using a stored flag, and the
        // GPS fetch and fundraiser promo are skipped for this resume. showNagDialogIfNeeded clears
        // that stored flag when it shows, so the warning can come back on a later resume.
        if (isDontKeepActivitiesOn()) {
            if (!PreferenceStore.isDontKeepActivitiesDialogShown()) {
                PreferenceStore.setDontKeepActivitiesDialogShown(true);
                Logger.logMessage(TAG, "Do Not Keep Activity: Show Dlg");
                Bundle bundle = new Bundle(2);
                bundle.putString(KEY_DIALOG_TITLE, listFragment.getResources().getString(R.string.app_name));
                bundle.putString(KEY_DIALOG_MESSAGE,
                        listFragment.getResources().getString(R.string.dont_keep_activity_msg));
                showCustomDialog(DIALOG_DONT_KEEP_ACTIVITIES, bundle);
            } else {
                Logger.logMessage(TAG, "Do Not Keep Activity: Already shown dlg.");
            }
        } else {
            handleBackgroundGpsFetch();
            // hasFundraisers is set by a team-list response that arrived while the screen was
            // paused. It is cleared here before the promo opens, so the promo shows only once.
            if (hasFundraisers) {
                hasFundraisers = false;
                showFundraiserPromoDialog();
            }
        }
        setHomeBarVisible(true);
        // App properties are fetched only when the stored copy has expired. The fetch is silent
        // and writes a new time on success.
        if (PreferenceStore.isAppPropertiesExpired()) {
            teamLoader().getAppProperties();
        }
    }

    private void onTeamTabSelected() {
        // Runs on tab selection and from onActivityCreated when tab 0 is already selected. It sets
        // the title, releases the loading guard, jumps to the top and runs the resume work if this
        // visit has not done so yet.
        Logger.logLine(TAG, "onTeamTabSelected()");
        updateActionbarTitle();
        // Clearing the guard here means a load from an earlier visit, whose callback may have been
        // dropped, cannot block the reload in handleTabResume.
        teamListLoading = false;
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
        // Runs the resume work only if onResume has not already done it for this visit.
        if (!tabResumed) {
            tabResumed = true;
            handleTabResume();
        }
        tabPaused = false;
        // The analytics label is the first entry of the tab_titles array, the same title
        // updateActionbarTitle sets.
        AnalyticsUtils.logTabSelected(getActivity(), getResources().getStringArray(R.array.tab_titles)[0]);
    }

    private void removeLocationUpdate() {
        // The observer is removed before unregistering so that countObservers drops back to 0 and
        // updateLocation can register again later.
        Logger.logLine(TAG, "removeLocationUpdate()");
        locationTracker.deleteObserver(locationObserver);
        locationTracker.unregister();
    }

    private void requestLocationUpdate() {
        // Asks for fine location through BaseActivity. Once it is granted, updateLocation starts
        // right away if a GPS or network provider is on; otherwise it starts after the settings
        // request reports the location as enabled. 104 is passed to requestLocationSettings as
        // given. A denial is only logged.
        Logger.logLine(TAG, "requestLocationUpdate()");
        ((BaseActivity) getActivity()).checkPermissionAndRun(R.string.permission_for_location,
                R.string.need_to_allow_access_to_location, R.string.permission_toast_for_location,
                "android.permission.ACCESS_FINE_LOCATION", new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (isLocationEnabled(getActivity())) {
                            updateLocation();
                        } else {
                            ((BaseActivity) getActivity()).requestLocationSettings(
                                    new BaseActivity.LocationCallback() {
                                        @Override
                                        public void onLocationResult(boolean enabled) {
                                            if (enabled) {
                                                updateLocation();
                                            }
                                        }
                                    }, 104);
                        }
                    }

                    @Override
                    public void onDenied() {
                        Logger.logLine(TAG, "requestLocationUpdate() : Location denied by user.");
                    }
                });
    }

    private void setHomeBarVisible(boolean visible) {
        // Acts only when this fragment is inside HomeActivity and tab 0 is selected, so the
        // floating button of another tab is left alone.
        HomeActivity activity = HomeActivity.getInstance();
        if (activity != null && getActivity() instanceof HomeActivity && activity.getSelectedTabPosition() == 0) {
            if (visible) {
                activity.showFab();
            } else {
                activity.hideFab();
            }
        }
    }

    private void showCustomDialog(int dialogId, final Bundle args) {
        // Builds an AlertDialog from the title and message in args and adds buttons by dialogId.
        // Without both keys it only logs. An unknown id still shows a dialog, with no buttons.
        // Example: DIALOG_DELETE_TEAM with selectedTeam set gives a Yes button that calls
        // deleteTeam(selectedTeam, true, false).
        if (args != null && args.containsKey(KEY_DIALOG_TITLE) && args.containsKey(KEY_DIALOG_MESSAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(args.getString(KEY_DIALOG_TITLE));
            builder.setMessage(args.getString(KEY_DIALOG_MESSAGE));
            // The first press of the search key is consumed, so that key does nothing while the
            // dialog is open.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            switch (dialogId) {
                case DIALOG_INFO:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                        }
                    });
                    break;
                // Rate-us buttons: OK opens the store page and Not interested both store rate-us
                // as done, so the prompt stops. Maybe later only closes the dialog.
                case DIALOG_RATE_US:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                            RateUsHelper.openRateUs(getActivity());
                            PreferenceStore.setRateUsDone(true);
                        }
                    });
                    builder.setNeutralButton(R.string.may_be_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.not_interested, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                            PreferenceStore.setRateUsDone(true);
                        }
                    });
                    break;
                // Opens developer settings with NO_HISTORY so that screen is not kept in history.
                // resolveActivity covers devices with no handler for it, which get a toast
                // instead.
                case DIALOG_DONT_KEEP_ACTIVITIES:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                                ToastUtils.showTextToast("No Activity to handle Intent action", getActivity(), false);
                            } else {
                                startActivity(intent);
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                        }
                    });
                    break;
                // Yes sends a delete (delete = true). The leave dialog below sends delete = false
                // and leave = true, which changes only the server flag and the success toast.
                case DIALOG_DELETE_TEAM:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                            teamLoader().deleteTeam(selectedTeam, true, false);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mainDialog.dismiss();
                        }
                    });
                    break;
                case DIALOG_LEAVE_TEAM:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                            teamLoader().deleteTeam(selectedTeam, false, true);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mainDialog.dismiss();
                        }
                    });
                    break;
                // Yes opens the same add-teams flow as the floating button.
                case DIALOG_ADD_TEAMS:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                            onFabClicked();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mainDialog.dismiss();
                        }
                    });
                    break;
                // Opens the store URI from resources. Any exception from startActivity, for
                // example when no app can view it, shows a toast instead.
                case DIALOG_UPDATE_APP:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (marketDialog != null) {
                                marketDialog.dismiss();
                            }
                            try {
                                String marketUri = getResources().getString(R.string.android_market_uri);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
                                startActivity(intent);
                            } catch (Exception e) {
                                ToastUtils.showToast(R.string.activity_not_found, getActivity(), false);
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (marketDialog != null) {
                                marketDialog.dismiss();
                            }
                        }
                    });
                    break;
                // args must also hold the team id and code. Both buttons clear the stored pending
                // team link so the prompt does not come back.
                case DIALOG_VIEW_TEAM:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                            PreferenceStore.setPendingTeamLink(null);
                            Intent intent = new Intent(getActivity(), TeamDetailActivity.class);
                            intent.putExtra(TeamDetailActivity.EXTRA_TEAM_ID, args.getString(KEY_DIALOG_TEAM_ID));
                            intent.putExtra(TeamDetailActivity.EXTRA_TEAM_CODE, args.getString(KEY_DIALOG_TEAM_CODE));
                            intent.putExtra(TeamDetailActivity.EXTRA_USER_ADMIN_TEAM_COUNT, adminTeamCount);
                            getActivity().startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mainDialog != null) {
                                mainDialog.dismiss();
                            }
                            PreferenceStore.setPendingTeamLink(null);
                        }
                    });
                    break;
            }
            // The update prompt uses its own field so it survives onPause, which dismisses only
            // mainDialog and promoDialog. Every other id replaces mainDialog.
            if (dialogId == DIALOG_UPDATE_APP) {
                if (marketDialog != null) {
                    marketDialog.dismiss();
                }
                (marketDialog = builder.create()).show();
            } else {
                if (mainDialog != null) {
                    mainDialog.dismiss();
                }
                (mainDialog = builder.create()).show();
            }
            return;
        }
        Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
    }

    private void showFundraiserPromoDialog() {
        // Custom dialog that points the user to fundraisers. It is shown once per response that
        // flags fundraisers, either right after an active load or on the next resume after a
        // paused load.
        Logger.logMessage(TAG, "showFundraiserPromoDialog()");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_for_fundraiser_promo_dlg, null);
        final Dialog dialog = new Dialog(getActivity());
        // Consumes the first search-key press, like the other dialogs here.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        view.findViewById(R.id.Button_view_fundraiser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Stores only the teams the user has joined (those not pending) on the application
                // before opening the fundraiser list. A null team list gives an empty list.
                ArrayList<Team> teams = ((MainApplication) getActivity().getApplication()).getTeams();
                ArrayList<Team> joinedTeams = new ArrayList<>();
                if (teams != null) {
                    for (Team team : teams) {
                        if (!team.pending) {
                            joinedTeams.add(team);
                        }
                    }
                }
                ((MainApplication) getActivity().getApplication()).setJoinedTeams(joinedTeams);
                startActivity(new Intent(getActivity(), FundraiserListActivity.class));
            }
        });
        view.findViewById(R.id.TextView_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setTitle(R.string.app_name);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        // Sets the window animation style only when the window attributes are present.
        if (dialog.getWindow().getAttributes() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTranslationTheme;
        }
        // Replaces any earlier fundraiser dialog so only one is open at a time.
        if (fundraiserDialog != null) {
            fundraiserDialog.dismiss();
        }
        fundraiserDialog = dialog;
        dialog.show();
    }

    private void showInviteOptionsDialog(String teamName, String teamCode, String teamId, String sport) {
        // Lists the share channels for inviting people to a team. ShareOptionListener receives the
        // same label array and maps the tapped index back to a label.
        Logger.logLine(TAG, "showInviteOptionsDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.share_via);
        // Probe intent for WhatsApp: a plain-text send limited to that package.
        // UiUtils.canHandleIntent decides from it whether the WhatsApp entry is listed.
        Intent intent = new Intent();
        intent.setPackage("com.whatsapp");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setType("text/plain");
        boolean whatsAppAvailable = UiUtils.canHandleIntent(getActivity(), intent);
        Resources resources = listFragment.getResources();
        // Items depend on two checks: whether Facebook app invites can be shown and whether
        // WhatsApp is present. With both: email, SMS, Facebook, WhatsApp, print, see all (6
        // items). With neither: email, SMS, print, see all (4). With only one, its entry goes
        // between SMS and print (5 items).
        String[] items = AppInviteDialog.canShow()
                ? whatsAppAvailable
                ? new String[]{resources.getString(R.string.email), resources.getString(R.string.sms),
                resources.getString(R.string.title_facebook), resources.getString(R.string.whatsapp),
                resources.getString(R.string.print_invite), resources.getString(R.string.see_all)}
                : new String[]{resources.getString(R.string.email), resources.getString(R.string.sms),
                resources.getString(R.string.title_facebook), resources.getString(R.string.print_invite),
                resources.getString(R.string.see_all)}
                : whatsAppAvailable
                ? new String[]{resources.getString(R.string.email), resources.getString(R.string.sms),
                resources.getString(R.string.whatsapp), resources.getString(R.string.print_invite),
                resources.getString(R.string.see_all)}
                : new String[]{resources.getString(R.string.email), resources.getString(R.string.sms),
                resources.getString(R.string.print_invite), resources.getString(R.string.see_all)};
        // This second setTitle replaces the share_via title, so the dialog shows the app name.
        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setItems(items,
                new ShareOptionListener(this, items, resources, sport, teamName, teamCode, teamId));
        if (mainDialog != null) {
            mainDialog.dismiss();
        }
        (mainDialog = builder.create()).show();
    }

    /**
     * Show the rate-us nag dialog if it is due
     */
    private void showNagDialogIfNeeded() {
        // Checked on every tab resume. RateUsHelper decides whether the rate-us dialog is due.
        int nagDialogToShow = RateUsHelper.getNagDialogToShow();
        Logger.logMessage(TAG, "showNAGDialogIfNeeded(): nagDialogToShow = " + nagDialogToShow);
        // Only the value 1 shows the dialog. The time and the shown flag are stored before the
        // dialog is built.
        if (nagDialogToShow == 1) {
            PreferenceStore.setLastNagTime(System.currentTimeMillis());
            // Clearing this lets the don't-keep-activities warning show again on a later resume.
            PreferenceStore.setDontKeepActivitiesDialogShown(false);
            PreferenceStore.setNagShown(true);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_rate_us_dialog, null);
            view.findViewById(R.id.TextView_never).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mainDialog != null) {
                        mainDialog.dismiss();
                    }
                    PreferenceStore.setRateUsDone(true);
                }
            });
            view.findViewById(R.id.TextView_rate_us).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mainDialog != null) {
                        mainDialog.dismiss();
                    }
                    RateUsHelper.openRateUs(getActivity());
                    PreferenceStore.setRateUsDone(true);
                }
            });
            view.findViewById(R.id.TextView_maybe_later).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mainDialog != null) {
                        mainDialog.dismiss();
                    }
                }
            });
            // Stars 2 to 5 forward their clicks to the first star. Any star therefore closes the
            // dialog, opens the store page and stores rate-us as done.
            final View firstStar = view.findViewById(R.id.ImageView_star_1);
            firstStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mainDialog != null) {
                        mainDialog.dismiss();
                    }
                    RateUsHelper.openRateUs(getActivity());
                    PreferenceStore.setRateUsDone(true);
                }
            });
            view.findViewById(R.id.ImageView_star_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstStar.performClick();
                }
            });
            view.findViewById(R.id.ImageView_star_3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstStar.performClick();
                }
            });
            view.findViewById(R.id.ImageView_star_4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstStar.performClick();
                }
            });
            view.findViewById(R.id.ImageView_star_5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstStar.performClick();
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view).setCancelable(true);
            // Uses the shared mainDialog slot, so any dialog already open there is closed first.
            // Tapping outside cancels it.
            if (listFragment.mainDialog != null) {
                listFragment.mainDialog.dismiss();
            }
            listFragment.mainDialog = builder.create();
            listFragment.mainDialog.setCanceledOnTouchOutside(true);
            listFragment.mainDialog.show();
        }
    }

    private void updateActionbarTitle() {
        // Sets the action bar to show home and title, with the first tab title. It acts only when
        // the fragment is inside HomeActivity.
        Logger.logMessage(TAG, "updateActionbarTitle()");
        AppCompatActivity activity = HomeActivity.getInstance();
        if (activity != null && getActivity() instanceof HomeActivity) {
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
                bar.setTitle(getResources().getStringArray(R.array.tab_titles)[0]);
            }
        }
    }

    private void updateLocation() {
        // Starts one location request and handles failure. On success, LocationUpdateObserver
        // unregisters again when the update comes in.
        Logger.logLine(TAG, "updateLocation()");
        // Only one request at a time: an attached observer means a request is already running, so
        // this call only logs.
        if (locationTracker.countObservers() == 0) {
            locationTracker.addObserver(locationObserver);
            // A non-zero result is treated as a Google Play services status code. The observer is
            // removed, and if the error is user-recoverable the Play services dialog opens with
            // REQUEST_GOOGLE_PLAY_SERVICES.
            int result = locationTracker.registerWithLastLocation(MainApplication.appContext, true);
            if (result != 0) {
                Logger.logMessage(TAG, "Location update() : Provider Disabled");
                removeLocationUpdate();
                if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                    GooglePlayServicesUtil.getErrorDialog(result, getActivity(), REQUEST_GOOGLE_PLAY_SERVICES,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Logger.logLine(TAG, "GooglePlay Dialog Cancel clicked");
                                    // Cancelling the dialog clears the skip flag. A result from
                                    // the dialog comes through onActivityResult instead, which
                                    // sets the flag.
                                    skipResumeRefresh = false;
                                }
                            }).show();
                } else {
                    Logger.logLine(TAG, "This device is not supported for GooglePlayServices");
                }
            }
        } else {
            Logger.logLine(TAG,
                    "requestLocationUpdate() : cannot make another request : an observer is already added");
        }
    }

    private void viewTeamMembers(Team team) {
        // Opens team detail through createTeamDetailIntent. Nothing happens if the adapter was
        // never created or team is null.
        Logger.logMessage(TAG, "viewTeamMembers()");
        if (adapter != null && team != null) {
            getActivity().startActivity(createTeamDetailIntent(team));
        }
    }

    private void bindViews() {
        Logger.logMessage(TAG, "bindViews()");
        // onCreateView calls this after inflating. Without a root view nothing is bound and all
        // view fields stay null.
        if (rootView == null) {
            return;
        }
        layoutManager = new NpaLinearLayoutManager(getActivity());
        (teamRecyclerView = (CustomRecyclerView) rootView.findViewById(R.id.RecyclerView_team_list))
                .setLayoutManager(layoutManager);
        // The adapter starts empty; renderTeamList fills it through setRows. listFragment already
        // points at this fragment from onCreate, so the next line sets the same adapter.
        adapter = new TeamListAdapter(listFragment.getContext(), new ArrayList<TeamListRow>());
        teamRecyclerView.setAdapter(listFragment.adapter);
        // Shows the floating button again once scrolling stops.
        teamRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    setHomeBarVisible(true);
                }
            }
        });
        // Any touch on the list clears search focus and hides the keyboard. Returning false lets
        // the list handle the touch as usual.
        teamRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchView != null) {
                    searchView.clearFocus();
                }
                UiUtils.hideKeyboard(getActivity(), rootView);
                return false;
            }
        });
        (swipeRefresh = (GeneralSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout_team_list))
                .setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
                    @Override
                    public boolean canScrollUp() {
                        // Tells the refresh layout whether the list can still scroll up;
                        // pull-to-refresh starts only when this returns false. With items, any
                        // first fully visible position other than 0 counts, including -1 when no
                        // row is fully visible. With no items, only a position above 0 counts. A
                        // first child whose top is above 0 also counts. Example: 5 items, first
                        // fully visible 0, top 0 gives false, so refresh is allowed.
                        int itemCount;
                        if (adapter != null) {
                            itemCount = adapter.getItemCount();
                        } else {
                            itemCount = 0;
                        }
                        return itemCount != 0 && layoutManager.findFirstCompletelyVisibleItemPosition() != 0
                                || itemCount == 0 && layoutManager.findFirstCompletelyVisibleItemPosition() > 0
                                || layoutManager.getChildAt(0) != null && layoutManager.getChildAt(0).getTop() > 0;
                    }
                });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefreshTeams();
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.accent_color);
        noTeamView = (TextView) rootView.findViewById(R.id.TextView_no_team_found);
        (addTeamsButton = (Button) rootView.findViewById(R.id.Button_add_teams))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFabClicked();
                    }
                });
        if (adapter != null) {
            teamRecyclerView.setAdapter(adapter);
        }
        // Refresh text that failed loads show when the list is empty. Tapping it runs the same
        // refresh as pulling down.
        rootView.findViewById(R.id.TextView_refresh_team_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshTeams();
            }
        });
    }

    private ImageLoader getImageLoader() {
        // Keeps the ImageLoader singleton in a field after the first call.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    private DisplayImageOptions getImageOptions(boolean teamThumbnail, boolean sponsorImage) {
        // Returns cached options. Team thumbnails are drawn as circles with the group icon as
        // placeholder; sponsor images use the loading icon. Both are cached in memory and on disk.
        // teamThumbnail wins when both flags are true, and null is returned when both are false.
        if (teamThumbnail) {
            if (joinedTeamImageOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_group);
                builder.showImageOnFail(R.drawable.ic_action_group);
                builder.showImageForEmptyUri(R.drawable.ic_action_group);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                // Border color and width are passed to CircleBitmapDisplayer as given.
                builder.displayer(new CircleBitmapDisplayer(-3355444, 1.0F));
                joinedTeamImageOptions = builder.build();
            }
            return joinedTeamImageOptions;
        }
        if (sponsorImage) {
            if (sponsorImageOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_load_img);
                builder.showImageOnFail(R.drawable.ic_load_img);
                builder.showImageForEmptyUri(R.drawable.ic_load_img);
                builder.cacheInMemory(true);
                builder.cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                sponsorImageOptions = builder.build();
            }
            return sponsorImageOptions;
        }
        return null;
    }

    private TeamListLoader teamLoader() {
        // onCreate normally creates the loader already. One created here has no activity until
        // attachActivity is called, so its calls return early.
        if (teamLoader == null) {
            teamLoader = new TeamListLoader();
        }
        return teamLoader;
    }

    final Intent createTeamDetailIntent(Team team) {
        // Before building the intent, the team's privilege is stored on the application, the view
        // is logged, and the application's teams-to-send list is rebuilt.
        MainApplication application = (MainApplication) getActivity().getApplication();
        application.setItemCount(team.privilege);
        AnalyticsUtils.logTeamViewed(getActivity(), team.name, team.code);
        ArrayList<TeamToSendMsg> teamsToSendMsg = new ArrayList<>();
        // Reads the adapter's current rows, so during a search only the visible teams with
        // privilege bit 4096 are collected. Example: rows A (4096 set) and B (not set) give a list
        // with only A.
        if (adapter != null && adapter.getRows() != null) {
            for (TeamListRow row : adapter.getRows()) {
                if (row != null) {
                    Team rowTeam = row.team;
                    if (rowTeam != null && Person.hasPrivilege(rowTeam.privilege, 4096)) {
                        teamsToSendMsg.add(new TeamToSendMsg(row.team));
                    }
                }
            }
        }
        application.setTeamsToSend(teamsToSendMsg);
        Intent intent = new Intent(getActivity(), TeamDetailActivity.class);
        intent.putExtra(TeamDetailActivity.EXTRA_TEAM_ID, team.teamId);
        // Role extras. A pending request gives neither admin nor member. A follower is flagged as
        // such and is not a member. Anyone else is a member with the team's admin flag and privacy
        // value. Pending is checked before follower.
        if (team.pending) {
            intent.putExtra(TeamDetailActivity.EXTRA_JOIN_REQUEST_PENDING, true);
            intent.putExtra(TeamDetailActivity.EXTRA_IS_TEAM_ADMIN, false);
            intent.putExtra(TeamDetailActivity.EXTRA_IS_TEAM_MEMBER, false);
        } else if (team.follower) {
            intent.putExtra(TeamDetailActivity.EXTRA_IS_FOLLOWER, true);
            intent.putExtra(TeamDetailActivity.EXTRA_IS_TEAM_ADMIN, false);
            intent.putExtra(TeamDetailActivity.EXTRA_IS_TEAM_MEMBER, false);
        } else {
            intent.putExtra(TeamDetailActivity.EXTRA_IS_TEAM_ADMIN, team.admin);
            intent.putExtra(TeamDetailActivity.EXTRA_IS_TEAM_MEMBER, true);
            intent.putExtra(TeamDetailActivity.EXTRA_TEAM_PRIVACY, team.privacy);
        }
        intent.putExtra(TeamDetailActivity.EXTRA_TEAM_CODE, team.code);
        intent.putExtra(TeamDetailActivity.EXTRA_TEAM_TYPE, team.sport);
        intent.putExtra(TeamDetailActivity.EXTRA_USER_ADMIN_TEAM_COUNT, adminTeamCount);
        intent.putExtra(TeamDetailActivity.EXTRA_IS_MEMBER_ONLY_TEAM, team.memberOnly);
        intent.putExtra(TeamDetailActivity.EXTRA_IS_PAYMENT_SUPPORTED, team.paymentSupported);
        return intent;
    }

    private void handleBackgroundGpsFetch() {
        // Runs only on devices with GPS while the one-time background fetch is enabled and not
        // done. The first qualifying call only stores the current time and returns. The next one
        // stores the time again, marks the fetch done and requests a location, so the request
        // happens on the second qualifying resume.
        Logger.logLine(TAG, "handleBackgroundGpsFetch()");
        if (UiUtils.hasGps(getActivity()) && !PreferenceStore.isBackgroundGpsFetchDone()
                && PreferenceStore.isBackgroundGpsFetchEnabled()) {
            if (PreferenceStore.getBackgroundGpsFetchTime() == 0L) {
                PreferenceStore.setBackgroundGpsFetchTime(System.currentTimeMillis());
                return;
            }
            PreferenceStore.setBackgroundGpsFetchTime(System.currentTimeMillis());
            PreferenceStore.setBackgroundGpsFetchDone(true);
            requestLocationUpdate();
        }
    }

    @SuppressLint("InlinedApi")
    private boolean isDontKeepActivitiesOn() {
        // Reads the system setting always_finish_activities, defaulting to 0. Only the value 1
        // counts as on.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? Settings.System.getInt(MainApplication.appContext.getContentResolver(), "always_finish_activities", 0)
                : Settings.System.getInt(MainApplication.appContext.getContentResolver(), "always_finish_activities", 0)) == 1) {
            Logger.logMessage(TAG, "Do Not Keep Activity: NO");
            return true;
        }
        Logger.logMessage(TAG, "Do Not Keep Activity: OFF");
        return false;
    }

    private boolean isLocationEnabled(Context context) {
        // Looks only at the GPS and network providers, compared without case, and stops at the
        // first enabled one. A device with neither returns false.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        for (String provider : locationManager.getAllProviders()) {
            if (!provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)
                    && !provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                continue;
            }
            enabled = locationManager.isProviderEnabled(provider);
            if (enabled) {
                break;
            }
        }
        return enabled;
    }

    private void launchCreateGroupMessageScreen(String teamId, String teamCode, int privilege) {
        // Fetches the team details first. The loader then opens the member picker, or explains why
        // there is no one to message.
        Logger.logMessage(TAG, "launchCreateGroupMessageScreen()");
        teamLoader().loadTeamDetails(teamId, teamCode, privilege);
    }

    private void sendTeamMessage(String teamId) {
        // Collects every listed team with privilege bit 4096 and opens the send screen for teamId.
        // When the adapter or its rows are missing, an info dialog says that no team was found.
        ArrayList<TeamToSendMsg> teamsToSendMsg = new ArrayList<>();
        if (adapter != null && adapter.getRows() != null) {
            for (TeamListRow row : adapter.getRows()) {
                if (row != null) {
                    Team rowTeam = row.team;
                    if (rowTeam != null && Person.hasPrivilege(rowTeam.privilege, 4096)) {
                        teamsToSendMsg.add(new TeamToSendMsg(row.team));
                    }
                }
            }
            ((MainApplication) getActivity().getApplication()).setTeamsToSend(teamsToSendMsg);
            Intent intent = new Intent(getActivity(), SendMessageActivity.class);
            intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
            intent.putExtra("SendMessageActivity#IS_TEAM_MSG", true);
            intent.putExtra("SendMessageActivity#SCREEN_TITLE", getString(R.string.send_team_msg));
            getActivity().startActivity(intent);
            return;
        }
        Resources resources = listFragment.getResources();
        Bundle bundle = new Bundle(2);
        bundle.putString(KEY_DIALOG_TITLE, resources.getString(R.string.app_name));
        bundle.putString(KEY_DIALOG_MESSAGE, resources.getString(R.string.no_team_found));
        listFragment.showCustomDialog(DIALOG_INFO, bundle);
    }

    @Override
    public void onNetworkConnectionUp() {
        // Reloads only while HomeActivity exists, tab 0 is selected and the activity is not
        // finishing. The loader is reattached first because a pause may have detached it. The
        // pending push flag is passed but not cleared here.
        Logger.logMessage(TAG, "networkConnectionUp()");
        HomeActivity activity = HomeActivity.getInstance();
        if (activity != null && activity.getSelectedTabPosition() == 0 && listFragment != null && !activity.isFinishing()) {
            Logger.logMessage(TAG, "networkConnectionUp(): Re-load team list");
            teamLoader().attachActivity(activity);
            teamLoader().loadTeamList(MainApplication.pendingPushNotification);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.logLine(TAG, "onActivityCreated()");
        HomeActivity activity = HomeActivity.getInstance();
        // Outside HomeActivity no tab callback is registered, and onResume and onPause run the tab
        // work directly.
        if (getActivity() instanceof HomeActivity && activity != null) {
            if (activity.getSelectedTabPosition() == 0) {
                Logger.logLine(TAG, "onActivityCreated(): onTeamTabSelected()");
                onTeamTabSelected();
            }
            // Tab 0 callbacks. Unselect runs the pause work once. Reselect forces a refresh with
            // one retry and a scroll to the top. Select allows one retry and goes through
            // onTeamTabSelected.
            activity.setTabCallback(0, new HomeActivity.TabCallback() {
                @Override
                public void onUnselected() {
                    Logger.logLine(TAG, "onTabUnSelected()");
                    if (!tabPaused) {
                        tabPaused = true;
                        handleTabPause();
                    }
                    // Clearing tabResumed lets the next selection or resume run the resume work
                    // again.
                    tabResumed = false;
                }

                @Override
                public void onReselected() {
                    Logger.logLine(TAG, "onTabReclicked()");
                    scrollToTopPending = true;
                    reloadOnResume = true;
                    onRefreshTeams();
                }

                @Override
                public void onSelected(View view) {
                    Logger.logLine(TAG, "onTabSelected()");
                    reloadOnResume = true;
                    onTeamTabSelected();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");
        listFragment = this;
        if (listFragment != null) {
            // Reattaches the loader, which the launched screen's pause had detached, and calls
            // stopLoading.
            teamLoader().attachActivity(getActivity());
            listFragment.stopLoading();
            if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
                skipResumeRefresh = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()");
        listFragment = this;
        // The handler holds the activity only weakly, and handleMessage drops messages once it is
        // gone.
        handler = new TeamListHandler(getActivity());
        (teamLoader = new TeamListLoader()).attachActivity(getActivity());
        locationTracker = new LocationHandler();
        locationObserver = new LocationUpdateObserver();
        // On first launch, opens the help page once with a skip button and no ads. The shown flag
        // is stored before starting, so the page never opens again.
        if (!PreferenceStore.isHelpScreenShown()) {
            Logger.logMessage(TAG, "onCreate(): launch help screen for first launch");
            PreferenceStore.setHelpScreenShown(true);
            Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
            intent.putExtra("CustomWebviewFragment#web_url", AppConfig.getHelpUrl());
            intent.putExtra("CustomWebviewFragment#title", getActivity().getResources().getString(R.string.tips));
            intent.putExtra("CustomWebviewFragment#SHOW_SKIP_BUTTON", true);
            intent.putExtra("CustomWebViewActivity#HIDE_ADS", true);
            getActivity().startActivity(intent);
            AnalyticsUtils.logScreen(getActivity(), "help");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clears items already in the menu before inflating this tab's add-teams and search items.
        menu.clear();
        inflater.inflate(R.menu.add_team_menu_item, menu);
        // The add-teams item has a custom action view. Its click is forwarded to the menu item, so
        // onOptionsItemSelected handles both ways in.
        final View addTeamsView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_add_teams));
        if (addTeamsView != null) {
            ((TextView) addTeamsView.findViewById(R.id.TextView_menu_title)).setText(R.string.menu_add_teams);
            addTeamsView.findViewById(R.id.View_line).setVisibility(View.INVISIBLE);
            addTeamsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(R.id.menu_add_teams, 0);
                }
            });
        }
        inflater.inflate(R.menu.search_menu, menu);
        SearchView actionSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView = actionSearchView;
        if (actionSearchView != null) {
            // Swaps icons by view id. Any failure is ignored, and the search view keeps working
            // with its default icons.
            try {
                ((ImageView) actionSearchView.findViewById(R.id.search_button))
                        .setImageResource(R.drawable.ic_wrapper_search);
                ((ImageView) searchView.findViewById(R.id.search_close_btn))
                        .setImageResource(R.drawable.ic_action_remove_dark);
            } catch (Exception ignored) {
            }
            UiUtils.setWhiteText(searchView);
            // Hides add-teams while search is open and shows it again on close. Returning false
            // from onClose lets SearchView collapse as usual.
            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTeamsView.setVisibility(View.GONE);
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    addTeamsView.setVisibility(View.VISIBLE);
                    return false;
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Filters on every change. An empty or blank query restores the full allRows
                    // list.
                    adapter.filter(query);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logMessage(TAG, "onCreateView()");
        // Turns on this fragment's options menu before inflating and binding the views.
        setHasOptionsMenu(true);
        (rootView = (ViewGroup) inflater.inflate(R.layout.fragment_team_list, container, false))
                .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        bindViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.logMessage(TAG, "onDestroy()");
        // Removes queued render and reset messages so none run after destroy. Then it closes every
        // dialog field and resets the team-list service in RequestManager.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mainDialog != null) {
            mainDialog.dismiss();
        }
        if (promoDialog != null) {
            promoDialog.dismiss();
        }
        if (marketDialog != null) {
            marketDialog.dismiss();
        }
        if (fundraiserDialog != null) {
            fundraiserDialog.dismiss();
        }
        RequestManager.getInstance().resetTeamListService();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // For home, handleBackKeyPress first collapses an open search. Only when nothing was
        // collapsed does the activity finish.
        if (itemId != android.R.id.home) {
            if (itemId == R.id.menu_add_teams) {
                onFabClicked();
            }
        } else if (!handleBackKeyPress()) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");
        // mainDialog and promoDialog are dismissed and set to null here, so handleTabPause below
        // finds them null.
        if (mainDialog != null) {
            mainDialog.dismiss();
            mainDialog = null;
        }
        if (promoDialog != null) {
            promoDialog.dismiss();
            promoDialog = null;
        }
        HomeActivity activity = HomeActivity.getInstance();
        // Inside HomeActivity the pause work runs once, and only when tab 0 is current. Outside it
        // runs on every pause.
        if (getActivity() instanceof HomeActivity && activity != null && !tabPaused
                && activity.getSelectedTabPosition() == 0) {
            tabPaused = true;
            handleTabPause();
        } else if (!(getActivity() instanceof HomeActivity)) {
            handleTabPause();
        }
        tabResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage(TAG, "onResume()");
        HomeActivity activity = HomeActivity.getInstance();
        // Mirrors onPause: inside HomeActivity the resume work runs once per visit on tab 0, and
        // outside it runs on every resume.
        if (getActivity() instanceof HomeActivity && activity != null && !tabResumed
                && activity.getSelectedTabPosition() == 0) {
            tabResumed = true;
            handleTabResume();
        } else if (!(getActivity() instanceof HomeActivity)) {
            handleTabResume();
        }
        tabPaused = false;
    }

    public boolean handleBackKeyPress() {
        // Returns true when it collapsed an open search view, which tells the caller that the back
        // press was used.
        Logger.logMessage(TAG, "handleBackKeyPress()");
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            return true;
        }
        return false;
    }

    public void onFabClicked() {
        Logger.logLine(TAG, "onFABClicked()");
        // The San Marcos flavor opens its own add-teams screen; other flavors open
        // InitialActionActivity.
        if (AppFlavor.isSanMarcos()) {
            startActivity(new Intent(getActivity(), AddSanMarcosTeamsActivity.class));
        } else {
            startActivity(new Intent(getActivity(), InitialActionActivity.class));
        }
    }

    /**
     * A row of the team list: a team, a title with optional subtitle, or the sponsor offers strip
     */
    class TeamListRow {
        /**
         * Which field is set decides the view type: team first, then sponsors, otherwise a title
         * row.
         */
        Team team;
        String title;
        String subtitle;
        ArrayList<SponsorOffer> sponsors;

        TeamListRow(Team team) {
            this.team = team;
        }

        TeamListRow(String title) {
            this.title = title;
        }

        TeamListRow(ArrayList<SponsorOffer> sponsors) {
            // Copies the list, so shuffling the stored offers on a later render does not reorder a
            // row already built. A null list leaves sponsors null, and the row then counts as a
            // title row.
            if (sponsors != null) {
                this.sponsors = new ArrayList<>(sponsors);
            } else {
                this.sponsors = null;
            }
        }

        TeamListRow(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private class LocationUpdateObserver implements Observer {
        /**
         * One-shot observer: any update, success or failure, first unregisters the tracker. The
         * location value is not used here, and only the outcome is logged. Status strings other
         * than "invalid" and "timeout" are ignored.
         */
        @Override
        public void update(Observable observable, Object data) {
            removeLocationUpdate();
            if (data instanceof Location) {
                Logger.logMessage(TAG, "Location update() : Success");
            } else if (data instanceof String) {
                String status = (String) data;
                if (status.equalsIgnoreCase("invalid")) {
                    Logger.logLine("TeamListFragment: LocationUpdateListener", "  location update(): invalid");
                } else if (status.equalsIgnoreCase("timeout")) {
                    Logger.logLine("TeamListFragment: LocationUpdateListener", "  location update(): timeout");
                }
            }
        }
    }

    private class TeamListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * rows is the list on screen. setRows also copies it into the fragment's allRows, which
         * filter uses as its source.
         */
        private LayoutInflater inflater;
        public ArrayList<TeamListRow> rows;

        TeamListAdapter(Context context, ArrayList<TeamListRow> rows) {
            inflater = LayoutInflater.from(context);
            this.rows = rows;
        }

        public boolean filter(String query) {
            // Rebuilds rows from allRows for the query and notifies. Returns whether any row
            // remains. With allRows null it returns false and leaves rows as they were.
            if (allRows == null) {
                return false;
            }
            ArrayList<TeamListRow> filteredRows = new ArrayList<>();
            // For a non-blank query, each team name is split on spaces and passed through
            // UiUtils.buildSuffixes. A team matches when any returned entry starts with the
            // trimmed query, case ignored. Title and sponsor rows have no team and never match.
            // Example: " hawk " becomes "hawk" and matches an entry "Hawks".
            if (query != null && !query.trim().isEmpty()) {
                String searchText = query.trim().toLowerCase(Locale.getDefault());
                ArrayList<TeamListRow> followedRows = new ArrayList<>();
                for (TeamListRow row : listFragment.allRows) {
                    if (row != null) {
                        Team team = row.team;
                        if (team != null && !TextUtils.isEmpty(team.name)) {
                            ArrayList<String> words = UiUtils.buildSuffixes(
                                    new ArrayList<>(Arrays.asList(row.team.name.split(" "))));
                            if (words != null) {
                                for (String word : words) {
                                    if (word.toUpperCase(Locale.getDefault())
                                            .startsWith(searchText.toUpperCase(Locale.getDefault()))) {
                                        // break stops at the first matching entry, so each team is
                                        // added once. Followed teams go to their own list.
                                        if (row.team.follower) {
                                            followedRows.add(row);
                                            break;
                                        }
                                        filteredRows.add(row);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Joined matches get the teams_joined header in front of them. Followed matches
                // come after, under the teams_followed header. If nothing matches, rows ends up
                // empty.
                if (!filteredRows.isEmpty()) {
                    filteredRows.add(0,
                            new TeamListRow(listFragment.getResources().getString(R.string.teams_joined)));
                }
                if (!followedRows.isEmpty()) {
                    filteredRows.add(
                            new TeamListRow(listFragment.getResources().getString(R.string.teams_followed)));
                    for (TeamListRow row : followedRows) {
                        filteredRows.add(row);
                    }
                }
            } else {
                // A blank or null query shows every row again, headers and sponsor strip included.
                for (TeamListRow row : allRows) {
                    filteredRows.add(row);
                }
            }
            rows = filteredRows;
            notifyDataSetChanged();
            return !rows.isEmpty();
        }

        public ArrayList<TeamListRow> getRows() {
            return rows;
        }

        public void setRows(ArrayList<TeamListRow> rows) {
            // Does not notify; callers call notifyDataSetChanged themselves. The same list becomes
            // rows and is copied into allRows, which also drops any active search filter.
            this.rows = rows;
            if (allRows == null) {
                allRows = new ArrayList<>();
            }
            allRows.clear();
            allRows.addAll(rows);
        }

        @Override
        public int getItemCount() {
            if (rows == null) {
                return 0;
            }
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 1 is a team row, 3 the sponsor strip, 2 a title. A null row gives 0, for which
            // onCreateViewHolder has no holder.
            if (rows.get(position) == null) {
                return 0;
            }
            if (rows.get(position).team != null) {
                return 1;
            }
            if (rows.get(position).sponsors != null) {
                return 3;
            }
            return 2;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TeamListRow row = rows.get(position);
            if (holder instanceof TitleRowHolder) {
                TitleRowHolder titleHolder = (TitleRowHolder) holder;
                titleHolder.title.setText(row.title);
                // Holders are recycled, so an empty subtitle is cleared as well as hidden.
                if (!TextUtils.isEmpty(row.subtitle)) {
                    titleHolder.subtitle.setVisibility(View.VISIBLE);
                    titleHolder.subtitle.setText(row.subtitle);
                } else {
                    titleHolder.subtitle.setText(null);
                    titleHolder.subtitle.setVisibility(View.GONE);
                }
            } else if (holder instanceof TeamRowHolder) {
                ((TeamRowHolder) holder).bind(row, position);
            } else if (holder instanceof SponsorRowHolder) {
                ((SponsorRowHolder) holder).bind(row, inflater);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                return new TitleRowHolder(inflater.inflate(R.layout.list_title, parent, false));
            }
            if (viewType == 1) {
                return new TeamRowHolder(inflater.inflate(R.layout.row_for_search_team, parent, false));
            }
            // Any type other than 1, 2 or 3 throws, with the type in the message.
            if (viewType != 3) {
                throw new RuntimeException(listFragment.getResources().getString(R.string.exception_no_view_type)
                        + " : " + viewType);
            }
            return new SponsorRowHolder(inflater.inflate(R.layout.row_for_sponsor, parent, false));
        }
    }

    class TeamRowHolder extends RecyclerView.ViewHolder {
        final TeamListFragment teamListFragment = TeamListFragment.this;
        private TextView teamName;
        private TextView sportName;
        private TextView teamCode;
        private ImageView thumbnail;
        private ImageView smsIcon;
        private ProgressBar imageProgress;
        private RelativeLayout rowLayout;
        private ImageView overflowIcon;
        private TextView joinedLabel;
        private ImageView privacyIcon;
        private TextView itemDueInfo;
        private TextView paymentDueInfo;
        private TextView winCount;
        private TextView loseCount;
        private TextView tieCount;
        private TextView subscriptionStatus;

        TeamRowHolder(View view) {
            super(view);
            teamName = (TextView) view.findViewById(R.id.text_view_team_name);
            sportName = (TextView) view.findViewById(R.id.text_view_sport_name);
            teamCode = (TextView) view.findViewById(R.id.TextView_team_code);
            thumbnail = (ImageView) view.findViewById(R.id.image_view_team_thumnail);
            smsIcon = (ImageView) view.findViewById(R.id.imageView_sms);
            imageProgress = (ProgressBar) view.findViewById(R.id.ProgressBar_image_load);
            rowLayout = (RelativeLayout) view.findViewById(R.id.root_view_row_search_team);
            overflowIcon = (ImageView) view.findViewById(R.id.ImageView_list_overflow);
            joinedLabel = (TextView) view.findViewById(R.id.TextView_joined);
            privacyIcon = (ImageView) view.findViewById(R.id.ImageView_privacy_status);
            itemDueInfo = (TextView) view.findViewById(R.id.TextView_item_due_info);
            paymentDueInfo = (TextView) view.findViewById(R.id.TextView_payment_due_info);
            winCount = (TextView) view.findViewById(R.id.TextView_win_count);
            loseCount = (TextView) view.findViewById(R.id.TextView_lose_count);
            tieCount = (TextView) view.findViewById(R.id.TextView_tie_count);
            subscriptionStatus = (TextView) view.findViewById(R.id.TextView_team_subscription_status);
        }

        private void leaveTeam(Team team) {
            // Picks the confirmation by role. An admin with more than one admin leaves, a sole
            // admin is asked to delete the team, a follower unfollows, and anyone else leaves.
            // selectedTeam is stored first so the dialog's Yes button acts on this team. Example:
            // admin with noOfAdmins 1 leads to DIALOG_DELETE_TEAM and then deleteTeam(team, true,
            // false).
            if (team != null) {
                Logger.logMessage(TAG, "Leave team clicked");
                Bundle bundle = new Bundle(2);
                bundle.putString(KEY_DIALOG_TITLE, getResources().getString(R.string.app_name));
                listFragment.selectedTeam = team;
                if (team.admin) {
                    if (team.noOfAdmins > 1) {
                        Logger.logMessage(TAG, "Multiple admins found");
                        bundle.putString(KEY_DIALOG_MESSAGE, getResources().getString(R.string.leave_team_msg));
                        listFragment.showCustomDialog(DIALOG_LEAVE_TEAM, bundle);
                    } else {
                        Logger.logMessage(TAG, "Single admin found");
                        bundle.putString(KEY_DIALOG_MESSAGE,
                                getResources().getString(R.string.team_delete_single_admin_msg));
                        listFragment.showCustomDialog(DIALOG_DELETE_TEAM, bundle);
                    }
                } else if (team.follower) {
                    bundle.putString(KEY_DIALOG_MESSAGE, getResources().getString(R.string.unfollow_team_msg));
                    listFragment.showCustomDialog(DIALOG_LEAVE_TEAM, bundle);
                } else {
                    bundle.putString(KEY_DIALOG_MESSAGE, getResources().getString(R.string.leave_team_msg));
                    listFragment.showCustomDialog(DIALOG_LEAVE_TEAM, bundle);
                }
            }
        }

        private void editTeam(Team team) {
            if (team == null) {
                return;
            }
            Logger.logMessage(TAG, "editTeam(): is admin = " + team.admin);
            // Opens editing for admins or holders of privilege bit 8192. Anyone else gets no
            // response.
            if (team.admin || Person.hasPrivilege(team.privilege, 8192)) {
                Intent intent = new Intent(getActivity(), EditTeamDetailsActivity.class);
                intent.putExtra("EditTeamDetailsActivity#TEAM_ID", team.teamId);
                intent.putExtra("EditTeamDetailsActivity#TEAM_CODE", team.code);
                startActivity(intent);
            }
        }

        private void openNotificationPreferences(Team team) {
            Intent intent = new Intent(getActivity(), NotificationPreferencesActivity.class);
            intent.putExtra("NotificationPreferencesActivity#TEAM_ID", team.teamId);
            // The admin extra here is privilege bit 8192, not team.admin.
            intent.putExtra("NotificationPreferencesActivity#IS_ADMIN", Person.hasPrivilege(team.privilege, 8192));
            intent.putExtra("NotificationPreferencesActivity#IS_FOLLOWER", team.follower);
            getActivity().startActivity(intent);
        }

        private void showTeamOptions(final Team team) {
            // Builds the option labels by role in this order of checks: admin, follower, pending,
            // plain member. Member options are gated by privilege bits 4096, 16777216 and 8192,
            // and the info-URL option needs a non-empty team.url. The click handler compares the
            // tapped label text against the same strings, so each label added here needs a
            // matching branch below.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            final Resources res = listFragment.getResources();
            ArrayList<String> options = new ArrayList<>();
            if (team.admin) {
                options.add(res.getString(R.string.invite_member));
                options.add(res.getString(R.string.new_team_msg));
                options.add(res.getString(R.string.create_group_msg));
                options.add(res.getString(R.string.my_groups));
                options.add(res.getString(R.string.set_notifications));
                options.add(res.getString(R.string.signup_items));
                options.add(res.getString(R.string.team_members));
                options.add(res.getString(R.string.dues_and_payment_items));
                options.add(res.getString(R.string.payment_accounts));
                options.add(res.getString(R.string.team_documents));
                options.add(res.getString(R.string.team_track_items));
                options.add(res.getString(R.string.edit_team_details));
                if (!TextUtils.isEmpty(team.url)) {
                    options.add(res.getString(R.string.view_team_info_url));
                }
                options.add(res.getString(R.string.leave_team));
                options.add(res.getString(R.string.blocked_members));
            } else if (team.follower) {
                options.add(res.getString(R.string.invite_member));
                options.add(res.getString(R.string.team_members));
                options.add(res.getString(R.string.set_notifications));
                if (!TextUtils.isEmpty(team.url)) {
                    options.add(res.getString(R.string.view_team_info_url));
                }
                options.add(res.getString(R.string.unfollow_team));
            } else if (team.pending) {
                options.add(res.getString(R.string.team_members));
                if (!TextUtils.isEmpty(team.url)) {
                    options.add(res.getString(R.string.view_team_info_url));
                }
                options.add(res.getString(R.string.leave_team));
            } else {
                options.add(res.getString(R.string.invite_member));
                if (Person.hasPrivilege(team.privilege, 4096)) {
                    options.add(res.getString(R.string.new_team_msg));
                }
                options.add(res.getString(R.string.create_group_msg));
                options.add(res.getString(R.string.my_groups));
                // A member of a team with a privacy value sees the combined
                // privacy-and-notifications label. Both labels open the same preferences screen.
                if (TextUtils.isEmpty(team.privacy)) {
                    options.add(res.getString(R.string.set_notifications));
                } else {
                    options.add(res.getString(R.string.privacy_and_notifications));
                }
                options.add(res.getString(R.string.team_members));
                options.add(res.getString(R.string.signup_items));
                if (Person.hasPrivilege(team.privilege, 16777216)) {
                    options.add(res.getString(R.string.dues_and_payment_items));
                    options.add(res.getString(R.string.payment_accounts));
                }
                if (Person.hasPrivilege(team.privilege, 8192)) {
                    options.add(res.getString(R.string.team_track_items));
                }
                options.add(res.getString(R.string.team_documents));
                if (Person.hasPrivilege(team.privilege, 8192)) {
                    options.add(res.getString(R.string.edit_team_details));
                }
                if (!TextUtils.isEmpty(team.url)) {
                    options.add(res.getString(R.string.view_team_info_url));
                }
                options.add(res.getString(R.string.leave_team));
                options.add(res.getString(R.string.blocked_members));
            }
            final String[] items = options.toArray(new String[options.size()]);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses before acting. The branches below compare label text, and the
                    // first matching branch wins.
                    dialog.dismiss();
                    String selected = items[which];
                    if (selected.equals(res.getString(R.string.new_team_msg))) {
                        sendTeamMessage(team.teamId);
                    } else if (selected.equals(res.getString(R.string.create_group_msg))) {
                        launchCreateGroupMessageScreen(team.teamId, team.code, team.privilege);
                    } else if (selected.equals(res.getString(R.string.team_members))) {
                        viewTeamMembers(team);
                    } else if (selected.equals(res.getString(R.string.invite_member))) {
                        showInviteOptionsDialog(team.name, team.code, team.teamId, team.sport);
                    } else if (selected.equals(res.getString(R.string.edit_team_details))) {
                        TeamRowHolder.this.editTeam(team);
                    } else if (selected.equals(res.getString(R.string.leave_team))
                            || selected.equals(res.getString(R.string.unfollow_team))) {
                        TeamRowHolder.this.leaveTeam(team);
                    } else if (selected.equals(res.getString(R.string.privacy_and_notifications))
                            || selected.equals(res.getString(R.string.set_notifications))) {
                        TeamRowHolder.this.openNotificationPreferences(team);
                    } else if (selected.equalsIgnoreCase(res.getString(R.string.signup_items))) {
                        // Checks the licence by feature key and team. When the check fails,
                        // nothing opens here.
                        if (!LicenceManager.checkFeatureAvailable(getActivity(), "teamEventSignupItems", team.teamId)) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), TeamSignupItemListActivity.class);
                        intent.putExtra("TeamSignupItemListActivity#TEAM_ID", team.teamId);
                        intent.putExtra("TeamSignupItemListActivity#INT_EXTRA_PRIVILEGE", team.privilege);
                        startActivity(intent);
                    } else if (selected.equals(res.getString(R.string.dues_and_payment_items))) {
                        if (!LicenceManager.checkFeatureAvailable(getActivity(), "teamPaymentItems", team.teamId)) {
                            return;
                        }
                        ((MainApplication) getActivity().getApplication()).setItemCount(team.privilege);
                        // Privilege bits 16777216 and 67108864 are passed as the two manage flags,
                        // and the team's sport as the category.
                        Intent intent = new Intent(getActivity(), TeamItemListActivity.class);
                        intent.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", team.teamId);
                        intent.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_NAME", team.name);
                        intent.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_CATEGORY", team.sport);
                        intent.putExtra("TeamItemListActivity#IS_PAYMENT_SUPPORTED", team.paymentSupported);
                        intent.putExtra("TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT",
                                Person.hasPrivilege(team.privilege, 16777216));
                        intent.putExtra("TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD",
                                Person.hasPrivilege(team.privilege, 67108864));
                        intent.putExtra("TeamItemListActivity#IS_ADS_FREE_SUBSCRIPTION_ON",
                                team.hasActiveSubscriptions);
                        intent.putExtra("TeamItemListActivity#IS_MEMBER_ONLY_TEAM", team.memberOnly);
                        intent.putExtra("TeamItemListActivity#IS_PARENT_SUPPORTED_TEAM", team.hasParents);
                        startActivity(intent);
                    } else if (selected.equals(res.getString(R.string.team_documents))) {
                        Intent intent = new Intent(getActivity(), TeamDocTabActivity.class);
                        intent.putExtra("TeamDocTabActivity#TEAM_ID", team.teamId);
                        intent.putExtra("TeamDocTabActivity#TEAM_CATEGORY", team.teamCategory);
                        // The two document flags are each other's opposite: admin or bit 8192
                        // gives editing rights, and anyone else is member-only.
                        intent.putExtra("TeamDocTabActivity#IS_MEMBER_ONLY",
                                !team.admin && !Person.hasPrivilege(team.privilege, 8192));
                        intent.putExtra("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC",
                                team.admin || Person.hasPrivilege(team.privilege, 8192));
                        startActivity(intent);
                    } else if (selected.equals(res.getString(R.string.view_team_info_url))) {
                        if (!TextUtils.isEmpty(team.url)) {
                            Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
                            String url;
                            // Adds utm_source with '?' or '&' depending on whether the URL already
                            // has a query. Example: a URL without '?' ends with
                            // ?utm_source=instaTeam, and one ending in ?id=5 gets
                            // &utm_source=instaTeam appended.
                            if (team.url.contains("?")) {
                                url = team.url + "&utm_source=instaTeam";
                            } else {
                                url = team.url + "?utm_source=instaTeam";
                            }
                            intent.putExtra("CustomWebviewFragment#web_url", url);
                            intent.putExtra("CustomWebviewFragment#title",
                                    getResources().getString(R.string.team_info));
                            intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                            startActivity(intent);
                        } else {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(KEY_DIALOG_TITLE, getResources().getString(R.string.app_name));
                            bundle.putString(KEY_DIALOG_MESSAGE,
                                    getResources().getString(R.string.team_info_url_missing));
                            showCustomDialog(DIALOG_INFO, bundle);
                        }
                    } else if (selected.equals(res.getString(R.string.team_track_items))) {
                        if (!LicenceManager.checkFeatureAvailable(getActivity(), "teamTrackItems", team.teamId)) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), TeamTrackingItemListActivity.class);
                        intent.putExtra("TeamTrackingItemListActivity#TEAM_ID", team.teamId);
                        intent.putExtra("TeamTrackingItemListActivity#TEAM_NAME", team.name);
                        intent.putExtra("TeamTrackingItemListActivity#TEAM_CATEGORY", team.teamCategory);
                        intent.putExtra("TeamTrackingItemListActivity#TEAM_PRIVILEGE", team.privilege);
                        startActivity(intent);
                    } else if (selected.equals(res.getString(R.string.my_groups))) {
                        Intent intent = new Intent(getActivity(), MyGroupListActivity.class);
                        intent.putExtra("MyGroupListActivity#TEAM_ID", team.teamId);
                        startActivity(intent);
                    } else if (selected.equalsIgnoreCase(res.getString(R.string.blocked_members))) {
                        // Opens the blocked-members list with no team extra.
                        startActivity(new Intent(getActivity(), BlockedMembersListActivity.class));
                    } else if (selected.equalsIgnoreCase(res.getString(R.string.payment_accounts))) {
                        Intent intent = new Intent(getActivity(), TeamPaymentAccountActivity.class);
                        intent.putExtra("TeamPaymentAccountActivity#STRING_EXTRA_TEAM_ID", team.teamId);
                        startActivity(intent);
                    }
                }
            });
            // Uses the shared mainDialog slot. Tapping outside cancels the options.
            if (mainDialog != null) {
                mainDialog.dismiss();
            }
            mainDialog = builder.create();
            mainDialog.setCanceledOnTouchOutside(true);
            mainDialog.show();
        }

        void bind(final TeamListRow row, int position) {
            // Every visual state is set in both branches because holders are reused across rows. A
            // null row or a row without a team leaves the holder as it was.
            if (row != null) {
                Team team = row.team;
                if (team != null) {
                    teamName.setText(team.name);
                    sportName.setText("(" + row.team.sport + ")");
                    teamCode.setText(row.team.code);
                    // Admins and holders of bit 8192 see a badge on the team code, and the SMS
                    // icon when the team has SMS details. Everyone else sees neither.
                    if (!team.admin && !Person.hasPrivilege(team.privilege, 8192)) {
                        teamCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        teamCode.setCompoundDrawablePadding(0);
                        smsIcon.setVisibility(View.GONE);
                    } else {
                        teamCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_badge, 0);
                        teamCode.setCompoundDrawablePadding(48);
                        if (row.team.smsDetails != null) {
                            smsIcon.setVisibility(View.VISIBLE);
                        } else {
                            smsIcon.setVisibility(View.GONE);
                        }
                    }
                    if (row.team.pending) {
                        joinedLabel.setText(R.string.request_pending);
                        joinedLabel.setVisibility(View.VISIBLE);
                    } else {
                        joinedLabel.setVisibility(View.GONE);
                    }
                    // Due labels. Items plus payment (dues or subscription) show both. Items alone
                    // show items. Payment alone shows payments. Neither hides both.
                    if (team.itemsPending && (team.duesPending || team.subscriptionDue)) {
                        itemDueInfo.setVisibility(View.VISIBLE);
                        itemDueInfo.setText(R.string.items_due);
                        paymentDueInfo.setVisibility(View.VISIBLE);
                        paymentDueInfo.setText(R.string.payments_due);
                    } else if (team.itemsPending) {
                        itemDueInfo.setVisibility(View.VISIBLE);
                        itemDueInfo.setText(R.string.items_due);
                        paymentDueInfo.setVisibility(View.GONE);
                    } else if (!team.duesPending && !team.subscriptionDue) {
                        itemDueInfo.setVisibility(View.GONE);
                        paymentDueInfo.setVisibility(View.GONE);
                    } else {
                        paymentDueInfo.setVisibility(View.VISIBLE);
                        paymentDueInfo.setText(R.string.payments_due);
                        itemDueInfo.setVisibility(View.GONE);
                    }
                    // Tapping the item-due label opens team detail. A member without admin or bit
                    // 8192 also gets the flag that opens their own item-due screen.
                    itemDueInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = createTeamDetailIntent(row.team);
                            Team rowTeam = row.team;
                            if (!rowTeam.admin && !Person.hasPrivilege(rowTeam.privilege, 8192)) {
                                intent.putExtra("TeamDetailFragment#SHOW_ITEM_DUE_SCREEN_FOR_SELF", true);
                            }
                            getActivity().startActivity(intent);
                        }
                    });
                    paymentDueInfo.setOnClickListener(new DueClickListener(this, row));
                    // The progress bar is hidden on complete, failure or cancel, but only while
                    // the fragment is still added.
                    final ProgressBar progressBar = imageProgress;
                    ImageViewAware imageAware = new ImageViewAware(thumbnail, false);
                    listFragment.getImageLoader().displayImage(row.team.thumbnail, imageAware,
                            listFragment.getImageOptions(true, false),
                            new ImageFailListener(getActivity(), imageAware) {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (view != null && view.getContext() != null && listFragment != null
                                            && listFragment.isAdded()) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    if (view != null && view.getContext() != null && listFragment != null
                                            && listFragment.isAdded()) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    super.onLoadingCancelled(imageUri, view);
                                    if (view != null && view.getContext() != null && listFragment != null
                                            && listFragment.isAdded()) {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                    // A long press stores the team's privilege and payment gateway on the
                    // application, -1 when there is no payee info, before the options open. The
                    // overflow icon triggers this same long press.
                    rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            MainApplication application = (MainApplication) getActivity().getApplication();
                            application.setItemCount(row.team.privilege);
                            PaymentInfo paymentInfo = row.team.paymentInfo;
                            int paymentGateway = -1;
                            if (paymentInfo != null) {
                                PayeeAccount payeeInfo = paymentInfo.payeeInfo;
                                if (payeeInfo != null) {
                                    paymentGateway = payeeInfo.paymentGateway;
                                }
                            }
                            application.selectedIndex = paymentGateway;
                            TeamRowHolder.this.showTeamOptions(row.team);
                            return true;
                        }
                    });
                    rowLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            viewTeamMembers(row.team);
                        }
                    });
                    overflowIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TeamRowHolder.this.rowLayout.performLongClick();
                        }
                    });
                    // The privacy icon shows only for plain joined members whose privacy value is
                    // set and is not "true" in any case. INVISIBLE keeps the icon's space in the
                    // layout.
                    if (!TextUtils.isEmpty(team.privacy)
                            && !team.privacy.toLowerCase(Locale.getDefault()).equals("true")
                            && !team.admin && !team.pending && !team.follower) {
                        privacyIcon.setVisibility(View.VISIBLE);
                        privacyIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TeamRowHolder.this.openNotificationPreferences(row.team);
                            }
                        });
                    } else {
                        privacyIcon.setVisibility(View.INVISIBLE);
                        privacyIcon.setOnClickListener(null);
                    }
                    // The counts stay hidden unless at least one is above 0. Then all three show,
                    // zeros included. Example: 3-0-0 shows wins 3, losses 0, ties 0.
                    if (team.wonCount <= 0 && team.lostCount <= 0 && team.tieCount <= 0) {
                        winCount.setVisibility(View.GONE);
                        loseCount.setVisibility(View.GONE);
                        tieCount.setVisibility(View.GONE);
                    } else {
                        winCount.setText(String.format(listFragment.getResources().getString(R.string.win_count),
                                Integer.valueOf(row.team.wonCount)));
                        loseCount.setText(String.format(listFragment.getResources().getString(R.string.lose_count),
                                Integer.valueOf(row.team.lostCount)));
                        tieCount.setText(String.format(listFragment.getResources().getString(R.string.tie_count),
                                Integer.valueOf(row.team.tieCount)));
                        winCount.setVisibility(View.VISIBLE);
                        loseCount.setVisibility(View.VISIBLE);
                        tieCount.setVisibility(View.VISIBLE);
                    }
                    // An active subscription takes priority over a trial pack.
                    if (team.hasActiveSubscriptions) {
                        subscriptionStatus.setText(R.string.subscription_gold);
                        subscriptionStatus.setVisibility(View.VISIBLE);
                    } else if (team.hasActiveTrialPack) {
                        subscriptionStatus.setText(R.string.subscription_gold_trial);
                        subscriptionStatus.setVisibility(View.VISIBLE);
                    } else {
                        subscriptionStatus.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private class SponsorRowHolder extends RecyclerView.ViewHolder {
        public HorizontalScrollView scrollView;
        public LinearLayout container;

        public SponsorRowHolder(View view) {
            super(view);
            scrollView = (HorizontalScrollView) view.findViewById(R.id.HorizontalScrollView_sponsored_container);
            container = (LinearLayout) view.findViewById(R.id.LinearLayout_sponsored_container);
        }

        public void bind(TeamListRow row, LayoutInflater inflater) {
            // Rebuilds the strip on every bind: removes old views, inflates one item per offer
            // with the offer as its tag, loads its image, then scrolls back to the left edge.
            container.removeAllViews();
            ArrayList<SponsorOffer> sponsors = row.sponsors;
            if (sponsors != null && !sponsors.isEmpty()) {
                for (SponsorOffer offer : row.sponsors) {
                    View offerView = inflater.inflate(R.layout.sponsor_item, null);
                    offerView.setTag(offer);
                    offerView.findViewById(R.id.ImageView_new_offer).setVisibility(View.GONE);
                    ImageView offerImage = (ImageView) offerView.findViewById(R.id.ImageView_sponsored_offer);
                    ImageViewAware imageAware = new ImageViewAware(offerImage, false);
                    getImageLoader().displayImage(offer.imageUrl, imageAware, getImageOptions(false, true),
                            new ImageFailListener(getActivity(), imageAware));
                    offerView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SponsorOffer tag = (SponsorOffer) v.getTag();
                            if (tag != null) {
                                // An offer of type "all", in any case, opens the full offers
                                // screen. Any other type opens the detail screen with the offer's
                                // fields as extras.
                                if (tag.type.equalsIgnoreCase("all")) {
                                    startActivity(new Intent(getActivity(), SponsorsOfferActivity.class));
                                } else {
                                    Intent intent = new Intent(getActivity(), SponsoredOfferDetailActivity.class);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_ID", tag.offerId);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_SPONSOR_ID",
                                            tag.sponsorId);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_TYPE", tag.type);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_URL", tag.url);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_RULES_URL",
                                            tag.rulesUrl);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_EMAIL",
                                            tag.email);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_WEBSITE",
                                            tag.website);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_PHONE",
                                            tag.phone);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_NAME", tag.name);
                                    intent.putExtra("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LAT", tag.lat);
                                    intent.putExtra("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LON", tag.lon);
                                    intent.putExtra("SponsoredOfferDetailActivity#REGISTERED_FOR_OFFER", tag.registered);
                                    intent.putExtra("SponsoredOfferDetailActivity#INT_EXTRA_AWARD_STATE",
                                            tag.awardState);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_CERTIFICATE_URL",
                                            tag.awardUrl);
                                    intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_NAME", tag.title);
                                    getActivity().startActivity(intent);
                                }
                            }
                        }
                    });
                    container.addView(offerView);
                }
            }
            scrollView.fullScroll(View.FOCUS_LEFT);
        }
    }

    private class TitleRowHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;

        public TitleRowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.text_view_title);
            subtitle = (TextView) view.findViewById(R.id.text_view_title_active_inactive);
            // The separator is hidden on every title row.
            view.findViewById(R.id.view_separator1).setVisibility(View.GONE);
        }
    }

    private class TeamListHandler extends Handler {
        /**
         * Weak reference to the activity that created the handler. Once it is collected, every
         * message is dropped.
         */
        private WeakReference<Activity> activityRef;

        public TeamListHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Logger.logLine(TAG, "CustomHandler: handleMessage()");
            if (message == null) {
                return;
            }
            // Messages that arrive after the fragment left its activity are dropped.
            if (activityRef == null || activityRef.get() == null || listFragment == null
                    || listFragment.isDetached() || !listFragment.isAdded()) {
                Logger.logLine(TAG, "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                return;
            }
            switch (message.what) {
                case MSG_RESET_PULLDOWN_REFRESH:
                    Logger.logLine(TAG, "CustomHandler: handleMessage(): RESET_PULLDOWN_REFRESH");
                    if (listFragment.swipeRefresh != null) {
                        listFragment.swipeRefresh.setRefreshing(false);
                    }
                    break;
                case MSG_RENDER_TEAM_LIST:
                    renderTeamList(message);
                    break;
                case MSG_RENDER_SPONSORED_LIST:
                    Logger.logLine(TAG, "CustomHandler: handleMessage(): RENDER_SPONSORED_LIST");
                    ((MainApplication) activityRef.get().getApplication()).sponsoredOffers = null;
                    // Stores the offers on the application only while sponsor ads are enabled;
                    // otherwise they stay cleared. Any non-empty offer list sets the sponsor
                    // timestamp, whether ads are enabled or not.
                    if (message.obj != null) {
                        SponsoredOffersResponse response = (SponsoredOffersResponse) message.obj;
                        if (PreferenceStore.isSponsorAdsEnabled()) {
                            ((MainApplication) activityRef.get().getApplication()).sponsoredOffers = response;
                        }
                        ArrayList<SponsorOffer> sponsors = response.sponsors;
                        if (sponsors != null && !sponsors.isEmpty()) {
                            PreferenceStore.setSponsorOffersTimestamp(System.currentTimeMillis());
                        }
                    }
                    if (listFragment.adapter != null) {
                        // Re-renders with the last team-list response as the message object, so
                        // the same teams are drawn with the new strip. arg1 2, meaning a paused
                        // load, is carried over.
                        Message renderMessage = listFragment.handler.obtainMessage(MSG_RENDER_TEAM_LIST,
                                teamListResponse);
                        if (message.arg1 == 2) {
                            renderMessage.arg1 = 2;
                        }
                        listFragment.handler.sendMessage(renderMessage);
                    }
                    break;
            }
        }

        /**
         * arg1 == 1: the list was loaded on a push notification and the push target is opened;
         * arg1 == 2: the list was loaded while the screen was paused.
         */
        private void renderTeamList(Message message) {
            Logger.logLine(TAG, "CustomHandler: handleMessage(): RENDER_TEAM_LIST");
            // Counted again below from both the joined and the followed lists.
            adminTeamCount = 0;
            if (message.obj != null) {
                teamListResponse = (TeamListResponse) message.obj;
            }
            boolean handlePush = message.arg1 == 1;
            // The refresh text is hidden on every render; only failed loads show it.
            rootView.findViewById(R.id.TextView_refresh_team_list).setVisibility(View.GONE);
            ArrayList<TeamListRow> rows = new ArrayList<>();
            // The filled path needs at least one joined or followed team; otherwise the empty path
            // below runs.
            if (teamListResponse != null
                    && (teamListResponse.teams != null && !teamListResponse.teams.isEmpty()
                    || teamListResponse.followTeams != null && !teamListResponse.followTeams.isEmpty())) {
                noTeamView.setVisibility(View.GONE);
                addTeamsButton.setVisibility(View.GONE);
                // The promo message is requested only for active renders, not paused ones with
                // arg1 2.
                if (message.arg1 != 2 && PreferenceStore.isPromoMessageDue()) {
                    listFragment.teamLoader().getPromotionalMessage();
                }
                // keywords gets each ADS-PHRASE phrase, then each team's sport plus " deals",
                // every entry followed by a comma. The trailing comma is cut off before saving.
                // Example: phrase "gear" and one Soccer team give "gear,Soccer deals".
                StringBuilder keywords = new StringBuilder(1);
                String adsPhraseJson = MainApplication.getAppProperty("ADS-PHRASE");
                if (!TextUtils.isEmpty(adsPhraseJson)) {
                    AdsPhrase adsPhrase = new Gson().fromJson(adsPhraseJson, AdsPhrase.class);
                    if (adsPhrase != null) {
                        ArrayList<String> phrases = adsPhrase.phrases;
                        if (phrases != null && !phrases.isEmpty()) {
                            for (String phrase : adsPhrase.phrases) {
                                if (!TextUtils.isEmpty(phrase)) {
                                    keywords.append(phrase);
                                    keywords.append(",");
                                }
                            }
                        }
                    }
                }
                SponsoredOffersResponse sponsoredOffers;
                if (PreferenceStore.isSponsorAdsEnabled()) {
                    sponsoredOffers = ((MainApplication) activityRef.get().getApplication()).sponsoredOffers;
                } else {
                    sponsoredOffers = null;
                }
                if (sponsoredOffers != null) {
                    ArrayList<SponsorOffer> sponsors = sponsoredOffers.sponsors;
                    if (sponsors != null && !sponsors.isEmpty()) {
                        // Shuffles the stored offer list in place, so the strip order changes on
                        // each render. The row copies the list.
                        Collections.shuffle(sponsoredOffers.sponsors);
                        rows.add(new TeamListRow(
                                listFragment.getResources().getString(R.string.team_sponsors_offers)));
                        rows.add(new TeamListRow(sponsoredOffers.sponsors));
                    }
                }
                ArrayList<String> joinedTeamIds = new ArrayList<>();
                ArrayList<Team> activeTeams = new ArrayList<>();
                ArrayList<Team> inactiveTeams = new ArrayList<>();
                boolean paymentDue = false;
                boolean itemsDue = false;
                // Joined teams are split into active and inactive by seasonInactive. Each
                // non-empty group gets a header showing its count, plus a subtitle. The due flags
                // come only from teams that are not pending. Example: 3 active and 1 inactive give
                // a header with " (3)" and three rows, then a header with " (1)" and one row.
                if (teamListResponse.teams != null) {
                    for (Team team : teamListResponse.teams) {
                        if (team.seasonInactive) {
                            inactiveTeams.add(team);
                        } else {
                            activeTeams.add(team);
                        }
                        if (team.admin && team.teamId != null) {
                            adminTeamCount++;
                        }
                        if (!TextUtils.isEmpty(team.sport)) {
                            keywords.append(team.sport);
                            keywords.append(" deals");
                            keywords.append(",");
                        }
                        if (!team.pending) {
                            joinedTeamIds.add(team.teamId);
                            if (!paymentDue && (team.duesPending || team.subscriptionDue)) {
                                paymentDue = true;
                            }
                            if (!itemsDue && team.itemsPending) {
                                itemsDue = true;
                            }
                        }
                    }
                    if (activeTeams.size() > 0) {
                        rows.add(new TeamListRow(listFragment.getResources().getString(R.string.teams_joined)
                                + " (" + activeTeams.size() + ")",
                                listFragment.getResources().getString(R.string.team_active)));
                        for (Team team : activeTeams) {
                            rows.add(new TeamListRow(team));
                        }
                    }
                    if (inactiveTeams.size() > 0) {
                        rows.add(new TeamListRow(listFragment.getResources().getString(R.string.teams_joined)
                                + " (" + inactiveTeams.size() + ")",
                                listFragment.getResources().getString(R.string.team_inactive)));
                        for (Team team : inactiveTeams) {
                            rows.add(new TeamListRow(team));
                        }
                    }
                }
                // Tab 0 badge: payment due, with or without items, uses the dollar bubble; items
                // alone use the hash bubble; nothing due hides the badge.
                if (itemsDue && paymentDue) {
                    HomeActivity.updateBadgeStatus(true, 0, getResources().getDrawable(R.drawable.ic_red_doller_bubble));
                } else if (itemsDue) {
                    HomeActivity.updateBadgeStatus(true, 0, getResources().getDrawable(R.drawable.ic_orange_hash_bubble));
                } else if (paymentDue) {
                    HomeActivity.updateBadgeStatus(true, 0, getResources().getDrawable(R.drawable.ic_red_doller_bubble));
                } else {
                    HomeActivity.hideBadge(false, 0);
                }
                // Followed teams get one header with their count and no active/inactive split.
                // They add to adminTeamCount and keywords but never to the due flags.
                if (teamListResponse.followTeams != null) {
                    if (teamListResponse.followTeams.size() > 0) {
                        rows.add(new TeamListRow(listFragment.getResources().getString(R.string.teams_followed)
                                + " (" + teamListResponse.followTeams.size() + ")"));
                    }
                    for (Team team : teamListResponse.followTeams) {
                        if (team.admin && team.teamId != null) {
                            adminTeamCount++;
                        }
                        if (!TextUtils.isEmpty(team.sport)) {
                            keywords.append(team.sport);
                            keywords.append(" deals");
                            keywords.append(",");
                        }
                        rows.add(new TeamListRow(team));
                        if (!team.pending) {
                            joinedTeamIds.add(team.teamId);
                        }
                    }
                }
                // Cuts the trailing comma. An empty builder stores an empty string.
                PreferenceStore.setAdKeywords(!TextUtils.isEmpty(keywords.toString())
                        ? keywords.toString().substring(0, keywords.length() - 1) : "");
                // Prunes the saved event filter to the ids of teams that are still listed and not
                // pending, and writes it back only when it held teams. Example: filter [a, b] with
                // only a listed becomes [a].
                EventFilter filter = new Gson().fromJson(PreferenceStore.getEventFilter(), EventFilter.class);
                if (filter != null) {
                    ArrayList<String> filterTeams = filter.teams;
                    if (filterTeams != null && !filterTeams.isEmpty()) {
                        for (String teamId : new ArrayList<>(filter.teams)) {
                            if (!joinedTeamIds.contains(teamId)) {
                                filter.teams.remove(teamId);
                            }
                        }
                        PreferenceStore.setEventFilter(filter.toJson());
                    }
                }
            } else {
                // The empty-state views show only for active renders. With no teams at all, any
                // teams in the saved event filter are cleared.
                if (message.arg1 != 2) {
                    noTeamView.setVisibility(View.VISIBLE);
                    addTeamsButton.setVisibility(View.VISIBLE);
                }
                EventFilter filter = new Gson().fromJson(PreferenceStore.getEventFilter(), EventFilter.class);
                if (filter != null) {
                    ArrayList<String> filterTeams = filter.teams;
                    if (filterTeams != null && !filterTeams.isEmpty()) {
                        filter.teams = null;
                        PreferenceStore.setEventFilter(filter.toJson());
                    }
                }
            }
            // setRows replaces both rows and allRows, so a new render drops any active search
            // filter.
            if (listFragment.adapter != null) {
                listFragment.adapter.setRows(rows);
                listFragment.adapter.notifyDataSetChanged();
            } else {
                listFragment.adapter = new TeamListAdapter(listFragment.getContext(), rows);
                listFragment.teamRecyclerView.setAdapter(listFragment.adapter);
            }
            // Scrolls to the top once after a reselect.
            if (scrollToTopPending) {
                scrollToTopPending = false;
                listFragment.layoutManager.scrollToPositionWithOffset(0, 0);
            }
            // Paused renders (arg1 2) stop here, with no stopLoading and no push handling.
            if (message.arg1 != 2) {
                listFragment.stopLoading();
                String notificationType = PreferenceStore.getPushNotificationType();
                Logger.logMessage(TAG, "Handle Push notification case. notificationType = " + notificationType);
                // Push type 14 clears the stored type and opens the offer list. Other pushes go to
                // handlePushNotification when the response has either team list.
                if (handlePush && !TextUtils.isEmpty(notificationType) && notificationType.equals("14")) {
                    PreferenceStore.setPushNotificationType(null);
                    Intent intent = new Intent(getActivity(), MyOfferListActivity.class);
                    startActivity(intent);
                } else if (handlePush && (teamListResponse.teams != null || teamListResponse.followTeams != null)) {
                    handlePushNotification();
                }
            }
        }

        private void handlePushNotification() {
            // Looks up the push team by id, first among joined teams and then among followed
            // teams.
            Team team = null;
            if (teamListResponse.teams != null) {
                for (Team joinedTeam : teamListResponse.teams) {
                    if (joinedTeam.teamId != null && joinedTeam.teamId.equals(PreferenceStore.getPushTeamId())) {
                        team = joinedTeam;
                        break;
                    }
                }
            }
            if (teamListResponse.followTeams != null && team == null) {
                for (Team followedTeam : teamListResponse.followTeams) {
                    if (followedTeam.teamId != null && followedTeam.teamId.equals(PreferenceStore.getPushTeamId())) {
                        team = followedTeam;
                        break;
                    }
                }
            }
            // Types 12 and 13 follow one pattern. With a member id, only the push team id is
            // cleared and team detail opens, leaving the other push fields stored. Without a
            // member id, all the push fields are cleared and the team-level list opens. A team
            // that is not found is only logged.
            if (!TextUtils.isEmpty(PreferenceStore.getPushNotificationType())
                    && PreferenceStore.getPushNotificationType().equalsIgnoreCase("12")) {
                Logger.logMessage(TAG, "Handle Track item Push notification");
                if (team != null) {
                    String trackItemId = PreferenceStore.getPushTrackItemId();
                    String memberId = PreferenceStore.getPushMemberId();
                    Logger.logMessage(TAG, "Push team found");
                    if (!TextUtils.isEmpty(trackItemId) && !TextUtils.isEmpty(memberId)) {
                        Logger.logMessage(TAG, "Show Member Track item status screen.");
                        PreferenceStore.setPushTeamId(null);
                        viewTeamMembers(team);
                    } else if (!TextUtils.isEmpty(memberId)) {
                        Logger.logMessage(TAG, "Show Member Track item list screen.");
                        PreferenceStore.setPushTeamId(null);
                        viewTeamMembers(team);
                    } else {
                        Logger.logMessage(TAG, "Show Team Track item list screen.");
                        PreferenceStore.setPushNotificationType(null);
                        PreferenceStore.setPushMemberId(null);
                        PreferenceStore.setPushTeamId(null);
                        PreferenceStore.setPushTrackItemId(null);
                        Intent intent = new Intent(getActivity(), TeamTrackingItemListActivity.class);
                        intent.putExtra("TeamTrackingItemListActivity#TEAM_ID", team.teamId);
                        intent.putExtra("TeamTrackingItemListActivity#TEAM_NAME", team.name);
                        intent.putExtra("TeamTrackingItemListActivity#TEAM_CATEGORY", team.teamCategory);
                        intent.putExtra("TeamTrackingItemListActivity#TEAM_PRIVILEGE", team.privilege);
                        startActivity(intent);
                    }
                } else {
                    Logger.logMessage(TAG, "Team got from push notification not found.");
                }
            } else if (!TextUtils.isEmpty(PreferenceStore.getPushNotificationType())
                    && PreferenceStore.getPushNotificationType().equalsIgnoreCase("13")) {
                // Same pattern as type 12, but it opens the team's payment item list and passes
                // teamCategory as the category.
                Logger.logMessage(TAG, "Handle payment item Push notification");
                if (team != null) {
                    Logger.logMessage(TAG, "Push team found");
                    String paymentItemId = PreferenceStore.getPushPaymentItemId();
                    String memberId = PreferenceStore.getPushMemberId();
                    if (!TextUtils.isEmpty(paymentItemId) && !TextUtils.isEmpty(memberId)) {
                        Logger.logMessage(TAG, "Show Member Payment item status screen.");
                        PreferenceStore.setPushTeamId(null);
                        viewTeamMembers(team);
                    } else if (!TextUtils.isEmpty(memberId)) {
                        Logger.logMessage(TAG, "Show Member Payment item list screen.");
                        PreferenceStore.setPushTeamId(null);
                        viewTeamMembers(team);
                    } else {
                        Logger.logMessage(TAG, "Show Team Payment item list screen.");
                        PreferenceStore.setPushNotificationType(null);
                        PreferenceStore.setPushMemberId(null);
                        PreferenceStore.setPushTeamId(null);
                        PreferenceStore.setPushPaymentItemId(null);
                        Intent intent = new Intent(getActivity(), TeamItemListActivity.class);
                        intent.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", team.teamId);
                        intent.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_NAME", team.name);
                        intent.putExtra("TeamItemListActivity#STRING_EXTRA_TEAM_CATEGORY", team.teamCategory);
                        intent.putExtra("TeamItemListActivity#IS_PAYMENT_SUPPORTED", team.paymentSupported);
                        intent.putExtra("TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_PAYMENT",
                                Person.hasPrivilege(team.privilege, 16777216));
                        intent.putExtra("TeamItemListActivity#BOOLEAN_EXTRA_CAN_MANAGE_STRIPE_AND_CARD",
                                Person.hasPrivilege(team.privilege, 67108864));
                        intent.putExtra("TeamItemListActivity#IS_ADS_FREE_SUBSCRIPTION_ON",
                                team.hasActiveSubscriptions);
                        intent.putExtra("TeamItemListActivity#IS_MEMBER_ONLY_TEAM", team.memberOnly);
                        intent.putExtra("TeamItemListActivity#IS_PARENT_SUPPORTED_TEAM", team.hasParents);
                        startActivity(intent);
                    }
                } else {
                    Logger.logMessage(TAG, "Team got from push notification not found.");
                }
            } else if (!TextUtils.isEmpty(PreferenceStore.getPushNotificationType())
                    && PreferenceStore.getPushNotificationType().equalsIgnoreCase("30")) {
                // Type 30 clears the team id and type up front. The subscription fields are
                // cleared only when the team is found, and their id goes to
                // MySubscriptionActivity.
                Logger.logMessage(TAG, "Handle Subscription: subscribed item Push notification");
                PreferenceStore.setPushTeamId(null);
                PreferenceStore.setPushNotificationType(null);
                if (team != null) {
                    Logger.logMessage(TAG, "Push team found");
                    String subscriptionId = PreferenceStore.getPushSubscriptionId();
                    PreferenceStore.setPushSubscriptionId(null);
                    PreferenceStore.setPushSubscriptionTeamId(null);
                    Intent intent = new Intent(getActivity(), MySubscriptionActivity.class);
                    intent.putExtra("MySubscriptionActivity#PUSH_SUBSCRIPTION_ID", subscriptionId);
                    startActivity(intent);
                } else {
                    Logger.logMessage(TAG, "Team got from push notification not found.");
                }
            } else if (!TextUtils.isEmpty(PreferenceStore.getPushNotificationType())
                    && PreferenceStore.getPushNotificationType().equalsIgnoreCase("29")) {
                // Type 29 opens team detail with the flag for the user's own subscription-due
                // screen. When the team is not found, the subscription fields are cleared instead.
                Logger.logMessage(TAG, "Handle Subscription: non-subscribed item Push notification");
                PreferenceStore.setPushTeamId(null);
                PreferenceStore.setPushNotificationType(null);
                if (team != null) {
                    Logger.logMessage(TAG, "Push team found");
                    Intent intent = createTeamDetailIntent(team);
                    intent.putExtra("TeamDetailFragment#SHOW_SUBSCRIPTION_DUE_SCREEN_FOR_SELF", true);
                    getActivity().startActivity(intent);
                } else {
                    Logger.logMessage(TAG, "Team got from push notification not found.");
                    PreferenceStore.setPushSubscriptionId(null);
                    PreferenceStore.setPushSubscriptionTeamId(null);
                }
            } else if (team != null) {
                // For any other type, the found team opens. If the team is not in either list,
                // team detail opens with only the stored id and the admin count.
                viewTeamMembers(team);
            } else if (!TextUtils.isEmpty(PreferenceStore.getPushTeamId())) {
                Intent intent = new Intent(getActivity(), TeamDetailActivity.class);
                intent.putExtra(TeamDetailActivity.EXTRA_TEAM_ID, PreferenceStore.getPushTeamId());
                intent.putExtra(TeamDetailActivity.EXTRA_USER_ADMIN_TEAM_COUNT, adminTeamCount);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Runs the network calls for this screen. activity is null while the screen is paused. Each
     * callback checks it when it runs: with null it only stops loading and removes the call, and
     * the list loaders post results with arg1 2. With an activity it also shows errors and
     * renders.
     */
    class TeamListLoader {
        private Activity activity;

        private boolean isNetworkAvailable() {
            // Returns false when there is no activity. When the device is offline it also stops
            // loading, clears the loading guard, resets the spinner and shows the no-network
            // dialog, so callers only need to return.
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                listFragment.stopLoading();
                listFragment.teamListLoading = false;
                listFragment.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
                Bundle bundle = new Bundle(2);
                bundle.putString(KEY_DIALOG_TITLE,
                        activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(KEY_DIALOG_MESSAGE,
                        activity.getResources().getString(R.string.network_not_available_msg));
                listFragment.showCustomDialog(DIALOG_INFO, bundle);
                return false;
            }
            return true;
        }

        void deleteTeam(final Team team, boolean delete, final boolean leave) {
            // delete is sent to the server; leave only picks the success toast. The call is added
            // to the activity's networkCalls and removed again in both callbacks.
            Logger.logLine(TAG, "deleteTeam()");
            if (activity != null && team != null) {
                if (!isNetworkAvailable()) {
                    return;
                }
                listFragment.startLoading();
                Call<CommonResponse> call = RequestManager.getInstance().getDeleteTeamService(activity)
                        .deleteTeam(team.teamId, delete);
                ((BaseActivity) getActivity()).networkCalls.add(call);
                call.enqueue(new Callback<CommonResponse>() {
                    @Override
                    public void onFailure(Call<CommonResponse> failedCall, Throwable t) {
                        // Resets the delete service in RequestManager in both callbacks.
                        RequestManager.getInstance().resetDeleteTeamService();
                        if (listFragment != null && activity == null) {
                            listFragment.stopLoading();
                            if (listFragment.getActivity() != null) {
                                ((BaseActivity) listFragment.getActivity()).removeNetworkCall(failedCall);
                            }
                        }
                        if (activity == null) {
                            return;
                        }
                        if (listFragment.getActivity() != null) {
                            ((BaseActivity) getActivity()).removeNetworkCall(failedCall);
                            listFragment.stopLoading();
                            Logger.logMessage(TAG, "deleteTeam(): ERROR Case");
                            // A cancelled call ends quietly; any other failure shows the
                            // delete-failed dialog.
                            if (!failedCall.isCanceled()) {
                                Bundle bundle = new Bundle(2);
                                bundle.putString(KEY_DIALOG_TITLE,
                                        listFragment.getResources().getString(R.string.app_name));
                                bundle.putString(KEY_DIALOG_MESSAGE, listFragment.getResources()
                                        .getString(R.string.network_error_team_delete_failed));
                                listFragment.showCustomDialog(DIALOG_INFO, bundle);
                            }
                        }
                    }

                    @Override
                    public void onResponse(Call<CommonResponse> finishedCall, Response<CommonResponse> response) {
                        RequestManager.getInstance().resetDeleteTeamService();
                        if (listFragment != null && activity == null) {
                            listFragment.stopLoading();
                            if (listFragment.getActivity() != null) {
                                ((BaseActivity) listFragment.getActivity()).removeNetworkCall(finishedCall);
                            }
                        }
                        if (activity == null) {
                            return;
                        }
                        if (listFragment.getActivity() != null) {
                            ((BaseActivity) getActivity()).removeNetworkCall(finishedCall);
                            Logger.logMessage(TAG, "deleteTeam(): Success Case");
                            if (response != null && response.isSuccessful()) {
                                CommonResponse body = response.body();
                                if (body != null) {
                                    // On status 200 this sets MainApplication.flagT and flagU,
                                    // removes the team from the saved event filter, and logs and
                                    // toasts by role, then reloads the list. The follower check
                                    // comes first, so unfollowing only logs, with no toast.
                                    if (body.status == 200) {
                                        Logger.logMessage(TAG, "Team deleted, reload team list");
                                        MainApplication.flagT = true;
                                        MainApplication.flagU = true;
                                        EventFilter filter = new Gson()
                                                .fromJson(PreferenceStore.getEventFilter(), EventFilter.class);
                                        if (filter != null) {
                                            ArrayList<String> filterTeams = filter.teams;
                                            if (filterTeams != null && !filterTeams.isEmpty()
                                                    && filter.teams.contains(team.teamId)) {
                                                filter.teams.remove(team.teamId);
                                                PreferenceStore.setEventFilter(filter.toJson());
                                            }
                                        }
                                        if (team.follower) {
                                            AnalyticsUtils.logEvent(activity, "follow_team", "team_un_followed",
                                                    "TeamId: " + team.teamId + ", TeamName: " + team.name);
                                        } else if (leave) {
                                            ToastUtils.showToast(R.string.removed_from_team_msg, activity, false);
                                            AnalyticsUtils.logTeamRemoved(activity, team.name, team.code);
                                        } else {
                                            ToastUtils.showToast(R.string.team_delete, activity, false);
                                            AnalyticsUtils.logTeamRemoved(activity, team.name, team.code);
                                        }
                                        TeamListLoader.this.loadTeamList(false);
                                    } else {
                                        Logger.logMessage(TAG, "deleteTeam(): Success Case: error case");
                                        if (body.error != null) {
                                            Logger.logMessage(TAG, "code = " + body.error.code);
                                            Logger.logMessage(TAG, "msg = " + body.error.msg);
                                            ((BaseActivity) getActivity()).showMessageText(body.error.msg);
                                        }
                                        listFragment.stopLoading();
                                    }
                                } else {
                                    listFragment.stopLoading();
                                }
                            } else {
                                // HTTP error: the parsed error message is shown when there is one,
                                // otherwise the generic delete-failed text.
                                listFragment.stopLoading();
                                if (response != null) {
                                    Logger.logMessage(TAG, "deleteTeam(): Un-success Case: " + response.message());
                                    CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                    if (errorResponse != null && errorResponse.error != null) {
                                        Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                        Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                                        ((BaseActivity) getActivity()).showMessageText(errorResponse.error.msg);
                                    } else {
                                        ((BaseActivity) getActivity())
                                                .showMessageRes(R.string.network_error_team_delete_failed);
                                    }
                                } else {
                                    Logger.logMessage(TAG, "deleteTeam(): Un-success Case");
                                    ((BaseActivity) getActivity())
                                            .showMessageRes(R.string.network_error_team_delete_failed);
                                }
                            }
                        }
                    }
                });
            }
        }

        void getAppProperties() {
            // Silent background fetch: with no activity or no network it returns without a dialog.
            // On status 200 the properties are saved on the application and the fetch time is
            // stored.
            Logger.logMessage(TAG, "getAppProperties()");
            if (activity == null) {
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                return;
            }
            Call<AppPropertyResponse> call = RequestManager.getInstance().getAppPropertyApi(activity)
                    .getAppProperties();
            ((BaseActivity) getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<AppPropertyResponse>() {
                @Override
                public void onFailure(Call<AppPropertyResponse> failedCall, Throwable t) {
                    // With the loader detached, the call is removed through the fragment's
                    // activity. A failure is only logged.
                    if (activity == null && listFragment != null && listFragment.getActivity() != null) {
                        ((BaseActivity) listFragment.getActivity()).removeNetworkCall(failedCall);
                    }
                    if (activity != null && listFragment != null && listFragment.getActivity() != null) {
                        ((BaseActivity) getActivity()).removeNetworkCall(failedCall);
                        Logger.logMessage(TAG, "getAppProperties(): ERROR Case");
                    }
                }

                @Override
                public void onResponse(Call<AppPropertyResponse> finishedCall,
                                       Response<AppPropertyResponse> response) {
                    if (activity == null && listFragment != null && listFragment.getActivity() != null) {
                        ((BaseActivity) listFragment.getActivity()).removeNetworkCall(finishedCall);
                    }
                    if (activity != null && listFragment != null && listFragment.getActivity() != null) {
                        ((BaseActivity) getActivity()).removeNetworkCall(finishedCall);
                        Logger.logMessage(TAG, "getAppProperties(): Success Case");
                        if (response != null && response.isSuccessful()) {
                            AppPropertyResponse body = response.body();
                            if (body != null) {
                                if (body.status == 200) {
                                    Logger.logMessage(TAG, "Save app properties to cache");
                                    ((MainApplication) activity.getApplication()).saveAppProperties(body.properties);
                                    PreferenceStore.setAppPropertiesTime(System.currentTimeMillis());
                                } else {
                                    Logger.logMessage(TAG, "getAppProperties(): Success Case: error case");
                                    Logger.logMessage(TAG, "code = " + body.error.code);
                                    Logger.logMessage(TAG, "msg = " + body.error.msg);
                                }
                            }
                        } else if (response != null) {
                            Logger.logLine(TAG, "getAppProperties() : retrofit error: " + response.message());
                        } else {
                            Logger.logLine(TAG, "getAppProperties() : retrofit error");
                        }
                    }
                }
            });
        }

        void getPromotionalMessage() {
            // Called only by renderTeamList when teams exist and the promo is due. On status 200
            // the time is stored even if the message is empty. A non-empty message opens in
            // promoDialog, as HTML when type is "html" in any case, otherwise as linkified text.
            Logger.logMessage(TAG, "getPromotionalMessage()");
            if (activity == null) {
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                return;
            }
            Call<PromoMsgResponse> call = RequestManager.getInstance().getPromoMessageApi(activity)
                    .getPromoMessage();
            ((BaseActivity) getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<PromoMsgResponse>() {
                @Override
                public void onFailure(Call<PromoMsgResponse> failedCall, Throwable t) {
                    RequestManager.getInstance().resetPromoMessageApi();
                    if (activity == null && listFragment != null && listFragment.getActivity() != null) {
                        ((BaseActivity) listFragment.getActivity()).removeNetworkCall(failedCall);
                    }
                    if (activity != null && listFragment != null && listFragment.getActivity() != null) {
                        ((BaseActivity) getActivity()).removeNetworkCall(failedCall);
                        Logger.logMessage(TAG, "getPromotionalMessage(): ERROR Case");
                    }
                }

                @Override
                public void onResponse(Call<PromoMsgResponse> finishedCall, Response<PromoMsgResponse> response) {
                    RequestManager.getInstance().resetPromoMessageApi();
                    if (activity == null && listFragment != null && getActivity() != null
                            && listFragment.getActivity() != null) {
                        ((BaseActivity) listFragment.getActivity()).removeNetworkCall(finishedCall);
                    }
                    if (activity != null && listFragment != null) {
                        Logger.logMessage(TAG, "getPromotionalMessage(): Success Case");
                        if (listFragment.getActivity() != null) {
                            ((BaseActivity) getActivity()).removeNetworkCall(finishedCall);
                            if (response != null && response.isSuccessful()) {
                                PromoMsgResponse body = response.body();
                                if (body != null) {
                                    if (body.status == 200) {
                                        PreferenceStore.setPromoMessageTime(System.currentTimeMillis());
                                        if (!TextUtils.isEmpty(body.message)) {
                                            Logger.logMessage(TAG,
                                                    "getPromotionalMessage(): Success Case: msg: " + body.message);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            View view = UiUtils.inflateCustomDialog(getActivity());
                                            builder.setView(view);
                                            UiUtils.setDialogTitle(
                                                    listFragment.getResources().getString(R.string.app_name), view);
                                            ImageView closeIcon = (ImageView) view
                                                    .findViewById(R.id.custom_dialog_imageView_delete_icon);
                                            closeIcon.setImageDrawable(getActivity().getResources()
                                                    .getDrawable(R.drawable.cancel_dialog));
                                            closeIcon.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The close icon dismisses promoDialog, which is
                                                    // assigned below before the dialog is shown.
                                                    promoDialog.dismiss();
                                                }
                                            });
                                            closeIcon.setVisibility(View.VISIBLE);
                                            if (!TextUtils.isEmpty(body.type) && body.type.equalsIgnoreCase("html")) {
                                                UiUtils.setDialogHtmlMessage(body.message, view);
                                            } else {
                                                UiUtils.setDialogLinkifiedMessage(new SpannableString(body.message), view);
                                            }
                                            if (promoDialog != null) {
                                                promoDialog.dismiss();
                                            }
                                            promoDialog = builder.create();
                                            promoDialog.show();
                                        }
                                    } else {
                                        Logger.logMessage(TAG, "getPromotionalMessage(): Success Case: error case");
                                        Logger.logMessage(TAG, "code = " + body.error.code);
                                        Logger.logMessage(TAG, "msg = " + body.error.msg);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        void loadSponsored() {
            // With sponsor ads disabled, the cached offers are dropped and no call is made.
            // Otherwise a valid cache that holds offers skips the call. Fresh offers are posted as
            // MSG_RENDER_SPONSORED_LIST, with arg1 2 when the screen is paused.
            if (!PreferenceStore.isSponsorAdsEnabled()) {
                if (activity != null && listFragment != null) {
                    ((MainApplication) activity.getApplication()).sponsoredOffers = null;
                }
                return;
            }
            Logger.logLine(TAG, "loadSponsored()");
            if (activity != null && listFragment != null) {
                if (!PreferenceStore.isSponsoredCacheExpired()
                        && ((MainApplication) activity.getApplication()).sponsoredOffers != null) {
                    Logger.logLine(TAG, "loadSponsored(): Sponsored cache is valid");
                    return;
                }
                if (!isNetworkAvailable()) {
                    return;
                }
                // Copies the stored last location. Its longitude and latitude are sent in
                // String.valueOf form.
                Location location = new Location(PreferenceStore.getLastLocation());
                String longitude = String.valueOf(location.getLongitude());
                String latitude = String.valueOf(location.getLatitude());
                Call<SponsoredOffersResponse> call = RequestManager.getInstance().getSponsoredOffersApi(activity)
                        .getSponsoredOffers(longitude, latitude);
                ((BaseActivity) getActivity()).networkCalls.add(call);
                call.enqueue(new Callback<SponsoredOffersResponse>() {
                    @Override
                    public void onFailure(Call<SponsoredOffersResponse> failedCall, Throwable t) {
                        Logger.logMessage(TAG, "loadSponsored(): ERROR Case");
                        RequestManager.getInstance().resetSponsoredOffersApi();
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).removeNetworkCall(failedCall);
                        }
                    }

                    @Override
                    public void onResponse(Call<SponsoredOffersResponse> finishedCall,
                                           Response<SponsoredOffersResponse> response) {
                        RequestManager.getInstance().resetSponsoredOffersApi();
                        // Paused path: a 200 body is still posted, with arg1 2, so the render
                        // skips empty views, promo and push.
                        if (listFragment != null && activity == null && getActivity() != null) {
                            Logger.logMessage(TAG, "loadSponsored()(): Success Case: screen paused.");
                            if (response != null) {
                                SponsoredOffersResponse body = response.body();
                                if (body != null && body.status == 200) {
                                    Logger.logMessage(TAG, "screen paused: Sponsored list loaded");
                                    Message message = listFragment.handler.obtainMessage(MSG_RENDER_SPONSORED_LIST, body);
                                    message.arg1 = 2;
                                    listFragment.handler.sendMessage(message);
                                }
                            }
                            ((BaseActivity) getActivity()).removeNetworkCall(finishedCall);
                        }
                        if (activity != null && getActivity() != null) {
                            ((BaseActivity) getActivity()).removeNetworkCall(finishedCall);
                            Logger.logMessage(TAG, "loadSponsored()(): Success Case");
                            if (response != null && response.isSuccessful()) {
                                SponsoredOffersResponse body = response.body();
                                if (body != null) {
                                    if (body.status == 200) {
                                        Logger.logMessage(TAG, "Sponsored list loaded");
                                        Message message = listFragment.handler.obtainMessage(MSG_RENDER_SPONSORED_LIST, body);
                                        listFragment.handler.sendMessage(message);
                                    } else {
                                        Logger.logMessage(TAG, "loadSponsored(): Success Case: error case");
                                        if (body.error != null) {
                                            Logger.logMessage(TAG, "code = " + body.error.code);
                                            Logger.logMessage(TAG, "msg = " + body.error.msg);
                                        }
                                    }
                                }
                            } else if (response != null) {
                                Logger.logLine(TAG, "loadSponsored() : retrofit error: " + response.message());
                            } else {
                                Logger.logLine(TAG, "loadSponsored() : retrofit error");
                            }
                        }
                    }
                });
            }
        }

        void loadTeamDetails(final String teamId, String teamCode, final int privilege) {
            // Used by the create-group-message option. On status 200 with a team that is not
            // pending, the members (with the current user removed) and the groups are stored on
            // the application. With neither, a dialog says there is no one to message; otherwise
            // MemberListToSendMsgActivity opens with the id, privilege and option 0.
            Logger.logLine(TAG, "loadTeamDetails()");
            if (activity == null) {
                return;
            }
            if (!isNetworkAvailable()) {
                return;
            }
            // Resources are read before the call and used by the dialogs in both callbacks.
            final Resources res = getResources();
            listFragment.startLoading();
            Call<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService(activity)
                    .getTeamDetails(teamId, teamCode);
            ((BaseActivity) getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<TeamDetailResponse>() {
                @Override
                public void onFailure(Call<TeamDetailResponse> failedCall, Throwable t) {
                    RequestManager.getInstance().resetTeamDetailService();
                    if (listFragment != null && activity == null && getActivity() != null) {
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).removeNetworkCall(failedCall);
                        }
                        listFragment.stopLoading();
                    }
                    if (activity != null && getActivity() != null) {
                        ((BaseActivity) getActivity()).removeNetworkCall(failedCall);
                        listFragment.stopLoading();
                        Logger.logMessage(TAG, "loadTeamDetails(): ERROR Case");
                        if (!failedCall.isCanceled()) {
                            Bundle bundle = new Bundle(2);
                            bundle.putString(KEY_DIALOG_TITLE, res.getString(R.string.app_name));
                            bundle.putString(KEY_DIALOG_MESSAGE, res.getString(R.string.network_error));
                            showCustomDialog(DIALOG_INFO, bundle);
                        }
                    }
                }

                @Override
                public void onResponse(Call<TeamDetailResponse> finishedCall, Response<TeamDetailResponse> response) {
                    RequestManager.getInstance().resetTeamDetailService();
                    if (listFragment != null && activity == null && getActivity() != null) {
                        listFragment.stopLoading();
                        if (getActivity() != null) {
                            ((BaseActivity) getActivity()).removeNetworkCall(finishedCall);
                        }
                    }
                    if (activity != null && getActivity() != null) {
                        ((BaseActivity) getActivity()).removeNetworkCall(finishedCall);
                        Logger.logMessage(TAG, "loadTeamDetails(): Success Case");
                        if (response != null && response.isSuccessful()) {
                            TeamDetailResponse body = response.body();
                            if (body != null) {
                                if (body.status == 200) {
                                    Logger.logMessage(TAG, "loadTeamDetails : success 200");
                                    listFragment.stopLoading();
                                    Team team = body.team;
                                    if (team == null) {
                                        Bundle bundle = new Bundle(2);
                                        bundle.putString(KEY_DIALOG_TITLE, res.getString(R.string.app_name));
                                        bundle.putString(KEY_DIALOG_MESSAGE, res.getString(R.string.no_team_info_found));
                                        showCustomDialog(DIALOG_INFO, bundle);
                                        return;
                                    }
                                    // A pending join request cannot send messages, so only an info
                                    // dialog is shown.
                                    if (team.pending) {
                                        Bundle bundle = new Bundle(2);
                                        bundle.putString(KEY_DIALOG_TITLE, res.getString(R.string.app_name));
                                        bundle.putString(KEY_DIALOG_MESSAGE,
                                                res.getString(R.string.team_join_request_pending_msg));
                                        showCustomDialog(DIALOG_INFO, bundle);
                                        return;
                                    }
                                    PersonWrapper wrapper = new PersonWrapper(team);
                                    MainApplication application = (MainApplication) listFragment.getActivity()
                                            .getApplication();
                                    application.setPersonWrapper(wrapper);
                                    // A null result from PersonWrapper.removeYou becomes an empty
                                    // list so the size check below works.
                                    ArrayList<Person> members = PersonWrapper.removeYou(
                                            PersonWrapper.getAllAccountMembers(wrapper.getAllMembers()));
                                    if (members == null) {
                                        members = new ArrayList<>(1);
                                    }
                                    // Groups are stored only when the team has some. Otherwise the
                                    // application keeps its earlier groups, which the check below
                                    // also reads.
                                    List<Group> groups = body.team.groups;
                                    if (groups != null && !groups.isEmpty()) {
                                        ArrayList<Group> teamGroups = new ArrayList<>();
                                        for (Group group : body.team.groups) {
                                            teamGroups.add(group);
                                        }
                                        application.setGroups(teamGroups);
                                    }
                                    if (members.size() <= 0
                                            && (application.getGroups() == null || application.getGroups().size() <= 0)) {
                                        Bundle bundle = new Bundle(2);
                                        bundle.putString(KEY_DIALOG_TITLE, res.getString(R.string.app_name));
                                        bundle.putString(KEY_DIALOG_MESSAGE,
                                                res.getString(R.string.no_registered_user_to_send_msg));
                                        showCustomDialog(DIALOG_INFO, bundle);
                                    } else {
                                        // Clears the send screen's saved preferences before
                                        // picking members.
                                        SendMessageActivity.clearSavedPreferences();
                                        application.setPeople(members);
                                        Intent intent = new Intent(listFragment.getActivity(),
                                                MemberListToSendMsgActivity.class);
                                        intent.putExtra("MemberListToSendMsgActivity#TEAM_ID", teamId);
                                        intent.putExtra("MemberListToSendMsgActivity#PRIVILEGE", privilege);
                                        intent.putExtra("MemberListToSendMsgActivity#OPTION_SELECTED", (byte) 0);
                                        startActivity(intent);
                                    }
                                } else {
                                    Logger.logMessage(TAG, "loadTeamDetails(): Success Case: error case");
                                    if (body.error != null) {
                                        Logger.logMessage(TAG, "code = " + body.error.code);
                                        Logger.logMessage(TAG, "msg = " + body.error.msg);
                                        ((BaseActivity) getActivity()).showMessageText(body.error.msg);
                                    }
                                    listFragment.stopLoading();
                                }
                            } else {
                                listFragment.stopLoading();
                            }
                        } else {
                            listFragment.stopLoading();
                            if (response != null) {
                                Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case: " + response.message());
                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                if (errorResponse != null && errorResponse.error != null) {
                                    Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                                    ((BaseActivity) getActivity()).showMessageText(errorResponse.error.msg);
                                } else {
                                    ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case");
                                ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                            }
                        }
                    }
                }
            });
        }

        void loadTeamList(final boolean handlePush) {
            // Loads the team list. handlePush asks the render to open a stored push target.
            Logger.logLine(TAG, "loadTeamList()");
            // teamListLoading blocks overlapping loads: a second call while one is in flight does
            // nothing. Every early exit and every callback clears it.
            if (!listFragment.teamListLoading) {
                listFragment.teamListLoading = true;
                if (activity == null) {
                    listFragment.teamListLoading = false;
                    return;
                }
                if (!isNetworkAvailable()) {
                    listFragment.teamListLoading = false;
                    return;
                }
                listFragment.startLoading();
                Call<TeamListResponse> call = RequestManager.getInstance().getTeamListService(activity).getTeamList();
                ((BaseActivity) getActivity()).networkCalls.add(call);
                call.enqueue(new Callback<TeamListResponse>() {
                    @Override
                    public void onFailure(Call<TeamListResponse> failedCall, Throwable t) {
                        // Paused failure: stops loading, clears the guard, resets the spinner and
                        // removes the call, with no dialog.
                        if (listFragment != null && activity == null) {
                            listFragment.stopLoading();
                            listFragment.teamListLoading = false;
                            listFragment.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
                            if (getActivity() != null) {
                                ((BaseActivity) getActivity()).removeNetworkCall(failedCall);
                            }
                        }
                        if (activity != null && getActivity() != null) {
                            ((BaseActivity) getActivity()).removeNetworkCall(failedCall);
                            listFragment.teamListLoading = false;
                            listFragment.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
                            listFragment.stopLoading();
                            Logger.logMessage(TAG, "loadTeamList(): onFailure()");
                            if (!failedCall.isCanceled()) {
                                Bundle bundle = new Bundle(2);
                                bundle.putString(KEY_DIALOG_TITLE,
                                        listFragment.getResources().getString(R.string.app_name));
                                bundle.putString(KEY_DIALOG_MESSAGE,
                                        listFragment.getResources().getString(R.string.network_error));
                                listFragment.showCustomDialog(DIALOG_INFO, bundle);
                            }
                            // Active failure with reloadOnResume set retries once. Otherwise the
                            // refresh text shows if the list is empty, and sponsor offers are
                            // still requested.
                            if (reloadOnResume) {
                                Logger.logMessage(TAG, "loadTeamList(): onFailure(): Retry load team list");
                                TeamListLoader.this.loadTeamList(false);
                            } else {
                                rootView.findViewById(R.id.TextView_refresh_team_list).setVisibility(
                                        adapter != null && adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
                                TeamListLoader.this.loadSponsored();
                            }
                            reloadOnResume = false;
                        }
                    }

                    @Override
                    public void onResponse(Call<TeamListResponse> finishedCall, Response<TeamListResponse> response) {
                        // Paused success: stores the teams, features, user features and ad flags,
                        // then posts the list with arg1 2. hasFundraisers stays set for
                        // handleTabResume to show the promo later.
                        if (listFragment != null && activity == null && getActivity() != null) {
                            listFragment.stopLoading();
                            listFragment.teamListLoading = false;
                            listFragment.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
                            Logger.logMessage(TAG, "loadTeamList()(): Success Case: screen paused.");
                            TeamListResponse body = response.body();
                            if (body != null && body.status == 200) {
                                Logger.logMessage(TAG, "screen paused: Team list loaded");
                                ((MainApplication) getActivity().getApplication()).setTeams(body.teams);
                                hasFundraisers = body.hasFundraisers;
                                ArrayList<TeamFeatures> featuresList = new ArrayList<>();
                                ArrayList<Team> teams = body.teams;
                                if (teams != null) {
                                    for (Team team : teams) {
                                        TeamFeatures features = new TeamFeatures();
                                        features.teamId = team.teamId;
                                        // Copies each team's feature map into a TeamFeatures
                                        // entry, and the list is saved as JSON.
                                        features.features = new HashMap<>(team.features);
                                        featuresList.add(features);
                                    }
                                }
                                PreferenceStore.setTeamFeatures(new Gson().toJson(featuresList,
                                        new TypeToken<ArrayList<TeamFeatures>>() {}.getType()));
                                if (body.userFeatures != null) {
                                    PreferenceStore.setUserFeatures(new Gson().toJson(body.userFeatures,
                                            new TypeToken<HashMap<String, Boolean>>() {}.getType()));
                                }
                                HashMap<String, Boolean> adSettings = body.adSettings;
                                if (adSettings != null) {
                                    // Ad flags come from the sponsor, interstitial and banner keys
                                    // of adSettings, and from the email key.
                                    PreferenceStore.setSponsorAdsEnabled(adSettings.get("sponsor").booleanValue());
                                    PreferenceStore.setInterstitialAdsEnabled(
                                            body.adSettings.get("interstitial").booleanValue());
                                    PreferenceStore.setBannerAdsEnabled(body.adSettings.get("banner").booleanValue());
                                    PreferenceStore.setEmailAdsEnabled(body.adSettings.get("email").booleanValue());
                                }
                                Message message = listFragment.handler.obtainMessage(MSG_RENDER_TEAM_LIST, body);
                                message.arg1 = 2;
                                listFragment.handler.sendMessage(message);
                            }
                            ((BaseActivity) getActivity()).removeNetworkCall(finishedCall);
                        }
                        if (activity != null && getActivity() != null) {
                            listFragment.teamListLoading = false;
                            listFragment.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
                            Logger.logMessage(TAG, "loadTeamList(): Success Case");
                            ((BaseActivity) getActivity()).removeNetworkCall(finishedCall);
                            if (response != null && response.isSuccessful()) {
                                TeamListResponse body = response.body();
                                if (body != null) {
                                    // Active success: the fundraiser promo opens at once, and the
                                    // list is posted with arg1 1 when handlePush is set. Features
                                    // and ad flags are saved after posting. The render runs later
                                    // from the handler queue, so it reads the flags saved here.
                                    if (body.status == 200) {
                                        Logger.logMessage(TAG, "Team list loaded");
                                        ((MainApplication) getActivity().getApplication()).setTeams(body.teams);
                                        hasFundraisers = body.hasFundraisers;
                                        if (hasFundraisers) {
                                            hasFundraisers = false;
                                            showFundraiserPromoDialog();
                                        }
                                        Message message = listFragment.handler.obtainMessage(MSG_RENDER_TEAM_LIST, body);
                                        if (handlePush) {
                                            message.arg1 = 1;
                                        }
                                        listFragment.handler.sendMessage(message);
                                        ArrayList<TeamFeatures> featuresList = new ArrayList<>();
                                        ArrayList<Team> teams = body.teams;
                                        if (teams != null) {
                                            for (Team team : teams) {
                                                TeamFeatures features = new TeamFeatures();
                                                features.teamId = team.teamId;
                                                features.features = new HashMap<>(team.features);
                                                featuresList.add(features);
                                            }
                                        }
                                        PreferenceStore.setTeamFeatures(new Gson().toJson(featuresList,
                                                new TypeToken<ArrayList<TeamFeatures>>() {}.getType()));
                                        if (body.userFeatures != null) {
                                            PreferenceStore.setUserFeatures(new Gson().toJson(body.userFeatures,
                                                    new TypeToken<HashMap<String, Boolean>>() {}.getType()));
                                        }
                                        HashMap<String, Boolean> adSettings = body.adSettings;
                                        if (adSettings != null) {
                                            PreferenceStore.setSponsorAdsEnabled(adSettings.get("sponsor").booleanValue());
                                            PreferenceStore.setInterstitialAdsEnabled(
                                                    body.adSettings.get("interstitial").booleanValue());
                                            PreferenceStore.setBannerAdsEnabled(
                                                    body.adSettings.get("banner").booleanValue());
                                            PreferenceStore.setEmailAdsEnabled(body.adSettings.get("email").booleanValue());
                                        }
                                    } else {
                                        Logger.logMessage(TAG, "loadTeamList(): Success Case: error case");
                                        listFragment.handler.sendEmptyMessage(MSG_RESET_PULLDOWN_REFRESH);
                                        if (body.error != null) {
                                            Logger.logMessage(TAG, "code = " + body.error.code);
                                            Logger.logMessage(TAG, "msg = " + body.error.msg);
                                            ((BaseActivity) getActivity()).showMessageText(body.error.msg);
                                        }
                                        listFragment.stopLoading();
                                        // An error status retries once while reloadOnResume is
                                        // set. The refresh text shows if the list is still empty.
                                        if (reloadOnResume) {
                                            TeamListLoader.this.loadTeamList(false);
                                        }
                                        rootView.findViewById(R.id.TextView_refresh_team_list).setVisibility(
                                                adapter == null || adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                                    }
                                } else {
                                    listFragment.stopLoading();
                                }
                            } else {
                                listFragment.stopLoading();
                                if (response != null) {
                                    Logger.logMessage(TAG, "loadTeamList(): Un-success Case: " + response.message());
                                    CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                                    if (errorResponse != null && errorResponse.error != null) {
                                        Logger.logMessage(TAG, "code = " + errorResponse.error.code);
                                        Logger.logMessage(TAG, "msg = " + errorResponse.error.msg);
                                        ((BaseActivity) getActivity()).showMessageText(errorResponse.error.msg);
                                    } else {
                                        ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                                    }
                                } else {
                                    Logger.logMessage(TAG, "loadTeamList(): Un-success Case");
                                    ((BaseActivity) getActivity()).showMessageRes(R.string.network_error);
                                }
                                rootView.findViewById(R.id.TextView_refresh_team_list).setVisibility(
                                        adapter == null || adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            }
                            // Sponsor offers load after every active response, whatever the
                            // outcome, and reloadOnResume is cleared so no further retry happens.
                            TeamListLoader.this.loadSponsored();
                            reloadOnResume = false;
                        }
                    }
                });
            }
        }

        public void attachActivity(Activity activity) {
            // Called with the activity on resume and with null on pause. Callbacks read this field
            // when they run, not when the call started.
            this.activity = activity;
        }
    }
}
