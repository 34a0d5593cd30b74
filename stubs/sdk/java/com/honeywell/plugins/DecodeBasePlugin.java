// Stand-in for the decoder SDK's com.honeywell.plugins.DecodeBasePlugin (the SDK can't be had).
package com.honeywell.plugins;

import android.content.Context;

/** Base of the plugins that deliver decode results; all it has comes from SwiftPlugin. */
public class DecodeBasePlugin extends SwiftPlugin
{
	public DecodeBasePlugin(Context context)
	{
		super(context);
	}
}
