/*
 * Shows team members, and when optionSelected is 0 also groups, as a sectioned list where the user
 * ticks recipients, then hands the picks on according to that option. onCreate reads its settings
 * from saved state or the intent and posts a message with what 1. MemberListHandler then builds
 * memberItems from the application's groups and people and gives them to MemberListAdapter, which
 * keeps the picked IDs and rows and rebuilds its visible rows whenever the search text changes.
 * The done button either opens chat-group creation, sends the picked IDs through
 * MessagingGroupUpdater, or opens the send-message screen with the targets stored on the
 * application. The static instance field is shared by the handler, the adapter and the network
 * callbacks. onResume and onActivityResult attach the activity to the updater and onPause detaches
 * it, so a reply that arrives while paused only resets the busy flag and progress indicator and
 * shows no dialog.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.Group;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.TargetItem;
import com.brirorix.instateam.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemberListToSendMsgActivity extends BaseActivity {
    private static final String TAG = "MemberListToSendMsgActivity";
    /**
     * Static handle to the live activity, used by the handler, the adapter's image and title code
     * and the network callbacks. onCreate and onActivityResult set it. onDestroy clears it only
     * while it still points to the instance being destroyed, so a newer instance keeps its value
     * when an older one goes away.
     */
    private static MemberListToSendMsgActivity instance;
    private MemberListAdapter adapter;
    /**
     * Full unfiltered list built by MemberListHandler: each section title followed by its group or
     * person items. The adapter's filter always starts again from this list, and
     * getSelectedPersons and getSelectedGroups look picks up here, so items hidden by the current
     * search still resolve.
     */
    private ArrayList<TargetItem>   memberItems;
    private AlertDialog             dialog;
    private CustomRecyclerView      recyclerView;
    private Resources               resources;
    private String                  teamId;
    private String                  groupId;
    /**
     * Privilege flags from the caller. When optionSelected is 0, MemberListHandler passes them
     * with flag 4096 to Person.hasPrivilege to decide whether unregistered members are listed at
     * all.
     */
    private int                     privilege;
    /**
     * True while a member update request is in flight, so a second tap on the done button starts
     * no second request. Every early return in updateMessagingGroupMembers and both callback paths
     * set it back to false.
     */
    private boolean                 updatingMembers = false;
    /**
     * Set by onActivityResult for request code 1 and read by the onResume that follows it, which
     * restores the picks made before the send screen opened; onResume always clears it again.
     */
    private boolean                 returningFromSend = false;
    /**
     * Chooses the flow. With 0, groups are listed and unregistered people are hidden without the
     * privilege, and the done button opens the send-message screen. With 1 the done button opens
     * chat-group creation. With 2 it sends the picked person IDs for the messaging group in
     * groupId. Any other value lists no groups and behaves like 0 on the done button.
     */
    private byte                    optionSelected = 0;
    /**
     * Comma-separated person IDs to preselect, for example "p1,p2"; null preselects nothing. The
     * adapter splits it on creation and again on every setItems, so each re-render resets the
     * person picks to this list.
     */
    private String                  selectedParticipantIds;
    /**
     * Maps a person ID to the searchable name built by buildMemberNames. A person row whose ID has
     * no entry never matches a non-empty search.
     */
    private HashMap<String, String> memberNames;
    private MessagingGroupUpdater   messagingUpdater;
    private MemberListHandler handler;
    private EditText                searchField;
    private ImageView               clearSearchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage(TAG, "onCreate()");
        setContentView(R.layout.activity_memberlist_to_send_msg);
        // instance must be set before buildMemberNames, which reaches the application through it.
        instance = this;
        buildMemberNames();
        // A recreated activity restores the five values saved by onSaveInstanceState; the intent
        // extras are only read on a first start.
        if (savedInstanceState != null) {
            teamId = savedInstanceState
                    .getString("MemberListToSendMsgActivity#TEAM_ID");
            selectedParticipantIds = savedInstanceState
                    .getString("MemberListToSendMsgActivity#PARTICIPENTS_IDS_SELETED");
            optionSelected = savedInstanceState
                    .getByte("MemberListToSendMsgActivity#OPTION_SELECTED");
            groupId = savedInstanceState
                    .getString("MemberListToSendMsgActivity#GROUP_ID");
            privilege = savedInstanceState
                    .getInt( "MemberListToSendMsgActivity#PRIVILEGE" );
        } else {
            Intent intent = getIntent();
            // With no extras at all, every field keeps its default: teamId and groupId stay null
            // rather than the empty string the per-key branches assign, while optionSelected and
            // privilege stay 0.
            Bundle extras = ( intent != null && intent.getExtras() != null ) ? intent.getExtras() : null;
            if ( extras != null ) {
                if (extras
                        .containsKey("MemberListToSendMsgActivity#TEAM_ID")) {
                    teamId = extras
                            .getString("MemberListToSendMsgActivity#TEAM_ID");
                } else {
                    teamId = "";
                }
                if (extras
                        .containsKey("MemberListToSendMsgActivity#OPTION_SELECTED")) {
                    optionSelected = extras.getByte(
                            "MemberListToSendMsgActivity#OPTION_SELECTED");
                } else {
                    optionSelected = 0;
                }
                if (extras.containsKey(
                    "MemberListToSendMsgActivity#PARTICIPENTS_IDS_SELETED")) {
                    selectedParticipantIds = extras.getString(
                    "MemberListToSendMsgActivity#PARTICIPENTS_IDS_SELETED");
                } else {
                    selectedParticipantIds = null;
                }
                if (extras
                        .containsKey("MemberListToSendMsgActivity#GROUP_ID")) {
                    groupId = extras
                            .getString("MemberListToSendMsgActivity#GROUP_ID");
                } else {
                    groupId = "";
                }
                // getInt gives 0 when the key is absent, which means no privilege flags.
                privilege = extras.getInt( "MemberListToSendMsgActivity#PRIVILEGE" );
            }
        }
        // The handler is created on the main thread, so it posts to the main looper. It has to
        // exist before the render message below is sent.
        handler = new MemberListHandler(this);
        // The action bar title depends on optionSelected, so this call comes after that value is
        // read.
        initActionbarItems();
        bindViews();
        // what = 1 renders the member list
        Message message = instance.handler.obtainMessage(1, memberItems);
        // The message is handled on a later pass of the main loop, after onCreate has returned and
        // bindViews has set recyclerView. Its obj, memberItems, is still null on a first start,
        // and handleMessage never reads it.
        instance.handler.sendMessage(message);
    }

    /**
     * Fills memberNames with one entry per person, keyed by person ID, taken from
     * PersonWrapper.removeYou over all members. Each value is the first name and then the last
     * name, each followed by a space. First name "Ann" and last name "Lee" give "Ann Lee ", and a
     * null last name gives "Ann ". The filter splits on spaces, and the trailing space leaves no
     * empty word. A missing application, wrapper or list leaves the map empty.
     */
    private void buildMemberNames() {
        Logger.logLine( TAG, "groupFamilyMemberNamesForEveryPerson()");
        // A fresh map replaces any earlier one; the capacity of 1 is only a starting size and it
        // grows as names are added.
        memberNames = new HashMap<>( 1 );
        MainApplication app = (MainApplication) instance.getApplication();
        if ( app != null ) {
            PersonWrapper personWrapper = app.getPersonWrapper();
            if ( personWrapper != null ) {
                ArrayList<Person> persons = PersonWrapper.removeYou( personWrapper.getAllMembers( ));
                if ( persons != null ) {
                    for ( Person p : persons ) {
                        StringBuilder sb = new StringBuilder( );
                        if ( p.firstName != null ) {
                            sb.append( p.firstName + " " );
                        }
                        if ( p.lastName != null ) {
                            sb.append( p.lastName + " ");
                        }
                        // A person with both names null gets an empty string, which the filter
                        // treats as no name and never matches.
                        memberNames.put( p.id, sb.toString( ));
                    }
                }
            }
        }
    }

    /**
     * Binds the list and the search controls. Typing filters the adapter on every change, the
     * clear button appears only while the trimmed text is non-empty, and the keyboard hides on an
     * editor action or when the list is touched.
     */
    private void bindViews() {
    	Logger.logLine(TAG, "bindViews()");
        recyclerView = (CustomRecyclerView) findViewById(R.id.RecyclerView_member_list_to_send_msg);
        NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        resources = getResources();
        searchField = (EditText) findViewById( R.id.EditText_member_search );
        clearSearchButton = (ImageView) findViewById( R.id.ImageView_reset_member_filter );
        searchField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
            }
            @Override
            public void afterTextChanged( Editable s ) {
                // Because the text is trimmed, a query made only of spaces counts as empty, which
                // restores the full list and hides the clear button. Before the first render the
                // adapter is still null, and only the button visibility changes.
                String filter = s.toString( ).trim( );
                if ( adapter != null ) {
                    adapter.filter ( filter );
                }
                if ( TextUtils.isEmpty( filter )) {
                    clearSearchButton.setVisibility( View.GONE );
                } else {
                    clearSearchButton.setVisibility( View.VISIBLE );
                }
            }
        });
        searchField.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                // Consumes search, done, IME_NULL and a hardware Enter, hiding the keyboard each
                // time. The null check on event comes before getKeyCode because IME actions can
                // arrive without a KeyEvent, and calling getKeyCode on null would throw.
                if ( actionId == EditorInfo.IME_ACTION_SEARCH ||
                     actionId == EditorInfo.IME_ACTION_DONE ||
                     actionId == EditorInfo.IME_NULL ||
                     event == null || event.getKeyCode( ) == KeyEvent.KEYCODE_ENTER ) {
                    UiUtils.hideKeyboard( instance, searchField );
                    return true;
                }
                return false;
            }
        });
        clearSearchButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // filter(null) restores every item of memberItems. setText(null) then fires
                // afterTextChanged with empty text, which filters to the full list once more and
                // leaves the button hidden.
                if ( adapter != null ) {
                    adapter.filter( null );
                }
                clearSearchButton.setVisibility( View.GONE );
                searchField.setText( null );
            }
        });
        recyclerView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                // Returns false so the touch still reaches the list and scrolling and row clicks
                // keep working; hiding the keyboard is only a side effect.
                UiUtils.hideKeyboard( instance, searchField );
                return false;
            }
        });
    }

    private ImageLoader imageLoader;
    /**
     * Fetches the library's shared ImageLoader on first use and keeps it for later rows.
     */
    private ImageLoader getImageLoader( ) {
    	if ( imageLoader == null ) {
    		imageLoader = ImageLoader.getInstance( );
    	}
    	return imageLoader;
    }

    private DisplayImageOptions displayOptions;
    /**
     * Built once and shared by every avatar. The person icon stands in while loading, for an empty
     * URI and on failure. Bitmaps are cached in memory and on disk, decoded as ARGB_8888, and
     * drawn by CircleBitmapDisplayer as a circle with a light gray stroke of width 1.
     */
    private DisplayImageOptions getDisplayOptions( ) {
    	if ( displayOptions == null ) {
    		final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    		builder.showImageOnLoading(R.drawable.ic_action_person);
    		builder.showImageForEmptyUri(R.drawable.ic_action_person);
    		builder.showImageOnFail(R.drawable.ic_action_person);
    		builder.cacheInMemory(true);
    		builder.cacheOnDisk(true);
    		builder.bitmapConfig(Bitmap.Config.ARGB_8888);
    		builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
    		displayOptions = builder.build();
    	}
    	return displayOptions;
    }

    /**
     * Created lazily and kept for the activity's life, so onPause, onResume, onActivityResult and
     * the done button all work on the same updater and its activity field.
     */
    private MessagingGroupUpdater getMessagingUpdater( ) {
    	if ( messagingUpdater == null ) {
    		messagingUpdater = new MessagingGroupUpdater();
    	}
    	return messagingUpdater;
    }

    /**
     * Sends the picked member IDs for a messaging group to the server and reports the outcome in
     * dialogs. Its activity field is the attach state: null while the screen is paused, and the
     * callbacks then skip every dialog.
     */
    public class MessagingGroupUpdater {
    	private Activity activity;

        public void setActivity ( Activity activity ) {
            this.activity = activity;
        }

        /**
         * Runs only when no update is already in flight. It sets the busy flag, and returns with
         * the flag reset when detached or offline. Otherwise it shows progress, records the
         * Retrofit call in networkCalls and enqueues it. ids is the comma-joined list built by the
         * done button, for example "a,b".
         */
        public void updateMessagingGroupMembers( String groupId, String ids ) {
            Logger.logMessage( TAG, "updateMessagingGroupMembers" );
            if ( !instance.updatingMembers ) {
                instance.updatingMembers = true;
                if ( activity == null ) {
                    instance.updatingMembers = false;
                    return;
                }
                // When offline, isNetworkAvailable has already hidden progress and shown its own
                // dialog, so this path only resets the flag.
                if ( !isNetworkAvailable()) {
                    instance.updatingMembers = false;
                    return;
                }
                instance.showProgressIndicator();
                Call<CommonResponse> c = RequestManager.getInstance( )
                                                                  .getUpdateMembersToMessagingGroupService( activity )
                                                                  .updateMembers( groupId, ids );
                // The call stays in networkCalls while it is pending; each callback path removes
                // it again.
                networkCalls.add( c );
                c.enqueue( new Callback<CommonResponse>( ) {
                    @Override
                    public void onFailure( Call<CommonResponse> c, Throwable t ){
                        Logger.logMessage( TAG, "updateMembersToMessagingGroup: error case" );
                        // The cached service on RequestManager is reset on both outcomes, before
                        // the activity check, so this also happens while the screen is paused.
                        RequestManager.getInstance( ).resetGetUpdateMembersToMessagingGroupService( );
                        if ( instance != null ) {
                            // Detached case: clears the progress indicator, the busy flag and the
                            // call entry, then returns just below without any dialog. For an
                            // attached activity the same three steps run after the check instead,
                            // so every path ends with the flag reset.
                            if ( activity == null ) {
                                instance.hideProgressIndicator( );
                                instance.updatingMembers = false;
                                networkCalls.remove( c );
                            }
                        }
                        if ( activity == null ) {
                            return;
                        }
                        networkCalls.remove( c );
                        instance.updatingMembers = false;
                        instance.hideProgressIndicator( );
                        // In Retrofit a cancelled call also ends in onFailure; the isCanceled
                        // check keeps that from showing the network-error dialog.
                        if ( !c.isCanceled( )) {
                            final Bundle bundle = new Bundle( 2 );
                            bundle.putString( "MemberListToSendMsgActivity#DIALOG_TITLE", resources.getString( R.string.app_name ) );
                            bundle.putString( "MemberListToSendMsgActivity#DIALOG_MESSAGE", resources.getString( R.string.network_error ) );
                            // Dialog kind 1 only offers OK, which dismisses it.
                            instance.showCustomDialog( 1, bundle );
                        }
                    }
                    @Override
                    public void onResponse( Call<CommonResponse> c, Response<CommonResponse> apiResponse ) {
                        Logger.logMessage( TAG, "updateMembersToMessagingGroup: success case" );
                        RequestManager.getInstance( ).resetGetUpdateMembersToMessagingGroupService( );
                        if ( instance != null ) {
                            if ( activity == null ) {
                                instance.hideProgressIndicator();
                                instance.updatingMembers = false;
                                networkCalls.remove( c );
                            }
                        }

                        if ( activity == null ) {
                            return;
                        }
                        networkCalls.remove( c );
                        instance.updatingMembers = false;
                        instance.hideProgressIndicator();
                        // A null response or a non-2xx HTTP reply is reported with the error
                        // body's message when parseCommonResponse yields one with an error, and
                        // otherwise with the generic network-error text.
                        if ( apiResponse == null || !apiResponse.isSuccessful() ) {
                            if ( apiResponse != null ) {
                                Logger.logMessage( TAG, "updateMembersToMessagingGroup(): Un-success Case: " +
                                        apiResponse.message( ));
                                CommonResponse errorResponse = ResponseParser.parseCommonResponse(apiResponse.errorBody());
                                if ( errorResponse != null && errorResponse.error != null ) {
                                    Logger.logMessage( TAG, "code = " + errorResponse.error.code );
                                    Logger.logMessage( TAG, "msg = " + errorResponse.error.msg );
                                    showMessageText(errorResponse.error.msg);
                                } else {
                                    showMessageRes(R.string.network_error);
                                }
                            } else {
                                Logger.logMessage(TAG, "updateMembersToMessagingGroup(): Un-success Case");
                                showMessageRes(R.string.network_error);
                            }
                        } else {
                            CommonResponse response = apiResponse.body( );
                            if ( response != null ) {
                                // A 2xx reply still carries its own status, and only 200 counts as
                                // success. That case opens dialog kind 99, whose OK button returns
                                // RESULT_OK and closes the screen. Any other status shows the
                                // body's error message, and shows nothing when error or the body
                                // is null.
                                if ( response.status == 200 ) {
                                    Logger.logMessage( TAG, "updateMembersToMessagingGroup: success : 200" );
                                    final Bundle bundle = new Bundle( 2 );
                                    bundle.putString( "MemberListToSendMsgActivity#DIALOG_TITLE", resources.getString( R.string.app_name ) );
                                    bundle.putString( "MemberListToSendMsgActivity#DIALOG_MESSAGE", resources.getString( R.string.members_list_updated_successfully ) );
                                    instance.showCustomDialog( 99, bundle );
                                } else {
                                    Logger.logMessage( TAG, "updateMembersToMessagingGroup: success: error" );
                                    if ( response.error != null ) {
                                        Logger.logMessage( TAG, "code= " + response.error.code );
                                        Logger.logMessage( TAG, "msg= " + response.error.msg );
                                        showMessageText( response.error.msg );
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Returns false silently when detached. When attached but offline, it hides progress and
         * shows the not-available dialog before returning false, so callers only need to reset
         * their own state.
         */
        private boolean isNetworkAvailable( ) {
        	if ( activity == null ) {
        		return false;
        	}
        	if ( !NetworkUtils.isNetworkAvailable( activity ) ) {
        		Logger.logMessage( TAG, "isNetworkAvailable(): No N/w Available" );
        		instance.hideProgressIndicator();
        		final Bundle bundle = new Bundle(2);
        		bundle.putString("MemberListToSendMsgActivity#DIALOG_TITLE", activity.getResources().getString(R.string.network_not_available_title));
        		bundle.putString("MemberListToSendMsgActivity#DIALOG_MESSAGE", activity.getResources().getString(R.string.network_not_available_msg));
        		instance.showCustomDialog(1, bundle);
        		return false;
        	}
        	return true;
        }
    }

    /**
     * Adapter over rows, the currently visible part of memberItems. Picks are kept in two pairs:
     * ID lists, which drive the check marks and the action bar title, and TargetItem row lists,
     * which getSelectedRows hands on. Through clicks, picking a group drops every person pick and
     * any other group, and picking a person drops the group pick, so the two kinds are not chosen
     * together.
     */
    private class MemberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Public because the done button passes it to openSendMessage as it stands, filtered or
         * not.
         */
        public ArrayList<TargetItem> rows;
        private ArrayList<TargetItem> selectedPersonRows = new ArrayList<TargetItem>( );
        private ArrayList<TargetItem> selectedGroupRows = new ArrayList<TargetItem>( );
        private ArrayList<String> selectedPersonIds;
        private ArrayList<String> selectedGroupIds;

        /**
         * Copies rowItems, so later filtering replaces only this adapter's list. A non-null
         * selectedIdsStr is split on commas, so "a,b" preselects a and b. Group picks always start
         * empty. The row lists are not filled for preselected IDs; rows are only added by later
         * clicks.
         */
        public MemberListAdapter( ArrayList<TargetItem> rowItems, String selectedIdsStr ) {
            rows = new ArrayList<TargetItem>( rowItems );
            if ( selectedIdsStr == null ) {
                selectedPersonIds = new ArrayList<String>( 1 );
            } else {
                selectedPersonIds = new ArrayList<String>(Arrays.asList( selectedIdsStr.split( "," )));
            }
            selectedGroupIds = new ArrayList<String>( 1 );
        }

        /**
         * Holds one person row: name, check box, a second line naming children or parents, avatar
         * with its load spinner, admin label and initials text.
         */
        private class PersonViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public CheckBox checkBox;
            public TextView childNameView;
            public ImageView avatarView;
            public ProgressBar progressBar;
            private RelativeLayout rootView;
            public TextView adminView;
            public TextView initialsView;

            public PersonViewHolder( View itemView ) {
                super( itemView );
                this.nameView = (TextView) itemView.findViewById(R.id.TextView_team_member_name);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_team_member);
                this.childNameView = (TextView) itemView.findViewById(R.id.TextView_child_name);
                this.avatarView = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                this.progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
                this.rootView = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
                this.adminView = (TextView) itemView.findViewById(R.id.TextView_admin);
                this.initialsView = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
            }
        }

        /**
         * Uses the same row layout as a person but binds only the name, check box, avatar, spinner
         * and root view.
         */
        private class GroupViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public CheckBox checkBox;
            public ImageView avatarView;
            public ProgressBar progressBar;
            private RelativeLayout rootView;

            public GroupViewHolder( View itemView ) {
                super( itemView );
                this.nameView = (TextView) itemView.findViewById(R.id.TextView_team_member_name);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_team_member);
                this.avatarView = (ImageView) itemView.findViewById(R.id.ImageView_sender_img);
                this.progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
                this.rootView = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_root_view_select_team_member_row);
            }
        }

        /**
         * Section title row with a select-all check box.
         */
        private class TitleViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public CheckBox checkBox;
            public TitleViewHolder( View itemView ) {
                super( itemView );
                this.titleView = (TextView) itemView.findViewById( R.id.text_view_title );
                this.checkBox = (CheckBox) itemView.findViewById( R.id.CheckBox_select_item );
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            if ( viewType == 1 ) {
                View v = LayoutInflater.from( parent.getContext( ))
                                       .inflate( R.layout.row_for_send_message_dialog, parent, false );
                return new GroupViewHolder( v );
            } else if ( viewType == 2 ) {
                View v = LayoutInflater.from( parent.getContext( ))
                                       .inflate( R.layout.row_for_send_message_dialog, parent, false );
                return new PersonViewHolder( v );
            } else if ( viewType == 0 ) {
                View v = LayoutInflater.from( parent.getContext( ))
                                       .inflate( R.layout.list_title, parent, false );
                return new TitleViewHolder( v );
            } else {
                throw new RuntimeException(getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        @Override
        public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int containerPosition ) {
            // containerPosition indexes rows, the filtered list, not memberItems.
            final TargetItem currentItem = rows.get( containerPosition );
            if ( viewHolder instanceof TitleViewHolder ) {
                final TitleViewHolder titleHolder = (TitleViewHolder) viewHolder;
                titleHolder.titleView.setText( currentItem.name );
                // The check box is made visible first and hidden again for a selected title,
                // because a recycled holder may still carry the hidden state from an earlier bind.
                titleHolder.checkBox.setVisibility( View.VISIBLE );
                if ( currentItem.selected ) {
                    titleHolder.checkBox.setVisibility( View.GONE );
                } else {
                    // A section title with a person type selects or deselects the whole section
                    if ( currentItem.count != -1 ) {
                        // Works out whether every member of this section is picked. Section
                        // members are the rows whose person.mPersonType equals the title's count,
                        // searched within rows, so while a search is active only the visible
                        // members count.
                        if (selectedPersonIds != null && selectedPersonIds.size() > 0) {
                            ArrayList<String> unitIds = new ArrayList<String>(1);
                            for (TargetItem unitItem : rows) {
                                if ( unitItem.person != null ) {
                                    if ( unitItem.person.mPersonType == currentItem.count ) {
                                        unitIds.add( unitItem.person.id );
                                    }
                                }
                            }
                            // Requires at least as many picks as section members, then counts
                            // pairs of a section ID and a picked ID that match ignoring case. The
                            // box is checked once the count reaches the section size: for a
                            // section of 3 with 2 picked the count is 2, so the box stays
                            // unchecked. The tag mirrors the checked state for the click handler.
                            if ( unitIds.size( ) > 0 && unitIds.size( ) <= selectedPersonIds.size( ) ) {
                                int unitSize = unitIds.size( );
                                int selectedPersonSize = selectedPersonIds.size( );
                                int allSelectedIdCount = 0;
                                for (int i = 0; i < unitSize; i++) {
                                    for (int j = 0; j < selectedPersonSize; j++) {
                                        if ( unitIds.get( i ).equalsIgnoreCase( selectedPersonIds.get( j ) )) {
                                            allSelectedIdCount++;
                                        }
                                    }
                                }
                                if (allSelectedIdCount >= unitSize) {
                                    titleHolder.checkBox.setChecked(true);
                                    titleHolder.checkBox.setTag(true);
                                } else {
                                    titleHolder.checkBox.setChecked(false);
                                    titleHolder.checkBox.setTag(false);
                                }
                            } else {
                                titleHolder.checkBox.setChecked(false);
                                titleHolder.checkBox.setTag(false);
                            }
                        } else {
                            titleHolder.checkBox.setChecked(false);
                            titleHolder.checkBox.setTag(false);
                        }
                        // The listener is set again on every bind, so it always refers to this
                        // binding's holder and currentItem.
                        titleHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A click clears any group pick, flips the stored tag and adds or
                                // removes this section's visible members. notifyDataSetChanged
                                // then rebinds, which works the box state and the title out again
                                // from the ID list.
                                if (v != null && v.getTag() != null) {
                                    selectedGroupIds.clear();
                                    selectedGroupRows.clear();
                                    boolean selected = (boolean) v.getTag();
                                    if (selected) {
                                        titleHolder.checkBox.setTag(false);
                                        selected = false;
                                    } else {
                                        titleHolder.checkBox.setTag(true);
                                        selected = true;
                                    }
                                    ArrayList<String> unitIds = new ArrayList<String>(1);
                                    ArrayList<TargetItem> unitItems = new ArrayList<TargetItem>(1);
                                    for (TargetItem unitItem : rows) {
                                        if (unitItem.person != null) {
                                            if (unitItem.person.mPersonType == currentItem.count) {
                                                unitIds.add(unitItem.person.id);
                                                unitItems.add(unitItem);
                                            }
                                        }
                                    }
                                    boolean personFound = false;
                                    if (selectedPersonIds != null && unitIds.size() > 0) {
                                        int selectedPersonSize = selectedPersonIds.size();
                                        int unitSize = unitIds.size();
                                        // With nothing picked yet, every section member is added
                                        // whatever the tag says.
                                        if (selectedPersonSize == 0) {
                                            for (int i = 0; i < unitSize; i++) {
                                                for (String personId : selectedPersonIds) {
                                                    if (personId.equalsIgnoreCase(unitIds.get(i))) {
                                                        personFound = true;
                                                        break;
                                                    }
                                                }
                                                if (!personFound) {
                                                    selectedPersonIds.add(unitIds.get(i));
                                                    selectedPersonRows.add(unitItems.get(i));
                                                }
                                                personFound = false;
                                            }
                                        } else {
                                            // When selecting, the inner j loop breaks after its
                                            // first pass, so each missing member is added once.
                                            // When clearing, the remove calls repeat
                                            // selectedPersonSize times, and removing an ID that is
                                            // already gone changes nothing. selectedPersonSize is
                                            // read before any adds, so the loop bounds do not move
                                            // while the list grows.
                                            for (int i = 0; i < unitSize; i++) {
                                                for (int j = 0; j < selectedPersonSize; j++) {
                                                    if (selected) {
                                                        for (String personId : selectedPersonIds) {
                                                            if (personId.equalsIgnoreCase(unitIds.get(i))) {
                                                                personFound = true;
                                                                break;
                                                            }
                                                        }
                                                        if (!personFound) {
                                                            selectedPersonIds.add(unitIds.get(i));
                                                            selectedPersonRows.add(unitItems.get(i));
                                                        }
                                                        personFound = false;
                                                        break;
                                                    } else {
                                                        selectedPersonIds.remove( unitIds.get( i ));
                                                        selectedPersonRows.remove( unitItems.get( i ));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    MemberListAdapter.this.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            } else if ( viewHolder instanceof GroupViewHolder ) {
                final GroupViewHolder groupHolder = (GroupViewHolder) viewHolder;
                // Binding reaches this branch only for view type 1, which getItemViewType gives
                // only when the item has a group.
                final Group group = currentItem.group;
                groupHolder.nameView.setText( group.name );
                final ProgressBar progressBar = groupHolder.progressBar;
        		// The spinner is hidden on every outcome of the load, but only while the view and
        		// its context still exist.
        		final ImageViewAware imageAwareAvatar = new ImageViewAware( groupHolder.avatarView, false );
        		instance.getImageLoader( ).displayImage(group.thumbnail, 
        				imageAwareAvatar, instance.getDisplayOptions(), 
        				new ImageFailListener(instance, imageAwareAvatar) {
            		@Override
            		public void onLoadingComplete( String imageUri, View view, Bitmap bitmap ) {
            			if ( view != null && view.getContext( ) != null ) {
            				if ( progressBar != null ) {
            					progressBar.setVisibility( View.GONE );
            				}
            			}
            		}
            		@Override
            		public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {
            			super.onLoadingFailed( imageUri, view, failReason );
            			if ( view != null && view.getContext( ) != null ) {
            				if ( progressBar != null ) {
            					progressBar.setVisibility( View.GONE );
            				}
            			}
            		}
            		@Override
            		public void onLoadingCancelled( String imageUri, View view ) {
            			super.onLoadingCancelled( imageUri, view );
            			if ( view != null && view.getContext( ) != null ) {
            				if ( progressBar != null ) {
            					progressBar.setVisibility( View.GONE );
            				}
            			}
            		}
        		});

                // The check mark uses contains, which matches case-sensitively, while the click
                // handler below searches ignoring case.
                if( selectedGroupIds != null && selectedGroupIds.contains( group.groupId )) {
                    groupHolder.checkBox.setChecked( true );
                } else {
                    groupHolder.checkBox.setChecked( false );
                }

                groupHolder.rootView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // isChecked reads the state set by the last bind. Picking a group that is
                        // not yet chosen replaces every pick, person or group, with this one; a
                        // group already in the list, ignoring case, is only ticked. Unpicking
                        // removes its ID and row, and notifyDataSetChanged redraws the other rows
                        // whose ticks were cleared.
                        boolean isChecked = groupHolder.checkBox.isChecked();
                        boolean groupFound = false;
                        if ( !isChecked ) {
                            for (String groupId : selectedGroupIds) {
                                if (groupId.equalsIgnoreCase(currentItem.group.groupId)) {
                                    groupFound = true;
                                    break;
                                }
                            }
                            if (!groupFound) {
                                selectedGroupIds.clear();
                                selectedPersonIds.clear();
                                selectedPersonRows.clear();
                                selectedGroupRows.clear();
                                selectedGroupIds.add(group.groupId);
                                selectedGroupRows.add(currentItem);
                            }
                            groupHolder.checkBox.setChecked(true);
                        } else {
                            selectedGroupIds.remove( group.groupId );
                            selectedGroupRows.remove( currentItem );
                            groupHolder.checkBox.setChecked( false );
                        }
                        MemberListAdapter.this.notifyDataSetChanged();
                    }
                });
            } else if ( viewHolder instanceof PersonViewHolder ) {
                final PersonViewHolder personHolder = (PersonViewHolder) viewHolder;
                final Person person = currentItem.person;
                // For a parent, the second line lists the children that PersonWrapper.getChilds
                // returns for memberId. Children Ann Lee and Ben Lee build "(Ann Lee, Ben Lee)",
                // which goes through String.format into childs_name_label; a single child uses
                // child_name_label. The line is hidden first and stays hidden when there are no
                // children, so a recycled row shows no stale text.
                if ( person.isParent( )) {
                    personHolder.childNameView.setVisibility ( View.GONE );
                    MainApplication application = (MainApplication) instance.getApplication( );
                    if ( application != null ) {
                        PersonWrapper wrapper = application.getPersonWrapper( );
                        if ( wrapper != null ) {
                            ArrayList<Person> childs = wrapper.getChilds ( person.memberId );
                            if ( childs != null && !childs.isEmpty( )) {
                                int childSize = childs.size( );
                                // The argument is only the builder's starting capacity, not a
                                // length limit.
                                StringBuilder childNames = new StringBuilder(childSize);
                                if (childSize > 0) {
                                    childNames.append("(");
                                }
                                for (int i = 0; i < childSize; i++) {
                                    Person child = childs.get(i);
                                    String name = child.getFullName();
                                    childNames.append(name);
                                    if (i == childSize - 1) {
                                        childNames.append(")");
                                    } else {
                                        childNames.append(", ");
                                    }
                                }
                                if (!TextUtils.isEmpty(childNames.toString())) {
                                    if ( childSize > 1 ) {
                                        personHolder.childNameView.setText(String.format(getResources().getString(
                                                R.string.childs_name_label), childNames.toString( )));
                                    } else {
                                        personHolder.childNameView.setText(String.format(getResources().getString(
                                            R.string.child_name_label), childNames.toString( )));
                                    }
                                    personHolder.childNameView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } else if ( person.isPlayer( )) {
                    personHolder.childNameView.setVisibility ( View.GONE );
                    // For a player the same is done with the parents from getParents, using
                    // parents_name_label for more than one and parent_name_label for one, and the
                    // line gets the secondary text colour.
                    PersonWrapper wrapper = ((MainApplication)instance.getApplication( )).getPersonWrapper( );
                    if ( wrapper != null ) {
                        ArrayList<Person> parents = wrapper.getParents( person.memberId );
                        if ( parents != null && !parents.isEmpty( )) {
                            int parentSize = parents.size( );
                            StringBuilder parentNames = new StringBuilder( parentSize );
                            if ( parentSize > 0 ) {
                                parentNames.append("(");
                            }
                            for (int i = 0; i < parentSize; i++) {
                                Person parent = parents.get(i);
                                String name = parent.getFullName();
                                parentNames.append(name);
                                if (i == parentSize - 1) {
                                    parentNames.append(")");
                                } else {
                                    parentNames.append(", ");
                                }
                            }
                            if (!TextUtils.isEmpty(parentNames.toString())) {
                                personHolder.childNameView.setVisibility(View.VISIBLE);
                                if (parentSize > 1) {
                                    personHolder.childNameView.setText(String.format(getResources().getString(
                                            R.string.parents_name_label), parentNames.toString()));
                                } else {
                                    personHolder.childNameView.setText(String.format(getResources().getString(
                                            R.string.parent_name_label), parentNames.toString()));
                                }
                                personHolder.childNameView.setTextColor(instance.getResources( ).getColor( R.color.secondary_text ));
                                personHolder.childNameView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // Other persons have no second line, and it is hidden for recycled rows.
                    personHolder.childNameView.setVisibility ( View.GONE );
                }

                personHolder.nameView.setText( person.getFullName());

                // contains matches case-sensitively, while the click handler below searches
                // ignoring case.
                if( selectedPersonIds != null && selectedPersonIds.contains( person.id )) {
                    personHolder.checkBox.setChecked( true );
                } else {
                    personHolder.checkBox.setChecked( false );
                }

                personHolder.rootView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // Picking clears any group pick and adds this person once; unpicking
                        // removes the ID and row. The rebind also refreshes the section title
                        // boxes and the action bar count.
                        boolean isChecked = personHolder.checkBox.isChecked( );
                        boolean personFound = false;
                        if ( !isChecked ) {
                            for (String personId : selectedPersonIds) {
                                if (personId.equalsIgnoreCase(person.id)) {
                                    personFound = true;
                                    break;
                                }
                            }
                            if (!personFound) {
                                selectedGroupIds.clear();
                                selectedGroupRows.clear();
                                selectedPersonIds.add(person.id);
                                selectedPersonRows.add(currentItem);
                            }
                            personHolder.checkBox.setChecked(true);
                        } else {
                            selectedPersonIds.remove( person.id      );
                            selectedPersonRows.remove( currentItem );
                            personHolder.checkBox.setChecked(false);
                        }
                        MemberListAdapter.this.notifyDataSetChanged( );
                    }
                });

                final ProgressBar progressBar = personHolder.progressBar;
                // Hidden first so a recycled row that now has an image does not keep the letters
                // of an earlier person.
                personHolder.initialsView.setVisibility(View.GONE);
                // A person without an image gets initials over an InitialsDrawable, 48 dp on each
                // side, coloured by AvatarColors from first and last name. A pending load on the
                // recycled row is cancelled and the spinner is hidden at once.
                if ( person.noImage ) {
                	instance.getImageLoader( ).cancelDisplayTask( personHolder.avatarView );
                	personHolder.initialsView.setVisibility( View.VISIBLE );
                    personHolder.initialsView.setText( person.getInitialNameLetters( ));
                    final int COLOR_SIZE = UiUtils.dpToPixels( 48.0F );
                    InitialsDrawable drawable = new InitialsDrawable(COLOR_SIZE, COLOR_SIZE, AvatarColors.getColorForNames(person.firstName, person.lastName),
                            Color.LTGRAY, 1.0F);
                    personHolder.avatarView.setImageDrawable( drawable );
                    progressBar.setVisibility(View.GONE);
                } else {
	                // A person with an image loads person.thumbnail into the circular avatar. The
	                // listener hides the spinner however loading ends, and for failures and
	                // cancels the ImageFailListener handling runs first.
	                final ImageViewAware imageAwareAvatar = new ImageViewAware( personHolder.avatarView, false );
	                instance.getImageLoader( ).displayImage(person.thumbnail, imageAwareAvatar, 
	                		instance.getDisplayOptions( ), new ImageFailListener( instance, imageAwareAvatar ) {
	            		@Override
	            		public void onLoadingComplete( String imageUri, View view, Bitmap bitmap ) {
	            		    if ( view != null && view.getContext( ) != null ) {
	                            if ( progressBar != null ) {
	                            	progressBar.setVisibility( View.GONE );
	                            }
	                        }
	            		}
	            		@Override
	            		public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {
	            			super.onLoadingFailed( imageUri, view, failReason );
	            			if ( view != null && view.getContext( ) != null ) {
	                            if ( progressBar != null ) {
	                            	progressBar.setVisibility( View.GONE );
	                            }
	                        }
	            		}
	            		@Override
	            		public void onLoadingCancelled( String imageUri, View view ) {
	            			super.onLoadingCancelled( imageUri, view );
	            			if ( view != null && view.getContext( ) != null ) {
	                            if ( progressBar != null ) {
	                            	progressBar.setVisibility( View.GONE );
	                            }
	                        }
	            		}
	                });
            	}

                // The admin label is set both ways on every bind, so recycled rows do not keep it.
                if ( person.admin ) {
                    personHolder.adminView.setVisibility( View.VISIBLE );
                } else {
                    personHolder.adminView.setVisibility( View.GONE );
                }
            }
            // Runs at the end of every bind. The action bar shows the number of picked persons,
            // otherwise the number of picked groups, otherwise the plain select-members title.
            // With 3 picked persons, members_selected_count is formatted with "3".
            if ( selectedPersonIds != null && selectedPersonIds.size() > 0 ) {
            	instance.getSupportActionBar().setTitle(String.format(instance.getResources( ).
                        getString(R.string.members_selected_count), "" + selectedPersonIds.size( )));
            } else if ( selectedGroupIds != null && selectedGroupIds.size() > 0 ) {
                instance.getSupportActionBar().setTitle(String.format(instance.getResources( ).
                        getString(R.string.members_selected_count), "" + selectedGroupIds.size( )));
            } else {
                instance.getSupportActionBar().setTitle( R.string.select_members );
            }
        }

        @Override
        public int getItemCount( ) {
            // Null rows count as an empty list.
            return rows == null ? 0 : rows.size();
        }

        @Override
        public int getItemViewType( int position ) {
            // A non-empty name marks a section title and is tested first, so a title is never
            // bound as a group or a person.
            TargetItem item = rows.get( position );
            if (!TextUtils.isEmpty(item.name)) {
                return 0;
            } else if ( item.group != null ) {
                return 1;
            } else if ( item.person != null ) {
                return 2;
            }
            return -1;
        }

        /**
         * Used on every re-render: copies the new items, resets person picks from the comma
         * string, clears group picks and redraws. The two row lists keep whatever entries they
         * already had.
         */
        public void setItems ( ArrayList<TargetItem> personList, String selectedPersonIds ) {
            rows = new ArrayList<TargetItem>( personList );
            if ( selectedPersonIds == null ) {
                this.selectedPersonIds = new ArrayList<String>();
            } else {
                this.selectedPersonIds = new ArrayList<String>(Arrays.asList( selectedPersonIds.split( "," )));
            }
            selectedGroupIds = new ArrayList<String>();
            notifyDataSetChanged( );
        }

        /**
         * Resolves picked group IDs to Group objects by searching memberItems, so groups hidden by
         * the current search are included. An ID matches exactly, the duplicate check ignores
         * case, the result follows the order of selectedGroupIds, and an ID with no item is
         * skipped. Nothing is returned when either list is null or empty.
         */
        public ArrayList<Group> getSelectedGroups( ) {
            ArrayList<Group> selectedGroupList = new ArrayList<Group>( );
            if ( selectedGroupIds != null && !selectedGroupIds.isEmpty( ) &&
            	 memberItems != null && !memberItems.isEmpty( )) {
                boolean groupFound = false;
                for ( String selectedGroupId : selectedGroupIds ) {
                    for ( TargetItem item : memberItems ) {
                        if ( item.group != null ) {
                            if ( !TextUtils.isEmpty( item.group.groupId )) {
                                if ( item.group.groupId.equals( selectedGroupId ) ) {
                                    for (Group group : selectedGroupList) {
                                        if (group.groupId.equalsIgnoreCase( item.group.groupId )) {
                                            groupFound = true;
                                            break;
                                        }
                                    }
                                    if (!groupFound) {
                                        selectedGroupList.add(item.group);
                                        Logger.logMessage(TAG,
                                                "getSelectedPersonList(): selectedId = " + selectedGroupId);
                                    }
                                    groupFound = false;
                                }
                            }
                        }
                    }
                }
            }
            return selectedGroupList;
        }

        /**
         * Group mode is decided by the row list, not by the ID list.
         */
        public boolean isGroupSelected( ) {
            return selectedGroupRows != null && !selectedGroupRows.isEmpty();
        }

        /**
         * Returns the live list rather than a copy; the done button only reads it.
         */
        public ArrayList<String> getSelectedPersonIds( ) {
            return selectedPersonIds;
        }

        /**
         * Works like getSelectedGroups, but for persons: each picked ID is looked up exactly in
         * memberItems, each person is added once (checked ignoring case), and the order follows
         * selectedPersonIds.
         */
        public ArrayList<Person> getSelectedPersons( ) {
            ArrayList<Person> selectedPersonList = new ArrayList<Person>( );
            if (selectedPersonIds != null && !selectedPersonIds.isEmpty()) {
                boolean personFound = false;
                for (String selectedId : selectedPersonIds) {
                    for (TargetItem item : memberItems) {
                        if (item.person != null) {
                            if (!TextUtils.isEmpty(item.person.id)) {
                                if (item.person.id.equals(selectedId)) {
                                    for (Person p : selectedPersonList) {
                                        if (p.id.equalsIgnoreCase(item.person.id)) {
                                            personFound = true;
                                            break;
                                        }
                                    }
                                    if (!personFound) {
                                        selectedPersonList.add(item.person);
                                        Logger.logMessage(TAG,
                                                "getSelectedPersonList(): selectedId = " + selectedId);
                                    }
                                    personFound = false;
                                }
                            }
                        }
                    }
                }
            }
            return selectedPersonList;
        }

        /**
         * Returns the live row list: the group rows while any group row is picked, otherwise the
         * person rows.
         */
        public ArrayList<TargetItem> getSelectedRows( ) {
            return isGroupSelected( ) ? selectedGroupRows : selectedPersonRows;
        }

        /**
         * Replaces both ID lists with the given lists, as passed, and redraws; the row lists stay
         * as they were. onResume uses it to restore picks after the send screen returns.
         */
        public void setSelection ( ArrayList<String> selectedPersonIds,
                        ArrayList<String> selectedGroupIds ) {
            this.selectedPersonIds = selectedPersonIds;
            this.selectedGroupIds = selectedGroupIds;
            notifyDataSetChanged( );
        }

        /**
         * Rebuilds rows from memberItems for a search string and returns whether any row is left.
         * Null or blank restores every item, titles included. Otherwise only person and group
         * items can match: their name is split on spaces, passed through UiUtils.buildSuffixes,
         * and kept when any resulting string starts with the query. With memberItems still null it
         * returns false and leaves rows alone.
         */
        public boolean filter ( String filterString ) {
            if ( memberItems == null ) {
                return false;
            }
            ArrayList<TargetItem> filteredItems = new ArrayList<>( );
            if ( filterString == null || filterString.trim( ).isEmpty( )) {
                for ( TargetItem item : memberItems ) {
                    filteredItems.add( item );
                }
            } else {
                // The query is lower-cased here but both sides are upper-cased at the comparison,
                // so "ANN", "ann" and "Ann" all find "Ann Lee ".
                filterString = filterString.trim( ).toLowerCase( Locale.getDefault( )); 
                for ( TargetItem item : memberItems ) {
                    if ( item.person != null ) {
                        String name = null;
                        if ( memberNames != null ) {
                        	name = memberNames.get( item.person.id );
                        }
                        if ( !TextUtils.isEmpty( name )) {
                            ArrayList<String> sepNames = new ArrayList<>(Arrays.asList( name.split( " " )));
                            sepNames = UiUtils.buildSuffixes( sepNames );
                            boolean found = false;
                            for ( String sepName : sepNames ) {
                                if ( sepName.toUpperCase( Locale.getDefault( )).startsWith( filterString.toUpperCase( Locale.getDefault( )))) {
                                    found = true;
                                    break;
                                }
                            }
                            if ( found ) {
                                // Matching rows are the items of memberItems themselves, so a row
                                // picked while filtering is the one removed when it is unpicked
                                // unfiltered, and the other way round.
                                filteredItems.add( item );
                            }
                        }
                    }
                    // A group item is tested independently of the person test above, on the
                    // group's own name.
                    if ( item.group != null && !TextUtils.isEmpty( item.group.name ) ) {
                        ArrayList<String> groupNames = new ArrayList<>(Arrays.asList(item.group.name.split(" ")));
                        groupNames = UiUtils.buildSuffixes( groupNames );
                        boolean found = false;
                        for ( String groupName : groupNames ) {
                            if ( groupName.toUpperCase( Locale.getDefault( )).startsWith( filterString.toUpperCase( Locale.getDefault( )) ) ) {
                                found = true;
                                break;
                            }
                        }
                        if ( found ) {
                            filteredItems.add( item );
                        }
                    }
                }
            }
            // Only rows is replaced, never memberItems, so clearing the search can always bring
            // back the full list.
            rows = filteredItems;
            boolean itemPresent = !filteredItems.isEmpty( );
            notifyDataSetChanged( );
            return itemPresent;
        }
    }

    /**
     * Renders the list on the main thread when a message with what 1 arrives. It holds the
     * activity weakly and also stops when the static instance is null, so a message left in the
     * queue after destruction does nothing.
     */
    private class MemberListHandler extends Handler {
        private WeakReference<Activity> activityRef;
        public MemberListHandler( Activity activity ) {
            this.activityRef = new WeakReference<Activity>( activity );
        }
        @Override
        public void handleMessage( Message msg ) {
            super.handleMessage( msg );
            Logger.logLine( TAG, "CustomHandler: handleMessage()" );
            if ( msg == null ) {
                return;
            }
            if ( activityRef.get( ) == null || instance == null ) {
                Logger.logLine( TAG, "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec" );
                return;
            }
            if ( msg.what == 1 ) {
                Logger.logLine( TAG, "CustomHandler: handleMessage(): RENDER_MEMBER_LIST" );
            	// destItems is built fresh from the application's groups and people, so each
            	// render reflects the current shared data.
            	MainApplication application = (MainApplication) getApplication( );
            	ArrayList<TargetItem> destItems = new ArrayList<>( );
            	// Groups come first, under one title, and only for option 0. That title is built
            	// with -1, the same value the binding tests count against before adding a
            	// select-all listener.
            	if ( optionSelected == 0 ) {
            		ArrayList<Group> groups = application.getGroups( );
            		if ( groups != null && !groups.isEmpty( )) {
            			if ( groups.size( ) == 1 ) {
            				destItems.add( new TargetItem( getResources( ).getString( R.string.group ), true, -1 ));
            			} else {
            				destItems.add( new TargetItem( getResources( ).getString( R.string.groups ), true, -1 ));
            			}
            			for ( Group group : groups ) {
            				destItems.add( new TargetItem( group ));
            			}
            		}
            	}
            	ArrayList<Person> members = application.getPeople( );
                ArrayList<Person> coaches            = new ArrayList<Person>( );
                ArrayList<Person> familyMembers      = new ArrayList<Person>( );
                ArrayList<Person> parents            = new ArrayList<Person>( );
                ArrayList<Person> othersMembers      = new ArrayList<Person>( );
                ArrayList<Person> deletedPlayers     = new ArrayList<Person>( );
            	// Each member goes into exactly one section, tested in this order: coach, parent,
            	// other member, past member, and everyone else as a family member. A member for
            	// whom both isCoach and isParent are true is therefore listed only among coaches.
            	if ( members != null && !members.isEmpty( )) {
                    for ( Person member : members ) {
                        // With option 0, an unregistered member is skipped unless
                        // Person.hasPrivilege accepts privilege for flag 4096.
                        if ( optionSelected == 0 && !member.isRegistered( ) && !Person.hasPrivilege( privilege,
                             4096 ) ) {
                            continue;
                        }
                        if ( member.isCoach( )) {
                            coaches.add( member );
                        } else if ( member.isParent( )) {
                            parents.add( member );
                        } else if ( member.isOtherMember( ) ) {
                            othersMembers.add( member );
                        } else if ( member.isPastMember( ) ) {
                            deletedPlayers.add( member );
                        } else {
                            familyMembers.add( member );
                        }
                    }
            	}
                // Person sections follow in the order coaches, members, parents, others, deleted
                // players. Each is added only when non-empty and gets a singular title for one
                // person, so two coaches appear under the coaches title and one under coach.
                if (!coaches.isEmpty()) {
                    if ( coaches.size() == 1) {
                        destItems.add(new TargetItem(getResources().getString(
                                R.string.coach), 1));
                    } else {
                        destItems.add(new TargetItem(getResources().getString(
                                R.string.coaches), 1));
                    }
                    for (Person coach : coaches) {
                        destItems.add(new TargetItem(coach));
                    }
                }
                if (!familyMembers.isEmpty()) {
                    if ( familyMembers.size() == 1) {
                        destItems.add(new TargetItem(getResources().getString(
                                R.string.member), 2));
                    } else {
                        destItems.add(new TargetItem(getResources().getString(
                                R.string.members), 2));
                    }
                    for (Person member : familyMembers) {
                        destItems.add(new TargetItem(member));
                    }
                }
                if (!parents.isEmpty()) {
                    if ( parents.size() == 1) {
                        destItems.add(new TargetItem(getResources().getString(
                                R.string.parent), 3));
                    } else {
                        destItems.add(new TargetItem(getResources().getString(
                                R.string.parents), 3));
                    }
                    for (Person parent : parents) {
                        destItems.add(new TargetItem(parent));
                    }
                }
                if (!othersMembers.isEmpty()) {
                    if ( othersMembers.size() == 1 ) {
                        destItems.add(new TargetItem(getResources().getString(
                                R.string.other), 4));
                    } else {
                        destItems.add(new TargetItem(getResources().getString(
                                R.string.others), 4));
                    }
                    for (Person otherMember : othersMembers) {
                        destItems.add(new TargetItem(otherMember));
                    }
                }
                if (!deletedPlayers.isEmpty()) {
                    if ( deletedPlayers.size( ) == 1 ) {
                        destItems.add(new TargetItem(getResources().getString(
                                R.string.deleted_player), 6));
                    } else {
                        destItems.add(new TargetItem(getResources().getString(
                                R.string.deleted_players), 6));
                    }
                    for (Person deletedPlayer : deletedPlayers) {
                        destItems.add(new TargetItem(deletedPlayer));
                    }
                }
                // memberItems is replaced before the adapter is fed, because filter and the
                // selection lookups read it.
                instance.memberItems = destItems;
            	// A later render reuses the adapter and resets its picks from
            	// selectedParticipantIds through setItems; the first render creates the adapter
            	// and attaches it to the list.
            	if ( instance.adapter != null ) {
            		instance.adapter.setItems ( instance.memberItems,
                            selectedParticipantIds );
            		instance.adapter.notifyDataSetChanged( );
            	} else {
		            instance.adapter = new MemberListAdapter ( instance.memberItems,
		            		selectedParticipantIds );
		            instance.recyclerView.setAdapter ( instance.adapter );
            	}
            	// Progress is hidden once the list is in place.
            	instance.hideProgressIndicator( );
            }
        }
    }

    private void initActionbarItems() {
        Logger.logMessage(TAG, "initActionbarItems()");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Options 1 and 2 choose participants, so they get their own title; any other option
        // starts with the select-members title, which the adapter later replaces with a count.
        if (optionSelected == 1 ||
            optionSelected == 2) {
            getSupportActionBar().setTitle(
                    R.string.title_select_participants_to_send_msg);
        } else {
            getSupportActionBar().setTitle(
                    R.string.select_members);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.logLine(TAG, "onCreateOptionsMenu()");
        // Any earlier items are cleared first, so rebuilding the menu does not add a second done
        // item.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.done_menu_item,
                menu);
        // The done item shows a custom action view, and clicks on an action view do not reach
        // onOptionsItemSelected, so the view gets its own click listener here.
        View doneMenuView = MenuItemCompat.getActionView(
                menu.findItem(R.id.menu_done));
        if (doneMenuView != null) {
            TextView menuTitleView = (TextView) doneMenuView
                    .findViewById(R.id.TextView_menu_title);
            menuTitleView.setText(R.string.next);
            doneMenuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    if ( adapter != null ) {
                        // Picks are resolved against memberItems, so anything ticked still counts
                        // while a search hides it.
                        ArrayList<Person> personList = adapter.getSelectedPersons( );
                        ArrayList<Group> groupList = adapter.getSelectedGroups( );
                        if ((personList != null && personList.size( ) > 0 ) ||
                            ((groupList != null && groupList.size( ) > 0 ))) {
                            if (optionSelected == 1) {
                                openCreateChatGroup(personList);
                            } else if (optionSelected == 2) {
                                // Joins the picked IDs with commas, skips nulls and cuts the last
                                // comma: ["a","b"] gives "a,b", and no IDs leave an empty string.
                                ArrayList<String> selectedIds = adapter.getSelectedPersonIds();
                                StringBuilder sb = new StringBuilder();
                                for (String id : selectedIds) {
                                    if (id != null) {
                                        sb.append(id);
                                        sb.append(",");
                                    }
                                }
                                String idStr = sb.toString();
                                if (!TextUtils.isEmpty(idStr)) {
                                    idStr = idStr.substring(0, idStr.lastIndexOf(","));
                                }
                                getMessagingUpdater().updateMessagingGroupMembers(groupId, idStr);
                            } else {
                                // adapter.rows is passed as it stands, so while a search is active
                                // only the visible rows go along; the picked rows come from
                                // getSelectedRows.
                                openSendMessage(adapter.rows, adapter.getSelectedRows(), adapter.isGroupSelected());
                            }
                        } else {
                            // Nothing picked: a kind 1 dialog explains what is missing, with a
                            // message that depends on the option.
                            Bundle bundle = new Bundle(2);
                            bundle.putString("MemberListToSendMsgActivity#DIALOG_TITLE", resources.getString(R.string.app_name));
                            if (optionSelected == 1) {
                                bundle.putString("MemberListToSendMsgActivity#DIALOG_MESSAGE", resources.getString(R.string.msg_participants_missing));
                            } else if (optionSelected == 2) {
                                bundle.putString("MemberListToSendMsgActivity#DIALOG_MESSAGE", resources.getString(R.string.add_member_msg));
                            } else {
                                bundle.putString("MemberListToSendMsgActivity#DIALOG_MESSAGE", resources.getString(R.string.msg_person_missing));
                            }
                            showCustomDialog(1, bundle);
                        }
                    }
                }
            });
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Copies each picked person with the Person copy constructor into a new list, stores that list
     * on the application with setOtherPeople, and opens chat-group creation with request code 2.
     * onActivityResult closes this screen when that request returns 2005.
     */
    private void openCreateChatGroup( ArrayList<Person> sourcePersonList ) {
        ArrayList<Person> personList = new ArrayList<Person>( );
        for (Person p : sourcePersonList) {
            personList.add( new Person( p ));
        }
        MainApplication application = (MainApplication) instance.getApplication( );
        application.setOtherPeople( personList );
        Intent intent = new Intent(this, CreateChatGroupActivity.class);
        intent.putExtra( "CreateChatGroupActivity#TEAM_ID", teamId );
        intent.putExtra( "CreateChatGroupActivity#OPTION_SELECTED", (byte) 0 );
        startActivityForResult(intent, 2);
    }

    /**
     * Request code 1 marks the return for onActivityResult, and the extra chosen tells the send
     * screen whether a group or persons were picked.
     */
    private void openSendMessage( ArrayList<TargetItem> sourcePersonList, ArrayList<TargetItem> sourceGroupList,
                                  boolean isGroup ) {
        // Targets travel through the application object rather than the intent. onResume reads
        // offerItemsAlt back after the send screen returns.
        MainApplication application = (MainApplication) getApplication();
        application.offerItems = sourcePersonList;
        application.offerItemsAlt = sourceGroupList;
        Intent intent = new Intent(this, SendMessageActivity.class);
        intent.putExtra("SendMessageActivity#TEAM_ID", teamId);
        if ( isGroup ) {
            intent.putExtra("SendMessageActivity#KEY_NAME_SEND_MSG_TO_GROUP", true);
        } else {
            intent.putExtra("SendMessageActivity#IS_FROM_MEMBER_LIST_TO_SEND_MSG_SCREEN", true);
        }
        startActivityForResult(intent,
                1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                event.getRepeatCount() == 0) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // what: 1 shows a plain message, 99 shows a message that closes the screen with RESULT_OK
    private void showCustomDialog( int what, Bundle data ) {
        // Both keys must be in the bundle, otherwise no dialog is shown at all.
        if (data == null || !data
                .containsKey("MemberListToSendMsgActivity#DIALOG_TITLE") ||
            !data.containsKey("MemberListToSendMsgActivity#DIALOG_MESSAGE")) {
            Logger.logMessage( TAG, "showCustomDialog(): bundle is null" );
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(data
                .getString("MemberListToSendMsgActivity#DIALOG_TITLE"));
        builder.setMessage(data
                .getString("MemberListToSendMsgActivity#DIALOG_MESSAGE"));
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // The search key is swallowed while the dialog is up, so it does not reach the
                // screen behind it.
                if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                        event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        switch (what) {
            case 1:
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Dismisses through the dialog field, which holds the dialog being
                                // clicked, because each new dialog replaces the previous one
                                // below.
                                MemberListToSendMsgActivity.this.dialog
                                        .dismiss();
                            }
                        });
                break;
            case 99:
                builder.setCancelable( false );
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MemberListToSendMsgActivity.this.dialog.dismiss();
                                // Ends this screen with RESULT_OK so the caller learns the member
                                // update went through.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                break;
            default:
                break;
        }
        // Only one dialog is kept: an open one is dismissed before the field is overwritten, so
        // onPause always finds the current one.
        if ( dialog != null ) dialog.dismiss( );
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logLine(TAG, "onOptionsItemSelected()");
        // The up arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
        	finish( );
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        Logger.logLine(TAG, "onDestroy()");
        MainApplication application = (MainApplication) getApplication( );
        if ( application != null && !isChangingConfigurations( ) ) {
        	// Clears the application's shared member and group selections when this screen is
        	// destroyed, but not when it is recreated, as its new instance renders them again.
        	application.setPeople( null );
            application.setGroups( null );
        }
        // The name map is dropped along with the screen; a new instance builds it again in
        // onCreate.
        memberNames = null;
        if ( instance == this ) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.logLine(TAG, "onPause()");
        if (dialog != null) {
            dialog.dismiss();
        }
        getMessagingUpdater( ).setActivity( null );
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine(TAG, "onResume()");
        getMessagingUpdater( ).setActivity( this );
        // After the send screen returns, picks are rebuilt from offerItemsAlt, the picked rows
        // that openSendMessage stored. Person items give person IDs and group items give group
        // IDs, and setSelection applies both. Nothing is restored when the adapter is missing or
        // shows no rows.
        if ( returningFromSend ) {
            if ( ((MainApplication) getApplication( )).offerItemsAlt != null ) {
            	if ( adapter != null && adapter.getItemCount( ) != 0 ) {
	                ArrayList<String>          personIds = new ArrayList<String>         ( );
	                ArrayList<String>          groupIds  = new ArrayList<String>         ( );
	                ArrayList<TargetItem> sourceList =
	                ((MainApplication) getApplication( )).offerItemsAlt;
	                for (TargetItem item : sourceList) {
	                    if (item != null) {
	                        if (item.person != null) {
	                            personIds.add(item.person.id);
	                        } else if (item.group != null) {
	                            groupIds.add(item.group.groupId);
	                        }
	                    }
	                }
	                adapter.setSelection ( personIds, groupIds );
            	}
            }
        }
        returningFromSend = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outData) {
        // Saves the values that onCreate restores. selectedParticipantIds is the preselection
        // received at start, not the picks made since.
        Logger.logMessage(TAG, "onSaveInstanceState() ");
        outData.putString("MemberListToSendMsgActivity#TEAM_ID", teamId);
        outData.putInt( "MemberListToSendMsgActivity#PRIVILEGE", privilege );
        outData.putByte("MemberListToSendMsgActivity#OPTION_SELECTED",
                optionSelected);
        outData.putString("MemberListToSendMsgActivity#PARTICIPENTS_IDS_SELETED",
                selectedParticipantIds);
        outData.putString("MemberListToSendMsgActivity#GROUP_ID",
                groupId);
        super.onSaveInstanceState(outData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage(TAG,
                "onActivityResult(): requestCode = " + requestCode +
                ", resultCode = " + resultCode);
        instance = this;
        getMessagingUpdater( ).setActivity( instance );
        if (instance == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Chat-group creation answering 2005 is passed on to the caller with its data, and this
        // screen closes as well.
        if (requestCode == 2 &&
        	resultCode == 2005 ) {
            Logger.logMessage(TAG,
                    "onActivityResult(): REQUEST_CODE_CREATE_CHAT_GROUP");
            setResult(2005, data);
            finish();
        } else if (requestCode == 1) {
            returningFromSend = true;
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
