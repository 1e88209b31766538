// Stand-in for the mobile ads SDK, not served by any registry here: only what TestBanner calls.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/** Fetches nothing: a load fills the view with a plain placeholder and reports a loaded banner. */
public class AdView extends View {
  private boolean destroyed;

  public AdView(Context context) {
    super(context);
  }

  public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
    if (destroyed) {
      callback.onAdFailedToLoad(new LoadAdError("Ad view destroyed"));
      return;
    }
    setBackgroundColor(Color.rgb(46, 125, 90));
    callback.onAdLoaded(new BannerAd(request));
  }

  public void destroy() {
    destroyed = true;
    setBackground(null);
  }
}
