package com.honeywell.swiftdecoderwedge.utils.http;

import java.util.List;

/**
 * An asynchronous callback for HTTP requests.
 */
public interface RequestCallback {

    /**
     *
     * @param method HTTP Method (GET, POST or PUT).
     * @param status true when the call is successful, false when an error occurs.
     * @param response The response body, an error name, or null.
     * @param cookies List<String> with the session cookies.
     * @param requestTag String request tag, a simple string label.
     */
    void onResponse(
            final HttpMethod method,
            final Boolean status,
            final Object response,
            final List<String> cookies,
            final String requestTag);

}
