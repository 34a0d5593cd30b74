// Stand-in for the decoder SDK's com.honeywell.plugins.ar.AugmentedRealityPlugin (the SDK can't be
// had).
package com.honeywell.plugins.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPlugin;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.decode.DecodeResultListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Outlines the barcodes of the last decoded frame. With selection enabled, a touch inside an
 * outline delivers that result to the listeners, which must be DecodeResultListeners, and
 * finishes the plugin. A frame with no decode clears the outlines.
 */
public class AugmentedRealityPlugin extends SwiftPlugin
{
	private final boolean selectionEnabled;
	private final List<ARFrame> frames = new CopyOnWriteArrayList<ARFrame>();
	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Constructor
	 * @param selectionEnabled whether a touch on an outline selects its result
	 */
	public AugmentedRealityPlugin(Context context, Boolean selectionEnabled)
	{
		super(context);
		this.selectionEnabled = selectionEnabled;
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(5f);
	}

	@Override
	public void onDecode(HSMDecodeResult[] results)
	{
		super.onDecode(results);
		frames.clear();

		if (results != null)
		{
			int rotation = SwiftPluginHelper.getScreenRotation(getContext());

			for (int i = 0; i < results.length; i++)
			{
				if (results[i] == null)
					continue;

				BarcodeBounds bounds = results[i].getBarcodeBounds();
				int imageWidth = bounds.getOriginalImageWidth();
				int imageHeight = bounds.getOriginalImageHeight();

				Point topLeft = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopLeft(), getWidth(), getHeight(), imageWidth, imageHeight, rotation);
				Point topRight = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopRight(), getWidth(), getHeight(), imageWidth, imageHeight, rotation);
				Point bottomLeft = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomLeft(), getWidth(), getHeight(), imageWidth, imageHeight, rotation);
				Point bottomRight = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomRight(), getWidth(), getHeight(), imageWidth, imageHeight, rotation);

				frames.add(new ARFrame(results[i], topLeft, topRight, bottomLeft, bottomRight, i + 1));
			}
		}

		postInvalidate();
	}

	@Override
	public void onDecodeFailed()
	{
		super.onDecodeFailed();
		frames.clear();
		postInvalidate();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		frames.clear();
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		outlinePaint.setColor(getAccentColor());

		for (ARFrame frame : frames)
		{
			Point[] outline = frame.getOutline();

			for (int i = 0; i < outline.length; i++)
			{
				Point from = outline[i];
				Point to = outline[(i + 1) % outline.length];
				canvas.drawLine(from.x, from.y, to.x, to.y, outlinePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!selectionEnabled || event.getActionMasked() != MotionEvent.ACTION_DOWN)
			return super.onTouchEvent(event);

		for (ARFrame frame : frames)
		{
			if (frame.contains(event.getX(), event.getY()))
			{
				HSMLog.d("Selected: " + frame.getResult().getBarcodeData());
				HSMDecodeResult[] selected = new HSMDecodeResult[] { frame.getResult() };
				beepIfSoundEnabled();
				// finish() clears the outlines, so the selection is taken first.
				finish();

				for (PluginResultListener listener : getResultListeners())
					((DecodeResultListener) listener).onHSMDecodeResult(selected);

				return true;
			}
		}

		return super.onTouchEvent(event);
	}
}
