/*
 * Schedules, cancels and receives a daily repeating alarm that starts the homework check. setAlarm
 * and cancelAlarm build the same broadcast PendingIntent for this class with request code 2, so
 * cancelAlarm finds the alarm setAlarm registered. On each firing, onReceive hands the work to
 * HomeworkService; once either setting is off, it cancels the alarm instead, so the alarm stops
 * repeating.
 */
package com.elsatec.timetable.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

public class HomeworkNotification extends BroadcastReceiver {

    public void cancelAlarm(Context context) {
        final Intent alarmIntent = new Intent(context, HomeworkNotification.class);
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pending = PendingIntent.getBroadcast(context, 2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (manager != null) {
            manager.cancel(pending);
        }
        // Cancelling the PendingIntent as well as the alarm invalidates it, so a later
        // getBroadcast with request code 2 creates a new one.
        pending.cancel();
        Log.e("HOMEWORK ALARM CANCELED", "YE");
    }

    public void setAlarm(Context context, Calendar time) {
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pending = PendingIntent.getBroadcast(context, 2, new Intent(context, HomeworkNotification.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (manager != null) {
            // RTC runs on wall-clock time and does not wake a sleeping device; the first run is at
            // time, then once a day after it.
            manager.setRepeating(AlarmManager.RTC, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
        }
        Log.e("HOMEWORK ALARM SET", "YE");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("NOTIFICATIONS_ENABLED", false)) {
            if (sharedPreferences.getBoolean("HOMEWORK_ENABLED", false)) {
                // Enqueued as work, because a service cannot be started while the app is in the
                // background.
                HomeworkService.enqueueWork(context, HomeworkService.class, 2, new Intent(context, HomeworkService.class));
            } else {
                cancelAlarm(context);
            }
        } else {
            cancelAlarm(context);
        }
    }

}
