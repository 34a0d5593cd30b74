// Stand-in for the decoder SDK's com.honeywell.plugins.SwiftPluginHelper (the SDK can't be had).
package com.honeywell.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Surface;
import android.view.WindowManager;

/** Converts between view and camera image coordinates and draws the aimer.
 *
 * The preview fills the view, stretched. The camera image is taken as a back camera mounted the
 * usual way (sensor turned 90 degrees), so with the screen at rotation 0 the image shows turned
 * 90 degrees clockwise: its left edge is the view's top.
 */
public class SwiftPluginHelper
{
	private static boolean aimerEnabled = true;
	private static int aimerColor = Color.RED;

	/** Set by HSMDecoder.enableAimer. */
	public static void enableAimer(boolean enable)
	{
		aimerEnabled = enable;
	}

	public static boolean isAimerEnabled()
	{
		return aimerEnabled;
	}

	/** Set by HSMDecoder.setAimerColor. */
	public static void setAimerColor(int color)
	{
		aimerColor = color;
	}

	/** @return the display rotation in degrees: 0, 90, 180 or 270
	 */
	public static int getScreenRotation(Context context)
	{
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		switch (manager.getDefaultDisplay().getRotation())
		{
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	/** How far the image is turned clockwise on the screen. */
	private static int getImageTurn(int screenRotation)
	{
		return (90 - screenRotation + 360) % 360;
	}

	/** Maps an image point to the view.
	 */
	public static Point imgCoordToViewCoord(Point point, int viewWidth, int viewHeight, int imageWidth, int imageHeight, int screenRotation)
	{
		int turn = getImageTurn(screenRotation);
		boolean sideways = (turn == 90 || turn == 270);
		// The turned image's size and the point in it.
		float turnedWidth = sideways ? imageHeight : imageWidth;
		float turnedHeight = sideways ? imageWidth : imageHeight;
		float x, y;

		switch (turn)
		{
			case 90:
				x = imageHeight - point.y;
				y = point.x;
				break;
			case 180:
				x = imageWidth - point.x;
				y = imageHeight - point.y;
				break;
			case 270:
				x = point.y;
				y = imageWidth - point.x;
				break;
			default:
				x = point.x;
				y = point.y;
				break;
		}

		return new Point(Math.round(x * viewWidth / turnedWidth), Math.round(y * viewHeight / turnedHeight));
	}

	/** Maps a view point to the image: the reverse of imgCoordToViewCoord.
	 */
	public static Point convertScreenToImage(Point point, int viewWidth, int viewHeight, int imageWidth, int imageHeight, int screenRotation)
	{
		if (viewWidth <= 0 || viewHeight <= 0)
			return new Point(0, 0);

		int turn = getImageTurn(screenRotation);
		boolean sideways = (turn == 90 || turn == 270);
		float x = (float) point.x * (sideways ? imageHeight : imageWidth) / viewWidth;
		float y = (float) point.y * (sideways ? imageWidth : imageHeight) / viewHeight;

		switch (turn)
		{
			case 90:
				return new Point(Math.round(y), Math.round(imageHeight - x));
			case 180:
				return new Point(Math.round(imageWidth - x), Math.round(imageHeight - y));
			case 270:
				return new Point(Math.round(imageWidth - y), Math.round(x));
			default:
				return new Point(Math.round(x), Math.round(y));
		}
	}

	/** Draws a cross of the aimer colour centred on x, y, reaching size from the centre.
	 */
	public static void drawAimer(Canvas canvas, int x, int y, int size)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(aimerColor);
		paint.setStrokeWidth(3f);
		canvas.drawLine(x - size, y, x + size, y, paint);
		canvas.drawLine(x, y - size, x, y + size, paint);
	}
}
