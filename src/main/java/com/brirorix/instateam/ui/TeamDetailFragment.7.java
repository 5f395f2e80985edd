package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.ui.phone.SMSMemberSelectionActivity;
import com.brirorix.instateam.ui.phone.SendMessageActivity;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.RecipientItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Team screen that lists the team's members and starts messaging, SMS and team actions through
 * confirmation dialogs.
 */
public class TeamDetailFragment extends BaseFragment {

    TeamDetailFragment fragment;

    private com.nostra13.universalimageloader.core.c_2 avatarOptions;

    String teamName;
    String teamId;

    int privileges;
    String currencySymbol;
    private PersonWrapper personWrapper;
    private boolean headerUpdatesPaused;

    private Person selectedPerson;

    private TextView filterLabel;
    AlertDialog dialog;

    private ArrayList<Integer> selectedFilters;

    private String searchQuery;

    private int deleteRequestCode;

    private NpaLinearLayoutManager layoutManager;

    private UiHandler handler;

    /**
     * Caches the row views of one member entry so they are looked up once per holder instead of on
     * every bind.
     */
    private class MemberViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, initialsView;
        ImageView avatarView;
        View rootView;

        MemberViewHolder(final View v) {
            super(v);
            rootView = v;
            nameView = v.findViewById(R.id.TextView_name);
            avatarView = v.findViewById(R.id.ImageView_small);
            initialsView = v.findViewById(R.id.TextView_member_name_initials);
        }
    }

    /**
     * Builds the recipient list for a member message and opens SendMessageActivity. The list
     * holds, in order, coaches, players, parents and others. Each group is a header item with the
     * group's ids, followed by one item per person. The current user is removed from every group,
     * and the fragment field must be set before this is called.
     */
    final void sendMemberMessage2(Person m) {
        com.brirorix.instateam.log.Logger.trace("TeamDetailFragment", "sendMemberMessage()");

        Resources res = fragment.getResources();
        ArrayList<RecipientItem> recipients = new ArrayList<>();

        //Coaches
        List<Person> coaches = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getCoaches()));
        // Coaches and players are skipped entirely when mTeam is null, because their labels depend
        // on the team category. Parents and others have no such check.
        if (coaches != null && !coaches.isEmpty() && personWrapper.mTeam != null) {
            ArrayList<String> coachIds = new ArrayList<>(3);
            for (Person person: coaches) {
                // The label's singular or plural form comes from the size of the whole coach list,
                // not this filtered id list. For example, two coaches with one unregistered and no
                // 4096 privilege get the plural label and one id. If no coach passes, the header
                // item is still added with an empty id list.
                if (person.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    coachIds.add(person.id);
                }
            }
            String tc = personWrapper.mTeam.teamCategory;
            if (!TextUtils.isEmpty(tc)) {
                // Both sides are lowercased and then compared ignoring case, so "sport", "Sport"
                // and "SPORT" all match. A null or empty category, or any category other than
                // Sport or School, falls back to the organizer labels.
                if (tc.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    if (coaches.size() == 1) {
                        recipients.add(new RecipientItem(res.getString(R.string.coach), coachIds));
                    } else {
                        recipients.add(new RecipientItem(res.getString(R.string.coaches), coachIds));
                    }
                } else if (tc.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    if (coaches.size() == 1) {
                        recipients.add(new RecipientItem(res.getString(R.string.teacher), coachIds));
                    } else {
                        recipients.add(new RecipientItem(res.getString(R.string.teachers), coachIds));
                    }
                } else {
                    if (coaches.size() == 1) {
                        recipients.add(new RecipientItem(res.getString(R.string.organizer), coachIds));
                    } else {
                        recipients.add(new RecipientItem(res.getString(R.string.organizers), coachIds));
                    }
                }
            } else {
                if (coaches.size() == 1) {
                    recipients.add(new RecipientItem(res.getString(R.string.organizer), coachIds));
                } else {
                    recipients.add(new RecipientItem(res.getString(R.string.organizers), coachIds));
                }
            }
            for (Person coach: coaches) {
                if (coach.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    recipients.add(new RecipientItem(coach));
                }
            }
        }

        //Players
        List<Person> players = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getPlayers()));
        if (players != null && !players.isEmpty() && personWrapper.mTeam != null) {
            ArrayList<String> playerIds = new ArrayList<>(3);
            for (Person person: players) {
                if (person.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    playerIds.add(person.id);
                }
            }
            String tc = personWrapper.mTeam.teamCategory;
            if (!TextUtils.isEmpty(tc)) {
                if (tc.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    if (players.size() == 1) {
                        recipients.add(new RecipientItem(res.getString(R.string.player), playerIds));
                    } else {
                        recipients.add(new RecipientItem(res.getString(R.string.players), playerIds));
                    }
                } else if (tc.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    if (players.size() == 1) {
                        recipients.add(new RecipientItem(res.getString(R.string.student), playerIds));
                    } else {
                        recipients.add(new RecipientItem(res.getString(R.string.students), playerIds));
                    }
                } else if (players.size() == 1) {
                    recipients.add(new RecipientItem(res.getString(R.string.member), playerIds));
                } else {
                    recipients.add(new RecipientItem(res.getString(R.string.members), playerIds));
                }
            } else {
                if (players.size() == 1) {
                    recipients.add(new RecipientItem(res.getString(R.string.member), playerIds));
                } else {
                    recipients.add(new RecipientItem(res.getString(R.string.members), playerIds));
                }
            }
            for (Person coach: players) {
                if (coach.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    recipients.add(new RecipientItem(coach));
                }
            }
        }

        //Parents
        List<Person> parents = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getParents()));
        if (parents != null && !parents.isEmpty()) {
            // The capacity of 3 is only the starting size; the list grows for larger groups.
            ArrayList<String> parentIds = new ArrayList<>(3);
            for (Person person: parents) {
                if (person.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    parentIds.add(person.id);
                }
            }
            if (parents.size() == 1) {
                recipients.add(new RecipientItem(res.getString(R.string.parent), parentIds));
            } else {
                recipients.add(new RecipientItem(res.getString(R.string.parents), parentIds));
            }
            for (Person parent: parents) {
                if (parent.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    recipients.add(new RecipientItem(parent));
                }
            }
        }

        //Others
        List<Person> others = PersonWrapper.removeYou(PersonWrapper.getAllAccountMembers(personWrapper.getOtherMembers()));
        if (others != null && !others.isEmpty()) {
            ArrayList<String> memberIds = new ArrayList<>(3);
            for (Person person: others) {
                if (person.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    memberIds.add(person.id);
                }
            }
            if (others.size() == 1) {
                recipients.add(new RecipientItem(res.getString(R.string.other), memberIds));
            } else {
                recipients.add(new RecipientItem(res.getString(R.string.others), memberIds));
            }
            for (Person parent: others) {
                if (parent.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    recipients.add(new RecipientItem(parent));
                }
            }
        }

        //Hand the recipient list over to the application
        ((MainApplication) getActivity().getApplication()).notificationItems = recipients;

        //Then start with a Person selected
        Intent intent = new Intent(getActivity(), SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#RECEIVER_ID ", m.id);
        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
        getActivity().startActivity(intent);
    }

    /**
     * Builds the same grouped recipient list as sendMemberMessage2, but from members that have a
     * phone, keyed by memberId instead of id, and opens the SMS selection screen with mId
     * preselected.
     */
    final void sendMemberSMS2(String mId) {
        com.brirorix.instateam.log.Logger.trace("TeamDetailFragment", "sendMemberSMS()");

        Resources res = fragment.getResources();
        ArrayList<RecipientItem> recipients = new ArrayList<>();

        //Coaches
        List<Person> coaches = PersonWrapper.removeYou(PersonWrapper.getAllWithPhoneOnly(personWrapper.getCoaches()));
        if (coaches != null && !coaches.isEmpty() && personWrapper.mTeam != null) {
            ArrayList<String> coachIds = new ArrayList<>(3);
            for (Person person: coaches) {
                // Every coach with a phone is added here without the registration check. The
                // individual coach items below still apply that check, so the header can hold ids
                // that have no item of their own.
                coachIds.add(person.memberId);
            }
            String tc = personWrapper.mTeam.teamCategory;
            if (!TextUtils.isEmpty(tc)) {
                if (tc.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    if (coaches.size() == 1) {
                        recipients.add(new RecipientItem(res.getString(R.string.coach), coachIds));
                    } else {
                        recipients.add(new RecipientItem(res.getString(R.string.coaches), coachIds));
                    }
                } else if (tc.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    if (coaches.size() == 1) {
                        recipients.add(new RecipientItem(res.getString(R.string.teacher), coachIds));
                    } else {
                        recipients.add(new RecipientItem(res.getString(R.string.teachers), coachIds));
                    }
                } else {
                    if (coaches.size() == 1) {
                        recipients.add(new RecipientItem(res.getString(R.string.organizer), coachIds));
                    } else {
                        recipients.add(new RecipientItem(res.getString(R.string.organizers), coachIds));
                    }
                }
            } else {
                if (coaches.size() == 1) {
                    recipients.add(new RecipientItem(res.getString(R.string.organizer), coachIds));
                } else {
                    recipients.add(new RecipientItem(res.getString(R.string.organizers), coachIds));
                }
            }
            for (Person coach: coaches) {
                if (coach.isRegistered() || Person.hasPrivilege(privileges, 4096)) {
                    recipients.add(new RecipientItem(coach));
                }
            }
        }

        //Players
        List<Person> players = PersonWrapper.removeYou(PersonWrapper.getAllWithPhoneOnly(personWrapper.getPlayers()));
        if (players != null && !players.isEmpty() && personWrapper.mTeam != null) {
            ArrayList<String> playerIds = new ArrayList<>(3);
            for (Person person: players) {
                // Players, parents and others in this method add every member with a phone, both
                // to the header ids and as individual items. The registration and privilege check
                // is used only for coaches.
                playerIds.add(person.memberId);
            }
            String tc = personWrapper.mTeam.teamCategory;
            if (!TextUtils.isEmpty(tc)) {
                if (tc.toLowerCase(Locale.getDefault()).equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                    if (players.size() == 1) {
                        recipients.add(new RecipientItem(res.getString(R.string.player), playerIds));
                    } else {
                        recipients.add(new RecipientItem(res.getString(R.string.players), playerIds));
                    }
                } else if (tc.toLowerCase(Locale.getDefault()).equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                    if (players.size() == 1) {
                        recipients.add(new RecipientItem(res.getString(R.string.student), playerIds));
                    } else {
                        recipients.add(new RecipientItem(res.getString(R.string.students), playerIds));
                    }
                } else if (players.size() == 1) {
                    recipients.add(new RecipientItem(res.getString(R.string.member), playerIds));
                } else {
                    recipients.add(new RecipientItem(res.getString(R.string.members), playerIds));
                }
            } else {
                if (players.size() == 1) {
                    recipients.add(new RecipientItem(res.getString(R.string.member), playerIds));
                } else {
                    recipients.add(new RecipientItem(res.getString(R.string.members), playerIds));
                }
            }
            for (Person coach: players) {
                recipients.add(new RecipientItem(coach));
            }
        }

        //Parents
        List<Person> parents = PersonWrapper.removeYou(PersonWrapper.getAllWithPhoneOnly(personWrapper.getParents()));
        if (parents != null && !parents.isEmpty()) {
            ArrayList<String> parentIds = new ArrayList<>(3);
            for (Person person: parents) {
                parentIds.add(person.memberId);
            }
            if (parents.size() == 1) {
                recipients.add(new RecipientItem(res.getString(R.string.parent), parentIds));
            } else {
                recipients.add(new RecipientItem(res.getString(R.string.parents), parentIds));
            }
            for (Person parent: parents) {
                recipients.add(new RecipientItem(parent));
            }
        }

        //Others
        List<Person> others = PersonWrapper.removeYou(PersonWrapper.getAllWithPhoneOnly(personWrapper.getOtherMembers()));
        if (others != null && !others.isEmpty()) {
            ArrayList<String> memberIds = new ArrayList<>(3);
            for (Person person: others) {
                memberIds.add(person.memberId);
            }
            if (others.size() == 1) {
                recipients.add(new RecipientItem(res.getString(R.string.other), memberIds));
            } else {
                recipients.add(new RecipientItem(res.getString(R.string.others), memberIds));
            }
            for (Person parent: others) {
                recipients.add(new RecipientItem(parent));
            }
        }

        //Hand the recipient list over to the application
        ((MainApplication) getActivity().getApplication()).notificationItems = recipients;

        //Then start with a Person selected
        Intent intent = new Intent(getActivity(), SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", mId);
        getActivity().startActivity(intent);
    }

    /**
     * Shows a dialog whose buttons depend on flag2. args must hold both a title and a message;
     * otherwise nothing is shown and only a log line is written. A flag2 value without a case gets
     * a dialog with no buttons, which can still be closed by touching outside it.
     */
    private void showCustomDialog3(int flag2, final Bundle args) {
        if (args != null && args.containsKey("TeamDetailFragment#DIALOG_TITLE")
                && args.containsKey("TeamDetailFragment#DIALOG_MESSAGE")) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the first press of the search key is consumed. Repeats, and every other
                    // key, return false and keep their normal handling.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true; // Swallow the search key
                    } else {
                        return false;
                    }
                }
            });
            builder.setTitle(args.getString("TeamDetailFragment#DIALOG_TITLE"));
            builder.setMessage(args.getString("TeamDetailFragment#DIALOG_MESSAGE"));
            switch (flag2) {
                case 1:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            // The screen closes only when the bundle explicitly asks for it. A
                            // missing key means the dialog just goes away.
                            if (args.getBoolean("TeamDetailFragment#CLOSE_SCREEN", false)) {
                                getActivity().finish();
                            }
                        }
                    });
                    break;
                // Flags 49 and 50 behave identically: they return to the first tab of HomeActivity
                // and finish this screen.
                case 49:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            intent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 0);
                            // NEW_TASK together with SINGLE_TOP lets an existing HomeActivity at
                            // the top receive the tab extra instead of a second copy being
                            // created.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    break;
                case 50:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            Intent intent = new Intent(getActivity(), HomeActivity.class);
                            intent.putExtra(HomeActivity.EXTRA_SET_CURRENT_TAB, 0);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                    break;
                case 40:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            // Flags 40 and 43 differ only in the two booleans passed to
                            // deleteTeam2.
                            getMenuHelper().deleteTeam2(true, false);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                    });
                    break;
                case 43:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            getMenuHelper().deleteTeam2(false, true);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                    });
                    break;
                case 94:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            com.brirorix.instateam.log.Logger.d("TeamDetailFragment", "delete parent clicked.");
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("teamId", teamId);
                            // selectedPerson must be set before this dialog is shown, because its
                            // memberId is read when the button is pressed.
                            params.put("parentId", selectedPerson.memberId);
                            getMenuHelper().removeParent2(params, deleteRequestCode);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                    });
                    break;
                case 57:
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            // Reloads the team with no extra options once the user acknowledges
                            // the message.
                            getMenuHelper().loadTeam(teamId, null);
                        }
                    });
                    break;
                case 124:
                    builder.setPositiveButton(R.string.reset_filter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();

                            if (filterLabel != null) {
                                filterLabel.setText(R.string.filter_off);
                                filterLabel.setTextColor(fragment.getResources().getColor(R.color.secondary_text));
                                filterLabel.setTypeface(Typeface.DEFAULT);
                                filterLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_filter_dark, 0, 0);
                            }
                            // The filter list is cleared in place, so anything holding the same
                            // list sees it empty.
                            if (selectedFilters != null) {
                                selectedFilters.clear();
                            }

                            // The member list is redrawn only when both the handler and the person
                            // wrapper exist. Otherwise only the label and the filter selection are
                            // reset. The boolean argument tells the renderer whether a search
                            // query is active.
                            if (handler != null) {
                                if (personWrapper != null) {
                                    // The paused flag is read through the fragment field and picks
                                    // the grid renderer over the list renderer.
                                    if (fragment.headerUpdatesPaused) {
                                        renderTeamMembersGrid2(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
                                    } else {
                                        renderTeamMembers(personWrapper.mTeam, !TextUtils.isEmpty(searchQuery));
                                    }
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                    });
                    break;
                case 125:
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                            openEventListScreen2();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            TeamDetailFragment.this.dialog.dismiss();
                        }
                    });
                    break;
            }
            // Only one dialog is tracked at a time. The previous one is dismissed before the field
            // is reassigned, so the button handlers, which dismiss through the field, always close
            // the dialog that is currently showing.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = builder.create();
            // Touching outside closes the dialog without running any button handler, so no action
            // is taken.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            com.brirorix.instateam.log.Logger.d("TeamDetailFragment", "showCustomDialog(): bundle is null");
        }
    }

}
