// Stand-in for the decoder SDK's com.honeywell.barcode.ImageUtils (the SDK can't be had).
package com.honeywell.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.honeywell.misc.HSMLog;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils
{
	/** Writes the bytes as they are to a file of that name in the external storage directory.
	 */
	public static void SaveRawImage(String fileName, byte[] data)
	{
		HSMLog.trace();
		try
		{
			File dir = Environment.getExternalStorageDirectory();
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			try { out.write(data); }
			finally { out.close(); }
		}
		catch (Exception e) { HSMLog.e(e); }
	}

	/** Makes a grey bitmap of part of a luminance image.
	 * @return null when there is no image or the part is empty
	 */
	public static Bitmap toBitmap(Image image, int left, int top, int width, int height)
	{
		if (image == null || image.buffer == null || width <= 0 || height <= 0)
			return null;

		int[] pixels = new int[width * height];

		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int lum = image.buffer[(top + y) * image.width + left + x] & 0xff;
				pixels[y * width + x] = Color.rgb(lum, lum, lum);
			}
		}

		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
