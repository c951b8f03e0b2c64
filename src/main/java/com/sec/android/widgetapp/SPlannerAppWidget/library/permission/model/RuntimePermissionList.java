/*
 * Keeps a registry of permission descriptors that can be looked up by request code. The
 * constructor seeds three calendar entries under request codes 1 to 3. add appends further
 * entries, with custom codes meant to start at 101. getPermissionInfoWith searches the list and
 * throws IllegalArgumentException for an unknown code. getInstance hands out one lazily created
 * shared registry, although the public constructor can still build separate ones.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model;

import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.base.RuntimePermissionInfo;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.calendar.CalendarGroupPermission;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.calendar.CalendarReadPermission;
import com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.calendar.CalendarWritePermission;

import java.util.ArrayList;

public class RuntimePermissionList
{
	private static RuntimePermissionList instance;

	/**
	 * Searched front to back, so an entry added earlier hides any later entry with the same
	 * request code.
	 */
	private ArrayList< RuntimePermissionInfo > permissionList = new ArrayList< RuntimePermissionInfo >( 16 );


	// Predefined request code of Runtime Permission Library
	public static final int REQ_CODE_CALENDAR_GROUP = 1;
	public static final int REQ_CODE_CALENDAR_READ = 2;
	public static final int REQ_CODE_CALENDAR_WRITE = 3;

	// Custom request code of your app
	/**
	 * User's custom request codes are starting with 101.
	 */
	public static final int REQ_CODE_CUSTOM1 = 101;
	public static final int REQ_CODE_CUSTOM2 = 102;
	public static final int REQ_CODE_CUSTOM3 = 103;
	public static final int REQ_CODE_CUSTOM4 = 104;
	public static final int REQ_CODE_CUSTOM5 = 105;


	/**
	 * The first call creates the shared instance, and every later call returns that same object
	 * along with any entries added to it.
	 */
	public static RuntimePermissionList getInstance()
	{
		if ( instance == null )
		{
			instance = new RuntimePermissionList();
		}
		return instance;
	}


	public RuntimePermissionList()
	{
		// Predefined request code of Runtime Permission Library
		permissionList.add( new CalendarGroupPermission( REQ_CODE_CALENDAR_GROUP ) );
		permissionList.add( new CalendarReadPermission( REQ_CODE_CALENDAR_READ ) );
		permissionList.add( new CalendarWritePermission( REQ_CODE_CALENDAR_WRITE ) );
	}


	/**
	 * Appends without checking for a duplicate request code, so a duplicate code never reaches
	 * getPermissionInfoWith.
	 */
	public void add( RuntimePermissionInfo object )
	{
		permissionList.add( object );
	}


	/**
	 * Linear scan that returns the first entry whose code matches; for example, 2 yields the
	 * CalendarReadPermission seeded in the constructor.
	 */
	public RuntimePermissionInfo getPermissionInfoWith( int requestCode )
	{
		for ( RuntimePermissionInfo info : permissionList )
		{
			if ( info.getRequestCode() == requestCode )
			{
				return info;
			}
		}

		throw new IllegalArgumentException( "Your requesting code is not existing on the list" );
	}
}
