/*
 * Drives the app through Robolectric the way a first launch goes, passing each activity's started
 * intent on to the next screen. Every screen shares one counter, so the printed headings and the
 * PNG names come out in the order the screens were visited. The onboarding loop keeps clicking
 * next until the onboarding starts another activity, and pictures each page along the way.
 */
package com.elsatec.timetable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not a test: starts the app the way a launcher does on a fresh
 * install (SplashActivity, the onboarding to its finish, then the main screen), prints the visible
 * texts of each screen and saves a picture of each as target/screen-N-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

  /**
   * Screens shown so far in this run; it numbers both the printed heading and the picture file.
   */
  private int screens;

  @Test
  public void start() throws IOException {
    Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    show(splash, "splash");
    // getNextStartedActivity removes the intent from the queue, and handing it to the next
    // activity keeps any extras that the splash put on it.
    Intent next = shadowOf(splash).getNextStartedActivity();

    Activity onboard = Robolectric.buildActivity(OnboardActivity.class, next).setup().get();
    show(onboard, "onboarding");
    // Peeking leaves the intent queued so it can be taken after the loop; the loop stops on the
    // first click that starts the next activity.
    while (shadowOf(onboard).peekNextStartedActivity() == null) {
      onboard.findViewById(R.id.onboarder_next).performClick();
      idle();
      // The click that finishes onboarding has already started the main screen, so that last page
      // is not pictured a second time.
      if (shadowOf(onboard).peekNextStartedActivity() == null) show(onboard, "onboarding");
    }
    next = shadowOf(onboard).getNextStartedActivity();

    Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    show(main, "main");
  }

  private static void idle() {
    // Runs main-looper tasks due within one second of Robolectric's clock, so delayed posts and
    // page changes settle before texts are read or drawn.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private void show(Activity activity, String name) throws IOException {
    idle();
    View decor = activity.getWindow().getDecorView();
    screens++;
    System.out.println("== Screen " + screens + ": " + activity.getClass().getSimpleName());
    printTexts(decor);
    // createBitmap rejects a zero width or height, which a decor view that has not been laid out
    // would report, so each side is at least 1.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and FileOutputStream throws if the target
    // folder does not exist.
    File file = new File("target", "screen-" + screens + "-" + name + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("   (picture: " + file.getPath() + ")");
  }

  private static void printTexts(View view) {
    // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
    // skipped as a whole.
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("   " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
  }
}
