package io.sysatix.capacitorjs.plugins.filepicker;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "io.sysatix.capacitorjs.plugins.filepicker";
  public static final String BUILD_TYPE = "debug";
}
