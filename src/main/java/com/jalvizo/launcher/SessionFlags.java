package com.jalvizo.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

/**
 * Writer for the {@code cts-session-flags.txt} file, one {@code name=value}
 * line per flag.
 */
final class SessionFlags {

    static final String FILE_NAME = "cts-session-flags.txt";

    /** Flags written on every start, with their values. */
    static final Flag[] SESSION_FLAGS = {
            new Flag("objc_cache", 1),
            new Flag("touch_broadphase", 0),
    };

    private SessionFlags() {
    }

    /** Renders the session-flags file body for the given selections. */
    static String render(Flag[] selections) {
        StringBuilder body = new StringBuilder(
                "# Written by the JalviZo launcher on every start (SessionFlags.java).\n");
        for (Flag selection : selections) {
            body.append(selection.name).append('=').append(selection.value).append('\n');
        }
        return body.toString();
    }

    /**
     * Writes the session-flags file into {@code dir}: tmp write then rename,
     * so a reader never sees a partial file. Any failure is swallowed, both the
     * tmp and the final file are removed, and {@code false} is returned.
     * Returns whether the file was written.
     */
    static boolean write(File dir, Flag[] selections) {
        if (dir == null || selections == null) return false; // degrade, never throw
        File tmp = null; // tracked so a half-written tmp is swept, never dangles
        try {
            tmp = new File(dir, FILE_NAME + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(render(selections).getBytes(Charset.forName("UTF-8")));
            } finally {
                out.close();
            }
            if (tmp.renameTo(new File(dir, FILE_NAME))) {
                return true;
            }
        } catch (Throwable ignored) {
            // fall through to the sweep
        }
        // Any failure: remove the tmp file and the final file, so no stale
        // or partial flags remain.
        try {
            if (tmp != null) tmp.delete();
            new File(dir, FILE_NAME).delete();
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** One {@code name=value} line of the session-flags file. */
    static final class Flag {
        final String name;
        final int value;

        Flag(String name, int value) {
            this.name = name;
            this.value = value;
        }
    }
}
