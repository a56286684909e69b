/*
 * Builds a five-page introduction screen on top of a_2. It passes the skip and finish strings to e
 * and d, builds five d_2 pages from a title string, a description string and a drawable each, and
 * hands the list to a. The override g stores FIRST_START as true in SETTINGS, starts MainActivity
 * with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity.
 */
package com.elsatec.timetable;

import android.content.Intent;
import android.os.Bundle;

import d.b.a.a_2;
import d.b.a.d_2;

import java.util.ArrayList;
import java.util.List;

public class OnboardActivity extends a_2 {

    Intent mainIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once here so g only needs to start it. CLEAR_TOP removes any activities above an
        // existing MainActivity in the task.
        mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        List<d_2> pages = new ArrayList<>();
        e(R.string.onboard_skip);
        d(R.string.onboard_finish);

        d_2 welcome = new d_2(R.string.onboard_welcome, R.string.onboard_welcome_description, R.drawable.onboard_welcome);
        d_2 placeholders = new d_2(R.string.onboard_silence, R.string.onboard_silence_description, R.drawable.onboard_silence);
        d_2 offline = new d_2(R.string.onboard_progress, R.string.onboard_progress_description, R.drawable.onboard_progress);
        d_2 friends = new d_2(R.string.onboard_friends, R.string.onboard_friends_description, R.drawable.onboard_friends);
        d_2 cloud = new d_2(R.string.onboard_cloud, R.string.onboard_cloud_description, R.drawable.onboard_cloud);

        pages.add(welcome);
        pages.add(placeholders);
        pages.add(offline);
        pages.add(friends);
        pages.add(cloud);

        a(pages);
    }

    // Called when onboarding is done: remember it and open the main screen
    @Override
    public void g() {
        // finish() after startActivity takes this screen off the back stack, so back from
        // MainActivity does not return here.
        getSharedPreferences("SETTINGS", MODE_PRIVATE).edit().putBoolean("FIRST_START", true).apply();
        startActivity(mainIntent);
        finish();
    }
}
