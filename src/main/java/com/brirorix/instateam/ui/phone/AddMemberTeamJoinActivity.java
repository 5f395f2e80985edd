/*
 * Lets the user build a list of members (first name, last name, email) to join a team, and shows a
 * running total of amountPerHead times the member count when the team is paid. On first launch the
 * team ids, currency symbol, per-head amount and paid flag come from Intent extras. After
 * recreation they come from the saved Bundle, along with the member list stored as three
 * index-aligned lists. Adding and editing go through showMemberDialog, which validates the input
 * and calls MemberAdapter; delete confirmations and notices go through showCustomDialog. A single
 * dialog is tracked in alertDialog: each new dialog replaces it, and onPause dismisses it.
 */
package com.brirorix.instateam.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;

public class AddMemberTeamJoinActivity extends BaseActivity {

    /**
     * The first four keys are read from the launching Intent and, after recreation, from the saved
     * Bundle; the three member keys are used only in the saved Bundle.
     */
    private static final String STRING_EXTRA_TEAM_ID_WITH_COMMA         = "AddMemberTeamJoinActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA";
    private static final String CURRENCY_SYMBOL                         = "AddMemberTeamJoinActivity#CURRENCY_SYMBOL";
    private static final String AMOUNT_PER_HEAD                         = "AddMemberTeamJoinActivity#AMOUNT_PER_HEAD";
    private static final String IS_PAID_TEAM                            = "AddMemberTeamJoinActivity#IS_PAID_TEAM";
    private static final String MEMBER_FIRST_NAMES                      = "AddMemberTeamJoinActivity#MEMBER_FIRST_NAMES";
    private static final String MEMBER_LAST_NAMES                       = "AddMemberTeamJoinActivity#MEMBER_LAST_NAMES";
    private static final String MEMBER_EMAILS                           = "AddMemberTeamJoinActivity#MEMBER_EMAILS";

    /**
     * Bundle keys that carry title and message text into showCustomDialog, which refuses to show a
     * dialog unless both are present.
     */
    private static final String DIALOG_TITLE                            = "AddMemberTeamJoinActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE                          = "AddMemberTeamJoinActivity#DIALOG_MESSAGE";

    /**
     * Dialog ids that choose the button set in showCustomDialog: a single OK, or Yes/No where Yes
     * removes the member at positionToRemove.
     */
    private static final int    ID_DIALOG_OK                            = 1;
    private static final int    ID_DIALOG_YES_NO                        = 116;

    private MemberAdapter                                   memberAdapter;
    private String                                          teamIdsWithComma;
    private String                                          currencySymbol;
    private double                                          amountPerHead;
    /**
     * Row index chosen by a row's delete icon, read later by the Yes button of the confirmation
     * dialog.
     */
    private int                                             positionToRemove;
    private boolean                                         isPaidTeam;
    /**
     * The one dialog currently tracked; each show call overwrites it, and the button listeners and
     * onPause dismiss through it.
     */
    private AlertDialog                                     alertDialog;

    private CustomRecyclerView                              recyclerView;
    private TextView                                        totalPaymentValueView;
    private TextView                                        currencySymbolView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logLine("AddMemberTeamJoinActivity", "onCreate()");

        setContentView(R.layout.activity_add_member_team_join);

        // On a fresh start the values come from the Intent; after recreation they come from the
        // saved state. The member list is restored from the saved state after bindViews.
        if (savedInstanceState == null) {

            Intent myIntent = getIntent();
            if (myIntent != null && myIntent.getExtras() != null) {

                teamIdsWithComma = myIntent.getStringExtra(STRING_EXTRA_TEAM_ID_WITH_COMMA);
                currencySymbol = myIntent.getStringExtra(CURRENCY_SYMBOL);
                // The default is a float literal widened to 0.0, so a missing extra gives a zero
                // per-head amount and therefore a zero total.
                amountPerHead = myIntent.getDoubleExtra(AMOUNT_PER_HEAD, 0.0f);
                isPaidTeam = myIntent.getBooleanExtra(IS_PAID_TEAM, false);
            }
        }
         else {

            teamIdsWithComma = savedInstanceState.getString(STRING_EXTRA_TEAM_ID_WITH_COMMA);
            currencySymbol = savedInstanceState.getString(CURRENCY_SYMBOL);
            amountPerHead = savedInstanceState.getDouble(AMOUNT_PER_HEAD, 0.0f);
            isPaidTeam = savedInstanceState.getBoolean(IS_PAID_TEAM, false);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // bindViews reads currencySymbol and isPaidTeam and creates memberAdapter, so it must run
        // after the field reads above and before the member restore below.
        bindViews();

        if (savedInstanceState != null) {

            ArrayList<String> firstNames = savedInstanceState.getStringArrayList(MEMBER_FIRST_NAMES);
            ArrayList<String> lastNames = savedInstanceState.getStringArrayList(MEMBER_LAST_NAMES);
            ArrayList<String> emails = savedInstanceState.getStringArrayList(MEMBER_EMAILS);

            // The three lists are index-aligned as written by onSaveInstanceState; members are
            // restored only when all three exist.
            if (firstNames != null && lastNames != null && emails != null) {

                // Iterates backwards because addMember inserts at index 0: saved [A, B, C] adds C,
                // then B in front, then A, rebuilding [A, B, C] in its original order.
                for (int i = firstNames.size() - 1; i >= 0; i--) {

                    memberAdapter.addMember(new MemberInfo(firstNames.get(i), lastNames.get(i), emails.get(i)));
                }
            }
        }

        AdView adView = (AdView) findViewById(R.id.ad_view);
        loadBannerAd(adView);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Logger.logMessage("AddMemberTeamJoinActivity", "onOptionsItemSelected()");

        int id = item.getItemId();

        switch (id) {

            // The toolbar up arrow closes the screen; the break then leads on to the superclass
            // call.
            case android.R.id.home: {

                finish();
            }
            break;

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {

        Logger.logLine("AddMemberTeamJoinActivity", "onPause()");

        // The dialog lives only in a field and is not saved in instance state, so it is dismissed
        // when the activity leaves the foreground.
        if (alertDialog != null) {

            alertDialog.dismiss();
        }

        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        Logger.logLine("AddMemberTeamJoinActivity", "onResume()");
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putString(STRING_EXTRA_TEAM_ID_WITH_COMMA, teamIdsWithComma);
        savedInstanceState.putString(CURRENCY_SYMBOL, currencySymbol);
        savedInstanceState.putDouble(AMOUNT_PER_HEAD, amountPerHead);
        savedInstanceState.putBoolean(IS_PAID_TEAM, isPaidTeam);

        // Members are split into three parallel String lists because a Bundle stores those
        // directly; index i in each list belongs to the same member.
        if (memberAdapter != null && memberAdapter.members != null) {

            ArrayList<String> firstNames = new ArrayList<>();
            ArrayList<String> lastNames = new ArrayList<>();
            ArrayList<String> emails = new ArrayList<>();
            for (MemberInfo member : memberAdapter.members) {

                firstNames.add(member.firstName);
                lastNames.add(member.lastName);
                emails.add(member.email);
            }
            savedInstanceState.putStringArrayList(MEMBER_FIRST_NAMES, firstNames);
            savedInstanceState.putStringArrayList(MEMBER_LAST_NAMES, lastNames);
            savedInstanceState.putStringArrayList(MEMBER_EMAILS, emails);
        }

        super.onSaveInstanceState(savedInstanceState);
    }


    private void bindViews() {

        Logger.logLine("AddMemberTeamJoinActivity", "bindViews()");

        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView);
        totalPaymentValueView = (TextView) findViewById(R.id.TextView_total_payment_value);
        currencySymbolView = (TextView) findViewById(R.id.TextView_total_payment_currency_symbol);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; onCreate fills it from saved state and the member dialog adds
        // to it later.
        memberAdapter = new MemberAdapter(new ArrayList<MemberInfo>());
        recyclerView.setAdapter(memberAdapter);

        currencySymbolView.setText(currencySymbol);

        findViewById(R.id.TextView_add_member).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showMemberDialog(null);
            }
        });

        // The total-amount row is shown only for paid teams, though the total text is still
        // recomputed on every add and remove.
        findViewById(R.id.RelativeLayout_total_amount).setVisibility(isPaidTeam ? View.VISIBLE : View.GONE);

        findViewById(R.id.TextView_payment).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When no member is listed, the payment button shows an OK notice asking the user
                // to add one.
                if (memberAdapter == null || memberAdapter.members == null || memberAdapter.members.isEmpty()) {

                    Resources resources = getResources();

                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.please_add_any_member));

                    showCustomDialog(ID_DIALOG_OK, bundle);
                }
            }
        });
    }


    /**
     * Mutable holder for one member; showMemberDialog edits its fields in place when an existing
     * row is changed.
     */
    private class MemberInfo {

        String  firstName;
        String  lastName;
        String  email;


        MemberInfo(final String firstName, final String lastName, final String email) {

            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
        }
    }


    /**
     * Drives the member list and keeps the total and the empty message in step with the list size.
     */
    private class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {

        private ArrayList<MemberInfo> members = new ArrayList<>();


        public MemberAdapter(final ArrayList<MemberInfo> members) {

            this.members = members;
        }


        private void updateTotalAmount() {

            Logger.logLine("AddMemberTeamJoinActivity", "setTotalDueAmount()");

            double totalDueAmount = 0;
            // Total is the per-head amount times the member count; for example 12.5 per head with
            // 3 members gives 37.5, which UiUtils.formatMoney then formats for display.
            totalDueAmount = amountPerHead * (double) (members != null ? members.size() : 0);

            totalPaymentValueView.setText(UiUtils.formatMoney(totalDueAmount));
        }


        public void addMember(final MemberInfo member) {

            // Hides the empty message, inserts the new member at the top, then redraws all rows
            // and refreshes the total.
            findViewById(R.id.TextView_empty_msg).setVisibility(View.GONE);
            members.add(0, member);
            notifyDataSetChanged();

            updateTotalAmount();
        }


        /**
         * Binds one row and attaches listeners that capture this position; every add and remove
         * calls notifyDataSetChanged, so rows are rebound and the captured positions follow the
         * list.
         */
        @Override
        public void onBindViewHolder(MemberViewHolder holder, final int position) {

            final MemberInfo member = members.get(position);
            if (member == null) return;

            holder.nameView.setText(Person.getFullName(member.firstName, member.lastName, null, false, true));
            holder.emailView.setText(member.email);

            holder.deleteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Remember the row so the confirmation dialog's Yes button knows which member
                    // to drop.
                    positionToRemove = position;

                    Resources resources = getResources();

                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.want_to_remove_members));
                    showCustomDialog(ID_DIALOG_YES_NO, bundle);
                }
            });

            // Tapping the row opens the member dialog prefilled with this member for editing.
            holder.rootView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showMemberDialog(member);
                }
            });
        }


        @Override
        public int getItemCount() {

            // A null list reports zero rows instead of failing.
            if (members == null) return 0;

            return members.size();
        }


        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.row_for_add_member_team_join, parent, false);

            return new MemberViewHolder(view);
        }


        /**
         * Removes the member at the index, redraws, recomputes the total, and shows the empty
         * message again once the list becomes empty; an index outside the list makes ArrayList
         * throw IndexOutOfBoundsException.
         */
        public void removeMember(final int indexToRemove) {

            members.remove(indexToRemove);
            notifyDataSetChanged();

            updateTotalAmount();

            if (members.isEmpty()) {

                findViewById(R.id.TextView_empty_msg).setVisibility(View.VISIBLE);
            }
        }


        /**
         * Caches the row's child views so binding does not search the layout each time.
         */
        public class MemberViewHolder extends RecyclerView.ViewHolder {

            public View		rootView;
            public TextView nameView;
            public TextView emailView;
            public ImageView deleteView;


            public MemberViewHolder(View view) {
                super(view);

                rootView = view;
                nameView = (TextView) view.findViewById(R.id.TextView_person_name);
                emailView = (TextView) view.findViewById(R.id.TextView_email_id);
                deleteView = (ImageView) view.findViewById(R.id.Imageview_delete);
            }

        }
    }


    private void showCustomDialog(final int id, final Bundle bundle) {

        // Both text keys are required; otherwise the call logs and returns without showing
        // anything.
        if (bundle == null || !bundle.containsKey(DIALOG_TITLE) || !bundle.containsKey(DIALOG_MESSAGE)) {

            Logger.logMessage("AddMemberTeamJoinActivity", "showCustomDialog(): bundle is null");
            return ;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(
                    final DialogInterface dialog,
                    final int keyCode,
                    final KeyEvent event) {

                // Consumes the first press of the search key so it does not reach the dialog;
                // other keys return false and get default handling.
                if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                        event.getRepeatCount() == 0) {

                    // Swallow the search key
                    return true;
                }

                return false;
            }
        });

        builder.setTitle(bundle.getString(DIALOG_TITLE));
        builder.setMessage(bundle.getString(DIALOG_MESSAGE));

        // An id other than the two constants leaves the dialog with a title and message but no
        // buttons.
        switch (id) {

            case ID_DIALOG_OK: {

                DialogInterface.OnClickListener
                        okDialogOnClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton) {

                        alertDialog.dismiss();
                    }
                };

                builder.setPositiveButton(android.R.string.ok, okDialogOnClickListener);
            }
            break;

            case ID_DIALOG_YES_NO: {

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton) {

                        // Dismiss first, then remove the member chosen by the delete icon.
                        alertDialog.dismiss();

                        memberAdapter.removeMember(positionToRemove);
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton) {

                        alertDialog.dismiss();
                    }
                });
            }
            break;

        }

        // Close any dialog still tracked before the field is overwritten, so the earlier one does
        // not stay on screen untracked.
        if (alertDialog != null) {

            alertDialog.dismiss();
        }

        alertDialog = builder.create();
        // Touching outside cancels the dialog without running any button listener.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }


    /**
     * Passing null opens an empty form that adds a new member; passing a MemberInfo opens it
     * prefilled and edits that same object in place.
     */
    private void showMemberDialog(final MemberInfo member) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the dialog supplies its own container through setView.
        final View dialogView = inflater.inflate(R.layout.dialog_add_member_for_payment, null);

        UiUtils.setDialogTitle(R.string.add_member_detail, dialogView.findViewById(R.id.RelativeLayout_title_container_ref));

        builder.setView(dialogView);

        final EditText firstNameField = (EditText) dialogView.findViewById(R.id.EditText_first_name);
        final EditText lastNameField = (EditText) dialogView.findViewById(R.id.EditText_last_name);
        final EditText emailField = (EditText) dialogView.findViewById(R.id.EditText_email);

        if (member != null) {

            firstNameField.setText(member.firstName);
            lastNameField.setText(member.lastName);
            emailField.setText(member.email);
        }

        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(
                    DialogInterface dialog,
                    int whichButton) {

                alertDialog.dismiss();

                UiUtils.hideKeyboard(AddMemberTeamJoinActivity.this, dialogView);

                // Input is trimmed, so a field holding only spaces counts as empty.
                final String firstName = firstNameField.getText().toString().trim();
                final String lastName = lastNameField.getText().toString().trim();
                final String email = emailField.getText().toString().trim();

                // All three fields are required; a blank one replaces this form with an OK notice
                // and nothing is added or changed.
                if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName) || TextUtils.isEmpty(email)) {

                    Resources resources = getResources();

                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.all_info_mandatory_for_add_member));

                    showCustomDialog(ID_DIALOG_OK, bundle);

                    return ;
                }

                // A non-blank email must also pass EmailUtils.isValidEmail before the list is
                // touched.
                if (!EmailUtils.isValidEmail(email, true)) {

                    Resources resources = getResources();

                    Bundle bundle = new Bundle(2);
                    bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.invalid_email_id));

                    showCustomDialog(ID_DIALOG_OK, bundle);

                    return ;
                }

                // An edit updates the existing object without changing the count, so the total
                // stays the same; a new entry goes through addMember, which updates the total.
                if (member != null) {

                    member.firstName = firstName;
                    member.lastName = lastName;
                    member.email = email;
                }
                 else {

                    memberAdapter.addMember(new MemberInfo(firstName, lastName, email));
                }

                // Redraws the rows so an in-place edit becomes visible.
                memberAdapter.notifyDataSetChanged();

                alertDialog.dismiss();
            }
        });

        // Discard closes the form and leaves the list unchanged.
        builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(
                    DialogInterface dialog,
                    int whichButton) {

                alertDialog.dismiss();
            }
        });

        alertDialog = builder.create();
        // Same search-key handling as in showCustomDialog, set here on the created dialog instead
        // of on the builder.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(
                    final DialogInterface dialog,
                    final int keyCode,
                    final KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                        event.getRepeatCount() == 0) {

                    // Swallow the search key
                    return true;
                }

                return false;
            }
        });
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

}
