/*
 * Checks that the SilentMode receiver switches the ringer to vibrate for lessons and back to
 * normal in breaks, and that it chains one exact alarm to the next lesson start or end. Each test
 * sets the local time with SchoolDay, stores a one-week timetable, then calls handleTimetable or
 * delivers the receiver's intent; fireAlarmAt replays the pending alarm at later times. Before
 * each test, silent mode is turned on with type 0, which these tests expect to mean vibrate, and
 * notification policy access is granted.
 */
package com.elsatec.timetable.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.elsatec.timetable.objects.Timetable;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SilentModeTest {
  private final TimeZone zone = TimeZone.getDefault();
  private final Context context = RuntimeEnvironment.getApplication();
  private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  /**
   * The same preferences file that SchoolDay.store writes to.
   */
  private final SharedPreferences settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

  @Before
  public void silentModeOnWithVibrate() {
    settings.edit().putBoolean("SILENT_MODE", true).putInt("SILENT_MODE_TYPE", 0).apply();
    // Policy access is granted on Robolectric's NotificationManager, so ringer changes are not
    // refused for lack of it.
    shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .setNotificationPolicyAccessGranted(true);
  }

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  /**
   * Sets the local time and delivers the pending silent-mode alarm, as AlarmManager would. Alarms
   * come minutes apart, and the receiver ignores a repeat within 75 ms of the wall clock, which
   * Robolectric's clock does not move.
   */
  private void fireAlarmAt(int minuteOfDay) throws InterruptedException {
    SchoolDay.setTime(minuteOfDay);
    Thread.sleep(100);
    // Peeking leaves the alarm in place; its saved intent is what the system would deliver.
    Intent alarm = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
    new SilentMode().onReceive(context, alarm);
  }

  private void assertNextAlarm(int daysFromToday, int minuteOfDay) {
    ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    // Compared within one second.
    assertEquals(SchoolDay.at(daysFromToday, minuteOfDay).getTimeInMillis(), alarm.triggerAtTime, 1000);
    // exact, or the system may deliver it after the lesson has begun
    assertEquals(0, alarm.getWindowLengthMs());
  }

  @Test
  public void vibratesDuringLessonsAndRingsInBreaks() throws InterruptedException {
    // 7:30, before the first lesson.
    SchoolDay.setTime(7 * 60 + 30);
    // Math in slot 0 (8:00 to 8:45), a free slot 1, and Art in slot 2 (9:50 to 10:35).
    Timetable timetable = SchoolDay.timetable(SchoolDay.isoDay(0), SchoolDay.MATH, null, SchoolDay.ART);
    SchoolDay.store(context, timetable);
    // At 7:30 no lesson is running, so the ringer stays normal and the alarm targets 480, the 8:00
    // start.
    new SilentMode().handleTimetable(context, timetable);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    assertNextAlarm(0, 480);

    // At Math's start the ringer goes to vibrate, and the next alarm is its end at 525, 8:45.
    fireAlarmAt(480);
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    assertNextAlarm(0, 525);

    // the second hour is free, so the next alarm is the third lesson's start
    fireAlarmAt(525);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    assertNextAlarm(0, 590);

    // Art starts at 590, 9:50, and the next alarm is its end at 635, 10:35.
    fireAlarmAt(590);
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    assertNextAlarm(0, 635);

    // after the last lesson, until tomorrow's first
    fireAlarmAt(635);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    assertNextAlarm(1, 480);
  }

  @Test
  public void skipsADayWithNoLesson() {
    SchoolDay.setTime(8 * 60 + 10);
    SchoolDay.store(context, SchoolDay.timetable(SchoolDay.isoDay(1), SchoolDay.MATH, SchoolDay.MATH));
    // Delivered by hand at 8:10 with the same extra the tests above use; today has no lesson, so
    // nothing is silenced and the alarm moves to tomorrow's 8:00 start.
    new SilentMode().onReceive(context, new Intent(context, SilentMode.class).putExtra("ID", 155));
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    assertNextAlarm(1, 480);
  }

  @Test
  public void aRepeatedBroadcastKeepsTheLessonSilent() {
    SchoolDay.setTime(8 * 60 + 10);
    SchoolDay.store(context, SchoolDay.timetable(SchoolDay.isoDay(0), SchoolDay.MATH));
    Intent alarm = new Intent(context, SilentMode.class).putExtra("ID", 155);
    new SilentMode().onReceive(context, alarm);
    // Sent again at once, inside the 75 ms window, without switching the ringer back or moving the
    // alarm off the lesson's end at 525.
    new SilentMode().onReceive(context, alarm);
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    assertNextAlarm(0, 525);
  }

  @Test
  public void lessonProgressAloneKeepsItsAlarmAndLeavesTheRingerAsTheUserSetIt() throws InterruptedException {
    // Silent mode is off, but lesson progress stays on.
    settings.edit().putBoolean("SILENT_MODE", false)
        .putBoolean("NOTIFICATIONS_ENABLED", true).putBoolean("LESSON_PROGRESS_ENABLED", true).apply();
    // 8:50, in the break between the two Math lessons.
    SchoolDay.setTime(8 * 60 + 50);
    Timetable timetable = SchoolDay.timetable(SchoolDay.isoDay(0), SchoolDay.MATH, SchoolDay.MATH);
    SchoolDay.store(context, timetable);
    // as the main screen applies the settings when it loads the timetable
    new SilentMode().handleTimetable(context, timetable);
    // Restoring normal mode still leaves an alarm pending for 535, the 8:55 start of the second
    // Math lesson.
    new SilentMode().restoreNormalMode(context);
    assertNextAlarm(0, 535);

    // Set by the user; the alarm at the lesson start must leave it untouched.
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    fireAlarmAt(535);
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
  }

  @Test
  public void doesNothingInHolidaysMode() throws InterruptedException {
    SchoolDay.setTime(7 * 60 + 30);
    Timetable timetable = SchoolDay.timetable(SchoolDay.isoDay(0), SchoolDay.MATH);
    SchoolDay.store(context, timetable);
    new SilentMode().handleTimetable(context, timetable);
    // Holidays are switched on only after the 8:00 alarm has been set.
    settings.edit().putBoolean("HOLIDAYS", true).apply();

    fireAlarmAt(480);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    // Delivering the alarm in holidays leaves no new alarm pending.
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
  }
}
