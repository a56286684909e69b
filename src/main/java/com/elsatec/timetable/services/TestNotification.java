/*
 * Schedules, cancels and handles a daily repeating broadcast about upcoming tests. scheduleAlarm
 * and cancelAlarm build the same broadcast PendingIntent, request code 3 aimed at this receiver,
 * so a cancel matches what was scheduled. Each firing runs onReceive, which reads the SETTINGS
 * preferences and either builds the notification through showNotification and countDueTests or
 * cancels the alarm. The value 3 is reused as alarm request code, channel id, notification id and
 * the extra handed to MainActivity.
 */
package com.elsatec.timetable.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Test;
import com.elsatec.timetable.objects.Timetable;

import java.util.Calendar;

/**
 * Receiver for the daily test alarm; it posts one summary notification counting tests due within
 * the configured number of days, or cancels the alarm when the settings turn test reminders off.
 */
public class TestNotification extends BroadcastReceiver {

    public void cancelAlarm(Context context) {
        final Intent alarmIntent = new Intent(context, TestNotification.class);
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 3 and the same component must match scheduleAlarm.
        final PendingIntent pending = PendingIntent.getBroadcast(context, 3, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (manager != null) {
            manager.cancel(pending);
        }
        pending.cancel();
        Log.e("TEST ALARM CANCELED", "YE");
    }

    public void scheduleAlarm(Context context, Calendar time) {
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pending = PendingIntent.getBroadcast(context, 3, new Intent(context, TestNotification.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (manager != null) {
            // RTC alarms do not wake the device; the first firing is at time and then about once a
            // day, and setting it again with the same PendingIntent replaces the earlier schedule.
            manager.setRepeating(AlarmManager.RTC, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
        }
        Log.e("TEST ALARM SET", "YE");
    }

    private int countDueTests(SharedPreferences sharedPreferences, Timetable timetable) {
        final Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);
        int daysLeft, count = 0;
        for (Test test : timetable.tests) {
            long difference = test.date.getTimeInMillis() - currentDate.getTimeInMillis();
            // Whole days are cut toward zero, e.g. a test two days ahead at midnight gives
            // 172800000 ms, so 2, while one 15 hours ahead gives 0.
            daysLeft = (int) (difference / (24 * 60 * 60 * 1000));
            // Past dates are pulled one lower, e.g. a test one hour ago gives 0 and then -1, so a
            // past test never passes the daysLeft > 0 check.
            if (difference < 0) {
                daysLeft--;
            }
            // The settings page writes this key with a leading space.
            if (sharedPreferences.getInt(" TESTS_DAYS", 2) >= daysLeft) {
                // Only tests from tomorrow up to TESTS_DAYS days ahead are counted; with the
                // default 2, days 1 and 2 count and a test today (0) does not.
                if (daysLeft > 0) count++;
            }
        }
        return count;
    }

    private void showNotification(Context context, SharedPreferences sharedPreferences) {
        final Timetable timetable = HomeworkService.loadTimetable(sharedPreferences);
        // No notification is built when the timetable is missing, has no tests list or the list is
        // empty; a count of zero below ends the same way.
        if (timetable != null && timetable.tests != null && timetable.tests.size() > 0) {
            final int count = countDueTests(sharedPreferences, timetable);
            if (count > 0) {
                final Notification.Builder builder = new Notification.Builder(context);
                final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (sharedPreferences.getBoolean("NOTIFICATIONS_VIBRATIONS", false)) {
                    builder.setVibrate(new long[]{0, 500});
                }
                // A stored colour of 0 turns the LED off; any other value, the default included,
                // blinks it 3 s on and 3 s off.
                if (sharedPreferences.getInt("NOTIFICATIONS_COLOR", 0xFF00FFFF) != 0) {
                    builder.setLights(sharedPreferences.getInt("NOTIFICATIONS_COLOR", 0xFF00FFFF), 3000, 3000);
                }
                if (sharedPreferences.getBoolean("NOTIFICATIONS_SOUNDS", false)) {
                    builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                }
                builder.setContentTitle(String.valueOf(count) + " " + context.getResources().getQuantityString(R.plurals.tests_to_write, count));
                builder.setContentText(context.getString(R.string.click_for_details));
                builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setAutoCancel(true);

                // From Android O the notification goes through channel "3", and the builder's
                // vibration, lights and sound give way to the channel's settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationChannel channel = new NotificationChannel(String.valueOf(3), "TESTS", NotificationManager.IMPORTANCE_HIGH);
                    if (mNotificationManager != null) mNotificationManager.createNotificationChannel(channel);
                    builder.setChannelId(String.valueOf(3));
                }

                final Intent resultIntent = new Intent(context, MainActivity.class);
                // The extra value 3 makes MainActivity open the tests.
                resultIntent.putExtra("NOTIFICATION", 3);
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top of its task
                // instead of stacking a new one.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 3, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(resultPendingIntent);

                // The fixed id 3 makes each day's summary replace the previous one rather than
                // adding a second notification.
                if (mNotificationManager != null) mNotificationManager.notify(3, builder.build());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // Both switches default to off; turning either off stops the alarm at its next firing.
        if (sharedPreferences.getBoolean("NOTIFICATIONS_ENABLED", false)) {
            if (sharedPreferences.getBoolean("TESTS_ENABLED", false)) {
                showNotification(context, sharedPreferences);
            } else {
                cancelAlarm(context);
            }
        } else {
            cancelAlarm(context);
        }
    }

}
