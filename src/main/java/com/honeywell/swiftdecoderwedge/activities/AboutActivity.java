/*
 * Fills an about screen with fixed text resources, the app version read from the package manager,
 * a decoder version cut from the decoder library's report string, and the SDK API version. All of
 * this happens in onCreate, after the views are looked up. Back and up navigation both just finish
 * the activity. The action bar's up arrow is turned on only when the activity has an action bar.
 */
package com.honeywell.swiftdecoderwedge.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.swiftdecoderwedge.ApplicationKeyboard;
import com.honeywell.swiftdecoderwedge.R;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AboutActivity extends Activity
{
	
	private TextView aboutTitleView = null;
	private TextView aboutTextView = null;
	private TextView appVersionView = null;
	private TextView decoderVersionView = null;
	private TextView sdkVersionView = null;
	private TextView patentsTextView = null;
	private TextView patentsLinkView = null;
	
	/**
	 * The logger is keyed by the package name that ApplicationKeyboard stores when the application
	 * starts, which is before any activity is created.
	 */
	private final Logger logger = Logger.getLogger(ApplicationKeyboard.packageName);
	
	/**
	 * Finishes without calling super, which closes the screen just as the default back handling
	 * would.
	 */
	public void onBackPressed ()
	{
	    finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		this.setTitle(R.string.about_label);
		
		aboutTitleView     = (TextView) findViewById(R.id.honeywell_about_title);
		aboutTextView      = (TextView) findViewById(R.id.honeywell_about_text);
		appVersionView     = (TextView) findViewById(R.id.app_version);
		decoderVersionView = (TextView) findViewById(R.id.decoder_version);
		sdkVersionView     = (TextView) findViewById(R.id.sdk_version);
		patentsTextView    = (TextView) findViewById(R.id.patents_text);
		patentsLinkView = (TextView) findViewById(R.id.patents_link);

		String aTitle = getString(R.string.about_title);
		aboutTitleView.setText(aTitle);

		String aboutText = getString(R.string.about_text);
		aboutTextView.setText(aboutText);
		
		try
		{
			// Gather information directly from the application manifest
			String packageName = getApplicationContext().getPackageName();
			// Flags of 0 ask for no extra package details; versionName is the version declared in
			// the manifest.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
			String versionPrefix = getString(R.string.about_app_version);
			String appVersion = versionPrefix + " " + packageInfo.versionName;
			appVersionView.setText(appVersion);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			// If the package lookup fails, the error is only logged and the app version view keeps
			// its layout text.
			logger.log(Level.WARNING, "sendForgotPasswordHTTPRequest", ex);
		}

		// Get decoder versions from DecodeManager
		DecodeManager decodeManager = DecodeManager.getInstance(this);
		String reportDecodeVersion = decodeManager.ReportDecoderVersion(1);

		// Get the part that comes after the first colon
		String[] tokens = reportDecodeVersion.split(":");
		// split cuts at every colon, so tokens[1] is only the text between the first and second
		// colons: a report "A:B:C" shows "B". The report must contain at least one colon, or this
		// index throws.
		String dtkVersion = tokens[1];
		String decoderPrefix = getString(R.string.about_decoder_version);
		String decoderVersion = decoderPrefix + " " + dtkVersion;
		decoderVersionView.setText(decoderVersion);

		// Get the version from the APIVersion
		String sdkPrefix = getString(R.string.about_sdk_version);
		String sdkVersion = sdkPrefix + " " + HSMDecoder.getAPIVersion();
		sdkVersionView.setText(sdkVersion);

		//get patent info
		String pt= "Patent(s): ";
		patentsTextView.setText(pt);

		//get patent link
		String patentLink="https://vendor.example/Pages/patents.apx";
		patentsLinkView.setText(patentLink);


		// getActionBar returns null when the theme has no action bar, so the up arrow is enabled
		// only when one exists.
		ActionBar actionbar = getActionBar();
		if (actionbar != null)
		{	
	        actionbar.setDisplayHomeAsUpEnabled(true);
        }    
    }
	
	@Override
	public boolean onNavigateUp()
	{
		// Up navigation finishes this screen instead of opening a parent activity; returning true
		// marks it handled.
		finish(); 
		return true;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
}
