package org.lannefen.journal;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.lannefen.journal";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.4.13";
  public static final int VERSION_CODE = 11;
}
