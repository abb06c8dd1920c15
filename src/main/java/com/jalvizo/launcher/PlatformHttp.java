/*
 * Performs one HTTP or HTTPS request for a caller that passes and receives raw bytes, and packs
 * every outcome into one byte frame. perform decodes the URL and a CRLF header block, optionally
 * POSTs a body, follows same-origin redirects when asked, then reads the response headers and
 * body. frame, field and u32 encode the result, and failures never throw: each check or caught
 * exception returns its own nonzero status with empty head and body, while 0 marks a finished
 * exchange with any HTTP code.
 */
package com.jalvizo.launcher;

import com.tellarix.AccountActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLException;

public final class PlatformHttp {
    /**
     * Largest response body accepted, 64 MiB; the read loop returns status 63 instead of buffering
     * past it.
     */
    private static final int MAX_BODY = 64 * 1024 * 1024;
    private static final int TIMEOUT_MS = 60000;

    private PlatformHttp() {
    }

    public static byte[] perform(byte[] urlBytes, byte[] requestHead, byte[] body, int timeoutMs, boolean followOpaqueRedirects) {
        String url = new String(urlBytes, StandardCharsets.UTF_8);
        // A timeoutMs of 0 or below gives 60000 ms, set for connecting and for reads alike.
        int timeout = timeoutMs > 0 ? timeoutMs : TIMEOUT_MS;
        try {
            URL currentUrl = new URL(url);
            int redirects = 0;
            while (true) {
                String scheme = currentUrl.getProtocol();
                if (!scheme.equals("https") && !scheme.equals("http")) {
                    return frame(1, 0, url, "", new byte[0]);
                }
                // A URL carrying user info, such as user:pass@host, is refused with status 3
                // before any connection opens.
                if (currentUrl.getUserInfo() != null) {
                    return frame(3, 0, url, "", new byte[0]);
                }
                HttpURLConnection connection = (HttpURLConnection) currentUrl.openConnection();
                AccountActivity.authorize(connection);
                try {
                    // Redirects are handled by the loop below so each hop can be checked for
                    // origin and counted.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    String head = new String(requestHead, StandardCharsets.UTF_8);
                    // A line with no colon, or with the colon first, is skipped; the value is
                    // trimmed, and addRequestProperty keeps repeated names.
                    for (String line : head.split("\r\n")) {
                        int colon = line.indexOf(':');
                        if (colon > 0) {
                            connection.addRequestProperty(line.substring(0, colon), line.substring(colon + 1).trim());
                        }
                    }
                    // A non-null body, even an empty array, makes the request a POST with a fixed
                    // Content-Length; a null body leaves the default GET.
                    if (body != null) {
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(body.length);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body);
                        }
                    }
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    // With followOpaqueRedirects false, a redirect response is returned as is,
                    // Location header included.
                    if (followOpaqueRedirects && location != null && isRedirect(code)) {
                        URL nextUrl = new URL(currentUrl, location);
                        // redirects counts hops already followed, so ten hops pass and an eleventh
                        // returns status 47, as does any cross-origin target.
                        if (!sameOrigin(currentUrl, nextUrl) || redirects == 10) {
                            return frame(47, code, url, "", new byte[0]);
                        }
                        currentUrl = nextUrl;
                        url = currentUrl.toExternalForm();
                        // These codes drop the body so the next hop is a GET; 307 and 308 resend
                        // the same body.
                        if (code == 301 || code == 302 || code == 303) {
                            body = null;
                        }
                        redirects++;
                        // continue leaves the try, so the finally block disconnects this
                        // connection before the next hop opens.
                        continue;
                    }
                    StringBuilder responseHead = new StringBuilder("HTTP/1.1 ").append(code).append("\r\n");
                    // Index 0 is the status line, whose key is null, so headers start at 1;
                    // entries without a key are skipped.
                    for (int index = 1; ; index++) {
                        String name = connection.getHeaderFieldKey(index);
                        String value = connection.getHeaderField(index);
                        if (name == null && value == null) {
                            break;
                        }
                        if (name != null) {
                            responseHead.append(name).append(": ").append(value).append("\r\n");
                        }
                    }
                    responseHead.append("\r\n");
                    // Codes of 400 and up read the error stream, which can be null and then yields
                    // an empty body.
                    InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    if (input != null) {
                        try (InputStream source = input) {
                            byte[] chunk = new byte[16384];
                            int read;
                            while ((read = source.read(chunk)) != -1) {
                                // Compared as remaining room rather than size plus read, so the
                                // sum cannot overflow; exactly 64 MiB still fits.
                                if (read > MAX_BODY - content.size()) {
                                    return frame(63, code, url, "", new byte[0]);
                                }
                                content.write(chunk, 0, read);
                            }
                        }
                    }
                    return frame(0, code, url, responseHead.toString(), content.toByteArray());
                } finally {
                    connection.disconnect();
                }
            }
        } catch (SSLException error) {
            return frame(60, 0, url, "", new byte[0]);
        } catch (SocketTimeoutException error) {
            return frame(28, 0, url, "", new byte[0]);
        } catch (UnknownHostException error) {
            return frame(6, 0, url, "", new byte[0]);
        } catch (Exception error) {
            return frame(7, 0, url, "", new byte[0]);
        }
    }

    /**
     * Hashes the whole input with SHA-256 when sha256 is true, MD5 otherwise.
     */
    public static byte[] digest(byte[] input, boolean sha256) {
        try {
            return MessageDigest.getInstance(sha256 ? "SHA-256" : "MD5").digest(input);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static boolean isRedirect(int code) {
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }

    private static boolean sameOrigin(URL left, URL right) {
        int leftPort = left.getPort() < 0 ? left.getDefaultPort() : left.getPort();
        int rightPort = right.getPort() < 0 ? right.getDefaultPort() : right.getPort();
        return left.getProtocol().equalsIgnoreCase(right.getProtocol())
                && left.getHost().equalsIgnoreCase(right.getHost())
                        && leftPort == rightPort
                        && right.getUserInfo() == null;
    }

    /**
     * Writes four bytes, least significant first: 258 gives 2, 1, 0, 0.
     */
    private static void u32(ByteArrayOutputStream output, int value) {
        for (int index = 0; index < 4; ++index) {
            output.write((value >>> (index * 8)) & 255);
        }
    }

    private static void field(ByteArrayOutputStream output, byte[] value) {
        u32(output, value.length);
        output.write(value, 0, value.length);
    }

    /**
     * Layout: status, HTTP code, then URL, header text and body, each a four-byte length followed
     * by its bytes.
     */
    private static byte[] frame(int status, int httpCode, String url, String head, byte[] body) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        u32(output, status);
        u32(output, httpCode);
        field(output, url.getBytes(StandardCharsets.UTF_8));
        field(output, head.getBytes(StandardCharsets.UTF_8));
        field(output, body);
        return output.toByteArray();
    }
}
