// Stand-in for the decoder SDK's com.honeywell.misc.HSMLog (the SDK can't be had): the SDK's log.
package com.honeywell.misc;

import android.util.Log;

/** Writes the SDK's log lines under one tag. */
public class HSMLog
{
	private static final String TAG = "HSMLog";

	public static void d(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void e(String msg)
	{
		Log.e(TAG, msg);
	}

	public static void e(Throwable e)
	{
		Log.e(TAG, String.valueOf(e), e);
	}

	/** Logs the name of the calling method.
	 */
	public static void trace()
	{
		// [0] is getStackTrace, [1] this method, [2] the caller.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack.length > 2)
			Log.v(TAG, stack[2].getClassName() + "." + stack[2].getMethodName());
	}
}
