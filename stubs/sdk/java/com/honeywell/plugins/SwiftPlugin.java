// Stand-in for the decoder SDK's com.honeywell.plugins.SwiftPlugin (the SDK can't be had).
package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.FrameLayout;

import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A plugin: a view shown over the camera preview that the PluginManager starts, stops and hands
 * the decode results. Subclasses inflate their own layouts into it and deliver to their result
 * listeners. It draws the centre aimer and the overlay text.
 */
public class SwiftPlugin extends FrameLayout
{
	/** Whether this plugin draws the centre aimer (when the decoder's aimer is on). */
	protected boolean enableAimer = true;
	/** Set by plugins that draw no centre aimer of their own. */
	protected boolean hideAimer = false;
	protected String overlayText = "";
	protected boolean hideOverlayText = false;
	/** Kept by the PluginManager: true between onStart and onStop. */
	boolean started = false;

	private final List<PluginResultListener> resultListeners = new CopyOnWriteArrayList<PluginResultListener>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int accentColor = Color.argb(255, 238, 49, 36);
	private boolean soundEnabled = true;
	private ToneGenerator toneGenerator = null;

	public SwiftPlugin(Context context)
	{
		super(context);
		// A FrameLayout draws nothing of its own unless told to.
		setWillNotDraw(false);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(30f);
	}

	public void onStart() {}

	public void onStop() {}

	public void onDestroy() {}

	public void onDecode(HSMDecodeResult[] results) {}

	public void onDecodeFailed() {}

	public void onImage(byte[] image, int imageWidth, int imageHeight) {}

	/** Null is ignored. */
	public void addResultListener(PluginResultListener listener)
	{
		if (listener != null && !resultListeners.contains(listener))
			resultListeners.add(listener);
	}

	public void removeResultListener(PluginResultListener listener)
	{
		resultListeners.remove(listener);
	}

	public List<PluginResultListener> getResultListeners()
	{
		return resultListeners;
	}

	/** Ends this plugin's run once it has its result: it is stopped and the PluginManager's
	 * monitors are told.
	 */
	public void finish()
	{
		HSMLog.trace();
		PluginManager.onPluginResultFound(this);
	}

	/** Releases the plugin: it is stopped, removed from the PluginManager and destroyed.
	 */
	public void dispose()
	{
		HSMLog.trace();
		PluginManager.unregisterPlugin(this);
		onDestroy();

		if (toneGenerator != null)
		{
			toneGenerator.release();
			toneGenerator = null;
		}
	}

	public void setText(String text)
	{
		overlayText = text;
		invalidate();
	}

	public void setTextColor(int color)
	{
		textPaint.setColor(color);
		invalidate();
	}

	public void setAccentColor(int color)
	{
		accentColor = color;
		invalidate();
	}

	protected int getAccentColor()
	{
		return accentColor;
	}

	public void enableAimer(boolean enable)
	{
		enableAimer = enable;
		invalidate();
	}

	/** Switches the camera's flash on or off. */
	public void enableFlash(boolean enable)
	{
		HSMDecoder.getInstance(getContext()).toggleFlash(enable);
	}

	public void enableSound(boolean enable)
	{
		soundEnabled = enable;
	}

	public boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	public void beepIfSoundEnabled()
	{
		if (!soundEnabled)
			return;

		try
		{
			if (toneGenerator == null)
				toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		}
		catch (Exception e) { HSMLog.e(e); }
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (enableAimer && !hideAimer && SwiftPluginHelper.isAimerEnabled())
			SwiftPluginHelper.drawAimer(canvas, getWidth() / 2, getHeight() / 2, Math.min(getWidth(), getHeight()) / 11);

		if (!hideOverlayText && overlayText != null)
		{
			float textWidth = textPaint.measureText(overlayText);
			canvas.drawText(overlayText, (getWidth() - textWidth) / 2, getHeight() * 3 / 4, textPaint);
		}
	}
}
