/*
 * Background job that counts homework due within the number of days stored under HOMEWORK_DAYS and
 * posts one notification with that count. onHandleWork loads the selected timetable from the
 * SETTINGS preferences and asks countDueHomework for the count. It builds the notification only
 * when that count is above zero. The notification id, the channel id and the content
 * PendingIntent's request code are all 2, so each run replaces the previous homework notification.
 */
package com.elsatec.timetable.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.Timetable;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.List;

public class HomeworkService extends JobIntentService {

    /**
     * Counts entries due from tomorrow up to HOMEWORK_DAYS days ahead (default 1), measured in
     * whole days from today's midnight. Homework due today or earlier gives a daysLeft of zero or
     * below and is left out.
     */
    private int countDueHomework(SharedPreferences sharedPreferences, Timetable timetable) {
        final Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);
        int daysLeft, count = 0;
        for (Homework homework : timetable.homework) {
            long difference = homework.date.getTimeInMillis() - currentDate.getTimeInMillis();
            Log.e("DIFFERENCE", "" + difference);
            // Integer division truncates toward zero. For example, a date 36 hours after midnight
            // gives 129,600,000 / 86,400,000 = 1, and a date later today gives 0.
            daysLeft = (int) (difference / (24 * 60 * 60 * 1000));
            // Truncation would turn a past date less than a day back into 0; the decrement keeps
            // it negative. For example, -3,600,000 ms gives 0 and then -1, and a full day back
            // gives -2.
            if (difference < 0) {
                daysLeft--;
            }
            Log.e("DIFFERENCE", "" + daysLeft);
            Log.e("SHAREDPFS", "" + sharedPreferences.getInt("HOMEWORK_DAYS", 1));
            if (sharedPreferences.getInt("HOMEWORK_DAYS", 1) >= daysLeft) {
                if (daysLeft > 0) count++;
            }
        }
        return count;
    }

    /**
     * Maps CURRENT_TIMETABLE values 1 to 4 onto the keys TIMETABLE1 to TIMETABLE4 and parses that
     * JSON. Any other value, including the default 0, returns null, meaning no timetable is
     * selected.
     */
    static Timetable loadTimetable(SharedPreferences sharedPreferences) {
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
            // A missing key passes null to Gson, which then returns null.
            return new Gson().fromJson(sharedPreferences.getString(timetableString, null), Timetable.class);
        } else {
            return null;
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final SharedPreferences sharedPreferences = getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        final Timetable timetable = loadTimetable(sharedPreferences);
        if (timetable != null) {
            final List<Homework> homework = timetable.homework;
            // countDueHomework iterates this list, so a null or empty list ends the job here
            // without a notification.
            if (homework != null && homework.size() > 0) {
                final int count = countDueHomework(sharedPreferences, timetable);
                if (count > 0) {
                    final Notification.Builder builder = new Notification.Builder(this);
                    final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (sharedPreferences.getBoolean("NOTIFICATIONS_VIBRATIONS", false)) {
                        builder.setVibrate(new long[]{0, 500});
                    }
                    // A stored color of 0 turns the light off; any other value blinks 3000 ms on,
                    // 3000 ms off. With no stored value the default is nonzero, so the light is
                    // on.
                    if (sharedPreferences.getInt("NOTIFICATIONS_COLOR", 0xFF00FFFF) != 0) {
                        builder.setLights(sharedPreferences.getInt("NOTIFICATIONS_COLOR", 0xFF00FFFF), 3000, 3000);
                    }
                    if (sharedPreferences.getBoolean("NOTIFICATIONS_SOUNDS", false)) {
                        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                    }
                    // The plural form follows count; for example, 3 gives "3 " followed by the
                    // quantity string for 3.
                    builder.setContentTitle(String.valueOf(count) + " " + getResources().getQuantityString(R.plurals.homework_to_finish, count));
                    builder.setContentText(getString(R.string.click_for_details));
                    builder.setSmallIcon(R.mipmap.ic_launcher);
                    builder.setAutoCancel(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        final NotificationChannel channel = new NotificationChannel(String.valueOf(2), "HOMEWORK", NotificationManager.IMPORTANCE_HIGH);
                        if (mNotificationManager != null) mNotificationManager.createNotificationChannel(channel);
                        builder.setChannelId(String.valueOf(2));
                    }

                    final Intent resultIntent = new Intent(this, MainActivity.class);
                    // Carries 2 under NOTIFICATION to MainActivity. CLEAR_TOP together with
                    // SINGLE_TOP reuses an activity already on top of the stack instead of
                    // starting another one.
                    resultIntent.putExtra("NOTIFICATION", 2);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 2, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(resultPendingIntent);

                    if (mNotificationManager != null) mNotificationManager.notify(2, builder.build());
                }
            }
        }
    }

}
