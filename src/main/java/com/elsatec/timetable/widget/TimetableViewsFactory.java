/*
 * Supplies the rows of the day timetable widget list. On construction and again on every
 * onDataSetChanged, loadItems reads the widget's chosen timetable as JSON from the "SETTINGS"
 * preferences and the widget's SELECTED_DAY, which TimetableWidget changes with its arrows. It
 * keeps the lessons of that day in the current week, and writes MULTIPLE_WEEKS and CURRENT_WEEK,
 * which TimetableWidget shows as the week letter. getViewAt renders one row per lesson in the
 * widget's theme and attaches the row's position as a fill-in extra.
 */
package com.elsatec.timetable.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Lesson;
import com.elsatec.timetable.objects.Timetable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;

public class TimetableViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    // lessons of the selected day and their indexes into the start and end times
    private ArrayList<Lesson> items = new ArrayList<>();
    private ArrayList<Integer> indexes = new ArrayList<>();
    private Timetable timetable;
    private Context context = null;
    private int widgetId;

    private SharedPreferences settings;
    private SharedPreferences widgetPrefs;
    private int timetableId;
    private int theme;

    public TimetableViewsFactory(Context ctx, Intent intent) {
        this.context = ctx;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // get settings
        settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        // get widget saved prefs
        widgetPrefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);
        theme = widgetPrefs.getInt("THEME"+widgetId, 0);
        timetableId = widgetPrefs.getInt("ID"+widgetId,0);

        loadItems();
    }

    // return a formatted time range
    private String getTimeLabel(int startTime, int endTime) {
        return String.format("%02d", startTime / 60) + ":" + String.format("%02d", startTime % 60)
                + " - " + String.format("%02d", endTime / 60) + ":" + String.format("%02d", endTime % 60);
    }

    private synchronized void loadItems() {
        items.clear();
        indexes.clear();

        // The arrows change the selected day, so it is read again on every reload. Until
        // TimetableWidget first sets it, today is shown (1 Monday to 7 Sunday), as in the header.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        int selectedDay = widgetPrefs.getInt("SELECTED_DAY"+widgetId, today);

        // get timetable
        String timetableName = "";
        if (timetableId == 1) timetableName = "TIMETABLE1";
        else if (timetableId == 2) timetableName = "TIMETABLE2";
        else if (timetableId == 3) timetableName = "TIMETABLE3";
        else if (timetableId == 4) timetableName = "TIMETABLE4";

        if (timetableName.length()>0 && settings.getString(timetableName, null)!=null){

            // create timetable
            timetable = new Gson().fromJson(settings.getString(timetableName, null), Timetable.class);
            int currentWeek = timetable.currentWeek();

            // save the week for the widget's header
            widgetPrefs.edit()
                    .putBoolean("MULTIPLE_WEEKS"+widgetId, timetable.weekdaysABCD > 1)
                    .putInt("CURRENT_WEEK"+widgetId, currentWeek)
                    .apply();

            // add lessons of the selected day; free hours are left out
            for (int i = 0; i < timetable.lessonsAmount; i++) {
                Lesson lesson = timetable.weekday[currentWeek - 1].getLesson(selectedDay, i);
                if (lesson != null) {
                    items.add(lesson);
                    indexes.add(i);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView()  {
        return new RemoteViews(context.getPackageName(), R.layout.empty);
    }

    @Override
    public synchronized RemoteViews getViewAt(final int position) {

        // get remote views
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.timetable_widget_row);

        // check if theme is light theme
        if (theme == 1){
            rv.setTextColor(R.id.widget_lesson_time, ContextCompat.getColor(context, R.color.colorWidgetText));
            rv.setTextColor(R.id.widget_lesson_subject, ContextCompat.getColor(context, R.color.colorWidgetText));
            rv.setTextColor(R.id.widget_lesson_room, ContextCompat.getColor(context, R.color.colorWidgetText));
            rv.setInt(R.id.widget_divider_row, "setBackgroundColor", ContextCompat.getColor(context, R.color.colorWidgetText));
        }

        // set color
        rv.setInt(R.id.widget_lesson_subject_color, "setBackgroundColor", items.get(position).subject.color);

        // set lesson info
        int index = indexes.get(position);
        rv.setTextViewText(R.id.widget_lesson_time, getTimeLabel(timetable.startTimes[index], timetable.endTimes[index]));
        rv.setTextViewText(R.id.widget_lesson_subject, items.get(position).subject.name);
        rv.setTextViewText(R.id.widget_lesson_room, items.get(position).room);

        // set click extras
        Bundle extras = new Bundle();
        extras.putInt("WIDGET_ROW_CLICK", position);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.widget_row_container, fillInIntent);

        return(rv);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    // Do nothing
    @Override
    public void onCreate() {}

    @Override
    public void onDataSetChanged() {
        // Reload data
        loadItems();
    }

    // Do nothing
    @Override
    public void onDestroy() {}

}
