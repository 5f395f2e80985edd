/*
 * Shows a team's organization name, phone and address, lets the user edit them, and saves them
 * back to the server. onCreate takes the team id from saved state or the launching intent, and
 * each onResume attaches the inner loader and fetches the current values into the three fields.
 * The save button checks that all three trimmed fields are non-empty, posts them, and on success
 * returns the name to the caller and finishes. While the user types a name, a text watcher asks
 * the server for matching organization names and feeds them to an adapter that filters them
 * locally. The flags requestInProgress, suppressSearch, lastSearchText, noResultText and
 * namesLoaded are shared between the watcher and the loader's Retrofit callbacks; onPause detaches
 * the loader so that late callbacks return early.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.OrganizationInfoResponse;
import com.brirorix.instateam.model.OrganizationNamesResponse;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrganizationInfoActivity extends BaseActivity {

    /**
     * Created lazily by getLoader and kept for the life of this instance; its activity reference
     * is set in onResume and cleared in onPause.
     */
    private OrganizationInfoLoader loader;
    /**
     * Restored from saved state or read from the intent extra, loaded on every resume, and sent as
     * the teamIds field on save; it stays null when neither source has it.
     */
    private String teamId; // is required to know the Org name.

    private AutoCompleteTextView orgNameInput;
    private EditText addressInput;
    private EditText phoneInput;
    private Button saveButton;
    /**
     * The adapter shows this list but copies it into allItems when it is built, so its filter only
     * knows the names present at that moment; the name-list callback therefore builds a new
     * adapter for every non-empty result.
     */
    private ArrayList<String> organizationNames;
    /**
     * Stops loadOrganizationInfo and saveOrganizationInfo from overlapping; it is set before their
     * checks and cleared when a callback runs with the loader attached.
     */
    private boolean requestInProgress = false;
    /**
     * When set, the watcher skips one non-empty text change and clears the flag; the name-list
     * callbacks also clear it.
     */
    private boolean suppressSearch = false;
    private AlertDialog dialog;
    /**
     * lastSearchText is the last word sent to the server, and the watcher skips input equal to it
     * ignoring case; while noResultText holds any value, no further lookups are sent until the
     * input shrinks to two characters or a non-empty result clears it.
     */
    private String lastSearchText, noResultText;
    private OrganizationNameAdapter nameAdapter;
    /**
     * Stays false until the first non-empty name result arrives; that first result closes the
     * dropdown instead of opening it.
     */
    private boolean namesLoaded = false;
    /**
     * Kept so that onDestroy can destroy the ad view that the delayed runnable created.
     */
    private NativeExpressAdView nativeAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logLine("OrganizationInfoActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_organisation_info);

        // Saved state takes precedence over the intent, so the id survives recreation even if the
        // intent extras are gone.
        if (savedInstanceState != null) {
            teamId = savedInstanceState.getString("OrganizationInfoActivity#TEAM_ID");
        } else {
            Intent i = getIntent();
            if (i != null && i.getExtras() != null) {
                teamId = i.getExtras().getString("OrganizationInfoActivity#TEAM_ID");
            }
        }
        // Both calls need the content view set above, because bindViews looks views up by id.
        initActionBar();
        bindViews();
    }

    /**
     * Looks up the views, wires the name suggestions, the save validation and the keyboard hiding,
     * then either schedules a native ad or hides its container.
     */
    private void bindViews() {
        Logger.logLine("OrganizationInfoActivity", "bindViews()");

        orgNameInput = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView_org_name);
        // Starts with an empty list, so the dropdown has nothing to show until a name lookup
        // succeeds.
        organizationNames = new ArrayList<>();
        nameAdapter = new OrganizationNameAdapter(this, android.R.layout.simple_list_item_1, organizationNames);
        orgNameInput.setAdapter(nameAdapter);
        // Tapping the field opens the dropdown with whatever the current adapter holds, without
        // waiting for typing.
        orgNameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orgNameInput.showDropDown();
            }
        });
        // Replaced in the name-list callback whenever a non-empty result installs a new adapter.
        orgNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Marks the next non-empty text change so that the watcher skips its lookup
                // instead of searching for the chosen name.
                suppressSearch = true;
                int itemCount = nameAdapter.getCount();
                if (itemCount > 0 && position < itemCount) {
                    // The cursor goes to index position clamped to the text length, e.g. position
                    // 5 in "Acme" (length 4) puts it at 4.
                    orgNameInput.setSelection(Math.min(position, orgNameInput.getText().length()));
                }
                orgNameInput.dismissDropDown();
            }
        });
        orgNameInput.addTextChangedListener(orgNameWatcher);

        phoneInput = (EditText) findViewById(R.id.EditText_org_phone);

        addressInput = (EditText) findViewById(R.id.EditText_org_address);

        saveButton = (Button) findViewById(R.id.Button_save);
        // Checks name, then phone, then address, and shows a dialog naming only the first empty
        // field; the request is sent only when all three are non-empty after trimming.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String orgName = orgNameInput.getText().toString().trim();
                if (TextUtils.isEmpty(orgName)) {
                    // showMessageDialog needs both keys, and type 1 gives the dialog an OK button.
                    Bundle b = new Bundle(2);
                    b.putString("OrganizationInfoActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                    b.putString("OrganizationInfoActivity#DIALOG_MESSAGE", getResources().getString(R.string.please_enter) + " " + getResources().getString(R.string.organization_name_label));
                    showMessageDialog(1, b);
                } else {
                    String orgPhone = phoneInput.getText().toString().trim();
                    if (TextUtils.isEmpty(orgPhone)) {
                        Bundle b = new Bundle(2);
                        b.putString("OrganizationInfoActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        b.putString("OrganizationInfoActivity#DIALOG_MESSAGE", getResources().getString(R.string.please_enter) + " " + getResources().getString(R.string.organization_phone));
                        showMessageDialog(1, b);
                    } else {
                        String orgAddress = addressInput.getText().toString().trim();
                        if (TextUtils.isEmpty(orgAddress)) {
                            Bundle b = new Bundle(2);
                            b.putString("OrganizationInfoActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                            b.putString("OrganizationInfoActivity#DIALOG_MESSAGE", getResources().getString(R.string.please_enter) + " " + getResources().getString(R.string.organization_address));
                            showMessageDialog(1, b);
                        } else {
                            // save organization info
                            HashMap<String, String> hashMap = new HashMap<>(4);
                            // These keys become the request fields; saveOrganizationInfo passes
                            // the map through UiUtils.removeNullValues before sending.
                            hashMap.put("teamIds", teamId);
                            hashMap.put("orgName", orgName);
                            hashMap.put("orgAddress", orgAddress);
                            hashMap.put("orgPhone", orgPhone);

                            // Ignored while another load or save is running, because of the
                            // requestInProgress guard.
                            getLoader().saveOrganizationInfo(hashMap);
                        }
                    }
                }
            }
        });
        View view = findViewById(R.id.root_view_org_info);
        // Any touch on the root view hides the keyboard, and returning false leaves the event
        // unconsumed so the touched views still handle it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                UiUtils.hideKeyboardAndRestore(OrganizationInfoActivity.this, orgNameInput);
                return false;
            }
        });

        // Hides the keyboard once at bind time, so the screen does not open with it showing.
        UiUtils.hideKeyboardAndRestore(this, orgNameInput);

        // now check if Banner ads can be shown or not.
        boolean canShowNativeAds = false;
        // Ads need both the stored banner preference and the app property
        // ANDROID_NATIVE_AD_DISPLAY_FLAG equal to "YES" ignoring case; in every other case the
        // container is hidden.
        if (PreferenceStore.isBannerAdsDisplayOn()) {
            // is ads to be shown
            String canShowAds = MainApplication.getAppProperty("ANDROID_NATIVE_AD_DISPLAY_FLAG");
            Logger.logLine("OrganizationInfoActivity", "bindViews(): canShowNativeAds = " + canShowAds);

            if (!TextUtils.isEmpty(canShowAds) && canShowAds.equalsIgnoreCase("YES")) {
                canShowNativeAds = true;
            }
        }
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.LinearLayout_ad_container);
        if (canShowNativeAds) {
            // The ad view is added only to an empty container.
            if (adContainer.getChildCount() == 0) {
                Handler h = new Handler();
                // The width is read 200 ms later, because View.getWidth returns 0 until the
                // container has been laid out.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Get the display's density scale factor (pixelsPerDip).
                            float pixelsPerDip = getResources().getDisplayMetrics().density;
                            // Get the ad container's width and horizontal padding.
                            int adContainerWidth = adContainer.getWidth();
                            int adContainerHorizontalPadding = adContainer.getPaddingLeft() + adContainer.getPaddingRight();

                            // Usable width in pixels is converted to dp for AdSize, e.g. 1080 px
                            // wide minus 32 px padding at density 3.0 gives 1048 / 3 = 349 dp,
                            // with a fixed height of 250 dp.
                            adContainerWidth = adContainerWidth - adContainerHorizontalPadding;
                            final NativeExpressAdView adView = new NativeExpressAdView(OrganizationInfoActivity.this);
                            nativeAdView = adView;
                            AdSize adSize = new AdSize((int) (adContainerWidth / pixelsPerDip), 250);
                            adView.setAdSize(adSize);
                            adView.setAdUnitId(getString(R.string.native_ad_id_large));
                            // The view starts hidden; onAdLoaded shows it only if the activity is
                            // not finishing.
                            adView.setVisibility(View.GONE);
                            VideoOptions videoOptions = new VideoOptions.Builder()
                                    .setStartMuted(true)
                                    .build();
                            adView.setVideoOptions(videoOptions);
                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    if (adView != null) {
                                        if (!OrganizationInfoActivity.this.isFinishing()) {
                                            adView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                            adContainer.addView(adView);
                            AdRequest.Builder builder = new AdRequest.Builder();
                            UserProfile userProfile = PreferenceStore.getUserProfile();
                            // Male is requested only when a profile exists with gender 1; a
                            // missing profile or any other value requests female.
                            builder.setGender((userProfile != null && userProfile.gender == 1) ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE);
                            if (userProfile != null) {
                                // Age comes from age, else ageRange_min, else ageRange_max, and
                                // stays 0 when all are empty; a non-numeric value throws
                                // NumberFormatException, which the outer catch reports, and then
                                // no ad is requested.
                                int age = 0;
                                if (!TextUtils.isEmpty(userProfile.age)) {
                                    age = Integer.parseInt(userProfile.age);
                                } else if (!TextUtils.isEmpty(userProfile.ageRange_min)) {
                                    age = Integer.parseInt(userProfile.ageRange_min);
                                } else if (!TextUtils.isEmpty(userProfile.ageRange_max)) {
                                    age = Integer.parseInt(userProfile.ageRange_max);
                                }

                                // The birthday is estimated as now minus age years: for age 30 it
                                // is the same month, day and time, 30 years back.
                                if (age > 0) {
                                    Calendar c = Calendar.getInstance();
                                    c.set(Calendar.YEAR, c.get(Calendar.YEAR) - age);
                                    Date d = new Date();
                                    d.setTime(c.getTimeInMillis());
                                    builder.setBirthday(d);
                                }
                            }
                            // set location
                            Location l = PreferenceStore.getGpsLocation();

                            // A zero latitude or longitude is treated as no fix, so the manual
                            // location is tried next; a location is added only when both of its
                            // coordinates are non-zero.
                            if (l == null || l.getLatitude() == 0d || l.getLongitude() == 0d) {
                                // get the location set by the user.
                                l = PreferenceStore.getManualLocation();
                            }
                            if (l != null && (l.getLatitude() != 0d && l.getLongitude() != 0d)) {
                                builder.setLocation(l);
                            }
                            adView.loadAd(builder.build());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }
        } else {
            // ads need not to be shown so hide the relevant view.
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the loader on first use; onResume calls it before attaching the activity, so the
     * instance exists before any request.
     */
    private OrganizationInfoLoader getLoader() {
        if (loader == null) {
            loader = new OrganizationInfoLoader();
        }

        return loader;
    }

    /**
     * Enables the up arrow; onOptionsItemSelected finishes the activity when it is pressed.
     */
    private void initActionBar() {
        Logger.logMessage("OrganizationInfoActivity", "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Logs and does nothing unless the bundle holds both the title and the message keys; type 1
     * adds an OK button that dismisses the dialog through the dialog field.
     */
    private void showMessageDialog(int type, Bundle b) {
        if (b == null || !b.containsKey("OrganizationInfoActivity#DIALOG_TITLE") || !b.containsKey("OrganizationInfoActivity#DIALOG_MESSAGE")) {
            Logger.logMessage("OrganizationInfoActivity", "showCustomDialog(): bundle is null");
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(b.getString("OrganizationInfoActivity#DIALOG_TITLE"));
            builder.setMessage(b.getString("OrganizationInfoActivity#DIALOG_MESSAGE"));
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // The first press of the search key is swallowed so that it does not act while
                    // the dialog is open; every other key goes on as usual.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH
                            && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });

            if (type == 1) {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OrganizationInfoActivity.this.dialog.dismiss();
                    }
                });
            }
            // Any earlier dialog is dismissed first, so the field always points at the one
            // showing; the OK button and onPause both dismiss it through this field.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("OrganizationInfoActivity", "onResume()");
        getLoader().setActivity(this);
        getLoader().loadOrganizationInfo(teamId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("OrganizationInfoActivity", "onSaveInstanceState() ");

        // Saves the team id under the same key onCreate reads, so a recreated activity loads the
        // same team.
        outState.putString("OrganizationInfoActivity#TEAM_ID", teamId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Decides after each edit of the name field whether to send a name lookup, and clears the
     * suggestions when the field becomes empty.
     */
    private final TextWatcher orgNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String inputString = s.toString().trim();
            // load organization matching the input string.
            if (!TextUtils.isEmpty(inputString) && !suppressSearch) {
                // Shortening the input to two characters or fewer clears the no-result marker, so
                // later longer input can search again.
                if (inputString.length() <= 2) {
                    noResultText = null;
                }
                // only if home location has been set by the user then enable this feature
                if (PreferenceStore.getHomeLocation().getLatitude() == 0d && PreferenceStore.getHomeLocation().getLongitude() == 0d) {
                    Logger.logMessage("OrganizationInfoActivity", "afterTextChanged(): User's home address not set so searching org not work.");
                } else {
                    boolean hit = false;
                    // A lookup needs more than two characters and either no previous search or a
                    // different word ignoring case, e.g. after "acm", "ACM" is skipped while
                    // "acme" is sent.
                    if (inputString.length() > 2 && (!TextUtils.isEmpty(lastSearchText) && !lastSearchText.equalsIgnoreCase(inputString))) {
                        hit = true;
                    } else if (inputString.length() > 2 && TextUtils.isEmpty(lastSearchText)) {
                        hit = true;
                    }
                    if (hit) {
                        Logger.logMessage("OrganizationInfoActivity", "afterTextChanged(): inputString = " + inputString);
                        // Any stored no-result word blocks the lookup, whatever the current input
                        // is, so typing more letters after an empty result sends no request.
                        if (TextUtils.isEmpty(noResultText)) {
                            lastSearchText = inputString;
                            getLoader().loadOrganizationNameList(inputString);

                        } else {
                            Logger.logMessage("OrganizationInfoActivity", "afterTextChanged(): appending text to error result text so avoid n/w hits");
                        }
                    }
                }
            } else {
                // This branch also runs for empty input; a skipped change resets the flag, so one
                // setting suppresses only one change.
                suppressSearch = false;
            }
            // Empty input clears the backing list and closes the dropdown.
            if (TextUtils.isEmpty(inputString)) {
                if (organizationNames != null) {
                    organizationNames.clear();
                }
                orgNameInput.dismissDropDown();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.logLine("OrganizationInfoActivity", "onKeyDown()");
        // consume search key and long press of menu key
        if (keyCode == KeyEvent.KEYCODE_SEARCH
                && event.getRepeatCount() == 0) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU
                && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onDestroy() {
        Logger.logLine("OrganizationInfoActivity", "onDestroy()");
        // Resets the organization service kept by RequestManager and destroys the ad view so it is
        // not used after the activity is gone.
        RequestManager.getInstance().resetOrganizationService();
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, and the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears the menu, so the action bar shows only the up arrow.
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        Logger.logLine("OrganizationInfoActivity", "onPause()");
        // Detaching the loader makes callbacks that arrive while paused return before touching the
        // views, and blocks new requests until onResume.
        getLoader().setActivity(null);

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onPause();
    }

    /**
     * The superclass is given no list, so its own storage stays empty; getItem, getCount and
     * getView read items instead, and the filter swaps items for its matches.
     */
    class OrganizationNameAdapter extends ArrayAdapter<String> implements Filterable {
        private List<String> items;
        private List<String> allItems;
        private int layoutResId;
        private LayoutInflater inflater = null;

        OrganizationNameAdapter(Activity activity, int layoutResourceId, List<String> items) {
            super(activity, layoutResourceId);
            this.items = items;
            // A snapshot taken at construction that the filter always searches, even after items
            // has been replaced.
            this.allItems = new ArrayList<>(items);
            layoutResId = layoutResourceId;

            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public String getItem(int index) {
            // A null list acts as empty: getItem returns "" and getCount returns 0.
            if (items == null) {
                return "";
            }
            return items.get(index);
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public Filter getFilter() {
            // A new Filter is returned on each call, so it has no state of its own; it reads
            // allItems and writes items.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // Each non-empty name is split on spaces and kept if any entry from
                    // UiUtils.buildSuffixes starts with the constraint; both sides are upper-cased
                    // in the default locale, so the match ignores case.
                    if (constraint != null && constraint.length() != 0) {
                        List<String> suggestionFilter = new ArrayList<>();
                        for (String item : allItems) {
                            if (!TextUtils.isEmpty(item)) {
                                String[] words = item.split(" ");
                                ArrayList<String> wordList = new ArrayList<>(Arrays.asList(words));
                                List<String> suffixes = UiUtils.buildSuffixes(wordList);
                                boolean foundStartsWith = false;
                                for (String suffix : suffixes) {
                                    if (suffix.toUpperCase(Locale.getDefault()).startsWith(constraint.toString().toUpperCase(Locale.getDefault()))) {
                                        foundStartsWith = true;
                                        break;
                                    }
                                }

                                if (foundStartsWith) {
                                    suggestionFilter.add(item);
                                }
                            }
                        }

                        filterResults.values = suggestionFilter;
                        filterResults.count = suggestionFilter.size();
                    } else {
                        // A null or empty constraint restores the full snapshot.
                        filterResults.values = allItems;
                        filterResults.count = allItems.size();
                    }
                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With no matches the current items are kept and the view is only invalidated.
                    if (results.count == 0) {
                        notifyDataSetInvalidated();
                    } else {
                        // Copies the matches, so items no longer shares the list given to the
                        // constructor.
                        items = new ArrayList<>((List<String>)results.values);
                        notifyDataSetChanged();

                    }
                }

            };
        }

        /**
         * Reuses the row's holder through the view tag; a position past the end of items shows an
         * empty row instead of throwing.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NameViewHolder holder = null;

            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);

                holder = new NameViewHolder();
                holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (NameViewHolder) convertView.getTag();
            }

            if (items == null || items.isEmpty() || items.size() - 1 < position) {
                holder.textView.setText("");
            } else {
                String item = items.get(position);
                holder.textView.setText(item);
            }
            return convertView;
        }

        class NameViewHolder {
            public TextView textView;
        }
    }

    /**
     * Runs the three server calls for this screen; a null activity means detached, new requests
     * then return at once, and callbacks check it before touching any view.
     */
    class OrganizationInfoLoader {
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * Returns false when detached, or when offline after hiding the progress indicator and
         * showing a network dialog.
         */
        private boolean ensureNetwork() {
            if (activity == null) {
                return false;
            }
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                Logger.logMessage("OrganizationInfoActivity", "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                Bundle b = new Bundle(2);
                b.putString("OrganizationInfoActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                b.putString("OrganizationInfoActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showMessageDialog(1, b);

                return false;
            }

            return true;
        }

        /**
         * Fetches the stored organization values for the team; the guard flag is set before the
         * detach and finishing checks and cleared on those early returns, and having no network
         * finishes the activity.
         */
        void loadOrganizationInfo(String teamId) {
            Logger.logMessage("OrganizationInfoActivity", "loadOrganizationInfo()");
            if (requestInProgress) {
                return;
            }
            requestInProgress = true;

            if (activity == null || isFinishing()) {
                requestInProgress = false;
                return;
            }
            if (!ensureNetwork()) {
                activity.finish();
                return;
            }

            // invoke the network task
            showProgressIndicator();
            // The call is recorded in networkCalls and removed again in each callback.
            Call<OrganizationInfoResponse> call = RequestManager.getInstance().getOrganizationService(activity).getOrganizationInfo(teamId);
            networkCalls.add(call);
            call.enqueue(new Callback<OrganizationInfoResponse>() {
                @Override
                public void onResponse(Call<OrganizationInfoResponse> call, Response<OrganizationInfoResponse> apiResponse) {
                    // A detached loader clears the flag and the call record unless the activity is
                    // finishing, then returns without touching the views.
                    if (activity == null) {
                        if (!isFinishing()) {
                            hideProgressIndicator();

                            requestInProgress = false;
                            networkCalls.remove(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage("OrganizationInfoActivity", "loadOrganizationInfo(): Success Case");

                    // On an HTTP error the error body is parsed, and the server's message is shown
                    // if present, else a generic network error.
                    if (apiResponse == null || !apiResponse.isSuccessful()) {
                        hideProgressIndicator();
                        if (apiResponse != null) {
                            Logger.logMessage("OrganizationInfoActivity", "loadOrganizationInfo(): Un-success Case: " + apiResponse.message());
                            CommonResponse parsedResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if (parsedResponse != null && parsedResponse.error != null) {
                                Logger.logMessage("OrganizationInfoActivity", "code = " + parsedResponse.error.code);
                                Logger.logMessage("OrganizationInfoActivity", "msg = " + parsedResponse.error.msg);
                                showMessageText(parsedResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }

                        } else {
                            Logger.logMessage("OrganizationInfoActivity", "loadOrganizationInfo(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }

                    } else {
                        OrganizationInfoResponse response = apiResponse.body();
                        if (response != null) {
                            if (response.status == 200) {
                                Logger.logMessage("OrganizationInfoActivity", "Org info downloaded");

                                // update views
                                orgNameInput.setText(response.orgName);
                                phoneInput.setText(response.orgPhone);
                                addressInput.setText(response.orgAddress);

                                hideProgressIndicator();
                                // The save button is made visible here, after a successful load.
                                saveButton.setVisibility(View.VISIBLE);
                                UiUtils.hideKeyboardAndRestore(OrganizationInfoActivity.this, orgNameInput);
                            } else {
                                Logger.logMessage("OrganizationInfoActivity", "loadOrganizationInfo(): Success Case: error case");
                                if (response.error != null) {
                                    Logger.logMessage("OrganizationInfoActivity", "code = " + response.error.code);
                                    Logger.logMessage("OrganizationInfoActivity", "msg = " + response.error.msg);
                                    Bundle b = new Bundle(2);
                                    b.putString("OrganizationInfoActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                                    b.putString("OrganizationInfoActivity#DIALOG_MESSAGE", response.error.msg);
                                    showMessageDialog(1, b);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrganizationInfoResponse> call, Throwable t) {
                    if (activity == null) {
                        if (!isFinishing()) {
                            hideProgressIndicator();
                            requestInProgress = false;
                            networkCalls.remove(call);
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    Logger.logMessage("OrganizationInfoActivity", "loadOrganizationInfo(): ERROR Case");
                    hideProgressIndicator();

                    requestInProgress = false;
                    // Canceled calls end silently; other failures show a network error dialog.
                    if (!call.isCanceled()) {
                        Bundle b = new Bundle(2);
                        b.putString("OrganizationInfoActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        b.putString("OrganizationInfoActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
                        showMessageDialog(1, b);
                    }
                }
            });
        }

        /**
         * Sends a name lookup for word; it has no requestInProgress guard, so it can run beside a
         * load or save, and when offline it shows the dialog without finishing.
         */
        void loadOrganizationNameList(String word) {
            Logger.logMessage("OrganizationInfoActivity", "loadOrganizationNameList()");
            if (activity == null) {
                return;
            }

            if (!ensureNetwork()) {
                return;
            }

            // invoke the network task
            Call<OrganizationNamesResponse> call = RequestManager.getInstance().getTeamListService(activity).getOrganizationNames(word);
            networkCalls.add(call);
            call.enqueue(new Callback<OrganizationNamesResponse>() {
                @Override
                public void onResponse(Call<OrganizationNamesResponse> call, Response<OrganizationNamesResponse> apiResponse) {
                    // A detached loader only clears suppressSearch and the call record, unless the
                    // activity is finishing.
                    if (activity == null) {
                        if (!isFinishing()) {
                            suppressSearch = false;
                            networkCalls.remove(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    suppressSearch = false;
                    Logger.logMessage("OrganizationInfoActivity", "loadOrganizationNameList(): Success Case");

                    if (apiResponse == null || !apiResponse.isSuccessful()) {
                        if (apiResponse != null) {
                            Logger.logMessage("OrganizationInfoActivity", "loadOrganizationNameList(): Un-success Case: " + apiResponse.message());
                            CommonResponse parsedResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if (parsedResponse != null && parsedResponse.error != null) {
                                Logger.logMessage("OrganizationInfoActivity", "code = " + parsedResponse.error.code);
                                Logger.logMessage("OrganizationInfoActivity", "msg = " + parsedResponse.error.msg);
                                // Error code 2005 stores the word as having no results, which
                                // blocks lookups until the input drops to two characters or fewer.
                                if (parsedResponse.error.code == 2005) {
                                    noResultText = word;
                                }
                            }
                        }

                    } else {
                        OrganizationNamesResponse response = apiResponse.body();
                        if (response != null) {
                            if (response.status == 200) {
                                Logger.logMessage("OrganizationInfoActivity", "Organization Names downloaded");

                                if (response.values != null) {
                                    // An empty list records the no-result word and replaces the
                                    // backing list with an empty one, while the current adapter
                                    // keeps its suggestions.
                                    if (response.values.isEmpty()) {
                                        noResultText = word;

                                        organizationNames = null;
                                        organizationNames = new ArrayList<>();
                                    } else {
                                        noResultText = null;
                                        // A non-empty list clears the no-result marker and gets a
                                        // fresh adapter, since an adapter filters only the names
                                        // it copied when built.
                                        organizationNames = new ArrayList<>(response.values);

                                        // now set list to adapter
                                        nameAdapter = new OrganizationNameAdapter(OrganizationInfoActivity.this, android.R.layout.simple_list_item_1, organizationNames);
                                        orgNameInput.setAdapter(nameAdapter);
                                        // Replaces the click listener set in bindViews; this one
                                        // sets suppressSearch only when the clicked position is
                                        // within the adapter.
                                        orgNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                int itemCount = nameAdapter.getCount();
                                                if (itemCount > 0 && position < itemCount) {
                                                    suppressSearch = true;
                                                    orgNameInput.setSelection(Math.min(position, orgNameInput.getText().length()));
                                                }
                                                orgNameInput.dismissDropDown();
                                            }
                                        });

                                        // The first non-empty result only closes the dropdown and
                                        // sets namesLoaded; later results open it unless a
                                        // suggestion pick is pending.
                                        if (!suppressSearch && namesLoaded) {
                                            orgNameInput.showDropDown();
                                        } else {
                                            orgNameInput.dismissDropDown();
                                            namesLoaded = true;
                                        }
                                        // Removing before adding keeps the watcher registered
                                        // exactly once on the field.
                                        orgNameInput.removeTextChangedListener(orgNameWatcher);
                                        orgNameInput.addTextChangedListener(orgNameWatcher);
                                    }
                                } else {
                                    // A null values list leaves organizationNames null; the
                                    // watcher null-checks it before clearing.
                                    organizationNames = null;
                                }
                            } else {
                                Logger.logMessage("OrganizationInfoActivity", "loadOrganizationNameList(): Success Case: error case");
                                if (response.error != null) {
                                    Logger.logMessage("OrganizationInfoActivity", "code = " + response.error.code);
                                    Logger.logMessage("OrganizationInfoActivity", "msg = " + response.error.msg);
                                    if (response.error.code == 2005) {
                                        noResultText = word;
                                    }
                                }

                            }
                        }
                    }
                    // Cleared on every attached response path, so a suggestion pick suppresses no
                    // more than one lookup.
                    suppressSearch = false;
                }

                @Override
                public void onFailure(Call<OrganizationNamesResponse> call, Throwable t) {
                    if (activity == null) {
                        if (!isFinishing()) {
                            suppressSearch = false;
                            networkCalls.remove(call);
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    suppressSearch = false;
                    Logger.logMessage("OrganizationInfoActivity", "loadOrganizationNameList(): ERROR Case");
                }
            });
        }

        /**
         * Posts the edited values with the same guard, detach and network handling as
         * loadOrganizationInfo; the map passes through UiUtils.removeNullValues first.
         */
        void saveOrganizationInfo(HashMap<String, String> inputValues) {
            Logger.logMessage("OrganizationInfoActivity", "saveOrganizationInfo()");
            if (requestInProgress) {
                return;
            }
            requestInProgress = true;

            if (activity == null || isFinishing()) {
                requestInProgress = false;
                return;
            }

            if (!ensureNetwork()) {
                activity.finish();
                return;
            }

            // invoke the network task
            showProgressIndicator();
            inputValues = UiUtils.removeNullValues(inputValues);
            final Call<CommonResponse> call = RequestManager.getInstance().getOrganizationService(activity).saveOrganizationInfo(inputValues);
            networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> apiResponse) {
                    // A detached loader clears the flag and the call record unless the activity is
                    // finishing, then returns without touching the views.
                    if (activity == null) {
                        if (!isFinishing()) {
                            hideProgressIndicator();

                            requestInProgress = false;
                            networkCalls.remove(call);
                        }
                    }

                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    requestInProgress = false;
                    Logger.logMessage("OrganizationInfoActivity", "saveOrganizationInfo(): Success Case");

                    // HTTP errors show the server's parsed message if present, else the generic
                    // network error, and the screen stays open.
                    if (apiResponse == null || !apiResponse.isSuccessful()) {
                        hideProgressIndicator();
                        if (apiResponse != null) {
                            Logger.logMessage("OrganizationInfoActivity", "saveOrganizationInfo(): Un-success Case: " + apiResponse.message());
                            CommonResponse parsedResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                            if (parsedResponse != null && parsedResponse.error != null) {
                                Logger.logMessage("OrganizationInfoActivity", "code = " + parsedResponse.error.code);
                                Logger.logMessage("OrganizationInfoActivity", "msg = " + parsedResponse.error.msg);
                                showMessageText(parsedResponse.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }

                        } else {
                            Logger.logMessage("OrganizationInfoActivity", "saveOrganizationInfo(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }

                    } else {
                        CommonResponse response = apiResponse.body();
                        if (response != null) {
                            // On status 200 the field's current name text goes back to the caller
                            // as ORG_NAME with RESULT_OK, and the activity finishes.
                            if (response.status == 200) {
                                Logger.logMessage("OrganizationInfoActivity", "Org info saved");
                                hideProgressIndicator();

                                ToastUtils.showToast(R.string.organization_info_saved_success, OrganizationInfoActivity.this, false);

                                // finish the activity
                                Intent i = new Intent();
                                i.putExtra("OrganizationInfoActivity#ORG_NAME", orgNameInput.getText().toString());
                                setResult(Activity.RESULT_OK, i);
                                finish();
                            } else {
                                Logger.logMessage("OrganizationInfoActivity", "saveOrganizationInfo(): Success Case: error case");
                                if (response.error != null) {
                                    Logger.logMessage("OrganizationInfoActivity", "code = " + response.error.code);
                                    Logger.logMessage("OrganizationInfoActivity", "msg = " + response.error.msg);
                                    // A body status other than 200 shows the server's message only
                                    // when the error object is present; the progress indicator is
                                    // hidden either way.
                                    showMessageText(response.error.msg);
                                }
                                hideProgressIndicator();
                            }
                        } else {
                            hideProgressIndicator();
                        }
                    }
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    if (activity == null) {
                        if (!isFinishing()) {
                            hideProgressIndicator();

                            requestInProgress = false;
                            networkCalls.remove(call);
                        }
                    }
                    if (activity == null) {
                        return;
                    }
                    networkCalls.remove(call);
                    Logger.logMessage("OrganizationInfoActivity", "saveOrganizationInfo(): ERROR Case");
                    hideProgressIndicator();

                    requestInProgress = false;
                    // Canceled calls end silently; other failures show a network error dialog and
                    // leave the user's input in place.
                    if (!call.isCanceled()) {
                        Bundle b = new Bundle(2);
                        b.putString("OrganizationInfoActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        b.putString("OrganizationInfoActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
                        showMessageDialog(1, b);
                    }
                }
            });
        }
    }
}
