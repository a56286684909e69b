/*
 * Runs a multi-stage timetable-creation flow inside one activity. showFragment swaps a fragment
 * into timetable_creation_container, records the stage number and then calls updateTitle, which
 * picks the action-bar text and shows or hides the check menu for that stage. The step counters,
 * the configuration stored by setTimetableConfig, the days array and the subject list are public
 * fields. onBackPressed and the check item both act on them. Back moves through the stages in
 * reverse and skips the rooms and teachers stages when those options are off. The subject list is
 * kept between runs in the TEMP preferences under SUBJECTS.
 */
package com.elsatec.timetable;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.elsatec.timetable.creation.CreationRoomsFragment;
import com.elsatec.timetable.creation.CreationSetupFragment;
import com.elsatec.timetable.creation.CreationTeachersFragment;
import com.elsatec.timetable.creation.SubjectsFragment;
import com.elsatec.timetable.creation.TimetableCreationFragment;
import com.elsatec.timetable.objects.Day;
import com.elsatec.timetable.objects.Subject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class CreateNewTimetableActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * weekCount is the number of weeks in the cycle, 1 to 4. The others are the sub-step counters
     * for stages 3 to 5, each the week its stage is on, and all start at 1. onBackPressed only
     * decrements weekStep, roomStep and teacherStep when they are above 1, so it never drives them
     * below 1.
     */
    public int weekCount = 1;
    public int weekStep = 1;
    public int roomStep = 1;
    public int teacherStep = 1;
    /**
     * Holds four Day objects once ensureDays has run, and stays null until then.
     */
    public Day[] days;
    public List<Subject> subjects = new ArrayList<>();
    // Current creation step, 1 (start) to 6 (finish)
    public int stage;
    TimetableCreationFragment startFragment;

    public int[] startTimes;
    public int[] endTimes;
    public int lessonsPerDay;
    public int lessonDuration;
    public int breakDuration;
    public boolean randomColorEnabled = false;
    public boolean roomsEnabled;
    public boolean weekendEnabled;
    public boolean teachersEnabled;
    /**
     * When true, back from stage 6 returns to the original start fragment instead of the previous
     * stage.
     */
    public boolean finishPending;
    SharedPreferences prefs;

    /**
     * Records whether the check menu is currently inflated into menu. updateTitle inflates it at
     * most once while in stages 3 to 5, and clears it again on stages 2 and 6.
     */
    private boolean menuInflated;
    /**
     * Maps the stored THEME index to a style. Any index other than 0 or 1 leaves the theme
     * unchanged. onCreate calls this before setContentView, so the inflated layout uses the chosen
     * style.
     */
    private void applyTheme(int index) {

        switch (index) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.LightTheme);
                break;
        }
    }

    /**
     * The stage is assigned before updateTitle runs at the end, because updateTitle chooses its
     * text and menu handling purely from stage.
     */
    public void showFragment(Fragment fragment, int newStage) {
        stage = newStage;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.timetable_creation_container, fragment);
        transaction.setTransitionStyle(255);
        transaction.commit();
        updateTitle();
    }

    /**
     * Set in onCreateOptionsMenu; updateTitle inflates the check item into this menu.
     */
    Menu menu;
    /**
     * Stores the settings the rest of the activity branches on. ensureDays uses lessonsPerDay and
     * weekendEnabled, and onBackPressed uses roomsEnabled and teachersEnabled to decide which stages
     * to skip.
     */
    public void setTimetableConfig(int[] startTimes, int[] endTimes, boolean weekendEnabled, int firstLessonMinutes, int lessonsPerDay, int lessonDuration, int breakDuration, boolean roomsEnabled, boolean teachersEnabled) {
        this.endTimes = endTimes;
        this.startTimes = startTimes;
        this.weekendEnabled = weekendEnabled;
        this.lessonsPerDay = lessonsPerDay;
        this.lessonDuration = lessonDuration;
        this.breakDuration = breakDuration;
        this.roomsEnabled = roomsEnabled;
        this.teachersEnabled = teachersEnabled;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Hands the LanguageHelper-wrapped context up instead of newBase, so every later resource
        // lookup in this activity goes through that wrapper.
        super.attachBaseContext(LanguageHelper.wrapContext(newBase));
    }

    /**
     * Relies on prefs already pointing at TEMP, which onCreate sets before calling this. The
     * SUBJECTS string is passed to mapper.fromJson with a List<Subject> type. If that returns null,
     * subjects keeps its current list, which is empty by default.
     */
    public void loadSubjects() {
        Gson mapper = new Gson();
        Type type = new TypeToken<List<Subject>>(){}.getType();
        List<Subject> loadedSubjects = mapper.fromJson(prefs.getString("SUBJECTS", null), type);
        if (loadedSubjects != null) {
            subjects = loadedSubjects;
        }
    }

    /**
     * Writes under the same SUBJECTS key that loadSubjects reads. apply() only queues the write,
     * so it may not be on disk yet when this returns.
     */
    public void saveSubjects() {
        SharedPreferences.Editor editor = prefs.edit();
        Gson mapper = new Gson();
        editor.putString("SUBJECTS", mapper.toJson(subjects));
        editor.apply();
    }

    /**
     * In stages 3 to 5, weekCount 1 gives the stage's plain title. Otherwise the week letter
     * comes from the stage's own counter. For example, stage 4 with weekCount 2 and roomStep 3
     * gives the week string + " C - " + the lower-cased rooms title. A counter outside 1 to 4
     * sends no new text.
     */
    public void updateTitle() {
        if (getSupportActionBar() != null) {
            if (stage == 1) getSupportActionBar().setTitle(getString(R.string.timetable_creation));
            else if (stage == 2) {
                getSupportActionBar().setTitle(getString(R.string.subject_creation));
                // Stages 2 and 6 remove the check item and reset menuInflated, so re-entering
                // stages 3 to 5 inflates it afresh.
                toolbar.getMenu().clear();
                menuInflated = false;
            }
            else if (stage == 3) {
                if (weekCount == 1) getSupportActionBar().setTitle(getString(R.string.subject_settings));
                else if (weekStep == 1) getSupportActionBar().setTitle(getString(R.string.week) + " A");
                else if (weekStep == 2) getSupportActionBar().setTitle(getString(R.string.week) + " B");
                else if (weekStep == 3) getSupportActionBar().setTitle(getString(R.string.week) + " C");
                else if (weekStep == 4) getSupportActionBar().setTitle(getString(R.string.week) + " D");
                // The flag stops every sub-step change from appending another copy of the check
                // item to menu.
                if (!menuInflated) {
                    getMenuInflater().inflate(R.menu.check, menu);
                    menuInflated = true;
                }
            }
            else if (stage == 4) {
                if (weekCount == 1) getSupportActionBar().setTitle(getString(R.string.rooms_creation));
                else if (roomStep == 1) getSupportActionBar().setTitle(getString(R.string.week) + " A - " + getString(R.string.rooms_creation).toLowerCase());
                else if (roomStep == 2) getSupportActionBar().setTitle(getString(R.string.week) + " B - " + getString(R.string.rooms_creation).toLowerCase());
                else if (roomStep == 3) getSupportActionBar().setTitle(getString(R.string.week) + " C - " + getString(R.string.rooms_creation).toLowerCase());
                else if (roomStep == 4) getSupportActionBar().setTitle(getString(R.string.week) + " D - " + getString(R.string.rooms_creation).toLowerCase());
                if (!menuInflated) {
                    getMenuInflater().inflate(R.menu.check, menu);
                    menuInflated = true;
                }
            }
            else if (stage == 5) {
                if(weekCount == 1) getSupportActionBar().setTitle(getString(R.string.teachers_creation));
                else if (teacherStep == 1) getSupportActionBar().setTitle(getString(R.string.week) + " A - " + getString(R.string.teachers_creation).toLowerCase());
                else if (teacherStep == 2) getSupportActionBar().setTitle(getString(R.string.week) + " B - " + getString(R.string.teachers_creation).toLowerCase());
                else if (teacherStep == 3) getSupportActionBar().setTitle(getString(R.string.week) + " C - " + getString(R.string.teachers_creation).toLowerCase());
                else if (teacherStep == 4) getSupportActionBar().setTitle(getString(R.string.week) + " D - " + getString(R.string.teachers_creation).toLowerCase());
                if (!menuInflated) {
                    getMenuInflater().inflate(R.menu.check, menu);
                    menuInflated = true;
                }
            }
            else if (stage == 6) {
                getSupportActionBar().setTitle(getString(R.string.finish));
                toolbar.getMenu().clear();
                menuInflated = false;
            }
        }
    }

    // Recreates the four weeks when missing or when the lesson count or week setting changed
    public void ensureDays() {
        if (this.days == null) {
            this.days = new Day[4];
            for (int i = 0; i < 4; i++) {
                this.days[i] = new Day(lessonsPerDay, weekendEnabled);
            }
        }
        else if (this.days[0].monday != null) {
            // Only a larger lesson count forces a rebuild. For example, existing arrays of 8 with
            // lessonsPerDay 6 are kept with their contents, while lessonsPerDay 10 replaces all
            // four.
            if (this.days[0].monday.length < lessonsPerDay) {
                for (int i = 0; i < 4; i++) {
                    this.days[i] = new Day(lessonsPerDay, weekendEnabled);
                }
            }
            else {
                // If the lesson count fits but hasExtraDays differs from weekendEnabled, all four
                // days are also rebuilt, which discards what they held.
                if (this.days[0].hasExtraDays != weekendEnabled) {
                    for (int i = 0; i < 4; i++) {
                        this.days[i] = new Day(lessonsPerDay, weekendEnabled);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (stage == 1) finish();
        else if (stage == 2) showFragment(startFragment, 1);
        else if (stage == 3) {
            if (weekStep == 1)
                showFragment(new SubjectsFragment(), 2);
            else {
                if (weekStep > 1) {
                    weekStep--;
                    showFragment(new CreationSetupFragment(), 3);
                }
            }
        }
        else if (stage == 4) {
            if (roomStep > 1) {
                roomStep--;
                showFragment(new CreationRoomsFragment(), 4);
            }
            else {
                showFragment(new CreationSetupFragment(), 3);
            }
        }
        else if (stage == 5) {
            if (teacherStep > 1) {
                teacherStep--;
                showFragment(new CreationTeachersFragment(), 5);
            }
            else {
                if (roomsEnabled)
                    showFragment(new CreationRoomsFragment(), 4);
                else
                    showFragment(new CreationSetupFragment(), 3);
            }
        }
        else if (stage == 6) {
            // finishPending sends back to stage 1 by reusing the startFragment instance made in
            // onCreate, rather than creating a new one.
            if (!finishPending) {
                if (teachersEnabled) {
                    showFragment(new CreationTeachersFragment(), 5);
                }
                else if (roomsEnabled)
                    showFragment(new CreationRoomsFragment(), 4);
                else
                    showFragment(new CreationSetupFragment(), 3);
            }
            else showFragment(startFragment, 1);
        }
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SETTINGS is read here only for the theme, which has to be applied before setContentView.
        prefs = getSharedPreferences("SETTINGS", MODE_PRIVATE);
        int theme = prefs.getInt("THEME", 0);
        applyTheme(theme);

        setContentView(R.layout.activity_create_new_timetable);

        // prefs is repointed to TEMP from here on, so loadSubjects and saveSubjects read and write
        // TEMP, not SETTINGS.
        prefs = getSharedPreferences("TEMP", MODE_PRIVATE);

        FrameLayout layout = findViewById(R.id.timetable_creation_container);

        toolbar = findViewById(R.id.timetable_creation_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getString(R.string.timetable_creation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        startFragment = new TimetableCreationFragment();
        // Showing stage 1 also runs updateTitle, which needs the toolbar to be set as the action
        // bar first, as it is just above.
        showFragment(startFragment, 1);

        loadSubjects();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu so updateTitle can inflate the check item into it on later stages.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through the same stage logic as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_check) {
            // The check item is forwarded to whichever fragment is in the container. Any fragment
            // other than the three handled types ignores it.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.timetable_creation_container);
            if (currentFragment instanceof CreationSetupFragment) {
                ((CreationSetupFragment) currentFragment).checkCompletionAndNavigate();
            }
            else if (currentFragment instanceof CreationRoomsFragment) {
                ((CreationRoomsFragment) currentFragment).advanceWeekOrStep();
            }
            else if (currentFragment instanceof CreationTeachersFragment) {
                ((CreationTeachersFragment) currentFragment).goToNextStep();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
