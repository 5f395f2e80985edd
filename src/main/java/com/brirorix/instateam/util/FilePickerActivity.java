/*
 * Builds its list view in code and keeps two lists in step: entries holds the File behind each row
 * and the adapter holds the label shown for it. showDirectory fills both together, so a tapped
 * row's position picks its File. Tapping a folder and pressing Back both call showDirectory again,
 * and neither climbs above the starting folder. Picking a file ends the screen with a result,
 * while the Up button ends it cancelled.
 */
package com.brirorix.instateam.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.ui.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lets the user pick a file from storage for an attachment. Starts in FILE_PATH (the storage root
 * when absent), shows folders and the files whose extension is in ACCEPTED_FILE_EXTENSIONS (all
 * files when absent), and returns the chosen file's path as FILE_PATH with RESULT_OK. Back leaves
 * a folder before it leaves the screen.
 */
public class FilePickerActivity extends BaseActivity {
    private static final String TAG = "FilePickerActivity";
    public static final String FILE_PATH = TAG + "#FILE_PATH";
    public static final String ACCEPTED_FILE_EXTENSIONS = TAG + "#ACCEPTED_FILE_EXTENSIONS";
    private static final String PARENT_ENTRY = "..";

    private File startDirectory;
    private File directory;
    private ArrayList<String> acceptedExtensions;
    /**
     * Must always have the same order and length as the adapter's rows, because onItemClick
     * indexes it by row position; showDirectory clears and adds to both at the same points.
     */
    private final ArrayList<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String path = getIntent().getStringExtra(FILE_PATH);
        // Without a path the picker starts at the external storage root. A given path is used as
        // is; if it is not a folder, listFiles gives null and no entries are shown.
        startDirectory = path != null ? new File(path) : Environment.getExternalStorageDirectory();
        // May be null or empty, in which case isAccepted lets every file through.
        acceptedExtensions = getIntent().getStringArrayListExtra(ACCEPTED_FILE_EXTENSIONS);

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    showDirectory(file);
                } else {
                    Intent result = new Intent();
                    result.putExtra(FILE_PATH, file.getAbsolutePath());
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            }
        });
        setContentView(listView);
        showDirectory(startDirectory);
    }

    /**
     * Compares the text after the last dot, lowercased, with each accepted extension, also
     * lowercased, so "Report.PDF" matches "pdf". Once a filter is set, a name with no dot is
     * refused, and "archive.tar.gz" is checked as "gz".
     */
    private boolean isAccepted(File file) {
        if (acceptedExtensions == null || acceptedExtensions.isEmpty()) {
            return true;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        for (String accepted : acceptedExtensions) {
            if (accepted != null && accepted.toLowerCase(Locale.US).equals(extension)) {
                return true;
            }
        }
        return false;
    }

    private void showDirectory(File newDirectory) {
        directory = newDirectory;
        // A root such as "/" has an empty name, so its path is used as the title instead.
        setTitle(directory.getName().length() > 0 ? directory.getName() : directory.getPath());
        entries.clear();
        adapter.clear();
        // The ".." row appears only below the start folder, which keeps the user from browsing
        // above where the picker began.
        if (!directory.equals(startDirectory) && directory.getParentFile() != null) {
            entries.add(directory.getParentFile());
            adapter.add(PARENT_ENTRY);
        }
        // listFiles gives null for an unreadable folder; the list then holds only the ".." row, if
        // there is one.
        File[] files = directory.listFiles();
        if (files != null) {
            // Folders sort before files, and within each group names compare ignoring case, so
            // "Docs/" comes before "a.txt", which comes before "B.pdf".
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                // Hidden entries are skipped. Folders are always listed, even if they hold no
                // accepted file, because only files go through the extension filter.
                if (file.isHidden() || (!file.isDirectory() && !isAccepted(file))) {
                    continue;
                }
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    private boolean goUp() {
        // Uses the same bound as the ".." row. At the start folder it returns false, so Back falls
        // through to the normal handling and leaves the screen.
        if (directory != null && !directory.equals(startDirectory) && directory.getParentFile() != null) {
            showDirectory(directory.getParentFile());
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of zero keeps a held Back key from climbing several folders at once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && goUp()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up cancels the whole pick, unlike Back, which first climbs one folder.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
