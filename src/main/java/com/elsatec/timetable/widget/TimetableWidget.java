/*
 * Runs the day-by-day timetable widget, whose list rows come from WidgetService. The left and
 * right arrows send LEFT or RIGHT broadcasts back to this provider. onReceive moves the widget's
 * SELECTED_DAY through 1 to 7 with wrap-around, stamps LAST_CLICK and calls onUpdate for that one
 * widget. onUpdate labels the header with the selected day's name (plus a week letter when
 * MULTIPLE_WEEKS is set), applies the light theme, wires the buttons and row taps, and resets
 * SELECTED_DAY to today once ten minutes pass without an arrow press. The configure activity
 * calls onUpdate right after configuration.
 */
package com.elsatec.timetable.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimetableWidget extends AppWidgetProvider {

    // get today day value
    private int getTodayIndex(){
        Calendar cal = Calendar.getInstance();
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Turns CURRENT_WEEK 1 to 4 into A to D; any other value also gives A.
     */
    private static String getWeekLabel(int index){
        switch (index){
            case 1: return "A";
            case 2: return "B";
            case 3: return "C";
            case 4: return "D";
        }
        return "A";
    }

    /**
     * Moves the current calendar to the requested weekday, formats it with pattern EEEE in the
     * default locale, and upper-cases the first letter. In an English locale, for example, index 3
     * gives Wednesday. An index outside 1 to 7 gives an empty label.
     */
    private String getDayName(Context context, int index){

        switch (index){
            // monday
            case 1:
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                String day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.getTime());
                return day.substring(0,1).toUpperCase() + day.substring(1);

            // tuesday
            case 2:
                cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.getTime());
                return day.substring(0,1).toUpperCase() + day.substring(1);

            // wednesday
            case 3:
                cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.getTime());
                return day.substring(0,1).toUpperCase() + day.substring(1);

            // thursday
            case 4:
                cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.getTime());
                return day.substring(0,1).toUpperCase() + day.substring(1);

            // friday
            case 5:
                cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.getTime());
                return day.substring(0,1).toUpperCase() + day.substring(1);

            // saturday
            case 6:
                cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.getTime());
                return day.substring(0,1).toUpperCase() + day.substring(1);

            // sunday
            case 7:
                cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.getTime());
                return day.substring(0,1).toUpperCase() + day.substring(1);
        }

        return "";
    }

    /**
     * Builds the first view of a freshly configured widget. The header shows today's name, not
     * SELECTED_DAY, plus the week letter when MULTIPLE_WEEKS is set. Only the list adapter and the
     * theme are set here; the arrow and row click handlers are attached in onUpdate.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // get settings
        SharedPreferences widgetPrefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);

        // get current day
        Calendar cal = Calendar.getInstance();
        String day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.getTime());
        // Some locales format weekday names in lower case, so the first letter is raised to match
        // the header style.
        day = day.substring(0,1).toUpperCase() + day.substring(1);

        // create remote views
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.timetable_widget);

        // set day label
        remoteView.setTextViewText(R.id.widget_day,day);

        // check if theme is light theme
        if (widgetPrefs.getInt("THEME"+appWidgetId, 0)==1){

            // change theme
            remoteView.setInt(R.id.widget_background, "setBackgroundColor", ContextCompat.getColor(context, R.color.colorWidgetBackground));
            remoteView.setInt(R.id.widget_title_background, "setBackgroundColor",ContextCompat.getColor(context, R.color.colorWidgetTitle));
            remoteView.setTextColor(R.id.widget_day, ContextCompat.getColor(context, R.color.colorWidgetText));
            remoteView.setInt(R.id.widget_divider_title, "setBackgroundColor", ContextCompat.getColor(context, R.color.colorWidgetText));
            remoteView.setImageViewResource(R.id.widget_right, 2131230977);
            remoteView.setImageViewResource(R.id.widget_left, 2131230928);
        }

        // create intent for remote adapter
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent matching ignores extras, so the widget id is folded into the data URI to keep
        // each widget's list factory separate.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteView.setRemoteAdapter(R.id.widget_listView, intent);

        // check if timetable has multiple weeks
        if (widgetPrefs.getBoolean("MULTIPLE_WEEKS"+appWidgetId, false)){

            // get day label from saved pref day index
            String selectedDay = day + " (" + getWeekLabel(widgetPrefs.getInt("CURRENT_WEEK"+appWidgetId, 1)) + ")";

            // set day label
            remoteView.setTextViewText(R.id.widget_day,selectedDay);
        }

        // update widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    }

    private RemoteViews createRemoteViews(Context context, int appWidgetId) {

        // create remote views
        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.timetable_widget);

        // create intent for remote adapter
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        widget.setRemoteAdapter(R.id.widget_listView, intent);

        return widget;
    }

    /**
     * The request code is the widget id and each button has its own action, so LEFT and RIGHT of
     * one widget, and the same button on different widgets, each get their own PendingIntent;
     * extras alone would not separate them.
     */
    protected PendingIntent createActionIntent (Context context, String action, int appWidgetId) {
        Intent intent = new Intent(context, TimetableWidget.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Removes every saved key of each deleted widget, including its day navigation state.
            TimetableWidgetConfigureActivity.removeWidgetPrefs(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate and onDeleted
        // before the arrow handling below.
        super.onReceive(context, intent);
        if (!"LEFT".equals(intent.getAction()) && !"RIGHT".equals(intent.getAction())) return;

        // An arrow broadcast carries exactly one widget id; for a broadcast without the extra, 0
        // is used.
        int[] appWidgetIds = {intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)};

        // get widget settings
        SharedPreferences widgetPrefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);

        // get editor instance
        SharedPreferences.Editor editor = widgetPrefs.edit();

        // get selected day
        int selectedDay = widgetPrefs.getInt("SELECTED_DAY"+appWidgetIds[0], 1);

        // check if button clicked was previous or next

        // clicked previous
        if ("LEFT".equals(intent.getAction())){

            // Example: Monday (1) minus one is 0, which wraps to Sunday (7).
            selectedDay = selectedDay - 1;

            if (selectedDay<1) selectedDay = 7;

            // write settings
            editor.putInt("SELECTED_DAY"+appWidgetIds[0], selectedDay);
            // This timestamp keeps the manually chosen day for ten minutes before onUpdate resets
            // it to today.
            editor.putLong("LAST_CLICK"+appWidgetIds[0], System.currentTimeMillis());

        // clicked next
        } else if ("RIGHT".equals(intent.getAction())){

            // Example: Sunday (7) plus one is 8, which wraps to Monday (1).
            selectedDay = selectedDay + 1;

            if (selectedDay>7) selectedDay = 1;

            // write settings
            editor.putInt("SELECTED_DAY"+appWidgetIds[0], selectedDay);
            editor.putLong("LAST_CLICK"+appWidgetIds[0], System.currentTimeMillis());
        }

        // apply editor
        editor.apply();

        // send onUpdate command
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        // apply updates the in-memory preferences at once, so onUpdate already reads the new
        // SELECTED_DAY even while the disk write is still pending.
        onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // get shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);

        // Each widget is rebuilt from its own keys, which end in its id.
        for (int appWidgetId : appWidgetIds) {

            // get theme for this widget value
            int theme = sharedPreferences.getInt("THEME"+appWidgetId, 0);

            // get remoteView for current widget
            RemoteViews remoteView = createRemoteViews(context, appWidgetId);

            // check if last click was more than 10 minutes ago; this comes before the header, so
            // that the header and the list show the same day
            long now = System.currentTimeMillis();
            // LAST_CLICK defaults to 0, so a widget whose arrows were never pressed always takes
            // this branch. Example: after an arrow press at time T, the chosen day stays while now
            // is below T + 600,000 ms (ten minutes). After that, SELECTED_DAY becomes today and
            // LAST_CLICK is removed.
            if (sharedPreferences.getLong("LAST_CLICK"+appWidgetId,0)+600000 < now){

                // it means that the widget was not used for more that 10 minutes, so it should display the current day details

                // get edit instance
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // remove value LAST_CLICK
                editor.remove("LAST_CLICK"+appWidgetId);

                // set it to today
                editor.putInt("SELECTED_DAY"+appWidgetId, getTodayIndex());

                // apply editor
                editor.apply();
            }

            // get day by index
            String selectedDay = getDayName(context, sharedPreferences.getInt("SELECTED_DAY"+appWidgetId, 1));

            // check if timetable has multiple weeks
            if (sharedPreferences.getBoolean("MULTIPLE_WEEKS"+appWidgetId, false)){

                // get day label from saved pref day index
                selectedDay = selectedDay + " (" + getWeekLabel(sharedPreferences.getInt("CURRENT_WEEK"+appWidgetId, 1)) + ")";

                // set day label
                remoteView.setTextViewText(R.id.widget_day,selectedDay);

            } else{
                // set day label
                remoteView.setTextViewText(R.id.widget_day,selectedDay);
            }

            // check if theme is light theme
            if (theme == 1){

                // change theme
                remoteView.setInt(R.id.widget_background, "setBackgroundColor", ContextCompat.getColor(context, R.color.colorWidgetBackground));
                // The light theme switches the backgrounds and the header text and divider colors,
                // and swaps the images of both arrow views.
                remoteView.setInt(R.id.widget_title_background, "setBackgroundColor",ContextCompat.getColor(context, R.color.colorWidgetTitle));
                remoteView.setTextColor(R.id.widget_day, ContextCompat.getColor(context, R.color.colorWidgetText));
                remoteView.setInt(R.id.widget_divider_title, "setBackgroundColor", ContextCompat.getColor(context, R.color.colorWidgetText));
                remoteView.setImageViewResource(R.id.widget_right, 2131230977);
                remoteView.setImageViewResource(R.id.widget_left, 2131230928);
            }

            // register listeners for previous / next buttons to change days in widget's list
            remoteView.setOnClickPendingIntent(R.id.widget_left, createActionIntent(context, "LEFT", appWidgetId));
            // The arrow taps come back to onReceive as LEFT or RIGHT for this widget id.
            remoteView.setOnClickPendingIntent(R.id.widget_right, createActionIntent(context,"RIGHT", appWidgetId));

            // clicking a list item opens the app
            Intent clickIntent = new Intent(context, MainActivity.class);
            // Rows built by the list factory add their fill-in extras to this template, so a row
            // tap opens MainActivity.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            remoteView.setPendingIntentTemplate(R.id.widget_listView,
                    PendingIntent.getActivity(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

            // notify remote views data changed
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_listView);

            // update widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteView);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
