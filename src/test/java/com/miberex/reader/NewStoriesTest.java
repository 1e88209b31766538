/*
 * Tests the new-story notifications under Robolectric. A toggle in MainActivity schedules or
 * cancels a periodic job. Each run of that job reads the catalog that Host serves from its data
 * folder and posts one notification for stories that are new and match the language filter. The
 * tests grow the catalog through publish, run the job directly through Host, and read the shadow
 * NotificationManager.
 */
package com.miberex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewStoriesTest {
  @Rule public Host host = new Host();
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void notifiesOfANewStoryOnceTurnedOnInTheApp() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The toggle can only be tapped after the catalog has loaded, so the test first waits for a
    // title known to be in it.
    Host.until(() -> Host.texts(main.getWindow().getDecorView()).contains("The Paper Garden"));
    Host.tap(main, "New-story notifications: off");
    JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(NewStoriesJob.JOB_ID);
    // 6 × 60 × 60 × 1000 = 21,600,000 ms, so a run every six hours.
    assertEquals(6 * 60 * 60 * 1000L, job.getIntervalMillis());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    // Turning notifications on only requests POST_NOTIFICATIONS, so the test grants it before the
    // job is run.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

    publish("glass-river", "en");
    Host.runNewStoriesJob();
    List<Notification> posted = notifications();
    assertEquals(1, posted.size());
    // The title carries the count of new entries as a bare number, here 1, and the text carries
    // the story's title.
    assertEquals("1 new stories on MibeRex", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Story glass-river", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

    // After turning on, the label reads "on". Tapping it again turns notifications off and also
    // cancels the scheduled job.
    Host.tap(main, "New-story notifications: on");
    assertNull(app.getSystemService(JobScheduler.class).getPendingJob(NewStoriesJob.JOB_ID));
  }

  /**
   * The preferences are written directly, which skips the permission prompt and the scheduling.
   * Host.runNewStoriesJob still runs the job whatever the schedule.
   */
  @Test public void filtersByLanguageAndStaysQuietOnAFirstFetchOrWhenOff() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    LibraryRepository repository = new LibraryRepository(app);
    repository.preferences.edit().putBoolean("notifications", true).commit();
    Host.runNewStoriesJob();
    assertEquals(0, notifications().size());

    publish("rain-song", "ko");
    Host.runNewStoriesJob();
    // A "ko" story is not posted under the default language filter, while an "en" story is posted
    // in the other test.
    assertEquals(0, notifications().size());

    repository.preferences.edit().putString("notifyLanguage", "all").commit();
    publish("snow-song", "ko");
    Host.runNewStoriesJob();
    assertEquals("Story snow-song", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

    repository.preferences.edit().putBoolean("notifications", false).commit();
    publish("wind-song", "en");
    Host.runNewStoriesJob();
    // Still 1: the list holds the earlier snow-song notification, and wind-song was not posted
    // because notifications are off, even though it is English.
    assertEquals(1, notifications().size());
  }

  /**
   * Appends a story to the served catalog.json. The title "Story " + id is what the notification
   * text later shows.
   */
  private void publish(String id, String language) throws Exception {
    Path catalog = host.data.resolve("catalog.json");
    JSONObject json = new JSONObject(Files.readString(catalog));
    json.getJSONArray("stories").put(new JSONObject().put("id", id).put("title", "Story " + id).put("language", language)
        .put("web_url", "https://catalog.example/read/" + id).put("sha256", "0".repeat(64)));
    Files.writeString(catalog, json.toString());
  }

  private List<Notification> notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }
}
