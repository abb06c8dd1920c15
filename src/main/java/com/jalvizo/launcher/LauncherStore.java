package com.jalvizo.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Persists what the launcher needs between the native layer and the page:
 * the saved session, the optional account device-id override, the account
 * the game last started with and a fallback hardware id.
 *
 * <p>The override uses an atomic tmp-file + rename so it can never be
 * half-applied. Every write path that can fail reports it.
 */
public final class LauncherStore {

    /** Plain {@code Context.MODE_PRIVATE} preferences. */
    private static final String PREFS = "cts.launcher";

    private static final String KEY_SESSION = "session";

    /** The account the game last started with, and the pid of that run. */
    private static final String KEY_LAST_STARTED_WITH = "lastStartedWith";
    private static final String KEY_LAST_STARTED_PID = "lastStartedPid";

    /** The override file's name. */
    static final String OVERRIDE_FILE = "stream-guest-device-id.txt";

    private static final String KEY_HARDWARE_FALLBACK = "hardwareFallbackId";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Context context;
    private final SharedPreferences prefs;

    public LauncherStore(Context context) {
        // Keeps the application context when there is one, so no activity is held by the store.
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------
    // Override

    /**
     * The override file contains only the account value. {@code null} when
     * it is absent or blank.
     *
     * @throws IOException if the file exists but cannot be read
     */
    public String readOverride() throws IOException {
        // Only a missing file means "no override"; any other open or read failure is thrown.
        BufferedReader reader;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(overrideFile()), UTF_8));
        } catch (FileNotFoundException missing) {
            return null;
        }
        try {
            // Only the first line counts, trimmed; a blank line reads as no override.
            return blankToNull(reader.readLine());
        } finally {
            reader.close();
        }
    }

    /**
     * Write the override atomically: a complete value or no value, never a
     * truncated one. A {@code null} value removes the file.
     *
     * @throws IOException if durable storage could not be reached
     */
    public void writeOverride(String value) throws IOException {
        File target = overrideFile();
        // Blank or whitespace-only input removes the override.
        String accountDeviceId = blankToNull(value);

        if (accountDeviceId == null) {
            // A missing file already means no override, so only failing to delete an existing file
            // is an error.
            if (target.exists() && !target.delete()) {
                throw new IOException("Could not delete " + target);
            }
            return;
        }

        // Kept in the target's directory so the rename stays on one filesystem.
        File temporary = new File(target.getParentFile(), OVERRIDE_FILE + ".tmp");
        try {
            writeSynced(temporary, accountDeviceId);
        } catch (IOException writeFailure) {
            // A partial temporary file is removed before the failure is rethrown.
            temporary.delete();
            throw writeFailure;
        }
        if (temporary.renameTo(target)) return;

        // renameTo fails when the destination exists; remove and try once more.
        target.delete();
        if (temporary.renameTo(target)) return;

        // On this path the old override is gone and the new one was not moved in, so no override
        // remains.
        temporary.delete();
        throw new IOException("Could not move " + temporary + " to " + target);
    }

    // ------------------------------------------------------------------
    // Session

    public String readSession() {
        return blankToNull(prefs.getString(KEY_SESSION, null));
    }

    /**
     * Store the session JSON, or remove it when {@code session} is blank.
     *
     * @throws IOException if it could not be written synchronously
     */
    public void writeSession(String session) throws IOException {
        putOrRemove(KEY_SESSION, session);
    }

    // ------------------------------------------------------------------
    // Launch-time decision

    /**
     * Whether there is an account for the game to start with.
     *
     * @throws IOException if the override could not be read
     */
    public boolean hasAccount() throws IOException {
        // An override that is present but rejected by LaunchMode also counts as no account.
        return LaunchMode.isAccountDeviceId(readOverride());
    }

    /** The account the running game started with, or {@code null} for none. */
    public String readLastStartedWith() {
        return blankToNull(prefs.getString(KEY_LAST_STARTED_WITH, null));
    }

    /** The pid of the run {@link #readLastStartedWith()} describes, or -1. */
    public int readLastStartedPid() {
        return prefs.getInt(KEY_LAST_STARTED_PID, -1);
    }

    /**
     * Record what the game is starting with, synchronously, and return only
     * once it is committed.
     *
     * @param accountDeviceId the account, or {@code null} for none
     * @param pid             the game's pid; anything not positive is stored as -1
     * @throws IOException if it could not be written
     */
    public void writeLastStarted(String accountDeviceId, int pid) throws IOException {
        String account = blankToNull(accountDeviceId);
        SharedPreferences.Editor editor = prefs.edit();
        // A null account removes the key, so readLastStartedWith returns null.
        if (account == null) editor.remove(KEY_LAST_STARTED_WITH);
        else editor.putString(KEY_LAST_STARTED_WITH, account);
        // Zero and negative pids collapse to -1, the same value readLastStartedPid returns when
        // nothing is stored.
        editor.putInt(KEY_LAST_STARTED_PID, pid > 0 ? pid : -1);
        // commit rather than apply, so the value is written before the caller goes on to launch.
        if (!editor.commit()) {
            throw new IOException("Could not save the account the game started with");
        }
    }

    /**
     * Record the launch's account before the game is started, without naming
     * a pid.
     */
    public void recordStart() throws IOException {
        // Takes the override as it is on disk now. The pid is -1 because none has been given.
        writeLastStarted(readOverride(), -1);
    }

    // ------------------------------------------------------------------
    // Hardware id

    /**
     * The id that identifies this device, chosen by {@link HardwareId} from
     * the Android id, the game's own stored id and a generated fallback,
     * which is created and saved when nothing else is usable.
     */
    public String hardwareId() throws IOException {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only reach for the game's value when the Android id is unusable.
        String gameAssigned = HardwareId.isBlank(androidId) ? readGameDeviceId() : null;

        String id = HardwareId.choose(androidId, gameAssigned,
                prefs.getString(KEY_HARDWARE_FALLBACK, null));
        if (id != null) return id;

        // Generated only when choose returns null. It is stored so later calls can offer it to
        // choose.
        id = UUID.randomUUID().toString();
        // A failed commit throws, so an id that was not saved is never returned.
        putOrRemove(KEY_HARDWARE_FALLBACK, id);
        return id;
    }

    /** The device id the game itself stores, or {@code null}. */
    private String readGameDeviceId() {
        try {
            // Reads the game's own preference file; any runtime failure is treated as no value.
            SharedPreferences game = context.getSharedPreferences(
                    HardwareId.GAME_PREFS, Context.MODE_MULTI_PROCESS);
            return game.getString(HardwareId.GAME_DEVICE_ID_KEY, null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // IO

    private static void writeSynced(File file, String content) throws IOException {
        // Opening truncates any temporary file left over from an earlier attempt.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes(UTF_8));
            out.flush();
            // fsync specifically: flush alone does not survive the process
            // dying before the page cache is written back.
            out.getFD().sync();
        } finally {
            out.close();
        }
    }

    private File overrideFile() {
        return new File(context.getFilesDir(), OVERRIDE_FILE);
    }

    private void putOrRemove(String key, String value) throws IOException {
        String stored = blankToNull(value);
        SharedPreferences.Editor editor = prefs.edit();
        if (stored == null) editor.remove(key);
        else editor.putString(key, stored);
        // commit is synchronous, so a false result means the value was not persisted.
        if (!editor.commit()) {
            throw new IOException("Could not save launcher preference " + key);
        }
    }

    private static String blankToNull(String value) {
        // Null, empty and all-whitespace input all become null; anything else is returned trimmed.
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
