/*
 * Lets the user add a homework item or a test to the timetable that is currently selected, which
 * is stored as JSON in SharedPreferences. onCreate reads the TYPE extra (0 for homework, 1 for
 * test), loads the timetable, fills the subject spinner and writes the date labels, then attaches
 * listeners that keep dueDate in line with the chosen radio option or picked date. The fields
 * timetable, today, daysToNextSubject and dueDate are shared between onCreate,
 * refreshNextHourLabel and those listeners. On save, the entry is built with a due date cut to
 * midnight, added to the matching list, sorted by date and written back under the key it was read
 * from, and then the screen closes with RESULT_OK.
 */
package com.elsatec.timetable;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.Test;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AddHomeworkTestActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous listeners below can pass this activity as a Context.
     */
    Activity activity;

    Toolbar toolbar;
    LinearLayout dismissButton, saveButton;
    TextInputLayout nameErrorLayout;
    EditText nameInput, detailsInput;
    Spinner subjectSpinner;
    View colorView;
    TextView firstDescriptionView;
    RadioGroup radioGroup;
    RadioButton nextHourButton, nextWeekButton;
    TextView customTimeView;
    LinearLayout customTimeLayout;

    /**
     * Read in loadTimetable, changed and written back by the save button's listener.
     */
    Timetable timetable;
    List<String> subjectNames;
    SharedPreferences settings;
    FrameLayout adContainer;

    /**
     * Captured once in onCreate; every date label and the date picker's starting day are derived
     * from it.
     */
    Calendar today;

    /**
     * Offset in days from today to the next day the selected subject occurs. refreshNextHourLabel
     * recomputes it, and the next-hour option and the save button add it to the current date.
     */
    int daysToNextSubject;

    /**
     * -1 means no TYPE extra was given; the save button handles 0 as homework and 1 as a test.
     */
    int type = -1;
    /**
     * Set by the radio listeners or the date picker. On save it is recomputed for the radio
     * options and its time of day is cleared.
     */
    Calendar dueDate;

    /**
     * Puts a centred text placeholder in the container first, then an AdView of the same full size
     * on top of it, so the text shows until a banner draws over it. removeAllViews stops a
     * repeated call from stacking views.
     */
    private void setupAds() {
        adContainer = findViewById(R.id.newHomeworkTestAdContainer);
        adContainer.removeAllViews();

        TextView tvInfo = new TextView(this);
        tvInfo.setBackgroundColor(ContextCompat.getColor(this, R.color.colorDarkPrimaryDarkDarker));
        tvInfo.setText(getString(R.string.google_ads));
        tvInfo.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        tvInfo.setGravity(Gravity.CENTER);
        // Keeps about 50dp of height reserved before the banner has any size of its own.
        tvInfo.setMinHeight(dpToPx(50));
        adContainer.addView(tvInfo);

        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.bannerID));
        adView.loadAd(new AdRequest.Builder().build());
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        adContainer.addView(adView);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    /**
     * Scales by the logical density, as layouts do; for example, with a density of 2, 50dp becomes
     * round(50 * 2) = 100 pixels.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Calendar numbers days from Sunday = 1 to Saturday = 7; this remaps them to a Monday-first
     * index for getNextSubjectDay, so Calendar.SUNDAY (1) becomes 7. Any other value gives 0.
     */
    private int currentDayIndex() {
        // Monday = 1 ... Sunday = 7
        switch (today.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                return 1;

            case Calendar.TUESDAY:
                return 2;

            case Calendar.WEDNESDAY:
                return 3;

            case Calendar.THURSDAY:
                return 4;

            case Calendar.FRIDAY:
                return 5;

            case Calendar.SATURDAY:
                return 6;

            case Calendar.SUNDAY:
                return 7;

            default:
                return 0;
        }
    }

    /**
     * Reads the selected spinner item, so the adapter must already be set, as it is in onCreate
     * before the first call. It stores the subject's day offset, recolours the swatch with the
     * subject colour and labels the next-hour option with today plus that offset. For example, an
     * offset of 2 on a Wednesday shows Friday's date.
     */
    public void refreshNextHourLabel() {
        String lastDayFormat = "dd. MM. yyyy";
        SimpleDateFormat sdfDay = new SimpleDateFormat(lastDayFormat, Locale.getDefault());
        Calendar dayCalendar = Calendar.getInstance();
        // Works on a copy so that add() below leaves the shared today untouched.
        dayCalendar.setTime(today.getTime());

        daysToNextSubject = timetable.getNextSubjectDay(subjectSpinner.getSelectedItem().toString(), timetable.currentWeek(), currentDayIndex());
        colorView.setBackgroundColor(timetable.getSubjectColor(subjectSpinner.getSelectedItem().toString()));
        dayCalendar.add(Calendar.DAY_OF_MONTH, daysToNextSubject);

        nextHourButton.setText(getString(R.string.next_hour) + " (" + sdfDay.format(dayCalendar.getTime()) + ")");
    }

    /**
     * CURRENT_TIMETABLE values 1, 2 and 3 select TIMETABLE1 to TIMETABLE3; any other value,
     * including the default 0, selects TIMETABLE4. The stored JSON string is then parsed by Gson
     * into a Timetable.
     */
    public boolean loadTimetable() {
        int currentTimetable = settings.getInt("CURRENT_TIMETABLE", 0);
        String key = "";
        if (currentTimetable == 1) key = "TIMETABLE1";
        else if (currentTimetable == 2) key = "TIMETABLE2";
        else if (currentTimetable == 3) key = "TIMETABLE3";
        else key = "TIMETABLE4";

        if (key.length() > 0) {
            Gson gson = new Gson();
            timetable = gson.fromJson(settings.getString(key, null), Timetable.class);
            return true;
        }

        return false;
    }

    /**
     * Uses the same key mapping as loadTimetable, so the timetable is written back to the slot it
     * was read from. apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    private boolean saveTimetable() {
        int currentTimetable = settings.getInt("CURRENT_TIMETABLE", 0);
        String key = "";
        if (currentTimetable == 1) key = "TIMETABLE1";
        else if (currentTimetable == 2) key = "TIMETABLE2";
        else if (currentTimetable == 3) key = "TIMETABLE3";
        else key = "TIMETABLE4";

        if (key.length() > 0) {
            Gson gson = new Gson();
            SharedPreferences.Editor settingsEdit = settings.edit();
            settingsEdit.putString(key, gson.toJson(timetable));
            settingsEdit.apply();
            return true;
        }

        return false;
    }

    /**
     * Every exit goes through here (toolbar home, dismiss, save), so all of them play the
     * slide-out-right animation with no enter animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.slide_out_right);
    }

    private void bindViews() {
        toolbar = findViewById(R.id.newHomeworkTestToolbar);
        dismissButton = findViewById(R.id.newHomeworkTestDismiss);
        saveButton = findViewById(R.id.newHomeworkTestSave);
        nameErrorLayout = findViewById(R.id.newHomeworkTestNameError);
        nameInput = findViewById(R.id.newHomeworkTestName);
        subjectSpinner = findViewById(R.id.newHomeworkTestSubject);
        colorView = findViewById(R.id.newHomeworkTestColor);
        firstDescriptionView = findViewById(R.id.newHomeworkTestFirstDescription);
        radioGroup = findViewById(R.id.newHomeworkTestRadioGroup);
        nextHourButton = findViewById(R.id.newHomeworkTestNextHour);
        nextWeekButton = findViewById(R.id.newHomeworkTestNextWeek);
        customTimeView = findViewById(R.id.newHomeworkTestCustomTime);
        customTimeLayout = findViewById(R.id.newHomeworkTestCustomTimeClick);
        detailsInput = findViewById(R.id.newHomeworkTestDetails);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_homework_test);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras leave type at -1.
            type = extras.getInt("TYPE", -1);
            Log.e("TYPE", ""+type);
        }

        if (type == -1) {
            finish();
        }

        activity = this;
        settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        today = Calendar.getInstance(Locale.getDefault());

        bindViews();
        loadTimetable();

        // Only tests get a different heading; homework keeps the text from the layout.
        if (type == 1) firstDescriptionView.setText(getString(R.string.date_of_test));

        setupAds();

        toolbar = findViewById(R.id.newHomeworkTestToolbar);
        setSupportActionBar(toolbar);

        // With no subjects, a single placeholder entry keeps the spinner from being empty.
        // refreshNextHourLabel and the save button both call getSelectedItem on it.
        subjectNames = timetable.getSubjectsName();
        if (subjectNames.size() == 0) subjectNames.add(getString(R.string.unsigned));
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, subjectNames);
        subjectSpinner.setAdapter(spinnerAdapter);

        // Fills daysToNextSubject and the next-hour label before any user interaction.
        refreshNextHourLabel();

        String lastDayFormat = "dd. MM. yyyy";
        SimpleDateFormat sdfDay = new SimpleDateFormat(lastDayFormat, Locale.getDefault());
        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.setTime(today.getTime());

        // The custom date label starts at today's date until a date is picked.
        customTimeView.setText(sdfDay.format(dayCalendar.getTime()));

        // The next-week label is today plus 7 days in the same format.
        dayCalendar.add(Calendar.DAY_OF_MONTH, 7);
        nextWeekButton.setText(getString(R.string.next_week) + " (" + sdfDay.format(dayCalendar.getTime()) + ")");

        // A change of subject recomputes the offset, colour and label. dueDate is not touched
        // here, but save recomputes it when the next-hour option is checked.
        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                refreshNextHourLabel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the missing-name error as soon as the user types.
                nameErrorLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Checking this option greys out the custom date and sets dueDate to the current date plus
        // 7 days; unchecking does nothing, because the other option or the picker sets the new
        // value.
        nextWeekButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    customTimeView.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDisabled));
                    dueDate = Calendar.getInstance();
                    dueDate.add(Calendar.DATE, 7);
                }
            }
        });
        // Like the next-week listener, but it adds the daysToNextSubject value current at the
        // moment the option is checked.
        nextHourButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    customTimeView.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDisabled));
                    dueDate = Calendar.getInstance();
                    dueDate.add(Calendar.DATE, daysToNextSubject);
                }
            }
        });

        customTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DatePicker months are 0-based, so one is added for display; month 0 is shown as
                // 1. clearCheck unchecks both radio options, so save keeps the picked date, and
                // the highlight colour marks the custom date as the active choice.
                DatePickerDialog dialog = new DatePickerDialog(activity, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        customTimeView.setText(day + ". " + (month + 1) + ". " + year);
                        radioGroup.clearCheck();
                        customTimeView.setTextColor(ContextCompat.getColor(activity, R.color.colorDarkHighlight));
                        // Starts from the current moment and replaces only year, month and day;
                        // save later clears the time of day.
                        dueDate = Calendar.getInstance();
                        dueDate.set(Calendar.YEAR, year);
                        dueDate.set(Calendar.MONTH, month);
                        dueDate.set(Calendar.DAY_OF_MONTH, day);
                    }
                }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

                // Setting the minimum one second before now keeps today selectable while blocking
                // earlier days.
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dialog.show();
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name is required; an empty name shows the error under the field and nothing is
                // saved.
                if (nameInput.getText().toString().length() > 0) {
                    String name = nameInput.getText().toString();
                    String description = "";
                    // Details are optional and default to an empty string.
                    if (detailsInput.getText().length() > 0) description = detailsInput.getText().toString();

                    int color = timetable.getSubjectColor(subjectSpinner.getSelectedItem().toString());
                    // A colour value of 0 from the timetable is replaced by dark gray.
                    if (color == 0) color = Color.DKGRAY;

                    // Radio choices are recomputed from the current date at save time, so a
                    // subject changed after checking next hour still gets its own offset. If
                    // neither option is checked, the date from the picker is kept.
                    if (nextHourButton.isChecked()) {
                        dueDate = Calendar.getInstance();
                        dueDate.add(Calendar.DATE, daysToNextSubject);
                    } else if (nextWeekButton.isChecked()){
                        dueDate = Calendar.getInstance();
                        dueDate.add(Calendar.DATE, 7);
                    }

                    // Cuts the due date to midnight so entries on the same day carry equal times.
                    dueDate.set(Calendar.HOUR_OF_DAY, 0);
                    dueDate.set(Calendar.MINUTE, 0);
                    dueDate.set(Calendar.SECOND, 0);
                    dueDate.set(Calendar.MILLISECOND, 0);

                    if(type == 0) {
                        Homework homework = new Homework(subjectSpinner.getSelectedItem().toString(), name, dueDate, description, color);
                        // The list is created here when the stored JSON had none.
                        if (timetable.homework == null) timetable.homework = new ArrayList<>();
                        timetable.homework.add(homework);
                        // Keeps homework in ascending due-date order; Collections.sort is stable,
                        // so entries on the same day keep their insertion order.
                        Collections.sort(timetable.homework, new Comparator<Homework>() {
                            @Override
                            public int compare(Homework homework1, Homework homework2) {
                                return homework1.date.getTime().compareTo(homework2.date.getTime());
                            }
                        });
                    } else if (type == 1) {
                        Test test = new Test(subjectSpinner.getSelectedItem().toString(), name, dueDate, description, color);
                        // Tests get the same lazy list creation and date ordering as homework.
                        if (timetable.tests == null) timetable.tests = new ArrayList<>();
                        timetable.tests.add(test);
                        Collections.sort(timetable.tests, new Comparator<Test>() {
                            @Override
                            public int compare(Test t1, Test t2) {
                                return t1.date.getTime().compareTo(t2.date.getTime());
                            }
                        });
                    }

                    // RESULT_OK lets the calling screen know that an entry was added and saved.
                    if (saveTimetable()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    nameErrorLayout.setError(getString(R.string.set_name_or_description));
                }
            }
        });
    }
}
