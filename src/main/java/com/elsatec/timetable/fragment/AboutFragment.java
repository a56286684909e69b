/*
 * Shows the about screen with a changelog text built from a string array resource. Tapping the
 * logo toggles the changelog by fading its alpha and spinning the logo, with expanded tracking the
 * current state. Each start spins the logo back from 175 degrees to 0. Once the view exists it
 * closes the main activity's start drawer.
 */
package com.elsatec.timetable.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elsatec.timetable.MainActivity;
import com.elsatec.timetable.R;

import java.util.Arrays;

public class AboutFragment extends Fragment {

    ImageView logo;
    LinearLayout changelogLayout;
    TextView changelogText;

    boolean expanded = false;

    /**
     * Entries containing "version" in any case are headers: the first is followed by a newline,
     * and later ones get three newlines before and one after. Every other entry starts a new
     * indented bullet line. For "Version 2", "Fix A", "Version 1" the text is "Version 2\n\n
     * • Fix A\n\n\nVersion 1\n".
     */
    private void loadChangelog() {
        StringBuilder changeLog = new StringBuilder();
        String[] changes = getResources().getStringArray(R.array.changes);
        boolean headerSeen = false;
        for (String change : Arrays.asList(changes)) {
            if (!change.toLowerCase().contains("version")) {
                change = "\n      \u2022 " + change;
            } else {
                if (headerSeen) {
                    change = "\n\n\n" + change + "\n";
                } else {
                    headerSeen = true;
                    change += "\n";
                }
            }
            changeLog.append(change);
        }
        changelogText.setText(changeLog.toString());
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        logo = v.findViewById(R.id.settings_about_logo);
        changelogLayout = v.findViewById(R.id.settings_about_changelog);
        changelogText = v.findViewById(R.id.settings_about_changelog_log);

        loadChangelog();

        logo.setOnClickListener(view -> {
            // Only alpha changes, so the hidden changelog keeps its space in the layout.
            if (expanded) {
                logo.animate().rotation(0.0f);
                changelogLayout.animate().alpha(0.0f);

                expanded = false;
            } else {
                logo.animate().rotation(360.0f);
                changelogLayout.animate().alpha(1.0f);

                expanded = true;
            }

        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        logo.setRotation(175.0f);
        logo.animate().rotation(0.0f);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null)
            ((MainActivity) getActivity()).closeStartDrawer();
    }
}
