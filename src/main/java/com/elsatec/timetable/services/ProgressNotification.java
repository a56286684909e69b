/*
 * Keeps an ongoing notification that shows how far the current lesson has run and how long is
 * left, refreshed once a minute. scheduleNotification sets a repeating broadcast alarm carrying
 * the lesson index under HOUR and draws the notification right away. Each firing reaches
 * onReceive, which reloads the selected timetable and redraws through updateNotification. When the
 * settings are off, the HOUR extra is missing or the lesson is over, cancelAlarm stops the alarm
 * and removes the notification, so the updates end themselves. The alarm request code and the
 * notification id are both 554.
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
import android.text.format.DateUtils;
import android.util.Log;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Locale;

public class ProgressNotification extends BroadcastReceiver {

    /**
     * Set by getCurrentMinutes and getIsoDayOfWeek and read directly in updateNotification, which
     * relies on one of them having run earlier in the same call.
     */
    Calendar calendar;

    private int getCurrentMinutes() {
        calendar = Calendar.getInstance(Locale.getDefault());
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        return hour * 60 + minute;
    }

    private int toHours(int minutes) {
        return minutes / 60;
    }

    /**
     * Share of the span already passed, truncated to an int. For example, start 480, end 570 and
     * now 525 give 45 / 90 * 100 = 50.
     */
    private int getProgressPercent(int hourStartTime, int hourEndTime) {
        return (int) (((double) (getCurrentMinutes() - hourStartTime) / (double) (hourEndTime - hourStartTime)) * 100);
    }

    /**
     * Uses the same key mapping as HomeworkService: values 1 to 4 select TIMETABLE1 to TIMETABLE4,
     * and anything else yields null.
     */
    private Timetable loadTimetable(SharedPreferences sharedPreferences) {
        int currentTimetable = sharedPreferences.getInt("CURRENT_TIMETABLE", 0);
        String timetableString = "";
        if (currentTimetable == 1) {
            timetableString = "TIMETABLE1";
        } else if (currentTimetable == 2) {
            timetableString = "TIMETABLE2";
        } else if (currentTimetable == 3) {
            timetableString = "TIMETABLE3";
        } else if (currentTimetable == 4) {
            timetableString = "TIMETABLE4";
        }

        if (timetableString.length() > 0) {
            return new Gson().fromJson(sharedPreferences.getString(timetableString, null), Timetable.class);
        } else {
            return null;
        }
    }

    /**
     * Redraws the notification for lesson slot currentHour, or cancels everything when there is no
     * timetable or the current time is outside that slot. Adjacent slots holding the same subject
     * name are merged, so the progress and remaining time cover the whole double lesson.
     */
    private void updateNotification(Context context, Timetable timetable, int currentHour) {
        if (timetable != null && isInRange(getCurrentMinutes(), timetable.startTimes[currentHour], timetable.endTimes[currentHour])) {
            // currentWeek() is one-based while weekday is indexed from zero; currentDay runs from
            // 1 for Monday to 7 for Sunday.
            final int currentWeek = timetable.currentWeek() - 1;
            final int currentDay = getIsoDayOfWeek();
            final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification.Builder builder = new Notification.Builder(context);
            // An empty slot keeps a blank title and no color, but the progress is still shown.
            String lessonName = "";

            Log.e("DAY", "" + currentDay);
            Log.e("CURRENT HOUR", "" + currentHour);

            if (timetable.weekday[currentWeek] != null && timetable.weekday[currentWeek].getLesson(currentDay, currentHour) != null) {
                lessonName = timetable.weekday[currentWeek].getLesson(currentDay, currentHour).subject.name;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setColor(timetable.weekday[currentWeek].getLesson(currentDay, currentHour).subject.color);
                }
            }
            builder.setContentTitle(lessonName);

            // Walk back to the first hour of a run of the same lesson
            int firstHour = currentHour;

            // A null lesson at firstHour throws inside the comparison; the catch then drops the
            // whole walk back to currentHour.
            try {
                while (firstHour > 0) {
                    if (timetable.weekday[currentWeek].getLesson(currentDay, firstHour - 1) != null && timetable.weekday[currentWeek].getLesson(currentDay, firstHour).subject.name.equals(timetable.weekday[currentWeek].getLesson(currentDay, firstHour - 1).subject.name)) {
                        firstHour--;
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                firstHour = currentHour;
            }

            // Walk forward to the last hour of a run of the same lesson
            try {
                // This loop advances currentHour itself, so from here on it is the last slot of
                // the run, and the remaining time and the progress end both use it. An exception
                // leaves it at the slot reached so far.
                while (currentHour < timetable.lessonsAmount - 1) {
                    if (timetable.weekday[currentWeek].getLesson(currentDay, currentHour + 1) != null && timetable.weekday[currentWeek].getLesson(currentDay, currentHour).subject.name.equals(timetable.weekday[currentWeek].getLesson(currentDay, currentHour + 1).subject.name)) {
                        currentHour++;
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
            }

            final Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 2068, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);
            // Minutes left until the run ends, read from calendar as getIsoDayOfWeek last set it
            // above. For example, an end of 570 at 525 gives 45, shown as "45min".
            builder.setContentText(buildRemainingText(context, timetable.endTimes[currentHour] - (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))));
            builder.setSmallIcon(R.mipmap.ic_launcher);
            // Ongoing, so the user cannot swipe it away; it is removed by cancelAlarm.
            builder.setOngoing(true);
            // The minute updates replace the notification silently; only the first one alerts.
            builder.setOnlyAlertOnce(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel channel = new NotificationChannel(String.valueOf(2068), "PROGRESS", NotificationManager.IMPORTANCE_HIGH);
                if (mNotificationManager != null) mNotificationManager.createNotificationChannel(channel);
                builder.setChannelId(String.valueOf(2068));
            }

            // Progress spans from the start of the merged run's first slot to the end of its last
            // slot, not just currentHour's own slot.
            builder.setProgress(100, getProgressPercent(timetable.startTimes[firstHour], timetable.endTimes[currentHour]), false);

            if (mNotificationManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationManager.getImportance();
                } else {
                    // Before Android O the builder's priority sets how prominently the
                    // notification shows; from O the channel's IMPORTANCE_HIGH takes that role.
                    builder.setPriority(Notification.PRIORITY_HIGH);
                }
                mNotificationManager.notify(554, builder.build());
            }
        } else {
            cancelAlarm(context);
        }
    }

    /**
     * Half-open range: true at min and false at max, so a lesson ending at 570 no longer counts at
     * 570.
     */
    private boolean isInRange(int number, int min, int max) {
        return number >= min && number < max;
    }

    /**
     * Converts Calendar's Sunday-first numbering to 1 for Monday through 7 for Sunday, which is
     * the day numbering passed to getLesson here.
     */
    private int getIsoDayOfWeek() {
        calendar = Calendar.getInstance(Locale.getDefault());
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return 7;
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            default:
                return 0;
        }
    }

    private int getMinuteOfHour(int minutes) {
        return minutes % 60;
    }

    /**
     * Examples: 120 gives "2h", 75 gives "1h 15min" and 45 gives "45min". A value of 0 also takes
     * the first branch and gives "0h".
     */
    private String buildRemainingText(Context context, int remainingMinutes) {
        if (remainingMinutes % 60 == 0) {
            return context.getString(R.string.remaining_time) + ": " + toHours(remainingMinutes) + "h";
        } else if (remainingMinutes >= 60) {
            return context.getString(R.string.remaining_time) + ": " + String.valueOf(toHours(remainingMinutes)) + "h " + String.valueOf(getMinuteOfHour(remainingMinutes)) + "min";
        } else {
            return context.getString(R.string.remaining_time) + ": " + String.valueOf(getMinuteOfHour(remainingMinutes)) + "min";
        }
    }

    /**
     * This intent equals the scheduled one apart from extras, which PendingIntent matching
     * ignores, so with request code 554 it finds the alarm scheduleNotification set.
     */
    public void cancelAlarm(Context context) {
        final Intent alarmIntent = new Intent(context, ProgressNotification.class);
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pending = PendingIntent.getBroadcast(context, 554, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (manager != null) {
            manager.cancel(pending);
        }
        pending.cancel();
        final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(554);
        }
        Log.e("LESSON ALARM CANCELED", "YE");
    }

    /**
     * Starts the minute-by-minute updates for slot currentHour when notifications and lesson
     * progress are both enabled; otherwise it tears down any running ones. HOLIDAYS is not checked
     * here; onReceive checks it on each firing.
     */
    public void scheduleNotification(Context context, int currentHour) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("NOTIFICATIONS_ENABLED", false) && sharedPreferences.getBoolean("LESSON_PROGRESS_ENABLED", false)) {
            final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final int second = Calendar.getInstance().get(Calendar.SECOND);

            final Intent alarm = new Intent(context, ProgressNotification.class);
            alarm.putExtra("HOUR", currentHour);
            final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 554, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (manager != null) {
                // The first trigger is the start of the current minute, which has already passed,
                // so the alarm fires at once and then about every minute. A new call with request
                // code 554 replaces the earlier alarm.
                manager.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() - second * 1000, DateUtils.MINUTE_IN_MILLIS, alarmIntent);
            }
            updateNotification(context, loadTimetable(context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)), currentHour);
            Log.e("NOTIFICATION SETTED UP", "YAY");
        } else {
            cancelAlarm(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("NOTIFICATION RECEIVED", "UPDATE");
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("NOTIFICATIONS_ENABLED", false) && sharedPreferences.getBoolean("LESSON_PROGRESS_ENABLED", false) && !sharedPreferences.getBoolean("HOLIDAYS", false)) {
            // -1 marks an intent without the HOUR extra, and such an intent stops the updates.
            final int hour = intent.getIntExtra("HOUR", -1);
            if (hour != -1) {
                final Timetable timetable = loadTimetable(sharedPreferences);
                updateNotification(context, timetable, hour);
            } else {
                cancelAlarm(context);
            }
        } else {
            cancelAlarm(context);
        }
    }

}
