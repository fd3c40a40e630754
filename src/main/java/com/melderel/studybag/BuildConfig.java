package com.melderel.studybag;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.melderel.studybag";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String OAK = "YOUR_OAK";

  public static final String UTSVersion = "42323339374242";

  public static final int VERSION_CODE = 103;

  public static final String VERSION_NAME = "1.0.3";
}
