/*
 * Robolectric tests for the homework and test add and edit activities and for the list adapter.
 * Each test seeds one timetable as JSON in the "SETTINGS" preferences under "TIMETABLE2", with
 * "CURRENT_TIMETABLE" set to 2. It then starts a screen with a "TYPE" extra, where 0 means
 * homework and 1 means tests, plus a "POSITION" extra when editing. It clicks through the screen
 * and reads the stored JSON back. All dates are built relative to today with inDays and
 * midnightIn, so the expected dates and list orders hold on any run date.
 */
package com.elsatec.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.elsatec.timetable.adapters.HomeworkTestAdapter;
import com.elsatec.timetable.objects.Day;
import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.Lesson;
import com.elsatec.timetable.objects.Subject;
import com.elsatec.timetable.objects.Test;
import com.elsatec.timetable.objects.Timetable;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The homework and tests screens: the list adapter, and the add and edit activities. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTestScreensTest {
  /**
   * ARGB colours given to the two subjects; saved entries are checked to carry the colour of the
   * subject they were saved under.
   */
  private static final int MATH = 0xFF0000FF;
  private static final int ART = 0xFFFF0000;

  /**
   * A stored timetable in slot 2, seven days a week with Math first every day and Art second on
   * Wednesday, and with two homework and two tests, each pair a day apart.
   */
  private SharedPreferences storeTimetable(Calendar first) {
    // One week only, matching the final 1 passed to Timetable below.
    Day[] weeks = {new Day(2, true)};
    // Days 1 to 7 all get Math in slot 0, so the next Math lesson is always tomorrow.
    for (int day = 1; day <= 7; day++) weeks[0].setLesson(new Lesson(new Subject("Math", MATH)), day, 0);
    weeks[0].setLesson(new Lesson(new Subject("Art", ART)), 3, 1);
    // Start times 480 and 535 and end times 525 and 580 are minutes after midnight, so 480 is
    // 08:00 and 525 is 08:45.
    Timetable timetable = new Timetable("School", weeks, new int[] {480, 535},
        new int[] {525, 580}, true, 2, 45, 10, 1);
    // Cloned so that moving the second date a day on leaves first, which the first homework and
    // first test share, unchanged.
    Calendar second = (Calendar) first.clone();
    second.add(Calendar.DATE, 1);
    timetable.homework = new ArrayList<>();
    timetable.homework.add(new Homework("Math", "Exercises", first, "page 12", MATH));
    timetable.homework.add(new Homework("Math", "Essay", second, "", MATH));
    timetable.tests = new ArrayList<>();
    timetable.tests.add(new Test("Math", "Fractions", first, "", MATH));
    timetable.tests.add(new Test("Math", "Decimals", second, "", MATH));
    // The same preferences file and keys the activities read; commit writes synchronously, so the
    // data is there before the activity's setup.
    SharedPreferences settings = RuntimeEnvironment.getApplication()
        .getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    settings.edit().putInt("CURRENT_TIMETABLE", 2)
        .putString("TIMETABLE2", new Gson().toJson(timetable)).commit();
    return settings;
  }

  /**
   * A date some days from now at hourOfDay:30, with seconds and milliseconds left at the current
   * time; inDays(3, 0) is three days ahead at 00:30.
   */
  private static Calendar inDays(int days, int hourOfDay) {
    Calendar date = Calendar.getInstance();
    date.add(Calendar.DATE, days);
    date.set(Calendar.HOUR_OF_DAY, hourOfDay);
    date.set(Calendar.MINUTE, 30);
    return date;
  }

  /**
   * Seconds and milliseconds are zeroed too, so the result equals a saved date exactly;
   * midnightIn(1) is tomorrow at 00:00:00.000.
   */
  private static long midnightIn(int days) {
    Calendar date = inDays(days, 0);
    date.set(Calendar.MINUTE, 0);
    date.set(Calendar.SECOND, 0);
    date.set(Calendar.MILLISECOND, 0);
    return date.getTimeInMillis();
  }

  private AddHomeworkTestActivity add(int type) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(),
        AddHomeworkTestActivity.class).putExtra("TYPE", type);
    // setup() runs the activity through create, start and resume, so its views and listeners are
    // ready to click.
    return Robolectric.buildActivity(AddHomeworkTestActivity.class, intent).setup().get();
  }

  private EditHomeworkTestActivity open(int type, int position) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(),
        EditHomeworkTestActivity.class).putExtra("TYPE", type).putExtra("POSITION", position);
    return Robolectric.buildActivity(EditHomeworkTestActivity.class, intent).setup().get();
  }

  private static Timetable stored(SharedPreferences settings) {
    // Parsed fresh on each call, so it reflects the latest committed save.
    return new Gson().fromJson(settings.getString("TIMETABLE2", null), Timetable.class);
  }

  @org.junit.Test
  public void addingAHomeworkForTheNextLessonStoresItByDateAtMidnightOfThatDay() {
    // The stored entries lie three days out, so a new entry dated tomorrow must sort ahead of them
    // at index 0.
    SharedPreferences settings = storeTimetable(inDays(3, 0));
    AddHomeworkTestActivity activity = add(0);

    // Math is taught every day, so its next lesson is tomorrow.
    activity.nameInput.setText("Reading");
    // No subject or date is chosen, so the save uses the defaults: the first subject and its next
    // lesson.
    activity.saveButton.performClick();

    Timetable timetable = stored(settings);
    assertEquals(3, timetable.homework.size());
    Homework saved = timetable.homework.get(0);
    assertEquals("Reading", saved.name);
    assertEquals("Math", saved.subject);
    assertEquals(MATH, saved.color);
    // Stored at midnight of tomorrow, not at a lesson time.
    assertEquals(midnightIn(1), saved.date.getTimeInMillis());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @org.junit.Test
  public void addingATestOnAPickedDateStoresItForTheChosenSubject() {
    SharedPreferences settings = storeTimetable(inDays(3, 0));
    AddHomeworkTestActivity activity = add(1);
    // The spinner's second entry is Art, as the saved subject and colour confirm.
    activity.subjectSpinner.setSelection(1);

    // Tapping the custom time row opens a DatePickerDialog, fetched as the latest dialog.
    activity.customTimeLayout.performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    Calendar day = inDays(2, 0);
    picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets callbacks posted by the dialog's button run before the save reads the chosen date.
    shadowOf(Looper.getMainLooper()).idle();
    activity.nameInput.setText("Colours");
    activity.saveButton.performClick();

    Timetable timetable = stored(settings);
    assertEquals(3, timetable.tests.size());
    Test saved = timetable.tests.get(0);
    assertEquals("Colours", saved.name);
    assertEquals("Art", saved.subject);
    assertEquals(ART, saved.color);
    // A date two days out sorts before the stored tests three days out, which pushes Fractions
    // down to index 1.
    assertEquals(midnightIn(2), saved.date.getTimeInMillis());
    assertEquals("Fractions", timetable.tests.get(1).name);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @org.junit.Test
  public void savingAnEditedHomeworkStoresItAtMidnightAndKeepsTheListByDate() {
    // An afternoon time, as the 12-hour clock field would have left at noon.
    SharedPreferences settings = storeTimetable(inDays(3, 15));
    // Type 0, position 0 opens the first homework, whose name fills the input.
    EditHomeworkTestActivity activity = open(0, 0);
    assertEquals("Exercises", activity.nameInput.getText().toString());

    activity.nameInput.setText("Exercises 1-5");
    activity.saveButton.performClick();

    Homework saved = stored(settings).homework.get(0);
    assertEquals("Exercises 1-5", saved.name);
    // Fields that are not edited keep their stored values.
    assertEquals("page 12", saved.details);
    assertEquals(0, saved.date.get(Calendar.HOUR_OF_DAY));
    assertEquals(0, saved.date.get(Calendar.MINUTE));
    // Essay, a day later, stays second after the save.
    assertEquals("Essay", stored(settings).homework.get(1).name);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @org.junit.Test
  public void removingATestDeletesOnlyThatOne() {
    SharedPreferences settings = storeTimetable(inDays(3, 0));
    // Type 1, position 0 is the test Fractions.
    EditHomeworkTestActivity activity = open(1, 0);

    activity.removeButton.performClick();

    Timetable timetable = stored(settings);
    assertEquals(1, timetable.tests.size());
    assertEquals("Decimals", timetable.tests.get(0).name);
    // Removing a test leaves the homework list untouched.
    assertEquals(2, timetable.homework.size());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @org.junit.Test
  public void savingWithAnEmptyNameShowsTheErrorAndStoresNothing() {
    SharedPreferences settings = storeTimetable(inDays(3, 0));
    // A raw JSON snapshot, compared as a string afterwards to show that nothing was written.
    String before = settings.getString("TIMETABLE2", null);
    EditHomeworkTestActivity activity = open(1, 1);

    activity.nameInput.setText("");
    activity.saveButton.performClick();

    assertEquals(activity.getString(R.string.set_name_or_description),
        activity.nameError.getError().toString());
    assertEquals(before, settings.getString("TIMETABLE2", null));
    // The activity stays open so the name can be corrected.
    assertFalse(activity.isFinishing());
  }

  @org.junit.Test
  public void listShowsTheStoredEntriesAndATapOpensThatOneForEditing() {
    storeTimetable(inDays(3, 0));
    // A bare host activity gives the adapter a context and records the activity it starts for
    // result.
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView list = new RecyclerView(host);
    list.setLayoutManager(new LinearLayoutManager(host));
    // Type 1 makes the adapter list the stored tests.
    list.setAdapter(new HomeworkTestAdapter(host, 1));
    host.setContentView(list, new FrameLayout.LayoutParams(-1, -1));
    // Measuring and laying out by hand makes the RecyclerView create its row views; without this
    // step, getChildAt returns null.
    list.measure(0, 0);
    list.layout(0, 0, 480, 800);

    assertEquals(2, list.getAdapter().getItemCount());
    TextView secondName = list.getChildAt(1).findViewById(R.id.homework_test_row_name);
    assertEquals("Decimals", secondName.getText().toString());

    list.getChildAt(1).performClick();

    // The row starts the edit screen for result, passing its type and position; the request code
    // here is 1.
    ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
    assertEquals(EditHomeworkTestActivity.class.getName(), started.intent.getComponent().getClassName());
    assertEquals(1, started.intent.getIntExtra("TYPE", -1));
    assertEquals(1, started.intent.getIntExtra("POSITION", -1));
    assertEquals(1, started.requestCode);
  }
}
