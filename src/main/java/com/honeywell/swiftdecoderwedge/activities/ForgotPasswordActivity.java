/*
 * Lets a user request a password reset link. onClick checks the typed email, and if it is valid
 * sends it as a JSON body in a POST request through HttpRequestTask, with this activity as the
 * callback. onResponse then either finishes the activity with a success toast naming the address,
 * or shows an error toast chosen from the server's error code.
 */
package com.honeywell.swiftdecoderwedge.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.honeywell.swiftdecoderwedge.ApplicationKeyboard;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.MessageType;
import com.honeywell.swiftdecoderwedge.utils.ToastHelper;
import com.honeywell.swiftdecoderwedge.utils.http.ApiError;
import com.honeywell.swiftdecoderwedge.utils.http.HttpMethod;
import com.honeywell.swiftdecoderwedge.utils.http.HttpRequestTask;
import com.honeywell.swiftdecoderwedge.utils.http.RequestCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener, RequestCallback {

	private final Logger logger = Logger.getLogger(ApplicationKeyboard.packageName);
	private EditText emailField;
	private View submitButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_pass_activity);

		emailField = (EditText) findViewById(R.id.input_email);
		submitButton = findViewById(R.id.btn_valid_email);

		submitButton.setOnClickListener(this);

		// Touches are dropped while another visible window covers these views.
		emailField.setFilterTouchesWhenObscured(true);
		submitButton.setFilterTouchesWhenObscured(true);
	}

	public void onStart(){
		super.onStart();
	}

	@Override
	public void onClick(View view) {
		if(view == submitButton) {

			boolean allGood = true;

			String email = emailField.getText().toString();
			// Both an empty and a malformed address fail; the field gets an error mark and a toast
			// repeats the message.
			if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				emailField.setError(getResources().getString(R.string.error_invalid_email));
				allGood = false;
			}else{
				emailField.setError(null);
			}

			if (allGood) {
				URL url;
				try {
					url = new URL("https://service.example/api/v1/resetlink");
					String json = String.format("{\"email\":\"%s\"\n}", emailField.getText().toString());
					try {
						JSONObject jsonObj = new JSONObject(json);
						// The request runs as a task, and its result comes back through onResponse
						// rather than here.
						new HttpRequestTask(null, jsonObj, HttpMethod.POST, this, null, null).execute(url);
					} catch (JSONException e) {
						logger.log(Level.WARNING, "sendForgotPasswordHTTPRequest", e);
					}
				} catch (MalformedURLException e) {
					logger.log(Level.WARNING, "sendForgotPasswordHTTPRequest", e);
				}
			} else {
				ToastHelper toastHelper = new ToastHelper(this);
				toastHelper.show(getResources().getString(R.string.error_invalid_email), Toast.LENGTH_LONG, MessageType.ERROR);
			}
		}
	}

	@Override
	public final void onResponse(HttpMethod method, Boolean success, Object responseBody, List cookies, String tag) {
		// Only POST results are handled; other methods are ignored.
		if (method.equals(HttpMethod.POST)) {
			if (success) {
				// runOnUiThread makes the finish and the toast happen on the UI thread, whichever
				// thread delivers the response.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						finish();

						String email = emailField.getText().toString();
						ToastHelper toastHelper = new ToastHelper(ForgotPasswordActivity.this);
						toastHelper.show(getResources().getString(R.string.success_email_sent) + " " + email, Toast.LENGTH_LONG, MessageType.SUCCESS);
					}
				});
			} else {
				final String body = (String) responseBody;
				// The failure body is parsed into an ApiError whose code selects the message.
				final ApiError error = new ApiError(body);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastHelper toastHelper = new ToastHelper(ForgotPasswordActivity.this);
						// The code RESET_PASSWORD_FLOOD shows the too-many-requests text; any
						// other failure shows the unknown-email text.
						toastHelper.show(getResources().getString((error != null && error.code.equals("RESET_PASSWORD_FLOOD")) ? R.string.error_too_many_reset : R.string.error_notknown_email), Toast.LENGTH_LONG, MessageType.ERROR);
					}
				});
			}
		}
	}
}
