// Stand-in for the decoder SDK's com.honeywell.plugins.PluginResultListener (the SDK can't be had).
package com.honeywell.plugins;

/** Marks a listener for the results a plugin delivers; each plugin calls its own sub-interface. */
public interface PluginResultListener
{
}
