// Stand-in for the mobile ads SDK, not served by any registry here: only what TestBanner calls.
package com.google.android.libraries.ads.mobile.sdk.common;

public final class LoadAdError {
  public final String message;

  public LoadAdError(String message) {
    this.message = message;
  }
}
