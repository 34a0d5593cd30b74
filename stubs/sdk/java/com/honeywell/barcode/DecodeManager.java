// Stand-in for the decoder SDK's com.honeywell.barcode.DecodeManager (the SDK can't be had): the
// decoding is handed on to ZXing, the licence server can't be had so every activation is refused.
package com.honeywell.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.honeywell.license.ActivationResult;
import com.honeywell.misc.HSMLog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/** Decodes luminance images and keeps the licence state, the enabled symbologies and the window.
 */
public class DecodeManager
{
	private static DecodeManager instance = null;
	/** Set only by setActivatedForTesting. */
	private static boolean activatedForTesting = false;

	/** The ZXing format of each symbology ZXing reads; the others find nothing. */
	private static final Map<Integer, BarcodeFormat> FORMATS = new LinkedHashMap<Integer, BarcodeFormat>();
	/** The constant name of each symbology, as results report it. */
	private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

	static
	{
		FORMATS.put(Symbology.CODABAR, BarcodeFormat.CODABAR);
		FORMATS.put(Symbology.CODE39, BarcodeFormat.CODE_39);
		FORMATS.put(Symbology.CODE93, BarcodeFormat.CODE_93);
		FORMATS.put(Symbology.CODE128, BarcodeFormat.CODE_128);
		FORMATS.put(Symbology.EAN8, BarcodeFormat.EAN_8);
		FORMATS.put(Symbology.EAN13, BarcodeFormat.EAN_13);
		FORMATS.put(Symbology.I25, BarcodeFormat.ITF);
		FORMATS.put(Symbology.RSS_14, BarcodeFormat.RSS_14);
		FORMATS.put(Symbology.RSS_EXPANDED, BarcodeFormat.RSS_EXPANDED);
		FORMATS.put(Symbology.UPCA, BarcodeFormat.UPC_A);
		FORMATS.put(Symbology.UPCE0, BarcodeFormat.UPC_E);
		FORMATS.put(Symbology.PDF417, BarcodeFormat.PDF_417);
		FORMATS.put(Symbology.AZTEC, BarcodeFormat.AZTEC);
		FORMATS.put(Symbology.DATAMATRIX, BarcodeFormat.DATA_MATRIX);
		FORMATS.put(Symbology.MAXICODE, BarcodeFormat.MAXICODE);
		FORMATS.put(Symbology.QR, BarcodeFormat.QR_CODE);

		try
		{
			for (Field field : Symbology.class.getFields())
				NAMES.put(field.getInt(null), field.getName());
		}
		catch (Exception e) { HSMLog.e(e); }
	}

	private final Set<Integer> enabledSymbologies = new TreeSet<Integer>(NAMES.keySet());
	private boolean decodingEnabled = true;
	private WindowMode windowMode = WindowMode.OFF;
	/** left, right, top, bottom in percent of the image; null until setWindow. */
	private int[] window = null;
	private String lastLMError = "";

	private DecodeManager()
	{
		HSMLog.trace();
	}

	public static synchronized DecodeManager getInstance(Context context)
	{
		if (instance == null)
			instance = new DecodeManager();

		return instance;
	}

	/** For tests only: puts the decoder in or out of the activated state. No app or SDK code calls
	 * this; the licence server can't be had, so activation itself always fails.
	 */
	public static void setActivatedForTesting(boolean activated)
	{
		activatedForTesting = activated;
	}

	public boolean isActivated()
	{
		return activatedForTesting;
	}

	private synchronized int refuse(String reason)
	{
		lastLMError = reason;
		HSMLog.e(reason);
		return ActivationResult.FAILED_LICENSE_REFUSED.getValue();
	}

	public int activate(String licenseKey)
	{
		HSMLog.trace();
		return refuse("License refused: no license server is available to accept the key");
	}

	/** The local server is not contacted: it can't be had either.
	 */
	public int activateWithLocalServer(String licenseKey, String localLicenseServerURL, byte[] uniqueID)
	{
		HSMLog.trace();
		return refuse("License refused: the local license server " + localLicenseServerURL + " is not available");
	}

	public int activateWithLocalFile(String licenseKey, byte[] activationFile)
	{
		HSMLog.trace();
		return refuse("License refused: the activation file is not accepted");
	}

	public int consumeLicenseResponse(Context context, String licenseKey, byte[] licenseResponse)
	{
		HSMLog.trace();
		return refuse("License refused: the license response is not accepted");
	}

	public synchronized String GetLastLMErrorString()
	{
		return lastLMError;
	}

	/** Builds the request a licence server would answer: the key, the device id and the model.
	 */
	public byte[] getLicenseRequest(Context context, String licenseKey)
	{
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String request = "key=" + licenseKey + ";device=" + deviceId + ";model=" + Build.MODEL;
		return request.getBytes(StandardCharsets.UTF_8);
	}

	/** @return "ZXing:" and the version of the ZXing library that decodes
	 */
	public String ReportDecoderVersion(int type)
	{
		String version = "unknown";
		try
		{
			InputStream in = BarcodeFormat.class.getResourceAsStream("/META-INF/maven/com.google.zxing/core/pom.properties");
			Properties properties = new Properties();
			properties.load(in);
			in.close();
			version = properties.getProperty("version", version);
		}
		catch (Exception e) { HSMLog.e(e); }

		return "ZXing:" + version;
	}

	public synchronized void enableDecoding(boolean enable)
	{
		decodingEnabled = enable;
	}

	public synchronized boolean isDecodingEnabled()
	{
		return decodingEnabled;
	}

	public synchronized void enableSymbology(int symbology)
	{
		enabledSymbologies.add(symbology);
	}

	public synchronized void disableSymbology(int symbology)
	{
		enabledSymbologies.remove(symbology);
	}

	/** Sets the decode window in percent of the image, used as the window mode says.
	 */
	public synchronized void setWindow(int left, int right, int top, int bottom)
	{
		window = new int[] { left, right, top, bottom };
	}

	public synchronized void setWindowMode(WindowMode mode)
	{
		windowMode = mode;
	}

	/** @return the window in pixels of a width × height image, or null when there is none
	 */
	private Rect getWindowRect(int width, int height)
	{
		if (windowMode == WindowMode.OFF || window == null)
			return null;

		Rect rect = new Rect(
				clamp(window[0] * width / 100, width), clamp(window[2] * height / 100, height),
				clamp(window[1] * width / 100, width), clamp(window[3] * height / 100, height));

		return (rect.width() > 0 && rect.height() > 0) ? rect : null;
	}

	private static int clamp(int value, int max)
	{
		return Math.max(0, Math.min(value, max));
	}

	/** Decodes a luminance image: width × height bytes, one per pixel.
	 * @return one result per barcode found, of the enabled symbologies, inside the window when one
	 * is set; empty while not activated or while decoding is disabled
	 */
	public synchronized HSMDecodeResult[] decode(byte[] image, int width, int height)
	{
		if (!isActivated() || !decodingEnabled || image == null)
			return new HSMDecodeResult[0];

		// The first enabled symbology of each format names its results.
		Map<BarcodeFormat, String> formats = new EnumMap<BarcodeFormat, String>(BarcodeFormat.class);
		for (Map.Entry<Integer, BarcodeFormat> entry : FORMATS.entrySet())
		{
			if (enabledSymbologies.contains(entry.getKey()) && !formats.containsKey(entry.getValue()))
				formats.put(entry.getValue(), NAMES.get(entry.getKey()));
		}

		if (formats.isEmpty())
			return new HSMDecodeResult[0];

		Rect window = getWindowRect(width, height);
		// Only WINDOWING decodes the window alone; CENTERING decodes all and filters below.
		Rect area = (window != null && windowMode == WindowMode.WINDOWING) ? window : new Rect(0, 0, width, height);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<BarcodeFormat>(formats.keySet()));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

		Result[] found;
		try
		{
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image, width, height,
					area.left, area.top, area.width(), area.height(), false);
			found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
		}
		catch (NotFoundException e)
		{
			return new HSMDecodeResult[0];
		}

		List<HSMDecodeResult> results = new ArrayList<HSMDecodeResult>();

		for (Result result : found)
		{
			Rect box = getBox(result.getResultPoints(), area.width(), area.height());

			if (windowMode == WindowMode.CENTERING && window != null && !Rect.intersects(window, box))
				continue;

			int[] corners = { box.left, box.top, box.right, box.top, box.right, box.bottom, box.left, box.bottom };
			results.add(new HSMDecodeResult(result.getText(), formats.get(result.getBarcodeFormat()),
					new BarcodeBounds(corners, width, height)));
		}

		return results.toArray(new HSMDecodeResult[results.size()]);
	}

	/** The box around the points ZXing found. A linear barcode gives points on one scan line only,
	 * so its box is widened to a band a quarter of its length high around that line. With no
	 * points the box is the whole area.
	 */
	private static Rect getBox(ResultPoint[] points, int width, int height)
	{
		if (points == null || points.length == 0)
			return new Rect(0, 0, width, height);

		float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;

		for (ResultPoint point : points)
		{
			if (point == null)
				continue;
			left = Math.min(left, point.getX());
			right = Math.max(right, point.getX());
			top = Math.min(top, point.getY());
			bottom = Math.max(bottom, point.getY());
		}

		if (left > right)
			return new Rect(0, 0, width, height);

		if (bottom - top < (right - left) / 4)
		{
			float middle = (top + bottom) / 2;
			top = middle - (right - left) / 8;
			bottom = middle + (right - left) / 8;
		}

		return new Rect(clamp(Math.round(left), width), clamp(Math.round(top), height),
				clamp(Math.round(right), width), clamp(Math.round(bottom), height));
	}
}
