/*
 * Decides the first screen on every launch. Until FIRST_START in the SETTINGS preferences is true
 * it opens OnboardActivity, otherwise MainActivity. It then finishes itself, so back does not
 * return to it.
 */
package com.elsatec.timetable;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = getSharedPreferences("SETTINGS", MODE_PRIVATE);

        Intent intent;
        if(!sharedPreferences.getBoolean("FIRST_START", false)) {
            intent = new Intent(SplashActivity.this, OnboardActivity.class);
        } else {
            intent = new Intent(SplashActivity.this, MainActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
