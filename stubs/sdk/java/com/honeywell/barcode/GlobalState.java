// Stand-in for the decoder SDK's com.honeywell.barcode.GlobalState (the SDK can't be had).
package com.honeywell.barcode;

import android.content.Context;

public class GlobalState
{
	/** Finds a resource of the app by type and name, so the SDK needs no R class of its own.
	 * @return the resource id, 0 when there is none
	 */
	public static int getResId(Context context, String type, String name)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
