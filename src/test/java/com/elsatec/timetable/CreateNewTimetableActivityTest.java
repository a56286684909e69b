/*
 * Drives CreateNewTimetableActivity end to end under Robolectric by clicking and typing into its
 * views, then reads the timetable it saves as JSON under TIMETABLE1 in the SETTINGS preferences.
 * The helpers follow the activity's stage order: fillStart for times and numbers, setUp to move on
 * to subjects, addSubjects, fillWeek for the lesson grid, enterForEachSubject for rooms then
 * teachers, and finish for the name. Each test builds a fresh activity, and every click idles the
 * main looper so dialogs and stage changes settle before the next step.
 */
package com.elsatec.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.elsatec.timetable.creation2.SubjectDialog;
import com.elsatec.timetable.dialogs.YesNoDialog;
import com.elsatec.timetable.objects.Lesson;
import com.elsatec.timetable.objects.Timetable;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateNewTimetableActivityTest {
  private CreateNewTimetableActivity activity;

  private void idle() {
    // Runs the main-looper tasks due within the next two simulated seconds, so delayed UI work
    // finishes before the test acts again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    idle();
  }

  private void type(int id, String text) {
    ((EditText) activity.findViewById(id)).setText(text);
  }

  private void setUp(String lessons, int weeks, boolean roomsAndTeachers) {
    fillStart(lessons, weeks, roomsAndTeachers);
    click(R.id.creationSubmitFab); // goes on to the subjects
  }

  /** Stage 1: first lesson at 8:00 through the time picker, then the numbers and the switches. */
  private void fillStart(String lessons, int weeks, boolean roomsAndTeachers) {
    activity = Robolectric.buildActivity(CreateNewTimetableActivity.class).setup().get();
    // The first lesson time is entered through its picker dialog; 8:00 later shows up as 480
    // minutes.
    click(R.id.creationFirstLessonTime);
    TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateTime(8, 0);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    type(R.id.creationAmountOfLessons, lessons);
    type(R.id.creationLessonDurationTime, "45");
    type(R.id.creationShortBreakDuration, "10");
    ((Spinner) activity.findViewById(R.id.creationSetWeekType)).setSelection(weeks - 1);
    ((SwitchCompat) activity.findViewById(R.id.creationRoomsSwitch)).setChecked(roomsAndTeachers);
    ((SwitchCompat) activity.findViewById(R.id.creationTeachersSwitch)).setChecked(roomsAndTeachers);
    idle();
    click(R.id.creationSubmitFab); // computes the times
  }

  private void addSubjects(String... names) {
    for (String name : names) {
      click(R.id.creationAddSubjectFab);
      // Each add opens a fresh SubjectDialog, so the latest dialog is the one just opened;
      // subjects get card positions in the order added.
      SubjectDialog dialog = (SubjectDialog) ShadowDialog.getLatestDialog();
      ((EditText) dialog.findViewById(R.id.creationSubjectName)).setText(name);
      dialog.findViewById(R.id.creationSubjectDialogSubmitFab).performClick();
      idle();
    }
    click(R.id.creationSubjectNextFab);
  }

  /** Stage 3: taps the subject cards, one per lesson, day after day; subjects[lesson] each day. */
  private void fillWeek(int lessons, int... subjects) {
    // Five days per week, each taking lessons taps; the subject for a given lesson is the same on
    // every day.
    for (int day = 0; day < 5; day++) {
      for (int lesson = 0; lesson < lessons; lesson++) {
        RecyclerView cards = activity.findViewById(R.id.creationSetupRecyclerView);
        // The card is scrolled into view first, because findViewHolderForAdapterPosition returns
        // null for a position the list has not bound.
        cards.scrollToPosition(subjects[lesson]);
        idle();
        cards.findViewHolderForAdapterPosition(subjects[lesson]).itemView.performClick();
        idle();
      }
    }
  }

  /** Stages 4 and 5: with "same for every lesson of this subject", one entry per subject. */
  private void enterForEachSubject(String... values) {
    ((CheckBox) activity.findViewById(R.id.creationRoomsSelectForAll)).setChecked(true);
    // Values go to the subjects in their added order, as the tests' assertions expect.
    for (String value : values) {
      type(R.id.creationRoomsEditText, value);
      click(R.id.creationRoomsSend);
    }
  }

  private Timetable finish(String name) {
    type(R.id.creationLastName, name);
    click(R.id.creationLastSubmit);
    // The timetable is read back from slot 1, where CURRENT_TIMETABLE points after saving in the
    // first test.
    String json = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
        .getString("TIMETABLE1", null);
    return new Gson().fromJson(json, Timetable.class);
  }

  @Test
  public void createsOneWeekTimetable() {
    setUp("6", 1, false);
    addSubjects("Math", "Physics", "Art");
    // Each day reads Math, Physics, Art, Math, Physics, Art, so lesson 1 is Physics and lesson 5
    // Art on every day.
    fillWeek(6, 0, 1, 2, 0, 1, 2);
    // Thirty taps, 6 lessons on 5 days, bring the activity to stage 6.
    assertEquals(6, activity.stage);
    Timetable timetable = finish("Test");

    assertEquals(1, activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
        .getInt("CURRENT_TIMETABLE", 0));
    assertEquals("Test", timetable.name);
    assertEquals(1, timetable.weekdaysABCD);
    assertEquals(6, timetable.lessonsAmount);
    assertEquals(45, timetable.lessonDuration);
    assertEquals(10, timetable.primaryBreakTime);
    // 8:00 is 480 minutes; the first lesson ends 45 later at 525, and lesson 6 starts after five
    // 55-minute steps, 480 + 5 × 55 = 755.
    assertEquals(480, timetable.startTimes[0]);
    assertEquals(525, timetable.endTimes[0]);
    assertEquals(755, timetable.startTimes[5]);
    assertEquals("Art", timetable.weekday[0].friday[5].subject.name);
    assertEquals("Physics", timetable.weekday[0].monday[1].subject.name);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void eachWeekKeepsItsOwnRoomsAndTeachers() {
    // Two lessons, weeks A and B, with rooms and teachers both switched on.
    setUp("2", 2, true);
    addSubjects("Math", "Art");
    fillWeek(2, 0, 1);
    ((YesNoDialog) ShadowDialog.getLatestDialog()).yesButton.performClick(); // copy week A to B
    idle();
    // Accepting the copy moves the grid on to week B.
    assertEquals(2, activity.weekStep);
    shadowOf(activity).clickMenuItem(R.id.menu_check); // week B is the copy: done
    idle();
    // The four calls fill rooms for week A, rooms for week B, teachers for A, then teachers for B;
    // each lists Math then Art.
    enterForEachSubject("A1", "A2");
    enterForEachSubject("B1", "B2");
    enterForEachSubject("Mr A", "Ms A");
    enterForEachSubject("Mr B", "Ms B");
    Timetable timetable = finish("Test");

    assertEquals(2, timetable.weekdaysABCD);
    Lesson mathA = timetable.weekday[0].wednesday[0];
    Lesson artA = timetable.weekday[0].wednesday[1];
    Lesson mathB = timetable.weekday[1].wednesday[0];
    Lesson artB = timetable.weekday[1].wednesday[1];
    assertEquals("A1 A2 Mr A Ms A", mathA.room + " " + artA.room + " " + mathA.teacher + " " + artA.teacher);
    assertEquals("B1 B2 Mr B Ms B", mathB.room + " " + artB.room + " " + mathB.teacher + " " + artB.teacher);
  }

  @Test
  public void nextWeekLeavesNoDayPageOfTheWeekBefore() {
    setUp("2", 2, false);
    addSubjects("Math", "Art");
    fillWeek(2, 0, 1);
    ((YesNoDialog) ShadowDialog.getLatestDialog()).noButton.performClick(); // week B starts empty
    idle();
    // A single fragment left means the page of week A's last day was removed when week B began.
    assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    fillWeek(2, 1, 0);
    // Week B is filled with Art then Math, so its Monday opens with Art, unlike week A.
    assertEquals("Art", finish("Test").weekday[1].monday[0].subject.name);
  }

  @Test
  public void movingALaterLessonKeepsTheFirstLessonTime() {
    fillStart("6", 1, false);
    click(R.id.creationEditTimes);
    RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.creationDialogRecyclerView);
    // Row 2 is the third lesson; its start is changed to 10:00 through its own picker.
    rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.creationAdapterStartClick).performClick();
    TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateTime(10, 0);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertEquals("08:00", ((EditText) activity.findViewById(R.id.creationFirstLessonTime)).getText().toString());
  }

  @Test
  public void setupShowsEachMissingOrWrongValue() {
    activity = Robolectric.buildActivity(CreateNewTimetableActivity.class).setup().get();
    // Submitting with every field empty shows an error under each of the four inputs.
    click(R.id.creationSubmitFab);
    assertEquals(activity.getString(R.string.set_time_of_your_first_lesson), error(R.id.creationFirstLessonTimeLayout));
    assertEquals(activity.getString(R.string.set_number_of_your_lessons), error(R.id.creationAmountOfLessonsLayout));
    assertEquals(activity.getString(R.string.set_lesson_duration_time), error(R.id.creationLessonDurationTimeLayout));
    assertEquals(activity.getString(R.string.set_duration_of_your_primary_break), error(R.id.creationShortBreakDurationLayout));

    // 17 lessons is over the limit and a 0-minute lesson too short; 1 lesson is then below the
    // minimum of two.
    type(R.id.creationAmountOfLessons, "17");
    type(R.id.creationLessonDurationTime, "0");
    click(R.id.creationSubmitFab);
    assertEquals(activity.getString(R.string.lessons_are_limited), error(R.id.creationAmountOfLessonsLayout));
    assertEquals(activity.getString(R.string.lesson_must_last_atleast_1_min), error(R.id.creationLessonDurationTimeLayout));
    type(R.id.creationAmountOfLessons, "1");
    click(R.id.creationSubmitFab);
    assertEquals(activity.getString(R.string.you_must_have_atleast_two_lessons), error(R.id.creationAmountOfLessonsLayout));
    // With errors shown the activity stays at stage 1 and computes no start times.
    assertEquals(1, activity.stage);
    assertNull(activity.startTimes);
  }

  private String error(int layout) {
    CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
    return error == null ? null : error.toString();
  }
}
