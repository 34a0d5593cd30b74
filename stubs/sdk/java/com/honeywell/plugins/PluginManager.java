// Stand-in for the decoder SDK's com.honeywell.plugins.PluginManager (the SDK can't be had).
package com.honeywell.plugins;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the registered plugins, starts and stops them with the preview and hands them what the
 * camera and the decoder produce. A plugin's failure is logged and does not reach the others.
 */
public class PluginManager
{
	private static final List<SwiftPlugin> plugins = new CopyOnWriteArrayList<SwiftPlugin>();
	private static final List<PluginMonitorEventListener> monitors = new CopyOnWriteArrayList<PluginMonitorEventListener>();
	/** True between startPlugins and stopPlugins; a plugin registered meanwhile starts at once. */
	private static boolean pluginsStarted = false;

	public static void addPluginMonitorEventListener(PluginMonitorEventListener listener)
	{
		if (listener != null && !monitors.contains(listener))
			monitors.add(listener);
	}

	public static void removePluginMonitorEventListener(PluginMonitorEventListener listener)
	{
		monitors.remove(listener);
	}

	public static List<SwiftPlugin> getPlugins()
	{
		return plugins;
	}

	public static void registerPlugin(SwiftPlugin plugin)
	{
		HSMLog.trace();
		if (plugin == null || plugins.contains(plugin))
			return;

		plugins.add(plugin);

		for (PluginMonitorEventListener monitor : monitors)
			monitor.onPluginAdded(plugin);

		if (pluginsStarted)
			start(plugin);
	}

	public static void unregisterPlugin(SwiftPlugin plugin)
	{
		HSMLog.trace();
		if (!plugins.remove(plugin))
			return;

		stop(plugin);

		for (PluginMonitorEventListener monitor : monitors)
			monitor.onPluginRemoved(plugin);
	}

	public static void removeAllPlugins()
	{
		for (SwiftPlugin plugin : plugins)
			unregisterPlugin(plugin);
	}

	public static void startPlugins()
	{
		HSMLog.trace();
		pluginsStarted = true;

		for (SwiftPlugin plugin : plugins)
			start(plugin);
	}

	public static void stopPlugins()
	{
		HSMLog.trace();
		pluginsStarted = false;

		for (SwiftPlugin plugin : plugins)
			stop(plugin);
	}

	private static void start(SwiftPlugin plugin)
	{
		if (plugin.started)
			return;

		plugin.started = true;
		try { plugin.onStart(); }
		catch (Exception e) { HSMLog.e(e); }
	}

	private static void stop(SwiftPlugin plugin)
	{
		if (!plugin.started)
			return;

		plugin.started = false;
		try { plugin.onStop(); }
		catch (Exception e) { HSMLog.e(e); }
	}

	/** Called by a plugin's finish(): the plugin stops and the monitors learn a result was found.
	 */
	static void onPluginResultFound(SwiftPlugin plugin)
	{
		HSMLog.trace();
		stop(plugin);

		for (PluginMonitorEventListener monitor : monitors)
			monitor.onPluginResultFound();
	}

	public static void onDecode(HSMDecodeResult[] results)
	{
		for (SwiftPlugin plugin : plugins)
		{
			if (plugin.started)
			{
				try { plugin.onDecode(results); }
				catch (Exception e) { HSMLog.e(e); }
			}
		}
	}

	public static void onDecodeFailed()
	{
		for (SwiftPlugin plugin : plugins)
		{
			if (plugin.started)
			{
				try { plugin.onDecodeFailed(); }
				catch (Exception e) { HSMLog.e(e); }
			}
		}
	}

	public static void onImage(byte[] image, int width, int height)
	{
		for (SwiftPlugin plugin : plugins)
		{
			if (plugin.started)
			{
				try { plugin.onImage(image, width, height); }
				catch (Exception e) { HSMLog.e(e); }
			}
		}
	}
}
