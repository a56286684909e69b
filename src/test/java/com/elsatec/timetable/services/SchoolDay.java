package com.elsatec.timetable.services;

import android.content.Context;

import com.elsatec.timetable.objects.Day;
import com.elsatec.timetable.objects.Lesson;
import com.elsatec.timetable.objects.Subject;
import com.elsatec.timetable.objects.Timetable;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Robolectric's clock does not reach java.util.Calendar, which the services and widgets read, so
 * tests set the local time of day through the default time zone.
 */
public final class SchoolDay {
  public static final Subject MATH = new Subject("Math", 0xFF1565C0);
  public static final Subject ART = new Subject("Art", 0xFFFF8F00);

  /**
   * Local time becomes the given minute of some day, 30 seconds in. The day is the one whose noon
   * lies within 12 hours of now, so that every minute of a test falls on the same day.
   */
  public static void setTime(int minuteOfDay) {
    long noonOffset = 720 * 60000L - System.currentTimeMillis() % 86400000L;
    if (noonOffset >= 43200000L) noonOffset -= 86400000L;
    if (noonOffset < -43200000L) noonOffset += 86400000L;
    TimeZone.setDefault(new SimpleTimeZone((int) (noonOffset + (minuteOfDay - 720) * 60000L + 30000L), "School"));
  }

  /** The day the given number of days from today, 1 Monday to 7 Sunday. */
  public static int isoDay(int daysFromToday) {
    Calendar day = midnight(daysFromToday);
    return (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
  }

  /** The given minute of the day that lies the given number of days from today. */
  public static Calendar at(int daysFromToday, int minuteOfDay) {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_MONTH, daysFromToday);
    day.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
    day.set(Calendar.MINUTE, minuteOfDay % 60);
    day.set(Calendar.SECOND, 0);
    day.set(Calendar.MILLISECOND, 0);
    return day;
  }

  public static Calendar midnight(int daysFromToday) {
    return at(daysFromToday, 0);
  }

  /** One week of three lessons, 8:00-8:45, 8:55-9:40 and 9:50-10:35; lessons only on isoDay. */
  public static Timetable timetable(int isoDay, Subject... lessons) {
    Day[] weeks = {new Day(3, true)};
    for (int i = 0; i < lessons.length; i++) {
      if (lessons[i] != null) weeks[0].setLesson(new Lesson(lessons[i]), isoDay, i);
    }
    return new Timetable("School", weeks, new int[] {480, 535, 590}, new int[] {525, 580, 635},
        true, 3, 45, 10, 1);
  }

  /** Stores the timetable in slot 1 and makes it the current one, as the app does. */
  public static void store(Context context, Timetable timetable) {
    context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
        .putString("TIMETABLE1", new Gson().toJson(timetable))
        .putInt("CURRENT_TIMETABLE", 1)
        .apply();
  }

  private SchoolDay() {}
}
