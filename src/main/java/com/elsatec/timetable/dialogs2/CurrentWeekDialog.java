/*
 * Asks which week of a repeating A to D cycle the current week is, and stores the matching start
 * date in the active timetable. The number of choices follows timetable.weekdaysABCD. The week
 * rows are public and get no listener here. saveWeekStart does the work: it finds the active slot
 * from CURRENT_TIMETABLE, sets weekStart and writes the timetable back under that slot's key.
 */
package com.elsatec.timetable.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;

import com.google.gson.Gson;

import java.util.Calendar;

public class CurrentWeekDialog extends Dialog {

    SharedPreferences preferences;
    LinearLayout cancelButton;
    private LinearLayout containerC;
    private LinearLayout containerD;

    public LinearLayout weekA;
    public LinearLayout weekB;
    public LinearLayout weekC;
    public LinearLayout weekD;

    Context context;
    Timetable timetable;



    public CurrentWeekDialog(Context context, Timetable timetable) {
        super(context, R.style.DefaultDialog);
        this.context = context;
        this.timetable = timetable;
    }

    private boolean isMonday(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
    }

    /**
     * Walks back one day at a time to this week's Monday, steps back a further (week - 1) weeks
     * and clears the time of day. On a Wednesday, week 1 gives this Monday at 00:00 and week 2
     * gives the Monday seven days earlier, which makes the current week week 2 of the cycle.
     */
    private Calendar getWeekStart(int week) {
        Calendar calendar = Calendar.getInstance();

        while(!isMonday(calendar)) {
            // Adding to DAY_OF_WEEK moves the date by whole days and rolls over month and year
            // ends.
            calendar.add(Calendar.DAY_OF_WEEK,-1);
        }

        calendar.add(Calendar.DAY_OF_WEEK,(week-1)*-7);

        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        return calendar;
    }

    /**
     * A CURRENT_TIMETABLE outside 1 to 4, including the default 0, leaves the name empty, so
     * nothing is written and the dialog stays open.
     */
    public void saveWeekStart(int weekNumber) {



        preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        String timetableName = "";

        int currentTimetable = preferences.getInt("CURRENT_TIMETABLE",0);

        if(currentTimetable == 1) {
            timetableName = "TIMETABLE1";
        } else if(currentTimetable == 2) {
            timetableName = "TIMETABLE2";
        } else if(currentTimetable == 3) {
            timetableName = "TIMETABLE3";
        } else if(currentTimetable == 4) {
            timetableName = "TIMETABLE4";
        }

        if(timetableName.length() > 0) {
            Gson jsonMapper = new Gson();
            // The Timetable passed to the constructor is itself changed before it is turned into a
            // string; apply writes the preferences in the background.
            timetable.weekStart = getWeekStart(weekNumber);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(timetableName,jsonMapper.toJson(timetable));
            editor.apply();

            dismiss();
        }
    }

    @Override


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_current_week);

        containerC = findViewById(R.id.dialog_current_week_C_container);
        containerD = findViewById(R.id.dialog_current_week_D_container);
        weekA = findViewById(R.id.dialog_current_week_A);
        weekB = findViewById(R.id.dialog_current_week_B);
        weekC = findViewById(R.id.dialog_current_week_C);
        weekD = findViewById(R.id.dialog_current_week_D);

        cancelButton = findViewById(R.id.dialog_current_week_cancel);


        // A weekdaysABCD of 2 keeps only rows A and B, 3 adds C, and 4 or more shows all four.
        if(timetable.weekdaysABCD < 4) {
            containerD.setVisibility(View.GONE);
        }

        if(timetable.weekdaysABCD < 3) {
            containerC.setVisibility(View.GONE);
        }

        TextView weekAText = findViewById(R.id.dialog_current_week_A_text);
        TextView weekBText = findViewById(R.id.dialog_current_week_B_text);
        TextView weekCText = findViewById(R.id.dialog_current_week_C_text);
        TextView weekDText = findViewById(R.id.dialog_current_week_D_text);

        weekAText.setText(context.getString(R.string.week)+" A");
        weekBText.setText(context.getString(R.string.week)+" B");
        weekCText.setText(context.getString(R.string.week)+" C");
        weekDText.setText(context.getString(R.string.week)+" D");




        cancelButton.setOnClickListener(v -> {
            dismiss();
        });


    }
}
