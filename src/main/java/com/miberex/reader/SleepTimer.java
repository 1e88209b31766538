/*
 * Holds a sleep deadline on an injected millisecond clock, where 0 means no timer.
 */
package com.miberex.reader;

import java.util.Arrays;
import java.util.function.LongSupplier;

final class SleepTimer {
  private final LongSupplier clock;
  private long deadline;

  SleepTimer(LongSupplier clock) {
    this.clock = clock;
  }

  void set(int minutes) {
    if (!Arrays.asList(0, 5, 15, 30, 60).contains(minutes)) throw new IllegalArgumentException("Invalid sleep timer");
    // For example, 15 at clock 1000 gives 901000; expired then returns true once and clears the
    // deadline.
    deadline = minutes == 0 ? 0 : clock.getAsLong() + minutes * 60_000L;
  }

  long deadline() { return deadline; }
  boolean expired() {
    if (deadline == 0 || clock.getAsLong() < deadline) return false;
    deadline = 0;
    return true;
  }

  void clear() { deadline = 0; }
}
