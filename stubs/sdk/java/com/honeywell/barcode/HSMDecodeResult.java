// Stand-in for the decoder SDK's com.honeywell.barcode.HSMDecodeResult (the SDK can't be had).
package com.honeywell.barcode;

/** One decoded barcode: its data, the name of its symbology and where it lies in the image. */
public class HSMDecodeResult
{
	private final String barcodeData;
	private final String symbology;
	private BarcodeBounds barcodeBounds;

	public HSMDecodeResult(String barcodeData, String symbology, BarcodeBounds barcodeBounds)
	{
		this.barcodeData = barcodeData;
		this.symbology = symbology;
		this.barcodeBounds = barcodeBounds;
	}

	public String getBarcodeData()
	{
		return barcodeData;
	}

	/** @return the name of the Symbology constant, e.g. "CODE128"
	 */
	public String getSymbology()
	{
		return symbology;
	}

	public BarcodeBounds getBarcodeBounds()
	{
		return barcodeBounds;
	}

	public void setBarcodeBounds(BarcodeBounds barcodeBounds)
	{
		this.barcodeBounds = barcodeBounds;
	}
}
