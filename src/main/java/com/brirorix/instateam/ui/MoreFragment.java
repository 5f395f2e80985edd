/*
 * Builds and drives a tab screen hosted by HomeActivity. The screen shows the member's name,
 * avatar and email, four ad-preference toggles, a two-factor status line, a version row and a list
 * of rows that open other screens. The fragment follows both tab switches and its own pause and
 * resume through the tabSelected and tabPaused flags, so onTabResume and onTabPause run once per
 * change. Resuming binds the nested MoreController to the host activity and pausing unbinds it.
 * The controller runs the update check, the ad-flag read and write, the 2FA status load and the
 * logout through RequestManager. It reaches back into the fragment through the static instance
 * field for views, dialogs and the shared requestInProgress guard.
 */
package com.brirorix.instateam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.AdsOnOffResponse;
import com.brirorix.instateam.model.AdsSettings;
import com.brirorix.instateam.model.AdsSettingsRequest;
import com.brirorix.instateam.model.AppVersionCheckResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.ProfileResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.phone.BlockedMembersListActivity;
import com.brirorix.instateam.ui.phone.CustomWebViewActivity;
import com.brirorix.instateam.ui.phone.FeedbackActivity;
import com.brirorix.instateam.ui.phone.LoginActivity;
import com.brirorix.instateam.ui.phone.MyOfferListActivity;
import com.brirorix.instateam.ui.phone.MySubscriptionActivity;
import com.brirorix.instateam.ui.phone.NotificationSettingsActivity;
import com.brirorix.instateam.ui.phone.PastWinnersListActivity;
import com.brirorix.instateam.ui.phone.PaymentSettingsActivity;
import com.brirorix.instateam.ui.phone.ProfileActivity;
import com.brirorix.instateam.ui.phone.RecentNotificationsActivity;
import com.brirorix.instateam.ui.phone.SponsorsOfferActivity;
import com.brirorix.instateam.ui.phone.TwoFactorAuthSettingActivity;
import com.brirorix.instateam.ui.phone.YouTubeLoginActivity;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.LicenceManager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.widget.InstaTeamWidget;

import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoreFragment extends BaseFragment {
    
    private static final String TAG = "MoreFragment";

    /**
     * Bundle keys that showDialog requires. Every caller puts a title and a message under them,
     * and a bundle missing either key is logged and shows nothing.
     */
    private static final String DIALOG_TITLE = "MoreFragment#DIALOG_TITLE";

    private static final String DIALOG_MESSAGE = "MoreFragment#DIALOG_MESSAGE";
    
    /**
     * Static handle to the latest fragment, set in onCreate and again in onActivityResult.
     * MoreController's callbacks reach views, resources, dialogs and requestInProgress only
     * through this field, so they act on whichever fragment assigned it last.
     */
    private static MoreFragment instance;
    
    /**
     * Shared guard for checkAppUpdate, fetchAdFlags, setAdFlags, logoutUser and the ad toggle
     * clicks. Each of these returns at once while the guard is true; the requests set it before
     * starting and clear it on their early returns and in their callbacks. onMoreTabSelected also
     * clears it, and load2FAStatus ignores it.
     */
    private boolean requestInProgress = false;
    
    /**
     * tabSelected records that onTabResume has run for the current selection, and tabPaused
     * records that onTabPause has run. Tab callbacks and fragment lifecycle calls can both report
     * one switch, and these flags keep the work from running twice.
     */
    private boolean tabPaused, tabSelected;
    
    /**
     * Created in onCreate, or lazily by getController. It holds the activity it may act on, which
     * is null while the tab is paused.
     */
    private MoreController controller;

    /**
     * Avatar view, looked up in bindViews and filled in onTabResume either with an initials
     * drawable or with the loaded thumbnail.
     */
    private ImageView profileImage;
    
    private ImageLoader imageLoader;

    private DisplayImageOptions imageOptions;

    /**
     * The one dialog this fragment tracks. showDialog dismisses the previous dialog before
     * replacing this field, and the dialog's button listeners dismiss through it.
     */
    private AlertDialog dialog;

    /**
     * Layout root kept from onCreateView. Controller callbacks find the ad toggles and the 2FA
     * text through instance.rootView after a request completes.
     */
    private ViewGroup rootView;
    
    /**
     * Dismisses only a dialog that exists and is showing, and leaves the field set. onTabPause
     * uses this, whereas onPause also nulls the field.
     */
    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing() == true) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Caches the library's shared ImageLoader singleton on first use.
     */
    private ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }

        return imageLoader;
    }

    /**
     * Built once and then reused. The person icon covers loading, an empty URL and failure. Images
     * are cached in memory and on disk, decoded as ARGB_8888, and drawn as a circle with a light
     * gray border of width 1.
     */
    private DisplayImageOptions getImageOptions() {
        if (imageOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.drawable.ic_action_person);
            builder.showImageForEmptyUri(R.drawable.ic_action_person);
            builder.showImageOnFail(R.drawable.ic_action_person);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.bitmapConfig(Bitmap.Config.ARGB_8888);
            builder.displayer(new CircleBitmapDisplayer(
                    Color.LTGRAY, 1));

            imageOptions = builder.build();
        }

        return imageOptions;
    }

    /**
     * Creates the controller if onCreate has not done so yet, so callers never receive null.
     */
    private MoreController getController() {
        if (controller == null) {
            controller = new MoreController();
        }

        return controller;
    }
    
    /**
     * Runs whenever the tab becomes the selected one, either from the tab callback or from
     * onActivityCreated. It retitles the action bar and clears any stale request guard. It then
     * resumes the tab unless it is already resumed, scrolls the content back to the top and logs
     * the switch.
     */
    private void onMoreTabSelected() {
        Logger.logLine(TAG, "onMoreTabSelected()");

        updateActionbarTitle();

        // reset flag values
        requestInProgress = false;

        // Only the first selection after an unselect or pause resumes the tab. onUnselected and
        // onPause clear tabSelected again, so a repeat call while the tab is selected skips
        // onTabResume.
        if (tabSelected == false) {
            tabSelected = true;
            onTabResume();
        }
        // Cleared so that the next unselect or onPause runs onTabPause again.
        tabPaused = false;
        // post queues the scroll on the view's message queue, so it runs after any pending layout
        // instead of before it.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                View view = rootView.findViewById(R.id.root_view_more_screen);
                view.scrollTo(0, 0);
            }
        });
        // The analytics label is the fifth entry (index 4) of the tab title array, the same entry
        // updateActionbarTitle uses for the title.
        String[] tabArr = getResources().getStringArray(R.array.tab_titles);
        if (tabArr != null && tabArr.length > 0) {
            AnalyticsEvents.logTabSwitch(getActivity(), tabArr[4]);
        }
    }

    /**
     * Unbinding the controller makes every in-flight request take the early exit in its callback.
     * Those callbacks then clear the loading state and guard without touching views that may be
     * hidden.
     */
    private void onTabPause() {
        Logger.logLine(TAG, "onTabPause()");
        getController().setActivity(null);
        dismissDialog();
    }

    /**
     * Refreshes the header and toggles from stored data and then starts the ad-flag fetch and the
     * 2FA load. If the host activity is gone or finishing, it returns before binding the
     * controller, so no request starts.
     */
    private void onTabResume() {
        Logger.logLine(TAG, "onTabResume()");
        if (getActivity() == null  ||  getActivity().isFinishing()) {
            return;
        }

        getController().setActivity(getActivity());

        // Without a stored profile, the header keeps the name and email that bindViews wrote.
        UserProfile profile = PreferenceStore.getUserProfile();
        if (profile != null) {
            // The display name is "first last" when both parts are present and the first name
            // alone otherwise. It is empty when the first name is empty, even if a last name is
            // stored.
            StringBuilder sb = new StringBuilder();
            String firstname = profile.firstName;
            String lastName = profile.lastName;
            if (TextUtils.isEmpty(firstname) == false) {
                if (TextUtils.isEmpty(lastName) == false) {
                    sb.append(firstname).append(" ").append(lastName);
                } else {
                    sb.append(firstname);
                }
            }

            TextView personNametv = (TextView) rootView
                    .findViewById(R.id.TextView_person_name);
            personNametv.setText(sb.toString());

            TextView emailText = (TextView) rootView
                    .findViewById(R.id.text_view_email_id);
            // Shows the bare email, replacing the parenthesized form that bindViews wrote.
            emailText.setText(profile.email);

            // Initials take the first character of the full name and the first character of its
            // second space-separated word, upper-cased in the default locale. "Ann Lee" gives
            // "AL", "Ann" alone gives "A", and first name "Mary Ann" with last name "Lee" gives
            // "MA".
            StringBuilder initialsBuilder = new StringBuilder();
            if (sb.length() > 0) {
                initialsBuilder.append(sb.substring(0, 1).toUpperCase(Locale.getDefault()));
            }
            String[] fullNameArray = sb.toString().split(" ");
            if (fullNameArray.length > 1  &&  TextUtils.isEmpty(fullNameArray[1]) == false) {
                initialsBuilder.append(fullNameArray[1].substring(0, 1).toUpperCase(Locale.getDefault()));
            }

            TextView nameInitialsTextView = (TextView) rootView.findViewById(
                    R.id.TextView_member_name_initials);
            // The initials text is hidden unless the profile has no image. In that case the avatar
            // gets a 64 dp square drawable coloured from the two names, and the initials text is
            // shown.
            nameInitialsTextView.setVisibility(View.GONE);
            if (profile.noImage == true) {
                nameInitialsTextView.setVisibility(View.VISIBLE);
                nameInitialsTextView.setText(initialsBuilder);
                int size = UiUtils.dpToPixels(64);
                InitialsDrawable drawable = new InitialsDrawable(size, size,
                        AvatarColors.getColorForNames(profile.firstName, profile.lastName),
                        Color.LTGRAY, 1);
                profileImage.setImageDrawable(drawable);
            } else {
                // When the profile has an image, the thumbnail URL is loaded into the avatar with
                // the shared options, and an ImageFailListener is passed as the load listener.
                ImageViewAware imageAware = new ImageViewAware(profileImage,
                        false);
                instance.getImageLoader().displayImage(profile.profileThumbnailUrl, imageAware,
                        instance.getImageOptions(), new ImageFailListener(
                                getActivity(), imageAware));
            }
        }

        // update ad toggles
        ToggleButton banner = (ToggleButton) instance.rootView
                .findViewById(R.id.ToggleButton_banner_ads);
        ToggleButton fullscreen = (ToggleButton) instance.rootView
                .findViewById(R.id.ToggleButton_full_screen_ads);
        ToggleButton sponsor = (ToggleButton) instance.rootView
                .findViewById(R.id.ToggleButton_sponsors_listings);
        ToggleButton email = (ToggleButton) instance.rootView
                .findViewById(R.id.ToggleButton_email_ads);
        // The toggles first show the stored choices, so the screen is consistent before
        // fetchAdFlags replaces them with the server's values.
        banner.setChecked(PreferenceStore.isBannerAdsDisplayOn());
        fullscreen.setChecked(PreferenceStore.isFullScreenAdsDisplayOn());
        sponsor.setChecked(PreferenceStore.isSponsorListingsDisplayOn());
        email.setChecked(PreferenceStore.isEmailAdsDisplayOn());

        // update network data
        getController().fetchAdFlags();
        // fetchAdFlags runs first and may set requestInProgress. load2FAStatus does not read that
        // guard, so both requests can be in flight together.
        getController().load2FAStatus();
    }
    
    /**
     * Wires the four ad toggles with the same pattern and sets each one to its stored value. It
     * runs from bindViews and again after a successful fetchAdFlags, which replaces the listeners
     * and re-applies the states just saved. It does nothing before the view exists.
     */
    private void setUpAdToggles() {
        if (rootView == null) {
            return;
        }
        final ToggleButton banner = (ToggleButton) rootView
                .findViewById(R.id.ToggleButton_banner_ads);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips itself before its click listener runs, so the stored value
                // is put back at once. The visible state changes only when setAdFlags succeeds and
                // updates storage.
                boolean checked = PreferenceStore.isBannerAdsDisplayOn();
                banner.setChecked(checked);

                // Without the "ads" licence feature, the click shows the subscription hint as
                // dialog id 1 and sends nothing.
                if (LicenceManager.isFeatureEnabled("ads", null) == false) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE,
                            instance.getResources().getString(R.string.ads_free_subscription));
                    bundle.putString(DIALOG_MESSAGE, getString(R.string.purchase_plan_hint));
                    instance.showDialog(1, bundle);
                    return;
                }
                // A pending request turns the click into a no-op. The toggle has already been
                // restored above, so nothing looks changed.
                if (requestInProgress == true) {
                    return;
                }

                // Passes this toggle's view id, which setAdFlags uses to choose the one setting to
                // invert.
                getController().setAdFlags(R.id.ToggleButton_banner_ads);
            }
        });
        // Shows the stored choice when wiring. The three toggles below repeat the same click and
        // wiring steps.
        banner.setChecked(PreferenceStore.isBannerAdsDisplayOn());

        final ToggleButton fullscreen = (ToggleButton) rootView
                .findViewById(R.id.ToggleButton_full_screen_ads);
        fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = PreferenceStore.isFullScreenAdsDisplayOn();
                fullscreen.setChecked(checked);

                // Same licence gate and pending-request check as the banner toggle.
                if (LicenceManager.isFeatureEnabled("ads", null) == false) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE,
                            instance.getResources().getString(R.string.ads_free_subscription));
                    bundle.putString(DIALOG_MESSAGE, getString(R.string.purchase_plan_hint));
                    instance.showDialog(1, bundle);
                    return;
                }
                if (requestInProgress == true) {
                    return;
                }

                // The full-screen toggle maps to the interstitial field in setAdFlags.
                getController().setAdFlags(R.id.ToggleButton_full_screen_ads);
            }
        });
        fullscreen.setChecked(PreferenceStore.isFullScreenAdsDisplayOn());

        final ToggleButton sponsor = (ToggleButton) rootView
                .findViewById(R.id.ToggleButton_sponsors_listings);
        sponsor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = PreferenceStore.isSponsorListingsDisplayOn();
                sponsor.setChecked(checked);

                if (LicenceManager.isFeatureEnabled("ads", null) == false) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE,
                            instance.getResources().getString(R.string.ads_free_subscription));
                    bundle.putString(DIALOG_MESSAGE, getString(R.string.purchase_plan_hint));
                    instance.showDialog(1, bundle);
                    return;
                }
                if (requestInProgress == true) {
                    return;
                }

                // The sponsor listings toggle maps to the sponsor field in setAdFlags.
                getController().setAdFlags(R.id.ToggleButton_sponsors_listings);
            }
        });
        sponsor.setChecked(PreferenceStore.isSponsorListingsDisplayOn());

        final ToggleButton emailAdToggle = (ToggleButton) rootView
                .findViewById(R.id.ToggleButton_email_ads);
        emailAdToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = PreferenceStore.isEmailAdsDisplayOn();
                emailAdToggle.setChecked(checked);

                if (LicenceManager.isFeatureEnabled("ads", null) == false) {
                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE,
                            instance.getResources().getString(R.string.ads_free_subscription));
                    bundle.putString(DIALOG_MESSAGE, getString(R.string.purchase_plan_hint));
                    instance.showDialog(1, bundle);
                    return;
                }
                if (requestInProgress == true) {
                    return;
                }

                // The email toggle maps to the email field in setAdFlags.
                getController().setAdFlags(R.id.ToggleButton_email_ads);
            }
        });
        emailAdToggle.setChecked(PreferenceStore.isEmailAdsDisplayOn());
    }

    /**
     * Builds and shows an AlertDialog whose buttons depend on dialogId; the title and message come
     * from the bundle. An id with no matching case gets no buttons, only the title and message,
     * and can still be closed by back or an outside touch.
     */
    private void showDialog(int dialogId, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(DIALOG_TITLE)
                || !bundle.containsKey(DIALOG_MESSAGE)) {
            Logger.logMessage(TAG, "showDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Consumes the first press of the search key (repeat count 0) while the dialog is
                // up. Every other key goes to the default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        dialogBuilder.setTitle(bundle.getString(DIALOG_TITLE));
        dialogBuilder.setMessage(bundle.getString(DIALOG_MESSAGE));

        switch (dialogId) {
        // Id 1 is a single OK that only closes the dialog. It is used for the licence hint, the
        // offline notice, network errors and the "already latest" result.
        case 1:
            dialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
            break;
        // Id 73 is shown when the update check reports a newer app. OK opens the URI from
        // android_market_uri, and Cancel only closes.
        case 73:
            dialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                            // Any exception from parsing the URI or starting the view intent, such
                            // as having no activity to handle it, becomes the activity_not_found
                            // toast instead of a crash.
                            try {
                            String url = getResources().getString(R.string.android_market_uri);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            } catch (Exception e) {
                                ToastUtils.showToast(R.string.activity_not_found,
                                        getActivity(), false);
                            }
                        }
                    });
            dialogBuilder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
            break;

        // Id 5 is the logout confirmation from bindViews. Yes closes the dialog and starts
        // logoutUser, and No only closes.
        case 5:
            dialogBuilder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                            getController().logoutUser();
                        }
                    });
            dialogBuilder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
            break;

        // Id 63: OK closes, and the re-login button opens LoginActivity.
        case 63:
            dialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.setNegativeButton(R.string.re_login,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Intent intent = new Intent(getActivity(),
                                    LoginActivity.class);
                            startActivity(intent);
                        }
                    });
            break;
            
        // Id 105: OK closes and opens the rating flow through ShareUtil, and "may be later" only
        // closes.
        case 105:
            dialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                            ShareUtil.rateApp(getActivity());
                        }
                    });
            dialogBuilder.setNegativeButton(R.string.may_be_later,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    });
            break;
        }

        // The old dialog is dismissed before the field is overwritten, so no earlier dialog stays
        // on screen without a reference.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = dialogBuilder.create();
        // An outside touch cancels the dialog, as does back by default.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Sets the action bar to show home and title, with the fifth tab title. It does this only when
     * the host is a HomeActivity and HomeActivity's static instance exists.
     */
    private void updateActionbarTitle() {
        Logger.logMessage(TAG, "updateActionbarTitle()");
        AppCompatActivity ctx = HomeActivity.getInstance();
        if (ctx == null) {
            return;
        }
        if ((getActivity() instanceof HomeActivity) == false) {
            return;
        }
        
        ActionBar actionBar = ctx.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_TITLE);
        String[] stringArray = getResources().getStringArray(R.array.tab_titles);
        actionBar.setTitle(stringArray[4]);
    }

    /**
     * Registers this fragment as the handler for tab position 4 of HomeActivity. If that tab is
     * already selected when the activity is created, the selection path runs at once instead of
     * waiting for a tab event.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        Logger.logLine(TAG, "onActivityCreated()");

        HomeActivity activity = HomeActivity.getInstance();
        // A host that is not a HomeActivity registers no callback; such hosts rely on onResume and
        // onPause alone.
        if ((getActivity() instanceof HomeActivity) == false) {
            return;
        }
        if (activity == null) {
            return;
        }

        if (activity.getSelectedTabPosition() == 4) {
            Logger.logLine(TAG, "onTabSelected()");
            onMoreTabSelected();
        }

        // onUnselected pauses the tab once and clears tabSelected, onSelected runs the full
        // selection path, and a reselect only logs.
        activity.setTabCallback(4, new HomeActivity.TabCallback() {
            @Override
            public void onUnselected() {
                Logger.logLine(TAG, "onTabUnSelected()");
                // Pauses only if onPause has not already done so, then marks the tab unselected so
                // the next selection resumes it.
                if (tabPaused == false) {
                    tabPaused = true;
                    onTabPause();
                }
                tabSelected = false;
            }

            @Override
            public void onSelected(View tabView) {
                Logger.logLine(TAG, "onTabSelected()");
                onMoreTabSelected();
            }

            @Override
            public void onReselected() {
                Logger.logLine(TAG, "onTabReclicked()");
            }
        });
    }

    /**
     * Re-asserts this fragment as the static instance and rebinds the controller before passing
     * the result on. Callbacks and dialogs after returning from another screen then use this
     * fragment and its activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");
        instance = this;

        getController().setActivity(getActivity());

        if (instance == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets the static instance and a fresh controller bound to the host activity. The views do not
     * exist yet, so controller work waits for onTabResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLine(TAG, "onCreate()");

        instance = this;
        controller = new MoreController();
        getController().setActivity(getActivity());
    }

    /**
     * Inflates without attaching, since the fragment framework adds the returned view, and forces
     * full-size layout params. The root is stored before bindViews because setUpAdToggles reads
     * the field rather than its argument.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreateView()");
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_more,
                container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger.logLine(TAG, "onDestroy()");
        RequestManager.getInstance().resetTeamListService();
        super.onDestroy();
    }

    /**
     * Drops the dialog first. Inside a HomeActivity, the tab pauses only when position 4 is
     * selected and the tab is not already paused; in any other host it pauses unconditionally.
     * tabSelected is cleared in every case, so the next resume or selection runs onTabResume
     * again.
     */
    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        HomeActivity activity = HomeActivity.getInstance();
        if ((getActivity() instanceof HomeActivity) == true
                && activity != null) {
            if (tabPaused == false) {
                if (activity.getSelectedTabPosition() == 4) {
                    tabPaused = true;
                    onTabPause();
                }
            }
        } else if ((getActivity() instanceof HomeActivity) == false) {
            onTabPause();
        }

        tabSelected = false;

        super.onPause();
    }

    /**
     * Mirror of onPause. Inside a HomeActivity, the tab resumes only when position 4 is selected
     * and it has not already resumed, while other hosts always resume. tabPaused is cleared
     * afterwards, so a following pause runs onTabPause.
     */
    @Override
    public void onResume() {
        Logger.logMessage(TAG, "onResume()");
        super.onResume();

        HomeActivity activity = HomeActivity.getInstance();
        if ((getActivity() instanceof HomeActivity) == true
                && activity != null) {
            if (tabSelected == false) {
                if (activity.getSelectedTabPosition() == 4) {
                    tabSelected = true;
                    onTabResume();
                }
            }
        } else if ((getActivity() instanceof HomeActivity) == false) {
            onTabResume();
        }
        tabPaused = false;
    }

    /**
     * Looks up each row of the inflated layout and attaches its click action, mostly starting
     * another activity and sometimes logging an analytics item first. It also fills the name,
     * email, version and two-factor status from stored values and wires the ad toggles.
     */
    public void bindViews(View v) {
        Logger.logLine(TAG, "bindViews()");

        final Resources res = getResources();
        
        profileImage = (ImageView) v
                .findViewById(R.id.image_view_person_image);
        
        TextView name = (TextView) v
                .findViewById(R.id.TextView_person_name);
        // Initial header text from the stored name and email. onTabResume overwrites both from the
        // stored profile when there is one.
        name.setText(PreferenceStore.getUserFullName());
        
        TextView emailText = (TextView) v
                .findViewById(R.id.text_view_email_id);
        emailText.setText('(' + PreferenceStore.getUserEmailId() + ')');

        TextView logOut = (TextView) v
                .findViewById(R.id.TextView_logout);
        // Logout does not start directly: it asks for confirmation through dialog id 5, whose Yes
        // button calls logoutUser.
        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE,
                        getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE,
                        getResources().getString(R.string.logout_permission));
                showDialog(5, bundle);
            }
        });

        TextView feedback = (TextView) v
                .findViewById(R.id.TextView_feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        FeedbackActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout profileLayout = (RelativeLayout) v
                .findViewById(R.id.RelativeLayout_profile);
        // With a login token, the profile screen opens directly. Without one, LoginActivity opens
        // with a flag set and ProfileActivity's class name under its NEW_SCREEN_CLASS_NAME key.
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PreferenceStore.getLoginToken() != null) {
                    Intent intent = new Intent(getActivity(),
                            ProfileActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(),
                            LoginActivity.class);
                    intent.putExtra("LoginActivity#IS_NEW_SCREEN_LAUNCH_NEEDED", true);
                    intent.putExtra("LoginActivity#NEW_SCREEN_CLASS_NAME",
                            ProfileActivity.class.getName());
                    startActivity(intent);
                }
            }
        });

        TextView mySubscription = (TextView) v
                .findViewById(R.id.TextView_my_subscription);
        mySubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        MySubscriptionActivity.class);
                startActivity(intent);
            }
        });

        TextView favoriteOffers = (TextView) v
                .findViewById(R.id.TextView_favorite_offers);
        favoriteOffers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsEvents.logItemClick(getActivity(), "view_favorite_offers", null, null);
                Intent intent = new Intent(getActivity(),
                        SponsorsOfferActivity.class);
                startActivity(intent);
            }
        });

        TextView blockedMembersTextView = (TextView) v
                .findViewById(R.id.TextView_blocked_members);
        blockedMembersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        BlockedMembersListActivity.class);
                startActivity(intent);
            }
        });

        TextView rateTextView = (TextView) v
                .findViewById(R.id.text_view_rate);
        // Logs the item first, then hands off to ShareUtil.rateApp with the host activity.
        rateTextView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AnalyticsEvents.logMoreTabItemClick(getActivity(), "love_instateam");
                ShareUtil.rateApp(getActivity());
            }
        });

        TextView FAQTextView = (TextView) v
                .findViewById(R.id.text_view_FAQ);
        // The web rows (FAQ, terms, privacy, help and what's new) all open CustomWebViewActivity
        // with a URL from AppConfig.Urls and a title under the CustomWebviewFragment keys. All of
        // them except what's new also set the interstitial-ads extra.
        FAQTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsEvents.logMoreTabItemClick(getActivity(), "faq");
                Intent intent = new Intent(getActivity(),
                        CustomWebViewActivity.class);
                intent.putExtra(
                        "CustomWebviewFragment#web_url",
                        AppConfig.Urls.faqUrl());
                intent.putExtra(
                        "CustomWebviewFragment#title",
                        res.getString(R.string.faq_txt));
                intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                startActivity(intent);
            }
        });

        TextView contactUsTextView = (TextView) v
                .findViewById(R.id.text_view_contact_us);
        contactUsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Composes a support email. The single recipient comes from resources and the
                // subject is the app name. The body is the device info, a sent-from line and the
                // member's email, separated by blank lines. The analytics event is logged after
                // the send call.
                String[] emailIDList = new String[] {
                        getResources().getString(R.string.android_support_email)
                };
                String body = ShareUtil.getDeviceInfo(getActivity()) + "\n\n" +
                        getResources().getString(R.string.text_sent_from_android) +
                        "\n\nMember email: " + PreferenceStore.getUserEmailId();
                String subject = getResources().getString(R.string.app_name);
                EmailUtils.sendEmail(getActivity(),
                        emailIDList, null, null,
                        subject, body);
                AnalyticsEvents.logMoreTabItemClick(getActivity(), "contact_us");
            }
        });

        TextView termsConditionTextView = (TextView) v
                .findViewById(R.id.text_view_terms_condition);
        termsConditionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsEvents.logMoreTabItemClick(getActivity(), "terms_and_condition");
                Intent intent = new Intent(getActivity(),
                        CustomWebViewActivity.class);
                intent.putExtra(
                        "CustomWebviewFragment#web_url",
                        AppConfig.Urls.termsUrl());
                intent.putExtra(
                        "CustomWebviewFragment#title",
                        res.getString(R.string.title_terms_and_conditions));
                intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                startActivity(intent);
            }
        });

        TextView privacyPolicyTextView = (TextView) v
                .findViewById(R.id.text_view_privacy_policy);
        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsEvents.logMoreTabItemClick(getActivity(), "privacy_policy");
                Intent intent = new Intent(getActivity(),
                        CustomWebViewActivity.class);
                intent.putExtra(
                        "CustomWebviewFragment#web_url",
                        AppConfig.Urls.privacyPolicyUrl());
                intent.putExtra(
                        "CustomWebviewFragment#title",
                        res.getString(R.string.privacy_policy));
                intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                startActivity(intent);
            }
        });

        TextView shareTextView = (TextView) v
                .findViewById(R.id.TextView_share_label);
        // Formats the share text with the app download URL and offers it as plain text through a
        // chooser titled from resources.
        shareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsEvents.logShareApp(getActivity());
                String shareBody = String.format(
                        getResources().getString(R.string.app_share_tw_body_text),
                        AppConfig.Urls.appDownloadUrl());
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(
                                Intent.EXTRA_TEXT, shareBody);
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(
                        sharingIntent, getResources().getText(R.string.menu_share_app)));
            }
        });
        
        final TextView helpTextView = (TextView) v
                .findViewById(R.id.TextView_help);
        helpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsEvents.logMoreTabItemClick(getActivity(), "help");
                Intent intent = new Intent(getActivity(),
                        CustomWebViewActivity.class);
                intent.putExtra("CustomWebviewFragment#web_url",
                        AppConfig.Urls.gettingStartedUrl());
                intent.putExtra("CustomWebviewFragment#title",
                        res.getString(R.string.help));
                // Only the help row also passes HIDE_ADS to the web view activity.
                intent.putExtra("CustomWebViewActivity#HIDE_ADS", true);
                intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
                startActivity(intent);
            }
        });

        TextView notificationTextView = (TextView) v.findViewById(R.id.TextView_notification_settings);
        notificationTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                startActivity(intent);
            }
        });

        // rootView is already set by onCreateView at this point, so the null guard inside
        // setUpAdToggles passes and the toggles get wired.
        setUpAdToggles();
        
        RelativeLayout versionCheckView = (RelativeLayout) v
                .findViewById(R.id.RelativeLayout_version);
        // Tapping the version row logs the item and runs checkAppUpdate, which shows its result as
        // a dialog.
        versionCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvents.logMoreTabItemClick(getActivity(), "check_for_update");
                getController().checkAppUpdate();
            }
        });
        // The label is built as "name (code)" from the two literals below and placed into the
        // label_app_version format string.
        StringBuilder builder = new StringBuilder();
        builder.append("5.6.2")
                .append(" (")
                .append("516").append(")");
        TextView versionTextView = (TextView) v
                .findViewById(R.id.text_view_version_value);
        versionTextView.setText(String.format(res.getString(R.string.label_app_version),
                builder.toString()));

        TextView recentNotificationsTextView = (TextView) v
                .findViewById(R.id.TextView_recent_notifications);
        recentNotificationsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsEvents.logMoreTabItemClick(getActivity(), "recent_notification");
                Intent intent = new Intent(getActivity(),
                        RecentNotificationsActivity.class);
                startActivity(intent);
            }
        });

        TextView pastWinnersTextview = (TextView) v
                .findViewById(R.id.TextView_past_winners);
        pastWinnersTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        PastWinnersListActivity.class);
                startActivity(intent);
            }
        });

        TextView mySponsorOffersTextView = (TextView) v
                .findViewById(R.id.TextView_my_sponsored_offers);
        mySponsorOffersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        MyOfferListActivity.class);
                startActivity(intent);
            }
        });

        TextView paymentSettingsTextview = (TextView) v
                .findViewById(R.id.TextView_payment_settings);
        paymentSettingsTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        PaymentSettingsActivity.class);
                startActivity(intent);
            }
        });

        TextView updateHistoryTextView = (TextView) v
                .findViewById(R.id.TextView_whats_new_label);
        updateHistoryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        CustomWebViewActivity.class);
                intent.putExtra(
                        "CustomWebviewFragment#web_url",
                        AppConfig.Urls.whatsNewUrl());
                intent.putExtra(
                        "CustomWebviewFragment#title",
                        getResources().getString(R.string.update_history));
                startActivity(intent);
            }
        });

        TextView youtubeSettingsTextView = (TextView) v
                .findViewById(R.id.TextView_youtube_settings);
        youtubeSettingsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        YouTubeLoginActivity.class);
                // The extra is passed to YouTubeLoginActivity as true.
                intent.putExtra("YouTubeLoginActivity#ENABLE_TERMS_PERMISSION_FOR_LOGIN",
                        true);
                startActivity(intent);
            }
        });

        TextView twoFactorAuthSettingTextView = (TextView) v
                .findViewById(R.id.TextView_action_two_factor_auth_setting);
        twoFactorAuthSettingTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        TwoFactorAuthSettingActivity.class);
                startActivity(intent);
            }
        });
        // getUserProfile never answers null: with no stored profile the flag reads false.
        // load2FAStatus refreshes this value from the server later.
        boolean isTfaEnabled = PreferenceStore.getUserProfile().tfaEnabled;
        // Shows the "on" string in green when two-factor auth is enabled and "off" in red
        // otherwise; load2FAStatus applies the same mapping to the server's value.
        TextView twoFactorStatusText = (TextView) v
                .findViewById(R.id.TextView_two_factor_auth_status);
        twoFactorStatusText.setText(isTfaEnabled == true ? R.string.on : R.string.off);
        twoFactorStatusText.setTextColor(instance.getResources().getColor(
                isTfaEnabled == true ? R.color.green : R.color.red));
    }

    /**
     * Runs the tab's network requests against the activity it holds. Fragment state (views, guard,
     * dialogs, loading indicator) is reached through the static instance. Each call is added to
     * the host BaseActivity's networkCalls and removed again in its callback, and each callback
     * first checks whether the tab was paused meanwhile.
     */
    static class MoreController {
        
        private Activity activity;

        /**
         * Set to the host in onCreate, onActivityResult and onTabResume, and to null in
         * onTabPause. Every request checks it before starting, and every callback checks it again.
         */
        void setActivity(Activity activity) {
            this.activity = activity;
        }
        
        /**
         * Returns false when there is no activity. When offline, it also stops the loading
         * indicator and shows the network-unavailable notice as dialog id 1, so callers only clear
         * their guard and return.
         */
        private boolean isNetworkAvailable() {
            if (activity == null) {
                return false;
            }

            if (NetworkUtils.isNetworkAvailable(activity) == false) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                instance.stopLoading();
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE,
                        activity.getResources()
                                .getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE,
                        activity.getResources()
                                .getString(R.string.network_not_available_msg));
                instance.showDialog(1, bundle);
                return false;
            }
            return true;
        }

        /**
         * Runs on a background thread and broadcasts a widget update for every placed
         * InstaTeamWidget, so widgets can redraw after logout.
         */
        private void sendWidgetUpdate() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppWidgetManager mgr = AppWidgetManager.getInstance(MainApplication.appContext);
                    ComponentName widgetComponent = new ComponentName(MainApplication.appContext,
                            InstaTeamWidget.class);
                    // IDs of every placed widget of this provider; the broadcast carries them so
                    // each one can be refreshed.
                    int[] ids = mgr.getAppWidgetIds(widgetComponent);
                    Intent updateIntent = new Intent();
                    updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                    updateIntent.setPackage("com.brirorix.instateam.widget");
                    updateIntent.setComponent(new ComponentName(MainApplication.appContext,
                            InstaTeamWidget.class));
                    // The data URI is part of how PendingIntent matches intents. With request code
                    // 0 and FLAG_UPDATE_CURRENT, a matching pending intent is reused and gets
                    // these extras.
                    updateIntent.setData(Uri.parse("com.brirorix.instateam.InstaTeamWidget"));
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    PendingIntent pii = PendingIntent.getBroadcast(
                            MainApplication.appContext, 0, updateIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        // PendingIntent.send can throw when the pending intent was cancelled; the
                        // exception is only logged.
                        pii.send();
                    } catch (Exception e) {
                        Logger.recordMessage(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        
        /**
         * Asks the server whether a newer app exists and reports the answer in a dialog. It shares
         * the request guard and shows the loading indicator while the call runs.
         */
        void checkAppUpdate() {
            Logger.logMessage(TAG, "checkAppUpdate()");
            if (instance.requestInProgress == true) {
                return;
            }
            instance.requestInProgress = true;

            if (activity == null) {
                instance.requestInProgress = false;
                return;
            }

            // Offline, this check returns quietly, unlike the other requests, which show a notice
            // through isNetworkAvailable.
            if (NetworkUtils.isNetworkAvailable(activity) == false) {
                instance.requestInProgress = false;
                return;
            }

            instance.startLoading();

            // The call is added to the host activity's networkCalls list and removed again in
            // whichever callback runs.
            final Call<AppVersionCheckResponse> call = RequestManager.getInstance()
                    .getAppUpdateCheckService(activity).buildCall();

            ((BaseActivity) instance.getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<AppVersionCheckResponse>() {
                @Override
                public void onResponse(Call<AppVersionCheckResponse> call,
                        Response<AppVersionCheckResponse> response) {
                    // RequestManager's reset for this service runs first, whatever the outcome.
                    RequestManager.getInstance().resetAppUpdateCheckService();

                    // If the tab was paused while the call ran, this block clears the loading
                    // state and guard and detaches the call. The next check then returns without
                    // touching any view. Every callback in this controller opens with the same
                    // two-step exit.
                    if (instance != null  &&  activity == null) {
                        instance.stopLoading();
                        instance.requestInProgress = false;
                        if (instance.getActivity() != null) {
                            ((BaseActivity) instance.getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }

                    ((BaseActivity) instance.getActivity()).removeNetworkCall(call);

                    instance.requestInProgress = false;

                    Logger.logMessage(TAG, "checkAppUpdate()(): Success Case");

                    // Status 200 with newAppAvailable shows dialog 73 (OK goes to the store),
                    // status 200 without it shows the "latest version" notice, and any other
                    // status shows the server's message when an error object is present.
                    if (response != null && response.isSuccessful()) {
                        AppVersionCheckResponse appVersionCheckResponse = response
                                .body();
                        if (appVersionCheckResponse != null) {
                            instance.stopLoading();

                            if (appVersionCheckResponse.status == 200) {
                                Logger.logMessage(TAG, "Update checked");
                                Bundle bundle = new Bundle(2);
                                bundle.putString(DIALOG_TITLE,
                                        instance.getResources().getString(R.string.app_name));
                                if (appVersionCheckResponse.newAppAvailable) {
                                    bundle.putString(
                                            DIALOG_MESSAGE,
                                            instance.getResources().getString(
                                                    R.string.app_update_available));
                                    instance.showDialog(73, bundle);
                                } else {
                                    bundle.putString(
                                            DIALOG_MESSAGE,
                                            instance.getResources().getString(
                                                    R.string.ur_app_ver_is_latest));
                                    instance.showDialog(1, bundle);
                                }
                            } else {
                                Logger.logMessage(TAG,
                                        "checkAppUpdate(): Success Case: error case");
                                if (appVersionCheckResponse.error != null) {
                                    Logger.logMessage(TAG, "code = "
                                            + appVersionCheckResponse.error.code);
                                    Logger.logMessage(TAG, "msg = "
                                            + appVersionCheckResponse.error.msg);
                                    ((BaseActivity) activity)
                                            .showMessageText(appVersionCheckResponse.error.msg);
                                }
                            }
                        } else {
                            instance.stopLoading();
                        }
                    } else {
                        // For an unsuccessful HTTP response, the error body is parsed; its message
                        // is shown when present, and the generic network_error text otherwise.
                        instance.stopLoading();
                        if (response != null) {
                            Logger.logMessage(
                                    TAG,
                                    "checkAppUpdate(): Un-success Case: "
                                            + response.message());
                            CommonResponse errorResponse = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (errorResponse != null &&
                                    errorResponse.error != null) {
                                Logger.logMessage(TAG, "code = "
                                        + errorResponse.error.code);
                                Logger.logMessage(TAG, "msg = "
                                        + errorResponse.error.msg);
                                ((BaseActivity) activity)
                                        .showMessageText(errorResponse.error.msg);
                            } else {
                                ((BaseActivity) activity)
                                        .showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "checkAppUpdate(): Un-success Case");
                            ((BaseActivity) activity)
                                    .showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<AppVersionCheckResponse> call,
                        Throwable error) {
                    RequestManager.getInstance().resetAppUpdateCheckService();

                    if (instance != null  &&  activity == null) {
                        instance.stopLoading();
                        instance.requestInProgress = false;

                        if (instance.getActivity() != null) {
                            ((BaseActivity) instance.getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }

                    ((BaseActivity) instance.getActivity()).removeNetworkCall(call);

                    instance.stopLoading();
                    instance.requestInProgress = false;

                    Logger.logMessage(TAG, "checkAppUpdate(): failure Case");
                    // A cancelled call ends silently; any other failure shows the network error as
                    // dialog id 1.
                    if (call.isCanceled() == false) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE,
                                instance.getResources().getString(R.string.app_name));
                        bundle.putString(
                                DIALOG_MESSAGE,
                                instance.getResources().getString(
                                        R.string.network_error));
                        instance.showDialog(1, bundle);
                    }
                }
            });
        }
        
        /**
         * Reads the member's ad choices and feature flags from the server. It uses the shared
         * guard and the offline notice. On status 200 it sets the four toggles and PreferenceStore
         * from the returned settings, stores userFeatures as JSON and rewires the toggles. Other
         * statuses are only logged.
         */
        void fetchAdFlags() {
            Logger.logMessage(TAG, "getAdFlags()");
            if (instance.requestInProgress == true) {
                return;
            }
            instance.requestInProgress = true;

            if (activity == null) {
                instance.requestInProgress = false;
                return;
            }

            if (isNetworkAvailable() == false) {
                instance.requestInProgress = false;
                return;
            }

            instance.startLoading();

            final Call<AdsOnOffResponse> call = RequestManager.getInstance()
                    .getAdsFlagService(activity).buildCall();

            ((BaseActivity) instance.getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<AdsOnOffResponse>() {
                @Override
                public void onResponse(Call<AdsOnOffResponse> call,
                        Response<AdsOnOffResponse> response) {
                    RequestManager.getInstance().resetAdsFlagService();

                    // Same paused-tab exit as in checkAppUpdate: the UI is not touched once the
                    // controller has no activity.
                    if (instance != null  &&  activity == null) {
                        instance.stopLoading();
                        instance.requestInProgress = false;
                        if (instance.getActivity() != null) {
                            ((BaseActivity) instance.getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }

                    ((BaseActivity) instance.getActivity()).removeNetworkCall(call);

                    instance.requestInProgress = false;

                    Logger.logMessage(TAG, "getAdFlags()(): Success Case");

                    // An unsuccessful HTTP response stops the loading indicator and is logged
                    // without further handling.
                    if (response != null && response.isSuccessful()) {
                        AdsOnOffResponse serviceResponse = response
                                .body();
                        if (serviceResponse != null) {
                            instance.stopLoading();

                            if (serviceResponse.status == 200) {
                                Logger.logMessage(TAG, "ads on/off status loaded");
                                ToggleButton banner = (ToggleButton) instance.rootView
                                        .findViewById(R.id.ToggleButton_banner_ads);
                                ToggleButton fullscreen = (ToggleButton) instance.rootView
                                        .findViewById(R.id.ToggleButton_full_screen_ads);
                                ToggleButton sponsorOffers = (ToggleButton) instance.rootView
                                        .findViewById(R.id.ToggleButton_sponsors_listings);
                                ToggleButton email = (ToggleButton) instance.rootView
                                        .findViewById(R.id.ToggleButton_email_ads);

                                // When settings is null, the toggles and stored flags stay as they
                                // were, but userFeatures below is still stored.
                                AdsSettings settings = serviceResponse.settings;
                                if (settings != null) {
                                    banner.setChecked(settings.banner);
                                    fullscreen.setChecked(serviceResponse.settings.interstitial);
                                    sponsorOffers.setChecked(serviceResponse.settings.sponsor);
                                    email.setChecked(serviceResponse.settings.email);
                                    PreferenceStore.setSponsorListingsDisplayOn(
                                            serviceResponse.settings.sponsor);
                                    PreferenceStore.setFullScreenAdsDisplayOn(
                                            serviceResponse.settings.interstitial);
                                    PreferenceStore.setBannerAdsDisplayOn(
                                            serviceResponse.settings.banner);
                                    PreferenceStore.setEmailAdsDisplayOn(
                                            serviceResponse.settings.email);
                                }
                                if (serviceResponse.userFeatures != null) {
                                    // Stored as JSON text, with a TypeToken so the HashMap<String,
                                    // Boolean> type is kept; a map with key "k" set to true
                                    // becomes {"k":true}.
                                    PreferenceStore.setUserFeatures(
                                            new Gson().toJson(serviceResponse.userFeatures,
                                                    new TypeToken<HashMap<String, Boolean>>(){}
                                                            .getType()));
                                }
                                // Rewiring re-applies the states just saved and replaces the click
                                // listeners on all four toggles.
                                instance.setUpAdToggles();
                            } else {
                                Logger.logMessage(TAG,
                                        "getAdFlags(): Success Case: error case");
                                if (serviceResponse.error != null) {
                                    Logger.logMessage(TAG, "code = "
                                            + serviceResponse.error.code);
                                    Logger.logMessage(TAG, "msg = "
                                            + serviceResponse.error.msg);
                                }
                            }
                        } else {
                            instance.stopLoading();
                        }
                    } else {
                        instance.stopLoading();
                        if (response != null) {
                            Logger.logLine(TAG, "getAdFlags() : retrofit error: "
                                    + response.message());
                        } else {
                            Logger.logLine(TAG, "getAdFlags() : retrofit error");
                        }
                    }
                }

                @Override
                public void onFailure(Call<AdsOnOffResponse> call,
                        Throwable error) {
                    RequestManager.getInstance().resetAdsFlagService();

                    if (instance != null  &&  activity == null) {
                        instance.stopLoading();
                        instance.requestInProgress = false;

                        if (instance.getActivity() != null) {
                            ((BaseActivity) instance.getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }

                    ((BaseActivity) instance.getActivity()).removeNetworkCall(call);

                    instance.stopLoading();
                    instance.requestInProgress = false;

                    // A failed read shows no notice; the toggles keep their stored values.
                    Logger.logMessage(TAG, "getAdFlags(): failure Case");
                }
            });
        }
        
        /**
         * Sends a change to one ad setting, chosen by the tapped toggle's view id. Storage and
         * toggles change only after the server answers 200, and then fetchAdFlags re-reads the
         * server. Uses the shared guard, the offline notice and the loading indicator.
         */
        void setAdFlags(int type) {
            Logger.logMessage(TAG, "setAdFlags()");
            if (instance.requestInProgress == true) {
                return;
            }
            instance.requestInProgress = true;

            if (activity == null) {
                instance.requestInProgress = false;
                return;
            }

            if (isNetworkAvailable() == false) {
                instance.requestInProgress = false;
                return;
            }

            instance.startLoading();
            RequestManager.AdsSettingsApi api = RequestManager.getInstance()
                    .getAdsFlagService(activity);
            
            // All four choices are sent, with only the tapped toggle's value inverted. Example:
            // with banner on, full-screen off, sponsor on and email on stored, tapping the banner
            // toggle sends banner off, interstitial off, sponsor on and email on.
            AdsSettings settings = new AdsSettings();
            if (type == R.id.ToggleButton_banner_ads) {
                settings.banner = !PreferenceStore.isBannerAdsDisplayOn();
                settings.interstitial = PreferenceStore.isFullScreenAdsDisplayOn();
                settings.sponsor = PreferenceStore.isSponsorListingsDisplayOn();
                settings.email = PreferenceStore.isEmailAdsDisplayOn();
            } else if (type == R.id.ToggleButton_full_screen_ads) {
                settings.interstitial = !PreferenceStore.isFullScreenAdsDisplayOn();
                settings.banner = PreferenceStore.isBannerAdsDisplayOn();
                settings.sponsor = PreferenceStore.isSponsorListingsDisplayOn();
                settings.email = PreferenceStore.isEmailAdsDisplayOn();
            } else if (type == R.id.ToggleButton_sponsors_listings) {
                settings.sponsor = !PreferenceStore.isSponsorListingsDisplayOn();
                settings.banner = PreferenceStore.isBannerAdsDisplayOn();
                settings.interstitial = PreferenceStore.isFullScreenAdsDisplayOn();
                settings.email = PreferenceStore.isEmailAdsDisplayOn();
            } else if (type == R.id.ToggleButton_email_ads) {
                settings.email = !PreferenceStore.isEmailAdsDisplayOn();
                settings.banner = PreferenceStore.isBannerAdsDisplayOn();
                settings.interstitial = PreferenceStore.isFullScreenAdsDisplayOn();
                settings.sponsor = PreferenceStore.isSponsorListingsDisplayOn();
            }
            AdsSettingsRequest payload = new AdsSettingsRequest();
            payload.settings = settings;
            
            final Call<CommonResponse> call = api.updateAdsSettings(payload);

            // Final copy of the toggle id so the callback can tell which stored flag to flip.
            final int toggleType = type;
            ((BaseActivity) instance.getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call,
                        Response<CommonResponse> response) {
                    RequestManager.getInstance().resetAdsFlagService();

                    if (instance != null  &&  activity == null) {
                        instance.stopLoading();
                        instance.requestInProgress = false;
                        if (instance.getActivity() != null) {
                            ((BaseActivity) instance.getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }

                    ((BaseActivity) instance.getActivity()).removeNetworkCall(call);

                    // The guard is cleared before the follow-up fetchAdFlags below, which would
                    // otherwise return at its own guard check.
                    instance.requestInProgress = false;

                    Logger.logMessage(TAG, "setAdFlags()(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        CommonResponse serviceResponse = response
                                .body();
                        if (serviceResponse != null) {
                            instance.stopLoading();

                            if (serviceResponse.status == 200) {
                                Logger.logMessage(TAG, "ads on/off status changed");
                                ToggleButton banner = (ToggleButton) instance.rootView
                                        .findViewById(R.id.ToggleButton_banner_ads);
                                ToggleButton fullscreen = (ToggleButton) instance.rootView
                                        .findViewById(R.id.ToggleButton_full_screen_ads);

                                ToggleButton sponsor = (ToggleButton) instance.rootView
                                        .findViewById(R.id.ToggleButton_sponsors_listings);
                                ToggleButton email = (ToggleButton) instance.rootView
                                        .findViewById(R.id.ToggleButton_email_ads);
                                // Storage is flipped only now, after the server has accepted the
                                // change. The tapped toggle shows the new value, and the other
                                // three re-read storage. Example: banner stored true becomes
                                // false, and the banner toggle unchecks.
                                if (toggleType == R.id.ToggleButton_banner_ads) {
                                    Logger.logMessage(TAG,
                                            "ads on/off status changed: ToggleButton_banner_ads");
                                    boolean flag = PreferenceStore.isBannerAdsDisplayOn();
                                    PreferenceStore.setBannerAdsDisplayOn(!flag);
                                    banner.setChecked(!flag);
                                    fullscreen.setChecked(PreferenceStore.isFullScreenAdsDisplayOn());
                                    sponsor.setChecked(PreferenceStore.isSponsorListingsDisplayOn());
                                    email.setChecked(PreferenceStore.isEmailAdsDisplayOn());
                                    BaseActivity ctx = HomeActivity.getInstance();
                                    // flag holds the banner value from before the flip. Only when
                                    // it was true, and the home activity's banner view exists and
                                    // is visible, is that view hidden, destroyed and set to null.
                                    if (flag == true  &&  ctx != null) {
                                        if (ctx.bannerAdView != null  &&
                                                ctx.bannerAdView.getVisibility() == View.VISIBLE) {
                                            ctx.bannerAdView.setVisibility(View.GONE);
                                            ctx.bannerAdView.destroy();
                                            ctx.bannerAdView = null;
                                        }
                                    }
                                } else if (toggleType == R.id.ToggleButton_full_screen_ads) {
                                    Logger.logMessage(TAG,
                                            "ads on/off status changed: ToggleButton_full_screen_ads");
                                    boolean flag = PreferenceStore.isFullScreenAdsDisplayOn();
                                    PreferenceStore.setFullScreenAdsDisplayOn(!flag);
                                    fullscreen.setChecked(!flag);
                                    banner.setChecked(PreferenceStore.isBannerAdsDisplayOn());
                                    sponsor.setChecked(PreferenceStore.isSponsorListingsDisplayOn());
                                    email.setChecked(PreferenceStore.isEmailAdsDisplayOn());
                                } else if (toggleType == R.id.ToggleButton_sponsors_listings) {
                                    Logger.logMessage(TAG,
                                            "ads on/off status changed: ToggleButton_sponsors_listings");
                                    boolean flag = PreferenceStore.isSponsorListingsDisplayOn();
                                    PreferenceStore.setSponsorListingsDisplayOn(!flag);
                                    sponsor.setChecked(!flag);
                                    fullscreen.setChecked(PreferenceStore.isFullScreenAdsDisplayOn());
                                    banner.setChecked(PreferenceStore.isBannerAdsDisplayOn());
                                    email.setChecked(PreferenceStore.isEmailAdsDisplayOn());
                                } else if (toggleType == R.id.ToggleButton_email_ads) {
                                    Logger.logMessage(TAG,
                                            "ads on/off status changed: ToggleButton_email_ads");
                                    boolean flag = PreferenceStore.isEmailAdsDisplayOn();
                                    PreferenceStore.setEmailAdsDisplayOn(!flag);
                                    email.setChecked(!flag);
                                    fullscreen.setChecked(PreferenceStore.isFullScreenAdsDisplayOn());
                                    banner.setChecked(PreferenceStore.isBannerAdsDisplayOn());
                                    sponsor.setChecked(PreferenceStore.isSponsorListingsDisplayOn());
                                }
                                // Re-reads the server's settings so the toggles and storage match
                                // what the server holds.
                                fetchAdFlags();
                            } else {
                                // A non-200 status leaves storage and the toggles unchanged and
                                // shows the server's message when an error object is present.
                                Logger.logMessage(TAG,
                                        "setAdFlags(): Success Case: error case");
                                if (serviceResponse.error != null) {
                                    Logger.logMessage(TAG, "code = "
                                            + serviceResponse.error.code);
                                    Logger.logMessage(TAG, "msg = "
                                            + serviceResponse.error.msg);
                                    ((BaseActivity) activity)
                                            .showMessageText(serviceResponse.error.msg);
                                }
                            }
                        } else {
                            instance.stopLoading();
                        }
                    } else {
                        instance.stopLoading();
                        if (response != null) {
                            Logger.logMessage(TAG, "setAdFlags(): Un-success Case: "
                                            + response.message());
                            CommonResponse errorResponse = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (errorResponse != null  &&
                                    errorResponse.error != null) {
                                Logger.logMessage(TAG, "code = "
                                        + errorResponse.error.code);
                                Logger.logMessage(TAG, "msg = "
                                        + errorResponse.error.msg);
                                ((BaseActivity) activity).showMessageText(errorResponse.error.msg);
                            } else {
                                ((BaseActivity) activity).showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TAG, "setAdFlags(): Un-success Case");
                            ((BaseActivity) activity).showMessageRes(R.string.network_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call,
                        Throwable error) {
                    RequestManager.getInstance().resetAdsFlagService();

                    if (instance != null  &&  activity == null) {
                        instance.stopLoading();
                        instance.requestInProgress = false;
                        if (instance.getActivity() != null) {
                            ((BaseActivity) instance.getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }

                    ((BaseActivity) instance.getActivity()).removeNetworkCall(call);

                    instance.stopLoading();
                    instance.requestInProgress = false;

                    Logger.logMessage(TAG, "setAdFlags(): failure Case");
                    // A cancelled call ends silently; other failures show the network error. The
                    // toggles were already restored on click, so they still match storage.
                    if (call.isCanceled() == false) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE,
                                instance.getResources().getString(R.string.app_name));
                        bundle.putString(
                                DIALOG_MESSAGE,
                                instance.getResources().getString(
                                        R.string.network_error));
                        instance.showDialog(1, bundle);
                    }
                }
            });
        }
        
        /**
         * Loads the profile to refresh the two-factor status. It uses neither the shared guard nor
         * the loading indicator, but still shows the offline notice through isNetworkAvailable.
         */
        void load2FAStatus() {
            Logger.logMessage(TAG, "load2FAStatus()");
            if (activity == null) {
                return;
            }

            if (isNetworkAvailable() == false) {
                return;
            }

            final Call<ProfileResponse> call = RequestManager.getInstance()
                    .getUserProfileService(activity).getProfile();

            ((BaseActivity) instance.getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<ProfileResponse>() {
                @Override
                public void onResponse(Call<ProfileResponse> call,
                        Response<ProfileResponse> response) {
                    if (instance != null  &&  activity == null) {
                        if (instance.getActivity() != null) {
                            ((BaseActivity) instance.getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }

                    ((BaseActivity) instance.getActivity()).removeNetworkCall(call);

                    Logger.logMessage(TAG, "load2FAStatus(): Success Case");

                    if (response != null && response.isSuccessful()) {
                        ProfileResponse twoFactorAuthSettingResponse = response
                                .body();
                        if (twoFactorAuthSettingResponse != null) {

                            // On status 200, the status text and colour follow profile.tfaEnabled,
                            // and that value is written into the stored profile so bindViews shows
                            // it next time.
                            if (twoFactorAuthSettingResponse.status == 200) {
                                Logger.logMessage(TAG, "2FA status downloaded");

                                TextView twoFactorStatusText = (TextView) instance.rootView
                                        .findViewById(R.id.TextView_two_factor_auth_status);
                                twoFactorStatusText.setText(twoFactorAuthSettingResponse.profile.tfaEnabled == true ?
                                        R.string.on : R.string.off);
                                twoFactorStatusText.setTextColor(instance.getResources().getColor(
                                        twoFactorAuthSettingResponse.profile.tfaEnabled == true ?
                                                R.color.green : R.color.red));
                                UserProfile profile = PreferenceStore.getUserProfile();
                                profile.tfaEnabled = twoFactorAuthSettingResponse.profile.tfaEnabled;
                                PreferenceStore.saveUserProfile(profile);
                            } else {
                                Logger.logMessage(TAG,
                                        "load2FAStatus(): Success Case: error case");
                                if (twoFactorAuthSettingResponse.error != null) {
                                    Logger.logMessage(TAG, "code = "
                                            + twoFactorAuthSettingResponse.error.code);
                                    Logger.logMessage(TAG, "msg = "
                                            + twoFactorAuthSettingResponse.error.msg);
                                }
                            }
                        }
                    } else {
                        if (response != null) {
                            Logger.logLine(TAG, "load2FAStatus() : retrofit error: "
                                    + response.message());
                        } else {
                            Logger.logLine(TAG, "load2FAStatus() : retrofit error");
                        }
                    }
                }

                @Override
                public void onFailure(Call<ProfileResponse> call,
                        Throwable error) {
                    if (instance != null  &&  activity == null) {
                        if (instance.getActivity() != null) {
                            ((BaseActivity) instance.getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }

                    ((BaseActivity) instance.getActivity()).removeNetworkCall(call);

                    Logger.logMessage(TAG, "load2FAStatus(): ERROR Case");
                }
            });
        }
        
        /**
         * Logs the member out on the server and, on status 200, clears local session data and
         * restarts at the login screen. It uses the shared guard, the offline notice and the
         * loading indicator.
         */
        void logoutUser() {
            Logger.logMessage(TAG, "logoutUser()");
            if (instance.requestInProgress == true) {
                return;
            }
            instance.requestInProgress = true;

            if (activity == null) {
                instance.requestInProgress = false;
                return;
            }

            if (isNetworkAvailable() == false) {
                instance.requestInProgress = false;
                return;
            }

            instance.startLoading();

            final Call<CommonResponse> call = RequestManager.getInstance()
                    .getUserLogoutService(activity).buildCall();

            ((BaseActivity) instance.getActivity()).networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call,
                        Response<CommonResponse> response) {
                    RequestManager.getInstance().resetUserLogoutService();

                    if (instance != null  &&  activity == null) {
                        instance.stopLoading();
                        instance.requestInProgress = false;

                        if (instance.getActivity() != null) {
                            ((BaseActivity) instance.getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }

                    ((BaseActivity) instance.getActivity()).removeNetworkCall(call);

                    Logger.logMessage(TAG, "logoutUser(): Success Case");

                    // The guard is cleared before the body is read, so the paths below only need
                    // to stop the loading indicator.
                    instance.requestInProgress = false;

                    if (response != null && response.isSuccessful()) {
                        CommonResponse logoutServiceResponse = response
                                .body();
                        if (logoutServiceResponse != null) {

                            if (logoutServiceResponse.status == 200) {
                                Logger.logMessage(TAG, "User logged out");

                                // The logout event is logged before the stored profile is cleared
                                // below, because it reads the email from that profile.
                                AnalyticsEvents.logLogout(activity,
                                        PreferenceStore.getUserProfile().email);

                                instance.stopLoading();

                                // The current token is saved as the previous token before it is
                                // cleared, so this step must stay ahead of setLoginToken(null).
                                PreferenceStore.setPrevLoginToken(PreferenceStore.getLoginToken());
                                PreferenceStore.setLoginToken(null);
                                PreferenceStore.setUserSession(null);
                                PreferenceStore.saveUserProfile(null);
                                PreferenceStore.setUserEmailId(null);
                                PreferenceStore.setUserMemberId(null);
                                PreferenceStore.setScheduleFilterJson(null);
                                PreferenceStore.setUserAddressFoundOnServer(false);
                                PreferenceStore.setUserAllowedCarpooling(false);
                                PreferenceStore.setUserEmailVerified(false);
                                PreferenceStore.setMediaAgreed(false);
                                PreferenceStore.setPaymentItemAgreed(false);
                                PreferenceStore.setTeamAccountAgreed(false);
                                PreferenceStore.setShowEventsTab(false);
                                PreferenceStore.setSponsorOffersTimestamp(0);
                                // All four ad choices go back to on, and the app's cached
                                // sponsored offers are dropped, so the next member starts from
                                // defaults.
                                PreferenceStore.setBannerAdsDisplayOn(true);
                                PreferenceStore.setSponsorListingsDisplayOn(true);
                                PreferenceStore.setEmailAdsDisplayOn(true);
                                PreferenceStore.setFullScreenAdsDisplayOn(true);
                                ((MainApplication) activity.getApplication())
                                        .sponsoredOffers = null;

                                // Only a Facebook-authenticated session also logs out of the
                                // Facebook SDK and resets its related flags.
                                if (PreferenceStore.isUserAuthenticatedViaFacebook() == true) {
                                    Logger.logMessage(TAG, "logoutUser(): "
                                            + "reset facebook login data");
                                    LoginManager.getInstance().logOut();
                                    PreferenceStore
                                            .setUserAuthenticatedViaFacebook(false);
                                    PreferenceStore.setUserInfoSentToServer(false);
                                    PreferenceStore.setFacebookLoginFromShare(false);
                                }
                                NotificationManager notificationManager = (NotificationManager)
                                        activity.getSystemService(Context.NOTIFICATION_SERVICE);
                                // Cancels every notification this app has shown.
                                notificationManager.cancelAll();
                                ToastUtils.showToast(R.string.logout_success,
                                        activity, false);
                                // The login screen is told, through the same extras the profile
                                // row uses, to open HomeActivity after a new login.
                                Intent intent = new Intent(activity,
                                        LoginActivity.class);
                                intent.putExtra("LoginActivity#IS_NEW_SCREEN_LAUNCH_NEEDED", true);
                                intent.putExtra("LoginActivity#NEW_SCREEN_CLASS_NAME",
                                        HomeActivity.class.getName());
                                // The widget update starts on its own thread, then the login
                                // screen opens and the current activity finishes.
                                sendWidgetUpdate();
                                activity.startActivity(intent);
                                activity.finish();
                            } else {
                                // A non-200 status clears nothing: the member stays logged in, and
                                // the server's message is shown when an error object is present.
                                Logger.logMessage(TAG,
                                        "logoutUser(): Success Case: error case");
                                if (logoutServiceResponse.error != null) {
                                    Logger.logMessage(TAG, "code = "
                                            + logoutServiceResponse.error.code);
                                    Logger.logMessage(TAG, "msg = "
                                            + logoutServiceResponse.error.msg);
                                    ((BaseActivity) activity).showMessageText(logoutServiceResponse.error.msg);
                                }
                                instance.stopLoading();
                            }
                        } else {
                            instance.stopLoading();
                        }
                    } else {
                        // HTTP failures use the logout-specific error text when the error body has
                        // no message.
                        instance.stopLoading();
                        if (response != null) {
                            Logger.logMessage(TAG, "logoutUser(): Un-success Case: "
                                    + response.message());
                            CommonResponse errorResponse = ResponseParser
                                    .parseCommonResponse(response.errorBody());
                            if (errorResponse != null &&
                                    errorResponse.error != null) {
                                Logger.logMessage(TAG, "code = "
                                        + errorResponse.error.code);
                                Logger.logMessage(TAG, "msg = "
                                        + errorResponse.error.msg);
                                ((BaseActivity) activity).showMessageText(errorResponse.error.msg);
                            } else {
                                ((BaseActivity) activity)
                                        .showMessageRes(R.string.network_error_logout_failed);
                            }
                        } else {
                            Logger.logMessage(TAG, "logoutUser(): Un-success Case");
                            ((BaseActivity) activity)
                                    .showMessageRes(R.string.network_error_logout_failed);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call,
                        Throwable error) {
                    RequestManager.getInstance().resetUserLogoutService();

                    if (instance != null  &&  activity == null) {
                        instance.stopLoading();
                        instance.requestInProgress = false;
                        if (instance.getActivity() != null) {
                            ((BaseActivity) instance.getActivity())
                                    .removeNetworkCall(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }

                    ((BaseActivity) instance.getActivity()).removeNetworkCall(call);

                    Logger.logMessage(TAG, "logoutUser(): ERROR Case");
                    instance.stopLoading();
                    instance.requestInProgress = false;
                    // A cancelled call ends silently; any other failure shows the logout-failed
                    // notice as dialog id 1, and no local data is cleared.
                    if (call.isCanceled() == false) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE,
                                instance.getResources().getString(R.string.app_name));
                        bundle.putString(
                                DIALOG_MESSAGE,
                                instance.getResources().getString(
                                        R.string.network_error_logout_failed));
                        instance.showDialog(1, bundle);
                    }
                }
            });
        }
    }
}
