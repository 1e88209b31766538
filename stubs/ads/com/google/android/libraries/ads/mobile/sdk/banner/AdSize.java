// Stand-in for the mobile ads SDK, not served by any registry here: only what TestBanner calls.
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class AdSize {
  public static final AdSize BANNER = new AdSize(320, 50);
  public final int width, height;

  private AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
