/*
 * Edits a live game's running score, period and time remaining, or shows the final score once one
 * has been set. onCreate reads its state from the saved bundle or the launching intent, and
 * bindViews then builds either the read-only final-score view or the editable controls, where each
 * score field and its slider are kept in step by listeners. Saving checks the input, packs it into
 * a string map and hands it to the nested ScoreUpdater, which sends it and, when the server
 * accepts it, finishes with a result. ScoreUpdater reaches the screen through the static
 * activeInstance and its own activity reference, which onResume sets and onPause clears, so
 * callbacks that arrive while paused only clean up. Results from the period picker (request 1) and
 * the final-score editor (request 2) are stored in onActivityResult and applied in onResume.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.LiveChatScore;
import com.brirorix.instateam.model.LiveScheduleDetailResponse;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.util.ToastUtils;
import com.brirorix.instateam.util.UiUtils;
import com.brirorix.instateam.util.NetworkUtils;
import com.brirorix.instateam.util.ResponseParser;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Provides functionality to add/edit a specific live event related information.
 */
public class EditLiveEventDetailActivity extends BaseActivity {

    /**
     * finalScoreSet picks which layout bindViews shows. The two tracking flags are true only while
     * the user drags a slider, so slider moves made by the text watchers through setProgress do
     * not write back into the text fields.
     */
    private boolean finalScoreSet, scoredSeekTracking, loseSeekTracking;
    /**
     * Both flags are filled from the final-score editor's result in onActivityResult and consumed
     * by onResume, which clears them once it has acted on them.
     */
    private boolean finalScoreDeleted, finalScoreAdded;
    private String teamId, scheduleId;
    private String period; // period to be added for live scoring
    private int privilege;
    /**
     * A value of -1 means no score is known: the matching field stays blank, and empty text in a
     * field sets it back to -1.
     */
    private int homeScore, opponentScore;
    /**
     * Held in seconds. It comes from the launching intent or the saved bundle, and bindViews
     * splits it into the hours, minutes and seconds fields.
     */
    private long timeRemaining;
    private EditText scoredEditText, loseEditText;
    /**
     * updateInProgress stops a second save request while one is still pending. periodChanged is
     * set when a period comes back from the picker and is cleared in onResume after the period
     * field is refreshed.
     */
    private boolean updateInProgress = false, periodChanged = false;

    /**
     * This static reference to the live screen is used by ScoreUpdater's callbacks and by the
     * listeners in bindViews. onCreate and onActivityResult set it, and onDestroy clears it only
     * if it still points at the instance being destroyed.
     */
    private static EditLiveEventDetailActivity activeInstance;
    private ScoreUpdater scoreUpdater;

    /**
     * Creates the updater on first use, so onPause, onResume and onActivityResult can run even
     * when onCreate returned early before creating one.
     */
    private ScoreUpdater getScoreUpdater() {
        if (scoreUpdater == null) {
            scoreUpdater = new ScoreUpdater();
        }
        return scoreUpdater;
    }


    /**
     * Called from onCreate and again from onResume after the final score is added or deleted, so
     * the same views switch between the two layouts according to finalScoreSet.
     */
    private void bindViews() {
        Logger.logMessage("EditLiveEventDetailActivity", "bindViews()");

        // Called before the early return below, because onCreateOptionsMenu shows the Save item
        // only while finalScoreSet is false.
        refreshOptionsMenu();
        if (finalScoreSet) {
            findViewById(R.id.RelativeLayout_final_score_set_msg).setVisibility(View.VISIBLE);
            findViewById(R.id.RelativeLayout_match_score_container).setVisibility(View.GONE);

            //display final score if available
            if (homeScore != -1 && opponentScore != -1) {
                // Both score texts get the same colour: black for a draw, the primary colour when
                // the home score is higher, and red when it is lower.
                findViewById(R.id.RelativeLayout_final_score_container).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TextView_our_team_score)).setText(homeScore + "");
                ((TextView) findViewById(R.id.TextView_opponent_team_score)).setText(opponentScore + "");

                //set color based on scores
                if (homeScore == opponentScore) {
                    ((TextView) activeInstance.findViewById(R.id.TextView_our_team_score)).setTextColor(activeInstance.getResources().getColor(android.R.color.black));
                    ((TextView) activeInstance.findViewById(R.id.TextView_opponent_team_score)).setTextColor(activeInstance.getResources().getColor(android.R.color.black));
                } else if (homeScore > opponentScore) {
                    ((TextView) activeInstance.findViewById(R.id.TextView_our_team_score)).setTextColor(activeInstance.getResources().getColor(R.color.primary_color));
                    ((TextView) activeInstance.findViewById(R.id.TextView_opponent_team_score)).setTextColor(activeInstance.getResources().getColor(R.color.primary_color));
                } else {
                    ((TextView) activeInstance.findViewById(R.id.TextView_our_team_score)).setTextColor(activeInstance.getResources().getColor(R.color.red));
                    ((TextView) activeInstance.findViewById(R.id.TextView_opponent_team_score)).setTextColor(activeInstance.getResources().getColor(R.color.red));
                }
            } else {
                findViewById(R.id.RelativeLayout_final_score_container).setVisibility(View.GONE);
            }

            // The update button is shown only when Person.hasPrivilege passes for this privilege
            // value. The same check gates the set-final-score button further down.
            if (Person.hasPrivilege(privilege, 2097152)) {

                findViewById(R.id.Button_update_final_score).setVisibility(View.VISIBLE);
                findViewById(R.id.Button_update_final_score).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navigateToEditMatchScores();
                    }
                });
            } else {
                findViewById(R.id.Button_update_final_score).setVisibility(View.GONE);

            }

            return; // final_score details can not be edited, so do not set up remaining views
        } else {
            findViewById(R.id.RelativeLayout_final_score_set_msg).setVisibility(View.GONE);
            findViewById(R.id.RelativeLayout_match_score_container).setVisibility(View.VISIBLE);

        }

        // The two fields are kept in members because the slider listeners, the text watchers and
        // loadLiveScore all write to them.
        scoredEditText = ((EditText) findViewById(R.id.EditText_points_scored));
        loseEditText = ((EditText) findViewById(R.id.EditText_points_lose));

        // A score of -1 leaves its field blank, so the user sees an empty field rather than a
        // negative number.
        if (homeScore != -1) {
            ((EditText) findViewById(R.id.EditText_points_scored)).setText(homeScore + "");
        }
        if (opponentScore != -1) {
            ((EditText) findViewById(R.id.EditText_points_lose)).setText(opponentScore + "");
        }

        ((EditText) findViewById(R.id.EditText_period)).setText(period);
        // Opens the period list with request code 1. The chosen period comes back through
        // onActivityResult and is written into the period field in onResume.
        findViewById(R.id.TextView_select_existing_period).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activeInstance, EventPeriodListActivity.class);
                intent.putExtra("EventPeriodListActivity#SCHEDULE_ID", scheduleId);
                startActivityForResult(intent, 1);
            }
        });

        // Declared final so the touch listener below can hide the keyboard through it.
        final EditText remainingSecondsEditText = (EditText) findViewById(R.id.EditText_remaining_seconds);
        // Splits the total into the three fields. For example, 3725 seconds gives 62 minutes and 1
        // hour, so hours shows 1, minutes shows 62 - 60 = 2 and seconds shows 3725 % 60 = 5. A
        // part that works out to zero leaves its field blank, and a total of zero or less leaves
        // all three fields blank.
        long diffInMiliSec = timeRemaining * 1000;
        if (diffInMiliSec > 0) {
            long diff = TimeUnit.MILLISECONDS.toMinutes(diffInMiliSec);
            if (TimeUnit.MILLISECONDS.toHours(diffInMiliSec) > 0) {


                long hours = TimeUnit.MILLISECONDS.toHours(diffInMiliSec);
                if (hours > 0) {
                    ((EditText) findViewById(R.id.EditText_remaining_hours)).setText(hours + "");
                    diff = diff - hours * 60;
                }

                if (diff > 0) {
                    ((EditText) findViewById(R.id.EditText_remaining_minutes)).setText(diff + "");
                }
                // The seconds come straight from the total in seconds, not from the minute count,
                // because the millisecond conversion has already dropped them.
                diff = timeRemaining % 60;
                if (diff > 0) {
                    remainingSecondsEditText.setText(diff + "");
                }

            } else {
                // Under one hour the hours field stays blank. For example, 125 seconds gives 2 in
                // minutes and 5 in seconds.
                if (diff > 0) {
                    ((EditText) findViewById(R.id.EditText_remaining_minutes)).setText(diff + "");
                }
                diff = timeRemaining % 60;
                if (diff > 0) {
                    remainingSecondsEditText.setText(diff + "");
                }
            }
        }

        // A touch anywhere on the score area hides the keyboard. Returning false leaves the touch
        // unconsumed, so it still reaches other handling.
        findViewById(R.id.RelativeLayout_match_score_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                UiUtils.hideKeyboardAndRestore(activeInstance, remainingSecondsEditText);
                return false;
            }
        });


        //hide set_final score button if person does not have enough priviliges
        if (Person.hasPrivilege(privilege, 2097152)) {
            findViewById(R.id.Button_set_final_score).setVisibility(View.VISIBLE);
            findViewById(R.id.TextView_add_final_score_hint).setVisibility(View.VISIBLE);
            findViewById(R.id.Button_set_final_score).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToEditMatchScores();
                }
            });
        } else {
            findViewById(R.id.Button_set_final_score).setVisibility(View.GONE);
            findViewById(R.id.TextView_add_final_score_hint).setVisibility(View.GONE);
        }

        //set listener for scored points
        final SeekBar scoredSeekBar = (SeekBar) findViewById(R.id.SeekBar_points_scored);
        // While the user drags, each progress change is copied into homeScore and the field.
        // Setting the field's text also fires its text watcher below.
        scoredSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (scoredSeekTracking) {
                    homeScore = i;
                    scoredEditText.setText(i + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                scoredSeekTracking = true;
                UiUtils.hideKeyboardAndRestore(activeInstance, scoredEditText);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the final progress is written again, so the field matches where the
                // bar stopped even if no progress change was delivered while tracking.
                scoredSeekTracking = false;
                int i = seekBar.getProgress();
                homeScore = i;
                scoredEditText.setText(i + "");
            }
        });
        // Tints only the progress drawable with the accent colour, so the bar's colour does not
        // depend on the theme's default.
        scoredSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.accent_color), PorterDuff.Mode.SRC_IN);

        //set listener for lose points
        final SeekBar loseSeekBar = (SeekBar) findViewById(R.id.SeekBar_points_lose);
        loseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (loseSeekTracking) {

                    opponentScore = i;
                    loseEditText.setText(i + "");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                loseSeekTracking = true;
                UiUtils.hideKeyboardAndRestore(activeInstance, scoredEditText);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                loseSeekTracking = false;

                int i = seekBar.getProgress();
                opponentScore = i;
                loseEditText.setText(i + "");
            }
        });
        loseSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.accent_color), PorterDuff.Mode.SRC_IN);


        // Only when both scores are known are the fields filled and the bars moved. A score above
        // a bar's maximum puts that bar at its end, while the field keeps the full number.
        if (homeScore != -1 && opponentScore != -1) {

            scoredEditText.setText(homeScore + "");
            loseEditText.setText(opponentScore + "");

            //set progress of seekbars
            scoredSeekBar.setProgress((homeScore > scoredSeekBar.getMax() ? scoredSeekBar.getMax() : homeScore));
            loseSeekBar.setProgress((opponentScore > loseSeekBar.getMax() ? loseSeekBar.getMax() : opponentScore));
        }


        // Keeps homeScore and the bar in step with typed text. Empty text sets -1 and moves the
        // bar to 0. Text that fails to parse is logged, leaves homeScore as it was and moves the
        // bar to 0, because i keeps its starting value. A valid number is stored and shown on the
        // bar, capped at the bar's maximum.
        scoredEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                if (TextUtils.isEmpty(text)) {
                    homeScore = -1;
                    scoredSeekBar.setProgress(0);
                } else {
                    int i = 0;
                    try {
                        i = Integer.parseInt(text);
                        homeScore = i;
                    } catch (Exception e) {
                        Logger.recordMessage("EditLiveEventDetailActivity", "mEditText_points_scored: parseInt " + e);
                    }
                    scoredSeekBar.setProgress((i > scoredSeekBar.getMax() ? scoredSeekBar.getMax() : i));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });

        // Same rules as the home-score watcher, applied to opponentScore and the second bar.
        loseEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                if (TextUtils.isEmpty(text)) {
                    opponentScore = -1;
                    loseSeekBar.setProgress(0);
                } else {
                    int i = 0;
                    try {
                        i = Integer.parseInt(text);
                        opponentScore = i;
                    } catch (Exception e) {
                        Logger.recordMessage("EditLiveEventDetailActivity", "mEditText_points_lose: parseInt " + e);
                    }
                    loseSeekBar.setProgress((i > loseSeekBar.getMax() ? loseSeekBar.getMax() : i));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });

        // Focus goes to the home-score field, and the keyboard is then hidden at the end of this
        // method.
        scoredEditText.requestFocus();

        // The button and the Save menu item lead to the same save path.
        findViewById(R.id.Button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEventDetailOnServer();
            }
        });

        UiUtils.hideKeyboardAndRestore(activeInstance, remainingSecondsEditText);

    }

    /**
     * The up arrow is handled in onOptionsItemSelected as android.R.id.home, which calls finish so
     * the result is still returned to the caller.
     */
    private void initActionbarItems() {
        Logger.logMessage("EditLiveEventDetailActivity", "initActionbarItems()");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Reads the values from the text fields instead of the homeScore and opponentScore members.
     * The two scores must be given both or neither; if only one is filled, a dialog names the
     * missing one and nothing is sent.
     */
    private void saveEventDetailOnServer() {
        Logger.logMessage("EditLiveEventDetailActivity", "saveEventDetailOnServer()");
        UiUtils.hideKeyboardAndRestore(this, (EditText) findViewById(R.id.EditText_points_scored));

        String homeScoreString = ((EditText) findViewById(R.id.EditText_points_scored)).getText().toString();
        String lostScoreString = ((EditText) findViewById(R.id.EditText_points_lose)).getText().toString();
        if (!TextUtils.isEmpty(homeScoreString)) {
            if (TextUtils.isEmpty(lostScoreString)) {
                Bundle bundle = new Bundle(2);
                bundle.putString("EditLiveEventDetailActivity#DIALOG_TITLE", "" + activeInstance.getResources().getString(R.string.app_name));
                bundle.putString("EditLiveEventDetailActivity#DIALOG_MESSAGE", "" + activeInstance.getResources().getString(R.string.please_enter) + " " + activeInstance.getResources().getString(R.string.opponent_score));
                activeInstance.showCustomDialog(1, bundle);
                return;
            }
        } else if (!TextUtils.isEmpty(lostScoreString)) {
            Bundle bundle = new Bundle(2);
            bundle.putString("EditLiveEventDetailActivity#DIALOG_TITLE", "" + activeInstance.getResources().getString(R.string.app_name));
            bundle.putString("EditLiveEventDetailActivity#DIALOG_MESSAGE", "" + activeInstance.getResources().getString(R.string.please_enter) + " " + activeInstance.getResources().getString(R.string.home_score));
            activeInstance.showCustomDialog(1, bundle);
            return;
        }


        String periodText = ((EditText) findViewById(R.id.EditText_period)).getText().toString();
        String remainingHoursString = ((EditText) findViewById(R.id.EditText_remaining_hours)).getText().toString();
        String remainingMinutesString = ((EditText) findViewById(R.id.EditText_remaining_minutes)).getText().toString();
        String remainingSecondsString = ((EditText) findViewById(R.id.EditText_remaining_seconds)).getText().toString();

        // This local total in seconds hides the field of the same name, and the field is not
        // changed here.
        long timeRemaining = 0;

        // Each part is parsed on its own, and a blank or non-numeric part counts as 0. For
        // example, 2 h, 30 min and 15 s give 7200 + 1800 + 15 = 9015.
        try {
            timeRemaining = timeRemaining + Integer.parseInt(remainingHoursString) * 60 * 60;
        } catch (Exception e) {
        }
        try {
            timeRemaining = timeRemaining + Integer.parseInt(remainingMinutesString) * 60;
        } catch (Exception e) {
        }
        try {
            timeRemaining = timeRemaining + Integer.parseInt(remainingSecondsString);
        } catch (Exception e) {
        }

        // timeRemaining is in seconds
        if (TimeUnit.SECONDS.toHours(timeRemaining) > 12) {
            Bundle bundle = new Bundle(2);
            bundle.putString("EditLiveEventDetailActivity#DIALOG_TITLE", "" + activeInstance.getResources().getString(R.string.app_name));
            bundle.putString("EditLiveEventDetailActivity#DIALOG_MESSAGE", "" + activeInstance.getResources().getString(R.string.time_remaining_limit_msg));
            activeInstance.showCustomDialog(1, bundle);
            return;

        }

        // The schedule id and matchTime are always sent, and matchTime is 0 when all time fields
        // are blank. The two scores are added together only when both are present, which the check
        // above already ensures. The period is added only when it is not empty.
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("scheduleId", scheduleId);
        //check if home score and opponent score has not be set, then no need to put them in
        if (!TextUtils.isEmpty(homeScoreString)) {
            map.put("homeScore", homeScoreString);
            map.put("opponentScore", lostScoreString);
        }

        if (!TextUtils.isEmpty(periodText)) {
            map.put("period", periodText);
        }
        map.put("matchTime", timeRemaining + "");
        getScoreUpdater().updateLiveEventScoreInfo(map);
    }

    /**
     * This static nested class reaches the screen only through the static activeInstance and its
     * own mActivity. A null mActivity, which onPause sets, marks the screen as paused, and
     * callbacks then skip messages and finishing.
     */
    public static class ScoreUpdater {

        private Activity mActivity;

        /**
         * With no activity it returns false without showing anything. When offline it also hides
         * the progress indicator, clears updateInProgress and shows a dialog, so callers can
         * simply return.
         */
        private boolean isNetworkAvailable() {
            if (mActivity == null) return false;
            if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                Logger.logMessage("EditLiveEventDetailActivity", "isNetworkAvailable(): No N/w Available");
                activeInstance.hideProgressIndicator();
                activeInstance.updateInProgress = false;
                Bundle bundle = new Bundle(2);
                bundle.putString("EditLiveEventDetailActivity#DIALOG_TITLE", "" + mActivity.getResources().getString(R.string.app_name));
                bundle.putString("EditLiveEventDetailActivity#DIALOG_MESSAGE", "" + mActivity.getResources().getString(R.string.network_not_available_msg));
                activeInstance.showCustomDialog(1, bundle);
                return false;
            }
            return true;
        }

        public void setActivity(Activity activity) {
            mActivity = activity;
        }

        /**
         * The order matters: the in-progress flag is checked and set first, then each early return
         * clears it again, so a failed check does not block later saves. Only after both checks is
         * the progress indicator shown and the call registered in networkCalls before it is
         * enqueued.
         */
        public void updateLiveEventScoreInfo(final HashMap<String, String> map) {
            Logger.logMessage("EditLiveEventDetailActivity", "updateLiveEventScoreInfo()");
            if (activeInstance.updateInProgress) {
                return;
            }
            activeInstance.updateInProgress = true;

            if (mActivity == null) {
                activeInstance.updateInProgress = false;
                return;
            }

            if (!isNetworkAvailable()) {
                activeInstance.updateInProgress = false;
                return;
            }

            activeInstance.showProgressIndicator();
            final Call<CommonResponse> callApi = RequestManager.getInstance().getLiveCoverageService(mActivity).updateMatchScore(UiUtils.removeNullValues(map));
            activeInstance.networkCalls.add(callApi);
            callApi.enqueue(new Callback<CommonResponse>() {
                @Override
                public void onFailure(final Call<CommonResponse> call, Throwable t) {
                    // If the screen is paused when the call fails, only cleanup happens: the
                    // indicator is hidden, the flag is cleared and the call is dropped from
                    // networkCalls.
                    if (activeInstance != null && mActivity == null) {
                        activeInstance.hideProgressIndicator();
                        activeInstance.updateInProgress = false;
                        activeInstance.networkCalls.remove(call);
                    }

                    if (mActivity == null) return;
                    activeInstance.networkCalls.remove(call);
                    activeInstance.updateInProgress = false;
                    Logger.logMessage("EditLiveEventDetailActivity", "updateLiveEventScoreInfo(): ERROR Case");
                    // A call that was cancelled gets no toast, so cancelling pending calls does
                    // not show a network error.
                    if (!call.isCanceled()) ToastUtils.showToast(R.string.network_error, mActivity, false);
                    activeInstance.hideProgressIndicator();
                }

                @Override
                public void onResponse(final Call<CommonResponse> call, Response<CommonResponse> response) {
                    // The paused-screen case is handled as in onFailure: cleanup only, with no
                    // message and no finish.
                    if (activeInstance != null && mActivity == null) {
                        activeInstance.hideProgressIndicator();
                        activeInstance.updateInProgress = false;
                        activeInstance.networkCalls.remove(call);
                    }

                    if (mActivity == null) return;
                    activeInstance.networkCalls.remove(call);
                    activeInstance.updateInProgress = false;
                    Logger.logMessage("EditLiveEventDetailActivity", "updateLiveEventScoreInfo(): Success Case");
                    // For a null response or a non-2xx status, the error body is parsed. Its
                    // message is shown if it has one, and the generic network error is shown
                    // otherwise.
                    if (response == null || !response.isSuccessful()) {
                        //http request is un-success
                        activeInstance.hideProgressIndicator();
                        if (response != null) {
                            Logger.logMessage("EditLiveEventDetailActivity", "updateLiveEventScoreInfo(): Un-success Case: " + response.message());
                            CommonResponse errorResponse = ResponseParser.parseCommonResponse(response.errorBody());
                            if (errorResponse != null && errorResponse.error != null) {
                                Logger.logMessage("EditLiveEventDetailActivity", "code = " + errorResponse.error.code);
                                Logger.logMessage("EditLiveEventDetailActivity", "msg = " + errorResponse.error.msg);
                                activeInstance.showMessageText(errorResponse.error.msg);
                            } else {
                                activeInstance.showMessageRes(R.string.network_error);
                            }
                        } else {
                            Logger.logMessage("EditLiveEventDetailActivity", "updateLiveEventScoreInfo(): Un-success Case");
                            activeInstance.showMessageRes(R.string.network_error);
                        }
                        return;
                    }


                    //http success
                    CommonResponse successResponse = response.body();
                    // Only a body status of 200 counts as saved: a toast is shown and finish
                    // returns the result flags to the caller. Any other status shows the server's
                    // message if there is one, and a missing body only hides the indicator.
                    if (successResponse != null) {
                        if (successResponse.status == 200) {
                            Logger.logMessage("EditLiveEventDetailActivity", "Live event score details updated");
                            ToastUtils.showToast(R.string.live_event_score_updated, activeInstance, false);
                            activeInstance.hideProgressIndicator();
                            activeInstance.finish();

                        } else {
                            Logger.logMessage("EditLiveEventDetailActivity", "updateLiveEventScoreInfo(): Success Case: error case");
                            if (successResponse.error != null) {
                                Logger.logMessage("EditLiveEventDetailActivity", "code = " + successResponse.error.code);
                                Logger.logMessage("EditLiveEventDetailActivity", "msg = " + successResponse.error.msg);
                                activeInstance.showMessageText(successResponse.error.msg);
                            }
                            activeInstance.hideProgressIndicator();
                        }
                    } else {
                        activeInstance.hideProgressIndicator();

                    }

                }
            });
        }

        /**
         * Reads the event's live score and puts its points in the score fields, whose watchers
         * update homeScore, opponentScore and the bars. A score not given leaves a field blank.
         */
        public void loadLiveScore() {
            // isNetworkAvailable shows the offline dialog itself, so this just returns. No
            // progress indicator is shown for this read.
            if (mActivity == null || !isNetworkAvailable()) return;
            final Call<LiveScheduleDetailResponse> callApi = RequestManager.getInstance().getLiveCoverageService(mActivity).fetchDetail(activeInstance.scheduleId);
            activeInstance.networkCalls.add(callApi);
            callApi.enqueue(new Callback<LiveScheduleDetailResponse>() {
                @Override
                public void onFailure(Call<LiveScheduleDetailResponse> call, Throwable t) {
                    if (activeInstance != null) activeInstance.networkCalls.remove(call);
                    if (mActivity != null && !call.isCanceled()) ToastUtils.showToast(R.string.network_error, mActivity, false);
                }

                @Override
                public void onResponse(Call<LiveScheduleDetailResponse> call, Response<LiveScheduleDetailResponse> response) {
                    if (activeInstance != null) activeInstance.networkCalls.remove(call);
                    // A failed, empty or non-200 reply leaves the fields as bindViews filled them.
                    if (mActivity == null || response.body() == null || response.body().status != 200) return;
                    LiveChatScore score = response.body().score != null ? response.body().score : new LiveChatScore();
                    activeInstance.scoredEditText.setText(score.homeScore == -1 ? "" : score.homeScore + "");
                    activeInstance.loseEditText.setText(score.opponentScore == -1 ? "" : score.opponentScore + "");
                }
            });
        }
    }

    /**
     * Requires both the title and message keys in the bundle, otherwise it only logs. Only
     * dialogId 1 sets a title, message and OK button. Any dialog already showing is dismissed
     * first, so at most one is kept in customDialog.
     */
    private void showCustomDialog(int dialogId, Bundle extras) {
        if (extras == null || !extras.containsKey("EditLiveEventDetailActivity#DIALOG_TITLE") || !extras.containsKey("EditLiveEventDetailActivity#DIALOG_MESSAGE")) {
            Logger.logMessage("EditLiveEventDetailActivity", "showCustomDialog(): bundle is null");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                // The search key is swallowed on its first press while the dialog is open, the
                // same as in onKeyDown.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        if (dialogId == 1) {
            builder.setTitle(extras.getString("EditLiveEventDetailActivity#DIALOG_TITLE"));

            builder.setMessage(extras.getString("EditLiveEventDetailActivity#DIALOG_MESSAGE"));

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // By the time OK can be pressed, customDialog already holds the dialog created
                    // below, so this dismisses that dialog.
                    customDialog.dismiss();
                }
            });
        }
        if (customDialog != null) {
            customDialog.dismiss();
        }
        customDialog = builder.create();
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
    }

    private AlertDialog customDialog;

    /**
     * Passes the current field values to the final-score editor. A blank or unparseable field is
     * left out of the intent, so that extra is absent rather than 0. Request code 2 brings the
     * outcome back to onActivityResult.
     */
    void navigateToEditMatchScores() {
        Intent intent = new Intent(this, EditMatchScoresActivity.class);

        String opponentScoreString = ((EditText) activeInstance.findViewById(R.id.EditText_points_lose)).getText().toString();
        if (!TextUtils.isEmpty(opponentScoreString)) {
            try {
                intent.putExtra("EditMatchScoresActivity#POINTS_LOST", Integer.parseInt(opponentScoreString));
            } catch (NumberFormatException e) {
                Logger.recordMessage("EditLiveEventDetailActivity", "navigateToEditMatchScores: parseInt " + e);
            }
        }

        String ourScoreString = ((EditText) activeInstance.findViewById(R.id.EditText_points_scored)).getText().toString();
        if (!TextUtils.isEmpty(ourScoreString)) {
            try {
                intent.putExtra("EditMatchScoresActivity#POINTS_SCORED", Integer.parseInt(ourScoreString));
            } catch (NumberFormatException e) {
                Logger.recordMessage("EditLiveEventDetailActivity", "navigateToEditMatchScores: parseInt " + e);
            }
        }
        intent.putExtra("EditMatchScoresActivity#SCHEDULE_ID", scheduleId);
        intent.putExtra("EditMatchScoresActivity#TEAM_ID", teamId);
        intent.putExtra("EditMatchScoresActivity#COMING_FROM_LIVE_SCORE_SCREEN", true);
        intent.putExtra("EditMatchScoresActivity#PRIVILEGE", privilege);
        startActivityForResult(intent, 2);
    }

    /**
     * Every way out, including the up arrow and a successful save, returns RESULT_OK with the two
     * final-score flags, so the caller can refresh its own view.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("CommonConstants#IS_FINAL_SCORE_DELETED", finalScoreDeleted);
        intent.putExtra("CommonConstants#IS_FINAL_SCORE_ADDED", finalScoreSet);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logMessage("EditLiveEventDetailActivity", "onActivityResult()");


        // The screen is made active again and handed to the updater, because the result can arrive
        // before onResume sets the activity.
        activeInstance = this;
        getScoreUpdater().setActivity(activeInstance);
        if (activeInstance == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Request 1 stores the chosen period and sets periodChanged. Request 2 stores the
        // final-score flags and scores, where a missing score extra keeps the current value.
        // onResume applies both after this returns.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                activeInstance.period = data.getStringExtra("EventPeriodListActivity#SELECTED_PERIOD");
                periodChanged = true;
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null && data.getExtras() != null) {
                finalScoreDeleted = data.getBooleanExtra("CommonConstants#IS_FINAL_SCORE_DELETED", false);
                finalScoreAdded = data.getBooleanExtra("CommonConstants#IS_FINAL_SCORE_ADDED", false);
                homeScore = data.getIntExtra("EditMatchScoresActivity#POINTS_SCORED", homeScore);
                opponentScore = data.getIntExtra("EditMatchScoresActivity#POINTS_LOST", opponentScore);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logMessage("EditLiveEventDetailActivity", "onCreate()");
        setContentView(R.layout.activity_edit_live_event_details);

        // A saved bundle takes priority over the intent, so state kept through recreation is not
        // replaced by the original launch values. Missing scores default to -1.
        if (savedInstanceState != null) {
            teamId = savedInstanceState.getString("EditLiveEventDetailActivity#TEAM_ID");
            scheduleId = savedInstanceState.getString("EditLiveEventDetailActivity#SCHEDULE_ID");
            period = savedInstanceState.getString("EditLiveEventDetailActivity#PERIOD");
            homeScore = savedInstanceState.getInt("EditLiveEventDetailActivity#HOME_SCORE", -1);
            opponentScore = savedInstanceState.getInt("EditLiveEventDetailActivity#OPPONENT_SCORE", -1);
            timeRemaining = savedInstanceState.getLong("EditLiveEventDetailActivity#TIME_REMAINING");
            privilege = savedInstanceState.getInt("EditLiveEventDetailActivity#PRIVILEGE");
            finalScoreSet = savedInstanceState.getBoolean("EditLiveEventDetailActivity#IS_FINAL_SCORE_SET");

        } else {
            Intent intent = this.getIntent();
            if ((intent != null) && (intent.getExtras() != null)) {
                teamId = intent.getStringExtra("EditLiveEventDetailActivity#TEAM_ID");
                scheduleId = intent.getStringExtra("EditLiveEventDetailActivity#SCHEDULE_ID");
                period = intent.getStringExtra("EditLiveEventDetailActivity#PERIOD");
                homeScore = intent.getIntExtra("EditLiveEventDetailActivity#HOME_SCORE", -1);
                opponentScore = intent.getIntExtra("EditLiveEventDetailActivity#OPPONENT_SCORE", -1);
                timeRemaining = intent.getExtras().getLong("EditLiveEventDetailActivity#TIME_REMAINING");
                privilege = intent.getIntExtra("EditLiveEventDetailActivity#PRIVILEGE", 0);
                finalScoreSet = intent.getBooleanExtra("EditLiveEventDetailActivity#IS_FINAL_SCORE_SET", finalScoreSet);
            }
        }

        // Without a schedule id, nothing is bound and no updater is created here, so the screen
        // stays empty.
        if (TextUtils.isEmpty(scheduleId)) return;

        activeInstance = this;
        scoreUpdater = new ScoreUpdater();
        scoreUpdater.setActivity(this);

        Logger.logMessage("EditLiveEventDetailActivity", "onCreate(): mPrivilege = " + privilege + ", mPointsScored = " + homeScore + ", mPointsLose = " + opponentScore);
        bindViews();
        initActionbarItems();
    }

    /**
     * The Save item exists only while no final score is set. Its custom action view forwards a
     * click to menu_done, so it reaches onOptionsItemSelected like a normal item tap.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.clear();
        if (!finalScoreSet) {
            getMenuInflater().inflate(R.menu.done_menu_item, menu);
            View actionView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_done));
            if (actionView != null) {
                TextView text = (TextView) actionView.findViewById(R.id.TextView_menu_title);
                text.setText(R.string.save);

                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        menu.performIdentifierAction(R.id.menu_done, 0);
                    }
                });
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.logMessage("EditLiveEventDetailActivity", "onDestroy()");
        // The field is cleared only if it still points here, so a newer instance that has already
        // registered itself is not cleared.
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the first search key press and a long press of the menu key. All other keys go
        // to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0) {
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_MENU) && event.isLongPress()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.logMessage("EditLiveEventDetailActivity", "onOptionsItemSelected()");
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Reached from the Save item's action view as well as from a direct tap on the item.
            case R.id.menu_done:
                saveEventDetailOnServer();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.logMessage("EditLiveEventDetailActivity", "onPause()");
        // Clearing the updater's activity makes callbacks that arrive while paused skip their
        // messages. The open dialog is dismissed so it is not left attached to the paused screen.
        getScoreUpdater().setActivity(null);
        if (customDialog != null) {
            customDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logMessage("EditLiveEventDetailActivity", "onResume()");
        getScoreUpdater().setActivity(this);

        // Android calls onActivityResult before onResume, so the flags set there are acted on
        // here. Only one branch runs on each resume.
        if (periodChanged) { // period was changed in EventPeriodListActivity
            periodChanged = false;
            // update the period in UI
            ((EditText) findViewById(R.id.EditText_period)).setText(period);
        } else if (finalScoreDeleted) {
            // Final score removed: rebind with the editable score controls, whose fields then get
            // the live score read back from the server in place of the deleted final's points.
            finalScoreDeleted = false;
            finalScoreSet = false;
            bindViews();
            getScoreUpdater().loadLiveScore();
        } else if (finalScoreAdded) {
            finalScoreDeleted = finalScoreAdded = false;
            finalScoreSet = true;
            bindViews();
        }
    }

    /**
     * Saves the member values, which hold the latest typed or dragged scores, so onCreate can
     * rebuild the same state after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        bundle.putString("EditLiveEventDetailActivity#TEAM_ID", teamId);
        bundle.putString("EditLiveEventDetailActivity#SCHEDULE_ID", scheduleId);
        bundle.putString("EditLiveEventDetailActivity#PERIOD", period);
        bundle.putInt("EditLiveEventDetailActivity#HOME_SCORE", homeScore);
        bundle.putInt("EditLiveEventDetailActivity#OPPONENT_SCORE", opponentScore);
        bundle.putInt("EditLiveEventDetailActivity#PRIVILEGE", privilege);
        bundle.putLong("EditLiveEventDetailActivity#TIME_REMAINING", timeRemaining);
        bundle.putBoolean("EditLiveEventDetailActivity#IS_FINAL_SCORE_SET", finalScoreSet);
        super.onSaveInstanceState(bundle);
    }

}
