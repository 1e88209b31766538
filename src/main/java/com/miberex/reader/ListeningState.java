/*
 * Persists per-story narration positions, the last narrated story and the playback speed in the
 * private "reader" preferences. save builds its key from a media item's id and hash extras, and
 * key rebuilds the same key from a story JSON. A position is therefore found again only while the
 * story id, story hash and audio hash all stay the same.
 */
package com.miberex.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.media3.common.MediaItem;

import org.json.JSONObject;

final class ListeningState {
  private final SharedPreferences preferences;

  ListeningState(Context context) {
    preferences = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
  }

  static String key(JSONObject story) {
    JSONObject audio = story.optJSONObject("audio");
    return audio == null ? "" : "listen:" + story.optString("id") + ":" + story.optString("sha256") + ":" + audio.optString("sha256");
  }

  long position(JSONObject story) {
    // Negative stored values read as 0, which also means there is no saved position.
    return Math.max(0L, preferences.getLong(key(story), 0L));
  }

  float speed() {
    return Math.max(.75f, Math.min(2f, preferences.getFloat("listen:speed", 1f)));
  }

  JSONObject last(LibraryRepository repository) {
    try {
      String id = preferences.getString("listen:last", "");
      JSONObject story = repository.find(id);
      long position = position(story);
      // Returns null when the last story has no saved position, or when looking it up or reading
      // its title throws.
      return position > 0 ? new JSONObject().put("id", id).put("title", story.getString("title")).put("position", position) : null;
    } catch (Exception e) {
      return null;
    }
  }

  void save(MediaItem item, long position, long duration, float speed) {
    if (item == null || duration <= 0 || position < 0) return;
    Bundle extras = item.mediaMetadata.extras;
    if (extras == null) return;
    String story = extras.getString("story_sha256", ""), audio = extras.getString("audio_sha256", "");
    // Both hashes must be 64 lowercase hex characters, as set in the extras when the session adds
    // an item; other items are not saved.
    if (!story.matches("[a-f0-9]{64}") || !audio.matches("[a-f0-9]{64}")) return;
    // Within the last 1.5 seconds the narration counts as finished and restarts next time.
    long saved = position >= duration - 1500 ? 0 : Math.min(position, duration);
    // With duration 60000, position 58600 is past 58500 and stores 0, while position 30000 stores
    // 30000. Speed is clamped to 0.75–2, the same range speed() applies on reading.
    preferences.edit().putLong("listen:" + item.mediaId + ":" + story + ":" + audio, saved)
        .putString("listen:last", item.mediaId).putFloat("listen:speed", Math.max(.75f, Math.min(2f, speed))).apply();
  }
}
