/*
 * Lets the user pick one of up to four timetable slots stored in the "SETTINGS" preferences, and
 * can show a countdown that keeps the save control disabled. onCreate scans the keys TIMETABLE1 to
 * TIMETABLE4, packs the non-empty ones into visible rows and records in timetableNumbers which
 * slot each row stands for. A click on a row goes through selectOption, which turns the row
 * position back into a slot number in selectedSlot and updates the radio buttons and the save
 * label. When UPDATE_TIMETABLE_TIMER lies in the future, a Handler ticks once a minute until the
 * time runs out and then enables saving again.
 */
package com.elsatec.timetable.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;

import com.google.gson.Gson;

import java.util.Calendar;

public class SharedTimetableSettingsDialog extends Dialog {


    private LinearLayout option1Container;
    private LinearLayout option2Container;
    private LinearLayout option3Container;
    private LinearLayout option4Container;
    private RadioButton option1Radio;
    private RadioButton option2Radio;
    private RadioButton option3Radio;
    private RadioButton option4Radio;
    private TextView cancelButton;
    /**
     * Public and given no click listener here; onCreate disables it while the countdown runs.
     */
    public LinearLayout saveButton;
    private TextView saveText;
    private TextView timerText;

    /**
     * Holds a slot number from 1 to 4, not a row position; onCreate sets it to the slot of the
     * first row and selectOption changes it.
     */
    public int selectedSlot = 1;
    private SharedPreferences preferences;

    /**
     * Maps row position to slot number: with only TIMETABLE2 and TIMETABLE4 stored it becomes {2,
     * 4, 0, 0}, so row 1 stands for slot 2 and row 2 for slot 4; unused entries stay 0.
     */
    private int[] timetableNumbers = new int[4];

    private Context context;

    public SharedTimetableSettingsDialog(Context context) {
        super(context, R.style.DefaultDialog);
        this.context = context;
    }

   /**
    * Turns a count of minutes into a label: 120 gives "2h", 90 gives "1h 30min" and 45 gives
    * "45min"; whole hours leave out the minutes part.
    */
   private String formatDuration(int time) {
        if((time % 60) == 0) {
            return (getHours(time)+"h");
        } else {
            if(time >= 60) {
                return (getHours(time)+"h "+getMinutes(time)+"min");
            } else {
                return(getMinutes(time)+"min");
            }
        }
    }

    private int getHours(int minutes) {
        return minutes / 60;
    }

    private int getMinutes(int minutes) {
        return minutes%60;
    }

    /**
     * Sizes the key list in onCreate, which checks the slots in the same order, so that list is
     * filled exactly.
     */
    private int countTimetables() {
        int count = 0;
        if(preferences.getString("TIMETABLE1",null) != null) {count++;}
        if(preferences.getString("TIMETABLE2",null) != null) {count++;}
        if(preferences.getString("TIMETABLE3",null) != null) {count++;}
        if(preferences.getString("TIMETABLE4",null) != null) {count++;}
        return count;
    }

    /**
     * In the {2, 4, 0, 0} case, a click on row 2 sets selectedSlot to 4.
     */
    private void selectOption(int option) {
        selectedSlot = timetableNumbers[option-1];
        switch (option) {
            case (1): {
                // The first row is labelled "update" and the others "save".
                saveText.setText(context.getString(R.string.update));
                option1Radio.setChecked(true);
                option2Radio.setChecked(false);
                option3Radio.setChecked(false);
                break;
            }
            case (2): {
                saveText.setText(context.getString(R.string.save));
                option1Radio.setChecked(false);
                option2Radio.setChecked(true);
                option3Radio.setChecked(false);
                break;
            }
            case (3): {
                saveText.setText(context.getString(R.string.save));
                option1Radio.setChecked(false);
                option2Radio.setChecked(false);
                option3Radio.setChecked(true);
                break;
            }
            case (4): {
                saveText.setText(context.getString(R.string.save));
                option1Radio.setChecked(false);
                option2Radio.setChecked(false);
                option3Radio.setChecked(false);
                option4Radio.setChecked(true);
                return;
            }
            // Cases 1 to 3 break out so that option 4 is unchecked below; case 4 returns early
            // because it has already checked option 4 itself.
            default:
                return;
        }
        option4Radio.setChecked(false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_shared_timetable_settings);

        option1Container = findViewById(R.id.dialog_shared_timetable_settings_click_1);
        option2Container = findViewById(R.id.dialog_shared_timetable_settings_click_2);
        option3Container = findViewById(R.id.dialog_shared_timetable_settings_click_3);
        option4Container = findViewById(R.id.dialog_shared_timetable_settings_click_4);
        option1Radio = findViewById(R.id.dialog_shared_timetable_settings_1);
        option2Radio = findViewById(R.id.dialog_shared_timetable_settings_2);
        option3Radio = findViewById(R.id.dialog_shared_timetable_settings_3);
        option4Radio = findViewById(R.id.dialog_shared_timetable_settings_4);
        cancelButton = findViewById(R.id.dialog_shared_timetable_settings_cancel);
        saveButton = findViewById(R.id.dialog_shared_timetable_settings_save);
        saveText = findViewById(R.id.dialog_shared_timetable_settings_save_text);
        timerText = findViewById(R.id.dialog_shared_timetable_settings_timer);

        preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);


        // Each found slot advances index, so index never passes the length countTimetables gave;
        // the fourth check does not advance it because no later slot follows.
        String[] timetablesList = new String[countTimetables()];
        int index = 0;
        if(preferences.getString("TIMETABLE1",null) != null) {timetablesList[index] = "TIMETABLE1"; timetableNumbers[index] = 1; index++;}
        if(preferences.getString("TIMETABLE2",null) != null) {timetablesList[index] = "TIMETABLE2"; timetableNumbers[index] = 2; index++;}
        if(preferences.getString("TIMETABLE3",null) != null) {timetablesList[index] = "TIMETABLE3"; timetableNumbers[index] = 3; index++;}
        if(preferences.getString("TIMETABLE4",null) != null) {timetablesList[index] = "TIMETABLE4"; timetableNumbers[index] = 4;}
        selectedSlot = timetableNumbers[0];

        Gson jsonMapper = new Gson();

        Timetable timetable;
        // Row 1 always comes from the first stored slot, and rows 2 to 4 are made visible only
        // when that many slots hold data.
        timetable = jsonMapper.fromJson(preferences.getString(timetablesList[0],null),Timetable.class);
        option1Radio.setText(timetable.name);

        if(timetablesList.length > 1) {
            option2Container.setVisibility(View.VISIBLE);
            timetable = jsonMapper.fromJson(preferences.getString(timetablesList[1],null),Timetable.class);
            option2Radio.setText(timetable.name);
        }

        if(timetablesList.length > 2) {
            option3Container.setVisibility(View.VISIBLE);
            timetable = jsonMapper.fromJson(preferences.getString(timetablesList[2],null),Timetable.class);
            option3Radio.setText(timetable.name);
        }

        if(timetablesList.length > 3) {
            option4Container.setVisibility(View.VISIBLE);
            timetable = jsonMapper.fromJson(preferences.getString(timetablesList[3],null),Timetable.class);
            option4Radio.setText(timetable.name);
        }



        // The stored value is compared with the current time in milliseconds; a missing value
        // reads as 0 and never blocks saving.
        if(preferences.getLong("UPDATE_TIMETABLE_TIMER",0) > Calendar.getInstance().getTimeInMillis()) {
            saveButton.setClickable(false);
            saveButton.setFocusable(false);
            saveButton.setEnabled(false);

            timerText.setVisibility(View.VISIBLE);
            saveText.setTextColor(ContextCompat.getColor(context,R.color.colorTextDisabled));


           // The remaining milliseconds are cut down to whole minutes: 150000 ms left gives 2, so
           // the first tick shows "2min".
           remainingMinutes = (int) (preferences.getLong("UPDATE_TIMETABLE_TIMER",0)-Calendar.getInstance().getTimeInMillis());
           remainingMinutes = remainingMinutes/(60000);

           handler = new Handler();

           // Each tick shows the value, decrements it and posts itself again a minute later; once
           // the value is below zero it enables the save control, hides the timer and stops
           // posting. Starting at 2, saving comes back on the fourth tick, about three minutes
           // after opening.
           tickRunnable = () -> {
               Log.e("TIME", ""+remainingMinutes);
               if(remainingMinutes < 0){
                   saveButton.setClickable(true);
                   saveButton.setFocusable(true);
                   saveButton.setEnabled(true);

                   timerText.setVisibility(View.GONE);
                   saveText.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
               } else {
                   timerText.setText(formatDuration(remainingMinutes));
                   remainingMinutes--;
                   handler.postDelayed(tickRunnable, 60000);
               }
           };

            // The first tick is posted with no delay, so the countdown label appears without
            // waiting a minute.
            handler.post(tickRunnable);
        }

        option1Container.setOnClickListener(view -> selectOption(1));
        option2Container.setOnClickListener(view -> selectOption(2));
        option3Container.setOnClickListener(view -> selectOption(3));
        option4Container.setOnClickListener(view -> selectOption(4));

        cancelButton.setOnClickListener(view -> {
            dismiss();
        });



    }

    /**
     * Setting a dismiss listener also removes any pending tick; handler is only non-null when the
     * countdown branch in onCreate ran.
     */
    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }

    /**
     * A dismissed dialog stops its countdown; each opening builds a new dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
    }

    /**
     * Shared between onCreate and the tick runnable, which reads and decrements remainingMinutes
     * on the thread that created the Handler.
     */
    Handler handler;
    int remainingMinutes;

    Runnable tickRunnable;


}
