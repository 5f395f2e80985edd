package com.brirorix.instateam.ui.phone;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.ui.BaseActivity;
import java.util.ArrayList;

public class ViewScheduleActivity extends BaseActivity {
    ArrayList<String> stringList;
    AlertDialog alertDialog;

    /**
     * One entry of the schedule list. Each constructor fills one payload (text, person, sponsor
     * offers or schedule) and leaves the others null, so code that binds a row must null-check the
     * field that row uses.
     */
    private class ListItem {
        String text;
        /**
         * -1 marks "not set" for both actionType and selectedPosition until something assigns
         * them.
         */
        int actionType = -1;
        int selectedPosition = -1;
        Person person;
        ArrayList<SponsorOffer> sponsorOffers;
        Schedule schedule;
        boolean highlighted = false;

        ListItem(String text) {
            this.text = text;
        }

        /**
         * Only text rows can be created highlighted. Every other constructor leaves highlighted
         * false.
         */
        ListItem(String text, boolean highlighted) {
            this.text = text;
            this.highlighted = highlighted;
        }

        ListItem(Person person) {
            this.person = person;
        }

        ListItem(ArrayList<SponsorOffer> sponsorOffers) {
            this.sponsorOffers = sponsorOffers;
        }

        ListItem(Schedule schedule) {
            this.schedule = schedule;
        }
    }

    /**
     * Holds the list entries to show and the inflater used by every view holder. Each view type
     * maps to its own layout and holder class.
     */
    class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ListItem> filteredItems;
        private int headerLayoutRes;
        private int otherIconRes;
        private int emptyLayoutRes;
        private int firstSectionIndex;
        private LayoutInflater inflater;

        // view types: 0 event header, 1 person row, 2 section title, 3 sponsor row
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only view types 0 to 3 are accepted. Any other value throws a RuntimeException whose
            // message ends with the rejected type, so the adapter's item view type must never
            // return anything outside this range.
            if (viewType == 1)
                return new PersonViewHolder(inflater.inflate(R.layout.row_for_view_schedule, parent, false));
            else if (viewType == 2)
                return new SectionTitleViewHolder(inflater.inflate(R.layout.list_section_title_with_arrows, parent, false));
            else if (viewType == 0)
                return new EventHeaderViewHolder(inflater.inflate(R.layout.layout_event_detail_header_view, parent, false));
            else if (viewType == 3)
                return new ExtraRowViewHolder(inflater.inflate(R.layout.row_for_sponsor, parent, false));
            else
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
        }

        /**
         * The up and down arrows and the title are looked up once, when the holder is created.
         * They are not looked up again on each bind.
         */
        private class SectionTitleViewHolder extends RecyclerView.ViewHolder {
            ImageView downArrow;
            ImageView upArrow;
            TextView titleText;

            SectionTitleViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.TextView_header_title);
                upArrow = view.findViewById(R.id.ImageView_up_arrow);
                downArrow = view.findViewById(R.id.ImageView_down_arrow);
            }
        }

        /**
         * Caches every control of the event header so that binding never repeats a view lookup. An
         * id that is absent from layout_event_detail_header_view leaves its field null, and a bind
         * that touches that field would then throw.
         */
        private class EventHeaderViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView checkinText;
            TextView liveCoverageText;
            LinearLayout liveCoverageContainer;
            TextView teamText;
            TextView opponentTeamsText;
            TextView eventText;
            TextView scheduleInfoText;
            TextView defaultReminderText;
            TextView eventWhenText;
            TextView eventDateText;
            TextView eventMonthText;
            TextView eventYearText;
            TextView startTimeText;
            TextView endTimeText;
            TextView arriveTimeText;
            TextView attendanceLockTimeText;
            TextView departTimeText;
            TextView dismissibleTimeText;
            TextView carpoolText;
            TextView addToCalendarText;
            TextView optionsText ;
            TextView mediaText ;
            RelativeLayout venueContainer;
            TextView venueDetailText;
            TextView viewMapText;
            RelativeLayout signupItemContainer;
            TextView signUpStatusText;
            TextView actionSignupItemsText;
            TextView signupItemLabelText;
            RelativeLayout attachmentContainer;
            ImageView attachedImage;
            ProgressBar imageLoadProgress;
            TextView viewAttachmentText;
            TextView addNotesText;
            TextView noteDetailText;
            TextView readNotesText;
            TextView attachedImageLabelText;
            RelativeLayout adminAttachmentContainer;
            ImageView adminAttachedImage;
            ProgressBar adminImageLoadProgress;
            TextView editAttachmentText;
            TextView adminAddNotesText;
            TextView adminNoteDetailText;
            TextView readAdminNotesText;
            TextView adminAttachedImageLabelText;
            RelativeLayout scoreContainer;
            TextView scoreDetailText;
            ImageView scoreAttachedImage;
            ImageView scoreNotesImage;
            ImageView scoreNotesTickImage;
            TextView manageScoreText;
            Button reminderButton;
            TextView rosterTitleText;
            LinearLayout coachesCountContainer;
            LinearLayout playersCountContainer;
            LinearLayout parentsCountContainer;
            LinearLayout othersCountContainer;
            LinearLayout guestsCountContainer;
            TextView coachesCountText;
            TextView coachCountLabelText;
            TextView playersCountText;
            TextView playersCountLabelText;
            TextView parentsCountText;
            TextView othersCountText;
            TextView guestsCountText;
            TextView addGuestText;
            TextView setTeamAttendanceText;
            TextView goingStatusText;
            RelativeLayout attendanceContainer;
            LinearLayout goingLayout;
            LinearLayout unregChildInfoLayout;
            ImageView downArrow;
            RelativeLayout bringingContainer;
            TextView myBringingStatusText;
            TextView iAmBringingText;
            TextView attendanceLockedText;
            View blankSeparator;
            TextView cancelEventText;
            View grayBackground;

            EventHeaderViewHolder(View view) {
                super(view);
                rootView = view;
                checkinText = view.findViewById(R.id.TextView_checkin);
                liveCoverageText = view.findViewById(R.id.TextView_live_coverage);
                liveCoverageContainer = view.findViewById(R.id.LinearLayout_live_coverage);
                teamText = view.findViewById(R.id.TextView_view_schedule_team);
                opponentTeamsText = view.findViewById(R.id.TextView_view_opponent_teams);
                eventText = view.findViewById(R.id.TextView_view_schedule_event);
                scheduleInfoText = view.findViewById(R.id.TextView_schedule_info);
                defaultReminderText = view.findViewById(R.id.TextView_default_remainder);
                eventWhenText = view.findViewById(R.id.TextView_event_when);
                eventDateText = view.findViewById(R.id.TextView_event_date_part);
                eventMonthText = view.findViewById(R.id.TextView_event_month_part);
                eventYearText = view.findViewById(R.id.TextView_event_year_part);
                startTimeText = view.findViewById(R.id.TextView_view_start_time);
                endTimeText = view.findViewById(R.id.TextView_view_end_time);
                arriveTimeText = view.findViewById(R.id.TextView_view_schedule_arrive_time);
                attendanceLockTimeText = view.findViewById(R.id.TextView_attendance_lock_time);
                departTimeText = view.findViewById(R.id.TextView_view_school_depart_time);
                dismissibleTimeText = view.findViewById(R.id.TextView_view_school_dismissible_time);
                carpoolText = view.findViewById(R.id.TextView_option_carpool);
                addToCalendarText = view.findViewById(R.id.TextView_add_to_calendar);
                optionsText = view.findViewById(R.id.TextView_options);
                mediaText = view.findViewById(R.id.TextView_media);
                venueContainer = view.findViewById(R.id.RelativeLayout_venue_container);
                venueDetailText = view.findViewById(R.id.TextView_venue_detail);
                viewMapText = view.findViewById(R.id.TextView_view_map);
                signupItemContainer = view.findViewById(R.id.RelativeLayout_signup_item_container);
                signUpStatusText = view.findViewById(R.id.TextView_sign_up_status);
                actionSignupItemsText = view.findViewById(R.id.TextView_action_signup_items);
                signupItemLabelText = view.findViewById(R.id.TextView_signup_item_label);
                attachmentContainer = view.findViewById(R.id.RelativeLayout_event_attachment_container);
                attachedImage = view.findViewById(R.id.ImageView_attached_image);
                imageLoadProgress = view.findViewById(R.id.ProgressBar_image_load);
                viewAttachmentText = view.findViewById(R.id.TextView_view_attachment);
                addNotesText = view.findViewById(R.id.TextView_add_notes_or_attachment);
                noteDetailText = view.findViewById(R.id.TextView_note_detail);
                readNotesText = view.findViewById(R.id.TextView_read_event_notes);
                attachedImageLabelText = view.findViewById(R.id.TextView_attached_image_label);
                adminAttachmentContainer = view.findViewById(R.id.RelativeLayout_admin_notes_attachment_container);
                adminAttachedImage = view.findViewById(R.id.ImageView_admin_attached_image);
                adminImageLoadProgress = view.findViewById(R.id.ProgressBar_admin_image_load);
                editAttachmentText = view.findViewById(R.id.TextView_edit_attachment);
                adminAddNotesText = view.findViewById(R.id.TextView_add_admin_notes_or_attachment);
                adminNoteDetailText = view.findViewById(R.id.TextView_admin_note_detail);
                readAdminNotesText = view.findViewById(R.id.TextView_read_admin_notes);
                adminAttachedImageLabelText = view.findViewById(R.id.TextView_admin_attached_image_label);
                scoreContainer = view.findViewById(R.id.RelativeLayout_score_container);
                scoreDetailText = view.findViewById(R.id.TextView_score_detail);
                scoreAttachedImage = view.findViewById(R.id.ImageView_score_attached_image);
                scoreNotesImage = view.findViewById(R.id.ImageView_score_notes);
                scoreNotesTickImage = view.findViewById(R.id.ImageView_score_notes_tick);
                manageScoreText = view.findViewById(R.id.TextView_action_manage_score);
                reminderButton = view.findViewById(R.id.Button_event_reminder);
                rosterTitleText = view.findViewById(R.id.TextView_roster_list_title);
                coachesCountContainer = view.findViewById(R.id.LinearLayout_coaches_count_container);
                playersCountContainer = view.findViewById(R.id.LinearLayout_players_count_container);
                parentsCountContainer = view.findViewById(R.id.LinearLayout_parents_count_container);
                othersCountContainer = view.findViewById(R.id.LinearLayout_others_count_container);
                guestsCountContainer = view.findViewById(R.id.LinearLayout_guests_count_container);
                coachesCountText = view.findViewById(R.id.TextView_coaches_count);
                coachCountLabelText = view.findViewById(R.id.TextView_coach_count_label);
                playersCountText = view.findViewById(R.id.TextView_players_count);
                playersCountLabelText = view.findViewById(R.id.TextView_players_count_label);
                parentsCountText = view.findViewById(R.id.TextView_parents_count);
                othersCountText = view.findViewById(R.id.TextView_others_count);
                guestsCountText = view.findViewById(R.id.TextView_guests_count);
                // The id names a Button but the field is typed as TextView. This works because
                // Button extends TextView. Code that needs button-only behavior must cast it.
                addGuestText = view.findViewById(R.id.Button_action_add_guest);
                setTeamAttendanceText = view.findViewById(R.id.TextView_action_set_team_attendance);
                goingStatusText = view.findViewById(R.id.TextView_I_am_going_status);
                attendanceContainer = view.findViewById(R.id.RelativeLayout_attendance_container);
                goingLayout = view.findViewById(R.id.LinearLayout_I_am_going);
                unregChildInfoLayout = view.findViewById(R.id.LinearLayout_unreg_child_info);
                // This header arrow uses the same id as the section title's down arrow. The two
                // are different views because they are looked up in different layouts.
                downArrow = view.findViewById(R.id.ImageView_down_arrow);
                bringingContainer = view.findViewById(R.id.RelativeLayout_bringing_container);
                myBringingStatusText = view.findViewById(R.id.TextView_my_bringing_status);
                iAmBringingText = view.findViewById(R.id.TextView_action_i_am_bringing);
                attendanceLockedText = view.findViewById(R.id.TextView_attendance_locked_message);
                blankSeparator = view.findViewById(R.id.View_blank_separator7);
                cancelEventText = view.findViewById(R.id.TextView_cancel_event);
                grayBackground = view.findViewById(R.id.View_grayBG_past_event);
            }
        }

        /**
         * Caches the controls of one person row, including the initials text and the image with
         * its load progress bar. The image and the initials occupy the same row.
         */
        private class PersonViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            ProgressBar imageLoadProgress;
            TextView guestCountText;
            ImageView commentsIcon;
            ImageView messagingBlockedIcon;
            ImageView commentsTickIcon;
            TextView volunteerHoursText;
            TextView checkedInText;
            ImageView personImage;
            TextView nameText;
            TextView goingStatusText;
            TextView initialsText;

            PersonViewHolder(View view) {
                super(view);
                rootView = view;
                nameText = view.findViewById(R.id.text_view_person_name);
                personImage = view.findViewById(R.id.image_view_person_image);
                commentsIcon = view.findViewById(R.id.ImageView_attendance_comments);
                commentsTickIcon = view.findViewById(R.id.ImageView_comments_tick);
                imageLoadProgress = view.findViewById(R.id.progressBar_image_load);
                guestCountText = view.findViewById(R.id.TextView_guest_count);
                goingStatusText = view.findViewById(R.id.TextView_going_status);
                initialsText = view.findViewById(R.id.TextView_member_name_initials);
                checkedInText = view.findViewById(R.id.TextView_checked_in);
                volunteerHoursText = view.findViewById(R.id.TextView_volunteer_hours);
                messagingBlockedIcon = view.findViewById(R.id.ImageView_messaging_blocked);
            }
        }

        /**
         * Holds one horizontally scrolling strip of sponsor cards. The strip is rebuilt from
         * scratch on every bind by bindOffers.
         */
        private class ExtraRowViewHolder extends RecyclerView.ViewHolder {
            HorizontalScrollView sponsorScroll;
            LinearLayout sponsorContainer;

            ExtraRowViewHolder(View view) {
                super(view);
                sponsorScroll = view.findViewById(R.id.HorizontalScrollView_sponsored_container);
                sponsorContainer = view.findViewById(R.id.LinearLayout_sponsored_container);
            }

            /**
             * Rebuilds the sponsor strip for one row. The strip is cleared first because view
             * holders are recycled, so without it the cards of a previously bound row would stay
             * in front of the new ones. A null or empty offer list leaves the strip empty, and the
             * scroll reset at the end still runs.
             */
            void bindOffers(ListItem listItem, LayoutInflater inflater) {
                sponsorContainer.removeAllViews();
                if (listItem.sponsorOffers != null && !listItem.sponsorOffers.isEmpty()) {
                    for (final SponsorOffer offer : listItem.sponsorOffers) {
                        // The card is inflated without a parent and is attached only by the
                        // addView call below. Each offer therefore adds exactly one card.
                        final View card = inflater.inflate(R.layout.sponsor_item,null);
                        // The tag is what the click listener below reads, so it must be set before
                        // the card can be tapped.
                        card.setTag(offer);
                        ImageView badgeImage = card.findViewById(R.id.ImageView_new_offer);
                        // The "new offer" badge is always hidden in this strip, whatever the
                        // offer's state.
                        badgeImage.setVisibility(View.GONE);
                        final ImageView sponsorImage = card.findViewById(R.id.ImageView_sponsored_offer);
                        // The false argument tells the image loader not to measure the view's
                        // actual size when it decodes the image. Load failures are reported to
                        // ImageFailListener with this same wrapper.
                        ImageViewAware image = new ImageViewAware(sponsorImage, false);
                        getImageLoader().displayImage(offer.imageUrl, image,
                                getDisplayOptions(false, false, true), new ImageFailListener(ViewScheduleActivity.this, image));
                        card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The offer is read back from the card's tag, not from the loop
                                // variable. The null check covers a card whose tag has been
                                // cleared, in which case a tap does nothing.
                                SponsorOffer offer = (SponsorOffer) card.getTag();
                                if (offer != null) {
                                    // An offer whose type is "all", in any letter case, opens the
                                    // full offer list instead of one offer's detail screen. Every
                                    // other type goes to the detail screen with the offer's fields
                                    // as extras.
                                    if (offer.type.equalsIgnoreCase("all")) {
                                        startActivity(new Intent(ViewScheduleActivity.this, SponsorsOfferActivity.class));
                                    }
                                    else {
                                        final Intent intent = new Intent(ViewScheduleActivity.this, SponsoredOfferDetailActivity.class);

                                        // The extra keys are plain string literals.
                                        // SponsoredOfferDetailActivity must read exactly the same
                                        // literals, so renaming a key here without changing it
                                        // there drops that value on the detail screen.
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_ID", offer.offerId);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_SPONSOR_ID", offer.sponsorId);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_TYPE", offer.type);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_URL", offer.url);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_RULES_URL", offer.rulesUrl);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_EMAIL", offer.email);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_WEBSITE", offer.website);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_PHONE", offer.phone);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_BUSINESS_NAME", offer.name);
                                        intent.putExtra("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LAT", offer.lat);
                                        intent.putExtra("SponsoredOfferDetailActivity#DOUBLE_EXTRA_BUSINESS_LON", offer.lon);
                                        intent.putExtra("SponsoredOfferDetailActivity#REGISTERED_FOR_OFFER", offer.registered);
                                        intent.putExtra("SponsoredOfferDetailActivity#INT_EXTRA_AWARD_STATE", offer.awardState);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_CERTIFICATE_URL", offer.awardUrl);
                                        intent.putExtra("SponsoredOfferDetailActivity#STRING_EXTRA_OFFER_NAME", offer.title);

                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                        // Cards are added in list order, so the first offer is the leftmost card.
                        // The scroll to the left edge that follows makes a recycled row start at
                        // that card instead of keeping the previous row's offset.
                        sponsorContainer.addView(card);
                    }
                }
                // scroll back to the first item
                sponsorScroll.fullScroll(View.FOCUS_LEFT);
            }
        }
    }

    /**
     * Both indices start at -1, which means no index has been recorded yet. Only firstPosition is
     * supplied at construction, and the other two must be assigned before they are read as real
     * indices.
     */
    private class PositionLink {
        int firstPosition;
        int firstIndex, lastIndex;

        PositionLink(int firstPosition) {
            this.firstPosition = firstPosition;
            firstIndex = lastIndex = -1;
        }
    }
}
