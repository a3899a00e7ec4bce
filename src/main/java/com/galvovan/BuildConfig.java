package com.galvovan;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.galvovan";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "0.3.12";
}
