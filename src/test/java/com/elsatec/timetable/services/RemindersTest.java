/*
 * Checks the daily homework and test reminders at 18:00. Each test stores a timetable with due
 * items, sets the daily alarm, checks its time and daily repeat, then delivers the alarm's intent
 * by hand. Homework goes through job 2 to HomeworkService, which the test runs itself, while tests
 * post their notification straight from the receiver. Both notifications open MainActivity with
 * their own id as an extra.
 */
package com.elsatec.timetable.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.Timetable;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
  private final TimeZone zone = TimeZone.getDefault();
  private final Context context = RuntimeEnvironment.getApplication();
  private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  private final NotificationManager notifications =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  /**
   * A one-week timetable with Math as today's first lesson, built fresh before each test.
   */
  private Timetable timetable;

  @Before
  public void at18WithRemindersOn() {
    // Local time 18:00, when the reminders are due.
    SchoolDay.setTime(18 * 60);
    context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
        .putBoolean("NOTIFICATIONS_ENABLED", true).putBoolean("HOMEWORK_ENABLED", true)
        .putBoolean("TESTS_ENABLED", true).apply();
    timetable = SchoolDay.timetable(SchoolDay.isoDay(0), SchoolDay.MATH);
  }

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  /** The daily alarm set for 18:00, and the intent it delivers. */
  private Intent dailyAlarmAt18() {
    ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    // Both setAlarm and scheduleAlarm are given today's 18:00, and the alarm must trigger at
    // exactly that time.
    assertEquals(SchoolDay.at(0, 18 * 60).getTimeInMillis(), alarm.triggerAtTime);
    assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
    // Robolectric does not fire alarms, so the caller passes this intent to onReceive itself.
    return shadowOf(alarm.operation).getSavedIntent();
  }

  private void assertOpensMainActivity(Notification notification, int extra) {
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    // The default of -1 makes a missing extra fail against the expected id.
    assertEquals(extra, tap.getIntExtra("NOTIFICATION", -1));
  }

  @Test
  public void homeworkReminderCountsHomeworkDueWithinHomeworkDays() {
    // Homework due today, tomorrow and in three days; the title expects only one of the three to
    // be counted.
    timetable.homework = Arrays.asList(
        new Homework("Math", "Due today", SchoolDay.midnight(0), "", 0),
        new Homework("Math", "Due tomorrow", SchoolDay.midnight(1), "", 0),
        new Homework("Art", "Due later", SchoolDay.midnight(3), "", 0));
    SchoolDay.store(context, timetable);
    new HomeworkNotification().setAlarm(context, SchoolDay.at(0, 18 * 60));

    new HomeworkNotification().onReceive(context, dailyAlarmAt18());
    JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // The receiver only enqueues job 2, so the test checks that the job is aimed at
    // HomeworkService.
    assertEquals(HomeworkService.class.getName(), jobs.getPendingJob(2).getService().getClassName());
    // Runs the service's work on the test thread, since the pending job is not run here.
    Robolectric.setupService(HomeworkService.class).onHandleWork(new Intent());

    Notification notification = shadowOf(notifications).getNotification(2);
    // The notification id 2 matches the id the tap intent carries.
    assertEquals("1 homework to finish", notification.extras.getString(Notification.EXTRA_TITLE));
    assertOpensMainActivity(notification, 2);
  }

  @Test
  public void testReminderCountsTestsDueWithinTheSpacedTestsDays() {
    timetable.tests = Arrays.asList(
        new com.elsatec.timetable.objects.Test("Math", "Fractions", SchoolDay.midnight(1), "", 0),
        new com.elsatec.timetable.objects.Test("Art", "Colours", SchoolDay.midnight(3), "", 0),
        new com.elsatec.timetable.objects.Test("Art", "Shapes", SchoolDay.midnight(4), "", 0));
    SchoolDay.store(context, timetable);
    // The key is used exactly as written. The tests fall 1, 3 and 4 days ahead, and the title
    // below expects 2 of them.
    context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putInt(" TESTS_DAYS", 3).apply();
    new TestNotification().scheduleAlarm(context, SchoolDay.at(0, 18 * 60));

    new TestNotification().onReceive(context, dailyAlarmAt18());

    Notification notification = shadowOf(notifications).getNotification(3);
    assertEquals("2 tests to write", notification.extras.getString(Notification.EXTRA_TITLE));
    assertOpensMainActivity(notification, 3);
  }
}
