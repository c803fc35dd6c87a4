package io.quadatia.plugins.capfilechunk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "io.quadatia.plugins.capfilechunk";
  public static final String BUILD_TYPE = "debug";
}
