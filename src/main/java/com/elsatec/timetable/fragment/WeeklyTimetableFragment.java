/*
 * Draws a week of lessons as a grid with one row per day and one column per lesson slot, alongside
 * a strip of lesson time labels and a marker line for the current time. onCreateView loads the
 * timetable (the user's own or a friend's handed over by MainActivity), binds views and registers
 * a per-minute clock receiver. The grid itself is built only after a global layout pass, because
 * cell heights come from the grid's measured height. Column width in dp is shared by the labels,
 * the cells and the marker, and is kept in the "SETTINGS" preferences under "WEEKLYWIDTH".
 */
package com.elsatec.timetable.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.dialogs.EditSubjectDialog;
import com.elsatec.timetable.objects.Event;
import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.ListItem;
import com.elsatec.timetable.objects.Test;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.utils.WeekHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class WeeklyTimetableFragment extends Fragment {

    /**
     * One ListItem per child added to timetableGrid, in the same order, so a child's index also
     * indexes its item here; click listeners rely on that pairing.
     */
    List<ListItem> cells = new ArrayList<>();

    MainActivity activity;
    Timetable timetable;
    /**
     * When true, cells get no click listener, so a friend's timetable can be viewed but not
     * edited.
     */
    boolean showingFriendTimetable = false;
    GridLayout timetableGrid;
    /**
     * 1-based week number used to pick timetable.weekday[currentWeek - 1].
     */
    int currentWeek;
    /**
     * Column width in dp that the grid cells were last sized with and that is persisted;
     * applyColumnWidth divides by it before it is replaced.
     */
    int savedWidth;
    /**
     * Column width in dp most recently requested through setWidth.
     */
    int currentWidth;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    LinearLayout timesLayout;
    /**
     * Height of one day row in dp, set by renderGrid from the grid's measured height.
     */
    int cellHeight;
    View timerView;
    /**
     * True once the column is wider than 80 dp, which puts each time label on one line instead of
     * three.
     */
    boolean wideLayout;
    BroadcastReceiver timeTickReceiver;
    TextView mondayText;
    TextView tuesdayText;
    TextView wednesdayText;
    TextView thursdayText;
    TextView fridayText;
    TextView saturdayText;
    TextView sundayText;
    View sundayView;
    View saturdayView;
    View saturdayDivider;
    View sundayDivider;
    View sundayDivider2;
    View saturdayDivider2;
    /**
     * Reference to this fragment for anonymous listeners that hand it to EditSubjectDialog or
     * compare it with the fragment shown in R.id.content.
     */
    WeeklyTimetableFragment selfFragment;
    LinearLayout changeWatcher;
    View.OnLayoutChangeListener layoutChangeListener;
    /**
     * Stays true for 1500 ms after onCreateView; during that time layout changes on changeWatcher
     * do not trigger a rebuild.
     */
    boolean initialLayoutPending = true;
    boolean homeworkVisible = true;
    /**
     * Darkens one colour channel by a fraction and floors it at 0; for example 200 with factor 0.1
     * gives 200 - 20 = 180.
     */
    private static int shrink(int color, float factor) {
        return (int) Math.max(color - (color * factor), 0);
    }
    /**
     * Formats minutes since midnight as HH:MM ranges; start 490 and end 535 give "08:10 - 08:55"
     * when wide, or the same times stacked on three lines around a "-" when narrow.
     */
    private String formatLessonTime(int start, int end, boolean wide) {
        if (wide) {
            return String.format("%02d", hoursPart(start)) + ":" + String.format("%02d", minutesPart(start)) + " - " + String.format("%02d", hoursPart(end)) + ":" + String.format("%02d", minutesPart(end));
        } else {
            return String.format("%02d", hoursPart(start)) + ":" + String.format("%02d", minutesPart(start)) + "\n-\n" + String.format("%02d", hoursPart(end)) + ":" + String.format("%02d", minutesPart(end));
        }
    }
    private void bindViews(View view) {
        timetableGrid = view.findViewById(R.id.timetable_weekly_grid);
        changeWatcher = view.findViewById(R.id.weekly_change_watcher);
        mondayText = view.findViewById(R.id.timetable_weekly_text_monday);
        tuesdayText = view.findViewById(R.id.timetable_weekly_text_tuesday);
        wednesdayText = view.findViewById(R.id.timetable_weekly_text_wednesday);
        thursdayText = view.findViewById(R.id.timetable_weekly_text_thursday);
        fridayText = view.findViewById(R.id.timetable_weekly_text_friday);
        saturdayText = view.findViewById(R.id.timetable_weekly_text_saturday);
        saturdayView = view.findViewById(R.id.timetable_weekly_saturday_view);
        sundayText = view.findViewById(R.id.timetable_weekly_text_sunday);
        sundayView = view.findViewById(R.id.timetable_weekly_sunday_view);
        sundayDivider = view.findViewById(R.id.timetable_weekly_horizontal_divider_sunday);
        sundayDivider2 = view.findViewById(R.id.timetable_weekly_horizontal_divider_sunday2);
        saturdayDivider = view.findViewById(R.id.timetable_weekly_horizontal_divider_saturday);
        saturdayDivider2 = view.findViewById(R.id.timetable_weekly_horizontal_divider_saturday2);
        timesLayout = view.findViewById(R.id.timetable_weekly_times);
        timerView = view.findViewById(R.id.timetable_weekly_timer);
    }
    /**
     * Half-open check: true from the start minute up to, but not including, the end minute.
     */
    private boolean isNowBetween(int startMinutes, int endMinutes) {
        int now = currentMinutes();
        return now >= startMinutes && now < endMinutes;
    }
    /**
     * Chooses black or white text from the weighted brightness of the background.
     */
    private int contrastingTextColor(int backgroundColor) {
        double luminance = 0.299 * Color.red(backgroundColor)
                + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor);
        // Inverts the brightness to a darkness in 0..1, so a white background gives 0 and black
        // text, while (0, 0, 128) gives about 0.94 and white text.
        luminance = 1 - luminance / 255;
        return luminance < 0.5 ? Color.BLACK : Color.WHITE;
    }
    private float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    /**
     * Builds a three-stop gradient from the base colour: the colour itself, then 5% and 10% darker
     * per channel, so red 200 becomes 200, 190 and 180.
     */
    private int[] gradientColors(int baseColor) {
        float factor1 = 0.05f;
        float factor2 = 0.1f;
        int[] colors = new int[3];

        int r = Color.red(baseColor);
        int g = Color.green(baseColor);
        int b = Color.blue(baseColor);

        colors[0] = baseColor;
        colors[1] = Color.rgb(shrink(r, factor1), shrink(g, factor1), shrink(b, factor1));
        colors[2] = Color.rgb(shrink(r, factor2), shrink(g, factor2), shrink(b, factor2));

        return colors;
    }
    /**
     * Minutes since midnight in the default locale's calendar, so 14:35 gives 875.
     */
    private int currentMinutes() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        return currentHour * 60 + currentMinute;
    }
    private int hoursPart(int totalMinutes) {
        return totalMinutes / 60;
    }
    private int minutesPart(int totalMinutes) {
        return totalMinutes % 60;
    }
    /**
     * Only hides the weekend headers and dividers; nothing here shows them again, so this relies
     * on the layout showing them by default.
     */
    private void hideWeekendViews() {
        if (!timetable.weekend) {
            saturdayText.setVisibility(View.GONE);
            saturdayView.setVisibility(View.GONE);
            sundayText.setVisibility(View.GONE);
            sundayView.setVisibility(View.GONE);
            sundayDivider.setVisibility(View.GONE);
            sundayDivider2.setVisibility(View.GONE);
            saturdayDivider.setVisibility(View.GONE);
            saturdayDivider2.setVisibility(View.GONE);
        }
    }
    /**
     * Moves the time marker each minute through the system ACTION_TIME_TICK broadcast, which is
     * only delivered to receivers registered in code.
     */
    private void registerTimeTicker() {
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((intent.getAction() != null) && (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0)) {
                    try {
                        updateTimeMarker();
                    } catch (Exception e) {
                        // If updating the marker throws, the receiver unregisters itself and
                        // clears the field so onDestroy does not unregister it a second time.
                        if (timeTickReceiver != null) {
                            activity.unregisterReceiver(timeTickReceiver);
                            timeTickReceiver = null;
                        }
                    }
                }
            }
        };
        activity.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }
    /**
     * pxWidth here is already in pixels. The time labels take it directly, while grid cells are
     * rescaled from the previously saved width.
     */
    private void applyColumnWidth(int pxWidth) {
        // Time labels get the new width directly, since each label is one lesson wide.
        int cellCount = timetableGrid.getChildCount();
        int labelCount = timesLayout.getChildCount();
        for (int i = 0; i < labelCount; i++) {
            View child = timesLayout.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            lp.width = pxWidth;
            child.setLayoutParams(lp);
        }
        // Each cell is rescaled by the ratio of the new column width to the old one, so a merged
        // cell spanning two lessons stays about two columns wide.
        for (int i = 0; i < cellCount; i++) {
            View child = timetableGrid.getChildAt(i);
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) child.getLayoutParams();
            lp.width = lp.width / ((int) dpToPx(savedWidth)) * pxWidth;
            child.setLayoutParams(lp);
        }
        Log.e("NEW WIDTH", "" + currentWidth);
        // savedWidth is only replaced after the cell loop, because that loop divides by the
        // previous width.
        savedWidth = currentWidth;
        updateTimeMarker();
        timesLayout.invalidate();
        timetableGrid.invalidate();
        preferencesEditor = preferences.edit();
        preferencesEditor.putInt("WEEKLYWIDTH", savedWidth);
        preferencesEditor.apply();
    }
    /**
     * Each day header shows the first two letters of the localized weekday name with the first one
     * upper-cased, so a name such as "monday" becomes "Mo". The calendar is moved to each weekday
     * of the current week only to get its name.
     */
    private void setDayNames() {
        Calendar calendar = Calendar.getInstance();
        String dayOfWeek;
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
        dayOfWeek = dayOfWeek.substring(0, 2);
        mondayText.setText(dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
        dayOfWeek = dayOfWeek.substring(0, 2);
        tuesdayText.setText(dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
        dayOfWeek = dayOfWeek.substring(0, 2);
        wednesdayText.setText(dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
        dayOfWeek = dayOfWeek.substring(0, 2);
        thursdayText.setText(dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
        dayOfWeek = dayOfWeek.substring(0, 2);
        fridayText.setText(dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
        dayOfWeek = dayOfWeek.substring(0, 2);
        saturdayText.setText(dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1));
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
        dayOfWeek = dayOfWeek.substring(0, 2);
        sundayText.setText(dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1));
    }
    /**
     * Rebuilds one label per lesson slot from the start and end times, using the one-line or
     * three-line format according to wideLayout.
     */
    private void addTimeLabels() {
        timesLayout.removeAllViews();
        for (int i = 0; i < timetable.lessonsAmount; i++) {
            TextView timeText = new TextView(activity);
            timeText.setText(formatLessonTime(timetable.startTimes[i], timetable.endTimes[i], wideLayout));
            timeText.setPadding(16, 16, 16, 16);
            timeText.setLayoutParams(new ViewGroup.LayoutParams((int) dpToPx(currentWidth), ViewGroup.LayoutParams.MATCH_PARENT));
            timeText.setGravity(Gravity.CENTER);
            timeText.setTextSize(12);
            timesLayout.addView(timeText);
        }
    }
    /**
     * Places a 2 dp marker over the time labels: red at the exact position during a lesson, orange
     * at the start of the next lesson's column between lessons, hidden when no lesson index
     * applies.
     */
    private void updateTimeMarker() {
        int lessonIndex = currentLessonIndex();
        if (lessonIndex == -1) {
            timerView.setVisibility(View.GONE);
        } else {
            if (isNowBetween(timetable.startTimes[lessonIndex], timetable.endTimes[lessonIndex])) {
                timerView.setVisibility(View.VISIBLE);
                int start = timetable.startTimes[lessonIndex];
                int end = timetable.endTimes[lessonIndex];
                // Fraction of the lesson elapsed, as a whole percent; with start 600, end 645 and
                // now 615 it is 33.
                int percentage = (int) ((currentMinutes() - start) / ((double) (end - start)) * 100);
                int width = currentWidth;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) dpToPx(2), ViewGroup.LayoutParams.MATCH_PARENT);
                // Column offset plus the elapsed share of one column in dp; with width 90, index 2
                // and 33 percent, x = 180 + 0.9 * 33 = 209.7, truncated to 209.
                int x = (int) ((float)(lessonIndex * width) + (width / 100f * percentage));
                lp.setMargins((int) dpToPx(x), 0, 0, 0);
                timerView.setLayoutParams(lp);
                timerView.setBackgroundColor(ContextCompat.getColor(activity, R.color.red));
            } else {
                // Between lessons the marker sits at the left edge of the column for the lesson
                // index currently returned.
                timerView.setVisibility(View.VISIBLE);
                timerView.setBackgroundColor(ContextCompat.getColor(activity, R.color.orange));
                int x = currentWidth * lessonIndex;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) dpToPx(2), ViewGroup.LayoutParams.MATCH_PARENT);
                lp.setMargins((int) dpToPx(x), 0, 0, 0);
                timerView.setLayoutParams(lp);
            }
        }
    }
    /**
     * Returns the first lesson whose end time is still ahead, but only once the current time is
     * past the start of the first lesson; otherwise -1.
     */
    private int currentLessonIndex() {
        int currentMinutes = currentMinutes();
        for (int i = 0; i < timetable.lessonsAmount; i++) {
            if (currentMinutes < timetable.endTimes[i] && currentMinutes > timetable.startTimes[0]) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Truncates to whole dp; 630 px at density 2.625 gives 240.
     */
    public int pxToDp(Context context, float px) {
        return (int) ((px) / context.getResources().getDisplayMetrics().density);
    }
    /**
     * Takes a width in dp, rebuilds the time labels only when it crosses the 80 dp threshold, then
     * resizes labels and cells in pixels and saves the width.
     */
    public void setWidth(int dpWidth) {
        currentWidth = dpWidth;
        if (currentWidth > 80 && !wideLayout) {
            wideLayout = true;
            addTimeLabels();
        } else if (currentWidth <= 80 && wideLayout) {
            wideLayout = false;
            addTimeLabels();
        }
        applyColumnWidth((int) dpToPx(currentWidth));
    }
    /**
     * Rebuilds every cell from the timetable of the current week. Upcoming homework and tests are
     * turned into events first, so that each one can mark the first matching lesson of its day.
     * Runs of the same subject in a day are merged into one wider cell. This must run after
     * layout, because row height is derived from timetableGrid.getHeight().
     */
    public void renderGrid() {
        timetableGrid.removeAllViews();
        TextView text = null;
        TextView extraInfo = null;
        TextView teacherInfo = null;
        TextView homeworkInfo = null;
        View divider = null;
        int id = 0;
        int previousColor = 0;
        cells.clear();
        // The "HOMEWORK_TEST_VISIBLE" preference controls both whether events are collected and
        // whether cells look for them.
        homeworkVisible = preferences.getBoolean("HOMEWORK_TEST_VISIBLE", true);
        List<Event> events = new ArrayList<>();
        if (homeworkVisible) {
            // Midnight today is the reference point, so the day difference of an item due later
            // today is 0 rather than being truncated into the past.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            int weekday = WeekHelper.getDayOfWeek(calendar);
            if (timetable.homework != null) {
                for (Homework h : timetable.homework) {
                    // Whole days until the due date; items already in the past give a negative
                    // value and are skipped.
                    int dayDiff = (int) ((h.date.getTimeInMillis() - calendar.getTimeInMillis()) / (24 * 60 * 60 * 1000));
                    if (dayDiff >= 0) {
                        // Turns the day difference into a 0-based weekday row with the modulo
                        // wrap; for example weekday 3 and two days ahead give 5 % 7 - 1 = 4, and a
                        // result of -1 wraps to 6. Because of the modulo, items more than a week
                        // ahead also land on a row of this grid.
                        int eventDay = (dayDiff + weekday) % 7 - 1;
                        if (eventDay == -1) eventDay = 6;
                        events.add(new Event(h.subject, eventDay));
                    }
                }
            }
            if (timetable.tests != null) {
                for (Test t : timetable.tests) {
                    int dayDiff = (int) ((t.date.getTimeInMillis() - calendar.getTimeInMillis()) / (24 * 60 * 60 * 1000));
                    if (dayDiff >= 0) {
                        int eventDay = (dayDiff + weekday) % 7 - 1;
                        if (eventDay == -1) eventDay = 6;
                        Event event = new Event(t.subject, eventDay);
                        event.isTest = true;
                        events.add(event);
                    }
                }
            }
        }
        // Columns are lesson slots and rows are days (7 with the weekend, 5 without), so rows
        // works out to equal days.
        int columns = timetable.lessonsAmount;
        int days = timetable.weekend ? 7 : 5;
        // Row height in dp is the grid height shared evenly between days; a 600 dp grid with 5
        // days gives 120.
        cellHeight = pxToDp(activity, timetableGrid.getHeight()) / days;
        int cellCount = columns * days;
        int rows = cellCount / columns;
        timetableGrid.setColumnCount(columns);
        timetableGrid.setRowCount(rows + 1);
        int column = 0;
        int row = 0;
        // i counts grid slots; merged cells advance i and column together, so each day still uses
        // exactly lessonsAmount slots.
        for (int i = 0; i < cellCount; i++) {
            int colspan = 1;
            // Wrapping column at lessonsAmount moves to the next day row.
            if (column == columns) {
                row++;
                column = 0;
            }
            FrameLayout cell = new FrameLayout(activity);
            text = new TextView(activity);
            divider = new View(activity);
            extraInfo = new TextView(activity);
            teacherInfo = new TextView(activity);
            homeworkInfo = null;
            // getLesson takes a 1-based day index, while the grid row is 0-based.
            int finalRow = row + 1;
            ListItem item;
            if (timetable.weekday[currentWeek - 1].getLesson(finalRow, column) != null) {
                item = new ListItem(finalRow, column, timetable.weekday[currentWeek - 1].getLesson(finalRow, column).subject.name);
            } else {
                item = new ListItem(finalRow, column, null);
            }
            if (timetable.weekday[currentWeek - 1].getLesson(finalRow, column) != null) {
                text.setText(timetable.weekday[currentWeek - 1].getLesson(finalRow, column).subject.name);
                if (homeworkVisible) {
                    // Event days are compared with the 0-based row. A matched event is removed, so
                    // it marks only the first cell of that subject on that day.
                    Iterator<Event> iter = events.iterator();
                    while (iter.hasNext()) {
                        Event e = iter.next();
                        if (e.title.equals(timetable.weekday[currentWeek - 1].getLesson(finalRow, column).subject.name) && e.day == row) {
                            homeworkInfo = new TextView(activity);
                            homeworkInfo.setText(e.isTest ? activity.getString(R.string.test) : activity.getString(R.string.homework_shortcut));
                            homeworkInfo.setPadding(8, 4, 8, 4);
                            FrameLayout.LayoutParams homeworkParams = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT
                            );
                            homeworkParams.gravity = Gravity.BOTTOM;
                            homeworkInfo.setLayoutParams(homeworkParams);
                            homeworkInfo.setTextSize(10f);
                            events.remove(e);
                            break;
                        }
                    }
                }
                if (timetable.weekday[currentWeek - 1].getLesson(finalRow, column).room != null) {
                    extraInfo.setText(timetable.weekday[currentWeek - 1].getLesson(finalRow, column).room);
                    extraInfo.setMaxLines(1);
                    extraInfo.setPadding(8, 8, 16, 8);
                    FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    extraInfo.setLayoutParams(l);
                    extraInfo.setGravity(Gravity.START);
                    extraInfo.setGravity(Gravity.BOTTOM | Gravity.END);
                    extraInfo.setTextSize(10);
                }
                if (timetable.weekday[currentWeek - 1].getLesson(finalRow, column).teacher != null) {
                    teacherInfo.setText(timetable.weekday[currentWeek - 1].getLesson(finalRow, column).teacher);
                    teacherInfo.setTextSize(10);
                    teacherInfo.setPadding(10, 6, 8, 8);
                    teacherInfo.setMaxLines(1);
                    teacherInfo.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // only empty cells get the vertical divider
                divider = null;
            }
            text.setMaxLines(3);
            text.setPadding(16, 16, 16, 16);
            FrameLayout.LayoutParams t = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            t.gravity = Gravity.CENTER;
            text.setLayoutParams(t);
            text.setGravity(Gravity.CENTER);
            // consecutive lessons of the same subject are merged into one wider cell
            while (column < (timetable.lessonsAmount - 1)
                    && timetable.weekday[currentWeek - 1].getLesson(finalRow, column) != null
                    && timetable.weekday[currentWeek - 1].getLesson(finalRow, column + 1) != null
                    && timetable.weekday[currentWeek - 1].getLesson(finalRow, column).subject.name.equals(
                    timetable.weekday[currentWeek - 1].getLesson(finalRow, column + 1).subject.name)) {
                // Each extra slot absorbed into the merged cell is recorded in the item's values,
                // so the edit dialog receives every column the cell covers.
                colspan++;
                i++;
                column++;
                item.values.add(column);
            }
            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.height = (int) dpToPx(cellHeight);
            param.width = (int) dpToPx(savedWidth * colspan);
            // After merging, column points at the last slot covered, so the span starts colspan -
            // 1 earlier; lessons 2 and 3 merged give start 2 and span 2.
            param.columnSpec = GridLayout.spec(column - (colspan - 1), colspan);
            param.rowSpec = GridLayout.spec(row, 1f);
            if (timetable.weekday[currentWeek - 1].getLesson(finalRow, column) != null) {
                int contrastColor = contrastingTextColor(timetable.weekday[currentWeek - 1].getLesson(finalRow, column).subject.color);
                // Remembered so the homework badge built for this cell can use the same text
                // colour as the lesson.
                previousColor = contrastColor;
                text.setTextColor(contrastColor);
                extraInfo.setTextColor(contrastColor);
                teacherInfo.setTextColor(contrastColor);
                GradientDrawable gradient = new GradientDrawable();
                gradient.setStroke(1, Color.BLACK);
                gradient.setCornerRadius(4.0f);
                gradient.setColors(gradientColors(timetable.weekday[currentWeek - 1].getLesson(finalRow, column).subject.color));
                cell.setBackground(gradient);
            }
            // The text is measured without constraints to estimate how many cell widths, and so
            // how many lines, the full subject name would need.
            text.measure(0, 0);
            // Switches to the short name when the name needs more lines than cellHeight / 30
            // allows; at 90 dp that limit is 3, so a name measuring 3.5 cell widths is shortened.
            if (cellHeight / 30 < (text.getMeasuredWidth() / dpToPx(savedWidth * colspan))) {
                if (timetable.weekday[currentWeek - 1].getLesson(finalRow, column) != null
                        && (timetable.weekday[currentWeek - 1].getLesson(finalRow, column).subject.shortName != null)) {
                    text.setText(timetable.weekday[currentWeek - 1].getLesson(finalRow, column).subject.shortName);
                }
            }
            if (divider != null) {
                FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
                dividerParams.gravity = Gravity.END;
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorDividerWeeklyDarker));
                cell.addView(divider);
            }
            param.setMargins(0, 0, 0, 0);
            cell.setLayoutParams(param);
            // Room and teacher are only shown in rows taller than 85 dp.
            if (cellHeight > 85) {
                cell.addView(extraInfo);
                cell.addView(teacherInfo);
            }
            if (homeworkInfo != null) {
                homeworkInfo.setTextColor(previousColor);
                GradientDrawable roundedSquare = new GradientDrawable();
                roundedSquare.setCornerRadius(1);
                roundedSquare.setStroke(2, previousColor);

                Drawable[] layers = new Drawable[]{roundedSquare};
                LayerDrawable rounded = new LayerDrawable(layers);
                rounded.setLayerInset(0, -2, 0, 0, -2);
                homeworkInfo.setBackground(rounded);

                cell.addView(homeworkInfo);
            }
            cell.addView(text);
            timetableGrid.addView(cell);
            // Added right after its view, keeping cells aligned with the grid's child indexes.
            WeeklyTimetableFragment.this.cells.add(item);
            if (!showingFriendTimetable) {
                // id equals the index of the child just added, because it is incremented once per
                // added cell, so the listener opens the dialog for that cell's ListItem.
                int clickPosition = id;
                timetableGrid.getChildAt(id++).setOnClickListener(new View.OnClickListener() {
                    int position = clickPosition;
                    @Override
                    public void onClick(View v) {
                        EditSubjectDialog dialog = new EditSubjectDialog(activity, selfFragment, timetable, cells.get(position));
                        dialog.show();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setLayout(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                        }
                    }
                });
            }
            column++;
        }
    }
    /**
     * Defers the full rebuild to the next global layout of the window, when the grid has a
     * measured height. The listener removes itself first so it runs once. Work is skipped if this
     * fragment is no longer the one in R.id.content, and any exception during the rebuild is
     * swallowed.
     */
    public void waitForLayout() {
        activity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (activity != null && activity.getSupportFragmentManager().findFragmentById(R.id.content) == selfFragment) {
                    try {
                        Log.e("VIEW", "CREATED");
                        addTimeLabels();
                        renderGrid();
                        setWidth(savedWidth);
                        updateTimeMarker();
                        // The layout-change listener is attached only after the rebuild, because
                        // it removes itself on each change and relies on this call to reattach it.
                        changeWatcher.addOnLayoutChangeListener(layoutChangeListener);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weekly_timetable, container, false);
        activity = (MainActivity) getActivity();
        // A friend's timetable is handed over once: the activity's reference and flag are cleared,
        // so the next weekly fragment shows the user's own timetable again.
        if (activity.viewingFriendTimetable) {
            showingFriendTimetable = true;
            currentWeek = activity.friendCurrentWeek;
            timetable = activity.friendTimetable;
            activity.friendTimetable = null;
            activity.viewingFriendTimetable = false;
        } else {
            currentWeek = activity.currentWeek;
            timetable = activity.getCurrentTimetable();
        }
        selfFragment = this;
        preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        // If there is no timetable, one is loaded through the activity; the error toast appears
        // only when a friend's timetable was expected.
        if (timetable == null) {
            if (showingFriendTimetable) {
                Toast.makeText(activity, activity.getString(R.string.timetable_loading_error), Toast.LENGTH_SHORT).show();
            }
            activity.loadCurrentTimetable();
            timetable = activity.getCurrentTimetable();
        }
        // Defaults to 90 dp on first run, which is above the 80 dp threshold and so gives one-line
        // time labels.
        savedWidth = preferences.getInt("WEEKLYWIDTH", 90);
        currentWidth = savedWidth;
        bindViews(view);
        setDayNames();
        hideWeekendViews();
        registerTimeTicker();
        // Reacts to size changes of changeWatcher by scheduling a rebuild. It removes itself on
        // each call; during the initial window it reattaches at once, otherwise waitForLayout
        // reattaches it after rebuilding, so each change starts at most one rebuild.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean initial = initialLayoutPending;
                changeWatcher.removeOnLayoutChangeListener(this);
                if (initial) {
                    changeWatcher.addOnLayoutChangeListener(layoutChangeListener);
                    return;
                }
                waitForLayout();
            }
        };
        timetableGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        timetableGrid.setRowCount(timetable.lessonsAmount);
        waitForLayout();
        // Closes the initial window 1500 ms after creation; later layout changes trigger rebuilds.
        new Handler().postDelayed(() -> initialLayoutPending = false, 1500);
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with registerReceiver in onCreateView, unless the receiver already
        // unregistered itself.
        if (timeTickReceiver != null) activity.unregisterReceiver(timeTickReceiver);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The 75 ms delay lets the view attach before the activity closes its start drawer.
        new Handler().postDelayed(() -> activity.closeStartDrawer(), 75);
    }
}
