// Stand-in for the mobile ads SDK, not served by any registry here: only what TestBanner calls.
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {
  void onAdLoaded(T ad);

  void onAdFailedToLoad(LoadAdError error);
}
