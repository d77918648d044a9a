// Stand-in for the chat service, used by runs and tests: the app's HTTP API, the long-poll
// cometListen and the push websocket, on 127.0.0.1, over the in-memory state of ChatState.
package stubserver;


import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Start with {@link #start(int)}, point the app at it with the system properties
 * onlinechat.domain = {@link #baseUrl()} and onlinechat.wssDomain = {@link #wsUrl()}, stop with
 * {@link #stop()}. From a shell: {@code java stubserver.StubServer [port] [seed.json]}.
 */
public class StubServer {
    /** Longest wait of a cometListen poll that finds no push. */
    static final long POLL_MS = 20000;

    /** One request the app made (one entry of a batch each). */
    public static class Request {
        /** Path without the slashes around it, e.g. "LAPI/me-talk/api.php", "tokenPong". */
        public final String path;
        /** API method, the raw-JSON path's name ("tokenPong", "operatorTyping", ...), or "upload"/"cometListen". */
        public final String method;
        /** Params as the server read them: for api.php the entry's p merged with the public p. */
        public final JSONObject params;
        /** Request headers, names in lower case. */
        public final Map<String, String> headers;
        /** Number of the HTTP request; the entries of one batch share it. */
        public final int post;
        /** Alias of a batch entry, null for a single call. */
        public final String alias;

        Request(String path, String method, JSONObject params, Map<String, String> headers, int post, String alias) {
            this.path = path;
            this.method = method;
            this.params = params;
            this.headers = headers;
            this.post = post;
            this.alias = alias;
        }

        @Override
        public String toString() {
            return post + " " + path + " " + method + (alias != null ? " (" + alias + ")" : "") + " " + params;
        }
    }

    private final ChatState state;
    private final ServerSocket http;
    private final ExecutorService httpPool = Executors.newCachedThreadPool();
    private final PushSocket ws;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private int posts = 0;

    private StubServer(ChatState state, int port) throws IOException, InterruptedException {
        this.state = state;
        state.pusher = this::deliver;
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = new ServerSocket(port, 50, lo);
        httpPool.execute(this::accept);
        // The websocket listens on the next port when the caller picked one, else on a free one.
        ws = new PushSocket(new InetSocketAddress(lo, port == 0 ? 0 : port + 1));
        ws.setReuseAddr(true);
        ws.start();
        ws.started.await(10, TimeUnit.SECONDS);
    }

    /** Starts on the given port (0 = a free one) with the seed file stubs/server/seed.json. */
    public static StubServer start(int port) throws IOException {
        return start(port, defaultSeed());
    }

    public static StubServer start(int port, File seed) throws IOException {
        try {
            return new StubServer(ChatState.load(seed), port);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** stubs/server/seed.json seen from the project root or from app/ (where the tests run). */
    static File defaultSeed() {
        File f = new File("stubs/server/seed.json");
        return f.exists() ? f : new File("../stubs/server/seed.json");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getLocalPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + ws.getPort();
    }

    public void stop() {
        state.close();
        try {
            http.close();
        } catch (IOException ignored) {
        }
        httpPool.shutdownNow();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println("onlinechat.domain=" + server.baseUrl());
        System.out.println("onlinechat.wssDomain=" + server.wsUrl());
    }

    // ---- for tests: inspect and change the state ----

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The latest request of that method, or null. */
    public Request lastRequest(String method) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--)
                if (requests.get(i).method.equals(method)) return requests.get(i);
        }
        return null;
    }

    /** The state: visitors, messages, operators, templates... (see ChatState). */
    public ChatState state() {
        return state;
    }

    /** Stores a message from the visitor and pushes it to the operators of the visitor. */
    public JSONObject addVisitorMessage(String username, String text) {
        return state.addVisitorMessage(username, text);
    }

    /** A new online visitor of the site; pushed to the site's operators as a target client. */
    public JSONObject addVisitor(String siteId, String username, String descr) {
        return state.addVisitor(siteId, username, descr);
    }

    /** The dialog of a visitor, oldest first (server message objects). */
    public List<JSONObject> messages(String username) {
        return state.messages(username);
    }

    /** Sends a push {time, tag, text} with this text to the operator (stored for later polls too). */
    public JSONObject push(String login, JSONObject text) {
        return state.push(login, text);
    }

    /** Number of websockets the operator has open now. */
    public int sockets(String login) {
        ChatState.Operator o = state.operator(login);
        int n = 0;
        for (WebSocket c : ws.getConnections())
            if (c.isOpen() && ChatState.isChannelOf(o, c.getAttachment())) n++;
        return n;
    }

    /** The server drops the operator's open websockets (a lost connection, as the app sees it). */
    public void dropSockets(String login) {
        ChatState.Operator o = state.operator(login);
        for (WebSocket c : ws.getConnections())
            if (ChatState.isChannelOf(o, c.getAttachment())) c.closeConnection(1006, "dropped");
    }

    // ---- pushes ----

    /** Called by the state for every new push: sends it to the operator's open websockets. */
    private void deliver(ChatState.Operator operator, JSONObject push) {
        String text = push.toString();
        for (WebSocket c : ws.getConnections())
            if (c.isOpen() && ChatState.isChannelOf(operator, c.getAttachment())) c.send(text);
    }

    private class PushSocket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        PushSocket(InetSocketAddress address) {
            super(address);
        }

        /** WS_cometListen?cid=&time=&tag=: the pushes after time are sent at once, the rest as they come. */
        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            int q = resource.indexOf('?');
            String path = trim(q < 0 ? resource : resource.substring(0, q));
            Map<String, String> query = parseForm(q < 0 ? "" : resource.substring(q + 1));
            log("WS_cometListen", "WS_cometListen", new JSONObject(query), headers(handshake), nextPost(), null);
            String cid = query.get("cid");
            ChatState.Operator operator = cid == null ? null : state.operatorByChannel(cid);
            if (!path.equals("WS_cometListen") || operator == null) {
                conn.close(4004, "unknown channel");
                return;
            }
            conn.setAttachment(cid);
            for (JSONObject push : state.pushesAfter(operator, query.get("time"))) conn.send(push.toString());
        }

        /**
         * The app's only message is {action:"ajax", data:{url, data, method, callbackID}}: the
         * request is run as if posted to url and answered with
         * {time, tag, text:{action:"ajaxResponse", callbackID, data:answer}}.
         */
        @Override
        public void onMessage(WebSocket conn, String message) {
            JSONObject msg;
            try {
                msg = new JSONObject(message);
            } catch (JSONException e) {
                return;
            }
            if (!msg.optString("action").equals("ajax")) return;
            JSONObject data = msg.optJSONObject("data");
            if (data == null) return;
            String path = trim(data.optString("url"));
            JSONObject body = parseJson(data.optString("data"));
            Map<String, String> headers = new HashMap<>();
            headers.put("x-who-knows", String.valueOf((Object) conn.getAttachment()));
            JSONObject answer = rawPath(path, body, headers, nextPost());
            JSONObject text = new JSONObject();
            put(text, "action", "ajaxResponse");
            put(text, "callbackID", data.optString("callbackID"));
            put(text, "data", answer != null ? answer : ChatState.error(0, "Unknown url " + path));
            conn.send(state.wrapPush(text).toString());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) started.countDown();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    // ---- HTTP ----

    /**
     * A plain HTTP/1.1 server, one request per connection: the JDK's own server would rename
     * Last-Modified to Last-modified, which the app's reader looks up by its exact name.
     */
    private void accept() {
        while (!http.isClosed()) {
            try {
                Socket socket = http.accept();
                httpPool.execute(() -> {
                    try (Socket s = socket) {
                        handle(new Exchange(s));
                    } catch (IOException ignored) {
                    }
                });
            } catch (IOException | RuntimeException e) {
                // closed by stop()
            }
        }
    }

    /** One request read from the socket, and its answer. */
    private static class Exchange {
        final Socket socket;
        String path, query;
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        byte[] body;

        Exchange(Socket socket) throws IOException {
            this.socket = socket;
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            int q = target.indexOf('?');
            path = q < 0 ? target : target.substring(0, q);
            query = q < 0 ? null : target.substring(q + 1);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int c = line.indexOf(':');
                if (c > 0) headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
            }
            body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int off = 0, n; off < body.length && (n = in.read(body, off, body.length - off)) > 0; off += n) ;
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
                if (c != '\r') sb.append((char) c);
            return sb.toString();
        }

        void respond(int status, byte[] answer) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Error").append("\r\n");
            responseHeaders.put("Content-Length", String.valueOf(answer.length));
            responseHeaders.put("Connection", "close");
            for (Map.Entry<String, String> h : responseHeaders.entrySet())
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(answer);
            out.flush();
        }
    }

    private void handle(Exchange ex) throws IOException {
        try {
            String path = trim(ex.path);
            String query = ex.query;
            Map<String, String> headers = ex.headers;
            String body = new String(ex.body, StandardCharsets.UTF_8);
            int post = nextPost();

            if (path.equals("cometListen")) {
                cometListen(ex, parseForm(query == null ? "" : query), headers, post);
                return;
            }
            if (path.startsWith("files/")) {
                byte[] file = state.file(path.substring("files/".length()));
                if (file == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/octet-stream", file);
                return;
            }

            JSONObject answer;
            if (path.equals("LAPI/me-talk/api.php")) {
                answer = api(path, parseForm(body), headers, post);
            } else if (path.equals("LAPI/misc/fileShare.php") && query != null && query.startsWith("action=upload")) {
                // Connection appends "/" to every path, so the query arrives as "action=upload/".
                Map<String, String> form = parseForm(body);
                log(path, "upload", new JSONObject(form), headers, post, null);
                answer = state.upload(form.get("filename"), form.get("base64"), baseUrl());
            } else {
                answer = rawPath(path, parseJson(body), headers, post);
            }
            if (answer == null) {
                send(ex, 404, "application/json; charset=utf-8", ChatState.error(0, "Not found: " + path).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The answer holds the state's own objects, so it is written out under the state's lock.
            String text;
            synchronized (state) {
                text = answer.toString();
            }
            send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * api.php: a single call "method=&p=&lang=" answers {code, descr, data}; a batch
     * "methods={alias:{method, p, breakOnError}}&p=&lang=" answers {code:1, descr, alias:{code, descr, data}, ...}, each
     * entry's p completed by the public p, and stops after a failed entry that has breakOnError.
     */
    private JSONObject api(String path, Map<String, String> form, Map<String, String> headers, int post) {
        JSONObject publicParams = parseJson(form.get("p"));
        if (form.containsKey("method")) {
            String method = form.get("method");
            log(path, method, publicParams, headers, post, null);
            return state.call(method, publicParams);
        }
        JSONObject methods = parseJson(form.get("methods"));
        JSONObject answer = ChatState.ok(null);
        Iterator<String> aliases = methods.keys();
        while (aliases.hasNext()) {
            String alias = aliases.next();
            JSONObject entry = methods.optJSONObject(alias);
            if (entry == null) continue;
            JSONObject p = entry.optJSONObject("p") != null ? entry.optJSONObject("p") : new JSONObject();
            Iterator<String> keys = publicParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!p.has(key)) put(p, key, publicParams.opt(key));
            }
            String method = entry.optString("method");
            log(path, method, p, headers, post, alias);
            JSONObject result = state.call(method, p);
            put(answer, alias, result);
            if (result.optInt("code") != 1 && entry.optInt("breakOnError") == 1) break;
        }
        return answer;
    }

    /** The raw-JSON paths; null for an unknown path. */
    private JSONObject rawPath(String path, JSONObject body, Map<String, String> headers, int post) {
        switch (path) {
            case "tokenPong":
            case "setChatMessageStatus":
            case "requestSnippet":
                log(path, path, body, headers, post, null);
                return state.call(path, body);
            case "cometTypePublishOperator":
                log(path, "operatorTyping", body, headers, post, null);
                return state.operatorTyping(headers.get("x-metalk-org"), headers.get("x-metalk-site"), headers.get("x-metalk-talkid"), body);
        }
        return null;
    }

    /**
     * GET cometListen?time= with the channel in X-Who-Knows: the pushes after time, one JSON per
     * line, and Last-Modified = time of the last one. Without any, waits up to POLL_MS and then
     * answers an empty body with the same time.
     */
    private void cometListen(Exchange ex, Map<String, String> query, Map<String, String> headers, int post) throws IOException {
        String channel = headers.get("x-who-knows");
        log("cometListen", "cometListen", new JSONObject(query), headers, post, null);
        ChatState.Operator operator = channel == null ? null : state.operatorByChannel(channel);
        if (operator == null) {
            send(ex, 403, "text/plain", new byte[0]);
            return;
        }
        String time = query.get("time");
        List<JSONObject> pushes = state.waitPushesAfter(operator, time, POLL_MS);
        StringBuilder sb = new StringBuilder();
        for (JSONObject push : pushes) {
            sb.append(push.toString()).append('\n');
            time = push.optString("time");
        }
        if (time != null && !time.isEmpty()) ex.responseHeaders.put("Last-Modified", time);
        send(ex, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private synchronized int nextPost() {
        return ++posts;
    }

    private void log(String path, String method, JSONObject params, Map<String, String> headers, int post, String alias) {
        requests.add(new Request(path, method, params, headers, post, alias));
    }

    private static Map<String, String> headers(ClientHandshake handshake) {
        Map<String, String> headers = new LinkedHashMap<>();
        Iterator<String> it = handshake.iterateHttpFields();
        while (it.hasNext()) {
            String name = it.next();
            headers.put(name.toLowerCase(), handshake.getFieldValue(name));
        }
        return headers;
    }

    private static void send(Exchange ex, int status, String type, byte[] body) throws IOException {
        ex.responseHeaders.put("Content-Type", type);
        ex.respond(status, body);
    }

    static String trim(String path) {
        int b = 0, e = path.length();
        while (b < e && path.charAt(b) == '/') b++;
        while (e > b && path.charAt(e - 1) == '/') e--;
        return path.substring(b, e);
    }

    /** "a=1&b=x%20y" as a map. */
    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static JSONObject parseJson(String s) {
        if (s == null || s.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONArray array(List<?> list) {
        JSONArray a = new JSONArray();
        for (Object o : list) a.put(o);
        return a;
    }
}
