/*
 * Checks Timetable against a small two-week rotation that twoWeeks builds afresh for each test, so
 * one test's edits never reach another. The tests cover a Gson round trip like the one used to
 * store settings, which rotation week today falls in relative to weekStart, how many days ahead a
 * subject is next taught, and subject edits and removals across every lesson.
 */
package com.elsatec.timetable.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest {
  /**
   * ARGB colours; later assertions compare lesson colours against these fields.
   */
  private final Subject math = new Subject("Math", 0xFF0000FF);
  private final Subject art = new Subject("Art", 0xFFFF0000);

  /** Two five-day weeks of three lessons: Math on Monday of week 1, Art on Wednesday of both. */
  private Timetable twoWeeks() {
    Day[] weeks = {new Day(3, false), new Day(3, false)};
    // Arguments after the lesson are the weekday, 1 for Monday, and the lesson slot from 0: Math
    // takes slot 0 on Monday, and Art takes slot 1 on Wednesday of week 1 and slot 2 on Wednesday
    // of week 2.
    weeks[0].setLesson(new Lesson(math), 1, 0);
    weeks[0].setLesson(new Lesson(art), 3, 1);
    weeks[1].setLesson(new Lesson(art), 3, 2);
    return new Timetable("School", weeks, new int[] {480, 535, 590}, new int[] {525, 580, 635},
        false, 3, 45, 10, 2);
  }

  @Test
  public void survivesGsonRoundTripAsStoredInSettings() {
    Timetable timetable = twoWeeks();
    // set leaves the current milliseconds in place, and those do not survive the round trip.
    Calendar due = Calendar.getInstance();
    due.set(2026, Calendar.DECEMBER, 21, 0, 0, 0);
    timetable.homework = new ArrayList<>();
    timetable.homework.add(new Homework("Math", "Exercises", due, "page 12", math.color));
    timetable.tests = new ArrayList<>();
    timetable.tests.add(new com.elsatec.timetable.objects.Test("Art", "Colours", due, "", art.color));

    // Serialized and parsed the way the settings store it, so every field must be something Gson
    // can rebuild.
    Timetable read = new Gson().fromJson(new Gson().toJson(timetable), Timetable.class);

    assertEquals("School", read.name);
    assertEquals(2, read.weekdaysABCD);
    assertEquals(590, read.startTimes[2]);
    assertEquals("Math", read.weekday[0].getLesson(1, 0).subject.name);
    assertEquals("Art", read.weekday[1].getLesson(3, 2).subject.name);
    // An empty slot has to stay null, not turn into an empty lesson.
    assertNull(read.weekday[1].getLesson(1, 0));
    assertEquals("page 12", read.homework.get(0).details);
    // Gson's Calendar format has no milliseconds, so only whole seconds are compared.
    assertEquals(due.getTimeInMillis() / 1000, read.homework.get(0).date.getTimeInMillis() / 1000);
    assertEquals(art.color, read.tests.get(0).color);
  }

  @Test
  public void currentWeekCountsWholeWeeksOfTheRotation() {
    Timetable timetable = twoWeeks();
    timetable.weekdaysABCD = 3;
    // No weekStart has been set yet, and the result is week 1.
    assertEquals(1, timetable.currentWeek());

    // 16 days back holds two whole weeks, so today is in week 3; 22 days holds three, and in a
    // three-week rotation that wraps back to week 1.
    timetable.weekStart = daysFromNow(-16);
    assertEquals(3, timetable.currentWeek());
    timetable.weekStart = daysFromNow(-22);
    assertEquals(1, timetable.currentWeek());

    // Before weekStart the weeks count backwards from the last one.
    timetable.weekStart = daysFromNow(3);
    // Three days before weekStart is still in the week before it, which is the last week, week 3;
    // ten days before is one week further back, week 2.
    assertEquals(3, timetable.currentWeek());
    timetable.weekStart = daysFromNow(10);
    assertEquals(2, timetable.currentWeek());

    timetable.weekdaysABCD = 1;
    assertEquals(1, timetable.currentWeek());
    assertNull(timetable.weekStart);
  }

  @Test
  public void nextSubjectDaySkipsTheWeekendAndWrapsTheRotation() {
    Timetable timetable = twoWeeks();
    // Friday of week 2 to Monday of week 1: over the weekend and past the last week.
    assertEquals(3, timetable.getNextSubjectDay("Math", 2, 5));
    // Tuesday of week 1: week 2 has no Math, so Monday of week 1 comes again in 13 days.
    assertEquals(13, timetable.getNextSubjectDay("Math", 1, 2));
    // Monday of week 1 to Wednesday of the same week.
    assertEquals(2, timetable.getNextSubjectDay("Art", 1, 1));
    // A subject that is never taught.
    assertEquals(7, timetable.getNextSubjectDay("History", 1, 1));
  }

  @Test
  public void editAndRemoveSubjectsChangeEveryLessonOfThatSubject() {
    Timetable timetable = twoWeeks();
    Subject drawing = new Subject("Drawing", 0xFF00FF00);
    drawing.shortName = "Dr";
    // Arguments are the old subject name, then the replacement subject, room and teacher given to
    // every lesson of that subject.
    timetable.editSubjects("Art", drawing, "B12", "Mr Gray");

    Lesson first = timetable.weekday[0].getLesson(3, 1);
    Lesson second = timetable.weekday[1].getLesson(3, 2);
    assertEquals("Drawing", first.subject.name);
    assertEquals("Dr", second.subject.shortName);
    assertEquals("B12", second.room);
    assertEquals("Mr Gray", first.teacher);
    // Each edited lesson holds its own Subject, so recolouring the first leaves the second at the
    // new green.
    first.subject.color = 1;
    assertEquals(0xFF00FF00, second.subject.color);
    assertEquals("Math", timetable.weekday[0].getLesson(1, 0).subject.name);

    // Removal empties the slots rather than keeping subject-less lessons, and Math is then the
    // only name left.
    timetable.removeSubjects("Drawing");
    assertNull(timetable.weekday[0].getLesson(3, 1));
    assertNull(timetable.weekday[1].getLesson(3, 2));
    assertEquals(java.util.List.of("Math"), timetable.getSubjectsName());
  }

  @Test
  public void lessonsWithoutASubjectAreSkipped() {
    Timetable timetable = twoWeeks();
    // Lessons without a subject on Monday and Tuesday of week 1, met before Art in each search.
    timetable.weekday[0].setLesson(new Lesson(), 1, 1);
    timetable.weekday[0].setLesson(new Lesson(), 2, 0);
    // The colour search gets past the two subject-less lessons and still finds Art.
    assertEquals(art.color, timetable.getSubjectColor("Art"));
    // The subject-less lessons add no entry to the list of names.
    assertEquals(java.util.List.of("Math", "Art"), timetable.getSubjectsName());
    // From Monday of week 1, Art is still found on Wednesday, two days ahead.
    assertEquals(2, timetable.getNextSubjectDay("Art", 1, 1));
  }

  /**
   * DAY_OF_YEAR arithmetic crosses year ends and keeps the current time of day.
   */
  private static Calendar daysFromNow(int days) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_YEAR, days);
    return calendar;
  }
}
