package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.PersonWrapper;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SponsorOffer;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.CustomRecyclerView;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import okhttp3.c0;

import retrofit2.Response;

public class ViewScheduleActivity extends BaseActivity {

    static ViewScheduleActivity instance;
    private CustomHandler handler;
    private String scheduleId;
    Schedule schedule;
    private boolean hasSignupChanged = false;
    PersonWrapper personWrapper;
    private CustomRecyclerView recyclerView;
    private boolean checkInPending;
    ArrayList<String> pendingDownloads;

    AlertDialog dialog;


    @Override
    public void onResume() {
        super.onResume();
        Logger.logLine("ViewScheduleActivity", "onResume()");
        getPresenter().setActivity(this);
        AttachmentDownloadTask.setActivity(this);
        // While hasSignupChanged is set, one resume skips the reload and clears the flag, so only
        // the next resume reloads the schedule.
        if (hasSignupChanged) {
            hasSignupChanged = false;
        } else {
            // The reload is requested before the null check, so a resume that has no schedule yet
            // still asks for one; only the loading flash waits for a schedule.
            getPresenter().loadViewSchedule(false);
            if (schedule == null) {
                return;
            }
            // Match schedules test privilege flag 32768 and all other schedules test flag 256;
            // isMatchType splits the cases, so at most one of the two can be true.
            boolean hasViewRosterForMatch = schedule.isMatchType(instance) && Person.hasPrivilege(schedule.privilege, 32768);
            boolean hasViewRosterForEvent = !schedule.isMatchType(instance) && Person.hasPrivilege(schedule.privilege, 256);
            if (hasViewRosterForMatch || hasViewRosterForEvent) {
                flashLoadingIndicator();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logMessage("ViewScheduleActivity", "onSaveInstanceState()");

        // Only the schedule id goes into the bundle; schedule, personWrapper and pendingDownloads
        // are not saved here.
        outState.putString("ViewScheduleActivity#STRING_EXTRA_SCHEDULE_ID", scheduleId);

        super.onSaveInstanceState(outState);
    }

    /**
     * Receives one result per request: updates are removed first, then UI work is posted to the
     * handler. A Location counts as success, and a String counts as failure.
     */
    private class LocationObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            removeLocationUpdates();
            if (data instanceof Location) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.logMessage("ViewScheduleActivity", "Location update() : Success");
                        onLocationUpdated();
                    }
                });

            } else if (data instanceof String) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Logger.logMessage("ViewScheduleActivity", "Location update() : Fails");
                        // A failure that arrives after the activity is gone or finishing shows
                        // nothing.
                        if (instance == null || isFinishing()) {
                            return;
                        }
                        // While checkInPending is set, a failure clears it and asks for a location
                        // once more; the failure after that shows the dialog.
                        if (checkInPending) {
                            checkInPending = false;
                            Logger.logMessage("ViewScheduleActivity", "Location update() : Fails: retry for location");
                            requestLocationUpdates();
                        } else {
                            Resources res = getResources();

                            dismissLoadingDialog();
                            // The dialog names the organizer by default, or the coach for "Sport"
                            // and the teacher for "School" categories, compared without case; a
                            // null category keeps the default.
                            int titleId = R.string.organizer;
                            if (schedule != null && schedule.teamCategory != null) {
                                if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                                        .equalsIgnoreCase("Sport".toLowerCase(Locale.getDefault()))) {
                                    titleId = R.string.coach;
                                } else if (schedule.teamCategory.toLowerCase(Locale.getDefault())
                                        .equalsIgnoreCase("School".toLowerCase(Locale.getDefault()))) {
                                    titleId = R.string.teacher;
                                }
                            }
                            Bundle bundle = new Bundle(2);
                            bundle.putString("ViewScheduleActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                            bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE", String.format(res.getString(R.string.checkin_location_not_found_msg),
                                    res.getString(titleId)));
                            showCustomDialog(1, bundle);

                        }

                    }
                });

                // The failure reason is only logged; reasons other than "invalid" and "timeout"
                // are not logged.
                String result = (String) data;
                if (result.equalsIgnoreCase("invalid")) {

                    Logger.logLine("ViewScheduleActivity: LocationUpdateListener", "  location update(): invalid");
                } else if (result.equalsIgnoreCase("timeout")) {
                    Logger.logLine("ViewScheduleActivity: LocationUpdateListener", "  location update(): timeout");
                }
            }
        }// update()

    }

    /**
     * items holds every row and filteredItems holds the rows on screen; filter() rebuilds
     * filteredItems from items.
     */
    class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;
        private ArrayList<ListItem> items;
        private ArrayList<ListItem> filteredItems;

        private int coachIconRes;
        private int playerIconRes;
        private int parentIconRes;
        private int otherIconRes;
        private int headerLayoutRes;
        private int firstSectionIndex;
        private int footerLayoutRes;
        private int emptyLayoutRes;
        private int loadingLayoutRes;
        private AlphaAnimation pulseAnimation;

        public ScheduleAdapter(Activity context,
                               ArrayList<ListItem> items,
                               int coachIconRes,
                               int playerIconRes,
                               int parentIconRes,
                               int otherIconRes,
                               int headerLayoutRes,
                               int firstSectionIndex,
                               int footerLayoutRes,
                               int emptyLayoutRes,
                               int loadingLayoutRes) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            // items must not be null, or copying it throws NullPointerException.
            filteredItems = new ArrayList<>(items);
            this.coachIconRes = coachIconRes;
            this.playerIconRes = playerIconRes;
            this.parentIconRes = parentIconRes;
            this.otherIconRes = otherIconRes;
            this.headerLayoutRes = headerLayoutRes;
            this.firstSectionIndex = firstSectionIndex;
            this.footerLayoutRes = footerLayoutRes;
            this.emptyLayoutRes = emptyLayoutRes;
            this.loadingLayoutRes = loadingLayoutRes;

            // Alpha goes from 1.0 to 0.5 over 1200 ms, then reverses, forever, so one
            // bright-dim-bright cycle takes 2400 ms.
            pulseAnimation = new AlphaAnimation(1.0f, 0.5f);
            pulseAnimation.setDuration(1200);
            pulseAnimation.setInterpolator(new LinearInterpolator());
            pulseAnimation.setRepeatCount(Animation.INFINITE);
            pulseAnimation.setRepeatMode(Animation.REVERSE);
        }

        /**
         * Only rows with a person survive; schedule, text and offer rows are dropped, and
         * buildFilteredList produces the final list from the four role groups. An empty or null
         * keyword keeps every person. Otherwise a person is kept only if a name part starts with
         * the keyword, ignoring case. People who are none of the four roles are always dropped.
         */
        public void filter(String keyword) {
            ArrayList<ListItem> coaches, players, parents, others;
            coaches = new ArrayList<>();
            players = new ArrayList<>();
            parents = new ArrayList<>();
            others = new ArrayList<>();

            if (TextUtils.isEmpty(keyword) && (items != null)) {
                for (ListItem item : items) {
                    if (item == null || item.person == null) {
                        continue;
                    }
                    // Roles are checked coach, player, parent, other, so a person with several
                    // roles lands only in the first matching group.
                    if (item.person.isCoach()) {
                        coaches.add(item);
                    } else if (item.person.isPlayer()) {
                        players.add(item);
                    } else if (item.person.isParent()) {
                        parents.add(item);
                    } else if (item.person.isOtherMember()) {
                        others.add(item);
                    }
                }
            } else if (items != null) {
                for (ListItem item : items) {
                    if (item == null || item.person == null) {
                        continue;
                    }
                    final boolean hasNoName = TextUtils.isEmpty(item.person.getFullName());
                    if (hasNoName) {
                        continue;
                    }

                    // the keyword is matched against the start of each of these name parts
                    final ArrayList<String> nameSuffixes = UiUtils.buildSuffixes(new ArrayList<String>(Arrays.asList(item.person.getFullName().split(" "))));

                    for (String suffix : nameSuffixes) {
                        if (suffix.toUpperCase(Locale.getDefault()).startsWith(keyword.toUpperCase(Locale.getDefault()))) {
                            if (item.person.isCoach()) {
                                coaches.add(item);
                            } else if (item.person.isPlayer()) {
                                players.add(item);
                            } else if (item.person.isParent()) {
                                parents.add(item);
                            } else if (item.person.isOtherMember()) {
                                others.add(item);
                            }
                            // Stops at the first matching name part so a person is added only
                            // once.
                            break;
                        }
                    }

                }
            }
            filteredItems = buildFilteredList(coaches, players, parents, others);
            notifyDataSetChanged();
        }


        /**
         * Resets the filter to the full list but does not call notifyDataSetChanged; the caller
         * must refresh the view. items must not be null.
         */
        public void updateItems(ArrayList<ListItem> items,
                                int coachIconRes,
                                int playerIconRes,
                                int parentIconRes,
                                int otherIconRes,
                                int headerLayoutRes,
                                int firstSectionIndex,
                                int footerLayoutRes,
                                int emptyLayoutRes,
                                int loadingLayoutRes) {
            this.items = items;
            filteredItems = new ArrayList<>(items);
            this.coachIconRes = coachIconRes;
            this.playerIconRes = playerIconRes;
            this.parentIconRes = parentIconRes;
            this.otherIconRes = otherIconRes;
            this.headerLayoutRes = headerLayoutRes;
            this.firstSectionIndex = firstSectionIndex;
            this.footerLayoutRes = footerLayoutRes;
            this.emptyLayoutRes = emptyLayoutRes;
            this.loadingLayoutRes = loadingLayoutRes;
        }

        @Override
        public int getItemCount() {
            if (filteredItems == null) {
                return 0;
            }
            return filteredItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Row types are 0 for schedule, 2 for non-empty text, 3 for sponsor offers, and 1
            // otherwise. The order decides the type when several fields are set.
            ListItem item = filteredItems.get(position);
            if (item.schedule != null) {
                return 0;
            }
            if (!TextUtils.isEmpty(item.text)) {
                return 2;
            }
            if (item.sponsorOffers != null) {
                return 3;
            }
            return 1;
        }


    }

    /**
     * url[0] is the file name to download, and the file is saved under the checksum. The result is
     * false when the activity instance is null, the checksum or name is empty, the response fails
     * or has no body, or an IOException occurs.
     */
    static class AttachmentDownloadTask extends AsyncTask<String, Void, Boolean> {

        private ImageView imageView;

        private Byte fileType = -1;
        private String fileName;
        private ProgressBar progressBar;
        private boolean openAfterLoad;
        private String checksum;

        /**
         * Static, so every task sees the activity last passed to setActivity from onResume.
         */
        private static Activity activity;

        AttachmentDownloadTask(ImageView imageView, ProgressBar progressBar, byte fileType, boolean openAfterLoad, String checksum) {
            this.imageView = imageView;
            this.fileType = fileType;
            this.progressBar = progressBar;
            this.openAfterLoad = openAfterLoad;
            this.checksum = checksum;
        }

        public static void setActivity(Activity activity) {
            AttachmentDownloadTask.activity = activity;
        }

        @Override
        protected Boolean doInBackground(String... url) {
            if (instance == null) {
                Logger.logLine("ViewScheduleActivity", "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
                return false;
            }
            fileName = url[0];
            if (TextUtils.isEmpty(checksum) || TextUtils.isEmpty(fileName)) {
                return false;
            }

            Boolean result = false;
            InputStream is = null;
            try {
                // execute() blocks until the response arrives, which is allowed because
                // doInBackground runs off the main thread.
                Response<c0> response = RequestManager.getInstance().getFileService2(instance).downloadFile(fileName).execute();

                if (!response.isSuccessful()) {
                    Logger.recordMessage("ViewScheduleActivity", "FileLoaderAsyncTask : RetrofitError");
                    result = false;
                } else {
                    if (response.body() == null) {
                        result = false;
                    } else {
                        is = response.body().a();
                        boolean saveFile = FileSystemHelper.copyStreamToFile(is, checksum);
                        result = saveFile;
                    }
                }
            } catch (IOException e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	if ( (instance != null) && (activity == null) ) {
        		instance.pendingDownloads.remove(fileName);
                String id = (String) imageView.getTag();
                if ((id == null) || (!id.equalsIgnoreCase(fileName))) {
                    return;
                }
                instance.loadImage(instance, imageView, instance.getImageLoader(), progressBar, instance.getDisplayOptions(false, true, false), fileName, false);
        	}
        	
            if (activity == null) {
                return;
            }
            instance.pendingDownloads.remove(fileName);
            // The image view may have been rebound to another file during the download; it is only
            // reloaded while its tag still equals this file name, ignoring case.
            String id = (String) imageView.getTag();
            if ((id == null) || (!id.equalsIgnoreCase(fileName))) {
                return;
            }
            instance.loadImage(instance, imageView, instance.getImageLoader(), progressBar, instance.getDisplayOptions(false, true, false), fileName, false);
            // loadImage runs whether or not the download worked. A failure then shows the dialog,
            // and a success opens the file only when openAfterLoad was requested.
            if (!result) {
                // unable to download the file
                Resources res = instance.getResources();
                Bundle bundle = new Bundle(2);
                bundle.putString("ViewScheduleActivity#DIALOG_TITLE", res.getString(R.string.app_name));
                bundle.putString("ViewScheduleActivity#DIALOG_MESSAGE", res.getString(R.string.unable_to_load_file));
                instance.showCustomDialog(1, bundle);
            } else if (openAfterLoad) {
                FileSystemHelper.openFile(checksum, fileType, instance);
            }

        }

        @Override
        protected void onPreExecute() {
            if (instance == null) {
                Logger.logLine("ViewScheduleActivity", "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
                return;
            }

            // Shows progress and clears the old image before the download starts; this is skipped
            // when there is no activity instance.
            progressBar.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(null);

            super.onPreExecute();
        }

    }


    /**
     * Each constructor makes one kind of row and leaves the other fields at their defaults.
     * actionType and selectedPosition start at -1.
     */
    private class ListItem {
        Schedule schedule;
        String text;
        boolean highlighted = false;
        Person person;
        ArrayList<SponsorOffer> sponsorOffers;
        int actionType = -1;
        int selectedPosition = -1;

        ListItem(Schedule schedule) {
            this.schedule = schedule;
        }

        ListItem(String text) {
            this.text = text;
        }

        ListItem(String text,
                 boolean highlighted) {
            this.text = text;
            this.highlighted = highlighted;
        }

        ListItem(Person person) {
            this.person = person;
        }

        ListItem(ArrayList<SponsorOffer> offers) {
            sponsorOffers = offers;
        }
    }

}
