package com.honeywell.swiftdecoderwedge.plugin;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.plugins.PluginResultListener;

/**
 * PluginResultListener interface that allows results from a plugin to be captured.
 *
 */
public interface CustomDecodeResultListener extends PluginResultListener {

	/**
	 * Implemented by plugin result listeners to process the received result/s
	 *
	 * @param results delivered result array from plugin(s)
	 */
	void onResults(HSMDecodeResult[] results);
}
