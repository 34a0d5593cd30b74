package com.honeywell.swiftdecoderwedge.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.honeywell.swiftdecoderwedge.ApplicationKeyboard;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.MessageType;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;
import com.honeywell.swiftdecoderwedge.utils.ToastHelper;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchConfigurationActivity extends Activity implements View.OnClickListener
{
	private final Logger logger = Logger.getLogger(ApplicationKeyboard.packageName);
	private Button saveButton;
	JSONArray configurations;
	int currentScanId, selectedConfigId;

	/**
	 * Back and Up both only finish, so nothing is stored unless Save was pressed first.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * On click for the Save button.
	 */
	@Override
	public void onClick(View v)
	{
		// Save button stores the selected configuration and closes the screen.
		if ( v == saveButton )
		{
			Log.i("SwitchConfiguration", "Click -> Save Config");
			// configurations is null when the stored list failed to parse in onCreate; Save then
			// does nothing and the screen stays open.
			if ( configurations != null )
			{
				try
				{
					// Finds the array position of the entry whose id matches selectedConfigId,
					// compared as text, so 3 is looked up as "3".
					int position = ScannerConfig.indexOfId(configurations, "" + selectedConfigId);

					// An out-of-range position makes getJSONObject throw; the catch below only
					// logs it, and the screen stays open.
					JSONObject c = configurations.getJSONObject(position);
					Log.i("SwitchConfiguration", "Save config " + selectedConfigId + ".");
					if ( !ScannerConfig.saveConfig(this, c) )
					{
						ToastHelper toastHelper = new ToastHelper(this);
						toastHelper.show(getResources().getString(R.string.error_backup_failed), Toast.LENGTH_LONG, MessageType.ERROR);
					}

					// The screen closes whether or not the save succeeded; the toast is the only
					// sign of a failure.
					finish();
				}
				catch ( JSONException ex )
				{ logger.log(Level.WARNING, "onClick", ex); }
			}
		}
	}

	/**
	 * Creates the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_switch_configuration_activity);
		this.setTitle("Settings");

		final SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
		TextView title = (TextView) findViewById(R.id.switch_configuration_title);

		title.setText(getResources().getString(R.string.switch_config_title));

		// Find the save button, and log event click
		saveButton = (Button) findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);

		// No stored list reads as an object without configurations.
		String configList = preferences.getString("Swift_Decoder_Wedge_User_ScanData", "{}");
		selectedConfigId = 0;
		try
		{
			// Expects a JSON object holding a "configurations" array; any parse failure goes to
			// the catch, which leaves configurations null.
			configurations = new JSONObject(configList).getJSONArray("configurations");
			// A missing stored id reads as 0.
			currentScanId = preferences.getInt("Swift_Decoder_Wedge_User_ScanData_Id", 0);
			Log.i("SwitchConfiguration", "currentScanId: " + currentScanId);

			// Load list of configurations on UI thread.
			runOnUiThread(new Runnable()
			{

				// onCreate already runs on the UI thread, so this body runs at once, before the
				// action bar is set up.
				@Override
				public void run()
				{
					// Parse the list of configurations
					final ArrayList<ScannerConfig> list = ScannerConfig.parseList(configurations);

					// If no configurations are found then display text.
					if ( list.size() == 0 )
					{
						Log.i("SwitchConfiguration", "No configurations!");
						findViewById(R.id.setup_no_config_instruction).setVisibility(View.VISIBLE);
					}
					else
					{
						// Checks the row whose configId equals the stored id; if several match,
						// the last wins, and with no match row 0 stays checked and selected.
						int checkedRow = 0;
						selectedConfigId = list.get(0).configId;
						for (int i = 0; i < list.size(); i++) if ( list.get(i).configId == currentScanId ) { checkedRow = i; selectedConfigId = currentScanId; }

						// Found list of configurations, so set up the list view.
						ListView userConfigsSwitch = (ListView) findViewById(R.id.user_configs_switch);
						ArrayAdapter<ScannerConfig> scannerConfigArrayAdapter = new ArrayAdapter<ScannerConfig>(SwitchConfigurationActivity.this,
								android.R.layout.simple_list_item_single_choice, list) {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View view = super.getView(position, convertView, parent);
								TextView textView = (TextView)view.findViewById(android.R.id.text1);
								Typeface myCustomFont = Typeface.createFromAsset(getAssets(),  "fonts/honeywell_sanstt_medium.ttf");
								textView.setTypeface(myCustomFont);
								textView.setTextColor(getResources().getColor(R.color.setup_text_dark));
								textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.setup_list_view_text_size));
								return view;
							}
						};
						userConfigsSwitch.setAdapter(scannerConfigArrayAdapter);
						userConfigsSwitch.setItemChecked(checkedRow, true);
						userConfigsSwitch.setOnItemClickListener(new ListView.OnItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								ScannerConfig item = list.get(position);
								// Stores the item's configId rather than the row position, because
								// onClick looks the entry up by id.
								selectedConfigId = item.configId;
							}
						});
					}
				}
			});
		}
		catch ( JSONException ex )
		{
			logger.log(Level.WARNING, "loadConfigurationsListView", ex);
			configurations = null;
		}

		// The following code sets the back button on the action bar.
		ActionBar actionBar = getActionBar();
		if ( actionBar != null )
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	@Override
	public void onStart() { super.onStart(); }

}
