/*
 * Configures a newly placed widget: the user picks one of up to four stored timetables and a dark
 * or light theme, and the choice is saved under the widget's id in the "WIDGET" preferences.
 * onCreate marks the result as canceled, fills the spinner from the "SETTINGS" timetables, and
 * closes when there are no timetables or no widget id. The add button's listener saves the prefs,
 * draws the widget through its provider's onUpdate and returns RESULT_OK with the id. Both
 * providers call removeWidgetPrefs when widgets are deleted.
 */
package com.elsatec.timetable.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Timetable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class TimetableWidgetConfigureActivity extends Activity {

    Spinner timetableSpinner;
    RadioButton darkThemeButton;
    RadioButton lightThemeButton;
    LinearLayout timetableContainer;
    ImageView darkImage;
    ImageView lightImage;
    /**
     * timetableNames and timetableIds are filled in step, so one spinner position indexes both
     * lists.
     */
    List<String> timetableNames = new ArrayList<>();
    List<Integer> timetableIds = new ArrayList<>();
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    // number of timetables + detect if user has at least one timetable
    private int loadTimetables() {

        // Checks slots TIMETABLE1 to TIMETABLE4 in order and adds each stored one, decoded from
        // JSON, so the count ranges from 0 to 4. Example: with only slots 2 and 4 stored, the
        // names list gets two entries and timetableIds becomes [2, 4].
        int numberOfTimetables = 0;

        // get settings
        SharedPreferences configPrefs = this.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        // create json Deserializer
        Gson mapper = new Gson();

        // add when there are any timetables available
        // add first timetable if exists
        if (configPrefs.getString("TIMETABLE1", null)!=null){
            Timetable timetable = mapper.fromJson(configPrefs.getString("TIMETABLE1", null), Timetable.class);
            timetableNames.add(timetable.name);
            timetableIds.add(1);
            numberOfTimetables++;
        }

        // add second timetable if exists
        if (configPrefs.getString("TIMETABLE2", null)!=null){
            Timetable timetable = mapper.fromJson(configPrefs.getString("TIMETABLE2", null), Timetable.class);
            timetableNames.add(timetable.name);
            timetableIds.add(2);
            numberOfTimetables++;
        }

        // add third timetable if exists
        if (configPrefs.getString("TIMETABLE3", null)!=null){
            Timetable timetable = mapper.fromJson(configPrefs.getString("TIMETABLE3", null), Timetable.class);
            timetableNames.add(timetable.name);
            timetableIds.add(3);
            numberOfTimetables++;
        }

        // add fourth timetable if exists
        if (configPrefs.getString("TIMETABLE4", null)!=null){
            Timetable timetable = mapper.fromJson(configPrefs.getString("TIMETABLE4", null), Timetable.class);
            timetableNames.add(timetable.name);
            timetableIds.add(4);
            numberOfTimetables++;
        }

        return numberOfTimetables;
    }

    // remove widget from SharedPreferences
    static void removeWidgetPrefs (Context context, int appWidgetId) {

        // get settings
        SharedPreferences.Editor widgetPrefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE).edit();
        // Clears every per-widget key the providers and factories read, each ending in the widget
        // id.
        widgetPrefs.remove("ID"+appWidgetId);
        widgetPrefs.remove("THEME"+appWidgetId);
        widgetPrefs.remove("LAST_CLICK"+appWidgetId);
        widgetPrefs.remove("SELECTED_DAY"+appWidgetId);
        widgetPrefs.remove("MULTIPLE_WEEKS"+appWidgetId);
        widgetPrefs.remove("CURRENT_WEEK"+appWidgetId);
        widgetPrefs.apply();
    }

    //save widget's preferences
    static void saveWidgetPrefs (Context context, int appWidgetId, int id, int theme){

        // get settings
        SharedPreferences widgetPrefs = context.getSharedPreferences("WIDGET", Context.MODE_PRIVATE);

        // get editor instance
        SharedPreferences.Editor widgetPrefsEdit = widgetPrefs.edit();

        // add timetable id and theme to shared preferences
        widgetPrefsEdit.putInt("ID"+appWidgetId, id);
        // ID picks the timetable slot read by HomeworkTestViewsFactory, and THEME 1 turns on the
        // light colors. apply makes both values readable at once, even though the disk write
        // happens later.
        widgetPrefsEdit.putInt("THEME"+appWidgetId, theme);

        // write settings
        widgetPrefsEdit.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting RESULT_CANCELED first means that leaving before confirming, by back or by any
        // finish below, tells the host not to keep the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.timetable_widget_configure);

        timetableContainer = findViewById(R.id.widget_selectTimetableContainer);
        timetableSpinner = findViewById(R.id.widget_selectTimetableSpinner);
        darkThemeButton = findViewById(R.id.widget_darkTheme);
        lightThemeButton = findViewById(R.id.widget_lightTheme);

        // dark theme image click
        darkImage = findViewById(R.id.widget_darkImage);
        darkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a theme preview image checks its radio button.
                darkThemeButton.performClick();
            }
        });

        // light theme image click
        lightImage = findViewById(R.id.widget_lightImage);
        lightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lightThemeButton.performClick();
            }
        });

        // set dark theme as default option
        darkThemeButton.setChecked(true);

        // load timetables
        int numberOfTimetables = loadTimetables();

        // when user has at least one timetable
        if (numberOfTimetables >= 1){

            // ArrayAdapter for the spinner
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, timetableNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // set spinner adapter
            timetableSpinner.setAdapter(adapter);

        } else {

            // show toast message
            Toast.makeText(this, getString(R.string.you_have_no_timetables), Toast.LENGTH_SHORT).show();

            // finish widget settings
            finish();
        }

        // find add widget button
        findViewById(R.id.widget_add).setOnClickListener(confirmListener);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        // finish only schedules the close, so onCreate goes on to this point even in the
        // no-timetable case.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing extra keeps INVALID_APPWIDGET_ID, which the check below treats as a reason
            // to close.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Closes with the RESULT_CANCELED set at the start.
            finish();
        }
    }

    /**
     * Takes the chosen slot through the spinner position into timetableIds, or 1 when the selector
     * is hidden. Takes theme 1 when the light button is checked, otherwise 0. It then saves both
     * values and returns the widget id.
     */
    View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // context of this activity
            final Context context = TimetableWidgetConfigureActivity.this;

            // by default id is 1
            int timetableId = 1;

            // get timetable id if the timetable selection is visible
            if (timetableContainer.getVisibility()==View.VISIBLE){

                // get selected timetable id
                timetableId = timetableIds.get(timetableSpinner.getSelectedItemPosition());
            }

            // default theme is dark
            int theme = 0;

            // get selected theme
            if (lightThemeButton.isChecked()) theme = 1;

            // LOG
            Log.e("ID", Integer.toString(timetableId));
            Log.e("THEME", Integer.toString(theme));

            // save widget prefs
            saveWidgetPrefs(context, widgetId, timetableId, theme);

            // update the widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Draws the widget right away with the saved theme, before the host gets the result.
            // Both widgets are configured here, and each is drawn by its own provider's onUpdate,
            // which also wires the buttons and row taps.
            if (HomeworkTestWidget.class.getName().equals(appWidgetManager.getAppWidgetInfo(widgetId).provider.getClassName())) {
                new HomeworkTestWidget().onUpdate(context, appWidgetManager, new int[]{widgetId});
            } else {
                new TimetableWidget().onUpdate(context, appWidgetManager, new int[]{widgetId});
            }

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The host expects the same widget id back with RESULT_OK in order to keep the widget.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);

            // close configuration
            finish();
        }
    };
}
