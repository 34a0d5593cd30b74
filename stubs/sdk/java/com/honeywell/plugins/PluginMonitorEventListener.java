// Stand-in for the decoder SDK's com.honeywell.plugins.PluginMonitorEventListener (the SDK can't be
// had).
package com.honeywell.plugins;

/** Told by the PluginManager when plugins come and go and when one has found its result. */
public interface PluginMonitorEventListener
{
	void onPluginAdded(SwiftPlugin plugin);

	void onPluginRemoved(SwiftPlugin plugin);

	void onPluginResultFound();
}
