package com.miberex.reader;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
  @Rule public Host host = new Host();

  @Test public void showsWhileStartedAndNeverAfterDestroy() throws Exception {
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    TestBanner banner = screen.get().banner;
    Host.until(() -> banner.status.equals("loaded"));
    assertEquals(View.VISIBLE, banner.container.getVisibility());

    screen.pause().stop();
    assertEquals(View.GONE, banner.container.getVisibility());
    assertEquals("idle", banner.status);
    screen.start();
    Host.until(() -> banner.status.equals("loaded"));

    screen.pause().stop().destroy();
    banner.start();
    assertEquals(View.GONE, banner.container.getVisibility());
    assertEquals("idle", banner.status);
  }

  @Config(qualifiers = "w300dp")
  @Test public void staysHiddenOnANarrowDisplay() {
    TestBanner banner = Robolectric.buildActivity(MainActivity.class).setup().get().banner;
    assertEquals(View.GONE, banner.container.getVisibility());
    assertEquals("idle", banner.status);
  }
}
