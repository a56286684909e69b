/*
 * Checks the day widget and the homework-and-test widget from placement to their list rows.
 * placeAndConfigure registers the provider with Robolectric's AppWidgetManager, binds it under one
 * id, runs the configure screen and returns the widget as it is drawn. Row factories are built
 * directly with that id, and each row's RemoteViews is inflated to read its texts. Times are set
 * with SchoolDay, so the zone is restored after each test.
 */
package com.elsatec.timetable.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.elsatec.timetable.R;
import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.Lesson;
import com.elsatec.timetable.objects.Test;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.services.SchoolDay;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  /**
   * Each test places exactly one widget, under this id.
   */
  private static final int WIDGET = 7;
  private final TimeZone zone = TimeZone.getDefault();
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  /** Places a widget of the provider and confirms the configure screen, as a new user would. */
  private View placeAndConfigure(Class<? extends AppWidgetProvider> provider, boolean light) {
    // Only the provider component is filled in, which is enough for binding and updates.
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(context, provider);
    widgets.addInstalledProvider(info);
    widgets.bindAppWidgetId(WIDGET, info.provider);
    // The configure screen reads the widget id from this extra.
    Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
    Activity activity = Robolectric.buildActivity(TimetableWidgetConfigureActivity.class, configure).setup().get();
    if (light) activity.findViewById(R.id.widget_lightTheme).performClick();
    activity.findViewById(R.id.widget_add).performClick();
    // RESULT_OK is the result set when the widget is added.
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // The view is built from the RemoteViews most recently sent for the widget.
    return widgets.getViewFor(WIDGET);
  }

  private String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private View row(RemoteViewsService.RemoteViewsFactory rows, int position) {
    RemoteViews row = rows.getViewAt(position);
    // apply inflates the remote layout into real views; the FrameLayout serves only as the parent
    // for layout parameters.
    return row.apply(context, new FrameLayout(context));
  }

  private String dayName(int daysFromToday) {
    String day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(SchoolDay.at(daysFromToday, 0).getTime());
    // Upper-cases the first letter to match the capitalized day name shown in the widget's header.
    return day.substring(0, 1).toUpperCase() + day.substring(1);
  }

  @org.junit.Test
  public void dayWidgetShowsTodaysLessonsAndArrowsMoveTheDay() {
    // 10:00 today.
    SchoolDay.setTime(10 * 60);
    Timetable timetable = SchoolDay.timetable(SchoolDay.isoDay(0), SchoolDay.MATH, null, SchoolDay.ART);
    // Art in slot 1 (8:55 to 9:40) yesterday, so the previous day has something to list.
    timetable.weekday[0].setLesson(new Lesson(SchoolDay.ART), SchoolDay.isoDay(-1), 1);
    SchoolDay.store(context, timetable);

    View widget = placeAndConfigure(TimetableWidget.class, true);
    assertEquals(dayName(0), text(widget, R.id.widget_day));
    Intent adapter = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
    TimetableViewsFactory rows = new TimetableViewsFactory(context, adapter);
    // Two rows: Math in slot 0 and Art in slot 2, with the empty slot 1 not listed.
    assertEquals(2, rows.getCount());
    assertEquals("Math", text(row(rows, 0), R.id.widget_lesson_subject));
    // The second row is Art, in slot 2.
    assertEquals("09:50 - 10:35", text(row(rows, 1), R.id.widget_lesson_time));

    widget.findViewById(R.id.widget_left).performClick();
    // The click's work is posted to the main looper, and idling runs it before the widget is read.
    shadowOf(Looper.getMainLooper()).idle();
    // Fetched again because the update replaced the widget's RemoteViews.
    widget = widgets.getViewFor(WIDGET);
    assertEquals(dayName(-1), text(widget, R.id.widget_day));
    // The factory reloads for the day now shown, which has one lesson.
    rows.onDataSetChanged();
    assertEquals(1, rows.getCount());
    assertEquals("08:55 - 09:40", text(row(rows, 0), R.id.widget_lesson_time));
  }

  @org.junit.Test
  public void homeworkTestWidgetListsWhatIsComingByDaysLeft() {
    // 18:00 today.
    SchoolDay.setTime(18 * 60);
    Timetable timetable = SchoolDay.timetable(SchoolDay.isoDay(0), SchoolDay.MATH);
    timetable.homework = Arrays.asList(
        new Homework("Math", "Overdue", SchoolDay.midnight(-1), "", 0),
        new Homework("Math", "Exercises", SchoolDay.midnight(1), "", 0));
    timetable.tests = Arrays.asList(
        new Test("Art", "Colours", SchoolDay.midnight(0), "", 0),
        new Test("Math", "Fractions", SchoolDay.midnight(3), "", 0));
    SchoolDay.store(context, timetable);

    View widget = placeAndConfigure(HomeworkTestWidget.class, false);
    assertNotNull(widget.findViewById(R.id.widget_homework_test_title));
    Intent adapter = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
    HomeworkTestViewsFactory rows = new HomeworkTestViewsFactory(context, adapter);
    // Four items but three rows: the homework due yesterday is not listed, and the rest run from
    // the fewest days left to the most.
    assertEquals(3, rows.getCount());
    View first = row(rows, 0);
    assertEquals("Colours", text(first, R.id.timetable_homeworktest_name));
    assertEquals("Today", text(first, R.id.timetable_remaining_days));
    // This label marks the row as a test rather than homework.
    assertEquals("Test", text(first, R.id.widget_homework_test_text));
    assertEquals("Tomorrow", text(row(rows, 1), R.id.timetable_remaining_days));
    assertEquals("3 days", text(row(rows, 2), R.id.timetable_remaining_days));
  }
}
