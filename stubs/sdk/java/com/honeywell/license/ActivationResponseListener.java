// Stand-in for the decoder SDK's com.honeywell.license.ActivationResponseListener (the SDK can't
// be had).
package com.honeywell.license;

/** Told the outcome of an asynchronous activation. */
public interface ActivationResponseListener
{
	void onActivationComplete(ActivationResult result);
}
