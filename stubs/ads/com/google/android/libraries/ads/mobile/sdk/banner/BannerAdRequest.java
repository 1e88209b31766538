// Stand-in for the mobile ads SDK, not served by any registry here: only what TestBanner calls.
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class BannerAdRequest {
  public final String unitId;
  public final AdSize size;

  private BannerAdRequest(String unitId, AdSize size) {
    this.unitId = unitId;
    this.size = size;
  }

  public static final class Builder {
    private final String unitId;
    private final AdSize size;

    public Builder(String unitId, AdSize size) {
      this.unitId = unitId;
      this.size = size;
    }

    public BannerAdRequest build() {
      return new BannerAdRequest(unitId, size);
    }
  }
}
