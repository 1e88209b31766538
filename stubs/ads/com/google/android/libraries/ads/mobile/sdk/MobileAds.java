// Stand-in for the mobile ads SDK, not served by any registry here: only what TestBanner calls.
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;

public final class MobileAds {
  public interface InitializationListener {
    void onInitialized(String appId);
  }

  private MobileAds() {}

  /** Nothing to reach: initialization completes at once for the configured app id. */
  public static void initialize(Context context, InitializationConfig config, InitializationListener listener) {
    listener.onInitialized(config.appId);
  }
}
