/*
 * Lets the user change how many lessons the current timetable has, how long each lesson lasts and
 * how long the breaks between lessons are, then stores the change. The timetable is read once in
 * onCreate from the SETTINGS preferences as JSON, picked by the CURRENT_TIMETABLE number, and kept
 * in the timetable field, which is also handed to the list adapter. Each of the three rows opens a
 * number picker dialog, and on Ok a setter rebuilds the time arrays or day arrays in place. If the
 * setter accepts the value, the timetable is written back, the activity result is set to OK and
 * both the row text and the list are refreshed. Times are minutes from midnight, and the duration
 * and break setters refuse any schedule ending after minute 1439.
 */
package com.elsatec.timetable.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import com.google.gson.Gson;

import com.elsatec.timetable.R;
import com.elsatec.timetable.adapters2.EditTimesAdapter;
import com.elsatec.timetable.objects.Day;
import com.elsatec.timetable.objects.Timetable;
import com.shawnlin.numberpicker.NumberPicker;

public class EditTimesFragment extends Fragment {

    /**
     * Host activity, taken in onCreate; it is used for preferences, dialogs, toasts and the
     * result, so it is null until onCreate has run.
     */
    Activity activity;
    /**
     * Timetable being edited; the setters change its fields in place, and the same object is
     * passed to the adapter in onCreateView.
     */
    Timetable timetable;

    /*
     * Views
     */

    LinearLayout amountLayout;
    TextView amountText;
    LinearLayout durationLayout;
    TextView durationText;
    LinearLayout breakLayout;
    TextView breakText;

    RecyclerView lessonsList;


    /**
     * Sets the host activity's result to OK so the activity that started it can tell that
     * something was changed.
     */
    public void setResultOk() {
        activity.setResult(Activity.RESULT_OK);
    }

    /**
     * Writes the whole timetable as JSON under the key for the current slot. Slot numbers 1 to 3
     * pick their own key, and any other number, including the default 0, is written under
     * TIMETABLE4. apply() stores the value in the background.
     */
    private void saveTimetable() {
        SharedPreferences preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int currentTimetable = preferences.getInt("CURRENT_TIMETABLE", 0);
        String timetableID;
        if (currentTimetable == 1) {
            timetableID = "TIMETABLE1";
        } else if (currentTimetable == 2) {
            timetableID = "TIMETABLE2";
        } else if (currentTimetable == 3) {
            timetableID = "TIMETABLE3";
        } else {
           timetableID = "TIMETABLE4";
        }

        if (timetableID.length() > 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(timetableID, new Gson().toJson(timetable));
            editor.apply();
            setResultOk();
        }
    }

    /**
     * Changes the lesson count and returns true, or returns false when the count is unchanged.
     * Growing rebuilds the Day of every week variant with room for the new count and copies each
     * existing lesson for days 1 to 5, or days 1 to 7 with weekend on. New lessons are then
     * appended after the last one using the usual break and duration. Example: last lesson ends at
     * 600, break 10, duration 45, so the next lesson runs 610 to 655.
     */
    private boolean setLessonsAmount(int amount) {
        if (amount > timetable.lessonsAmount) {
            // Increasing amount of lessons
            Day[] days = new Day[timetable.weekdaysABCD];
            int weekLength = 5;
            if (timetable.weekend) {
                weekLength = 7;
            }

            for (int i = 0; i < timetable.weekdaysABCD; i++) {
                days[i] = new Day(amount, timetable.weekend);
                for (int day = 1; day <= weekLength; day++) {
                    for (int j = 0; j < timetable.lessonsAmount; j++) {
                        if (timetable.weekday[i].getLesson(day, j) != null) {
                            days[i].setLesson(timetable.weekday[i].getLesson(day, j), day, j);
                        }
                    }
                }
            }
            int[] startTimes = new int[amount];
            int[] endTimes = new int[amount];
            for (int i = 0; i < timetable.lessonsAmount; i++) {
                startTimes[i] = timetable.startTimes[i];
                endTimes[i] = timetable.endTimes[i];
            }
            for (int i = timetable.lessonsAmount; i < amount; i++) {
                // New lesson i starts one break after the previous end; endTimes[i - 1] already
                // holds a copied or just-computed value, so this needs at least one existing
                // lesson.
                startTimes[i] = endTimes[i - 1] + timetable.primaryBreakTime;
                // Times are clamped to the last minute of the day instead of being refused, so an
                // appended lesson can end up starting and ending at 1439.
                if (startTimes[i] >= 1440) {
                    startTimes[i] = 1439;
                }
                endTimes[i] = startTimes[i] + timetable.lessonDuration;
                if (endTimes[i] >= 1440) {
                    endTimes[i] = 1439;
                }
            }
            timetable.startTimes = startTimes;
            timetable.endTimes = endTimes;
            timetable.weekday = days;
            timetable.lessonsAmount = amount;
            return true;
        } else if (amount < timetable.lessonsAmount) {
            // Reducing amount of lessons
            timetable.lessonsAmount = amount;
            return true;
        }
        return false;
    }

    /**
     * Rebuilds every lesson with the new length, keeping the first start and placing each
     * following lesson one primaryBreakTime after the previous end. Example: start 480, duration
     * 45, break 10 gives 480-525, 535-580 and 590-635. When the last end passes 1439, nothing is
     * changed and false is returned.
     */
    private boolean setLessonDuration(int duration) {
        int[] startTimes = new int[timetable.lessonsAmount];
        int[] endTimes = new int[timetable.lessonsAmount];
        startTimes[0] = timetable.startTimes[0];
        endTimes[0] = timetable.startTimes[0] + duration;
        for (int i = 1; i < timetable.lessonsAmount; i++) {
            startTimes[i] = endTimes[i - 1] + timetable.primaryBreakTime;
            endTimes[i] = startTimes[i] + duration;
        }
        if (endTimes[timetable.lessonsAmount - 1] > 1439) {
            return false;
        } else {
            timetable.startTimes = startTimes;
            timetable.endTimes = endTimes;
            timetable.lessonDuration = duration;
            return true;
        }
    }

    /**
     * Respaces the lessons with the new break while keeping each lesson's own length and the first
     * lesson's times. Example: lessons 480-525 and 540-590 with a break of 20 become 480-525 and
     * 545-595. It returns false and leaves the timetable untouched if the last end would pass
     * 1439.
     */
    private boolean setPrimaryBreakTime(int time) {
        int[] startTimes = new int[timetable.lessonsAmount];
        int[] endTimes = new int[timetable.lessonsAmount];
        startTimes[0] = timetable.startTimes[0];
        endTimes[0] = timetable.endTimes[0];
        for (int i = 1; i < timetable.lessonsAmount; i++) {
            startTimes[i] = endTimes[i - 1] + time;
            endTimes[i] = startTimes[i] + (timetable.endTimes[i] - timetable.startTimes[i]);
        }
        if (endTimes[timetable.lessonsAmount - 1] > 1439) {
            return false;
        } else {
            timetable.startTimes = startTimes;
            timetable.endTimes = endTimes;
            timetable.primaryBreakTime = time;
            return true;
        }
    }

    /**
     * Reads the current slot's JSON, or returns null when CURRENT_TIMETABLE is not 1 to 4. Gson
     * also returns null for a null string, so a slot with no stored key gives null as well.
     */
    private Timetable loadTimetable() {
        SharedPreferences preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int currentTimetable = preferences.getInt("CURRENT_TIMETABLE", 0);
        String timetableID = "";
        if (currentTimetable == 1) {
            timetableID = "TIMETABLE1";
        } else if (currentTimetable == 2) {
            timetableID = "TIMETABLE2";
        } else if (currentTimetable == 3) {
            timetableID = "TIMETABLE3";
        } else if (currentTimetable == 4) {
            timetableID = "TIMETABLE4";
        }
        if (timetableID.length() > 0) {
            Gson mapper = new Gson();
            String serialized = preferences.getString(timetableID, null);
            return mapper.fromJson(serialized, Timetable.class);
        } else {
            return null;
        }
    }

    /**
     * Each row opens its matching picker dialog; the row layouts must already be found by
     * onCreateView.
     */
    private void setClickListeners() {
        amountLayout.setOnClickListener(view -> showLessonsAmountDialog());
        durationLayout.setOnClickListener(view -> showLessonDurationDialog());
        breakLayout.setOnClickListener(view -> showBreakDurationDialog());
    }

    /**
     * Dialog for the lesson count, from 2 to 16. No equality check is needed because
     * setLessonsAmount returns false for an unchanged count.
     */
    private void showLessonsAmountDialog() {
        RelativeLayout layout = new RelativeLayout(activity);
        NumberPicker picker = new NumberPicker(activity);
        picker.setDividerColor(ContextCompat.getColor(activity, R.color.colorDarkHighlight));
        picker.setSelectedTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        picker.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        picker.setMaxValue(16);
        picker.setMinValue(2);
        picker.setValue(timetable.lessonsAmount);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(100, 100);
        RelativeLayout.LayoutParams np = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        np.setMargins(32, 32, 32, 16);
        np.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(rl);
        layout.addView(picker, np);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.PickerTheme);
        alertBuilder.setTitle(getString(R.string.amount_of_lessons));
        alertBuilder.setView(layout);
        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves and refreshes only when the count actually changed.
                if (setLessonsAmount(picker.getValue())) {
                    saveTimetable();

                    // Refresh view
                    amountText.setText(String.valueOf(picker.getValue()));
                    setResultOk();
                    // Relies on the adapter set in onCreateView.
                    lessonsList.getAdapter().notifyDataSetChanged();
                }
            }
        }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Dialog for lesson length, from 5 to 300 minutes; a stored value above 300 is shown as 300
     * because the picker cannot hold it.
     */
    private void showLessonDurationDialog() {
        RelativeLayout layout = new RelativeLayout(activity);
        NumberPicker picker = new NumberPicker(activity);
        picker.setDividerColor(ContextCompat.getColor(activity, R.color.colorDarkHighlight));
        picker.setSelectedTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        picker.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        picker.setMaxValue(300);
        picker.setMinValue(5);
        if (timetable.lessonDuration > 300) {
            picker.setValue(300);
        } else {
            picker.setValue(timetable.lessonDuration);
        }

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(100, 100);
        RelativeLayout.LayoutParams np = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        np.setMargins(32, 32, 32, 16);
        np.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(rl);
        layout.addView(picker, np);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.PickerTheme);
        alertBuilder.setTitle(getString(R.string.lesson_duration));
        alertBuilder.setView(layout);
        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An unchanged value skips the rebuild entirely; a refused value only shows a
                // toast and keeps the old times.
                if (timetable.lessonDuration != picker.getValue()) {
                    if (setLessonDuration(picker.getValue())) {
                        saveTimetable();

                        // Refresh view
                        durationText.setText(String.valueOf(picker.getValue()) + " " + getString(R.string.minutes));
                        setResultOk();
                        lessonsList.getAdapter().notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity, getString(R.string.you_cant_overlap_next_day), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Dialog for the break between lessons, from 0 to 90 minutes, with larger stored values shown
     * as 90.
     */
    private void showBreakDurationDialog() {
        RelativeLayout layout = new RelativeLayout(activity);
        NumberPicker picker = new NumberPicker(activity);
        picker.setDividerColor(ContextCompat.getColor(activity, R.color.colorDarkHighlight));
        picker.setSelectedTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        picker.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        picker.setMaxValue(90);
        picker.setMinValue(0);
        if (timetable.primaryBreakTime > 90) {
            picker.setValue(90);
        } else {
            picker.setValue(timetable.primaryBreakTime);
        }

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(100, 100);
        RelativeLayout.LayoutParams np = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        np.setMargins(32, 32, 32, 16);
        np.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.setLayoutParams(rl);
        layout.addView(picker, np);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.PickerTheme);
        alertBuilder.setTitle(getString(R.string.break_duration));
        alertBuilder.setView(layout);
        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same flow as the duration dialog: nothing happens on an unchanged value, and a
                // refusal only shows a toast.
                if (timetable.primaryBreakTime != picker.getValue()) {
                    if (setPrimaryBreakTime(picker.getValue())) {
                        saveTimetable();

                        // Refresh view
                        breakText.setText(String.valueOf(picker.getValue()) + " " + getString(R.string.minutes));
                        setResultOk();
                        lessonsList.getAdapter().notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity, getString(R.string.you_cant_overlap_next_day), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Loads the timetable before any view is built; if there is none, the host activity is closed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        timetable = loadTimetable();
        if (timetable == null) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // finish() in onCreate does not stop the view from being made, so with no timetable the
        // page gets no view.
        if (timetable == null) return null;
        // Inflates the page and fills the three summary rows from the loaded timetable.
        View view = inflater.inflate(R.layout.fragment_edit_times, container, false);

        // Find needed views
        amountLayout = view.findViewById(R.id.settings_timetable_times_amount_of_lessons);
        amountText = view.findViewById(R.id.settings_timetable_times_amount_of_lessons_text);
        amountText.setText(String.valueOf(timetable.lessonsAmount));
        durationLayout = view.findViewById(R.id.settings_timetable_times_lesson_duration);
        durationText = view.findViewById(R.id.settings_timetable_times_lesson_duration_text);
        durationText.setText(String.valueOf(timetable.lessonDuration) + " " + getString(R.string.minutes));
        breakLayout = view.findViewById(R.id.settings_timetable_times_break_duration);
        breakText = view.findViewById(R.id.settings_timetable_times_break_duration_text);
        breakText.setText(String.valueOf(timetable.primaryBreakTime) + " " + getString(R.string.minutes));

        // Add adapter, layout manager and listener
        lessonsList = view.findViewById(R.id.settings_timetable_edit_times_recyclerView);
        lessonsList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter receives this fragment as well as the timetable.
        EditTimesAdapter adapter = new EditTimesAdapter(activity, this, timetable);
        lessonsList.setAdapter(adapter);

        setClickListeners();

        return view;
    }
}
