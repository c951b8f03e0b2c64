/*
 * Holds the share-change permission name as a string constant.
 */
package com.sec.android.widgetapp.SPlannerAppWidget;

public final class Manifest {
  public static final class permission {
    public static final String CHANGE_SHARE = "com.sec.android.app.calendar.permission.CHANGE_SHARE";
  }
}
