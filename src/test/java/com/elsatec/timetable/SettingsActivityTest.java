/*
 * Robolectric tests that start SettingsActivity with an "ID" extra naming one settings page, drive
 * its views and dialogs by clicks, and then check the "SETTINGS" preferences, toasts, started
 * intents, scheduled alarms and the activity's result code. Timetables are kept as Gson JSON under
 * "TIMETABLE" plus a slot number: storeSchool writes one before the page opens, and stored reads
 * back what the page wrote. Almost every interaction is followed by idling the main looper, so
 * that work posted by click handlers and dialogs has run before a test asserts. The online tests
 * sign in to Firebase with a token built by idToken.
 */
package com.elsatec.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elsatec.timetable.dialogs2.CurrentWeekDialog;
import com.elsatec.timetable.dialogs2.RenameTimetableDialog;
import com.elsatec.timetable.dialogs2.SelectTimetableDialog;
import com.elsatec.timetable.dialogs2.SilentModeDialog;
import com.elsatec.timetable.dialogs2.WeekTypesDialog;
import com.elsatec.timetable.objects.Day;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.services.TestNotification;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.shawnlin.numberpicker.NumberPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each settings page opened as SettingsFragment opens it: SettingsActivity with the page's ID. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  /**
   * Tests read and write the same "SETTINGS" file that the activity uses, so the assertions see
   * its writes directly.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

  /** Four lessons from 8:00, 45 minutes long with 10-minute breaks, in one five-day week. */
  private void storeSchool(int slot) {
    // Times are minutes from midnight. Starts step by 55, which is 45 plus 10, giving 480, 535,
    // 590 and 645. Each end is its start plus 45, giving 525, 580, 635 and 690.
    Timetable school = new Timetable("School", new Day[] {new Day(4, false)},
        new int[] {480, 535, 590, 645}, new int[] {525, 580, 635, 690}, false, 4, 45, 10, 1);
    // commit writes synchronously, so the JSON is in place before the activity reads it.
    // CURRENT_TIMETABLE is set to 1 whatever slot is written.
    prefs.edit().putString("TIMETABLE" + slot, new Gson().toJson(school)).putInt("CURRENT_TIMETABLE", 1).commit();
  }

  private Timetable stored(int slot) {
    // Returns null for an empty slot, because Gson.fromJson yields null for a null string.
    return new Gson().fromJson(prefs.getString("TIMETABLE" + slot, null), Timetable.class);
  }

  private SettingsActivity open(int id) {
    // setup() runs the activity through create, start, resume and visible, so the page is
    // committed in onCreate.
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
        new Intent(context, SettingsActivity.class).putExtra("ID", id)).setup().get();
    // Passing null as the old page lets any page with a view count as shown.
    awaitPage(activity, null);
    return activity;
  }

  /** A committed page is added once the main looper runs its transaction. */
  private void awaitPage(SettingsActivity activity, Fragment old) {
    // Polls for up to 500 rounds with 10 ms sleeps, about five seconds in all. It idles the looper
    // each time, because the page may be committed only after other work finishes.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.settingsContent);
      // Passing the previous fragment as old makes the loop wait for a replacement page, so that
      // clicks reach the new views rather than stale ones.
      if (page != null && page != old && page.getView() != null) return;
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // Failing here is clearer than the null-view crash the next click would cause.
    throw new AssertionError("no page shown");
  }

  private void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    // Idling runs anything the click handler posted before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /**
   * Depth-first search that returns the first view of the type, including the root itself, or null
   * if none is found.
   */
  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Picks value in the latest picker dialog of the edit-times page and taps Ok. */
  private void pick(SettingsActivity activity, int row, int value) {
    click(activity, row);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The picker is found inside the dialog's decor view because the test has no ID for it.
    find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(value);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Taps the start or end of a lesson in the edit-times list and sets the time picker to it. */
  private void setLessonTime(SettingsActivity activity, int lesson, int clickId, int hour, int minute) {
    RecyclerView list = activity.findViewById(R.id.settings_timetable_edit_times_recyclerView);
    // An unlaid-out RecyclerView binds no view holders, so findViewHolderForAdapterPosition would
    // return null without this measure and layout pass.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    // lesson is the zero-based adapter position, so 0 is the first lesson. clickId chooses the
    // start or end field of that row.
    list.findViewHolderForAdapterPosition(lesson).itemView.findViewById(clickId).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
    picker.setHour(hour);
    picker.setMinute(minute);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void aPageIsShownOnOpeningWhileABackgroundTaskRuns() {
    // The latch holds the task on AsyncTask's serial executor until the finally block. Any
    // AsyncTask the page queued would wait behind it, so the check shows the page is built without
    // one.
    CountDownLatch running = new CountDownLatch(1);
    AsyncTask.execute(() -> {
      try {
        running.await();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
    try {
      SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
          new Intent(context, SettingsActivity.class).putExtra("ID", 30)).setup().get();
      // No awaitPage is called here, so the language view must exist as soon as setup returns.
      assertNotNull(activity.findViewById(R.id.settings_language_cs));
    } finally {
      // Releasing in finally frees the worker even when the assertion fails, so the executor is
      // not left blocked for later tests.
      running.countDown();
    }
  }

  @Test
  public void renameRefusesAnEmptyNameAndStoresTheNewOne() {
    storeSchool(1);
    // Page 21 is the timetable page, which needs the timetable from slot 1.
    SettingsActivity activity = open(21);

    click(activity, R.id.settings_timetable_rename);
    RenameTimetableDialog dialog = (RenameTimetableDialog) ShadowDialog.getLatestDialog();
    dialog.nameInput.setText("");
    dialog.saveButton.performClick();
    // An empty name keeps the dialog open and leaves the stored name unchanged.
    assertTrue(dialog.isShowing());
    assertEquals("School", stored(1).name);

    dialog.nameInput.setText("Class 3B");
    dialog.saveButton.performClick();
    assertEquals("Class 3B", stored(1).name);
    assertEquals("Class 3B", text(activity, R.id.settings_timetable_rename_text));
    // RESULT_OK tells the caller that the timetable changed.
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void twoWeekTypesThenTheCurrentWeekAreStored() {
    storeSchool(1);
    SettingsActivity activity = open(21);
    Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.settingsContent);

    click(activity, R.id.settings_timetable_current_week_type);
    ((WeekTypesDialog) ShadowDialog.getLatestDialog()).weekBButton.performClick();
    // Choosing week B sets two week types and grows the weekday array to two entries.
    assertEquals(2, stored(1).weekdaysABCD);
    assertEquals(2, stored(1).weekday.length);

    // The week-type change replaces the page fragment, so the test waits for the new one before
    // clicking on it.
    awaitPage(activity, page);
    click(activity, R.id.settings_timetable_current_week);
    ((CurrentWeekDialog) ShadowDialog.getLatestDialog()).weekB.performClick();
    // Week B is stored as current week 2, and the label reads the week string followed by " B".
    assertEquals(2, stored(1).currentWeek());
    assertEquals(context.getString(R.string.week) + " B", text(activity, R.id.settings_timetable_current_week_text));
  }

  @Test
  public void editTimesAddsALessonAndMovesTheLaterOnes() {
    storeSchool(1);
    SettingsActivity activity = open(210);

    // Five lessons adds one after the last. It starts at 645 + 45 + 10 = 700 and ends at 700 + 45
    // = 745.
    pick(activity, R.id.settings_timetable_times_amount_of_lessons, 5);
    Timetable timetable = stored(1);
    assertEquals(5, timetable.lessonsAmount);
    assertEquals(700, timetable.startTimes[4]);
    assertEquals(745, timetable.endTimes[4]);

    // Lesson 2 starts 5 minutes later, at 9:00, and every later lesson moves with it.
    setLessonTime(activity, 1, R.id.edit_times_startTimeClick, 9, 0);
    timetable = stored(1);
    // Lesson 2 moves from 535 to 540, or 9:00, and its end moves to 540 + 45 = 585. The added
    // lesson's end moves by the same 5 minutes, from 745 to 750.
    assertEquals(540, timetable.startTimes[1]);
    assertEquals(585, timetable.endTimes[1]);
    assertEquals(750, timetable.endTimes[4]);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void editTimesRefusesChangesThatRunPastMidnight() {
    storeSchool(1);
    String before = prefs.getString("TIMETABLE1", null);
    SettingsActivity activity = open(210);

    // Four lessons of 300 minutes from 8:00 would end at 28:30.
    pick(activity, R.id.settings_timetable_times_lesson_duration, 300);
    // The toast shows the duration change was refused.
    assertEquals(context.getString(R.string.you_cant_overlap_next_day), ShadowToast.getTextOfLatestToast());
    // Lesson 1 at 23:30 would push the last one to 27:00.
    ShadowToast.reset();
    setLessonTime(activity, 0, R.id.edit_times_startTimeClick, 23, 30);
    assertEquals(context.getString(R.string.you_cant_overlap_next_day), ShadowToast.getTextOfLatestToast());
    // Neither refused change reached storage: the JSON string is byte-for-byte what storeSchool
    // wrote.
    assertEquals(before, prefs.getString("TIMETABLE1", null));
  }

  @Test
  public void editTimesWithNoTimetableSelectedCloses() {
    // No timetable was stored or selected, so the edit-times page finishes the activity instead of
    // showing.
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
        new Intent(context, SettingsActivity.class).putExtra("ID", 210)).setup().get();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void offlineBackupIsWrittenAndLoadsBackAsASecondTimetable() throws Exception {
    // Saving to external storage goes ahead only with this permission granted.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    storeSchool(1);
    SettingsActivity activity = open(25);

    click(activity, R.id.settings_backup_and_restore_offline_save);
    // The file is named after the timetable with a .ttb extension, inside a TimetableBackup
    // folder.
    File file = new File(Environment.getExternalStorageDirectory(), "TimetableBackup/School.ttb");
    String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
    // The file holds exactly the stored JSON of the current timetable.
    assertEquals(prefs.getString("TIMETABLE1", null), saved);

    click(activity, R.id.settings_backup_and_restore_offline_load);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // Loading starts a file picker for result with request code 55. The test answers it with the
    // path of the file just written.
    assertEquals(55, picker.requestCode);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
        new Intent().putExtra("result_file_path", file.getPath()));
    // Slot 1 is taken, so the loaded copy goes into slot 2.
    assertEquals("School", stored(2).name);
    assertEquals(4, stored(2).lessonsAmount);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void anOfflineBackupThatCannotBeWrittenIsReportedAsAnError() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    storeSchool(1);
    Timetable school = stored(1);
    // The name becomes the file name, so the slash adds a directory level under the backup folder,
    // and the save reports an error toast.
    school.name = "3/B";
    prefs.edit().putString("TIMETABLE1", new Gson().toJson(school)).commit();
    SettingsActivity activity = open(25);

    click(activity, R.id.settings_backup_and_restore_offline_save);
    assertEquals(context.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aFullSetOfFourTimetablesRefusesALoad() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Every one of the four slots is filled, so no timetable can be added.
    for (int slot = 1; slot <= 4; slot++) storeSchool(slot);
    SettingsActivity activity = open(25);

    click(activity, R.id.settings_backup_and_restore_offline_load);
    assertEquals(context.getString(R.string.you_can_have_up_to_4_timetables), ShadowToast.getTextOfLatestToast());
    // The offline load is refused before any file picker starts.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // Signing in makes the online load path reachable, and the check below shows it refuses a full
    // set the same way.
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken("Ann"), null));
    ShadowToast.reset();
    click(activity, R.id.settings_backup_and_restore_online_load);
    assertEquals(context.getString(R.string.you_can_have_up_to_4_timetables), ShadowToast.getTextOfLatestToast());
    // No selection dialog opens for the online load.
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void czechIsSavedAndTheMainScreenRestarts() {
    SettingsActivity activity = open(30);

    click(activity, R.id.settings_language_cs);
    // "en" is only the default used if nothing was saved.
    assertEquals("cs", LanguageHelper.getSavedLanguage(context, "en"));
    Intent main = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // MainActivity is restarted with LANGUAGE set, which the settingsScreenOpensPages test shows
    // makes it open the settings screen, and this activity finishes.
    assertTrue(main.getBooleanExtra("LANGUAGE", false));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void theSwitchAndTheTestReminderAreStoredAndScheduled() {
    SettingsActivity activity = open(23);
    // Page 23, notifications, shows the toolbar switch.
    assertEquals(View.VISIBLE, activity.toolbarSwitch.getVisibility());

    activity.toolbarSwitch.setChecked(true);
    // Turning the switch on asks for POST_NOTIFICATIONS.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    click(activity, R.id.settings_notifications_test);
    assertTrue(prefs.getBoolean("NOTIFICATIONS_ENABLED", false));
    assertTrue(prefs.getBoolean("TESTS_ENABLED", false));
    AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // The alarm's PendingIntent targets TestNotification, so enabling tests schedules a reminder
    // right away.
    Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    assertEquals(TestNotification.class.getName(), alarm.getComponent().getClassName());

    click(activity, R.id.settings_notifications_test_days);
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((NumberPicker) dialog.findViewById(R.id.dialog_number_picker_numberPicker)).setValue(3);
    dialog.findViewById(R.id.dialog_number_picker_save).performClick();
    assertEquals(3, prefs.getInt(" TESTS_DAYS", 0));
    // The day count is stored as an int and shown as "3 days".
    assertEquals("3 days", text(activity, R.id.settings_notifications_test_days_text));
  }

  @Test
  public void newReminderTimesScheduleNothingWhileNotificationsAreOff() {
    // NOTIFICATIONS_ENABLED is left unset, so the main switch is off while both reminder types are
    // on.
    prefs.edit().putBoolean("HOMEWORK_ENABLED", true).putBoolean("TESTS_ENABLED", true).commit();
    SettingsActivity activity = open(23);

    for (int row : new int[] {R.id.settings_notifications_homework_time, R.id.settings_notifications_test_time}) {
      click(activity, row);
      TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
      // 7:30 is stored as 7 * 60 + 30 = 450 minutes.
      dialog.updateTime(7, 30);
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
    assertEquals(450, prefs.getInt("TESTS_TIME", 0));
    AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // Times are saved, but no alarm is scheduled while the main switch is off.
    assertNull(shadowOf(alarms).getNextScheduledAlarm());
  }

  @Test
  public void removeAdsSaysInProgressAndTheLinksOpen() {
    SettingsActivity activity = open(26);
    click(activity, R.id.settings_remove_ads_remove);
    // Removing ads shows only an "In progress" toast, and donating opens a VIEW intent.
    assertEquals("In progress", ShadowToast.getTextOfLatestToast());
    click(activity, R.id.settings_remove_ads_donate);
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

    // Page 27 lists libraries, and each row opens that library's web page.
    activity = open(27);
    click(activity, R.id.settings_libraries_numberPicker);
    assertEquals("https://github.com/ShawnLin013/NumberPicker",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }

  /** MainActivity shows the settings screen when a language change restarts it. */
  @Test
  public void settingsScreenOpensPagesByIdAndSavesTheSilentModeType() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class,
        new Intent(context, MainActivity.class).putExtra("LANGUAGE", true)).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    click(main, R.id.settings_notifications);
    // The notifications row starts SettingsActivity for result with page ID 23.
    assertEquals(23, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("ID", 0));
    click(main, R.id.settings_silent_mode);
    ((SilentModeDialog) ShadowDialog.getLatestDialog()).vibrationsOption.performClick();
    // The read uses default 1, so 0 proves that the vibrations option was saved.
    assertEquals(0, prefs.getInt("SILENT_MODE_TYPE", 1));
    assertEquals(context.getString(R.string.vibrations), text(main, R.id.settings_silent_mode_mode));
  }

  /** A Google ID token is a JWT whose "name" claim is the account's name. */
  private static String idToken(String name) {
    // The name is inserted unescaped, so it must not contain quotes or backslashes.
    String claims = "{\"name\":\"" + name + "\"}";
    // The claims are encoded as URL-safe Base64 without padding or line breaks, as JWT segments
    // are.
    return "h." + Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
  }

  @Test
  public void googleSignInPublishesTheUsersInformations() {
    storeSchool(1);
    SettingsActivity activity = open(22);

    click(activity, R.id.settings_account_login_with_google);
    ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
        new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken("Ann")));
    shadowOf(Looper.getMainLooper()).idle();

    String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
    // A one-element array lets the anonymous listener hand the snapshot back to the test method.
    DataSnapshot[] node = new DataSnapshot[1];
    FirebaseDatabase.getInstance().getReference().child("users").child(uid).child("informations")
        .addListenerForSingleValueEvent(new ValueEventListener() {
          @Override public void onDataChange(DataSnapshot snapshot) { node[0] = snapshot; }
          @Override public void onCancelled(DatabaseError error) { }
        });
    // Idling delivers the single-value event before the snapshot is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Ann", node[0].child("name").getValue());
    // The timetable is published as a JSON string under the user's informations node.
    assertEquals("School", new Gson().fromJson((String) node[0].child("timetable").getValue(), Timetable.class).name);
    // The name from the token also becomes the local nickname.
    assertEquals("Ann", prefs.getString("USER_NICKNAME", null));
    assertEquals(context.getString(R.string.logged_in_with_google),
        text(activity, R.id.settings_account_login_status_textView));
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void onlineBackupLoadsBackIntoAFreeSlot() {
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken("Ann"), null));
    storeSchool(1);
    SettingsActivity activity = open(25);

    click(activity, R.id.settings_backup_and_restore_online_save);
    // Online save first asks which local timetable to send, here timetable 1, and then asks for
    // the online slot, here 3.
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_timetable_1_click).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_timetable_3_click).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(context.getString(R.string.successfully_saved), ShadowToast.getTextOfLatestToast());

    click(activity, R.id.settings_backup_and_restore_online_load);
    // Loading online slot 3 puts the copy into the first free local slot, 2, as JSON identical to
    // slot 1.
    ShadowDialog.getLatestDialog().findViewById(R.id.dialog_load_timetable_3_click).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(prefs.getString("TIMETABLE1", null), prefs.getString("TIMETABLE2", null));
    assertEquals(context.getString(R.string.timetable_loaded_successfully), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aRowOfAnEmptyListOfTimetablesSelectsNone() {
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken("Ann"), null));
    SettingsActivity activity = open(25);

    // The dialog is built directly with an empty list to test a tap on a row with no timetable
    // behind it.
    SelectTimetableDialog dialog = new SelectTimetableDialog(activity, new ArrayList<>(), false, FirebaseAuth.getInstance());
    dialog.show();
    dialog.findViewById(R.id.dialog_select_timetable_1_click).performClick();
    // selectedId 0 means nothing was chosen, and the tap still dismisses the dialog.
    assertEquals(0, dialog.selectedId);
    assertFalse(dialog.isShowing());
  }
}
