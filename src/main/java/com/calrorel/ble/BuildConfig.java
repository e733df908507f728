package com.calrorel.ble;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calrorel.bletm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 107;
  public static final String VERSION_NAME = "1.0.7";
  public static final boolean ENABLE_FOUCES = false;
  public static final boolean ENABLE_NOTIF = true;
  public static final boolean show_use_agreement = false;
}
