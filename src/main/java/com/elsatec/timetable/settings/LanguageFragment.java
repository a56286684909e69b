/*
 * Settings page offering English and Czech. Tapping one stores that locale through LanguageHelper,
 * starts MainActivity with a LANGUAGE extra on a cleared task, and closes the settings activity.
 */
package com.elsatec.timetable.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.elsatec.timetable.LanguageHelper;
import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;
import com.elsatec.timetable.SettingsActivity;

public class LanguageFragment extends Fragment {

    /**
     * Host cast to SettingsActivity in onCreate; any other host activity would throw
     * ClassCastException there.
     */
    SettingsActivity activity;

    LinearLayout englishLayout;
    LinearLayout czechLayout;

    /**
     * CLEAR_TOP with NEW_TASK removes the activities above an existing MainActivity, so screens
     * built with the previous locale do not stay on the back stack.
     */
    public void applyLanguage(String lang) {
        LanguageHelper.setLocale(activity, lang);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("LANGUAGE", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (SettingsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_language, container, false);

        englishLayout = view.findViewById(R.id.settings_language_en);
        englishLayout.setOnClickListener(v -> {
            applyLanguage("en");
        });

        czechLayout = view.findViewById(R.id.settings_language_cs);
        czechLayout.setOnClickListener(v -> {
            applyLanguage("cs");
        });

        return view;
    }
}
