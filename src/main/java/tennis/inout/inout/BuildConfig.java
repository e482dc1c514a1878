package tennis.inout.inout;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tennis.inout.inout";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2023.02.02.w";
  public static final int VERSION_CODE = 2023020206;
}
