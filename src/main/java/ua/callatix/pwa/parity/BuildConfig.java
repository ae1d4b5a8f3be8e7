package ua.callatix.pwa.parity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ua.callatix.widget";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play";
  public static final int VERSION_CODE = 90;
  public static final String VERSION_NAME = "1.9.37";
  public static final boolean DEVICE_FEATURES_ENABLED = false;
  public static final boolean PLAY_BADGE_ENABLED = true;
  public static final boolean PLAY_SUBSCRIPTION_ENABLED = true;
  public static final boolean HARDWARE_QA = false;
  public static final boolean WIDGET_SYNC_ENABLED = true;
  public static final boolean IN_APP_REVIEW_INTERNAL_TEST = false;
  public static final boolean ACCOUNT_SCOPE_GUARD = true;
}
