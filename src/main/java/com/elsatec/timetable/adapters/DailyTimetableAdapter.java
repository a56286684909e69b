/*
 * Builds a flat list of rows for one weekday of the week MainActivity currently shows, reading the
 * lessons from the Timetable. loadSlots runs once in the constructor and fills four parallel lists
 * (slots, endTimes, lessonIndexes and marks), which share positions, so every binding method reads
 * them by the same position. getItemViewType picks one layout for lessons and another for breaks.
 * With homeworkVisible set, findEvents collects upcoming homework and tests for the weekday, and
 * loadSlots attaches each one as a mark to a lesson of its subject.
 */
package com.elsatec.timetable.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.dialogs.EditSubjectDialog;
import com.elsatec.timetable.fragment.DailyFragment;
import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.Lesson;
import com.elsatec.timetable.objects.ListItem;
import com.elsatec.timetable.objects.Test;
import com.elsatec.timetable.objects.TimeSlot;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.utils.WeekHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One day of the current week: its lessons from the first to the last, with the breaks between
 * them. A tap on a lesson edits it.
 */
public class DailyTimetableAdapter extends RecyclerView.Adapter<DailyTimetableAdapter.SlotViewHolder> {

    private static final int TYPE_LESSON = 0;
    private static final int TYPE_BREAK = 1;

    Context context;
    DailyFragment.DailyListener fragment;
    Timetable timetable;
    /**
     * Weekday number passed to getLesson and compared with WeekHelper.getDayOfWeek, so both must
     * use the same numbering.
     */
    int day;
    boolean homeworkVisible;

    /**
     * One entry per row. A break slot has isBreak set and no lesson, and its hour and minute are
     * the break's start.
     */
    List<TimeSlot> slots = new ArrayList<>();
    // For each slot: the minute it ends, and for a lesson its index in the day.
    List<Integer> endTimes = new ArrayList<>();
    /**
     * -1 marks a break row.
     */
    List<Integer> lessonIndexes = new ArrayList<>();
    // For each slot: the homework or test mark, or null.
    List<String> marks = new ArrayList<>();

    public DailyTimetableAdapter(Context context, DailyFragment.DailyListener fragment, Timetable timetable, int day, boolean homeworkVisible) {
        this.context = context;
        this.fragment = fragment;
        this.timetable = timetable;
        this.day = day;
        this.homeworkVisible = homeworkVisible;
        // The lists are filled only here and nothing in this adapter refills them, so later
        // timetable changes need a new adapter.
        loadSlots();
    }

    public class SlotViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        TextView nameView;
        TextView roomView;
        TextView teacherView;
        TextView markView;
        View colorView;

        private SlotViewHolder(View view) {
            super(view);
            timeView = view.findViewById(R.id.dailyRowTime);
            nameView = view.findViewById(R.id.dailyRowName);
            roomView = view.findViewById(R.id.dailyRowRoom);
            teacherView = view.findViewById(R.id.dailyRowTeacher);
            markView = view.findViewById(R.id.dailyRowMark);
            colorView = view.findViewById(R.id.dailyRowColor);
        }
    }

    private void loadSlots() {
        // A page that the fragment manager restores on its own gets no day data; it stays empty
        // until MainActivity replaces the view it belongs to.
        if (timetable == null) return;
        // currentWeek is 1-based, hence week - 1 below. The context has to be MainActivity or this
        // cast throws.
        int week = ((MainActivity) context).currentWeek;
        int first = -1;
        int last = -1;
        // Finds the first and last periods that hold a lesson. Empty periods between them still
        // get a row, which is bound later as a free lesson.
        for (int i = 0; i < timetable.lessonsAmount; i++) {
            if (timetable.weekday[week - 1].getLesson(day, i) != null) {
                if (first == -1) first = i;
                last = i;
            }
        }
        // With no lesson on this day, the fragment shows its placeholder and the adapter keeps
        // zero rows.
        if (first == -1) {
            fragment.showPlaceholder();
            return;
        }
        List<String> events = new ArrayList<>();
        List<Boolean> tests = new ArrayList<>();
        if (homeworkVisible) findEvents(events, tests);
        for (int i = first; i <= last; i++) {
            // A break row is added only between two kept periods with a real gap. For example, a
            // period ending at 525 (08:45) followed by one starting at 535 (08:55) gives a break
            // from 08:45 to 08:55, while back-to-back periods add none.
            if (i > first && timetable.startTimes[i] > timetable.endTimes[i - 1]) {
                slots.add(new TimeSlot(timetable.endTimes[i - 1] / 60, timetable.endTimes[i - 1] % 60, true, null));
                endTimes.add(timetable.startTimes[i]);
                lessonIndexes.add(-1);
                marks.add(null);
            }
            Lesson lesson = timetable.weekday[week - 1].getLesson(day, i);
            // Times are minutes since midnight, split into hour and minute, so 545 becomes 9 and
            // 5.
            slots.add(new TimeSlot(timetable.startTimes[i] / 60, timetable.startTimes[i] % 60, false, lesson));
            endTimes.add(timetable.endTimes[i]);
            lessonIndexes.add(i);
            String mark = null;
            // Each homework or test marks the first lesson of its subject on its day.
            if (lesson != null && events.contains(lesson.subject.name)) {
                // Homework is added to events before tests, so a subject with both gets the
                // homework mark on its first lesson and the test mark on its next lesson that day,
                // if there is one. An event with no matching lesson marks nothing.
                int e = events.indexOf(lesson.subject.name);
                mark = context.getString(tests.get(e) ? R.string.test : R.string.homework_shortcut);
                events.remove(e);
                tests.remove(e);
            }
            marks.add(mark);
        }
    }

    /**
     * Subjects of the homework and tests due from today on, whose due date falls on this weekday.
     */
    private void findEvents(List<String> events, List<Boolean> tests) {
        // Counts from midnight today, so entries due earlier today still count.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        if (timetable.homework != null) {
            for (Homework h : timetable.homework) {
                // Only the weekday of the due date is compared, not its week, so an entry due any
                // number of weeks ahead matches too.
                if (h.date.getTimeInMillis() >= today.getTimeInMillis() && WeekHelper.getDayOfWeek(h.date) == day) {
                    events.add(h.subject);
                    tests.add(false);
                }
            }
        }
        if (timetable.tests != null) {
            for (Test t : timetable.tests) {
                if (t.date.getTimeInMillis() >= today.getTimeInMillis() && WeekHelper.getDayOfWeek(t.date) == day) {
                    events.add(t.subject);
                    tests.add(true);
                }
            }
        }
    }

    /**
     * For example, 545 gives "09:05".
     */
    private String formatTime(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    @Override
    public int getItemViewType(int position) {
        return slots.get(position).isBreak ? TYPE_BREAK : TYPE_LESSON;
    }

    @NonNull
    @Override
    public SlotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_BREAK ? R.layout.daily_timetable_break : R.layout.daily_timetable_row;
        return new SlotViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SlotViewHolder holder, int position) {
        TimeSlot slot = slots.get(position);
        // The row shows start to end. For a break that runs from the previous period's end to the
        // next period's start.
        holder.timeView.setText(formatTime(slot.hour * 60 + slot.minute) + " - " + formatTime(endTimes.get(position)));
        // Break rows bind only their time range.
        if (slot.isBreak) return;

        Lesson lesson = slot.lesson;
        // A null lesson is an empty period inside the day. It shows the free-lesson text with a
        // transparent color bar, and empty room and teacher.
        holder.nameView.setText(lesson != null ? lesson.subject.name : context.getString(R.string.free_lesson));
        holder.roomView.setText(lesson != null && lesson.room != null ? lesson.room : "");
        holder.teacherView.setText(lesson != null && lesson.teacher != null ? lesson.teacher : "");
        holder.colorView.setBackgroundColor(lesson != null ? lesson.subject.color : Color.TRANSPARENT);
        holder.markView.setVisibility(marks.get(position) != null ? View.VISIBLE : View.GONE);
        holder.markView.setText(marks.get(position));

        // The period index is captured at bind time for the edit dialog. The lesson may be null,
        // and then the ListItem carries no subject name.
        int index = lessonIndexes.get(position);
        holder.itemView.setOnClickListener(v -> {
            // The dialog redraws the day pages through the DailyFragment that holds them.
            ListItem item = new ListItem(day, index, lesson != null ? lesson.subject.name : null);
            EditSubjectDialog dialog = new EditSubjectDialog((MainActivity) context, fragment.getParentFragment(), timetable, item);
            dialog.show();
            if (dialog.getWindow() != null) {
                // Stretches the dialog to full width, with height following its content, when it
                // has a window.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    @Override
    public int getItemCount() {
        return slots.size();
    }
}
