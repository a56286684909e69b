/*
 * Lets the user turn notifications on or off from the activity's toolbar switch and choose which
 * reminders fire, when, and how they look. Every choice is stored in the "SETTINGS" shared
 * preferences. onCreate fetches the activity and preferences; onCreateView then inflates the
 * layout, initViews binds rows and click handlers, and refreshState copies stored values into the
 * widgets. Each row click flips or edits one preference key and updates its widget. For the
 * reminder kinds it also schedules or cancels the matching alarm through HomeworkNotification,
 * TestNotification, ProgressNotification or SilentMode. Reminder times are kept as minutes after
 * midnight and default to 18*60, that is 18:00.
 */
package com.elsatec.timetable.settings;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.elsatec.timetable.R;
import com.elsatec.timetable.SettingsActivity;
import com.elsatec.timetable.dialogs2.ColorPickerDialog;
import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.services.HomeworkNotification;
import com.elsatec.timetable.services.ProgressNotification;
import com.elsatec.timetable.services.SilentMode;
import com.elsatec.timetable.services.TestNotification;
import com.google.gson.Gson;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;

public class NotificationsSettingsFragment extends Fragment {

    /**
     * Set in onCreate; it serves as the Context for dialogs, system services and the alarm
     * helpers, and it supplies the toolbar switch.
     */
    SettingsActivity activity;

    LinearLayout progressLayout;
    CheckBox progressCheckBox;

    LinearLayout homeworkLayout;
    CheckBox homeworkCheckBox;
    LinearLayout homeworkTimeLayout;
    TextView homeworkTimeText;
    LinearLayout homeworkDaysLayout;
    TextView homeworkDaysText;

    LinearLayout testLayout;
    CheckBox testCheckBox;
    LinearLayout testTimeLayout;
    TextView testTimeText;
    LinearLayout testDaysLayout;
    TextView testDaysText;

    LinearLayout colorLayout;
    FrameLayout colorView;
    TextView colorEnabledText;

    LinearLayout vibrationsLayout;
    CheckBox vibrationsCheckBox;

    LinearLayout soundLayout;
    CheckBox soundCheckBox;

    /**
     * Opened in onCreate; nearly every method reads or writes through it, so it must be set before
     * onCreateView runs.
     */
    SharedPreferences preferences;

    /**
     * Belongs to the activity's toolbar rather than this fragment's layout; initViews takes it
     * over, shows it and attaches the master on/off handler.
     */
    Switch notificationsSwitch;

    /**
     * Integer division of a minutes-after-midnight value, e.g. 1085 gives 18.
     */
    private int toHours(int minutes) {
        return minutes / 60;
    }

    /**
     * Remainder after whole hours, e.g. 1085 gives 5.
     */
    private int toMinuteOfHour(int minutes) {
        return minutes % 60;
    }

    // Times are stored as minutes after midnight.
    private String formatTime(int minutes) {
        // Each part is zero-padded to two digits, so 545 becomes "09:05".
        return String.format("%02d", toHours(minutes)) + ":" + String.format("%02d", toMinuteOfHour(minutes));
    }

    private void showColorPicker() {
        ColorPickerDialog dialog = new ColorPickerDialog(activity);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Widens the dialog to full screen width after show(), keeping its height to its
            // content.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        dialog.cancelButton.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog.noneButton.setOnClickListener(view -> {
            // A stored 0 is the value refreshState reads as "no color", so the swatch is hidden
            // and the text shown instead.
            preferences.edit().putInt("NOTIFICATIONS_COLOR", 0).apply();
            dialog.dismiss();
            colorEnabledText.setVisibility(View.VISIBLE);
            colorView.setVisibility(View.GONE);
        });

        dialog.saveButton.setOnClickListener(view -> {
            preferences.edit().putInt("NOTIFICATIONS_COLOR", dialog.selectedColor).apply();
            dialog.dismiss();
            colorEnabledText.setVisibility(View.GONE);
            colorView.setVisibility(View.VISIBLE);
            // apply() updates the in-memory preferences at once, so this read returns the color
            // just saved.
            colorView.setBackgroundColor(preferences.getInt("NOTIFICATIONS_COLOR", 0xFF00FFFF));
        });
    }

    /**
     * Flips HOMEWORK_ENABLED, mirrors it on the checkbox, then schedules or cancels the homework
     * alarm. Scheduling also needs NOTIFICATIONS_ENABLED, so turning this on while notifications
     * are off only stores the flag.
     */
    private void toggleHomework() {
        preferences.edit().putBoolean("HOMEWORK_ENABLED", !preferences.getBoolean("HOMEWORK_ENABLED", false)).apply();
        homeworkCheckBox.setChecked(preferences.getBoolean("HOMEWORK_ENABLED", false));
        if (preferences.getBoolean("HOMEWORK_ENABLED", false)) {
            scheduleHomeworkNotification();
        } else {
            cancelHomeworkNotification();
        }
    }

    /**
     * Shows a number picker seeded with HOMEWORK_DAYS, default 1. Only Save writes the value and
     * relabels the row with the count plus its plural word. Cancel just closes the dialog, and no
     * alarm is rescheduled either way.
     */
    private void showHomeworkDaysPicker() {
        Dialog dialog = new Dialog(activity, R.style.DefaultDialog);
        dialog.setContentView(R.layout.dialog_number_picker);
        dialog.show();

        // The picker is looked up after setContentView, since its views only exist once the
        // content is set.
        NumberPicker picker = dialog.findViewById(R.id.dialog_number_picker_numberPicker);
        picker.setValue(preferences.getInt("HOMEWORK_DAYS", 1));

        TextView title = dialog.findViewById(R.id.dialog_number_picker_title);
        title.setText(getString(R.string.number_of_days));

        TextView saveButton = dialog.findViewById(R.id.dialog_number_picker_save);
        TextView cancelButton = dialog.findViewById(R.id.dialog_number_picker_cancel);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int value = picker.getValue();
                preferences.edit().putInt("HOMEWORK_DAYS", value).apply();
                String text = value + " " + getResources().getQuantityString(R.plurals.days, value);
                homeworkDaysText.setText(text);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Splits the stored minute count into the picker's hour and minute, e.g. 1110 gives 18 and 30;
     * the final true selects a 24-hour picker. On set, the time is stored back as
     * hours*60+minutes, so 7:45 becomes 465, and the homework alarm is rescheduled.
     */
    private void showHomeworkTimePicker() {
        int hour = preferences.getInt("HOMEWORK_TIME", 18*60) / 60;
        int minute = preferences.getInt("HOMEWORK_TIME", 18*60) % 60;
        new TimePickerDialog(getContext(), R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                preferences.edit().putInt("HOMEWORK_TIME", hours * 60 + minutes).apply();
                homeworkTimeText.setText(String.format("%02d", hours)+":"+String.format("%02d", minutes));
                scheduleHomeworkNotification();
            }
        }, hour, minute, true).show();
    }

    /**
     * Needs preferences already set, because it fills the time and day labels from storage
     * straight after finding the views.
     */
    private void initViews(View root) {
        if (activity != null) {
            notificationsSwitch = activity.toolbarSwitch;
            notificationsSwitch.setVisibility(View.VISIBLE);
            // The listener is attached before refreshState calls setChecked, so that call runs
            // setNotificationsEnabled whenever the stored value differs from the switch's current
            // state.
            notificationsSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> setNotificationsEnabled(isChecked));

        }
        progressLayout = root.findViewById(R.id.settings_notifications_progress);
        progressCheckBox = root.findViewById(R.id.settings_notifications_progress_enabled);
        homeworkLayout = root.findViewById(R.id.settings_notifications_homework);
        homeworkCheckBox = root.findViewById(R.id.settings_notifications_homework_enabled);
        homeworkTimeLayout = root.findViewById(R.id.settings_notifications_homework_time);
        homeworkTimeText = root.findViewById(R.id.settings_notifications_homework_time_text);
        homeworkDaysLayout = root.findViewById(R.id.settings_notifications_homework_days);
        homeworkDaysText = root.findViewById(R.id.settings_notifications_homework_days_text);
        testLayout = root.findViewById(R.id.settings_notifications_test);
        testCheckBox = root.findViewById(R.id.settings_notifications_test_enabled);
        testTimeLayout = root.findViewById(R.id.settings_notifications_test_time);
        testTimeText = root.findViewById(R.id.settings_notifications_test_time_text);
        testDaysLayout = root.findViewById(R.id.settings_notifications_test_days);
        testDaysText = root.findViewById(R.id.settings_notifications_test_days_text);
        colorLayout = root.findViewById(R.id.settings_notifications_color);
        colorView = root.findViewById(R.id.settings_notifications_color_color);
        colorEnabledText = root.findViewById(R.id.settings_notifications_color_enabled);
        vibrationsLayout = root.findViewById(R.id.settings_notifications_vibrations);
        vibrationsCheckBox = root.findViewById(R.id.settings_notifications_vibrations_enabled);
        soundLayout = root.findViewById(R.id.settings_notifications_sound);
        soundCheckBox = root.findViewById(R.id.settings_notifications_sound_enabled);

        homeworkTimeText.setText(formatTime(preferences.getInt("HOMEWORK_TIME", 18*60)));
        testTimeText.setText(formatTime(preferences.getInt("TESTS_TIME", 18*60)));
        String days = preferences.getInt("HOMEWORK_DAYS", 1) + " " + getResources().getQuantityString(R.plurals.days, preferences.getInt("HOMEWORK_DAYS", 1));
        homeworkDaysText.setText(days);
        // Test days use the key " TESTS_DAYS", with its leading space, and default to 2.
        // showTestDaysPicker reads and writes the same key, so both places must change together.
        days = preferences.getInt(" TESTS_DAYS", 2) + " " + getResources().getQuantityString(R.plurals.days, preferences.getInt(" TESTS_DAYS", 2));
        testDaysText.setText(days);

        progressLayout.setOnClickListener(view -> toggleLessonProgress());
        homeworkLayout.setOnClickListener(view -> toggleHomework());
        homeworkTimeLayout.setOnClickListener(view -> showHomeworkTimePicker());
        homeworkDaysLayout.setOnClickListener(view -> showHomeworkDaysPicker());
        testLayout.setOnClickListener(view -> toggleTests());
        testTimeLayout.setOnClickListener(view -> showTestTimePicker());
        testDaysLayout.setOnClickListener(view -> showTestDaysPicker());
        colorLayout.setOnClickListener(view -> showColorPicker());
        vibrationsLayout.setOnClickListener(view -> toggleVibrations());
        soundLayout.setOnClickListener(view -> toggleSounds());
    }

    /**
     * Turning progress on schedules silent mode from the current timetable. Turning it off goes
     * through cancelLessonProgressNotification, which clears the progress alarm and, depending on
     * SILENT_MODE and HOLIDAYS, the silent alarm.
     */
    private void toggleLessonProgress() {
        preferences.edit().putBoolean("LESSON_PROGRESS_ENABLED", !preferences.getBoolean("LESSON_PROGRESS_ENABLED", false)).apply();
        progressCheckBox.setChecked(preferences.getBoolean("LESSON_PROGRESS_ENABLED", false));
        if (preferences.getBoolean("LESSON_PROGRESS_ENABLED", false))
            scheduleSilentMode();
        else
            cancelLessonProgressNotification();
    }

    /**
     * Only the flag and checkbox change; no alarm is rescheduled.
     */
    private void toggleSounds() {
        preferences.edit().putBoolean("NOTIFICATIONS_SOUNDS", !preferences.getBoolean("NOTIFICATIONS_SOUNDS", false)).apply();
        soundCheckBox.setChecked(preferences.getBoolean("NOTIFICATIONS_SOUNDS", false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the container adds the returned view itself.
        View root = inflater.inflate(R.layout.fragment_settings_notifications, container, false);
        // initViews must run first, because refreshState uses the views and the toolbar switch it
        // binds.
        initViews(root);
        refreshState();
        return root;
    }

    private void refreshState() {
        // An unset color counts as 0xFF00FFFF and is drawn; only a stored 0 shows the no-color
        // text on a transparent swatch.
        if (preferences.getInt("NOTIFICATIONS_COLOR", 0xFF00FFFF) != 0) {
            colorView.setBackgroundColor(preferences.getInt("NOTIFICATIONS_COLOR", 0xFF00FFFF));
            colorEnabledText.setVisibility(View.GONE);
        } else {
            colorView.setBackgroundColor(Color.TRANSPARENT);
            colorEnabledText.setVisibility(View.VISIBLE);
        }
        notificationsSwitch.setChecked(preferences.getBoolean("NOTIFICATIONS_ENABLED", false));
        progressCheckBox.setChecked(preferences.getBoolean("LESSON_PROGRESS_ENABLED", false));
        homeworkCheckBox.setChecked(preferences.getBoolean("HOMEWORK_ENABLED", false));
        testCheckBox.setChecked(preferences.getBoolean("TESTS_ENABLED", false));
        vibrationsCheckBox.setChecked(preferences.getBoolean("NOTIFICATIONS_VIBRATIONS", false));
        soundCheckBox.setChecked(preferences.getBoolean("NOTIFICATIONS_SOUNDS", false));
        // This only disables the controls; re-enabling is left to setNotificationsEnabled(true).
        if (!preferences.getBoolean("NOTIFICATIONS_ENABLED", false)) {
            setControlsEnabled(false);

        }
    }

    /**
     * Same pattern as toggleHomework, using TESTS_ENABLED and the test alarm.
     */
    private void toggleTests() {
        preferences.edit().putBoolean("TESTS_ENABLED", !preferences.getBoolean("TESTS_ENABLED", false)).apply();
        testCheckBox.setChecked(preferences.getBoolean("TESTS_ENABLED", false));
        if (preferences.getBoolean("TESTS_ENABLED", false)) {
            scheduleTestNotification();
        } else {
            cancelTestNotification();
        }
    }

    /**
     * Same dialog as the homework days picker, but bound to " TESTS_DAYS" with default 2 and the
     * test days label.
     */
    private void showTestDaysPicker() {
        Dialog dialog = new Dialog(activity, R.style.DefaultDialog);
        dialog.setContentView(R.layout.dialog_number_picker);
        dialog.show();

        NumberPicker picker = dialog.findViewById(R.id.dialog_number_picker_numberPicker);
        picker.setValue(preferences.getInt(" TESTS_DAYS", 2));

        TextView title = dialog.findViewById(R.id.dialog_number_picker_title);
        title.setText(getString(R.string.number_of_days));

        TextView saveButton = dialog.findViewById(R.id.dialog_number_picker_save);
        TextView cancelButton = dialog.findViewById(R.id.dialog_number_picker_cancel);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int value = picker.getValue();
                preferences.edit().putInt(" TESTS_DAYS", value).apply();
                String text = String.valueOf(value) + " " + getResources().getQuantityString(R.plurals.days, value);
                testDaysText.setText(text);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as showHomeworkTimePicker, using TESTS_TIME and rescheduling the test alarm.
     */
    private void showTestTimePicker() {
        int hour = preferences.getInt("TESTS_TIME", 18*60) / 60;
        int minute = preferences.getInt("TESTS_TIME", 18*60) % 60;
        new TimePickerDialog(getContext(), R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                preferences.edit().putInt("TESTS_TIME", hours * 60 + minutes).apply();
                testTimeText.setText(String.format("%02d", hours)+":"+String.format("%02d", minutes));
                scheduleTestNotification();
            }
        }, hour, minute, true).show();
    }

    /**
     * Only the flag and checkbox change; no alarm is rescheduled.
     */
    private void toggleVibrations() {
        preferences.edit().putBoolean("NOTIFICATIONS_VIBRATIONS", !preferences.getBoolean("NOTIFICATIONS_VIBRATIONS", false)).apply();
        vibrationsCheckBox.setChecked(preferences.getBoolean("NOTIFICATIONS_VIBRATIONS", false));
    }

    public void cancelHomeworkNotification(){
        HomeworkNotification notification = new HomeworkNotification();
        // A fresh helper instance is created just to call cancelAlarm with the activity as
        // context.
        notification.cancelAlarm(activity);
    }

    /**
     * Covers the toggle rows and their checkboxes; the time, day and color rows keep their current
     * state.
     */
    public void setControlsEnabled(boolean state){
        progressLayout.setEnabled(state);
        progressCheckBox.setEnabled(state);
        homeworkLayout.setEnabled(state);
        homeworkCheckBox.setEnabled(state);
        testLayout.setEnabled(state);
        testCheckBox.setEnabled(state);
        vibrationsLayout.setEnabled(state);
        vibrationsCheckBox.setEnabled(state);
        soundLayout.setEnabled(state);
        soundCheckBox.setEnabled(state);
    }

    public void cancelLessonProgressNotification(){
        ProgressNotification notification = new ProgressNotification();
        notification.cancelAlarm(activity);
        // The silent alarm is cancelled when SILENT_MODE is off or HOLIDAYS is on. With silent
        // mode on outside holidays, it is kept.
        if (!preferences.getBoolean("SILENT_MODE", false) || preferences.getBoolean("HOLIDAYS", false)) {
            SilentMode silentMode = new SilentMode();
            silentMode.cancelSilentAlarm(activity);
        }
    }

    public void setNotificationsEnabled(boolean state){
        // The master flag is stored first, because the schedule methods check
        // NOTIFICATIONS_ENABLED and would otherwise do nothing.
        preferences.edit().putBoolean("NOTIFICATIONS_ENABLED", state).apply();
        setControlsEnabled(state);
        if (state){
            // From API 33 notifications are posted only once the user allows them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 33);
            // Only reminders whose own flag is on get scheduled.
            if (preferences.getBoolean("HOMEWORK_ENABLED", false))
                scheduleHomeworkNotification();
            if (preferences.getBoolean("TESTS_ENABLED", false))
                scheduleTestNotification();
            if (preferences.getBoolean("LESSON_PROGRESS_ENABLED", false))
                scheduleSilentMode();
        } else {
            // Turning off clears notifications already posted with cancelAll, then cancels the
            // pending homework, test and progress alarms.
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancelAll();
            }
            cancelHomeworkNotification();
            cancelTestNotification();
            cancelLessonProgressNotification();
        }
    }

    public void cancelTestNotification(){
        TestNotification testNotification = new TestNotification();
        testNotification.cancelAlarm(activity);
    }

    /**
     * During HOLIDAYS the silent alarm is cancelled instead. Otherwise SilentMode gets the current
     * timetable, which is null when none is selected or stored.
     */
    public void scheduleSilentMode(){
        Timetable timetable = loadCurrentTimetable();
        SilentMode mode = new SilentMode();
        if (!preferences.getBoolean("HOLIDAYS", false))
            mode.handleTimetable(activity, timetable);
        else
            mode.cancelSilentAlarm(activity);
    }

    public Timetable loadCurrentTimetable(){
        // CURRENT_TIMETABLE values 1 to 4 map to keys TIMETABLE1 to TIMETABLE4. Any other value,
        // including the default 0, leaves the key empty and the method returns null.
        int current = preferences.getInt("CURRENT_TIMETABLE", 0);
        String key = "";
        if (current == 1){
            key = "TIMETABLE1";
        } else if (current == 2){
            key = "TIMETABLE2";
        } else if (current == 3){
            key = "TIMETABLE3";
        } else if (current == 4){
            key = "TIMETABLE4";
        }
        if (key.length() > 0) {
            String timetableJson = preferences.getString(key, null);
            // A selected key with no stored JSON passes null to Gson, which then returns null
            // rather than a Timetable.
            return new Gson().fromJson(timetableJson, Timetable.class);
        }
        return null;
    }

    /**
     * Does nothing unless both HOMEWORK_ENABLED and NOTIFICATIONS_ENABLED are on. Otherwise it
     * builds today's date at the stored time with seconds zeroed and moves it a day ahead if that
     * time has already passed.
     */
    public void scheduleHomeworkNotification(){
        if (preferences.getBoolean("HOMEWORK_ENABLED", false) && preferences.getBoolean("NOTIFICATIONS_ENABLED", false)) {
            HomeworkNotification notification = new HomeworkNotification();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt("HOMEWORK_TIME", 18*60) / 60);
            calendar.set(Calendar.MINUTE, preferences.getInt("HOMEWORK_TIME", 18*60) % 60);
            calendar.set(Calendar.SECOND, 0);
            // Example: HOMEWORK_TIME 1080 (18:00) checked at 19:30 gives 18 < 19, so the alarm
            // moves to tomorrow at 18:00. At exactly 18:00 the minutes are equal, so it stays
            // today.
            if (calendar.get(Calendar.HOUR_OF_DAY) < Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    || calendar.get(Calendar.HOUR_OF_DAY) == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    && calendar.get(Calendar.MINUTE) < Calendar.getInstance().get(Calendar.MINUTE)){
                // Adding to DAY_OF_WEEK advances the date like adding a day, rolling over month
                // and year ends.
                calendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            notification.setAlarm(activity, calendar);
        }
    }

    /**
     * Same time rule as scheduleHomeworkNotification but with TESTS_ENABLED and TESTS_TIME, and
     * the result goes to TestNotification.scheduleAlarm.
     */
    public void scheduleTestNotification(){
        if (preferences.getBoolean("TESTS_ENABLED", false) && preferences.getBoolean("NOTIFICATIONS_ENABLED", false)) {
            TestNotification notification = new TestNotification();
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, preferences.getInt("TESTS_TIME", 18*60) / 60);
            calendar.set(Calendar.MINUTE, preferences.getInt("TESTS_TIME", 18*60) % 60);
            calendar.set(Calendar.SECOND, 0);
            if (calendar.get(Calendar.HOUR_OF_DAY) < Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    || calendar.get(Calendar.HOUR_OF_DAY) == Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    && calendar.get(Calendar.MINUTE) < Calendar.getInstance().get(Calendar.MINUTE)){
                calendar.add(Calendar.DAY_OF_WEEK, 1);
            }
            notification.scheduleAlarm(activity, calendar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so activity and preferences are ready when views are built.
        // The cast requires the host to be a SettingsActivity.
        activity = (SettingsActivity) getActivity();
        if (activity != null)
            preferences = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    }

}
