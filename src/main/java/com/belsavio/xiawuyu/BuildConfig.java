package com.belsavio.xiawuyu;

/** Automatically generated file. Do not modify! */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rensara.xiawuyu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.0";
}
