// Stand-in for the mobile ads SDK, not served by any registry here: only what TestBanner calls.
package com.google.android.libraries.ads.mobile.sdk.banner;

/** A loaded banner: the request that it fills. */
public final class BannerAd {
  public final BannerAdRequest request;

  BannerAd(BannerAdRequest request) {
    this.request = request;
  }
}
