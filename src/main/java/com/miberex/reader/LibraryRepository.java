package com.miberex.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The remote catalog and its cached copy, which serves when the catalog can't be reached. */
final class LibraryRepository {
  final SharedPreferences preferences;

  LibraryRepository(Context context) {
    preferences = context.getSharedPreferences("library", Context.MODE_PRIVATE);
  }

  /** Fetches the catalog, caches its stories and returns them as a fresh state. */
  JSONObject refresh() throws IOException, JSONException {
    HttpURLConnection conn = (HttpURLConnection) new URL(BuildConfig.CATALOG_BASE_URL + "catalog.json").openConnection();
    conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
    try {
      if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
      try (InputStream in = conn.getInputStream()) {
        JSONArray stories = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("stories");
        preferences.edit().putString("catalog", stories.toString()).apply();
      }
    } finally {
      conn.disconnect();
    }
    return state(false, "");
  }

  /** The cached stories, with whether they stand in for a failed refresh and its error. */
  JSONObject state(boolean cached, String error) throws JSONException {
    return new JSONObject().put("stories", new JSONArray(preferences.getString("catalog", "[]")))
        .put("cached", cached).put("error", error);
  }

  JSONObject find(String id) throws JSONException {
    JSONArray stories = state(true, "").getJSONArray("stories");
    for (int i = 0; i < stories.length(); i++) {
      if (stories.getJSONObject(i).getString("id").equals(id)) return stories.getJSONObject(i);
    }
    throw new JSONException("Unknown story " + id);
  }

  String uiLanguage() {
    return Locale.getDefault().getLanguage().equals("ko") ? "ko" : "en";
  }

  String message(String korean, String english) {
    return uiLanguage().equals("ko") ? korean : english;
  }

  /** Only https addresses with a host pass. */
  static String safeUrl(String url) {
    Uri uri = Uri.parse(url);
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()) {
      throw new IllegalArgumentException("Not an https address: " + url);
    }
    return url;
  }
}
