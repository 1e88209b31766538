package com.miberex.reader;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.miberex.reader.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.5.1";
  public static final int VERSION_CODE = 6;
  public static final String CATALOG_BASE_URL = "https://catalog.example/";
  public static final String APP_PRIVACY_URL = "https://privacy.example/mobile/privacy";
}
