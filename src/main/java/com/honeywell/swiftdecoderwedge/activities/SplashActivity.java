package com.honeywell.swiftdecoderwedge.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.honeywell.swiftdecoderwedge.utils.Encrypter;
import com.honeywell.swiftdecoderwedge.utils.ScannerConfig;
import com.honeywell.swiftdecoderwedge.utils.http.HttpMethod;
import com.honeywell.swiftdecoderwedge.utils.http.HttpRequestTask;
import com.honeywell.swiftdecoderwedge.utils.http.RequestCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The activity displays the loading page, which verifies whether user already sign in or not.
 */
public class SplashActivity extends Activity implements RequestCallback  {

    /**  ---- Activity Jump Operations ---- */

    /**
     * Redirect to Login Activity.
     */
    private void openLoginScreen() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP together with NEW_TASK removes any activities above an existing LoginActivity,
        // and finish() keeps this splash screen out of the back stack.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Log error when unexpected cases occur.
     */
    private static void logError() {
        Log.e("SplashActivity", "err!");
    }


    /**
     * Redirect to default Activity.
     */
    @Override
    public final void onResponse(HttpMethod method, Boolean success, Object data, List<String> cookies, String tag) {

        // Token is verified successfully, start setup Activity
        if (method.equals(HttpMethod.GET)) {
            if (success) {
                // A successful GET means the stored token was accepted, so setup starts directly
                // without showing the login page.
                Intent toSetupIntent = new Intent(this, SetupWizardActivity.class);
                toSetupIntent.setAction(Intent.ACTION_MAIN);
                toSetupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(toSetupIntent);
                finish();

                // Token is not verified, clear the preferences and restart Login Activity
            } else {
                // When verification fails, all stored preferences are cleared before returning to
                // login, so no previous session or configuration is kept.
                ScannerConfig.clearPreferences(this);
                openLoginScreen();
            }
        }
    }

    /**
     * The check logic when application is created.
     * @param savedInstanceState the bundle object
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();
        Set<String> categories = startIntent.getCategories();

        // Verify user's token
        if (startIntent.getAction() != null) {
            // The token check runs only for a launcher start, ACTION_MAIN with CATEGORY_LAUNCHER.
            // Any other start only logs an error and leaves this screen open.
            if (startIntent.getAction().equals(Intent.ACTION_MAIN) && categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
                SharedPreferences preferences = this.getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);
                String token = preferences.getString("Swift_Decoder_Wedge_User_Token", null);

                // User didn't log into the account last time
                if (token == null) {
                    openLoginScreen();

                    // User has logged into the account last time
                } else {
                    Log.i("Request", "Verify Whoami.");
                    String decryptedToken = null;
                    SharedPreferences sharedPreference = this.getSharedPreferences("Swift_Decoder_Wedge_Preferences", MODE_PRIVATE);

                    // Decrypt the token by using encryption tool
                    try {
                        decryptedToken = Encrypter.decrypt(token, this);
                    } catch (Exception e) {
                        // If decryption fails, the preferences are cleared and login opens.
                        // decryptedToken stays null, so no request is sent.
                        ScannerConfig.clearPreferences(this);
                        openLoginScreen();
                    }

                    String sessionCookie = sharedPreference.getString("Swift_Decoder_Wedge_User_Session_Cookie", null);
                    String xsrfToken = sharedPreference.getString("Swift_Decoder_Wedge_User_Xsrf_Token", null);
                    List<String> cookies = null;

                    if ((sessionCookie != null) && (xsrfToken != null)) {
                        cookies = new ArrayList<>();
                        cookies.add(sessionCookie);
                        cookies.add(xsrfToken);
                    }

                    // Start to verify token. Set up HTTP Request Task, which will call onResponse when task is done.
                    if (decryptedToken != null) {
                        Log.i("Request", "Send Request.");
                        URL whoamiUrl;
                        try {
                            whoamiUrl = new URL("https://api.service.example/api/v1/server/whoami");
                            HttpRequestTask task = new HttpRequestTask(decryptedToken, null, HttpMethod.GET, this, cookies, null);
                            task.execute(whoamiUrl);
                        } catch (MalformedURLException e) {
                            // A malformed address is treated like a failed verification: the
                            // stored data is cleared and login opens.
                            ScannerConfig.clearPreferences(this);
                            openLoginScreen();
                        }
                    }
                }
            } else {
                logError();
            }
        } else {
            logError();
        }
    }
}
