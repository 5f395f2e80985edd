/*
 * Runs the form for creating a team: name, team type, club, role, optional child details,
 * location, pictures and a website address, which are checked and posted to the server. onCreate
 * attaches a TeamRequestHelper and calls bindViews, which wires every listener and starts
 * loadTeamInformation to fetch the type list and any saved club and location. Picture, type and
 * location choices go out to other screens, come back through onActivityResult, and are applied in
 * onResume. validateAndCreateTeam checks the fields in a fixed order, builds a map of form fields
 * and hands it to TeamRequestHelper.createTeam, which opens TeamCreateSuccessActivity on success.
 * The helper's activity reference is cleared in onPause and set again in onResume and
 * onActivityResult, and every network callback branches on it.
 */
package com.brirorix.instateam.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.location.LocationHandler;
import com.brirorix.instateam.log.AppConfig;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.CreateTeamResponse;
import com.brirorix.instateam.model.OrganizationInformation;
import com.brirorix.instateam.model.OrganizationLocation;
import com.brirorix.instateam.model.OrganizationNamesResponse;
import com.brirorix.instateam.model.TeamInformation;
import com.brirorix.instateam.model.TeamType;
import com.brirorix.instateam.model.TeamTypeValue;
import com.brirorix.instateam.model.UserProfile;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AnalyticsEvents;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.MediaUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;
import com.brirorix.instateam.util.UiUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the form state in fields shared by the listeners, the result handlers and the inner helper
 * and adapters, so a value set in one place, such as imageTarget or teamTypeGroup, is read later
 * in another.
 */
@SuppressWarnings("deprecation")
public class CreateTeamActivity extends BaseActivity {

   private final static String TAG = "CreateTeamActivity";

   /**
    * Bundle keys that showMessageDialog requires. A dialog is shown only when both are present.
    */
   private final static String DIALOG_TITLE = "CreateTeamActivity#DIALOG_TITLE";
   private final static String DIALOG_MESSAGE = "CreateTeamActivity#DIALOG_MESSAGE";
   /**
    * Used as the key for the Intent extra and for the saved-state Bundle, so a caller and a
    * restore supply the prefilled team name the same way.
    */
   private final static String CreateTeamActivity_TEAM_NAME = "CreateTeamActivity#TEAM_NAME";

   /**
    * Message types for showMessageDialog. The type only decides what the OK button does after it
    * closes the dialog, such as clearing and focusing the field that failed.
    */
   private final static int DIALOG_TYPE_GENERIC = 1;
   private final static int DIALOG_TYPE_NO_SD_CARD_EXISTS = 12;
   private final static int DIALOG_TYPE_SELECT_IMAGE_FAILED = 24;
   private final static int DIALOG_TYPE_CREATE_TEAM_ENTER_TEAM_NAME = 27;
   private final static int DIALOG_TYPE_CREATE_TEAM_ENTER_CHILD_FIRST_NAME = 29;
   private final static int DIALOG_TYPE_CREATE_TEAM_ENTER_CHILD_LAST_NAME = 30;
   private final static int DIALOG_TYPE_CREATE_TEAM_CHECK_OVER_13_YEARS = 31;
   private final static int DIALOG_TYPE_CREATE_TEAM_ENTER_SPORTS_NAME = 35;

   /**
    * Role-label groups. Each type value gets one from its category in loadTeamInformation, and
    * updateRoleLabels uses the current one to relabel the player and coach radios.
    */
   private final static int TEAM_GROUP_SPORTS = 1;
   private final static int TEAM_GROUP_EDUCATION = 2;
   private final static int TEAM_GROUP_OTHER = 3;

   /**
    * Request codes for startActivityForResult. onActivityResult tells the returning screens apart
    * by these numbers together with RESULT_OK.
    */
   private final static int REQUEST_CODE_CAMERA = 1;
   private final static int REQUEST_CODE_GALLERY = 2;

   /**
    * Which picture the pending camera, gallery or crop flow belongs to. createImageFile turns it
    * into the temp file name "teamImage" or "childImage".
    */
   private final static int IMAGE_TARGET_TEAM_IMAGE = 1;
   private final static int IMAGE_TARGET_CHILD_IMAGE = 2;
   
   private final static int REQUEST_CODE_CROP = 3;
   private final static int REQUEST_CODE_SET_LOCATION = 4;
   private final static int REQUEST_CODE_SELECT_TEAM_TYPE = 5;

   /**
    * Decoded pictures shown in the two image views. Each is recycled before it is replaced or
    * removed.
    */
   private Bitmap teamImageBitmap;
   private Bitmap childImageBitmap;

   private TeamRequestHelper requestHelper;

   private ImageLoader imageLoader;
   private DisplayImageOptions displayOptions;

   private AlertDialog dialog;

   private RadioGroup roleGroup;
   private RadioGroup locationGroup;
   private RadioButton playerRadio;
   private RadioButton coachRadio;
   private RadioButton parentRadio;
   private TextView manualAddressView;
   private CheckBox autoTeamWithParentsCheckBox;
   private CheckBox over13CheckBox;
   private ImageView teamPictureView;
   private ImageView childPictureView;
   private TextView addTeamImageLabel;

   private EditText teamNameInput;
   private EditText phoneInput;
   private AutoCompleteTextView sportsNameInput;
   private AutoCompleteTextView clubNameInput;
   private EditText childFirstNameInput;
   private EditText childLastNameInput;
   private EditText teamInfoUrlInput;

   private OrganizationNameAdapter clubAdapter;
   private TeamTypeAdapter sportsAdapter;

   /**
    * Flat list of every type value from loadTeamInformation, each tagged with its group. It stays
    * null until a non-empty list arrives, and while it is null the sports watcher changes nothing.
    */
   private ArrayList<TeamTypeValue> teamTypeValues;
   /**
    * Current club suggestions. It is replaced when results arrive, but the adapter filters against
    * the copy it took when it was built.
    */
   private ArrayList<String> clubNameSuggestions;

   /**
    * Prefill for the name field, read only from the Intent or the saved state in onCreate.
    * onSaveInstanceState writes this field back, not the current text of the input.
    */
   private String teamName;
   private int teamTypeGroup;

   /**
    * Set only after a cropped picture decodes in onResume and cleared by "remove image". It
    * decides whether a file is sent and whether the source dialog offers removal.
    */
   private boolean hasTeamImage;
   private boolean hasChildImage;

   /**
    * One-shot flag: set when a suggestion is picked so that the text change the pick causes is
    * ignored by clubTextWatcher, then cleared again.
    */
   private boolean clubSelected = false;
   /**
    * Last text sent to the club search. The same text, ignoring case, is not searched twice in a
    * row.
    */
   private String lastSearchedClub;
   /**
    * Text that last gave an empty result or error code 2005. While it is set, longer input starts
    * no new search. It is cleared when the input drops to two characters or fewer, or when a
    * non-empty result arrives.
    */
   private String clubSearchError;
   private Handler handler;
   private LocationHandler locationTracker;
   private LocationUpdateObserver locationObserver;
   private boolean locationSet = false;
   /**
    * Guards against a second submit while a create request is in flight. It is cleared on every
    * early exit and in both callbacks.
    */
   private boolean isCreatingTeam = false;
   private int imageTarget;
   /**
    * True when the current picture came from the camera rather than the gallery. After a
    * successful create, only camera pictures are saved to the gallery.
    */
   private boolean teamImageCaptured;
   private boolean childImageCaptured;
   /**
    * Set when the crop screen returns OK and consumed in onResume, which decodes the cropped file.
    */
   private boolean imageCropped;
   /**
    * The type list screen's result Intent is kept here and applied in onResume rather than in
    * onActivityResult.
    */
   private boolean sportsResultPending = false;
   /**
    * Thumbnail from the type list screen, passed on to the success screen. It stays null if the
    * type was typed or picked from the drop-down.
    */
   private String teamThumbnail;
   private Intent sportsResultIntent;

   /**
    * Keeps teamTypeGroup in step with text typed or set in the sport field, so the role labels
    * follow the chosen type.
    */
   private final TextWatcher sportsTextWatcher = new TextWatcher() {

      @Override
      public void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) {
      }

      @Override
      public void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) {
      }

      // Looks for an exact match, ignoring case, of the trimmed text against every type value. For
      // example, " soccer " matches a value "Soccer" and takes its group. Text with no match, such
      // as "socc", falls back to the other group.
      @Override
      public void afterTextChanged(final Editable s) {
         final String inputString = s.toString().trim();

         boolean didFound = false;
         // the generic group is only applied once some team type was compared
         boolean comparedAny = false;

         if (teamTypeValues != null) {
            final int teamTypeValueSize = teamTypeValues.size();
            for (int i = 0; i < teamTypeValueSize; i++) {
               final TeamTypeValue value = teamTypeValues.get(i);
               if (value != null) {
                  // Both sides are lowercased and then compared with equalsIgnoreCase. Surrounding
                  // spaces were already trimmed from the input.
                  final String _type = value.type.toLowerCase(Locale.getDefault());
                  final String text = inputString.toLowerCase(Locale.getDefault());
                  if (_type.equalsIgnoreCase(text)) {
                     didFound = true;

                     teamTypeGroup = value.teamTypeGroup;

                     updateRoleLabels();

                     // The first match wins. comparedAny is not needed after a match, because
                     // didFound already keeps the fallback from running.
                     break;
                  }
                  comparedAny = true;
               }
            }

            // The fallback runs only if at least one non-null value was compared. A list of only
            // null entries leaves the group as it was.
            if (!didFound && comparedAny) {
               teamTypeGroup = TEAM_GROUP_OTHER;

               updateRoleLabels();
            }
         }
      }
   };

   /**
    * Drives the club search from typing. It limits requests by input length, by repeated text and
    * by an earlier empty result, and it clears the suggestions when the field is emptied.
    */
   private final TextWatcher clubTextWatcher = new TextWatcher() {

      @Override
      public void onTextChanged(final CharSequence s, final int start,
            final int before, final int count) {
      }

      @Override
      public void beforeTextChanged(final CharSequence s, final int start,
            final int count, final int after) {
      }

      // Picking a suggestion sets the text and fires this watcher once. The flag check below makes
      // that change start no search.
      @Override
      public void afterTextChanged(final Editable s) {
         final String inputString = s.toString().trim();

         // Picking a suggestion sets the text and fires this watcher once. clubSelected swallows
         // that single change and clears itself, so a chosen name starts no new search.
         if (TextUtils.isEmpty(inputString) || clubSelected) {
            // ignore change
            clubSelected = false;

         } else {

            // Shortening the input to two characters or fewer clears the stored empty-result text,
            // so typing a new name can search again.
            if (inputString.length() <= 2) {
               // reset error on length
               clubSearchError = null;
            }

            // if user doesn't updated the locations, we stop the search process
            // that would crash the app due to empty lat-lng in request
            if ((PreferenceStore.getHomeLocation().getLatitude() == 0)
                  && (PreferenceStore.getHomeLocation().getLongitude() == 0)) {
               Logger.logMessage(TAG, "afterTextChanged(): " + "User's home address" +
                     " not set so searching org not work.");
            }

            else if ((inputString.length() > 2)
                  && ((!TextUtils.isEmpty(lastSearchedClub) && !lastSearchedClub.equalsIgnoreCase(inputString)) || TextUtils
                  .isEmpty(lastSearchedClub))) {

               Logger.logMessage(TAG, "afterTextChanged(): inputString = "
                     + inputString);

               // After "abc" returned nothing, "abcd" is not sent, because clubSearchError still
               // holds "abc". Only a return to two characters or fewer clears it.
               if (TextUtils.isEmpty(clubSearchError)) {
                  lastSearchedClub = inputString;

                  getRequestHelper().loadOrganizationNameList(inputString);
               }

               else {
                  Logger.logMessage(TAG, "afterTextChanged(): appending text to error result text "
                        + "so avoid n/w hits");
               }
            }
         }

         // An empty field clears the shared suggestion list and closes the drop-down, whether or
         // not the flag branch above ran.
         if (TextUtils.isEmpty(inputString)) {
            if (clubNameSuggestions != null) {
               clubNameSuggestions.clear();
            }

            clubNameInput.dismissDropDown();
         }
      }
   };

   /**
    * Looks up every view, fills in the owner's profile header, attaches all listeners and starts
    * the type and club info request. It must run after setContentView and after the helper is
    * attached, as onCreate does.
    */
   private void bindViews() {
      Logger.logLine(TAG, "bindViews()");
      final TextView termsView = (TextView) findViewById(R.id.TextView_tearms_and_conditions);
      termsView.setText(UiUtils.toSpannedHtml(getString(R.string.read_terms_and_conditions)));
      // Opens the terms page in CustomWebViewActivity, passing the title, the terms address from
      // AppConfig and a flag for an interstitial ad through the web view's extra keys.
      termsView.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            Intent intent = new Intent(CreateTeamActivity.this, CustomWebViewActivity.class);
            intent.putExtra("CustomWebviewFragment#title",
                  getString(R.string.terms_and_conditions));
            intent.putExtra("CustomWebviewFragment#web_url",
                  AppConfig.Urls.termsUrl());
            intent.putExtra("CustomWebviewFragment#SHOW_ADMOB_INTERSTITIAL_ADS", true);
            startActivity(intent);
         }
      });

      // Child details container. It is shown only while the parent role is chosen and, through the
      // checkbox below, parent teams are allowed.
      final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_add_child_info_container);

      playerRadio = (RadioButton) findViewById(R.id.RadioButton_i_am_player);
      coachRadio = (RadioButton) findViewById(R.id.RadioButton_i_am_coach);
      parentRadio = (RadioButton) findViewById(R.id.RadioButton_i_am_parent);
      roleGroup = (RadioGroup) findViewById(R.id.RadioGroup_role_container);

      // Needs the radios bound above and teamTypeGroup already set in onCreate. On first display
      // this gives the member and admin labels.
      updateRoleLabels();

      // Choosing the parent role grows the child details container into view, and any other role
      // shrinks it away. The isShown checks keep an animation from replaying when the state does
      // not change.
      roleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

         @Override
         public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            Animation animation = null;
            UiUtils.hideKeyboardAndRestore(CreateTeamActivity.this, teamNameInput);
            switch (checkedId) {
            case R.id.RadioButton_i_am_parent:
               if (!relativeLayout.isShown()) {
                  animation = AnimationUtils.loadAnimation(CreateTeamActivity.this,
                        R.anim.grow_from_topleft_to_bottomright);
                  relativeLayout.setVisibility(View.VISIBLE);
                  relativeLayout.startAnimation(animation);
               }
               break;

            default:
               if (relativeLayout.isShown()) {
                  animation = AnimationUtils.loadAnimation(CreateTeamActivity.this,
                        R.anim.shrink_from_bottomright_to_topleft);
                  relativeLayout.setVisibility(View.GONE);
                  relativeLayout.startAnimation(animation);
               }
               break;
            }
         }
      });

      locationGroup = (RadioGroup) findViewById(R.id.RadioGroup_location_container);

      final RadioButton gpsLocationButton = (RadioButton) findViewById(R.id.RadioButton_gps_location);
      // Click listeners are used rather than a checked-change listener, so the programmatic
      // locationGroup.check calls in onResume and loadTeamInformation do not open any screen.
      gpsLocationButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            onLocationRadioButtonClicked(v);
         }
      });

      final RadioButton manualLocationButton = (RadioButton) findViewById(R.id.RadioButton_manual_location);
      manualLocationButton.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            onLocationRadioButtonClicked(v);
         }

      });

      manualAddressView = (TextView) findViewById(R.id.TextView_manual_address_value);
      // Shows the saved manual address at start. loadTeamInformation and onResume may replace it
      // later.
      manualAddressView.setText(PreferenceStore.getManualAddress());

      final ImageView ownerImageView = (ImageView) findViewById(R.id.ImageView_owner);
      final TextView fullNameView = (TextView) findViewById(R.id.TextView_full_name);
      final TextView emailIdView = (TextView) findViewById(R.id.TextView_email_id);
      // Builds the header from the stored profile. With no profile, the picture, name and email
      // are all cleared.
      final UserProfile profile = PreferenceStore.getUserProfile();
      if (profile != null) {

         // Joins the first and last names with one space when both are present, and otherwise uses
         // whichever one is present.
         if (!TextUtils.isEmpty(profile.firstName)) {
            if (!TextUtils.isEmpty(profile.lastName)) {
               fullNameView.setText(profile.firstName + " " + profile.lastName);
            } else {
               fullNameView.setText(profile.firstName);
            }
         } else if (!TextUtils.isEmpty(profile.lastName)) {
            fullNameView.setText(profile.lastName);
         } else {
            fullNameView.setText(null);
         }

         final TextView nameInitialView
               = (TextView) findViewById(R.id.TextView_member_name_initials);

         nameInitialView.setVisibility(View.GONE);

         // Shows initials instead of a photo when the profile has no image and a name exists. For
         // example, "Ana Lopez" gives "AL" and "Ana" gives "A". "Ana  Lopez" with two spaces also
         // gives "A", because the second split part is empty.
         if (profile.noImage && !TextUtils.isEmpty(
               fullNameView.getText().toString().trim())) {

            nameInitialView.setVisibility(View.VISIBLE);

            final StringBuilder initialStringBuilder = new StringBuilder();
            final String fullName = fullNameView.getText().toString().trim();
            initialStringBuilder.append(
                  fullName.substring(0, 1).toUpperCase(Locale.getDefault()));
            final String partNames[] = fullName.split(" ");
            if (partNames.length > 1 && !TextUtils.isEmpty(partNames[1])) {
               initialStringBuilder.append(partNames[1].substring(0, 1)
                     .toUpperCase(Locale.getDefault()));
            }
            nameInitialView.setText(initialStringBuilder.toString());

            // A 64 dp circle whose fill colour comes from AvatarColors for the names, with a light
            // grey outline of width 1.
            final int initialsDrawableSize = UiUtils.dpToPixels(64.0F);
            InitialsDrawable initialsDrawable = new InitialsDrawable(
                  initialsDrawableSize,
                  initialsDrawableSize,
                  AvatarColors.getColorForNames(
                        profile.firstName,
                        profile.lastName),
                  Color.LTGRAY,
                  1.0F);

            ownerImageView.setImageDrawable(initialsDrawable);

         } else {
            // Otherwise the thumbnail is loaded through the shared loader with the circle display
            // options. ImageFailListener is given the same wrapped view for load failures.
            final ImageViewAware imageViewWrapper
                  = new ImageViewAware(ownerImageView, false);

            getImageLoader().displayImage(profile.profileThumbnailUrl,
                  imageViewWrapper, getDisplayOptions(),
                  new ImageFailListener(this, imageViewWrapper));
         }

         // Email is set only when it is non-empty, so an empty email leaves the layout's own text
         // in place.
         if (!TextUtils.isEmpty(profile.email)) {
            emailIdView.setText(profile.email);
         }
      } else {
         ownerImageView.setImageBitmap(null);
         fullNameView.setText(null);
         emailIdView.setText(null);
      }

      addTeamImageLabel = (TextView) findViewById(R.id.TextView_add_team_image);
      teamNameInput = (EditText) findViewById(R.id.EditText_team_name);
      phoneInput = (EditText) findViewById(R.id.EditText_phone_number);
      clubNameInput = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView_club_name);
      sportsNameInput = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextView_sports_name);
      teamPictureView = (ImageView) findViewById(R.id.ImageView_team_picture);
      childFirstNameInput = (EditText) findViewById(R.id.EditText_child_first_name);
      childLastNameInput = (EditText) findViewById(R.id.EditText_child_last_name);
      childPictureView = (ImageView) findViewById(R.id.ImageView_child_picture);
      over13CheckBox = (CheckBox) findViewById(R.id.CheckBox_13_yr_older);
      teamInfoUrlInput = (EditText) findViewById(R.id.EditText_team_info_url);

      // Starts the type and club request. Its callbacks write into the inputs bound just above, so
      // the inputs must be found before this call.
      getRequestHelper().loadTeamInformation();

      sportsNameInput.addTextChangedListener(sportsTextWatcher);

      // The club adapter starts from an empty list. It is rebuilt in loadOrganizationNameList when
      // results arrive.
      clubNameSuggestions = new ArrayList<String>();
      clubAdapter = new OrganizationNameAdapter(this,
            android.R.layout.simple_list_item_1, clubNameSuggestions);

      clubNameInput.setAdapter(clubAdapter);

      // A tap shows whatever suggestions the adapter holds without waiting for typing.
      clubNameInput.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            clubNameInput.showDropDown();
         }
      });

      // Marks a pick so that the text change it causes is skipped by clubTextWatcher.
      // loadOrganizationNameList replaces this listener whenever it builds a new adapter.
      clubNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            clubSelected = true;

            final int itemCount = clubAdapter.getCount();

            if (itemCount > 0 && position < itemCount) {
               clubNameInput.setSelection(position);
            }
            clubNameInput.dismissDropDown();
         }
      });
      clubNameInput.addTextChangedListener(clubTextWatcher);

      // The target is set before the source dialog opens, because the later camera, gallery, crop
      // and decode steps all read imageTarget to choose the file and the view.
      teamPictureView.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(final View v) {
            UiUtils.hideKeyboardAndRestore(CreateTeamActivity.this, teamNameInput);

            imageTarget = IMAGE_TARGET_TEAM_IMAGE;
            showImageSourceDialog();
         }
      });

      childPictureView.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(final View v) {
            UiUtils.hideKeyboardAndRestore(CreateTeamActivity.this, teamNameInput);

            imageTarget = IMAGE_TARGET_CHILD_IMAGE;
            showImageSourceDialog();
         }
      });

      findViewById(R.id.Button_create_team).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(final View v) {
            validateAndCreateTeam();
         }
      });

      // Hides the keyboard on any touch of the scroll area. Returning false lets the scroll view
      // still handle the touch.
      findViewById(R.id.NotifyingScrollView_root_view).setOnTouchListener(new View.OnTouchListener() {

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            UiUtils.hideKeyboardAndRestore(CreateTeamActivity.this, teamNameInput);
            return false;
         }
      });

      teamNameInput.setText(teamName);

      // Tapping the address forces the manual radio on and opens the location screen. A successful
      // result is shown through locationSet in onResume.
      findViewById(R.id.TextView_manual_address_value).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            gpsLocationButton.setChecked(false);
            manualLocationButton.setChecked(true);

            startActivityForResult(new Intent(CreateTeamActivity.this,
                  SetManualLocationActivity.class), REQUEST_CODE_SET_LOCATION);
         }
      });

      // Starts with no team picture and the "add image" label showing. hasTeamImage is still false
      // here.
      teamPictureView.setImageDrawable(null);
      addTeamImageLabel.setVisibility(View.VISIBLE);

      // Unchecking hides the parent radio and the child container. Checking shows the parent
      // radio, and shows the container only if the parent radio is already chosen. The parent
      // radio can stay checked while hidden.
      autoTeamWithParentsCheckBox = (CheckBox) findViewById(R.id.CheckBox_auto_team_with_parents);
      autoTeamWithParentsCheckBox
            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

               @Override
               public void onCheckedChanged(final CompoundButton buttonView,
                     final boolean isChecked) {
                  Animation animation = null;
                  if (!isChecked) {
                     if (relativeLayout.isShown()) {
                        animation = AnimationUtils.loadAnimation(CreateTeamActivity.this,
                              R.anim.shrink_from_bottomright_to_topleft);
                        relativeLayout.setVisibility(View.GONE);
                        relativeLayout.startAnimation(animation);
                     }
                     parentRadio.setVisibility(View.GONE);
                  }

                  else {
                     parentRadio.setVisibility(View.VISIBLE);
                     if (parentRadio.isChecked()) {
                        if (!relativeLayout.isShown()) {
                           animation = AnimationUtils.loadAnimation(CreateTeamActivity.this,
                                 R.anim.grow_from_topleft_to_bottomright);
                           relativeLayout.setVisibility(View.VISIBLE);
                           relativeLayout.startAnimation(animation);
                        }
                     } else {
                        if (relativeLayout.isShown()) {
                           animation = AnimationUtils.loadAnimation(CreateTeamActivity.this,
                                 R.anim.shrink_from_bottomright_to_topleft);
                           relativeLayout.setVisibility(View.GONE);
                           relativeLayout.startAnimation(animation);
                        }
                     }
                  }
               }
            });

      // Opens the type list screen. Its result is stored in onActivityResult and applied in
      // onResume.
      findViewById(R.id.TextView_select_team_type).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            UiUtils.hideKeyboardAndRestore(CreateTeamActivity.this, teamNameInput);

            Intent intent = new Intent(CreateTeamActivity.this, SportsNameListActivity.class);
            startActivityForResult(intent, REQUEST_CODE_SELECT_TEAM_TYPE);
         }
      });
   }

   /**
    * Asks for camera permission and then storage permission, and then starts the camera with the
    * temp file for imageTarget as the output. A denial at either step does nothing.
    */
   private void takePhotoFromCamera() {

      checkPermissionAndRun(

            R.string.permission_for_camera,
            R.string.need_to_allow_access_to_camera,
            R.string.permission_toast_for_camera,
            Manifest.permission.CAMERA,

            new PermissionCallback() {

               @Override
               public void onGranted() {
                  checkPermissionAndRun(

                        R.string.permission_for_storage,
                        R.string.need_to_allow_access_to_storage,
                        R.string.permission_toast_for_storage,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,

                        new PermissionCallback() {

                           @Override
                           public void onGranted() {
                              final Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);

                              // A null file means createImageFile already showed the no-storage
                              // dialog, so the camera is not started.
                              final File file = createImageFile(imageTarget);
                              if (file != null) {
                                 // From Android N on, a content URI from FileProvider with this
                                 // app's provider authority is passed. Earlier versions get a
                                 // plain file URI.
                                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri imageFileUri
                                          = FileProvider.getUriForFile(MainApplication.appContext,
                                          "com.brirorix.instateam.provider", file);

                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                                 } else {
                                    Uri imageFileUri
                                          = Uri.fromFile(file);

                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);

                                 }
                                 startActivityForResult(intent, REQUEST_CODE_CAMERA);
                              }
                           }

                           @Override
                           public void onDenied() {
                           }
                        }
                  );
               }

               @Override
               public void onDenied() {
               }
            }
      );
   }

   /**
    * Asks for a fresh location only when the device has GPS, the stored location mode is 0 or -1,
    * and the last update is older than AppConfig.dayMillis. Any other mode leaves the location as
    * stored.
    */
   private void prefillLocationIfNeeded() {
      Logger.logLine(TAG, "checkLocationModeToPrefillLocation()");

      if (UiUtils.hasGps(this)) {

         int mode = PreferenceStore.getLocationMode();
         if ((mode == 0) || (mode == -1)) {
            if (isLocationStale()) {
               requestLocation();
            } else {
               Logger.logLine(TAG, "checkLocationModeToPrefillLocation(): Do nothing.");
            }
         }
      }

   }

   /**
    * Checks the form in a fixed order and stops at the first failure with one dialog, or by
    * opening the location screen. The order is team name, sport, child names, website address,
    * age, location and role. Only after every check passes does it build the field map and send
    * it.
    */
   private void validateAndCreateTeam() {
      Logger.logMessage(TAG, "createTeam()");
      UiUtils.hideKeyboardAndRestore(this, teamNameInput);
      // A name of only spaces counts as empty. The OK handler of this dialog type then clears the
      // field and focuses it.
      if (TextUtils.isEmpty(teamNameInput.getText().toString().trim())) {
         Bundle dialogArg = new Bundle(2);
         dialogArg.putString(DIALOG_TITLE,
               getResources().getString(R.string.app_name));
         dialogArg.putString(DIALOG_MESSAGE,
               getResources().getString(R.string.enter_team_name));
         showMessageDialog(DIALOG_TYPE_CREATE_TEAM_ENTER_TEAM_NAME, dialogArg);
         return;
      }

      else if (TextUtils.isEmpty(sportsNameInput.getText().toString().trim())) {
         Bundle dialogArg = new Bundle(2);
         dialogArg.putString(DIALOG_TITLE,
               getResources().getString(R.string.app_name));
         dialogArg.putString(DIALOG_MESSAGE,
               getResources().getString(R.string.enter_sports_name));
         showMessageDialog(DIALOG_TYPE_CREATE_TEAM_ENTER_SPORTS_NAME,
               dialogArg);
         return;
      }

      else if (autoTeamWithParentsCheckBox.isChecked()
            && roleGroup.getCheckedRadioButtonId() == R.id.RadioButton_i_am_parent) {

         if (TextUtils.isEmpty(childFirstNameInput.getText().toString().trim())) {
            Bundle dialogArg = new Bundle(2);
            dialogArg.putString(DIALOG_TITLE,
                  getResources().getString(R.string.app_name));
            dialogArg.putString(DIALOG_MESSAGE,
                  getResources().getString(R.string.enter_child_fisrt_name));
            showMessageDialog(DIALOG_TYPE_CREATE_TEAM_ENTER_CHILD_FIRST_NAME,
                  dialogArg);
            return;
         } else if (TextUtils.isEmpty(childLastNameInput.getText().toString().trim())) {
            Bundle dialogArg = new Bundle(2);
            dialogArg.putString(DIALOG_TITLE,
                  getResources().getString(R.string.app_name));
            dialogArg.putString(DIALOG_MESSAGE,
                  getResources().getString(R.string.enter_child_last_name));
            showMessageDialog(DIALOG_TYPE_CREATE_TEAM_ENTER_CHILD_LAST_NAME,
                  dialogArg);
            return;
         }
      }

      // An empty address is allowed. Any other text must match Patterns.WEB_URL as a whole.
      final String teamWebsiteUrl = teamInfoUrlInput.getText().toString().trim();
      if (!TextUtils.isEmpty(teamWebsiteUrl) && !Patterns.WEB_URL.matcher(teamWebsiteUrl).matches()) {
         Bundle dialogArg = new Bundle(2);
         dialogArg.putString(DIALOG_TITLE,
               getResources().getString(R.string.app_name));
         dialogArg.putString(DIALOG_MESSAGE,
               getResources().getString(R.string.please_enter_valid_team_info_url));
         showMessageDialog(DIALOG_TYPE_GENERIC, dialogArg);
         return;
      }

      else if (!over13CheckBox.isChecked()) {
         Bundle dialogArg = new Bundle(2);
         dialogArg.putString(DIALOG_TITLE,
               getResources().getString(R.string.app_name));
         dialogArg.putString(DIALOG_MESSAGE,
               getResources().getString(R.string.under_age_to_create_team));
         showMessageDialog(DIALOG_TYPE_CREATE_TEAM_CHECK_OVER_13_YEARS, dialogArg);
         return;
      }

      final Location location;
      final int locationGroupCheckedButtonId = locationGroup.getCheckedRadioButtonId();
      // A stored location that is null, or that has either coordinate exactly zero, counts as
      // unset. The location screen is opened instead of a dialog, and the form is not sent.
      if (locationGroupCheckedButtonId == R.id.RadioButton_gps_location) {

         // if no GPS then prompt set
         location = PreferenceStore.getGpsLocation();
         if (location == null || (location.getLatitude() == 0) || (location.getLongitude() == 0)) {
            startActivityForResult(new Intent(this,
                  SetManualLocationActivity.class), REQUEST_CODE_SET_LOCATION);

            return;
         }
      } else if (locationGroupCheckedButtonId == R.id.RadioButton_manual_location) {

         // if no manual addr then prompt set
         location = PreferenceStore.getManualLocation();
         if (location == null || (location.getLatitude() == 0) || (location.getLongitude() == 0)) {
            startActivityForResult(new Intent(this,
                  SetManualLocationActivity.class), REQUEST_CODE_SET_LOCATION);

            return;
         }
      } else {
         Bundle dialogArg = new Bundle(2);
         dialogArg.putString(DIALOG_TITLE,
               getResources().getString(R.string.app_name));
         dialogArg.putString(DIALOG_MESSAGE,
               getResources().getString(R.string.please_set_team_location));
         showMessageDialog(DIALOG_TYPE_GENERIC, dialogArg);
         return;
      }

      final int userRoleTypeId = roleGroup.getCheckedRadioButtonId();
      // With parent teams allowed, the player, parent, coach and other-member roles are all
      // accepted.
      if (autoTeamWithParentsCheckBox.isChecked()
            && userRoleTypeId != R.id.RadioButton_i_am_player
            && userRoleTypeId != R.id.RadioButton_i_am_parent
            && userRoleTypeId != R.id.RadioButton_i_am_coach
            && userRoleTypeId != R.id.RadioButton_i_am_other_member) {

         Bundle dialogArg = new Bundle(2);
         dialogArg.putString(DIALOG_TITLE,
               getResources().getString(R.string.app_name));
         dialogArg.putString(DIALOG_MESSAGE,
               getResources().getString(R.string.please_set_your_role));
         showMessageDialog(DIALOG_TYPE_GENERIC, dialogArg);
         return;
      } else if (!autoTeamWithParentsCheckBox.isChecked()
            && userRoleTypeId != R.id.RadioButton_i_am_player
            && userRoleTypeId != R.id.RadioButton_i_am_coach
            && userRoleTypeId != R.id.RadioButton_i_am_other_member) {

         Bundle dialogArg = new Bundle(2);
         dialogArg.putString(DIALOG_TITLE,
               getResources().getString(R.string.app_name));
         dialogArg.putString(DIALOG_MESSAGE,
               getResources().getString(R.string.please_set_your_role));
         showMessageDialog(DIALOG_TYPE_GENERIC, dialogArg);
         return;
      }

      // Form fields for the request. Optional values are added only when non-empty, so their keys
      // are missing otherwise.
      final HashMap<String, String> fieldMap = new HashMap<String, String>();

      fieldMap.put("name", teamNameInput.getText().toString().trim());
      final String sportsString = sportsNameInput.getText().toString().trim();
      fieldMap.put("sport", sportsString);

      if (!TextUtils.isEmpty(phoneInput.getText().toString().trim())) {
         fieldMap.put("phone", phoneInput.getText().toString().trim());
      }

      if (!TextUtils.isEmpty(clubNameInput.getText().toString().trim())) {
         fieldMap.put("clubName", clubNameInput.getText().toString().trim());
      }

      // Role codes sent as userType: player "1", parent "2", coach "3", other member "5". Only the
      // parent role adds the child's names and picture.
      File playerImageFile = null;
      if (userRoleTypeId == R.id.RadioButton_i_am_player) {
         fieldMap.put("userType", "1");
      }

      else if (userRoleTypeId == R.id.RadioButton_i_am_parent) {
         fieldMap.put("userType", "2");

         fieldMap.put("playerFirstName", childFirstNameInput.getText().toString().trim());
         fieldMap.put("playerLastName", childLastNameInput.getText().toString().trim());

         if (hasChildImage) {
            // The child picture is found again by its target name, the way the camera and gallery
            // steps named it. A null file stops the submit after the no-storage dialog.
            playerImageFile = createImageFile(IMAGE_TARGET_CHILD_IMAGE);

            if (playerImageFile == null) {
               return;
            }
         }
      }

      else if (userRoleTypeId == R.id.RadioButton_i_am_coach) {
         fieldMap.put("userType", "3");
      } else if (userRoleTypeId == R.id.RadioButton_i_am_other_member) {
         fieldMap.put("userType", "5");
      }

      // Coordinates are read again from the store for the chosen radio and sent as decimal
      // strings. A null location leaves out both keys.
      if (locationGroupCheckedButtonId == R.id.RadioButton_gps_location) {
         final Location preferedLocation = PreferenceStore.getGpsLocation();
         if (preferedLocation != null) {
            fieldMap.put("lat", "" + preferedLocation.getLatitude());
            fieldMap.put("lon", "" + preferedLocation.getLongitude());
         }
      } else if (locationGroupCheckedButtonId == R.id.RadioButton_manual_location) {
         final Location preferedLocation = PreferenceStore.getManualLocation();
         if (preferedLocation != null) {
            fieldMap.put("lat", "" + preferedLocation.getLatitude());
            fieldMap.put("lon", "" + preferedLocation.getLongitude());
         }
      }

      if (!TextUtils.isEmpty(teamInfoUrlInput.getText().toString().trim())) {
         fieldMap.put("url", teamInfoUrlInput.getText().toString().trim());
      }

      // autoAccept is the checkbox state as "true" or "false". "privete" is always "false".
      // memberOnly is the inverse of the parent-teams checkbox, so a checked box sends "false".
      fieldMap.put("autoAccept", ""
            + ((CheckBox) findViewById(R.id.CheckBox_auto_accept_team_join)).isChecked());
      fieldMap.put("privete", "false");
      fieldMap.put(
            "memberOnly",
            ""
                  + !((CheckBox) findViewById(R.id.CheckBox_auto_team_with_parents)).isChecked());

      // The team picture file is attached only when a cropped picture was decoded. A null file
      // stops the submit after the no-storage dialog.
      File teamImageFile = null;
      if (hasTeamImage) {
         teamImageFile = createImageFile(IMAGE_TARGET_TEAM_IMAGE);

         if (teamImageFile == null) {
            return;
         }
      }

      getRequestHelper().createTeam(fieldMap, teamImageFile, playerImageFile);
   }

   /**
    * Closes whichever dialog is held in the shared field. This is either a message dialog or the
    * image source dialog.
    */
   private void dismissActiveDialog() {
      Logger.logLine(TAG, "dismissActiveDialog()");
      if (dialog != null) {
         dialog.dismiss();
      }
   }

   /**
    * Cached reference to the image loader's singleton, taken on first use.
    */
   private ImageLoader getImageLoader() {
      if (imageLoader == null)
         imageLoader = ImageLoader.getInstance();
      return imageLoader;
   }

   /**
    * Built once and reused. A person icon is shown while loading, for an empty address and on
    * failure. Results are cached in memory and on disk and drawn as a circle with a light grey
    * outline.
    */
   private DisplayImageOptions getDisplayOptions() {
      if (displayOptions == null) {
         DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
         builder.showImageOnLoading(R.drawable.ic_action_person);
         builder.showImageForEmptyUri(R.drawable.ic_action_person);
         builder.showImageOnFail(R.drawable.ic_action_person);
         builder.cacheInMemory(true);
         builder.cacheOnDisk(true);
         builder.bitmapConfig(Bitmap.Config.ARGB_8888);
         builder.displayer(new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer(Color.LTGRAY, 1.0F));
         displayOptions = builder.build();
      }
      return displayOptions;
   }

   /**
    * onCreate already creates and attaches the helper. A helper created here would have no
    * activity until setActivity is called, so its requests would return at once.
    */
   private TeamRequestHelper getRequestHelper() {
      if (requestHelper == null) {
         requestHelper = new TeamRequestHelper();
      }

      return requestHelper;
   }

   /**
    * After storage permission, opens the system picker for any image type. The picked item is
    * copied and cropped in onActivityResult.
    */
   private void pickImageFromGallery() {
      checkPermissionAndRun(
            R.string.permission_for_storage,
            R.string.need_to_allow_access_to_storage,
            R.string.permission_toast_for_storage,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            new PermissionCallback() {
               @Override
               public void onGranted() {
                  final Intent intent = new Intent(
                        Intent.ACTION_PICK);

                  intent.setType("image/*");
                  startActivityForResult(intent, REQUEST_CODE_GALLERY);
               }

               @Override
               public void onDenied() {
               }
            }
      );
   }

   /**
    * Returns the temp jpg for a target, named "teamImage" or "childImage". On null it shows the
    * no-storage dialog and returns null, and every caller then stops its flow.
    */
   private File createImageFile(final int imageTarget) {
      File file = FileSystemHelper.getTempFile(this,
            imageTarget == IMAGE_TARGET_TEAM_IMAGE
                  ? "teamImage" : "childImage", "jpg");

      if (file != null) {
         return file;
      } else {
         Bundle dialogArg = new Bundle(2);
         dialogArg.putString(DIALOG_TITLE,
               getResources().getString(R.string.app_name));
         dialogArg.putString(DIALOG_MESSAGE,
               getResources().getString(R.string.dialog_message_no_sd_card));
         showMessageDialog(DIALOG_TYPE_NO_SD_CARD_EXISTS, dialogArg);
      }

      return null;
   }
 
   private void setupActionBar() {
      Logger.logMessage(TAG, "initActionbarItems()");
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   }

   /**
    * Relabels only the player and coach radios. For example, the education group gives "student"
    * and "teacher", the sports group gives "player" and "coach", and every other value gives
    * "member" and "admin". The parent radio's label never changes.
    */
   private void updateRoleLabels() {
      Logger.logMessage(TAG, "initRoles(): Selected Team Type Group = " + teamTypeGroup);

      if (teamTypeGroup == TEAM_GROUP_EDUCATION) {
         playerRadio.setText(R.string.i_am_student);
         coachRadio.setText(R.string.i_am_teacher);

      } else if (teamTypeGroup == TEAM_GROUP_SPORTS) {
         playerRadio.setText(R.string.i_am_player);
         coachRadio.setText(R.string.i_am_coach);

      } else {
         playerRadio.setText(R.string.i_am_member);
         coachRadio.setText(R.string.i_am_admin);
      }
   }

   /**
    * Returns true as soon as the GPS or network provider is enabled. Providers with any other name
    * are not checked.
    */
   private boolean isLocationProviderEnabled(Context context) {
      boolean locationEnabled = false;

      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

      List<String> providerList = locationManager.getAllProviders();
      for (String provider : providerList) {
         if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)
               || provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
            locationEnabled = locationManager.isProviderEnabled(provider);
            if (locationEnabled) {
               break;
            }
         }
      }

      return locationEnabled;
   }

   /**
    * True when the time since the stored last location update is more than AppConfig.dayMillis.
    */
   private boolean isLocationStale() {
      return (System.currentTimeMillis() - PreferenceStore.getLastLocationUpdateTime()) > AppConfig.dayMillis;
   }

   /**
    * Skips null and already recycled bitmaps. After this call the bitmap cannot be drawn, so the
    * view holding it must be given something else.
    */
   private void recycleBitmap(Bitmap bitmap) {
      if (bitmap != null && !bitmap.isRecycled()) {
         bitmap.recycle();
      }
   }

   /**
    * Hides the progress indicator, detaches the observer and unregisters the tracker. It is called
    * both when a location arrives and when registering fails.
    */
   private void stopLocationUpdates() {
      Logger.logLine(TAG, "removeLocationUpdate()");
      hideProgressIndicator();

      locationTracker.deleteObserver(locationObserver);
      locationTracker.unregister();
   }

   /**
    * After coarse location permission, starts updates if a provider is on. Otherwise it asks for
    * the location settings and starts only if that request succeeds. A denial is only logged.
    */
   private void requestLocation() {
      Logger.logLine(TAG, "requestLocationUpdate()");

      checkPermissionAndRun(
            R.string.permission_for_location,
            R.string.need_to_allow_access_to_location,
            R.string.permission_toast_for_location,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            new PermissionCallback() {
               @Override
               public void onGranted() {
                  if (isLocationProviderEnabled(CreateTeamActivity.this)) {
                     startLocationUpdates();
                  } else {
                     requestLocationSettings(new LocationCallback() {
                        @Override
                        public void onLocationResult(boolean isSuccess) {
                           if (isSuccess) {
                              startLocationUpdates();
                           }
                        }
                     }, 104);
                  }
               }

               @Override
               public void onDenied() {
                  Logger.logLine(TAG, "requestLocationUpdate() : Location denied by user.");
               }
            }
      );
   }

   /**
    * Shows a titled message dialog, and its type picks the OK action. A bundle without both keys
    * only logs. An unknown type shows the dialog with no button, and it can still be closed by
    * touching outside.
    */
   private void showMessageDialog(final int messageType, final Bundle args) {

      if (args != null
            && args.containsKey(DIALOG_TITLE)
            && args.containsKey(DIALOG_MESSAGE)) {

         final AlertDialog.Builder builder = new AlertDialog.Builder(this);

         // Consumes the first press of the search key so that it does not act while the dialog is
         // open.
         builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                  return true;
               }
               return false;
            }

         });

         builder.setTitle(args.getString(DIALOG_TITLE));

         builder.setMessage(args.getString(DIALOG_MESSAGE));

         switch (messageType) {
         case DIALOG_TYPE_GENERIC:

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  // The OK handlers close the dialog through the shared field, which points to
                  // this dialog because it is assigned just before show().
                  CreateTeamActivity.this.dialog.dismiss();
               }
            });
            break;

         case DIALOG_TYPE_CREATE_TEAM_ENTER_TEAM_NAME:

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  CreateTeamActivity.this.dialog.dismiss();
                  teamNameInput.setText(null);
                  teamNameInput.requestFocus();
               }
            });
            break;

         case DIALOG_TYPE_CREATE_TEAM_ENTER_SPORTS_NAME:

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  CreateTeamActivity.this.dialog.dismiss();
                  sportsNameInput.setText(null);
                  sportsNameInput.requestFocus();
               }
            });
            break;

         case DIALOG_TYPE_CREATE_TEAM_ENTER_CHILD_FIRST_NAME:

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  CreateTeamActivity.this.dialog.dismiss();
                  childFirstNameInput.setText(null);
                  childFirstNameInput.requestFocus();
               }
            });
            break;

         case DIALOG_TYPE_CREATE_TEAM_ENTER_CHILD_LAST_NAME:

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  CreateTeamActivity.this.dialog.dismiss();
                  childLastNameInput.setText(null);
                  childLastNameInput.requestFocus();
               }
            });
            break;

         case DIALOG_TYPE_CREATE_TEAM_CHECK_OVER_13_YEARS:

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  CreateTeamActivity.this.dialog.dismiss();
                  over13CheckBox.setChecked(false);
                  over13CheckBox.requestFocus();
               }
            });
            break;

         case DIALOG_TYPE_SELECT_IMAGE_FAILED:

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  CreateTeamActivity.this.dialog.dismiss();
               }
            });
            break;

         case DIALOG_TYPE_NO_SD_CARD_EXISTS:

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

               @Override
               public void onClick(final DialogInterface dialog, final int which) {
                  CreateTeamActivity.this.dialog.dismiss();
               }
            });
            break;
         }

         // Closes any earlier dialog first, because the single dialog field is then overwritten
         // and would lose track of it.
         if (this.dialog != null) {
            this.dialog.dismiss();
         }

         this.dialog = builder.create();
         this.dialog.setCanceledOnTouchOutside(true);
         this.dialog.show();

      } else {

         Logger.logMessage(TAG, "showCustomDialog(): bundle is null");
      }

   }

   /**
    * Offers camera, gallery and, when the current target already has a picture, removal. Without a
    * camera and with no picture to remove, the gallery opens directly with no dialog.
    */
   private void showImageSourceDialog() {
      dismissActiveDialog();
      
      final AlertDialog.Builder builder = new AlertDialog.Builder(
            this);

      builder.setIcon(R.drawable.ic_launcher);
      builder.setTitle(R.string.add_picture_via);

      final Resources resources = getResources();
      
      CharSequence[] items = null;
      // For example, a child picture already set on a device without a camera gives "Gallery" and
      // "Remove". No picture with a camera gives "Camera" and "Gallery".
      if ((hasTeamImage && imageTarget == IMAGE_TARGET_TEAM_IMAGE)
            || (hasChildImage && imageTarget == IMAGE_TARGET_CHILD_IMAGE)) {

         if (!UiUtils.hasCamera(this)) {
            items = new CharSequence[] {
                  resources.getString(R.string.gallery),
                  resources.getString(R.string.remove_image)
            };
         }

         else {
            items = new CharSequence[] {
                  resources.getString(R.string.camera),
                  resources.getString(R.string.gallery),
                  resources.getString(R.string.remove_image)
            };
         }
      }
      
      else {

         if (!UiUtils.hasCamera(this)) {
            items = new CharSequence[] {
                  resources.getString(R.string.gallery)
            };
         } else {
            items = new CharSequence[] {
                  resources.getString(R.string.camera),
                  resources.getString(R.string.gallery)
            };
         }
      }

      if (!UiUtils.hasCamera(this) &&
            items.length == 1 &&
            items[0].equals(resources.getString(R.string.gallery))) {
         pickImageFromGallery();
      }
      
      else {
         final CharSequence[] captured = items;
      
         // The tapped item is matched by its label text against the same string resources, not by
         // its index, because the position of each option depends on which ones are present.
         builder.setItems(items, new DialogInterface.OnClickListener() {
   
            @Override
            public void onClick(DialogInterface dialog, int item) {
   
               dialog.dismiss();
               
               if (captured[item].equals(getResources()
                     .getString(R.string.camera))) {
                  takePhotoFromCamera();
               }
               
               else if (captured[item].equals(getResources()
                     .getString(R.string.gallery))) {
                  pickImageFromGallery();
               }
               
               else  if (captured[item].equals(getResources()
                     .getString(R.string.remove_image))) {
                  // Removing a team picture clears the view before recycling its bitmap, then
                  // shows the add label again. Removing a child picture shows the add-image
                  // placeholder instead.
                  if (imageTarget == IMAGE_TARGET_TEAM_IMAGE) {
                     teamPictureView.setImageDrawable(null);
                     addTeamImageLabel.setVisibility(View.VISIBLE);

                     recycleBitmap(teamImageBitmap);
                     hasTeamImage = false;

                  } else {
                     childPictureView.setImageDrawable(getResources()
                           .getDrawable(R.drawable.add_image));

                     recycleBitmap(childImageBitmap);
                     hasChildImage = false;
                  }
               }
            }
         });

         dialog = builder.create();
         dialog.setCanceledOnTouchOutside(true);
         dialog.show();
      }
   }

   /**
    * Allows only one observer at a time. A non-zero result from registerWithLastLocation undoes
    * the registration. Zero shows progress until the observer's update calls stopLocationUpdates.
    */
   private void startLocationUpdates() {

      Logger.logLine(TAG, "updateLocation()");
      if (locationTracker.countObservers() == 0) {

         // register and wait
         locationTracker.addObserver(locationObserver);
         int registerResult = locationTracker.registerWithLastLocation(
               getApplicationContext(), true);
         if (registerResult != 0) {
            Logger.logMessage(TAG, "Location update() : Provider Disabled");
            stopLocationUpdates();
         } else {
            showProgressIndicator();
         }

      } else {
         Logger.logLine(TAG, "requestLocationUpdate() : cannot make another request : an observer is already added");
      }
   }

   /**
    * Reattaches the helper first, because this can run before onResume. Each branch only records
    * what came back, and onResume applies it.
    */
   @Override
   public void onActivityResult(final int requestCode, final int resultCode,
         final Intent data) {
      Logger.logMessage(TAG, "onActivityResult()");
      getRequestHelper().setActivity(this);

      if (isFinishing()) {
         super.onActivityResult(requestCode, resultCode, data);
         return;
      }

      // The camera wrote into the target's temp file, so that file is added to the media store and
      // sent to the crop screen with a square 1:1 aspect.
      if (requestCode == REQUEST_CODE_CAMERA
            && resultCode == RESULT_OK) {

         if (imageTarget == IMAGE_TARGET_TEAM_IMAGE) {
            teamImageCaptured = true;
         }

         else {
            childImageCaptured = true;
         }

         File image = createImageFile(imageTarget);
         if (image != null && image.getPath() != null) {
            MediaUtils.scanMediaFile(image, this);

            Intent intent = new Intent(CreateTeamActivity.this,
                  CropImage.class);
            intent.putExtra("image-path", image.getPath());
            intent.putExtra("scale", true);

            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            startActivityForResult(intent, REQUEST_CODE_CROP);
         }
      }

      else if (requestCode == REQUEST_CODE_GALLERY
            && resultCode == RESULT_OK) {

         if (imageTarget == IMAGE_TARGET_TEAM_IMAGE) {
            teamImageCaptured = false;
         }

         else {
            childImageCaptured = false;
         }

         // The picked content is copied into the target's temp file and then cropped like a camera
         // picture. A failed copy is only logged, and no crop follows.
         final Uri selectedImageUri = data.getData();
         if (null != selectedImageUri) {
            try {
               File file = createImageFile(imageTarget);
               if (file != null && file.getPath() != null) {
                  FileSystemHelper.copyStreamToFile(getContentResolver().openInputStream(selectedImageUri), file.getPath());
                  MediaUtils.scanMediaFile(file, this);

                  Intent intent = new Intent(CreateTeamActivity.this,
                        CropImage.class);
                  intent.putExtra("image-path", file.getPath());
                  intent.putExtra("scale", true);

                  intent.putExtra("aspectX", 1);
                  intent.putExtra("aspectY", 1);

                  startActivityForResult(intent, REQUEST_CODE_CROP);
               }

            } catch (final FileNotFoundException ex) {
               Log.e(TAG,
                     "FileNotFoundException in GET_PHOTO_FROM_GALLERY: Error: "
                           + ex.getMessage());
            } catch (final Exception ex) {
               Log.e(TAG,
                     "Exception in GET_PHOTO_FROM_GALLERY: Error: "
                           + ex.getMessage());
            }
         }
      }

      else if (requestCode == REQUEST_CODE_CROP
            && resultCode == RESULT_OK) {

         // Only a flag is set here. onResume, which runs after this, decodes the cropped file.
         imageCropped = true;

      }

      else if (requestCode == REQUEST_CODE_SELECT_TEAM_TYPE
            && resultCode == RESULT_OK) {

         // The Intent is stored either way, but the pending flag is set only for a non-null
         // Intent, so onResume never reads a missing result.
         sportsResultIntent = data;

         if (data != null) {
            sportsResultPending = true;
         }

      }

      else if (requestCode == REQUEST_CODE_SET_LOCATION
            && resultCode == RESULT_OK) {

         Logger.logMessage(TAG, "onActivityResult(): REQUEST_CODE_SET_LOCATION");
         locationSet = true;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Sets up the helper, the location objects and the starting group, picks the team name from the
    * saved state or the Intent, and then binds the views. These must come before bindViews.
    */
   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Logger.logLine(TAG, "onCreate()");

      setContentView(R.layout.activity_create_team);

      handler = new Handler();
      // The helper is created and attached before bindViews, because bindViews calls
      // loadTeamInformation. That call returns without a request while the helper has no activity.
      requestHelper = new TeamRequestHelper();
      requestHelper.setActivity(this);
      locationTracker = new LocationHandler();
      locationObserver = new LocationUpdateObserver();

      // This is set before bindViews because updateRoleLabels runs there. With this group it
      // picks the member and admin labels.
      teamTypeGroup = TEAM_GROUP_OTHER;

      // A saved state wins over the starting Intent, so a recreated screen uses the name it saved.
      if (savedInstanceState != null) {
         teamName =
               savedInstanceState.getString(CreateTeamActivity_TEAM_NAME);
      } else {
         Intent intent = getIntent();
         if (intent != null) {
            if (intent.getExtras() != null) teamName = intent.getStringExtra(CreateTeamActivity_TEAM_NAME);
         }
      }

      bindViews();
      setupActionBar();

      UiUtils.hideKeyboardAndRestore(this, teamNameInput);
   }

   /**
    * Inflates the menu anew each time and gives the create item's custom view its title and click
    * handling.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      Logger.logMessage(TAG, "onCreateOptionsMenu()");

      menu.clear();

      final MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.create_team_menu,
            menu);

      View actionView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_create_team));

      if (actionView != null) {
         TextView textView = (TextView) actionView.findViewById(R.id.TextView_menu_title);
         textView.setText(R.string.create);

         // A custom action view does not route clicks to onOptionsItemSelected by itself, so the
         // click is passed back through the menu. Both the button and this item then run
         // validateAndCreateTeam.
         actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               menu.performIdentifierAction(R.id.menu_create_team, 0);
            }
         });
      }

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Resets the shared team service on RequestManager. handleCreateTeamResponse also does this
    * before reading a result.
    */
   @Override
   public void onDestroy() {
      Logger.logLine(TAG, "onDestroy()");
      RequestManager.getInstance().resetTeamService();

      super.onDestroy();
   }

   /**
    * Swallows the first search press and long menu presses. A first back press opens HomeActivity
    * if a session exists and no home instance is live, and then finishes this screen. The key is
    * still passed to super.
    */
   @Override
   public boolean onKeyDown(final int keyCode, final KeyEvent event) {
      Logger.logLine(TAG, "onKeyDown()");

      if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
         return true;
      } else if (keyCode == KeyEvent.KEYCODE_MENU) {
         if (event.isLongPress()) {
            return true;
         }
      }

      else if (keyCode == KeyEvent.KEYCODE_BACK) {
         if (event.getRepeatCount() == 0) {

            if (PreferenceStore.getUserSession() != null
                  && HomeActivity
                  .getInstance() == null) {
               Intent intent = new Intent(CreateTeamActivity.this,
                     HomeActivity.class);
               startActivity(intent);
            }

            finish();
         }
      }

      return super.onKeyDown(keyCode, event);
   }

   /**
    * A click on a radio button leaves it checked. GPS then refreshes a stale location if needed,
    * and manual opens the location screen every time.
    */
   public void onLocationRadioButtonClicked(final View view) {
      Logger.logMessage(TAG, "onLocationRadioButtonClicked()");

      boolean checked = ((RadioButton) view).isChecked();
      // Check which radio button was clicked
      switch (view.getId()) {
      case R.id.RadioButton_gps_location:
         if (checked) {
            prefillLocationIfNeeded();
         }
         break;

      case R.id.RadioButton_manual_location:
         if (checked) {
            startActivityForResult(new Intent(this,
                  SetManualLocationActivity.class), REQUEST_CODE_SET_LOCATION);
         }
         break;
      }
   }

   /**
    * The up button acts like back, opening home when needed and finishing. The create item runs
    * the same validation as the button.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      Logger.logMessage(TAG, "onOptionsItemSelected()");

      switch (item.getItemId()) {
      case android.R.id.home:
         if (PreferenceStore.getUserSession() != null
               && HomeActivity
               .getInstance() == null) {
            Intent intent = new Intent(CreateTeamActivity.this,
                  HomeActivity.class);
            startActivity(intent);
         }

         finish();

         break;

      case R.id.menu_create_team:
         validateAndCreateTeam();
         break;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Detaching the helper makes in-flight callbacks take their detached branch, which only hides
    * progress and clears flags. This avoids showing dialogs while paused.
    */
   @Override
   protected void onPause() {
      Logger.logLine(TAG, "onPause()");
      getRequestHelper().setActivity(null);
      dismissActiveDialog();

      super.onPause();
   }

   /**
    * Reattaches the helper and applies results stored by onActivityResult. A cropped picture takes
    * priority, so a pending type result waits for a later resume. A location result is applied on
    * every resume.
    */
   @Override
   public void onResume() {
      super.onResume();
      Logger.logLine(TAG, "onResume()");
      getRequestHelper().setActivity(this);

      // check if user selected any image earlier
      if (imageCropped) {
         imageCropped = false;
         if (imageTarget == IMAGE_TARGET_TEAM_IMAGE) {

            // The previous bitmap is recycled only after the new one decodes. The new one comes
            // from the path that was handed to the crop screen as image-path.
            Bitmap decodedBitmap = FileSystemHelper.decodeFile(
                  createImageFile(imageTarget), this);

            // If decoding fails, the earlier team picture, its bitmap and hasTeamImage all stay as
            // they were.
            if (decodedBitmap != null) {
               recycleBitmap(teamImageBitmap);
               teamImageBitmap = decodedBitmap;
               addTeamImageLabel.setVisibility(View.GONE);

               com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable drawable
                     = new com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer.CircleDrawable(
                     teamImageBitmap, Color.LTGRAY, 1.0F);

               teamPictureView.setImageDrawable(drawable);
               hasTeamImage = true;
            }

         }

         else {

            // The child bitmap is recycled before decoding. If decoding fails, the view is left
            // empty and hasChildImage becomes false.
            recycleBitmap(childImageBitmap);

            childImageBitmap = FileSystemHelper.decodeFile(
                  createImageFile(imageTarget), this);

            childPictureView.setImageBitmap(childImageBitmap);
            hasChildImage = childImageBitmap != null;
         }

      } else if (sportsResultPending) {
         sportsResultPending = false;

         if (sportsResultIntent != null) {
            // The group from the list screen defaults to the other group. Setting the sport text
            // below fires sportsTextWatcher, which can replace this group if the text matches a
            // loaded type value.
            teamTypeGroup = sportsResultIntent
                  .getIntExtra(
                        "CommonConstants#KEY_SELECTED_TEAM_TYPE_GROUP_NAME",
                        TEAM_GROUP_OTHER);

            updateRoleLabels();

            sportsNameInput.setText(sportsResultIntent
                  .getStringExtra("CommonConstants#KEY_SELECTED_TEAM_TYPE_NAME"));
            sportsNameInput.dismissDropDown();

            teamThumbnail = sportsResultIntent
                  .getStringExtra(
                        "CommonConstants#KEY_SELECTED_TEAM_THUMBNAIL");

            String teamNameListString = sportsResultIntent.getStringExtra(
                  "CommonConstants#KEY_TEAM_TYPE_NAME_LIST"
            );

            // Stores the name list string the list screen returned, together with the current
            // time.
            PreferenceStore.setTeamTypeNameList(teamNameListString);
            PreferenceStore.setTeamTypeNameListTime(System.currentTimeMillis());
         }
      }

      // The returned location is shown only when a manual address is stored. check() selects the
      // manual radio without running its click listener.
      if (locationSet) {
         locationSet = false;
         if (!TextUtils.isEmpty(PreferenceStore.getManualAddress())) {
            manualAddressView.setText(PreferenceStore.getManualAddress());
            locationGroup.check(R.id.RadioButton_manual_location);
         }
      }

   }


   /**
    * Saves the prefill field, so a recreated screen shows the same starting name but not text
    * typed since.
    */
   @Override
   protected void onSaveInstanceState(final Bundle outState) {
      outState.putString(CreateTeamActivity_TEAM_NAME, teamName);
      super.onSaveInstanceState(outState);
   }

   /**
    * Sends the create, club search and type info requests for the outer screen. Its activity field
    * is null while the screen is paused, and each callback uses that to choose between only
    * tidying up and updating the form.
    */
   class TeamRequestHelper {

      private Activity activity;

      /**
       * The argument is the call's isCanceled value. A canceled call clears the flag and progress
       * without a dialog. Any other failure shows the create-failed dialog, but only while
       * attached.
       */
      private void handleCreateTeamError(boolean dueNetwork) {

         if (activity == null) {
            if (!isFinishing()) {
               hideProgressIndicator();
               isCreatingTeam = false;
            }
         }

         if (activity != null) {

            isCreatingTeam = false;
            Logger.logMessage(TAG, "onCreateTeamFailure(): ERROR Case");

            if (!dueNetwork) {
               Bundle dialogArg = new Bundle(2);
               dialogArg.putString(DIALOG_TITLE,
                     getResources().getString(R.string.app_name));
               dialogArg.putString(DIALOG_MESSAGE,
                     getResources().getString(R.string.network_error_team_create_failed));
               showMessageDialog(DIALOG_TYPE_GENERIC, dialogArg);
            }

            hideProgressIndicator();
         }
      }

      /**
       * Resets the team service first. While detached, it only hides progress and clears the flag.
       * While attached, a body with status 200 opens the success screen, and any other outcome
       * shows a message and stays on the form.
       */
      private void handleCreateTeamResponse(Response<CreateTeamResponse> response,
            HashMap<String, String> fieldMap, File teamImageFile, File playerImageFile) {
         RequestManager.getInstance().resetTeamService();

         if (activity == null) {
            if (!isFinishing()) {
               hideProgressIndicator();
               isCreatingTeam = false;
            }
         }

         if (activity != null) {
            isCreatingTeam = false;
            Logger.logMessage(TAG, "onCreateTeamSuccess(): Success Case");

            if (response != null && response.isSuccessful()) {
               CreateTeamResponse createResponse = response.body();
               if (createResponse != null) {
                  if (createResponse.status == 200) {

                     Logger.logMessage(TAG, "Team Created");

                     // Only pictures taken with the camera are saved to the gallery, each flag
                     // being cleared as it is used. Pictures from the gallery are already stored
                     // there.
                     if (teamImageCaptured) {
                        teamImageCaptured = false;

                        if (teamImageFile != null) {
                           UiUtils.saveImageToGallery(teamImageFile.getAbsolutePath(),
                                 CreateTeamActivity.this);
                        }

                     }

                     if (childImageCaptured) {
                        childImageCaptured = false;

                        if (playerImageFile != null) {
                           UiUtils.saveImageToGallery(playerImageFile.getAbsolutePath(),
                                 CreateTeamActivity.this);
                        }

                     }

                     hideProgressIndicator();

                     AnalyticsEvents.logTeamCreate(activity,
                           fieldMap.get("userType"), fieldMap.get("name"));

                     MainApplication.flagT = true;
                     MainApplication.flagU = true;

                     Intent intent = new Intent(activity,
                           TeamCreateSuccessActivity.class);

                     intent
                     .putExtra(
                           "TeamCreateSuccessActivity#TEAM_NAME",
                           teamNameInput.getText()
                           .toString().trim());

                     intent.putExtra("TeamCreateSuccessActivity#TEAM_CODE",
                           createResponse.teamCode);

                     intent
                     .putExtra(
                           "TeamCreateSuccessActivity#SPORTS_NAME",
                           sportsNameInput
                           .getText().toString()
                           .trim());

                     intent
                     .putExtra(
                           "TeamCreateSuccessActivity#TEAM_ID",
                           createResponse.teamId);

                     intent.putExtra(
                           "TeamCreateSuccessActivity#TEAM_CATEGORY",
                           fieldMap.get("sport"));

                     intent.putExtra(
                           "TeamCreateSuccessActivity#TEAM_THUMBNAIL",
                           teamThumbnail);
                     // memberOnly is parsed back from "true" or "false". A missing or empty value
                     // gives false.
                     intent.putExtra(
                           "TeamCreateSuccessActivity#IS_MEMBER_ONLY_TEAM",

                           !TextUtils.isEmpty(fieldMap.get("memberOnly"))
                           ? Boolean.parseBoolean(fieldMap
                                 .get("memberOnly"))
                                 : false);

                     activity.startActivity(intent);
                     activity.finish();

                  } else {
                     Logger.logMessage(TAG,
                           "onCreateTeamSuccess(): Success Case: error case");

                     if (createResponse.error != null) {
                        Logger.logMessage(TAG, "code = "
                              + createResponse.error.code);
                        Logger.logMessage(TAG, "msg = "
                              + createResponse.error.msg);
                        showMessageText(createResponse.error.msg);
                     }

                     hideProgressIndicator();
                  }
               } else {
                  hideProgressIndicator();
               }
            } else {
               hideProgressIndicator();
               // For an unsuccessful response, the error body is parsed for a message, and the
               // generic create-failed text is used when none is found.
               if (response != null) {
                  Logger.logMessage(
                        TAG,
                        "onCreateTeamSuccess(): Un-success Case: "
                              + response.message());

                  CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                  if (errorResponse != null && errorResponse.error != null) {
                     Logger.logMessage(TAG, "code = "
                           + errorResponse.error.code);
                     Logger.logMessage(TAG, "msg = "
                           + errorResponse.error.msg);

                     showMessageText(errorResponse.error.msg);
                  }

                  else {
                     showMessageRes(R.string.network_error_team_create_failed);
                  }
               }

               else {
                  Logger.logMessage(TAG,
                        "onCreateTeamSuccess(): Un-success Case");
                  showMessageRes(R.string.network_error_team_create_failed);
               }
            }
         }
      }

      /**
       * Sets the busy flag first and clears it on every exit that sends nothing. With no pictures,
       * it posts the fields alone. Otherwise it sends a multipart request with a part for each
       * picture whose MIME type is known. Null values are removed from the map before sending.
       */
      void createTeam(final HashMap<String, String> fieldMap, final File teamImageFile,
            final File playerImageFile) {

         Logger.logMessage(TAG, "createTeam()");

         if (!isCreatingTeam) {
            isCreatingTeam = true;

            if (activity != null && !isFinishing()) {
               if (ensureNetworkAvailable()) {
                  showProgressIndicator();

                  RequestManager.TeamService service
                        = RequestManager.getInstance().getTeamService(activity);

                  if ((teamImageFile == null) && (playerImageFile == null)) {
                     final Call<CreateTeamResponse> call
                           = service.createTeam(
                           UiUtils.removeNullValues(fieldMap));

                     networkCalls.add(call);

                     call.enqueue(
                           new Callback<CreateTeamResponse>() {
                        @Override
                        public void onFailure(
                              Call<CreateTeamResponse> call,
                              Throwable t) {
                           // The call is dropped from networkCalls only while the screen is not
                           // finishing. The result is handled either way.
                           if (!isFinishing()) {
                              networkCalls.remove(call);
                           }

                           handleCreateTeamError(call.isCanceled());
                        }

                        @Override
                        public void onResponse(
                              Call<CreateTeamResponse> call,
                              Response<CreateTeamResponse> response) {
                           if (!isFinishing()) {
                              networkCalls.remove(call);
                           }

                           handleCreateTeamResponse(response, fieldMap, teamImageFile, playerImageFile);
                        }
                     });

                  } else {

                     String teamImageMimeType = null;
                     String playerImageMimeType = null;

                     if (teamImageFile != null) {
                        teamImageMimeType
                              = FileSystemHelper.getMimeType(
                              FileSystemHelper.getFileTypeCode(
                                    teamImageFile.getAbsolutePath()));
                     }

                     if (playerImageFile != null) {
                        playerImageMimeType
                              = FileSystemHelper.getMimeType(
                              FileSystemHelper.getFileTypeCode(
                                    playerImageFile.getAbsolutePath()));
                     }

                     MultipartBody.Part teamImageBody = null;
                     MultipartBody.Part playerImageBody = null;

                     // A picture part is built only when a MIME type was found for the file's
                     // path. Otherwise that part stays null.
                     if (teamImageMimeType != null) {
                        teamImageBody = FileSystemHelper.buildMultipartPart(
                              "teamImage",
                              teamImageFile);

                     }

                     if (playerImageMimeType != null) {
                        playerImageBody = FileSystemHelper.buildMultipartPart(
                              "playerImage",
                              playerImageFile);
                     }

                     final Call<CreateTeamResponse> call
                           = service.createTeamMultipart(
                           UiUtils.removeNullValues(fieldMap),
                           teamImageBody,
                           playerImageBody);

                     networkCalls.add(call);

                     call.enqueue(
                           new Callback<CreateTeamResponse>() {
                        @Override
                        public void onFailure(
                              Call<CreateTeamResponse> call,
                              Throwable t) {
                           if (!isFinishing()) {
                              networkCalls.remove(call);
                           }

                           handleCreateTeamError(call.isCanceled());
                        }

                        @Override
                        public void onResponse(
                              Call<CreateTeamResponse> call,
                              Response<CreateTeamResponse> response) {
                           if (!isFinishing()) {
                              networkCalls.remove(call);
                           }

                           handleCreateTeamResponse(response, fieldMap, teamImageFile, playerImageFile);
                        }
                     });
                  }
               }

               else {
                  isCreatingTeam = false;
               }
            }

            else {
               isCreatingTeam = false;
            }
         }
      }

      /**
       * Requires an attached activity and a network; when offline it shows the same no-network
       * dialog as a team submit. Each callback clears clubSelected.
       */
      void loadOrganizationNameList(final String inputString) {
         Logger.logMessage(TAG, "loadOrganizationNameList()");

         // A detached helper, or an offline device, sends nothing. When offline,
         // ensureNetworkAvailable also shows its dialog.
         if (activity == null) {
            return;
         }

         if (!ensureNetworkAvailable()) {
            return;
         }

         final Call<OrganizationNamesResponse> call
               = RequestManager.getInstance().getTeamListService(activity)
               .getOrganizationNames(inputString);

         networkCalls.add(call);

         call.enqueue(
               new Callback<OrganizationNamesResponse>() {
            @Override
            public void onFailure(
                  Call<OrganizationNamesResponse> call,
                  Throwable t) {
               // A detached failure only removes the call and clears clubSelected, and only when
               // the screen is not finishing.
               if (activity == null) {
                  if (!isFinishing()) {
                     clubSelected = false;

                     networkCalls.remove(call);
                  }
               }

               if (activity != null) {
                  networkCalls.remove(call);
                  clubSelected = false;

                  Logger.logMessage(TAG, "loadOrganizationNameList(): ERROR Case");
               }
            }

            @Override
            public void onResponse(
                  Call<OrganizationNamesResponse> call,
                  Response<OrganizationNamesResponse> response) {
               if (activity == null) {
                  if (!isFinishing()) {
                     clubSelected = false;
                     networkCalls.remove(call);
                  }
               }

               if (activity != null) {
                  networkCalls.remove(call);
                  clubSelected = false;
                  Logger.logMessage(TAG, "loadOrganizationNameList(): Success Case");

                  if (response != null && response.isSuccessful()) {
                     OrganizationNamesResponse okResponse = response.body();
                     if (okResponse != null) {
                        if (okResponse.status == 200) {

                           Logger.logMessage(TAG, "Organization Names downloaded");

                           // A null list clears the suggestions field but keeps the current
                           // adapter. An empty list records the text in clubSearchError so that
                           // longer input is not sent, and installs a new empty list.
                           if (okResponse.values == null) {
                              clubNameSuggestions = null;
                           } else if (okResponse.values.isEmpty()) {
                              clubSearchError = inputString;
                              clubNameSuggestions = null;

                              clubNameSuggestions = new ArrayList<String>();
                           } else {
                              clubSearchError = null;
                              // A new adapter is made for each non-empty result, because the
                              // adapter filters against the copy it took at construction. The new
                              // listener sets clubSelected only for a position within that
                              // adapter's count.
                              clubNameSuggestions = new ArrayList<String>(okResponse.values);
                              clubAdapter = new OrganizationNameAdapter(CreateTeamActivity.this,
                                    android.R.layout.simple_list_item_1, clubNameSuggestions);
                              clubNameInput.setAdapter(clubAdapter);
                              clubNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                 @Override
                                 public void onItemClick(AdapterView<?> parent, View view,
                                       int position, long id) {
                                    final int itemCount = clubAdapter.getCount();

                                    if (itemCount > 0 && position < itemCount) {
                                       clubSelected = true;

                                       // The position is capped at the text length, so
                                       // setSelection is never given an index past the end of the
                                       // text.
                                       clubNameInput.setSelection(Math.min(position, clubNameInput.getText().length()));
                                    }

                                    clubNameInput.dismissDropDown();
                                 }
                              });
                              if (clubSelected) {
                                 clubNameInput.dismissDropDown();
                              } else {
                                 clubNameInput.showDropDown();
                              }

                              // Removing the watcher before adding it again leaves exactly one
                              // registration, however many results arrive.
                              clubNameInput.removeTextChangedListener(clubTextWatcher);
                              clubNameInput.addTextChangedListener(clubTextWatcher);
                           }
                        } else {
                           Logger.logMessage(TAG, "loadOrganizationNameList(): Success Case: "
                                 + "error "
                                 + "case");

                           if (okResponse.error != null) {
                              Logger.logMessage(TAG, "code = "
                                    + okResponse.error.code);
                              Logger.logMessage(TAG, "msg = "
                                    + okResponse.error.msg);

                              // Error code 2005 records the searched text the same way an empty
                              // result does, so longer input is not sent. Any other code is only
                              // logged.
                              switch (okResponse.error.code) {
                              case 2005:
                                 clubSearchError = inputString;

                                 break;

                              default:
                                 break;
                              }
                           }
                        }
                     }
                  } else {

                     if (response != null) {
                        Logger.logMessage(TAG, "loadOrganizationNameList(): Un-success Case: "
                              + response.message());

                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (errorResponse != null && errorResponse.error != null) {
                           Logger.logMessage(TAG, "code = "
                                 + errorResponse.error.code);
                           Logger.logMessage(TAG, "msg = "
                                 + errorResponse.error.msg);

                           switch (errorResponse.error.code) {
                           case 2005:
                              clubSearchError = inputString;

                              break;

                           default:
                              break;
                           }
                        }
                     } else {
                        Logger.logMessage(TAG, "loadOrganizationNameList(): Un-success Case");
                     }

                  }

                  clubSelected = false;
               }
            }
         });
      }

      /**
       * Returns false with no dialog while detached. When offline, it also hides progress, clears
       * isCreatingTeam and shows the no-network dialog, so callers only need to return.
       */
      private boolean ensureNetworkAvailable() {
         boolean res = false;
         if (activity == null) {
            return res;
         }

         if (!NetworkUtils.isConnected(activity)) {
            Logger.logMessage(TAG, "isNetworkAvailable(): No N/w Available");

            hideProgressIndicator();

            isCreatingTeam = false;

            Bundle dialogArg = new Bundle(2);
            dialogArg.putString(DIALOG_TITLE,
                  getResources().getString(R.string.network_not_available_title));
            dialogArg.putString(DIALOG_MESSAGE,
                  getResources().getString(R.string.network_not_available_msg));
            showMessageDialog(DIALOG_TYPE_GENERIC, dialogArg);
         }

         else {
            res = true;
         }

         return res;
      }

      /**
       * Called from bindViews. A detached or offline activity skips it, and there is no retry.
       */
      void loadTeamInformation() {

         Logger.logMessage(TAG, "loadTeamInformation()");

         if (activity == null) {
            return;
         }

         if (!ensureNetworkAvailable()) {
            return;
         }

         // Progress stays visible until a callback hides it. Each attached path, including error
         // cases, hides it.
         showProgressIndicator();

         final Call<TeamInformation> call
               = RequestManager.getInstance().getTeamListService(activity)
               .getTeamInformation();

         networkCalls.add(call);

         call.enqueue(
               new Callback<TeamInformation>() {
            @Override
            public void onFailure(
                  Call<TeamInformation> call,
                  Throwable t) {
               if (activity == null) {
                  if (!isFinishing()) {
                     hideProgressIndicator();

                     networkCalls.remove(call);
                  }
               }
               if (activity != null) {

                  networkCalls.remove(call);

                  Logger.logMessage(TAG, "loadTeamInformation(): ERROR Case");

                  hideProgressIndicator();
               }
            }

            @Override
            public void onResponse(
                  Call<TeamInformation> call,
                  Response<TeamInformation> response) {
               if (activity == null) {
                  if (!isFinishing()) {
                     hideProgressIndicator();
                     networkCalls.remove(call);
                  }
               }
               if (activity != null) {

                  networkCalls.remove(call);

                  Logger.logMessage(TAG, "loadTeamInformation(): Success Case");

                  if (response != null && response.isSuccessful()) {
                     TeamInformation apiResponse = response.body();
                     if (apiResponse != null) {
                        if (apiResponse.status == 200) {

                           Logger.logMessage(TAG, "Team type Names downloaded");

                           OrganizationInformation orgInfo = apiResponse.orgInfo;
                           if (orgInfo != null && !TextUtils.isEmpty(orgInfo.name)) {
                              // The watcher is removed while the stored club name is set, so
                              // filling the field starts no search, and then it is added back.
                              clubNameInput.removeTextChangedListener(clubTextWatcher);

                              clubNameInput.setText(apiResponse.orgInfo.name);
                              clubNameInput.dismissDropDown();

                              clubNameInput.addTextChangedListener(clubTextWatcher);

                              phoneInput.setText(apiResponse.orgInfo.phone);

                           }

                           OrganizationLocation orgLoc = apiResponse.orgLoc;
                           // A saved organization location with a name is stored as the manual
                           // location, shown as "near" plus the name, and selected. check() does
                           // not run the click listener, so no location screen opens.
                           if (orgLoc != null && !TextUtils.isEmpty(orgLoc.locName)) {
                              Location savedLocation
                                    = new Location(MainApplication.appContext
                                    .getResources().getString(R.string.app_name));

                              savedLocation.setLatitude(apiResponse.orgLoc.lat);
                              savedLocation.setLongitude(apiResponse.orgLoc.lon);

                              PreferenceStore.setManualLocation(savedLocation);

                              manualAddressView.setText(
                                    getResources().getString(R.string.near_address)
                                          + "\n" + apiResponse.orgLoc.locName);
                              locationGroup.check(R.id.RadioButton_manual_location);
                           }

                           if (apiResponse.types == null) {
                              teamTypeValues = null;
                           } else if (apiResponse.types.isEmpty()) {
                              teamTypeValues = null;
                           } else {
                              // Flattens the categories into one list. A group is worked out each
                              // time the category differs, ignoring case, from the one before. For
                              // example, Sport with Soccer and Hockey, then School with Math,
                              // gives Soccer and Hockey the sports group and Math the education
                              // group. Unknown names get the other group.
                              teamTypeValues = new ArrayList<TeamTypeValue>();

                              // A local variable that hides the field of the same name. The field
                              // is not changed here.
                              int teamTypeGroup = TEAM_GROUP_OTHER;
                              String categoryName = null;

                              int size = apiResponse.types.size();
                              for (int i = 0; i < size; i++) {
                                 final TeamType type = apiResponse.types.get(i);

                                 // reset for each type group category
                                 if (TextUtils.isEmpty(categoryName)
                                       || (!TextUtils.isEmpty(categoryName) && !categoryName.equalsIgnoreCase(type.category))) {

                                    categoryName = type.category;

                                    if ("Other".equalsIgnoreCase(categoryName)) {
                                       teamTypeGroup = TEAM_GROUP_OTHER;

                                    } else if ("School".equalsIgnoreCase(categoryName)) {
                                       teamTypeGroup = TEAM_GROUP_EDUCATION;

                                    } else if ("Sport".equalsIgnoreCase(categoryName)) {
                                       teamTypeGroup = TEAM_GROUP_SPORTS;

                                    } else {
                                       teamTypeGroup = TEAM_GROUP_OTHER;
                                    }
                                 }

                                 int valuesSize = type.values.size();
                                 for (int j = 0; j < valuesSize; j++) {
                                    TeamTypeValue value = type.values.get(j);

                                    value.teamTypeGroup = teamTypeGroup;

                                    teamTypeValues.add(value);
                                 }
                              }

                              sportsAdapter = new TeamTypeAdapter(CreateTeamActivity.this,
                                    R.layout.row_for_opponent_team_name, teamTypeValues);

                              // The sport field is given a new adapter over the flattened list,
                              // and the watcher is added to it again.
                              sportsNameInput.setAdapter(sportsAdapter);
                              sportsNameInput.addTextChangedListener(sportsTextWatcher);
                           }

                           hideProgressIndicator();
                        } else {
                           Logger.logMessage(TAG, "loadTeamInformation(): Success "
                                 + "Case: error case");

                           if (apiResponse.error != null) {
                              Logger.logMessage(TAG, "code = "
                                    + apiResponse.error.code);
                              Logger.logMessage(TAG, "msg = "
                                    + apiResponse.error.msg);
                           }

                           hideProgressIndicator();
                        }
                     } else {
                        hideProgressIndicator();
                     }
                  } else {
                     hideProgressIndicator();

                     if (response != null) {
                        Logger.logMessage(TAG, "loadTeamInformation(): Un-success Case: "
                              + response.message());

                        CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                        if (errorResponse != null && errorResponse.error != null) {
                           Logger.logMessage(TAG, "code = "
                                 + errorResponse.error.code);
                           Logger.logMessage(TAG, "msg = "
                                 + errorResponse.error.msg);
                        }

                     } else {
                        Logger.logMessage(TAG, "loadTeamInformation(): Un-success Case");
                     }
                  }
               }
            }
         }
         );
      }

      public void setActivity(Activity activity) {
         this.activity = activity;
      }
   }

   /**
    * Drop-down for the sport field. It keeps a fixed copy of the type values and a filtered
    * working list, which getCount, getItem and getView all read.
    */
   private class TeamTypeAdapter extends ArrayAdapter<String> {

      private class TeamTypeFilter extends Filter {
         @Override
         protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults result = new FilterResults();

            if (constraint != null && constraint.length() != 0) {
               List<TeamTypeValue> allMatches = new ArrayList<TeamTypeValue>();
               for (TeamTypeValue value : originalItems) {
                  if (value != null && !TextUtils.isEmpty(value.type)) {

                     List<String> nameSuffixList =
                           UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(value.type
                                 .split(" "))));
                     for (String suffix : nameSuffixList) {

                        if (suffix.toUpperCase(Locale.getDefault())
                              .startsWith(
                                    constraint.toString().toUpperCase(Locale.getDefault()))) {

                           allMatches.add(value);
                           break;
                        }
                     }
                  }
               }

               result.values = allMatches;
               result.count = allMatches.size();

            } else {
               result.values = originalItems;
               result.count = originalItems.size();
            }

            return result;
         }

         @Override
         protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.count == 0) {
               notifyDataSetInvalidated();
            } else {
               items = new ArrayList<TeamTypeValue>((List<TeamTypeValue>) results.values);
               notifyDataSetChanged();
            }
         }
      }

      private int itemLayout;
      private LayoutInflater inflater = null;
      private List<TeamTypeValue> items;
      private List<TeamTypeValue> originalItems;
      private TeamTypeFilter teamTypeFilter;

      /**
       * The base class gets no list, so this adapter's own overrides supply every count and item.
       * The originals are copied here, and later filtering reads only that copy.
       */
      TeamTypeAdapter(Activity activity, final int itemLayout, List<TeamTypeValue> items) {
         super(activity, itemLayout);

         this.items = items;
         originalItems = new ArrayList<TeamTypeValue>(items);

         this.itemLayout = itemLayout;
         inflater = (LayoutInflater) activity
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      @Override
      public String getItem(int position) {
         String itemName;
         if (items == null) {
            itemName = "";
         } else {
            TeamTypeValue item = items.get(position);
            itemName = item.type;
         }
         return itemName;
      }

      TeamTypeValue getTeamTypeAt(final int position) {
         if (items != null) {
            return items.get(position);
         } else {
            return null;
         }
      }

      @Override
      public int getCount() {
         int totalItems = 0;
         if (items != null) {
            totalItems = items.size();
         }

         return totalItems;
      }

      @Override
      public Filter getFilter() {

         if (teamTypeFilter == null) {
            teamTypeFilter = new TeamTypeFilter();
         }

         return teamTypeFilter;
      }

      /**
       * Reuses a row's holder when one is passed in and hides the row's icon. A position past the
       * end gets an empty title.
       */
      @Override
      public View getView(final int position, View convertView,
            ViewGroup parent) {

         View row = convertView;
         TeamTypeViewHolder holder = null;
         if (row == null) {

            row = inflater.inflate(itemLayout, parent, false);

            holder = new TeamTypeViewHolder();
            holder.textView = (TextView) row
                  .findViewById(R.id.TextView_opponent_team);

            row.setTag(holder);

         } else {
            holder = (TeamTypeViewHolder) row.getTag();
         }

         ((ImageView) row.findViewById(R.id.ImageView_opponent_team))
               .setVisibility(View.GONE);

         String title = null;

         if (items == null || items.isEmpty()) {
            title = "";
         }

         else if ((items.size() - 1) < position) {
            title = "";
         }

         else {
            TeamTypeValue value = items.get(position);
            title = value.type;
         }

         holder.textView.setText(title);

         // A row tap sets the outer screen's group from the value, relabels the roles and puts the
         // type name in the field. That text change also runs sportsTextWatcher, which finds the
         // same value.
         row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

               getOuterActivity().teamTypeGroup = getTeamTypeAt(position).teamTypeGroup;
               updateRoleLabels();

               sportsNameInput.setText(items.get(position).type);
               sportsNameInput.dismissDropDown();
            }
         });

         return row;
      }

      private class TeamTypeViewHolder {

         TextView textView;
      }

      final CreateTeamActivity getOuterActivity() {
         return CreateTeamActivity.this;
      }
   }

   /**
    * Fires when the tracker reports a change. Updates are stopped for any data, and only a
    * Location result sets the stored location mode to 0. The mode is set on the main thread
    * through the handler.
    */
   private class LocationUpdateObserver implements Observer {

      @Override
      public void update(Observable poservable, Object data) {

         stopLocationUpdates();

         if (data instanceof Location) {

            handler.post(new Runnable() {

               @Override
               public void run() {
                  Logger.logMessage(TAG, "Location update() : Success");

                  PreferenceStore.setLocationMode(0);
               }
            });
         }
      }
   }

   /**
    * Drop-down for the club field, built over a copy of the suggestion list taken when it is
    * constructed. Search results reach the field only through a new adapter.
    */
   private static class OrganizationNameAdapter extends ArrayAdapter<String> implements Filterable {

      private int itemLayout;
      private LayoutInflater inflater = null;
      private List<String> items;
      private List<String> originalItems;

      public OrganizationNameAdapter(
            Activity activity,
            int itemLayout,
            List<String> items) {

         super(activity, itemLayout);
         this.items = items;
         originalItems = new ArrayList<String>(items);
         this.itemLayout = itemLayout;
         this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      }

      @Override
      public String getItem(int position) {
         String itemName;
         if (items == null) {
            itemName = "";
         } else {
            itemName = items.get(position);
         }

         return itemName;
      }

      @Override
      public int getCount() {
         int totalItems = 0;
         if (items == null) {
            totalItems = 0;
         } else {
            totalItems = items.size();
         }

         return totalItems;
      }

      /**
       * Returns a new filter on each call, using the same word-suffix match as the type filter but
       * on the names themselves.
       */
      @Override
      public Filter getFilter() {

         return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

               FilterResults result = new FilterResults();

               if (constraint != null && constraint.length() != 0) {
                  List<String> allMatches = new ArrayList<String>();
                  for (String name : originalItems) {
                     if (!TextUtils.isEmpty(name)) {

                        List<String> nameSuffixList =
                              UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(name
                                    .split(" "))));
                        for (String suffix : nameSuffixList) {

                           if (suffix.toUpperCase(Locale.getDefault())
                                 .startsWith(
                                       constraint.toString().toUpperCase(Locale.getDefault()))) {

                              allMatches.add(name);
                              break;
                           }

                        }
                     }

                  }

                  result.values = allMatches;
                  result.count = allMatches.size();

               } else {
                  result.values = originalItems;
                  result.count = originalItems.size();
               }

               return result;
            }

            // A zero count only invalidates the list and leaves items unchanged. Any other result
            // replaces items with a copy of the matches.
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
               if (results.count == 0) {
                  notifyDataSetInvalidated();
               } else {
                  items = new ArrayList<String>((List<String>) results.values);
                  notifyDataSetChanged();
               }
            }
         };
      }

      /**
       * Uses android.R.id.text1 from the built-in one-line layout. A position past the end of the
       * current list gets an empty title.
       */
      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {

         View row = convertView;
         OrganizationNameViewHolder holder = null;
         if (row == null) {

            row = inflater.inflate(itemLayout, parent, false);

            holder = new OrganizationNameViewHolder();
            holder.textView = (TextView) row
                  .findViewById(android.R.id.text1);

            row.setTag(holder);

         } else {
            holder = (OrganizationNameViewHolder) row.getTag();
         }

         String title = null;

         if (items == null || items.isEmpty()) {
            title = "";
         }

         else if ((items.size() - 1) < position) {
            title = "";

         }

         else {
            title = items.get(position);
         }

         holder.textView.setText(title);

         return row;
      }

      private static class OrganizationNameViewHolder {

         public TextView textView;
      }
   }

}
