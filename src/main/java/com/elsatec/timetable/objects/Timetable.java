/*
 * Holds a timetable as one Day per rotating week, along with lesson times, lesson count and week
 * settings. Every subject, teacher and room query walks the same grid: weeks 0 to weekdaysABCD-1,
 * days 1 to 5, or 1 to 7 when weekend is set, and lessons 0 to lessonsAmount-1. weekday therefore
 * needs at least weekdaysABCD entries, each with lessonsAmount slots per walked day. The subject
 * methods match lessons by subject name and change them in place. currentWeek and
 * getNextSubjectDay work out which rotating week applies.
 */
package com.elsatec.timetable.objects;

import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Timetable {
  public String name;
  /**
   * Index 0 is rotating week 1.
   */
  public Day[] weekday;
  /**
   * Reference point for counting rotating weeks; when null, week 1 is always current.
   */
  public Calendar weekStart;
  public int[] startTimes;
  public int[] endTimes;
  public boolean weekend;
  /**
   * Number of rotating weeks; 1 means no rotation.
   */
  public int weekdaysABCD;
  public int lessonsAmount;
  public int lessonDuration;
  public List<Test> tests;
  public int primaryBreakTime;
  public List<Homework> homework;

  //default constructor
  public Timetable() {
  }

  public Timetable(String name, Day[] weekday, int[] startTimes, int[] endTimes, boolean weekend, int lessonsAmount, int lessonDuration, int primaryBreakTime, int weekdaysABCD) {
    this.name = name;
    this.weekday = weekday;
    this.startTimes = startTimes;
    this.endTimes = endTimes;
    this.weekend = weekend;
    this.lessonsAmount = lessonsAmount;
    this.lessonDuration = lessonDuration;
    this.primaryBreakTime = primaryBreakTime;
    this.weekdaysABCD = weekdaysABCD;
  }

  /**
   * Counts whole weeks since weekStart and maps them onto 1 to weekdaysABCD. For example, with 2
   * weeks and a start 17 days ago, diff is 2 and the result is 2 % 2 + 1 = 1.
   */
  public int currentWeek() {
    if (weekStart == null) {
      return 1;
    } else {
      if (weekdaysABCD == 1) {
        // With a single week the start no longer matters, so this read also clears it.
        weekStart = null;
        return 1;
      } else {
        Calendar now = Calendar.getInstance();
        long diff = (now.getTimeInMillis() - weekStart.getTimeInMillis()) / DateUtils.WEEK_IN_MILLIS;
        if (now.getTimeInMillis() - weekStart.getTimeInMillis() >= 0) {
          Log.e("RETURNING WEEK", ((int) (diff % weekdaysABCD)) + "1");
          return ((int) (diff % weekdaysABCD)) + 1;
        } else {
          Log.e("RETURNING WEEK REVERS", ((int) (diff % weekdaysABCD)) + "" + weekdaysABCD);
          return ((int) (diff % weekdaysABCD)) + weekdaysABCD;
        }
      }
    }
  }

  /**
   * Empties every slot whose subject name equals subjectName. Lessons with no subject are left
   * alone.
   */
  public void removeSubjects(String subjectName) {
    int weeks = weekdaysABCD;
    int amount = lessonsAmount;
    int days = weekend ? 7 : 5;
    if (weekday != null) {
      for (int w = 0; w < weeks; w++) {
        for (int d = 1; d <= days; d++) {
          for (int l = 0; l < amount; l++) {
            if (weekday[w].getLesson(d, l) != null) {
              if (weekday[w].getLesson(d, l).subject != null && weekday[w].getLesson(d, l).subject.name
                  .equals(subjectName)) {
                weekday[w].setLesson(null, d, l);

              }
            }
          }
        }
      }
    }
  }

  public void editSubjects(String subjectName, Subject subject, String room, String teacher) {
    int weeks = weekdaysABCD;
    int amount = lessonsAmount;
    int days = weekend ? 7 : 5;
    if (weekday != null) {
      for (int w = 0; w < weeks; w++) {
        for (int d = 1; d <= days; d++) {
          for (int l = 0; l < amount; l++) {
            if (weekday[w].getLesson(d, l) != null) {
              if (weekday[w].getLesson(d, l).subject != null && weekday[w].getLesson(d, l).subject.name
                  .equals(subjectName)) {
                // Each match gets its own copy of the given subject, so later changes to the
                // caller's object do not reach the timetable. Room and teacher are overwritten
                // even when the new values are null.
                Subject newSubjectEntry = new Subject();
                newSubjectEntry.name = subject.name;
                newSubjectEntry.color = subject.color;
                newSubjectEntry.shortName = subject.shortName;
                weekday[w].getLesson(d, l).subject = newSubjectEntry;
                weekday[w].getLesson(d, l).room = room;
                weekday[w].getLesson(d, l).teacher = teacher;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the color of the first match in week, then day, then lesson order.
   */
  public int getSubjectColor(String subjectName) {
    int weeks = weekdaysABCD;
    int amount = lessonsAmount;
    int days = weekend ? 7 : 5;
    if (weekday != null) {
      for (int w = 0; w < weeks; w++) {
        for (int d = 1; d <= days; d++) {
          for (int l = 0; l < amount; l++) {
            if (weekday[w].getLesson(d, l) != null) {
              // A lesson with a null subject is skipped; 0 is returned when the name is not
              // found.
              if (weekday[w].getLesson(d, l).subject != null && weekday[w].getLesson(d, l).subject.name.equals(subjectName)) {
                return weekday[w].getLesson(d, l).subject.color;
              }
            }
          }
        }
      }
    }
    return 0;
  }

  /**
   * Changes only the color, in place, on every lesson whose subject has that name.
   */
  public void setSubjectColor(String subjectName, int color) {
    int weeks = weekdaysABCD;
    int amount = lessonsAmount;
    int days = weekend ? 7 : 5;
    if (weekday != null) {
      for (int w = 0; w < weeks; w++) {
        for (int d = 1; d <= days; d++) {
          for (int l = 0; l < amount; l++) {
            if (weekday[w].getLesson(d, l) != null) {
              if (weekday[w].getLesson(d, l).subject != null && weekday[w].getLesson(d, l).subject.name
                  .equals(subjectName)) {
                weekday[w].getLesson(d, l).subject.color = color;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Collects distinct subject names in the order first met.
   */
  public List<String> getSubjectsName() {
    int weeks = weekdaysABCD;
    int amount = lessonsAmount;
    int days = weekend ? 7 : 5;
    List<String> subjects = new ArrayList<>();
    if (weekday != null) {
      for (int w = 0; w < weeks; w++) {
        for (int d = 1; d <= days; d++) {
          for (int l = 0; l < amount; l++) {
            if (weekday[w].getLesson(d, l) != null && weekday[w].getLesson(d, l).subject != null) {
              // Like the teacher and room lists, a lesson with a null subject is skipped here.
              if (!subjects.contains(weekday[w].getLesson(d, l).subject.name)) {
                subjects.add(weekday[w].getLesson(d, l).subject.name);
              }
            }
          }
        }
      }
    }
    return subjects;
  }

  /**
   * Collects distinct non-null teachers in first-seen order. A lesson with a teacher but no
   * subject still counts.
   */
  public List<String> getTeachersName() {
    int weeks = weekdaysABCD;
    int amount = lessonsAmount;
    int days = weekend ? 7 : 5;
    List<String> teachers = new ArrayList<>();
    if (weekday != null) {
      for (int w = 0; w < weeks; w++) {
        for (int d = 1; d <= days; d++) {
          for (int l = 0; l < amount; l++) {
            if (weekday[w].getLesson(d, l) != null) {
              if (weekday[w].getLesson(d, l).teacher != null) {
                if (!teachers.contains(weekday[w].getLesson(d, l).teacher)) {
                  teachers.add(weekday[w].getLesson(d, l).teacher);
                }
              }
            }
          }
        }
      }
    }
    return teachers;
  }

  /**
   * Collects distinct non-null rooms the same way as the teacher list.
   */
  public List<String> getRoomsName() {
    int weeks = weekdaysABCD;
    int amount = lessonsAmount;
    int days = weekend ? 7 : 5;
    List<String> rooms = new ArrayList<>();
    if (weekday != null) {
      for (int w = 0; w < weeks; w++) {
        for (int d = 1; d <= days; d++) {
          for (int l = 0; l < amount; l++) {
            if (weekday[w].getLesson(d, l) != null) {
              if (weekday[w].getLesson(d, l).room != null) {
                if (!rooms.contains(weekday[w].getLesson(d, l).room)) {
                  rooms.add(weekday[w].getLesson(d, l).room);
                }
              }
            }
          }
        }
      }
    }
    return rooms;
  }

  // Returns how many days ahead the subject is next taught, starting from the day after the given one
  public int getNextSubjectDay(String subjectName, int currentlySelectedWeek, int day) {
    int lessonCount = 0;
    int days = weekend ? 7 : 5;
    int offset;
    // The search starts on the day after day. offset counts calendar days from day to the day
    // being scanned.
    int weekDay = day + 1;
    // One-based, as the weekday[currentWeek - 1] lookups require.
    int currentWeek = currentlySelectedWeek;
    if (weekDay > days) {
      // On a five-day timetable the weekend is skipped. From Friday (5), weekDay 6 gives offset 3
      // to Monday, from Saturday 2, and from Sunday 1.
      if (days == 5) {
        if (weekDay == 6) offset = 3;
        else if (weekDay == 7) offset = 2;
        else offset = 1;
      } else {
        offset = 1;
      }
      // Moving on to Monday also moves to the next rotating week.
      currentWeek = currentWeek + 1;
      weekDay = 1;
    } else {
      offset = 1;
    }
    // Past the last rotating week, the search wraps to week 1.
    if (currentWeek > weekdaysABCD) {
      currentWeek = 1;
      weekDay = 1;
    }
    // Scans lesson by lesson. Each finished day adds one to offset, and wrapping a five-day week
    // adds two more for the weekend. For example, from Monday with the subject first on Wednesday,
    // Tuesday is scanned at offset 1 and the match returns 2.
    do {
      if (weekday[currentWeek - 1].getLesson(weekDay, lessonCount) != null && weekday[currentWeek - 1].getLesson(
          weekDay,
          lessonCount
      ).subject != null && weekday[currentWeek - 1].getLesson(weekDay, lessonCount).subject.name.equals(subjectName)) {
        return offset;
      }
      lessonCount++;
      if (lessonCount == lessonsAmount) {
        weekDay++;
        offset++;
        lessonCount = 0;
      }
      if (weekDay > days) {
        if (days == 5) {
          offset = offset + 2;
        }
        currentWeek = currentWeek + 1;
        weekDay = 1;
      }
      if (currentWeek > weekdaysABCD) {
        currentWeek = 1;
        weekDay = 1;
      }
    } while (offset <= 64);
    return 7;
  }
}
