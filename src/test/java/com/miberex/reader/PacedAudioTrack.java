/*
 * Only the playback head differs from Robolectric's shadow. It advances by elapsed realtime while
 * the track plays and holds still otherwise.
 */
package com.miberex.reader;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's speaker for the tests and the start: a playing track plays what it was given at the
 * rate of the clock, where Robolectric's counts everything written as played at once.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  private long played, last;

  @Implementation @Override protected int getPlaybackHeadPosition() {
    long now = SystemClock.elapsedRealtime();
    // At 22,050 Hz, 200 ms of playing adds 200 × 22,050 / 1000 = 4,410 frames.
    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) played += (now - last) * track.getSampleRate() / 1000;
    last = now;
    // The cap keeps the head from passing what the base shadow counts as written.
    played = Math.min(played, super.getPlaybackHeadPosition());
    return (int) played;
  }
}
