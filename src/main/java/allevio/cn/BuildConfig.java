package allevio.cn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "allevio.cn";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 25120101;
  public static final String VERSION_NAME = "3.0.3";
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "32464641354646";
}
