/*
 * Shows and changes the settings of the current timetable. The timetable is read as Gson JSON from
 * the SETTINGS preferences, from one of the slots TIMETABLE1 to TIMETABLE4 chosen by the
 * CURRENT_TIMETABLE number. Tapping a row flips a stored flag, opens a dialog or opens the lesson
 * times screen. Edits are written back to the slot or through the dialogs, and each successful
 * edit marks the hosting activity's result as RESULT_OK; deleting sets result 404 and closes the
 * activity. onCreate must load the timetable before onCreateView binds the rows, since bindViews
 * reads it.
 */
package com.elsatec.timetable.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elsatec.timetable.R;
import com.elsatec.timetable.SettingsActivity;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.dialogs.YesNoDialog;
import com.elsatec.timetable.dialogs2.CurrentWeekDialog;
import com.elsatec.timetable.dialogs2.RenameTimetableDialog;
import com.elsatec.timetable.dialogs2.WeekTypesDialog;
import com.google.gson.Gson;

public class TimetableSettingsFragment extends Fragment {

    /**
     * Copy loaded in onCreate and reloaded before each dialog; saveTimetable writes this object
     * back.
     */
    Timetable timetable;
    SharedPreferences preferences;
    Activity activity;

    LinearLayout renameLayout;
    TextView renameText;

    LinearLayout weekTypeLayout;
    TextView weekTypeText;

    LinearLayout currentWeekContainer;
    LinearLayout currentWeekLayout;
    TextView currentWeekText;

    LinearLayout weekendsLayout;
    Switch weekendsSwitch;

    LinearLayout timesLayout;

    LinearLayout headerLayout;
    CheckBox headerCheckBox;

    LinearLayout homeworkTestLayout;
    CheckBox homeworkTestCheckBox;

    LinearLayout deleteLayout;

    /**
     * Turns a week number from 1 to 4 into the week label plus a letter, so 2 gives the label
     * followed by " B". Any other number gives null.
     */
    private String formatWeekType(int week) {
        switch (week) {
            case 1: return activity.getString(R.string.week) + " A";
            case 2: return activity.getString(R.string.week) + " B";
            case 3: return activity.getString(R.string.week) + " C";
            case 4: return activity.getString(R.string.week) + " D";
            default: return null;
        }
    }

    /**
     * Reads the CURRENT_TIMETABLE number, maps 1 to 4 to a slot key and parses the JSON stored
     * there. A number outside 1 to 4 leaves the key empty, so it returns null. It opens the
     * preferences itself because onCreate calls it before the preferences field is assigned.
     */
    private Timetable loadCurrentTimetable() {
        SharedPreferences preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        String currentId = "";

        int currentIdInt = preferences.getInt("CURRENT_TIMETABLE", 0);

        if (currentIdInt == 1) currentId = "TIMETABLE1";
        else if (currentIdInt == 2) currentId = "TIMETABLE2";
        else if (currentIdInt == 3) currentId = "TIMETABLE3";
        else if (currentIdInt == 4) currentId = "TIMETABLE4";

        if (currentId.length() <= 0) {
            return null;
        }

        String timetableJson = preferences.getString(currentId, null);
        return gson.fromJson(timetableJson, Timetable.class);
    }

    /**
     * Looks up every row and fills it from the loaded timetable and the preferences. weekdaysABCD
     * is the number of week types, from 1 to 4. With 1 there is no rotation, so the current-week
     * row is hidden; otherwise the row shows the current week's letter. That number minus one
     * indexes the week_type labels, so 2 picks the second entry. The two check boxes use the same
     * defaults as the toggle methods: false for the header, true for homework and tests.
     */
    public void bindViews(View root) {
        renameLayout = root.findViewById(R.id.settings_timetable_rename);
        renameText = root.findViewById(R.id.settings_timetable_rename_text);
        timesLayout = root.findViewById(R.id.settings_timetable_times);
        headerLayout = root.findViewById(R.id.settings_timetable_header);
        headerCheckBox = root.findViewById(R.id.settings_timetable_header_checkBox);
        homeworkTestLayout = root.findViewById(R.id.settings_timetable_homework_test);
        homeworkTestCheckBox = root.findViewById(R.id.settings_timetable_homework_test_checkBox);
        weekendsLayout = root.findViewById(R.id.settings_timetable_weekends);
        weekendsSwitch = root.findViewById(R.id.settings_timetable_weekends_switch);
        weekTypeLayout = root.findViewById(R.id.settings_timetable_current_week_type);
        weekTypeText = root.findViewById(R.id.settings_timetable_current_week_type_text);
        currentWeekContainer = root.findViewById(R.id.settings_timetable_current_week_container);
        currentWeekLayout = root.findViewById(R.id.settings_timetable_current_week);
        currentWeekText = root.findViewById(R.id.settings_timetable_current_week_text);
        deleteLayout = root.findViewById(R.id.settings_timetable_delete);

        renameText.setText(timetable.name);
        if (timetable.weekdaysABCD == 1) {
            currentWeekContainer.setVisibility(View.GONE);
        } else {
            currentWeekText.setText(formatWeekType(timetable.currentWeek()));
        }
        if (timetable.weekend) {
            weekendsSwitch.setChecked(true);
        }
        headerCheckBox.setChecked(preferences.getBoolean("TIMETABLE_NAME_IN_HEADER_VISIBLE", false));
        homeworkTestCheckBox.setChecked(preferences.getBoolean("HOMEWORK_TEST_VISIBLE", true));

        String[] weekType = getResources().getStringArray(R.array.week_type);
        weekTypeText.setText(weekType[timetable.weekdaysABCD-1]);
    }

    /**
     * Returns the lowest slot number that holds a timetable, or 0 when all four slots are empty.
     */
    private int findFirstTimetableIndex() {
        if (preferences.getString("TIMETABLE1", null) != null) return 1;
        else if (preferences.getString("TIMETABLE2", null) != null) return 2;
        else if (preferences.getString("TIMETABLE3", null) != null) return 3;
        else if (preferences.getString("TIMETABLE4", null) != null) return 4;
        else return 0;
    }

    /**
     * Counts the filled slots, from 0 to 4.
     */
    private int countTimetables() {
        int tables = 0;
        if (preferences.getString("TIMETABLE1", null) != null) tables++;
        if (preferences.getString("TIMETABLE2", null) != null) tables++;
        if (preferences.getString("TIMETABLE3", null) != null) tables++;
        if (preferences.getString("TIMETABLE4", null) != null) tables++;

        return tables;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.e("UPDATE COMPLETED", "YAY");
            setResultUpdated();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        timetable = loadCurrentTimetable();
        preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_timetable, container, false);
        bindViews(root);

        renameLayout.setOnClickListener(view -> {
            showRenameDialog();
        });

        weekendsLayout.setOnClickListener(view -> {
            toggleWeekends();
        });

        weekTypeLayout.setOnClickListener(view -> {
            showWeekTypeDialog();
        });

        currentWeekLayout.setOnClickListener(view ->{
            showCurrentWeekDialog();
        });

        headerLayout.setOnClickListener(view -> {
            toggleTimetableNameInHeader();
        });

        homeworkTestLayout.setOnClickListener(view -> {
            toggleHomeworkTest();
        });

        deleteLayout.setOnClickListener(view -> {
            showDeleteDialog();
        });

        // Opens SettingsActivity with extra ID 210 and request code 123; its result comes back in
        // onActivityResult.
        timesLayout.setOnClickListener(view -> {
            Intent intent = new Intent(activity, SettingsActivity.class);
            intent.putExtra("ID", 210);
            startActivityForResult(intent, 123);
        });

        return root;
    }

    /**
     * Swaps in a new instance, whose onCreate reloads the timetable and whose views are bound
     * again, so rows that depend on the week type are rebuilt.
     */
    private void replaceFragment() {
        ((SettingsActivity) activity).replaceFragment(new TimetableSettingsFragment());
    }

    private void setResultUpdated() {
        activity.setResult(Activity.RESULT_OK);
    }

    /**
     * Writes the in-memory timetable back into the current slot as JSON. CURRENT_TIMETABLE values
     * 1 to 3 choose their own slot, and any other value writes TIMETABLE4.
     */
    private void saveTimetable() {

        String currentId;
        int currentIdInt = preferences.getInt("CURRENT_TIMETABLE", 0);

        if (currentIdInt == 1) currentId = "TIMETABLE1";
        else if (currentIdInt == 2) currentId = "TIMETABLE2";
        else if (currentIdInt == 3) currentId = "TIMETABLE3";
        else currentId = "TIMETABLE4";

        if (currentId.length() <= 0) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(timetable);
        editor.putString(currentId, json);
        editor.apply();

        setResultUpdated();
    }

    /**
     * Putting null for a key removes it in SharedPreferences, so the current slot is cleared.
     * CURRENT_TIMETABLE then points at the lowest remaining slot, or 0. The first apply updates
     * the in-memory preferences at once, so the count and search that follow already see the slot
     * as gone. Example: deleting slot 2 while slots 1 and 3 are filled sets CURRENT_TIMETABLE to
     * 1.
     */
    private void removeCurrentTimetable() {
        String currentId;
        int currentIdInt = preferences.getInt("CURRENT_TIMETABLE", 0);

        if (currentIdInt == 1) currentId = "TIMETABLE1";
        else if (currentIdInt == 2) currentId = "TIMETABLE2";
        else if (currentIdInt == 3) currentId = "TIMETABLE3";
        else currentId = "TIMETABLE4";

        if (currentId.length() <= 0) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(currentId, null);
        editor.apply();

        editor = preferences.edit();
        editor.putInt("CURRENT_TIMETABLE", (countTimetables() != 0) ? findFirstTimetableIndex() : 0);
        editor.apply();

        // Result code 404, distinct from the RESULT_OK used for edits, marks a removal.
        activity.setResult(404);
    }

    /**
     * Asks for confirmation under the timetable's name. Yes removes the timetable, closes the
     * dialog and finishes the activity with the removal result already set.
     */
    private void showDeleteDialog() {
        YesNoDialog dialog = new YesNoDialog(activity, timetable.name, activity.getString(R.string.you_want_to_remove_this_timetable));
        dialog.show();

        dialog.yesButton.setOnClickListener(view -> {
            removeCurrentTimetable();
            dialog.dismiss();
            activity.finish();
        });

        dialog.noButton.setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

    /**
     * Reads the stored flag with the same default as bindViews, stores its inverse and mirrors it
     * in the check box.
     */
    private void toggleTimetableNameInHeader() {

        SharedPreferences.Editor editor = preferences.edit();
        boolean visible = preferences.getBoolean("TIMETABLE_NAME_IN_HEADER_VISIBLE", false);

        if (visible) {
            editor.putBoolean("TIMETABLE_NAME_IN_HEADER_VISIBLE", false);
            headerCheckBox.setChecked(false);
        } else {
            editor.putBoolean("TIMETABLE_NAME_IN_HEADER_VISIBLE", true);
            headerCheckBox.setChecked(true);
        }

        editor.apply();
    }

    /**
     * Follows the same pattern as the header toggle, except that this flag defaults to visible.
     */
    private void toggleHomeworkTest() {

        SharedPreferences.Editor editor = preferences.edit();
        boolean visible = preferences.getBoolean("HOMEWORK_TEST_VISIBLE", true);

        if (visible) {
            editor.putBoolean("HOMEWORK_TEST_VISIBLE", false);
            homeworkTestCheckBox.setChecked(false);
        } else {
            editor.putBoolean("HOMEWORK_TEST_VISIBLE", true);
            homeworkTestCheckBox.setChecked(true);
        }

        editor.apply();
    }

    private void disableWeekends() {
        timetable.weekend = false;
        saveTimetable();
    }

    /**
     * Flips the weekend flag on the in-memory timetable and the switch together, then saves the
     * whole timetable to its slot.
     */
    private void toggleWeekends() {
        if (timetable.weekend) {
            weekendsSwitch.setChecked(false);
            disableWeekends();
        } else {
            weekendsSwitch.setChecked(true);
            timetable.weekend = true;
            saveTimetable();
        }
    }

    /**
     * Reloads the timetable so the dialog starts from the stored copy. The typed name is read
     * before save() and shown on the row only when save() reports success.
     */
    private void showRenameDialog() {
        timetable = loadCurrentTimetable();
        if (timetable != null) {
            RenameTimetableDialog dialog = new RenameTimetableDialog(activity, timetable, null);
            dialog.show();

            dialog.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = dialog.nameInput.getText().toString();
                    if (dialog.save()) {
                        renameText.setText(name);
                        setResultUpdated();
                    }
                }
            });
        }
    }

    /**
     * Offered only when the timetable has more than one week type. Each button passes its week
     * number, 1 to 4, to saveWeekStart and shows the matching label; weekC gives the C label.
     */
    private void showCurrentWeekDialog() {
        timetable = loadCurrentTimetable();
        if (timetable != null) {
            if (timetable.weekdaysABCD != 1) {
                CurrentWeekDialog dialog = new CurrentWeekDialog(activity, timetable);
                dialog.show();

                dialog.weekA.setOnClickListener(view -> {
                    dialog.saveWeekStart(1);
                    dialog.dismiss();
                    currentWeekText.setText(formatWeekType(1));
                    setResultUpdated();
                });

                dialog.weekB.setOnClickListener(view -> {
                    dialog.saveWeekStart(2);
                    dialog.dismiss();
                    currentWeekText.setText(formatWeekType(2));
                    setResultUpdated();
                });

                dialog.weekC.setOnClickListener(view -> {
                    dialog.saveWeekStart(3);
                    dialog.dismiss();
                    currentWeekText.setText(formatWeekType(3));
                    setResultUpdated();
                });

                dialog.weekD.setOnClickListener(view -> {
                    dialog.saveWeekStart(4);
                    dialog.dismiss();
                    currentWeekText.setText(formatWeekType(4));
                    setResultUpdated();
                });
            }
        }
    }

    /**
     * Each button stores a week-type count from 1 to 4 through the dialog. It then rebuilds this
     * screen with a new fragment, so rows such as the current week match the new count.
     */
    private void showWeekTypeDialog() {
        timetable = loadCurrentTimetable();
        if (timetable != null) {
            WeekTypesDialog dialog = new WeekTypesDialog(activity, timetable);
            dialog.show();

            dialog.weekAButton.setOnClickListener(view -> {
                dialog.setWeekdaysCount(1);
                replaceFragment();
                setResultUpdated();
            });

            dialog.weekBButton.setOnClickListener(view -> {
                dialog.setWeekdaysCount(2);
                replaceFragment();
                setResultUpdated();
            });

            dialog.weekCButton.setOnClickListener(view -> {
                dialog.setWeekdaysCount(3);
                replaceFragment();
                setResultUpdated();
            });

            dialog.weekDButton.setOnClickListener(view -> {
                dialog.setWeekdaysCount(4);
                replaceFragment();
                setResultUpdated();
            });
        }
    }
}
