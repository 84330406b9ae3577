package de.jalnonor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.jalnonor.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.6.0";
  // Field from product flavor: direct
  public static final boolean PREMIUM_SALES = true;
  public static final boolean SELF_UPDATE = true;
  public static final String PREMIUM_CHANNEL = "web";
}
