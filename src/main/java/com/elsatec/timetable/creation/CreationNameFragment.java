/*
 * Collects a name for the new timetable and, when the cycle has several weeks, which of them is
 * the current week. It then builds a Timetable from the per-week Day data held on
 * CreateNewTimetableActivity and stores it in one of four slots in the "SETTINGS" preferences.
 * onCreateView wires the views and the submit button. saveTimetable reads the activity's shared
 * fields (weekCount, days, lessonsPerDay, weekendEnabled and the lesson times),
 * calls applySilentMode, and finishes the activity with RESULT_OK.
 */
package com.elsatec.timetable.creation;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.objects.Day;
import com.elsatec.timetable.services.SilentMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;

public class CreationNameFragment extends Fragment {

    CreateNewTimetableActivity activity;
    TextInputLayout nameLayout;
    EditText nameInput;
    TextView weekLabel;
    LinearLayout weekContainer;
    RadioButton weekARadio, weekBRadio, weekCRadio, weekDRadio;
    FloatingActionButton submitButton;

    /**
     * Used by buildWeekStart to stop its backward walk on the week's Monday.
     */
    private boolean isMonday(Calendar c) {
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.creation_last_name_fragment, container, false);
        activity = (CreateNewTimetableActivity) getActivity();
        nameLayout = rootView.findViewById(R.id.creationLastNameError);
        nameInput = rootView.findViewById(R.id.creationLastName);
        // Posted so that focus and the keyboard request run after the view is laid out;
        // getActivity() is checked again because the fragment may already be detached by then.
        nameInput.post(() -> {
            nameInput.requestFocusFromTouch();
            if (getActivity() != null) {
                InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (lManager != null)
                    lManager.showSoftInput(nameInput, 0);
            }
        });

        weekLabel = rootView.findViewById(R.id.creationLastWeekTextView);
        weekContainer = rootView.findViewById(R.id.creationLastWeekContainer);
        weekARadio = rootView.findViewById(R.id.creationLastA);
        weekBRadio = rootView.findViewById(R.id.creationLastB);
        weekCRadio = rootView.findViewById(R.id.creationLastC);
        weekDRadio = rootView.findViewById(R.id.creationLastD);

        // With more than one week, the label loses its last character and gets the extra prompt
        // appended. Week A is checked by default, so a user who changes nothing gets a weekStart
        // of this week's Monday.
        if (activity.weekCount > 1) {
            String currentText = weekLabel.getText().toString().substring(0, weekLabel.getText().toString().length() - 1) + " " + getString(R.string.and_select_current_week);
            weekLabel.setText(currentText);
            weekContainer.setVisibility(View.VISIBLE);
            weekARadio.setChecked(true);
            weekARadio.performClick();
        }

        // Hides radios for weeks outside the cycle: a value of 3 leaves A to C and 2 leaves A and
        // B. Any other value keeps all four, so the week offset never exceeds weekCount - 1.
        if (activity.weekCount == 3) {
            weekDRadio.setVisibility(View.GONE);
        } else if (activity.weekCount == 2) {
            weekDRadio.setVisibility(View.GONE);
            weekCRadio.setVisibility(View.GONE);
        }

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the error shown by the submit button as soon as the user edits the name.
                nameLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        submitButton = rootView.findViewById(R.id.creationLastSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is rejected; a name made only of spaces still passes and is
                // saved as typed.
                if (nameInput.getText().toString().length() > 0)
                    saveTimetable();
                else
                    nameLayout.setError(getString(R.string.set_name_of_your_timetable));
            }
        });

        return rootView;
    }

    /**
     * Below API level M this returns true unconditionally. From M on, it needs a
     * NotificationManager that reports notification policy access as granted.
     */
    private boolean hasNotificationPolicyAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
        }
        return true;
    }

    /**
     * Returns midnight of the Monday that started the cycle, going back one week per position of
     * the checked radio (B=1, C=2, D=3). Example: on a Thursday with C checked, it walks back 3
     * days to this Monday, then 14 more days, and zeroes the time.
     */
    private Calendar buildWeekStart() {
        int weeksToGoBack = 0;

        // The checks run in order, so if several radios were checked the last one in D order wins.
        if (weekBRadio.isChecked()) weeksToGoBack = 1;
        if (weekCRadio.isChecked()) weeksToGoBack = 2;
        if (weekDRadio.isChecked()) weeksToGoBack = 3;

        Calendar calendar = Calendar.getInstance();

        // Takes at most six one-day steps back, using the device's default calendar and time zone.
        while (!isMonday(calendar)) {
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        }

        calendar.add(Calendar.DAY_OF_WEEK, (-7 * weeksToGoBack));

        // The time fields are zeroed so that weekStart points to the very start of that Monday,
        // not to the moment of saving.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    private void saveTimetable() {
        // activity.ensureDays is called only when finishPending is set, before days is read below.
        if (activity.finishPending)
            activity.ensureDays();

        // Day indices run 1..5, or 1..7 when weekendEnabled is set, matching the indexing used by
        // getLesson across the creation fragments.
        int daysNumber = activity.weekendEnabled ? 7 : 5;
        // Builds one fresh Day per week of the cycle. Only lessons whose subject and subject name
        // are both set are copied into it, so unfilled cells stay unset in what gets saved.
        Day[] daysCopy = new Day[activity.weekCount];
        for (int w = 0; w < activity.weekCount; w++) {
            daysCopy[w] = new Day(activity.lessonsPerDay, activity.weekendEnabled);
        }

        for (int week = 0; week < activity.weekCount; week++) {
            for (int day = 1; day <= daysNumber; day++) {
                for (int lessonN = 0; lessonN < activity.lessonsPerDay; lessonN++) {
                    if (activity.days[week].getLesson(day, lessonN) != null) {
                        if (activity.days[week].getLesson(day, lessonN).subject != null && activity.days[week].getLesson(day, lessonN).subject.name != null) {
                            daysCopy[week].setLesson(activity.days[week].getLesson(day, lessonN), day, lessonN);
                        }
                    }
                }
            }
        }

        // The name is taken exactly as typed; the times, the counts and the week count come
        // straight from the activity.
        Timetable timetable = new Timetable(nameInput.getText().toString(), daysCopy, activity.startTimes, activity.endTimes, activity.weekendEnabled, activity.lessonsPerDay, activity.lessonDuration, activity.breakDuration, activity.weekCount);

        SharedPreferences sharedPreferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        int curTimetableNumber = 1;
        String fileName = "TIMETABLE1";

        // weekStart is set only when the cycle has several weeks; a single-week timetable keeps
        // whatever Timetable assigns by default.
        if (activity.weekCount > 1) {
            timetable.weekStart = buildWeekStart();
        }

        // Picks a slot. Slot 1 is used whenever it is free, even if later slots are taken.
        // Otherwise the first free slot among 2 and 3 is used. If slots 1 to 3 are all taken, slot
        // 4 is used and any existing entry there is replaced. Example: slots 1 and 3 are filled,
        // so the timetable goes to slot 2.
        if (sharedPreferences.getString("TIMETABLE1", null) != null) {
            if (sharedPreferences.getString("TIMETABLE2", null) == null) {
                curTimetableNumber = 2;
                fileName = "TIMETABLE2";
            } else if (sharedPreferences.getString("TIMETABLE3", null) == null) {
                curTimetableNumber = 3;
                fileName = "TIMETABLE3";
            } else {
                curTimetableNumber = 4;
                fileName = "TIMETABLE4";
            }
        }

        // The string that mapper.toJson returns is stored under the slot key, and CURRENT_TIMETABLE is
        // set to that slot's number. apply() commits the edit in the background.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        com.google.gson.Gson mapper = new com.google.gson.Gson();
        String serializedTimetable = mapper.toJson(timetable);

        editor.putString(fileName, serializedTimetable);
        editor.putInt("CURRENT_TIMETABLE", curTimetableNumber);
        editor.apply();

        // Runs before finish() while the activity is still usable as a Context.
        applySilentMode(timetable);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }


    /**
     * handleTimetable runs when silent mode is on, or when lesson progress and notifications are
     * both on, and never while HOLIDAYS is set. If silent mode itself is off, restoreNormalMode
     * follows, but only when notification policy access is available.
     */
    public void applySilentMode(Timetable timetable) {
        SilentMode silentMode = new SilentMode();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        if ((sharedPreferences.getBoolean("SILENT_MODE", false) || (sharedPreferences.getBoolean("LESSON_PROGRESS_ENABLED", false) && sharedPreferences.getBoolean("NOTIFICATIONS_ENABLED", false))) && !sharedPreferences.getBoolean("HOLIDAYS", false)) {
            silentMode.handleTimetable(activity, timetable);
            if (!sharedPreferences.getBoolean("SILENT_MODE", false) && hasNotificationPolicyAccess())
                silentMode.restoreNormalMode(activity);
        }
    }
}
