/*
 * Stand-in for the launcher API, a server outside this project. It serves the two calls the app
 * makes: GET /api/launcher/modals/pending answers {"pending": …} from the messages it holds for the
 * Bearer session, and POST /api/launcher/diagnostics keeps each gunzipped bridge log with its
 * X-JalviZo-* headers. The app's URLs reach it through jdk.net.hosts.file (see pom.xml).
 */
package com.jalvizo.launcherapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LauncherApiStandIn implements AutoCloseable {

    /** One received bridge log. */
    public static final class Upload {
        public final Map<String, String> headers;
        public final String log;

        Upload(Map<String, String> headers, String log) {
            this.headers = headers;
            this.log = log;
        }
    }

    private final HttpsServer server;
    private final Set<String> pendingSessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger pendingChecks = new AtomicInteger();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();

    /** Serves HTTPS on 127.0.0.1 at the port the app's URLs use, with the given key store. */
    public LauncherApiStandIn(String keyStorePath, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/launcher/modals/pending", this::pending);
        server.createContext("/api/launcher/diagnostics", this::diagnostics);
        server.start();
    }

    /** A message now waits for this session, or no longer does. */
    public void setPending(String session, boolean pending) {
        if (pending) pendingSessions.add(session);
        else pendingSessions.remove(session);
    }

    /** How many times the app asked whether a message is pending. */
    public int pendingChecks() {
        return pendingChecks.get();
    }

    public List<Upload> uploads() {
        return uploads;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void pending(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"GET".equals(exchange.getRequestMethod()) || authorization == null
                || !authorization.startsWith("Bearer ")) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        pendingChecks.incrementAndGet();
        boolean pending = pendingSessions.contains(authorization.substring("Bearer ".length()));
        respond(exchange, 200, "{\"pending\":" + pending + "}");
    }

    private void diagnostics(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "");
            return;
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (header.getKey().regionMatches(true, 0, "X-JalviZo-", 0, 10)) {
                headers.put(header.getKey(), header.getValue().get(0));
            }
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
            body.transferTo(log);
        }
        uploads.add(new Upload(headers, log.toString(StandardCharsets.UTF_8)));
        System.out.println("diagnostics from " + headers + ":\n" + log.toString(StandardCharsets.UTF_8));
        respond(exchange, 200, "");
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Arguments: the key store, its password, then each session that has a message waiting. */
    public static void main(String[] args) throws Exception {
        LauncherApiStandIn api = new LauncherApiStandIn(args[0], args[1]);
        for (int i = 2; i < args.length; i++) api.setPending(args[i], true);
        System.out.println("Launcher API stand-in on https://127.0.0.1:443");
    }
}
