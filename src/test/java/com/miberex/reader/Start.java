/*
 * A read–print loop over ActivityControllers. main always holds MainActivity, and top holds
 * whichever activity is in front. After each command the loop grants pending permission requests,
 * moves to VideoActivity when an explicit intent was started, and returns to main once that
 * activity finishes. It then settles, prints the screen while renumbering the buttons, and prints
 * only the collector events and notifications that are new since the last pass.
 */
package com.miberex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start, run by ./start rather than by the tests: the stand-in server, then MainActivity
 * under Robolectric as the host. It prints what the screen shows; each line read taps the button
 * of that number or the first whose label starts with it, or is "restart" (the app started anew),
 * "job" (a run of the new-stories job), "back" or "quit". A permission that the app asks for is
 * granted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Rule public Host host = new Host(Path.of("target/stand-in"));
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Refilled by print on every pass in visiting order. A typed number indexes the screen printed
   * last.
   */
  private final List<Button> buttons = new ArrayList<>();

  @Test public void run() throws Exception {
    System.out.println("Stand-in catalog: target/stand-in/catalog.json");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    ActivityController<? extends ComponentActivity> top = main;
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // These counters record how many server events and notifications were already printed, so each
    // one is printed once.
    int delivered = 0, notified = 0;
    // Starting with an empty line makes the first pass only print the first screen. End of input
    // (null) also ends the loop.
    for (String line = ""; line != null && !line.equals("quit"); line = in.readLine()) {
      line = line.trim();
      if (line.equals("restart")) {
        main.pause().stop().destroy();
        // The rebuilt MainActivity becomes both main and top.
        top = main = Robolectric.buildActivity(MainActivity.class).setup();
      } else if (line.equals("back")) {
        top.get().getOnBackPressedDispatcher().onBackPressed();
      } else if (line.equals("job")) {
        Host.runNewStoriesJob();
      } else if (line.matches("\\d+") && Integer.parseInt(line) < buttons.size()) {
        buttons.get(Integer.parseInt(line)).performClick();
      } else if (!line.isEmpty()) {
        Host.tap(top.get(), line);
      }
      ShadowActivity.PermissionsRequest asked = shadowOf(top.get()).getLastRequestedPermission();
      // The last request stays reported on later passes. Checking whether its first permission is
      // already granted keeps "Allowed" from being printed again for it.
      if (asked != null && app.checkSelfPermission(asked.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        System.out.println("Allowed: " + String.join(", ", asked.requestedPermissions));
      }
      // Any intent with a component is opened as VideoActivity. A component-less ACTION_VIEW is
      // only printed, as it would leave the app.
      Intent next = shadowOf(top.get()).getNextStartedActivity();
      if (next != null && next.getComponent() != null) {
        // main is paused and stopped, not destroyed, so it can be started and resumed again when
        // the video closes.
        main.pause().stop();
        top = Robolectric.buildActivity(VideoActivity.class, next).setup();
      } else if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
        System.out.println("Opens in another app: " + next.getData());
      }
      // For example, VideoActivity's ← or back calls finish. Its controller is then torn down and
      // MainActivity is brought back to the front.
      if (top != main && top.get().isFinishing()) {
        top.pause().stop().destroy();
        top = main.start().resume();
      }
      Host.settle();
      buttons.clear();
      System.out.println("\n== " + top.get().getClass().getSimpleName());
      print(top.get().getWindow().getDecorView());
      for (; delivered < host.server.events.size(); delivered++) System.out.println("Collector received: " + host.server.events.get(delivered));
      List<Notification> posted = shadowOf(notifications).getAllNotifications();
      for (; notified < posted.size(); notified++) {
        Notification shown = posted.get(notified);
        System.out.println("Notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
            + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + (shown.contentIntent == null ? ""
            : " | opens " + shadowOf(shown.contentIntent).getSavedIntent().getComponent().getShortClassName()));
      }
      System.out.print("> ");
    }
    main.pause().stop().destroy();
  }

  private void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof Button) {
      System.out.println("[" + buttons.size() + "] " + ((Button) view).getText());
      buttons.add((Button) view);
    } else if (view instanceof TextView) {
      System.out.println(((TextView) view).getText());
    } else if (view instanceof WebView) {
      System.out.println("(player page: " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.replaceAll(".*<iframe[^>]*src='([^']*)'.*", "$1") + ")");
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
