/*
 * Builds a whoami-style account JSON string from two configurations that differ in id, name, scan
 * mode, symbologies and input methods. Freshly parsed configurations are handed out from it by
 * array index.
 */
package com.honeywell.swiftdecoderwedge.activities;

import org.json.JSONException;
import org.json.JSONObject;

/** An account as whoami returns it, with two configurations whose ids are not 0..n-1. */
final class ConfigFixture {

    static final String ACCOUNT = "{\"email\":\"ann@example.com\",\"configurations\":["
            + config(7, "Alpha", "DEFAULT", "[\"CODE39\"]", "[\"KEYBOARD\",\"SCAN_BUTTON\"]") + ","
            + config(12, "Beta", "BATCH", "[\"CODE128\",\"QR\",\"NOT_A_SYMBOLOGY\"]", "[\"KEYBOARD\"]") + "]}";

    private ConfigFixture() {
    }

    /**
     * Only the parameters vary; every configuration gets the description name plus " shelf scans",
     * batchCount 3, regexp ^A and the same flags.
     */
    private static String config(int id, String name, String scanMode, String symbologies, String inputMethods) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"description\":\"" + name + " shelf scans\","
                + "\"scanMode\":\"" + scanMode + "\",\"append\":true,\"batchCount\":3,\"batchSelection\":false,"
                + "\"beep\":\"ON\",\"flashlight\":\"OFF\",\"intelligentScan\":true,\"regexp\":\"^A\","
                + "\"symbologies\":" + symbologies + ",\"inputMethods\":" + inputMethods + "}";
    }

    /** The configuration at index in ACCOUNT's "configurations" array. */
    static JSONObject configuration(int index) throws JSONException {
        // ACCOUNT is parsed again on each call, so changing the returned object does not affect
        // later calls.
        return new JSONObject(ACCOUNT).getJSONArray("configurations").getJSONObject(index);
    }
}
