/*
 * Describes the single WRITE_CALENDAR permission under a caller-chosen code, which the base class
 * wraps in a one-element array.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.calendar;

import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.base.RuntimePermissionInfo;

public class CalendarWritePermission extends RuntimePermissionInfo
{
	public static final String PERMISSION = android.Manifest.permission.WRITE_CALENDAR;


	public CalendarWritePermission( int reqCode )
	{
		super( PERMISSION, reqCode );
	}
}
