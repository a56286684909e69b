/*
 * Lists the lessons of one day as rows and lets the user move each lesson's start or end time. All
 * times are minutes since midnight, kept in the fragment's startTimes and endTimes arrays, which
 * this adapter changes in place. Tapping a row's start or end area opens a 24-hour time picker.
 * The chosen time must pass isSlotFree and then canShiftBy before updateBreak applies it.
 * updateBreak moves that time, shifts every later lesson by the same amount and redraws all rows.
 * The row count is the lessonCount given to the constructor; lessonDuration and breakMinutes are
 * accepted but not stored.
 */
package com.elsatec.timetable.creation.adapters;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.R;
import com.elsatec.timetable.creation.TimetableCreationFragment;

public class BreaksAdapter extends RecyclerView.Adapter<BreaksAdapter.BreakViewHolder>{

    TimetableCreationFragment schedule;
    Context context;
    /**
     * Fixed at construction and never updated, so it must not exceed the length of
     * schedule.startTimes and schedule.endTimes, which onBindViewHolder indexes by position.
     */
    private int itemCount;

    public BreaksAdapter(TimetableCreationFragment schedule, Context context, int lessonDuration, int lessonCount, int breakMinutes){
        this.schedule = schedule;
        this.context = context;
        this.itemCount = lessonCount;
    }


    public class BreakViewHolder extends RecyclerView.ViewHolder {
        TextView hourView;
        TextView startTimeView;
        TextView endTimeView;

        LinearLayout startClickArea;
        LinearLayout endClickArea;

        public BreakViewHolder(View view){
            super(view);

            hourView = view.findViewById(R.id.creationAdapterHour);
            startTimeView = view.findViewById(R.id.creationAdapterStartBreak);
            endTimeView = view.findViewById(R.id.creationAdapterEndBreak);

            startClickArea = view.findViewById(R.id.creationAdapterStartClick);
            endClickArea = view.findViewById(R.id.creationAdapterEndClick);
        }
    }

    @Override
    public void onBindViewHolder(BreakViewHolder holder, int position) {

        // Rows are numbered from 1, so position 0 is labelled "1. " followed by the _hour string.
        holder.hourView.setText(String.valueOf(position + 1) + ". " + context.getString(R.string._hour));
        holder.startTimeView.setText(context.getString(R.string.starts_at) + " " + formatTime(schedule.startTimes[position]));
        holder.endTimeView.setText(context.getString(R.string.ends_in) + " " + formatTime(schedule.endTimes[position]));

        // New listeners are built on every bind, so each one captures the position the row had
        // when it was last bound.
        holder.startClickArea.setOnClickListener(new StartBreakClickListener(this, holder));
        holder.endClickArea.setOnClickListener(new EndBreakClickListener(this, holder));

    }

    @Override
    public BreakViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.creation_breaks_dialog_row, viewGroup, false);
        return new BreakViewHolder(view);

    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    class EndBreakClickListener implements View.OnClickListener{

        final BreaksAdapter adapter;
        final BreakViewHolder holder;
        int position;

        EndBreakClickListener(BreaksAdapter adapter, BreakViewHolder holder){
            this.adapter = adapter;
            this.holder = holder;
            // The position is read once, when the listener is built; it is refreshed only when the
            // row is bound again, which updateBreak triggers through notifyDataSetChanged.
            this.position = holder.getAdapterPosition();
        }

        @Override
        public void onClick(View view) {
            // Opens a 24-hour picker (last argument true) preset to the lesson's current end time,
            // split into hours and minutes with getHours and getMinutes.
            new TimePickerDialog(adapter.context, R.style.DialogTheme, new EndBreakTimeListener(this), adapter.getHours(adapter.schedule.endTimes[position]), adapter.getMinutes(adapter.schedule.endTimes[holder.getAdapterPosition()]), true).show();
        }

        class EndBreakTimeListener implements TimePickerDialog.OnTimeSetListener {

            final EndBreakClickListener clickListener;
            EndBreakTimeListener(EndBreakClickListener clickListener){
                this.clickListener = clickListener;
            }

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // The overlap check runs first, with editStart false, so an end that falls before
                // this lesson's start or before any earlier lesson is rejected with the collision
                // message.
                if(clickListener.adapter.isSlotFree(clickListener.adapter.toMinutes(minute, hourOfDay), clickListener.position, false)) {
                    // The shift is the new end minus the old one, and it is negative when the end
                    // moves earlier. For example, an end moved from 09:45 (585) to 09:50 (590)
                    // gives a shift of +5.
                    if (clickListener.adapter.canShiftBy(clickListener.adapter.toMinutes(minute, hourOfDay) - clickListener.adapter.schedule.endTimes[clickListener.position])) {
                        clickListener.adapter.updateBreak(false, clickListener.position, minute, hourOfDay);
                    } else{
                        Toast.makeText(clickListener.adapter.context, clickListener.adapter.context.getString(R.string.you_cant_overlap_next_day), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(clickListener.adapter.context, clickListener.adapter.context.getString(R.string.time_collides_with_previous), Toast.LENGTH_SHORT).show();
                }
            }
        }


    }

    class StartBreakClickListener implements View.OnClickListener{

        final BreaksAdapter adapter;
        final BreakViewHolder holder;
        int position;

        StartBreakClickListener(BreaksAdapter adapter, BreakViewHolder holder){
            this.adapter = adapter;
            this.holder = holder;
            this.position = holder.getAdapterPosition();
        }

        @Override
        public void onClick(View view) {
            new TimePickerDialog(adapter.context, R.style.DialogTheme, new StartBreakTimeListener(this), adapter.getHours(adapter.schedule.startTimes[position]), adapter.getMinutes(adapter.schedule.startTimes[position]), true).show();
        }

        class StartBreakTimeListener implements TimePickerDialog.OnTimeSetListener {
            final StartBreakClickListener clickListener;

            StartBreakTimeListener(StartBreakClickListener clickListener){
                this.clickListener = clickListener;
            }

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                Log.e("TAG", "" + clickListener.position);
                if(clickListener.adapter.isSlotFree(clickListener.adapter.toMinutes(minute, hourOfDay), clickListener.position, true)) {
                    // Same order as for the end: first the overlap check with editStart true, then
                    // the day-limit check on the difference between the new start and the old
                    // start.
                    if (clickListener.adapter.canShiftBy(clickListener.adapter.toMinutes(minute, hourOfDay) - clickListener.adapter.schedule.startTimes[clickListener.position]))

                        clickListener.adapter.updateBreak(true, clickListener.position, minute, hourOfDay);
                    else {
                        Toast.makeText(clickListener.adapter.context, clickListener.adapter.context.getString(R.string.you_cant_overlap_next_day), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(clickListener.adapter.context, clickListener.adapter.context.getString(R.string.time_collides_with_previous), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * The minutes come first and the hours second; for example, toMinutes(30, 8) returns 510,
     * which is 08:30.
     */
    private int toMinutes(int minutes, int hours){
        return minutes + hours * 60;
    }

    /*
    Changes the start or end time of a lesson
     */
    void updateBreak(boolean editStart, int lessonIndex, int minute, int hour){

        // All following lessons are shifted by the same amount as the edited time
        int shiftValue;
        if(editStart){
            // For example, a start of 480 (08:00) moved to 08:10 (490) gives a shift of 10. The
            // lesson's start and end both move by 10, so its length stays the same.
            shiftValue = toMinutes(minute, hour) - schedule.startTimes[lessonIndex];

            // The first lesson time is updated only when the first lesson's start is edited.
            if (lessonIndex == 0)
                schedule.setFirstLessonTime(hour, minute);
            schedule.startTimes[lessonIndex] += shiftValue;
            schedule.endTimes[lessonIndex] += shiftValue;

        } else{
            // Editing the end moves only this lesson's end, so the lesson gets longer or shorter;
            // later lessons still shift by the same amount, which keeps the gaps after it
            // unchanged.
            shiftValue = toMinutes(minute, hour) - schedule.endTimes[lessonIndex];
            schedule.endTimes[lessonIndex] += shiftValue;
        }

        // Every later lesson up to the end of the array is shifted, not just up to itemCount.
        for(int i = lessonIndex + 1; i < schedule.startTimes.length; i++){
            schedule.startTimes[i] += shiftValue;
            schedule.endTimes[i] += shiftValue;
        }

        // A full refresh is needed because every later row's times have changed, and rebinding
        // also gives each listener its current position again.
        notifyDataSetChanged();
    }

    /*
    Checks that the new time does not fall before any earlier lesson
     */
    private boolean isSlotFree(int minutes, int currentLessonIndex, boolean editStart){
        // When editing the end, it must not be before the lesson's start
        if(!editStart && schedule.startTimes[currentLessonIndex] > minutes){
            return false;
        }

        // The new time is compared with both the start and the end of every earlier lesson. Equal
        // values pass, so a lesson may start exactly when the previous one ends.
        for(int i = 0; i < currentLessonIndex; i++){
            if(schedule.startTimes[i] > minutes || schedule.endTimes[i] > minutes)
                return false;
        }

        return true;
    }

    /*
    Method used to check if last/first day period doesn't overlap passed it's limits
     */
    boolean canShiftBy(int minutes){
        // Tests the whole day, whichever lesson is edited. The last end plus the shift must stay
        // at or below 1439 (23:59), and the first start plus the shift must stay at or above 0.
        // For example, a last end of 1430 with a shift of +15 gives 1445, which is rejected.
        return schedule.endTimes[schedule.endTimes.length - 1] + minutes <= 23 * 60 + 59
                && schedule.startTimes[0] + minutes >= 0;

    }

    /**
     * Integer division; for example, 605 gives 10. canShiftBy keeps the first start at 0 or more,
     * so the inputs here are non-negative.
     */
    final int getHours(int minutes){
        return minutes / 60;
    }

    /**
     * Remainder after whole hours; for example, 605 gives 5.
     */
    final int getMinutes(int minutes){
        return minutes % 60;
    }

    private String formatTime(int minutes) {
        // Zero-pads both parts; for example, 605 is shown as "10:05".
        return String.format("%02d", getHours(minutes)) + ":" + String.format("%02d", getMinutes(minutes));
    }

}
