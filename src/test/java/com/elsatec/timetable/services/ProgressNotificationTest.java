/*
 * Checks the lesson-progress notification at 8:15, during a double Math lesson stored through
 * SchoolDay. Scheduling posts an ongoing notification with id 554, giving the subject, the time
 * left and the progress, and sets a one-minute repeating alarm. Replaying that alarm's intent at a
 * later time removes both. SchoolDay.setTime changes the default time zone, so the zone is put
 * back after each test.
 */
package com.elsatec.timetable.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ProgressNotificationTest {
  /**
   * Captured when the test instance is built, before setTime has changed anything.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private final Context context = RuntimeEnvironment.getApplication();

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  @Test
  public void showsSubjectRemainingTimeAndProgressUntilTheLessonEnds() {
    // 8:15, 15 minutes into the 8:00 to 9:40 span.
    SchoolDay.setTime(8 * 60 + 15);
    context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
        .putBoolean("NOTIFICATIONS_ENABLED", true).putBoolean("LESSON_PROGRESS_ENABLED", true).apply();
    // a double Math lesson, 8:00 to 9:40
    SchoolDay.store(context, SchoolDay.timetable(SchoolDay.isoDay(0), SchoolDay.MATH, SchoolDay.MATH, SchoolDay.ART));
    new ProgressNotification().scheduleNotification(context, 0);

    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(notifications).getNotification(554);
    assertEquals("Math", notification.extras.getString(Notification.EXTRA_TITLE));
    // 9:40 minus 8:15 is 85 minutes, shown as 1h 25min.
    assertEquals("Remaining time: 1h 25min", notification.extras.getString(Notification.EXTRA_TEXT));
    // 15 minutes of the 100-minute span have passed.
    assertEquals(15, notification.extras.getInt(Notification.EXTRA_PROGRESS));
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertTrue((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    ScheduledAlarm update = shadowOf(alarms).peekNextScheduledAlarm();
    // The notification is refreshed every minute.
    assertEquals(60000, update.interval);

    // the minute update after the lesson removes the notification and its alarm
    SchoolDay.setTime(8 * 60 + 50);
    // Robolectric never fires alarms, so the intent saved in the alarm's PendingIntent is
    // delivered by hand.
    Intent tick = shadowOf(update.operation).getSavedIntent();
    new ProgressNotification().onReceive(context, tick);
    assertNull(shadowOf(notifications).getNotification(554));
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
  }
}
