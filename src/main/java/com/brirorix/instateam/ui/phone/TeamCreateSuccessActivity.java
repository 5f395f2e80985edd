/*
 * Shows the confirmation screen after a team is created. It displays the team's name and code and
 * offers ways to invite people, add members, or go on to the home screen. Team details come from
 * intent extras on first launch, and from the saved-instance bundle under the same keys after a
 * restore, so every handler works off the fields filled in onCreate. bindViews wires the buttons;
 * the invite and add-member dialogs build their item lists at run time and act on the tapped
 * label's text. Only one dialog is tracked in the dialog field at a time, and every way forward
 * ends in openHomeActivity, which opens the home screen on tab 0 and finishes this activity.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.facebook.share.widget.AppInviteDialog;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.ShareUtil;
import com.brirorix.instateam.util.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class TeamCreateSuccessActivity extends BaseActivity {

    /**
     * These string fields stay null when the launching intent has no extras; only the print-invite
     * handlers check name and code with TextUtils.isEmpty before using them.
     */
    private String teamName;
    private String teamCode;
    private String sportsName;
    private String teamId;
    private String teamCategory;
    private String thumbnail;
    /**
     * When true, the add-member menu leaves out the parent entry.
     */
    private boolean memberOnlyTeam;
    /**
     * The dialog this screen currently shows: the add-member hint, the invite menu, the add-member
     * menu or the email share dialog. Each new one dismisses the previous before replacing it, and
     * onPause dismisses whatever is held here.
     */
    private AlertDialog dialog;

    /**
     * Must run after setContentView and after the fields are restored. It copies teamName and
     * teamCode into the text views once, so later changes to those fields do not reach the screen.
     */
    private void bindViews() {

        Logger.logMessage("TeamCreateSuccessActivity", "bindViews()");

        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home, which goes home.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        ((TextView) this.findViewById(R.id.TextView_team_name)).setText(teamName);
        ((TextView) this.findViewById(R.id.TextView_team_code)).setText(teamCode);

        // Opens the menu of invite channels built in showInviteOptionsDialog.
        this.findViewById(R.id.Button_share_team_code).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showInviteOptionsDialog();
            }
        });

        this.findViewById(R.id.Button_create_team_roaster).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Decides whether the add-member menu opens directly. On the first tap in a
                // screen's lifetime an explanatory dialog comes first, and only its OK button sets
                // the flag; onDestroy clears the flag again.
                if (PreferenceStore.isAddMembersHintShown()) {

                    showAddMemberDialog();

                } else {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(TeamCreateSuccessActivity.this);

                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                             KeyEvent event) {

                            // Consumes only the first Search key press while the hint is up, so
                            // the search UI does not start over the dialog. Repeats and all other
                            // keys return false and get default handling, so Back still closes the
                            // dialog.
                            if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                                return true; // Pretend we processed it
                            }

                            return false;
                        }
                    });


                    alertDialog.setTitle(getResources().getString(R.string.app_name));
                    alertDialog.setMessage(getResources().getString(R.string.add_member_hint_msg));

                    alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // By now the dialog field holds this hint dialog, assigned below
                            // before show, so this closes the hint before the add-member menu
                            // takes its place in the same field.
                            TeamCreateSuccessActivity.this.dialog.dismiss();

                            showAddMemberDialog();

                            // The flag is set only after OK, so later taps on the roster button
                            // skip the hint until onDestroy resets it.
                            PreferenceStore.setAddMembersHintShown(true);

                        }
                    });


                    // Closes any earlier tracked dialog so a replaced one is not left on screen
                    // untracked.
                    if (TeamCreateSuccessActivity.this.dialog != null) {
                        TeamCreateSuccessActivity.this.dialog.dismiss();
                    }

                    TeamCreateSuccessActivity.this.dialog = alertDialog.create();
                    // Tapping outside cancels the hint without setting the flag, so the next
                    // roster tap shows the hint again.
                    TeamCreateSuccessActivity.this.dialog.setCanceledOnTouchOutside(true);
                    TeamCreateSuccessActivity.this.dialog.show();
                }

            }
        });


        this.findViewById(R.id.Button_print_invite).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both values must be non-empty, with null counted as empty by TextUtils.isEmpty;
                // otherwise the tap does nothing at all.
                if (!TextUtils.isEmpty(teamName) && !TextUtils.isEmpty(teamCode)) {
                    try {
                        // Name and code are form-encoded as UTF-8, then passed in that order into
                        // the URL pattern, so spaces and symbols survive in the query. For
                        // example, a team name of "Red Sox" goes in as "Red+Sox".
                        String url = String.format(AppConfig.Urls.signupInstructionsUrl(),
                                URLEncoder.encode(teamName, "UTF-8"), URLEncoder.encode(teamCode, "UTF-8"));

                        // The page opens in whatever app handles ACTION_VIEW for the URL, usually
                        // a browser. The invite is logged as sent by print once the activity start
                        // returns.
                        Intent sitePageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        TeamCreateSuccessActivity.this.startActivity(sitePageIntent);
                        AnalyticsEvents.logTeamJoinInvite(TeamCreateSuccessActivity.this, "invited_via_print", teamName, teamCode);
                    } catch (UnsupportedEncodingException e) {
                        Logger.recordMessage("TeamCreateSuccessActivity",
                                e.getMessage());
                    }
                }


            }
        });


        this.findViewById(R.id.TextView_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The Next link does the same as the Done menu item and the Up arrow.
                openHomeActivity(0);

            }
        });


    }

    /**
     * Opens the home screen on the given tab; every caller here passes 0. SINGLE_TOP reuses a home
     * instance that is already on top instead of stacking a new one. finish removes this screen,
     * so Back from home does not return here.
     */
    public void openHomeActivity(int initialTab) {
        Intent intent = new Intent(TeamCreateSuccessActivity.this, HomeActivity.class);
        intent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, initialTab);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        TeamCreateSuccessActivity.this.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logMessage("TeamCreateSuccessActivity", "onCreate()");

        this.setContentView(R.layout.activity_team_create_success);


        // A null bundle means a fresh launch, so the values come from the intent; otherwise they
        // come from the bundle written by onSaveInstanceState under identical keys.
        if (savedInstanceState == null) {

            Intent intent = this.getIntent();
            // Without extras every string field stays null and memberOnlyTeam stays false.
            if (intent != null && intent.getExtras() != null) {
                this.teamName = intent.getExtras().getString("TeamCreateSuccessActivity#" + "TEAM_NAME");
                this.teamCode = intent.getExtras().getString("TeamCreateSuccessActivity#" + "TEAM_CODE");
                this.sportsName = intent.getExtras().getString("TeamCreateSuccessActivity#" + "SPORTS_NAME");
                this.teamId = intent.getExtras().getString("TeamCreateSuccessActivity#" + "TEAM_ID");
                this.teamCategory = intent.getExtras().getString("TeamCreateSuccessActivity#" + "TEAM_CATEGORY");
                this.thumbnail = intent.getExtras().getString("TeamCreateSuccessActivity#" + "TEAM_THUMBNAIL");
                // getBoolean yields false when the key is missing, so a team counts as not
                // member-only unless the caller says otherwise.
                this.memberOnlyTeam = intent.getExtras().getBoolean("TeamCreateSuccessActivity#" + "IS_MEMBER_ONLY_TEAM");

            }

        } else {
            this.teamName = savedInstanceState.getString("TeamCreateSuccessActivity#" + "TEAM_NAME");
            this.teamCode = savedInstanceState.getString("TeamCreateSuccessActivity#" + "TEAM_CODE");
            this.sportsName = savedInstanceState.getString("TeamCreateSuccessActivity#" + "SPORTS_NAME");
            this.teamId = savedInstanceState.getString("TeamCreateSuccessActivity#" + "TEAM_ID");
            this.teamCategory = savedInstanceState.getString("TeamCreateSuccessActivity#" + "TEAM_CATEGORY");
            this.thumbnail = savedInstanceState.getString("TeamCreateSuccessActivity#" + "TEAM_THUMBNAIL");
            this.memberOnlyTeam = savedInstanceState.getBoolean("TeamCreateSuccessActivity#" + "IS_MEMBER_ONLY_TEAM");

        }

        // Runs last so the views get the values just restored.
        this.bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Clearing first stops repeated menu creation from adding a second Done item.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.done_menu_item, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_done);
        // When Done uses a custom action view, taps on that view are not turned into menu
        // selections by default. The listener forwards them through performIdentifierAction, so
        // they reach onOptionsItemSelected as menu_done and lead to openHomeActivity.
        View view = MenuItemCompat.getActionView(menuItem);
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.TextView_menu_title);
            textView.setText(R.string.next);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(R.id.menu_done, 0);
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("TeamCreateSuccessActivity", "onDestroy()");
        // Resets the hint flag, so the next instance of this screen shows the add-member hint
        // again on its first roster tap.
        PreferenceStore.setAddMembersHintShown(false);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Swallows the first Search press and any long press of Menu, so neither gets default
        // handling. Other keys go on to the checks below.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true; // Pretend we processed it
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true; // Pretend we processed it
        }

        // Only the first Back press goes home, which finishes this screen; the event is still
        // passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            openHomeActivity(0);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("TeamCreateSuccessActivity", "onOptionsItemSelected()");
        // The Up arrow and Done both go home. Other items pass through to super unchanged.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.menu_done:
                openHomeActivity(0);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("TeamCreateSuccessActivity", "onPause()");
        // Dismissing the tracked dialog when the screen leaves the foreground keeps it from
        // staying attached to a window that may be torn down.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("TeamCreateSuccessActivity", "onResume()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads. A value left out here would come back
        // null, or false, after a rotation or a process restore.
        outState.putString("TeamCreateSuccessActivity#" + "TEAM_NAME", this.teamName);
        outState.putString("TeamCreateSuccessActivity#" + "TEAM_CODE", this.teamCode);
        outState.putString("TeamCreateSuccessActivity#" + "TEAM_ID", this.teamId);
        outState.putString("TeamCreateSuccessActivity#" + "SPORTS_NAME", this.sportsName);
        outState.putString("TeamCreateSuccessActivity#" + "TEAM_CATEGORY", this.teamCategory);
        outState.putString("TeamCreateSuccessActivity#" + "TEAM_THUMBNAIL", this.thumbnail);
        outState.putBoolean("TeamCreateSuccessActivity#" + "IS_MEMBER_ONLY_TEAM", this.memberOnlyTeam);

        super.onSaveInstanceState(outState);


    }

    /**
     * Builds the invite menu from the channels available on the device, then acts on the chosen
     * label.
     */
    private void showInviteOptionsDialog() {

        Logger.logLine("TeamCreateSuccessActivity", "showInviteOptionsDialog()");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setTitle(R.string.share_via);
        Intent intent = new Intent();
        intent.setPackage("com.whatsapp");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setType("text/plain");
        // The probe intent carries empty text because it is only checked for a handler and never
        // started.
        boolean whatsappInstalled = UiUtils.canHandleIntent(this, intent);

        final Resources res = this.getResources();

        final CharSequence[] items;
        // Four fixed lists cover the combinations of Facebook app invites being available and
        // WhatsApp being present; email, SMS, print invite and see-all appear in all four. For
        // example, invites available and WhatsApp absent gives five entries: email, SMS, Facebook,
        // print invite, see all.
        if (AppInviteDialog.canShow()) {
            if (whatsappInstalled) {
                items = new String[]{
                        res.getString(R.string.email),
                        res.getString(R.string.sms),
                        res.getString(R.string.title_facebook),
                        res.getString(R.string.whatsapp),
                        res.getString(R.string.print_invite),
                        res.getString(R.string.see_all),
                };
            } else {
                items = new String[]{
                        res.getString(R.string.email),
                        res.getString(R.string.sms),
                        res.getString(R.string.title_facebook),
                        res.getString(R.string.print_invite),
                        res.getString(R.string.see_all),
                };
            }
        } else {
            if (whatsappInstalled) {
                items = new String[]{
                        res.getString(R.string.email),
                        res.getString(R.string.sms),
                        res.getString(R.string.whatsapp),
                        res.getString(R.string.print_invite),
                        res.getString(R.string.see_all),
                };
            } else {
                items = new String[]{
                        res.getString(R.string.email),
                        res.getString(R.string.sms),
                        res.getString(R.string.print_invite),
                        res.getString(R.string.see_all),
                };
            }
        }

        // The builder keeps the last title set, so this app-name title is the one shown rather
        // than share_via.
        alertDialog.setTitle(this.getResources().getString(R.string.app_name));

        alertDialog.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                // The chosen label, not its index, selects the action, so entries that appear in
                // only some lists do not shift the meaning of the others.
                dialog.dismiss();

                if (items[item].toString().equalsIgnoreCase(res.getString(R.string.email))) {

                    // The email message is built and shared only after contacts read permission is
                    // granted; on denial the callback just logs and nothing is sent.
                    checkPermissionAndRun(R.string.permission_for_contacts,
                            R.string.need_to_allow_access_to_contacts,
                            R.string.permission_toast_for_contacts,
                            Manifest.permission.READ_CONTACTS, new PermissionCallback() {
                                @Override
                                public void onGranted() {

                                    Logger.logLine("TeamCreateSuccessActivity", "onGranted()");
                                    String emailMsg = String
                                            .format(res.getString(R.string.share_team_code_msg_email_by_admin),
                                                    sportsName,
                                                    AppConfig.Urls.appDownloadUrl(),
                                                    teamName, teamCode)
                                            + "\n\n"
                                            + res.getString(R.string.text_sent_from_android);
                                    String subject = res.getString(R.string.share_team_code_email_subject);

                                    // ShareUtil returns the email dialog, which is held in the
                                    // shared field like the others. The previous one is closed
                                    // first, and onPause can later dismiss this one.
                                    if (TeamCreateSuccessActivity.this.dialog != null) {
                                        TeamCreateSuccessActivity.this.dialog.dismiss();
                                    }

                                    TeamCreateSuccessActivity.this.dialog = ShareUtil.shareByEmail(TeamCreateSuccessActivity.this, subject, emailMsg);

                                    AnalyticsEvents.logTeamJoinInvite(TeamCreateSuccessActivity.this, "invited_via_email", teamName, teamCode);

                                }

                                @Override
                                public void onDenied() {
                                    Logger.logLine("TeamCreateSuccessActivity", "onDenied()");

                                }
                            });

                } else if (items[item].toString().equalsIgnoreCase(res.getString(R.string.sms))) {

                    // The SMS text carries only the download link and the team code, unlike the
                    // longer message used by email, WhatsApp and see-all.
                    String s = String.format(res
                            .getString(R.string.share_team_code_msg_sms), AppConfig.Urls.appDownloadUrl(), teamCode);
                    ShareUtil.shareBySms(TeamCreateSuccessActivity.this, s);

                    AnalyticsEvents.logTeamJoinInvite(TeamCreateSuccessActivity.this, "invited_via_sms", teamName, teamCode);

                } else if (items[item].toString().equalsIgnoreCase(res.getString(R.string.title_facebook))) {

                    Intent i = new Intent(TeamCreateSuccessActivity.this, FBInviteToJoinTeamActivity.class);
                    i.putExtra("FBInviteToJoinTeamActivity#TEAM_CODE", teamCode);
                    i.putExtra("FBInviteToJoinTeamActivity#TEAM_ID", teamId);
                    i.putExtra("FBInviteToJoinTeamActivity#TEAM_NAME", teamName);
                    startActivity(i);

                    AnalyticsEvents.logTeamJoinInvite(TeamCreateSuccessActivity.this, "invited_via_facebook", teamName, teamCode);

                } else if (items[item].toString().equalsIgnoreCase(res.getString(R.string.whatsapp))) {
                    // Uses the same message format as email but without the sent-from-Android
                    // footer, and sends it straight to the WhatsApp package. The entry is listed
                    // only when the probe above found a handler.
                    String s = String.format(res.getString(R.string.share_team_code_msg_email_by_admin),
                            sportsName,
                            AppConfig.Urls.appDownloadUrl(),
                            teamName, teamCode);
                    Intent intent = new Intent();
                    intent.setPackage("com.whatsapp");
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, s);
                    intent.setType("text/plain");
                    startActivity(intent);

                    AnalyticsEvents.logTeamJoinInvite(TeamCreateSuccessActivity.this, "invited_via_whatsapp", teamName, teamCode);
                } else if (items[item].toString().equalsIgnoreCase(res.getString(R.string.see_all))) {
                    // Builds the same body as the email path, then lets the system chooser offer
                    // every app that accepts a plain-text send.
                    String emailMsg = String
                            .format(res.getString(R.string.share_team_code_msg_email_by_admin),
                                    sportsName,
                                    AppConfig.Urls.appDownloadUrl(),
                                    teamName, teamCode)
                            + "\n\n"
                            + res.getString(R.string.text_sent_from_android);
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_TEXT, emailMsg);

                    share.setType("text/plain");

                    TeamCreateSuccessActivity.this.startActivity(Intent.createChooser(share,
                            TeamCreateSuccessActivity.this.getResources().getText(R.string.menu_share_app)));
                    AnalyticsEvents.logTeamJoinInvite(TeamCreateSuccessActivity.this, "invited_via_others", teamName, teamCode);
                } else if (items[item].toString().equalsIgnoreCase(res.getString(R.string.print_invite))) {

                    // Follows the same guarded URL building as the print button in bindViews, with
                    // an extra log line.
                    if (!TextUtils.isEmpty(teamName) && !TextUtils.isEmpty(teamCode)) {

                        Logger.logMessage("TeamCreateSuccessActivity",
                                "print Invite icon clicked");
                        try {
                            String url = String.format(AppConfig.Urls.signupInstructionsUrl(),
                                    URLEncoder.encode(teamName, "UTF-8"), URLEncoder.encode(teamCode, "UTF-8"));

                            Intent sitePageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            TeamCreateSuccessActivity.this.startActivity(sitePageIntent);
                            AnalyticsEvents.logTeamJoinInvite(TeamCreateSuccessActivity.this, "invited_via_print", teamName, teamCode);
                        } catch (UnsupportedEncodingException e) {
                            Logger.recordMessage("TeamCreateSuccessActivity",
                                    e.getMessage());
                        }
                    }


                }


            }

        });

        // Dismisses any tracked dialog, such as the add-member hint, before this menu replaces it
        // in the field.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }

        this.dialog = alertDialog.create();
        this.dialog.show();

    }

    /**
     * Builds the add-member menu from teamCategory and memberOnlyTeam; the tapped label decides
     * which screen opens next.
     */
    private void showAddMemberDialog() {

        Logger.logMessage("TeamCreateSuccessActivity", "addMemberButtonClicked()");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {

                // As in the hint dialog, swallows only the first Search press; Back and other keys
                // keep their default behaviour.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true; // Pretend we processed it
                }

                return false;
            }
        });

        final Resources res = this.getResources();

        ArrayList<String> options = new ArrayList<>();

        if (!TextUtils.isEmpty(teamCategory)) {
            // Both sides are lower-cased with the default locale and compared ignoring case, so
            // "SPORT" and "sport" both match. Any other non-empty category, or an empty or null
            // one, gets the generic member and organizer entries.
            if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {

                options.add(res.getString(R.string.add_new_player));
                options.add(res.getString(R.string.add_new_coach));

            } else if (teamCategory.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {

                options.add(res.getString(R.string.add_new_student));
                options.add(res.getString(R.string.add_new_teacher));

            } else {

                options.add(res.getString(R.string.add_new_member));
                options.add(res.getString(R.string.add_new_organizer));
            }
        } else {

            options.add(res.getString(R.string.add_new_member));
            options.add(res.getString(R.string.add_new_organizer));
        }
        // For example, category "School" with memberOnlyTeam false gives six entries: student,
        // teacher, parent, other member, from another team, from address book.
        if (!memberOnlyTeam) {
            options.add(res.getString(R.string.add_new_parent));
        }
        options.add(res.getString(R.string.add_other_member));
        options.add(res.getString(R.string.add_member_from_other_team));
        options.add(res.getString(R.string.add_member_from_address_book));

        // Each category branch adds two entries and three are always added, so the list holds at
        // least five entries and this check always passes.
        if (options.size() > 0) {

            final String[] items = options.toArray(new String[options.size()]);

            alertDialog.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {

                    dialog.dismiss();

                    // Any of the eight role labels opens the roster screen. The chain below folds
                    // the category-specific labels onto the four types, so coach and teacher both
                    // give 2, as organizer does.
                    if (items[item].equalsIgnoreCase(res.getString(R.string.add_new_member))
                            || items[item].equalsIgnoreCase(res.getString(R.string.add_new_player))
                            || items[item].equalsIgnoreCase(res.getString(R.string.add_new_student))
                            || items[item].equalsIgnoreCase(res.getString(R.string.add_new_coach))
                            || items[item].equalsIgnoreCase(res.getString(R.string.add_new_organizer))
                            || items[item].equalsIgnoreCase(res.getString(R.string.add_new_teacher))
                            || items[item].equalsIgnoreCase(res.getString(R.string.add_other_member))
                            || items[item].equalsIgnoreCase(res.getString(R.string.add_new_parent))) {
                        // 1 = member, 2 = organizer, 3 = other member, 4 = parent
                        int memberType = 1;
                        if (items[item].equalsIgnoreCase(res.getString(R.string.add_new_member))
                                || items[item].equalsIgnoreCase(res.getString(R.string.add_new_player))
                                || items[item].equalsIgnoreCase(res.getString(R.string.add_new_student))) {
                            memberType = 1;
                        } else if (items[item].equalsIgnoreCase(res.getString(R.string.add_new_coach))
                                || items[item].equalsIgnoreCase(res.getString(R.string.add_new_organizer))
                                || items[item].equalsIgnoreCase(res.getString(R.string.add_new_teacher))) {
                            memberType = 2;
                        } else if (items[item].equalsIgnoreCase(res.getString(R.string.add_other_member))) {
                            memberType = 3;
                        } else if (items[item].equalsIgnoreCase(res.getString(R.string.add_new_parent))) {
                            memberType = 4;
                        }
                        // Before the roster opens, the app-wide team list must contain this team.
                        // A null or empty list is replaced with a new one; otherwise it is
                        // searched by teamId, stopping at the first match.
                        ArrayList<Team> teams = ((MainApplication) TeamCreateSuccessActivity.this.getApplication()).getTeams();

                        boolean isNewTeam = true;

                        if (teams == null || teams.isEmpty()) {
                            teams = new ArrayList<>();
                        } else {
                            for (Team team : teams) {
                                if (team.teamId.equals(teamId)) {
                                    isNewTeam = false;
                                    break;
                                }
                            }
                        }

                        // A team is appended and the list stored back only when no entry with this
                        // id exists, so repeated roster taps never add a duplicate. The fields are
                        // copied from this screen, and the privilege is the fixed value written
                        // here.
                        if (isNewTeam) {
                            Team team = new Team();
                            team.teamId = teamId;
                            team.code = teamCode;
                            team.name = teamName;
                            team.sport = sportsName;
                            team.teamCategory = teamCategory;
                            team.thumbnail = thumbnail;
                            team.privilege = 32767999;
                            teams.add(team);

                            ((MainApplication) TeamCreateSuccessActivity.this.getApplication()).setTeams(teams);
                        }

                        // The roster screen opens in admin mode with the chosen member type. The
                        // id goes under the TEAM_IDS key and the sport name under TEAM_TYPE.
                        Intent intent = new Intent(TeamCreateSuccessActivity.this, TeamRoasterActivity.class);
                        intent.putExtra("TeamRoasterActivity#TEAM_CODE", teamCode);
                        intent.putExtra("TeamRoasterActivity#TEAM_IDS", teamId);
                        intent.putExtra("TeamRoasterActivity#TEAM_NAME", teamName);
                        intent.putExtra("TeamRoasterActivity#TEAM_TYPE", sportsName);
                        intent.putExtra("TeamRoasterActivity#TEAM_CATEGORY", teamCategory);
                        intent.putExtra("TeamRoasterActivity#MEMBER_TYPE", memberType);
                        intent.putExtra("TeamRoasterActivity#IS_ADMIN", true);
                        TeamCreateSuccessActivity.this.startActivity(intent);

                    } else if (items[item].equalsIgnoreCase(res.getString(R.string.add_member_from_other_team))) {
                        // Passes this team as the target for members taken from another team.
                        Intent intent = new Intent(TeamCreateSuccessActivity.this, AdminTeamActivity.class);
                        intent.putExtra("AdminTeamActivity#STRING_EXTRA_TO_TEAM_ID", teamId);
                        TeamCreateSuccessActivity.this.startActivity(intent);
                    } else if (items[item].equalsIgnoreCase(res.getString(R.string.add_member_from_address_book))) {
                        // Importing from the address book needs contacts read permission; on
                        // denial the callback only logs and no screen opens.
                        checkPermissionAndRun(R.string.permission_for_contacts,
                                R.string.need_to_allow_access_to_contacts,
                                R.string.permission_toast_for_contacts,
                                Manifest.permission.READ_CONTACTS, new PermissionCallback() {
                                    @Override
                                    public void onGranted() {

                                        Logger.logLine("TeamCreateSuccessActivity", "onGranted()");
                                        Intent intent = new Intent(TeamCreateSuccessActivity.this, ContactListActivity.class);
                                        intent.putExtra("ContactListActivity#TEAM_ID", teamId);
                                        TeamCreateSuccessActivity.this.startActivity(intent);

                                    }

                                    @Override
                                    public void onDenied() {
                                        Logger.logLine("TeamCreateSuccessActivity", "onDenied()");
                                    }
                                });
                    }
                }
            });

            if (this.dialog != null) {
                this.dialog.dismiss();
            }

            this.dialog = alertDialog.create();
            // Tapping outside closes the menu without choosing anything.
            this.dialog.setCanceledOnTouchOutside(true);
            this.dialog.show();
        }
    }

}
