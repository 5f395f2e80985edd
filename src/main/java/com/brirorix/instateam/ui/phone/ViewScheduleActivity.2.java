package com.brirorix.instateam.ui.phone;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.LicenceManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for one schedule. Attendance is coded as 1 for going, 0 for maybe and 2 for not going,
 * matching the values passed to markAttend6 and the IS_GOING checks.
 */
public class ViewScheduleActivity extends BaseActivity {

    private static final String TAG = "ViewScheduleActivity";
    /**
     * Bundle keys for the title and message handed to showCustomDialog57.
     */
    private static final String STRING_DIALOG_TITLE = "ViewScheduleActivity#DIALOG_TITLE";
    private static final String STRING_DIALOG_MESSAGE = "ViewScheduleActivity#DIALOG_MESSAGE";
    /**
     * Dialog ids passed to showCustomDialog57 to tell the confirmation dialogs apart.
     */
    private static final int DIALOG_CONFIRM_NOT_GOING = 87;
    private static final int DIALOG_CONFIRM_MAYBE = 112;
    private static final int REQUEST_CODE_CARPOOL = 1;
    private static final int REQUEST_CODE_TRANSPORTATION = 1;
    private static final int DIALOG_LOCKED_EVENT_FEATURE_BLOCKED = 1;
    private static final int DIALOG_NEED_SIGN_UP_ATTENDANCE = 86;

    ArrayList<String> pendingItems;
    AlertDialog dialog;
    static ViewScheduleActivity instance;
    private String scheduleId;
    private int guestCount;
    private boolean checkInPending;

    Schedule schedule;


    /**
     * Row model. Each constructor fills only one payload (text, person, schedule or sponsor
     * offers) and leaves the other fields null.
     */
    private class ListItem {

        Person person;
        Schedule schedule;
        String text;
        ArrayList<SponsorOffer> sponsorOffers;
        /**
         * -1 means no action type or selection has been assigned yet.
         */
        int actionType = -1;
        int selectedPosition = -1;
        boolean highlighted = false;

        ListItem(String text, boolean highlighted) {
            this.text = text;
            this.highlighted = highlighted;
        }

        ListItem(String text) {
            this.text = text;
        }

        ListItem(Person person) {
            this.person = person;
        }

        ListItem(Schedule schedule) {
            this.schedule = schedule;
        }

        ListItem(ArrayList<SponsorOffer> sponsorOffers) {
            this.sponsorOffers = sponsorOffers;
        }
    }

    /* ActionBar Functions */

    /**
     * Initializes all action bar items
     */
    private void setupActionBar() {
        Logger.logMessage(TAG, "initActionbarItems()");
        n().u(true);
    }

    /**
     * Returns true as soon as either the GPS or the network provider is enabled. Other providers
     * are ignored, and if neither provider exists the result is false.
     */
    private boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabled = false;
        List<String> providers = locationManager.getAllProviders();
        for (String provider : providers) {
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) || provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                locationEnabled = locationManager.isProviderEnabled(provider);
                if (locationEnabled) {
                    break;
                }
            }
        }
        return locationEnabled;
    }

    /**
     * Opens the carpool list, or starts a location check if the server has no address for the
     * user. The guards run in order: licence, then locked attendance, then volunteer-only. Each
     * guard stops the launch, and the last two also show a dialog.
     */
    private void launchCarpoolScreen2() {
        Logger.logLine(TAG, "launchCarpoolScreen() ");
        if (!LicenceManager.checkFeatureAvailable(instance, "teamEventCarpool", schedule.teamId)) {
            return;
        }

        // Locked events block carpooling unless the user holds privilege bit 8192 or is already
        // marked going (attendance 1).
        if (schedule.attendanceLocked && !Person.hasPrivilege(schedule.privilege, 8192) && schedule.attendance != 1) {
            Bundle arguments = new Bundle(2);
            arguments.putString(STRING_DIALOG_TITLE, getResources().getString(R.string.app_name));
            arguments.putString(STRING_DIALOG_MESSAGE, getResources().getString(R.string.event_locked_feature_blocked_msg));
            showCustomDialog57(DIALOG_LOCKED_EVENT_FEATURE_BLOCKED, arguments);
            return;
        }

        // Volunteer-only events need a sign-up first. The same exemptions apply as for locked
        // events.
        if (schedule.volunteerOnly && !Person.hasPrivilege(schedule.privilege, 8192) && schedule.attendance != 1) {
            Bundle arguments = new Bundle(2);
            arguments.putString(STRING_DIALOG_TITLE, getResources().getString(R.string.app_name));
            arguments.putString(STRING_DIALOG_MESSAGE, getResources().getString(R.string.need_signup_message));
            showCustomDialog57(DIALOG_NEED_SIGN_UP_ATTENDANCE, arguments);
            return;
        }

        // Without a stored address the carpool list cannot be shown, so the presenter checks the
        // user's location instead.
        if (PreferenceStore.isUserAddressFoundOnServer()) {
            Logger.logMessage(TAG, "Carpool Address found: Show carpool list");
            Intent intent = new Intent(this, CarPoolListActivity.class);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_NAME", schedule.teamName);
            intent.putExtra("CarPoolListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
            intent.putExtra("CarPoolListActivity#PRIVILEGE", schedule.privilege);
            intent.putExtra("CarPoolListActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
            intent.putExtra("CarPoolListActivity#IS_GOING", schedule.attendance == 1);
            // Admins, or holders of privilege bit 8192, get the privileged view even if they are
            // not going.
            intent.putExtra("CarPoolListActivity#HAS_PRIVILEGE", schedule.admin || Person.hasPrivilege(schedule.privilege, 8192));
            startActivityForResult(intent, REQUEST_CODE_CARPOOL);
        } else {
            Logger.logMessage(TAG, "Carpool Address Not found: check user location");
            getPresenter().checkUserLocation5(schedule);
        }
    }

    /**
     * Opens score editing for the given schedule, not the field. The score extras are sent only
     * when a score exists, so a new score opens with just the match details.
     */
    private void launchScoreEditScreen2(Schedule schedule) {
        Logger.logLine(TAG, "launchScoreEditScreen()");
        Intent intent = new Intent(this, EditMatchScoresActivity.class);
        if (schedule.score != null) {
            intent.putExtra("EditMatchScoresActivity#MATCH_NOTES", schedule.score.notes);
            intent.putExtra("EditMatchScoresActivity#POINTS_LOST", schedule.score.pointsLost);
            intent.putExtra("EditMatchScoresActivity#POINTS_SCORED", schedule.score.pointsScored);
            intent.putExtra("EditMatchScoresActivity#GAME_RESULT", schedule.score.gameResult);
            intent.putExtra("EditMatchScoresActivity#SCORE_ID", schedule.score.scoreId);
            // Only the first attachment is passed on. A null or empty list sends no image extra.
            if (schedule.score.attachments != null && !schedule.score.attachments.isEmpty()) {
                intent.putExtra("EditMatchScoresActivity#ATTACHED_IMAGE_URL", schedule.score.attachments.get(0));
            }
            intent.putExtra("EditMatchScoresActivity#OVERTIME", schedule.score.overtime);
        }
        intent.putExtra("EditMatchScoresActivity#HOME_TEAM_NAME", schedule.teamName);
        intent.putExtra("EditMatchScoresActivity#MATCH_DATE", schedule.date);
        intent.putExtra("EditMatchScoresActivity#OPPONENT_TEAM_NAME", schedule.opponentTeamName);
        intent.putExtra("EditMatchScoresActivity#SCHEDULE_ID", schedule.scheduleId);
        intent.putExtra("EditMatchScoresActivity#TEAM_ID", schedule.teamId);
        intent.putExtra("EditMatchScoresActivity#SCHEDULE_TYPE", schedule.type);
        intent.putExtra("EditMatchScoresActivity#PRIVILEGE", schedule.privilege);
        startActivity(intent);
    }

    /**
     * Same guards as the carpool screen, but it always opens the transportation list with no
     * address lookup.
     */
    private void launchTransportationScreen2() {
        Logger.logLine(TAG, "launchTransportationScreen() ");
        if (!LicenceManager.checkFeatureAvailable(instance, "teamEventCarpool", schedule.teamId)) {
            return;
        }

        if (schedule.attendanceLocked && !Person.hasPrivilege(schedule.privilege, 8192) && schedule.attendance != 1) {
            Bundle arguments = new Bundle(2);
            arguments.putString(STRING_DIALOG_TITLE, getResources().getString(R.string.app_name));
            arguments.putString(STRING_DIALOG_MESSAGE, getResources().getString(R.string.event_locked_feature_blocked_msg));
            showCustomDialog57(DIALOG_LOCKED_EVENT_FEATURE_BLOCKED, arguments);
            return;
        }

        if (schedule.volunteerOnly && !Person.hasPrivilege(schedule.privilege, 8192) && schedule.attendance != 1) {
            Bundle arguments = new Bundle(2);
            arguments.putString(STRING_DIALOG_TITLE, getResources().getString(R.string.app_name));
            arguments.putString(STRING_DIALOG_MESSAGE, getResources().getString(R.string.need_signup_message));
            showCustomDialog57(DIALOG_NEED_SIGN_UP_ATTENDANCE, arguments);
            return;
        }
        Intent intent = new Intent(this, TransportationListActivity.class);
        intent.putExtra("TransportationListActivity#STRING_EXTRA_SCHEDULE_ID", schedule.scheduleId);
        intent.putExtra("TransportationListActivity#STRING_EXTRA_TEAM_NAME", schedule.teamName);
        intent.putExtra("TransportationListActivity#STRING_EXTRA_TEAM_ID_WITH_COMMA", schedule.teamId);
        intent.putExtra("TransportationListActivity#PRIVILEGE", schedule.privilege);
        intent.putExtra("TransportationListActivity#BOOLEAN_EXTRA_IS_POOLONG", schedule.pooling);
        intent.putExtra("TransportationListActivity#IS_GOING", schedule.attendance == 1);
        intent.putExtra("TransportationListActivity#HAS_PRIVILEGE", schedule.admin || Person.hasPrivilege(schedule.privilege, 8192));
        startActivityForResult(intent, REQUEST_CODE_TRANSPORTATION);
    }


    /**
     * Clears the pending check-in flag first. The check-in request is skipped if the screen is
     * finishing or the schedule has not loaded.
     */
    private void onLocationUpdated() {
        Logger.logLine(TAG, "locationUpdated()");
        checkInPending = false;
        if (instance != null && !isFinishing() && schedule != null) {
            getPresenter().eventCheckInFor3(scheduleId, schedule.teamId, schedule.teamName);
        }
    }

    /**
     * Shows the going / maybe / not going picker. A non-empty person means the status is set for
     * that person, and their choice is sent straight away with no confirmation.
     * mCurrentAttendanceStatus must be non-null, because it is compared against the chosen label.
     */
    private void showAttendanceDialog(final int additionalSignupItems, final boolean mNeedSignup, final boolean mNeedNoMaybe,
                                      final String mCurrentAttendanceStatus, final String person) {
        Logger.logLine(TAG, "markAttendanceForFutureEvents()");
        final Resources res = this.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
        // The title changes depending on whether the status is for another person or for the user.
        if (!TextUtils.isEmpty(person)) {
            builder.setTitle(R.string.set_going_status_colon);
        } else {
            builder.setTitle(res.getString(R.string.i_am_going) + "?");
        }
        final ArrayList<String> attendacnceOptionsArrayList = new ArrayList<>();
        attendacnceOptionsArrayList.add(res.getString(R.string.going));
        // "Maybe" is left out when sign-up is required or maybe is not allowed. Item positions
        // therefore shift, so the click handler matches labels rather than indexes.
        if (!mNeedSignup && !mNeedNoMaybe) {
            attendacnceOptionsArrayList.add(res.getString(R.string.maybe));
        }
        attendacnceOptionsArrayList.add(res.getString(R.string.not_going));
        final String[] options = attendacnceOptionsArrayList.toArray(new String[attendacnceOptionsArrayList.size()]);

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Choosing the current status just closes the dialog and sends nothing.
                if (mCurrentAttendanceStatus.equalsIgnoreCase(options[which])) {
                    ViewScheduleActivity.this.dialog.dismiss();
                    return;
                }
                if (options[which].equalsIgnoreCase(res.getString(R.string.going))) {
                    if (!TextUtils.isEmpty(person)) {
                        getPresenter().markAttend6(schedule.scheduleId, person, 1, schedule.teamName, null, -1, false);
                        return;
                    }
                    // Followers bypass the sign-up requirement.
                    if (schedule.follower) {
                        getPresenter().markAttend6(schedule.scheduleId, person, 1, schedule.teamName, null, -1, false);
                    } else if (mNeedSignup && !Person.hasPrivilege(schedule.privilege, 8192)) {
                        Bundle arguments = new Bundle(2);
                        arguments.putString(STRING_DIALOG_TITLE, getResources().getString(R.string.app_name));
                        arguments.putString(STRING_DIALOG_MESSAGE, getResources().getString(R.string.need_signup_message));
                        showCustomDialog57(DIALOG_NEED_SIGN_UP_ATTENDANCE, arguments);
                    } else {
                        getPresenter().markAttend6(schedule.scheduleId, person, 1, schedule.teamName, null, -1, false);
                    }
                } else if (options[which].equalsIgnoreCase(res.getString(R.string.maybe))) {
                    if (!TextUtils.isEmpty(person)) {
                        getPresenter().markAttend6(schedule.scheduleId, person, 0, schedule.teamName, null, -1, false);
                        return;
                    }
                    if (schedule.follower) {
                        getPresenter().markAttend6(schedule.scheduleId, person, 0, schedule.teamName, null, -1, false);
                    } else {
                        // Each flag is 0 or 1 and only selects which warning sentences go into the
                        // confirmation. Carpool counts only for events that are not past and have
                        // pooling.
                        int additionalItems = additionalSignupItems > 0 ? 1 : 0;
                        int carpoolItem = (schedule.pooling && !schedule.past) ? 1 : 0;
                        int guestsCount = guestCount > 0 ? 1 : 0;

                        // With no carpool and no additional sign-up items, nothing is lost, so
                        // maybe is sent without asking.
                        if (carpoolItem == 0 && additionalItems == 0) {
                            getPresenter().markAttend6(schedule.scheduleId, person, 0, schedule.teamName, null, -1, false);
                        } else {
                            // Builds the warning in a fixed order: carpool, then sign-up items,
                            // then guests. For example, carpool plus sign-up items gives two
                            // sentences followed by the continue question.
                            StringBuilder message = new StringBuilder();
                            if (carpoolItem != 0 && additionalItems != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0 && additionalItems != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                            } else if (additionalItems != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                            } else if (additionalItems != 0) {
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                            } else {
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            }
                            message.append(res.getString(R.string.do_you_want_to_continue));
                            // The combined sentences are inserted into the "by selecting maybe"
                            // template for the confirmation dialog.
                            final String messageStr = String.format(res.getString(R.string.by_selecting_maybe_x), message.toString());
                            Bundle arguments = new Bundle(2);
                            arguments.putString(STRING_DIALOG_TITLE, res.getString(R.string.app_name));
                            arguments.putString(STRING_DIALOG_MESSAGE, messageStr);
                            // Attendance is not sent here. It waits for the user to confirm dialog
                            // DIALOG_CONFIRM_MAYBE.
                            showCustomDialog57(DIALOG_CONFIRM_MAYBE, arguments);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(person)) {
                        getPresenter().markAttend6(schedule.scheduleId, person, 2, schedule.teamName, null, -1, false);
                        return;
                    }
                    if (schedule.follower) {
                        getPresenter().markAttend6(schedule.scheduleId, person, 2, schedule.teamName, null, -1, false);
                    } else {
                        int additionalItems = additionalSignupItems > 0 ? 1 : 0;
                        int carpoolItem = (schedule.pooling && !schedule.past) ? 1 : 0;
                        // The guest flag here comes from the schedule's own guestsCount.
                        int guestsCount = schedule.guestsCount > 0 ? 1 : 0;
                        // Same rule as for maybe: not going is sent directly unless a carpool or
                        // sign-up items would be affected.
                        if (carpoolItem == 0 && additionalItems == 0) {
                            getPresenter().markAttend6(schedule.scheduleId, person, 2, schedule.teamName, null, -1, false);
                        } else {
                            StringBuilder message = new StringBuilder();
                            if (carpoolItem != 0 && additionalItems != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0 && additionalItems != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                            } else if (additionalItems != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0 && guestsCount != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            } else if (carpoolItem != 0) {
                                message.append(res.getString(R.string.your_carpool_will_cancel));
                            } else if (additionalItems != 0) {
                                message.append(res.getString(R.string.you_will_signout_from_signup_item));
                            } else {
                                message.append(res.getString(R.string.your_guest_will_deleted));
                            }
                            message.append(res.getString(R.string.do_you_want_to_continue));
                            final String messageStr = String.format(res.getString(R.string.by_selecting_not_going_x), message.toString());
                            Bundle arguments = new Bundle(2);
                            arguments.putString(STRING_DIALOG_TITLE, res.getString(R.string.app_name));
                            arguments.putString(STRING_DIALOG_MESSAGE, messageStr);
                            // Attendance is not sent here. It waits for the user to confirm dialog
                            // DIALOG_CONFIRM_NOT_GOING.
                            showCustomDialog57(DIALOG_CONFIRM_NOT_GOING, arguments);
                        }
                    }
                }
            }
        });

        // The earlier dialog is dismissed before this one replaces it, so only one picker is on
        // screen. The click handler closes it through this field.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key so it has no effect while the picker
                // is open. Repeats and other keys are passed on.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }

        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
