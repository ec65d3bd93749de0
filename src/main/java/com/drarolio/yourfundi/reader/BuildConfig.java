package com.drarolio.yourfundi.reader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.pvdigest.magazin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 800002;
  public static final String VERSION_NAME = "8.0.0";
}
