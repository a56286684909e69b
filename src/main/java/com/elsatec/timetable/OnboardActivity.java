/*
 * Builds a five-page introduction screen on top of OnboarderActivity. It passes the skip and finish
 * strings to setSkipButtonTitle and setFinishButtonTitle, builds five OnboarderPage pages from a
 * title string, a description string and a drawable each, and hands the list to
 * setOnboardPagesReady. The override onFinishButtonPressed stores FIRST_START as true in SETTINGS,
 * starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity.
 */
package com.elsatec.timetable;

import android.content.Intent;
import android.os.Bundle;

import com.chyrta.onboarder.OnboarderActivity;
import com.chyrta.onboarder.OnboarderPage;

import java.util.ArrayList;
import java.util.List;

public class OnboardActivity extends OnboarderActivity {

    Intent mainIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once here so onFinishButtonPressed only needs to start it. CLEAR_TOP removes any
        // activities above an existing MainActivity in the task.
        mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<OnboarderPage> pages = new ArrayList<>();
        setSkipButtonTitle(R.string.onboard_skip);
        setFinishButtonTitle(R.string.onboard_finish);

        OnboarderPage welcome = new OnboarderPage(R.string.onboard_welcome, R.string.onboard_welcome_description, R.drawable.onboard_welcome);
        OnboarderPage silence = new OnboarderPage(R.string.onboard_silence, R.string.onboard_silence_description, R.drawable.onboard_silence);
        OnboarderPage progress = new OnboarderPage(R.string.onboard_progress, R.string.onboard_progress_description, R.drawable.onboard_progress);
        OnboarderPage friends = new OnboarderPage(R.string.onboard_friends, R.string.onboard_friends_description, R.drawable.onboard_friends);
        OnboarderPage cloud = new OnboarderPage(R.string.onboard_cloud, R.string.onboard_cloud_description, R.drawable.onboard_cloud);

        pages.add(welcome);
        pages.add(silence);
        pages.add(progress);
        pages.add(friends);
        pages.add(cloud);

        setOnboardPagesReady(pages);
    }

    // Called when onboarding is done: remember it and open the main screen
    @Override
    public void onFinishButtonPressed() {
        // finish() after startActivity takes this screen off the back stack, so back from
        // MainActivity does not return here.
        getSharedPreferences("SETTINGS", MODE_PRIVATE).edit().putBoolean("FIRST_START", true).apply();
        startActivity(mainIntent);
        finish();
    }
}
