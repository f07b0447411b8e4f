package ca.lanrazo.application.util;

import java.util.Locale;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tripwire that flags a blocking project-client call made on the JavaFX Application Thread,
 * where it would freeze the UI. Default is {@link Mode#THROW} when assertions are enabled,
 * {@link Mode#LOG} otherwise; override via the JVM property {@code lanrazo.fxGuard=throw|log|off}.
 */
public final class FxThreadGuard {

    private static final Logger LOG = LoggerFactory.getLogger(FxThreadGuard.class);

    /** How aggressively an FX-thread invocation is reported. */
    enum Mode {
        /** Throw {@link IllegalStateException} — the {@code assert}-equivalent. */
        THROW,
        /** Log a warning with the offending stack trace; do not break working code paths. */
        LOG,
        /** Skip the check entirely. */
        OFF
    }

    /**
     * Resolved once when the class initializes, so changing the property later has no effect.
     */
    private static final Mode MODE = resolveMode(System.getProperty("lanrazo.fxGuard"));

    private FxThreadGuard() {
    }

    /**
     * Reports a warning (or throws) when the caller is on the JavaFX Application Thread.
     * A no-op off the FX thread and when {@link Mode#OFF} is in effect.
     *
     * @param method short description of the blocking call, included in the warning
     */
    public static void check(String method) {
        if (Platform.isFxApplicationThread()) {
            report(method, MODE);
        }
    }

    /** Maps the {@code lanrazo.fxGuard} value to a {@link Mode}; null or unknown values fall back to {@link #assertionsEnabled()}. */
    static Mode resolveMode(String property) {
        if (property != null) {
            // Locale.ROOT keeps case folding independent of the default locale, so "THROW" and
            // "Throw" both match.
            return switch (property.toLowerCase(Locale.ROOT)) {
                case "throw" -> Mode.THROW;
                case "log" -> Mode.LOG;
                case "off" -> Mode.OFF;
                // An unrecognised value is treated the same as an absent property.
                default -> assertionsEnabled() ? Mode.THROW : Mode.LOG;
            };
        }
        return assertionsEnabled() ? Mode.THROW : Mode.LOG;
    }

    /** Reports (throws or logs a warning) under {@code mode}; {@link Mode#OFF} is a no-op. */
    static void report(String method, Mode mode) {
        if (mode == Mode.OFF) return;
        String message = "Blocking client call '" + method + "' on the JavaFX Application Thread "
                + "— dispatch it off-thread (ProjectHandle.runOnBackground / BackgroundTaskManager) "
                + "so the UI stays responsive";
        if (mode == Mode.THROW) throw new IllegalStateException(message);
        // This exception is never thrown; it only carries the caller's stack trace into the log.
        LOG.warn(message, new IllegalStateException("FX-thread blocking call stack trace"));
    }

    /** {@code true} when JVM assertions are on for this class. */
    static boolean assertionsEnabled() {
        boolean enabled = false;
        // The assignment inside assert runs only when assertions are enabled for this class;
        // otherwise enabled stays false.
        assert enabled = true;
        return enabled;
    }
}
