/*
 * Robolectric tests that start the app's entry screens and drive the main screen: its drawer, the
 * daily and weekly timetable views, the timetable switcher and the tutorial dialogs. Timetables
 * are written as JSON into the "SETTINGS" preferences with store, which also makes the slot
 * current and sets "TABLETYPE". The activity is then built with start, which idles the main looper
 * so delayed posts run. Tests that call start with nothing stored expect empty preferences. rows,
 * texts and row read list rows as their visible text by binding holders directly, and settle
 * advances the drawer's slide, which Robolectric does not animate.
 */
package com.elsatec.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.bartoszlipinski.flippablestackview.FlippableStackView;
import com.elsatec.timetable.fragment.AboutFragment;
import com.elsatec.timetable.fragment.DailyFragment;
import com.elsatec.timetable.fragment.HelpFragment;
import com.elsatec.timetable.fragment.HomeworkFragment;
import com.elsatec.timetable.fragment.HomeworksFragment;
import com.elsatec.timetable.fragment.NoTimetableFragment;
import com.elsatec.timetable.fragment.SettingsFragment;
import com.elsatec.timetable.fragment.WeeklyTimetableFragment;
import com.elsatec.timetable.objects.Day;
import com.elsatec.timetable.objects.Homework;
import com.elsatec.timetable.objects.Lesson;
import com.elsatec.timetable.objects.Subject;
import com.elsatec.timetable.objects.Timetable;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen as the app starts it: the start, the timetable views and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  private static SharedPreferences settings() {
    // The same preferences file the app reads and writes.
    return RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
  }

  private static Lesson lesson(String subject, String room, String teacher) {
    // Every lesson shares one colour; only the subject, room and teacher differ.
    Lesson lesson = new Lesson(new Subject(subject, 0xFF1565C0));
    lesson.room = room;
    lesson.teacher = teacher;
    return lesson;
  }

  /** Monday: Maths, Maths, a break, English; the other weekdays are free. */
  private static Timetable timetable(String name, int weeks) {
    Day[] days = new Day[weeks];
    // Each week has three slots; only week 0 receives lessons, so any further week stays empty.
    for (int w = 0; w < weeks; w++) days[w] = new Day(3, false);
    // Day 1 is Monday. Two equal Maths lessons in slots 0 and 1 are what the weekly grid merges
    // into one cell.
    days[0].setLesson(lesson("Maths", "101", "Brown"), 1, 0);
    days[0].setLesson(lesson("Maths", "101", "Brown"), 1, 1);
    days[0].setLesson(lesson("English", "204", "Green"), 1, 2);
    // Times in minutes: 480–525 is 08:00–08:45, 525–570 is 08:45–09:30 and 590–635 is 09:50–10:35.
    // The 570–590 gap is the 09:30–09:50 break row of the daily view.
    return new Timetable(name, days, new int[] {480, 525, 590}, new int[] {525, 570, 635}, false, 3, 45, 10, weeks);
  }

  private static void store(int slot, Timetable timetable, int tableType) {
    // Each call also overwrites CURRENT_TIMETABLE and TABLETYPE, so the last store decides which
    // slot is current.
    settings().edit().putString("TIMETABLE" + slot, new Gson().toJson(timetable))
        .putInt("CURRENT_TIMETABLE", slot).putInt("TABLETYPE", tableType).commit();
  }

  /** Noon of today, if it is a Monday, or of the next Monday. */
  private static Calendar nextMonday() {
    Calendar monday = Calendar.getInstance();
    monday.set(Calendar.HOUR_OF_DAY, 12);
    while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DATE, 1);
    return monday;
  }

  private static void idle() {
    // Runs everything posted up to 600 ms ahead, so delayed fragment swaps and view updates land
    // before the asserts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
  }

  private static MainActivity start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    return activity;
  }

  private static Fragment content(MainActivity activity) {
    // R.id.content holds whichever screen fragment the main activity currently shows.
    return activity.getSupportFragmentManager().findFragmentById(R.id.content);
  }

  private static void click(MainActivity activity, int id) {
    activity.findViewById(id).performClick();
    idle();
  }

  /** The texts of every row of a list, bound as the list would bind them. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static List<String> rows(RecyclerView list) {
    List<String> texts = new ArrayList<>();
    RecyclerView.Adapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getItemCount(); i++) {
      // A fresh holder per position, created with that position's view type, so rows read this way
      // do not depend on what the list has laid out.
      RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
      adapter.bindViewHolder(holder, i);
      texts.add(texts(holder.itemView));
    }
    return texts;
  }

  private static String texts(View view) {
    // A visible TextView gives its text plus a trailing space and a hidden one gives nothing,
    // which is why expected rows such as "08:00 - 08:45 Maths 101 Brown " end with a space.
    if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
    StringBuilder text = new StringBuilder();
    if (view instanceof ViewGroup) {
      // Children are read depth-first in order, so texts come out in layout order.
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return text.toString();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static View row(RecyclerView list, int position) {
    RecyclerView.Adapter adapter = list.getAdapter();
    // This always creates view type 0, which suits lists with a single row type such as the
    // timetable switcher.
    RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
    adapter.bindViewHolder(holder, position);
    return holder.itemView;
  }

  /** Robolectric draws nothing, so a drawer's slide is moved on by hand. */
  private static void settle(DrawerLayout drawer) {
    // Forty 20 ms steps cover 800 ms of looper time; computeScroll after each step moves the
    // drawer's scroller on.
    for (int i = 0; i < 40; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      drawer.computeScroll();
    }
  }

  private static String toast() {
    // Null when no toast has been shown.
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void splashOpensTheOnboardingOnAFreshInstallAndTheMainScreenAfterIt() {
    Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // With no FIRST_START flag stored, the splash starts the onboarding and finishes itself.
    assertEquals(OnboardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    assertTrue(splash.isFinishing());

    // FIRST_START set to true marks the onboarding as done, so the next splash goes straight to
    // the main screen.
    settings().edit().putBoolean("FIRST_START", true).commit();
    splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void finishingTheOnboardingRemembersItAndOpensTheMainScreen() {
    OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class).setup().get();
    // Skip jumps to the last page, where the next button becomes the finish button; the flag is
    // stored only when finish is tapped.
    onboard.findViewById(R.id.onboarder_skip).performClick();
    assertEquals(onboard.getString(R.string.onboard_finish), ((TextView) onboard.findViewById(R.id.onboarder_next)).getText().toString());
    assertFalse(settings().getBoolean("FIRST_START", false));
    onboard.findViewById(R.id.onboarder_next).performClick();
    assertTrue(settings().getBoolean("FIRST_START", false));
    Intent main = shadowOf(onboard).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // The main screen is started with FLAG_ACTIVITY_CLEAR_TOP.
    assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(onboard.isFinishing());
  }

  @Test
  public void opensOnNoTimetableThenOnTheDailyOrWeeklyViewByTableType() {
    // With no timetable stored, the main screen shows NoTimetableFragment.
    assertTrue(content(start()) instanceof NoTimetableFragment);
    store(1, timetable("School", 1), 0);
    MainActivity activity = start();
    assertTrue(content(activity) instanceof DailyFragment);
    assertEquals("School", ((TextView) activity.findViewById(R.id.drawer_main_timetable_name)).getText().toString());
    store(1, timetable("School", 1), 1);
    // The same timetable with TABLETYPE 1 opens the weekly grid instead.
    assertTrue(content(start()) instanceof WeeklyTimetableFragment);
  }

  @Test
  public void dailyViewSurvivesTheActivityBeingRecreated() {
    store(1, timetable("School", 1), 0);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    // recreate destroys and rebuilds the activity; the daily view must come back afterwards.
    controller.recreate();
    idle();
    assertTrue(content(controller.get()) instanceof DailyFragment);
  }

  @Test
  public void dailyViewListsTheDaysLessonsWithBreaksAndHomeworkMarks() {
    Timetable timetable = timetable("School", 1);
    timetable.homework = new ArrayList<>();
    timetable.homework.add(new Homework("English", "Essay", nextMonday(), "", 0));
    store(1, timetable, 0);
    DailyFragment daily = (DailyFragment) content(start());

    // Pages of a FragmentPagerAdapter are tagged "android:switcher:<container id>:<position>";
    // position 0 is Monday here and position 1 is Tuesday.
    Fragment mondayPage = daily.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":0");
    List<String> rows = rows((RecyclerView) mondayPage.getView().findViewById(R.id.timetable_daily_recyclerView));
    // Three lessons plus the one break make four rows; the two Maths lessons are not merged in
    // this view.
    assertEquals(4, rows.size());
    assertEquals("08:00 - 08:45 Maths 101 Brown ", rows.get(0));
    assertTrue(rows.get(2).contains("09:30 - 09:50"));
    // HW marks the English lesson, because the homework is for English and falls on this Monday.
    assertEquals("09:50 - 10:35 English 204 Green HW ", rows.get(3));

    Fragment tuesdayPage = daily.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":1");
    // Tuesday has no lessons, so its placeholder is shown.
    assertEquals(View.VISIBLE, tuesdayPage.getView().findViewById(R.id.daily_timetable_placeholder).getVisibility());
  }

  @Test
  public void weeklyGridMergesEqualLessonsMarksHomeworkResizesAndEditsATappedCell() {
    Timetable timetable = timetable("School", 1);
    timetable.homework = new ArrayList<>();
    timetable.homework.add(new Homework("English", "Essay", nextMonday(), "", 0));
    store(1, timetable, 1);
    MainActivity activity = start();
    // Past the startup window, in which the grid's own layout changes are ignored.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    GridLayout grid = activity.findViewById(R.id.timetable_weekly_grid);
    // Monday's two Maths lessons make one cell: 15 slots, 14 cells.
    assertEquals(14, grid.getChildCount());
    // Child 1 is the cell holding Monday's English lesson: it carries the homework shortcut, and
    // its edit dialog opens on English.
    assertTrue(texts(grid.getChildAt(1)).contains(activity.getString(R.string.homework_shortcut)));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.weekly_timetable_seekBar).getVisibility());

    ((SeekBar) activity.findViewById(R.id.weekly_timetable_seekBar)).setProgress(55);
    assertEquals(100, settings().getInt("WEEKLYWIDTH", 0));

    grid.getChildAt(1).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("English", ((EditText) dialog.findViewById(R.id.dialog_edit_subject_name)).getText().toString());
    ((EditText) dialog.findViewById(R.id.dialog_edit_subject_name)).setText("History");
    ((EditText) dialog.findViewById(R.id.dialog_edit_subject_room)).setText("105");
    dialog.findViewById(R.id.dialog_edit_subject_save).performClick();
    // The save goes straight to slot 1; weekday[0].getLesson(1, 2) is Monday's slot 2, which held
    // English.
    Lesson saved = new Gson().fromJson(settings().getString("TIMETABLE1", null), Timetable.class).weekday[0].getLesson(1, 2);
    assertEquals("History", saved.subject.name);
    assertEquals("105", saved.room);
    // The apply drew the grid once; it then stays drawn, with no further renders.
    grid.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      @Override public void onChildViewAdded(View parent, View child) { throw new AssertionError("the grid is drawn again"); }
      @Override public void onChildViewRemoved(View parent, View child) { }
    });
    // Any child re-added during these 2 s fails through the listener above.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(14, grid.getChildCount());
    assertTrue(texts(grid.getChildAt(1)).contains("History"));
    assertTrue(grid.getWidth() > 0);
  }

  @Test
  public void drawerToggleSwitchesBetweenDailyAndWeekly() {
    store(1, timetable("School", 1), 0);
    MainActivity activity = start();
    // The toggle flips TABLETYPE from 0 to 1 and relabels the drawer entry, with two spaces before
    // "(Weekly)".
    click(activity, R.id.drawer_main_timetable_change);
    assertEquals(1, settings().getInt("TABLETYPE", 0));
    assertEquals("Timetable  (Weekly)", ((TextView) activity.findViewById(R.id.drawer_main_timetable_textView)).getText().toString());
    assertTrue(content(activity) instanceof WeeklyTimetableFragment);
    click(activity, R.id.drawer_main_timetable_change);
    assertTrue(content(activity) instanceof DailyFragment);
  }

  @Test
  public void weekStackShowsTheWeeksAndChoosingOneSetsTheCurrentWeek() {
    // With no timetable, the week selector is hidden.
    assertEquals(View.GONE, start().findViewById(R.id.drawer_main_selected_week_container).getVisibility());
    store(1, timetable("School", 2), 0);
    MainActivity activity = start();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_main_selected_week_container).getVisibility());
    FlippableStackView stack = activity.findViewById(R.id.drawer_main_selected_week_stackView);
    // A two-week timetable gives two cards, labelled Week A and Week B.
    assertEquals(2, stack.getAdapter().getCount());
    assertTrue(texts(stack).contains("Week A") && texts(stack).contains("Week B"));
    // Stack item 0 corresponds to week 2 here; choosing it sets currentWeek and keeps the daily
    // view.
    stack.setCurrentItem(0);
    idle();
    assertEquals(2, activity.currentWeek);
    assertTrue(content(activity) instanceof DailyFragment);
  }

  @Test
  public void switcherChangesTheTimetableAndACorruptSlotShowsTheErrorAndKeepsTheCurrentOne() {
    // Slot 1 is stored last and so becomes the current timetable.
    store(2, timetable("Second", 1), 0);
    store(3, timetable("Third", 1), 0);
    store(1, timetable("First", 1), 0);
    MainActivity activity = start();
    RecyclerView switcher = activity.findViewById(R.id.drawerMainTimetablesRecyclerView);
    // The switcher lists only the timetables that are not current: Second and Third.
    assertEquals(2, switcher.getAdapter().getItemCount());

    // Row 0 is Second; tapping it makes slot 2 current and shows its name.
    row(switcher, 0).performClick();
    idle();
    assertEquals(2, settings().getInt("CURRENT_TIMETABLE", 0));
    assertEquals("Second", ((TextView) activity.findViewById(R.id.drawer_main_timetable_name)).getText().toString());
    assertTrue(content(activity) instanceof DailyFragment);

    // The list now holds First and Third; Third goes bad before it is tapped.
    settings().edit().putString("TIMETABLE3", "{corrupt").commit();
    // Row 1 is now Third, whose JSON no longer parses.
    row(switcher, 1).performClick();
    idle();
    assertEquals(activity.getString(R.string.timetable_is_corrupted), toast());
    assertEquals(2, settings().getInt("CURRENT_TIMETABLE", 0));
    assertEquals("Second", ((TextView) activity.findViewById(R.id.drawer_main_timetable_name)).getText().toString());
    // The corrupt slot is dropped from the list, leaving only First.
    assertEquals(1, switcher.getAdapter().getItemCount());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void addingATimetableOpensTheWizardAndShowsTheNewOne() {
    MainActivity activity = start();
    click(activity, R.id.drawerMainTimetablesAddNew);
    // The add entry starts the creation wizard for result.
    Intent wizard = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(CreateNewTimetableActivity.class.getName(), wizard.getComponent().getClassName());
    // The slot is stored as the wizard would store it before returning RESULT_OK, which makes the
    // main screen load and show it.
    store(1, timetable("New", 1), 0);
    shadowOf(activity).receiveResult(wizard, Activity.RESULT_OK, null);
    idle();
    assertEquals("New", ((TextView) activity.findViewById(R.id.drawer_main_timetable_name)).getText().toString());
    assertTrue(content(activity) instanceof DailyFragment);
  }

  @Test
  public void tryingTheExampleStoresItShowsItAndExplainsIt() {
    MainActivity activity = start();
    // The example button acts only after an animation, hence the 2 s idle.
    click(activity, R.id.no_timetable_try_example);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(1, settings().getInt("CURRENT_TIMETABLE", 0));
    // The stored example is exactly the string resource's text.
    assertEquals(activity.getString(R.string.example_timetable), settings().getString("TIMETABLE1", null));
    assertTrue(content(activity) instanceof DailyFragment);
    Dialog tutorial = ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.example_timetable_dialog_title),
        ((TextView) tutorial.findViewById(R.id.dialog_dont_show_again_title)).getText().toString());
    // Confirming opens the drawer and then the timetable menu, which stays open.
    tutorial.findViewById(R.id.dialog_dont_show_again_cancel).performClick();
    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
    // The drawer only finishes opening once its slide is advanced by hand.
    settle(drawer);
    assertFalse(tutorial.isShowing());
    assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    assertTrue(activity.fabMenu.isOpened());
    // The first opening pushes the menu down by the height of the list of timetables.
    int listHeight = activity.findViewById(R.id.drawerMainTimetablesContainer).getHeight();
    assertTrue(listHeight > 0);
    assertEquals(listHeight, activity.findViewById(R.id.drawerMainMenuContainer).getTranslationY(), 0);
  }

  @Test
  public void leavingTheExampleOrHelpScreenStopsItsDelayedSteps() {
    MainActivity activity = start();
    // Left before the tapped example button's animation reaches the opening step.
    activity.findViewById(R.id.no_timetable_try_example).performClick();
    click(activity, R.id.drawer_main_about);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(content(activity) instanceof AboutFragment);
    // The cancelled step never stored the example.
    assertNull(settings().getString("TIMETABLE1", null));

    // The help screen's menu opens and closes by itself only while the screen is shown.
    click(activity, R.id.drawer_main_help_and_feedback);
    FloatingActionMenu menu = activity.findViewById(R.id.help_and_feedback_new_timetable_fab);
    click(activity, R.id.drawer_main_about);
    // The menu's state at the moment of leaving; it must not change during the next 5 s.
    boolean opened = menu.isOpened();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(opened, menu.isOpened());
  }

  @Test
  public void drawerItemsOpenTheirScreensWithTitlesAndTheAddAction() {
    store(1, timetable("School", 1), 0);
    MainActivity activity = start();
    click(activity, R.id.drawer_main_homeworks);
    assertTrue(content(activity) instanceof HomeworksFragment);
    assertEquals(activity.getString(R.string.homeworks), activity.getSupportActionBar().getTitle().toString());
    // On the homework screen, the add action starts the add activity with TYPE 0.
    shadowOf(activity).clickMenuItem(R.id.action_add);
    Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(AddHomeworkTestActivity.class.getName(), add.getComponent().getClassName());
    assertEquals(0, add.getIntExtra("TYPE", -1));

    click(activity, R.id.drawer_main_tests);
    // The tests entry shows HomeworkFragment, and its add action passes TYPE 1.
    assertTrue(content(activity) instanceof HomeworkFragment);
    assertEquals(activity.getString(R.string.tests), activity.getSupportActionBar().getTitle().toString());
    shadowOf(activity).clickMenuItem(R.id.action_add);
    assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("TYPE", -1));

    click(activity, R.id.drawer_main_settings);
    assertTrue(content(activity) instanceof SettingsFragment);
    click(activity, R.id.drawer_main_help_and_feedback);
    assertTrue(content(activity) instanceof HelpFragment);
    click(activity, R.id.drawer_main_about);
    assertTrue(content(activity) instanceof AboutFragment);
    assertEquals(activity.getString(R.string.about), activity.getSupportActionBar().getTitle().toString());
    // Back from the About screen returns to the daily timetable.
    activity.onBackPressed();
    idle();
    assertTrue(content(activity) instanceof DailyFragment);
  }

  @Test
  public void homeworkAndTestsWithNoTimetableShowTheirToast() {
    MainActivity activity = start();
    click(activity, R.id.drawer_main_homeworks);
    // Without a timetable, both entries only toast, and the content stays on NoTimetableFragment.
    assertEquals(activity.getString(R.string.you_must_create_timetable_first), toast());
    ShadowToast.reset();
    click(activity, R.id.drawer_main_tests);
    assertEquals(activity.getString(R.string.you_must_create_timetable_first), toast());
    assertTrue(content(activity) instanceof NoTimetableFragment);
  }

  @Test
  public void muteSoundsAndHolidaysModeToggleAfterTheirTutorials() {
    // Grants notification policy access so the mute toggle can act.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
        .setNotificationPolicyAccessGranted(true);
    store(1, timetable("School", 1), 0);
    MainActivity activity = start();
    View mute = activity.findViewById(R.id.drawer_main_mute_sounds);
    // The first tap only shows the tutorial; the setting stays off.
    mute.performClick();
    assertFalse(settings().getBoolean("SILENT_MODE", false));
    // After the tutorial is dismissed, each tap toggles SILENT_MODE and the switch tagged "switch"
    // follows it.
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_dont_show_again_cancel).performClick();
    mute.performClick();
    assertTrue(settings().getBoolean("SILENT_MODE", false));
    assertTrue(((SwitchCompat) mute.findViewWithTag("switch")).isChecked());
    mute.performClick();
    assertFalse(settings().getBoolean("SILENT_MODE", false));

    View holidays = activity.findViewById(R.id.drawer_main_holidays_mode);
    // As with mute, the first tap shows a tutorial and stores nothing.
    holidays.performClick();
    assertFalse(settings().getBoolean("HOLIDAYS", false));
    // Confirming the tutorial replays the tap.
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_dont_show_again_cancel).performClick();
    assertTrue(settings().getBoolean("HOLIDAYS", false));
    assertTrue(((SwitchCompat) holidays.findViewWithTag("switch")).isChecked());
    holidays.performClick();
    assertFalse(settings().getBoolean("HOLIDAYS", false));
  }

  @Test
  public void returningFromALanguageChangeOpensTheSettings() {
    // The LANGUAGE extra makes the main screen open on the settings screen.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("LANGUAGE", true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    idle();
    assertTrue(content(activity) instanceof SettingsFragment);
  }
}
