/*
 * Describes READ_CALENDAR and WRITE_CALENDAR as one entry under a caller-chosen request code;
 * every instance holds the same static array.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.calendar;

import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.base.RuntimePermissionInfo;

public class CalendarGroupPermission extends RuntimePermissionInfo
{
	public static final String[] PERMISSIONS = { android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR };


	public CalendarGroupPermission( int reqCode )
	{
		super( PERMISSIONS, reqCode );
	}
}
