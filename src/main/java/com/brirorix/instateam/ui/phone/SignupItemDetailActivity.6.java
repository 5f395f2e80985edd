package com.brirorix.instateam.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.image.ImageFailListener;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.model.Person;
import com.brirorix.instateam.model.Schedule;
import com.brirorix.instateam.model.SchedulesByDate;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.widget.InitialsDrawable;
import com.brirorix.instateam.util.AvatarColors;
import com.brirorix.instateam.util.DateHelper;
import com.brirorix.instateam.util.FileSystemHelper;
import com.brirorix.instateam.util.UiUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Lists people for selection, downloads and opens files through FileLoaderTask, and builds
 * schedule rows for a selection dialog from handler messages.
 */
public class SignupItemDetailActivity extends BaseActivity {

    private ArrayList<String> pendingScheduleIds = new ArrayList();
    /**
     * When set, a finished download neither hides the progress indicator nor opens the file.
     */
    private boolean isCancelled;
    private String scheduleId;
    TextView titleView;
    private Intent intent;
    private boolean awaitingFilePick;
    private boolean isSubmitting;
    private boolean fileSelected;
    private boolean RefreshHandler;
    private boolean FileDownloadTask;
    ArrayList<String> selectedMembers = new ArrayList();

    /**
     * Lists group headers and people, keeping selections for person types 1 to 4 in separate id
     * lists. Each total passed in is the size its list must reach for that group's header to show
     * ticked.
     */
    private class PersonSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<AdapterItem> visibleItems;
        private ArrayList<AdapterItem> allItems;
        private ArrayList<String> selectedType2Ids = new ArrayList();
        private ArrayList<String> selectedType1Ids = new ArrayList();
        private ArrayList<String> selectedType4Ids = new ArrayList();
        private ArrayList<String> selectedType3Ids = new ArrayList();
        private boolean type1Enabled = true;
        private boolean type2Enabled = true;
        private boolean type3Enabled = true;
        private boolean type4Enabled = true;
        private int type2Total;
        private int type1Total;
        private int type4Total;
        private int type3Total;

        public PersonSelectAdapter(ArrayList<AdapterItem> items, int type2Count, int type1Count, int type4Count, int type3Count) {
            this.type2Total = type2Count;
            this.type1Total = type1Count;
            this.type4Total = type4Count;
            this.type3Total = type3Count;
            this.allItems = items;
            // allItems keeps the caller's list while visibleItems is a copy, so filtering never
            // changes the list passed in.
            this.visibleItems = new ArrayList(items);
            this.selectedType2Ids.clear();
            this.selectedType1Ids.clear();
            this.selectedType4Ids.clear();
            this.selectedType3Ids.clear();
        }

        private void collectType1Ids() {
            this.selectedType1Ids.clear();
            if (this.allItems != null) {
                Iterator<AdapterItem> iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    AdapterItem item = iterator.next();
                    if (item != null && item.person != null && item.person.type == 1 && !TextUtils.isEmpty(item.person.id)) {
                        this.selectedType1Ids.add(item.person.id);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        private void collectType4Ids() {
            this.selectedType4Ids.clear();
            if (this.allItems != null) {
                Iterator<AdapterItem> iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    AdapterItem item = iterator.next();
                    if (item != null && item.person != null && item.person.type == 4 && !TextUtils.isEmpty(item.person.id)) {
                        this.selectedType4Ids.add(item.person.id);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        private void collectType3Ids() {
            this.selectedType3Ids.clear();
            if (this.allItems != null) {
                Iterator<AdapterItem> iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    AdapterItem item = iterator.next();
                    if (item != null && item.person != null && item.person.type == 3 && !TextUtils.isEmpty(item.person.id)) {
                        this.selectedType3Ids.add(item.person.id);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        private void collectType2Ids() {
            this.selectedType2Ids.clear();
            if (this.allItems != null) {
                Iterator<AdapterItem> iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    AdapterItem item = iterator.next();
                    if (item != null && item.person != null && item.person.type == 2 && !TextUtils.isEmpty(item.person.id)) {
                        this.selectedType2Ids.add(item.person.id);
                    }
                }
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.visibleItems == null ? 0 : this.visibleItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // 1 marks a person row and 0 a header. onCreateViewHolder must use the same codes; any
            // other value throws there.
            return this.visibleItems.get(position).person != null ? 1 : 0;
        }

        public void filterByName(String query) {
            ArrayList<AdapterItem> filtered = new ArrayList();
            if (this.allItems == null) {
                this.visibleItems = filtered;
                this.notifyDataSetChanged();
            } else {
                Iterator<AdapterItem> iterator;
                // With an empty query every item is kept, headers included. Otherwise headers and
                // null items are dropped and only matching people remain.
                if (TextUtils.isEmpty(query)) {
                    iterator = this.allItems.iterator();

                    while (iterator.hasNext()) {
                        AdapterItem item = iterator.next();
                        filtered.add(item);
                    }
                } else {
                    iterator = this.allItems.iterator();

                    while (iterator.hasNext()) {
                        AdapterItem item = iterator.next();
                        if (item == null || item.person == null) {
                            continue;
                        }

                        String fullName = item.person.getFullName();
                        if (!TextUtils.isEmpty(fullName)) {
                            // The name is split on single spaces, and the strings from
                            // UiUtils.buildSuffixes are tried in turn. A person matches when one
                            // of them starts with the query, compared in upper case under the
                            // default locale. The break adds each person at most once.
                            ArrayList<String> nameParts = new ArrayList(Arrays.asList(fullName.split(" ")));
                            Iterator<String> suffixIterator = UiUtils.buildSuffixes(nameParts).iterator();

                            while (suffixIterator.hasNext()) {
                                String suffix = suffixIterator.next();
                                if (suffix.toUpperCase(Locale.getDefault()).startsWith(query.toUpperCase(Locale.getDefault()))) {
                                    filtered.add(item);
                                    break;
                                }
                            }
                        }
                    }
                }

                this.visibleItems = filtered;
                this.notifyDataSetChanged();
            }
        }

        public ArrayList<Person> getSelectedPersons() {
            ArrayList<Person> selected = new ArrayList();
            if (this.allItems != null) {
                Iterator<AdapterItem> iterator = this.allItems.iterator();

                while (iterator.hasNext()) {
                    AdapterItem item = iterator.next();
                    // This reads allItems rather than visibleItems, so people hidden by the
                    // current name filter stay selected and are returned. A person listed twice in
                    // allItems is returned twice.
                    if (item != null && item.person != null && !TextUtils.isEmpty(item.person.id) && (this.selectedType2Ids.contains(item.person.id) || this.selectedType1Ids.contains(item.person.id) || this.selectedType4Ids.contains(item.person.id) || this.selectedType3Ids.contains(item.person.id))) {
                        selected.add(item.person);
                    }
                }
            }
            return selected;
        }

        @Override
        @SuppressLint({"NewApi"})
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AdapterItem item = this.visibleItems.get(position);
            if (holder instanceof TitleViewHolder) {
                if (item != null) {
                    final TitleViewHolder titleHolder = (TitleViewHolder) holder;
                    titleHolder.titleView.setText(SignupItemDetailActivity.this.getResources().getString(item.titleResId));
                    boolean selectable = true;
                    boolean allSelected = false;
                    final int groupType = item.groupType;
                    if (groupType == 1) {
                        // A header is shown ticked only when its list size equals the total passed
                        // in. For example, with type1Total 3 and all three type-1 ids selected the
                        // box is ticked; deselecting one leaves 2 and clears it. A group with
                        // total 0 and nothing selected also shows ticked. The totals must
                        // therefore match the number of people in each group who have a non-empty
                        // id.
                        allSelected = this.selectedType1Ids.size() == this.type1Total;
                        selectable = this.type1Enabled;
                    } else if (groupType == 2) {
                        allSelected = this.selectedType2Ids.size() == this.type2Total;
                        selectable = this.type2Enabled;
                    } else if (groupType == 4) {
                        allSelected = this.selectedType4Ids.size() == this.type4Total;
                        selectable = this.type4Enabled;
                    } else if (groupType == 3) {
                        allSelected = this.selectedType3Ids.size() == this.type3Total;
                        selectable = this.type3Enabled;
                    }

                    if (selectable) {
                        titleHolder.checkBox.setVisibility(View.VISIBLE);
                        titleHolder.checkBox.setChecked(allSelected);
                        // Removes any change listener left on the view; selection changes go only
                        // through the click listener below.
                        titleHolder.checkBox.setOnCheckedChangeListener(null);
                        // The header checkbox selects or clears every member of its group.
                        titleHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // CompoundButton flips its checked state before it calls the click
                                // listener, so isChecked() being true here means the user has just
                                // ticked the box. Both branches set it straight back. The rebind
                                // started by notifyDataSetChanged then sets the real state from
                                // allSelected, so the box shows the selection lists rather than
                                // the tap.
                                if (titleHolder.checkBox.isChecked()) {
                                    titleHolder.checkBox.setChecked(false);
                                    if (groupType == 1) {
                                        // Ticking fills the group's list with every person of that
                                        // type in allItems, including people hidden by the filter.
                                        // collectType1Ids calls notifyDataSetChanged itself.
                                        PersonSelectAdapter.this.collectType1Ids();
                                    } else if (groupType == 2) {
                                        PersonSelectAdapter.this.collectType2Ids();
                                    } else if (groupType == 4) {
                                        PersonSelectAdapter.this.collectType4Ids();
                                    } else if (groupType == 3) {
                                        PersonSelectAdapter.this.collectType3Ids();
                                    }
                                } else {
                                    titleHolder.checkBox.setChecked(true);
                                    if (groupType == 1) {
                                        PersonSelectAdapter.this.selectedType1Ids.clear();
                                    } else if (groupType == 2) {
                                        PersonSelectAdapter.this.selectedType2Ids.clear();
                                    } else if (groupType == 4) {
                                        PersonSelectAdapter.this.selectedType4Ids.clear();
                                    } else if (groupType == 3) {
                                        PersonSelectAdapter.this.selectedType3Ids.clear();
                                    }

                                    PersonSelectAdapter.this.notifyDataSetChanged();
                                }

                            }
                        });
                    } else {
                        titleHolder.checkBox.setVisibility(View.GONE);
                    }
                }
            } else {
                if (holder instanceof PersonViewHolder && item != null && item.person != null) {
                    final Person person = item.person;
                    final com.brirorix.instateam.ui.phone.SignupItemDetailActivity.PersonSelectAdapter.PersonViewHolder personHolder = (com.brirorix.instateam.ui.phone.SignupItemDetailActivity.PersonSelectAdapter.PersonViewHolder) holder;
                    personHolder.nameView.setText(person.getFullName());
                    // Both branches set the checkbox and the background because holders are
                    // recycled and would otherwise keep the previous person's state.
                    if (!this.selectedType2Ids.contains(person.id) && !this.selectedType1Ids.contains(person.id) && !this.selectedType4Ids.contains(person.id) && !this.selectedType3Ids.contains(person.id)) {
                        personHolder.selectCheckBox.setChecked(false);
                        personHolder.rootView.setBackgroundColor(SignupItemDetailActivity.this.getResources().getColor(android.R.color.white));
                    } else {
                        personHolder.selectCheckBox.setChecked(true);
                        // setBackground exists only from API 16, so older releases use
                        // setBackgroundDrawable. This is why the method suppresses NewApi.
                        if (Build.VERSION.SDK_INT < 16) {
                            personHolder.rootView.setBackgroundDrawable(SignupItemDetailActivity.this.getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        } else {
                            personHolder.rootView.setBackground(SignupItemDetailActivity.this.getResources().getDrawable(R.drawable.msg_in_photo_selected));
                        }
                    }

                    personHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The row checkbox was set from the selection lists during binding, so
                            // it shows which way this tap toggles. Types other than 1 to 4 are
                            // never stored, so such a row always stays unticked.
                            if (personHolder.selectCheckBox.isChecked()) {
                                byte type = person.type;
                                if (type == 2) {
                                    PersonSelectAdapter.this.selectedType2Ids.remove(person.id);
                                } else if (type == 1) {
                                    PersonSelectAdapter.this.selectedType1Ids.remove(person.id);
                                } else if (type == 4) {
                                    PersonSelectAdapter.this.selectedType4Ids.remove(person.id);
                                } else if (type == 3) {
                                    PersonSelectAdapter.this.selectedType3Ids.remove(person.id);
                                }

                                PersonSelectAdapter.this.notifyDataSetChanged();
                            } else {
                                byte type = person.type;
                                if (type == 2) {
                                    // The contains checks keep each id in a list at most once,
                                    // which the header's size-against-total test depends on.
                                    if (!PersonSelectAdapter.this.selectedType2Ids.contains(person.id)) {
                                        PersonSelectAdapter.this.selectedType2Ids.add(person.id);
                                    }
                                } else if (type == 1) {
                                    if (!PersonSelectAdapter.this.selectedType1Ids.contains(person.id)) {
                                        PersonSelectAdapter.this.selectedType1Ids.add(person.id);
                                    }
                                } else if (type == 4) {
                                    if (!PersonSelectAdapter.this.selectedType4Ids.contains(person.id)) {
                                        PersonSelectAdapter.this.selectedType4Ids.add(person.id);
                                    }
                                } else if (type == 3 && !PersonSelectAdapter.this.selectedType3Ids.contains(person.id)) {
                                    PersonSelectAdapter.this.selectedType3Ids.add(person.id);
                                }

                                PersonSelectAdapter.this.notifyDataSetChanged();
                            }

                        }
                    });
                    final ProgressBar progressBar = personHolder.progressBar;
                    // This is reset first because a recycled holder may still show initials from a
                    // person who had no image.
                    personHolder.initialsView.setVisibility(View.GONE);
                    if (person.noImage) {
                        personHolder.initialsView.setVisibility(View.VISIBLE);
                        personHolder.initialsView.setText(person.getInitialNameLetters());
                        // The placeholder is built 64dp on each side, with a colour chosen from
                        // the person's first and last name.
                        int size = UiUtils.dpToPixels(64.0F);
                        InitialsDrawable initialsDrawable = new InitialsDrawable(size, size, AvatarColors.getColorForNames(person.firstName, person.lastName), Color.LTGRAY, 1.0F);
                        personHolder.photoView.setImageDrawable(initialsDrawable);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        ImageViewAware imageAware = new ImageViewAware(personHolder.photoView, false);
                        SignupItemDetailActivity.this.getImageLoader().displayImage(person
                                .thumbnail, imageAware, SignupItemDetailActivity.this
                                .getDisplayOptions(true), new ImageFailListener(SignupItemDetailActivity
                                .this, imageAware) {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // These callbacks only hide the progress bar, and only while the
                                // view and its context are non-null.
                                if (view != null && view.getContext() != null && progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                if (view != null && view.getContext() != null && progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                super.onLoadingStarted(imageUri, view);
                                if (view != null && view.getContext() != null && progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }

                            }
                        });
                    }
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_for_adding_existing_player, parent, false);
                return new PersonViewHolder(view);
            } else if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_title, parent, false);
                return new TitleViewHolder(view);
            } else {
                throw new RuntimeException(SignupItemDetailActivity.this.getResources().getString(R.string.exception_no_view_type) + " : " + viewType);
            }
        }

        public void setItems(ArrayList<AdapterItem> items, int type2Count, int type1Count, int type4Count, int type3Count) {
            this.type2Total = type2Count;
            this.type1Total = type1Count;
            this.type4Total = type4Count;
            this.type3Total = type3Count;
            this.allItems = items;
            this.visibleItems = new ArrayList(items);
            this.selectedType2Ids.clear();
            this.selectedType1Ids.clear();
            this.selectedType4Ids.clear();
            this.selectedType3Ids.clear();
            // Unlike the constructor, setItems re-enables every group header and notifies the
            // view. Both drop all selections.
            this.type3Enabled = this.type4Enabled = this.type2Enabled = this.type1Enabled = true;
            this.notifyDataSetChanged();
        }

        private class PersonViewHolder extends RecyclerView.ViewHolder {

            public TextView nameView;
            public View rootView;
            public ProgressBar progressBar;
            public CheckBox selectCheckBox;
            public ImageView photoView;
            public TextView initialsView;
            private RelativeLayout rootLayout;

            public PersonViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                nameView = (TextView) itemView.findViewById(R.id.TextView_player_name);
                selectCheckBox = (CheckBox) itemView.findViewById(R.id.CheckBox_member);
                rootLayout = (RelativeLayout) itemView.findViewById(R.id.root_view_add_existing_member);
                photoView = (ImageView) itemView.findViewById(R.id.ImageView_member_img);
                progressBar = (ProgressBar) itemView.findViewById(R.id.ProgressBar_image_load);
                initialsView = (TextView) itemView.findViewById(R.id.TextView_member_name_initials);
            }
        }

        private class TitleViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public CheckBox checkBox;

            public TitleViewHolder(View itemView) {
                super(itemView);
                this.titleView = (TextView) itemView.findViewById(R.id.text_view_title);
                this.checkBox = (CheckBox) itemView.findViewById(R.id.CheckBox_select_item);
                // The checkbox is visible by default; binding hides it when the group's enabled
                // flag is off.
                this.checkBox.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Downloads params[0] into the file named by params[1] off the main thread, then opens it with
     * the file type given at construction.
     */
    private class FileLoaderTask extends AsyncTask<String, Void, Boolean> {

        private boolean isRunning;
        private String fileName;
        private Byte fileType = -1;

        FileLoaderTask(byte type) {
            this.fileType = type;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Returns false if the activity is finishing, if either argument is empty, if the
            // response is unsuccessful or has no body, or on IOException.
            if (SignupItemDetailActivity.this.isFinishing()) {
                Logger.logLine("SignupItemDetailActivity", "FileLoaderAsyncTask: doInBackground() : Activity/Fragment is NULL");
                return false;
            } else {
                String url = params[0];
                this.fileName = params[1];
                if (!TextUtils.isEmpty(this.fileName) && !TextUtils.isEmpty(url)) {
                    try {
                        Response<ResponseBody> response = RequestManager.getInstance().getFileService2(SignupItemDetailActivity.this).downloadFile(url).execute();
                        if (!response.isSuccessful()) {
                            Logger.recordMessage("SignupItemDetailActivity", "FileLoaderAsyncTask : RetrofitError");
                            return false;
                        } else if (response.body() != null) {
                            // The task result is whatever copyStreamToFile2 reports.
                            return FileSystemHelper.copyStreamToFile2(response.body().a(), this.fileName);
                        } else {
                            return false;
                        }
                    } catch (IOException e) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // This is cleared before the cancel check, so the flag is reset even when isCancelled
            // is set and nothing is opened.
            this.isRunning = false;
            if (!SignupItemDetailActivity.this.isCancelled) {
                SignupItemDetailActivity.this.hideProgressIndicator();
                FileSystemHelper.openFile2(this.fileName, this.fileType, SignupItemDetailActivity.this);
            }
        }

        @Override
        protected void onPreExecute() {
            // isRunning guards only this instance. When the activity is finishing, only a log line
            // is written here; doInBackground then checks isFinishing again on its own.
            if (!SignupItemDetailActivity.this.isFinishing() && !this.isRunning) {
                this.isRunning = true;
                SignupItemDetailActivity.this.showProgressIndicator();
                super.onPreExecute();
            } else {
                Logger.logLine("SignupItemDetailActivity", "FileLoaderAsyncTask: onPreExecute() : Activity/Fragment is NULL");
            }
        }
    }

    private class DateLabels {

        String date;
        boolean allDay;
        String day;
        boolean accented;
        String month;
        String dayName;

        // The past flag is accepted but not stored.
        DateLabels(String day, String month, String date, String dayName, boolean past, boolean allDay, boolean accented) {
            this.day = day;
            this.month = month;
            this.date = date;
            this.dayName = dayName;
            this.allDay = allDay;
            this.accented = accented;
        }
    }

    /**
     * index is the date section number assigned by ScheduleListHandler.
     */
    private class ScheduleRow {

        int index;
        Schedule schedule;
        DateLabels dateLabels;

        ScheduleRow(int index, Schedule schedule, DateLabels dateLabels) {
            this.index = index;
            this.schedule = schedule;
            this.dateLabels = dateLabels;
        }
    }

    /**
     * Turns the list of SchedulesByDate in message.obj, sent with what 0, into ScheduleRow items
     * for showScheduleSelectionDialog. Other message codes are ignored.
     */
    private class ScheduleListHandler extends Handler {

        private WeakReference<Activity> activityRef;

        public ScheduleListHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Logger.logLine("SignupItemDetailActivity", "CustomHandler: handleMessage()");
            if (message != null) {
                // Messages can arrive after the activity has gone, so stop before touching
                // resources once the reference is cleared or the activity is finishing.
                if (this.activityRef.get() == null || SignupItemDetailActivity.this.isFinishing()) {
                    Logger.logLine("SignupItemDetailActivity", "CustomHandler: handleMessage(): Activity/Fragment is NULL, stop handler exec");
                    return;
                }

                Resources resources = SignupItemDetailActivity.this.getResources();
                if (message.what == 0) {
                    Logger.logLine("SignupItemDetailActivity", "CustomHandler: handleMessage(): UPDATE_SCHEDULE_LIST");
                    ArrayList schedulesByDates = (ArrayList) message.obj;
                    // A null payload is treated as empty, so the dialog is still shown with no
                    // rows and the progress indicator is hidden.
                    if (schedulesByDates == null) {
                        schedulesByDates = new ArrayList();
                    }

                    ArrayList<ScheduleRow> rows = new ArrayList();
                    if (!schedulesByDates.isEmpty()) {
                        int sectionIndex = 0;
                        Iterator dateIterator = schedulesByDates.iterator();

                        while (dateIterator.hasNext()) {
                            SchedulesByDate byDate = (SchedulesByDate) dateIterator.next();
                            // Dates with a null or empty date string or a null schedule list are
                            // skipped, and paid events are left out of the rows.
                            if (byDate != null && !TextUtils.isEmpty(byDate.date)) {
                                if (byDate.schedules != null) {
                                    Iterator<Schedule> scheduleIterator = byDate.schedules.iterator();

                                    while (scheduleIterator.hasNext()) {
                                        Schedule schedule = scheduleIterator.next();
                                        if (!schedule.paidEvent) {
                                            String month = DateHelper.formatDate2(schedule
                                                    .date, "yyyy-MM-dd", "MMM");
                                            String dayOfMonth = DateHelper.formatDate2(schedule
                                                    .date, "yyyy-MM-dd", "dd");
                                            String year = DateHelper.formatDate2(schedule
                                                    .date, "yyyy-MM-dd", "yyyy");
                                            String dayLabel = null;
                                            boolean past = false;
                                            boolean upcoming = false;
                                            boolean today = false;
                                            // The relation comes from the group's date, while the
                                            // day, month and year labels come from each schedule's
                                            // own date. Code 2 means past with the weekday name, 1
                                            // yesterday, 0 today and 3 tomorrow. Any other value
                                            // means upcoming with the weekday name. -1 also counts
                                            // as upcoming but leaves the label null.
                                            int relation = DateHelper.getDayRelation(byDate.date, "yyyy-MM-dd", (Activity) this.activityRef.get());
                                            if (relation != -1) {
                                                if (relation == 2) {
                                                    past = true;
                                                    upcoming = false;
                                                    today = false;
                                                    dayLabel = DateHelper.formatDate2(byDate.date, "yyyy-MM-dd", "EEEE");
                                                } else if (relation == 1) {
                                                    past = true;
                                                    upcoming = false;
                                                    today = false;
                                                    dayLabel = resources.getString(R.string.yesterday);
                                                } else if (relation == 0) {
                                                    past = false;
                                                    upcoming = false;
                                                    today = true;
                                                    dayLabel = resources.getString(R.string.today);
                                                } else if (relation == 3) {
                                                    past = false;
                                                    upcoming = true;
                                                    today = false;
                                                    dayLabel = resources.getString(R.string.tomorrow);
                                                } else {
                                                    past = false;
                                                    upcoming = true;
                                                    today = false;
                                                    dayLabel = DateHelper.formatDate2(byDate.date, "yyyy-MM-dd", "EEEE");
                                                }
                                            } else {
                                                past = false;
                                                upcoming = true;
                                                today = false;
                                            }

                                            SignupItemDetailActivity activity = SignupItemDetailActivity.this;

                                            // The arguments follow the constructor's order, so the
                                            // year is stored in date, upcoming in allDay and today
                                            // in accented.
                                            rows.add(activity.new ScheduleRow(sectionIndex, schedule, activity.new DateLabels(dayOfMonth, month, year, dayLabel, past, upcoming, today)));
                                            String selectedId = SignupItemDetailActivity.this.scheduleId;
                                            // Only a schedule whose id equals the activity's
                                            // scheduleId is queued. This handler only appends, so
                                            // handling a second message can queue the same id
                                            // again.
                                            if (!TextUtils.isEmpty(selectedId) && selectedId.equals(schedule.scheduleId)) {
                                                SignupItemDetailActivity.this.pendingScheduleIds.add(schedule.scheduleId);
                                            }
                                        }
                                    }

                                    // rows collects across all dates. Once the first row exists,
                                    // every later date advances the index, even a date whose
                                    // schedules were all paid. For example, dates A with two rows,
                                    // B with only paid events and C with one row give the indexes
                                    // 0, 0 and 2.
                                    if (rows.size() > 0) {
                                        ++sectionIndex;
                                    }
                                }
                            }
                        }
                    }

                    SignupItemDetailActivity.this.showScheduleSelectionDialog(rows);
                    SignupItemDetailActivity.this.hideProgressIndicator();
                }

            }
        }
    }

    /**
     * A header item carries a title resource and a group type and leaves person null. A person
     * item leaves both ints at 0. getItemViewType tells the two apart by person alone.
     */
    private class AdapterItem {

        public int titleResId;
        public int groupType;
        public Person person;

        AdapterItem(Person person) {
            this.person = person;
        }

        AdapterItem(int titleResId, int groupType) {
            this.titleResId = titleResId;
            this.groupType = groupType;
        }
    }
}
