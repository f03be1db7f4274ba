package com.my.evolution2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.my.evolution2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 89888;
  public static final String VERSION_NAME = "0.2712.89888";
}
