/*
 * Changes how many week types (A to D) the current timetable cycles through and saves it under the
 * key of the slot held in CURRENT_TIMETABLE. setWeekdaysCount resizes the timetable's weekday
 * array, keeping existing days and adding fresh ones. It then resets the cycle start to this
 * week's Monday, so the present week becomes week A. The four week buttons are public and get no
 * listeners here; their labels come from the week_type string array, which must hold at least four
 * entries.
 */
package com.elsatec.timetable.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.objects.Day;

import com.google.gson.Gson;

import java.util.Calendar;

//Dialog for selecting the number of week types (A-D) of the current timetable
//Weeks beyond the previous number are filled with new days
public class WeekTypesDialog extends Dialog {
    Context context;
    SharedPreferences preferences;
    public LinearLayout weekAButton, weekBButton, weekCButton, weekDButton;
    LinearLayout cancelButton;
    Timetable timetable;

    public WeekTypesDialog(Context context, Timetable timetable) {
        super(context, R.style.DefaultDialog);
        this.context = context;
        this.timetable = timetable;
    }

    private boolean isMonday(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }

    private Calendar weekStartDate(int type) { //type - which week of the cycle the current one is, e.g. 1 - week A
        Calendar calendarMonday = Calendar.getInstance();
        // Steps back one day at a time, at most six, to the Monday of the current week.
        while (!isMonday(calendarMonday)) {
            calendarMonday.add(Calendar.DAY_OF_WEEK, -1);
        }
        // Moves back (type - 1) whole weeks, e.g. type 3 goes back 14 days, so the returned Monday
        // starts a cycle in which the current week is week C; the time of day is then cleared to
        // midnight.
        calendarMonday.add(Calendar.DAY_OF_WEEK, ((type - 1) * -7));
        calendarMonday.set(Calendar.HOUR_OF_DAY, 0);
        calendarMonday.set(Calendar.MINUTE, 0);
        calendarMonday.set(Calendar.SECOND, 0);
        calendarMonday.set(Calendar.MILLISECOND, 0);
        return calendarMonday;
    }

    public void setWeekdaysCount(int count) {
        preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        int currentTimetable = preferences.getInt("CURRENT_TIMETABLE", 0);

        String key = "";
        if(currentTimetable == 1) key = "TIMETABLE1";
        else if(currentTimetable == 2) key = "TIMETABLE2";
        else if(currentTimetable == 3) key = "TIMETABLE3";
        else if(currentTimetable == 4) key = "TIMETABLE4";
        // Nothing is saved and the dialog stays open when CURRENT_TIMETABLE is not 1-4.
        if(key.length() <= 0) return;

        Gson jsonMapper = new Gson();
        Day[] weekdays = new Day[count];
        // Keeps the first min(count, weekdaysABCD) days and creates the rest, e.g. going from 2 to
        // 4 keeps A and B and adds two new Days built from lessonsAmount and weekend; lowering the
        // count drops the later weeks.
        for(int i = 0; i < count; i++) {
            if(i < timetable.weekdaysABCD) weekdays[i] = timetable.weekday[i];
            else weekdays[i] = new Day(timetable.lessonsAmount, timetable.weekend);
        }

        timetable.weekdaysABCD = count;
        timetable.weekday = weekdays;
        // Always restarts the cycle with the current week as week A, whatever week was current
        // before.
        timetable.weekStart = weekStartDate(1);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, jsonMapper.toJson(timetable));
        editor.apply();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_current_week);

        weekAButton = findViewById(R.id.dialog_current_week_A);
        weekBButton = findViewById(R.id.dialog_current_week_B);
        weekCButton = findViewById(R.id.dialog_current_week_C);
        weekDButton = findViewById(R.id.dialog_current_week_D);
        cancelButton = findViewById(R.id.dialog_current_week_cancel);

        String[] weekTypes = context.getResources().getStringArray(R.array.week_type);
        TextView weekAText = findViewById(R.id.dialog_current_week_A_text);
        TextView weekBText = findViewById(R.id.dialog_current_week_B_text);
        TextView weekCText = findViewById(R.id.dialog_current_week_C_text);
        TextView weekDText = findViewById(R.id.dialog_current_week_D_text);
        weekAText.setText(weekTypes[0]);
        weekBText.setText(weekTypes[1]);
        weekCText.setText(weekTypes[2]);
        weekDText.setText(weekTypes[3]);

        cancelButton.setOnClickListener(view -> dismiss());
    }
}
