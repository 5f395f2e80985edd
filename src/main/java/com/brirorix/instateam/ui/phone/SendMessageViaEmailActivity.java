/*
 * Lets the user pick recipients from a member list handed over as JSON, shows each picked member
 * as a removable chip, and sends a subject and message to their email addresses through a Retrofit
 * call. The list lives in members: onCreate reads it from the launching intent or the saved
 * bundle, and onSaveInstanceState writes it back under the same key. Picking happens in a dialog
 * backed by MemberAdapter, which works on its own list of newly built member objects; only the
 * dialog's OK button hands that list back to members and rebuilds the chips. The send menu item
 * checks the chips and the message, collects the selected emails and passes them to EmailSender.
 * EmailSender is attached in onResume and detached in onPause, so its callbacks skip dialogs while
 * the screen is paused.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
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
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.MessageRequest;
import com.brirorix.instateam.model.PaidEventMember;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendMessageViaEmailActivity extends BaseActivity
{
    /**
     * True from the start of sendEmail until the attempt fails early or a callback arrives. While
     * it is set, further sendEmail calls do nothing, so repeated taps on the send item do not post
     * the message twice.
     */
    private boolean sending = false;
    
    /**
     * Full member list whose isSelected flags drive both the chips and the recipients. If it is
     * still null after onCreate reads its sources, the screen finishes. After the picker's OK it
     * is the adapter's list, which holds no null entries.
     */
    private ArrayList<PaidEventMember> members;
    /**
     * entityId and entityType come from the intent or the saved bundle, and they are copied into
     * the request only when non-empty.
     */
    private String entityId;
    private String entityType;
    /**
     * Select-all box of the picker dialog currently shown. showTeamMembers reassigns it for each
     * new dialog, and onBindViewHolder writes to it on every bind, so it must be set before the
     * adapter binds any rows.
     */
    private CheckBox selectAllCheckBox;

    /**
     * Chip views keyed by member id. Whether this map is empty is what the send item checks to
     * decide that no recipient is chosen.
     */
    private HashMap<String, RelativeLayout> chipViews;
    /**
     * Container of the add-member prompt; it is clickable only while no chip is shown.
     */
    private RelativeLayout addMemberContainer;
    private HorizontalScrollView chipScrollView;
    private TextView addMemberText;
    /**
     * Kept across dialogs and refilled with replaceMembers, so one adapter serves every picker
     * opened on this screen.
     */
    private MemberAdapter memberAdapter;
    /**
     * Created in onCreate and also lazily by getEmailSender. It receives its Activity only in
     * onResume.
     */
    private EmailSender emailSender;
    
    /**
     * Backs the picker list. allMembers holds every member and carries the selection.
     * visibleMembers is the filtered subset the RecyclerView shows, and adapter positions index
     * into visibleMembers, not into allMembers.
     */
    private class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder>
    {
        private ArrayList<PaidEventMember> allMembers;
        private ArrayList<PaidEventMember> visibleMembers;

        /**
         * Builds a fresh PaidEventMember from each non-null entry, so ticking rows changes these
         * new objects and not the activity's members until the dialog's OK hands the list back.
         * The argument must be non-null, since the loop iterates it directly.
         */
        public MemberAdapter (ArrayList<PaidEventMember> members)
        {
            ArrayList<PaidEventMember> cloned = new ArrayList<> ();
            for (PaidEventMember m : members)
            {
                if (m != null)
                {
                    cloned.add(new PaidEventMember (m));
                }
            }
            allMembers = cloned;
            // Starts unfiltered. The visible list is a separate ArrayList holding the same
            // elements, so filtering never changes allMembers.
            visibleMembers = new ArrayList<> (allMembers);
        }

        /**
         * Marks every member selected, including members the current filter hides.
         */
        void selectAll()
        {
            if (allMembers != null)
            {
                for (PaidEventMember member : allMembers)
                {
                    if (member != null)
                    {
                        member.isSelected = true;
                    }
                }
            }
            // Clearing the filter here lets the user see every member now ticked.
            filterMembers (null);        // Show all members again
            notifyDataSetChanged();
        }

        /**
         * Unticks every member, hidden ones too, but leaves the current filter in place.
         */
        void deselectAll()
        {
            Logger.logLine ("SendMessageViaEmailActivity", "deselectAllMembers()");
            if (allMembers != null)
            {
                for (PaidEventMember member : allMembers)
                {
                    if (member != null)
                    {
                        member.isSelected = false;
                    }
                }
            }
            notifyDataSetChanged();
        }
    
        /**
         * Rebuilds visibleMembers from allMembers. A null or empty filter shows every entry as is.
         * Otherwise a member is kept when any string that UiUtils.buildSuffixes returns for the
         * words of its full name starts with the filter. Both sides are compared in upper case
         * under the default locale. Once a filter is set, null members and members with an empty
         * name are dropped.
         */
        public void filterMembers (String filter)
        {
            ArrayList<PaidEventMember> v = new ArrayList<>();

            // Without a list, the view is emptied rather than left showing old rows.
            if (allMembers == null)
            {
                visibleMembers = v;
                notifyDataSetChanged();
                return;
            }
            
            if (TextUtils.isEmpty(filter))
            {
                for (PaidEventMember p : allMembers)
                {
                    v.add (p);
                }
            }
            else
            {
                for (PaidEventMember p : allMembers)
                {
                    if (p != null)
                    {
                        String name = p.getFullName();
                        if (! TextUtils.isEmpty(name))
                        {
                            // Words are split on single spaces, so "Ann Lee" gives [Ann, Lee]; a
                            // double space would add an empty word between them.
                            ArrayList<String> wordList = new ArrayList<>(Arrays.asList(name.split(" ")));
                            ArrayList<String> suffixes = UiUtils.buildSuffixes (wordList);
                            for (String suffix : suffixes)
                            {
                                // Example: filter "le" is compared as "LE". If one of the built
                                // strings is "Lee", it becomes "LEE" and matches, so the member is
                                // added.
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith (filter.toUpperCase(Locale.getDefault())))
                                {
                                    v.add (p);
                                    // Stops at the first match so a member is added only once,
                                    // even when several strings match.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            visibleMembers = v;
            notifyDataSetChanged();
        }
    
        @Override
        public int getItemCount ()
        {
            // A null visible list reports zero rows.
            return visibleMembers == null ? 0 : visibleMembers.size ();
        }

        /**
         * Returns the live list, not a copy. The dialog's OK assigns it to the activity's members,
         * so both then share the same objects.
         */
        public ArrayList<PaidEventMember> getMembers ()
        {
            return allMembers;
        }

        /**
         * True when no non-null member is unselected. So an empty list, or one holding only nulls,
         * counts as all selected.
         */
        boolean isAllSelected ()
        {
            Logger.logLine ("SendMessageViaEmailActivity", "isAllMemberSelected()");
            if (allMembers != null)
            {
                for (PaidEventMember member : allMembers)
                {
                    if (member != null)
                    {
                        if (! member.isSelected)
                        {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    
        /**
         * Fills a row from the visible member at this position. On every bind it also syncs the
         * dialog's select-all box with isAllSelected, which scans the whole list for each row
         * bound. A null entry leaves the recycled row showing whatever it was last bound to.
         */
        @Override
        @SuppressLint("NewApi")
        public void onBindViewHolder (final MemberViewHolder holder, int position)
        {
            final PaidEventMember member = visibleMembers.get (position);
            if (member != null)
            {
                holder.nameText.setText(member.getFullName());

                if (member.isSelected)
                {
                    holder.checkBox.setChecked(true);
                }
                else
                {
                    holder.checkBox.setChecked(false);
                }
    
                // Setting the select-all box here does not run the select-all action, because that
                // action is attached as a click listener and programmatic setChecked does not fire
                // click listeners.
                if (isAllSelected())
                {
                    selectAllCheckBox.setChecked(true);
                }
                else
                {
                    selectAllCheckBox.setChecked(false);
                }

                // Tapping the row flips the member's flag based on the checkbox's current state.
                // It then redraws all rows, so both this row and the select-all box reflect the
                // change.
                holder.rootView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick (View v)
                    {
                        if (holder.checkBox.isChecked())
                        {
                            member.isSelected = false;
                            notifyDataSetChanged();
                        }
                        else
                        {
                            member.isSelected = true;
                            notifyDataSetChanged();
                        }
                    }
                });
    
                holder.initialsText.setVisibility(View.VISIBLE);
                holder.initialsText.setText(member.getInitialNameLetters());
                // The avatar background must be a LayerDrawable with a GradientDrawable layer of
                // id item_circle, or these casts fail. The circle's colour comes from the member's
                // first and last name.
                LayerDrawable avatarBackground = (LayerDrawable) holder.avatarView.getBackground();
                GradientDrawable circle = (GradientDrawable) avatarBackground.findDrawableByLayerId(R.id.item_circle);
                circle.setColor(AvatarColors.getColorForNames(member.firstName, member.lastName));
            }
        }
    
        @Override
        public MemberViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
        {
            // Rows use the checked-in members layout. attachToRoot is false because the
            // RecyclerView adds the view itself.
            return new MemberViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_for_checkedin_members, parent, false));
        }
    
        class MemberViewHolder extends RecyclerView.ViewHolder
        {
            ImageView avatarView;
            TextView nameText;
            TextView initialsText;
            CheckBox checkBox;
            View itemView;
            private RelativeLayout rootView;
        
            public MemberViewHolder (View view)
            {
                super(view);
                itemView = view;
                nameText = (TextView) view.findViewById(R.id.TextView_player_name);
                checkBox = (CheckBox) view.findViewById(R.id.CheckBox_member);
                rootView = (RelativeLayout) view.findViewById(R.id.root_view_add_existing_member);
                avatarView = (ImageView) view.findViewById(R.id.ImageView_member_img);
                initialsText = (TextView) view.findViewById(R.id.TextView_member_name_initials);
                // The layout's right arrow is hidden, since a row here only toggles selection.
                view.findViewById(R.id.ImageView_right_arrow).setVisibility(View.GONE);
            }
        }

        /**
         * Same building as the constructor, used to refill a reused adapter from the activity's
         * current members. Ticks that were never confirmed with OK are discarded, and the filter
         * is cleared.
         */
        public void replaceMembers (ArrayList<PaidEventMember> members)
        {
            ArrayList<PaidEventMember> cloned = new ArrayList<> ();
            
            for (PaidEventMember m : members)
            {
                if (m != null)
                {
                    cloned.add(new PaidEventMember (m));
                }
            }

            allMembers = cloned;
            visibleMembers = new ArrayList<> (allMembers);
            notifyDataSetChanged();
        }
    
    }

    /**
     * Posts a message request and handles the reply. Its activity field is the attachment point:
     * it is null while paused, which makes sendEmail return at once and makes callbacks skip
     * dialogs.
     */
    class EmailSender
    {
        private Activity activity;

        /**
         * Returns false with no UI work when detached. When offline it hides progress, clears the
         * sending flag and shows a dialog, then returns false.
         */
        private boolean ensureNetworkAvailable ()
        {
            if (activity == null)
            {
                return false;
            }

            if (! NetworkUtils.isNetworkAvailable (activity))
            {
                Logger.logMessage ("SendMessageViaEmailActivity", "isNetworkAvailable(): No N/w Available");
                
                hideProgressIndicator();
                sending = false;

                showAlertDialog (createAlertDialogBuilder()
                    .setTitle(R.string.network_not_available_title)
                    .setMessage(R.string.network_not_available_msg)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                alertDialog.dismiss ();
                            }
                        })
                    );

                return false;
            }

            return true;
        }

        // sending email to multiple users.
        public void sendEmail (MessageRequest request)
        {
            // Does nothing while another send is in flight. Otherwise it sets the flag, checks
            // attachment and network (each failure clears the flag), shows progress and enqueues
            // the call. The call is tracked in networkCalls until a callback removes it.
            Logger.logMessage ("SendMessageViaEmailActivity", "sendEmail()");

            if (! sending)
            {
                // Set before any check so the flag covers the whole attempt; every early return
                // below clears it again.
                sending = true;

                if (activity == null)
                {
                    sending = false;
                    return;
                }

                // Check if Network is available.
                if (! ensureNetworkAvailable ())
                {
                    sending = false;
                    return;
                }

                // Progress indicator.
                showProgressIndicator();

                // The service is obtained for this activity; onDestroy resets it through
                // RequestManager.
                Call<CommonResponse> call = RequestManager.getInstance().getSendMessagePaidEventService (activity).sendEmail (request);
                // Tracked in the inherited networkCalls list; both callbacks remove it.
                networkCalls.add (call);
                call.enqueue (new Callback<CommonResponse>()
                    {
                        @Override
                        public void onFailure (Call<CommonResponse> call, Throwable t)
                        {
                            // While detached and not finishing, progress and the flag are cleared,
                            // so a later resume can send again. No dialog is shown in this case.
                            if (activity == null && (! isFinishing ()))
                            {
                                hideProgressIndicator();
                                sending = false;
                                networkCalls.remove (call);
                            }

                            // Detached: nothing more touches the UI.
                            if (activity == null)
                            {
                                return;

                            }

                            networkCalls.remove (call);
                            sending = false;

                            Logger.logMessage ("SendMessageViaEmailActivity", "sendEmail(): ERROR Case");

                            // A cancelled call gets no error dialog, only the cleanup below.
                            if (! call.isCanceled())
                            {
                                showAlertDialog (createAlertDialogBuilder()
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.network_error)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick (DialogInterface dialog, int which)
                                            {
                                                alertDialog.dismiss ();
                                            }
                                        })
                                    );
                            }

                            hideProgressIndicator();
                        }
    
                        @Override
                        public void onResponse (Call<CommonResponse> call, Response<CommonResponse> response)
                        {
                            // Same detached cleanup as in onFailure.
                            if (activity == null && (! isFinishing ()))
                            {
                                hideProgressIndicator();
                                sending = false;
                                networkCalls.remove (call);
                            }

                            if (activity == null)
                            {
                                return;
    
                            }

                            networkCalls.remove (call);
                            sending = false;

                            Logger.logMessage ("SendMessageViaEmailActivity", "sendEmail(): Success Case");

                            // Server Response ?
                            if ((response == null) || (! response.isSuccessful ()))
                            {
                                // An HTTP error or a missing response ends here. The server's
                                // error message is shown when the parsed error body has one;
                                // otherwise a generic network error is shown.
                                hideProgressIndicator();
                                
                                if (response != null)
                                {
                                    Logger.logMessage ("SendMessageViaEmailActivity", "sendEmail(): Un-success Case: " + response.message());

                                    // The error body is read into the same CommonResponse shape
                                    // used for success bodies. A null result or a missing error
                                    // falls back to the generic text.
                                    CommonResponse statusResponse = ResponseParser.parseCommonResponse (response.errorBody ());
                                    if (statusResponse != null && statusResponse.error != null)
                                    {
                                        Logger.logMessage ("SendMessageViaEmailActivity", "code = " + statusResponse.error.code);
                                        Logger.logMessage ("SendMessageViaEmailActivity", "msg = " + statusResponse.error.msg);

                                        showMessageText (statusResponse.error.msg);
                                    }
                                    else
                                    {
                                        showMessageRes (R.string.network_error);
                                    }
                                }
                                else
                                {
                                    Logger.logMessage ("SendMessageViaEmailActivity", "sendEmail(): Un-success Case");
                                    showMessageRes (R.string.network_error);
                                }

                                return;
                            }

                            // Got the response from the server now.
                            CommonResponse status = response.body ();
                            // A successful HTTP reply still carries its own status, and only a
                            // body status of 200 counts as sent. Other statuses show the body's
                            // error message if there is one. A null body just hides progress with
                            // no message.
                            if (status != null)
                            {
                                // Got success status code?
                                if (status.status == 200)
                                {
                                    Logger.logMessage ("SendMessageViaEmailActivity", "sendEmail() : success : 200");
                                    hideProgressIndicator();
                                    showAlertDialog (createAlertDialogBuilder()
                                        .setTitle(R.string.app_name)
                                        .setMessage(R.string.msg_sent_success)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick (DialogInterface dialog, int which)
                                                {
                                                    alertDialog.dismiss();
                                                    // Closing the success dialog also closes the screen, telling the caller the message went.
                                                    setResult (RESULT_OK);
                                                    finish();
                                                }
                                            })
                                        );
                                }
                                else
                                {
                                    Logger.logMessage ("SendMessageViaEmailActivity", "sendEmail(): Success Case: error case");
                                    if (status.error != null)
                                    {
                                        Logger.logMessage ("SendMessageViaEmailActivity", "code = " + status.error.code);
                                        Logger.logMessage ("SendMessageViaEmailActivity", "msg = " + status.error.msg);
                                        // When error is null, nothing is shown beyond hiding
                                        // progress.
                                        showMessageText (status.error.msg);
                                    }
                                    
                                    hideProgressIndicator();
                                }
                            }
                            else
                            {
                                hideProgressIndicator();
                            }
                        }
                    });
            }
        }

        /**
         * Called with this in onResume and with null in onPause.
         */
        public void setActivity (Activity activity)
        {
            this.activity = activity;
        }

    }

    /**
     * Creates the sender on first use; onCreate normally sets it already.
     */
    private EmailSender getEmailSender ()
    {
        if (emailSender == null)
        {
            emailSender = new EmailSender ();
        }

        return emailSender;
    }

    // Loop through all members and add a chip for each selected one.
    private void prepareChipViews()
    {
        // Rebuilds every chip from scratch. The scroll view and the map are cleared, and one chip
        // for each selected member is added to a new horizontal row inside the scroll view.
        Logger.logLine("SendMessageViaEmailActivity", "prepareChipViewsForMembers()");
        chipScrollView.removeAllViews();
        chipViews.clear();

        // Row for the chips:
        final LinearLayout chipRow = new LinearLayout (this);
        chipRow.setOrientation(LinearLayout.HORIZONTAL);

        for (final PaidEventMember member : members)
        {
            if (member.isSelected)
            {
                // The member id keys the chip in chipViews. It is also stored as the remove
                // button's tag, so the listener can find the chip again.
                final String key = member.id;
                final RelativeLayout chip = (RelativeLayout) (getLayoutInflater().inflate(R.layout.chip_layout, chipScrollView, false));
                TextView nameTextView = (TextView) chip.findViewById(R.id.TextView_refreshment_member_name);
                nameTextView.setText(member.getFullName());

                // The thumbnail is hidden, so the chip shows only the name.
                chip.findViewById(R.id.imageView_refreshment_member_thumnail).setVisibility(View.GONE);
                chipViews.put(key, chip);

                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels: 5 on the left and right, none above or below.
                lParams.setMargins(5, 0, 5, 0);
                chipRow.addView(chip, lParams);

                ImageView removeImageView = (ImageView) chip.findViewById (R.id.imageView_refreshment_member_remove);
                removeImageView.setTag(key);

                // OnClick listener for remove image view in the chip.
                removeImageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick (View v)
                        {
                            // Removing a chip unticks the member in members itself. So the next
                            // send and the next picker both leave this member out.
                            member.isSelected = false;      // Lets update in the main personList.
                            String memberId = (String) (v.getTag());
                            chipRow.removeView(chipViews.get(memberId));
                            chipViews.remove(memberId);

                            // After the last chip goes, the row is hidden and the add prompt is
                            // shown and made clickable again. This mirrors the empty state set
                            // below, though there the scroll view is hidden instead of the row.
                            if (chipViews.isEmpty())
                            {
                                chipRow.setVisibility(View.GONE);
                                addMemberText.setVisibility(View.VISIBLE);
                                addMemberContainer.setClickable (true);
                            }
                        }
                    });
            }
        }

        // Chooses between the empty state, where the prompt is visible and its container
        // clickable, and the chips state, where the prompt is hidden and the container is not
        // clickable.
        if (chipViews.isEmpty())
        {
            // No chips, so just hide the scroll view.
            chipScrollView.setVisibility(View.GONE);
            addMemberText.setVisibility(View.VISIBLE);
            addMemberContainer.setClickable (true);
        }
        else
        {
            // Add the row containing chips.
            chipScrollView.addView(chipRow);

            chipScrollView.setVisibility(View.VISIBLE);
            addMemberText.setVisibility(View.GONE);
            addMemberContainer.setClickable (false);
        }
    }

    /**
     * Builds and shows a new picker dialog each time. The adapter is refilled from members, so
     * earlier cancelled changes are gone. The select-all box is wired to this dialog. Only OK
     * copies the adapter's list into members and redraws the chips; Cancel or a tap outside leaves
     * members as they were.
     */
    private void showTeamMembers ()
    {
        Logger.logLine ("SendMessageViaEmailActivity", "showTeamMembers()");

        // Inflated with a null parent because the dialog, not a view group, hosts this layout.
        View dialogView = LayoutInflater.from (this).inflate(R.layout.layout_add_email_contacts, null);

        // Must be assigned before the adapter is attached and binds rows, since onBindViewHolder
        // writes to this box.
        selectAllCheckBox = (CheckBox) dialogView.findViewById(R.id.checkBox_select_contact_all);
        TextView textView = (TextView) dialogView.findViewById(R.id.custom_dialog_textView_title);
        textView.setText(getResources().getString(R.string.label_select_person_names));

        // Recycler view for showing the members.
        RecyclerView membersRecyclerView = (RecyclerView) dialogView.findViewById (R.id.RecyclerView_email_contact_list);
        membersRecyclerView.setLayoutManager (new LinearLayoutManager (this));

        // An adapter kept from an earlier dialog is reused and refilled.
        if (memberAdapter != null)
        {
            memberAdapter.replaceMembers (members);
        }
        else
        {
            memberAdapter = new MemberAdapter (members);
        }

        membersRecyclerView.setAdapter (memberAdapter);

        // Reset filter.
        final ImageView resetFilterButton = (ImageView) dialogView.findViewById (R.id.ImageView_reset_filter);

        // Search box.
        final EditText searchField = (EditText) dialogView.findViewById (R.id.EditText_search);
        searchField.addTextChangedListener (new TextWatcher()
        {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {
                // Empty
            }
        
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                // Empty
            }

            @Override
            public void afterTextChanged (Editable s)
            {
                // The filter text is trimmed, so spaces alone count as no filter. While a filter
                // is active, the select-all box is hidden and the reset button is shown.
                String filterString = s.toString().trim();
                memberAdapter.filterMembers (filterString);

                if (TextUtils.isEmpty (filterString))
                {
                    resetFilterButton.setVisibility(View.GONE);
                    selectAllCheckBox.setVisibility(View.VISIBLE);
                }
                else
                {
                    resetFilterButton.setVisibility(View.VISIBLE);
                    selectAllCheckBox.setVisibility (View.GONE);
                }
            }
        });
        // Search, done, a null action, a missing key event or Enter all hide the keyboard and
        // consume the action. The filter itself already follows every keystroke.
        searchField.setOnEditorActionListener (new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction (TextView v, int action, KeyEvent event)
                {
                    if ((action == EditorInfo.IME_ACTION_SEARCH)
                            || (action == EditorInfo.IME_ACTION_DONE)
                            || (action == EditorInfo.IME_NULL)
                            || (event == null) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    {
                        UiUtils.hideKeyboardAndRestore(SendMessageViaEmailActivity.this, searchField);
                        return true;
                    }

                    return false;
                }
            });

        // Reset filter listener.
        resetFilterButton.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // Setting the text to null fires afterTextChanged with an empty string, which
                // filters again and brings back the select-all box.
                memberAdapter.filterMembers (null);        // Show all members again
                resetFilterButton.setVisibility(View.GONE);
                searchField.setText (null);
            }
        });

        // Any checked-change listener is cleared before the state is set, so this setup triggers
        // no handler. The select-all action is a click listener, fired only by user taps.
        selectAllCheckBox.setOnCheckedChangeListener (null);
        if (memberAdapter != null && memberAdapter.isAllSelected())
        {
            selectAllCheckBox.setChecked (true);
        }
        else
        {
            selectAllCheckBox.setChecked (false);
        }
        selectAllCheckBox.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                if (memberAdapter != null)
                {
                    // isChecked already reflects the tap. Selecting all also clears the search, so
                    // every now-ticked member is visible; deselecting keeps the filter.
                    if (selectAllCheckBox.isChecked ())
                    {
                        memberAdapter.selectAll();
                        memberAdapter.filterMembers (null);        // Show all members again
                        resetFilterButton.setVisibility(View.GONE);
                        searchField.setText (null);
                    }
                    else
                    {
                        memberAdapter.deselectAll();
                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder (SendMessageViaEmailActivity.this);
        builder.setIcon (R.drawable.ic_launcher);
        builder.setView (dialogView);
        builder.setCancelable (true);
        builder.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                alertDialog.dismiss();
                // members becomes the adapter's list, so the dialog's ticks are now the source for
                // both the chips and the recipients.
                members = memberAdapter.getMembers();
                prepareChipViews();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick (DialogInterface dialog, int which)
            {
                alertDialog.dismiss();
            }
        });

        // alertDialog is shared with this screen's other dialogs; one still open is closed before
        // the field is replaced.
        if (alertDialog != null)
        {
            alertDialog.dismiss();
        }
        alertDialog = builder.create ();
        alertDialog.setCanceledOnTouchOutside (true);

        // Show Dialog.
        alertDialog.show ();
    }

    /**
     * On a fresh start it reads the entity fields and the JSON member list from the intent; on
     * recreation it reads them from the saved bundle. It finishes at once if no list was found.
     * Otherwise it sets up the adapter, the sender, the add-member taps and the chips.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        Logger.logMessage ("SendMessageViaEmailActivity", "onCreate()");
        setContentView (R.layout.activity_send_message_paid_event);

        if (savedInstanceState == null)
        {
            // Activity created afresh.
            Intent args = getIntent();
            if (args != null && (args.getExtras() != null))
            {
                entityId = args.getStringExtra ("SendMessageViaEmailActivity#ENTITY_ID");
                entityType = args.getStringExtra ("SendMessageViaEmailActivity#ENTITY_TYPE");

                String personListStr = args.getStringExtra ("SendMessageViaEmailActivity#MEMBER_LIST");
                if (! TextUtils.isEmpty (personListStr))
                {
                    // Gson needs the TypeToken to build an ArrayList of PaidEventMember rather
                    // than a list of generic maps.
                    members = new Gson ().fromJson (personListStr, new TypeToken<ArrayList<PaidEventMember>>() {}.getType ());
                }
            }

        }
        else
        {
            // Activity recreated. Get all the relevant data from the saved bundle.
            entityId = savedInstanceState.getString("SendMessageViaEmailActivity#ENTITY_ID");
            entityType = savedInstanceState.getString ("SendMessageViaEmailActivity#ENTITY_TYPE");

            String personListStr = savedInstanceState.getString ("SendMessageViaEmailActivity#MEMBER_LIST");
            if (! TextUtils.isEmpty (personListStr))
            {
                members = new Gson ().fromJson (personListStr, new TypeToken<ArrayList<PaidEventMember>>() {}.getType ());
            }
        }

        // With no member list there is nothing to pick from, so the screen closes before any view
        // lookups.
        if (members == null)
        {
            finish ();
            return;
        }

        if (memberAdapter != null)
        {
            memberAdapter.replaceMembers (members);
        }
        else
        {
            memberAdapter = new MemberAdapter (members);
        }

        // The sender starts detached; onResume gives it this activity.
        emailSender = new EmailSender ();

        getSupportActionBar().setDisplayHomeAsUpEnabled (true);
        chipScrollView = (HorizontalScrollView) findViewById (R.id.HorizontalFlowLayout_add_member);
        addMemberText = (TextView) findViewById (R.id.TextView_add_member_text);
        addMemberContainer = (RelativeLayout) findViewById (R.id.RelativeLayout_add_member_text_container);

        findViewById (R.id.ImageView_add_member_plus).setOnClickListener (new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    showTeamMembers ();
                }
            });

        addMemberText.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                showTeamMembers ();
            }
        });

        // Touching the scroll area hides the keyboard. Returning false lets the view handle the
        // touch as usual.
        findViewById (R.id.activity_send_message_scroll_view).setOnTouchListener (new View.OnTouchListener()
        {
            @Override
            public boolean onTouch (View v, MotionEvent event)
            {
                UiUtils.hideKeyboard(SendMessageViaEmailActivity.this, findViewById(R.id.activity_send_message_scroll_view));

                return false;
            }
        });

        // Prepare the chip views.
        chipViews = new HashMap<String, RelativeLayout>();
        // prepareChipViews needs chipViews and the views looked up above. It shows chips for any
        // members already selected in the incoming list.
        prepareChipViews();

        UiUtils.hideKeyboard (this, addMemberText);
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // The menu is cleared first so it holds only the inflated item, whose icon is swapped to
        // the send drawable.
        menu.clear();
        getMenuInflater ().inflate (R.menu.icon_menu, menu);
        MenuItem item = menu.findItem (R.id.menu_icon);
        if (item != null)
        {
            item.setIcon (R.drawable.ic_send);
        }
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public void onDestroy ()
    {
        // Resets the service that sendEmail obtains through RequestManager.
        RequestManager.getInstance ().resetSendMessagePaidEventService();
        super.onDestroy ();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Home closes the screen. The send item validates the input, builds the request and sends
        // it. Every case still ends in the superclass call.
        switch (item.getItemId ())
        {
            case android.R.id.home        :
            {
                finish ();
                break;
            }

            case R.id.menu_icon                 :
            {
                // Check if atleast one member is selected.
                if (chipViews.isEmpty())
                {
                    // No chips means no recipient, so the user is told to pick one and nothing is
                    // sent.
                    showAlertDialog (createAlertDialogBuilder()
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.select_any_recipient)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                alertDialog.dismiss();
                            }
                        })
                    );

                    break;
                }

                // Check if the message is entered.
                String message = ((EditText) findViewById (R.id.EditText_message)).getText ().toString();
                // Only an empty message is rejected, so a message of spaces passes. The dialog's
                // OK puts focus back in the message field.
                if (TextUtils.isEmpty (message))
                {
                    showAlertDialog (createAlertDialogBuilder()
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.message_missing_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick (DialogInterface dialog, int which)
                                    {
                                        alertDialog.dismiss ();
                                        findViewById (R.id.EditText_message).requestFocus ();
                                    }
                                })
                    );

                    break;
                }
                                
                MessageRequest request = new MessageRequest();
                if (! TextUtils.isEmpty (entityId))
                {
                    request.entityId = entityId;
                }

                if (! TextUtils.isEmpty (entityType))
                {
                    request.entityType = entityType;
                }

                // Participants are the emails of members still flagged selected. This matches the
                // chips because the picker's OK and chip removal both update these flags. The
                // subject is not checked and may be empty.
                request.participants = new ArrayList<> ();
                request.message = message;
                request.subject = ((EditText) findViewById (R.id.EditText_subject)).getText ().toString();

                for (PaidEventMember p : members)
                {
                    // Send request only for those recipients for which the chip is added.
                    if (p != null)
                    {
                        if (p.isSelected)
                        {
                            request.participants.add (p.email);
                        }
                    }
                }

                // Send message.
                getEmailSender().sendEmail (request);

                break;
            }

            default                             :
            {
            }
        }

        return super.onOptionsItemSelected (item);
    }

    @Override
    protected void onPause ()
    {
        // Closes any open dialog and detaches the sender, so replies arriving while paused only
        // reset state.
        super.onPause ();
        Logger.logMessage ("SendMessageViaEmailActivity", "onPause()");

        if (alertDialog != null)
        {
            alertDialog.dismiss ();
        }

        getEmailSender().setActivity (null);
    }

    @Override
    public void onResume ()
    {
        super.onResume ();
        Logger.logMessage ("SendMessageViaEmailActivity", "onResume()");

        getEmailSender().setActivity (this);
    }
    
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        Logger.logMessage ("SendMessageViaEmailActivity", "onSaveInstanceState()");
        
        // Members are stored as JSON under the same key the intent uses, so onCreate parses both
        // sources the same way. Without a list, the key is left out and recreation finishes the
        // screen.
        if (members != null)
        {
            String personListStr = new Gson ().toJson (members, new TypeToken<ArrayList<PaidEventMember>>() {}.getType());
            outState.putString ("SendMessageViaEmailActivity#MEMBER_LIST", personListStr);
        }
                    
        outState.putString ("SendMessageViaEmailActivity#ENTITY_ID", entityId);
        outState.putString ("SendMessageViaEmailActivity#ENTITY_TYPE", entityType);
        
        super.onSaveInstanceState (outState);
    }

}
