/*
 * Backs up and restores the up to four timetables kept as JSON under TIMETABLE1 to TIMETABLE4 in
 * the SETTINGS preferences. Each button starts one flow. Offline save writes one .ttb file per
 * timetable to external storage, and offline load opens a file picker for .ttb files. Both online
 * flows require a signed-in Firebase user and a network, then hand off to dialogs. Loads are
 * refused once all four slots are full, and both offline flows first check the storage permission.
 */
package com.elsatec.timetable.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.elsatec.timetable.R;
import com.elsatec.timetable.dialogs2.LoadTimetableDialog;
import com.elsatec.timetable.dialogs2.SelectTimetableDialog;
import com.elsatec.timetable.objects.SubjectCount;
import com.elsatec.timetable.objects.Timetable;
import com.google.firebase.auth.FirebaseAuth;

import com.google.gson.Gson;
import com.nbsp.materialfilepicker.MaterialFilePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class BackupRestoreFragment extends Fragment{
    /**
     * Set in onCreate; used for toasts, dialogs, preferences and setting the result.
     */
    Activity activity;

    //GUI
    LinearLayout offlineSaveButton, offlineLoadButton, onlineSaveButton, onlineLoadButton;

    //Other
    SharedPreferences preferences;
    /**
     * Only its current user is checked here; it is also passed on to the dialogs.
     */
    FirebaseAuth auth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_backup_restore, container, false);

        offlineSaveButton = v.findViewById(R.id.settings_backup_and_restore_offline_save);
        offlineLoadButton = v.findViewById(R.id.settings_backup_and_restore_offline_load);
        onlineSaveButton = v.findViewById(R.id.settings_backup_and_restore_online_save);
        onlineLoadButton = v.findViewById(R.id.settings_backup_and_restore_online_load);

        offlineSaveButton.setOnClickListener(view -> startOfflineSave());
        offlineLoadButton.setOnClickListener(view -> startOfflineLoad());
        onlineSaveButton.setOnClickListener(view -> startOnlineSave());
        onlineLoadButton.setOnClickListener(view -> startOnlineLoad());

        return v;
    }

    /**
     * RESULT_OK is handed back to whatever started the hosting activity when that activity
     * finishes.
     */
    private void setResultOk() {
        activity.setResult(Activity.RESULT_OK);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // preferences is only set when the fragment is attached to an activity; getTimetableEntry
        // and getTimetable read it.
        if (activity != null) preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        auth = FirebaseAuth.getInstance();
    }

    /**
     * The checks run in order: signed in, a free slot (fewer than 4 timetables), then network.
     * RESULT_OK is set as soon as the dialog is shown, before anything is loaded.
     */
    public void startOnlineLoad() {
        if (auth.getCurrentUser() == null) {
            Toast.makeText(activity, getString(R.string.you_must_be_logged_in), Toast.LENGTH_SHORT).show();
            return;
        }

        if (countTimetables() < 4) {
            if (isNetworkAvailable()) {
                LoadTimetableDialog dialog = new LoadTimetableDialog(activity, auth);
                dialog.show();
                setResultOk();
            } else {
                Toast.makeText(activity, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, getString(R.string.you_can_have_up_to_4_timetables), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The picker's result comes back to the activity under request code 55, and only files ending
     * in .ttb match its filter.
     */
    public void startOfflineLoad() {
        if (checkStoragePermission(2)) {
            if (countTimetables() < 4) {
                MaterialFilePicker ffp = new MaterialFilePicker();

                ffp.withActivity(activity);

                ffp.withRequestCode(55);

                ffp.withFilter(Pattern.compile(".*\\.ttb$"));
                ffp.withFilterDirectories(false);

                ffp.start();
            } else {
                Toast.makeText(activity, getString(R.string.you_can_have_up_to_4_timetables), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On Android M and later, returns true only if WRITE_EXTERNAL_STORAGE is already granted.
     * Otherwise it requests the permission with the given code (1 for save, 2 for load) and
     * returns false, so the calling action does not run this time. Older versions grant it at
     * install, so true is returned.
     */
    private boolean checkStoragePermission(int requestCode){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return false;
            }
        }else{
            return true;
        }
    }

    /**
     * Writes each stored timetable as JSON into one directory named by the timetable_backup
     * string, one file per timetable, named after the timetable.
     */
    public void startOfflineSave() {
        if (checkStoragePermission(1)) {
            List<Timetable> timetables = getAllTimetables();
            List<String> usedFileNames = new ArrayList<>();

            Gson mapper = new Gson();

            String toastText;
            if (timetables.size() > 0) {

                File directoryToStore = new File(Environment.getExternalStorageDirectory(), getString(R.string.timetable_backup));

                if (!directoryToStore.exists()) {
                    directoryToStore.mkdirs();
                }

                boolean failed = false;
                // failed records whether any file failed; the remaining files are still written.
                for (int i = 0; i < timetables.size(); i++) {
                    String fileName = timetables.get(i).name;

                    // A name already used in this run gets a number appended, counting from 1 up
                    // to the first free one. For example, three timetables all named A are written
                    // as A.ttb, A1.ttb and A2.ttb. Files from earlier runs are not checked, and
                    // FileOutputStream overwrites them.
                    int j = 0;
                    String testFileName = fileName;
                    while (usedFileNames.contains(testFileName)) testFileName = fileName + (++j);

                    fileName = testFileName;

                    usedFileNames.add(fileName);

                    Log.e("NAME", fileName);

                    File fileToStore = new File(directoryToStore, fileName + ".ttb");

                    try (FileOutputStream outputStream = new FileOutputStream(fileToStore)) {
                        OutputStreamWriter outWriter = new OutputStreamWriter(outputStream);

                        outWriter.write(mapper.toJson(timetables.get(i)));
                        outWriter.flush();

                        // sync forces the bytes to disk before the stream closes. An IOException
                        // skips only that one file, and an error toast is shown instead of success.
                        outputStream.getFD().sync();
                        outWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }

                // A single failed file turns the whole result into the error toast.
                if (failed) toastText = getString(R.string.error_occurred);
                else toastText = getString(R.string.saved_to_) + " " + directoryToStore.getAbsolutePath();
            } else {
                toastText = getString(R.string.no_timetabes_to_backup);
            }

            Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires a signed-in user, at least one stored timetable and a network. The first dialog
     * lists the slots by name. When it is dismissed with a non-zero selectedId, a second dialog
     * opens for that slot.
     */
    public void startOnlineSave() {
        if (auth.getCurrentUser() == null) {
            Toast.makeText(activity, getString(R.string.you_must_be_logged_in), Toast.LENGTH_SHORT).show();
            return;
        }

        if (countTimetables() < 1) {
            Toast.makeText(activity, getString(R.string.no_timetabes_to_backup), Toast.LENGTH_SHORT).show();
            return;
        }

        if (isNetworkAvailable()) {
            List<SubjectCount> entries = getTimetableEntries();

            SelectTimetableDialog dialog = new SelectTimetableDialog(activity, entries, false, auth);

            dialog.show();

            dialog.setOnDismissListener(dismissed -> {
                if (dialog.selectedId != 0) {
                    restoreToSlot(dialog.selectedId);
                }
            });
        } else {
            Toast.makeText(activity, getString(R.string.noInternet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * currentSlot is set after show(), so the dialog is already showing when it receives the slot.
     */
    private void restoreToSlot(int id) {
        SelectTimetableDialog dialog = new SelectTimetableDialog(activity, null, true, auth);
        dialog.show();

        dialog.currentSlot = id;
    }

    /**
     * Each entry keeps its slot number (1 to 4) next to the name. Empty slots are skipped, so the
     * list can be shorter than four.
     */
    private List<SubjectCount> getTimetableEntries() {
        List<SubjectCount> timetables = new ArrayList<>();

        for (int i = 1; i <= 4; i++) {
            SubjectCount timetable = getTimetableEntry(i);

            if (timetable != null) timetables.add(timetable);
        }

        return timetables;
    }

    /**
     * Returns null when the slot holds no JSON; otherwise only the parsed name is kept.
     */
    private SubjectCount getTimetableEntry(int id) {
        String timetableKey = "";

        if (id == 1) timetableKey = "TIMETABLE1";
        else if (id == 2) timetableKey = "TIMETABLE2";
        else if (id == 3) timetableKey = "TIMETABLE3";
        else if (id == 4) timetableKey = "TIMETABLE4";

        if (preferences.getString(timetableKey, null) == null) return null;
        Gson mapper = new Gson();

        Timetable basicTimetable = mapper.fromJson(preferences.getString(timetableKey, null), Timetable.class);

        return new SubjectCount(basicTimetable.name, id);
    }

    /**
     * Parses every filled slot in order from 1 to 4.
     */
    private List<Timetable> getAllTimetables() {
        List<Timetable> timetables = new ArrayList<>();

        for (int i = 1; i <= 4; i++) {
            Timetable timetable = getTimetable(i);

            if (timetable != null) timetables.add(timetable);
        }

        return timetables;
    }


    public Timetable getTimetable(int id) {
        String timetableKey = "";

        if (id == 1) timetableKey = "TIMETABLE1";
        else if (id == 2) timetableKey = "TIMETABLE2";
        else if (id == 3) timetableKey = "TIMETABLE3";
        else if (id == 4) timetableKey = "TIMETABLE4";

        if (preferences.getString(timetableKey, null) == null) return null;
        Gson mapper = new Gson();
        return mapper.fromJson(preferences.getString(timetableKey, null), Timetable.class);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Counts the filled slots, giving 0 to 4. It reads the SETTINGS preferences through the
     * activity rather than through the field.
     */
    public int countTimetables() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int counter = 0;

        if (sharedPreferences.getString("TIMETABLE1", null) != null) counter++;
        if (sharedPreferences.getString("TIMETABLE2", null) != null) counter++;
        if (sharedPreferences.getString("TIMETABLE3", null) != null) counter++;
        if (sharedPreferences.getString("TIMETABLE4", null) != null) counter++;

        return counter;
    }

}
