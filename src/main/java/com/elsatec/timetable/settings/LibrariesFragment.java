/*
 * Settings page listing the third-party libraries in use, where tapping a row opens that library's
 * project page in whatever app handles web links.
 */
package com.elsatec.timetable.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.elsatec.timetable.R;

public class LibrariesFragment extends Fragment {

    /**
     * One tappable row per listed library; each is found in onCreateView and is null before that.
     */
    LinearLayout holoColorPickerLayout;
    LinearLayout numberProgressBarLayout;
    LinearLayout materialFilePickerLayout;
    LinearLayout androidOnboarderLayout;
    LinearLayout flippableStackViewLayout;
    LinearLayout numberPickerLayout;

    /**
     * Sends an ACTION_VIEW intent for the link; startActivity throws ActivityNotFoundException if
     * no app on the device can open it.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the list, then gives each row a click listener that opens its own fixed project
        // link.
        View view = inflater.inflate(R.layout.fragment_settings_libraries, container, false);

        holoColorPickerLayout = view.findViewById(R.id.settings_libraries_holoColorPicker);
        numberProgressBarLayout = view.findViewById(R.id.settings_libraries_numberProgressBar);
        materialFilePickerLayout = view.findViewById(R.id.settings_libraries_materialFilePicker);
        androidOnboarderLayout = view.findViewById(R.id.settings_libraries_androidOnboarder);
        flippableStackViewLayout = view.findViewById(R.id.settings_libraries_flippableStackView);
        numberPickerLayout = view.findViewById(R.id.settings_libraries_numberPicker);

        // Each row id in the layout pairs with exactly one link here, so renaming or adding a row
        // in the layout needs a matching change in this method.
        holoColorPickerLayout.setOnClickListener(v -> openUrl("https://github.com/LarsWerkman/HoloColorPicker"));

        numberProgressBarLayout.setOnClickListener(v -> openUrl("https://github.com/daimajia/NumberProgressBar"));

        materialFilePickerLayout.setOnClickListener(v -> openUrl("https://github.com/nbsp-team/MaterialFilePicker"));

        androidOnboarderLayout.setOnClickListener(v -> openUrl("https://github.com/chyrta/AndroidOnboarder"));

        flippableStackViewLayout.setOnClickListener(v -> openUrl("https://github.com/blipinsk/FlippableStackView"));

        numberPickerLayout.setOnClickListener(v -> openUrl("https://github.com/ShawnLin013/NumberPicker"));

        return view;
    }
}
