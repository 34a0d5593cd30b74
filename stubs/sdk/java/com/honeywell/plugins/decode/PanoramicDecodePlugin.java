// Stand-in for the decoder SDK's com.honeywell.plugins.decode.PanoramicDecodePlugin (the SDK can't
// be had).
package com.honeywell.plugins.decode;

import android.content.Context;

import com.honeywell.plugins.DecodeBasePlugin;

/** A plugin that gathers results over several frames until it has the number it wants. */
public class PanoramicDecodePlugin extends DecodeBasePlugin
{
	private int decodeResultRequirement;

	/** Constructor
	 * @param decodeResultRequirement how many results the plugin gathers
	 */
	public PanoramicDecodePlugin(Context context, int decodeResultRequirement)
	{
		super(context);
		this.decodeResultRequirement = decodeResultRequirement;
	}

	public int getDecodeResultRequirement()
	{
		return decodeResultRequirement;
	}

	public void setDecodeResultRequirement(int decodeResultRequirement)
	{
		this.decodeResultRequirement = decodeResultRequirement;
	}
}
