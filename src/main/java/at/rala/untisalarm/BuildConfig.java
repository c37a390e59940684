package at.rala.untisalarm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "at.rala.untisalarm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1020255;
  public static final String VERSION_NAME = "1.2.2";
}
