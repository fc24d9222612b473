package com.telberia.cloud;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.telberia.cloud_library";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "gloves06";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String CLOUD_APP_TOKEN = "YOUR_CLOUD_APP_TOKEN";
  // The "cloud.domain" setting points runs and tests at another server, e.g. http://127.0.0.1:8080/
  public static final String CLOUD_DOMAIN = System.getProperty("cloud.domain", "https://test-wearable-api.example/");
}
