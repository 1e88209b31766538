package com.miberex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * What Android and the network do for the app in the tests and the start: the stand-in server on a
 * copy of stubs/data, so that a run may change the catalog, and the narration service bound as
 * Android binds it for a MediaController.
 */
final class Host extends ExternalResource {
  Path data;
  StandInServer server;
  NarrationService service;

  Host(Path data) {
    this.data = data;
  }

  /** On a copy in a new temporary folder. */
  Host() {
    this(null);
  }

  @Override protected void before() throws Exception {
    if (data == null) data = Files.createTempDirectory("stand-in");
    try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Path target = data.resolve(Path.of("stubs/data").relativize(file).toString());
        if (Files.isDirectory(file)) Files.createDirectories(target);
        else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    server = new StandInServer(data);
    // Each test is a new process: no feedback instance is left from the one before.
    Field feedback = ReaderFeedback.class.getDeclaredField("instance");
    feedback.setAccessible(true);
    feedback.set(null, null);
    Application app = RuntimeEnvironment.getApplication();
    service = Robolectric.setupService(NarrationService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NarrationService.class),
        service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
  }

  @Override protected void after() {
    service.onDestroy();
    server.stop();
  }

  /** Runs the new-stories job as the scheduler would, until it finishes. */
  static void runNewStoriesJob() throws InterruptedException {
    NewStoriesJob job = Robolectric.setupService(NewStoriesJob.class);
    job.onStartJob(null);
    until(() -> shadowOf(job).getIsJobFinished());
  }

  /** Runs the main looper, its clock included, until done holds; fails after 500 steps. */
  static void until(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      if (done.getAsBoolean()) return;
      step();
    }
    throw new AssertionError("Timed out");
  }

  /** Runs the main looper for 2 s of its clock while the other threads go on. */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) step();
  }

  private static void step() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Thread.sleep(20);
  }

  /** The texts that the screen shows, a line each. */
  static String texts(View view) {
    if (view instanceof TextView) return ((TextView) view).getText() + "\n";
    StringBuilder out = new StringBuilder();
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      out.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return out.toString();
  }

  /** Taps the first button whose label starts with the given text; false when none shows it. */
  static boolean tap(Activity activity, String label) {
    View view = find(activity.getWindow().getDecorView(), label);
    return view != null && view.performClick();
  }

  private static View find(View view, String label) {
    if (view instanceof Button) return ((Button) view).getText().toString().startsWith(label) ? view : null;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), label);
      if (found != null) return found;
    }
    return null;
  }
}
