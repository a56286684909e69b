/*
 * Edits or deletes one homework item or test in the currently selected timetable. The TYPE extra
 * (0 for homework, 1 for test) and the POSITION extra pick the entry in timetable.homework or
 * timetable.tests, and its name, details and date fill the form. The date field opens a picker
 * that changes the shared date Calendar in place. Save copies the form back into the entry,
 * re-sorts its list by date and writes the whole timetable under the active key in SETTINGS.
 * Delete removes the entry and writes the timetable the same way. Both set RESULT_OK and finish.
 */
package com.elsatec.timetable;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.Test;
import com.elsatec.timetable.objects.Timetable;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class EditHomeworkTestActivity extends AppCompatActivity {

    /**
     * Points to the same Calendar object as the entry's date, so picker changes alter that object
     * even before save.
     */
    public Calendar date;
    Timetable timetable;
    private Context context;
    private Homework homework;
    private Test test;
    /**
     * -1 when the TYPE extra is missing, 0 for homework and 1 for test.
     */
    private int type;
    /**
     * Index into the list selected by type; defaults to 0 when the extra is absent.
     */
    private int position;
    private DateFormat dateFormat;
    public FloatingActionButton removeButton;
    public FloatingActionButton saveButton;
    public ToggleButton statusToggle;
    public EditText nameInput;
    public EditText detailsInput;
    public TextView dateLabel;
    EditText dateInput;
    public TextInputLayout nameError;
    private String name;
    private String details;

    // Whole days from today's midnight to the given date, or -1 if it lies in the past
    public static int daysUntil(Calendar date) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Example: a date two days after today's midnight, at 15:00, gives 2 days plus 15 hours,
        // which the integer division truncates to 2. A time earlier today still gives 0, and any
        // time yesterday gives -1.
        long diff = date.getTimeInMillis() - today.getTimeInMillis();
        if (diff < 0) return -1;
        return (int)(diff / DateUtils.DAY_IN_MILLIS);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    /**
     * Ids 1 to 4 map to their TIMETABLE key. Any other id leaves the key empty, so nothing is read
     * and null is returned.
     */
    public Timetable loadTimetable() {
        SharedPreferences prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        int id = prefs.getInt("CURRENT_TIMETABLE", 0);
        String timetableKey = "";
        if (id == 1) timetableKey = "TIMETABLE1";
        else if (id == 2) timetableKey = "TIMETABLE2";
        else if (id == 3) timetableKey = "TIMETABLE3";
        else if (id == 4) timetableKey = "TIMETABLE4";

        Timetable timetable = null;
        if (timetableKey.length() > 0) {
            Gson mapper = new Gson();
            timetable = mapper.fromJson(prefs.getString(timetableKey, null), Timetable.class);
        }
        return timetable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_homework_test);
        Intent intent = getIntent();
        context = this;
        timetable = loadTimetable();
        Toolbar toolbar = findViewById(R.id.editHomeworkTestToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        type = intent.getIntExtra("TYPE", -1);
        position = intent.getIntExtra("POSITION", 0);
        if (type == -1) finish(); //Error
        if (type == 0) {
            homework = timetable.homework.get(position);
            name = homework.name;
            details = homework.details;
            date = homework.date;
            getSupportActionBar().setTitle(getString(R.string.homework));
        }
        else if(type == 1) {
            test = timetable.tests.get(position);
            name = test.name;
            details = test.details;
            date = test.date;
            getSupportActionBar().setTitle(getString(R.string.test));
        }
        // FULL style in the default locale, used both for the initial date text and after each
        // pick.
        dateFormat = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
        removeButton = findViewById(R.id.editHomeworkTestRemove);
        saveButton = findViewById(R.id.editHomeworkTestSave);
        statusToggle = findViewById(R.id.editHomeworkTestStatus);
        nameInput = findViewById(R.id.editHomeworkTestName);
        detailsInput = findViewById(R.id.editHomeworkTestDetails);
        dateLabel = findViewById(R.id.editHomeworkTestDateTextView);
        dateInput = findViewById(R.id.editHomeworkTestDate);
        nameError = findViewById(R.id.editHomeworkTestNameError);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameError.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        dateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on date's current day and writes year, month and day directly
                // into date, leaving its time fields as they were.
                DatePickerDialog dialog = new DatePickerDialog(context, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        date.set(Calendar.YEAR, year);
                        date.set(Calendar.MONTH, month);
                        date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        dateInput.setText(dateFormat.format(date.getTime()));
                    }
                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                // The minimum is now minus one second, so today stays selectable while earlier
                // days are blocked.
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dialog.show();
            }
        });

        // An entry dated before today starts with statusToggle checked; today or later leaves the
        // layout's default state.
        int daysRemaining = 0;
        if (type == 0) daysRemaining = daysUntil(homework.date);
        else if (type == 1) daysRemaining = daysUntil(test.date);
        if (daysRemaining < 0) statusToggle.setChecked(true);
        nameInput.setText(name);
        // Puts the cursor after the pre-filled name.
        nameInput.setSelection(nameInput.getText().length());
        detailsInput.setText(details);
        dateInput.setText(dateFormat.format(date.getTime()));
        if (type == 0) {
            dateLabel.setText(context.getString(R.string.date_of_completion));
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the time fields before the date is stored in the entry.
                if (date != null) {
                    date.set(Calendar.HOUR_OF_DAY, 0);
                    date.set(Calendar.MINUTE, 0);
                    date.set(Calendar.SECOND, 0);
                    date.set(Calendar.MILLISECOND, 0);
                }
                // An empty name blocks saving and shows the error on nameError; empty details are
                // accepted.
                if (nameInput.getText().toString().length() > 0) {
                    if (type == 0) {
                        homework.name = nameInput.getText().toString();
                        homework.date = date;
                        homework.details = detailsInput.getText().toString();
                    }
                    else if (type == 1) {
                        test.name = nameInput.getText().toString();
                        test.date = date;
                        test.details = detailsInput.getText().toString();
                    }
                    saveItem();
                    finish();
                }
                else {
                    nameError.setError(context.getString(R.string.set_name_or_description));
                }
            }
        });

        removeButton.setOnClickListener(view -> {
            deleteItem();
            finish();
        });
    }

    /**
     * Ids 1 to 3 choose their own key, and every other id falls to TIMETABLE4, so the key here is
     * never empty. The edited entry is put back at position and the list is then sorted by date,
     * so the entry may end up at a different index.
     */
    private void saveItem() {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        int id = prefs.getInt("CURRENT_TIMETABLE", 0);
        String timetableKey = "";
        if (id == 1) timetableKey = "TIMETABLE1";
        else if (id == 2) timetableKey = "TIMETABLE2";
        else if (id == 3) timetableKey = "TIMETABLE3";
        else timetableKey = "TIMETABLE4";

        if (timetableKey.length() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            Gson mapper = new Gson();
            if (type == 0) {
                timetable.homework.set(position, homework);
                // Collections.sort is stable, so entries with equal dates keep their previous
                // relative order.
                Collections.sort(timetable.homework, new Comparator<Homework>() {
                    @Override
                    public int compare(Homework o1, Homework o2) {
                        return o1.date.getTime().compareTo(o2.date.getTime());
                    }
                });
            }
            else if (type == 1) {
                timetable.tests.set(position, test);
                Collections.sort(timetable.tests, new Comparator<Test>() {
                    @Override
                    public int compare(Test o1, Test o2) {
                        return o1.date.getTime().compareTo(o2.date.getTime());
                    }
                });
            }
            // The whole timetable is serialised and written back, not only the changed entry.
            editor.putString(timetableKey, mapper.toJson(timetable));
            editor.apply();
            setResult(RESULT_OK);
        }
    }

    /**
     * Uses the same key choice as saveItem. Removing at position shifts every later entry down by
     * one before the timetable is written.
     */
    private void deleteItem() {
        SharedPreferences prefs = context.getSharedPreferences("SETTINGS", MODE_PRIVATE);
        int id = prefs.getInt("CURRENT_TIMETABLE", 0);
        String timetableKey = "";
        if (id == 1) timetableKey = "TIMETABLE1";
        else if (id == 2) timetableKey = "TIMETABLE2";
        else if (id == 3) timetableKey = "TIMETABLE3";
        else timetableKey = "TIMETABLE4";

        if (timetableKey.length() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            Gson mapper = new Gson();
            if (type == 0) {
                timetable.homework.remove(position);
            }
            else if (type == 1) {
                timetable.tests.remove(position);
            }
            editor.putString(timetableKey, mapper.toJson(timetable));
            editor.apply();
            setResult(RESULT_OK);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves the same way as back, without calling saveItem.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
