/*
 * Plays one YouTube video, named by an 11-character id from the launching intent, in an iframe
 * from the youtube-nocookie embed host inside a WebView, with buttons to close and to open the
 * video elsewhere. onCreate checks the id, lays out the buttons above the WebView and loads a
 * generated page whose content security policy allows only frames from that host. When the player
 * asks for fullscreen, its view replaces the WebView; hideFullscreen undoes this and is called
 * from the chrome client, the back handler and onDestroy. Pause, resume and destroy are passed on
 * to the WebView.
 */
package com.miberex.reader;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

public final class VideoActivity extends ComponentActivity {
    private WebView video;
    /**
     * Non-null only while the player's fullscreen view is shown in place of the WebView; cleared
     * together with fullscreenCallback.
     */
    private View fullscreen;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private LinearLayout layout;

    private void hideFullscreen() {
        // Does nothing when no fullscreen view is shown, so it can run from onDestroy even when
        // onCreate finished early and layout was never built.
        if (fullscreen != null) {
            layout.removeView(fullscreen);
            fullscreen = null;
            video.setVisibility(View.VISIBLE);
            if (fullscreenCallback != null) fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;
        }
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        final String id = getIntent().getStringExtra("video");
        // Exactly 11 letters, digits, underscores or hyphens; since the id is later concatenated
        // into URLs and HTML, quotes, slashes and spaces cannot reach them, and a missing or bad
        // id closes the activity before any view exists.
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) { finish(); return; }
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xff111917);
        Button close = new Button(this);
        close.setText("← StoryLeaf");
        close.setOnClickListener(v -> finish());
        layout.addView(close);
        Button external = new Button(this);
        external.setText("YouTube ↗");
        external.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + id)));
            } catch (Exception ignored) {}
        });
        layout.addView(external);
        video = new WebView(this);
        WebSettings settings = video.getSettings();
        settings.setJavaScriptEnabled(true);
        // File and content URLs are refused, http loads are blocked inside the https page, and
        // playback waits for a tap.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(video, false);
        video.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is shown is declined at once through its
                // own callback.
                if (fullscreen != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreen = view;
                fullscreenCallback = callback;
                video.setVisibility(View.GONE);
                // Zero height with weight 1 gives the fullscreen view all the space under the
                // buttons, as the WebView had.
                layout.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }

            @Override public void onHideCustomView() { hideFullscreen(); }
        });
        getOnBackPressedDispatcher().addCallback(this,
            new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() {
                    // The first back press leaves fullscreen; the next one closes the activity.
                    if (fullscreen != null) hideFullscreen();
                    else finish();
                }
            });
        video.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations, such as those inside the player iframe, load normally.
                if (!request.isForMainFrame()) return false;
                try {
                    Uri destination = request.getUrl();
                    if ("https".equals(destination.getScheme())) {
                        startActivity(new Intent(Intent.ACTION_VIEW, destination));
                    }
                } catch (Exception ignored) {}
                // Main-frame navigations never load here: https targets go to another app, other
                // schemes are dropped, and returning true keeps this page in place.
                return true;
            }
        });
        layout.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        if (Build.VERSION.SDK_INT >= 30) {
            layout.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
                // Padding by system bar and cutout insets keeps the buttons and player out from
                // under them; the insets are returned unconsumed.
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        if (Build.VERSION.SDK_INT < 30) {
            // Before API 30 the typed inset API is unavailable, so the system-window insets give
            // the same padding.
            layout.setOnApplyWindowInsetsListener((view, insets) -> {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets;
            });
        }
        // The policy blocks everything except frames from the embed host and inline styles; the
        // validated id is the only variable part of the page.
        String html = "<!doctype html><html><head><meta name='viewport' "
            + "content='width=device-width,initial-scale=1'>"
            + "<meta http-equiv='Content-Security-Policy' "
            + "content=\"default-src 'none'; frame-src https://www.youtube-nocookie.com; "
            + "style-src 'unsafe-inline'\"></head>"
            + "<body style='margin:0;background:#111917'><iframe title='StoryLeaf Short' "
            + "style='border:0;width:100%;height:90vh' "
            + "src='https://www.youtube-nocookie.com/embed/" + id + "?playsinline=1' "
            + "allow='encrypted-media; fullscreen; picture-in-picture' allowfullscreen "
            + "referrerpolicy='strict-origin-when-cross-origin'></iframe></body></html>";
        // The https base URL gives the page an https origin, which the
        // strict-origin-when-cross-origin referrer policy sends to the embed.
        video.loadDataWithBaseURL("https://storyleaf.example/", html, "text/html", "UTF-8", null);
    }

    @Override public void onPause() {
        super.onPause();
        // video stays null when onCreate finished early on a bad id.
        if (video != null) video.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        if (video != null) video.onResume();
    }

    @Override public void onDestroy() {
        hideFullscreen();
        if (video != null) {
            // Loading about:blank stops the page and any playback before destroy frees the
            // WebView; fullscreen is left first so the player gets its callback while the WebView
            // still exists.
            video.loadUrl("about:blank");
            video.destroy();
        }
        super.onDestroy();
    }
}
