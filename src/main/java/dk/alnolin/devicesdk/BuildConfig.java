package dk.alnolin.devicesdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "dk.alnolin.devicesdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 943;
  public static final String VERSION_NAME = "3.1.4";
  public static final String SDK_TESTED_WITH_V2_FIRMWARE_VERSION = "1.0.09.0000";
  public static final String SDK_TESTED_WITH_V3_FIRMWARE_VERSION = "1.0.00.0032";
  public static final String SDK_VERSION = "943";
  public static final String SDK_BUILD_NUMBER = "106";
  public static final String SDK_GIT_HEAD_HASH = "48550ff";
}
