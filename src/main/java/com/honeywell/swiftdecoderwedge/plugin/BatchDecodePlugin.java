package com.honeywell.swiftdecoderwedge.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;
import com.honeywell.plugins.ar.ARFrame;
import com.honeywell.plugins.decode.PanoramicDecodePlugin;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.BarcodeResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Panoramic decode plugin that gathers a batch of results and, if configured,
 * lets the user select which of them are delivered.
 */
public final class BatchDecodePlugin extends PanoramicDecodePlugin implements View.OnClickListener {

	private final HSMDecoder decoder;
	private final SharedPreferences preferences;
	private final Button confirmButton;
	private ListView resultList;
	private Context context;
	private int viewWidth;
	private int viewHeight;

	// Trace the different buttons created by the plugin
	private Button flashButton;
	private Button beepButton;

	// Flash and Beep configurations
	private boolean flashOn;
	private boolean soundEnabled;
	private String flashMode;
	private String beepMode;

	// Allow the plugin to perform batch selection, if configured
	private boolean batchSelection;

	// Results returned from the Multi-Decode as well as cache
	private Hashtable<String, String> resultIds;
	private List<ARFrame> frames;
	private List<HSMDecodeResult> results;
	// Image files for the batch decode results
	private List<Bitmap> barcodeImages;

	/**
	 * The base class is built with a fixed argument of 1; the batch size is set separately in
	 * onStart from preferences.
	 */
	public BatchDecodePlugin(final Context context) {
		super(context, 1);
		inflate(context, R.layout.custom_plugin, this);

		decoder = HSMDecoder.getInstance(context);

		flashButton = findViewById(R.id.flashButton);
		beepButton = findViewById(R.id.beepButton);

		confirmButton = findViewById(R.id.confirmResultButton);
		confirmButton.setOnClickListener(this);

		preferences = context.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
		this.context = context;
	}

	/**
	 * Delivers decode results to all attached plugin result listeners.
	 *
	 * @param results array of HSMDecodeResult to be delivered
	 */
	private void deliverResults(final HSMDecodeResult[] results) {
		// The plugin is finished before listeners are notified. Every attached listener must
		// implement CustomDecodeResultListener, or the cast throws ClassCastException.
		finish();

		for (final PluginResultListener l: getResultListeners()) {
			((CustomDecodeResultListener)l).onResults(results);
		}
	}


	/**
	 * Show the list of results in order to be selected
	 *
	 * @param res the Multi-decode results to be displayed
	 */
	private void showResults(final List<HSMDecodeResult> res) {
		Log.i("Plugin", "Display List of Result");
		// Stop decoding while the result list is shown
		decoder.enableDecoding(false);
		// resultList is assigned only here, so the confirm branch of onClick depends on this
		// method having run.
		resultList = findViewById(R.id.results);
		final View v = findViewById(R.id.custom_plugin_list);

		// Load the barcode data into an adapter and display the list of results
		final ArrayList<BarcodeResult> data = new ArrayList<>();
		for (int z = 0; z < res.size(); z++) {
			data.add(new BarcodeResult(res.get(z)));
		}
		// The multiple-choice layout gives each row a checkbox. getView recolors the text on every
		// call, so recycled rows keep the same color.
		resultList.setAdapter(new ArrayAdapter<BarcodeResult>(context, android.R.layout.simple_list_item_multiple_choice, data) {
			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				final TextView tv = view.findViewById(android.R.id.text1);
				tv.setTextColor(getResources().getColor(R.color.setup_text_dark));
				return view;
			}
		});
		// Select all the results, by default
		for (int z = 0; z < res.size(); z++) {
			resultList.setItemChecked(z, true);
		}

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				Log.i("Plugin", "index clicked: "+String.valueOf(position));
			}
		});

		// Only the selection list stays visible; the flash and beep buttons are hidden until the
		// plugin is started again.
		beepButton.setVisibility(View.GONE);
		flashButton.setVisibility(View.GONE);
		v.setVisibility(View.VISIBLE);
	}


	@Override
	public void onClick(final View v) {
		if (v == beepButton) {
			Log.i("Plugin", "beepButton");
			soundEnabled = !soundEnabled;

			if (beepMode.equals("USER")) {
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("Swift_Decoder_Wedge_Last_Beep_User_Config", soundEnabled);
				editor.apply();
			}

			enableSound(soundEnabled);
			if (soundEnabled) {
				beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_on));
			} else {
				beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_off));
			}
		} else if (v == flashButton) {
			Log.i("Plugin", "flashButton");
			flashOn = !flashOn;

			if (flashMode.equals("USER")) {
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", flashOn);
				editor.apply();
			}

			decoder.toggleFlash(flashOn);
			if (flashOn) {
				flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_light));
			} else {
				flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_nolight));
			}
		} else if (v == confirmButton) {
			Log.i("Plugin", "valid Button");
			// Get the selected results in the result list.
			final ArrayList<HSMDecodeResult> selectedResults = new ArrayList<>();
			// Checked state comes from the list filled in showResults, whose rows follow the order
			// of results.
			final SparseBooleanArray checkedItems = resultList.getCheckedItemPositions();
			for (int x = 0; x < checkedItems.size(); x++) {
				if (checkedItems.valueAt(x)) {
					selectedResults.add(results.get(x));
				}
			}
			// An empty selection still delivers, as a zero-length array.
			deliverResults(selectedResults.toArray(new HSMDecodeResult[0]));
		}
	}

	@Override
	public void onDecode(final HSMDecodeResult[] panoramicResults) {
		boolean performFilter;
		HSMDecodeResult[] filteredResults;

		performFilter = preferences.getBoolean("Swift_Decoder_Wedge_Intelligent_Scan_Decode", false);

		// Apply the intelligent scan filter, if configured
		final String filter = preferences.getString("Swift_Decoder_Wedge_Intelligent_Scan_Filter", null);
		// The filter runs only when it is switched on and a pattern is stored; otherwise the raw
		// array passes through.
		if (performFilter && filter != null) {
			filteredResults = BarcodeResult.filterByPattern(filter, panoramicResults);
		} else {
			filteredResults = panoramicResults;
		}

		// Nothing to process
		if (filteredResults == null)	return;

		// The base class receives the filtered array, not the raw one.
		super.onDecode(filteredResults);

		try {
			// onStart must run first, because it creates results, frames and resultIds. Once the
			// batch is full, later decodes are ignored until the next onStart.
			if (results.size() >= getDecodeResultRequirement()) {
				return;
			}

			//Work through the results
			for (final HSMDecodeResult result : filteredResults) {
				// Skip empty entries
				if (result == null) continue;

				// Compute the barcode corners in view coordinates
				final BarcodeBounds bounds = result.getBarcodeBounds();
				final int originalWidth = bounds.getOriginalImageWidth();
				final int originalHeight = bounds.getOriginalImageHeight();
				final int screenRotation = SwiftPluginHelper.getScreenRotation(context);
				Point tl, tr, bl, br;

				// viewWidth and viewHeight come from the last onDraw and stay 0 until the view has
				// been drawn.
				tl = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopLeft(), viewWidth, viewHeight, originalWidth, originalHeight, screenRotation);
				tr = SwiftPluginHelper.imgCoordToViewCoord(bounds.getTopRight(), viewWidth, viewHeight, originalWidth, originalHeight, screenRotation);
				bl = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomLeft(), viewWidth, viewHeight, originalWidth, originalHeight, screenRotation);
				br = SwiftPluginHelper.imgCoordToViewCoord(bounds.getBottomRight(), viewWidth, viewHeight, originalWidth, originalHeight, screenRotation);

				// Uniquely identify each ARFrame based on the symbology and data, to allow ARFrame tracking
				final String idHash = result.getBarcodeData() + result.getSymbology();
				// Ids are kept as strings and parsed back, so the same key always maps to the same
				// number for the whole session.
				final String cachedId = resultIds.get(idHash);
				Integer id;
				if (cachedId != null) {
					id = Integer.parseInt(cachedId);
				} else {
					// New ids are size + 1, so they start at 1 and grow by one per distinct key:
					// the first key gets 1, the second 2.
					id = resultIds.size() + 1;
					resultIds.put(idHash, id.toString());
				}

				ARFrame frame = new ARFrame(result, tl, tr, bl, br, id);
				// A frame is added for every non-null result, duplicates included.
				frames.add(frame);

				//Check for duplicates
				final String data = result.getBarcodeData();
				final String symbology = result.getSymbology();
				// A result counts as a duplicate when both symbology and data match a result
				// already kept.
				boolean duplicate = false;
				for (final HSMDecodeResult barcodeResult : results) {
					final String saved = barcodeResult.getSymbology();
					final String savedD = barcodeResult.getBarcodeData();
					if (saved.equals(symbology) && savedD.equals(data)) {
						duplicate = true;
						break;
					}
				}

				// Not a duplicate and still gathering results?
				if (!duplicate && results.size() < getDecodeResultRequirement()) {
					// Beep for the new result
					beepIfSoundEnabled();

					// results and barcodeImages grow together, so index i in one matches index i
					// in the other.
					results.add(result);
					// Keep the barcode image for each result
					barcodeImages.add(decoder.getLastBarcodeImage(result.getBarcodeBounds()));
				}

				// Done gathering results?
				if (results.size() >= getDecodeResultRequirement()) {
					// With selection enabled, the user confirms through the list; otherwise the
					// whole batch goes straight to the listeners.
					if (batchSelection) {
						showResults(results);
					} else {
						deliverResults(results.toArray(new HSMDecodeResult[results.size()]));
					}
					// The batch is full, so the rest of this array is not gathered.
					break;
				}
			}
		} catch (final Exception ex) {
			// Exceptions are logged and not rethrown, so a failing result stops processing of this
			// array only.
			HSMLog.e(ex);
		}
	}

	@Override
	public void onDecodeFailed() {
		super.onDecodeFailed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// The size is saved here for mapping coordinates in onDecode.
		viewWidth = getWidth();
		viewHeight = getHeight();
	}

	@Override
	public void onImage(final byte[] image, final int width, final int height) {
		super.onImage(image, width, height);
	}

	@Override
	public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Visibility of the flash button
		int visible = View.GONE;

		// "USER" shows the button and restores the last choice, defaulting to on. "ON" forces the
		// flash. Any other value disables it. A null value leaves the flash as it is.
		flashMode = preferences.getString("Swift_Decoder_Wedge_Flash_Light_On_Decode", null);

		if (flashMode != null) {
			switch (flashMode) {
				case "USER":
					visible = View.VISIBLE;
					// The click listener is attached only in USER mode, so onClick can rely on
					// flashMode being non-null.
					flashButton.setOnClickListener(this);
					final boolean lastUserConfig = preferences.getBoolean("Swift_Decoder_Wedge_Last_Flash_User_Config", true);
					enableFlash(lastUserConfig);
					decoder.toggleFlash(lastUserConfig);
					break;
				case "ON":
					enableFlash(true);
					decoder.toggleFlash(true);
					break;
				default:
					enableFlash(false);
					break;
			}
		}
		// The icon follows the decoder's actual flash state, also when a restart turned it off.
		flashOn = decoder.isFlashToggled();
		if (flashOn) {
			flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_light));
		} else {
			flashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flash_icon_nolight));
		}
		flashButton.setVisibility(visible);

		// Configure the decode sound and the visibility of the beep button
		visible = View.GONE;
		beepMode = preferences.getString("Swift_Decoder_Wedge_Beep_On_Decode", null);
		if (beepMode != null) {
			switch (beepMode) {
				case "USER":
					visible = View.VISIBLE;
					// As with the flash, beepMode is non-null whenever the beep click branch runs.
					beepButton.setOnClickListener(this);
					final boolean lastUserConfig = preferences.getBoolean("Swift_Decoder_Wedge_Last_Beep_User_Config", true);
					enableSound(lastUserConfig);
					break;
				case "ON":
					enableSound(true);
					break;
				default:
					enableSound(false);
					break;
			}
		}
		soundEnabled = isSoundEnabled();
		if (soundEnabled) {
			beepButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.speaker_on));
		}
		beepButton.setVisibility(visible);

		// A missing count means batches of one result.
		final int batchCount = preferences.getInt("Swift_Decoder_Wedge_Batch_Count", 1);
		setDecodeResultRequirement(batchCount);
		batchSelection = preferences.getBoolean("Swift_Decoder_Wedge_Batch_Selection", false);
		// Ids, frames, results and images restart from empty on every start.
		resultIds = new Hashtable<>();
		frames = new ArrayList<>();
		results = new ArrayList<>();
		barcodeImages = new ArrayList<>();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
