/*
 * Runs one screen that creates a chat group, shows a group's details or edits it, chosen by the
 * mode byte read from saved state or the starting intent. In create mode onCreate posts the
 * application's preselected people to GroupMessageHandler, which fills the member list. In detail
 * mode ChatGroupController.loadGroupDetail fetches the group, and the handler copies the response
 * into fields, admin flags and views. The done action view moves detail to edit and sends create
 * or update requests. Every request depends on the controller's activity reference, which onPause
 * clears and onResume and onActivityResult set again, and most of them share the requestInProgress
 * busy flag. A new picture goes through camera or gallery, then crop, then an onResume decode, and
 * the next create or update uploads it.
 */
package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.data.provider.DataContract;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.ChatGroupDetail;
import com.brirorix.instateam.model.ChatGroupResponse;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CreateChatGroupResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Team;
import com.brirorix.instateam.model.TeamDetailResponse;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.api.RequestManager.ChatGroupCreateApi;
import com.brirorix.instateam.api.RequestManager.ChatGroupUpdateApi;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.ui.widget.NpaLinearLayoutManager;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.PersonRecord;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateChatGroupActivity extends BaseActivity {

    /**
     * Set to the current activity in onCreate and again in onActivityResult. The handler, the
     * adapter, the controller and its callbacks reach fields and helpers through this static field
     * instead of the outer this, so it must point at the live screen before any of them run.
     */
    static CreateChatGroupActivity instance;

    private static final String TAG = "CreateChatGroupActivity";

    /**
     * Bundle keys for showMessageDialog and for saved state. GROUP_ID, TEAM_ID and OPTION_SELECTED are
     * also read from the starting intent's extras.
     */
    private static final String DIALOG_TITLE               = "CreateChatGroupActivity#DIALOG_TITLE";
    private static final String DIALOG_MESSAGE             = "CreateChatGroupActivity#DIALOG_MESSAGE";
    private static final String GROUP_ID                   = "CreateChatGroupActivity#GROUP_ID";
    private static final String TEAM_ID                    = "CreateChatGroupActivity#TEAM_ID";
    private static final String OPTION_SELECTED            = "CreateChatGroupActivity#OPTION_SELECTED";
    /**
     * When true, DIALOG_CUSTOM gets yes/no buttons, and yes passes the member id stored under
     * ADMIN_REMOVAL_ID to revokeAdmin. This flag is checked before CONFIRM_ADMIN_ASSIGN, so it
     * wins if a bundle carries both.
     */
    private static final String CONFIRM_SELF_ADMIN_REMOVAL = "CreateChatGroupActivity#CONFIRM_SELF_ADMIN_REMOVAL";
    /**
     * Member id read back by the yes button of the admin-assign confirmation and passed to
     * assignAdmin.
     */
    private static final String MEMBER_ID_TO_ASSIGN_ADMIN  = "CreateChatGroupActivity#MEMBER_ID_TO_ASSIGN_ADMIN";
    /**
     * When true and the self-removal flag is absent, DIALOG_CUSTOM gets yes/no buttons, and yes
     * calls assignAdmin with the id stored under MEMBER_ID_TO_ASSIGN_ADMIN.
     */
    private static final String CONFIRM_ADMIN_ASSIGN       = "CreateChatGroupActivity#CONFIRM_ADMIN_ASSIGN";
    private static final String ADMIN_REMOVAL_ID           = "CreateChatGroupActivity#ADMIN_REMOVAL_ID";

    /**
     * Camera and gallery results both lead to a PICTURE_CROP request. Only a RESULT_OK crop marks
     * the picture for decoding in onResume.
     */
    private static final int    TAKE_PHOTO_FROM_CAMERA            = 1;
    private static final int    GET_PHOTO_FROM_GALLERY            = 2;
    private static final int    PICTURE_CROP                      = 3;
    /**
     * A RESULT_OK from the member picker sets membersUpdated, so the group detail is fetched again
     * on the next onResume.
     */
    private static final int    REQUEST_CODE_ADD_MEMBERS          = 4;
    /**
     * A RESULT_OK from the media screen makes this activity set its own result code to 2006.
     */
    private static final int    PICTURE_REQUEST_CODE_MEDIA_SCREEN = 5;

    /**
     * Screen modes, kept in the byte field mode and saved with putByte. RENDER_GROUP_DETAIL also
     * serves as a GroupMessageHandler message id, next to RENDER_MEMBER_LIST.
     */
    private static final int    CREATE_GROUP         	= 0;
    private static final int    EDIT_GROUP           	= 1;
    private static final int    RENDER_GROUP_DETAIL  	= 2;

    // handler message ids
    private static final int    RENDER_MEMBER_LIST      = 1;

    /**
     * Dialog ids for showMessageDialog. DIALOG_CUSTOM takes its buttons from flags in the bundle; the
     * others have fixed buttons.
     */
    private static final int    DIALOG_CUSTOM                     = 1;
    private static final int    DIALOG_TOAST_ERROR                = 12;
    /**
     * Not cancelable. Its OK button returns the new group id with result code 2005 and finishes
     * the screen.
     */
    private static final int    DIALOG_CHAT_GROUP_CREATED         = 93;
    /**
     * Shares its case in showMessageDialog with DIALOG_GROUP_EXIT_SUCCESSFULLY: a single OK that
     * sets result 2004 and finishes.
     */
    private static final int    DIALOG_GROUP_DELETED_SUCCESSFULLY = 95;
    /**
     * Its yes button runs controller.deleteGroup. DIALOG_EXIT_GROUP_CONFIRMATION does the same
     * with exitGroup.
     */
    private static final int    DIALOG_DELETE_GROUP_CONFIRMATION  = 96;
    private static final int    DIALOG_GROUP_EXIT_SUCCESSFULLY    = 97;
    private static final int    DIALOG_EXIT_GROUP_CONFIRMATION    = 98;

    /**
     * Starts from the intent or saved state. It then moves from detail to edit through the done
     * action view, and from edit back to detail through back, home or a successful update. No
     * shown path sets CREATE_GROUP after onCreate.
     */
    private byte mode = CREATE_GROUP;

    private CustomRecyclerView          memberList;
    private EditText					groupNameEdit;
    private ImageView					addParticipantView;
    private ImageView                   groupPictureView;
    /**
     * Bitmap decoded from the cropped temp file in onResume. It is recycled before a new decode
     * replaces it and when the user removes the image.
     */
    private Bitmap	                    pictureBitmap;

    /**
     * True once a cropped picture has been decoded. It turns false on remove and after a
     * successful update. createGroup and updateGroup attach the temp file only while it is true.
     */
    private boolean hasNewPicture;

    private LinearLayout	groupInfoLayout;
    private TextView 		groupNameView;
    private TextView 		createdByView;
    private TextView 		createdOnView;

    private TextView 		participantsCountView;
    private RelativeLayout 	participantsLayout;

    private Resources           resources;
    private TextView 			allMediaView;
    /**
     * Both URLs are copied from the group detail only when its thumbnail is non-empty. bigImageUrl
     * feeds the full-image screen in detail mode, and thumbnailUrl is shown again when an edit is
     * abandoned.
     */
    private String 				bigImageUrl;
    private String 				thumbnailUrl;
    /**
     * Set by the remove option in showPictureOptions, which then drops that option. updateGroup
     * sends deleteImage "true" and clears it at once. Back or home from edit also clears it.
     */
    private boolean 			imageRemoved = false;
    /**
     * For a system group the menu hides exit and done, and shows delete only when privilege
     * carries bit 8192.
     */
    private boolean 			isSystemGroup;
    /**
     * Set true only when loadGroupDetail gets status 200. It gates the all-media link and every
     * group menu item, so before a successful load all three items stay hidden in detail and edit
     * modes.
     */
    private boolean 			isMemberView;

    /**
     * Tells the create and update success handlers whether to copy the uploaded file into the
     * gallery. Only a camera capture sets it true.
     */
    private boolean 			isCameraPicture;
    /**
     * Set by a RESULT_OK crop and consumed by the next onResume, which decodes the picture.
     */
    private boolean 			isPictureCropped;
    // set when members were added, the group detail is reloaded on resume
    private boolean 			membersUpdated;

    /**
     * Bit mask from the group detail, tested with Person.hasPrivilege for bit 4096 (messaging
     * unregistered members) and bit 8192 (SMS and system-group delete).
     */
    private int privilege;
    /**
     * Worked from one render: members [you as admin, A as admin, B] give isCurrentUserAdmin true
     * and hasAdmins true. Members [you as admin, B] give hasAdmins false, because your own row
     * never counts toward hasAdmins.
     */
    private boolean 			isCurrentUserAdmin = false;
    private boolean 			hasAdmins = false;
    /**
     * One busy flag shared by load, create, update, delete, exit, assign, revoke and remove. A
     * second request started while one is pending is ignored with no feedback. Every way out of
     * those requests, including callbacks that arrive while the screen is detached, clears it
     * again; a path that leaves it set would block every later request on this screen.
     * loadTeamDetails does not use it.
     */
    private boolean             requestInProgress = false;

    /**
     * Created by the first handler message that renders members; later messages reuse it through
     * setMembers.
     */
    private ChatGroupMemberAdapter  memberAdapter;
    private ImageLoader imageLoader;
    private DisplayImageOptions personImageOptions;
    private DisplayImageOptions groupImageOptions;

    private GroupMessageHandler handler;
    /**
     * Starts as the application's other people from onCreate and is replaced by each group detail
     * render. It supplies the comma-joined ids for createGroup and for the member picker.
     */
    private ArrayList<Person>	 members;
    /**
     * Package-private. It is read when building the message intent and is replaced by the teamId
     * in each group detail.
     */
    String teamId;
    /**
     * From the intent or saved state. In create mode handleCreateResponse overwrites it with the
     * id the server returns.
     */
    private String groupId;
    private String groupName;
    /**
     * The single dialog this screen keeps open. showMessageDialog dismisses the previous one before
     * storing the next, and the button handlers dismiss through this field.
     */
    AlertDialog dialog;

    /**
     * Built lazily by getController; all network requests go through it.
     */
    private ChatGroupController        controller;

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews()
    {
        Logger.logLine(TAG, "bindViews()");

        memberList = (CustomRecyclerView)findViewById(R.id.RecyclerView_chat_member_list);
        allMediaView	= (TextView)findViewById(R.id.TextView_all_media);

        NpaLinearLayoutManager mLayoutManager = new NpaLinearLayoutManager(this);
        memberList.setLayoutManager(mLayoutManager);

        // Touching the list hides the keyboard. Returning false leaves the event unconsumed, so
        // scrolling and row clicks still work.
        memberList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                UiUtils.hideKeyboardAndRestore(CreateChatGroupActivity.this, groupNameEdit);
                return false;
            }
        });

        resources 				= getResources();
        participantsCountView 	= (TextView)findViewById(R.id.text_view_no_of_participants);

        if (members != null)
        {
            // Count label: 1 member gives "1 " plus the singular string; 0 or 3 members give the
            // plural string.
            int noOfParticipents = members.size();
            StringBuilder builder = new StringBuilder();
            builder.append(noOfParticipents);
            builder.append(" ");

            if (noOfParticipents == 1)
            {
                builder.append(resources.getString(R.string.label_participant));
            }
            else
            {
                builder.append(resources.getString(R.string.label_participants));
            }

            participantsCountView.setText(builder.toString());
        }

        groupNameEdit 		= (EditText)findViewById(R.id.EditText_group_name);
        groupPictureView        = (ImageView) findViewById(R.id.ImageView_group_picture);
        groupPictureView.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboardAndRestore(CreateChatGroupActivity.this, groupNameEdit);

                // In detail mode a tap opens the full image at bigImageUrl. In create and edit
                // modes it opens the picture source options.
                if(mode == RENDER_GROUP_DETAIL)
                {
                    UiUtils.showFullImageScreen(instance, bigImageUrl);
                }
                else
                {
                    showPictureOptions();
                }
            }
        });
        addParticipantView = (ImageView)findViewById(R.id.ImageView_add_participent);
        addParticipantView.setOnClickListener(new android.view.View.OnClickListener()
        {

            @Override
            public void onClick(View v) {

                UiUtils.hideKeyboardAndRestore(CreateChatGroupActivity.this, groupNameEdit);
                // Fetches the team. On success loadTeamDetails opens the member picker for
                // REQUEST_CODE_ADD_MEMBERS. updateViewsForMode shows this button only in edit mode
                // for admins.
                getController().loadTeamDetails(teamId);
            }
        });
        groupInfoLayout = (LinearLayout)findViewById(R.id.LinearLayout_group_info);
        groupNameView		= (TextView)findViewById(R.id.text_view_group_name);
        createdByView 		= (TextView)findViewById(R.id.text_view_created_by);
        createdOnView 		= (TextView)findViewById(R.id.text_view_created_on);
        participantsLayout 	= (RelativeLayout)findViewById(R.id.RelativeLayout_no_of_participants);

        allMediaView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CreateChatGroupActivity.this, MediaChatTabActivity.class);
                // The media screen receives this group's id under its message id key.
                intent.putExtra(MediaChatTabActivity.messageIdKey, groupId);
                startActivityForResult(intent, PICTURE_REQUEST_CODE_MEDIA_SCREEN);
            }
        });

        updateViewsForMode();
    }

    /**
     * Shows and hides views by mode. bindViews calls it, and so do a detail render, the done
     * action view and every return from edit to detail, so any new mode-specific view belongs
     * here.
     */
    private void updateViewsForMode()
    {
        if(mode == RENDER_GROUP_DETAIL)
        {
            // In detail mode the media link appears only once a load has succeeded.
            allMediaView.setVisibility(isMemberView ? View.VISIBLE :  View.GONE);
            groupNameEdit.setVisibility(View.GONE);
            groupInfoLayout.setVisibility(View.VISIBLE);
            addParticipantView.setVisibility(View.GONE);

            // Rows read mode and the admin flags when they bind, so they are bound again to switch
            // admin toggles, delete buttons and overflow menus.
            if(instance.memberAdapter != null)
            {
                instance.memberAdapter.notifyDataSetChanged();
            }
        }
        else if(mode == CREATE_GROUP)
        {
            allMediaView.setVisibility(View.GONE);
            groupNameEdit.setVisibility(View.VISIBLE);
            groupInfoLayout.setVisibility(View.GONE);
        }
        else if (mode == EDIT_GROUP)
        {
            // Only admins may add participants, so the add button follows the current user's admin
            // flag.
            if(isCurrentUserAdmin)
            {
                addParticipantView.setVisibility(View.VISIBLE);
            }
            else
            {
                addParticipantView.setVisibility(View.GONE);
            }

            allMediaView.setVisibility(View.GONE);
            groupNameEdit.setVisibility(View.VISIBLE);
            // Starts the edit field from the name the last detail render stored.
            groupNameEdit.setText(groupName);
            groupInfoLayout.setVisibility(View.GONE);

            if(instance.memberAdapter != null)
            {
                instance.memberAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Runs the two render messages on the looper of the thread that built it in onCreate, the main
     * thread. It holds the activity weakly, and it skips every message once that reference is
     * cleared or instance is null.
     */
    private class GroupMessageHandler extends Handler
    {
        private WeakReference<Activity> activityRef;


        public GroupMessageHandler(final Activity activity)
        {
            activityRef = new WeakReference<Activity>(activity);
        }


        @Override
        public void handleMessage(final Message msg)
        {
            super.handleMessage(msg);
            Logger.logLine(TAG, "CustomHandler: handleMessage()");

            if (msg != null)
            {
                if (activityRef.get() != null && instance != null)
                {
                    switch(msg.what)
                    {
                        // Create mode sends the application's other people here. A null payload
                        // becomes an empty list. The first message builds and attaches the
                        // adapter, and later ones replace its list.
                        case RENDER_MEMBER_LIST:
                            Logger.logLine(TAG, "CustomHandler: handleMessage(): RENDER_MEMBER_LIST");

                            ArrayList<Person> people = null;

                            if(msg.obj != null)
                            {
                                people = (ArrayList<Person>) msg.obj;
                            }

                            if(instance.memberAdapter != null)
                            {
                                if(people == null)
                                {
                                    people = new ArrayList<Person>();
                                }

                                instance.memberAdapter.setMembers(people);
                                instance.memberAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                if(people == null)
                                {
                                    people = new ArrayList<Person>();
                                }

                                instance.memberAdapter = new ChatGroupMemberAdapter(people);
                                instance.memberList.setAdapter(instance.memberAdapter);
                            }
                            // The picture and the participant row are revealed only once members
                            // are rendered.
                            groupPictureView.setVisibility(View.VISIBLE);
                            participantsLayout.setVisibility(View.VISIBLE);
                            instance.hideProgressIndicator();
                            break;

                        // Sent by loadGroupDetail, updateGroup, assignAdmin, revokeAdmin and
                        // removeMember when they get status 200. The payload is cast to
                        // ChatGroupResponse, and nothing is done when it or its details are null.
                        case RENDER_GROUP_DETAIL:
                            Logger.logLine(TAG, "CustomHandler: handleMessage(): RENDER_GROUP_DETAIL");

                            if(msg.obj != null)
                            {
                                CommonResponse response = (ChatGroupResponse) msg.obj;

                                if(response != null)
                                {
                                    ChatGroupDetail detail = ((ChatGroupResponse) response).details;
                                    if(detail != null)
                                    {
                                        // Privilege, members, teamId and the system flag are taken
                                        // from every detail. Name, creator, date, picture and
                                        // admin flags below are refreshed only when members is
                                        // non-null.
                                        privilege = detail.privilege;
                                        members = ((ChatGroupResponse) response).details.members;
                                        teamId  = ((ChatGroupResponse) response).details.teamId;
                                        isSystemGroup = ((ChatGroupResponse) response).details.systemGroup;

                                        if (members != null)
                                        {
                                            int noOfParticipents = members.size();
                                            StringBuilder builder = new StringBuilder();
                                            builder.append(noOfParticipents);
                                            builder.append(" ");

                                            if (noOfParticipents == 1)
                                            {
                                                builder.append(resources.getString(R.string.label_participant));
                                            }
                                            else
                                            {
                                                builder.append(resources.getString(R.string.label_participants));
                                            }

                                            groupName = ((ChatGroupResponse) response).details.name;
                                            participantsCountView.setText(builder.toString());
                                            groupNameView.setText(groupName);

                                            // The creator line is shown only when at least one
                                            // name part is non-empty. First name "Jo" with last
                                            // name "Ray" gives "Jo Ray", plus " (You)" from the
                                            // string resource when the creator is the current
                                            // user.
                                            if(((ChatGroupResponse) response).details.creator != null && (!TextUtils.isEmpty(((ChatGroupResponse) response).details.creator.firstName) ||  !TextUtils.isEmpty(((ChatGroupResponse) response).details.creator.lastName)))
                                            {
                                                StringBuilder creatorName = new StringBuilder();
                                                if (!TextUtils.isEmpty(((ChatGroupResponse) response).details.creator.firstName))
                                                {
                                                    creatorName.append(((ChatGroupResponse) response).details.creator.firstName);
                                                }

                                                if (!TextUtils.isEmpty(((ChatGroupResponse) response).details.creator.lastName))
                                                {
                                                    creatorName.append(" ");
                                                    creatorName.append(((ChatGroupResponse) response).details.creator.lastName);
                                                }

                                                if(((ChatGroupResponse) response).details.creator.isMemberIsYou())
                                                {
                                                    creatorName.append(" (");
                                                    creatorName.append(getResources().getString(R.string.you));
                                                    creatorName.append(")");
                                                }

                                                createdByView.setText(String.format(resources.getString(R.string.created_by_label), creatorName.toString()));
                                                createdByView.setVisibility(View.VISIBLE);
                                            }
                                            else
                                            {
                                                createdByView.setVisibility(View.GONE);
                                            }

                                            // createdDate is parsed as yyyy-MM-dd in the default
                                            // locale. An empty or unparsable value falls back to
                                            // today. Calendar.MONTH is zero-based and is passed to
                                            // DateHelper as it is.
                                            SimpleDateFormat format	= new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                            Calendar calendar 		= Calendar.getInstance();

                                            if (!TextUtils.isEmpty(((ChatGroupResponse) response).details.createdDate))
                                            {
                                                try
                                                {
                                                    calendar.setTime(format.parse(((ChatGroupResponse) response).details.createdDate));
                                                }
                                                catch (ParseException e)
                                                {
                                                    calendar = Calendar.getInstance();
                                                }
                                            }

                                            int year	= calendar.get(Calendar.YEAR);
                                            int month	= calendar.get(Calendar.MONTH);
                                            int day		= calendar.get(Calendar.DAY_OF_MONTH);
                                            String strDate = DateHelper.formatDateFromParts(year, month, day, instance, false);

                                            createdOnView.setText(String.format(resources.getString(R.string.created_on_label), strDate));

                                            // The URLs change only when a thumbnail is present, so
                                            // a group without one keeps whatever URLs the fields
                                            // already held.
                                            if (!TextUtils.isEmpty(((ChatGroupResponse) response).details.thumbnail))
                                            {
                                                ImageView itemImage         = groupPictureView;
                                                bigImageUrl                 = ((ChatGroupResponse) response).details.bigImage;
                                                thumbnailUrl                = ((ChatGroupResponse) response).details.thumbnail;
                                                ImageViewAware imageAware   = new ImageViewAware(itemImage, false);

                                                instance.getImageLoader().displayImage(((ChatGroupResponse) response).details.thumbnail, imageAware, instance.getImageOptions(false), new ImageFailListener(instance, imageAware));
                                            }

                                            // Both flags are recomputed from scratch on every
                                            // render. Your row sets isCurrentUserAdmin, and any
                                            // other admin row sets hasAdmins.
                                            isCurrentUserAdmin = false;
                                            hasAdmins = false;

                                            for (Person p : members)
                                            {
                                                if (p.isMemberIsYou())
                                                {
                                                    isCurrentUserAdmin = p.admin;
                                                }
                                                else if(p.admin)
                                                {
                                                    hasAdmins = true;
                                                }
                                            }
                                        }
                                        if (instance.memberAdapter != null)
                                        {
                                            // The adapter copies the list, and a null member list
                                            // becomes empty.
                                            instance.memberAdapter.setMembers(members != null ? members : new ArrayList<Person>());
                                            instance.memberAdapter.notifyDataSetChanged();
                                        }
                                        else
                                        {
                                            instance.memberAdapter = new ChatGroupMemberAdapter(members != null ? members : new ArrayList<Person>());
                                            instance.memberList.setAdapter(instance.memberAdapter);
                                        }

                                        groupPictureView.setVisibility(View.VISIBLE);
                                        participantsLayout.setVisibility(View.VISIBLE);

                                        // Each render sets result 2003 with the latest name and
                                        // image URLs for the caller. A later setResult (2004, 2005
                                        // or 2006) replaces it.
                                        Intent intent = new Intent();
                                        intent.putExtra(MessageConversationActivity.GROUP_NAME_KEY, groupName);
                                        intent.putExtra(MessageConversationActivity.GROUP_THUMBNAIL_KEY, thumbnailUrl);
                                        intent.putExtra(MessageConversationActivity.GROUP_BIG_IMAGE_KEY, bigImageUrl);
                                        setResult(2003, intent);

                                        // The menu items depend on isMemberView, isSystemGroup,
                                        // privilege and isCurrentUserAdmin, so they are requested
                                        // again after these change.
                                        refreshOptionsMenu();
                                        updateViewsForMode();
                                    }
                                }
                            }
                            // Progress is hidden on every path of this case, including a null
                            // payload or details.
                            instance.hideProgressIndicator();
                            break;
                    }
                }
                else
                {
                    Logger.logLine(TAG, "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                }
            }
        }
    }


    /**
     * Binds member rows. Each row reads mode, isCurrentUserAdmin, hasAdmins and privilege from the
     * activity when it binds, so a change to those only shows after notifyDataSetChanged.
     */
    class ChatGroupMemberAdapter extends RecyclerView.Adapter<ChatGroupMemberAdapter.MemberViewHolder>
    {
        // Enclosing activity, used by the row listeners
        final CreateChatGroupActivity activity = CreateChatGroupActivity.this;
        private ArrayList<Person> members;

        public ChatGroupMemberAdapter(final ArrayList<Person> members)
        {
            // Keeps its own copy, so changes to the activity's members list reach the rows only
            // through setMembers.
            this.members = new ArrayList<Person>(members);
        }

        public class MemberViewHolder extends RecyclerView.ViewHolder
        {
            public View               	itemView;
            public TextView            	memberNameView;
            public TextView            	childNameView;
            public ImageView          	avatarView;
            public ProgressBar 			imageLoadProgress;
            public RelativeLayout 		adminToggleContainer;
            public ImageView 			deleteButton;
            public ImageView 			overflowButton;
            public ImageView 			adminOnButton;
            public ImageView 			adminOffButton;
            public TextView 			adminLabelView;
            public TextView             initialsView;

            public MemberViewHolder(View view)
            {
                super(view);

                itemView                = view;
                memberNameView      	= (TextView)view.findViewById(R.id.TextView_team_member_name);
                childNameView      		= (TextView)view.findViewById(R.id.TextView_child_name);
                avatarView   			= (ImageView)view.findViewById(R.id.ImageView_sender_img);
                imageLoadProgress 		= (ProgressBar)view.findViewById(R.id.ProgressBar_image_load);
                adminToggleContainer 	= (RelativeLayout)view.findViewById(R.id.RelativeLayout_admin_onoff_container);
                deleteButton 			= (ImageView)view.findViewById(R.id.ImageView_delete_button);
                overflowButton 			= (ImageView)view.findViewById(R.id.ImageView_list_overflow);
                adminOnButton 			= (ImageView)view.findViewById(R.id.ImageView_admin_on);
                adminOffButton 			= (ImageView)view.findViewById(R.id.ImageView_admin_off);
                adminLabelView 			= (TextView)view.findViewById(R.id.TextView_admin_label);
                initialsView            = (TextView)view.findViewById(R.id.TextView_member_name_initials);
            }
        }

        /**
         * Opens the per-member action list. The chosen item is matched by its displayed string
         * against the same resources getMemberMenuItems used, so the order of items does not
         * matter.
         */
        class ChatMemberOptionsListener implements View.OnClickListener
        {
            private final ArrayList<String> items;
            private final Person person;

            ChatMemberOptionsListener(ArrayList<String> items, Person person)
            {
                this.items  = items;
                this.person = person;
            }

            @Override
            public void onClick(View v)
            {
                final CharSequence[] options = items.toArray(new CharSequence[0]);

                // Stored in the shared dialog field, so onPause dismisses it too.
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setItems(options, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        Resources res = getResources();
                        String option = options[which].toString();

                        if (option.equals(res.getString(R.string.send_msg)))
                        {
                            sendMessageToMembers(person.id);
                        }
                        else if (option.equals(res.getString(R.string.send_sms)))
                        {
                            sendSmsToMembers(person.memberId);
                        }
                        else if (option.equals(res.getString(R.string.call_member)))
                        {
                            // Dials the member's phone, falling back to secondaryPhone when the
                            // first is empty. An empty result dials nothing.
                            dialNumber(TextUtils.isEmpty(person.phone) ? person.secondaryPhone : person.phone);
                        }
                        else if (option.equals(res.getString(R.string.call_guardian)))
                        {
                            // The guardian number prefers primaryEmgncyNmbr and falls back to
                            // emergencyNumber.
                            dialNumber(TextUtils.isEmpty(person.primaryEmgncyNmbr) ? person.emergencyNumber : person.primaryEmgncyNmbr);
                        }
                        else if (option.equals(res.getString(R.string.view_image)))
                        {
                            UiUtils.showFullImageScreen(instance, person.thumbnail);
                        }
                    }
                });

                dialog = builder.create();
                dialog.show();
            }

            /**
             * ACTION_DIAL only opens the dialer with the number filled in. It places no call and
             * needs no call permission.
             */
            private void dialNumber(String number)
            {
                if (!TextUtils.isEmpty(number))
                {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
                }
            }
        }

        @Override
        public MemberViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i)
        {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_for_create_chat_group, viewGroup, false);

            return new MemberViewHolder(itemView);
        }

        /**
         * Every branch sets visibility both ways, because recycled rows keep whatever the previous
         * member left.
         */
        @Override
        public void onBindViewHolder(final MemberViewHolder holder, final int position)
        {
            final Person person = members.get(position);

            // A parent row lists its children and a player row lists its parents, both from the
            // PersonWrapper the application holds. Any other role hides the line.
            if(person.isParent())
            {
                holder.childNameView.setVisibility(View.GONE);
                MainApplication application = (MainApplication) instance.getApplication();

                if(application != null)
                {
                    PersonWrapper wrapper = application.getPersonWrapper();

                    if(wrapper != null)
                    {
                        // Names come from the PersonWrapper held by the application;
                        // loadTeamDetails stores one. Without a wrapper, or with no related
                        // people, the line stays hidden.
                        ArrayList<Person> childs = wrapper.getChilds(person.memberId);

                        if(childs != null && !childs.isEmpty())
                        {
                            int noOfChilds = childs.size();
                            // The constructor argument is only a capacity. Children named X and Y
                            // give "(X, Y)" with the plural label; one child named X gives "(X)"
                            // with the singular label.
                            StringBuilder builder = new StringBuilder(noOfChilds);

                            if(noOfChilds > 0 )
                            {
                                builder.append("(");
                            }

                            for(int index = 0; index < noOfChilds; index++)
                            {
                                builder.append(childs.get(index).getFullName());
                                if(index == noOfChilds - 1)
                                {
                                    builder.append(")");
                                }
                                else
                                {
                                    builder.append(", ");
                                }
                            }

                            if(!TextUtils.isEmpty(builder.toString()))
                            {
                                if(noOfChilds > 1)
                                {
                                    holder.childNameView.setText(String.format(getResources().getString(R.string.childs_name_label), builder.toString()));
                                }
                                else
                                {
                                    holder.childNameView.setText(String.format(getResources().getString(R.string.child_name_label), builder.toString()));
                                }

                                holder.childNameView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
            else if(person.isPlayer())
            {
                holder.childNameView.setVisibility(View.GONE);
                MainApplication application = (MainApplication) instance.getApplication();
                PersonWrapper wrapper = application.getPersonWrapper();

                if (wrapper != null)
                {
                    // Parents are joined the same way: two give "(X, Y)" with parents_name_label,
                    // one gives "(X)" with parent_name_label.
                    ArrayList<Person> parents = wrapper.getParents(person.memberId);

                    if(parents != null && !parents.isEmpty())
                    {
                        int count = parents.size();
                        StringBuilder builder = new StringBuilder(count);

                        if(count > 0 )
                        {
                            builder.append("(");
                        }

                        for(int index = 0; index < count; index++)
                        {
                            builder.append(parents.get(index).getFullName());
                            if(index == count - 1)
                            {
                                builder.append(")");
                            }
                            else
                            {
                                builder.append(", ");
                            }
                        }

                        if(!TextUtils.isEmpty(builder.toString()))
                        {
                            holder.childNameView.setVisibility(View.VISIBLE);

                            if(count > 1)
                            {
                                holder.childNameView.setText(String.format(getResources().getString(R.string.parents_name_label)  ,builder.toString()));
                            }
                            else
                            {
                                holder.childNameView.setText(String.format(getResources().getString(R.string.parent_name_label), builder.toString()));
                            }

                            holder.childNameView.setTextColor(instance.getResources().getColor(R.color.secondary_text));
                            holder.childNameView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            else
            {
                holder.childNameView.setVisibility(View.GONE);
            }

            // The display name, with the "You" string when the row is the current user.
            holder.memberNameView.setText(person.getFullNameWithYouIndicator(getResources().getString(R.string.you)));

            final ProgressBar progressBar = holder.imageLoadProgress;

            // Initials are hidden by default and shown only for members without an image.
            holder.initialsView.setVisibility(View.GONE);

            if (person.noImage)
            {
                // Cancelling this view's pending load keeps an image requested for a previous
                // member of a recycled row from replacing the initials drawable.
                instance.getImageLoader().cancelDisplayTask(holder.avatarView);
                holder.initialsView.setVisibility(View.VISIBLE);
                holder.initialsView.setText(person.getInitialNameLetters());

                // 64dp avatar with a fill colour picked from the first and last names and a light
                // grey border, matching the circular border of the loaded images.
                int size = UiUtils.dpToPixels(64.0f);
                InitialsDrawable drawable = new InitialsDrawable(size,
                        size, AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1.0f);
                holder.avatarView.setImageDrawable(drawable);
                progressBar.setVisibility(View.GONE);
            }
            else
            {
                ImageViewAware imageAware = new ImageViewAware(holder.avatarView, false);
                // The progress bar is hidden on completion, failure and cancellation, so it never
                // stays spinning once the load ends.
                instance.getImageLoader().displayImage(person.thumbnail, imageAware, instance.getImageOptions(true), new ImageFailListener(instance, imageAware)
                {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        if (view != null && view.getContext() != null && progressBar != null)
                        {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        super.onLoadingFailed(imageUri, view, failReason);

                        if (view != null && view.getContext() != null && progressBar != null)
                        {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view)
                    {
                        super.onLoadingCancelled(imageUri, view);

                        if (view != null && view.getContext() != null && progressBar != null)
                        {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Only an admin in edit mode gets the admin toggle and the delete button. The delete
            // button on your own row is INVISIBLE, which keeps the row's layout aligned.
            if(mode == EDIT_GROUP && isCurrentUserAdmin)
            {
                final String memberId   = person.id;
                holder.adminToggleContainer.setVisibility(View.VISIBLE);

                if(!person.isMemberIsYou())
                {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.deleteButton.setVisibility(View.INVISIBLE);
                }

                holder.deleteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Removes the member right away, with no confirmation, and a fresh detail
                        // render follows on success.
                        getController().removeMember(memberId);
                    }
                });

                holder.adminToggleContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        Logger.logMessage(TAG, "admin no/off clicked.");

                        // Toggle rules: another admin is revoked directly; your own admin role
                        // asks for confirmation first. A non-admin gets an assign confirmation.
                        // hasAdmins counts only other admins, so the no-admins branch is reached
                        // only when you are the last admin, and then a warning is shown instead.
                        if (person.admin) {

                            if (hasAdmins) {
                                if (person.isMemberIsYou()) {
                                    Bundle bundle = new Bundle(4);

                                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.sure_to_remove_self_admin_from_group));
                                    bundle.putBoolean(CONFIRM_SELF_ADMIN_REMOVAL, true);
                                    bundle.putString(ADMIN_REMOVAL_ID, memberId);

                                    instance.showMessageDialog(DIALOG_CUSTOM, bundle);
                                } else {
                                    getController().revokeAdmin(memberId);
                                }
                            } else {
                                Bundle bundle = new Bundle(2);

                                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.only_admin_condition_revoke_group));
                                instance.showMessageDialog(DIALOG_CUSTOM, bundle);
                            }

                        } else {
                            Bundle bundle = new Bundle(4);

                            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.want_to_make_this_member_group_admin));
                            bundle.putString(MEMBER_ID_TO_ASSIGN_ADMIN, memberId);
                            bundle.putBoolean(CONFIRM_ADMIN_ASSIGN, true);

                            instance.showMessageDialog(DIALOG_CUSTOM, bundle);
                        }
                    }
                });
            }
            else
            {
                holder.adminToggleContainer.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.INVISIBLE);
            }

            // Create mode shows the off state for everyone. Edit mode shows the toggle icons but
            // hides the label below.
            if (person.admin && mode != CREATE_GROUP)
            {
                holder.adminOnButton.setVisibility(View.VISIBLE);
                holder.adminOffButton.setVisibility(View.INVISIBLE);
                holder.adminLabelView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.adminOnButton.setVisibility(View.INVISIBLE);
                holder.adminOffButton.setVisibility(View.VISIBLE);
                holder.adminLabelView.setVisibility(View.GONE);
            }

            if(mode == EDIT_GROUP)
            {
                holder.adminLabelView.setVisibility(View.GONE);
            }

            // Only detail mode gives other members the overflow action list on a row tap. Your own
            // row and rows with no actions get no listener.
            if (mode == RENDER_GROUP_DETAIL && !person.isMemberIsYou())
            {
                ArrayList<String> items = instance.getMemberMenuItems(person);

                if (items != null && !items.isEmpty())
                {
                    holder.overflowButton.setVisibility(View.VISIBLE);
                    holder.itemView.setOnClickListener(new ChatMemberOptionsListener(items, person));
                }
                else
                {
                    holder.overflowButton.setVisibility(View.GONE);
                    holder.itemView.setOnClickListener(null);
                }
            }
            else
            {
                holder.overflowButton.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(null);
            }
        }

        /**
         * Replaces the list with a copy and refreshes all rows.
         */
        public void setMembers(final ArrayList<Person> members)
        {
            this.members = new ArrayList<Person>(members);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            return members == null ? 0 : members.size();
        }
    }


    /**
     * Hands a recipient list to SendMessageActivity through application.notificationItems rather
     * than the intent. It holds a "members" group record with every eligible id, then one record
     * per eligible member. Eligible means a non-empty id, not you, and either registered or
     * privilege bit 4096. With you, A registered and B unregistered and no such bit, the list is
     * [group{A}, A].
     */
    final void sendMessageToMembers(final String memberId)
    {
        Resources resources = instance.getResources();
        ArrayList<PersonRecord> recipients = new ArrayList<PersonRecord>();

        if(members != null)
        {
            ArrayList<String> chatMembers = new ArrayList<String>();

            for(Person member : members)
            {
                if(!TextUtils.isEmpty(member.id) && !member.isMemberIsYou() && (member.isRegistered() || Person.hasPrivilege(privilege, 4096)))
                {
                    chatMembers.add(member.id);
                }
            }

            if(chatMembers.size() > 0)
            {
                PersonRecord groupRecord = new PersonRecord(resources.getString(R.string.members), chatMembers);
                recipients.add(groupRecord);
            }

            for(Person member : members)
            {
                if(!TextUtils.isEmpty(member.id) && !member.isMemberIsYou() && (member.isRegistered() || Person.hasPrivilege(privilege, 4096)))
                {
                    recipients.add(new PersonRecord(member));
                }
            }
        }

        MainApplication application = (MainApplication) instance.getApplication();
        application.notificationItems = recipients;

        Intent intent = new Intent(instance, SendMessageActivity.class);
        // The tapped member's id goes along as the preselected receiver, with the team id.
        intent.putExtra("SendMessageActivity#RECEIVER_ID ", memberId);
        intent.putExtra("SendMessageActivity#IS_MEMBER_MSG", true);
        intent.putExtra("SendMessageActivity#TEAM_ID", instance.teamId);
        startActivity(intent);
    }

    /**
     * Same two-part recipient list as sendMessageToMembers, but a member is eligible when they are
     * not you and have a phone or secondary phone, and records use memberId. The tapped member's
     * memberId is passed to SMSMemberSelectionActivity.
     */
    final void sendSmsToMembers(final String memberId)
    {
        Resources resources = instance.getResources();
        ArrayList<PersonRecord> recipients = new ArrayList<PersonRecord>();

        if(members != null)
        {
            ArrayList<String> chatMembers = new ArrayList<String>();

            for(Person member : members)
            {
                if (!member.isMemberIsYou() && (!TextUtils.isEmpty(member.phone) || !TextUtils.isEmpty(member.secondaryPhone)))
                {
                    chatMembers.add(member.memberId);
                }
            }

            if(chatMembers.size() > 0)
            {
                PersonRecord groupRecord = new PersonRecord(resources.getString(R.string.members), chatMembers);
                recipients.add(groupRecord);
            }

            for(Person member : members)
            {
                if (!member.isMemberIsYou() && (!TextUtils.isEmpty(member.phone) || !TextUtils.isEmpty(member.secondaryPhone)))
                {
                    recipients.add(new PersonRecord(member));
                }
            }
        }

        MainApplication application = (MainApplication) instance.getApplication();
        application.notificationItems = recipients;

        Intent intent = new Intent(instance, SMSMemberSelectionActivity.class);
        intent.putExtra("SMSMemberSelectionActivity#MEMBER_ID", memberId);
        startActivity(intent);
    }

    /**
     * Returns null for a null person, otherwise the actions in this order: send message (non-empty
     * id and registered or bit 4096), call (any phone), SMS (any phone and bit 8192), call
     * guardian (any emergency number), view image (has image). An empty list hides the row's
     * overflow button.
     */
    private ArrayList<String> getMemberMenuItems(Person person)
    {
        if(person == null)
        {
            return null;
        }

        ArrayList<String> items = new ArrayList<String>();

        Resources  resources = getResources();

        if (!TextUtils.isEmpty(person.id) && (person.isRegistered() || Person.hasPrivilege(instance.privilege, 4096)))
        {
            items.add(resources.getString(R.string.send_msg));
        }

        if(!TextUtils.isEmpty(person.phone) || !TextUtils.isEmpty(person.secondaryPhone))
        {
            items.add(resources.getString(R.string.call_member));

            if(Person.hasPrivilege(instance.privilege, 8192))
            {
                items.add(resources.getString(R.string.send_sms));
            }
        }

        if(!TextUtils.isEmpty(person.primaryEmgncyNmbr) || !TextUtils.isEmpty(person.emergencyNumber))
        {
            items.add(resources.getString(R.string.call_guardian));
        }

        if (!person.noImage)
        {
            items.add(resources.getString(R.string.view_image));
        }

        return items;
    }

    /**
     * Only detail and create modes set a title. Any other starting mode keeps the default action
     * bar title.
     */
    private void initActionBarItems()
    {
        Logger.logMessage(TAG, "initActionbarItems()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (mode == RENDER_GROUP_DETAIL)
        {
            getSupportActionBar().setTitle(R.string.group_info);
        }
        else if (mode == CREATE_GROUP)
        {
            getSupportActionBar().setTitle(R.string.create_group);
        }
    }

    /**
     * Shows a dialog only when the bundle holds both DIALOG_TITLE and DIALOG_MESSAGE; otherwise it
     * only logs. The buttons depend on the id. Any dialog already held in the dialog field is
     * dismissed before the new one is stored and shown.
     */
    private void showMessageDialog(final int id, final Bundle bundle)
    {
        if (bundle != null && bundle.containsKey(DIALOG_TITLE)
                && bundle.containsKey(DIALOG_MESSAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(bundle.getString(DIALOG_TITLE));
            builder.setMessage(bundle.getString(DIALOG_MESSAGE));
            // Swallows the first search key press so it cannot close the dialog or open search.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                        return true;
                    }

                    return false;
                }
            });

            switch (id) {
                case DIALOG_TOAST_ERROR: {
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismisses through the field, which points at this dialog because it
                            // was stored just after creation.
                            CreateChatGroupActivity.this.dialog.dismiss();
                        }
                    });
                }

                break;

                case DIALOG_CHAT_GROUP_CREATED: {
                    // Not cancelable, so only OK closes it, and OK returns the group id set by
                    // handleCreateResponse.
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent();
                            intent.putExtra("BaseInboxFragment#GROUP_ID", groupId);

                            setResult(2005, intent);

                            CreateChatGroupActivity.this.dialog.dismiss();
                            finish();
                        }
                    });
                }

                break;


                case DIALOG_DELETE_GROUP_CONFIRMATION: {
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            CreateChatGroupActivity.this.dialog.dismiss();
                            getController().deleteGroup();
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            CreateChatGroupActivity.this.dialog.dismiss();
                        }
                    });
                }

                break;

                case DIALOG_EXIT_GROUP_CONFIRMATION: {
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            CreateChatGroupActivity.this.dialog.dismiss();
                            getController().exitGroup();
                        }
                    });

                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            CreateChatGroupActivity.this.dialog.dismiss();
                        }
                    });
                }

                break;

                case DIALOG_GROUP_DELETED_SUCCESSFULLY:
                case DIALOG_GROUP_EXIT_SUCCESSFULLY: {
                    // Not cancelable: the group is gone, so OK has to leave with result 2004.
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            CreateChatGroupActivity.this.dialog.dismiss();
                            CreateChatGroupActivity.this.setResult(2004);
                            finish();
                        }
                    });
                }

                break;

                case DIALOG_CUSTOM: {
                    // getBoolean gives false when a key is absent, so a bundle with only title and
                    // message falls through to a single OK button.
                    boolean confirmSelfAdminRemoval = bundle.getBoolean(CONFIRM_SELF_ADMIN_REMOVAL);

                    if (confirmSelfAdminRemoval) {
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CreateChatGroupActivity.this.dialog.dismiss();
                                // The id comes from the bundle the dialog was built with, not from
                                // current state.
                                getController().revokeAdmin(bundle.getString(ADMIN_REMOVAL_ID));
                            }
                        });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CreateChatGroupActivity.this.dialog.dismiss();
                            }
                        });
                    } else {
                        boolean confirmAdminAssign = bundle.getBoolean(CONFIRM_ADMIN_ASSIGN);

                        if (confirmAdminAssign) {
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    CreateChatGroupActivity.this.dialog.dismiss();
                                    getController().assignAdmin(bundle.getString(MEMBER_ID_TO_ASSIGN_ADMIN));
                                }
                            });

                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    CreateChatGroupActivity.this.dialog.dismiss();
                                }
                            });
                        } else {
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    CreateChatGroupActivity.this.dialog.dismiss();
                                }
                            });
                        }
                    }
                }

                break;
            }

            // Only one dialog is kept at a time; the previous one is closed before the field is
            // replaced.
            if (dialog != null) {
                dialog.dismiss();
            }

            dialog = builder.create();
            dialog.show();
        } else {
            Logger.logMessage(TAG, "showDialog(): bundle is null");
        }
    }

    /**
     * Deletes the group's inbox row and its conversation rows in one content-provider batch.
     * Conversation rows whose sender equals the literal in the selection are kept. A null groupId
     * does nothing, and failures are only logged.
     */
    private void removeConversationInDb(String groupId)
    {
        Logger.logLine(TAG, "removeConversationInDB()" + groupId);

        if (groupId == null)
        {
            return;
        }

        ArrayList<ContentProviderOperation> deletionOperations = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(DataContract.InboxMessages.CONTENT_URI).withSelection("INBOX_MESSAGE_MESSAGE_ID=?", new String[] { groupId });
        deletionOperations.add(builder.build());
        builder = ContentProviderOperation.newDelete(DataContract.Conversations.CONTENT_URI).withSelection("CONVERSATION_MESSAGE_ID=? AND CONVERSATION_SENDER<>?", new String[]{groupId, "dummyabcdxyz"});
        deletionOperations.add(builder.build());

        if (instance != null)
        {
            try
            {
                // The authority string must match the one DataContract's URIs belong to, or the
                // batch throws and is only logged.
                instance.getContentResolver().applyBatch("com.brirorix.instateam.DataProvider",  deletionOperations);
            }
            catch (RemoteException e)
            {
                Logger.recordMessage(TAG, e.getMessage());
            }
            catch (OperationApplicationException e)
            {
                Logger.recordMessage(TAG, e.getMessage());
            }
        }
    }

    /**
     * Asks for storage permission through BaseActivity, then starts an image picker for
     * GET_PHOTO_FROM_GALLERY. A denial does nothing.
     */
    private void pickFromGallery()
    {
        checkPermissionAndRun(R.string.permission_for_storage, R.string.need_to_allow_access_to_storage, R.string.permission_toast_for_storage, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, new BaseActivity.PermissionCallback() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, GET_PHOTO_FROM_GALLERY);
            }

            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * Needs the camera permission and then storage, nested so both are granted before the capture
     * starts. The camera writes straight into the temp file. A null file means createImageFile has
     * already shown its error dialog.
     */
    private void openCamera()
    {
        checkPermissionAndRun(R.string.permission_for_camera,
                R.string.need_to_allow_access_to_camera,
                R.string.permission_toast_for_camera,
                android.Manifest.permission.CAMERA, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        checkPermissionAndRun(R.string.permission_for_storage,
                                R.string.need_to_allow_access_to_storage,
                                R.string.permission_toast_for_storage,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                new BaseActivity.PermissionCallback() {
                                    @Override
                                    public void onGranted() {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        File f = createImageFile();

                                        if (f != null)
                                        {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                            {
                                               Uri photoURI = FileProvider.getUriForFile(MainApplication.appContext, "com.brirorix.instateam.provider", f);
                                               intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                            }
                                            else
                                            {
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                                            }
                                            startActivityForResult(intent, TAKE_PHOTO_FROM_CAMERA);
                                        }
                                    }

                                    @Override
                                    public void onDenied() {

                                    }
                                });
                    }

                    @Override
                    public void onDenied() {

                    }
                });
    }

    /**
     * Options depend on mode, camera presence and imageRemoved. Create never offers remove. Edit
     * with a camera and an image gives camera, gallery and remove. When gallery is the only
     * choice, as in create without a camera or edit without a camera after removal, the picker
     * opens directly with no dialog.
     */
    private void showPictureOptions()
    {
        // Closes any open dialog before this one is stored in the same field.
        dismissDialog();

        final CharSequence[] options;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.add_picture_via);
        Resources   resources  = getResources();

        if (mode == CREATE_GROUP)
        {
            if(!UiUtils.hasCamera(this))
            {
                options = new CharSequence[1];
                options[0] = resources.getString(R.string.gallery);
            }
            else
            {
                options = new CharSequence[2];
                options[0] = resources.getString(R.string.camera);
                options[1] = resources.getString(R.string.gallery);
            }
        }
        else
        {
            if (!UiUtils.hasCamera(this))
            {
                if (imageRemoved)
                {
                    options = new CharSequence[1];
                    options[0] = resources.getString(R.string.gallery);
                }
                else
                {
                    options = new CharSequence[2];
                    options[0] = resources.getString(R.string.gallery);
                    options[1] = resources.getString(R.string.remove_image);
                }
            }
            else
            {
                if (imageRemoved)
                {
                    options = new CharSequence[2];
                    options[0] = resources.getString(R.string.camera);
                    options[1] = resources.getString(R.string.gallery);
                }
                else
                {
                    options = new CharSequence[3];
                    options[0] = resources.getString(R.string.camera);
                    options[1] = resources.getString(R.string.gallery);
                    options[2] = resources.getString(R.string.remove_image);
                }
            }
        }

        if (!UiUtils.hasCamera(this) && options.length == 1
        && options[0].equals(resources.getString(R.string.gallery)))
        {
            pickFromGallery();
        }
        else
        {
            builder.setItems(options, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    dialog.dismiss();

                    if (options[item].equals(getResources().getString(R.string.camera)))
                    {
                        openCamera();
                    }
                    else if (options[item].equals(getResources().getString(R.string.gallery)))
                    {
                        pickFromGallery();

                    }
                    else if (options[item].equals(getResources().getString(R.string.remove_image)))
                    {
                        // Only local until the next updateGroup sends deleteImage "true". The
                        // bitmap is recycled after the view switches to the placeholder, so the
                        // view no longer draws it.
                        imageRemoved = true;
                        hasNewPicture = false;
                        groupPictureView.setImageDrawable(getResources().getDrawable(
                                R.drawable.add_image));
                        recycleBitmap(pictureBitmap);
                    }
                }
            });

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Two lazily built option sets, one per placeholder. Member images use the person icon and
     * group images the group icon. Both cache in memory and on disk and draw a circle with a light
     * grey border.
     */
    private DisplayImageOptions getImageOptions(final boolean isChatMember) {
        if(isChatMember)
        {
            if (personImageOptions == null)
            {
                DisplayImageOptions.Builder  builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_person);
                builder.showImageForEmptyUri(R.drawable.ic_action_person);
                builder.showImageOnFail(R.drawable.ic_action_person);
                builder.cacheInMemory(true).cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
                personImageOptions = builder.build();
            }
            return personImageOptions;
        }
        else
        {
            if (groupImageOptions == null)
            {
                DisplayImageOptions.Builder  builder = new DisplayImageOptions.Builder();
                builder.showImageOnLoading(R.drawable.ic_action_group);
                builder.showImageForEmptyUri(R.drawable.ic_action_group);
                builder.showImageOnFail(R.drawable.ic_action_group);
                builder.cacheInMemory(true).cacheOnDisk(true);
                builder.bitmapConfig(Bitmap.Config.ARGB_8888);
                builder.displayer(new CircleBitmapDisplayer(Color.LTGRAY, 1.0f));
                groupImageOptions = builder.build();
            }
            return groupImageOptions;
        }
    }

    private ImageLoader getImageLoader() {
        if (imageLoader == null)
        {
            imageLoader = ImageLoader.getInstance();
        }
        return imageLoader;
    }

    private void dismissDialog() {
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    /**
     * Every caller passes the same name and extension. The picture flow treats the returned file
     * as the one shared image: the camera writes it, the gallery copy fills it, the crop edits it,
     * onResume decodes it and create or update uploads it. On null it shows the no-storage dialog
     * itself.
     */
    private File createImageFile()
    {
        File groupFile = FileSystemHelper.getTempFile(this, "chatGroupImage", "jpg");

        if(groupFile != null)
        {
            return groupFile;
        }
        else
        {
            Bundle bundle = new Bundle(2);

            bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
            bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.dialog_message_no_sd_card));
            showMessageDialog(DIALOG_TOAST_ERROR, bundle);

            return null;
        }
    }

    /**
     * Skips null or already recycled bitmaps, so it can run on every replacement.
     */
    private void recycleBitmap(final Bitmap bmp)
    {
        if ((bmp != null) && !bmp.isRecycled())
        {
            bmp.recycle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.logMessage(TAG, "onActivityResult()");

        // Results can arrive before onResume, so instance and the controller's activity are bound
        // again here for any request this handling starts.
        instance = this;
        getController().setActivity(instance);

        if (instance == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == REQUEST_CODE_ADD_MEMBERS && resultCode == RESULT_OK)
        {
            membersUpdated = true;
        }
        else if(requestCode == TAKE_PHOTO_FROM_CAMERA && resultCode == RESULT_OK)
        {
            Logger.logMessage(TAG,"onActivityResult(): TAKE_PHOTO_FROM_CAMERA");

            isCameraPicture = true;

            // Picks up the file the camera wrote into, runs MediaUtils on it, then crops it square
            // and scaled. onResume decodes the same file once the crop returns RESULT_OK.
            File f = createImageFile();

            if(f != null && f.getPath() != null)
            {
                MediaUtils.processImageFile(f, instance);

                Intent intent = new Intent(instance, CropImage.class);
                intent.putExtra("image-path", f.getPath());
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                startActivityForResult(intent, PICTURE_CROP);
            }
        }
        else if(requestCode == GET_PHOTO_FROM_GALLERY && resultCode == RESULT_OK)
        {
            Logger.logMessage(TAG, "onActivityResult(): GET_PHOTO_FROM_GALLERY");

            isCameraPicture = false;

            // The picked image is copied from its content URI into the temp file, so the crop and
            // the upload work on a local path. A FileNotFoundException is only logged.
            Uri uri = data.getData();

            if(uri != null)
            {
                try
                {
                    File f = createImageFile();

                    if(f != null && f.getPath() != null)
                    {
                        InputStream isImageUri = instance.getContentResolver().openInputStream(uri);
                        FileSystemHelper.copyStreamToFile(isImageUri, f.getPath());

                        MediaUtils.processImageFile(f, instance);

                        Intent intent = new Intent(instance, CropImage.class);
                        intent.putExtra("image-path", f.getPath());
                        intent.putExtra("scale", true);
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        startActivityForResult(intent, PICTURE_CROP);
                    }
                }
                catch (FileNotFoundException fileNotFoundException)
                {
                    Log.e(TAG, "Exception in GET_PHOTO_FROM_GALLERY: Error: " + fileNotFoundException.getMessage());
                }
            }
        }
        else if(requestCode == PICTURE_CROP && resultCode == RESULT_OK)
        {
            Logger.logMessage(TAG, "onActivityResult(): PICTURE_CROP");
            // Decoding waits for onResume, which runs after this result.
            isPictureCropped = true;
        }
        else if(requestCode == PICTURE_REQUEST_CODE_MEDIA_SCREEN && resultCode == RESULT_OK)
        {
            setResult(2006);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // Saved state wins over intent extras. With neither, mode stays CREATE_GROUP and teamId
        // and groupId stay null. Extras without a key give "" for teamId and groupId and
        // CREATE_GROUP for mode.
        super.onCreate(savedInstanceState);

        Logger.logMessage(TAG, "onCreate()");

        setContentView(R.layout.activity_chat_memberlist);

        instance = this;

        Bundle bundle = null;

        if(savedInstanceState != null)
        {
            teamId = savedInstanceState.getString(TEAM_ID);
            mode = savedInstanceState.getByte(OPTION_SELECTED);
            groupId = savedInstanceState.getString(GROUP_ID);
        }
        else
        {
            Intent intent = getIntent();

            if(intent != null && intent.getExtras() != null)
            {
                bundle = intent.getExtras();
            }

            if(bundle != null)
            {
                if(bundle.containsKey(TEAM_ID))
                {
                    teamId = bundle.getString(TEAM_ID);
                }
                else
                {
                    teamId = "";
                }
                if(bundle.containsKey(OPTION_SELECTED))
                {
                    mode = bundle.getByte(OPTION_SELECTED);
                }
                else
                {
                    mode = CREATE_GROUP;
                }
                if(bundle.containsKey(GROUP_ID))
                {
                    groupId = bundle.getString(GROUP_ID);
                }
                else
                {
                    groupId = "";
                }
            }
        }

        handler = new GroupMessageHandler(this);
        // The application's people list gives the participants chosen before this screen opened,
        // which create mode renders and submits.
        members = ((MainApplication) instance.getApplication()).getOtherPeople();

        // The action bar and views are set up before any handler message, because the handler
        // writes into those views.
        instance.initActionBarItems();
        bindViews();

        // Create mode renders the local list through the handler. Detail mode binds the controller
        // now, since onResume has not run yet, and fetches the group. An EDIT_GROUP start fetches
        // nothing.
        if (mode == CREATE_GROUP)
        {
            Message msg = instance.handler.obtainMessage(RENDER_MEMBER_LIST, members);
            instance.handler.sendMessage(msg);
        }
        else if (mode == RENDER_GROUP_DETAIL)
        {
            getController().setActivity(this);
            getController().loadGroupDetail();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        Logger.logLine(TAG, "onCreateOptionsMenu()");

        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_create_chat_group, menu);

        if(mode == RENDER_GROUP_DETAIL || mode == EDIT_GROUP)
        {
            if(isMemberView)
            {
                if(!isSystemGroup)
                {
                    if(isCurrentUserAdmin)
                    {
                        menu.findItem(R.id.menu_delete).setVisible(true);
                    }
                    else
                    {
                        menu.findItem(R.id.menu_delete).setVisible(false);
                    }

                    menu.findItem(R.id.menu_exit).setVisible(true);
                    menu.findItem(R.id.menu_done).setVisible(true);
                }
                else
                {
                    if (Person.hasPrivilege(privilege, 8192)) {
                        menu.findItem(R.id.menu_delete).setVisible(true);
                    }
                    else
                    {
                        menu.findItem(R.id.menu_delete).setVisible(false);
                    }
                    menu.findItem(R.id.menu_exit).setVisible(false);
                    menu.findItem(R.id.menu_done).setVisible(false);

                }
            }
            else
            {
                menu.findItem(R.id.menu_delete).setVisible(false);
                menu.findItem(R.id.menu_exit).setVisible(false);
                menu.findItem(R.id.menu_done).setVisible(false);
            }
        }
        else
        {
            menu.findItem(R.id.menu_exit).setVisible(false);
            menu.findItem(R.id.menu_delete).setVisible(false);
            menu.findItem(R.id.menu_done).setVisible(true);
        }

        // Done is a custom action view, which does not go through onOptionsItemSelected, so it
        // needs its own click listener here.
        View doneView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));

        if(doneView != null)
        {
            final TextView titleView = (TextView)doneView.findViewById(R.id.TextView_menu_title);

            // The same item reads "Create", "Done" or "Edit" by mode.
            if(mode == CREATE_GROUP)
            {
                titleView.setText(R.string.label_create);
            }
            else if(mode == EDIT_GROUP)
            {
                titleView.setText(R.string.menu_done);
            }
            else if(mode == RENDER_GROUP_DETAIL)
            {
                titleView.setText(R.string.menu_edit);
            }
            doneView.setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    UiUtils.hideKeyboardAndRestore(CreateChatGroupActivity.this, groupNameEdit);
                    if(mode == CREATE_GROUP)
                    {
                        // The name is trimmed first, so "   " counts as missing and shows a
                        // warning instead of sending.
                        if(TextUtils.isEmpty(groupNameEdit.getText().toString().trim()))
                        {
                            Bundle bundle = new Bundle(2);

                            bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.group_name_missing_text));
                            showMessageDialog(DIALOG_CUSTOM, bundle);
                        }
                        else
                        {
                            getController().createGroup();
                        }
                    }
                    else if(mode == EDIT_GROUP)
                    {
                        if(TextUtils.isEmpty(groupNameEdit.getText().toString().trim()))
                        {
                            Bundle bundle = new Bundle(2);

                            bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                            bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.group_name_missing_text));
                            showMessageDialog(DIALOG_CUSTOM, bundle);
                        }
                        else
                        {
                            getController().updateGroup();
                        }
                    }
                    else if(mode == RENDER_GROUP_DETAIL)
                    {
                        // Entering edit is local only: no request, the label changes directly and
                        // the views switch.
                        mode = EDIT_GROUP;
                        titleView.setText(R.string.menu_done);

                        updateViewsForMode();
                    }
                }
            });
        }

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Clears the people list the application holds, which onCreate read and loadTeamDetails
        // may have replaced.
        Logger.logLine(TAG, "onDestroy()");

        MainApplication application = ((MainApplication) getApplication());

        if (application != null)
        {
            application.setPeople(null);
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress())) {
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            // back while editing returns to the group detail view
            if(mode == EDIT_GROUP)
            {
                // Abandons the edit: it clears the pending removal, restores the detail views and
                // menu, and reloads the saved thumbnail over any local picture preview.
                mode = RENDER_GROUP_DETAIL;
                imageRemoved = false;

                refreshOptionsMenu();
                updateViewsForMode();

                if(!TextUtils.isEmpty(thumbnailUrl) && groupPictureView != null)
                {
                    ImageViewAware imageAware = new ImageViewAware(groupPictureView, false);
                    instance.getImageLoader().displayImage(thumbnailUrl, imageAware, instance.getImageOptions(false), new ImageFailListener(instance, imageAware));
                }

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.logLine(TAG, "onOptionsItemSelected()");

        Bundle bundle = new Bundle(2);

        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                if(mode == EDIT_GROUP)
                {
                    mode = RENDER_GROUP_DETAIL;
                    refreshOptionsMenu();
                    updateViewsForMode();

                    imageRemoved = false;

                    if(!TextUtils.isEmpty(thumbnailUrl) && groupPictureView != null)
                    {
                        ImageViewAware imageAware = new ImageViewAware(groupPictureView, false);
                        instance.getImageLoader().displayImage(thumbnailUrl, imageAware, instance.getImageOptions(false), new ImageFailListener(instance, imageAware));
                    }
                }
                else
                {
                    finish();
                }

                break;
            }

            case R.id.menu_delete:
            {
                bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.delete_group_confirmation));
                instance.showMessageDialog(DIALOG_DELETE_GROUP_CONFIRMATION, bundle);

                break;

            }

            case R.id.menu_exit:
            {
                if(hasAdmins)
                {
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.exit_group_confirmation));
                    instance.showMessageDialog(DIALOG_EXIT_GROUP_CONFIRMATION, bundle);
                }
                else
                {
                    bundle.putString(DIALOG_TITLE, getResources().getString(R.string.app_name));
                    bundle.putString(DIALOG_MESSAGE, getResources().getString(R.string.only_admin_condition_exit_group));
                    instance.showMessageDialog(DIALOG_CUSTOM, bundle);
                }

                break;
            }
        }
        // super also runs for the handled items, whatever they return.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        Logger.logLine(TAG, "onPause()");
        // Detaching the controller makes later callbacks clear progress and the busy flag without
        // showing anything. Dismissing the dialog keeps a shown window from outliving the paused
        // screen.
        getController().setActivity(null);

        if (dialog != null)
        {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Logger.logLine(TAG, "onResume()");
        // Re-attaches the controller before either branch below can start a request.
        getController().setActivity(this);

        // A finished crop takes priority: its picture is decoded, and the member reload waits for
        // the next resume.
        if(isPictureCropped)
        {
            isPictureCropped = false;
            recycleBitmap(pictureBitmap);

            File f = createImageFile();
            // Decodes the cropped file into the preview. Setting hasNewPicture makes the next
            // create or update upload it, and imageRemoved is cleared because a new image replaces
            // the removal.
            pictureBitmap = FileSystemHelper.decodeFile(f, instance);
            groupPictureView.setImageBitmap(pictureBitmap);
            hasNewPicture = true;
            imageRemoved = false;
        }
        else if(membersUpdated)
        {
            membersUpdated = false;
            // Reloads the group after members were added, so counts and rows match the server.
            getController().loadGroupDetail();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Logger.logMessage(TAG, "onSaveInstanceState() ");

        // Only team id, mode and group id survive recreation. onCreate fetches details again in
        // detail mode; picture and admin state are not saved.
        savedInstanceState.putString(TEAM_ID, teamId);
        savedInstanceState.putByte(OPTION_SELECTED, mode);
        savedInstanceState.putString(GROUP_ID, groupId);

        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Sends every network request for the screen. Each request method claims the busy flag, needs
     * an attached activity and the network, shows progress, registers its call in BaseActivity's
     * networkCalls and enqueues it. Each callback resets the service, and a detached screen only
     * clears state before returning. Retrofit delivers these callbacks on the main thread.
     */
    public class ChatGroupController
    {
        private Activity activity;

        /**
         * Set in onCreate, onResume and onActivityResult, and cleared in onPause. A null value
         * means the screen is not in the foreground.
         */
        public void setActivity(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Fetches the group by groupId. On status 200 it marks isMemberView and posts the response
         * to the handler, which hides progress after rendering. Other statuses and HTTP errors
         * show the server's message, or a generic network error.
         */
        public void loadGroupDetail()
        {
            Logger.logLine(TAG, "getChatGroupDetail()");

            // The busy flag is claimed before any check, so every early return below must clear it
            // again.
            if(!instance.requestInProgress)
            {
                instance.requestInProgress = true;
            }
            else
            {
                return;
            }

            Activity account = activity;

            if(account == null)
            {
                instance.requestInProgress = false;
                return;
            }

            if(!checkNetworkOrWarn())
            {
                instance.requestInProgress = false;
                return;
            }

            final Resources resources = CreateChatGroupActivity.this.getResources();

            instance.showProgressIndicator();

            Call<ChatGroupResponse> call = RequestManager.getInstance().getChatGroupDetailService(account).getGroupDetail(groupId);

            instance.networkCalls.add(call);
            call.enqueue(new Callback<ChatGroupResponse>()
            {
                @Override
                public void onFailure(Call<ChatGroupResponse> call, Throwable t)
                {
                    RequestManager.getInstance().resetChatGroupDetailService();

                    // The screen was paused while the request ran: only progress, the busy flag
                    // and the call registration are cleared, and no dialog is shown.
                    if(instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();

                    Logger.logMessage(TAG, "getChatGroupDetail(): ERROR Case");

                    // A cancelled call ends silently; only a real failure shows the network error.
                    if (!call.isCanceled())
                    {
                        Bundle bundle = new Bundle(2);

                        bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error));
                        showMessageDialog(DIALOG_CUSTOM, bundle);
                    }
                }

                @Override
                public void onResponse(Call<ChatGroupResponse> call, Response<ChatGroupResponse> response)
                {
                    RequestManager.getInstance().resetChatGroupDetailService();

                    if(instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;

                    if(response != null && response.isSuccessful())
                    {
                        ChatGroupResponse chatGroupResponse = response.body();

                        if(chatGroupResponse.status == 200)
                        {
                            Logger.logMessage(TAG, "getChatGroupDetail(): Success Case : 200");

                            // Set before posting, so the render and the menu rebuild it triggers
                            // already see the member view.
                            isMemberView = true;
                            Message msg = instance.handler.obtainMessage(RENDER_GROUP_DETAIL, chatGroupResponse);
                            instance.handler.sendMessage(msg);
                        }
                        else
                        {
                            Logger.logMessage(TAG, "getChatGroupDetail(): Success Case: error case");
                            instance.hideProgressIndicator();

                            if(chatGroupResponse.error != null)
                            {
                                Logger.logMessage(TAG, "code = " + chatGroupResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + chatGroupResponse.error.msg);
                                showMessageText(chatGroupResponse.error.msg);
                            }
                        }
                    }
                    else
                    {
                        // Unqualified calls here go to the outer activity, the same object as
                        // instance while that screen is alive.
                        hideProgressIndicator();

                        if(response != null)
                        {
                            Logger.logMessage(TAG, "getChatGroupDetail(): Un-success Case: " + response.message());
                            CommonResponse commonResponse  = ResponseParser.parseCommonResponse(response.errorBody());

                            if(commonResponse != null && commonResponse.error != null)
                            {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                showMessageRes(R.string.network_error);
                            }
                        }
                        else
                        {
                            Logger.logMessage(TAG, "getChatGroupDetail(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Runs without the busy flag. On a usable team it stores a PersonWrapper in the
         * application, which row binding uses for the relation lines. It then keeps account
         * members other than you and opens the member picker with the current member ids
         * preselected. A missing team, a pending join or no eligible people each show a message
         * instead.
         */
        public void loadTeamDetails(final String teamId)
        {
            Logger.logLine(TAG, "loadTeamDetails(): teamId" + teamId);

            Activity account = activity;

            if(account == null)
            {
                return;
            }

            if(!checkNetworkOrWarn())
            {
                return;
            }

            final Resources resources = CreateChatGroupActivity.this.getResources();
            instance.showProgressIndicator();

            Call<TeamDetailResponse> call = RequestManager.getInstance().getTeamDetailService(account).getTeamDetails(teamId, null);

            instance.networkCalls.add(call);
            call.enqueue(new Callback<TeamDetailResponse>() {
                @Override
                public void onFailure(Call<TeamDetailResponse> call, Throwable t)
                {
                    RequestManager.getInstance().resetTeamDetailService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.hideProgressIndicator();
                    Logger.logMessage(TAG, "loadTeamDetails(): ERROR Case");

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);

                        bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error));
                        showMessageDialog(DIALOG_CUSTOM, bundle);
                    }
                }

                @Override
                public void onResponse(Call<TeamDetailResponse> call, Response<TeamDetailResponse> response)
                {
                    RequestManager.getInstance().resetTeamDetailService();

                    if (instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.networkCalls.remove(call);
                    }

                    if (activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    Logger.logMessage(TAG, "loadTeamDetails(): Success Case");

                    if (response != null && response.isSuccessful())
                    {
                        TeamDetailResponse teamDetailResponse = response.body();

                        if (teamDetailResponse != null)
                        {
                            if (teamDetailResponse.status == 200)
                            {
                                Logger.logMessage(TAG, "loadTeamDetails : success 200");
                                instance.hideProgressIndicator();
                                Team team = teamDetailResponse.team;

                                if (team == null)
                                {
                                    Bundle bundle = new Bundle(2);

                                    bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                                    bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.no_team_info_found));
                                    showMessageDialog(DIALOG_CUSTOM, bundle);
                                }
                                else
                                {
                                    if (team.pending)
                                    {
                                        Bundle bundle = new Bundle(2);

                                        bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                                        bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.team_join_request_pending_msg));
                                        showMessageDialog(DIALOG_CUSTOM, bundle);
                                    }
                                    else
                                    {
                                        PersonWrapper wrapper = new PersonWrapper(team);

                                        MainApplication application = ((MainApplication) instance.getApplication());
                                        application.setPersonWrapper(wrapper);

                                        // Filters the team to account members and drops you. A
                                        // null result is replaced with an empty list, so the size
                                        // check below decides.
                                        ArrayList<Person> people = PersonWrapper.getAllAccountMembers(wrapper.getAllMembers());
                                        people = PersonWrapper.removeYou(people);

                                        if(people == null)
                                        {
                                            people = new ArrayList<Person>(1);
                                        }

                                        if (people.size() > 0)
                                        {
                                            SendMessageActivity.clearSavedPreferences();
                                            application.setPeople(people);

                                            Intent intent = new Intent(instance, MemberListToSendMsgActivity.class);
                                            intent.putExtra("MemberListToSendMsgActivity#TEAM_ID", teamId);
                                            // The picker receives option byte 2 together with this
                                            // group's id.
                                            intent.putExtra("MemberListToSendMsgActivity#OPTION_SELECTED", (byte) 2);
                                            intent.putExtra("MemberListToSendMsgActivity#GROUP_ID", groupId);

                                            StringBuilder builder = new StringBuilder();

                                            // Ids a and b give "a,b,", and the substring to the
                                            // last comma gives "a,b". An empty member list skips
                                            // the extra.
                                            for(Person person : members)
                                            {
                                                builder.append(person.id);
                                                builder.append(",");
                                            }

                                            String participantsSelected = builder.toString();

                                            if (!TextUtils.isEmpty(participantsSelected))
                                            {
                                                intent.putExtra("MemberListToSendMsgActivity#PARTICIPENTS_IDS_SELETED", participantsSelected.substring(0, participantsSelected.lastIndexOf(",")));
                                            }

                                            startActivityForResult(intent, REQUEST_CODE_ADD_MEMBERS);

                                        }
                                        else
                                        {
                                            Bundle bundle = new Bundle(2);

                                            bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                                            bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.no_registered_user_to_create_group));
                                            showMessageDialog(DIALOG_CUSTOM, bundle);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Logger.logMessage(TAG, "loadTeamDetails(): Success Case: error case");

                                if (teamDetailResponse.error != null)
                                {
                                    Logger.logMessage(TAG, "code = " + teamDetailResponse.error.code);
                                    Logger.logMessage(TAG, "msg = " + teamDetailResponse.error.msg);
                                    showMessageText(teamDetailResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();

                        if (response != null)
                        {
                            Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if (commonResponse != null && commonResponse.error != null)
                            {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                showMessageRes(R.string.network_error);
                            }
                        }
                        else
                        {
                            Logger.logMessage(TAG, "loadTeamDetails(): Un-success Case");
                            showMessageRes(R.string.network_error);
                        }
                    }
                }
            });
        }

        /**
         * Sends the trimmed name, the team id, the comma-joined member ids and, when hasNewPicture
         * is set, the temp file as part "groupImage". Both call shapes end in handleCreateResponse
         * or handleCreateFailure, which clear the busy flag.
         */
        public void createGroup()
        {
            Logger.logLine(TAG, "createNewGroup()");

            if(!instance.requestInProgress)
            {
                instance.requestInProgress = true;
            }
            else
            {
                return;
            }

            Activity account = activity;

            if(account == null)
            {
                instance.requestInProgress = false;
                return;
            }

            if(!checkNetworkOrWarn())
            {
                instance.requestInProgress = false;
                return;
            }

            instance.showProgressIndicator();

            StringBuilder builder = new StringBuilder();

            // Ids x and y give "x,y," and the substring below trims it to "x,y". With no members
            // the key is left out.
            for(Person person : members)
            {
                builder.append(person.id);
                builder.append(",");
            }

            String participantsSelected = builder.toString();

            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("name", groupNameEdit.getText().toString().trim());
            dataMap.put("teamId", teamId);

            if(!TextUtils.isEmpty(participantsSelected))
            {
                dataMap.put("members", participantsSelected.substring(0, participantsSelected.lastIndexOf(",")));
            }

            File f = null;

            if (instance.hasNewPicture)
            {
                f = instance.createImageFile();

                if(f == null)
                {
                    // Shown in addition to the dialog createImageFile already raised, and both
                    // undo the busy flag and progress.
                    ToastUtils.showToast(R.string.dialog_message_no_sd_card, activity, true);
                    instance.hideProgressIndicator();
                    instance.requestInProgress = false;
                    return;
                }
            }

            ChatGroupCreateApi api       = RequestManager.getInstance().getCreateNewChatGroupService(account);

            if(f != null)
            {
                MultipartBody.Part picPart = FileSystemHelper.buildMultipartPart("groupImage", f);

                if(picPart != null)
                {
                    Call<CreateChatGroupResponse> call = api.createGroupWithImage(UiUtils.removeNullValues(dataMap), picPart);
                    instance.networkCalls.add(call);
                    // Kept so a successful create can copy a camera picture into the gallery.
                    final File fileReference = f;

                    call.enqueue(new Callback<CreateChatGroupResponse>() {
                        @Override
                        public void onFailure(Call<CreateChatGroupResponse> call, Throwable t)
                        {
                            CreateChatGroupActivity.this.networkCalls.remove(call);
                            handleCreateFailure(call.isCanceled());
                        }

                        @Override
                        public void onResponse(Call<CreateChatGroupResponse> call, Response<CreateChatGroupResponse> response)
                        {
                            CreateChatGroupActivity.this.networkCalls.remove(call);
                            handleCreateResponse(response, fileReference);
                        }
                    });
                }
                else
                {
                    // A part that cannot be built ends the request locally, with the busy flag
                    // cleared and an error shown.
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                    showMessageRes(R.string.network_error_msg_group_create_failed);
                }
            }
            else
            {
                Call<CreateChatGroupResponse> call = api.createGroup(UiUtils.removeNullValues(dataMap));
                instance.networkCalls.add(call);

                call.enqueue(new Callback<CreateChatGroupResponse>() {
                    @Override
                    public void onFailure(Call<CreateChatGroupResponse> call, Throwable t)
                    {
                        CreateChatGroupActivity.this.networkCalls.remove(call);
                        handleCreateFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<CreateChatGroupResponse> call, Response<CreateChatGroupResponse> response)
                    {
                        CreateChatGroupActivity.this.networkCalls.remove(call);
                        handleCreateResponse(response, null);
                    }
                });
            }
        }

        /**
         * Sends the trimmed name, the group id, a deleteImage flag and, when hasNewPicture is set,
         * the picture part. Results go to handleUpdateResponse or handleUpdateFailure.
         */
        public void updateGroup()
        {
            Logger.logLine(TAG, "updateMessagingGroup()");

            if(!instance.requestInProgress)
            {
                instance.requestInProgress = true;
            }
            else
            {
                return;
            }

            Activity account = activity;

            if(account == null)
            {
                instance.requestInProgress = false;
                return;
            }

            if(!checkNetworkOrWarn())
            {
                instance.requestInProgress = false;
                return;
            }

            instance.showProgressIndicator();

            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("name", groupNameEdit.getText().toString().trim());
            dataMap.put("groupId", groupId);

            // The removal is reported once: imageRemoved is cleared as soon as the flag is put in
            // the request, before any response arrives.
            if(imageRemoved)
            {
                dataMap.put("deleteImage", "true");
                imageRemoved = false;
            }
            else
            {
                dataMap.put("deleteImage", "false");
            }

            File f = null;

            if (instance.hasNewPicture)
            {
                f = instance.createImageFile();

                if(f == null)
                {
                    ToastUtils.showToast(R.string.dialog_message_no_sd_card, activity, true);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();

                    return;
                }
            }

            ChatGroupUpdateApi api = RequestManager.getInstance().getUpdateMessagingGroupService(account);

            if(f != null)
            {
                MultipartBody.Part picPart = FileSystemHelper.buildMultipartPart("groupImage", f);

                if(picPart != null)
                {
                    Call<ChatGroupResponse> call = api.updateChatGroupWithImage(UiUtils.removeNullValues(dataMap), picPart);
                    instance.networkCalls.add(call);
                    final File fileReference = f;

                    call.enqueue(new Callback<ChatGroupResponse>() {
                        @Override
                        public void onFailure(Call<ChatGroupResponse> call, Throwable t)
                        {
                            CreateChatGroupActivity.this.networkCalls.remove(call);
                            handleUpdateFailure(call.isCanceled());
                        }

                        @Override
                        public void onResponse(Call<ChatGroupResponse> call, Response<ChatGroupResponse> response)
                        {
                            CreateChatGroupActivity.this.networkCalls.remove(call);
                            handleUpdateResponse(response, fileReference);
                        }
                    });
                }
                else
                {
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();
                    showMessageRes(R.string.network_error_member_update_in_group_failed);
                }
            }
            else
            {
                Call<ChatGroupResponse> call = api.updateChatGroup(UiUtils.removeNullValues(dataMap));
                instance.networkCalls.add(call);

                call.enqueue(new Callback<ChatGroupResponse>() {
                    @Override
                    public void onFailure(Call<ChatGroupResponse> call, Throwable t)
                    {
                        CreateChatGroupActivity.this.networkCalls.remove(call);
                        handleUpdateFailure(call.isCanceled());
                    }

                    @Override
                    public void onResponse(Call<ChatGroupResponse> call, Response<ChatGroupResponse> response)
                    {
                        CreateChatGroupActivity.this.networkCalls.remove(call);
                        handleUpdateResponse(response, null);
                    }
                });
            }
        }

        /**
         * Deletes the group on the server. On status 200 it removes the group's local inbox and
         * conversation rows and shows the deleted dialog, whose OK finishes with result 2004.
         */
        public void deleteGroup()
        {
            Logger.logLine(TAG, "deleteMessagingGroup");

            if(!instance.requestInProgress)
            {
                instance.requestInProgress = true;
            }
            else
            {
                return;
            }

            Activity account = activity;

            if(account == null)
            {
                instance.requestInProgress = false;
                return;
            }

            if(!checkNetworkOrWarn())
            {
                instance.requestInProgress = false;
                return;
            }

            final Resources resources = CreateChatGroupActivity.this.getResources();
            instance.showProgressIndicator();

            Call<CommonResponse> call = RequestManager.getInstance().getDeleteMessagingGroupService(account).deleteGroup(groupId);

            instance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>()
            {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    Logger.logMessage(TAG, "deleteMessagingGroup: Error case");
                    RequestManager.getInstance().resetDeleteMessagingGroupService();

                    if(instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();

                    if(!call.isCanceled())
                    {
                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_delete_self_from_group_failed));
                        instance.showMessageDialog(DIALOG_CUSTOM, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
                {
                    Logger.logMessage(TAG, "deleteMessagingGroup: Success case");
                    RequestManager.getInstance().resetDeleteMessagingGroupService();

                    if(instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;

                    if(response != null && response.isSuccessful())
                    {
                        CommonResponse commonResponse = response.body();

                        if(commonResponse != null)
                        {
                            if(commonResponse.status == 200)
                            {
                                Logger.logMessage(TAG, "deleteMessagingGroup: Success case : 200");
                                removeConversationInDb(groupId);
                                instance.hideProgressIndicator();

                                // groupName is the name the last detail render stored.
                                String message = String.format(resources.getString(R.string.dialog_group_deleted), groupName);
                                Bundle bundle = new Bundle(2);

                                bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, message);
                                instance.showMessageDialog(DIALOG_GROUP_DELETED_SUCCESSFULLY, bundle);
                            }
                            else
                            {
                                Logger.logMessage(TAG, "deleteMessagingGroup: Success case : error code");
                                if(commonResponse.error != null)
                                {
                                    Logger.logMessage(TAG, "code= " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg= " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();

                        if(response != null)
                        {
                            Logger.logMessage(TAG, "deleteMessagingGroup(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if(commonResponse != null && commonResponse.error != null)
                            {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                showMessageRes(R.string.network_error_delete_self_from_group_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage(TAG, "deleteMessagingGroup(): Un-success Case");
                            showMessageRes(R.string.network_error_delete_self_from_group_failed);
                        }
                    }
                }
            });
        }

        /**
         * Leaves the group on the server; on status 200 it clears local rows like deleteGroup and
         * shows the exit dialog. Here and in later callbacks, resources is the activity's field
         * set in bindViews, not a local copy.
         */
        public void exitGroup()
        {
            Logger.logMessage(TAG, "exitMessagingGroup");

            if(!instance.requestInProgress)
            {
                instance.requestInProgress = true;
            }
            else
            {
                return;
            }

            Activity account = activity;

            if(account == null)
            {
                instance.requestInProgress = false;
                return;
            }

            if(!checkNetworkOrWarn())
            {
                instance.requestInProgress = false;
                return;
            }

            instance.showProgressIndicator();

            Call<CommonResponse> call = RequestManager.getInstance().getExitMessagingGroupService(account).exitGroup(groupId);

            instance.networkCalls.add(call);
            call.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t)
                {
                    Logger.logMessage(TAG, "exitMessagingGroup: error case");
                    RequestManager.getInstance().resetExitGroupMessagingService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);

                        bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_exit_from_group_failed));
                        instance.showMessageDialog(DIALOG_CUSTOM, bundle);
                    }
                }

                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response)
                {
                    Logger.logMessage(TAG, "exitMessagingGroup: success case");
                    RequestManager.getInstance().resetExitGroupMessagingService();

                    if (instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if (activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;

                    if (response != null && response.isSuccessful())
                    {
                        CommonResponse commonResponse = response.body();

                        if (commonResponse != null)
                        {
                            if (commonResponse.status == 200)
                            {
                                Logger.logMessage(TAG, "exitMessagingGroup: success : 200");
                                instance.removeConversationInDb(groupId);
                                instance.hideProgressIndicator();

                                String message = String.format(resources.getString(R.string.dialog_group_exit), groupName);
                                Bundle bundle = new Bundle(2);

                                bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                                bundle.putString(DIALOG_MESSAGE, message);
                                instance.showMessageDialog(DIALOG_GROUP_EXIT_SUCCESSFULLY, bundle);
                            }
                            else
                            {
                                Logger.logMessage(TAG, "exitMessagingGroup: success: error");
                                if (commonResponse.error != null)
                                {
                                    Logger.logMessage(TAG, "code= " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg= " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();

                        if (response != null)
                        {
                            Logger.logMessage(TAG, "exitMessagingGroup(): Un-success Case: " + response.message());
                            CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                            if (commonResponse != null && commonResponse.error != null)
                            {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                showMessageRes(R.string.network_error_exit_from_group_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage(TAG, "exitMessagingGroup(): Un-success Case");
                            showMessageRes(R.string.network_error_exit_from_group_failed);
                        }
                    }
                }
            });
        }

        /**
         * Makes a member an admin. On status 200 the returned group detail is posted to the
         * handler, which recomputes the admin flags and redraws the rows.
         */
        public void assignAdmin(String memberId)
        {
            Logger.logMessage(TAG, "assignAdminToMessagingGroup");

            if(!instance.requestInProgress)
            {
                instance.requestInProgress = true;
            }
            else
            {
                return;
            }

            Activity account = activity;

            if(account == null)
            {
                instance.requestInProgress = false;
                return;
            }

            if(!checkNetworkOrWarn())
            {
                instance.requestInProgress = false;
                return;
            }

            instance.showProgressIndicator();

            Call<ChatGroupResponse> call = RequestManager.getInstance().getAssignAdminToMessagingGroupService(account).assignAdmin(groupId, memberId);

            instance.networkCalls.add(call);
            call.enqueue(new Callback<ChatGroupResponse>() {
                @Override
                public void onFailure(Call<ChatGroupResponse> call, Throwable t) {
                    Logger.logMessage(TAG, "assignAdminToMessagingGroup: error case");
                    RequestManager.getInstance().resetAssignAdminService();

                    if (instance != null && activity == null) {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if (activity == null) {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();

                    if (!call.isCanceled()) {
                        Bundle bundle = new Bundle(2);

                        bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_assign_member_as_admin_in_group_failed));
                        instance.showMessageDialog(DIALOG_CUSTOM, bundle);
                    }
                }

                @Override
                public void onResponse(Call<ChatGroupResponse> call, Response<ChatGroupResponse> response) {
                    Logger.logMessage(TAG, "assignAdminToMessagingGroup: success case");
                    RequestManager.getInstance().resetAssignAdminService();

                    if (instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if (activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;

                    if (response != null && response.isSuccessful())
                    {
                        ChatGroupResponse chatGroupResponse = response.body();

                        if (chatGroupResponse != null)
                        {
                            if (chatGroupResponse.status == 200)
                            {
                                Logger.logMessage(TAG, "assignAdminToMessagingGroup: success : 200");

                                Message msg = instance.handler.obtainMessage(RENDER_GROUP_DETAIL, chatGroupResponse);
                                instance.handler.sendMessage(msg);
                            }
                            else
                            {
                                Logger.logMessage(TAG, "assignAdminToMessagingGroup: success: error");
                                if (chatGroupResponse.error != null)
                                {
                                    Logger.logMessage(TAG, "code= " + chatGroupResponse.error.code);
                                    Logger.logMessage(TAG, "msg= " + chatGroupResponse.error.msg);
                                    showMessageText(chatGroupResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();

                        if (response != null)
                        {
                            Logger.logMessage(TAG, "assignAdminToMessagingGroup(): Un-success Case: " + response.message());
                            CommonResponse  commonResponse  = ResponseParser.parseCommonResponse(response.errorBody());

                            if (commonResponse != null && commonResponse.error != null)
                            {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                showMessageRes(R.string.network_error_assign_member_as_admin_in_group_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage(TAG, "assignAdminToMessagingGroup(): Un-success Case");
                            showMessageRes(R.string.network_error_assign_member_as_admin_in_group_failed);
                        }
                    }
                }
            });
        }

        /**
         * Takes admin rights from a member, or from you after the confirmation dialog. On status
         * 200 the handler re-renders from the returned detail.
         */
        public void revokeAdmin(String memberId)
        {
            Logger.logMessage(TAG, "revokeAdminFromMessagingGroup");

            if(!instance.requestInProgress)
            {
                instance.requestInProgress = true;
            }
            else
            {
                return;
            }

            Activity account = activity;

            if (account == null)
            {
                instance.requestInProgress = false;
                return;
            }

            if(!checkNetworkOrWarn())
            {
                instance.requestInProgress = false;
                return;
            }

            instance.showProgressIndicator();

            Call<ChatGroupResponse> call = RequestManager.getInstance().getRevokeAdminToMessagingGroupService(account).revokeAdmin(groupId, memberId);

            instance.networkCalls.add(call);
            call.enqueue(new Callback<ChatGroupResponse>() {
                @Override
                public void onFailure(Call<ChatGroupResponse> call, Throwable t)
                {

                    Logger.logMessage(TAG, "revokeAdminFromMessagingGroup: error case");
                    RequestManager.getInstance().resetGetRevokeAdminToMessagingGroupService();

                    if(instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();

                    if(!call.isCanceled())
                    {
                        Bundle bundle = new Bundle(2);

                        bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_revoke_member_as_admin_in_group_failed));
                        instance.showMessageDialog(DIALOG_CUSTOM, bundle);
                    }
                }

                @Override
                public void onResponse(Call<ChatGroupResponse> call, Response<ChatGroupResponse> response)
                {
                    Logger.logMessage(TAG, "revokeAdminFromMessagingGroup: success case");
                    RequestManager.getInstance().resetGetRevokeAdminToMessagingGroupService();

                    if(instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;

                    if(response != null  && response.isSuccessful())
                    {
                        CommonResponse commonResponse = response.body();

                        if(commonResponse != null)
                        {
                            if(commonResponse.status == 200)
                            {
                                Logger.logMessage(TAG, "revokeAdminFromMessagingGroup: success : 200");
                                // The body is held as CommonResponse but is the ChatGroupResponse
                                // that the handler casts back.
                                Message msg = instance.handler.obtainMessage(RENDER_GROUP_DETAIL, commonResponse);
                                instance.handler.sendMessage(msg);
                            }
                            else
                            {
                                Logger.logMessage(TAG, "revokeAdminFromMessagingGroup: success: error");
                                if(commonResponse.error != null)
                                {
                                    Logger.logMessage(TAG, "code= " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg= " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();

                        if(response != null)
                        {
                            Logger.logMessage(TAG, "revokeAdminFromMessagingGroup(): Un-success Case: " + response.message());
                            CommonResponse  commonResponse  = ResponseParser.parseCommonResponse(response.errorBody());

                            if(commonResponse != null && commonResponse.error != null)
                            {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                showMessageRes(R.string.network_error_revoke_member_as_admin_in_group_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage(TAG, "revokeAdminFromMessagingGroup(): Un-success Case");
                            showMessageRes(R.string.network_error_revoke_member_as_admin_in_group_failed);
                        }
                    }
                }
            });
        }

        /**
         * Removes a member from the group. On status 200 the returned detail is rendered, which
         * updates the count and the rows.
         */
        public void removeMember(String memberId)
        {
            Logger.logMessage(TAG, "removeMemberFromMessagingGroup");

            if(!instance.requestInProgress)
            {
                instance.requestInProgress = true;
            }
            else
            {
                return;
            }

            Activity account = activity;

            if(account == null)
            {
                instance.requestInProgress = false;
                return;
            }

            if(!checkNetworkOrWarn())
            {
                instance.requestInProgress = false;
                return;
            }

            instance.showProgressIndicator();

            Call<ChatGroupResponse> call = RequestManager.getInstance().getRemoveMemberFromMessagingGroupService(account).removeMember(groupId, memberId);

            instance.networkCalls.add(call);
            call.enqueue(new Callback<ChatGroupResponse>() {
                @Override
                public void onFailure(Call<ChatGroupResponse> call, Throwable t)
                {
                    Logger.logMessage(TAG, "removeMemberFromMessagingGroup: error case");
                    RequestManager.getInstance().resetRemoveMemberFromMessagingGroupService();

                    if(instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;
                    instance.hideProgressIndicator();

                    if(!call.isCanceled()) {

                        Bundle bundle = new Bundle(2);

                        bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_member_remove_in_group_failed));
                        instance.showMessageDialog(DIALOG_CUSTOM, bundle);
                    }
                }

                @Override
                public void onResponse(Call<ChatGroupResponse> call, Response<ChatGroupResponse> response)
                {
                    Logger.logMessage(TAG, "removeMemberFromMessagingGroup: success case");
                    RequestManager.getInstance().resetRemoveMemberFromMessagingGroupService();

                    if(instance != null && activity == null)
                    {
                        instance.hideProgressIndicator();
                        instance.requestInProgress = false;
                        instance.networkCalls.remove(call);
                    }

                    if(activity == null)
                    {
                        return;
                    }

                    instance.networkCalls.remove(call);
                    instance.requestInProgress = false;

                    if(response != null  && response.isSuccessful())
                    {
                        CommonResponse commonResponse = response.body();

                        if(commonResponse != null)
                        {
                            if(commonResponse.status == 200)
                            {
                                Logger.logMessage(TAG, "removeMemberFromMessagingGroup: success : 200");
                                Message msg = instance.handler.obtainMessage(RENDER_GROUP_DETAIL, commonResponse);
                                instance.handler.sendMessage(msg);
                            }
                            else
                            {
                                Logger.logMessage(TAG, "removeMemberFromMessagingGroup: success: error");
                                if(commonResponse.error != null)
                                {
                                    Logger.logMessage(TAG, "code= " + commonResponse.error.code);
                                    Logger.logMessage(TAG, "msg= " + commonResponse.error.msg);
                                    showMessageText(commonResponse.error.msg);
                                }
                                instance.hideProgressIndicator();
                            }
                        }
                        else
                        {
                            instance.hideProgressIndicator();
                        }
                    }
                    else
                    {
                        hideProgressIndicator();

                        if(response != null)
                        {
                            Logger.logMessage(TAG, "revokeAdminFromMessagingGroup(): Un-success Case: " + response.message());
                            CommonResponse  commonResponse  = ResponseParser.parseCommonResponse(response.errorBody());

                            if(commonResponse != null && commonResponse.error != null)
                            {
                                Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                                Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                                showMessageText(commonResponse.error.msg);
                            }
                            else
                            {
                                showMessageRes(R.string.network_error_member_remove_in_group_failed);
                            }
                        }
                        else
                        {
                            Logger.logMessage(TAG, "revokeAdminFromMessagingGroup(): Un-success Case");
                            showMessageRes(R.string.network_error_member_remove_in_group_failed);
                        }
                    }
                }
            });
        }


        /**
         * Returns false when detached or offline. Offline also clears progress and the busy flag
         * and shows a network dialog, so callers only need to return.
         */
        private boolean checkNetworkOrWarn()
        {
            if (activity == null)
            {
                return false;
            }

            if (!NetworkUtils.isNetworkAvailable(activity))
            {
                Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");
                instance.hideProgressIndicator();
                instance.requestInProgress = false;
                Bundle bundle = new Bundle(2);

                bundle.putString(DIALOG_TITLE, activity.getResources().getString(R.string.network_not_available_title));
                bundle.putString(DIALOG_MESSAGE, activity.getResources().getString(R.string.network_not_available_msg));
                instance.showMessageDialog(DIALOG_CUSTOM, bundle);

                return false;
            }

            return true;
        }

        /**
         * Clears busy state and progress, then handles the create result. groupId is taken from
         * any parsed body before its status is checked. On status 200 a camera picture is saved to
         * the gallery, the non-cancelable created dialog opens, and the creation is logged to
         * analytics.
         */
        private void handleCreateResponse(Response<CreateChatGroupResponse> response, File imageFile)
        {
            RequestManager.getInstance().resetCreateNewChatGroupService();

            if(instance != null && activity == null)
            {
                instance.hideProgressIndicator();
                instance.requestInProgress = false;
            }

            if(activity == null)
            {
                return;
            }

            // Both are cleared before the response is read, so no branch below has to do it.
            instance.requestInProgress = false;
            instance.hideProgressIndicator();

            Logger.logMessage(TAG, "createNewChatGroupSuccess(): Success Case");

            if (response != null && response.isSuccessful())
            {
                CreateChatGroupResponse createChatGroupResponse = response.body();

                if (createChatGroupResponse != null)
                {
                    groupId = createChatGroupResponse.groupId;
                    if (createChatGroupResponse.status == 200)
                    {
                        Logger.logMessage(TAG, "createNewChatGroupSuccess(): Success Case : 200");

                        if (instance.isCameraPicture)
                        {
                            instance.isCameraPicture = false;

                            if (imageFile != null)
                            {
                                UiUtils.saveImageToGallery(imageFile.getAbsolutePath(), instance);
                            }
                        }

                        Bundle bundle = new Bundle(2);
                        bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                        bundle.putString(DIALOG_MESSAGE, String.format(resources.getString(R.string.dialog_chat_group_created), groupNameEdit.getText().toString().trim()));
                        showMessageDialog(DIALOG_CHAT_GROUP_CREATED, bundle);

                        AnalyticsEvents.logChatGroupCreate(activity, teamId);
                    }
                    else
                    {
                        Logger.logMessage(TAG, "createNewChatGroupSuccess(): Success Case: error case");
                        if (createChatGroupResponse.error != null)
                        {
                            Logger.logMessage(TAG, "code = " + createChatGroupResponse.error.code);
                            Logger.logMessage(TAG, "msg = " + createChatGroupResponse.error.msg);
                            showMessageText(createChatGroupResponse.error.msg);
                        }
                    }
                }
            }
            else
            {
                if (response != null)
                {
                    Logger.logMessage(TAG, "createNewChatGroupFailure(): Un-success Case: " + response.message());
                    CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                    if (commonResponse != null && commonResponse.error != null)
                    {
                        Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                        Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                        showMessageText(commonResponse.error.msg);
                    }
                    else
                    {
                        showMessageRes(R.string.network_error_msg_group_create_failed);
                    }
                }
                else
                {
                    Logger.logMessage(TAG, "createNewChatGroupFailure(): Un-success Case");
                    showMessageRes(R.string.network_error_msg_group_create_failed);
                }
            }
        }

        /**
         * On status 200 it clears hasNewPicture, saves a camera picture to the gallery, returns to
         * detail mode and posts the returned detail to the handler. Progress stays up until that
         * render hides it; other branches hide it here.
         */
        private void handleUpdateResponse(Response<ChatGroupResponse> response, File imageFile)
        {
            RequestManager.getInstance().resetGetUpdateMessagingGroupService();

            if (instance != null && activity == null)
            {
                instance.hideProgressIndicator();
                instance.requestInProgress = false;
            }

            if (activity == null)
            {
                return;
            }

            instance.requestInProgress = false;

            if(response != null && response.isSuccessful())
            {
                ChatGroupResponse chatGroupResponse = response.body();

                if(chatGroupResponse != null)
                {
                    if(chatGroupResponse.status == 200)
                    {
                        Logger.logMessage(TAG, "updateMessagingGroupSuccess: success : 200");
                        instance.hasNewPicture = false;

                        if (instance.isCameraPicture)
                        {
                            instance.isCameraPicture = false;

                            if (imageFile != null)
                            {
                                UiUtils.saveImageToGallery(imageFile.getAbsolutePath(), instance);
                            }
                        }

                        mode = RENDER_GROUP_DETAIL;
                        UiUtils.hideKeyboardAndRestore(activity, groupNameEdit);
                        ToastUtils.showToast(R.string.msg_group_info_updated_successfully, activity, false);
                        Message msg = instance.handler.obtainMessage(RENDER_GROUP_DETAIL, chatGroupResponse);
                        instance.handler.sendMessage(msg);
                    }
                    else
                    {
                        Logger.logMessage(TAG, "updateMessagingGroupSuccess: success: error");
                        if(chatGroupResponse.error != null)
                        {
                            Logger.logMessage(TAG, "code= " + chatGroupResponse.error.code);
                            Logger.logMessage(TAG, "msg= " + chatGroupResponse.error.msg);
                            showMessageText(chatGroupResponse.error.msg);
                        }
                        instance.hideProgressIndicator();
                    }
                }
                else
                {
                    instance.hideProgressIndicator();
                }
            }
            else
            {
                hideProgressIndicator();

                if(response != null)
                {
                    Logger.logMessage(TAG, "updateMessagingGroupSuccess(): Un-success Case: " + response.message());
                    CommonResponse commonResponse = ResponseParser.parseCommonResponse(response.errorBody());

                    if(commonResponse != null && commonResponse.error != null)
                    {
                        Logger.logMessage(TAG, "code = " + commonResponse.error.code);
                        Logger.logMessage(TAG, "msg = " + commonResponse.error.msg);
                        showMessageText(commonResponse.error.msg);
                    }
                    else
                    {
                        showMessageRes(R.string.network_error_member_update_in_group_failed);
                    }
                }
                else
                {
                    Logger.logMessage(TAG, "updateMessagingGroupSuccess(): Un-success Case");
                    showMessageRes(R.string.network_error_member_update_in_group_failed);
                }
            }
        }

        /**
         * Called for create call failures. A user cancellation only clears state; any other
         * failure shows the create error.
         */
        private void handleCreateFailure(boolean isUserCancelled)
        {
            RequestManager.getInstance().resetCreateNewChatGroupService();

            if(instance != null && activity == null)
            {
                instance.hideProgressIndicator();
                instance.requestInProgress = false;
            }

            if(activity == null)
            {
                return;
            }

            instance.requestInProgress = false;
            instance.hideProgressIndicator();

            Logger.logMessage(TAG, "createNewChatGroupFailure(): ERROR Case");

            if (!isUserCancelled)
            {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_msg_group_create_failed));
                showMessageDialog(DIALOG_CUSTOM, bundle);
            }
        }

        /**
         * Same as handleCreateFailure for the update calls, with the update error message.
         */
        private void handleUpdateFailure(boolean isUserCancelled)
        {
            RequestManager.getInstance().resetGetUpdateMessagingGroupService();

            if(instance != null && activity == null)
            {
                instance.hideProgressIndicator();
                instance.requestInProgress = false;
            }

            if(activity == null)
            {
                return;
            }

            instance.requestInProgress = false;
            instance.hideProgressIndicator();

            Logger.logMessage(TAG, "updateMessagingGroup(): ERROR Case");

            if (!isUserCancelled) {
                Bundle bundle = new Bundle(2);
                bundle.putString(DIALOG_TITLE, resources.getString(R.string.app_name));
                bundle.putString(DIALOG_MESSAGE, resources.getString(R.string.network_error_member_update_in_group_failed));
                showMessageDialog(DIALOG_CUSTOM, bundle);
            }
        }
    }

    /**
     * Builds the controller on first use. It has no activity until setActivity is called, so
     * requests sent before that return at once.
     */
    private ChatGroupController getController()
    {
        if (controller == null) {
            controller = new ChatGroupController();
        }

        return controller;
    }

}
