/*
 * Shows a banner ad in a vertical container, with a caption above a 320 by 50 dp slot, and toggles
 * it with three flags: active (start and stop), eligible (placement) and destroyed (destroy). Each
 * flag change calls update. update shows the container and loads an ad only when all three allow
 * it and the screen is at least 320 dp wide; otherwise it hides the container and releases the ad.
 * Loading first waits on one initialization future shared by every instance, then requests the ad.
 * A generation counter makes late callbacks from an older ad change nothing, and status records
 * idle, loading, loaded or failed.
 */
package com.miberex.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.banner.AdSize;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;

import java.util.concurrent.CompletableFuture;

final class TestBanner {
    static final String APP_ID = "ca-app-pub-3940256099942544~3347511713";
    static final String UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private final Activity activity;
    final LinearLayout container;
    private final TextView label;
    private final FrameLayout slot;
    private AdView ad;
    String status = "idle";
    /**
     * destroyed is never cleared, so after destroy the banner stays hidden whatever start or
     * placement are called with.
     */
    private boolean active, eligible, destroyed;
    /**
     * Incremented by every load and every release; callbacks compare their captured ticket with
     * it, so results of a released or replaced ad leave status and label untouched.
     */
    private int generation;
    /**
     * Created at most once under the class lock; later calls from any instance return this same
     * future, whatever its outcome.
     */
    private static CompletableFuture<Void> initialization;

    TestBanner(Activity host) {
        activity = host;
        container = new LinearLayout(host);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.rgb(17, 25, 23));
        container.setPadding(0, 0, 0, dp(8));
        container.setVisibility(View.GONE);
        container.setTag("test-banner-container");
        label = new TextView(host);
        label.setTextColor(Color.rgb(162, 175, 166));
        label.setTextSize(10);
        label.setGravity(Gravity.CENTER);
        label.setText("테스트 광고 · Test ad");
        container.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(32)));
        slot = new FrameLayout(host);
        container.addView(slot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
    }

    private int dp(int value) {
        // Rounds dp times density to whole pixels, e.g. 50 dp at density 2.75 is 137.5, rounded to
        // 138.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private static synchronized CompletableFuture<Void> initialize(Activity host) {
        if (initialization == null) {
            Context context = host.getApplicationContext();
            // runAsync keeps SDK initialization off the calling thread, and the lambda captures
            // only the application context, not the activity; the status listener is empty, so the
            // future completes when initialize returns, or exceptionally if it throws.
            initialization = CompletableFuture.runAsync(() -> MobileAds.initialize(context,
                new InitializationConfig.Builder(APP_ID).build(), status -> {}));
        }
        return initialization;
    }

    void placement(boolean value) {
        eligible = value;
        update();
    }

    void start() {
        active = true;
        update();
    }

    void stop() {
        active = false;
        update();
        release();
    }

    void destroy() {
        // Set before stop so that update sees it and every pending callback returns early.
        destroyed = true;
        stop();
    }

    private void update() {
        // Compares screen width in pixels with the slot's 320 dp in pixels; at density 2 a
        // 600-pixel-wide screen is below 640, so the banner stays hidden.
        boolean shouldShow = active && eligible && !destroyed && container.getResources().getDisplayMetrics().widthPixels >= dp(320);
        container.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        if (!shouldShow) release();
        // Loading only when no ad exists means repeated calls with unchanged flags keep a shown ad
        // instead of reloading it.
        if (shouldShow && ad == null) load();
    }

    private void load() {
        status = "loading";
        label.setText("테스트 광고 · Test ad");
        ad = new AdView(activity);
        final AdView requested = ad;
        // The ticket lets callbacks of a released or replaced ad be ignored.
        final int ticket = ++generation;
        slot.addView(requested, new FrameLayout.LayoutParams(dp(320), dp(50), Gravity.CENTER));
        // whenComplete may run on a pool thread, or at once if the future is already done, so the
        // work is posted to the UI thread before touching views.
        initialize(activity).whenComplete((ignored, failure) -> activity.runOnUiThread(() -> {
            // Drops the request if the banner was destroyed, released or reloaded while
            // initialization was pending.
            if (destroyed || ticket != generation || ad != requested) return;
            if (failure != null) {
                status = "failed";
                label.setText("테스트 광고 연결 불가 · Unavailable");
                return;
            }
            requested.loadAd(new BannerAdRequest.Builder(UNIT_ID, AdSize.BANNER).build(),
                new AdLoadCallback<BannerAd>() {
                    @Override public void onAdLoaded(BannerAd loaded) {
                        // Results are posted to the UI thread and checked again, because a release
                        // can happen between the request and its result.
                        activity.runOnUiThread(() -> {
                            if (ticket == generation && !destroyed) {
                                status = "loaded";
                                label.setText("테스트 광고 · Test ad");
                            }
                        });
                    }

                    @Override public void onAdFailedToLoad(LoadAdError error) {
                        activity.runOnUiThread(() -> {
                            if (ticket == generation && !destroyed) {
                                status = "failed";
                                label.setText("테스트 광고 연결 불가 · Unavailable");
                            }
                        });
                    }
                });
        }));
    }

    private void release() {
        // Bumped even when no ad exists, so every callback holding an older ticket is invalidated.
        ++generation;
        status = "idle";
        if (ad != null) {
            slot.removeView(ad);
            ad.destroy();
            ad = null;
        }
    }
}
