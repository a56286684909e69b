/*
 * Hosts one settings page, chosen by the int "ID" extra, in the settingsContent frame under a
 * toolbar and an ad banner. onCreate reads the extra, and loadSettingsFragment sets the toolbar
 * title and puts in the matching fragment. Permission results are passed on to a shown
 * BackupRestoreFragment to start an offline save or load. A file returned for request code 55 is
 * read, checked by parsing it with Gson as a Timetable, and stored in the first empty TIMETABLE1
 * to TIMETABLE4 slot of the SETTINGS preferences.
 */
package com.elsatec.timetable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.elsatec.timetable.objects.Timetable;
import com.elsatec.timetable.settings.AccountFragment;
import com.elsatec.timetable.settings.BackupRestoreFragment;
import com.elsatec.timetable.settings.EditTimesFragment;
import com.elsatec.timetable.settings.LanguageFragment;
import com.elsatec.timetable.settings.LibrariesFragment;
import com.elsatec.timetable.settings.NotificationsSettingsFragment;
import com.elsatec.timetable.settings.RemoveAdsSettingsFragment;
import com.elsatec.timetable.settings.TimetableSettingsFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.google.gson.JsonSyntaxException;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class SettingsActivity extends AppCompatActivity {

  // Which settings page to show, passed in the "ID" extra
  int settingsId;

  /**
   * Looked up in loadSettingsFragment, so it is null before that runs.
   */
  public Switch toolbarSwitch;
  FrameLayout adContainer;

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wrapping the base context makes getString return the titles and toasts below in the language
    // saved by LanguageHelper.
    super.attachBaseContext(LanguageHelper.wrapContext(newBase));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Code 1 leads to startOfflineSave and code 2 to startOfflineLoad. Each starts only when the
    // first permission was granted and the fragment now in settingsContent is a
    // BackupRestoreFragment.
    if (requestCode == 1) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Log.e("GRANTED", "PERM");
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settingsContent);
        if (fragment instanceof BackupRestoreFragment) {
          ((BackupRestoreFragment) fragment).startOfflineSave();
        }
      }
    } else if (requestCode == 2) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settingsContent);
        if (fragment instanceof BackupRestoreFragment) {
          ((BackupRestoreFragment) fragment).startOfflineLoad();
        }
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_settings);
    // Without extras settingsId stays 0 and finish() is called. loadSettingsFragment still runs,
    // but 0 matches no case, so no page is added.
    if (getIntent().getExtras() != null) {
      settingsId = getIntent().getExtras().getInt("ID");
    } else {
      finish();
    }
    loadSettingsFragment();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // When this callback runs, the banner is rebuilt, so a new ad is requested for the changed
    // configuration.
    addAdBanner();
  }

  @Override
  public void finish() {
    super.finish();
    // Runs after super.finish so the page slides out to the right, with no enter animation for the
    // screen underneath.
    overridePendingTransition(0, android.R.anim.slide_out_right);
  }

  private void loadSettingsFragment() {
    addAdBanner();
    Toolbar toolbar = findViewById(R.id.settings_toolbar);
    setSupportActionBar(toolbar);
    toolbarSwitch = findViewById(R.id.settings_toolbar_switch);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
    Fragment fragment = null;
    // Ids map to pages: 30 language, 25 backup and restore, 21 timetable settings, 210 edit times,
    // 22 account, 23 notifications, 26 remove ads, 27 libraries. Any other id leaves the content
    // frame empty and the toolbar untitled.
    switch (settingsId) {
      case 30:
        setToolbarTitle(getString(R.string.language));
        fragment = new LanguageFragment();
        break;
      case 25:
        setToolbarTitle(getString(R.string.backup_and_restore));
        fragment = new BackupRestoreFragment();
        break;
      case 21:
        setToolbarTitle(getString(R.string.timetable_settings));
        fragment = new TimetableSettingsFragment();
        break;
      case 210:
        setToolbarTitle(getString(R.string.edit_times));
        fragment = new EditTimesFragment();
        break;
      case 22:
        setToolbarTitle(getString(R.string.account));
        fragment = new AccountFragment();
        break;
      case 23:
        setToolbarTitle(getString(R.string.notifications));
        fragment = new NotificationsSettingsFragment();
        break;
      case 26:
        setToolbarTitle(getString(R.string.remove_ads));
        fragment = new RemoveAdsSettingsFragment();
        break;
      case 27:
        setToolbarTitle(getString(R.string.open_source_libraries));
        fragment = new LibrariesFragment();
        break;
    }

    if (fragment != null) replaceFragment(fragment);
  }

  private void addAdBanner() {
    adContainer = findViewById(R.id.settingsAdBannerContainer);

    // Clearing first keeps repeated calls, from onCreate and each configuration change, from
    // stacking banners.
    adContainer.removeAllViews();

    // The placeholder is added before the transparent ad view, so it is drawn underneath and shows
    // through until an ad is drawn, with a height of at least 50 dp.
    TextView adPlaceholder = new TextView(this);
    adPlaceholder.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorDarkPrimaryDarkDarker));
    adPlaceholder.setText(getString(R.string.google_ads));
    adPlaceholder.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    adPlaceholder.setGravity(Gravity.CENTER);
    adPlaceholder.setMinHeight(dpToPx(50));
    adContainer.addView(adPlaceholder);

    AdView adView = new AdView(this);
    adView.setAdSize(AdSize.SMART_BANNER);
    adView.setAdUnitId(getString(R.string.bannerID));

    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);

    adView.setBackgroundColor(Color.TRANSPARENT);
    adView.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    adContainer.addView(adView);
  }

  private void setToolbarTitle(String title) {
    if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
  }

  /**
   * The transaction is built and committed on the main thread, at once when called from there.
   */
  public void replaceFragment(final Fragment fragment) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settingsContent, fragment);
        transaction.commit();
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow acts like the back key, which also runs the slide-out animation in
    // finish.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  public int dpToPx(int dp) {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // Uses the logical density, as layouts do; at a density of 2, 50 dp gives 100 px.
    return Math.round(dp * displayMetrics.density);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a successful result for request code 55 is handled; anything else is left to the
    // superclass.
    if (requestCode == 55 && resultCode == RESULT_OK) {
      String path = data.getStringExtra(FilePickerActivity.RESULT_FILE_PATH);
      File file = new File(path);

      StringBuilder text = new StringBuilder();

      // Lines are joined with '\n'. A read error sets text to null, which later leads to the
      // corrupted-file toast.
      try (BufferedReader br = new BufferedReader(new FileReader(file))) {
        String line;

        while ((line = br.readLine()) != null) {
          text.append(line);
          text.append('\n');
        }
      } catch (IOException e) {
        e.printStackTrace();
        text = null;
      }

      // The same toast is shown when all four slots are full, the text is empty or Gson reports a
      // syntax error.
      String freeTimetableSlot = findFreeTimetableSlot();
      if (freeTimetableSlot != null && text != null && text.toString()
          .length() > 0 && isValidTimetable(text.toString())) {
        com.google.gson.Gson mapper = new com.google.gson.Gson();
        try {
          Timetable timetable = mapper.fromJson(text.toString(), Timetable.class);
          // A timetable with no first week is reported as corrupted, and nothing is stored.
          if (timetable.weekday[0] == null) {
            Toast
                .makeText(SettingsActivity.this, getString(R.string.file_is_corrupted), Toast.LENGTH_SHORT)
                .show();
            return;
          }
          // The raw file text, not a re-serialised object, is saved under the free slot key.
          getSharedPreferences("SETTINGS", MODE_PRIVATE)
              .edit()
              .putString(freeTimetableSlot, text.toString())
              .apply();
          // If no timetable is current yet (0), CURRENT_TIMETABLE is set to 1, whichever slot was
          // used. RESULT_OK tells the caller that something was imported.
          if (getSharedPreferences("SETTINGS", MODE_PRIVATE)
              .getInt("CURRENT_TIMETABLE", 0) == 0) {
            getSharedPreferences("SETTINGS", MODE_PRIVATE)
                .edit()
                .putInt("CURRENT_TIMETABLE", 1)
                .apply();
          }
          setResult(RESULT_OK);
        } catch (JsonSyntaxException | IndexOutOfBoundsException e) {
          Toast
              .makeText(this, getString(R.string.file_is_corrupted), Toast.LENGTH_SHORT)
              .show();
        }
      } else {
        Toast.makeText(this, getString(R.string.file_is_corrupted), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Slots are checked from 1 to 4, and the first key with no stored string wins. For example, with
   * TIMETABLE1 and TIMETABLE3 set, TIMETABLE2 is returned.
   */
  private String findFreeTimetableSlot() {
    if (getSharedPreferences("SETTINGS", MODE_PRIVATE)
        .getString("TIMETABLE1", null) == null) {
      return "TIMETABLE1";
    } else if (getSharedPreferences("SETTINGS", MODE_PRIVATE)
        .getString("TIMETABLE2", null) == null) {
      return "TIMETABLE2";
    } else if (getSharedPreferences("SETTINGS", MODE_PRIVATE)
        .getString("TIMETABLE3", null) == null) {
      return "TIMETABLE3";
    } else if (getSharedPreferences("SETTINGS", MODE_PRIVATE)
        .getString("TIMETABLE4", null) == null) {
      return "TIMETABLE4";
    } else {
      return null;
    }
  }

  /**
   * Only a syntax error counts as invalid. Well-formed JSON with missing or unknown fields still
   * passes, and Gson leaves the missing fields null or zero.
   */
  private boolean isValidTimetable(String timetable) {
    com.google.gson.Gson mapper = new com.google.gson.Gson();
    try {
      mapper.fromJson(timetable, Timetable.class);
      return true;
    } catch (JsonSyntaxException e) {
      return false;
    }
  }
}
