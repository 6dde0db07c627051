package com.galvivo.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String LIBRARY_PACKAGE_NAME = "com.galvivo.core";

  public static final String BUILD_TYPE = "release";

  public static final int LIBRARY_VERSION_CODE = 260400;

  public static final String LIBRARY_VERSION_NAME = "26.4.0";

  public static final String SDK_VERSION_NAME = "4.26.4.0";

  public static final String SDK_C2S_VERSION_NAME = "C2S.26.4.0";

  public static final String SDK_V1_VERSION_NAME = "1.26.4.0";

  public static final String SDK_VERSION_TRACK = "Release";

  public static final String SDK_BUILD_TIME = "202605281104";
}
