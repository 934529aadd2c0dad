package com.melvevio.phabletsignaturepad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.melvevio.phabletsignaturepad";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "12.0";
  // Fields from default config.
  public static final long TIMESTAMP = 1756211683189L;
}
