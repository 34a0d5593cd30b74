// Stand-in for the account server the app talks to (the hosts api.example, api.service.example,
// api.wedge-service.example and service.example). Its own small HTTPS server on 127.0.0.1:443; the
// build points those names at this machine (hosts file) and makes the certificate the JVM trusts.
// Accounts, organisations and scan configurations come from stubs/server/accounts.json.
package stubs.accountserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Answers the requests of utils/http/HttpRequestTask. Sign-in is HTTP Basic on every request;
 * whoami opens a session (cookies SESSION and XSRF-TOKEN, expired again by logout), a POST or PUT
 * naming a live session must carry its token in X-XSRF-TOKEN. State is in memory: reset() goes back to the data file.
 *
 * Written on plain sockets and not com.sun.net.httpserver, because that one sends
 * "Set-cookie", and the JDK's HttpURLConnection hands headers over by their exact spelling.
 *
 * Under Robolectric each sandbox loads its own copy of this class; the public methods hand on to
 * the copy of the system class loader, so one server with one state serves the whole JVM.
 */
public final class AccountServer {

    private static final String[] HOSTS = {"api.example", "api.service.example", "api.wedge-service.example", "service.example"};
    private static final int RESET_LINKS_PER_HOUR = 3;

    private static ServerSocket serverSocket;
    private static KeyManager[] keyManagers;
    private static Map<String, JSONObject> accounts;
    private static JSONObject data;
    // Session id -> {email, XSRF token}
    private static final Map<String, String[]> sessions = new HashMap<>();
    private static final List<JSONObject> operations = new ArrayList<>();
    private static final List<String> statistics = new ArrayList<>();
    private static final Map<String, List<Long>> resetLinks = new HashMap<>();

    private AccountServer() {
    }

    /**
     * Runs the stand-in until the JVM is stopped. Needs the same -D settings as the tests
     * (accountserver.keystore, javax.net.ssl.trustStorePassword).
     */
    public static void main(String[] args) throws Exception {
        start(false);
        System.out.println("Account server stand-in on https://127.0.0.1:443 for " + String.join(", ", HOSTS));
    }

    /**
     * Starts the server unless it already runs in this JVM; puts the hosts back on line after
     * stop(). If another process holds the port, that server is used.
     */
    public static void ensureStarted() {
        if (owner() != AccountServer.class) {
            callOwner("ensureStarted");
            return;
        }
        try {
            start(true);
        } catch (Exception e) {
            throw new IllegalStateException("account server stand-in did not start", e);
        }
    }

    /**
     * Stops listening and takes the hosts off line (the hosts file is moved aside), so the app
     * sees what a device without a connection sees: the names do not resolve.
     */
    public static void stop() {
        if (owner() != AccountServer.class) {
            callOwner("stop");
            return;
        }
        synchronized (AccountServer.class) {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
                moveHostsFile(false);
            } catch (IOException e) {
                throw new IllegalStateException("account server stand-in did not stop", e);
            }
        }
    }

    /**
     * Forgets sessions, operations, statistics and reset links, and reads the data file again
     * (changed passwords are back).
     */
    public static void reset() {
        if (owner() != AccountServer.class) {
            callOwner("reset");
            return;
        }
        synchronized (AccountServer.class) {
            try {
                load();
            } catch (Exception e) {
                throw new IllegalStateException("account server stand-in data not read", e);
            }
        }
    }

    /**
     * The statistics posted so far, each the JSON text as received.
     */
    @SuppressWarnings("unchecked")
    public static List<String> statistics() {
        if (owner() != AccountServer.class) {
            return (List<String>) callOwner("statistics");
        }
        synchronized (AccountServer.class) {
            return new ArrayList<>(statistics);
        }
    }

    private static Class<?> owner() {
        try {
            return Class.forName(AccountServer.class.getName(), false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return AccountServer.class;
        }
    }

    private static Object callOwner(String method) {
        try {
            return owner().getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("account server stand-in: " + method, e);
        }
    }

    private static synchronized void start(boolean daemon) throws Exception {
        moveHostsFile(true);
        if (serverSocket != null) {
            return;
        }
        if (data == null) {
            load();
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("accountserver.keystore", "target/accountserver.p12")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        keyManagers = keys.getKeyManagers();
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress("127.0.0.1", 443));
        } catch (BindException e) {
            socket.close();
            System.err.println("Account server stand-in: port 443 in use, using the server already there.");
            return;
        }
        serverSocket = socket;
        // Threads take the daemon state of the thread making them: tests do not keep the JVM up
        Thread acceptor = new Thread(() -> accept(socket), "account-server");
        acceptor.setDaemon(daemon);
        acceptor.start();
    }

    private static void load() throws IOException, JSONException {
        Path file = Paths.get(System.getProperty("accountserver.data", "stubs/server/accounts.json"));
        data = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        accounts = new HashMap<>();
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("email").toLowerCase(Locale.ROOT), account);
        }
        sessions.clear();
        operations.clear();
        statistics.clear();
        resetLinks.clear();
    }

    private static void moveHostsFile(boolean online) throws IOException {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) {
            return;
        }
        Path on = Paths.get(hosts);
        Path off = Paths.get(hosts + ".off");
        if (online && Files.exists(off)) {
            if (Files.exists(on)) {
                Files.delete(off);
            } else {
                Files.move(off, on);
            }
        } else if (!online && Files.exists(on)) {
            Files.move(on, off, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread exchange = new Thread(() -> exchange(client), "account-server-exchange");
                exchange.setDaemon(true);
                exchange.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /**
     * One request per connection (Connection: close), body by Content-Length.
     */
    private static void exchange(Socket client) {
        // Robolectric puts Conscrypt first in the JVM's providers, and the JDK's own TLS then fails
        // on Conscrypt's EC parameters: while Conscrypt is there, TLS is Conscrypt's on both ends
        try (SSLSocket socket = (SSLSocket) tls().getSocketFactory().createSocket(client, null, client.getPort(), true)) {
            socket.setUseClientMode(false);
            socket.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Exchange ex = new Exchange();
            // Header names are lower-cased and a repeated header keeps only its last value, unlike
            // the usual HTTP rule of joining repeated values with commas. A header line with no
            // colon throws, and the connection is closed with no reply.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                ex.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            ex.method = requestLine[0];
            ex.path = new URI(requestLine[1]).getPath();
            ex.ip = socket.getInetAddress().getHostAddress();
            // The body is read only by Content-Length, so a chunked request body is read as empty.
            // A general HTTP/1.1 server has to accept chunked bodies.
            int length = Integer.parseInt(ex.headers.getOrDefault("content-length", "0"));
            ex.body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            try {
                handle(ex);
            } catch (JSONException e) {
                error(ex, 500, "SERVER_ERROR", e.getMessage());
            }

            byte[] body = ex.reply == null ? new byte[0] : ex.reply.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.status + " " + reason(ex.status) + "\r\n");
            for (String cookie : ex.cookies) {
                head.append("Set-Cookie: ").append(cookie).append("\r\n");
            }
            if (ex.status == 401) {
                head.append("WWW-Authenticate: Basic realm=\"account\"\r\n");
            }
            if (ex.status != 204) {
                head.append("Content-Type: application/json; charset=utf-8\r\n");
                head.append("Content-Length: ").append(body.length).append("\r\n");
            }
            // Each connection carries one request and is closed after the reply, so every request
            // needs a new TLS handshake. HTTP/1.1 otherwise keeps connections open by default.
            head.append("Connection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            System.err.println("Account server stand-in: " + e);
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static SSLContext tls() throws Exception {
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext tls = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers, null, null);
        return tls;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed in the request head");
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1.name()).trim();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 429: return "Too Many Requests";
            default: return "Internal Server Error";
        }
    }

    private static final class Exchange {
        String method;
        String path;
        String body;
        String ip;
        final Map<String, String> headers = new HashMap<>();
        int status;
        String reply;
        final List<String> cookies = new ArrayList<>();

        String cookie(String name) {
            for (String pair : headers.getOrDefault("cookie", "").split(";")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && pair.substring(0, equals).trim().equals(name)) {
                    return pair.substring(equals + 1).trim();
                }
            }
            return null;
        }
    }

    private static synchronized void handle(Exchange ex) throws JSONException {
        String host = ex.headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
        String path = ex.path;
        if (!List.of(HOSTS).contains(host)) {
            error(ex, 404, "UNKNOWN_HOST", "This server does not serve " + host + ".");
        } else if (path.equals("/api/v1/server/whoami")) {
            if (method(ex, "GET")) {
                whoami(ex);
            }
        } else if (path.equals("/api/v1/server/logout")) {
            if (method(ex, "GET")) {
                logout(ex);
            }
        } else if (path.equals("/api/v1/statistics")) {
            if (method(ex, "POST")) {
                postStatistics(ex);
            }
        } else if (path.equals("/api/v1/resetlink")) {
            if (method(ex, "POST")) {
                resetLink(ex);
            }
        } else if (path.matches("/api/v1/operations/[^/]+")) {
            if (method(ex, "GET")) {
                getOperations(ex, path.substring("/api/v1/operations/".length()));
            }
        } else if (path.matches("/api/v1/organizations/[^/]+/users/[^/]+")) {
            if (method(ex, "PUT")) {
                String[] parts = path.split("/");
                putUser(ex, parts[4], parts[6]);
            }
        } else {
            error(ex, 404, "NOT_FOUND", "No such resource.");
        }
    }

    private static boolean method(Exchange ex, String method) throws JSONException {
        if (!ex.method.equals(method)) {
            error(ex, 405, "METHOD_NOT_ALLOWED", ex.method + " is not allowed here.");
            return false;
        }
        return true;
    }

    /**
     * The account of the request's Basic credentials (base64 of email:password), else null.
     */
    private static JSONObject authenticate(Exchange ex) throws JSONException {
        String authorization = ex.headers.getOrDefault("authorization", "");
        if (!authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        JSONObject account = colon < 0 ? null : accounts.get(credentials.substring(0, colon).toLowerCase(Locale.ROOT));
        if (account == null || !account.getString("password").equals(credentials.substring(colon + 1))) {
            return null;
        }
        return account;
    }

    /**
     * A request naming a live session must send that session's XSRF token back.
     */
    private static boolean xsrfMatches(Exchange ex) {
        String[] session = sessions.get(ex.cookie("SESSION"));
        return session == null || session[1].equals(ex.headers.get("x-xsrf-token"));
    }

    private static void whoami(Exchange ex) throws JSONException {
        JSONObject account = authenticate(ex);
        if (account == null) {
            error(ex, 401, "BAD_CREDENTIALS", "Wrong email or password.");
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        String xsrfToken = UUID.randomUUID().toString();
        sessions.put(sessionId, new String[] {account.getString("email"), xsrfToken});
        record(ex, account, "LOGIN");
        // The app sends the first cookie it stored as the XSRF token; the JDK's HttpURLConnection
        // lists repeated headers last one first, so XSRF-TOKEN goes out last
        ex.cookies.add("SESSION=" + sessionId + "; Path=/; Secure; HttpOnly");
        ex.cookies.add("XSRF-TOKEN=" + xsrfToken + "; Path=/");

        JSONObject organization = find(data.getJSONArray("organizations"), account.getInt("organizationId"));
        JSONObject answer = new JSONObject();
        answer.put("name", account.getString("name"));
        answer.put("email", account.getString("email"));
        answer.put("organizationId", account.getInt("organizationId"));
        answer.put("license", organization.getString("license"));
        JSONArray configurations = new JSONArray();
        if (account.has("groupId")) {
            answer.put("groupId", account.getInt("groupId"));
            JSONArray ids = find(organization.getJSONArray("groups"), account.getInt("groupId")).getJSONArray("configurations");
            for (int i = 0; i < ids.length(); i++) {
                configurations.put(find(data.getJSONArray("configurations"), ids.getInt(i)));
            }
        }
        answer.put("configurations", configurations);
        reply(ex, 200, answer.toString());
    }

    private static void logout(Exchange ex) throws JSONException {
        JSONObject account = authenticate(ex);
        if (account == null) {
            error(ex, 401, "BAD_CREDENTIALS", "Wrong email or password.");
            return;
        }
        String sessionId = ex.cookie("SESSION");
        String[] session = sessions.get(sessionId);
        if (session != null && session[0].equals(account.getString("email"))) {
            sessions.remove(sessionId);
        }
        record(ex, account, "LOGOUT");
        // The session is over, so its cookies are expired
        ex.cookies.add("SESSION=; Path=/; Max-Age=0; Secure; HttpOnly");
        ex.cookies.add("XSRF-TOKEN=; Path=/; Max-Age=0");
        reply(ex, 200, "");
    }

    private static void postStatistics(Exchange ex) throws JSONException {
        JSONObject account = authenticate(ex);
        if (account == null) {
            error(ex, 401, "BAD_CREDENTIALS", "Wrong email or password.");
        } else if (!xsrfMatches(ex)) {
            error(ex, 403, "INVALID_XSRF_TOKEN", "The XSRF token does not match the session.");
        } else if (!ex.body.trim().startsWith("{")) {
            error(ex, 400, "BAD_REQUEST", "Statistics must be a JSON object.");
        } else {
            statistics.add(new JSONObject(ex.body).toString());
            reply(ex, 201, new JSONObject().put("id", statistics.size()).toString());
        }
    }

    private static void resetLink(Exchange ex) throws JSONException {
        String email;
        try {
            email = new JSONObject(ex.body).getString("email").toLowerCase(Locale.ROOT);
        } catch (JSONException e) {
            error(ex, 400, "BAD_REQUEST", "An email is needed.");
            return;
        }
        if (!accounts.containsKey(email)) {
            error(ex, 404, "USER_NOT_FOUND", "No account uses this email.");
            return;
        }
        long now = System.currentTimeMillis();
        List<Long> sent = resetLinks.computeIfAbsent(email, k -> new ArrayList<>());
        sent.removeIf(time -> time < now - 3600000L);
        if (sent.size() >= RESET_LINKS_PER_HOUR) {
            error(ex, 429, "RESET_PASSWORD_FLOOD", "Too many reset links asked for this email; try again later.");
            return;
        }
        sent.add(now);
        reply(ex, 204, null);
    }

    private static void getOperations(Exchange ex, String email) throws JSONException {
        JSONObject account = authenticate(ex);
        if (account == null) {
            error(ex, 401, "BAD_CREDENTIALS", "Wrong email or password.");
        } else if (!account.getString("email").equalsIgnoreCase(email)) {
            error(ex, 403, "FORBIDDEN", "Only your own operations can be read.");
        } else {
            JSONArray answer = new JSONArray();
            for (int i = operations.size() - 1; i >= 0; i--) {
                if (operations.get(i).getString("userName").equals(account.getString("email"))) {
                    answer.put(operations.get(i));
                }
            }
            reply(ex, 200, answer.toString());
        }
    }

    private static void putUser(Exchange ex, String organizationId, String email) throws JSONException {
        JSONObject account = authenticate(ex);
        JSONObject user;
        try {
            user = new JSONObject(ex.body);
        } catch (JSONException e) {
            user = null;
        }
        if (account == null) {
            error(ex, 401, "BAD_CREDENTIALS", "Wrong email or password.");
        } else if (!xsrfMatches(ex)) {
            error(ex, 403, "INVALID_XSRF_TOKEN", "The XSRF token does not match the session.");
        } else if (!organizationId.equals("" + account.getInt("organizationId")) || !email.equalsIgnoreCase(account.getString("email"))) {
            error(ex, 403, "FORBIDDEN", "Only your own account can be changed.");
        } else if (user == null || !user.optString("oldPassword").equals(account.getString("password"))) {
            error(ex, 400, "WRONG_PASSWORD", "The old password is wrong.");
        } else if (user.optString("password").isEmpty()) {
            error(ex, 400, "INVALID_PASSWORD", "The new password is empty.");
        } else {
            account.put("password", user.getString("password"));
            record(ex, account, "CHANGE_PASSWORD");
            JSONObject answer = new JSONObject();
            answer.put("name", account.getString("name"));
            answer.put("email", account.getString("email"));
            answer.put("organizationId", account.getInt("organizationId"));
            reply(ex, 200, answer.toString());
        }
    }

    private static void record(Exchange ex, JSONObject account, String type) throws JSONException {
        JSONObject operation = new JSONObject();
        operation.put("ip", ex.ip);
        operation.put("device", ex.headers.getOrDefault("user-agent", "unknown"));
        operation.put("opType", type);
        operation.put("opTimestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        operation.put("userName", account.getString("email"));
        operations.add(operation);
    }

    private static JSONObject find(JSONArray array, int id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getInt("id") == id) {
                return array.getJSONObject(i);
            }
        }
        throw new JSONException("no entry " + id + " in the data file");
    }

    private static void reply(Exchange ex, int status, String body) {
        ex.status = status;
        ex.reply = body;
    }

    private static void error(Exchange ex, int status, String code, String message) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("language", "en");
        error.put("message", message);
        reply(ex, status, error.toString());
    }
}
