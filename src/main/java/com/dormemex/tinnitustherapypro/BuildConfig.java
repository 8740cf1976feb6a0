package com.dormemex.tinnitustherapypro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dormemex.whiteLite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "whiteLite";
  public static final int VERSION_CODE = 358;
  public static final String VERSION_NAME = "1.2.5";
}
