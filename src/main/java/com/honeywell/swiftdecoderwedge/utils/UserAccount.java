/*
 * Reads an account's name, email and organization id from a JSON object, recovering from each
 * missing or mistyped field separately; the account's text form is its email.
 */
package com.honeywell.swiftdecoderwedge.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserAccount {

    /* Properties */
    public String name;
    public String email;
    public int organizationId;
    /* Properties */

    public UserAccount(JSONObject json) {
        // Each field has its own try, so one bad key does not lose the others; a missing name or
        // email becomes "Unknown".
        try {
            name = json.getString("name");
        } catch (JSONException ex) {
            Log.i("HoneywellConfiguration", "Error: " + ex.getMessage());
            name = "Unknown";
        }
        try {
            email = json.getString("email");
        } catch (JSONException ex) {
            Log.i("HoneywellConfiguration", "Error: " + ex.getMessage());
            email = "Unknown";
        }
        try {
            // There is no fallback here: organizationId keeps the int default 0 when the key is
            // absent or not numeric.
            organizationId = json.getInt("organizationId");
        } catch (JSONException ex) {
            Log.i("HoneywellConfiguration", "Error: " + ex.getMessage());
        }
    }


    public String toString() {
        return email;
    }
}
