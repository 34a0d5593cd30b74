/*
 * Runs one JSON HTTP request (GET, POST or PUT) off the UI thread and reports the outcome through
 * a RequestCallback, tagged with the caller's label. doInBackground handles GET inline and hands
 * POST and PUT to sendPost and sendPut, which follow the same steps: set headers, optionally write
 * the JSON body, read the status, fold Set-Cookie headers into a cookie store shared by all
 * instances, then read the body or error stream. When a token was given, the request carries the
 * stored cookies or, if the store is empty, the caller's persisted cookies, plus an X-XSRF-TOKEN
 * header and Basic authorization. clearCookies empties the shared store.
 */
package com.honeywell.swiftdecoderwedge.utils.http;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.honeywell.swiftdecoderwedge.ApplicationKeyboard;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Only the first URL passed to execute is used, no progress is published and the task result is
 * always null, because every outcome goes to the callback from the worker thread.
 */
public final class HttpRequestTask extends AsyncTask<URL, Integer, Void> {

    /**
     * Static, so cookies received by any request are sent by later credentialed requests from
     * every instance in the process, until clearCookies is called.
     */
    static private CookieManager cookieManager = new CookieManager();

    /**
     * Always "Basic " plus the token, so a null token gives "Basic null"; it is only sent when
     * hasCredentials is true.
     */
    private final String authorizationHeader;
    /**
     * Gates the Cookie, X-XSRF-TOKEN and Authorization headers together.
     */
    private boolean hasCredentials;
    private JSONObject body;
    /**
     * When given, index 0 is the full Cookie header value and index 1 the XSRF token, the same
     * shape as the list the callback receives; it is used only while the shared store is empty.
     */
    private final List<String> persistedCookies;

    private final HttpMethod method;
    private final RequestCallback callback;
    private final Logger logger;
    /**
     * Echoed back in every callback so one RequestCallback can tell concurrent requests apart.
     */
    private final String tag;

    /**
     * Concatenates the stream's lines with no separator, so a body of the two lines "a" and "b"
     * comes back as "ab". Returns null on a read failure as well as on null input.
     */
    private String readStream(InputStream inputStream) {
        // The error stream is null when the server sent no body
        if (inputStream == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The reader decodes with the platform default charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 1000);
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            inputStream.close();
        } catch (Exception e) {
            logger.log(Level.WARNING, "convertInputStreamToString", e);
            return null;
        }
        return stringBuilder.toString();
    }

    /**
     * Callbacks run on this worker thread, not the UI thread, so receivers must move to the main
     * thread before touching views.
     */
    @Override
    protected Void doInBackground(URL... urls) {
        if (method.equals(HttpMethod.GET)) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) urls[0].openConnection();

                // Content-Type is set even on GET, which never writes a body.
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("GET");
                if (hasCredentials) {
                    // Stored cookies take priority; persisted cookies are only a fallback for a
                    // new process or after clearCookies.
                    if (HttpRequestTask.cookieManager.getCookieStore().getCookies().size() > 0) {
                        Log.i("Request", "GET use stored cookies.");
                        // TextUtils.join calls toString on each HttpCookie, which for ordinary
                        // Set-Cookie cookies gives name=value pairs, e.g.
                        // "XSRF-TOKEN=abc;SESSION=xyz".
                        urlConnection.setRequestProperty("Cookie", TextUtils.join(";", HttpRequestTask.cookieManager.getCookieStore().getCookies()));
                        // The XSRF header takes the value of whichever cookie the store lists
                        // first; prefixing the empty string turns a null value into the text
                        // "null".
                        String xsrfCookie = "" + HttpRequestTask.cookieManager.getCookieStore().getCookies().get(0).getValue();
                        urlConnection.setRequestProperty("X-XSRF-TOKEN", xsrfCookie);
                    } else {
                        Log.i("Request", "GET no stored cookies.");

                        // With neither source the request still goes out, carrying only the
                        // Authorization header.
                        if (persistedCookies == null) {
                            Log.i("Request", "GET no persisted cookie.");
                        } else {
                            Log.i("Request", "GET use persisted cookies.");

                            // Here persistedCookies must hold at least two entries: the Cookie
                            // header at index 0 and the XSRF token at index 1.
                            urlConnection.setRequestProperty("Cookie", persistedCookies.get(0));

                            String xsrfCookie = persistedCookies.get(1);
                            urlConnection.setRequestProperty("X-XSRF-TOKEN", xsrfCookie);
                        }
                    }

                    urlConnection.setRequestProperty("Authorization", authorizationHeader);
                }

                // getResponseCode sends the request and blocks until the status arrives; header
                // and stream reads below depend on it.
                int httpResult = urlConnection.getResponseCode();

                List<String> cookies = null;
                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                List<String> headerCookies = headerFields.get("Set-Cookie");
                if (headerCookies != null) {
                    Log.i("Request", "GET update cookies.");
                    for (String cookie : headerCookies) {
                        // Each Set-Cookie header is parsed and its first cookie added under a null
                        // URI, so getCookies returns it for every later request regardless of
                        // host.
                        HttpRequestTask.cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                    }
                    // Built only when the response set cookies and the store still holds some
                    // (a response may only expire them), otherwise null. Example: [the joined
                    // cookie header, the first cookie's value]. This list can be handed back to
                    // the constructor as persisted cookies.
                    if (HttpRequestTask.cookieManager.getCookieStore().getCookies().size() > 0) {
                        cookies = new ArrayList<>();
                        cookies.add(TextUtils.join(";", HttpRequestTask.cookieManager.getCookieStore().getCookies()));
                        cookies.add(HttpRequestTask.cookieManager.getCookieStore().getCookies().get(0).getValue());
                    }
                }

                // GET counts only 200 as success; any other status, including 201 or 204, is
                // reported as a failure with a null response and no cookies.
                if (httpResult == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    String response = readStream(inputStream);
                    this.callback.onResponse(HttpMethod.GET, true, response, cookies, this.tag);
                } else {
                    // The error body is read only to be logged; the callback receives null.
                    String response = readStream(urlConnection.getErrorStream());
                    Log.e("Request", "Request Failed " + httpResult);
                    Log.e("Request", "Response " + response);
                    this.callback.onResponse(HttpMethod.GET, false, null, null, this.tag);
                }
            } catch (MalformedURLException ex) {
                Log.e("Request", "Request Failed.");
                this.callback.onResponse(HttpMethod.GET, false, null, null, this.tag);
            } catch (UnknownHostException ex) {
                Log.e("Request", "Request Failed.");
                // Failures pass the exception's name as the response, so callers can tell an
                // unresolved host from other I/O errors.
                this.callback.onResponse(HttpMethod.GET, false, "UnknownHostException", null, this.tag);
            } catch (IOException ex) {
                Log.e("Request", "Request Failed.");
                this.callback.onResponse(HttpMethod.GET, false, "IOException", null, this.tag);
            } finally {
                if (urlConnection != null) {
                    // Disconnecting in finally releases the connection on every exit path, after
                    // the callback has returned.
                    urlConnection.disconnect();
                }
            }
        } else if (method.equals(HttpMethod.POST)) {
            sendPost(urls[0]);
        } else if (method.equals(HttpMethod.PUT)) {
            sendPut(urls[0]);
        }
        // Always null; the outcome has already been delivered through the callback.
        return null;
    }

    /**
     * Affects all instances: later credentialed requests send the persisted cookies given to their
     * constructor, or no cookies at all.
     */
    static public void clearCookies() {
        HttpRequestTask.cookieManager.getCookieStore().removeAll();
    }

    /**
     * Follows the GET path but may write the JSON body first and counts 201 and 204 as success.
     */
    private void sendPost(URL url) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            if (hasCredentials) {
                if (HttpRequestTask.cookieManager.getCookieStore().getCookies().size() > 0) {
                    urlConnection.setRequestProperty("Cookie", TextUtils.join(";", HttpRequestTask.cookieManager.getCookieStore().getCookies()));
                    String xsrfCookie = "" + HttpRequestTask.cookieManager.getCookieStore().getCookies().get(0).getValue();
                    urlConnection.setRequestProperty("X-XSRF-TOKEN", xsrfCookie);
                } else {
                    Log.i("Request", "POST no stored cookies.");

                    if (persistedCookies == null) {
                        Log.i("Request", "POST no persisted cookie.");
                    } else {
                        Log.i("Request", "POST use persisted cookies.");

                        urlConnection.setRequestProperty("Cookie", persistedCookies.get(0));

                        String xsrfCookie = persistedCookies.get(1);
                        urlConnection.setRequestProperty("X-XSRF-TOKEN", xsrfCookie);
                    }
                }

                urlConnection.setRequestProperty("Authorization", authorizationHeader);
            }

            // With no body, nothing is written and the request is sent on getResponseCode with an
            // empty payload.
            if (body != null) {
                urlConnection.setDoOutput(true);
                try {
                    OutputStream os = urlConnection.getOutputStream();
                    // The body is the JSON object's text encoded as UTF-8.
                    byte[] input = body.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                } catch (Exception ex) {
                    // Any failure opening or writing the output stream, including a connection
                    // error, is reported as "Exception" rather than the IOException names used
                    // below.
                    this.callback.onResponse(HttpMethod.POST, false, "Exception", null, this.tag);
                    // Reported once; the status is not read.
                    return;
                }
            }

            int httpResult = urlConnection.getResponseCode();

            List<String> cookies = null;
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            List<String> headerCookies = headerFields.get("Set-Cookie");
            if (headerCookies != null) {
                Log.i("Request", "POST update cookies.");
                for (String cookie : headerCookies) {
                    HttpRequestTask.cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
                if (HttpRequestTask.cookieManager.getCookieStore().getCookies().size() > 0) {
                    cookies = new ArrayList<>();
                    cookies.add(TextUtils.join(";", HttpRequestTask.cookieManager.getCookieStore().getCookies()));
                    cookies.add(HttpRequestTask.cookieManager.getCookieStore().getCookies().get(0).getValue());
                }
            }

            if (httpResult == HttpURLConnection.HTTP_CREATED) {
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                String response = readStream(inputStream);
                this.callback.onResponse(HttpMethod.POST, true, response, cookies, this.tag);
            } else if (httpResult == HttpURLConnection.HTTP_NO_CONTENT) {
                // Handled like 201; a 204 carries no content, so callers should expect an empty
                // response string.
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                String response = readStream(inputStream);
                this.callback.onResponse(HttpMethod.POST, true, response, cookies, this.tag);
            } else {
                Log.e("Request", "Request Failed " + httpResult);
                String response = readStream(urlConnection.getErrorStream());
                Log.e("Request", String.valueOf(response));
                this.callback.onResponse(HttpMethod.POST, false, response, null, this.tag);
            }
        } catch (MalformedURLException ex) {
            Log.e("Request", "Request Failed.");
            this.callback.onResponse(HttpMethod.POST, false, null, null, this.tag);
        } catch (UnknownHostException ex) {
            Log.e("Request", "Request Failed.");
            this.callback.onResponse(HttpMethod.POST, false, "UnknownHostException", null, this.tag);
        } catch (IOException ex) {
            Log.e("Request", "Request Failed.");
            this.callback.onResponse(HttpMethod.POST, false, "IOException", null, this.tag);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Same steps as sendPost, except only 200 counts as success and a failed status passes a null
     * response.
     */
    private void sendPut(URL url) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("PUT");
            if (hasCredentials) {
                if (HttpRequestTask.cookieManager.getCookieStore().getCookies().size() > 0) {
                    urlConnection.setRequestProperty("Cookie", TextUtils.join(";", HttpRequestTask.cookieManager.getCookieStore().getCookies()));
                    String xsrfCookie = "" + HttpRequestTask.cookieManager.getCookieStore().getCookies().get(0).getValue();
                    urlConnection.setRequestProperty("X-XSRF-TOKEN", xsrfCookie);
                } else {
                    Log.i("Request", "PUT no stored cookies.");

                    if (persistedCookies == null) {
                        Log.i("Request", "PUT no persisted cookie.");
                    } else {
                        Log.i("Request", "PUT use persisted cookies.");

                        urlConnection.setRequestProperty("Cookie", persistedCookies.get(0));

                        String xsrfCookie = persistedCookies.get(1);
                        urlConnection.setRequestProperty("X-XSRF-TOKEN", xsrfCookie);
                    }
                }

                urlConnection.setRequestProperty("Authorization", authorizationHeader);
            }

            if (body != null) {
                urlConnection.setDoOutput(true);
                try {
                    OutputStream os = urlConnection.getOutputStream();
                    byte[] input = body.toString().getBytes("utf-8");
                    os.write(input, 0, input.length);
                } catch (Exception ex) {
                    this.callback.onResponse(HttpMethod.PUT, false, "Exception", null, this.tag);
                    // Reported once; the status is not read.
                    return;
                }
            }

            int httpResult = urlConnection.getResponseCode();

            List<String> cookies = null;
            Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            List<String> headerCookies = headerFields.get("Set-Cookie");
            if (headerCookies != null) {
                Log.i("Request", "PUT update cookies.");
                for (String cookie : headerCookies) {
                    HttpRequestTask.cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
                if (HttpRequestTask.cookieManager.getCookieStore().getCookies().size() > 0) {
                    cookies = new ArrayList<>();
                    cookies.add(TextUtils.join(";", HttpRequestTask.cookieManager.getCookieStore().getCookies()));
                    cookies.add(HttpRequestTask.cookieManager.getCookieStore().getCookies().get(0).getValue());
                }
            }

            if (httpResult == HttpURLConnection.HTTP_OK){
                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                String response = readStream(inputStream);
                this.callback.onResponse(HttpMethod.PUT, true, response, cookies, tag);
            } else {
                Log.e("Request", "Request Failed: " + httpResult);
                String response = readStream(urlConnection.getErrorStream());
                Log.e("Request", String.valueOf(response));
                this.callback.onResponse(HttpMethod.PUT, false, null, null, this.tag);
            }
        } catch (MalformedURLException ex) {
            Log.e("Request", "Request Failed.");
            this.callback.onResponse(HttpMethod.PUT, false, null, null, this.tag);
        } catch (UnknownHostException ex) {
            Log.e("Request", "Request Failed.");
            this.callback.onResponse(HttpMethod.PUT, false, "UnknownHostException", null, this.tag);
        } catch (IOException ex) {
            Log.e("Request", "Request Failed.");
            this.callback.onResponse(HttpMethod.PUT, false, "IOException", null, this.tag);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * body is used only by POST and PUT; cookie may be null or should be the two-entry list a
     * previous callback returned.
     */
    public HttpRequestTask(String authorizationToken, JSONObject body, HttpMethod method, RequestCallback callback, final List<String> cookie, final String tag) {
        this.authorizationHeader = "Basic " + authorizationToken;
        // Only a null token disables the credential headers; an empty string still counts as
        // credentials.
        this.hasCredentials = authorizationToken != null;
        this.method = method;
        this.callback = callback;
        this.body = body;
        this.persistedCookies = cookie;
        this.tag = tag;
        // The logger is used only to record readStream failures.
        logger = Logger.getLogger(ApplicationKeyboard.packageName);
    }

}
