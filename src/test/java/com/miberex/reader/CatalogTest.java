package com.miberex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private StandInServer server;

  @Before public void serve() throws Exception {
    server = Host.serve(folder.getRoot().toPath());
  }

  @After public void stop() {
    server.stop();
  }

  static String texts(View view) {
    if (view instanceof TextView) return ((TextView) view).getText() + "\n";
    StringBuilder out = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
    }
    return out.toString();
  }

  @Test public void listsTheCatalogAndShowsTheCacheOffline() throws Exception {
    ActivityController<MainActivity> online = Robolectric.buildActivity(MainActivity.class).setup();
    Host.until(() -> texts(online.get().getWindow().getDecorView()).contains("The Paper Garden"));
    online.pause().stop().destroy();
    assertEquals("lantern-keeper", new LibraryRepository(online.get()).find("lantern-keeper").getString("id"));

    server.stop();
    MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.until(() -> texts(offline.getWindow().getDecorView()).contains("Offline"));
    String screen = texts(offline.getWindow().getDecorView());
    assertTrue(screen, screen.contains("ConnectException") && screen.contains("달에서 온 편지"));
    server = Host.serve(folder.getRoot().toPath());
  }

  @Test public void unknownStoriesAndPlainHttpAreRefused() {
    assertThrows(JSONException.class, () -> new LibraryRepository(org.robolectric.RuntimeEnvironment.getApplication()).find("missing"));
    assertThrows(IllegalArgumentException.class, () -> LibraryRepository.safeUrl("http://catalog.example/audio/lantern-keeper.wav"));
  }
}
