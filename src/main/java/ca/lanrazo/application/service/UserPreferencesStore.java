package ca.lanrazo.application.service;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin wrapper around a {@link Preferences} node that owns the raw storage
 * access: typed get/put operations, the flush error boundary, and two small
 * pure helpers for evaluating persisted values.
 *
 * <p>This class is package-private and purely mechanical -- it has no domain
 * semantics (no keys, no defaults, no sentinels). All key constants, default
 * values, and load/save orchestration stay in {@link UserPreferences}.
 *
 * <p>All operations delegate directly to the {@link Preferences} node, and
 * {@link #flush(String)} wraps {@link Preferences#flush()} with a warning log
 * instead of propagating the failure.
 */
final class UserPreferencesStore {

    private static final Logger log = LoggerFactory.getLogger(UserPreferencesStore.class);

    /**
     * Every method goes straight to this node. There is no caching or locking here beyond what
     * Preferences does itself.
     */
    private final Preferences prefs;

    UserPreferencesStore(Preferences prefs) {
        this.prefs = prefs;
    }

    // --- Typed reads -------------------------------------------------------

    boolean getBoolean(String key, boolean def) {
        // Preferences returns def when the key is absent or its stored text does not parse as the
        // requested type. A corrupt entry therefore reads as the default without error.
        return prefs.getBoolean(key, def);
    }

    double getDouble(String key, double def) {
        return prefs.getDouble(key, def);
    }

    int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    String getString(String key, String def) {
        return prefs.get(key, def);
    }

    // --- Typed writes ------------------------------------------------------

    void putBoolean(String key, boolean value) {
        prefs.putBoolean(key, value);
    }

    void putDouble(String key, double value) {
        prefs.putDouble(key, value);
    }

    void putInt(String key, int value) {
        prefs.putInt(key, value);
    }

    void put(String key, String value) {
        // Preferences rejects a null key or value with NullPointerException, so callers must pass
        // non-null strings.
        prefs.put(key, value);
    }

    /**
     * Flushes pending writes to the backing store.
     *
     * <p>A {@link BackingStoreException} is downgraded to a warning log. The
     * {@code context} argument names what was being written so the log line
     * is self-describing.
     */
    void flush(String context) {
        try {
            // Flushes this node and its descendants. The failure is swallowed, so callers cannot
            // tell whether the data reached disk.
            prefs.flush();
        } catch (BackingStoreException e) {
            log.warn("Failed to flush {} to backing store", context, e);
        }
    }

    /**
     * Writes a boolean and flushes immediately.
     */
    void putBooleanAndFlush(String key, boolean value, String context) {
        // The flush persists the whole node, including any other puts still pending.
        prefs.putBoolean(key, value);
        flush(context);
    }

    /**
     * Writes a long and flushes immediately (see {@link #putBooleanAndFlush}).
     */
    void putLongAndFlush(String key, long value, String context) {
        prefs.putLong(key, value);
        flush(context);
    }

    /**
     * Writes a string and flushes immediately (see {@link #putBooleanAndFlush}).
     */
    void putStringAndFlush(String key, String value, String context) {
        prefs.put(key, value);
        flush(context);
    }

    // --- Derived-state predicates -----------------------------------------

    /**
     * Returns {@code true} when all three stock dimensions have been
     * configured (i.e. each is strictly positive). The {@code -1} sentinel
     * used by {@link UserPreferences} for "not yet set" is treated as
     * unconfigured because it is not positive.
     */
    static boolean hasStock(double x, double y, double z) {
        // The -1 sentinel fails the test, and so does 0. For example, (600, 400, -1) returns
        // false.
        return x > 0 && y > 0 && z > 0;
    }

    /**
     * Returns {@code true} when both window X and Y coordinates have been
     * set (i.e. neither is negative, such as the {@code -1} default).
     * Zero is allowed.
     */
    static boolean hasWindowPosition(double x, double y) {
        // For example, (0, 0) returns true and (-5, 100) returns false.
        return x >= 0 && y >= 0;
    }
}
