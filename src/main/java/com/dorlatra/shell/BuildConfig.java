package com.dorlatra.shell;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dorlatra.shell";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String APP_BASE_URL = "https://school-portal.example";
  public static final String APP_DEFAULT_SCHOOL_SLUG = "main";
  public static final String APP_WEB_ENTRY_URL = "https://school-portal.example/?school=main";
}
