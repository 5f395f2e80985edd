package com.brirorix.instateam.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.ui.phone.EditTeamDetailsActivity;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.ToastUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class TeamDetailFragment extends BaseFragment {

    TeamDetailFragment fragment;

    private int deleteRequestCode;


    String teamId;
    String teamCode;
    String teamName;

    private Person selectedPerson;

    boolean isAdmin;
    private boolean isFollower;
    private boolean isMemberOnlyTeam;
    private int adminCount2;

    private PersonWrapper personWrapper;

    private PersonListAdapter adapter;


    int privileges;

    private ImageLoader imageLoader;

    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions teamImageOptions;
    private DisplayImageOptions avatarImageOptions;



    private MemberRemover loader;


    AlertDialog dialog;


    /**
     * Null yields false. The self-check runs before the admin check, so even an admin cannot
     * delete themselves. An admin then passes every remaining check, and a non-admin can never
     * delete an admin. The role checks form an else-if chain, so a person with several roles is
     * judged only by the first role that matches. A person matching no role is allowed.
     */
    private boolean canDeleteMember(Person selectedPerson) {
        if(selectedPerson != null) {
            if(selectedPerson.isMemberIsYou()) {
                ToastUtils.showToast(R.string.you_cannot_delete_yourself, getActivity(), false);
                return false;
            }

            if(isAdmin)
                return true;
            if(selectedPerson.admin) {
                ToastUtils.showToast(R.string.not_authorizes_to_delete_admin, getActivity(), false);
                return false;
            } else if(selectedPerson.isCoach() && !Person.hasPrivilege(privileges, 2)) {
                ToastUtils.showToast(R.string.not_privilege_to_delete_this_member, getActivity(), false);
                return false;
            }
            else if(selectedPerson.isPlayer() && !Person.hasPrivilege(privileges, 8)) {
                ToastUtils.showToast(R.string.not_privilege_to_delete_this_member, getActivity(), false);
                return false;
            } else if(selectedPerson.isParent() && !Person.hasPrivilege(privileges, 32)) {
                ToastUtils.showToast(R.string.not_privilege_to_delete_this_member, getActivity(), false);
                return false;
            } else if(selectedPerson.isOtherMember() && !Person.hasPrivilege(privileges, 128)) {
                ToastUtils.showToast(R.string.not_privilege_to_delete_this_member, getActivity(), false);
                return false;
            }
            else return true;
        }
        return false;
    }

    /**
     * Builds and shows the single-member delete confirmation. The message depends on whether the
     * member has dues and on the family members who would be left without anyone else. Any dialog
     * held in this.dialog is dismissed and replaced.
     */
    final void showDeleteDialog(final Person selectedPerson) {
        Logger.logMessage("TeamDetailFragment", "Delete icon clicked");
        StringBuilder parentsName = new StringBuilder();
        StringBuilder childName = new StringBuilder();
        String msg;

        // The no-dues branch is taken only when nodues is set and subscriptionDue is clear.
        // Anything else falls to the shorter due messages below, which list no family names.
        if (selectedPerson.nodues && !selectedPerson.subscriptionDue) {
            msg = getResources().getString(R.string.want_to_remove);
            if (selectedPerson.isPlayer()) {

                if (selectedPerson.hasAnyParent()) {
                    PersonWrapper personWrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();
                    if (personWrapper != null) {
                        ArrayList<Person> familyMembers = personWrapper.getParents(selectedPerson.memberId);
                        if (familyMembers.size() > 0) {
                            int count = 1;
                            for (Person p : familyMembers) {
                                // Only parents whose playerIds holds exactly one entry are named.
                                // msg is rebuilt on every qualifying parent, so only the last
                                // qualifying parent decides whether the due prefix is added.
                                if(p != null && p.playerIds != null && p.playerIds.size() == 1) {

                                    parentsName.append(p.getFullName());
                                    if (count != familyMembers.size()) {
                                        parentsName.append(", ");
                                    }

                                    msg = getResources().getString(R.string.delete_player_with_parents);

                                    if(!p.nodues || p.subscriptionDue){
                                        msg = getResources().getString(R.string.delete_single_member_with_parent_due_msg)
                                                +"\n\n"+msg;
                                    }
                                }
                                count++;
                            }
                        }
                    }
                }
            } else if ((selectedPerson.isParent() || selectedPerson.isCoach())) {

                if (selectedPerson.hasAnyChild()) {

                    PersonWrapper wrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();
                    if (wrapper != null) {
                        ArrayList<Person> childList = wrapper.getChilds(selectedPerson.memberId);
                        if (childList.size() > 0) {
                            int count = 1;
                            for (Person child : childList) {
                                // Same rule as for parents: only children with exactly one parent
                                // are named, and the last qualifying child decides the due prefix.
                                if(child != null && child.parentIds != null && child.parentIds.size() == 1) {
                                    childName.append(child.getFullName());
                                    if (count != childList.size()) {
                                        childName.append(", ");
                                    }

                                    msg = getResources().getString(R.string.delete_parent_with_children);

                                    if(!child.nodues || child.subscriptionDue) {
                                        msg = getResources().getString(R.string.delete_single_parent_with_child_due_msg) + "\n\n" + msg;
                                    }
                                }

                                count++;
                            }
                        }
                    }

                }

            }
        } else if (selectedPerson.isPlayer() && selectedPerson.hasAnyParent()) {
            msg = getResources()
                    .getString(R.string.delete_single_member_with_due_msg_with_parent);
        } else if (selectedPerson.isParent() && selectedPerson.hasAnyChild() || selectedPerson.isCoach() && selectedPerson.hasAnyChild()) {
            msg = getResources()
                    .getString(R.string.delete_single_parent_with_due_msg_with_child);
        } else {
            msg = getResources()
                    .getString(R.string.delete_single_member_with_due_msg);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Consumes the first SEARCH key press so it does not act on the dialog.
                        // Repeats are not consumed.
                        if (keyCode == KeyEvent.KEYCODE_SEARCH
                                && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });

        builder.setTitle(getResources().getString(R.string.app_name));
        // parentsName is filled only in the player branch and childName only in the parent/coach
        // branch, so at most one of these labels is added.
        if (parentsName.length() > 0) {
            builder.setMessage(msg + "\n\n" + getResources().getString(R.string.parents) + ": " + parentsName.toString());
        } else if (childName.length() > 0) {
            builder.setMessage(
                    msg + "\n\n" + String.format(getResources().getString(R.string.childs_name_label),
                            childName.toString()));
        } else {
            builder.setMessage(msg);
        }


        builder.setPositiveButton(R.string.yes,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        TeamDetailFragment.this.dialog.dismiss();
                        // A coach who also has children is removed directly, without the
                        // account/email check the other branches make. Keep this branch ahead of
                        // the plain coach branch.
                        if(selectedPerson.isCoach()
                                && selectedPerson.hasAnyChild()) {
                            Logger.logMessage("TeamDetailFragment", "delete coach clicked. Person is coach as well as parent");

                            getMenuHelper().removeCoach2(teamId, selectedPerson.memberId);
                        } else if(selectedPerson.isCoach()) {
                            Logger.logMessage("TeamDetailFragment", "delete coach clicked. Person is a coach but not parent.");

                            // A member with no accountId and an empty secondaryEmail is removed at
                            // once. Otherwise loadTeamListOfMember2 is called with the whole
                            // person instead of removing here.
                            if(TextUtils.isEmpty(selectedPerson.accountId) && EmailUtils.isEmpty(selectedPerson.secondaryEmail)) {
                                Logger.logMessage("TeamDetailFragment", "Person email is *, so directly remove");
                                getMenuHelper().removeCoach2(teamId, selectedPerson.memberId);
                            } else {
                                getMenuHelper().loadTeamListOfMember2(teamId, selectedPerson);
                            }
                        } else if(selectedPerson.isOtherMember()) {
                            Logger.logMessage("TeamDetailFragment", "delete other member clicked.");

                            if(TextUtils.isEmpty(selectedPerson.accountId) && EmailUtils.isEmpty(selectedPerson.secondaryEmail)) {
                                Logger.logMessage("TeamDetailFragment", "Person email is *, so directly remove");
                                getMenuHelper().removeOtherMember2(teamId, selectedPerson.memberId);
                            } else {
                                getMenuHelper().loadTeamListOfMember2(teamId, selectedPerson);
                            }
                        } else if (selectedPerson.isInactive()){
                            Logger.logMessage("TeamDetailFragment", "delete inactive member clicked.");
                            if(TextUtils.isEmpty(selectedPerson.accountId) && EmailUtils.isEmpty(selectedPerson.secondaryEmail)) {
                                Logger.logMessage("TeamDetailFragment", "Person email is *, so directly remove");
                                // Inactive members are sent the same teamId/playerId payload as
                                // the default branch below.
                                HashMap<String, String> postData = new HashMap<String, String>();
                                postData.put("teamId", teamId);
                                postData.put("playerId", selectedPerson.memberId);
                                getMenuHelper().removePlayer2(postData);
                            } else {
                                getMenuHelper().loadTeamListOfMember2(teamId, selectedPerson);
                            }
                        } else {
                            Logger.logMessage("TeamDetailFragment", "delete member clicked.");

                            if(TextUtils.isEmpty(selectedPerson.accountId) && EmailUtils.isEmpty(selectedPerson.secondaryEmail)) {
                                Logger.logMessage("TeamDetailFragment", "Person email is *, so directly remove");
                                HashMap<String, String> postData = new HashMap<String, String>();
                                postData.put("teamId", teamId);
                                postData.put("playerId", selectedPerson.memberId);
                                getMenuHelper().removePlayer2(postData);
                            } else {
                                getMenuHelper().loadTeamListOfMember2(teamId, selectedPerson);
                            }
                        }
                    }
                });
        builder.setNegativeButton(R.string.no,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        TeamDetailFragment.this.dialog.dismiss();
                    }
                });

        // Dismissing the previous dialog first means only one delete dialog is showing and held in
        // this.dialog at a time.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = builder.create();
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.show();
    }

    /**
     * memberIds is passed to removeMembers2 as one string, unchanged. isMultiple only chooses the
     * message text.
     */
    private void showConfirmDeleteDialog(final String teamId, final String memberIds, boolean isMultiple) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH
                                && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });

        builder.setTitle(getResources().getString(R.string.app_name));

        builder.setMessage(isMultiple ? R.string.delete_multiple_member_with_due_msg : R.string.delete_players_msg);
        builder.setPositiveButton(R.string.yes,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // These buttons dismiss through the callback's own dialog argument, not
                        // through this.dialog.
                        dialog.dismiss();
                        getMenuHelper().removeMembers2(teamId, memberIds);
                    }
                });
        builder.setNegativeButton(R.string.no,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });

        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = builder.create();
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.show();
    }


    /**
     * Asks for confirmation before removing parent p. The default message is
     * remove_last_parent_msg, replaced by the with-children text as soon as any child has exactly
     * one parent.
     */
    private void requestParentDeleteDialog(Person p, int requestCode) {
        Logger.logMessage("TeamDetailFragment", "deleteParent()");
        StringBuilder childName = new StringBuilder();

        String msg = getResources().getString(R.string.remove_last_parent_msg);

        if (p.hasAnyChild()) {
            PersonWrapper wrapper = ((MainApplication) fragment.getActivity().getApplication()).getPersonWrapper();
            if (wrapper != null) {
                ArrayList<Person> childList = wrapper.getChilds(p.memberId);
                if (childList.size() > 0) {
                    int count = 1;
                    for (Person p1 : childList) {
                        if(p1 != null && p1.parentIds != null && p1.parentIds.size() == 1) {
                            childName.append(p1.getFullName());
                            if (count != childList.size()) {
                                childName.append(", ");
                            }

                            msg =getResources().getString(R.string.delete_parent_with_children);

                            if(!p1.nodues || p1.subscriptionDue) {
                                msg = getResources().getString(R.string.delete_single_parent_with_child_due_msg)
                                        + "\n\n" + msg;
                            }
                        }

                        count++;
                    }
                }
            }
        }

        // The person and request code are stored before the dialog is shown, so they are already
        // set when the dialog reports back.
        selectedPerson = new Person(p);
        this.deleteRequestCode = requestCode;

        // The capacity of 2 matches the two entries put below.
        final Bundle args = new Bundle(2);

        args.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
        args.putString("TeamDetailFragment#DIALOG_MESSAGE", msg);

        fragment.showCustomDialog3(94, args);
    }


    /**
     * Does nothing when teamId is empty. The admin check comes before the follower check, so an
     * admin who also follows gets the admin messages.
     */
    final void leaveTeam() {
        if (!TextUtils.isEmpty(teamId)) {
            Logger.logMessage("TeamDetailFragment", "Leave team clicked");
            final Bundle args = new Bundle(2);
            args.putString("TeamDetailFragment#DIALOG_TITLE", getResources().getString(R.string.app_name));
            if (isAdmin) {
                // Only a sole admin gets dialog 40 and the single-admin message. Other admins,
                // followers and plain members all go through dialog 43.
                if (adminCount2 > 1) {
                    Logger.logMessage("TeamDetailFragment", "Multiple admins found");
                    args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.leave_team_msg));
                    fragment.showCustomDialog3(43, args);
                } else {
                    Logger.logMessage("TeamDetailFragment", "Single admin found");
                    args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.team_delete_single_admin_msg));
                    fragment.showCustomDialog3(40, args);

                }
            } else if (isFollower) {
                args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.unfollow_team_msg));
                fragment.showCustomDialog3(43, args);

            } else {
                args.putString("TeamDetailFragment#DIALOG_MESSAGE", getResources().getString(R.string.leave_team_msg));
                fragment.showCustomDialog3(43, args);
            }
        }
    }

    private void editTeamDetails() {
        // Requires a team id, and either admin status or the 8192 value passed to
        // Person.hasPrivilege. Otherwise nothing happens.
        if (!TextUtils.isEmpty(teamId)
                && (isAdmin || Person.hasPrivilege(privileges, 8192))) {
            Intent intent = new Intent(getActivity(), EditTeamDetailsActivity.class);
            intent.putExtra("EditTeamDetailsActivity#TEAM_ID", teamId);
            intent.putExtra("EditTeamDetailsActivity#TEAM_CODE", teamCode);
            intent.putExtra("EditTeamDetailsActivity#TEAM_WITH_PARENTS_FLAG", isMemberOnlyTeam);
            // Request code 3 identifies this edit in the activity result.
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Caches the ImageLoader singleton on first use.
     */
    private ImageLoader getImageLoader() {
        if(imageLoader == null) {
            this.imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    /**
     * Returns one of three option sets, each built once per fragment and then reused. The isAdmin
     * parameter shadows the field of the same name. admin with !member gives the circle
     * placeholder, admin with member gives the person icon, and non-admin gives the group icon
     * whatever member is.
     */
    private DisplayImageOptions getDisplayOptions(boolean isAdmin, boolean member) {
        // light grey circle border
        Integer borderColor = -3355444;
        if(isAdmin) {
            if (!member) {
                if (teamImageOptions == null) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.C(R.drawable.layer_list_button_circle_no_fill);
                    builder.B(R.drawable.layer_list_button_circle_no_fill);
                    builder.A(R.drawable.layer_list_button_circle_no_fill);
                    builder.v(true);
                    builder.w(true);
                    // ARGB_8888 keeps per-pixel alpha, which the circular crop needs outside the
                    // circle.
                    builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                    // A border width of 1.0F in the given colour, identical in all three sets.
                    builder.displayer(new CircleBitmapDisplayer(borderColor, 1.0F));

                    teamImageOptions = builder.build();
                }

                return teamImageOptions;
            } else {

                if (avatarImageOptions == null) {
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.C(R.drawable.ic_action_person);
                    builder.B(R.drawable.ic_action_person);
                    builder.A(R.drawable.ic_action_person);
                    builder.v(true);
                    builder.w(true);
                    builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                    builder.displayer(new CircleBitmapDisplayer(borderColor, 1.0F));
                    avatarImageOptions = builder.build();
                }

                return avatarImageOptions;
            }
        } else {
            if (avatarOptions == null) {
                DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                builder.C(R.drawable.ic_action_group);
                builder.B(R.drawable.ic_action_group);
                builder.A(R.drawable.ic_action_group);
                builder.v(true);
                builder.w(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new CircleBitmapDisplayer(borderColor, 1.0F));


                avatarOptions = builder.build();
            }
            return avatarOptions;
        }
    }
}
