package com.miberex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.StandInServer;

/** What Android and the network do for the app in the tests and the start. */
final class Host {
  private Host() {}

  /** The stand-in server on a copy of stubs/data, so a run may change the catalog. */
  static StandInServer serve(Path copy) throws Exception {
    try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Path target = copy.resolve(Path.of("stubs/data").relativize(file).toString());
        if (Files.isDirectory(file)) Files.createDirectories(target);
        else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return new StandInServer(copy);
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
}
