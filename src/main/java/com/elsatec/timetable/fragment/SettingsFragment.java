/*
 * Builds the settings screen inside MainActivity. Most rows open SettingsActivity with an ID extra
 * equal to the request code; two open web pages and one opens the silent mode dialog. onCreateView
 * reads the current timetable name and the stored silent mode from the SETTINGS preferences to
 * fill the two label views. onActivityResult matches those request codes and has MainActivity
 * reload data. Some results swap in a new SettingsFragment so that every label is worked out
 * again. Silence is saved only when do-not-disturb policy access is available; otherwise the
 * system screen for granting that access opens.
 */
package com.elsatec.timetable.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.SettingsActivity;
import com.elsatec.timetable.dialogs2.SilentModeDialog;

public class SettingsFragment extends Fragment {

    MainActivity activity;
    TextView timetableNameView, silentModeView;
    LinearLayout timetableRow, accountRow, silentModeRow, notificationsRow, backupRow, languageRow, removeAdsRow, librariesRow, privacyRow, donateRow;
    SharedPreferences prefs;

    /**
     * Set to false when there is no current timetable; it decides whether the timetable row opens
     * the editor or switches to NoTimetableFragment.
     */
    private boolean hasTimetable = true;

    /**
     * Lets other screens open the account page with the same ID and request code 22 as the account
     * row, but the result goes to the given activity, not to this fragment's onActivityResult.
     */
    public static void openSettings(Activity activity) {
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class).putExtra("ID", 22), 22);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        activity = (MainActivity) getActivity();
        // These are the same SETTINGS preferences that NoTimetableFragment and the silent mode
        // dialog write to.
        if (activity != null) prefs = activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        timetableRow = view.findViewById(R.id.settings_timetable);
        accountRow = view.findViewById(R.id.settings_account);
        silentModeRow = view.findViewById(R.id.settings_silent_mode);
        silentModeView = view.findViewById(R.id.settings_silent_mode_mode);
        notificationsRow = view.findViewById(R.id.settings_notifications);
        backupRow = view.findViewById(R.id.settings_backup_and_restore);
        languageRow = view.findViewById(R.id.settings_language);
        removeAdsRow = view.findViewById(R.id.settings_remove_ads);
        librariesRow = view.findViewById(R.id.settings_libraries);
        privacyRow = view.findViewById(R.id.settings_privacy_policy);
        donateRow = view.findViewById(R.id.settings_donate);

        timetableNameView = view.findViewById(R.id.settings_timetable_name);
        if (activity != null & activity.getCurrentTimetable() != null) {
            timetableNameView.setText("(" + activity.getCurrentTimetable().name + ")");
        } else {
            hasTimetable = false;
            timetableNameView.setText("(" + activity.getString(R.string.create_one_first) + ")");
        }

        // A stored 0 shows vibrations; any other value, including the default 1 when nothing is
        // saved, shows silence.
        silentModeView.setText(getString(prefs.getInt("SILENT_MODE_TYPE", 1) == 0 ? R.string.vibrations : R.string.silence));

        // Request code 21 is handled in onActivityResult, which reloads the timetable and updates
        // the name label.
        if (hasTimetable) timetableRow.setOnClickListener(v ->
                startActivityForResult(new Intent(activity, SettingsActivity.class).putExtra("ID", 21), 21)
        );
        else timetableRow.setOnClickListener(v -> {
            // Without a timetable, the row leads to the no-timetable screen and the title becomes
            // the app name.
            activity.showFragment(new NoTimetableFragment());
            activity.selectDrawerItem(null);
            activity.setActionBarTitle(getString(R.string.app_name));
        });

        // The fragment's own startActivityForResult is used, so results reach this fragment's
        // onActivityResult below.
        accountRow.setOnClickListener(v ->
                startActivityForResult(new Intent(activity, SettingsActivity.class).putExtra("ID", 22), 22)
        );
        notificationsRow.setOnClickListener(v ->
                startActivityForResult(new Intent(activity, SettingsActivity.class).putExtra("ID", 23), 23)
        );
        silentModeRow.setOnClickListener(v -> showSilentModeDialog());
        backupRow.setOnClickListener(v ->
                startActivityForResult(new Intent(activity, SettingsActivity.class).putExtra("ID", 25), 25)
        );
        // Codes 23, 26, 27 and 30 have no branch in onActivityResult, so what those screens return
        // is not acted on here.
        languageRow.setOnClickListener(v ->
                startActivityForResult(new Intent(activity, SettingsActivity.class).putExtra("ID", 30), 30)
        );
        removeAdsRow.setOnClickListener(v ->
                startActivityForResult(new Intent(activity, SettingsActivity.class).putExtra("ID", 26), 26)
        );
        librariesRow.setOnClickListener(v ->
                startActivityForResult(new Intent(activity, SettingsActivity.class).putExtra("ID", 27), 27)
        );
        // ACTION_VIEW hands the page to whatever app on the device handles web links.
        privacyRow.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sites.google.com/site/examplesite/home"))));
        donateRow.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/ExampleDeveloper/"))));

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.closeStartDrawer();
    }

    /**
     * The option listeners are attached after show(). Vibrations is saved as 0 at once; silence is
     * saved as 1 only once checkNotificationPolicy returns true.
     */
    public void showSilentModeDialog() {
        SilentModeDialog dialog = new SilentModeDialog(activity);
        dialog.show();
        dialog.vibrationsOption.setOnClickListener(v -> {
            dialog.saveSilentMode(0);
            silentModeView.setText(getString(R.string.vibrations));
            activity.applyNotificationSettings();
        });
        dialog.silenceOption.setOnClickListener(v -> {
            if (checkNotificationPolicy()) {          //if can, change settings without leaving app
                dialog.saveSilentMode(1);
                silentModeView.setText(getString(R.string.silence));
                activity.applyNotificationSettings();
            }
        });
    }

    /**
     * Returns true below API level M and whenever access is granted. Otherwise it returns false,
     * and if the notification manager exists it also opens the access settings under code 112.
     * Because 112 has no branch in onActivityResult, the user must tap silence again after
     * granting access.
     */
    private boolean checkNotificationPolicy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    return true;
                } else { //not accessible
                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivityForResult(intent, 112);
                    return false;
                }
            } else return false;
        } else return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 21: OK reloads and shows the new name; result code 404 reloads and swaps in a new
        // SettingsFragment, so hasTimetable and every label are worked out afresh.
        if (requestCode == 21) {
            if (resultCode == Activity.RESULT_OK) {
                activity.loadCurrentTimetable();
                timetableNameView.setText("(" + activity.getCurrentTimetable().name + ")");
            } else if (resultCode == 404) {
                activity.loadCurrentTimetable();
                activity.showFragment(new SettingsFragment());
            }
        } else if (requestCode == 25) {
            if (resultCode == Activity.RESULT_OK) {
                // After an OK from the backup screen, this refreshes the timetable menu, current
                // timetable and notification settings, then rebuilds this screen so its labels
                // match the new data.
                activity.setupTimetableMenu();
                activity.loadCurrentTimetable();
                activity.showFragment(new SettingsFragment());
                activity.applyNotificationSettings();
            }
        } else if (requestCode == 22) {
            if (resultCode == Activity.RESULT_OK) {
                // Only an OK result from the account screen refreshes friends and opens the end
                // drawer.
                activity.refreshFriends();
                // The delay lets the friends refresh start before the end drawer opens.
                new Handler().postDelayed(() -> activity.openEndDrawer(), 200);
            }
        }

    }
}
