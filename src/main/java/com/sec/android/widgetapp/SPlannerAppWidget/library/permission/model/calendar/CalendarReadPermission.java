/*
 * Describes the single READ_CALENDAR permission under a caller-chosen code, which the base class
 * wraps in a one-element array.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.calendar;

import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.base.RuntimePermissionInfo;

public class CalendarReadPermission extends RuntimePermissionInfo
{
	public static final String PERMISSION = android.Manifest.permission.READ_CALENDAR;


	public CalendarReadPermission( int reqCode )
	{
		super( PERMISSION, reqCode );
	}
}
