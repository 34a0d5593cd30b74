/*
 * Runs the login screen. A valid email and the password become a Base64 credential, which is sent
 * as a GET request. The result comes back through onResponse. If the response has a groupId and
 * the token and account data can be saved, it stores the session cookies, the encrypted token, the
 * encrypted license and the raw account JSON in one private SharedPreferences file. It then posts
 * device statistics and opens SetupWizardActivity. Both the GET and the POST report back to
 * onResponse, which chooses a branch by HTTP method. Other buttons open the forgot-password screen
 * or toggle password visibility.
 */
package com.honeywell.swiftdecoderwedge.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.honeywell.swiftdecoderwedge.ApplicationKeyboard;
import com.honeywell.swiftdecoderwedge.R;
import com.honeywell.swiftdecoderwedge.utils.Encrypter;
import com.honeywell.swiftdecoderwedge.utils.MessageType;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;
import com.honeywell.swiftdecoderwedge.utils.ToastHelper;
import com.honeywell.swiftdecoderwedge.utils.http.HttpMethod;
import com.honeywell.swiftdecoderwedge.utils.http.HttpRequestTask;
import com.honeywell.swiftdecoderwedge.utils.http.RequestCallback;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity will handle the login interface and forgot password redirection.
 * */
public class LoginActivity extends Activity implements View.OnClickListener, RequestCallback {

    private final Logger logger = Logger.getLogger(ApplicationKeyboard.packageName);

    private EditText emailField;
    private EditText passwordField;
    /**
     * Holds the Base64 "email:password" value from the last login tap. It is the credential for
     * both the login GET and the statistics POST, and saveToken encrypts and stores it.
     */
    private String authToken;
    ProgressBar progressBar;
    Button loginButton;
    private View forgotPasswordView;
    private ImageView showPasswordButton;
    /**
     * The password starts hidden. The show-password button flips this flag.
     */
    private boolean passwordVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        emailField = (EditText) findViewById(R.id.input_email);
        passwordField = (EditText) findViewById(R.id.input_password);
        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        forgotPasswordView = findViewById(R.id.forgot_pass_textview);
        forgotPasswordView.setOnClickListener(this);
        passwordVisible = false;
        showPasswordButton = (ImageView) findViewById(R.id.btn_show_pass);
        showPasswordButton.setOnClickListener(this);
        // These views ignore touches while another window covers them.
        emailField.setFilterTouchesWhenObscured(true);
        passwordField.setFilterTouchesWhenObscured(true);
        loginButton.setFilterTouchesWhenObscured(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Get vendor id (Vendor-specific identifier for our device)
     *
     * @param context Context from where request originated
     * @return vendor id
     */
    private static String getDeviceUuid(Context context) {
        try {
            // Builds a name-based UUID from ANDROID_ID, so the same device gives the same UUID.
            // Any exception, including a null ID, returns an empty string.
            final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return UUID.nameUUIDFromBytes(deviceId.getBytes()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Encode the username and password with base 64
     *
     * @param username user name for login
     * @param password password for login
     * @return encoded username and password
     */
    private String encodeCredentials(String username, String password) {
        // Example: "a" and "b" give "a:b", which encodes to "YTpi". NO_WRAP leaves out line
        // breaks. If encoding fails, the method returns null, and onClick handles that with a
        // generic error.
        String combined = username + ":" + password;
        try {
            byte[] byteArray = combined.getBytes("UTF-8");
            byteArray = Base64.encode(byteArray, Base64.NO_WRAP);
            return new String(byteArray, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            showLoginError("UnsupportedEncodingException");
        }

        return null;
    }

    /**
     * Handle the received cookies
     *
     * @param cookies cookies received during the request
     */
    private void saveSessionCookie(List<String> cookies) {
        if (cookies != null) {
            Log.i("LoginActivity", "persistCookie.");
            SharedPreferences settings = this.getSharedPreferences("Swift_Decoder_Wedge_Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // The first cookie is stored as the session cookie and the second as the XSRF token.
            // The list needs at least two entries, or get throws. A null list leaves the stored
            // values unchanged.
            editor.putString("Swift_Decoder_Wedge_User_Session_Cookie", cookies.get(0));
            editor.putString("Swift_Decoder_Wedge_User_Xsrf_Token", cookies.get(1));
            editor.apply();
        }
    }

    /**
     * Saves token of the received account
     *
     * @return true if the operation was succeeded, false otherwise
     */
    private boolean saveToken() {
        final SharedPreferences settings = this.getSharedPreferences("Swift_Decoder_Wedge_Preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        try {
            // Any failure in Encrypter is logged and returns false, and the editor is never
            // applied.
            String encryptToken = Encrypter.encrypt(this.authToken, this);
            editor.putString("Swift_Decoder_Wedge_User_Token", encryptToken);
            editor.apply();
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "saveToken", e);
        }
        return false;
    }


    /**
     * Saves server response from login request
     *
     * @param json server response
     * @return true if save was successful, false otherwise
     */
    private boolean saveAccountData(String json) {
        final SharedPreferences settings = this.getSharedPreferences("Swift_Decoder_Wedge_Preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // This value is only staged on the editor. Nothing is written unless apply is reached, so
        // a parse failure below saves none of the account fields.
        editor.putString("Swift_Decoder_Wedge_User_ScanData", json);
        try {
            JSONObject object = new JSONObject(json);

            // getString throws JSONException if "email" or "license" is missing. Then the method
            // logs the error and returns false.
            String accountName = object.getString("email");
            String scanLicense = Encrypter.encrypt(object.getString("license"), this);
            editor.putString("Swift_Decoder_Wedge_Connected_Account", accountName);
            editor.putString("Swift_Decoder_Wedge_Scan_License", scanLicense);

            // Update shared preferences with some important user settings
            ScannerConfig.recordUserConnection(settings);

            editor.apply();
            return true;
        } catch (JSONException e) {
            logger.log(Level.WARNING, "saveAllAccountScanData", e);
        } catch (Exception e) {
            logger.log(Level.WARNING, "saveAllAccountScanData", e);
        }

        return false;
    }

    /**
     * Check for group id inclusion
     *
     * @param json server response
     * @return true if group inclusion id was found, false otherwise
     */
    private boolean isInGroup(String json) {
        try {
            JSONObject object = new JSONObject(json);

            // Only checks that the key exists. Its value is not read.
            return object.has("groupId");
        } catch (JSONException e) {
            logger.log(Level.WARNING, "isInAGroup", e);
        }
        return false;
    }

    @Override
    public final void onResponse(HttpMethod method, Boolean status, Object response, List<String> cookies, String tag) {
       // GET is the login response from onClick. POST is the statistics upload started below.
       if(method.equals(HttpMethod.GET)) {
           if (status) {
               // Cookies are saved before the group check, so an account without a group still
               // leaves its cookies stored.
               saveSessionCookie(cookies);
               final String r = (String) response;
               if (isInGroup(r)) {
                   // Because of the && operator, account data is saved only after the token is
                   // saved. If either step fails, the user sees a login error.
                   if (this.saveToken() && saveAccountData(r)) {
                       // Send device information to the API server
                       if (emailField != null) {
                           // Get user data
                           SharedPreferences settings = this.getSharedPreferences("Swift_Decoder_Wedge_Preferences",
                                   Context.MODE_PRIVATE);
                           // Device information
                           String statData = String.format(
                                   "{\"deviceBrand\":\"%s\",\n\"deviceModel\":\"%s\",\n\"deviceUniqueId\":\"%s\"}",
                                   Build.MANUFACTURER, Build.MODEL + " " + Build.VERSION.RELEASE, getDeviceUuid(this));
                           // Reads the JSON that saveAccountData just stored; apply has already
                           // updated the in-memory preferences.
                           String userData = settings.getString("Swift_Decoder_Wedge_User_ScanData", null);

                           try {
                               // Merge all the data
                               JSONObject body = ScannerConfig.mergeWithStats(statData, userData, settings);
                               URL statUrl = new URL("https://api.example/api/v1/statistics");
                               // Reuses the same credential. The response arrives in the POST
                               // branch of this method.
                               new HttpRequestTask(authToken, body, HttpMethod.POST, this, null,
                                       null).execute(statUrl);
                           } catch (MalformedURLException e) {
                               logger.log(Level.WARNING, "sendStatisticsHTTPRequest", e);
                           }
                       }
                       Intent gotoMainActivity = new Intent(this, SetupWizardActivity.class);
                       gotoMainActivity.setAction(Intent.ACTION_MAIN);
                       gotoMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                       // CLEAR_TOP with NEW_TASK removes activities above SetupWizardActivity, and
                       // finish() keeps the login screen out of the back stack.
                       startActivity(gotoMainActivity);
                       finish();
                   } else {
                       // The view updates in this block run on the UI thread.
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               showLoginError((String) response);
                           }
                       });
                   }
               } else {
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           progressBar.setVisibility(View.GONE);
                           loginButton.setEnabled(true);
                           ToastHelper helper = new ToastHelper(LoginActivity.this);
                           helper.show(getResources().getString(R.string.error_login_accountinvalid), Toast.LENGTH_LONG,
                                   MessageType.WARNING);
                       }
                   });
               }
           } else {
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       showLoginError((String) response);
                   }
               });
           }
       }
       else if(method.equals(HttpMethod.POST)){
           // The POST result is only logged. A successful POST also refreshes the stored cookies.
           final String r = (String) response;
           if(status){
               // Handle user session cookie
               saveSessionCookie(cookies);
               Log.i(LoginActivity.class.getSimpleName(),"Post Success Return: " + r);
           }
           else{
               Log.i(LoginActivity.class.getSimpleName(),"Post Error Return: " + r);

           }
       }
    }

    /**
     * Display toast login error
     *
     * @param error error message from server
     */
    public final void showLoginError(String error) {
        // Hides the progress bar and enables the button again, so the user can retry.
        progressBar.setVisibility(View.GONE);
        loginButton.setEnabled(true);
        ToastHelper helper = new ToastHelper(LoginActivity.this);
        String innerError;
        // "UnknownHostException" shows the no-internet message. The two other listed exception
        // names are shown as they are. Any other text, or null, shows the generic login-failed
        // message.
        if (error != null) {
            switch (error) {
                case "UnsupportedEncodingException":
                    innerError = error;
                    break;
                case "UnknownHostException":
                    innerError = getResources().getString(R.string.error_no_internet);
                    break;
                case "MalformedURLException":
                    innerError = error;
                    break;
                default:
                    innerError = getResources().getString(R.string.error_login_failed);
                    break;
            }
        } else {
            innerError = getResources().getString(R.string.error_login_failed);
        }

        helper.show(innerError, Toast.LENGTH_LONG, MessageType.ERROR);
    }

    @Override
    public void onBackPressed(){
               // disable going back to the last activity visited
        moveTaskToBack(true);

    }

    @Override
    public void onClick(View view){
        if(view == loginButton) {
            boolean valid;

            // Validate Email
            final String email = emailField.getText().toString();
            // The field must be non-empty and match the standard email pattern. The password is
            // not checked here.
            if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailField.setError(getResources().getString(R.string.error_invalid_email));
                valid = false;
            } else {
                emailField.setError(null);
                valid = true;
            }

            if (valid) {

                // The button stays disabled while the request runs and is enabled again when an
                // error is shown.
                loginButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);


                // Reads the email from the field again, along with the current password.
                this.authToken = this.encodeCredentials(emailField.getText().toString(), this.passwordField.getText().toString());

                if (this.authToken != null) {
                    Log.i("Request", "Login - Whoami HTTP Request.");
                    try {
                        // Send Login request
                        Log.i("Request", "Login - Send Request.");
                        URL loginUrl = new URL("https://api.example/api/v1/server/whoami");
                        // No body is sent. The server is expected to identify the user from the
                        // credential, and the reply comes to onResponse.
                        new HttpRequestTask(this.authToken, null, HttpMethod.GET, this, null,
                                null).execute(loginUrl);
                    } catch (MalformedURLException e) {
                        showLoginError("MalformedURLException");
                    }
                } else { // Failed to get encoded credentials
                    showLoginError(null);
                }
            } else { // Invalid email
                // An invalid email gets both the field error and a generic toast.
                showLoginError(null);
            }
        }
        else if(view == forgotPasswordView){
            Intent i = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
            // SINGLE_TOP reuses the forgot-password screen if it is already on top, instead of
            // stacking a second copy.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        else if(view == showPasswordButton){
            // Example: the first tap shows plain text and the slashed-eye icon. The second tap
            // masks the password again.
            if(!passwordVisible){
                passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                showPasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.eye_slash));
            }
            else{
                passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                showPasswordButton.setImageDrawable(getResources().getDrawable(R.drawable.eye));
            }
            passwordVisible = !passwordVisible;

        }
    }
}
