/*
 * Edits or clears the lessons addressed by a ListItem: its id and one or more values select slots
 * in the current week's Day, and its label is the subject already there, or null. Save writes one
 * Lesson with the entered name, short name, teacher, room and colour into every addressed slot and
 * records the colour for the subject name. With the checkbox ticked, save also passes the old
 * label and new values to editSubjects. Delete sets the slots to null and can call removeSubjects.
 * Both paths store the timetable as JSON, hand it to the activity and redraw the weekly grid or
 * the daily pager, depending on which fragment opened the dialog.
 */
package com.elsatec.timetable.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.fragment.DailyFragment;
import com.elsatec.timetable.fragment.WeeklyTimetableFragment;
import com.elsatec.timetable.objects.Day;
import com.elsatec.timetable.objects.Lesson;
import com.elsatec.timetable.objects.ListItem;
import com.elsatec.timetable.objects.Subject;
import com.elsatec.timetable.objects.Timetable;
import com.google.android.material.textfield.TextInputLayout;

import com.google.gson.Gson;

public class EditSubjectDialog extends Dialog {

    // UI

    LinearLayout colorView;
    LinearLayout colorClick;
    LinearLayout applyEverywhereContainer;
    AutoCompleteTextView nameInput;
    AutoCompleteTextView roomInput;
    AutoCompleteTextView teacherInput;
    EditText shortcutInput;
    TextInputLayout nameErrorLayout;
    TextView deleteButton;
    TextView cancelButton;
    TextView saveButton;
    CheckBox applyEverywhere;


    // Variables

    int selectedColor;
    MainActivity activity;
    Fragment fragment;
    Timetable timetable;
    ListItem item;

    public EditSubjectDialog(MainActivity activity, Fragment fragment, Timetable timetable, ListItem item) {
        super(activity, R.style.DefaultDialog);
        this.activity = activity;
        this.fragment = fragment;
        this.timetable = timetable;
        this.item = item;
    }

    /**
     * Both gradient colours are equal, so the preview is a solid rounded rectangle with a 3-pixel
     * white border.
     */
    private void applyColor(int color) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{color, color});
        drawable.setStroke(3, ContextCompat.getColor(activity, R.color.colorWhite));
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(10f);
        colorView.setBackground(drawable);
    }

    private void deleteSubject() {
        for (int i = 0; i < this.item.values.size(); i++) {
            // currentWeek is 1-based, so week 1 reads weekday[0].
            Day day = timetable.weekday[activity.currentWeek - 1];

            day.setLesson(null, item.id, item.values.get(i));
        }

        // The box can only be ticked when the dialog opened on an existing subject, since onCreate
        // hides and unchecks it otherwise.
        if (applyEverywhere.isChecked()) {
            timetable.removeSubjects(item.label);
        }

        saveTimetable();
        activity.setTimetable(timetable);

        if (fragment instanceof WeeklyTimetableFragment) {
            ((WeeklyTimetableFragment) fragment).renderGrid();
        } else if (fragment instanceof DailyFragment) {
            ((DailyFragment) fragment).refreshPager();
        }

        dismiss();
    }

    private void saveSubject() {
        if (nameInput.getText().length() > 0) {
            Day day = timetable.weekday[activity.currentWeek - 1];
            Lesson oldLesson = day.getLesson(item.id, item.values.get(0));
            Lesson lesson;

            // An existing lesson keeps its subject. Otherwise a colour already recorded for the
            // typed name replaces the picked one, where 0 means nothing is recorded; for example,
            // a stored colour for a known name overrides a white pick.
            if (oldLesson != null) {
                lesson = new Lesson(oldLesson.subject);
            } else {
                int savedColor = timetable.getSubjectColor(nameInput.getText().toString());
                if (savedColor != 0) selectedColor = savedColor;
                lesson = new Lesson(new Subject(nameInput.getText().toString(), selectedColor));
            }

            Subject subject = lesson.subject;
            subject.color = selectedColor;
            subject.name = nameInput.getText().toString();

            // Empty short name, teacher or room fields store null rather than an empty string.
            if (shortcutInput.getText().length() > 0) {
                subject.shortName = shortcutInput.getText().toString();
            } else {
                subject.shortName = null;
            }

            if (teacherInput.getText().length() > 0) {
                lesson.teacher = teacherInput.getText().toString();
            } else {
                lesson.teacher = null;
            }

            if (roomInput.getText().length() > 0) {
                lesson.room = roomInput.getText().toString();
            } else {
                lesson.room = null;
            }

            // The same Lesson object is placed in every addressed slot.
            for (int i = 0; i < item.values.size(); i++) {
                day.setLesson(lesson, item.id, item.values.get(i));
            }
            // Recording the colour by name lets later new lessons with that name pick it up in the
            // branch above.
            timetable.setSubjectColor(subject.name, selectedColor);
            if (applyEverywhere.isChecked()) {
                // The old label is passed, so matching is done against the name shown when the
                // dialog opened, even if the name was changed.
                timetable.editSubjects(item.label, subject, lesson.room, lesson.teacher);
            }
            saveTimetable();
            activity.setTimetable(timetable);

            if (fragment instanceof WeeklyTimetableFragment) {
                ((WeeklyTimetableFragment) fragment).renderGrid();
            } else if (fragment instanceof DailyFragment) {
                ((DailyFragment) fragment).refreshPager();
            }

            dismiss();
        } else {
            // An empty name leaves the dialog open with an error and saves nothing.
            nameErrorLayout.setError(activity.getString(R.string.set_subject_name));
        }
    }

    private void bindViews() {
        nameErrorLayout = findViewById(R.id.dialog_edit_subject_name_error);
        nameInput = findViewById(R.id.dialog_edit_subject_name);
        shortcutInput = findViewById(R.id.dialog_edit_subject_shortcut);
        teacherInput = findViewById(R.id.dialog_edit_subject_teacher);
        roomInput = findViewById(R.id.dialog_edit_subject_room);
        colorClick = findViewById(R.id.dialog_edit_subject_color_click);
        colorView = findViewById(R.id.dialog_edit_subject_color);
        applyEverywhereContainer = findViewById(R.id.dialog_edit_subject_apply_everywhere_container);
        applyEverywhere = findViewById(R.id.dialog_edit_subject_apply_everywhere);
        cancelButton = findViewById(R.id.dialog_edit_subject_cancel);
        deleteButton = findViewById(R.id.dialog_edit_subject_delete);
        saveButton = findViewById(R.id.dialog_edit_subject_save);
    }

    /**
     * Uses the same key choice: CURRENT_TIMETABLE 1, 2 or 3 selects TIMETABLE1 to TIMETABLE3, and
     * any other value selects TIMETABLE4. The whole timetable is serialized with Gson and written
     * with apply().
     */
    public void saveTimetable() {
        SharedPreferences sp = this.activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        String key = "";
        int currentTimetable = sp.getInt("CURRENT_TIMETABLE", 0);
        if (currentTimetable == 1) key = "TIMETABLE1";
        else if (currentTimetable == 2) key = "TIMETABLE2";
        else if (currentTimetable == 3) key = "TIMETABLE3";
        else key = "TIMETABLE4";

        if (key.length() <= 0) return;

        Gson mapper = new Gson();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, mapper.toJson(timetable));
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_subject);

        bindViews();

        int color;
        // A non-null label prefills the inputs from the lesson in the first addressed slot; the
        // other slots are not read.
        if (this.item.label != null) {
            nameInput.setText(item.label);
            nameInput.setSelection(nameInput.getText().length());

            Day day = timetable.weekday[activity.currentWeek - 1];
            Lesson lesson = day.getLesson(item.id, item.values.get(0));
            if (lesson.subject.shortName != null) shortcutInput.setText(lesson.subject.shortName);
            if (lesson.teacher != null) teacherInput.setText(lesson.teacher);
            if (lesson.room != null) roomInput.setText(lesson.room);
            color = lesson.subject.color;
        } else {
            // For an empty cell, the apply-everywhere option is hidden and unchecked, so delete
            // and save touch only the addressed slots.
            applyEverywhere.setEnabled(false);
            applyEverywhere.setChecked(false);
            applyEverywhereContainer.setVisibility(View.GONE);
            color = ContextCompat.getColor(activity, R.color.colorWhite);
        }

        // Starts as the lesson's colour or white, and is what save writes unless a recorded colour
        // for a new lesson replaces it.
        selectedColor = color;

        applyColor(selectedColor);

        colorClick.setOnClickListener(v -> {
            // The picker opens at the current colour. selectedColor changes only when its save
            // button is pressed, so closing the picker any other way keeps the old colour.
            SimpleColorPickerDialog dialog = new SimpleColorPickerDialog(activity, selectedColor);
            dialog.show();

            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            dialog.saveButton.setOnClickListener(v1 -> {
                selectedColor = dialog.color;
                applyColor(selectedColor);
                dialog.dismiss();
            });
        });

        nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a suggested name only updates the preview and leaves selectedColor
                // unchanged, but saving into an empty cell looks up the same recorded colour
                // again.
                int savedColor = timetable.getSubjectColor(nameInput.getText().toString());
                if (savedColor != 0) {
                    applyColor(savedColor);
                }
            }
        });

        cancelButton.setOnClickListener(v -> dismiss());

        deleteButton.setOnClickListener(v -> deleteSubject());

        saveButton.setOnClickListener(v -> saveSubject());

        // Suggestions for name, teacher and room come from the timetable's lists as they stand
        // when the dialog is created.
        ArrayAdapter<String> subjectsAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, timetable.getSubjectsName());
        ArrayAdapter<String> teacherAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, timetable.getTeachersName());
        ArrayAdapter<String> roomsAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, timetable.getRoomsName());

        nameInput.setAdapter(subjectsAdapter);
        teacherInput.setAdapter(teacherAdapter);
        roomInput.setAdapter(roomsAdapter);
    }
}
