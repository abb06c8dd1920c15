/*
 * Uploads the previous session's bridge log to the launcher server as a gzip body. uploadPrevious
 * first moves a non-empty bridge.log aside to bridge-previous.log, then sends that pending file on
 * a daemon thread and deletes it afterwards, whether the upload succeeded, failed or was skipped
 * for size. send compresses the whole file into memory, applies two size limits, and POSTs it with
 * app, device and id headers.
 */
package com.jalvizo.launcher;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

final class DiagnosticsUpload {

    private static final String TAG = "CtsLauncher";
    private static final String LOG_FILE = "bridge.log";
    private static final String PENDING_FILE = "bridge-previous.log";
    /**
     * Limit for the compressed body; the raw file may be up to four times this, 32 MiB, before
     * compression is attempted.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    private DiagnosticsUpload() {}

    static void uploadPrevious(File dir, final String hardwareId,
                                      final String accountDeviceId) {
        final File pending = new File(dir, PENDING_FILE);
        File current = new File(dir, LOG_FILE);
        // Rotation needs a non-empty log and a successful rename; if it does not happen, a pending
        // file left from an earlier run is still sent below.
        if (current.isFile() && current.length() > 0
                && current.renameTo(pending)) {
            Log.i(TAG, "bridge.log rotated for upload");
        }
        // Nothing to send when neither rotation nor an earlier run left a pending file.
        if (!pending.isFile()) return;
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    send(pending, hardwareId, accountDeviceId);
                } catch (Exception e) {
                    Log.w(TAG, "diagnostics upload failed: " + e);
                } finally {
                    // Deleting in finally means a failed upload is not retried on the next launch.
                    pending.delete();
                }
            }
        }, "cts-diagnostics");
        worker.setDaemon(true);
        worker.start();
    }

    // Keeps only the scheme and host of the URL.
    static String apiBase(String launcherUrl) {
        int scheme = launcherUrl.indexOf("://");
        if (scheme < 0) return launcherUrl;
        int path = launcherUrl.indexOf('/', scheme + 3);
        return path < 0 ? launcherUrl : launcherUrl.substring(0, path);
    }

    private static void send(File pending, String hardwareId,
                             String accountDeviceId) throws Exception {
        long size = pending.length();
        // Compared as a long, so the raw-size limit is checked before any bytes are read.
        if (size > MAX_BYTES * 4L) {
            Log.w(TAG, "bridge.log too large to upload: " + size);
            return;
        }
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        // The whole file is compressed into memory; closing the gzip stream in finally writes its
        // trailer, so the array read below holds complete gzip data.
        GZIPOutputStream gzip = new GZIPOutputStream(gzipped);
        InputStream in = new FileInputStream(pending);
        try {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                gzip.write(buffer, 0, read);
            }
        } finally {
            in.close();
            gzip.close();
        }
        byte[] body = gzipped.toByteArray();
        if (body.length > MAX_BYTES) {
            Log.w(TAG, "gzipped bridge.log too large to upload: " + body.length);
            return;
        }

        // The endpoint is the host root of the launcher URL plus the diagnostics path, so the
        // launcher page's own path is dropped.
        URL url = new URL(apiBase("https://launcher-host.example/launcher/")
                + "/api/launcher/diagnostics");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // A fixed length sends a Content-Length header and streams the body without buffering it
        // again.
        connection.setFixedLengthStreamingMode(body.length);
        connection.setRequestProperty("Content-Type", "application/gzip");
        connection.setRequestProperty("X-JalviZo-Platform", "android");
        connection.setRequestProperty("X-JalviZo-App-Version", LauncherConfig.APP_VERSION);
        connection.setRequestProperty("X-JalviZo-Build", LauncherConfig.APP_BUILD);
        connection.setRequestProperty("X-JalviZo-Device",
                Build.MANUFACTURER + " " + Build.MODEL
                        + " Android " + Build.VERSION.RELEASE);
        connection.setRequestProperty("X-JalviZo-Hardware-Id", hardwareId);
        // The account header is left out when the id is null or empty.
        if (accountDeviceId != null && !accountDeviceId.isEmpty()) {
            connection.setRequestProperty("X-JalviZo-Account", accountDeviceId);
        }
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        // Reading the status completes the exchange; it is only logged, so any status counts as
        // done and the file is still deleted.
        int status = connection.getResponseCode();
        connection.disconnect();
        Log.i(TAG, "diagnostics upload: " + body.length + " bytes -> " + status);
    }
}
