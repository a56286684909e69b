/*
 * Supplies the rows of the homework-and-test widget list. On construction and again on every
 * onDataSetChanged, loadItems reads the widget's chosen timetable as JSON from the "SETTINGS"
 * preferences. It turns each homework and test into a ClassDetails, reusing its fields for
 * subject, name, days left, color and a test flag, then drops past entries and sorts by days left.
 * getViewAt renders one row per item in the widget's theme and attaches the row's position as a
 * fill-in extra. The theme and timetable id are read only once, in the constructor.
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
import com.elsatec.timetable.objects.ClassDetails;
import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.Test;
import com.elsatec.timetable.objects.Timetable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class HomeworkTestViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Row data in display order, refilled in place by loadItems. loadItems and getViewAt both
     * synchronize on this factory, so a row is never built while the list is being refilled.
     */
    private ArrayList<ClassDetails> items = new ArrayList<>();
    private Context context = null;
    private int widgetId;

    private SharedPreferences settings;
    private int timetableId;
    private int theme;

    public HomeworkTestViewsFactory(Context ctx, Intent intent) {
        this.context = ctx;
        // When the extra is missing, INVALID_APPWIDGET_ID becomes the suffix of the THEME and ID
        // keys.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // get settings
        settings =  context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        // get widget saved prefs
        SharedPreferences widgetPrefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);
        theme = widgetPrefs.getInt("THEME"+widgetId, 0);
        // Timetable ids 1 to 4 name the stored timetable slots. The default 0 matches no slot, so
        // loadItems leaves the list empty.
        timetableId = widgetPrefs.getInt("ID"+widgetId,0);

        loadItems();
    }

    // return a formatted day label
    private String getDayLabel(int days){
        // Examples: 0 gives the today string, 1 gives the tomorrow string, and 5 gives "5 "
        // followed by the plural form of days chosen for quantity 5.
        if (days==0) return context.getString(R.string.today);
        if (days==1) return context.getString(R.string.tomorrow);
        return String.valueOf(days)+" "+context.getResources().getQuantityString(R.plurals.days, days);
    }

    private synchronized void loadItems() {
        // Clearing first means a reload keeps no entries once the timetable is gone or has
        // changed.
        items.clear();

        // get timetable
        String timetableName = "";
        if (timetableId == 1) timetableName = "TIMETABLE1";
        else if (timetableId == 2) timetableName = "TIMETABLE2";
        else if (timetableId == 3) timetableName = "TIMETABLE3";
        else if (timetableId == 4) timetableName = "TIMETABLE4";

        // create json mapper
        Gson mapper = new Gson();

        // Both a known slot name and a stored JSON string are needed; otherwise the list stays
        // empty. Afterwards the entries are sorted by days left. Collections.sort is stable, so
        // homework comes before a test due the same day. Days left are small non-negative ints, so
        // the subtracting comparator cannot overflow.
        if (timetableName.length()>0 && settings.getString(timetableName, null)!=null){

            // create timetable
            Timetable timetable = mapper.fromJson(settings.getString(timetableName, null), Timetable.class);

            // transform homework into ClassDetails object
            if (timetable.homework!=null){
                for (Homework homework : timetable.homework) {
                    ClassDetails homeworkDetails = new ClassDetails();
                    // Homework and tests share ClassDetails: room holds the subject, teacher the
                    // name, startTime the days left and endTime the color int. isCancelled false
                    // marks homework.
                    homeworkDetails.isCancelled = false;
                    homeworkDetails.room = homework.subject;
                    homeworkDetails.teacher = homework.name;
                    // daysUntil returns -1 for any date before its reference time, so the check
                    // below drops that entry.
                    homeworkDetails.startTime = daysUntil(homework.date);
                    homeworkDetails.endTime = homework.color;

                    // check if homework is not overdue
                    if (homeworkDetails.startTime>=0) items.add(homeworkDetails);
                }
            }

            // transform test into ClassDetails object
            if (timetable.tests!=null){
                for (Test test : timetable.tests) {
                    ClassDetails testDetails = new ClassDetails();
                    // getViewAt reads isCancelled true to label the row as a test.
                    testDetails.isCancelled = true;
                    testDetails.teacher = test.name;
                    testDetails.room = test.subject;
                    testDetails.startTime = daysUntil(test.date);
                    testDetails.endTime = test.color;

                    // check if test is not overdue
                    if (testDetails.startTime>=0) items.add(testDetails);
                }
            }

            // sort them - compare days
            Collections.sort(items, (first, second) -> first.startTime - second.startTime);
        }
    }

    /**
     * Counts whole days from a reference to the given date. The reference is the current time with
     * HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND set to 0. Integer division truncates: a date 36 hours
     * ahead gives 129,600,000 / 86,400,000 = 1, shown as tomorrow. Any negative difference returns
     * -1.
     */
    public int daysUntil(Calendar calendar){

        // getting calendar for today
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        long diff = calendar.getTimeInMillis() - today.getTimeInMillis();
        if (diff<0) return -1;
        else return (int)(diff / (24 * 60 * 60 * 1000));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id. The list is rebuilt and re-sorted on every reload, so an id
        // does not follow one item, which matches hasStableIds returning false.
        return position;
    }

    @Override
    public RemoteViews getLoadingView()  {
        // The host shows this blank layout while a real row is being built.
        return new RemoteViews(context.getPackageName(), R.layout.empty);
    }

    @Override
    public synchronized RemoteViews getViewAt(final int position) {

        // get remote views
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.timetable_homeworktest_widget_row);

        // check if theme is light theme
        if (theme == 1){
            // The light theme recolors the row's texts and divider to the widget text color; the
            // dark theme keeps the row layout's colors.
            rv.setTextColor(R.id.timetable_remaining_days, ContextCompat.getColor(context, R.color.colorWidgetText));
            rv.setInt(R.id.widget_divider_row, "setBackgroundColor",ContextCompat.getColor(context, R.color.colorWidgetText));
            rv.setTextColor(R.id.timetable_homeworktest_name, ContextCompat.getColor(context, R.color.colorWidgetText));
            rv.setTextColor(R.id.widget_homework_test_subject, ContextCompat.getColor(context, R.color.colorWidgetText));
            rv.setTextColor(R.id.widget_homework_test_text, ContextCompat.getColor(context, R.color.colorWidgetText));
        }

        // set color
        rv.setInt(R.id.widget_homework_test_subject_color,"setBackgroundColor", items.get(position).endTime);

        // set homework / test info
        rv.setTextViewText(R.id.timetable_homeworktest_name, items.get(position).teacher);
        // startTime already holds the days left, so the label reads 0 as today, 1 as tomorrow and
        // anything else as a count of days.
        rv.setTextViewText(R.id.timetable_remaining_days, getDayLabel(items.get(position).startTime));
        rv.setTextViewText(R.id.widget_homework_test_subject, items.get(position).room);
        rv.setTextViewText(R.id.widget_homework_test_text,
                items.get(position).isCancelled? context.getString(R.string.test) : context.getString(R.string.homework_shortcut));

        // set click extras
        Bundle extras = new Bundle();
        // This position is merged into the template intent that HomeworkTestWidget sets on the
        // list, so the launched MainActivity receives WIDGET_ROW_CLICK.
        extras.putInt("WIDGET_ROW_CLICK", position);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.widget_row_container, fillInIntent);

        return(rv);
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the one row layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    // Do nothing
    @Override
    public void onCreate() {}

    /**
     * Runs after the provider calls notifyAppWidgetViewDataChanged; reloading here picks up
     * timetable edits without building a new factory.
     */
    @Override
    public void onDataSetChanged() {
        // Reload data
        loadItems();
    }

    // Do nothing
    @Override
    public void onDestroy() {}

}
