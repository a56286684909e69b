/*
 * Shows one row per lesson with its start and end time, and lets the user pick new times in a
 * 24-hour TimePickerDialog. Times are minutes from midnight, held in the timetable's startTimes
 * and endTimes arrays, which this adapter changes in place. A picked time must pass canPlaceTime
 * and then fitsInDay. shiftTimes then moves that lesson and every later one by the same amount,
 * redraws all rows and saves the whole timetable as JSON in the SETTINGS preferences, followed by
 * the fragment's setResultOk.
 */
package com.elsatec.timetable.adapters2;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.settings.EditTimesFragment;

import com.google.gson.Gson;

public class EditTimesAdapter extends RecyclerView.Adapter<EditTimesAdapter.TimeRowHolder> {

    Context context;
    /**
     * Shared with the caller and edited directly. The row count comes from lessonsAmount, while
     * shiftTimes walks the full length of startTimes.
     */
    Timetable timetable;
    EditTimesFragment fragment;

    public EditTimesAdapter(Context context, EditTimesFragment fragment, Timetable timetable) {
        this.context = context;
        this.fragment = fragment;
        this.timetable = timetable;
    }

    public class TimeRowHolder extends RecyclerView.ViewHolder {

        LinearLayout startTimeClick;
        LinearLayout endTimeClick;
        TextView hourText;
        TextView startTimeText;
        TextView endTimeText;

        public TimeRowHolder(View itemView) {
            super(itemView);
            startTimeClick = itemView.findViewById(R.id.edit_times_startTimeClick);
            endTimeClick = itemView.findViewById(R.id.edit_times_endTimeClick);
            hourText = itemView.findViewById(R.id.edit_times_hour);
            startTimeText = itemView.findViewById(R.id.edit_times_startTime);
            endTimeText = itemView.findViewById(R.id.edit_times_endTime);
        }
    }

    private int hoursOf(int minutes) {
        return minutes / 60;
    }

    private int minutesOf(int minutes) {
        return minutes % 60;
    }

    /**
     * Formats minutes since midnight as HH:mm. For example, 545 gives 545/60 = 9 and 545%60 = 5,
     * printed as "09:05".
     */
    private String formatTime(int minutes) {
        return String.format("%02d", hoursOf(minutes)) + ":" + String.format("%02d", minutesOf(minutes));
    }

    /**
     * Takes the minute first and the hour second, matching how the callers pass the picker's
     * values; 9:05 becomes 5 + 9*60 = 545.
     */
    private int toMinutes(int minutes, int hours) {
        return minutes + hours * 60;
    }

    /**
     * Checks that moving every lesson by timeDifference keeps the last end at or before 1439
     * (23:59) and the first start at or after 0. For example, a last end of 1400 with a difference
     * of +50 gives 1450 and is refused.
     */
    private boolean fitsInDay(int timeDifference) {
        return (timetable.endTimes[timetable.lessonsAmount - 1] + timeDifference <= 1439
                && timetable.startTimes[0] + timeDifference >= 0);
    }

    // Moves the changed lesson and shifts every following lesson by the same difference
    private void shiftTimes(boolean shiftStart, int id, int minute, int hour) {
        int difference;
        // A new start moves the whole lesson and keeps its length, while a new end only stretches
        // or shortens it. Example: with lessons at 480–525 and 540–585, setting lesson 0 to start
        // at 8:30 (510) gives a difference of 30, so they become 510–555 and 570–615.
        if (shiftStart) {
            difference = toMinutes(minute, hour) - timetable.startTimes[id];
            timetable.startTimes[id] += difference;
            timetable.endTimes[id] += difference;
        } else {
            difference = toMinutes(minute, hour) - timetable.endTimes[id];
            timetable.endTimes[id] += difference;
        }
        for (int i = id + 1; i < timetable.startTimes.length; i++) {
            timetable.startTimes[i] += difference;
            timetable.endTimes[i] += difference;
        }
        // Every row after id may have changed, so all rows are redrawn before the timetable is
        // persisted.
        notifyDataSetChanged();
        saveTimetable();
    }

    /**
     * Accepts the time only if every earlier lesson both starts and ends at or before it, and an
     * end time must also not fall before the lesson's own start. With lesson 0 at 480–525, a start
     * of 530 for lesson 1 passes, but 520 fails because 525 > 520.
     */
    private boolean canPlaceTime(int timeInMinutes, int id, boolean start) {
        if (!start && timetable.startTimes[id] > timeInMinutes) return false;
        for (int i = 0;  i < id; i++) {
            if (timetable.startTimes[i] <= timeInMinutes && timetable.endTimes[i] <= timeInMinutes) continue;
            else return false;
        }
        return true;
    }

    /**
     * Picks the key from CURRENT_TIMETABLE: 1, 2 and 3 map to TIMETABLE1 to TIMETABLE3, and any
     * other value, including the default 0, maps to TIMETABLE4. apply() writes asynchronously, and
     * setResultOk is called on the fragment afterwards.
     */
    private void saveTimetable() {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        String timetableKey = "";
        int currentTimetable = preferences.getInt("CURRENT_TIMETABLE", 0);
        if (currentTimetable == 1) timetableKey = "TIMETABLE1";
        else if (currentTimetable == 2) timetableKey = "TIMETABLE2";
        else if (currentTimetable == 3) timetableKey = "TIMETABLE3";
        else timetableKey = "TIMETABLE4";

        if (timetableKey.length() <= 0) return;

        Gson mapper = new Gson();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(timetableKey, mapper.toJson(timetable));
        editor.apply();

        fragment.setResultOk();
    }

    @Override
    public int getItemCount() {
        return timetable.lessonsAmount;
    }

    @Override
    public EditTimesAdapter.TimeRowHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.edit_times_row, parent, false);
        return new TimeRowHolder(view);
    }

    @Override
    public void onBindViewHolder(EditTimesAdapter.TimeRowHolder holder, int position) {
        // Rows are numbered from 1 for display, so position 0 reads as "1.".
        holder.hourText.setText(String.valueOf(holder.getAdapterPosition() + 1) + ". " + context.getString(R.string._hour));

        holder.startTimeText.setText(context.getString(R.string.starts_at) + " " + formatTime(timetable.startTimes[holder.getAdapterPosition()]));
        holder.endTimeText.setText(context.getString(R.string.ends_in) + " " + formatTime(timetable.endTimes[holder.getAdapterPosition()]));

        holder.startTimeClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind time, so the
                // listener acts on the row's current slot. The picker opens at that lesson's
                // current start.
                final int position = holder.getAdapterPosition();
                new TimePickerDialog(context, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // A clash with an earlier lesson is reported first, then a shift past
                        // either end of the day. The difference checked by fitsInDay is the same
                        // one shiftTimes applies.
                        if (canPlaceTime(toMinutes(minute, hourOfDay), position, true)) {
                            if (fitsInDay(toMinutes(minute, hourOfDay) - timetable.startTimes[position]))
                                shiftTimes(true, position, minute, hourOfDay);
                            else {
                                Toast.makeText(context, context.getString(R.string.you_cant_overlap_next_day), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.time_collides_with_previous), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, hoursOf(timetable.startTimes[position]),
                        minutesOf(timetable.startTimes[position]),
                        true).show();
            }
        });

        holder.endTimeClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = holder.getAdapterPosition();
                new TimePickerDialog(context, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // For an end time, the day check measures the difference from the lesson's
                        // current end rather than its start.
                        if (canPlaceTime(toMinutes(minute, hourOfDay), position, false)) {
                            if (fitsInDay(toMinutes(minute, hourOfDay) - timetable.endTimes[position]))
                                shiftTimes(false, position, minute, hourOfDay);
                            else {
                                Toast.makeText(context, context.getString(R.string.you_cant_overlap_next_day), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.time_collides_with_previous), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, hoursOf(timetable.endTimes[position]),
                        minutesOf(timetable.endTimes[position]),
                        true).show();
            }
        });
    }
}
