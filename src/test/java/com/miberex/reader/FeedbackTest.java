package com.miberex.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
  @Rule public Host host = new Host();
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("reader-feedback", Context.MODE_PRIVATE);

  @Test public void readingWithConsentDeliversAStartToTheCollector() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.until(() -> Host.texts(main.getWindow().getDecorView()).contains("The Paper Garden"));
    Host.tap(main, "Feedback: off");
    Host.tap(main, "Read");
    assertEquals("https://catalog.example/read/lantern-keeper", shadowOf(main).getNextStartedActivity().getDataString());
    Host.until(() -> !host.server.events.isEmpty());
    JSONObject event = new JSONObject(host.server.events.get(0));
    assertEquals("start", event.getString("event"));
    assertEquals("lantern-keeper", event.getString("story"));
  }

  @Test public void queuesEachEventOncePerDayVersionAndCohort() throws Exception {
    LibraryRepository repository = new LibraryRepository(app);
    JSONObject start = start(repository, "paper-garden");
    // The collector is down, so the queue keeps what is recorded.
    host.server.stop();
    ReaderFeedback feedback = ReaderFeedback.get(app);
    feedback.event(start, repository);
    assertEquals(0, queue().length());

    feedback.consent(true, "beta");
    feedback.event(start, repository);
    feedback.event(start, repository);
    assertEquals(1, queue().length());

    // A start on an earlier day for this story version marks a return.
    feedback.consent(true, "public");
    prefs.edit().putBoolean(LocalDate.now(ZoneOffset.ofHours(9)).minusDays(1) + ":paper-garden:"
        + start.getString("sha256") + ":public:start", true).commit();
    feedback.event(start, repository);
    assertEquals("start", queue().getJSONObject(0).getString("event"));
    assertEquals("return", queue().getJSONObject(1).getString("event"));

    JSONArray full = new JSONArray();
    for (int i = 0; i < 100; i++) full.put(queue().getJSONObject(0));
    // Under the feedback lock, as a flush still running may write the queue back.
    synchronized (feedback) {
      prefs.edit().putString("queue", full.toString()).commit();
    }
    feedback.event(start.put("event", "complete"), repository);
    assertEquals(100, queue().length());
    host.server = new StandInServer(host.data);
  }

  @Test public void flushRemovesWhatWasDeliveredAndKeepsTheRestAfterAFailure() throws Exception {
    LibraryRepository repository = new LibraryRepository(app);
    ReaderFeedback feedback = ReaderFeedback.get(app);
    feedback.consent(true, "beta");
    JSONObject first = start(repository, "paper-garden"), second = start(repository, "moon-letter");
    host.server.stop();
    feedback.event(first, repository);
    feedback.event(second, repository);
    feedback.flush();
    assertEquals(2, queue().length());

    // The collector has already seen the first nonce, so it answers 409 for it.
    host.server = new StandInServer(host.data);
    HttpURLConnection post = (HttpURLConnection) new URL(ReaderFeedback.ENDPOINT).openConnection();
    post.setDoOutput(true);
    try (OutputStream out = post.getOutputStream()) {
      out.write(queue().getJSONObject(0).toString().getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, post.getResponseCode());
    feedback.flush();
    assertEquals(0, queue().length());
    assertEquals(2, host.server.events.size());
  }

  private static JSONObject start(LibraryRepository repository, String id) throws Exception {
    if (repository.state(true, "").getJSONArray("stories").length() == 0) repository.refresh();
    return new JSONObject().put("event", "start").put("story", id).put("sha256", repository.find(id).getString("sha256"));
  }

  private JSONArray queue() throws Exception {
    return new JSONArray(prefs.getString("queue", "[]"));
  }
}
