/*
 * Tests VideoActivity. MainActivity's Video button starts it with the id in the "video" extra. It
 * loads an HTML page that embeds the youtube-nocookie player in a WebView, and its YouTube button
 * opens the watch page through an outside intent. Back first leaves full screen and only then
 * closes, and a malformed id closes the activity at once.
 */
package com.miberex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
  @Rule public Host host = new Host();

  @Test public void videoButtonOpensTheEmbeddedPlayerThatCloseLeaves() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The button appears only after loading, so the tap is repeated through Host.until until it
    // succeeds.
    Host.until(() -> Host.tap(main, "Video"));
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals("M7lc1UVf-VE", intent.getStringExtra("video"));
    VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    // The player is given as HTML through loadDataWithBaseURL, with the id in a single-quoted src
    // and playsinline=1.
    assertTrue(shadowOf(web(video)).getLastLoadDataWithBaseURL().data
        .contains("src='https://www.youtube-nocookie.com/embed/M7lc1UVf-VE?playsinline=1'"));
    Host.tap(video, "YouTube");
    assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE", shadowOf(video).getNextStartedActivity().getDataString());
    Host.tap(video, "←");
    assertTrue(video.isFinishing());
  }

  @Test public void backLeavesFullScreenFirstAndAnInvalidIdCloses() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
    VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent.putExtra("video", "M7lc1UVf-VE")).setup().get();
    WebView web = web(video);
    boolean[] hidden = {false};
    // Simulates the player going full screen. The callback marks when the activity hides the
    // custom view again.
    shadowOf(web).getWebChromeClient().onShowCustomView(new View(video), () -> hidden[0] = true);
    assertEquals(View.GONE, web.getVisibility());
    // The first back only hides the custom view and shows the WebView again, so the activity keeps
    // running.
    video.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(hidden[0]);
    assertEquals(View.VISIBLE, web.getVisibility());
    assertFalse(video.isFinishing());
    video.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(video.isFinishing());

    // putExtra overwrites the earlier id on the same intent. An id containing a double quote makes
    // the activity finish during setup.
    assertTrue(Robolectric.buildActivity(VideoActivity.class, intent.putExtra("video", "M7lc1UVf-V\"")).setup().get().isFinishing());
  }

  /**
   * Depends on the layout: the WebView is the third child (index 2) of the content's first child.
   * Reordering that layout breaks this lookup.
   */
  private static WebView web(VideoActivity video) {
    return (WebView) ((ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
  }
}
