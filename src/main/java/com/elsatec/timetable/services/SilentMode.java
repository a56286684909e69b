/*
 * Switches the ringer to silent or vibrate during lessons and back to normal between them, driven
 * by a chain of one-shot exact alarms. Each alarm broadcast with ID 155 reaches onReceive, which
 * loads the selected timetable and calls handleTimetable. That method sets the ringer for the
 * present moment and schedules the next broadcast: at the current lesson's end, at the next
 * lesson's start, or at the first lesson tomorrow. All alarms use request code 155, so each one
 * replaces the one before. During a lesson the slot is also handed to ProgressNotification.
 */
package com.elsatec.timetable.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.elsatec.timetable.objects.Timetable;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Locale;

public class SilentMode extends BroadcastReceiver {

    private int getCurrentMinutes() {
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        return hour * 60 + minute;
    }

    private int toHours(int minutes) {
        return minutes / 60;
    }

    // Returns -1 before the first lesson, 69 after the last lesson of the day
    private int findCurrentLessonIndex(Timetable timetable) {
        final int currentTime = getCurrentMinutes();
        // Returns the last slot whose start has passed, even if that slot has already ended. For
        // example, starts of 480, 540 and 600 with now at 530 give 0, which is a break;
        // handleTimetable tells a lesson from a break with isNowWithin.
        for (int i = 0; i < timetable.lessonsAmount; i++) {
            if (currentTime < timetable.startTimes[i]) {
                return i - 1;
            }
        }

        // Once past every start, the last slot still counts until its end: with an end of 645, 620
        // gives 2 and 650 gives 69.
        if (currentTime < timetable.endTimes[timetable.lessonsAmount - 1]) {
            return timetable.lessonsAmount - 1;
        }
        return 69;
    }

    // Returns 69 when no further lesson is left today
    private int findNextLessonIndex(Timetable timetable, int indexOffset) {
        final int currentTime = getCurrentMinutes();
        // Looks only after indexOffset for a slot that starts after now and has a lesson today in
        // the current week, so empty slots are skipped. For example, after slot 0, with slot 1
        // empty and slot 2 at 600, it returns 2.
        for (int i = indexOffset + 1; i < timetable.lessonsAmount; i++) {
            if (currentTime < timetable.startTimes[i] && timetable.weekday[timetable.currentWeek() - 1].getLesson(getIsoDayOfWeek(), i) != null) {
                return i;
            }
        }
        return 69;
    }

    /**
     * Half-open range: for a slot from 480 to 525 it is true at 480 and false at 525.
     */
    private boolean isNowWithin(int startTime, int endTime) {
        final int currentTime = getCurrentMinutes();
        return startTime <= currentTime && endTime > currentTime;
    }

    // Ignores broadcasts arriving within 75 ms of the previous one
    private boolean tryAcquireSlot(SharedPreferences sp) {
        final long last = sp.getLong("SILENT_MODE_LAST_TIME", 0L);
        final long now = System.currentTimeMillis();
        // The stamp is written even when the call is refused, so each broadcast pushes the window
        // forward. Storing now + 75 makes any later call whose own time is at or before that stamp
        // fail the check below.
        sp.edit().putLong("SILENT_MODE_LAST_TIME", System.currentTimeMillis() + 75).apply();
        return last < now;
    }

    private int getIsoDayOfWeek() {
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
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
     * Before Android M there is no notification policy access to check, so ringer changes count as
     * allowed.
     */
    private boolean isPolicyAccessGranted(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager != null && notificationManager.isNotificationPolicyAccessGranted();
        } else {
            return true;
        }
    }

    private Timetable loadTimetable(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        final int currentTimetable = sharedPreferences.getInt("CURRENT_TIMETABLE", 0);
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
     * Puts the ringer back to normal where allowed and cancels the alarm chain. Intents that
     * differ only in their extras still match, so this finds the pending alarm with request code
     * 155 whatever it carries.
     */
    public void cancelSilentAlarm(Context context) {
        final Intent alarmIntent = new Intent(context, SilentMode.class);
        alarmIntent.putExtra("ID", 155);
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pending = PendingIntent.getBroadcast(context, 155, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Log.e("ALARM DISABLED", "");
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && isPolicyAccessGranted(context)) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        if (manager != null) {
            manager.cancel(pending);
        }
        pending.cancel();
    }

    /**
     * Decides the ringer for now and books the next broadcast; a null timetable ends the chain
     * instead.
     */
    public void handleTimetable(Context context, Timetable timetable) {
        if (timetable != null) {

            int currentHour = findCurrentLessonIndex(timetable);

            Log.e("CURRENT HOUR INDEX", "" + currentHour);
            // After the last lesson the ringer goes back to normal and no alarm is set for later
            // today; the next one is for the first lesson tomorrow.
            if (currentHour == 69) {
                restoreNormalMode(context);
                scheduleNextDayAlarm(context, timetable);
            } else {
                if (currentHour == -1) {
                    // Before the first lesson, findNextLessonIndex begins after the offset -1, so
                    // lesson 0 itself is searched too.
                    restoreNormalMode(context);
                } else {
                    // Inside the slot's time with a lesson set for today, the ringer is silenced
                    // now and the next alarm is set for the lesson's end. A slot without a lesson,
                    // or the break after a slot, falls through to normal mode and the next
                    // lesson's start.
                    if (isNowWithin(timetable.startTimes[currentHour], timetable.endTimes[currentHour]) && timetable.weekday[timetable.currentWeek() - 1].getLesson(getIsoDayOfWeek(), currentHour) != null) {
                        enableSilentMode(context);
                        Log.e("SILENT START", "ALARM");
                        scheduleBreakAlarm(context, timetable, currentHour);
                        // Returning skips scheduleNextLessonAlarm, so the break alarm stays the
                        // pending one; the later call would replace it, since both share request
                        // code 155.
                        return;
                    } else {
                        restoreNormalMode(context);
                        Log.e("NORMAL START", "ALARM");
                    }
                }
                scheduleNextLessonAlarm(context, timetable, currentHour);
            }
        } else {
            cancelSilentAlarm(context);
        }
    }

    public void scheduleBreakAlarm(Context context, Timetable timetable, int currentHour) {
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Milliseconds until the lesson ends, counted in whole minutes from the current minute;
        // subtracting the seconds below puts the trigger on the minute mark. For example, at
        // 8:10:20 with an end of 525 (8:45), the trigger is now + 2,100,000 - 20,000, about
        // 8:45:00.
        final int remainingTime = (timetable.endTimes[currentHour] - getCurrentMinutes()) * 60000;
        final int second = Calendar.getInstance().get(Calendar.SECOND);

        final Intent alarm = new Intent(context, SilentMode.class);
        alarm.putExtra("ID", 155);
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 155, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (manager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                manager.setExact(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + remainingTime - second * 1000, alarmIntent);
            else {
                manager.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + remainingTime - second * 1000, alarmIntent);
            }
        }
        // The progress updates start with the same slot; ProgressNotification checks its own
        // settings and cancels its own alarm if they are off.
        new ProgressNotification().scheduleNotification(context, currentHour);
        Log.e("BREAK ALARM SET TO", "" + (Calendar.getInstance().getTimeInMillis() + remainingTime - second * 1000));
    }

    public void restoreNormalMode(Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        Log.e("NORMAL MODE SET", "AYE");
        // With silent mode off, the ringer is reset only where notification policy access allows
        // it, and the pending alarm stays, as lesson progress still runs on it.
        if (sharedPreferences.getBoolean("SILENT_MODE", false)) {
            if (audioManager != null) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        } else if (audioManager != null && isPolicyAccessGranted(context)) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * Books the first slot's start on the next calendar day, whether or not that day has lessons;
     * handleTimetable decides again when it fires. Adding to DAY_OF_WEEK moves the date by one
     * day, across month ends too. For example, a first start of 480 sets 08:00:00.000.
     */
    public void scheduleNextDayAlarm(Context context, Timetable timetable) {
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        calendar.set(Calendar.HOUR_OF_DAY, toHours(timetable.startTimes[0]));
        calendar.set(Calendar.MINUTE, getMinuteOfHour(timetable.startTimes[0]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Log.e("TIME", "" + calendar.getTimeInMillis());

        final Intent alarm = new Intent(context, SilentMode.class);
        alarm.putExtra("ID", 155);
        final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 155, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (manager != null) {
            // Exact, so that the system does not deliver this alarm after the first lesson's start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                manager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
            else {
                manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), alarmIntent);
            }
        }
    }

    public void scheduleNextLessonAlarm(Context context, Timetable timetable, int currentHour) {
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A result of 69 means no lesson is left today, including a day whose every slot is empty,
        // so the chain moves on to tomorrow.
        final int nextHour = findNextLessonIndex(timetable, currentHour);
        final int second = Calendar.getInstance().get(Calendar.SECOND);

        if (nextHour == 69) {
            scheduleNextDayAlarm(context, timetable);
        } else {
            // Minutes until that start, times 60000; with the seconds subtracted below, the alarm
            // lands on the start's minute mark.
            final int delay = (timetable.startTimes[nextHour] - getCurrentMinutes()) * 60000;

            Log.e("CURRENT HOUR INDEX", "" + currentHour);
            Log.e("NEXT HOUR", "" + nextHour);
            Log.e("DELAY", "" + delay);

            final Intent alarm = new Intent(context, SilentMode.class);
            alarm.putExtra("ID", 155);
            final PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 155, alarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (manager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    manager.setExact(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + delay - second * 1000, alarmIntent);
                else {
                    manager.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + delay - second * 1000, alarmIntent);
                }
            }
            Log.e("ALARM SET TO", "" + (Calendar.getInstance().getTimeInMillis() + delay - second * 1000));
        }
    }

    /**
     * Changes the ringer only when SILENT_MODE is on. SILENT_MODE_TYPE 0 selects vibrate, and any
     * other value, including the default 1, selects silent. Each branch first reads the current
     * mode, so a ringer already in the wanted mode is left alone.
     */
    public void enableSilentMode(Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        Log.e("SILENT MODE SET", "AYE");
        if (sharedPreferences.getBoolean("SILENT_MODE", false)) {
            if (sharedPreferences.getInt("SILENT_MODE_TYPE", 1) == 0) {
                if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
            } else {
                if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            }
        }
    }

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        // getInt gives 0 for a missing key, so only intents carrying ID 155, as every one built
        // here does, get through; other intents are ignored without cancelling anything.
        if (intent.getExtras() != null && intent.getExtras().getInt("ID") == 155) {

            final SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            final boolean silentModeOn = sp.getBoolean("SILENT_MODE", false);
            final boolean progressOn = sp.getBoolean("LESSON_PROGRESS_ENABLED", false);
            final boolean notifOn = sp.getBoolean("NOTIFICATIONS_ENABLED", false);
            final boolean holidays = sp.getBoolean("HOLIDAYS", false);

            // The chain runs while silent mode is on, or while lesson progress and notifications
            // are both on, and only when holidays are off, since the chain also drives the
            // progress notification.
            if ((silentModeOn || (progressOn && notifOn)) && !holidays) {
                final Timetable timetable = loadTimetable(context);
                if (timetable != null) {
                    if (tryAcquireSlot(sp)) {
                        handleTimetable(context, timetable);
                    }
                    return;
                }
            }

            // Reached when disabled, on holidays, or with no timetable; a duplicate broadcast
            // refused by the slot leaves the alarm and the ringer as the first one set them.
            cancelSilentAlarm(context);

        }
    }

}
