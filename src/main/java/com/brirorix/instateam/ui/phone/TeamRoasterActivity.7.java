package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.share.widget.AppInviteDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.EmailUtils;
import com.brirorix.instateam.util.UiUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Roster screen: a list made of section titles, member rows and one add-player form, with invite
 * sharing for unregistered members.
 */
public class TeamRoasterActivity extends   BaseActivity {

    TeamRoasterActivity activity;
    private TeamListAdapter teamListAdapter;
    private ArrayList<Team> adminTeams;
    private TextInputEditText emailInput;
    private RelativeLayout emailContainerLayout;
    private ImageView photoView;
    private TextInputEditText nameInput;
    private TextInputEditText parentFirstNameInput;
    private RelativeLayout parentFieldsContainer;
    private RelativeLayout addressRow;
    private RelativeLayout addPlayerContainer;

    private String teamCode;

    private String teamName;
    String teamId;
    private String teamType;
    private String teamLabel;
    private TeamRosterAdapter adapter;
    private CheckBox emailCheckBox;

    private CheckBox parent2EmailNotification;
    private RelativeLayout cityRow;
    private Button addButton;
    private TextView addPlayerText;
    private ArrayList<Team> teams;
    private TextView emptyText;
    private ImageView addTeamImage;
    private LinearLayout actionButtonsLayout;
    AlertDialog dialog;

    /**
     * Builds the three kinds of roster rows from RosterItem entries and opens the invite dialog
     * for members who are not registered.
     */
    class TeamRosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public List<RosterItem> items;
        private MainApplication application = null;

        /**
         * Only swaps the list. The RecyclerView is not notified, so the caller must trigger a
         * refresh.
         */
        public void setItems(List<RosterItem> items) {
            this.items = items;
        }

        public TeamRosterAdapter(Activity activity, List<RosterItem> items) {


            // The Activity parameter is not read; the application comes from the outer activity
            // field, which must be assigned before this adapter is built or getApplication()
            // throws a NullPointerException.
            this.application = (MainApplication) TeamRoasterActivity.this.activity.getApplication();
            this.items = items;

        }

        @Override
        public int getItemCount() {
            // A null list counts as an empty roster.
            if (items == null) {
                return 0;
            }

            return items.size();
        }

        // 0: add-player form, 2: section title, 1: member row
        @Override
        public int getItemViewType(int position) {
            // The flag is tested before hasName, so an item with both set becomes the add-player
            // form. Each type returned here must have a case in onCreateViewHolder, which throws
            // for any other value.
            RosterItem  item = items.get(position);
            if (item.flag){
                return 0;
            }
            if (item.hasName){
                return 2;
            }
            return 1;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final RosterItem  item = items.get(position);

            // The add-player branch wires the activity's own fields, not views from the holder, so
            // those fields must be bound before this row is shown. Every bind sets the listeners
            // again, and each set replaces the one before.
            if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).titleText.setText(item.name);
            } else if (holder instanceof AddPlayerViewHolder) {

                addPlayerText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TeamRoasterActivity.this.selectMemberType2();
                    }
                });


                emailContainerLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        UiUtils.hideKeyboardAndRestore(TeamRoasterActivity.this, emailInput);
                        // Returning false lets the touch go on to normal handling after the
                        // keyboard is hidden.
                        return false;
                    }
                });
                parentFieldsContainer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        UiUtils.hideKeyboardAndRestore(TeamRoasterActivity.this, parentFirstNameInput);
                        return false;
                    }
                });
                addressRow.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        UiUtils.hideKeyboardAndRestore(TeamRoasterActivity.this, nameInput);
                        return false;
                    }
                });


                // The form's fields are adjusted for the selected member type on every bind of
                // this row.
                updateViewForMemberType();


                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the keyboard first so it does not cover the picture chooser.
                        UiUtils.hideKeyboardAndRestore(TeamRoasterActivity.this, emailInput);
                        showPictureChooser();
                    }
                });

            }else if (holder instanceof PlayerViewHolder) {
                PlayerViewHolder playerHolder = (PlayerViewHolder) holder;
                // A member row without a person is left as it is.
                if (item == null || item.person==null){
                    return;

                }
                Person person = item.person;

                playerHolder.nameText.setText(person.getFullNameWithYouIndicator(getResources().getString(R.string.you)));
                // Holders are recycled, so the relations line is hidden first and each branch
                // shows it only when it has names to list.
                playerHolder.childNamesText.setVisibility(View.GONE);

                if (item.person.isParent()) {
                    if (application != null) {
                        PersonWrapper personWrapper = application.getPersonWrapper();

                        if (personWrapper != null) {
                            ArrayList<Person> childs = personWrapper.getChilds(item.person.memberId);

                            if (childs != null && !childs.isEmpty()) {
                                int count = childs.size();
                                // Joins the children as "(Ann Lee, Bo Lee)"; with two or more, the
                                // plural label is used, and with one, the singular. The builder
                                // size is only a starting capacity.
                                StringBuilder builder = new StringBuilder(count);
                                if (count > 0) {
                                    builder.append("(");
                                }

                                for (int i = 0; i < count; i++) {
                                    Person kid = childs.get(i);
                                    builder.append(kid.getFullName());

                                    if (i == count - 1) {
                                        builder.append(")");
                                    } else {
                                        builder.append(", ");
                                    }
                                }

                                if (!TextUtils.isEmpty(builder.toString())) {
                                    if (count > 1){
                                        playerHolder.childNamesText.setText(String.format(getResources().getString(R.string.childs_name_label), builder.toString()));
                                    }else {
                                        playerHolder.childNamesText.setText(String.format(getResources().getString(R.string.child_name_label), builder.toString()));
                                    }
                                    playerHolder.childNamesText.setVisibility(View.VISIBLE);
                                } else {
                                    playerHolder.childNamesText.setVisibility(View.GONE);
                                }
                            }
                        }

                    }
                } else if (item.person.isPlayer()) {
                    playerHolder.childNamesText.setVisibility(View.GONE);
                    if (application != null) {
                        PersonWrapper personWrapper = application.getPersonWrapper();

                        if (personWrapper != null) {
                            ArrayList<Person> parents = personWrapper.getParents(item.person.memberId);

                            if (parents != null && !parents.isEmpty()) {
                                int count = parents.size();
                                // Same join as for children, but over the player's parents, using
                                // the parent labels and the secondary text color.
                                StringBuilder builder = new StringBuilder(count);
                                if (count > 0) {
                                    builder.append("(");
                                }

                                for (int i = 0; i < count; i++) {
                                    Person kid = parents.get(i);
                                    builder.append(kid.getFullName());

                                    if (i == count - 1) {
                                        builder.append(")");
                                    } else {
                                        builder.append(", ");
                                    }
                                }

                                if (!TextUtils.isEmpty(builder.toString())) {
                                    playerHolder.childNamesText.setVisibility(View.VISIBLE);
                                    if (count > 1) {
                                        playerHolder.childNamesText.setText(String.format(getResources().getString(R.string.parents_name_label), builder.toString()));
                                    } else {
                                        playerHolder.childNamesText.setText(String.format(getResources().getString(R.string.parent_name_label), builder.toString()));

                                    }
                                    playerHolder.childNamesText.setTextColor(activity.getResources().getColor(R.color.secondary_text));
                                    playerHolder.childNamesText.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    }

                }
                if (!TextUtils.isEmpty(item.person.jerseyNumber)) {
                    // A jersey number of "10" is shown as "#10".
                    playerHolder.jerseyText.setText("#" + item.person.jerseyNumber);
                    playerHolder.jerseyText.setVisibility(View.VISIBLE);
                } else {
                    playerHolder.jerseyText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(item.person.role)) {
                    playerHolder.roleText.setText(item.person.role);
                    playerHolder.roleText.setVisibility(View.VISIBLE);
                } else {
                    playerHolder.roleText.setVisibility(View.GONE);
                }


                // The badge is shown only for registered admins. An unregistered admin gets the
                // admin label in the unregistered text view instead, in the disabled color.
                if (item.person.isRegistered() && item.person.admin) {
                    playerHolder.adminBadge.setVisibility(View.VISIBLE);
                } else {
                    playerHolder.adminBadge.setVisibility(View.GONE);
                }
                // Each path sets the visibility of the badge, the unregistered text and the invite
                // button, so a recycled row shows nothing from the member it held before.
                if (!item.person.isRegistered()) {
                    if (item.person.admin) {
                        playerHolder.unregisteredText.setText(R.string.admin);
                        playerHolder.unregisteredText.setTextColor(activity.getResources().getColor(R.color.color_disable));
                        playerHolder.unregisteredText.setVisibility(View.VISIBLE);
                    } else {
                        playerHolder.unregisteredText.setVisibility(View.GONE);
                    }
                    playerHolder.inviteButton.setVisibility(View.VISIBLE);
                    playerHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The invite goes to the primary email unless EmailUtils.isEmpty
                            // reports it empty; then the secondary one is used, whether set or
                            // not.
                            String email = !EmailUtils.isEmpty(item.person.primaryEmail) ? item.person.primaryEmail : item.person.secondaryEmail;
                            // The team values are the outer activity's fields, read when the
                            // button is tapped, not when the row was bound.
                            showInviteOptionsDialog4(getOuterActivity().teamName, teamCode, teamId, teamType, email);
                            
                        }
                    });
                } else {
                    playerHolder.inviteButton.setVisibility(View.GONE);
                    playerHolder.unregisteredText.setVisibility(View.GONE);

                }

                final ProgressBar progress = playerHolder.photoProgress;


                // The initials start hidden on every bind and are shown only for members without
                // an image.
                playerHolder.initialsText.setVisibility(View.GONE);

                if (item.person.noImage) {
                    playerHolder.initialsText.setVisibility(View.VISIBLE);
                    playerHolder.initialsText.setText(item.person.getInitialNameLetters());
                    // Builds a 64 dp square placeholder, converted to pixels, colored from the
                    // first and last name, with a light gray second color.
                    int size = UiUtils.dpToPixels(64.0F);
                    InitialsDrawable drawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(item.person.firstName, item.person.lastName), Color.LTGRAY, 1.0f);
                    playerHolder.photoView.setImageDrawable(drawable);
                    progress.setVisibility(View.GONE);
                } else {
                    // With false, Universal Image Loader sizes the image from the view's layout
                    // values instead of its measured size.
                    ImageViewAware imageAware = new ImageViewAware(playerHolder.photoView, false);
                    getImageLoader().displayImage(item.person.thumbnail, imageAware,
                            buildImageOptions(true, false), new ImageFailListener(activity, imageAware) {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // The load can end after the row has left the screen, so the
                                    // view and its context are checked before the spinner is
                                    // touched. Complete, failed and cancelled all hide it.
                                    if (view != null && view.getContext() != null) {

                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }


                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    // Failure and cancellation are passed to ImageFailListener
                                    // first; completion is not.
                                    super.onLoadingFailed(imageUri, view, failReason);
                                    if (view != null && view.getContext() != null) {

                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }


                                    }


                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    super.onLoadingCancelled(imageUri, view);
                                    if (view != null && view.getContext() != null) {

                                        if (progress != null) {
                                            progress.setVisibility(View.GONE);
                                        }


                                    }

                                }
                            });
                }
                // Your own row takes no taps. Setting null also removes a listener left by a
                // recycled row.
                if (item.person.isMemberIsYou()) {
                    playerHolder.rowView.setOnClickListener(null);
                } else {

                    // The listener gets this adapter and the row's item.
                    playerHolder.rowView.setOnClickListener(new RosterItemClickListener(this, item));
                }


            }

        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 1) {
                RecyclerView.ViewHolder holder;
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.row_for_team_player_list, parent, false);
                holder = new PlayerViewHolder(view);
                return holder;
            }else if (viewType == 0) {
                RecyclerView.ViewHolder holder;
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.relativelayout_add_player_container, parent, false);
                holder = new AddPlayerViewHolder(view);
                return holder;
            }else if (viewType == 2) {
                RecyclerView.ViewHolder holder;
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.list_title, parent, false);
                holder = new TitleViewHolder(view);
                return holder;
            }
            // An unknown view type is a hard failure; the message is the resource text followed by
            // the type.
            throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
        }


        /**
         * Gives the inner listeners access to the outer activity's fields.
         */
        final TeamRoasterActivity getOuterActivity() {
            return TeamRoasterActivity.this;
        }


        /**
         * Builds and shows the share chooser for one invite, listing only the channels available
         * on this device.
         */
        private void showInviteOptionsDialog4(String teamName, String teamCode, String teamId,
                                              String teamType, String email) {
            Logger.logLine("TeamRoasterActivity", "showInviteOptionsDialog()");
            AlertDialog.Builder builder = new AlertDialog.Builder(TeamRoasterActivity.this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.share_via);


            // Probe whether WhatsApp can receive a plain-text share
            Intent sendIntent = new Intent();
            sendIntent.setPackage("com.whatsapp");
            sendIntent.setAction(Intent.ACTION_SEND);
            String msg = "";
            // The empty text only gives the probe intent a full text share shape; nothing is sent
            // from it.
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            sendIntent.setType("text/plain");
            boolean hasWhatsApp = UiUtils.canHandleIntent(TeamRoasterActivity.this, sendIntent);
            Resources res = activity.getResources();
            String[] items;
            // Email, SMS, print and see-all are always offered. Facebook is added only when
            // AppInviteDialog.canShow() is true, and WhatsApp only when the probe found a handler.
            // This gives four possible lists.
            if (AppInviteDialog.canShow()) {
                if (hasWhatsApp) {
                    items = new String[]{
                            res.getString(R.string.email), res.getString(R.string.sms),
                            res.getString(R.string.title_facebook), res.getString(R.string.whatsapp),
                            res.getString(R.string.print_invite), res.getString(R.string.see_all)
                    };
                } else {
                    items = new String[]{
                            res.getString(R.string.email), res.getString(R.string.sms),
                            res.getString(R.string.title_facebook),
                            res.getString(R.string.print_invite), res.getString(R.string.see_all)
                    };
                }

            } else {
                if (hasWhatsApp) {
                    items = new String[]{
                            res.getString(R.string.email), res.getString(R.string.sms),
                            res.getString(R.string.whatsapp),
                            res.getString(R.string.print_invite), res.getString(R.string.see_all)
                    };
                } else {
                    items = new String[]{
                            res.getString(R.string.email), res.getString(R.string.sms),
                            res.getString(R.string.print_invite), res.getString(R.string.see_all)
                    };
                }

            }


            // This second title replaces the share_via title set above.
            builder.setTitle(getResources().getString(R.string.app_name));
            // The listener gets the same array that is shown, so it sees exactly the options
            // offered in this order.
            builder.setItems(items,
                    new InviteShareClickListener(this, items, res, teamType, teamName, teamCode, email,teamId));


            // Any dialog still open is dismissed before the field is overwritten, so only one
            // invite dialog is shown at a time.
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();

        }

    }

    /**
     * One roster row. The Person constructor leaves both flags false, so it makes a member row.
     * The String constructor makes a title and turns a null or empty name into "".
     */
    public class RosterItem {
        // flag marks the add-player row, hasName a section title row
        public boolean flag = false;
        public boolean hasName = false;
        public String name = "";
        public Person person;

        public RosterItem(Person person) {
            this.person = person;
        }

        public RosterItem(boolean flag) {
            this.flag = flag;
        }
        public RosterItem(String name) {
            this.hasName = true;
            if (TextUtils.isEmpty(name)) {
                name = "";
            }
            this.name = name;
        }
    }

    /**
     * Holds the member row's views, looked up once when the row is created so binds do not search
     * for them again.
     */
    private static class PlayerViewHolder extends RecyclerView.ViewHolder {
        public View rowView;
        public TextView nameText;
        public TextView adminBadge;
        public ImageView photoView;
        public ProgressBar photoProgress;
        public TextView jerseyText;
        public TextView roleText;
        public Button inviteButton;
        public TextView unregisteredText;
        public TextView childNamesText;
        public TextView initialsText;

        public PlayerViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            nameText = (TextView) rowView.findViewById(R.id.text_view_person_name);
            adminBadge = (TextView) rowView.findViewById(R.id.text_view_admin);
            photoView = (ImageView) rowView.findViewById(R.id.image_view_person_image);
            photoProgress = (ProgressBar) rowView.findViewById(R.id.progressBar_seller_requested_item_image_load);
            jerseyText = (TextView) rowView.findViewById(R.id.TextView_jersey_number);
            roleText = (TextView) rowView.findViewById(R.id.TextView_player_role);
            inviteButton = (Button) rowView.findViewById(R.id.Button_invite_member);
            unregisteredText = (TextView) rowView.findViewById(R.id.TextView_unregistered_member);
            childNamesText = (TextView) rowView.findViewById(R.id.TextView_child_name);
            initialsText = (TextView) rowView.findViewById(R.id.TextView_member_name_initials);
            
        }
    }

    /**
     * Holds the single text view of a section title row.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.text_view_title);


        }
    }
}
