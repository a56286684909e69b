/*
 * Collects the basic settings for a new timetable, computes each lesson's start and end in minutes
 * since midnight, and hands the result to CreateNewTimetableActivity. computeLessonTimes builds
 * startTimes and endTimes from the first lesson time, the lesson count, the lesson length and the
 * break length, then sets timesCalculated. If a lesson would end after 23:59,
 * handleMidnightOverlap cuts the count and computes again. Once times exist, editing any of the
 * three number fields asks first, because the calculated times would be discarded. When no times
 * exist yet, submit only computes them; a later press passes them, with the switch states, to the
 * activity and moves to the next step.
 */
package com.elsatec.timetable.creation;

import android.animation.ObjectAnimator;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.CreateNewTimetableActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.creation.adapters.BreaksAdapter;
import com.elsatec.timetable.dialogs.YesNoDialog;
import com.elsatec.timetable.creation2.TimesPreviewDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

public class TimetableCreationFragment extends Fragment implements View.OnClickListener {

    public RecyclerView lessonTimesRecycler;
    public BreaksAdapter lessonTimesAdapter;

    Spinner weekTypeSpinner;
    LinearLayout container;

    /**
     * Start and end of each lesson in minutes since midnight, one entry per lesson; 480 means
     * 08:00. They are filled by computeLessonTimes or taken from the activity in onCreateView.
     */
    public int[] startTimes;
    public int[] endTimes;

    /**
     * Start of the first lesson in minutes since midnight, the base that computeLessonTimes adds
     * lesson and break lengths to. It is set from the time picker or from the restored
     * startTimes[0].
     */
    int firstLessonMinutes;
    /**
     * Hour and minute the time picker opens with; setFirstLessonTime updates them but not
     * firstLessonMinutes.
     */
    int startHour = 8;
    int startMinute = 0;

    SwitchCompat weekendsSwitch;

    /**
     * True once times exist for the current inputs, whether computed or restored from the
     * activity. It decides whether submit moves on, whether tapping the first-lesson field opens
     * the picker or the times editor, and whether an edit raises the overwrite warning.
     */
    boolean timesCalculated = false;

    FloatingActionButton editTimesFab;
    FloatingActionButton submitFab;

    EditText firstLessonTimeInput;
    EditText lessonCountInput;
    EditText lessonDurationInput;
    EditText breakDurationInput;

    TextInputLayout firstLessonTimeLayout;
    TextInputLayout lessonCountLayout;
    TextInputLayout lessonDurationLayout;
    TextInputLayout breakDurationLayout;

    SwitchCompat subjectsSwitch;
    SwitchCompat roomsSwitch;
    SwitchCompat teachersSwitch;

    TimesPreviewDialog timesPreviewDialog;

    /**
     * ignoreTextChanges stops the text watchers from raising a warning while a rejected edit is
     * being undone or the lesson count is cut to fit before midnight; warningConfirmed records
     * whether the user accepted the overwrite.
     */
    boolean ignoreTextChanges = false;
    boolean warningConfirmed = false;

    /**
     * value is the field's text from before the edit began. Yes clears timesCalculated, so later
     * edits pass without a warning, and sets warningConfirmed before dismissing, so the dismiss
     * listener keeps the new text. No, or a dismissal any other way, restores value while
     * ignoreTextChanges is set, so the restore does not open this dialog again. In every case the
     * cursor goes to the end and the flag is reset for the next warning.
     */
    private void showOverwriteWarning(final EditText text, final String value) {

        final YesNoDialog dialog = new YesNoDialog(getContext(),
                getString(R.string.creation1_warning_title),
                getString(R.string.creation1_warning));

        dialog.show();

        dialog.yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                timesCalculated = false;
                warningConfirmed = true;
                dialog.dismiss();
            }
        });

        dialog.noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialogInterface) {
                if (!warningConfirmed) {
                    ignoreTextChanges = true;
                    text.setText(value);
                    ignoreTextChanges = false;
                }
                text.setSelection(text.getText().length());
                warningConfirmed = false;
            }
        });
    }

    /**
     * Checks all four inputs instead of stopping at the first failure, so every bad field shows
     * its error at once; it returns false if any check fails. The lesson count must be 2 to 16 and
     * a lesson must last at least 1 minute. The break only has to be non-empty, so a zero-minute
     * break passes. The watchers clear each error as soon as its field changes.
     */
    private boolean validateInputs() {
        boolean result = true;

        if (firstLessonTimeInput.getText().toString().length() <= 0) {
            firstLessonTimeLayout.setError(getString(R.string.set_time_of_your_first_lesson));
            result = false;
        }

        if (lessonCountInput.getText().toString().length() <= 0) {
            lessonCountLayout.setError(getString(R.string.set_number_of_your_lessons));
            result = false;

        } else if (Integer.parseInt(lessonCountInput.getText().toString()) > 16) {
            lessonCountLayout.setError(getString(R.string.lessons_are_limited));
            result = false;

        } else if (Integer.parseInt(lessonCountInput.getText().toString()) < 2) {
            lessonCountLayout.setError(getString(R.string.you_must_have_atleast_two_lessons));
            result = false;
        }

        if (lessonDurationInput.getText().toString().length() <= 0) {
            lessonDurationLayout.setError(getString(R.string.set_lesson_duration_time));
            result = false;
        } else if (Integer.parseInt(lessonDurationInput.getText().toString()) <= 0) {
            lessonDurationLayout.setError(getString(R.string.lesson_must_last_atleast_1_min));
            result = false;
        }

        if (breakDurationInput.getText().toString().length() <= 0) {
            breakDurationLayout.setError(getString(R.string.set_duration_of_your_primary_break));
            result = false;
        }

        return result;
    }

    private void submitTimetable() {
        if (validateInputs()) {
            // Without computed times, this press computes them and shakes the edit-times button
            // instead of moving on; a second press then submits.
            if (timesCalculated) {
                // Hides the keyboard before the step changes, but only if a view has focus.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                timesCalculated = false;

                ((CreateNewTimetableActivity) getActivity()).setTimetableConfig(
                        startTimes, endTimes, weekendsSwitch.isChecked(), firstLessonMinutes,
                        Integer.parseInt(lessonCountInput.getText().toString()),
                        Integer.parseInt(lessonDurationInput.getText().toString()),
                        Integer.parseInt(breakDurationInput.getText().toString()),
                        roomsSwitch.isChecked(), teachersSwitch.isChecked());

                // With subjects on, the flow goes to the subjects step. Otherwise it goes straight
                // to naming and marks the activity to finish after that step.
                if (subjectsSwitch.isChecked()) {
                    ((CreateNewTimetableActivity) getActivity()).finishPending = false;
                    ((CreateNewTimetableActivity) getActivity()).showFragment(new SubjectsFragment(), 2);
                } else {
                    ((CreateNewTimetableActivity) getActivity()).finishPending = true;
                    ((CreateNewTimetableActivity) getActivity()).showFragment(new CreationNameFragment(), 6);
                }

            } else {
                // Keyframes in pixels are 32, 0, -32, 0, 25, 0, -25, 0, played over 250 ms as a
                // sideways shake.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(editTimesFab, "translationX", 8*4, 0, -8*4, 0, 25, 0, -25, 0);
                objectAnimator.setDuration(250);
                objectAnimator.start();

                computeLessonTimes();
            }
        }
    }

    /**
     * Opens the editable list of times with the current lesson length, count and break. The dialog
     * shares this fragment's recycler and adapter, and its window is set to full width and content
     * height.
     */
    private void showTimesPreview() {
        timesPreviewDialog = new TimesPreviewDialog(TimetableCreationFragment.this, getContext(), lessonTimesRecycler, lessonTimesAdapter,
                Integer.parseInt(lessonDurationInput.getText().toString()), Integer.parseInt(lessonCountInput.getText().toString()),
                Integer.parseInt(breakDurationInput.getText().toString()));
        timesPreviewDialog.show();

        Window window = timesPreviewDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Computes times if none exist, then validates again before opening the preview.
     * computeLessonTimes may have cut the lesson count through handleMidnightOverlap and left
     * fewer than two lessons.
     */
    private void editTimes() {
        if (validateInputs()) {
            if (!timesCalculated) {
                computeLessonTimes();
            }
            if (validateInputs()) {
                showTimesPreview();
            }
        }
    }

    /**
     * Writes the time as HH:mm, so 7 and 5 give "07:05". It leaves firstLessonMinutes unchanged,
     * so callers set that themselves.
     */
    public void setFirstLessonTime(int hour, int minute) {
        startHour = hour;
        startMinute = minute;
        firstLessonTimeInput.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
    }

    /**
     * Shrinks the lesson count to n, the number of lessons that ended before midnight, then
     * computes again. ignoreTextChanges keeps this forced edit from raising the overwrite warning.
     * If n is below two, validation fails and nothing is computed. With the preview open, the list
     * is refreshed on success and the dialog is closed on failure. The toast shows the new count
     * either way.
     */
    public void handleMidnightOverlap(int n, boolean showingDialog) {
        ignoreTextChanges = true;
        lessonCountInput.setText(String.valueOf(n));
        ignoreTextChanges = false;
        if (validateInputs()) {
            computeLessonTimes();
            if (showingDialog) {
                lessonTimesAdapter.notifyDataSetChanged();
            }
        } else {
            if (showingDialog) {
                timesPreviewDialog.dismiss();
            }
        }
        Toast.makeText(getContext(), getString(R.string.lessons_overlapped_midnight) + " " + String.valueOf(n), Toast.LENGTH_SHORT).show();
    }

    /**
     * Computes the times from the inputs, refreshes the list and writes the first start back into
     * the time field; startTimes[0] = 500 shows "08:20". If validation fails it returns false and
     * changes nothing.
     */
    public boolean applyComputedTimes() {
        if (validateInputs()) {
            computeLessonTimes();
            lessonTimesAdapter.notifyDataSetChanged();
            setFirstLessonTime(startTimes[0] / 60, startTimes[0] % 60);
            return true;
        }
        return false;
    }

    /**
     * Places lessons back to back: each starts where the previous break ended and ends one lesson
     * length later. Example: first lesson at 1320 (22:00), 45-minute lessons, 10-minute breaks, 5
     * lessons. Lesson 0 runs 1320 to 1365 and lesson 1 runs 1375 to 1420. Lesson 2 would end at
     * 1475, past 1439 (23:59), so handleMidnightOverlap(2, false) sets the count to 2 and computes
     * again. The early return leaves timesCalculated to that nested call. Inputs must already be
     * validated, since every field is parsed as an integer.
     */
    void computeLessonTimes() {
        startTimes = new int[Integer.parseInt(lessonCountInput.getText().toString())];
        endTimes = new int[Integer.parseInt(lessonCountInput.getText().toString())];

        int time = firstLessonMinutes;

        for (int i = 0; i < Integer.parseInt(lessonCountInput.getText().toString()); i++) {
            startTimes[i] = time;

            time += Integer.parseInt(lessonDurationInput.getText().toString());
            endTimes[i] = time;

            //Halt if overlapping midnight
            if (time > 1439) {
                handleMidnightOverlap(i, false);
                return;
            }

            // The break is added after the midnight check, so a break after the last lesson that
            // runs past midnight does not cut the count.
            time += Integer.parseInt(breakDurationInput.getText().toString());
        }

        timesCalculated = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.creationFirstLessonTime:
                if (!timesCalculated) {
                    // The picker opens at startHour:startMinute in 24-hour mode. On a choice it
                    // stores minutes since midnight (07:45 gives 465), moves focus to the lesson
                    // count and forces the keyboard open.
                    TimePickerDialog tpd = new TimePickerDialog(getContext(), R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            firstLessonTimeLayout.setError(null);
                            lessonCountInput.requestFocus();
                            firstLessonMinutes = hourOfDay * 60 + minute;

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);

                            setFirstLessonTime(hourOfDay, minute);
                        }
                    }, startHour, startMinute, true);
                    tpd.show();
                    break;
                }
                // Once times are calculated, tapping the first lesson time opens the times editor
            case R.id.creationEditTimes:
                editTimes();
                break;
            case R.id.creationSubmitFab:
                submitTimetable();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_timetable_creation, container, false);

        ScrollView scrollView = root.findViewById(R.id.creationScrollView);
        this.container = root.findViewById(R.id.creationContainer);

        //Restore times already stored in the activity
        if (getActivity() != null) {
            // The activity keeps the times, so going back to this step does not lose edited
            // values, and a recalculation starts again from their first lesson's start.
            if (((CreateNewTimetableActivity) getActivity()).startTimes != null) {
                startTimes = ((CreateNewTimetableActivity) getActivity()).startTimes;
                endTimes = ((CreateNewTimetableActivity) getActivity()).endTimes;
                firstLessonMinutes = startTimes[0];
            }
        }

        weekendsSwitch = root.findViewById(R.id.creationWeekendsSwitch);

        firstLessonTimeLayout = root.findViewById(R.id.creationFirstLessonTimeLayout);
        firstLessonTimeInput = root.findViewById(R.id.creationFirstLessonTime);
        firstLessonTimeInput.setOnClickListener(this);

        lessonCountLayout = root.findViewById(R.id.creationAmountOfLessonsLayout);
        lessonCountInput = root.findViewById(R.id.creationAmountOfLessons);

        // Once times exist, each number field's watcher raises the overwrite warning before its
        // text changes. It passes the text from before the edit, so a refusal can restore it.
        lessonCountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                if (timesCalculated && !ignoreTextChanges) {
                    showOverwriteWarning(lessonCountInput, lessonCountInput.getText().toString());
                }
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                lessonCountLayout.setError(null);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        lessonDurationLayout = root.findViewById(R.id.creationLessonDurationTimeLayout);
        lessonDurationInput = root.findViewById(R.id.creationLessonDurationTime);
        lessonDurationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                if (timesCalculated && !ignoreTextChanges) {
                    showOverwriteWarning(lessonDurationInput, lessonDurationInput.getText().toString());
                }
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                lessonDurationLayout.setError(null);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        breakDurationLayout = root.findViewById(R.id.creationShortBreakDurationLayout);
        breakDurationInput = root.findViewById(R.id.creationShortBreakDuration);
        breakDurationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                if (timesCalculated && !ignoreTextChanges) {
                    showOverwriteWarning(breakDurationInput, breakDurationInput.getText().toString());
                }
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                breakDurationLayout.setError(null);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        weekTypeSpinner = root.findViewById(R.id.creationSetWeekType);
        // Spinner positions start at zero and weekCount starts at one, so position 0 stores 1.
        weekTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                ((CreateNewTimetableActivity) getActivity()).weekCount = position+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        subjectsSwitch = root.findViewById(R.id.creationSubjectsSwitch);
        roomsSwitch = root.findViewById(R.id.creationRoomsSwitch);
        teachersSwitch = root.findViewById(R.id.creationTeachersSwitch);

        // Subjects are on by default, so submit leads to the subjects step unless the user turns
        // them off.
        subjectsSwitch.setChecked(true);

        editTimesFab = root.findViewById(R.id.creationEditTimes);
        editTimesFab.setOnClickListener(this);

        submitFab = root.findViewById(R.id.creationSubmitFab);
        submitFab.setOnClickListener(this);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gives focus to the container so no input field starts out focused.
        container.requestFocus();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        CreateNewTimetableActivity activity = (CreateNewTimetableActivity) getActivity();

        // Brings back the choices kept in the activity when the user returns to this step.
        if (activity.weekendEnabled) {
            weekendsSwitch.setChecked(true);
        }

        if (activity.weekCount != 1) {
            // Reverses the spinner mapping: weekCount 3 selects position 2. A value of 1 is left
            // alone because position 0 is already selected.
            weekTypeSpinner.setSelection(activity.weekCount - 1);
        }
        //startTimes and endTimes restored in onCreateView

        if (activity.startTimes != null) {
            // Restored times count as calculated, so submit moves on at once and edits raise the
            // overwrite warning.
            timesCalculated = true;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
