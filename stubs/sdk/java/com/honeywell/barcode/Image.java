// Stand-in for the decoder SDK's com.honeywell.barcode.Image (the SDK can't be had).
package com.honeywell.barcode;

/** One luminance image: width × height bytes, one per pixel. */
public class Image
{
	public byte[] buffer;
	public int width;
	public int height;
}
