package com.miberex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NarrationTest {
  @Rule public Host host = new Host();
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> screen;

  @Before public void start() throws Exception {
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    Host.until(() -> Host.texts(screen.get().getWindow().getDecorView()).contains("Listen"));
  }

  @After public void stop() {
    screen.pause().stop().destroy();
  }

  @Test public void listensResumesAndContinuesOnTheNextStart() throws Exception {
    Host.tap(screen.get(), "Listen");
    Player player = host.service.getSessions().get(0).getPlayer();
    Host.until(() -> player.getCurrentPosition() >= 2000);
    MediaMetadata item = player.getCurrentMediaItem().mediaMetadata;
    JSONObject story = new LibraryRepository(app).find("lantern-keeper");
    assertEquals("The Lantern Keeper", item.title.toString());
    assertEquals(story.getString("sha256"), item.extras.getString("story_sha256"));
    assertEquals(story.getJSONObject("audio").getString("sha256"), item.extras.getString("audio_sha256"));

    Host.tap(screen.get(), "Pause");
    Host.until(() -> !player.isPlaying());
    long saved = new ListeningState(app).position(story);
    assertTrue(saved >= 2000);

    screen.pause().stop().destroy();
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    Host.until(() -> Host.tap(screen.get(), "Continue listening: The Lantern Keeper (0:0" + saved / 1000 + ")"));
    Host.until(player::isPlaying);
    assertTrue(player.getCurrentPosition() >= saved);
    Host.tap(screen.get(), "Speed 1.0");
    Host.until(() -> new ListeningState(app).speed() == 1.25f);
  }

  @Test public void sleepTimerPausesAtItsDeadline() throws Exception {
    MediaSession session = host.service.getSessions().get(0);
    Host.tap(screen.get(), "Listen");
    Host.until(() -> session.getPlayer().isPlaying());
    Host.tap(screen.get(), "Sleep timer");
    Host.until(() -> session.getSessionExtras().getLong("sleepDeadline") > 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(2));
    assertFalse(session.getPlayer().getPlayWhenReady());
    assertEquals(0, session.getSessionExtras().getLong("sleepDeadline"));
  }

  @Test public void refusesBadCommandsAndTwoItems() throws Exception {
    ListenableFuture<MediaController> future = new MediaController.Builder(app,
        new SessionToken(app, new ComponentName(app, NarrationService.class))).buildAsync();
    Host.until(future::isDone);
    MediaController controller = future.get();
    Bundle invalid = new Bundle();
    invalid.putInt("minutes", 7);
    for (Bundle args : Arrays.asList(Bundle.EMPTY, invalid)) {
      ListenableFuture<SessionResult> result = controller.sendCustomCommand(new SessionCommand(NarrationService.SLEEP_COMMAND, Bundle.EMPTY), args);
      Host.until(result::isDone);
      assertEquals(SessionError.ERROR_BAD_VALUE, result.get().resultCode);
    }
    controller.setMediaItems(Arrays.asList(new MediaItem.Builder().setMediaId("lantern-keeper").build(),
        new MediaItem.Builder().setMediaId("lantern-keeper").build()));
    Host.settle();
    assertEquals(0, host.service.getSessions().get(0).getPlayer().getMediaItemCount());
    controller.release();
  }

  @Test public void sendsListeningEventsOncePerItem() throws Exception {
    ReaderFeedback.get(app).consent(true, "beta");
    Host.tap(screen.get(), "Listen");
    Host.until(() -> host.server.events.size() >= 2);
    Host.settle();
    assertEquals(2, host.server.events.size());
    assertEquals("audio_start", new JSONObject(host.server.events.get(0)).getString("event"));
    assertEquals("audio_complete", new JSONObject(host.server.events.get(1)).getString("event"));
  }

  @Test public void listeningStateSavesOnlyVerifiedPositions() throws Exception {
    ListeningState state = new ListeningState(app);
    LibraryRepository repository = new LibraryRepository(app);
    JSONObject story = repository.find("lantern-keeper");
    Bundle extras = new Bundle();
    extras.putString("story_sha256", story.getString("sha256"));
    extras.putString("audio_sha256", "not a hash");
    MediaItem item = new MediaItem.Builder().setMediaId("lantern-keeper")
        .setMediaMetadata(new MediaMetadata.Builder().setExtras(extras).build()).build();
    state.save(item, 4000, 10_000, 1f);
    assertEquals(0, state.position(story));

    extras.putString("audio_sha256", story.getJSONObject("audio").getString("sha256"));
    state.save(item, 4000, 10_000, 3f);
    assertEquals(4000, state.position(story));
    assertEquals(2f, state.speed(), 0);
    assertEquals(4000, state.last(repository).getLong("position"));
    // The last 1.5 s count as finished: the next start begins at zero and nothing is continued.
    state.save(item, 8600, 10_000, .5f);
    assertEquals(0, state.position(story));
    assertEquals(.75f, state.speed(), 0);
    assertNull(state.last(repository));

    state.save(item.buildUpon().setMediaId("withdrawn").build(), 4000, 10_000, 1f);
    assertNull(state.last(repository));
  }

  @Test public void sleepTimerTakesListedMinutesAndExpiresOnce() {
    long[] now = {1_000};
    SleepTimer timer = new SleepTimer(() -> now[0]);
    assertThrows(IllegalArgumentException.class, () -> timer.set(7));
    timer.set(15);
    assertEquals(901_000, timer.deadline());
    now[0] = 900_999;
    assertFalse(timer.expired());
    now[0] = 901_000;
    assertTrue(timer.expired());
    assertFalse(timer.expired());
    timer.set(5);
    timer.set(0);
    assertEquals(0, timer.deadline());
  }
}
