// Stand-in for the decoder SDK's com.honeywell.plugins.ar.ARFrame (the SDK can't be had).
package com.honeywell.plugins.ar;

import android.graphics.Point;

import com.honeywell.barcode.HSMDecodeResult;

/** A decode result with its outline in view coordinates and an id that tracks it across frames.
 */
public class ARFrame
{
	private final HSMDecodeResult result;
	private final Point[] outline;
	private final int id;

	public ARFrame(HSMDecodeResult result, Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, int id)
	{
		this.result = result;
		// In drawing order, around the barcode.
		this.outline = new Point[] { topLeft, topRight, bottomRight, bottomLeft };
		this.id = id;
	}

	public HSMDecodeResult getResult()
	{
		return result;
	}

	public Point[] getOutline()
	{
		return outline;
	}

	public int getId()
	{
		return id;
	}

	/** @return whether the point lies in the box around the outline
	 */
	public boolean contains(float x, float y)
	{
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;

		for (Point point : outline)
		{
			left = Math.min(left, point.x);
			right = Math.max(right, point.x);
			top = Math.min(top, point.y);
			bottom = Math.max(bottom, point.y);
		}

		return x >= left && x <= right && y >= top && y <= bottom;
	}
}
