/*
 * Shows a team's documents in two tabs, organizer-only at position 0 and member-visible at
 * position 1, loaded from the server by the inner TeamDocLoader. The loader holds a reference to
 * this activity only between resume and pause, and a response that arrives while paused just
 * clears the progress and loading state without filling tabs or showing dialogs. A successful
 * response is split by each document's includeMembers flag and handed to whichever tab fragments
 * have registered through setTabFragment. The pager adapter then appends the resulting counts to
 * the tab titles. The shared loading flag lets loadTeamDocs start only one request at a time, and
 * returning from CreateTeamDocActivity with RESULT_OK triggers a reload on resume.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.TeamDocument;
import com.brirorix.instateam.model.TeamDocumentResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MemberDocFragment;
import com.brirorix.instateam.ui.OrganizersDocFragment;
import com.brirorix.instateam.ui.widget.CustomViewPager;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.util.ArrayList;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamDocTabActivity extends BaseActivity {
    private final static String TAG = "TeamDocTabActivity";
    /**
     * Request code for CreateTeamDocActivity; onActivityResult matches it to mark that a document
     * was added.
     */
    private static final int REQUEST_FOR_CREATE_TEAM_DOC = 1;
    private TeamDocLoader docLoader;
    /**
     * Suffixes appended to the tab titles, such as " (3)", or empty when the tab has no documents;
     * rebuilt after each successful load.
     */
    private String memberCountLabel = "";
    private String organizerCountLabel = "";
    /**
     * One listener slot per tab, indexed by pager position; slots stay null until the fragment
     * registers, and every use checks for null.
     */
    private DocPageListener[] tabFragments;
    private String teamId;
    private String teamCategory;
    private boolean canCreateEditDelete;
    private boolean isMemberOnly;
    /**
     * Set by onActivityResult after a document is created and consumed by onResume to reload the
     * list once.
     */
    private boolean docCreated;
    /**
     * True while a docs request runs; loadTeamDocs returns early while it is set, and each
     * callback and the no-network path clear it.
     */
    private boolean loading;
    private CustomViewPager viewPager;
    /**
     * The pager adapter that provides the fragment for each tab.
     */
    private TeamDocPagerAdapter pagerAdapter;
    /**
     * The {@link TabLayout} for organizers/members tabs.
     */
    private TabLayout tabLayout;
    /**
     * The one dialog currently shown, kept so a new dialog can replace it and onPause can dismiss
     * it.
     */
    private AlertDialog dialog;

    /**
     * Must run after the team fields are read in onCreate: the adapter picks its tab titles from
     * teamCategory, and the member-only branch below reads isMemberOnly.
     */
    private void bindViews() {
        Logger.logMessage(TAG, "bindViews()");
        // Set up the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Set a Toolbar to replace the ActionBar.
        setSupportActionBar(toolbar);

        // Set up the ViewPager with the sections adapter.
        viewPager = (CustomViewPager) findViewById(R.id.container);

        // The adapter is built here, so its titles reflect teamCategory as it stands at this
        // point.
        pagerAdapter = new TeamDocPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Give the TabLayout the ViewPager
        tabLayout.setupWithViewPager(viewPager);

        // Forwards tab selection events to the fragment registered at that position; tabs whose
        // fragment has not registered are skipped.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab != null) {
                    int pos = tab.getPosition();
                    if (tabFragments[pos] != null) tabFragments[pos].onSelected();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab != null) {
                    int pos = tab.getPosition();
                    if (tabFragments[pos] != null) tabFragments[pos].onDeselected();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (tab != null) {
                    int pos = tab.getPosition();
                    if (tabFragments[pos] != null) tabFragments[pos].onReselected();
                }
            }
        });
        // Member-only teams see just the member tab: the tab strip is hidden, the pager jumps to
        // position 1, and swiping is turned off so position 0 can't be reached.
        if (isMemberOnly) {
            tabLayout.setVisibility(View.GONE);
            viewPager.setCurrentItem(1);
            viewPager.setPagingEnabled(false);
        }
    }

    private void initActionBarItems() {
        Logger.logMessage(TAG, "initActionbarItems()");
        // Add back button and title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Builds and shows an alert from a bundle that holds a title and a message under the two
     * dialog keys. It returns without showing anything if the activity is finishing or either key
     * is missing.
     */
    private void showCustomDialog(int type, Bundle bundle) {
        if (isFinishing()) return;
        if (bundle == null || (!bundle.containsKey("TeamDocTabActivity#DIALOG_TITLE")) || (!bundle.containsKey("TeamDocTabActivity#DIALOG_MESSAGE"))) {
            Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Consumes the first press of the search key while the dialog is shown; other keys are
        // handled normally.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }

        });
        builder.setTitle(bundle.getString("TeamDocTabActivity#DIALOG_TITLE"));
        builder.setMessage(bundle.getString("TeamDocTabActivity#DIALOG_MESSAGE"));
        // Type 1 adds an OK button that dismisses the dialog; any other type has no button and is
        // closed by a touch outside or the back key.
        if (type == 1) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    TeamDocTabActivity.this.dialog.dismiss();
                }
            });
        }
        // Dismisses the dialog already on screen before the reference is replaced, so an older
        // dialog is not left showing with no handle to it.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Get selected tab.
     *
     * @return current selected tab position
     */
    public int getSelectedTabPosition() {
        // Returns -1 when called before bindViews has set up the tabs.
        return tabLayout != null ? tabLayout.getSelectedTabPosition() : -1;
    }

    /**
     * Get loader for team docs.
     *
     * @return instance of {@link TeamDocLoader}
     */
    public TeamDocLoader getDocLoader() {
        // Created on first use and reused afterwards, so every caller works with the same activity
        // reference.
        if (docLoader == null) docLoader = new TeamDocLoader();
        return docLoader;
    }

    /**
     * Callback notifier to {@link TeamDocTabActivity} about fragment event.
     *
     * @param pos      position of fragment
     * @param listener so that its APIs can notify {@link TeamDocTabActivity} about page changes.
     */
    public void setTabFragment(int pos, DocPageListener listener) {
        // Registrations that arrive before onCreate has created the array are dropped; pos must be
        // 0 or 1, the array's length.
        if (tabFragments != null) {
            tabFragments[pos] = listener;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG, "onActivityResult()");
        // Reattaches the loader here because this callback arrives before onResume, after onPause
        // had cleared the reference.
        getDocLoader().setActivity(this);
        // Only a successful return from the create screen sets the flag; the reload itself happens
        // in onResume.
        if ((requestCode == REQUEST_FOR_CREATE_TEAM_DOC) && (resultCode == Activity.RESULT_OK)) {
            Logger.logMessage(TAG, "onActivityResult(): REQUEST_FOR_CREATE_TEAM_DOC");
            docCreated = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_tab);
        // A fresh launch reads the team fields from the intent extras, while a recreated activity
        // restores the same four values from the keys that onSaveInstanceState wrote. Missing
        // booleans default to false, and with no extras at all every field keeps its default.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                teamId = intent.getStringExtra("TeamDocTabActivity#TEAM_ID");
                teamCategory = intent.getStringExtra("TeamDocTabActivity#TEAM_CATEGORY");
                isMemberOnly = intent.getBooleanExtra("TeamDocTabActivity#IS_MEMBER_ONLY", false);
                canCreateEditDelete = intent.getBooleanExtra("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", false);
            }
        } else {
            teamId = savedInstanceState.getString("TeamDocTabActivity#TEAM_ID");
            teamCategory = savedInstanceState.getString("TeamDocTabActivity#TEAM_CATEGORY");
            isMemberOnly = savedInstanceState.getBoolean("TeamDocTabActivity#IS_MEMBER_ONLY", false);
            canCreateEditDelete = savedInstanceState.getBoolean("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", false);
        }
        // The listener array must exist before bindViews runs and before the pager's fragments
        // call setTabFragment.
        tabFragments = new DocPageListener[2];
        bindViews();
        initActionBarItems();
        // Attaches the loader before the first load, because loadTeamDocs does nothing while no
        // activity is set.
        getDocLoader().setActivity(this);
        getDocLoader().loadTeamDocs();
        AdView adView = findViewById(R.id.ad_view);
        loadBannerAd(adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logMessage(TAG, "onCreateOptionsMenu()");
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        getMenuInflater().inflate(R.menu.team_doc_menu, menu);
        MenuItem addDocMenu = menu.findItem(R.id.menu_add);
        // The add item is shown only to users allowed to create, edit and delete team documents.
        if (canCreateEditDelete) {
            addDocMenu.setVisible(true);
        } else {
            addDocMenu.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Resets the team document service held by RequestManager when this screen is destroyed.
        RequestManager.getInstance().resetTeamDocService();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage(TAG, "onOptionsItemSelected()");
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_add// Add team document
            : {
                // The result comes back to onActivityResult under REQUEST_FOR_CREATE_TEAM_DOC.
                Intent intent = new Intent(this, CreateTeamDocActivity.class);
                intent.putExtra("CreateTeamDocActivity#TEAM_ID", teamId);
                intent.putExtra("CreateTeamDocActivity#TEAM_CATEGORY", teamCategory);
                startActivityForResult(intent, REQUEST_FOR_CREATE_TEAM_DOC);
                break;
            }
            case R.id.menu_refresh// Refresh
            : {
                // A refresh while a load is already running is ignored by the loading check.
                getDocLoader().loadTeamDocs();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Logger.logMessage(TAG, "onPause()");
        // Detaching the loader makes later loads return early. Callbacks still in flight then only
        // clear the progress and loading state instead of updating tabs or showing dialogs.
        getDocLoader().setActivity(null);
        if (dialog != null) dialog.dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.logMessage(TAG, "onResume()");
        super.onResume();
        getDocLoader().setActivity(this);

        // Reloads once after a document was created; the flag is cleared first so later resumes
        // don't reload again.
        if (docCreated) {
            docCreated = false;
            getDocLoader().loadTeamDocs();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage(TAG, "onSaveInstanceState ");
        // Writes the same four keys that onCreate reads back when the activity is recreated.
        outState.putString("TeamDocTabActivity#TEAM_ID", teamId);
        outState.putString("TeamDocTabActivity#TEAM_CATEGORY", teamCategory);
        outState.putBoolean("TeamDocTabActivity#IS_MEMBER_ONLY", isMemberOnly);
        outState.putBoolean("TeamDocTabActivity#CAN_CREATE_EDIT_DELETE_TEAM_DOC", canCreateEditDelete);
        super.onSaveInstanceState(outState);
    }

    /**
     * Callback interface for observing fragment page events.
     */
    public interface DocPageListener {
        /**
         * Deliver the documents loaded from server.
         *
         * @param data list of documents
         */
        void setDocuments(ArrayList<TeamDocument> data);

        /**
         * Notifier on when user selected page.
         */
        void onSelected();

        /**
         * Notifier on when previous page deselected.
         */
        void onDeselected();

        /**
         * Notifier on when user tap on the same page again.
         */
        void onReselected();
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class TeamDocPagerAdapter extends FragmentPagerAdapter {

        /**
         * Tab titles in pager order, organizers first; chosen once in the constructor from
         * teamCategory.
         */
        private String titles[] = null;

        public TeamDocPagerAdapter(FragmentManager fm) {
            super(fm);
            if (!TextUtils.isEmpty(teamCategory)) {
                // Category matching ignores case, so "sport", "Sport" and "SPORT" all pick the
                // coach and player titles. A null or empty category, or any other value, uses the
                // organizer and member titles.
                if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    titles = new String[]{getString(R.string.coaches_only), getString(R.string.players_only)};
                } else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    titles = new String[]{getString(R.string.teachers_only), getString(R.string.students_only)};
                } else {
                    titles = new String[]{getString(R.string.organizers_only), getString(R.string.members_only)};
                }
            } else {
                titles = new String[]{getString(R.string.organizers_only), getString(R.string.members_only)};
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the organizer tab and 1 the member tab, matching the tabFragments
            // indexes and the split in onResponse.
            switch (position) {
                case 0:
                    return new OrganizersDocFragment();
                case 1:
                    return new MemberDocFragment();
            }
            // getCount reports 2, so the pager asks only for positions 0 and 1.
            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (titles == null) return null;
            // Appends the count label: for example, the member title followed by " (3)" when three
            // member documents were loaded, or nothing when that tab is empty.
            return titles[position] + (position == 0 ? organizerCountLabel : memberCountLabel);
        }
    }

    /**
     * Load list of team docs from server.
     */
    public class TeamDocLoader {

        /**
         * Null while the screen is paused; each entry point and callback checks it before acting.
         */
        private Activity activity;

        public void setActivity(Activity a) {
            activity = a;
        }

        /**
         * Check network availability.
         *
         * @return boolean
         */
        private boolean checkNetworkAvailable() {
            // Without an attached activity this reports no network, so loadTeamDocs stops.
            if (activity == null) return false;
            boolean connectionAvailable = NetworkUtils.isNetworkAvailable(activity);
            // When offline it also clears the progress indicator and the loading flag and shows
            // the network dialog with an OK button, so the caller only has to return.
            if (!connectionAvailable) {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                hideProgressIndicator();
                loading = false;
                Bundle bundle = new Bundle(2);
                bundle.putString("TeamDocTabActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString("TeamDocTabActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
                showCustomDialog(1, bundle);
            }
            return connectionAvailable;
        }

        /**
         * Get list of docs.
         */
        public void loadTeamDocs() {
            Logger.logLine(TAG, "loadTeamDocs()");
            // Checks run in order: no activity, a load already running, then no network. Only when
            // all three pass is loading set and the progress shown.
            if (activity == null) return;
            if (loading) return;
            if (!checkNetworkAvailable()) return;
            loading = true;
            showProgressIndicator();
            /* Entry point for Retrofit */
            Call<TeamDocumentResponse> doc_Call = RequestManager.getInstance().getTeamDocService(activity).getTeamDocs(teamId);
            // The call is tracked in networkCalls while pending and removed again in both
            // callbacks.
            networkCalls.add(doc_Call);
            doc_Call.enqueue(new Callback<TeamDocumentResponse>() {
                @Override
                public void onFailure(Call<TeamDocumentResponse> call, Throwable t) {
                    RequestManager.getInstance().resetViewScheduleService();
                    // When the screen is paused, only the progress, loading and tracking state are
                    // cleaned up, and no dialog is shown.
                    if (activity == null) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();
                    Logger.logMessage(TeamDocTabActivity.TAG, "loadTeamDocs(): ERROR Case");
                    // A cancelled call also ends up here, but it shows no error dialog.
                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);
                        bundle.putString("TeamDocTabActivity#DIALOG_TITLE", getResources().getString(R.string.app_name));
                        bundle.putString("TeamDocTabActivity#DIALOG_MESSAGE", getResources().getString(R.string.network_error));
                        showCustomDialog(1, bundle);
                    }
                }

                @Override
                public void onResponse(Call<TeamDocumentResponse> call, Response<TeamDocumentResponse> response) {
                    RequestManager.getInstance().resetViewScheduleService();
                    if (activity == null) {
                        hideProgressIndicator();
                        loading = false;
                        networkCalls.remove(call);
                        return;
                    }
                    networkCalls.remove(call);
                    loading = false;
                    hideProgressIndicator();
                    Logger.logMessage(TeamDocTabActivity.TAG, "loadTeamDocs(): Success Case");
                    // Two failure layers are handled: an HTTP error response goes to the else
                    // branch, while an HTTP success still needs the body's own status to be 200.
                    if (response != null && response.isSuccessful()) {
                        TeamDocumentResponse data = response.body();
                        if (data != null) {
                            if (data.status == 200) {
                                Logger.logMessage(TeamDocTabActivity.TAG, "loadTeamDocs(): Success Case : 200");
                                // Returns before splitting if the listener array is missing; the
                                // loading and progress state were already reset above.
                                if (tabFragments == null) return;
                                ArrayList<TeamDocument> data_for_members = new ArrayList<TeamDocument>();
                                ArrayList<TeamDocument> data_for_organizers = new ArrayList<TeamDocument>();
                                if (data.documents != null) {
                                    for (TeamDocument document : data.documents) {
                                        // Documents with includeMembers go to the member tab, and
                                        // the rest, including null entries, go to the organizer
                                        // tab. For example, five documents with two flagged give a
                                        // member count of 2 and an organizer count of 3.
                                        if ((document != null) && document.includeMembers) {
                                            data_for_members.add(document);
                                        } else {
                                            data_for_organizers.add(document);
                                        }
                                    }
                                }
                                if (tabFragments[1] != null) {
                                    tabFragments[1].setDocuments(data_for_members);
                                }
                                if (tabFragments[0] != null) {
                                    tabFragments[0].setDocuments(data_for_organizers);
                                }
                                // When only member documents exist, the pager moves to the member
                                // tab so the user does not land on an empty page.
                                if (data_for_organizers.isEmpty() && !data_for_members.isEmpty()) {
                                    viewPager.setCurrentItem(1);
                                }
                                // Empty lists give an empty suffix, so that tab title shows no
                                // count.
                                memberCountLabel = data_for_members.isEmpty() ? "" : " (" + data_for_members.size() + ")";
                                organizerCountLabel = data_for_organizers.isEmpty() ? "" : " (" + data_for_organizers.size() + ")";
                                // Tells the pager its data changed, so the tabs read the new
                                // titles from getPageTitle.
                                pagerAdapter.notifyDataSetChanged();
                            } else {
                                Logger.logMessage(TAG, "loadTeamDocs(): Success Case: error case");
                                // A non-200 body shows its error message when one is present; a
                                // body with no error object shows nothing.
                                if (data.error != null) {
                                    Logger.logMessage(TAG, "code = " + data.error.code);
                                    Logger.logMessage(TAG, "msg = " + data.error.msg);
                                    showMessageText(data.error.msg);
                                }
                            }
                        }
                    } else {
                        // An HTTP error body is parsed as a CommonResponse and its message shown.
                        // If it can't be parsed or carries no error, a generic network error is
                        // shown instead.
                        if (response != null) {
                            Logger.logMessage(TeamDocTabActivity.TAG, "loadTeamDocs(): Un-success Case: " + response.message());
                            CommonResponse data = ResponseParser.parseCommonResponse(response.errorBody());
                            if (data != null && data.error != null) {
                                Logger.logMessage(TAG, "code = " + data.error.code);
                                Logger.logMessage(TAG, "msg = " + data.error.msg);
                                showMessageText(data.error.msg);
                            } else {
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage(TeamDocTabActivity.TAG, "loadTeamDocs(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }
    }

}
