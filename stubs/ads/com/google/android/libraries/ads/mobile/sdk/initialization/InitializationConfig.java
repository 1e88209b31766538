// Stand-in for the mobile ads SDK, not served by any registry here: only what TestBanner calls.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationConfig {
  public final String appId;

  private InitializationConfig(String appId) {
    this.appId = appId;
  }

  public static final class Builder {
    private final String appId;

    public Builder(String appId) {
      this.appId = appId;
    }

    public InitializationConfig build() {
      return new InitializationConfig(appId);
    }
  }
}
