/*
 * Shows a signed-in user's operation history in a list. onCreate reads the saved profile and the
 * encrypted token from shared preferences and decrypts the token. Only if that succeeds does it
 * start a GET request for the user's operations, with this activity as the callback. onResponse
 * wraps the returned array in a JSON object, turns each entry into an OperationRecord appended to
 * the operations list, and attaches a new adapter on the UI thread.
 */
package com.honeywell.swiftdecoderwedge.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.honeywell.swiftdecoderwedge.ApplicationKeyboard;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;
import com.honeywell.swiftdecoderwedge.utils.OperationRecord;
import com.honeywell.swiftdecoderwedge.utils.UserAccount;
import com.honeywell.swiftdecoderwedge.utils.adapters.OperationListAdapter;
import com.honeywell.swiftdecoderwedge.utils.http.HttpMethod;
import com.honeywell.swiftdecoderwedge.utils.http.HttpRequestTask;
import com.honeywell.swiftdecoderwedge.utils.http.RequestCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountOperationActivity extends Activity implements RequestCallback
{
	private ListView operationListView;
	private OperationListAdapter adapter;
	private ArrayList<OperationRecord> operations;

	private String userId;

	private SharedPreferences preferences;

	private UserAccount loadUserProfile()
	{
		// The profile is stored as JSON text under this key; getString returns null when the key
		// is absent.
		String scanDataString = preferences.getString("Swift_Decoder_Wedge_User_ScanData", null);
		JSONObject userObject = null;
		try {
			userObject = new JSONObject(scanDataString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        // When parsing fails, the error is only printed and userObject stays null, yet it is still
        // passed to UserAccount.
        return new UserAccount(userObject);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_operation);
		
		//get result container

		operationListView  = (ListView) findViewById(R.id.operation_table);
		// Must be assigned before loadUserProfile runs, because that method reads this field.
		preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);

		//get account details from saved app

		UserAccount account = loadUserProfile();
		// The email becomes the path segment of the operations URL.
		userId = account.email;

		//initialize result for getting result

		operations = new ArrayList<OperationRecord>();
		// This adapter wraps the still-empty list and is not attached to the view; the list is
		// shown only once a response arrives.
		adapter = new OperationListAdapter(this, operations);
		
		String token = null;
	    String storedToken = preferences.getString("Swift_Decoder_Wedge_User_Token", null);
	    
	    try {
	        // If decryption throws, a toast shows the message and token stays null, so no request
	        // is sent below.
	        token = Encrypter.decrypt(storedToken, this);
	    }
	    catch (Exception e) {
	        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	    }

	    String cookie = preferences.getString("Swift_Decoder_Wedge_User_Session_Cookie", null);
	    String xsrfToken = preferences.getString("Swift_Decoder_Wedge_User_Xsrf_Token", null);

	    List<String> cookies = null;

	    // The list is built only when both the session cookie and the XSRF token are stored.
	    if ((cookie != null) && (xsrfToken != null))
	    {
	    	cookies = new ArrayList<String>();
	    	cookies.add(cookie);
	    	cookies.add(xsrfToken);
	    }

	    //request the user's operation history
	    if (token != null)
	    {
			String urlString = String.format("https://api.example/api/v1/operations/%s", userId);
		    URL url;
			try {
				url = new URL(urlString);
			    // Called with no body, no cookies and no tag; the result comes back through
			    // onResponse on this activity.
			    HttpRequestTask requestTask = new HttpRequestTask(token, null, HttpMethod.GET, this, null, null);
			    requestTask.execute(url);
			} catch (MalformedURLException e) {
				logger.log(Level.WARNING, "getOperationRequest", e);
			}
		}
	}

	@Override
	public final void onResponse(HttpMethod method, Boolean status, Object response, List<String> cookies, String tag) {
		// Only a successful GET changes the list; a failed one leaves it empty and shows nothing.
		if (method.equals(HttpMethod.GET)) {
			if (status) {
				//on response get result
				//get operation json array from response
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							// The response is expected to be a JSON array, for example
							// [{...},{...}], which becomes {"operations": [{...},{...}]} so
							// getJSONArray can read it.
							String jsonResult = "{\"operations\": " + response.toString() + "}";
							
							JSONObject jo = new JSONObject(jsonResult);
							JSONArray ja = jo.getJSONArray("operations");
							//iterate operation json array, get all 
							for (int i=0; i<ja.length(); i++) {
								JSONObject jsonOperationObject = ja.getJSONObject(i);
								// Every entry needs all five string fields. A missing field throws
								// JSONException, which ends the loop but keeps the records already
								// added.
								OperationRecord anOperationRecord = new OperationRecord(jsonOperationObject.getString("ip"),jsonOperationObject.getString("device"),jsonOperationObject.getString("opType"),jsonOperationObject.getString("opTimestamp"),jsonOperationObject.getString("userName"));
								operations.add(anOperationRecord);
							}
						} catch (JSONException ex) {
							logger.log(Level.WARNING, "getOperationJSON", ex);
						}
						
						//display all operations
						adapter = new OperationListAdapter(AccountOperationActivity.this, operations);
						operationListView.setAdapter(adapter);					
					}
				});
			}
		}
	}
	
	/**
	 * Declared after its use, but field initializers run when the instance is built, so the logger
	 * exists before onCreate.
	 */
	private final Logger logger = Logger.getLogger(ApplicationKeyboard.packageName);
}
