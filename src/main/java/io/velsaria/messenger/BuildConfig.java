package io.velsaria.messenger;

public final class BuildConfig {
  public static final String APPLICATION_ID = "io.velsaria.messenger";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String UPDATE_ORIGIN = "https://updates.example";
  public static final int VERSION_CODE = 12100;
  public static final String VERSION_NAME = "0.121.0";
}
