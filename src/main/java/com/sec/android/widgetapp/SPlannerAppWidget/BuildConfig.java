package com.sec.android.widgetapp.SPlannerAppWidget;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sec.android.widgetapp.SPlannerAppWidget";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ALLNormal";
  public static final String FLAVOR_resolution = "ALL";
  public static final String FLAVOR_transparentwidget = "Normal";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "";
}
