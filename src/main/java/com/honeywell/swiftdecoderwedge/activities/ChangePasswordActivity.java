/*
 * Lets a signed-in user change their password. onCreate wires the three password fields, three
 * show/hide toggles and the change button to onClick, and reads the organization id, email and
 * name from the saved profile. On the change button, onClick checks that the confirm field matches
 * the new one and decrypts the stored token. It then sends a PUT with the name, old password and
 * new password; if the token cannot be decrypted, it clears the session and opens the login
 * screen. On success, onResponse rebuilds the stored token from the email and new password,
 * encrypts and saves it, and closes the screen; on failure it shows an error toast.
 */
package com.honeywell.swiftdecoderwedge.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.honeywell.swiftdecoderwedge.ApplicationKeyboard;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;
import com.honeywell.swiftdecoderwedge.utils.MessageType;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;
import com.honeywell.swiftdecoderwedge.utils.ToastHelper;
import com.honeywell.swiftdecoderwedge.utils.UserAccount;
import com.honeywell.swiftdecoderwedge.utils.http.HttpMethod;
import com.honeywell.swiftdecoderwedge.utils.http.HttpRequestTask;
import com.honeywell.swiftdecoderwedge.utils.http.RequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity implements View.OnClickListener,RequestCallback
{
	private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
	private View changeButton;
    /**
     * Each flag is true while its field shows plain text; onClick flips it after swapping the
     * transformation.
     */
    private boolean oldPasswordVisible;
    private boolean newPasswordVisible;
    private boolean confirmPasswordVisible;
	private Button showOldPassButton;
	private Button showNewPassButton;
	private Button showConfirmPassButton;
	private SharedPreferences preferences;
	
	
	/**
	 * The organization id and email form the request URL, and the name goes into the request body.
	 */
	private int organizationId;
	private String userId, userName;
	/**
	 * Set only when a request is sent and read in onResponse to rebuild the token, so it must hold
	 * the password that was actually submitted.
	 */
	private String newPassword;
	
	/**
	 * Failure is logged, not printed, unlike the same helper in AccountOperationActivity; a null
	 * object still reaches UserAccount.
	 */
	private UserAccount loadUserProfile()
	{
		String scanDataString = preferences.getString("Swift_Decoder_Wedge_User_ScanData", null);
		JSONObject userObject = null;
		try {
			userObject = new JSONObject(scanDataString);
		} catch (JSONException e) {
			logger.log(Level.WARNING, "getVendorUser", e);
		}
        
        return new UserAccount(userObject);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pass_activity);
		
		oldPasswordInput = (EditText)findViewById(R.id.input_old_password);
		newPasswordInput = (EditText)findViewById(R.id.input_new_password);  
		confirmPasswordInput = (EditText)findViewById(R.id.input_confirm_password);
		oldPasswordVisible = false;
		showOldPassButton = (Button)findViewById(R.id.btn_show_old_pass);
		showOldPassButton.setOnClickListener(this);
		newPasswordVisible = false;
		showNewPassButton = (Button)findViewById(R.id.btn_show_new_pass);
		showNewPassButton.setOnClickListener(this);  
		confirmPasswordVisible = false;
		showConfirmPassButton = (Button)findViewById(R.id.btn_show_confirm_pass);  
		showConfirmPassButton.setOnClickListener(this);
		changeButton = findViewById(R.id.btn_change_pass);
		changeButton.setOnClickListener(this);
		
		// These views drop touches while another window covers them.
		oldPasswordInput.setFilterTouchesWhenObscured(true);  
		newPasswordInput.setFilterTouchesWhenObscured(true); 
		confirmPasswordInput.setFilterTouchesWhenObscured(true);
		changeButton.setFilterTouchesWhenObscured(true);

		// Must be set before loadUserProfile on the next line, which reads this field.
		preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
		
		UserAccount account = loadUserProfile();
		organizationId = account.organizationId;
		userId = account.email;
		userName = account.name;
	}
	
	@Override
	public void onBackPressed ()
	{
	    finish();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onClick(View v)
	{
		// Views are matched by identity against the stored references to tell which button was
		// pressed.
		if (v == changeButton)
		{
			boolean isValid = true;
			// This local shadows the field of the same name; the field is filled only just before
			// sending.
			String newPassword = newPasswordInput.getText().toString();
			String confirmPassword = confirmPasswordInput.getText().toString();
			

			//validate if the second new password is like the first new password
			if (confirmPassword.isEmpty() || !confirmPassword.equals(newPassword))
			{
				isValid = false;
				confirmPasswordInput.setError(getResources().getString(R.string.error_notsame_password));
			}
			else
			{
				// Clears an error left by an earlier failed attempt.
				confirmPasswordInput.setError(null);
			}
			
			//update password request is valid
			if (isValid)
			{

			    String token = null;
			    // This local shadows the preferences field and is read for the token and cookies
			    // below.
			    SharedPreferences preferences = this.getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
			    String storedToken = preferences.getString("Swift_Decoder_Wedge_User_Token", null);
			   
			    try {
			        // On failure the catch clears the token, cookies and scanner settings and
			        // opens the login screen. finish() does not leave onClick, but token stays
			        // null, so no request is sent.
			        token = Encrypter.decrypt(storedToken, this);
			    }
			    catch (Exception e) {
			    	//the stored token could not be read, so sign out and go to login page
			        preferences = this.getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
			        SharedPreferences.Editor spe = preferences.edit();

			        HttpRequestTask.clearCookies();

			        spe.remove("Swift_Decoder_Wedge_User_Token");
			        spe.apply();
			        
			        ScannerConfig.clearPreferences(this);

			        Intent loginIntent = new Intent(this, LoginActivity.class);
			        startActivity(loginIntent);
			        finish();
			    }
			    
			    String sessionCookie = preferences.getString("Swift_Decoder_Wedge_User_Session_Cookie", null);
			    String xsrfToken = preferences.getString("Swift_Decoder_Wedge_User_Xsrf_Token", null);

			    List<String> cookies = null;

			    // Cookies are passed only when both values are stored; otherwise the request gets
			    // null.
			    if ((sessionCookie != null) && (xsrfToken != null))
			    {
			    	cookies = new ArrayList<String>();
			    	cookies.add(sessionCookie);
			    	cookies.add(xsrfToken);
			    }

			    //send the password change request
			    if (token != null)
			    {
					String oldPassword = oldPasswordInput.getText().toString();
				    // Read from the confirm field, which equals the new-password field once
				    // validation has passed.
				    this.newPassword = confirmPasswordInput.getText().toString();
					String userProfileString = "{\"name\":%s,\n\"oldPassword\":%s,\n\"password\":%s\n}";
					String userString = String.format(userProfileString, JSONObject.quote(userName), JSONObject.quote(oldPassword), JSONObject.quote(this.newPassword));

					// The int organization id is formatted with %s and becomes its decimal text.
					String urlString = String.format("https://api.example/api/v1/organizations/%s/users/%s", organizationId, userId);
				    JSONObject bodyObject = null;
				    URL url;
					try {
						bodyObject = new JSONObject(userString);
						url = new URL(urlString);
						// PUT with the JSON body and the cookie list; the answer arrives in
						// onResponse.
						HttpRequestTask requestTask = new HttpRequestTask(token, bodyObject, HttpMethod.PUT, this, cookies, null);
					    requestTask.execute(url);
					} catch (JSONException e) {
						// A body or URL error is only logged, and no request is sent.
						Log.e("ChangePasswordActivity", e.getMessage());
					} catch (MalformedURLException e) {
						Log.e("ChangePasswordActivity", e.getMessage());
					}
				}
			}
		} 
		else if (v == showOldPassButton)
		{
			if (!oldPasswordVisible)
			{
				// HideReturnsTransformationMethod shows the text plainly, while
				// PasswordTransformationMethod masks it; the button label flips to match.
				oldPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				showOldPassButton.setText(R.string.hide_password_text);
			}
			else
			{
				oldPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				showOldPassButton.setText(R.string.show_password_text);
			}
			oldPasswordVisible = !oldPasswordVisible;
		}
		else if (v == showNewPassButton)
		{
			// Same toggle as the old-password button, applied to the new-password field.
			if (!newPasswordVisible)
			{
				newPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				showNewPassButton.setText(R.string.hide_password_text);
			}
			else
			{
				newPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				showNewPassButton.setText(R.string.show_password_text);
			}
			newPasswordVisible = !newPasswordVisible;
		}
		else if (v == showConfirmPassButton)
		{
			// Same toggle again, for the confirm field.
			if (!confirmPasswordVisible)
			{
				confirmPasswordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				showConfirmPassButton.setText(R.string.hide_password_text);
			}
			else
			{
				confirmPasswordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
				showConfirmPassButton.setText(R.string.show_password_text);
			}
			confirmPasswordVisible = !confirmPasswordVisible;
		}
	}

	@Override
	public final void onResponse(HttpMethod method, Boolean status, Object response, List cookies, String tag) {
		Log.i("ChangePasswordActivity", "" + response);
		
		// Only PUT responses are handled, and the status alone chooses between the success and
		// error paths.
		if (method.equals(HttpMethod.PUT)) {
			if (status) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String userNamePassword = userId + ":" + newPassword;

						//Base64 encode
						try {

							//save token in app preferences
							byte[] data = userNamePassword.getBytes("UTF-8");

							// NO_WRAP keeps the Base64 text on one line; for example, "a:b"
							// encodes to "YTpi".
							byte[] base64 = Base64.encode(data, Base64.NO_WRAP);
							String loginToken = new String(base64,"UTF-8");
					        SharedPreferences preferences = getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
					        SharedPreferences.Editor e = preferences.edit();
							// Encrypted and saved under the same key that the other screens
							// decrypt when making requests.
							String savedToken = Encrypter.encrypt(loginToken, ChangePasswordActivity.this);
							
							e.putString("Swift_Decoder_Wedge_User_Token", savedToken);
	
					        // apply writes the change in the background and does not report
					        // failure.
					        e.apply();

						} catch (UnsupportedEncodingException e) {
							Log.e("ChangePasswordActivity", "ErrorChangePassword:" + e.getMessage());
						} catch (Exception e) {
							Log.e("ChangePasswordActivity", "ErrorChangePassword:" + e.getMessage());
						}
						
						// If encoding or encryption threw, the old token stays stored, yet the
						// screen still closes and shows the success toast.
						finish();
						//result text
						ToastHelper toast = new ToastHelper(ChangePasswordActivity.this);
						toast.show(getResources().getString(R.string.success_password_changed), Toast.LENGTH_LONG, MessageType.SUCCESS);
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastHelper toast = new ToastHelper(ChangePasswordActivity.this);
						// A failed status keeps the screen open so the user can retry.
						toast.show(getResources().getString(R.string.error_password_notchanged), Toast.LENGTH_LONG, MessageType.ERROR);
					}
				});
			}
		}
	}
	
	private final Logger logger = Logger.getLogger(ApplicationKeyboard.packageName);
}
