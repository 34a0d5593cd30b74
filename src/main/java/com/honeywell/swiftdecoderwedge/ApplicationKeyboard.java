/*
 * Records the package name at startup in a static field that other classes use to name their
 * loggers.
 */
package com.honeywell.swiftdecoderwedge;

import android.app.Application;

public class ApplicationKeyboard extends Application
{
	public static String packageName;

	@Override
	public void onCreate()
	{
		super.onCreate();
		packageName = getApplicationContext().getPackageName();
	}
}
