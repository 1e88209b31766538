/*
 * Records reading and listening events and sends them to a collection endpoint, only while the
 * user has opted in. event checks an event against the library's current story version and
 * deduplicates it per day, story version, cohort and event name. It then appends the event to a
 * queue of at most 100 items, stored as JSON in preferences, and asks for a flush. flush posts
 * queued items one at a time on a single shared thread and removes the delivered or expired ones.
 * Days are calendar dates at UTC+9.
 */
package com.miberex.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReaderFeedback {
  static final String ENDPOINT = "https://collector.example/event";
  /**
   * A single shared thread, so flushes never overlap.
   */
  private static final ExecutorService TRANSPORT = Executors.newSingleThreadExecutor();
  private static ReaderFeedback instance;
  private final SharedPreferences prefs;

  static synchronized ReaderFeedback get(Context context) {
    // Keeps only the application context.
    if (instance == null) instance = new ReaderFeedback(context.getApplicationContext());
    return instance;
  }

  private ReaderFeedback(Context context) {
    prefs = context.getSharedPreferences("reader-feedback", Context.MODE_PRIVATE);
  }

  synchronized JSONObject choice() throws JSONException {
    return new JSONObject().put("enabled", prefs.getBoolean("enabled", false))
        .put("cohort", prefs.getString("cohort", "beta"));
  }

  synchronized void consent(boolean enabled, String cohort) {
    // An unknown cohort changes nothing.
    if (!Arrays.asList("public", "beta", "internal").contains(cohort)) return;
    // Clearing first wipes the queue and all day markers, so a consent change starts from an empty
    // state.
    prefs.edit().clear().putBoolean("enabled", enabled).putString("cohort", cohort).apply();
  }

  synchronized void clear() {
    prefs.edit().clear().apply();
  }

  synchronized void event(JSONObject input, LibraryRepository repository) throws Exception {
    if (!prefs.getBoolean("enabled", false)) return;
    String event = input.getString("event");
    if (!Arrays.asList("start", "quarter", "half", "three_quarters", "complete", "audio_start",
        "audio_complete", "next_story", "return", "rated_like", "rated_dislike").contains(event)) return;
    JSONObject story = repository.find(input.getString("story"));
    // Events whose hash differs from the library's current version of the story are dropped.
    if (!story.getString("sha256").equals(input.getString("sha256"))) return;
    String day = LocalDate.now(ZoneOffset.ofHours(9)).toString();
    String cohort = prefs.getString("cohort", "beta");
    // The marker key starts with the date, as in "<day>:<id>:<hash>:beta:half"; the same event
    // again on that day is ignored.
    String key = day + ":" + story.getString("id") + ":" + story.getString("sha256") + ":" + cohort + ":" + event;
    if (prefs.getBoolean(key, false)) return;
    boolean returning = false;
    // A start on an earlier day for the same story version marks a returning reader.
    if (event.equals("start")) {
      String suffix = ":" + story.getString("id") + ":" + story.getString("sha256") + ":" + cohort + ":start";
      for (String old : prefs.getAll().keySet()) {
        // ISO dates compare correctly as strings, so a marker's first ten characters tell whether
        // its start was on an earlier day.
        if (old.endsWith(suffix) && old.substring(0, 10).compareTo(day) < 0) {
          returning = true;
          break;
        }
      }
    }
    JSONObject item = new JSONObject().put("event", event).put("story", story.getString("id"))
        .put("sha256", story.getString("sha256")).put("language", story.getString("language"))
        .put("surface", "android").put("cohort", cohort).put("source", "direct")
        .put("day", day).put("nonce", UUID.randomUUID().toString().replace("-", ""));
    JSONArray queue = new JSONArray(prefs.getString("queue", "[]"));
    // With 100 items waiting, new events are dropped and no marker is written, so the same event
    // can be recorded later.
    if (queue.length() >= 100) return;
    queue.put(item);
    SharedPreferences.Editor edit = prefs.edit();
    for (String old : prefs.getAll().keySet()) {
      // Day-prefixed markers older than 30 days are removed; the enabled, cohort and queue keys
      // don't match the pattern.
      if (old.matches("\\d{4}-.*") && old.substring(0, 10).compareTo(LocalDate.now(ZoneOffset.ofHours(9)).minusDays(30).toString()) < 0) edit.remove(old);
    }
    edit.putBoolean(key, true).putString("queue", queue.toString()).apply();
    // The nested call re-enters this method on the same thread with event "return", which finds no
    // returning start, so it recurses only once and writes its own marker.
    if (returning) event(new JSONObject(input.toString()).put("event", "return"), repository);
    requestFlush();
  }

  void requestFlush() { TRANSPORT.execute(this::flush); }

  void flush() {
    if (!prefs.getBoolean("enabled", false)) return;
    try {
      JSONArray queue;
      // A snapshot is taken under the lock and sent outside it, so callers of event aren't blocked
      // by the network.
      synchronized (this) { queue = new JSONArray(prefs.getString("queue", "[]")); }
      Set<String> delivered = new HashSet<>();
      boolean transientFailure = false;
      for (int i = 0; i < queue.length(); i++) {
        JSONObject item = queue.getJSONObject(i);
        // Items older than 29 days are skipped here and removed below.
        if (item.getString("day").compareTo(LocalDate.now(ZoneOffset.ofHours(9)).minusDays(29).toString()) < 0) continue;
        if (!prefs.getBoolean("enabled", false)) break;
        // After the first failure, the remaining items are kept but not tried in this run.
        if (transientFailure) continue;
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL(ENDPOINT).openConnection();
          conn.setRequestMethod("POST"); conn.setConnectTimeout(4000); conn.setReadTimeout(4000);
          // Redirects are not followed, so a 3xx response counts as a failure.
          conn.setInstanceFollowRedirects(false); conn.setDoOutput(true);
          conn.setRequestProperty("Content-Type", "application/json");
          try {
            try (OutputStream out = conn.getOutputStream()) {
              out.write(item.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // 409 counts as already received, so that item is removed as well.
            if (status == 200 || status == 409) delivered.add(item.getString("nonce"));
            else transientFailure = true;
          } finally {
            conn.disconnect();
          }
        } catch (Exception ignored) {
          transientFailure = true;
        }
      }
      synchronized (this) {
        // The queue is read again, so events queued during sending survive; only delivered nonces
        // and items past the cutoff are removed.
        JSONArray current = new JSONArray(prefs.getString("queue", "[]")), remaining = new JSONArray();
        String cutoff = LocalDate.now(ZoneOffset.ofHours(9)).minusDays(29).toString();
        for (int i = 0; i < current.length(); i++) {
          JSONObject item = current.getJSONObject(i);
          if (!delivered.contains(item.getString("nonce")) && item.getString("day").compareTo(cutoff) >= 0) remaining.put(item);
        }
        prefs.edit().putString("queue", remaining.toString()).apply();
      }
    } catch (Exception ignored) {
      // Errors reading or writing the local queue are dropped.
    }
  }
}
