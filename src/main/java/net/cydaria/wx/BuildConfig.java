package net.cydaria.wx;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.cydaria.wx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int BUILD_NUMBER = 88;
  public static final String VERSION_NAME = "1.0.88-alpha";
  public static final String CHANNEL = "alpha";
  public static final String STORE = "direct";
  public static final boolean PLAY = false;
  public static final int VERSION_CODE = 88;
  public static final String REVISION = "7caa30c";
}
