package com.brirorix.instateam.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Team;

import java.lang.ref.WeakReference;

public class TeamDetailFragment extends BaseFragment {

    /**
     * One row of the detail list. Each constructor fills a different subset of fields: a person
     * row, a section header, or the team itself. Fields a constructor leaves unset keep their Java
     * defaults.
     */
    class DetailItem {
        Person person;
        String displayName;
        Team team;
        /**
         * -1 means no position has been assigned yet. Any real index is 0 or more.
         */
        int groupIndex = -1, childIndex = -1;
        String header;
        boolean hasRoster;
        int count;

        DetailItem(Person person, String displayName) {
            this.displayName = displayName;
            this.person = person;
        }

        DetailItem(String header, boolean hasRoster, int count) {
            this.header = header;
            this.hasRoster = hasRoster;
            this.count = count;
            // The header text is copied into displayName so header rows and person rows can both
            // be read through displayName.
            this.displayName = header;
        }

        /**
         * A team item leaves displayName null.
         */
        DetailItem(Team team) {
            this.team = team;
        }
    }

    /**
     * This is a non-static inner class, so the adapter and its holders keep a reference to the
     * fragment and can reach its fields and resources.
     */
    class RosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private class PersonViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView personName;
            TextView notRegisteredText;
            TextView itemDueText;
            TextView paymentDuesText;
            ImageView personImage;
            ProgressBar imageLoadProgress;
            TextView adminLabel;
            ImageView overflowIcon;
            ImageView messagingBlockedIcon;
            TextView relativeNamesText;
            TextView jerseyNumberText;
            TextView playerRoleText;
            TextView initialsText;

            PersonViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                personName = (TextView) this.rootView.findViewById(R.id.text_view_person_name);
                notRegisteredText = (TextView) this.rootView.findViewById(R.id.TextView_not_registered);
                personImage = (ImageView) this.rootView.findViewById(R.id.image_view_person_image);
                imageLoadProgress = (ProgressBar) this.rootView.findViewById(R.id.progressBar_seller_requested_item_image_load);
                adminLabel = (TextView) this.rootView.findViewById(R.id.TextView_admin_label);
                overflowIcon = (ImageView) this.rootView.findViewById(R.id.ImageView_list_overflow);
                messagingBlockedIcon = (ImageView) this.rootView.findViewById(R.id.ImageView_messaging_blocked);
                this.jerseyNumberText = (TextView) this.rootView.findViewById(R.id.TextView_jersey_number);
                this.playerRoleText = (TextView) this.rootView.findViewById(R.id.TextView_player_role);
                this.relativeNamesText= (TextView) this.rootView.findViewById(R.id.TextView_relative_names);
                this.paymentDuesText= (TextView) this.rootView.findViewById(R.id.text_payment_dues);
                this.itemDueText= (TextView) this.rootView.findViewById(R.id.text_item_due);
                this.initialsText = (TextView) this.rootView.findViewById(R.id.TextView_member_name_initials);
            }
        }

        /**
         * This holder is for the team header row, view type 0.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView teamName, sportName, teamCode;
            TextView adminCountText, memberCountText, unregisteredCountText, followersCountText;
            ImageView teamImage, adminIcon, smsIcon;
            ProgressBar imageLoadProgress;
            TextView optionsText, teamEventsOptionText;
            LinearLayout countContainer, adminCountContainer, memberCountContainer,
                    unregisteredCountContainer, followersCountContainer;
            View separatorLine7;
            TextView subscriptionStatusText;
            TextView paymentDuesText;
            TextView itemDueText;


            HeaderViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                teamName = (TextView) this.rootView.findViewById(R.id.text_view_team_name);
                sportName = (TextView) this.rootView.findViewById(R.id.TextView_sport_name);
                teamImage = (ImageView) this.rootView.findViewById(R.id.image_view_team_detail_image);
                adminIcon = (ImageView) this.rootView.findViewById(R.id.imageView_admin);
                smsIcon = (ImageView) this.rootView.findViewById(R.id.imageView_sms);
                teamCode = (TextView) this.rootView.findViewById(R.id.TextView_team_code);
                adminCountText = (TextView) this.rootView.findViewById(R.id.TextView_admin_count);
                memberCountText = (TextView) this.rootView.findViewById(R.id.TextView_member_count);
                unregisteredCountText = (TextView) this.rootView.findViewById(R.id.TextView_unregistered_count);
                followersCountText = (TextView) this.rootView.findViewById(R.id.TextView_followers_count);
                imageLoadProgress = (ProgressBar) this.rootView.findViewById(R.id.ProgressBar_image_load);
                this.optionsText = (TextView) this.rootView.findViewById(R.id.TextView_options);
                this.teamEventsOptionText = (TextView) this.rootView.findViewById(R.id.TextView_option_team_events);
                // These two assignments write the fragment's own fields, not holder fields. Every
                // new header holder overwrites them, so filterLabel and emptyView always point at
                // the views of the most recently created header.
                filterLabel = (TextView) this.rootView.findViewById(R.id.TextView_option_filter);
                this.countContainer = (LinearLayout) this.rootView.findViewById(R.id.LinearLayout_count_container);
                this.adminCountContainer = (LinearLayout) this.rootView.findViewById(R.id.LinearLayout_admin_count_container);
                this.memberCountContainer = (LinearLayout) this.rootView.findViewById(R.id.LinearLayout_member_count_container);
                this.unregisteredCountContainer = (LinearLayout)
                        this.rootView.findViewById(R.id.LinearLayout_unregistered_count_container);
                this.followersCountContainer = (LinearLayout)
                        this.rootView.findViewById(R.id.LinearLayout_followers_count_container);
                // emptyView is bound to the sixth line separator of the header layout, not to a
                // separate empty-list view.
                emptyView = this.rootView.findViewById(R.id.View_line_separator6);
                separatorLine7 = this.rootView.findViewById(R.id.View_line_separator7);
                this.subscriptionStatusText = (TextView) this.rootView.findViewById(R.id.TextView_team_subscription_status);
                this.itemDueText = (TextView) this.rootView.findViewById(R.id.TextView_my_item_due);
                this.paymentDuesText = (TextView) this.rootView.findViewById(R.id.TextView_my_payment_dues);
            }
        }

        /**
         * This holder is for the bold section title rows, view type 2.
         */
        private class HeaderViewHolder2 extends RecyclerView.ViewHolder {
            TextView titleText;
            ImageView plusIcon;
            View topBlank;

            HeaderViewHolder2(View rootView) {
                super(rootView);
                this.titleText = (TextView) rootView.findViewById(R.id.text_view_title);
                this.plusIcon = (ImageView) rootView.findViewById(R.id.ImageView_plus);
                this.topBlank = (View) rootView.findViewById(R.id.View_top_blank);
            }
        }

        // View types: 0 = team header, 1 = person row, 2 = section title
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 1) {
                // attachToRoot is false because RecyclerView attaches the item view itself.
                // Passing parent still lets the layout params from the row's XML apply.
                return new PersonViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_for_team_detail, parent, false));
            }
            else if(viewType == 2) {
                return new HeaderViewHolder2(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_title_bold_gray_bg, parent, false));
            }
            else if(viewType == 0) {
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.team_detail_list_header_view, parent, false));
            }
            // Only view types 0, 1 and 2 are supported. Any other value fails fast here instead of
            // returning a null holder, which RecyclerView would reject. The message comes from the
            // fragment's resources, so this needs the fragment to be attached.
            throw new RuntimeException(
                    getResources().getString(R.string.exception_no_view_type)
                            + " : " + viewType);
        }

    }

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread, so this must
     * be constructed on a thread that has one.
     */
    private class UiHandler extends Handler {
        /**
         * A weak reference keeps a pending message from holding a destroyed Activity in memory.
         * get() can return null once the Activity is collected.
         */
        private WeakReference<Activity> activityRef;

        public UiHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }

    String teamSearch;
    private View rootView;
    private TextView filterLabel;
    private View emptyView;
}
