package com.miberex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
  @Rule public Host host = new Host();

  @Test public void listsTheCatalogAndShowsTheCacheOffline() throws Exception {
    ActivityController<MainActivity> online = Robolectric.buildActivity(MainActivity.class).setup();
    Host.until(() -> Host.texts(online.get().getWindow().getDecorView()).contains("The Paper Garden"));
    online.pause().stop().destroy();
    assertEquals("lantern-keeper", new LibraryRepository(online.get()).find("lantern-keeper").getString("id"));

    host.server.stop();
    MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.until(() -> Host.texts(offline.getWindow().getDecorView()).contains("Offline"));
    String screen = Host.texts(offline.getWindow().getDecorView());
    assertTrue(screen, screen.contains("ConnectException") && screen.contains("달에서 온 편지"));
    host.server = new StandInServer(host.data);
  }

  @Test public void unknownStoriesAndPlainHttpAreRefused() {
    assertThrows(JSONException.class, () -> new LibraryRepository(RuntimeEnvironment.getApplication()).find("missing"));
    assertThrows(IllegalArgumentException.class, () -> LibraryRepository.safeUrl("http://catalog.example/audio/lantern-keeper.wav"));
  }
}
