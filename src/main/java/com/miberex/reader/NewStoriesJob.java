/*
 * Runs a periodic background check for new stories and posts a notification about them. schedule
 * registers or cancels one persisted six-hourly job that needs any network. onStartJob does the
 * work on its own single thread: it compares the web URLs of the stories held before a refresh
 * with the refreshed list, filters by the notify language, and notifies with the count and up to
 * three titles. onStopJob sets the cancelled flag and interrupts the worker, so the finished
 * report is skipped.
 */
package com.miberex.reader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewStoriesJob extends JobService {
  public static final int JOB_ID = 70401;
  /**
   * Written by onStopJob on the main thread and read by the worker, hence volatile.
   */
  private volatile boolean cancelled;
  private ExecutorService worker;

  public static void schedule(Context context, boolean enabled) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (!enabled) {
      scheduler.cancel(JOB_ID);
      return;
    }
    // Scheduling again with the same JOB_ID replaces the existing job instead of adding a second
    // one.
    scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, NewStoriesJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6 * 60 * 60 * 1000L)
        .setPersisted(true).build());
  }

  @Override public boolean onStartJob(JobParameters params) {
    cancelled = false;
    worker = Executors.newSingleThreadExecutor();
    worker.execute(() -> {
      boolean retry = false;
      try {
        LibraryRepository repository = new LibraryRepository(this);
        // Returning here still reaches finally, which reports success without a retry.
        if (!repository.preferences.getBoolean("notifications", false)) return;
        // Stories held before the refresh; their web_url values decide what counts as new.
        JSONArray old = repository.state(true, "").getJSONArray("stories");
        Set<String> known = new HashSet<>();
        for (int i = 0; i < old.length(); i++) {
          known.add(old.getJSONObject(i).getString("web_url"));
        }
        JSONArray current = repository.refresh().getJSONArray("stories");
        List<String> added = new ArrayList<>();
        // Falls back to the UI language; the value "all" accepts every story language.
        String language = repository.preferences.getString("notifyLanguage", repository.uiLanguage());
        for (int i = 0; i < current.length(); i++) {
          JSONObject story = current.getJSONObject(i);
          if (!known.contains(story.getString("web_url")) &&
              (language.equals("all") || language.equals(story.getString("language")))) {
            added.add(story.getString("title"));
          }
        }
        // With an empty earlier list nothing is posted, even if the refresh returned stories.
        if (cancelled || known.isEmpty() || added.isEmpty()) return;
        // On API 33 and above, posting needs the runtime notification permission; without it the
        // run ends as a success.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Creating the channel on every run is harmless: an existing channel with this id is kept,
        // and only its name may be updated.
        notifications.createNotificationChannel(new NotificationChannel("new-stories",
            repository.message("새 소설", "New stories"), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id makes each new notification replace the previous one. Five new stories, for
        // example, show the count 5 and the first three titles.
        notifications.notify(70402, new Notification.Builder(this, "new-stories")
            .setSmallIcon(R.drawable.ic_miberex)
            .setContentTitle(repository.message("새 소설 " + added.size() + "편이 도착했어요",
                added.size() + " new stories on MibeRex"))
            .setContentText(String.join(" · ", added.subList(0, Math.min(3, added.size()))))
            .setAutoCancel(true)
            .setContentIntent(open).build());
      } catch (Exception ignored) {
        // Any failure asks the scheduler to retry the job.
        retry = true;
      } finally {
        // After onStopJob the run is not reported as finished, since onStopJob's return value
        // already governs rescheduling.
        if (!cancelled) jobFinished(params, retry);
        worker.shutdown();
      }
    });
    // true tells the scheduler the work continues on the worker until jobFinished.
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    cancelled = true;
    if (worker != null) worker.shutdownNow();
    // true asks for the interrupted run to be rescheduled.
    return true;
  }
}
