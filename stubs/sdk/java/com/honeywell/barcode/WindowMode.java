// Stand-in for the decoder SDK's com.honeywell.barcode.WindowMode (the SDK can't be had).
package com.honeywell.barcode;

/** How the decode window set with HSMDecoder.setWindow is applied. */
public enum WindowMode
{
	/** The window is ignored: the whole image is decoded. */
	OFF,
	/** The whole image is decoded; only barcodes at least partly inside the window are kept. */
	CENTERING,
	/** Only the window is decoded; the bounds are relative to its top-left corner. */
	WINDOWING
}
