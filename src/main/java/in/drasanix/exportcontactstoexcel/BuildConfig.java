package in.drasanix.exportcontactstoexcel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.drasanix.exportcontactstoexcel";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.3";
  public static final int VERSION_CODE = 31;
}
