/*
 * Hosts the narration player and its media session in a service. onCreate builds one ExoPlayer,
 * starts a once-a-second main-thread tick and wires the session callbacks. Added items are
 * resolved against the library on a single background thread. The player's position is saved into
 * ListeningState on player events, every three seconds, when the sleep timer expires and at
 * destroy. The tick also measures real listening time per media id, sending at most one start and
 * one completion feedback event per item, and pauses playback when the sleep timer runs out.
 */
package com.miberex.reader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class NarrationService extends MediaSessionService {
  /**
   * Custom session command. onConnect grants it to each accepted controller, and its "minutes"
   * argument goes to SleepTimer.set.
   */
  static final String SLEEP_COMMAND = "com.miberex.reader.SLEEP_TIMER";
  private final SleepTimer sleep = new SleepTimer(SystemClock::elapsedRealtime);
  private MediaSession session;
  private ExoPlayer player;
  private ListeningState listening;
  /**
   * elapsedRealtime of the last save; the tick saves again once 3 seconds have passed.
   */
  private long lastCheckpoint;
  private final Handler feedbackTimer = new Handler(Looper.getMainLooper());
  private final ExecutorService feedbackIO = Executors.newSingleThreadExecutor();
  /**
   * Media id the listening counters belong to. When the current item changes, the counters and
   * sent flags reset.
   */
  private String feedbackId = "";
  /**
   * priorPosition is the position seen on the previous tick; played is the summed forward playback
   * in milliseconds.
   */
  private long priorPosition, played;
  private boolean startSent, endSent;
  private final Runnable feedbackTick = new Runnable() {
    @Override public void run() {
      // expired clears the deadline, so expiry pauses only once. It then publishes the now-zero
      // deadline to controllers and saves the paused position.
      if (sleep.expired()) {
        player.pause();
        publishTimer();
        checkpoint();
      }
      if (SystemClock.elapsedRealtime() - lastCheckpoint >= 3_000) checkpoint();
      if (player != null) {
        MediaItem item = player.getCurrentMediaItem();
        String id = item == null ? "" : item.mediaId;
        if (!id.equals(feedbackId)) {
          feedbackId = id;
          priorPosition = 0;
          played = 0;
          startSent = false;
          endSent = false;
        }
        long position = player.getCurrentPosition(), duration = player.getDuration();
        // Only count forward progress of at most one tick, so seeks don't add listening time.
        if (player.isPlaying() && position > priorPosition && position - priorPosition <= 3_000) {
          played += position - priorPosition;
        }
        priorPosition = position;
        String event = null;
        // Start fires after 2 seconds of counted playback. Because of the else-if, completion can
        // follow start no sooner than the next tick. Completion needs the position at 97% and
        // played at 80%: for a 600000 ms narration that is position ≥ 582000 and played ≥ 480000,
        // so seeking to the end alone doesn't count.
        if (played >= 2_000 && !startSent) {
          startSent = true;
          event = "audio_start";
        } else if (duration > 0 && position >= duration * .97 && played >= duration * .8 && !endSent) {
          endSent = true;
          event = "audio_complete";
        }
        // Events with an empty id are dropped. The send runs on feedbackIO with the story's
        // current hash looked up, and any exception is ignored.
        if (event != null && !id.isEmpty()) {
          String action = event;
          feedbackIO.execute(() -> {
            try {
              LibraryRepository repository = new LibraryRepository(NarrationService.this);
              JSONObject story = repository.find(id);
              ReaderFeedback.get(NarrationService.this).event(
                  new JSONObject().put("event", action).put("story", id)
                      .put("sha256", story.getString("sha256")), repository);
            } catch (Exception ignored) {}
          });
        }
      }
      // Reposts itself, so the tick keeps running until onDestroy removes it.
      feedbackTimer.postDelayed(this, 1_000);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    player = new ExoPlayer.Builder(this).build();
    feedbackTimer.post(feedbackTick);
    listening = new ListeningState(this);
    // Restores the last saved speed, already clamped to 0.75–2.
    player.setPlaybackSpeed(listening.speed());
    // Each of these player changes saves the position at once; for example, pausing saves where
    // the listener stopped.
    player.addListener(new Player.Listener() {
      @Override public void onIsPlayingChanged(boolean playing) { checkpoint(); }
      @Override public void onPlaybackStateChanged(int state) { checkpoint(); }
      @Override public void onPlaybackParametersChanged(PlaybackParameters parameters) { checkpoint(); }
    });
    player.setWakeMode(C.WAKE_MODE_LOCAL);
    player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true);
    player.setHandleAudioBecomingNoisy(true);
    session = new MediaSession.Builder(this, player)
        .setCallback(new MediaSession.Callback() {
          @Override public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            MediaSession.ConnectionResult base = MediaSession.Callback.super.onConnect(session, controller);
            // Keeps the default commands and adds the sleep command so controllers may send it.
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session).setAvailableSessionCommands(
                base.availableSessionCommands.buildUpon().add(new SessionCommand(SLEEP_COMMAND, Bundle.EMPTY)).build()).build();
          }

          @Override public ListenableFuture<SessionResult> onCustomCommand(
              MediaSession session, MediaSession.ControllerInfo controller, SessionCommand command, Bundle args) {
            if (!SLEEP_COMMAND.equals(command.customAction)) return Futures.immediateFuture(new SessionResult(SessionError.ERROR_NOT_SUPPORTED));
            try {
              // A missing "minutes" becomes -1, which set rejects, giving ERROR_BAD_VALUE; 0
              // cancels the timer.
              sleep.set(args.getInt("minutes", -1));
              publishTimer();
              return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            } catch (IllegalArgumentException e) {
              return Futures.immediateFuture(new SessionResult(SessionError.ERROR_BAD_VALUE));
            }
          }

          @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(
              MediaSession session, MediaSession.ControllerInfo controller, List<MediaItem> items) {
            SettableFuture<List<MediaItem>> result = SettableFuture.create();
            // Only single-item requests are accepted; any other size fails the future.
            if (items.size() != 1) {
              result.setException(new IllegalArgumentException("One narration at a time"));
              return result;
            }
            String requestedId = items.get(0).mediaId;
            // The lookup runs off the main thread. The item is rebuilt from the library entry
            // found by the requested id, so the request's own URI and metadata are not used. The
            // hash extras it carries are what ListeningState.save requires.
            feedbackIO.execute(() -> {
              try {
                if (result.isCancelled()) return;
                LibraryRepository repository = new LibraryRepository(NarrationService.this);
                JSONObject story = repository.find(requestedId);
                JSONObject audio = story.getJSONObject("audio");
                Bundle extras = new Bundle();
                extras.putString("story_sha256", story.getString("sha256"));
                extras.putString("audio_sha256", audio.getString("sha256"));
                MediaItem verified = new MediaItem.Builder().setMediaId(story.getString("id"))
                    .setUri(LibraryRepository.safeUrl(audio.getString("url")))
                    .setMediaMetadata(new MediaMetadata.Builder().setTitle(story.getString("title"))
                        .setArtist("MibeRex").setExtras(extras).build()).build();
                result.set(Collections.singletonList(verified));
              } catch (Exception e) {
                // A missing story, audio entry or field fails the future with that exception.
                result.setException(e);
              }
            });
            return result;
          }
        }).build();
  }

  private void publishTimer() {
    if (session == null) return;
    Bundle state = new Bundle();
    // Deadline in elapsedRealtime milliseconds; 0 when no timer is set.
    state.putLong("sleepDeadline", sleep.deadline());
    session.setSessionExtras(state);
  }

  private void checkpoint() {
    // Does nothing until both exist. save itself ignores items without valid hash extras or
    // without a known duration.
    if (player == null || listening == null) return;
    listening.save(player.getCurrentMediaItem(), player.getCurrentPosition(),
        player.getDuration(), player.getPlaybackParameters().speed);
    lastCheckpoint = SystemClock.elapsedRealtime();
  }

  @Override public MediaSession onGetSession(MediaSession.ControllerInfo info) {
    // Controllers from this app's uid, or ones the session marks as trusted, get the session.
    // Others get null, which refuses the connection.
    return info.getUid() == Process.myUid() || info.isTrusted() ? session : null;
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    // Stops the service when the task is removed and playback isn't set to continue; narration
    // that is playing keeps it alive.
    if (!player.getPlayWhenReady()) stopSelf();
  }

  @Override public void onDestroy() {
    // The final save runs before the player is released, while its position can still be read.
    checkpoint();
    sleep.clear();
    feedbackTimer.removeCallbacks(feedbackTick);
    feedbackIO.shutdown();
    if (session != null) session.release();
    if (player != null) player.release();
    super.onDestroy();
  }
}
