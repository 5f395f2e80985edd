/*
 * Shows either a web address or an HTML string in a WebView, with loading progress, toolbar
 * actions (refresh or stop, back and forward, an optional skip button) and optional ads. It can
 * also watch redirects and finish the host activity with a result instead of showing the page.
 * onCreate reads the settings, onCreateView inflates the layout and sets up the WebView through
 * initViews, and onActivityCreated starts the first load, so the WebView exists before anything is
 * loaded. MyWebViewClient and MyWebChromeClient share fragment state (pageStarted, pageLoaded,
 * hasError, currentUrl, errorUrl), which drives the progress bar and the options menu. Links with
 * non-web schemes go to other apps, and loads to a fixed set of hosts carry extra headers built
 * from stored preferences and device details.
 */
package com.brirorix.instateam.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;

public class CustomWebviewFragment extends BaseFragment {

    private static final String TAG = "CustomWebviewFragment";

    private String webUrl;
    /**
     * When non-empty, this HTML is loaded in place of webUrl. onReceivedError and reloadPage also
     * load it again.
     */
    private String htmlData;
    private String title;
    private WebView webView;

    /**
     * Keys shared by onSaveInstanceState and onCreate. onCreate also reads them from the arguments
     * or intent extras, so callers must use the same strings.
     */
    private final String SAVED_URL = "CustomWebviewFragment#web_url";
    private final String IS_INTERSTITIAL_ADS = "CustomWebviewFragment#IS_INTERSTITIAL_ADS";

    /**
     * Keys of the bundle that onReceivedError builds and showDialog checks for.
     */
    private final String DIALOG_TITLE = "CustomWebviewFragment#DIALOG_TITLE";
    private final String DIALOG_MESSAGE = "CustomWebviewFragment#DIALOG_MESSAGE";

    protected final String SHOW_HOME_BACK_BUTTON = "CustomWebviewFragment#SHOW_HOME_BACK_BUTTON";
    private final String SHOW_ADMOB_INTERSTITIAL_ADS = "CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS";
    public  final String REDIRECTION_NEEDED = "CustomWebviewFragment#REDIRECTION_NEEDED";

    private final String SHOW_SKIP_BUTTON = "CustomWebviewFragment#SHOW_SKIP_BUTTON";
    /**
     * The only dialog id handled by the switch in showDialog.
     */
    private static final int DIALOG_MESSAGE_ERROR = 1;

    /**
     * URL of the last page that finished without an error, ignoring about:blank. reloadPage and
     * the back/forward buttons use it, and it is reset to "" after an error on the HTML
     * pseudo-URL.
     */
    private String currentUrl;

    private boolean showSkipButton;
    private boolean showHomeBackButton;
    private boolean interstitialAds;
    private boolean showAdmobInterstitialAds;
    private boolean redirectionNeeded;

    private ViewGroup container;

    private AppCompatActivity activity;

    private ProgressBar progressBar;
    /**
     * Chooses the menu state: true shows refresh, false shows stop.
     */
    private boolean pageLoaded = false;

    /**
     * onPageFinished is ignored until onPageStarted sets this. It is reset whenever
     * shouldOverrideUrlLoading starts a load itself, so a finish event for the dropped navigation
     * is not counted.
     */
    private boolean pageStarted = false;

    /**
     * Set by onReceivedError for real URLs and cleared at the next navigation. While it is set,
     * onPageFinished records no URL and leaves the navigation buttons alone.
     */
    private boolean hasError = false;

    private HashMap<String, String> headers;

    /**
     * Failing URL of the last error. When it is the HTML pseudo-URL, onPageFinished clears both it
     * and currentUrl.
     */
    private String errorUrl = null;

    /**
     * Holds at most one error dialog: showDialog dismisses the previous one before showing a new
     * one.
     */
    private AlertDialog dialog;

    /**
     * Taken from the menu in onCreateOptionsMenu. They stay null until the menu exists, so
     * updateNavigationButtons checks them first.
     */
    private MenuItem previousMenuItem;
    private MenuItem nextMenuItem;

    /**
     * Must run after container has been inflated. It disables caching, enables pinch zoom without
     * the on-screen zoom buttons, enables DOM storage and JavaScript, uses a wide viewport and
     * installs both clients.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initViews() {
        Logger.logMessage(TAG, "bindViews()");
        initActionBarItems();

        webView = (WebView) container.findViewById(R.id.WebView);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setBuiltInZoomControls(true);
        // setDisplayZoomControls needs API 11, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());
        webView.requestFocus(View.FOCUS_DOWN);
        // Gives the WebView focus on press or release if it does not have it yet. Returning false
        // lets the WebView still handle the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    break;
                }
                return false;
            }
        });

        progressBar = (ProgressBar) container.findViewById(R.id.progressbar_loading);
    }

    /**
     * Passes load progress (0 to 100) to the progress bar. It confirms JavaScript alerts at once
     * without showing them; returning true tells the WebView the alert was handled, so pages never
     * wait on one.
     */
    private final class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            progressBar.setProgress(progress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }

    private final class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Needs a prior onPageStarted and an attached fragment, because
            // updateNavigationButtons calls getResources().
            if (pageStarted && isAdded()) {
                progressBar.setVisibility(View.GONE);
                pageLoaded = true;
                if (!hasError) {
                    // about:blank is not recorded, so a reload never targets the blank page used
                    // to clear errors.
                    if (!url.equalsIgnoreCase("about:blank")) {
                        currentUrl = url;
                    }
                    updateNavigationButtons(url);
                }
                // After a failed HTML load, clearing currentUrl makes reloadPage fall back to
                // loadHtmlData instead of loading a URL.
                if ("dummyurl:htmldata".equalsIgnoreCase(errorUrl)) {
                    currentUrl = "";
                    errorUrl = "";
                }
                refreshOptionsMenu();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            pageLoaded = false;
            refreshOptionsMenu();
            pageStarted = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.logMessage(TAG, "onReceivedError(): failingUrl = " + failingUrl);
            errorUrl = failingUrl;
            activity.setSupportProgressBarIndeterminateVisibility(false);

            if (null != webView) {
                webView.clearView();
            }

            if (TextUtils.isEmpty(htmlData)) {
                if (null != webView) {
                    webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", currentUrl);
                }
            } else {
                loadHtmlData();
            }

            // Any exception from building or showing the dialog is logged here instead of leaving
            // the WebView callback.
            try {
                if (!activity.isFinishing()) {
                    if (!"dummyurl:htmldata".equalsIgnoreCase(failingUrl)) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, description);
                        CustomWebviewFragment.this.showDialog(DIALOG_MESSAGE_ERROR, bundle);
                    }
                }
            } catch (Exception exception) {
                Log.e(TAG, "onReceivedError(): " + exception);
            }
            if (!"dummyurl:htmldata".equalsIgnoreCase(failingUrl)) {
                hasError = true;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logMessage(TAG, "shouldOverrideUrlLoading(): url = " + url);
            // A new navigation clears the error state left by the previous page.
            hasError = false;
            try {
                // URLs with these schemes (compared in lower case) never load in the WebView; the
                // branches below decide what happens to them.
                if (url != null
                        && (url.toLowerCase(Locale.getDefault()).startsWith("tel:")
                        || url.toLowerCase(Locale.getDefault()).startsWith("mailto")
                        || url.toLowerCase(Locale.getDefault()).startsWith("market:")
                        || url.toLowerCase(Locale.getDefault()).startsWith("intent:") || url.toLowerCase(Locale.getDefault())
                        .startsWith("geo:"))) {
                    if (url.toLowerCase(Locale.getDefault()).startsWith("geo:") && UiUtils.isAmazonDevice()) {
                        ToastUtils.showToastRes(R.string.toast_map_feature_not_supported, activity, false);
                    } else if (url.toLowerCase(Locale.getDefault()).startsWith("tel:")
                            && !UiUtils.hasTelephony(getActivity())) {
                        ToastUtils.showToastRes(R.string.toast_call_feature_not_supported, activity, false);
                    } else if (url.toLowerCase(Locale.getDefault()).startsWith("whatsapp:")) {
                        view.stopLoading();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.setPackage("com.whatsapp");
                        intent.putExtra(Intent.EXTRA_TEXT, view.getUrl() + "  - Shared via Rosterly");
                        if (UiUtils.canHandleIntent(getActivity(), intent)) {
                            startActivity(intent);
                        } else {
                            ToastUtils.showToast("Whatsapp have not been installed", activity, false);
                        }
                    } else if (url.toLowerCase(Locale.getDefault()).startsWith("intent:")) {
                        // The intent URI is parsed but never launched. Only its
                        // browser_fallback_url extra, when present, is loaded in this WebView, and
                        // URIs that fail to parse are ignored.
                        view.stopLoading();
                        try {
                            Intent anotherIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            String fallbackUrl = anotherIntent.getStringExtra("browser_fallback_url");
                            if (fallbackUrl != null) {
                                view.loadUrl(fallbackUrl);
                            }
                        } catch (URISyntaxException e) {
                        }
                    } else if (url.toLowerCase(Locale.getDefault()).startsWith("geo:")
                            && !NetworkUtils.isNetworkConnected(activity)) {
                        ToastUtils.showToastRes(R.string.network_not_available_msg, activity, false);
                    } else {
                        // The remaining matched schemes open through ACTION_VIEW. If no app can
                        // take the intent, a toast is shown and the method returns at once.
                        view.stopLoading();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ToastUtils.showToastRes(R.string.activity_not_found, activity, false);
                            return true;
                        }

                        // Once the external app has been started for a store link, the host
                        // activity is closed.
                        if (url.toLowerCase(Locale.getDefault()).startsWith("market:")
                                || url.toLowerCase(Locale.getDefault()).startsWith("intent:")) {
                            getActivity().finish();
                        }
                    }
                } else if (redirectionNeeded) {
                    // A fixed channel-page URL prefix ends the activity with RESULT_OK and no
                    // data.
                    if (url != null
                            && url.toLowerCase(Locale.getDefault()).startsWith(
                                    "https://m.youtube.com/channel".toLowerCase(Locale.getDefault()))) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    } else if (url != null
                            && url.toLowerCase(Locale.getDefault()).startsWith(
                                    AppConfig.baseUrl.toLowerCase(Locale.getDefault()))) {
                        // Under AppConfig.baseUrl there are three outcomes: a code parameter, an
                        // error_description parameter, or a payer/token pair. For example,
                        // "...?code=ab12##" returns PAY_LOAD "ab12". Registering the parameter
                        // with getAllButWhitespaceLegal keeps every character except whitespace.
                        if (url.toLowerCase(Locale.getDefault()).contains("code=")
                                && new UrlQuerySanitizer(url).getValue("code") != null) {
                            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                            sanitizer.registerParameter("code", UrlQuerySanitizer.getAllButWhitespaceLegal());
                            String content = sanitizer.getValue("code");
                            content = stripTrailingHashes(content);
                            Intent intent = new Intent();
                            intent.putExtra("PAY_LOAD", content);
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        } else if (url.toLowerCase(Locale.getDefault()).contains("error_description=")) {
                            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                            sanitizer.registerParameter("error_description",
                                    UrlQuerySanitizer.getAllButWhitespaceLegal());
                            String errorDescription = sanitizer.getValue("error_description");
                            if (!TextUtils.isEmpty(errorDescription)) {
                                ToastUtils.showToast(errorDescription, activity, false);
                            }
                            activity.setResult(Activity.RESULT_CANCELED);
                            activity.finish();
                        } else {

                            // The PayerID check is case-sensitive, while the token check compares
                            // in lower case. RESULT_OK with both extras is set only when both
                            // values are non-empty, but the activity finishes either way.
                            String payerId = null;
                            if (url.contains("PayerID=")) {
                                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                                sanitizer.registerParameter("PayerID", UrlQuerySanitizer.getAllButWhitespaceLegal());
                                payerId = sanitizer.getValue("PayerID");
                            }

                            String token = null;
                            if (url.toLowerCase(Locale.getDefault()).contains("token=")) {
                                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                                sanitizer.registerParameter("token", UrlQuerySanitizer.getAllButWhitespaceLegal());
                                token = sanitizer.getValue("token");
                            }

                            if (!TextUtils.isEmpty(payerId) && !TextUtils.isEmpty(token)) {
                                Intent intent = new Intent();
                                intent.putExtra("CommonConstants#PAYPAL_PAYER_ID", payerId);
                                intent.putExtra("CommonConstants#PAYPAL_TOKEN", token);
                                activity.setResult(Activity.RESULT_OK, intent);
                            }
                            activity.finish();
                        }
                    } else if (url != null && url.startsWith("authorize")) {
                        Logger.logMessage(TAG,
                                "shouldOverrideUrlLoading(): mIsRedirectionNeeded: starts with authorize ");
                        return false;
                    } else {

                        Logger.logMessage(TAG, "shouldOverrideUrlLoading(): mIsRedirectionNeeded : url = " + url);
                        // Other URLs are loaded again by the fragment. Resetting pageStarted stops
                        // a stale onPageFinished from marking the page loaded.
                        view.loadUrl(url);
                        pageStarted = false;
                    }
                } else {
                    // Outside redirect mode, every URL except "authorize"-prefixed ones is also
                    // loaded through view.loadUrl.
                    if (url != null && url.startsWith("authorize")) {
                        Logger.logMessage(TAG,
                                "shouldOverrideUrlLoading(): mIsRedirectionNeeded: starts with authorize ");
                        return false;
                    }
                    Logger.logMessage(TAG, "shouldOverrideUrlLoading(): url = " + url);
                    view.loadUrl(url);
                    pageStarted = false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);
            }
            return true;
        }
    }

    /**
     * Scans back from the last character past every '#'. For "ab##", length goes 3, 2, 1, giving
     * substring(0, 2) = "ab". For "###" it reaches -1 and returns an empty string, and strings
     * without a trailing '#' are returned as they are.
     */
    private String stripTrailingHashes(String data) {
        int length = data.length() - 1;
        while (length >= 0 && data.charAt(length) == '#') {
            length--;
        }

        if (length == data.length() - 1) {
            return data;
        }

        return data.substring(0, length + 1);
    }

    /**
     * Does nothing unless the bundle has both a title and a message. Only DIALOG_MESSAGE_ERROR
     * adds text and an OK button, and the dialog is stored in the dialog field so later calls can
     * dismiss it.
     */
    private void showDialog(int id, Bundle bundle) {

        if (bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {
            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface anDialog, int id, KeyEvent anKeyEvent) {
                // Consumes the first press of the Search key (repeat count 0) so it does not act
                // while the dialog is showing.
                if (id == KeyEvent.KEYCODE_SEARCH && anKeyEvent.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        switch (id) {

        case DIALOG_MESSAGE_ERROR:

            builder.setTitle(bundle.getString(DIALOG_TITLE));
            builder.setMessage(bundle.getString(DIALOG_MESSAGE));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // OK closes the dialog and then the whole host activity.
                    dialog.dismiss();
                    activity.finish();
                }
            });
            break;
        }

        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityCreated(Bundle anSavedInstanceState) {
        super.onActivityCreated(anSavedInstanceState);
        Logger.logMessage(TAG, "onActivityCreated()");

        if (TextUtils.isEmpty(htmlData)) {
            loadInitialUrl();
        } else {
            loadHtmlData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");

        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle anSavedInstanceState) {
        super.onCreate(anSavedInstanceState);
        Logger.logMessage(TAG, "onCreate()");
        title = "";
        // The host must be an AppCompatActivity, or this cast throws.
        activity = (AppCompatActivity) getActivity();
        if (anSavedInstanceState != null) {
            webUrl = anSavedInstanceState.getString(SAVED_URL);
            Logger.logMessage(TAG, "onCreate() : reload mUrl = " + webUrl);
            title = anSavedInstanceState.getString("CustomWebviewFragment#title");
            htmlData = anSavedInstanceState.getString("CustomWebviewFragment#html_data");
            showSkipButton = anSavedInstanceState.getBoolean(SHOW_SKIP_BUTTON);
            showHomeBackButton = anSavedInstanceState.getBoolean(SHOW_HOME_BACK_BUTTON);
            interstitialAds = anSavedInstanceState.getBoolean(IS_INTERSTITIAL_ADS);
            showAdmobInterstitialAds = anSavedInstanceState.getBoolean(SHOW_ADMOB_INTERSTITIAL_ADS);
            redirectionNeeded = anSavedInstanceState.getBoolean(REDIRECTION_NEEDED);
        } else {
            Bundle bundle = getArguments();
            if (bundle == null) {
                Intent intent = activity.getIntent();
                if (intent != null && intent.getExtras() != null) {
                    bundle = intent.getExtras();
                }
            }

            if (bundle != null && bundle.containsKey(SAVED_URL)) {
                webUrl = bundle.getString(SAVED_URL);
            } else {
                webUrl = "";
            }

            if (bundle != null && bundle.containsKey("CustomWebviewFragment#title")) {
                title = bundle.getString("CustomWebviewFragment#title");
            }

            if (bundle != null && bundle.containsKey("CustomWebviewFragment#html_data")) {
                htmlData = bundle.getString("CustomWebviewFragment#html_data");
            }

            if (bundle != null && bundle.containsKey(SHOW_SKIP_BUTTON)) {
                showSkipButton = bundle.getBoolean(SHOW_SKIP_BUTTON);
            }

            if (bundle != null && bundle.containsKey(SHOW_HOME_BACK_BUTTON)) {
                showHomeBackButton = bundle.getBoolean(SHOW_HOME_BACK_BUTTON);
            }

            if (bundle != null && bundle.containsKey(IS_INTERSTITIAL_ADS)) {
                interstitialAds = bundle.getBoolean(IS_INTERSTITIAL_ADS);
            }

            if (bundle != null && bundle.containsKey(SHOW_ADMOB_INTERSTITIAL_ADS)) {
                showAdmobInterstitialAds = bundle.getBoolean(SHOW_ADMOB_INTERSTITIAL_ADS);
            }

            if (bundle != null && bundle.containsKey(REDIRECTION_NEEDED)) {
                redirectionNeeded = bundle.getBoolean(REDIRECTION_NEEDED);
            }

            Logger.logMessage(TAG, "onCreate() : On create mUrl = " + webUrl);
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.custom_web_view_menu, menu);
        MenuItem stopMenuItem = menu.findItem(R.id.menu_stop_page_item);
        MenuItem redreshMenuItem = menu.findItem(R.id.menu_refresh);

        previousMenuItem = menu.findItem(R.id.menu_previous);
        nextMenuItem = menu.findItem(R.id.menu_next);

        if (pageLoaded) {
            redreshMenuItem.setVisible(true);
            stopMenuItem.setVisible(false);
        } else {
            redreshMenuItem.setVisible(false);
            stopMenuItem.setVisible(true);
        }
        updateNavigationButtons(currentUrl);
        // The skip button's custom action view is routed through performIdentifierAction, so a tap
        // is handled like a menu_ok selection, which finishes the activity.
        if (showSkipButton) {
            inflater.inflate(R.menu.ok_menu_item, menu);
            final MenuItem menuItem = menu.findItem(R.id.menu_ok);
            final View actionView = MenuItemCompat.getActionView(menuItem);
            if (actionView != null) {
                TextView mTextToogle = (TextView) actionView.findViewById(R.id.TextView_menu_title);
                mTextToogle.setText(R.string.skip);
                actionView.findViewById(R.id.View_line).setVisibility(View.INVISIBLE);
                actionView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        menu.performIdentifierAction(R.id.menu_ok, 0);
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater anInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        Logger.logMessage(TAG, "onCreateView()");
        setHasOptionsMenu(true);
        container = (ViewGroup) anInflater.inflate(R.layout.fragment_custom_webview, aContainer, false);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        initViews();
        if (showAdmobInterstitialAds) {
            ((BaseActivity) getActivity()).initInterstitialAds();
        }
        return container;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
        }
        if (null != dialog) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        if (menuItem.getItemId() == R.id.menu_refresh) {
            reloadPage();
            return true;
        } else if (menuItem.getItemId() == R.id.menu_stop_page_item) {
            // Stopping counts as loaded, so the menu switches back to refresh.
            pageLoaded = true;
            refreshOptionsMenu();
            if (webView != null) {
                webView.stopLoading();
            }

            return true;
        } else if (menuItem.getItemId() == android.R.id.home) {
            // handleBackPress returns true when an ad was shown. Otherwise it sets
            // RESULT_CANCELED and the activity is finished here.
            if (!handleBackPress()) {
                getActivity().finish();
            }
        } else if (menuItem.getItemId() == R.id.menu_ok) {
            getActivity().finish();
        } else if (menuItem.getItemId() == R.id.menu_previous) {
            // Previous, next and OK fall through to the superclass call after acting.
            if (null != webView && webView.canGoBack()) {
                webView.goBack();
            }
        } else if (menuItem.getItemId() == R.id.menu_next) {
            if (null != webView && webView.canGoForward()) {
                webView.goForward();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        Logger.logMessage(TAG, "onPause()");
        if (null != webView) {
            webView.onPause();
        }
        dismissDialog();
        if (interstitialAds && null != getActivity()) {
            getActivity().finish();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.logMessage(TAG, "onResume()");
        super.onResume();
        if (null != webView) {
            webView.onResume();
        }
        refreshOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle anOutState) {

        anOutState.putString(SAVED_URL, webUrl);
        anOutState.putString("CustomWebviewFragment#title", title);
        anOutState.putString("CustomWebviewFragment#html_data", htmlData);
        anOutState.putBoolean(SHOW_SKIP_BUTTON, showSkipButton);
        anOutState.putBoolean(SHOW_HOME_BACK_BUTTON, showHomeBackButton);
        anOutState.putBoolean(IS_INTERSTITIAL_ADS, interstitialAds);
        anOutState.putBoolean(SHOW_ADMOB_INTERSTITIAL_ADS, showAdmobInterstitialAds);
        anOutState.putBoolean(REDIRECTION_NEEDED, redirectionNeeded);

        super.onSaveInstanceState(anOutState);
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The title falls back to the app name when it is null or empty. The up arrow is turned on
     * only when showHomeBackButton is false, which requires a support action bar.
     */
    private void initActionBarItems() {
        Logger.logMessage(TAG, "initActionbarItems()");

        if (!showHomeBackButton) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (TextUtils.isEmpty(title)) {
            getActivity().setTitle(R.string.app_name);
        } else {
            getActivity().setTitle(title);
        }
    }

    /**
     * Clears history and cache, then loads the HTML with "dummyurl:htmldata" as its history URL,
     * the marker that onReceivedError and onPageFinished compare against. It does nothing if
     * either the HTML or the WebView is null.
     */
    private void loadHtmlData() {
        if (htmlData != null && webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadDataWithBaseURL("", htmlData, "text/html", "utf-8", "dummyurl:htmldata");
        }
    }

    private void loadInitialUrl() {
        if (webUrl != null && webView != null) {
            if (!webUrl.startsWith("http://") && !webUrl.startsWith("https://")) {
                webUrl = ("http://" + webUrl);
            }
            currentUrl = webUrl;
            if (isTrustedUrl(currentUrl)) {
                headers = buildHeaders();
                webView.loadUrl(webUrl, headers);
            } else {
                webView.loadUrl(webUrl);
            }
        }

    }

    /**
     * Installs fresh client objects and switches the menu to stop, then reloads. It loads
     * currentUrl when there is no HTML or currentUrl is non-empty; otherwise it loads the HTML
     * again. For example, with HTML data and currentUrl "" after a pseudo-URL error, it calls
     * loadHtmlData.
     */
    private void reloadPage() {
        progressBar.setVisibility(View.VISIBLE);
        if (null != webView) {
            webView.setWebChromeClient(new MyWebChromeClient());
            webView.setWebViewClient(new MyWebViewClient());
        }
        pageLoaded = false;
        refreshOptionsMenu();
        if (TextUtils.isEmpty(htmlData) || !TextUtils.isEmpty(currentUrl)) {
            if (isTrustedUrl(currentUrl)) {
                headers = buildHeaders();
                if (null != webView) {
                    webView.loadUrl(currentUrl, headers);
                }
            } else {
                if (null != webView) {
                    webView.loadUrl(currentUrl);
                }
            }
        } else {
            loadHtmlData();
        }
    }

    /**
     * Returns true only for http or https URLs whose host, in lower case, is exactly one of three
     * fixed names. Subdomains and other hosts return false, as do URLs without a scheme or host.
     */
    boolean isTrustedUrl(String aUrl) {

        Uri uri = Uri.parse(aUrl);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        scheme = scheme.toLowerCase(Locale.getDefault());
        host = host.toLowerCase(Locale.getDefault());
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return false;
        }
        if ("www.rosterly.example".equals(host)
                || "ts.devstudio.example".equals(host)
                || "test.rosterly.example".equals(host)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds token, device and unique-id only when the stored values are non-empty. The device value
     * is deviceId alone, or deviceId + ":" + advertising id when that id is not null. Platform is,
     * for example, "5.6.2 516 13 Android Tablet: MODEL-33 MAKER".
     */
    HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();

        String token = PreferenceStore.getLoginToken();

        if (!TextUtils.isEmpty(token)) {
            headers.put("token", token);
        }

        String googleAdvertisementId = PreferenceStore.getGoogleAdvertisementId();
        String deviceId = PreferenceStore.getUserDeviceId();

        if (!TextUtils.isEmpty(deviceId)) {
            headers.put("device", deviceId + (googleAdvertisementId != null ? ":" + googleAdvertisementId : ""));
            headers.put("unique-id", deviceId);
        }

        String value = "";
        value += Build.VERSION.RELEASE;
        value = value + " ";
        StringBuilder phoneDeviceName = new StringBuilder();
        // A large screen always reports a tablet. Otherwise, on Honeycomb or newer it reports a
        // phone, and only older releases ask isTablet.
        if (UiUtils.isLargeScreen(getActivity())) {
            phoneDeviceName.append("Android Tablet");
        } else {
            if (UiUtils.isHoneycombOrNewer()) {
                phoneDeviceName.append("Android Phone");
            } else {
                if (UiUtils.isTablet(getActivity())) {
                    phoneDeviceName.append("Android Tablet");
                } else {
                    phoneDeviceName.append("Android Phone");
                }
            }
        }
        phoneDeviceName.append(": ").append(Build.MODEL).append("-").append(Build.VERSION.SDK_INT).append(" ")
                .append(Build.MANUFACTURER);
        String phoneDevice = phoneDeviceName.toString();
        value = value + phoneDevice;
        headers.put("platform", "5.6.2" + " " + "516" + " " + value);
        headers.put("app-version", "5.6.2");
        headers.put("build-version", "516");

        headers.put("version", "1.3");
        return headers;
    }

    /**
     * Returns true when an Admob interstitial was shown, without setting a result. Otherwise it
     * sets RESULT_CANCELED and returns false, leaving the finish to the caller. With the Admob
     * flag set, the host must be a BaseActivity.
     */
    public boolean handleBackPress() {
        Logger.logMessage(TAG, "handleBackPress()");
        if (showAdmobInterstitialAds && ((BaseActivity)getActivity()).showAdmobInterstitialAdsIfLoaded()) {
            Logger.logMessage(TAG, "handleBackPress(): Showing ads");
            return true;
        }
        Logger.logMessage(TAG, "handleBackPress(): close");
        getActivity().setResult(Activity.RESULT_CANCELED);
        return false;
    }

    /**
     * Enables or disables the previous and next buttons for the given URL.
     */
    private void updateNavigationButtons(String currentUrl) {
        Logger.logLine(TAG, "updateWebNavigationButton()");
        if (null == webView) {
            return;
        }
        // A button is enabled only when the WebView history allows that direction and the URL is
        // not about:blank. Its icon switches between the normal and disabled drawables to match.
        if (null != previousMenuItem) {
        	if (webView.canGoBack() && !currentUrl.equalsIgnoreCase("about:blank")) {
				previousMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_previous));
				previousMenuItem.setEnabled(true);
			} else {
				previousMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_previous_disable));
				previousMenuItem.setEnabled(false);
			}

        }

        if (null != nextMenuItem) {
        	if (webView.canGoForward() && !currentUrl.equalsIgnoreCase("about:blank")) {
				nextMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_next));
				nextMenuItem.setEnabled(true);
			} else {
				nextMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_next_disable));
				nextMenuItem.setEnabled(false);
			}

        }

    }
}
