/*
 * Draws the homework-and-test list widget. onUpdate builds a RemoteViews for each widget, fills
 * its list from HomeworkTestWidgetService, applies the light colors when the widget's saved THEME
 * is 1, and wires the update button and row taps. The update button sends a broadcast back to this
 * provider, and onReceive turns that broadcast into an onUpdate for the single widget id in its
 * extra. Per-widget settings live in the "WIDGET" preferences under keys ending in the
 * widget id; TimetableWidgetConfigureActivity writes them and onDeleted erases them.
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

public class HomeworkTestWidget extends AppWidgetProvider {

    private RemoteViews createRemoteViews(Context context, int widgetId) {

        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.timetable_homeworktest_widget);

        Intent intent = new Intent(context, HomeworkTestWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Intent matching ignores extras, so putting the widget id into the data URI makes each
        // widget's adapter intent distinct and gives each widget its own list factory.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        widget.setRemoteAdapter(R.id.widget_listView, intent);

        return widget;
    }

    /**
     * Builds the broadcast sent back to this provider. The widget id is the request code, which
     * keeps one PendingIntent per widget, and the action is carried through to onReceive.
     */
    protected PendingIntent createActionIntent (Context context, final String action, final int id) {
        Intent intent = new Intent(context, HomeworkTestWidget.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        for (int id : ids) {
            // Drops every saved key for each removed widget so no stale settings stay under its
            // id.
            TimetableWidgetConfigureActivity.removeWidgetPrefs(context, id);
        }
    }

    @Override
    public void onDisabled(Context context) {}

    @Override
    public void onEnabled(Context context) {}

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches the standard widget broadcasts first; an update
        // broadcast, for example, reaches onUpdate with the system's id list before the code below
        // runs.
        super.onReceive(context, intent);
        if (!"UPDATE".equals(intent.getAction())) return;

        // The update button's broadcast carries exactly one id; when the extra is absent, 1 is
        // used.
        int[] ids = {intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)};

        // send onUpdate command
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        onUpdate(context, appWidgetManager, ids);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {

        // get saved widget prefs
        SharedPreferences widgetPrefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);

        // Each id gets fresh RemoteViews and a data-changed notice, so its factory's
        // onDataSetChanged reloads the rows, and then the views are pushed.
        for (int widgetId : widgetIds) {

            // get theme
            int theme = widgetPrefs.getInt("THEME"+widgetId, 0);

            // get remote views
            RemoteViews remoteViews = createRemoteViews(context, widgetId);

            // check if theme is light theme
            if (theme == 1){
                // Theme 1 is light. The title, day text and divider switch to the widget text
                // color, the two backgrounds switch to the light palette, and the update button
                // gets another image. Any other value keeps the layout's own look.
                remoteViews.setTextColor(R.id.widget_homework_test_title, ContextCompat.getColor(context, R.color.colorWidgetText));
                remoteViews.setInt(R.id.widget_background, "setBackgroundColor", ContextCompat.getColor(context, R.color.colorWidgetBackground));
                remoteViews.setInt(R.id.widget_title_background, "setBackgroundColor",ContextCompat.getColor(context, R.color.colorWidgetTitle));
                remoteViews.setTextColor(R.id.widget_day, ContextCompat.getColor(context, R.color.colorWidgetText));
                remoteViews.setInt(R.id.widget_divider_title, "setBackgroundColor", ContextCompat.getColor(context, R.color.colorWidgetText));
                remoteViews.setImageViewResource(R.id.widget_update, 2131230973);
            }

            // set click listeners
            remoteViews.setOnClickPendingIntent(R.id.widget_update, createActionIntent(context,
                    "UPDATE", widgetId));

            // clicking a list item opens the app
            Intent clickIntent = new Intent(context, MainActivity.class);
            // Rows from HomeworkTestViewsFactory merge their WIDGET_ROW_CLICK position into this
            // template, so a tap on any row opens MainActivity. Using the widget id as the request
            // code keeps one template per widget.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            remoteViews.setPendingIntentTemplate(R.id.widget_listView,
                    PendingIntent.getActivity(context, widgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

            // notify remote views data changed
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_listView);

            // update widget
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        super.onUpdate(context, appWidgetManager, widgetIds);
    }
}
