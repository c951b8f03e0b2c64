/*
 * Pairs an array of Android permission names with the request code used when asking for them. The
 * single-name constructor wraps its argument in a one-element array, so every instance is read
 * through getPermissions as an array. Equality and hashing use the array contents and the code,
 * and equality also requires the exact same runtime class.
 */
package com.sec.android.widgetapp.SPlannerAppWidget.library.permission.model.base;

import java.util.Arrays;

/**
 * Base Model class for each permission
 *
 * 1) When you make model only for one Permission
 * {
 *  super( permission, requestCode );
 * }
 *
 * 2) When you make model for group Permission
 * {
 *  super( permissions, requestCode );
 *  }
 *
 */
public class RuntimePermissionInfo
{
	private String[] permissions;

	private int requestCode;


	public RuntimePermissionInfo( String permission, int requestCode )
	{
		this( new String[] { permission }, requestCode );
	}


	public RuntimePermissionInfo( String[] permissions, int requestCode )
	{
		// The array is stored as passed, and getPermissions returns this same reference, so later
		// writes to it by either side are visible here.
		this.permissions = permissions;
		this.requestCode = requestCode;
	}


	public int getRequestCode()
	{
		return this.requestCode;
	}


	public String[] getPermissions()
	{
		return this.permissions;
	}


	public void setRequestCode( int requestCode )
	{
		this.requestCode = requestCode;
	}


	@Override
	public boolean equals( Object o )
	{
		if ( this == o ) { return true; }
		// Because runtime classes must match, a CalendarReadPermission never equals a plain
		// RuntimePermissionInfo with the same name and code.
		if ( o == null || getClass() != o.getClass() ) { return false; }

		RuntimePermissionInfo that = (RuntimePermissionInfo)o;

		return requestCode == that.requestCode && Arrays.equals( permissions, that.permissions );
	}


	@Override
	public int hashCode()
	{
		// A null array hashes to 0; the code is then folded in with the usual multiplier of 31.
		int result = ( permissions != null ? Arrays.hashCode( permissions ) : 0 );
		result = 31 * result + requestCode;
		return result;
	}


	@Override
	public String toString()
	{
		return "RuntimePermissionInfo{" + "permissions=" + Arrays.toString( permissions ) + ", requestCode=" + requestCode + '}';
	}
}
