// Stand-in for the decoder SDK's com.honeywell.plugins.decode.DecodeResultListener (the SDK can't
// be had).
package com.honeywell.plugins.decode;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

/** Gets the results the SDK's own plugins deliver. */
public interface DecodeResultListener extends PluginResultListener
{
	void onHSMDecodeResult(HSMDecodeResult[] results);
}
