/*
 * Parses an API error body with code, language and message fields into an object whose text form
 * is the code followed by the message.
 */
package com.honeywell.swiftdecoderwedge.utils.http;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiError {

    /* Properties */
    public String code;
    private String language;
    private String message;
    /* Properties */

    public ApiError(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            this.code = jsonObject.getString("code");
            this.language = jsonObject.getString("language");
            this.message = jsonObject.getString("message");
        } catch (JSONException ex) {
            // All three keys must be present: one missing key or malformed JSON sets every field
            // to "unknown", overwriting any value already read.
            this.code = "unknown";
            this.language = "unknown";
            this.message = "unknown";
        }
    }

    public String toString() {
        return code + " " + message;
    }
}
