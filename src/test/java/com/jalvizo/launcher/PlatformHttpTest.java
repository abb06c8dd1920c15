/*
 * Runs PlatformHttp.perform against a JDK HttpServer on a loopback port and decodes the byte frame
 * it returns. The server echoes the method, the X-Game header and the body, redirects within or
 * out of its origin, or answers late. From these replies the tests check framing, redirect policy,
 * timeouts and the error codes, and a last test pins the two digests.
 */
package com.jalvizo.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** PlatformHttp, the game's HTTP, against a local server that stands for any site. */
@RunWith(RobolectricTestRunner.class)
public class PlatformHttpTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port; a backlog of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            // The reply body is "<method> <X-Game> <body>", sent with status 201 and an X-Reply
            // header, so each part of a request shows in one string.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Reply", "yes");
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/see-other", exchange -> redirect(exchange, 303, "/echo"));
        server.createContext("/away", exchange -> redirect(exchange, 302,
                "http://localhost:" + server.getAddress().getPort() + "/echo"));
        server.createContext("/slow", exchange -> {
            try {
                // Sleeps 2 s, far past the 300 ms timeout the slow-reply check passes.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void redirect(com.sun.net.httpserver.HttpExchange exchange, int code, String to)
            throws java.io.IOException {
        // Reads any POST body before answering with the redirect.
        exchange.getRequestBody().readAllBytes();
        exchange.getResponseHeaders().set("Location", to);
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The frame: status, HTTP code, then URL, head and body, each with its u32 length. */
    static List<Object> frame(byte[] bytes) {
        // Integers are little-endian; each of the three strings follows its own length, and
        // leftover bytes fail the test.
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        List<Object> parts = new ArrayList<>();
        parts.add(in.getInt());
        parts.add(in.getInt());
        for (int i = 0; i < 3; i++) {
            byte[] field = new byte[in.getInt()];
            in.get(field);
            parts.add(new String(field, StandardCharsets.UTF_8));
        }
        assertEquals(0, in.remaining());
        return parts;
    }

    /**
     * A null body is passed as null, not as an empty array.
     */
    static List<Object> perform(String url, String head, String body, int timeoutMs) {
        return frame(PlatformHttp.perform(url.getBytes(StandardCharsets.UTF_8),
                head.getBytes(StandardCharsets.UTF_8),
                body == null ? null : body.getBytes(StandardCharsets.UTF_8), timeoutMs, true));
    }

    @Test
    public void getAndPostGiveTheFramedResponse() {
        List<Object> get = perform(base + "/echo", "X-Game: 7\r\nAccept: */*\r\n", null, 0);
        assertEquals(0, get.get(0));
        assertEquals(201, get.get(1));
        assertEquals(base + "/echo", get.get(2));
        // The JDK server stores header names with one leading capital, so X-Reply arrives as
        // X-reply; the head ends with the blank line.
        assertTrue(((String) get.get(3)).startsWith("HTTP/1.1 201\r\n"));
        assertTrue(((String) get.get(3)).contains("X-reply: yes\r\n"));
        assertTrue(((String) get.get(3)).endsWith("\r\n\r\n"));
        // A null body gives GET with an empty body; with a body the method is POST, and a head
        // without a trailing CRLF still sends its header.
        assertEquals("GET 7 ", get.get(4));
        assertEquals("POST 8 score=1", perform(base + "/echo", "X-Game: 8", "score=1", 0).get(4));
    }

    @Test
    public void redirectsAreFollowedOnlyWithinTheOrigin() {
        // A 303 turns the POST into a GET without its body but keeps X-Game, and the URL field
        // holds the final URL.
        List<Object> seeOther = perform(base + "/see-other", "X-Game: 9", "dropped", 0);
        assertEquals(201, seeOther.get(1));
        assertEquals(base + "/echo", seeOther.get(2));
        assertEquals("GET 9 ", seeOther.get(4));
        List<Object> away = perform(base + "/away", "", null, 0);
        // Leaving the origin stops with 47, libcurl's too-many-redirects code, and reports the 302
        // itself.
        assertEquals(47, away.get(0));
        assertEquals(302, away.get(1));
    }

    @Test
    public void failuresGiveCurlCodes() throws Exception {
        // Codes follow libcurl: 1 unsupported scheme, 3 malformed URL (here user info), 6
        // unresolved host, 28 timeout, 7 refused connection.
        assertEquals(1, perform("ftp://127.0.0.1/file", "", null, 0).get(0));
        assertEquals(3, perform("http://user:pw@127.0.0.1/", "", null, 0).get(0));
        assertEquals(6, perform("http://no-such-host.invalid/", "", null, 0).get(0));
        // The caller's timeout also bounds the wait for a slow reply.
        assertEquals(28, perform(base + "/slow", "", null, 300).get(0));
        int closed;
        // Backlog 1 with no accept() lets the queue fill; fillers connect with a 300 ms limit
        // until one times out, and that one is closed and dropped.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
            // A full accept queue leaves the next connection waiting until it times out.
            List<Socket> queued = new ArrayList<>();
            try {
                while (queued.size() < 16) {
                    Socket filler = new Socket();
                    queued.add(filler);
                    filler.connect(socket.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException full) {
                queued.remove(queued.size() - 1).close();
            }
            // Fewer than 16 means the queue filled, so perform's connect waits and times out with
            // 28.
            assertTrue(queued.size() < 16);
            assertEquals(28, perform("http://127.0.0.1:" + closed + "/", "", null, 300).get(0));
            for (Socket filler : queued) filler.close();
        }
        // The listener is closed by now, so a connection to its port is refused and gives 7.
        assertEquals(7, perform("http://127.0.0.1:" + closed + "/", "", null, 0).get(0));
    }

    @Test
    public void digestGivesMd5AndSha256() {
        byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        // These are the MD5 and SHA-256 of "abc"; the format width restores leading zeros that
        // BigInteger drops.
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                String.format("%032x", new BigInteger(1, PlatformHttp.digest(abc, false))));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                String.format("%064x", new BigInteger(1, PlatformHttp.digest(abc, true))));
    }
}
