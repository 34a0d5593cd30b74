// Stand-in for the decoder SDK's com.honeywell.barcode.BarcodeBounds (the SDK can't be had).
package com.honeywell.barcode;

import android.graphics.Point;

/** The four corners of a barcode in the pixels of the image it was found in. */
public class BarcodeBounds
{
	private final Point topLeft;
	private final Point topRight;
	private final Point bottomRight;
	private final Point bottomLeft;
	private final int originalImageWidth;
	private final int originalImageHeight;

	/** Constructor
	 * @param corners x, y of the top-left, top-right, bottom-right and bottom-left corners
	 * @param imageWidth width of the image the corners lie in
	 * @param imageHeight height of the image the corners lie in
	 */
	public BarcodeBounds(int[] corners, int imageWidth, int imageHeight)
	{
		topLeft = new Point(corners[0], corners[1]);
		topRight = new Point(corners[2], corners[3]);
		bottomRight = new Point(corners[4], corners[5]);
		bottomLeft = new Point(corners[6], corners[7]);
		originalImageWidth = imageWidth;
		originalImageHeight = imageHeight;
	}

	public Point getTopLeft()
	{
		return topLeft;
	}

	public Point getTopRight()
	{
		return topRight;
	}

	public Point getBottomRight()
	{
		return bottomRight;
	}

	public Point getBottomLeft()
	{
		return bottomLeft;
	}

	public int getOriginalImageWidth()
	{
		return originalImageWidth;
	}

	public int getOriginalImageHeight()
	{
		return originalImageHeight;
	}
}
